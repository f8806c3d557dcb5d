/*
 * Runs one sight-reading lesson: it builds a random sequence of notes from the level's note pool,
 * shows the current and next note on a staff, and scores each answer as it arrives. Answers arrive
 * as note-number strings written into pianoTextView, either by the on-screen WidePiano or by
 * PitchDetector, and a text watcher sends each one to notePlay. Input is ignored until the Begin
 * timer task sets gameInProgress after the countdown. Each answer advances progress, marks a
 * progress dot and redraws the staff. After the last note, endGame computes a grade from misses
 * and time per note and animates the results.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.ProgressDots;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;

import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NewReadingLesson extends Activity {
	private Activity activity;

	/**
	 * One-based level; it indexes the Constants tables as level - 1 and defaults to 1 when the
	 * intent has no extra.
	 */
	private int level;
	private boolean gameInProgress, modeRealPiano;
	/**
	 * startTime stays 0 until the first accepted answer sets it, so the time spent in the
	 * countdown is not counted.
	 */
	private long startTime, endTime;
	/**
	 * progress is the index in songNums of the note currently expected, and wrong counts misses;
	 * noteTypes 0 means each new note gets a random duration from noteDursF.
	 */
	private int progress, wrong, pianoLettering, staffLettering, levelLength, noteTypes /*0 = mixed*/;
	/**
	 * Slot indices in the 18-entry arrays passed to Note2: slot 4 holds the current note, slot 14
	 * the next note, slot 10 a clef marker, and slot 13 (cleff1Pos + 3) a marker written when the
	 * next note is a black key.
	 */
	private final int note1Pos = 4, note2Pos = 14, cleff1Pos = 10;
	private int noteSpacing, screenWidth, screenHeight;
	/**
	 * Parallel arrays of length levelLength holding each expected note number and its duration.
	 */
	private int[] songDurs, songNums;
	private final int[] noteDursF = { 1, 2, 4, 8, 16 };

	private Random rnd;
	private TextView pianoTextView;
	private RelativeLayout backRelativeLayout, baseRelativeLayout, keyBaseRelativeLayout, noteLayout;
	private Note2 note;
	private WidePiano piano;
	private PitchDetector pitchDetector;
	private ProgressDots progressDots;
	private Timer timer;
	
	private static final int wrongPenulty = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_reading_lesson);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		level = getIntent().getIntExtra("com.CymeRix.SightReader.level", 1);

		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		backRelativeLayout = (RelativeLayout) findViewById(R.id.backRelativeLayout);
		pianoTextView = (TextView) findViewById(R.id.pianoTextView);

		activity = this;
		progress = 0;
		wrong = 0;
		gameInProgress = false;
		modeRealPiano = false;
		rnd = new Random();

		// Each row of ReadingLessonLevelDetails is read as length, piano lettering, staff
		// lettering and note type.
		levelLength = Constants.ReadingLessonLevelDetails[level - 1][0];
		pianoLettering = Constants.ReadingLessonLevelDetails[level - 1][1];
		staffLettering = Constants.ReadingLessonLevelDetails[level - 1][2];
		noteTypes = Constants.ReadingLessonLevelDetails[level - 1][3];
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		// noteLayout is two spacings wide, so sliding it by half its own width moves exactly one
		// screen width.
		noteSpacing = screenWidth;

		piano = new WidePiano(activity, keyBaseRelativeLayout, pianoTextView, pianoLettering);

		progressDots = new ProgressDots(activity, levelLength, backRelativeLayout, true);
		progressDots.show();
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
		// Calling equals on the literal keeps a missing preference (null) from throwing;
		// real-piano mode disables the on-screen keys.
		if ("Piano".equals(settings.getString("PianoMode", null))) {
			modeRealPiano = true;
			pitchDetector = new PitchDetector(pianoTextView, activity);
			piano.setEnabled(false);
		}

		// Each text change counts as one answer; empty text is skipped, but highlights are still
		// cleared.
		pianoTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				piano.RemoveHighlights();
				if (gameInProgress && s.length() > 0) {
					notePlay(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		songNums = new int[levelLength];
		songDurs = new int[levelLength];
		for (int i = 0; i < songNums.length; i++) {
			// Picks uniformly from the level's allowed notes, so repeats are possible.
			int noteToUse = Constants.ReadingLessonLevelNotesTo[level - 1][rnd.nextInt(Constants.ReadingLessonLevelNotesTo[level - 1].length)];
			songNums[i] = noteToUse;

			songDurs[i] = 4;
		}

		int width = noteSpacing;
		int height = (int) Math.round(screenHeight * 0.6);
		noteLayout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(width * 2, height);
		baseRelativeLayout.addView(noteLayout, noteParams);

		int note1[] = new int[] { songNums[0] };
		int dur1[] = new int[] { songDurs[0] };
		int[] noteNums;
		int[] noteDurs;

		// Reads songNums[1], so levelLength must be at least 2. Slot 0 gets one of two clef
		// markers, chosen by whether the first note is 40 or above.
		if (songNums[0] > 39) {
			noteNums = new int[] { -2, -1, -1, -1, songNums[0], -1, -1, -1, -1, -1, -1, -1, -1, -1, songNums[1], -1, -1, -1 };
			noteDurs = new int[] { -2, -1, -1, -1, songDurs[0], -1, -1, -1, -1, -1, -1, -1, -1, -1, songDurs[1], -1, -1, -1 };
		} else {
			noteNums = new int[] { -3, -1, -1, -1, songNums[0], -1, -1, -1, -1, -1, -1, -1, -1, -1, songNums[1], -1, -1, -1 };
			noteDurs = new int[] { -3, -1, -1, -1, songDurs[0], -1, -1, -1, -1, -1, -1, -1, -1, -1, songDurs[1], -1, -1, -1 };
		}

		note = new Note2(activity, noteLayout, noteNums, noteDurs, Color.BLACK, staffLettering);

		// Notes below 40 need the piano's other clef from the start.
		if (songNums[0] < 40) {
			piano.cleffChange();
		}

		startGame();
	}

	private void startGame() {
		// Begin runs 3500 ms later on the timer thread; answers typed before then are ignored by
		// the watcher.
		Processes.Countdown(backRelativeLayout, activity);
		timer = new Timer();
		timer.schedule(new Begin(), 3500);
	}

	private void notePlay(String s) {
		// Text that is not an integer makes parseInt throw.
		int noteNum = Integer.parseInt(s);

		if (startTime < 1) {
			startTime = new Date().getTime();
		}

		// Only note numbers 1 to 88 count; anything else leaves progress and the score unchanged.
		if (noteNum > 0 && noteNum < 89) {
			if (!modeRealPiano) {
				SoundManager.getInstance().playNote(noteNum);
			}

			int noteDurUse = noteTypes;
			if (noteDurUse == 0) {
				noteDurUse = noteDursF[rnd.nextInt(noteDursF.length)];
			}

			// While a next note exists, the staff is redrawn with the answered note at slot 4 and
			// the next note at slot 14, then slid left so the next note comes into view.
			if (progress < levelLength - 1) {
				// The values 40 and 42 only fill the note slots until notes[note1Pos] and
				// notes[note2Pos] are overwritten below.
				int[] notes = new int[] { note.getNoteArray()[cleff1Pos], -1, -1, note.getNoteArray()[cleff1Pos + 3],
						40, -1, -1, -1, -1, -1, -1, -1, -1, -1, 42, -1, -1, -1 };
				int[] noteDur = new int[] { note.getNoteDurArray()[cleff1Pos], -1, -1, note.getNoteDurArray()[cleff1Pos + 3],
						note.getNoteDurArray()[note2Pos], -1, -1, -1, -1, -1, -1, -1, -1, -1, noteDurUse, -1, -1, -1 };

				// The first redraw takes the clef marker from slot 0, where onCreate put it,
				// instead of slot 10.
				if (progress == 0) {
					notes = new int[] { note.getNoteArray()[0], -1, -1, note.getNoteArray()[cleff1Pos + 3],
							40, -1, -1, -1, -1, -1, -1, -1, -1, -1, 42, -1, -1, -1 };
					noteDur = new int[] { note.getNoteDurArray()[0], -1, -1, note.getNoteDurArray()[cleff1Pos + 3],
							note.getNoteDurArray()[note1Pos], -1, -1, -1, -1, -1, -1, -1, -1, -1, noteDurUse, -1, -1, -1 };
				}

				// When the next note is the last one, the final slot of both arrays gets the -5
				// marker.
				if (progress == levelLength - 2) {
					notes[notes.length - 1] = -5;
					noteDur[notes.length - 1] = -5;
				}

				int note1 = songNums[progress];
				int note2 = songNums[progress + 1];
				// A black-key note is drawn one step away at random, with the marker in slot 13
				// and the drawn number in the duration array. songNums is not changed, so the
				// expected answer is still the black key: 42 would be drawn as 41 with -8 or as 43
				// with -9.
				if (Constants.blackKeys.contains(note2)) {
					if (rnd.nextBoolean()) {
						note2 -= 1;
						notes[cleff1Pos + 3] = -8;
						noteDur[cleff1Pos + 3] = note2;
					} else {
						note2 += 1;
						notes[cleff1Pos + 3] = -9;
						noteDur[cleff1Pos + 3] = note2;
					}
				}

				notes[note1Pos] = note1;
				notes[note2Pos] = note2;

				// A clef marker is written only when the pair crosses the 39/40 boundary, and the
				// on-screen piano flips its clef to match.
				if (note2 < 40 && note1 > 39) {
					notes[cleff1Pos] = -3;
					piano.cleffChange();
				} else if (note2 > 39 && note1 < 40) {
					notes[cleff1Pos] = -2;
					piano.cleffChange();
				}

				note.showNotes(notes, noteDur, staffLettering);

				// Moves from about 0 to half of the layout's own width, one screen, so the next
				// note takes the place of the current one.
				TranslateAnimation slideOutAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.016f, Animation.RELATIVE_TO_SELF, -0.5f,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				slideOutAni.setDuration(300);
				slideOutAni.setInterpolator(new AccelerateDecelerateInterpolator());
				slideOutAni.setFillAfter(true);
				noteLayout.clearAnimation();
				noteLayout.startAnimation(slideOutAni);
			} else {
				// On the last note, the layout slides from half to its full width so the staff
				// leaves the screen.
				TranslateAnimation slideOutAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				slideOutAni.setDuration(300);
				slideOutAni.setInterpolator(new AccelerateDecelerateInterpolator());
				slideOutAni.setFillAfter(true);
				noteLayout.clearAnimation();
				noteLayout.startAnimation(slideOutAni);
			}

			// The answer is checked against songNums[progress]; progress dots get code 2 for a hit
			// and 1 for a miss.
			if (noteNum == songNums[progress]) {
				progressDots.update(progress, 2);
				piano.HighlightKey(noteNum, true);
			} else {
				piano.HighlightKey(noteNum, false);
				progressDots.update(progress, 1);

				Processes.incrimentMisses(activity, songNums[progress]);

				wrong += 1;
			}

			progress += 1;
			if (progress == levelLength) {
				endGame();
			} else {
				// Keeps the piano's clef in step with the next expected note: below 40 needs
				// getClef() false, 40 and above needs true.
				if (songNums[progress] < 40) {
					if (piano.getClef()) {
						piano.cleffChange();
					}
				} else {
					if (!piano.getClef()) {
						piano.cleffChange();
					}
				}
			}
		}
	}

	private void endGame() {
		endTime = new Date().getTime();

		gameInProgress = false;

		if (modeRealPiano) {
			pitchDetector.stop();
		}

		long completionTime = endTime - startTime;
		// This is long division before the float conversion, so the fraction is dropped: 4550 ms
		// over 10 notes gives 455.
		float timePerQ = completionTime / levelLength;
		float initialGrade = 0;
		// Grades fall with each miss; nine or more misses leave initialGrade at 0.
		switch (wrong) {
		case 0:
			initialGrade = 4.0f;
			break;
		case 1:
			initialGrade = 3.5f;
			break;
		case 2:
			initialGrade = 3.0f;
			break;
		case 3:
			initialGrade = 2.6f;
			break;
		case 4:
			initialGrade = 2.3f;
			break;
		case 5:
			initialGrade = 2.0f;
			break;
		case 6:
			initialGrade = 1.6f;
			break;
		case 7:
			initialGrade = 1.3f;
			break;
		case 8:
			initialGrade = 1.0f;
			break;
		}

		//penalty for average time per note above 900 ms
		float timePenalty = 0;
		// Example: 2200 ms per note gives (2200 - 900) / 1300 = 1.0.
		if(timePerQ > 900){
		timePenalty = (timePerQ - 900)/1300;
		}
		
		
		// A grade above 1.0 that the penalty would push below 1.0 is set to 1.0 with no penalty:
		// for example, 2.0 with a 1.5 penalty. Grades of 1.0 or 0 keep their penalty.
		if (initialGrade > 1.0f && initialGrade - timePenalty < 1.0f){
			timePenalty = 0;
			initialGrade = 1.0f;
		}
				
		Processes.showGradeProgress(activity, backRelativeLayout, initialGrade, timePenalty, "R", level);

		int fontSize = screenHeight / 10;

		TextView accuracyTitleTextView = new TextView(activity);
		accuracyTitleTextView.setText("Accuracy:");
		accuracyTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		// The setTextSize unit argument of 0 is TypedValue.COMPLEX_UNIT_PX.
		accuracyTitleTextView.setTextSize(0, fontSize); //0 for pixels
		accuracyTitleTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams accuracyTitleParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		backRelativeLayout.addView(accuracyTitleTextView, accuracyTitleParams);

		final TextView accuracyResTextView = new TextView(activity);
		accuracyResTextView.setTextColor(Color.parseColor("#0389ab"));
		accuracyResTextView.setTextSize(0, fontSize);
		accuracyResTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams accuracyResParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		accuracyResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		backRelativeLayout.addView(accuracyResTextView, accuracyResParams);

		TextView timeTitleTextView = new TextView(activity);
		timeTitleTextView.setText("Time per note:");
		timeTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		timeTitleTextView.setTextSize(0, fontSize);
		timeTitleTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams timeTitleParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		timeTitleParams.setMargins(0, screenHeight / 6, 0, 0);
		backRelativeLayout.addView(timeTitleTextView, timeTitleParams);

		final TextView timeResTextView = new TextView(activity);
		timeResTextView.setTextColor(Color.parseColor("#0389ab"));
		timeResTextView.setTextSize(0, fontSize);
		timeResTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams timeResParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		timeResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		timeResParams.setMargins(0, screenHeight / 6, 0, 0);
		backRelativeLayout.addView(timeResTextView, timeResParams);

		// Accuracy in tenths of a percent: 10 notes with 2 misses gives 800, shown as 80%.
		int finalGrade = Math.round((1.0f - ((float) wrong / levelLength)) * 1000);

		//animate accuracy

		ValueAnimator animator = new ValueAnimator();
		animator.setObjectValues(0, finalGrade);
		// Lower grades give shorter count-up animations; a grade of 0 gives a duration of 0.
		animator.setDuration((long) (500 * initialGrade));
		animator.setStartDelay(1500);

		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Integer division by 10 shows whole percents.
				accuracyResTextView.setText(Integer.parseInt(animation.getAnimatedValue().toString()) / 10 + "%");
			}
		});
		animator.start();

		//Show time
		final long timePerThing = Math.round(timePerQ);

		// An identity scale that serves only as a delay: the time text appears after 2000 ms plus
		// 500 ms per grade point.
		ScaleAnimation holdAni = new ScaleAnimation(1f, 1f, 1f, 1f);
		holdAni.setStartOffset(2000);
		holdAni.setDuration((long) (500 * initialGrade));
		holdAni.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int seconds = 0;
				if (timePerThing >= 1000) {
					seconds = (int) (timePerThing / 1000);
				}
				// Formats milliseconds as seconds.milliseconds: 1234 gives "1.234" and 455 gives
				// "0.455".
				String time = String.valueOf(seconds) + "." + String.format(Locale.US, "%03d", timePerThing - (seconds * 1000));
				timeResTextView.setText(time);
			}
		});
		timeResTextView.startAnimation(holdAni);
	}

	@Override
	public void onBackPressed() {
		Back_Click(null);
	}

	private void Back_Click(Object object) {
		activity.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Go to the previous page
			Back_Click(null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a pending Begin from running after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		// If the game already ended, endGame has stopped the detector.
		if (modeRealPiano && gameInProgress) {
			gameInProgress = false;
			pitchDetector.stop();
		}
		super.onDestroy();
	}

	class Begin extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread, so the highlight reset is posted to the UI thread;
			// gameInProgress is set after the detector starts.
			if (modeRealPiano) {
				pitchDetector.start();
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					piano.RemoveHighlights();
				}
			});

			gameInProgress = true;
		}
	}
}
