package com.CymeRix.flap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The flap game: from the first flap on, the pianist's head falls and flaps up on each tap or each
 * loud sound the microphone hears. The time survived is the score, and the game ends when the head
 * leaves the screen.
 */
public class FlapMainActivity extends Activity {
	/**
	 * One step of the game every 30 ms; the score counts the steps survived.
	 */
	private static final int STEP = 30;

	private Activity activity;
	private PitchDetector pitchDetector;
	private ImageView playerImageView;
	private TextView scoreTextView;
	private Timer timer;
	private int screenHeight;
	private float position, speed;
	private int steps;
	private boolean gameInProgress, gameOver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flap_main);
		activity = this;
		screenHeight = getResources().getDisplayMetrics().heightPixels;

		RelativeLayout baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		TextView pianoTextView = (TextView) findViewById(R.id.pianoTextView);
		playerImageView = (ImageView) findViewById(R.id.playerImageView);
		scoreTextView = (TextView) findViewById(R.id.scoreTextView);

		SharedPreferences settings = getSharedPreferences("UserPrefs", 0);
		playerImageView.setImageResource(Processes.getCustomHead(settings));

		// A tap anywhere flaps.
		baseRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN flaps. Returning true claims the gesture, so each new touch
				// delivers its ACTION_DOWN here.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					flap();
				return true;
			}
		});

		// The detector writes text into the hidden view on each loud onset, then clears it.
		pianoTextView.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Clearing the view fires this too; that call is ignored.
				if (s.length() > 0)
					flap();
			}
		});
		pitchDetector = new PitchDetector(pianoTextView, activity);

		// The head starts a third of the way down.
		position = screenHeight / 3f;
		playerImageView.setTranslationY(position);
		scoreTextView.setText("Tap to flap");
		timer = new Timer();
		// GameStep runs on the Timer thread and posts each step to the UI thread.
		timer.schedule(new GameStep(), STEP, STEP);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After game over the detector is not restarted; onPause stops it each time.
		if (!gameOver)
			pitchDetector.startAmplitude();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pitchDetector.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	private void flap() {
		if (gameOver)
			return;
		// The first flap starts the fall.
		gameInProgress = true;
		// Example: on a screen 1920 high, a flap sets -32 px per step and each step adds 0.96, so
		// the rise stops after about 33 steps.
		speed = -screenHeight / 60f;
	}

	private String seconds() {
		// Locale.US keeps a decimal point: 100 steps give "3.0".
		return String.format(Locale.US, "%.1f", steps * STEP / 1000f);
	}

	private void endGame() {
		gameInProgress = false;
		gameOver = true;
		timer.cancel();
		pitchDetector.stop();
		scoreTextView.setText("Game over\r\nScore: " + seconds());
	}

	/**
	 * Falls a little faster each step, moves the player and ends the game once it is off the
	 * screen, above or below.
	 */
	class GameStep extends TimerTask {
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Nothing moves before the first flap or after the end.
					if (!gameInProgress)
						return;
					steps++;
					speed += screenHeight / 2000f;
					position += speed;
					playerImageView.setTranslationY(position);
					scoreTextView.setText("Score: " + seconds());
					// Off the top only once the whole head is above the screen; off the bottom
					// once its top passes the bottom edge.
					if (position < -playerImageView.getHeight() || position > screenHeight)
						endGame();
				}
			});
		}
	}
}
