/*
 * Robolectric tests for buying in the shop, outfits on the customise screen and the free edition's
 * tip page. Each test starts with a new database and the app's start preferences, sets a coin
 * balance, taps through the screens and checks what is left behind: coins and unlock keys in the
 * preferences, Custom records from SQLiteHelper, the home-screen widget's drawable, and activities
 * finished or started. The helper buy opens the shop for one item and presses Buy, and find looks
 * up the shown text views by prefix, so tests can tap buttons that have no id.
 */
package com.CymeRix.shop;

import static com.CymeRix.sightread.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.CymeRix.AdMob.InterstitialAdActivity;
import com.CymeRix.DB.Custom;
import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.Things.Constants;
import com.CymeRix.Widgets.ShadowWidgetService;
import com.CymeRix.Widgets.TestWidget;
import com.CymeRix.sightread.R;
import com.CymeRix.sightread.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = ShadowWidgetService.class)
public class ShopTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// A new database each time keeps Custom records from one test out of the next, since one
		// test expects exactly one record and another expects none.
		TestApp.newDatabase();
		app = RuntimeEnvironment.getApplication();
		prefs = TestApp.start();
	}

	/**
	 * Opens the shop for an item, passed in the "shopItem" extra, and presses Buy; the idle lets
	 * posted work finish first, and the caller checks isFinishing, which is true after a purchase
	 * and false when it is refused.
	 */
	private Activity buy(String item) {
		Activity shop = Robolectric.buildActivity(ShopActivity.class,
				new Intent(app, ShopActivity.class).putExtra("shopItem", item)).setup().get();
		shop.findViewById(R.id.buyButton).performClick();
		idle(1000);
		return shop;
	}

	/** A game costs 40 and is opened by a high score of 0; a piano sound costs 20 and sets its flag. */
	@Test
	public void buyingAGameOrASoundTakesItsPriceAndOpensIt() {
		// 70 coins: the game costs 40, leaving 30, and the sound then costs 20, leaving 10.
		prefs.edit().putInt("coins", 70).commit();
		assertTrue(buy("MoleHighScore").isFinishing());
		assertEquals(0, prefs.getInt("MoleHighScore", -1));
		assertEquals(30, prefs.getInt("coins", 0));
		assertTrue(buy("GuitarUnlocked").isFinishing());
		assertTrue(prefs.getBoolean("GuitarUnlocked", false));
		assertEquals(10, prefs.getInt("coins", 0));
	}

	@Test
	public void withoutEnoughCoinsNothingIsBought() {
		// One coin short of the game's price of 40.
		prefs.edit().putInt("coins", 39).commit();
		Activity shop = buy("FishHighScore");
		assertFalse(shop.isFinishing());
		assertNotNull(find(shop.getWindow().getDecorView(), "You don't have enough coins"));
		assertFalse(prefs.contains("FishHighScore"));
		assertEquals(39, prefs.getInt("coins", 0));
	}

	/** The topmost shown text view (label, button) in v whose text starts with text, or null. */
	private static TextView find(View v, String text) {
		// Only shown views can match, so hidden text with the same start is skipped.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Next head, Buy (5 coins, a Custom record), Confirm: stored, and the widget's pianist wears it. */
	@Test
	public void boughtAndConfirmedOutfitIsStoredChargedAndShownOnTheWidget() {
		// 12 coins, less the 5 for the head, leaves the 7 checked below.
		prefs.edit().putInt("coins", 12).commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The widget exists before the purchase, so confirming updates it.
		int widget = widgets.createWidget(TestWidget.class, R.layout.test_widget);
		CustomiseActivity customise = Robolectric.buildActivity(CustomiseActivity.class).setup().get();
		ViewGroup head = customise.findViewById(R.id.HeadBaseRelativeLayout);
		// One step on from the first head gives item position 1, which is checked on the stored
		// record.
		head.getChildAt(2).performClick(); // the row's next button
		View buy = customise.findViewById(R.id.HeadBuyRelativeLayout);
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		find(customise.findViewById(R.id.baseRelativeLayout), "Buy").performClick();
		idle(1000);
		assertEquals(7, prefs.getInt("coins", 0));
		List<Custom> owned = SQLiteHelper.getInstance(app).getCustoms();
		assertEquals(1, owned.size());
		assertEquals(0, owned.get(0).getType());
		assertEquals(1, owned.get(0).getItemPos());

		// Confirm stores the chosen head as 1 in CustomHead and closes the screen.
		customise.findViewById(R.id.ConfirmBaseRelativeLayout).performClick();
		assertEquals(1, prefs.getInt("CustomHead", 0));
		assertTrue(customise.isFinishing());
		ImageView widgetHead = widgets.getViewFor(widget).findViewById(R.id.image4ImageView);
		assertEquals(R.drawable.piano_player_head_bald, shadowOf(widgetHead.getDrawable()).getCreatedFromResId());
	}

	/** ◀ wraps to the last accessory; with 3 coins it cannot be bought, and Confirm (Continue) keeps the old choice. */
	@Test
	public void unboughtOutfitIsNotStored() {
		// 3 coins is less than the 5 that an accessory costs.
		prefs.edit().putInt("coins", 3).commit();
		CustomiseActivity customise = Robolectric.buildActivity(CustomiseActivity.class).setup().get();
		View screen = customise.findViewById(R.id.baseRelativeLayout);
		((ViewGroup) customise.findViewById(R.id.Acc1BaseRelativeLayout)).getChildAt(1).performClick(); // the row's back button
		// Going back from the first accessory wraps to the last one in playerAcc1Strings.
		String last = Constants.playerAcc1Strings[Constants.playerAcc1Strings.length - 1];
		assertEquals("Acc: " + last, ((TextView) customise.findViewById(R.id.Acc1TextView)).getText().toString());
		customise.findViewById(R.id.Acc1BuyRelativeLayout).performClick();
		assertNotNull(find(screen, "You need 5 coins"));
		find(screen, "Okay").performClick();
		assertTrue(SQLiteHelper.getInstance(app).getCustoms().isEmpty());

		// Continue closes the screen without saving: CustomHead keeps its default of 0, no
		// CustomAcc1 key is written and the coins stay at 3.
		customise.findViewById(R.id.ConfirmBaseRelativeLayout).performClick();
		find(screen, "Continue").performClick();
		assertTrue(customise.isFinishing());
		assertEquals(0, prefs.getInt("CustomHead", -1));
		assertFalse(prefs.contains("CustomAcc1"));
		assertEquals(3, prefs.getInt("coins", 0));
	}

	/** A tap: finger down, then up. */
	private static void tap(View v) {
		// Both events share the same down time and land at (1, 1) inside the view; the up event
		// comes 80 ms after the down.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * The free edition's tip page: a tip, each tap shows the next; after three seconds Continue closes it
	 * and Upgrade opens the store page of the paid edition.
	 */
	@Test
	public void tipPageCyclesTipsThenOffersContinueAndUpgrade() throws Exception {
		long opened = System.nanoTime();
		InterstitialAdActivity tips = Robolectric.buildActivity(InterstitialAdActivity.class).setup().get();
		View next = tips.findViewById(R.id.testButton);
		// The hidden-button checks run only if less than 2.5 s have passed, half a second before
		// the 3 s timer could have shown the buttons.
		if (System.nanoTime() - opened < 2_500_000_000L) { // a slow machine may have taken the 3 s already
			assertEquals(View.GONE, next.getVisibility());
			assertEquals(View.GONE, tips.findViewById(R.id.upgradeButton).getVisibility());
		}
		TextView tip = tips.findViewById(R.id.TipTextView);
		// The first tip must be one of Tips; a tap moves to the next one, wrapping by modulo, so
		// the last tip is followed by index 0.
		int shown = Arrays.asList(tips.Tips).indexOf(tip.getText().toString());
		assertTrue(shown >= 0);
		tap(tip);
		assertEquals(tips.Tips[(shown + 1) % tips.Tips.length], tip.getText().toString());
		// A second page opened now runs its timer alongside the first, so its Upgrade button can
		// be tested after the first page closes.
		InterstitialAdActivity other = Robolectric.buildActivity(InterstitialAdActivity.class).setup().get();
		// The timer runs in real time while its UI work is posted to the looper, so each 100 ms
		// sleep is followed by an idle, 3.3 s in all.
		for (int t = 0; t < 3300; t += 100) { // the buttons come on a real 3-second timer
			Thread.sleep(100);
			idle(100);
		}
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, tips.findViewById(R.id.upgradeButton).getVisibility());

		tap(next);
		idle(500);
		assertTrue(tips.isFinishing());
		// Continue only finishes the page and starts nothing.
		assertNull(shadowOf(tips).getNextStartedActivity());

		tap(other.findViewById(R.id.upgradeButton));
		idle(500);
		Intent store = shadowOf(other).getNextStartedActivity();
		assertEquals("market://details?id=" + Constants.FullPackageName2, store.getDataString());
		// A second empty lookup shows that Upgrade started exactly one activity.
		assertNull(shadowOf(other).getNextStartedActivity()); // once
		assertTrue(other.isFinishing());
	}
}
