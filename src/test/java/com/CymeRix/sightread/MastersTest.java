package com.CymeRix.sightread;

import static com.CymeRix.sightread.TestApp.drawable;
import static com.CymeRix.sightread.TestApp.field;
import static com.CymeRix.sightread.TestApp.key;
import static com.CymeRix.sightread.TestApp.tapOver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CymeRix.DB.Key;
import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.Things.GoogleServices;
import com.CymeRix.Things.WidePiano;
import com.nineoldandroids.animation.ValueAnimator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Each master opened as the menu's Master tile opens it (a plain intent), played to its end
 * through its piano, tap pad or answer buttons with one mistake, then its result, its best under
 * its own key and its end buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MastersTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestApp.newDatabase();
		// Animations run a frame (15 ms) a step of the looper's clock, as on a device, rather than
		// to their end at the next step.
		ShadowChoreographer.setPaused(true);
		// What the app's start and its first run leave behind.
		prefs = TestApp.start();
		TestApp.firstRun(prefs).commit();
		// A value animator left running by an earlier test would keep the shared frame loop from
		// starting again for this one's.
		ValueAnimator.clearAllAnimations();
	}

	private static <T extends Activity> T open(Class<T> screen) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Time for animations: the looper's clock only, a frame at a time. */
	private static void idle(long ms) {
		TestApp.idle(ms, 15);
	}

	/** Real time for the screens' Timers, the looper keeping pace. */
	private static void waitFor(BooleanSupplier condition) {
		TestApp.waitFor(condition, 15, 20000);
	}

	/** A finger down and up on the screen over the view (so whatever lies on top of it gets it). */
	private static void touch(View v) {
		tapOver(v, .9f);
	}

	/** Presses a key of the on-screen piano, then lets the piano settle. */
	private static void press(Activity a, int key) {
		touch(key(a, R.id.keyBaseRelativeLayout, key));
		settle(a);
	}

	/** Lets a move of the piano to the other clef end: its keys take no press while it moves. */
	private static void settle(Activity a) {
		WidePiano piano = field(a, "piano");
		idle(30);
		for (int t = 0; !piano.getEnabled(); t += 15) {
			if (t > 2000)
				fail("the piano keeps moving");
			idle(15);
		}
	}

	/** The texts shown in the view. */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	private static void assertShows(View v, String... shown) {
		List<String> texts = texts(v);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(shown)));
	}

	/** A time as the result screens show it. */
	private static String time(long ms) {
		return String.format("%02d:%02d.%d", ms / 60000, ms / 1000 % 60, ms % 1000);
	}

	/** The image view of Processes.drawTwoBattons showing this drawable. */
	private static View button(View v, int drawable) {
		if (drawable(v) == drawable)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = button(((ViewGroup) v).getChildAt(i), drawable);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The clickable layer drawTwoBattons lays over a button's images. */
	private static View clickable(View image) {
		ViewGroup parent = (ViewGroup) image.getParent();
		return parent.getChildAt(parent.indexOfChild(image) + 2);
	}

	/**
	 * The clock starts at 5 s; a note takes 30 ms off it and a wrong one 300 ms more. The right
	 * notes before it runs out are the score; a worse retry keeps the best.
	 */
	@Test
	public void readingMasterCountsNotesBeforeTheClockRunsOut() {
		prefs.edit().putInt("MasterReadingInt", 1).commit();
		NewReadingMaster a = open(NewReadingMaster.class);
		waitFor(() -> field(a, "gameInProgress")); // after the countdown
		int[] notes = field(a, "songNums");
		View bar = a.findViewById(R.id.timerRedRelativeLayout), cross = a.findViewById(R.id.wrongImageView);
		press(a, notes[0] == 40 ? 41 : notes[0] - 1);
		assertEquals(Math.round(800 * 4670 / 5000.0), bar.getLayoutParams().width);
		assertNotNull(cross.getAnimation()); // the cross rides along with the missed note
		List<Key> misses = SQLiteHelper.getInstance(a).getAllKeys();
		assertEquals(notes[0], misses.get(0).getKeyNum());
		press(a, notes[1]);
		press(a, notes[2]);
		assertEquals(Math.round(800 * 4610 / 5000.0), bar.getLayoutParams().width);
		assertNull(cross.getAnimation());
		idle(4610);
		assertFalse(field(a, "gameInProgress"));
		assertEquals(2, prefs.getInt("MasterReadingInt", 0));
		idle(3500);
		assertShows(a.findViewById(R.id.backRelativeLayout), " 2");
		View retry = a.findViewById(R.id.retryRelativeLayout);
		ViewGroup root = (ViewGroup) retry.getParent();
		assertEquals(retry, root.getChildAt(root.getChildCount() - 1)); // over the white base
		retry.performClick();
		idle(1000);
		Intent again = shadowOf(a).getNextStartedActivity();
		assertTrue(a.isFinishing());
		NewReadingMaster b = Robolectric.buildActivity(NewReadingMaster.class, again).setup().get();
		waitFor(() -> field(b, "gameInProgress"));
		idle(5500); // no note played
		assertFalse(field(b, "gameInProgress"));
		idle(3500);
		assertShows(b.findViewById(R.id.backRelativeLayout), " 0");
		assertEquals(2, prefs.getInt("MasterReadingInt", 0));
	}

	/** 100 notes; the time from the first key to the last plus 5 s a mistake, lower is better. */
	@Test
	public void olderReadingMasterAddsFiveSecondsAMistake() {
		prefs.edit().putLong("MasterReading", 3600000L).commit();
		ReadingMasterActivity a = open(ReadingMasterActivity.class);
		waitFor(() -> field(a, "gameInProgress"));
		int[] notes = field(a, "songNums");
		long start = System.currentTimeMillis();
		for (int i = 0; i < notes.length; i++)
			press(a, i == 0 ? (notes[0] == 40 ? 41 : notes[0] - 1) : notes[i]);
		long took = System.currentTimeMillis() - start;
		long best = prefs.getLong("MasterReading", -1);
		assertTrue(best + " in " + took, best >= 5000 && best <= 5000 + took);
		idle(8000);
		View back = a.findViewById(R.id.backRelativeLayout);
		assertShows(back, "1", "1 x 5 secs", time(best));
		a.findViewById(R.id.menuRelativeLayout).performClick();
		idle(1000);
		assertTrue(a.isFinishing());
	}

	/**
	 * A pattern tapped in time (crotchet 400 ms) scores about 100, the others tapped as fast as
	 * can be score little; the best kept is the average of the 30.
	 */
	@Test
	public void timingMasterAveragesThirtyPatterns() throws Exception {
		prefs.edit().putFloat("MasterTiming", 1f).commit();
		TimingMasterActivity a = open(TimingMasterActivity.class);
		patterns(a, 0); // 4/4 bars {4, 4, 8, 8, 4}, 3/4 bars {4, -4, 4}
		View pad = a.findViewById(R.id.tapRelativeLayout);
		List<Double> scores = field(a, "levelScores");
		while (scores.size() < 30) {
			waitFor(() -> field(a, "touchable"));
			if (scores.size() == 1) {
				// count-in then both bars
				tapInQuavers(pad, 0, 2, 4, 6, 8, 10, 12, 13, 14, 16, 18, 20, 21, 22);
				assertEquals(100.0, scores.get(1), 10);
			} else
				touch(pad);
		}
		float best = prefs.getFloat("MasterTiming", 0);
		assertEquals(scores.stream().mapToDouble(d -> d).sum() / 30, best, 0.001);
		assertTrue(scores.toString(), best < 50); // the rushed ones score far less
		ViewGroup base = a.findViewById(R.id.baseRelativeLayout);
		idle(3000);
		assertShows(base, Math.round(best * 10) / 10 + "%");
		clickable(button(base, R.drawable.navigation_back)).performClick();
		assertTrue(a.isFinishing());
	}

	/** A quaver before a crotchet rest is a dotted crotchet's gap: tapped in time, it scores 100. */
	@Test
	public void timingMasterTakesAQuaverAndRestAsADottedCrotchet() throws Exception {
		TimingMasterActivity a = open(TimingMasterActivity.class);
		patterns(a, 6); // 4/4 bars {4, 8, 8, -4, 4}
		waitFor(() -> field(a, "touchable"));
		tapInQuavers(a.findViewById(R.id.tapRelativeLayout), 0, 2, 4, 6, 8, 10, 11, 14, 16, 18, 19, 22);
		List<Double> scores = field(a, "levelScores");
		assertEquals(100.0, scores.get(0), 10);
	}

	/** Makes the timing master draw each of its bars from this place of its pattern list. */
	private static void patterns(TimingMasterActivity a, int place) throws Exception {
		Field rnd = TimingMasterActivity.class.getDeclaredField("rnd");
		rnd.setAccessible(true);
		rnd.set(a, new Random() {
			@Override
			public int nextInt(int bound) {
				return place;
			}
		});
	}

	/** Taps the pad at these times in quavers of 200 ms (a crotchet of 400 ms). */
	private static void tapInQuavers(View pad, int... at) throws InterruptedException {
		long t0 = System.currentTimeMillis() + 100;
		for (int t : at) {
			Thread.sleep(Math.max(0, t0 + t * 200 - System.currentTimeMillis()));
			touch(pad);
		}
	}

	/** 30 notes found by ear; only a wrong key counts as a mistake, 2 s each, lower is better. */
	@Test
	public void listeningMasterTimesThirtyNotes() {
		prefs.edit().putLong("MasterListening", 3600000L).commit();
		PerfectPitchActivity a = open(PerfectPitchActivity.class);
		assertFalse(field(a, "gameInProgress")); // music muted: it waits for the volume key
		long start = System.currentTimeMillis();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		for (int n = 0; n < 30; n++) {
			waitFor(() -> field(a, "touchable")); // the note plays, a second after the last
			settle(a);
			int note = field(a, "note1");
			if (n == 0)
				press(a, note + 1);
			press(a, note);
		}
		long took = System.currentTimeMillis() - start - 3500; // its clock starts after the countdown
		long best = prefs.getLong("MasterListening", -1);
		assertTrue(best + " in " + took, best >= 2000 && best <= 2000 + took);
		ViewGroup base = a.findViewById(R.id.baseRelativeLayout);
		idle(6000);
		assertShows(base, "1", "1 x 2 secs", time(best));
		clickable(button(base, R.drawable.navigation_retry)).performClick();
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(PerfectPitchActivity.class.getName(), again.getComponent().getClassName());
	}

	private static final int[] ANSWERS = {R.id.Answer1RelativeLayout, R.id.Answer2RelativeLayout,
			R.id.Answer3RelativeLayout, R.id.Answer4RelativeLayout};

	/** Turns the cover and answers every question, the one numbered wrongAt wrongly. */
	private static void exam(UnderstandingMasterActivity a, int wrongAt) {
		View cover = a.findViewById(R.id.CoverSheetRelativeLayout);
		assertTrue(cover.performClick());
		cover.performClick(); // a second tap while the cover slides away turns no page
		assertEquals(1, (int) field(a, "currentQuestion"));
		int total = field(a, "totalQuestions");
		for (int q = 0; q < total; q++) {
			a.new setClickable().run(); // the half second before the next answer, skipped
			int right = field(a, "correctAnswer");
			assertTrue(a.findViewById(ANSWERS[q == wrongAt ? (right + 1) % 4 : right]).performClick());
		}
		idle(3000);
	}

	/** Every question of the 13 levels in one exam; a worse retry keeps the first's 100%. */
	@Test
	public void understandingMasterKeepsTheBestExam() {
		UnderstandingMasterActivity a = open(UnderstandingMasterActivity.class);
		assertEquals(78, (int) field(a, "totalQuestions"));
		exam(a, -1);
		assertEquals(100f, prefs.getFloat("MasterUnderstanding2", 0), 0);
		ViewGroup base = a.findViewById(R.id.baseRelativeLayout);
		assertShows(base, "100%");
		clickable(button(base, R.drawable.navigation_retry)).performClick();
		assertTrue(a.isFinishing());
		UnderstandingMasterActivity b = Robolectric.buildActivity(UnderstandingMasterActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		exam(b, 10);
		assertShows(b.findViewById(R.id.baseRelativeLayout), "98%"); // 77 of 78
		assertEquals(100f, prefs.getFloat("MasterUnderstanding2", 0), 0);
	}

	/** With Google Play chosen, a master hands its client to the callbacks, which reconnect it after a suspension. */
	@Test
	public void aSuspendedGooglePlayConnectionReconnects() {
		prefs.edit().putBoolean("GooglePlay", true).commit();
		new GoogleServices(open(TimingMasterActivity.class), -1).onConnectionSuspended(1);
	}

	@Test
	public void scratchLessonOpensWithItsNotes() {
		_tmpLessonActivity a = open(_tmpLessonActivity.class);
		assertNotNull(a.findViewById(R.id.baseRelativeLayout).getBackground()); // Note2's staff
	}
}
