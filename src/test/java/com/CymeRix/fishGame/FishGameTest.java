package com.CymeRix.fishGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.sightread.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FishGameTest {
	private SharedPreferences prefs;
	private FishGame game;

	@Before
	public void setUp() {
		// What the app's start does.
		SoundManager.initialize(RuntimeEnvironment.getApplication());
		SoundManagerNewEffects.initialize(RuntimeEnvironment.getApplication());
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0);
	}

	/** A game opened directly; its random spawner is stopped so each test sends what it needs. */
	private void startGame() {
		ActivityController<FishGame> controller = Robolectric.buildActivity(FishGame.class).create();
		controller.get().timer.cancel();
		game = controller.start().postCreate(null).resume().visible().get();
	}

	private void runUntil(BooleanSupplier done, long maxMs) {
		long end = SystemClock.uptimeMillis() + maxMs;
		while (!done.getAsBoolean() && SystemClock.uptimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		assertTrue(done.getAsBoolean());
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/** Touches the WidePiano key and waits for the fish to land. */
	private void play(int key) {
		ViewGroup keys = (ViewGroup) game.findViewById(R.id.keyBaseRelativeLayout);
		for (int i = 0; i < keys.getChildCount(); i++) {
			View k = keys.getChildAt(i);
			if (Integer.valueOf(key).equals(k.getTag())) {
				k.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
				k.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			}
		}
		runUntil(() -> !FishGame.playerMoving && FishGame.fishLayout.getAnimation() instanceof FishIdleAnimation, 3000);
	}

	/** The y the fish's middle sits on, from the staff lines drawn (line 0 is the top one). */
	private int fishMiddle() {
		return FishGame.fishLayout.getTop() + FishGame.fishLayout.getHeight() / 2;
	}

	private int lineMiddle(int line) {
		View v = ((ViewGroup) game.findViewById(R.id.fishBaseRelativeLayout)).getChildAt(4 - line);
		return v.getTop() + v.getHeight() / 2;
	}

	@Test
	public void homeShowsTopScoreAndTutorialPagesAndKeepsTheFullVersionCheck() {
		FishHome first = Robolectric.buildActivity(FishHome.class).setup().get();
		assertEquals(View.VISIBLE, first.findViewById(R.id.tutorialLayout).getVisibility());

		prefs.edit().putInt("FishHighScore", 120).commit();
		FishHome home = Robolectric.buildActivity(FishHome.class).setup().get();
		assertEquals("Top score: 120", ((TextView) home.findViewById(R.id.scoreTextView)).getText().toString());
		View tutorial = home.findViewById(R.id.tutorialLayout);
		assertEquals(View.GONE, tutorial.getVisibility());

		home.findViewById(R.id.HowToPlayRelativeLayout).performClick();
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		tutorial.performClick();
		assertTrue(tutorial.getBackground() instanceof AnimationDrawable);
		tutorial.performClick();
		assertTrue(tutorial.getBackground() instanceof AnimationDrawable);
		tutorial.performClick();
		assertFalse(tutorial.getBackground() instanceof AnimationDrawable);
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());

		// Without the full version a tap offers the store instead of starting the game.
		home.findViewById(R.id.baseRelativeLayout).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void notesMoveTheFishToTheirRowsInEitherClefAndFoodOnItsRowIsEaten() {
		startGame();
		play(44); // E4, bottom line
		assertEquals(lineMiddle(4), fishMiddle());
		play(57); // F5, top line
		assertEquals(lineMiddle(0), fishMiddle());
		play(50); // A#4 sits on A4, the second space up
		assertEquals((lineMiddle(2) + lineMiddle(3)) / 2, fishMiddle());

		// Food on the fish's row is eaten (after three moves: no combo); food on another row is
		// missed.
		game.spawnFood(5);
		game.spawnFood(2);
		runUntil(() -> text(R.id.scoreTextView).equals("Score: 10"), 10000);
		runUntil(() -> text(R.id.comboTextView).equals("Combo x0"), 5000);

		game.cleffChange();
		runUntil(() -> !FishGame.inTreble && !FishGame.pianoMoving, 20000);
		play(23); // G2, bottom line in bass
		assertEquals(lineMiddle(4), fishMiddle());
		play(37); // A3, top line in bass
		assertEquals(lineMiddle(0), fishMiddle());
	}

	@Test
	public void sharksOnTheFishRowTakeEnergyUntilTheGameEndsWithABetterScoreKept() {
		prefs.edit().putInt("FishHighScore", 10).commit();
		startGame();
		play(44);
		game.spawnFood(8);
		runUntil(() -> text(R.id.scoreTextView).equals("Score: 20"), 10000);

		game.spawnShark(4);
		game.spawnShark(8);
		runUntil(() -> text(R.id.energyTextView).equals("Energy: 4"), 10000);
		runUntil(() -> ((ViewGroup) game.findViewById(R.id.fishBaseRelativeLayout)).getChildCount() == 7, 5000);
		assertEquals("Energy: 4", text(R.id.energyTextView));

		// Rocks with the gap elsewhere hit too.
		game.spawnPair(2, false);
		runUntil(() -> text(R.id.energyTextView).equals("Energy: 3"), 10000);
		for (int i = 0; i < 3; i++)
			game.spawnShark(8);
		runUntil(() -> !FishGame.gameInProgress, 10000);
		assertEquals("Energy: 0", text(R.id.energyTextView));
		assertEquals(View.VISIBLE, game.findViewById(R.id.CenterTextView).getVisibility());
		assertEquals("Out of energy!\nScore: 20", text(R.id.CenterTextView));
		assertEquals(20, prefs.getInt("FishHighScore", 0));
	}

	@Test
	public void returnedBubblesBeatTheSquidAndAWorseScoreLeavesTheTopScore() {
		prefs.edit().putInt("FishHighScore", 500).commit();
		startGame();
		play(44);
		game.squidArrive();
		View squid = ((ViewGroup) game.findViewById(R.id.fishBaseRelativeLayout)).getChildAt(7);
		runUntil(() -> squid.getAnimation() == null || !(squid.getAnimation() instanceof SquidMovementAnimation), 5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FishGame.topStaffPadding, squid.getTop());

		// A bubble on another row goes by; one caught goes back and hurts the squid.
		game.spawnBubble(2);
		for (int hits = 1; hits <= 5; hits++) {
			final int health = 5 - hits;
			game.spawnBubble(8);
			runUntil(() -> FishGame.squidHealth == health, 15000);
		}
		assertFalse(FishGame.gameInProgress);
		assertEquals("You beat the squid!\nScore: 0", text(R.id.CenterTextView));
		assertEquals(500, prefs.getInt("FishHighScore", 0));

		game.findViewById(R.id.PlayAgainTextView).performClick();
		assertEquals(FishGame.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertTrue(game.isFinishing());
	}
}
