package com.CymeRix.MoleGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.CymeRix.sightread.TestApp.idle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CymeRix.sightread.R;
import com.CymeRix.sightread.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MoleTest {
	/** One beat at 70 bpm, as the game and the calibration count it. */
	private static final int BEAT = 857;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = TestApp.start();
		TestApp.firstRun(prefs).commit();
		// A device decodes the title music; here each sound is said to last a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The screens time their beats by the wall clock: lets it reach the given time, the UI running meanwhile. */
	private static void waitUntil(long wallMs) {
		TestApp.waitFor(() -> System.currentTimeMillis() >= wallMs, 2, 15000);
	}

	/** The wall-clock time a screen keeps its beats by, once it has set it. */
	private static long time(Activity a, String field) {
		// Polls at most 300 times, 16 ms apart, about 4.8 s. A value of 0 means the screen has not
		// set its time yet.
		for (int i = 0; i < 300 && (long) TestApp.field(a, field) == 0; i++)
			idle(16);
		assertTrue(field, (long) TestApp.field(a, field) > 0);
		return TestApp.field(a, field);
	}

	private static View screen(Activity a) {
		// The first child of the content frame is the activity's own root view.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Null when the activity started nothing. Each call takes one started intent off the
		// queue.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void homeOpensTheTutorialAndCalibrationAndOnlyTheFullVersionStartsTheGame() {
		ActivityController<MoleHomeActivity> controller = Robolectric.buildActivity(MoleHomeActivity.class).setup();
		MoleHomeActivity home = controller.get();
		// Without a score yet the tutorial opens by itself.
		assertEquals(MoleTutorialActivity.class.getName(), next(home));
		home.findViewById(R.id.HowToPlayRelativeLayout).performClick();
		assertEquals(MoleTutorialActivity.class.getName(), next(home));
		home.findViewById(R.id.calibrateRelativeLayout).performClick();
		assertEquals(MoleCalibrate.class.getName(), next(home));

		// The moles take turns diving.
		ViewGroup moles = (ViewGroup) home.findViewById(R.id.midRelativeLayout);
		// 700 ms in, the first mole shows its second dive frame.
		waitUntil(System.currentTimeMillis() + 700);
		assertEquals(R.drawable.mole_dive2, shadowOf(moles.getChildAt(0).getBackground()).getCreatedFromResId());

		// Without the full version a tap offers the store instead of the game.
		ViewGroup back = (ViewGroup) home.findViewById(R.id.realBackRelativeLayout);
		int views = back.getChildCount();
		back.performClick();
		// The tap adds one view, the store offer, to the background layout instead of starting the
		// game.
		assertEquals(views + 1, back.getChildCount());
		waitUntil(System.currentTimeMillis() + 200);
		assertNull(next(home));
		assertFalse(home.isFinishing());
		controller.pause();
	}

	@Test
	public void tutorialStepsThroughItsTextsZoomsAndCloses() {
		ActivityController<MoleTutorialActivity> controller = Robolectric.buildActivity(MoleTutorialActivity.class).setup();
		MoleTutorialActivity tutorial = controller.get();
		TextView text = (TextView) tutorial.findViewById(R.id.tutorialText);
		assertEquals("How to play", text.getText().toString());
		assertTrue(tutorial.findViewById(R.id.tapImageView).getBackground() instanceof AnimationDrawable);

		View tap = screen(tutorial);
		tap.performClick();
		assertTrue(text.getText().toString().startsWith("The goal of this game"));
		tap.performClick();
		assertNotNull(tutorial.findViewById(R.id.veryBackLayout).getAnimation());
		// Taps three to ten step through the remaining texts up to the calibration hint.
		for (int i = 3; i <= 10; i++)
			tap.performClick();
		assertTrue(text.getText().toString().contains("calibrating"));
		tap.performClick();
		// The next tap only hides the text box. The one after it closes the tutorial.
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.TutorialRelativeLayout).getVisibility());
		assertFalse(tutorial.isFinishing());
		tap.performClick();
		assertTrue(tutorial.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void calibrationStoresTheAverageDelayOfTapsNearTheFourthMole() {
		ActivityController<MoleCalibrate> controller = Robolectric.buildActivity(MoleCalibrate.class).setup();
		MoleCalibrate calibrate = controller.get();
		TextView value = (TextView) calibrate.findViewById(R.id.valueTextView);
		View screen = calibrate.findViewById(R.id.baseRelativeLayout);
		screen.performClick();
		assertEquals(View.VISIBLE, calibrate.findViewById(R.id.saveTextRelativeLayout).getVisibility());
		// The moles go down, then the four pops start; taps are timed from the fourth.
		long fourth = time(calibrate, "targetTime");

		screen.performClick(); // far too early: not counted
		assertEquals("Count: 0\nAverage: 0", value.getText().toString());
		// A tap counts its lateness less 75 ms: 175 and 275 ms late give 100 and 200.
		waitUntil(fourth + 175);
		screen.performClick();
		waitUntil(fourth + 275);
		screen.performClick();
		String[] shown = value.getText().toString().split("\n");
		assertEquals("Count: 2", shown[0]);
		int average = Integer.parseInt(shown[1].replace("Average: ", ""));
		// Lateness less 75 ms gives 100 and 200, which average 150. The 40 ms margin allows for
		// timing slack.
		assertTrue("average " + average, Math.abs(average - 150) < 40);

		calibrate.findViewById(R.id.saveTextRelativeLayout).performClick();
		assertEquals(average, prefs.getInt("MoleDelay", -1));
		assertEquals("Settings saved with a " + average + "ms delay.", ShadowToast.getTextOfLatestToast());
		// The screen finishes shortly after the save, not at once.
		idle(300);
		assertTrue(calibrate.isFinishing());
		controller.pause();
	}

	private static int hearts(MoleMain game) {
		ViewGroup layer = (ViewGroup) game.findViewById(R.id.clickableRelativeLayout);
		int hearts = 0;
		for (int i = 0; i < layer.getChildCount(); i++)
			if (TestApp.drawable(layer.getChildAt(i)) == R.drawable.mole_heart)
				hearts++;
		return hearts;
	}

	@Test
	public void gameScoresTapsOnTheNotesCostsHeartsForMissesAndEndsStoringTheScore() {
		// The calibrated delay is taken off every tap.
		prefs.edit().putInt("MoleDelay", 100).commit();
		MoleMain game = Robolectric.buildActivity(MoleMain.class).setup().get();
		View screen = game.findViewById(R.id.clickableRelativeLayout);
		TextView score = (TextView) game.findViewById(R.id.scoreTextView);
		assertEquals(5, hearts(game));

		// Once the boy has run in, the bar starts: a count-in of four beats, then the notes (four
		// crotchets in the first bar), timed from the start the game took.
		long firstNote = time(game, "startOfBarTime") + 4 * BEAT;
		screen.performClick(); // during the count-in: no score, no heart lost
		assertEquals("0", score.getText().toString());
		assertEquals(5, hearts(game));

		// On the first note, allowing for the 75 ms touch delay and the calibrated 100 ms.
		waitUntil(firstNote + 175);
		screen.performClick();
		int points = Integer.parseInt(score.getText().toString());
		// A single note scores at most 1000. A tap this close to the note should score above 600.
		assertTrue("score " + points, points > 600 && points <= 1000);
		assertEquals(5, hearts(game));

		// The second note passes untapped: a heart is lost when the third comes. A tap 400 ms
		// from any note is a miss, and so is a second tap on the same note.
		waitUntil(firstNote + 2 * BEAT + 175 + 400);
		assertEquals(4, hearts(game));
		screen.performClick();
		// Each miss costs exactly one heart and adds nothing to the score.
		assertEquals(3, hearts(game));
		screen.performClick();
		screen.performClick();
		assertEquals(1, hearts(game));
		assertEquals(String.valueOf(points), score.getText().toString());

		// The last heart ends the game; its score is kept and Play Again opens a new game.
		screen.performClick();
		assertEquals(0, hearts(game));
		assertEquals(points, prefs.getInt("MoleHighScore", -1));
		View again = game.findViewById(R.id.playAgainLayout);
		assertFalse(again.isClickable());
		// Play Again only becomes clickable about 3.5 s after the game ends.
		idle(3500);
		assertTrue(again.isClickable());
		again.performClick();
		idle(300);
		assertEquals(MoleMain.class.getName(), next(game));
		assertTrue(game.isFinishing());
	}

	@Test
	public void backEndsTheGameAndALowerScoreKeepsTheBest() {
		prefs.edit().putInt("MoleHighScore", 5000).commit();
		MoleMain game = Robolectric.buildActivity(MoleMain.class).setup().get();
		// Lands on the first note with only the 75 ms touch delay added, because no MoleDelay is
		// set in this test.
		waitUntil(time(game, "startOfBarTime") + 4 * BEAT + 75);
		game.findViewById(R.id.clickableRelativeLayout).performClick();
		assertTrue(Integer.parseInt(((TextView) game.findViewById(R.id.scoreTextView)).getText().toString()) > 0);

		// The first back ends the game, the second leaves.
		game.onBackPressed();
		assertNotNull(game.findViewById(R.id.gOTextView).getAnimation());
		assertFalse(game.isFinishing());
		// The lower score from the ended game leaves the stored 5000 in place.
		assertEquals(5000, prefs.getInt("MoleHighScore", -1));
		game.onBackPressed();
		assertTrue(game.isFinishing());
	}
}
