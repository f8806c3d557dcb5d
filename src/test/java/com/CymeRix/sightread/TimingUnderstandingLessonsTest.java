package com.CymeRix.sightread;

import static com.CymeRix.sightread.TestApp.dot;
import static com.CymeRix.sightread.TestApp.drawable;
import static com.CymeRix.sightread.TestApp.field;
import static com.CymeRix.sightread.TestApp.open;
import static com.CymeRix.sightread.TestApp.shows;
import static com.CymeRix.sightread.TestApp.sleep;
import static com.CymeRix.sightread.TestApp.tapOver;
import static com.CymeRix.sightread.TestApp.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The timing lessons (NewTimingActivity for T1-4, NewTimingActivity2 after) and the understanding
 * lesson, opened with the level extra that Processes.navigateToLevel gives them (the understanding
 * one from its intro) and answered on their tap pad, through the microphone or on the question
 * sheet. The Timers and taps run in real time, as the lessons time the taps with the clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TimingUnderstandingLessonsTest {
	private static final int[] ANSWERS = {R.id.Answer1RelativeLayout, R.id.Answer2RelativeLayout,
			R.id.Answer3RelativeLayout, R.id.Answer4RelativeLayout};
	private static final int[] GRADES = {R.drawable.grade_f, R.drawable.grade_c, R.drawable.grade_b,
			R.drawable.grade_a, R.drawable.grade_ap};

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// What the app's start leaves behind, and a device whose music is not muted.
		prefs = TestApp.start();
		volume(7);
		TestApp.firstRun(prefs).commit();
	}

	@Test
	public void timingLessonTakesThePatternBackOnThePadAndAWrongOneLowersTheGrade() {
		NewTimingActivity a = open(NewTimingActivity.class, 3);
		List<Double> scores = field(a, "levelScores");
		for (int q = 0; q < 10; q++) {
			waitFor(() -> field(a, "touchable")); // the metronome has played the pattern
			int barline = barline(a);
			// The pattern before the barline as the metronome played it (a crotchet of 500 ms);
			// the first one at half speed.
			tap(a.findViewById(R.id.tapRelativeLayout), beats(a, 1, barline, 500, q == 0 ? 1 : barline, 2));
			assertEquals(q + 1, scores.size());
		}
		assertEquals(R.drawable.progress_cross, dot(a, 0));
		assertTimingEnded(a, 3);
		assertEquals(NewTimingActivity.class.getName(), retry(a).getComponent().getClassName());
	}

	@Test
	public void timingLesson2TakesTheCountInThenThePatternOnThePad() {
		NewTimingActivity2 a = open(NewTimingActivity2.class, 7);
		cyclePatterns(a, 2); // from {8, 8, 8, 8} on
		List<Double> scores = field(a, "levelScores");
		for (int q = 0; q < 10; q++) {
			waitFor(() -> field(a, "touchable"));
			// 2/4: two crotchets of 400 ms, the barline, then the pattern; the first at half speed.
			tap(a.findViewById(R.id.tapRelativeLayout), beats(a, 1, staffLength(a), 400, q == 0 ? 4 : 99, 2));
			assertEquals(q + 1, scores.size());
		}
		assertEquals(R.drawable.progress_cross, dot(a, 0));
		assertTimingEnded(a, 7);
	}

	/** In real-piano mode each note the microphone hears is one tap. */
	@Test
	public void timingLessonsInRealPianoModeTakeTheNotesHeard() {
		prefs.edit().putString("PianoMode", "Piano").commit();
		Microphone mic = new Microphone();
		ShadowAudioRecord.setSourceProvider(r -> mic.at(r.getSampleRate()));

		NewTimingActivity a = open(NewTimingActivity.class, 3);
		try {
			waitFor(() -> field(a, "touchable"));
			List<Long> notes = beats(a, 1, barline(a), 500, 99, 1);
			mic.strike(notes.subList(0, notes.size() - 1));
			waitFor(() -> ((List<?>) field(a, "playedTimes")).size() == notes.size() - 1); // each onset, however late it is heard
			mic.strike(Arrays.asList(0L)); // the last
			waitFor(() -> ((List<?>) field(a, "levelScores")).size() == 1);
		} finally {
			((PitchDetector) field(a, "pitchDetector")).stop();
		}

		NewTimingActivity2 b = open(NewTimingActivity2.class, 7);
		try {
			waitFor(() -> field(b, "touchable"));
			List<Long> notes = beats(b, 1, staffLength(b), 500, 99, 1); // count-in and pattern
			mic.strike(notes.subList(0, notes.size() - 1));
			waitFor(() -> ((List<?>) field(b, "downTimes")).size() == notes.size() - 1); // each onset, however late it is heard
			mic.strike(Arrays.asList(0L));
			waitFor(() -> ((List<?>) field(b, "levelScores")).size() == 1);
		} finally {
			((PitchDetector) field(b, "pitchDetector")).stop();
		}
	}

	/** Each gap between taps is judged against the metronome's; an error over 100 ms counts 200. */
	@Test
	public void timingLessonJudgesEachGapToWithin100ms() {
		NewTimingActivity a = open(NewTimingActivity.class, 3);
		cyclePatterns(a, 0);
		waitFor(() -> field(a, "expectedTimes") != null);
		judgeGaps(a, 100); // {4, 4}: 100 ms off is not under 100: a cross
		judgeGaps(a, 99, -99, 99); // {8, 8, 8, 8}: 99 ms either way: a tick
		judgeGaps(a, 101, 0); // {8, 8, 4}: 101 ms off counts 200, averaged with 0: a cross
		assertEquals(Arrays.asList(100.0, 99.0, 100.0), field(a, "levelScores"));
		assertEquals(R.drawable.progress_cross, dot(a, 0));
		assertEquals(R.drawable.progress_tick, dot(a, 1));
		assertEquals(R.drawable.progress_cross, dot(a, 2));
	}

	/**
	 * Later levels take the tempo from the count-in bar, refuse an uneven one, and score each note
	 * by the nearest note value, less a little for an average error over 15 ms.
	 */
	@Test
	public void timingLesson2TakesItsTempoFromTheCountInAndScoresTheNoteValues() {
		NewTimingActivity2 a = open(NewTimingActivity2.class, 5);
		waitFor(() -> field(a, "touchable"));
		View pad = a.findViewById(R.id.tapRelativeLayout);
		tap(pad, Arrays.asList(0L, 500L, 1300L)); // 4/4 count-in: gaps 500 then 800 ms
		assertEquals(0, ((List<?>) field(a, "downTimes")).size());
		ArrayList<View> popup = new ArrayList<>();
		a.findViewById(R.id.baseRelativeLayout).findViewsWithText(popup, "not rhythmic enough", View.FIND_VIEWS_WITH_TEXT);
		ViewGroup box = (ViewGroup) popup.get(0).getParent();
		assertTrue(box.getChildAt(1).performClick()); // its OK button
		tap(pad, beats(a, 1, staffLength(a), 500, 99, 1)); // counted again, then the pattern
		assertEquals(1, ((List<?>) field(a, "levelScores")).size());
		assertEquals(R.drawable.progress_tick, dot(a, 0));

		// 2/2: two minims of count-in make the crotchet half the first gap (here 500 ms).
		NewTimingActivity2 b = open(NewTimingActivity2.class, 9);
		cyclePatterns(b, 0);
		waitFor(() -> field(b, "touchable"));
		judgeNotes(b, 1000, 1000, 500, 500, 500); // {4, 4, 4, 4} in time: 100, not more
		judgeNotes(b, 1000, 1000, 250, 500, 250, 250); // {8, 8, 8, 8, 2}, a quaver held: 5 of 6
		judgeNotes(b, 1000, 1000, 420, 580); // {4, 4, 2}, right values 40 ms off on average
		assertEquals(Arrays.asList(100.0, 67.0, 92.0), field(b, "levelScores"));
		assertEquals(R.drawable.progress_tick, dot(b, 0));
		assertEquals(R.drawable.progress_cross, dot(b, 1));
		assertEquals(R.drawable.progress_tick, dot(b, 2));
	}

	@Test
	public void understandingLessonFromItsIntroMarksTheAnswerSheetAndSavesTheGrade() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewNewLessonIntro.class)
				.putExtra(Processes.levelIntent, 1).putExtra(Processes.levelIntType, "U");
		NewNewLessonIntro intro = Robolectric.buildActivity(NewNewLessonIntro.class, i).setup().get();
		Intent next;
		for (int line = 0; (next = shadowOf(intro).getNextStartedActivity()) == null; line++) {
			assertTrue(line < 10);
			idle(600);
			intro.findViewById(R.id.clickableRelativeLayout).performClick();
		}
		assertEquals(NewUnderstandingLesson.class.getName(), next.getComponent().getClassName());
		NewUnderstandingLesson a = Robolectric.buildActivity(NewUnderstandingLesson.class, next).setup().get();

		List<ImageView[]> sheet = field(a, "examSheet");
		for (int q = 0; q < 6; q++) {
			int right = rightSlot(a, q), chosen = q == 0 ? (right + 1) % 4 : right;
			answer(a, chosen);
			assertTrue(sheet.get(q)[chosen].getDrawable() instanceof AnimationDrawable); // the pencil mark
			assertEquals(q == 0 ? R.drawable.progress_cross : R.drawable.progress_tick, drawable(sheet.get(q)[4]));
		}
		assertEquals(3, prefs.getInt("U1", -1));
		assertEquals(0, prefs.getInt("U2", -1));
		waitFor(() -> prefs.getInt("coins", 0) == 3);
		waitFor(() -> shows(a.findViewById(R.id.baseRelativeLayout), R.drawable.grade_a)
				&& shows(a.findViewById(R.id.baseRelativeLayout), R.drawable.navigation_retry));
		Intent again = retry(a);
		assertEquals(NewUnderstandingLesson.class.getName(), again.getComponent().getClassName());
		assertEquals(1, again.getIntExtra(Processes.levelIntent, 0));
	}

	/** 0 mistakes give A+, 1 A, 2-3 B, 4-5 C, more F; only a better grade is kept. */
	@Test
	public void understandingGradeFollowsTheMistakesAndOnlyABetterOneIsSaved() throws Exception {
		NewUnderstandingLesson a = exam(6);
		waitFor(() -> shows(a.findViewById(R.id.baseRelativeLayout), R.drawable.grade_f));
		assertFalse(prefs.contains("U1") || prefs.contains("U2") || prefs.contains("coins"));

		exam(3);
		assertEquals(2, prefs.getInt("U1", -1));
		assertEquals(0, prefs.getInt("U2", -1));

		exam(4);
		assertEquals(2, prefs.getInt("U1", -1));
		assertTrue(open(NewUnderstandingLesson.class, 14).isFinishing()); // no text: closed, ungraded
		assertFalse(prefs.contains("U14") || prefs.contains("U15"));
		idle(4000);
		assertEquals(2, prefs.getInt("coins", 0)); // for the B only
	}

	// ---- helpers ----

	/** Lets real time pass for the Timers and the same time on the main looper's clock. */
	private static void idle(long ms) {
		long end = System.nanoTime() + ms * 1000000, last = System.nanoTime();
		while (last < end) {
			sleep(2);
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle(10);
		}
	}

	private static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void call(Object o, String method) {
		try {
			Method m = o.getClass().getDeclaredMethod(method);
			m.setAccessible(true);
			m.invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The lesson's patterns from then on: from, from + 1, ... (of the table the level uses). */
	private static void cyclePatterns(Activity a, int from) {
		set(a, "rnd", new Random() {
			int k = from;

			@Override
			public int nextInt(int bound) {
				return k++ % bound;
			}
		});
	}

	/** Where the staff's barline is: NewTimingActivity's pattern ends there. */
	private static int barline(Activity a) {
		int[] staff = ((Note2) field(a, "note")).getNoteArray();
		int i = 1;
		while (staff[i] != 0)
			i++;
		return i;
	}

	private static int staffLength(Activity a) {
		return ((Note2) field(a, "note")).getNoteArray().length;
	}

	/**
	 * When the staff's notes from entry from to entry to are struck (ms from the first), a
	 * crotchet lasting crotchet ms (Note2 lengths: 104 dotted crotchet, 204/208 crotchet/quaver);
	 * from entry stretchFrom on each length is stretched by stretch. Rests are held.
	 */
	private static List<Long> beats(Activity a, int from, int to, int crotchet, int stretchFrom, double stretch) {
		Note2 note = field(a, "note");
		int[] nums = note.getNoteArray(), durs = note.getNoteDurArray().clone();
		List<Long> times = new ArrayList<>();
		double t = 0;
		for (int i = from; i < to; i++) {
			if (nums[i] > 0)
				times.add(Math.round(t));
			if (nums[i] > 0 || nums[i] == -4)
				t += crotchet * (i >= stretchFrom ? stretch : 1) * (durs[i] == 104 ? 1.5 : 4.0 / (durs[i] % 200));
		}
		return times;
	}

	/** Taps the pad at these times (ms from now). */
	private static void tap(View pad, List<Long> times) {
		System.gc(); // no pause among the taps
		long start = System.currentTimeMillis() + 20;
		for (long at : times) {
			while (System.currentTimeMillis() < start + at)
				Thread.onSpinWait();
			long t = SystemClock.uptimeMillis();
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		}
	}

	/** NewTimingActivity judging the pattern on its staff tapped with each gap off by these ms. */
	private static void judgeGaps(NewTimingActivity a, int... off) {
		List<Integer> expected = field(a, "expectedTimes"), played = new ArrayList<>();
		played.add(0);
		for (int i = 1; i < expected.size(); i++)
			played.add(played.get(i - 1) + expected.get(i) - expected.get(i - 1) + off[i - 1]);
		set(a, "playedTimes", played);
		call(a, "gradeLevel");
	}

	/** NewTimingActivity2 judging the count-in and pattern on its staff tapped with these gaps. */
	private static void judgeNotes(NewTimingActivity2 a, int... gaps) {
		set(a, "crochetTime", gaps[0] / 2); // as checkPress takes it from a 2/2 count-in
		set(a, "playedDurs", new ArrayList<>(Arrays.stream(gaps).boxed().toList()));
		call(a, "gradeLevelSegment");
	}

	/** After the markers, "touch to continue" shows the grade, saved as T<level>. */
	private void assertTimingEnded(Activity a, int level) {
		View touchable = a.findViewById(R.id.touchableRelativeLayout);
		waitFor(() -> touchable.getVisibility() == View.VISIBLE);
		assertTrue(touchable.performClick());
		int grade = prefs.getInt("T" + level, -1);
		assertTrue("the wrong pattern costs the A+, and one only fails no level: " + grade, grade >= 1 && grade <= 3);
		assertEquals(0, prefs.getInt("T" + (level + 1), -1));
		idle(1500);
		assertTrue(shows(a.findViewById(R.id.baseRelativeLayout), GRADES[grade]));
	}

	/** A finger on and off the screen in the middle of the view. */
	private static void touch(View v) {
		tapOver(v, .5f);
		idle(100); // the click is posted
	}

	/** Presses the end's Retry button; returns what it starts. */
	private static Intent retry(Activity a) {
		idle(1500); // the buttons slide in
		ViewGroup base = a.findViewById(R.id.baseRelativeLayout);
		for (int i = 0; i < base.getChildCount(); i++)
			if (drawable(base.getChildAt(i)) == R.drawable.navigation_retry) {
				touch(base.getChildAt(i));
				return shadowOf(a).getNextStartedActivity();
			}
		throw new AssertionError("no Retry button");
	}

	/** Which of the four answers on the sheet is question q's right one, by the asset of level 1. */
	private static int rightSlot(NewUnderstandingLesson a, int q) throws Exception {
		String loc = Locale.getDefault().toString().equals("en_US") ? "en_US" : "en_GB";
		String text = new String(a.getAssets().open("UnderstandingText/" + loc + "/Level1").readAllBytes());
		String[] lines = text.substring(text.indexOf("<Questions>")).split("\r\n");
		String right = lines[1 + 6 * q + Integer.parseInt(lines[6 + 6 * q])];
		int[] texts = {R.id.Answer1TextView, R.id.Answer2TextView, R.id.Answer3TextView, R.id.Answer4TextView};
		int[] images = {R.id.Answer1ImageView, R.id.Answer2ImageView, R.id.Answer3ImageView, R.id.Answer4ImageView};
		int slot = -1;
		for (int n = 0; n < 4; n++)
			if (right.startsWith("<img>")
					? drawable(a.findViewById(images[n])) == a.getResources().getIdentifier(right.substring(5), "drawable", a.getPackageName())
					: ((TextView) a.findViewById(texts[n])).getText().toString().equals(right)) {
				assertEquals(-1, slot);
				slot = n;
			}
		assertTrue(slot >= 0);
		return slot;
	}

	/** Taps an answer once the sheet takes answers (half a second after the question shows). */
	private static void answer(NewUnderstandingLesson a, int slot) {
		waitFor(() -> field(a, "questionClickable"));
		assertTrue(a.findViewById(ANSWERS[slot]).performClick());
	}

	/** Understanding level 1 (six questions) answered with the first wrong ones wrong. */
	private static NewUnderstandingLesson exam(int wrong) throws Exception {
		NewUnderstandingLesson a = open(NewUnderstandingLesson.class, 1);
		for (int q = 0; q < 6; q++) {
			int right = rightSlot(a, q);
			answer(a, q < wrong ? (right + 1) % 4 : right);
		}
		return a;
	}

	/** A microphone that hears a loud note for 100 ms from each time given to strike. */
	private static final class Microphone {
		private volatile int rate;
		private volatile long sample;
		private volatile long[] strikes = {};

		ShadowAudioRecord.AudioRecordSource at(int sampleRate) {
			rate = sampleRate;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
					long[] s = strikes;
					for (int i = offset; i < offset + size; i += 2, sample++) {
						short v = 0;
						for (long from : s)
							if (sample >= from && sample < from + rate / 10)
								v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / rate));
						data[i] = (byte) v;
						data[i + 1] = (byte) (v >> 8);
					}
					sleep(size * 500L / rate);
					return size;
				}
			};
		}

		/**
		 * Notes at these times (ms), from a little after now, each from the start of one of
		 * PitchDetector's 256-sample blocks; while they sound (and a buffer more), time runs.
		 */
		void strike(List<Long> times) {
			long from = sample + rate / 5;
			strikes = times.stream().mapToLong(t -> (from + t * rate / 1000) / 256 * 256).toArray();
			idle(times.get(times.size() - 1) - times.get(0) + 1200);
		}
	}
}
