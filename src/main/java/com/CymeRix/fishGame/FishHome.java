/*
 * Shows the fish game's start screen. onCreate sizes the sky, three sea bands, boat, fisherman
 * head, player fish, splash and tutorial panel as fractions of the display, starts their
 * animations and fixes their drawing order. A background thread started by makeWaves moves a wave
 * to a random spot every three seconds until onPause clears screenPresent. Tapping the screen
 * either opens FishGame or shows a purchase popup. While tutorialOpen is true, taps are ignored,
 * tutorialAdvanceClick steps the panel through four pages, and back closes the panel instead of
 * finishing the activity.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;

import java.util.Random;

public class FishHome extends Activity implements View.OnClickListener{
	private Activity activity;
	private RelativeLayout tutorialLayout,baseRelativeLayout,skyRelativeLayout,seaTopRelativeLayout,seaMidRelativeLayout,seaBottomRelativeLayout,HowToPlayRelativeLayout,backRelativeLayout;
	private TextView scoreTextView,centerTextView;
	private ImageView fishermanImageView,fishermanHeadImageView,splashImageView,playerImage,touchToContImage,waveImageView;
	/**
	 * tutorialOpen blocks the play tap and redirects back presses; screenPresent keeps the wave
	 * thread looping.
	 */
	private boolean tutorialOpen,screenPresent,newGame;
	/**
	 * tutorialPos is the tutorial page on show, 0 to 3; seaBottomHeight is a field because the
	 * wave thread compares against it.
	 */
	private int tutorialPos,screenHeight,screenWidth,seaBottomHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fish_home);
		
		activity=this;
		
		baseRelativeLayout=(RelativeLayout) findViewById(R.id.baseRelativeLayout);
		skyRelativeLayout=(RelativeLayout) findViewById(R.id.skyRelativeLayout);
		seaTopRelativeLayout=(RelativeLayout) findViewById(R.id.seaTopRelativeLayout);
		seaMidRelativeLayout=(RelativeLayout) findViewById(R.id.seaMidRelativeLayout);
		seaBottomRelativeLayout=(RelativeLayout) findViewById(R.id.seaBottomRelativeLayout);
		tutorialLayout=(RelativeLayout) findViewById(R.id.tutorialLayout);
		HowToPlayRelativeLayout=(RelativeLayout)findViewById(R.id.HowToPlayRelativeLayout);
		scoreTextView=(TextView)findViewById(R.id.scoreTextView);
		fishermanImageView=(ImageView)findViewById(R.id.fishermanImageView);
		fishermanHeadImageView=(ImageView)findViewById(R.id.fishermanHeadImageView);
		waveImageView=(ImageView)findViewById(R.id.waveImageView);
		touchToContImage=(ImageView)findViewById(R.id.touchToContImage);
		playerImage=(ImageView)findViewById(R.id.playerImageView);
		splashImageView=(ImageView)findViewById(R.id.splashImageView);
		centerTextView=(TextView)findViewById(R.id.centerTextView);
		backRelativeLayout=(RelativeLayout)findViewById(R.id.backRelativeLayout);
		
		
		// Fades the center text fully out and back in forever, so one blink cycle lasts 1.6
		// seconds.
		AlphaAnimation anim=new AlphaAnimation(1f, 0f);
		anim.setDuration(800); //You can manage the blinking time with this parameter
		anim.setRepeatMode(Animation.REVERSE);		
		anim.setRepeatCount(Animation.INFINITE);//You can manage the blinking count with this parameter
		centerTextView.clearAnimation();
		centerTextView.setAnimation(anim);
		
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The whole base layout acts as the play button; see onClick.
		baseRelativeLayout.setOnClickListener(this);
		
		screenPresent=true;
		
		tutorialOpen=false;
		tutorialPos=0;

		// Mode 0 is private. A missing high score reads as 0, which opens the tutorial
		// automatically at the end of onCreate.
		SharedPreferences UsersSettings= getSharedPreferences("UserPrefs", 0);
		int topScore = UsersSettings.getInt("FishHighScore", 0);
		
		getIntent();
		
		scoreTextView.setText("Top score: "+topScore);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;
		
		// The score text takes the bottom 30% of the screen, overlapping the sea bands.
		RelativeLayout.LayoutParams scoreParams=new RelativeLayout.LayoutParams(screenWidth, (int)Math.round(screenHeight*.30));
		
		scoreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		scoreTextView.setLayoutParams(scoreParams);
		scoreTextView.setGravity(Gravity.CENTER);
		
		//.70
		int skyHeight=(int)Math.round(screenHeight*.70);
		// Bands stack from the top: sky 70%, sea top 7.5%, sea mid 11.3% and sea bottom 11.2%,
		// which sum to 100%. Each sea band is bottom-aligned and lifted by a margin equal to the
		// bands below it. On a 1000 px screen the sea bottom is 112, the mid is 113 at margin 112,
		// and the top is 75 at margin 225, so the sea top meets the sky's 700.
		RelativeLayout.LayoutParams skyParams=new RelativeLayout.LayoutParams(screenWidth, skyHeight);
		skyRelativeLayout.setLayoutParams(skyParams);
		
		//.112
		seaBottomHeight=(int)Math.round(screenHeight*.112);
		RelativeLayout.LayoutParams seaBottomParams=new RelativeLayout.LayoutParams(screenWidth, seaBottomHeight);
		seaBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		seaBottomRelativeLayout.setLayoutParams(seaBottomParams);
		
		//.113
		int seaMidHeight=(int) Math.round(screenHeight*.113);
		RelativeLayout.LayoutParams seaMidParams=new RelativeLayout.LayoutParams(screenWidth, seaMidHeight);
		seaMidParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		seaMidParams.setMargins(0, 0, 0, seaBottomHeight);
		seaMidRelativeLayout.setLayoutParams(seaMidParams);
		
		//.075
		int seaTopHeight=(int)Math.round(screenHeight*.075);
		RelativeLayout.LayoutParams seaTopParams=new RelativeLayout.LayoutParams(screenWidth, seaTopHeight);
		seaTopParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		seaTopParams.setMargins(0, 0, 0, seaBottomHeight+seaMidHeight);
		seaTopRelativeLayout.setLayoutParams(seaTopParams);
		
		//boat
		int boatWidth=(int) Math.round(screenWidth*.16);
		// The boat is 16% of screen width with a fixed aspect ratio; a 600 px width gives 96 x 72.
		int boatHeight=(int) Math.round(boatWidth*.74869);
		RelativeLayout.LayoutParams boatParams=new RelativeLayout.LayoutParams(boatWidth, boatHeight);
		boatParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		boatParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The top margin leaves 85% of the boat above the lower edge of the sea top band:
		// 700+75-round(72*.85)=714. The 72 px boat then spans 714 to 786 and dips 11 px into the
		// sea mid band. The right margin is half the boat width.
		boatParams.setMargins(0, (skyHeight+seaTopHeight)-(int)Math.round(boatHeight*.85), boatWidth/2, 0);
		fishermanImageView.setLayoutParams(boatParams);
		// The head shares the boat's params object, so it overlays the boat exactly; it gets its
		// own motion and frame animation below.
		fishermanHeadImageView.setLayoutParams(boatParams);
		
		Animation boatAnimation = AnimationUtils.loadAnimation(activity,R.anim.bounce_animation);
		fishermanImageView.clearAnimation();
		fishermanImageView.setAnimation(boatAnimation);
		
		//head
		Animation boatHeadAnimation = AnimationUtils.loadAnimation(activity,R.anim.fisherman_head_animation);
		fishermanHeadImageView.clearAnimation();
		fishermanHeadImageView.setAnimation(boatHeadAnimation);
		// Frame backgrounds like this one are started in onWindowFocusChanged, which casts them to
		// AnimationDrawable.
		fishermanHeadImageView.setBackgroundResource(R.anim.fisherman_head_animation_frames);
		
		
		
		
		
		//player fish
		int playerWidth=Math.round(screenWidth/4);
		// screenWidth/4 is integer division. For width 600 the fish is 150 x 114, and the left
		// margin of 300-100=200 puts it slightly left of center.
		int playerHeight=(int)Math.round(playerWidth*.75786);
		int playerLeftMargin=(int) Math.round((screenWidth/2)-(playerWidth/1.5));

		RelativeLayout.LayoutParams playerParams=new RelativeLayout.LayoutParams(playerWidth, playerHeight);
		playerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		playerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The bottom margin sinks the fish by 20% of its height into the sea bottom band:
		// 112-round(114*.2)=89.
		playerParams.setMargins(playerLeftMargin, 0, 0, seaBottomHeight-(int)Math.round(playerHeight*.2));
		playerImage.setLayoutParams(playerParams);
		
		new AnimationUtils();
		Animation playerFishAnim =AnimationUtils.loadAnimation(activity,R.anim.fish_home_moveup);
		// When the upward entrance ends, the fish switches to the same bounce animation the boat
		// uses.
		playerFishAnim.setAnimationListener(new Animation.AnimationListener(){
		@Override
		public void onAnimationEnd(Animation animation) {
			Animation playerBounceAnim =AnimationUtils.loadAnimation(activity,R.anim.bounce_animation);
			playerBounceAnim.setStartTime(200);
			playerImage.setAnimation(playerBounceAnim);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
		});
		 
		
		playerImage.clearAnimation();
		playerImage.setAnimation(playerFishAnim);
		playerImage.setBackgroundResource(R.anim.fish_home_player);
		
		//splash
		int splashWidth=playerWidth;
		// The splash matches the fish's width and left margin and sits on the top edge of the sea
		// bottom band; a 150 px width gives a height of 23.
		int splashHeight=(int)Math.round(splashWidth*.15417);
		RelativeLayout.LayoutParams splashParams=new RelativeLayout.LayoutParams(splashWidth, splashHeight);
		splashParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		splashParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		splashParams.setMargins(playerLeftMargin, 0, 0, seaBottomHeight);
		splashImageView.setLayoutParams(splashParams);
		
		new AnimationUtils();
		Animation splashAnimation = AnimationUtils.loadAnimation(activity,R.anim.fish_splash);
		splashImageView.setAnimation(splashAnimation);
		
		// Starts the wave thread, with waves as wide as the boat.
		makeWaves(boatWidth);

		int tutorialWidth=(int)Math.round(screenWidth*.75);
		// The tutorial panel is 75% of screen width and centered; 600 gives 450 x 332.
		int tutorialHeight=(int)Math.round(tutorialWidth*.7368);
		RelativeLayout.LayoutParams tutParams =new RelativeLayout.LayoutParams(tutorialWidth, tutorialHeight);
		tutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		tutorialLayout.setLayoutParams(tutParams);
		
		//touch to continue button
		int touchIconWidth=Math.round(tutorialWidth/20);
		// The icon is a twentieth of the panel width (450/20=22 by integer division) and 25 high.
		// It is inset from the panel's bottom-right corner by its own width.
		RelativeLayout.LayoutParams touchParams =new RelativeLayout.LayoutParams(touchIconWidth, (int)Math.round(touchIconWidth*1.1548));
		touchParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		touchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		touchParams.setMargins(0, 0, touchIconWidth, touchIconWidth);
		touchToContImage.setLayoutParams(touchParams);
		
		//z ordering
		seaTopRelativeLayout.bringToFront();
		seaTopRelativeLayout.invalidate();
		
		fishermanImageView.bringToFront();
		fishermanImageView.invalidate();
		
		fishermanHeadImageView.bringToFront();
		fishermanHeadImageView.invalidate();
		
		seaMidRelativeLayout.bringToFront();
		seaMidRelativeLayout.invalidate();
		
		playerImage.bringToFront();
		playerImage.invalidate();
		
		seaBottomRelativeLayout.bringToFront();
		seaBottomRelativeLayout.invalidate();
		
		waveImageView.bringToFront();
		waveImageView.invalidate();
		
		splashImageView.bringToFront();
		splashImageView.invalidate();
		
		HowToPlayRelativeLayout.bringToFront();
		HowToPlayRelativeLayout.invalidate();
		
		tutorialLayout.bringToFront();
		tutorialLayout.invalidate();
		
		// With no stored positive score, the tutorial opens on start.
		if(topScore<=0)
			HowToPlayClick(null);
		
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Frame animations are started here rather than in onCreate because they need the view
		// attached to a window. This runs on every focus change, gain or loss. Both backgrounds
		// must be AnimationDrawable resources, or these casts fail.
		AnimationDrawable frameAnimation = (AnimationDrawable) fishermanHeadImageView.getBackground();
		//start the animation
		frameAnimation.start();
		
		AnimationDrawable frameAnimation2 = (AnimationDrawable) playerImage.getBackground();
		//start the animation
		frameAnimation2.start();
	}
	
	private void makeWaves(int boatWidth)
	{
		final int waveWidth=boatWidth;
		// Each pass of the loop posts one wave move to the UI thread, then waits three seconds on
		// the thread's own monitor, which synchronized(this) holds. Interruptions and other
		// exceptions are swallowed, and the loop ends only once screenPresent is false.
		Thread thread=new Thread()
		{
			@Override
			public void run() 
			{
				
				synchronized (this)
				{
					while(screenPresent)
					{	
								
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								
							//random stuff setup
							int waveHeight=(int)Math.round(waveWidth*.066225);
							
							// The wave height is 6.6% of its width, so a 96 px wave is 6 px tall.
							// Its left margin is random below screenWidth, and its bottom margin
							// is random below 20% of screen height (0 to 199 on a 1000 px screen).
							RelativeLayout.LayoutParams waveParams=new RelativeLayout.LayoutParams(waveWidth,waveHeight);
							Random rnd = new Random();
							
							waveParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							waveParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							//bottom related
							int bottomMargin=rnd.nextInt((int)Math.round(screenHeight*.20));
							//spacing related
							waveParams.setMargins(rnd.nextInt(screenWidth), 0, 0,bottomMargin);
							waveImageView.setLayoutParams(waveParams);
							
							Animation waveAnimation = AnimationUtils.loadAnimation(activity,R.anim.stretch_bounce_animation2);
							waveImageView.clearAnimation();
							waveImageView.setAnimation(waveAnimation);
							
							// A wave low enough to fit inside the sea bottom band goes in front of
							// the scene. A higher wave is placed behind the player, the sea bottom
							// band and the splash, which are raised above it again. Either way the
							// tutorial layouts stay on top. With seaBottomHeight 112 and wave
							// height 6, margins below 106 take the first branch.
							if(bottomMargin<(seaBottomHeight-waveHeight))
							{									
								//z ordering
								waveImageView.bringToFront();
								waveImageView.invalidate();
								
								HowToPlayRelativeLayout.bringToFront();
								HowToPlayRelativeLayout.invalidate();
								
								tutorialLayout.bringToFront();
								tutorialLayout.invalidate();
							}
							else
							{
								//z ordering
								waveImageView.bringToFront();
								waveImageView.invalidate();
								
								playerImage.bringToFront();
								playerImage.invalidate();
	
								seaBottomRelativeLayout.bringToFront();
								seaBottomRelativeLayout.invalidate();
								
								splashImageView.bringToFront();
								splashImageView.invalidate();
								
								HowToPlayRelativeLayout.bringToFront();
								HowToPlayRelativeLayout.invalidate();
								
								tutorialLayout.bringToFront();
								tutorialLayout.invalidate();
							}
							
								}
							});
							
						
							try
							{
								wait(3000);
							}
							catch (Exception e){}
					}//while
					
				}//sync
			}//run
		};//thread
		
		thread.start();
	
	}//makewaves
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the wave loop at its next check, after the current three-second wait; only onCreate
		// sets this flag to true.
		screenPresent=false;
		}
	
	@Override
	public void onClick(View v) 
	{
		// Taps are ignored while the tutorial is open, so they can't start the game behind it.
		if(!tutorialOpen)
		{
		// In the full version this opens FishGame and finishes this screen, so back won't return
		// here. Otherwise it shows a purchase popup anchored to the base layout.
		if(Processes.isFullVersionNoRedirect(activity)){
		Intent intent = new Intent(this, FishGame.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(intent);
		activity.finish();
			}else{
				Processes.showPopup2(activity, baseRelativeLayout, "You need to buy the full version for only $2(US) to play this game.\r\n" +
						"This helps support development of the app.\r\n\r\nWould you like to see the full version in the app store?", "No", "Okay", 1);
			}
		}
	}
	
	/**
	 * onCreate calls this with null, and v is never read. Repeat calls don't reopen an open
	 * tutorial. The touch icon's frame animation is posted to start after the current UI work and
	 * is skipped when the icon has no background.
	 */
	public void HowToPlayClick(View v)
	{
			if(!tutorialOpen)
			{
				tutorialLayout.setVisibility(View.VISIBLE);
				
				tutorialOpen=true;
			}
			
			AnimationDrawable mailAnimation = (AnimationDrawable) touchToContImage.getBackground();	
			
			touchToContImage.post(new Runnable() {
			    public void run() {
			    	if(mailAnimation!=null)
				    	mailAnimation.start();
			    }
			});
			

	}
	
	
	/**
	 * Advances tutorialPos from 0 to 3. From 3 it wraps to 0 and hides the panel, still loading
	 * page one so the next opening starts there. Pages 1 and 2 are frame animations, posted to
	 * start once the new background is set. The default branch covers any value outside 0 to 3.
	 */
	public void tutorialAdvanceClick(View v)
	{
		int resourceID=0;
		boolean play=false;
		
		if(tutorialPos<3)
		{
			tutorialPos++;
		}
		else
		{
			tutorialPos=0;
			tutorialLayout.setVisibility(View.GONE);
			tutorialOpen=false;
		}
		
		switch(tutorialPos)
		{
			case 0:
				resourceID=R.drawable.fish_tutorial1;
				break;
			case 1:
				resourceID=R.anim.fish_tut2_frames;
				play=true;
				break;
				
			case 2:
				resourceID=R.anim.fish_tut3_frames;
				play=true;
				break;
			case 3:
				resourceID=R.drawable.fish_tutorial4;
				break;
			default:
				resourceID=R.drawable.fish_tutorial1;
		}
		
		tutorialLayout.setBackgroundResource(resourceID);
		if(play)
		{
			
			AnimationDrawable mailAnimation = (AnimationDrawable) tutorialLayout.getBackground();	
		
			tutorialLayout.post(new Runnable() {
			    public void run() {
			    	if(mailAnimation!=null)
				    	mailAnimation.start();
			    }
			});
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes an open tutorial and resets it to page 0; otherwise it leaves the screen.
		if(tutorialOpen)
		{
			tutorialPos=0;
			tutorialLayout.setVisibility(View.GONE);
			tutorialOpen=false;
		}
		else
		{
			activity.finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    boolean handled = false;
	    // Applies the same back logic for the key event, and returning true without calling super
	    // consumes the key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {

	    	if(tutorialOpen)
			{
	    		tutorialPos=0;
				tutorialLayout.setVisibility(View.GONE);
				tutorialOpen=false;
			}
			else
			{
				activity.finish();
			}
	        handled = true;
	    }
	    else
	    	handled = super.onKeyDown(keyCode, event);
	    
	    return handled;
	}
	
	
}
