/*
 * Runs a rhythm-tapping exercise. The player taps a pad, or plays into the microphone in piano
 * mode, for a count-in bar and then a randomly chosen rhythm pattern, and every tap is scored for
 * rhythm and timing. onCreate reads the level's row from Constants, and startGame shows a
 * countdown before a Begin timer task calls nextQuestion on the UI thread. nextQuestion draws a
 * bar and lets SetTouchable enable input. Each tap goes to checkPress, which records timestamps
 * and derives the crotchet length from the count-in. After the last expected tap,
 * gradeLevelSegment classifies the intervals through calculateNotes, scores the bar and calls
 * nextQuestion again. After levelsTot bars, nextQuestion averages the scores into a grade and
 * showMarkers draws the timing spread.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.ProgressDots;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Timer threads and the UI thread share touchable, gameInProgress and the per-bar lists, and
 * each bar's lists are replaced at its start.
 */
public class NewTimingActivity2 extends Activity {
	private Activity activity;
	private AlphaAnimation fadeOutAni, fadeInAni;
	private RelativeLayout NoteRelativeLayout, tapRelativeLayout,
			baseRelativeLayout, touchableRelativeLayout;
	/**
	 * crochetTime is the measured crotchet length in milliseconds and stays 0 until the count-in
	 * is complete. arrPosition starts at -1, so the first pattern pick has no previous pattern to
	 * avoid.
	 */
	private int screenWidth, screenHeight, levelProgress, levelsTot, beats,
			crochetTime, noteCount, grade, level, arrPosition;
	private boolean gradeDone, touchable, gameInProgress, modeRealPiano,
			showLables;
	private ProgressDots progressDots;
	private TextView tapTextView, debugTextView;
	/**
	 * playedDurs holds millisecond gaps between successive presses of one bar, and differences
	 * holds their signed errors. allPlayedTime gathers per-note errors across all bars for the
	 * final marker display.
	 */
	private ArrayList<Integer> playedDurs, playedNotes, differences,
			allPlayedTime;
	private ArrayList<Long> downTimes;
	private Random rnd;
	private ArrayList<Double> levelScores;
	private Note2 note;
	private PitchDetector pitchDetector;
	private long startTime;
	private ArrayList<int[]> dursList;
	private ImageView touchToContImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_timing_activity2);
		// level is 1-based, and it indexes timingLessonLevelNotes as level - 1.
		level = getIntent().getIntExtra("com.CymeRix.SightReader.level", 1);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// screen constantly on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		activity = this;

		downTimes = new ArrayList<Long>();
		noteCount = 4;
		arrPosition = -1;
		beats = 4;
		// Each row gives the number of bars in the level, a beats code (2, 3 or 4 beats, 22 for
		// 2/2 or 68 for 6/8) and, at index 2, a labels flag.
		levelsTot = Constants.timingLessonLevelNotes[level - 1][0];
		beats = Constants.timingLessonLevelNotes[level - 1][1];
		gameInProgress = false;
		dursList = new ArrayList<int[]>();
		startTime = new Date().getTime();

		playedDurs = new ArrayList<Integer>();
		playedNotes = new ArrayList<Integer>();
		allPlayedTime = new ArrayList<Integer>();
		modeRealPiano = false;
		rnd = new Random();
		crochetTime = 0;
		levelProgress = 0;
		levelScores = new ArrayList<Double>();

		if (Constants.timingLessonLevelNotes[level - 1][2] == 1)
			showLables = true;
		else
			showLables = false;

		fadeOutAni = new AlphaAnimation(1.0f, 0.3f);
		fadeOutAni.setDuration(500L);
		fadeOutAni.setFillAfter(true);

		fadeInAni = new AlphaAnimation(0.3f, 1.0f);
		fadeInAni.setDuration(500L);
		fadeInAni.setFillAfter(true);

		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		NoteRelativeLayout = ((RelativeLayout) findViewById(R.id.NoteRelativeLayout));
		tapRelativeLayout = ((RelativeLayout) findViewById(R.id.tapRelativeLayout));
		tapTextView = ((TextView) findViewById(R.id.tapTextView));
		debugTextView = ((TextView) findViewById(R.id.debugTextView));
		baseRelativeLayout = ((RelativeLayout) findViewById(R.id.baseRelativeLayout));
		touchToContImage = ((ImageView) findViewById(R.id.touchToContImage));
		touchableRelativeLayout = ((RelativeLayout) findViewById(R.id.touchableRelativeLayout));

		// Real mode
		String pianoMode = activity.getSharedPreferences("UserPrefs", 0)
				.getString("PianoMode", null);
		// Comparing the constant against the preference keeps a missing preference (null) on tap
		// mode.
		if ("Piano".equals(pianoMode)) {
			modeRealPiano = true;
			// In piano mode, detected sound reaches the game through tapTextView, whose
			// TextWatcher is added in setViews.
			pitchDetector = new PitchDetector(tapTextView, activity);
			tapTextView.setVisibility(View.INVISIBLE);
		}

		note = new Note2(activity, -1, -1, NoteRelativeLayout, Color.BLACK, 0);

		progressDots = new ProgressDots(activity, levelsTot,
				baseRelativeLayout, false);
		progressDots.show();

		// Only ACTION_DOWN counts as a press, and returning true keeps the rest of the gesture on
		// this view.
		tapRelativeLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((touchable) && (event.getAction() == MotionEvent.ACTION_DOWN))
					tapClick(v);
				return true;
			}
		});

		setViews();

		startGame();
		
		((ImageView) findViewById(R.id.touchToContImage))
				.setVisibility(View.INVISIBLE);
		// The frame animation starts in a posted Runnable, so it runs after the view has been laid
		// out.
		AnimationDrawable mailAnimation = (AnimationDrawable) touchToContImage
				.getBackground();
		touchToContImage.post(new Runnable() {

			public void run() {
				if (mailAnimation != null)
					mailAnimation.start();

			}
		});
	}

	/**
	 * Begin fires 3500 ms later, and it starts the first bar only if onPause has not cleared
	 * gameInProgress in the meantime.
	 */
	private void startGame() {
		gameInProgress = true;
		if (modeRealPiano)
			pitchDetector.startAmplitude();
		Processes.Countdown(baseRelativeLayout, activity);
		Timer timer = new Timer();
		timer.schedule(new Begin(), 3500);
	}

	/**
	 * Each call either builds and shows the next bar, which resets the per-bar state and picks a
	 * pattern, or grades the whole level once all bars are done.
	 */
	private void nextQuestion() {
		if (levelProgress < levelsTot) {
			levelProgress++;
			touchable = false;
			playedDurs = new ArrayList<Integer>();
			differences = new ArrayList<Integer>();
			downTimes = new ArrayList<Long>();
			crochetTime = 0;

			// The pad dims while a bar is shown and SetTouchable fades it back in.
			if (!modeRealPiano) {
				tapRelativeLayout.clearAnimation();
				tapRelativeLayout.startAnimation(fadeOutAni);
			}

			ArrayList<Integer> noteNums = new ArrayList<Integer>();
			ArrayList<Integer> noteDurs = new ArrayList<Integer>();
			int firstArr[][] = LEVELSFOURBEATSDURS;
			String firstStr[][] = LEVELSFOURBEATSSTRING;

			// The first entry is a negative time-signature code such as -44. The conversion loop
			// below leaves it as it is, because it is below -17.
			switch (beats) {
			case 2:
				firstArr = LEVELSTWOBEATSDURS;
				firstStr = LEVELSTWOBEATSSTRING;
				noteNums.add(-24);
				noteDurs.add(-24);
				break;
			case 3:
				firstArr = LEVELSTHREEBEATSDURS;
				firstStr = LEVELSTHREEBEATSSTRING;
				noteNums.add(-34);
				noteDurs.add(-34);
				break;
			case 4:
				firstArr = LEVELSFOURBEATSDURS;
				firstStr = LEVELSFOURBEATSSTRING;
				noteNums.add(-44);
				noteDurs.add(-44);
				break;
			case 22:
				firstArr = LEVELSTWOTWOBEATSDURS;
				firstStr = LEVELSTWOTWOBEATSSTRING;
				noteNums.add(-22);
				noteDurs.add(-22);
				break;
			case 68:
				firstArr = LEVELSSIXEIGHTBEATSDURS;
				firstStr = LEVELSSIXEIGHTBEATSSTRING;
				noteNums.add(-68);
				noteDurs.add(-68);
				break;
			}

			int placeholderPos = rnd.nextInt(firstArr.length);
			// The pick never repeats the previous pattern. When labels are shown, except on level
			// 8, patterns containing a 3 are also skipped.
			if (level == 8)
				while (placeholderPos == arrPosition)
					placeholderPos = rnd.nextInt(firstArr.length);
			else
				while ((placeholderPos == arrPosition)
						|| (showLables) && (arrayContainsInt(firstArr[placeholderPos], 3)))
					placeholderPos = rnd.nextInt(firstArr.length);
			arrPosition = placeholderPos;

			int usingArr[] = firstArr[arrPosition];
			String labels[] = firstStr[arrPosition];

			// beats < 17 matches only 2, 3 and 4. The count-in is then that many crotchets (code
			// 4), while 2/2 uses two minims and 6/8 six quavers.
			if (beats < 17) {
				for (int i = 0; i < beats; i++) {
					noteNums.add(49);
					noteDurs.add(4);
				}
			} else if (beats == 22) {
				noteNums.add(49);
				noteDurs.add(2);
				noteNums.add(49);
				noteDurs.add(2);
			} else if (beats == 68) {
				for (int i = 0; i < 6; i++) {
					noteNums.add(49);
					noteDurs.add(8);
				}
			}
			// A 0 entry separates the count-in from the pattern.
			noteNums.add(0);
			noteDurs.add(0);
			// Every note uses pitch 49. Without labels, about one in three crotchets or quavers
			// gets 200 added (4 becomes 204), and gradeLevelSegment turns these back.
			for (int i : usingArr) {
				noteNums.add(49);
				if ((!showLables) && ((i == 4) || (i == 8)) && (rnd.nextInt(3) == 2))
					noteDurs.add(i + 200);
				else
					noteDurs.add(i);
			}

			// For a 4/4 pattern {4, 4, 8, 8, 4}, the arrays become marker, four count-in
			// crotchets, 0, and then the five pattern notes, so 11 entries.
			int noteNumsAr[] = new int[noteNums.size()];
			int noteDursAr[] = new int[noteNumsAr.length];

			for (int i = 0; i < noteNumsAr.length; i++) {
				noteNumsAr[i] = noteNums.get(i);
				noteDursAr[i] = noteDurs.get(i);

				// Values between -17 and 0 are rests. They become note number -4 with a positive
				// length, so -4 becomes (-4, 4) and -8 becomes (-4, 8).
				if ((noteDursAr[i] < 0) && (noteDursAr[i] > -17)) {
					noteNumsAr[i] = -4;
					noteDursAr[i] *= -1;
				} else if (noteDursAr[i] == -20) {
					noteNumsAr[i] = -1;
					noteDursAr[i] = -1;
				}

				// Length 3 is stored as 104, and gradeLevelSegment maps 104 back to 3.
				if (noteDursAr[i] == 3)
					noteDursAr[i] = 104;
			}

			note = new Note2(activity, NoteRelativeLayout, noteNumsAr,
					noteDursAr, Color.BLACK, 0);

			String preLabels[] = { "1 +", "2 +", "3 +", "4 +" };

			if (showLables) {
				// Pattern labels are matched from the last note backwards, so each label string
				// pairs with the pattern entry at the same position counted from the end.
				for (int i = 0; i < labels.length; i++)
					note.drawLabel(note.getNoteArray().length - (i + 1),
							labels[labels.length - (i + 1)], null);
				// The count-in labels go on indices 1 onward, because index 0 holds the
				// time-signature marker.
				if (beats < 17) {
					for (int i = 0; i < beats; i++)
						note.drawLabel((i + 1), preLabels[i], null);
				} else if (beats == 22) {
					note.drawLabel(1, "1 + > a", null);
					note.drawLabel(2, "2 + > a", null);
				} else if (beats == 68) {
					note.drawLabel(1, "1", null);
					note.drawLabel(2, "2", null);
					note.drawLabel(3, "3", null);
					note.drawLabel(4, "4", null);
					note.drawLabel(5, "5", null);
					note.drawLabel(6, "6", null);
				}
			}

			Animation pressAni;
			AnimationUtils pressAniUtil = new AnimationUtils();
			pressAni = pressAniUtil.loadAnimation(activity,
					R.anim.press_animtion);
			NoteRelativeLayout.clearAnimation();
			NoteRelativeLayout.startAnimation(pressAni);

			// With a delay of 0, SetTouchable runs almost at once on the timer's own thread.
			Timer timer = new Timer();
			timer.schedule(new SetTouchable(), 0);

		} else { // Grade level
			// This branch runs on the call after the last bar is graded.
			note.clear();

			touchable = false;
			double total = 0;
			for (double d : levelScores)
				total += d;
			double totalAverage = total / levelScores.size();
			// The mean of all bar scores maps to a grade. For example, scores of 100, 80 and 70
			// average 83.3, which gives grade 2 (75 or more but under 90).
			grade = 0;
			if (totalAverage >= 95)
				grade = 4;
			else if (totalAverage >= 90)
				grade = 3;
			else if (totalAverage >= 75)
				grade = 2;
			else if (totalAverage >= 60)
				grade = 1;

			// Zero width and height, on top of hiding the pad, keep it from taking any more
			// touches.
			tapRelativeLayout.clearAnimation();
			tapRelativeLayout.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tapRelativeLayout
					.getLayoutParams();
			layoutParams.width = 0;
			layoutParams.height = 0;
			tapRelativeLayout.setLayoutParams(layoutParams);

			showMarkers();

		}
	}

	/**
	 * This is a linear scan, used to skip patterns that contain a 3.
	 */
	private boolean arrayContainsInt(int[] arr, int num) {
		for (int i = 0; i < arr.length; i++)
			if (arr[i] == num)
				return true;
		return false;
	}

	/**
	 * touchable is set on the timer thread, and the fade-in is posted to the UI thread because
	 * views may only be touched there.
	 */
	class SetTouchable extends TimerTask {
		public void run() {
			touchable = true;
			if (!modeRealPiano) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						tapRelativeLayout.clearAnimation();
						tapRelativeLayout.startAnimation(fadeInAni);
					}
				});
			}
		}
	}

	/**
	 * This hops from the Timer thread to the UI thread before building the first bar.
	 */
	class Begin extends TimerTask {
		public void run() {
			if (gameInProgress) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						nextQuestion();
					}
				});
			}
		}
	}

	/**
	 * Each entry of allPlayedTime becomes a marker on a horizontal bar. A red marker shows the
	 * overall average, and when it has dropped in, the continue image and touch area appear.
	 */
	private void showMarkers() {
		int correctResultTypeStaffResID = R.drawable.marker;
		ArrayList<Integer> listThing = new ArrayList<Integer>();
		int size = screenHeight / 20;
		int sizeThing = size / 2;

		RelativeLayout diffRLayout = new RelativeLayout(activity);
		diffRLayout.setBackgroundResource(R.drawable.timing_acc_bar);

		// The bar is screenWidth / 1.5 wide with a left margin of screenWidth / 6, so it is
		// centred, and its half-width equals the screenWidth / 3 scale used for displacements.
		RelativeLayout.LayoutParams rlPram = new RelativeLayout.LayoutParams(
				(int) Math.round(screenWidth / 1.5), size / 2);
		rlPram.setMargins(screenWidth / 6, screenHeight / 2 + size, 0, 0);
		baseRelativeLayout.addView(diffRLayout, rlPram);

		RelativeLayout diffRLayoutMid = new RelativeLayout(activity);
		diffRLayoutMid.setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams rlPramMid = new RelativeLayout.LayoutParams(
				1, size / 2);
		rlPramMid.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlPramMid.setMargins(0, screenHeight / 2 + size, 0, 0);
		baseRelativeLayout.addView(diffRLayoutMid, rlPramMid);

		// The 1500 ms of stagger is shared among all markers, so 10 markers drop in 150 ms apart.
		long waitTime = 600 + 900;
		waitTime = waitTime / allPlayedTime.size();

		RelativeLayout relList[] = new RelativeLayout[allPlayedTime.size()];
		int totPos = 0, totNeg = 0;
		for (int i = 0; i < allPlayedTime.size(); i++) {
			int time = allPlayedTime.get(i);

			// Values are clamped to ±100 ms, so a wrong note, recorded as 100, sits at the right
			// end of the bar.
			if (time > 100)
				time = 100;
			else if (time < -100)
				time = -100;

			// Displacement is (screenWidth / 3) × (time / 100). On a 1080-pixel screen, a time of
			// 50 moves the marker 180 px right of centre.
			int displacement = 0;
			if (time != 0)
				displacement = (int) Math.round(screenWidth / 3.0
						* (time / 100.0));
			listThing.add(displacement);

			RelativeLayout rl = new RelativeLayout(activity);
			rl.setBackgroundResource(correctResultTypeStaffResID);

			RelativeLayout.LayoutParams rlPr = new RelativeLayout.LayoutParams(
					size, size);
			rlPr.setMargins(screenWidth / 2 - size / 2 + displacement,
					screenHeight / 2, 0, 0);
			baseRelativeLayout.addView(rl, rlPr);
			relList[i] = rl;
			Animation pressAni;
			AnimationUtils pressAniUtil = new AnimationUtils();
			pressAni = pressAniUtil.loadAnimation(activity,
					R.anim.drop_in_animation);
			pressAni.setStartOffset(i * waitTime);
			rl.startAnimation(pressAni);

			// The positive and negative totals use the clamped values, while the average below
			// uses the raw values.
			if (time > 0)
				totPos += time;
			else if (time < 0)
				totNeg += time * -1;
		}

		double total = 0;
		for (int d : allPlayedTime)
			total += d;
		double totalAverage = total / allPlayedTime.size();

		if (totalAverage > 100)
			totalAverage = 100;
		else if (totalAverage < -100)
			totalAverage = -100;

		// If the negative errors outweigh the positive ones, the average marker is forced onto the
		// left side.
		if (totNeg > totPos)
			totalAverage = -Math.abs(totalAverage);

		int displacement = 0;
		if (totalAverage != 0)
			displacement = (int) Math.round(screenWidth / 3.0
					* (totalAverage / 100.0));

		correctResultTypeStaffResID = R.drawable.marker_red;
		RelativeLayout rl = new RelativeLayout(activity);
		rl.setBackgroundResource(correctResultTypeStaffResID);

		RelativeLayout.LayoutParams rlPr = new RelativeLayout.LayoutParams(
				size, size);
		rlPr.setMargins(screenWidth / 2 - size / 2 + displacement,
				screenHeight / 2 + size + sizeThing, 0, 0);
		baseRelativeLayout.addView(rl, rlPr);

		Animation pressAni;
		AnimationUtils pressAniUtil = new AnimationUtils();
		pressAni = pressAniUtil.loadAnimation(activity,
				R.anim.drop_in_animation);
		// When the red marker finishes, the continue image fades in and touchableRelativeLayout
		// becomes visible, so touchable_click can show the grade.
		pressAni.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				AlphaAnimation a2 = new AlphaAnimation(0.0f, 1.0f);
				a2.setDuration(750);
				a2.setFillAfter(true);
				touchToContImage.clearAnimation();
				touchToContImage.startAnimation(a2);
				touchableRelativeLayout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
			}
		});
		// 2200 ms comes after the last small marker's drop-in, whose stagger totals 1500 ms.
		pressAni.setStartOffset(600 + 1000 + 600);
		rl.startAnimation(pressAni);

	}

	/**
	 * Sizes are fractions of the screen. The note area is full width and half height, and the pad
	 * is a square one third of the screen height, raised by one sixth of the height.
	 */
	private void setViews() {

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight / 2);
		NoteRelativeLayout.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				screenHeight / 3, screenHeight / 3);
		layoutParams2.setMargins(0, 0, 0, screenHeight / 6);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tapRelativeLayout.setLayoutParams(layoutParams2);

		// The image is screenHeight / 7 tall and 0.866 times that wide. For a height of 1920, that
		// is 274 tall by 237 wide.
		int width = screenHeight / 7;
		RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
				(int) Math.round(width * 0.866), width);
		layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams5.setMargins(0, 0, screenWidth / 50, screenWidth / 50);
		touchToContImage.setLayoutParams(layoutParams5);

		if (modeRealPiano) {
			tapTextView.setText("");
			tapRelativeLayout.setBackgroundResource(R.drawable.mic);
			Animation pressAni;
			AnimationUtils pressAniUtil = new AnimationUtils();
			pressAni = pressAniUtil.loadAnimation(activity,
					R.anim.press_animtion);

			tapTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// A press counts only while input is enabled and when text is inserted without
					// replacing any characters, such as when the view goes from empty to
					// non-empty.
					if ((touchable) && (s.length() > 0) && (before == 0)) {
						checkPress();
						tapRelativeLayout.clearAnimation();
						tapRelativeLayout.startAnimation(pressAni);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		} else {
			// Unit 0 is pixels, so the text is one tenth of the screen height.
			tapTextView.setTextSize(0, screenHeight / 10);
		}
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Clearing gameInProgress stops a pending Begin task from starting a bar after the activity
	 * leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		gameInProgress = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (modeRealPiano)
			pitchDetector.stop();
	}

	/**
	 * In piano mode, a touch on the pad restarts microphone listening instead of counting as a
	 * beat.
	 */
	public void tapClick(View v) {
		if (!modeRealPiano) {
			if (touchable) {
				checkPress();
				Animation pressAni;
				AnimationUtils pressAniUtil = new AnimationUtils();
				pressAni = pressAniUtil.loadAnimation(activity,
						R.anim.press_animtion);
				v.clearAnimation();
				v.startAnimation(pressAni);
			}
		} else
			restartListening();
	}

	/**
	 * Each press stores its timestamp and the gap since the previous press. The count-in gaps set
	 * crochetTime, and the bar is graded once the presses equal the number of real notes.
	 */
	private void checkPress() {
		long pressTime = new Date().getTime();
		downTimes.add(pressTime);
		if (downTimes.size() > 1) {
			playedDurs.add((int) (downTimes.get(downTimes.size() - 1) - downTimes
					.get(downTimes.size() - 2)));
		}
		// In 4/4, while 2 or 3 gaps exist, any two consecutive gaps that differ by more than 200
		// ms show a popup and discard all presses, including this one. The next tap then starts
		// the count-in again.
		if (beats == 4) {
			if ((playedDurs.size() > 1)
					&& (playedDurs.size() < 4)
					&& (Math.abs(playedDurs.get(playedDurs.size() - 2)
							- playedDurs.get(playedDurs.size() - 1)) > 200)) {
				Processes
						.showPopup(
								activity,
								baseRelativeLayout,
								"It seems that your initial beats were not rhythmic enough.\r\nTry again and focus on playing the first bar accurately.",
								"OK", -1);
				playedDurs = new ArrayList<Integer>();
				downTimes = new ArrayList<Long>();
				crochetTime = 0;

				if (modeRealPiano)
					setRestartLevel();
			}
			// Three steady gaps, such as 500, 520 and 490, average to 1510 / 3 = 503 ms by integer
			// division.
			if (playedDurs.size() == 3) {
				int total = 0;
				for (int i : playedDurs)
					total += i;
				crochetTime = Math.round(total / 3);
			}
		} else if (beats == 3) {
			if ((playedDurs.size() > 1)
					&& (playedDurs.size() < 3)
					&& (Math.abs(playedDurs.get(playedDurs.size() - 2)
							- playedDurs.get(playedDurs.size() - 1)) > 200)) {
				Processes
						.showPopup(
								activity,
								baseRelativeLayout,
								"It seems that your initial beats were not rhythmic enough.\r\nTry again and focus on playing the first bar accurately.",
								"OK", -1);
				playedDurs = new ArrayList<Integer>();
				downTimes = new ArrayList<Long>();
				crochetTime = 0;

				if (modeRealPiano)
					setRestartLevel();
			}
			if (playedDurs.size() == 2) {
				int total = 0;
				for (int i : playedDurs)
					total += i;
				crochetTime = Math.round(total / 2);
			}
		} else if (beats == 2) {
			// With a 2/4 count-in, the single gap between the two crotchet taps is the crotchet.
			if (playedDurs.size() == 1) {
				crochetTime = playedDurs.get(0);
			}
		} else if (beats == 22) {
			// In 2/2, the count-in taps are minims, so half of the gap is the crotchet.
			if (playedDurs.size() == 1) {
				crochetTime = playedDurs.get(0) / 2;
			}
		} else if (beats == 68) {
			// In 6/8, the five gaps between the six quaver taps are checked, and their average is
			// doubled to give the crotchet. For example, an average of 250 gives 500.
			if ((playedDurs.size() > 1)
					&& (playedDurs.size() < 6)
					&& (Math.abs(playedDurs.get(playedDurs.size() - 2)
							- playedDurs.get(playedDurs.size() - 1)) > 200)) {
				Processes
						.showPopup(
								activity,
								baseRelativeLayout,
								"It seems that your initial beats were not rhythmic enough.\r\nTry again and focus on playing the first bar accurately.",
								"OK", -1);
				playedDurs = new ArrayList<Integer>();
				downTimes = new ArrayList<Long>();
				crochetTime = 0;

				if (modeRealPiano)
					setRestartLevel();
			}
			if (playedDurs.size() == 5) {
				int total = 0;
				for (int i : playedDurs)
					total += i;
				crochetTime = Math.round(total / 5) * 2;
			}
		}

		// Only entries of 1 or more count, which excludes the marker, the separator 0, rests and
		// -1. For {4, 4, 8, 8, 4} in 4/4, that is 4 + 5 = 9 presses.
		int targetcount = note.getNoteArray().length;
		for (int i : note.getNoteArray())
			if (i < 1)
				targetcount--;

		if (downTimes.size() >= targetcount) {
			gradeLevelSegment();
		}
	}

	/**
	 * Piano mode only. Listening stops until the player touches the pad, which goes to
	 * restartListening.
	 */
	private void setRestartLevel() {
		tapRelativeLayout.setBackgroundResource(R.drawable.button_plain);
		tapTextView.setText("Tap to restart");
		pitchDetector.stop();
	}

	/**
	 * Input stays off until the press animation ends and the mic background returns.
	 */
	private void restartListening() {
		touchable = false;
		tapTextView.setText("");
		pitchDetector.startAmplitude();
		Animation pressAni;
		AnimationUtils pressAniUtil = new AnimationUtils();
		pressAni = pressAniUtil.loadAnimation(activity,
				R.anim.press_animtion);
		pressAni.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				touchable = true;
				tapRelativeLayout
						.setBackgroundResource(R.drawable.mic);
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
			}
		});
		tapRelativeLayout.clearAnimation();
		tapRelativeLayout.startAnimation(pressAni);
	}

	/**
	 * Interval i is compared with the target length of note i. Matches add their timing error and
	 * mismatches add 100 ms, and the score then feeds the progress dots and levelScores.
	 */
	private void gradeLevelSegment() {

		// Each interval is classified into a length code (1, 2, 3, 4, 8 or 16), and calculateNotes
		// also fills differences.
		ArrayList<Integer> playedNotes = calculateNotes();
		ArrayList<Integer> targetNotes = new ArrayList<Integer>();

		int[] staffNotes = note.getNoteArray();
		int[] staffDurs = note.getNoteDurArray();

		for (int i = 0; i < staffNotes.length; i++) {
			// A rest adds its length to the target of the note before it, and common sums are
			// turned back into note values. For example, crochet 4 plus rest 4 gives 8, stored as
			// 2 (a minim). 16 becomes 4, 12 becomes 3 (a dotted crochet), 8 becomes 2, and 6 becomes 1.
			if (staffNotes[i] > 0) {
				switch (staffDurs[i]) {
				case 104:
					staffDurs[i] = 3;
					break;
				case 204:
					staffDurs[i] = 4;
					break;
				case 208:
					staffDurs[i] = 8;
					break;
				}
				targetNotes.add(staffDurs[i]);
			} else if (staffNotes[i] == -4) {
				// A rest before any target note makes get(size() - 1) throw, and the catch then
				// drops that rest.
				try {
					targetNotes.set(targetNotes.size() - 1,
							(targetNotes.get(targetNotes.size() - 1)
									+ staffDurs[i]));

					switch (targetNotes.get(targetNotes.size() - 1)) {
					case 16:
						targetNotes.set(targetNotes.size() - 1, 4);
						break;
					case 8:
						targetNotes.set(targetNotes.size() - 1, 2);
						break;
					case 12:
						targetNotes.set(targetNotes.size() - 1, 3);
						break;
					case 6:
						targetNotes.set(targetNotes.size() - 1, 1);
						break;
					}

				} catch (Exception e) {
				}
			}
		}

		// The last note has no following press, so its target is added as if played, and it always
		// counts as a match.
		playedNotes.add(targetNotes.get(targetNotes.size() - 1));
		int corrects = 0;
		ArrayList<Integer> diffAdds = new ArrayList<Integer>();

		int count = beats;
		if (beats == 22)
			count = 2;
		else if (beats == 68)
			count = 6;

		// The first count - 1 intervals lie inside the count-in and are not scored. Index count -
		// 1 is the step from the last count-in tap to the first pattern tap.
		for (int i = count - 1; i < playedNotes.size(); i++) {
			if (playedNotes.get(i) == targetNotes.get(i)) {
				corrects++;
				// The appended final entry has no matching difference and adds 0.
				diffAdds.add(i < differences.size() ? differences.get(i) : 0);
			} else
				diffAdds.add(100);
		}

		for (int i : diffAdds)
			allPlayedTime.add(i);

		// This gives a percentage to one decimal place. In 4/4 with 9 played entries, 6 are
		// scored, so 5 correct gives 83.3.
		double percent = Math.round((corrects / ((float) playedNotes.size() - (beats - 1))) * 1000) / 10.0;

		// For 2/2 and 6/8 too, the loop above scores all played notes but the first count - 1.
		if (beats > 17)
			percent = Math.round((corrects / ((float) playedNotes.size() - (count - 1))) * 1000) / 10.0;

		// Scores of 49 or less become 0. Higher scores are stretched from 50–100 to 0–100, so 83.3
		// becomes 67.0.
		double alteredPercent = 0;
		if (percent > 49) {
			alteredPercent = (int) Math.round((percent - 50) * 2) * 10 / 10.0;
		}

		// This is the mean absolute error of all intervals in the bar, count-in included.
		int DiffTot = 0;
		for (int i : differences)
			DiffTot += Math.abs(i);
		int diffAve = DiffTot / differences.size();

		// An average error above 15 ms costs round(2√(error − 15) − 2) points. An error of 40
		// gives 2 × 5 − 2 = 8, so 67 becomes 59.
		if (diffAve > 15) {
			diffAve -= 15;
			alteredPercent -= (int) Math.round((Math.sqrt(diffAve)) * 2 - 2);
		}

		String played = "";
		for (int i : playedNotes)
			played += i + ",";
		String expected = "";
		for (int i : targetNotes)
			expected += i + ",";

		// The progress dot for the finished bar is set to state 2 for 75 or more and to state 1
		// otherwise.
		levelScores.add(alteredPercent);
		if (alteredPercent >= 75)
			progressDots.update(levelProgress - 1, 2);
		else
			progressDots.update(levelProgress - 1, 1);
		touchable = false;
		nextQuestion();
	}

	/**
	 * The gradeDone flag makes sure the grade is shown only once, however many touches arrive.
	 */
	public void touchable_click(View v) {
		if (!gradeDone) {
			gradeDone = true;
			Processes.showGrade(activity, "T", level, grade, baseRelativeLayout, 0);
			touchToContImage.clearAnimation();
			touchToContImage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each played gap goes to the nearest reference length. The index of that length is its code,
	 * matching the duration tables, and the signed error (reference minus played, in ms) goes into
	 * differences.
	 */
	private ArrayList<Integer> calculateNotes() {
		// The placeholders fill the unused indices. For any positive gap their distance wraps to a
		// very large number, so they are never chosen.
		int ts[] = { Integer.MIN_VALUE, crochetTime * 4, crochetTime * 2,
				(int) Math.round(crochetTime * 1.5), crochetTime,
				Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
				crochetTime / 2, Integer.MIN_VALUE, Integer.MIN_VALUE,
				Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
				Integer.MIN_VALUE, Integer.MIN_VALUE, crochetTime / 4 };
		ArrayList<Integer> noteTypes = new ArrayList<Integer>();

		for (int i : playedDurs) {
			int closest = Integer.MAX_VALUE;
			int closestPos = 0;
			int closestNotPos = 0;
			for (int j = 0; j < ts.length; j++) {
				int diff = Math.abs(ts[j] - i);
				if (diff < closest) {
					closest = diff;
					closestPos = j;
					closestNotPos = ts[j] - i;
				}
			}

			// For a crotchet of 500, a gap of 470 is nearest index 4 with an error of +30, so a
			// positive error means the gap was shorter than its target.
			differences.add(closestNotPos);
			noteTypes.add(closestPos);
		}

		return noteTypes;
	}

	private final int apTime = 15;
	private final int aTime = 40;
	private final int bTime = 75;
	private final int cTime = 100;

	/**
	 * Each label row pairs with the duration row at the same index in LEVELSFOURBEATSDURS.
	 */
	public static final String[][] LEVELSFOURBEATSSTRING = {
			{ "1 +", "2 +", "3", "+", "4 +" }, { "1 +", "2", "+", "3 + 4 +" },
			{ "1 +", "2 +", "3 +", "4 +" }, { "1", "+", "2", "+", "3", "+", "4 +" },
			{ "1 + 2 +", "", "3", "+", "4 +" }, { "1", "+", "2", "+", "3 + 4 +" },
			{ "1 +", "2", "+", "3 +", "4 +" }, { "1 +", "2 +", "3 +", "4 +" },
			{ "1 + 2 + 3 + 4 +", "", "", "" }, { "1 + 2", "+ 3 +", "4 +" },
			{ "1 +", "2 +", "3 + 4", "+" }, { "1 + 2", "+ 3", "+ 4 +" },
			{ "1+2+", "3 + 4", "+" }, { "1 + 2", "+", "3 + 4", "+" }

	};
	/**
	 * Codes 1, 2, 4, 8 and 16 are note lengths and 3 is a dotted crotchet. Values from -1 to -16
	 * are rests, and -20 is turned into -1 entries.
	 */
	public static final int[][] LEVELSFOURBEATSDURS = {
			{ 4, 4, 8, 8, 4 }, { 4, 8, 8, 2 }, { 4, -4, 4, -4 },
			{ 8, 8, 8, 8, 8, 8, 4 }, { 2, -20, 8, 8, -4 }, { 8, 8, 8, 8, 2 },
			{ 4, 8, 8, -4, 4 }, { 4, 4, -4, 4 }, { 1, -20, -20, -20 },
			{ 3, 3, 4 }, { 4, 4, 3, 8 }, { 3, 4, 3 }, { 2, 3, 8 }, { 3, 8, 3, 8 } };

	/**
	 * Rows whose duration row contains a 3 hold a single empty label, because those patterns are
	 * drawn only when labels are off or on level 8.
	 */
	public static final String[][] LEVELSTWOBEATSSTRING = {
			{ "1 +", "2 +" }, { "1 +", "2 +" }, { "1", "+", "2", "+" },
			{ "1", "+", "2 +" }, { "1 +", "2", "+" }, { "1 + 2 +", "", "" },
			{ "1", "+", "2 +" }, { "1", "+", "2 +" }, { "1 +", "2", "+" },
			{ "" }, { "" } };
	/**
	 * Each row adds up to two crotchets, counting rests and the dotted crotchet.
	 */
	public static final int[][] LEVELSTWOBEATSDURS = {
			{ 4, -4 }, { -4, 4 }, { 8, 8, 8, 8 }, { 8, 8, 4 }, { 4, 8, 8 },
			{ 2, -20, -20 }, { 8, 8, -4 }, { 8, -8, 4 }, { 4, 8, -8 }, { 3, 8 },
			{ 8, 3 } };

	public static final String[][] LEVELSTWOTWOBEATSSTRING = {
			{ "1 +", "> a", "2 +", "> a" }, { "1", "+", ">", "a", "2 + > a" },
			{ "1 +", "> a", "2 + > a" },
			{ "1 +", ">", "a", "2 +", ">", "a" },
			{ "1 +", ">", "a", "2 + > a" },
			{ "1 +", ">", "a", "2", "+", ">", "a" }, { "" } };
	public static final int[][] LEVELSTWOTWOBEATSDURS = {
			{ 4, 4, 4, 4 }, { 8, 8, 8, 8, 2 }, { 4, 4, 2 },
			{ 4, 8, 8, 4, 8, 8 }, { 4, 8, 8, 2 },
			{ 4, 8, 8, 8, 8, 8, 8 }, { 3, 8, 3, 8 } };

	public static final String[][] LEVELSTHREEBEATSSTRING = {
			{ "1 +", "2 +", "3 +" }, { "1 +", "2", "+", "3 +" },
			{ "1", "+", "2 +", "3 +" }, { "1 + 2 +", "", "3", "+" },
			{ "1 +", "2 + 3 +" }, { "1", "+", "2 + 3 +" },
			{ "1 +", "2", "+", "3 +" }, { "1 +", "2 +", "3", "+" }, { "" },
			{ "" }, { "" } };
	public static final int[][] LEVELSTHREEBEATSDURS = {
			{ 4, -4, 4 }, { 4, 8, 8, 4 }, { 8, 8, 4, -4 }, { 2, -20, 8, 8 },
			{ 4, 2 }, { 8, 8, -2 }, { 4, 8, -8, 4 }, { 4, -4, 8, -8 },
			{ 3, 3 }, { 3, 8, 4 }, { 8, 8, 3, 8 } };

	/**
	 * Labels are drawn from the last note backwards, so a row with fewer labels than notes leaves
	 * the leading notes unlabelled.
	 */
	public static final String[][] LEVELSSIXEIGHTBEATSSTRING = {
			{ "1 +", "2 +", "3", "+", "4", "+", "5 +", "6 +" },
			{ "1", "+", "2 + 3 +", "", "4", "+", "5 + 6 +", "" },
			{ "1", "+", "2 +", "3 + ", "4 + 5 +", "", "6 +" },
			{ "1 +", "2 +", "3 + 4 +", "", "5 + 6 +" },
			{ "1 +", "2 +", "3 + 4 +", "", "5 +", "6 +" },
			{ "1 +", "2 +", "3 +", "4 +", "5 +", "", "6", "+" },
			{ "1", "+", "2 + 3 +", "", "4", "+", "5 +", "6 +" } };
	/**
	 * The count-in for 6/8 is six quavers, and crochetTime comes from twice the average quaver
	 * gap.
	 */
	public static final int[][] LEVELSSIXEIGHTBEATSDURS = {
			{ 8, 8, 16, 16, 16, 16, 8, 8 }, { 16, 16, 4, -20, 16, 16, 4, -20 },
			{ 16, 16, 8, 8, 4, -20, -8 }, { 8, 8, 4, -20, 4 },
			{ 8, 8, -4, -20, 8, 8 }, { 8, -8, 8, -8, 8, -20, 16, 16 },
			{ 16, 16, 4, -20, 16, 16, 8, 8 } };

}
