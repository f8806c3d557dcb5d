/*
 * Runs a four-choice multiple-choice test built from thirteen text assets, one question per page,
 * and ends with a percentage score. onCreate finds the views and, if the user enabled it, builds a
 * Google Play games client. It then loads every question into one flat list with populateQuestions
 * and sizes the views with setLayout. Tapping the cover calls showNextQuestion for the first time;
 * each answer tap then counts a mistake if wrong and calls it again, walking the list with
 * arrayPos while currentQuestion counts pages. The questionClickable flag, shared by the click
 * handlers, the timer task and the cover animation, blocks taps while a page is changing.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.GoogleServices;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class UnderstandingMasterActivity extends Activity {
	private int screenWidth;
	private int screenHeight;
	private RelativeLayout Answer1RelativeLayout;
	private RelativeLayout Answer2RelativeLayout;
	private RelativeLayout Answer3RelativeLayout;
	private RelativeLayout Answer4RelativeLayout;
	private RelativeLayout baseRelativeLayout;
	private RelativeLayout QuestionSheetRelativeLayout;
	private RelativeLayout CoverSheetRelativeLayout;
	private RelativeLayout noteRelativeLayout;
	private TextView QuestionTextView;
	private TextView Answer1TextView;
	private TextView Answer2TextView;
	private TextView Answer3TextView;
	private TextView Answer4TextView;
	private ImageView Answer1ImageView;
	private ImageView Answer2ImageView;
	private ImageView Answer3ImageView;
	private ImageView Answer4ImageView;
	/**
	 * Flat list of lines from all level files: each level starts with a line holding
	 * "<Questions>", followed by six-line blocks of question text, four answer lines, and the
	 * 1-based number of the correct answer.
	 */
	private List<String> Questions;
	private TextView ExamTitleTextView;
	/**
	 * Overlay holding the second set of views (names ending in 2); it receives a copy of the
	 * previous page and slides away over the new one.
	 */
	private RelativeLayout pageTurnLayout;
	private RelativeLayout Answer1RelativeLayout2;
	private RelativeLayout Answer2RelativeLayout2;
	private RelativeLayout Answer3RelativeLayout2;
	private RelativeLayout Answer4RelativeLayout2;
	private TextView QuestionTextView2;
	private TextView Answer1TextView2;
	private TextView Answer2TextView2;
	private TextView Answer3TextView2;
	private TextView Answer4TextView2;
	private ImageView Answer1ImageView2;
	private ImageView Answer2ImageView2;
	private ImageView Answer3ImageView2;
	private ImageView Answer4ImageView2;
	private TextView Page1TextView;
	private TextView Page2TextView;
	private TextView Answer1LetterTextView;
	private TextView Answer2LetterTextView;
	private TextView Answer3LetterTextView;
	private TextView Answer4LetterTextView;
	private TextView Answer1LetterTextView2;
	private TextView Answer2LetterTextView2;
	private TextView Answer3LetterTextView2;
	private TextView Answer4LetterTextView2;
	/**
	 * 1-based number of the page on screen; 0 until the cover is tapped, which lets cover_click
	 * ignore later cover taps.
	 */
	private int currentQuestion;
	private Date startTime;
	/**
	 * True only while answer taps are accepted; cleared at the start of each page change and set
	 * again by the setClickable task or at the end of the cover animation.
	 */
	private boolean questionClickable;
	private ImageView gradeImage;
	/**
	 * Sum of the six-line blocks over all loaded levels; also the page count shown in the page
	 * labels.
	 */
	private int totalQuestions;
	/**
	 * 0-based slot (0 is the Answer1 views) that holds the correct answer after shuffling.
	 */
	private int correctAnswer;
	private String correctAnswerString;
	/**
	 * Count of wrong taps; the final score is totalQuestions minus this.
	 */
	private int mistakes;
	private Note2 note;
	private Activity activity;
	/**
	 * Index into Questions of the next question line; it starts at 1 to pass over the first
	 * level's header line.
	 */
	private int arrayPos;
	/**
	 * Static, so it outlives this instance and is replaced by each onCreate that has Google Play
	 * enabled; it is used only when connectToGoogle is true.
	 */
	private static GoogleApiClient mGoogleApiClient;
	/**
	 * Read once in onCreate from the "GooglePlay" preference; it guards every use of the client.
	 */
	private boolean connectToGoogle;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_understanding_master);
		activity = this;
		currentQuestion = 0;
		arrayPos = 1;
		startTime = new Date();
		// Answers stay locked until the cover sheet has been turned away.
		questionClickable = false;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		Answer1RelativeLayout = (RelativeLayout)findViewById(R.id.Answer1RelativeLayout);
		Answer2RelativeLayout = (RelativeLayout)findViewById(R.id.Answer2RelativeLayout);
		Answer3RelativeLayout = (RelativeLayout)findViewById(R.id.Answer3RelativeLayout);
		Answer4RelativeLayout = (RelativeLayout)findViewById(R.id.Answer4RelativeLayout);
		baseRelativeLayout = (RelativeLayout)findViewById(R.id.baseRelativeLayout);
		QuestionSheetRelativeLayout = (RelativeLayout)findViewById(R.id.QuestionSheetRelativeLayout);
		noteRelativeLayout = (RelativeLayout)findViewById(R.id.noteRelativeLayout);
		CoverSheetRelativeLayout = (RelativeLayout)findViewById(R.id.CoverSheetRelativeLayout);
		QuestionTextView = (TextView)findViewById(R.id.QuestionTextView);
		Answer1TextView = (TextView)findViewById(R.id.Answer1TextView);
		Answer2TextView = (TextView)findViewById(R.id.Answer2TextView);
		Answer3TextView = (TextView)findViewById(R.id.Answer3TextView);
		Answer4TextView = (TextView)findViewById(R.id.Answer4TextView);
		Answer1ImageView = (ImageView)findViewById(R.id.Answer1ImageView);
		Answer2ImageView = (ImageView)findViewById(R.id.Answer2ImageView);
		Answer3ImageView = (ImageView)findViewById(R.id.Answer3ImageView);
		Answer4ImageView = (ImageView)findViewById(R.id.Answer4ImageView);
		ExamTitleTextView = (TextView)findViewById(R.id.ExamTitleTextView);
		Page1TextView = (TextView)findViewById(R.id.Page1TextView);
		pageTurnLayout = (RelativeLayout)findViewById(R.id.pageTurnLayout);
		Answer1RelativeLayout2 = (RelativeLayout)findViewById(R.id.Answer1RelativeLayout2);
		Answer2RelativeLayout2 = (RelativeLayout)findViewById(R.id.Answer2RelativeLayout2);
		Answer3RelativeLayout2 = (RelativeLayout)findViewById(R.id.Answer3RelativeLayout2);
		Answer4RelativeLayout2 = (RelativeLayout)findViewById(R.id.Answer4RelativeLayout2);
		QuestionTextView2 = (TextView)findViewById(R.id.QuestionTextView2);
		Answer1TextView2 = (TextView)findViewById(R.id.Answer1TextView2);
		Answer2TextView2 = (TextView)findViewById(R.id.Answer2TextView2);
		Answer3TextView2 = (TextView)findViewById(R.id.Answer3TextView2);
		Answer4TextView2 = (TextView)findViewById(R.id.Answer4TextView2);
		Answer1ImageView2 = (ImageView)findViewById(R.id.Answer1ImageView2);
		Answer2ImageView2 = (ImageView)findViewById(R.id.Answer2ImageView2);
		Answer3ImageView2 = (ImageView)findViewById(R.id.Answer3ImageView2);
		Answer4ImageView2 = (ImageView)findViewById(R.id.Answer4ImageView2);
		Answer1LetterTextView = (TextView)findViewById(R.id.Answer1LetterTextView);
		Answer2LetterTextView = (TextView)findViewById(R.id.Answer2LetterTextView);
		Answer3LetterTextView = (TextView)findViewById(R.id.Answer3LetterTextView);
		Answer4LetterTextView = (TextView)findViewById(R.id.Answer4LetterTextView);
		Answer1LetterTextView2 = (TextView)findViewById(R.id.Answer1LetterTextView2);
		Answer2LetterTextView2 = (TextView)findViewById(R.id.Answer2LetterTextView2);
		Answer3LetterTextView2 = (TextView)findViewById(R.id.Answer3LetterTextView2);
		Answer4LetterTextView2 = (TextView)findViewById(R.id.Answer4LetterTextView2);
		Page2TextView = (TextView)findViewById(R.id.Page2TextView);
		// "GooglePlay" defaults to false, so without the stored preference no client is built and
		// onPause and onResume skip it.
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", Activity.MODE_PRIVATE);
		connectToGoogle = settings.getBoolean("GooglePlay", false);
		if(connectToGoogle){
			// Two separate GoogleServices instances serve as the connection listener and the
			// failure listener, and the built client is also handed to GoogleServices through its
			// static setter.
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
			.addConnectionCallbacks(new GoogleServices(activity, -1))
			.addOnConnectionFailedListener(new GoogleServices(activity, -1))
			.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
			GoogleServices.setGoogleApiClient(mGoogleApiClient);
		}		
		// populateQuestions writes the first page label, so it needs the views found above; if it
		// calls finish on an asset error, setLayout still runs afterwards.
		populateQuestions();
		setLayout();
	}
	
	/**
	 * Sizes every view in pixels from the screen size so the page scales with the display; for a
	 * 1920x1080 screen, buttonWidth is 480, buttonHeight is round(1080/3.5) = 309, butPadding is
	 * 48 and fontSize is 43.
	 */
	private void setLayout(){
		final int buttonWidth = screenWidth/4;
		final int buttonHeight = (int) Math.round((double)screenHeight/3.5);
		int butPadding = buttonWidth/10;
		int fontSize = screenHeight/25;
		ExamTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize*2);
		// The question text box is a quarter of the screen tall, and both question views share
		// this one params object.
		RelativeLayout.LayoutParams questionTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenHeight/4);
		questionTextParams.setMargins(10, 0, 10, 0);
		QuestionTextView.setLayoutParams(questionTextParams);
		QuestionTextView2.setLayoutParams(questionTextParams);
		QuestionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		QuestionTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		RelativeLayout.LayoutParams noteLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenHeight/3);
		noteLayoutParams.setMargins(butPadding, 0, butPadding, 0);
		noteRelativeLayout.setLayoutParams(noteLayoutParams);
		int halfPadding = butPadding/2;
		// The question sheet, the page-turn overlay and the cover all share these half-width
		// params with a quarter-width left margin. That stacks them in the middle of the screen,
		// so the overlay and the cover exactly hide the sheet.
		RelativeLayout.LayoutParams qSheetParams = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight);
		qSheetParams.setMargins(screenWidth/4, halfPadding, 0, 0);
		QuestionSheetRelativeLayout.setLayoutParams(qSheetParams);
		QuestionSheetRelativeLayout.setPadding(halfPadding, butPadding, halfPadding, 0);
		pageTurnLayout.setLayoutParams(qSheetParams);
		pageTurnLayout.setPadding(halfPadding, butPadding, halfPadding, 0);
		CoverSheetRelativeLayout.setLayoutParams(qSheetParams);
		CoverSheetRelativeLayout.setPadding(halfPadding, butPadding, halfPadding, 0);
		// The four answers form a two-by-two grid, with the left column at halfPadding and the
		// right at buttonWidth, and rows one and two button heights down. Each params object is
		// shared by an answer and its copy so both pages line up.
		RelativeLayout.LayoutParams ans1Params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		ans1Params.setMargins(halfPadding, buttonHeight, 0, 0);
		Answer1RelativeLayout.setLayoutParams(ans1Params);
		Answer1RelativeLayout.setPadding(butPadding, 0, butPadding*2, 0);
		Answer1RelativeLayout2.setLayoutParams(ans1Params);
		Answer1RelativeLayout2.setPadding(butPadding, 0, butPadding*2, 0);
		RelativeLayout.LayoutParams ans2Params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		ans2Params.setMargins(buttonWidth, buttonHeight, 0, 0);
		Answer2RelativeLayout.setLayoutParams(ans2Params);
		Answer2RelativeLayout.setPadding(0, 0, butPadding, 0);
		Answer2RelativeLayout2.setLayoutParams(ans2Params);
		Answer2RelativeLayout2.setPadding(0, 0, butPadding, 0);
		RelativeLayout.LayoutParams ans3Params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		ans3Params.setMargins(halfPadding, buttonHeight*2, 0, 0);
		Answer3RelativeLayout.setLayoutParams(ans3Params);
		Answer3RelativeLayout.setPadding(butPadding, 0, butPadding*2, 0);
		Answer3RelativeLayout2.setLayoutParams(ans3Params);
		Answer3RelativeLayout2.setPadding(butPadding, 0, butPadding*2, 0);
		RelativeLayout.LayoutParams ans4Params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		ans4Params.setMargins(buttonWidth, buttonHeight*2, 0, 0);
		Answer4RelativeLayout.setLayoutParams(ans4Params);
		Answer4RelativeLayout.setPadding(0, 0, butPadding, 0);
		Answer4RelativeLayout2.setLayoutParams(ans4Params);
		Answer4RelativeLayout2.setPadding(0, 0, butPadding, 0);
		// Page label params are taken from the inflated layout, changed in place, and then shared
		// by both page labels.
		RelativeLayout.LayoutParams pageNumParams = (RelativeLayout.LayoutParams) Page1TextView.getLayoutParams();
		pageNumParams.setMargins(0, 0, butPadding, butPadding);
		Page1TextView.setLayoutParams(pageNumParams);
		Page2TextView.setLayoutParams(pageNumParams);
		Page1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Page2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		gradeImage = new ImageView(activity);
		RelativeLayout.LayoutParams gradeParams = new RelativeLayout.LayoutParams(screenWidth/7, screenWidth/7);
		gradeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    gradeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		gradeParams.setMargins(0, 0, butPadding, butPadding);
		Answer1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer1TextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer2TextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer3TextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer4TextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer1LetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer2LetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer3LetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer4LetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer1LetterTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer2LetterTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer3LetterTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		Answer4LetterTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		// Each answer text gets a left margin of one font size; the params read from the first set
		// are reused for the copy.
		RelativeLayout.LayoutParams ans1TextParams = (RelativeLayout.LayoutParams) Answer1TextView.getLayoutParams();
		ans1TextParams.setMargins(fontSize, 0, 0, 0);
		Answer1TextView.setLayoutParams(ans1TextParams);
		Answer1TextView2.setLayoutParams(ans1TextParams);
		RelativeLayout.LayoutParams ans2TextParams = (RelativeLayout.LayoutParams) Answer2TextView.getLayoutParams();
		ans2TextParams.setMargins(fontSize, 0, 0, 0);
		Answer2TextView.setLayoutParams(ans2TextParams);
		Answer2TextView2.setLayoutParams(ans2TextParams);
		RelativeLayout.LayoutParams ans3TextParams = (RelativeLayout.LayoutParams) Answer3TextView.getLayoutParams();
		ans3TextParams.setMargins(fontSize, 0, 0, 0);
		Answer3TextView.setLayoutParams(ans3TextParams);
		Answer3TextView2.setLayoutParams(ans3TextParams);
		RelativeLayout.LayoutParams ans4TextParams = (RelativeLayout.LayoutParams) Answer4TextView.getLayoutParams();
		ans4TextParams.setMargins(fontSize, 0, 0, 0);
		Answer4TextView.setLayoutParams(ans4TextParams);
		Answer4TextView2.setLayoutParams(ans4TextParams);

	}
	
	/**
	 * Reads level files 1 to 13 from assets; the en_US locale reads the en_US folder and every
	 * other locale reads en_GB, so the first value of fileLocation is always overwritten.
	 */
	private void populateQuestions(){
		Questions = new ArrayList<String>();
		List<String> QuestionSub = new ArrayList<String>();
		for(int i = 1; i<14;i++){
			AssetManager assetManager = getAssets();
			InputStream inputStream;
			try {
				String fileLocation = "UnderstandingText/Level"+i;
				if(Locale.getDefault().toString().equals("en_US")){
					fileLocation = "UnderstandingText/en_US/Level"+i;
				}else{
					fileLocation = "UnderstandingText/en_GB/Level"+i;
				}
				inputStream = assetManager.open(fileLocation);
				// The whole file length is taken from available(), and one read fills the buffer;
				// new String decodes with the platform default charset.
				int size = inputStream.available();
			    byte[] buffer = new byte[size];
			    inputStream.read(buffer);
			    inputStream.close();
			    String text = new String(buffer);
			    // Everything before "<Questions>" is dropped and lines are split on CRLF only. If
			    // the tag is missing, substring(-1) throws and the catch below handles it. split
			    // discards trailing empty strings, so a final line break adds no element.
			    QuestionSub = Arrays.asList((text.substring(text.indexOf("<Questions>"))).split("\\r\\n"));
			    // The header line is subtracted before dividing by six: a file with the header and
			    // 12 more lines gives (13-1)/6 = 2 questions, and integer division drops any
			    // incomplete block from the count.
			    totalQuestions += (QuestionSub.size()-1)/6;
			    Questions.addAll(QuestionSub);
			} catch (Exception e) {
				// On any failure the error is shown and finish is requested, but the loop still
				// goes on to the remaining levels.
				Toast.makeText(activity, "Error: "+e, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		// First page label; later labels are written by photocopy.
		Page1TextView.setText("1/"+totalQuestions);
	}
	
	/**
	 * Either builds the next page or, once currentQuestion has reached totalQuestions, the result
	 * screen. Each call first locks taps and removes the previous staff or piano picture.
	 */
	private void showNextQuestion(){
		questionClickable = false;
		if(note!=null){
			note.hide();
		}
		noteRelativeLayout.setBackgroundResource(0);
		if(currentQuestion < totalQuestions){
			currentQuestion++;
			Timer timer = new Timer();
			// Re-enables taps 500 ms later on the Timer's own thread; each page creates a new
			// Timer.
			timer.schedule(new setClickable(), 500);
			if(currentQuestion > 1){//After first question
				// The old page must be copied onto the overlay before the new text is written, so
				// the overlay shows the previous question as it slides away; on the first page the
				// cover sheet plays that role.
				photocopy();
				pageTurnLayout.setVisibility(View.VISIBLE);
				AnimationUtils as = new AnimationUtils();
				final Animation pageTurnAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_away);
				pageTurnLayout.clearAnimation();
				pageTurnLayout.setAnimation(pageTurnAnimation);
			}
			// Skips the "<Questions>" header that begins each later level's lines, matched without
			// regard to case.
			if(Questions.get(arrayPos).toLowerCase().contains("<questions>")){
				arrayPos++;
			}
			if(Questions.get(arrayPos).contains("<notes>")){//check for notes in string
				QuestionTextView.setGravity(Gravity.TOP);
				// A line shaped like "<notes>a,b|c,d</notes>text" yields two comma lists of
				// integers passed to Note2; without "|" Note2 gets -1 values. The offset 7 is the
				// length of "<notes>", and one Note2 is created once and then reused.
				if(Questions.get(arrayPos).substring(Questions.get(arrayPos).indexOf("<notes>")+7,Questions.get(arrayPos).indexOf("</notes>")).contains("|")){
					String[] parentString = Questions.get(arrayPos).substring(Questions.get(arrayPos).indexOf("<notes>")+7,Questions.get(arrayPos).indexOf("</notes>")).split("\\|");
					String[] notesString = parentString[0].split(",");
					int[] noteNums = new int[notesString.length];
					for(int i = 0;i < notesString.length;i++){
						noteNums[i] = Integer.parseInt(notesString[i]);
					}
					String[] notesDurString = parentString[1].split(",");
					int[] noteDurs = new int[notesDurString.length];
					for(int i = 0;i < notesDurString.length;i++){
						noteDurs[i] = Integer.parseInt(notesDurString[i]);
					}
					if(note == null){
						note = new Note2(activity, noteRelativeLayout, noteNums, noteDurs, Color.parseColor("#000000"), 0);
					}else{
						note.showNotes(noteNums, noteDurs, 0);
					}
				}else{
					if(note == null){
						note = new Note2(activity, -1, -1, noteRelativeLayout, Color.parseColor("#000000"), 0);
					}else{
						note.showNote(-1, -1, 0);
					}
				}
				// Literal backslash-r-backslash-n sequences in the text become real line breaks,
				// and the question shows what follows "</notes>", whose length is 8.
				QuestionTextView.setText(Questions.get(arrayPos).replace("\\r\\n", "\r\n").substring(Questions.get(arrayPos).indexOf("</notes>")+8));
			}else if(Questions.get(arrayPos).contains("<piano>")){
				QuestionTextView.setGravity(Gravity.TOP);
				QuestionTextView.setText(Questions.get(arrayPos).replace("\\r\\n", "\r\n").substring(Questions.get(arrayPos).indexOf("piano>")+6));
				noteRelativeLayout.setBackgroundResource(R.drawable.understanding_piano);
			}else{
				if(note!=null){
					note.hide();
				}
				QuestionTextView.setGravity(Gravity.CENTER_VERTICAL);
				QuestionTextView.setText(Questions.get(arrayPos).replace("\\r\\n", "\r\n"));
			}
			// Moves arrayPos from the question line to the first answer line.
			arrayPos++;
			// Answers are at arrayPos to arrayPos+3 and arrayPos+4 holds the correct 1-based
			// number; for example, a line "3" marks the third answer. The correct text is saved
			// before shuffling because positions change.
			String[] JumbledQuestions = new String[4];
			for(int i = 0;i<4;i++){
				JumbledQuestions[i] = Questions.get(arrayPos+i);
				if(Integer.parseInt(Questions.get(arrayPos+4)) == i+1){
					correctAnswerString = Questions.get(arrayPos+i);
				}
			}
			// Arrays.asList is backed by the array, so shuffling the list reorders
			// JumbledQuestions itself.
			Collections.shuffle(Arrays.asList(JumbledQuestions));
			for(int i = 0; i< 4; i++){
				// The correct slot is found again by text; if two answers have the same text, the
				// later slot wins.
				if(correctAnswerString.equals(JumbledQuestions[i])){
					correctAnswer = i;
				}
				TextView textViewToUse = Answer1TextView;
				ImageView imageViewToUse = Answer1ImageView;
				switch(i){
				case 0:
					textViewToUse = Answer1TextView;
					imageViewToUse = Answer1ImageView;
					break;
				case 1:
					textViewToUse = Answer2TextView;
					imageViewToUse = Answer2ImageView;
					break;
				case 2:
					textViewToUse = Answer3TextView;
					imageViewToUse = Answer3ImageView;
					break;
				case 3:
					textViewToUse = Answer4TextView;
					imageViewToUse = Answer4ImageView;
					break;
				}
				// An answer containing "<img>" is shown as the drawable named by everything after
				// its first five characters, the tag's length, so "<img>abc" loads abc and clears
				// the text; getIdentifier returns 0 when no such drawable exists.
				if(JumbledQuestions[i].contains("<img>")){
					String Ref = JumbledQuestions[i].substring(5,JumbledQuestions[i].length());
					int resId = getResources().getIdentifier(Ref, "drawable", getPackageName());
					imageViewToUse.setImageResource(resId);
					textViewToUse.setText("");
				}else{
					// Resource 0 clears any image left from the previous question in this slot.
					imageViewToUse.setImageResource(0);
					textViewToUse.setText(JumbledQuestions[i]);
				}
			}
			// Skips the four answers and the correct-number line, leaving arrayPos on the next
			// question line or header.
			arrayPos += 5;
		}else{//End of test
			// For example, 40 questions with 6 mistakes gives 34/40*100 = 85.0.
			Float finalScore = (float)(totalQuestions-mistakes);
			Float finalPercent = ((finalScore/(float)totalQuestions)*100);
			SharedPreferences settings = activity.getSharedPreferences("UserPrefs", Activity.MODE_PRIVATE);
			// Only a better percentage replaces the best score stored under
			// "MasterUnderstanding2", which defaults to 0.
			if(finalPercent>settings.getFloat("MasterUnderstanding2", 0)){
				Editor editor = settings.edit();
				editor.putFloat("MasterUnderstanding2", finalPercent);
				editor.commit();
			}
			// Finishing the test unlocks this achievement whenever the client is connected,
			// whatever the score.
			if(connectToGoogle && mGoogleApiClient.isConnected()){
				Games.Achievements.unlock(mGoogleApiClient, "CgkIo8n5i5kUEAIQBw");
			}
			AnimationUtils as = new AnimationUtils();
			final Animation pageTurnAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_away);
			QuestionSheetRelativeLayout.clearAnimation();
			QuestionSheetRelativeLayout.setAnimation(pageTurnAnimation);
				
			// The result title fills the left half and the animated value the right half, each
			// half the screen wide and half high, with text a fifth of the screen height.
			int textSize = screenHeight/5;
			TextView GradeTitleTextView = new TextView(activity);
			GradeTitleTextView.setText("Result:");
			GradeTitleTextView.setTextColor(Color.parseColor("#0389ab"));
			GradeTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			GradeTitleTextView.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams grateTitleParams = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/2);
			baseRelativeLayout.addView(GradeTitleTextView, grateTitleParams);
			final TextView gradeResTextView = new TextView(activity);
			gradeResTextView.setTextColor(Color.parseColor("#0389ab"));
			gradeResTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			gradeResTextView.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams gradeResParams = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/2);
			gradeResParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			baseRelativeLayout.addView(gradeResTextView, gradeResParams);
			ValueAnimator animator = new ValueAnimator();
			// Counts in tenths of a percent: 87.5% runs from 0 to 875, and the update listener's
			// integer division by 10 shows 87%.
			animator.setObjectValues(0, Math.round(finalPercent*10));
			animator.setDuration(1000);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.setStartDelay(500);
			animator.addListener(new AnimatorListener(){

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Once the count finishes, Processes.drawTwoBattons gets the base layout, 500
					// and half the screen height.
					Processes.drawTwoBattons(activity, baseRelativeLayout, 500, Math.round(0.5f*(screenHeight)));
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
			});
			animator.addUpdateListener(new AnimatorUpdateListener(){

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					gradeResTextView.setText(Integer.parseInt(animation.getAnimatedValue().toString())/10+"%");
				}
				
			});
			animator.start();
		}
	}
	
	private void photocopy(){//This is a way to move the text down into another layout to make and animation
		// It must run before the new page's views are written. currentQuestion has already been
		// increased, so Page2 keeps the old label while Page1 gets the new number.
		QuestionTextView2.setGravity(QuestionTextView.getGravity());
		QuestionTextView2.setText(QuestionTextView.getText().toString());
		Answer1TextView2.setText(Answer1TextView.getText().toString());
		Answer2TextView2.setText(Answer2TextView.getText().toString());
		Answer3TextView2.setText(Answer3TextView.getText().toString());
		Answer4TextView2.setText(Answer4TextView.getText().toString());
		Answer1ImageView2.setImageDrawable(Answer1ImageView.getDrawable());
		Answer2ImageView2.setImageDrawable(Answer2ImageView.getDrawable());
		Answer3ImageView2.setImageDrawable(Answer3ImageView.getDrawable());
		Answer4ImageView2.setImageDrawable(Answer4ImageView.getDrawable());
		Page2TextView.setText(Page1TextView.getText().toString());
		Page1TextView.setText((currentQuestion)+"/"+totalQuestions);
	}
	
	/**
	 * Only a wrong answer changes state; the score is later derived as totalQuestions minus
	 * mistakes, so pos has no effect on it.
	 */
	private void setAnswer(boolean correct, int pos){
		if(!correct){
			mistakes++;
		}
	}
	
	/**
	 * Each of the four handlers ignores taps while a page changes, compares its own 0-based slot
	 * with correctAnswer, records the result and moves on.
	 */
	public void Answer1Click(View v){
		if(questionClickable){
			if(correctAnswer == 0){
				setAnswer(true,0);
			}else{
				setAnswer(false,0);
			}
			showNextQuestion();
		}
	}
	public void Answer2Click(View v){
		if(questionClickable){
			if(correctAnswer == 1){
				setAnswer(true,1);
			}else{
				setAnswer(false,1);
			}
			showNextQuestion();
		}
	}
	public void Answer3Click(View v){
		if(questionClickable){
			if(correctAnswer == 2){
				setAnswer(true,2);
			}else{
				setAnswer(false,2);
			}
			showNextQuestion();
		}
	}
	public void Answer4Click(View v){
		if(questionClickable){
			if(correctAnswer == 3){
				setAnswer(true,3);
			}else{
				setAnswer(false,3);
			}
			showNextQuestion();
		}
	}
	
	public void cover_click(View v){//Turn away the cover sheet
		// Only the first tap counts; the answers unlock and the cover hides when its slide ends,
		// while showNextQuestion starts writing page 1 underneath at once.
		if(currentQuestion > 0){
			return;
		}
		AnimationUtils as = new AnimationUtils();
		final Animation pageTurnAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_away);
		pageTurnAnimation.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				questionClickable = true;
				CoverSheetRelativeLayout.setVisibility(View.GONE);
				CoverSheetRelativeLayout.setClickable(false);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
		CoverSheetRelativeLayout.clearAnimation();
		CoverSheetRelativeLayout.startAnimation(pageTurnAnimation);
		showNextQuestion();
	}
	
	/**
	 * Scheduled by showNextQuestion 500 ms after each page change; it only sets the flag.
	 */
	class setClickable extends TimerTask {
		@Override
		public void run() {
			questionClickable = true;
		}
	}
	
	/**
	 * Unlocks the achievement whenever a best score above zero is stored, which also covers scores
	 * saved while disconnected, then disconnects; onResume reconnects, so the client is connected
	 * only while this screen is in the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", Activity.MODE_PRIVATE);
		if(settings.getFloat("MasterUnderstanding2", 0f)>0 && connectToGoogle && mGoogleApiClient.isConnected()){
			Games.Achievements.unlock(mGoogleApiClient, "CgkIo8n5i5kUEAIQBw");
		}
		if(connectToGoogle){
			mGoogleApiClient.disconnect();
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		if(connectToGoogle){
			mGoogleApiClient.connect();
		}
	}
	
	/**
	 * Starts the press animation on the tapped view and then finishes this screen at once.
	 */
	public void menu_click(View v){//Return to menu button
		AnimationUtils as = new AnimationUtils();
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		v.clearAnimation();
		v.setAnimation(animation);
		finish();
	}
	/**
	 * Restarts the test by finishing this instance and starting the intent it was launched with,
	 * so onCreate rebuilds all state, including mistakes and the question list.
	 */
	public void retry_click(View v){//Retry button
		AnimationUtils as = new AnimationUtils();
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		v.clearAnimation();
		v.setAnimation(animation);
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
}
