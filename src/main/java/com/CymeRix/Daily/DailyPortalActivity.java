/*
 * Shows a month-by-month line graph of stored daily results, lets the user turn five result series
 * on and off, step between months, start the day's challenge and switch a midday reminder.
 * onCreate reads the screen size, binds the views and loads every daily plus the earliest and
 * latest daily dates from the database helper. It then calls setViews (sizes and buttons),
 * setGraph (fixed axis settings) and drawGraph. The shown month, the shown year and the five draw
 * flags are shared state: each click handler changes them and then calls drawGraph, which rebuilds
 * every series from the list loaded once in onCreate.
 */
package com.CymeRix.Daily;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.DB.Daily;
import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.Things.AlarmReceiver;
import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Drawing depends on the screen size read in onCreate, because every layout size and label
 * position is computed from it in pixels.
 */
public class DailyPortalActivity extends Activity {

    /**
     * Kept as a Context for view construction, preferences, popups and intents.
     */
    private Activity activity;
    private RelativeLayout baseRelativeLayout;  
    private RelativeLayout graphRelativeLayout;  
    private RelativeLayout beginRelativeLayout;  
    private RelativeLayout backRelativeLayout;   
    private RelativeLayout nextRelativeLayout;   
    private TextView BeginButtonText;   
    private TextView graphPointTextView;   
    private TextView NextButtonText;    
	private TextView BackButtonText; 
    /**
     * Filled once in onCreate, so results saved later only appear when the activity is created
     * again.
     */
    private List<Daily> dailies;
    private GraphView graph;
    private Date latestDate;
    private int screenWidth;
    private int screenHeight;
    /**
     * Lower bound for Back_Click, while latestDate is the upper bound for Next_Click.
     */
    private Date earliestDate;
    /**
     * One-based month from 1 to 12, unlike Calendar.MONTH, so it is reduced by one before use with
     * Calendar or as a monthNames index.
     */
    private int graphMonth;
    private int graphYear;
    /**
     * Only drawScore starts true, which matches the Overall button being the only one drawn white
     * and coloured in createCategoryButtons.
     */
    private boolean drawRead;
    private boolean drawTime;
    private boolean drawUnderstand;
    private boolean drawListen;
    private boolean drawScore;
    /**
     * One animation is reused for every tap label; fill-after leaves the label fully transparent
     * once it ends.
     */
    private AlphaAnimation fadeAnimation;
    private final String[] monthNames = {"January","February","March","April","May","June","July","August","September","October","November","December"};
    /**
     * Indexed by category tag: 0 Reading, 1 Timing, 2 Understanding, 3 Listening, 4 Overall;
     * drawGraph and categoryClick use the same indices.
     */
    private final int[] colours = {Color.parseColor("#FF9900"), Color.parseColor("#FB0A69"), Color.parseColor("#36CF5B"), Color.parseColor("#9900CC"), 
    		Color.parseColor("#00A3CC")};
    private final int offColour = Color.GRAY;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_portal);
        activity = this; 
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout); 
	    graphRelativeLayout = (RelativeLayout) findViewById(R.id.graphRelativeLayout); 
	    beginRelativeLayout = (RelativeLayout) findViewById(R.id.beginRelativeLayout); 
	    backRelativeLayout = (RelativeLayout) findViewById(R.id.backRelativeLayout); 
	    nextRelativeLayout = (RelativeLayout) findViewById(R.id.nextRelativeLayout); 
	    BeginButtonText = (TextView) findViewById(R.id.BeginButtonText ); 
	    graphPointTextView = (TextView) findViewById(R.id.graphPointTextView ); 
		NextButtonText = (TextView) findViewById(R.id.NextButtonText ); 
		BackButtonText = (TextView) findViewById(R.id.BackButtonText );   
		graph = (GraphView) findViewById(R.id.graph); 
		graphYear = Calendar.getInstance().get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added to fit graphMonth's one-based range.
		graphMonth = Calendar.getInstance().get(Calendar.MONTH)+1;
		// Fades from opaque to clear over 1.5 seconds; the strong accelerate curve keeps the label
		// mostly readable until near the end.
		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setDuration(1500);
		fadeAnimation.setInterpolator(new AccelerateInterpolator(3));
		fadeAnimation.setFillAfter(true);  
		SQLiteHelper db = SQLiteHelper.getInstance(activity.getApplicationContext());
		// The table check runs before any daily is read, so the reads below see the altered table.
		if(!db.checkDailyUpdated(db.getWritableDatabase())){db.alterDaily(db.getWritableDatabase());}
		drawScore = true;
	    dailies = db.getAllDailies();
	    earliestDate = db.getEarliestDaily();
	    latestDate = db.getLatestDaily();  
		
		// setViews must run first so the graph container has its size before the graph is drawn
		// into it.
		setViews();
		setGraph();
		drawGraph();
		
    } 
    
    private void setGraph(){
    	
    	// The Y range is fixed at 0 to 100 because the plotted values are shown as percentages in
    	// the tap label.
    	graph.getViewport().setMinY(0);
    	graph.getViewport().setMaxY(100);
    	graph.getViewport().setYAxisBoundsManual(true);
    	// Manual X bounds let drawGraph span the whole month even when only a few days have data.
    	graph.getViewport().setXAxisBoundsManual(true);
    	graph.getGridLabelRenderer().setHumanRounding(false);
    	graph.getGridLabelRenderer().setVerticalLabelsColor(Color.BLACK);
    	graph.getGridLabelRenderer().setHorizontalLabelsColor(Color.BLACK);
    	graph.setTitleColor(Color.BLACK); 
 
	}
    
    private void drawGraph(){
    	 
    	// A label from an earlier tap is stopped and hidden, since the points may move or vanish
    	// on redraw.
    	graphPointTextView.clearAnimation();
    	graphPointTextView.setVisibility(View.INVISIBLE); 
    	  
    	Calendar calendar = Calendar.getInstance();
    	// Length of the month being shown, not the current one
    	calendar.set(graphYear, graphMonth - 1, 1);
    	// Uses the shown month's length: February gives 28, or 29 in a leap year, so the X axis
    	// always ends on that month's last day.
    	final int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    	
    	// All five series come from this one filtered list, so they always share the same days.
    	ArrayList<Daily> dailyList = new ArrayList<Daily>(); 
        	for(Daily daily : dailies){
        	
        	long dailyDate = daily.getDate();
        	int dailyScore = daily.getScore();
        	
        	Date date=new Date(dailyDate); 
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(date);
	        
        	int month = cal.get(Calendar.MONTH)+1;
	        int year = cal.get(Calendar.YEAR) ;
	        
	        // Keeps only entries in the shown month and year; entries with a score of -1 or lower
	        // are left out of every series.
	        if(month == graphMonth && year == graphYear && dailyScore > -1){ 
		        
		        dailyList.add(daily);
		       
	        }
        }
    	
    	DataPoint[] data;
    	
    	data = new DataPoint[dailyList.size()];  
    	// Each point's X is the day of the month and Y the score, in the order the database
    	// returned the dailies.
    	for(int i = 0; i < data.length; i++){
    		
    		long dailyDate = dailyList.get(i).getDate();
        	int dailyScore = dailyList.get(i).getScore();
        	
        	Date date=new Date(dailyDate); 
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(date);    	
        	
	        data[i] = new DataPoint(cal.get(Calendar.DAY_OF_MONTH), dailyScore);

    	}
    	
    	LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>(data);
    	series.setDrawDataPoints(true);
    	series.setColor(colours[4]);
    	// daysInMonth is final so the tap listener can pass it to showLabel for positioning.
    	series.setOnDataPointTapListener(new OnDataPointTapListener() {
			
			@Override
			public void onTap(Series series,final DataPointInterface dataPoint) {
				showLabel(dataPoint, daysInMonth, R.drawable.button_blue);  
			}
		});
    	
    	// The other four series repeat the same pattern with a different field, colour index and
    	// label background.
    	DataPoint[] dataRead = new DataPoint[dailyList.size()];  
    	for(int i = 0; i < dataRead.length; i++){
    		
    		long dailyDate = dailyList.get(i).getDate();
        	int dailyRead = dailyList.get(i).getRead();
        	
        	Date date=new Date(dailyDate); 
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(date);    	
        	
	        dataRead[i] = new DataPoint(cal.get(Calendar.DAY_OF_MONTH), dailyRead);

    	}
    	    	
    	LineGraphSeries<DataPoint> seriesRead = new LineGraphSeries<DataPoint>(dataRead);
    	seriesRead.setDrawDataPoints(true);
    	seriesRead.setColor(colours[0]);
    	seriesRead.setOnDataPointTapListener(new OnDataPointTapListener() {
			
			@Override
			public void onTap(Series series,final DataPointInterface dataPoint) {
				showLabel(dataPoint, daysInMonth, R.drawable.button_yellow);  
			}
		});
    	
    	DataPoint[] dataTime = new DataPoint[dailyList.size()];  
    	for(int i = 0; i < dataTime.length; i++){
    		
    		long dailyDate = dailyList.get(i).getDate();
        	int dailyTime = dailyList.get(i).getTime();
        	
        	Date date=new Date(dailyDate); 
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(date);    	
        	
	        dataTime[i] = new DataPoint(cal.get(Calendar.DAY_OF_MONTH), dailyTime);

    	}
    	
    	LineGraphSeries<DataPoint> seriesTime = new LineGraphSeries<DataPoint>(dataTime);
    	seriesTime.setDrawDataPoints(true);
    	seriesTime.setColor(colours[1]);
    	seriesTime.setOnDataPointTapListener(new OnDataPointTapListener() {
			
			@Override
			public void onTap(Series series,final DataPointInterface dataPoint) {
				showLabel(dataPoint, daysInMonth, R.drawable.button_red);  
			}
		});
    	
    	DataPoint[] dataUnderstand = new DataPoint[dailyList.size()];  
    	for(int i = 0; i < dataUnderstand.length; i++){
    		
    		long dailyDate = dailyList.get(i).getDate();
        	int dailyUnderstand = dailyList.get(i).getUnderstand();
        	
        	Date date=new Date(dailyDate); 
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(date);    	
        	
	        dataUnderstand[i] = new DataPoint(cal.get(Calendar.DAY_OF_MONTH), dailyUnderstand);

    	}
    	
    	LineGraphSeries<DataPoint> seriesUnderstand = new LineGraphSeries<DataPoint>(dataUnderstand);
    	seriesUnderstand.setDrawDataPoints(true);
    	seriesUnderstand.setColor(colours[2]);
    	seriesUnderstand.setOnDataPointTapListener(new OnDataPointTapListener() {
			
			@Override
			public void onTap(Series series,final DataPointInterface dataPoint) {
				showLabel(dataPoint, daysInMonth, R.drawable.button_cyan);  
			}
		});
    	
    	DataPoint[] dataListen = new DataPoint[dailyList.size()];  
    	for(int i = 0; i < dataListen.length; i++){
    		
    		long dailyDate = dailyList.get(i).getDate();
        	int dailyListen = dailyList.get(i).getListen();
        	
        	Date date=new Date(dailyDate); 
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(date);    	
        	
	        dataListen[i] = new DataPoint(cal.get(Calendar.DAY_OF_MONTH), dailyListen);

    	}
    	
    	LineGraphSeries<DataPoint> seriesListen = new LineGraphSeries<DataPoint>(dataListen);
    	seriesListen.setDrawDataPoints(true);
    	seriesListen.setColor(colours[3]);
    	seriesListen.setOnDataPointTapListener(new OnDataPointTapListener() {
			
			@Override
			public void onTap(Series series,final DataPointInterface dataPoint) {
				showLabel(dataPoint, daysInMonth, R.drawable.button_purple);  
			}
		});
    	   
    	graph.getGridLabelRenderer().setHumanRounding(true);
    	// All series are removed first so toggled-off ones disappear; the overall score is added
    	// last, so it is drawn after the others.
    	graph.removeAllSeries();
    	if(drawRead){graph.addSeries(seriesRead);}
    	if(drawTime){graph.addSeries(seriesTime);}
    	if(drawUnderstand){graph.addSeries(seriesUnderstand);}
    	if(drawListen){graph.addSeries(seriesListen);}
    	if(drawScore){graph.addSeries(series);} 
    	// X runs from day 1 to the month's last day whatever data exists.
    	graph.getViewport().setMinX(1);
    	graph.getViewport().setMaxX(daysInMonth); 
    	graph.setTitle(monthNames[graphMonth-1] + " " + graphYear);

	}
	
	/**
	 * Sets all views.
	 */
	private void setViews(){
		
		// Worked sizes for a screen 1080 pixels high: padding 36, button height 154, button text
		// 51 pixels.
		int padding = screenHeight/30;
		int buttonHeight = screenHeight/7;
		RelativeLayout.LayoutParams params;

		BeginButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeight/3); 
		NextButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeight/3);
		BackButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeight/3);
		   
		// The graph takes the full width less two paddings and the height less two button rows and
		// three paddings: 1080 - 308 - 108 = 664 pixels in the example above.
		params = new RelativeLayout.LayoutParams(screenWidth-(padding*2), screenHeight-(buttonHeight*2)-(padding*3));
		params.setMargins(padding, padding, 0, 0);
		graphRelativeLayout.setLayoutParams(params); 

		params = new RelativeLayout.LayoutParams(screenWidth/2, buttonHeight);
		// Half the width with a quarter-width left margin centres the begin button.
		params.setMargins(screenWidth/4, 0, 0, padding); 
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		beginRelativeLayout.setLayoutParams(params);
		
		// Begin_Click checks the same condition, so this grey text marks a button that does
		// nothing.
		if(!Processes.isDailyAvailable(activity)){
			BeginButtonText.setText("Try again tomorrow");
			BeginButtonText.setTextColor(Color.GRAY); 
		}

		// Back and next buttons are a tenth of the width, pinned to the bottom left and bottom
		// right corners.
		params = new RelativeLayout.LayoutParams(screenWidth/10, buttonHeight);
		params.setMargins(padding, 0, 0, padding); 
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		backRelativeLayout.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(screenWidth/10, buttonHeight);
		params.setMargins(0, 0, padding, padding); 
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextRelativeLayout.setLayoutParams(params); 
		
		createCategoryButtons();
	}
	
	/**
	 * Adds the category buttons to the view.
	 */
	private void createCategoryButtons(){
		
		int padding = screenHeight/30;
		int buttonHeight = screenHeight/7;
		// One sixth of the graph width each: five category columns plus the reminder column.
		int buttonWidth = (screenWidth-(padding*2))/6;
	
		String[] categoryText = new String[] {"Reading","Timing","Understanding","Listening","Overall"};
		RelativeLayout baseLayout;
		RelativeLayout.LayoutParams params;
		TextView text; 
		RelativeLayout colourLayout;
		
		for(int i = 0; i < 5; i++){
			 
			baseLayout = new RelativeLayout(activity); 
			// The tag is the category index that categoryClick uses to pick a flag and a colour.
			baseLayout.setTag(i);
			params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight); 
			// Shifts button i into column i, starting one padding in from the left.
			params.setMargins((i*buttonWidth)+padding, padding/2, 0, 0); 
			params.addRule(RelativeLayout.BELOW, graphRelativeLayout.getId());
			baseRelativeLayout.addView(baseLayout, params);
			
			baseLayout.setOnClickListener(new OnClickListener()
			{ 
			    public void onClick(View v){
			    	categoryClick(v); 
			    }
			});
			
			text = new TextView(activity); 
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT); 
			text.setText(" " + categoryText[i].toString());
			if (i == 4){text.setTextColor(Color.WHITE);}else{text.setTextColor(Color.GRAY);}
			text.setPadding(0, 0, padding/2, 0);
			text.setGravity(Gravity.CENTER);
			// Gives ids -10 to -50, one per button, so the colour swatch can be placed LEFT_OF its
			// own label.
			text.setId((i + 1) * (-10));
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeight/4);
			// Understanding is the longest label, so it gets a smaller size to fit the column.
			if(i == 2){text.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeight/5);}
			// The text is child 0 and the swatch child 1; categoryClick reads the children by
			// these positions.
			baseLayout.addView(text, params);
 
			colourLayout = new RelativeLayout(activity);   
			// Only Overall starts in colour, matching drawScore being the only flag true at start.
			if (i == 4){colourLayout.setBackgroundColor(colours[i]);}else{colourLayout.setBackgroundColor(offColour);}
			params = new RelativeLayout.LayoutParams(buttonHeight/4, buttonHeight/4);  
			params.addRule(RelativeLayout.LEFT_OF, (i + 1) * (-10));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			baseLayout.addView(colourLayout, params); 
			
		}
		
		  // The reminder state lives in the UserPrefs file under dailyReminder, defaulting to off.
		  SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		  boolean reminder = settings.getBoolean("dailyReminder", false);
		  
		  RelativeLayout reminderBaseLayout = new RelativeLayout(activity);  
		  RelativeLayout.LayoutParams reminderParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight); 
		  // Placed in the sixth column, after the five category buttons.
		  reminderParams.setMargins((buttonWidth*5)+padding, padding/2, 0, 0); 
		  reminderParams.addRule(RelativeLayout.BELOW, graphRelativeLayout.getId());
		  baseRelativeLayout.addView(reminderBaseLayout, reminderParams);
		  	
			reminderBaseLayout.setOnClickListener(new OnClickListener()
			{ 
			    public void onClick(View v){
			    	reminderClick(v); 
			    }
			});
		  
	      text = new TextView(activity);   
	      reminderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT); 
	      text.setText("Reminder");
	      if (reminder){text.setTextColor(Color.WHITE);}else{text.setTextColor(Color.GRAY);}
	      text.setPadding(0, 0, padding/2, 0);
	      text.setGravity(Gravity.CENTER);
	      text.setId(-60);
	      reminderParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	      text.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeight/4);  
	      reminderBaseLayout.addView(text, reminderParams); 

	      colourLayout = new RelativeLayout(activity);   
	      // The reminder swatch stays grey; its on state is shown by the tick image instead.
	      colourLayout.setBackgroundColor(Color.GRAY);  
	      colourLayout.setId(-70);
	      reminderParams = new RelativeLayout.LayoutParams(buttonHeight/4, buttonHeight/4);  
	      reminderParams.addRule(RelativeLayout.LEFT_OF, -60);
	      reminderParams.addRule(RelativeLayout.CENTER_VERTICAL);
	      reminderBaseLayout.addView(colourLayout, reminderParams); 
	      
	      // Children are text at 0, swatch at 1 and image at 2; reminderClick reads positions 0
	      // and 2.
	      ImageView reminderImage = new ImageView(activity);
	      reminderImage.setScaleType(ImageView.ScaleType.FIT_XY);
	      if(reminder){reminderImage.setImageResource(R.drawable.progress_tick);}else{
	    	  // Resource 0 clears the image so nothing shows while the reminder is off.
	    	  reminderImage.setImageResource(0);
	      }
	      reminderParams = new RelativeLayout.LayoutParams(buttonHeight/2, buttonHeight/2);  
		  reminderParams.addRule(RelativeLayout.CENTER_VERTICAL);
		  reminderParams.addRule(RelativeLayout.ALIGN_RIGHT, -70);
		  reminderBaseLayout.addView(reminderImage, reminderParams);
 	}
	
	private void reminderClick(View v) {

		AnimationUtils animation = new AnimationUtils();
		
		Animation pressAni = animation.loadAnimation(activity, R.anim.press_animtion);
		// Clearing first lets the press animation restart on quick repeated taps.
		v.clearAnimation();
		v.startAnimation(pressAni); 
		
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		boolean reminder = settings.getBoolean("dailyReminder", false);
		
		if (reminder) {
			reminder = false;
		} else {
			reminder = true;
		}

		// The flipped value is committed before the alarm changes, so the stored state and the
		// alarm change together.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("dailyReminder", reminder);
		editor.commit();

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Always the next day at 12:00:00: pressed at 09:00, the first alarm is tomorrow noon, not
		// today.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.add(Calendar.DATE, 1);

		Intent myIntent = new Intent(activity, AlarmReceiver.class);
		// Both branches build the same broadcast with request code 0, so cancel matches the alarm
		// set earlier.
		PendingIntent contentIntent = PendingIntent.getBroadcast(activity, 0,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
		ViewGroup rootView = (ViewGroup) v;
		
		TextView text = (TextView) rootView.getChildAt(0);
		ImageView image = (ImageView) rootView.getChildAt(2);
		if (reminder) {
			text.setTextColor(Color.WHITE);
			image.setImageResource(R.drawable.progress_tick);
			// Repeats every 86,400,000 ms, one day, and wakes the device.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), (1000 * 60 * 60 * 24),
					contentIntent);
			Toast.makeText(activity, "Daily reminder set for midday", Toast.LENGTH_SHORT).show();
		} else {
			image.setImageResource(0);
			text.setTextColor(Color.GRAY);
			// Both the alarm and the pending intent are cancelled.
			alarmManager.cancel(contentIntent);
			contentIntent.cancel(); 
 			Toast.makeText(activity, "Daily reminder cancelled", Toast.LENGTH_SHORT).show();
		}  
	}

	private void categoryClick(View v) {

		// The Integer tag set in createCategoryButtons is read back through its string form.
		int tag = Integer.parseInt(v.getTag().toString());
		
		AnimationUtils animation = new AnimationUtils();
		
		Animation pressAni = animation.loadAnimation(activity, R.anim.press_animtion);
		v.clearAnimation();
		v.startAnimation(pressAni);
		
		boolean status = false;
		
		// Each tag flips one draw flag; status holds the new value for the button colours.
		switch (tag) { 
	        case 0:
	        	drawRead = !drawRead;
	        	status = drawRead;
	        	break; 
	        case 1:
	        	drawTime = !drawTime;
	        	status = drawTime;
	        	break; 
	        case 2:
	        	drawUnderstand = !drawUnderstand;
	        	status = drawUnderstand;
	        	break; 
	        case 3:
	        	drawListen = !drawListen;
	        	status = drawListen;
	        	break; 
	        case 4:
	        	drawScore = !drawScore;
	        	status = drawScore;
	        	break; 
		}
		
		ViewGroup rootView = (ViewGroup) v;
		// Child 1 is the colour swatch and child 0 the label, as added in createCategoryButtons.
		RelativeLayout layout = (RelativeLayout) rootView.getChildAt(1);
		TextView text = (TextView) rootView.getChildAt(0);
		if(status){
			layout.setBackgroundColor(colours[tag]); 
			text.setTextColor(Color.WHITE);
		}else{
			layout.setBackgroundColor(offColour);
			text.setTextColor(Color.GRAY);
		}
		
		// The graph is rebuilt from scratch so the changed flag takes effect.
		drawGraph();
		
	}

	public void Begin_Click(View view) {
		
		if (Processes.isDailyAvailable(activity)) {
		
			AudioManager mAudioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
			int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			boolean canDo = false;
			// The first challenge is allowed when no daily is stored yet; after that only the
			// full-version check allows it.
			if(this.dailies.size() < 1){canDo = true;}else{
				if(Processes.isFullVersionNoRedirect(activity)){canDo = true;}
			}
			if(canDo){ 
				// With music volume at zero a popup asks for sound instead, because some exercises
				// play notes.
				if(currentVolume > 0){  
		    		Intent intent = new Intent(activity, DailyActivity.class);
		    		// This activity finishes, so a later portal starts with onCreate and reloads
		    		// the dailies.
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
		    		startActivity(intent); 
		    		finish();  
				}else{
					Processes.showPopup(activity, baseRelativeLayout, "Some of these exercises involve  listening to notes" +
							" so make sure you turn up the volume on your device.", "OK", -1); 
				}
			}else{ 
				Processes.showPopup2(activity, baseRelativeLayout, "You need to buy the full version for only $2(US) to complete the daily challenge again.\r\n" +
						"This helps support development of the app.\r\n\r\nWould you like to see the full version in the app store?", "No", "Okay", 1);
			}	 
		} 
	}
	
	public void Back_Click(View view) { 
		
		// Month and year of the earliest stored daily limit how far back the graph can go.
		Calendar cal = Calendar.getInstance();
    	cal.setTime(earliestDate); 
    	int month = cal.get(Calendar.MONTH)+1;
        int year = cal.get(Calendar.YEAR) ;
    
		AnimationUtils animation = new AnimationUtils();
		Animation pressAnimation = animation.loadAnimation(activity, R.anim.press_animtion); 
		
		// Steps back only while the shown month is after the earliest one: earliest March, shown
		// January of the next year, gives December; shown March of that year stays put.
		if(graphYear > year){


			view.clearAnimation();
			view.startAnimation(pressAnimation);
			graphMonth =  graphMonth - 1;
			if(graphMonth < 1){
				graphMonth = 12;
				graphYear = graphYear - 1;
			} 
			
		}else if(graphYear == year){
			if(graphMonth > month){

				view.clearAnimation();
				view.startAnimation(pressAnimation);
				
				graphMonth =  graphMonth - 1;
				if(graphMonth < 1){
					graphMonth = 12;
					graphYear = graphYear - 1;
				} 
				
			}
		}
 
		// Redraws even when nothing moved, which also hides any tap label.
		drawGraph();

	}
	
	public void Next_Click(View view) { 
		
		// Nothing happens, not even a redraw, unless the latest date is above Long.MIN_VALUE.
		if(latestDate.getTime() > Long.MIN_VALUE){
			
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(latestDate);

    	int month = cal.get(Calendar.MONTH)+1;
        int year = cal.get(Calendar.YEAR) ;
    
		AnimationUtils animation = new AnimationUtils();
		Animation pressAnimation = animation.loadAnimation(activity, R.anim.press_animtion); 
		
		// Mirrors Back_Click: steps forward only while the shown month is before the latest
		// daily's month, with the press animation only when it moves.
		if(graphYear < year){
			
				view.clearAnimation();
				view.startAnimation(pressAnimation);
							
				graphMonth =  graphMonth + 1;
				if(graphMonth > 12){
					graphMonth = 1;
					graphYear = graphYear + 1;
				} 
			
		}else if(graphYear == year){
			if(graphMonth < month){

				view.clearAnimation();
				view.startAnimation(pressAnimation);
							
				graphMonth =  graphMonth + 1;
				if(graphMonth > 12){
					graphMonth = 1;
					graphYear = graphYear + 1;
				} 
			
			}
		}

		drawGraph(); 
		}

	}
	
	/**
	 * Places the label near the tapped point: the left margin is screenWidth * day / daysInMonth,
	 * for example 960 for day 15 of 30 on a 1920-wide screen.
	 */
	private void showLabel(DataPointInterface dataPoint, int daysInMonth, int colour){
		final RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)graphPointTextView.getLayoutParams(); 
		// From day 26 on, the label shifts left by a sixth of the width so it stays on screen: day
		// 28 of 30 gives 1792 - 320 = 1472.
		if(dataPoint.getX() < 26){
			// The bottom margin is a sixth of the screen height plus the graph container's height
			// scaled by Y/100: 180 + 664 × 0.5 = 512 for a 50 percent point.
			textParams.setMargins((int)Math.round(screenWidth*(dataPoint.getX()/daysInMonth)), 0, 0, (int)Math.round(screenHeight/6+graphRelativeLayout.getLayoutParams().height*(dataPoint.getY()/100))); 
		}else{
			textParams.setMargins((int)Math.round(screenWidth*(dataPoint.getX()/daysInMonth))-(screenWidth/6), 0, 0, (int)Math.round(screenHeight/6+graphRelativeLayout.getLayoutParams().height*(dataPoint.getY()/100)));  
		}
		// Text reads as month name, day and value with a percent sign, with both numbers cut to
		// whole values.
		graphPointTextView.setText(monthNames[graphMonth-1]+" "+ (int)dataPoint.getX() + " - " + (int)dataPoint.getY() + "%"); 
		graphPointTextView.setVisibility(View.VISIBLE);
		// The fade leaves the label transparent until drawGraph hides it or another tap restarts
		// it.
		graphPointTextView.startAnimation(fadeAnimation);
		graphPointTextView.setBackgroundResource(colour);
	}
	 

}
