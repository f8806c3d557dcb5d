/*
 * Tests PitchDetector against a simulated microphone. The AudioRecord source set in setUp
 * synthesises a sine from the frequency and peak fields, and each test changes those through hear,
 * which waits in real time for the recording thread and then runs the main looper so the
 * detector's posted text updates land. The tests cover the key written for a pitch and its offset,
 * onset marks in amplitude mode, stop and restart, and rising volume readings.
 */
package com.CymeRix.PitchDetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class PitchDetectorTest
{
	/**
	 * C4 is key 40 on the usual 88-key numbering, which is the text the first test expects.
	 */
	private static final double C4 = 261.63;

	/** What the microphone hears: a sine of this frequency and peak, paced at four times real time. */
	private volatile double frequency, peak, phase;
	/**
	 * Captured on the recording thread so a test can check the recorder's state after stop;
	 * volatile because the test thread reads it.
	 */
	private volatile AudioRecord record;
	private Activity activity;
	private PitchDetector detector;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				record = r;
				// Each pass writes one 16-bit sample, low byte first, and carries phase across
				// reads so consecutive buffers join without a jump.
				for (int i = offset; i < offset + size; i += 2)
				{
					short s = (short) (peak * Math.sin(phase));
					phase += 2 * Math.PI * frequency / r.getSampleRate();
					data[i] = (byte) s;
					data[i + 1] = (byte) (s >> 8);
				}
				try
				{
					// Paces reads by the sample rate rather than returning at once; if the rate
					// were 44100, a 4410-byte read would sleep 25 ms.
					Thread.sleep(size * 250L / r.getSampleRate());
				}
				catch (InterruptedException e)
				{
				}
				return size;
			}
		});
	}

	@After
	public void tearDown()
	{
		detector.stop();
	}

	/** Plays a sine for a while, then runs what the detector posted. */
	private void hear(double frequency, double peak) throws InterruptedException
	{
		this.frequency = frequency;
		this.peak = peak;
		// Real time, so the recording thread reads the new signal before the looper is run.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Every text written into the view, in order. */
	private static List<String> written(TextView view)
	{
		final List<String> texts = new ArrayList<>();
		// The returned list keeps filling after this returns, as later text changes arrive.
		view.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s)
			{
				texts.add(s.toString());
			}
		});
		return texts;
	}

	@Test
	public void startWritesTheKeyOfEachNoteOnceAndThePitchOffsetShiftsIt() throws Exception
	{
		TextView out = new TextView(activity);
		List<String> texts = written(out);
		detector = new PitchDetector(out, activity);
		detector.start();
		hear(C4, 8000);
		assertEquals("40", out.getText().toString());

		activity.getSharedPreferences("UserPrefs", 0).edit().putFloat("pitchOffset", 1f).commit();
		// Rereads the stored offset; an offset of 1 moves C4 from 40 to 39.
		detector.updateShiftPos();
		hear(C4, 8000);
		assertEquals("39", out.getText().toString());

		hear(C4, 0);
		assertEquals("", out.getText().toString());
		// Silence writes empty text; the remaining list shows each key was written once even
		// though C4 was heard for two rounds.
		texts.removeIf(String::isEmpty);
		assertEquals(List.of("40", "39"), texts);
	}

	@Test
	public void startAmplitudeMarksEachLoudOnsetAndStartsAgainAfterStop() throws Exception
	{
		TextView out = new TextView(activity);
		int[] onsets = {0};
		out.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// An onset is text appearing where there was none, so one held sound counts once.
				if (s.length() > 0 && before == 0)
					onsets[0]++;
			}
			public void afterTextChanged(Editable s) {}
		});
		detector = new PitchDetector(out, activity);
		detector.startAmplitude();
		hear(C4, 0);
		hear(C4, 8000);
		hear(C4, 8000);
		assertEquals(1, onsets[0]);
		assertEquals("", out.getText().toString());

		detector.stop();
		// A second stop must not throw.
		detector.stop();
		hear(C4, 0);
		// Stop releases the recorder, so a later start needs a fresh one.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		detector.startAmplitude();
		hear(C4, 0);
		hear(C4, 8000);
		assertEquals(2, onsets[0]);
	}

	@Test
	public void startNewWritesVolumeReadingsThatRiseWithTheSignal() throws Exception
	{
		TextView out = new TextView(activity), out3 = new TextView(activity);
		detector = new PitchDetector(out, activity, new TextView(activity), out3);
		detector.startNew();
		float[] readings = new float[3];
		double[] peaks = {0, 300, 10000};
		for (int i = 0; i < peaks.length; i++)
		{
			hear(C4, peaks[i]);
			readings[i] = Float.parseFloat(out3.getText().toString());
		}
		// Silence gives the floor reading of -105.
		assertEquals(-105f, readings[0], 0.01f);
		assertTrue(readings[0] < readings[1] && readings[1] < readings[2] && readings[2] < -30);
		assertEquals("40", out.getText().toString());
	}
}
