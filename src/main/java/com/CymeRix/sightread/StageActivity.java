/*
 * Shows a stage screen where an animated pianist sits at a piano while a PitchDetector, started in
 * onResume and stopped in onPause, is handed three of the screen's text views. Each change to the
 * third view's text is parsed as a number, pushed into a 100-slot rolling buffer and redrawn as a
 * white volume line over a fixed green reference line. While the screen is in front, a half-second
 * Timer refreshes a diagnostics panel that joins app and device details gathered once in onCreate
 * with live heap use and the first line of /proc/stat. Touching the piano plays a one-off arm
 * sequence on a background thread, and a small transparent corner square leaves for the flap game.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Processes;
import com.CymeRix.flap.FlapMainActivity;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StageActivity extends Activity {
    private Activity activity;
    private PitchDetector pitchDetector;

    private RelativeLayout baseRelativeLayout;
    private RelativeLayout backRelativeLayout;
    private RelativeLayout graphRelativeLayout;
    private ImageView pianoImage;

    private TextView titleTextView;
    private TextView title2TextView;
    private TextView title3TextView;
    private TextView hardwareInfoTextView;

    private int screenWidth;
    private int screenHeight;

    private GraphView graph;

    /**
     * Gate for the piano touch sequence: cleared when a sequence starts and set back to true only
     * by its final UI runnable, so touches during the roughly one-second sequence are ignored.
     */
    private boolean touchable;

    private RelativeLayout headImage;
    private ImageView bodyImage;
    private ImageView leftLegImage;
    private ImageView rightLegImage;
    private ImageView leftArmImage;
    private ImageView rightArmImage;
    private ImageView acc1Image;
    private ImageView acc2Image;

    /**
     * Rolling window of the last 100 parsed values, oldest at index 0 and newest at index 99; the
     * index is also the graph's x value.
     */
    private float[] graphDatas;

    /**
     * Fixed part of the diagnostics text, built once in onCreate and used as the start of every
     * refresh.
     */
    private String stationaryInfo;

    /**
     * Created in onResume and cancelled in onPause; a cancelled java.util.Timer cannot take new
     * tasks, so each resume needs a fresh one.
     */
    private Timer infoTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage);

        this.activity = this;

        this.touchable = true;

        graphDatas = new float[100];

        baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
        backRelativeLayout = (RelativeLayout) findViewById(R.id.backRelativeLayout);
        graphRelativeLayout = (RelativeLayout) findViewById(R.id.graphRelativeLayout);
        graph = (GraphView) findViewById(R.id.graph);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        title2TextView = (TextView) findViewById(R.id.title2TextView);
        title3TextView = (TextView) findViewById(R.id.title3TextView);
        hardwareInfoTextView = (TextView) findViewById(R.id.hardwareInfoTextView);

        for (int i = 0; i < graphDatas.length; i++) {
            // -100 lies inside the fixed y range of -105 to -30 set in setGraph, so unfilled slots
            // draw as a flat line near the bottom.
            graphDatas[i] = -100;
        }

        title3TextView.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Parses the whole new text as a float, shifts every sample one slot left so index 0
            // is dropped, and stores the new value at index 99; for example text "-62.5" makes
            // graphDatas[99] = -62.5 and the old graphDatas[99] moves to index 98. The parse runs
            // before the shift, so unparsable text leaves the buffer untouched.
            public void afterTextChanged(Editable s) {
                try {
                    float vol = Float.parseFloat(s.toString());
                    for (int i = 0; i < graphDatas.length - 1; i++) {
                        graphDatas[i] = graphDatas[i + 1];
                    }
                    graphDatas[graphDatas.length - 1] = vol;
                    drawGraph();
                } catch (Exception ex){
                    // Any failure while parsing or drawing, such as text that is not a number,
                    // only shows a long toast; the watcher stays attached for the next change.
                    Toast.makeText(activity, "Error 1: "+ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Make the device not go into 'sleep' mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // The first title view gets a full-screen box.
        RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        titleTextView.setLayoutParams(title_params);
        // Text size is given in raw pixels as one fifteenth of the screen height, e.g. 1920 px
        // high gives 128 px text on both title views.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 15);
        title2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 15);

        RelativeLayout.LayoutParams baseParams = (RelativeLayout.LayoutParams) baseRelativeLayout.getLayoutParams();
        //noinspection SuspiciousNameCombination
        baseParams.width = Math.round(screenWidth * 2);
        baseParams.height = Math.round(screenHeight * 2);
        baseParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Shifts the base layout right by one thirtieth of the screen width, e.g. 36 px on a 1080
        // px wide screen.
        baseParams.setMargins(screenWidth / 30, 0, 0, 0);
        baseRelativeLayout.setLayoutParams(baseParams);

        // The graph container takes half the screen in each direction.
        RelativeLayout.LayoutParams graphParams = new RelativeLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
        graphRelativeLayout.setLayoutParams(graphParams);

        // Built here once the views are found; onResume calls startNew on it and onPause calls
        // stop, so it runs only while the screen is in front.
        pitchDetector = new PitchDetector(titleTextView, activity, title2TextView, title3TextView);

        String versionNum = "N/A";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, versionNum keeps "N/A".
            versionNum = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Lines are joined with CRLF; a blank line separates the build details from the language
        // and mode lines.
        stationaryInfo = "App version: " + versionNum + "\r\n";
        stationaryInfo += "Phone Model: " + android.os.Build.MODEL + "\r\n";
        stationaryInfo += "SDK  " + android.os.Build.VERSION.SDK + "\r\n";
        stationaryInfo += "Version Code: " + android.os.Build.VERSION.RELEASE + "\r\n\r\n";
        stationaryInfo += "Lang: " + Locale.getDefault().toString() + "\r\n";

        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
        // Calling equals on the literal covers the null default when PianoMode was never saved,
        // which falls through to the on-screen mode text.
        if ("Piano".equals(settings.getString("PianoMode", null))) {
            stationaryInfo += "Mode: Real Piano";
        } else {
            stationaryInfo += "Mode: On-Screen Piano";
        }


        // Hidden corner button that opens the flap game
        RelativeLayout gameLayout = new RelativeLayout(activity);
        // Square side is one twentieth of the screen width, e.g. 54 px on a 1080 px wide screen,
        // pinned to the bottom-right corner of the base layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth / 20, screenWidth / 20);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        gameLayout.setBackgroundResource(R.drawable.button_plain_square_transparent);
        baseRelativeLayout.addView(gameLayout, params);

        gameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FlapMainActivity.class);
                // The flap game is opened with level 0.
                intent.putExtra("com.CymeRix.SightReader.level", 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Finishing here means Back from the game does not return to this stage screen.
                activity.finish();
            }
        });

        // Both calls need state set earlier in onCreate: draw_pianist uses screenWidth and
        // screenHeight, and setGraph fixes the viewport before the watcher's first drawGraph call.
        draw_pianist();
        setGraph();

    }

    /**
     * Fixes both axis ranges by hand so the view does not rescale as samples change: y from -105
     * to -30, x from 0 to the buffer length of 100.
     */
    private void setGraph(){
        graph.getViewport().setMinY(-105);
        graph.getViewport().setMaxY(-30);
        graph.getViewport().setYAxisBoundsManual(true);

        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(graphDatas.length);
        graph.getViewport().setXAxisBoundsManual(true);

        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph.getGridLabelRenderer().setVerticalLabelsVisible(false);

        graph.setTitle("Volume");
        graph.setTitleColor(Color.WHITE);
    }

    /**
     * Rebuilds both series from scratch on every sample. removeAllSeries runs first so old series
     * do not pile up, and the green line at -70 is added before the data series so the white line
     * is drawn over it.
     */
    private void drawGraph(){
        DataPoint[] data = new DataPoint[graphDatas.length];
        for (int i=0; i<data.length; i++) {
            data[i] = new DataPoint(i, graphDatas[i]);
        }
        LineGraphSeries<DataPoint> series = new LineGraphSeries<>(data);
        series.setColor(Color.WHITE);

        DataPoint[] data2 = new DataPoint[]{
                new DataPoint(0, -70),
                new DataPoint(graphDatas.length-1, -70)
        };
        LineGraphSeries<DataPoint> series2 = new LineGraphSeries<>(data2);
        series2.setColor(Color.GREEN);

        graph.removeAllSeries();
        graph.addSeries(series2);
        graph.addSeries(series);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts detection afresh and schedules the diagnostics refresh on a new
        // Timer.
        pitchDetector.startNew();
        // The first info refresh runs at once, then updates continue every 500 ms until pause.
        infoTimer = new Timer();
        infoTimer.schedule(new showHardwareInfo(), 0L, 500L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pitchDetector.stop();
        // Stops the repeating refresh while the screen is hidden; the Timer object is not reused.
        infoTimer.cancel();
    }

    /**
     * Builds the pianist from stacked views that all share one bottom-anchored box, starts the
     * looping view animations, sets each part's picture from the saved user settings and attaches
     * the piano touch handler.
     */
    private void draw_pianist(){
        int imageWidth = (int)Math.round(screenWidth*0.62);
        // Height is width times 0.79827, e.g. a 1000 px wide screen gives a 620 px wide image and
        // round(494.93) = 495 px height.
        int imageHeight = (int)Math.round(imageWidth*0.79827);
        SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);

        // Shared layout for all pianist parts
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        params.bottomMargin = (int)Math.round(screenHeight*0.06);
        params.leftMargin = (int)Math.round(screenWidth*0.05);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        leftArmImage = new ImageView(activity);
        // Order of addView sets the stacking: left arm at the back, then left leg, body, head,
        // right arm, right leg, with the piano added last on top.
        baseRelativeLayout.addView(leftArmImage, params);
        Animation lArmAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation2);
        leftArmImage.clearAnimation();
        leftArmImage.startAnimation(lArmAnimation);

        leftLegImage = new ImageView(activity);
        baseRelativeLayout.addView(leftLegImage, params);

        bodyImage = new ImageView(activity);
        baseRelativeLayout.addView(bodyImage, params);
        Animation bodyAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_body_animation);
        bodyImage.clearAnimation();
        bodyImage.startAnimation(bodyAnimation);

        // The head is a layout rather than an image so the two accessory images can sit inside it
        // and move with the head animation.
        headImage = new RelativeLayout(activity);
        baseRelativeLayout.addView(headImage, params);
        Animation headAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_head_animation);
        headImage.clearAnimation();
        headImage.startAnimation(headAnimation);

        acc1Image = new ImageView(activity);
        acc2Image = new ImageView(activity);

        // Each accessory fills the whole head box, so its picture lines up with the head picture.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        headImage.addView(acc1Image, params2);
        headImage.addView(acc2Image, params2);

        rightArmImage = new ImageView(activity);
        baseRelativeLayout.addView(rightArmImage, params);
        Animation rArmAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation);
        rightArmImage.clearAnimation();
        rightArmImage.startAnimation(rArmAnimation);

        rightLegImage = new ImageView(activity);
        baseRelativeLayout.addView(rightLegImage, params);
        Animation rLegAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_leg_animation);
        rightLegImage.clearAnimation();
        rightLegImage.startAnimation(rLegAnimation);

        pianoImage = new ImageView(activity);
        baseRelativeLayout.addView(pianoImage, params);

        // Each resource id comes from a Processes helper that reads the same UserPrefs settings.
        leftArmImage.setImageResource(Processes.getCustomLArm(settings));
        leftLegImage.setImageResource(Processes.getCustomLLeg(settings));
        bodyImage.setImageResource(Processes.getCustomBody(settings));
        headImage.setBackgroundResource(Processes.getCustomHead(settings));
        acc1Image.setImageResource(Processes.getCustomAcc1(settings));
        acc2Image.setImageResource(Processes.getCustomAcc2(settings));
        rightArmImage.setImageResource(Processes.getCustomRArm(settings));
        rightLegImage.setImageResource(Processes.getCustomRLeg(settings));
        pianoImage.setImageResource(Processes.getCustomPiano(settings));

        // The piano is the top view and covers the same box as every other part, so this handler
        // receives touches on the figure area.
        pianoImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN starts a sequence; returning true for every event consumes the
                // whole gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (touchable){
                        touchable = false;
                        // The waits run on a separate thread so the UI thread never blocks; every
                        // view change is posted back with runOnUiThread.
                        Thread background = new Thread() {
                            public void run() {
                                try {
                                    // wait() needs the monitor of the object it is called on, here
                                    // the Thread itself, so the calls sit inside synchronized
                                    // (this).
                                    synchronized (this) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Clearing the leg, head and body animations freezes
                                                // those parts while both arms play the special
                                                // animation.
                                                rightLegImage.clearAnimation();
                                                headImage.clearAnimation();
                                                bodyImage.clearAnimation();
                                                Animation rArmEasterAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation_easter);
                                                rightArmImage.clearAnimation();
                                                rightArmImage.startAnimation(rArmEasterAnimation);
                                            }
                                        });
                                        // The left arm starts its special animation about 62 ms
                                        // after the right arm.
                                        wait(62);
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Animation lArmEasterAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation_easter);
                                                leftArmImage.clearAnimation();
                                                leftArmImage.startAnimation(lArmEasterAnimation);
                                            }
                                        });
                                        // After about one second every looping animation is
                                        // restarted as set up in draw_pianist, and touchable is
                                        // reset in the same UI runnable.
                                        wait(1000);
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Animation bodyAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_body_animation);
                                                bodyImage.clearAnimation();
                                                bodyImage.startAnimation(bodyAnimation);

                                                Animation headAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_head_animation);
                                                headImage.clearAnimation();
                                                headImage.startAnimation(headAnimation);

                                                Animation lArmAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation2);
                                                leftArmImage.clearAnimation();
                                                leftArmImage.startAnimation(lArmAnimation);

                                                Animation rArmAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation);
                                                rightArmImage.clearAnimation();
                                                rightArmImage.startAnimation(rArmAnimation);

                                                Animation rLegAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_player_leg_animation);
                                                rightLegImage.clearAnimation();
                                                rightLegImage.startAnimation(rLegAnimation);
                                                touchable = true;
                                            }
                                        });
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        };
                        background.start();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Each run builds the info text on the UI thread. The activity's timer repeats it every 500 ms
     * while the screen is in front.
     */
    class showHardwareInfo extends TimerTask {
        /**
         * Runs on the Timer's own thread, so all view work is posted to the UI thread.
         */
        public void run() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    String hardwareInfo = stationaryInfo;

                    Runtime runtime = Runtime.getRuntime();
                    // Heap in use is total minus free, in whole MiB via integer division; e.g. 64
                    // MiB total and 20 MiB free shows 44MB.
                    long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
                    long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
                    hardwareInfo += "\r\n\r\nApp Memory: " + usedMemInMB + "MB/" + maxHeapSizeInMB + "MB\r\n";

                    hardwareInfo += "Resolution: " + screenWidth + "W x " + screenHeight + "H";

                    // Cpu usage
                    try {
                        // Only the first line of /proc/stat is read and shown as raw text, not as
                        // a percentage; any read error is shown in its place.
                        RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
                        String load = reader.readLine();
                        hardwareInfo += "\r\nCPU usage: " + load;
                        reader.close();
                    } catch (Exception ex) {
                        hardwareInfo += "\r\nCPU usage: Error: " + ex.getMessage().toString();
                    }

                    // The whole text view is replaced on each tick, every 500 ms.
                    hardwareInfoTextView.setText(hardwareInfo);
                }
            });
        }
    }
}
