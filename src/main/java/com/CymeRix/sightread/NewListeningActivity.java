/*
 * Runs a listening drill in which two on-screen singers each sing a random note and the player
 * judges whether the second note is higher than, equal to or lower than the first. onCreate reads
 * the level, sizes the views and starts the game if the music stream volume is above zero.
 * startGame shows a countdown and then chains TimerTasks that play the two notes and animate the
 * singers, posting view changes through runOnUiThread. When the second singer stops, the answer
 * buttons become touchable; a click plays a third note in the chosen direction, and checkAnswer
 * scores it on the progress dots and then either schedules the next round or ends with a grade.
 * gameInProgress, cleared in onPause, gates the note-playing timer steps, and tonesMissed records
 * a skipped step so that onResume can restart.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.ProgressDots;
import com.CymeRix.Things.SoundManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NewListeningActivity extends Activity {
	
	private Activity activity;
	/**
	 * position is the index of the current question and also the progress-dot index; wrong counts
	 * wrong answers for the grade; levelsNum is the number of questions in the level.
	 */
	private int screenWidth, screenHeight, level, wrong, position, levelsNum;
	/**
	 * note1 and note2 are the two sung notes and note3 is the player's answer note; all are passed
	 * to SoundManager.playNote.
	 */
	int note1, note2, note3;
	private RelativeLayout baseRelativeLayout, singer1RelativeLayout1, singer1RelativeLayout2, singer1RelativeLayout3, 
		singer1RelativeLayout4, singer2RelativeLayout1, singer2RelativeLayout2, singer2RelativeLayout3, singer2RelativeLayout4, 
		singer3RelativeLayout1, singer3RelativeLayout2, singer3RelativeLayout3, singer3RelativeLayout4,
		sing_higherRelativeLayout, sing_evenRelativeLayout, sing_lowerRelativeLayout;
	private Random random;
	private TextView textTextView;
	/**
	 * touchable is true only between the end of the second singer and the next answer click, so
	 * each round accepts one answer.
	 */
	private boolean gameInProgress, touchable, tonesMissed;
	private AlphaAnimation fadeInAni, fadeOutAni;
	/**
	 * Pivots are fractions of each view's own width and height, used with RELATIVE_TO_SELF in
	 * rotateLimb.
	 */
	private float boy1LarmPivotX, boy1LarmPivotY, boy2LarmPivotX, boy2LarmPivotY, boy1RarmPivotX, boy1RarmPivotY, 
			boy2RarmPivotX, boy2RarmPivotY, boy1HeadPivotX, boy1HeadPivotY, boy2HeadPivotX, boy2HeadPivotY;
	private ProgressDots progressDots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_listening);
		activity = this;
		gameInProgress = false;
		touchable = false;

		// get level from Intent
		Intent intent = getIntent();
		// Falls back to level 1 when the extra is absent.
		level = intent.getIntExtra("com.CymeRix.SightReader.level", 1);
		
		random = new Random();
		note1 = 40;
		note2 = 40;
		note3 = 40;
		position = 0;
		wrong = 0;

		// get screen size
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		// initialise views
		baseRelativeLayout = (RelativeLayout)findViewById(R.id.baseRelativeLayout);
		
		singer1RelativeLayout1 = (RelativeLayout)findViewById(R.id.singer1RelativeLayout1);
		singer1RelativeLayout2 = (RelativeLayout)findViewById(R.id.singer1RelativeLayout2);
		singer1RelativeLayout3 = (RelativeLayout)findViewById(R.id.singer1RelativeLayout3);
		singer1RelativeLayout4 = (RelativeLayout)findViewById(R.id.singer1RelativeLayout4);
		
		singer2RelativeLayout1 = (RelativeLayout)findViewById(R.id.singer2RelativeLayout1);
		singer2RelativeLayout2 = (RelativeLayout)findViewById(R.id.singer2RelativeLayout2);
		singer2RelativeLayout3 = (RelativeLayout)findViewById(R.id.singer2RelativeLayout3);
		singer2RelativeLayout4 = (RelativeLayout)findViewById(R.id.singer2RelativeLayout4);
		
		singer3RelativeLayout1 = (RelativeLayout)findViewById(R.id.singer3RelativeLayout1);
		singer3RelativeLayout2 = (RelativeLayout)findViewById(R.id.singer3RelativeLayout2);
		singer3RelativeLayout3 = (RelativeLayout)findViewById(R.id.singer3RelativeLayout3);
		singer3RelativeLayout4 = (RelativeLayout)findViewById(R.id.singer3RelativeLayout4);
		
		sing_higherRelativeLayout = (RelativeLayout)findViewById(R.id.sing_higherRelativeLayout);
		sing_evenRelativeLayout = (RelativeLayout)findViewById(R.id.sing_evenRelativeLayout);
		sing_lowerRelativeLayout = (RelativeLayout)findViewById(R.id.sing_lowerRelativeLayout);

		
		// set pivot points for arms and head
		boy1LarmPivotX = 0.5161F;
		boy1LarmPivotY = 0.4608F;
		boy1RarmPivotX = 0.3355F;
		boy1RarmPivotY = 0.4608F;
		boy1HeadPivotX = 0.4516F;
		boy1HeadPivotY = 0.3825F;
		boy2LarmPivotX = 0.5677F;
		boy2LarmPivotY = 0.4700F;
		boy2RarmPivotX = 0.3871F;
		boy2RarmPivotY = 0.4885F;
		boy2HeadPivotX = 0.4839F;
		boy2HeadPivotY = 0.4009F;
		
		fadeOutAni = new AlphaAnimation(1.0F, 0.5F);
		fadeOutAni.setDuration(500);
		fadeOutAni.setFillAfter(true);

		fadeInAni = new AlphaAnimation(0.5F, 1.0F);
		fadeInAni.setDuration(500);
		fadeInAni.setFillAfter(true);

		textTextView = (TextView)findViewById(R.id.textTextView);

		// find out number of levels to build progress dots
		levelsNum = Constants.ListeningLessonLevelNotes[level - 1][0];
		
		progressDots = new ProgressDots(activity, levelsNum, baseRelativeLayout, false);
		progressDots.show();


		// prevent screen from dimming when idle
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// make volume control switch speaker volume
		NewListeningActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set layout params
		setLayouts();
		
		// check volume, if >0 start game
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// With the volume at zero, nothing is scheduled and tonesMissed is set, so a later
		// onResume with the volume up, or the volume-up key, starts the game.
		if (currentVolume > 0) {
			startGame();
		} else {
			tonesMissed = true;
			Toast.makeText(activity, "Please turn up the volume to begin", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets gameInProgress before scheduling, because every timer step checks it.
	 */
	private void startGame() {
		gameInProgress = true;
		tonesMissed = false;
		Processes.Countdown(baseRelativeLayout, activity);
		Timer timer = new Timer();
		// The first round starts 4000 ms after the countdown begins.
		timer.schedule(new PlayTones(), 4000);
	}

	/**
	 * Picks the two notes for one round and schedules the singers relative to this run: singer 1
	 * sings at 500 ms and stops at 1000 ms, and singer 2 sings at 1500 ms and stops at 2000 ms.
	 */
	class PlayTones extends TimerTask {
		@Override
		public void run(){
			if (gameInProgress) {
				// nextInt(13) gives 0 to 12, so note1 is 39 to 51; note2 is note1 plus -1, 0 or 1,
				// so it is 38 to 52. For example, 6 and 0 give note1 = 45 and note2 = 44.
				note1 = random.nextInt(13) + 39;
				note2 = random.nextInt(3) - 1;
				note2 = note2 + note1;

				Timer timer1 = new Timer();
				timer1.schedule(new PlaySinger1(), 500);
				Timer timer2 = new Timer();
				timer2.schedule(new StopSinger1(), 1000);

				Timer timer3 = new Timer();
				timer3.schedule(new PlaySinger2(), 1500);
				Timer timer4 = new Timer();
				timer4.schedule(new StopSinger2(), 2000);
			} else {
				// A round skipped while paused is flagged so that onResume restarts the game
				// instead of waiting for timers that were never scheduled.
				tonesMissed = true;
			}
		}
	}

	class PlaySinger1 extends TimerTask {
		@Override
		public void run(){
			if (gameInProgress) {
				// The note plays on the Timer thread; only the view changes are posted to the UI
				// thread, since views must be touched there.
				SoundManager.getInstance().playNote(note1, 7);
				activity.runOnUiThread(new Runnable(){
					public void run() {
						singer1RelativeLayout2.setBackgroundResource(R.drawable.boy_sing_2_sing_larm);
						singer1RelativeLayout3.setBackgroundResource(R.drawable.boy_sing_2_sing_rarm);
						singer1RelativeLayout4.setBackgroundResource(R.drawable.boy_sing_2_head_sing);
						// Singers 1 and 2 both use the boy2 pivots, which match the boy_sing_2
						// drawables they show. Arms swing in from plus or minus 40 degrees and the
						// head from 10 degrees to rest.
						rotateLimb(singer1RelativeLayout2, boy2LarmPivotX, boy2LarmPivotY, 40, 0, 5.0F);
						rotateLimb(singer1RelativeLayout3, boy2RarmPivotX, boy2RarmPivotY, -40, 0, 5.0F);
						rotateLimb(singer1RelativeLayout4, boy2HeadPivotX, boy2HeadPivotY, 10, 0, 1.0F);
					}
				});
			}
		}
	}

	class StopSinger1 extends TimerTask {
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The flag is checked inside the UI runnable, so it reflects the state when
					// the UI thread runs it, not when the timer fired.
					if (gameInProgress) {
						singer1RelativeLayout2.setBackgroundResource(R.drawable.boy_sing_2_base_larm);
						singer1RelativeLayout3.setBackgroundResource(R.drawable.boy_sing_2_base_rarm);
						singer1RelativeLayout4.setBackgroundResource(R.drawable.boy_sing_2_base_head);
					}
				}
			});
		}
	}

	class PlaySinger2 extends TimerTask {
		@Override
		public void run(){
			if (gameInProgress) {
				SoundManager.getInstance().playNote(note2, 7);
				activity.runOnUiThread(new Runnable(){
					public void run() {
						singer2RelativeLayout2.setBackgroundResource(R.drawable.boy_sing_2_sing_larm);
						singer2RelativeLayout3.setBackgroundResource(R.drawable.boy_sing_2_sing_rarm);
						singer2RelativeLayout4.setBackgroundResource(R.drawable.boy_sing_2_head_sing);
						rotateLimb(singer2RelativeLayout2, boy2LarmPivotX, boy2LarmPivotY, 40, 0, 5.0F);
						rotateLimb(singer2RelativeLayout3, boy2RarmPivotX, boy2RarmPivotY, -40, 0, 5.0F);
						rotateLimb(singer2RelativeLayout4, boy2HeadPivotX, boy2HeadPivotY, 10, 0, 1.0F);
					}
				});
			}
		}
	}

	class StopSinger2 extends TimerTask {
		@Override
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (gameInProgress) {
						singer2RelativeLayout2.setBackgroundResource(R.drawable.boy_sing_2_base_larm);
						singer2RelativeLayout3.setBackgroundResource(R.drawable.boy_sing_2_base_rarm);
						singer2RelativeLayout4.setBackgroundResource(R.drawable.boy_sing_2_base_head);

						// make answer buttons available
						touchable = true;

						// clearAnimation before startAnimation replaces the filled fade-out that
						// left the buttons at half alpha.
						sing_evenRelativeLayout.clearAnimation();
						sing_evenRelativeLayout.startAnimation(fadeInAni);
						sing_higherRelativeLayout.clearAnimation();
						sing_higherRelativeLayout.startAnimation(fadeInAni);
						sing_lowerRelativeLayout.clearAnimation();
						sing_lowerRelativeLayout.startAnimation(fadeInAni);
					} else {
						// Pausing before this point means the buttons were never enabled, so the
						// round must be replayed on resume.
						tonesMissed = true;
					}
				}
			});
		}
	}
	
    @Override
    public void onBackPressed() {
        Back_Click(null);
    }

	/**
	 * The argument is ignored; the call only finishes the activity.
	 */
	private void Back_Click(Object obj) {
		this.activity.finish();
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		// Volume up starts the game only if no game is running and no question has been
    		// answered yet, for the case where the game could not start at zero volume.
    		if (!gameInProgress && position == 0) {
    			startGame();
    		}
	    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Back_Click(null);
			// Returning true consumes the back key so it is not also handled by the superclass.
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Swings a view from rotationFrom to rotationTo degrees around a self-relative pivot over 500
	 * ms. A larger ease makes the deceleration sharper, and clearing first cancels any running
	 * swing on that view.
	 */
	private void rotateLimb(RelativeLayout singerRelativeLayout, float PivotX, float PivotY, int rotationFrom, int rotationTo, float ease) {
		RotateAnimation limbAni = new RotateAnimation(rotationFrom, rotationTo, Animation.RELATIVE_TO_SELF, PivotX, Animation.RELATIVE_TO_SELF, PivotY);
		limbAni.setDuration(500);
		limbAni.setInterpolator(new DecelerateInterpolator(ease));
		singerRelativeLayout.clearAnimation();
		singerRelativeLayout.startAnimation(limbAni);
	}
	
	public void higher_click(View v) {
		if (touchable) {
			touchable = false;
			playBoy(1);
			Timer timer1 = new Timer();
			timer1.schedule(new StopBoy(), 500);
			
			// Level 1 answers sit two steps away from note2 and later levels one step. Only the
			// direction is scored, so the step size changes only what the player hears.
			if (level == 1) {
				note3 = note2 + 2;
			} else {
				note3 = note2 + 1;
			}
			
			SoundManager.getInstance().playNote(note3, 7);
			// checkAnswer compares note3 with note2 in the same direction that note2 moved from
			// note1.
			checkAnswer();
		}
	}
	
	public void even_click(View v) {
		if (touchable) {
			touchable = false;
			playBoy(2);
			Timer timer1 = new Timer();
			timer1.schedule(new StopBoy(), 500);
			
			note3 = note2;
			
			SoundManager.getInstance().playNote(note3, 7);
			checkAnswer();
		}
	}
	
	public void lower_click(View v) {
		if (touchable) {
			touchable = false;
			playBoy(3);
			Timer timer1 = new Timer();
			timer1.schedule(new StopBoy(), 500);
			
			if (level == 1) {
				note3 = note2 - 2;
			} else {
				note3 = note2 - 1;
			}
			
			SoundManager.getInstance().playNote(note3, 7);
			checkAnswer();
		}
	}
		
	/**
	 * Animates the third singer for the chosen answer: 1 is higher, 2 is even and 3 is lower. Each
	 * case sets a different head drawable and final arm angle (0, 10 or 20 degrees). The method
	 * then dims all three buttons. It runs on the UI thread from the click handlers, so it needs
	 * no runOnUiThread.
	 */
	private void playBoy(int i) {
		singer3RelativeLayout2.setBackgroundResource(R.drawable.boy_sing_1_sing_larm);
		singer3RelativeLayout3.setBackgroundResource(R.drawable.boy_sing_1_sing_rarm);
		switch(i) {
			case 1:
				singer3RelativeLayout4.setBackgroundResource(R.drawable.boy_sing_1_head_high);
				rotateLimb(singer3RelativeLayout2, boy1LarmPivotX, boy1LarmPivotY, 40, 0, 5.0F);
				rotateLimb(singer3RelativeLayout3, boy1RarmPivotX, boy1RarmPivotY, -40, 0, 5.0F);
				rotateLimb(singer3RelativeLayout4, boy1HeadPivotX, boy1HeadPivotY, 20, 0, 3.0F);
				break;
			case 2:
				singer3RelativeLayout4.setBackgroundResource(R.drawable.boy_sing_1_head_neutral);
				rotateLimb(singer3RelativeLayout2, boy1LarmPivotX, boy1LarmPivotY, 40, 10, 5.0F);
				rotateLimb(singer3RelativeLayout3, boy1RarmPivotX, boy1RarmPivotY, -40, -10, 5.0F);
				rotateLimb(singer3RelativeLayout4, boy1HeadPivotX, boy1HeadPivotY, 0, 0, 1.0F);
				break;
			case 3:
				singer3RelativeLayout4.setBackgroundResource(R.drawable.boy_sing_1_head_low);
				rotateLimb(singer3RelativeLayout2, boy1LarmPivotX, boy1LarmPivotY, 40, 20, 5.0F);
				rotateLimb(singer3RelativeLayout3, boy1RarmPivotX, boy1RarmPivotY, -40, -20, 5.0F);
				rotateLimb(singer3RelativeLayout4, boy1HeadPivotX, boy1HeadPivotY, -20, 0, 1.0F);
				break;
		}

		sing_evenRelativeLayout.clearAnimation();
		sing_evenRelativeLayout.startAnimation(fadeOutAni);
		sing_higherRelativeLayout.clearAnimation();
		sing_higherRelativeLayout.startAnimation(fadeOutAni);
		sing_lowerRelativeLayout.clearAnimation();
		sing_lowerRelativeLayout.startAnimation(fadeOutAni);
	}

	/**
	 * Resets the third singer to its resting drawables 500 ms after a click. Unlike the singer
	 * tasks, it runs whether or not the game is paused.
	 */
	class StopBoy extends TimerTask {
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					singer3RelativeLayout2.setBackgroundResource(R.drawable.boy_sing_1_base_larm);
					singer3RelativeLayout3.setBackgroundResource(R.drawable.boy_sing_1_base_rarm);
					singer3RelativeLayout4.setBackgroundResource(R.drawable.boy_sing_1_base_head);
				}
			});
		}
	}
	
	private void checkAnswer() {
		// Example: note1 = 45, note2 = 44 and the lower button at level 2 give note3 = 43; since
		// 44 < 45 and 43 < 44, dot 2 is marked 2 (right). Pressing even instead gives 44, which is
		// not below 44, so wrong increases and the dot is marked 1.
		if (note2 < note1) {
			if (note3 < note2) {
				// right
				progressDots.update(position, 2);
			} else {
				// wrong
				wrong = wrong + 1;
				progressDots.update(position, 1);
			}
		} else if (note1 == note2) {
			if (note3 == note2) {
				// right
				progressDots.update(position, 2);
			} else {
				// wrong
				wrong = wrong + 1;
				progressDots.update(position, 1);
			}
		} else if (note2 > note1) {
			if (note3 > note2) {
				// right
				progressDots.update(position, 2);
			} else {
				// wrong
				wrong = wrong + 1;
				progressDots.update(position, 1);
			}
		}
		
		// position advances on both right and wrong answers, so each question is asked exactly
		// once.
		position = position + 1;

		// keep playing notes if not finished
		if (position < levelsNum) {
			Timer timer = new Timer();
			// The next round begins 1000 ms after the answer. PlayTones then adds its own 500 ms
			// before the first singer.
			timer.schedule(new PlayTones(), 1000);
		} else {
			// game over
			endGame();
		}
	}

	private void endGame() {
		// Clearing the flag stops any timer step that is still pending from changing views or
		// playing notes.
		gameInProgress = false;
		
		int grade;
		// Maps wrong answers to a grade: 0 gives 4, 1 gives 3, 2 or 3 give 2, 4 to 6 give 1, and 7
		// or more give 0. Cases 2, 4 and 5 fall through into the next case, which sets the same
		// grade.
		switch (wrong) {
			case 0: grade = 4;
			break;
			case 1: grade = 3;
			break;
			case 2: grade = 2;
			case 3: grade = 2;
			break;
			case 4: grade = 1;
			case 5: grade = 1;
			case 6: grade = 1;
			grade = 1;
			break;
			default: grade = 0;
		}
		Processes.showGrade(activity, "L", level, grade, baseRelativeLayout, 1000);
	}

     @Override
     protected void onResume() {
         super.onResume();
         
         // check volume, if >0 start game
 		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
 		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
 		// This sets the flag again only if the volume is up. A game that never started, or a round
 		// whose timers fired while paused, is started again.
 		if (currentVolume > 0) {
 			// A game that was already running only gets its flag back, so the pending timer chain
 			// resumes where it was.
 			if (tonesMissed) {
 				startGame();
 			} else {
 				gameInProgress = true;
 			}
 		}
     }
     
     @Override
     protected void onPause() {
         super.onPause();
         // Pending TimerTasks keep firing while paused; clearing this flag makes them skip their
         // work and set tonesMissed where needed.
         gameInProgress = false;
     }        

     @Override
     protected void onStop() {
         super.onStop();
     }
     
     private void setLayouts() {
		// The text area spans the full width and a third of the height, and its text size is one
		// sixteenth of the screen height in pixels.
		RelativeLayout.LayoutParams questLayout_params = new RelativeLayout.LayoutParams(screenWidth, screenHeight/3);
		textTextView.setLayoutParams(questLayout_params);
		textTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight/16);
		textTextView.setTextColor(Color.BLACK);

		// Divides the width into fifths. For a 1000-pixel width, singers are 200 by 280 and sit at
		// x = 200, 400 and 600, and the 100 by 100 buttons sit at x = 800.
		int margin = screenWidth/5;
		int singerSize = screenWidth/5;
		int singerHeightSize = (int)Math.round(singerSize*1.4);

		RelativeLayout.LayoutParams singerLayout_params = new RelativeLayout.LayoutParams(singerSize, singerHeightSize);
		singerLayout_params.addRule(RelativeLayout.CENTER_VERTICAL);
		singerLayout_params.setMargins(margin, 0, 0, 0);
		// All four layers of a singer share one params object, so they stack exactly and the arm
		// and head layers overlay the body.
		singer1RelativeLayout1.setLayoutParams(singerLayout_params);
		singer1RelativeLayout2.setLayoutParams(singerLayout_params);
		singer1RelativeLayout3.setLayoutParams(singerLayout_params);
		singer1RelativeLayout4.setLayoutParams(singerLayout_params);
		
		singerLayout_params = new RelativeLayout.LayoutParams(singerSize, singerHeightSize);
		singerLayout_params.addRule(RelativeLayout.CENTER_VERTICAL);
		singerLayout_params.setMargins(margin*2, 0, 0, 0);
		singer2RelativeLayout1.setLayoutParams(singerLayout_params);
		singer2RelativeLayout2.setLayoutParams(singerLayout_params);
		singer2RelativeLayout3.setLayoutParams(singerLayout_params);
		singer2RelativeLayout4.setLayoutParams(singerLayout_params);
		
		singerLayout_params = new RelativeLayout.LayoutParams(singerSize, singerHeightSize);
		singerLayout_params.addRule(RelativeLayout.CENTER_VERTICAL);
		singerLayout_params.setMargins(margin*3, 0, 0, 0);
		singer3RelativeLayout1.setLayoutParams(singerLayout_params);
		singer3RelativeLayout2.setLayoutParams(singerLayout_params);
		singer3RelativeLayout3.setLayoutParams(singerLayout_params);
		singer3RelativeLayout4.setLayoutParams(singerLayout_params);
		
		RelativeLayout.LayoutParams buttonLayout_params = new RelativeLayout.LayoutParams(singerSize/2, singerSize/2);
		buttonLayout_params.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonLayout_params.setMargins(margin*4, 0, 0, 0);
		sing_evenRelativeLayout.setLayoutParams(buttonLayout_params);
		
		buttonLayout_params = new RelativeLayout.LayoutParams(singerSize/2, singerSize/2);
		// The higher and lower buttons are placed relative to the even button's id, so the even
		// button stays vertically centred between them.
		buttonLayout_params.addRule(RelativeLayout.ABOVE, sing_evenRelativeLayout.getId());
		buttonLayout_params.setMargins(margin * 4, 0, 0, 0);
		sing_higherRelativeLayout.setLayoutParams(buttonLayout_params);

		buttonLayout_params = new RelativeLayout.LayoutParams(singerSize/2, singerSize/2);
		buttonLayout_params.addRule(RelativeLayout.BELOW, sing_evenRelativeLayout.getId());
		buttonLayout_params.setMargins(margin * 4, 0, 0, 0);
		sing_lowerRelativeLayout.setLayoutParams(buttonLayout_params);

		 // The buttons start dimmed, and StopSinger2 fades them in once they can be pressed.
		 sing_evenRelativeLayout.clearAnimation();
		 sing_evenRelativeLayout.startAnimation(fadeOutAni);
		 sing_higherRelativeLayout.clearAnimation();
		 sing_higherRelativeLayout.startAnimation(fadeOutAni);
		 sing_lowerRelativeLayout.clearAnimation();
		 sing_lowerRelativeLayout.startAnimation(fadeOutAni);
     }
}
