/*
 * Robolectric tests that drive the settings screen, the dictionary and free play through their
 * views, then check what ends up in the UserPrefs, the started intents, the database totals and
 * the sound pool. Before each test, setUp resets the database singleton and the sound managers and
 * writes first-run prefs. It also grants the microphone and installs a fake microphone whose pitch
 * the tests set through `heard`. Each read of that microphone bumps `reads`. Tests that leave a
 * mic-using screen read the counter, wait, and read it again, so an unchanged count shows that no
 * recorder is still reading.
 */
package com.CymeRix.sightread;

import static com.CymeRix.sightread.TestApp.field;
import static com.CymeRix.sightread.TestApp.hear;
import static com.CymeRix.sightread.TestApp.key;
import static com.CymeRix.sightread.TestApp.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.shop.ShopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Settings and the screens beside it: its Definitions (the dictionary) and free play. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsTest {
	private Context app;
	private SharedPreferences prefs;
	/** What the microphone hears: a sine of this frequency (0 = silence), read at four times real time. */
	private volatile double heard;
	/**
	 * Bumped on each fake microphone read, from the recorder's thread, hence volatile.
	 */
	private volatile int reads;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Drops SQLiteHelper's singleton so misses recorded by an earlier test cannot show up in
		// the heat map.
		TestApp.newDatabase();
		// What the app's start and its first run leave behind.
		SoundManager.reinitialize(app);
		SoundManagerNewEffects.reinitialize(app);
		prefs = app.getSharedPreferences("UserPrefs", 0);
		// Last-login values and zeroed R1, T1, L1 and U1 grades stand in for a finished first run;
		// commit makes them visible at once.
		TestApp.firstRun(prefs).putBoolean("GooglePlay", false)
				.putLong("firstLogin", 1500000000000L).putLong("lastLogin", 1600000000000L)
				.putInt("R1", 0).putInt("T1", 0).putInt("L1", 0).putInt("U1", 0).commit();
		// Without RECORD_AUDIO the Setup screen and real-piano mode would have no microphone to
		// read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Peak 8000 and pace 250: a buffer holding one second of sound takes 250 ms to read, which
		// is four times real time.
		hear(() -> {
			reads++;
			return heard;
		}, 8000, 250);
	}

	/**
	 * The down and up go to the key view itself. The 100 ms passed in 50 ms steps lets the key's
	 * Timers and posted work run.
	 */
	private static void press(Activity a, int keyNum) {
		View k = key(a, R.id.keyBaseRelativeLayout, keyNum);
		long t = SystemClock.uptimeMillis();
		k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		k.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		pass(100, 50);
	}

	/**
	 * Only the first four entries are compared, so two pressed keys fit with an entry on each
	 * side.
	 */
	private static int[] staff(FreePlayActivity a) {
		return Arrays.copyOf(((Note2) field(a, "note")).getNoteArray(), 4);
	}

	/**
	 * Idling the main looper runs whatever the button's click posts, such as a relaunch or a prefs
	 * write.
	 */
	private static void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void modeAndSoundAreStoredAndALockedSoundOpensTheShop() {
		prefs.edit().putBoolean("FishPianoUnlocked", true).commit();
		NewSettingsActivity a = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		a.findViewById(R.id.modeRelativeLayout).performClick();
		a.findViewById(R.id.ModeRealSelectionImageView).performClick();
		assertEquals("Piano", prefs.getString("PianoMode", null));
		a.findViewById(R.id.ModePhoneSelectionImageView).performClick();
		assertEquals("Screen", prefs.getString("PianoMode", null));

		// goBack returns from the mode options to the option list, so the Sound row can be
		// clicked.
		a.goBack(null);
		a.findViewById(R.id.soundRelativeLayout).performClick();
		ViewGroup sounds = a.findViewById(R.id.OptionsSoundRelativeLayout);
		sounds.getChildAt(1).performClick();
		// Child 1 is instrument 2: the choice goes both to the prefs and to the running
		// SoundManager.
		assertEquals(2, prefs.getInt("PianoSound", 1));
		assertEquals(2, SoundManager.getInstrument());
		// Child 2 is still locked, so it opens the shop on that item and stores nothing.
		sounds.getChildAt(2).performClick();
		Intent shop = shadowOf(a).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("GuitarUnlocked", shop.getStringExtra("shopItem"));
		assertFalse(prefs.contains("GuitarUnlocked"));
	}

	@Test
	public void setupShowsTheKeyThePianoPlaysAndFreesTheMicWhenLeft() throws Exception {
		ActivityController<NewSettingsActivity> c = Robolectric.buildActivity(NewSettingsActivity.class).setup();
		NewSettingsActivity a = c.get();
		a.findViewById(R.id.setupRelativeLayout).performClick();
		// At 261.63 Hz the Setup screen should name key 40 and highlight that key.
		heard = 261.63;
		pass(800, 50);
		assertEquals("40", ((TextView) a.findViewById(R.id.SetupTextView)).getText().toString());
		assertEquals(R.drawable.button_key_highlight, shadowOf(key(a, R.id.keyBaseRelativeLayout, 40).getBackground()).getCreatedFromResId());

		// The first 200 ms lets a read already under way finish. After that the count must hold
		// for 500 ms.
		c.pause().stop();
		pass(200, 50);
		int before = reads;
		pass(500, 50);
		assertEquals(before, reads);
	}

	@Test
	public void exportThenImportRestoresTheSameData() {
		// Ints, a boolean, a negative float, a long and a fractional float, so the export code has
		// to carry every type.
		prefs.edit().putInt("totalCoins", 100).putInt("coins", 40).putBoolean("FishPianoUnlocked", true)
				.putInt("FishHighScore", 120).putFloat("pitchOffset", -0.5f).putInt("askedRate", -1).putInt("R1", 4)
				.putLong("MasterListening", 65000L).putFloat("MasterTiming", 85.5f).putInt("WidgetTestScore", 7)
				.putInt("PianoSound", 2).putInt("CustomHead", 3).commit();
		// Copied before export, since clearing the prefs later would leave nothing to compare
		// against.
		Map<String, Object> saved = new HashMap<>(prefs.getAll());
		NewSettingsActivity a = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		a.findViewById(R.id.clearRelativeLayout).performClick();
		a.findViewById(R.id.ExpSaveDataButton).performClick();
		// The export lands on the clipboard, and the test reads it back from there.
		String code = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
				.getItemAt(0).getText().toString();

		// Emptied so that every entry compared afterwards must come from the import.
		prefs.edit().clear().commit();
		a.findViewById(R.id.ImpSaveDataButton).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
		confirm(AlertDialog.BUTTON_POSITIVE);
		// The pianist's outfit is not in the code: it starts over.
		saved.put("CustomHead", 0);
		for (String custom : new String[] {"Acc1", "Acc2", "Arms", "Legs", "Body", "Piano"})
			saved.put("Custom" + custom, 0);
		assertEquals(saved, prefs.getAll());
	}

	@Test
	public void clearDataReturnsTheAppToItsFirstRun() {
		NewSettingsActivity a = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		a.findViewById(R.id.clearRelativeLayout).performClick();
		a.findViewById(R.id.ClearDataButton).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		// Clearing drops HadFirstRun and relaunches the main menu with CLEAR_TOP. Built from that
		// intent, the menu then sends the user to the first-run tour.
		assertFalse(prefs.contains("HadFirstRun"));
		Intent relaunch = shadowOf(a).getNextStartedActivity();
		assertEquals(NewMainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Activity menu = Robolectric.buildActivity(NewMainActivity.class, relaunch).setup().get();
		assertEquals(FirstRunActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void heatMapShowsTheMissesLessonsRecordedAndResetClearsThem() {
		NewSettingsActivity a = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		// Key 40 has two misses, the most, and gets full red (227, 0, 0). Key 44 has one of those
		// two and gets (227, 128, 128). A key with no misses keeps its plain drawable.
		Processes.incrimentMisses(a, 40);
		Processes.incrimentMisses(a, 40);
		Processes.incrimentMisses(a, 44);
		a.findViewById(R.id.heatMapRelativeLayout).performClick();
		ViewGroup options = a.findViewById(R.id.OptionsRelativeLayout);
		// The row of keys is taken as the last child added to the options.
		ViewGroup keys = (ViewGroup) options.getChildAt(options.getChildCount() - 1);
		// White keys from F2: C4 (40) is the 12th, D4 the 13th, E4 (44) the 14th.
		assertArrayEquals(new int[] {Color.WHITE, Color.rgb(227, 0, 0)}, ((GradientDrawable) keys.getChildAt(11).getBackground()).getColors());
		assertEquals(R.drawable.button_white_key, shadowOf(keys.getChildAt(12).getBackground()).getCreatedFromResId());
		assertArrayEquals(new int[] {Color.WHITE, Color.rgb(227, 128, 128)}, ((GradientDrawable) keys.getChildAt(13).getBackground()).getColors());

		a.findViewById(R.id.heatMapResetRelativeLayout).performClick();
		// Reset empties the miss totals in the database as well as the drawing.
		assertEquals(0, SQLiteHelper.getInstance(app).getTotals().size());
	}

	@Test
	public void dictionaryFindsAWordTypedInPartAndShowsItsDefinition() throws Exception {
		int words;
		// Each CRLF-separated line of the asset is one word, and the unfiltered list should hold
		// them all.
		try (InputStream in = app.getAssets().open("Dictionary")) {
			words = new String(in.readAllBytes()).split("\r\n").length;
		}
		DictionaryActivity a = Robolectric.buildActivity(DictionaryActivity.class).setup().get();
		ListView list = a.findViewById(R.id.definitionsListView);
		EditText search = a.findViewById(R.id.searchTextView);
		assertEquals(words, list.getAdapter().getCount());

		// 300 ms lets the filter run. "semib" matches a single entry.
		search.setText("semib");
		pass(300, 50);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("A whole note: four crotchet beats long.", ((TextView) a.findViewById(R.id.definitionTextView)).getText().toString());
		assertEquals("See lesson:\r\nTiming 1", ((TextView) a.findViewById(R.id.lessonsTextView)).getText().toString());
		assertNotNull(a.findViewById(R.id.staffRelativeLayout).getBackground());

		// Clearing the search brings back the full word list.
		search.setText("");
		pass(300, 50);
		assertEquals(words, list.getAdapter().getCount());
	}

	@Test
	public void freePlayWritesThePianoOntoTheStaffAndPlaysItBackButTheFreeVersionCannotSave() throws Exception {
		FreePlayActivity a = Robolectric.buildActivity(FreePlayActivity.class).setup().get();
		press(a, 40);
		press(a, 44);
		// The pressed keys 40 and 44 land in entries 1 and 2 of the staff, in the order pressed.
		assertArrayEquals(new int[] {-2, 40, 44, -1}, staff(a));

		// soundPool is reached by reflection, because its shadow records which sample was played
		// and at what rate.
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		ShadowSoundPool sound = shadowOf((SoundPool) pool.get(SoundManager.getInstance()));
		// Clears the key presses' own playbacks, so only the playback of the staff is counted.
		sound.clearPlayed();
		a.findViewById(R.id.playRelativeLayout).performClick();
		pass(1000, 50);
		// Both notes are pitched from the C4 sample: C4 as it is, E4 four semitones up.
		assertEquals(2, sound.getResourcePlaybacks(R.raw.p_c4).size());
		assertEquals(1f, sound.getResourcePlaybacks(R.raw.p_c4).get(0).rate, 0.001f);
		// Four semitones up is 2^(4/12), about 1.2599, which is 1.26 within 0.001.
		assertEquals(1.26f, sound.getResourcePlaybacks(R.raw.p_c4).get(1).rate, 0.001f);

		// The free version answers Save with a popup, added as the last child of the back layout,
		// and writes no custSongs file.
		a.findViewById(R.id.SaveButton).performClick();
		RelativeLayout back = a.findViewById(R.id.backRelativeLayout);
		TextView popup = (TextView) ((ViewGroup) back.getChildAt(back.getChildCount() - 1)).getChildAt(0);
		assertTrue(popup.getText().toString().startsWith("You need to buy the full version"));
		assertFalse(new File(a.getExternalFilesDir(null), "custSongs").exists());
	}

	@Test
	public void realPianoModeWritesTheNotesHeardAndFreesTheMicWhenLeft() throws Exception {
		prefs.edit().putString("PianoMode", "Piano").commit();
		ActivityController<FreePlayActivity> c = Robolectric.buildActivity(FreePlayActivity.class).setup();
		// 600 ms at 261.63 Hz and then 600 ms at 329.63 Hz have to write the same keys 40 and 44
		// that the touch test pressed.
		heard = 261.63;
		pass(600, 50);
		heard = 329.63;
		pass(600, 50);
		assertArrayEquals(new int[] {-2, 40, 44, -1}, staff(c.get()));

		// The screen is destroyed as well, and the microphone reads must then stop just as they do
		// on the Setup screen.
		c.pause().stop().destroy();
		pass(200, 50);
		int before = reads;
		pass(500, 50);
		assertEquals(before, reads);
	}
}
