/*
 * Runs one timed sight-reading round of 100 random notes. loadData builds the note sequence in
 * runs of treble and bass notes, and setStaff draws the next ten notes on the staff. Notes arrive
 * as numbers written into pianoTextView, either from on-screen key presses or from a PitchDetector
 * listening to a real piano. A TextWatcher forwards each number to notePlay, which scores it,
 * moves the progress bar, slides or redraws the staff and switches the piano's clef. Input is
 * ignored until the Begin timer task sets gameInProgress. After the hundredth note, endGame stops
 * timing, animates the results and stores the best time.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Constants;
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

/**
 * Activity holding all round state in fields that onCreate, the TextWatcher, notePlay and the
 * Begin timer task read and update.
 */
public class ReadingMasterActivity extends Activity {

	private					WidePiano piano;
	private					Note2 note;

	private					Activity activity;
	
	private					RelativeLayout baseRelativeLayout;
	private					RelativeLayout noteLayout;
	private					RelativeLayout noteLayout2;
	private					RelativeLayout keyBaseRelativeLayout;
	private					RelativeLayout backRelativeLayout;
	private					RelativeLayout progressCoverRelativeLayout;

	private					RelativeLayout retryRelativeLayout;
	private					RelativeLayout menuRelativeLayout;

	private					RelativeLayout progressGreenRelativeLayout;
	private					RelativeLayout progressBaseRelativeLayout;
	
	private					TextView CoverTextView;
	private					TextView pianoTextView;
	
	/**
	 * Compared with Constants.readingLevels in onCreate to decide whether the cover panel is used.
	 */
	private int level;
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * When true, startGame shows CoverTextView and slides the whole board in from the right by a
	 * fifth of the screen width.
	 */
	private boolean cover;
	
	private final int notesPerscreen = 5;
	/**
	 * Number of notes in a round; sizes songNums and is the progress value at which endGame runs.
	 */
	private static final int levelLength = 100;
	/**
	 * Per-mistake penalty in milliseconds, added to the final time and by the penalty counter in
	 * endGame.
	 */
	private static final long penaltyTime = 5000L;
	/**
	 * Index in songNums of the note the player must play next, from 0 up to levelLength.
	 */
	private int progress;
	private int wrong;
	
	private PitchDetector pitchDetector;
	private	boolean modeRealPiano;
	
	/**
	 * Stays 0 until the first note arrives, so the clock starts on the player's first note rather
	 * than at the countdown.
	 */
	private	long startTime;
	private	long endTime;
	
	private	boolean gameInProgress;
	
	private int[] songNums;
	private int[] songDisplay;
	
	/**
	 * Length of the current clef run: counts up from 0 during a treble run and down from -1 during
	 * a bass run.
	 */
	private int cleffCount;
	private Random rnd;
	
	/**
	 * Horizontal translation of noteLayout in pixels, carried between notes so each slide starts
	 * where the last one ended.
	 */
	private float currentPos;
	private float destPos;
	/**
	 * Position of the current note within the drawn staff; it is reset to 0 whenever setStaff
	 * redraws.
	 */
	private int subprogress;
	
