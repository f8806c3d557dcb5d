/*
 * Runs a listening drill: a drawn pianist plays a random eight-note scale with one note moved up
 * or down by one, and the player taps the numbered button of the note that sounded wrong. Control
 * passes through chained java.util.Timer tasks. startGame schedules PlayNext, which picks the
 * scale and the altered position and queues PlayScale, which schedules one PlayNote per note 500
 * ms apart, and the last PlayNote opens input. A tap scores the round; Next then starts another
 * PlayNext, or endGame grades after levelsNum rounds. The flags touchable, nextTouchable,
 * canTouch, playCorrect, gameInProgress and scalePending are shared between the timer threads and
 * the UI thread and decide which input is accepted; a pause skips pending notes and onResume
 * replays an interrupted scale.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.ProgressDots;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.cowboy.CowboyMainActivity;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NewListeningActivity5 extends Activity{
	
	private Activity activity;
	private RelativeLayout baseRelativeLayout;
	private int screenWidth,screenHeight;
	private TextView debugTextView;
	/**
	 * Eight numbered answer buttons, where index b shows label b+1; PlayNote indexes this array by
	 * scale position, so it relies on scales having at most eight notes.
	 */
	private RelativeLayout[] buttonLayouts;
	private ImageView leftArmImage,leftLegImage,rightArmImage,rightLegImage,bodyImage,pianoImage,acc1Image,acc2Image;
	private RelativeLayout headImage;
	/**
	 * Rounds in this level, taken from column 0 of the level's row in
	 * Constants.ListeningLessonLevelNotes; it is also the dot count given to progressDots.
	 */
	private int levelsNum;
	private int levelType;
	private int level;
	private Random random;
	private Note2 note;
	private boolean gameInProgress;
	private TextView titleTextView;
	/**
	 * Rounds answered so far; it is passed to progressDots.update as the dot index before it is
	 * incremented.
	 */
	private int progress;
	private int wrong;
	/**
	 * True only while the answer buttons and the piano replay accept a tap; the final PlayNote
	 * sets it when canTouch allows, and the first tap clears it.
	 */
	private boolean touchable;
	/**
	 * Row of CowboyMainActivity.ALL_SCALES and ALL_SCALE_NAMES for the current round, from 0 to
	 * 11.
	 */
	private int scaleNum;
	private RotateAnimation armPlayAni;
	private RotateAnimation bodyPlayAni;
	private AlphaAnimation fadeOutAni;
	private AlphaAnimation fadeInAni;
	private ProgressDots progressDots;
	/**
	 * Index 0 to 7 of the note altered this round, which is also the index of the button that
	 * counts as right.
	 */
	private int wrongScalePos;
	/**
	 * When true, PlayNote plays the scale unaltered; only the play-correct button sets it, and
	 * PlayNext clears it.
	 */
	private boolean playCorrect;
	private RelativeLayout playCorrectRelativeLayout;
	private RelativeLayout playIncorrectRelativeLayout;
	private RelativeLayout nextRelativeLayout;
	private TextView playCorrectTextView;
	private TextView playIncorrectTextView;
	private TextView nextTextView;
	/**
	 * PlayNext sets it once per round and either replay button clears it, so a replay after an
	 * answer never reopens the answer buttons.
	 */
	private boolean canTouch;
	/**
	 * Gates the play-correct, play-incorrect and Next buttons; a scored tap sets it, and so does
	 * the last PlayNote of a scale.
	 */
	private boolean nextTouchable;
	/**
	 * Marks a scale that a pause cut off; onResume replays it and clears the mark.
	 */
	private boolean scalePending;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_listening_activity5);
		
		Intent intent = getIntent();
        // Levels start at 1, so level-1 indexes the table rows; a missing extra falls back to the
        // first row.
        level = intent.getIntExtra("com.CymeRix.SightReader.level", 1);
        activity = this;
        
        wrong = 0;
        levelsNum = Constants.ListeningLessonLevelNotes[level-1][0];
        levelType = Constants.ListeningLessonLevelNotes[level-1][1];

		random = new Random();
		gameInProgress = false;
		touchable = false;
		progress = 0;
		scaleNum = 0;
		wrongScalePos = 0;
		playCorrect = false;
		nextTouchable = false;
		
		// Arm swing: rotates to -15 degrees about a point 19% across and 59% down the image, then
		// back, taking 50 ms each way.
		armPlayAni = new RotateAnimation(0,-15,RotateAnimation.RELATIVE_TO_SELF, 0.19f, RotateAnimation.RELATIVE_TO_SELF, 0.59f);
        armPlayAni.setDuration(50);
        armPlayAni.setRepeatMode(RotateAnimation.REVERSE);
        armPlayAni.setRepeatCount(1);
        
        // Body sway of 5 degrees at 150 ms each way; PlayNote also applies it to the head, so the
        // two move together.
        bodyPlayAni = new RotateAnimation(0,5,RotateAnimation.RELATIVE_TO_SELF, 0.17f, RotateAnimation.RELATIVE_TO_SELF, 0.75f);
        bodyPlayAni.setDuration(150);
        bodyPlayAni.setRepeatMode(RotateAnimation.REVERSE);
        bodyPlayAni.setRepeatCount(1);
        
        // fillAfter keeps the three option buttons dimmed at 40% until fadeInAni restores them.
        fadeOutAni = new AlphaAnimation(1.0f, 0.4f);
        fadeOutAni.setDuration(500);
        fadeOutAni.setFillAfter(true);
        
        fadeInAni = new AlphaAnimation(0.4f, 1.0f);
        fadeInAni.setDuration(500);
        fadeInAni.setFillAfter(true);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		
		debugTextView = (TextView) findViewById(R.id.debugTextView);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		
		playCorrectRelativeLayout = (RelativeLayout) findViewById(R.id.playCorrectRelativeLayout);
		playIncorrectRelativeLayout = (RelativeLayout) findViewById(R.id.playIncorrectRelativeLayout);
		nextRelativeLayout = (RelativeLayout) findViewById(R.id.nextRelativeLayout);
		
		playCorrectTextView = (TextView) findViewById(R.id.playCorrectTextView);
		playIncorrectTextView = (TextView) findViewById(R.id.playIncorrectTextView);
		nextTextView = (TextView) findViewById(R.id.nextTextView);
		
		progressDots = new ProgressDots(activity, levelsNum, baseRelativeLayout, false);
		progressDots.show();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager amanager= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Read only once here; a silent stream shows a hint instead of starting, and onKeyDown
		// starts the game on volume up.
		int currentVolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		drawPianist();
		drawButtons();
		
		if(currentVolume > 0){
	        startGame();
		}else{
			Toast.makeText(activity, "Please turn up the volume to begin", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Replays the current scale without the altered note. It dims the option buttons, blocks all
	 * input and schedules PlayScale after 500 ms; because canTouch is cleared, the replay's last
	 * note reopens only the option buttons and not the answers.
	 */
	public void playCorrectClick(View v){
    	if(nextTouchable){
	    	playCorrectRelativeLayout.clearAnimation();
	    	playIncorrectRelativeLayout.clearAnimation();
	    	nextRelativeLayout.clearAnimation();
	    	playCorrectRelativeLayout.startAnimation(fadeOutAni);
	    	playIncorrectRelativeLayout.startAnimation(fadeOutAni);
	    	nextRelativeLayout.startAnimation(fadeOutAni);
	    	
	    	canTouch = false;
	    	nextTouchable = false;
	    	touchable = false;
	    	playCorrect = true;
	    	
			Timer timer0 = new Timer();
			timer0.schedule(new PlayScale(), 500);
    	}
    }
	
	/**
	 * Same as playCorrectClick, except that playCorrect stays false, so the replay includes the
	 * altered note at wrongScalePos.
	 */
	public void playIncorrectClick(View v){
    	if(nextTouchable){
	    	playCorrectRelativeLayout.clearAnimation();
	    	playIncorrectRelativeLayout.clearAnimation();
	    	nextRelativeLayout.clearAnimation();
	    	playCorrectRelativeLayout.startAnimation(fadeOutAni);
	    	playIncorrectRelativeLayout.startAnimation(fadeOutAni);
	    	nextRelativeLayout.startAnimation(fadeOutAni);
	    	
	    	canTouch = false;
	    	touchable = false;
	    	nextTouchable = false;
	    	playCorrect = false;
	    	
			Timer timer0 = new Timer();
			timer0.schedule(new PlayScale(), 500);
    	}
    }
	
	/**
	 * Starts the next round 400 ms after the press animation; PlayNext hides the option buttons
	 * again.
	 */
	public void NextClick(View v){
		if(nextTouchable){
			touchable = false;
			nextTouchable = false;
			
			Animation pressAni = new AnimationUtils().loadAnimation(activity,R.anim.press_animtion);
			v.clearAnimation();
			v.startAnimation(pressAni);
			
			Timer timer = new Timer();
			timer.schedule(new PlayNext(), 400);
		}
	}
	
	/**
	 * Sizes the title and option buttons from the screen and builds the eight answer buttons in
	 * one row at three quarters of the height. Example at 1280x720: each button is 128x72 px,
	 * button b sits at x = (b+1)*128 so the row spans 128 to 1152, and y = 540.
	 */
	private void drawButtons(){
		//title
		LayoutParams params = (LayoutParams) titleTextView.getLayoutParams();
		params.setMargins(0, screenHeight/20, 0, 0);
		titleTextView.setLayoutParams(params);
		titleTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX , screenHeight/10);
		
		int yMar = (int) Math.round((screenHeight) * 0.75);
		int xMar = screenWidth/10;
		int buWidth = screenWidth/10;
		int buHeight = screenHeight/10;
		int buTSize = screenHeight/20;
		buttonLayouts = new RelativeLayout[8];
		
		Animation pressAni = new AnimationUtils().loadAnimation(activity,R.anim.press_animtion);
		
		playCorrectTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buTSize);
		playIncorrectTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buTSize);
		nextTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buTSize);
		
		RelativeLayout.LayoutParams playCorrectRelativeLayoutParams = new RelativeLayout.LayoutParams(screenWidth/5, (int) Math.round(buHeight*1.5));
		playCorrectRelativeLayoutParams.setMargins(screenWidth/20,(int)Math.round(screenHeight/3.5),0,0);
		playCorrectRelativeLayout.setLayoutParams(playCorrectRelativeLayoutParams);
		
		RelativeLayout.LayoutParams playIncorrectRelativeLayoutParams = new RelativeLayout.LayoutParams(screenWidth/5, (int) Math.round(buHeight*1.5));
		playIncorrectRelativeLayoutParams.addRule(RelativeLayout.BELOW,playCorrectRelativeLayout.getId());
		playIncorrectRelativeLayoutParams.setMargins(screenWidth/20,0,0,0);
		playIncorrectRelativeLayout.setLayoutParams(playIncorrectRelativeLayoutParams);
		
		RelativeLayout.LayoutParams nextRelativeLayoutParams = new RelativeLayout.LayoutParams(screenWidth/5, (int) Math.round(buHeight*1.5));
		nextRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Centres Next on the stack of the other two: at height 720 the top margin is 206 + 108/2
		// = 260, so its centre of 314 matches the centre of the 206 to 422 span.
		nextRelativeLayoutParams.setMargins(0,(int)Math.round(screenHeight/3.5)+(int)Math.round(buHeight*1.5)/2,screenWidth/20,0);
		nextRelativeLayout.setLayoutParams(nextRelativeLayoutParams);
		
		for(int b=0;b<8;b++){
			//Make the button
			final RelativeLayout newButton = new RelativeLayout(activity);

			newButton.setBackgroundResource(R.drawable.button_plain_square);
			// The tag holds the 1-based label; the touch handler subtracts one to get the array
			// index.
			newButton.setTag(b+1);
			
			RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(buWidth, buHeight);
			params3.setMargins((b+1)*xMar, yMar,0, 0);
			baseRelativeLayout.addView(newButton,params3);
	    	
	    	TextView newTextView = new TextView(activity);
	    	RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    	newTextView.setGravity(0x00000011);
			newTextView.setText(new StringBuilder().append(b+1).toString());
			newTextView.setTextColor(Color.BLACK);
			newTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buTSize);
	    	newButton.addView(newTextView, tp);
	    	
			newButton.setOnTouchListener(new OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent e) {
			        if(e.getAction() == android.view.MotionEvent.ACTION_DOWN){
			        	// Clearing touchable first means any further tap on any button is ignored
			        	// until the next scale finishes.
			        	if(touchable){
			        		touchable = false;
			        		
			        		Animation pressAni = new AnimationUtils().loadAnimation(activity,R.anim.press_animtion);
			    			v.clearAnimation();
			    			v.startAnimation(pressAni);
			    			
			    			int num = Integer.parseInt(v.getTag().toString())-1;
			        		// A right answer is a tapped index equal to the altered note's
			        		// position.
			        		if(num == wrongScalePos){
			        			progressDots.update(progress,2);
			        		}else{
			        			progressDots.update(progress,1);
			        			wrong = wrong+1;
			        			
			        			// On a wrong answer the right button pulses, so the player sees
			        			// which note was altered.
			        			Animation pulsaAni = new AnimationUtils().loadAnimation(activity,R.anim.pulse_animation);
			        			buttonLayouts[wrongScalePos].bringToFront();
			        			buttonLayouts[wrongScalePos].invalidate();
			        			buttonLayouts[wrongScalePos].clearAnimation();
			        			buttonLayouts[wrongScalePos].startAnimation(pulsaAni);
			        		}
			        		
			        		// Incremented after the dot update, so dot indices run from 0 to
			        		// levelsNum-1.
			        		progress = progress+1;
			        		
			        		// While rounds remain, the option buttons appear so the player can
			        		// compare the two versions or move on.
			        		if(progress < levelsNum){
			        			nextTouchable = true;
			        			
			        			playCorrectRelativeLayout.setVisibility(View.VISIBLE);
						    	playIncorrectRelativeLayout.setVisibility(View.VISIBLE);
						    	nextRelativeLayout.setVisibility(View.VISIBLE);
			        		}else{
			        			endGame();
			        		}
			        	}
			        }
			        // Returning false leaves the event unconsumed; only ACTION_DOWN is acted on.
			        return false;
			    }
			});
			
			buttonLayouts[b] = newButton;
		}
	}
	/**
	 * Shows the countdown and schedules the first round 3000+500+1000 = 4500 ms later;
	 * gameInProgress is set first so the first scale is not held back.
	 */
	private void startGame(){
		gameInProgress = true;
		
		Processes.Countdown(baseRelativeLayout,activity);
		
		Timer timer = new Timer();
		timer.schedule(new PlayNext(), 3000+500+1000);
	}
	/**
	 * Runs on a Timer thread. It resets the per-round flags, picks the scale, posts the view
	 * updates through runOnUiThread and then queues PlayScale at once.
	 */
	class PlayNext extends TimerTask {
	    public void run() {
	    	canTouch = true;
	    	nextTouchable = false;
	    	playCorrect = false;
	    	scaleNum = random.nextInt(12);
	    	
	    	activity.runOnUiThread(new Runnable() {
	            public void run() {
					for(RelativeLayout l : buttonLayouts){
						l.clearAnimation();
					}
					
					playCorrectRelativeLayout.clearAnimation();
	    			playIncorrectRelativeLayout.clearAnimation();
	    			nextRelativeLayout.clearAnimation();
					
					playCorrectRelativeLayout.setVisibility(View.INVISIBLE);
			    	playIncorrectRelativeLayout.setVisibility(View.INVISIBLE);
			    	nextRelativeLayout.setVisibility(View.INVISIBLE);

					
					Animation pressAni = new AnimationUtils().loadAnimation(activity,R.anim.press_animtion);
					titleTextView.clearAnimation();
					titleTextView.startAnimation(pressAni);
					titleTextView.setText(CowboyMainActivity.ALL_SCALE_NAMES[scaleNum]);
	            }
	        });
	    	
	    	// Chosen on the timer thread after the UI work is posted; the UI runnable does not
	    	// read it.
	    	wrongScalePos = random.nextInt(8);
	    	
	    	Timer timer = new Timer();
			timer.schedule(new PlayScale(), 0);
	    }
	}
	/**
	 * Schedules each scale note as its own PlayNote on a separate Timer at a*500 ms, so the eighth
	 * note sounds 3.5 s after the first. When the game is paused it sets scalePending instead, so
	 * that onResume can replay the scale.
	 */
	class PlayScale extends TimerTask {
	    public void run() {
	    	if(gameInProgress){
	    		// Blocks answers while the scale sounds; the last PlayNote may open them again.
	    		touchable = false;
		    	
		    	int[] scale = CowboyMainActivity.ALL_SCALES[scaleNum];
		    	for(int a=0;a<scale.length;a++){
		    		Timer timer = new Timer();
		    		timer.schedule(new PlayNote(a), a*500);
		    	}
	    	}else{
	    		scalePending = true;
	    	}
	    }
	}
	/**
	 * Plays one note of the current scale, alters it when it is the chosen position and this is
	 * not a correct replay, and animates the matching button and the pianist.
	 */
	class PlayNote extends TimerTask {
		int pos;
		public PlayNote(int passedPos){
			pos = passedPos;
		}
	    public void run() {
	    	if(gameInProgress){
	    		int note = CowboyMainActivity.ALL_SCALES[scaleNum][pos];
	    		// shift the chosen note a semitone, away from the next note of the scale
	    		if(!playCorrect && pos == wrongScalePos){
	    			if(pos < 7){
	    				if(note+1 == CowboyMainActivity.ALL_SCALES[scaleNum][pos+1]){
	    					note = note-1;
	    				}else{
	    					note = note+1;
	    				}
	    			}else{
	    				note = note+1;
	    			}
	    		}
	    		SoundManager.getInstance().playNote(note, 1);
	    		// pos > 6 is the eighth and last note; only then do the answer and option buttons
	    		// become usable.
	    		if(pos > 6){
	    			if(canTouch){
	    				touchable = true;
	    			}
	    			// The option buttons are visible only after an answer, so they fade back in
	    			// only at the end of a replay.
	    			if(nextRelativeLayout.getVisibility() == View.VISIBLE){
	    				activity.runOnUiThread(new Runnable() {
		    	            public void run() {
		    	            	playCorrectRelativeLayout.clearAnimation();
		    	            	playIncorrectRelativeLayout.clearAnimation();
		    	            	nextRelativeLayout.clearAnimation();
		    	            	
		    	            	playCorrectRelativeLayout.startAnimation(fadeInAni);
		    	            	playIncorrectRelativeLayout.startAnimation(fadeInAni);
		    	            	nextRelativeLayout.startAnimation(fadeInAni);
		    	            }
	    				});
	    			}
	    			nextTouchable = true;
	    		}
	    		activity.runOnUiThread(new Runnable() {
	                public void run() {
	                	buttonLayouts[pos].bringToFront();
	        			buttonLayouts[pos].invalidate();
	        			
	                	Animation PopAni = new AnimationUtils().loadAnimation(activity,R.anim.pop_animation);
	                	buttonLayouts[pos].clearAnimation();
	                	buttonLayouts[pos].startAnimation(PopAni);
	                	
	    				rightArmImage.clearAnimation();
	    			    rightArmImage.startAnimation(armPlayAni);
	    			    
	    			    bodyImage.clearAnimation();
	    			    bodyImage.startAnimation(bodyPlayAni);
	    			    
	    			    headImage.clearAnimation();
	    			    headImage.startAnimation(bodyPlayAni);
	                }
	    		});
	    	}else if(pos > 6){
	    		scalePending = true;
	    	}
	    }
	}
	/**
	 * Stacks the pianist's parts as images sharing one frame, so the add order sets depth: left
	 * arm at the back, then left leg, body, head with its two accessory layers, right arm, right
	 * leg and the piano in front. Example at 1280x720: the frame is 448 px wide and
	 * round(448*0.79827) = 358 px tall, placed 384 px from the left and 144 px from the top.
	 */
	private void drawPianist(){
		int pianoW = (int) Math.round((screenWidth) * 0.35);
		int pianoH = (int) Math.round((pianoW) * 0.79827 );
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pianoW, pianoH);
		params.topMargin = (int) Math.round((screenHeight) * 0.2);
		params.leftMargin = (int) Math.round((screenWidth) * 0.3);
		
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		
		leftArmImage = new ImageView(activity);
		leftArmImage.setImageResource(R.drawable.piano_player_leftarm);
		baseRelativeLayout.addView(leftArmImage,params);
		
		leftLegImage = new ImageView(activity);
		leftLegImage.setImageResource(Processes.getCustomLLeg(settings));
		baseRelativeLayout.addView(leftLegImage,params);
		
		bodyImage = new ImageView(activity);
		bodyImage.setImageResource(Processes.getCustomBody(settings));
		baseRelativeLayout.addView(bodyImage,params);
		
		headImage = new RelativeLayout(activity);
		headImage.setBackgroundResource(Processes.getCustomHead(settings));
		baseRelativeLayout.addView(headImage,params);
		
		acc1Image = new ImageView(activity);
		acc2Image = new ImageView(activity);
		
		acc1Image.setImageResource(Processes.getCustomAcc1(settings));
		acc2Image.setImageResource(Processes.getCustomAcc2(settings));
		
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		headImage.addView(acc1Image,params4);
		headImage.addView(acc2Image,params4);
		
		rightArmImage = new ImageView(activity);
		rightArmImage.setImageResource(R.drawable.piano_player_rightarm);
		baseRelativeLayout.addView(rightArmImage,params);
		
		rightLegImage = new ImageView(activity);
		rightLegImage.setImageResource(Processes.getCustomRLeg(settings));
		baseRelativeLayout.addView(rightLegImage,params);
		
		pianoImage = new ImageView(activity);
		pianoImage.setImageResource(R.drawable.piano_player_piano);
		baseRelativeLayout.addView(pianoImage,params);
		
		// Tapping the piano replays the scale after 500 ms, but only while answers are open, so it
		// does nothing once the round is answered.
		pianoImage.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(touchable){
					Timer timer0 = new Timer();
					timer0.schedule(new PlayScale(), 500);
				}
			}
		});
	}
	/**
	 * Clears gameInProgress so pending PlayNote tasks stop sounding, then maps the wrong count to
	 * a grade from 4 down to 0 and passes it to Processes.showGrade. Example: three wrong answers
	 * give grade 2, and seven or more give 0.
	 */
	private void endGame(){
		gameInProgress = false;
    	
    	int grade = 0;
    	switch(wrong){
    	case 0:
    		grade = 4;
    		break;
    	case 1:
    		grade = 3;
    		break;
    	case 2:case 3:
    		grade = 2;
    		break;
    	case 4:case 5:case 6:
    		grade = 1;
    		break;
    	default:
    		grade = 0;
    		break;
    	}
    	
    	Processes.showGrade(activity, "L", level, grade, baseRelativeLayout, 1000);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    public void onBackPressed(){
    	Back_Click(null);
    }
    
    /**
     * The argument is ignored; both back paths simply finish the activity.
     */
    private void Back_Click(Object o){
    	activity.finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Volume up starts the game only before any round is answered and while none is running;
    	// the key still reaches super, so the volume also changes.
    	if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
    		if(!gameInProgress){
    			if(progress == 0){
    				startGame();
    			}
    		}
    	}else if(keyCode == KeyEvent.KEYCODE_BACK){
  			Back_Click(null);
  			return true;
  		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Clearing the flag makes pending PlayScale and PlayNote tasks skip their work and mark
     * scalePending.
     */
    protected void onPause() {
		super.onPause();
		gameInProgress = false;
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		// At zero volume the flag stays clear, so the volume-up key in onKeyDown can start the game.
		if(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) > 0){
			gameInProgress = true;
			// Replays the interrupted scale from its start after 500 ms.
			if(scalePending){
				scalePending = false;
				Timer timer0 = new Timer();
				timer0.schedule(new PlayScale(), 500);
			}
		}
	}
}
