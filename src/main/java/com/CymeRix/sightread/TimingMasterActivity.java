/*
 * Runs a thirty-round rhythm test in which the player taps, or plays into the microphone, the
 * notes shown on a staff. For each round, nextQuestion builds a count-in bar plus two randomly
 * chosen bars from NewTimingActivity2's duration tables and draws them with Note2. checkPress
 * records the clock time of each press and derives the crotchet length from the count-in. Once
 * every note has a press, gradeLevelSegment snaps each gap to the nearest note value, scores the
 * round and starts the next one. After the last round the average score is saved if it beats the
 * stored best, is optionally sent to Google Play Games, and is counted up on screen.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.GoogleServices;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TimingMasterActivity extends Activity {

	/**
	 * Static, so all instances of this activity share one client, which is also handed to
	 * GoogleServices; it is built in onStart only when connectToGoogle is true, and every use
	 * checks that flag first.
	 */
	private static GoogleApiClient mGoogleApiClient;
	private ArrayList<Integer> allPlayedTime;
	/**
	 * Time-signature code: the count-in and calibration branches handle 2, 3, 4, 22 and 68; it
	 * starts at 4 here and nextQuestion swaps it between 4 and 3.
	 */
	private int beats;
	private Activity activity;
	private PitchDetector pitchDetector;
	private RelativeLayout baseRelativeLayout, tapRelativeLayout,
			NoteRelativeLayout, progressBaseRelativeLayout,
			progressCoverRelativeLayout, progressGreenRelativeLayout;
	private Note2 note;
	private TextView tapTextView;
	private final int cTime = 100;
	/**
	 * Clock milliseconds of each press in the current round; its size is compared with the number
	 * of playable notes to decide when to grade.
	 */
	private ArrayList<Long> downTimes;
	/**
	 * playedDurs holds the millisecond gap between consecutive presses, so it has one entry fewer
	 * than downTimes; differences holds, per gap, the expected length of the chosen note value
	 * minus the played gap, filled by calculateNotes.
	 */
	private ArrayList<Integer> playedDurs, differences;
	/**
	 * One score from 0 to 100 per graded round; onPause compares its size with levelsTot to tell
	 * whether the game is still running.
	 */
	private ArrayList<Double> levelScores;
	private AlphaAnimation fadeOutAni, fadeInAni;
	private Random rnd;
	/**
	 * Milliseconds per crotchet measured from the count-in; reset to 0 at each round start and
	 * after an uneven count-in.
	 */
	private int crochetTime;
	/**
	 * touchable gates presses: it is false while a round is being built or a restart animation
	 * plays, and SetTouchable or restartListening set it back to true.
	 */
	private boolean touchable, gameInProgress, modeRealPiano, connectToGoogle;
	private boolean gradeDone;
	/**
	 * Set when onPause stops the microphone mid-game, so onResume knows to start it again.
	 */
	private boolean micPaused;
	/**
	 * Rounds started so far; it is incremented when a round is built, so during round n it equals
	 * n.
	 */
	private int levelProgress;
	private final int levelsTot = 30;
	private int screenWidth, screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timing_master);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity = this;
		downTimes = new ArrayList<Long>();
		beats = 4;
		gameInProgress = false;
		playedDurs = new ArrayList<Integer>();
		allPlayedTime = new ArrayList<Integer>();
		modeRealPiano = false;
		rnd = new Random();
		crochetTime = 0;
		levelProgress = 0;
		levelScores = new ArrayList<Double>();

		fadeOutAni = new AlphaAnimation(1, 0.3f);
		fadeOutAni.setDuration(500L);
		fadeOutAni.setFillAfter(true);
		fadeInAni = new AlphaAnimation(0.3f, 1);
		fadeInAni.setDuration(500L);
		fadeInAni.setFillAfter(true);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		NoteRelativeLayout = (RelativeLayout) findViewById(R.id.NoteRelativeLayout);
		tapRelativeLayout = (RelativeLayout) findViewById(R.id.tapRelativeLayout);
		tapTextView = (TextView) findViewById(R.id.tapTextView);

		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		progressBaseRelativeLayout = (RelativeLayout) findViewById(R.id.progressBaseRelativeLayout);
		progressGreenRelativeLayout = (RelativeLayout) findViewById(R.id.progressGreenRelativeLayout);
		progressCoverRelativeLayout = (RelativeLayout) findViewById(R.id.progressCoverRelativeLayout);

		// Microphone mode is on only when the stored "PianoMode" value is exactly "Piano";
		// pitchDetector exists only then, and each use of it is guarded by modeRealPiano or by
		// micPaused.
		SharedPreferences settings = activity.getSharedPreferences(
				"UserPrefs", Context.MODE_PRIVATE);
		String usePiano = settings.getString("PianoMode", null);
		if ("Piano".equals(usePiano)) {
			modeRealPiano = true;
			pitchDetector = new PitchDetector(tapTextView, activity);
		}
		note = new Note2(activity, -1, -1, NoteRelativeLayout, Color.BLACK, 0);
		// The listener consumes every touch, but only a finger-down while touchable reaches
		// tapClick, so a held finger counts as one press.
		tapRelativeLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (touchable && event.getAction() == MotionEvent.ACTION_DOWN) {
					tapClick(v);
				}
				return true;
			}
		});
		// setViews runs before startGame so that the sizes and, in microphone mode, the text
		// watcher are in place before listening starts.
		setViews();
		startGame();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences settings = activity.getSharedPreferences(
				"UserPrefs", Context.MODE_PRIVATE);
		connectToGoogle = settings.getBoolean("GooglePlay", false);
		if (connectToGoogle) {
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addConnectionCallbacks(new GoogleServices(activity, -1))
					.addOnConnectionFailedListener(
							new GoogleServices(activity, -1))
					.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
			GoogleServices.setGoogleApiClient(mGoogleApiClient);
		}
	}

	/**
	 * Marks the game as running, starts microphone listening in piano mode, shows the countdown,
	 * and schedules Begin 3500 ms later on a Timer thread.
	 */
	private void startGame() {
		gameInProgress = true;
		if (modeRealPiano) {
			pitchDetector.startAmplitude();
		}
		Processes.Countdown(baseRelativeLayout, activity);
		Timer timer = new Timer();
		timer.schedule(new Begin(), 3500);
	}

	/**
	 * Runs on the Timer thread and switches to the UI thread to build the first round, but only if
	 * gameInProgress is still true; onPause clears that flag.
	 */
	class Begin extends TimerTask {
		@Override
		public void run() {
			if (gameInProgress == true) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						nextQuestion();
					}
				});
			}
		}
	}

	private void nextQuestion() {
		if (levelProgress < levelsTot) {
			// Fires when levelProgress is 5, 10, 15, 20 or 25, that is before rounds 6, 11, 16, 21
			// and 26, so the beats alternate in blocks of five rounds; the > 1 test keeps a switch
			// away from round 1.
			if (levelProgress > 1 && levelProgress % 5 == 0) {
				Toast.makeText(activity, "Timing change!", Toast.LENGTH_SHORT)
						.show();
				if (beats == 4) {
					beats = 3;
				} else if (beats == 3) {
					beats = 4;
				}
			}
			levelProgress++;
			touchable = false;
			playedDurs = new ArrayList<Integer>();
			differences = new ArrayList<Integer>();
			downTimes = new ArrayList<Long>();
			crochetTime = 0;
			if (!modeRealPiano) {
				tapRelativeLayout.clearAnimation();
				tapRelativeLayout.startAnimation(fadeOutAni);
			}
			ArrayList<Integer> noteNums = new ArrayList<Integer>();
			ArrayList<Integer> noteDurs = new ArrayList<Integer>();
			// Each case first adds a header entry equal to minus the signature code, for example
			// -44; the conversion loop below leaves it as it is, because it is not between -17 and
			// 0.
			int[][] arrToUse = NewTimingActivity2.LEVELSFOURBEATSDURS;
			switch (beats) {
			case 2:
				arrToUse = NewTimingActivity2.LEVELSTWOBEATSDURS;
				noteNums.add(-24);
				noteDurs.add(-24);
				break;
			case 3:
				arrToUse = NewTimingActivity2.LEVELSTHREEBEATSDURS;
				noteNums.add(-34);
				noteDurs.add(-34);
				break;
			case 4:
				arrToUse = NewTimingActivity2.LEVELSFOURBEATSDURS;
				noteNums.add(-44);
				noteDurs.add(-44);
				break;
			case 22:
				arrToUse = NewTimingActivity2.LEVELSTWOTWOBEATSDURS;
				noteNums.add(-22);
				noteDurs.add(-22);
				break;
			case 68:
				arrToUse = NewTimingActivity2.LEVELSSIXEIGHTBEATSDURS;
				noteNums.add(-68);
				noteDurs.add(-68);
				break;
			}

			// The two picks are independent, so both bars can come from the same row.
			int randPos = rnd.nextInt(arrToUse.length);
			int[] usingArr = arrToUse[randPos];
			randPos = rnd.nextInt(arrToUse.length);
			int[] usingArr2 = arrToUse[randPos];

			// For 2, 3 or 4 beats the count-in is that many duration-4 notes; code 22 uses two
			// duration-2 notes and code 68 uses six duration-8 notes, all with note number 49. A
			// 0/0 entry comes before each random bar.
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
			noteNums.add(0);
			noteDurs.add(0);
			for (int i : usingArr) {
				noteNums.add(49);
				noteDurs.add(i);
			}
			noteNums.add(0);
			noteDurs.add(0);
			for (int i : usingArr2) {
				noteNums.add(49);
				noteDurs.add(i);
			}

			int[] noteNumsAr = new int[noteNums.size()];
			int[] noteDursAr = new int[noteNumsAr.length];

			// A duration between -16 and -1 becomes note number -4 with the duration made
			// positive; -20 becomes -1/-1; duration 3 is stored as 104. For example, a table value
			// of -8 becomes note -4 with duration 8. gradeLevelSegment turns 104 back into 3 and
			// adds each -4 entry to the note before it.
			for (int i = 0; i < noteNumsAr.length; i++) {
				noteNumsAr[i] = noteNums.get(i);
				noteDursAr[i] = noteDurs.get(i);
				if (noteDursAr[i] < 0 && noteDursAr[i] > -17) {
					noteNumsAr[i] = -4;
					noteDursAr[i] *= -1;
				} else if (noteDursAr[i] == -20) {
					noteNumsAr[i] = -1;
					noteDursAr[i] = -1;
				}
				if (noteDursAr[i] == 3) {
					noteDursAr[i] = 104;
				}
			}
			note = new Note2(activity, NoteRelativeLayout, noteNumsAr,
					noteDursAr, Color.BLACK, 0);
			new AnimationUtils();
			Animation pressAni = AnimationUtils.loadAnimation(activity,
					R.anim.press_animtion);
			NoteRelativeLayout.clearAnimation();
			NoteRelativeLayout.startAnimation(pressAni);
			// With zero delay this runs at once on a Timer thread; it enables input and, in tap
			// mode, fades the button back in.
			Timer timer = new Timer();
			timer.schedule(new SetTouchable(), 0);
		} else {
			// This branch is reached only after gradeLevelSegment has added a score for each of
			// the levelsTot rounds, so the average is taken over 30 scores.
			touchable = false;
			double total = 0;
			for (double d : levelScores) {
				total += d;
			}
			double totalAverage = total / levelScores.size();
			// Hides the tap area and shrinks it to zero size so that no further presses can land.
			tapRelativeLayout.clearAnimation();
			tapRelativeLayout.setVisibility(View.INVISIBLE);
			LayoutParams tapParams = (LayoutParams) tapRelativeLayout
					.getLayoutParams();
			tapParams.width = 0;
			tapParams.height = 0;
			tapRelativeLayout.setLayoutParams(tapParams);
			SharedPreferences settings = activity.getSharedPreferences(
					"UserPrefs", Context.MODE_PRIVATE);
			// The stored best is replaced only by a higher average; a missing value reads as 0.
			if (totalAverage > settings.getFloat("MasterTiming", 0)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putFloat("MasterTiming", (float) totalAverage);
				editor.commit();
			}
			// Submission is skipped unless the client is connected, and any exception from the
			// call is ignored; the score sent is the average rounded to a whole number, so 72.46
			// becomes 72.
			if (connectToGoogle && mGoogleApiClient.isConnected()) {
				try {
					Games.Leaderboards.submitScore(mGoogleApiClient,
							"YOUR_LEADERBOARD_ID", (int) Math
									.round(totalAverage));
					Toast.makeText(activity,
							"Score submitted to Google Play.", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
			}
			if (modeRealPiano) {
				pitchDetector.stop();
			}
			showResult(totalAverage);
			note.clear();
		}
	}

	/**
	 * Shows a "Result:" label on the left half of baseRelativeLayout and counts the percentage up
	 * on the right half. When the count ends, it asks Processes to draw two buttons.
	 */
	private void showResult(final double totalAverage) {
		note.hide();
		if (connectToGoogle && mGoogleApiClient.isConnected()) {
			try {
				Games.Achievements.unlock(mGoogleApiClient,
						"YOUR_ACHIEVEMENT_ID");
			} catch (Exception e) {
			}
		}
		// Both views are half the screen width and half its height, with text one fifth of the
		// screen height.
		int textSize = screenHeight / 5;
		TextView GradeTitleTextView = new TextView(activity);
		GradeTitleTextView.setText("Result:");
		GradeTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		GradeTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		GradeTitleTextView.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams grateTitleParams = new RelativeLayout.LayoutParams(
				screenWidth / 2, screenHeight / 2);
		baseRelativeLayout.addView(GradeTitleTextView, grateTitleParams);

		final TextView gradeResTextView = new TextView(activity);
		gradeResTextView.setTextColor(Color.parseColor("#0389ab"));
		gradeResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		gradeResTextView.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams gradeResParams = new RelativeLayout.LayoutParams(
				screenWidth / 2, screenHeight / 2);
		gradeResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		baseRelativeLayout.addView(gradeResTextView, gradeResParams);

		ValueAnimator animator = new ValueAnimator();
		// The animator counts in tenths so the display moves smoothly; the update listener shows
		// whole percents by integer division, so 72.46 gives a target of 725 and the final text
		// 72%.
		animator.setObjectValues(0, (int) Math.round(totalAverage * 10));
		animator.setDuration(1000);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setStartDelay(500);
		animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(
					com.nineoldandroids.animation.Animator animation) {
			}

			@Override
			public void onAnimationRepeat(
					com.nineoldandroids.animation.Animator animation) {

			}

			@Override
			public void onAnimationEnd(
					com.nineoldandroids.animation.Animator animation) {
				Processes.drawTwoBattons(activity, baseRelativeLayout, 500,
						Math.round(screenHeight * 0.5f));
			}

			@Override
			public void onAnimationCancel(
					com.nineoldandroids.animation.Animator animation) {
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				gradeResTextView.setText(Integer.parseInt(animation
						.getAnimatedValue().toString())
						/ 10 + "%");
			}
		});
		animator.start();
	}

	/**
	 * Writes touchable on the Timer thread, then posts the fade-in to the UI thread, because views
	 * can only be animated there.
	 */
	class SetTouchable extends TimerTask {
		@Override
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
	 * Sizes the views from the screen: the note area is full width and half height, and the square
	 * tap button is a third of the screen height, centred and raised a sixth of the height above
	 * the bottom.
	 */
	private void setViews() {
		RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight / 2);
		NoteRelativeLayout.setLayoutParams(noteParams);

		RelativeLayout.LayoutParams tapParams = new RelativeLayout.LayoutParams(
				screenHeight / 3, screenHeight / 3);
		tapParams.setMargins(0, 0, 0, screenHeight / 6);
		tapParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tapParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tapRelativeLayout.setLayoutParams(tapParams);
		// In microphone mode presses arrive through tapTextView, which is handed to the
		// PitchDetector. A press counts when, while touchable, text is inserted without replacing
		// any and the result is not empty. Clearing the text to "" in restartListening therefore
		// never counts as a press.
		if (modeRealPiano) {
			tapTextView.setText("");
			tapRelativeLayout.setBackgroundResource(R.drawable.mic);
			new AnimationUtils();
			final Animation pressAni = AnimationUtils.loadAnimation(activity,
					R.anim.press_animtion);
			tapTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (touchable == true && s.length() > 0 && before == 0) {
						checkPress();
						tapRelativeLayout.clearAnimation();
						tapRelativeLayout.startAnimation(pressAni);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			tapTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					screenHeight / 10);
		}

		// The progress bar is one fiftieth of the screen height and sits one bar height above the
		// bottom. The green fill matches the base, and the cover is right-aligned, so narrowing
		// its width in gradeLevelSegment moves its left edge to the right.
		int barHeight = screenHeight / 50;
		RelativeLayout.LayoutParams progBaseParams = new RelativeLayout.LayoutParams(
				screenWidth, barHeight);
		progBaseParams.setMargins(0, 0, 0, barHeight);
		progBaseParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progBaseParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBaseRelativeLayout.setLayoutParams(progBaseParams);

		RelativeLayout.LayoutParams progGreenParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		progressGreenRelativeLayout.setLayoutParams(progGreenParams);

		RelativeLayout.LayoutParams progCoverParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		progCoverParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressCoverRelativeLayout.setLayoutParams(progCoverParams);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag stops a pending Begin from building a round. The microphone is stopped
		// only while rounds remain, because the final branch of nextQuestion has already stopped
		// it.
		gameInProgress = false;
		if (modeRealPiano && levelScores.size() < levelsTot) {
			pitchDetector.stop();
			micPaused = true;
		}
		if (connectToGoogle) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts listening only if onPause stopped it mid-game.
		if (micPaused) {
			micPaused = false;
			pitchDetector.startAmplitude();
		}
		if (connectToGoogle) {
			// This pairs with the disconnect in onPause; the client exists whenever
			// connectToGoogle is true, because onStart runs before onResume.
			mGoogleApiClient.connect();
		}
	}

	/**
	 * In tap mode a press while touchable is recorded and animated; in microphone mode a tap
	 * restarts listening instead of counting as a note.
	 */
	public void tapClick(View v) {
		if (!modeRealPiano) {
			if (touchable) {
				checkPress();
				new AnimationUtils();
				Animation pressAni = AnimationUtils.loadAnimation(activity,
						R.anim.press_animtion);
				v.clearAnimation();
				v.startAnimation(pressAni);
			}
		} else {
			restartListening();
		}
	}

	/**
	 * Records a press, updates the gap list, calibrates or rejects the count-in, and grades the
	 * round once every playable note has a press.
	 */
	private void checkPress() {
		long pressTime = new Date().getTime();
		downTimes.add(pressTime);
		// The first press of a round only starts the clock; each later press adds its gap from the
		// previous press, so presses at 1000, 1600 and 2210 ms give gaps of 600 and 610.
		if (downTimes.size() > 1) {
			playedDurs
					.add((int) (downTimes.get(downTimes.size() - 1) - downTimes
							.get(downTimes.size() - 2)));
		}
		if (beats == 4) {
			// With four beats the first three gaps belong to the count-in. If two consecutive gaps
			// differ by more than 200 ms, for example 600 then 850, the round's presses are
			// discarded. In microphone mode, listening also stops until the player taps to
			// restart.
			if (playedDurs.size() > 1 && playedDurs.size() < 4
					&& Math.abs(playedDurs.get(playedDurs.size() - 2)
							- playedDurs.get(playedDurs.size() - 1)) > 200) {
				String message = "It seems that your initial beats were not rhythmic enough.\r\n"
						+ "Try again and focus on playing the first bar accurately.";
				Processes.showPopup(activity, baseRelativeLayout,
						message, "OK", -1);
				playedDurs = new ArrayList<Integer>();
				downTimes = new ArrayList<Long>();
				crochetTime = 0;
				if (modeRealPiano) {
					setRestartLevel();
				}
			}
			// After the fourth count-in press the crotchet is the integer mean of the three gaps:
			// 600 + 610 + 590 = 1800, giving 600 ms. Math.round changes nothing here, because the
			// division is already done on ints.
			if (playedDurs.size() == 3) {
				int total = 0;
				for (int i : playedDurs) {
					total += i;
				}
				crochetTime = Math.round(total / 3);
			}
		} else if (beats == 3) {
			if (playedDurs.size() > 1
					&& playedDurs.size() < 3
					&& Math.abs(playedDurs.get(playedDurs.size() - 2)
							- playedDurs.get(playedDurs.size() - 1)) > 200) {
				String message = "It seems that your initial beats were not rhythmic enough.\r\n"
						+ "Try again and focus on playing the first bar accurately.";
				Processes.showPopup(activity, baseRelativeLayout,
						message, "OK", -1);
				playedDurs = new ArrayList<Integer>();
				downTimes = new ArrayList<Long>();
				crochetTime = 0;
				if (modeRealPiano) {
					setRestartLevel();
				}
			}
			// With three beats, two count-in gaps are checked and averaged in the same way.
			if (playedDurs.size() == 2) {
				int total = 0;
				for (int i : playedDurs) {
					total += i;
				}
				crochetTime = Math.round(total / 2);
			}
		} else if (beats == 2) {
			// For code 2 the single count-in gap is the crotchet; for code 22 it is halved.
			if (playedDurs.size() == 1) {
				crochetTime = playedDurs.get(0);
			}
		} else if (beats == 22) {
			if (playedDurs.size() == 1) {
				crochetTime = playedDurs.get(0) / 2;
			}
		} else if (beats == 68) {
			if (playedDurs.size() > 1
					&& playedDurs.size() < 6
					&& Math.abs(playedDurs.get(playedDurs.size() - 2)
							- playedDurs.get(playedDurs.size() - 1)) > 200) {
				String message = "It seems that your initial beats were not rhythmic enough.\r\n"
						+ "Try again and focus on playing the first bar accurately.";
				Processes.showPopup(activity, baseRelativeLayout,
						message, "OK", -1);
				playedDurs = new ArrayList<Integer>();
				downTimes = new ArrayList<Long>();
				crochetTime = 0;
				if (modeRealPiano) {
					setRestartLevel();
				}
			}
			// For code 68 there are five gaps between six quaver presses, and their mean is
			// doubled to give a crotchet: gaps of 300 ms give 1500 / 5 = 300, then 600.
			if (playedDurs.size() == 5) {
				int total = 0;
				for (int i : playedDurs) {
					total += i;
				}
				crochetTime = 2 * Math.round(total / 5);
			}
		}
		// Only entries of 1 or more count as notes to press, so zero and negative entries are
		// subtracted; grading starts as soon as the number of presses reaches that count.
		int targetcount = note.getNoteArray().length;
		int[] noteArray = note.getNoteArray();
		for (int i : noteArray) {
			if (i < 1) {
				targetcount--;
			}
		}
		if (downTimes.size() >= targetcount) {
			gradeLevelSegment();
		}
	}

	/**
	 * Used in microphone mode only: turns the button into "Tap to restart" and stops the detector,
	 * so no presses arrive until tapClick calls restartListening.
	 */
	private void setRestartLevel() {
		tapRelativeLayout.setBackgroundResource(R.drawable.button_plain);
		tapTextView.setText("Tap to restart");
		pitchDetector.stop();
	}

	/**
	 * Blocks presses while the button animates, clears the text, restarts the detector, and only
	 * when the animation ends re-enables input and shows the microphone image again.
	 */
	private void restartListening() {
		touchable = false;
		tapTextView.setText("");
		pitchDetector.startAmplitude();
		new AnimationUtils();
		Animation pressAni = AnimationUtils.loadAnimation(activity,
				R.anim.press_animtion);
		pressAni.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				touchable = true;
				tapRelativeLayout.setBackgroundResource(R.drawable.mic);
			}
		});
		tapRelativeLayout.clearAnimation();
		tapRelativeLayout.startAnimation(pressAni);
	}

	/**
	 * Compares the note values from calculateNotes with the staff's durations and turns the match
	 * rate and timing error into a 0–100 score. It then records the score, advances the progress
	 * bar and starts the next round.
	 */
	private void gradeLevelSegment() {
		ArrayList<Integer> playedNotes = calculateNotes();
		ArrayList<Integer> targetNotes = new ArrayList<Integer>();
		int[] staffNotes = note.getNoteArray();
		int[] staffDurs = note.getNoteDurArray();
		// Builds one target per playable note, mapping codes 104, 204 and 208 back to 3, 4 and 8.
		// Each -4 entry adds its duration to the previous target, and sums of 6, 8, 12 and 16 are
		// rewritten as 1, 2, 3 and 4. A -4 entry before any target fails on index -1 and is
		// skipped by the catch.
		for (int i = 0; i < staffNotes.length; i++) {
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
				try {
					targetNotes.set(targetNotes.size() - 1, targetNotes.get(
							targetNotes.size() - 1).intValue()
							+ staffDurs[i]);
					switch (targetNotes.get(targetNotes.size() - 1)) {
					case 6:
						targetNotes.set(targetNotes.size() - 1, 1);
						break;
					case 8:
						targetNotes.set(targetNotes.size() - 1, 2);
						break;
					case 12:
						targetNotes.set(targetNotes.size() - 1, 3);
						break;
					case 16:
						targetNotes.set(targetNotes.size() - 1, 4);
						break;
					}
				} catch (Exception e) {
				}
			}
		}
		// There is one gap fewer than presses, so the last note cannot be timed; it is counted as
		// played exactly as written.
		playedNotes.add(targetNotes.get(targetNotes.size() - 1));
		int corrects = 0;
		ArrayList<Integer> diffAdds = new ArrayList<Integer>();
		int count = beats;
		if (beats == 22) {
			count = 2;
		}
		// Gaps before index beats - 1 only set the tempo and are not graded; with four beats,
		// grading starts at the gap from the last count-in press into the first bar. A match
		// records its timing error, and a miss records 100.
		for (int i = count - 1; i < playedNotes.size(); i++) {
			if (playedNotes.get(i) == targetNotes.get(i)) {
				corrects++;
				diffAdds.add(differences.get(diffAdds.size()));
			} else {
				diffAdds.add(100);
			}
		}
		for (int i : diffAdds) {
			allPlayedTime.add(i);
		}
		// Gives the percentage of graded positions that match, to one decimal place; 8 of 9 gives
		// 88.9.
		double percent = Math.round(corrects
				/ ((float) playedNotes.size() - (beats - 1)) * 1000f) / 10.0;
		if (beats == 22) {
			percent = Math.round(corrects / (((float) playedNotes.size()) - 2)
					* 1000f) / 10.0;
		}
		double alteredPercent = 0;
		// Maps 50–100 onto 0–100, and anything up to 49 becomes 0: 88.9 gives 77.8, which rounds
		// to 78.
		if (percent > 49) {
			alteredPercent = (int) Math.round((percent - 50) * 2) * 10 / 10.0;
		}
		int DiffTot = 0;
		for (int i : differences) {
			DiffTot += Math.abs(i);
		}
		// This is the average absolute timing error in ms over all gaps, including the count-in
		// ones. Above 15 ms it costs round(2·√(avg − 15) − 2) points: 40 ms gives √25 = 5, so 8
		// points, and 78 drops to 70.
		int diffAve = DiffTot / differences.size();
		if (diffAve > 15) {
			diffAve -= 15;
			alteredPercent -= (int) Math.round(Math.sqrt(diffAve) * 2 - 2);
		}
		if (alteredPercent < 0) {
			alteredPercent = 0;
		}
		levelScores.add(alteredPercent);
		// levelProgress already counts this round, so after round 15 of 30 on a 1080-pixel-wide
		// screen the cover shrinks to 540 pixels.
		double progPercent = (double) (levelProgress) / (double) (levelsTot);
		progressCoverRelativeLayout.getLayoutParams().width = (int) (screenWidth - (screenWidth * progPercent));
		touchable = false;
		nextQuestion();
	}

	/**
	 * For each gap, picks the note value whose expected length is nearest, returns those values
	 * and adds each signed error to differences. With a 600 ms crotchet, a 310 ms gap is 10 ms
	 * from slot 8 (300 ms), 160 ms from slot 16 and 290 ms from slot 4, so value 8 is chosen with
	 * an error of -10. On a tie the lower index is kept, because only a strictly smaller
	 * difference replaces the best.
	 */
	private ArrayList<Integer> calculateNotes() {
		int crot = crochetTime;
		// Expected duration per note value, indexed by that value; unused slots never match
		int[] targetTimes = { Integer.MIN_VALUE, crot * 4, crot * 2,
				(int) Math.round((crot * 1.5)), crot, Integer.MIN_VALUE,
				Integer.MIN_VALUE, Integer.MIN_VALUE, crot / 2,
				Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
				Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
				Integer.MIN_VALUE, crot / 4 };
		ArrayList<Integer> noteTypes = new ArrayList<Integer>();
		for (int i : playedDurs) {
			int closest = Integer.MAX_VALUE, closestPos = 0, closestNotPos = 0;
			for (int j = 0; j < targetTimes.length; j++) {
				int diff = Math.abs(targetTimes[j] - i);
				if (diff < closest) {
					closest = diff;
					closestPos = j;
					closestNotPos = (targetTimes[j] - i);
				}
			}
			differences.add(closestNotPos);
			noteTypes.add(closestPos);
		}
		return noteTypes;
	}

}
