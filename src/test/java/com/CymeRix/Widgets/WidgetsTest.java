package com.CymeRix.Widgets;

import static com.CymeRix.sightread.TestApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.sightread.R;
import com.CymeRix.sightread.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = ShadowWidgetService.class)
public class WidgetsTest {
	private Application app;
	private SharedPreferences prefs;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		TestApp.newDatabase();
		app = RuntimeEnvironment.getApplication();
		prefs = TestApp.start();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** C4..B4: C4 to F#4 are the C4 sample sped up, G4 to B4 the C5 sample slowed down. */
	@Test
	public void eachPianoWidgetKeyPlaysItsNote() throws Exception {
		View piano = widgets.getViewFor(widgets.createWidget(PianoWidget.class, R.layout.piano_widget));
		int[] keys = { R.id.c4Layout, R.id.CS4Layout, R.id.d4Layout, R.id.DS4Layout, R.id.e4Layout, R.id.f4Layout,
				R.id.FS4Layout, R.id.g4Layout, R.id.GS4Layout, R.id.a4Layout, R.id.AS4Layout, R.id.b4Layout };
		for (int i = 0; i < keys.length; i++) {
			ShadowSoundPool pool = shadowOf((SoundPool) field(PianoWidget.class, null, "sp"));
			pool.clearPlayed();
			piano.findViewById(keys[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowSoundPool.Playback> played = pool.getResourcePlaybacks(i < 7 ? R.raw.p_c4 : R.raw.p_c5);
			assertEquals(1, played.size());
			assertEquals(Math.pow(2, (i < 7 ? i : i - 12) / 12.0), played.get(0).rate, 1e-4);
		}
	}

	/** Plays the 30-second test on the on-screen piano: `right` correct notes, then one wrong one. */
	private TestWidgetActivity playTest(int right) throws Exception {
		// The test's bar animates every 10 ms tick; with frames drawn only as the clock is moved on, a
		// slow start (the timer is a real 3.5 s Timer) cannot run the whole test inside one idle.
		ShadowChoreographer.setPaused(true);
		TestWidgetActivity test = Robolectric.buildActivity(TestWidgetActivity.class).setup().get();
		ViewGroup keys = test.findViewById(R.id.keyBaseRelativeLayout);
		// The countdown (3, 2, 1, GO! re-enables the keys), then the test begins.
		while (!(Boolean) field(TestWidgetActivity.class, test, "gameInProgress") || !keys.getChildAt(0).isEnabled()) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		int[] notes = (int[]) field(TestWidgetActivity.class, test, "songNums");
		for (int i = 0; i <= right; i++) {
			int key = i < right ? notes[i] : notes[i] == 40 ? 41 : 40;
			for (int k = 0; k < keys.getChildCount(); k++)
				if (Integer.valueOf(key).equals(keys.getChildAt(k).getTag())) {
					touch(keys.getChildAt(k), MotionEvent.ACTION_DOWN);
					touch(keys.getChildAt(k), MotionEvent.ACTION_UP);
				}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the staff slides on
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the clock runs out
		return test;
	}

	/** Correct notes are counted; a better score is stored and shows on the home-screen widget. */
	@Test
	public void widgetTestCountsCorrectNotesAndABetterScoreShowsOnTheWidget() throws Exception {
		prefs.edit().putInt("WidgetTestScore", 1).putString("PianoMode", "Screen").commit();
		View widget = widgets.getViewFor(widgets.createWidget(TestWidget.class, R.layout.test_widget));
		assertEquals("Top Score: 1", ((TextView) widget.findViewById(R.id.scoreTextView)).getText().toString());
		TestWidgetActivity test = playTest(3);
		assertEquals("New Top Score: 3!", ((TextView) test.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals(3, prefs.getInt("WidgetTestScore", 0));
		assertEquals("Top Score: 3", ((TextView) widget.findViewById(R.id.scoreTextView)).getText().toString());
	}

	/** A tie keeps the record; the widget may be tapped before the app's first run chose a piano mode. */
	@Test
	public void aScoreNoBetterKeepsTheRecord() throws Exception {
		prefs.edit().putInt("WidgetTestScore", 2).commit();
		TestWidgetActivity test = playTest(2);
		assertEquals("Score: 2!", ((TextView) test.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals(2, prefs.getInt("WidgetTestScore", 0));
	}

	/** Retry starts the new test before the old one stops; it keeps its sounds, as does a test back from the background. */
	@Test
	public void aRetriedTestAndOneBackFromTheBackgroundKeepTheirSounds() throws Exception {
		ActivityController<TestWidgetActivity> old = Robolectric.buildActivity(TestWidgetActivity.class).setup();
		old.get().findViewById(R.id.retryRelativeLayout).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the press animation
		Intent again = shadowOf(old.get()).getNextStartedActivity();
		old.pause();
		ActivityController<TestWidgetActivity> test = Robolectric.buildActivity(TestWidgetActivity.class, again).setup();
		old.stop().destroy();
		assertSoundsLoaded();
		test.pause().stop().restart().resume();
		assertSoundsLoaded();
	}

	/** Neither sound pool is released (a released pool plays nothing). */
	private static void assertSoundsLoaded() throws Exception {
		Field state = Class.forName("android.media.PlayerBase").getDeclaredField("mState");
		state.setAccessible(true);
		for (Object manager : new Object[] { SoundManager.getInstance(), SoundManagerNewEffects.getInstance() })
			assertNotEquals(0, state.get(field(manager.getClass(), manager, "soundPool"))); // 0: PLAYER_STATE_RELEASED
	}
}
