package com.CymeRix.sightread;

import static com.CymeRix.sightread.TestApp.hear;
import static com.CymeRix.sightread.TestApp.pass;
import static com.CymeRix.sightread.TestApp.tapOver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app on a phone of 360 by 740 dp, turned to landscape as the manifest fixes it and drawn
 * natively: from the launcher through the tour to the menu, and by touch into every screen the
 * menu opens, each lesson's intro and first lesson and each master. On each screen every control
 * that the layouts name must have a size, lie on the screen and take a touch on its middle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w740dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneWalkTest {
	private final List<String> faults = new ArrayList<>();

	@Test
	public void everyWayInFromTheStartIsOnTheScreenAndTakesATouch() throws Exception {
		hear(() -> 0, 0, 1000);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.CymeRix.sightread");
		String launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
		Activity first = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();

		FirstRunActivity tour = (FirstRunActivity) open(shadowOf(first).getNextStartedActivity());
		for (int choice : new int[] {R.id.onScreenPianoRelativeLayout, R.id.noGooglePlayRelativeLayout}) {
			touchUntil(() -> tour.findViewById(choice).getVisibility() == View.VISIBLE, tour.findViewById(R.id.clickableRelativeLayout), 1200);
			check(tour);
			touch(tour.findViewById(choice), 500);
		}
		touchUntil(() -> shadowOf(tour).peekNextStartedActivity() != null, tour.findViewById(R.id.clickableRelativeLayout), 1200);
		NewMainActivity menu = (NewMainActivity) open(shadowOf(tour).getNextStartedActivity());
		check(menu);

		ViewGroup grid = menu.findViewById(R.id.lessonsRelativeLayout);
		for (int type : new int[] {R.id.readingLessonRelativeLayout, R.id.timingLessonRelativeLayout, R.id.listeningLessonRelativeLayout, R.id.understandingLessonRelativeLayout}) {
			touch(menu.findViewById(type), 100);
			check(menu);
			touch(grid.getChildAt(0), 100);
			Activity intro = openStarted(menu);
			touchUntil(() -> shadowOf(intro).peekNextStartedActivity() != null, intro.findViewById(R.id.clickableRelativeLayout), 800);
			openStarted(intro);
			touch(grid.getChildAt(grid.getChildCount() - 1), 100);
			openStarted(menu);
		}
		for (int way : new int[] {R.id.hiddenButton, R.id.SettingsButton, R.id.CustomiseButton, R.id.Game1RelativeLayout, R.id.freePlayRelativeLayout, R.id.buttonFourRelativeLayout}) {
			touch(menu.findViewById(way), 100);
			openStarted(menu);
		}
		assertEquals("", String.join("\n", faults));
	}

	/** Opens every screen the activity started, checking each; returns the one started first, under the others (fails if none). */
	private Activity openStarted(Activity from) throws Exception {
		Activity first = null;
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
			first = open(next);
			check(first);
		}
		assertNotNull(from.getClass().getSimpleName() + " opened nothing", first);
		return first;
	}

	private static Activity open(Intent intent) throws Exception {
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		pass(1000, 50);
		return screen;
	}

	/** Notes each control of the screen that has no size, lies off it, or that a touch on its middle misses. */
	private void check(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		for (View control : controls(root, new ArrayList<>())) {
			if (!control.isShown() || !control.isEnabled())
				continue;
			show(control);
			int[] at = new int[2];
			control.getLocationInWindow(at);
			int x = at[0] + control.getWidth() / 2, y = at[1] + control.getHeight() / 2;
			String fault = control.getWidth() == 0 || control.getHeight() == 0 ? "is 0 px"
					: x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight() ? "is off the screen"
					: !underALayer(control, root) && !reached(control) ? "is not reached by a touch" : null;
			if (fault != null)
				faults.add(screen.getClass().getSimpleName() + ": " + screen.getResources().getResourceEntryName(control.getId()) + " " + fault);
		}
	}

	/**
	 * Whether a layer at least a quarter of the screen, laid after the control or after one of the
	 * groups holding it, hides the whole control: a cover such as a title card, or the game over
	 * the buttons that the code brings to the front once it ends.
	 */
	private static boolean underALayer(View control, View root) {
		int[] a = new int[2], b = new int[2];
		control.getLocationInWindow(b);
		for (View in = control; in.getParent() instanceof ViewGroup; in = (View) in.getParent()) {
			ViewGroup group = (ViewGroup) in.getParent();
			for (int i = group.indexOfChild(in) + 1; i < group.getChildCount(); i++) {
				View layer = group.getChildAt(i);
				layer.getLocationInWindow(a);
				if (layer.getVisibility() == View.VISIBLE && (layer.isClickable() || layer.getBackground() != null)
						&& layer.getWidth() * layer.getHeight() * 4 >= root.getWidth() * root.getHeight()
						&& b[0] >= a[0] && b[1] >= a[1] && b[0] + control.getWidth() <= a[0] + layer.getWidth() && b[1] + control.getHeight() <= a[1] + layer.getHeight())
					return true;
			}
		}
		return false;
	}

	/** The views that take a touch and have an id from a layout, none of them moved by an animation. */
	private static List<View> controls(View view, List<View> found) throws Exception {
		if (view.getVisibility() != View.VISIBLE || view.getAnimation() != null)
			return found;
		if ((view.isClickable() || listener(view, "mOnTouchListener") != null) && (view.getId() >>> 24) == 0x7f)
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				controls(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	/** Scrolls a control inside a scroll view into sight. */
	private static void show(View control) {
		for (ViewParent p = control.getParent(); p != null; p = p.getParent())
			if (p instanceof ScrollView) {
				control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
				shadowOf(Looper.getMainLooper()).idle();
			}
	}

	/** Whether a finger on the control's middle gets to it: its listener is swapped for a recorder meanwhile. */
	private static boolean reached(View control) throws Exception {
		String name = listener(control, "mOnTouchListener") != null ? "mOnTouchListener" : "mOnClickListener";
		Object info = listenerInfo(control);
		Field field = info.getClass().getDeclaredField(name);
		field.setAccessible(true);
		Object listener = field.get(info);
		boolean[] reached = {false};
		field.set(info, name.equals("mOnTouchListener") ? (View.OnTouchListener) (v, e) -> reached[0] = true : (View.OnClickListener) v -> reached[0] = true);
		try {
			tapOver(control, 0.5f);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			field.set(info, listener);
		}
		return reached[0];
	}

	private static Object listener(View view, String name) throws Exception {
		Object info = listenerInfo(view);
		Field field = info.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(info);
	}

	/** The view's ListenerInfo, which View.getListenerInfo makes when the view has none yet. */
	private static Object listenerInfo(View view) throws Exception {
		Method info = View.class.getDeclaredMethod("getListenerInfo");
		info.setAccessible(true);
		return info.invoke(view);
	}

	/** Touches the view, ms apart, until the condition holds; fails after 30 touches. */
	private static void touchUntil(BooleanSupplier done, View view, long ms) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("30 touches went nowhere", i < 30);
			touch(view, ms);
		}
	}

	/** A finger down and up on the middle of the view, scrolled into sight, then ms of time. */
	private static void touch(View view, long ms) {
		show(view);
		tapOver(view, 0.5f);
		pass(ms, 50);
	}
}
