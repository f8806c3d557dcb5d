package com.CymeRix.sightread;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import com.CymeRix.Things.*;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListeningShotsScratchTest {
	static void idle(long ms) throws Exception { long end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); } }
	static void shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView(); java.lang.reflect.Field af = View.class.getDeclaredField("mAttachInfo"); af.setAccessible(true); Object ai = af.get(v); java.lang.reflect.Field dt = ai.getClass().getDeclaredField("mDrawingTime"); dt.setAccessible(true); System.out.println("DBG drawingTime was " + dt.get(ai)); dt.setLong(ai, android.os.SystemClock.uptimeMillis());
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream f = new FileOutputStream("/tmp/tl/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, f); }
	}
	@Test public void shots() throws Exception {
		SoundManager.initialize(RuntimeEnvironment.getApplication());
		SoundManagerNewEffects.initialize(RuntimeEnvironment.getApplication());
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(3, 7, 0);
		Class<?>[] cs = {NewListeningActivity.class, NewListeningActivity2.class, NewListeningActivity3.class, NewListeningActivity4.class, NewListeningActivity5.class};
		int[] lv = {1, 2, 4, 6, 10}; RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs",0).edit().putInt("PianoSound",1).commit();
		long[] wait = {5600, 7000, 5200, 5000, 8500};
		for (int i = 0; i < 5; i++) {
			Intent in = new Intent(RuntimeEnvironment.getApplication(), cs[i]).putExtra(Processes.levelIntent, lv[i]);
			Activity a = (Activity) Robolectric.buildActivity((Class) cs[i], in).setup().get();
			idle(1500); shot(a, "s" + lv[i] + "_count");
			idle(wait[i]); shot(a, "s" + lv[i] + "_play");
			if (i == 3) { Processes.showGrade(a, "L", 6, 3, (android.widget.RelativeLayout) a.findViewById(R.id.baseRelativeLayout), 0); idle(500); shot(a, "s6_grade0"); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); shot(a, "s6_grade1"); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); shot(a, "s6_grade"); android.view.ViewGroup g = a.findViewById(R.id.baseRelativeLayout); for (int k = 0; k < g.getChildCount(); k++) { View c = g.getChildAt(k); if (c.getBackground()!=null || c.getAnimation()!=null) if (c.getVisibility()==4) { android.view.animation.Transformation t = new android.view.animation.Transformation(); c.getAnimation().getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), t); System.out.println("DBG T " + t + " now=" + android.os.SystemClock.uptimeMillis()+ " start=" + c.getAnimation().getStartTime());  } System.out.println("DBG " + k + " " + c + " vis=" + c.getVisibility() + " anim=" + c.getAnimation() + (c.getAnimation()!=null ? " fill=" + c.getAnimation().getFillAfter() + " dur=" + c.getAnimation().getDuration() + " started=" + c.getAnimation().hasStarted() + " ended=" + c.getAnimation().hasEnded() : "") + " w=" + c.getWidth()+" h="+c.getHeight()+" x="+c.getLeft()+" y="+c.getTop()); } }
			a.finish();
		}
	}
}
