/*
 * Runs a one-time tutorial: a pianist figure built from stacked images talks through a fixed list
 * of sentences typed into a speech bubble, and two placeholder entries in that list switch to
 * choice panels whose handlers store piano-mode and Google Play choices in the "UserPrefs" shared
 * preferences. onCreate sizes everything from the screen's pixel size, zooms the scene in and
 * schedules Begin, which types the first sentence. From then on backgroundClick handles each step,
 * either completing the sentence being typed or advancing the shared progress index. Timer tasks
 * fire on a background thread and pass their view work to the UI thread. After the last sentence
 * it records HadFirstRun, zooms back out, plays an arm gesture, opens NewMainActivity and finishes
 * itself.
 */
package com.CymeRix.sightread;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.TypeWriter;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

// Introduction shown on first run, to get preferences

public class FirstRunActivity extends Activity {

	// Sentences shown one after another in the speech bubble
	private static final String[] sentences = {
			"Welcome to Perfect Pianist!",
			"Our aim is to teach you everything you need to know to learn to play the piano.",
			"Some exercises will require you to play notes on a piano. If you have access to a real piano you could use this app at your piano, otherwise you could use an onscreen piano.",
			"If you use a real piano make sure your device microphone is positioned somewhere it can hear your piano.",
			"[PIANO MODE]",
			"You can change this at any time by clicking the gear icon on the main menu to open the setting menu.",
			"One more question, would you like to connect your google play account. This will give you access to achievements and compare scores with your friends.",
			"[GOOGLE PLAY MODE]",
			"Learning an instrument takes time and dicipline. Don't get discouraged if it gets tough, just keep practising at your own pace."
	};
	/**
	 * Not read anywhere in this class; the sequence is driven by sentences alone.
	 */
	private static final String[] sentences2 = {
		"You can change this at any time by clicking the gear icon on the main menu to open the setting menu.",
		"One more question, would you like to connect your google play account. This will give you access to achievements and compare scores with your friends."
	};

	/**
	 * Holds the speech bubble; hidden while a choice panel is up and after the final sentence.
	 */
	private RelativeLayout speechBubbleRelativeLayout;
	/**
	 * These four panels share two screen slots: the piano pair is shown at progress 4 and the
	 * Google Play pair at progress 7, and all four are hidden again on the next advance.
	 */
	private RelativeLayout realPianoRelativeLayout;
	private RelativeLayout onScreenPianoRelativeLayout;
	private RelativeLayout googlePlayRelativeLayout;
	private RelativeLayout noGooglePlayRelativeLayout;
	private TextView realPianoTextView;
	private TextView onScreenPianoTextView;
	private TextView googlePlayTextView;
	private TextView noGooglePlayTextView;
	/**
	 * Typing text view; backgroundClick compares its current text length with the current sentence
	 * to tell whether typing is still under way.
	 */
	private TypeWriter textTextView;
	/**
	 * Swaps between the head and face drawables: the face is shown while a sentence is being
	 * typed, the head while a choice panel is up or the tutorial is ending.
	 */
	private ImageView headImage;
	private ImageView bodyImage;
	private ImageView leftArmImage;
	private ImageView RightArmImage;
	private ImageView LeftLegImage;
	private ImageView rightLegImage;
	private ImageView touchToContImage;
	/**
	 * Made non-clickable while a choice panel is up and clickable again on the next advance.
	 */
	private RelativeLayout clickableRelativeLayout;
	/**
	 * Parent of all the pianist images; the whole scene is zoomed by animating this layout.
	 */
	private RelativeLayout baseRelativeLayout;
	private Activity activity;
 
