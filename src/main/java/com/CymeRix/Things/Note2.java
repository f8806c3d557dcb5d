/*
 * Renders a five-line staff and a sequence of encoded music symbols into an off-screen bitmap,
 * then shows that bitmap as the background of a caller-supplied layout. Callers pass a symbol
 * array and a parallel duration array, either flat (one slot per entry) or grouped (one slot per
 * inner array, forming chords). A constructor or show call stores the arrays, then
 * calculateValues2 or calculateValues3 draws the staff and each symbol left to right, calling
 * drawNote per pitch and drawNote2 to install the bitmap. Accidental state and beam pairing carry
 * from one symbol to the next. Labels, progress icons and highlights draw later onto the same
 * bitmap.
 */
package com.CymeRix.Things;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each instance holds one bitmap, canvas and paint at a time, and replaces them on every
 * constructor or show call. The layout sizes (screen size, noteHeight, staffSpacing and the values
 * derived from them) are computed only in the constructors, so later show calls reuse them.
 */
public class Note2 {
	/**
	 * Head rectangle for the pitch drawNote is drawing. It is set before the stem and flag code,
	 * then reused for the outline, fill and inner ovals, so it only has meaning inside one
	 * drawNote call.
	 */
	private RectF oval;
	/**
	 * Canvas over bitmap. It is recreated with bitmap and paint on every calculateValues2/3 pass,
	 * and clear sets it to null.
	 */
	private Canvas canvas;
	/**
	 * Note-head width in pixels, derived from noteHeight. It is also the sideways shift for padded
	 * chord notes and the width of progress icons.
	 */
	private int noteSize;
	/**
	 * Gap between adjacent staff lines. One step in Constants.whiteKeys moves a head or sign by
	 * half of this.
	 */
	private int staffSpacing;
	private Activity activity;
	/**
	 * Paint shared by every drawing branch. Branches that draw thick lines set strokeWidth back
	 * afterwards, and branches that need FILL or STROKE set the style themselves before drawing.
	 */
	private Paint paint = null;
	/**
	 * Layout whose background shows the bitmap. The second constructor stores a LinearLayout here.
	 */
	private ViewGroup relativeLayout;
	/**
	 * ARGB_8888 image of screenWidth by screenHeight pixels. It receives all drawing and is what
	 * drawNote2 installs.
	 */
	private Bitmap bitmap = null;
	/**
	 * Symbol codes taken from the branches below: 1 to 99 is a pitch, 0 a barline, -2 and -3
	 * clefs, -4 a rest, -5 a final barline, -6 and -7 repeat barlines, -8 to -10 accidentals, -11
	 * a wildcard, -21 to -99 a time signature, and below -100 an arc between two slots. In grouped
	 * mode this field points at the group being drawn.
	 */
	private int[] noteArray;
	/**
	 * Copy of noteArray taken before drawing. getNoteArray returns it.
	 */
	private int[] OnoteArray;
	/**
	 * Durations 1, 2, 4, 8 and 16, plus 100 when dotted or 200 when staccato; drawNote strips
	 * these offsets in place. For accidental tokens (-8 to -10) the entry holds the pitch the sign
	 * is drawn at, not a duration.
	 */
	private int[] noteDurArray;
	/**
	 * Copy of noteDurArray made before drawNote strips the offsets, so getNoteDurArray still
	 * returns the dotted and staccato encodings.
	 */
	private int[] OnoteDurArray;
	/**
	 * One inner array per horizontal slot. It stays null until a grouped constructor or grouped
	 * showNotes sets it; drawNote and drawLabel test it for null to choose grouped placement.
	 */
	private int[][] noteArrayArray;
	private int[][] noteDurArrayArray;
	/**
	 * Accidental in force for black-key pitches that follow. A sharp token sets it; barlines,
	 * naturals, the wildcard and the start of each pass clear it. drawNote reads it to decide
	 * which white key a black key sits on.
	 */
	private boolean parentSharp;
	private boolean parentFlat;
	/**
	 * Horizontal slot spacing; slot k is drawn at xOffset * (k + 1).
	 */
	private int xOffset;
	/**
	 * Top edge of the head or sign most recently positioned. Each branch writes it and reads it
	 * straight away.
	 */
	private int yOffset;
	/**
	 * Note-head height, computed as (screenHeight / 3) / 5. Every other size in the class is
	 * derived from it.
	 */
	private int noteHeight;
	/**
	 * Tilt in degrees, applied negated around the stem pivot, to heads of notes with a duration
	 * above 1.
	 */
	private int rotateDegrees = 24;
	private int strokeWidth;
	/**
	 * One flag per index, set on both notes when a beam links a note to the next one. A joined
	 * note draws no flag of its own and starts no new beam. It is recreated on every show call.
	 */
	private boolean[] joined;
	/**
	 * Indices passed to highlightNote, in call order and with duplicates. It is null until a show
	 * call or the first highlight.
	 */
	private ArrayList<Integer> highlightedNotes;

	/**
	 * Y of the top staff line, one third of the way down the bitmap. The five lines sit at
	 * lineHeight + k * staffSpacing.
	 */
	private int lineHeight;
	/**
	 * Width of the bitmap. It comes from the container's layout params when their width is
	 * positive, otherwise from the display.
	 */
	private int screenWidth;
	private int screenHeight;
	private int customColor = 0;
	/**
	 * Stem length, set to twice noteSize.
	 */
	private int tailHeight;

	/**
	 * Single-note form. It wraps the pitch and duration in one-element arrays and delegates to the
	 * RelativeLayout array constructor, so drawing happens at once.
	 */
	public Note2(Activity activity, int noteNum, int noteDur, RelativeLayout relativeLayout, int custColour, int labels) {
		this(activity, relativeLayout, new int[] { noteNum }, new int[] { noteDur }, custColour, labels);
	}

	/**
	 * Flat-array constructor for a LinearLayout host; its body matches the RelativeLayout version.
	 * getLayoutParams() must not return null here, because params.width is read directly.
	 */
	public Note2(Activity activity, LinearLayout relativeLayout, int[] noteArray, int[] noteDurArray, int custColour, int labels) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		// Display metrics are always fetched. They are the fallback when params.width is not
		// positive, which is the case for MATCH_PARENT and WRAP_CONTENT since both are negative
		// constants.
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
		this.noteArray = noteArray;
		// Copies are taken before calculateValues2 runs, because drawNote rewrites dotted and
		// staccato durations inside noteDurArray.
		this.OnoteArray = Arrays.copyOf(noteArray, noteArray.length);
		this.joined = new boolean[this.noteArray.length];
		this.noteDurArray = noteDurArray;
		this.OnoteDurArray = Arrays.copyOf(noteDurArray, noteDurArray.length);
		if (params.width > 0) {
			this.screenWidth = params.width;
			this.screenHeight = Math.round((params.height));
		} else {
			this.screenWidth = displaymetrics.widthPixels;
			this.screenHeight = Math.round(displaymetrics.heightPixels);
		}
		// Worked example for a 900-pixel-high bitmap: noteHeight = (900 / 3) / 5 = 60, noteSize =
		// round(60 * 1.370371741) = 82, lineHeight = 300, tailHeight = 164, strokeWidth = 82 / 10
		// = 8, staffSpacing = round(72.0) = 72.
		this.noteHeight = ((screenHeight / 3) / 5);
		this.noteSize = (int) Math.round(this.noteHeight * 1.370371741);
		this.customColor = custColour;

		// Entries below -100 are arcs drawn between two other slots. They take no slot of their
		// own, so each one reduces the count used to divide the width.
		int arrayLength = noteArray.length;
		for (int i : noteArray) {
			if (i < -100) {
				arrayLength--;
			}
		}

		// Example: width 1080 with four counted entries gives 1080 / 5 - 82 / 4 = 216 - 20 = 196.
		// calculateValues2 recomputes the same value before drawing.
		this.xOffset = screenWidth / (arrayLength + 1) - Math.round(noteSize / 4);

		this.relativeLayout = relativeLayout;
		this.activity = activity;

		this.lineHeight = (screenHeight / 3);
		this.tailHeight = noteSize * 2;

		this.strokeWidth = Math.round(noteSize / 10);
		this.staffSpacing = (int) Math.round(noteHeight * 1.2);

