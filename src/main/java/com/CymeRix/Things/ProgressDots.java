/*
 * Builds a centred row of square progress markers along the bottom of a layout, one per level,
 * each holding an image that is later set to a tick or a cross. show() must run first, because it
 * fills the view and image arrays that update, hide and lower read. update() shrinks the marker
 * for a finished level, marks its result, and grows the next marker. All fields are static, so a
 * new instance replaces the state of the previous one.
 */
package com.CymeRix.Things;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.CymeRix.sightread.R;

public class ProgressDots  {
	private static Activity activity = null;
	private static RelativeLayout relativeLayout;
	private static RelativeLayout[] relativeLayouts;
	private static int levels;
	private static boolean bottomPadding;
	private static int screenWidth;
	private static int screenHeight;

	private static ImageView[] images;
	 
	 /**
	  * Markers are sized as if 20 fit across the screen unless there are more levels than that.
	  */
	 private static final int iconsPerLine = 20;
 
	public ProgressDots(Activity act, int count, RelativeLayout rl, boolean addPadding) {
		  activity = act;
		  levels = count;
		  relativeLayout = rl;
		  // This array holds nulls until show() replaces it with filled views.
		  relativeLayouts = new RelativeLayout[count];
		  bottomPadding = addPadding;
		  
		  DisplayMetrics metrics = new DisplayMetrics();	
		  act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		  screenWidth = metrics.widthPixels;
		  screenHeight = metrics.heightPixels;
	}
	
	public void show() {	
		relativeLayouts = new RelativeLayout[levels];
		images = new ImageView[levels];
		
		int buttonSize = screenWidth / iconsPerLine;
		int margin;
		
		if (levels > iconsPerLine) {
			buttonSize = screenWidth / levels;
		} 
		
		// A quarter of each cell goes to margins, an eighth on each side; for example, a 1080 px
		// screen gives 54 px cells, margins of 7 and 40 px markers.
		margin = (int) Math.round((buttonSize * 0.125));
		buttonSize = buttonSize - (margin*2);
		
		// Half of the unused width goes before the first marker to centre the row; 10 levels on
		// 1080 px leave (1080-540)/2 = 270.
		int leftover = (screenWidth - ((buttonSize + (margin*2)) * levels)) / 2;
		
		for (int i = 0; i < levels; i++) {
			final RelativeLayout rl = new RelativeLayout(activity);
			// Ids start at 100 so each later marker can place itself to the right of the previous
			// id, i+99.
			rl.setId(i+100);
			rl.setBackgroundResource(R.drawable.button_plain);
			RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
			
			if (bottomPadding) {
				// Padding adds 35% of the screen height to the bottom margin, raising the row.
				rl_params.setMargins(margin, 0, margin, (margin*2)+(Math.round((float)screenHeight * 0.35f)));
			} else {
				rl_params.setMargins(margin, 0, margin, (margin*2));
			}

			if (i >= 1) {
				rl_params.addRule(RelativeLayout.RIGHT_OF,(i + 99));
			} else {
				if (bottomPadding) {
					// Only the first marker carries the centring offset; the rest follow it
					// through RIGHT_OF.
					rl_params.setMargins((margin + leftover), 0, margin, (margin*2)+(Math.round((float)screenHeight * 0.35f)));
				} else {
					rl_params.setMargins((margin + leftover), 0, margin, (margin*2));
				}
				
				rl_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
			}
			relativeLayout.addView(rl, rl_params);
			relativeLayouts[i] = rl;
			ImageView cross = new ImageView(activity);
		 	RelativeLayout.LayoutParams ii_params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		 	ii_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		 	ii_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		 	rl.addView(cross, ii_params);
		 	images[i] = cross;
		 }
		
		// The first marker is grown straight away as the current level.
		final RelativeLayout rl = relativeLayouts[0];
		Animation growAnimation = AnimationUtils.loadAnimation(activity, R.anim.small_zoom_in);
		rl.clearAnimation();
		rl.startAnimation(growAnimation);
		rl.bringToFront();
	 }
	
	public void update(int num, int type) {
		// The check stops num from indexing past the arrays; type 1 shows a cross and any other
		// value a tick.
		if (num < levels) {
			//Animate out
			final RelativeLayout rlOld = relativeLayouts[num];
	    	Animation shrinkAnimation = AnimationUtils.loadAnimation(activity, R.anim.small_zoom_out);
	    	rlOld.clearAnimation();
	    	rlOld.startAnimation(shrinkAnimation);
	    	
	    	ImageView icon = images[num];
	    	if (type == 1) {
	    		 icon.setImageResource(R.drawable.progress_cross);
	    	} else {
		    	 icon.setImageResource(R.drawable.progress_tick);
	    	}
		}
		// The last level has no next marker to grow.
		if (num < levels-1) {
			//Animate in
			final RelativeLayout rl = relativeLayouts[num+1];
	    	Animation growAnimation = AnimationUtils.loadAnimation(activity, R.anim.small_zoom_in);
	    	rl.clearAnimation();
	    	rl.startAnimation(growAnimation);
	    	rl.bringToFront();
		}
    }

	public void hide() {
		for (int i=0;i<levels;i++) {
			relativeLayouts[i].clearAnimation();
			relativeLayouts[i].setVisibility(View.INVISIBLE);
		}
	}

	public void lower() {
		int delay = 50;
		for (RelativeLayout r : relativeLayouts) {
			// Each marker starts one of its own heights below its place and ends 35% of the
			// parent's height lower, and fillAfter keeps it there.
			TranslateAnimation anim = new TranslateAnimation( TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f, 
	                TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_PARENT, 0.35f );
			anim.setFillAfter( true );
		    anim.setDuration(750l);
		    anim.setStartOffset(delay);
		    anim.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.bounce_interpolator));
			r.clearAnimation();
		    r.setAnimation(anim);
		    // Staggers the starts by 50 ms per marker, giving 50, 100, 150 ms and so on.
		    delay+= 50;
		}
	}
}