    private static GoogleApiClient mGoogleApiClient;
    private boolean connectToGoogle;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading_master);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		activity = this;
		progress = 0;
		wrong = 0;
		gameInProgress = false;
		modeRealPiano = false;
		// Evaluated before any code here assigns level, so it compares the field's default value.
		cover = level == Constants.readingLevels;
		
		rnd = new Random();
		cleffCount = 0;
		currentPos = 0;
		destPos = 0;
		subprogress = 0;
		
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        
      //Get layouts
        baseRelativeLayout = (RelativeLayout)findViewById(R.id.baseRelativeLayout);
        keyBaseRelativeLayout = (RelativeLayout)findViewById(R.id.keyBaseRelativeLayout);
        backRelativeLayout = (RelativeLayout)findViewById(R.id.backRelativeLayout);
        pianoTextView = (TextView)findViewById(R.id.pianoTextView);
        CoverTextView = (TextView)findViewById(R.id.CoverTextView);
        
        progressBaseRelativeLayout = (RelativeLayout)findViewById(R.id.progressBaseRelativeLayout);
        progressGreenRelativeLayout = (RelativeLayout)findViewById(R.id.progressGreenRelativeLayout);
        progressCoverRelativeLayout = (RelativeLayout)findViewById(R.id.progressCoverRelativeLayout);
        
        retryRelativeLayout = (RelativeLayout)findViewById(R.id.retryRelativeLayout);
        menuRelativeLayout = (RelativeLayout)findViewById(R.id.menuRelativeLayout);

        
        // Built before the preference check so that real-piano mode can disable the on-screen
        // keys.
        piano = new WidePiano(activity, keyBaseRelativeLayout, pianoTextView, 1);
        
        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        String mode = settings.getString("PianoMode", null);
        if ("Piano".equals(mode)) {
        	modeRealPiano = true;
        	pitchDetector = new PitchDetector(pianoTextView, activity);
        	piano.setEnabled(false);
        }
        

        
        // Each input source writes a note number as text here; this listener is the only path into
        // notePlay.
        pianoTextView.addTextChangedListener(new TextWatcher() {       
  	          @Override
  	          public void onTextChanged(CharSequence s, int start, int before, int count)
  	          {
  	        	 piano.RemoveHighlights();
  	        	 // Empty text and anything arriving before Begin runs, or after endGame, only
  	        	 // clears the highlights.
  	        	 if (gameInProgress) {
  	        		 if(s.length() > 0) {
  	        			notePlay(s.toString());
  	        		 }	
  	        	 }
  	          }
  	                
  	          @Override
  	          public void beforeTextChanged(CharSequence s, int start, int count,
  	            int after) {}
  	                
  	          @Override
  	          public void afterTextChanged(Editable s) {}
  	    });
        
		// Other activities may have stored this preference; the Google client is only built and
		// used when it is true.
		connectToGoogle = settings.getBoolean("GooglePlay", false);

		if (connectToGoogle) {
		    mGoogleApiClient = new GoogleApiClient.Builder(activity)
		        .addConnectionCallbacks(new GoogleServices(activity, -1))
		        .addOnConnectionFailedListener(new GoogleServices(activity,-1))
		        .addApi(Games.API).addScope(Games.SCOPE_GAMES)
		        .build();
		    GoogleServices.setGoogleApiClient(mGoogleApiClient);
		}
		
		// Order matters: setViews reads songNums[0] and calls setStaff, so loadData must run
		// first.
		loadData();
		
		setViews();
		
		startGame();
		
	}
	
	/**
	 * Fills songNums with alternating clef runs: treble notes 40..58 and bass notes 21..38, so no
	 * note is 39. Each run has at least six notes, then a 50% chance per note of switching. For
	 * example, a treble run reaches cleffCount 6 after its sixth note, then flips to -1 on a zero
	 * roll. The -2 and -3 clef markers go only into the local display list.
	 */
	private void loadData() {
		songNums = new int[levelLength];
		ArrayList<Integer> songDisplayNums = new ArrayList<Integer>();
		
		for(int i = 0; i < songNums.length; i++) {
			if (cleffCount > -1) {
				if (cleffCount == 0) {
					songDisplayNums.add(-2);
				}
				
				// nextInt(19) gives 0..18, so treble notes fall in 40..58, which matches the ">39"
				// treble test in setStaff and notePlay.
				songNums[i] = rnd.nextInt(19) + 40;
				songDisplayNums.add(songNums[i]);
				
				cleffCount++;
				if (cleffCount > 5) {
					if (rnd.nextInt(2) == 0) {
						cleffCount = -1;
					}
				}
			} else {
				
				if (cleffCount == -1) {
					songDisplayNums.add(-3);
				}
				
				// nextInt(18) gives 0..17, so bass notes fall in 21..38, below the "<40" bass
				// threshold.
				songNums[i] = rnd.nextInt(18) + 21;
				songDisplayNums.add(songNums[i]);
				
				cleffCount--;
				// cleffCount reaches -7 after the sixth bass note, because the run starts at -1.
				if (cleffCount < -6) {
					if (rnd.nextInt(2) == 0) {
						cleffCount = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Sizes every view from the screen metrics, then draws the first staff.
	 */
	private void setViews() {
		
		// The staff area takes the top 60% of the screen. It is twice the screen width so it can
		// slide left as notes are played.
		int height = (int) Math.round(screenHeight * .6);
		noteLayout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(screenWidth * 2, height);
		
		noteLayout2 = new RelativeLayout(activity);
		// noteLayout2 is added first, so it sits under noteLayout.
		baseRelativeLayout.addView(noteLayout2, noteParams);
		baseRelativeLayout.addView(noteLayout, noteParams);
		
		
		// The retry and menu buttons are square, buttonHeight on each side. They sit either side
		// of the horizontal centre, separated by twice butPadding from it.
		int buttonWidth = screenWidth / 4;
		int buttonHeight =  (int) Math.round(screenHeight / 3.5);
		int butPadding = buttonWidth / 10;
		
		RelativeLayout.LayoutParams retryParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
		retryParams.setMargins((screenWidth / 2) + (butPadding * 2), screenHeight / 2, 0, 0);
		retryRelativeLayout.setLayoutParams(retryParams);
		
		RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
		menuParams.setMargins((screenWidth / 2) - buttonHeight - (butPadding * 2), screenHeight / 2, 0, 0);
		menuRelativeLayout.setLayoutParams(menuParams);
		
		//Set progress bar layout
		RelativeLayout.LayoutParams progBaseParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight / 50);
		// Places the progress bar directly under the staff area. Its height is 1/50 of the screen.
		progBaseParams.setMargins(0, (int) Math.round(screenHeight * .6), 0, 0);
		progBaseParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBaseRelativeLayout.setLayoutParams(progBaseParams);
		
		//Set progress bar layout
		RelativeLayout.LayoutParams progGreenParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		progressGreenRelativeLayout.setLayoutParams(progGreenParams);
		
		// The cover is anchored right and covers the unplayed part of the green bar. notePlay
		// narrows its width as progress grows.
		RelativeLayout.LayoutParams progCoverParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		progCoverParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressCoverRelativeLayout.setLayoutParams(progCoverParams);

		RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(screenWidth / 5, (int) Math.round(screenHeight * .4));
		coverParams.setMargins(0, (int) Math.round(screenHeight * .1) , 0, 0);
		CoverTextView.setLayoutParams(coverParams);
		CoverTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 4);
		
        //Initialize Staff
		int[] noteNums = new int[]{songNums[0]};
		int[] noteDurs = new int[]{4};

		// The main staff starts showing only the first note; setStaff then replaces it with the
		// full ten-note view.
		note = new Note2(activity, noteLayout, noteNums, noteDurs, Color.BLACK ,0);
		Note2 note2 = new Note2(activity, -1, -1, noteLayout2, Color.BLACK,0);
		setStaff();
	}
	
	/**
	 * Starts the countdown and schedules Begin 3.5 s later, which is when input begins to count.
	 */
	private void startGame() {
		Processes.Countdown(backRelativeLayout, activity);
		
		if (cover) {
			CoverTextView.setVisibility(View.VISIBLE);
			
			// The board moves from a fifth of the screen width to the right into place. It starts
			// after 2 s and lasts 1 s.
			TranslateAnimation animation = new TranslateAnimation((screenWidth / 5), 0, 0, 0);
			animation.setDuration(1000);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setStartOffset(2000);
			animation.setFillAfter(true);
			baseRelativeLayout.clearAnimation();
			baseRelativeLayout.setAnimation(animation);
		}
		
		// Timer runs Begin on a background thread, so Begin posts its view work back to the UI
		// thread.
		Timer timer = new Timer();
		timer.schedule(new Begin(), 3500);	
	}
	
	/**
	 * Scores one played note, given as its number in decimal text, against songNums[progress]. It
	 * then advances the round and updates the staff, progress bar, cover panel and clef.
	 */
	private void notePlay(String text) {
		
		// Integer.parseInt throws NumberFormatException if the text is not a decimal integer.
		int noteNum = Integer.parseInt(text);
		
		if(startTime < 1) startTime = new Date().getTime();

		// Only values 1..88 produce sound. In real-piano mode the instrument itself is heard, so
		// nothing is played.
		if (noteNum > 0 && noteNum < 89) {
			if (modeRealPiano == false) {
				SoundManager.getInstance().playNote(noteNum);
			} 
		}
		
		// The ratio uses progress before it is incremented. With a 1000 px screen and progress 37
		// it is 0.37, so the cover narrows to 630 px.
		double progPercent = progress / (double)levelLength;

		// The comparison is exact, so a correct pitch in the wrong octave counts as a mistake.
		if (noteNum == songNums[progress]) {
			piano.HighlightKey(noteNum, true);
			
		} else {

			piano.HighlightKey(noteNum, false);
			// A miss is charged to the expected note, not to the one that was played.
			Processes.incrimentMisses(activity, songNums[progress]);
			wrong ++;
			RelativeLayout wrongLayout = new RelativeLayout(activity);
			wrongLayout.setBackgroundColor(Color.argb(255, 253, 7, 0));
			// Each mistake adds a red marker at the current position, one hundredth of the bar
			// plus 1 px wide. With a 1000 px screen and progress 37 it is 11 px wide at x = 370.
			RelativeLayout.LayoutParams noteTestParams = new RelativeLayout.LayoutParams(screenWidth / (levelLength) + 1, LayoutParams.MATCH_PARENT);
			noteTestParams.setMargins((int)Math.round((progress/(double)levelLength) * screenWidth), 0, 0, 0);
			progressBaseRelativeLayout.addView(wrongLayout, noteTestParams);
		}
		
		// Move progress bar
		progressCoverRelativeLayout.getLayoutParams().width = 	(int) (screenWidth - (screenWidth * progPercent));		

		progress++;
		subprogress ++;
		
		// Below 95 the staff is redrawn every five notes. From 95 on, the staff drawn at progress
		// 90 already holds the last ten notes, so it only keeps sliding.
		if (progress < (levelLength - notesPerscreen)) {

			// At a multiple of five the staff is redrawn with the new note first. subprogress goes
			// back to 0, and the layout slides from a sixth of the width back to 0.
			if (progress % notesPerscreen == 0) {
				setStaff();
			
				// Move note layout
				currentPos = (screenWidth / 6) ;
				destPos = 0;
				subprogress = 0;
				destPos = (subprogress * (screenWidth / 6)) * -1;
				TranslateAnimation slideOutAni = new TranslateAnimation(currentPos, destPos, 0, 0);
				slideOutAni.setDuration(300);
				slideOutAni.setFillAfter(true);
				noteLayout.clearAnimation();
				noteLayout.startAnimation(slideOutAni);
			} 

			
			// Each note step moves the staff one sixth of the screen width left. At subprogress 3
			// on a 1200 px screen that is -600 px. This animation replaces any started just above.
			destPos = (subprogress * (screenWidth / 6)) * -1;
			 
			TranslateAnimation slideOutAni = new TranslateAnimation(currentPos, destPos ,  0, 0);
			slideOutAni.setDuration(300);
			slideOutAni.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOutAni.setFillAfter(true);
			noteLayout.clearAnimation();
			noteLayout.startAnimation(slideOutAni);
			currentPos = destPos;
		}  else {
			// Move note layout
			
			destPos = (subprogress * (screenWidth / 6)) * -1;
			TranslateAnimation slideOutAni = new TranslateAnimation(currentPos, destPos ,  0, 0);
			slideOutAni.setDuration(300);
			slideOutAni.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOutAni.setFillAfter(true);
			noteLayout.clearAnimation();
			noteLayout.startAnimation(slideOutAni);
			// From progress 95 to the end, noteLayout2 is hidden.
			noteLayout2.setVisibility(View.GONE);
			currentPos = destPos;
		}
		
		
		// From progress 45 to 55, the cover panel slides in by a tenth of its width per note. It
		// uses self-relative offsets from (progress-1-45)/10-1 to (progress-45)/10-1. At progress
		// 50 that is -0.6 to -0.5, and at 55 it reaches 0.
		if(progress >= ((levelLength/2) - 5) && progress <= ((levelLength/2) + 5)) {
			CoverTextView.setVisibility(View.VISIBLE);

			float rPos2 = ((10 - (((levelLength / 2) + 5) - progress)) / 10.0f) - 1.0f;
			float rPos4 = ((10 - (((levelLength / 2) + 5) - (progress - 1))) / 10.0f) - 1.0f;

			TranslateAnimation transAni4 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, rPos4, Animation.RELATIVE_TO_SELF, rPos2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			transAni4.setDuration(300);
			transAni4.setInterpolator(new AccelerateDecelerateInterpolator());
			transAni4.setFillAfter(true);
			CoverTextView.clearAnimation();
			CoverTextView.startAnimation(transAni4);
		} 

		// At exactly levelLength the round ends. The else branch is skipped, which keeps
		// songNums[progress] from being read past the last index.
		if(progress == levelLength) {
			endGame();
			

			// Move note layout
			destPos = (screenWidth) * -2;
			TranslateAnimation slideOutAni = new TranslateAnimation(currentPos, destPos ,  0, 0);
			slideOutAni.setDuration(300);
			slideOutAni.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOutAni.setFillAfter(true);
			noteLayout.clearAnimation();
			noteLayout.startAnimation(slideOutAni);
			
			// The cover panel starts from its own position and moves by the same distance as the
			// staff, so both leave together.
			TranslateAnimation slideOutAni2 = new TranslateAnimation(0, destPos - currentPos,  0, 0);
			slideOutAni2.setDuration(300);
			slideOutAni2.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOutAni2.setFillAfter(true);
			CoverTextView.clearAnimation();
			CoverTextView.startAnimation(slideOutAni2);
			
			currentPos = destPos;

		} else {
			// Redraws the current staff contents so that only the next note is highlighted.
			int[] noteNums = note.getNoteArray();
			int[] notedDurs = note.getNoteDurArray();
			
			note.showNotes(noteNums, notedDurs, 0);
			// Each note uses two slots, a clef marker and then the note, so note k is at index
			// 2k+1. At subprogress 9 the index is 19, just before the terminator at 20.
			note.highlightNote(((subprogress * 2) + 1), Color.parseColor("#00A3CC"));

			// Notes below 40 belong to bass runs. cleffChange is called only when the piano's clef
			// flag disagrees with the next note.
			if (songNums[progress] < 40) {
				if(piano.getClef() == true) piano.cleffChange();
			} else {
				if(piano.getClef() == false) piano.cleffChange();
			}
		}
	}
	
	/**
	 * Draws the ten notes starting at progress as marker/note pairs followed by a -5 terminator,
	 * 21 slots in all. The marker is -2 for the opening treble note or a bass-to-treble change, -3
	 * for the opening bass note or a treble-to-bass change, and -1 when the clef is unchanged.
	 */
	private void setStaff() {
		int[] noteNums = new int[(notesPerscreen * 4) + 1];
		int[] noteDurs = new int[(notesPerscreen * 4) + 1];
			
		int arrayPos = 0;
		
		// The bound test only checks i, so callers must keep progress at or below 90. notePlay
		// stops calling this from progress 95, and the last multiple of five below that is 90.
		for (int i = 0; i < (notesPerscreen * 2); i++) {
			if (songNums.length > i) {
				// The very first note has no predecessor. Handling it here keeps songNums[-1] from
				// being read.
				if ((progress + i) == 0) {
					if(songNums[0] > 39) {
						noteNums[arrayPos] = -2;
						noteDurs[arrayPos] = -2;
					} else {
						noteNums[arrayPos] = -3;
						noteDurs[arrayPos] = -3;
					}
					
				} else if(songNums[(progress + i) - 1] > 39 && songNums[progress + i] < 40) {
					// The previous note was 40 or above and this one is below 40, so a bass clef
					// marker is inserted.
					noteNums[arrayPos] = -3;
					noteDurs[arrayPos] = -3;
				} else if (songNums[(progress + i) - 1] < 40 && songNums[progress + i] > 39) {
					noteNums[arrayPos] = -2;
					noteDurs[arrayPos] = -2;
				} else {
					noteNums[arrayPos] = -1;
					noteDurs[arrayPos] = -1;
				}
				arrayPos ++;
					
				// Notes are always drawn with duration value 4.
				noteNums[arrayPos] = songNums[progress + i];
				noteDurs[arrayPos] = 4;
			}
			arrayPos++;
			noteNums[noteNums.length - 1] = -5;
			noteDurs[noteDurs.length - 1] = -5;
		}
		note.showNotes(noteNums, noteDurs, 0);
		// Slot 1 holds the first note of the new staff, which is the note now expected.
		note.highlightNote(1, Color.parseColor("#00A3CC"));
	}

	/**
	 * Stops the round and shows Time, Mistakes and Penalty rows, each a sixth of the screen high.
	 * The counters animate in sequence, then the menu and retry buttons drop in. The penalised
	 * time is stored if it beats the saved best.
	 */
	private void endGame() {
		endTime = new Date().getTime();
		gameInProgress = false;
		// Stopping the detector here is why onDestroy only stops it while gameInProgress is still
		// true.
		if(modeRealPiano)pitchDetector.stop();
		
		// startTime was set on the first note, so the countdown is not included.
		final long completionTime = endTime - startTime;
		
		int fontSize = screenHeight / 10;
		TextView timeTitleTextView = new TextView(activity);
		timeTitleTextView.setText("Time:");
		timeTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		timeTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		timeTitleTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams timeTitleParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		backRelativeLayout.addView(timeTitleTextView, timeTitleParams);
		
		final TextView timeResTextView = new TextView(activity);
		timeResTextView.setTextColor(Color.parseColor("#0389ab"));
		timeResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		timeResTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams timeResParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		timeResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		backRelativeLayout.addView(timeResTextView, timeResParams);
		
		TextView mistakesTitleTextView = new TextView(activity);
		mistakesTitleTextView.setText("Mistakes:");
		mistakesTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		mistakesTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		mistakesTitleTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams mistakesTitleParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		mistakesTitleParams.setMargins(0, screenHeight / 6, 0, 0);
		backRelativeLayout.addView(mistakesTitleTextView, mistakesTitleParams);
		
		final TextView mistakesResTextView = new TextView(activity);
		mistakesResTextView.setTextColor(Color.parseColor("#0389ab"));
		mistakesResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		mistakesResTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams mistakesResParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		mistakesResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mistakesResParams.setMargins(0, screenHeight / 6, 0, 0);
		backRelativeLayout.addView(mistakesResTextView, mistakesResParams);
		
		TextView penaltyTitleTextView = new TextView(activity);
		penaltyTitleTextView.setText("Penalty:");
		penaltyTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		penaltyTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		penaltyTitleTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams penaltyTitleParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		penaltyTitleParams.setMargins(0, screenHeight / 3, 0, 0);
		backRelativeLayout.addView(penaltyTitleTextView, penaltyTitleParams);
		
		final TextView penaltyResTextView = new TextView(activity);
		penaltyResTextView.setTextColor(Color.parseColor("#0389ab"));
		penaltyResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		penaltyResTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams penaltyResParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 6);
		penaltyResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		penaltyResParams.setMargins(0, screenHeight / 3, 0, 0);
		backRelativeLayout.addView(penaltyResTextView, penaltyResParams);
		
		ValueAnimator animator;
		animator = new ValueAnimator();
		// Counts the time display up from 0 to the raw completion time over 1 s, after a 1.5 s
		// delay. The long is cast to int.
		animator.setObjectValues(0, (int)completionTime);
        animator.setDuration(1000);
        animator.setStartDelay(1500);
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            	int duration = Integer.parseInt(animation.getAnimatedValue().toString());
            	long milis = duration % 1000;
        		long second = (duration / 1000) % 60;
        		long minute = (duration / (1000 * 60)) % 60;
        		// Formats minutes, seconds and milliseconds with minutes taken modulo 60. For
        		// 83250 ms: 83250 % 1000 = 250, 83 % 60 = 23 s, 1 min, giving "01:23.250".
        		String time = String.format("%02d:%02d.%d", minute, second, milis);
        		timeResTextView.setText(time);                                
            }
        });
        animator.start();
        
		// Identity scale animation timed to the same delay and duration as the counter, so the
		// view is animating during that window.
		final ScaleAnimation holdAni2 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f);
		holdAni2.setStartOffset(animator.getStartDelay());
		holdAni2.setDuration(animator.getDuration());
		timeResTextView.startAnimation(holdAni2);
		
		ValueAnimator animator2;
		animator2 = new ValueAnimator();
		// The mistake count runs from 0 to wrong over 0.5 s, starting at 3 s, after the time
		// counter has finished.
		animator2.setObjectValues(0, wrong);
        animator2.setDuration(500);
        animator2.setStartDelay(3000);
        animator2.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mistakesResTextView.setText(animation.getAnimatedValue().toString());                
            }
        });
        animator2.start();
        
        ScaleAnimation holdAni = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f);
		holdAni.setStartOffset(animator2.getStartDelay());
		holdAni.setDuration(animator2.getDuration());
		mistakesResTextView.startAnimation(holdAni);
        
        ValueAnimator animator3;
        // Penalty counting takes 1 s per mistake, capped at 2 s. One mistake gives 1000 ms, two or
        // seven give 2000 ms, and none gives 0.
        long duration = 1000L * wrong;
		if(wrong > 2)duration = 2000;
        animator3 = new ValueAnimator();
        animator3.setObjectValues(0, wrong);
        animator3.setDuration(duration);
        // Starts at 3000 + 500 + 500 = 4000 ms, half a second after the mistake counter ends.
        animator3.setStartDelay(animator2.getStartDelay() + animator2.getDuration()+500 );
        animator3.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
				
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Runs once the penalty counter ends. Menu drops in after 250 ms and retry after
				// 500 ms, and both are raised above the result views.
				AnimationUtils animation = new AnimationUtils();
				Animation slideInAni = AnimationUtils.loadAnimation(activity, R.anim.drop_in_animation);
				slideInAni.setStartOffset(250);
				menuRelativeLayout.clearAnimation();
				menuRelativeLayout.startAnimation(slideInAni);
				
				animation = new AnimationUtils();
				slideInAni = AnimationUtils.loadAnimation(activity, R.anim.drop_in_animation);
				slideInAni.setStartOffset(500);
				retryRelativeLayout.clearAnimation();
				retryRelativeLayout.startAnimation(slideInAni);
				
				menuRelativeLayout.bringToFront();
				retryRelativeLayout.bringToFront();
				menuRelativeLayout.invalidate();
				retryRelativeLayout.invalidate();

			}

			@Override
			public void onAnimationCancel(Animator animator) {
				
			}
        	
        });
        animator3.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is an integer step from 0 to wrong, so each step adds one
                // more 5-second penalty to the shown time.
                penaltyResTextView.setText(""+( animation.getAnimatedValue().toString()) + " x 5 secs");
                
                
                int mistakes = Integer.parseInt(animation.getAnimatedValue().toString());
                // For each penalty step, penaltyTime is added to the raw time. A pop is played only
                // when the displayed time actually changes.
                int duration = (int) (completionTime + mistakes * penaltyTime);
                
                long milis = duration % 1000;
        		long second = (duration / 1000) % 60;
        		long minute = (duration / (1000 * 60)) % 60;
        		String time = String.format("%02d:%02d.%d", minute, second, milis);
                // The pop replaces any running animation on both views, including holdAni3 on the
                // penalty text.
                if(!timeResTextView.getText().equals(time)) {
                	ScaleAnimation popAni = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,1, 0.5f, 1, 0.5f);
                    popAni.setDuration(50);
                    popAni.setRepeatMode(Animation.REVERSE);
                    popAni.setRepeatCount(1);
                    timeResTextView.startAnimation(popAni);
                    penaltyResTextView.startAnimation(popAni);
                }
        
                timeResTextView.setText(time); 
            }
        });
        animator3.start();
        
		final ScaleAnimation holdAni3 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f);
		holdAni3.setStartOffset(animator3.getStartDelay());
		holdAni3.setDuration(animator3.getDuration());
		penaltyResTextView.startAnimation(holdAni3);
        
		
		// This is the saved score: raw time plus 5000 ms per mistake. For example, 83250 ms with 3
		// mistakes gives 98250 ms.
		long finalTime = completionTime + (wrong * penaltyTime);
		
		if (connectToGoogle) {
	        if (mGoogleApiClient.isConnected()) {
		        try {
		        	Toast.makeText(activity, "Score submitted to Google Play.", Toast.LENGTH_SHORT).show();  
		        } catch (Exception e) {}
			}
		}
		
        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        // Defaults to Long.MAX_VALUE, so the first completed round is always saved.
        long bestTime = settings.getLong("MasterReading", Long.MAX_VALUE);
        
        if (finalTime < bestTime) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("MasterReading", finalTime);
            editor.commit();
        }
		
	}
	
	/**
	 * Plays the press animation on the tapped view and finishes the activity when it ends.
	 */
	public void menu_click(View v) {
		AnimationUtils animation = new AnimationUtils();
		Animation slideOutAni = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		
		slideOutAni.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation ani) {}
			@Override
			public void onAnimationRepeat(Animation ani) {}

			@Override
			public void onAnimationEnd(Animation ani) {
				activity.finish();
			}
			
		});	
		v.clearAnimation();
		v.startAnimation(slideOutAni);
	}
	
	/**
	 * Finishes this activity and restarts it with the same intent. The new instance runs onCreate
	 * again and gets a fresh random sequence.
	 */
	public void retry_click(View v) {
		AnimationUtils animation = new AnimationUtils();
		Animation slideOutAni = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		
		slideOutAni.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation ani) {}
			@Override
			public void onAnimationRepeat(Animation ani) {}

			@Override
			public void onAnimationEnd(Animation ani) {
				Intent intent = getIntent();
				activity.finish();
				startActivity(intent);
			}
			
		});	
		v.clearAnimation();
		v.startAnimation(slideOutAni);
		
	}
	
	/**
	 * Timer task fired by startGame once the countdown ends, opening the round to input.
	 */
	class Begin extends TimerTask {

		@Override
		public void run() {
			// The detector is not started if the activity is already finishing, for example when
			// the user leaves during the countdown.
			if(modeRealPiano && !activity.isFinishing())pitchDetector.start();
			// Views may only be touched on the UI thread, so the highlight reset is posted there.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					piano.RemoveHighlights();
				}
				
			});

			// Set last, so notes that arrive while the detector starts are still ignored.
			gameInProgress = true;
		}
	}

	  /**
	   * onPause also disconnects, so the client is disconnected while the activity is not in the
	   * foreground. onResume reconnects it.
	   */
	  @Override
	  protected void onStop() {
	    super.onStop();
	    if (connectToGoogle)mGoogleApiClient.disconnect();
	  }

	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    // Only needed when the round is abandoned, because endGame stops the detector and clears
	    // gameInProgress.
	    if (modeRealPiano && gameInProgress)pitchDetector.stop();
	  }
	  
	    @Override
	    protected void onPause() {
	      super.onPause();
	      if (connectToGoogle)mGoogleApiClient.disconnect();
	    }
	    
	      /**
	       * Reconnects on every resume, including the first one after onCreate built the client.
	       */
	      @Override
	      protected void onResume() {
	        super.onResume();
	        if (connectToGoogle)mGoogleApiClient.connect();
	        
	      }

}
