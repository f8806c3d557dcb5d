/*
 * Runs a rhythm-tapping exercise on Android: each round picks a bar pattern, draws it twice, plays
 * a metronome click on every sounded note while highlighting it, then accepts taps on a pad or, in
 * piano mode, changes to a text view handed to the PitchDetector. Timer tasks schedule the clicks,
 * highlights and the point at which input opens, hopping to the UI thread for drawing, while the
 * shared flags touchable and gameInProgress gate both input and those callbacks. Once the taps for
 * a round are all in, gradeLevel scores the gaps between them, updates the progress dots and calls
 * nextQuestion again. After levelsTot rounds endGame plots every gap error as a marker on a bar,
 * adds a red average marker, and sets the grade that touchable_click shows.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class NewTimingActivity extends Activity {
	private ImageView touchToContImage;
	private RelativeLayout	NoteRelativeLayout,
							tapRelativeLayout,
							baseRelativeLayout,
							touchableRelativeLayout;
	private TextView		tapTextView,
							debugTextView;
	private Activity		activity;
	private int 	crochetTime,
					level,
					arrPosition,
					levelProgress,
					levelsTot,
					noteCount,
					beats,
					screenWidth,
					screenHeight,
					soundID,
					grade;
	private long	startTime;
	private boolean touchable,
					gameInProgress,
					modeRealPiano,
					gradeDone;
	/**
	 * Millisecond limits on the average gap error for grades 4, 3, 2 and 1; an average at or above
	 * cTime leaves grade 0.
	 */
	private final int  apTime 	= 20,
					   aTime 	= 30,
					   bTime 	= 65,
					   cTime 	= 100;
	private Random			 rnd;
	private Note2 			 note;
	private ProgressDots	 progressDots;
	private ArrayList<Long>  downTimes;
	/**
	 * One score per round: the mean absolute gap error in ms, with misses beyond 100 ms counted as
	 * 200.
	 */
	private ArrayList<Double> levelScores;
	private ArrayList<int[]> dursList;
	/**
	 * Offsets in ms of the sounded notes, measured so that the first scheduled event is at 0.
	 */
	private ArrayList<Integer> expectedTimes;
	private ArrayList<Integer> playedTimes;
	/**
	 * Signed, unclamped gap errors from every round, plotted by showMarkers at the end.
	 */
	private ArrayList<Integer> allPlayedTime;
	private AlphaAnimation 	fadeOutAni,
							fadeInAni;
	private SoundPool 	sp;
	private PitchDetector pitchDetector;

	/**
	 * Each row fills one bar: a positive value is a sounded note of that value (2, 4 or 8, timed
	 * by noteDurSetter as 1000, 500 or 250 ms) and a negative value is a rest of the same length,
	 * e.g. {8, 8, -4} lasts 250+250+500 = 1000 ms.
	 */
	public static final int LEVELSTWOBEATSDURS[][] = new int[][] 
			{{4, 4}, 
			 {8, 8, 8, 8}, 
			 {8, 8, 4}, 
			 {4, 8, 8}, 
			 {8, 8, -4},
			 {8, -8, 4},
			 {4, 8, -8}};
	
	public static final int LEVELSTWOBEATSTARG[][] = new int[][] 
			{{4, 4}, 
			 {8, 8, 8, 8}, 
			 {8, 8, 4}, 
			 {4, 8, 8}, 
			 {8, 8, -4},
			 {8, -8, 4},
			 {4, 8, -8}};
	
	public static final int LEVELSTWOTWOBEATSDURS[][] = new int[][] 
			{{4, 4, 4, 4}, 
			 {8, 8, 8, 8, 2}, 
			 {4, 4, 2}, 
			 {4, 8, 8, 4, 8, 8}, 
			 {4, 8, 8, 2},
			 {4, 8, 8, 8, 8, 8, 8},
			 };
	
	public static final int LEVELSTHREEBEATSDURS[][] = new int[][] 
			{{4, 4, 4}, 
			 {4, -4, 4},
			 {4, 8, 8, 4},
			 {8, 8, 4, -4}, 
			 {2, 8, 8}, 
			 {4, 2}, 
			 {8, 8, -2}, 
			 {4, 8, -8, 4}, 
			 {-4, 4, -8, 8}};

	public static final int LEVELSTHREEBEATSTARG[][] = new int[][] 
			{{4, 4, 4}, 
			 {4, -4, 4},
			 {4, 8, 8, 4}, 
			 {8, 8, 4, -4}, 
			 {2, 8, 8}, 
			
			 {4, 2}, 
			 {8, 8, -2}, 
			 {4, 8, -8, 4}, 
			 {-4, 4, -8, 8}};
	
	public static final int LEVELSFOURBEATSDURS[][] = new int[][] 
			{{4, 4, 4, 4}, 
			 {4, 4, 8, 8, 4}, 
			 {4, 8, 8, 2}, 
			 {4, -4, 4, -4},
			 {8, 8, 8, 8, 8, 8, 4}, 
			 {2, 8, 8, -4}, 
			 {8, 8, 8, 8, 2}, 
			 {4, 8, 8, -4, 4}, 
			 {4, 4, -4, 4}};
	
	public static final int LEVELSFOURBEATSTARG[][] = new int[][] 
			{{4, 4, 4, 4}, 
			 {4, 4, 8, 8, 4}, 
			 {4, 8, 8, 2}, 
			 {4, -4, 4, -4},
			 {8, 8, 8, 8, 8, 8, 4}, 
			 {2, 8, 8, -4}, 
			 {8, 8, 8, 8, 2}, 
			 {4, 8, 8, -4, 4}, 
			 {4, 4, -4, 4}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_timing);
		
		// Defaults to level 1; the level indexes row level-1 of Constants.timingLessonLevelNotes,
		// which supplies the round count and the beats code.
		level = getIntent().getIntExtra("com.CymeRix.SightReader.level", 1);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity = this;
		downTimes = new ArrayList<Long>();
		noteCount = 4;
		beats = 4;
		levelsTot = Constants.timingLessonLevelNotes[level - 1][0];
		beats = Constants.timingLessonLevelNotes[level - 1][1];
		gameInProgress = false;
		dursList = new ArrayList<int[]>();
		startTime = new Date().getTime();
		modeRealPiano = false;
		gradeDone = false;
		rnd = new Random();
		crochetTime = 700;
		levelProgress = 0;
		// -1 matches no index, so the first pattern draw in nextQuestion always succeeds at once.
		arrPosition = -1;
		levelScores = new ArrayList<Double>();
		allPlayedTime = new ArrayList<Integer>();
		
		
		
		// The pad is dimmed to 0.3 alpha while input is closed and brought back by fadeInAni in
		// SetTouchable.
		fadeOutAni = new AlphaAnimation(1f, .3f);
		fadeOutAni.setDuration(500);
		fadeOutAni.setFillAfter(true);
		
		fadeInAni = new AlphaAnimation(.3f, 1f);
		fadeInAni.setDuration(500);
		fadeInAni.setFillAfter(true);
		
		sp = Processes.createSoundPool(sp);
		soundID = sp.load(activity, R.raw.metronome, 1);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		NoteRelativeLayout = 	(RelativeLayout) 
				  				findViewById(R.id.NoteRelativeLayout);
		tapRelativeLayout = 	(RelativeLayout) 
								findViewById(R.id.tapRelativeLayout);
		tapTextView = 			(TextView) 
								findViewById(R.id.tapTextView);
		debugTextView = 		(TextView) 
								findViewById(R.id.debugTextView);
		baseRelativeLayout = 	(RelativeLayout)
								findViewById(R.id.baseRelativeLayout);
		touchToContImage =		(ImageView)
								findViewById(R.id.touchToContImage);
		touchableRelativeLayout = 	(RelativeLayout)
									findViewById(R.id.touchableRelativeLayout);
		
		SharedPreferences settings = activity.getSharedPreferences(
				"UserPrefs", 0);
		String pianoMode = settings.getString("PianoMode", null);
		// Piano mode detects notes instead of taps, so the pad text is hidden and the mic
		// background is set up in setViews.
		if("Piano".equals(pianoMode)){
			modeRealPiano = true;
			pitchDetector = new PitchDetector(tapTextView, activity);
			tapTextView.setVisibility(View.INVISIBLE);
		}
		
		note = new Note2(activity, -1, -1, NoteRelativeLayout,
				Color.BLACK, 0);
		
		progressDots = new ProgressDots(activity, levelsTot, 
				baseRelativeLayout, false);
		progressDots.show();
		
		tapRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(touchable){
					// Only the down event counts as a tap; returning true consumes every touch on
					// the pad.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						tapClick(v);
						
					}
				}
				return true;
			}
		});
		
		if(!modeRealPiano){
			tapRelativeLayout.clearAnimation();
			tapRelativeLayout.startAnimation(fadeOutAni);
		}
		
		setViews();
		
		AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// With the music stream muted the game waits; onKeyDown starts it when volume-up is
		// pressed.
		if(volume > 0){
			startGame();
		}
		else{
			Toast.makeText(activity, "Please turn up the volume to begin", Toast.LENGTH_SHORT).show();			
		}
		
		touchToContImage.setVisibility(View.INVISIBLE);
		final AnimationDrawable mailAnimation =   (AnimationDrawable) touchToContImage.getBackground();
		// Posting defers start() until the view is attached, so the frame animation actually runs
		// while the image stays hidden until the end screen.
		touchToContImage.post(new Runnable() {
		    public void run() {
		    	if(mailAnimation != null){
		    		mailAnimation.start();
		    	}
		    }
		});

	}
	
	/**
	 * Begin fires 3500 ms later on a Timer thread, after the countdown shown by
	 * Processes.Countdown.
	 */
	private void startGame(){
		gameInProgress = true;
		Processes.Countdown(baseRelativeLayout, activity);
		Timer timer = new Timer();
		timer.schedule(new Begin(), 3500);
	}
	
	private void nextQuestion() {
		// Each call plays one round; the call after round levelsTot ends the game.
		if(levelProgress < levelsTot){
			levelProgress++;
			touchable = false;
			playedTimes = new ArrayList<Integer>();
			downTimes = new ArrayList<Long>();
			expectedTimes = new ArrayList<Integer>();
			
			
			if(!modeRealPiano){
				tapRelativeLayout.clearAnimation();
				tapRelativeLayout.startAnimation(fadeOutAni);
			}
			
			ArrayList<Integer> noteNums = new ArrayList<Integer>();
			ArrayList<Integer> noteDurs = new ArrayList<Integer>();
			// An unmatched beats code keeps the four-beat patterns but adds no marker entry.
			int arrToUse[][] = LEVELSFOURBEATSDURS;
			// the first entry is a time signature marker
			switch (beats) {
			case 2:
				arrToUse = LEVELSTWOBEATSDURS;
				noteNums.add(-24);
				noteDurs.add(-24);
				break;
			case 22:
				arrToUse = LEVELSTWOTWOBEATSDURS;
				noteNums.add(-22);
				noteDurs.add(-22);
				break;
			case 3:
				arrToUse = LEVELSTHREEBEATSDURS;
				noteNums.add(-34);
				noteDurs.add(-34);
				break;
			case 4:
				arrToUse = LEVELSFOURBEATSDURS;
				noteNums.add(-44);
				noteDurs.add(-44);
				break;
			default:
				break;
			}

			// pick a pattern different from the previous one
			while (arrPosition == (arrPosition = rnd.nextInt(arrToUse.length))) {
			}
			final int usingArr[] = arrToUse[arrPosition];

			for (int i : usingArr) {
				noteNums.add(49);
				noteDurs.add(i);
			}

			// separator between the two copies of the pattern
			noteNums.add(0);
			noteDurs.add(0);

			for (int i : usingArr) {
				noteNums.add(49);
				noteDurs.add(i);
			}

			// make arrays of notes NumberArray etc
			int arrayNums[] = new int[noteNums.size()];
			int arrayDurs[] = new int[arrayNums.length];
			for (int i = 0; i < arrayNums.length; i++) {
				arrayNums[i] = noteNums.get(i);
				arrayDurs[i] = noteDurs.get(i);
				if (arrayDurs[i] < 0 && arrayDurs[i] > -17){
					arrayNums[i] = -4;
					arrayDurs[i] *= -1;
				}
					
			}
			// show them, with animation of note over timer
			
			note = new Note2(activity, NoteRelativeLayout, arrayNums, arrayDurs,
					Color.BLACK, 0); 

			sp.play(soundID, 0, 0, 1, 0, 1);
			
			// The 500 ms lead-in is subtracted from each expected time; for {8, 8, 4} the clicks
			// fire at 500, 750 and 1000 ms, expected times are 0, 250 and 500, and input opens at
			// 1500.
			int delay = 500;
			int pauseTimes = delay;
			int noteDurSetter[] = new int[] {0, 2000, 1000, 0, delay, 0, 0, 0, 250, 0,
					0, 0, 0, 0, 0, 0, 125};

			
			// Only the first copy of the pattern is scheduled; rests get a highlight but no
			// expected time, so they need no tap.
			for(int i  = 0; i < usingArr.length; i++){
				if(usingArr[i] > 0){
					Timer timer = new Timer();
					timer.schedule(new PlayTone(i), delay);
					expectedTimes.add(delay - pauseTimes);
				}
				else if(usingArr[i] < 0){
					Timer timer = new Timer();
					timer.schedule(new HighlightRest(i), delay);
				}
				// noteDurSetter is indexed by the absolute note value, so 4 adds 500 ms and 8 adds
				// 250 ms whether it is a note or a rest.
				delay += noteDurSetter[Math.abs(usingArr[i])];
			}
			Timer touchTimer = new Timer();
			// Input opens only after the whole bar has been played, at the final delay.
			touchTimer.schedule(new SetTouchable(), delay);
			
		}
		else{
			endGame();
		}
	}
	
	private void endGame() {
		note.clear();
		touchable = false;
		// average the level scores
		double total = 0;
		for(double d : levelScores){
			total += d;
		}
		// Divides by the number of rounds that were graded.
		double totalAverage = total/levelScores.size();
		showMarkers(totalAverage);
		
		tapRelativeLayout.clearAnimation();
		tapRelativeLayout.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams params;
		// Shrinking the pad to zero size, as well as hiding it, stops it from taking further
		// touches.
		params = (RelativeLayout.LayoutParams) tapRelativeLayout.getLayoutParams();
		params.width = 0;
		params.height = 0;
		tapRelativeLayout.setLayoutParams(params);
	}
	
	private void showMarkers(double totalAverageArg) {
		
		ArrayList<Integer> listThing = new ArrayList<Integer>();
		
		
		// Markers are a twentieth of the screen height; the bar below them is two thirds of the
		// screen wide, starting at screenWidth/6, so its centre is the screen centre.
		int sizeofMarker = screenHeight/20;
		int textHeight = sizeofMarker/2;
		
		RelativeLayout backingRectangle = new RelativeLayout(activity);
		backingRectangle.setBackgroundResource(R.drawable.timing_acc_bar);
		RelativeLayout.LayoutParams paramsX = new RelativeLayout.LayoutParams(
				(int) Math.round(screenWidth/1.5), sizeofMarker/2);
		paramsX.setMargins(screenWidth/6, screenHeight/2 + sizeofMarker, 0, 0);
		baseRelativeLayout.addView(backingRectangle, paramsX);
		
		RelativeLayout backingRectangleMiddle = new RelativeLayout(activity);
		backingRectangleMiddle.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams paramsX2 = new RelativeLayout.LayoutParams(
				1, sizeofMarker/2);
		paramsX2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsX2.setMargins(0, screenHeight/2 + sizeofMarker, 0, 0);
		baseRelativeLayout.addView(backingRectangleMiddle, paramsX2);

	    // Integer division spreads the drop-ins over about 1500 ms, e.g. 12 errors give a 125 ms
	    // stagger.
	    int duration = Math.round(1500/allPlayedTime.size());
	    
	    RelativeLayout[] relList = new RelativeLayout[allPlayedTime.size()];
	    
	    int totPos = 0;
	    int totNeg = 0;
	    
		// Each error is clamped to ±100 ms and mapped onto the half bar width of screenWidth/3; 50
		// ms on a 1080 px screen moves the marker 180 px right, so gaps played longer than written
		// land right of the centre line.
		for(int i = 0; i < allPlayedTime.size(); i++){
			int thisOne = (int) allPlayedTime.get(i);
			if(thisOne > 100){
				thisOne = 100;
			}
			else if(thisOne < -100){
				thisOne = -100;
			}
			int offSet = 0;
			if(thisOne != 0){
				offSet = (int) Math.round(screenWidth/3.0*((double)thisOne/100d));
			}
			listThing.add(offSet);
			RelativeLayout marker = new RelativeLayout(activity);
			marker.setBackgroundResource(R.drawable.marker);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					sizeofMarker, sizeofMarker);
			
			params.setMargins(screenWidth/2 - sizeofMarker/2+ offSet, screenHeight/2, 0, 0);
			
			baseRelativeLayout.addView(marker, params);
			
			relList[i] = marker;
			
			AnimationUtils xyz = new AnimationUtils();
			Animation pressAni = AnimationUtils.loadAnimation(activity, R.anim.drop_in_animation);
			pressAni.setStartOffset(i * duration);
			marker.startAnimation(pressAni);

			// Sums the clamped magnitudes on each side to decide which side the red marker goes
			// on.
			if(thisOne > 0){
				totPos += thisOne;
			}
			else if(thisOne < 0){
				totNeg += thisOne * -1;
			}
		}
		
		double total = 0;
		for(double d : levelScores){
			total += d;
		}
		// The round scores are non-negative, so the sign comes only from the totNeg/totPos
		// comparison below.
		double totalAverage = total/levelScores.size();
		
		if(totalAverage > 100){
			totalAverage = 100;
		}
		else if(totalAverage < -100){
			totalAverage = -100;
		}

		if(totNeg > totPos){
			totalAverage *= -1;
		}
		
		int offSet = 0;
		if(totalAverage != 0){
			offSet = (int) Math.round(screenWidth/3.0*(totalAverage/100d));
		}
		RelativeLayout marker = new RelativeLayout(activity);
		marker.setBackgroundResource(R.drawable.marker_red);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				sizeofMarker, sizeofMarker);
		
		// The red marker sits below the bar, a further textHeight lower than the per-note markers.
		params.setMargins(screenWidth/2 - sizeofMarker/2+ offSet, screenHeight/2 + sizeofMarker + textHeight, 0, 0);
		
		baseRelativeLayout.addView(marker, params);
		
		AnimationUtils xyz = new AnimationUtils();
		Animation pressAni = AnimationUtils.loadAnimation(activity, R.anim.drop_in_animation);
		pressAni.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
					
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// The touch-to-continue image and the touchable layout appear only after the red
			// marker has landed, 2200 ms after it starts.
			@Override
			public void onAnimationEnd(Animation animation) {
				// show "touch to continue"
				AlphaAnimation fadeInAni = new AlphaAnimation(0f, 1f);
				fadeInAni.setDuration(750);
				fadeInAni.setFillAfter(true);
				touchToContImage.clearAnimation();
				touchToContImage.startAnimation(fadeInAni);
				touchableRelativeLayout.setVisibility(View.VISIBLE);
			}
		});
		pressAni.setStartOffset(2200);
		marker.startAnimation(pressAni);
		
		// Graded on the clamped absolute average, e.g. 25 ms is under aTime (30), giving grade 3.
		grade = 0;
		
		if(Math.abs(totalAverage) < apTime){
			grade = 4;
		}
		else if(Math.abs(totalAverage) < aTime){
			grade = 3;
		}
		else if(Math.abs(totalAverage) < bTime){
			grade = 2;
		}
		else if(Math.abs(totalAverage) < cTime){
			grade = 1;
		}
	}
	private void setViews(){
		RelativeLayout.LayoutParams params;

		//Set up note layout to take screen space
		params = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight/2);
		NoteRelativeLayout.setLayoutParams(params);
		
		//set up tap view layout to take screen space
		params = new RelativeLayout.LayoutParams(screenHeight/3, screenHeight/3);
		params.setMargins(0, 0, 0, screenHeight/6);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tapRelativeLayout.setLayoutParams(params);
		
		//set up tap view
		if(modeRealPiano){
			tapTextView.setText("");
			tapRelativeLayout.setBackgroundResource(R.drawable.mic);
			AnimationUtils xyz = new AnimationUtils();
			final Animation pressAni = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
			tapTextView.addTextChangedListener(new TextWatcher(){
		        public void afterTextChanged(Editable s) {}
		        public void beforeTextChanged(CharSequence s, int start, int count, int after){}  
		        public void onTextChanged(CharSequence s, int start, int before, int count){
		            // setText replaces the whole text, so before == 0 with non-empty text means
		            // the text went from empty to non-empty; only that change counts as a press.
		            if(touchable && s.length() > 0 && before == 0){
		            	checkPress();
						tapRelativeLayout.clearAnimation();
						tapRelativeLayout.startAnimation(pressAni);
		            }
		        }

		    });
		}
		else{
			tapTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight/10);
		}
		
		//set up touch to continue image layout to take bottom right space
		
		double ratio = 0.866;
		int imageHeight = screenHeight/7;
		
		params = new RelativeLayout.LayoutParams(
				(int) Math.round(imageHeight * ratio), imageHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(0,0,  screenWidth/50,  screenWidth/50);
		touchToContImage.setLayoutParams(params);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The detector exists only in piano mode, so it is stopped only then.
		if (modeRealPiano)
			pitchDetector.stop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Timer tasks check this flag and skip their work while paused.
		gameInProgress = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Resuming restores play only after a round has begun; if paused during the countdown,
		// Begin does nothing and volume-up can start the game again because levelProgress is still
		// 0.
		if(levelProgress > 0){
			gameInProgress = true;
		}
	}
	
	public void tapClick(View v){
		// Piano mode reaches checkPress through the text watcher instead.
		if(!modeRealPiano && touchable){
			checkPress();
			AnimationUtils xyz = new AnimationUtils();
			Animation pressAni = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
			v.clearAnimation();
			v.startAnimation(pressAni);
		}
	}
				
	private void checkPress(){
		long pressTime = new Date().getTime();
		
		if(playedTimes.size() == 0){
			// The first press of a round sets the zero point, so played times, like expected
			// times, start at 0.
			startTime = pressTime;
		}
		
		playedTimes.add((int) (pressTime - startTime));
		
		// Grading starts once the press count matches the sounded notes; there is no timeout for
		// missing presses.
		if(playedTimes.size() == expectedTimes.size()){
			gradeLevel();
		}
		
	}

	private void gradeLevel() {
		
		// Only gaps between successive presses are compared, so a steady early or late start costs
		// nothing.
		int[] targetDifferences = new int[expectedTimes.size() - 1];
		int[] playedDifferences = new int[playedTimes.size() - 1];
		int[] variations = new int[playedTimes.size() - 1];
		// Expected 0, 250, 500 against played 0, 300, 520 gives gap errors 50 and -30, variations
		// 50 and 30, total 80 and average 40.
		for(int i = 0; i < playedDifferences.length; i++){
			targetDifferences[i] = expectedTimes.get(i + 1)-expectedTimes.get(i);
			playedDifferences[i] = playedTimes.get(i + 1)-playedTimes.get(i);
			
			int temp = playedDifferences[i] - targetDifferences[i];
			// Any error beyond ±100 ms counts as a fixed 200 in the round score.
			if(temp > 100){
				temp = 200;
			}
			if(temp < -100){
				temp = -200;
			}
			variations[i] = Math.abs(temp);
			
			allPlayedTime.add(playedDifferences[i] - targetDifferences[i]);
		}
		
		int total = 0;
		for(int i : variations){
			total += i;
		}

		
		// A pattern with one sounded note has no gaps, so a popup is shown and the game does not
		// advance.
		if(variations.length == 0){
			Processes.showPopup(activity, baseRelativeLayout, 
					"Ave: " 
					+ total +
					 "\r\n" +
					"PlayedTime: " 
					+ String.valueOf(playedTimes .get(0)), "K", -1);
		}
		else{
			// Integer division happens before the widening, so the average is a whole number of
			// ms.
			double average = total / variations.length;
			levelScores.add(average);
			// Dot state 2 marks a round averaging under 100 ms and state 1 marks the rest.
			if(average < 100){
				progressDots.update(levelProgress - 1, 2);
			}
			else{
				progressDots.update(levelProgress - 1, 1);
			}
			
			nextQuestion();
		}
	}

	public void touchable_click(View v){
		// show the grade once
		if(gradeDone){return;}
		gradeDone = true;
		Processes.showGrade(activity, "T", level, grade, baseRelativeLayout, 0);
		touchToContImage.clearAnimation();
		touchToContImage.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Starts the game only if it has not started; calling super keeps the normal volume
			// change.
			if(!gameInProgress && levelProgress == 0){
				startGame();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	class Begin extends TimerTask{
		/**
		 * Runs on the Timer thread, so the round setup is moved to the UI thread.
		 */
		public void run() {
			if(gameInProgress){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						nextQuestion();
						if(modeRealPiano){
							pitchDetector.startAmplitude();
						}
					}
				});
			}
		}
	}
	
	class PlayTone extends TimerTask{
		int pos = 0;
		
		public PlayTone(int i) {
			pos = i;
		}

		public void run() {
			if(gameInProgress){
				// The click plays from the timer thread; only drawing goes to the UI thread.
				sp.play(soundID, 1, 1, 1, 0, 1);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						int noteA[] = note.getNoteArray();
						int noteD[] = note.getNoteDurArray();
						note.showNotes(noteA, noteD, 0);
						int adjust = 0;
						// With an empty downTimes this checks only entry 0, the beats marker (e.g.
						// -24), so adjust is 1 and the highlight skips past it.
						for(int i = 0; i <= downTimes.size(); i++){
							if(note.getNoteArray()[i] < 1){
								adjust++;
							}
						}
						note.highlightNote(pos + adjust, Color.parseColor("#00A3CC"));
					}
				});
			}
		}
	}
	
	class HighlightRest extends TimerTask{
		int pos = 0;
		
		public HighlightRest(int i) {
			pos = i;
		}

		public void run() {
			if(gameInProgress){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						int noteA[] = note.getNoteArray();
						int noteD[] = note.getNoteDurArray();
						note.showNotes(noteA, noteD, 0);
						int adjust = 0;
						for(int i = 0; i <= downTimes.size(); i++){
							// Rest entries are -4 and fall outside this test, while the marker at
							// entry 0 (-24) passes, so adjust is 1 here too.
							if(note.getNoteArray()[i] >= -1 || note.getNoteArray()[i] <= -20){
								adjust++;
							}
						}
						note.highlightNote(pos + adjust, Color.parseColor("#00A3CC"));
					}
				});
			}
		}
	}

	class SetTouchable extends TimerTask{
		public void run() {
			// Set from the timer thread; in piano mode the text watcher then starts accepting
			// presses.
			touchable = true;
			
			if(!modeRealPiano){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						int noteA[] = note.getNoteArray();
						int noteD[] = note.getNoteDurArray();
						// The notes are redrawn from their own arrays and the pad fades back in as
						// input opens.
						note.showNotes(noteA, noteD, 0);
						tapRelativeLayout.clearAnimation();
						tapRelativeLayout.startAnimation(fadeInAni);
					}
				});
			}
		}
	}
}
