package com.CymeRix.PitchDetection;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.CymeRix.sightread.tuner.TunerEngine;

/**
 * Listens to a real piano through TunerEngine (the microphone and the native libFFT) and writes
 * what it hears into text views on the UI thread. In note mode it writes the 88-key number of each
 * note as it is struck and "" between notes, as the on-screen WidePiano does.
 */
public class PitchDetector
{
	private static final int NOTES = 0, AMPLITUDE = 1, VOLUME = 2;
	/** Volume readings are the mean square sample in dB, so a full-scale sine reads about -33; silence is held at -105. */
	private static final double SILENCE = -105;
	/** Quieter than this (the line StageActivity draws) is no note. */
	private static final double THRESHOLD = -70;
	/** A block of samples this many dB above the running level is a note being struck. */
	private static final double RISE = 6;
	private static final int BLOCK = 256;

	private final TextView out, out2, out3;
	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile Engine engine;
	private volatile float shift;

	public PitchDetector(TextView out, Activity activity)
	{
		this(out, activity, null, null);
	}

	public PitchDetector(TextView out, Activity activity, TextView out2, TextView out3)
	{
		this.out = out;
		this.out2 = out2;
		this.out3 = out3;
		this.activity = activity;
		updateShiftPos();
	}

	/** Writes the key number of each note heard into out. */
	public void start()
	{
		listen(NOTES);
	}

	/** Writes text into out at each loud onset and clears it straight after. */
	public void startAmplitude()
	{
		listen(AMPLITUDE);
	}

	/** Writes a volume reading into out3 for each buffer, and the note and frequency into out and out2. */
	public void startNew()
	{
		listen(VOLUME);
	}

	public synchronized void stop()
	{
		if (engine != null)
		{
			engine.close();
			engine = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	/** Re-reads the pitch correction (in semitones) that Piano Setup saves. */
	public void updateShiftPos()
	{
		shift = activity.getSharedPreferences("UserPrefs", 0).getFloat("pitchOffset", 0f);
	}

	private synchronized void listen(int mode)
	{
		// The old engine is closed first, so only one engine feeds the views and its pending posts
		// are dropped.
		stop();
		engine = new Engine(mode);
		engine.start();
	}

	private final Runnable showFrequency = new Runnable()
	{
		@Override
		public void run()
		{
			// The engine is read once, since stop on another thread can set it to null between the
			// check and the use.
			Engine e = engine;
			if (out2 != null && e != null)
			{
				out2.setText(Math.round(e.currentFrequency) + " Hz");
			}
		}
	};

	/** dB of the mean square of count samples from sample from. */
	private static double volume(byte[] pcm, int from, int count)
	{
		double sum = 0;
		for (int i = from; i < from + count; i++)
		{
			// This is a little-endian signed 16-bit sample: the low byte is masked to 0..255 and
			// the high byte keeps its sign, so bytes 0x00, 0x80 give -32768.
			double s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			sum += s * s;
		}
		// A zero block gives log10(0) = -Infinity, which the max turns into SILENCE.
		return Math.max(SILENCE, 10 * Math.log10(sum / count) - 120);
	}

	/** TunerEngine hands every buffer it reads to processSampleData, so each is looked at here. */
	private class Engine extends TunerEngine
	{
		final int mode;
		double level = SILENCE;
		boolean strikeLate;
		String shown = "";

		Engine(int mode)
		{
			super(handler, showFrequency);
			this.mode = mode;
		}

		@Override
		public double processSampleData(byte[] pcm, int rate)
		{
			double f = super.processSampleData(pcm, rate);
			int n = pcm.length / 2, strike = -1;
			for (int b = 0; b + BLOCK <= n; b += BLOCK)
			{
				double blockLevel = volume(pcm, b, BLOCK);
				// level jumps to an onset at once, but otherwise moves 20% of the way toward each
				// block, so after a quieter spell a new strike can clear level + RISE again.
				if (blockLevel > THRESHOLD && blockLevel > level + RISE)
				{
					level = blockLevel;
					strike = strike < 0 ? b : strike;
					// Delayed by its place in the buffer, so onsets keep their spacing in time.
					if (mode == AMPLITUDE)
						post(b * 1000L / rate, out, "1", "");
				}
				else
					level += (blockLevel - level) * 0.2;
			}
			if (mode == AMPLITUDE)
				return f;
			double vol = volume(pcm, 0, n);
			if (mode == VOLUME)
				post(0, out3, String.valueOf((float) vol));
			// A note struck late in this buffer is mostly heard in the next, so it is named there.
			boolean struck = strikeLate || strike >= 0;
			// This is set after struck is read, so a strike in the second half of this buffer
			// counts as struck in the next one.
			strikeLate = strike >= n / 2;
			if (strikeLate)
				return f;
			// A4 = 440 Hz is key 49. For example, 261.63 Hz gives 12 * log2(0.5946) + 49 = -9 + 49
			// = 40 (C4), before shift is taken off.
			int key = f > 0 && vol > THRESHOLD ? (int) Math.round(12 * Math.log(f / 440) / Math.log(2) + 49 - shift) : 0;
			String text = key >= 1 && key <= 88 ? String.valueOf(key) : "";
			// With no key, text is posted only to clear what is shown. With a key, it is posted on
			// a new strike or a changed key, and the leading "" lets the same key struck twice
			// show as two changes.
			if (text.isEmpty() ? !shown.isEmpty() : struck || !text.equals(shown))
			{
				if (text.isEmpty())
					post(0, out, "");
				else
					post(0, out, "", text);
			}
			shown = text;
			return f;
		}

		private void post(long delay, final TextView view, final String... texts)
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Nothing from an engine that has been stopped or replaced.
					if (engine == Engine.this)
						for (String text : texts)
							view.setText(text);
				}
			}, delay);
		}
	}
}
