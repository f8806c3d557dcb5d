/*
 * Plays musical notes by loading one sample per octave per instrument into a shared SoundPool,
 * then speeding up or slowing down the nearest sample by a semitone ratio. A single lazily created
 * instance owns the pool, while the sample table and current instrument live in static fields
 * shared by every instance. Callers run initialize, or reinitialize after a preference change,
 * before any playNote overload. Every overload funnels into playNoteVolume, which picks a sample
 * column from the pitch and a playback rate from the pitch's distance to that column's centre.
 */
package com.CymeRix.Things;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.CymeRix.sightread.R;

public class SoundManagerBACKUP {
    /**
     * Owned by one instance; reinitialize releases it and builds a fresh instance with its own
     * pool.
     */
    SoundPool soundPool;
    // sounds per instrument and octave
    private static int[][] soundIDArray;
    /**
     * Instrument numbers are 1-based: playback reads row instrument - 1, so valid values are 1 to
     * 8. Each loadSound call overwrites this from the saved preference.
     */
    private static int instrument;
    private static SoundManagerBACKUP singleton;

    /**
     * Builder exists only from API 21, and the runtime check below guards its use, so the lint
     * warning is suppressed.
     */
    @SuppressLint("NewApi")
    public SoundManagerBACKUP() {
        // build pre 21 or post 21 soundpool
        if (Build.VERSION.SDK_INT >= 21) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(24)
                    .build();
        } else {
            // Older devices use the constructor form with the music stream and source quality 0,
            // keeping the same limit of 24 simultaneous streams.
            soundPool = new SoundPool(24, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * Queues every sample and stores the returned sound IDs. SoundPool loads asynchronously, so a
     * note played right after this can fail until its sample is ready. Column 0 of each row stays
     * 0.
     */
    public void loadSound(Context context) {

        // Load user preference for instrument
        instrument = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getInt("PianoSound", 1);

        // 8 instruments, octave samples stored in slots 1 to 7
        soundIDArray = new int[8][8];

        // Row r serves instrument r + 1 at playback; several rows share the same lowest or highest
        // sample resource.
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
        // Columns 4 and 5 load the same resources as columns 2 and 3.
        soundIDArray[7][4] = soundPool.load(context, R.raw.gun_c2, 1);
        soundIDArray[7][5] = soundPool.load(context, R.raw.gun_c3, 1);
        soundIDArray[7][6] = soundPool.load(context, R.raw.gun_c4, 1);
        soundIDArray[7][7] = soundPool.load(context, R.raw.p_c7, 1);

        // Row 0 is loaded last but is what instrument 1, the preference default, plays.
        soundIDArray[0][1] = soundPool.load(context, R.raw.p_c1, 1);
        soundIDArray[0][2] = soundPool.load(context, R.raw.p_c2, 1);
        soundIDArray[0][3] = soundPool.load(context, R.raw.p_c3, 1);
        soundIDArray[0][4] = soundPool.load(context, R.raw.p_c4, 1);
        soundIDArray[0][5] = soundPool.load(context, R.raw.p_c5, 1);
        soundIDArray[0][6] = soundPool.load(context, R.raw.p_c6, 1);
        soundIDArray[0][7] = soundPool.load(context, R.raw.p_c7, 1);
    }

    /**
     * Uses the instrument from the last loadSound or setInstrument, at full volume.
     */
    public void playNote(int pitch) {
        playNoteVolume(pitch, instrument, 1.0f);
    }

    public void playNote(int pitch, int instrument) {
        playNoteVolume(pitch, instrument, 1.0f);
    }

    public void playNoteAtVolume(int pitch, float volume) {
        playNoteVolume(pitch, instrument, volume);
    }

    public void playNoteAtVolume(int pitch, int instrument, float volume) {
        playNoteVolume(pitch, instrument, volume);
    }

    /**
     * Each band spans 12 pitches around a centre played at rate 1: centres 4, 16, 28, 40, 52 and
     * 64 for columns 1 to 6. The row lookup sits outside the try block, so an instrument outside 1
     * to 8 throws from here.
     */
    private void playNoteVolume(int pitch, int instrument, float volume) {

        int soundId;
        int rate;
        float realrate;

        // Locate the correct sound to be played and the semitone offset from its sample
        if (pitch >= 35) {
            // Pitches 35 to 46 use column 4 around 40; for example, pitch 45 gives offset 5.
            if (pitch <= 46) {
                soundId = soundIDArray[instrument - 1][4];
                rate = pitch - 40;
            } else if (pitch <= 58) {
                soundId = soundIDArray[instrument - 1][5];
                rate = pitch - 52;
            } else {
                // Every pitch from 59 upward lands here with no upper bound, so the offset keeps
                // growing with the pitch.
                soundId = soundIDArray[instrument - 1][6];
                rate = pitch - 64;
            }
        } else if (pitch >= 23) {
            soundId = soundIDArray[instrument - 1][3];
            rate = pitch - 28;
        } else if (pitch >= 11) {
            soundId = soundIDArray[instrument - 1][2];
            rate = pitch - 16;
        } else {
            // Anything below 11, including negative pitches, uses column 1 around pitch 4.
            soundId = soundIDArray[instrument - 1][1];
            rate = pitch - 4;
        }

        // modulation step is a 12th of an octave
        double doublerate = Math.pow(2, 1.0 / 12.0);
        // Raising the semitone ratio to the offset gives 2^(rate/12); offset 5 gives about 1.335,
        // and offset -5 gives about 0.749.
        doublerate = Math.pow(doublerate, rate);
        realrate = (float) doublerate;
        try {
            // play returns the stream ID, which is logged. Left and right volume are equal,
            // priority is 1 and the note does not loop.
            Log.d("SOUND ID: ", soundPool.play(soundId, volume, volume, 1, 0, realrate) + "");
        } catch (Exception e) {
            Log.d("SOUND ERROR", e.getMessage().toString());
        }

    }

    /**
     * Creates the instance on first use and loads the samples; calling it again reloads into the
     * existing pool.
     */
    public static void initialize(Context context) {
        SoundManagerBACKUP sm = getInstance();
        sm.loadSound(context);
    }

    /**
     * Releasing and then nulling the instance forces getInstance to build a new pool, so the
     * reloaded IDs never refer to the old one.
     */
    public static void reinitialize(Context context) {
        if (singleton != null) {
            singleton.soundPool.release();
            singleton = null;
        }
            SoundManagerBACKUP sm = getInstance();
            sm.loadSound(context);
    }


    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized SoundManagerBACKUP getInstance() {
        if (singleton == null) {
            singleton = new SoundManagerBACKUP();
        }
        return singleton;
    }

    public static int getInstrument() {
        return instrument;
    }

    /**
     * Not range-checked. The value applies to later playNote calls without an instrument argument,
     * until loadSound reads the preference again.
     */
    public static void setInstrument(int i) {
        instrument = i;
    }

    /**
     * Requires that initialize or getInstance ran first, since singleton is otherwise null. The
     * instance reference is left in place.
     */
    public static void release() {
        singleton.soundPool.release();
    }

}
