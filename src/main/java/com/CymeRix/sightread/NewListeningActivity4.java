/*
 * An ear-training quiz screen that builds a pianist figure from layered images, counts down, plays
 * a chord or two notes, and has the player name it with one of two buttons. levelType picks the
 * mode: 1 plays three-note triads answered as minor or major, and 2 plays two notes answered as
 * octave or seventh. Each answer marks a progress dot and counts errors, then either schedules the
 * next sound or ends with a grade. Timer threads run PlayNext and PlayTone and share note1 to
 * note3, gameInProgress and touchable with the click handlers. Pausing clears gameInProgress, so a
 * sound that comes due meanwhile sets tonesMissed and is replayed by onResume.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.ProgressDots;
import com.CymeRix.Things.SoundManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NewListeningActivity4 extends Activity {

	private ImageView leftArmImage, bodyImage, rightArmImage, leftLegImage,
			rightLegImage, pianoImage, acc1Image, acc2Image;
	private RelativeLayout headImage;
	private RelativeLayout baseRelativeLayout, Button1RelativeLayout,
			Button2RelativeLayout;
	private TextView Button1TextView, Button2TextView;
	private RotateAnimation armPlayAni, bodyPlayAni;
	private Random random;
	/**
	 * gameInProgress is false while paused or after endGame, and PlayTone checks it before
	 * sounding; gameStarted lets onResume resume only after startGame has run.
	 */
	private boolean gameInProgress, touchable, gameStarted, tonesMissed;
	/**
	 * Volatile because PlayNext writes it on a timer thread while the piano click listener reads
	 * it on the UI thread.
	 */
	private volatile boolean questionStarted;
	private Activity activity;
	/**
	 * position is the index of the current question, from 0 up to levelsNum; wrong counts wrong
	 * answers for the grade.
	 */
	private int screenWidth, screenHeight, position, level, wrong, levelsNum,
			levelType, note1, note2, note3;
	private ProgressDots progressDots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_listening_activity4);

		// level defaults to 1 and is used as a 1-based row index, so it must be at least 1; column
		// 0 of that row holds the question count and column 1 holds the mode.
		level = getIntent().getIntExtra("com.CymeRix.SightReader.level", 1);
		activity = this;
		wrong = 0;
		levelsNum = Constants.ListeningLessonLevelNotes[level - 1][0];
		levelType = Constants.ListeningLessonLevelNotes[level - 1][1];

		random = new Random();
		gameInProgress = false;
		touchable = false;
		position = 0;
		// These placeholder notes are replaced when the first question sets new ones.
		note1 = 40;
		note2 = 40;
		note3 = 40;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		Button1RelativeLayout = (RelativeLayout) findViewById(R.id.Button1RelativeLayout);
		Button2RelativeLayout = (RelativeLayout) findViewById(R.id.Button2RelativeLayout);
		Button1TextView = (TextView) findViewById(R.id.Button1TextView);
		Button2TextView = (TextView) findViewById(R.id.Button2TextView);

		// Swings the arm to -15 degrees about a pivot at 19% across and 59% down its own bounds;
		// one reversed repeat brings it back, 100 ms in all.
		armPlayAni = new RotateAnimation(0f, -15f, Animation.RELATIVE_TO_SELF,
				0.19f, Animation.RELATIVE_TO_SELF, 0.59f);
		armPlayAni.setDuration(50);
		armPlayAni.setRepeatMode(Animation.REVERSE);
		armPlayAni.setRepeatCount(1);

		// A 5 degree tilt out and back over 300 ms, shared by the body and the head so they move
		// together.
		bodyPlayAni = new RotateAnimation(0f, 5f, Animation.RELATIVE_TO_SELF,
				0.17f, Animation.RELATIVE_TO_SELF, 0.75f);
		bodyPlayAni.setDuration(150);
		bodyPlayAni.setRepeatMode(Animation.REVERSE);
		bodyPlayAni.setRepeatCount(1);

		progressDots = new ProgressDots(activity, levelsNum,
				baseRelativeLayout, false);
		progressDots.show();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// The figure is drawn before the volume check so it shows even while the game waits for
		// the volume-up key.
		drawPianist();
		if (volume > 0) {
			startGame();
		} else {
			Toast.makeText(activity,
					"Please turn up the volume to begin",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void drawPianist() {
		// Example with a 1000x600 screen: buttons are 200x100, their top margin is 300+100=400,
		// their left margins are 200 and 600, and their text is 33 px.
		int listen1ButtonWidth = screenWidth / 5;
		int listen1ButtonHeight = screenHeight / 6;
		int listenPadding = screenHeight / 2 + listen1ButtonHeight;
		LayoutParams layoutParams = new LayoutParams(listen1ButtonWidth,
				listen1ButtonHeight);
		layoutParams.setMargins(listen1ButtonWidth, listenPadding, 0, 0);
		Button1RelativeLayout.setLayoutParams(layoutParams);

		layoutParams = new LayoutParams(listen1ButtonWidth,
				listen1ButtonHeight);
		layoutParams.setMargins(listen1ButtonWidth * 3, listenPadding, 0, 0);
		Button2RelativeLayout.setLayoutParams(layoutParams);

		Button1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				listen1ButtonHeight / 3);
		Button2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				listen1ButtonHeight / 3);

		// Any other levelType keeps the text set in the layout.
		if (levelType == 1) {
			Button1TextView.setText("Minor");
			Button2TextView.setText("Major");
		} else if (levelType == 2) {
			Button1TextView.setText("Octave");
			Button2TextView.setText("Seventh");
		}

		// The factor keeps the image's aspect ratio: width 350 on a 1000 px screen gives height
		// 279, top margin 30 on a 600 px screen, and left margin 300.
		int pianistWidth = (int) Math.round((screenWidth * 0.35));
		int pianistHeight = (int) Math.round((pianistWidth * 0.79827));
		// Every layer reuses these params so all images overlap exactly; the order of addView sets
		// stacking, with the left arm at the back and the piano on top.
		layoutParams = new LayoutParams(pianistWidth, pianistHeight);
		layoutParams.topMargin = (int) Math.round((screenHeight * 0.05));
		layoutParams.leftMargin = (int) Math.round((screenWidth * 0.30));
		
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs",
				MODE_PRIVATE);

		leftArmImage = new ImageView(activity);
		leftArmImage.setImageResource(R.drawable.piano_player_leftarm);
		baseRelativeLayout.addView(leftArmImage, layoutParams);

		leftLegImage = new ImageView(activity);
		leftLegImage.setImageResource(Processes.getCustomLLeg(settings));
		baseRelativeLayout.addView(leftLegImage, layoutParams);

		bodyImage = new ImageView(activity);
		bodyImage.setImageResource(Processes.getCustomBody(settings));
		baseRelativeLayout.addView(bodyImage, layoutParams);

		headImage = new RelativeLayout(activity);
		headImage.setBackgroundResource(Processes.getCustomHead(settings));
		baseRelativeLayout.addView(headImage, layoutParams);

		acc1Image = new ImageView(activity);
		acc2Image = new ImageView(activity);
		acc1Image.setImageResource(Processes.getCustomAcc1(settings));
		acc2Image.setImageResource(Processes.getCustomAcc2(settings));
		// The accessories fill the head layout, so they follow the head's animation.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		headImage.addView(acc1Image, params);
		headImage.addView(acc2Image, params);

		rightArmImage = new ImageView(activity);
		rightArmImage.setImageResource(R.drawable.piano_player_rightarm);
		baseRelativeLayout.addView(rightArmImage, layoutParams);

		rightLegImage = new ImageView(activity);
		rightLegImage.setImageResource(Processes.getCustomRLeg(settings));
		baseRelativeLayout.addView(rightLegImage, layoutParams);

		pianoImage = new ImageView(activity);
		pianoImage.setImageResource(R.drawable.piano_player_piano);
		baseRelativeLayout.addView(pianoImage, layoutParams);
		// A tap on the piano replays the current sound after 500 ms, but only once the first
		// question has begun.
		pianoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (questionStarted) {
					Timer timer = new Timer();
					timer.schedule(new PlayTone(), 500);
				}
			}
		});
	}

	/**
	 * The 4000 ms delay gives the countdown time to finish before the first sound.
	 */
	private void startGame() {
		gameInProgress = true;
		gameStarted = true;
		Processes.Countdown(baseRelativeLayout, activity);
		Timer timer = new Timer();
		timer.schedule(new PlayNext(), 4000);
	}

	private void playMajorMinor() {
		// major triad on a random root; lowering the third makes it minor
		note1 = random.nextInt(10) + 38;
		note2 = note1 + 4;
		note3 = note1 + 7;

		if (random.nextInt(2) == 0) {
			note2--;
		}
		Timer timer = new Timer();
		timer.schedule(new PlayTone(), 500);
	}

	private void playOctave() {
		// Root 38 to 47 with a note 12 semitones up, or 11 when the coin flip lowers it, e.g. 40
		// with 52 or 51.
		note1 = random.nextInt(10) + 38;
		note2 = note1 + 12;
		if (random.nextInt(2) == 0) {
			note2--;
		}
		Timer timer = new Timer();
		timer.schedule(new PlayTone(), 500);
	}

	/**
	 * Answers "minor" in mode 1 (third 3 semitones above the root) or "octave" in mode 2 (gap of
	 * 12); a correct answer passes 2 to the progress dot and a wrong one passes 1.
	 */
	public void button1Click(View v) {
		// Clearing touchable first means further taps are ignored until the next sound has played.
		if (touchable) {
			touchable = false;
			AnimationUtils animationUtils = new AnimationUtils();
			Animation buttonAni = animationUtils.loadAnimation(activity,
					R.anim.press_animtion);
			v.clearAnimation();
			v.startAnimation(buttonAni);
			if (levelType == 1) {
				if (note2 - note1 == 3) {
					progressDots.update(position, 2);
				} else {
					progressDots.update(position, 1);
					wrong++;
				}
				position++;
				// When position reaches levelsNum the level ends; otherwise the next sound is
				// scheduled.
				if (position >= levelsNum) {
					endGame();
				} else {
					playMajorMinor();
				}
			} else if (levelType == 2) {
				if (note2 - note1 == 12) {
					progressDots.update(position, 2);
				} else {
					progressDots.update(position, 1);
					wrong++;
				}
				position++;
				if (position >= levelsNum) {
					endGame();
				} else {
					playOctave();
				}
			}
		}
	}

	/**
	 * Answers "major" in mode 1 (gap of 4) or "seventh" in mode 2, where any gap other than 12
	 * counts as correct.
	 */
	public void button2Click(View v) {
		if (touchable) {
			touchable = false;
			AnimationUtils animationUtils = new AnimationUtils();
			Animation buttonAni = animationUtils.loadAnimation(activity,
					R.anim.press_animtion);
			v.clearAnimation();
			v.startAnimation(buttonAni);
			if (levelType == 1) {
				if (note2 - note1 == 4) {
					progressDots.update(position, 2);
				} else {
					progressDots.update(position, 1);
					wrong++;
				}
				position++;
				if (position >= levelsNum) {
					endGame();
				} else {
					playMajorMinor();
				}
			} else if (levelType == 2) {
				if (note2 - note1 == 12) {
					progressDots.update(position, 1);
					wrong++;
				} else {
					progressDots.update(position, 2);
				}
				position++;
				if (position >= levelsNum) {
					endGame();
				} else {
					playOctave();
				}
			}
		}
	}

	class PlayNext extends TimerTask {
		public void run() {
			questionStarted = true;
			if (levelType == 1) {
				playMajorMinor();
			} else if (levelType == 2) {
				playOctave();
			}
		}
	}

	/**
	 * Runs on a timer thread; the view work is posted to the UI thread because views may only be
	 * changed there.
	 */
	class PlayTone extends TimerTask {
		public void run() {
			if (gameInProgress) {
				if (levelType == 1) {
					SoundManager.getInstance().playNote(note1, 1);
					SoundManager.getInstance().playNote(note2, 1);
					SoundManager.getInstance().playNote(note3, 1);

				} else if (levelType == 2) {
					SoundManager.getInstance().playNote(note1, 1);
					SoundManager.getInstance().playNote(note2, 1);
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Answers are enabled only after the notes are sent, so no answer can come
						// before the sound.
						touchable = true;
						leftArmImage.clearAnimation();
						leftArmImage.startAnimation(armPlayAni);
						rightArmImage.clearAnimation();
						rightArmImage.startAnimation(armPlayAni);
						bodyImage.clearAnimation();
						bodyImage.startAnimation(bodyPlayAni);
						headImage.clearAnimation();
						headImage.startAnimation(bodyPlayAni);
					}
				});
			} else {
				// Set when the sound was due while paused, so onResume can replay it.
				tonesMissed = true;
			}
		}
	}

	private void endGame() {
		gameInProgress = false;
		int grade;
		// Examples: 0 wrong gives 4, 1 gives 3, 2 or 3 give 2, 4 to 6 give 1, and 7 or more give
		// 0.
		switch (wrong) {
		case 0:
			grade = 4;
			break;
		case 1:
			grade = 3;
			break;
		case 2:
		case 3:
			grade = 2;
			break;
		case 4:
		case 5:
		case 6:
			grade = 1;
			break;
		default:
			grade = 0;
		}

		Processes.showGrade(activity, "L", level, grade,
				baseRelativeLayout, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any PlayTone that fires while paused then stays silent and sets tonesMissed instead.
		gameInProgress = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// At zero volume the flag stays clear, so the volume-up key in onKeyDown can start the game.
		// Notes that were due while paused are played again.
		if (gameStarted && ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
			gameInProgress = true;
			if (tonesMissed) {
				tonesMissed = false;
				Timer timer = new Timer();
				timer.schedule(new PlayTone(), 500);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Back_Click(null);
	}

	private void Back_Click(Object object) {
		activity.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Starts the game only while it isn't running and no question has been answered.
			if (gameInProgress == false && position == 0) {
				startGame();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the screen and returns true so the key is consumed.
			Back_Click(null);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
