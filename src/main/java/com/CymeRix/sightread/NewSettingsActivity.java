/*
 * Runs the settings screen, a two-column menu whose buttons slide the title panel off to the right
 * and slide one option panel in from the left, chosen by menuPos. The panels cover piano mode,
 * piano sound, pitch setup with a live detector and an on-screen keyboard, save export, import and
 * wipe, a heat map of missed keys, and an about page. Choices are read from and written to the
 * UserPrefs SharedPreferences file. The import and export code turns that file into a compact
 * substituted text line and back. Back navigation either returns from a panel to the menu, or
 * slides the menu out and finishes the activity.
 */
package com.CymeRix.sightread;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.DB.Key;
import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.CymeRix.shop.ShopActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewSettingsActivity extends Activity {

    /**
     * Length in milliseconds of every slide animation built here, including the replacement one
     * that end() builds.
     */
    private static final int animationDuration = 200;

    private TextView titleTextView;
    private TextView SideTextView;
    private TextView title2TextView;


    private RelativeLayout definitionsRelativeLayout;
    private RelativeLayout firstRunRelativeLayout;
    private RelativeLayout aboutRelativeLayout;

    private RelativeLayout soundRelativeLayout;
    private RelativeLayout modeRelativeLayout;
    private RelativeLayout setupRelativeLayout;
    private RelativeLayout clearRelativeLayout;

    private RelativeLayout heatMapRelativeLayout;

    private TextView soundTextView;
    private TextView modeTextView;
    private TextView setupTextView;
    private TextView clearTextView;
    private TextView heatMapTextView;
    private TextView definitionsTextView;
    private TextView aboutTextView;
    private TextView firstRunTextView;
    private RelativeLayout heatMapResetRelativeLayout;

    /**
     * Heat map keyboard container. It stays null until the heat map page is first opened, then is
     * reused and only toggled between visible and hidden.
     */
    private RelativeLayout heatBaseRelativeLayout;


    private RelativeLayout OptionsModeRelativeLayout;
    private RelativeLayout OptionsSoundRelativeLayout;
    private RelativeLayout OptionsSetupRelativeLayout;
    private RelativeLayout OptionsClearRelativeLayout;
    private RelativeLayout OptionsHeatRelativeLayout;
    private RelativeLayout OptionsDefinitionsRelativeLayout;
    private ScrollView OptionsAboutRelativeLayout;

    private RelativeLayout OptionsRelativeLayout;
    private RelativeLayout TitleBackgroundRelativeLayout;

    private TextView ModePhoneSelectionTextView;
    private ImageView ModePhoneSelectionImageView;
    private TextView ModeRealSelectionTextView;
    private ImageView ModeRealSelectionImageView;

    private TextView clearDetsTextView;
    private RelativeLayout expSaveDataButton;
    private RelativeLayout impSaveDataButton;
    private RelativeLayout clearDataButton;
    private TextView heatPianoTextView;
    private TextView heatBodyTextView;

    private TextView expSaveDataTextView;
    private TextView impSaveDataTextView;
    private TextView clearDataInnerTextView;

    private TextView aboutBodyTextView;
    private TextView aboutSubTitleTextView;

    private TextView SetupTextView;
    private TextView SetupDetsTextView;
    private SeekBar shiftSeekBar;
    private TextView shiftTextView;
    private RelativeLayout keyBaseRelativeLayout;

    /**
     * Display size in pixels, read once in onCreate. Every layout size, text size and slide
     * distance in this class derives from these two values.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * This instance, kept so that anonymous listeners can use it as a Context and call finish on
     * it.
     */
    private Activity activity;
    /**
     * Created in onCreate with SetupTextView. It is started when the setup page opens, or resumes
     * while open, and stopped when leaving that page and on every onPause.
     */
    private PitchDetector pitchDetector;

    /**
     * Built in onCreate from screenWidth. Right and left move the title panel out to, and back
     * from, the right edge; in and out move a panel from, and to, the left edge. All four keep
     * their end position through setFillAfter.
     */
    private TranslateAnimation slideLeftAnimation;
    private TranslateAnimation slideRightAnimation;
    private TranslateAnimation slideInAnimation;
    private TranslateAnimation slideOutAnimation;

    /**
     * Which page is showing: 0 for the menu, then 1 mode, 2 sound, 3 setup, 4 save management, 5
     * heat map, 6 definitions and 7 about, as mapped in setOptionsVisibility. Back handling and
     * onResume branch on it.
     */
    private int menuPos;

    /**
     * On-screen keyboard inside keyBaseRelativeLayout. It is disabled, so it only displays the
     * highlights driven by SetupTextView's text.
     */
    private WidePiano piano;
    /**
     * Sound rows in the order of Constants.pianoTypes. The list is null until checkPianoSounds
     * first builds the rows; after that the rows are only recoloured and given new listeners.
     */
    private ArrayList<TextView> soundsTextViews;

    private int clearPos;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_settings);

        activity = this;
        menuPos = 0;

        clearPos = 0;

        // Makes the hardware volume keys control STREAM_MUSIC while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Every view is looked up here, before any listener, layout or animation code below
        // touches it.
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        SideTextView = (TextView)findViewById(R.id.SideTextView);
        title2TextView = (TextView)findViewById(R.id.title2TextView);
        TitleBackgroundRelativeLayout = (RelativeLayout)findViewById(R.id.TitleBackgroundRelativeLayout);

        modeRelativeLayout = (RelativeLayout)findViewById(R.id.modeRelativeLayout);
        soundRelativeLayout = (RelativeLayout)findViewById(R.id.soundRelativeLayout);
        setupRelativeLayout = (RelativeLayout)findViewById(R.id.setupRelativeLayout);
        clearRelativeLayout = (RelativeLayout)findViewById(R.id.clearRelativeLayout);
        heatMapRelativeLayout = (RelativeLayout)findViewById(R.id.heatMapRelativeLayout);
        definitionsRelativeLayout = (RelativeLayout)findViewById(R.id.definitionsRelativeLayout);
        aboutRelativeLayout = (RelativeLayout)findViewById(R.id.aboutRelativeLayout);
        firstRunRelativeLayout = (RelativeLayout)findViewById(R.id.firstRunRelativeLayout);

        OptionsHeatRelativeLayout = (RelativeLayout) findViewById(R.id.OptionsHeatRelativeLayout);
        OptionsDefinitionsRelativeLayout = (RelativeLayout) findViewById(R.id.OptionsDefinitionsRelativeLayout);
        // The about panel is a ScrollView, so it is typed apart from the other option panels.
        OptionsAboutRelativeLayout = (ScrollView) findViewById(R.id.OptionsAboutRelativeLayout);


        OptionsRelativeLayout = (RelativeLayout)findViewById(R.id.OptionsRelativeLayout);
        OptionsModeRelativeLayout = (RelativeLayout)findViewById(R.id.OptionsModeRelativeLayout);
        OptionsSoundRelativeLayout = (RelativeLayout)findViewById(R.id.OptionsSoundRelativeLayout);
        OptionsSetupRelativeLayout = (RelativeLayout)findViewById(R.id.OptionsSetupRelativeLayout);
        OptionsClearRelativeLayout = (RelativeLayout)findViewById(R.id.OptionsClearRelativeLayout);

        modeTextView = (TextView)findViewById(R.id.modeTextView);
        soundTextView = (TextView)findViewById(R.id.soundTextView);
        setupTextView = (TextView)findViewById(R.id.setupTextView);
        clearTextView = (TextView)findViewById(R.id.clearTextView);
        heatMapTextView = (TextView)findViewById(R.id.heatMapTextView);
        definitionsTextView = (TextView)findViewById(R.id.definitionsTextView);
        aboutTextView = (TextView)findViewById(R.id.aboutTextView);
        firstRunTextView = (TextView)findViewById(R.id.firstRunTextView);
        heatPianoTextView = (TextView)findViewById(R.id.heatPianoTextView);
        heatBodyTextView = (TextView)findViewById(R.id.heatBodyTextView);
        heatMapResetRelativeLayout = (RelativeLayout) findViewById(R.id.heatMapResetRelativeLayout);

        ModePhoneSelectionTextView = (TextView)findViewById(R.id.ModePhoneSelectionTextView);
        ModeRealSelectionTextView = (TextView)findViewById(R.id.ModeRealSelectionTextView);
        ModePhoneSelectionImageView = (ImageView) findViewById(R.id.ModePhoneSelectionImageView);
        ModeRealSelectionImageView = (ImageView) findViewById(R.id.ModeRealSelectionImageView);

        clearDetsTextView = (TextView)findViewById(R.id.ClearDetsTextView);
        expSaveDataButton = (RelativeLayout)findViewById(R.id.ExpSaveDataButton);
        impSaveDataButton = (RelativeLayout)findViewById(R.id.ImpSaveDataButton);
        clearDataButton = (RelativeLayout)findViewById(R.id.ClearDataButton);

        expSaveDataTextView = (TextView)findViewById(R.id.ExpSaveDataTextView);
        impSaveDataTextView = (TextView)findViewById(R.id.ImpSaveDataTextView);
        clearDataInnerTextView = (TextView)findViewById(R.id.ClearDataInnerTextView);

        aboutBodyTextView = (TextView)findViewById(R.id.aboutBodyTextView);
        aboutSubTitleTextView = (TextView)findViewById(R.id.aboutSubTitleTextView);

        SetupTextView = (TextView) findViewById(R.id.SetupTextView);
        keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
        SetupDetsTextView = (TextView)findViewById(R.id.SetupDetsTextView);
        shiftTextView = (TextView)findViewById(R.id.shiftTextView);
        shiftSeekBar = (SeekBar)findViewById(R.id.shiftSeekBar);
        shiftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Progress maps to a correction in half steps, offset by 1.5. Progress 0 gives
                // -1.5, progress 3 gives 0 and progress 5 gives +1.0. Positive values get an
                // explicit plus sign, so the label reads " +1.0".
                float shiftInt = ((float)progressValue / 2) - 1.5f;
                String shiftString = "";

                if (shiftInt > 0) {
                    shiftString = " +" + shiftInt;
                }
                else if (shiftInt == 0) {
                    shiftString = " 0";
                }
                else {
                    shiftString = " " + shiftInt;
                }

                shiftTextView.setText(shiftString);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The same mapping is recomputed once the finger lifts. This way the toast, the
                // saved pitchOffset and the detector update happen once per drag, not on every
                // progress step.
                float shiftInt = ((float)seekBar.getProgress() / 2) - 1.5f;
                String shiftString = " " + shiftInt;
                if (shiftInt > 0) {
                    shiftString = " +" + shiftInt;
                }
                else if (shiftInt == 0) {
                    shiftString = " 0";
                    // Zero gets its own toast marked as the default. The check that follows stops
                    // a second toast for zero.
                    Toast.makeText(activity, "Pitch correction set to:" + shiftString + " (Default)", Toast.LENGTH_SHORT).show();
                }
                if (shiftInt != 0) {
                    Toast.makeText(activity, "Pitch correction set to:" + shiftString, Toast.LENGTH_SHORT).show();
                }

                // Saved under pitchOffset in UserPrefs. setup_click reads this key back to
                // position the bar, so both places must keep the progress/2 - 1.5 mapping in step.
                SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat("pitchOffset", shiftInt);
                editor.commit();
                // The detector is told to refresh only after commit has written the new value.
                pitchDetector.updateShiftPos();
            }
        });

        // The metrics must be read before the animations and setLayouts below, which size
        // everything from screenWidth and screenHeight.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        // The detector and the keyboard both receive SetupTextView. The watcher below turns that
        // view's text into key highlights.
        pitchDetector = new PitchDetector(SetupTextView, activity);
        piano = new WidePiano(activity, keyBaseRelativeLayout, SetupTextView, 1);
        piano.setEnabled(false);

        SetupTextView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String line =  s.toString();
                // Non-empty text is parsed as a whole key number. Old highlights are removed
                // before that key is highlighted. Empty text only clears the highlights.
                if (line.length() > 0) {
                    int noteNum = Integer.parseInt(line);
                    piano.RemoveHighlights();
                    piano.HighlightKey(noteNum);
                } else {
                    piano.RemoveHighlights();

                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {}
        });

        // Moves the title panel from its place to one screen width right, which takes it off
        // screen.
        slideRightAnimation = new TranslateAnimation(0, screenWidth, 0, 0);
        slideRightAnimation.setDuration(animationDuration);
        slideRightAnimation.setInterpolator(new AccelerateInterpolator());
        slideRightAnimation.setFillAfter(true);

        // Reverse of the slide to the right: brings the title panel back from the right edge.
        slideLeftAnimation = new TranslateAnimation(screenWidth, 0, 0, 0);
        slideLeftAnimation.setDuration(animationDuration);
        slideLeftAnimation.setInterpolator(new AccelerateInterpolator());
        slideLeftAnimation.setFillAfter(true);

        // Brings a panel in from one screen width to the left.
        slideInAnimation = new TranslateAnimation(-1 * screenWidth, 0, 0, 0);
        slideInAnimation.setDuration(animationDuration);
        slideInAnimation.setFillAfter(true);
        slideInAnimation.setInterpolator(new AccelerateInterpolator());

        slideOutAnimation = new TranslateAnimation(0, -1 * screenWidth, 0, 0);
        slideOutAnimation.setDuration(animationDuration);
        slideOutAnimation.setInterpolator(new AccelerateInterpolator());
        slideOutAnimation.setFillAfter(true);
        // When a panel finishes sliding out, setOptionsVisibility runs with menuPos already reset
        // to 0 by goBack. As a result, every option panel is hidden after the slide rather than
        // before it.
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setOptionsVisibility();
            }
        });


        // Layouts are applied before the title slides in from the left. setLayouts ends by hiding
        // all option panels, because menuPos is still 0.
        setLayouts();
        TitleBackgroundRelativeLayout.clearAnimation();
        TitleBackgroundRelativeLayout.startAnimation(slideInAnimation);

        // Builds the version line. If the package lookup throws, a toast shows the error and the
        // replacement stays empty, so the placeholder is removed rather than filled.
        String replacement = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            replacement += "Version: " + pInfo.versionName + "\r\n";
        } catch (Exception e) {
            Toast.makeText(activity, "Error: " + e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }

        // Replace the version tag in the About text


        String aboutBody = aboutBodyTextView.getText().toString();
        // String.replace substitutes every occurrence of the placeholder, not only the first.
        aboutBodyTextView.setText(aboutBody.replace("##.##", replacement));

    }

    protected void onStart() {
        super.onStart();
    }

    private void setLayouts() {
        // One sixteenth of the screen height is the base unit for margins and text sizes. A
        // 1080-pixel-high screen gives 67, so the menu buttons sit 268, 469, 670 and 871 pixels
        // down (4, 7, 10 and 13 units).
        int vertPadding = screenHeight / 16;

        // One params object is set on both the options container and the title panel, so the two
        // overlap exactly and slide over each other. drawHeatPiano later reads this width and its
        // side margins.
        RelativeLayout.LayoutParams ModeSelectionParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        ModeSelectionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ModeSelectionParams.setMargins(vertPadding/2, vertPadding/2, vertPadding/2, vertPadding/2);
        OptionsRelativeLayout.setLayoutParams(ModeSelectionParams);
        TitleBackgroundRelativeLayout.setLayoutParams(ModeSelectionParams);

        // Left
        RelativeLayout.LayoutParams sideParams = new RelativeLayout.LayoutParams((screenWidth/2)-vertPadding, screenHeight-vertPadding);
        sideParams.setMargins(vertPadding/2, 0, vertPadding/2, 0);
        SideTextView.setLayoutParams(sideParams);
        SideTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        // Titles
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.setMargins(0, vertPadding, 0, 0);
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);
        titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        title2TextView.setLayoutParams(titleParams);
        title2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);
        title2TextView.setPaintFlags(title2TextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Buttons
        RelativeLayout.LayoutParams soundParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        soundParams.setMargins(0, vertPadding*4, 0, 0);
        soundRelativeLayout.setLayoutParams(soundParams);
        soundTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        RelativeLayout.LayoutParams modeParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        modeParams.setMargins(0, vertPadding*7, 0, 0);
        modeRelativeLayout.setLayoutParams(modeParams);
        modeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        RelativeLayout.LayoutParams setupParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setupParams.setMargins(0, vertPadding*10, 0, 0);
        setupRelativeLayout.setLayoutParams(setupParams);
        setupTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        RelativeLayout.LayoutParams clearTitleParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        clearTitleParams.setMargins(0, vertPadding*13, 0, 0);
        clearRelativeLayout.setLayoutParams(clearTitleParams);
        clearTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);


        // Right column: aligned to the parent's right edge, with the same 4, 7, 10 and 13 unit
        // spacing as the left column.
        RelativeLayout.LayoutParams heatMapParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        heatMapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        heatMapParams.setMargins(0, vertPadding*4, 0, 0);
        heatMapRelativeLayout.setLayoutParams(heatMapParams);
        heatMapTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);
        // The heat map caption uses half the base text size.
        heatPianoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding/2);

        RelativeLayout.LayoutParams heatParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight/2);
        heatParams.setMargins(0, vertPadding, 0, 0);
        heatBodyTextView.setLayoutParams(heatParams);
        heatBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        aboutSubTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);
        aboutBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) Math.round(vertPadding*0.85));

        RelativeLayout.LayoutParams definitionsParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        definitionsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        definitionsParams.setMargins(0, vertPadding*7, 0, 0);
        definitionsRelativeLayout.setLayoutParams(definitionsParams);
        definitionsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        RelativeLayout.LayoutParams firstRunParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        firstRunParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        firstRunParams.setMargins(0, vertPadding*10, 0, 0);
        firstRunRelativeLayout.setLayoutParams(firstRunParams);
        firstRunTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        RelativeLayout.LayoutParams aboutParams = new RelativeLayout.LayoutParams(screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        aboutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        aboutParams.setMargins(0, vertPadding*13, 0, 0);
        aboutRelativeLayout.setLayoutParams(aboutParams);
        aboutTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        // The save management text spans the full width and starts one fifth of the height down,
        // centred horizontally.
        RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        clearParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        clearParams.setMargins(0, screenHeight/5, 0, 0);
        clearDetsTextView.setLayoutParams(clearParams);
        clearDetsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);
        clearDetsTextView.setGravity(Gravity.CENTER_HORIZONTAL);



        // Options
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams((screenWidth/2)-vertPadding, screenHeight);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        OptionsModeRelativeLayout.setLayoutParams(rightParams);
        OptionsSoundRelativeLayout.setLayoutParams(rightParams);

        // The setup and heat map panels fill nearly the whole screen, inset by one unit on every
        // side. They share one params object.
        RelativeLayout.LayoutParams pianoParams = new RelativeLayout.LayoutParams(screenWidth-vertPadding, screenHeight-vertPadding);
        pianoParams.setMargins(vertPadding, vertPadding, vertPadding, vertPadding);
        OptionsSetupRelativeLayout.setLayoutParams(pianoParams);
        OptionsHeatRelativeLayout.setLayoutParams(pianoParams);


        // Choose piano
        RelativeLayout.LayoutParams mpstParams = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/5);
        mpstParams.setMargins(0, screenHeight/5, screenWidth/20, 0);
        ModePhoneSelectionTextView.setLayoutParams(mpstParams);
        ModePhoneSelectionTextView.setGravity(Gravity.CENTER_VERTICAL);
        ModePhoneSelectionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);
        ModePhoneSelectionTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on ACTION_DOWN, so the choice registers as soon as the finger touches.
                // Returning false leaves the event to other handlers.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ModePhoneClick(v);
                }
                return false;
            }
        });

        RelativeLayout.LayoutParams mpsiParams = new RelativeLayout.LayoutParams(screenWidth/5, screenHeight/6);
        // screenHeight/4.6 is rounded to whole pixels, so a 1080 screen gives 234.8, which becomes
        // 235.
        mpsiParams.setMargins(0, (int) Math.round(screenHeight/4.6), screenWidth/30, 0);
        mpsiParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ModePhoneSelectionImageView.setLayoutParams(mpsiParams);

        // Choose real
        RelativeLayout.LayoutParams mrstParams = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/5);
        mrstParams.setMargins(0, 0, screenWidth/20, screenHeight/5);
        mrstParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ModeRealSelectionTextView.setLayoutParams(mrstParams);
        ModeRealSelectionTextView.setGravity(Gravity.CENTER_VERTICAL);
        ModeRealSelectionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);
        ModeRealSelectionTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ModeRealClick(v);
                }
                return false;
            }
        });

        RelativeLayout.LayoutParams mrsiParams = new RelativeLayout.LayoutParams(screenWidth/4, screenHeight/5);
        mrsiParams.setMargins(0, 0, 0, screenHeight/5);
        mrsiParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mrsiParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ModeRealSelectionImageView.setLayoutParams(mrsiParams);


        // Save Data
        RelativeLayout.LayoutParams expDataParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight/10);
        expDataParams.setMargins(0, screenHeight/2, 0, 0);
        expSaveDataButton.setLayoutParams(expDataParams);
        expSaveDataTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        RelativeLayout.LayoutParams impDataParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight/10);
        impDataParams.setMargins(0, screenHeight/2+screenHeight/8, 0, 0);
        impSaveDataButton.setLayoutParams(impDataParams);
        impSaveDataTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

        RelativeLayout.LayoutParams clearDataParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight/10);
        clearDataParams.setMargins(0, screenHeight/2+screenHeight/4, 0, 0);
        clearDataButton.setLayoutParams(clearDataParams);
        clearDataInnerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);


        //Piano Setup
        RelativeLayout.LayoutParams psTP = new RelativeLayout.LayoutParams(screenWidth, screenHeight/2);
        SetupDetsTextView.setLayoutParams(psTP);
        SetupDetsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight/20);

        // On the first call menuPos is 0, so this hides every option panel.
        setOptionsVisibility();

    }

    /**
     * Hides all seven panels and makes them non-clickable, then shows and enables only the one
     * matching menuPos. A menuPos of 0, or any value outside 1 to 7, leaves all of them hidden.
     */
    private void setOptionsVisibility() {
        OptionsModeRelativeLayout.setVisibility(View.INVISIBLE);
        OptionsSoundRelativeLayout.setVisibility(View.INVISIBLE);
        OptionsSetupRelativeLayout.setVisibility(View.INVISIBLE);
        OptionsClearRelativeLayout.setVisibility(View.INVISIBLE);
        OptionsHeatRelativeLayout.setVisibility(View.INVISIBLE);
        OptionsDefinitionsRelativeLayout.setVisibility(View.INVISIBLE);
        OptionsAboutRelativeLayout.setVisibility(View.INVISIBLE);
        OptionsModeRelativeLayout.setClickable(false);
        OptionsSoundRelativeLayout.setClickable(false);
        OptionsSetupRelativeLayout.setClickable(false);
        OptionsClearRelativeLayout.setClickable(false);
        OptionsHeatRelativeLayout.setClickable(false);
        OptionsDefinitionsRelativeLayout.setClickable(false);
        OptionsAboutRelativeLayout.setClickable(false);

        switch (menuPos) {
            case 1:
                OptionsModeRelativeLayout.setVisibility(View.VISIBLE);
                OptionsModeRelativeLayout.setClickable(true);
                break;
            case 2:
                OptionsSoundRelativeLayout.setVisibility(View.VISIBLE);
                OptionsSoundRelativeLayout.setClickable(true);
                break;
            case 3:
                OptionsSetupRelativeLayout.setVisibility(View.VISIBLE);
                OptionsSetupRelativeLayout.setClickable(true);
                break;
            case 4:
                OptionsClearRelativeLayout.setVisibility(View.VISIBLE);
                OptionsClearRelativeLayout.setClickable(true);
                break;
            case 5:
                OptionsHeatRelativeLayout.setVisibility(View.VISIBLE);
                OptionsHeatRelativeLayout.setClickable(true);
                break;
            case 6:
                OptionsDefinitionsRelativeLayout.setVisibility(View.VISIBLE);
                OptionsDefinitionsRelativeLayout.setClickable(true);
                break;
            case 7:
                OptionsAboutRelativeLayout.setVisibility(View.VISIBLE);
                OptionsAboutRelativeLayout.setClickable(true);
                break;
        }
    }

    /**
     * Opens the mode page. The panel is made visible first, then the title slides off to the right
     * while the options slide in from the left.
     */
    public void mode_click(View v) {
        menuPos = 1;

        setOptionsVisibility();

        TitleBackgroundRelativeLayout.clearAnimation();
        TitleBackgroundRelativeLayout.startAnimation(slideRightAnimation);


        OptionsRelativeLayout.clearAnimation();
        OptionsRelativeLayout.startAnimation(slideInAnimation);

        title2TextView.setText("Piano Mode");
        SideTextView.setText("Select how you would like to interact with this app. Either by playing on a real piano with your phone in fron of you or by using an on screen piano.");

        // Marks the stored mode. "Piano" selects the real-piano row; a missing preference or any
        // other value selects the on-screen row.
        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        String pianoMode = settings.getString("PianoMode", null);

        if ("Piano".equals(pianoMode)) {
            ModeRealSelectionTextView.setBackgroundResource(R.drawable.blue_border);
        }
        else {
            ModePhoneSelectionTextView.setBackgroundResource(R.drawable.blue_border);
        }
    }

    public void sound_click(View v) {
        menuPos = 2;

        setOptionsVisibility();

        TitleBackgroundRelativeLayout.clearAnimation();
        TitleBackgroundRelativeLayout.startAnimation(slideRightAnimation);

        title2TextView.setText("Piano Sound");
        SideTextView.setText("If you've unlocked different piano sounds you can select them here.");

        OptionsRelativeLayout.clearAnimation();
        OptionsRelativeLayout.startAnimation(slideInAnimation);

        // Makes sure the sound rows exist and that their colours and click actions match the
        // current unlocks before the selection is marked.
        checkPianoSounds();

        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        // PianoSound is 1-based and defaults to 1. The child at index PianoSound-1 gets the border
        // and every other TextView child loses its background. The match therefore depends on the
        // rows being the panel's first children, in pianoTypes order.
        int mode = settings.getInt("PianoSound", 1);

        for (int j = 0; j < OptionsSoundRelativeLayout.getChildCount(); j++){
            View child = OptionsSoundRelativeLayout.getChildAt(j);
            if (child != null){

                if (child instanceof TextView) {
                    if (j == mode - 1) {
                        child.setBackgroundResource(R.drawable.blue_border);
                    }
                    else {
                        child.setBackgroundResource(0);
                    }
                }
            }
        }



    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPianoSounds();
        if (menuPos == 3) {
            pitchDetector.start();
        }

    }

    /**
     * The first call builds one row per Constants.pianoTypes entry and adds it to the sound panel.
     * Later calls reuse the cached rows and only reset their colour and click listener. Entry 0 is
     * always unlocked; each other entry reads a boolean preference named by column 1 of that
     * entry.
     */
    private void checkPianoSounds() {
        if (soundsTextViews == null) {
            soundsTextViews = new ArrayList<TextView>();

            int vertPadding = screenHeight / 16;

            int totInstruments = Constants.pianoTypes.length;

            SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);

            for (int i = 0; i < totInstruments; i++) {
                boolean unlocked = true;
                if (i > 0) {
                    unlocked = settings.getBoolean(Constants.pianoTypes[i][1], false);
                }
                TextView soundTextyView = new TextView(activity);

                soundTextyView.setText("" + Constants.pianoTypes[i][0]);
                soundTextyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, vertPadding);

                if (unlocked) {
                    soundTextyView.setTextColor(Color.WHITE);
                } else {
                    soundTextyView.setTextColor(Color.DKGRAY);
                }

                soundTextyView.setGravity(Gravity.CENTER);

                // Each row is half the screen wide and screenHeight/count tall. Its top is
                // (screenHeight/(count+2))*(i+1) plus half a unit. With 7 entries on a 1080 screen
                // the step is 120 and half a unit is 33, so row 0 starts at 153 and row 2 at 393.
                RelativeLayout.LayoutParams soundParams = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/totInstruments);
                soundParams.setMargins(0, ((screenHeight/(totInstruments+2))*(i+1))+(vertPadding / 2), screenWidth / 20, 0);

                // add button to the layout
                OptionsSoundRelativeLayout.addView(soundTextyView, soundParams);

                // k is the 1-based sound id stored in PianoSound and passed to SoundManager. It is
                // final so the listener can capture it.
                final int k = i + 1;
                if (unlocked) {
                    soundTextyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Plays a preview with this sound and clears the border from every
                            // TextView child. It then marks this row, runs the press animation,
                            // and saves and applies the choice.
                            SoundManager.getInstance().playNote(40, k);
                            for (int j = 0; j < OptionsSoundRelativeLayout.getChildCount(); j++) {
                                View child = OptionsSoundRelativeLayout.getChildAt(j);
                                if (child != null) {

                                    if (child instanceof TextView) {
                                        child.setBackgroundResource(0);
                                    }
                                }
                            }
                            v.setBackgroundResource(R.drawable.blue_border);

                            AnimationUtils animationUtils = new AnimationUtils();
                            Animation animation = animationUtils.loadAnimation(activity, R.anim.press_animtion);
                            v.clearAnimation();
                            v.startAnimation(animation);

                            // Uses the settings object captured from the enclosing call. commit
                            // writes synchronously before SoundManager switches the instrument.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("PianoSound", k);
                            editor.commit();

                            SoundManager.setInstrument(k);
                        }
                    });
                } else {
                    // Locked rows still play a preview, then open the shop with the entry's
                    // preference key passed as the shopItem extra.
                    soundTextyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoundManager.getInstance().playNote(40, k);
                            Intent i = new Intent(activity, ShopActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.putExtra("shopItem", Constants.pianoTypes[k - 1][1]);
                            startActivity(i);
                        }
                    });
                }


                soundsTextViews.add(soundTextyView);

            }

        }
        else {
            // The rows already exist, so only their colours and listeners are replaced. Index i
            // into soundsTextViews matches entry i because the first pass added the rows in that
            // order.
            int totInstruments = Constants.pianoTypes.length;

            SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);

            for (int i = 0; i < totInstruments; i++) {
                boolean unlocked = true;
                if (i > 0) {
                    unlocked = settings.getBoolean(Constants.pianoTypes[i][1], false);
                }
                TextView curTextView = soundsTextViews.get(i);

                final int k = i + 1;
                if (unlocked) {
                    curTextView.setTextColor(Color.WHITE);
                    curTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoundManager.getInstance().playNote(40, k);
                            for (int j = 0; j < OptionsSoundRelativeLayout.getChildCount(); j++){
                                View child = OptionsSoundRelativeLayout.getChildAt(j);
                                if (child != null){

                                    if (child instanceof TextView) {
                                        child.setBackgroundResource(0);
                                    }
                                }
                            }
                            v.setBackgroundResource(R.drawable.blue_border);

                            AnimationUtils animationUtils = new AnimationUtils();
                            Animation animation = animationUtils.loadAnimation(activity, R.anim.press_animtion);
                            v.clearAnimation();
                            v.startAnimation(animation);

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("PianoSound", k);
                            editor.commit();

                            SoundManager.setInstrument(k);
                        }
                    });
                } else {
                    curTextView.setTextColor(Color.DKGRAY);
                    curTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoundManager.getInstance().playNote(40, k);
                            Intent i = new Intent(activity, ShopActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.putExtra("shopItem", Constants.pianoTypes[k - 1][1]);
                            startActivity(i);
                        }
                    });
                }

            }
        }
    }

    public void setup_click(View v) {
        menuPos = 3;

        setOptionsVisibility();
        SideTextView.setText("");

        TitleBackgroundRelativeLayout.clearAnimation();
        TitleBackgroundRelativeLayout.startAnimation(slideRightAnimation);

        title2TextView.setText("Piano Setup");

        OptionsRelativeLayout.clearAnimation();
        OptionsRelativeLayout.startAnimation(slideInAnimation);

        // The detector runs only while this page is up; goBack and onPause stop it.
        pitchDetector.start();
        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        float shiftPos = settings.getFloat("pitchOffset", 0f);

        // Inverse of the seek bar mapping: a stored 0.5 becomes round(2.0*2) = 4 and a stored 0
        // becomes 3. The explicit label below covers the case where the progress did not change,
        // so onProgressChanged did not fire.
        shiftSeekBar.setProgress(Math.round((shiftPos+1.5f) * 2));
        String shiftString = " " + shiftPos;
        if (shiftPos > 0) {
            shiftString = " +" + shiftPos;
        }
        else if (shiftPos == 0) {
            shiftString = " 0";
        }
        shiftTextView.setText(shiftString);
    }

    public void clear_click(View v) {
        menuPos = 4;
        setOptionsVisibility();

        clearPos = 0;

        TitleBackgroundRelativeLayout.clearAnimation();
        TitleBackgroundRelativeLayout.startAnimation(slideRightAnimation);

        title2TextView.setText("Save Management");
        SideTextView.setText("");
        clearDetsTextView.setText("Here you can import, export or completly clear your save data.");

        OptionsRelativeLayout.clearAnimation();
        OptionsRelativeLayout.startAnimation(slideInAnimation);
    }

    public void heatMap_click(View v) {
        menuPos = 5;

        setOptionsVisibility();

        TitleBackgroundRelativeLayout.clearAnimation();
        TitleBackgroundRelativeLayout.startAnimation(slideRightAnimation);

        title2TextView.setText("Heat Map");
        SideTextView.setText("");
        clearDetsTextView.setText("");

        OptionsRelativeLayout.clearAnimation();
        OptionsRelativeLayout.startAnimation(slideInAnimation);

        // The heat keyboard is built only once. Later visits just unhide it, so the miss counts
        // shown are those read when it was first drawn. HeatResetClick restarts the activity to
        // rebuild it.
        if (heatBaseRelativeLayout == null) {
            drawHeatPiano();
        }
        else {
            heatBaseRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws a 23-key keyboard along the bottom of the options container. Each key is tinted by how
     * often it was missed, relative to the most-missed key.
     */
    private void drawHeatPiano() {
        // whiteKeys lists the white key numbers from left to right. At the same index, blackKeys
        // holds the black key to the right of that white key, with -1 where there is none. The
        // black key loop skips every -1 slot.
        int[] whiteKeys = new int[]{ 21, 23, 25, 27, 28, 30, 32, 33, 35, 37, 39, 40, 42, 44, 45, 47, 49, 51, 52, 54, 56, 57, 59 };
        int[]  blackKeys = new int[] {22, 24, 26, -1, 29, 31, -1, 34, 36, 38, -1, 41, 43, -1, 46, 48, 50, -1, 53, 55, -1, 58, 60};

        SQLiteHelper db = SQLiteHelper.getInstance(activity.getApplicationContext());
        // Collects the totals into two parallel lists, with a key number and its misses at the
        // same index, and tracks the highest miss count. maxWrong is positive whenever any key has
        // misses, so the divisions by it run only when it is nonzero.
        List<Key> list = db.getTotals();

        int maxWrong = 0;
        ArrayList<Integer> keyMisses = new ArrayList<Integer>();
        ArrayList<Integer> keyNumMisses = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++) {
            Key keyKey = list.get(i);
            int keyNum = keyKey.getKeyNum();
            int misses = keyKey.getMisses();
            keyNumMisses.add(keyNum);
            keyMisses.add(misses);
            if (maxWrong < misses)
            {
                maxWrong = misses;
            }

        }

        int numOfKeys = whiteKeys.length;
        RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams)OptionsRelativeLayout.getLayoutParams();
        // Usable width is the container width minus the side margins set in setLayouts. On a
        // 1920x1080 screen this is 1920 - 66 = 1854, giving a keyWidth of 1854/23 = 80 and a
        // keyHeight of 320.
        int totWidth = parentParams.width  - (parentParams.leftMargin + parentParams.rightMargin);
        int keyWidth = totWidth / numOfKeys;
        int keyHeight = keyWidth * 4;

        heatBaseRelativeLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams heatBaseLayoutParams = new RelativeLayout.LayoutParams(totWidth, keyHeight);
        heatBaseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The container is added to OptionsRelativeLayout and pinned to its bottom, not placed
        // inside the heat panel. That is why goBack hides it explicitly.
        OptionsRelativeLayout.addView(heatBaseRelativeLayout, heatBaseLayoutParams);

        for (int i = 0; i < numOfKeys; i++) {

            int keyNum = whiteKeys[i];

            int misses = 0;
            // Keys with no record keep 0 misses and get the plain key drawable.
            int pos = keyNumMisses.indexOf(keyNum);
            if (pos > -1)
            {
                misses = keyMisses.get(pos);
            }
            RelativeLayout keyLayout = new RelativeLayout(activity);
            if (misses > 0) {
                // White keys fade from white at the top to a red-tinted bottom. The bottom
                // colour's green and blue are 255*(1 - misses/maxWrong). With 3 misses against a
                // maximum of 6 this gives 128; the most-missed key gets 0, a solid (227,0,0).
                float divider = 1f - ((float) misses / (float)maxWrong);
                int otherColours = Math.round(255f * divider);
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.argb(255,255,255,255), Color.argb(255,227,otherColours,otherColours)} );
                gd.setCornerRadius(5f);
                gd.setStroke(2, Color.BLACK);
                // setBackground needs API 16; older versions fall back to setBackgroundDrawable.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    keyLayout.setBackground(gd);
                }
                else
                {
                    keyLayout.setBackgroundDrawable(gd);
                }
            }
            else {
                keyLayout.setBackgroundResource(R.drawable.button_white_key);
            }
            RelativeLayout.LayoutParams keyParams = new RelativeLayout.LayoutParams(keyWidth, keyHeight);
            // White keys sit side by side from the left, at i*keyWidth.
            keyParams.setMargins(i*keyWidth, 0, 0, 0);
            keyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            heatBaseRelativeLayout.addView(keyLayout, keyParams);
        }

        int blackCount = 0;
        boolean three = true; // alternate flag to add three or two black keys
        // blackCount walks a group of three black keys, then a group of two. When it overruns a
        // group, i is advanced past the gap. Traced: i = 0, 1, 2 give 22, 24, 26. At i = 3 the
        // count reaches 4, so i becomes 4 (29), and i = 5 gives 31. At i = 6 the count reaches 3,
        // so i becomes 7 (34). Slots 3, 6, 10, 13, 17 and 20 are all skipped, and the last key
        // drawn is i = 22 (60).
        for (int i = 0; i < numOfKeys; i++) {
            // check black keys
            blackCount++;
            if (three) { // check 3 keys
                if (blackCount > 3) {
                    blackCount = 1;
                    three = false;
                    i++; // skip the gap with no black key
                }
            }
            else { // check 2 keys
                if (blackCount > 2) {
                    blackCount = 1;
                    three = true;
                    i++; // skip the gap with no black key
                }
            }

            int misses = 0;
            int pos = keyNumMisses.indexOf(blackKeys[i]);
            if (pos > -1)
            {
                misses = keyMisses.get(pos);
            }
            RelativeLayout keyLayout = new RelativeLayout(activity);
            if (misses > 0) {
                // Black keys get redder with more misses. The lower two colour stops have a red of
                // 227*misses/maxWrong: 3 of 6 gives round(113.5) = 114, and the most-missed key
                // gets 227. The top stop stays black.
                float divider = (float) misses / (float)maxWrong;
                int otherColours = Math.round(227f * divider);
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.argb(255,0,0,0), Color.argb(255,otherColours,0,0), Color.argb(255,otherColours,0,0)} );
                gd.setCornerRadius(5f);
                gd.setStroke(2, Color.BLACK);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    keyLayout.setBackground(gd);
                }
                else
                {
                    keyLayout.setBackgroundDrawable(gd);
                }
            }
            else {
                keyLayout.setBackgroundResource(R.drawable.button_black_key);
            }
            // Black keys are half a white key wide and 65% as tall. A left margin of i*keyWidth +
            // 0.75*keyWidth centres them on the line between white keys i and i+1. The 35% bottom
            // margin lifts them to the top of the keyboard. With keyWidth 80, each is 40 wide with
            // its left edge at 80i + 60.
            RelativeLayout.LayoutParams keyParams = new RelativeLayout.LayoutParams((keyWidth / 2), (int)Math.round(keyHeight * 0.65));
            keyParams.setMargins((i*keyWidth) + (int)Math.round(keyWidth*0.75), 0, 0, (int)Math.round(keyHeight*0.35));
            keyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            heatBaseRelativeLayout.addView(keyLayout, keyParams);
        }

    }

    /**
     * Opens the dictionary screen instead of a panel, so menuPos is left as it was.
     */
    public void definitions_click(View v) {
        Intent i = new Intent(this, DictionaryActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    /**
     * Finishes this screen and clears HadFirstRun, then relaunches the app's launch activity with
     * CLEAR_TOP. commit is synchronous, so the flag is stored before the relaunch.
     */
    public void firstRun_click(View v) {
        activity.finish();

        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("HadFirstRun", false);
        editor.commit();

        Intent i = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( activity.getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    /**
     * Opens the about page with the same panel-swap steps as the other pages, clearing the side
     * and save management texts.
     */
    public void about_click(View v) {
        menuPos = 7;

        setOptionsVisibility();

        TitleBackgroundRelativeLayout.clearAnimation();
        TitleBackgroundRelativeLayout.startAnimation(slideRightAnimation);

        title2TextView.setText("About");
        SideTextView.setText("");
        clearDetsTextView.setText("");

        OptionsRelativeLayout.clearAnimation();
        OptionsRelativeLayout.startAnimation(slideInAnimation);
    }

    /**
     * Selects the on-screen piano: animates its image, moves the border to its row and saves
     * PianoMode as "Screen".
     */
    public void ModePhoneClick(View v) {
        AnimationUtils animationUtils = new AnimationUtils();
        Animation animation = animationUtils.loadAnimation(activity, R.anim.press_animtion);
        ModePhoneSelectionImageView.clearAnimation();
        ModePhoneSelectionImageView.startAnimation(animation);

        // Moving the border by hand keeps exactly one mode row marked, whichever was marked
        // before.
        ModePhoneSelectionTextView.setBackgroundResource(R.drawable.blue_border);
        ModeRealSelectionTextView.setBackgroundResource(0);


        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PianoMode", "Screen");
        editor.commit();
    }

    public void ModeRealClick(View v) {

        // On API levels above 21, asks for RECORD_AUDIO if it is not yet granted, with request
        // code 1. The request is asynchronous, and the mode below is saved at once whether or not
        // the permission is granted.
        if (android.os.Build.VERSION.SDK_INT > 21) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        1);
            }
        }

        AnimationUtils animationUtils = new AnimationUtils();
        Animation animation = animationUtils.loadAnimation(activity, R.anim.press_animtion);
        ModeRealSelectionImageView.clearAnimation();
        ModeRealSelectionImageView.startAnimation(animation);

        ModeRealSelectionTextView.setBackgroundResource(R.drawable.blue_border);
        ModePhoneSelectionTextView.setBackgroundResource(0);
        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PianoMode", "Piano");
        editor.commit();
    }

    /**
     * Back from a panel returns to the menu; back from the menu slides the screen out and
     * finishes.
     */
    public void onBackPressed() {
        if (menuPos > 0) {
            goBack(null);

        }
        else {
            end();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key the same way as onBackPressed and consumes it by returning true.
        // Other keys fall through to the default handling.
        boolean retVal = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuPos > 0) {
                goBack(null);

            }
            else {
                end();
            }
        }
        else {
            retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }

    /**
     * Builds a fresh slide-out animation whose end listener finishes the activity, replacing the
     * field that goBack uses. It then plays that animation on the title panel.
     */
    private void end() {
        slideOutAnimation = new TranslateAnimation(0, -1 * screenWidth, 0, 0);
        slideOutAnimation.setDuration(animationDuration);
        slideOutAnimation.setInterpolator(new AccelerateInterpolator());
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                activity.finish();

            }
        });

        TitleBackgroundRelativeLayout.clearAnimation();
        TitleBackgroundRelativeLayout.startAnimation(slideOutAnimation);
    }

    public void goBack(View v) {
        // The options slide out to the left while the title slides back in from the right; the
        // field's end listener then hides the panels. menuPos is reset last, after the detector
        // check that needs its old value.
        OptionsRelativeLayout.startAnimation(slideOutAnimation);
        TitleBackgroundRelativeLayout.clearAnimation();
        TitleBackgroundRelativeLayout.startAnimation(slideLeftAnimation);

        // The heat keyboard lives in the shared options container, so it is hidden here to keep it
        // off the other pages.
        if (heatBaseRelativeLayout != null) {
            heatBaseRelativeLayout.setVisibility(View.INVISIBLE);
        }

        if (menuPos == 3) {
            // Stops the detector only when leaving setup, pairing with the start in setup_click.
            pitchDetector.stop();
        }

        menuPos = 0;

    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the detector on every pause, whatever the page; onResume restarts it only for page
        // 3.
        pitchDetector.stop();
    }

    public void HeatResetClick(View v) {
        // Set all key misses to Zero
        Processes.wipeKeys(activity);
        Toast.makeText(activity, "Heat map data cleared", Toast.LENGTH_SHORT).show();

        // Reload this page
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void export_click(View v) {
        // ExpSave runs before the dialog, so the code is already on the clipboard when the message
        // says so. "Send code..." passes the same string through a text/plain share chooser.
        final String expString = ExpSave();
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        builder.setTitle("Export Data")
                .setMessage("The export code has been copied to your clipboard. Paste it into the import section of this app on another phone to transfer your progress. Alternatively, you can press the send code button below to share it somehow.")
                .setPositiveButton("Send code...", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, expString);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, "Where would you like to send your export code?"));
                    }
                })
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    public void import_click(View v) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        // Single-line box for the code. The Import button reads whatever was typed into it.
        final EditText input = new EditText(activity);
        input.setLines(1);
        builder.setView(input);

        builder.setTitle("Import Data")
                .setMessage("Paste an import code into the text box below to overwire your save data.")
                .setPositiveButton("Import", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String input_string = input.getText().toString();
                        ImpSave(input_string);

                    }
                })
                .setNeutralButton("Paste from clipboard", new DialogInterface.OnClickListener() {
                    // Copies the first clipboard item into the box as text and imports it at once,
                    // without waiting for the Import button.
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        // hasPrimaryClip guards against an empty clipboard, which has no item to
                        // read.
                        if (clipboard.hasPrimaryClip()) {
                            ClipData clip = clipboard.getPrimaryClip();
                            // coerceToText turns a non-text clip item into text before it is
                            // imported.
                            String impCode = clip.getItemAt(0).coerceToText(activity).toString();
                            input.setText(impCode);
                            ImpSave(impCode);
                        } else {
                            Toast.makeText(activity, "Nothing to paste from clipboard", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Reverses ExpSave. Symbols are expanded back into preference names, separators and values,
     * and the result is split into name=value pairs. Each pair is written to UserPrefs with a type
     * inferred from its name and text, then coins is recomputed from totalCoins. Codes of length 0
     * or 1 are rejected with a toast.
     */
    private void ImpSave(String code) {
        if (code.length() > 1) {

            // Expansions run in roughly the reverse of ExpSave's order: whole names and the "="
            // symbol first, then "x" back to ",", then values and the comma-prefixed separators. A
            // change to either chain has to be mirrored in the other.
            String importCode = code.replace("]", "lastLogin=");
            importCode = importCode.replace("Æ", "MasterUnderstanding2");
            importCode = importCode.replace("Œ", "MasterTiming");
            importCode = importCode.replace("Ø", "MasterReadingInt");
            importCode = importCode.replace("©", "MoleHighScore");
            importCode = importCode.replace("®", "FishHighScore");
            importCode = importCode.replace("¤", "CowboyHighScore");
            importCode = importCode.replace("Ð", "MasterListening");
            importCode = importCode.replace("¿", "=");
            importCode = importCode.replace("€", "coins");
            importCode = importCode.replace("x", ",");
            importCode = importCode.replace("`", "WidgetTestScore=");
            importCode = importCode.replace("[", "PianoMode=");
            importCode = importCode.replace("‡", "askedRate=");
            importCode = importCode.replace("§", "pitchOffset=");
            importCode = importCode.replace(":", "totalCoins=");
            importCode = importCode.replace(";", "GooglePlay=");
            importCode = importCode.replace("?", "HadFirstRun=");
            importCode = importCode.replace(">", "firstLogin=");
            importCode = importCode.replace("%", "Unlocked");
            importCode = importCode.replace("|", "false");
            importCode = importCode.replace("+", "true");
            importCode = importCode.replace("$", ",L");
            importCode = importCode.replace("#", ",T");
            importCode = importCode.replace("@", ",R");
            importCode = importCode.replace("!", ",U");
            importCode = importCode.replace("~", "-1");

            // The code is accepted only if it contains coins, firstLogin and HadFirstRun after
            // expansion. Anything else gets the "Incorrect data" toast and nothing is written.
            if (importCode.contains("coins") && importCode.contains("firstLogin") && importCode.contains("HadFirstRun")) {

                // Pairs are split on "," and then on "=". A later duplicate name overwrites an
                // earlier one in the map.
                String[] keyValuePairs = importCode.split(",");            //split the string to creat key-value pairs
                Map<String, String> map = new HashMap<String, String>();

                for (String pair : keyValuePairs)                        //iterate over the pairs
                {
                    String[] entry = pair.split("=");                   //split the pairs to get key and value
                    map.put(entry[0].trim(), entry[1].trim());          //add them to the hashmap and trim whitespaces
                }


                int coinDeduction = 0;
                SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
                SharedPreferences.Editor editor = settings.edit();

                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    String property = entry.getKey().toString();

                    String value = entry.getValue().toString();
                    // Coin deduction is 40 for each of the three high scores above -1 and 20 for
                    // each listed unlock set to true. For example, totalCoins 500 with
                    // MoleHighScore 12, FishHighScore -1 and GuitarUnlocked true gives 500 - 40 -
                    // 20 = 440 stored as coins.
                    if (property.equals("MoleHighScore") || property.equals("FishHighScore") || property.equals("CowboyHighScore")) {
                        if (Integer.parseInt(value) > -1) {
                            coinDeduction += 40;

                        }
                    }
                    if (property.equals("FishPianoUnlocked") || property.equals("GuitarUnlocked") || property.equals("HarpsichordUnlocked") || property.equals("OrchestraUnlocked") || property.equals("TrumpetUnlocked") || property.equals("VoiceUnlocked")) {
                        if (value.equals("true")) {
                            coinDeduction += 20;
                        }
                    }


                    // The type is chosen from the value. PianoMode stays a string and "true" or
                    // "false" become booleans. The three named counters become longs. Other values
                    // under 13 characters become floats if they contain "." ("0.5"), else ints
                    // ("120"); longer values stay strings. A failed parse skips only that pair.
                    if (property.equals("PianoMode")) {
                        try {
                            editor.putString(property, value);
                        } catch (Exception e) {
                        }
                    } else {
                        if (value.equals("true") || value.equals("false")) {
                            try {
                                editor.putBoolean(property, Boolean.parseBoolean(value)); //set the value
                            } catch (Exception e) {
                            }
                        } else {
                            if (property.equals("MasterListening") || property.equals("firstLogin") || property.equals("lastLogin")) {
                                try {
                                    editor.putLong(property, Long.parseLong(value)); //set the value
                                } catch (Exception e) {
                                }
                            } else {
                                if (value.length() < 13) {
                                    if (value.contains(".")) {
                                        try {
                                            editor.putFloat(property, Float.parseFloat(value)); //set the value
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        try {
                                            // totalCoins also seeds coins, and a direct coins pair
                                            // is ignored here.
                                            if (property.equals("totalCoins")) {
                                                editor.putInt(property, Integer.parseInt(value)); //set the value
                                                int curCoins = Integer.parseInt(value);
                                                editor.putInt("coins", curCoins);

                                            }
                                            else if (!property.equals("coins")) {
                                                editor.putInt(property, Integer.parseInt(value)); //set the value
                                            }
                                        } catch (Exception e) {
                                        }


                                    }

                                } else {
                                    try {
                                        editor.putString(property, value); //set the value
                                    } catch (Exception e) {
                                    }
                                }

                            }
                        }
                    }

                }

                // Custom* keys are left out of exports, so an import resets them all to 0.
                editor.putInt("CustomAcc1", 0); //set the value
                editor.putInt("CustomAcc2", 0); //set the value
                editor.putInt("CustomHead", 0); //set the value
                editor.putInt("CustomBody", 0); //set the value
                editor.putInt("CustomArms", 0); //set the value
                editor.putInt("CustomLegs", 0); //set the value
                editor.putInt("CustomPiano", 0); //set the value

                // coins is totalCoins minus the deduction. This write replaces the coins value set
                // in the loop, because both go through the same editor before commit.
                int curCoins = Integer.parseInt(map.get("totalCoins")) - coinDeduction;
                editor.putInt("coins", curCoins);

                editor.commit();

                // Runs only after the preferences have been committed.
                Processes.wipeDatabase(activity);

                Toast.makeText(activity, "Data Imported", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "Incorrect data imported", Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(activity, "Please include import text data", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns every UserPrefs entry except the Custom* keys into one line of text, copies it to the
     * clipboard and returns it.
     */
    private String ExpSave() {

        //Create map of current save
        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        Map<String, ?> values = settings.getAll(); //Here get the data map

        values.remove("CustomAcc1");
        values.remove("CustomAcc2");
        values.remove("CustomHead");
        values.remove("CustomBody");
        values.remove("CustomArms");
        values.remove("CustomLegs");
        values.remove("CustomPiano");

        // Starts from the map's toString form, {name=value, name=value}, and shrinks it with a
        // fixed chain of replacements. Order matters: comma-space followed by a letter is replaced
        // before plain comma-space becomes "x", and the specific "name=" tokens go before the bare
        // "=" gets its own symbol. The braces are removed last, and ImpSave undoes the chain.
        String valuesString = values.toString().replace("-1", "~").replace(", U", "!").replace(", R", "@").replace(", T", "#").replace(", L", "$").replace("true", "+").replace("false", "|").replace("Unlocked", "%").replace("firstLogin=", ">").replace("HadFirstRun=", "?").replace("GooglePlay=", ";").replace("totalCoins=", ":").replace("pitchOffset=", "§").replace("askedRate=", "‡").replace("PianoMode=", "[").replace("WidgetTestScore=", "`").replace(", ", "x").replace("lastLogin=", "]").replace("=", "¿").replace("coins", "€").replace("MasterUnderstanding2", "Æ").replace("MasterTiming", "Œ").replace("MasterReadingInt", "Ø").replace("MoleHighScore", "©").replace("FishHighScore", "®").replace("CowboyHighScore", "¤").replace("MasterListening", "Ð").replace("{", "").replace("}", "");

        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is only a description; the clip's text is the export code.
        ClipData clip = ClipData.newPlainText("PianistSaveData", valuesString);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(activity, "Export code coppied to clipboard", Toast.LENGTH_SHORT).show();

        return valuesString;
    }

    /**
     * Asks for confirmation before calling Processes.WipeData. "No" closes the dialog without
     * changing anything.
     */
    public void clearDataInner_click(View v) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        builder.setTitle("Clear Data")
                .setMessage("Are you sure you want to clear all data?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(activity, "Clearing data", Toast.LENGTH_SHORT).show();
                        Processes.WipeData(activity);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
