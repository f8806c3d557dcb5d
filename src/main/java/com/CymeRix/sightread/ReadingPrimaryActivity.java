/*
 * Runs one sight-reading drill in one of two modes, chosen from the level's constants table. In
 * piano mode a random letter is shown and the player presses a key on a WidePiano; the key number
 * arrives through pianoTextView's text and notePlay scores it. Otherwise a shuffled run of notes
 * is drawn on a staff with Note2, and the player taps one of seven letter buttons handled by
 * TextClick. onCreate lays out the views and starts a countdown, and the Begin task fires 3500 ms
 * later to build the first note or letter and set clickable, which both input paths check before
 * scoring. Both paths share progress, wrong and startTime, update ProgressDots per answer, and
 * call endGame when progress reaches levelLength; endGame grades accuracy and time and shows the
 * results.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.ProgressDots;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ReadingPrimaryActivity extends Activity {

	private Activity activity;
	private Random rnd;
	private RelativeLayout baseRelativeLayout, keyBaseRelativeLayout, backRelativeLayout, noteLayout;
	private HorizontalScrollView horizontalScrollView;
	private WidePiano piano;
	/**
	 * level is 1-based and indexes the Constants tables at level-1. progress counts answers given
	 * and wrong counts incorrect ones; only a new activity instance resets them. noteSpacing holds
	 * the screen width.
	 */
	private int level, levelLength, pianoLettering, screenWidth, screenHeight, noteSpacing, progress, wrong;
	/**
	 * clickable gates both input paths: it is false until Begin has run and false again once
	 * endGame starts. primaryTypePiano picks piano mode over staff mode.
	 */
	private boolean clickable, primaryTypePiano, gameInProgress;
	/**
	 * Built by Begin in staff mode only, and read by TextClick to carry the previous leading
	 * marker, so TextClick depends on Begin having run first.
	 */
	private Note2 note;
	/**
	 * startTime is set by the first answer rather than when the drill appears, so the wait before
	 * the first press is not timed.
	 */
	private long startTime, endTime;
	private ProgressDots progressDots;
	private TextView pianoTextView, PianoModeThingTextView, ATextView, BTextView, CTextView, DTextView, ETextView, FTextView, GTextView;
	private static final long penaltyTime = 5000;
	/**
	 * Key numbers for levels 1 and 2, all 40 or above, so Begin always gives them the -2 leading
	 * marker. TextClick reads up to index levelLength-1, so the array needs at least levelLength
	 * entries.
	 */
	private int[] songNumsTreble = {40,42,44,45,47,49,51,52,54,56,57,59,
									44,45,47,49,51,52,54,56};
	/**
	 * Key numbers for levels 3 and up, all below 40, so Begin always gives them the -3 leading
	 * marker.
	 */
	private int[] songNumsBass = {21,23,25,27,28,30,32,33,35,37,39,
									28,23,25,27,28,30,32,33,35,37};
	/**
	 * songNums refers to one of the arrays above rather than a copy, so shuffling it reorders that
	 * array. Every songDurs entry is 1, and only its first two entries are read, in Begin.
	 */
	private int[] songNums,songDurs={1,1,1,1,1,
									1,1,1,1,1,
									1,1,1,1,1,
									1,1,1,1,1};
	/**
	 * In piano mode these letters are shown and compared as strings against key names from
	 * Constants.
	 */
	private String[] noteLetters = {"A","B","C","D","E","F","G"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading_primary);
		// Keeps the screen awake for the whole drill.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Makes the hardware volume buttons adjust the music stream while this activity is in
		// front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		backRelativeLayout = (RelativeLayout) findViewById(R.id.backRelativeLayout);
		pianoTextView = (TextView) findViewById(R.id.pianoTextView);
		horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
		PianoModeThingTextView = (TextView) findViewById(R.id.PianoModeThingTextView);
		ATextView = (TextView) findViewById(R.id.ATextView);
		BTextView = (TextView) findViewById(R.id.BTextView);
		CTextView = (TextView) findViewById(R.id.CTextView);
		DTextView = (TextView) findViewById(R.id.DTextView);
		ETextView = (TextView) findViewById(R.id.ETextView);
		FTextView = (TextView) findViewById(R.id.FTextView);
		GTextView = (TextView) findViewById(R.id.GTextView);
		
		// Falls back to level 1 when the extra is missing. The level must be at least 1 and within
		// the Constants tables, since it is used below as level-1.
		level = getIntent().getIntExtra("com.CymeRix.SightReader.level", 1);
		activity = this;
		progress = 0;
		wrong = 0;
		clickable = false;
		rnd = new Random();
		
		// Column 0 of the level's row is the number of answers in the drill; column 1 is passed to
		// WidePiano as its lettering setting.
		levelLength = Constants.ReadingLessonLevelDetails[level-1][0];
		pianoLettering = Constants.ReadingLessonLevelDetails[level-1][1];

		// A zero in the first column of the level's entry selects piano mode.
		if (Constants.ReadingLessonLevelNotesTo[level-1][0]==0)
			primaryTypePiano = true;
		else
			primaryTypePiano = false;
		
		// Levels 1 and 2 read treble notes; every higher level reads bass notes.
		if (level<3)
			songNums = songNumsTreble;
		else
			songNums = songNumsBass;

		// Shuffled once per activity; a retry starts a new instance and so gets a fresh order.
		shuffleArray(songNums);

		//Work out the size metrics
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    screenWidth = displaymetrics.widthPixels;
	    screenHeight = displaymetrics.heightPixels;
	    // With the spacing equal to one screen width, Begin's note layout is two screens wide, and
	    // each slide by half its width moves exactly one screen.
	    noteSpacing = screenWidth;
		
		if (primaryTypePiano){
			piano = new WidePiano(activity, keyBaseRelativeLayout, pianoTextView, pianoLettering);
			
			// Changes to pianoTextView's text, which WidePiano is given, are forwarded to notePlay
			// only while clickable. Empty text is skipped, so a cleared field is never parsed.
			pianoTextView.addTextChangedListener(new TextWatcher() {
			    @Override
			    public void beforeTextChanged(CharSequence s, int start, 
			      int count, int after) {
			    }
			    @Override
			    public void onTextChanged(CharSequence s, int start, 
			      int before, int count){
			    	if (clickable && s.length() > 0)
			    		notePlay(s.toString());
			    }
			    @Override
			    public void afterTextChanged(Editable s) {
			    }
			}); 
		}
		
		// One dot per answer. In both modes, update(index, 2) marks a right answer and
		// update(index, 1) a wrong one.
		progressDots = new ProgressDots(activity, levelLength, backRelativeLayout, primaryTypePiano);
		progressDots.show();
		// Consuming every touch stops the player from scrolling this view by hand.
		horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
	    	public boolean onTouch(View v, MotionEvent event) {
				return true;
	        }
	    });
		setViews();
		// The countdown runs first. Begin is scheduled on a Timer thread to land after it and
		// posts its work back to the UI thread.
		Processes.Countdown(backRelativeLayout, activity);
		Timer timer = new Timer();
		timer.schedule(new Begin(), 3500);
 	}
	
	/**
	 * Sizes the answer controls from the screen metrics. In staff mode the seven letter buttons
	 * form a row and the large letter is hidden; in piano mode it is the other way round.
	 */
	private void setViews(){
		TextView[] textViewList = {ATextView,BTextView,CTextView,DTextView,ETextView,FTextView,GTextView};
		// Example: on a 1080-pixel-wide screen each button is 120 by 83 pixels. Left margins run
		// from 120 to 840, so the row spans 120 to 960, leaving one button width of the nine free
		// at each side.
		int buttonWidth = screenWidth/9;
		int buttonHeight = screenWidth/13;
		// The button row starts at 60% of the screen height, the same depth at which Begin's note
		// layout ends.
		int topPadding = (int)Math.round(screenHeight*0.6);
		for (int k=0;k<textViewList.length;k++){
			if (!primaryTypePiano){
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
						buttonWidth,
						buttonHeight);
				textParams.setMargins(((k+1)*buttonWidth), topPadding, 0, 0);
				textViewList[k].setLayoutParams(textParams);
				// TextClick reads the answer from the text of the view it receives, so each
				// button's own letter is what gets scored.
				textViewList[k].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						TextClick(v);
						return false;
					}
				});
			}
			else{
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
						buttonWidth,
						buttonHeight);
				// Piano mode pushes the buttons to the bottom-right corner, hides them and turns
				// off clicking.
				textParams.setMargins(screenWidth, screenHeight, 0, 0);
				textViewList[k].setLayoutParams(textParams);
				textViewList[k].setVisibility(View.GONE);
				textViewList[k].setClickable(false);
			}
			// Unit 0 means pixels, so the text is half the button height.
			textViewList[k].setTextSize(0,buttonHeight/2);
		}
		
		if (!primaryTypePiano){
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
					buttonWidth,
					buttonHeight);
			// Staff mode removes the large letter the same way piano mode removes the buttons.
			textParams.setMargins(screenWidth, screenHeight, 0, 0);
			PianoModeThingTextView.setLayoutParams(textParams);
			PianoModeThingTextView.setVisibility(View.GONE);
			PianoModeThingTextView.setClickable(false);
		}
		else{
			// The letter's text is a sixth of the screen height in pixels, and its box reaches 60%
			// of the way down.
			PianoModeThingTextView.setTextSize(0,screenHeight/6);
			RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) PianoModeThingTextView.getLayoutParams();
			textParams.height = (int)Math.round(screenHeight*0.6);
			PianoModeThingTextView.setLayoutParams(textParams);
		}
	}
	
	
	/**
	 * Scores one key press in piano mode. The text is parsed as a key number, and only 1 to 88 are
	 * scored; other values are ignored. An answer is right when the key's name from Constants
	 * equals the shown letter.
	 */
	private void notePlay(String number){
		
		String keyname;
		int num = Integer.parseInt(number); 
		// The first press starts the clock.
		if (startTime<1)
			startTime = new Date().getTime();
			
		if (num>0 && num<89){

			SoundManager.getInstance().playNote(num);
			
			progress++;
			// White keys get their name from whiteKeyNames and black keys from sharpNames, each
			// looked up by the key's index in the matching list.
			if (Constants.whiteKeys.contains(num))
				keyname = Constants.whiteKeyNames[Constants.whiteKeys.indexOf(num)];
			else
				keyname = Constants.sharpNames[Constants.blackKeys.indexOf(num)];
			
			// progress was already incremented above, so progress-1 is this answer's dot.
			if (PianoModeThingTextView.getText().toString().equals(keyname))
				progressDots.update(progress-1, 2);
			else{
				progressDots.update(progress-1, 1);
				wrong++;
			}
			
			// Draws letters until one differs from the current letter, so a letter never repeats
			// twice in a row. Each draw matches the current letter with probability 1/7.
			boolean keepChecking = true;
			while (keepChecking){
				String noteToUse, currentNote;
				noteToUse=noteLetters[rnd.nextInt(noteLetters.length)];
				currentNote=PianoModeThingTextView.getText().toString();
				if (!noteToUse.equals(currentNote)){
					keepChecking=false;
					PianoModeThingTextView.setText(noteToUse);
				}
			}
			
			// After the last answer the letter is hidden and endGame scores the run; otherwise the
			// new letter pulses.
			if (progress==levelLength){
				
				PianoModeThingTextView.clearAnimation();
				PianoModeThingTextView.setVisibility(View.GONE);
				endGame();
			}
				
			else{
				// Grows to 120% about the centre in 75 ms and reverses once, giving a 150 ms
				// pulse.
				ScaleAnimation scaleAni = new ScaleAnimation(1,1.2f,1,1.2f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				scaleAni.setDuration((long)75);
				scaleAni.setRepeatMode(Animation.REVERSE);
				scaleAni.setRepeatCount(1);
				PianoModeThingTextView.clearAnimation();
				PianoModeThingTextView.startAnimation(scaleAni);
			}
			
		}
	}
	
	/**
	 * Stops input and computes an accuracy grade and a time penalty, then passes both to
	 * Processes.showGradeProgress. It adds four result views to backRelativeLayout, and their
	 * values fill in after delays.
	 */
	private void endGame(){
		
		endTime = new Date().getTime();		
		clickable=false;
		
		//show results and grade
		long completionTime = endTime-startTime;
		float timePerQ,grade=0,gradeTime=0;
		// Both operands are integral, so the quotient is truncated before it becomes a float;
		// 9,500 ms over 10 answers gives 950.
		timePerQ = completionTime/levelLength;
		
		// The grade steps down from 4 with no mistakes to 1.0 with eight mistakes; more than eight
		// leaves it at 0.
		switch(wrong){

			 case 0:
				 grade = 4;
				 break;
			 case 1:
				 grade = 3.5f;
				 break;
			 case 2:
				 grade = 3.0f;
				 break;
			 case 3:
				 grade = 2.6f;
				 break;
			 case 4:
				 grade = 2.3f;
				 break;
			 case 5:
				 grade = 2.0f;
				 break;
			 case 6:
				 grade = 1.6f;
				 break;
			 case 7:
				 grade = 1.3f;
				 break;
			 case 8:
				 grade = 1.0f;
				 break;
			 default: 
				 break;	 
		 }
		 
		 //time penalty for anything slower than 900ms per note
		 if (timePerQ>900)
			 gradeTime = (timePerQ-900)*0.0007317073f;
		 // Example: 2,000 ms per note is 1,100 ms over the limit and costs about 0.80. The penalty
		 // is capped at 3 only for runs with no mistakes.
		 if (wrong==0 && gradeTime>3)
			 gradeTime = 3;

		// Rounded to whole milliseconds and made final so the listener below can format it.
		final long timePerThing = Math.round(timePerQ);
				
		Processes.showGradeProgress(activity, backRelativeLayout, grade, gradeTime, "R", level);
		// Rows are a sixth of the screen high, with text a tenth of it. Titles sit on the left
		// half and results on the right half through ALIGN_PARENT_RIGHT, and the second row is
		// pushed down by one row height.
		int fontSize = screenHeight/10;
		
		//Accuracy title TextView
		TextView titleTV = new TextView(activity);
		titleTV.setText("Accuracy:");
		titleTV.setTextColor(Color.parseColor("#0389ab"));
		titleTV.setTextSize(0,fontSize);
		titleTV.setGravity(Gravity.CENTER);
	    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/6);
	    backRelativeLayout.addView(titleTV, params4);
	    
	  //Accuracy result TextView
		final TextView ResultTV= new TextView(activity);
		ResultTV.setTextColor(Color.parseColor("#0389ab"));
		ResultTV.setTextSize(0, fontSize);
		ResultTV.setGravity(Gravity.CENTER);
		
		params4 = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/6);
		params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		backRelativeLayout.addView(ResultTV, params4);
	
		//Time per note TextView
	    titleTV = new TextView(activity);
		titleTV.setText("Time per note:");
		titleTV.setTextColor(Color.parseColor("#0389ab"));
		titleTV.setTextSize(0,fontSize);
		titleTV.setGravity(Gravity.CENTER);
	     
	    params4 = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/6);
	    params4.setMargins(0, screenHeight/6, 0, 0);
	    backRelativeLayout.addView(titleTV, params4);
	     
	    
	     //Time per note result TextView
	     final TextView ResultTV2= new TextView(activity);
	     ResultTV2.setTextColor(Color.parseColor("#0389ab"));
	     ResultTV2.setTextSize(0, fontSize);
	     ResultTV2.setGravity(Gravity.CENTER);
	     
	     params4 = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/6);
	     params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	     params4.setMargins(0, screenHeight/6, 0, 0);
	     backRelativeLayout.addView(ResultTV2, params4);
	     
	     // 3 wrong out of 20 gives (1 - 0.15) * 1000 = 850, which shows as 85%.
	     int result = Math.round((1-((float)wrong/(float)levelLength)) * 1000);
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, result); //from 0 to 1000 (tenths of a percent)
			animator.setDuration((long)(500*grade)); //500ms per grade point
			// Counting starts 1.5 s in and lasts longer the higher the grade; with grade 0 it
			// takes no time.
			animator.setStartDelay(1500);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Integer division by 10 drops the tenths, so 847 shows as 84%.
					ResultTV.setText((Integer.parseInt(animation.getAnimatedValue().toString())/10)+"%");
				}
			});
			animator.start();	
			// Scaling from 1 to 1 changes nothing on screen, so this animation serves only as a
			// timer. It starts 2 s in, lasts as long as the accuracy count, and its end writes the
			// time per note.
			ScaleAnimation holdAni = new ScaleAnimation(1,1,1,1);
			holdAni.setStartOffset((long)2000);
			holdAni.setDuration((long)(500*grade)); //500ms per grade point
			holdAni.setAnimationListener(new AnimationListener() {	
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Formats milliseconds as seconds with three zero-padded decimals: 1,234 gives
					// 1.234, 1,050 gives 1.050, 1,005 gives 1.005 and 850 gives 0.850.
					int seconds=0;
					String time;
					if (timePerThing>=1000)
						seconds = (int) (timePerThing/1000);
					time = seconds+"."+(timePerThing-(seconds*1000));
					if (timePerThing-(seconds*1000)<100)
						time = seconds+".0"+(timePerThing-(seconds*1000));
					if (timePerThing-(seconds*1000)<10)
						time = seconds+".00"+(timePerThing-(seconds*1000));
					ResultTV2.setText(time);
				}
			});
			ResultTV2.startAnimation(holdAni);
 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Plays the press animation on the tapped view and closes the activity only when that
	 * animation ends.
	 */
	public void menu_click(View v){
   	 	new AnimationUtils();
   	 	Animation animation = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
   	 	animation.setAnimationListener(new AnimationListener() {
   			@Override
   			public void onAnimationStart(Animation animation) {}
   			@Override
   			public void onAnimationRepeat(Animation animation) {}
   			@Override
   			public void onAnimationEnd(Animation animation) {
   				activity.finish();
   			}
   		});
   	 	v.clearAnimation();
   	 	v.startAnimation(animation);
    }
	
	/**
	 * Restarts the drill by relaunching with the same intent, so the level extra carries over
	 * while every field starts fresh.
	 */
	public void retry_click(View v){
		new AnimationUtils();
   	 	Animation animation = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
   	 	animation.setAnimationListener(new AnimationListener() {
   			@Override
   			public void onAnimationStart(Animation animation) {}
   			@Override
   			public void onAnimationRepeat(Animation animation) {}
   			@Override
   			public void onAnimationEnd(Animation animation) {
   				Intent intent = getIntent();
   				activity.finish();
   				startActivity(intent);
   			}
   		});
   	 	v.clearAnimation();
   	 	v.startAnimation(animation);
    }
	
	/**
	 * Scores one letter tap in staff mode. It redraws the note layout and slides it one screen
	 * left so the next note comes into view, then compares the tapped letter with the white-key
	 * name of songNums[progress-1].
	 */
	public void TextClick(View v){
		if (clickable){

			TextView textView = (TextView)v;
			String noteText = textView.getText().toString();

			new AnimationUtils();
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
			v.clearAnimation();
			v.startAnimation(animation);

			if (startTime<1)
				startTime = new Date().getTime();

			//Animate notes sliding
			int[] notes,noteDur;
			int newNote1,newNote2;
			// Before the last answer, the layout is redrawn at offset 0 with the current note in
			// slot 1 and the next note in slot 5. It then slides so slot 5 lands where slot 1
			// stood, where the current note already was before the redraw.
			if (progress<levelLength-1){

				// Slot 4 of the previous array (or slot 0 when slot 4 is unset) is carried over as
				// slot 0 so the leading marker persists across redraws; 40 and 42 are overwritten
				// below.
				int carry = note.getNoteArray()[4]==-1 ? 0 : 4;
				notes = new int[]{note.getNoteArray()[carry],40,-1,-1,-1,42,-1};
				noteDur = new int[]{note.getNoteDurArray()[carry],1,-1,-1,-1,1,-1};

				// The first tap keeps slot 0 from the arrays Begin built.
				if (progress==0){
					notes = new int[]{note.getNoteArray()[0],40,-1,-1,-1,42,-1};
					noteDur = new int[]{note.getNoteDurArray()[0],1,-1,-1,-1,1,-1};
				}
				// When the next note is the final one, slot 6 gets -5 in both arrays.
				if (progress==levelLength-2){
					notes[notes.length-1] = -5;
					noteDur[notes.length-1] = -5;
				}

				newNote1=songNums[progress];
				newNote2=songNums[progress+1];
				notes[1]=newNote1;
				notes[5]=newNote2;
				// Slot 4 gets -3 when the run crosses from 40 and above to below 40, and -2 when
				// it crosses the other way.
				if (newNote2<40 && newNote1>39)
					notes[4]=-3;
				else if (newNote2>39 && newNote1<40)
					notes[4]=-2;				

				note.showNotes(notes, noteDur, 0);

				//Slide the notes
				TranslateAnimation ani = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF,	0,
						TranslateAnimation.RELATIVE_TO_SELF,	-0.5f,
						TranslateAnimation.RELATIVE_TO_SELF,	0,
						TranslateAnimation.RELATIVE_TO_SELF,	0);
				ani.setDuration(300);
				ani.setInterpolator(new AccelerateDecelerateInterpolator());
				ani.setFillAfter(true);
				noteLayout.clearAnimation();
				noteLayout.startAnimation(ani);
			}
			else{
				// On the last answer nothing is redrawn. The layout slides from half its width,
				// where the previous slide left it, to its full width, taking the final note off
				// screen.
				TranslateAnimation ani = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF,	-0.5f,
						TranslateAnimation.RELATIVE_TO_SELF,	-1,
						TranslateAnimation.RELATIVE_TO_SELF,	0,
						TranslateAnimation.RELATIVE_TO_SELF,	0);
				ani.setDuration(300);
				ani.setInterpolator(new AccelerateDecelerateInterpolator());
				ani.setFillAfter(true);
				noteLayout.clearAnimation();
				noteLayout.startAnimation(ani);
			}

			progress++;
			// This lookup needs every staff note to be in whiteKeys, since the name is searched
			// for only there.
			String keyname = Constants.whiteKeyNames[Constants.whiteKeys.indexOf(songNums[progress-1])];

			if (noteText.equals(keyname)){
				SoundManager.getInstance().playNote(songNums[progress-1]);
				progressDots.update(progress-1, 2);
			}
			else{
				// A wrong answer plays the note together with the keys directly above and below
				// it.
				SoundManager.getInstance().playNote(songNums[progress-1]+1);
				SoundManager.getInstance().playNote(songNums[progress-1]);
				SoundManager.getInstance().playNote(songNums[progress-1]-1);
				progressDots.update(progress-1, 1);
				wrong++;
			}

			if (progress==levelLength)
				endGame();
		}

	}
	
	/**
	 * Fisher–Yates shuffle in place: walking from the end, each position swaps with a random index
	 * at or below it, so every order is equally likely.
	 */
	private void shuffleArray(int[] ar)
    {
      for (int i = ar.length - 1; i > 0; i--)
      {
        int index = rnd.nextInt(i + 1);
        // Simple swap
        int a = ar[index];
        ar[index] = ar[i];
        ar[i] = a;
      }
    }
	
	//Back button events
	@Override
	 public void onBackPressed() {
		Back_Click(null);
	 }
	 /**
	  * Both back routes end here, and the activity finishes with no confirmation.
	  */
	 private void Back_Click(Object object) {
		 activity.finish();
	 }
	 @Override 
	 public boolean onKeyDown(int keycode, KeyEvent event)
	 {
	 	boolean result;
	 	// Returning true after handling KEYCODE_BACK stops the default back handling from also
	 	// running.
	 	if (keycode == KeyEvent.KEYCODE_BACK)
	 	{
	 		Back_Click(null);
	 		result = true;
	 	}
	 	else
	 		result = super.onKeyDown(keycode, event);
	 	return result;
	 }
	 
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Delayed by 3500 ms after onCreate so the note layout or letter appears after the countdown;
	 * clickable is set only once the UI work has run.
	 */
	class Begin extends TimerTask {
		@Override
		public void run() {
			activity.runOnUiThread(new Runnable(){
			public void run(){
		    	
				int noteX,noteY;
				int noteSpacingCurrent;
				
				noteSpacingCurrent = noteSpacing;

				// The note layout is two screen widths wide and 60% of the screen high, so it ends
				// where the button row begins.
				noteX=noteSpacingCurrent;
				noteY=(int)Math.round(screenHeight*0.6);
				
				if (!primaryTypePiano){
					noteLayout=new RelativeLayout(activity);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							noteX*2,
							noteY);
					baseRelativeLayout.addView(noteLayout, params);

					int[] noteNums={songNums[0]},noteDurs={songDurs[0]};
					// The first two songNums fill slots 1 and 5. Slot 0 gets -2 when the first
					// note is 40 or above and -3 otherwise, and TextClick later carries that
					// marker forward.
					if (songNums[0]>39){
						noteNums = new int[]{-2,songNums[0],-1,-1,-1,songNums[1],-1};
						noteDurs = new int[]{-2,songDurs[0],-1,-1,-1,songDurs[1],-1};
					}
					else{
						noteNums = new int[]{-3,songNums[0],-1,-1,-1,songNums[1],-1};
						noteDurs = new int[]{-3,songDurs[0],-1,-1,-1,songDurs[1],-1};
					}

					note = new Note2(activity, noteLayout, noteNums, noteDurs, Color.BLACK, 0);
				}
				else{
					String noteToUse;
					// Piano mode needs no layout, only a first random letter.
					noteToUse=noteLetters[rnd.nextInt(noteLetters.length)];
					PianoModeThingTextView.setText(noteToUse);
				}
				// Set on the UI thread once note or the first letter has been built.
				clickable = true;
			}});
		}
	}
	
}
