/*
 * Drives the app's main menu on an 800 by 480 dp landscape screen. On a first start, with no
 * "HadFirstRun" setting, the menu hands over to the tour; the test clicks through the tour until
 * it starts the menu again and has saved its choices in the "UserPrefs" preferences. A later start
 * shows the coin and lesson labels, and its tiles start intros, the timing master, the shop or a
 * game's home screen. Each check takes started intents from the activity's shadow queue, in the
 * order they were started.
 */
package com.CymeRix.sightread;

import static com.CymeRix.sightread.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.AdMob.InterstitialAdActivity;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Processes;
import com.CymeRix.cowboy.CowboyHomeActivity;
import com.CymeRix.shop.ShopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class NewMainActivityTest {
	/**
	 * The same preferences file the screens read and write. Robolectric gives each test a fresh
	 * application, so nothing stored by one test reaches the next.
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

	@Test
	public void firstStartShowsTheTourWhichEndsOnTheMenu() throws Exception {
		// With nothing stored yet, the menu finishes itself at once and starts the tour in its
		// place.
		NewMainActivity menu = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		assertTrue(menu.isFinishing());
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());

		FirstRunActivity tour = Robolectric.buildActivity(FirstRunActivity.class, next).setup().get();
		Thread.sleep(800);
		View background = tour.findViewById(R.id.clickableRelativeLayout);
		// Each click advances the tour a step, with looper time after it, until the on-screen
		// piano choice shows. The loop has no bound, so a tour that never shows the choice hangs
		// the test.
		while (tour.findViewById(R.id.onScreenPianoRelativeLayout).getVisibility() != View.VISIBLE) {
			background.performClick();
			idle(100);
		}
		// This choice is what later appears as "Screen" under "PianoMode".
		tour.screenPianoClick(null);
		// peek leaves the started intent queued for the last assertion. A shown Google Play
		// question is declined; any other step is clicked past.
		while (shadowOf(tour).peekNextStartedActivity() == null) {
			if (tour.findViewById(R.id.noGooglePlayRelativeLayout).getVisibility() == View.VISIBLE)
				tour.noGoogleClick(null);
			else
				background.performClick();
			idle(1000);
		}
		assertTrue(settings.getBoolean("HadFirstRun", false));
		assertEquals("Screen", settings.getString("PianoMode", ""));
		assertEquals(NewMainActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuShowsCoinsAndLevelsAndOpensLessonsMastersAndGames() {
		// "HadFirstRun" skips the tour and 7 coins are stored.
		settings.edit().putBoolean("HadFirstRun", true).putInt("coins", 7).commit();
		NewMainActivity menu = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		idle(100);
		assertTrue(settings.getLong("firstLogin", 0) > 0);
		// The label is checked against a space followed by what Processes.addCoins returns for an
		// addition of 0, not against the stored 7.
		assertEquals(" " + Processes.addCoins(menu, 0, null, false), ((TextView) menu.findViewById(R.id.coinTextView)).getText().toString());
		assertEquals("0%", ((TextView) menu.findViewById(R.id.TimingLessonPercentTextView)).getText().toString());

		// Timing's grid: a tile a level and the master; level 1 is open, level 2 locked.
		menu.findViewById(R.id.timingLessonRelativeLayout).performClick();
		RelativeLayout grid = (RelativeLayout) menu.findViewById(R.id.lessonsRelativeLayout);
		// There is one tile for each timing level plus a last one for the master, so child 0 is
		// level 1 and child timingLevels is the master.
		assertEquals(Constants.timingLevels + 1, grid.getChildCount());
		// Child 1 is level 2, which is locked, so its click starts nothing.
		grid.getChildAt(1).performClick();
		assertEquals(null, shadowOf(menu).getNextStartedActivity());
		// In the free version the tip page shows over the intro.
		grid.getChildAt(0).performClick();
		assertEquals(InterstitialAdActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// The intro is the second intent queued, after the ad screen, and it carries level 1 and
		// type "T".
		Intent intro = shadowOf(menu).getNextStartedActivity();
		assertEquals(NewNewLessonIntro.class.getName(), intro.getComponent().getClassName());
		assertEquals(1, intro.getIntExtra(Processes.levelIntent, 0));
		assertEquals("T", intro.getStringExtra(Processes.levelIntType));
		grid.getChildAt(Constants.timingLevels).performClick();
		// The master tile also queues the ad screen first, and that intent is dropped here.
		shadowOf(menu).getNextStartedActivity();
		assertEquals(TimingMasterActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// A game not bought opens the shop for it; a bought one opens its home screen.
		menu.findViewById(R.id.Game3RelativeLayout).performClick();
		Intent shop = shadowOf(menu).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("CowboyHighScore", shop.getStringExtra("shopItem"));
		// Any stored CowboyHighScore, even 0, makes the menu treat the game as bought.
		settings.edit().putInt("CowboyHighScore", 0).commit();
		menu.findViewById(R.id.Game3RelativeLayout).performClick();
		assertEquals(CowboyHomeActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
