/*
 * Shows a level's lesson text one line at a time before sending the user into that level. onCreate
 * picks a text asset by level, levelType and locale, splits it into Sentences and sizes the views.
 * onStart draws a clock, shows the current line and starts a zoom whose end sets touchable. After
 * that, screenTouch and backClick move through the lines. Tags inside a line choose side text, an
 * image, staff notes drawn through Note2, and arrows over a piano board. After the last line, or
 * when loading fails, directToLevel hands off to Processes.navigateToLevel.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class NewNewLessonIntro extends Activity {

    /**
     * Screen size in pixels; every layout size, margin and font size in this activity is a
     * fraction of these two values.
     */
    private int screenHeight, screenWidth;
    private Activity activity;
    /**
     * Lesson lines in file order, fixed once onCreate has loaded them; position is the index of
     * the next line setText will show, not the one on screen.
     */
    private List<String> Sentences;
    private int position, level;
    /**
     * False until the zoom animation ends, so taps on the screen or on back do nothing while the
     * view is still moving.
     */
    private boolean touchable;
    private RelativeLayout baseRelativeLayout, boardCoverRelativeLayout, boardPianoRelativeLayout,
            backRelativeLayout, skipRelativeLayout, clickableRelativeLayout, background2RelativeLayout, ImageRelativeLayout;
    private ImageView arrowImageView, arrowImageView2, arrowImageView3, arrowImageView4, lessonImageView;
    private TextView lessonTextView, SideTextView, BackTextView, SkipTextView;
    /**
     * Set in setViews and read by drawArrow to space the arrows, so setViews must run before any
     * piano line is shown.
     */
    private int boardWidth;
    private Typeface myTypeface;
    private String levelType;
    /**
     * Created on the first line that has a notes or noto tag and reused for every later one; it
     * stays null for lessons without such lines.
     */
    private Note2 note;
    private ImageView continueImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_new_lesson_intro);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        activity = this;
        touchable = false;

        Intent intent = getIntent();
        // With no level extra the default is 0, which skips the whole loading block below.
        level = intent.getIntExtra("com.CymeRix.SightReader.level", 0);
        levelType = intent.getStringExtra("com.CymeRix.SightReader.levelType");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
        background2RelativeLayout = (RelativeLayout) findViewById(R.id.background2RelativeLayout);
        boardCoverRelativeLayout = (RelativeLayout) findViewById(R.id.boardCoverRelativeLayout);
        ImageRelativeLayout = (RelativeLayout) findViewById(R.id.ImageRelativeLayout);
        boardPianoRelativeLayout = (RelativeLayout) findViewById(R.id.boardPianoRelativeLayout);
        clickableRelativeLayout = (RelativeLayout) findViewById(R.id.clickableRelativeLayout);
        backRelativeLayout = (RelativeLayout) findViewById(R.id.backRelativeLayout);
        skipRelativeLayout = (RelativeLayout) findViewById(R.id.skipRelativeLayout);
        lessonTextView = (TextView) findViewById(R.id.lessonTextView);
        SideTextView = (TextView) findViewById(R.id.SideTextView);
        BackTextView = (TextView) findViewById(R.id.BackTextView);
        SkipTextView = (TextView) findViewById(R.id.SkipTextView);
        arrowImageView = (ImageView) findViewById(R.id.arrowImageView);
        arrowImageView2 = (ImageView) findViewById(R.id.arrowImageView2);
        arrowImageView3 = (ImageView) findViewById(R.id.arrowImageView3);
        arrowImageView4 = (ImageView) findViewById(R.id.arrowImageView4);
        lessonImageView = (ImageView) findViewById(R.id.lessonImageView);

        if (level > 0) {

            AssetManager assetManager = getAssets();
            try {
                // The path falls back to the bare level number when levelType is none of U, R, L
                // or T. For example, level 3 with type "R" gives "ReadingText/en_US/Level3" under
                // en_US and "ReadingText/en_GB/Level3" under any other locale. A null levelType
                // throws inside the try and ends in directToLevel.
                String fileLocation = "" + level;
                if (Locale.getDefault().toString().equals("en_US")) {
                    if (levelType.equals("U")) fileLocation = "UnderstandingText/en_US/Level" + level;
                    else if (levelType.equals("R")) fileLocation = "ReadingText/en_US/Level" + level;
                    else if (levelType.equals("L")) fileLocation = "ListeningText/en_US/Level" + level;
                    else if (levelType.equals("T")) fileLocation = "TimingText/en_US/Level" + level;
                } else {
                    if (levelType.equals("U")) fileLocation = "UnderstandingText/en_GB/Level" + level;
                    else if (levelType.equals("R")) fileLocation = "ReadingText/en_GB/Level" + level;
                    else if (levelType.equals("L")) fileLocation = "ListeningText/en_GB/Level" + level;
                    else if (levelType.equals("T")) fileLocation = "TimingText/en_GB/Level" + level;
                }

                InputStream stream = assetManager.open(fileLocation);
                // The buffer is sized from available() and filled by a single read; new String
                // then decodes it with the platform default charset.
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();

                String textContent = new String(buffer);

                // When a <Title> tag appears anywhere, everything up to and including the first
                // newline is dropped. When <Questions> appears, only the text before it is split
                // into sentences.
                if (textContent.contains("<Title>"))
                    textContent = textContent.substring(textContent.indexOf("\n") + 1);
                if (textContent.contains("<Questions>"))
                    Sentences = Arrays.asList(textContent.substring(0, textContent.indexOf("<Questions>")).split("\\n"));
                else
                    Sentences = Arrays.asList(textContent.split("\\n"));
                position = 0;

                setViews();

            } catch (Exception e) {
                // Any failure while loading or laying out, such as a missing asset, skips the
                // lesson and goes straight to the level.
                directToLevel();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart shows the line at position and advances it, so each start moves on by one line
        // until the last line, which is shown again.
        setClock();
        setText();
        // The zoom waits 900 ms and runs for 400 ms, so taps are ignored for about 1.3 s after
        // each start.
        zoomIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // note is non-null only after a notes or noto line has been shown.
        if (note != null) note.clear();
    }

    private void setViews() {
        myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Filmcryptic.ttf");

        int fontSize;
        RelativeLayout.LayoutParams lp;
        // Text is sized to screen height; for example, a 1080 px tall screen gives 83 px text, and
        // a 1920 px wide screen gives 38 px padding.
        fontSize = screenHeight / 13;
        float tmp = screenWidth * 0.02f;
        int padding = Math.round(tmp);

        // The base layout is 1.9 times the screen. At zoomIn's starting scale of 0.527 it shrinks
        // to about 1.0 times the screen, so the whole layout shows before the zoom.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                (int) Math.round(screenWidth * 1.9), (int) Math.round(screenHeight * 1.9));
        baseRelativeLayout.setLayoutParams(flp);

        lp = new RelativeLayout.LayoutParams(
                (int) Math.round(screenWidth * 1.9), (int) Math.round(screenHeight * 1.9));
        background2RelativeLayout.setLayoutParams(lp);

        Random rnd = new Random();
        // rand is 0 to 4, so foreground3 is chosen 1 time in 5 and foreground1 and foreground2 2
        // times in 5 each.
        int rand = rnd.nextInt(5);
        switch (rand) {
            case 0:
                background2RelativeLayout.setBackgroundResource(R.drawable.lesson_foreground3);
                break;
            case 1:
            case 2:
                background2RelativeLayout.setBackgroundResource(R.drawable.lesson_foreground1);
                break;
            default:
                background2RelativeLayout.setBackgroundResource(R.drawable.lesson_foreground2);
                break;
        }

        lp = new RelativeLayout.LayoutParams(
                Math.round(screenWidth * 0.97f), screenHeight / 2);
        lp.setMargins(Math.round(screenWidth * 0.12f), Math.round(screenHeight * 0.07f), 0, 0);
        ImageRelativeLayout.setLayoutParams(lp);
        ImageRelativeLayout.setBackgroundResource(R.drawable.button_cyan);

        // The image view receives the same params object as its frame, so it takes the same size
        // and margins. Each later lp is a fresh object, so changing it leaves these views alone.
        lessonImageView.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        lp.setMargins(Math.round(screenWidth * 0.1f), Math.round(screenHeight * 0.07f), 0, 0);
        boardCoverRelativeLayout.setLayoutParams(lp);
        lessonTextView.setLayoutParams(lp);
        lessonTextView.setTypeface(myTypeface);
        lessonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        lessonTextView.setPadding(padding, padding, padding, padding);

        lp = new RelativeLayout.LayoutParams(screenWidth, Math.round(screenHeight * 0.7f));
        lp.setMargins(Math.round(screenWidth * 0.1f), Math.round(screenHeight * 0.3f), 0, 0);
        SideTextView.setLayoutParams(lp);
        SideTextView.setTypeface(myTypeface);
        SideTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        SideTextView.setPadding(padding, padding, padding, padding);

        // The board is 97% of screen width and 8% of that tall; for example, 1920 px gives a 1862
        // by 149 px board at 91% of screen height.
        boardWidth = Math.round(screenWidth * 0.97f);
        int boardHeight = Math.round(boardWidth * 0.08f);
        lp = new RelativeLayout.LayoutParams(boardWidth, boardHeight);
        lp.setMargins(Math.round(screenWidth * 0.12f),
                Math.round(screenHeight * 0.91f), 0, 0);
        boardPianoRelativeLayout.setLayoutParams(lp);

        int buttonWidth = (screenWidth / 8);

        lp = new RelativeLayout.LayoutParams(
                buttonWidth, fontSize * 2);
        backRelativeLayout.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Math.round(screenWidth * 0.1f), Math.round(screenHeight * 0.05f), 0, 0);
        BackTextView.setLayoutParams(lp);
        BackTextView.setTypeface(myTypeface);
        BackTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        BackTextView.setPadding(padding, padding, padding, padding);

        lp = new RelativeLayout.LayoutParams(
                buttonWidth, fontSize * 2);
        lp.setMargins(screenWidth - buttonWidth, 0, 0, 0);
        skipRelativeLayout.setLayoutParams(lp);

        // The skip button and its label are hidden, so skipClick cannot be reached.
        skipRelativeLayout.setVisibility(View.GONE);

        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(screenWidth - buttonWidth / 10, Math.round(screenHeight * 0.05f), 0, 0);
        SkipTextView.setLayoutParams(lp);
        SkipTextView.setTypeface(myTypeface);
        SkipTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        SkipTextView.setPadding(padding, padding, padding, padding);
        SkipTextView.setVisibility(View.GONE);
    }

    private void zoomIn() {

        // false lets the scale and translate keep their own interpolators. Both run over the same
        // 900 ms delay and 400 ms span, so they move as one.
        AnimationSet animSet = new AnimationSet(false);

        int aniDuration = 400;
        int aniOffset = 900;

        // The scale uses the default top-left pivot, so growing from 0.527 to 1 pushes content
        // right and down. The translate by -5.5% and -3.5% of the layout's own size moves it back.
        ScaleAnimation scaleAni = new ScaleAnimation(0.5270f, 1, 0.5270f, 1);
        scaleAni.setDuration(aniDuration);
        scaleAni.setStartOffset(aniOffset);
        scaleAni.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAni.setFillAfter(true);

        TranslateAnimation transAni = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -0.055f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -0.035f
        );
        transAni.setDuration(aniDuration);
        transAni.setStartOffset(aniOffset);
        transAni.setInterpolator(new AccelerateDecelerateInterpolator());
        transAni.setFillAfter(true);

        animSet.addAnimation(scaleAni);
        animSet.addAnimation(transAni);

        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                touchable = true;
                // Hold the zoomed-in position after the set ends
                TranslateAnimation trans = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -0.055f,
                        Animation.RELATIVE_TO_SELF, -0.055f,
                        Animation.RELATIVE_TO_SELF, -0.035f,
                        Animation.RELATIVE_TO_SELF, -0.035f
                );
                // The end scale is 1, so only the translate offset has to be held. With equal from
                // and to values the view stays still, and the long duration with infinite repeat
                // keeps it there.
                trans.setDuration(999999);
                trans.setRepeatCount(Animation.INFINITE);
                trans.setRepeatMode(Animation.REVERSE);
                // The finished set is cleared first so the hold animation replaces it instead of
                // competing with it.
                baseRelativeLayout.clearAnimation();
                baseRelativeLayout.startAnimation(trans);
            }
        });

        baseRelativeLayout.startAnimation(animSet);

    }

    private void setText() {

        // The back label shows only once at least one line has already been shown.
        if (position > 0) BackTextView.setVisibility(View.VISIBLE);
        else BackTextView.setVisibility(View.INVISIBLE);

        String entireString, words;
        // A position past the end is pulled back to the last index, so a repeated call re-shows
        // the final line instead of throwing.
        if (position >= Sentences.size()) position = Sentences.size() - 1;
        entireString = Sentences.get(position);

        // Image, side text and main text are reset on every call so nothing from the previous line
        // carries over.
        lessonImageView.setImageResource(0);
        lessonImageView.setVisibility(View.INVISIBLE);
        ImageRelativeLayout.setVisibility(View.INVISIBLE);

        SideTextView.setText("");
        lessonTextView.setText("");

        if (entireString.contains("<")) {

            // The text shown is whatever follows the last '>' in the line, and "gt;" turns back
            // into '>'. For example, "<img>clef</img>Treble clef" shows "Treble clef" and loads
            // the drawable named "clef". A literal backslash-r-backslash-n in the text becomes a
            // real line break.
            words = entireString.substring(entireString.lastIndexOf(">") + 1);
            words = words.replace("gt;", ">");

            // Lines with notes, noto or an image put their words in the lower side text, leaving
            // room above for the staff or picture; other tagged lines use the main text.
            if (entireString.contains("<notes>") || entireString.contains("<noto>")) {
                ImageRelativeLayout.setVisibility(View.VISIBLE);
                SideTextView.setText(words.replace("\\r\\n", "\r\n"));
            } else if (entireString.contains("<img>")) {
                lessonImageView.setVisibility(View.VISIBLE);
                SideTextView.setText(words.replace("\\r\\n", "\r\n"));
            } else {
                lessonTextView.setText(words.replace("\\r\\n", "\r\n"));
            }

            if (entireString.contains("<img>")) {
                String imageSource = entireString.substring(entireString.indexOf("<img>") + 5,
                        entireString.indexOf("</img>"));

                // getIdentifier returns 0 when no drawable has that name, the same value used
                // above to clear the view.
                int resId = getResources().getIdentifier(imageSource,
                        "drawable", getPackageName());

                lessonImageView.setImageResource(resId);
            }

            // The tag content is "pitches|durations". Each is a comma list whose entries are one
            // int or several dot-joined ints. For example, "40.44,47|4,4" gives pitches
            // {{40,44},{47}} and durations {{4},{4}}. A dotted part that fails to parse becomes 0,
            // while an undotted entry that fails throws out of setText.
            if (entireString.contains("<notes>")) {
                if (entireString.substring(entireString.indexOf("<notes>") + 7,
                        entireString.indexOf("</notes>")).contains("|")) {

                    String parentString[];

                    parentString = entireString.substring(entireString.indexOf("<notes>") + 7,
                            entireString.indexOf("</notes>")).split("\\|");
                    String[] notesString = parentString[0].split(",");
                    int[][] noteNumsArray = new int[notesString.length][];

                    for (int i = 0; i < notesString.length; i++) {
                        if (notesString[i].contains(".")) {
                            String[] dotSplit = notesString[i].split("\\.");
                            int[] numArray = new int[dotSplit.length];
                            for (int num = 0; num < dotSplit.length; num++) {
                                try {
                                    numArray[num] = Integer.parseInt(dotSplit[num]);
                                } catch (Exception e1) {
                                    numArray[num] = 0;
                                }
                            }
                            noteNumsArray[i] = numArray;
                        } else noteNumsArray[i] = new int[]{Integer.parseInt(notesString[i])};
                    }

                    String[] notesDurString = parentString[1].split(",");
                    int[][] noteDursArray = new int[notesDurString.length][];
                    for (int i = 0; i < notesDurString.length; i++) {
                        if (notesDurString[i].contains(".")) {
                            String[] dotSplit = notesDurString[i].split("\\.");
                            int[] numArray = new int[dotSplit.length];
                            for (int num = 0; num < dotSplit.length; num++) {
                                try {
                                    numArray[num] = Integer.parseInt(dotSplit[num]);
                                } catch (Exception e1) {
                                    numArray[num] = 0;
                                }
                            }
                            noteDursArray[i] = numArray;
                        } else noteDursArray[i] = new int[]{Integer.parseInt(notesDurString[i])};
                    }

                    // The first notes line builds Note2 in white; later lines pass new arrays to
                    // the same instance. The last argument is 2 here and 0 for noto lines.
                    if (note == null) {
                        note = new Note2(activity, ImageRelativeLayout, noteNumsArray,
                                noteDursArray, Color.parseColor("#FFFFFF"), 2);
                    } else {
                        note.showNotes(noteNumsArray, noteDursArray, 2);
                    }
                } else {
                    // Content without '|' passes single -1 entries instead of parsed arrays.
                    if (note == null)
                        note = new Note2(activity, ImageRelativeLayout, new int[]{-1},
                                new int[]{-1}, Color.parseColor("#FFFFFF"), 2);
                    else note.showNotes(new int[]{-1}, new int[]{-1}, 2);
                }

            }
            // Parsed exactly like the notes tag above, but with 0 as the last Note2 argument and
            // optional labels drawn afterwards.
            if (entireString.contains("<noto>")) {
                if (entireString.substring(entireString.indexOf("<noto>") + 6,
                        entireString.indexOf("</noto>")).contains("|")) {

                    String parentString[];

                    parentString = entireString.substring(entireString.indexOf("<noto>") + 6,
                            entireString.indexOf("</noto>")).split("\\|");
                    String[] notesString = parentString[0].split(",");
                    int[][] noteNumsArray = new int[notesString.length][];

                    for (int i = 0; i < notesString.length; i++) {
                        if (notesString[i].contains(".")) {
                            String[] dotSplit = notesString[i].split("\\.");
                            int[] numArray = new int[dotSplit.length];
                            for (int num = 0; num < dotSplit.length; num++) {
                                try {
                                    numArray[num] = Integer.parseInt(dotSplit[num]);
                                } catch (Exception e1) {
                                    numArray[num] = 0;
                                }
                            }
                            noteNumsArray[i] = numArray;
                        } else noteNumsArray[i] = new int[]{Integer.parseInt(notesString[i])};
                    }

                    String[] notesDurString = parentString[1].split(",");
                    int[][] noteDursArray = new int[notesDurString.length][];
                    for (int i = 0; i < notesDurString.length; i++) {
                        if (notesDurString[i].contains(".")) {
                            String[] dotSplit = notesDurString[i].split("\\.");
                            int[] numArray = new int[dotSplit.length];
                            for (int num = 0; num < dotSplit.length; num++) {
                                try {
                                    numArray[num] = Integer.parseInt(dotSplit[num]);
                                } catch (Exception e2) {
                                    numArray[num] = 0;
                                }
                            }
                            noteDursArray[i] = numArray;
                        } else noteDursArray[i] = new int[]{Integer.parseInt(notesDurString[i])};
                    }

                    if (note == null) {
                        note = new Note2(activity, ImageRelativeLayout, noteNumsArray,
                                noteDursArray, Color.parseColor("#FFFFFF"), 0);
                    } else {
                        note.showNotes(noteNumsArray, noteDursArray, 0);
                    }

                    // note is always set by this point, since the lines just above either created
                    // it or reused it.
                    if (entireString.contains("<notestring>") &&
                            entireString.substring(entireString.indexOf("<notestring>") + 7,
                                    entireString.indexOf("</notestring>")).contains("|")) {

                        parentString = entireString.substring(entireString.indexOf("<notestring>") + 12,
                                entireString.indexOf("</notestring>")).split("\\|");
                        // Each '|' piece is drawn as the label at its own index; for example,
                        // "C|E" gives label 0 "C" and label 1 "E".
                        for (int i = 0; i < parentString.length; i++)
                            note.drawLabel(i, parentString[i], myTypeface);
                    }
                } else {
                    if (note == null)
                        note = new Note2(activity, ImageRelativeLayout, new int[]{-1},
                                new int[]{-1}, Color.parseColor("#FFFFFF"), 0);
                    else note.showNotes(new int[]{-1}, new int[]{-1}, 0);
                }
            }

            // All four arrows are hidden first, so only those listed in this line's piano tag
            // become visible.
            arrowImageView.setVisibility(View.INVISIBLE);
            arrowImageView2.setVisibility(View.INVISIBLE);
            arrowImageView3.setVisibility(View.INVISIBLE);
            arrowImageView4.setVisibility(View.INVISIBLE);

            if (entireString.contains("<piano>")) {
                boardPianoRelativeLayout.setVisibility(View.VISIBLE);

                // The piano tag holds up to four comma-separated keys, and any beyond four are
                // ignored. An empty tag shows the board with no arrows.
                String substring = entireString.substring(entireString.indexOf("<piano>") + 7,
                        entireString.indexOf("</piano>"));
                if (substring.length() > 0) {
                    if (substring.contains(",")) {

                        String[] noteStringArr = substring.split(",");

                        drawArrow(noteStringArr[0], arrowImageView);
                        if (noteStringArr.length > 1) drawArrow(noteStringArr[1], arrowImageView2);
                        if (noteStringArr.length > 2) drawArrow(noteStringArr[2], arrowImageView3);
                        if (noteStringArr.length > 3) drawArrow(noteStringArr[3], arrowImageView4);

                    } else {
                        drawArrow(substring, arrowImageView);
                    }
                }
            } else {
                boardPianoRelativeLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // A line with no '<' is plain text: the main text shows it and the staff, image,
            // arrows and board are all hidden.
            words = entireString;
            SideTextView.setText("");
            ImageRelativeLayout.setVisibility(View.INVISIBLE);
            lessonTextView.setText(words.replace("\\r\\n", "\r\n"));
            if (note != null) note.hide();
            arrowImageView.setVisibility(View.INVISIBLE);
            arrowImageView2.setVisibility(View.INVISIBLE);
            arrowImageView3.setVisibility(View.INVISIBLE);
            arrowImageView4.setVisibility(View.INVISIBLE);
            boardPianoRelativeLayout.setVisibility(View.INVISIBLE);
        }
        // The increment leaves position one past the line now shown, which screenTouch and
        // backClick both depend on.
        position++;
    }

    private void drawArrow(String string, ImageView arrowView) {
        int multiple = 0;

        // Negative values and values above 100 select alternative arrow images
        int note = Integer.parseInt(string);
        // For example, "-45" becomes 45 with multiple 1 and "145" becomes 45 with multiple 2;
        // exactly 100 stays 100 with the default arrow. Subtracting 40 then measures keys from key
        // 40, which sits at baseLeftPadding.
        if (note < 0) {
            note *= -1;
            multiple = 1;
        } else if (note > 100) {
            note -= 100;
            multiple = 2;
        }
        note -= 40;

        // boardWidth / 27 is integer division before the round; a 1862 px board gives 68 px per
        // white key, and keys below 40 use 66 px.
        int baseLeftPadding, extraLeftPadding, noteSpacing = Math.round(boardWidth / 27);

        if (note < 0) {
            noteSpacing = Math.round(boardWidth / 28);
        }

        baseLeftPadding = (int) Math.round(screenWidth * 0.61);

        // A white key moves by its distance from key 40 in whiteKeys times the spacing. Any other
        // key takes the key one below it and adds 55% of a spacing, which puts it between two
        // white keys. For example, a white key three places after 40 at 68 px spacing sits 204 px
        // right of the base.
        if (Constants.whiteKeys.contains(note + 40)) {
            extraLeftPadding = (Constants.whiteKeys.indexOf(note + 40) -
                    Constants.whiteKeys.indexOf(40)) * noteSpacing;

        } else {
            extraLeftPadding = (Constants.whiteKeys.indexOf(note + 39) -
                    Constants.whiteKeys.indexOf(40)) * noteSpacing + (int) Math.round(noteSpacing * 0.55);
        }

        switch (multiple) {
            case 0:
                arrowView.setImageResource(R.drawable.lesson_arrow);
                break;
            case 1:
                arrowView.setImageResource(R.drawable.lesson_arrow2);
                break;
            case 2:
                arrowView.setImageResource(R.drawable.lesson_arrow3);
                // The third arrow image is nudged right by a hundredth of the board, for example
                // 18 px on a 1862 px board.
                extraLeftPadding = extraLeftPadding + Math.round(boardWidth / 100);
                break;
            default:
                break;
        }
        arrowView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Arrows sit at 83% of screen height, just above the board at 91%.
        lp.setMargins(baseLeftPadding + extraLeftPadding,
                (int) Math.round(screenHeight * 0.83), 0, 0);
        arrowView.setLayoutParams(lp);
    }

    public void screenTouch(View view) {
        // position equals Sentences.size() only after the last line has been shown, so the next
        // tap leaves for the level.
        if (touchable) {
            if (position < Sentences.size()) setText();
            else directToLevel();
        }
    }

    public void backClick(View view) {
        if (touchable) {
            // position is one past the shown line, so going back needs 2. For example, while index
            // 3 is shown position is 4; it becomes 2, and setText shows index 2 and sets position
            // to 3. On the first line position is 1, so nothing happens.
            if (position > 1) {
                position -= 2;
                setText();
            }
        }
    }

    public void skipClick(View view) {
    }

    private void directToLevel() {

        // Reached both after the last line and when the lesson text could not be loaded.
        Processes.navigateToLevel(NewNewLessonIntro.this, levelType, level);
    }

    private void setClock() {
        // Calendar.HOUR is on the 12-hour clock, 0 to 11, which fits the division by 12 below.
        int curHour = Calendar.getInstance().get(Calendar.HOUR);
        int curMin = Calendar.getInstance().get(Calendar.MINUTE);

        // New hands are added to the base layout on every call, placed at 1.427 times screen
        // width, inside the 1.9-times-wide base.
        RelativeLayout minuteHand = new RelativeLayout(activity);
        minuteHand.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                screenWidth / 250, (int) Math.round(screenHeight * 0.12));
        lp.setMargins((int) Math.round(screenWidth * 1.427),
                (int) Math.round(screenHeight * 0.37), 0, 0);
        baseRelativeLayout.addView(minuteHand, lp);

        RelativeLayout hourHand = new RelativeLayout(activity);
        hourHand.setBackgroundColor(Color.BLACK);
        lp = new RelativeLayout.LayoutParams(
                screenWidth / 150, (int) Math.round(screenHeight * 0.066));
        // The hour hand starts 0.054 lower and is 0.066 tall, so its bottom is at 0.37 + 0.054 +
        // 0.066 = 0.49 of screen height. That matches the minute hand's bottom at 0.37 + 0.12, so
        // both hands turn about one point.
        lp.setMargins((int) Math.round(screenWidth * 1.427),
                (int) Math.round(screenHeight * 0.37)
                        + (int) Math.round(screenHeight * 0.054), 0, 0);
        baseRelativeLayout.addView(hourHand, lp);

        // At 3:30 the hour hand turns (3 + 0.5) / 12 × 360 = 105 degrees and the minute hand 180
        // degrees.
        float currentDegreeHour = ((curHour + ((float) curMin / 60)) / 12) * 360;
        float currentDegreeMin = ((float) curMin / 60) * 360;

        // The pivot is the hand's horizontal centre at its bottom edge. With no duration set and
        // fill-after on, the hand turns straight to its angle and stays there.
        RotateAnimation rotateAni = new RotateAnimation(0, currentDegreeHour,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
        rotateAni.setFillAfter(true);
        hourHand.clearAnimation();
        hourHand.startAnimation(rotateAni);

        RotateAnimation rotateAni2 = new RotateAnimation(0, currentDegreeMin,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
        rotateAni2.setFillAfter(true);
        minuteHand.clearAnimation();
        minuteHand.startAnimation(rotateAni2);
    }
}