	/**
	 * Small vertical bob played on the head while a sentence types; cleared once the sentence is
	 * complete.
	 */
	private TranslateAnimation headAnimation;
	/**
	 * Zero-length, fill-after offset applied to the head whenever the bob stops for a choice panel
	 * or the ending.
	 */
	private TranslateAnimation headCorrectAnimation;
	/**
	 * Index into sentences; runs from 0 up to sentences.length, where it triggers the ending.
	 */
	private int progress;
	/**
	 * False until Begin runs and again once the ending starts, so backgroundClick ignores taps
	 * outside that window.
	 */
	private boolean touchable;
	/**
	 * Set when a choice panel lowers the arm, so the next advance knows to raise it and restore
	 * the bubble.
	 */
	private boolean armRaised;
	private int screenWidth;
	private int screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_first_run);

		// Keeps the screen awake during the tutorial, and lets the volume keys adjust the music
		// stream.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get device width and height in pixels
		DisplayMetrics metrics = new DisplayMetrics();
		// Screen size must be read before setLayouts, since every size there is a fraction of
		// these two values.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		// Get references to UI elements
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		clickableRelativeLayout = (RelativeLayout) findViewById(R.id.clickableRelativeLayout);
		touchToContImage = (ImageView) findViewById(R.id.touchToContImage);
		speechBubbleRelativeLayout = (RelativeLayout)findViewById(R.id.speechBubbleRelativeLayout);
		realPianoRelativeLayout = (RelativeLayout)findViewById(R.id.realPianoRelativeLayout);
		onScreenPianoRelativeLayout = (RelativeLayout)findViewById(R.id.onScreenPianoRelativeLayout);
		googlePlayRelativeLayout = (RelativeLayout)findViewById(R.id.googlePlayRelativeLayout);
		noGooglePlayRelativeLayout = (RelativeLayout)findViewById(R.id.noGooglePlayRelativeLayout);
		realPianoTextView = (TextView)findViewById(R.id.realPianoTextView);
		onScreenPianoTextView = (TextView)findViewById(R.id.onScreenPianoTextView);
		googlePlayTextView = (TextView)findViewById(R.id.googlePlayTextView);
		noGooglePlayTextView = (TextView)findViewById(R.id.noGooglePlayTextView);
		// Must be set before setLayouts, because draw_pianist builds its ImageViews from activity.
		activity = this;
		progress = 0;
		armRaised = false;
		touchable = false;
		// Assigned before setLayouts, which resizes this view.
		textTextView = (TypeWriter) findViewById(R.id.textTextView);

		// Set the layout based on the devce width and height
		setLayouts();
		
		// Moves the head down by 0.5% of its own height over 100 ms and back, repeating forever,
		// for a talking bob.
		headAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0.005f);
		headAnimation.setDuration(100);
		headAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		headAnimation.setRepeatCount(Animation.INFINITE);
		headAnimation.setRepeatMode(Animation.REVERSE);

		// Duration 0 with fill-after zooms the scene to 1.9x at once, pivoting 22% across and 70%
		// down the layout; the ending plays the reverse.
		ScaleAnimation scaleAni = new ScaleAnimation(1.0f, 1.9f, 1.0f, 1.9f, Animation.RELATIVE_TO_SELF, 0.22f, Animation.RELATIVE_TO_SELF, 0.7f);
		scaleAni.setDuration(0);
		scaleAni.setFillAfter(true);
		baseRelativeLayout.startAnimation(scaleAni);
		
		// Add a listner for for when the textview has finished animating the next sentence
		textTextView.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Fires on every text change; once the typed length reaches the current sentence's
			// length, the bob stops and the touch icon fades in one second later. For example, a
			// 27-character sentence triggers this on its 27th character.
			public void afterTextChanged(Editable s) {
				if (s.toString().length() == sentences[progress].length()) {
					headImage.clearAnimation();
					Timer TimerTask = new Timer();
					TimerTask.schedule(new ShowToucher(), 1000);
				}
			}
		});


		// Offsets the head 1% of its width left and 1% of its height down, and holds it there.
		headCorrectAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				-0.01f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0.01f);
		headCorrectAnimation.setDuration(0);
		headCorrectAnimation.setFillAfter(true);

		// The touch-to-continue icon's background is expected to be a frame animation; a
		// non-animation background would make this cast throw.
		final AnimationDrawable mailAnimation = (AnimationDrawable) touchToContImage.getBackground();

		// Posted so the frame animation starts after the view is attached rather than during
		// onCreate.
		touchToContImage.post(new Runnable() {
			public void run() {
				if (mailAnimation != null) {
					mailAnimation.start();
				}
			}
		});

		// Begin starts the talking half a second after creation, and taps are ignored until then.
		Timer TimerTask = new Timer();
		TimerTask.schedule(new Begin(), 500);
	}

	/**
	 * Sizes the pianist, speech bubble, choice panels and touch icon from the screen's pixel size.
	 * On a 1920x1080 screen: margin and bubble text 54 px, each panel 540 - 108 = 432 px square,
	 * bubble height round(1080 / 3.5) = 309 px, touch icon 62x72 px placed 270 px down and 96 px
	 * from the right, and option text 36 px.
	 */
	private void setLayouts() {
		draw_pianist();

		//size the speech bubble
		int margin = screenHeight / 20;
		int textSize = screenHeight / 20;
		int halfMinusMargin = (screenHeight / 2) - (margin * 2);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, (int) Math.round(screenHeight / 3.5));
		layoutParams.setMargins(margin, margin, margin, margin);
		textTextView.setLayoutParams(layoutParams);
		textTextView.setPadding(margin, margin, margin, margin);
		textTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		//size the option panels
		LayoutParams topRightOptionLayoutParams = new RelativeLayout.LayoutParams(halfMinusMargin, halfMinusMargin);
		topRightOptionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The right margin of four margins pulls the panels in from the right edge; each pair of
		// panels shares one params object because only one pair is shown at a time.
		topRightOptionLayoutParams.setMargins(margin, margin, margin * 4, margin);
		realPianoRelativeLayout.setLayoutParams(topRightOptionLayoutParams);
		googlePlayRelativeLayout.setLayoutParams(topRightOptionLayoutParams);

		LayoutParams bottomRightOptionLayoutParams = new RelativeLayout.LayoutParams(halfMinusMargin, halfMinusMargin);
		bottomRightOptionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bottomRightOptionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomRightOptionLayoutParams.setMargins(margin, margin, margin * 4, margin);
		onScreenPianoRelativeLayout.setLayoutParams(bottomRightOptionLayoutParams);
		noGooglePlayRelativeLayout.setLayoutParams(bottomRightOptionLayoutParams);

		// size the touch to continue mail animated icon
		int height = screenHeight / 15;
		RelativeLayout.LayoutParams shineParams = new RelativeLayout.LayoutParams((int) Math.round(height * 0.866), height);
		shineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		shineParams.setMargins(0, screenHeight / 4, screenWidth / 20, 0);
		touchToContImage.setLayoutParams(shineParams);

		// size option text
		textSize = screenHeight / 30;
		realPianoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		onScreenPianoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		googlePlayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		noGooglePlayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	// Draw the pianist from sepperate body part images
	private void draw_pianist() {
		// The figure is half the screen wide, with height in a fixed ratio to width; 1920 px wide
		// gives 960 x round(766.3) = 766 px, placed 9% of the height above the bottom and 7.5% of
		// the width from the left.
		int width = (int) Math.round((screenWidth) * 0.5);
		int height = (int) Math.round(width * 0.79827);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,
				height);
		layoutParams.bottomMargin = (int) Math.round((double) screenHeight * 0.09);
		layoutParams.leftMargin = (int) Math.round((double) screenWidth * 0.075);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Every part shares one set of layout params so the images overlap exactly, and the order
		// of addView sets their stacking from back to front.
		ImageView pianoImage = new ImageView(activity);
		pianoImage.setImageResource(R.drawable.piano_player_piano);
		baseRelativeLayout.addView(pianoImage, layoutParams);

		bodyImage = new ImageView(activity);
		bodyImage.setImageResource(R.drawable.piano_player_body2);
		baseRelativeLayout.addView(bodyImage, layoutParams);

		headImage = new ImageView(activity);
		headImage.setImageResource(R.drawable.piano_player_head);
		
		Calendar cal1 = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so 11 is December; on days after the 20th the festive
		// drawable is used instead. The same check repeats wherever the head or face image is
		// swapped.
		if (cal1.get(Calendar.MONTH) == 11 && cal1.get(Calendar.DAY_OF_MONTH) > 20) {
			headImage.setImageResource(R.drawable.piano_player_head_christmas);
		}
		
		baseRelativeLayout.addView(headImage, layoutParams);

		leftArmImage = new ImageView(activity);
		leftArmImage.setImageResource(R.drawable.piano_player_hand_gesture);
		baseRelativeLayout.addView(leftArmImage, layoutParams);
		// With no duration set, this applies the 30-degree starting pose at once, about a point
		// 20% across and 58.9% down the arm image, and fill-after holds it.
		RotateAnimation rotAni = new RotateAnimation(0f, 30f, Animation.RELATIVE_TO_SELF, (0.200f), Animation.RELATIVE_TO_SELF, (0.589f));
		rotAni.setFillAfter(true);
		leftArmImage.clearAnimation();
		leftArmImage.startAnimation(rotAni);

		LeftLegImage = new ImageView(activity);
		LeftLegImage.setImageResource(R.drawable.piano_player_leftleg);
		baseRelativeLayout.addView(LeftLegImage, layoutParams);

		RightArmImage = new ImageView(activity);
		RightArmImage.setImageResource(R.drawable.piano_player_back_arm);
		baseRelativeLayout.addView(RightArmImage, layoutParams);

		rightLegImage = new ImageView(activity);
		rightLegImage.setImageResource(R.drawable.piano_player_rightleg);
		baseRelativeLayout.addView(rightLegImage, layoutParams);
	}

	// Update the text if touched mid animate, or go to the next sentence
	
	public void backgroundClick(View v) {
		// Taps before Begin runs or after the ending starts have no effect.
		if (!touchable) {
			return;
		}

		// check if text is animating or not
		if ((textTextView.getVisibility() == View.VISIBLE) && (textTextView.getText().toString().length() < sentences[progress].length())) {
			textTextView.stopAnimation();
			textTextView.setText(sentences[progress]);
			Timer TimerTask = new Timer();
			TimerTask.schedule(new ShowToucher(), 1000);

			return;
		}

		touchToContImage.clearAnimation();
		touchToContImage.setVisibility(View.INVISIBLE);

		progress += 1;
		
		// Index 4 holds the piano placeholder, so instead of typing it the bubble is hidden and
		// the two piano panels appear. The arm rotates from 30 degrees back to 0 with an
		// overshoot, and the bob stops. The panel handlers then call backgroundClick to move on to
		// index 5.
		if (progress == 4 ) {
			clickableRelativeLayout.setClickable(false);
			speechBubbleRelativeLayout.setVisibility(View.INVISIBLE);
			realPianoRelativeLayout.setVisibility(View.VISIBLE);
			onScreenPianoRelativeLayout.setVisibility(View.VISIBLE);
			RotateAnimation rotAni = new RotateAnimation(30f, 0f, Animation.RELATIVE_TO_SELF, (0.200f), Animation.RELATIVE_TO_SELF, (0.589f));
			rotAni.setDuration(150);
			rotAni.setInterpolator(new OvershootInterpolator());
			rotAni.setFillAfter(true);
			leftArmImage.clearAnimation();
			leftArmImage.startAnimation(rotAni);
			armRaised = true;
			headImage.clearAnimation();
			headImage.startAnimation(headCorrectAnimation);
			headImage.setImageResource(R.drawable.piano_player_head);
			Calendar cal1 = Calendar.getInstance();
			if (cal1.get(Calendar.MONTH) == 11 && cal1.get(Calendar.DAY_OF_MONTH) > 20 ) {
				headImage.setImageResource(R.drawable.piano_player_head_christmas);
			}
			return;
		}

		// Index 7 holds the Google Play placeholder and is handled the same way as index 4,
		// showing the Google Play panels instead.
		if (progress == 7) {
			clickableRelativeLayout.setClickable(false);
			speechBubbleRelativeLayout.setVisibility(View.INVISIBLE);
			googlePlayRelativeLayout.setVisibility(View.VISIBLE);
			noGooglePlayRelativeLayout.setVisibility(View.VISIBLE);
			RotateAnimation rotAni = new RotateAnimation(30f, 0f, Animation.RELATIVE_TO_SELF, (0.200f), Animation.RELATIVE_TO_SELF, (0.589f));
			rotAni.setDuration(150);
			rotAni.setInterpolator(new OvershootInterpolator());
			rotAni.setFillAfter(true);
			leftArmImage.clearAnimation();
			leftArmImage.startAnimation(rotAni);
			armRaised = true;
			headImage.clearAnimation();
			headImage.startAnimation(headCorrectAnimation);
			headImage.setImageResource(R.drawable.piano_player_head);
			Calendar cal1 = Calendar.getInstance();
			if (cal1.get(Calendar.MONTH) == 11 && cal1.get(Calendar.DAY_OF_MONTH) > 20 ) {
				headImage.setImageResource(R.drawable.piano_player_head_christmas);
			}
			return;
		}

		// Ordinary sentence. If a choice panel was just shown, restore the arm pose, the clickable
		// background and the bubble, hide all four panels and switch back to the talking face
		// before typing.
		if (progress < sentences.length) {
			// Main loop. Update image, and start text animation
			if (armRaised ) {
				armRaised = false;
				RotateAnimation rotAni = new RotateAnimation(0f, 30f, Animation.RELATIVE_TO_SELF, (0.200f), Animation.RELATIVE_TO_SELF, (0.589f));
				rotAni.setDuration(85);
				rotAni.setInterpolator(new AccelerateInterpolator());
				rotAni.setFillAfter(true);
				leftArmImage.clearAnimation();
				leftArmImage.startAnimation(rotAni);
				
				clickableRelativeLayout.setClickable(true);
				speechBubbleRelativeLayout.setVisibility(View.VISIBLE);
				googlePlayRelativeLayout.setVisibility(View.INVISIBLE);
				noGooglePlayRelativeLayout.setVisibility(View.INVISIBLE);
				realPianoRelativeLayout.setVisibility(View.INVISIBLE);
				onScreenPianoRelativeLayout.setVisibility(View.INVISIBLE);
				headImage.setImageResource(R.drawable.piano_player_face);
				Calendar cal1 = Calendar.getInstance();
				if (cal1.get(Calendar.MONTH) == 11 && cal1.get(Calendar.DAY_OF_MONTH) > 20 ) {
					headImage.setImageResource(R.drawable.piano_player_face_christmas);
				}
				headImage.clearAnimation();
			}
			textTextView.animateText(sentences[progress]);
			headImage.startAnimation(headAnimation);
		
		} else {
			// Reached only once, one tap after the last sentence. touchable is cleared at once so
			// further taps return early, and HadFirstRun is committed before the exit animations
			// start.
			if (progress == sentences.length) {
				touchable = false;
				speechBubbleRelativeLayout.setVisibility(View.INVISIBLE);

				final SharedPreferences settings = activity.getSharedPreferences("UserPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("HadFirstRun", true);
				editor.commit();
				
				// Reverses the opening zoom over one second; when it ends, the right-arm swing is
				// chained from its listener.
				ScaleAnimation scaleAni = new ScaleAnimation(1.9f, 1.0f, 1.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.22f, Animation.RELATIVE_TO_SELF, 0.7f);
				scaleAni.setDuration(1000);
				scaleAni.setInterpolator(new DecelerateInterpolator());
				
				scaleAni.setFillAfter(true);
				scaleAni.setAnimationListener(new Animation.AnimationListener() {
				    @Override
				    public void onAnimationStart(Animation animation) {
				    }
				    @Override
				    public void onAnimationRepeat(Animation animation) {
				    }
				    @Override
				    public void onAnimationEnd(Animation animation) {
						
				    	// Swings the back arm 110 degrees counter-clockwise over half a second
				    	// with a strong overshoot; when it ends the next activity opens.
				    	RotateAnimation rotAni = new RotateAnimation(0f, -110f, Animation.RELATIVE_TO_SELF, 0.19f, Animation.RELATIVE_TO_SELF, (0.59f));
						rotAni.setDuration(500);
						rotAni.setInterpolator(new OvershootInterpolator(2.0f));
						rotAni.setFillAfter(true);
						rotAni.setAnimationListener(new Animation.AnimationListener() {
						    @Override
						    public void onAnimationStart(Animation animation) {
						    }
						    @Override
						    public void onAnimationRepeat(Animation animation) {
						    }
						    @Override
						    public void onAnimationEnd(Animation animation) {
				    			Intent intent = new Intent(activity,NewMainActivity.class);
				    			intent.addFlags(0x00010000);
				    			startActivity(intent);
				    			// This activity is finished 100 ms after the next one is started.
				    			Timer TimerTask = new Timer();
				    			TimerTask.schedule(new endActivity(), 100);
						    }
						});						
						RightArmImage.clearAnimation();
						RightArmImage.startAnimation(rotAni);
				        
				    }
				});			    
		    	
			    baseRelativeLayout.startAnimation(scaleAni);
				headImage.clearAnimation();
				headImage.startAnimation(headCorrectAnimation);
				headImage.setImageResource(R.drawable.piano_player_head);
				Calendar cal1 = Calendar.getInstance();
				if (cal1.get(Calendar.MONTH) == 11 && cal1.get(Calendar.DAY_OF_MONTH) > 20 ) {
					headImage.setImageResource(R.drawable.piano_player_head_christmas);
				}
			}
		}
	}
	
	/**
	 * On SDK levels above LOLLIPOP, asks for microphone access if it is not already held. The
	 * request is asynchronous, so the "Piano" mode is saved and the tutorial moves on without
	 * waiting for the answer.
	 */
	public void realPianoClick(View v) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
			if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.RECORD_AUDIO},
						1);
			}
		}
		final SharedPreferences settings = activity.getSharedPreferences("UserPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("PianoMode", "Piano");
		editor.commit();
		Toast.makeText(activity, "Piano mode prefrence updated", Toast.LENGTH_SHORT).show();
		// Passing null is fine because backgroundClick never reads its view; this moves past the
		// piano placeholder at index 4.
		backgroundClick(null);
	}
	
	/**
	 * Saves "Screen" as the piano mode, then moves past the placeholder in the same way.
	 */
	public void screenPianoClick(View v) {
		final SharedPreferences settings = activity.getSharedPreferences("UserPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("PianoMode", "Screen");
		editor.commit();
		Toast.makeText(activity, "Piano mode prefrence updated", Toast.LENGTH_SHORT).show();
		backgroundClick(null);
	}

	/**
	 * Saves the Google Play choice as true, then moves past the placeholder at index 7.
	 */
	public void googleClick(View v) {
		final SharedPreferences settings = activity.getSharedPreferences("UserPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("GooglePlay", true);
		editor.commit();
		Toast.makeText(activity, "Google play prefrence updated", Toast.LENGTH_SHORT).show();
		backgroundClick(null);
	}

	/**
	 * Saves the Google Play choice as false, then moves past the placeholder at index 7.
	 */
	public void noGoogleClick(View v) {
		final SharedPreferences settings = activity.getSharedPreferences("UserPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("GooglePlay", false);
		editor.commit();
		Toast.makeText(activity, "Google play prefrence updated", Toast.LENGTH_SHORT).show();
		backgroundClick(null);
	}
	
	// Disable the activity transition animation when leaving
	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}

	/**
	 * Scheduled once from onCreate. On the UI thread it enables taps, shows the bubble, starts
	 * typing sentence 0 with the head bob and talking face, and starts both legs swinging.
	 */
	class Begin extends TimerTask {
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					touchable = true;
					speechBubbleRelativeLayout.setVisibility(View.VISIBLE);
					textTextView.animateText(sentences[progress]);
					headImage.startAnimation(headAnimation);
					
					headImage.setImageResource(R.drawable.piano_player_face);
					Calendar cal1 = Calendar.getInstance();
					if (cal1.get(Calendar.MONTH) == 11 && cal1.get(Calendar.DAY_OF_MONTH) > 20 ) {
						headImage.setImageResource(R.drawable.piano_player_face_christmas);
					}
					
					// The legs rotate in opposite directions between -10 and 10 degrees over 500
					// ms, reversing forever, each about its own pivot; they keep swinging until
					// the activity ends.
					RotateAnimation leftLegAni = new RotateAnimation(10f, -10f, Animation.RELATIVE_TO_SELF, (0.250f), Animation.RELATIVE_TO_SELF, (0.730f));
					leftLegAni.setDuration(500);
					leftLegAni.setInterpolator(new AccelerateDecelerateInterpolator());
					leftLegAni.setRepeatMode(Animation.REVERSE);
					leftLegAni.setRepeatCount(Animation.INFINITE);
					LeftLegImage.clearAnimation();
					LeftLegImage.startAnimation(leftLegAni);
					
					RotateAnimation rightLegAni = new RotateAnimation(-10f, 10f, Animation.RELATIVE_TO_SELF, (0.270f), Animation.RELATIVE_TO_SELF, (0.750f));
					rightLegAni.setDuration(500);
					rightLegAni.setInterpolator(new AccelerateDecelerateInterpolator());
					rightLegAni.setRepeatMode(Animation.REVERSE);
					rightLegAni.setRepeatCount(Animation.INFINITE);
					rightLegImage.clearAnimation();
					rightLegImage.startAnimation(rightLegAni);
				}
			});
		}
	}
	
	/**
	 * Fades the touch-to-continue icon from transparent to opaque over 750 ms and holds it. It is
	 * run on the UI thread because Timer tasks fire on a background thread and views may only be
	 * changed on the UI thread.
	 */
	class ShowToucher extends TimerTask {
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlphaAnimation fadeInAni = new AlphaAnimation((float)0.0, (float)1.0);
					fadeInAni.setDuration(750);
					fadeInAni.setFillAfter(true);
					touchToContImage.clearAnimation();
					touchToContImage.startAnimation(fadeInAni);
				}
			});
		}
	}

	/**
	 * Scheduled just after NewMainActivity is started, so this screen is finished only once the
	 * next screen has been launched.
	 */
	class endActivity extends TimerTask {
		public void run() {
			activity.finish();
		}
	}
}
