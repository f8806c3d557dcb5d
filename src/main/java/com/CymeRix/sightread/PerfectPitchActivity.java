package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.GoogleServices;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PerfectPitchActivity extends Activity
{
	/**
	 * The number of correct notes needed to finish, which is also the denominator of the progress
	 * bar.
	 */
	final private int levelLength = 30; // Note length of game
	/**
	 * This value is shown in whole seconds as penultyTime/1000, so it should stay a multiple of
	 * 1000.
	 */
	final private int penultyTime = 2000; // Time penalty per wrong answer (milisecods)
	/**
	 * The client is static, so it is shared by every instance of this activity, including the one
	 * created by a retry.
	 */
	private static GoogleApiClient mGoogleApiClient; // Google Play Connection
	private boolean connectToGoogle; // Check if connection exists
	private GoogleApiClient ownClient; // Client built by this instance
	private boolean paused; // Game was in progress when paused
	private boolean tonesMissed; // A tone task fired while paused
	private boolean noteMissed; // A note task fired while paused
	private Date startDate; // Start of game
	private RotateAnimation armPlayAni; // Skeleton arm animation
	private RotateAnimation bodyPlayAni; // Skeleton body animation
	private ImageView leftArmImage; // Skeleton
	private ImageView leftLegImage; // Skeleton
	private ImageView bodyImage; // Skeleton
	private RelativeLayout headImage; // Skeleton
	private ImageView pianoImage; // Skeleton
	private ImageView rightArmImage; // Skeleton
	private ImageView rightLegImage; // Skeleton
	private ImageView acc1Image; // Head accessory 1
	private ImageView acc2Image; // Head accessory 2
	private WidePiano piano; // Piano
	private Random rnd; // Random generator
	private boolean touchable; // Piano is touchable
	private int note1; // Note to be matched
	private int presses; // Count wrong presses
	private int progress; // Progress level
	private RelativeLayout progressBaseRelativeLayout; // Progress Bar: Background
	private RelativeLayout progressGreenRelativeLayout; // Progress Bar: Full Green bar in front
	private RelativeLayout progressCoverRelativeLayout; // Progress Bar: Cover of progress bar
	private RelativeLayout baseRelativeLayout; // Main layout
	private RelativeLayout keyBaseRelativeLayout; // Keyboard background layout
	private TextView OnScreenPianoTextView; // Store Action code and play notes
	private Activity activity; // Activity handler
	private boolean gameInProgress; // Boolean for game in progress
	private int screenHeight; // Screen height
	private int screenWidth; // Screen width
	
	/** Called when the activity is first created. 
	 * @param savedInstanceState 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfect_pitch);

		// activity handler
		activity = this;
		
		// set initial count/boolean values
		presses = 0;
		progress = 0;
		touchable = false;
    	
    	// random number generator
		rnd = new Random();
		
		// set up screen dimentsions
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		// Arm play animation
		armPlayAni = new RotateAnimation(
				0.0f, -15.0f, 
				Animation.RELATIVE_TO_SELF, 0.19f, 	Animation.RELATIVE_TO_SELF, 0.59f);
		armPlayAni.setDuration(50);
		armPlayAni.setRepeatMode(Animation.REVERSE);
		// One repeat in reverse swings the arm out and back, 100 ms in total.
		armPlayAni.setRepeatCount(1); // 1 - twice
		
		// Body play animation
		bodyPlayAni = new RotateAnimation(
				0.0f, +5.0f, 
				Animation.RELATIVE_TO_SELF, 0.17f, 	Animation.RELATIVE_TO_SELF, 0.75f);
		bodyPlayAni.setDuration(150);
		bodyPlayAni.setRepeatMode(Animation.REVERSE);
		// The body leans and returns over 300 ms. The same animation is applied to the head so
		// both move together.
		bodyPlayAni.setRepeatCount(1); // 1 - twice
		
		// Capture the TextView data (this fields values is sent to the play key method and plays the note)
		OnScreenPianoTextView = (TextView) findViewById(R.id.OnScreenPianoTextView);
    	
		// Capture the layout data (this holds all the components of the screen)
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		
		// Progress bar (background)
		progressBaseRelativeLayout = (RelativeLayout) findViewById(R.id.progressBaseRelativeLayout);
		
		// Progress Bar (All Green and back ground)
		progressGreenRelativeLayout = (RelativeLayout) findViewById(R.id.progressGreenRelativeLayout);
		
		// Progress bar (Cover)
		progressCoverRelativeLayout = (RelativeLayout) findViewById(R.id.progressCoverRelativeLayout);
		
		// Action class for the keys (this handles the calls for when keys are pressed)
		piano = new WidePiano(activity, keyBaseRelativeLayout, OnScreenPianoTextView, 1);
	
		// Attach the Key Handler to the TextView Les trigger the Key action for the on Screen Piano
		OnScreenPianoTextView.addTextChangedListener (
			new TextWatcher()
			{
		    	public void onTextChanged (CharSequence s, int start, int before, int count)
		    	{
		    		// If the incoming field does contains a valid note then continue 
		    		if(!s.toString().equals("-1") && !s.toString().equals("0") && s.length() > 0 && touchable)
		    		{	
		    			// Convert the string values to Intergers
			    		int note = Integer.parseInt(s.toString());
			    		// process the button press
			    		notePlay(note);
		    		}
		    	}
		    	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		    	{
		    	}
		    	public void afterTextChanged(Editable s) 
		    	{
		    	}
			}
		);
		
		// capture steam volume of songs
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		
		// Audio manager object 
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
		
		// Find the current volume of music 
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC); 
		
		// draw pianist
		drawPianist();
		
		// start if media volume is not zero
		if(currentVolume > 0)
			startGame();
		else // Else tell user to turn up volume
			Toast.makeText (activity, "Please turn up the volume to begin", Toast.LENGTH_SHORT).show();
	}
	
	// Play note and highlight on piano key
	private void notePlay(int note)
	{
		// count wrong presses
		if(note != note1)
			presses++;
		
		// Play note note (sound)
		SoundManager.getInstance().playNote(note);
		
		// if the note played is equal as pitch then
		if(note == note1)
		{
			// freeze button
			touchable = false;
			
			// highlight key
			piano.HighlightKey(note, true);
			
			// increase progress and move bar
			progress++;
			// Progress is the fraction of levelLength answered. For example, 15 of 30 gives 0.5.
			double progPercent = progress/(double)levelLength;
			// The cover is aligned right, so shrinking it reveals the green bar from the left. For
			// example, a 1000 px screen at 0.5 progress leaves a 500 px cover.
			progressCoverRelativeLayout.getLayoutParams().width = (int) (screenWidth - screenWidth*progPercent);

			// unhighlight after timer
			Timer timer = new Timer();
			// The highlight is cleared at 900 ms, just before the next tone at 1000 ms, so the old
			// key is no longer lit when the new note plays.
			timer.schedule(new UnhighlightPiano(), 900);
			
			// play next if game is not finished
			if(progress < levelLength)
			{
				// start timer for next sequence
				Timer toneTimer = new Timer();
				toneTimer.schedule(new PlayTones(), 1000);
			}
			else // game is finished
				endGame();				
		}
	}
	
	// draw pianist
	private void drawPianist()
	{
		// person image size and margin
		int imageWidth = (int) Math.round(screenWidth * 0.35);
		// The height keeps the pianist image's aspect ratio. For example, a 1080 px screen gives a
		// width of 378 and a height of 302.
		int imageHeight = (int) Math.round(imageWidth * 0.79827);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		params.topMargin = (int) Math.round(screenHeight * 0.05);
		params.leftMargin = (int) Math.round(screenWidth * 0.3);
		
		// Get shared information
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", activity.MODE_PRIVATE);
				
		// draw skeleton
		leftArmImage = new ImageView(activity);
		leftArmImage.setImageResource(R.drawable.piano_player_leftarm);
		// All parts share one set of layout params so they stack in the same box. The order of
		// addView sets the drawing order, from the left arm at the back to the piano in front.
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
		RelativeLayout.LayoutParams accParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The accessories fill the head layout, so they follow its position and animation.
		headImage.addView(acc1Image, accParams);
		headImage.addView(acc2Image, accParams);
		rightArmImage = new ImageView(activity);
		rightArmImage.setImageResource(R.drawable.piano_player_rightarm);
		baseRelativeLayout.addView(rightArmImage,params);		
		rightLegImage = new ImageView(activity);
		rightLegImage.setImageResource(Processes.getCustomRLeg(settings));
		baseRelativeLayout.addView(rightLegImage,params);
		pianoImage = new ImageView(activity);
		pianoImage.setImageResource(R.drawable.piano_player_piano);
		baseRelativeLayout.addView(pianoImage,params);
		
		// tapping on piano image
		pianoImage.setOnClickListener(
			new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) {
					// only allow clicks if game is in progress
					if(gameInProgress && touchable)
					{
						// start play sound / animation
						Timer timer = new Timer();
						// A tap on the piano image replays the current note on a timer thread.
						// This also sets touchable again through PlayNote.
						timer.schedule(new PlayNote(), 0);
					}					
				}
			}
		);
		
		// Set Progress Bar Size and margin
		RelativeLayout.LayoutParams progBaseParams = new RelativeLayout.LayoutParams(screenWidth,screenHeight/50);
		// The progress bar sits 60% of the way down the screen and is 1/50 of the screen height
		// tall.
		progBaseParams.setMargins(0, (int) Math.round(screenHeight * 0.6), 0,0);
		progBaseParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBaseRelativeLayout.setLayoutParams(progBaseParams);
		RelativeLayout.LayoutParams progGreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		progressGreenRelativeLayout.setLayoutParams(progGreenParams);
		RelativeLayout.LayoutParams progCoverParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		progCoverParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressCoverRelativeLayout.setLayoutParams(progCoverParams);
	}
	
	// start game
	private void startGame()
	{
		// set game in progress
		gameInProgress = true;
		
		// set start date
		startDate = new Date();
		// The start time is pushed 3500 ms into the future so the countdown shown before the first
		// note is not counted in the player's time.
		startDate.setTime(startDate.getTime() + 3500);
		
		// start countdown
		Processes.Countdown(baseRelativeLayout,activity);
		
		// start timer for next sequence
		Timer toneTimer = new Timer();
		// The first tone plays 4000 ms after start, once the countdown has run, which is about 500
		// ms after the shifted start time.
		toneTimer.schedule(new PlayTones(), 4000);
		
		// Get shared information
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", activity.MODE_PRIVATE);
		
		// Check if user wants to show connect to google
		connectToGoogle = settings.getBoolean("GooglePlay", false);
		if(connectToGoogle)
		{
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(new GoogleServices(activity,-1))
				.addOnConnectionFailedListener(new GoogleServices(activity,-1))
				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.build();
			ownClient = mGoogleApiClient;
			GoogleServices.setGoogleApiClient(mGoogleApiClient);
		}	
	}
	
	// end game 
	private void endGame()
	{
		// stop play
		gameInProgress = false;
		touchable = false;
		
		// Reset colours
		Timer timer = new Timer();
		timer.schedule(new UnhighlightPiano(), 900);
		
		// calculate game time
		Date endDate = new Date();
		long completionTime = endDate.getTime() - startDate.getTime();
		
		// The result text size is a tenth of the screen height in pixels. Each row is a sixth of
		// the screen tall, with labels on the left half and values on the right half.
		int fontSize = screenHeight/10;
		
		// Time text view
		TextView timeTitleTextView = new TextView(activity);
		timeTitleTextView.setText("Time:");
		timeTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		timeTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize );
		timeTitleTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams timeTitleParams = new RelativeLayout.LayoutParams(screenWidth/2,screenHeight/6);
		baseRelativeLayout.addView(timeTitleTextView,timeTitleParams);
		
		// Time result 
		TextView timeResTextView = new TextView(activity);
		timeResTextView.setTextColor(Color.parseColor("#0389ab"));
		timeResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize );
		timeResTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams timeResParams = new RelativeLayout.LayoutParams(screenWidth/2,screenHeight/6);
		timeResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		baseRelativeLayout.addView(timeResTextView,timeResParams);
		
		// Count of mistakes
		TextView mistakesTitleTextView = new TextView(activity);
		mistakesTitleTextView.setText("Mistakes:");
		mistakesTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		mistakesTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize );
		mistakesTitleTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams mistakesTitleParams = new RelativeLayout.LayoutParams(screenWidth/2,screenHeight/6);
		mistakesTitleParams.setMargins(0, screenHeight/6, 0, 0);
		baseRelativeLayout.addView(mistakesTitleTextView,mistakesTitleParams);
		
		// Count of mistakes result 
		TextView mistakesResTextView = new TextView(activity);
		mistakesResTextView.setTextColor(Color.parseColor("#0389ab"));
		mistakesResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize );
		mistakesResTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams mistakesResParams = new RelativeLayout.LayoutParams(screenWidth/2,screenHeight/6);
		mistakesResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mistakesResParams.setMargins(0, screenHeight/6, 0, 0);
		baseRelativeLayout.addView(mistakesResTextView,mistakesResParams);
		
		// Penalty title
		TextView penaltyTitleTextView = new TextView(activity);
		penaltyTitleTextView.setText("Penalty:");
		penaltyTitleTextView.setTextColor(Color.parseColor("#0389ab"));
		penaltyTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize );
		penaltyTitleTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams penaltyTitleParams = new RelativeLayout.LayoutParams(screenWidth/2,screenHeight/6);
		penaltyTitleParams.setMargins(0, screenHeight/3, 0, 0);
		baseRelativeLayout.addView(penaltyTitleTextView,penaltyTitleParams);
		
		// Penalty results
		TextView penaltyResTextView = new TextView(activity);
		penaltyResTextView.setTextColor(Color.parseColor("#0389ab"));
		penaltyResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize );
		penaltyResTextView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams penaltyResParams = new RelativeLayout.LayoutParams(screenWidth/2,screenHeight/6);
		penaltyResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		penaltyResParams.setMargins(0, screenHeight/3, 0, 0);
		baseRelativeLayout.addView(penaltyResTextView,penaltyResParams);
		
		// Animate time counter
		ValueAnimator timeAnimator = new ValueAnimator();
		timeAnimator.setObjectValues(0,(int)completionTime);
		timeAnimator.setDuration(1000); 
		timeAnimator.setStartDelay(1500);
		timeAnimator.setInterpolator(new DecelerateInterpolator(2));
		timeAnimator.addUpdateListener(
			new ValueAnimator.AnimatorUpdateListener() 
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation) 
				{
					// The animated value arrives as an Object, so it is read back through its text
					// form.
					int duration = Integer.parseInt(animation.getAnimatedValue().toString());
					long milis = duration%1000;
					long second = (duration/1000)%60;
					long minute = (duration/(1000*60))%60;
					String time = String.format("%02d:%02d.%d", minute,second,milis);
					timeResTextView.setText(time);
				}
			}
		);
		timeAnimator.start();
		
		// Time results hold animation
		ScaleAnimation timeHoldAni = new ScaleAnimation(1, 1, 1, 1);
		timeHoldAni.setStartOffset(timeAnimator.getStartDelay());
		timeHoldAni.setDuration(timeAnimator.getDuration());
		timeResTextView.startAnimation(timeHoldAni);
		
		// Animate mistakes counter
		ValueAnimator mistakesAnimator = new ValueAnimator();
		mistakesAnimator.setObjectValues(0,presses);
		mistakesAnimator.setDuration(500); 
		mistakesAnimator.setStartDelay(3000);
		mistakesAnimator.addUpdateListener(
			new ValueAnimator.AnimatorUpdateListener() 
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation) 
				{
					mistakesResTextView.setText(animation.getAnimatedValue().toString());
				}
			}
		);
		mistakesAnimator.start();
		
		// mistakes results hold animation
		ScaleAnimation mistakesHoldAni = new ScaleAnimation(1, 1, 1, 1);
		mistakesHoldAni.setStartOffset(mistakesAnimator.getStartDelay());
		mistakesHoldAni.setDuration(mistakesAnimator.getDuration());
		mistakesResTextView.startAnimation(mistakesHoldAni);
		
		// The penalty count-up lasts 200 ms for each wrong press, capped at 3200 ms (16 presses),
		// so a large count does not hold up the result buttons for long.
		long penaltyDuration = 200*presses;
		if(presses > 15)
			penaltyDuration = 200*16;
		
		// Animate penalty counter
		ValueAnimator penaltyAnimator = new ValueAnimator();
		penaltyAnimator.setObjectValues(0,presses);
		penaltyAnimator.setDuration(penaltyDuration); 
		// The penalty counter starts 500 ms after the mistakes counter finishes: 3000 + 500 + 500
		// = 4000 ms.
		penaltyAnimator.setStartDelay(mistakesAnimator.getStartDelay() + mistakesAnimator.getDuration() + 500);
		penaltyAnimator.addListener(
			new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator animation) {}
				@Override public void onAnimationRepeat(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					// The retry and menu buttons only appear once the penalty count-up has
					// finished.
					Processes.drawTwoBattons(activity, baseRelativeLayout, 500, Math.round(screenHeight * 0.5f));
				}
				@Override public void onAnimationCancel(Animator animation) {}
			}
		);
		penaltyAnimator.addUpdateListener(
			new ValueAnimator.AnimatorUpdateListener() 
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation) 
				{
					penaltyResTextView.setText(animation.getAnimatedValue().toString() + " x " + (penultyTime/1000) + " secs");
					int mistakes = Integer.parseInt(animation.getAnimatedValue().toString());
					// The displayed time grows by penultyTime for each counted mistake. For
					// example, 40000 ms with 3 mistakes gives 46000 ms, shown as 00:46.0.
					int duration = (int) completionTime + mistakes*penultyTime;
					long milis = duration%1000;
					long second = (duration/1000)%60;
					long minute = (duration/(1000*60))%60;
					String time = String.format("%02d:%02d.%d", minute,second,milis);
					// pop time and penalty if they are going to be changed
					if(!timeResTextView.getText().equals(time))
					{
						ScaleAnimation popAni = new ScaleAnimation(
								1.0f, 1.1f, 1.0f, 1.1f, 
								Animation.RELATIVE_TO_SELF, 0.5f, 
								Animation.RELATIVE_TO_SELF, 0.5f);
						popAni.setDuration(50);
						popAni.setRepeatMode(Animation.REVERSE);
						popAni.setRepeatCount(1); // 1 - twice
						timeResTextView.startAnimation(popAni);
						penaltyResTextView.startAnimation(popAni);
					}
					timeResTextView.setText(time);
				}
			}
		);
		penaltyAnimator.start();
		
		// Penalty results hold animation
		ScaleAnimation penaltyHoldAni = new ScaleAnimation(1, 1, 1, 1);
		penaltyHoldAni.setStartOffset(penaltyAnimator.getStartDelay());
		penaltyHoldAni.setDuration(penaltyAnimator.getDuration());
		penaltyResTextView.startAnimation(penaltyHoldAni);
		
		// Save if it is a winner
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", activity.MODE_PRIVATE);
		// The stored score uses the same rule as the penalty display, completion time plus
		// penultyTime for each wrong press, in milliseconds. Lower is better.
		long finalTime = completionTime + (presses*penultyTime);
		// The default of Long.MAX_VALUE means the first finished game is always stored as the
		// best.
		long masterTime = settings.getLong("MasterListening", Long.MAX_VALUE);
		if(finalTime < masterTime)
		{
			// set editor
			final SharedPreferences.Editor editor = settings.edit();
			editor.putLong("MasterListening",finalTime);
			editor.commit();
		}

		// achievements if allowed
		if(connectToGoogle)
		{
			// if connected
			if(mGoogleApiClient.isConnected()) 
			{
				// Any failure while unlocking or submitting is swallowed, so the result screen is
				// still shown.
				try
				{
					Games.Achievements.unlock(mGoogleApiClient,"CgkIo8n5i5kUEAIQBA"); // Perfect Pitch Achevement ID
					// The leaderboard receives the same millisecond total that is saved locally.
					Games.Leaderboards.submitScore(mGoogleApiClient, "CgkIo8n5i5kUEAIQEw", finalTime); // Pefect Pitch Leaderboard ID.
					Toast.makeText (activity, "Score submitted to Google Play.", Toast.LENGTH_SHORT).show();
				} 
				catch(Exception e)
				{
					// not logged in
				}
			}
		}
	}
	
	// Action when menu button pressed
	public void menu_click(View v)
	{
		// Apply animation and click changes
		new AnimationUtils();
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		animation.setAnimationListener( new Animation.AnimationListener(){            
			public void onAnimationEnd(Animation animation) 
			{
				// The activity closes only after the press animation has finished, so the press
				// feedback stays visible.
				activity.finish();
			}
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationStart(Animation animation){}
		});
		v.clearAnimation();
		v.startAnimation(animation);
	}
	
	// Action when retry button has been pressed
	public void retry_click(View v)
	{
		// Apply animation and click changes
		new AnimationUtils();
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		animation.setAnimationListener( new Animation.AnimationListener(){            
			public void onAnimationEnd(Animation animation) 
			{
				// create intent and restart
				Intent intent = getIntent();
				activity.finish(); //finish current activity
				startActivity(intent);
			}
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationStart(Animation animation){}
		});
		v.clearAnimation();
		v.startAnimation(animation);
	}
	
	// Open Google Play connection on resume
	@Override
	protected void onResume()
	{
		super.onResume();
		if(paused)
		{
			paused = false;
			gameInProgress = true;
			if(tonesMissed)
			{
				tonesMissed = false;
				noteMissed = false;
				new Timer().schedule(new PlayTones(), 1000);
			}
			else if(noteMissed)
			{
				noteMissed = false;
				new Timer().schedule(new PlayNote(), 1000);
			}
		}
		// connectToGoogle is only set in startGame, so no connection is attempted before a game
		// has started.
		if(connectToGoogle)
		{
			mGoogleApiClient.connect();
		}
	}
	
	// pause game
	@Override
	protected void onPause()
	{
		super.onPause();
		paused = paused || gameInProgress;
		gameInProgress = false;
		if(connectToGoogle)
		{
			mGoogleApiClient.disconnect();
		}
	}
	
 	// Override key press action
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) 
 	{
 		// Start if volumeup is pressed
 		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !gameInProgress && progress == 0) 
 		{
 			startGame();
 		}
 		return super.onKeyDown(keyCode, event);
 	}
 	
 	// disconnect from google
 	@Override
 	protected void onStop()
 	{
 		super.onStop();
		if(connectToGoogle)
		{
			ownClient.disconnect();
		}
 	}
	
	// Create PlayTones timer object
 	class PlayTones extends TimerTask
 	{
 		@Override
 		public void run()
 		{
 			// only create task when game is in progress otherwise timer will continue after activity has closed
 			if(gameInProgress)
 			{
 				// Timer tasks run on a background thread, so the piano, sound and views are only
 				// touched from the UI thread.
 				activity.runOnUiThread
 				(
 					new Runnable() 
 					{
 						public void run() 
 						{
 							// The clef is left as it is for the first note and changes before
 							// every later note.
 							if(progress > 0)
 							{
 								// change cleff
 								piano.cleffChange(); 
 							}
 		
 							// set notes to pitch
 							int randRange, randStart;
 							// The treble clef draws notes 42 to 54 and the bass clef draws notes
 							// 23 to 35. nextInt(13) gives 0 to 12, which is added to the start
 							// value.
 							if(piano.isTreble())
 							{
 								randRange = 13;
 								randStart = 42;
 							}
 							else
 							{
 								randRange = 13;
 								randStart = 23;
 							}
 						
 							// create new number
 							note1 = rnd.nextInt(randRange) + randStart;
 							
 							// start timer to play the notes
 							Timer toneTimer = new Timer();
 							toneTimer.schedule(new PlayNote(), 0);
 						}
 					}
 				);	
 			}
 			else if(paused)
 				tonesMissed = true;
   		}
 	}
 	
 	// Create PlayNote timer object
 	class PlayNote extends TimerTask
 	{
 		@Override
 		public void run()
 		{
 			// only create task when game is in progress otherwise timer will continue after activity has closed
 			if(gameInProgress)
 			{
 				activity.runOnUiThread 
 				(
 					new Runnable() 
 					{
 						public void run() 
 						{
 		 					// Play current note
 		 					SoundManager.getInstance().playNote(note1);
 		 					
 		 					// enable piano touch
 		 					touchable = true;
 		 					
 		 					// play skeleton animation
 							leftArmImage.clearAnimation();
 							leftArmImage.startAnimation(armPlayAni);
 							bodyImage.clearAnimation();
 							bodyImage.startAnimation(bodyPlayAni);
 							headImage.clearAnimation();
 							headImage.startAnimation(bodyPlayAni);
 						}
 					}
 				);	
 			}
 			else if(paused)
 				noteMissed = true;
   		}
 	}
 	
	// Create UnhighlightPiano timer class
 	class UnhighlightPiano extends TimerTask
 	{
 		@Override
 		public void run()
 		{
 			// only create task when game is in progress otherwise timer will continue after activity has closed
 			if(gameInProgress)
 			{
 				activity.runOnUiThread 
 				(
 					new Runnable() 
 					{
 						public void run() 
 						{
 							// RESET COLOURS
 			 				piano.RemoveHighlights();
 						}
 					}
 				);	
 			}
   		}
 	}
}
