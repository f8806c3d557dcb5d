/*
 * Runs a listening lesson: a short song is played with an animated pianist, the player must repeat
 * it on an on-screen piano, then name a series of single notes drawn at random from that song's
 * pitches. Key presses arrive as text written into OnScreenPianoTextView by WidePiano, and the
 * TextWatcher in onCreate sends each one to song-replay handling while replayPos is at least 0, or
 * to guessing otherwise. All timing comes from one-shot java.util.Timer tasks; the inner TimerTask
 * classes run on timer threads and post view changes through runOnUiThread. The touchable flag
 * blocks input between phases, and after levelsNum guesses endGame turns the wrong count into a
 * grade.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.ProgressDots;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NewListeningActivity2 extends Activity {
	private Activity activity;
	/**
	 * level is 1-based; position counts guesses made so far; levelsNum is how many guesses the
	 * lesson has; note1 is the pitch to guess; replayPos is the index of the next song note to
	 * press during replay, or -1 outside replay.
	 */
	private int screenWidth, screenHeight, level, position, levelsNum, note1, testLength, wrong, replays, replayPos;
	private RelativeLayout replayButton, headImage, baseRelativeLayout, keyBaseRelativeLayout;
	private TextView replayText, OnScreenPianoTextView, modeTextView; 
	/**
	 * touchable gates piano input; gameInProgress lets already-scheduled timer tasks fall silent
	 * once the game ends or the activity pauses.
	 */
	private boolean touchable, gameInProgress;
	private WidePiano piano;
	private int songNotes[], songDurs[];	
	private RotateAnimation bodyPlayAni, armPlayAni;
	private ImageView leftArmImage, rightLegImage, leftLegImage, bodyImage, acc1Image, acc2Image, rightArmImage, pianoImage;
	private Note2 note;
	private ProgressDots progressDots;	
	private Random random;
	/**
	 * Distinct pitches of songNotes, in order of first appearance, used as the pool for random
	 * targets.
	 */
	private ArrayList<Integer> uniqueNoteNums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_listening_2);
		level = getIntent().getIntExtra("com.CymeRix.SightReader.level", 1);
		activity = this;
		wrong = 0;
		gameInProgress = false;
		touchable = false;
		note1 = 40;
		random = new Random();
		position = 0;
		// Row level-1 holds the guess count at index 0 and the song index at index 1, so a level
		// extra of 0 would index -1 and throw.
		levelsNum = Constants.ListeningLessonLevelNotes[level-1][0]; // NUMBER OF NOTES
		replayPos = -1;
		int songPos = Constants.ListeningLessonLevelNotes[level-1][1];
		songNotes = Constants.ListeningLessonLevelSongsNotes[songPos];
		songDurs = Constants.ListeningLessonLevelSongsDurs[songPos];
		// Arm tap: rotates to -15 degrees about a pivot at 19% across and 59% down the view over
		// 50 ms, then one reversed repeat brings it back, 100 ms in all.
		armPlayAni = new RotateAnimation(0.0f, -15.0f, Animation.RELATIVE_TO_SELF, 0.19f, Animation.RELATIVE_TO_SELF, 0.59f);
        armPlayAni.setDuration(50);
        armPlayAni.setRepeatMode(Animation.REVERSE);
        armPlayAni.setRepeatCount(1);  		        
		// Body sway of 5 degrees, 150 ms out and 150 ms back.
		bodyPlayAni = new RotateAnimation(0.0f, 5.0f, Animation.RELATIVE_TO_SELF, 0.17f, Animation.RELATIVE_TO_SELF, 0.75f);
        bodyPlayAni.setDuration(150);
        bodyPlayAni.setRepeatMode(Animation.REVERSE);
        bodyPlayAni.setRepeatCount(1);  
        //possible notes
        uniqueNoteNums = new ArrayList<Integer>();

        // Removing repeats makes every distinct pitch equally likely, e.g. songNotes {40,42,40,44}
        // gives a pool of {40,42,44}.
        for (int note : songNotes) { 
			if (!uniqueNoteNums.contains(note)) {
				uniqueNoteNums.add(note);
			}
		}
        // First target; an empty song would make nextInt(0) throw.
        note1 = uniqueNoteNums.get(random.nextInt(uniqueNoteNums.size()));
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    screenWidth = displaymetrics.widthPixels;
	    screenHeight = displaymetrics.heightPixels;
		modeTextView = (TextView) findViewById(R.id.modeTextView);
		OnScreenPianoTextView = (TextView) findViewById(R.id.OnScreenPianoTextView);
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		replayButton = (RelativeLayout) findViewById(R.id.replayButton);
		replayText = (TextView) findViewById(R.id.replayText);//TextViews
		piano = new WidePiano(activity, keyBaseRelativeLayout, OnScreenPianoTextView, 1);		
		progressDots = new ProgressDots(activity, levelsNum, baseRelativeLayout, true);
    	progressDots.show();
	    OnScreenPianoTextView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {  }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Empty text, "-1", "0" and any press while not touchable are ignored.
            	if(s.toString().equals("-1") || s.toString().equals("0") || s.length() <= 0 || !touchable) {
            	}else{
            		// Replay phase: the player must press the song's notes in order.
            		if(replayPos>=0){
            			String string_value = s.toString();
                        int input_value = Integer.parseInt(string_value);
            			// A wrong key during replay does nothing, so the player stays on the same
            			// note until it is right.
            			if(input_value == songNotes[replayPos]){
            				SoundManager.getInstance().playNote(input_value);
            				replayPos++;
            				// Lights the next note to press as a cue.
            				if(replayPos < songNotes.length){
        	        			piano.RemoveHighlights();
        	        			piano.HighlightKey(songNotes[replayPos]);
        	        		}else{
        	        			// Song repeated in full: at 900 ms the pianist sways, at 1000 ms
        	        			// the first target sounds without a highlight and input opens for
        	        			// guessing.
        	        			replayPos = -1;
        	        			piano.RemoveHighlights();
        	        			touchable = false;
        	        			modeTextView.setText("Listen");
        	        			//wait a sec, then play the note for person to repeat
        	        			Timer time3 = new Timer();
        						time3.schedule(new AnimateAfter(false, true), 900);
        	        			Timer time6 = new Timer();
        	        			time6.schedule(new PlayNote(note1, false), 1000);
        	        			Timer timethree = new Timer();
        	        			timethree.schedule(new setTouchable(true), 1000);       	        			
        	        		}	
            			}
            		}else{
            			// Input is closed at once so each target accepts only one guess.
            			touchable = false;
            			modeTextView.setText("Listen");
                        String string_value = s.toString();
                        int input_value = Integer.parseInt(string_value);
                    	SoundManager.getInstance().playNote(input_value);
    					
                    	// Correct: dot state 2, key highlighted with the true flag, success jingle
                    	// at 550 ms and a happy animation at 1500 ms.
                    	if(input_value == note1 ){
                    		progressDots.update(position, 2);
                    		piano.HighlightKey(input_value, true);  
        					Timer timertwo = new Timer();
        					timertwo.schedule(new PlayCorrect(), 550);
        					Timer timerx = new Timer();
        					timerx.schedule(new ResultAni(true), 1500);
                    	}else{
                    		// Wrong: dot state 1, and both the pressed key (false flag) and the
                    		// right key (true flag) are highlighted.
                    		progressDots.update(position, 1);
                    		piano.HighlightKey(input_value, false);
                    		piano.HighlightKey(note1, true);
        					Timer timertwo = new Timer();
        					timertwo.schedule(new PlayWrong(), 550);
        					
        					Timer timery = new Timer();
        					timery.schedule(new ResultAni(false), 1500);
        					wrong++;
                    	}
                    	
                    	// Incremented after progressDots.update so the dot updated is the one for
                    	// this guess.
                    	position++;
                    	// Last guess: grading starts 2000 ms later instead of a new target.
                    	if(position>=levelsNum){
                    		Timer timer = new Timer();
        					timer.schedule(new endGame(), 2000);
                    	}else{
                    		// Next round timeline: highlights cleared at 500 ms, sway at 3000 ms,
                    		// new target sounds and input opens at 3100 ms.
                    		Timer timerz = new Timer();
        					timerz.schedule(new HighlightPiano(0), 500);
        					// Chosen now, before it sounds; it may equal the previous target.
        					note1 = uniqueNoteNums.get(random.nextInt(uniqueNoteNums.size()));
        					//PLAY THE NEXT TONE
        					Timer time3 = new Timer();
        					time3.schedule(new AnimateAfter(false, true), 3000);
        					Timer time5 = new Timer();
        					time5.schedule(new PlayNote(note1, false), 3100);
        					Timer time7 = new Timer();
                			time7.schedule(new setTouchable(true), 3100);
                    	}
            		}
            	}
            }
        });
	    //scale everything
	    setLayouts();
	    drawPianist(); //Function to add The Piano Player to the Scene
	    // Keeps the display awake for the whole lesson.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // Volume keys then adjust the media stream the notes play on.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	    // With the media volume at 0 the game waits; onKeyDown starts it on a volume-up press
	    // while no guess has been made.
	    if(vol > 0){
	    	startGame();
	    }else{
	    	Toast.makeText(activity, "Please turn up the volume to begin", Toast.LENGTH_SHORT).show();
	    }
	}

	private void drawPianist() {
		// Pianist is 35% of screen width with a 0.79827 aspect ratio, e.g. a 1280 px wide screen
		// gives 448 x 358 px, placed 5% of height from the top and 30% of width from the left.
		int newWidth = (int) Math.round(screenWidth * 0.35);
		int newHeight = (int) Math.round(newWidth * 0.79827); 
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (newWidth, newHeight);
		layoutParams.topMargin = (int) Math.round(screenHeight * 0.05); 
		layoutParams.leftMargin = (int) Math.round(screenWidth * 0.3); 
		// Every part shares the same layoutParams so the images overlap exactly; the order of
		// addView sets stacking, with the left arm at the back and the piano in front.
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		//LeftArm
		leftArmImage = new ImageView(activity);
		leftArmImage.setImageResource(R.drawable.piano_player_leftarm);
		baseRelativeLayout.addView(leftArmImage, layoutParams); 
		//LeftLeg
		leftLegImage = new ImageView(activity);
		leftLegImage.setImageResource(Processes.getCustomLLeg(settings));
		baseRelativeLayout.addView(leftLegImage, layoutParams);
		//Body
		bodyImage = new ImageView(activity);
		bodyImage.setImageResource(Processes.getCustomBody(settings));
		baseRelativeLayout.addView(bodyImage, layoutParams);
		//Head
		headImage = new RelativeLayout(activity);
		headImage.setBackgroundResource(Processes.getCustomHead(settings));
	    baseRelativeLayout.addView(headImage, layoutParams);
	    
	    //Acc1
		acc1Image = new ImageView(activity);
		//Acc2
		acc2Image = new ImageView(activity);
		acc1Image.setImageResource(Processes.getCustomAcc1(settings));
		acc2Image.setImageResource(Processes.getCustomAcc2(settings));
	    // Accessories fill the head so they line up with it at any size.
	    RelativeLayout.LayoutParams FillParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT); 
	    headImage.addView(acc1Image, FillParams); 
	    
	    headImage.addView(acc2Image, FillParams);
	    
		//RightArm
		rightArmImage = new ImageView(activity);
		rightArmImage.setImageResource(R.drawable.piano_player_rightarm);
		baseRelativeLayout.addView(rightArmImage, layoutParams);
		//RightLeg
		rightLegImage = new ImageView(activity);
		rightLegImage.setImageResource(Processes.getCustomRLeg(settings));
		baseRelativeLayout.addView(rightLegImage, layoutParams);
		//Piano
		pianoImage = new ImageView(activity);
		pianoImage.setImageResource(R.drawable.piano_player_piano);
		baseRelativeLayout.addView(pianoImage, layoutParams);
	}

	private void setLayouts() {
		// Integer division happens before Math.round, e.g. a 720 px tall screen gives 48 px text
		// and 24 px padding.
		int replayTextSize = Math.round(screenHeight / 15);
		//scale REPLAY button
	    int paddingPixels = replayTextSize / 2;
	    replayText.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
	    replayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, replayTextSize);
	    //scale REPLAYBOX
	    RelativeLayout.LayoutParams replayParams = new RelativeLayout.LayoutParams(screenWidth / 5, screenHeight / 4);
	    replayParams.setMargins(0, screenHeight / 5, screenHeight / 15, 0);
	    replayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    replayButton.setLayoutParams(replayParams);
	}

	private void startGame() {
		gameInProgress = true;
	    // The countdown runs first; the song starts 4000 ms later.
	    Processes.Countdown(baseRelativeLayout, activity);
		Timer timer = new Timer();
		timer.schedule(new PlayTones(), 4000);
	}

    /**
     * Works only while input is open; playSong resets replayPos to 0, so replay progress starts
     * over.
     */
    public void ReplayClick(View v) //REPLAY BUTTON
    {	
    	if(touchable){
    		replays++;
    		playSong(songNotes,songDurs);
    		touchable = false;
    		modeTextView.setText("Listen");
    	}
    }

	/**
	 * Builds the whole song as timers: each note gets an arm tap at delay and its sound 100 ms
	 * later, then delay advances by 2000/duration. With Durs {4,4,2}, taps fall at 0, 500, 1000
	 * ms, sounds at 100, 600, 1100 ms, and delay ends at 2000. A duration of 0 would throw, and
	 * integer division turns 3 into 666 ms.
	 */
	private void playSong(int[] Notes, int[] Durs) {
		replayPos = 0;
		int delay = 0;
		boolean leftArm = false;
    	for(int y = 0; y < Notes.length; y++) { 
			Timer time2 = new Timer();
			time2.schedule(new AnimateAfter(leftArm, false), delay);
			// Arms alternate, starting with the right arm.
			if(leftArm)
				leftArm = false;
			else
				leftArm = true;
			
			delay+=100;
			Timer time3 = new Timer();
			// true lights each key as it sounds.
			time3.schedule(new PlayNote(Notes[y], true), delay);
			delay += 2000 / Durs[y];
			
			delay -= 100;
		}
    	Timer time3 = new Timer();
    	// After the last note, highlights clear and the pianist stops; a second later the first
    	// note is lit and input opens for replay.
    	time3.schedule(new HighlightPiano(0), delay);
    	Timer timer = new Timer();
    	timer.schedule(new HighlightPiano(Notes[0]), delay+1000);
    	Timer time4 = new Timer();
		time4.schedule(new setTouchable(true), delay+1000);
		// Posted to the UI thread because playSong also runs on a timer thread via PlayTones.
		AnimatePianist();
	}

	private void AnimatePianist() {
		activity.runOnUiThread(new Runnable() {
			  public void run() {
				  Animation Ani = AnimationUtils.loadAnimation(activity, R.anim.piano_player_body_animation);
				  bodyImage.clearAnimation();
				  bodyImage.startAnimation(Ani);
				  Animation HeadAni = AnimationUtils.loadAnimation(activity, R.anim.piano_player_head_animation);
				  headImage.clearAnimation();
				  headImage.startAnimation(HeadAni);
				  Animation LegAni = AnimationUtils.loadAnimation(activity, R.anim.piano_player_leg_animation);
				  rightLegImage.clearAnimation();
				  rightLegImage.startAnimation(LegAni);
			  }
		    });
	}

	/**
	 * Must run on the UI thread; HighlightPiano calls it from a posted runnable.
	 */
	private void StopPianist() {
		bodyImage.clearAnimation();
		headImage.clearAnimation();
		leftArmImage.clearAnimation();
		rightArmImage.clearAnimation();
		rightLegImage.clearAnimation();
	}

	/**
	 * Failure jingle, timed from when this task runs: right-arm tap at 50 ms, note 20 at 100 ms,
	 * left-arm tap at 300 ms, note 13 at 350 ms.
	 */
	class PlayWrong extends TimerTask {
		  public void run() {
			  if(gameInProgress){
				  int time = 50;
				  Timer time2 = new Timer();
				  time2.schedule(new AnimateAfter(false, true), time);
				  time += 50;
				  Timer headtimer = new Timer();
				  headtimer.schedule(new PlayNote(20, false), time);
				  time += 200;
				  Timer time3 = new Timer();
				  time3.schedule(new AnimateAfter(true, true), time);
				  time += 50;
				  Timer timer = new Timer();
				  timer.schedule(new PlayNote(13, false), time);
			  }
		   }
	}	

	/**
	 * Success jingle: left-arm tap at 0, note 57 at 50 ms, right-arm tap at 200 ms, note 64 at 250
	 * ms.
	 */
	class PlayCorrect extends TimerTask {
		  public void run() {
			  if(gameInProgress){
				  int time = 0;
				  Timer timer = new Timer();
				  timer.schedule(new AnimateAfter(true, true), time);
				  time += 50;
				  Timer timerTwo = new Timer();
		    	  timerTwo.schedule(new PlayNote(57, false), time);
		    	  time += 150;
		    	  Timer timerThree = new Timer();
				  timerThree.schedule(new AnimateAfter(false, true), time);
				  time += 50;
				  Timer time4 = new Timer();
		    	  time4.schedule(new PlayNote(64, false), time);
			  }
		   }
	}	

	/**
	 * Plays the song once the countdown from startGame is over.
	 */
	class PlayTones extends TimerTask {
		  public void run() {
			  if(gameInProgress)
				  playSong(songNotes,songDurs);
		  }
	}

	/**
	 * The flag is written on the timer thread; the label is then set on the UI thread from the
	 * flag's value at that moment.
	 */
	class setTouchable extends TimerTask {
		boolean isTouchable;
		  public setTouchable(boolean passedTouchable){
			  isTouchable = passedTouchable;
		  }
		  public void run() {
			  touchable = isTouchable;
			  activity.runOnUiThread(new Runnable() {
				  public void run() {
					  if(touchable)
						  modeTextView.setText("Play");
					  else
						  modeTextView.setText("Listen");  
				  }
			    });
		  }
	}

	/**
	 * A value above 0 highlights that key, 0 or less clears all highlights; either way the
	 * pianist's animations are stopped.
	 */
	class HighlightPiano extends TimerTask {
		int highlightedNote;
		  public HighlightPiano(int passedNote){
			  highlightedNote = passedNote;
		  }
		  public void run() {
			  if(gameInProgress){
				  activity.runOnUiThread(new Runnable() {
					  public void run() {
						  StopPianist();
						  if(highlightedNote>0)
							  piano.HighlightKey(highlightedNote);
						  else
							  piano.RemoveHighlights();  
						  
					  }
				    });
			  }
		  }
	}

	/**
	 * The sound plays on the timer thread while highlights change on the UI thread; previous
	 * highlights are always cleared first so at most one key is lit.
	 */
	class PlayNote extends TimerTask {
		  int note;
		  boolean highlight;
		  public PlayNote(int passedNote, boolean passedHighlight){
			  note = passedNote;
			  highlight = passedHighlight;
		  }
		  public void run() {
			  if(gameInProgress){
				  SoundManager.getInstance().playNote(note);
				  activity.runOnUiThread(new Runnable() {
					  public void run() {
						  piano.RemoveHighlights();
				    	  if(highlight){
				    		  piano.HighlightKey(note);
				    	  }
				    	  
					  }
				    });
			  }
		  }
	}

	/**
	 * Arm images are reset first because ResultAni may have swapped the right arm for the thumb
	 * image. Unlike the sound tasks, this one does not check gameInProgress.
	 */
	class AnimateAfter extends TimerTask {
		boolean leftArm, body;
		  public AnimateAfter(boolean passedLeftArm, boolean passedBody){
			  leftArm = passedLeftArm;
			  body = passedBody;
		  }
		  public void run() {
			  activity.runOnUiThread(new Runnable() {
				  public void run() {
					    rightArmImage.setImageResource(R.drawable.piano_player_rightarm);
					    leftArmImage.setImageResource(R.drawable.piano_player_leftarm);
					    if(leftArm){
					    	leftArmImage.clearAnimation();
						    leftArmImage.startAnimation(armPlayAni);
					    }else{
					    	rightArmImage.clearAnimation();
						    rightArmImage.startAnimation(armPlayAni);
					    }
					    if(body){
					    	bodyImage.clearAnimation();
						    bodyImage.startAnimation(bodyPlayAni);
					    	
					    	headImage.clearAnimation();
						    // Head and body share one animation instance so they sway together.
						    headImage.startAnimation(bodyPlayAni);
					    }
					  
				  }
			    });
		  }
	}

	/**
	 * Correct: the right arm swings in from 30 degrees with an overshoot and shows a thumb, and
	 * the head nods 10 degrees four times at 100 ms each. Wrong: the head tilts 20 degrees over
	 * 500 ms, holds, then returns over 700 to 900 ms, while both arms play the sad animation, the
	 * left 100 ms behind the right.
	 */
	class ResultAni extends TimerTask {
		Boolean correct;
		  public ResultAni(boolean passedCorrect){
			  correct = passedCorrect;
		  }
		  public void run() {
			  activity.runOnUiThread(new Runnable() {
				  public void run() {
					   AnimationSet s;
					   RotateAnimation a;
					   if(correct){
						   RotateAnimation Ani = new RotateAnimation(30.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.19f, Animation.RELATIVE_TO_SELF, 0.59f);
						   Ani.setDuration(100);
				           Ani.setInterpolator(new OvershootInterpolator(2.0f));
				           rightArmImage.clearAnimation();
				           rightArmImage.startAnimation(Ani);
				           rightArmImage.setImageResource(R.drawable.piano_player_thumb);
				           
				           a = new RotateAnimation(0.0f, 10.0f, Animation.RELATIVE_TO_SELF, 0.14f, Animation.RELATIVE_TO_SELF, 0.52617f);
				           a.setDuration(100);        
				           a.setFillAfter(true);
				           a.setRepeatMode(Animation.REVERSE);
				           a.setRepeatCount(3);
				           a.setInterpolator(new AccelerateDecelerateInterpolator());
				           headImage.clearAnimation();
				           headImage.startAnimation(a);
						   
					   }else{
						   s = new AnimationSet(false);//create anim set
				           a = new RotateAnimation(0.0f, 20.0f, Animation.RELATIVE_TO_SELF, 0.14f, Animation.RELATIVE_TO_SELF, 0.52617f);
				           a.setDuration(500); 
				           a.setFillAfter(true);
				           a.setInterpolator(new OvershootInterpolator());
	
				           RotateAnimation b = new RotateAnimation(20.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.14f, Animation.RELATIVE_TO_SELF, 0.52617f);
				           b.setDuration(200);
				           b.setStartOffset(700);
				           b.setFillAfter(true);
				           b.setInterpolator(new AccelerateInterpolator());
	
				           s.addAnimation(a);
				           s.addAnimation(b);
				           headImage.clearAnimation();
				           headImage.startAnimation(s);
				           
				           s = new AnimationSet(false);//create anim set
				           AnimationUtils aa = new AnimationUtils();
				           Animation aniArm = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation_sad);
				           rightArmImage.clearAnimation();
				           rightArmImage.startAnimation(aniArm);
				           
				           AnimationUtils ab = new AnimationUtils();
				           Animation aniArm2 = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation_sad);
				           aniArm2.setStartOffset(100);
				           leftArmImage.clearAnimation();
				           leftArmImage.startAnimation(aniArm2);
					   }
				  }
			    });
		  }
	}

	/**
	 * Runs on the UI thread: closes input and sets gameInProgress false so any remaining sound
	 * tasks stay silent.
	 */
	class endGame extends TimerTask {
		  public void run() {
			  activity.runOnUiThread(new Runnable() {
				  public void run() {
					  Timer timer = new Timer();
						timer.schedule(new HighlightPiano(0), 500);
					  //End Game
	    			  gameInProgress = false;
	    			  touchable = false; 	    			
	    			  modeTextView.setText("Listen");
					  // Grade from mistakes: 0 wrong gives 4, 1 gives 3, 2 or 3 give 2, 4 to 6
					  // give 1, more than 6 keep 0, e.g. 5 wrong gives 1.
					  int rank = 0;
					  switch(wrong){
					  case 0: rank = 4;
					  break;
					  case 1: rank = 3;
					  break;
					  case 2:
					  case 3: rank = 2;
					  break;
					  case 4:
					  case 5:
					  case 6: rank = 1;
					  break;
					  }
					  Processes.showGrade(activity, "L", level, rank, baseRelativeLayout, 1000);
				  }
			    });
		  }
	}

	@Override
	protected void onStop(){
		super.onStop();  // Always call the superclass method first
	}

	@Override
	protected void onPause(){
		super.onPause();  // Always call the superclass method first
		gameInProgress = false;
		finish();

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
	  // Volume up still reaches super so the volume changes; it also starts the game only if it
	  // has not started and no guess has been made. Back closes the activity.
	  switch (keyCode) {
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	if(!gameInProgress){
	    		if(position==0)
	    			startGame();
	    	}
	      return super.onKeyDown(keyCode, event);
	    case KeyEvent.KEYCODE_BACK:
	        	Back_Click(null);
	        return true;
	    default:
	      return super.onKeyDown(keyCode, event);
	  }
	}

}
