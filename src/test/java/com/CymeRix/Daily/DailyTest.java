/*
 * Robolectric tests of the daily challenge: the portal's monthly graph and its month buttons, the
 * begin button, the reminder toggle with its alarm, the alarm receiver's notification, and a whole
 * challenge played through to its result screen. Before every test a new database is made and the
 * test app is started, so each test sees only the dailies it stores itself. The last test drives
 * the challenge by reading what each exercise panel shows and pressing the answers, then checks
 * the stored row against the result's extras.
 */
package com.CymeRix.Daily;

import static com.CymeRix.sightread.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CymeRix.DB.Daily;
import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.Things.AlarmReceiver;
import com.CymeRix.Things.Note2;
import com.CymeRix.cowboy.CowboyMainActivity;
import com.CymeRix.sightread.R;
import com.CymeRix.sightread.TestApp;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Every test runs on a landscape screen 800 dp wide and 480 dp high.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DailyTest {
	private Application app;

	@Before
	public void setUp() {
		TestApp.newDatabase();
		app = RuntimeEnvironment.getApplication();
		TestApp.start();
	}

	/**
	 * Keeps the time of day and steps back whole calendar days, so daysAgo(0) is the current
	 * moment.
	 */
	private static long daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		return c.getTimeInMillis();
	}

	/**
	 * A down then an up makes one whole press of the view.
	 */
	private static void touch(View v) {
		TestApp.touch(v, MotionEvent.ACTION_DOWN);
		TestApp.touch(v, MotionEvent.ACTION_UP);
	}

	/** Presses a key of the WidePiano built in the given key layout. */
	private static void pressKey(DailyActivity a, int keyBaseId, int key) {
		touch(TestApp.key(a, keyBaseId, key));
	}

	@Test
	public void portalGraphsStoredDailiesAndChangesMonth() {
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// Day 10 of the previous month, so the overall series checked below has its lowest x at
		// 10, the graph's x being the day of the month.
		lastMonth.set(Calendar.DAY_OF_MONTH, 10);
		SQLiteHelper db = SQLiteHelper.getInstance(app);
		db.createDaily(new Daily(lastMonth.getTimeInMillis(), 60, 50, 40, 30, 20));
		// A row for today with every score -1 marks today's challenge as taken, yet the current
		// month's series stays empty, as asserted below.
		db.createDaily(new Daily(daysAgo(0), -1, -1, -1, -1, -1));
		DailyPortalActivity portal = Robolectric.buildActivity(DailyPortalActivity.class).setup().get();
		GraphView graph = portal.findViewById(R.id.graph);
		String[] months = {"January","February","March","April","May","June","July","August","September","October","November","December"};
		Calendar now = Calendar.getInstance();
		assertEquals(months[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR), graph.getTitle());
		assertTrue(((LineGraphSeries<?>) graph.getSeries().get(0)).isEmpty());

		portal.findViewById(R.id.backRelativeLayout).performClick();
		assertEquals(months[lastMonth.get(Calendar.MONTH)] + " " + lastMonth.get(Calendar.YEAR), graph.getTitle());
		LineGraphSeries<?> overall = (LineGraphSeries<?>) graph.getSeries().get(0);
		assertEquals(10, overall.getLowestValueX(), 0);
		// The single row of last month gives the overall line its peak of 60, the first score
		// passed to that Daily.
		assertEquals(60, overall.getHighestValueY(), 0);
		// Back stops at the month of the earliest daily; Reading (first category button) adds its series.
		portal.findViewById(R.id.backRelativeLayout).performClick();
		// A second back click leaves the title unchanged, as last month holds the earliest daily.
		assertEquals(months[lastMonth.get(Calendar.MONTH)] + " " + lastMonth.get(Calendar.YEAR), graph.getTitle());
		ViewGroup base = portal.findViewById(R.id.baseRelativeLayout);
		// The category button is found by its place, sixth child from the end of the base layout,
		// so a change in the portal's child order moves it.
		base.getChildAt(base.getChildCount() - 6).performClick();
		assertEquals(2, graph.getSeries().size());
		// With Reading on, the first series peaks at 50, the second score of that Daily.
		assertEquals(50, ((LineGraphSeries<?>) graph.getSeries().get(0)).getHighestValueY(), 0);
		portal.findViewById(R.id.nextRelativeLayout).performClick();
		assertEquals(months[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR), graph.getTitle());
		// Today's challenge is already taken.
		assertEquals("Try again tomorrow", ((TextView) portal.findViewById(R.id.BeginButtonText)).getText().toString());
	}

	@Test
	public void laterDailyNeedsFullVersion() {
		// A daily from two days back is on record here; in the last test, with no dailies stored,
		// the same click opens the challenge.
		SQLiteHelper.getInstance(app).createDaily(new Daily(daysAgo(2), 70, 70, 70, 70, 70));
		DailyPortalActivity portal = Robolectric.buildActivity(DailyPortalActivity.class).setup().get();
		portal.findViewById(R.id.beginRelativeLayout).performClick();
		assertNull(shadowOf(portal).getNextStartedActivity());
	}

	@Test
	public void reminderToggleSetsAndCancelsAlarm() {
		DailyPortalActivity portal = Robolectric.buildActivity(DailyPortalActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ViewGroup base = portal.findViewById(R.id.baseRelativeLayout);
		// The reminder toggle is the last child of the portal's base layout.
		View reminder = base.getChildAt(base.getChildCount() - 1);
		reminder.performClick();
		assertTrue(app.getSharedPreferences("UserPrefs", 0).getBoolean("dailyReminder", false));
		// One click turns the preference on and schedules an alarm that repeats daily, fires at
		// hour 12, and is sent to AlarmReceiver.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// A second click removes the alarm and turns the preference off.
		reminder.performClick();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(!app.getSharedPreferences("UserPrefs", 0).getBoolean("dailyReminder", true));
	}

	@Test
	public void receiverNotifiesOnlyWhenReminderOnAndChallengeOpen() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmReceiver receiver = new AlarmReceiver();
		// With no reminder preference set, the receiver posts nothing.
		receiver.onReceive(app, new Intent());
		assertEquals(0, shadowOf(nm).size());
		app.getSharedPreferences("UserPrefs", 0).edit().putBoolean("dailyReminder", true).commit();
		receiver.onReceive(app, new Intent());
		// Once the reminder is on and no daily is stored for today, a notification is posted under
		// id 1.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Take your daily challenge!", shadowOf(n).getContentTitle().toString());
		nm.cancelAll();
		// A daily stored for today closes the challenge, so the receiver stays quiet even with the
		// reminder on.
		SQLiteHelper.getInstance(app).createDaily(new Daily(daysAgo(0), 80, 80, 80, 80, 80));
		receiver.onReceive(app, new Intent());
		assertEquals(0, shadowOf(nm).size());
	}

	/** Answers each exercise through the piano, the buttons and the tap pad until the result screen opens. */
	private static Intent playChallenge(DailyActivity daily) throws Exception {
		// The exercise on show is always the last child of the parent of the pitch text view.
		ViewGroup root = (ViewGroup) daily.findViewById(R.id.pianoTextView).getParent();
		// The notes of the reading exercise are read by reflection from the activity's private
		// field.
		Field readNote = DailyActivity.class.getDeclaredField("read1Note");
		readNote.setAccessible(true);
		List<String> bases = Arrays.asList("C", "C#", "D", "D#", "E", "F", "F#", "G");
		// Eleven exercises in all, indexes 0 to 10.
		for (int level = 0; level < 11; level++) {
			// Waiting 600 ms lets the next exercise panel come up.
			idle(600);
			int panel = root.getChildAt(root.getChildCount() - 1).getId();
			if (panel == R.id.Read1RelativeLayout) {
				int[] staff = ((Note2) readNote.get(daily)).getNoteArray();
				// The five notes at even indexes 2 to 10 of the note array are pressed in order.
				for (int i = 2; i <= 10; i += 2) pressKey(daily, R.id.Read1keyBaseRelativeLayout, staff[i]);
			} else if (panel == R.id.Read2RelativeLayout) {
				String title = ((TextView) daily.findViewById(R.id.Read2TitleTextView)).getText().toString();
				// The scale name is what is left once seven characters are cut from the front of
				// the title and six from the end.
				int scale = Arrays.asList(CowboyMainActivity.ALL_SCALE_NAMES).indexOf(title.substring(7, title.length() - 6));
				for (int key : CowboyMainActivity.ALL_SCALES[scale])
					pressKey(daily, R.id.Read2keyBaseRelativeLayout, key > 59 ? key - 12 : key);
			} else if (panel == R.id.IntervalRelativeLayout) {
				for (int q = 0; q < 4; q++) {
					String[] title = ((TextView) daily.findViewById(R.id.IntervalTitleTextView)).getText().toString().split(" ");
					// The third word of the title gives the step, a semitone 1, a tone 2, anything
					// else 12; the sixth word is the starting note, so D with a tone presses 40 +
					// 2 + 2 = 44.
					int step = title[2].equals("semitone") ? 1 : title[2].equals("tone") ? 2 : 12;
					pressKey(daily, R.id.IntervalkeyBaseRelativeLayout, 40 + bases.indexOf(title[5]) + step);
				}
			} else if (panel == R.id.Time1RelativeLayout) {
				// Sixty taps on the pad answer the timing exercise.
				for (int tap = 0; tap < 60; tap++) touch(daily.findViewById(R.id.Time1PressRelativeLayout));
			} else {
				assertEquals(R.id.Listen1RelativeLayout, panel);
				// The listening panel shows either answer buttons or a piano; with buttons the
				// first one is pressed, otherwise every key from 42 to 54.
				boolean buttons = daily.findViewById(R.id.Listen1Button1TextView).getVisibility() == View.VISIBLE;
				// An answer counts once the question's tones have played.
				for (int t = 0; t < 200 && root.getChildAt(root.getChildCount() - 1).getId() == panel; t++) {
					TestApp.pass(100, 50);
					if (buttons) daily.findViewById(R.id.listen1Button1Layout).performClick();
					else for (int key = 42; key <= 54; key++) pressKey(daily, R.id.Listen1keyBaseRelativeLayout, key);
				}
			}
			// Every exercise but the last must have replaced its panel.
			assertTrue(root.getChildAt(root.getChildCount() - 1).getId() != panel || level == 10);
		}
		// The activity the challenge started at its end, or null if none was started.
		return shadowOf(daily).getNextStartedActivity();
	}

	@Test
	public void challengeFromPortalStoresScoresAndOpensResult() throws Exception {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		DailyPortalActivity portal = Robolectric.buildActivity(DailyPortalActivity.class).setup().get();
		portal.findViewById(R.id.beginRelativeLayout).performClick();
		Intent start = shadowOf(portal).getNextStartedActivity();
		// With no dailies stored, begin opens DailyActivity, which is then built from that same
		// intent.
		assertEquals(DailyActivity.class.getName(), start.getComponent().getClassName());
		DailyActivity daily = Robolectric.buildActivity(DailyActivity.class, start).setup().get();
		Intent result = playChallenge(daily);
		assertEquals(DailyResultActivity.class.getName(), result.getComponent().getClassName());
		List<Daily> stored = SQLiteHelper.getInstance(app).getAllDailies();
		// Playing one challenge stores exactly one row.
		assertEquals(1, stored.size());
		Daily row = stored.get(0);
		String[] extras = {"ReadScore", "TimeScore", "UnderstandScore", "ListenScore"};
		int[] scores = {row.getRead(), row.getTime(), row.getUnderstand(), row.getListen()};
		// Each stored score is 100 times the matching float extra, rounded, so an extra of 0.8 is
		// stored as 80.
		for (int i = 0; i < 4; i++) assertEquals(Math.round(100 * result.getFloatExtra(extras[i], -1)), scores[i]);
		// Reading, scales and intervals were answered right.
		assertTrue(row.getRead() > 50 && row.getUnderstand() > 50);
		// The row's overall score is the mean of the four, within 1.
		assertEquals((scores[0] + scores[1] + scores[2] + scores[3]) / 4f, row.getScore(), 1);
		Robolectric.buildActivity(DailyResultActivity.class, result).setup();
		// Opening the result screen adds one coin to a balance that started at 0.
		assertEquals(1, app.getSharedPreferences("UserPrefs", 0).getInt("coins", 0));
	}
}
