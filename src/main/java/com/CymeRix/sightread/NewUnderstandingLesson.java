/*
 * Runs one level of a four-choice quiz. onCreate reads the level from the starting intent, loads
 * that level's question lines from an asset file chosen by level and locale, sizes the question
 * sheet, page-turn layer and answer sheet from the screen dimensions, then shows the first
 * question. Each answer tap marks the answer sheet, counts mistakes and loads the next question,
 * with arrayPos walking through the question lines six at a time. After the last question the
 * grade is derived from the mistake count and kept in SharedPreferences if it beats the stored
 * one. Timer tasks then show the grade, coins and end buttons in a fixed order.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NewUnderstandingLesson extends Activity {

	/**
	 * arrayPos is the index in Questions of the next question line; currentQuestion is the 1-based
	 * number of the question on screen; correctAnswer is the 0–3 slot holding the right answer
	 * after shuffling; coins is how much the grade improved on the stored one.
	 */
	private int level,nextLevelGrade,mistakes,coins,screenWidth,screenHeight,totalQuestions,correctAnswer,currentQuestion,arrayPos;

	/**
	 * Text of the right answer before shuffling, used to find its slot once the four answers are
	 * shuffled.
	 */
	private String correctAnswerString;

	private Activity activity;
	
	private Date startTime;

	/**
	 * One array per question row of the answer sheet: slots 0–3 are the A–D boxes that get the
	 * pencil mark, slot 4 is the tick or cross.
	 */
	private ArrayList<ImageView[]> examSheet;
	
	private Note2 note;
	
	/**
	 * False while a question is being set up and for 500 ms after it appears; every click handler
	 * ignores taps until the setClickable task sets it.
	 */
	private boolean questionClickable;
	
	/**
	 * Lines of the level file from the "<Questions>" line on; index 0 is that line and each
	 * question then takes six lines.
	 */
	private List<String> Questions;
	
	private RelativeLayout Answer1RelativeLayout,Answer2RelativeLayout,Answer3RelativeLayout,Answer4RelativeLayout,Answer1RelativeLayout2,Answer2RelativeLayout2,
	Answer3RelativeLayout2,Answer4RelativeLayout2,baseRelativeLayout,AnswerPageRelativeLayout,AnswerPageBackRelativeLayout,QuestionSheetRelativeLayout,
	retryRelativeLayout,menuRelativeLayout,nextRelativeLayout,noteRelativeLayout,pageTurnLayout;
	private ImageView Answer1ImageView,Answer2ImageView,Answer3ImageView,Answer4ImageView,gradeImage,
	Answer1ImageView2,Answer2ImageView2,Answer3ImageView2,Answer4ImageView2;
	private TextView QuestionTextView,Answer1TextView,Answer2TextView,Answer3TextView,Answer4TextView,
	QuestionTextView2,Answer1TextView2,Answer2TextView2,Answer3TextView2,Answer4TextView2,
	Answer1LetterTextView,Answer2LetterTextView,Answer3LetterTextView,Answer4LetterTextView,
	Answer1LetterTextView2,Answer2LetterTextView2,Answer3LetterTextView2,Answer4LetterTextView2;

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_understanding_lesson);
        
        Intent startingIntent = getIntent();
		// Level defaults to 1 when the intent carries no level extra, and it selects both the
		// asset file and the preference keys.
		level = startingIntent.getIntExtra("com.CymeRix.SightReader.level",1);
		activity = this;
		currentQuestion=0;
		arrayPos=1;
		nextLevelGrade = -1;
		startTime = new Date();
		questionClickable = false;
		coins=0;
		
        //get screen dimensions
		DisplayMetrics displaymetrics = new DisplayMetrics();
		// Every size and margin in setLayout is derived from these pixel dimensions.
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		
		
	    Answer1RelativeLayout = (RelativeLayout) findViewById(R.id.Answer1RelativeLayout);
	    Answer2RelativeLayout = (RelativeLayout) findViewById(R.id.Answer2RelativeLayout);
	    Answer3RelativeLayout = (RelativeLayout) findViewById(R.id.Answer3RelativeLayout);
	    Answer4RelativeLayout = (RelativeLayout) findViewById(R.id.Answer4RelativeLayout);
	    baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
	    AnswerPageRelativeLayout = (RelativeLayout) findViewById(R.id.AnswerPageRelativeLayout);
	    AnswerPageBackRelativeLayout = (RelativeLayout) findViewById(R.id.AnswerPageBackRelativeLayout);
	    QuestionSheetRelativeLayout = (RelativeLayout) findViewById(R.id.QuestionSheetRelativeLayout);
	   	retryRelativeLayout = (RelativeLayout) findViewById(R.id.retryRelativeLayout);
	   	menuRelativeLayout = (RelativeLayout) findViewById(R.id.menuRelativeLayout);
	   	nextRelativeLayout = (RelativeLayout) findViewById(R.id.nextRelativeLayout);
	   	noteRelativeLayout = (RelativeLayout) findViewById(R.id.noteRelativeLayout);

	    QuestionTextView = (TextView) findViewById(R.id.QuestionTextView);
	    Answer1TextView = (TextView) findViewById(R.id.Answer1TextView);
	    Answer2TextView = (TextView) findViewById(R.id.Answer2TextView);
	    Answer3TextView = (TextView) findViewById(R.id.Answer3TextView);
	    Answer4TextView = (TextView) findViewById(R.id.Answer4TextView);
	    Answer1ImageView = (ImageView) findViewById(R.id.Answer1ImageView);
	    Answer2ImageView = (ImageView) findViewById(R.id.Answer2ImageView);
	    Answer3ImageView = (ImageView) findViewById(R.id.Answer3ImageView);
	    Answer4ImageView = (ImageView) findViewById(R.id.Answer4ImageView);
	    
	    pageTurnLayout = (RelativeLayout) findViewById(R.id.pageTurnLayout);
	    
	    Answer1RelativeLayout2 = (RelativeLayout) findViewById(R.id.Answer1RelativeLayout2);
	    Answer2RelativeLayout2 = (RelativeLayout) findViewById(R.id.Answer2RelativeLayout2);
	    Answer3RelativeLayout2 = (RelativeLayout) findViewById(R.id.Answer3RelativeLayout2);
	    Answer4RelativeLayout2 = (RelativeLayout) findViewById(R.id.Answer4RelativeLayout2);

	    QuestionTextView2 = (TextView) findViewById(R.id.QuestionTextView2);
	    Answer1TextView2 = (TextView) findViewById(R.id.Answer1TextView2);
	    Answer2TextView2 = (TextView) findViewById(R.id.Answer2TextView2);
	    Answer3TextView2 = (TextView) findViewById(R.id.Answer3TextView2);
	    Answer4TextView2 = (TextView) findViewById(R.id.Answer4TextView2);
	    Answer1ImageView2 = (ImageView) findViewById(R.id.Answer1ImageView2);
	    Answer2ImageView2 = (ImageView) findViewById(R.id.Answer2ImageView2);
	    Answer3ImageView2 = (ImageView) findViewById(R.id.Answer3ImageView2);
	    Answer4ImageView2 = (ImageView) findViewById(R.id.Answer4ImageView2);
	    
	    Answer1LetterTextView = (TextView) findViewById(R.id.Answer1LetterTextView);
	    Answer2LetterTextView = (TextView) findViewById(R.id.Answer2LetterTextView);
	    Answer3LetterTextView = (TextView) findViewById(R.id.Answer3LetterTextView);
	    Answer4LetterTextView = (TextView) findViewById(R.id.Answer4LetterTextView);
	    Answer1LetterTextView2 = (TextView) findViewById(R.id.Answer1LetterTextView2);
	    Answer2LetterTextView2 = (TextView) findViewById(R.id.Answer2LetterTextView2);
	    Answer3LetterTextView2 = (TextView) findViewById(R.id.Answer3LetterTextView2);
	    Answer4LetterTextView2 = (TextView) findViewById(R.id.Answer4LetterTextView2);
		
		
        
        // Must run before setLayout, which divides the answer-sheet height by totalQuestions to
        // get its row height. With a level of zero or below no file is read, totalQuestions stays
        // 0, and showNextQuestion goes straight to grading.
        populateQuestions();
        // A level that could not be read has finished the activity; it is neither laid out nor graded.
        if (isFinishing()) return;
        setLayout();
        showNextQuestion();
        
    }
    	
	private void setLayout(){
		
		//Work out sizes of objects
		int buttonWidth = screenWidth/4;
		// Worked sizes for a 1280x720 screen: buttonWidth 320, buttonHeight round(205.7)=206,
		// butPadding 32, fontSize 28.
		int buttonHeight = (int)Math.round(screenHeight/3.5);
		int butPadding = buttonWidth/10;
		final int fontSize = screenHeight/25;
		
		//Position and size for menu buttons
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(buttonHeight,buttonHeight);
		// Retry is centred and the menu and next buttons are placed left and right of it, aligned
		// to its top, so all three are placed from retry's position.
		layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setMargins(buttonHeight/2,0,buttonHeight/2,0);
		retryRelativeLayout.setLayoutParams(layout);
		
		layout = new RelativeLayout.LayoutParams(buttonHeight,buttonHeight);
		layout.addRule(RelativeLayout.LEFT_OF,retryRelativeLayout.getId());
		layout.addRule(RelativeLayout.ALIGN_TOP,retryRelativeLayout.getId());
		menuRelativeLayout.setLayoutParams(layout);
		
		layout = new RelativeLayout.LayoutParams(buttonHeight,buttonHeight);
		layout.addRule(RelativeLayout.RIGHT_OF,retryRelativeLayout.getId());
		layout.addRule(RelativeLayout.ALIGN_TOP,retryRelativeLayout.getId());
		nextRelativeLayout.setLayoutParams(layout);
		
		//Size for question textviews
		layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,screenHeight/4);
		// One params object is shared by both question text views, so the live sheet and its copy
		// stay the same size.
		layout.setMargins(10, 0, 10, 0);
		QuestionTextView.setLayoutParams(layout);
		QuestionTextView2.setLayoutParams(layout);
		
		QuestionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		QuestionTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		
		//Position and size the notes answer
		layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)Math.round(screenHeight/3.2));
		layout.setMargins(butPadding, butPadding, butPadding, 0);
		noteRelativeLayout.setLayoutParams(layout);
		
		
		// The question sheet and the page-turn layer share one params object and the same padding,
		// so the copy lies exactly over the live sheet.
		layout = new RelativeLayout.LayoutParams(screenWidth/2,screenHeight);
		layout.setMargins(0, butPadding/2, 0, 0);
		QuestionSheetRelativeLayout.setLayoutParams(layout);
		QuestionSheetRelativeLayout.setPadding(butPadding/2, butPadding, butPadding/2, 0);
		
		pageTurnLayout.setLayoutParams(layout);
		pageTurnLayout.setPadding(butPadding/2, butPadding, butPadding/2, 0);
		
		//Position and size the four answer areas on both sheets
		layout = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
		// The four answer areas form a 2x2 grid: answers 1 and 2 in the row one buttonHeight down,
		// 3 and 4 two buttonHeights down, and the right column offset by buttonWidth. Each params
		// object goes to both sheets so their areas line up.
		layout.setMargins(butPadding/2,buttonHeight,0,0);
		Answer1RelativeLayout.setLayoutParams(layout);
		Answer1RelativeLayout.setPadding(butPadding, 0, butPadding*2, 0);
		Answer1RelativeLayout2.setLayoutParams(layout);
		Answer1RelativeLayout2.setPadding(butPadding, 0, butPadding*2, 0);
		
		layout = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
		layout.setMargins(buttonWidth,buttonHeight,0,0);
		Answer2RelativeLayout.setLayoutParams(layout);
		Answer2RelativeLayout.setPadding(0, 0, butPadding, 0);
		Answer2RelativeLayout2.setLayoutParams(layout);
		Answer2RelativeLayout2.setPadding(0, 0, butPadding, 0);
		
		layout = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
		layout.setMargins(butPadding/2,buttonHeight*2,0,0);
		Answer3RelativeLayout.setLayoutParams(layout);
		Answer3RelativeLayout.setPadding(butPadding, 0, butPadding*2, 0);
		Answer3RelativeLayout2.setLayoutParams(layout);
		Answer3RelativeLayout2.setPadding(butPadding, 0, butPadding*2, 0);
		
		layout = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
		layout.setMargins(buttonWidth,buttonHeight*2,0,0);
		Answer4RelativeLayout.setLayoutParams(layout);
		Answer4RelativeLayout.setPadding(0, 0, butPadding, 0);
		Answer4RelativeLayout2.setLayoutParams(layout);
		Answer4RelativeLayout2.setPadding(0, 0, butPadding, 0);
		
		examSheet = new ArrayList<ImageView[]>();
		
		
		layout = new RelativeLayout.LayoutParams(screenWidth/2,screenHeight);
		layout.setMargins(5, 5, 5, 5);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		AnswerPageRelativeLayout.setLayoutParams(layout);
		AnswerPageBackRelativeLayout.setLayoutParams(layout);
		
		Answer1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		
		Answer1TextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer2TextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer3TextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer4TextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		
		Answer1LetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer2LetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer3LetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer4LetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		
		Answer1LetterTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer2LetterTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer3LetterTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		Answer4LetterTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
		
		//Indent the answer texts by the font size
		layout = (RelativeLayout.LayoutParams)Answer1TextView.getLayoutParams();
		// Each text view's existing params get a left margin of fontSize, and that same object is
		// then given to its copy on the second sheet.
		layout.setMargins(fontSize,0,0,0);
		Answer1TextView.setLayoutParams(layout);
		Answer1TextView2.setLayoutParams(layout);
		layout = (RelativeLayout.LayoutParams)Answer2TextView.getLayoutParams();
		layout.setMargins(fontSize,0,0,0);
		Answer2TextView.setLayoutParams(layout);
		Answer2TextView2.setLayoutParams(layout);
		layout = (RelativeLayout.LayoutParams)Answer3TextView.getLayoutParams();
		layout.setMargins(fontSize,0,0,0);
		Answer3TextView.setLayoutParams(layout);
		Answer3TextView2.setLayoutParams(layout);
		layout = (RelativeLayout.LayoutParams)Answer4TextView.getLayoutParams();
		layout.setMargins(fontSize,0,0,0);
		Answer4TextView.setLayoutParams(layout);
		Answer4TextView2.setLayoutParams(layout);
		
		// Answer-sheet grid: with 10 questions on 1280x720, imgWidth is 58 and imgHeight is 720/22
		// = 32. Row j sits at top (2j+1)*imgHeight, so each row is followed by a blank gap of the
		// same height.
		int imgWidth = screenWidth/22;
		int imgHeight = screenHeight/(totalQuestions*2+2);

		for (int j=0; j<totalQuestions;j++){
			ImageView[] relLayoutList = new ImageView[5];
			// Six columns per row: i=0 is the question number, i=1..4 the A–D boxes at left
			// 2i*imgWidth, and i=5 the hidden mark at left 9*imgWidth. Only i=1..5 are stored, as
			// array slots 0..4.
			for (int i=0; i<6;i++){

				ImageView img = new ImageView(activity);
				LayoutParams params = new LayoutParams(imgWidth, imgHeight);
				if (i==0){params.setMargins(i*imgWidth+(i+1)*imgWidth, j*imgHeight+(j+1)*imgHeight, 0, 0);}
				else if (i<5){params.setMargins(i*imgWidth+i*imgWidth, j*imgHeight+(j+1)*imgHeight+5, 0, 0);}
				else{params.setMargins(i*imgWidth+(i-1)*imgWidth, j*imgHeight+(j+1)*imgHeight+5, 0, 0);img.setVisibility(ImageView.INVISIBLE);}
				AnswerPageRelativeLayout.addView(img,params);
				// The image made for column 0 is added to the sheet but not kept in the row array.
				if (i>0){relLayoutList[i-1] = img;}
				
				// Letter images are stacked over the A–D boxes at the same margins, so the pencil
				// animation drawn in a box appears over its letter.
				if (i<5 && i>0){
					ImageView txt = new ImageView(activity);
					switch(i){
					case 1:txt.setImageResource(R.drawable.exam_letter_a);break;
					case 2:txt.setImageResource(R.drawable.exam_letter_b);break;
					case 3:txt.setImageResource(R.drawable.exam_letter_c);break;
					case 4:txt.setImageResource(R.drawable.exam_letter_d);break;
					}
					LayoutParams txtParams = new LayoutParams(imgWidth, imgHeight);
					txtParams.setMargins(i*imgWidth+i*imgWidth, j*imgHeight+(j+1)*imgHeight+5, 0, 0);
					AnswerPageRelativeLayout.addView(txt,txtParams);
				} else if (i==0){
					TextView txt = new TextView(activity);
					txt.setText(j+1 +"");
					txt.setTextColor(Color.BLACK);
					txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
					LayoutParams txtParams = new LayoutParams(imgWidth, LayoutParams.WRAP_CONTENT);
					txtParams.setMargins(i*imgWidth+(i+1)*imgWidth, j*imgHeight+(j+1)*imgHeight, 0, 0);
					AnswerPageRelativeLayout.addView(txt,txtParams);
				}
			}
			examSheet.add(relLayoutList);
		}
		
		gradeImage = new ImageView(activity);
		// The grade badge is screenWidth/7 square in the bottom-right corner of the answer sheet;
		// endLesson sets its image at the end.
		LayoutParams params = new LayoutParams(screenWidth/7, screenWidth/7);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(0, 0, butPadding, butPadding);
		AnswerPageRelativeLayout.addView(gradeImage, params);
		
		AnimationUtils answersAnimationUtils = new AnimationUtils();
		// setAnimation only attaches the animation, so the answer sheet plays its entrance when it
		// is next drawn.
		Animation ansSheetAni = answersAnimationUtils.loadAnimation(activity, R.anim.understanding_answer_set);
		AnswerPageRelativeLayout.clearAnimation();
		AnswerPageRelativeLayout.setAnimation(ansSheetAni);
		
		// Start and end angles are both 10 degrees, and fillAfter keeps that state, so the back
		// sheet stays tilted 10 degrees about its centre as a fixed offset under the answer sheet.
		RotateAnimation rotate2 = new RotateAnimation(10f, 10f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotate2.setFillAfter(true);
		AnswerPageBackRelativeLayout.startAnimation(rotate2);
		
		
		
		
	}
	
    private void populateQuestions(){
  	  // The list starts empty so showNextQuestion sees zero questions when the level is not
  	  // positive or the file fails to load.
  	  Questions = new ArrayList<String>();
	    if (level > 0){
	    	AssetManager assetManager = getAssets();
	    	String ret = "";
			try {
		    	// Only the en_US locale gets its own folder; every other locale reads the en_GB
		    	// text.
		    	String locale = Locale.getDefault().toString();
		    	String fileLocation = "UnderstandingText/en_GB/Level" + level;
		    	if (locale.equals("en_US")){fileLocation = "UnderstandingText/en_US/Level" + level;}
				InputStream inputStream = assetManager.open(fileLocation);
	            // The whole asset is read into one buffer of available() bytes and decoded with
	            // the platform default charset.
	            int size = inputStream.available();
	            byte[] buffer = new byte[size];
	            inputStream.read(buffer);
	            inputStream.close();
		        ret = new String(buffer);
				// Everything before "<Questions>" is dropped. If the marker is missing, indexOf
				// returns -1 and substring throws, which lands in the catch below.
				ret = ret.substring(ret.indexOf("<Questions>"));
				// Lines must be separated by CR LF. Arrays.asList returns a fixed-size list backed
				// by the split array.
				Questions = (Arrays.asList(ret.split( "\\r\\n" )));
				// After the marker line each question uses six lines: question, four answers, and
				// the 1-based number of the right answer. For example, 13 lines give (13-1)/6 = 2
				// questions.
				totalQuestions = (Questions.size()-1)/6;
			} catch (Exception e) {
				// Any read or parse failure shows the exception text and finishes the activity,
				// which onCreate then checks before laying out.
				Toast.makeText(activity, "Error: " + e, Toast.LENGTH_LONG).show();;
				finish();
			}

	    }
    }
    
    private void showNextQuestion(){
	    
     	// Clicks are blocked first so a tap during setup or grading cannot answer a question
     	// twice.
     	questionClickable = false;

    	if (note != null){note.hide();}
    	noteRelativeLayout.setBackgroundResource(0);
        if(currentQuestion<totalQuestions){
        	
        	currentQuestion++;
        	// A new Timer per question re-enables taps after 500 ms, which also keeps a quick
        	// double tap from answering the next question too.
        	Timer stamina2 = new Timer();
    	    stamina2.schedule(new setClickable(), 500);
        	
        	// From the second question on, the outgoing question is copied into the second set of
        	// views before the first set is refilled. The page-turn layer is then shown with
        	// slide_away so the old page appears to slide off the new one.
        	if (currentQuestion>1){
        		photocopy();
        		pageTurnLayout.setVisibility(RelativeLayout.VISIBLE);
        		AnimationUtils questionAnimationUtils = new AnimationUtils();
				Animation pageTurnAnimation = questionAnimationUtils.loadAnimation(activity, R.anim.slide_away);
				pageTurnLayout.clearAnimation();
				pageTurnLayout.setAnimation(pageTurnAnimation);
        	}
    
	        // Question lines can start with markup: "<notes>…</notes>text" draws notes in
	        // noteRelativeLayout, "<piano>text" shows a piano background, and anything else is
	        // plain centred text.
	        if(Questions.get(arrayPos).contains("<notes>")){
		        QuestionTextView.setGravity(Gravity.TOP);
		        // A "|" inside the notes tag splits it into comma-separated note numbers and
		        // durations, for example "<notes>1,2|4,4</notes>" gives {1,2} and {4,4}. Without
		        // "|" Note2 gets -1, -1. The Note2 object is created once and reused by later
		        // questions.
		        if (Questions.get(arrayPos).substring(Questions.get(arrayPos).indexOf("<notes>")+7,Questions.get(arrayPos).indexOf("</notes>")).contains("|")){
		        	String[] parentString = Questions.get(arrayPos).substring(Questions.get(arrayPos).indexOf("<notes>")+7,Questions.get(arrayPos).indexOf("</notes>")).split("\\|");
		        	String[] notesString = parentString[0].split(",");
		        	int[] noteNums = new int[notesString.length];
		        	for (int k=0;k<notesString.length;k++){
		        		noteNums[k] = Integer.parseInt(notesString[k]);
		        	}
		        	String[] notesDurString = parentString[1].split(",");
		        	int[] noteDurs = new int[notesDurString.length];
		        	for (int k=0;k<notesDurString.length;k++){
		        		noteDurs[k] = Integer.parseInt(notesDurString[k]);
		        	}
		        	if (note == null){

		        		note = new Note2(activity, noteRelativeLayout,noteNums, noteDurs,Color.parseColor("#000000"),0);
		        	} else {
		        		note.showNotes(noteNums, noteDurs, 0);
		        	}
		        } else {
		        	if (note == null){
		        		note = new Note2(activity, -1, -1, noteRelativeLayout,Color.parseColor("#000000"),0);
		        	} else {
		        		note.showNote(-1, -1, 0);
		        	}
		        }
		        // Literal backslash-r-backslash-n text in the file becomes a real line break; the
		        // question text is whatever follows "</notes>", whose 8 characters are skipped.
		        QuestionTextView.setText(Questions.get(arrayPos).replace( "\\r\\n", "\r\n" ).substring(Questions.get(arrayPos).indexOf("</notes>")+8));
	        } else if(Questions.get(arrayPos).contains("<piano>")){
		        QuestionTextView.setGravity(Gravity.TOP);
		        // The text is taken after the first "piano>", skipping its 6 characters.
		        QuestionTextView.setText(Questions.get(arrayPos).replace( "\\r\\n", "\r\n" ).substring(Questions.get(arrayPos).indexOf("piano>")+6));
		        noteRelativeLayout.setBackgroundResource(R.drawable.understanding_piano);
	        } else {
		        if (note != null){note.hide();}
		        QuestionTextView.setGravity(Gravity.CENTER_VERTICAL);
		        QuestionTextView.setText(Questions.get(arrayPos).replace( "\\r\\n", "\r\n" ));
	        
	        }
	        
	        // arrayPos now points at the first of the four answer lines; the line four after it
	        // holds the right answer's number, which must be 1 to 4.
	        arrayPos++;
	        String[] JumbledQuestions = new String[4];
	        for (int i=0;i<4;i++){
		        JumbledQuestions[i] = Questions.get(arrayPos+i);
		        if (Integer.parseInt(Questions.get(arrayPos+4))==i+1){
		        	correctAnswerString = Questions.get(arrayPos+i);
		        }
	        }
	        List<String> JumbledQuestions2 = Arrays.asList(JumbledQuestions);
	        // Arrays.asList is backed by JumbledQuestions, so shuffling the list reorders the
	        // array read below.
	        Collections.shuffle(JumbledQuestions2);
	        
	        
	        for (int i=0;i<4;i++){
	        	// The right slot is found by text, so if two answers have the same text the later
	        	// slot is taken as correct.
	        	if (correctAnswerString.equals(JumbledQuestions[i])){
	        		correctAnswer = i;
	        	}
	        	TextView textViewToUse = Answer1TextView;
	        	ImageView imageViewToUse = Answer1ImageView;
	        	switch (i){
	        	case 0:textViewToUse = Answer1TextView;imageViewToUse = Answer1ImageView;break;
	        	case 1:textViewToUse = Answer2TextView;imageViewToUse = Answer2ImageView;break;
	        	case 2:textViewToUse = Answer3TextView;imageViewToUse = Answer3ImageView;break;
	        	case 3:textViewToUse = Answer4TextView;imageViewToUse = Answer4ImageView;break;
	        	}
	        	if (JumbledQuestions[i].contains("<img>")){
	        		// An answer starting with the five characters "<img>" names a drawable by
	        		// resource name; the image is shown and the text cleared. Otherwise the image
	        		// is cleared and the text shown.
	        		String name = JumbledQuestions[i].substring(5,JumbledQuestions[i].length());
	    			int resId= getResources().getIdentifier(name, "drawable", getPackageName());
	    			imageViewToUse.setImageResource(resId);
	    			textViewToUse.setText("");
	        	} else {
	        		imageViewToUse.setImageResource(0);
	        		textViewToUse.setText(JumbledQuestions[i]);
	        	}
	        	
	        }
	        
	        // Skips the four answers and the number line, leaving arrayPos on the next question
	        // line, six past the previous one.
	        arrayPos+=5;
	        
        } else {
        	
	        // Grade from mistakes: 0→4, 1→3, 2–3→2, 4–5→1, six or more→0.
	        int grade = 0;
	        switch (mistakes){
	        case 0:grade=4;break;
	        case 1:grade=3;break;
	        case 2:case 3:grade=2;break;
	        case 4:case 5:grade=1;break;
	        }
	        
            // Restore preferences
	  	    SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
	  	    // Grades are stored per level under "U"+level; the next level reads -1 when it has no
	  	    // entry yet.
	  	    int currentLevelGrade = settings.getInt("U"+level,0);
	  	    int nextLevel = level + 1;
	  	    nextLevelGrade = settings.getInt("U"+nextLevel,-1);
	  	    // A grade of 0 stores nothing. A better grade is saved and pays the difference as
	  	    // coins: stored 2, new 4 gives 2 coins.
	  	    if (grade>0){
		  	    if (grade > currentLevelGrade){
		  	    	SharedPreferences.Editor editor = settings.edit();
		  	    	editor.putInt("U"+level,grade);
		  	    	coins = grade - currentLevelGrade;
		  	    	// A first pass also creates the next level's entry at 0, and nextLevelGrade is
		  	    	// updated so showButtons sees it without re-reading the preferences.
		  	    	if (nextLevelGrade == -1){
		  	    		editor.putInt("U"+nextLevel,0);
		  	    		nextLevelGrade = 0;
		  	    	}
		  	    	editor.commit();
		  	    }	  	    	
	  	    }

        	// The question sheet slides away while the back sheet and answer sheet share one slide
        	// animation; its end listener starts the results sequence.
        	AnimationUtils questionAnimationUtils = new AnimationUtils();
			Animation pageTurnAnimation = questionAnimationUtils.loadAnimation(activity, R.anim.slide_away);
			QuestionSheetRelativeLayout.clearAnimation();
			QuestionSheetRelativeLayout.setAnimation(pageTurnAnimation);
			
        	AnimationUtils answersAnimationUtils = new AnimationUtils();
			Animation answersSlideAnimation = answersAnimationUtils.loadAnimation(activity, R.anim.understanding_answer_slide);
			AnswerPageBackRelativeLayout.clearAnimation();
			AnswerPageBackRelativeLayout.setAnimation(answersSlideAnimation);
			answersSlideAnimation.setAnimationListener(new AnimationListener() {
				
			    @Override
			    public void onAnimationStart(Animation slideAnimation) {
			    }
			    
			    @Override
			    public void onAnimationRepeat(Animation slideAnimation) {
			    }
			    
			    @Override
			    public void onAnimationEnd(Animation slideAnimation) {
					// Alpha 0 to 0 keeps the question sheet fully transparent for
					// totalQuestions*400 ms, matching the time the marks take to appear, and then
					// it is made invisible.
					AlphaAnimation ansSheetAni = new AlphaAnimation(0.0f, 0.0f);
					ansSheetAni.setDuration(totalQuestions*400);
					ansSheetAni.setAnimationListener(new AnimationListener() {


					    @Override
					    public void onAnimationStart(Animation animation) {
					    }
					    
					    @Override
					    public void onAnimationRepeat(Animation animation) {
					    }
					    
					    @Override
					    public void onAnimationEnd(Animation animation) {
					    	QuestionSheetRelativeLayout.setVisibility(RelativeLayout.INVISIBLE);
					    }
					});
					QuestionSheetRelativeLayout.clearAnimation();
					QuestionSheetRelativeLayout.setAnimation(ansSheetAni);
					// Reveal each question's mark one after another
					for (int i=0;i<totalQuestions;i++){
						AnimationUtils ansAnimationUtils = new AnimationUtils();
						Animation animation = ansAnimationUtils.loadAnimation(activity, R.anim.appear_after);
						// Row i's mark animation starts i*400 ms from now, so with 10 questions
						// the marks appear from 0 to 3600 ms.
						animation.setStartTime(AnimationUtils.currentAnimationTimeMillis()+i*400);
						AnswerPageRelativeLayout.requestLayout();
						ImageView[] relLayoutList = examSheet.get(i);
						relLayoutList[4].clearAnimation();
						relLayoutList[4].setAnimation(animation);
						AnswerPageRelativeLayout.invalidate();
					}
					
					// The grade badge (and coins if any were earned) appears at
					// (totalQuestions+1)*400 ms, just after the last mark, and the end buttons
					// appear 400 ms later; with 10 questions that is 4400 and 4800 ms.
					Timer timer = new Timer();
					timer.schedule(new endLesson(), (totalQuestions+1)*400);
					if (coins > 0){
						Timer timer2 = new Timer();
						timer.schedule(new addCoins(), (totalQuestions+1)*400);
					}
					Timer timer3 = new Timer();
					timer3.schedule(new showButtons(), (totalQuestions+2)*400);

					
			    }
			});
			AnswerPageRelativeLayout.clearAnimation();
			AnswerPageRelativeLayout.setAnimation(answersSlideAnimation);
				
        }
    }
    
    /**
     * Copies the first sheet's current question, gravity, answer texts and answer images into the
     * second set of views, so the page-turn layer still shows the outgoing question.
     */
    private void photocopy(){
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
    }
    

    
	/**
	 * Runs on the Timer thread, so the coin award is posted to the UI thread; it pays the coins
	 * value set during grading.
	 */
	class addCoins extends TimerTask {
        public void run() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                	Processes.addCoins(activity,coins,baseRelativeLayout,true);
                }
            });
        }
	}
    
    class endLesson extends TimerTask {
        public void run() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                	// Starts from the fail badge and replaces it by mistake count, using the same
                	// bands as the grade switch in showNextQuestion.
                	gradeImage.setImageResource(R.drawable.grade_f);
                    switch (mistakes){
                    case 0:gradeImage.setImageResource(R.drawable.grade_ap);break;
                    case 1:gradeImage.setImageResource(R.drawable.grade_a);break;
                    case 2:case 3:gradeImage.setImageResource(R.drawable.grade_b);break;
                    case 4:case 5:gradeImage.setImageResource(R.drawable.grade_c);break;
                    }
                }
            });
        }
    }
	
	/**
	 * Only sets the flag from the Timer thread; no view is touched, so no UI-thread post is made.
	 */
	class setClickable extends TimerTask {
        public void run() {
            questionClickable = true;
        }
    }
	
	/**
	 * Posts the end buttons to the UI thread; the boolean passed is true only when the next level
	 * has an entry and level+1 is at most 13.
	 */
	class showButtons extends TimerTask {
        public void run() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                	int nextLevel = nextLevelGrade;
                	if (nextLevelGrade>-1 && level+1<=13){
                		Processes.drawNextButtons(activity,0,"U",level,baseRelativeLayout,true,screenHeight/2 - screenWidth/16);
                	} else {
                		Processes.drawNextButtons(activity,0,"U",level,baseRelativeLayout,false,screenHeight/2 - screenWidth/16);
                	}
                }
            });
        }
    }
    
    private void setAnswer(boolean correct,int pos){
		// currentQuestion is still the 1-based number of the answered question here because the
		// click handlers call this before showNextQuestion advances it.
		ImageView[] relLayoutList = examSheet.get(currentQuestion-1);
		AnswerPageRelativeLayout.requestLayout();
		// The pencil frames resource is set on the tapped box and its drawable is started as a
		// frame animation.
		relLayoutList[pos].setImageResource(R.anim.pencil_frames);
		AnimationDrawable frameAnimation =
		    (AnimationDrawable) relLayoutList[pos].getDrawable();
		frameAnimation.start();
		// Slot 4 gets a tick or a cross, and a wrong answer adds to the mistake count that sets
		// the grade.
		if (correct){
			relLayoutList[4].setImageResource(R.drawable.progress_tick);
		} else {
			relLayoutList[4].setImageResource(R.drawable.progress_cross);
			mistakes++;
		}
		AnswerPageRelativeLayout.invalidate();
    }
    

	/**
	 * Slot 0 is correct when the shuffle put the right answer first; the mark and mistake count
	 * must be updated before showNextQuestion, which on the last question grades from mistakes.
	 */
	public void Answer1Click(View v){
		if(questionClickable){
	        if (correctAnswer == 0){
	        	setAnswer(true,0);
	     	} else {
	     		setAnswer(false,0);
	     	}
	     	// Loads the next question or, after the last one, starts grading.
	     	showNextQuestion();
		}
    }
    
    public void Answer2Click(View v){
		if(questionClickable){
	        if (correctAnswer == 1){
	        	setAnswer(true,1);
	     	} else {
	     		setAnswer(false,1);
	     	}
	     	showNextQuestion();
		}
    }
    
    public void Answer3Click(View v){
		if(questionClickable){
	        if (correctAnswer == 2){
	        	setAnswer(true,2);
	     	} else {
	     		setAnswer(false,2);
	     	}
	     	showNextQuestion();
		}
    }
    
    public void Answer4Click(View v){
		if(questionClickable){
	        if (correctAnswer == 3){
	        	setAnswer(true,3);
	     	} else {
	     		setAnswer(false,3);
	     	}
	     	showNextQuestion();
		}
    }
    
    /**
     * Tapping the answer sheet while a question is active only shows a hint popup.
     */
    public void Answers_Click(View v){
		if(questionClickable){
			Processes.showPopup(activity,baseRelativeLayout,"Tap the left sheet to select an answer.","OK",-1);
		}
    }
    
	/**
	 * Plays the press animation on the button and opens the intro for the next level of type "U"
	 * without a transition, finishing this lesson.
	 */
	public void next_click(View v){

		AnimationUtils nextAnimationUtils = new AnimationUtils();
		Animation nextButtonAnimation = nextAnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		v.clearAnimation();
		v.setAnimation(nextButtonAnimation);
		
		Intent intent = new Intent(activity, NewNewLessonIntro.class);
        intent.putExtra("com.CymeRix.SightReader.level", level+1);
        intent.putExtra("com.CymeRix.SightReader.levelType", "U");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
		
	}
	
	/**
	 * Plays the press animation and closes the lesson, returning to the previous screen.
	 */
	public void menu_click(View v){

		AnimationUtils menuAnimationUtils = new AnimationUtils();
		Animation menuButtonAnimation = menuAnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		v.clearAnimation();
		v.setAnimation(menuButtonAnimation);
		
		finish();
	}
	public void retry_click(View v){

		AnimationUtils retryButtonAnimationUtils = new AnimationUtils();
		Animation retryButtonAnimation = retryButtonAnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		v.clearAnimation();
		v.setAnimation(retryButtonAnimation);

		// Restarting with the same intent reruns the same level from the first question with fresh
		// state.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
}
