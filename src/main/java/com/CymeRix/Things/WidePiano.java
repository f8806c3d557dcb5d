package com.CymeRix.Things;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.sightread.R;

public class WidePiano {

	private Activity activity;
	private int screenHeight;
	private int screenWidth;
	private RelativeLayout baseRelativeLayout;
	private RelativeLayout[] keyLayouts;
	private final TextView textView;
	private boolean inTreble;
	private boolean pianoMoving;
	private boolean pianoEnabled;
	private int keyWidth;
	private int blackKeyWidth;
	private int keyHeight;
	private int numOfKeys = 12;
	private int totalKeys = numOfKeys * 4;
	private int showNoteNames; //0: don't show names, 1: show only C notes, 2: show note names;
	private boolean[] keyDown;
	private Point p1;
	private Point p2;
	private final String[] keyNames = {"F","G","A","B","C","D","E","F","G","A","B","C","D","E","F","G","A","B","C","D","E","F","G"};
	
	public WidePiano(Activity activity, RelativeLayout baseRelativeLayout, TextView textView, int showNoteNames){
		
		this.activity = activity;
		
		this.baseRelativeLayout = baseRelativeLayout;
		
		this.textView = textView;
		
		this.showNoteNames = showNoteNames;
		
		// Get information about device
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        
        // Initialize variables
        pianoEnabled = true;
        pianoMoving = false;
        inTreble = true;
        
        makePiano();
        
	}
	
	/**
	 * Enable the Piano
	 * @param abled
	 */
	public void setEnabled(boolean abled){
		pianoEnabled = abled;
	}
	
	/**
	 * Returns true if the piano is enabled and not moving
	 * @return
	 */
	public boolean getEnabled(){
		// Input is refused while the piano slides between clef positions, even when it is enabled.
		return pianoEnabled && !pianoMoving;
	}
	
