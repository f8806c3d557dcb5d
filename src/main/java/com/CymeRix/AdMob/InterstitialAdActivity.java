/*
 * Shows a full-screen tip card with two buttons, unless Processes.isFullVersionNoRedirect reports
 * the full version, in which case the activity finishes straight away. On the other path, onCreate
 * hides both buttons, picks a random tip, sizes the views from the screen's pixel size in setViews
 * and then shows the tip. A Timer fires ShowButtons once after 3 seconds, and it reveals the
 * buttons on the UI thread. Tapping the tip moves to the next one and wraps round. Each button
 * plays a press animation and finishes the activity when it ends, and the upgrade button calls
 * Processes.directToStore first.
 */
package com.CymeRix.AdMob;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class InterstitialAdActivity extends Activity {

	private Activity activity;
	private RelativeLayout testButton, upgradeButton, adLayout;
	private TextView TipTextView;
	private int screenWidth, screenHeight, tipPos;
	/**
	 * Gates the back key: onBackPressed and onKeyDown finish the activity only while this is true,
	 * and onCreate sets it to false.
	 */
	private boolean adLoaded;
	private long startTime;
	private float dpWidth, dpHeight;
	/**
	 * The pool of tips that tipPos indexes; the tap handler wraps back to 0 after the last entry,
	 * so entries can be added or removed without other changes.
	 */
	public String[] Tips = {
			"You can see what keys you've been having trouble with under \"Heat Map\" in the settings.",
			"If you see a word you don't understand check the dictionary in the settings.",
			"Don't get discouraged. Learning takes time and repetition.",
			"Change the sound the on-screen piano makes under \"Piano Sounds\" in the settings.",
			"Connect your Google Play account to access achievements.",
			"You can get rid of ads by upgrading to the full version.",
			"If you can play a song perfectly without hints you can try it on blind mode.",
			"Have you found the \"Hidden Gem\" achievement?",
			"Remember to practice your scales often.",
			"Spend your coins in the store by tapping the coin on the main menu.",
			"Piano out of tune? Check out \"Piano Setup\" in the settings to compensate for it.",
			"Have you tried customising your character?",
			"If you're enjoying this app please consider leaving a review. I read them all!",
			"Did you know this app has widgets?",
			"If your device language is set to US English it will show American note names, otherwise it will show British note names.",
			"If your taps aren't registering properly on the timing lessons then check that you have it set to \"On-Screen piano\" mode. Or try clapping for \"Real Piano\" mode."};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interstitial_ad);	
		
		activity = this;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    screenWidth=displaymetrics.widthPixels;
	    
	    screenHeight=displaymetrics.heightPixels;
	    		
	    float dpWidth = displaymetrics.widthPixels / displaymetrics.density;
	    float dpHeight = displaymetrics.heightPixels / displaymetrics.density;
		
		// On the full version, finish() is called but onCreate still returns normally, so only
		// this branch is skipped: no listeners, timer or tip are set up.
		if(Processes.isFullVersionNoRedirect(activity)){
			//If full version don't show ads
			activity.finish();
		} else {
		
			adLoaded = false;
			
			startTime = new Date().getTime();
			
			testButton = (RelativeLayout)findViewById(R.id.testButton);
			upgradeButton = (RelativeLayout)findViewById(R.id.upgradeButton);
			// Both buttons start hidden and stay untappable until ShowButtons makes them visible
			// 3000 ms later.
			testButton.setVisibility(View.GONE);
			upgradeButton.setVisibility(View.GONE);
			
			adLayout = (RelativeLayout)findViewById(R.id.adLayout);
			
			TipTextView = (TextView)findViewById(R.id.TipTextView);
			
			//Choose random tip
			Random rnd = new Random();
			// nextInt(length) gives 0 to length-1, so with the 16 tips shown the start index is 0
			// to 15.
			tipPos = rnd.nextInt(Tips.length);
			
			upgradeButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The action fires on ACTION_DOWN, and returning false leaves the event
					// unconsumed by this listener.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						upgradeClick(v);
					return false;
				}
			});
			testButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						testClick(v);
					return false;
				}
			});

			int width = (int)Math.round(dpWidth * 0.545);
			int height = (int)Math.round(dpHeight * 0.72);
			
			// The Timer runs ShowButtons once, on its own background thread rather than the UI
			// thread.
			Timer timer = new Timer();
			// Schedule a single event
			timer.schedule(new ShowButtons(), 3000);
			
			// setViews must follow the findViewById calls because it reads all four views, and
			// showTip needs tipPos already chosen.
			setViews();
			showTip();
		}
	}		
	
	/**
	 * TimerTask bodies run off the UI thread, so the visibility changes are posted through
	 * runOnUiThread.
	 */
	class ShowButtons extends TimerTask {
	    public void run() {
	    	activity.runOnUiThread(new Runnable() {
	    		public void run()
	    		{
	    			testButton.setVisibility(View.VISIBLE);
	    			upgradeButton.setVisibility(View.VISIBLE);
	    		}
	    	});
	    }
	 }

	private void showTip() {
		// The text changes first, then any running animation is cleared and a freshly loaded
		// tip_ani is attached, so every tap replays it.
		TipTextView.setText(Tips[tipPos]);
		Animation ani = AnimationUtils.loadAnimation(activity, R.anim.tip_ani);
		TipTextView.clearAnimation();
		TipTextView.setAnimation(ani);
	}	
	
	private void setViews(){
		// All sizes scale with screen width; at 1080 px wide, buttonHeight is 108, buttonWidth 270
		// and buttonPadding 27.
		int buttonHeight = screenWidth/10;
		int buttonWidth = screenWidth/4;
		int buttonPadding = buttonHeight/4;
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	    
	    // With the 1080 px example, upgrade spans 243 to 513 and test starts at 540+27=567,
	    // leaving a 54 px gap (twice the padding) between them.
	    rlp.setMargins(buttonWidth-buttonPadding, 0, 0, buttonPadding);
	    upgradeButton.setLayoutParams(rlp);
	    
	    rlp = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	    
	    rlp.setMargins((2*buttonWidth)+buttonPadding, 0, 0, buttonPadding);
	    testButton.setLayoutParams(rlp);
	    
	    rlp = (RelativeLayout.LayoutParams)adLayout.getLayoutParams();
	    // The existing params object is edited in place for a top margin of one thirtieth of the
	    // height, e.g. 64 px on a 1920 px screen.
	    rlp.setMargins(0, screenHeight/30, 0, 0);
	    
	    rlp = (RelativeLayout.LayoutParams)TipTextView.getLayoutParams();
	    rlp.setMargins(screenWidth/20, 0, screenWidth/20, 0);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    TipTextView.setLayoutParams(rlp);
	    // The size is given in raw pixels, not sp, so it tracks screen height: 1920/20 = 96 px.
	    TipTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight/20);
	    
	    TipTextView.setOnTouchListener(new View.OnTouchListener() {
			
	    	@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Advances once per touch, on its DOWN event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tipPos++;
					// With 16 tips, index 15 increments to 16, which is not below the length, so
					// it resets to 0.
					if (tipPos >= Tips.length){
						tipPos = 0;
					}
					showTip();
				}
				return false;
			}
		});
	}
	
	/**
	 * finish is deferred to onAnimationEnd so the press animation plays out before the activity
	 * closes.
	 */
	public void testClick(View v) {

		AnimationUtils animUtils = new AnimationUtils();
	    Animation pressAni = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
	    pressAni.setAnimationListener(new Animation.AnimationListener() {
			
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
	    // Clearing first makes a repeated tap restart the press animation instead of overlapping
	    // it.
	    v.clearAnimation();
	    v.startAnimation(pressAni);
	}
	
	/**
	 * Same press-then-act pattern as testClick, but the animation end calls
	 * Processes.directToStore before finishing.
	 */
	public void upgradeClick(View v) {

		AnimationUtils animUtils = new AnimationUtils();
	    Animation pressAni = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
	    pressAni.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Processes.directToStore(activity);
				activity.finish();
			}
		});
	    v.clearAnimation();
	    v.startAnimation(pressAni);
	}
	
	@Override
	public void onBackPressed() {
		if(adLoaded == true){
			activity.finish();
		}
        return;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stopDown = false;
		// The back key is always reported as handled (true), even when adLoaded is false; every
		// other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if(adLoaded == true){
				activity.finish();
			}
	        stopDown = true;
	    } else {
			stopDown = super.onKeyDown(keyCode, event);
	    }
		
		return stopDown;
	}
}
