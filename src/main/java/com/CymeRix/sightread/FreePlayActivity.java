/*
 * Lets the user compose a single-line melody, tap by tap or from microphone pitch detection in
 * "Piano" mode, then play it back at a chosen tempo and save it to a text file. Entries are kept
 * as pages of twelve note numbers in noteNums, with matching durations in noteDurs, and
 * parentArrayPos and childArrayPos mark the next free slot; each edit redraws the current page
 * through a new Note2. Both the WidePiano and the PitchDetector are handed pianoTextView, whose
 * text watcher passes each note number to notePlay, which also writes a clef marker whenever the
 * selected clef differs from the last one stored. Playback flattens the pages into totNoteNums and
 * schedules one PlayNote timer task per slot, each tagged with playKey so that pause or stop can
 * turn tasks already queued into no-ops. Slot value -1 means empty, -2 and -3 are clef markers, -4
 * is a rest and -5 ends each saved line.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.PitchDetection.PitchDetector;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Note2;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.WidePiano;
import com.CymeRix.cowboy.CowboyMainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class FreePlayActivity extends Activity {

	// views
	private RelativeLayout backRelativeLayout, baseRelativeLayout,
			keyBaseRelativeLayout, playRelativeLayout, stopRelativeLayout,
			restButtonLayout, deleteButtonLayout, semiquaverButtonLayout,
			quaverButtonLayout, crochetButtonLayout, minimButtonLayout,
			semibreveButtonLayout, cleffButtonLayout,
			ChangeCleffButtonLeft, ChangeCleffButtonRight;
	private Button SaveButton;
	private WidePiano piano;
	private TextView pianoTextView, bpmTextView, restButtonText;
	private ImageView cleffButtonImage, deleteButtonImage,
			semibreveButtonImage, minimButtonImage, semiquaverButtonImage,
			quaverButtonImage, crochetButtonImage, playImage, stopImage;
	private SeekBar bpmSeekBar;
	private Spinner noteTypeSpinner, keyDropDown;

	// misc
	private PitchDetector pitchDetector;
	private Activity activity;
	/**
	 * preCleff is the selected clef, 1 or 2, flipped by ChangeCleff_Click; postCleff is the clef
	 * of the last marker written into the pages, 0 meaning none yet. parentArrayPos indexes the
	 * current page and childArrayPos its next free slot, which may equal notesPerScreen when the
	 * page is full. playKey is a generation counter raised on every pause and stop.
	 */
	private int screenWidth, screenHeight, preCleff, postCleff, parentArrayPos,
			childArrayPos, notesPerScreen, noteDuration, playPosition, playKey, bpm;
	private boolean rests, playing;
	/**
	 * Each entry is one page of notesPerScreen values; noteDurs runs parallel and holds 1, 2, 4, 8
	 * or 16 for semibreve down to semiquaver, with clef markers copied into both lists.
	 */
	private ArrayList<int[]> noteNums;
	private ArrayList<int[]> noteDurs;
	/**
	 * Flattened copies built by playSong and read by PlayNote from the timer thread.
	 */
	private ArrayList<Integer> totNoteNums;
	private ArrayList<Integer> totNoteDurs;
	private String title;
	private Note2 note;
	private Timer playTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_play);

		activity = this;
		// preCleff 1 against postCleff 0 makes the first note of a new song write a -2 marker into
		// slot 0, so real entries start at slot 1, which Save_Click and play_click test.
		preCleff = 1;
		postCleff = 0;
		parentArrayPos = 0;
		childArrayPos = 0;
		notesPerScreen = 12;
		noteDuration = 4;
		rests = false;
		playing = false;
		playPosition = 0;
		bpm = 120;
		noteNums = new ArrayList<int[]>();
		noteDurs = new ArrayList<int[]>();
		playKey = 0;

		// Sets the Volume Control Stream (what the Vol-Up/Vol-Down buttons for)
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Turns screen-timeout off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The editor always starts with one empty page so that notePlay can write into page 0
		// straight away.
		noteNums.add(new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1 });
		noteDurs.add(new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1 });

		// gets the dimensions of the screen
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		// gets the layouts
		pianoTextView = (TextView) findViewById(R.id.pianoTextView);
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		backRelativeLayout = (RelativeLayout) findViewById(R.id.backRelativeLayout);
		keyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.keyBaseRelativeLayout);
		noteTypeSpinner = (Spinner) findViewById(R.id.NoteTypeSpinner);
		ChangeCleffButtonLeft = (RelativeLayout) findViewById(R.id.ChangeCleffButtonLeft);
		ChangeCleffButtonRight = (RelativeLayout) findViewById(R.id.ChangeCleffButtonRight);
		playRelativeLayout = (RelativeLayout) findViewById(R.id.playRelativeLayout);
		stopRelativeLayout = (RelativeLayout) findViewById(R.id.stopRelativeLayout);
		SaveButton = (Button) findViewById(R.id.SaveButton);
		playImage = (ImageView) findViewById(R.id.playImage);
		stopImage = (ImageView) findViewById(R.id.stopImage);
		restButtonLayout = (RelativeLayout) findViewById(R.id.restButtonLayout);
		deleteButtonLayout = (RelativeLayout) findViewById(R.id.deleteButtonLayout);
		semiquaverButtonLayout = (RelativeLayout) findViewById(R.id.semiquaverButtonLayout);
		quaverButtonLayout = (RelativeLayout) findViewById(R.id.quaverButtonLayout);
		crochetButtonLayout = (RelativeLayout) findViewById(R.id.crochetButtonLayout);
		minimButtonLayout = (RelativeLayout) findViewById(R.id.minimButtonLayout);
		semibreveButtonLayout = (RelativeLayout) findViewById(R.id.semibreveButtonLayout);
		cleffButtonLayout = (RelativeLayout) findViewById(R.id.cleffButtonLayout);
		restButtonText = (TextView) findViewById(R.id.restButtonText);
		cleffButtonImage = (ImageView) findViewById(R.id.cleffButtonImage);
		semibreveButtonImage = (ImageView) findViewById(R.id.semibreveButtonImage);
		minimButtonImage = (ImageView) findViewById(R.id.minimButtonImage);
		crochetButtonImage = (ImageView) findViewById(R.id.crochetButtonImage);
		quaverButtonImage = (ImageView) findViewById(R.id.quaverButtonImage);
		deleteButtonImage = (ImageView) findViewById(R.id.deleteButtonImage);
		semiquaverButtonImage = (ImageView) findViewById(R.id.semiquaverButtonImage);
		keyDropDown = (Spinner) findViewById(R.id.keyDropDown);
		popSpinner();
		bpmTextView = (TextView) findViewById(R.id.bpmTextView);
		bpmSeekBar = (SeekBar) findViewById(R.id.bpmSeekBar);

		bpmSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						// bpm changes only when the drag ends, while the label updates on every
						// step; progress 80 gives 120 bpm.
						bpm = seekBar.getProgress() + 40;
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						int tempoInt = progress + 40;
						bpmTextView.setText(Processes.getTempo(tempoInt) + " ("
								+ tempoInt + " bpm)");
					}
				});

		// sets dimensions of all the layouts
		int buttonSize = screenHeight / 10;
		ChangeCleffButtonLeft.getLayoutParams().height = buttonSize;
		ChangeCleffButtonLeft.getLayoutParams().width = buttonSize;
		ChangeCleffButtonRight.getLayoutParams().height = buttonSize;
		ChangeCleffButtonRight.getLayoutParams().width = buttonSize;
		playRelativeLayout.getLayoutParams().height = buttonSize;
		playRelativeLayout.getLayoutParams().width = buttonSize;
		stopRelativeLayout.getLayoutParams().height = buttonSize;
		stopRelativeLayout.getLayoutParams().width = buttonSize;

		// populates note type spinner
		String[] items = new String[] { "Semibreve", "Minim", "Crochet",
				"Quaver", "Semiquaver" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, items);
		noteTypeSpinner.setAdapter(adapter);
		noteTypeSpinner.setSelection(2);
		noteTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Positions 0 and 1 fall through the default branch to durations 1 and 2,
						// positions 2, 3 and 4 map to 4, 8 and 16; Crochet at position 2 becomes 3
						// and then 4, the same value selectCrochet sets.
						int note = position + 1;
						switch (note) {
						case 3:
							note = 4;
							break;
						case 4:
							note = 8;
							break;
						case 5:
							note = 16;
							break;
						default:
							break;
						}
						noteDuration = note;
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// gets intents. If no title, makes new song. Otherwise loads old song
		Intent intent = getIntent();
		title = intent.getStringExtra("com.CymeRix.SightReader.level");
		if (title != null) {
			File folder = new File(activity.getExternalFilesDir(null)
					+ "/custSongs");
			File file = new File(folder, title + ".txt");
			// Fallbacks used when reading fails; Arrays.toString wraps the values in brackets, so
			// the first and last entries fail to parse below and become -1.
			String noteNumsString = Arrays.toString(Constants.errorNums);
			String noteDursString = Arrays.toString(Constants.errorDurs);
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				// The first line is "bpm:N"; the seek bar is clamped to its range while bpm keeps
				// the stored value, so a stored 30 leaves bpm at 30 with the bar at 0.
				bpm = Integer.parseInt(br.readLine().toString()
						.replace("bpm:", "").trim());
				if (bpm - 40 > bpmSeekBar.getMax())
					bpmSeekBar.setProgress(bpmSeekBar.getMax());
				else if (bpm - 40 < 0)
					bpmSeekBar.setProgress(0);
				else
					bpmSeekBar.setProgress(bpm - 40);
				noteNumsString = br.readLine();
				noteDursString = br.readLine();
				br.close();
			} catch (IOException e) {
			}
			// parses the note and duration arrays
			String[] splitNums = noteNumsString.split(", ");
			String[] splitDurs = noteDursString.split(", ");
			int[] wholeSongNums = new int[splitNums.length];
			int[] wholeSongDurs = new int[splitDurs.length];
			// Any entry that is not an integer becomes -1, an empty slot, in both arrays.
			for (int i = 0; i < splitNums.length; i++) {
				try {
					wholeSongNums[i] = Integer.parseInt(splitNums[i]);
					wholeSongDurs[i] = Integer.parseInt(splitDurs[i]);
				} catch (Exception e) {

					wholeSongNums[i] = -1;
					wholeSongDurs[i] = -1;
				}
			}
			noteNums.clear();
			noteDurs.clear();
			// puts the notes onto the notes and durs arrays
			int iterations = wholeSongNums.length / notesPerScreen;
			for (int i = 0; i < iterations; i++) {
				childArrayPos = 0;
				parentArrayPos = i;
				int[] noteNumsToAdd = new int[] { -1, -1, -1, -1, -1, -1, -1,
						-1, -1, -1, -1, -1 };
				int[] noteDursToAdd = new int[] { -1, -1, -1, -1, -1, -1, -1,
						-1, -1, -1, -1, -1 };
				for (int j = 0; j < notesPerScreen; j++) {
					int pos = (notesPerScreen * i) + j;
					// The last clef marker seen sets both preCleff and postCleff, so editing
					// resumes in that clef without writing a new marker.
					if (wholeSongNums[pos] == -2) {
						preCleff = 1;
						postCleff = 1;
					} else if (wholeSongNums[pos] == -3) {
						preCleff = 2;
						postCleff = 2;
					}
					noteNumsToAdd[j] = wholeSongNums[pos];
					noteDursToAdd[j] = wholeSongDurs[pos];
					// childArrayPos ends as the index of the last non-empty slot on the final
					// page, and parentArrayPos as that page.
					if (wholeSongNums[pos] != -1) {
						childArrayPos = j;
					}
				}
				noteNums.add(noteNumsToAdd);
				noteDurs.add(noteDursToAdd);
			}
		}
		// The staff area spans the full screen width and half its height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				screenWidth, (int) Math.round(screenHeight * 0.5));
		baseRelativeLayout.setLayoutParams(params);
		// makes the note that the notes will be added to
		if (title == null)
			note = new Note2(activity, -1, -1, baseRelativeLayout,
					Color.parseColor("#000000"), 0);
		else {
			// Steps past the last filled slot; a full last page gives 12, which notePlay turns
			// into a fresh page on the next entry.
			childArrayPos++;
			if (childArrayPos > notesPerScreen) {
				childArrayPos = 0;
				parentArrayPos--;
			}
			note = new Note2(activity, baseRelativeLayout,
					noteNums.get(parentArrayPos),
					noteDurs.get(parentArrayPos), Color.parseColor("#000000"),
					0);
		}
		piano = new WidePiano(activity, keyBaseRelativeLayout, pianoTextView, 1);
		// a loaded song ending in the bass clef shows the piano and button in that clef
		if (preCleff == 2) {
			// Reset to 1 so that the toggle in ChangeCleff_Click lands back on 2 while also
			// switching the piano and the clef button image.
			preCleff = 1;
			ChangeCleff_Click(null);
		}

		// detects Piano and Piano Input modes, starts pitch detection if needed
		SharedPreferences settings = activity.getSharedPreferences(
				"UserPrefs", Context.MODE_PRIVATE);
		String mode = settings.getString("PianoMode", null);
		// In "Piano" mode notes come from the microphone detector instead, so the on-screen piano
		// is disabled.
		if ("Piano".equals(mode)) {
			pitchDetector = new PitchDetector(pianoTextView, activity);
			pitchDetector.start();
			piano.setEnabled(false);
		}

		// sets a change listener for handling played notes.
		pianoTextView.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skips the empty text and any input during playback; other text is parsed as an
				// integer by notePlay.
				if (s.length() > 0)
					if (!playing)
						notePlay(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// setLayouts reads the stop button height set earlier in this method, so it has to run
		// after those sizes are assigned.
		setLayouts();
	}

	private void popSpinner() {
		// Slot 0 is "No Highlighting", so scale i sits at spinner position i + 1, which
		// highlightKeys undoes with pos - 1.
		String[] scaleNames = new String[CowboyMainActivity.ALL_SCALE_NAMES.length + 1];
		scaleNames[0] = "No Highlighting";
		for (int i = 0; i < CowboyMainActivity.ALL_SCALE_NAMES.length; i++) {
			scaleNames[i + 1] = CowboyMainActivity.ALL_SCALE_NAMES[i];
		}
		// Creating and populating the adapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				R.layout.spinner_item, scaleNames);
		keyDropDown.setAdapter(adapter);

		keyDropDown
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						((TextView) parent.getChildAt(0))
								.setTextSize(0, screenHeight / 30);
						highlightKeys(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Clears every highlight, then for a position above 0 marks each note of the chosen scale plus
	 * its octave copies; the first and last scale notes go through the HighlightKey overload with
	 * true, the others through the one-argument form. Position 0 leaves the keyboard plain.
	 */
	private void highlightKeys(int pos) {
		piano.RemoveHighlights();
		if (pos > 0) {
			int[] notes = CowboyMainActivity.ALL_SCALES[pos - 1];

			for (int i = 0; i < notes.length; i++) {
				if (i == 0 || i == (notes.length - 1)) {
					piano.HighlightKey(notes[i], true);
					// Copies are made only where they stay on the keyboard range used here: upward
					// shifts from notes up to 48, 36 or 24 reach at most 60, downward shifts from
					// notes of at least 33, 45 or 57 reach at least 21. Note 30 yields 30, 42 and
					// 54; note 60 yields 60, 48, 36 and 24.
					if (notes[i] <= 48)
						piano.HighlightKey(notes[i] + 12, true);
					if (notes[i] <= 36)
						piano.HighlightKey(notes[i] + 24, true);
					if (notes[i] <= 24)
						piano.HighlightKey(notes[i] + 36, true);
					if (notes[i] >= 33)
						piano.HighlightKey(notes[i] - 12, true);
					if (notes[i] >= 45)
						piano.HighlightKey(notes[i] - 24, true);
					if (notes[i] >= 57)
						piano.HighlightKey(notes[i] - 36, true);
				} else {
					piano.HighlightKey(notes[i]);
					if (notes[i] <= 48)
						piano.HighlightKey(notes[i] + 12);
					if (notes[i] <= 36)
						piano.HighlightKey(notes[i] + 24);
					if (notes[i] <= 24)
						piano.HighlightKey(notes[i] + 36);
					if (notes[i] >= 33)
						piano.HighlightKey(notes[i] - 12);
					if (notes[i] >= 45)
						piano.HighlightKey(notes[i] - 24);
					if (notes[i] >= 57)
						piano.HighlightKey(notes[i] - 36);
				}
			}

		}
	}

	private void setLayouts() {
		// sizes the bottom section
		int saveHeight = screenHeight / 10;
		// The Save button is a tenth of the screen wide and high; aligned to the bottom with a
		// bottom margin of the remaining height, it sits in the top strip, one tenth in from the
		// left.
		RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(
				screenWidth / 10, saveHeight);
		saveParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		saveParams.setMargins(screenWidth / 10, 0, 0, screenHeight
				- saveHeight);
		SaveButton.setLayoutParams(saveParams);
		SaveButton.setTextSize(0, screenHeight / 30);

		int padding = screenWidth / 100;
		// sets the right-hand panel layouts
		RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) playRelativeLayout
				.getLayoutParams();
		playParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		playParams.setMargins(0, (int) Math.round(screenHeight * 0.15), 0, 0);
		playRelativeLayout.setLayoutParams(playParams);
		playRelativeLayout.setPadding(padding, padding, padding, padding);

		RelativeLayout.LayoutParams stopParams = (RelativeLayout.LayoutParams) stopRelativeLayout
				.getLayoutParams();
		stopParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		stopParams.setMargins(0, Math.round(0), 0, 0);
		stopRelativeLayout.setLayoutParams(stopParams);
		stopRelativeLayout.setPadding(padding, padding, padding, padding);

		RelativeLayout[] commandLayouts = new RelativeLayout[] {
				deleteButtonLayout, semiquaverButtonLayout, quaverButtonLayout,
				crochetButtonLayout, minimButtonLayout, semibreveButtonLayout,
				cleffButtonLayout, restButtonLayout };
		int totWidth = 0;
		for (RelativeLayout l : commandLayouts) {
			// Each command button is 1.25 by 1.75 times the stop button height; a 720 px tall
			// screen gives 72, so 90 by 126 px, and the eight widths add up to 1008.
			l.getLayoutParams().height = (int) Math.round(stopParams.height * 1.25);
			l.getLayoutParams().width = (int) Math.round(stopParams.height * 1.75);
			totWidth +=l.getLayoutParams().width;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) l
					.getLayoutParams();
			params.setMargins(0, (int) Math.round(screenHeight * 0.45), 0, 0);
			l.setLayoutParams(params);
			l.setPadding(padding, padding, padding, padding);
		}

		semiquaverButtonImage.setImageResource(R.drawable.note_semiquaver);
		quaverButtonImage.setImageResource(R.drawable.note_quaver);
		crochetButtonImage.setImageResource(R.drawable.note_crochet);
		minimButtonImage.setImageResource(R.drawable.note_minim);
		semibreveButtonImage.setImageResource(R.drawable.note_semibreve);
		
		RelativeLayout.LayoutParams cleffParams = (RelativeLayout.LayoutParams) cleffButtonLayout
				.getLayoutParams();
		// The clef button's left margin is half the width the eight buttons leave free; a 1280 px
		// wide screen gives (1280 - 1008) / 2 = 136.
		cleffParams.setMargins((screenWidth - totWidth)/2, cleffParams.topMargin, 0, 0);
		cleffButtonLayout.setLayoutParams(cleffParams);
		
		// Tempo controls
		RelativeLayout.LayoutParams tempoParams = new RelativeLayout.LayoutParams(
				screenWidth / 3, screenHeight / 20);
		tempoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tempoParams.setMargins(0, screenHeight / 20, 0, 0);
		bpmSeekBar.setLayoutParams(tempoParams);
		RelativeLayout.LayoutParams bpmTextParams = (RelativeLayout.LayoutParams) bpmTextView
				.getLayoutParams();
		bpmTextView.setLayoutParams(bpmTextParams);
		bpmTextView.setTextSize(0, screenHeight / 30);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/SheetFont.otf");
		bpmTextView.setTypeface(myTypeface);
		RelativeLayout.LayoutParams dropDownParams = new RelativeLayout.LayoutParams(
				screenWidth / 4, saveHeight);
		dropDownParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		keyDropDown.setLayoutParams(dropDownParams);
		restButtonText.setTextSize(0, screenHeight / 30);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts detection stopped in onPause; on first launch this follows the start already
		// made in onCreate.
		if (pitchDetector != null)
			pitchDetector.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Records one entry from a note number string into the current page and redraws it, starting
	 * new pages and inserting clef markers as needed.
	 */
	private void notePlay(String s) {
		int noteNum = Integer.parseInt(s);
		// With the detector running, the sound comes from the user's own instrument, so only
		// on-screen piano input is voiced, and rests stay silent.
		if (!rests && pitchDetector == null) {
			SoundManager.getInstance().playNote(noteNum);
		}
		if (pitchDetector != null) {
			// In detector mode the clef follows the pitch: a note from 1 to 39 while getClef() is
			// true, or from 40 to 88 while it is false, toggles the clef.
			if (piano.getClef()) {
				if (noteNum < 40 && noteNum > 0)
					ChangeCleff_Click(null);
			} else {
				if (noteNum > 39 && noteNum < 89)
					ChangeCleff_Click(null);
			}
		}
		// A full page gets a fresh empty page appended before anything is written.
		if (childArrayPos == notesPerScreen) {// ajust to buffer of notes on
												// screen
			childArrayPos = 0;
			parentArrayPos++;
			noteNums.add(new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1 });
			noteDurs.add(new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1 });
		}
		if (noteNum > 39 && preCleff == 2) {// if the note is on the bass, but it
											// is in treble, change cleff
			ChangeCleff_Click(null);
		}
		// When the selected clef differs from the last marker written, a marker goes in first;
		// with only slot 11 left a new page is started, so the marker and the entry after it land
		// on the same page. preCleff 1 writes -2 and preCleff 2 writes -3, into both lists.
		if (postCleff != preCleff) {
			if (childArrayPos == notesPerScreen - 1) {// ajust to buffer of
														// notes on screen
				childArrayPos = 0;
				parentArrayPos++;
				noteNums.add(new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1,
						-1, -1, -1 });
				noteDurs.add(new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1,
						-1, -1, -1 });
			}
			int cleffNum = -3;
			if (preCleff == 1)
				cleffNum = -2;
			noteNums.get(parentArrayPos)[childArrayPos] = cleffNum;
			noteDurs.get(parentArrayPos)[childArrayPos] = cleffNum;
			childArrayPos++;
			postCleff = preCleff;
		}

		// A rest stores -4 but keeps the chosen duration, so playback still waits for it.
		if (rests)
			noteNums.get(parentArrayPos)[childArrayPos] = -4;
		else
			noteNums.get(parentArrayPos)[childArrayPos] = noteNum;
		noteDurs.get(parentArrayPos)[childArrayPos] = noteDuration;
		// Note2 is rebuilt from the whole current page after every entry rather than being told
		// about one note.
		note = new Note2(activity, baseRelativeLayout,
				noteNums.get(parentArrayPos), noteDurs.get(parentArrayPos),
				Color.parseColor("#000000"), 0);
		childArrayPos++;
	}

	/**
	 * Flips rests at once, then squashes the five duration buttons and the rest button vertically
	 * to nothing in 100 ms; only when that ends are the icons swapped between note and rest images
	 * and the buttons grown back, which gives a flip effect.
	 */
	public void Rest_Toggle(View v) {
		rests = !rests;

		ScaleAnimation flipAni = new ScaleAnimation(1f, 1f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		flipAni.setDuration(100);
		flipAni.setInterpolator(new DecelerateInterpolator());
		flipAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (rests) {
					restButtonText.setText("Notes");
					semiquaverButtonImage
							.setImageResource(R.drawable.rest_semiquaver);
					quaverButtonImage.setImageResource(R.drawable.rest_quaver);
					crochetButtonImage
							.setImageResource(R.drawable.rest_crochet);
					minimButtonImage.setImageResource(R.drawable.rest_minim);
					semibreveButtonImage
							.setImageResource(R.drawable.rest_semibreve);
				} else {
					restButtonText.setText("Rests");
					semiquaverButtonImage
							.setImageResource(R.drawable.note_semiquaver);
					quaverButtonImage.setImageResource(R.drawable.note_quaver);
					crochetButtonImage
							.setImageResource(R.drawable.note_crochet);
					minimButtonImage.setImageResource(R.drawable.note_minim);
					semibreveButtonImage
							.setImageResource(R.drawable.note_semibreve);
				}

				ScaleAnimation flipAni = new ScaleAnimation(1f, 1f, 0f, 1f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				flipAni.setDuration(100);
				flipAni.setInterpolator(new AccelerateInterpolator());
				RelativeLayout[] layouts = new RelativeLayout[] {
						semiquaverButtonLayout, quaverButtonLayout,
						crochetButtonLayout, minimButtonLayout,
						semibreveButtonLayout, restButtonLayout };
				for (RelativeLayout l : layouts) {
					l.clearAnimation();
					l.startAnimation(flipAni);
				}
			}

		});
		RelativeLayout[] layouts = new RelativeLayout[] {
				semiquaverButtonLayout, quaverButtonLayout, crochetButtonLayout,
				minimButtonLayout, semibreveButtonLayout, restButtonLayout };
		for (RelativeLayout l : layouts) {
			l.clearAnimation();
			l.startAnimation(flipAni);
		}

	}

	/**
	 * Does nothing during playback, which also holds for the automatic calls from notePlay and
	 * Backspace_Click.
	 */
	public void ChangeCleff_Click(View v) {
		if (!playing) {
			piano.cleffChange();
			if (preCleff == 1) {
				preCleff = 2;
				cleffButtonImage.setImageResource(R.drawable.trebleclef);
			} else {
				preCleff = 1;
				cleffButtonImage.setImageResource(R.drawable.bassclef);

			}
			AnimationUtils flipAni = new AnimationUtils();
			Animation pressAni = null;
			pressAni = AnimationUtils.loadAnimation(activity,
					R.anim.press_animtion);
			cleffButtonImage.clearAnimation();
			cleffButtonImage.startAnimation(pressAni);
		}
	}

	/**
	 * Ignored during playback; each press clears one slot of the current page and redraws it.
	 */
	public void Backspace_Click(View v) {
		if (!playing) {
			AnimationUtils flipAni = new AnimationUtils();
			Animation pressAni = null;
			pressAni = AnimationUtils.loadAnimation(activity,
					R.anim.press_animtion);
			deleteButtonImage.clearAnimation();
			deleteButtonImage.startAnimation(pressAni);

			if (childArrayPos > 0) {
				childArrayPos--;
				// Clearing slot 0 of the first page resets postCleff to 0, so the next entry
				// writes a fresh opening marker.
				if (childArrayPos == 0 && parentArrayPos == 0) {
					postCleff = 0;
				} else {
					// Removing a clef marker sets postCleff to the other clef and toggles the
					// selection; if preCleff still matches the removed marker, deleting a -3
					// leaves both preCleff and postCleff at 1, the clef before that marker.
					if (noteNums.get(parentArrayPos)[childArrayPos] == -2
							&& postCleff != 2) {
						postCleff = 2;
						ChangeCleff_Click(null);
					}
					if (noteNums.get(parentArrayPos)[childArrayPos] == -3
							&& postCleff != 1) {
						postCleff = 1;
						ChangeCleff_Click(null);
					}
				}
				noteNums.get(parentArrayPos)[childArrayPos] = -1;
				noteDurs.get(parentArrayPos)[childArrayPos] = -1;
				note = new Note2(activity, baseRelativeLayout,
						noteNums.get(parentArrayPos),
						noteDurs.get(parentArrayPos),
						Color.parseColor("#000000"), 0);
			} else if (parentArrayPos > 0) {
				parentArrayPos--;
				childArrayPos = notesPerScreen;
				note = new Note2(activity, baseRelativeLayout,
						noteNums.get(parentArrayPos),
						noteDurs.get(parentArrayPos),
						Color.parseColor("#000000"), 0);
			}
		}
	}

	public void Save_Click(View v) {
		// Slot 0 of the first page holds the opening clef marker, so slot 1 still at -1 means
		// nothing has been entered.
		if (noteNums.get(0)[1] != -1)
			if (Processes.isFullVersionNoRedirect(activity)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("Enter a name for this song");
				// Set an EditText view to get user input
				final EditText input = new EditText(activity);
				if (!TextUtils.isEmpty(title))
					input.setText(title);// prefills with
											// current
											// title
				alert.setView(input);
				alert.setNeutralButton("Save",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								saveSong(input.getText().toString());
							}
						});
				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				alert.show();
			} else
				Processes
						.showPopup2(
								activity,
								backRelativeLayout,
								"You need to buy the full version for only $2(US) to save songs.\r\n"
										+ "This helps support development of the app.\r\n"
										+ "\r\n"
										+ "Would you like to see the full version in the app store?",
								"No", "Okay", 1);
		else
			Toast.makeText(activity, "There's nothing to save",
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Trims the name and, if it starts with '*', removes every '*' in it; names equal to the first
	 * field of any Constants.songs entry are refused, and an empty name only shows a prompt.
	 */
	private void saveSong(String s) {
		String s1 = s.trim();
		if (s1.length() > 0 && s1.charAt(0) == '*') {
			s1 = s1.replace("*", "");
		}
		boolean savable = true;
		for (String[] title : Constants.songs) {
			if (title[0].equals(s1)) {
				savable = false;
				break;
			}
		}
		if (savable) {
			if (s1.length() > 0) {
				// The accepted name becomes the title, so a later save prefills it in the dialog.
				this.title = s1;
				try {
					File folder = new File(
							activity.getExternalFilesDir(null) + "/custSongs");
					if (!folder.exists()) {
						try {
							folder.mkdirs();
						} catch (Exception e) {
							Toast.makeText(activity,
									"Error: " + e.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}
					if (folder.isDirectory()) {
						File traceFile = new File(
								activity.getExternalFilesDir(null),
								"/custSongs/" + title + ".txt");
						if (!traceFile.exists())
							traceFile.createNewFile();
						// Opened with append set to false, so an existing song of the same name is
						// overwritten.
						BufferedWriter writer = new BufferedWriter(
								new FileWriter(traceFile, false));
						// Writes "bpm:N", then all note pages and all duration pages, each joined
						// into one comma-separated line ending with -5. Pages [1, 2][3, 4] become
						// "[1, 2][3, 4], -5" and then "1, 2, 3, 4, -5" after the bracket
						// replacements, the form onCreate splits on ", ".
						String text = "";
						text += "bpm:" + bpm + "\n";
						for (int[] arr : noteNums)
							text += Arrays.toString(arr);
						text += ", -5\n";
						for (int[] arr : noteDurs)
							text += Arrays.toString(arr);
						text += ", -5";
						text = text.replace("][", ", ").replace("[", "")
								.replace("]", "");
						writer.write(text);
						writer.close();
						Toast.makeText(activity, "Song saved",
								Toast.LENGTH_SHORT).show();
						// Asks the media scanner to index the new file so it becomes visible to
						// other apps and to a connected computer.
						MediaScannerConnection.scanFile(
								this,
								new String[] { traceFile.toString() },
								null,
								null);
					} else
						Toast.makeText(activity, "Error creating Directory",
								Toast.LENGTH_SHORT).show();

				} catch (IOException e) {
					Toast.makeText(activity, "Error: " + e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(activity, "Please enter a title",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, "Sorry, that song title is taken.",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops playback and detection; onResume restarts only the detector.
		if (playing)
			stop_click(null);
		if (pitchDetector != null)
			pitchDetector.stop();
	}

	/**
	 * Needs a pitched value in slot 1. Pausing raises playKey so queued tasks do nothing, but
	 * keeps playPosition, so playing again resumes after the last slot that played.
	 */
	public void play_click(View v) {
		piano.RemoveHighlights();
		if (noteNums.get(0)[1] > 0) {
			AnimationUtils flipAni = new AnimationUtils();
			Animation pressAni = null;
			pressAni = AnimationUtils.loadAnimation(activity,
					R.anim.press_animtion);
			v.clearAnimation();
			v.startAnimation(pressAni);
			if (playing) {
				playing = false;
				playKey++;
				if (playTimer != null)
					playTimer.cancel();
				playImage.setImageResource(R.drawable.freeplay_play);
				highlightKeys(keyDropDown.getSelectedItemPosition());
			} else {
				playing = true;
				playImage.setImageResource(R.drawable.freeplay_pause);
				playSong();
			}
		}
	}

	/**
	 * Resets playback to the start and redraws the page being edited, which may differ from the
	 * page playback last showed.
	 */
	public void stop_click(View v) {
		piano.RemoveHighlights();
		this.note = new Note2(activity, baseRelativeLayout,
				noteNums.get(parentArrayPos), noteDurs.get(parentArrayPos),
				Color.parseColor("#000000"), 0);
		playImage.setImageResource(R.drawable.freeplay_play);
		if (v != null) {
			AnimationUtils flipAni = new AnimationUtils();
			Animation pressAni = null;
			pressAni = AnimationUtils.loadAnimation(activity,
					R.anim.press_animtion);
			v.clearAnimation();
			v.startAnimation(pressAni);
		}
		playing = false;
		playKey++;
		if (playTimer != null)
			playTimer.cancel();
		playPosition = 0;
		highlightKeys(keyDropDown.getSelectedItemPosition());
	}

	/**
	 * Rebuilds the flat lists from the pages each time, so edits made while paused are picked up
	 * on resume.
	 */
	private void playSong() {
		totNoteNums = new ArrayList<Integer>();
		totNoteDurs = new ArrayList<Integer>();
		for (int i = 0; i < noteNums.size(); i++)
			for (int j = 0; j < noteNums.get(i).length; j++) {
				totNoteNums.add(noteNums.get(i)[j]);
				totNoteDurs.add(noteDurs.get(i)[j]);
			}

		// Trailing empty slots are dropped so the last index is the last real entry, where
		// PlayNote stops playback.
		while (totNoteNums.get(totNoteNums.size() - 1) == -1) {
			totNoteNums.remove(totNoteNums.size() - 1);
			totNoteDurs.remove(totNoteDurs.size() - 1);
		}
		int time = 0;
		if (playTimer != null)
			playTimer.cancel();
		playTimer = new Timer();
		// Starts after playPosition; on a fresh start that skips slot 0, the opening clef marker,
		// and on resume the slot already played.
		for (int i = playPosition + 1; i < totNoteNums.size(); i++) {
			int dur = totNoteDurs.get(i);
			playTimer.schedule(new PlayNote(i, playKey), time);
			// Only notes and rests move the clock; markers and empty slots fire together with the
			// next entry. The wait is (60000 / bpm) * (4 / dur): at 120 bpm a crochet takes 500
			// ms, a quaver 250 and a semibreve 2000.
			if ((totNoteNums.get(i)) > 0 && (totNoteNums.get(i)) < 89
					|| totNoteNums.get(i) == -4) {
				int delay = (Math.round(((60000f / bpm) * (4f / dur))));
				time += delay;
			}
		}
	}

	/**
	 * Runs on the Timer's thread, so view changes go through runOnUiThread; a task fired after
	 * playing was cleared, or whose key no longer matches playKey, does nothing.
	 */
	class PlayNote extends TimerTask {
		int pos, key;

		public PlayNote(int i, int k) {
			pos = i;
			key = k;
		}

		@Override
		public void run() {
			if (playing && playKey == key) {
				playPosition = pos;
				final int noteNum = totNoteNums.get(pos);
				// Maps the flat index back to a page and slot; index 26 is page 2, slot 2.
				final int barNum = pos / notesPerScreen;
				final int numToHighlight = pos - notesPerScreen * barNum;
				if (noteNum > 0 && noteNum < 89) {
					SoundManager.getInstance().playNote(noteNum);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							piano.RemoveHighlights();
							piano.HighlightKey(noteNum);

							note = new Note2(activity, baseRelativeLayout,
									noteNums.get(barNum),
									noteDurs.get(barNum),
									Color.parseColor("#000000"), 0);
							note.highlightNote(numToHighlight,
									Color.parseColor("#00A3CC"));
						}
					});
				} else if (noteNum == -4) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							piano.RemoveHighlights();
							note = new Note2(activity, baseRelativeLayout,
									noteNums.get(barNum),
									noteDurs.get(barNum),
									Color.parseColor("#000000"), 0);
							note.highlightNote(numToHighlight,
									Color.parseColor("#00A3CC"));
						}
					});
				}
				// The last entry schedules stop_click on the UI thread, which resets playPosition
				// to 0.
				if (pos == totNoteNums.size() - 1) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							stop_click(null);
						}
					});
				}
			}
		}

	}

	/**
	 * Each duration button sets noteDuration, the same value the note type spinner sets, and
	 * highlights itself after the five buttons are cleared.
	 */
	public void selectSemibreve(View v) {
		unhighlightKeys();
		noteDuration = 1;
		v.setBackgroundResource(R.drawable.button_key_highlight);
	}

	public void selectMinim(View v) {
		unhighlightKeys();
		noteDuration = 2;
		v.setBackgroundResource(R.drawable.button_key_highlight);
	}

	public void selectCrochet(View v) {
		unhighlightKeys();
		noteDuration = 4;
		v.setBackgroundResource(R.drawable.button_key_highlight);
	}

	public void selectQuaver(View v) {
		unhighlightKeys();
		noteDuration = 8;
		v.setBackgroundResource(R.drawable.button_key_highlight);
	}

	public void selectSemiquaver(View v) {
		unhighlightKeys();
		noteDuration = 16;
		v.setBackgroundResource(R.drawable.button_key_highlight);
	}

	private void unhighlightKeys() {
		RelativeLayout[] layouts = new RelativeLayout[] {
				semiquaverButtonLayout, quaverButtonLayout, crochetButtonLayout,
				minimButtonLayout, semibreveButtonLayout };
		for (RelativeLayout s : layouts) {
			s.setBackgroundResource(R.drawable.button_plain_square);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the notes drawn on the staff when the activity is destroyed.
		super.onDestroy();
		if (note != null)
			note.clear();
	}

}
