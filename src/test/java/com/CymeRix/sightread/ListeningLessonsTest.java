package com.CymeRix.sightread;

import static com.CymeRix.sightread.TestApp.dot;
import static com.CymeRix.sightread.TestApp.field;
import static com.CymeRix.sightread.TestApp.key;
import static com.CymeRix.sightread.TestApp.shows;
import static com.CymeRix.sightread.TestApp.touch;
import static com.CymeRix.sightread.TestApp.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.CymeRix.cowboy.CowboyMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The five listening screens, each opened at one of its levels with the level extra that
 * Processes.navigateToLevel gives (levels 5 and up directly, as they need the paid edition), and
 * played to its saved grade with answers through its piano or buttons: the first answer wrong.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ListeningLessonsTest {
	private SharedPreferences prefs;
	/**
	 * Every screen opened is kept here, so tearDown can stop them all.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@Before
	public void setUp() {
		// What the app's start and its first run leave behind.
		prefs = TestApp.start();
		// Level 1 gets 0, the value assertEnded takes to mean a level has been opened.
		TestApp.firstRun(prefs).putInt("L1", 0).commit();
		// A nonzero volume. At 0 the screens wait for volume-up, as mutedScreenStartsOnVolumeUp
		// shows.
		volume(7);
	}

	@After
	public void tearDown() {
		// Pausing clears gameInProgress, which stops each screen's chain of timers.
		for (ActivityController<? extends Activity> c : opened)
			c.pause().stop().destroy();
	}

	private <T extends Activity> T open(Class<T> screen, int level) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Processes.levelIntent, level);
		ActivityController<T> c = Robolectric.buildActivity(screen, i);
		opened.add(c);
		return c.setup().get();
	}

	/** Lets the screens' Timers (real time) and animations (looper time) run until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		TestApp.waitFor(condition, 20, 20000);
	}

	private static BooleanSupplier isSet(Object o, String flag) {
		return () -> field(o, flag);
	}

	/** Presses and releases a key of the on-screen WidePiano (found by its key number). */
	private static void press(Activity a, int key) {
		View k = key(a, R.id.keyBaseRelativeLayout, key);
		touch(k, MotionEvent.ACTION_DOWN);
		touch(k, MotionEvent.ACTION_UP);
	}

	/** Crossed first dot, ticks after it; the grade shown with Retry and Back, saved, the next level opened. */
	private void assertEnded(Activity a, int level, int grade, int gradeImage) {
		// The grade counts as saved once it is above 0.
		waitFor(() -> prefs.getInt("L" + level, 0) > 0);
		for (int i = 0; i < 10; i++)
			assertEquals("dot " + i, i == 0 ? R.drawable.progress_cross : R.drawable.progress_tick, dot(a, i));
		View base = a.findViewById(R.id.baseRelativeLayout);
		assertTrue(shows(base, gradeImage) && shows(base, R.drawable.navigation_retry) && shows(base, R.drawable.navigation_back));
		assertEquals(grade, prefs.getInt("L" + level, -1));
		// With the -1 default, this passes only if the next level was written as 0.
		assertEquals(0, prefs.getInt("L" + (level + 1), -1));
	}

	/** The piano keys sounded since the last call, sorted: the SoundManager piano's C4-C6 samples, pitched by rate. */
	private static List<Integer> sounded() {
		ShadowSoundPool pool = shadowOf((SoundPool) field(SoundManager.getInstance(), "soundPool"));
		List<Integer> keys = new ArrayList<>();
		// Each sample is paired with its key number. A playback at rate r sounds 12 * log2(r)
		// semitones from it; for example, rate 1.5 on C4 gives 40 + round(7.02) = 47.
		int[][] samples = {{R.raw.p_c4, 40}, {R.raw.p_c5, 52}, {R.raw.p_c6, 64}};
		for (int[] s : samples)
			for (ShadowSoundPool.Playback p : pool.getResourcePlaybacks(s[0]))
				keys.add(s[1] + (int) Math.round(12 * Math.log(p.rate) / Math.log(2)));
		// Cleared, so the next call sees only newer playbacks.
		pool.clearPlayed();
		Collections.sort(keys);
		return keys;
	}

	@Test
	public void introOpensTheFreeLevelsAndLaterOnesNeedTheFullVersion() {
		// Level 6 needs the full version: no screen is started and the intro stays open.
		Object[][] cases = {{1, NewListeningActivity.class}, {2, NewListeningActivity2.class}, {6, null}};
		for (Object[] c : cases) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), NewNewLessonIntro.class)
					.putExtra(Processes.levelIntent, (Integer) c[0]).putExtra(Processes.levelIntType, "L");
			NewNewLessonIntro intro = Robolectric.buildActivity(NewNewLessonIntro.class, i).setup().get();
			// Two seconds of looper time before the tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			intro.findViewById(R.id.clickableRelativeLayout).performClick();
			Intent next = shadowOf(intro).getNextStartedActivity();
			if (c[1] == null) {
				assertNull(next);
				assertFalse(intro.isFinishing());
			} else {
				assertEquals(((Class<?>) c[1]).getName(), next.getComponent().getClassName());
				assertEquals(c[0], next.getIntExtra(Processes.levelIntent, 0));
			}
		}
	}

	@Test
	public void singersHigherSameOrLower() {
		NewListeningActivity a = open(NewListeningActivity.class, 1);
		for (int q = 0; q < 10; q++) {
			waitFor(isSet(a, "touchable"));
			int right = a.note2 > a.note1 ? R.id.sing_higherRelativeLayout
					: a.note2 < a.note1 ? R.id.sing_lowerRelativeLayout : R.id.sing_evenRelativeLayout;
			// The wrong answer is "even", unless "even" is right, in which case it is "higher".
			int wrong = right == R.id.sing_evenRelativeLayout ? R.id.sing_higherRelativeLayout : R.id.sing_evenRelativeLayout;
			assertTrue(a.findViewById(q == 0 ? wrong : right).performClick());
		}
		assertEnded(a, 1, 3, R.drawable.grade_a);
	}

	@Test
	public void songRepeatedOnThePianoThenItsNotesFound() {
		NewListeningActivity2 a = open(NewListeningActivity2.class, 2);
		int[] song = field(a, "songNotes");
		waitFor(isSet(a, "touchable"));
		// A wrong first note leaves replayPos at 0.
		press(a, song[0] + 1);
		assertEquals("only the song's next note is taken", 0, (int) field(a, "replayPos"));
		for (int key : song)
			press(a, key);
		for (int q = 0; q < 10; q++) {
			waitFor(isSet(a, "touchable"));
			int note = field(a, "note1");
			press(a, q == 0 ? note + 1 : note);
		}
		assertEnded(a, 2, 3, R.drawable.grade_a);
	}

	/** Level 4: three tries a note, the third taken as the answer; every three replays count one more wrong. */
	@Test
	public void pianistsNoteFoundWithinItsTriesAndReplaysCount() {
		NewListeningActivity3 a = open(NewListeningActivity3.class, 4);
		for (int q = 0; q < 10; q++) {
			waitFor(isSet(a, "touchable"));
			int note = field(a, "note1");
			if (q == 0) {
				// Three wrong keys, the third taken as the answer.
				for (int k = 1; k <= 3; k++)
					press(a, note + k);
				continue;
			}
			// Questions 1 to 3 each replay once. Three replays count one wrong, which with the
			// first wrong gives grade 2, a B.
			if (q <= 3) {
				((View) field(a, "pianoImage")).performClick();
				waitFor(isSet(a, "touchable"));
			}
			press(a, note);
			// Confirm acts on ACTION_DOWN alone.
			touch(a.findViewById(R.id.confirmTextView), MotionEvent.ACTION_DOWN);
		}
		assertEnded(a, 4, 2, R.drawable.grade_b);
	}

	@Test
	public void pianistsOtherLevels() {
		// Level 5: one low note; the piano starts in the bass.
		NewListeningActivity3 a = open(NewListeningActivity3.class, 5);
		waitFor(isSet(a, "touchable"));
		assertFalse(((WidePiano) field(a, "piano")).isTreble());
		assertTrue((Integer) field(a, "note1") <= 35);

		// Level 3: the second tone, a semitone or a tone from the first; pressing the shown first is no answer.
		a = open(NewListeningActivity3.class, 3);
		waitFor(isSet(a, "touchable"));
		press(a, (Integer) field(a, "note1"));
		// 0 means the first dot shows no mark yet.
		assertEquals(0, dot(a, 0));
		press(a, (Integer) field(a, "note2"));
		assertEquals(R.drawable.progress_tick, dot(a, 0));

		// Level 9: both tones, in either order, then Confirm.
		a = open(NewListeningActivity3.class, 9);
		waitFor(isSet(a, "touchable"));
		press(a, (Integer) field(a, "note2"));
		press(a, (Integer) field(a, "note1"));
		touch(a.findViewById(R.id.confirmTextView), MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.progress_tick, dot(a, 0));

		// Level 11: the first of the two tones; the second is wrong.
		a = open(NewListeningActivity3.class, 11);
		waitFor(isSet(a, "touchable"));
		press(a, (Integer) field(a, "note2"));
		touch(a.findViewById(R.id.confirmTextView), MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.progress_cross, dot(a, 0));
	}

	/** Level 6: Minor (a third of 3) or Major; level 7: Octave (12) or Seventh. */
	@Test
	public void chordOrIntervalNamedByItsButtons() {
		for (int level : new int[] {6, 7}) {
			NewListeningActivity4 a = open(NewListeningActivity4.class, level);
			for (int q = 0; q < 10; q++) {
				waitFor(isSet(a, "touchable"));
				int gap = (Integer) field(a, "note2") - (Integer) field(a, "note1");
				// Button 1 is right for a gap of 3 or 12. On the first question the != turns the
				// choice round, so that answer is wrong.
				boolean first = (gap == 3 || gap == 12) != (q == 0);
				assertTrue(a.findViewById(first ? R.id.Button1RelativeLayout : R.id.Button2RelativeLayout).performClick());
			}
			assertEnded(a, level, 3, R.drawable.grade_a);
		}
	}

	/** Level 10: the scale plays with one note a semitone off; the user finds it, may hear it played right, then Next. */
	@Test
	public void wrongNoteOfTheScaleFound() {
		NewListeningActivity5 a = open(NewListeningActivity5.class, 10);
		View[] buttons = field(a, "buttonLayouts");
		// Clears earlier playbacks, so the first question hears only the scale.
		sounded();
		for (int q = 0; q < 10; q++) {
			waitFor(isSet(a, "touchable"));
			int pos = field(a, "wrongScalePos");
			int[] scale = CowboyMainActivity.ALL_SCALES[(Integer) field(a, "scaleNum")];
			if (q == 0) {
				List<Integer> heard = sounded();
				for (int i = 0; i < 8; i++)
					assertEquals(i == pos ? 1 : 0, Math.abs(heard.get(i) - scale[i]));
			}
			// The first question presses the neighbouring note, which is wrong. The others press
			// the off note.
			touch(buttons[q == 0 ? (pos + 1) % 8 : pos], MotionEvent.ACTION_DOWN);
			if (q == 0) {
				assertTrue(a.findViewById(R.id.playCorrectRelativeLayout).performClick());
				waitFor(isSet(a, "nextTouchable"));
				List<Integer> heard = sounded();
				for (int i = 0; i < 8; i++)
					assertEquals(scale[i], (int) heard.get(i));
			}
			// After the last question there is no Next to press.
			if (q < 9)
				assertTrue(a.findViewById(R.id.nextRelativeLayout).performClick());
		}
		assertEnded(a, 10, 3, R.drawable.grade_a);
	}

	/** Screens left while their first notes were due play them once back, and take an answer. */
	@Test
	public void screensLeftWhileNotesWereDuePlayThemOnReturn() {
		Activity[] screens = {open(NewListeningActivity.class, 1), open(NewListeningActivity4.class, 6),
				open(NewListeningActivity5.class, 10), open(PerfectPitchActivity.class, 1)};
		for (ActivityController<? extends Activity> c : opened)
			c.pause();
		// 5.5 s passes while every screen is paused.
		TestApp.pass(5500, 20);
		for (ActivityController<? extends Activity> c : opened)
			c.resume();
		for (Activity a : screens)
			waitFor(isSet(a, "touchable"));
	}

	/** Opened at volume 0 a screen waits; the volume-up key starts it: the first chord plays, the first scale is named. */
	@Test
	public void mutedScreenStartsOnVolumeUp() {
		volume(0);
		NewListeningActivity4 chords = open(NewListeningActivity4.class, 6);
		NewListeningActivity5 scales = open(NewListeningActivity5.class, 10);
		for (Activity a : new Activity[] {chords, scales}) {
			// At volume 0 no screen has started its game.
			assertFalse(field(a, "gameInProgress"));
			a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		}
		waitFor(isSet(chords, "touchable"));
		waitFor(() -> ((TextView) scales.findViewById(R.id.titleTextView)).length() > 0);
	}
}
