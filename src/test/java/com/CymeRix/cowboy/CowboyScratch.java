package com.CymeRix.cowboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.sightread.R;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CowboyScratch {
	static void step(long ms) throws Exception {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
	static void shot(Activity a, String name) throws Exception {
		View d = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/cowboy-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	static Object field(Object o, String n) throws Exception { Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); }
	static String res(int id) { return id == 0 ? "0" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id); }
	static String desc(Panel p) {
		View v = p.getPanel(); Animation a = v.getAnimation();
		String s = "";
		if (a != null) { Transformation t = new Transformation(); a.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), t); float[] m = new float[9]; t.getMatrix().getValues(m); s = String.format(" sx=%.2f sy=%.2f", m[0], m[4]); }
		return p.getKeyNum() + (p.isSpinning() ? "S" : "") + (p.isFrontFacing() ? "F" : "B") + ":" + res(shadowOf(p.getImage().getDrawable()).getCreatedFromResId()) + s;
	}

	void setup() {
		SoundManager.initialize(RuntimeEnvironment.getApplication());
		SoundManagerNewEffects.initialize(RuntimeEnvironment.getApplication());
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
	}

	@Test
	public void home() throws Exception {
		setup();
		CowboyHomeActivity a = Robolectric.buildActivity(CowboyHomeActivity.class).setup().get();
		step(1000);
		shot(a, "home-tut0");
		for (int i = 1; i < 5; i++) { a.findViewById(R.id.howToPlayBaseLayout).performClick(); step(600);
			System.out.println("tut " + i + " " + ((TextView) a.findViewById(R.id.tutorialTextView)).getText() + " vis=" + a.findViewById(R.id.howToPlayBaseLayout).getVisibility());
			shot(a, "home-tut" + i); }
		a.findViewById(R.id.baseRelativeLayout).performClick();
		step(500);
		shot(a, "home-after-tap");
		System.out.println("next " + shadowOf(a).getNextStartedActivity() + " finishing " + a.isFinishing());
	}

	@Test
	public void game() throws Exception {
		setup();
		CowboyMainActivity a = Robolectric.buildActivity(CowboyMainActivity.class).setup().get();
		step(300);
		shot(a, "main-intro");
		step(2500);
		shot(a, "main-level1");
		Panel[] w = (Panel[]) field(a, "whiteKeys"), b = (Panel[]) field(a, "blackKeys");
		System.out.println("title " + ((TextView) a.findViewById(R.id.titleTextView)).getText() + " clickable " + field(a, "clickable"));
		int[] scale = CowboyMainActivity.ALL_SCALES[((int[]) field(a, "randOrder"))[0]];
		System.out.println(Arrays.toString(scale));
		int shots = 0;
		for (Panel p : concat(w, b)) {
			if (p.getPanel().getVisibility() == View.VISIBLE && shots < 8 && (shots < 6 ? p.isCorrectNote() : !p.isCorrectNote())) {
				p.getPanel().performClick(); shots++; step(60);
			}
		}
		for (int i = 0; i < 40; i++) {
			StringBuilder sb = new StringBuilder();
			for (Panel p : concat(w, b)) if (p.getPanel().getVisibility() == View.VISIBLE && (p.isSpinning() || p.getPanel().getAnimation() != null)) sb.append(desc(p)).append(" | ");
			System.out.println(i * 100 + "ms score=" + ((TextView) a.findViewById(R.id.scoreTextView)).getText() + " " + sb);
			if (i == 3) shot(a, "main-spin");
			if (i == 25) shot(a, "main-scored");
			step(100);
		}
		step(2000);
		shot(a, "main-intermission");
		step(4000);
		shot(a, "main-level2");
		System.out.println("level2 title " + ((TextView) a.findViewById(R.id.titleTextView)).getText());
		a.onBackPressed();
		step(1500);
		shot(a, "main-end");
		System.out.println("end: " + ((TextView) a.findViewById(R.id.finalScoresTextView)).getText() + " high=" + a.getSharedPreferences("UserPrefs", 0).getInt("CowboyHighScore", -5));
	}
	static Panel[] concat(Panel[] x, Panel[] y) { Panel[] r = Arrays.copyOf(x, x.length + y.length); System.arraycopy(y, 0, r, x.length, y.length); return r; }
}
