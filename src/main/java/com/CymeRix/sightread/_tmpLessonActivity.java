/*
 * Shows seven randomly chosen notes through Note2 and, for positive levels, loads the matching
 * lesson text from the app assets. The level number and a one-letter level type arrive as intent
 * extras; the letter and whether the default locale is exactly en_US choose the asset folder. Text
 * before the <Questions> marker is split into lines and kept in Sentences.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class _tmpLessonActivity extends Activity {
    private Activity activity;
    private Note2 note;
    private int level;
    private String levelType;
    private int screenWidth;
    private int screenHeight;
    private RelativeLayout baseRelativeLayout;
    private List<String> Sentences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__tmp_lesson);

        // Make the device not go into 'sleep' mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.activity = this;

        Intent intent = getIntent();
        // Without the extra the level is 0, which skips loading lesson text.
        this.level = intent.getIntExtra("com.CymeRix.SightReader.level", 0);
        this.levelType = intent.getStringExtra("com.CymeRix.SightReader.levelType");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);

        // Draw the notes

        Random rnd = new Random();
        // Each of the seven values is drawn on its own from 40 to 51, since nextInt(12) gives 0 to
        // 11.
        int[] octave = new int[]{rnd.nextInt(12) + 40, rnd.nextInt(12) + 40, rnd.nextInt(12) + 40, rnd.nextInt(12) + 40, rnd.nextInt(12) + 40, rnd.nextInt(12) + 40, rnd.nextInt(12) + 40};
        // All seven notes get the same size value of 4.
        int[] note_size = new int[]{4, 4, 4, 4, 4, 4, 4};
        note = new Note2(activity, baseRelativeLayout, octave, note_size, Color.BLACK, 0);

        // Load the lesson text for positive levels
        if (level > 0) {
            AssetManager assetManager = getAssets();
            InputStream stream;
            try {
                // If the type letter is none of U, R, L or T, the asset name stays the bare level
                // number, e.g. "3".
                String file_location = level+"";
                // Only the exact locale string en_US uses the en_US folders; every other locale,
                // such as en_CA or fr_FR, reads from en_GB.
                if (Locale.getDefault().toString().equals("en_US")){
                    if (levelType.equals("U")){
                        file_location = "UnderstandingText/en_US/Level"+level;
                    } else if (levelType.equals("R")){
                        file_location = "ReadingText/en_US/Level"+level;
                    } else if (levelType.equals("L")){
                        file_location = "ListeningText/en_US/Level"+level;
                    } else if (levelType.equals("T")){
                        file_location = "TimingText/en_US/Level"+level;
                    }
                } else {
                    if (levelType.equals("U")){
                        file_location = "UnderstandingText/en_GB/Level"+level;
                    } else if (levelType.equals("R")){
                        file_location = "ReadingText/en_GB/Level"+level;
                    } else if (levelType.equals("L")){
                        file_location = "ListeningText/en_GB/Level"+level;
                    } else if (levelType.equals("T")){
                        file_location = "TimingText/en_GB/Level"+level;
                    }
                }
                stream = assetManager.open(file_location);
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                // The bytes are decoded with the platform default charset.
                String temp2 = new String(buffer);
                String sentencesText = "";
                if (temp2.contains("<Title>")){
                    // Drops everything up to and including the first newline.
                    temp2 = temp2.substring(temp2.indexOf("\n")+1);
                }
                if (temp2.contains("<Questions>")){
                    // Keeps only the text before the marker, e.g. "A\nB\n<Questions>..." gives the
                    // lines "A" and "B"; without the marker Sentences is not set.
                    sentencesText = temp2.substring(0, temp2.indexOf("<Questions>"));
                    Sentences = Arrays.asList(sentencesText.split("\\n"));
                }
            } catch (Exception ex) {
                // Any failure, such as a missing asset, is shown in a popup over the base layout.
                Processes.showPopup(activity, baseRelativeLayout, ex.getMessage().toString(), "k", Color.WHITE);
            }
        }
    }
}
