/*
 * Runs a timed sight-reading test: a random sequence of treble and bass notes scrolls across a
 * staff, and each key number that reaches pianoTextView is scored against the current note. That
 * number comes from the on-screen WidePiano or, in "Piano" mode, from the PitchDetector. onCreate
 * builds the sequence (loadData), sizes the views (setViews) and starts a countdown (startGame).
 * After 3.5 seconds Begin runs a 30-second CountDownTimer that drives the timer bar and calls
 * endGame when it runs out. notePlay advances progress and animates the staff, and the animation's
 * end redraws it via setStaff2; a new best correct count is saved to preferences and pushed to the
 * home-screen widget.
 */
package com.CymeRix.Widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.Things.WidePiano;
import com.CymeRix.sightread.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Launched by the widget's click intent set in setWidget and relaunched by retry_click; each
 * instance plays one test.
 */
public class TestWidgetActivity extends Activity {

	/**
	 * Display size in pixels, read once in onCreate; view sizes and animation distances below are
	 * fractions of these.
	 */
	private int screenWidth;
	private int screenHeight;
	
	private Activity activity;
	/**
	 * Index in songNums of the note the player must play next; notePlay compares against it and
	 * then increments it whether the answer was right or wrong.
	 */
	private int progress;
	/**
	 * The generated note numbers, compared directly with the number text that arrives in
	 * pianoTextView; values of 40 and above are treble, values below 40 are bass.
	 */
	private int[] songNums;
	private int[] songDisplay;
	private WidePiano piano;
	private Note2 note;
	private RelativeLayout noteLayout;
	private RelativeLayout baseRelativeLayout;
	private RelativeLayout keyBaseRelativeLayout;
	private RelativeLayout backRelativeLayout;
	private TextView pianoTextView;
	private RelativeLayout retryRelativeLayout;
	private RelativeLayout timerBaseRelativeLayout;
	private RelativeLayout timerRedRelativeLayout;
	private RelativeLayout timerLeftBlockRelativeLayout;
	private RelativeLayout timerRightBlockRelativeLayout;
	/**
	 * True only while the timed run is active; the TextWatcher ignores key presses before Begin
	 * sets it and after endGame clears it.
	 */
	private boolean gameInProgress;
	private boolean modeRealPiano;
	private Random rnd;
	/**
	 * Run counter for loadData: zero or positive while generating treble notes, negative while
	 * generating bass.
	 */
	private int cleffCount;
	private float currentPos;
	private float destPos;
	private final int notesPerscreen = 2;
	private RelativeLayout noteLayout2;
	/**
	 * Correct answers in this run; this is the score shown and saved.
	 */
	private int corrects;
	/**
	 * Test length in milliseconds, used by the CountDownTimer, the title text and the timer-bar
	 * fraction.
	 */
	private static int runTime = 30000;
	private ImageView wrongImageView;
	private TextView titleTextView;
	private PitchDetector pitchDetector;
	private static final int levelLength = 300;
	private int level;
	private int wrong;
	private int subprogress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_widget);

		// Keeps the screen on during the test and lets the volume keys adjust the music stream
		// that the note sounds use.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		
		activity = this;
		progress = 0;
		wrong = 0;
		gameInProgress = false;
		modeRealPiano = false;
		rnd = new Random();
		cleffCount = 0;
		currentPos = 0;
		destPos = 0;
		subprogress = 0;

		corrects = 0;

		// Get Screen Measurements
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		backRelativeLayout = (RelativeLayout) findViewById(R.id.backRelativeLayout);
		pianoTextView = (TextView) findViewById(R.id.pianoTextView);
		timerBaseRelativeLayout = (RelativeLayout) findViewById(R.id.timerBaseRelativeLayout);
		timerRedRelativeLayout = (RelativeLayout) findViewById(R.id.timerRedRelativeLayout);
		retryRelativeLayout = (RelativeLayout) findViewById(R.id.retryRelativeLayout);
		timerLeftBlockRelativeLayout = (RelativeLayout) findViewById(R.id.timerLeftBlockRelativeLayout);
		timerRightBlockRelativeLayout = (RelativeLayout) findViewById(R.id.timerRightBlockRelativeLayout);
		wrongImageView = (ImageView) findViewById(R.id.wrongImageView);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		
		// Shows the full run length before the game starts, e.g. 30000 ms as "30.00".
		titleTextView.setText(String.format("%.2f", runTime / 1000.0));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 10); 

		// Load view pieces
		piano = new WidePiano(activity, keyBaseRelativeLayout, pianoTextView, 1);

		// Check user settings to see whether or not to load a real piano or
		// recorded piano keys
		SharedPreferences settings = activity.getSharedPreferences(
				"UserPrefs", 0);
		String result = settings.getString("PianoMode", null);
		// No "PianoMode" yet (the widget tapped before the app's first run): the on-screen piano.
		if ("Piano".equals(result)) {
			// In real-piano mode the detector writes detected notes into pianoTextView and the
			// on-screen keys are disabled, so both input modes reach notePlay through the same
			// TextWatcher.
			modeRealPiano = true;
			pitchDetector = new PitchDetector(pianoTextView, activity);
			piano.setEnabled(false);

		}

		// pianoTextView is the single input channel: each text change clears key highlights, and
		// non-empty text during a run is scored as a note number.
		pianoTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				piano.RemoveHighlights();
				if (gameInProgress) {
					// Empty text is skipped because notePlay parses the text as an integer.
					if (s.length() > 0)
						notePlay(s.toString());
				}
			}
		});

		// And populate views with content
		loadData();
		// Order matters: setViews reads songNums[0] and setStaff2 reads further entries, so
		// loadData must run first.
		setViews();
		startGame();
	}

	/**
	 * Fills songNums with levelLength random notes grouped in runs by clef. Treble notes are 40 to
	 * 58 (nextInt(19) + 40) and bass notes 21 to 38 (nextInt(18) + 21), so the value 40 alone
	 * tells which clef a note belongs to. A run must reach 11 notes before each further note has a
	 * one-in-two chance of ending it. The first run is treble because onCreate sets cleffCount to
	 * 0.
	 */
	private void loadData() {
		songNums = new int[levelLength];
		ArrayList<Integer> songDisplayNums = new ArrayList<Integer>();
		for (int i = 0; i < songNums.length; i++) {
			if (cleffCount > -1) {
				//Treble Clef
				if (cleffCount == 0) {
					songDisplayNums.add(-2);
				}
				songNums[i] = rnd.nextInt(19) + 40;
				songDisplayNums.add(songNums[i]);
				cleffCount++;
				// Treble: cleffCount becomes 11 after the eleventh note, the first time it exceeds
				// 10; setting it to -1 starts a bass run on the next iteration.
				if (cleffCount > 10) {
					if (rnd.nextInt(2) == 0) {
						cleffCount = -1;
					}
				}
				
			} else {
				//Bass Clef
				if (cleffCount == -1) {
					songDisplayNums.add(-3);
				}
				songNums[i] = rnd.nextInt(18) + 21;
				songDisplayNums.add(songNums[i]);
				cleffCount--;
				// Bass: cleffCount starts at -1 and reaches -12 after the eleventh bass note, so
				// bass runs have the same minimum of 11; resetting to 0 resumes treble.
				if (cleffCount < -11) {
					if (rnd.nextInt(2) == 0) {
						cleffCount = 0;
					}
				}
			}
		}
	}

	private void setViews() {
		// Sizing
		int staffHeight = (int) Math.round(screenHeight * 0.6);
		LayoutParams params;

		// Scrolling Note view
		noteLayout = new RelativeLayout(activity);
		// The note layout is a third wider than the screen (1440 px on a 1080 px screen), leaving
		// room to the right of the visible area as notePlay shifts it left.
		params = new RelativeLayout.LayoutParams((int) Math.round(screenWidth * 1.333333),
				staffHeight);
		baseRelativeLayout.addView(noteLayout, params);

		// retry button placement
		int buttonSize = (screenWidth / 4);
		// The retry button size follows screen height, e.g. 1920 / 3.5 rounds to 549 px; it is
		// centred horizontally with its top at mid-screen.
		buttonSize = (int)Math.round(screenHeight / 3.5);
		int timeTextSize = buttonSize / 10;
		params = new RelativeLayout.LayoutParams(buttonSize,
				buttonSize);
		params.setMargins(screenWidth / 2 - buttonSize / 2,
				screenHeight / 2, 0, 0);
		retryRelativeLayout.setLayoutParams(params);

		// Timer Bar
		params = new RelativeLayout.LayoutParams(screenWidth,
				screenHeight / 50);
		// The timer bar, one fiftieth of screen height tall, sits at 60% of screen height,
		// directly under the staff.
		params.setMargins(0, (int) Math.round(screenHeight * 0.6), 0, 0);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		timerBaseRelativeLayout.setLayoutParams(params);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The red fill covers the whole bar; onTick scales it horizontally to show elapsed time.
		timerRedRelativeLayout.setLayoutParams(params);
		// Left Timer Block
		params = new RelativeLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		timerLeftBlockRelativeLayout.setLayoutParams(params);
		// Right Timer Block
		params = new RelativeLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		timerRightBlockRelativeLayout.setLayoutParams(params);

		// Initiate Note class to house note images
		int[] noteNums = new int[]{songNums[0]};
		int[] noteDurs = new int[]{4};
		note = new Note2(activity, noteLayout, noteNums,
				noteDurs, Color.BLACK, 0);
		
		// WrongImageView Setup
		int wrongImageSize = screenHeight / 5;
		params = new RelativeLayout.LayoutParams(wrongImageSize,
				wrongImageSize);
		// The wrong image's left edge is at screen centre, and its top is one image height down.
		params.setMargins(screenWidth / 2, wrongImageSize, 0, 0);
		wrongImageView.setLayoutParams(params);
		
		// Set Notes in place
		setStaff2();
	}

	private void startGame() {
		// Begin is scheduled 3.5 seconds after Processes.Countdown is called, on a java.util.Timer
		// thread.
		Processes.Countdown(backRelativeLayout, activity);
		Timer timer = new Timer();
		timer.schedule(new Begin(), 3500);
	}

	/**
	 * Runs on the Timer's background thread. It starts the pitch detector there and posts the
	 * CountDownTimer to the UI thread, because CountDownTimer needs a thread with a Looper and
	 * only that thread may touch views. It then sets gameInProgress, which lets the TextWatcher
	 * score key presses.
	 */
	class Begin extends TimerTask {
		@Override
		public void run() {
			if (modeRealPiano) {
				pitchDetector.start();
			}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						piano.RemoveHighlights();
						// Ticks every 10 ms for runTime ms and calls endGame when it runs out.
						new CountDownTimer(runTime, 10) {
							@Override
							public void onFinish() {
								endGame();
							}

							@Override
							public void onTick(long millisUntilFinished) {
								titleTextView.setText(String.format("%.2f", millisUntilFinished / 1000.0));
								// Animate the length change
								float scalePercentage = 1 - (float)millisUntilFinished / runTime;
								ScaleAnimation scaleAni = new ScaleAnimation(
										scalePercentage, scalePercentage, 1f, 1f, Animation.RELATIVE_TO_SELF, 0f,
										Animation.RELATIVE_TO_SELF, 0f);
								scaleAni.setDuration(0);
								timerRedRelativeLayout.clearAnimation();
								timerRedRelativeLayout.startAnimation(scaleAni);
							}

						}.start();
					}
				});
				gameInProgress = true;
			}
	}

	/**
	 * Redraws the staff around progress as 11 slots: -1 is an empty slot, -2 a treble clef, -3 a
	 * bass clef, and any other value a note of duration 4. The template data marks note slots at
	 * indexes 1, 4, 7 and 10. The current note always lands on slot 4, which is highlighted.
	 * notePlay calls this when its scroll animation ends.
	 */
	private void setStaff2() {

		int loc = 0;
		int[] data = new int[] { -1, 0, -1, -1, 1, -1, -1, 2, -1, -1, 3 };
		int[] tempStaffPrint = new int[data.length];
		int[] tempNoteDurs = new int[data.length];

		if (progress > 0) {
			for (int i = 0; i < data.length; i++) {
				if (data[i] == -1) {
					tempStaffPrint[i] = -1;
					tempNoteDurs[i] = -1;
				} else {
					// After the first answer, slots 1, 4, 7 and 10 hold songNums[progress - 1] to
					// songNums[progress + 2]: the note just played, the current one and the next
					// two. For example, progress 5 shows notes 4, 5, 6 and 7.
					tempStaffPrint[i] = songNums[loc + progress - 1];
					tempNoteDurs[i] = 4;
					
					// A clef marker goes in the empty slot before a note whose clef differs from
					// the previous note's, with 40 as the boundary. The guard keeps loc + progress
					// - 2 from going negative, so no marker is drawn while progress is 1 or 2.
					if (progress > 2) {
						if (songNums[loc + progress - 1] >= 40 && songNums[loc + progress - 2] < 40) {
							tempStaffPrint[i - 1] = -2;
							tempNoteDurs[i - 1] = -2;
						} else if (songNums[loc + progress - 1] < 40 && songNums[loc + progress - 2] >= 40) {
							tempStaffPrint[i - 1] = -3;
							tempNoteDurs[i - 1] = -3;
						}
					}
					//end to beginning progression	
					loc++;
				}
			}
		} else {
			for (int i = 0; i < data.length; i++) {
				// Before the first answer there is no previous note, so slot 1 (data value 0)
				// stays empty and slots 4, 7 and 10 show songNums[0] to songNums[2].
				if (data[i] > 0) {
					tempStaffPrint[i] = songNums[loc + progress];
					tempNoteDurs[i] = 4;
					loc++;
					
				} else {
					tempStaffPrint[i] = -1;
					tempNoteDurs[i] = -1;
				}
				//Begin Clef
				if (i == 0) {
					// Slot 0 opens with the treble clef, matching loadData, whose first run is
					// treble.
					tempStaffPrint[i] = -2;
					tempNoteDurs[i] = -2;
				}
			}
			//beginning to end progression
		}
		
		note.showNotes(tempStaffPrint, tempNoteDurs, 0);
		// Removing notePlay's fill-after translation returns the layout to its start position, now
		// showing notes advanced by one.
		noteLayout.clearAnimation();
		note.highlightNote(4, Color.parseColor("#00A3CC"));
	}
	
	/**
	 * Scores one key number against songNums[progress], advances progress, and starts the scroll
	 * that ends in setStaff2. s must be a decimal integer, or parseInt throws
	 * NumberFormatException.
	 */
	private void notePlay(String s) {
		int num = Integer.parseInt(s);
		wrongImageView.clearAnimation();
		wrongImageView.setVisibility(View.INVISIBLE);
		// Only on-screen presses play a sample, and only for numbers 1 to 88.
		if (num > 0 && num < 89 && !modeRealPiano) {
			SoundManager.getInstance().playNote(num);
		}
		if (num == songNums[progress]) {
			piano.HighlightKey(num, true);
			corrects++;
		} else {
			piano.HighlightKey(num, false);
			// A miss is recorded against the expected note, not the one played.
			Processes.incrimentMisses(activity, songNums[progress]);
			wrong++;
		}
		progress++;
		subprogress++;
		TranslateAnimation transAni;
		// Slides the staff left by 31% of screen width in 300 ms, e.g. 335 px on a 1080 px screen;
		// fill-after holds it there until setStaff2 redraws and clears it.
		transAni = new TranslateAnimation(
				0,
				(int)Math.round(screenWidth * -.31),
				0, 0);
		transAni.setDuration(300);
		transAni.setFillAfter(true);
		transAni.setInterpolator(new AccelerateDecelerateInterpolator());
		transAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setStaff2();
			}
		});
		noteLayout.startAnimation(transAni);
		// Note swapping to help with animation
		note.showNotes(note.getNoteArray(), note.getNoteDurArray(), 0);
		note.highlightNote(4, Color.parseColor("#00A3CC"));

		// progress has already advanced, so progress - 1 is the note just judged; on a miss the
		// wrong image slides left by 30% of screen width.
		if (num != songNums[progress - 1]) {
			transAni = new TranslateAnimation(
					0,
					(int)Math.round(screenWidth * -.3),
					0, 0);
			transAni.setDuration(300);
			transAni.setFillAfter(true);
			wrongImageView.startAnimation(transAni);
		}
		// Sets the on-screen piano's clef for the next note, so that getClef() is false for notes
		// below 40 and true for 40 and above; cleffChange is called only when the current clef
		// differs.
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
	
	/**
	 * Builds a 9-slot staff in pairs: for each of notesPerscreen + 2 = 4 notes, slot j gets a clef
	 * marker and slot j + 1 the note, so notes fall on slots 1, 3, 5 and 7. The marker is -2 or -3
	 * where the clef changes from the previous note and -1 otherwise; the very first note takes
	 * its clef from songNums[0], with 40 as the boundary. Slot 8 is set to -5 on every pass, and
	 * slot 1 is highlighted.
	 */
	private void setStaff() {
		
		// Expanded Notes with cleff changes and breaths
		int loc = 0;
		int[] tempStaffPrint = new int[9];
		int[] tempNoteDurs = new int[9];
		int j = 0;

		for (int i = 0; i < notesPerscreen + 2; i++) {
			// Cleff Change
			if (songNums.length > i) {
				if (progress + i == 0) {

					if (songNums[0] > 39) {
						tempStaffPrint[j] = -2;
						tempNoteDurs[j] = -2;
					} else {
						tempStaffPrint[j] = -3;
						tempNoteDurs[j] = -3;
					}
					
				} else if (songNums[loc + progress - 1] > 39	&& songNums[loc + progress] < 40) {
					tempStaffPrint[j] = -3;
					tempNoteDurs[j] = -3;
				} else if (songNums[loc + progress - 1] < 40 && songNums[loc + progress] > 39) {
					tempStaffPrint[j] = -2;
					tempNoteDurs[j] = -2;
				} else {
					tempStaffPrint[j] = -1;
					tempNoteDurs[j] = -1;
				}
				j++;
				// Regular Note
				tempStaffPrint[j] = songNums[loc + progress];
				tempNoteDurs[j] = 4;
				loc++;
			}
			// Breath if needed
			j++;
			tempStaffPrint[tempStaffPrint.length - 1] = -5;
			tempNoteDurs[tempNoteDurs.length - 1] = -5;
		}
		
		note.showNotes(tempStaffPrint, tempNoteDurs, 0);
		note.highlightNote(1, Color.parseColor("#00A3CC"));
	}
	
	/**
	 * Ends a run: stops scoring input, stops the detector, slides in the retry button and shows
	 * the score.
	 */
	private void endGame() {
		
		gameInProgress = false;
		if (modeRealPiano) {
			pitchDetector.stop();
		}
		
		// retry button animation
		AnimationUtils animUtils = new AnimationUtils();
		Animation slideInAni = animUtils.loadAnimation(
				TestWidgetActivity.this, R.anim.drop_in_animation);
		// The retry button drops in after a 250 ms delay; bringToFront places it above its sibling
		// views.
		slideInAni.setStartOffset(250);
		retryRelativeLayout.clearAnimation();
		retryRelativeLayout.startAnimation(slideInAni);
		retryRelativeLayout.bringToFront();
		retryRelativeLayout.invalidate();
		
		SharedPreferences settings = activity.getSharedPreferences(
				"UserPrefs", 0);
		
		// Only a strictly higher count replaces the stored best (default 0), so a run with no
		// correct notes, or one that only ties the best, never writes or updates the widget.
		// commit writes to storage synchronously.
		if (corrects > settings.getInt("WidgetTestScore", 0)) {
			titleTextView.setText("New Top Score: " + corrects +"!");
			SharedPreferences.Editor editor = settings.edit();

			// set values
			editor.putInt("WidgetTestScore", corrects);
			// commit to storage
			editor.commit();
			setWidget();
		}
		else {
			titleTextView.setText("Score: " + corrects + "!");
		}
	}

	/**
	 * Pushes the new top score to every placed TestWidget instance. It sets the score text, draws
	 * the pianist images and makes a tap on the widget's base layout open this activity.
	 * updateAppWidget with a ComponentName applies the same RemoteViews to all instances of that
	 * provider.
	 */
	private void setWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.test_widget);
		ComponentName thisWidget = new ComponentName(this,
				TestWidget.class);
		
		remoteViews.setTextViewText(R.id.scoreTextView, "Top Score: " + corrects);

		draw_pianist(this, remoteViews);
		
		Intent configIntent = new Intent(this,
				TestWidgetActivity.class);
		PendingIntent configPendingIntent = PendingIntent
				.getActivity(this, 0, configIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.baseLinearLayout,
				configPendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}

	/**
	 * Sets nine image slots of the widget layout to the resource ids that Processes picks for each
	 * part of the customised pianist, based on the saved preferences.
	 */
	private void draw_pianist(Context context, RemoteViews rv) {
		SharedPreferences settings = context.getSharedPreferences(
				"UserPrefs", 0);
		rv.setImageViewResource(R.id.image1ImageView,
				Processes.getCustomLArm(settings));
		rv.setImageViewResource(R.id.image2ImageView,
				Processes.getCustomLLeg(settings));
		rv.setImageViewResource(R.id.image3ImageView,
				Processes.getCustomBody(settings));
		rv.setImageViewResource(R.id.image4ImageView,
				Processes.getCustomHead(settings));
		rv.setImageViewResource(R.id.image5ImageView,
				Processes.getCustomAcc1(settings));
		rv.setImageViewResource(R.id.image6ImageView,
				Processes.getCustomAcc2(settings));
		rv.setImageViewResource(R.id.image7ImageView,
				Processes.getCustomRArm(settings));
		rv.setImageViewResource(R.id.image8ImageView,
				Processes.getCustomRLeg(settings));
		rv.setImageViewResource(R.id.image9ImageView,
				Processes.getCustomPiano(settings));
	}
	
	/**
	 * Restarts the test when the press animation ends by finishing this activity and starting the
	 * same intent again, so the new instance generates a fresh note sequence and score.
	 */
	public void retry_click(View v) {
		AnimationUtils animUtils = new AnimationUtils();
		Animation pressAni = animUtils.loadAnimation(
				TestWidgetActivity.this, R.anim.press_animtion);
		pressAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {		
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = getIntent();
				activity.finish();
				startActivity(intent);
			}
		});
		v.clearAnimation();
		v.startAnimation(pressAni);

	}

	// The sounds are loaded on resume and released on pause: a retry's new test resumes after the old
	// one pauses but before it stops.
	@Override
	protected void onResume() {
		super.onResume();
		SoundManager.reinitialize(getApplicationContext());
		SoundManagerNewEffects.reinitialize(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This release pairs with reinitialize in onResume; notePlay's playNote depends on the
		// sounds being loaded while the activity is in the foreground.
		SoundManager.getInstance().release();
		SoundManagerNewEffects.getInstance().release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the detector if the activity is destroyed before a run reaches endGame.
		if (modeRealPiano)
			pitchDetector.stop();
	}

}
