/*
 * Animates a mole layout shrinking toward its centre while it rises by its own height in the first
 * half of the run, then hides the layout when the run ends. The animation is its own listener, so
 * callers only need to start it.
 */
package com.CymeRix.MoleGame;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class AnimationFly extends Animation implements Animation.AnimationListener {
	private RelativeLayout moleLayout;
	private int distance;
	private float finalScale;
	


	public AnimationFly(RelativeLayout mole, int dist) {
		moleLayout = mole;
		distance = dist;
		
		// A larger distance gives a longer run and a smaller starting scale. Any value other than
		// 1 to 4 falls to 1000 ms and 0.8.
		switch (distance) {
			case 1:
				setDuration(2000);
				finalScale = 0.6f;
				break;
			case 2:
				setDuration(3000);
				finalScale = 0.4f;
				break;
			case 3:
				setDuration(3500);
				finalScale = 0.2f;
				break;
			case 4:
				setDuration(4000);
				finalScale = 0.0f;
				break;
			default:
				setDuration(1000);
				finalScale = 0.8f;
				break;
		}
		setAnimationListener(this);
		setInterpolator(new DecelerateInterpolator());

	}
	
	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// finalScale is the scale at time 0, and it falls to 0 at the end. Example: finalScale 0.4
		// at interpolatedTime 0.5 gives 0.2.
		float scale = (1 - interpolatedTime) * finalScale;
		t.getMatrix().postScale(scale,scale, moleLayout.getWidth()/2, moleLayout.getHeight()/2);
		 
		// The rise reaches the full layout height at the halfway point. After that, no translation
		// is applied, so the view draws at its resting place.
		if (interpolatedTime <= 0.5) {
			t.getMatrix().postTranslate(0,(float)moleLayout.getHeight() * -1 * interpolatedTime * 2);
		} else {
			t.getMatrix().postTranslate(0,0);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		moleLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

}
