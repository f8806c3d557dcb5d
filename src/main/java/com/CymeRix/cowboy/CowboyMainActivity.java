/*
 * Runs a timed scale game: each level lays out a row of cardboard key panels for one scale picked
 * at random, and the player taps eight panels, scoring for each one whose key number is in that
 * scale. onCreate sizes every view from the screen's pixel size, shuffles twelve distinct scales
 * into randOrder and schedules nextLevel. nextLevel resets per-level state and calls setLevel,
 * which numbers the keys, marks the scale notes and staggers an intro flip before startLevel lets
 * taps count. Each tap goes through noteClick, which spins the panel and uses up one of eight
 * chamber bullets; the eighth tap calls preNextLevel, which stops the panels one by one, reveals
 * scores through incrimentScore and schedules showLevelIntermission. The intermission moves a
 * horse between map points and chains back into nextLevel, or after the last level calls endGame
 * to list the scores, keep the high score and report to Google Play.
 */
package com.CymeRix.cowboy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.GoogleServices;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.sightread.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each TimerTask subclass below posts its work through runOnUiThread, so the fields here are read
 * and changed only on the UI thread, even though the timers fire on their own threads.
 */
public class CowboyMainActivity extends Activity {

	private Activity activity;
	private boolean[] spin,blackClicked,whiteClicked;
	private Panel[] blackKeys, whiteKeys;
	private TextView scoreTextView, titleTextView, exitText, playAgainText,
			finalScoresTextView, timeScoreTextView;
	/**
	 * level is 0 until the first nextLevel and then counts from 1, which is why every table lookup
	 * uses randOrder[level-1]; levelPos counts the shots fired in the current level (0 to 8);
	 * multiplier counts the correct panels revealed so far in the level.
	 */
	private int screenWidth, screenHeight, level, score, topScore, levelPos,
			crosshairSize, multiplier, gameLength;
	private TextView[] whiteTexts, blackTexts;
	/**
	 * Ten white panels each screenWidth/10 wide fill the row exactly; there is one more black slot
	 * than white keys, so a black slot sits on each white boundary including both outer edges.
	 */
	private static final int whiteKeyTot = 10;
	/**
	 * missedOne blocks the end-of-game achievement; gameinProgress is false while paused and after
	 * endGame; gameEnded stops a pending nextLevel; intermissionSkipped records an intermission
	 * that fired while paused so onResume can replay it.
	 */
	private boolean missedOne, gameinProgress, gameEnded, intermissionSkipped;
	private RelativeLayout foregroundRelativeLayout, foreRelativeLayout,
			chamberRelativeLayout, crosshairLayout, baseRelativeLayout,
			skyRelativeLayout, groundRelativeLayout, horseLayout,
			horseInnerLayout, fireRelativeLayout,
			cowboyReclineGroundRelativeLayout, cowboyReclineRelativeLayout,
			coverRelativeLayout, endScreenRelativeLayout,
			fadeRelativeLayout, playAgainLayout, exitLayout;
	private RelativeLayout[] bullets;
	/**
	 * Static, so it is shared by every instance; each onCreate replaces it with a new player.
	 */
	private static MediaPlayer interludeMusicPlayer;
	/**
	 * clickable gates both key taps and the crosshair; it turns true in startLevel after the intro
	 * flips and false again as soon as preNextLevel runs.
	 */
	private boolean connectToGoogle, clickable;
	private static GoogleApiClient mGoogleApiClient;
	/**
	 * Set in startLevel, so the time bonus measures only the time after the keys become tappable.
	 */
	private long startTime;
	/**
	 * randOrder holds gameLength scale indices; levelScores is indexed by scale index (the row in
	 * ALL_SCALES), not by level number, so the end screen lists results in table order.
	 */
	private int[] randOrder, levelScores;  //to allow for all scales to be in a random order

	//array of scales for levels
	public static final int[][] ALL_SCALES = {
			{ 40, 42, 44, 45, 47, 49, 51, 52 }, { 47, 49, 51, 52, 54, 56, 58, 59 }, { 42, 44, 46, 47, 49, 51, 53, 54 },
			{ 49, 51, 53, 54, 56, 58, 60, 61 }, { 44, 46, 48, 49, 51, 53, 55, 56 }, { 51, 53, 55, 56, 58, 60, 62, 63 },
			{ 46, 48, 50, 51, 53, 55, 57, 58 }, { 41, 43, 45, 46, 48, 50, 52, 53 }, { 48, 50, 52, 53, 55, 57, 59, 60 },
			{ 43, 45, 47, 48, 50, 52, 54, 55 }, { 50, 52, 54, 55, 57, 59, 61, 62 }, { 45, 47, 49, 50, 52, 54, 56, 57 },
			{ 49, 51, 52, 54, 56, 57, 59, 61 }, { 42, 44, 45, 47, 49, 50, 52, 54 }, { 47, 49, 50, 52, 54, 55, 57, 59 },
			{ 40, 42, 43, 45, 47, 48, 50, 52 }, { 45, 47, 48, 50, 52, 53, 55, 57 }, { 50, 52, 53, 55, 57, 58, 60, 62 },
			{ 43, 45, 46, 48, 50, 51, 53, 55 }, { 48, 50, 51, 53, 55, 56, 58, 60 }, { 41, 43, 44, 46, 48, 49, 51, 53 },
			{ 46, 48, 49, 51, 53, 54, 56, 58 }, { 51, 53, 54, 56, 58, 59, 61, 63 }, { 44, 46, 47, 49, 51, 52, 54, 56 } };
	
	//names for each of the scales
	public static final String[] ALL_SCALE_NAMES = { "C Major", "G Major",
			"D Major", "A Major", "E Major", "B Major", "F# Major", "C# Major",
			"Ab Major", "Eb Major", "Bb Major", "F Major", "A Minor",
			"D Minor", "G Minor", "C Minor", "F Minor", "Bb Minor",
			"Eb Minor", "Ab Minor", "C# Minor", "F# Minor", "B Minor",
			"E Minor" };
	
	/// the first key number laid out on the keyboard for each scale
	private static final int[] ALL_STARTS = new int[] { 38, 45, 40, 46, 41, 48,
			43, 38, 45, 40, 46, 43, 46, 40, 45, 38, 43, 48, 40, 45, 38,
			43, 48, 41 };

	//the gradient backgrounds for the sky and ground, one pair is picked at random each level
	private static final GradientDrawable ground1Drawable,sky1Drawable,ground2Drawable,sky2Drawable; 
	//the black keys to hide for each scale
	private static final int[][] HIDE_KEYS = new int[][] { { 1, 4, 8 },
			{ 0, 4, 7 }, { 0, 3, 7, 10 }, { 3, 6, 10 }, { 2, 6, 9 },
			{ 2, 5, 9 }, { 1, 5, 8 }, { 1, 4, 8 }, { 0, 4, 7 },
			{ 0, 3, 7, 10 }, { 3, 6, 10 }, { 1, 5, 8 }, { 3, 6, 10 },
			{ 0, 3, 7, 10 }, { 0, 4, 7 }, { 1, 4, 8 }, { 1, 5, 8 },
			{ 2, 5, 9 }, { 0, 3, 7, 10 }, { 0, 4, 7 }, { 1, 4, 8 },
			{ 1, 5, 8 }, { 2, 5, 9 }, { 2, 6, 9 } };

