/*
 * Plays pitched notes from a few recorded C samples per instrument through one shared SoundPool.
 * getInstance lazily creates the single instance, and its constructor builds the pool. initialize
 * or reinitialize then calls loadSound, which reads the saved instrument and fills the static
 * sample table; this must happen before any play call, because playNoteVolume reads that table
 * without a check. The four public play methods all lead to playNoteVolume, which picks the
 * nearest stored sample and a semitone offset, then resamples by playback rate.
 */
package com.CymeRix.Things;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.CymeRix.sightread.R;

public class SoundManager {

    /**
     * Instrument number, counted from 1: playNoteVolume uses it minus one as the row of
     * soundIDArray, so the default 1 selects row 0.
     */
    private static int instrument;
    /**
     * Package-visible so the static reinitialize and release can reach the pool of the current
     * singleton.
     */
    SoundPool soundPool;
    private static SoundManager singleton;
    /**
     * Sample IDs indexed by instrument row and sample column; it is static, so each loadSound
     * replaces it whole, and column 0 is never loaded and stays 0.
     */
    private static int[][] soundIDArray;

    /**
     * Up to 24 notes can sound at once; on API 21 and later the pool uses game and sonification
     * attributes, while older devices use the legacy constructor on the music stream.
     */
    @SuppressLint("NewApi")
	public SoundManager(){if ( Build.VERSION.SDK_INT>= 21){
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
        soundPool = new SoundPool.Builder()
    .setMaxStreams(24)
    .setAudioAttributes(audioAttrib)
    .build();
		
		} else {
			soundPool = new SoundPool(24, AudioManager.STREAM_MUSIC, 0);
		}
	}

	
	public void loadSound(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "UserPrefs", Context.MODE_PRIVATE);
        // Read again on each load, so the saved preference replaces any earlier setInstrument
        // value.
        instrument = sharedPref.getInt("PianoSound", 1);// Piano default


