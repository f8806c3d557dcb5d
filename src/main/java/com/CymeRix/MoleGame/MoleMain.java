/*
 * Runs a tap-in-time rhythm game on one screen: a staff shows one bar of notes, a count-in bar of
 * metronome clicks plays, and the player taps on each sounded note of the next bar. A tap near a
 * note flings a mole and adds points, and a late, repeated or skipped tap costs one of five
 * hearts. setLevel builds one two-bar segment and schedules playNote, MoveBoy and nextLevelSegment
 * timers. They share startOfBarTime, divider, targetTimes, missPos and playsPerBar, and post their
 * view work through runOnUiThread. nextLevelSegment either starts the next row of the duration
 * table or calls moveHoles to scroll to the next section. The sections go from four to three to
 * two beats, then back to four at double tempo, then to the win screen.
 */
package com.CymeRix.MoleGame;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.GoogleServices;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.sightread.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MoleMain extends Activity {
	/**
	 * Each row is one bar of note durations for the four-beat section: 4 is a quarter note (one
	 * beat), 8 an eighth, 2 a half and 1 a whole, and a negative value is a rest of the same
	 * length. Every row adds up to four beats, for example {4,8,8,2} is 1 + 0.5 + 0.5 + 2.
	 * levelPos steps through the rows in order.
	 */
	public static final int[][] LEVELSFOURBEATSDURS = { {4,4,4,4},
														{4,4,8,8,4},
														{4,8,8,2},
														{4,-4,4,-4},
														{8,8,8,8,8,8,4},
														{2,8,8,-4},
														{4,-2,4},
														{8,8,8,8,2},
														{4,8,8,-4,4},
														{4,4,-4,4},
														{1}
														};
	/**
	 * Two-beat bars, with the same duration coding as the four-beat table, and every row adds up
	 * to two beats. Rows such as {-4,4} start with a rest, and setLevel then leaves the first note
	 * unaccented.
	 */
	public static final int[][] LEVELSTWOBEATSDURS = { {4,4},
														{4,-4},
														{-4,4},
														{8,8,8,8},
														{8,8,4},
														{4,8,8},
														{2},
														{8,8,-4},
														{8,-8,4},
														{4,8,-8},
														};
	/**
	 * Three-beat bars, with the same coding, and each row adds up to three beats, for example
	 * {-4,4,-8,8} is 1 + 1 + 0.5 + 0.5.
	 */
	public static final int[][] LEVELSTHREEBEATSDURS = { {4,4,4},
		 												{4,-4,4},
														{4,8,8,4},
														{8,8,4,-4},
														{2,8,8},
														{4,2},
														{8,8,-2},
														{4,8,-8,4},
														{-4,4,-8,8}
														};
	/**
	 * Number of hearts: setHealth keeps health between 0 and this value, and the heart row built
	 * in LayoutClick has this many images.
	 */
	private static final int maxHealth = 5;

	/**
	 * Milliseconds taken off every tap time in LayoutClick, together with the per-user
	 * customDelay, before the tap is compared with the target times.
	 */
	public static final int adjustmentDelay = 75;

	/**
	 * Gates tap scoring in LayoutClick. It becomes true when the opening run-in or a cloud pan
	 * ends, and false at the end of a section and on the end screens.
	 */
	private boolean touchable;

	private TextView metronomeTextView;
	private TextView debugTextView;
	private TextView scoreTextView;
	private TextView healthTextView;
	private RelativeLayout baseRelativeLayout;
	private RelativeLayout midRelativeLayout;
	private RelativeLayout foreRelativeLayout;
	/**
	 * Hole sprites for all three sections, built by drawLevel. moveHoles swaps their backgrounds
	 * while the scene scrolls and restores them when the scroll ends.
	 */
	private ArrayList<RelativeLayout> backMoleHoles;
	private ArrayList<RelativeLayout> foreMoleHoles;
	private ArrayList<RelativeLayout> fences;
	/**
	 * Eight mole views for the four-beat section: indexes 0 to 3 stand for the count-in beats and
	 * 4 to 7 for the play-bar beats. A list index equals the beat number counted from
	 * startOfBarTime in steps of divider. The three- and two-beat lists follow the same rule with
	 * six and four views.
	 */
	private ArrayList<RelativeLayout> moleLayoutsFour;
	/**
	 * Green strip added to midRelativeLayout after all moles, so it is drawn over their lower
	 * halves. LayoutClick brings it to the front again after adding each flying mole.
	 */
	private RelativeLayout grassCoverRelLayout;
	private ArrayList<RelativeLayout> moleLayoutsThree;
	private ArrayList<RelativeLayout> moleLayoutsTwo;
	private RelativeLayout backgroundRelativeLayout;
	private RelativeLayout boyRelativeLayout;
	private RelativeLayout backBackRelativeLayout;
	private RelativeLayout backMidRelativeLayout;
	private RelativeLayout backForeRelativeLayout;
	private RelativeLayout Cloud1InnerRelativeLayout;
	private RelativeLayout Cloud2InnerRelativeLayout;
	private RelativeLayout Cloud3InnerRelativeLayout;
	private RelativeLayout Cloud1RelativeLayout;
	private RelativeLayout Cloud2RelativeLayout;
	private RelativeLayout Cloud3RelativeLayout;
	private TextView centreText;
	/**
	 * Hit-mole views whose flight has ended. They are hidden, and nextLevelSegment removes them
	 * from midRelativeLayout when a section ends.
	 */
	private ArrayList<RelativeLayout> FlownMoles;
	private int level;
	private int health;
	private ImageView[] healthBar;
	private RelativeLayout clickableRelativeLayout;
	/**
	 * Row index into the duration table for the current beatsPerBar. nextLevelSegment advances it
	 * and resets it to 0 on a section change.
	 */
	private int levelPos;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Tempo in beats per minute. It starts at 70 and is doubled once, to 140, when the two-beat
	 * section first ends. At the next section end bpm is not below 100, so winScreen is shown
	 * instead.
	 */
	private int bpm;
	/**
	 * 4, 3 or 2. It picks the duration table, the staff (note1, note2 or note3) and the mole list
	 * everywhere in this class.
	 */
	private int beatsPerBar;
	private Note2 note1;
	private int score;
	/**
	 * Holds the index of every target that has been tapped at least once, whatever the accuracy.
	 * setLevel puts -2 first, so the list is never empty. playNote checks it to find a previous
	 * note that went untapped.
	 */
	private ArrayList<Integer> missPos;
	/**
	 * Extra tap latency in ms, read from the "MoleDelay" preference and taken off each tap time.
	 */
	private int customDelay;
	/**
	 * True while a run animation is playing on the boy. playNote skips its bob animation then, so
	 * the bob does not cut the run short.
	 */
	private boolean running;
	/**
	 * Once set, LayoutClick ignores all taps and back() closes the activity instead of ending the
	 * game.
	 */
	private boolean gameOver;
	/**
	 * Number of taps accepted in the current play bar, repeats on the same target included.
	 * nextLevelSegment compares it with targetTimes.size().
	 */
	private int playsPerBar;
	/**
	 * One entry per sounded note of the current bar: [0] is its absolute time in ms, [1] is 0
	 * until the first tap that picks it, then 1.
	 */
	private ArrayList<Long[]> targetTimes;
	/**
	 * Length of one beat in ms, worked out in setLevel as the two bars' total length over 2 ×
	 * beatsPerBar. Beat i of the segment starts at startOfBarTime + divider × i.
	 */
	private int divider;
	private Activity activity;
	private int textSize;
	/**
	 * Wall-clock ms when the current segment's count-in bar began. All beat and target times are
	 * offsets from it.
	 */
	private long startOfBarTime;
	private RelativeLayout exitLayout;
	private TextView exitText;
	private RelativeLayout playAgainLayout;
	private TextView playAgainText;
	private TextView gOTextView;
	private Thread gameThread;
	private int soundID;
	/**
	 * Cleared by gameover, winScreen and onPause. playNote, MoveBoy, nextLevelSegment and setLevel
	 * check it before doing anything, so clearing it stops the timer chain.
	 */
	private boolean gameInProgress;
	private Note2 note2;
	private Note2 note3;
	/**
	 * High score loaded from the "MoleHighScore" preference. A final score must be above it to be
	 * written back.
	 */
	private int topScore;
	/**
	 * Absolute offset in ms of every first tap on a target. It is created lazily on the first tap
	 * and only appended to in this class.
	 */
	private ArrayList<Integer> aveStats;
	/**
	 * Read from the "GooglePlay" preference. Every use of mGoogleApiClient here is guarded by it.
	 */
	private boolean connectToGoogle;
	/**
	 * Static, so it outlives one instance of the activity. It is rebuilt in onCreate only when
	 * connectToGoogle is set.
	 */
	private static GoogleApiClient mGoogleApiClient;
	private Thread playThread;

	/**
	 * Binds the views, reads the preferences (high score, Google flag, tap delay), sets the
	 * starting state of five hearts, four beats and 70 bpm, and sizes the layouts. It then starts
	 * the game at once through LayoutClick(null): with gameInProgress false that call takes the
	 * setup branch, which never touches its view argument.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mole_main);
		activity = this;

		metronomeTextView = (TextView)findViewById(R.id.metronomeTextView);
		debugTextView = (TextView)findViewById(R.id.debugTextView);
		gOTextView = (TextView)findViewById(R.id.gOTextView);
		scoreTextView = (TextView)findViewById(R.id.scoreTextView);
		healthTextView = (TextView)findViewById(R.id.healthTextView);
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		midRelativeLayout = (RelativeLayout) findViewById(R.id.midRelativeLayout);
		foreRelativeLayout = (RelativeLayout) findViewById(R.id.foreRelativeLayout);
		playAgainLayout = (RelativeLayout) findViewById(R.id.playAgainLayout);
		exitLayout = (RelativeLayout) findViewById(R.id.exitLayout);
		playAgainText = (TextView) findViewById(R.id.playAgainText);
		exitText = (TextView) findViewById(R.id.exitText);

		backgroundRelativeLayout = (RelativeLayout) findViewById(R.id.backgroundRelativeLayout);
		backBackRelativeLayout = (RelativeLayout) findViewById(R.id.backBackRelativeLayout);
		backMidRelativeLayout = (RelativeLayout) findViewById(R.id.backMidRelativeLayout);
		backForeRelativeLayout = (RelativeLayout) findViewById(R.id.backForeRelativeLayout);

		Cloud1InnerRelativeLayout = (RelativeLayout) findViewById(R.id.Cloud1InnerRelativeLayout);
		Cloud2InnerRelativeLayout = (RelativeLayout) findViewById(R.id.Cloud2InnerRelativeLayout);
		Cloud3InnerRelativeLayout = (RelativeLayout) findViewById(R.id.Cloud3InnerRelativeLayout);

		Cloud1RelativeLayout = (RelativeLayout) findViewById(R.id.Cloud1RelativeLayout);
		Cloud2RelativeLayout = (RelativeLayout) findViewById(R.id.Cloud2RelativeLayout);
		Cloud3RelativeLayout = (RelativeLayout) findViewById(R.id.Cloud3RelativeLayout);

		centreText = (TextView)findViewById(R.id.centreText);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
			    "fonts/BerlinSansFBDemiBold.ttf");
		centreText.setTypeface(myTypeface);

		clickableRelativeLayout = (RelativeLayout) findViewById(R.id.clickableRelativeLayout);
		boyRelativeLayout = (RelativeLayout) findViewById(R.id.boyRelativeLayout);

		SharedPreferences UsersSettings = activity.getSharedPreferences("UserPrefs", 0);

		topScore = UsersSettings.getInt("MoleHighScore", 0);

		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    screenHeight = displaymetrics.heightPixels;
	    screenWidth = displaymetrics.widthPixels;

	    // Used both as a text size in sp and as a pixel margin. A 1920 px high screen gives 48.
	    textSize = screenHeight / 40;

	    FlownMoles = new ArrayList<RelativeLayout>();

	    level = 0;
	    health = maxHealth;
	    healthBar = new ImageView[maxHealth];
	    levelPos = 0;

	    bpm = 70;
	    beatsPerBar = 4;

	    score = 0;
	    touchable = false;

	    // Must exist before the first segment ends, since nextLevelSegment iterates it.
	    usedTextViews = new ArrayList<TextView>();

	    running = false;

	    // Replaced again by setLevel for each segment. This first list only keeps the field
	    // non-null until then.
	    missPos = new ArrayList<Integer>();

	    gameOver = false;

	    playsPerBar = 0;

	    SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
	     connectToGoogle = settings.getBoolean("GooglePlay", false);
	     if (connectToGoogle) {
		     // Both callback slots get their own GoogleServices instance. The client is also
		     // handed to GoogleServices so code there can use the same connection.
		     mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(new GoogleServices(activity,-1))
				.addOnConnectionFailedListener(new GoogleServices(activity,-1))
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
		     GoogleServices.setGoogleApiClient(mGoogleApiClient);
	     }

	    customDelay = settings.getInt("MoleDelay", 0);

		// Makes the hardware volume keys change the music stream that the game sounds play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setLayouts();

		LayoutClick(null);
	}
    /**
     * Connects to Google Play games on every resume, but only when the preference turned it on in
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (connectToGoogle) {
        	mGoogleApiClient.connect();
        }
    }

    /**
     * Leaving the screen in mid-game ends the run: clearing gameInProgress makes every pending
     * timer task do nothing, and the activity finishes. Once a game has ended, a pause leaves the
     * activity open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (gameInProgress) {
        	gameInProgress = false;
            if (connectToGoogle) {
            	mGoogleApiClient.disconnect();
            }
            finish();
        }
    }

	/**
	 * Sizes the fixed parts of the screen from the display size: the three staff panels, the
	 * parallax layer, the cloud pages, the game-over text, the score and the end-screen buttons.
	 * It must run after the views are bound in onCreate.
	 */
	private void setLayouts() {
		// Staff panel is two thirds of the width and two fifths of the height. On 1080×1920 that
		// is 720×768, with a left margin of 180 to centre it and a top margin of 96 (5%).
		int viewWidth = (int) Math.round(screenWidth / 1.5);
		int viewHeight = (int) Math.round((double)screenHeight / 2.5);
		LayoutParams noteParams = new LayoutParams(viewWidth, viewHeight);

		noteParams.setMargins((screenWidth - viewWidth) / 2, (int) Math.round((double)screenHeight * 0.05), 0, 0);

		// One eighth wider than the screen, which matches the largest pan of screenWidth/8 applied
		// to this layer in nextLevelSegment, so the layer still covers the screen at full pan.
		FrameLayout.LayoutParams backMidLayoutParams = new FrameLayout.LayoutParams(
				(int) Math.round(screenWidth * 1.125),
				screenHeight);
			backMidRelativeLayout.setLayoutParams(backMidLayoutParams);

		FrameLayout.LayoutParams backForeLayoutParams = new FrameLayout.LayoutParams(
				Math.round(screenWidth * 1),
				screenHeight);
		backForeRelativeLayout.setLayoutParams(backForeLayoutParams);

		// Three screen-sized cloud pages chained left to right with RIGHT_OF. Moving their
		// container by -screenWidth per step brings the next page, and the staff it holds, into
		// view.
		RelativeLayout.LayoutParams Cloud1LayoutParams = new RelativeLayout.LayoutParams(
				screenWidth,
				screenHeight);
			Cloud1RelativeLayout.setLayoutParams(Cloud1LayoutParams);

			RelativeLayout.LayoutParams Cloud2LayoutParams = new RelativeLayout.LayoutParams(
					screenWidth,
					screenHeight);
				Cloud2LayoutParams.addRule(RelativeLayout.RIGHT_OF, Cloud1RelativeLayout.getId());
				Cloud2RelativeLayout.setLayoutParams(Cloud2LayoutParams);

				RelativeLayout.LayoutParams Cloud3LayoutParams = new RelativeLayout.LayoutParams(
						screenWidth,
						screenHeight);
					Cloud3LayoutParams.addRule(RelativeLayout.RIGHT_OF, Cloud2RelativeLayout.getId());
					Cloud3RelativeLayout.setLayoutParams(Cloud3LayoutParams);

		// A single LayoutParams object is shared by the three staff panels and the game-over text,
		// so all four sit in the same centred box.
		Cloud1InnerRelativeLayout.setLayoutParams(noteParams);
		Cloud2InnerRelativeLayout.setLayoutParams(noteParams);
		Cloud3InnerRelativeLayout.setLayoutParams(noteParams);

		gOTextView.setLayoutParams(noteParams);
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the game-over text is a quarter of the panel
		// height in sp.
		gOTextView.setTextSize(2,viewHeight / 4);

		int textSize = screenHeight / 40;
		RelativeLayout.LayoutParams scoreLayoutParams = (RelativeLayout.LayoutParams) scoreTextView.getLayoutParams();
		scoreLayoutParams.setMargins(0, textSize, textSize, 0);
		scoreTextView.setLayoutParams(scoreLayoutParams);
		scoreTextView.setTextSize(2,textSize);

		RelativeLayout.LayoutParams playAgainLayoutParam = (RelativeLayout.LayoutParams)playAgainLayout.getLayoutParams();
		playAgainLayoutParam.height = textSize*4;
		playAgainLayoutParam.width = screenWidth;
		playAgainLayout.setLayoutParams(playAgainLayoutParam);

		RelativeLayout.LayoutParams exitLayoutParam = (RelativeLayout.LayoutParams)exitLayout.getLayoutParams();
		exitLayoutParam.height = textSize*4;
		exitLayoutParam.width = screenWidth;
		exitLayout.setLayoutParams(exitLayoutParam);

		playAgainText.setTextSize(2, textSize);
		exitText.setTextSize(2, textSize);

		// The end-screen buttons start hidden and unclickable. winScreen and gameover fade them in
		// and only make them clickable when each fade ends.
		playAgainLayout.setVisibility(View.INVISIBLE);
		exitLayout.setVisibility(View.INVISIBLE);

		playAgainLayout.setClickable(false);
		exitLayout.setClickable(false);

	}

	/**
	 * Builds one segment: a count-in bar of beatsPerBar quarter beats followed by one play bar
	 * taken from the current row. It redraws the staff and resets the per-bar state. It schedules
	 * playNote for each count-in beat and each sounded note, MoveBoy before each play-bar beat,
	 * and nextLevelSegment at the end of both bars. It touches views, so callers run it on the UI
	 * thread: the run-in listener in LayoutClick, nextLevelSegment and setNextLevelSegment.
	 * Nothing happens unless gameInProgress is set.
	 */
	private void setLevel() {
		try {
			if (gameInProgress) {

			int[][] arrayToUse = LEVELSFOURBEATSDURS;
			Note2 note1 = this.note1;

			switch (beatsPerBar) {
				case 2:
					arrayToUse = LEVELSTWOBEATSDURS;
					note1 = note3;
					break;
				case 3:
					arrayToUse = LEVELSTHREEBEATSDURS;
					note1 = note2;
					break;
				case 4:
					arrayToUse = LEVELSFOURBEATSDURS;
					note1 = this.note1;
					break;
			}

			// The -2 entry keeps missPos non-empty before any tap. It never equals a real target
			// index, so it cannot hide a skipped note.
			missPos = new ArrayList<Integer>();
			missPos.add(-2);

		    debugTextView.setText("");

			// Anchor for every time in this segment: count-in beats, targets and the beat windows
			// used by taps, playNote and MoveBoy.
			startOfBarTime = new Date().getTime();

			int delayI = 0;

			// Length of a whole note in ms. The integer division runs first: at 70 bpm 60000/70 =
			// 857, times 4 gives 3428; at 140 bpm it gives 428 × 4 = 1712.
			int bar = 60000 / bpm * 4;

			playsPerBar = 0;

			ArrayList<Integer> noteNums = new ArrayList<Integer>();
			ArrayList<Integer> noteDurs = new ArrayList<Integer>();

			ArrayList<Long> playTimes = new ArrayList<Long>();
			Long[] upTimes = new Long[2];

			targetTimes = new ArrayList<Long[]>();

			// time signature marker
			switch (beatsPerBar) {
				case 2:
					// The marker code goes first in both arrays passed to Note2. LayoutClick's
					// note search starts at index 1 to skip it.
					noteNums.add(-24);
					noteDurs.add(-24);
					break;
				case 3:
					noteNums.add(-34);
					noteDurs.add(-34);
					break;
				case 4:
					noteNums.add(-44);
					noteDurs.add(-44);
					break;
				default:
					noteNums.add(-44);
					noteDurs.add(-44);
					break;
			}

			// count-in bar
			for (int y = 0; y < beatsPerBar; y++) {
				// Count-in beats are quarter notes, bar/4, which is 857 ms at 70 bpm, so the
				// count-in of 4/4 lasts 3428 ms.
				int wDelay = Math.abs(bar / 4);

				if (y == 0) {
					// The first count-in click is accented: its time is matched against upTimes
					// when the beats are scheduled.
					upTimes[0] = startOfBarTime + delayI;
				}

				playTimes.add(startOfBarTime + delayI);

				delayI = delayI + wDelay;
			}

			int pos = 0;
			int wDelay;

			// Each duration advances the clock by bar/|duration|, for example an eighth at 70 bpm
			// is 3428/8 = 428 ms. A rest advances it too but adds no sound time and no target.
			for (int durInt : arrayToUse[levelPos]) {

				wDelay = Math.abs(bar / durInt);

				if (durInt > 0) {
					long useTime = startOfBarTime + delayI;

					if (pos == 0) {
						// The first entry of the row is the second accented beat. When that entry
						// is a rest the slot holds 0, which no sound time matches, so no note of
						// the bar gets the accent.
						upTimes[1] = useTime;
					}
					playTimes.add(useTime);
					// Each target starts untapped (flag 0). LayoutClick sets the flag to 1 on the
					// first tap that picks it.
					targetTimes.add(new Long[] {useTime,0l});

					noteNums.add(49);
					noteDurs.add(durInt);
				}
				else {
					// negative durations are rests
					if (pos == 0) {
						upTimes[1] = 0L;
					}
					noteNums.add(-4);
					noteDurs.add(Math.abs(durInt));
				}

				pos++;

				delayI = delayI + wDelay;
			}

			// Worked example: the row {4,4,4,4} at 70 bpm gives 4 × 857 count-in plus 4 × 857 play
			// = 6856 ms, and 6856 / 8 = 857, one beat.
			divider = delayI / (beatsPerBar * 2);

			// Note2 takes plain int arrays, so the boxed lists are copied into them index by
			// index.
			int[] noteNumsAr = new int[noteNums.size()];
			int[] noteDursAr = new int[noteDurs.size()];

			for (int i = 0; i < noteNumsAr.length;i++) {
				noteNumsAr[i] = noteNums.get(i);
				noteDursAr[i] = noteDurs.get(i);
			}
			// Creates the three staves if they are missing. Otherwise the staff for the current
			// signature gets this row and the switch resets some of the others to plain quarter
			// notes: two beats resets note2, three beats resets note1, four beats resets note2 and
			// note3.
			if (this.note1 == null) {
				this.note1 = new Note2(activity,Cloud1InnerRelativeLayout, noteNumsAr, noteDursAr, Color.BLACK,0);
				this.note2 = new Note2(activity,Cloud2InnerRelativeLayout, new int[] {-34,49,49,49}, new int[] {-34,4,4,4}, Color.BLACK,0);
				this.note3 = new Note2(activity,Cloud3InnerRelativeLayout, new int[] {-24,49,49}, new int[] {-24,4,4}, Color.BLACK,0);
			}

			else {
				new Random();

				switch (beatsPerBar) {
					case 2:
						this.note3.showNotes(noteNumsAr,noteDursAr,0);
						this.note2.showNotes(new int[] {-34,49,49,49}, new int[] {-34,4,4,4}, 0);
						break;
					case 3:
						this.note1.showNotes(new int[] {-44,49,49,49,49}, new int[] {-44,4,4,4,4}, 0);
						this.note2.showNotes(noteNumsAr,noteDursAr,0);
						break;
					case 4:
						this.note1.showNotes(noteNumsAr,noteDursAr,0);
						this.note2.showNotes(new int[] {-34,49,49,49}, new int[] {-34,4,4,4}, 0);
						this.note3.showNotes(new int[] {-24,49,49}, new int[] {-24,4,4}, 0);
				}

			}

			// Time already spent building this segment, measured before the timers are scheduled.
			long timeOffset = new Date().getTime() - startOfBarTime;

			if (delayI < 0) {delayI = 1;}
			for (int i = 0; i < playTimes.size();i++) {
				long wTime = playTimes.get(i);
				// This works out to the note's offset in the bar minus the time that has passed
				// since timeOffset was taken. Each beat therefore fires that offset after that
				// moment, whatever time the loop itself takes. A negative result is raised to 1 ms
				// so the Timer accepts it.
				long useDelay = wTime - new Date().getTime() + timeOffset;

				if (useDelay < 0) {useDelay = 1;}
				Timer timer = new Timer();

				try {
				// The accent flag is true for the first count-in click and the first played note.
				// The position is i - beatsPerBar, so in 4/4 the count-in clicks get -4 to -1 and
				// the sounded notes get 0, 1, 2 and so on, the indexes of targetTimes.
				timer.schedule(new playNote(delayI,( (upTimes[0] == wTime || upTimes[1] == wTime) ? true : false) , i - (beatsPerBar)), useDelay);

				} catch (Exception ex) {
					Toast.makeText(activity, "Error s: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
					// If building or scheduling the task throws, the beat is scheduled again
					// without the accent, so the click still sounds.
					timer.schedule(new playNote(delayI,false , i - (beatsPerBar)), useDelay);

				}

			}

			                    // playTimes[p] + beatsPerBar × wDelay is the p-th beat of the play
			                    // bar. Firing 200 ms early pairs with the 201 ms look-ahead in
			                    // MoveBoy, so the boy reaches the mole as its beat starts.
			                    wDelay = Math.abs(bar / 4);
								for (int p = 0; p < beatsPerBar; p++) {

			                        long useDelay = playTimes.get(p) + (beatsPerBar * wDelay) - new Date().getTime() + timeOffset;

			                        Timer timer = new Timer();
			                        timer.schedule(new MoveBoy(), useDelay - 200);
								}

			Timer timer = new Timer();
			// Fires once both bars have passed (delayI ms) to settle the bar and choose the next
			// one.
			timer.schedule(new nextLevelSegment(), delayI);

			}

		} catch (Exception ex) {

			Toast.makeText(activity, "Error 1: " + ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Ends a finished run: it stops taps and the timer chain, starts the JumpBoy loop after 500
	 * ms, and pops "You Win!" over the staff area. It fades in the final score after 1 s and the
	 * buttons after 2.5 s and 3 s, and stores a new high score.
	 */
	private void winScreen() {
		gameOver = true;
		gameInProgress = false;
		touchable = false;
		Timer timer5 = new Timer();
		timer5.schedule(new JumpBoy(),500);

		RelativeLayout.LayoutParams centreParams = new RelativeLayout.LayoutParams(
				screenWidth,(int) Math.round((double)screenHeight / 2.5));
		centreParams.setMargins(0, (int) Math.round((double)screenHeight * 0.05), 0, 0);
		centreText.setLayoutParams(centreParams);
		centreText.setText("You Win!");
		Animation popAni = AnimationUtils.loadAnimation(activity, R.anim.popy_text_stay);
		centreText.clearAnimation();
		centreText.startAnimation(popAni);

		// Moves the score from its corner to just below the centre text, at two fifths of the
		// screen height.
		RelativeLayout.LayoutParams scoreLayoutParams = new RelativeLayout.LayoutParams(
				screenWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
		scoreLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		scoreLayoutParams.setMargins(0, (int) Math.round((double)screenHeight / 2.5), 0, 0);

		scoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		scoreTextView.setLayoutParams(scoreLayoutParams);
		scoreTextView.setText("Final Score: " + score);

		Animation fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_animation);
		fadeAnimation.setStartOffset(1000);
		scoreTextView.clearAnimation();
		scoreTextView.startAnimation(fadeAnimation);

		Cloud1InnerRelativeLayout.setVisibility(View.INVISIBLE);
		Cloud2InnerRelativeLayout.setVisibility(View.INVISIBLE);
		Cloud3InnerRelativeLayout.setVisibility(View.INVISIBLE);

		Animation againFadeInAni = AnimationUtils.loadAnimation(activity, R.anim.fade_in_animation);
		againFadeInAni.setStartOffset(2500);
		againFadeInAni.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				playAgainLayout.setClickable(true);
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
			}
		});

		playAgainLayout.clearAnimation();
		playAgainLayout.startAnimation(againFadeInAni);

		Animation exitFadeInAni = AnimationUtils.loadAnimation(activity, R.anim.fade_in_animation);
		exitFadeInAni.setStartOffset(3000);
		exitFadeInAni.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				exitLayout.setClickable(true);
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
			}
		});
		exitLayout.clearAnimation();
		exitLayout.startAnimation(exitFadeInAni);

		// Only a score above the stored high score replaces it. The same happens in gameover().
		if (score > topScore) {
			SharedPreferences UsersSettings = activity.getSharedPreferences("UserPrefs", 0);
			Editor editor = UsersSettings.edit();
			editor.putInt("MoleHighScore", score);
			editor.commit();
			if (connectToGoogle) {
				if (mGoogleApiClient.isConnected()) {
				// Submits to the leaderboard only while the client is connected. The confirmation
				// toast is posted to the UI thread.
				Games.Leaderboards.submitScore(mGoogleApiClient, "YOUR_LEADERBOARD_ID", score);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Score submitted to Google Play.", Toast.LENGTH_SHORT).show();}
				});
			}
			}
		}
	}

	/**
	 * "+N" score labels whose animation has ended. nextLevelSegment removes them from
	 * clickableRelativeLayout at each section change.
	 */
	private ArrayList<TextView> usedTextViews;

	/**
	 * Runs a section change: beatsPerBar metronome clicks one beat apart (the first accented) play
	 * while the holes, the parallax layer and, if given, the boy animate. setNextLevelSegment is
	 * scheduled for the end of the clicks. Example at 140 bpm with four beats: 60000/140 = 428,
	 * clicks at 0, 428, 856 and 1284 ms, and setLevel at 1712 ms. It does nothing once
	 * gameInProgress is cleared.
	 */
	private void moveHoles(Animation Ani, Animation backMidAni,Animation boyAni) {
		if (gameInProgress) {

			int bar = 60000 / bpm;
			int beatsPerBar2 = beatsPerBar;
			int delayI = 0;

			// one bar of beats while the scene scrolls
			for (int x = 0; x < beatsPerBar2;x++) {

				final long useDelay = delayI;

				Timer timer = new Timer();

				try {
				 if (x == 0) {
					 // A negative time span tells playNote to play the sound and bob the boy only,
					 // without touching moles or targets.
					 timer.schedule(new playNote(-1, true, -1), useDelay);

				 }
				 else {
					 timer.schedule(new playNote(-1, false, -1), useDelay);
				 }
				} catch (Exception ex) {
					Toast.makeText(activity, "Error s2: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
					timer.schedule(new playNote(-1, false, -1), useDelay);

				}

				delayI = delayI + bar;

				}

			Timer timer2 = new Timer();
			timer2.schedule(new setNextLevelSegment(), delayI);

			// The hole layers take the parallax animation's duration so both finish together.
			// Callers pass a duration worked out from bpm, for example 1700 ms at 140 bpm, which
			// overrides the duration loaded from the resource.
			Ani.setDuration(backMidAni.getDuration());

			Ani.setAnimationListener(new AnimationListener() {

				public void onAnimationEnd(Animation arg0) {
					// Once the scroll ends the normal back and front hill sprites come back.
					for(Iterator<RelativeLayout> bMolei = backMoleHoles.iterator(); bMolei.hasNext();) {
						RelativeLayout thi = bMolei.next();
							thi.setBackgroundResource(R.drawable.mole_hill_back);
						}
					for(Iterator<RelativeLayout> fMolei = foreMoleHoles.iterator(); fMolei.hasNext();) {
						RelativeLayout thi = fMolei.next();
							thi.setBackgroundResource(R.drawable.mole_hill_front);
						}

				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationStart(Animation arg0) {
				}

			});
			// During the scroll the back holes are blank and the front holes use the full-hill
			// sprite.
			for(Iterator<RelativeLayout> bMolei = backMoleHoles.iterator(); bMolei.hasNext();) {
				RelativeLayout thi = bMolei.next();
					thi.setBackgroundResource(0);
				}
			for(Iterator<RelativeLayout> fMolei = foreMoleHoles.iterator(); fMolei.hasNext();) {
				RelativeLayout thi = fMolei.next();
					thi.setBackgroundResource(R.drawable.mole_hill_front_full);
				}
			baseRelativeLayout.requestLayout();
			foreRelativeLayout.requestLayout();
			baseRelativeLayout.clearAnimation();
			foreRelativeLayout.clearAnimation();
			// setAnimation starts the animation on the next draw, hence the invalidate calls. The
			// same object is set on both hole layers so they move as one.
			baseRelativeLayout.setAnimation(Ani);
			foreRelativeLayout.setAnimation(Ani);
			baseRelativeLayout.invalidate();
			foreRelativeLayout.invalidate();

			backMidRelativeLayout.requestLayout();
			backMidRelativeLayout.clearAnimation();
			backMidRelativeLayout.setAnimation(backMidAni);
			backMidRelativeLayout.invalidate();

			if (boyAni != null) {
				// fillAfter keeps the boy where his move ends until a listener sets his real
				// margins.
				boyAni.setFillAfter(true);
				boyRelativeLayout.requestLayout();
				boyRelativeLayout.clearAnimation();
				boyRelativeLayout.setAnimation(boyAni);
				boyRelativeLayout.invalidate();
			}
		}
	}

    /**
     * Has two roles. The first call, from onCreate, sets up the board, staves, hearts and the
     * boy's run-in, which then starts the first segment. Later calls are taps, scored only while
     * touchable is set and the game is not over. A tap is matched to the nearest target, graded by
     * its distance in ms, and then either flings that beat's mole with a "+N" label or shows
     * "Miss" and costs a heart.
     */
    public void LayoutClick(View view) {

    	if (!gameOver) {

	    	if (!gameInProgress) {
	    		scoreTextView.setText(String.valueOf(score));
	    		level = level + 1;
	    		// drawLevel must run before the staves and the run-in, because the boy's start
	    		// position comes from the mole layouts it creates.
	    		drawLevel();
	    		gameInProgress = true;

	    		 // New staves with plain quarter notes for four, three and two beats, one on each
	    		 // cloud page.
	    		 note1 = new Note2(activity,Cloud1InnerRelativeLayout, new int[] {-44,49,49,49,49}, new int[] {-44,4,4,4,4}, Color.BLACK,0);
	    		 note2 = new Note2(activity,Cloud2InnerRelativeLayout, new int[] {-34,49,49,49}, new int[] {-34,4,4,4}, Color.BLACK,0);
	    		 note3 = new Note2(activity,Cloud3InnerRelativeLayout, new int[] {-24,49,49}, new int[] {-24,4,4}, Color.BLACK,0);

	    		  // The boy runs in from one screen width to the left over 2 s. When the run ends,
	    		  // taps open and setLevel starts the first segment.
	    		  TranslateAnimation showHole = new TranslateAnimation(screenWidth * -1, 0,0,0);
	              showHole.setDuration(2000);

	              showHole.setAnimationListener(new AnimationListener() {
	            	  public void onAnimationEnd(Animation arg0) {
	            		  running = false;
	            		  touchable = true;
	            		  if (!gameOver) {
	            			  boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
	            		  }
	            		  setLevel();
	            	  }
	            	  public void onAnimationRepeat(Animation arg0) {
	            	  }
	            	  public void onAnimationStart(Animation arg0) {
	            		  running = true;
	            		  if (!gameOver) {
		            		boyRelativeLayout.setBackgroundResource(R.anim.mole_boy_run_frames);
		            		  AnimationDrawable frameAnimation =
		            		      (AnimationDrawable) boyRelativeLayout.getBackground();
		            		  frameAnimation.start();
	            		  }
	            	  }
	              });

		        boyRelativeLayout.clearAnimation();
	    		boyRelativeLayout.startAnimation(showHole);

	    		// Hearts are a twentieth of the screen wide. On a 1080 px screen they are 54×46,
	    		// set 23 + p×54 px from the left and 46 px from the top.
	    		for (int p = 0; p < maxHealth;p++) {
	       		   ImageView note = new ImageView(activity);
	       		    note.setImageResource(R.drawable.mole_heart);
	       		    int heartSize = screenWidth / 20;
	       		    int heartSizeY = (int) Math.round(heartSize * 0.86);
	       		    LayoutParams boxParams = new LayoutParams(heartSize, heartSizeY);
	       		    boxParams.setMargins((heartSizeY / 2) + (p * heartSize), heartSizeY, 0, 0);

	       		    clickableRelativeLayout.addView(note, boxParams);
	       		    healthBar[p] = note;
	    			}

	    		}
	    	else if (touchable) {
	    		// The tap is moved back in time by the fixed 75 ms plus the user's delay, so a tap
	    		// at T with customDelay 0 is judged as T - 75.
	    		long clickTime = new Date().getTime() - adjustmentDelay;
	    		clickTime = clickTime - customDelay;
	    		Animation boyAni = AnimationUtils.loadAnimation(activity, R.anim.mole_boy_kick_animation);
	        	boyAni.setAnimationListener(new AnimationListener() {
	        		public void onAnimationEnd(Animation arg0) {
	        			if (!gameOver) {
	        				boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
	        			}
	        	    }
	        		public void onAnimationRepeat(Animation arg0) {
	        	    }
	        		public void onAnimationStart(Animation arg0) {
	        			if (!gameOver) {
		        			boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_kick);
	        			}
	        		}
	        	});
	    		// setAnimation only attaches the kick. It runs on the boy's next draw unless
	    		// another animation replaces it first.
	    		boyRelativeLayout.setAnimation(boyAni);

	        	// Taps count only from 400 ms before the play bar starts. At 70 bpm in 4/4 the
	        	// play bar starts 3428 ms after startOfBarTime, so taps after 3028 ms are scored
	        	// and earlier ones get "Not yet!".
	        	if (clickTime > (startOfBarTime + (divider * beatsPerBar)) - 400) {

	        	playsPerBar++;

	        	final RelativeLayout.LayoutParams boyLayoutParams = (RelativeLayout.LayoutParams) boyRelativeLayout.getLayoutParams();

	        	int lowestDif = Integer.MAX_VALUE;
	        	long closestTime = 0;
	        	int closestTimePos = -1;

	        	// find the target beat closest to the tap
	        	for (int y = 0; y < targetTimes.size();y++) {

	        		int thisDif = (int) Math.abs(targetTimes.get(y)[0] - clickTime);

	        		if (thisDif < lowestDif) {
	        			lowestDif = thisDif;
	        			closestTime = (long) targetTimes.get(y)[0];
	        			thisDif = (int) (targetTimes.get(y)[0] - clickTime);
	        			closestTimePos = y;
	        		}

	        	}

	        	// Only the first tap that picks a target is scored. A second tap nearest the same
	        	// target goes to the branch below that shows a miss and costs a heart.
	        	if (targetTimes.get(closestTimePos)[1] == 0) {

	        		targetTimes.get(closestTimePos)[1] = 1l;

	        		int thisDif = lowestDif;
	        		if (thisDif < 0) {thisDif *= -1;}

	        		// Every first tap on a target is recorded here, however inaccurate, so
	        		// playNote does not also charge for it as a skipped note.
	        		missPos.add(closestTimePos);

	        		if (aveStats == null) {aveStats = new ArrayList<Integer>();}

	        		aveStats.add(thisDif);

	        		// Points fall off by 5 per ms from 1000 at a perfect tap: 30 ms away gives
	        		// (200 - 30) × 5 = 850. At 200 ms or more there are no points.
	        		if (lowestDif < 200) {

	        			score += (200 - lowestDif) * 5;
	                	scoreTextView.setText(String.valueOf(score));

	                	missPos.add(closestTimePos);
	        		}

	                	int distance = 0;

	                	// Grade 4 under 50 ms, 3 under 100, 2 under 150, 1 under 200, and 0
	                	// otherwise. The grade picks the progress icon, the mole's flight and the
	                	// label colour.
	                	if (lowestDif < 50) {
	                		distance = 4;
	                	}
	                	else if (lowestDif < 100) {
	                		distance = 3;
	                	}
	                	else if (lowestDif < 150) {
	                		distance = 2;
	                	}
	                	else if (lowestDif < 200) {
	                		distance = 1;
	                	}

	                	int positionThing = closestTimePos;

	                	int notePos = -1;

	                	Note2 noteToUse = note1;
	                	ArrayList<RelativeLayout> moleLayouts = moleLayoutsFour;

	                	switch (beatsPerBar) {
	            			case 2:
	            				noteToUse = note3;
	                        	moleLayouts = moleLayoutsTwo;
	            				break;
	            			case 3:
	            				noteToUse = note2;
	                        	moleLayouts = moleLayoutsThree;
	            				break;
	            			case 4:
	            				noteToUse = note1;
	            				moleLayouts = moleLayoutsFour;
	            				break;
	            		}

	                	int[] notes = noteToUse.getNoteArray();

	                	// Turns the target index into a staff position by counting only positive
	                	// note codes from index 1, which skips the marker. For {-44,49,-4,49},
	                	// target 1 is at position 3.
	                	for (int z = 1; z <= notes.length; z++) {
	                		if (notes[z] > 0) {
	                			if (positionThing == 0) {notePos = z;break;}
	                			else {positionThing--;}
	                		}
	                	}
	                	noteToUse.drawProgressIcon(notePos, distance);

	                	if (moleLayouts != null) {

	                	RelativeLayout them = moleLayouts.get(0);

	                	try {
	                		// Picks the mole for the beat that holds the target time. For a 4/4
	                		// first target at startOfBarTime + 3428 with divider 857, i = 4 is the
	                		// first match, giving the first play-bar mole.
	                		for (int i = beatsPerBar * 2 - 1; i > 0; i--) {
	                    		if (closestTime >= startOfBarTime + (divider * i)) {
	                    			them = moleLayouts.get(i);
	                    			break;
	                    		}

	                    	}
	                	} catch (Exception ex) {
	            			Toast.makeText(activity, "Error 4: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
	            			them = moleLayouts.get(moleLayouts.size() - 1);

	            		}

	                	final LayoutParams moleLayoutParams = (RelativeLayout.LayoutParams) them.getLayoutParams();

	            		// If the boy is not already under that mole (left margin equal to the
	            		// mole's left margin minus a third of its width), he jumps there at once
	            		// and plays a fresh kick.
	            		if (moleLayoutParams.leftMargin - (moleLayoutParams.width / 3) - boyLayoutParams.leftMargin != 0) {

	            			boyLayoutParams.setMargins(moleLayoutParams.leftMargin - (moleLayoutParams.width / 3), 0, 0, boyLayoutParams.bottomMargin);
	            			boyRelativeLayout.setLayoutParams(boyLayoutParams);

	            			Animation boyAni2 = AnimationUtils.loadAnimation(activity, R.anim.mole_boy_kick_animation);
	    		        	boyAni2.setAnimationListener(new AnimationListener() {
	    		        		public void onAnimationEnd(Animation arg0) {
	    		        			if (!gameOver) {
	    		        				boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
	    		        				boyRelativeLayout.clearAnimation();
	    	        			}
	    		        	    }
	    		        		public void onAnimationRepeat(Animation arg0) {
	    		        	    }
	    		        		public void onAnimationStart(Animation arg0) {
	    		        			if (!gameOver) {
	    			        			boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_kick);
	    		        			}
	    		        		}
	    		        	});
	    		    		boyRelativeLayout.clearAnimation();
	    		    		boyRelativeLayout.startAnimation(boyAni2);

	                	}

	                	if (lowestDif < 200) {

	                	final RelativeLayout.LayoutParams prams = (RelativeLayout.LayoutParams) them.getLayoutParams();

	                	// The flying mole is narrower than the slot, 0.613 of its height, and is
	                	// set one mole height above the slot's own bottom margin, so it starts
	                	// above the hole.
	                	int wid = (int) Math.round(prams.height * 0.613);

	            		final RelativeLayout moleHitLayout = new RelativeLayout(activity);
	            		final LayoutParams layoutParams = new RelativeLayout.LayoutParams(wid, prams.height);
	            		moleHitLayout.setBackgroundResource(R.drawable.mole_hit);
	            		layoutParams.setMargins(prams.leftMargin, prams.topMargin, prams.rightMargin, prams.bottomMargin + prams.height);
	            		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            		them.clearAnimation();
	            		midRelativeLayout.addView(moleHitLayout,layoutParams);

	            		// The grass strip and the front holes are brought above the new mole so it
	            		// seems to come out from behind them.
	            		grassCoverRelLayout.bringToFront();
	            		for(Iterator<RelativeLayout> fMolei = foreMoleHoles.iterator(); fMolei.hasNext();) {
	    					RelativeLayout thi = fMolei.next();
	    					thi.bringToFront();
	    				}

	            		final AnimationSet aniSet = new AnimationSet(false);
	                	aniSet.setFillAfter(true);

	                	final int distance3 = distance;

	                	// the better the timing, the further the mole flies
	                	switch (distance) {
	                		// Grade 4 shrinks to 2% over 500 ms while rising 2.5 mole heights, so
	                		// the mole vanishes upwards. Grades 3 and 2 rise less or for less time
	                		// and then fall from about the midpoint. Grade 1 only shrinks to 70%,
	                		// rises one height and drops back 0.75.
	                		case 4:
	                			ScaleAnimation popUpAni = new ScaleAnimation(1, 0.02f, 1, 0.02f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	                			popUpAni.setDuration(500);
	            		    	aniSet.addAnimation(popUpAni);

	            		    	TranslateAnimation fallAni = new TranslateAnimation(0,0,0, (int) Math.round(them.getHeight() * -2.5));
	            		    	fallAni.setDuration(500);
	            		    	fallAni.setInterpolator(new DecelerateInterpolator(2));
	            		    	aniSet.addAnimation(fallAni);
	            		    	break;
	                		case 3:
	                			popUpAni = new ScaleAnimation(1, 0.02f, 1, 0.02f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	            		    	popUpAni.setDuration(1000);
	            		    	aniSet.addAnimation(popUpAni);

	            		    	fallAni = new TranslateAnimation(0,0,0, (int) Math.round(them.getHeight() * -2.5));
	            		    	fallAni.setDuration(500);
	            		    	fallAni.setInterpolator(new DecelerateInterpolator(2));
	            		    	aniSet.addAnimation(fallAni);

	            		    	fallAni = new TranslateAnimation(0,0,0, them.getHeight() * 2);
		            		    fallAni.setStartOffset(501);
		            		    fallAni.setDuration(500);
	            		    	fallAni.setInterpolator(new AccelerateInterpolator());
	            		    	aniSet.addAnimation(fallAni);
	            		    	break;

	                		case 2:
	                			popUpAni = new ScaleAnimation(1, 0.02f, 1, 0.02f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	            		    	popUpAni.setDuration(800);
	            		    	aniSet.addAnimation(popUpAni);

	            		    	fallAni = new TranslateAnimation(0,0,0, (int) Math.round(them.getHeight() * -1.3));
	            		    	fallAni.setDuration(400);
	            		    	fallAni.setInterpolator(new DecelerateInterpolator(2));
	            		    	aniSet.addAnimation(fallAni);

	            		    	fallAni = new TranslateAnimation(0,0,0, them.getHeight() * 2);
		            		    fallAni.setStartOffset(401);
		            		    fallAni.setDuration(400);
	            		    	fallAni.setInterpolator(new AccelerateInterpolator());
	            		    	aniSet.addAnimation(fallAni);
	            		    	break;

	                		case 1:
	                			ScaleAnimation popUpAni2 = new ScaleAnimation(1, 0.7f, 1, 0.7f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	                			popUpAni2.setDuration(800);
	                			aniSet.addAnimation(popUpAni2);

	                			TranslateAnimation upAni = new TranslateAnimation(0,0,0,Math.round(them.getHeight() * -1));
	                			upAni.setDuration(400);
	                			upAni.setInterpolator(new DecelerateInterpolator(2));
	                			aniSet.addAnimation(upAni);

	                			upAni = new TranslateAnimation(0,0,0,(int) Math.round(them.getHeight() * .75));
	                			upAni.setStartOffset(401);
	                			upAni.setDuration(400);
	                			upAni.setInterpolator(new AccelerateInterpolator());
	                			aniSet.addAnimation(upAni);
	                			break;

	                		}

	                	aniSet.setAnimationListener(new AnimationListener() {
		            	  // When the flight ends the mole is hidden and queued for removal. A
		            	  // grade-4 hit also gets a sparkle about 2.9 mole heights above the
		            	  // mole's bottom edge.
		            	  public void onAnimationEnd(Animation arg0) {
	                		    moleHitLayout.clearAnimation();
	                		    moleHitLayout.setVisibility(View.GONE);
	                		    FlownMoles.add(moleHitLayout);
	                		    if (distance3 == 4) {
	                		    	Processes.drawSparkle(activity,(RelativeLayout) moleHitLayout.getParent(), moleHitLayout.getLeft() + (moleHitLayout.getWidth() / 2), moleHitLayout.getBottom() + (int) Math.round(moleHitLayout.getHeight() * -2.9),moleHitLayout.getWidth() / 2,0,false);
	                		    }
		            		  }
		            	  public void onAnimationRepeat(Animation arg0) {
		            	  }

		            	  public void onAnimationStart(Animation arg0) {
		            	  }

	                	});

	                	moleHitLayout.clearAnimation();
	                	moleHitLayout.startAnimation(aniSet);

	            		final TextView aLabel = new TextView(activity);
	            		// The label shows the same points that were just added to the score.
	            		aLabel.setText("+" + ((200 - lowestDif) * 5));
	            		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
	        				    "fonts/BerlinSansFBDemiBold.ttf");
	                    centreText.setTypeface(myTypeface);
	                    aLabel.setTypeface(myTypeface);
	            		aLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

	            		// Colour runs from orange-yellow for grade 1 to dark red for grade 4. The
	            		// black default covers grade 0, which never reaches this branch.
	            		switch (distance) {
            			case 1:
            				aLabel.setTextColor(Color.argb(255,255,204,0));
            				break;
            			case 2:
            				aLabel.setTextColor(Color.argb(255,255,102,0));
            				break;
            			case 3:
            				aLabel.setTextColor(Color.argb(255,255,51,0));
            				break;
            			case 4:
            				aLabel.setTextColor(Color.argb(255,204,0,0));
            				break;
            			default:
            				aLabel.setTextColor(Color.argb(255,0,0,0));
            				break;

	            		}

	            		final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            		// The label starts above the mole's left edge, 2.5 mole heights up from
	            		// the bottom.
	            		int bottomMargin = (int) Math.round(them.getHeight() * 2.5);
	            		layoutParams2.setMargins(them.getLeft(), 0, 0, bottomMargin);

	            		final AnimationSet aniSet2 = new AnimationSet(false);

	            		// Rises one mole height into place over the first 700 ms.
	            		TranslateAnimation upTtexAni = new TranslateAnimation(0,0,them.getHeight(),0);
	            		upTtexAni.setDuration(700);
	            		upTtexAni.setInterpolator(new DecelerateInterpolator());
	            		aniSet2.addAnimation(upTtexAni);

	            		// From 700 ms to 1400 ms the label shrinks to nothing about its top-left
	            		// corner, the default pivot, while it moves off.
	            		ScaleAnimation scaleUpTexAni = new ScaleAnimation(1,0,1,0);
	            		scaleUpTexAni.setDuration(700);
	            		scaleUpTexAni.setStartOffset(700);
	            		scaleUpTexAni.setInterpolator(new AccelerateInterpolator());
	            		aniSet2.addAnimation(scaleUpTexAni);

	            		// the score label flies towards the top right corner
	            		TranslateAnimation fallTextAni = new TranslateAnimation(0
	            				,
	            				screenWidth - them.getLeft() - textSize
	            				, 0,
	            				(screenHeight - bottomMargin - textSize) * -1);
	            		fallTextAni.setDuration(700);
	            		fallTextAni.setStartOffset(700);
	            		fallTextAni.setInterpolator(new AccelerateInterpolator());
	            		aniSet2.addAnimation(fallTextAni);

	            		// fade out
	            		AlphaAnimation alphaAni = new AlphaAnimation(1,0);
	            		alphaAni.setDuration(500);
	            		// The fade starts at 900 ms, so the label is gone at 1400 ms, when the
	            		// shrink and the move also end.
	            		alphaAni.setStartOffset(900);

	            		aniSet2.addAnimation(alphaAni);

	            		aniSet2.setAnimationListener(new AnimationListener() {
		            	  // The label is only hidden here. It is removed from the layout at the
		            	  // next section change.
		            	  public void onAnimationEnd(Animation arg0) {
		            		  aLabel.setVisibility(View.INVISIBLE);
		            		  usedTextViews.add(aLabel);
		            	  }
		            	  public void onAnimationRepeat(Animation arg0) {
		            	  }

		            	  public void onAnimationStart(Animation arg0) {
		            	  }

	                	});
	            		clickableRelativeLayout.addView(aLabel, layoutParams2);
	            		aLabel.setAnimation(aniSet2);
	                	}

	                	else {
	                		// A first tap 200 ms or more from its target is a miss and costs a
	                		// heart, but its target still counts as tapped.
	                		showMiss();
	                		setHealth(-1);
	                	}
	                	}
	        		}

	        	else {
	        		// Another tap nearest a target that was already tapped.
	        		showMiss();
	    	    	setHealth(-1);

	        	}

	        	}
	        	else {
	        		popText("Not yet!");
	        	}
    	}
    	}

    }
/**
 * Shows a "Miss" label above the boy at half the screen height. The label is tilted by a random
 * angle between -45 and +45 degrees, popped, then hidden.
 */
private void showMiss() {
	 final TextView lable2 = new TextView(activity);
     lable2.setText("Miss");
     Typeface myTypeface = Typeface.createFromAsset(getAssets(),
 			    "fonts/BerlinSansFBDemiBold.ttf");
     lable2.setTypeface(myTypeface);
     lable2.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenHeight / 40);
     lable2.setTextColor(Color.argb(255,0,0,0));
     lable2.setGravity(Gravity.CENTER);

 	    final AnimationSet lableAni = new AnimationSet(false);
 	    RotateAnimation rotAni = new RotateAnimation(0.0f, (float) ((Math.random() * 90) - 45),Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
 		// A zero-length rotation with fillAfter holds the tilt for the whole pop animation in the
 		// same set.
 		rotAni.setDuration(0);
 		rotAni.setFillAfter(true);
 		lableAni.addAnimation(rotAni);

 		Animation lab3Ani = AnimationUtils.loadAnimation(activity, R.anim.text_pop_animation);
 		lableAni.addAnimation(lab3Ani);

     LayoutParams moleParams = (LayoutParams) boyRelativeLayout.getLayoutParams();

     LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
     params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

     int bottomMargin = Math.round(screenHeight / 2);
     params.setMargins(moleParams.leftMargin, 0, 0, bottomMargin);

     lableAni.setAnimationListener(new AnimationListener() {
   	  public void onAnimationEnd(Animation arg0) {
   		  lable2.setVisibility(View.INVISIBLE);
   	  }
   	  public void onAnimationRepeat(Animation arg0) {
   	  }

   	  public void onAnimationStart(Animation arg0) {
   	  }

           	});
     clickableRelativeLayout.addView(lable2, params);
	    lable2.setAnimation(lableAni);
}

	/**
	 * Ends the run as a loss: it stops taps and the timer chain and hides the staves. It fades in
	 * the game-over text from 0.5 s over 2 s, then the buttons at 2.5 s and 3 s, stores a new high
	 * score, and then topples the boy.
	 */
	private void gameover() {
		gameOver = true;
		gameInProgress = false;
		touchable = false;
		boyRelativeLayout.clearAnimation();
		boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_defeat);

		Cloud1InnerRelativeLayout.setVisibility(View.INVISIBLE);
		Cloud2InnerRelativeLayout.setVisibility(View.INVISIBLE);
		Cloud3InnerRelativeLayout.setVisibility(View.INVISIBLE);

		Animation fadeInAni = AnimationUtils.loadAnimation(activity, R.anim.fade_in_animation);
		fadeInAni.setStartOffset(500);
		fadeInAni.setDuration(2000);
		gOTextView.startAnimation(fadeInAni);

		Animation againFadeInAni = AnimationUtils.loadAnimation(activity, R.anim.fade_in_animation);
		againFadeInAni.setStartOffset(2500);
		againFadeInAni.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				playAgainLayout.setClickable(true);
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
			}
		});

		playAgainLayout.clearAnimation();
		playAgainLayout.startAnimation(againFadeInAni);

		Animation exitFadeInAni = AnimationUtils.loadAnimation(activity, R.anim.fade_in_animation);
		exitFadeInAni.setStartOffset(3000);
		exitFadeInAni.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				exitLayout.setClickable(true);
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
			}
		});
		exitLayout.clearAnimation();
		exitLayout.startAnimation(exitFadeInAni);

		if (score > topScore) {
			SharedPreferences UsersSettings = activity.getSharedPreferences("UserPrefs", 0);
			Editor editor = UsersSettings.edit();
			editor.putInt("MoleHighScore", score);
			editor.commit();
			if (connectToGoogle) {
				if (mGoogleApiClient.isConnected()) {
					Games.Leaderboards.submitScore(mGoogleApiClient, "YOUR_LEADERBOARD_ID", score);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "Score submitted to Google Play.", Toast.LENGTH_SHORT).show();}
					});
				}
			}
		}

		// The boy rotates 80 degrees about his bottom centre with a strong ease-in (factor 7.5).
		// The rotation starts after 3 s, lasts 1.5 s and keeps its end state, after which the
		// second defeat sprite is shown.
		RotateAnimation ani = new RotateAnimation(0, 80, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
    	ani.setDuration(1500);
    	ani.setInterpolator(new AccelerateInterpolator(7.5f));
    	ani.setStartOffset(3000);
    	ani.setFillAfter(true);

    	ani.setAnimationListener(new AnimationListener() {
    	  public void onAnimationEnd(Animation arg0) {
    		  boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_defeat2);
    	  }
    	  public void onAnimationRepeat(Animation arg0) {
    	  }

    	  public void onAnimationStart(Animation arg0) {
    	  }

    	});
    	boyRelativeLayout.startAnimation(ani);

	}

	/**
	 * Builds the three sections side by side: the four-beat holes span the first screen width, the
	 * three-beat ones the second and the two-beat ones the third, each with a full-screen fence.
	 * The holes sit in the scrolling base and fore layers. The moles go into midRelativeLayout at
	 * first-screen positions, so every section's moles share the visible area. The boy is then set
	 * under the first play-bar mole.
	 */
	private void drawLevel() {
		// Nine slot widths fill the screen. On a 1080 px screen a slot is 120 px wide and 115 px
		// high.
		int width = screenWidth / 9;
		int height = (int) Math.round(width * 0.9568);

		int padding = 0;

		foreMoleHoles = new ArrayList<RelativeLayout>();
		backMoleHoles = new ArrayList<RelativeLayout>();
		fences = new ArrayList<RelativeLayout>();

		moleLayoutsFour = new ArrayList<RelativeLayout>();

		// four beat section: two groups of four holes split by a fence
		for (int x = 0; x < 8;x++) {
			// The fence goes at the left edge of the four-beat section, before the fifth hole.
			if (x == 4) {
				RelativeLayout thi = new RelativeLayout(activity);
				thi.setBackgroundResource(R.drawable.mole_fence);
				RelativeLayout.LayoutParams fParam = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
				fParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				fParam.setMargins(0,0,0,0);
				foreRelativeLayout.addView(thi,fParam);
				fences.add(thi);
			}
			// Holes from the fifth on are shifted one extra slot, leaving a gap. With 120 px slots
			// the holes are at 0, 120, 240 and 360, then 600, 720, 840 and 960.
			if (x >= 4) {
				padding = width;
			}
			else {
				padding = 0;
			}
			padding = x * width + padding;

			RelativeLayout thi = new RelativeLayout(activity);
			thi.setBackgroundResource(R.drawable.mole_hill_back);
			RelativeLayout.LayoutParams bParam2 = new RelativeLayout.LayoutParams(width, height);
			bParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bParam2.setMargins(padding, 0, 0, width / 2);
			baseRelativeLayout.addView(thi,bParam2);
			backMoleHoles.add(thi);

			RelativeLayout moleAnchor = new RelativeLayout(activity);

			// The four count-in moles get their own sprites, and the play-bar moles share a plain
			// one.
			if (x < 4) {
				switch (x) {
					case 0:
						moleAnchor.setBackgroundResource(R.drawable.mole_char1);
						break;
					case 1:
						moleAnchor.setBackgroundResource(R.drawable.mole_char2);
						break;
					case 2:
						moleAnchor.setBackgroundResource(R.drawable.mole_char3);
						break;
					case 3:
						moleAnchor.setBackgroundResource(R.drawable.mole_char4);
						break;
					default:
						moleAnchor.setBackgroundResource(R.drawable.mole_char);
						break;
				}
			} else {
				moleAnchor.setBackgroundResource(R.drawable.mole_char);
			}

			RelativeLayout.LayoutParams moleAnchorParams = new RelativeLayout.LayoutParams(width, height);
			moleAnchorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// A negative bottom margin of half its height sinks each mole half below the layout's
			// bottom edge, under the grass strip.
			moleAnchorParams.setMargins(padding, 0, 0, (int) Math.round(height * -0.5));
			midRelativeLayout.addView(moleAnchor,moleAnchorParams);

			moleLayoutsFour.add(moleAnchor);
		}
		// Front hole sprites repeat the back hole positions in the fore layer, so a mole is drawn
		// between the back and front of its hole.
		for (int x = 0; x < 8;x++) {
			if (x >= 4) {
				padding = width;
			}
			else {
				padding = 0;
			}
			padding = x * width + padding;

			RelativeLayout thi = new RelativeLayout(activity);
			thi.setBackgroundResource(R.drawable.mole_hill_front);

			RelativeLayout.LayoutParams bParam2 = new RelativeLayout.LayoutParams(width, height);
			bParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bParam2.setMargins(padding, 0, 0, width / 2);
			foreRelativeLayout.addView(thi,bParam2);
			foreMoleHoles.add(thi);
		}
		moleLayoutsThree = new ArrayList<RelativeLayout>();
		for (int x = 0; x < 6;x++) {
			// The gap is a quarter slot. With 120 px slots the six holes are at 30, 180, 330, 600,
			// 750 and 900, each plus one screen width in the hole layers.
			int padding2 = ((width * 4) - (width * 3)) / 4;

			padding =(x + 1) * padding2 + x * width;

			if (x == 3) {
				RelativeLayout thi = new RelativeLayout(activity);
				thi.setBackgroundResource(R.drawable.mole_fence);

				RelativeLayout.LayoutParams bParam2 = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
				bParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bParam2.setMargins(screenWidth, 0, 0, 0);
				foreRelativeLayout.addView(thi,bParam2);
				fences.add(thi);
			}
			if (x >= 3) {
				padding = width + padding;
			}

			padding = screenWidth + padding;

			RelativeLayout thi = new RelativeLayout(activity);
			thi.setBackgroundResource(R.drawable.mole_hill_back);

			RelativeLayout.LayoutParams bParam2 = new RelativeLayout.LayoutParams(width, height);
			bParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bParam2.setMargins(padding, 0, 0, width / 2);
			baseRelativeLayout.addView(thi,bParam2);
			backMoleHoles.add(thi);

			RelativeLayout moleAnchor = new RelativeLayout(activity);
			if (x < 3) {
				switch (x) {
					case 0:
						moleAnchor.setBackgroundResource(R.drawable.mole_char1);
						break;
					case 1:
						moleAnchor.setBackgroundResource(R.drawable.mole_char2);
						break;
					case 2:
						moleAnchor.setBackgroundResource(R.drawable.mole_char3);
						break;
					default:
						moleAnchor.setBackgroundResource(R.drawable.mole_char);
						break;
				}
			} else {
				moleAnchor.setBackgroundResource(R.drawable.mole_char);
			}

			RelativeLayout.LayoutParams moleAnchorParams = new RelativeLayout.LayoutParams(width, height);
			moleAnchorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Taking the screen width off again puts this mole at the same place on screen where
			// its hole appears once the holes have scrolled one page.
			moleAnchorParams.setMargins(padding - screenWidth, 0, 0, (int) Math.round(height * -0.5));
			midRelativeLayout.addView(moleAnchor,moleAnchorParams);

			moleLayoutsThree.add(moleAnchor);
		}
		for (int x = 0; x < 6;x++) {
			int padding2 = ((width * 4) - (width * 3)) / 4;
			padding =(x + 1) * padding2 + x * width;

			if (x >= 3) {
				padding = width + padding;
			}

			padding = screenWidth + padding;

			RelativeLayout thi = new RelativeLayout(activity);
			thi.setBackgroundResource(R.drawable.mole_hill_front);

			RelativeLayout.LayoutParams bParam2 = new RelativeLayout.LayoutParams(width, height);
			bParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bParam2.setMargins(padding, 0, 0, width / 2);
			foreRelativeLayout.addView(thi,bParam2);
			foreMoleHoles.add(thi);
		}

		moleLayoutsTwo = new ArrayList<RelativeLayout>();
		for (int x = 0; x < 4;x++) {

			// The gap here is two thirds of a slot. With 120 px slots the four holes are at 80,
			// 280, 600 and 800, each plus two screen widths in the hole layers.
			int padding2 = ((width * 4) - (width * 2)) / 3;

			padding =(x + 1) * padding2 + x * width;

			if (x == 2) {
				RelativeLayout thi = new RelativeLayout(activity);
				thi.setBackgroundResource(R.drawable.mole_fence);

				RelativeLayout.LayoutParams bParam2 = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
				bParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bParam2.setMargins(screenWidth * 2, 0, 0, 0);
				foreRelativeLayout.addView(thi,bParam2);
				fences.add(thi);
			}

			if (x >= 2) {
				padding = width + padding;
			}

			padding = (screenWidth * 2) + padding;

			RelativeLayout thi = new RelativeLayout(activity);
			thi.setBackgroundResource(R.drawable.mole_hill_back);

			RelativeLayout.LayoutParams bParam2 = new RelativeLayout.LayoutParams(width, height);
			bParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bParam2.setMargins(padding, 0, 0, width / 2);
			baseRelativeLayout.addView(thi,bParam2);
			backMoleHoles.add(thi);

			RelativeLayout moleAnchor = new RelativeLayout(activity);
			if (x < 2) {
				switch (x) {
					case 0:
						moleAnchor.setBackgroundResource(R.drawable.mole_char1);
						break;
					case 1:
						moleAnchor.setBackgroundResource(R.drawable.mole_char2);
						break;
					default:
						moleAnchor.setBackgroundResource(R.drawable.mole_char);
						break;
				}
			} else {
				moleAnchor.setBackgroundResource(R.drawable.mole_char);
			}

			RelativeLayout.LayoutParams moleAnchorParams = new RelativeLayout.LayoutParams(width, height);
			moleAnchorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			moleAnchorParams.setMargins(padding - screenWidth * 2, 0, 0, (int) Math.round(height * -0.5));
			midRelativeLayout.addView(moleAnchor,moleAnchorParams);

			moleLayoutsTwo.add(moleAnchor);
		}

		// Added after every mole, so the strip (width/1.8 high, about 67 px for 120 px slots)
		// covers their sunken lower halves.
		grassCoverRelLayout = new RelativeLayout(activity);
		grassCoverRelLayout.setBackgroundColor(Color.argb(255,123,172,54));
		RelativeLayout.LayoutParams grassParams2 = new RelativeLayout.LayoutParams(screenWidth,(int) Math.round(width / 1.8));
		grassParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		grassParams2.setMargins(0, 0, 0, 0);
		midRelativeLayout.addView(grassCoverRelLayout, grassParams2);

		for (int x = 0; x < 4;x++) {

			int padding2 = ((width * 4) - (width * 2)) / 3;

			padding =(x + 1) * padding2 + x * width;

			if (x >= 2) {
				padding = width + padding;
			}

			padding = (screenWidth * 2) + padding;

			RelativeLayout thi = new RelativeLayout(activity);
			thi.setBackgroundResource(R.drawable.mole_hill_front);

			RelativeLayout.LayoutParams bParam2 = new RelativeLayout.LayoutParams(width, height);
			bParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bParam2.setMargins(padding, 0, 0, width / 2);
			foreRelativeLayout.addView(thi,bParam2);
			foreMoleHoles.add(thi);
		}

		// beatsPerBar is still 4 here, so this is the first play-bar mole. With 120 px slots that
		// mole's left margin is 600 and the boy's is 560.
		RelativeLayout.LayoutParams moleParams = (LayoutParams) moleLayoutsFour.get(beatsPerBar).getLayoutParams();

		RelativeLayout.LayoutParams boyParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		boyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		boyParams.setMargins(moleParams.leftMargin - (moleParams.width / 3), 0, 0, width / 2);

		boyRelativeLayout.setLayoutParams(boyParams);
		boyRelativeLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Applies the change only if the result stays between 0 and maxHealth, then redraws the
	 * hearts: the first health hearts are full and the rest empty. A result of zero or less ends
	 * the game. A decrement arriving at zero is skipped but still reaches the gameover call.
	 */
	private void setHealth(int increment) {
		if (health + increment <= maxHealth && health + increment >= 0) {
				health = health + increment;

			for (int j = 0; j < maxHealth;j++) {

	    			if (health > j) {
	    				healthBar[j].setImageResource(R.drawable.mole_heart);
	    			}
	    			else {
	    				healthBar[j].setImageResource(R.drawable.mole_heart_0);
	    			}
	    		}
		}
		if (health <= 0) {
			gameover();
		}
	}

	/**
	 * Plays the press animation, then restarts the game by relaunching this activity's own intent
	 * without a transition and finishing the current one.
	 */
	public void playAgain_Click(View view) {
		Animation pressAni = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		pressAni.setAnimationListener(new AnimationListener() {
        	  public void onAnimationEnd(Animation arg0) {
        		  Intent intent = getIntent();
        		  intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        		  overridePendingTransition(0, 0);
        		  startActivity(intent);
        		  activity.finish();
        	  }
        	  public void onAnimationRepeat(Animation arg0) {
        	  }
        	  public void onAnimationStart(Animation arg0) {
        	  }

               	});
		view.clearAnimation();
		 view.setAnimation(pressAni);
	}

	/**
	 * Plays the press animation, then closes the activity.
	 */
	public void exit_click(View view) {
		Animation pressAni = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		pressAni.setAnimationListener(new AnimationListener() {
        	  public void onAnimationEnd(Animation arg0) {
        		  activity.finish();
        	  }
        	  public void onAnimationRepeat(Animation arg0) {
        	  }
        	  public void onAnimationStart(Animation arg0) {
        	  }

               	});
		view.clearAnimation();
		 view.setAnimation(pressAni);
	}

	/**
	 * Fires when a segment's two bars have passed. It moves to a new thread, then to the UI
	 * thread, to settle the bar. The last note has no later playNote to check it, so a shortfall
	 * of taps costs a heart here. Then it starts the next row, or at the end of the table changes
	 * section, doubles the tempo or shows the win screen.
	 */
	class nextLevelSegment extends TimerTask {
        @Override
        public void run() {

        	if (gameInProgress) {

        		Thread setLevelThread = new Thread(){

                    @Override

                    public void run() {

                        activity.runOnUiThread(new Runnable(){

                            @Override
                            public void run() {

                            	int[][] arrayToUse = LEVELSFOURBEATSDURS;
            					Note2 note1 = MoleMain.this.note1;

            					switch (beatsPerBar) {
            						case 2:
            							note1 = note3;
            							arrayToUse = LEVELSTWOBEATSDURS;
            							break;
            						case 3:
            							note1 = note2;
            							arrayToUse = LEVELSTHREEBEATSDURS;
            							break;
            						case 4:
            							note1 = MoleMain.this.note1;
            							arrayToUse = LEVELSFOURBEATSDURS;
            							break;
            					}

	                            	int playNums = arrayToUse[levelPos].length;

	                        		if (missPos.size() > 0) {
	                        				if (levelPos == arrayToUse.length - 1) {
	                        				}
	                        				// not every beat was tapped: mark the bar as missed
	                        				if (playsPerBar < targetTimes.size()) {

	                        					int zeroes = 0;
		                        				for (int n = 0; n < arrayToUse[levelPos].length; n++) {
		                        					if (arrayToUse[levelPos][n] < 1) {
		                        						zeroes++;
		                        					}
		                        				}
		                        				note1.drawProgressIcon(playNums + zeroes, 0);
		                        				setHealth(-1);}
	                        		}
	                        	// More rows are left in this table: advance and build the next
	                        	// segment at once.
	                        	if (levelPos < arrayToUse.length - 1) {
	                        		levelPos = levelPos + 1;
	                            	setLevel();
	                        	}
	                        	else {
	                        		// Taps close while the scene changes and reopen when the cloud
	                        		// pan ends.
	                        		touchable = false;
	                        		beatsPerBar = beatsPerBar - 1;
	                        		if (beatsPerBar < 2) {
	                        			// At 70 bpm this is true, so the game goes back to four
	                        			// beats at 140. At the next end bpm is 140, so the else
	                        			// branch shows the win screen.
	                        			if (bpm < 100) {
		                        		beatsPerBar = 4;
		                        		bpm = bpm * 2;
		                        		popText("Double Speed!");

		                        		Animation moleAni = AnimationUtils.loadAnimation(activity, R.anim.mole_pan_left);

		                        		TranslateAnimation moveBar = new TranslateAnimation(screenWidth / -8,0, 0, 0);
		                                // The pan gets shorter as the tempo rises, with a floor of
		                                // 200 ms. At 140 bpm it is 2000 - (140 - 80) × 5 = 1700
		                                // ms.
		                                if (2000 - ((bpm - 80) * 5) < 200) {
		                                	moveBar.setDuration(200);
		                                }
		                                else {
		                                	moveBar.setDuration(2000 - ((bpm - 80) * 5));
		                                }
		                                moveBar.setInterpolator(new AccelerateDecelerateInterpolator());
		                                moveBar.setFillAfter(true);

		                                AnimationSet aniSet = new AnimationSet(false);

		                        		// A zero-length horizontal flip held with fillAfter turns
		                        		// the boy to face left while he runs back to the four-beat
		                        		// section.
		                        		ScaleAnimation flipVertical = new ScaleAnimation(1,-1,1,1,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		               		    	flipVertical.setDuration(0);
		               		    	flipVertical.setFillAfter(true);
		               		    	boyRelativeLayout.clearAnimation();
		               		    	boyRelativeLayout.setAnimation(flipVertical);

		               		    	aniSet.addAnimation(flipVertical);

	               		    		final RelativeLayout.LayoutParams moleParams = (LayoutParams) moleLayoutsFour.get(4).getLayoutParams();

	               		    		final RelativeLayout.LayoutParams boyParams = (LayoutParams) boyRelativeLayout.getLayoutParams();

	               		    		// Pixel distance from the boy's current left margin to his
	               		    		// spot under the first four-beat play mole.
	               		    		int wantedAnswer = (moleParams.leftMargin - (moleParams.width / 3)) - boyParams.leftMargin;

	               		    		TranslateAnimation movBoyRight = new TranslateAnimation(0, wantedAnswer,0,0);
	               		    		movBoyRight.setDuration(moleAni.getDuration());
	               		    		movBoyRight.setFillAfter(true);
	               		    		movBoyRight.setInterpolator(new AccelerateDecelerateInterpolator());

	               		    		movBoyRight.setAnimationListener(new AnimationListener() {
		   		            		  public void onAnimationEnd(Animation arg0) {
		   		            			running = false;
		   		            			 if (!gameOver) {
		   		            				 boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
		   			        				 boyRelativeLayout.clearAnimation();
		   		            			 }

		   			        				// The final margin is set when the move ends, so
		   			        				// clearing the animation leaves him in place.
		   			        				boyParams.setMargins(moleParams.leftMargin - (moleParams.width / 3), 0, 0, boyParams.bottomMargin);
		   			        				boyRelativeLayout.setLayoutParams(boyParams);
		   		            		  }
		   		            		  public void onAnimationRepeat(Animation arg0) {
		   		            		  }
		   		            		  public void onAnimationStart(Animation arg0) {
		   		            			  running = true;

		   		            			  if (!gameOver) {
		   			            		boyRelativeLayout.setBackgroundResource(R.anim.mole_boy_run_frames);
		   			            		  AnimationDrawable frameAnimation =
		   			            		      (AnimationDrawable) boyRelativeLayout.getBackground();
		   			            		  frameAnimation.start();
		   		            		  }
		   		            		  }
	   		                	});

	               		    		aniSet.addAnimation(movBoyRight);

	               		    		moveHoles(moleAni,moveBar, aniSet);

		                                // The clouds pan from two pages left back to the first
		                                // page, showing the four-beat staff. At 140 bpm this takes
		                                // 2500 - 300 = 2200 ms, and taps reopen when it ends.
		                                TranslateAnimation cloudMove = new TranslateAnimation(screenWidth * -2, 0,0,0);
		 		                        if (2500 - ((bpm - 80) * 5) < 250) {
		 		                        	cloudMove.setDuration(250);
		 		                        }
		 		                        else {
		 		                        	cloudMove.setDuration(2500 - ((bpm - 80) * 5));
		 		                        }
		 		                        cloudMove.setInterpolator(new AccelerateDecelerateInterpolator());
		 		                        cloudMove.setFillAfter(true);
		 		                        cloudMove.setAnimationListener(new AnimationListener() {
		 		        	            	  public void onAnimationEnd(Animation arg0) {
		 		        	    		        touchable = true;
		 		        	            	  }
		 		        	            	  public void onAnimationRepeat(Animation arg0) {
		 		        	            	  }
		 		        	            	  public void onAnimationStart(Animation arg0) {
		 		        	            	  }
		 		        	            	});

		 		                       Cloud1RelativeLayout.clearAnimation();
		 		                       Cloud2RelativeLayout.clearAnimation();
		 		                       Cloud3RelativeLayout.clearAnimation();
		 		                       // One animation object drives all three cloud pages so they
		 		                       // move together.
		 		                       Cloud1RelativeLayout.setAnimation(cloudMove);
		 		                       Cloud2RelativeLayout.setAnimation(cloudMove);
		 		                       Cloud3RelativeLayout.setAnimation(cloudMove);

	                        	}
	                        	else {
	                        		winScreen();
	                        	}
	                        		}
	                        		else {
	                        			popText("Timing Change!");

	                        			// The tables went from four to three beats or from three
	                        			// to two, so the scene pans one page to the right.
	                        			Animation moveAni = AnimationUtils.loadAnimation(activity, R.anim.mole_pan_right1);

	                        			// The parallax layer pans a sixteenth of the screen per
	                        			// section: 0 to -w/16 for three beats, -w/16 to -w/8 for
	                        			// two. At 70 bpm this takes 1000 + 50 = 1050 ms, at 140
	                        			// bpm 700 ms.
	                        			TranslateAnimation moveBar = new TranslateAnimation(0, screenWidth / -16,0,0);
	                                if (1000 - ((bpm - 80) * 5) < 100) {
	                                	moveBar.setDuration(100);
	                                }
	                                else {
	                                	moveBar.setDuration(1000 - ((bpm - 80) * 5));
	                                }
	                                moveBar.setInterpolator(new AccelerateDecelerateInterpolator());
	                                moveBar.setFillAfter(true);

	 		                        // The clouds move one page left to show the three-beat staff,
	 		                        // or from -w to -2w for the two-beat staff. At 70 bpm this
	 		                        // takes 1550 ms.
	 		                        TranslateAnimation cloudMove = new TranslateAnimation(0, screenWidth * -1,0,0);
	 		                        if (1500 - ((bpm - 80) * 5) < 150) {
	 		                        	cloudMove.setDuration(100);
	 		                        }
	 		                        else {
	 		                        	cloudMove.setDuration(1500 - ((bpm - 80) * 5));
	 		                        }
	 		                        cloudMove.setInterpolator(new AccelerateDecelerateInterpolator());
	 		                        cloudMove.setFillAfter(true);

	 		                        if (beatsPerBar == 2) {
	 		                        	moveAni = AnimationUtils.loadAnimation(activity, R.anim.mole_pan_right2);

	 		                        	moveBar = new TranslateAnimation(screenWidth / -16, screenWidth / -8,0,0);
	 		     	                    if (1000 - ((bpm - 80) * 5) < 100) {
	 		     	                    	moveBar.setDuration(100);
	 		     	                    }
	 		     	                    else {
	 		     	                    	moveBar.setDuration(1000 - ((bpm - 80) * 5));
	 		     	                    }
	 		     	                    moveBar.setInterpolator(new AccelerateDecelerateInterpolator());
	 		     	                    moveBar.setFillAfter(true);

	 		                        	cloudMove = new TranslateAnimation(screenWidth * -1, screenWidth * -2,0,0);
	 		                            if (1500 - ((bpm - 80) * 5) < 100) {
	 		                            	cloudMove.setDuration(150);
	 		                            }
	 		                            else {
	 		                            	cloudMove.setDuration(1500 - ((bpm - 80) * 5));
	 		                            }
	 		                            cloudMove.setInterpolator(new AccelerateDecelerateInterpolator());
	 		                            cloudMove.setFillAfter(true);
	 		                        }
	 		                        cloudMove.setAnimationListener(new AnimationListener() {
	 		        	            	  public void onAnimationEnd(Animation arg0) {
	 		        	    		        touchable = true;
	 		        	            	  }
	 		        	            	  public void onAnimationRepeat(Animation arg0) {
	 		        	            	  }
	 		        	            	  public void onAnimationStart(Animation arg0) {
	 		        	            	  }
	 		        	            	});

	 		                       // Index 3 of the three-beat list and index 2 of the two-beat
	 		                       // list are their first play-bar moles, where the boy must
	 		                       // stand.
	 		                       RelativeLayout.LayoutParams moleParams1 = (LayoutParams) moleLayoutsThree.get(3).getLayoutParams();
	 		                       if (beatsPerBar == 2) {
	 		                    	  moleParams1 = (LayoutParams) moleLayoutsTwo.get(2).getLayoutParams();
	 		                       }
	 		                       final RelativeLayout.LayoutParams moleParams = moleParams1;

	         		    		final RelativeLayout.LayoutParams boyParams = (LayoutParams) boyRelativeLayout.getLayoutParams();

	         		    		 boyRelativeLayout.clearAnimation();
	         		    		int wantedAnswer = (moleParams.leftMargin - (moleParams.width / 3))- boyParams.leftMargin;

	         		    		TranslateAnimation movBoy = new TranslateAnimation(0, wantedAnswer,0,0);
	         		    		movBoy.setDuration(moveAni.getDuration());
	         		    		movBoy.setFillAfter(true);
	         		    		movBoy.setInterpolator(new AccelerateDecelerateInterpolator());

	         		    		movBoy.setAnimationListener(new AnimationListener() {
	   		            		  public void onAnimationEnd(Animation arg0) {
	   		            			running = false;
	   		            			if (!gameOver) {
		   		            				 boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
		   		            				 boyRelativeLayout.clearAnimation();
	   		            			}
	   				        				 boyParams.setMargins(moleParams.leftMargin - (moleParams.width / 3), 0, 0, boyParams.bottomMargin);
	   				        				boyRelativeLayout.setLayoutParams(boyParams);
	   		            		  }
	   		            		  public void onAnimationRepeat(Animation arg0) {
	   		            		  }
	   		            		  public void onAnimationStart(Animation arg0) {
	   		            			  running = true;
	   		            			  if (!gameOver) {
	   				                		boyRelativeLayout.setBackgroundResource(R.anim.mole_boy_run_frames);
	   				                		  AnimationDrawable frameAnimation =
	   				                		      (AnimationDrawable) boyRelativeLayout.getBackground();
	   				                		  frameAnimation.start();
	   			            		  }
	   			            		  }
	   		                	});

	         		    		moveHoles(moveAni,moveBar, movBoy);

		 		                Cloud1RelativeLayout.clearAnimation();
		 		                Cloud2RelativeLayout.clearAnimation();
		 		                Cloud3RelativeLayout.clearAnimation();
	                        			Cloud1RelativeLayout.setAnimation(cloudMove);
	                        			Cloud2RelativeLayout.setAnimation(cloudMove);
	                        			Cloud3RelativeLayout.setAnimation(cloudMove);
	                        		}
	                        	// Every section change restarts at row 0 and clears the views left
	                        	// by finished hits.
	                        	levelPos = 0;
	                    		for(Iterator<RelativeLayout> mLi = FlownMoles.iterator(); mLi.hasNext();) {
	                    			try {
	                    				midRelativeLayout.removeView(mLi.next());
	                    			} catch (Exception ex) {
	                        			Toast.makeText(activity, "Error 8: " + ex.getMessage(), Toast.LENGTH_LONG).show();
	                        		}

	        					}
	                    		FlownMoles.clear();
	                    		for(Iterator<TextView> mLi = usedTextViews.iterator(); mLi.hasNext();) {
	                    			try {
	                    				clickableRelativeLayout.removeView(mLi.next());
	                    			} catch (Exception ex) {
	                        			Toast.makeText(activity, "Error 8a: " + ex.getMessage(), Toast.LENGTH_LONG).show();
	                        		}

	        					}
	                    		usedTextViews.clear();

                            }
                        }

                        });

                    }

                };

                setLevelThread.start();
        	}

        }

    }
	 /**
	  * One scheduled beat. It plays the click, then for segment beats pops the beat's mole,
	  * charges for a skipped previous note and moves the boy. For section-change clicks it only
	  * bobs the boy.
	  */
	 class playNote extends TimerTask {
		 /**
		  * Positive when scheduled by setLevel (the segment length) and -1 from moveHoles. Only
		  * the sign is used.
		  */
		 int barTimeSpan;
		 boolean firstBeat;
		 /**
		  * Index among the sounded notes of the play bar, negative for count-in beats.
		  */
		 int notePos;
 		public playNote(int timeSpan,boolean up, int position) {
	    	barTimeSpan = timeSpan;
	    	firstBeat = up;
	    	notePos = position;
	    }
	        @Override
	        public void run() {
	        	if (gameInProgress) {
	        		try {
			    		// Accented beats pass 1.3f to the sound call instead of 1f.
			    		if (firstBeat) {
			    			SoundManagerNewEffects.getInstance().playNote(R.raw.mole_up,1.3f);
			    		}
			    		else {
			    			SoundManagerNewEffects.getInstance().playNote(R.raw.mole_up,1f);
			    		}
	        		}

	        		catch (final Exception ex) {

	        			activity.runOnUiThread(new Runnable(){

	                        @Override
	                        public void run() {

	                        	Toast.makeText(activity, "Error 2: " + ex.getMessage(), Toast.LENGTH_SHORT).show();

	                        }
	                        });
	        		}

	    			if (barTimeSpan > 0) {

	        		activity.runOnUiThread(new Runnable(){

	                    @Override
	                    public void run() {
	                    	ArrayList<RelativeLayout> moleLayouts = moleLayoutsFour;

	                    	switch (beatsPerBar) {
		    					case 2:
		    						moleLayouts = moleLayoutsTwo;
		    						break;
		    					case 3:
		    						moleLayouts = moleLayoutsThree;
		    						break;
		    					case 4:
		    						moleLayouts = moleLayoutsFour;
		    					break;
		    				}

	                    	if (moleLayouts != null) {
		                        try {
		                    		// The current beat is the highest i for which now is past
		                    		// startOfBarTime + divider × i, and that mole is used.
		                    		long clickTime = new Date().getTime();
		                    		RelativeLayout them = moleLayouts.get(0);

		                    		int pos = 0;

		                        		for (int i = beatsPerBar * 2; i > 0; i--) {
		                            		if (clickTime > startOfBarTime + (divider * i)) {
		                            			them = moleLayouts.get(i);

		                            			pos = i;
		                            			break;
		                            		}

		                            	}

		                    		// Play-bar beats check that the previous sounded note was
		                    		// tapped. For notePos 2 that is target 1, and if it is absent
		                    		// from missPos a miss icon is drawn and a heart is lost.
		                    		if (moleLayouts.indexOf(them) >= beatsPerBar) {
		                    			// a beat passed without a tap
			                        	if (missPos.size() > 0) {
					                            if (notePos > 0) {
					                            	if (!missPos.contains(notePos - 1)) {

					                            		int[][] arrayToUse = LEVELSFOURBEATSDURS;
					                					Note2 note1 = MoleMain.this.note1;

					                					switch (beatsPerBar) {
					                						case 2:
					                							note1 = note3;
					                							arrayToUse = LEVELSTWOBEATSDURS;
					                							break;
					                						case 3:
					                							note1 = note2;
					                							arrayToUse = LEVELSTHREEBEATSDURS;
					                							break;
					                						case 4:
					                							note1 = MoleMain.this.note1;
					                							arrayToUse = LEVELSFOURBEATSDURS;
					                							break;
					                					}

					                            		int zeroes = 0;
							                				// Counts the rests among the first notePos entries
							                				// of the row and adds them to the icon index, so the
							                				// index lands past rest symbols on the staff.
							                				for (int n = 0; n < notePos; n++) {
							                					if (arrayToUse[levelPos][n] < 1) {
							                						zeroes++;
							                					}
							                				}
					                            		note1.drawProgressIcon(notePos + zeroes, 0);

							                			setHealth(-1);
					                            	}
					                            }
			                        	}

		                    			new AnimationUtils();
										Animation moleAni = AnimationUtils.loadAnimation(activity, R.anim.mole_pop);

		                        		them.clearAnimation();
										them.setAnimation(moleAni);
		                    		}

		                    		else {
		                    			new AnimationUtils();
			                        	// Count-in beats pop their mole up. The last count-in mole
			                        	// then pops down after divider - 400 ms, which is 457 ms
			                        	// at 70 bpm.
			                        	Animation moleAni = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_up);
			                        	if (moleLayouts.indexOf(them) == beatsPerBar - 1) {
			                        		final RelativeLayout fThem = them;
				                        	moleAni.setAnimationListener(new AnimationListener() {

												@Override
												public void onAnimationStart(Animation arg0) {
												}

												@Override
												public void onAnimationRepeat(Animation arg0) {
												}

												@Override
												public void onAnimationEnd(Animation arg0) {
													new AnimationUtils();
													Animation moleAni = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_down);
													moleAni.setStartOffset(divider - 400);

							                        fThem.clearAnimation();
							                        fThem.setAnimation(moleAni);
							                        fThem.invalidate();
												}

				                        	});
			                        	}

			                        	them.clearAnimation();
			                        	them.setAnimation(moleAni);

			                        	// The boy bobs on the beat unless a run animation is
			                        	// playing.
			                        	if (!running) {
			                        		TranslateAnimation boyAni = new TranslateAnimation(0,0,0,0);
				                        	boyAni.setDuration(150);
				                        	boyAni.setAnimationListener(new AnimationListener() {
				        	            	  public void onAnimationEnd(Animation arg0) {
				        	            		 if (!gameOver) {
				        	            			 boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
				        	            		 }

				        	            	  }
				        	            	  public void onAnimationRepeat(Animation arg0) {
				        	            	  }
				        	            	  public void onAnimationStart(Animation arg0) {
				        	            		if (!gameOver) {
				        	            			boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_bob);
				        	            		}
				        	            	  }
				        	            	});
				                        	boyRelativeLayout.clearAnimation();
				                        	boyRelativeLayout.startAnimation(boyAni);
			                        	}
		                    		}
		                    		final RelativeLayout.LayoutParams boyParams = (LayoutParams) boyRelativeLayout.getLayoutParams();
		                    			// On the first count-in beat the boy moves to the first
		                    			// play-bar mole if he is not there. The move takes 1500 ms
		                    			// when he starts with a negative left margin and 500 ms
		                    			// otherwise, with a flip when he has to go left.
		                    			if (pos == 0) {
		                    				final RelativeLayout.LayoutParams moleParams = (LayoutParams) moleLayouts.get(beatsPerBar).getLayoutParams();

		                    				int wantedAnswer = (moleParams.leftMargin - (moleParams.width / 3)) - boyParams.leftMargin;

		                    				if (wantedAnswer != 0) {
		                    				TranslateAnimation moveAni = new TranslateAnimation(0, moleParams.leftMargin - (moleParams.width / 3) - boyParams.leftMargin, 0,0);
		                		    		if (boyParams.leftMargin < 0) {
		                		    			moveAni.setDuration(1500);
		                		    		}
		                		    		else {
		                		    			moveAni.setDuration(500);
		                		    		}

		                		    		moveAni.setInterpolator(new AccelerateDecelerateInterpolator());
		                		    		moveAni.setFillAfter(true);

		                		    		moveAni.setAnimationListener(new AnimationListener() {
		            		            		  public void onAnimationEnd(Animation arg0) {
		            		            			running = false;
		            		                   if (!gameOver) {
		            		            		   boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
		            		                		boyRelativeLayout.clearAnimation();
		            		                }

		                	        				boyParams.setMargins(moleParams.leftMargin - (moleParams.width / 3), 0, 0, boyParams.bottomMargin);
		                	        				boyRelativeLayout.setLayoutParams(boyParams);
		            		            		  }
		            		            		  public void onAnimationRepeat(Animation arg0) {
		            		            		  }
		            		            		  public void onAnimationStart(Animation arg0) {
		            		            			  running = true;

		            		            			  if (!gameOver) {
		            		            				  boyRelativeLayout.setBackgroundResource(R.anim.mole_boy_run_frames);
		                 		                		   AnimationDrawable frameAnimation =
		                 		                		      (AnimationDrawable) boyRelativeLayout.getBackground();
		                 		                		  frameAnimation.start();
		            		            			  }

		            		            		  }
		            		            	});
		                		    		AnimationSet moveAni2 = new AnimationSet(false);

		                		    		// face left when running backwards
		                	        		if (wantedAnswer < 0) {
		                	        			final ScaleAnimation flipVertical = new ScaleAnimation(1,-1,1,1,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		                		    			flipVertical.setDuration(0);
		                		    			flipVertical.setFillAfter(true);
		                		    			boyRelativeLayout.clearAnimation();
		                		    			boyRelativeLayout.setAnimation(flipVertical);
		                		    			moveAni2.addAnimation(flipVertical);

		                		    		}

		                		    		moveAni2.addAnimation(moveAni);

		                		    		boyRelativeLayout.clearAnimation();
		                		    		boyRelativeLayout.setAnimation(moveAni2);
			            		    	}
		                			}
		                			// On count-in beats 1 to beatsPerBar-1 the previous count-in
		                			// mole pops down, so only one count-in mole is up at a time.
		                			int curPos = moleLayouts.indexOf(them);
		            				if (curPos <= beatsPerBar - 1 && curPos > 0) {
		            					new AnimationUtils();
		            					Animation moleAni = AnimationUtils.loadAnimation(activity, R.anim.mole_pop_down);

		            					RelativeLayout previous = moleLayouts.get(moleLayouts.indexOf(them) - 1);

		        			                previous.clearAnimation();
		        			                previous.setAnimation(moleAni);

		        			                previous.invalidate();
		            				}

		                			them.invalidate();

		                        } catch (Exception ex) {

		                			Toast.makeText(activity, "Error 3: " + ex.getMessage(), 20).show();
		                		}
	                    	}
	                      }

	                    });
	    			}

	        		else {
	        			// Section-change clicks only bob the boy, again unless he is running.
	        			activity.runOnUiThread(new Runnable(){

		                    @Override
		                    public void run() {

		                    	if (!running) {

				                    	TranslateAnimation boyAni = new TranslateAnimation(0,0,0,0);
					                        	boyAni.setDuration(150);
					                        	boyAni.setAnimationListener(new AnimationListener() {
					        	            	  public void onAnimationEnd(Animation arg0) {
					        	            			if (!gameOver) {
					            		            	boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
					            		            }

					        	            	  }
					        	            	  public void onAnimationRepeat(Animation arg0) {
					        	            	  }
					        	            	  public void onAnimationStart(Animation arg0) {
					        	            		  if (!gameOver) {
						        	            			boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_bob);
					            		            }
					        	            	  }
					        	            	});
					                        	boyRelativeLayout.clearAnimation();
					                        	boyRelativeLayout.startAnimation(boyAni);
				                    	}

		                    }

		                    });
	        		}

	    		}
	        }
	   }

	 /**
	  * Fires 200 ms before each play-bar beat. It looks 201 ms ahead, so the beat window it finds
	  * is the coming beat. If that beat is in the play bar, the boy slides under its mole in 150
	  * ms with the run frames and gets his new margins when the slide ends.
	  */
	 class MoveBoy extends TimerTask {
	        @Override
	        public void run() {

	        	activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                    	if (gameInProgress) {
			    				ArrayList<RelativeLayout> moleLayouts = moleLayoutsFour;

		                    	switch (beatsPerBar) {
			    					case 2:
			    						moleLayouts = moleLayoutsTwo;
			    						break;
			    					case 3:
			    						moleLayouts = moleLayoutsThree;
			    						break;
			    					case 4:
			    						moleLayouts = moleLayoutsFour;
			    					break;
			    				}

		                    	long clickTime = new Date().getTime() + 201;
		                    		RelativeLayout mole = moleLayouts.get(0);

		                    		int pos = 0;

		                    		for (int i = beatsPerBar * 2; i  > 0; i--) {
		                        		if (clickTime > startOfBarTime + (divider * i)) {
		                        			mole = moleLayouts.get(i);

		                        			pos = i;
		                        			break;
		                        		}

		                        	}

		                    		final RelativeLayout.LayoutParams boyParams = (LayoutParams) boyRelativeLayout.getLayoutParams();
		                    		if (pos >= beatsPerBar) {
		                    			final RelativeLayout.LayoutParams moleParams = (LayoutParams) mole.getLayoutParams();
		                    			int wantedAnswer = (moleParams.leftMargin - (moleParams.width / 3)) - boyParams.leftMargin;

		                	        	if (wantedAnswer != 0) {
		                	        		TranslateAnimation boyAni = new TranslateAnimation(0, wantedAnswer, 0,0);
		                	        		boyAni.setDuration(150);
		                	        		boyAni.setFillAfter(true);
		                	        		boyAni.setInterpolator(new AccelerateDecelerateInterpolator());
		                	        		boyAni.setAnimationListener(new AnimationListener() {
			            		            		  public void onAnimationEnd(Animation arg0) {
			            		            			  running = false;
			            		                   if (!gameOver) {
			            		            		   boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
			            		                		boyRelativeLayout.clearAnimation();
			            		                }

			                	        				boyParams.setMargins(moleParams.leftMargin - (moleParams.width / 3), 0, 0, boyParams.bottomMargin);
			                	        				boyRelativeLayout.setLayoutParams(boyParams);
			            		            		  }
			            		            		  public void onAnimationRepeat(Animation arg0) {
			            		            		  }
			            		            		  public void onAnimationStart(Animation arg0) {
			            		            			  running = true;

			            		                if (!gameOver) {
			            		            		   boyRelativeLayout.setBackgroundResource(R.anim.mole_boy_run_frames);
			            		                		   AnimationDrawable frameAnimation =
			            		                		      (AnimationDrawable) boyRelativeLayout.getBackground();
			            		                		  frameAnimation.start();
			            		              }
			            		            		  }
			                	        		});

			                	        		boyRelativeLayout.clearAnimation();
			                	        		boyRelativeLayout.setAnimation(boyAni);
		                	        	}

		                    		}

		                }

                    }

                    });

	        }
	   }

	 /**
	  * Loops the win celebration. A 250 ms no-op scale shows the bob sprite, then a jump up a
	  * quarter of his height and back down in 500 ms using the reverse repeat, then the stand
	  * sprite. After each jump a new JumpBoy is scheduled 250 ms later, about one second per
	  * cycle.
	  */
	 class JumpBoy extends TimerTask {
	        @Override
	        public void run() {

	        	activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {

                    	ScaleAnimation jumpDownAni = new ScaleAnimation(1,1,1,1,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,1f);
               		    jumpDownAni.setDuration(250);

               		    final TranslateAnimation jumpUpAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,-0.25f);
               		    jumpUpAni.setDuration(250);
               		    jumpUpAni.setRepeatMode(Animation.REVERSE);
               		    jumpUpAni.setRepeatCount(1);

               		    jumpUpAni.setInterpolator(new DecelerateInterpolator(1.0f));

               		    jumpUpAni.setAnimationListener(new AnimationListener() {
		     	            	  public void onAnimationEnd(Animation arg0) {
		     	            		  boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_stand);
		     	            		  Timer timer = new Timer();
		     	            		  timer.schedule(new JumpBoy(),250);
		     	            	  }
		     	            	  public void onAnimationRepeat(Animation arg0) {
		     	            	  }
		     	            	  public void onAnimationStart(Animation arg0) {

		     	            		  boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_jump);

		     	            	  }
		     	            	});
               		    jumpDownAni.setAnimationListener(new AnimationListener() {
		     	            	  public void onAnimationEnd(Animation arg0) {
		     	            		  boyRelativeLayout.clearAnimation();
		     	            		  boyRelativeLayout.startAnimation(jumpUpAni);
		     	            	  }
		     	            	  public void onAnimationRepeat(Animation arg0) {
		     	            	  }
		     	            	  public void onAnimationStart(Animation arg0) {

		     	            		  boyRelativeLayout.setBackgroundResource(R.drawable.mole_boy_bob);

		     	            	  }
		     	            	});

               		boyRelativeLayout.clearAnimation();
               		boyRelativeLayout.startAnimation(jumpDownAni);

                    }

                    });

	        	}

	        }

	/**
	 * Scheduled by moveHoles for the end of the section-change clicks. It posts setLevel to the UI
	 * thread, and setLevel then checks gameInProgress itself.
	 */
	class setNextLevelSegment extends TimerTask {
		@Override
		public void run() {
		Thread setNoteThread = new Thread(){

            @Override

            public void run() {

                activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {

                	try {
                		setLevel();
                	} catch (Exception ex) {
                		Toast.makeText(activity, "nl Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                	}

                    }
                });

            }

        };

        setNoteThread.start();
		}
	}

	/**
	 * Shows the message only while the pop animation runs and clears the centre text when it ends.
	 * A new call cancels the previous animation first.
	 */
	private void popText(String message) {
		new AnimationUtils();
        Animation fadeAni = AnimationUtils.loadAnimation(activity,R.anim.popy_text);

        fadeAni.setAnimationListener(new AnimationListener() {
        	  public void onAnimationEnd(Animation arg0) {
        		 centreText.setText("");

        	  }
        	  public void onAnimationRepeat(Animation arg0) {
        	  }

        	  public void onAnimationStart(Animation arg0) {
        		  centreText.setText(message);

        	  }

        	});

        centreText.clearAnimation();
        centreText.startAnimation(fadeAni);
	}
	/**
	 * Sends the back button to back(), so the first press during play ends the game instead of
	 * leaving.
	 */
	@Override
    public void onBackPressed() {
		back();
    }

    /**
     * Handles the back key itself and returns true for it. All other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean goingBack = false;

        if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
        {

        	goingBack = true;

        	back();

        }

        if (!goingBack)
           goingBack = super.onKeyDown(keyCode, event);
        return goingBack;
    }
    /**
     * The first press ends a running game and shows the game-over screen. A press after the game
     * has ended closes the activity.
     */
    private void back() {

    	if (!gameOver) {
    		gameover();
    	}
    	else {
    		activity.finish();
    	}

    }

}
