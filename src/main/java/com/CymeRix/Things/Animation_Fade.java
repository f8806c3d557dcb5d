/*
 * Fades a view's alpha in a straight line from one value to another over a given time. The view
 * keeps the final alpha after the animation ends.
 */
package com.CymeRix.Things;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class Animation_Fade extends Animation implements Animation.AnimationListener {
	private int mDuration;
	private float mFromAlpha;
	private float mToAlpha;

	public Animation_Fade(int duration, float fromAlpha, float toAlpha) {

		mDuration = duration;
		mFromAlpha = fromAlpha;
		mToAlpha = toAlpha;

		setInterpolator(new LinearInterpolator());

		//keep the final alpha once finished
		setFillAfter(true);  

		setDuration(duration);
		setAnimationListener(this);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		// Linear blend of the two alphas; for example, fading 1 to 0 gives 0.75 at a quarter of
		// the way through.
		t.setAlpha(mFromAlpha + ((mToAlpha - mFromAlpha) * interpolatedTime));

	}


	@Override
	public void onAnimationEnd(Animation arg0) {

	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}
}
