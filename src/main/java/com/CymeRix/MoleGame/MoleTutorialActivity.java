/*
 * Runs the mole game's tutorial screen: onCreate sizes and builds stacked layers (a cloud holding
 * three notes, a fence, eight mole holes with moles, a grass strip, a hand and a text box), then
 * starts a timed loop. NextThing runs on a Timer thread, schedules one bar of playNote tasks, then
 * schedules itself again. Each playNote posts to the UI thread to play a sound and animate moles
 * and the hand. Taps reach right_click, which steps through TutText, pans and zooms veryBackLayout
 * at set steps, hides the text box and finally finishes. The gameInProgress flag is shared by all
 * of these: once onPause clears it, pending tasks do nothing and the loop stops rescheduling.
 */
package com.CymeRix.MoleGame;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.Note2;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.sightread.R;

import java.util.Timer;
import java.util.TimerTask;

public class MoleTutorialActivity extends Activity {


	private RelativeLayout baseRelativeLayout;
	private RelativeLayout midRelativeLayout;
	private RelativeLayout foreRelativeLayout;
	private RelativeLayout backForeRelativeLayout;
	private RelativeLayout backMidRelativeLayout;
	private RelativeLayout grassCoverRelLayout;
	private RelativeLayout handRelativeLayout;
	private RelativeLayout veryBackLayout;
	private RelativeLayout CloudRelativeLayout;
	private RelativeLayout CloudInnerRelativeLayout;
	private RelativeLayout tapImageView;
	/**
	 * Filled by DrawTheThings with indexes 0 to 3 for the moles left of the gap and 4 to 7 for
	 * those right of it; playNote animates them by index.
	 */
	private RelativeLayout[] moleLayouts;
	private RelativeLayout TutorialRelativeLayout;
	private TextView tutorialText;
	
	
	private int soundID;
	/**
	 * Current tutorial step. right_click increments it before reading TutText, so the first tap
	 * shows index 1; a step equal to TutText.length hides the text box and any later step finishes
	 * the activity.
	 */
	private int tutPos;
	private Activity activity;
	/**
	 * Read by the Timer tasks on other threads. Clearing it stops each task before it plays or
	 * animates anything, and stops NextThing from scheduling the next bar.
	 */
	private boolean gameInProgress;
	private int screenHeight;
	private int screenWidth;
	private Note2 note;
	
	/**
	 * Holds 11 entries, so taps bring tutPos to 1 through 10 with text shown, 11 hides the box and
	 * 12 closes the screen.
	 */
	private static String[] TutText = new String[] {
		"How to play",
		"The goal of this game is to kick the moles on the right side of the fence in time with the notes above.",
		"The moles on the left side will help keep the rhythm and count you in.",
		"Then the moles on the right will pop up in time with the music written above.",
		"Your goal is to tap the screen anywhere when a mole pops up.",
		"The notes written in the cloud tell you when the moles on the right side will pop up.",
		"For exampe, here we have: a crotchet followed by a minim and another crotchet in the cloud.",
		"If we look at the beats we can see that the moles will pop up on beats: 1, 2 and 4.",
		"So it's just a matter of counting in time using the moles on the left then tapping the screen to the beats.",
		"The numbers below the notes won't be there to help you so make sure you know your timing!",
		"If you're having trouble getting the timing correct you could try calibrating the timing by pressing the gear on the games main screen."
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mole_tutorial);
		
		activity = this;
		gameInProgress = true;
		tutPos = 0;
		
		veryBackLayout = (RelativeLayout) findViewById(R.id.veryBackLayout);
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		midRelativeLayout = (RelativeLayout) findViewById(R.id.midRelativeLayout);
		foreRelativeLayout = (RelativeLayout) findViewById(R.id.foreRelativeLayout);
		backMidRelativeLayout = (RelativeLayout) findViewById(R.id.backMidRelativeLayout);
		backForeRelativeLayout = (RelativeLayout) findViewById(R.id.backForeRelativeLayout);
		handRelativeLayout = (RelativeLayout) findViewById(R.id.handRelativeLayout);
		CloudInnerRelativeLayout = (RelativeLayout) findViewById(R.id.CloudInnerRelativeLayout);
		CloudRelativeLayout = (RelativeLayout) findViewById(R.id.CloudRelativeLayout);
        tutorialText = (TextView) findViewById(R.id.tutorialText);
        TutorialRelativeLayout = (RelativeLayout) findViewById(R.id.TutorialRelativeLayout);
        tapImageView = (RelativeLayout) findViewById(R.id.tapImageView);