	/**
	 * If true, makes the piano keys visible, otherwise invisible
	 * @param visible
	 */
	public void setVisibility(boolean visible){
		// Go through the key layouts
		for (RelativeLayout l : keyLayouts){
			if (l != null){
				if (visible)
					l.setVisibility(View.VISIBLE);
				else
					l.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Returns true if the piano is currently in Treble clef
	 * @return
	 */
	public boolean getClef(){
		return inTreble;
	}
	
	/**
	 * Returns a boolean whether or not the piano is in treble clef
	 * @return
	 */
	public boolean isTreble(){
		return inTreble;
	}
	
	/**
	 * Returns the height of the keys
	 * @return
	 */
	public float getKeyHeight(){
		return (float)keyHeight;
	}
	
	/**
     * Creates the keys programmatically
     */
	private void makePiano(){
    	
		keyLayouts = new RelativeLayout[totalKeys];
    	
		// Determine size of each key
		keyWidth = Math.round(screenWidth / numOfKeys) + 1;
		// This local hides the blackKeyWidth field, so the field stays zero.
		int blackKeyWidth = (int)Math.round(keyWidth * 0.7); // Black keys are 70% the width of white
		keyHeight = Math.round(screenHeight * 0.35f); // Make it take up 35% of the screen
		
		// Set the params for the whole key set
		FrameLayout.LayoutParams baseTrebleParams = new FrameLayout.LayoutParams(screenWidth * 2,keyHeight + 5);
		baseTrebleParams.gravity = Gravity.BOTTOM;
		// The base is twice the screen wide; a left margin of -screenWidth + keyWidth shows the
		// right half plus one key, which is the treble position. A zero margin shows the left half
		// for bass.
		baseTrebleParams.setMargins(-1 * screenWidth + keyWidth, 0, 0, 5);
		baseRelativeLayout.setLayoutParams(baseTrebleParams);
		
		// Create keys
		for (int i = 0; i < totalKeys; i++){
			
			// Create the key layout
			RelativeLayout kb = new RelativeLayout(activity);
			// Ids are the negated array index so keyPress can recover the index with getId() * -1;
			// key 0 gets id 0.
			kb.setId(i*-1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth,keyHeight);

			// Put it in it's correct position
			int keyNum;

			// Indices 0 to 22 are the 23 white keys laid left to right; indices 23 to 47 are black
			// keys, with some skipped.
			if (i < (numOfKeys * 2) - 1){ // if not a Black key
				
				// White keys are looked up starting at offset 12 in Constants.whiteKeys, so that
				// list must hold at least 35 entries.
				keyNum = Constants.whiteKeys.get(i+12);
				
				// Set the background
				kb.setBackgroundResource(R.drawable.button_white_key);
				
				// Set margins
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				if (i > 0){
					params.setMargins(keyWidth*i, 0, 0, 5);
				}else{
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.setMargins(0, 0, 0, 5);
				}
			}else{ // If a key IS black
				
				// Skip the positions that have no black key
				switch(i){
					// Indices 23, 27, 30, 34, 37, 41 and 44 are gaps with no black key, so the
					// loop index itself is bumped past them; those slots of keyLayouts stay null,
					// which is why every loop over keyLayouts checks for null.
					case 23: i++; break;
					case 27: i++; break;
					case 30: i++; break;
					case 34: i++; break;
					case 37: i++; break;
					case 41: i++; break;
					case 44: i++; break;
				}
				
				// The id is set again because i may have just been advanced past a gap, so the id
				// must match the slot the key is stored in.
				kb.setId(i*-1);
				
				// Set the background
				kb.setBackgroundResource(R.drawable.button_black_key);
				
				// Resize height and width
				params = new RelativeLayout.LayoutParams(blackKeyWidth,(int)Math.round(screenHeight * 0.2));
				
				// Set margins
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// Black key positions are counted from the middle of the array: index 24
				// (totalKeys/2) lands one key width in, centred on the line between the first two
				// white keys, and each later index moves one white key width to the right.
				params.setMargins(keyWidth-(blackKeyWidth/2) + (i - (totalKeys/2))*keyWidth, 5, 0, 0);
				
				// Set variable keynum
				keyNum = Constants.blackKeys.get(i-19);
				// Example: index 28 follows one more skipped gap than 24 to 26, so it reads
				// blackKeys.get(11) instead of get(12).
				switch (i){
					case 24: case 25: case 26: keyNum = Constants.blackKeys.get(i-16); break;
					case 28: case 29: keyNum = Constants.blackKeys.get(i-17); break;
					case 31: case 32: case 33: keyNum = Constants.blackKeys.get(i-18); break;
					case 35: case 36: keyNum = Constants.blackKeys.get(i-19); break;
					case 38: case 39: case 40: keyNum = Constants.blackKeys.get(i-20); break;
					case 42: case 43: keyNum = Constants.blackKeys.get(i-21); break;
					case 45: case 46: keyNum = Constants.blackKeys.get(i-22); break;
				}
			}
			
			// Set the tag to store keyNum
			kb.setTag(keyNum);
			
			// Show the note number on touch, clear it on release or when dragged away
			kb.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// The press point is recorded so that ACTION_MOVE can measure how far the
					// finger has travelled since the press.
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						p1 = new Point((int)event.getX(), (int)event.getY());
						keyPress(v);
					}
					
					if (event.getAction() == MotionEvent.ACTION_UP)
						textView.setText("");
					
					if (event.getAction() == MotionEvent.ACTION_MOVE){
						p2 = new Point((int)event.getX(), (int)event.getY());
						double xSquared = Math.pow((double)(p1.x - p2.x),2);
						double ySquared = Math.pow((double)(p1.y - p2.y),2);
						double distance = Math.sqrt(xSquared+ySquared);
						// If the finger drifts more than 10 pixels from where it came down, the
						// note text is cleared, the same as on release.
						if (distance > 10)
							textView.setText("");
					}
					
					// The event is always consumed, so the key gets the move and up events that
					// follow the down.
					return true;
				}
			});
			baseRelativeLayout.addView(kb,params);
			
			int fontSize = blackKeyWidth/2;
			
			if (showNoteNames == 1){ // If showing only C's
				// Index 11 is the white key labelled "C" near the middle of the keyNames array.
				if (i == 11){
					TextView Ctext = new TextView(activity);
					Ctext.setText("C");
					Ctext.setGravity(Gravity.CENTER_HORIZONTAL);
					Ctext.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
					RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					txtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					txtParams.setMargins(0, 0, 0, 5);
					kb.addView(Ctext,txtParams);
				}
			}else if (showNoteNames == 2 && i < (numOfKeys * 2) - 1){ // If showing all notes and a white key
				TextView Ctext = new TextView(activity);
				Ctext.setText(keyNames[i]);
				Ctext.setTextColor(Color.BLACK);
				Ctext.setGravity(Gravity.CENTER_HORIZONTAL);
				Ctext.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
				RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				txtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				txtParams.setMargins(0, 0, 0, 5);
				kb.addView(Ctext,txtParams);
			}
			
			keyLayouts[i] = kb;
		}   	
    }
	
    /**
     * Animates the pressed key and shows its note number
     * @param v
     */
    private void keyPress(View v){
    	if (!pianoMoving && pianoEnabled){
    		Animation keyPressAnimation = AnimationUtils.loadAnimation(activity, R.anim.key_press_down_up_animation);
    		
    		v.clearAnimation();
    		v.setAnimation(keyPressAnimation);
    		
    		int i = v.getId() * -1;
    		
    		// Set keyNum to note number in the tag
        	int keyNum = 40;
        	try {
        		keyNum = Integer.parseInt(v.getTag().toString());
        	} catch (Exception e) {}
        	
        	textView.setText(""+keyNum);
    	}else if ("Piano".equals(activity.getSharedPreferences("UserPrefs",Context.MODE_PRIVATE).getString("PianoMode",null))){
    		Toast.makeText(activity, "Piano mode is set to real piano", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Moves the whole piano to the correct position depending on G or F cleff
     */
	public void cleffChange(){
    	// A final copy is needed so the anonymous listener can use the layout.
    	final RelativeLayout fBaseRelativeLayout = baseRelativeLayout;
    	if (inTreble){
    		// The clef flag flips as soon as the animation starts, but getEnabled() stays false
    		// until the animation ends.
    		inTreble = false;
    		// move keyboard to F
    		Animation pianoAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_move_left);
			pianoAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					pianoMoving = true;				
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					pianoMoving = false;
					// Make the final position of whole piano set correctly after animation
					fBaseRelativeLayout.clearAnimation();
					FrameLayout.LayoutParams baseTrebleParams = new FrameLayout.LayoutParams(screenWidth * 2,keyHeight + 5);
					baseTrebleParams.gravity = Gravity.BOTTOM;
					baseTrebleParams.setMargins(0, 0, 0, 5);
					fBaseRelativeLayout.setLayoutParams(baseTrebleParams);
				}
			});
			baseRelativeLayout.clearAnimation();
			baseRelativeLayout.setAnimation(pianoAnimation);
		}else{
			inTreble = true;
			// move keyboard to G
			Animation pianoAnimation = AnimationUtils.loadAnimation(activity,R.anim.piano_move_right);
			pianoAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					pianoMoving = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					pianoMoving = false;
					// Make the final position of whole piano set correctly after animation
					fBaseRelativeLayout.clearAnimation();
					FrameLayout.LayoutParams baseTrebleParams = new FrameLayout.LayoutParams(screenWidth * 2,keyHeight + 5);
					baseTrebleParams.gravity = Gravity.BOTTOM;
					baseTrebleParams.setMargins(-1 * screenWidth + keyWidth, 0, 0, 5);
					fBaseRelativeLayout.setLayoutParams(baseTrebleParams);
				}
			});
			baseRelativeLayout.clearAnimation();
			baseRelativeLayout.setAnimation(pianoAnimation);			
		}
    }
    
    /**
     * Instantly moves the piano depending on what clef level it's in
     */
	public void instantCleffChange(){
    	final RelativeLayout fBaseRelativeLayout = baseRelativeLayout;
    	if (inTreble){
    		// move keyboard to F
    		Animation pianoAnimation = AnimationUtils.loadAnimation(activity, R.anim.piano_move_left);
    		// A duration of 1 ms makes the move happen almost at once, while still running the
    		// same end-of-animation listener that sets the final layout.
    		pianoAnimation.setDuration(1);
			pianoAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					pianoMoving = true;				
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					pianoMoving = false;
					// Unlike cleffChange, the clef flag here only changes once the animation has
					// ended.
					inTreble = false;
					// Make the final position of whole piano set correctly after animation
					fBaseRelativeLayout.clearAnimation();
					FrameLayout.LayoutParams baseTrebleParams = new FrameLayout.LayoutParams(screenWidth * 2,keyHeight + 5);
					baseTrebleParams.gravity = Gravity.BOTTOM;
					baseTrebleParams.setMargins(0, 0, 0, 5);
					fBaseRelativeLayout.setLayoutParams(baseTrebleParams);
				}
			});
			baseRelativeLayout.clearAnimation();
			baseRelativeLayout.setAnimation(pianoAnimation);
		}else{
			// move keyboard to G
			Animation pianoAnimation = AnimationUtils.loadAnimation(activity,R.anim.piano_move_right);
			pianoAnimation.setDuration(1);
			pianoAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					pianoMoving = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					pianoMoving = false;
					inTreble = true;
					// Make the final position of whole piano set correctly after animation
					fBaseRelativeLayout.clearAnimation();
					FrameLayout.LayoutParams baseTrebleParams = new FrameLayout.LayoutParams(screenWidth * 2,keyHeight + 5);
					baseTrebleParams.gravity = Gravity.BOTTOM;
					baseTrebleParams.setMargins(-1 * screenWidth + keyWidth, 0, 0, 5);
					fBaseRelativeLayout.setLayoutParams(baseTrebleParams);
				}
			});
			baseRelativeLayout.clearAnimation();
			baseRelativeLayout.setAnimation(pianoAnimation);			
		}
    }
    
    /**
     * Highlights a key
     * @param note
     */
	public void HighlightKey(int note){
    	for (RelativeLayout layout : keyLayouts){
			int keyNum = -1;
			try {
        		// Null slots are not skipped here: a null layout throws inside the try, so keyNum
        		// stays -1 and the loop carries on.
        		keyNum = Integer.parseInt(layout.getTag().toString());
        	} catch (Exception e) {}
			if (keyNum == note)
				layout.setBackgroundResource(R.drawable.button_key_highlight);
		}
    }
    
    /**
     * Highlights a key to be green or red
     * @param note
     */
	public void HighlightKey(int note,boolean correct){
    	for (RelativeLayout layout : keyLayouts){
			int keyNum = -1;
			try {
        		keyNum = Integer.parseInt(layout.getTag().toString());
        	} catch (Exception e) {}
			if (keyNum == note)
				if (correct){
					layout.setBackgroundResource(R.drawable.button_key_highlight_green);
				}else{
					layout.setBackgroundResource(R.drawable.button_key_highlight_red);
				}
		}
    }
    
    /**
     * Removes highlights from all keys
     */
	public void RemoveHighlights(){
    	for (int i = 0; i < totalKeys; i++){
    		if (keyLayouts[i] != null){
    			// The key colour is taken from the array index, using the same white/black split
    			// as makePiano.
    			if (i < (numOfKeys * 2) - 1){ // if not a Black key
    				keyLayouts[i].setBackgroundResource(R.drawable.button_white_key);
    			}else{
    				keyLayouts[i].setBackgroundResource(R.drawable.button_black_key);
    			} 
    		}
    	}
    }
}
