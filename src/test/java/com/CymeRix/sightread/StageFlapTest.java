/*
 * Robolectric tests of the stage screen's volume graph and its hidden square, and of the flap game
 * it opens. setUp keeps the game in on-screen piano mode and installs a fake microphone. That
 * microphone plays a 440 Hz sine whose loudness comes from `peak` and keeps the last AudioRecord
 * it served in `record`. Each test changes `peak` while time passes, then reads the graph, the
 * player's vertical position, the score text or the recorder's state.
 */
package com.CymeRix.sightread;

import static com.CymeRix.sightread.TestApp.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.flap.FlapMainActivity;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StageFlapTest {
	/** What the microphone hears: a 440 Hz sine of this peak, paced at real time. */
	private volatile double peak;
	/**
	 * Set on each read, so the last test can check that the game released its recorder.
	 */
	private volatile AudioRecord record;

	@Before
	public void setUp() {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0).edit().putString("PianoMode", "Screen").commit();
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				record = r;
				for (int i = offset; i < offset + size; i += 2) {
					// The sample index is i / 2, counted from the start of the array, so the phase
					// restarts with each buffer.
					short s = (short) (peak * Math.sin(2 * Math.PI * 440 * (i / 2) / r.getSampleRate()));
					// 16-bit PCM: the low byte comes first, then the high byte.
					data[i] = (byte) s;
					data[i + 1] = (byte) (s >> 8);
				}
				// 1024 bytes at 8000 Hz are 512 samples, or 64 ms of sound, and 1024 * 500 / 8000
				// sleeps exactly 64 ms.
				SystemClock.sleep(size * 500L / r.getSampleRate());
				return size;
			}
		});
	}

	private static double loudest(GraphView graph) {
		// The last series added to the graph is taken as the volume line.
		Series<?> volume = graph.getSeries().get(graph.getSeries().size() - 1);
		return volume.getHighestValueY();
	}

	@Test
	public void stageGraphsTheVolumeAndItsHiddenSquareOpensTheFlapGame() {
		StageActivity stage = Robolectric.buildActivity(StageActivity.class).setup().get();
		peak = 100;
		pass(1500, 20);
		GraphView graph = (GraphView) stage.findViewById(R.id.graph);
		double quiet = loudest(graph);
		peak = 12000;
		pass(1500, 20);
		// Going from peak 100 to peak 12000 must raise the graph's highest point by more than 10.
		assertTrue(loudest(graph) > quiet + 10);
		assertTrue(((TextView) stage.findViewById(R.id.hardwareInfoTextView)).getText().toString().contains("App Memory"));

		((RelativeLayout) stage.findViewById(R.id.baseRelativeLayout)).getChildAt(0).performClick();
		// The square starts the flap game at level 0 and closes the stage screen.
		Intent flap = shadowOf(stage).getNextStartedActivity();
		assertEquals(FlapMainActivity.class.getName(), flap.getComponent().getClassName());
		assertEquals(0, flap.getIntExtra("com.CymeRix.SightReader.level", -1));
		assertTrue(stage.isFinishing());
	}

	@Test
	public void flapPlayerFallsRisesOnATapOrALoudSoundAndTheGameEndsOffTheScreen() {
		FlapMainActivity game = Robolectric.buildActivity(FlapMainActivity.class).setup().get();
		View player = game.findViewById(R.id.playerImageView);
		View base = game.findViewById(R.id.baseRelativeLayout);
		float before = player.getTranslationY();
		pass(1000, 20);
		// With no tap and no sound yet, the player must not move at all in the first second.
		assertEquals("it waits for the first flap", before, player.getTranslationY(), 0);

		// Stays loud for up to six seconds, until the player first moves, then goes silent.
		peak = 12000;
		for (int t = 0; t < 6000 && player.getTranslationY() == before; t += 100)
			pass(100, 20);
		peak = 0;
		pass(100, 20);
		assertTrue("a loud sound lifts it", player.getTranslationY() < before);
		// It rises, slows and falls again.
		for (int t = 0; t < 3000 && player.getTranslationY() <= before; t += 50)
			pass(50, 20);
		assertTrue("then it falls", player.getTranslationY() > before);

		// A plain down event on the base layout counts as a tap.
		base.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		before = player.getTranslationY();
		pass(150, 20);
		assertTrue("a tap lifts it", player.getTranslationY() < before);

		// Six more seconds without flaps must end the game, and its end must leave the recorder
		// uninitialized.
		pass(6000, 20);
		String score = ((TextView) game.findViewById(R.id.scoreTextView)).getText().toString();
		assertTrue(score, score.startsWith("Game over\r\nScore: "));
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
	}
}
