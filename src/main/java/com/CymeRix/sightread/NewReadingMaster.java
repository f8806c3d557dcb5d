/*
 * Runs a timed sight-reading drill. A random 300-note sequence is drawn on a staff that scrolls as
 * you play. Each note is played on the on-screen piano or, in real-piano mode, picked up by pitch
 * detection. Either way it arrives as text in pianoTextView, and notePlay scores it. onCreate
 * loads the notes, lays out the views and starts a countdown; 3.5 seconds later Begin starts the
 * timer bar and enables input. Every note played shortens countdownTime, more so when wrong,
 * restarts the bar with that duration and scrolls the staff by one slot. When a bar animation
 * finishes, endGame shows the number of correct notes, keeps the best score in preferences and may
 * submit it to Google Play.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.GoogleServices;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NewReadingMaster extends Activity {
	
	private Activity activity;
	
	private WidePiano piano;
	private PitchDetector pitchDetector;
	/**
	 * True when the saved "PianoMode" preference is "Piano". Input then comes from pitchDetector,
	 * and the on-screen keys are disabled and make no sound.
	 */
	private boolean modeRealPiano;
	private Note2 note;
	/**
	 * The generated sequence of expected note numbers, filled by loadData. Values of 40 and above
	 * use one clef and values below 40 the other.
	 */
	private int[] songNums;
	private int[] songDisplay;
	/**
	 * Duration in milliseconds of the next timer-bar run. It starts at longestTime and only ever
	 * decreases: by 30 per note, plus penaltyTime for a wrong one.
	 */
	private int countdownTime;
	private final static int longestTime = 5000;
	/**
	 * Gates the text watcher, so input only counts between Begin and endGame.
	 */
	private boolean gameInProgress;
	/**
	 * Index into songNums of the note the player must play next. Incremented once per input, right
	 * or wrong.
	 */
	private int progress;
	private final int notesPerscreen = 2;
	private Random rnd;
	/**
	 * Run counter used only while generating notes. Positive values count notes in the 40-and-up
	 * range, negative values count notes in the below-40 range, and 0 or -1 marks the start of a
	 * new run.
	 */
	private int cleffCount;
	private int level;
	private int subprogress;
	/**
	 * Number of inputs that matched the expected note. This is the score shown, saved and
	 * submitted at the end.
	 */
	private int corrects;
	private long endTime;
	private long startTime;
	private int wrong;
	
	private RelativeLayout baseRelativeLayout;
	private RelativeLayout keyBaseRelativeLayout;
	
	/**
	 * Static, so one client is shared by all instances. It is also handed to GoogleServices, and
	 * only built when the "GooglePlay" preference is on.
	 */
	private static GoogleApiClient mGoogleApiClient;
	private boolean connectToGoogle;
	
	private final static int levelLength = 300;
	
	private TextView pianoTextView;
	
	private RelativeLayout noteLayout;
	private RelativeLayout timerBaseRelativeLayout;
	private RelativeLayout timerRedRelativeLayout;
	private RelativeLayout backRelativeLayout;
	private RelativeLayout menuRelativeLayout;
	private RelativeLayout retryRelativeLayout;
	private RelativeLayout noteLayout2;
	private RelativeLayout timerLeftBlockRelativeLayout;
	private RelativeLayout timerRightBlockRelativeLayout;
	private int screenWidth;
	private int screenHeight;
	
	private float destPos;
	private float currentPos;
	
	/**
	 * Milliseconds taken off countdownTime for each wrong note, on top of the 30 taken for every
	 * note.
	 */
	private final static long penaltyTime = 300;
	
	private ImageView wrongImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_reading_master);
		
		// Keeps the display awake, because play may go on for a long time with no touch input.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Makes the hardware volume keys adjust the music stream used for note playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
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
		
		countdownTime = longestTime;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		backRelativeLayout = (RelativeLayout) findViewById(R.id.backRelativeLayout);
		
		pianoTextView = (TextView) findViewById(R.id.pianoTextView);
		timerBaseRelativeLayout = (RelativeLayout) findViewById(R.id.timerBaseRelativeLayout);
		timerRedRelativeLayout = (RelativeLayout) findViewById(R.id.timerRedRelativeLayout);
		
		
		retryRelativeLayout = (RelativeLayout) findViewById(R.id.retryRelativeLayout);
		menuRelativeLayout = (RelativeLayout) findViewById(R.id.menuRelativeLayout);
		
		timerLeftBlockRelativeLayout = (RelativeLayout) findViewById(R.id.timerLeftBlockRelativeLayout);
		timerRightBlockRelativeLayout = (RelativeLayout) findViewById(R.id.timerRightBlockRelativeLayout);
		
		
		wrongImageView = (ImageView) findViewById(R.id.wrongImageView);
		
		piano = new WidePiano(activity, keyBaseRelativeLayout, pianoTextView, 1);
		
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		String savedMode = settings.getString("PianoMode", null);
		// In real-piano mode the pitch detector reports into the same pianoTextView, so both input
		// sources are read by one watcher.
		if ("Piano".equals(savedMode)) {
			modeRealPiano = true;
			pitchDetector = new PitchDetector(pianoTextView, activity);
			piano.setEnabled(false);
		}
		
		// Every text change clears the key highlights. The change is scored only while a game is
		// running and the text is non-empty, which ignores clears to an empty string.
		pianoTextView.addTextChangedListener(new TextWatcher() {
			@Override
            public void onTextChanged(CharSequence s, int start, int before,
                          int count) {
				piano.RemoveHighlights();
                if (gameInProgress && s.length() > 0) {
                	notePlay(s.toString());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		connectToGoogle = settings.getBoolean("GooglePlay", false);
		if (connectToGoogle) {//Create Google Play Connection
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addConnectionCallbacks(new GoogleServices(activity, -1))
					.addOnConnectionFailedListener(new GoogleServices(activity, -1))
					.addApi(Games.API).addScope(Games.SCOPE_GAMES)
					.build();
			GoogleServices.setGoogleApiClient(mGoogleApiClient);
		}
		// Order matters. setViews reads songNums[0] and setStaff2 reads further entries, so
		// loadData must fill them first.
		loadData();
		setViews();
		startGame();
		
	}
	
	/**
	 * Builds levelLength random notes in alternating runs of the two ranges. The first run always
	 * uses 40..58 (nextInt(19)+40), and the other range is 21..38 (nextInt(18)+21). Each run has
	 * at least six notes. After the sixth, every further note has a coin-flip chance to end the
	 * run. For example, cleffCount climbs 1..6 over the first six notes, and a zero flip then sets
	 * it to -1, so the next note starts a low run.
	 */
	private void loadData() {
		songNums = new int[levelLength];
		ArrayList<Integer> songDisplayNums = new ArrayList<Integer>();
		for (int j = 0; j < songNums.length; j++) {
			// The -2 and -3 entries mark where each run begins.
			if (cleffCount > -1) {
				if (cleffCount == 0) {
					songDisplayNums.add(-2);
				}
				songNums[j] = rnd.nextInt(19) + 40; //40 up to 58
				songDisplayNums.add(songNums[j]);
				cleffCount++;
				if (cleffCount > 5) {
					if (rnd.nextInt(2) == 0) {
						cleffCount = -1;
					}
				}
			}
			else {
				
				if (cleffCount == -1) {
					songDisplayNums.add(-3);
				}
				songNums[j] = rnd.nextInt(18) + 21;
				songDisplayNums.add(songNums[j]);
				cleffCount--;
				// A low run starts at -1 and is decremented after each note. It therefore reaches
				// -7, and becomes eligible to switch back, after its sixth note.
				if (cleffCount < -6) {
					if (rnd.nextInt(2) == 0) {
						cleffCount = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Sizes every view from the screen dimensions. For example, on 1280x720: buttons are
	 * round(720/3.5)=206 px squares and the padding is 1280/4/10=32. Retry then sits at
	 * x=640+64=704 and menu at x=640-206-64=370, both at y=360.
	 */
	private void setViews() {
		
		//Setup
		int topHeight = (int) Math.round(screenHeight * .6);
		
		noteLayout = new RelativeLayout(activity);
		// The staff is a third wider than the screen, so notes can be drawn past the right edge
		// and slide into view.
		RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(
				(int) Math.round(screenWidth * 1.333333), topHeight);
		baseRelativeLayout.addView(noteLayout, noteParams);
		
		int buttonWidth = screenWidth / 4;
		int buttonHeight = (int) Math.round(screenHeight / 3.5);
		int butPadding = buttonWidth / 10;
				
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
		int xMargins = screenWidth / 2 + butPadding * 2;
		int yMargins = screenHeight / 2;
		params.setMargins(xMargins, yMargins, 0, 0);
		retryRelativeLayout.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
		xMargins = screenWidth / 2 - buttonHeight - butPadding * 2;
		params.setMargins(xMargins, yMargins, 0, 0);
		menuRelativeLayout.setLayoutParams(params);
		
		// The timer track is a thin strip, 1/50 of the screen height, placed at 60% height, right
		// under the staff area.
		params = new RelativeLayout.LayoutParams(screenWidth, screenHeight / 50);
		params.setMargins(0, (int) Math.round(screenHeight * .6), 0, 0);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		timerBaseRelativeLayout.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		timerRedRelativeLayout.setLayoutParams(params);
		
		// The two side blocks start at zero width; animateTimer resizes them each time the bar
		// restarts.
		params = new RelativeLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		timerLeftBlockRelativeLayout.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		timerRightBlockRelativeLayout.setLayoutParams(params);
		
		int[] intArrayNums = new int[1];
		intArrayNums[0] = songNums[0];
		int[] durArrayNums = new int[1];
		durArrayNums[0] = 4;
		
		// Note2 is created with only the first note and one duration. setStaff2 then replaces the
		// contents with the full 11-slot layout.
		note = new Note2(activity, noteLayout, intArrayNums, durArrayNums, Color.BLACK, 0);
		
		int wrongHeight = screenHeight / 5;
		RelativeLayout.LayoutParams wrongParams = new RelativeLayout.LayoutParams(wrongHeight,
				wrongHeight);
		wrongParams.setMargins(screenWidth / 2, wrongHeight, 0, 0);
		wrongImageView.setLayoutParams(wrongParams);
		
		setStaff2();
	}
	
	private void startGame() {
		Processes.Countdown(backRelativeLayout, activity);
		Timer timer = new Timer();
		// The 3500 ms delay covers the countdown animation. Begin runs on the Timer's background
		// thread, not the UI thread.
		timer.schedule(new Begin(), 3500);
	}
	
	/**
	 * Redraws the staff as 11 slots with notes in slots 1, 4, 7 and 10 and blanks (-1) elsewhere.
	 * Slot 4 always holds the expected note songNums[progress] and is highlighted. Slot 1 shows
	 * the previous note, and slots 7 and 10 show the next two. For example, with progress 5 the
	 * slots hold songNums[4], [5], [6] and [7].
	 */
	private void setStaff2() {
		int[] main = {-1, 0, -1, -1, 1, -1, -1, 2, -1, -1, 3};
		int[] nums = new int[main.length];
		int[] durs = new int[main.length];
		int loc = 0;
		if (progress > 0) {
			for (int i = 0; i < main.length; i++) {
				if (main[i] == -1) {
					nums[i] = -1;
					durs[i] = -1;
				}
				else {
					nums[i] = songNums[(loc - 1) + progress];
					durs[i] = 4;

					// A -2 or -3 clef marker goes into the blank slot just before a note whose
					// range differs from the note before it. The comparison reads
					// songNums[loc-2+progress], so it is only done once progress exceeds 2.
					if (progress > 2) {
						if (songNums[(loc - 1) + progress] >= 40 && songNums[(loc - 2) + progress] < 40) { //if new cleff
							nums[i - 1] = -2;
							durs[i - 1] = -2;
						}
						if (songNums[(loc - 1) + progress] < 40 && songNums[(loc - 2) + progress] >= 40) { //if new cleff
							nums[i - 1] = -3;
							durs[i - 1] = -3;
						}
					}
					loc++;
				}
			}
		}
		else {
			// On the first screen there is no previous note. Slot 1 stays blank, slots 4, 7 and 10
			// take songNums[0..2], and slot 0 gets the -2 marker, which matches the range the
			// first run always uses.
			for (int i = 0; i < main.length; i++) {
				if (main[i] > 0) {
					nums[i] = (songNums[progress + loc]);
					durs[i] = 4;
					loc++;
				}
				else {
					nums[i] = -1;
					durs[i] = -1;
				}
				if (i == 0) {
					nums[i] = -2;
					durs[i] = -2;
				}
			}
		}
		
		note.showNotes(nums, durs, 0);
		// Clearing the animation drops the filled-after slide from notePlay, so the layout snaps
		// back to its origin already showing the shifted notes.
		noteLayout.clearAnimation();
		note.highlightNote(4, Color.parseColor("#00A3CC"));
	}
	
	/**
	 * Restarts the timer bar. It scales horizontally from 0 to full width about its centre over
	 * countdownTime ms, and endGame runs when that animation ends. The bar's full width is
	 * proportional to the time left. For example, with countdownTime 4000 on a 1000 px screen:
	 * newWidth = round(1000*0.8) = 800, and each side block gets (1000-800)/2+1 = 101 px.
	 */
	private void animateTimer() {
		ScaleAnimation scaleAni = new ScaleAnimation(0F, 1F, 1F, 1F, Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF, .5F);
		scaleAni.setDuration(countdownTime);
		scaleAni.setFillAfter(true);
		scaleAni.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				endGame();
			}
		});
		timerRedRelativeLayout.startAnimation(scaleAni);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timerRedRelativeLayout.getLayoutParams();
		int newWidth = (int) Math.round(screenWidth * ((double) countdownTime / (double) longestTime));
		params.width = newWidth;
		
		params = (RelativeLayout.LayoutParams) timerLeftBlockRelativeLayout.getLayoutParams();
		params.width = Math.round((screenWidth - newWidth) / 2) + 1;
		params = (RelativeLayout.LayoutParams) timerRightBlockRelativeLayout.getLayoutParams();
		params.width = Math.round((screenWidth - newWidth) / 2) + 1;
	}
	
	/**
	 * Scores one input. The text must be a decimal integer, since Integer.parseInt throws on
	 * anything else. The note is compared with songNums[progress], which both counts it and
	 * adjusts the time. For example, from 5000 ms a wrong note leaves 5000-300-30 = 4670 and a
	 * right one leaves 4970.
	 */
	private void notePlay(String string) {
		
		int number = Integer.parseInt(string);
		
		wrongImageView.clearAnimation();
		wrongImageView.setVisibility(View.INVISIBLE);
		
		// startTime is only recorded for the first note, while it is still 0.
		if (startTime < 1) {
			startTime = new Date().getTime();
		}
		// Audio is limited to note numbers 1..88 and skipped in real-piano mode.
		if (number > 0 && number < 89 && modeRealPiano == false) {
			SoundManager.getInstance().playNote(number);
		}
		if (number == songNums[progress]) {
			piano.HighlightKey(number, true);
			corrects++;
		} else {
			piano.HighlightKey(number, false);
			// The miss is recorded against the expected note, not the one that was played.
			Processes.incrimentMisses(activity, songNums[progress]);
			wrong++;
			long calc = countdownTime - penaltyTime;
			countdownTime = (int) calc;
		}
		
		//Visual Animation
		countdownTime -= 30;
		animateTimer();
		
		// progress must advance before the slide starts, because the slide's end callback calls
		// setStaff2, which reads the new value.
		progress++;
		subprogress++;
		// Slides the staff left by 31% of the screen width in 300 ms, roughly one note spacing.
		// The view keeps that offset until setStaff2 clears it.
		TranslateAnimation trAni = new TranslateAnimation(0, (int) Math.round(screenWidth * -.31), 
				0, 0);
		trAni.setDuration(300);
		trAni.setFillAfter(true);
		trAni.setInterpolator(new AccelerateDecelerateInterpolator());
		trAni.setAnimationListener(new AnimationListener() {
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
		noteLayout.startAnimation(trAni);
		// Redraws the current note arrays and re-applies the slot-4 highlight, so the staff keeps
		// its highlight while it slides.
		note.showNotes(note.getNoteArray(), note.getNoteDurArray(), 0);
		note.highlightNote(4, Color.parseColor("#00A3CC"));
		
		
		//Slide the wrong marker along with the notes
		if (number != songNums[progress - 1]) {
			int difference = (int) Math.round(screenWidth * -.3);
			TranslateAnimation trAni2 = new TranslateAnimation(0, Math.round(difference), 
					0, 0);
			trAni2.setDuration(300);
			trAni2.setFillAfter(true);
			wrongImageView.startAnimation(trAni2);
		}
		
		// Switches the on-screen piano's clef to match the range of the next expected note. It
		// calls cleffChange only when getClef() disagrees, so the clef is never flipped twice.
		if (songNums[progress] < 40) {
			if (piano.getClef()) {
				piano.cleffChange();
			}
		} else {
			if (piano.getClef() == false) {
				piano.cleffChange();
			}
		}
		
	}
	
	private void setStaff() {
		int[] songPart = new int[9];
		int[] durPart = new int[9];
		int loc = 0;
		for (int i = 0; i < (notesPerscreen + 2); i++) {
			if (songNums.length > i) {
				if (progress + i == 0) { //If beginning of song
					if (songNums[0] > 39) {
						songPart[loc] = -2;
						durPart[loc] = -2;
					} else {
						songPart[loc] = -3;
						durPart[loc] = -3;
					}
				} else {
					if (songNums[progress + i - 1] > 39 && songNums[progress + i] < 40) { //if new cleff
						songPart[loc] = -3;
						durPart[loc] = -3;
					}
					else if (songNums[progress + i - 1] < 40 && songNums[progress + i] > 39) {
						songPart[loc] = -2;
						durPart[loc] = -2;
					} else {
						songPart[loc] = -1;
						durPart[loc] = -1;
					}
				}
				loc++;
				songPart[loc] = songNums[progress + i];
				durPart[loc] = 4;
			}
			loc++;
			songPart[songPart.length - 1] = -5;
			durPart[durPart.length - 1] = -5;
		}
		
		note.showNotes(songPart, durPart, 0);
		note.highlightNote(1, Color.parseColor("#00A3CC"));
	}
	
	/**
	 * Stops play and builds the results screen. It hides the staff, clears gameInProgress so later
	 * input is ignored, and stops pitch detection. It then adds two half-width labels, "Total:" on
	 * the left and the score on the right, each with text one sixth of the screen height.
	 */
	private void endGame() {
		noteLayout.clearAnimation();
		noteLayout.setVisibility(View.INVISIBLE);
		wrongImageView.clearAnimation();
		wrongImageView.setVisibility(View.INVISIBLE);
		gameInProgress = false;
		if (modeRealPiano) {
			pitchDetector.stop();
		}
		
		int textSize = screenHeight / 6;
		int constMarTop = Math.round(screenHeight / 6);
		
		TextView totalTitleTextView = new TextView(activity);
		totalTitleTextView.setText("Total:");
		totalTitleTextView.setTypeface(null, Typeface.BOLD);
		totalTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		totalTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		totalTitleTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams totalTitleParams = new RelativeLayout.LayoutParams(screenWidth / 2, 
				LayoutParams.WRAP_CONTENT);
		totalTitleParams.setMargins(0, constMarTop, 0, 0);
		backRelativeLayout.addView(totalTitleTextView, totalTitleParams);
		
		final TextView totalResTextView = new TextView(activity);
		totalResTextView.setTextColor(Color.parseColor("#0389ab"));
		totalResTextView.setTypeface(null, Typeface.BOLD);
		totalResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		totalResTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams totalResParams = new RelativeLayout.LayoutParams(screenWidth / 2, 
				LayoutParams.WRAP_CONTENT);
		totalResParams.setMargins(0, constMarTop, 0, 0);
		totalResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		backRelativeLayout.addView(totalResTextView, totalResParams);
		
		// Counts the shown total up from 0 to corrects over 1 s, after a 1.5 s delay, with a
		// decelerating curve. When the count ends, the menu and retry buttons drop in at 250 ms
		// and 500 ms offsets.
		ValueAnimator colorAnimation = new ValueAnimator();
		colorAnimation.setObjectValues(0, corrects);
		colorAnimation.setDuration(1000);
		colorAnimation.setStartDelay(1500);
		colorAnimation.setInterpolator(new DecelerateInterpolator(2));
		colorAnimation.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				AnimationUtils animationUtil = new AnimationUtils();
				Animation dropAni = animationUtil.loadAnimation(activity, R.anim.drop_in_animation);
				dropAni.setStartOffset(250);
				menuRelativeLayout.clearAnimation();
				menuRelativeLayout.startAnimation(dropAni);
				
				animationUtil = new AnimationUtils();
				Animation dropAniTop = animationUtil.loadAnimation(activity, R.anim.drop_in_animation);
				dropAniTop.setStartOffset(500);
				retryRelativeLayout.clearAnimation();
				retryRelativeLayout.startAnimation(dropAniTop);
				
				menuRelativeLayout.bringToFront();
				retryRelativeLayout.bringToFront();
				menuRelativeLayout.invalidate();
				retryRelativeLayout.invalidate();
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		colorAnimation.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				totalResTextView.setText(" " + animation.getAnimatedValue().toString());
			}
		});
		colorAnimation.start();
		
		// An identity scale that runs over the same delay and duration as the count. It changes no
		// size.
		ScaleAnimation holdAni = new ScaleAnimation(1, 1, 1, 1);
		holdAni.setStartOffset(colorAnimation.getStartDelay());
		holdAni.setDuration(colorAnimation.getDuration());
		totalResTextView.startAnimation(holdAni);
		
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		int currentTop = settings.getInt("MasterReadingInt", 0);
		// Only a higher score replaces the stored best under "MasterReadingInt".
		if (corrects > currentTop) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("MasterReadingInt", corrects);
			editor.commit();
		}
		
		//Submit to Google Play
		if (connectToGoogle && mGoogleApiClient.isConnected() == true) {
			try {
				Games.Achievements.unlock(mGoogleApiClient, "ACHIEVEMENT_ID_PLACEHOLDER");
				Games.Leaderboards.submitScore(mGoogleApiClient, "LEADERBOARD_ID_PLACEHOLDER", corrects);
				Toast.makeText(activity, "Score submitted to Google Play.", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				
			}
		}
		
	}
	
	/**
	 * Plays the press animation, then finishes the activity once it ends.
	 */
	public void menu_click(View v) {
		AnimationUtils animationUtil = new AnimationUtils();
		Animation pressAni = animationUtil.loadAnimation(activity, R.anim.press_animtion);
		pressAni.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				activity.finish();
			}
		});
		v.clearAnimation();
		v.startAnimation(pressAni);
		
	}
	
	/**
	 * Restarts the drill by finishing and relaunching this activity with its own intent, which
	 * regenerates the notes and resets all state in onCreate.
	 */
	public void retry_click(View v) {
		AnimationUtils animationUtil = new AnimationUtils();
		Animation pressAni = animationUtil.loadAnimation(activity, R.anim.press_animtion);
		pressAni.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent sportIntent = getIntent();
				activity.finish();
				startActivity(sportIntent);
			}
		});
		v.clearAnimation();
		v.startAnimation(pressAni);
	}
	
	/**
	 * Started 3.5 s after startGame. Pitch detection starts on the Timer thread. Highlight
	 * clearing and the first timer-bar run are posted to the UI thread, because they touch views.
	 */
	class Begin extends TimerTask {
		public void run() {
			if (modeRealPiano) {
				pitchDetector.start();
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					piano.RemoveHighlights();
					animateTimer();
				}
			});
			gameInProgress = true;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The client is disconnected in both onPause and onStop and reconnected in onResume, so it
		// is only connected while the activity is in the foreground.
		if (connectToGoogle) {
			mGoogleApiClient.disconnect();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (connectToGoogle) {
			mGoogleApiClient.disconnect();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (connectToGoogle) {
			mGoogleApiClient.connect();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// endGame already clears gameInProgress after stopping the detector, so this only stops a
		// detector still running mid-game.
		if (modeRealPiano && gameInProgress) {
			gameInProgress = false;
			pitchDetector.stop();
		}
	}

}