        // Eight rows, so instrument values 1 to 8 map to valid rows; SoundPool.load decodes in the
        // background, so a note played before its sample is ready gets stream ID 0.
        soundIDArray = new int[8][8];
		soundIDArray[1][1] = soundPool.load(context, R.raw.p_c1, 1);
		soundIDArray[1][2] = soundPool.load(context, R.raw.mar_c2, 1);
		soundIDArray[1][3] = soundPool.load(context, R.raw.mar_c3, 1);
		soundIDArray[1][4] = soundPool.load(context, R.raw.mar_c4, 1);
		soundIDArray[1][5] = soundPool.load(context, R.raw.mar_c5, 1);
		soundIDArray[1][6] = soundPool.load(context, R.raw.mar_c6, 1);
		soundIDArray[1][7] = soundPool.load(context, R.raw.mar_c7, 1);
		soundIDArray[2][1] = soundPool.load(context, R.raw.p_c1, 1);
		soundIDArray[2][2] = soundPool.load(context, R.raw.g_c2, 1);
		soundIDArray[2][3] = soundPool.load(context, R.raw.g_c3, 1);
		soundIDArray[2][4] = soundPool.load(context, R.raw.g_c4, 1);
		soundIDArray[2][5] = soundPool.load(context, R.raw.g_c5, 1);
		soundIDArray[2][6] = soundPool.load(context, R.raw.g_c6, 1);
		soundIDArray[2][7] = soundPool.load(context, R.raw.p_c7, 1);
		soundIDArray[3][1] = soundPool.load(context, R.raw.harpsichord_c1, 1);
		soundIDArray[3][2] = soundPool.load(context, R.raw.harpsichord_c2, 1);
		soundIDArray[3][3] = soundPool.load(context, R.raw.harpsichord_c3, 1);
		soundIDArray[3][4] = soundPool.load(context, R.raw.harpsichord_c4, 1);
		soundIDArray[3][5] = soundPool.load(context, R.raw.harpsichord_c5, 1);
		soundIDArray[3][6] = soundPool.load(context, R.raw.harpsichord_c6, 1);
		soundIDArray[3][7] = soundPool.load(context, R.raw.harpsichord_c7, 1);
		soundIDArray[4][1] = soundPool.load(context, R.raw.orchestra_c1, 1);
		soundIDArray[4][2] = soundPool.load(context, R.raw.orchestra_c2, 1);
		soundIDArray[4][3] = soundPool.load(context, R.raw.orchestra_c3, 1);
		soundIDArray[4][4] = soundPool.load(context, R.raw.orchestra_c4, 1);
		soundIDArray[4][5] = soundPool.load(context, R.raw.orchestra_c5, 1);
		soundIDArray[4][6] = soundPool.load(context, R.raw.orchestra_c6, 1);
		soundIDArray[4][7] = soundPool.load(context, R.raw.orchestra_c7, 1);
		soundIDArray[5][1] = soundPool.load(context, R.raw.trumpet_c1, 1);
		soundIDArray[5][2] = soundPool.load(context, R.raw.trumpet_c2, 1);
		soundIDArray[5][3] = soundPool.load(context, R.raw.trumpet_c3, 1);
		soundIDArray[5][4] = soundPool.load(context, R.raw.trumpet_c4, 1);
		soundIDArray[5][5] = soundPool.load(context, R.raw.trumpet_c5, 1);
		soundIDArray[5][6] = soundPool.load(context, R.raw.trumpet_c6, 1);
		soundIDArray[5][7] = soundPool.load(context, R.raw.trumpet_c7, 1);
		soundIDArray[6][1] = soundPool.load(context, R.raw.voice_c1, 1);
		soundIDArray[6][2] = soundPool.load(context, R.raw.voice_c2, 1);
		soundIDArray[6][3] = soundPool.load(context, R.raw.voice_c3, 1);
		soundIDArray[6][4] = soundPool.load(context, R.raw.voice_c4, 1);
		soundIDArray[6][5] = soundPool.load(context, R.raw.voice_c5, 1);
		soundIDArray[6][6] = soundPool.load(context, R.raw.voice_c6, 1);
		soundIDArray[6][7] = soundPool.load(context, R.raw.voice_c7, 1);
		soundIDArray[7][1] = soundPool.load(context, R.raw.p_c1, 1);
		soundIDArray[7][2] = soundPool.load(context, R.raw.gun_c2, 1);
		soundIDArray[7][3] = soundPool.load(context, R.raw.gun_c3, 1);
		soundIDArray[7][4] = soundPool.load(context, R.raw.gun_c2, 1);
		soundIDArray[7][5] = soundPool.load(context, R.raw.gun_c3, 1);
		soundIDArray[7][6] = soundPool.load(context, R.raw.gun_c4, 1);
		soundIDArray[7][7] = soundPool.load(context, R.raw.p_c7, 1);
		// Row 0 is the set reached with instrument 1, the default.
		soundIDArray[0][1] = soundPool.load(context, R.raw.p_c1, 1);
		soundIDArray[0][2] = soundPool.load(context, R.raw.p_c2, 1);
		soundIDArray[0][3] = soundPool.load(context, R.raw.p_c3, 1);
		soundIDArray[0][4] = soundPool.load(context, R.raw.p_c4, 1);
		soundIDArray[0][5] = soundPool.load(context, R.raw.p_c5, 1);
		soundIDArray[0][6] = soundPool.load(context, R.raw.p_c6, 1);
		soundIDArray[0][7] = soundPool.load(context, R.raw.p_c7, 1);
	}
	
	/**
	 * Uses the stored instrument at full volume; the override variants choose a row directly and
	 * leave the stored instrument unchanged.
	 */
	public void playNote(int note){
		playNoteVolume(note, instrument, 1);
	}
	
	public void playNote(int note, int override){
		playNoteVolume(note, override, 1);
	}
	
	public void playNoteAtVolume(int note, float volume){
		playNoteVolume(note, instrument, volume);
	}
	
	public void playNoteAtVolume(int note, int override, float volume){
		playNoteVolume(note, override, volume);
	}
	
	/**
	 * Worked case: note 40 falls in the 35 to 46 band, uses column 4 and becomes offset 0, so the
	 * rate is 1.0; note 46 becomes +6, rate about 1.414; note 35 becomes -5, rate about 0.749.
	 * Every band from 11 to 58 spans -5 to +6 around its anchor.
	 */
	private void playNoteVolume(int note, int override, float volume){
		// Pick the C sample of the note's octave and make note the semitone offset from it
		int temp = soundIDArray[override-1][4], center = 4;
        if(note>=35){
			if(note<=46){
				center = 4;
				temp = soundIDArray[override-1][center];
				note = note-40;
			} else if(note<=58){
				center = 5;
				temp = soundIDArray[override-1][center];
				note = note-52;
			} else {
				center = 6;
				temp = soundIDArray[override-1][center];
				note = note-64;
			}
		} else if(note>=23){
			center = 3;
			temp = soundIDArray[override-1][center];
			note = note-28;
		} else if(note>=11){
			center = 2;
			temp = soundIDArray[override-1][center];
			note = note-16;
		} else {
			center = 1;
			temp = soundIDArray[override-1][center];
			note = note-4;
		}
		
	      float mRate = 1.0f;
	      
	      // Playback rate that shifts the sample by that many semitones
	      mRate= (float) (Math.pow(Math.pow(2.0, 1.0/12), (float) note));
	    int soundID = 0;
	    try {
    	  // The same left and right volume keeps the note centred; priority 1 and loop 0 play it
    	  // once.
    	  soundID = soundPool.play(temp, volume, volume, 1, 0, mRate);
    	}catch (Exception e){
    		Log.d("SOUND ERROR", e.getMessage().toString());
    	}
	    // A logged 0 means SoundPool did not start a stream.
	    Log.d("SoundID:", ""+soundID);
	}
	
	/**
	 * Call once before any note is played; this creates the singleton if needed and loads every
	 * sample into it.
	 */
	public static void initialize(Context context) {

		SoundManager soundManager = SoundManager.getInstance();
		soundManager.loadSound(context);
	}
	
	/**
	 * Releasing the old pool drops all loaded samples, so the new instance reloads them and reads
	 * the saved instrument again.
	 */
	public static void reinitialize(Context context) {

		if (singleton!=null){
			singleton.soundPool.release();
			singleton = null;
		}
		SoundManager soundManager = SoundManager.getInstance();
		soundManager.loadSound(context);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SoundManager getInstance() {

		if (singleton == null) {
			singleton = new SoundManager();
		}
		return singleton;
	}

    public static int getInstrument(){
        return instrument;
    }

    /**
     * Affects later playNote calls until the next loadSound reads the preference again.
     */
    public static void setInstrument(int value){
        instrument = value;
    }
	
	/**
	 * Frees the current pool but leaves singleton set; after this, only reinitialize builds a
	 * fresh instance with a working pool.
	 */
	public static void release(){
		singleton.soundPool.release();
	}
	
}
