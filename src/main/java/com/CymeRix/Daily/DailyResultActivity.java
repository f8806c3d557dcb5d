/*
 * Shows the result of a daily challenge: four scores arrive as float intent extras, are drawn as
 * bars that grow one after another, and their average drives a headline and a counting percentage.
 * onCreate measures the screen, binds the views, and then calls setViews before playAnimations,
 * because the animation code reads the bar margins and widths that setViews installs. Done and the
 * back key return to DailyPortalActivity. Share captures the window to a PNG in app-specific
 * external storage and offers it through a send chooser. Both paths ignore input for the first two
 * seconds after creation.
 */
package com.CymeRix.Daily;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class DailyResultActivity extends Activity {
	/**
	 * Same object as this, used as the Context for Processes calls, toasts and animation loading,
	 * including inside the anonymous listeners.
	 */
	private Activity activity;
	/**
	 * Creation time in epoch milliseconds; Done_Click and shareClick compare against it so that
	 * input in the first 2000 ms does nothing.
	 */
	private long startTime;

	/**
	 * Pixel size of the default display, read once in onCreate; every size and margin in setViews
	 * is an integer fraction of these two values.
	 */
	private int screenHeight;
	private int screenWidth;

	private TextView ResultTextView;
	private TextView PercentText;

	private RelativeLayout beginRelativeLayout;
	private RelativeLayout graphRelativeLayout;

	/**
	 * Holds an ImageView despite its name; setViews places it in the bottom-right corner and
	 * shareClick animates it.
	 */
	private ImageView shareRelativeLayout;

	private RelativeLayout ReadingScoreBarLayout;
	private RelativeLayout TimingScoreBarLayout;
	private RelativeLayout UnderstandingScoreBarLayout;
	private RelativeLayout ListeningScoreBarLayout;

	private TextView readLabelTextView;
	private TextView understandLabelTextView;
	private TextView timeLabelTextView;
	private TextView listenLabelTextView;

	private TextView topPercentTextView;
	private TextView botPercentTextView;

	private TextView BeginButtonText;

	private TextView PopText;

	private RelativeLayout baseRelativeLayout;

	/**
	 * Fractions taken from the intent, 0 when an extra is missing; a score of 1 gives a
	 * full-height bar, and the code tests for exactly 1 when drawing sparkles and choosing
	 * PERFECT.
	 */
	private float readScore;
	private float understandScore;
	private float timeScore;
	private float listenScore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_result);

		activity = this;
		startTime = (new Date()).getTime();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		// While this activity is in front, the hardware volume keys adjust the music stream, which
		// is presumably the stream the slide sound effects use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);

		beginRelativeLayout = (RelativeLayout) findViewById(R.id.beginRelativeLayout);
		BeginButtonText = (TextView) findViewById(R.id.BeginButtonText);
		graphRelativeLayout = (RelativeLayout) findViewById(R.id.graphRelativeLayout);

		ResultTextView = (TextView) findViewById(R.id.ResultTextView);
		PercentText = (TextView) findViewById(R.id.PercentText);

		ReadingScoreBarLayout = (RelativeLayout) findViewById(R.id.ReadingScoreBarLayout);
		TimingScoreBarLayout = (RelativeLayout) findViewById(R.id.TimingScoreBarLayout);
		UnderstandingScoreBarLayout = (RelativeLayout) findViewById(R.id.UnderstandingScoreBarLayout);
		ListeningScoreBarLayout = (RelativeLayout) findViewById(R.id.ListeningScoreBarLayout);

		topPercentTextView = (TextView) findViewById(R.id.topPercentTextView);
		botPercentTextView = (TextView) findViewById(R.id.botPercentTextView);

		readLabelTextView = (TextView) findViewById(R.id.readLabelTextView);
		understandLabelTextView = (TextView) findViewById(R.id.understandLabelTextView);
		timeLabelTextView = (TextView) findViewById(R.id.timeLabelTextView);
		listenLabelTextView = (TextView) findViewById(R.id.listenLabelTextView);

		shareRelativeLayout = (ImageView) findViewById(R.id.shareRelativeLayout);

		PopText = (TextView) findViewById(R.id.PopText);

		// Called with 1 on every onCreate, so recreating the activity makes the call again.
		Processes.addCoins(activity, 1, baseRelativeLayout, true);

		/* Pull out data intent variables */
		Intent intent = getIntent();
		// Missing keys fall back to 0, which yields an empty bar and adds no delay to the
		// animation sequence.
		readScore = intent.getFloatExtra("ReadScore", 0);
		understandScore = intent.getFloatExtra("UnderstandScore", 0);
		timeScore = intent.getFloatExtra("TimeScore", 0);
		listenScore = intent.getFloatExtra("ListenScore", 0);

		// Order matters: playAnimations reads the bars' leftMargin and width from the LayoutParams
		// that setViews assigns, in order to place the sparkles.
		setViews();
		playAnimations();
	}

	/**
	 * Worked example for a 1920×1080 screen, using integer division: padding 36, buttonHeight 154,
	 * textSize 54, barWidth 174, barHeight 540.
	 */
	private void setViews() {
		int padding = screenHeight / 30;
		int buttonHeight = screenHeight / 7;
		int textSize = screenHeight / 20;
		int barWidth = screenWidth / 11;
		int barHeight = screenHeight / 2;

		topPercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		botPercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		readLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		understandLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				textSize);
		timeLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		listenLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		BeginButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// The headline starts at screenHeight/4; playAnimations later shrinks it for EXCELLENT and
		// GREAT but leaves PERFECT at this size.
		ResultTextView
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 4);
		PercentText
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 6);
		PopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/BerlinSansFBDemiBold.ttf");
		ResultTextView.setTypeface(myTypeface);
		PercentText.setTypeface(myTypeface);

		RelativeLayout.LayoutParams params;
		// These calls edit the params the layout inflated rather than replacing them, so the XML
		// rules stay in force and only the margins change.
		params = (LayoutParams) ResultTextView.getLayoutParams();
		params.setMargins(0, screenHeight / 5, 0, 0);

		params = (LayoutParams) PercentText.getLayoutParams();
		// This is the same average that playAnimations uses. Below 0.8 the headline gets no text
		// or animation there, so the percent text drops its BELOW anchor by setting the rule to 0.
		// It then takes a top margin of screenHeight/3.5 instead, for example 309 px on a 1080 px
		// screen.
		float average = (listenScore + timeScore + understandScore + readScore) / 4;
		if (average < .8) {
			params.addRule(RelativeLayout.BELOW, 0);
			params.setMargins(0, (int) Math.round(screenHeight / 3.5), 0, 0);
		}
		// begin button
		params = new RelativeLayout.LayoutParams(screenWidth / 2, buttonHeight);
		params.setMargins(screenWidth / 4, 0, 0, padding);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		beginRelativeLayout.setLayoutParams(params);

		// Share is a tenth of the screen wide and as tall as Begin, pinned to the bottom-right
		// with padding on the right and below.
		params = new RelativeLayout.LayoutParams(screenWidth / 10, buttonHeight);
		params.setMargins(0, 0, padding, padding);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		shareRelativeLayout.setLayoutParams(params);

		// score graph container
		params = new RelativeLayout.LayoutParams(screenWidth - (2 * padding),
				screenHeight - buttonHeight - (3 * padding));
		params.setMargins(padding, padding, 0, 0);
		graphRelativeLayout.setLayoutParams(params);

		// percent text
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// A bottom margin of barWidth + barHeight − textSize puts this label's bottom one text
		// size below the top of a full bar, so it marks the 100% level; in the example that is 174
		// + 540 − 54 = 660.
		params.setMargins(barWidth, 0, 0, (barWidth + barHeight) - textSize);
		topPercentTextView.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The bottom margin equals the bars' bottom margin, so this label marks the base of the
		// bars.
		params.setMargins(barWidth, 0, 0, (barWidth));
		botPercentTextView.setLayoutParams(params);

		// score bars
		params = new RelativeLayout.LayoutParams(barWidth, barHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(barWidth * 2, 0, 0, barWidth);
		ReadingScoreBarLayout.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(barWidth, barHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(barWidth * 4, 0, 0, barWidth);
		TimingScoreBarLayout.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(barWidth, barHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(barWidth * 6, 0, 0, barWidth);
		UnderstandingScoreBarLayout.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(barWidth, barHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(barWidth * 8, 0, 0, barWidth);
		ListeningScoreBarLayout.setLayoutParams(params);

		// Each label is three bar widths wide and starts one bar width left of its bar, so centred
		// text lines up with the bar's centre. Its height of barWidth fills the strip under the
		// bars.
		params = new RelativeLayout.LayoutParams(barWidth * 3, barWidth);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(((LayoutParams) ReadingScoreBarLayout.getLayoutParams()).leftMargin
				- barWidth, 0, 0, 0);
		readLabelTextView.setLayoutParams(params);
		readLabelTextView.setGravity(Gravity.CENTER);

		params = new RelativeLayout.LayoutParams(barWidth * 3, barWidth);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(
				((LayoutParams) UnderstandingScoreBarLayout.getLayoutParams()).leftMargin
						- barWidth, 0, 0, 0);
		understandLabelTextView.setLayoutParams(params);
		understandLabelTextView.setGravity(Gravity.CENTER);

		params = new RelativeLayout.LayoutParams(barWidth * 3, barWidth);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(((LayoutParams) TimingScoreBarLayout.getLayoutParams()).leftMargin
				- barWidth, 0, 0, 0);
		timeLabelTextView.setLayoutParams(params);
		timeLabelTextView.setGravity(Gravity.CENTER);

		params = new RelativeLayout.LayoutParams(barWidth * 3, barWidth);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(
				((LayoutParams) ListeningScoreBarLayout.getLayoutParams()).leftMargin - barWidth,
				0, 0, 0);
		listenLabelTextView.setLayoutParams(params);
		listenLabelTextView.setGravity(Gravity.CENTER);
	}

	/**
	 * Staggers the bars: offset holds the start time in ms for the next animation. For scores 0.5,
	 * 0, 1 and 0.7, read starts at 500, timing and understanding both start at 1300, and listening
	 * starts at 2100. Begin then pops in at 2900 and share at 3200.
	 */
	private void playAnimations() {
		int offset = 500;
		int aniDur = 800;
		RelativeLayout.LayoutParams read = (LayoutParams) ReadingScoreBarLayout
				.getLayoutParams();
		RelativeLayout.LayoutParams time = (LayoutParams) TimingScoreBarLayout
				.getLayoutParams();
		RelativeLayout.LayoutParams understand = (LayoutParams) UnderstandingScoreBarLayout
				.getLayoutParams();
		RelativeLayout.LayoutParams listen = (LayoutParams) ListeningScoreBarLayout
				.getLayoutParams();

		// The sparkle's x is the bar's leftMargin plus its width, which is the bar's right edge.
		int sparkPadding = read.width;
		int sparkTopPadding = screenHeight / 9;
		int sparkSize = screenHeight / 10;

		// X stays at 1 and Y grows from 0 to the score. The pivot types 1 are
		// Animation.RELATIVE_TO_SELF with a pivot of (1,1), the bottom-right corner, so the bar
		// grows upward from its base. setFillAfter keeps the final scale, because the view's real
		// height stays barHeight.
		ScaleAnimation readScaleAni = new ScaleAnimation(1, 1, 0, readScore, 1,
				1, 1, 1);
		readScaleAni.setDuration(aniDur);
		readScaleAni.setInterpolator(new OvershootInterpolator(2));
		readScaleAni.setFillAfter(true);
		readScaleAni.setStartOffset(offset);
		ReadingScoreBarLayout.clearAnimation();
		ReadingScoreBarLayout.startAnimation(readScaleAni);
		// Only a non-zero bar plays the sound and pushes offset forward by aniDur. A zero bar
		// still runs its animation, but the next bar starts at the same moment.
		if (readScore > 0) {
			Processes.playSoundEffect(activity, offset, R.raw.slide_up, 1);
			offset += aniDur;
		}
		// Exact float comparison. The sparkle time uses the offset that has already been advanced,
		// so it appears 50 ms before this bar finishes growing.
		if (readScore == 1) {
			Processes.drawSparkle(activity, graphRelativeLayout,
					read.leftMargin + sparkPadding, sparkTopPadding, sparkSize,
					offset - 50, false);
		}

		ScaleAnimation timingScaleAni = new ScaleAnimation(1, 1, 0, timeScore, 1,
				1, 1, 1);
		timingScaleAni.setDuration(aniDur);
		timingScaleAni.setInterpolator(new OvershootInterpolator(2));
		timingScaleAni.setFillAfter(true);
		timingScaleAni.setStartOffset(offset);
		TimingScoreBarLayout.clearAnimation();
		TimingScoreBarLayout.startAnimation(timingScaleAni);
		// The last argument to playSoundEffect steps through 1, 1.2, 1.4 and 1.6 across the four
		// bars.
		if (timeScore > 0) {
			Processes.playSoundEffect(activity, offset, R.raw.slide_up,
					(float) 1.2);
			offset += aniDur;
		}
		if (timeScore == 1) {
			Processes.drawSparkle(activity, graphRelativeLayout,
					time.leftMargin + sparkPadding, sparkTopPadding,
					sparkSize, offset - 50, false);
		}

		ScaleAnimation understandingScaleAni = new ScaleAnimation(1, 1, 0,
				understandScore, 1, 1, 1, 1);
		understandingScaleAni.setDuration(aniDur);
		understandingScaleAni.setInterpolator(new OvershootInterpolator(2));
		understandingScaleAni.setFillAfter(true);
		understandingScaleAni.setStartOffset(offset);
		UnderstandingScoreBarLayout.clearAnimation();
		UnderstandingScoreBarLayout.startAnimation(understandingScaleAni);
		if (understandScore > 0) {
			Processes.playSoundEffect(activity, offset, R.raw.slide_up,
					(float) 1.4);
			offset += aniDur;
		}
		if (understandScore == 1) {
			Processes.drawSparkle(activity,
					graphRelativeLayout, understand.leftMargin + sparkPadding,
					sparkTopPadding, sparkSize, offset - 50, false);
		}

		ScaleAnimation listeningScaleAni = new ScaleAnimation(1, 1, 0,
				listenScore, 1, 1, 1, 1);
		listeningScaleAni.setDuration(aniDur);
		listeningScaleAni.setInterpolator(new OvershootInterpolator(2));
		listeningScaleAni.setFillAfter(true);
		listeningScaleAni.setStartOffset(offset);
		ListeningScoreBarLayout.clearAnimation();
		ListeningScoreBarLayout.startAnimation(listeningScaleAni);
		if (listenScore > 0) {
			Processes.playSoundEffect(activity, offset, R.raw.slide_up,
					(float) 1.6);
			offset += aniDur;
		}
		if (listenScore == 1) {
			Processes.drawSparkle(activity,
					graphRelativeLayout, listen.leftMargin + sparkPadding,
					sparkTopPadding, sparkSize, offset - 50, false);
		}

		// loadAnimation is static; the instance only serves to call it. The Begin button pops in
		// once the last non-zero bar has finished.
		AnimationUtils animation = new AnimationUtils();
		Animation popInAni = animation.loadAnimation(activity,
				R.anim.drop_in_animation);
		popInAni.setStartOffset(offset);
		beginRelativeLayout.clearAnimation();
		beginRelativeLayout.startAnimation(popInAni);

		animation = new AnimationUtils();
		popInAni = animation.loadAnimation(activity,
				R.anim.drop_in_animation);
		popInAni.setStartOffset(offset + 300);
		shareRelativeLayout.clearAnimation();
		shareRelativeLayout.startAnimation(popInAni);

		// fAve is the average in tenths of a percent. For scores 0.9, 0.8, 1 and 0.75 the average
		// is 0.8625, fAve is 862.5, the animator ends at 863 and the text shows 86.3%.
		float average = (listenScore + timeScore + understandScore + readScore) / 4;
		final float fAve = average * 1000;
		// From 0.8 up, the headline spins in after the bars, and the count-up begins only when
		// that spin ends. The count-up lasts 200 × (fAve/100) = 2 × fAve ms, for example 1726 ms
		// for 863.
		if (average >= .8) {
			animation = new AnimationUtils();
			Animation spinInAni = animation.loadAnimation(activity,
					R.anim.spin_in_animation);
			spinInAni.setStartOffset(offset);
			spinInAni.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ValueAnimator animator = new ValueAnimator();
					animator.setObjectValues(0, Math.round(fAve));
					animator.setDuration(Math.round(200 * (fAve / 100)));
					animator.setInterpolator(new DecelerateInterpolator(3));
					animator.addUpdateListener(new AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(
								ValueAnimator animation) {
							// Math.round of a float returns an int, so the animated value is an
							// integer; dividing it by 10.0 gives one decimal, so 863 is shown as
							// 86.3%.
							PercentText.setText(""
									+ (Integer.parseInt(animation
											.getAnimatedValue()
											.toString()) / 10.0)
									+ "%");
						}
					});
					animator.start();
				}
			});
			ResultTextView.clearAnimation();
			ResultTextView.startAnimation(spinInAni);
			// PERFECT! keeps the size from setViews, EXCELLENT! uses screenHeight/6 and GREAT!
			// uses screenHeight/7.
			if (average == 1) {
				ResultTextView.setText("PERFECT!");
			} else if (average >= .9) {
				ResultTextView.setText("EXCELLENT!");
				ResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenHeight / 6);
			} else {
				ResultTextView.setText("GREAT!");
				ResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenHeight / 7);
			}

		} else {
			// Below 0.8 the count-up starts after the bars, using setStartDelay instead of a
			// listener. Its duration is 200 × average ms, so at most 160 ms; an average of 0.5
			// runs for 100 ms and ends at 50.0%.
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, Math.round(fAve));
			animator.setDuration(Math.round(200 * average));
			// The if has no braces, so only addListener depends on it. With a zero average, a
			// toast appears when the count-up ends.
			if (average <= 0)
				animator.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						Toast.makeText(activity, "I didn't think anyone would ever see this...", Toast.LENGTH_LONG).show();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
			animator.setInterpolator(new DecelerateInterpolator(3));
			animator.setStartDelay(offset);
			animator.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					PercentText.setText(""
							+ (Integer.parseInt(animation.getAnimatedValue()
									.toString()) / 10.0)
							+ "%");
				}
			});
			animator.start();
		}
	}

	/**
	 * Opens DailyPortalActivity without a transition and finishes this activity. Calls within 2000
	 * ms of creation do nothing, so early back presses are swallowed as well.
	 */
	public void Done_Click(View v) {
		long curTime = (new Date()).getTime();
		if (curTime - startTime > 2000) {
			Intent intent = new Intent(this, DailyPortalActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			activity.finish();
		}
	}

	@Override
	public void onBackPressed() {
		Done_Click(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish does not run; both back
		// paths go through Done_Click and its 2 s check.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Done_Click(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void shareClick(View v) {
		long curTime = (new Date()).getTime();
		// The same 2000 ms check as in Done_Click.
		if (curTime - startTime > 2000) {
			AnimationUtils animation = new AnimationUtils();
			Animation fadeIn = animation.loadAnimation(activity,
					R.anim.fade_in_animation);
			// One Animation instance drives both the Begin button and the share button, so they
			// run in step.
			fadeIn.setStartOffset(500);
			beginRelativeLayout.clearAnimation();
			beginRelativeLayout.startAnimation(fadeIn);
			shareRelativeLayout.clearAnimation();
			shareRelativeLayout.startAnimation(fadeIn);

			// Rounds the average to tenths of a percent, the same way shareImage does, so the
			// on-screen text and the shared text agree.
			int average = Math.round((readScore + understandScore + timeScore + listenScore) / 4 * 1000);
			PopText.setText("I just scored " + average / 10.0 + "% on my daily piano challenge!");
			animation = new AnimationUtils();
			Animation fadeOut = animation.loadAnimation(activity,
					R.anim.fade_out_animation);
			fadeOut.setStartOffset(500);
			PopText.clearAnimation();
			PopText.startAnimation(fadeOut);

			// The content view is passed in, but getScreenShot takes its root view, so the capture
			// covers the whole window. The capture happens in this same call, while the animations
			// above are still inside their 500 ms start offset.
			View rootView = getWindow().getDecorView().findViewById(
					android.R.id.content);
			Bitmap b = getScreenShot(rootView);

			// The file name is fixed, so each share overwrites the previous image. A null result
			// means the write failed, and only a toast is shown.
			File f = store(b, "screenshot.png");
			if (f != null)
				shareImage(f);
			else
				Toast.makeText(activity, "Nope", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The cache is copied with createBitmap before it is disabled, because disabling the drawing
	 * cache destroys the cache bitmap.
	 */
	public Bitmap getScreenShot(View view) {
		View screenView = view.getRootView();
		screenView.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
		screenView.setDrawingCacheEnabled(false);
		return bitmap;
	}

	public File store(Bitmap bm, String fileName) {
		final String dirPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Screenshots";
		// The folder sits under the app-specific external files directory and is created with its
		// parents when it is missing.
		File dir = new File(activity.getExternalFilesDir(null) + "/Screenshots");
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(activity.getExternalFilesDir(null), "/Screenshots/" + fileName);
		try {
			FileOutputStream fOut = new FileOutputStream(file);
			// PNG is lossless, so the quality value 85 has no effect. Any exception while writing
			// turns the result into null for the caller.
			bm.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}
		return file;
	}

	private void shareImage(File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");

		int average = Math.round((readScore + understandScore + timeScore + listenScore) / 4 * 1000);
		intent.putExtra(Intent.EXTRA_SUBJECT, "I just scored " + average / 10.0 + "% on my daily piano challenge!");
		intent.putExtra(Intent.EXTRA_TITLE, "I just scored " + average / 10.0 + "% on my daily piano challenge!");
		intent.putExtra(Intent.EXTRA_TEXT, "I just scored " + average / 10.0 + "% on my daily piano challenge!\r\nDo you think you can do better? \r\nDownload PerfectPianist from Google Play and show me what you can do.");
		intent.putExtra(Intent.EXTRA_STREAM, uri);

		try {
			startActivity(Intent.createChooser(intent, "Share with"));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "No App Available", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
