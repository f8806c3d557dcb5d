package com.CymeRix.fishGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.sightread.NewMainActivity;
import com.CymeRix.sightread.R;
import com.CymeRix.sightread.TestApp;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Plays the fish game on an 800x480 dp landscape screen. Most tests stop the random spawner and
 * spawn by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FishGameTest {
	private SharedPreferences prefs;
	private ActivityController<FishGame> controller;
	private FishGame game;
	private ViewGroup field;

	@Before
	public void setUp() {
		// What the app's start does.
		prefs = TestApp.start();
		TestApp.firstRun(prefs).commit();
	}

	/**
	 * A game opened directly, as the home screen does in the full version; its random spawner is
	 * stopped so each test sends what it needs. Robolectric runs a view animation to its end
	 * within one idle.
	 */
	private void startGame() {
		controller = Robolectric.buildActivity(FishGame.class).create();
		// Cancelled between create and start, so the spawner never fires before the tests place
		// their own items.
		controller.get().timer.cancel();
		game = controller.start().postCreate(null).resume().visible().get();
		field = (ViewGroup) game.findViewById(R.id.fishBaseRelativeLayout);
	}

	/**
	 * Steps the main looper 16 ms at a time until the condition holds or maxMs of its clock has
	 * passed, then asserts it. A condition already true costs no time.
	 */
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
			// The key number is matched through equals, so keys with no tag or a tag of another
			// type are skipped without a cast error.
			if (Integer.valueOf(key).equals(k.getTag())) {
				k.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
				k.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			}
		}
		// Done when the fish has stopped and is back on its idle animation.
		runUntil(() -> !FishGame.playerMoving && FishGame.fishLayout.getAnimation() instanceof FishIdleAnimation, 3000);
	}

	/** The y the fish's middle sits on, and that of a staff line drawn (0 is the top one). */
	private int fishMiddle() {
		return FishGame.fishLayout.getTop() + FishGame.fishLayout.getHeight() / 2;
	}

	private int lineMiddle(int line) {
		View v = field.getChildAt(4 - line);
		return v.getTop() + v.getHeight() / 2;
	}

	@Test
	public void homeFromTheMenuShowsTopScoreAndTutorialPagesAndKeepsTheFullVersionCheck() {
		prefs.edit().putInt("FishHighScore", 120).commit();
		NewMainActivity menu = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		menu.findViewById(R.id.Game1RelativeLayout).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(FishHome.class.getName(), intent.getComponent().getClassName());
		FishHome home = Robolectric.buildActivity(FishHome.class, intent).setup().get();
		assertEquals("Top score: 120", ((TextView) home.findViewById(R.id.scoreTextView)).getText().toString());
		View tutorial = home.findViewById(R.id.tutorialLayout);
		assertEquals(View.GONE, tutorial.getVisibility());

		home.findViewById(R.id.HowToPlayRelativeLayout).performClick();
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		for (int page = 1; page <= 3; page++) {
			tutorial.performClick();
			assertEquals(page < 3, tutorial.getBackground() instanceof AnimationDrawable);
		}
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());

		// Without the full version a tap offers the store instead of starting the game.
		home.findViewById(R.id.baseRelativeLayout).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());

		// With no score yet the tutorial opens by itself.
		prefs.edit().remove("FishHighScore").commit();
		FishHome first = Robolectric.buildActivity(FishHome.class).setup().get();
		assertEquals(View.VISIBLE, first.findViewById(R.id.tutorialLayout).getVisibility());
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
		// Waits until the field is back to seven children, with both foods gone. One eaten food
		// scores 10 here.
		runUntil(() -> text(R.id.scoreTextView).equals("Score: 10") && field.getChildCount() == 7, 10000);
		assertEquals("Combo x0", text(R.id.comboTextView));

		// The clef changes to bass and the piano slides to the bass keys.
		game.cleffChange();
		runUntil(() -> !FishGame.inTreble && !FishGame.pianoMoving, 20000);
		// The bass keys sit at the left edge.
		assertEquals(0, ((FrameLayout.LayoutParams) game.findViewById(R.id.keyBaseRelativeLayout).getLayoutParams()).leftMargin);
		play(23); // G2, bottom line in bass
		assertEquals(lineMiddle(4), fishMiddle());
		play(37); // A3, top line in bass
		assertEquals(lineMiddle(0), fishMiddle());
	}

	@Test
	public void inRealPianoModeTheNoteHeardMovesTheFish() throws Exception {
		prefs.edit().putString("PianoMode", "Piano").commit();
		// Key 49 is A4 at 440 Hz. Eight semitones up gives 440 * 2^(8/12), about 698.5 Hz.
		final double hz = 440 * Math.pow(2, (57 - 49) / 12.0); // F5, the top line
		TestApp.hear(() -> hz, 8000, 500);
		startGame();
		try {
			// Up to 3 s of time in 50 ms steps, stopping as soon as the fish is on the top line.
			for (int t = 0; t < 3000 && fishMiddle() != lineMiddle(0); t += 50)
				TestApp.pass(50, 50);
			assertEquals(lineMiddle(0), fishMiddle());
		} finally {
			// Paused even when the assertion fails.
			controller.pause();
		}
	}

	@Test
	public void sharksAndRocksOnTheFishRowTakeEnergyUntilTheGameEndsWithABetterScoreKept() {
		prefs.edit().putInt("FishHighScore", 10).commit();
		startGame();
		play(44);
		game.spawnFood(8);
		// After a single move the food scores 20, against 10 after the three moves above.
		runUntil(() -> text(R.id.scoreTextView).equals("Score: 20"), 10000);

		// A shark on the fish's row bites, one on another row goes by.
		game.spawnShark(4);
		game.spawnShark(8);
		runUntil(() -> field.getChildCount() == 7, 10000);
		// Each hit costs one energy. Here it is 4, then 3 after the rocks, then three more bites
		// take it to 0.
		assertEquals("Energy: 4", text(R.id.energyTextView));

		// Rocks hit unless the fish is in their gap.
		game.spawnPair(8, false);
		game.spawnPair(2, false);
		runUntil(() -> field.getChildCount() == 7, 10000);
		assertEquals("Energy: 3", text(R.id.energyTextView));

		for (int i = 0; i < 3; i++)
			game.spawnShark(8);
		runUntil(() -> !FishGame.gameInProgress, 10000);
		assertEquals("Energy: 0", text(R.id.energyTextView));
		assertEquals(View.VISIBLE, game.findViewById(R.id.CenterTextView).getVisibility());
		assertEquals("Out of energy!\nScore: 20", text(R.id.CenterTextView));
		// 20 beats the stored 10, so it is saved.
		assertEquals(20, prefs.getInt("FishHighScore", 0));

		game.findViewById(R.id.ExitTextView).performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void returnedBubblesBeatTheSquidAndAWorseScoreLeavesTheTopScore() {
		prefs.edit().putInt("FishHighScore", 500).commit();
		startGame();
		play(44);
		game.squidArrive();
		// Child 7 is the squid, added after the field's seven children.
		View squid = field.getChildAt(7);
		runUntil(() -> !(squid.getAnimation() instanceof SquidMovementAnimation), 5000);
		// One more idle, so the layout reflects where the animation left the squid.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FishGame.topStaffPadding, squid.getTop());

		// A bubble on another row goes by; one the fish meets goes back and hurts the squid. Ink
		// with its gap elsewhere hurts the fish.
		game.spawnBubble(2);
		game.spawnBubble(8);
		game.spawnPair(4, true);
		// Eight children: the field's seven and the squid.
		runUntil(() -> field.getChildCount() == 8, 20000);
		assertEquals(4, FishGame.squidHealth);
		assertEquals("Energy: 4", text(R.id.energyTextView));

		// Four more returned bubbles. (The babies freed by the win swim for ever, which Robolectric
		// would run within one idle, so the game is not idled from here on.)
		for (int i = 0; i < 4; i++)
			FishGame.squidHit(new RelativeLayout(game));
		assertEquals(0, FishGame.squidHealth);
		// One child for the tentacles plus a bandaid for each of the five hits.
		assertEquals(1 + 5, ((ViewGroup) squid).getChildCount()); // the tentacles and a bandaid a hit
		assertFalse(FishGame.gameInProgress);
		assertTrue(FishGame.fishLayout.getAnimation() instanceof FishWinAnimation);
		assertTrue(field.getChildAt(field.getChildCount() - 1).getAnimation() instanceof BabyWinAnimation);
		assertEquals("You beat the squid!\nScore: 0", text(R.id.CenterTextView));
		assertEquals(500, prefs.getInt("FishHighScore", 0));

		game.findViewById(R.id.PlayAgainTextView).performClick();
		assertEquals(FishGame.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertTrue(game.isFinishing());
	}
}
