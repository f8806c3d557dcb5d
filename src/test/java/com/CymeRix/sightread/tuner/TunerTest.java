/*
 * Checks that a Tuner given a steady 196 Hz input from TestApp writes the note name G into the
 * TextView it was built with.
 */
package com.CymeRix.sightread.tuner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.CymeRix.sightread.TestApp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunerTest
{
	@Test
	public void tunerShowsTheNameOfTheNoteItHears() throws Exception
	{
		// The microphone hears the G below middle C (196 Hz), a little faster than real time.
		TestApp.hear(() -> 196, 8000, 250);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView view = new TextView(activity);
		Tuner tuner = new Tuner(view, activity);
		tuner.start();
		// The real-time sleep gives the tuner's own work time to run; idleFor then runs
		// main-looper tasks due within one simulated second, so any text update posted there lands
		// before the assertion.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("G", view.getText().toString());
		tuner.stop();
	}
}
