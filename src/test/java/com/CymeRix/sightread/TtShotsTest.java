package com.CymeRix.sightread;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TtShotsTest {
	static void w(int ms) { for (int t = 0; t < ms; t += 20) { try { Thread.sleep(20); } catch (Exception e) {} shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); } }
	static void shot(Activity a, String n) throws Exception {
		View root = a.getWindow().getDecorView();
		Field ai = View.class.getDeclaredField("mAttachInfo"); ai.setAccessible(true); Object info = ai.get(root);
		Field dt = info.getClass().getDeclaredField("mDrawingTime"); dt.setAccessible(true); dt.setLong(info, android.os.SystemClock.uptimeMillis());
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/tt/shots/" + n + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	static Object f(Object o, String n) throws Exception { Field x = o.getClass().getDeclaredField(n); x.setAccessible(true); return x.get(o); }
	<T extends Activity> T open(Class<T> c, int level, String type) {
		SoundManager.initialize(RuntimeEnvironment.getApplication());
		SoundManagerNewEffects.initialize(RuntimeEnvironment.getApplication());
		((android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE)).setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra(Processes.levelIntent, level);
		if (type != null) i.putExtra(Processes.levelIntType, type);
		return Robolectric.buildActivity(c, i).setup().get();
	}
	@Test public void timing1() throws Exception {
		NewTimingActivity a = open(NewTimingActivity.class, 1, null);
		long st = System.currentTimeMillis();
		w(1000); shot(a, "t1_countdown");
		w(2800);
		for (int k = 0; k < 12; k++) { w(250); shot(a, "t1_p" + k); android.view.animation.Animation an = a.findViewById(R.id.tapRelativeLayout).getAnimation(); System.out.println("SHOT " + k + " " + (System.currentTimeMillis() - st) + " " + f(a, "touchable") + " " + (an == f(a, "fadeInAni")) + " " + (an == null ? "" : an.hasStarted() + " " + an.hasEnded() + " " + an.getStartTime()) + " now " + android.view.animation.AnimationUtils.currentAnimationTimeMillis()); }
	}
	@Test public void timing2() throws Exception {
		NewTimingActivity2 a = open(NewTimingActivity2.class, 5, null);
		w(4500); shot(a, "t2_pattern");
	}
	@Test public void timing2l10() throws Exception {
		NewTimingActivity2 a = open(NewTimingActivity2.class, 10, null);
		w(4500); shot(a, "t2_68");
	}
	@Test public void underst() throws Exception {
		NewUnderstandingLesson a = open(NewUnderstandingLesson.class, 2, null);
		w(800); shot(a, "u2_q1");
		for (int q = 0; q < 5; q++) { a.findViewById(R.id.Answer1RelativeLayout).performClick(); w(700); }
		shot(a, "u2_q6");
		a.findViewById(R.id.Answer1RelativeLayout).performClick(); w(6000); shot(a, "u2_end");
	}
	@Test public void underst4() throws Exception {
		NewUnderstandingLesson a = open(NewUnderstandingLesson.class, 4, null);
		w(800);
		for (int q = 0; q < 3; q++) { a.findViewById(R.id.Answer1RelativeLayout).performClick(); w(700); }
		shot(a, "u4_q4");
	}
	@Test public void intro() throws Exception {
		for (int l : new int[] {2, 4, 6, 7}) {
			NewNewLessonIntro a = open(NewNewLessonIntro.class, l, "U");
			w(1500);
			for (int k = 0; k < 3; k++) {
				shot(a, "intro_u" + l + "_" + k);
				View v = a.findViewById(R.id.clickableRelativeLayout);
				if (v != null) v.performClick();
				w(1200);
			}
		}
	}
}
