/*
 * Runs a daily practice session made of short exercises: reading notes off a staff, listening
 * questions, playing named scales, tapping rhythms, choosing a missing note duration, and playing
 * intervals on a piano. onCreate shuffles levelOrder so that no exercise type follows itself.
 * changeView then walks that order, slides in the matching layout and calls its set...View method,
 * which draws a staff through Note2 and pianos through WidePiano. Piano presses reach keyPress as
 * text written into pianoTextView, and on-screen buttons reach time_Click, time2NoteClick and
 * Listen1_Click, while the shared touchable flag blocks input during transitions and sounds. Each
 * answer adds a 0 to 1 score to one of four lists; after the last level changeView averages them,
 * stores a Daily row, may unlock Play Games achievements and opens DailyResultActivity. Timer
 * tasks play sounds and run delayed steps off the UI thread, and post view work back with
 * runOnUiThread.
 */
package com.CymeRix.Daily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.DB.Daily;
import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.GoogleServices;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.CymeRix.cowboy.CowboyMainActivity;
import com.CymeRix.sightread.NewTimingActivity2;
import com.CymeRix.sightread.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DailyActivity extends Activity {
	private Activity activity;
	private int screenWidth;
	/**
	 * Gates the piano text watcher, the rhythm tap pad and the answer buttons. It is cleared at
	 * each level change and by handlers while they process an answer, and set again by the
	 * slide-in animation end, by PlayTone or by DelaysetTiming2View.
	 */
	private boolean touchable;

	private RelativeLayout Read1RelativeLayout;
	private TextView Read1TitleTextView;
	private RelativeLayout Read1StaffRelativeLayout;
	private ScrollView Read1keyScrollView;
	private RelativeLayout Read1keyBaseRelativeLayout;
	
	private RelativeLayout Listen1RelativeLayout;
	private TextView Listen1TitleTextView;
	private RelativeLayout listen1Button1Layout, listen1Button2Layout, listen1Button3Layout;
	private RelativeLayout Listen1keyBaseRelativeLayout;
	private ImageView listen1ImageView;
	
	private TextView pianoTextView;//Receives key presses from the pianos
	
	
	private RelativeLayout Read2RelativeLayout;
	private RelativeLayout Read2StaffRelativeLayout;
	private ScrollView Read2keyScrollView;
	private RelativeLayout Read2keyBaseRelativeLayout;
	private TextView Read2TitleTextView;
	

	private RelativeLayout Time1RelativeLayout;
	private RelativeLayout Time1StaffRelativeLayout;
	private TextView Time1TitleTextView;
	private RelativeLayout Time1PressRelativeLayout;
	private TextView Time1ButtonTitleTextView;
	
	
	
	private RelativeLayout Time2RelativeLayout;
	private RelativeLayout Time2StaffRelativeLayout;
	private TextView Time2TitleTextView;
	private RelativeLayout Time2PressRelativeLayout;
	
	private RelativeLayout IntervalRelativeLayout;
	private RelativeLayout IntervalkeyBaseRelativeLayout;
	private TextView IntervalTitleTextView;
	
	/**
	 * listenCount selects the listening mode: -1 before the first listening level, 0 to 2 for the
	 * three answer-button modes, and 3 for the piano mode used on later listening levels. note1 to
	 * note3 hold the tones of the current listening question.
	 */
	private int listenCount, note1, note2, note3;
	private int[] scaleNotes;
	/**
	 * scalePos indexes CowboyMainActivity.ALL_SCALES and ALL_SCALE_NAMES for the current scale.
	 * scaleCount becomes 1 after the first scale level, so later scale levels draw from the second
	 * half of the list.
	 */
	private int scalePos, scaleCount;
	/**
	 * Counts the answers given in the current level. Each level type compares it with its own
	 * limit: 10 for note reading (counted in steps of two), 5 for listening, 8 for scales, 4 for
	 * intervals and 3 for the two timing types.
	 */
	private int levelProgress;
	/**
	 * The layout that slides out the next time changeView runs. It is reassigned only when the
	 * slide-in animation of the following layout ends.
	 */
	private RelativeLayout currentlyActiveView;
	/**
	 * Slide-in from the right edge, shared by all levels. changeView sets a new listener on it
	 * each time, so the end handler refers to the newest layout.
	 */
	private TranslateAnimation transAni2;
	private int screenHeight;
	private boolean gameInProgress;
	private WidePiano listen1Piano, read1Piano, read2Piano, intervalPiano;
	private Random rnd;
	/**
	 * One list per score category, filled through updateScore. Every stored score lies between 0
	 * and 1.
	 */
	private ArrayList<Float> readingScores, listeningScores, timingScores, understandingScores;
	private int intervalBase, intervalAmount;
	private Note2 time1Note;
	/**
	 * Used by the rhythm tapping level. playedDurs holds the milliseconds between consecutive
	 * taps; differences holds, for each gap, its distance from the nearest note length found by
	 * calculateNotes.
	 */
	private ArrayList<Integer> playedDurs, differences;
	private ArrayList<Long> downTimes;
	/**
	 * Count-in length of the next rhythm level. gradeTiming1Segment steps it 4, 3, 2 and back to 4
	 * after each rhythm level, and setTimingView uses it to choose the time signature and the
	 * rhythm set.
	 */
	private int beats;
	/**
	 * Milliseconds per crochet, measured from the count-in taps. It stays 0 until enough count-in
	 * taps arrive.
	 */
	private int crochetTime;
	/**
	 * Epoch milliseconds when the current question began. It is reset by changeView,
	 * setIntervalView and DelaysetTiming2View, and read by every time penalty.
	 */
	private long startTime;
	
	/**
	 * The rhythm array drawn for the previous rhythm segment. It is kept so that the next draw
	 * differs from it by reference.
	 */
	private int[] usingArr;
	
	/**
	 * Static, so one client is shared across instances. onCreate builds it only when the
	 * GooglePlay preference is on, and also hands it to GoogleServices.
	 */
	private static GoogleApiClient mGoogleApiClient;
	
	private Note2 time2Note;
	private ImageView[] time2Images;
	/**
	 * time2Times counts setTiming2View calls, and its parity chooses notes (odd) or rests (even).
	 * time2Pos indexes timeDurs and timeDurAnswers for the current question.
	 */
	private int time2Times, time2Pos;
	/**
	 * Epoch time of the last back press that did not exit. Back_Click compares the next press
	 * against it.
	 */
	private long backPressTime;
	
	private boolean connectToGoogle;
	
	
	private final int levelLength = 10;
	private int levelType;
	private int overallProgress;
	private int[] levelsArray;
	/**
	 * Wrong piano presses made before the correct one in the current piano-mode listening
	 * question.
	 */
	private int attempts;
	
	/**
	 * Wrong keys in the current reading level. Each one adds 5000 ms to the time that is scored.
	 */
	private int misses;
	
	/**
	 * Level types in session order, shuffled in place by randomiseArray: 0 note reading, 1
	 * listening, 2 scale, 3 rhythm tapping, 5 interval. Its length, 11, is the number of levels,
	 * and changeView reads it through overallProgress.
	 */
	private final int[] levelOrder = {0,1,2,3,0,1,5,3,0,2,0};
	
	//Scale positions shown in the bass clef
	private final int[] baseScalePoss = {3,5,8,10,12,17,19,22};
	
	//First value is the time signature
	private final int[][] timeDurs = {
			{-44,4,8,8,4,4},
			{-44,8,8,16,16,2,8},
			{-44,2,16,16,4,8},
			{-44,4,16,16,16,16,4,4},
			{-44,16,16,16,16,4,4,8,8},
			{-34,8,8,8,8,8,8},
			{-34,2,4},
			{-34,2,8,8},
			{-34,2,16,16,8},
			{-34,4,8,8,8,8},
			{-68,8,8,8,8,8,8},
			{-68,4,4,4},
			{-68,16,16,4,16,16,4},
			{-68,16,16,2,16,16},
			{-68,16,16,8,8,4,8}};
	
	/**
	 * Entry i is the last duration of timeDurs row i. It is kept here because the drawing code
	 * overwrites that last slot with -11. A duration-choice answer is right when the chosen
	 * button's duration equals this entry.
	 */
	private final int[] timeDurAnswers = {4,8,8,4,8,8,4,8,8,8,8,4,4,16,8};
	
	/**
	 * Ordered to match the button durations 1, 2, 4, 8 and 16 that setViews sets as tags, so index
	 * i of both arrays describes the same value.
	 */
	private final int[] noteDurResources = {R.drawable.note_semibreve,
			R.drawable.note_minim,
			R.drawable.note_crochet,
			R.drawable.note_quaver,
			R.drawable.note_semiquaver};
	
	/**
	 * Same order as noteDurResources; setTiming2View swaps these images onto the buttons on rest
	 * rounds.
	 */
	private final int[] restDurResources = {R.drawable.rest_semibreve,
			R.drawable.rest_minim,
			R.drawable.rest_crochet,
			R.drawable.rest_quaver,
			R.drawable.rest_semiquaver};
	
	private Note2 read1Note;
	private Note2 read2Note;
	/**
	 * Clef of the next reading level. It is flipped after each reading level, so reading levels
	 * alternate between treble and bass.
	 */
	private boolean readTreble;
	/**
	 * Notes per reading level. The Note2 array holds a clef, one accidental-and-note pair per note
	 * and an end entry, so 5 notes give 12 entries.
	 */
	private final int readNumNotes = 5;
	/**
	 * Milliseconds per note subtracted before the reading speed penalty, so answering within 500
	 * ms per note costs nothing.
	 */
	private final int NoteGap = 500;
	/**
	 * Answer key for listening modes 0 and 1. In mode 1 it is the signed semitone gap note2 -
	 * note1; in mode 0 it is 8 for the unaltered upper tone and 7 for the lowered one.
	 */
	private int listenInterval;
	private int missedListening;
	private boolean readKeySig;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily);
		
		//Change sound settings in device
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set current activity
		activity = this;
		
		levelsArray = new int[levelLength];
		readTreble = true;
		
		
		
		levelProgress = 0;
		scaleCount = 0;
		levelType = 0;
		rnd = new Random();
		gameInProgress = true;
		note1 = 40;
		attempts = 0;
		note2 = note1;
		note3 = note1;
		misses = 0;
		
		// Starting at 0 makes the first changeView call load levelOrder[0].
		overallProgress = 0;
		scaleNotes = new int[8];
		
		readingScores = new ArrayList<Float>();
		listeningScores = new ArrayList<Float>();
		timingScores = new ArrayList<Float>();
		understandingScores = new ArrayList<Float>();
		
		// -1 marks that no listening level has run yet. setListenView picks a random button mode
		// the first time and the piano mode afterwards.
		listenCount = -1;
		
		// -1 is outside the range 40 to 47 that setIntervalView draws from, so the first base
		// never has to be redrawn.
		intervalBase = -1;
		
		time2Times = 0;
		time2Images = new ImageView[5];
		backPressTime = 0;
		beats = 4;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		// Starts one screen width to the right and ends at the layout's own position. Fill-after
		// keeps the layout there once the animation ends.
		transAni2 = new TranslateAnimation(screenWidth, 0, 0,0);
		transAni2.setInterpolator(new AccelerateDecelerateInterpolator());
		transAni2.setDuration(500);
		transAni2.setFillAfter(true);
		
		Read1RelativeLayout = (RelativeLayout) findViewById(R.id.Read1RelativeLayout);
		Listen1RelativeLayout = (RelativeLayout) findViewById(R.id.Listen1RelativeLayout);
		pianoTextView = (TextView) findViewById(R.id.pianoTextView);
		
		Read1StaffRelativeLayout = (RelativeLayout) findViewById(R.id.Read1StaffRelativeLayout);
		Read1keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.Read1keyBaseRelativeLayout);
		
		Read1TitleTextView = (TextView) findViewById(R.id.Read1TitleTextView);
		Listen1TitleTextView = (TextView) findViewById(R.id.Listen1TitleTextView);
		listen1Button1Layout = (RelativeLayout) findViewById(R.id.listen1Button1Layout);
		listen1Button2Layout = (RelativeLayout) findViewById(R.id.listen1Button2Layout);
		listen1Button3Layout = (RelativeLayout) findViewById(R.id.listen1Button3Layout);
		
		listen1ImageView = (ImageView) findViewById(R.id.listen1ImageView);
		Listen1keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.Listen1keyBaseRelativeLayout);
		
		Read2RelativeLayout = (RelativeLayout) findViewById(R.id.Read2RelativeLayout);
		Read2StaffRelativeLayout = (RelativeLayout) findViewById(R.id.Read2StaffRelativeLayout);
		Read2keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.Read2keyBaseRelativeLayout);
		Read2TitleTextView = (TextView) findViewById(R.id.Read2TitleTextView);
		
		
		
		Time1TitleTextView = (TextView) findViewById(R.id.Time1TitleTextView);
		Time1ButtonTitleTextView = (TextView) findViewById(R.id.Time1ButtonTitleTextView);
		Time1RelativeLayout = (RelativeLayout) findViewById(R.id.Time1RelativeLayout);
		Time1StaffRelativeLayout = (RelativeLayout) findViewById(R.id.Time1StaffRelativeLayout);
		Time1PressRelativeLayout = (RelativeLayout) findViewById(R.id.Time1PressRelativeLayout);
		
		Time2TitleTextView = (TextView) findViewById(R.id.Time2TitleTextView);
		Time2RelativeLayout = (RelativeLayout) findViewById(R.id.Time2RelativeLayout);
		Time2StaffRelativeLayout = (RelativeLayout) findViewById(R.id.Time2StaffRelativeLayout);
		Time2PressRelativeLayout = (RelativeLayout) findViewById(R.id.Time2PressRelativeLayout);
		
		IntervalRelativeLayout = (RelativeLayout) findViewById(R.id.IntervalRelativeLayout);
		IntervalkeyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.IntervalkeyBaseRelativeLayout);
		IntervalTitleTextView = (TextView) findViewById(R.id.IntervalTitleTextView);
		
		// The reading layout is treated as already on screen, so the first changeView call has
		// something to slide out.
		currentlyActiveView = Read1RelativeLayout;
		
		
		//Key presses arrive as text holding the key number
		pianoTextView.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Presses are dropped while touchable is false, and so are empty text and text
				// that fails to parse as a key number.
				if (touchable){
				if (s.length() > 0){
				try{
					keyPress(Integer.parseInt(s.toString()));
				} catch (Exception e){}
				}
				}
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void afterTextChanged(Editable s) {}
			 });
		
		
		// Prepare connecting to Google play services
		connectToGoogle = activity.getSharedPreferences("UserPrefs", 0).getBoolean("GooglePlay", false);
		// The client is built only when the user enabled Play Games in UserPrefs. Later uses of it
		// in this class check connectToGoogle first.
		if (connectToGoogle){
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
			.addConnectionCallbacks(new GoogleServices(activity,-1))
			.addOnConnectionFailedListener(new GoogleServices(activity,-1))
			.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
			GoogleServices.setGoogleApiClient(mGoogleApiClient);
		}

		SQLiteHelper db = SQLiteHelper.getInstance(activity.getApplicationContext());

		// Get current timestamp
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		long unixTime = date.getTime();

		// Records a row for this session, stamped with the current time, with -1 in all five score
		// fields. changeView writes a second row with the real scores at the end.
		db.createDaily(new Daily(unixTime,-1,-1,-1,-1,-1));
		db.close();
		
		
		// The shuffle has to finish before changeView reads levelOrder.
		randomiseArray();
		
		
		//Set other views
		setViews();
		// Loads the first level. This call also sets startTime and blocks input until the slide-in
		// ends.
		changeView();
	}
	
	/**
	 * Reshuffles levelOrder until no two neighbouring entries are equal. Each pass sets good on
	 * every distinct pair and breaks at the first equal pair, so good ends true only when all ten
	 * adjacent pairs differ. A valid order exists because the most frequent type, 0, appears four
	 * times among eleven slots.
	 */
	private void randomiseArray(){
		
		boolean good = false;
		
		//While not good loop, randomise array and check for level repetition
		while (!good){
			Processes.ShuffleArray(levelOrder);
			
			for (int j=0; j < levelOrder.length -1;j++)
			{
				if (levelOrder[j] == levelOrder[j+1]){
					good = false;
					break;
				} else
				{
					good = true;
				}
			}
		}
	}
	
	/**
	 * Handles one piano key number according to the current level type. levelProgress is raised
	 * before any check, so each branch reads it as a count that includes this press.
	 */
	private void keyPress(int key){
		
		levelProgress++;
		
		// Play note
		if (levelType == 1){
			// Listening levels use the two-argument playNote, as PlayTone does for the question
			// tones.
			SoundManager.getInstance().playNote(key,1);
		} else {
			SoundManager.getInstance().playNote(key);
		}
		
		//Check correct note pressed
		if (levelType == 0){
			// The second increment steps through indices 2, 4 … 10 of the Note2 array. Those are
			// the note slots; the clef sits at 0 and the accidental slots at the odd indices.
			levelProgress++;
			int[] notes = read1Note.getNoteArray();
			// A wrong key still moves on to the next note. It only adds a miss and passes the
			// expected note to Processes.incrimentMisses.
			if (key != notes[levelProgress]){
				//Fail
				misses++;
				Processes.incrimentMisses(activity, notes[levelProgress]);
				}
			int penulty = 5000;
			
			//If end of level, update score
			if (levelProgress == readNumNotes * 2){
				// Takes the time since the level started, adds 5000 ms per miss, spreads it over
				// the five notes and subtracts 500 ms per note. The result is clamped to the range
				// 0 to 4500.
				long endTime = new Date().getTime();
				long timeSpan = endTime-startTime;
				timeSpan += misses * penulty;
				
				float timePerNote = (timeSpan / (float) readNumNotes) - NoteGap;
				if (timePerNote < 0){
					timePerNote = 0;
				} else if (timePerNote > penulty - NoteGap){
					timePerNote = penulty - NoteGap;
				}
				
				// Example: 4000 ms with no misses gives 800 - 500 = 300 ms per note, so the ratio
				// is 1 - 300/4500, about 0.93. 12000 ms with one miss gives 17000/5 - 500 = 2900,
				// so the ratio is about 0.36.
				float ratio = 1 - (timePerNote / (penulty - NoteGap));
				
				//Record score
				updateScore(1,ratio);
				changeView();
			}
		} else if (levelType == 1) {
			// Piano mode of the listening level. Only the key matching note1 counts; wrong keys
			// are marked and taken back out of levelProgress, so five correct answers end the
			// level.
			listen1Piano.RemoveHighlights();
			if (note1 == key){				
				touchable = false;
				// Example: three wrong keys and then the right one score 1 - 3/20 = 0.85. Twenty
				// or more wrong keys score 0.
				float score = 1.0F - ((float)attempts/20);
				if (score < 0){
					score = 0;
				}
				//Score = 1 minus attempts/20
				updateScore(2,score);
				attempts = 0;
				listen1Piano.HighlightKey(key,true);
				// If it's the last ones for that interval
				if (levelProgress == 5){
					changeView();
				} else
				{
					// The next question's tones play after one second, and input stays off until
					// PlayTone turns it back on.
					Timer timer = new Timer();
					timer.schedule(new PlayTones(), 1000);
				}
				} else { // if it's incorrect
					attempts++;
					listen1Piano.HighlightKey(key,false);
					// Undoes the increment at the top of the method, so only correct presses
					// advance the level.
					levelProgress--;
					} // End if correct note or not
			
		
		} else if (levelType == 2){
			
			// Scale level: the nth press fills slot n-1. The staff is redrawn with all eight slots
			// as crochets, and the unfilled slots still hold -1 from setScaleView.
			scaleNotes[levelProgress-1] = key;
			read2Note.showNotes(scaleNotes,new int[]{4,4,4,4,4,4,4,4},0);
			String noteName;
			if (Constants.whiteKeys.contains(key)){
				noteName = Constants.whiteKeyNames[Constants.whiteKeys.indexOf(key)]; 
			} else {
				noteName = Constants.sharpNames[Constants.blackKeys.indexOf(key)];
			}
			
			// After eight presses the scale is graded by note names rather than key numbers, so
			// octave and order do not matter.
			if (levelProgress >= 8){
				long endTime = new Date().getTime();
				long timeSpan = endTime-startTime;
				
				//Get scale names
				ArrayList<String> ScaleNoteNames = new ArrayList<String>();
				String firstNoteName = "";				
				// Collects the distinct names in the target scale and remembers the name of its
				// first note for the repeat check.
				for (int note : CowboyMainActivity.ALL_SCALES[scalePos]){
					if (Constants.whiteKeys.contains(note)){
						noteName = Constants.whiteKeyNames[Constants.whiteKeys.indexOf(note)];
					} else {
						noteName = Constants.sharpNames[Constants.blackKeys.indexOf(note)];
					}
					
					if (firstNoteName.length() <= 0){
						firstNoteName = noteName;
					}
					
					if (!ScaleNoteNames.contains(noteName)){
						ScaleNoteNames.add(noteName);	
					}
				}
				
				//Get played notes 
				ArrayList<String> PlayedNoteNames = new ArrayList<String>();
				// Counts how often the first scale note's name was played; a scale played up to
				// the octave names it twice.
				int firstNoteCount = 0;
				int[] playedNotes = read2Note.getNoteArray();
				for (int note : playedNotes){
					if (Constants.whiteKeys.contains(note)){
						noteName = Constants.whiteKeyNames[Constants.whiteKeys.indexOf(note)];
					} else {
						noteName = Constants.sharpNames[Constants.blackKeys.indexOf(note)];
					}
					
					//Check for first note twice
					if (noteName.equals(firstNoteName)){
						firstNoteCount++;
					}
					
					// Record if new or not
					if (!PlayedNoteNames.contains(noteName)){
						PlayedNoteNames.add(noteName);	
					}
					
				}
				
				// correctNotes is the number of distinct scale names the player hit, plus one if
				// the first name appeared exactly twice.
				int correctNotes = 0;
				for (String s : ScaleNoteNames){
					if (PlayedNoteNames.contains(s)){
						correctNotes++;
					}
				}
				
				// Check for double at end
				if (firstNoteCount == 2){
					correctNotes++;
				}
				
				// For a scale with seven distinct names, a count of 8 needs every name plus the
				// doubled first note. Counts of 7 and 6 allow one or two misses, and anything
				// lower scores 0.
				float scaleScore = 0;
				
				//Score depends on number correct
				switch(correctNotes){
				case 8:
					//Both first note and perfect
					scaleScore = 1;
					break;
				case 7:
					//One wrong note only
					scaleScore = 0.5F;
					break;
				case 6:
					//Two wrong notes only
					scaleScore = 0.1F;
					break;
				default:
					break;
				}
				
				// Time penalty, capped at 0.2
				float penulty = ((timeSpan / 8F) - 700) * 0.00011111111F;
				// The penalty starts after 5600 ms (700 ms per note) and reaches its 0.2 cap at
				// 20000 ms. Example: 16000 ms gives (2000 - 700) x 0.000111, about 0.144.
				if (penulty > 0.2){
					penulty = 0.2F;
				} else if (penulty < 0)
				{
					penulty = 0;
				}
				
				// Example: a perfect scale in 16 s scores 1 - 0.144 = 0.856. A 0.1 result with a
				// penalty above 0.1 is clamped to 0.
				float ratio = scaleScore - penulty;
				if (ratio < 0){
					ratio = 0;
				}
				
				//Record score
				updateScore(4,ratio);
				changeView();
			}
		} else if (levelType == 5){
			//Interval
			int intervalLength = 4;
			// Interval level. Pressing the highlighted base key only pulses the title: it neither
			// scores nor asks a new question, although the press is still counted in
			// levelProgress.
			if (key != intervalBase){
				// The difference is absolute, so a key the right distance below the base also
				// counts. Example: with base 44 and a tone asked, both 46 and 42 give 2.
				int difference = Math.abs(intervalBase - key);
				
				if (difference != intervalAmount){
					updateScore(4,0);
				} else {
					float score = 1;
					
					long endTime = new Date().getTime();
					long timeSpan = endTime-startTime;
					
					float penulty = 0;
					// The first 3000 ms are free, then 0.00004 is taken per ms, capped at 0.2 from
					// 8000 ms on. Example: 5500 ms gives 2500 x 0.00004 = 0.1, so the score is
					// 0.9.
					if (timeSpan > 3000){
						penulty = (timeSpan - 3000) * 0.00004F;
						
						if (penulty > 0.2){
							penulty = 0.2F;
							}
						
						if (penulty < 0){
							penulty = 0;
						}
					}
					
					score -= penulty;
					
					
					updateScore(4,score);
				}
				
				//If second last of the level
				if (levelProgress < intervalLength){
					// While fewer than four presses have been counted, a new base and interval are
					// drawn; the fourth press ends the level.
					setIntervalView();
				} else
				{
					changeView();
				}
			} else {
				// Scales the title up to 1.2 about its centre, 75 ms per run, for four runs that
				// alternate direction.
				ScaleAnimation scaleAni = new ScaleAnimation(1,1.2F,1,1.2F,1,0.5F,1,0.5F);
				scaleAni.setDuration(75);
				scaleAni.setRepeatMode(Animation.REVERSE);
				scaleAni.setRepeatCount(3);
				IntervalTitleTextView.clearAnimation();
				IntervalTitleTextView.startAnimation(scaleAni);
			}
		}
		
	}
	
	/**
	 * Score types are 1 reading, 2 listening, 3 timing and 4 understanding (scales and intervals).
	 * Negative scores are raised to 0 before they are stored.
	 */
	private void updateScore(int scoreType, float fscore){
		if (fscore < 0){
			fscore = 0;
		}
		switch(scoreType){
		case 1:
			//Reading
			readingScores.add(fscore);
			break;
		case 2:
			//Listening
			listeningScores.add(fscore);
			break;
		case 3:
			//Timing 1 and 2
			timingScores.add(fscore);
			break;
		case 4:
			//Understanding
			understandingScores.add(fscore);
			break;
		default:
			// An unknown type stores nothing and shows the type number in a toast.
			Toast.makeText(activity, "ERROR! Type = " + scoreType, Toast.LENGTH_LONG).show();
			break;
		}
		
	}
	
	/**
	 * Sizes views from the screen size measured in onCreate, builds three of the pianos that write
	 * into pianoTextView, and creates the five duration buttons for the duration-choice level. It
	 * has to run before changeView, which draws on these layouts.
	 */
	private void setViews(){
		// Each of the four staff areas gets its own LayoutParams: full screen width and 60% of the
		// screen height.
		int staffHeight = (int) Math.round(screenHeight * 0.6);
		
		RelativeLayout.LayoutParams StaffLayoutParams = new RelativeLayout.LayoutParams(
				screenWidth,staffHeight);
		
		Read1StaffRelativeLayout.setLayoutParams(StaffLayoutParams);
		RelativeLayout.LayoutParams StaffLayoutParams2 = new RelativeLayout.LayoutParams(
				screenWidth,staffHeight);
		
		Read2StaffRelativeLayout.setLayoutParams(StaffLayoutParams2);
		RelativeLayout.LayoutParams StaffLayoutParams3 = new RelativeLayout.LayoutParams(
				screenWidth,staffHeight);
		
		Time1StaffRelativeLayout.setLayoutParams(StaffLayoutParams3);
		
		RelativeLayout.LayoutParams StaffLayoutParams4 = new RelativeLayout.LayoutParams(
				screenWidth,staffHeight);
		
		Time2StaffRelativeLayout.setLayoutParams(StaffLayoutParams4);
		
		// listen1Piano is not created here; setListenView builds it for the piano listening mode.
		read2Piano = new WidePiano(activity,Read2keyBaseRelativeLayout, pianoTextView,1);
		read1Piano = new WidePiano(activity,Read1keyBaseRelativeLayout, pianoTextView,1);
		intervalPiano = new WidePiano(activity,IntervalkeyBaseRelativeLayout, pianoTextView,1);
		
		// Titles use a pixel size of a tenth of the screen height; for example, a 600 px high
		// screen gives 60 px text.
		int x = screenHeight / 10;
		
		Read1TitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, x);
		Read2TitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, x);
		
		Listen1TitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, x);
		
		Time1TitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, x);
		Time1ButtonTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, x);
		
		Time2TitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, x);
		
		RelativeLayout.LayoutParams titleParams = 
		(RelativeLayout.LayoutParams) IntervalTitleTextView.getLayoutParams();
		titleParams.setMargins(0, screenHeight / 4, 0, 0);
		IntervalTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, x);

		// Example on a 1000 x 600 screen: the buttons are 200 x 100 at left offsets 200, 400 and
		// 600, with a top margin of 300 + 100 = 400. The speaker image is 200 square with a top
		// margin of (400 - 200)/2 + 30 = 130.
		int listenButtonWidth = screenWidth / 5;
		int listenButtonHeight = screenHeight / 6;
		int listenPadding = (screenHeight / 2) + listenButtonHeight;
		
		RelativeLayout.LayoutParams listen1ButtonParams = new RelativeLayout.LayoutParams(
				listenButtonWidth,listenButtonHeight);
		listen1ButtonParams.setMargins(listenButtonWidth, listenPadding, 0, 0);
		listen1Button1Layout.setLayoutParams(listen1ButtonParams);
		
		RelativeLayout.LayoutParams listen2ButtonParams = new RelativeLayout.LayoutParams(
				listenButtonWidth,listenButtonHeight);
		listen2ButtonParams.setMargins(listenButtonWidth * 2, listenPadding, 0, 0);
		listen1Button2Layout.setLayoutParams(listen2ButtonParams);
		
		RelativeLayout.LayoutParams listen3ButtonParams = new RelativeLayout.LayoutParams(
				listenButtonWidth,listenButtonHeight);
		listen3ButtonParams.setMargins(listenButtonWidth * 3, listenPadding, 0, 0);
		listen1Button3Layout.setLayoutParams(listen3ButtonParams);
		
		RelativeLayout.LayoutParams listenImageParams = new RelativeLayout.LayoutParams(
				listenButtonWidth,listenButtonWidth);
		listenImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		listenImageParams.setMargins(0, (listenPadding - listenButtonWidth) / 2 + (x/2), 0, 0);
		listen1ImageView.setLayoutParams(listenImageParams);
		listen1ImageView.setScaleType(ScaleType.FIT_START);
		
		// The rhythm tap pad is a square a third of the screen height on each side, centred
		// horizontally and raised a sixth of the height from the bottom.
		RelativeLayout.LayoutParams TimeButtonParams = new RelativeLayout.LayoutParams(
				screenHeight / 3,screenHeight / 3);
		TimeButtonParams.setMargins(0, 0, 0, screenHeight / 6);
		TimeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		TimeButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		Time1PressRelativeLayout.setLayoutParams(TimeButtonParams);
		// Taps are timed at ACTION_DOWN. Returning true consumes the whole gesture, including
		// while input is locked.
		Time1PressRelativeLayout.setOnTouchListener(new OnTouchListener(){
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				
				if (touchable){
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
				    //PRESS
						time_Click(v);

				}
				}
				return true;
			}});
		
		//Time 2 buttons
		
		int buttonWidth = screenWidth / 7;
		// Example: a width of 1400 gives buttons 200 wide. The row of five takes 1000, so the
		// first button starts at (1400 - 1000)/2 = 200 and the last at 1000.
		int buttonHeight = screenHeight / 7;
		int buttonPadding = buttonHeight / 10;
		
		int[] NoteDurs = {1,2,4,8,16};
		
		int numOfNotes = 5;
		for (int i = 0; i < numOfNotes; i++)
		{
			ImageView noteDurLayout = new ImageView(activity);
			
			// Set resource
			noteDurLayout.setTag(Integer.toString(NoteDurs[i]));
			// The tag carries the duration that time2NoteClick parses and compares with
			// timeDurAnswers.
			noteDurLayout.setBackgroundResource(R.drawable.button_plain_square);
			noteDurLayout.setImageResource(noteDurResources[i]);
			noteDurLayout.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			noteDurLayout.setScaleType(ScaleType.CENTER_INSIDE);
		
			
			
			noteDurLayout.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					  time2NoteClick(v);
				  }
				});
			
			RelativeLayout.LayoutParams noteLayPrams = 
					new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
			
			noteLayPrams.setMargins((i*buttonWidth) + ((screenWidth - (numOfNotes*buttonWidth))/2), 0, 0, screenHeight / 4);
			noteLayPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			Time2PressRelativeLayout.addView(noteDurLayout, noteLayPrams);
			
			time2Images[i] = noteDurLayout;
		}
	}
	
	/**
	 * Returns the mean of the list. An empty list gives 0 divided by 0 in float arithmetic, which
	 * is NaN.
	 */
	private float getAverage(ArrayList<Float> list){
		float sum = 0;
		if(!list.isEmpty()){
			for (float f : list){
			sum += f;}}
		return sum/list.size();
		}
	
	
	private void changeView(){
		// Each level starts with input blocked. The slide-in animation's end handler turns it back
		// on (for listening, PlayTone does once the question has sounded), so presses during the
		// transition are ignored.
		touchable = false;
		startTime = new Date().getTime();
		misses = 0;
		// After the last of the eleven levels, the session is scored and stored; otherwise the
		// next level is loaded.
		if (overallProgress >= levelOrder.length){
			
			SQLiteHelper db = SQLiteHelper.getInstance(activity.getApplicationContext());

			// Get current timestamp
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
			long unixTime = date.getTime();

			// overall is the mean of the four category averages, as a percent. Math.round of a NaN
			// float gives 0, so an empty category becomes 0 in the stored row but stays NaN in the
			// intent extras.
			int overall = Math.round(100 * (
					(
					getAverage(readingScores) + 
					getAverage(timingScores) + 
					getAverage(listeningScores) +
					getAverage(understandingScores))/4));

			// Argument order is time, overall, reading, timing, understanding, listening.
			db.createDaily(new Daily(unixTime,
			overall,
			Math.round(100 * getAverage(readingScores)),
			Math.round(100 * getAverage(timingScores)),
			Math.round(100 * getAverage(understandingScores)),
			Math.round(100 * getAverage(listeningScores))));
			
			// Achievements are unlocked only while the client is connected. Exceptions from unlock
			// are ignored, so saving and showing results go ahead either way.
			if(connectToGoogle){
				// Unlock trophies if possible
				if (db.getMonthCount(calendar)){
					if (mGoogleApiClient.isConnected()){
						try{
							Games.Achievements.unlock(mGoogleApiClient, "CgkIo8n5i5kUEAIQEQ");
						} catch (Exception e){}
					}
				}


				if (overall == 100){
					if (mGoogleApiClient.isConnected()){
						try{
							Games.Achievements.unlock(mGoogleApiClient, "CgkIo8n5i5kUEAIQEA");
						} catch (Exception e){}
					}
				}
			}

			// Also check the previous month
			Calendar tempCal = Calendar.getInstance();
			// The same month-count achievement is also checked against the previous calendar
			// month.
			tempCal.add(Calendar.MONTH, -1);

			// Unlock trophies if possible
			if (connectToGoogle && db.getMonthCount(tempCal)){
				if (mGoogleApiClient.isConnected()){
					try{
						Games.Achievements.unlock(mGoogleApiClient, "CgkIo8n5i5kUEAIQEQ");
					} catch (Exception e){}
				}
			}
			
			db.close();
			// Results are passed as raw averages from 0 to 1, not as percents. This activity then
			// finishes, so back does not return to a completed session.
			Intent intent = new Intent(this, DailyResultActivity.class);
			intent.putExtra("ReadScore", getAverage(readingScores));
			intent.putExtra("UnderstandScore", getAverage(understandingScores));
			intent.putExtra("TimeScore", getAverage(timingScores));
			intent.putExtra("ListenScore", getAverage(listeningScores));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			activity.finish();
		} else {
		
		// overallProgress counts the levels started so far; the new level type is the entry just
		// passed.
		overallProgress++;
		levelType = levelOrder[overallProgress-1];
		levelProgress = 0;
		
		// The outgoing layout slides one screen width to the left and stays there.
		TranslateAnimation transAni = new TranslateAnimation(0, screenWidth * -1, 0,0);
		transAni.setInterpolator(new AccelerateDecelerateInterpolator());
		transAni.setDuration(500);
		transAni.setFillAfter(true);
		
		currentlyActiveView.clearAnimation();
		currentlyActiveView.startAnimation(transAni);
		currentlyActiveView.setClickable(false);
		
		final RelativeLayout nextLayout;
		// Each case raises its layout above the others and fills it before it slides in. Type 4 is
		// the duration-choice level.
		switch (levelType){
		case 0:
			nextLayout = Read1RelativeLayout;
			Read1RelativeLayout.bringToFront();
			Read1RelativeLayout.invalidate();
			setReadView();
			break;
		case 1:
			nextLayout = Listen1RelativeLayout;
			Listen1RelativeLayout.bringToFront();
			Listen1RelativeLayout.invalidate();
			setListenView();
			break;
		case 2:
			nextLayout = Read2RelativeLayout;
			Read2RelativeLayout.bringToFront();
			Read2RelativeLayout.invalidate();
			setScaleView();
			break;
		case 3:
			nextLayout = Time1RelativeLayout;
			Time1RelativeLayout.bringToFront();
			Time1RelativeLayout.invalidate();
			setTimingView();
			break;
		case 4:
			nextLayout = Time2RelativeLayout;
			Time2RelativeLayout.bringToFront();
			Time2RelativeLayout.invalidate();
			setTiming2View();
			break;
		case 5:
			nextLayout = IntervalRelativeLayout;
			IntervalRelativeLayout.bringToFront();
			IntervalRelativeLayout.invalidate();
			setIntervalView();
			break;
		default:
			nextLayout = Read1RelativeLayout;
			break;
		}
		
		nextLayout.clearAnimation();
		// The listener is set on the shared transAni2 on every call, so the end handler captures
		// the nextLayout of this call.
		transAni2.setAnimationListener(new AnimationListener()
	    {     
	     @Override
	     public void onAnimationStart(Animation animation){}


	     @Override
	     public void onAnimationRepeat(Animation animation) {}


	     @Override
	     public void onAnimationEnd(Animation animation){
	    	currentlyActiveView = nextLayout;
		 	currentlyActiveView.setClickable(true);
		 	if (levelType != 1) touchable = true;
	     }
	    });
		
		nextLayout.startAnimation(transAni2);
		nextLayout.setVisibility(View.VISIBLE);
		
	}
	}
	
	/**
	 * Draws a new base key from 40 to 47, different from the previous base, and an interval of 1,
	 * 2 or 12 semitones with equal chance; the third draw is remapped to 12.
	 */
	private void setIntervalView(){
		int priorBase = intervalBase;
		//Select interval offset and base
		intervalBase = rnd.nextInt(8) + 40;
		while (intervalBase == priorBase){
			intervalBase = rnd.nextInt(8) + 40;
		}
		
		intervalAmount = rnd.nextInt(3) + 1;
		if (intervalAmount == 3){
			intervalAmount = 12;
		}
		
		// Only the base key stays highlighted on the interval piano.
		intervalPiano.RemoveHighlights();
		intervalPiano.HighlightKey(intervalBase);
		
		//Show on screen
		String noteName;
		if (Constants.whiteKeys.contains(intervalBase)){
			noteName = Constants.whiteKeyNames[Constants.whiteKeys.indexOf(intervalBase)]; 
		} else {
			noteName = Constants.sharpNames[Constants.blackKeys.indexOf(intervalBase)];
		}
		
		switch (intervalAmount){
		case 1:
			IntervalTitleTextView.setText("Play a semitone up from "+ noteName);
			break;
		case 2:
			IntervalTitleTextView.setText("Play a tone up from "+ noteName);
			break;
		case 12:
			IntervalTitleTextView.setText("Play an octave up from "+noteName);
			break;
		default:
			break;
			
		}
		// Restarts the answer clock for each new interval, so the penalty in keyPress covers only
		// this question.
		startTime = new Date().getTime();
	}
	
	/**
	 * Handles a duration button in the duration-choice level. touchable is cleared at once, so a
	 * second tap cannot score again before the next question appears.
	 */
	private void time2NoteClick(View v){
		if (touchable){
			touchable = false;
			long endTime = new Date().getTime();
			long timeSpan = endTime-startTime;
			float penulty = 0;
			// Uses the same penalty shape as the interval level: free for 3000 ms, then 0.00004
			// per ms, up to 0.2.
			if (timeSpan > 3000){
				penulty = (timeSpan - 3000) * 0.00004F;
				if (penulty > 0.2){
					penulty = 0.2F;
				}
			}
			
			
			int NoteBut = Integer.parseInt(v.getTag().toString());
			
			AnimationUtils loadAni = new AnimationUtils();
			Animation pressAni = loadAni.loadAnimation(this, R.anim.press_animtion);
			
			v.clearAnimation();
			v.startAnimation(pressAni);
			
			
			//NoteBut is the chosen duration
			int[] noteNums = time1Note.getNoteArray();
			// The last slot of the drawn pattern receives the chosen value, as a rest (-4) on even
			// rounds or as note 49 on odd rounds. The staff is then redrawn to show the answer.
			int[] noteDurs = time1Note.getNoteDurArray();
			//check if time2Times is even or odd, then set note or rest
			
			if ((time2Times & 1) == 0){
				noteNums[noteNums.length-1] = -4;
			} else {
				noteNums[noteNums.length-1] = 49;
			}
			
			noteDurs[noteDurs.length-1] = NoteBut;
			
			time1Note.showNotes(noteNums, noteDurs, 0);
			
			
			levelProgress++;
			// A correct choice scores 1 minus the time penalty; a wrong one scores 0.
			if (timeDurAnswers[time2Pos] == NoteBut){
				float ratio = 1-penulty;
				//GOOD
				updateScore(3,ratio);
			} else {
				//BAD
				updateScore(3,0);
			}
			
			// Three answers end the level. The 500 ms delays let the press animation and the
			// redrawn staff show first.
			if (levelProgress >= 3){
				Timer timer = new Timer();
				timer.schedule(new DelayChangeView(), 500);
			} else
			{
				Timer timer = new Timer();
				timer.schedule(new DelaysetTiming2View(), 500);
			}
		}
	}
	
	/**
	 * Prepares a duration-choice question. The parity of time2Times makes every pattern entry a
	 * note or every entry a rest, and the buttons show the matching images.
	 */
	private void setTiming2View(){
		time2Times++;
		
		time2Pos = rnd.nextInt(timeDurs.length);
		int[] noteDurs = timeDurs[time2Pos];
		int[] noteNums = new int[noteDurs.length];		
		
		// Example with row {-44,4,8,8,4,4} on an odd round: notes become {-44,49,49,49,49,-11} and
		// durations {-44,4,8,8,4,-11}. The player must pick 4, which is stored in
		// timeDurAnswers[0].
		for (int i=0;i < noteDurs.length;i++){
			// Writes into the timeDurs row itself, so its last entry stays -11 afterwards. The
			// expected answer therefore comes from timeDurAnswers.
			if (i == noteDurs.length - 1){
				noteNums[i] = -11;
				noteDurs[i] = -11;
			} else if (noteDurs[i]  < -10){
				noteNums[i] = noteDurs[i];
			} else if ((time2Times & 1) == 0){
				noteNums[i] = -4;
			} else {
				noteNums[i] = 49;
			}
		}
		
		int[] buttonImageResources = noteDurResources;
		if ((time2Times & 1) == 0){
			buttonImageResources = restDurResources;
		}
		for (int i=0; i < time2Images.length;i++){
			time2Images[i].setImageResource(buttonImageResources[i]);
		}
		
		// Note2 is built once and then redrawn on the same staff layout.
		if (time2Note == null){
			time2Note = new Note2(activity,Time1StaffRelativeLayout,noteNums,noteDurs,
				Color.BLACK, 0);
		} else { 
			time2Note.showNotes(noteNums, noteDurs, 0);
		}
		
	}
	
	/**
	 * Builds one rhythm segment and draws it on the rhythm staff: a time-signature entry, beats
	 * count-in crochets, a (0, 0) entry, then a random rhythm from NewTimingActivity2 for the
	 * current beat count. It also clears the tap history, so grading starts fresh.
	 */
	private void setTimingView(){
		playedDurs = new ArrayList<Integer>();
		downTimes = new ArrayList<Long>();
		crochetTime = 0;
		
		ArrayList<Integer> noteNums = new ArrayList<Integer>();
		ArrayList<Integer> noteDurs = new ArrayList<Integer>();
		
		// -22, -34 and -44 are the time-signature entries for two, three and four beats. The
		// default case keeps the four-beat set and adds no signature entry.
		int[][] arrToUse = NewTimingActivity2.LEVELSFOURBEATSDURS;
		
		switch(beats){
			case 2:
				arrToUse = NewTimingActivity2.LEVELSTWOBEATSDURS;
				noteNums.add(-22);
				noteDurs.add(-22);
				break;
			case 3:
				arrToUse = NewTimingActivity2.LEVELSTHREEBEATSDURS;
				noteNums.add(-34);
				noteDurs.add(-34);
				break;
			case 4:
				arrToUse = NewTimingActivity2.LEVELSFOURBEATSDURS;
				noteNums.add(-44);
				noteDurs.add(-44);
				break;
			default:
				break;
		}
		
		//Get random rhythm
		int[] tempArr = arrToUse[rnd.nextInt(arrToUse.length)]; 
		// Draws again until the rhythm array differs by reference from the previous segment's.
		if (usingArr != null){
			while (tempArr == usingArr){
				tempArr = arrToUse[rnd.nextInt(arrToUse.length)]; 
			}
		}
		
		usingArr = tempArr;
		
		//Add count-in beats
		for (int i=0;i<beats;i++){
			noteNums.add(49);
			noteDurs.add(4);
		}
		
		//Add end
		noteNums.add(0);
		// This (0, 0) entry is neither a positive note nor -4, so tap counting and grading skip
		// it.
		noteDurs.add(0);
		
		//Add rhythm;
		for (int i : usingArr){
			noteNums.add(49);
			// Duration 3 is stored as 104 for drawing. gradeTiming1Segment maps 104 back to 3, the
			// index of the one-and-a-half-crochet target.
			if (i==3){
				noteDurs.add(104);
			} else {
				noteDurs.add(i);
			}
		}
		
		int[] noteNumsAr = new int[noteNums.size()];
		int[] noteDursAr = new int[noteNumsAr.length];
		
		//Convert to int array
		for (int i=0;i<noteNumsAr.length;i++){
			noteNumsAr[i] = noteNums.get(i);
			noteDursAr[i] = noteDurs.get(i);
			// Negative durations from -1 to -16 become rests, with note -4 and the positive
			// duration; -20 becomes -1 in both arrays. Time-signature entries are below -17 and
			// pass through unchanged.
			if (noteDursAr[i] < 0 && noteDursAr[i] > -17){
				noteNumsAr[i] = -4;
				noteDursAr[i] *= -1;
			} else if (noteDursAr[i] == -20){
				noteNumsAr[i] = -1;
				noteDursAr[i] = -1;
			}
		}
		
		if (time1Note == null){
			time1Note = new Note2(activity,Time1StaffRelativeLayout,noteNumsAr,noteDursAr,
					Color.BLACK, 0);
		} else { 
			time1Note.showNotes(noteNumsAr, noteDursAr, 0);
		}
		
	}
	
	/**
	 * Records one tap on the rhythm pad and stores the gap since the previous tap. Count-in gaps
	 * are checked for steadiness and averaged into crochetTime. Once the taps reach the number of
	 * positive notes on the staff, the segment is graded.
	 */
	public void time_Click(View v){
		AnimationUtils loadAni = new AnimationUtils();
		Animation pressAni = loadAni.loadAnimation(this, R.anim.press_animtion);
		v.clearAnimation();
		v.startAnimation(pressAni);
		long pressTime = new Date().getTime();
		downTimes.add(pressTime);
		
		// The first tap only sets a start point; gaps begin with the second tap.
		if (downTimes.size()>1){
			playedDurs.add((int) (downTimes.get(downTimes.size()-1) - downTimes.get(downTimes.size()-2)));
		}
		
		if (beats==4){
			
			// With four beats, the second and third gaps are each compared with the gap before. A
			// change of more than 200 ms shows a popup and clears the taps, so the count-in starts
			// over.
			if (playedDurs.size()>1 && playedDurs.size()<4){
				//Check that crochets are consistent
				if (Math.abs(playedDurs.get(playedDurs.size() - 2) - playedDurs.get(playedDurs.size() - 1)) > 200){
					//Bad
					Processes.showPopup(activity, Time1RelativeLayout, 
							"It seems that your initial beats were not rhythmic enough.\r\n" +
							"Try again and focus on playing the first bar accurately.", "OK", -1);

					// Reset and try again, don't remove from levels
					playedDurs = new ArrayList<Integer>();
					downTimes = new ArrayList<Long>();
					crochetTime = 0;	
				}
			}
			
			// Example: taps at 0, 500, 1010 and 1490 ms give gaps of 500, 510 and 480. Both
			// changes are within 200 ms, and crochetTime = 1490 / 3 = 496 by integer division.
			if (playedDurs.size()==3){
				int total = 0;
				for (int i : playedDurs){
					total += i;
				}
				crochetTime = Math .round(total / 3);
			}
			
		} else if (beats==3){
			
			// With three beats, only the second gap is checked, and the first two gaps set
			// crochetTime.
			if (playedDurs.size()>1 && playedDurs.size()<3){
				//Check that crochets are consistent
				if (Math.abs(playedDurs.get(playedDurs.size() - 2) - playedDurs.get(playedDurs.size() - 1)) > 200){
					//Bad
					Processes.showPopup(activity, Time1RelativeLayout, 
							"It seems that your initial beats were not rhythmic enough.\r\n" +
							"Try again and focus on playing the first bar accurately.", "OK", -1);

					// Reset and try again, don't remove from levels
					playedDurs = new ArrayList<Integer>();
					downTimes = new ArrayList<Long>();
					crochetTime = 0;	
				}
			}
			
			if (playedDurs.size()==2){
				int total = 0;
				for (int i : playedDurs){
					total += i;
				}
				crochetTime = Math .round(total / 2);
			}
		} else if (beats==2){
			// With two beats, the single count-in gap becomes the crochet length without any
			// check.
			if (playedDurs.size()==1){
				crochetTime = playedDurs.get(0);
			}
		}
		
		
		// The taps needed equal the number of positive note numbers on the staff: the count-in
		// notes plus the rhythm notes. Example: four beats and rhythm {4,4,2} need 4 + 3 = 7 taps,
		// which make 6 gaps.
		int targetcount = time1Note.getNoteArray().length;
		for (int i : time1Note.getNoteArray()){
			//If zero note or negative time, subtract
			if (i < 1){
				targetcount--;
			}
		}
		
		//If enough notes played
		if (downTimes.size() >= targetcount){
			gradeTiming1Segment();
		}
	}
	
	/**
	 * Grades a finished rhythm segment as a timing score from 0 to 1. It takes the fraction of
	 * gaps whose nearest note value matches the staff, rescales it, and subtracts a penalty for
	 * the average distance from the exact lengths. Three segments make one level.
	 */
	private void gradeTiming1Segment(){
		
		// calculateNotes appends to this list, so it has to be reset before that call.
		differences = new ArrayList<Integer>();
		
		//List note values of played segment
		ArrayList<Integer> playedNotes = calculateNotes();
		
		//Get target note values
		ArrayList<Integer> targetNotes = new ArrayList<Integer>();
		int[] staffNotes = time1Note.getNoteArray();
		int[] staffDurs = time1Note.getNoteDurArray();
		
		
		// Builds one target value per sounded note: the note's duration index. A rest is added
		// onto the note before it, because one tap gap spans both, and the sum is converted to the
		// matching target index; for example, 8 + 8 = 16 becomes 4, one crochet.
		for (int i=0; i < staffNotes.length;i++){
			if (staffNotes[i] > 0){
				if (staffDurs[i] == 104){
					targetNotes.add(3);
				}
				else {
					targetNotes.add(staffDurs[i]);
				}
			} else if (staffNotes[i] == -4){
				//Rest so combine values
				try{
					// A rest before any note has nothing to join. The index -1 exception is
					// swallowed and the rest is ignored.
					targetNotes.set(targetNotes.size()-1, targetNotes.get(targetNotes.size()-1) + staffDurs[i]);
					//Convert to fraction
					switch (targetNotes.get(targetNotes.size()-1)){
					case 6:
						targetNotes.set(targetNotes.size()-1, 1);
						break;
					case 8:
						targetNotes.set(targetNotes.size()-1, 2);
						break;
					case 12:
						targetNotes.set(targetNotes.size()-1, 2);
						break;
					case 16:
						targetNotes.set(targetNotes.size()-1, 4);
						break;
					default:
						break;
					}
				} catch (Exception e){
					//Attempt to combine last note value with rest
					//If it doesn't work, so be it
				}
			}
		}
		
		
		//Compare target and played
		playedNotes.add(targetNotes.get(targetNotes.size()-1));//Add final note so it can be graded 
		// Scoring starts at index beats - 1. The first beats - 1 gaps lie inside the count-in, and
		// the gap from the last count-in tap to the first rhythm tap is graded as the final
		// count-in note.
		int corrects = 0;
		for (int i = beats -1; i < playedNotes.size();i++){
			
			if (playedNotes.get(i)  == targetNotes.get(i)){
				corrects++;
			}
		}
		
		//Calculate percent correct
		double percent = Math.round((float) corrects / (playedNotes.size() - (beats-1)) * 1000F)/ 10.0;
		//score 1.0 if 100% correct, score 0 if 50% correct, between for rest
		float alteredPercent = 0;
		// A percent of 50 or below gives 0. Above that, (percent - 50) x 2 is rounded and divided
		// by 100; for example, 80% gives 0.6 and 75% gives 0.5.
		if (percent > 49){
			alteredPercent = (int)Math.round((percent - 50F) * 2) * 10 / 1000F; 
		}
		
		// Also take into account time differences
		int DiffTot = 0;
		for (int i : differences){
			DiffTot += i;
		}
		
		// Integer average of the millisecond distances recorded by calculateNotes.
		int diffAve = DiffTot / differences.size();
		// Up to 15 ms of average error is free. Beyond that the penalty is (2 x sqrt(avg - 15) -
		// 2)/100; for example, 40 ms gives (2 x 5 - 2)/100 = 0.08.
		if (diffAve > 15){
			diffAve -= 15;
			double penulty = ((Math.sqrt(diffAve) * 2) - 2) / 100;
			alteredPercent -= penulty;
		}
		
		updateScore(3,alteredPercent);
		// After three segments the level ends, and the next rhythm level uses one fewer count-in
		// beat, wrapping from 2 back to 4.
		levelProgress++;
		
		//After segment
		if (levelProgress < 3){
			// Pulses the staff to mark the new segment before setTimingView redraws it.
			AnimationUtils loadAni = new AnimationUtils();
			Animation pressAni = loadAni.loadAnimation(this, R.anim.press_animtion);
			Time1StaffRelativeLayout.clearAnimation();
			Time1StaffRelativeLayout.startAnimation(pressAni);
			
			setTimingView();
		} else {
			//Change view
			if (beats>2){
				beats--;
			} else {
				beats = 4;
			}
			changeView();
		}
		
		
	}
	
	/**
	 * Converts each tap gap to the index of the nearest expected length and records the distance
	 * in differences. Indices match the staff's duration values: 1 is four crochets, 2 is two, 3
	 * is one and a half, 4 is one, 8 is a half and 16 is a quarter. Unused slots hold
	 * Integer.MIN_VALUE.
	 */
	private ArrayList<Integer> calculateNotes(){
	 
		//targetTimes is used to compare registered times to the value note
		//start with a semibreve (whole note) and decrease
		int[] targetTimes = {Integer.MIN_VALUE, crochetTime*4,crochetTime*2,(int)Math.round(crochetTime*1.5),crochetTime,
				Integer.MIN_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE,crochetTime/2,
				Integer.MIN_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE,crochetTime/4};
		
		ArrayList<Integer> noteTypes = new ArrayList<Integer>();
		

		// Example with crochetTime 500: the targets are 2000, 1000, 750, 500, 250 and 125. A 620
		// ms gap is 120 from 500 and 130 from 750, so it becomes 4 with a difference of 120.
		for (int i : playedDurs){
			int difference = 0;
			int closest = Integer.MAX_VALUE;
			int closestPos = 0; 
			
			for (int j=0; j < targetTimes.length;j++){
				int diff = Math.abs(targetTimes[j] - i);
				
				// The strict comparison keeps the earlier, longer value when two targets tie.
				if (diff < closest){
					closest = diff;
					closestPos = j;
					difference = diff;
				}
			}
			
			differences.add(difference);
			noteTypes.add(closestPos);
		}
		return noteTypes;
	}
	
	/**
	 * Sets up a listening level. The first listening level of a session uses a random button mode
	 * from 0 to 2; every later one uses mode 3, where the answer is played on a piano.
	 */
	private void setListenView(){
		touchable = false;
		attempts = 0;
		TextView text1 = (TextView) listen1Button1Layout.getChildAt(0);
		TextView text2 = (TextView) listen1Button2Layout.getChildAt(0);
		TextView text3 = (TextView) listen1Button3Layout.getChildAt(0);
		
		
		if (listenCount == -1) {
			listenCount = rnd.nextInt(3);
		} else {
			listenCount = 3;
		}
		
		//Check button is visible
		if (listenCount == 0){
			//Intervals
			text1.setText("Seventh");
			// Mode 0 offers two answers, a seventh or an octave, so the middle button is hidden.
			listen1Button2Layout.setVisibility(View.GONE);
			text2.setText("");
			text3.setText("Octave");
		} else if (listenCount == 1){
			//Intervals
			text2.setText("Semitone");
			// Mode 1 relabels the second and third buttons; the first button keeps the text from
			// its layout.
			text3.setText("Tone");
		} else if (listenCount == 2){
			//Chords
			text1.setText("Minor Chord");
			//Remove/hide second option
			listen1Button2Layout.setVisibility(View.GONE);
			text2.setText("");
			
			//Make unclickable
			listen1Button2Layout.setOnClickListener(null);
			//Move off screen
			RelativeLayout.LayoutParams listBut2Params = (RelativeLayout.LayoutParams) listen1Button2Layout.getLayoutParams();
			// Mode 2 also removes the middle button's click listener and moves the button one
			// screen up and to the left.
			listBut2Params.setMargins(screenWidth * -1, screenHeight * -1, 0, 0);
			listen1Button2Layout.setLayoutParams(listBut2Params);
			
			text3.setText("Major Chord");
		} else if (listenCount ==3) {
			//Hard mode
			
			listen1Piano = new WidePiano(activity,Listen1keyBaseRelativeLayout, pianoTextView,1);
			// Mode 3 builds a piano on the listening layout that writes to the same pianoTextView,
			// so answers arrive through keyPress; the button labels are hidden.
			text1.setVisibility(View.GONE);
			text2.setVisibility(View.GONE);
			text3.setVisibility(View.GONE);
		}
		
		
		// The first question plays after one second, and PlayTone turns input back on.
		Timer timer = new Timer();
		timer.schedule(new PlayTones(), 1000);
	}
	
	/**
	 * Builds a reading level of five random notes and draws it. keyPress later checks presses
	 * against the even indices of this array.
	 */
	private void setReadView(){
		
		Read1TitleTextView.setText("Play");
		final int length = readNumNotes*2+2;
		
		int[] noteNums = new int[length];//Clef, accidental and note pairs, end
		int[] noteDurs = new int[length];
		
		// -2 selects treble and -3 selects bass in slot 0; the reading piano is switched to the
		// same clef if it differs.
		if (readTreble){
			noteNums[0] = -2;
			noteDurs[0] = -2;
			if (!read1Piano.isTreble()){
				read1Piano.instantCleffChange();
			}
		} else {
			noteNums[0] = -3;
			noteDurs[0] = -3;
			if (read1Piano.isTreble()){
				read1Piano.instantCleffChange();
			}
		}
		
		// The loop's own i++ and the one inside together step i over an accidental slot and the
		// note slot after it (1 and 2, 3 and 4, up to 9 and 10), leaving 11 for the end entry.
		for (int i=1; i < noteNums.length-1;i++){
			noteNums[i] = -1;//Accidental slot
			noteDurs[i] = -1;
			
			i++;
			if (readTreble){
				boolean found = true;
				
				int note = -1;
				
				while (found){
					found = false;
					// Treble notes are drawn from 40 to 58 and redrawn while any slot holds a
					// number within one of the draw, so no two notes are equal or adjacent.
					note = (rnd.nextInt(19)+40);
					for (int k=0; k < noteNums.length;k++){
						if (noteNums[k] > note-2 && noteNums[k] < note+2){
							found = true;;
							break;
						}
					}
				}
				
				noteNums[i] = note;
				
			} else {
				boolean found = true;
				
				int note = -1;
				
				while (found){
					found = false;
					// Bass notes are drawn from 21 to 38 under the same spacing rule.
					note = (rnd.nextInt(18)+21);
					for (int k=0; k < noteNums.length;k++){
						if (noteNums[k] > note-2 && noteNums[k] < note+2){
							found = true;;
							break;
						}
					}
				}
				
				noteNums[i] = note;
				
			}
			
			
			// For a white key, this finds the last earlier slot holding either this note or the
			// black key just above it. If that last match is the black key, the accidental slot
			// before this note gets -10, with the note number as its duration.
			if (Constants.whiteKeys.contains(noteNums[i])){
				//Check prior notes for accidentals
				int pos = -1;
				for (int j=1;j < i; j++){
					if (noteNums[j] == noteNums[i] + 1){
						//Black key present
						if (Constants.blackKeys.contains(noteNums[i] + 1)){
							pos = j;
						}
					} else if (noteNums[j] == noteNums[i]){
						//If already present
						pos = j;
					}
				}
				
				//If the last match was the sharp above, mark this note
				if (pos > -1 && noteNums[pos] == noteNums[i] + 1){
					noteNums[i-1] = -10;
					noteDurs[i-1] = noteNums[i];

				}
				
				 	
			}
			
			// All reading notes are crochets.
			noteDurs[i] = 4;
		}
		
		noteNums[noteNums.length-1] = -5;
		noteDurs[noteNums.length-1] = -5;
		
		// Toggled after use, so the next reading level uses the other clef.
		readTreble = !readTreble;
		
		if (read1Note == null){
			read1Note = new Note2(activity,Read1StaffRelativeLayout,noteNums,noteDurs,Color.BLACK,0);
		} else {
			read1Note.showNotes(noteNums, noteDurs, 0);
		}
	}
	
	
	/**
	 * Clears the scale staff and the eight answer slots, picks a scale, shows its name, and puts
	 * the piano in the clef that scale needs.
	 */
	private void setScaleView(){
		
		// A single (-1, -1) entry gives an empty staff.
		if (read2Note == null){
			read2Note = new Note2(activity,Read2StaffRelativeLayout,new int[]{-1},new int[]{-1},Color.BLACK,0);
		} else {
			read2Note.showNote(-1, -1, 0);
		}
		
		
		for (int i=0;i<scaleNotes.length;i++){
			scaleNotes[i] = -1;
		}
		
		
		//First scale from the first half of the list, later ones from the second half
		if (scaleCount == 0){
			scalePos = rnd.nextInt(CowboyMainActivity.ALL_SCALE_NAMES.length/2);
			scaleCount++;
		} else {
			scalePos = rnd.nextInt(CowboyMainActivity.ALL_SCALE_NAMES.length/2) + (CowboyMainActivity.ALL_SCALE_NAMES.length/2);
		}
		
			Read2TitleTextView.setText("Play a " + CowboyMainActivity.ALL_SCALE_NAMES[scalePos] + " scale");
			
			
			//Check if need bass clef
			boolean shouldBass = false;
			
			for (int i : baseScalePoss){
				if (i == scalePos){
					shouldBass = true;
					break;
				}
			}
			
			// instantCleffChange toggles the clef, so it is called only when the current clef
			// differs from the one needed.
			if (read2Piano.isTreble()){
				if (shouldBass){
					read2Piano.instantCleffChange();
				}
			} else {
				if (!shouldBass){
					read2Piano.instantCleffChange();
				}
			}
		
	}
	
	
	/**
	 * Answer button for listening modes 0 to 2. The button's tag is compared with the stored
	 * question, and five answers end the level.
	 */
	public void Listen1_Click(View v){
		if (touchable){
			touchable = false;
			//Check answer
			
			AnimationUtils loadAni = new AnimationUtils();
			Animation pressAni = loadAni.loadAnimation(this, R.anim.press_animtion);
			v.clearAnimation();
			v.startAnimation(pressAni);
			
			int tag = Integer.parseInt(v.getTag().toString());
			
			// In mode 0, tag 0 is right for the lowered tone (listenInterval 7) and tag 2 is right
			// for the octave (8).
			if (listenCount == 0){
				if ((tag == 0 && listenInterval == 7) 
					|| (tag == 2 && listenInterval == 8)){
					updateScore(2,1);
				} else {
					updateScore(2,0);
				}
			} else if (listenCount == 1){
				// In mode 1, the answer is right when the tag equals the semitone gap, ignoring
				// direction.
				if (tag - Math.abs(listenInterval) != 0){
					updateScore(2,0);
				} else {
					updateScore(2,1);
				}
			} else if (listenCount == 2){
				// In mode 2, tag 0 is right for a minor third (3 semitones above note1) and tag 2
				// for a major third (4).
				if ((tag == 0 && note2 - note1==3) 
						|| (tag == 2 && note2 - note1==4) ){
					updateScore(2,1);
				} else {
					updateScore(2,0);
				}
			}
			
			// Wrong answers still advance the level here, unlike the piano mode in keyPress.
			levelProgress++;
			if (levelProgress >= 5){
				//Change level
				changeView();
			} else {
				Timer timer = new Timer();
				timer.schedule(new PlayTones(), 500);
			}
			
		}
		
	}
	
	/**
	 * Replays the current question without drawing new notes. Mode 1 plays the two tones 500 ms
	 * apart; the other modes play them together, with three tones in mode 2 and only note1 in mode
	 * 3.
	 */
	public void listen1ReplayClick(View v){
		if (touchable){
			//Play note/chord
			
			if (listenCount == 1){
				ScaleAnimation scaleAni = new ScaleAnimation(1,1.2F,1,1.2F,1,0.5F,1,0.5F);
				scaleAni.setDuration(250);
				scaleAni.setRepeatMode(Animation.REVERSE);
				scaleAni.setRepeatCount(3);
				
				scaleAni.setAnimationListener(new AnimationListener()
			    {     
			     @Override
			     public void onAnimationStart(Animation animation){
			    	 listen1ImageView.setImageResource(R.drawable.speaker_on);
			     }

			     
			     @Override
			     public void onAnimationRepeat(Animation animation) {}
			     
			     @Override
			     public void onAnimationEnd(Animation animation){
			    	 listen1ImageView.setImageResource(R.drawable.speaker_off);
			     }
			    });
				
				listen1ImageView.clearAnimation();
				listen1ImageView.startAnimation(scaleAni);
				
				// The first tone turns input off and the second turns it on, so answers wait until
				// the pair has sounded.
				Timer timer = new Timer();
				timer.schedule(new PlayTone(note1,false), 0);
				
				Timer timer2 = new Timer();
				timer2.schedule(new PlayTone(note2,true), 500);
				
				
			}
			else if (listenCount == 0 || listenCount == 2 || listenCount == 3){
				ScaleAnimation scaleAni = new ScaleAnimation(1,1.2F,1,1.2F,1,0.5F,1,0.5F);
				scaleAni.setDuration(250);
				scaleAni.setRepeatMode(Animation.REVERSE);
				scaleAni.setRepeatCount(1);
				
				scaleAni.setAnimationListener(new AnimationListener()
			    {     
			     @Override
			     public void onAnimationStart(Animation animation){
			    	 listen1ImageView.setImageResource(R.drawable.speaker_on);
			     }

			     
			     @Override
			     public void onAnimationRepeat(Animation animation) {}
			     
			     @Override
			     public void onAnimationEnd(Animation animation){
			    	 listen1ImageView.setImageResource(R.drawable.speaker_off);
			     }
			    });
				
				listen1ImageView.clearAnimation();
				listen1ImageView.startAnimation(scaleAni);
				
				Timer timer = new Timer();
				timer.schedule(new PlayTone(note1,true), 0);
				
				if (listenCount != 3){
				Timer timer2 = new Timer();
				timer2.schedule(new PlayTone(note2,true), 0);
				}
				
				if (listenCount == 2){
				Timer timer3 = new Timer();
				timer3.schedule(new PlayTone(note3,true), 0);
				}
				
			}
			
			
			
			
		}
	}

	/**
	 * Runs on a Timer thread. It draws a new listening question into note1 to note3 and
	 * listenInterval, posts the speaker animation to the UI thread, and schedules PlayTone tasks.
	 */
	class PlayTones extends TimerTask {
		public void run() {	
			if (gameInProgress==true){
				
				if (listenCount == 1){
					// Mode 1: note1 is from 42 to 54, and note2 is up to two semitones above or
					// below it, possibly equal.
					note1 = rnd.nextInt(13) + 42;
					note2 = rnd.nextInt(3);//Up to 2 semitones above or below
					if (rnd.nextInt(2)==0){
						note2 = note1 + note2;
					} else {
						note2 = note1 - note2;
					}
					
					listenInterval = note2 - note1;
					
					
					
					activity.runOnUiThread(new Runnable() {
					public void run()	{
					ScaleAnimation scaleAni = new ScaleAnimation(1,1.2F,1,1.2F,1,0.5F,1,0.5F);
					scaleAni.setDuration(250);
					
					if (listenCount == 1){
						scaleAni.setRepeatMode(Animation.REVERSE);
						scaleAni.setRepeatCount(3);
					}
					
					scaleAni.setAnimationListener(new AnimationListener()
				    {     
				     @Override
				     public void onAnimationStart(Animation animation){
				    	 listen1ImageView.setImageResource(R.drawable.speaker_on);
				     	}
	
				     
				     @Override
				     public void onAnimationRepeat(Animation animation) {}
				     
				     @Override
				     public void onAnimationEnd(Animation animation){
				    	 listen1ImageView.setImageResource(R.drawable.speaker_off);
				     	}
				    }); 
					
					listen1ImageView.clearAnimation();
					listen1ImageView.startAnimation(scaleAni);
					}});
					
					Timer timer = new Timer();
					timer.schedule(new PlayTone(note1,false), 0);
					
					Timer timer2 = new Timer();
					timer2.schedule(new PlayTone(note2,true), 500);
					
				} else if (listenCount == 0 || listenCount == 2 || listenCount == 3){					
					// Modes 0, 2 and 3 first take note1 from 38 to 47; mode 3 then redraws it from
					// 42 to 54.
					note1 = rnd.nextInt(10) + 38;
					
					
					
					if (listenCount == 2){
						// Mode 2 builds a major triad: note1 plus the tones four and seven
						// semitones above.
						note2 = note1 + 4;
						note3 = note1 + 7;
					} else if (listenCount == 3) {
						
						activity.runOnUiThread(new Runnable() {
						public void run()	{
	    				listen1Piano.RemoveHighlights();
						}});
						
						note1 = rnd.nextInt(13) + 42;
						
					} else {
						// Mode 0 starts from an octave.
						note2 = note1 + 12;
						listenInterval = 8;//Octave
					}					
					
					
					
					// Half the time note2 is lowered by one semitone. In mode 0 this turns the
					// octave into 11 semitones with listenInterval 7; in mode 2 it turns the major
					// third into a minor third. In mode 3 note2 is not played.
					int coinFlip = rnd.nextInt(2);
					if (coinFlip==0){
						note2 -=1;
						listenInterval =7;
						
					}
					activity.runOnUiThread(new Runnable() {
					public void run()	{
						ScaleAnimation scaleAni = new ScaleAnimation(1,1.2F,1,1.2F,1,0.5F,1,0.5F);
						scaleAni.setDuration(250);
						scaleAni.setRepeatMode(Animation.REVERSE);
						scaleAni.setRepeatCount(1);
						
						scaleAni.setAnimationListener(new AnimationListener()
					    {     
					     @Override
					     public void onAnimationStart(Animation animation){
					    	 listen1ImageView.setImageResource(R.drawable.speaker_on);
					     }

					     
					     @Override
					     public void onAnimationRepeat(Animation animation) {}
					     
					     @Override
					     public void onAnimationEnd(Animation animation){
					    	 listen1ImageView.setImageResource(R.drawable.speaker_off);
					     }
					    });
						
						listen1ImageView.clearAnimation();
						listen1ImageView.startAnimation(scaleAni);
						}});
					
					// All tones here start together, and each one turns input on when it plays.
					Timer timer = new Timer();
					timer.schedule(new PlayTone(note1,true), 0);
					
					if (listenCount != 3){
						Timer timer2 = new Timer();
						timer2.schedule(new PlayTone(note2,true), 0);
					}
					
					if (listenCount == 2){
						Timer timer3 = new Timer();
						timer3.schedule(new PlayTone(note3,true), 0);
					}
					
				}
				
			}
		}
	}

	/**
	 * Plays one tone from a Timer thread and then sets touchable to the given flag. A sequence of
	 * tones can therefore keep input locked until its last tone.
	 */
	class PlayTone extends TimerTask {
		
		boolean canTouchNow;
		int note;
		
		public PlayTone(int note, boolean touch)	{
			this.note = note;
			canTouchNow = touch;
		}
		
		public void run() {	
			if (gameInProgress==true){
				if (levelType == 1){
					SoundManager.getInstance().playNote(note,1);
				} else {
					SoundManager.getInstance().playNote(note);
				}
				touchable = canTouchNow;
			}
		}
	}
	
	/**
	 * Loads the next duration-choice question on the UI thread: pulses the staff area, turns input
	 * on, draws a new pattern and restarts the answer clock. Unlike setTiming2View it does not
	 * advance time2Times or change the button images, so the level stays on notes or on rests
	 * throughout.
	 */
	class DelaysetTiming2View extends TimerTask {
		public void run() {	
		activity.runOnUiThread(new Runnable() {
		    public void run()
		    {
			ScaleAnimation scaleAni = new ScaleAnimation(1,1.2F,1,1.2F,1,0.5F,1,0.5F);
			scaleAni.setDuration(100);
			scaleAni.setRepeatMode(Animation.REVERSE);
			scaleAni.setRepeatCount(1);
			
			
			
			Time2StaffRelativeLayout.clearAnimation();
			Time2StaffRelativeLayout.startAnimation(scaleAni);
			
			touchable = true;
			
			time2Pos = rnd.nextInt(timeDurs.length);
			int[] noteDurs = timeDurs[time2Pos];
			int[] noteNums = new int[noteDurs.length];
			for (int i=0;i < noteDurs.length;i++){
				if (i == noteDurs.length - 1){
					noteNums[i] = -11;
					noteDurs[i] = -11;
				} else if (noteDurs[i]  < -10){
					noteNums[i] = noteDurs[i];
				} else if ((time2Times & 1) == 0){
					noteNums[i] = -4;
				} else {
					noteNums[i] = 49;
				}
			}
			
			// Redraws through time1Note, the same object that time2NoteClick reads and writes.
			time1Note.showNotes(noteNums, noteDurs, 0);
			
			startTime = new Date().getTime();
		    }	});
		}
	}
	
	/**
	 * Runs changeView on the UI thread, because changeView changes views and is reached here from
	 * a Timer thread.
	 */
	class DelayChangeView extends TimerTask {
		public void run() {			
		activity.runOnUiThread(new Runnable() {
		    public void run()	{	
		    changeView();
		    } });
		}
	}
	
	/**
	 * Connects the static client while the activity is visible; onStop disconnects it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		 if (connectToGoogle){
			mGoogleApiClient.connect();
		 }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		 if (connectToGoogle){
			mGoogleApiClient.disconnect();
		 }
	}
	
	@Override
	public void onBackPressed() {
		Back_Click(null);
	}
	
	/**
	 * The back key is handled and consumed here, so the double-press rule in Back_Click applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {
		Back_Click(null);
		return true;
	  }
	    return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Exits only on a second back press within 3000 ms of the first. Otherwise it records the time
	 * and shows a hint.
	 */
	private void Back_Click(Object object) {
		long pressTime = new Date().getTime();
		 if (pressTime - backPressTime < 3000){
			 activity.finish();
		 } else {
			 backPressTime = pressTime;
			 Toast.makeText(activity, "Press back again to exit", Toast.LENGTH_SHORT).show();
		 }
	}
}
