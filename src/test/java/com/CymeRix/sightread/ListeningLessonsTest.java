package com.CymeRix.sightread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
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

/**
 * Each listening screen opened at one of its levels (directly, with its level extra, as
 * Processes.navigateToLevel starts it) and played through: the first answer wrong, the rest right.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ListeningLessonsTest {

	private SharedPreferences prefs;
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	@Before
	public void setUp() {
		// what the app's start (NewMainActivity) does first
		SoundManager.initialize(RuntimeEnvironment.getApplication());
		SoundManagerNewEffects.initialize(RuntimeEnvironment.getApplication());
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0);
		prefs.edit().putBoolean("HadFirstRun", true).putInt("L1", 0).commit();
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> c : controllers)
			c.pause().stop().destroy();
	}

	private <T extends Activity> T open(Class<T> cls, int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(Processes.levelIntent, level);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controllers.add(c);
		return c.setup().get();
	}

	/** Runs the screen's Timers in real time until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private static <V> V field(Object o, String name) {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (V) f.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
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

	/** The image views under v showing the given drawable. */
	private static List<View> images(View v, int drawable) {
		List<View> found = new ArrayList<>();
		if (v instanceof ImageView && (Integer) field(v, "mResource") == drawable)
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(images(((ViewGroup) v).getChildAt(i), drawable));
		return found;
	}

	/** One wrong answer of ten: 9 ticks, 1 cross, an A shown and saved, the next level unlocked. */
	private void assertEnded(Activity a, int level) {
		waitFor(() -> prefs.contains("L" + level));
		View root = a.findViewById(R.id.baseRelativeLayout);
		assertEquals(9, images(root, R.drawable.progress_tick).size());
		assertEquals(1, images(root, R.drawable.progress_cross).size());
		// the grade's paper is INVISIBLE: it shows only while its drop animation holds its end
		View paper = (View) images(root, R.drawable.grade_a).get(0).getParent();
		assertTrue(paper.getAnimation().getFillAfter());
		assertEquals(3, prefs.getInt("L" + level, -1));
		assertEquals(0, prefs.getInt("L" + (level + 1), -1));
	}

	@Test
	public void mutedScreenStartsOnVolumeUp() {
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		for (Activity a : new Activity[] { open(NewListeningActivity4.class, 6), open(NewListeningActivity5.class, 10) }) {
			assertFalse((Boolean) field(a, "gameInProgress"));
			a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			assertTrue((Boolean) field(a, "gameInProgress"));
		}
		long countedDown = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > countedDown); // the countdowns post to this test's looper
	}

	@Test
	public void singersHigherSameLower() {
		NewListeningActivity a = open(NewListeningActivity.class, 1);
		for (int q = 0; q < 10; q++) {
			waitFor(() -> (Boolean) field(a, "touchable"));
			int right = a.note2 > a.note1 ? R.id.sing_higherRelativeLayout
					: a.note2 < a.note1 ? R.id.sing_lowerRelativeLayout : R.id.sing_evenRelativeLayout;
			int wrong = right == R.id.sing_evenRelativeLayout ? R.id.sing_higherRelativeLayout : R.id.sing_evenRelativeLayout;
			assertTrue(a.findViewById(q == 0 ? wrong : right).performClick());
		}
		assertEnded(a, 1);
	}

	@Test
	public void songRepeatedThenNotesFound() {
		NewListeningActivity2 a = open(NewListeningActivity2.class, 2);
		int[] song = field(a, "songNotes");
		waitFor(() -> (Boolean) field(a, "touchable"));
		pressKey(a, song[0] + 1); // only the highlighted next note of the song is taken
		for (int key : song)
			pressKey(a, key);
		for (int q = 0; q < 10; q++) {
			waitFor(() -> (Boolean) field(a, "touchable"));
			int note = field(a, "note1");
			pressKey(a, q == 0 ? note + 1 : note);
		}
		assertEnded(a, 2);
	}

	@Test
	public void pianistsNoteFoundAndConfirmed() {
		NewListeningActivity3 a = open(NewListeningActivity3.class, 4);
		for (int q = 0; q < 10; q++) {
			waitFor(() -> (Boolean) field(a, "touchable"));
			int note = field(a, "note1");
			pressKey(a, q == 0 ? note + 1 : note);
			touch(a.findViewById(R.id.confirmTextView), MotionEvent.ACTION_DOWN);
		}
		assertEnded(a, 4);
	}

	@Test
	public void minorOrMajorChord() {
		NewListeningActivity4 a = open(NewListeningActivity4.class, 6);
		for (int q = 0; q < 10; q++) {
			waitFor(() -> (Boolean) field(a, "touchable"));
			int third = (Integer) field(a, "note2") - (Integer) field(a, "note1");
			boolean minor = (third == 3) != (q == 0);
			assertTrue(a.findViewById(minor ? R.id.Button1RelativeLayout : R.id.Button2RelativeLayout).performClick());
		}
		assertEnded(a, 6);
	}

	@Test
	public void wrongNoteOfScaleFound() {
		NewListeningActivity5 a = open(NewListeningActivity5.class, 10);
		for (int q = 0; q < 10; q++) {
			waitFor(() -> (Boolean) field(a, "touchable"));
			int pos = field(a, "wrongScalePos");
			View[] buttons = field(a, "buttonLayouts");
			touch(buttons[q == 0 ? (pos + 1) % 8 : pos], MotionEvent.ACTION_DOWN);
			if (q < 9)
				assertTrue(a.findViewById(R.id.nextRelativeLayout).performClick());
		}
		assertEnded(a, 10);
	}
}
