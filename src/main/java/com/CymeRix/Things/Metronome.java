/*
 * Plays a repeating click at a set tempo on a background scheduler and hands each beat to the UI
 * thread to play a sound. The first beat of every bar is pitched higher and stamps the current
 * time into a text view. All state is static, so every instance shares one metronome.
 */
package com.CymeRix.Things;

import android.app.Activity;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Metronome {
	private static Activity activity;
	
	private static boolean play;
	private static int soundID;	
	private static int beatInterval;
	private static int currentBeat;
	private static int beats;
	private static float shift;
	
	private static ScheduledExecutorService scheduleTaskExecutor;
	private static TextView metronomeTextView;
	
	
	public Metronome(Activity activity, int bpm, int numberOfBeats, TextView metronome, int sound) {
		Metronome.activity = activity;
		play = false;
		currentBeat = 0;
		// Milliseconds per beat; for example, 120 bpm gives 60/120*1000 = 500.
		beatInterval = (int) ((60d/bpm)*1000);
		beats = numberOfBeats;
		metronomeTextView = metronome;
		soundID = sound;
		
		// one semitone up, used to accent the first beat
		shift = (float) Math.pow(Math.pow(2d,1d/12d), 1);
	}
	
	public void stop() {
		if (play) {
			play = false;
			
			// The executor is discarded here, and start creates a new one.
			scheduleTaskExecutor.shutdownNow();
			scheduleTaskExecutor = null;
		}
	}
	
	public void start() {
		play = true;
		currentBeat = 0;
		scheduleTaskExecutor  = Executors.newScheduledThreadPool(5);
		play();
	}
	
	public boolean isPlaying() {
		return play;
	}
	
	private void play() {
		
		// The period is read from beatInterval only when the task is scheduled, so a new tempo
		// takes effect only through stop and start.
		scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				if (play) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (currentBeat > 0) {
								SoundManagerNewEffects.getInstance().playNote(soundID);
							} else {
								SoundManagerNewEffects.getInstance().playNote(soundID,shift);
				                metronomeTextView.setText(""+new Date().getTime());
							}
							
							currentBeat++;
							// Wraps the counter so the beat count sets the bar length; with 4
							// beats it runs 0,1,2,3,0.
							if (currentBeat == beats) {
								currentBeat = 0;
							}
						}
					});
				} else {
					stop();
				}
			}
		}, 0, beatInterval, TimeUnit.MILLISECONDS);
	}
	
	public void setBPM(int bpm) {
		// The interval must be updated before the restart because play() reads it when it
		// schedules the task.
		beatInterval = (int) ((60d/bpm)*1000);
		this.stop();
		this.start();
	}

}
