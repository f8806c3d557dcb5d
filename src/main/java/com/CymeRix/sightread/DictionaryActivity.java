/*
 * Runs a searchable music-term dictionary screen. It reads an asset file of lines holding a word,
 * a definition and optional lesson references, and splits them into three lists that share one
 * index per entry. The search box filters the words shown in the list. Tapping a word shows its
 * definition and lessons; a definition with a "<notes>" part also draws a staff through Note2.
 * onCreate reads the screen size first, because setLayouts sizes every view from it, and loadWords
 * must create the adapter before any text change reaches the filter.
 */
package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.Note2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DictionaryActivity extends Activity {

	private int screenHeight, screenWidth, textSize;
	private EditText searchTextView;
	private ListView definitionsListView;
	private TextView definitionTextView, lessonsTextView;
	private RelativeLayout staffRelativeLayout;
	/**
	 * Parallel lists: entry i of each belongs to the same word, so they are only ever appended
	 * together.
	 */
	private ArrayList<String> wordsList, definitionsList, referenceList;
	private ArrayAdapter<String> adapter;
	private Activity activity;
	/**
	 * Staff from the last tapped entry with notes, hidden by HideDefs before anything else is
	 * shown; stays null until such an entry is tapped.
	 */
	private Note2 note;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dictionary);

		activity = this;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;

		searchTextView = (EditText) findViewById(R.id.searchTextView);
		definitionTextView = (TextView) findViewById(R.id.definitionTextView);
		lessonsTextView = (TextView) findViewById(R.id.lessonsTextView);
		definitionsListView = (ListView) findViewById(R.id.definitionsListView);
		staffRelativeLayout = (RelativeLayout) findViewById(R.id.staffRelativeLayout);

		setLayouts();
		loadWords();

		searchTextView.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Line breaks are stripped before filtering. Spaces are kept, so a query of
				// "C clef" filters as "C clef".
				adapter.getFilter().filter(
						(s.toString().replace("\r", "")
								.replace("\n", "")));
				// Clears the shown definition and staff, since the tapped word may no longer be in
				// the filtered list.
				HideDefs();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * Each line reads "word|definition" or "word|definition$refs", so "Clef|A sign$Lesson 1,Lesson
	 * 2" gives word "Clef", definition "A sign" and refs "Lesson 1,Lesson 2".
	 */
	private void loadWords() {
		List<String> words = new ArrayList<String>();
		wordsList = new ArrayList<String>();
		definitionsList = new ArrayList<String>();
		referenceList = new ArrayList<String>();
		AssetManager assetManager = getAssets();

		try {
			String fileLocation = "Dictionary";
			InputStream input = assetManager.open(fileLocation);
			// The buffer is sized from available() and filled by one read, taking the whole asset
			// as a single string.
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			String strLine = new String(buffer);
			// Lines are split on CRLF only.
			words = Arrays.asList(strLine.split("\\r\\n"));
		} catch (Exception ex) {
			// On failure words stays the empty list, so the dictionary shows no entries.
			Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
		}

		// Sorting runs on whole lines before they are split, so the three lists come out in the
		// same order.
		Collections.sort(words, String.CASE_INSENSITIVE_ORDER);
		for (String word : words) {
			String word2 = word.substring(0, word.indexOf("|"));
			String def = word.substring(word.indexOf("|") + 1);
			String ref = "";
			// The definition ends at the first "$" and the references are everything after it.
			if (word.contains("$")) {
				def = word.substring(word.indexOf("|") + 1,
						word.indexOf("$"));
				ref = word.substring(word.indexOf("$") + 1);
			}
			// Entries with an empty word or definition are dropped from all three lists.
			if (word2.length() > 0 && def.length() > 0) {
				wordsList.add(word2);
				definitionsList.add(def);
				referenceList.add(ref);
			}
		}
		adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, wordsList);
		definitionsListView.setAdapter(adapter);
		definitionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				View currentFocus = activity.getCurrentFocus();
				if (currentFocus != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				HideDefs();
				String itemValue = (String) parent.getItemAtPosition(position);
				// Position counts within the filtered list, so the word is looked up again in the
				// full list to find its definition; a repeated word resolves to its first entry.
				int index = wordsList.indexOf(itemValue);
				String def = definitionsList.get(index);
				String ref = referenceList.get(index);
				// Definition text is what precedes "<notes>"; what follows (7 characters on) is
				// two comma lists joined by "|", such as "60,62|4,4", which gives noteNums {60,62}
				// and noteDurations {4,4}.
				if (def.contains("<notes>")) {
					String notes = def
							.substring(def.indexOf("<notes>") + 7);
					String[] noteValuesArray = notes.split("\\|");
					def = def.substring(0, def.indexOf("<notes>"));
					String noteNos = noteValuesArray[0];
					String noteDurs = noteValuesArray[1];
					String[] noteNosArray = noteNos.split(",");
					String[] noteDursArray = noteDurs.split(",");
					int[] noteNums = new int[noteNosArray.length];
					int[] noteDurations = new int[noteNosArray.length];
					// The count comes from the first list; a pair that fails to parse is stored as
					// -1, -1.
					for (int i = 0; i < noteNosArray.length; i++) {
						try{
							noteNums[i] = Integer.parseInt(noteNosArray[i]);
							noteDurations[i] = Integer.parseInt(noteDursArray[i]);
						}catch(Exception e){
							noteNums[i]=-1;
							noteDurations[i]=-1;
						}
					}

					note = new Note2(activity,
							staffRelativeLayout,
							noteNums, noteDurations, -1, 0);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) definitionTextView
							.getLayoutParams();
					// When a staff is drawn, the definition view is cut to half the screen
					// height, leaving room for the staff in the top half.
					lp.height = screenHeight / 2;
					definitionTextView.setLayoutParams(lp);
				} else {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) definitionTextView
							.getLayoutParams();
					// Entries without notes get the full screen height again, undoing the half
					// height a previous staff left.
					lp.height = screenHeight;
					definitionTextView.setLayoutParams(lp);
				}
				definitionTextView.setText(def);
				setReferences(ref);
			}
		});
	}

	/**
	 * Comma-separated references are shown one per line under a plural heading; an empty ref
	 * leaves the text that HideDefs cleared.
	 */
	private void setReferences(String ref) {
		if (ref.length() > 0) {
			String references = "";
			if (ref.contains(",")) {
				references += "See lessons:\r\n";
				references += ref.replace(",", "\r\n");
			} else {
				references += "See lesson:\r\n";
				references += ref;
			}
			lessonsTextView.setText(references);
		}
	}

	private void HideDefs() {
		if (note != null)
			note.hide();
		definitionTextView.setText("");
		lessonsTextView.setText("");
	}

	/**
	 * All sizes derive from the screen: at 800 px tall and 1280 px wide, textSize is 40, spaceTop
	 * 20 and each column 600 wide. The search box is 80 tall; below it the list starts 100 from
	 * the top and is 720 tall. The staff sits at the top right and the lessons at the bottom
	 * right, each 400 tall.
	 */
	private void setLayouts() {
		textSize = screenHeight / 20;
		int spaceTop = screenHeight / 40;
		int textViewWidth = (screenWidth / 2) - (2 * spaceTop);
		RelativeLayout.LayoutParams searchTextViewParams = new RelativeLayout.LayoutParams(
				textViewWidth, 2 * textSize);
		searchTextViewParams.setMargins(spaceTop, spaceTop, spaceTop, spaceTop);
		searchTextView.setLayoutParams(searchTextViewParams);
		searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		RelativeLayout.LayoutParams definitionTextViewParams = new RelativeLayout.LayoutParams(
				textViewWidth, screenHeight);
		definitionTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		definitionTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		definitionTextViewParams.setMargins(spaceTop, spaceTop, spaceTop,
				spaceTop);
		definitionTextView.setLayoutParams(definitionTextViewParams);
		definitionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		RelativeLayout.LayoutParams definitionsListViewParams = new RelativeLayout.LayoutParams(
				textViewWidth, screenHeight - searchTextViewParams.height);
		definitionsListViewParams.setMargins(spaceTop, spaceTop
				+ searchTextViewParams.height, spaceTop, spaceTop);
		definitionsListView.setLayoutParams(definitionsListViewParams);

		RelativeLayout.LayoutParams staffParams = new RelativeLayout.LayoutParams(
				textViewWidth, screenHeight / 2);
		staffParams.setMargins(spaceTop, spaceTop, spaceTop, spaceTop);
		staffParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		staffRelativeLayout.setLayoutParams(staffParams);

		RelativeLayout.LayoutParams refsParams = new RelativeLayout.LayoutParams(
				textViewWidth, screenHeight / 2);
		refsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		refsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		refsParams.setMargins(spaceTop, spaceTop, spaceTop, spaceTop);
		lessonsTextView.setLayoutParams(refsParams);
		// Lessons text is three quarters of the main size, 30 px in that example.
		lessonsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(int) Math.round(.75 * textSize));

	}
}
