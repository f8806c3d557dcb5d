package com.CymeRix.sightread;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** What the tests share: the app's start, time passing, reflection, touches and what a screen shows. */
public final class TestApp {
	/** Forgets an earlier test's database, so SQLiteHelper opens a new one. */
	public static void newDatabase() {
		try {
			// sInstance is SQLiteHelper's static instance; null makes getInstance build a fresh
			// one against the current application.
			Field db = SQLiteHelper.class.getDeclaredField("sInstance");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** What the app's start leaves behind: its sound managers loaded; returns the UserPrefs. */
	public static SharedPreferences start() {
		SoundManager.initialize(RuntimeEnvironment.getApplication());
		SoundManagerNewEffects.initialize(RuntimeEnvironment.getApplication());
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0);
	}

	/** What the first run leaves in these prefs: HadFirstRun and the on-screen piano (commit the edit). */
	public static SharedPreferences.Editor firstRun(SharedPreferences prefs) {
		// Left uncommitted, so callers can chain more puts before commit.
		return prefs.edit().putBoolean("HadFirstRun", true).putString("PianoMode", "Screen");
	}

	/** Sets the device's music volume. */
	public static void volume(int v) {
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
	}

	/** Opens the screen with the level extra that Processes.navigateToLevel gives. */
	public static <T extends Activity> T open(Class<T> screen, int level) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Processes.levelIntent, level);
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Moves the main looper's clock on by ms. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Moves the looper's clock on by ms, step ms at a time (15: a frame a step with the Choreographer paused). */
	public static void idle(long ms, long step) {
		// A step that does not divide ms overshoots to its next multiple: 100 ms in steps of 30
		// runs four steps, 120 ms.
		for (long t = 0; t < ms; t += step)
			idle(step);
	}

	/** Lets ms of real time pass for the Timers, step ms at a time, the looper's clock keeping pace. */
	public static void pass(long ms, long step) {
		// Real sleep first, for the java.util.Timer threads, then the same on the looper, so both
		// clocks advance together; same overshoot as idle.
		for (long t = 0; t < ms; t += step) {
			sleep(step);
			idle(step);
		}
	}

	/** Lets real time pass, step ms at a time with the looper keeping pace, until the condition holds (fails after maxMs). */
	public static void waitFor(BooleanSupplier condition, long step, long maxMs) {
		// The condition is checked before each step; failure can come up to one step past maxMs.
		long end = System.currentTimeMillis() + maxMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			sleep(step);
			idle(step);
		}
	}

	/** Thread.sleep, an interruption thrown on unchecked. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The value of a field the object's class declares, however private. */
	@SuppressWarnings("unchecked")
	public static <V> V field(Object o, String name) {
		try {
			// getDeclaredField sees only the runtime class's own fields, not inherited ones; a
			// missing field throws RuntimeException.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (V) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The microphone hears a sine of hz (read at each read; 0: silence) and this peak, sleeping pace ms per second of sound. */
	public static void hear(DoubleSupplier hz, double peak, long pace) {
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			double phase;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// The frequency is read once per buffer, so a change takes effect at the next
				// read.
				double f = hz.getAsDouble();
				// Two bytes per sample, low byte first: size bytes hold size / 2 samples.
				for (int i = offset; i < offset + size; i += 2) {
					short s = (short) (f > 0 ? peak * Math.sin(phase) : 0);
					// phase lives across reads, so the sine runs on without a jump between
					// buffers; at 0 Hz it stays put.
					phase += 2 * Math.PI * f / r.getSampleRate();
					data[i] = (byte) s;
					data[i + 1] = (byte) (s >> 8);
				}
				try {
					Thread.sleep(size * pace / r.getSampleRate());
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	/** A touch event of this action on the view, at (1, 1). */
	public static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	/** A finger down and up on the screen over the view, mid-width and this far down it (so whatever lies on top gets it). */
	public static void tapOver(View v, float down) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Window coordinates, dispatched from the root, so the topmost view there gets the touch,
		// not necessarily v.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() * down;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up 50 ms after down.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The key of the WidePiano built in this layout, by its key number. */
	public static View key(Activity a, int keyBaseId, int key) {
		ViewGroup keys = a.findViewById(keyBaseId);
		// Keys are matched by their tag, an Integer equal to the key number.
		for (int i = 0; i < keys.getChildCount(); i++)
			if (Integer.valueOf(key).equals(keys.getChildAt(i).getTag()))
				return keys.getChildAt(i);
		throw new AssertionError("no key " + key);
	}

	/** The drawable an image view shows, 0 if none. */
	public static int drawable(View v) {
		// 0 too when v is not an ImageView.
		return v instanceof ImageView && ((ImageView) v).getDrawable() != null
				? shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() : 0;
	}

	/** The mark on progress dot i (ProgressDots numbers its dots from 100), 0 if none. */
	public static int dot(Activity a, int i) {
		// Dot i is the layout with id 100 + i; its first child holds the mark.
		return drawable(((ViewGroup) a.findViewById(100 + i)).getChildAt(0));
	}

	/** Whether an image of this drawable is in the view. */
	public static boolean shows(View v, int drawable) {
		// Depth first through v and everything under it.
		if (drawable(v) == drawable)
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), drawable))
					return true;
		return false;
	}
}
