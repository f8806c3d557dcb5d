package com.CymeRix.sightread;

import static com.CymeRix.sightread.TestApp.pass;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would, from the manifest's launcher activity, on a fresh install:
 * saves a screenshot of what shows (target/start-*.png) and prints its texts. Then it goes through
 * the tour, choosing the on-screen piano, and does the same for the menu the tour ends on.
 * Not a test that surefire picks up by itself: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Limited to this package, so the first match is the app's own launcher activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.CymeRix.sightread");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// On a fresh install the launcher activity may start another screen at once; that one is
		// what a device would show.
		activity = follow(activity);
		// Time for the first screen's sentence to be typed.
		pass(1500, 50);
		show(activity, "start-1");

		// Through the tour: a tap finishes a sentence being typed, the next shows the next one.
		FirstRunActivity tour = (FirstRunActivity) activity;
		// Each tap either finishes the sentence being typed or moves to the next, until the piano
		// choice appears.
		while (tour.findViewById(R.id.onScreenPianoRelativeLayout).getVisibility() != View.VISIBLE)
			tap(tour);
		tour.screenPianoClick(null);
		pass(500, 50);
		while (tour.findViewById(R.id.noGooglePlayRelativeLayout).getVisibility() != View.VISIBLE)
			tap(tour);
		tour.noGoogleClick(null);
		pass(500, 50);
		// Taps on until the tour starts the menu.
		while (shadowOf(tour).peekNextStartedActivity() == null)
			tap(tour);
		show(follow(tour), "start-2");
	}

	private static void tap(Activity tour) {
		tour.findViewById(R.id.clickableRelativeLayout).performClick();
		// 1200 ms per tap, long enough for a sentence to be typed.
		pass(1200, 50);
	}

	/** Opens the activity that the given one started, if it started one. */
	private static Activity follow(Activity activity) throws Exception {
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null)
			return activity;
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view's size comes from the qualifiers, 800 × 480 dp landscape; NATIVE graphics
		// mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory: target under Maven.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (target/" + name + ".png)");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Only texts shown and non-empty, depth first in child order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
