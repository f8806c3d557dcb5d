package com.CymeRix.sightread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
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
 * The timing lessons (NewTimingActivity, NewTimingActivity2) and the understanding lesson opened
 * directly with their level extra, as Processes.navigateToLevel starts them, and played through:
 * the first pattern or question wrong, the rest right.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TimingUnderstandingLessonsTest {

	private SharedPreferences prefs;
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() {
		((android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE)).setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0);
		// what the app's start (NewMainActivity) does first
		SoundManager.initialize(RuntimeEnvironment.getApplication());
		SoundManagerNewEffects.initialize(RuntimeEnvironment.getApplication());
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0);
		prefs.edit().putBoolean("HadFirstRun", true).putInt("T1", 0).putInt("U1", 0).commit();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private <T extends Activity> T open(Class<T> cls, int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(Processes.levelIntent, level);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controller = c;
		T a = c.setup().get();
		// a tap during the countdown, which the pad ignores; the first touch is slow to get through
		View pad = a.findViewById(R.id.tapRelativeLayout);
		if (pad != null)
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		return a;
	}

	/** Runs the screen's Timers and animations in real time until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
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

	private static int countImages(View v, int drawable) {
		if (v instanceof ImageView && (Integer) field(v, "mResource") == drawable)
			return 1;
		int n = 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += countImages(((ViewGroup) v).getChildAt(i), drawable);
		return n;
	}

	/**
	 * Taps the pad as a player reading the staff from entry from on: each note struck when its time
	 * comes, a crotchet lasting crotchet ms (104 = dotted crotchet, 204/208 = 4/8), rests held;
	 * from entry wrongFrom on every gap is stretched by stretch.
	 */
	private static void tapStaff(Activity a, int from, int to, int crotchet, int wrongFrom, double stretch) {
		Note2 note = field(a, "note");
		int[] nums = note.getNoteArray(), durs = note.getNoteDurArray().clone();
		View pad = a.findViewById(R.id.tapRelativeLayout);
		List<Long> times = new ArrayList<>();
		double t = 0;
		for (int i = from; i < to; i++) {
			if (nums[i] > 0)
				times.add(Math.round(t));
			if (nums[i] > 0 || nums[i] == -4)
				t += crotchet * (i >= wrongFrom ? stretch : 1) * (durs[i] == 104 ? 1.5 : 4.0 / (durs[i] % 200));
		}
		List<MotionEvent> taps = new ArrayList<>();
		for (long at : times)
			taps.add(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		System.gc(); // no pause in the middle of the taps
		long start = System.currentTimeMillis();
		for (int i = 0; i < times.size(); i++) {
			while (System.currentTimeMillis() < start + times.get(i))
				Thread.onSpinWait();
			long b = System.currentTimeMillis();
			pad.dispatchTouchEvent(taps.get(i));
			System.out.println("DBG5 " + i + " late " + (b - start - times.get(i)) + " dispatch " + (System.currentTimeMillis() - b) + (a instanceof NewTimingActivity ? " st " + ((Long) field(a, "startTime") - start) : ""));
		}
	}

	/**
	 * 9 ticks and 1 cross on the dots, "touch to continue", then the grade shown and saved as
	 * T<level>: an A or B (the wrong pattern costs the A+; how much more depends on the other taps'
	 * few ms off), and the next level unlocked.
	 */
	private void assertTimingEnded(Activity a, int level) {
		View root = a.findViewById(R.id.baseRelativeLayout);
		assertEquals(9, countImages(root, R.drawable.progress_tick));
		assertEquals(1, countImages(root, R.drawable.progress_cross));
		View touchable = a.findViewById(R.id.touchableRelativeLayout);
		waitFor(() -> touchable.getVisibility() == View.VISIBLE);
		try { TtShotsTest.shot(a, "touch_" + a.getClass().getSimpleName()); } catch (Exception e) { throw new RuntimeException(e); }
		assertTrue(touchable.performClick());
		int grade = prefs.getInt("T" + level, -1);
		System.out.println("DBG2 " + grade + " " + field(a, "levelScores") + " " + field(a, "grade"));
		assertTrue(grade == 2 || grade == 3);
		assertEquals(1, countImages(root, grade == 3 ? R.drawable.grade_a : R.drawable.grade_b));
		TtShotsTest.w(3000);
		try { TtShotsTest.shot(a, "end_" + a.getClass().getSimpleName()); } catch (Exception e) { throw new RuntimeException(e); }
		assertEquals(0, prefs.getInt("T" + (level + 1), -1));
	}

	@Test
	public void patternTappedBackAfterTheMetronome() {
		NewTimingActivity a = open(NewTimingActivity.class, 3);
		for (int q = 0; q < 10; q++) {
			waitFor(() -> (Boolean) field(a, "touchable"));
			int[] nums = ((Note2) field(a, "note")).getNoteArray();
			int separator = 1;
			while (nums[separator] != 0)
				separator++;
			// crotchet = 500 ms; the first pattern with every gap half as long again (over 100 ms late)
			tapStaff(a, 1, separator, 500, 1, q == 0 ? 1.5 : 1);
			System.out.println("DBG6 " + field(a, "levelScores") + " " + field(a, "allPlayedTime"));
		}
		assertTimingEnded(a, 3);
	}

	@Test
	public void countInSetsTempoThenPatternTapped() {
		NewTimingActivity2 a = open(NewTimingActivity2.class, 5);
		boolean wrongDone = false;
		for (int q = 0; q < 10; q++) {
			waitFor(() -> (Boolean) field(a, "touchable"));
			int[] nums = ((Note2) field(a, "note")).getNoteArray();
			int notes = 0;
			for (int i = 6; i < nums.length; i++)
				notes += nums[i] > 0 ? 1 : 0;
			// the count-in bar (entries 1-4) sets the tempo, 500 ms a crotchet; the first pattern of
			// two notes or more is played at double speed, so its note values come out wrong
			boolean wrong = !wrongDone && notes > 1;
			wrongDone |= wrong;
			if (q == 3) try { TtShotsTest.shot(a, "mid_t2"); } catch (Exception e) { throw new RuntimeException(e); }
			tapStaff(a, 1, nums.length, 500, 6, wrong ? 0.5 : 1);
			System.out.println("DBG4 " + java.util.Arrays.toString(nums) + " " + field(a, "levelScores") + " " + field(a, "allPlayedTime"));
		}
		assertTimingEnded(a, 5);
	}

	@Test
	public void examAnsweredOnTheQuestionSheet() {
		NewUnderstandingLesson a = open(NewUnderstandingLesson.class, 1);
		int[] answers = { R.id.Answer1RelativeLayout, R.id.Answer2RelativeLayout, R.id.Answer3RelativeLayout, R.id.Answer4RelativeLayout };
		for (int q = 0; q < 6; q++) {
			waitFor(() -> (Boolean) field(a, "questionClickable"));
			int right = field(a, "correctAnswer");
			assertTrue(a.findViewById(answers[q == 0 ? (right + 1) % 4 : right]).performClick());
		}
		View root = a.findViewById(R.id.baseRelativeLayout);
		waitFor(() -> countImages(root, R.drawable.grade_a) == 1);
		TtShotsTest.w(3000);
		try { TtShotsTest.shot(a, "end_u"); } catch (Exception e) { throw new RuntimeException(e); }
		assertEquals(5, countImages(root, R.drawable.progress_tick));
		assertEquals(1, countImages(root, R.drawable.progress_cross));
		assertEquals(3, prefs.getInt("U1", -1));
		assertEquals(0, prefs.getInt("U2", -1));
	}
}
