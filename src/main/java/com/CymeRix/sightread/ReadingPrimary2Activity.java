/*
 * Runs one sight-reading round. It builds a random sequence of note numbers split into treble and
 * bass runs, shows them on a scrolling staff that is redrawn every five answered notes, and scores
 * each note the player enters. Notes arrive as integer text in pianoTextView, from the on-screen
 * WidePiano or, when the saved PianoMode preference is "Piano", from a PitchDetector; the text
 * watcher passes them to notePlay only while gameInProgress is true. A 3.5 s timer sets that flag,
 * and the last note calls endGame, which grades misses and average time per note and animates the
 * results.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.ProgressDots;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ReadingPrimary2Activity extends Activity {

	private Activity activity;

	// components
	private RelativeLayout baseRelativeLayout;
	private RelativeLayout keyBaseRelativeLayout;
	private RelativeLayout backRelativeLayout;
	private TextView pianoTextView;
	private TextView CoverTextView;

	// nonchanging layout dimensions
	private int screenWidth;
	private int screenHeight;

	// used instances
	private Note2 note;
	private PitchDetector pitchDetector;
	private ProgressDots progressDots;
	private WidePiano piano;

	// used values
	private int level;
	private int levelLength;// set to the number from the lesson array
	/**
	 * Index into songNums of the note the player must play next; it also indexes the matching
	 * progress dot.
	 */
	private int progress;
	private boolean gameInProgress;
	/**
	 * Count of missed notes; endGame maps 0 to 8 onto a grade, and any larger count leaves the
	 * grade at 0.
	 */
	private int wrong;
	/**
	 * Set when the first note is entered rather than when the game starts, so the countdown is not
	 * timed; 0 means not started yet.
	 */
	private long startTime;
	private long endTime;
	/**
	 * True when notes come from the PitchDetector instead of the on-screen keys.
	 */
	private boolean modeRealPiano;
	private Random rnd;

	// special values
	private boolean cover;
	private int cleffCount;// +ve is treble, -ve is bass
	/**
	 * Horizontal translation of noteLayout in pixels after the last slide; each answered note
	 * moves it one sixth of the screen width further left.
	 */
	private float currentPos;
	private float destPos;
	/**
	 * Notes answered since the staff was last redrawn; the note to play sits at index 1 + 2 *
	 * subprogress in Note2's display array.
	 */
	private int subprogress;

	// helpers
	private final int notesPerscreen = 5;
	private int[] songNums;
	private int[] songDisplay;
	/**
	 * noteLayout carries the scrolling notes; noteLayout2 carries a background staff that is
	 * hidden for the final notes.
	 */
	private RelativeLayout noteLayout;
	private RelativeLayout noteLayout2;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading_primary2);

		// get the level
		Intent intent = getIntent();
		// Level is 1-based, and level - 1 indexes the lesson table below.
		level = intent.getIntExtra("com.CymeRix.SightReader.level", 1);

		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// enable volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set context
		activity = this;

		// game specific vars
		progress = 0;
		wrong = 0;
		gameInProgress = false;
		modeRealPiano = false;
		// The cover is used only on the last reading level.
		cover = (level == Constants.readingLevels);
		rnd = new Random();
		// Starting at 0 makes the first generated run treble.
		cleffCount = 0;
		currentPos = 0;
		destPos = 0f;
		subprogress = 0;

		// set number of questions
		levelLength = Constants.ReadingLessonLevelDetails[level - 1][0];

		// get screen dimensions
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// define components
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		backRelativeLayout = (RelativeLayout) findViewById(R.id.backRelativeLayout);
		pianoTextView = (TextView) findViewById(R.id.pianoTextView);
		CoverTextView = (TextView) findViewById(R.id.CoverTextView);

		// define instances
		piano = new WidePiano(activity, keyBaseRelativeLayout, pianoTextView, 1);
		progressDots = new ProgressDots(activity, levelLength,
				backRelativeLayout, true);
		progressDots.show();

		// are we using the real piano
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"UserPrefs", 0);
		// Comparing from the constant side treats a missing preference (null) as touch mode.
		if ("Piano".equals(userPrefs.getString("PianoMode", null))) {
			modeRealPiano = true;
			pitchDetector = new PitchDetector(pianoTextView, activity);
			piano.setEnabled(false);
		}

		// on soft keyboard change
		pianoTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// make sure keys aren't highlighted
				piano.RemoveHighlights();
				// Text arriving before the countdown ends, after endGame, or set to empty only
				// clears highlights.
				if (gameInProgress && s.length() > 0) {
					notePlay(s.toString());
				}
			}
		});

		// generate questions
		loadData();

		// set up the test
		setViews();

		// start game
		startGame();

	}

	/**
	 * Treble notes are drawn from 40..58 and bass notes from 21..38, so 39 never occurs and the
	 * >39 / <40 tests elsewhere split them cleanly. A treble run lasts at least six notes (the
	 * count passes 5), then each further note switches to bass with a 50% chance. A bass run
	 * starts the count at -1, reaches -7 after six notes, and then switches back with the same
	 * chance.
	 */
	private void loadData() {
		songNums = new int[levelLength];
		ArrayList<Integer> songDisplayNums = new ArrayList<Integer>();// helpers

		for (int i = 0; i < songNums.length; i++) {
			// treble section
			if (cleffCount > -1) {
				if (cleffCount == 0)
					songDisplayNums.add(-2);

				// get number
				songNums[i] = rnd.nextInt(19) + 40;
				songDisplayNums.add(songNums[i]);

				// inc count
				cleffCount++;

				// check staff
				if (cleffCount > 5) {
					if (rnd.nextInt(2) == 0)
						cleffCount = -1;
				}

			} else {
				if (cleffCount == -1)
					songDisplayNums.add(-3);
				songNums[i] = rnd.nextInt(18) + 21;
				songDisplayNums.add(songNums[i]);
				// dec count
				cleffCount--;
				// check staff
				if (cleffCount < -6) {
					if (rnd.nextInt(2) == 0)
						cleffCount = 0;
				}
			}
		}
	}

	/**
	 * Both note holders are twice the screen width and 60% of its height. noteLayout2 is added
	 * first, so the scrolling notes draw over the background staff.
	 */
	private void setViews() {

		// set size
		int noteHeight = (int) Math.round((screenHeight * 0.6));

		// set up note holders
		noteLayout = new RelativeLayout(activity);
		LayoutParams NoteLayoutParams = new RelativeLayout.LayoutParams(
				screenWidth * 2, noteHeight);

		noteLayout2 = new RelativeLayout(activity);
		baseRelativeLayout.addView(noteLayout2, NoteLayoutParams);
		baseRelativeLayout.addView(noteLayout, NoteLayoutParams);

		// layout cover
		LayoutParams coverParams = new RelativeLayout.LayoutParams(
				screenWidth / 5, (int) Math.round(screenHeight * 0.4));
		coverParams.setMargins(0, (int) Math.round(screenHeight * 0.1), 0, 0);
		CoverTextView.setLayoutParams(coverParams);
		// Text size is in pixels, a quarter of the screen height.
		CoverTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 4);

		// define first note
		int[] firstNote = { songNums[0] };
		int[] firstDur = { 4 };
		// The Note2 starts with only the first note; setStaff below replaces it with the full
		// staff.
		note = new Note2(activity, noteLayout, firstNote, firstDur,
				Color.BLACK, 0);

		// define background staff
		new Note2(activity, -1, -1, noteLayout2, Color.BLACK, 0);

		// set staff
		setStaff();
	}

	/**
	 * The 3500 ms delay before gameInProgress is set runs alongside Processes.Countdown, so notes
	 * entered during the countdown are ignored.
	 */
	private void startGame() {
		// gameplay start
		Processes.Countdown(backRelativeLayout, activity);

		// if we are showing the cover
		if (cover) {
			// display cover
			CoverTextView.setVisibility(View.VISIBLE);

			// slide cover
			TranslateAnimation coverSlideAni = new TranslateAnimation(
					(screenWidth / 5), 0, 0, 0);
			coverSlideAni.setDuration(1000);
			coverSlideAni
					.setInterpolator(new AccelerateDecelerateInterpolator());
			coverSlideAni.setStartOffset(2000);
			coverSlideAni.setFillAfter(true);
			baseRelativeLayout.clearAnimation();
			baseRelativeLayout.setAnimation(coverSlideAni);

		}

		// start game after delay
		Timer GameStartTimer = new Timer();
		TimerTask timerTaskBegin;
		timerTaskBegin = new Begin();

		GameStartTimer.schedule(timerTaskBegin, (3500));
	}

	/**
	 * Runs on the Timer's background thread, so highlight changes are posted to the UI thread. It
	 * returns early if the activity is already finishing, so the detector is not started after
	 * leaving.
	 */
	class Begin extends TimerTask {
		public void run() {
			if (activity.isFinishing()) {
				return;
			}
			if (modeRealPiano) {
				pitchDetector.start();
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					piano.RemoveHighlights();
				}
			});
			gameInProgress = true;
		}
	}

	/**
	 * Parses the text as a note number, scores it against songNums[progress], and advances
	 * progress and subprogress. It then slides noteLayout left one step per answered note and
	 * redraws the staff every fifth note until the last five. When every note has been answered it
	 * ends the game.
	 */
	private void notePlay(String song) {
		TranslateAnimation slideOutAni;
		int note = Integer.parseInt(song);

		// if not started timer, do so
		if (startTime < 1) {
			// start timing
			startTime = new Date().getTime();
		}

		// play a sound
		if (modeRealPiano) {
		} else {
			// In real-piano mode no sound is played; numbers outside 1..88 are never played.
			if (note > 0 && note < 89)
				SoundManager.getInstance().playNote(note);
		}

		// mark result
		if (note == songNums[progress]) {
			progressDots.update(progress, 2);
			piano.HighlightKey(note, true);
		} else {
			piano.HighlightKey(note, false);
			progressDots.update(progress, 1);
			// Records the expected note, not the one played.
			Processes.incrimentMisses(activity, songNums[progress]);
			wrong++;
		}

		// inc
		progress++;
		subprogress++;

		// With levelLength 20, redraws happen at progress 5 and 10. At 15 the test 15 < 15 fails,
		// so the staff drawn at 10 (notes 10 to 19) stays and subprogress keeps counting from 5 up
		// to 10.
		if (progress < levelLength - notesPerscreen) {
			// if we've done a full staff.
			// set new
			if (progress % notesPerscreen == 0) {
				setStaff();
				// reset position
				currentPos = (screenWidth / 6);
				destPos = 0f;
				subprogress = 0;

				destPos = subprogress * (screenWidth / 6) * -1;

				slideOutAni = new TranslateAnimation(currentPos, destPos, 0, 0);
				slideOutAni.setDuration(300);
				slideOutAni.setFillAfter(true);
				noteLayout.clearAnimation();
				noteLayout.startAnimation(slideOutAni);
			}

			// slide notes along
			destPos = subprogress * (screenWidth / 6) * -1;
			slideOutAni = new TranslateAnimation(currentPos, destPos, 0, 0);
			slideOutAni.setDuration(300);
			slideOutAni.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOutAni.setFillAfter(true);
			noteLayout.clearAnimation();
			noteLayout.startAnimation(slideOutAni);
			currentPos = destPos;

		} else {
			// slide notes along
			destPos = subprogress * (screenWidth / 6) * -1;
			slideOutAni = new TranslateAnimation(currentPos, destPos, 0, 0);
			slideOutAni.setDuration(300);
			slideOutAni.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOutAni.setFillAfter(true);
			noteLayout.clearAnimation();
			noteLayout.startAnimation(slideOutAni);

			noteLayout2.setVisibility(View.GONE);

			currentPos = destPos;

		}
		if (progress == levelLength) {
			endGame();
			// Slides noteLayout two screen widths left, off the screen.
			destPos = screenWidth * -2;
			slideOutAni = new TranslateAnimation(currentPos, destPos, 0, 0);
			slideOutAni.setDuration(300);
			slideOutAni.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOutAni.setFillAfter(true);
			noteLayout.clearAnimation();
			noteLayout.startAnimation(slideOutAni);

			if (cover) {
				// slide cover
				TranslateAnimation coverSlideAni = new TranslateAnimation(0,
						(destPos - currentPos), 0, 0);
				coverSlideAni.setDuration(300);
				coverSlideAni
						.setInterpolator(new AccelerateDecelerateInterpolator());
				coverSlideAni.setFillAfter(true);
				CoverTextView.clearAnimation();
				CoverTextView.startAnimation(coverSlideAni);
			}

			currentPos = destPos;

		} else {
			// highlight note
			this.note.showNotes(this.note.getNoteArray(),
					this.note.getNoteDurArray(), 0);
			this.note.highlightNote(1 + (subprogress * 2),
					Color.parseColor("#00A3CC"));

			// match keyboard clef to the next note
			if (songNums[progress] < 40) {
				if (piano.getClef())
					piano.cleffChange();
			} else {
				if (!piano.getClef())
					piano.cleffChange();
			}

		}
	}

	// markers: -1 no clef change, -2 treble, -3 bass, -5 end
	private void setStaff() {
		// Builds paired display arrays for up to ten notes starting at progress. Slot 2i holds a
		// clef marker and slot 2i+1 the note, and the duration array mirrors the markers and gives
		// notes 4. For example, with songNums[4..6] = 50, 45, 30 and progress 5, the slots begin
		// -1, 45, -3, 30. Slot 20 always holds the -5 end marker, and when fewer than ten notes
		// remain the unused slots stay 0.
		int arrayPos;
		int[] displaySong = new int[21];
		int[] displayDur = new int[21];
		arrayPos = 0;
		for (int i = 0; i < 10; i++) {
			if (songNums.length > progress + i) {
				// The song's very first note gets an explicit clef chosen from its own range.
				if (progress + i == 0) {
					if (songNums[0] > 39) {
						displaySong[arrayPos] = -2;
						displayDur[arrayPos] = -2;
					} else {
						displaySong[arrayPos] = -3;
						displayDur[arrayPos] = -3;
					}
				} else {
					// note if clef changes
					if (songNums[progress + i - 1] > 39
							&& songNums[progress + i] < 40) {
						// clef change mid screen to bass
						displaySong[arrayPos] = -3;
						displayDur[arrayPos] = -3;

					} else if (songNums[progress + i - 1] < 40
							&& songNums[progress + i] > 39) {
						displaySong[arrayPos] = -2;
						displayDur[arrayPos] = -2;
					} else {
						// no changes needed
						displaySong[arrayPos] = -1;
						displayDur[arrayPos] = -1;
					}
				}
				arrayPos++;
				displaySong[arrayPos] = songNums[progress + i];
				displayDur[arrayPos] = 4;
			}
			// Advances past the note slot even when no note remains, so pairs keep their 2i
			// positions.
			arrayPos++;
			displaySong[displaySong.length - 1] = -5;
			displayDur[displayDur.length - 1] = -5;
		}
		this.note.showNotes(displaySong, displayDur, 0);
		// A fresh staff always starts with its first note, at index 1, as the one to play.
		this.note.highlightNote(1, Color.parseColor("#00A3CC"));

	}

	private void endGame() {
		// indicate done
		endTime = new Date().getTime();
		// Clearing the flag makes the text watcher ignore any later input.
		gameInProgress = false;

		// stop listening
		if (modeRealPiano) {
			pitchDetector.stop();
		}

		// work out timings
		long completionTime = endTime - startTime;
		// Long division happens before the float conversion, so the average is truncated to whole
		// milliseconds.
		float timePerQ = completionTime / levelLength;

		// calculate grade
		float grade = 0f;
		// More than eight misses matches no case and leaves the grade at 0.
		switch (wrong) {
		case 0:
			grade = 4f;
			break;
		case 1:
			grade = 3.5f;
			break;
		case 2:
			grade = 3f;
			break;
		case 3:
			grade = 2.6f;
			break;
		case 4:
			grade = 2.3f;
			break;
		case 5:
			grade = 2f;
			break;
		case 6:
			grade = 1.6f;
			break;
		case 7:
			grade = 1.3f;
			break;
		case 8:
			grade = 1f;
			break;
		}

		// work out time affect
		float timeresult = 0f;
		// Each 1300 ms above a 900 ms average costs one grade point; for example, 2200 ms gives a
		// penalty of 1.0.
		if (timePerQ > 900) {
			timeresult = (timePerQ - 900) / 1300;
		}

		// if grade is 1 remove time
		if ((grade > 1) && (grade - timeresult < 1)) {
			grade = 1;
			timeresult = 0;
		}

		// display
		Processes.showGradeProgress(activity, backRelativeLayout, grade,
				timeresult, "R", level);

		// animate data
		// set text size
		int textsize = screenHeight / 10;

		// accuracy title text
		TextView accuracyTitleTextView = new TextView(activity);
		accuracyTitleTextView.setText("Accuracy:");
		accuracyTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		accuracyTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		accuracyTitleTextView.setGravity(Gravity.CENTER);
		LayoutParams accuracyTitleLp = new RelativeLayout.LayoutParams(
				screenWidth / 2, screenHeight / 6);
		backRelativeLayout.addView(accuracyTitleTextView, accuracyTitleLp);

		// accuracy result text
		final TextView accuracyResTextView = new TextView(activity);
		accuracyResTextView.setTextColor(Color.parseColor("#0389ab"));
		accuracyResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		accuracyResTextView.setGravity(Gravity.CENTER);
		LayoutParams accuracyResLp = new RelativeLayout.LayoutParams(
				screenWidth / 2, screenHeight / 6);
		accuracyResLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		backRelativeLayout.addView(accuracyResTextView, accuracyResLp);

		// time title text
		TextView timeTitleTextView = new TextView(activity);
		timeTitleTextView.setText("Time per note:");
		timeTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		timeTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		timeTitleTextView.setGravity(Gravity.CENTER);
		LayoutParams timeTitleLp = new RelativeLayout.LayoutParams(
				screenWidth / 2, screenHeight / 6);
		timeTitleLp.setMargins(0, screenHeight / 6, 0, 0);
		backRelativeLayout.addView(timeTitleTextView, timeTitleLp);

		// time result text
		final TextView timeResTextView = new TextView(activity);
		timeResTextView.setTextColor(Color.parseColor("#0389ab"));
		timeResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		timeResTextView.setGravity(Gravity.CENTER);
		LayoutParams timeResLp = new RelativeLayout.LayoutParams(
				screenWidth / 2, screenHeight / 6);
		timeResLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		timeResLp.setMargins(0, screenHeight / 6, 0, 0);
		backRelativeLayout.addView(timeResTextView, timeResLp);

		// generate accuracy result
		int accuracy = Math.round(1000 * (1 - ((float) wrong / (float) levelLength)));

		// accuracy animation
		ValueAnimator animator = new ValueAnimator();
		animator.setObjectValues(0, accuracy); // start & end values
		// The count-up lasts 500 ms per grade point, so a grade of 0 jumps straight to the final
		// value after the delay.
		animator.setDuration((long) (500f * grade));
		animator.setStartDelay(1500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				accuracyResTextView.setText(""
						+ (Integer.parseInt(animation.getAnimatedValue()
								.toString()) / 10) + "%");
			}
		});
		animator.start();

		// time animation

		final long timePerThing = Math.round(timePerQ);

		// An identity scale used only as a timer: after 2000 ms plus 500 ms per grade point, its
		// end listener writes the time per note.
		ScaleAnimation holdAni = new ScaleAnimation(1f, 1f, 1f, 1f);
		holdAni.setStartOffset(2000);
		holdAni.setDuration((long) (500f * grade));
		holdAni.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				int seconds = 0;
				if (timePerThing >= 1000) {
					seconds = (int) (timePerThing / 1000);
				}
				// The text is whole seconds, then the remaining milliseconds zero-padded. For
				// example, 1500 ms shows as "1.500" and 64 ms as "0.064".
				String text = seconds + "." + String.format("%03d", timePerThing - (seconds * 1000));
				timeResTextView.setText(text);
			}
		});
		timeResTextView.startAnimation(holdAni);
	}

	public void onBackPressed() {
		Back_Click(null);
	}

	/**
	 * Stops the detector only while the game runs. endGame has already stopped it afterwards, and
	 * before Begin it has not started; Begin itself skips starting once finishing.
	 */
	private void Back_Click(Object o) {
		// stop listening
		if (modeRealPiano && gameInProgress) {
			pitchDetector.stop();
		}
		activity.finish();
	}

	/**
	 * The back key is consumed (returns true) and routed to Back_Click; other keys get the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		// intercept back key
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Back_Click(null);
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	protected void onStop() {
		super.onStop();
	}
}
