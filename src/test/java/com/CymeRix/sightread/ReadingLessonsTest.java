/*
 * Plays the lesson intro and the reading screens at chosen levels, starting from preferences where
 * level 1 of each lesson type ("R1", "T1", "L1", "U1") is open at grade 0. Each test opens a
 * screen, waits out its countdown in real time, and then answers by touching piano keys or letter
 * buttons found through TestApp. It reads the staff notes and progress dots from the screen's
 * fields. At the end it checks the grade image, the end buttons, the grade saved under "R" plus
 * the level, and the next level opened at 0.
 */
package com.CymeRix.sightread;

import static com.CymeRix.sightread.TestApp.dot;
import static com.CymeRix.sightread.TestApp.field;
import static com.CymeRix.sightread.TestApp.hear;
import static com.CymeRix.sightread.TestApp.idle;
import static com.CymeRix.sightread.TestApp.key;
import static com.CymeRix.sightread.TestApp.pass;
import static com.CymeRix.sightread.TestApp.shows;
import static com.CymeRix.sightread.TestApp.tapOver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The lesson intro and the three reading screens, each played through to its saved grade. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ReadingLessonsTest {
	/**
	 * Written by setUp before each test and read back for the saved grades.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// What the app's start and its first run leave behind.
		TestApp.newDatabase();
		prefs = TestApp.start();
		// The editor returned by firstRun and the four level-1 grades are committed together.
		TestApp.firstRun(prefs).putInt("R1", 0).putInt("T1", 0).putInt("L1", 0).putInt("U1", 0).commit();
	}

	/** Opens the screen, then waits in real time, as its Timers do, past the 3.5 s countdown. */
	private static <T extends Activity> T open(Class<T> screen, int level) {
		T a = TestApp.open(screen, level);
		// pass is used, not idle, because the screens' Timers run in real time. 3800 ms leaves 300
		// ms over the 3.5 s countdown and is taken in 100 ms steps.
		pass(3800, 100);
		return a;
	}

	/** The notes on the screen's staff. */
	private static int[] staff(Activity a) throws Exception {
		// The Note2 in the screen's "note" field. Its array holds the key numbers drawn on the
		// staff, indexed by slot.
		return ((Note2) field(a, "note")).getNoteArray();
	}

	/** A finger on and off the screen near the foot of the view: a piano key (found by key number) or a letter. */
	private static void touch(View v) {
		tapOver(v, .9f);
		// 400 ms of looper time follows each touch, so the screen handles the answer before the
		// next one.
		idle(400);
	}

	private static void press(Activity a, int key) {
		// The key is found inside keyBaseRelativeLayout by its key number.
		touch(key(a, R.id.keyBaseRelativeLayout, key));
	}

	private static String name(int key) {
		// Only white keys have a name: any other key gives index -1, and the array lookup throws.
		return Constants.whiteKeyNames[Constants.whiteKeys.indexOf(key)];
	}

	/** Lets the grade bar fill, then checks the grade paper and the end buttons. */
	private static void assertGradeShown(Activity a, int gradeImage) {
		// 8000 ms of looper time lets the bar fill before the grade paper is read.
		idle(8000);
		View back = a.findViewById(R.id.backRelativeLayout);
		assertTrue(shows(back, gradeImage));
		assertTrue(shows(back, R.drawable.navigation_retry) && shows(back, R.drawable.navigation_back));
	}

	@Test
	public void introShowsTheLevelTextThenOpensTheLevel() throws Exception {
		// Each row holds the level type, the start of the intro's text at level 3, and the screen
		// the intro starts.
		String[][] cases = {{"R", "Treble notes", NewReadingLesson.class.getName()},
				{"T", "Tap the rhythm", NewTimingActivity.class.getName()},
				{"L", "Listen to two notes", NewListeningActivity3.class.getName()}};
		for (String[] c : cases) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), NewNewLessonIntro.class)
					.putExtra(Processes.levelIntent, 3).putExtra(Processes.levelIntType, c[0]);
			NewNewLessonIntro intro = Robolectric.buildActivity(NewNewLessonIntro.class, i).setup().get();
			idle(2000);
			assertTrue(((TextView) intro.findViewById(R.id.lessonTextView)).getText().toString().startsWith(c[1]));
			// A click on the clickable layer starts the level and finishes the intro.
			intro.findViewById(R.id.clickableRelativeLayout).performClick();
			Intent next = shadowOf(intro).getNextStartedActivity();
			assertEquals(c[2], next.getComponent().getClassName());
			assertEquals(3, next.getIntExtra(Processes.levelIntent, 0));
			assertTrue(intro.isFinishing());
		}
	}

	/** Left on its last line and opened again, the intro shows that line again. */
	@Test
	public void introLeftOnItsLastLineShowsItOnReturn() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewNewLessonIntro.class)
				.putExtra(Processes.levelIntent, 3).putExtra(Processes.levelIntType, "R");
		ActivityController<NewNewLessonIntro> intro = Robolectric.buildActivity(NewNewLessonIntro.class, i).setup();
		// Runs the full stop and restart cycle that happens when the user leaves the screen and
		// returns.
		intro.pause().stop().restart().start().resume();
		idle(2000);
		assertTrue(((TextView) intro.get().findViewById(R.id.lessonTextView)).getText().toString().startsWith("Treble notes"));
	}

	@Test
	public void readingLessonTakesTheStaffNotesOnThePianoAndAWrongOneLowersTheGrade() throws Exception {
		NewReadingLesson a = open(NewReadingLesson.class, 3);
		for (int n = 0; n < 20; n++) {
			// The note to play sits in slot 4 of the first staff, then in slot 14 as each slides in.
			int shown = staff(a)[n == 0 ? 4 : 14];
			// The first note is played a key too high. That is the only mistake in 20, so it gives
			// a cross on dot 0 and grade A.
			press(a, n == 0 ? shown + 1 : shown);
		}
		assertEquals(R.drawable.progress_cross, dot(a, 0));
		assertEquals(R.drawable.progress_tick, dot(a, 19));
		assertGradeShown(a, R.drawable.grade_a);
		// Grade A is stored as 3, and the next level is opened at 0.
		assertEquals(3, prefs.getInt("R3", -1));
		assertEquals(0, prefs.getInt("R4", -1));
	}

	@Test
	public void readingLessonInRealPianoModeTakesTheNoteHeard() throws Exception {
		prefs.edit().putString("PianoMode", "Piano").commit();
		// A one-element array, so the lambda given to hear reads the frequency the test sets
		// later. It stays 0 until then.
		final double[] hz = {0};
		hear(() -> hz[0], 8000, 500);
		NewReadingLesson a = open(NewReadingLesson.class, 3);
		// The pitch detector is stopped in finally, so it is shut down whether the assertions pass
		// or fail.
		try {
			// In "Piano" mode a touch on the on-screen key is not taken, so dot 0 stays empty.
			press(a, staff(a)[4]);
			assertEquals(0, dot(a, 0));
			// Gives key 49 a pitch of 440 Hz, with each key a semitone apart: key 52, for example,
			// is 440·2^(3/12), about 523.3 Hz. The 800 ms that follow give the detector time to
			// hear it.
			hz[0] = 440 * Math.pow(2, (staff(a)[4] - 49) / 12.0);
			pass(800, 100);
			assertEquals(R.drawable.progress_tick, dot(a, 0));
		} finally {
			((PitchDetector) field(a, "pitchDetector")).stop();
		}
	}

	@Test
	public void readingPrimaryPianoModeTakesTheLetterOnThePianoThenAsksForARating() throws Exception {
		// Setting askedRate to 7 puts the counter one short of the prompt, so the A+ earned below
		// brings it up.
		prefs.edit().putInt("askedRate", 7).commit();
		ReadingPrimaryActivity a = open(ReadingPrimaryActivity.class, 1);
		TextView letter = a.findViewById(R.id.PianoModeThingTextView);
		for (int n = 0; n < 20; n++) {
			int key = 40;
			while (!Constants.whiteKeys.contains(key) || !name(key).equals(letter.getText().toString())) key++;
			press(a, key);
		}
		assertEquals(R.drawable.progress_tick, dot(a, 0));
		assertGradeShown(a, R.drawable.grade_ap);
		// Grade A+ is stored as 4.
		assertEquals(4, prefs.getInt("R1", -1));
		assertEquals(0, prefs.getInt("R2", -1));

		// The 8th better grade asks for a rating; YES opens this app's store page, not the full version's.
		pass(2000, 100);
		ArrayList<View> yes = new ArrayList<>();
		a.findViewById(R.id.backRelativeLayout).findViewsWithText(yes, "YES", View.FIND_VIEWS_WITH_TEXT);
		yes.get(0).performClick();
		assertEquals("market://details?id=" + a.getPackageName(),
				shadowOf(a).getNextStartedActivity().getData().toString());
		// After YES is chosen, the prompt counter is set to -1.
		assertEquals(-1, prefs.getInt("askedRate", 0));
	}

	@Test
	public void readingPrimaryStaffModeTakesTheLetterOfTheNote() throws Exception {
		ReadingPrimaryActivity a = open(ReadingPrimaryActivity.class, 2);
		int[] letters = {R.id.ATextView, R.id.BTextView, R.id.CTextView, R.id.DTextView, R.id.ETextView,
				R.id.FTextView, R.id.GTextView};
		for (int n = 0; n < 20; n++) {
			// The note to name sits in slot 1 of the first staff, then in slot 5.
			String shown = name(staff(a)[n == 0 ? 1 : 5]);
			// The letter's place in "ABCDEFG", plus 1 for the first note only, wraps modulo 7. A
			// shown "G" (6) on the first note gives (6+1) % 7 = 0, so the A button is touched as
			// the mistake.
			touch(a.findViewById(letters[("ABCDEFG".indexOf(shown) + (n == 0 ? 1 : 0)) % 7]));
		}
		assertEquals(R.drawable.progress_cross, dot(a, 0));
		assertEquals(R.drawable.progress_tick, dot(a, 19));
		assertGradeShown(a, R.drawable.grade_a);
		assertEquals(3, prefs.getInt("R2", -1));
	}

	@Test
	public void readingPrimary2TakesTheHighlightedNoteUnderTheCover() throws Exception {
		ReadingPrimary2Activity a = open(ReadingPrimary2Activity.class, 16);
		assertEquals(View.VISIBLE, a.findViewById(R.id.CoverTextView).getVisibility());
		for (int n = 0; n < 30; n++)
			press(a, staff(a)[1 + 2 * (Integer) field(a, "subprogress")]);
		assertEquals(R.drawable.progress_tick, dot(a, 29));
		assertGradeShown(a, R.drawable.grade_ap);
		assertEquals(4, prefs.getInt("R16", -1));
	}
}