		// Drawing comes first because drawLabels uses the canvas and paint that calculateValues2
		// creates. Labels are added only when labels is positive.
		calculateValues2();
		if (labels > 0) {
			drawLabels(labels);
		}
	}

	/**
	 * Flat-array constructor for a RelativeLayout host. It sizes the bitmap from the layout params
	 * or the display, draws at once, and optionally adds labels.
	 */
	public Note2(Activity activity, RelativeLayout relativeLayout, int[] noteArray, int[] noteDurArray, int custColour, int labels) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
		this.noteArray = noteArray;
		this.OnoteArray = Arrays.copyOf(noteArray, noteArray.length);
		this.joined = new boolean[this.noteArray.length];
		this.noteDurArray = noteDurArray;
		this.OnoteDurArray = Arrays.copyOf(noteDurArray, noteDurArray.length);
		if (params.width > 0) {
			this.screenWidth = params.width;
			this.screenHeight = Math.round((params.height));
		} else {
			this.screenWidth = displaymetrics.widthPixels;
			this.screenHeight = Math.round(displaymetrics.heightPixels);
		}
		this.noteHeight = ((screenHeight / 3) / 5);
		this.noteSize = (int) Math.round(this.noteHeight * 1.370371741);
		this.customColor = custColour;

		int arrayLength = noteArray.length;
		for (int i : noteArray) {
			if (i < -100) {
				arrayLength--;
			}
		}

		this.xOffset = screenWidth / (arrayLength + 1) - Math.round(noteSize / 4);

		this.relativeLayout = relativeLayout;
		this.activity = activity;

		this.lineHeight = (screenHeight / 3);
		this.tailHeight = noteSize * 2;

		this.strokeWidth = Math.round(noteSize / 10);
		this.staffSpacing = (int) Math.round(noteHeight * 1.2);

		calculateValues2();
		if (labels > 0) {
			drawLabels(labels);
		}
	}

	/**
	 * Grouped constructor: each inner array occupies one horizontal slot, and several pitches in
	 * it are drawn as a chord. Here the slot count drops by one for every entry below -100 in any
	 * group. calculateValues3 recounts it by testing only each group's first entry.
	 */
	public Note2(Activity activity, RelativeLayout relativeLayout, int[][] noteArrayArray, int[][] noteDurArrayArray, int custColour, int labels) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
		this.noteArrayArray = noteArrayArray;
		// joined is sized by the number of groups, not by the number of pitches.
		this.joined = new boolean[this.noteArrayArray.length];
		this.noteDurArrayArray = noteDurArrayArray;
		if (params.width > 0) {
			this.screenWidth = params.width;
			this.screenHeight = Math.round((params.height));
		} else {
			this.screenWidth = displaymetrics.widthPixels;
			this.screenHeight = Math.round(displaymetrics.heightPixels);
		}
		this.noteHeight = ((screenHeight / 3) / 5);
		this.noteSize = (int) Math.round(this.noteHeight * 1.370371741);
		this.customColor = custColour;

		int arrayLength = noteArrayArray.length;
		for (int[] group : noteArrayArray) {
			for (int i : group) {
				if (i < -100) {
					arrayLength--;
				}
			}
		}

		this.xOffset = screenWidth / (arrayLength + 1) - Math.round(noteSize / 4);

		this.relativeLayout = relativeLayout;
		this.activity = activity;
		this.lineHeight = (screenHeight / 3);
		this.tailHeight = noteSize * 2;

		this.strokeWidth = Math.round(noteSize / 10);
		this.staffSpacing = (int) Math.round(noteHeight * 1.2);

		// The grouped pass and grouped labels are used instead of calculateValues2 and drawLabels.
		calculateValues3();
		if (labels > 0) {
			drawLabels2(labels);
		}
	}

	/**
	 * Removes the bitmap from the container without freeing it. A later call that ends in
	 * drawNote2 shows it again, and clear calls this before recycling.
	 */
	public void hide() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			relativeLayout.setBackground(null);
		} else {
			relativeLayout.setBackgroundDrawable(null);
		}
	}

	/**
	 * Replaces the content with one pitch and redraws into a new bitmap. Slot spacing is
	 * recomputed for the new length, while staff sizes stay as the constructor set them.
	 */
	public void showNote(int noteNum, int noteDur, int labels) {
		int[] singleNoteArray = { noteNum };
		int[] SinNoteDurArray = { noteDur };
		noteArray = singleNoteArray;
		noteDurArray = SinNoteDurArray;
		this.OnoteArray = Arrays.copyOf(noteArray, noteArray.length);
		this.OnoteDurArray = Arrays.copyOf(noteDurArray, noteDurArray.length);
		this.joined = new boolean[noteArray.length];
		this.highlightedNotes = new ArrayList<Integer>();
		calculateValues2();
		if (labels > 0) {
			drawLabels(labels);
		}
	}

	/**
	 * The caller's arrays are stored as given, not copied, so dotted and staccato offsets in the
	 * caller's noteDurArray are stripped during drawing. The copies keep the encodings for the
	 * getters.
	 */
	public void showNotes(int[] noteArray, int[] noteDurArray, int labels) {
		this.noteArray = noteArray;
		this.noteDurArray = noteDurArray;
		this.OnoteArray = Arrays.copyOf(noteArray, noteArray.length);
		this.OnoteDurArray = Arrays.copyOf(noteDurArray, noteDurArray.length);
		this.joined = new boolean[this.noteArray.length];
		this.highlightedNotes = new ArrayList<Integer>();
		calculateValues2();
		if (labels > 0) {
			drawLabels(labels);
		}
	}

	/**
	 * Only the grouped fields, joined and the highlight list are reset here. getNoteArray and
	 * getNoteDurArray keep returning the copies from the last flat call.
	 */
	public void showNotes(int[][] noteArrayArray, int[][] noteDurArrayArray, int labels) {
		this.noteArrayArray = noteArrayArray;
		this.noteDurArrayArray = noteDurArrayArray;
		this.joined = new boolean[this.noteArrayArray.length];
		this.highlightedNotes = new ArrayList<Integer>();
		calculateValues3();
		if (labels > 0) {
			drawLabels2(labels);
		}
	}

	/**
	 * Writes a pitch name under each note slot, at baseline lineHeight + 6.5 * staffSpacing (768
	 * in the example). Non-pitch entries are skipped, but they still take up their index, so
	 * labels stay aligned with their slots. When labels is 2, a font from the app's assets is set
	 * on the shared paint and stays set for later text.
	 */
	private void drawLabels(int labels) {
		if (labels == 2) {
			Typeface myTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Filmcryptic.ttf");
			paint.setTypeface(myTypeface);
		}
		// Example: round(72 * 1.3) = 94 pixels.
		paint.setTextSize((int) Math.round(staffSpacing * 1.3));
		for (int index = 0; index < noteArray.length; index++) {
			if (noteArray[index] > 0 && noteArray[index] < 100) {
				int xspacing = (xOffset * (index + 1));
				int yspacing = (int) Math.round((lineHeight) + (6.5 * staffSpacing));
				String noteName = "";
				// A white key gets a leading space and its name. Any other pitch is looked up in
				// blackKeys and shown as its sharp and flat names joined by a slash.
				if (Constants.whiteKeys.contains(noteArray[index])) {
					noteName = " " + Constants.whiteKeyNames[Constants.whiteKeys.indexOf(noteArray[index])];
				} else {
					noteName = Constants.sharpNames[Constants.blackKeys.indexOf(noteArray[index])] + "/" + Constants.flatNames[Constants.blackKeys.indexOf(noteArray[index])];
				}
				// The previous token changes the text. A bass clef (-3) before pitch 61 forces
				// "C". A flat token (-9) before a note appends an asterisk and removes the leading
				// space.
				if (index > 0) {
					if ((noteArray[index - 1] == -3) && (noteArray[index] == 61)) {
						noteName = "C";
					} else if (noteArray[index - 1] == -9) {
						noteName = noteName + "*";
						noteName = noteName.replace(" ", "");
					}
				}
				canvas.drawText(noteName, xspacing, yspacing, paint);
			}
		}

	}

	/**
	 * Grouped labels: the names of one group's pitches are joined into a single string, drawn at
	 * that group's slot on the same baseline as drawLabels.
	 */
	private void drawLabels2(int labels) {
		if (labels == 2) {
			Typeface myTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Filmcryptic.ttf");
			paint.setTypeface(myTypeface);
		}
		paint.setTextSize((int) Math.round(staffSpacing * 1.3));
		for (int g = 0; g < noteArrayArray.length; g++) {
			int[] bla = noteArrayArray[g];
			int xspacing = (xOffset * (g + 1));
			int yspacing = (int) Math.round(lineHeight + (6.5 * staffSpacing));
			String wholeNoteName = "";
			for (int index = 0; index < bla.length; index++) {
				if (bla[index] > 0 && bla[index] < 100) {
					String noteName = "";
					if (Constants.whiteKeys.contains(bla[index])) {
						noteName = " " + Constants.whiteKeyNames[Constants.whiteKeys.indexOf(bla[index])];
					} else {
						noteName = Constants.sharpNames[Constants.blackKeys.indexOf(bla[index])] + "/" + Constants.flatNames[Constants.blackKeys.indexOf(bla[index])];
					}
					// The -3 and -9 rules look at the previous entry inside the same group, not at
					// the previous group.
					if (index > 0) {
						if ((bla[index - 1] == -3) && (bla[index] == 61)) {
							noteName = "C";
						} else if (bla[index - 1] == -9) {
							noteName = noteName + "*";
							noteName = noteName.replace(" ", "");
						}
					}
					// A comma is added before every pitch entry whose index is above 0, even when
					// the entries before it were not pitches.
					if (index > 0) {
						wholeNoteName = wholeNoteName + ",";
					}
					wholeNoteName = wholeNoteName + noteName;
				}

			}
			canvas.drawText(wholeNoteName, xspacing, yspacing, paint);
		}

	}

	/**
	 * Draws caller-supplied text under slot pos in FILL style, at a default baseline of lineHeight
	 * + 5.1 * staffSpacing (667 in the example). A null typeface keeps whatever the paint already
	 * has. The text goes into the installed bitmap, but drawNote2 is not called afterwards.
	 */
	public void drawLabel(int pos, String label, Typeface myTypeface) {
		if (myTypeface != null) {
			paint.setTypeface(myTypeface);
		}
		paint.setTextSize((int) Math.round(staffSpacing * 1.3));
		paint.setStyle(Style.FILL);

		int xspacing = (xOffset * (pos + 1));
		int yspacing = (int) Math.round(lineHeight + (5.1 * staffSpacing));

		if (noteArrayArray != null) {
			// In grouped mode, the first pitch of group pos lowers the baseline. With the example
			// sizes, 39 to 41 give 768, 42 and 43 give 732, and 44 gives 696. pos must be a valid
			// group index.
			switch (noteArrayArray[pos][0]) {
			case 39:
				yspacing = (int) Math.round(lineHeight + (6.5 * staffSpacing));
				break;
			case 40:
				yspacing = (int) Math.round(lineHeight + (6.5 * staffSpacing));
				break;
			case 41:
				yspacing = (int) Math.round(lineHeight + (6.5 * staffSpacing));
				break;
			case 42:
				yspacing = Math.round(lineHeight + 6 * staffSpacing);
				break;
			case 43:
				yspacing = Math.round(lineHeight + 6 * staffSpacing);
				break;
			case 44:
				yspacing = (int) Math.round(lineHeight + (5.5 * staffSpacing));
				break;
			}
		}
		canvas.drawText(label, xspacing, yspacing, paint);
	}

	/**
	 * Returns true for pitches above 50 and for 30 through 39. For example, 35 and 60 give true,
	 * while 45 and 20 give false. True puts the stem on the head's left, pointing down; false puts
	 * it on the right, pointing up.
	 */
	private boolean stemDown(int noteval) {
		if (noteval > 50 || (noteval <= 39 && noteval >= 30)) {
			return (true);
		} else {
			return (false);
		}
	}

	/**
	 * Recreates the bitmap, canvas and paint, which discards anything drawn earlier, then draws
	 * the five staff lines and walks noteArray left to right. Pitches go to drawNote with number
	 * -1, so each pitch's index is its slot. Order matters: accidental tokens affect the pitches
	 * after them, and drawNote marks the next index as joined. Ends with drawNote2 so the new
	 * bitmap becomes visible.
	 */
	@SuppressWarnings("deprecation")
	private void calculateValues2() {

		int arrayLength = noteArray.length;
		for (int i : noteArray) {
			if (i < -100) {
				arrayLength--;
			}
		}

		// Recomputed on every pass, so a show call with a different length spaces its slots again.
		this.xOffset = screenWidth / (arrayLength + 1) - Math.round(noteSize / 4);

		bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		paint.setColor(customColor);

		parentFlat = false;
		parentSharp = false;
		// With the example sizes, the lines fall at y = 300, 372, 444, 516 and 588.
		for (int x = 0; x < 5; x++) {
			canvas.drawLine(0, (x * staffSpacing) + lineHeight, screenWidth, (x * staffSpacing) + lineHeight, paint);
		}
		for (int index = 0; index < noteArray.length; index++) {
			if (noteArray[index] > 0 && noteArray[index] < 100) {
				// number -1 tells drawNote to use index as the slot.
				drawNote(index, customColor, -1);
			} else if (noteArray[index] == 0) // barline
			{
				// A barline clears any accidental in force. The line sits half a head to the right
				// of the slot: at index 1 with xOffset 196 and noteSize 82, x = 392 + 41 = 433.
				parentFlat = false;
				parentSharp = false;

				int xSpacing = (xOffset * (index + 1)) + Math.round(noteSize / 2);
				canvas.drawLine(xSpacing, (lineHeight), xSpacing, (4 * staffSpacing) + lineHeight, paint);
			} else if (noteArray[index] == -2) // treble clef (G)
			{
				// Example: height round(288 * 1.809) = 521, width round(521 * 0.358) = 187, top at
				// 300 - 104 = 196, so the clef reaches above the top line. At index 0 it is placed
				// at x = 10; otherwise it is centred on its slot.
				int trebbleHeight = (int) Math.round((4 * staffSpacing) * 1.809);
				int trebleWidth = (int) Math.round((trebbleHeight * 0.358));

				int yspacing = lineHeight - (int) Math.round((trebbleHeight * 0.2));
				int xspacing = 10;
				if (index > 0) {
					xspacing = (xOffset * (index + 1)) - (int) Math.round(trebleWidth / 2.0);
				}
				// Bitmaps are looked up by resource name through getIdentifier. The _white variant
				// is chosen only when customColor is exactly opaque white.
				Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("trebleclef", "drawable", activity.getPackageName()));
				if (customColor == Color.parseColor("#FFFFFF")) {
					b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("trebleclef_white", "drawable", activity.getPackageName()));
				}
				Rect rect;
				rect = new Rect(xspacing, yspacing, (trebleWidth) + xspacing, trebbleHeight + yspacing);
				canvas.drawBitmap(b, null, rect, paint);
			} else if (noteArray[index] == -3) // bass clef (F)
			{
				// Example: height round(288 * 0.9) = 259, width round(259 * 0.8585) = 222. The top
				// edge sits on the top staff line, and at index 0 the clef starts at x = 0.
				int bassHeight = (int) Math.round((4 * staffSpacing) * 0.9);
				int bassWidth = (int) Math.round((bassHeight * 0.8585));

				int yspacing = lineHeight;
				int xspacing = 0;
				if (index > 0) {
					xspacing = (xOffset * (index + 1)) - (int) Math.round(bassWidth / 2.0);
				}

				Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("bassclef", "drawable", activity.getPackageName()));
				if (customColor == Color.parseColor("#FFFFFF")) {
					b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("bassclef_white", "drawable", activity.getPackageName()));
				}
				Rect rect;
				rect = new Rect(xspacing, yspacing, (bassWidth) + xspacing, bassHeight + yspacing);
				canvas.drawBitmap(b, null, rect, paint);
			} else if (noteArray[index] == -4) // rest
			{

				// The duration selects the rest asset and its box. The box's left edge is at the
				// slot x.
				String restName = "rest_";
				int height = 0, width = 0, ystart = 0;
				int xStart = (xOffset * (index + 1));
				Rect rect;
				int halfLineHeight = Math.round(staffSpacing / 2);
				switch (noteDurArray[index]) {
				// With staffSpacing 72: a 72 by 36 block whose top touches the second staff line
				// (y = 372).
				case 1:
					restName += "semibreve";
					width = halfLineHeight * 2;
					height = halfLineHeight;
					ystart = lineHeight + staffSpacing;
					break;
				// The block's bottom edge lands on lineHeight + 2 * staffSpacing, the middle staff
				// line (444 in the example).
				case 2:
					restName += "minim";
					width = halfLineHeight * 2;
					height = halfLineHeight;
					ystart = lineHeight + staffSpacing + halfLineHeight;
					break;
				case 4:
					restName += "crochet";
					height = staffSpacing * 3;
					width = (int) Math.round((height) * 0.35106); // width to height ratio of the crotchet rest
					ystart = lineHeight + halfLineHeight;
					break;
				case 8:
					restName += "quaver";
					height = staffSpacing * 2;
					width = (int) Math.round((height) * 0.6); // width to height ratio of the quaver rest
					ystart = lineHeight + staffSpacing;
					break;
				case 16:
					restName += "semiquaver";
					height = staffSpacing * 3;
					width = (int) Math.round((height) * 0.5167); // width to height ratio of the semiquaver rest
					ystart = lineHeight + staffSpacing;
					break;
				// Any other duration is drawn with the crochet image and box.
				default:
					restName += "crochet";
					height = staffSpacing * 3;
					width = (int) Math.round((height) * 0.35106); // width to height ratio of the crotchet rest
					ystart = lineHeight + halfLineHeight;
					break;
				}
				rect = new Rect(xStart, ystart, xStart + width, ystart + height);
				// Durations 1 and 2 are filled rectangles in the current colour. The rest images
				// are scaled into the box.
				if (noteDurArray[index] < 3) // semibreve and minim rests are drawn as filled rectangles
				{
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(rect, paint);
				} else {
					Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(restName, "drawable", activity.getPackageName()));
					if (customColor == Color.parseColor("#FFFFFF")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(restName + "_white", "drawable", activity.getPackageName()));
					}
					canvas.drawBitmap(b, null, rect, paint);
				}
			} else if (noteArray[index] == -5) // Final Barline
			{
				// Drawn at the bitmap's right edge whatever its index. The thick line uses six
				// times strokeWidth, and the width is set back afterwards because later lines and
				// stems rely on it.
				parentFlat = false;
				parentSharp = false;

				paint.setStrokeWidth(6 * strokeWidth);
				canvas.drawLine(screenWidth, lineHeight, screenWidth, (4 * staffSpacing) + lineHeight, paint);
				paint.setStrokeWidth(strokeWidth);
				canvas.drawLine(screenWidth - (6 * strokeWidth), lineHeight, screenWidth - (6 * strokeWidth), (4 * staffSpacing) + lineHeight, paint);
			} else if (noteArray[index] == -6) // Start Repeat Barline
			{
				parentFlat = false;
				parentSharp = false;

				// Thick line four strokes left of the slot, thin line at the slot, and two dots
				// six strokes to the right, 1.5 and 2.5 staff spaces down. For staffSpacing 72 the
				// dot radius is 36 / 2 = 18.
				int xoffset = (xOffset * (index + 1));

				paint.setStrokeWidth(3 * strokeWidth);
				canvas.drawLine(xoffset - (4 * strokeWidth), lineHeight, xoffset - (4 * strokeWidth), (4 * staffSpacing) + lineHeight, paint);
				paint.setStrokeWidth(strokeWidth);
				canvas.drawLine(xoffset, lineHeight, xoffset, (4 * staffSpacing) + lineHeight, paint);

				int halfLine = Math.round(staffSpacing / 2);

				int circleX = xoffset + (6 * strokeWidth);
				int circle1Y = lineHeight + staffSpacing + halfLine;
				int circle2Y = lineHeight + 2 * staffSpacing + halfLine;

				paint.setStyle(Style.FILL);
				canvas.drawCircle(circleX, circle1Y, Math.round(halfLine / 2), paint);
				canvas.drawCircle(circleX, circle2Y, Math.round(halfLine / 2), paint);
			} else if (noteArray[index] == -7) // End Repeat barline
			{
				parentFlat = false;
				parentSharp = false;

				// Mirror image of the start repeat: the thick line and the dots sit to the right
				// and left of the thin line respectively.
				int xoffset = (xOffset * (index + 1));

				paint.setStrokeWidth(3 * strokeWidth);
				canvas.drawLine((4 * strokeWidth) + xoffset, lineHeight, (4 * strokeWidth) + xoffset, (4 * staffSpacing) + lineHeight, paint);
				paint.setStrokeWidth(strokeWidth);
				canvas.drawLine(xoffset, lineHeight, xoffset, (4 * staffSpacing) + lineHeight, paint);

				int halfLine = Math.round(staffSpacing / 2);

				int circleX = xoffset - (6 * strokeWidth);
				int circle1Y = lineHeight + staffSpacing + halfLine;
				int circle2Y = lineHeight + 2 * staffSpacing + halfLine;

				paint.setStyle(Style.FILL);
				canvas.drawCircle(circleX, circle1Y, Math.round(halfLine / 2), paint);
				canvas.drawCircle(circleX, circle2Y, Math.round(halfLine / 2), paint);
			} else if (noteArray[index] == -8) // detect and draw sharp
			{
				// From here on, black-key pitches are drawn on the white key below and get no
				// extra sharp sign.
				parentSharp = true;
				parentFlat = false;

				// For accidental tokens, noteDurArray[index] is the pitch the sign belongs to. The
				// offset is its whiteKeys index measured from entry 56, or from 35 for pitches 1
				// to 39. Sharp and natural add 1 to it; flat does not.
				int notePositionModifier = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteDurArray[index]) + 1;
				if ((noteDurArray[index] < 40) && (noteDurArray[index] > 0)) {
					notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteDurArray[index]) + 1;
				}

				// Example: an offset of 4 gives 300 + 12 + 144 = 456. The sign's top is 456 - 90 =
				// 366, its width round(82 * 0.6) = 49 and its height round(49 * 3.258) = 160,
				// placed one head-width right of the slot.
				this.yOffset = (int) Math.round((lineHeight) + (this.noteHeight * 0.2) + (this.staffSpacing * notePositionModifier) / 2);

				int xSpacing = (xOffset * (index + 1));
				int xspacing = xSpacing + Math.round(noteSize);
				int yspacing = this.yOffset - (int) Math.round(1.5 * noteHeight);

				int xmod = (int) Math.round((noteSize * 0.6));

				Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("sharp", "drawable", activity.getPackageName()));
				if (customColor == Color.parseColor("#FFFFFF")) {
					b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("sharp_white", "drawable", activity.getPackageName()));
				}
				Rect rect;
				rect = new Rect(xspacing, yspacing, (xspacing + xmod), yspacing + (int) Math.round((xmod * 3.258)));
				canvas.drawBitmap(b, null, rect, paint);
			} else if (noteArray[index] == -9) // detect and draw flat
			{
				// From here on, black-key pitches are drawn on the white key above until a
				// barline, natural or wildcard clears it.
				parentFlat = true;
				parentSharp = false;

				int notePositionModifier = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteDurArray[index]);
				if ((noteDurArray[index] < 40) && (noteDurArray[index] > 0)) {
					notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteDurArray[index]);
				}

				this.yOffset = (int) Math.round((lineHeight) + (this.noteHeight * 0.3) + (this.staffSpacing * notePositionModifier) / 2);

				int xSpacing = (xOffset * (index + 1));
				int xspacing = xSpacing + Math.round(noteSize);
				int yspacing = this.yOffset - (int) Math.round(1.5 * noteHeight);

				int xmod = (int) Math.round((noteSize * 0.6));

				Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("flat", "drawable", activity.getPackageName()));
				if (customColor == Color.parseColor("#FFFFFF")) {
					b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("flat_white", "drawable", activity.getPackageName()));
				}
				Rect rect;
				rect = new Rect(xspacing, yspacing, (xspacing + xmod), yspacing + (int) Math.round((xmod * 3.258)));
				canvas.drawBitmap(b, null, rect, paint);
			} else if (noteArray[index] == -10) // detect and draw natural
			{
				// Clears the accidental, so the next black key again gets its own sharp from
				// drawNote.
				parentFlat = false;
				parentSharp = false;

				int notePositionModifier = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteDurArray[index]) + 1;
				if ((noteDurArray[index] < 40) && (noteDurArray[index] > 0)) {
					notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteDurArray[index]) + 1;
				}

				this.yOffset = (int) Math.round((lineHeight) + (this.noteHeight * 0.3) + (this.staffSpacing * notePositionModifier) / 2);

				int xSpacing = (xOffset * (index + 1));
				int xspacing = xSpacing + Math.round(noteSize);
				int yspacing = this.yOffset - (int) Math.round(1.5 * noteHeight);

				int xmod = (int) Math.round((noteSize * 0.6));

				Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("natural", "drawable", activity.getPackageName()));
				if (customColor == Color.parseColor("#FFFFFF")) {
					b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("natural_white", "drawable", activity.getPackageName()));
				}
				Rect rect;
				rect = new Rect(xspacing, yspacing, (xspacing + xmod), yspacing + (int) Math.round((xmod * 3.258)));
				canvas.drawBitmap(b, null, rect, paint);
			} else if (noteArray[index] == -11) // wildcard
			{
				// Draws a question mark at size 5 * staffSpacing. Example: 360 pixels, baseline
				// 300 + round(276.9) = 577. The paint keeps the tripled stroke width and FILL
				// style afterwards.
				parentFlat = false;
				parentSharp = false;

				int xoffset = (xOffset * (index + 1));

				int textSize = Math.round((staffSpacing * 5));
				paint.setStyle(Style.FILL);
				paint.setStrokeWidth(3 * strokeWidth);
				paint.setTextSize(textSize);

				canvas.drawText("?", xoffset, lineHeight + (int) Math.round((textSize) / 1.3), paint);
			} else if ((noteArray[index] < -20) && (noteArray[index] > -100)) // Time Signatures
			{
				// Example: -34 gives num 34, second 3 and first 4, so timesig_3 is drawn above
				// timesig_4. The timesig_4 images are loaded first; any exception in the try block
				// is ignored and keeps whatever images were assigned before it.
				int num = noteArray[index] * -1;
				Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_4", "drawable", activity.getPackageName()));
				Bitmap b2 = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_4", "drawable", activity.getPackageName()));
				if (customColor == Color.parseColor("#FFFFFF")) {
					b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_4_white", "drawable", activity.getPackageName()));
					b2 = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_4_white", "drawable", activity.getPackageName()));
				}
				try {
					int second = num / 10;
					int first = num - (second * 10);
					b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_" + second, "drawable", activity.getPackageName()));
					b2 = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_" + first, "drawable", activity.getPackageName()));
					if (customColor == Color.parseColor("#FFFFFF")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_" + second + "_white", "drawable", activity.getPackageName()));
						b2 = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_" + first + "_white", "drawable", activity.getPackageName()));
					}
				} catch (Exception ex) {

				}

				// The upper digit fills the top two staff spaces and the lower digit the bottom
				// two. Each is round(144 * 0.46) = 66 wide and centred on the slot.
				int xspacing = (xOffset * (index + 1));
				int yspacing = ((staffSpacing * 0) + lineHeight);
				int yspacing2 = ((staffSpacing * 2) + lineHeight);
				int yspacing3 = ((staffSpacing * 4) + lineHeight);
				int width = (int) Math.round((yspacing2 - yspacing) * 0.46);
				int halfWidth = Math.round(width / 2);
				Rect rect;

				rect = new Rect(xspacing - halfWidth, yspacing, xspacing + halfWidth, yspacing2);
				Rect rect2 = new Rect(xspacing - halfWidth, yspacing2, xspacing + halfWidth, yspacing3);
				canvas.drawBitmap(b, null, rect, paint);
				canvas.drawBitmap(b2, null, rect2, paint);
			} else if (noteArray[index] < -100) // Beam
			{
				// An arc token packs two indices as -100 - 10 * a - b. Example: -123 gives note1 =
				// (-23) / -10 = 2 and note2 = (-23 + 20) * -1 = 3.
				int note1 = (noteArray[index] + 100) / -10;
				int note2 = (noteArray[index] + 100 + (note1 * 10)) * -1;

				// round(note1 + 0.5) rounds halves up, so x1 is note1's slot: 196 * 3 = 588. x2
				// reaches a quarter slot past note2: round(196 * 4.25) = 833.
				int xoffset1 = (xOffset * (int) Math.round((note1 + 0.5)));
				int xoffset2 = (int) Math.round((xOffset * (note2 + 1.25)));

				// The arc is positioned from the lower of the two pitch values. A black key is
				// moved down by one to its white key, because indexOf on whiteKeys only finds
				// white keys.
				int noteToUse = noteArray[note2];
				if (noteArray[note1] < noteArray[note2]) {
					noteToUse = noteArray[note1];
				}
				if (Constants.blackKeys.contains(noteToUse)) {
					noteToUse--;
				}
				int notePositionModifier = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteToUse);
				if ((noteToUse < 40) && (noteToUse > 0)) {
					notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteToUse);
				}

				// No head offset is added here, so the arc is measured from the staff position
				// itself.
				int yoffset = Math.round(lineHeight + (this.staffSpacing * notePositionModifier) / 2);

				// This is the same test as stemDown. For stem-down notes, the arc is the upper
				// part of an oval spanning three to one staff spaces above the position. Otherwise
				// it is the lower part of an oval below it. The style goes back to FILL
				// afterwards.
				if ((noteArray[note1] >= 30) && ((noteArray[note1] <= 39) || (noteArray[note1] >= 51))) // stem direction of the first note
				{
					RectF beam = new RectF(xoffset1, yoffset - (3 * staffSpacing), xoffset2, yoffset - (1 * staffSpacing));

					paint.setStyle(Style.STROKE);
					canvas.drawArc(beam, (float) -45.0, (float) -90.0, false, paint);
					paint.setStyle(Style.FILL);
				} else {
					RectF beam = new RectF(xoffset1, yoffset, xoffset2, yoffset + Math.round(1.5 * staffSpacing));

					paint.setStyle(Style.STROKE);
					canvas.drawArc(beam, (float) 45.0, (float) 90.0, false, paint);
					paint.setStyle(Style.FILL);
				}
			}
		}
		drawNote2();
	}

	/**
	 * Grouped version of calculateValues2 with the same symbol branches. Each group shares one
	 * slot, given by number, and noteArray and noteDurArray are pointed at the current group so
	 * drawNote and its index lookups read that group. After the loop they still point at the last
	 * group.
	 */
	private void calculateValues3() {

		// Only each group's first entry is tested for the arc code when counting slots.
		int arrayLength = noteArrayArray.length;
		for (int[] group : noteArrayArray) {
			if (group[0] < -100) {
				arrayLength--;
			}
		}

		this.xOffset = screenWidth / (arrayLength + 1) - Math.round(noteSize / 4);

		bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		paint.setColor(customColor);

		parentFlat = false;
		parentSharp = false;
		for (int x = 0; x < 5; x++) {
			canvas.drawLine(0, (x * staffSpacing) + lineHeight, screenWidth, (x * staffSpacing) + lineHeight, paint);
		}
		for (int number = 0; number < this.noteArrayArray.length; number++) {
			// drawNote reads the fields, not parameters, so they must point at the current group
			// before any of its entries is drawn.
			noteArray = this.noteArrayArray[number];
			noteDurArray = this.noteDurArrayArray[number];

			for (int index = 0; index < noteArray.length; index++) {
				if (noteArray[index] > 0 && noteArray[index] < 100) {
					drawNote(index, customColor, number); // number is the horizontal slot of this group
				} else if (noteArray[index] == 0) // barline
				{
					parentFlat = false;
					parentSharp = false;

					// Grouped branches place symbols by group number instead of entry index.
					int xSpacing = (xOffset * (number + 1)) + Math.round(noteSize / 2);
					canvas.drawLine(xSpacing, (lineHeight), xSpacing, (4 * staffSpacing) + lineHeight, paint);
				} else if (noteArray[index] == -2) // treble clef (G)
				{
					int trebbleHeight = (int) Math.round((4 * staffSpacing) * 1.809);
					int trebleWidth = (int) Math.round((trebbleHeight * 0.358)); // width to height ratio of the treble clef

					int yspacing = lineHeight - (int) Math.round((trebbleHeight * 0.2));
					int xspacing = 10;
					if (number > 0) {
						xspacing = (xOffset * (number + 1)) - (int) Math.round(trebleWidth / 2.0);
					}
					Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("trebleclef", "drawable", activity.getPackageName()));
					if (customColor == Color.parseColor("#FFFFFF")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("trebleclef_white", "drawable", activity.getPackageName()));
					}
					Rect rect;
					rect = new Rect(xspacing, yspacing, (trebleWidth) + xspacing, trebbleHeight + yspacing);
					canvas.drawBitmap(b, null, rect, paint);
				} else if (noteArray[index] == -3) // bass clef (F)
				{
					int bassHeight = (int) Math.round((4 * staffSpacing) * 0.9);
					int bassWidth = (int) Math.round((bassHeight * 0.8585));

					int yspacing = lineHeight;
					int xspacing = 0;
					if (number > 0) {
						xspacing = (xOffset * (number + 1)) - (int) Math.round(bassWidth / 2.0);
					}

					Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("bassclef", "drawable", activity.getPackageName()));
					if (customColor == Color.parseColor("#FFFFFF")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("bassclef_white", "drawable", activity.getPackageName()));
					}
					Rect rect;
					rect = new Rect(xspacing, yspacing, (bassWidth) + xspacing, bassHeight + yspacing);
					canvas.drawBitmap(b, null, rect, paint);
				} else if (noteArray[index] == -4) // rest
				{

					String restName = "rest_";
					int height = 0, width = 0, ystart = 0;
					int xStart = (xOffset * (number + 1));
					Rect rect;
					int halfLineHeight = Math.round(staffSpacing / 2);
					// Only the five listed durations set a box here; unlike calculateValues2,
					// there is no default case.
					switch (noteDurArray[index]) {
					case 1:
						restName += "semibreve";
						width = halfLineHeight * 2;
						height = halfLineHeight;
						ystart = lineHeight + staffSpacing;
						break;
					case 2:
						restName += "minim";
						width = halfLineHeight * 2;
						height = halfLineHeight;
						ystart = lineHeight + staffSpacing + halfLineHeight;
						break;
					case 4:
						restName += "crochet";
						height = staffSpacing * 3;
						width = (int) Math.round((height) * 0.35106); // width to height ratio of the crotchet rest
						ystart = lineHeight + halfLineHeight;
						break;
					case 8:
						restName += "quaver";
						height = staffSpacing * 2;
						width = (int) Math.round((height) * 0.6); // width to height ratio of the quaver rest
						ystart = lineHeight + staffSpacing;
						break;
					case 16:
						restName += "semiquaver";
						height = staffSpacing * 3;
						width = (int) Math.round((height) * 0.5167); // width to height ratio of the semiquaver rest
						ystart = lineHeight + staffSpacing;
						break;
					}
					rect = new Rect(xStart, ystart, xStart + width, ystart + height);
					if (noteDurArray[index] < 3) // semibreve and minim rests are drawn as filled rectangles
					{
						paint.setStyle(Paint.Style.FILL);
						canvas.drawRect(rect, paint);
					} else {
						Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(restName, "drawable", activity.getPackageName()));
						if (customColor == Color.parseColor("#FFFFFF")) {
							b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(restName + "_white", "drawable", activity.getPackageName()));
						}
						canvas.drawBitmap(b, null, rect, paint);
					}
				} else if (noteArray[index] == -5) // Final Barline
				{
					parentFlat = false;
					parentSharp = false;

					paint.setStrokeWidth(6 * strokeWidth);
					canvas.drawLine(screenWidth, lineHeight, screenWidth, (4 * staffSpacing) + lineHeight, paint);
					paint.setStrokeWidth(strokeWidth);
					canvas.drawLine(screenWidth - (6 * strokeWidth), lineHeight, screenWidth - (6 * strokeWidth), (4 * staffSpacing) + lineHeight, paint);
				} else if (noteArray[index] == -6) // Start Repeat Barline
				{
					parentFlat = false;
					parentSharp = false;

					int xoffset = (xOffset * (number + 1));

					paint.setStrokeWidth(3 * strokeWidth);
					canvas.drawLine(xoffset - (4 * strokeWidth), lineHeight, xoffset - (4 * strokeWidth), (4 * staffSpacing) + lineHeight, paint);
					paint.setStrokeWidth(strokeWidth);
					canvas.drawLine(xoffset, lineHeight, xoffset, (4 * staffSpacing) + lineHeight, paint);

					int halfLine = Math.round(staffSpacing / 2);

					int circleX = xoffset + (6 * strokeWidth);
					int circle1Y = lineHeight + staffSpacing + halfLine;
					int circle2Y = lineHeight + 2 * staffSpacing + halfLine;

					paint.setStyle(Style.FILL);
					canvas.drawCircle(circleX, circle1Y, Math.round(halfLine / 2), paint);
					canvas.drawCircle(circleX, circle2Y, Math.round(halfLine / 2), paint);
				} else if (noteArray[index] == -7) // End Repeat barline
				{
					parentFlat = false;
					parentSharp = false;

					int xoffset = (xOffset * (number + 1));

					paint.setStrokeWidth(3 * strokeWidth);
					canvas.drawLine((4 * strokeWidth) + xoffset, lineHeight, (4 * strokeWidth) + xoffset, (4 * staffSpacing) + lineHeight, paint);
					paint.setStrokeWidth(strokeWidth);
					canvas.drawLine(xoffset, lineHeight, xoffset, (4 * staffSpacing) + lineHeight, paint);

					int halfLine = Math.round(staffSpacing / 2);

					int circleX = xoffset - (6 * strokeWidth);
					int circle1Y = lineHeight + staffSpacing + halfLine;
					int circle2Y = lineHeight + 2 * staffSpacing + halfLine;

					paint.setStyle(Style.FILL);
					canvas.drawCircle(circleX, circle1Y, Math.round(halfLine / 2), paint);
					canvas.drawCircle(circleX, circle2Y, Math.round(halfLine / 2), paint);
				} else if (noteArray[index] == -8) // detect and draw sharp
				{
					parentSharp = true;
					parentFlat = false;

					int notePositionModifier = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteDurArray[index]) + 1;
					if ((noteDurArray[index] < 40) && (noteDurArray[index] > 0)) {
						notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteDurArray[index]) + 1;
					}

					this.yOffset = (int) Math.round((lineHeight) + (this.noteHeight * 0.2) + (this.staffSpacing * notePositionModifier) / 2);

					int xSpacing = (xOffset * (number + 1));
					int xspacing = xSpacing + Math.round(noteSize);
					int yspacing = this.yOffset - (int) Math.round(1.5 * noteHeight);

					int xmod = (int) Math.round((noteSize * 0.6));

					Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("sharp", "drawable", activity.getPackageName()));
					if (customColor == Color.parseColor("#FFFFFF")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("sharp_white", "drawable", activity.getPackageName()));
					}
					Rect rect;
					rect = new Rect(xspacing, yspacing, (xspacing + xmod), yspacing + (int) Math.round((xmod * 3.258)));
					canvas.drawBitmap(b, null, rect, paint);
				} else if (noteArray[index] == -9) // detect and draw flat
				{
					parentFlat = true;
					parentSharp = false;

					int notePositionModifier = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteDurArray[index]);
					if ((noteDurArray[index] < 40) && (noteDurArray[index] > 0)) {
						notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteDurArray[index]);
					}

					this.yOffset = (int) Math.round((lineHeight) + (this.noteHeight * 0.3) + (this.staffSpacing * notePositionModifier) / 2);

					int xSpacing = (xOffset * (number + 1));
					int xspacing = xSpacing + Math.round(noteSize);
					int yspacing = this.yOffset - (int) Math.round(1.5 * noteHeight);

					int xmod = (int) Math.round((noteSize * 0.6));

					Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("flat", "drawable", activity.getPackageName()));
					if (customColor == Color.parseColor("#FFFFFF")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("flat_white", "drawable", activity.getPackageName()));
					}
					Rect rect;
					rect = new Rect(xspacing, yspacing, (xspacing + xmod), yspacing + (int) Math.round((xmod * 3.258)));
					canvas.drawBitmap(b, null, rect, paint);
				} else if (noteArray[index] == -10) // detect and draw natural
				{
					parentFlat = false;
					parentSharp = false;

					int notePositionModifier = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteDurArray[index]) + 1;
					if ((noteDurArray[index] < 40) && (noteDurArray[index] > 0)) {
						notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteDurArray[index]) + 1;
					}

					this.yOffset = (int) Math.round((lineHeight) + (this.noteHeight * 0.3) + (this.staffSpacing * notePositionModifier) / 2);

					int xSpacing = (xOffset * (number + 1));
					int xspacing = xSpacing + Math.round(noteSize);
					int yspacing = this.yOffset - (int) Math.round(1.5 * noteHeight);

					int xmod = (int) Math.round((noteSize * 0.6));

					Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("natural", "drawable", activity.getPackageName()));
					if (customColor == Color.parseColor("#FFFFFF")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("natural_white", "drawable", activity.getPackageName()));
					}
					Rect rect;
					rect = new Rect(xspacing, yspacing, (xspacing + xmod), yspacing + (int) Math.round((xmod * 3.258)));
					canvas.drawBitmap(b, null, rect, paint);
				} else if ((noteArray[index] < -20) && (noteArray[index] > -100)) // Time Sigs
				{
					int num = noteArray[index] * -1;
					Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_4", "drawable", activity.getPackageName()));
					Bitmap b2 = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_4", "drawable", activity.getPackageName()));
					if (customColor == Color.parseColor("#FFFFFF")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_4_white", "drawable", activity.getPackageName()));
						b2 = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_4_white", "drawable", activity.getPackageName()));
					}
					try {
						int second = num / 10;
						int first = num - (second * 10);
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_" + second, "drawable", activity.getPackageName()));
						b2 = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_" + first, "drawable", activity.getPackageName()));
						if (customColor == Color.parseColor("#FFFFFF")) {
							b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_" + second + "_white", "drawable", activity.getPackageName()));
							b2 = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("timesig_" + first + "_white", "drawable", activity.getPackageName()));
						}
					} catch (Exception ex) {

					}

					int xspacing = (xOffset * (number + 1));
					int yspacing = ((staffSpacing * 0) + lineHeight);
					int yspacing2 = ((staffSpacing * 2) + lineHeight);
					int yspacing3 = ((staffSpacing * 4) + lineHeight);
					int width = (int) Math.round((yspacing2 - yspacing) * 0.46);
					int halfWidth = Math.round(width / 2);
					Rect rect;

					rect = new Rect(xspacing - halfWidth, yspacing, xspacing + halfWidth, yspacing2);
					Rect rect2 = new Rect(xspacing - halfWidth, yspacing2, xspacing + halfWidth, yspacing3);
					canvas.drawBitmap(b, null, rect, paint);
					canvas.drawBitmap(b2, null, rect2, paint);
				} else if (noteArray[index] < -100) // Beam
				{
					// In grouped mode, note1 and note2 are group indices, and each group's first
					// entry gives the pitch used for height and arc direction.
					int note1 = (noteArray[index] + 100) / -10;
					int note2 = (noteArray[index] + 100 + (note1 * 10)) * -1;

					int xoffset1 = (xOffset * (int) Math.round((note1 + 0.5)));
					int xoffset2 = (int) Math.round((xOffset * (note2 + 1.25)));

					int noteToUse = noteArrayArray[note2][0];
					if (noteArrayArray[note1][0] < noteArrayArray[note2][0]) {
						noteToUse = noteArrayArray[note1][0];
					}
					if (Constants.blackKeys.contains(noteToUse)) {
						noteToUse--;
					}

					int notePositionModifier = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteToUse);
					if ((noteToUse < 40) && (noteToUse > 0)) {
						notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteToUse);
					}
					int yoffset = Math.round(lineHeight + (this.staffSpacing * notePositionModifier) / 2);

					if ((noteArrayArray[note1][0] >= 30) && ((noteArrayArray[note1][0] <= 39) || (noteArrayArray[note1][0] >= 51))) // stem direction of the first note
					{

						RectF beam = new RectF(xoffset1, yoffset - (3 * staffSpacing), xoffset2, yoffset - (1 * staffSpacing));
						paint.setStyle(Style.STROKE);
						canvas.drawArc(beam, (float) -45.0, (float) -90.0, false, paint);
						paint.setStyle(Style.FILL);
					} else {
						RectF beam = new RectF(xoffset1, yoffset, xoffset2, yoffset + Math.round(1.5 * staffSpacing));
						paint.setStyle(Style.STROKE);
						canvas.drawArc(beam, (float) 45.0, (float) 90.0, false, paint);
						paint.setStyle(Style.FILL);
					}
				}
			}
		}
		drawNote2();
	}

	/**
	 * Installs the bitmap as the container's background, wrapping it in a new BitmapDrawable each
	 * time, after clearing the old background. JELLY_BEAN and later use setBackground; older
	 * versions use the deprecated setBackgroundDrawable.
	 */
	private void drawNote2() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			relativeLayout.setBackground(null);
			relativeLayout.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
		} else {
			relativeLayout.setBackgroundDrawable(null);
			relativeLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}

	}

	/**
	 * Draws a tick, or a cross when correct is false, under slot num at lineHeight + 5 *
	 * staffSpacing (660 in the example). The icon is noteSize wide and round(noteSize * 0.905)
	 * high (74 for 82). The background is then reinstalled. Needs the canvas from an earlier draw
	 * pass, and must not be called after clear.
	 */
	public void drawProgressTicks(int num, boolean correct) {
		Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("progress_tick", "drawable", activity.getPackageName()));
		if (!correct) {
			b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("progress_cross", "drawable", activity.getPackageName()));
		}

		int xspacing = (xOffset * (num + 1));
		int yspacing = staffSpacing * 5 + lineHeight;
		int width = noteSize;

		Rect rect;
		rect = new Rect(xspacing, yspacing, (width) + xspacing, (int) Math.round((width * 0.905)) + yspacing);
		canvas.drawBitmap(b, null, rect, paint);
		drawNote2();
	}

	/**
	 * icon 0 loads the cross and 1 the tick; any other value keeps the tick loaded at the start.
	 * Placement and refresh match drawProgressTicks.
	 */
	public void drawProgressIcon(int number, int icon) {
		Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("progress_tick", "drawable", activity.getPackageName()));
		switch (icon) {
		case 0:
			b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("progress_cross", "drawable", activity.getPackageName()));
			break;
		case 1:
			b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("progress_tick", "drawable", activity.getPackageName()));
			break;
			
		}

		int xspacing = (xOffset * (number + 1));
		int yspacing = staffSpacing * 5 + lineHeight;
		int width = noteSize;

		Rect rect;
		rect = new Rect(xspacing, yspacing, (width) + xspacing, (int) Math.round((width * 0.905)) + yspacing);
		canvas.drawBitmap(b, null, rect, paint);
		drawNote2();
	}

	/**
	 * Draws noteArray[index] as a note: optional sharp sign, stem with flag or beam, tilted head,
	 * dot, staccato mark and ledger lines, or a rest for -4. number is the slot, and -1 means use
	 * index. Reads and writes shared state: accidentals, joined for this index and the next,
	 * yOffset, oval and the durations it strips. Any exception is caught and shown as a toast
	 * instead of being thrown.
	 */
	private void drawNote(int index, int custColour, int number) {
		try {
			boolean joinMeAndSharp = false;
			boolean dotted = false;
			boolean staccato = false;
			boolean partOfChord = false;
			boolean forceStemDown = false;

			boolean padLines = false;
			boolean padSpaces = false;

			boolean closeNotes = false;

			if (number < 0) // not part of a group: the horizontal slot is the index itself
			{
				number = index;
			} else // part of a group of notes drawn in one slot
			{
				// Chord analysis runs only for grouped calls with more than one entry. It decides
				// stem direction and whether adjacent heads must be shifted sideways.
				if (noteArray.length > 1) // more than one note in the slot, treat it as a chord
				{
					partOfChord = true;

					int difference = 0; // largest distance from the reference note
					int spaceTot = 0;
					int lineTot = 0;
					for (int ar = 0; ar < noteArray.length; ar++) {
						if (ar > 0) {
							// Entries whose pitch values differ by less than 3 count as close, and
							// any such pair turns on padding.
							if (Math.abs(noteArray[ar] - noteArray[ar - 1]) < 3) // neighbouring notes too close together
							{
								closeNotes = true;
							}
						}

						// pos is the distance from 51 for pitches above 39, and from 30 otherwise.
						// The entry furthest from its reference sets the direction: negative pos
						// means stems up, zero or positive forces them down. Example: {45, 48}
						// gives -6 and -3, so 45 decides and stems go up.
						int pos = 0;
						if (noteArray[ar] > 39) // is it high or low G
						{
							pos = noteArray[ar] - 51; // high G
						} else {
							pos = noteArray[ar] - 30; // low G
						}
						boolean space = false;

						for (int i : Constants.spaceNotes) { // note is in a space
							if (i == noteArray[ar]) {
								space = true;
								break;
							}
						}

						if (space) {
							spaceTot++;
						} else {
							lineTot++;
						}

						if (Math.abs(pos) > difference) {
							difference = Math.abs(pos);
							if (pos < 0) {
								forceStemDown = false;
							} else {
								forceStemDown = true;
							}
						}
					}

					// If more entries sit on lines, the space notes are shifted; otherwise, ties
					// included, the line notes are shifted.
					if (closeNotes) // we need to pad notes
					{
						if ((lineTot > 0) || (spaceTot > 0)) {
							if (lineTot > spaceTot) {
								padSpaces = true;
							} else {
								padLines = true;
							}
						}
					}
				}
			}

			// A black key is drawn on a neighbouring white key, since whiteKeys.indexOf only finds
			// white keys. It uses the key below under a sharp or with no accidental, and the key
			// above under a flat. With no accidental in force, a sharp sign is also drawn.
			int mod = 0;
			if (Constants.blackKeys.contains(noteArray[index])) // Are we on a black note
			{
				if (parentSharp) {
					mod = -1;
				} else if (parentFlat) {
					mod = 1;
				} else {
					joinMeAndSharp = true;
					mod = -1;
				}
			}

			// The offset is the gap between the reference's index in whiteKeys and the pitch's
			// index. Each unit moves the head down half a staffSpacing, and pitches 1 to 39 are
			// measured from entry 35 instead of 56.
			int notePositionModifier = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteArray[index] + mod);
			if ((noteArray[index] < 40) && (noteArray[index] > 0)) {
				notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteArray[index] + mod);
			} else if (number > 0) {
				if (noteArrayArray != null) {
					if ((noteArray[index] == 40) && (noteArrayArray[number - 1][0] == -3)) // bass clef mod
					{
						notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteArray[index] + mod);
						forceStemDown = true;
					}
				} else {
					if ((noteArray[index] == 40) && (noteArray[index - 1] == -3)) // bass clef mod
					{
						notePositionModifier = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteArray[index] + mod);
						forceStemDown = true;
					}
				}
			}

			int xSpacing = ((xOffset * (number + 1)));
			boolean padded = false;

			boolean space = false;

			for (int i : Constants.spaceNotes) {
				if (i == noteArray[index]) {
					space = true;
					break;
				}
			}

			// True when some other entry differs from this pitch by 1 or 2. An equal pitch has a
			// difference of 0 and does not count.
			boolean valid = false;
			for (int ar = 0; ar < noteArray.length; ar++) {
				if (Math.abs(noteArray[index] - noteArray[ar]) > 0) {
					if (Math.abs(noteArray[index] - noteArray[ar]) < 3) {
						valid = true;
						break;
					}
				}
			}

			// A shifted note moves one head-width left when its stem points down and right
			// otherwise. Shifted notes draw no stem, flag or beam; only the head and marks.
			if (valid) {
				// note on a line while padding lines, or in a space while padding spaces
				if (((!space) && (padLines)) || ((space) && (padSpaces))) {
					padded = true;
					if (((stemDown(noteArray[index])) && (!partOfChord)) || (forceStemDown)) // move left when the stem points down
					{
						xSpacing -= noteSize;
					} else {
						xSpacing += (noteSize);
					}
				}
			}

			// Example: 108 becomes 8 with a dot. Because the array is changed in place, a later
			// drawNote on the same index no longer sees the offset.
			if ((noteDurArray[index] > 99) && (noteDurArray[index] < 199)) // dotted
			{
				noteDurArray[index] = noteDurArray[index] - 100;
				dotted = true;
			}

			// Example: 216 becomes 16 and is marked staccato. A value of exactly 199 matches
			// neither branch and is left unchanged.
			if (noteDurArray[index] > 199) { // staccato
				noteDurArray[index] = noteDurArray[index] - 200;
				staccato = true;

			}

			// Example with offset 4: stemmed notes get round(300 + 18 + 144) + 1 = 463, and a
			// semibreve gets 300 + 144 + 2 = 446, without the head offset.
			if (noteDurArray[index] > 1) {
				this.yOffset = (int) Math.round((lineHeight) + (this.noteHeight * 0.3) + (this.staffSpacing * notePositionModifier) / 2) + 1;
			} else {
				this.yOffset = Math.round((lineHeight) + (this.staffSpacing * notePositionModifier) / 2) + 2;
			}

			oval = new RectF(xSpacing, this.yOffset, noteSize + xSpacing, this.yOffset + noteHeight);

			// The sharp sits one head-width to the left and is larger than a standalone sign.
			// Example: width round(82 * 0.8) = 66, height round(66 * 3.258) = 215. An exact
			// custColour of #00A3CC picks the _blue image.
			if (joinMeAndSharp) { // draw a sharp in front of the note
				int xspacing = xSpacing - Math.round(noteSize);
				int yspacing = this.yOffset - (int) Math.round(1.5 * noteHeight);

				int xmod = (int) Math.round((noteSize * 0.8));

				Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("sharp", "drawable", activity.getPackageName()));
				if (custColour == Color.parseColor("#FFFFFF")) {
					b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("sharp_white", "drawable", activity.getPackageName()));
				} else if (custColour == Color.parseColor("#00A3CC")) {
					b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("sharp_blue", "drawable", activity.getPackageName()));
				}
				Rect rect;
				rect = new Rect(xspacing, yspacing, (xspacing + xmod), yspacing + (int) Math.round((xmod * 3.258)));
				canvas.drawBitmap(b, null, rect, paint);
			}

			// Pivot near the head's left edge: round(8 * 0.3) = 2 pixels right and 18 pixels down
			// in the example. The down stem hangs from this point, and the head is rotated around
			// it.
			int pivotx = xSpacing + (int) Math.round(strokeWidth * 0.3);
			int pivoty = this.yOffset + (int) Math.round(this.noteHeight * 0.3);

			paint.setColor(custColour);
			paint.setStyle(Style.STROKE);
			// round(164 * 0.3) = 49. Flags start this far from the head end of the stem, and a
			// semiquaver's second flag is offset by the same amount.
			int yoffsetthing = (int) Math.round((this.tailHeight * 0.3));

			int mod2 = 0;

			// The next pitch's white-key shift, used only to find where its stem ends when a beam
			// is drawn. Under a flat it is +1; otherwise it is -1.
			if (noteDurArray.length > index + 1) // accidental adjustment for the next note
			{
				if (Constants.blackKeys.contains(noteArray[index + 1])) // Is the next note a black note
				{
					if (parentSharp) {
						mod2 = -1;
					} else if (parentFlat) {
						mod2 = 1;
					} else {
						mod2 = -1;
					}
				}
			}

			// Chord members follow forceStemDown only, because partOfChord masks stemDown.
			if (!padded) {
				if (((stemDown(noteArray[index])) && (!partOfChord)) || (forceStemDown)) // stem is pointing down
				{
					// Down stem from pivoty to pivoty + 164. The flag spans the lower 115 pixels
					// and is round(115 * 0.395) = 45 wide.
					int yBot = pivoty + this.tailHeight;
					int yheight = pivoty + yoffsetthing;
					int xwidth = (int) Math.round((yBot - yheight) * 0.395); // 0.395 is ratio of quaver width to height

					if (noteDurArray[index] > 1) {
						canvas.drawLine(pivotx, pivoty, pivotx, yBot, paint);
					}
					Rect rect;
					switch (noteDurArray[index]) {
					// A beam is drawn when the next entry is a quaver or semiquaver (plain or
					// staccato), is a pitch above 1, also has a down stem, and this note is not
					// yet joined. Beams therefore pair notes two at a time.
					case 8:
						if ((noteDurArray.length > index + 1)
								&& ((noteDurArray[index + 1] == 8) || (noteDurArray[index + 1] == 16) || (noteDurArray[index + 1] == 208) || (noteDurArray[index + 1] == 216))
								&& (noteArray[index + 1] > 1) && (joined[index] == false) && (stemDown(noteArray[index + 1]) == true)) { // if next one is a quaver, calculate position for the next stem to join on
							int notePositionModifierNext = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteArray[index + 1] + mod2);
							if ((noteArray[index + 1] < 40) && (noteArray[index + 1] > 0)) {
								notePositionModifierNext = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteArray[index + 1] + mod2);
							}

							// The next note's stem end is computed with the stemmed-head formula,
							// so it matches what drawNote will compute for it. The next x uses
							// index + 2, the following slot.
							int yOffsetNext = (int) Math.round((lineHeight) + (this.noteHeight * 0.3) + (this.staffSpacing * notePositionModifierNext) / 2) + 1;
							int pivotyNext = yOffsetNext + (int) Math.round(this.noteHeight * 0.3);
							int yBotNext = pivotyNext + tailHeight;

							int xSpacingNext = ((xOffset * (index + 2)));
							int pivotxNext = xSpacingNext + (int) Math.round(strokeWidth * 0.3);

							// The beam is three strokes thick. When the next note is a semiquaver,
							// a stub covering the last third of the beam is added six strokes
							// above its end.
							paint.setStrokeWidth(3 * strokeWidth);
							canvas.drawLine(pivotx, yBot, pivotxNext, yBotNext, paint);
							if (noteDurArray[index + 1] == 16) {
								int xDiff = pivotxNext - pivotx;
								int yDiff = (yBot + (6 * strokeWidth)) - (yBotNext + (6 * strokeWidth));
								int newyBot = yBotNext - (6 * strokeWidth);
								canvas.drawLine(pivotxNext - (xDiff / 3), newyBot + (yDiff / 3), pivotxNext, newyBot, paint);
							}
							paint.setStrokeWidth(strokeWidth);

							// Marking both notes stops this note drawing a flag and stops the next
							// note from starting another beam or drawing its own flag.
							joined[index] = true;
							joined[index + 1] = true;

						}

						if (!(joined[index])) // simple one without join
						{
							Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_upsidedown", "drawable", activity.getPackageName()));
							if (custColour == Color.parseColor("#FFFFFF")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_upsidedown_white", "drawable", activity.getPackageName()));
							} else if (custColour == Color.parseColor("#00A3CC")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_upsidedown_blue", "drawable", activity.getPackageName()));
							}
							rect = new Rect(pivotx, yheight, pivotx + xwidth, yBot);
							canvas.drawBitmap(b, null, rect, paint);
						}
						break;
					// Semiquaver with a down stem. A following semiquaver gets a full second beam
					// six strokes up. A following quaver gets only a stub covering the first
					// third, from this stem.
					case 16:
						if ((noteDurArray.length > index + 1)
								&& ((noteDurArray[index + 1] == 8) || (noteDurArray[index + 1] == 16) || (noteDurArray[index + 1] == 208) || (noteDurArray[index + 1] == 216))
								&& (noteArray[index + 1] > 1) && (joined[index] == false) && (stemDown(noteArray[index + 1]) == true)) { // if next one is a quaver, calculate position for the next stem to join on
							int notePositionModifierNext = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteArray[index + 1] + mod2);
							if ((noteArray[index + 1] < 40) && (noteArray[index + 1] > 0)) {
								notePositionModifierNext = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteArray[index + 1] + mod2);
							}

							int yOffsetNext = (int) Math.round((lineHeight) + (this.noteHeight * 0.3) + (this.staffSpacing * notePositionModifierNext) / 2) + 1;
							int pivotyNext = yOffsetNext + (int) Math.round(this.noteHeight * 0.3);
							int yBotNext = pivotyNext + tailHeight;

							int xSpacingNext = ((xOffset * (index + 2)));
							int pivotxNext = xSpacingNext + (int) Math.round(strokeWidth * 0.3);

							paint.setStrokeWidth(3 * strokeWidth);
							canvas.drawLine(pivotx, yBot, pivotxNext, yBotNext, paint);
							if (noteDurArray[index + 1] == 16) {
								canvas.drawLine(pivotx, yBot - (6 * strokeWidth), pivotxNext, yBotNext - (6 * strokeWidth), paint);
							} else {
								int xDiff = pivotxNext - pivotx;
								int yDiff = (yBot + (6 * strokeWidth)) - (yBotNext + (6 * strokeWidth));
								int newyBot = yBot - (6 * strokeWidth);
								canvas.drawLine(pivotx, newyBot, pivotx + (xDiff / 3), newyBot - (yDiff / 3), paint);
							}
							paint.setStrokeWidth(strokeWidth);

							joined[index] = true;
							joined[index + 1] = true;
						}
						if (!(joined[index])) // simple one without join
						{
							Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_upsidedown", "drawable", activity.getPackageName()));
							if (custColour == Color.parseColor("#FFFFFF")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_upsidedown_white", "drawable", activity.getPackageName()));
							} else if (custColour == Color.parseColor("#00A3CC")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_upsidedown_blue", "drawable", activity.getPackageName()));
							}
							rect = new Rect(pivotx, yheight, pivotx + xwidth, yBot);
							canvas.drawBitmap(b, null, rect, paint);

							// An unjoined semiquaver gets a second flag drawn 49 pixels nearer the
							// head.
							b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_upsidedown", "drawable", activity.getPackageName()));
							if (custColour == Color.parseColor("#FFFFFF")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_upsidedown_white", "drawable", activity.getPackageName()));
							} else if (custColour == Color.parseColor("#00A3CC")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_upsidedown_blue", "drawable", activity.getPackageName()));
							}
							rect = new Rect(pivotx, yheight - yoffsetthing, pivotx + xwidth, yBot - yoffsetthing);
							canvas.drawBitmap(b, null, rect, paint);
						}
						break;
					}
				} else // stem points up or part of a chord
				{
					// Up stem on the head's right edge. Example: xAdjustment = 82 - 2 = 80, so the
					// stem is at xSpacing + 2 + 80 = xSpacing + 82.
					int xAdjustment = noteSize - (int) Math.round(strokeWidth * 0.3);
					int yTop = pivoty - this.tailHeight;
					int yheight = pivoty - yoffsetthing;

					int xspacing = pivotx + xAdjustment; // stem on the right side of the note
					int xwidth = (int) Math.round((yheight - yTop) * 0.395); // 0.395 is ratio of quaver width to height
					if (noteDurArray[index] > 1) {
						canvas.drawLine(xspacing, yTop, xspacing, pivoty, paint);
					}
					Rect rect;
					switch (noteDurArray[index]) {
					case 8:
						// Same beam rule as the down-stem case, except the next note must have an
						// up stem and this entry must be a positive pitch.
						if ((noteDurArray.length > index + 1)
								&& ((noteDurArray[index + 1] == 8) || (noteDurArray[index + 1] == 16) || (noteDurArray[index + 1] == 208) || (noteDurArray[index + 1] == 216))
								&& (noteArray[index + 1] > 1) && (noteArray[index] > 0) && (joined[index] == false) && (stemDown(noteArray[index + 1]) == false)) { // if next note is a quaver, calculate position for the next stem to join
							int notePositionModifierNext = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteArray[index + 1] + mod2);
							if ((noteArray[index + 1] < 40) && (noteArray[index + 1] > 0)) {
								notePositionModifierNext = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteArray[index + 1] + mod2);
							}

							int yOffsetNext = (int) Math.round((lineHeight) + (this.noteHeight * 0.3) + (this.staffSpacing * notePositionModifierNext) / 2) + 1;
							int pivotyNext = yOffsetNext + (int) Math.round(this.noteHeight * 0.3);
							int yTopNext = pivotyNext - this.tailHeight;

							// The next note's stem is found the same way, at slot index + 2 plus
							// the same right-edge adjustment.
							int pivotxNext = (xOffset * (index + 2)) + xAdjustment + (int) Math.round(strokeWidth * 0.3);

							paint.setStrokeWidth(3 * strokeWidth);
							canvas.drawLine(xspacing, yTop, pivotxNext, yTopNext, paint);
							// The stub sits six strokes below the top beam, covering the third
							// nearest the next stem.
							if (noteDurArray[index + 1] == 16) {
								int xDiff = pivotxNext - pivotx;
								int yDiff = (yTop - (6 * strokeWidth)) - (yTopNext - (6 * strokeWidth));
								int newyTop = yTopNext + (6 * strokeWidth);
								canvas.drawLine(pivotxNext - (xDiff / 3), newyTop + (yDiff / 3), pivotxNext, newyTop, paint);
							}
							paint.setStrokeWidth(strokeWidth);

							joined[index] = true;
							joined[index + 1] = true;
						}

						if (!(joined[index])) // simple one without join
						{
							Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail", "drawable", activity.getPackageName()));
							if (custColour == Color.parseColor("#FFFFFF")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_white", "drawable", activity.getPackageName()));
							} else if (custColour == Color.parseColor("#00A3CC")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_blue", "drawable", activity.getPackageName()));
							}
							rect = new Rect(xspacing, yTop, xspacing + xwidth, yheight);
							canvas.drawBitmap(b, null, rect, paint);
						}
						break;
					case 16:
						if ((noteDurArray.length > index + 1)
								&& ((noteDurArray[index + 1] == 8) || (noteDurArray[index + 1] == 16) || (noteDurArray[index + 1] == 208) || (noteDurArray[index + 1] == 216))
								&& (noteArray[index + 1] > 1) && (noteArray[index] > 0) && (joined[index] == false) && (stemDown(noteArray[index + 1]) == false)) { // if next note is a quaver, calculate position for the next stem to join
							int notePositionModifierNext = Constants.whiteKeys.indexOf(56) - Constants.whiteKeys.indexOf(noteArray[index + 1] + mod2);
							if ((noteArray[index + 1] < 40) && (noteArray[index + 1] > 0)) {
								notePositionModifierNext = Constants.whiteKeys.indexOf(35) - Constants.whiteKeys.indexOf(noteArray[index + 1] + mod2);
							}

							int yOffsetNext = (int) Math.round((lineHeight) + (this.noteHeight * 0.3) + (this.staffSpacing * notePositionModifierNext) / 2) + 1;
							int pivotyNext = yOffsetNext + (int) Math.round(this.noteHeight * 0.3);
							int yTopNext = pivotyNext - this.tailHeight;

							int pivotxNext = (xOffset * (index + 2)) + xAdjustment + (int) Math.round(strokeWidth * 0.3);

							paint.setStrokeWidth(3 * strokeWidth);
							canvas.drawLine(xspacing, yTop, pivotxNext, yTopNext, paint);

							// The second beam runs six strokes below the first, either fully to
							// the next stem or as a one-third stub from this one.
							int newyTop = yTop + (6 * strokeWidth);
							if (noteDurArray[index + 1] == 16) {
								canvas.drawLine(xspacing, newyTop, pivotxNext, yTopNext + (6 * strokeWidth), paint);
							} else {
								int xDiff = pivotxNext - pivotx;
								int yDiff = (yTop - (6 * strokeWidth)) - (yTopNext - (6 * strokeWidth));
								canvas.drawLine(xspacing, newyTop, xspacing + (xDiff / 3), newyTop - (yDiff / 3), paint);
							}

							paint.setStrokeWidth(strokeWidth);

							joined[index] = true;
							joined[index + 1] = true;
						}
						if (!(joined[index])) // simple one without join
						{
							Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail", "drawable", activity.getPackageName()));
							if (custColour == Color.parseColor("#FFFFFF")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_white", "drawable", activity.getPackageName()));
							} else if (custColour == Color.parseColor("#00A3CC")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_blue", "drawable", activity.getPackageName()));
							}
							rect = new Rect(xspacing, yTop, xspacing + xwidth, yheight);
							canvas.drawBitmap(b, null, rect, paint);

							b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail", "drawable", activity.getPackageName()));
							if (custColour == Color.parseColor("#FFFFFF")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_white", "drawable", activity.getPackageName()));
							} else if (custColour == Color.parseColor("#00A3CC")) {
								b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("quaver_tail_blue", "drawable", activity.getPackageName()));
							}
							// An unjoined semiquaver gets a second flag drawn 49 pixels lower.
							rect = new Rect(xspacing, yTop + yoffsetthing, xspacing + xwidth, yheight + yoffsetthing);
							canvas.drawBitmap(b, null, rect, paint);
						}

						break;
					}
				}
			}

			// note heads of stemmed notes are drawn tilted around the stem pivot
			if (noteDurArray[index] > 1) {
				// Only stemmed heads are tilted. The save here and the restore below use the same
				// condition, so they stay paired.
				canvas.save();
				canvas.rotate(this.rotateDegrees * -1, pivotx, pivoty);
			}
			paint.setColor(custColour);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);

			canvas.drawOval(oval, paint);

			// Durations 4, 8 and 16 are filled. Duration 3 stays an outline, and 2 and 1 add inner
			// ovals to draw a hollow head.
			if (noteDurArray[index] > 3) {
				paint.setColor(custColour);
				paint.setStyle(Style.FILL);

				canvas.drawOval(oval, paint);
			} else if (noteDurArray[index] == 2) {
				// A minim gets an inner oval inset one stroke top and bottom. A semibreve gets two
				// inner ovals inset one and two strokes at the sides.
				RectF oval2 = new RectF(xSpacing, this.yOffset + strokeWidth, noteSize + xSpacing, this.yOffset + noteHeight - strokeWidth);
				canvas.drawOval(oval2, paint);
			} else if (noteDurArray[index] == 1) {
				RectF oval2 = new RectF(strokeWidth + xSpacing, this.yOffset, noteSize + xSpacing - strokeWidth, this.yOffset + noteHeight);
				canvas.drawOval(oval2, paint);

				oval2 = new RectF(strokeWidth + xSpacing + strokeWidth, this.yOffset, noteSize + xSpacing - strokeWidth - strokeWidth, this.yOffset + noteHeight);
				canvas.drawOval(oval2, paint);

			}
			if (noteDurArray[index] > 1) {
				canvas.restore();
			}

			// Example: dotRad = round(60 * 0.2) = 12, so the dot fills a 24-pixel square starting
			// 12 pixels right of the head and 12 pixels below its top.
			if (dotted) {
				int dotRad = (int) Math.round(noteHeight * 0.2);
				paint.setStyle(Style.FILL);
				RectF augDot = new RectF(noteSize + xSpacing + dotRad, this.yOffset + dotRad, noteSize + xSpacing + (dotRad * 3), this.yOffset + (dotRad * 3));
				canvas.drawOval(augDot, paint);
			}
			if (staccato) {
				int dotRad = (int) Math.round(noteHeight * 0.2);
				paint.setStyle(Style.FILL);

				// The staccato dot goes above a stem-down head and below any other head, using
				// stemDown only, not chord direction.
				if (stemDown(noteArray[index])) {
					RectF augDot = new RectF(((noteSize / 2) + xSpacing) - dotRad, this.yOffset - (dotRad * 5), (noteSize / 2) + xSpacing + dotRad, this.yOffset - (dotRad * 3));
					canvas.drawOval(augDot, paint);
				} else {
					RectF augDot = new RectF(((noteSize / 2) + xSpacing) - dotRad, this.yOffset + noteHeight + (dotRad * 3), (noteSize / 2) + xSpacing + dotRad, this.yOffset + noteHeight + dotRad
							);
					canvas.drawOval(augDot, paint);
				}
			}

			// Ledger lines are drawn about 1.6 heads wide, from 0.3 head left of the head to 1.3
			// right. Example below the staff: y = 660, 732 and 804; above it: 228 and 156.
			if ((noteArray[index] > 0) && (noteArray[index] < 89)) // ledger lines
			{
				int lineLeftOffset = (int) Math.round(xSpacing - (noteSize * 0.3));
				int lineRightOffset = (int) Math.round(xSpacing + (noteSize * 1.3));

				// In grouped mode, pitch 40 after a bass clef gets one line above the staff.
				// Otherwise pitches 40 and 18 get one line below.
				if (noteArrayArray != null) // grouped notes
				{
					if ((number > 0) && (noteArray[index] == 40) && (noteArrayArray[number - 1][0] == -3)) {
						int yDisplacement = staffSpacing * -1 + lineHeight;
						canvas.drawLine(lineLeftOffset, yDisplacement, lineRightOffset, yDisplacement, paint);
					} else if ((noteArray[index] == 40) || (noteArray[index] == 18)) {
						int yDisplacement = staffSpacing * 5 + lineHeight;
						canvas.drawLine(lineLeftOffset, yDisplacement, lineRightOffset, yDisplacement, paint);

					}
				} else // single notes
				{
					// In flat mode, 40, 41 and anything under 21 get one line below; under 17 adds
					// a second, and under 14 a third.
					if ((noteArray[index] == 40) || (noteArray[index] == 41) || (noteArray[index] < 21)) {
						int yDisplacement = staffSpacing * 5 + lineHeight;
						canvas.drawLine(lineLeftOffset, yDisplacement, lineRightOffset, yDisplacement, paint);
						if (noteArray[index] < 17) {
							yDisplacement = staffSpacing * 6 + lineHeight;
							canvas.drawLine(lineLeftOffset, yDisplacement, lineRightOffset, yDisplacement, paint);

							if (noteArray[index] < 14) {
								yDisplacement = staffSpacing * 7 + lineHeight;
								canvas.drawLine(lineLeftOffset, yDisplacement, lineRightOffset, yDisplacement, paint);
							}
						}
					}
				}

				// Pitches above 59 get one line above the staff, and above 63 a second. This
				// applies in both modes.
				if (noteArray[index] > 59) {
					int yDisplacement = staffSpacing * -1 + lineHeight;
					canvas.drawLine(lineLeftOffset, yDisplacement, lineRightOffset, yDisplacement, paint);
					if (noteArray[index] > 63) {
						yDisplacement = staffSpacing * -2 + lineHeight;
						canvas.drawLine(lineLeftOffset, yDisplacement, lineRightOffset, yDisplacement, paint);
					}
				}
			} else if (noteArray[index] == -4) // rest
			{
				String restName = "rest_";
				int height = 0, width = 0, ystart = 0;
				int xStart = (xOffset * (index + 1));
				Rect rect;
				int halfLineHeight = Math.round(staffSpacing / 2);
				switch (noteDurArray[index]) {
				case 1:
					restName += "semibreve";
					width = halfLineHeight * 2;
					height = halfLineHeight;
					ystart = lineHeight + staffSpacing;
					break;
				case 2:
					restName += "minim";
					width = halfLineHeight * 2;
					height = halfLineHeight;
					ystart = lineHeight + staffSpacing + halfLineHeight;
					break;
				case 4:
					restName += "crochet";
					height = staffSpacing * 3;
					width = (int) Math.round((height) * 0.35106); // width to height ratio of the crotchet rest
					ystart = lineHeight + halfLineHeight;
					break;
				case 8:
					restName += "quaver";
					height = staffSpacing * 2;
					width = (int) Math.round((height) * 0.6); // width to height ratio of the quaver rest
					ystart = lineHeight + staffSpacing;
					break;
				case 16:
					restName += "semiquaver";
					height = staffSpacing * 3;
					width = (int) Math.round((height) * 0.5167); // width to height ratio of the semiquaver rest
					ystart = lineHeight + staffSpacing;
					break;
				}
				rect = new Rect(xStart, ystart, xStart + width, ystart + height);
				if (noteDurArray[index] < 3) // semibreve and minim rests are drawn as filled rectangles
				{
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(rect, paint);
				} else {
					Bitmap b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(restName, "drawable", activity.getPackageName()));
					if (customColor == Color.parseColor("#FFFFFF")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(restName + "_white", "drawable", activity.getPackageName()));
					} else if (custColour == Color.parseColor("#00A3CC")) {
						b = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(restName + "_blue", "drawable", activity.getPackageName()));
					}
					canvas.drawBitmap(b, null, rect, paint);
				}
			}
		} catch (Exception ex) {
			// The failure is reported to the user as a short toast; the rest of that note is not
			// drawn.
			Toast.makeText(activity, ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Redraws the entry at index in colour over the current bitmap, reinstalls the background and
	 * records the index. Only pitches 1 to 99 and rests (-4) are accepted; anything else is
	 * ignored and not recorded. The bitmap is not cleared, and joined flags from the first pass
	 * still apply, so a beamed note is redrawn without a new beam or flag.
	 */
	public void highlightNote(int index, int colour) {
		if ((noteArray[index] > 0 && noteArray[index] < 100) || noteArray[index] == -4) {
			drawNote(index, colour, -1);
			drawNote2();
			// No constructor creates the list; only the show calls and this line do.
			if (highlightedNotes == null) {
				highlightedNotes = new ArrayList<Integer>();
			}
			highlightedNotes.add(index);
		}
	}

	/**
	 * Returns the field itself, so the caller sees later highlights and can change the list.
	 */
	public ArrayList<Integer> getHighlightedNotes() {
		return highlightedNotes;
	}

	/**
	 * The pitch array as passed to the last flat constructor or show call.
	 */
	public int[] getNoteArray() {
		return OnoteArray;
	}

	/**
	 * Durations as passed, still carrying the +100 dotted and +200 staccato encodings that
	 * drawNote strips from noteDurArray.
	 */
	public int[] getNoteDurArray() {
		return OnoteDurArray;
	}

	/**
	 * Releases the bitmap and references. After this the object cannot draw again, because
	 * activity and relativeLayout are null. The view lets go of the bitmap first, as a view
	 * drawing a recycled bitmap throws.
	 */
	public void clear() {
		if (relativeLayout != null)
			hide();

		if (canvas != null) {
			try {
				// Detaches the canvas from the bitmap before it is recycled. Any exception from
				// the call is ignored so cleanup continues.
				canvas.setBitmap(null);
			} catch (Exception ex) {

			}
			canvas = null;
		}
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		activity = null;
		relativeLayout = null;
		paint = null;

		// Only asks the runtime to collect garbage; collection is not guaranteed to happen here.
		System.gc();

	}
}
