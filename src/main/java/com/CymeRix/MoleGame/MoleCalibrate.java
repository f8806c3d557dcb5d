/*
 * Calibrates the tap delay for the mole game. Starting the activity draws four mole hills. The
 * first tap hides the moles and starts a repeating cycle of four timed beeps, each popping up the
 * next mole. Later taps are measured against the fourth beep, offset by MoleMain.adjustmentDelay,
 * and kept if they fall near it. Save stores the truncated average under "MoleDelay", and every
 * exit path slides the screen out before finishing. The configInProgress flag gates the timer
 * tasks, so clearing it stops the cycle.
 */
package com.CymeRix.MoleGame;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.sightread.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MoleCalibrate extends Activity {
	private int soundID;

	private int screenHeight;
	private int screenWidth;

	private Activity activity;
	/**
	 * Accepted tap offsets in milliseconds, relative to the current adjustment delay.
	 */
	private ArrayList<Integer> timesList;
	/**
	 * Wall-clock time in ms at which the fourth beep of the current cycle is due.
	 */
	private long targetTime;
	/**
	 * (60/70) s times 1000 is 857.14, cast down to 857 ms between beeps.
	 */
	private final long INTERVAL = (long)((60/70f) * 1000);
	/**
	 * False until the first tap. playNote and nextLevel do nothing while it is false.
	 */
	private boolean configInProgress;
	private TextView descTextView;
	private TextView valueTextView;
	private RelativeLayout baseRelativeLayout;
	/**
	 * Filled by drawLevel with moles 0 to 3. LayoutClick and the timer tasks index into it.
	 */
	private RelativeLayout[] moleLayouts;
	private RelativeLayout resetTextRelativeLayout;
	private RelativeLayout saveTextRelativeLayout;
	private RelativeLayout cancelTextRelativeLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mole_calibrate);

		activity = this;
		configInProgress = false;
		moleLayouts = new RelativeLayout[4];
		
		timesList = new ArrayList<Integer>();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    screenHeight = displaymetrics.heightPixels;
	    screenWidth = displaymetrics.widthPixels;
	    
	    descTextView = (TextView)findViewById(R.id.descTextView);
	    valueTextView = (TextView)findViewById(R.id.valueTextView);
	    baseRelativeLayout = (RelativeLayout)findViewById(R.id.baseRelativeLayout);
	    resetTextRelativeLayout = (RelativeLayout)findViewById(R.id.resetTextRelativeLayout);
	    saveTextRelativeLayout = (RelativeLayout)findViewById(R.id.saveTextRelativeLayout);
	    cancelTextRelativeLayout = (RelativeLayout)findViewById(R.id.cancelTextRelativeLayout);
		
		//Create the slide-in animation
		AnimationSet animationSet = new AnimationSet(false);
		// Keeps the layout at its end position once the slide-in finishes.
		animationSet.setFillAfter(true);
		
		//Slide the screen in from the left
		TranslateAnimation transani = new TranslateAnimation(screenWidth * -1, 0, 0, 0);
		transani.setDuration(200);
		transani.setInterpolator(new AccelerateInterpolator());
		animationSet.addAnimation(transani);

		baseRelativeLayout.requestLayout();
		baseRelativeLayout.clearAnimation();
		baseRelativeLayout.startAnimation(animationSet);
		baseRelativeLayout.invalidate();

		// Volume keys then adjust the music stream that the beeps play on.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Built on every start, so moleLayouts always points at the most recently added moles.
		drawLevel();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pending timer tasks check this flag, so the beep cycle stops, and the next tap starts it
		// again from the first branch.
		configInProgress = false;
	}

	public void LayoutClick(View v) {
		if (!configInProgress) {
			descTextView.setVisibility(View.INVISIBLE);
						
			configInProgress = true;
			
			resetTextRelativeLayout.setVisibility(View.VISIBLE);
			saveTextRelativeLayout.setVisibility(View.VISIBLE);
			cancelTextRelativeLayout.setVisibility(View.VISIBLE);

			//Move the moles back in the hill
			for (int i=0; i < 4; i++) {
				new AnimationUtils();
				Animation animation = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_down);
				
				// Only the last mole's pop-down starts the beep cycle, so it begins once, after
				// all four moles have dropped.
				if (i==3) {
				animation.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						startLevel();
					}
					});
				}
			    moleLayouts[i].clearAnimation();
			    moleLayouts[i].setAnimation(animation);
			}			
		} else {
			//Calculate adjustment
			long curTime = (new Date()).getTime();
			// Positive when the tap comes after the fourth beep's due time, negative when it comes
			// before.
			int difference = (int)(curTime - targetTime);
			// Example: a tap 120 ms late with adjustmentDelay 50 gives 70.
			difference = difference - MoleMain.adjustmentDelay;
			
			// Only offsets strictly between -250 and 350 count. Taps aimed at other beeps, about
			// 857 ms away, are ignored.
			if (difference > -250 && difference < 350) {
				timesList.add(difference);
				int total = 0;
				for (int i : timesList) {
					total += i;
				}
				
				// The division is integer division, so the result truncates toward zero before
				// Math.round. Example: a total of -7 over 2 gives -3.
				int ave = Math.round(total / timesList.size());
				valueTextView.setText("Count: " + timesList.size() + "\nAverage: " + ave);
			}
		}
	}
	
	/**
	 * Each task runs on its own Timer thread. Notes fire at 0, 857, 1714 and 2571 ms, and
	 * nextLevel fires at 3428 ms to repeat the cycle.
	 */
	private void startLevel() {
		Timer noteTimer = new Timer();
		noteTimer.schedule(new playNote(0), 0);
		
		Timer noteTimer2 = new Timer();
		noteTimer2.schedule(new playNote(1), INTERVAL);
				
		Timer noteTimer3 = new Timer();
		noteTimer3.schedule(new playNote(2), INTERVAL*2);
		
		// Set on the UI thread right after scheduling, matching the delay of the fourth note.
		targetTime = (new Date()).getTime()+(INTERVAL*3);
		
		Timer noteTimer4 = new Timer();
		noteTimer4.schedule(new playNote(3), INTERVAL*3);

		Timer nextLevel = new Timer();
		nextLevel.schedule(new nextLevel(), INTERVAL*4);
	}
		
	/**
	 * Uses the same truncating average as LayoutClick. With no accepted taps, it saves 0.
	 */
	public void doneClick(View v) {
		int total = 0;
		for (int i : timesList) {
			total += i;
		}
		int ave = 0;
		if (timesList.size() > 0) {
			ave = Math.round(total / timesList.size());
		}
		// Mode 0 is MODE_PRIVATE. commit writes synchronously before the toast shows.
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("MoleDelay", ave);
		editor.commit();
		
		Toast.makeText(activity, "Settings saved with a " + ave + "ms delay.", Toast.LENGTH_SHORT).show();
		end();		
	}
	
	@Override
	public void onBackPressed() {
		end();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Returning true consumes the back key, so the activity finishes only after the slide-out in
      // end.
      if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
    	  end();
    	  return true;
      } else {
		  return super.onKeyDown(keyCode, event);
      }
    }
	
	public void cancelClick(View v) {
		end();
	}
	
	private void end() {
		// Mirrors the slide-in, moving the layout one screen width to the left over 200 ms. The
		// activity finishes only when this animation ends.
		TranslateAnimation slideOutAnimation = new TranslateAnimation(0, screenWidth * -1, 0, 0);
		slideOutAnimation.setDuration(200);
		slideOutAnimation.setInterpolator(new AccelerateInterpolator());
		slideOutAnimation.setFillAfter(true);
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				activity.finish();
			}
			});
		baseRelativeLayout.requestLayout();
		baseRelativeLayout.clearAnimation();
		baseRelativeLayout.startAnimation(slideOutAnimation);
		baseRelativeLayout.invalidate();
	}

	public void resetClick(View v) {
		timesList.clear();
		valueTextView.setText("Count: 0\nAverage: 0");
	}
	
	
	/**
	 * Splits the screen width into 13 units: four 2-unit holes, each preceded by a 1-unit gap,
	 * leaving 1 unit spare on the right. Example: width 1300 gives padding 100, hole width 200 and
	 * height round(191.36) = 191.
	 */
	private void drawLevel() {
		int paddingWidth = screenWidth / 13;
		int moleHoleWidth = (paddingWidth * 2);
		int moleHoleHeight = (int)Math.round(moleHoleWidth*0.9568);
		
		for (int i=0; i<4; i++) {
			// With the example above, the left edges are 100, 400, 700 and 1000.
			int leftPadding = (paddingWidth * (i+1)) + ((moleHoleWidth * i));
			
			RelativeLayout backRelLayout = new RelativeLayout(activity);
			backRelLayout.setBackgroundResource(R.drawable.mole_hill_back);
	        RelativeLayout.LayoutParams backParams=new RelativeLayout.LayoutParams(moleHoleWidth,moleHoleHeight);
	        backParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        // The bottom margin of one hole width lifts the hill back above the bottom edge.
	        backParams.setMargins(leftPadding, 0, 0, moleHoleWidth);
	        baseRelativeLayout.addView(backRelLayout, backParams);
	        
			//create the layout for the mole pop-up
	        RelativeLayout moleRelLayout = new RelativeLayout(activity);
	        RelativeLayout.LayoutParams moleParams=new RelativeLayout.LayoutParams(moleHoleWidth,moleHoleHeight);
	        moleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        // Moles sit on the bottom edge, under the white strip added below.
	        moleParams.setMargins(leftPadding,0,0,0);
	        
	        switch (i) {
	        	case 0:
	        		moleRelLayout.setBackgroundResource(R.drawable.mole_char1);
	        		break;
	        	case 1:
	        		moleRelLayout.setBackgroundResource(R.drawable.mole_char2);
	        		break;
	        	case 2:
	        		moleRelLayout.setBackgroundResource(R.drawable.mole_char3);
	        		break;
	        	case 3:
	        		moleRelLayout.setBackgroundResource(R.drawable.mole_char4);
	        		break;
	        }
	        baseRelativeLayout.addView(moleRelLayout,moleParams);
			
		    //Pop the mole up out of the hill
			new AnimationUtils();
			Animation popUpAnimtion = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_up);
			
		    moleRelLayout.clearAnimation();
		    moleRelLayout.setAnimation(popUpAnimtion);

			moleLayouts[i] = moleRelLayout;
		}
        
        // Views are drawn in the order added, so this strip covers moles at rest. Its height is
        // 1.1 hole widths, 220 px in the example, which is taller than a 191 px mole. The hill
        // fronts added next paint over the strip.
        RelativeLayout coverLayout = new RelativeLayout(activity);
        coverLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams coverParams=new RelativeLayout.LayoutParams(screenWidth,(int)Math.round(moleHoleWidth*1.1));
        coverParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        baseRelativeLayout.addView(coverLayout,coverParams);
        
		for (int i=0; i<4; i++) {
			int leftPadding = (paddingWidth * (i+1)) + ((moleHoleWidth * i));
			
			RelativeLayout frontRelLayout = new RelativeLayout(activity);
			frontRelLayout.setBackgroundResource(R.drawable.mole_hill_front);
	        RelativeLayout.LayoutParams frontParams=new RelativeLayout.LayoutParams(moleHoleWidth,moleHoleHeight);
	        frontParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        frontParams.setMargins(leftPadding, 0, 0, moleHoleWidth);
	        baseRelativeLayout.addView(frontRelLayout, frontParams);
		}
	}
	
	/**
	 * Runs one interval after the fourth beep. It drops mole 3 and starts a new cycle, so beeps
	 * repeat until configInProgress is cleared.
	 */
	class nextLevel extends TimerTask {
		public void run() {
			if (configInProgress) {
				// Views may only be changed on the UI thread, and this task runs on a Timer
				// thread.
				activity.runOnUiThread(new Runnable() {
				     public void run() {
						new AnimationUtils();
						Animation animation = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_down);
						moleLayouts[3].clearAnimation();
						moleLayouts[3].setAnimation(animation);
						moleLayouts[3].invalidate();
						startLevel();
				     }
				});
			}
		}
	}
	
	class playNote extends TimerTask {
		/**
		 * Index 0 to 3 of the mole to raise, matching the beep order.
		 */
		int moleToUse;
		
		public playNote(int mole) {
			moleToUse = mole;
		}
		
		public void run() {
			// The sound plays on the timer thread. If playback throws, the error shows as a toast
			// and the mole still pops up.
			if (configInProgress) {
				try
				{
					SoundManagerNewEffects.getInstance().playNote(R.raw.mole_up);
		        }
				catch (final Exception ex)
				{
					// This Toast is posted to the UI thread, since this code runs on the timer thread.
					activity.runOnUiThread(new Runnable() {
					     public void run() {
							Toast.makeText(activity, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
					     }
					});
				}
				activity.runOnUiThread(new Runnable() {
				     public void run() {
						//Pop up the mole
						new AnimationUtils();
						Animation upAnimation = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_up);
						moleLayouts[moleToUse].clearAnimation();
						moleLayouts[moleToUse].setAnimation(upAnimation);
						moleLayouts[moleToUse].invalidate();

						// Mole 0 has no previous mole to drop. Mole 3 is dropped by nextLevel
						// instead.
						if (moleToUse > 0) {
							//Move the previous mole back in the hill
							new AnimationUtils();
							Animation animation = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_down);
							moleLayouts[moleToUse - 1].clearAnimation();
							moleLayouts[moleToUse - 1].setAnimation(animation);
							moleLayouts[moleToUse - 1].invalidate();
						}
				     }
				});
			}
		}
	}
}
