package com.CymeRix.fishGame;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.CymeRix.sightread.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fish game: notes played on the piano swim the fish to their row on the staff, where it eats
 * food and must dodge sharks, rocks and ink; the squid is beaten with its own bubbles, returned by
 * catching them. Rows are counted in half spaces down from the top staff line.
 */
public class FishGame extends Activity {
	// Read and written by the animations.
	static int screenWidth, screenHeight, trebleWidth, trebleHeight, bassWidth, bassHeight, topStaffPadding;
	/**
	 * comboMultiplyer is capped at 10. movesForCombo counts the moves since the last food.
	 */
	static int fishXPos, fishHeightAddition, squidHealth, comboMultiplyer, movesForCombo;
	static boolean inTreble, playerMoving, gameInProgress, pianoMoving;
	static RelativeLayout fishLayout;

	/**
	 * The squid comes on the first tick after tick 30 that is not a clef tick, which is tick 31.
	 */
	private static final int maxEnergy = 5, maxSquidHealth = 5, squidAfter = 30, cleffEvery = 10;
	/**
	 * One per hit, indexed by squidHealth after the hit, so the array's length must equal
	 * maxSquidHealth.
	 */
	private static final int[] bandaids = {R.drawable.squid_bandaid1, R.drawable.squid_bandaid2, R.drawable.squid_bandaid3, R.drawable.squid_bandaid4, R.drawable.squid_bandaid5};
	private static FishGame activity;
	private static RelativeLayout fishBaseRelativeLayout, squidLayout;
	private static TextView scoreTextView, comboTextView, energyTextView, CenterTextView, PlayAgainTextView, ExitTextView;
	private static ArrayList<RelativeLayout> returnedBubbles;
	private static int score, energy, halfSpace, itemSize, squidX, squidMouthY;
	private static float itemSpeed;
	private static Random rnd = new Random();
	private RelativeLayout keyBaseRelativeLayout;
	private ImageView cleffImageView;
	private TextView pianoTextView;
	private WidePiano piano;
	private PitchDetector pitchDetector;
	private boolean modeRealPiano;
	private int spawnCount, cleffXPos;
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fish_game);

		// Static so that the static callbacks the animations call can reach the activity.
		activity = this;

		fishBaseRelativeLayout = (RelativeLayout) findViewById(R.id.fishBaseRelativeLayout);
		fishLayout = (RelativeLayout) findViewById(R.id.fishRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		cleffImageView = (ImageView) findViewById(R.id.cleffImageView);
		pianoTextView = (TextView) findViewById(R.id.pianoTextView);
		scoreTextView = (TextView) findViewById(R.id.scoreTextView);
		comboTextView = (TextView) findViewById(R.id.comboTextView);
		energyTextView = (TextView) findViewById(R.id.energyTextView);
		CenterTextView = (TextView) findViewById(R.id.CenterTextView);
		PlayAgainTextView = (TextView) findViewById(R.id.PlayAgainTextView);
		ExitTextView = (TextView) findViewById(R.id.ExitTextView);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;

		// The statics outlive the last game, so a new game sets every one of them.
		inTreble = true;
		playerMoving = false;
		pianoMoving = false;
		gameInProgress = true;
		squidHealth = maxSquidHealth;
		comboMultiplyer = 0;
		movesForCombo = 0;
		score = 0;
		energy = maxEnergy;
		squidLayout = null;
		returnedBubbles = new ArrayList<RelativeLayout>();

		// The space above the piano (WidePiano takes 35% of the screen and 10 px of margins) is cut
		// into 16 half spaces: the top staff line sits 4 down, so rows from 2 above it (C4 in bass)
		// to 10 below it (C4 in treble) fit. Food and enemies are one space tall, the fish half a
		// space taller, so both centre on a row.
		halfSpace = (screenHeight - Math.round(screenHeight * 0.35f) - 10) / 16;
		topStaffPadding = halfSpace * 4;
		itemSize = halfSpace * 2;
		fishHeightAddition = halfSpace;
		// An item crosses the screen in 8 seconds.
		itemSpeed = screenWidth / 8000f;

		for (int i = 0; i < 5; i++) {
			View line = new View(this);
			line.setBackgroundColor(Color.BLACK);
			RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(screenWidth, 2);
			// The lines sit one space apart on rows 0, 2, 4, 6 and 8. The -1 centres each 2 px
			// line on its row.
			lineParams.setMargins(0, topStaffPadding + i * itemSize - 1, 0, 0);
			// Index 0 puts the lines under every other child, so they draw behind the fish and the
			// items.
			fishBaseRelativeLayout.addView(line, 0, lineParams);
		}

		// The treble clef drops in from above the screen.
		cleffXPos = halfSpace;
		trebleWidth = halfSpace * 5;
		trebleHeight = halfSpace * 12;
		bassWidth = halfSpace * 6;
		bassHeight = halfSpace * 8;
		RelativeLayout.LayoutParams cleffParams = new RelativeLayout.LayoutParams(trebleWidth, trebleHeight);
		// Starts its own full height above the top edge.
		cleffParams.setMargins(cleffXPos, trebleHeight * -1, 0, 0);
		cleffImageView.setLayoutParams(cleffParams);
		// It lands with its top 20% of its height above the top staff line.
		cleffImageView.startAnimation(new CleffAnimation(trebleHeight * -1, topStaffPadding - Math.round(0.20f * trebleHeight), cleffImageView, this, cleffXPos));

		// The fish starts on the middle line, idling once it has its size.
		fishXPos = screenWidth / 6;
		RelativeLayout.LayoutParams fishParams = new RelativeLayout.LayoutParams(halfSpace * 4, halfSpace * 3);
		// The fish is one half space taller than an item, so it sits half of that higher. With
		// halfSpace 43, both centres fall at rowY + 43.
		fishParams.setMargins(fishXPos, rowY(4) - fishHeightAddition / 2, 0, 0);
		fishLayout.setLayoutParams(fishParams);
		fishLayout.post(new Runnable() {
			@Override
			public void run() {
				fishLayout.startAnimation(new FishIdleAnimation(-25f, 25f, 20, fishLayout, activity));
			}
		});

		piano = new WidePiano(this, keyBaseRelativeLayout, pianoTextView, 1);

		SharedPreferences settings = getSharedPreferences("UserPrefs", 0);
		// Only exactly "Piano" selects the microphone; null or any other value keeps the on-screen
		// keys.
		if ("Piano".equals(settings.getString("PianoMode", null))) {
			modeRealPiano = true;
			pitchDetector = new PitchDetector(pianoTextView, this);
			piano.setEnabled(false);
			pitchDetector.start();
		}

		pianoTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text is skipped, since Integer.parseInt("") throws.
				if (s.length() > 0)
					notePlay(Integer.parseInt(s.toString()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		updateText();

		// Something new comes every 2 seconds.
		timer = new Timer();
		// The Timer runs on its own thread, so each tick is posted to the UI thread. The first
		// tick is at 2 s, then one every 2 s.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						nextThing();
					}
				});
			}
		}, 2000, 2000);
	}

	/**
	 * The top of an item on a row; the fish's top on it is half of fishHeightAddition higher.
	 */
	private static int rowY(int row) {
		// Row 0 (the top line) gives topStaffPadding - halfSpace; row -2 gives topStaffPadding - 3
		// * halfSpace.
		return topStaffPadding + (row - 1) * halfSpace;
	}

	/**
	 * Swims the fish to the row of the note in the clef shown, a sharp to the row of the key below,
	 * also while the piano slides, as the things already out keep coming.
	 */
	private void notePlay(int noteNum) {
		// With a real piano the note is already heard.
		if (!modeRealPiano)
			SoundManager.getInstance().playNote(noteNum);

		// The sound still plays when the fish can't move.
		if (!gameInProgress || playerMoving)
			return;

		// Assumes the key one below a black key is white.
		if (Constants.blackKeys.contains(noteNum))
			noteNum--;

		// The top line is F5 (white key 33) in treble and A3 (white key 21) in bass.
		int row = (inTreble ? 33 : 21) - Constants.whiteKeys.indexOf(noteNum);
		// Rows outside -2 to 10 lie beyond the field, so the note is ignored.
		if (row < -2 || row > 10)
			return;

		// The fish moves screenHeight / 1000 px per ms, from its current top.
		fishLayout.startAnimation(new FishAnimation(fishLayout.getTop(), rowY(row) - fishHeightAddition / 2, fishLayout, this, fishXPos, screenHeight / 1000f));
	}

	/**
	 * Each tick: every tenth changes the clef, then the squid comes; before it food, sharks and
	 * rocks, after it bubbles and ink. Nothing comes while the piano slides.
	 */
	private void nextThing() {
		// spawnCount advances only on ticks that spawn, so the clef changes every tenth of those.
		if (!gameInProgress || pianoMoving)
			return;

		spawnCount++;
		// 0 to 8: from the top staff line to the bottom one.
		int row = rnd.nextInt(9);

		// Checked first, so ticks 10, 20, 30 and so on change the clef even after the squid has
		// come.
		if (spawnCount % cleffEvery == 0)
			cleffChange();
		else if (squidLayout == null && spawnCount > squidAfter)
			squidArrive();
		else if (squidLayout != null) {
			// With the squid out, bubbles and ink come half the time each.
			if (rnd.nextInt(2) == 0)
				spawnBubble(row);
			else
				spawnPair(row, true);
		} else {
			switch (rnd.nextInt(3)) {
				case 0: spawnFood(row); break;
				case 1: spawnShark(row); break;
				default: spawnPair(row, false); break;
			}
		}
	}

	/**
	 * The clef rises off (CleffAnimation drops the other one in) and the piano slides to the other
	 * clef's keys, where WidePiano puts them.
	 */
	void cleffChange() {
		// Rises from its current top until it is its own height above the screen.
		cleffImageView.startAnimation(new CleffAnimation(cleffImageView.getTop(), (inTreble ? trebleHeight : bassHeight) * -1, cleffImageView, this, cleffXPos));

		int pianoX = ((FrameLayout.LayoutParams) keyBaseRelativeLayout.getLayoutParams()).leftMargin;
		// screenWidth / 12 is integer division, so a width of 1920 gives 160 and keyWidth 161.
		int keyWidth = Math.round(screenWidth / 12) + 1;
		// Leaving treble, the piano slides to keyWidth - screenWidth (-1759 on a 1920 screen);
		// leaving bass, it slides back to 0.
		keyBaseRelativeLayout.startAnimation(new pianoAnimation(pianoX, inTreble ? 0 : keyWidth - screenWidth, keyBaseRelativeLayout, this));
	}

	/**
	 * A view laid at x, y in the play field. The negative right margin keeps RelativeLayout from
	 * narrowing one that starts past the right edge.
	 */
	private static RelativeLayout addMover(int width, int height, int x, int y) {
		RelativeLayout layout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(x, y, width * -1, 0);
		fishBaseRelativeLayout.addView(layout, params);
		return layout;
	}

	void spawnFood(int row) {
		RelativeLayout food = addMover(itemSize, itemSize, screenWidth, rowY(row));
		// Runs from the right edge until it is a whole item past the left edge.
		food.startAnimation(new FishFoodAnimation(screenWidth, itemSize * -1, food, this, rowY(row), itemSpeed));
	}

	void spawnShark(int row) {
		RelativeLayout shark = addMover(itemSize * 2, itemSize, screenWidth, rowY(row));
		shark.setBackgroundResource(R.drawable.fish_shark1);
		shark.setTag(R.drawable.fish_shark1);
		shark.startAnimation(new EnemyFishAnimation(screenWidth, itemSize * -2, shark, this, rowY(row), itemSpeed));
	}

	/**
	 * Rocks, or ink from the squid's mouth, above and below a gap the fish's size on the row.
	 */
	void spawnPair(int row, boolean ink) {
		// Ink leaves the squid; rocks enter at the right edge.
		int fromX = ink ? squidX : screenWidth;
		int gapTop = rowY(row) - fishHeightAddition / 2;
		// The gap is exactly the fish's height, at the same offset the fish takes on a row.
		int gapBottom = gapTop + fishLayout.getHeight();

		RelativeLayout top = addMover(itemSize, gapTop, fromX, 0);
		// Fills from the bottom of the gap to the bottom of the play field.
		RelativeLayout bottom = addMover(itemSize, fishBaseRelativeLayout.getHeight() - gapBottom, fromX, gapBottom);
		top.setBackgroundResource(ink ? R.drawable.fish_ink_top : R.drawable.fish_rock_top);
		bottom.setBackgroundResource(ink ? R.drawable.fish_ink_bottom : R.drawable.fish_rock_bottom);
		top.startAnimation(new staticFishAnimation(fromX, itemSize * -1, top, this, rowY(row), itemSpeed, true, ink, squidMouthY));
		bottom.startAnimation(new staticFishAnimation(fromX, itemSize * -1, bottom, this, rowY(row), itemSpeed, false, ink, squidMouthY));
	}

	/**
	 * The squid swims in on the right, its tentacles rocking.
	 */
	void squidArrive() {
		int squidWidth = halfSpace * 6;
		int squidHeight = halfSpace * 8;
		// The squid stops half a space from the right edge.
		squidX = screenWidth - squidWidth - halfSpace;
		// Half a row off the rows: a returning bubble is checked against the fish on this row.
		squidMouthY = topStaffPadding + squidHeight / 2 + halfSpace / 2;

		squidLayout = addMover(squidWidth, squidHeight, screenWidth, topStaffPadding);
		squidLayout.setBackgroundResource(R.drawable.squid_body);
		// Slides in over 2000 ms at a fixed height.
		squidLayout.startAnimation(new SquidMovementAnimation(screenWidth, squidX, topStaffPadding, topStaffPadding, squidLayout, this, 2000));

		ImageView tentacles = new ImageView(this);
		tentacles.setImageResource(R.drawable.squid1);
		RelativeLayout.LayoutParams tentacleParams = new RelativeLayout.LayoutParams(squidWidth, squidHeight / 2);
		tentacleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		squidLayout.addView(tentacles, tentacleParams);
		tentacles.startAnimation(new SquidAnimation(squidWidth / 2, 0));
	}

	/**
	 * A bubble from the squid along a row. One that is missed has no end action of its own, so it
	 * goes when its run ends.
	 */
	void spawnBubble(int row) {
		final RelativeLayout bubble = addMover(itemSize, itemSize, squidX, rowY(row));
		bubble.setBackgroundResource(R.drawable.fish_puff_1);
		bubble.setTag(R.drawable.fish_puff_1);
		ReturnBubbleAnimation bubbleAnimation = new ReturnBubbleAnimation(squidX, itemSize * -1, rowY(row), rowY(row), bubble, itemSpeed, 1);
		bubbleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				destroyView(bubble);
			}
		});
		bubble.startAnimation(bubbleAnimation);
	}

	/**
	 * The fish caught a bubble: it goes back to the squid's mouth, once.
	 */
	static void bubbleMoveMid(RelativeLayout bubble) {
		// A bubble can touch the fish on many frames; this list makes it turn back once. Only
		// onCreate replaces the list.
		if (returnedBubbles.contains(bubble))
			return;
		returnedBubbles.add(bubble);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubble.getLayoutParams();
		bubble.startAnimation(new ReturnBubbleAnimation(params.leftMargin, squidX, params.topMargin, squidMouthY, bubble, itemSpeed, 2));
	}

	/**
	 * A returned bubble hit the squid: a bandaid for each hit, and the bubble flies off. The last
	 * hit wins the game.
	 */
	static void squidHit(RelativeLayout bubble) {
		// Flies from the mouth to the right edge and the top. After the game ends it still flies
		// but does no damage.
		bubble.startAnimation(new ReturnBubbleAnimation(squidX, screenWidth, squidMouthY, 0, bubble, itemSpeed, 3));
		if (!gameInProgress)
			return;

		squidHealth--;
		ImageView bandaid = new ImageView(activity);
		// The first hit uses bandaids[4] and the last uses bandaids[0].
		bandaid.setImageResource(bandaids[squidHealth]);
		RelativeLayout.LayoutParams bandaidParams = new RelativeLayout.LayoutParams(halfSpace * 2, halfSpace);
		// Each hit lands one half space further left, alternating between one and two half spaces
		// down.
		bandaidParams.setMargins(squidHealth * halfSpace, halfSpace * (1 + squidHealth % 2), 0, 0);
		squidLayout.addView(bandaid, bandaidParams);

		if (squidHealth == 0) {
			// FishAnimation keeps the fish idling while squidHealth is 0.
			squidLayout.setBackgroundResource(R.drawable.squid_dead);
			squidLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fish_squid_death));
			fishLayout.startAnimation(new FishWinAnimation(fishXPos, screenWidth / 2, itemSpeed, fishLayout));

			// The babies the squid kept swim free.
			for (int i = 0; i < 2; i++) {
				int babyImage = (i == 0) ? R.drawable.fish_baby_boy1 : R.drawable.fish_baby_girl1;
				RelativeLayout baby = addMover(itemSize, itemSize, squidX, squidMouthY);
				baby.setBackgroundResource(babyImage);
				baby.setTag(babyImage);
				// Each baby heads for a random point in the top half of the screen.
				baby.startAnimation(new BabyWinAnimation(squidX, rnd.nextInt(screenWidth - itemSize), squidMouthY, rnd.nextInt(screenHeight / 2 - itemSize), itemSpeed, baby, activity, i == 0));
			}
			endGame("You beat the squid!");
		}
	}

	/**
	 * Food that ran its path or was caught. A caught one was pinned to the parent's left by
	 * FishFoodAnimation: it scores 10 times one more than the combo, and the combo grows when the
	 * fish reached it in one move (moves dodging rocks don't count). A missed one ends the combo.
	 */
	static void FoodMoveEnd(RelativeLayout food) {
		destroyView(food);
		if (!gameInProgress)
			return;

		// getRules() holds 0 for a rule that is not set, so a non-zero value marks a catch.
		if (((RelativeLayout.LayoutParams) food.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
			// Zero or one move since the last food keeps the combo growing.
			if (movesForCombo <= 1)
				comboMultiplyer = Math.min(comboMultiplyer + 1, 10);
			else
				comboMultiplyer = 0;
			movesForCombo = 0;
			// Example: combo 3 scores 40 points; the cap of 10 scores 110.
			score += 10 * (comboMultiplyer + 1);
			// The eat animation plays only while the fish is still, so it never cuts a swim short.
			if (!playerMoving)
				fishLayout.startAnimation(new FishEatAnimation(fishLayout, activity));
		} else {
			comboMultiplyer = 0;
		}
		updateText();
	}

	/**
	 * A shark (2), rock (3) or ink (4) met the fish: the combo ends and a unit of energy goes.
	 */
	static void EnemyHit(RelativeLayout enemy, int kind) {
		if (!gameInProgress)
			return;
		comboMultiplyer = 0;
		// One unit of energy, and no moves.
		setHealth(-1, 0);
	}

	/**
	 * Adds to the energy and to the moves made since the last food (FishAnimation adds one per
	 * move). No energy ends the game.
	 */
	static void setHealth(int energyChange, int moves) {
		energy += energyChange;
		movesForCombo += moves;
		updateText();

		// The gameInProgress check makes the game end once, even if energy keeps falling.
		if (energy <= 0 && gameInProgress) {
			// Stops any running fish animation, so the hit image stays.
			fishLayout.clearAnimation();
			fishLayout.setBackgroundResource(R.drawable.fish_player_hit);
			endGame("Out of energy!");
		}
	}

	static void destroyView(RelativeLayout v) {
		// A view can be ended twice; once it has no parent, the second call does nothing.
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
	}

	private static void updateText() {
		scoreTextView.setText("Score: " + score);
		comboTextView.setText("Combo x" + comboMultiplyer);
		energyTextView.setText("Energy: " + energy);
	}

	/**
	 * Stops the game, keeps the score as FishHighScore when it beats the stored one, and shows
	 * the end screen.
	 */
	private static void endGame(String text) {
		gameInProgress = false;
		// Stops new spawns; things already moving carry on.
		activity.timer.cancel();

		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		// A missing key counts as 0, so a score of 0 never creates it. NewMainActivity reads the
		// key's presence as the game being bought.
		if (score > settings.getInt("FishHighScore", 0))
			settings.edit().putInt("FishHighScore", score).commit();

		CenterTextView.setText(text + "\nScore: " + score);
		CenterTextView.setVisibility(View.VISIBLE);
		PlayAgainTextView.setVisibility(View.VISIBLE);
		ExitTextView.setVisibility(View.VISIBLE);
	}

	public void playAgain_Click(View view) {
		// Restarts through a fresh activity, whose onCreate resets every static.
		startActivity(getIntent());
		finish();
	}

	public void exit_click(View view) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled Timer can't be scheduled again, so the activity finishes rather than resume
		// a dead game.
		timer.cancel();
		if (modeRealPiano)
			pitchDetector.stop();
		finish();
	}
}
