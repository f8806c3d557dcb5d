package com.CymeRix.cowboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.Things.Constants;
import com.CymeRix.sightread.NewMainActivity;
import com.CymeRix.sightread.R;
import com.CymeRix.sightread.TestApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the cowboy scale game through its views on an 800x480 dp landscape screen, with the looper
 * paused and sounds given a fixed length.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CowboyTest {
	private SharedPreferences prefs;
	private ActivityController<CowboyMainActivity> controller;
	private CowboyMainActivity game;

	@Before
	public void startTheApp() {
		// Animations run a frame (15 ms) a step of the looper's clock, as on a device, rather than
		// to their end at the next step (a target spinning until its Timer stops it would never end).
		ShadowChoreographer.setPaused(true);
		// A device decodes the music; here each sound is said to last 1.5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0);
		// The menu is built with this flag already set, and before any test opens a screen.
		prefs.edit().putBoolean("HadFirstRun", true).commit();
		Robolectric.buildActivity(NewMainActivity.class).setup();
	}

	/** The looper's clock a frame at a time. */
	private static void idle(long ms) {
		// Steps of 15 ms, the frame length the paused Choreographer advances by.
		TestApp.idle(ms, 15);
	}

	/** Real time for the game's Timers, the looper keeping pace. */
	private static void waitFor(BooleanSupplier condition, long maxMs) {
		// The condition is checked every 15 ms, up to maxMs.
		TestApp.waitFor(condition, 15, maxMs);
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/**
	 * The resource id the target's drawable was made from, so it can be compared with R.drawable
	 * ids.
	 */
	private static int image(Panel target) {
		return shadowOf(target.getImage().getDrawable()).getCreatedFromResId();
	}

	/** The targets shown, left to right. */
	private List<Panel> targets() throws Exception {
		// Both rows are gathered, hidden cards left out, then sorted by left margin, so index 0 is
		// the leftmost card and the keyboard check below can step by one.
		List<Panel> shown = new ArrayList<>();
		for (String row : new String[] {"whiteKeys", "blackKeys"}) {
			for (Panel p : TestApp.<Panel[]>field(game, row))
				if (p.getPanel().getVisibility() == View.VISIBLE)
					shown.add(p);
		}
		shown.sort(Comparator.comparingInt(p -> ((RelativeLayout.LayoutParams) p.getPanel().getLayoutParams()).leftMargin));
		return shown;
	}

	/** Waits for a level's targets to have turned in, and returns them with the scale named in its title. */
	private List<Panel> level(int[] scaleOut) throws Exception {
		waitFor(() -> text(R.id.titleTextView).endsWith(" Town"), 5000);
		List<Panel> shown = targets();
		// The list is taken once the title is set; its cards are then awaited until none has an
		// animation, and given 200 ms more to settle.
		waitFor(() -> shown.stream().allMatch(p -> p.getPanel().getAnimation() == null), 5000);
		idle(200);
		String name = text(R.id.titleTextView).replace(" Town", "");
		// indexOf gives -1 for a title not in ALL_SCALE_NAMES, which throws here. The first eight
		// keys are copied, so scaleOut needs room for eight.
		int[] scale = CowboyMainActivity.ALL_SCALES[Arrays.asList(CowboyMainActivity.ALL_SCALE_NAMES).indexOf(name)];
		System.arraycopy(scale, 0, scaleOut, 0, 8);
		// The targets make a keyboard: a semitone apart left to right, naturals on the white cards.
		for (int i = 0; i < shown.size(); i++) {
			Panel p = shown.get(i);
			assertEquals(shown.get(0).getKeyNum() + i, p.getKeyNum());
			assertEquals(p.isWhiteKey(), Constants.whiteKeys.contains(p.getKeyNum()));
		}
		return shown;
	}

	private static boolean inScale(int[] scale, Panel p) {
		return Arrays.stream(scale).anyMatch(k -> k == p.getKeyNum());
	}

	/** A tap on the target, through the window as a finger's would be. */
	private void shoot(Panel target) {
		View v = target.getPanel();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The point comes from the window position because the events go to the activity, which
		// routes them by coordinates. It sits below the card's middle, at three quarters of its
		// height.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() * 0.75f;
		long now = SystemClock.uptimeMillis();
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Shoots the given number of the scale's keys, then others, up to the level's eight eggs. */
	private List<Panel> shootLevel(List<Panel> shown, int[] scale, int right) {
		// Scale keys are taken first, up to right, then other keys until eight are chosen. With
		// fewer cards or scale keys shown, fewer are shot.
		List<Panel> shot = new ArrayList<>();
		for (Panel p : shown)
			if (inScale(scale, p) && shot.size() < right)
				shot.add(p);
		for (Panel p : shown)
			if (!inScale(scale, p) && shot.size() < 8)
				shot.add(p);
		for (Panel p : shot)
			shoot(p);
		// One frame, so the taps are handled before the caller goes on.
		idle(15);
		return shot;
	}

	private void startGame() {
		controller = Robolectric.buildActivity(CowboyMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), CowboyMainActivity.class)).setup();
		game = controller.get();
	}

	@Test
	public void homeOpensFromTheMenuTurnsItsHowToPlayPagesAndKeepsTheFullVersionCheck() {
		// Bought in the shop (a score of 0): the menu's third game opens the cowboy home.
		prefs.edit().putInt("CowboyHighScore", 0).commit();
		NewMainActivity menu = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		menu.findViewById(R.id.Game3RelativeLayout).performClick();
		Intent opened = shadowOf(menu).getNextStartedActivity();
		assertEquals(CowboyHomeActivity.class.getName(), opened.getComponent().getClassName());
		CowboyHomeActivity home = Robolectric.buildActivity(CowboyHomeActivity.class, opened).setup().get();

		// Never played: the how-to-play opens by itself, and each tap turns a page.
		View pages = home.findViewById(R.id.howToPlayBaseLayout);
		TextView page = (TextView) home.findViewById(R.id.tutorialTextView);
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals("How to play", page.getText().toString());
		pages.performClick();
		assertEquals("This game is a fun way of practicing your scales.", page.getText().toString());
		pages.performClick();
		pages.performClick();
		assertEquals("Hit the targets that correlate to the notes of the scale of the saloon.", page.getText().toString());
		pages.performClick();
		idle(600);
		assertEquals(View.INVISIBLE, pages.getVisibility());
		home.findViewById(R.id.HowToPlayRelativeLayout).performClick();
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals("How to play", page.getText().toString());
		home.onBackPressed();
		idle(600);
		assertEquals(View.INVISIBLE, pages.getVisibility());

		// Without the full version a tap offers the store instead of starting the game.
		RelativeLayout base = (RelativeLayout) home.findViewById(R.id.baseRelativeLayout);
		// The store offer is checked by the one view it adds to the base.
		int views = base.getChildCount();
		base.performClick();
		idle(100);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(views + 1, base.getChildCount());
	}

	@Test
	public void aGameStartedDirectlyScoresShotsAtTheScalesKeysAndEndsOnTheScoreScreenKeepingTheBetterScore() throws Exception {
		prefs.edit().putInt("CowboyHighScore", 100).commit();
		startGame();
		// Two of its towns, not twelve.
		Field order = CowboyMainActivity.class.getDeclaredField("randOrder");
		order.setAccessible(true);
		order.set(game, Arrays.copyOf((int[]) order.get(game), 2));

		// Six of the scale's keys and two others: 100, 200, ... 600 for the six.
		int[] scale = new int[8];
		List<Panel> shown = level(scale);
		String town1 = text(R.id.titleTextView).replace(" Town", "");
		List<Panel> shot = shootLevel(shown, scale, 6);
		// Left while the next town is due (7.5 s after the last shot), the game goes on to it once back.
		long shotAt = System.currentTimeMillis();
		controller.pause();
		// The flip turns a white target round to its back while it spins.
		Panel white = shot.stream().filter(Panel::isWhiteKey).findFirst().get();
		waitFor(() -> image(white) == R.drawable.cowboy_1_b, 1000);
		// The score and the spins still finish while the activity is paused.
		waitFor(() -> text(R.id.scoreTextView).equals("2100") && shot.stream().allMatch(p -> !p.isSpinning() && p.getPanel().getAnimation() == null), 10000);
		// Cards not shot keep their fronts (white or black). Shot cards show a tick when in the
		// scale and a cross when not.
		for (Panel p : shown)
			assertEquals(!shot.contains(p) ? (p.isWhiteKey() ? R.drawable.cowboy_1_f : R.drawable.cowboy_2_f)
					: inScale(scale, p) ? R.drawable.progress_tick : R.drawable.progress_cross, image(p));

		// The rest of the 8 s, never less than 0.
		TestApp.pass(Math.max(0, shotAt + 8000 - System.currentTimeMillis()), 15);
		controller.resume();

		// The next town: all eight keys, 100, 200 ... 700 and 1000, and a bonus for the time taken.
		waitFor(() -> !text(R.id.titleTextView).startsWith(town1), 15000);
		shown = level(scale);
		String town2 = text(R.id.titleTextView).replace(" Town", "");
		shootLevel(shown, scale, 8);
		// Only the digits of the bonus label are kept.
		int bonus = Integer.parseInt(text(R.id.timeScoreTextView).replaceAll("\\D", ""));
		assertTrue(bonus > 0 && bonus <= 9000);
		waitFor(() -> text(R.id.scoreTextView).equals(String.valueOf(2100 + 3800 + bonus)), 15000);

		// The last town ends the game on the score screen.
		waitFor(() -> game.findViewById(R.id.endScreenRelativeLayout).getVisibility() == View.VISIBLE, 5000);
		String scores = text(R.id.finalScoresTextView);
		assertTrue(scores, scores.contains(town1 + ": 2100"));
		assertTrue(scores, scores.contains(town2 + ": " + (3800 + bonus)));
		// 2100 + 3800 = 5900, plus the bonus.
		assertTrue(scores, scores.endsWith("Total: " + (5900 + bonus)));
		// The total beats the stored 100, so it replaces it.
		assertEquals(5900 + bonus, prefs.getInt("CowboyHighScore", 0));
		assertTrue(game.findViewById(R.id.fireRelativeLayout).getBackground() instanceof AnimationDrawable);
		assertTrue(((AnimationDrawable) game.findViewById(R.id.cowboyReclineRelativeLayout).getBackground()).isRunning());
	}

	@Test
	public void backDuringPlayGoesToTheEndScreenAndABetterOldScoreStays() throws Exception {
		prefs.edit().putInt("CowboyHighScore", 999999).commit();
		startGame();
		int[] scale = new int[8];
		List<Panel> shown = level(scale);
		String town = text(R.id.titleTextView).replace(" Town", "");
		// Two of the scale's keys and six others: 100 and 200.
		List<Panel> shot = shootLevel(shown, scale, 2);
		waitFor(() -> shot.stream().allMatch(p -> image(p) == R.drawable.progress_tick || image(p) == R.drawable.progress_cross), 10000);
		// 100 + 200 = 300.
		assertEquals("300", text(R.id.scoreTextView));

		game.onBackPressed();
		waitFor(() -> game.findViewById(R.id.endScreenRelativeLayout).getVisibility() == View.VISIBLE, 3000);
		// The town line and the total are separated by two CRLFs, and the text is trimmed at both
		// ends.
		assertEquals((town + ": 300\r\n\r\nTotal: 300"), text(R.id.finalScoresTextView).trim());
		assertEquals(999999, prefs.getInt("CowboyHighScore", 0));
		assertFalse(game.isFinishing());
		// On the end screen back leaves.
		game.onBackPressed();
		assertTrue(game.isFinishing());
	}
}