	/**
	 * The four gradients are built once and shared by every instance; nextLevel assigns one sky
	 * and ground pair to the background views each level.
	 */
	static
    {
		ground1Drawable = new GradientDrawable(Orientation.TOP_BOTTOM,new int[]{0xffD2824D,0xffEB995D});
    	sky1Drawable = new GradientDrawable(Orientation.TOP_BOTTOM,new int[]{0xffCDE8D9,0xffE1F8DC});
    	ground2Drawable = new GradientDrawable(Orientation.TOP_BOTTOM,new int[]{0xffFFBA3B,0xffE66007});
    	sky2Drawable = new GradientDrawable(Orientation.TOP_BOTTOM,new int[]{0xffFE5200,0xffFDFF9C});
    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cowboy_main);

		activity = this;
		level = 0;
		score = 0;
		levelPos = 0;
		multiplier = 0;
		spin = new boolean[8];
		missedOne = false;

		// Must not exceed ALL_SCALES.length (24), since createRandomArray copies this many
		// shuffled indices, and showLevelIntermission's twelve map points are indexed by level up
		// to gameLength-1.
		gameLength = 12;
		
		gameinProgress = true;

		// Every size and margin in setLayouts and createButtons is derived from these pixel
		// values, so the layout scales with the screen rather than with density.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		 screenHeight = displaymetrics.heightPixels;
		 
