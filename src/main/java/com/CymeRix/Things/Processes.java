package com.CymeRix.Things;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.DB.Key;
import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.sightread.NewListeningActivity;
import com.CymeRix.sightread.NewListeningActivity2;
import com.CymeRix.sightread.NewListeningActivity3;
import com.CymeRix.sightread.NewListeningActivity4;
import com.CymeRix.sightread.NewListeningActivity5;
import com.CymeRix.sightread.NewReadingLesson;
import com.CymeRix.sightread.NewTimingActivity;
import com.CymeRix.sightread.NewTimingActivity2;
import com.CymeRix.sightread.NewUnderstandingLesson;
import com.CymeRix.sightread.R;
import com.CymeRix.sightread.ReadingPrimary2Activity;
import com.CymeRix.sightread.ReadingPrimaryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class Processes {
	
	/**
	 * Count of characters added past the start position by the TypeOutText thread. Each call
	 * resets it to 0, and because it is static, every TypeOutText thread running at the same time
	 * reads and advances this one counter. Apart from that reset it is only touched inside
	 * runnables posted to the UI thread.
	 */
	static int TypeOutTextPosition = 0;
	
	/**
	 * Pool owned by playSlide. Each call releases the pool stored here through createSoundPool and
	 * stores the fresh one, so at most one slide pool exists at a time, and a slide still sounding
	 * from the previous call is cut off by the release.
	 */
	private static SoundPool slidePool = null;
	
	/**
	 * Intent extra key under which navigateToLevel passes the level number to the lesson activity
	 * it starts.
	 */
	public final static String levelIntent = "com.CymeRix.SightReader.level";
	public final static String levelIntType = "com.CymeRix.SightReader.levelType";

	
	/**
	 * Resets the user's data in a fixed order. The database goes first through wipeDatabase, then
	 * every "UserPrefs" entry (grades, coins, rating counter, chosen parts), then the files in the
	 * custSongs folder, and last the app restarts at its launcher activity. A failed delete does
	 * not stop the loop; the file names are gathered into one long toast that replaces the short
	 * success toast.
	 */
	public static void WipeData(Activity ParentActivity){
		wipeDatabase(ParentActivity);
	    final SharedPreferences settings = ParentActivity.getSharedPreferences("UserPrefs", 0);
	    // apply clears the in-memory preferences at once and writes to disk in the background, so
	    // the restarted screen already sees empty settings.
	    settings.edit().clear().apply();
	    
	    File dir = new File(ParentActivity.getExternalFilesDir(null) + "/custSongs");
    	String errors = "Error deleting the following songs:";
    	
    	// listFiles returns null when the folder does not exist or is not a directory, for example
    	// before any custom song was saved; the guard then skips deletion and the success toast is
    	// shown. A non-empty subfolder cannot be removed by delete and lands in the error list.
    	File[] listFiles = dir.listFiles();
		if (listFiles != null)
			for (File file : listFiles) {
				if (!file.delete())
					errors += "\n" + file.getName();
			}
		
		// The message only grows past its fixed header when at least one name was appended, so
		// comparing lengths tells whether any delete failed. Keep this header text identical to
		// the initial value above if either one is edited.
		if (errors.length() > "Error deleting the following songs:".length())
			Toast.makeText(ParentActivity, errors, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(ParentActivity, "Data deleted", Toast.LENGTH_SHORT).show();
		
		
	    // Fetches this package's launcher intent. FLAG_ACTIVITY_CLEAR_TOP finishes any activities
	    // above an existing instance of it in the task, so the app comes back to its start screen
	    // with the wiped state.
	    Intent i = ParentActivity.getBaseContext().getPackageManager()
	            .getLaunchIntentForPackage( ParentActivity.getBaseContext().getPackageName() );
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    ParentActivity.startActivity(i);
	}
	
	/**
	 * Reveals ReferenceString in the TextView one character per tick from a background thread,
	 * posting each step to the UI thread and sleeping between steps. If the view already shows
	 * text that occurs inside the reference, typing resumes from that text's length instead of
	 * starting over. NoteyView is repositioned on every step according to how long the shown text
	 * is, and Constants.typing is set to true when typing starts.
	 */
	public static void TypeOutText(final String ReferenceString, final TextView TypeOutTextView, final Activity ParentActivity, final ImageView NoteyView){
		Constants.typing = true;
		TypeOutTextPosition = 0;
		
		int AlreadyTypedPos = 0;
		String Check=TypeOutTextView.getText().toString();
		
		// Carriage returns are removed before the containment test, so text shown with them can
		// still match a reference without them.
		Check=Check.replace("\r", "");
		
		// contains is a substring test, not a prefix test. Example: with reference "Hello there"
		// and the view showing "Hello", StartPosition is 5, so the first step shows "Hello" again
		// and each tick adds one character. An empty view always matches and starts at 0; text not
		// found in the reference clears the view and also starts at 0.
		if (!ReferenceString.contains(Check))
			TypeOutTextView.setText("");
		else 
			AlreadyTypedPos = Check.length();
		final int StartPosition = AlreadyTypedPos;
		new Thread(new Runnable() {
			int textLength=0;
			// volatile because it is set in the runnable that runs on the UI thread and read by
			// this background loop.
			volatile boolean Complete = false;
			public void run() {
				while (!Complete){
					ParentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The text shown is the reference up to end. Example: with length 11
							// and StartPosition 5, positions 0 to 6 show ends 5 to 11; position 7
							// gives end 12, which exceeds the length and marks completion. The
							// full string is therefore the last text shown, and the counter stops
							// growing.
							int end = StartPosition + TypeOutTextPosition;
							if (end > ReferenceString.length()){
								Complete = true;
							}
							else{
								// Each tick replaces the whole text with a longer prefix of the
								// reference rather than appending one character.
								TypeOutTextView.setText(ReferenceString.substring(0,end));
								TypeOutTextPosition++;
								
								textLength = end;
								// Keep the mascot beside the text while it is short, hide it once the text gets long
								if (textLength < 100){
									DisplayMetrics DM = new DisplayMetrics();
									ParentActivity.getWindowManager().getDefaultDisplay().getMetrics(DM);
									
									// Horizontal padding is half the screen width less 50 px: a
									// 1080 px wide screen gives 490 px. Both short-text branches
									// use the same values.
									int HorizontalPadding = (DM.widthPixels  / 2) -50;
									// The top padding follows the text view's current top, 50 px
									// above it, so the mascot tracks the text if the layout moves
									// it.
									NoteyView.setPadding(HorizontalPadding, TypeOutTextView.getTop() - 50 , 0, 0);
								} else if (textLength < 180){
									DisplayMetrics DM = new DisplayMetrics();
									ParentActivity.getWindowManager().getDefaultDisplay().getMetrics(DM);
									
									int HorizontalPadding = (DM.widthPixels  / 2) -50;
									NoteyView.setPadding(HorizontalPadding, TypeOutTextView.getTop() - 50 , 0, 0);
								}else{
									// Padding of 1000 px on three sides leaves the image little or
									// no room to draw its content, which is how the mascot leaves
									// view once the text reaches 180 characters.
									NoteyView.setPadding(1000, 0 , 1000, 1000);
									
								}
									
								
							}
						}
					});

					// The UI runnable is posted, not run here, so this check can still see false
					// after the last character. The loop then sleeps and posts one more step,
					// which again finds end past the length and only sets the flag again, so
					// stopping is at most a tick late.
					if (Complete)
						break;
					else							
					try {
						// Each character waits Constants.TypeOutSpeed milliseconds.
						Thread.sleep(Constants.TypeOutSpeed);
					} catch (InterruptedException e) {
						// Sets the interrupt flag again, since sleep clears it when throwing; the
						// loop still ends only through Complete.
						Thread.currentThread().interrupt();
					}
				}
			}
					
			
		}).start();
	}

	/**
	 * Plays a note number by choosing one of six recorded samples (slots 1 to 6 of soundPoolMap,
	 * as filled by loadSoundArray) and shifting it by equal-tempered semitones through the
	 * playback rate. Bands and centres: below 11 uses slot 1 at 4, 11 to 22 slot 2 at 16, 23 to 34
	 * slot 3 at 28, 35 to 46 slot 4 at 40, 47 to 58 slot 5 at 52, and 59 up slot 6 at 64. The
	 * inner bands therefore reach 6 semitones down and 5 up, and a null pool plays nothing.
	 */
	public static void PlayTone(SoundPool sp,int[] soundPoolMap,Activity activity,int note,float vol) {
		if (sp!=null){
	        int soundID = soundPoolMap[4];
	        int specificNote;
	           
	        // select the correct sound pool
	        if (note >= 35) { 
	        	 if (note <= 46) {
	        		 soundID = soundPoolMap[4];
	        		 specificNote = note - 40;
	        	 } else if (note <= 58) { 
		        	 soundID = soundPoolMap[5];
		        	 specificNote = note - 52;
	        	 } else {
	        		 soundID = soundPoolMap[6];
	        		 specificNote = note - 64;
	        	 }
	         } else if (note >= 23) { 
	        	 soundID = soundPoolMap[3];
	        	 specificNote = note - 28;
	        } else if (note >= 11) {
	        	soundID = soundPoolMap[2];
	        	specificNote = note - 16;
	        } else {
	            soundID = soundPoolMap[1];
	            specificNote = note - 4;
	        }
	        
	        // calculate the speed for the note within that pool and play it
	        float speed = (float) Math.pow(Math.pow(2, (double)1/12), specificNote);
	        try {
	        	// Equal left and right volume, priority 1, and loop 0, so the sample plays once.
	        	sp.play(soundID, vol, vol, 1, 0, speed);	
	        } catch (Exception ex){ 
	        	// Any exception thrown by play is shown as a long toast with its message instead
	        	// of reaching the caller.
	        	Toast.makeText(activity, "Error: " + ex.getMessage().toString(), Toast.LENGTH_LONG).show();
	        }
		}
	}
	
	/**
	 * Context version of the same band and rate mapping, for callers without an Activity. It has
	 * no null check and no catch, so sp must not be null, and any exception from play reaches the
	 * caller.
	 */
	public static void PlayTone(SoundPool sp,int[] soundPoolMap,Context activity,int note,float vol) {
	       
		int soundID = soundPoolMap[4];
        int specificNote;
           
        // select the correct sound pool
        if (note >= 35) { 
        	 if (note <= 46) {
        		 soundID = soundPoolMap[4];
        		 specificNote = note - 40;
        	 } else if (note <= 58) { 
	        	 soundID = soundPoolMap[5];
	        	 specificNote = note - 52;
        	 } else {
        		 soundID = soundPoolMap[6];
        		 specificNote = note - 64;
        	 }
         } else if (note >= 23) { 
        	 soundID = soundPoolMap[3];
        	 specificNote = note - 28;
        } else if (note >= 11) {
        	soundID = soundPoolMap[2];
        	specificNote = note - 16;
        } else {
            soundID = soundPoolMap[1];
            specificNote = note - 4;
        }
        
        // calculate the speed for the note within that pool and play it
        float speed = (float) Math.pow(Math.pow(2, (double)1/12), specificNote);
        sp.play(soundID, vol, vol, 1, 0, speed);
        
	}


	/**
	 * Shows the images for 3, 2 and 1 in a screen-wide square centred in baseRelativeLayout, then
	 * slides in a "GO!" text near the top. Every view in the layout is disabled during the
	 * countdown and enabled again after GO appears. A background thread waits 400 ms between
	 * numbers, so GO appears about 1.2 s after the call, and all view work is posted to the UI
	 * thread.
	 */
	public static void Countdown(final RelativeLayout baseRelativeLayout, final Activity ParentActivity){
		final int AnimationSpeed = 600;
		final int delay = 400;
		
		new Thread(new Runnable() {
			// Fields of this runnable are set by the first posted block and read by showNumber and
			// the last block. All three run on the UI thread, and runOnUiThread called from this
			// background thread queues them in order, so the views and the animation set exist
			// before they are used.
			FrameLayout CountdownLayout;
			ImageView Three;
			TextView GoText;
			AnimationSet ThreeAniSet;
			
			// Swaps the countdown number on the UI thread and replays its animation
			private void showNumber(final int imageId) {
				ParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Three.clearAnimation();
						Three.setImageResource(imageId);
						Three.startAnimation(ThreeAniSet);
					}
				});
			}
			
			public void run() {
				
				ParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Disabling runs before the countdown views are added. ableViews with true
						// at the end enables everything in the layout again, these views included.
						ableViews(baseRelativeLayout,false);
						
						DisplayMetrics DM = new DisplayMetrics();
						ParentActivity.getWindowManager().getDefaultDisplay().getMetrics(DM);
						
						CountdownLayout = new FrameLayout(ParentActivity);
				        Three = new ImageView(ParentActivity);
				        Three.setImageResource(R.drawable.num_3);
				        
				        // Text size is the height divided by 26, in pixels; the integer division
				        // happens before Math.round, so a 1920 px tall screen gives 73 px.
				        int textSize = Math.round((DM.heightPixels / 26));
				        GoText = new TextView(ParentActivity);
				        GoText.setText("GO!");
				        GoText.setTextColor(Color.parseColor("#FFFFFF"));
				        GoText.setGravity(Gravity.CENTER);
				        GoText.setVisibility(View.INVISIBLE);
				        GoText.setTypeface(null, Typeface.BOLD);
				        GoText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
				        
						// The top margin for GO is the height divided by 32, 60 px on a 1920 px
						// tall screen.
						int textMarginTop = DM.heightPixels / 32;
				        
				        // -2 is WRAP_CONTENT for both width and height.
				        RelativeLayout.LayoutParams GoParams = new RelativeLayout.LayoutParams(-2, -2);
						GoParams.setMargins( 0, textMarginTop, 0, 0);
				        baseRelativeLayout.addView(GoText, GoParams);
				        
				        final int screenWidth = DM.widthPixels ;
						// The number image is a square as wide as the screen, inside a frame of
						// the same size centred in the layout.
						final FrameLayout.LayoutParams ThreeParams = new FrameLayout.LayoutParams(screenWidth,screenWidth);
						ThreeParams.setMargins( 0, 0, 0, 0);
				        CountdownLayout.addView(Three,ThreeParams);
				        
				        RelativeLayout.LayoutParams CountdownParams = new RelativeLayout.LayoutParams(screenWidth,screenWidth);
				        CountdownParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				        baseRelativeLayout.addView(CountdownLayout, CountdownParams);
					    
				        // The true argument makes the two animations share the set's interpolator.
				        // The fade in runs 600 ms and the fade out 300 ms, and showNumber replays
				        // this same set for each new number.
				        ThreeAniSet = new AnimationSet(true);
						final Animation ThreeAni1 = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_in_animation);
						ThreeAni1.setDuration(AnimationSpeed);
						ThreeAniSet.addAnimation(ThreeAni1);
						final Animation ThreeAni2 = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_out_animation);
						ThreeAni2.setDuration(AnimationSpeed/2);
						ThreeAniSet.addAnimation(ThreeAni2);
						
						Three.clearAnimation();
						Three.startAnimation(ThreeAniSet);
					}
				});
				
				// There are three 400 ms waits: 3 shows, wait, 2, wait, 1, wait, then GO. An
				// interrupt skips the remaining waits, but GO is still shown below.
				try {
					Thread.sleep(delay);
					showNumber(R.drawable.num_2);
					Thread.sleep(delay);
					showNumber(R.drawable.num_1);
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				
				ParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The number frame is removed from the layout, while GoText stays in it
						// after its slide-in.
						baseRelativeLayout.removeView(CountdownLayout);
						
						GoText.setVisibility(View.VISIBLE);
						final Animation slideInAni = AnimationUtils.loadAnimation(ParentActivity, R.anim.slide_in_animation);
						GoText.clearAnimation();
						GoText.startAnimation(slideInAni);
						
						ableViews(baseRelativeLayout,true);
					}
				});
			}
					
			
		}).start();
					
	}
	
	/**
	 * Builds the result screen for a level of type "R"; any other levelType adds nothing. The
	 * grade comes from the average milliseconds per note plus 500 per mistake. Three rows (time,
	 * mistakes, grade) fade in one after another while a progress bar fills, grade letters pop
	 * with sparkles as the bar passes them, and the bar then shrinks by the mistake penalty.
	 * Finally showGrade gets the grade and the delay at which the grade row appears.
	 */
	public static void LevelSummary(RelativeLayout baseRelativeLayout, RelativeLayout fullRelativeLayout, Activity ParentActivity, Date StartTime, Date EndTime, int Mistakes, int TestLength, String levelType,int level){
		DisplayMetrics DM = new DisplayMetrics();
		ParentActivity.getWindowManager().getDefaultDisplay().getMetrics(DM);
		final int screenWidth = DM.widthPixels;
		final int screenHeight = DM.heightPixels;
		
		// The page size comes from the layout params, so the caller must have given
		// baseRelativeLayout exact pixel sizes. MATCH_PARENT and WRAP_CONTENT are negative
		// constants and would give negative sizes throughout.
		int pageScreenWidth = baseRelativeLayout.getLayoutParams().width;
		int pageScreenHeight = baseRelativeLayout.getLayoutParams().height;
		int textColour = Color.parseColor("#FF0000");
		
		final int AnimationSpeed = 1000;
		
		// Elapsed time of the attempt in milliseconds.
		long diff = EndTime.getTime() - StartTime.getTime();
		
		ArrayList<String> categoryList = new ArrayList<String>();
		ArrayList<String> resultList = new ArrayList<String>();
		
		if (levelType.equals("R")){
			categoryList.add("Time:");
			
			// Whole minutes and the seconds left over: 95000 ms gives "1 min, 35 sec".
			String resultString = String.format("%d min, %d sec", 
				    TimeUnit.MILLISECONDS.toMinutes(diff),
				    TimeUnit.MILLISECONDS.toSeconds(diff) - 
				    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))
				); 

			resultList.add(resultString);
			
			categoryList.add("Mistakes:");
			resultList.add(Mistakes + "");
			
			// The level's note count is the product of the first two values in row level-1 of
			// Constants.ReadingLessonLevelDetails, so level is 1-based here.
			int notes = Constants.ReadingLessonLevelDetails[level-1][0] * Constants.ReadingLessonLevelDetails[level-1][1] ;
			// diff and notes are integers, so the division truncates before the double is stored,
			// and a note count of zero throws ArithmeticException.
			double scoreThing = diff / notes;
			// The score in ms per note is floored at 1500, then 500 is added per mistake. Example:
			// 60000 ms over 30 notes is 2000, and one mistake makes it 2500, a B (grade 2).
			if (scoreThing < 1500)
				scoreThing = 1500;
			scoreThing += Mistakes*500;
			String gradeString = "A+";
			int grade = 4;
			categoryList.add("Grade:");
			// Bands: up to 1500 is A+ (4), up to 2000 A (3), up to 2500 B (2), up to 3000 C (1),
			// and above that F (0). Because of the 1500 floor, A+ needs no mistakes and at most
			// 1500 ms per note; a single mistake caps the grade at A.
			if (scoreThing <=1500){
				resultList.add("A+");
				grade = 4;
				gradeString = "A+";
			} else if (scoreThing <=2000){
				grade = 3;
				resultList.add("A");
				gradeString = "A";
			}
			else if (scoreThing <=2500){
				resultList.add("B");
				gradeString = "B";
				grade = 2;
			}
			else if (scoreThing <=3000){
				resultList.add("C");
				gradeString = "C";
				grade = 1;
			}
			else {
				resultList.add("F");
				gradeString = "F";
				grade = 0;
			}
					
			// Always 3 here, one per category added above.
			int maxRows = categoryList.size();
			
			// Each row is a sixth of the page height: a 900 px page gives rows of 150 px and text
			// of 120 px.
			int TextHeight = Math.round(pageScreenHeight / (maxRows*2));
			int textSize = (int) Math.round(TextHeight * 0.8);
			
			String text = "Time:";
			final TextView TitleTextView = new TextView(ParentActivity);
			TitleTextView.setText(text);
			TitleTextView.setTextColor(textColour);
			TitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			// Running start delay in ms for the staggered fades. The title fades in at 1000 ms,
			// then the results and titles follow at 3000, 4000, 5000, 6000 and 7000 ms.
			int offset = 1000;
			
			
			RelativeLayout.LayoutParams TitleParams = new RelativeLayout.LayoutParams(pageScreenWidth/2,pageScreenHeight/ (maxRows *2));
			TitleParams.setMargins( 0, 0 , 0, 0);
			baseRelativeLayout.addView(TitleTextView, TitleParams);
			
			AnimationUtils AniUtils = new AnimationUtils();
			Animation fadeInAni = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_in_animation);
			fadeInAni.setStartOffset(offset);
			TitleTextView.clearAnimation();
			// setAnimation only attaches the animation; it starts when the view is next drawn, so
			// the start offset counts from the first frame after the views are added.
			TitleTextView.setAnimation(fadeInAni);
			
			// Progress bar
			
			final RelativeLayout ProgressLayout = new RelativeLayout(ParentActivity);
			// Three layers share ProgParams and are drawn in the order added: the white backing,
			// the green fill that gets scaled, and the outline on top.
			ProgressLayout.setBackgroundColor(Color.parseColor("#00FF00"));
			RelativeLayout.LayoutParams ProgParams = new RelativeLayout.LayoutParams(pageScreenWidth/2,textSize);
			ProgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// The bar is centred at 70% of the page height, as tall as the text size and half the
			// page wide.
			ProgParams.setMargins(0, (int) Math.round(pageScreenHeight * 0.7), 0, 0);
			
			RelativeLayout ProgressBackLayout = new RelativeLayout(ParentActivity);
			ProgressBackLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			baseRelativeLayout.addView(ProgressBackLayout,ProgParams);
			
			baseRelativeLayout.addView(ProgressLayout, ProgParams);
			
			final RelativeLayout ProgressCoverLayout = new RelativeLayout(ParentActivity);
			ProgressCoverLayout.setBackgroundResource(R.drawable.progress_outline);
			baseRelativeLayout.addView(ProgressCoverLayout,ProgParams);
			
			// Letters sit just below the bar at left margins of GradeStatcX plus 1, 2, 3 and 3.9
			// gaps. Example: a page 1200 px wide with 120 px text gives GradeStatcX 300 - 15 = 285
			// and a gap of 150. C, B, A and A+ then start at 435, 585, 735 and 870, just before
			// the quarter marks of a bar spanning 300 to 900.
			int GradeStatY = (int) Math.round(pageScreenHeight * 0.7) + textSize;
			int GradeStatcX = (pageScreenWidth/4) - (textSize/8);
			int GradeGap = pageScreenWidth / 8;
			
			final TextView GradeCTextView = new TextView(ParentActivity);
			text = "C";
			GradeCTextView.setText(text);
			GradeCTextView.setTextColor(textColour);
			GradeCTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize/2);
			GradeCTextView.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams GradeCTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			GradeCTextParams.setMargins( GradeGap+GradeStatcX, GradeStatY, 0, 0);
			baseRelativeLayout.addView(GradeCTextView, GradeCTextParams);
			
			final TextView GradeBTextView = new TextView(ParentActivity);
			text = "B";
			GradeBTextView.setText(text);
			GradeBTextView.setTextColor(textColour);
			GradeBTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize/2);
			GradeBTextView.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams GradeBTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			GradeBTextParams.setMargins( (GradeGap*2)+GradeStatcX, GradeStatY, 0, 0);
			baseRelativeLayout.addView(GradeBTextView, GradeBTextParams);
			
			final TextView GradeATextView = new TextView(ParentActivity);
			text = "A";
			GradeATextView.setText(text);
			GradeATextView.setTextColor(textColour);
			GradeATextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize/2);
			GradeATextView.setVisibility(View.INVISIBLE);

			RelativeLayout.LayoutParams GradeATextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			GradeATextParams.setMargins( (GradeGap*3)+GradeStatcX, GradeStatY, 0, 0);
			baseRelativeLayout.addView(GradeATextView, GradeATextParams);
			
			final TextView GradeAPTextView = new TextView(ParentActivity);
			text = "A+";
			GradeAPTextView.setText(text);
			GradeAPTextView.setTextColor(textColour);
			GradeAPTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize/2);
			GradeAPTextView.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams GradeAPTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			GradeAPTextParams.setMargins( (int) (GradeGap*3.9)+GradeStatcX, GradeStatY, 0, 0);
			baseRelativeLayout.addView(GradeAPTextView, GradeAPTextParams);
			
			// The bar first fills to the score without the mistake penalty
			scoreThing = diff / notes;
			
			if (scoreThing <1500) scoreThing =1500;
			// Maps the score to a bar fraction clamped to 0 to 1: 1500 gives 1, 2000 gives 0.75,
			// 2500 gives 0.5, 3000 gives 0.25, and 3500 or more gives 0. Each quarter mark
			// therefore matches a grade boundary from C to A+.
			float progressVal = (float) ((3500 - scoreThing) / 2000 );
			if (progressVal < 0) progressVal = 0;
			if (progressVal>1)progressVal=1;
		    // Scales only the width, from 0 to progressVal around the default pivot at the left
		    // edge, over 2000 ms after the 1000 ms delay; fillAfter keeps the final width.
		    ScaleAnimation progressAni = new ScaleAnimation(0, progressVal , 1, 1);
		    progressAni.setDuration(AnimationSpeed*2);
		    progressAni.setFillAfter(true);
		    progressAni.setStartOffset(offset);
			
		    // Time in ms for the bar to cross one quarter of its full width: 2000 ms covers
		    // progressVal, so a quarter takes 2000 / (4 × progressVal). Example: 0.75 gives about
		    // 667 ms. It is only used in the branches below, where progressVal exceeds 0.25.
		    final float fowardsOffset = AnimationSpeed*2/(progressVal * 4);
		    
		    int graphicOffset = GradeGap;
		    
		    // Each quarter mark the bar reaches adds a sparkle and a pop for that letter, nested
		    // so that a higher mark includes the lower ones. Each fires 100 ms before the bar
		    // arrives, at offset + k × fowardsOffset - 100. With progressVal 0.75 and offset 1000,
		    // that is C at 1567, B at 2233 and A at 2900 ms.
		    if (progressVal > 0.25f){
		    	int SparkleOffset = Math.round(fowardsOffset * 1) + offset - 100;
	    	    // Sparkles go on fullRelativeLayout in screen coordinates: one gap left of the
	    	    // screen's centre line for C, then one gap further right for each higher grade.
	    	    // They sit at 41% of the screen height plus the text size, each three text sizes
	    	    // wide.
	    	    drawSparkle(ParentActivity, fullRelativeLayout, (screenWidth/2) - (graphicOffset),(int) Math.round(screenHeight * 0.41 )+ textSize ,textSize*3, SparkleOffset, false);

		        
		        AnimationUtils AniUtils2 = new AnimationUtils();
		        Animation fadeInAni1 = AnimationUtils.loadAnimation(ParentActivity,R.anim.pop_big_animation);			
		        fadeInAni1.setStartOffset(SparkleOffset);
		        GradeCTextView.clearAnimation();
		        GradeCTextView.setAnimation(fadeInAni1);
		        if (progressVal>=0.5f){
		        	SparkleOffset = Math.round(fowardsOffset * 2) + offset - 100;
		        	drawSparkle(ParentActivity, fullRelativeLayout, screenWidth/2, (int) Math.round(screenHeight * 0.41 )+textSize, textSize*3, SparkleOffset, false);
		        	AniUtils2 = new AnimationUtils();
		 	        fadeInAni1 = AnimationUtils.loadAnimation(ParentActivity,R.anim.pop_big_animation);			
		 	        fadeInAni1.setStartOffset(SparkleOffset);
			        GradeBTextView.clearAnimation();
			        GradeBTextView.setAnimation(fadeInAni1);
			        if (progressVal>=0.75f){
			        	SparkleOffset = Math.round(fowardsOffset * 3) + offset - 100;
			        	drawSparkle(ParentActivity, fullRelativeLayout, (screenWidth/2) +graphicOffset, (int) Math.round(screenHeight * 0.41 )+textSize, textSize*3, SparkleOffset, false);
			        	AniUtils2 = new AnimationUtils();
			 	        fadeInAni1 = AnimationUtils.loadAnimation(ParentActivity,R.anim.pop_big_animation);			
			 	        fadeInAni1.setStartOffset(SparkleOffset);
				        GradeATextView.clearAnimation();
				        GradeATextView.setAnimation(fadeInAni1);
				        if (progressVal>=1f){
				        	SparkleOffset = Math.round(fowardsOffset * 4) + offset - 100;
				        	drawSparkle(ParentActivity, fullRelativeLayout, (screenWidth/2) +(graphicOffset*2), (int) Math.round(screenHeight * 0.41 )+textSize, textSize*3, SparkleOffset, false);
				        	AniUtils2 = new AnimationUtils();
				 	        fadeInAni1 = AnimationUtils.loadAnimation(ParentActivity,R.anim.pop_big_animation);			
				 	        fadeInAni1.setStartOffset(SparkleOffset);
					        GradeAPTextView.clearAnimation();
					        GradeAPTextView.setAnimation(fadeInAni1);
				        }
			        }
		        }
		    }   
		    
		    
		    // The penalty shrink starts 2000 ms after the fill ends.
		    int FinalOffset = offset +1000;
		    final float fProgressVal = progressVal; 
		    // Holds the unpenalised score set above; the listener adds the mistake penalty to it
		    // again.
		    final double fscoreThing = scoreThing;
			progressAni.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) {
				}

				// Shrink the bar again by the mistake penalty
				@Override
				public void onAnimationEnd(Animation animation) {
					// Example: an unpenalised 2000 fills the bar to 0.75, and one mistake gives
					// 2500, so the bar shrinks to 0.5. The result is clamped to 0 to 1 like the
					// fill.
					float progressVal = (float) ((3500 - (fscoreThing + (Mistakes*500))) / 2000.0 );
					if (progressVal  < 0) progressVal = 0;
					if (progressVal>1)progressVal=1;
					
				    ScaleAnimation progressAni = new ScaleAnimation(fProgressVal, progressVal , 1, 1);
				    progressAni.setDuration(1000);
				    progressAni.setFillAfter(true);
				    progressAni.setStartOffset(FinalOffset	);
					
				    // Replaces the finished fill animation with the shrink, which starts from the
				    // width the fill reached.
				    ProgressLayout.setAnimation(progressAni);
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}});
		    
		    
			ProgressLayout.clearAnimation();
			ProgressLayout.setAnimation(progressAni);
			
			
			// Second Result
			
			offset += AnimationSpeed*2;
			// The time result goes in the right half of the first row, from the page's horizontal
			// middle, and fades in at 3000 ms.
			text = resultString;
			final TextView ResultTextView = new TextView(ParentActivity);
			ResultTextView.setText(text);
			ResultTextView.setTextColor(textColour);
			ResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			
			RelativeLayout.LayoutParams ResultParams = new RelativeLayout.LayoutParams(pageScreenWidth/2,TextHeight);
			ResultParams.setMargins( pageScreenWidth/2, (0), 0, 0);
			
			baseRelativeLayout.addView(ResultTextView, ResultParams);
			
			AnimationUtils AniUtils1 = new AnimationUtils();
			Animation fadeInAni1 = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_in_animation);
			fadeInAni1.setStartOffset(offset);
			ResultTextView.clearAnimation();
			ResultTextView.setAnimation(fadeInAni1);
			
			offset += 1000;
			
			// Third Title
			
			text = "Mistakes:";
			final TextView ResultMistakesTextView = new TextView(ParentActivity);
			ResultMistakesTextView.setText(text);
			ResultMistakesTextView.setTextColor(textColour);
			ResultMistakesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			
			RelativeLayout.LayoutParams MistakesTitleParams = new RelativeLayout.LayoutParams(pageScreenWidth/2,pageScreenHeight/ (maxRows *2));		
			// The second row sits one TextHeight down; its title fades in at 4000 ms and the
			// mistake count at 5000 ms.
			MistakesTitleParams.setMargins( 0, TextHeight, 0, 0);
			baseRelativeLayout.addView(ResultMistakesTextView, MistakesTitleParams);
			
			AniUtils1 = new AnimationUtils();
			Animation MistakesTitlefadeInAni1 = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_in_animation);
			MistakesTitlefadeInAni1.setStartOffset(offset);
			ResultMistakesTextView.clearAnimation();
			ResultMistakesTextView.setAnimation(MistakesTitlefadeInAni1);
			
			offset += 1000;
			
			// Third Result
			
			text = Mistakes + "";
			final TextView ResultMTextView = new TextView(ParentActivity);
			ResultMTextView.setText(text);
			ResultMTextView.setTextColor(textColour);
			ResultMTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			
			RelativeLayout.LayoutParams ResultMParams = new RelativeLayout.LayoutParams(pageScreenWidth/2,TextHeight);
			ResultMParams.setMargins( pageScreenWidth/2, (TextHeight), 0, 0);
			baseRelativeLayout.addView(ResultMTextView, ResultMParams);
			
			AnimationUtils AniUtils2 = new AnimationUtils();
			Animation fadeInAni2 = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_in_animation);
			fadeInAni2.setStartOffset(offset);
			ResultMTextView.clearAnimation();
			ResultMTextView.setAnimation(fadeInAni2);
			
			offset += 1000;
			
			// Fourth Title
			
			text = "Grade:";
			final TextView GradesTextView = new TextView(ParentActivity);
			GradesTextView.setText(text);
			GradesTextView.setTextColor(textColour);
			GradesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);

			RelativeLayout.LayoutParams GradesTitleParams = new RelativeLayout.LayoutParams(pageScreenWidth/2,pageScreenHeight/ (maxRows *2));
			// The third row sits two TextHeights down; its title fades in at 6000 ms and the grade
			// letter at 7000 ms.
			GradesTitleParams.setMargins( 0, (TextHeight*2), 0, 0);
			baseRelativeLayout.addView(GradesTextView, GradesTitleParams);
			
			AniUtils1 = new AnimationUtils();
			Animation GradesTitlefadeInAni3 = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_in_animation);
			GradesTitlefadeInAni3.setStartOffset(offset);
			GradesTextView.clearAnimation();
			GradesTextView.setAnimation(GradesTitlefadeInAni3);
			
			offset += 1000;
			
			// Fourth Result
			
			text = gradeString;
			final TextView GradeResultTextView = new TextView(ParentActivity);
			GradeResultTextView.setText(text);
			GradeResultTextView.setTextColor(textColour);
			GradeResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			
			RelativeLayout.LayoutParams GradeResultParams = new RelativeLayout.LayoutParams(screenWidth/2,TextHeight);
			GradeResultParams.setMargins( screenWidth/2, (TextHeight*2), 0, 0);
			
			baseRelativeLayout.addView(GradeResultTextView, GradeResultParams);
			
			AniUtils1 = new AnimationUtils();
			Animation fadeInAni4 = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_in_animation);
			fadeInAni4.setStartOffset(offset);
			GradeResultTextView.clearAnimation();
			GradeResultTextView.setAnimation(fadeInAni4);
			// showGrade gets the same 7000 ms delay, so the grade image, its sound and the end
			// buttons arrive together with the grade text.
			showGrade(ParentActivity,levelType,level,grade,fullRelativeLayout,offset);
		}
	}
	
	/**
	 * Presents a final grade and records it. After showGradeOffset ms it drops an exam-paper view
	 * holding the grade image and plays the grade sound, and it draws the end buttons, allowing
	 * Next only for a grade above 0. If the grade beats the stored one, it saves it, pays the
	 * difference in coins, creates an entry for the next level and advances the rating counter.
	 */
	public static void showGrade(Activity context,String levelType,int levelNum, int grade, RelativeLayout fullRelativeLayout,int showGradeOffset){
		
		DisplayMetrics DM = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(DM);
		int screenWidth = DM.widthPixels;
		int screenHeight = DM.heightPixels;
		// The paper is 75.3% of the screen height wide and the full screen height tall, centred.
		int paperSize =  (int) Math.round(screenHeight * 0.753);
		
		RelativeLayout paperRelativeLayout = new RelativeLayout(context);
		paperRelativeLayout.setBackgroundResource(R.drawable.exam_paper);
		paperRelativeLayout.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams ScoreImageParams = new RelativeLayout.LayoutParams(paperSize,screenHeight);
		ScoreImageParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		
		fullRelativeLayout.addView(paperRelativeLayout, ScoreImageParams);
		
		ImageView gradeImageView = new ImageView(context);
		
		// Grades 1 to 4 map to C, B, A and A+. 0 and any other value, including the negative
		// grades showGradeProgress can pass, show F.
		switch(grade){
			case 1:
				gradeImageView.setImageResource(R.drawable.grade_c);
				break;
			case 2:
				gradeImageView.setImageResource(R.drawable.grade_b);
				break;
			case 3:
				gradeImageView.setImageResource(R.drawable.grade_a);
				break;
			case 4:
				gradeImageView.setImageResource(R.drawable.grade_ap);
				break;
			default:
				gradeImageView.setImageResource(R.drawable.grade_f);
				break;
		}
		
		
		playGradeSound(grade, showGradeOffset, context);
	    
	    // The grade image is a centred square half as wide as the paper.
	    RelativeLayout.LayoutParams activeScoreImageParams = new RelativeLayout.LayoutParams((paperSize) / 2, (paperSize) / 2);
		activeScoreImageParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		paperRelativeLayout.addView(gradeImageView,activeScoreImageParams);
		
		AnimationUtils aniUtils = new AnimationUtils();
		Animation drop = AnimationUtils.loadAnimation(context, R.anim.grade_drop_animation);
		drop.setStartOffset(showGradeOffset);
		paperRelativeLayout.setAnimation(drop);
		
		// Both branches give the buttons a bottom padding of one sixteenth of the screen width.
		if (grade > 0)
			drawNextButtons(context,showGradeOffset,levelType,levelNum,fullRelativeLayout,true, screenWidth/16);
		else
			drawNextButtons(context,showGradeOffset,levelType,levelNum,fullRelativeLayout,false, screenWidth/16);
    	
		SharedPreferences settings = context.getSharedPreferences("UserPrefs", 0);
		// Grades are keyed by type and level, such as "R7", and a missing entry reads as 0 here.
		int currentLevelGrade = settings.getInt(levelType + levelNum, 0);
		int getRateCount = settings.getInt("askedRate", 0);
		int nextLevel = levelNum +1;
		// -1 means the next level has no entry yet. addButtonDetails shows the locked badge only
		// for -1, so writing 0 below unlocks that button.
		int nextLevelGrade = settings.getInt(levelType + nextLevel, -1);
		
		// Only a strictly better grade writes anything. An equal or lower result saves nothing,
		// pays no coins and does not advance the rating counter.
		if (grade > currentLevelGrade){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(levelType + levelNum, grade);
			
			// The coins paid equal the improvement: a stored C (1) beaten by an A (3) pays 2.
			if ((grade - currentLevelGrade) >0)
				addCoins(context,grade-currentLevelGrade,fullRelativeLayout, true);

			if (nextLevelGrade == -1)
				editor.putInt(levelType + nextLevel, 0);
			
			// Check if we need to prompt the user to RATE
			// if askedRate is -1 they have already been sent to rate the app.
			if (getRateCount >-1){
				// Prompt on every 8th improved result, 1.75 seconds after the level results show.
				getRateCount+=1;
				// Example: the counter going from 7 to 8 schedules the prompt, while 9 through 15
				// do not.
				if (getRateCount % 8 ==0 ){					
					Timer RevievwTimer = new Timer();
					// The Timer thread runs PromptReview after 1750 ms, and PromptReview posts the
					// two-button popup to the UI thread.
					RevievwTimer.schedule(new PromptReview(context, fullRelativeLayout), 1750);
				}
				editor.putInt("askedRate", getRateCount);
			}

			// commit writes synchronously, so the new grade and counter are on disk before this
			// method returns.
			editor.commit();
		}
	}
	
	/**
	 * Displays the back and retry buttons, pass over full relative layout to show full screen
	 * @param context
	 * @param baseRelativeLayout
	 * @param showButtonsOffset
	 * @param topPadding
	 */
	
	public static void drawTwoBattons(final Activity context,RelativeLayout baseRelativeLayout, int showButtonsOffset, int topPadding){
		// Grab the screen dimensions.
		DisplayMetrics DM = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(DM);
		int screenWidth = DM.widthPixels;
		int screenHeight = DM.heightPixels;
		
				// Create all the buttons on the screen
				RelativeLayout BackButtonLayout = new RelativeLayout(context);
				// Each button is three views stacked with the same params: the plain image, the
				// "1" image that fades in, and an empty layout added last, so it lies on top and
				// takes the clicks.
				RelativeLayout RetryButtonLayout = new RelativeLayout(context);
				final ImageView RetryButtonImageView = new ImageView(context);
				RetryButtonImageView.setImageResource(R.drawable.navigation_retry);
				final ImageView RetryButtonImageView1 = new ImageView(context);
				RetryButtonImageView1.setImageResource(R.drawable.navigation_retry1);
				final ImageView BackButtonImageView = new ImageView(context);
				BackButtonImageView.setImageResource(R.drawable.navigation_back);
				final ImageView BackButtonImageView1 = new ImageView(context);
				BackButtonImageView1.setImageResource(R.drawable.navigation_back1);
				RetryButtonImageView1.setVisibility(View.INVISIBLE);
				BackButtonImageView1.setVisibility(View.INVISIBLE);
				
				// Fade in active images of buttons
				AnimationUtils AniUtils2 = new AnimationUtils();
				// One Animation object drives both active images, so they fade in together 1000 ms
				// in.
				Animation FadeAni = AnimationUtils.loadAnimation(context, R.anim.nav_button_fade_animation);
				FadeAni.setStartOffset(1000);
				RetryButtonImageView1.clearAnimation();
				BackButtonImageView1.clearAnimation();
				RetryButtonImageView1.startAnimation(FadeAni);
				BackButtonImageView1.startAnimation(FadeAni);
				
				
				// Buttons are squares of the height divided by 3.5, and ButtonWidth only sets the
				// padding. Example on 1920 × 1080: the size is 309 and the padding 48. Retry
				// starts at 960 + 96 = 1056 and Back at 960 - 309 - 96 = 555, leaving an equal gap
				// either side of the centre.
				int ButtonWidth = screenWidth/4;
				int ButtonHeight =  (int) Math.round(screenHeight/3.5);
				int padding = ButtonWidth/10;
				
				// Place the back and retry buttons
				RelativeLayout.LayoutParams RetryButtonParams = new RelativeLayout.LayoutParams(ButtonHeight, ButtonHeight);
				RetryButtonParams.setMargins( (screenWidth/2) + (padding*2), topPadding, 0, 0);
				RelativeLayout.LayoutParams BackButtonParams = new RelativeLayout.LayoutParams(ButtonHeight, ButtonHeight);
				BackButtonParams.setMargins( (screenWidth/2) - ButtonHeight- (padding*2) , topPadding, 0, 0);
				
				// Now add all the buttons to the screen
				baseRelativeLayout.addView(BackButtonImageView, BackButtonParams);
				baseRelativeLayout.addView(BackButtonImageView1, BackButtonParams);
				baseRelativeLayout.addView(BackButtonLayout, BackButtonParams);
				
				baseRelativeLayout.addView(RetryButtonImageView, RetryButtonParams);
				baseRelativeLayout.addView(RetryButtonImageView1, RetryButtonParams);
				baseRelativeLayout.addView(RetryButtonLayout, RetryButtonParams);
				
				final Animation RetryAni = AnimationUtils.loadAnimation(context, R.anim.slide_in_animation);
				RetryAni.setStartOffset(showButtonsOffset);
				RetryButtonImageView.clearAnimation();
				RetryButtonImageView.startAnimation(RetryAni);
				
				final Animation BackAni = AnimationUtils.loadAnimation(context, R.anim.slide_in_animation);
				BackAni.setStartOffset(showButtonsOffset);
				BackButtonImageView.clearAnimation();
				BackButtonImageView.startAnimation(BackAni);
				
				BackButtonLayout.setOnClickListener(new Button.OnClickListener() {
				    public void onClick(View v) {
				    	Animation ClickAni = AnimationUtils.loadAnimation(context, R.anim.nav_button_fade_animation);
				    	BackButtonImageView.startAnimation(ClickAni); 
				    	BackButtonImageView1.startAnimation(ClickAni);
				    	// Back closes the current activity.
				    	context.finish();
				    }
				    
				});

				
				RetryButtonLayout.setOnClickListener(new Button.OnClickListener() {
				    public void onClick(View v) {
				    	Animation ClickAni = AnimationUtils.loadAnimation(context, R.anim.nav_button_fade_animation);
				    	RetryButtonImageView.startAnimation(ClickAni); 
				    	RetryButtonImageView1.startAnimation(ClickAni);
				    	// Retry starts the same activity again with the intent it was started
				    	// with, then finishes the current instance.
				    	context.startActivity(context.getIntent());
				    	context.finish();
				    }
				    
				});
				
	}
	
