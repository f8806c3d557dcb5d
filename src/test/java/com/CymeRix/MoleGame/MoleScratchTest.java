package com.CymeRix.MoleGame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.sightread.R;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoleScratchTest {
	static void run(int ms) {
		for (int t = 0; t < ms; t += 10) {
			try { Thread.sleep(10); } catch (InterruptedException e) {}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
	static void shot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/ml/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
	static Object get(Object o, String f) throws Exception { Field x = o.getClass().getDeclaredField(f); x.setAccessible(true); return x.get(o); }

	@Test
	public void screens() throws Exception {
		SoundManager.initialize(RuntimeEnvironment.getApplication());
		SoundManagerNewEffects.initialize(RuntimeEnvironment.getApplication());
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1500, 0));
		Activity home = Robolectric.buildActivity(MoleHomeActivity.class).setup().get();
		run(700);
		shot(home, "home");
		Activity cal = Robolectric.buildActivity(MoleCalibrate.class).setup().get();
		run(500);
		shot(cal, "cal1");
		cal.findViewById(R.id.baseRelativeLayout).performClick();
		run(1000 + 857 * 3);
		shot(cal, "cal2");
		Activity tut = Robolectric.buildActivity(MoleTutorialActivity.class).setup().get();
		run(3500);
		shot(tut, "tut1");
		for (int i = 0; i < 3; i++) { tut.findViewById(R.id.veryBackLayout).performClick(); run(600); }
		shot(tut, "tut3");
		MoleMain game = Robolectric.buildActivity(MoleMain.class).setup().get();
		run(2500);
		shot(game, "main1");
		run(3428);
		shot(game, "main2");
		long start = (Long) get(game, "startOfBarTime");
		while (System.currentTimeMillis() < start + 3428 + 75) { Thread.sleep(2); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2)); }
		game.findViewById(R.id.clickableRelativeLayout).performClick();
		run(300);
		shot(game, "main3");
		System.out.println("score " + ((TextView) game.findViewById(R.id.scoreTextView)).getText() + " health " + get(game, "health"));
		run(9000);
		shot(game, "main4");
		System.out.println("score " + ((TextView) game.findViewById(R.id.scoreTextView)).getText() + " health " + get(game, "health"));
	}
}