		//Setup the textView references to the textviews in the layout
		scoreTextView = (TextView) findViewById(R.id.scoreTextView);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		foregroundRelativeLayout = (RelativeLayout) findViewById(R.id.foregroundRelativeLayout);
		foreRelativeLayout = (RelativeLayout) findViewById(R.id.foreRelativeLayout);
		chamberRelativeLayout = (RelativeLayout) findViewById(R.id.chamberRelativeLayout);
		coverRelativeLayout = (RelativeLayout) findViewById(R.id.coverRelativeLayout);
		 horseLayout = (RelativeLayout)findViewById(R.id.horseLayout);
		 horseInnerLayout = (RelativeLayout)findViewById(R.id.horseInnerLayout);
		 skyRelativeLayout = (RelativeLayout)findViewById(R.id.skyRelativeLayout);
		 groundRelativeLayout = (RelativeLayout)findViewById(R.id.groundRelativeLayout);
		 timeScoreTextView = (TextView)findViewById(R.id.timeScoreTextView);
		 endScreenRelativeLayout = (RelativeLayout)findViewById(R.id.endScreenRelativeLayout);
		 fireRelativeLayout = (RelativeLayout)findViewById(R.id.fireRelativeLayout);
		 cowboyReclineRelativeLayout = (RelativeLayout)findViewById(R.id.cowboyReclineRelativeLayout);
		 cowboyReclineGroundRelativeLayout = (RelativeLayout)findViewById(R.id.cowboyReclineGroundRelativeLayout);
		 fadeRelativeLayout = (RelativeLayout)findViewById(R.id.fadeRelativeLayout);
		 finalScoresTextView = (TextView)findViewById(R.id.finalScoresTextView);
		 playAgainText = (TextView)findViewById(R.id.playAgainText);
		 exitText = (TextView)findViewById(R.id.exitText);
		 playAgainLayout = (RelativeLayout)findViewById(R.id.playAgainLayout);
		 exitLayout = (RelativeLayout)findViewById(R.id.exitLayout);
		 RelativeLayout clickRelativeLayout = (RelativeLayout) findViewById(R.id.clickRelativeLayout);
		 
		 
		 //Handler to show a crosshair when the user clicks.
		 clickRelativeLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning false lets the touch carry on to the views underneath, so the
				// crosshair flash is only a visual echo of the tap.
				if(clickable)  //get play to click in the game area
					if(event.getAction() == MotionEvent.ACTION_DOWN)  //when the button is pushed down
						showCrosshair(event.getX(),event.getY());
				return false;
			}
		});
		 
		 // Created once here and started by each intermission; the volume call sets both channels
		 // to half.
		 interludeMusicPlayer = MediaPlayer.create(activity,R.raw.cowboy_interlude); //the background music player
		 interludeMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		 interludeMusicPlayer.setVolume(0.5f, 0.5f); //set the volume for only 50%
		
		//get setting to decide if Google Play services can be used. 
		connectToGoogle = activity.getSharedPreferences("UserPrefs", 0)
				.getBoolean("GooglePlay", false);
		
		//initialise the class for connecting to google play
		if(connectToGoogle) {
			// The GoogleServices constructor is called twice, so connection callbacks and failure
			// callbacks go to separate objects; the client is handed to GoogleServices as well so
			// that class can reach it.
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(new GoogleServices(activity,-1))
				.addOnConnectionFailedListener(new GoogleServices(activity,-1))
				.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
			GoogleServices.setGoogleApiClient(mGoogleApiClient);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A missing preference gives 0, so the first positive score always beats it.
		topScore = activity.getSharedPreferences("UserPrefs", 0).getInt(
				"CowboyHighScore", 0); //attempt to retrieve the users' top score

		// Both steps must finish before nextLevel runs, since it reads randOrder, the bullets and
		// the key panels.
		createRandomArray();

		setLayouts();

		//run the first level
		Timer timer = new Timer();
		// Even with zero delay the task runs on the timer thread and posts to the UI thread, so
		// the first level starts after onCreate has returned.
		timer.schedule(new nextLevel(), 0); 
	}

	
	/**
	 * will generate an array of different numbers from 0 to the length of ALL_SCALES
	 */
	private void createRandomArray() {

		// Starts as the identity list 0 to 23 and is shuffled in place.
		int[] randOrderTemp = new int[ALL_SCALES.length];
		levelScores = new int[ALL_SCALES.length];

		for (int i = 0; i < randOrderTemp.length; i++)
			randOrderTemp[i] = i;

		Random rnd = new Random(); // Fisher-Yates shuffle
		for (int i = randOrderTemp.length - 1; i > 0; i--) {
			// Picks a slot from the untouched prefix 0..i, which gives every ordering an equal
			// chance.
			int index = rnd.nextInt(i + 1);
			int a = randOrderTemp[index];
			randOrderTemp[index] = randOrderTemp[i];
			randOrderTemp[i] = a;
		}

		// Taking a prefix of one shuffle means no scale repeats within a game.
		randOrder = new int[gameLength]; //the final array order with the length specified by gameLength

		for (int i = 0; i < gameLength; i++) {
			randOrder[i] = randOrderTemp[i];
		}

	}

	
	/**
	 * will get all the layouts setup and correctly positioned
	 */
	private void setLayouts() {
		
		createButtons();

		crosshairLayout = new RelativeLayout(activity); //the crosshair image that shows up when the user clicks
		crosshairLayout.setBackgroundResource(R.drawable.cowboy_eggtop);

		// For a 1280-pixel-wide screen this is 32 pixels, making the chamber 128 and each bullet
		// 32 pixels square.
		crosshairSize = screenWidth / 40;
		LayoutParams params = new LayoutParams(crosshairSize, crosshairSize);
		baseRelativeLayout.addView(crosshairLayout, params);
		crosshairLayout.setVisibility(View.INVISIBLE);

		int chamberSize = crosshairSize * 4; //used for various sizes and positions of elements in the gui

		params = new LayoutParams(chamberSize, chamberSize);
		chamberRelativeLayout.setLayoutParams(params);

		//setup all the positions and paddings of the bullets to sit round the inside of the chamber
		int padding = chamberSize / 20;
		int padding2 = Math.round((chamberSize / 7));
		int padding3 = (int) Math.round(chamberSize * 0.37);
		int padding4 = (int) Math.round(chamberSize * 0.61);
		int padding5 = (int) Math.round(chamberSize * 0.71);

		// The eight bullet offsets walk anticlockwise from the top of the chamber; with a
		// 128-pixel chamber they come to (47,6), (18,18), (6,47), (18,80), (47,91), (79,80),
		// (92,47) and (78,18), about 45 degrees apart, which matches the 45-degree turn in
		// rotateChamber.
		int[][] paddings = new int[][] { { padding3, padding }, { padding2, padding2 },
				{ padding, padding3 }, { (int) Math.round(padding2 * 1.01), (int) Math.round(padding4 * 1.02) },
				{ padding3, padding5 }, { (int) Math.round(padding4 * 1.01), (int) Math.round(padding4 * 1.02) },
				{ (int) Math.round(padding5 * 1.01), padding3 }, { padding4, padding2 } };

		bullets = new RelativeLayout[8];

		for (int i = 0; i < 8; i++) {

			RelativeLayout tempLayout = new RelativeLayout(activity);
			tempLayout.setBackgroundResource(R.drawable.cowboy_eggtop);
			tempLayout.setVisibility(View.INVISIBLE);

			params = new LayoutParams(chamberSize / 4, chamberSize / 4);
			params.setMargins(paddings[i][0], paddings[i][1], 0, 0);

			chamberRelativeLayout.addView(tempLayout, params);

			bullets[i] = tempLayout; 
		}
		
		// Sky and ground each take half the screen height, with the ground placed below the sky.
		params = new LayoutParams(screenWidth,screenHeight/2);
		skyRelativeLayout.setLayoutParams(params);
		
		params = new LayoutParams(screenWidth,screenHeight/2);
		params.addRule(RelativeLayout.BELOW,skyRelativeLayout.getId());
		groundRelativeLayout.setLayoutParams(params);
		
		// The title sits 3 percent of the screen height below the top, with text sizes in raw
		// pixels scaled from the height.
		int topPadding = (int)Math.round(screenHeight * 0.03);
		RelativeLayout.LayoutParams params2;
		params2 = (LayoutParams) titleTextView.getLayoutParams();
		params2.setMargins(0, topPadding, 0, 0);
		
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),"fonts/Saddlebag.ttf"); //allows the use of a .ttf font to be used within android.
		titleTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,screenHeight/14);
		titleTextView.setTypeface(myTypeface);
		
		scoreTextView.setTypeface(myTypeface);
		scoreTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,screenHeight/15);
		
		timeScoreTextView.setTypeface(myTypeface);
		timeScoreTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,screenHeight/10);
		
		// The outer horse layout is 1.4 times the inner one, leaving room for the inner image to
		// rock without being clipped.
		int horseSize = screenHeight/10;
		params = new LayoutParams((int)Math.round(horseSize*1.4),(int)Math.round(horseSize*1.4));
		horseLayout.setLayoutParams(params);
		
		params = new LayoutParams(horseSize,horseSize);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		horseInnerLayout.setLayoutParams(params);

		int cowboyReclineWidth = (int)Math.round(screenWidth * 0.5);
		// Height is 0.475 of the width, for a screen-wide 1280 that is 640 by 304 pixels.
		int cowboyReclineHeight = (int)Math.round(cowboyReclineWidth * 0.475); 
		params = new LayoutParams(cowboyReclineWidth,cowboyReclineHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// The fire is square, screenWidth/15 on a side, placed 35 percent across and lifted a
		// tenth of the screen height off the bottom.
		int fireWidth = Math.round(screenWidth/15);
		int fireHeight = Math.round(fireWidth);
		params2 = new LayoutParams(fireWidth,fireHeight);
		params2.setMargins((int)Math.round(screenWidth *0.35), 0, 0, screenHeight/10);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fireRelativeLayout.setLayoutParams(params2);
		
		// params still holds the reclining cowboy's size from above; the fire used params2 in
		// between.
		cowboyReclineRelativeLayout.setLayoutParams(params);
		
		params = new LayoutParams(screenWidth,screenHeight/5);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cowboyReclineGroundRelativeLayout.setLayoutParams(params);
		
		params = new LayoutParams(screenWidth/3,screenHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		finalScoresTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,screenHeight/18);
		
		int buttonTextSize = screenHeight/20;
		playAgainText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
		playAgainText.setTypeface(myTypeface);
		exitText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
		exitText.setTypeface(myTypeface);
		
		// Both end-screen buttons span the screen width and are twice the button text height tall.
		params2 = (LayoutParams)playAgainLayout.getLayoutParams();
		params2.height = buttonTextSize * 2;
		params2.width = screenWidth;
		playAgainLayout.setLayoutParams(params2);
		
		params2 = (LayoutParams)exitLayout.getLayoutParams();
		params2.height = buttonTextSize * 2;
		params2.width = screenWidth;
		exitLayout.setLayoutParams(params2);
		
	}
	
	/**
	 * Will create all the note buttons from scratch. 
	 */
	private void createButtons(){

		// On a 1280x720 screen keys are 128 pixels wide and 288 tall, placed 274 pixels from the
		// top, with 18-pixel bullet-hole images.
		int keySize = screenWidth / 10;  //display size
		int keyHeight = (int)Math.round(screenHeight * 0.4);
		int margin = (int)Math.round(screenHeight * 0.38);
		int imageMargin = (int)Math.round(screenHeight * 0.01);
		int imageSize = screenHeight/40;

		RelativeLayout.LayoutParams keyParams = null;

		whiteKeys = new Panel[whiteKeyTot];
		whiteTexts = new TextView[whiteKeyTot];
		blackKeys = new Panel[whiteKeyTot + 1];
		blackTexts = new TextView[whiteKeyTot + 1];

		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/Saddlebag.ttf");

		for (int i = 0; i < whiteKeyTot; i++) {

			RelativeLayout tempKey = new RelativeLayout(activity);
			tempKey.setBackgroundResource(R.drawable.cowboy_cardboard_white);
			keyParams = new RelativeLayout.LayoutParams(keySize, keyHeight);

			// White key i starts at keySize*i, so the ten keys tile the full width with no gaps.
			keyParams.setMargins(keySize * i, margin, 0, 0);

			baseRelativeLayout.addView(tempKey, keyParams);
			
			ImageView tempImageView = new ImageView(activity);
			RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			imgParams.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
			tempKey.addView(tempImageView, imgParams);
			tempImageView.setScaleType(ScaleType.CENTER_INSIDE); //do not alter the original size and keep proportions

			// The bullet hole starts hidden; the key's touch listener in setLevel moves it under
			// the finger and shows it.
			ImageView tempHole = new ImageView(activity);
			tempHole.setImageResource(R.drawable.cowboy_egg);
			tempHole.setVisibility(View.INVISIBLE);

			RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
			
			tempKey.addView(tempHole,tempParams);

			TextView tempText = new TextView(activity);

			tempText.setTextSize( TypedValue.COMPLEX_UNIT_SP, imageSize);
			tempText.setTextColor(Color.argb(255, 255, 0, 0));
			tempText.setGravity(Gravity.CENTER_HORIZONTAL);
			tempText.setVisibility(View.INVISIBLE);
			tempText.setTypeface(myTypeface);
			tempText.setShadowLayer(5, 0, 2, Color.BLACK);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(keySize * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The label is two keys wide and starts half a key left of the key, so its centre
			// lines up with the key's centre at keySize*i + keySize/2.
			layoutParams.setMargins((keySize * i) - (keySize / 2), margin, 0, 0);

			foreRelativeLayout.addView(tempText, layoutParams);

			whiteTexts[i] = tempText;

			whiteKeys[i] = new Panel(tempKey, true, tempText, tempImageView,tempHole);

		}

		for (int i = 0; i < whiteKeyTot + 1; i++) {

			RelativeLayout tempKey = new RelativeLayout(activity);
			tempKey.setBackgroundResource(R.drawable.cowboy_cardboard_black);
			int bKeyHeight = keyHeight / 2;
			keyParams = new RelativeLayout.LayoutParams((int)Math.round(keySize * 0.6), bKeyHeight);
			// A black key is 0.6 keys wide and shifted left by 0.3 keys, centring it on the
			// boundary at keySize*i; slot 0 therefore hangs half off the left edge and slot 10
			// half off the right, and it rises screenHeight/20 above the white row.
			keyParams.setMargins((keySize * i) - (int)Math.round(keySize * 0.3), margin - (screenHeight/20), 0, 0);
			// Black keys go into a separate layout from the white ones, while every score label
			// goes into foreRelativeLayout.
			foregroundRelativeLayout.addView(tempKey, keyParams);
			
			ImageView tempImageView = new ImageView(activity);
			RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			imgParams.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
			tempKey.addView(tempImageView, imgParams);
			tempImageView.setScaleType(ScaleType.CENTER_INSIDE);
			
			ImageView tempHole = new ImageView(activity);
			tempHole.setImageResource(R.drawable.cowboy_egg);
			tempHole.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
			tempKey.addView(tempHole,tempParams);

			TextView tempText = new TextView(activity);
			
			tempText.setTextSize( TypedValue.COMPLEX_UNIT_SP, imageSize);
			tempText.setTextColor(Color.argb(255, 255, 0, 0));
			tempText.setGravity(Gravity.CENTER_HORIZONTAL);
			tempText.setVisibility(View.INVISIBLE);
			tempText.setTypeface(myTypeface);
			tempText.setShadowLayer(5, 0, 2, Color.BLACK);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(keySize * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Starting at (i-1)*keySize with width 2*keySize centres the label on the black key at
			// keySize*i.
			layoutParams.setMargins((i - 1) * keySize, margin, 0, 0);

			foreRelativeLayout.addView(tempText, layoutParams);

			blackTexts[i] = tempText;
			blackKeys[i] = new Panel(tempKey, false, tempText,
					tempImageView, tempHole);
		}
	}


	/**
	 * will animate the note click and play the music when any note is clicked
	 * @param keyNum 		- the number of the note from A0 - C8
	 * @param layoutNum 	- the position of the clicked key in its row on the keyboard (0 - the first key, n...)
	 * @param whiteKey 		- if the note is a white key
	 */
	private void noteClick(int keyNum, final int layoutNum, boolean whiteKey) {

		if(clickable){ //can only click when it is allowed

		// layoutNum indexes whichever row the tap came from; keyNum is the number setLevel gave
		// that panel.
		Panel tempPanel = blackKeys[layoutNum];

		if (whiteKey)
			tempPanel = whiteKeys[layoutNum];
		
		// Any tap on a non-scale panel, even a repeat tap on one already spinning, blocks the
		// no-miss achievement for the whole game.
		if(!tempPanel.isCorrectNote())
			missedOne = true;
		
		// A spinning panel has already been counted, so repeat taps neither play a note, use a
		// bullet nor advance levelPos.
		if (!tempPanel.isSpinning()) {

			SoundManager.getInstance().playNote(keyNum, 8);

			// rotateChamber reads levelPos before the increment to hide bullets[levelPos], so this
			// order keeps shot n on bullet n.
			rotateChamber();

			levelPos++;

			// The facing flag flips here and again at every animation end, so it tracks which side
			// of the panel is showing across repeated flips.
			tempPanel.setFrontFacing(!tempPanel.isFrontFacing());

			if (tempPanel.isWhiteKey()) {

				FlipAnimation whiteflipAnimation = new FlipAnimation(
						tempPanel);
				// The flip restarts itself at each end while the panel spins; once stopSpinning
				// clears the flag, it waits for an end on the back side and then does one slow
				// decelerating flip onto a tick or cross.
				whiteflipAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (!whiteKeys[layoutNum].isSpinning()) {
							if (!whiteKeys[layoutNum].isFrontFacing()) {

								// Final two-second flip, whose strong deceleration lets the result
								// image settle into view.
								FlipAnimation flipAnimation = new FlipAnimation(
										whiteKeys[layoutNum]);
								flipAnimation.setDuration(2000);
								flipAnimation
										.setInterpolator(new DecelerateInterpolator(
												5));

								whiteKeys[layoutNum].getPanel().clearAnimation();
								whiteKeys[layoutNum].getPanel()
										.startAnimation(flipAnimation);

								if (whiteKeys[layoutNum].isCorrectNote()) {

									whiteKeys[layoutNum].setFrontImage(R.drawable.progress_tick);

								} else {
									whiteKeys[layoutNum].setFrontImage(R.drawable.progress_cross);

								}

							} else {
								whiteKeys[layoutNum].getPanel()
										.startAnimation(animation);
							}
						} else {
							whiteKeys[layoutNum].getPanel().startAnimation(
									animation);
						}
						whiteKeys[layoutNum]
								.setFrontFacing(!whiteKeys[layoutNum]
										.isFrontFacing());
					}
				});
				tempPanel.getPanel().clearAnimation();
				tempPanel.getPanel().startAnimation(whiteflipAnimation);

			} else {

				// Black keys flip in three chained stages; each stage starts 5 ms before the
				// previous one ends so the set plays without a visible gap.
				AnimationSet aniSet = new AnimationSet(false);

				VFlipAnimation blackflipAnimation = new VFlipAnimation(
						tempPanel);
				VFlipAnimation2 blackflipAnimation2 = new VFlipAnimation2(
						tempPanel);
				blackflipAnimation2.setStartOffset(blackflipAnimation
						.getDuration() - 5);
				VFlipAnimation3 blackflipAnimation3 = new VFlipAnimation3(
						tempPanel);
				blackflipAnimation3.setStartOffset(blackflipAnimation
						.getDuration()
						+ blackflipAnimation2.getDuration() - 10);

				aniSet.addAnimation(blackflipAnimation);
				aniSet.addAnimation(blackflipAnimation2);
				aniSet.addAnimation(blackflipAnimation3);

				aniSet.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Unlike the white keys there is no extra closing flip: the tick or cross
						// is set on the first back-facing end after spinning stops, and the
						// animation is not restarted.
						if (!blackKeys[layoutNum].isSpinning()) {
							if (!blackKeys[layoutNum].isFrontFacing()) {

								if (blackKeys[layoutNum].isCorrectNote()) {
									blackKeys[layoutNum].setFrontImage(R.drawable.progress_tick);
								} else {
									blackKeys[layoutNum].setFrontImage(R.drawable.progress_cross);
								}

							} else {
								blackKeys[layoutNum].getPanel().startAnimation(
										animation);
							}
						} else {
							blackKeys[layoutNum].getPanel().startAnimation(
									animation);
						}
						blackKeys[layoutNum]
								.setFrontFacing(!blackKeys[layoutNum]
										.isFrontFacing());
					}
				});
				tempPanel.getPanel().clearAnimation();
				tempPanel.getPanel().startAnimation(aniSet);
			}
			// Stays true until stopSpinning for this panel, so preNextLevel finds exactly the
			// eight panels shot this level.
			tempPanel.setSpinning(true);
		}

		// clickable turns false at the top of preNextLevel, so this branch runs once per level
		// even if more taps arrive.
		if (levelPos >= 8) {
			preNextLevel();
		}
		}

	}

	/**
	 * Will add up the number of correct chords and work out a score. this will be timer dependent, fast is better.
	 */
	private void preNextLevel() {
		
		clickable = false;
		
		Timer timer;
		long currentTime;
		
		currentTime = new Date().getTime();

		// Milliseconds left out of a 9-second allowance; a level finished 3.2 s after startLevel
		// gives 9000 - 3200 = 5800, and anything over 9 s is clamped to 0 below.
		int timeScore = (int)(9000L - (currentTime - startTime));   //if it takes more than 9 seconds the time score will go to zero. 
		// Each spinning panel stops 500 ms after the previous one, starting at 1 s: with eight
		// panels the stops fall at 1000 to 4500 ms and offset ends at 5000.
		int offset = 1000;
		int correctNotes=0, totScore = 0;

		// Black and white keys are interleaved, the same left-to-right order used in setLevel, so
		// scores pop from left to right. There are 11 black slots and only 10 white ones, which is
		// why i < whiteKeyTot guards the white index.
		for (int i = 0; i < 11; i++) {
			// Walking black i then white i gives the same left-to-right order as setLevel, so the
			// panels stop left to right.
			if (blackKeys[i].isSpinning()) {
				timer = new Timer();
				timer.schedule(new stopSpinning(blackKeys[i]), offset);
				offset += 500;
				if(blackKeys[i].isCorrectNote()){
					correctNotes++;
					// The award grows with each correct panel found, so eight correct add
					// 100+200+...+800 = 3600 to this level's summary figure.
					totScore += correctNotes * 100;
				}
			}
			if(i < whiteKeyTot)
				if (whiteKeys[i].isSpinning()) {
					timer = new Timer();
					timer.schedule(new stopSpinning(whiteKeys[i]), offset);
					offset += 500;
					if(whiteKeys[i].isCorrectNote()){
						correctNotes++;
						totScore += correctNotes * 100;
					}
				}
		}
		
		// Leaves 2.5 s after the last stop (7500 ms with eight panels) for the result flips and
		// score pops to finish before moving on.
		offset += 2500;
		timer = null;

		if(timeScore < 0)
			timeScore = 0;
		
		final int fTimeScore = timeScore;
		// The 200 extra and the time bonus count only when all eight shots were scale notes;
		// otherwise the intermission simply follows at offset.
		if (correctNotes == 8) {  //if all 8 notes are played correctly. 
			totScore += 200;  //an extra 200 for getting all 8 correct
			if (timeScore > 0) {
				totScore += timeScore;
				// The bonus text rises from ten of its own heights below its place and overshoots
				// into position, starting after the panel reveals.
				TranslateAnimation textAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 10.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);

				textAnimation.setDuration(1000);
				textAnimation.setInterpolator(new OvershootInterpolator(1.0f));
				textAnimation.setFillAfter(true);

				textAnimation.setStartOffset(offset);

				textAnimation
						.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(
									Animation animation) {


							}

							@Override
							public void onAnimationRepeat(
									Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The intermission waits another second after the bonus lands, and
								// the bonus reaches the running score only at this point.
								Timer timer = new Timer();
								timer.schedule(new showLevelIntermission(), 1000);
								
								addScore(fTimeScore);
								
							}
						});


				timeScoreTextView
						.setText("Time Bonus: " + timeScore + "!");
				timeScoreTextView.clearAnimation();
				timeScoreTextView.startAnimation(textAnimation);

			}
			else{
				timer = new Timer();
				timer.schedule(new showLevelIntermission(), offset);
			}
		}
		else{
			timer = new Timer();
			timer.schedule(new showLevelIntermission(), offset);
		}
		
		// This summary figure (for example 3600 + 200 + 5800 = 9600) is kept for the end screen
		// only; the running score is built separately by incrimentScore and addScore.
		levelScores[randOrder[level-1]] = totScore;
		
	}
	
	
	/**
	 * will increase the score at the top of the screen. 
	 * 
	 * @param addScore - how much of the score to add. 
	 */
	private void addScore(int addScore) {

		score += addScore;
		// scoreTextView shows the running total, not the amount just added.
		scoreTextView.setText(new StringBuilder(String.valueOf(score)).toString());
		Animation popAnimation = AnimationUtils.loadAnimation(activity,R.anim.pop_animation);
		scoreTextView.clearAnimation();
		// setAnimation rather than startAnimation, so the pop plays when the view is next drawn.
		scoreTextView.setAnimation(popAnimation);

	}	

	/**
	 * will end the entire game
	 */
	private void endGame(){
		
		// gameEnded stops any queued nextLevel from starting another level after this point.
		gameinProgress = false;
		gameEnded = true;
		//submit any achievements, and the score.
		if(connectToGoogle && mGoogleApiClient.isConnected()){
			try{
				if(!missedOne)
					Games.Achievements.unlock(mGoogleApiClient, "YOUR_ACHIEVEMENT_ID");
				
			}catch(Exception err){
			}
		} 
		
		// One fade to full and one reversed repeat make two seconds; the end screen is built at
		// the halfway point, while the overlay is fully opaque.
		AlphaAnimation ani1 = new AlphaAnimation(0,1);
		ani1.setDuration(1000);
		ani1.setRepeatMode(Animation.REVERSE);
		ani1.setFillAfter(true);
		ani1.setRepeatCount(1);
		ani1.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				fadeRelativeLayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

				// Runs at the opaque midpoint of the fade, so the swap to the end screen happens
				// hidden behind it.
				endScreenRelativeLayout.setVisibility(View.VISIBLE);
				
				String scoresString = "";
				
				// Only scales with a positive summary score are listed, one per line, in table
				// order rather than the order they were played.
				for(int i = 0; i < ALL_SCALES.length;i++){
					if(levelScores[i] > 0){
						if(i >0)
							scoresString += "\r\n";
					scoresString += ALL_SCALE_NAMES[i] + ": " + levelScores[i];
					}
				}
				
				scoresString += "\r\n\r\nTotal: " + score;
				finalScoresTextView.setText(scoresString);
				
				// The score list scrolls up from one screen height below over 20 seconds and stays
				// in place afterwards.
				TranslateAnimation scoreAni = new TranslateAnimation(0,0,screenHeight,0);
				scoreAni.setDuration(20000);
				scoreAni.setFillAfter(true);
				
				finalScoresTextView.clearAnimation();
				finalScoresTextView.startAnimation(scoreAni);
				
				// The high score and leaderboard are updated only for positive totals, and the
				// stored value is replaced only when beaten.
				if(score > 0){ //only a score above zero is recorded
					if(score > topScore){ //only replace the stored top score when it has been beaten
						SharedPreferences UsersSettings = activity.getSharedPreferences("UserPrefs", 0);
				          SharedPreferences.Editor editor = UsersSettings.edit();
				          editor.putInt("CowboyHighScore", score);
				          editor.commit();
					}
			          
			          //submit latest score to google play.
			          if(connectToGoogle && mGoogleApiClient.isConnected()){
			        	  try{
			        		  Games.Leaderboards.submitScore(mGoogleApiClient, "YOUR_LEADERBOARD_ID",score);
			        		  Toast.makeText(activity, "Score submitted to Google Play.", Toast.LENGTH_SHORT).show();
			        	  }catch(Exception err){
			        	  }
			          } 
				}
				
				// Both backgrounds are frame animations that must be started by hand; the cast
				// fails if a resource is not an AnimationDrawable, which the catch absorbs.
				try {
					fireRelativeLayout.setBackgroundResource(R.anim.cowboy_fire_frames);
					cowboyReclineRelativeLayout.setBackgroundResource(R.anim.cowboy_recline_frames);
					AnimationDrawable frameAnimation = (AnimationDrawable) fireRelativeLayout.getBackground();
					frameAnimation.start(); 
					AnimationDrawable frameAnimation2 = (AnimationDrawable) cowboyReclineRelativeLayout.getBackground();
					frameAnimation2.start(); 
					
				} catch (Exception e) { // if the frame animations cannot be started
				}
				
				
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				fadeRelativeLayout.setVisibility(View.GONE);
			}
		});
		
		fadeRelativeLayout.clearAnimation();
		fadeRelativeLayout.startAnimation(ani1);
	}
	
	/**
	 * will flash and increase the score up on the top of the screen
	 * @param curPanel - the note button that has been clicked
	 */
	private void incrimentScore(Panel curPanel) {
		
		// The +score label rises 1.8 of its heights above a white key, or 2.5 for a black key,
		// whose label sits higher on screen.
		TranslateAnimation textAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.8f);
		
		if(!curPanel.isWhiteKey())
			textAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -2.5f);
		
		textAnimation.setDuration(1000);
		textAnimation.setInterpolator(new OvershootInterpolator(3.0f));
		textAnimation.setFillAfter(true);
		
		if (curPanel.isCorrectNote()) {

			curPanel.getImage().setImageResource(R.drawable.progress_tick);

			// Counts correct panels revealed so far this level; it is not reset by a wrong panel,
			// only by nextLevel.
			multiplier++;

			int incriment = multiplier * 100;  //multiplier is the number of correct notes in a row.
			// Eight correct panels add 100, 200, ... 700 and then 1000 in place of 800, 3800 in
			// all, with a "!" on the last label.
			if (incriment == 800) {
				incriment = 1000;
			}
			addScore(incriment);

			curPanel.getTextView().setText("+" + incriment);
			if (incriment == 1000)
				curPanel.getTextView().setText("+" + incriment + "!");

			curPanel.getTextView().clearAnimation();
			curPanel.getTextView().startAnimation(textAnimation);

		} else {

			curPanel.getPanel().clearAnimation();
			// A wrong panel gets no label, just the cross on its image.
			curPanel.getImage().setImageResource(R.drawable.progress_cross);

		}

		// Plays the panel's note 24 key numbers lower; skipped when the game is paused or over so
		// delayed reveals stay silent.
		if (gameinProgress)
			SoundManager.getInstance().playNote(curPanel.getKeyNum() - 24, 3);

	}


	/**
	 * rotates the chamber to show that a bullet (egg) has been used up. 
	 */
	private void rotateChamber() {

		// Shot n hides bullet n and turns the chamber from 45n to 45(n+1) degrees, e.g. the third
		// shot turns 90 to 135; fill-after holds the angle until nextLevel clears it.
		bullets[levelPos].setVisibility(View.INVISIBLE);
		int divider = 45;
		float fromDeg = (float)levelPos * divider;
		float ToDeg = (float)(levelPos + 1) * divider;
		RotateAnimation rotAni = new RotateAnimation(fromDeg,ToDeg,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		rotAni.setDuration(50);
		rotAni.setFillAfter(true);;
		chamberRelativeLayout.clearAnimation();
		chamberRelativeLayout.startAnimation(rotAni);
		
	}

	
	/**
	 * Sets up the next score as soon as the previous level has finished and populates the keys with the correct information.
	 */
	private void setLevel(){

		// The title is the scale name with " Town" appended.
		titleTextView.setText(ALL_SCALE_NAMES[randOrder[level-1]] + " Town");

		timeScoreTextView.clearAnimation();
		timeScoreTextView.setVisibility(View.INVISIBLE);

		for (int i = 0; i < blackKeys.length; i++) {

			blackKeys[i].getTextView().clearAnimation();
			blackKeys[i].getTextView().setVisibility(View.INVISIBLE);
			blackKeys[i].getBulletHole().setVisibility(View.INVISIBLE);

			blackKeys[i].setFrontImage(R.drawable.cowboy_2_f);
			
			boolean contains = false;
			// A black slot is hidden when its index appears in this scale's HIDE_KEYS row.
			for(int j:HIDE_KEYS[randOrder[level-1]])
				if(j == i)
					contains = true;
			
			if(contains)
				blackKeys[i].getPanel().setVisibility(View.INVISIBLE);
			else
				blackKeys[i].getPanel().setVisibility(View.VISIBLE);
		}

		int keyNum = ALL_STARTS[randOrder[level-1]];


		// Key numbers run over visible slots in interleaved order. For C Major (start 38, hidden
		// 1, 4, 8): black 0 is 38, white 0 is 39, white 1 is 40, black 2 is 41 ... white 8 is 52,
		// black 9 is 53, white 9 is 54 and black 10 is 55, so white keys 1 to 8 hold exactly the
		// scale.
		for (int i = 0; i < blackKeys.length; i++) {

			if(blackKeys[i].getPanel().getVisibility() == View.VISIBLE){

				blackKeys[i].setKeyNum(keyNum);

				final int fkeyNum = keyNum;		
				final int k = i;

				// Each listener captures its own copies of the key number and slot, since keyNum
				// and i change as the loop goes on.
				blackKeys[i].getPanel().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						noteClick(fkeyNum, k, false);
					}
				});
				
				// Returning false lets the click listener fire too; the hole is drawn centred on
				// the finger only for a panel not yet spinning and while shots remain.
				blackKeys[i].getPanel().setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							if (!blackKeys[k].isSpinning())
								if(levelPos < 8){
									RelativeLayout.LayoutParams params = (LayoutParams) blackKeys[k].getBulletHole().getLayoutParams();
						            blackKeys[k].getBulletHole().setVisibility(View.VISIBLE);
						            params.setMargins(Math.round(event.getX()) - (params.width/2), Math.round(event.getY()) - (params.height / 2), 0, 0);
						            blackKeys[k].getBulletHole().setLayoutParams(params); 
								}
						return false;
					}
				});
				
				
				// Only the break matters for the result: a panel is correct exactly when its key
				// number appears in the scale row; the image calls inside just repeat for each
				// pass.
				for (int j : ALL_SCALES[randOrder[level-1]]) {
					
					ImageView imgView = blackKeys[i].getImage();
						imgView.setImageResource(R.drawable.cowboy_2_f);
						blackKeys[i].setFrontImage(R.drawable.cowboy_2_f);
						blackKeys[i].setBackImage(R.drawable.cowboy_2_f);

					blackKeys[i].setCorrectNote(false);

					if (j == keyNum) {
						blackKeys[i].setCorrectNote(true);
						break;
					}

				}

				// The outermost slots still take a key number, keeping the numbering aligned, but
				// are hidden so they cannot be tapped.
				if (i == 0
						|| i == blackKeys.length - 1)
					blackKeys[i].getPanel().setVisibility(View.INVISIBLE);

				// Only visible black slots use up a number; hidden ones leave the sequence
				// unbroken.
				keyNum++;
			} else {

				// A hidden black slot loses its click handler so a handler from an earlier level
				// cannot fire for it.
				blackKeys[i].getPanel().setOnClickListener(
						null);
			}

			// The last black slot has no white partner.
			if (i >= whiteKeys.length)
				continue;
			
			whiteKeys[i].getTextView().clearAnimation();
			whiteKeys[i].getTextView().setVisibility(View.INVISIBLE);
			whiteKeys[i].getBulletHole().setVisibility(View.INVISIBLE);
			
			whiteKeys[i].setKeyNum(keyNum);

			final int fkeyNum = keyNum;
			final int k = i;

			whiteKeys[i].getPanel().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					noteClick(fkeyNum, k, true);
				}
			});

			whiteKeys[i].getPanel().setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN)
						if (!whiteKeys[k].isSpinning())
							if(levelPos < 8){
								RelativeLayout.LayoutParams params = (LayoutParams) whiteKeys[k].getBulletHole().getLayoutParams();
					            whiteKeys[k].getBulletHole().setVisibility(View.VISIBLE);
					            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					            // The hole's margins are changed in place on its existing layout
					            // params.
					            params.setMargins(Math.round(event.getX()) - (params.width/2), Math.round(event.getY()) - (params.height / 2), Math.round(event.getX()) - (params.width/2), 0);
							}
					return false;
				}
			});

			for (int j : ALL_SCALES[randOrder[level-1]]) {

				ImageView imgView = whiteKeys[i].getImage();
				imgView.setImageResource(R.drawable.cowboy_1_f);
				whiteKeys[i].setFrontImage(R.drawable.cowboy_1_f);
				whiteKeys[i].setBackImage(R.drawable.cowboy_1_b);

				whiteKeys[i].setCorrectNote(false);

				if (j == keyNum) {
					whiteKeys[i].setCorrectNote(true);
					break;
				}

			}

			if (i == 0
					|| i == whiteKeys.length - 1)
				whiteKeys[i].getPanel().setVisibility(View.INVISIBLE);

			keyNum++;

		}

		// Visible panels flip in one after another, 100 ms apart, in the same interleaved order;
		// for C Major fourteen panels show, so taps are allowed at 1500 ms.
		int offset = 100;
		for (int i = 0; i < blackKeys.length; i++) {

			if(blackKeys[i].getPanel().getVisibility() == View.VISIBLE){
				AnimationSet aniSet = new AnimationSet(false);
				
				VIntroFlipAnimation flipAni = new VIntroFlipAnimation(blackKeys[i]);
				flipAni.setStartOffset(offset);
				VIntroFlipAnimation2 flipAni2 = new VIntroFlipAnimation2(blackKeys[i]);
				flipAni2.setStartOffset(offset + flipAni.getDuration() - 5);
				
				aniSet.addAnimation(flipAni);
				aniSet.addAnimation(flipAni2);
			
				blackKeys[i].getPanel().clearAnimation();
				blackKeys[i].getPanel().startAnimation(aniSet);
				
				offset += 100;
			}
			
			if(i < whiteKeys.length)
				if(whiteKeys[i].getPanel().getVisibility() == View.VISIBLE){
					HalfFlipAnimation flipAni = new HalfFlipAnimation();
					flipAni.setStartOffset(offset);
					whiteKeys[i].getPanel().clearAnimation();
					whiteKeys[i].getPanel().startAnimation(flipAni);
					offset += 100;
				}
			
			// Scheduled after the last slot, when offset covers every staggered start.
			if(i == blackKeys.length - 1){
				Timer timer = new Timer();
				timer.schedule(new startLevel(), offset);
			}
		}
	}

	/**
	 * show a quick animation to identify where the user has clicked the screen. i.e. a sort of  crosshair. Just a quick visual effect.  
	 * @param x - the x position of the crosshair
	 * @param y - the y position of the crosshair
	 */
	private void showCrosshair(float x, float y){
		
		LayoutParams params = (LayoutParams) crosshairLayout.getLayoutParams();
	    // Centres the crosshair on the touch point.
	    params.setMargins(Math.round(x - crosshairSize / 2), Math.round(y - crosshairSize / 2), 0, 0);
	    crosshairLayout.setLayoutParams(params); 
		
	    // The crosshair shrinks from full size to nothing over 100 ms and, with fill-after, stays
	    // shrunk until the next tap.
	    ScaleAnimation ani = new ScaleAnimation(1, 0 , 1, 0);
	    ani.setDuration(100);
	    ani.setFillAfter(true);

	    crosshairLayout.clearAnimation();
		crosshairLayout.startAnimation(ani);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stopping here means a later intermission is the one to start the music again.
		if(interludeMusicPlayer.isPlaying())
			interludeMusicPlayer.stop();
		
		if(connectToGoogle)
			mGoogleApiClient.disconnect();
		
		// With this false, a pending intermission marks itself skipped instead of running, and
		// incrimentScore stays silent.
		gameinProgress = false;
		
	}
	
    @Override
    protected void onResume() {
        super.onResume();

        //connect to the Google Play games API for scores and achievements.
        gameinProgress = true;
        // Replays an intermission that came due while paused, so the game carries on from where it
        // stopped.
        if(intermissionSkipped){
        	intermissionSkipped = false;
        	new Timer().schedule(new showLevelIntermission(), 0);
        }
        if(connectToGoogle)
    		mGoogleApiClient.connect();
    }


	/**
	 * will be called when the user clicks on the play again button, can be either a text link or a button that will ideally flash. 
	 * @param v
	 */
	public void playAgain_Click(final View v)  //load in the game again, from scratch.
	{
		AnimationUtils animUtil = new AnimationUtils();
	    Animation pressAnimation = AnimationUtils.loadAnimation(activity,R.anim.press_animtion);
	    pressAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Relaunches this activity from its own intent with no transition and finishes the
				// current one, so the game restarts from onCreate.
				Intent intent = getIntent();
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        overridePendingTransition(0, 0);
		        startActivity(intent);
		        activity.finish();
			}
		});
	    
	    v.clearAnimation();
	    v.setAnimation(pressAnimation);

	}
	
	/**
	 * close the game down.
	 * @param v
	 */
	public void exit_click(final View v)
	{
		AnimationUtils animUtil = new AnimationUtils();
	    Animation pressAnimation = AnimationUtils.loadAnimation(activity,R.anim.press_animtion);
	    pressAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Finishes only after the press animation has played.
				activity.finish();
			}
		});
	    
	    v.clearAnimation();
	    v.setAnimation(pressAnimation);
	}
	
	
	@Override
	public void onBackPressed() {
		back();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Consuming the back key here routes it to back() instead of the default finish.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void back() {
		// Backing out mid-game counts as a miss and goes through endGame so the scores are shown;
		// once the game is over, back closes the activity.
		if(gameinProgress){
			missedOne = true;
			endGame();
		}
		else
			activity.finish();
		
	}
	

	/**
	 * sets up the level and populates all the key listeners and values appropriately. 
	 */
	class nextLevel extends TimerTask {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {

					// An intermission or timer queued before endGame must not start a new level.
					if (gameEnded)
						return;

					coverRelativeLayout.setVisibility(View.GONE);
					fadeRelativeLayout.setVisibility(View.GONE);
					
					// Moves on to the next scale before setLevel reads randOrder[level-1].
					level++;
					levelPos = 0;
					multiplier = 0;

					spin = new boolean[8];
					blackClicked = new boolean[blackKeys.length];
					whiteClicked = new boolean[whiteKeys.length];
					
					Random rand = new Random();
					
					if(rand.nextBoolean()){
						// setBackground exists only from API 16, so older devices use the earlier
						// method.
						if (Build.VERSION.SDK_INT < 16)
						{
							groundRelativeLayout.setBackgroundDrawable(ground1Drawable);
							skyRelativeLayout.setBackgroundDrawable(sky1Drawable);
						} else
						{
							groundRelativeLayout.setBackground(ground1Drawable);
							skyRelativeLayout.setBackground(sky1Drawable);
						}
					} else{
						if (Build.VERSION.SDK_INT < 16)
						{
							groundRelativeLayout.setBackgroundDrawable(ground2Drawable);
							skyRelativeLayout.setBackgroundDrawable(sky2Drawable);
						} else
						{
							groundRelativeLayout.setBackground(ground2Drawable);
							skyRelativeLayout.setBackground(sky2Drawable);
						}
					}
					
					// Clears the chamber's fill-after rotation so it starts the level unturned.
					chamberRelativeLayout.clearAnimation();
					
					
					for (int i = 0; i < bullets.length; i++) {
						
						AnimationSet aniSet = new AnimationSet(false);
						
						// Each bullet swells to 1.3 times and back, 50 ms apart; bullet 7 starts
						// at 350 ms.
						ScaleAnimation ani = new ScaleAnimation(1,1.3f,1,1.3f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
						ani.setDuration(50);
						ani.setInterpolator(new AccelerateDecelerateInterpolator());
						ani.setRepeatCount(1);
						ani.setStartOffset(i * 50);
						
						ani.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								// Clears the start offset so the reversed half plays straight away
								// instead of waiting again.
								animation.setStartOffset(0);
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
						
						ani.setRepeatMode(Animation.REVERSE);
						
						// A one-millisecond fade from zero with the same offset keeps each bullet
						// transparent until its own pulse begins.
						AlphaAnimation alphaAni = new AlphaAnimation(0.0f, 1.0f);
						alphaAni.setFillAfter(true);
						alphaAni.setDuration(1);
						alphaAni.setStartOffset(i * 50);
						
						
						aniSet.addAnimation(ani);
						aniSet.addAnimation(alphaAni);
						
										
						
						bullets[i].clearAnimation();
						bullets[i].startAnimation(aniSet);
						bullets[i].setVisibility(View.VISIBLE);
					}
					
					setLevel();
					
				}
			});
		}

	}

	/**
	 * Ends one panel's spin at its scheduled point in preNextLevel and schedules that panel's
	 * score reveal half a second later.
	 */
	class stopSpinning extends TimerTask {
		Panel curPanel;

		public stopSpinning(Panel mPanel) {
			curPanel = mPanel;
		}

		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {

					// Once this flag is false, the panel's flip listener finishes on the next
					// back-facing pass.
					curPanel.setSpinning(false);
					Timer timer = new Timer();
					timer.schedule(new incrimentScoreTimer(curPanel), 500);
				}
			});
		}
	}

	/**
	 * Fired after setLevel's intro flips; from here taps count and the time bonus clock runs.
	 */
	class startLevel extends TimerTask {
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					clickable = true;
					startTime = new Date().getTime();
				}
			});
		}
	}
	
	/**
	 * This is skipped if the activity is finishing, and waits for resume if paused. After the last level it shows the
	 * end screen instead of travelling on.
	 */
	class showLevelIntermission extends TimerTask {
		/**
		 * Shows the travel scene between levels; after the final level it ends the game instead.
		 */
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// A call that comes while paused but before the game ends is not lost:
					// intermissionSkipped lets onResume run it again.
					if (!activity.isFinishing() && gameinProgress) {
						// Levels run from 1 to randOrder.length; reaching the last one ends the
						// game.
						if (level < randOrder.length) {
						
							interludeMusicPlayer.start();
								
							fadeRelativeLayout.clearAnimation();
							
							
							//Show a slideshow intermission with the cowboy making his way to the next level
							//All the positions and points that the cowboy must travel between
							final float[] xPos = {0.075f,0.31f,0.56f,0.7625f,0.825f,0.6f,0.4f,0.13f,0.075f,0.32f,0.56f,0.8f};
							// xPos and yPos are screen fractions for twelve map points; the horse
							// travels from point level-1 to point level.
							final float[] yPos = {0.1f,0.12f,0.1f,0.18f,0.43f,0.48f,0.38f,0.38f,0.6f,0.73f,0.675f,0.7f};
							
							
							// Uses the left-facing image when the destination lies to the left of
							// the start.
							if((screenWidth * xPos[level]) < (screenWidth * xPos[level-1]))
								horseInnerLayout.setBackgroundResource(R.drawable.cowboy_horse_left);
							else
								horseInnerLayout.setBackgroundResource(R.drawable.cowboy_horse);
							
							// Travel takes 2.5 s after a 0.5 s pause, and fill-after keeps the
							// horse at its destination.
							TranslateAnimation horseAni = new TranslateAnimation(screenWidth * xPos[level-1],screenWidth * xPos[level],screenHeight * yPos[level-1],screenHeight * yPos[level]);
							horseAni.setStartOffset(500);
							horseAni.setFillAfter(true);
							horseAni.setDuration(2500);
							
							horseAni.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									horseInnerLayout.clearAnimation();
									
									Timer timer = new Timer();
									// The next level starts one second after arrival, about when
									// the zoom and fade below finish.
									timer.schedule(new nextLevel(), 1000);
									
									
									// Zooms the map three times about the destination point, read
									// as fractions of the cover's own size.
									ScaleAnimation zoomInAni = new ScaleAnimation(1,3,1,3,Animation.RELATIVE_TO_SELF,xPos[level],Animation.RELATIVE_TO_SELF,yPos[level]); //from small to large
									zoomInAni.setDuration(1000);
									zoomInAni.setInterpolator(new AccelerateInterpolator(2));
									
									coverRelativeLayout.clearAnimation();
									coverRelativeLayout.startAnimation(zoomInAni);
									
									AlphaAnimation ani1 = new AlphaAnimation(0,1);
									ani1.setDuration(1000);
									ani1.setInterpolator(new AccelerateInterpolator(5));
									fadeRelativeLayout.clearAnimation();
									fadeRelativeLayout.startAnimation(ani1);
									fadeRelativeLayout.setVisibility(View.VISIBLE);
									
								}
							});
							
							horseLayout.clearAnimation();
							horseLayout.startAnimation(horseAni);
							
							// Rocks the horse from -10 to 10 degrees about its bottom centre,
							// forever, until cleared on arrival.
							RotateAnimation horseInnerAni = new RotateAnimation(-10, 10,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,1.0f);
							horseInnerAni.setStartOffset(100);
							horseInnerAni.setDuration(200);
							horseInnerAni.setInterpolator(new AnticipateOvershootInterpolator(5));
							horseInnerAni.setRepeatCount(TranslateAnimation.INFINITE);
							horseInnerAni.setRepeatMode(Animation.REVERSE);
							
							horseInnerLayout.clearAnimation();
							horseInnerLayout.startAnimation(horseInnerAni);
													
							coverRelativeLayout.clearAnimation();
							// The cover is the intermission map; nextLevel hides it again.
							coverRelativeLayout.setVisibility(View.VISIBLE);

						}
						else
							endGame();
					}
					else if (!activity.isFinishing() && !gameEnded)
						intermissionSkipped = true;
				}
			});
		}
	}
	
	
////////////////////////////////////////////////////////////////////////
	/*
	 * Inner classes to implement certain tasks 
	 */

	
	class incrimentScoreTimer extends TimerTask {
	
	Panel curPanel;

	public incrimentScoreTimer(Panel mPanel) {
		curPanel = mPanel;
		}

		/**
		 * Shows the tick or cross and adds the points for one panel after its spin has stopped.
		 */
		public void run() {
			activity.runOnUiThread(new Runnable() {
			public void run() {
				incrimentScore(curPanel);
			}
		});
	}
}




}
