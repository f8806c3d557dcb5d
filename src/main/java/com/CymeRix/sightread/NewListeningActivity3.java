/*
 * Runs an ear-training listening game on an Android screen, with a pianist figure and an on-screen
 * piano. A row of a level table picked by the intent's level gives the number of rounds, a level
 * type and an attempt limit. Each round, the PlayTones timer task picks random notes and schedules
 * PlayTone1 and PlayTone2 to sound them; PlayTone1 or PlayTone2 then sets touchable so key presses
 * count. Key presses arrive as text changes on the view handed to the piano and are routed by
 * level type. An answer is graded either on the key press itself or through confirm_click; grading
 * advances position, and after the last round endGame turns the wrong count into a grade. The
 * gameInProgress flag gates every timer task, and tonesMissed lets onResume restart a round that
 * was dropped while paused.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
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
import com.CymeRix.Things.WidePiano;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NewListeningActivity3 extends Activity {

	private Activity activity;
	private RelativeLayout baseRelativeLayout, keyBaseRelativeLayout;
	private TextView confirmTextView;
	private WidePiano piano;
	private TextView OnScreenPianoTextView;
	private ImageView leftArmImage, leftLegImage, bodyImage, rightArmImage,
			rightLegImage, pianoImage;
	private ProgressDots progressDots;
	private RotateAnimation armPlayAni, bodyPlayAni;
	private RelativeLayout headImage;
	private ImageView acc1Image, acc2Image;
	/**
	 * note1 is the round's first tone. note2 is either the second tone or, in types 0 and 1, first
	 * an offset of 1 or 2. note3 and note4 hold the player's last two distinct key picks, position
	 * is the index of the current round, and wrong counts failed rounds.
	 */
	private int screenWidth, screenHeight, wrong, note1, note2, note3, note4,
			testLength, position, levelsNum, replays, levelType, level;
	private Random random;
	private boolean gameInProgress, canReplay, touchable, tonesMissed;
	/**
	 * Only values above -1 turn on the attempt counter; -2 combined with level type 1 also
	 * switches clef at start.
	 */
	private int maxAttempts;
	private int attempts;
	private TextView AttemptsTextView;

	/**
	 * Type 0 grading happens on the key press itself, with no confirm step. Pressing note1 is
	 * ignored so the player can replay the reference. Example: note1=45 and note2=47; pressing 47
	 * gives a correct dot, while pressing 46 gives a wrong dot and adds one to wrong.
	 */
	private void notePlayToneSemitone(int note) {
		if (note != note1) {
			touchable = false;
			SoundManager.getInstance().playNote(note, 1);
			if (note == note2) {
				progressDots.update(position, 2);
				piano.HighlightKey(note, true);
			} else {
				progressDots.update(position, 1);
				piano.HighlightKey(note, false);
				wrong += 1;
			}
			// Highlights clear 500 ms after grading, before the next round starts at 1000 ms, so
			// old marks are gone before new tones sound.
			position += 1;
			Timer unhighlight = new Timer();
			unhighlight.schedule(new UnhighlightPiano(), 500);
			if (position == levelsNum) {
				endGame();
			} else {
				Timer playTones = new Timer();
				playTones.schedule(new PlayTones(), 1000);
			}
		}
	}

	/**
	 * Keeps only the latest pick in note4 and shows it as the single highlighted key; grading
	 * waits for confirm_click.
	 */
	private void notePlayPickNote(int note) {
		SoundManager.getInstance().playNote(note, 1);
		piano.RemoveHighlights();
		piano.HighlightKey(note);

		note4 = note;
	}

	/**
	 * Keeps the two most recent distinct picks, with note3 older and note4 newer. Example:
	 * pressing 45 then 50 gives note3=45 and note4=50; pressing 52 next gives note3=50 and
	 * note4=52. Repeating the same key only sounds it again.
	 */
	private void notePlayPickNoteMultiple(int note) {
		SoundManager.getInstance().playNote(note, 1);
		if (note4 != note) {
			note3 = note4;
			note4 = note;
			piano.RemoveHighlights();
			// PlayTones resets both picks to -1 each round, so this guard skips a slot that has
			// not been filled yet.
			if (note3 > 0) {
				piano.HighlightKey(note3);
			}
			if (note4 > 0) {
				piano.HighlightKey(note4);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_listening_3);

		Intent i = getIntent();
		level = i.getIntExtra("com.CymeRix.SightReader.level", 1);
		// Level is 1-based. Column 0 of the table row is the round count, column 1 the level type
		// and column 2 the attempt limit.
		maxAttempts = Constants.ListeningLessonLevelNotes[level - 1][2];
		attempts = 0;
		activity = this;
		wrong = 0;
		gameInProgress = false;
		touchable = false;
		canReplay = true;
		replays = 0;
		// These placeholder notes are replaced by PlayTones before any round is graded.
		note1 = 40;
		note2 = 40;
		note3 = 40;
		note4 = 40;
		random = new Random();
		position = 0;
		levelsNum = Constants.ListeningLessonLevelNotes[level - 1][0];
		levelType = Constants.ListeningLessonLevelNotes[level - 1][1];

		// get screen dimensions
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		// instances
		OnScreenPianoTextView = (TextView) findViewById(R.id.OnScreenPianoTextView);
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		confirmTextView = (TextView) findViewById(R.id.confirmTextView);
		confirmTextView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					confirm_click(confirmTextView);
				}
				return false;
			}

		});

		// Type 0 grades on the key press, so it has no confirm button; other types size the button
		// from the screen height. Example: a height of 1080 gives a top margin of 270, a right
		// margin of 72, 72 px text and 36 px padding.
		if (levelType == 0) {
			confirmTextView.setVisibility(View.GONE);
		} else {
			RelativeLayout.LayoutParams tv = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			tv.setMargins(0, screenHeight / 4, screenHeight / 15, 0);
			confirmTextView.setLayoutParams(tv);
			int textsize = Math.round(screenHeight / 15);
			int padding = textsize / 2;
			confirmTextView.setPadding(padding, padding, padding, padding);
			confirmTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		}

		// piano player animations
		armPlayAni = new RotateAnimation(0f, -15f, Animation.RELATIVE_TO_SELF,
				0.19f, Animation.RELATIVE_TO_SELF, 0.59f);
		armPlayAni.setDuration(50);
		armPlayAni.setRepeatMode(Animation.REVERSE);
		armPlayAni.setRepeatCount(1);

		bodyPlayAni = new RotateAnimation(0f, 5f, Animation.RELATIVE_TO_SELF,
				0.17f, Animation.RELATIVE_TO_SELF, 0.75f);
		bodyPlayAni.setDuration(150);
		bodyPlayAni.setRepeatMode(Animation.REVERSE);
		bodyPlayAni.setRepeatCount(1);

		piano = new WidePiano(activity, keyBaseRelativeLayout,
				OnScreenPianoTextView, 1);
		progressDots = new ProgressDots(activity, levelsNum,
				baseRelativeLayout, true);
		progressDots.show();
		OnScreenPianoTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Ignores "-1", "0" and empty text, and any press made while touchable is false,
				// which means before the round's tones have finished.
				if (!s.toString().equals("-1") && !s.toString().equals("0")
						&& s.length() > 0 && touchable) {
					// update the attempt counter
					if (maxAttempts > -1) {
						attempts++;
						// Example: with maxAttempts 3, the first press leaves 2 and shows the
						// count-2 arm image; a remainder of 0 or below keeps the current image.
						int remainings = maxAttempts - attempts;
						RotateAnimation ThumbAni = new RotateAnimation(30f, 0f,
								Animation.RELATIVE_TO_SELF, 0.19f,
								Animation.RELATIVE_TO_SELF, 0.59f);
						ThumbAni.setDuration(100);
						ThumbAni.setInterpolator(new OvershootInterpolator(2f));
						rightArmImage.clearAnimation();
						rightArmImage.startAnimation(ThumbAni);

						switch (remainings) {
						case 3:
							rightArmImage
									.setImageResource(R.drawable.piano_player_count3);
							break;
						case 2:
							rightArmImage
									.setImageResource(R.drawable.piano_player_count2);
							break;
						case 1:
							rightArmImage
									.setImageResource(R.drawable.piano_player_count1);
							break;
						}
					}

					int note = Integer.parseInt(s.toString());
					switch (levelType) {

					case 0:
						notePlayToneSemitone(note);
						break;

					case 1:
					case 3:
					case 4:
						notePlayPickNote(note);
						break;

					case 2:
						notePlayPickNoteMultiple(note);
						break;

					default:
						break;
					}
					// Reaching the limit confirms automatically. confirm_click then resets
					// attempts to 0 for the next round.
					if (attempts == maxAttempts) {
						confirm_click(confirmTextView);
					}

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// get the current media volume (not ringtone!)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// This is the stream's volume index, not a percentage; zero means the music stream is
		// muted.
		int currentVolumePercent = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// draw the pianist
		drawPianist();

		// pick-note levels with maxAttempts of -2 change clef straight away
		if (levelType == 1 && maxAttempts == -2) {
			piano.instantCleffChange();
		}

		// if the volume tests good, start the game
		if (currentVolumePercent > 0) {
			startGame();
		} else {
			Toast.makeText(activity, "Please turn up the volume to begin",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replays add a penalty through integer division. Example: 7 replays add 7/3 = 2 to wrong,
	 * while 2 replays add 0. The grade is 4 for no wrong rounds, 3 for one, 2 for two or three, 1
	 * for four to six and 0 above that.
	 */
	private void endGame() {
		gameInProgress = false;
		if (replays > 1) {
			wrong += Math.round(replays / 3);
		}
		int grade = 0;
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
			break;
		}

		Processes.showGrade(activity, "L", level, grade, baseRelativeLayout,
				1000);
	}

	/**
	 * All body parts share one layout box, so they stack in the same spot, and the order of
	 * addView sets the layering: the left arm is at the back and the piano at the front. Example:
	 * a screen width of 1920 gives a box 672 px wide and 536 px tall, 576 px from the left.
	 */
	private void drawPianist() {
		// create the pianist
		int imageWidth = (int) Math.round(screenWidth * 0.35);
		int imageHeight = (int) Math.round(imageWidth * 0.79827);
		LayoutParams pMain = new RelativeLayout.LayoutParams(imageWidth,
				imageHeight);
		pMain.topMargin = (int) Math.round(screenHeight * 0.05);
		pMain.leftMargin = (int) Math.round(screenWidth * 0.3);

		SharedPreferences settings = activity.getSharedPreferences(
				"UserPrefs", 0);

		leftArmImage = new ImageView(activity);
		leftArmImage.setImageResource(R.drawable.piano_player_leftarm);
		baseRelativeLayout.addView(leftArmImage, pMain);

		leftLegImage = new ImageView(activity);
		leftLegImage.setImageResource(Processes.getCustomLLeg(settings));
		baseRelativeLayout.addView(leftLegImage, pMain);

		bodyImage = new ImageView(activity);
		bodyImage.setImageResource(Processes.getCustomBody(settings));
		baseRelativeLayout.addView(bodyImage, pMain);

		headImage = new RelativeLayout(activity);
		headImage.setBackgroundResource(Processes.getCustomHead(settings));
		baseRelativeLayout.addView(headImage, pMain);

		acc1Image = new ImageView(activity);
		acc2Image = new ImageView(activity);
		acc1Image.setImageResource(Processes.getCustomAcc1(settings));
		acc2Image.setImageResource(Processes.getCustomAcc2(settings));
		LayoutParams accParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The accessories fill the head layout so they draw over the head background.
		headImage.addView(acc1Image, accParams);
		headImage.addView(acc2Image, accParams);

		rightArmImage = new ImageView(activity);
		rightArmImage.setImageResource(R.drawable.piano_player_rightarm);
		baseRelativeLayout.addView(rightArmImage, pMain);

		rightLegImage = new ImageView(activity);
		rightLegImage.setImageResource(Processes.getCustomRLeg(settings));
		baseRelativeLayout.addView(rightLegImage, pMain);

		pianoImage = new ImageView(activity);
		pianoImage.setImageResource(R.drawable.piano_player_piano);
		baseRelativeLayout.addView(pianoImage, pMain);

		pianoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pianoClick();
			}
		});
	}

	/**
	 * Replays the current round's tones with the same timing PlayTones uses and adds one to
	 * replays, which endGame later penalises. canReplay is set back to true in confirm_click,
	 * after a confirmed answer in types 1 to 3.
	 */
	private void pianoClick() {

		if (canReplay && touchable) {
			canReplay = false;
			touchable = false;
			replays++;

			if (levelType == 3) {

				Timer t1 = new Timer();
				t1.schedule(new PlayTone1(note1), 500);

				Timer t2 = new Timer();
				t2.schedule(new PlayTone2(note2), 1200);

			} else {

				Timer t1 = new Timer();
				t1.schedule(new PlayTone1(note1), 500);

				if (levelType == 0 || levelType == 2) {
					Timer t2 = new Timer();
					t2.schedule(new PlayTone2(note2), 1500);
				} else {
					// Single-tone types clear note2 again, so the value is -1 whichever way the
					// tones were played.
					note2 = -1;
				}
			}
		}
	}

	/**
	 * Waits 4000 ms so the countdown finishes before the first round's tones.
	 */
	private void startGame() {
		gameInProgress = true;
		tonesMissed = false;
		Processes.Countdown(baseRelativeLayout, activity);
		Timer t = new Timer();
		t.schedule(new PlayTones(), 4000);
	}

	public void confirm_click(View v) {

		if (touchable) {
			if (maxAttempts > -1) {
				attempts = 0;
				rightArmImage.clearAnimation();
				rightArmImage
						.setImageResource(R.drawable.piano_player_rightarm);
			}
			AnimationUtils aniUtils = new AnimationUtils();
			Animation animation = aniUtils.loadAnimation(activity,
					R.anim.press_animtion);
			v.clearAnimation();
			v.startAnimation(animation);

			// Types 1 and 3 compare the single pick with note1. On a miss, note1 is highlighted as
			// well, so the player sees the right key.
			if (levelType == 1 || levelType == 3) {

				// A positive note4 means a key has been picked since PlayTones reset it to -1.
				if (note4 > 0) {
					touchable = false;
					canReplay = true;

					if (note4 == note1) {
						progressDots.update(position, 2);
						piano.HighlightKey(note4, true);
					} else {
						progressDots.update(position, 1);
						piano.HighlightKey(note4, false);
						piano.HighlightKey(note1);
						wrong += 1;
					}
					position += 1;
					Timer unhighlight = new Timer();
					unhighlight.schedule(new UnhighlightPiano(), 500);
					if (position == levelsNum) {
						endGame();
					} else {
						Timer playTones = new Timer();
						playTones.schedule(new PlayTones(), 1000);
					}
				} else {
					Toast.makeText(activity, "Play a note first.",
							Toast.LENGTH_SHORT).show();
				}

			} else if (levelType == 2) {
				// Both picks are needed, and they may match the two tones in either order.
				// Example: tones 45 and 50 with picks 50 and 47 give cor=1, so the round is wrong
				// and 45 is highlighted as the missed key.
				if (note3 > 0 && note4 > 0) {

					int cor = 0;

					if (note3 == note1 || note3 == note2) {
						piano.HighlightKey(note3, true);
						cor += 1;
					} else {
						piano.HighlightKey(note3, false);
					}
					if (note4 == note1 || note4 == note2) {
						piano.HighlightKey(note4, true);
						cor += 1;
					} else {
						piano.HighlightKey(note4, false);
					}

					touchable = false;
					canReplay = true;

					if (cor == 2) {
						progressDots.update(position, 2);
					} else {
						progressDots.update(position, 1);
						wrong += 1;
						if (note1 != note3 && note1 != note4) {
							piano.HighlightKey(note1);
						}
						if (note2 != note3 && note2 != note4) {
							piano.HighlightKey(note2);
						}
					}
					position += 1;
					Timer unhighlight = new Timer();
					unhighlight.schedule(new UnhighlightPiano(), 500);
					if (position == levelsNum) {
						endGame();
					} else {
						Timer playTones = new Timer();
						playTones.schedule(new PlayTones(), 1000);
					}
				} else {
					Toast.makeText(activity, "Play two notes first.",
							Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending timer tasks check this flag, so they skip their work while the screen is paused.
		gameInProgress = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming only restarts a game that has answered at least one question. Pending timer
		// tasks that fire while paused are dropped, so resuming schedules a new round when one
		// was lost that way.
		if (position > 0) {
			gameInProgress = true;
			if (tonesMissed) {
				tonesMissed = false;
				Timer playTones = new Timer();
				playTones.schedule(new PlayTones(), 1000);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		Back_Click(null);
	}

	private void Back_Click(Object object) {
		activity.finish();
	}

	/**
	 * Volume-up falls through to super, so the volume still changes while the game starts.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (!gameInProgress && position == 0) {
				startGame();
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			Back_Click(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on a timer thread and moves all of its work onto the UI thread. Timeline after a graded
	 * answer: unhighlight at 500 ms, this task at 1000 ms, the first tone 500 ms later and the
	 * second 700 or 1000 ms after that.
	 */
	class PlayTones extends TimerTask {
		@Override
		public void run() {

			if (gameInProgress) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Types above 1 call cleffChange on the piano before every round except
						// the first.
						if (levelType > 1 && position > 0) {
							piano.cleffChange();
						}

						// Notes are drawn from 13 values: 42 to 54 when the piano is in treble,
						// otherwise 23 to 35.
						int start = 42;
						int countRange = 13;
						if (!piano.isTreble()) {
							start = 23;
							countRange = 13;
						}
						note1 = random.nextInt(countRange) + start;
						// For types 0 and 1 this is first an offset of 1 or 2. Example: note1=50
						// with offset 2 and a coin flip of 1 gives note2=48. Types 2 and 3 instead
						// draw a second note from the range that differs from note1.
						note2 = random.nextInt(2) + 1;
						note3 = -1;
						note4 = -1;

						if (levelType == 2 || levelType == 3) {
							note2 = random.nextInt(countRange) + start;
							while (note2 == note1) {
								note2 = random.nextInt(countRange) + start;
							}
						} else {
							if (random.nextInt(2) == 0) {
								note2 = note1 + note2;
							} else {
								note2 = note1 - note2;
							}
						}

						// Type 3 plays the tones 700 ms apart, while types 0 and 2 play them 1000
						// ms apart; other types play only note1.
						if (levelType == 3) {

							Timer t1 = new Timer();
							t1.schedule(new PlayTone1(note1), 500);

							Timer t2 = new Timer();
							t2.schedule(new PlayTone2(note2), 1200);

						} else {

							Timer t1 = new Timer();
							t1.schedule(new PlayTone1(note1), 500);

							if (levelType == 0 || levelType == 2) {
								Timer t2 = new Timer();
								t2.schedule(new PlayTone2(note2), 1500);
							} else {
								note2 = -1;
							}
						}
					}
				});
			} else {
				// Tells onResume that a round was dropped, so it can schedule a new one.
				tonesMissed = true;
			}
		}
	}

	/**
	 * Sounds a tone after a delay. In type 1 it opens input, because no second tone follows, and
	 * in type 0 it highlights the reference key. It also animates the pianist and refreshes the
	 * attempt-count arm image.
	 */
	class PlayTone1 extends TimerTask {
		int note;

		public PlayTone1(int passedNote) {
			note = passedNote;
		}

		@Override
		public void run() {
			if (gameInProgress) {

				SoundManager.getInstance().playNote(note, 1);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (levelType == 1) {
							touchable = true;
						} else if (levelType == 0) {
							piano.HighlightKey(note);
						}
						leftArmImage.clearAnimation();
						leftArmImage.startAnimation(armPlayAni);
						bodyImage.clearAnimation();
						bodyImage.startAnimation(bodyPlayAni);
						headImage.clearAnimation();
						headImage.startAnimation(bodyPlayAni);

						// attempt counter animation
						if (maxAttempts > -1) {
							RotateAnimation ThumbAni = new RotateAnimation(30f,
									0f, Animation.RELATIVE_TO_SELF, 0.19f,
									Animation.RELATIVE_TO_SELF, 0.59f);
							ThumbAni.setDuration(100);
							ThumbAni.setInterpolator(new OvershootInterpolator(
									2f));
							rightArmImage.clearAnimation();
							rightArmImage.startAnimation(ThumbAni);

							switch (maxAttempts - attempts) {
							case 3:
								rightArmImage
										.setImageResource(R.drawable.piano_player_count3);
								break;
							case 2:
								rightArmImage
										.setImageResource(R.drawable.piano_player_count2);
								break;
							case 1:
								rightArmImage
										.setImageResource(R.drawable.piano_player_count1);
								break;
							}
						}
					}
				});
			} else if (levelType == 1) {
				tonesMissed = true;
			}
		}
	}

	/**
	 * Sounds the second tone and opens input for the two-tone types. touchable is set on the timer
	 * thread before the animation is posted.
	 */
	class PlayTone2 extends TimerTask {
		int note;

		public PlayTone2(int passedNote) {
			note = passedNote;
		}

		@Override
		public void run() {
			if (gameInProgress) {

				SoundManager.getInstance().playNote(note, 1);
				touchable = true;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rightArmImage.clearAnimation();
						rightArmImage.startAnimation(armPlayAni);
						bodyImage.clearAnimation();
						bodyImage.startAnimation(bodyPlayAni);
						headImage.clearAnimation();
						headImage.startAnimation(bodyPlayAni);
					}
				});
			} else {
				tonesMissed = true;
			}
		}
	}

	/**
	 * Clears highlights only while the game runs; after endGame they stay visible.
	 */
	class UnhighlightPiano extends TimerTask {
		@Override
		public void run() {
			if (gameInProgress) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						piano.RemoveHighlights();
					}
				});
			}
		}
	}

}
