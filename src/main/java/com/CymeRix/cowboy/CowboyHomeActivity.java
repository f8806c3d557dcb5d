/*
 * Home screen of the cowboy game. It sizes its text and bullet-hole images from the screen height,
 * blinks the center prompt, starts the home music and reads the stored high score, opening the
 * tutorial when no score above zero is stored. A tap on the layout, when
 * Processes.isFullVersionNoRedirect allows it, fades in the fade layer while the ending clip plays
 * and stops the home music. The ending clip's completion listener then starts CowboyMainActivity
 * and finishes this screen. The tutorial panel steps through TutStrings with progressClick, the
 * back key jumps it to its slide-away exit, and onPause stops the music and finishes the activity.
 */
package com.CymeRix.cowboy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;

public class CowboyHomeActivity extends Activity {
	private Activity activity;
	/**
	 * Tutorial pages in display order, indexed by tutProg; entry 0 is the heading and is drawn at
	 * the larger text size.
	 */
	private static final String TutStrings[] = {"How to play", "This game is a fun way of practicing your scales.","In each level you'll get 8 eggs to throw at 8 targets.","Hit the targets that correlate to the notes of the scale of the saloon."};
	/**
	 * Index of the tutorial page on screen; reaching TutStrings.length starts the slide-away, and
	 * higher values do nothing.
	 */
	private int tutProg;
	private int screenHeight;
	private int screenWidth;
	private TextView centerTextView;
	private TextView titleTextView;
	private TextView tutorialTextView;
	private RelativeLayout fadeLayout;
	/**
	 * Static, so it is shared by every instance of this activity, and each onCreate replaces it
	 * with a new player.
	 */
	private static MediaPlayer backgroundMusicPlayer;
	/**
	 * The ending clip: its isPlaying state blocks further taps during the transition, and its
	 * completion drives navigation.
	 */
	private static MediaPlayer backgroundMusicPlayer2;
	private int topScore;
	private RelativeLayout baseRelativeLayout;
	private ImageView bullet1ImageView;
	private ImageView bullet2ImageView;
	private RelativeLayout howToPlayBaseLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cowboy_home);
		activity = this;
		tutProg = 0;
		//get screen size
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;
		centerTextView = (TextView) findViewById(R.id.centerTextView);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		tutorialTextView = (TextView) findViewById(R.id.tutorialTextView);
		bullet1ImageView = (ImageView) findViewById(R.id.bullet1ImageView);
		bullet2ImageView = (ImageView) findViewById(R.id.bullet2ImageView);
		fadeLayout = (RelativeLayout) findViewById(R.id.fadeLayout);
		howToPlayBaseLayout = (RelativeLayout) findViewById(R.id.howToPlayBaseLayout);
		baseRelativeLayout = (RelativeLayout)findViewById(R.id.baseRelativeLayout);
		// Must run after screenHeight and the views are assigned, since it reads both.
		setLayouts();
		// Fades from invisible to opaque over 800 ms, then reverses, forever, giving a blink with
		// a 1.6 s period.
		AlphaAnimation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
		blinkAnimation.setDuration(800);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		centerTextView.clearAnimation();
		centerTextView.setAnimation(blinkAnimation);
		backgroundMusicPlayer = MediaPlayer.create(activity, R.raw.cowboy_home_music);
		backgroundMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		backgroundMusicPlayer.setVolume(0.5f, 0.5f);
		backgroundMusicPlayer.start();
		// Prepared here but only started by Layout_Click.
		backgroundMusicPlayer2 = MediaPlayer.create(activity, R.raw.cowboy_home_end);
		backgroundMusicPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
		backgroundMusicPlayer2.setVolume(0.5f, 0.5f);
		backgroundMusicPlayer2.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Skips navigation if the activity is already closing, for example after onPause
				// has called finish.
				if (!activity.isFinishing()) {
					if (Processes.isFullVersionNoRedirect(activity)){
						Intent intent = new Intent(activity, CowboyMainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
					}
					// Reached in both branches, so without the full version the home screen simply
					// closes.
					activity.finish();
				}
			}
		});
		//get stored high score
		SharedPreferences getPrefs = activity.getSharedPreferences("UserPrefs", 0);
		topScore = getPrefs.getInt("CowboyHighScore", 0);
		// getInt returns 0 when the key is absent, so a first run opens the tutorial; the null
		// view is fine because HowToPlayClick never reads it.
		if(topScore <= 0){
			HowToPlayClick(null);
		}
	}

	private void setLayouts() {
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Saddlebag.ttf");
		// Integer division of the pixel height: on a 1080 px screen the title is 154 px and the
		// tutorial text 108 px.
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 7);
		titleTextView.setTypeface(myTypeface);
		tutorialTextView.setTypeface(myTypeface);
		tutorialTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 10);
		// Square holes one ninth of the height with a quarter-size margin: 1080 px gives 120 px
		// holes inset 30 px, one at the top left and one at the top right.
		int bulletHoleSize = screenHeight / 9;
		LayoutParams bullet1Params = new LayoutParams(bulletHoleSize, bulletHoleSize);
		bullet1Params.setMargins(bulletHoleSize / 4, bulletHoleSize / 4, 0, 0);
		bullet1ImageView.setLayoutParams(bullet1Params);
		LayoutParams bullet2Params = new LayoutParams(bulletHoleSize, bulletHoleSize);
		bullet2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bullet2Params.setMargins(0, bulletHoleSize / 4, bulletHoleSize / 4, 0);
		bullet2ImageView.setLayoutParams(bullet2Params);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onPause() {
		super.onPause();
		backgroundMusicPlayer.pause();
		backgroundMusicPlayer2.stop();
		// Leaving the screen always closes it, so returning recreates it and restarts the music
		// from onCreate.
		finish();
	}

	public void Layout_Click(View v) {
		// Ignores taps while the ending clip plays, so the transition cannot be restarted.
		if (!backgroundMusicPlayer2.isPlaying()) {
			
			if(Processes.isFullVersionNoRedirect(activity)){
				AlphaAnimation ani = new AlphaAnimation(0.0f, 1.0f);
				// The fade lasts exactly as long as the clip, and setFillAfter keeps the layer
				// opaque until the completion listener navigates away.
				ani.setDuration(backgroundMusicPlayer2.getDuration());
				ani.setFillAfter(true);
				fadeLayout.startAnimation(ani);
				centerTextView.clearAnimation();
				centerTextView.setVisibility(View.INVISIBLE);
				backgroundMusicPlayer2.start();
				backgroundMusicPlayer.stop();
			}
			else{
				String msg = "You need to buy the full version for only $2(US) to play this game.\r\nThis helps support development of the app.\r\n\r\nWould you like to see the full version in the app store?";
				// Otherwise the full-version message is shown through Processes.showPopup2 instead
				// of starting the game.
				Processes.showPopup2(activity, baseRelativeLayout, msg, "No", "Okay", 1);
			}
		}
	}

	public void HowToPlayClick(View v) {
		if (!backgroundMusicPlayer2.isPlaying()) {
			// Restores the heading size, because progressClick shrinks the text for later pages.
			tutorialTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 10);
			howToPlayBaseLayout.setVisibility(View.VISIBLE);
			tutProg = 0;
			tutorialTextView.setText(TutStrings[tutProg]);
			new AnimationUtils();
			Animation dropinAni = AnimationUtils.loadAnimation(activity, R.anim.drop_in_animation);
			howToPlayBaseLayout.clearAnimation();
			howToPlayBaseLayout.startAnimation(dropinAni);
		}
	}

	/**
	 * Advances one page; after the increment every page past the heading uses one thirteenth of
	 * the screen height (83 px on 1080 px).
	 */
	public void progressClick(View v) {
		tutProg++;
		if (tutProg > 0) {
			tutorialTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 13);
		}
		if (tutProg < TutStrings.length) {
			tutorialTextView.setText(TutStrings[tutProg]);
		}
		else if (tutProg == TutStrings.length) {
			howToPlayBaseLayout.clearAnimation();
			new AnimationUtils();
			Animation ani = AnimationUtils.loadAnimation(activity, R.anim.slide_away);
			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The panel is hidden only once the slide finishes, so the slide stays
					// visible.
					howToPlayBaseLayout.clearAnimation();
					howToPlayBaseLayout.setVisibility(View.INVISIBLE);
				}

			});
			howToPlayBaseLayout.startAnimation(ani);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Setting the last index and advancing lands tutProg on TutStrings.length, which triggers
		// the same slide-away as tapping through.
		if(howToPlayBaseLayout.getVisibility() == View.VISIBLE){
			tutProg = TutStrings.length - 1;
			progressClick(null);
		}
		else{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// to handle the back key pressed
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(howToPlayBaseLayout.getVisibility() == View.VISIBLE){
				tutProg = TutStrings.length - 1;
				progressClick(null);
			}
			else{
				finish();
			}
			// Consumes the back key here; every other key goes to the default handling.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