	    // Screen size must be read before DrawTheThings, because every view size there is a
	    // fraction of screenWidth or screenHeight.
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    screenHeight = displaymetrics.heightPixels;
	    screenWidth = displaymetrics.widthPixels;
	    
	    DrawTheThings();
	    
	    //volume keys control the music stream
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    //add notes to cloud
	    note = new Note2(activity, CloudInnerRelativeLayout, new int[]{-44,49,-1,49,-1,-1,-1,49,-1}, new int[]{-44,4,-1,2,-1,-1,-1,4,-1}, Color.BLACK, 0); //crotchet, minim, crotchet
	    // Label slots 1 to 8 get the count "1 + 2 + 3 + 4 +", one per eighth of the bar, under the
	    // notes drawn in the cloud.
	    note.drawLabel(1, "1", null);
	    note.drawLabel(2, "+", null);
	    note.drawLabel(3, "2", null);
	    note.drawLabel(4, "+", null);
	    note.drawLabel(5, "3", null);
	    note.drawLabel(6, "+", null);
	    note.drawLabel(7, "4", null);
	    note.drawLabel(8, "+", null);
        
	    // Runs last, so the moles and views that playNote animates already exist when the first
	    // bar starts.
	    StartTheThings();
	}
	
	private void StartTheThings(){
		// Schedules the first bar at once on a background Timer thread rather than on the UI
		// thread.
		Timer timer = new Timer();
    	timer.schedule(new NextThing(), 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		gameInProgress = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends the tutorial. The flag is cleared before finish(), so Timer
		// tasks already queued become no-ops.
		if(gameInProgress){
			gameInProgress = false;
			finish();
		}
	}
	
	private void DrawTheThings(){
		int cloudWidth, cloudHeight, cloudLeftMargin, cloudTopMargin;
		RelativeLayout.LayoutParams cloud1Params;
		
		// Inner cloud area for the notes. With a 1200 by 800 screen: width 800, height 320, left
		// margin (1200-800)/2 = 200 so it is centred, and top margin 40.
		cloudWidth = (int) Math.round(screenWidth/1.5);
        cloudHeight = (int) Math.round(screenHeight/2.5);
        cloudLeftMargin = (screenWidth-cloudWidth)/2;
        cloudTopMargin = (int) Math.round(screenHeight*0.05);
        RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(cloudWidth, cloudHeight);
        noteParams.setMargins(cloudLeftMargin, cloudTopMargin, 0, 0);
	    
        //set parameters for each layer
        FrameLayout.LayoutParams backMidParams = new FrameLayout.LayoutParams((int) Math.round(screenWidth*1.125), screenHeight);
        backMidRelativeLayout.setLayoutParams(backMidParams);
        
        FrameLayout.LayoutParams backForeParams = new FrameLayout.LayoutParams(Math.round(screenWidth*1), screenHeight);
        backForeRelativeLayout.setLayoutParams(backForeParams);

        //set parameters for the cloud layers
        cloudWidth = (screenWidth);
	    cloudHeight = (screenHeight);
	    cloud1Params = new RelativeLayout.LayoutParams(cloudWidth, cloudHeight);
	    
        CloudRelativeLayout.setLayoutParams(cloud1Params);
        CloudInnerRelativeLayout.setLayoutParams(noteParams);
        
        //set the hand layer's parameters
        RelativeLayout.LayoutParams handParams = new RelativeLayout.LayoutParams((int) Math.round((screenWidth/5)*0.693), (screenWidth/5));
	    handParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    handParams.setMargins(0, (int) Math.round(screenHeight*0.70), 0, 0);
	    handRelativeLayout.setLayoutParams(handParams);
	    
	    //add moles!
	    int radius = screenWidth/9;
	    int moleHoleHeight = (int) Math.round(radius*0.9568);
	    RelativeLayout relativeLayout;
	    
	    relativeLayout = new RelativeLayout(activity);
    	relativeLayout.setBackgroundResource(R.drawable.mole_fence);
    	//place in the fence
    	RelativeLayout.LayoutParams fenceParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
    	fenceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	fenceParams.setMargins(0, 0, 0, 0);
        foreRelativeLayout.addView(relativeLayout, fenceParams);
	    
	    moleLayouts = new RelativeLayout[8];
	    
	    //do the back ones
	    for (int i=0; i < 8; i++){
            int spaces = 0;
            // Adds one extra radius from index 4 on, which leaves the gap that splits the moles
            // into left and right groups; the mole and front-hill loops repeat this rule so all
            // three line up.
            if (i >=4) {
                spaces = radius;
            }
            int leftMarge = (radius * i) + spaces;
            relativeLayout = new RelativeLayout(activity);
            relativeLayout.setBackgroundResource(R.drawable.mole_hill_back);
            RelativeLayout.LayoutParams holeParams = new RelativeLayout.LayoutParams(radius, moleHoleHeight);
            holeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Back hills sit radius/2 above the bottom of the base layer.
            holeParams.setMargins(leftMarge, 0, 0, radius/2);
            baseRelativeLayout.addView(relativeLayout, holeParams);

        }
	    
	    //add the moles
	    for (int i=0; i < 8; i++){
	    	int spaces = 0;
            if (i >=4) {
                spaces = radius;
            }
            int leftMarge = (radius * i) + spaces;

        	RelativeLayout smallRelativeLayout = new RelativeLayout(activity);

        	// Only moles 0 to 3 get their own drawables, so the default branch is never reached;
        	// all right-side moles share mole_char.
        	if (i < 4){
	        	switch (i){
	        	case 0:
	        		smallRelativeLayout.setBackgroundResource(R.drawable.mole_char1);
	        		break;
	        	case 1:
	        		smallRelativeLayout.setBackgroundResource(R.drawable.mole_char2);
	        		break;
	        	case 2:
	        		smallRelativeLayout.setBackgroundResource(R.drawable.mole_char3);
	        		break;
	        	case 3:
	        		smallRelativeLayout.setBackgroundResource(R.drawable.mole_char4);
	        		break;
	        	default:
	        		smallRelativeLayout.setBackgroundResource(R.drawable.mole_char);
	        	}
        	} else {
        		smallRelativeLayout.setBackgroundResource(R.drawable.mole_char);
        	}
            RelativeLayout.LayoutParams moleParams = new RelativeLayout.LayoutParams(radius, moleHoleHeight);
            moleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // A bottom margin of minus half the hole height pushes each mole half below its
            // layer's bottom edge, out of sight until a pop animation raises it.
            moleParams.setMargins(leftMarge, 0, 0, (int) Math.round(moleHoleHeight*-0.5));
            midRelativeLayout.addView(smallRelativeLayout, moleParams);
            moleLayouts[i] = smallRelativeLayout;
        }
	    
	    //add the grass to cover bottom
	    grassCoverRelLayout = new RelativeLayout(activity);
	    grassCoverRelLayout.setBackgroundColor(Color.argb(0xFF, 0x7b, 0xac, 0x36));
	    RelativeLayout.LayoutParams grassParams2 = new RelativeLayout.LayoutParams(screenWidth, (int) Math.round(radius/1.8));
        grassParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        grassParams2.setMargins(0, 0, 0, 0);
        midRelativeLayout.addView(grassCoverRelLayout, grassParams2);
	    
        //do the front ones
      	for (int i=0; i < 8; i++){
              	RelativeLayout smallRelativeLayout = new RelativeLayout(activity);
              	int spaces = 0;
              	if (i >=4) {
              		spaces = radius;
                }
                int leftMarge = (radius * i) + spaces;
                smallRelativeLayout.setBackgroundResource(R.drawable.mole_hill_front);
              	RelativeLayout.LayoutParams holeParams = new RelativeLayout.LayoutParams(radius, moleHoleHeight);
              	holeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
              	holeParams.setMargins(leftMarge, 0, 0, radius/2);
              	// Front hills use the same size and offsets as the back hills, so each mole sits
              	// between its two hill images.
              	foreRelativeLayout.addView(smallRelativeLayout, holeParams);
        }
	    
      	//set margins for the startupLayout
        int paddy = screenWidth/50;
        // The text box is 35% of screen height. The first text size is a quarter of that, for
        // example 280/4 = 70 px on an 800 high screen; right_click later reduces it to a seventh,
        // 40 px.
        int startupHeight = (int) Math.round(screenHeight*0.35);
        RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams((int) Math.round(screenWidth*0.60), startupHeight);
		startParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TutorialRelativeLayout.setLayoutParams(startParams);
        
        //set margins for the text
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/4);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		tutorialText.setLayoutParams(textParams);
		
		tutorialText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (startupHeight/4));
        
		int touchSize = screenWidth/25;
		// A small tap icon, screenWidth/25 wide and 1.155 times as high, in the bottom-right
		// corner.
		RelativeLayout.LayoutParams tapParams = new RelativeLayout.LayoutParams(touchSize, (int) Math.round(touchSize*1.155));
		tapParams.setMargins(0, 0, screenWidth/50, screenWidth/60);
        tapParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tapImageView.setLayoutParams(tapParams);
        
		tapImageView.setBackgroundResource(R.anim.touch_to_cont_frames);
		// The background must be set from the frame-animation resource before this cast, or
		// getBackground would not return an AnimationDrawable.
		AnimationDrawable frameAnimation = (AnimationDrawable) tapImageView.getBackground();
		frameAnimation.start();
		
		new AnimationUtils();
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.appear_after);
		// Delays the appear animation by 2 seconds, so the tap prompt shows only after the first
		// text has been up for a while.
		animation.setStartOffset(2000);
		tapImageView.setAnimation(animation);
		
	    int barHeight = screenHeight/8;

	}

	 public void right_click(View view){
		     
	     tutPos++;
	    
	     // Text shrinks to a seventh of the box height on every tap, because the later entries are
	     // longer than the title.
	     tutorialText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) Math.round(screenHeight*0.35)/7);
	     

		if (tutPos < TutText.length){					//tutorial text
			 tutorialText.setText(TutText[tutPos].toString());
	    	// The tap prompt is hidden and its frame animation restarted, then shown again by
	    	// appear_after after 4 seconds, which gives time to read each entry before tapping on.
	    	tapImageView.clearAnimation();
			tapImageView.setVisibility(View.INVISIBLE);
			tapImageView.setBackgroundResource(R.anim.touch_to_cont_frames);
		 	AnimationDrawable frameAnimation = (AnimationDrawable) tapImageView.getBackground();
		 	frameAnimation.start();
		 	
			new AnimationUtils();
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.appear_after);
			animation.setStartOffset(4000);
			tapImageView.setAnimation(animation);
		} else if (tutPos < TutText.length+1){			//hide the tutorial text
			TutorialRelativeLayout.setVisibility(View.INVISIBLE);
		} else {										//tutorial done
			finish();
		}
		
		
		   
		// Camera moves follow the text. Step 2 zooms veryBackLayout to 2x anchored at its
		// bottom-left corner to show the left moles. setFillAfter keeps the end state, and
		// clearAnimation first replaces any earlier move.
		if (tutPos == 2){
			ScaleAnimation scale = new ScaleAnimation((float) 1, (float) 2, (float) 1, (float) 2, ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, (float) 1);		// zooms in, anchored bottom left
		 	scale.setFillAfter(true); // Needed to keep the result of the animation
		 	scale.setDuration(500);
		 	veryBackLayout.clearAnimation();
	 		veryBackLayout.startAnimation(scale);
		} else if (tutPos == 3){
			// Step 3 slides half a screen to the left while a zero-length scale keeps the 2x zoom.
			// Without that scale the layer would snap back to 1x, since the new set replaces the
			// kept result of step 2.
			AnimationSet set = new AnimationSet(false);
			set.setFillAfter(true);
			TranslateAnimation translate = new TranslateAnimation(0, screenWidth/-2, 0,0);
			translate.setDuration(500);
			ScaleAnimation scale = new ScaleAnimation(2,2, 2, 2, ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, (float) 1);
			scale.setDuration(0);
		 	set.addAnimation(translate);
		 	set.addAnimation(scale);
		 	veryBackLayout.clearAnimation();
	 		veryBackLayout.startAnimation(set);
		} else if (tutPos == 5){
			// Step 5 moves toward the cloud: the zoom drops from 2x to 1.5x anchored bottom-right
			// while the view shifts right by a sixth of the width and down by a quarter of the
			// height.
			AnimationSet set = new AnimationSet(false);
			set.setFillAfter(true);
			TranslateAnimation translate = new TranslateAnimation(0, screenWidth/6, 0, screenHeight/4);
			translate.setDuration(500);
			ScaleAnimation scale = new ScaleAnimation((float) 2,(float) 1.5, (float) 2, (float) 1.5, ScaleAnimation.RELATIVE_TO_SELF, (float) 1, ScaleAnimation.RELATIVE_TO_SELF, (float) 1);
			scale.setDuration(500);
		 	set.addAnimation(translate);
		 	set.addAnimation(scale);
		 	veryBackLayout.clearAnimation();
	 		veryBackLayout.startAnimation(set);
		} else if (tutPos == 8){
			// Step 8 runs step 5 in reverse, back to 1x with no offset.
			AnimationSet set = new AnimationSet(false);
			set.setFillAfter(true);
			TranslateAnimation translate = new TranslateAnimation(screenWidth/6, 0, screenHeight/4, 0);
			translate.setDuration(500);
			ScaleAnimation scale = new ScaleAnimation(1.5F,(float) 1, 1.5F, 1F, ScaleAnimation.RELATIVE_TO_SELF, (float) 1, ScaleAnimation.RELATIVE_TO_SELF, 1F);
			scale.setDuration(500);
		 	set.addAnimation(translate);
		 	set.addAnimation(scale);
		 	veryBackLayout.clearAnimation();
	 		veryBackLayout.startAnimation(set);
		}
	}
	 
	 
	 /**
	  * Handles one bar of 6400 ms, split into eight 800 ms slots. Slots 0 to 3 are the left moles
	  * counting in on beats 1 to 4. Slots 4, 5 and 7 (3200, 4000, 5600 ms) are right-side pops on
	  * beats 1, 2 and 4, matching the crotchet, minim, crotchet in the cloud. Slot 6 is skipped
	  * because the minim is still held.
	  */
	 class NextThing extends TimerTask {
	    	/**Schedules one bar of mole pops, then the next bar */
	    public void run() {
	    	if (gameInProgress){
	    		Timer timer1 = new Timer();
		    	timer1.schedule(new playNote(0), 0);
		    	timer1.schedule(new playNote(1), 800);
		    	timer1.schedule(new playNote(2), 1600);
		    	timer1.schedule(new playNote(3), 2400);
		    	timer1.schedule(new playNote(4), 3200);
		    	timer1.schedule(new playNote(5), 4000);
		    	timer1.schedule(new playNote(7), 5600);

		    	Timer timer2 = new Timer();
                // Rescheduling at 6400 ms, one full bar, keeps bars back to back. The check on
                // gameInProgress above is what ends the chain.
                timer2.schedule(new NextThing(), 6400);
	    	
	    	}
	    }
	    
	 }
	    
	 /**
	  * Runs on a Timer thread and only posts work to the UI thread, since views may only be
	  * changed there. position is both the beat slot and the index into moleLayouts.
	  */
	 class playNote extends TimerTask {
	    	
	    	int position;
	    	public playNote(int pos){
	    		position = pos;
	    	}
	    	
	    	@Override
	    	public void run() {
	    		if (gameInProgress){
	                activity.runOnUiThread(new Runnable() {
	                    public void run() {
	                    	try {
	                        // Slots 0 and 4 are the first beat of each group, so they play at a
	                        // 1.3 rate to sound higher than the other pops at 1.0.
	                        if (position == 0 || position == 4){
	                        	SoundManagerNewEffects.getInstance().playNote(R.raw.mole_up,1.3f);
	                    	} else {
                                SoundManagerNewEffects.getInstance().playNote(R.raw.mole_up,1.0f);
	                    	}
	                    	new AnimationUtils();
	                        Animation popAnimation = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_up);
	                        
	                        
	                        // Right-side moles use a different pop animation. Each one also
	                        // squeezes the hand to 0.7 for 50 ms and back, with the pivot half its
	                        // height above its top, so it acts like a kick on the same beat.
	                        if (position >= 4){
	                        	new AnimationUtils();
		                        popAnimation = AnimationUtils.loadAnimation(activity, R.anim.mole_pop);
		                     
		                     	//animate the hand
		                        ScaleAnimation scale = new ScaleAnimation(1F, (float) 0.7, 1F, (float) 0.7, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, -0.5F);		// quick squeeze and back
		    		 		  	scale.setDuration(50);
		    		 		  	scale.setRepeatMode(Animation.REVERSE);
						 		scale.setRepeatCount(1);
						 		handRelativeLayout.clearAnimation();
						 		handRelativeLayout.setAnimation(scale);
	                        }
	                        
	                        moleLayouts[position].clearAnimation();
	                        moleLayouts[position].setAnimation(popAnimation);
	                        
	                        //down animation
	                        if (position > 0 && position < 5){
		                        new AnimationUtils();
		                        Animation downAnimation = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_down);
		                        moleLayouts[position-1].clearAnimation();
		                        moleLayouts[position-1].setAnimation(downAnimation);
	                        }
        				} catch (Exception ex){
        					Toast.makeText(activity, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();	
        				}
        				}
	                });  
	    		}
	    	}
	 }
}
