/*
 * Holds one shared SoundPool that loads a fixed list of raw sound resources and plays them by
 * resource id. Callers first call initialize or reinitialize so the pool ids exist, then call
 * playNote with a resource id and an optional rate and volume.
 */
package com.CymeRix.Things;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.CymeRix.sightread.R;

public class SoundManagerNewEffects {
	private static SoundManagerNewEffects singleton = null;
	/**
	 * The order here must match soundIDArray; each resource's position maps it to its loaded pool
	 * id.
	 */
	private static int[] SoundEffectIDs = {
						R.raw.sound_success_c,
						R.raw.sound_success_b,
						R.raw.sound_success_a,
						R.raw.sound_success_ap,
						R.raw.sound_success_f,
						R.raw.slide_up,
						R.raw.coin,
						R.raw.sound_progress,
						R.raw.chaching,
						R.raw.coin,
						R.raw.metronome,
						R.raw.mole_up,
						R.raw.sound_no,
						R.raw.bloop,
						R.raw.wipe};
	
	private static int[] soundIDArray;
	
	SoundPool soundPool;
	
	@SuppressLint("NewApi")
	public SoundManagerNewEffects() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lollipop and later use the builder; earlier versions use the constructor with a
			// music stream. Both allow 10 streams at once.
			soundPool = new SoundPool.Builder().setMaxStreams(10).build();
		} else {
			soundPool = new SoundPool(10,AudioManager.STREAM_MUSIC,5);
		}
	}
	
	public void loadSound(Context ctx) {
		soundIDArray = new int[SoundEffectIDs.length];
		
		for (int i=0; i<SoundEffectIDs.length; i++) {
			// SoundPool loads in the background, so a sound may not play if it is requested right
			// after loading.
			soundIDArray[i] = soundPool.load(ctx, SoundEffectIDs[i], 1);
		}
	}
	
	public void playNote(int soundID, float shift) {
		playNote(soundID, shift, 1f);
	}
	
	public void playNote(int soundID, float shift, float vol) {
		int index = -1;
		
		for (int i=0; i<SoundEffectIDs.length; i++) {
			// The first match wins, so coin, which appears twice, always uses its first slot.
			if (SoundEffectIDs[i] == soundID) {
				index = i;
				break;
			}
		}
		
		if (index > -1) {
			int soundIDToPlay = soundIDArray[index];
			
			
			try {
				// Plays left and right at the same volume, priority 1, no loop, with shift as the
				// playback rate, and logs the returned stream id.
				Log.d("SOUND EFFECT ID: ", ""+soundPool.play(soundIDToPlay, vol, vol, 1, 0, shift));
			} catch (Exception e) {
				Log.d("SOUND EFECT ERROR", e.getMessage().toString());

			}
		} else {
			Log.d("SOUND EFECT ERROR", "index is < 0");
		}
	}
	

	public void playNote(int soundID) {
		playNote(soundID,1f);
	}
	
	public static void initialize(Context ctx) {
		SoundManagerNewEffects soundManager = SoundManagerNewEffects.getInstance();
		soundManager.loadSound(ctx);
	}
	
	public static void reinitialize(Context ctx) {
		if(singleton != null) {
			// The old pool is released before the singleton is rebuilt, so the new instance gets a
			// new pool and a new set of loaded ids.
			singleton.soundPool.release();
			singleton  = null;
		}
		
		SoundManagerNewEffects soundManager = SoundManagerNewEffects.getInstance();
		soundManager.loadSound(ctx);
	}
	
	/**
	 * Synchronised so two threads cannot both create an instance.
	 */
	public static synchronized SoundManagerNewEffects getInstance() {
        if(singleton  == null) {
        	singleton  = new SoundManagerNewEffects();
        }
        return singleton ;
    }

	public static void release() {
		singleton.soundPool.release();
	}
}
