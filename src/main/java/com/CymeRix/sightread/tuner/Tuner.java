/*
 * Shows in a text view the name of the note nearest to the pitch heard on the microphone. start
 * builds a TunerEngine, whose thread posts callback to mHandler; callback feeds the engine's
 * latest readings to updateUI. updateUI folds the frequency into one octave, picks the nearest
 * table entry and tracks the amplitude range.
 */
package com.CymeRix.sightread.tuner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.TextView;

public class Tuner
{
	public Tuner(TextView pTextView, Activity pActivity)
	{
		// textView and activity are static, so constructing another Tuner replaces them for every
		// instance.
		textView = pTextView;
		isPlaying = false;
		activity = pActivity;
	}

	public void start()
	{
		toggleTunerState(true);
	}

	public void stop()
	{
		toggleTunerState(false);
	}

	public boolean currentlyPlaying()
	{
		return isPlaying;
	}

	private void toggleTunerState(boolean pPlay)
	{
		if (pPlay)
		{
			try
			{
				tuner = new TunerEngine(mHandler, callback);
				tuner.start();
				isPlaying = true;
				// The amplitude range restarts for each session; minAmp starts at the largest
				// double so that the first reading sets both bounds.
				ampCount = 0;
				minAmp = Double.MAX_VALUE;
				maxAmp = 0;
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			try
			{
				tuner.close();
				isPlaying = false;
				textView.setText("");
			}
			catch (Exception e)
			{
				textView.setText(e.getMessage());
			}
		}
	}

	/**
	 * Created during construction, so posted callbacks run on the thread that built the Tuner.
	 */
	final Handler mHandler = new Handler();

	public double getAmp()
	{
		return getAmp;
	}
	
	final Runnable callback = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the engine fields when it runs, which may already hold a later buffer's
			// values.
			double frequency = tuner.currentFrequency;
			if (frequency > 0)
			{
				updateUI(frequency, tuner.currentAmplitude);
			}
		}
	};
	TunerEngine tuner;
	/**
	 * Entries pair with NAME by index and extend past both ends of the normalised range, so values
	 * near either end still find a neighbour.
	 */
	private static final double FREQUENCIES[] = new double[] { 77.78, 82.41, 87.31, 92.5, 98, 103.83, 110, 116.54, 123.47, 130.81, 138.59, 146.83, 155.56, 164.81, 174.61 };
	private static final String NAME[] = new String[] { "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B", "C", "C#", "D", "D#", "E", "F" };
	private static int currentFrameIndex = 1;
	private static TextView textView;
	private static String ampStuff;
	private static int ampCount;
	private static double minAmp;
	private static double maxAmp;
	private static Activity activity;
	private static boolean isPlaying;
	private static boolean firstUpdate;

	private static double getAmp;

	private void updateUI(double frequency, double amplitude)
	{
		double freq = normaliseFreq(frequency);
		int note = closestNote(freq);

		if (note > currentFrameIndex)
		{
			currentFrameIndex = note;
		}
		else if (note < currentFrameIndex)
		{
			currentFrameIndex = note;
		}

		boolean changed = false;

		if (amplitude > maxAmp)
		{
			changed = true;
			maxAmp = amplitude;
		}
		if (amplitude < minAmp)
		{
			changed = true;
			minAmp = amplitude;
		}
		if (changed)
		{
			SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			// Stored as rounded thousandths, so 0.1234 becomes 123.
			editor.putInt("minAmp", (int) Math.round(minAmp * 1000));
			editor.putInt("maxAmp", (int) Math.round(maxAmp * 1000));
			editor.commit();
		}

		getAmp = amplitude;

		// For example, with minAmp 0 and maxAmp 30 the note shows only while the amplitude is
		// above 10.
		if (amplitude > (minAmp + maxAmp) / 3)
		{
			textView.setText(NAME[currentFrameIndex]);
		}
		else
		{
			textView.setText("");
		}
	}

	private static double normaliseFreq(double f)
	{
		// Doubles or halves the frequency into 82.41 to 164.81, so 400 becomes 200 and then 100,
		// and 50 becomes 100.
		while (f < 82.41)
			f = f * 2;

		while (f > 164.81)
			f = f * 0.5;

		return f;
	}

	private static int closestNote(double freq)
	{
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		float val = settings.getFloat("pitchOffset", 0.0f);
		float pitchOffset = 0.05946f * val;

		double bestDif = Double.MAX_VALUE;
		double curDiff = 0.0;
		int bestFound = -1;
		for (int i = 0; i < FREQUENCIES.length; i++)
		{
			// This equals the distance between FREQUENCIES[i] and freq*(1 - pitchOffset); with no
			// stored offset, 100 is nearest 98 (index 4, G) at distance 2.
			curDiff = Math.abs(FREQUENCIES[i] - freq + pitchOffset * freq);
			if (curDiff < bestDif)
			{
				bestDif = curDiff;
				bestFound = i;
			}
		}
		return bestFound;
	}
}