/**
 * Draws Retry at the bottom centre, Back to its left and, when allowed, Next to its right, all
 * inside baseRelativeLayout. Retry reopens levelNum and Next opens levelNum + 1 through
 * navigateToLevel, which gates levels from 5 upward on the full version; Back finishes the
 * activity. Each button stacks a plain image, an active image and a click layout on top.
 */
public static void drawNextButtons(final Activity context, int offSet, final String levelType, final int levelNum,RelativeLayout baseRelativeLayout, boolean allowNextLevel, int padding){
		
		// Grab the screen dimensions.
		DisplayMetrics DM = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(DM);
		int screenWidth = DM.widthPixels;
		int screenHeight = DM.heightPixels;
		
				// Create all the buttons on the screen
				RelativeLayout RetryButtonLayout = new RelativeLayout(context);
				RelativeLayout BackButtonLayout = new RelativeLayout(context);
				RelativeLayout NextLevelButtonLayout = new RelativeLayout(context);
				ImageView RetryButtonImageView = new ImageView(context);
				RetryButtonImageView.setImageResource(R.drawable.navigation_retry);
				ImageView BackButtonImageView = new ImageView(context);
				BackButtonImageView.setImageResource(R.drawable.navigation_back);
				ImageView NextLevelButtonImageView = new ImageView(context);
				NextLevelButtonImageView.setImageResource(R.drawable.navigation_next);
				ImageView RetryButtonImageView1 = new ImageView(context);
				RetryButtonImageView1.setImageResource(R.drawable.navigation_retry1);
				ImageView BackButtonImageView1 = new ImageView(context);
				BackButtonImageView1.setImageResource(R.drawable.navigation_back1);
				ImageView NextLevelButtonImageView1 = new ImageView(context);
				NextLevelButtonImageView1.setImageResource(R.drawable.navigation_next1);
				NextLevelButtonImageView1.setVisibility(View.INVISIBLE);
				
				// Fade in active images of buttons
				AnimationUtils AniUtils2 = new AnimationUtils();
				Animation FadeAni = AnimationUtils.loadAnimation(context, R.anim.nav_button_fade_animation);
				// The active images start fading in at offSet, before the slide-ins, which start
				// at offSet + 1000, +1100 and +1200 for Retry, Back and Next.
				FadeAni.setStartOffset(offSet);
				RetryButtonImageView1.clearAnimation();
				BackButtonImageView1.clearAnimation();
				NextLevelButtonImageView1.clearAnimation();
				RetryButtonImageView1.startAnimation(FadeAni);
				BackButtonImageView1.startAnimation(FadeAni);
				NextLevelButtonImageView1.startAnimation(FadeAni);
				
				// Buttons are squares an eighth of the screen wide: 240 px on a 1920 px screen.
				int NavButtonWidth = Math.round(screenWidth/8);
				int NavButtonPadding = padding;
				
				// Place the back and retry buttons
				RelativeLayout.LayoutParams RetryButtonParams = new RelativeLayout.LayoutParams(NavButtonWidth, NavButtonWidth);
				RetryButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				// The bottom margin is the padding argument; showGrade passes a sixteenth of the
				// screen width, 120 px on 1920.
				RetryButtonParams.setMargins( 0, 0 , 0, NavButtonPadding);
				RetryButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				
				RetryButtonLayout.setOnClickListener(new Button.OnClickListener() {
				    public void onClick(View v) {
				    	// navigateToLevel does nothing for level 5 and above without the full
				    	// version, so Retry has no effect there.
				    	navigateToLevel(context,levelType,levelNum);
				    }
				    
				});
				
				baseRelativeLayout.addView(RetryButtonImageView, RetryButtonParams);
				baseRelativeLayout.addView(RetryButtonImageView1, RetryButtonParams);
				baseRelativeLayout.addView(RetryButtonLayout, RetryButtonParams);
				
				final Animation RetryAni = AnimationUtils.loadAnimation(context, R.anim.slide_in_animation);
				RetryAni.setStartOffset(offSet + 1000);
				RetryButtonImageView.clearAnimation();
				RetryButtonImageView.startAnimation(RetryAni);
				
				offSet+=100;
				
				RelativeLayout.LayoutParams BackButtonParams = new RelativeLayout.LayoutParams(NavButtonWidth, NavButtonWidth);
				// screenWidth/8*3 divides first. On 1920 px this gives 720 - 240 = 480, placing
				// Back from 480 to 720, left of the centred Retry at 840 to 1080.
				BackButtonParams.setMargins( (screenWidth/8*3) - (NavButtonWidth) , 0, 0, NavButtonPadding);
				BackButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				
				BackButtonLayout.setOnClickListener(new Button.OnClickListener() {
				    public void onClick(View v) {
				        context.finish();
				    }
				    
				});
				
				baseRelativeLayout.addView(BackButtonImageView, BackButtonParams);
				baseRelativeLayout.addView(BackButtonImageView1, BackButtonParams);
				baseRelativeLayout.addView(BackButtonLayout, BackButtonParams);
				
				final Animation BackAni = AnimationUtils.loadAnimation(context, R.anim.slide_in_animation);
				BackAni.setStartOffset(offSet + 1000);
				
				BackButtonImageView.clearAnimation();
				BackButtonImageView.startAnimation(BackAni);
				
				offSet+=100;
				
				// No next button after the last level of each type
				if (((levelType.equals("R") && levelNum >= Constants.readingLevels ) ||
						(levelType.equals("U") && levelNum >= 13 ) ||
						(levelType.equals("T") && levelNum >= Constants.timingLevels ) ||
						(levelType.equals("L") && levelNum >= Constants.listeningLevels)))
					allowNextLevel = false;

				// Checked only while Next is still allowed, since it scans every installed
				// package.
				if (allowNextLevel)
					allowNextLevel = isFullVersionNoRedirect(context);
				if (allowNextLevel){
					RelativeLayout.LayoutParams NextLevelButtonParams = new RelativeLayout.LayoutParams(NavButtonWidth, NavButtonWidth);
					NextLevelButtonParams.addRule(RelativeLayout.RIGHT_OF, RetryButtonLayout.getId());			
					// Next's left margin is five eighths of the screen width, 1200 px on 1920.
					NextLevelButtonParams.setMargins( (screenWidth/8*5), 0 , 0, NavButtonPadding);
					NextLevelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				
				NextLevelButtonLayout.setOnClickListener(new Button.OnClickListener() {
				    public void onClick(View v) {
				    	navigateToLevel(context,levelType,levelNum + 1);
				    }
				    
				});
				
				baseRelativeLayout.addView(NextLevelButtonImageView, NextLevelButtonParams);
				baseRelativeLayout.addView(NextLevelButtonImageView1, NextLevelButtonParams);
				baseRelativeLayout.addView(NextLevelButtonLayout, NextLevelButtonParams);
				
				final Animation NextAni = AnimationUtils.loadAnimation(context, R.anim.slide_in_animation);
				NextAni.setStartOffset(offSet + 1000);
				
				NextLevelButtonImageView.clearAnimation();
				NextLevelButtonImageView.startAnimation(NextAni);
				}
	}

	/**
	 * Opens the lesson activity for a type and level, then finishes the current one. Levels below
	 * 5 always open; the others open only when a full-version package is installed, and otherwise
	 * nothing happens. An unknown levelType keeps the NewReadingLesson intent made first.
	 */
	public static void navigateToLevel(Activity context,String levelType,int levelNum){
		// The first levels are always available, the rest only in the full version
		
		if (levelNum < 5 || isFullVersionNoRedirect(context)){
	        Intent c = new Intent(context,NewReadingLesson.class);
	        
	        // Note Theres new reading lesson activities for primary
	        
	        if (levelType.equals("R")){
				// For "R": levels 0 to 2 and 6 use ReadingPrimaryActivity, 15 and 16 use
				// ReadingPrimary2Activity, and all others use NewReadingLesson.
				switch (levelNum){
				case 0:
				case 1:
				case 2: 
					c = new Intent(context,ReadingPrimaryActivity.class);
					break;
				case 6:
					c = new Intent(context,ReadingPrimaryActivity.class);
					break;
				case 15:
				case 16:
					c = new Intent(context,ReadingPrimary2Activity.class);
					break;
					
				default: c = new Intent(context,NewReadingLesson.class);
				}	        
	        } else if (levelType.equals("T")){
				// For "T": levels 1 to 4 use NewTimingActivity, and all others use
				// NewTimingActivity2.
				switch (levelNum){
				case 1:
				case 2:
				case 3:
				case 4:
					c = new Intent(context,NewTimingActivity.class);
					break;
				default: c = new Intent(context,NewTimingActivity2.class);
				}
	        } else if (levelType.equals("L")) {
				// For "L": level 1 uses NewListeningActivity, 2 and 8 NewListeningActivity2, 6 and
				// 7 NewListeningActivity4, 10 NewListeningActivity5, and 3 to 5, 9, 11 and any
				// other level NewListeningActivity3.
				switch (levelNum){
				case 1:
					c = new Intent(context,NewListeningActivity.class);
					break;
				case 2:
				case 8:
					c = new Intent(context,NewListeningActivity2.class);
					break;
				case 3:
				case 4:
				case 5:
				case 9:
				case 11: 
					c = new Intent(context,NewListeningActivity3.class);
					break;
				case 6:
				case 7:
					c = new Intent(context,NewListeningActivity4.class);
					break;
				case 10:
					c = new Intent(context,NewListeningActivity5.class);
					break;
				default: c = new Intent(context,NewListeningActivity3.class);
				}
	        } else if (levelType.equals("U")) {
            	c=new Intent(context,NewUnderstandingLesson.class);            	
            }
	        
			// Only the level number is added as an extra, under levelIntent.
			c.putExtra(levelIntent, levelNum);
			context.startActivity(c);
			
			
	        // Finishing after the start removes this screen from the back stack, so Back from the
	        // new lesson does not return to it.
	        context.finish();	        
		}
	}
	

	
	/**
	 * Adds a bold red TextView that fills the layout and places its text through padding and
	 * gravity. setTextSize without a unit takes scaled pixels, unlike the COMPLEX_UNIT_PX sizes in
	 * the other methods. The id lets other views refer to it in layout rules.
	 */
	private static void DrawGradeStats(Activity ParentActivity, int Left, int Top, int Right, int Bottom, int Gravity, int textSize, String text, RelativeLayout baseRelativeLayout, int id){
		TextView GradeResultTextView = new TextView(ParentActivity);
		
		RelativeLayout.LayoutParams GradeResultTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		GradeResultTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		GradeResultTextView.setPadding(Left, Top, Right, Bottom);
		GradeResultTextView.setGravity(Gravity);
		GradeResultTextView.setTextColor(Color.parseColor("#FF0000"));
		GradeResultTextView.setTextSize(textSize);
		GradeResultTextView.setTypeface(null, Typeface.BOLD);
		GradeResultTextView.setId(id);
		GradeResultTextView.setText(text);
		baseRelativeLayout.addView(GradeResultTextView, GradeResultTextParams);
	}


	/**
	 * Adds a sparkle image as a square of side steps centred on (x, y) and starts its animation
	 * after startOffset ms. The view stays in the layout after the animation ends, and it is
	 * returned so the caller can remove it. Example: x 500 with steps 120 gives a left margin of
	 * 440.
	 */
	public static RelativeLayout drawSparkle(Activity ParentActivity, RelativeLayout baseRelativeLayout, float x, float y, final int steps, int startOffset, boolean repeats){
		final RelativeLayout StarLayout = new RelativeLayout(ParentActivity);
		StarLayout.setBackgroundResource(R.drawable.sparkle);
		RelativeLayout.LayoutParams SparkleParams = new RelativeLayout.LayoutParams(steps, steps);
		SparkleParams.setMargins((int)x - (steps/2), (int)y - (steps/2) , 0, 0);
		baseRelativeLayout.addView(StarLayout, SparkleParams);
		
		AnimationUtils AniUtils3 = new AnimationUtils();
		Animation SparkleAni = AnimationUtils.loadAnimation(ParentActivity,R.anim.sparkle_animation);			
		
		// With repeats, the end listener restarts the same animation on the view, so it loops with
		// no end set here. The start offset is kept on the animation, so each loop waits
		// startOffset again.
		if (repeats){
			SparkleAni.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				StarLayout.startAnimation(animation);
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}});
		}
        
			SparkleAni.setStartOffset(startOffset);
			StarLayout.clearAnimation();
			StarLayout.startAnimation(SparkleAni);
			return StarLayout;
	
	}
	
	public static void makeSparkley(Activity ParentActivity, RelativeLayout baseRelativeLayout){

		
	}
	
	/**
	 * Fills one lesson-select button inside buttonRelativeLayout: a coloured background chosen by
	 * Type, the lesson number or "Master", and the stored grade badge in the bottom right. Type 1
	 * to 4 selects prefix "R", "T", "L" or "U" along with its level count; any other Type keeps
	 * the "R" settings and sets no background.
	 */
	public static void addButtonDetails(Activity ParentActivity, int testNum, RelativeLayout buttonRelativeLayout, int deviceWidth, int Type){
		
		int buttonSpacing = 40;
		int buttonPadding = 10;
		
		// Pick the button colour, preference prefix and level count for the lesson type
		
		int buttonWidth = ((deviceWidth-(buttonPadding*2))/3)-buttonSpacing;
		String ProcessType = "R";
		int levelWallIndex = Constants.readingLevels;
		
		
		RelativeLayout buttonLayoutInner = new RelativeLayout(ParentActivity);
		
		if (Type == 1){
			buttonLayoutInner.setBackgroundResource(R.drawable.button_yellow);
			ProcessType = "R";
			levelWallIndex = Constants.readingLevels;
		}
		else if (Type == 2){
			buttonLayoutInner.setBackgroundResource(R.drawable.button_cyan);
			ProcessType = "T";
			levelWallIndex = Constants.timingLevels;
		}
		else if (Type == 3){
			buttonLayoutInner.setBackgroundResource(R.drawable.button_blue);
			ProcessType = "L";
			levelWallIndex = Constants.listeningLevels;
		}
		else if (Type == 4){
			buttonLayoutInner.setBackgroundResource(R.drawable.button_red);
			ProcessType = "U";
			levelWallIndex = 13;
		}

		// Numbered levels get a square. A testNum past the level count gets a full-width strip of
		// the same height, labelled "Master".
		if (testNum <= levelWallIndex){
			RelativeLayout.LayoutParams butParams =  new RelativeLayout.LayoutParams(buttonWidth, buttonWidth);
			butParams.setMargins(buttonPadding,buttonPadding,buttonPadding,buttonPadding);
			buttonRelativeLayout.addView(buttonLayoutInner, butParams);
		}
		else {
			RelativeLayout.LayoutParams butParams =  new RelativeLayout.LayoutParams(deviceWidth-(buttonPadding*2), buttonWidth);
			butParams.setMargins(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			buttonRelativeLayout.addView(buttonLayoutInner, butParams);
		}
		

		TextView LessonNumberTextView = new TextView(ParentActivity);
		
		if (testNum <= levelWallIndex)
			LessonNumberTextView.setText(testNum + "");
		else
			LessonNumberTextView.setText("Master");
		
		LessonNumberTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams LessonNumberTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		buttonRelativeLayout.addView(LessonNumberTextView, LessonNumberTextParams);
		
		ImageView GradeImage = new ImageView(ParentActivity);
		
		SharedPreferences settings = ParentActivity.getSharedPreferences("UserPrefs", 0);
		// Stored grade for this button: -1 (no entry) shows the locked badge, 1 to 4 show C to A+,
		// and 0 sets no image.
		int LevelScore = settings.getInt(ProcessType + testNum, -1);
		
		RelativeLayout.LayoutParams GradeImageParams = new RelativeLayout.LayoutParams(buttonWidth / 2, buttonWidth / 2);
		
		if (LevelScore == -1)
			GradeImage.setImageResource(R.drawable.grade_locked);
		else if (LevelScore == 4){
			GradeImage.setImageResource(R.drawable.grade_ap);
			// A+ swaps in larger params, width divided by 1.5, so the alignment rules below are
			// added to these new params.
			GradeImageParams = new RelativeLayout.LayoutParams((int) Math.round(buttonWidth / 1.5), (int) Math.round(buttonWidth / 1.5));
		}
		else if (LevelScore == 3)
			GradeImage.setImageResource(R.drawable.grade_a);
		else if (LevelScore == 2)
			GradeImage.setImageResource(R.drawable.grade_b);
		else if (LevelScore == 1)
			GradeImage.setImageResource(R.drawable.grade_c);
		
		GradeImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		GradeImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		buttonRelativeLayout.addView(GradeImage, GradeImageParams);
	}
	
	// The following methods deal with the creation of Popups for informing or instructing the user
	
	public static void showPopup(final Activity ParentActivity, final RelativeLayout baseRelativeLayout, String text, String buttonText, int imageId){
		// Shows a one-button message popup centred on baseRelativeLayout. Everything already in
		// the layout is disabled first; the popup views are added afterwards and keep their
		// default enabled state, so the popup's button still answers while the views beneath are
		// disabled.
		ableViews(baseRelativeLayout,false);
		
		DisplayMetrics DM = new DisplayMetrics();
		ParentActivity.getWindowManager().getDefaultDisplay().getMetrics(DM);
		int screenWidth = DM.widthPixels;
		int screenHeight = DM.heightPixels;
		
		// In landscape the popup is 60% of each dimension; in portrait it becomes a square 60% of
		// the width. Example: 1080 × 1920 portrait gives 648 × 648.
		int popupWidth = (int) Math.round(screenWidth * 0.6);
		int popupHeight = (int) Math.round(screenHeight * 0.6);
		if (screenWidth < screenHeight){
			popupWidth = (int) Math.round(screenWidth * 0.6);
			popupHeight = (int) Math.round(screenWidth * 0.6);
		}
		
		final RelativeLayout PopupLayout = new RelativeLayout(ParentActivity);
		PopupLayout.setBackgroundResource(R.drawable.button_plain);
		RelativeLayout.LayoutParams PopupParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
		PopupParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		TextView PopupTextView = new TextView(ParentActivity);
		PopupTextView.setText(text);
		PopupTextView.setTextColor(Color.BLACK);
		PopupTextView.setGravity(Gravity.CENTER);
		// The text size is derived from the screen height in pixels: 1920 gives 87 px.
		PopupTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 22);
		// The text takes the top 70% of the popup less 20 px, and the button takes a quarter of
		// the height at the bottom.
		RelativeLayout.LayoutParams PopupTextParams = new RelativeLayout.LayoutParams(popupWidth, (int) Math.round(popupHeight * 0.7) - 20);
		PopupTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		PopupTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		PopupTextParams.setMargins(20, 20, 20, 20);
		
		Button PopupButton = new Button(ParentActivity);
		PopupButton.setText(buttonText);
		PopupButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, popupHeight / 10);
		PopupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing removes the popup and enables the whole layout again.
				baseRelativeLayout.removeView(PopupLayout);
				ableViews(baseRelativeLayout,true);
				Animation FadeOutAni = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_out_animation);
				PopupLayout.clearAnimation();
				PopupLayout.startAnimation(FadeOutAni);
			}
		});
		RelativeLayout.LayoutParams PopupButtonParams = new RelativeLayout.LayoutParams(popupWidth / 2, popupHeight / 4);
		PopupButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		PopupButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		PopupButtonParams.setMargins(20, 20, 20, 20);
		
		baseRelativeLayout.addView(PopupLayout, PopupParams);
		PopupLayout.addView(PopupTextView, PopupTextParams);
		PopupLayout.addView(PopupButton, PopupButtonParams);
		
		// An imageId of 0 or below means no image. Otherwise the image sits above the button, with
		// a bottom margin of the button's height plus 40 px.
		if (imageId > 0){
			ImageView PopupImageView = new ImageView(ParentActivity);
			PopupImageView.setImageResource(imageId);
			RelativeLayout.LayoutParams PopupImageParams = new RelativeLayout.LayoutParams(popupHeight / 5, popupHeight / 5);
			PopupImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			PopupImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			PopupImageParams.setMargins(20, 20, 20, popupHeight / 4 + 40);
			PopupLayout.addView(PopupImageView, PopupImageParams);
		}
		
		Animation SlideInAni = AnimationUtils.loadAnimation(ParentActivity, R.anim.slide_in_animation);
		PopupLayout.clearAnimation();
		PopupLayout.startAnimation(SlideInAni);
	}
	
	// Two button popup: type 1 sends the user to the full version, any other type to the rating page
	public static void showPopup2(final Activity ParentActivity, final RelativeLayout baseRelativeLayout, String text, String cancelText, String confirmText, final int type){
		// Two-button variant with the same sizing and disabling rules as showPopup, with Cancel at
		// the bottom left and Confirm at the bottom right. Both buttons close the popup the same
		// way.
		ableViews(baseRelativeLayout,false);
		
		DisplayMetrics DM = new DisplayMetrics();
		ParentActivity.getWindowManager().getDefaultDisplay().getMetrics(DM);
		int screenWidth = DM.widthPixels;
		int screenHeight = DM.heightPixels;
		
		int popupWidth = (int) Math.round(screenWidth * 0.6);
		int popupHeight = (int) Math.round(screenHeight * 0.6);
		if (screenWidth < screenHeight){
			popupWidth = (int) Math.round(screenWidth * 0.6);
			popupHeight = (int) Math.round(screenWidth * 0.6);
		}
		
		final RelativeLayout PopupLayout = new RelativeLayout(ParentActivity);
		PopupLayout.setBackgroundResource(R.drawable.button_plain);
		RelativeLayout.LayoutParams PopupParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
		PopupParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		TextView PopupTextView = new TextView(ParentActivity);
		PopupTextView.setText(text);
		PopupTextView.setTextColor(Color.BLACK);
		PopupTextView.setGravity(Gravity.CENTER);
		PopupTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 24);
		RelativeLayout.LayoutParams PopupTextParams = new RelativeLayout.LayoutParams(popupWidth, (int) Math.round(popupHeight * 0.7) - 20);
		PopupTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		PopupTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		PopupTextParams.setMargins(20, 20, 20, 20);
		
		Button CancelButton = new Button(ParentActivity);
		CancelButton.setText(cancelText);
		// Both buttons use the height divided by 22 as their pixel text size, and the message uses
		// the height divided by 24, a little smaller than in showPopup.
		CancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 22);
		CancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseRelativeLayout.removeView(PopupLayout);
				ableViews(baseRelativeLayout,true);
				Animation FadeOutAni = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_out_animation);
				PopupLayout.clearAnimation();
				PopupLayout.startAnimation(FadeOutAni);
			}
		});
		RelativeLayout.LayoutParams CancelButtonParams = new RelativeLayout.LayoutParams(popupWidth / 3, popupHeight / 5);
		CancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		// Each button is a third of the popup wide and a fifth tall, inset by a seventh of the
		// popup width from its own side.
		CancelButtonParams.setMargins(popupWidth / 7, 20, 20, 20);
		
		Button ConfirmButton = new Button(ParentActivity);
		ConfirmButton.setText(confirmText);
		ConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 22);
		ConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm with type 1 opens the store entry of the full version. Any other type
				// opens this app's own store entry by its package name and sets askedRate to -1,
				// which stops showGrade from counting or scheduling further prompts.
				if (type == 1){
					directToStore(ParentActivity);
				} else {
					String packageName = ParentActivity.getApplicationContext().getPackageName();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The flag lets the store activity start in its own task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					ParentActivity.startActivity(intent);
					
					// Never ask again once the user has been sent to rate
					SharedPreferences settings = ParentActivity.getSharedPreferences("UserPrefs", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("askedRate", -1);
					editor.commit();
				}
				baseRelativeLayout.removeView(PopupLayout);
				ableViews(baseRelativeLayout,true);
				Animation FadeOutAni = AnimationUtils.loadAnimation(ParentActivity, R.anim.fade_out_animation);
				PopupLayout.clearAnimation();
				PopupLayout.startAnimation(FadeOutAni);
			}
		});
		RelativeLayout.LayoutParams ConfirmButtonParams = new RelativeLayout.LayoutParams(popupWidth / 3, popupHeight / 5);
		ConfirmButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		ConfirmButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		ConfirmButtonParams.setMargins(20, 20, popupWidth / 7, 20);
		
		baseRelativeLayout.addView(PopupLayout, PopupParams);
		PopupLayout.addView(PopupTextView, PopupTextParams);
		PopupLayout.addView(CancelButton, CancelButtonParams);
		PopupLayout.addView(ConfirmButton, ConfirmButtonParams);
		
		Animation SlideInAni = AnimationUtils.loadAnimation(ParentActivity, R.anim.slide_in_animation);
		PopupLayout.clearAnimation();
		PopupLayout.startAnimation(SlideInAni);
	}
	
	/**
	 * Sets the enabled flag on the group and, recursively, on every descendant; a null group does
	 * nothing. Disabled views do not run their click listeners, which is how the popups and the
	 * countdown block input.
	 */
	public static void ableViews(ViewGroup ViewGroup,boolean able) {

		  if (ViewGroup != null) {
		   ViewGroup.setEnabled(able);
		   for (int i = 0; i < ViewGroup.getChildCount(); i++) {
		    View child = ViewGroup.getChildAt(i);
		    if (child instanceof ViewGroup) {
		     ableViews((ViewGroup) child,able);
		    } else {
		     child.setEnabled(able);
		    }
		   }

		  }
		 }
	
	//  Hides the status bar, and on newer versions the action bar too
	@SuppressLint("NewApi") 
	public static void hideUI(Activity ParentActivity){
		// Before API 16 this uses the window's FLAG_FULLSCREEN. From 16 on it sets
		// SYSTEM_UI_FLAG_FULLSCREEN on the decor view and hides the action bar when the activity
		// has one.
		if (android.os.Build.VERSION.SDK_INT < 16)
			ParentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else{
			final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		    View decorView = ParentActivity.getWindow().getDecorView();
		    decorView.setSystemUiVisibility(uiOptions);
		    ActionBar actionBar = ParentActivity.getActionBar();
		    if (actionBar != null)
		    	actionBar.hide();
		    
		}
	}
	
	   /**
	    * In-place Fisher–Yates shuffle: each pass swaps element i with a random index from 0 to i,
	    * which gives every order the same chance. Arrays of length 0 or 1 are left unchanged.
	    */
	   public static void ShuffleArray(int[] array){
	    Random rnd = new Random();
	    for (int i = array.length - 1; i > 0; i--)
	    {
	      int index = rnd.nextInt(i + 1);
	      int a = array[index];
	      array[index] = array[i];
	      array[i] = a;
	    }
	  }
	   
	  /**
	   * Loads seven samples into soundPool for the given SoundType and returns an 8-element array
	   * of their sound ids in slots 1 to 7, with slot 0 staying 0; PlayTone reads these slots.
	   * SoundPool loads in the background, so play can return 0 until a sample is ready. Types 2
	   * to 8 pick other sample sets, some reusing the default set's first or last sample, and 1 or
	   * any unknown value loads the default set.
	   */
	  public static int[] loadSoundArray(Activity ParentActivity, SoundPool soundPool, int SoundType){
		   // Code below determines which version of piano sounds to use.		
			int[] local_soundPoolMap = null;
				switch (SoundType){
				case 2: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.mar_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.mar_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.mar_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.mar_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.mar_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.mar_c7, 1);
				
				
				break;
				
				case 3:
					local_soundPoolMap = new int[8];	
					local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
					local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.g_c2, 1);
					local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.g_c3, 1);
					local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.g_c4, 1);
					local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.g_c5, 1);
					local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.g_c6, 1);
					local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.p_c7, 1);
				
				break;
				
				case 4:
					local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.harpsichord_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.harpsichord_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.harpsichord_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.harpsichord_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.harpsichord_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.harpsichord_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.harpsichord_c7, 1);
			
				break;
				
				case 5: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.orchestra_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.orchestra_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.orchestra_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.orchestra_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.orchestra_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.orchestra_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.orchestra_c7, 1);				
				
				break;
				
				case 6: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.trumpet_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.trumpet_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.trumpet_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.trumpet_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.trumpet_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.trumpet_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.trumpet_c7, 1);			
				
				break;
				
				case 7: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.voice_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.voice_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.voice_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.voice_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.voice_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.voice_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.voice_c7, 1);
		
					
					break;
					
				case 8:
					local_soundPoolMap = new int[8];	
					local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
					local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.gun_c2, 1);
					local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.gun_c3, 1);
					local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.gun_c2, 1);
					local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.gun_c3, 1);
					local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.gun_c4, 1);
					local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.p_c7, 1);
				
				break;

					
				case 1: 
					default:
					local_soundPoolMap = new int[8];	
					local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
					local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.p_c2, 1);
					local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.p_c3, 1);
					local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.p_c4, 1);
					local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.p_c5, 1);
					local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.p_c6, 1);
					local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.p_c7, 1);
					break;					
				}
				
				return local_soundPoolMap;
	  }
	  
	  /**
	   * Same sets as the overload above, with the type read from the "PianoSound" preference, or 1
	   * when it is not set.
	   */
	  public static int[] loadSoundArray(Activity ParentActivity, SoundPool soundPool){
		   // Code below determines which version of piano sounds to use.
			SharedPreferences settings = ParentActivity.getSharedPreferences("UserPrefs", 0);
			
			int[] local_soundPoolMap = null;
			int instrument = settings.getInt("PianoSound", 1);
			
				switch (instrument){
				case 2: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.mar_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.mar_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.mar_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.mar_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.mar_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.mar_c7, 1);
				
				
				break;
				
				case 3:
					local_soundPoolMap = new int[8];	
					local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
					local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.g_c2, 1);
					local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.g_c3, 1);
					local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.g_c4, 1);
					local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.g_c5, 1);
					local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.g_c6, 1);
					local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.p_c7, 1);
				
				break;
				
				case 4:
					local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.harpsichord_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.harpsichord_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.harpsichord_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.harpsichord_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.harpsichord_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.harpsichord_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.harpsichord_c7, 1);
			
				break;
				
				case 5: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.orchestra_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.orchestra_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.orchestra_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.orchestra_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.orchestra_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.orchestra_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.orchestra_c7, 1);				
				
				break;
				
				case 6: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.trumpet_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.trumpet_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.trumpet_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.trumpet_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.trumpet_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.trumpet_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.trumpet_c7, 1);			
				
				break;
				
				case 7: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.voice_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.voice_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.voice_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.voice_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.voice_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.voice_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.voice_c7, 1);
		
					
					break;
					
				case 8:
					local_soundPoolMap = new int[8];	
					local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
					local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.gun_c2, 1);
					local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.gun_c3, 1);
					local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.gun_c2, 1);
					local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.gun_c3, 1);
					local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.gun_c4, 1);
					local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.p_c7, 1);
				
				break;

					
				case 1: 
					default:
					local_soundPoolMap = new int[8];	
					local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
					local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.p_c2, 1);
					local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.p_c3, 1);
					local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.p_c4, 1);
					local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.p_c5, 1);
					local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.p_c6, 1);
					local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.p_c7, 1);
					break;					
				}
				
				return local_soundPoolMap;
	  }

		// Code below determines which version of piano sounds to use.
		public static int[] loadSoundArray(Context ParentActivity, SoundPool soundPool){

			
			// Context overload of the preference-based loader, for callers without an Activity;
			// its sets match the other two overloads.
			SharedPreferences settings = ParentActivity.getSharedPreferences("UserPrefs", 0);
			
			int[] local_soundPoolMap = null;
			int instrument = settings.getInt("PianoSound", 1);
			
				switch (instrument){
				case 2: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.mar_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.mar_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.mar_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.mar_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.mar_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.mar_c7, 1);
				
				
				break;
				
				case 3:
					local_soundPoolMap = new int[8];	
					local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
					local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.g_c2, 1);
					local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.g_c3, 1);
					local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.g_c4, 1);
					local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.g_c5, 1);
					local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.g_c6, 1);
					local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.p_c7, 1);
				
				break;
				
				case 4:
					local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.harpsichord_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.harpsichord_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.harpsichord_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.harpsichord_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.harpsichord_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.harpsichord_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.harpsichord_c7, 1);
			
				break;
				
				case 5: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.orchestra_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.orchestra_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.orchestra_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.orchestra_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.orchestra_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.orchestra_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.orchestra_c7, 1);				
				
				break;
				
				case 6: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.trumpet_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.trumpet_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.trumpet_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.trumpet_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.trumpet_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.trumpet_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.trumpet_c7, 1);			
				
				break;
				
				case 7: local_soundPoolMap = new int[8];
				local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.voice_c1, 1);
				local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.voice_c2, 1);
				local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.voice_c3, 1);
				local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.voice_c4, 1);
				local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.voice_c5, 1);
				local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.voice_c6, 1);
				local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.voice_c7, 1);
		
					
					break;
					
				case 8:
					local_soundPoolMap = new int[8];	
					local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
					local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.gun_c2, 1);
					local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.gun_c3, 1);
					local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.gun_c2, 1);
					local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.gun_c3, 1);
					local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.gun_c4, 1);
					local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.p_c7, 1);
				
				break;

					
				case 1: 
					default:
					local_soundPoolMap = new int[8];	
					local_soundPoolMap[1] = soundPool.load(ParentActivity, R.raw.p_c1, 1);
					local_soundPoolMap[2] = soundPool.load(ParentActivity, R.raw.p_c2, 1);
					local_soundPoolMap[3] = soundPool.load(ParentActivity, R.raw.p_c3, 1);
					local_soundPoolMap[4] = soundPool.load(ParentActivity, R.raw.p_c4, 1);
					local_soundPoolMap[5] = soundPool.load(ParentActivity, R.raw.p_c5, 1);
					local_soundPoolMap[6] = soundPool.load(ParentActivity, R.raw.p_c6, 1);
					local_soundPoolMap[7] = soundPool.load(ParentActivity, R.raw.p_c7, 1);
					break;					
				}

				
				return local_soundPoolMap;
	}

    /**
     * Names a tempo value by band: below 60 Largo, 60 to 66 Larghetto, 67 to 76 Adagio, 77 to 108
     * Andante, 109 to 120 Moderato, 121 to 168 Allegro, 169 to 199 Presto, and 200 up Prestissimo.
     * The bounds mix < and <=, so 60 is Larghetto while 200 is Prestissimo.
     */
    public static String getTempo(int tempo){
    	String tempoName = "N/A";
    	
        if (tempo <60){
        		tempoName = "Largo";
        	}else if (tempo <=66){
        		tempoName = "Larghetto";
        	}else if (tempo <=76){
        		tempoName = "Adagio";
        	}else if (tempo <=108){
        		tempoName = "Andante";
        	}else if (tempo <=120){
        		tempoName = "Moderato";
        	}else if (tempo <=168){
        		tempoName = "Allegro";
        	}else if (tempo <200){
        		tempoName = "Presto";
        	}else if (tempo >199){
        		tempoName = "Prestissimo";
        }
    	
    	return tempoName;
    }
    
	/**
	 * Draws a grade progress bar with C to A+ markers; progressVal counts grade steps from 0 to 4,
	 * and progressPenanlty steps are taken off after the bar fills; then shows the grade left
	 * through showGrade.
	 */
	public static void showGradeProgress(Activity ParentActivity,
			RelativeLayout baseRelativeLayout, float progressVal, final float progressPenanlty, String levelType, int level) {

		// Sizes come from the screen: the bar is a third of the width wide, 16.2% of that tall,
		// and 40% of the height down. Example on 1920 × 1080: 640 × 104 at y = 432. The fill
		// starts at 1500 ms and takes 600 ms per grade step, the penalty shrink follows at 600 ms
		// per penalty step, and then showGrade runs with no further delay.
		DisplayMetrics DM = new DisplayMetrics();
		ParentActivity.getWindowManager().getDefaultDisplay().getMetrics(DM);
		final int screenWidth = DM.widthPixels;
		final int screenHeight = DM.heightPixels;
		final int AnimationSpeed = 1000;
		final int textSize = screenHeight / 20;
		

		final int offset = 1500;
		final RelativeLayout ProgressLayout = new RelativeLayout(ParentActivity);
		int progressWidth = screenWidth / 3;
		
		int progressHeight = (int) Math.round((progressWidth * 0.162));
		int progressmargin = (int) Math.round(screenHeight * 0.4);
		
		ProgressLayout.setBackgroundColor(Color.parseColor("#00FF00"));
		RelativeLayout.LayoutParams ProgParams = new RelativeLayout.LayoutParams(progressWidth, progressHeight);
		ProgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		ProgParams.setMargins(0, progressmargin, 0, 0);
		
		baseRelativeLayout.addView(ProgressLayout, ProgParams);
		
		// Set progress border
		final RelativeLayout ProgressCoverLayout = new RelativeLayout(ParentActivity);
		ProgressCoverLayout.setBackgroundResource(R.drawable.progress_outline);
		baseRelativeLayout.addView(ProgressCoverLayout,ProgParams);
		
			int GradeStatY = progressmargin + progressHeight;
			// When the layout spans the screen, the centred bar's left edge is at progressWidth,
			// since (width - width/3) / 2 equals width/3. Letters at GradeStatcX plus one to three
			// gaps therefore land just before the quarter marks, with A+ near the end. Example:
			// width 640 with 54 px text gives 634 plus 160 per gap: C at 794, B at 954, A at 1114
			// and A+ at 1258.
			int GradeStatcX = (progressWidth) - (textSize/8);
			int GradeGap = progressWidth / 4;
		
			String text = "C";
			final TextView GradeCTextView = new TextView(ParentActivity);
			GradeCTextView.setText(text);
			GradeCTextView.setTextColor(Color.parseColor("#000000"));
			GradeCTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			RelativeLayout.LayoutParams GradeCTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			GradeCTextParams.setMargins( GradeGap+GradeStatcX, GradeStatY, 0, 0);
			baseRelativeLayout.addView(GradeCTextView, GradeCTextParams);
			
			text = "B";
			final TextView GradeBTextView = new TextView(ParentActivity);
			GradeBTextView.setText(text);
			GradeBTextView.setTextColor(Color.parseColor("#000000"));
			GradeBTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			RelativeLayout.LayoutParams GradeBTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			GradeBTextParams.setMargins( (GradeGap*2)+GradeStatcX, GradeStatY, 0, 0);
			baseRelativeLayout.addView(GradeBTextView, GradeBTextParams);
			
			text = "A";
			final TextView GradeATextView = new TextView(ParentActivity);
			GradeATextView.setText(text);
			GradeATextView.setTextColor(Color.parseColor("#000000"));
			GradeATextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			RelativeLayout.LayoutParams GradeATextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			GradeATextParams.setMargins( (GradeGap*3)+GradeStatcX, GradeStatY, 0, 0);
			baseRelativeLayout.addView(GradeATextView, GradeATextParams);
			
			text = "A+";
			final TextView GradeAPTextView = new TextView(ParentActivity);
			GradeAPTextView.setText(text);
			GradeAPTextView.setTextColor(Color.parseColor("#000000"));
			GradeAPTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			RelativeLayout.LayoutParams GradeAPTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			GradeAPTextParams.setMargins( (int) (GradeGap*3.9)+GradeStatcX, GradeStatY, 0, 0);
			baseRelativeLayout.addView(GradeAPTextView, GradeAPTextParams);
			
		    
		    
		    int SparkleStatY = GradeStatY - (textSize/4);
			int SparkleStatcX = GradeStatcX + (textSize/4);
			
		    int sparkleSize = textSize * 2;
		    
		    // Sparkle delays of 2000, 2600, 3200 and 3800 ms land 100 ms before the fill reaches
		    // marks 1 to 4, at 1500 + 600k ms. Marks 1 to 3 need progress strictly above the mark;
		    // mark 4 needs 4 or more.
		    if (progressVal >1) drawSparkle(ParentActivity, baseRelativeLayout, SparkleStatcX + GradeGap,SparkleStatY, sparkleSize, 2000,false);
		    if (progressVal >2) drawSparkle(ParentActivity, baseRelativeLayout, SparkleStatcX + (GradeGap*2),SparkleStatY, sparkleSize, 2600, false);
		    if (progressVal >3 ) drawSparkle(ParentActivity, baseRelativeLayout, SparkleStatcX + (GradeGap*3), SparkleStatY, sparkleSize, 3200, false);
		    if (progressVal >=4 ) drawSparkle(ParentActivity, baseRelativeLayout, SparkleStatcX + (GradeGap*4), SparkleStatY, sparkleSize, 3800, false);
		    
		    
			// The end values are bar fractions. Example: progress 3.5 with penalty 1 gives 0.875
			// then 0.625, and the final grade floor(2.5) = 2, a B. The shrink end is clamped at 0
			// but the grade is not, so a penalty larger than the progress passes a negative grade;
			// showGrade shows that as F and it does not replace a stored grade of 0 or more.
			final float end1Val = progressVal /4 ;
			float end2 = (progressVal /4) - (progressPenanlty/4);
			if (end2<0) end2=0;
			final float end2Val = end2;
			final int finalGradeVal = (int) Math.floor(progressVal-progressPenanlty);
		
		    // The progress sound plays at 1800 ms when there is at least one full step.
		    if (progressVal >=1)
		    	new Timer().schedule(new playSfxMan(R.raw.sound_progress, 1f), 1000 + 800);	
		    
		    // The last two arguments are absolute pivot pixels, so the width grows from the left
		    // edge.
		    final ScaleAnimation progressAni = new ScaleAnimation(0, end1Val , 1, 1, 0, 0.5f);
		    // Fill time is 600 ms per grade step, 2400 ms for a full bar.
		    progressAni.setDuration((long) (600f * progressVal));
		    progressAni.setFillAfter(true);
		    progressAni.setStartOffset(offset);
		    progressAni.setAnimationListener(new Animation.AnimationListener(){

				// Now we draw the second part of the progress bar. This is animated off the end of the first.
				// This shows off the grade penalty
				
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Detaching the listener lets this end handler run only once for the fill.
					progressAni.setAnimationListener(null);
					final ScaleAnimation progressAni2 = new ScaleAnimation(end1Val, end2Val , 1, 1, 0, 0.5f);
				    // 600 ms per penalty step. A penalty of 0 gives a zero-length shrink that
				    // still ends and leads on to showGrade.
				    progressAni2.setDuration((long) (AnimationSpeed*(0.6*progressPenanlty)));
				    progressAni2.setFillAfter(true);
				    progressAni2.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationStart(Animation animation) {
						} 

						@Override
						public void onAnimationEnd(Animation animation) {
							
							progressAni2.setAnimationListener(null);
							ProgressLayout.clearAnimation();
							// The grade left is shown, saved and the end buttons drawn.
							showGrade(ParentActivity, levelType, level, finalGradeVal, baseRelativeLayout, 0);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}});
				    ProgressLayout.clearAnimation();
				    ProgressLayout.startAnimation(progressAni2);
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}});
			
			ProgressLayout.clearAnimation();
			ProgressLayout.startAnimation(progressAni);

	}
	

	
	public static void incrimentMisses(Activity ParentActivity,int lessonNum){
		
		SQLiteHelper db = SQLiteHelper.getInstance(ParentActivity.getApplicationContext());
		
		// inserting new key in db
		db.createKey(new Key(lessonNum,1));

	// Closing database connection
	    db.close();
	}
	
	/**
	 * Resets the database by running the helper's onUpgrade from version 0 to 1 on a writable
	 * database. WipeData calls it before clearing the preferences.
	 */
	public static void wipeDatabase(Activity ParentActivity){
		SQLiteHelper db = SQLiteHelper.getInstance(ParentActivity.getApplicationContext());
		
		db.onUpgrade(db.getWritableDatabase(), 0, 1);
		// Closing database connection
	    db.close();
	}
	
	/**
	 * Calls the helper's dropKeys on a writable database, then closes the helper.
	 */
	public static void wipeKeys(Activity ParentActivity){
		SQLiteHelper db = SQLiteHelper.getInstance(ParentActivity.getApplicationContext());
		
		db.dropKeys(db.getWritableDatabase());
		// Closing database connection
	    db.close();
	}
	
	
	/**
	 * A daily is available unless the latest stored daily date falls on today's year and day of
	 * year, by the device's local calendar. Example: a daily done late yesterday leaves today
	 * available from midnight, while one done earlier today does not.
	 */
	public static boolean isDailyAvailable(Context PA){
		SQLiteHelper db = SQLiteHelper.getInstance(PA.getApplicationContext());
		Date lastDate = db.getLatestDaily();
		// Closing database connection
	    db.close();
	    
	    Calendar cal = Calendar.getInstance();
	    Calendar lastDateCal = Calendar.getInstance();
	    lastDateCal.setTime(lastDate);

	    boolean available = true;
	    
	    if (cal.get(Calendar.YEAR) == lastDateCal.get(Calendar.YEAR)){
	    	
	    	if (cal.get(Calendar.DAY_OF_YEAR) == lastDateCal.get(Calendar.DAY_OF_YEAR))
	    		available = false;
	    	
	    }
	    
	    return available;
	}
	
	/**
	 * Picks the success sound for grades 1 to 4 and the F sound for any other value, then plays it
	 * through a Timer after offset ms.
	 */
	public static void playGradeSound(int grade,int offset, Activity PA){
		int fxId = R.raw.sound_success_f;
				
	    switch (grade){
		case 4:
			fxId = R.raw.sound_success_ap;
			break;
		case 3:
			fxId = R.raw.sound_success_a;
			break;
		case 2:
			fxId = R.raw.sound_success_b;
			break;	
		case 1:
			fxId = R.raw.sound_success_c;
			break;	
		}
	    
	    new Timer().schedule(new playSfxMan(fxId, 1f), offset);	
	}
	
	/**
	 * Plays the given effect resource at the given pitch after offset ms, on a new Timer's thread.
	 */
	public static void playSoundEffect(Activity PA,int offset, int soundID, float pitch){
		new Timer().schedule(new playSfxMan(soundID, pitch), offset);
			
	}
	/**
	 * Each call makes a new pool for the slide sound and releases the one made by the previous call.
	 */
	public static void playSlide(Activity PA,int offset, float pitch){
		slidePool = createSoundPool(slidePool);
		int slideSoundId = slidePool.load(PA, R.raw.slide_up, 1);
		
		// The new pool loads the sample in the background, so playSfx keeps retrying until it is
		// ready.
		new Timer().schedule(new playSfx(slidePool,slideSoundId,pitch), offset);	
		
	}
    
    /**
     * Adds coins (negative values subtract) to "coins" and returns the new balance. Zero returns
     * the current balance without writing or animating. With playSound, each coin gets a chime and
     * a spinning coin that rises into a row at the bottom, 300 ms apart; a negative amount
     * animates nothing.
     */
    public static int addCoins(Activity PA, int coins,RelativeLayout baseRelativeLayout,boolean playSound){
		SharedPreferences settings = PA.getSharedPreferences("UserPrefs", 0);
    	int currentCoins = settings.getInt("coins", 0);
    	int totalCoins = settings.getInt("totalCoins", 0);
    	
    	if (coins == 0)
    		return currentCoins;
    	
    	SharedPreferences.Editor editor = settings.edit();        	
		editor.putInt("coins", currentCoins + coins);
		// "totalCoins" only grows, by positive amounts, so spending lowers "coins" but not the
		// running total earned.
		if (coins > 0){
			totalCoins+=coins;
			editor.putInt("totalCoins", totalCoins);
		}
		editor.commit();
		int returnCoins = currentCoins + coins;
		
		if (playSound){
    	int interval = 300;
		// One new pool per call holds the coin sound for every chime of this call.
		SoundPool soundPool = createSoundPool(null);
		int coinSoundId = soundPool.load(PA, R.raw.coin, 1);
		
		for (int i=0;i < coins; i++){
			// Chime i plays at i × 300 ms, matching the start of coin i's rise below.
			new Timer().schedule(new CoinChime(soundPool,coinSoundId,i), interval*(i));

		
			DisplayMetrics DM = new DisplayMetrics();
			PA.getWindowManager().getDefaultDisplay().getMetrics(DM);
			int size = DM.heightPixels /10;
			
			RelativeLayout coinsRelativeLayout = new RelativeLayout(PA);
			RelativeLayout.LayoutParams CoinsParams = new RelativeLayout.LayoutParams(size, size);
			// Coins overlap by half their size: on a 1080 px tall screen the coin is 108 px, and
			// the left margins run 108, 162, 216 and so on.
			CoinsParams.setMargins((size/2) * i + size, 0 , 0, size/2);
			CoinsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
			baseRelativeLayout.addView(coinsRelativeLayout, CoinsParams);
			
			final RelativeLayout animationRelativeLayout = new RelativeLayout(PA);
			animationRelativeLayout.setBackgroundResource(R.drawable.coin1);
			// The tag records which face is showing, "0" for coin1 and "1" for coin2; the repeat
			// listener below flips it.
			animationRelativeLayout.setTag("0");
			RelativeLayout.LayoutParams animationParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			coinsRelativeLayout.addView(animationRelativeLayout,animationParams);
		 
		 	
	        
	        AnimationFlip aniButFlip = new AnimationFlip(animationRelativeLayout,animationRelativeLayout,R.drawable.coin1,R.drawable.coin2);
		
	        // With infinite repeats of 200 ms the coin keeps turning, swapping faces on each
	        // repeat, until the landing clears it.
	        aniButFlip.setRepeatMode(Animation.RESTART);
	        aniButFlip.setRepeatCount(Animation.INFINITE);
	        aniButFlip.setAnimationListener(new Animation.AnimationListener() {
		         
		            @Override
		            public void onAnimationStart(Animation animation) {
		            }
		             
		            // Swap between the two coin faces on every turn
		            @Override
		            public void onAnimationRepeat(Animation animation) {
		            	        	
		            	if ((Integer.parseInt(animationRelativeLayout.getTag().toString())==1)){
		            		animationRelativeLayout.setBackgroundResource(R.drawable.coin1);
		            		animationRelativeLayout.setTag("0");
		            	}else{
		            		animationRelativeLayout.setBackgroundResource(R.drawable.coin2);
		            		animationRelativeLayout.setTag("1");
		            	}
		            }
		 
		            @Override
		            public void onAnimationEnd(Animation animation) {

		            	
		            }
		        });


	        aniButFlip.setInterpolator(new LinearInterpolator());
	        aniButFlip.setDuration(200);

	        animationRelativeLayout.clearAnimation();
	        animationRelativeLayout.startAnimation(aniButFlip);
	        
	        // The coin starts two of its own heights below its place and moves up into it over 500
	        // ms with a strong overshoot; fillAfter keeps it at the end position.
	        TranslateAnimation moveDownAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2f, Animation.RELATIVE_TO_SELF, 0f); 
	        moveDownAni.setDuration(500);
	        moveDownAni.setStartOffset(interval*i);
	        moveDownAni.setInterpolator(new OvershootInterpolator(4f));       
	        moveDownAni.setFillAfter(true);
	        moveDownAni.setAnimationListener(new Animation.AnimationListener() {
	         
		            @Override
		            public void onAnimationStart(Animation animation) {
		            }
		             
		            @Override
		            public void onAnimationRepeat(Animation animation) {
		            }
		 
		            @Override
		            public void onAnimationEnd(Animation animation) {
		            	// Landing clears the flip animation on the inner view, so each coin stops
		            	// turning once it has risen.
		            	animationRelativeLayout.clearAnimation();
		            }
		        });
	        
	        coinsRelativeLayout.startAnimation(moveDownAni);
	        
		}
	        
		}
		
		return returnCoins;
	}
    
	/**
	 * Returns true when either full-version package is installed. Otherwise it opens the store
	 * entry and shows a toast before returning false; isFullVersionNoRedirect gives the same check
	 * without those side effects.
	 */
	public static boolean isFullVersion(Activity PA){
		PackageManager pm = PA.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        
        boolean isRegistered = false;
        
    	for (int i=0;i < packages.size(); i++)
    	{
    		
    		
        	if (packages.get(i).packageName.equals(Constants.FullPackageName) || packages.get(i).packageName.equals(Constants.FullPackageName2))
        	{   
        		isRegistered = true;
        		
        		break;
        	}
        	
        	
    	}

    	if (!isRegistered){
    		directToStore(PA);
    		Toast.makeText(PA, "You can unlock this feature in the full version.", Toast.LENGTH_LONG).show();
    		return false;
    	}     
    	
    	return true;
	}
	
	/**
	 * Opens the store entry of Constants.FullPackageName2 through a market URI. If no installed
	 * app handles that URI, startActivity throws ActivityNotFoundException.
	 */
	public static void directToStore(Activity PA){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("market://details?id=" + Constants.FullPackageName2));
		PA.startActivity(intent);
	}
	
	/**
	 * Same package scan as isFullVersion, without the store redirect or the toast.
	 */
	public static boolean isFullVersionNoRedirect(Activity PA){
		PackageManager pm = PA.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        
        boolean isRegistered = false;
        
    	for (int i=0;i < packages.size(); i++)
    	{
    		
    		
        	if (packages.get(i).packageName.equals(Constants.FullPackageName) || packages.get(i).packageName.equals(Constants.FullPackageName2))
        	{   
        		isRegistered = true;
        		
        		break;
        	}
        	
        	
    	}

    	return isRegistered;
	}
	
	// Releases the given pool, if any, and returns a fresh one
	@SuppressLint("NewApi")
	public static SoundPool createSoundPool(SoundPool soundPool){
		// Releasing the old pool stops its streams and frees its samples, so its sound ids cannot
		// be played afterwards.
		if (soundPool != null)
			soundPool.release();
		
		SoundPool newPool;
		// From API 21 on, the builder sets game usage and sonification content; older versions use
		// the constructor on the music stream. Both allow 10 streams at once.
		if (Build.VERSION.SDK_INT >= 21){
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			newPool = new SoundPool.Builder()
					.setAudioAttributes(attributes)
					.setMaxStreams(10)
					.build();
		}
		else
			newPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
		
		return newPool;
	}
	
	
	
	/**
	* A {@link TimerTask} that shows the rating prompt. 
	*/
	static class PromptReview extends TimerTask {
	    /**
	     * Holds the activity and layout passed in, so run can show the popup later from the Timer
	     * thread.
	     */
	    RelativeLayout baseRelativeLayout;
	    Activity activity;
	 
	    /**
	     * Creates a prompt that is shown on the UI thread of the supplied activity.
	     * @param activityf the containing activity.
	     * @param baseRelativeLayoutf the layout to hold the popup.
	     */
	    public PromptReview(Activity activityf,RelativeLayout baseRelativeLayoutf) {
	        this.activity = activityf;
	        this.baseRelativeLayout = baseRelativeLayoutf;
	    }
	
		/**
		 * Runs on the Timer's thread, so the popup is posted to the activity's UI thread; type 2
		 * makes YES open the rating page.
		 */
		public void run() {
			
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showPopup2(activity, baseRelativeLayout, "Do you enjoy using this app?", "NO", "YES", 2);
				}
			});

		}
	}
	
	/**
	 * A positive "CustomHead" value indexes Constants.playerHeads, while 0 or a negative value
	 * gives the default head. Calendar months start at 0, so month 11 with a day below 27 covers
	 * December 1 to 26.
	 */
	public static int getCustomHead(SharedPreferences settings){
		int returnVal = 0;
		int custNum = settings.getInt("CustomHead", 0);
		if (custNum > 0)
			returnVal = Constants.playerHeads[custNum];
		else {
			// Default head gets a christmas variant in December before the 27th
			Calendar cal = Calendar.getInstance();
			if (cal.get(Calendar.MONTH) == 11 && cal.get(Calendar.DAY_OF_MONTH) < 27)
				returnVal = R.drawable.piano_player_head_christmas;
			else
				returnVal = R.drawable.piano_player_head;
		}
		return returnVal;
	}
	
	public static int getCustomAcc1(SharedPreferences settings){
		// These lookups index the arrays directly with the stored value, or 0 when it is unset, so
		// any stored value must be a valid index.
		int custNum = settings.getInt("CustomAcc1", 0);
		return Constants.playerAcc1[custNum];
	}
	public static int getCustomAcc2(SharedPreferences settings){
		int custNum = settings.getInt("CustomAcc2", 0);
		return Constants.playerAcc1[custNum];
	}
	public static int getCustomLArm(SharedPreferences settings){
		// Left and right arms share the "CustomArms" value and the legs share "CustomLegs", so
		// both sides always match.
		int custNum = settings.getInt("CustomArms", 0);
		return Constants.playerLArm[custNum];
	}
	public static int getCustomRArm(SharedPreferences settings){
		int custNum = settings.getInt("CustomArms", 0);
		return Constants.playerRArm[custNum];
	}
	
	public static int getCustomLLeg(SharedPreferences settings){
		int custNum = settings.getInt("CustomLegs", 0);
		return Constants.playerLLeg[custNum];
	}
	public static int getCustomRLeg(SharedPreferences settings){
		int custNum = settings.getInt("CustomLegs", 0);
		return Constants.playerRLeg[custNum];
	}
	
	public static int getCustomBody(SharedPreferences settings){
		int custNum = settings.getInt("CustomBody", 0);
		return Constants.playerBody[custNum];
	}
	
	public static int getCustomPiano(SharedPreferences settings){
		int custNum = settings.getInt("CustomPiano", 0);
		return Constants.playerPiano[custNum];
	}
	
	/**
	 * Timer task that plays one sound from a caller-owned pool; while retrying it sleeps only its
	 * own Timer thread.
	 */
	private static class playSfx extends TimerTask {
		SoundPool localpool = null;
    	int soundID = 0;
    	float pitch = 0;
    public playSfx (SoundPool soundPool,int localsoundID,float pitchf) {
        
        localpool = soundPool;
        soundID = localsoundID;
        pitch = pitchf;
    }

    // Retries until the sound has finished loading, for at most about 10 seconds
    public void run() {
    	int counter = 0;
    	int limit = 1000;
    	int interval = 10;
        // play returns 0 while the sample is still loading. After 1000 failed tries the sound is
        // skipped without any error.
        while (localpool.play(soundID, 0.8f, 0.8f, 1, 0, pitch) == 0 && counter<limit){
        	counter++;
        	SystemClock.sleep(interval);
        }
    }
}

	private static class playSfxMan extends TimerTask {
		int soundID = 0;
    	float pitch = 0;
    public playSfxMan(int localsoundID,float pitchf) {
        
        soundID = localsoundID;
        pitch = pitchf;
    }

    public void run() {
    	// Hands the resource id and pitch to the SoundManagerNewEffects instance on the Timer
    	// thread; no pool is made or kept here.
    	SoundManagerNewEffects.getInstance().playNote(soundID,pitch);
    }
}
	private static class CoinChime extends TimerTask {
		SoundPool localpool = null;
    	int soundID = 0;
    	int i = 0;
    public CoinChime (SoundPool soundPool,int localsoundID,int ints) {
        
        localpool = soundPool;
        soundID = localsoundID;
        i = ints;
    }

    // Each further coin plays a semitone higher
    public void run() {
    	// Coin i plays at 2^(i/12), so the third coin, i = 2, plays at about 1.122. The same 10 ms
    	// retry as in playSfx covers the pool still loading the coin sound.
    	float speed = (float) Math.pow(Math.pow(2, (double)1/12), i);
    	int counter = 0;
    	int limit = 1000;
    	int interval = 10;
        while (localpool.play(soundID, 0.8f, 0.8f, 1, 0, speed) == 0 && counter<limit){
        	counter++;
        	SystemClock.sleep(interval);
        }
    }
}
	/**
	 * Timer task that releases a pool when it fires; after that the pool can no longer load or
	 * play.
	 */
	private static class releaseSound extends TimerTask {
		SoundPool localpool = null;
    public releaseSound (SoundPool soundPool) {
        
        localpool = soundPool;
    }

    public void run() {

        localpool.release();
        localpool = null;
    }
}
}
