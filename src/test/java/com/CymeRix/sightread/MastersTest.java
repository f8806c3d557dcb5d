package com.CymeRix.sightread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.Things.WidePiano;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Each master opened as the menu opens it (a plain intent) and played to its end through its
 * piano, tap pad or answer buttons, with one mistake where the master charges for one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MastersTest {

	private SharedPreferences prefs;
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() {
		// animations take their time as on a device, instead of ending at the next idle
		ShadowChoreographer.setPaused(true);
		// what the app's start (NewMainActivity, after the tour) does first
		SoundManager.initialize(RuntimeEnvironment.getApplication());
		SoundManagerNewEffects.initialize(RuntimeEnvironment.getApplication());
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0);
		prefs.edit().putBoolean("HadFirstRun", true).putString("PianoMode", "Screen").commit();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		if (controller != null)
			controller.pause().stop().destroy();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controller = c;
		c.setup();
		idle(100);
		return c.get();
	}

	/** Lets real time pass for the Timers, and the same on the main looper's clock. */
	private static void idle(int millis) {
		for (int t = 0; t < millis; t += 20) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle(20);
		}
	}

	@SuppressWarnings("unchecked")
	private static <V> V field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (V) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	/** Presses and releases a key of the on-screen WidePiano. */
	private static void pressKey(Activity a, int key) {
		ViewGroup keys = a.findViewById(R.id.keyBaseRelativeLayout);
		for (int i = 0; i < keys.getChildCount(); i++) {
			if (Integer.valueOf(key).equals(keys.getChildAt(i).getTag())) {
				touch(keys.getChildAt(i), MotionEvent.ACTION_DOWN);
				touch(keys.getChildAt(i), MotionEvent.ACTION_UP);
				return;
			}
		}
		fail("no key " + key);
	}

	private static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private static boolean shows(Activity a, String text) {
		return texts(a.getWindow().getDecorView(), new ArrayList<>()).contains(text);
	}

	/** The Back and Retry buttons of Processes.drawTwoBattons are on the screen. */
	private static boolean hasButtons(View v) {
		if (v instanceof ImageView && (Integer) field(v, "mResource") == R.drawable.navigation_retry)
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasButtons(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	static void shot(Activity activity, String name) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("/tmp/masters-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A wrong key costs 330 ms of the clock; the count of right notes is the score. */
	@Test
	public void readingMasterCountsNotesBeforeTheClockRunsOut() {
		NewReadingMaster a = open(NewReadingMaster.class);
		waitFor(() -> field(a, "gameInProgress"));
		int[] notes = field(a, "songNums");
		View bar = a.findViewById(R.id.timerRedRelativeLayout), cross = a.findViewById(R.id.wrongImageView);
		pressKey(a, notes[0] + 1);
		assertEquals(Math.round(800 * 4670 / 5000.0), bar.getLayoutParams().width);
		assertEquals(View.VISIBLE, cross.getVisibility());
		idle(300);
		shot(a, "nrm1");
		for (int i = 1; i < 4; i++) {
			pressKey(a, notes[i]);
			idle(300);
		}
		assertEquals(Math.round(800 * 4580 / 5000.0), bar.getLayoutParams().width);
		assertEquals(View.INVISIBLE, cross.getVisibility());
		waitFor(() -> prefs.contains("MasterReadingInt"));
		assertEquals(3, prefs.getInt("MasterReadingInt", 0));
		View retry = a.findViewById(R.id.retryRelativeLayout);
		ViewGroup root = (ViewGroup) retry.getParent();
		waitFor(() -> root.getChildAt(root.getChildCount() - 1) == retry && shows(a, " 3"));
		assertTrue(shows(a, "Total:"));
		idle(1000);
		shot(a, "nrm2");
	}

	/** 100 notes; the time from the first key to the last, plus 5 s a mistake. */
	@Test
	public void olderReadingMasterAddsFiveSecondsAMistake() {
		ReadingMasterActivity a = open(ReadingMasterActivity.class);
		waitFor(() -> field(a, "gameInProgress"));
		int[] notes = field(a, "songNums");
		long start = System.currentTimeMillis();
		for (int i = 0; i < notes.length; i++)
			pressKey(a, i == 0 ? notes[0] + 1 : notes[i]);
		long took = System.currentTimeMillis() - start;
		long best = prefs.getLong("MasterReading", -1);
		assertTrue(best + " in " + took, best >= 5000 && best <= 5000 + took);
		waitFor(() -> shows(a, "1 x 5 secs"));
		View retry = a.findViewById(R.id.retryRelativeLayout);
		ViewGroup root = (ViewGroup) retry.getParent();
		waitFor(() -> root.getChildAt(root.getChildCount() - 1) == retry);
		idle(1500);
		shot(a, "rm");
	}

	/**
	 * The second pattern tapped in time (a crotchet of 200 ms) scores 100; the others are tapped as
	 * fast as can be. The best kept is the average of the 30.
	 */
	@Test
	public void timingMasterAveragesThirtyPatterns() throws Exception {
		TimingMasterActivity a = open(TimingMasterActivity.class);
		Field rnd = TimingMasterActivity.class.getDeclaredField("rnd");
		rnd.setAccessible(true);
		rnd.set(a, new Random() {
			@Override
			public int nextInt(int bound) {
				return 0; // from the second pattern on: 4/4 {4, 4, 8, 8, 4} in both bars
			}
		});
		View pad = a.findViewById(R.id.tapRelativeLayout);
		List<Double> scores = field(a, "levelScores");
		while (scores.size() < 30) {
			if (scores.size() == 1) {
				waitFor(() -> field(a, "touchable"));
				shot(a, "tm1");
				int[] at = {0, 4, 8, 12, 16, 20, 24, 26, 28, 32, 36, 40, 42, 44}; // in quavers
				long t0 = System.currentTimeMillis() + 100;
				for (int t : at) {
					Thread.sleep(Math.max(0, t0 + t * 50 - System.currentTimeMillis()));
					touch(pad, MotionEvent.ACTION_DOWN);
				}
				assertEquals(100.0, scores.get(1), 5);
			} else if ((Boolean) field(a, "touchable"))
				touch(pad, MotionEvent.ACTION_DOWN);
			else
				idle(20);
		}
		float best = prefs.getFloat("MasterTiming", 0);
		assertEquals(scores.stream().mapToDouble(d -> d).sum() / 30, best, 0.001);
		waitFor(() -> hasButtons(a.findViewById(R.id.baseRelativeLayout)));
		assertTrue(shows(a, Math.round(best * 10) / 10 + "%"));
		idle(1500);
		shot(a, "tm2");
	}

	/** 30 notes found by ear on the piano; a wrong key costs 2 s. */
	@Test
	public void listeningMasterTimesThirtyNotes() {
		PerfectPitchActivity a = open(PerfectPitchActivity.class);
		WidePiano piano = field(a, "piano");
		assertFalse(field(a, "gameInProgress")); // music muted: it waits for the volume key
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		for (int n = 0; n < 30; n++) {
			if (n > 0)
				a.new PlayTones().run(); // the next note now rather than after its second's pause
			waitFor(() -> (Boolean) field(a, "touchable") && piano.getEnabled());
			int note = field(a, "note1");
			if (n == 0) {
				pressKey(a, note + 1);
				idle(200);
				shot(a, "pp1");
			}
			pressKey(a, note);
		}
		waitFor(() -> hasButtons(a.findViewById(R.id.baseRelativeLayout)));
		long best = prefs.getLong("MasterListening", -1);
		assertTrue(shows(a, "1"));
		assertTrue(shows(a, "1 x 2 secs"));
		assertTrue(shows(a, String.format("%02d:%02d.%d", best / 60000, best / 1000 % 60, best % 1000)));
		idle(1500);
		shot(a, "pp2");
	}

	private static final int[] ANSWERS = {R.id.Answer1RelativeLayout, R.id.Answer2RelativeLayout, R.id.Answer3RelativeLayout, R.id.Answer4RelativeLayout};

	private void examOnce(UnderstandingMasterActivity a, int wrongAt) {
		assertTrue(a.findViewById(R.id.CoverSheetRelativeLayout).performClick());
		int total = field(a, "totalQuestions");
		for (int q = 0; q < total; q++) {
			a.new setClickable().run(); // the half second before the next answer, skipped
			int right = field(a, "correctAnswer");
			if (q == 3)
				shot(a, "um" + wrongAt);
			assertTrue(a.findViewById(ANSWERS[q == wrongAt ? (right + 1) % 4 : right]).performClick());
		}
		waitFor(() -> hasButtons(a.findViewById(R.id.baseRelativeLayout)));
	}

	/** Every question of the 13 levels in one exam; a worse second try keeps the first's 100%. */
	@Test
	public void understandingMasterKeepsTheBestExam() {
		UnderstandingMasterActivity a = open(UnderstandingMasterActivity.class);
		assertEquals(78, (int) field(a, "totalQuestions"));
		examOnce(a, -1);
		assertEquals(100f, prefs.getFloat("MasterUnderstanding2", 0), 0);
		assertTrue(shows(a, "100%"));
		ViewGroup base = a.findViewById(R.id.baseRelativeLayout);
		assertTrue(base.getChildAt(base.getChildCount() - 1).performClick()); // Retry
		Intent retry = shadowOf(a).getNextStartedActivity();
		assertTrue(a.isFinishing());
		UnderstandingMasterActivity b = open(UnderstandingMasterActivity.class, retry);
		examOnce(b, 10);
		assertTrue(shows(b, "98%")); // 77 of 78
		assertEquals(100f, prefs.getFloat("MasterUnderstanding2", 0), 0);
		idle(1000);
		shot(b, "um2");
	}

	@Test
	public void scratchLessonOpensWithItsNotes() {
		_tmpLessonActivity a = open(_tmpLessonActivity.class);
		assertNotNull(a.findViewById(R.id.baseRelativeLayout).getBackground());
		shot(a, "tmp");
	}
}
