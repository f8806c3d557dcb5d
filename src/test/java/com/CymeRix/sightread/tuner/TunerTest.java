package com.CymeRix.sightread.tuner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TunerTest
{
	private double phase;

	@Test
	public void tunerShowsTheNameOfTheNoteItHears() throws Exception
	{
		// The microphone hears the G below middle C (196 Hz), a little faster than real time.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				for (int i = offset; i < offset + size; i += 2, phase += 2 * Math.PI * 196 / r.getSampleRate())
				{
					short s = (short) (8000 * Math.sin(phase));
					data[i] = (byte) s;
					data[i + 1] = (byte) (s >> 8);
				}
				try
				{
					Thread.sleep(size * 250L / r.getSampleRate());
				}
				catch (InterruptedException e)
				{
				}
				return size;
			}
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView view = new TextView(activity);
		Tuner tuner = new Tuner(view, activity);
		tuner.start();
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("G", view.getText().toString());
		tuner.stop();
	}
}
