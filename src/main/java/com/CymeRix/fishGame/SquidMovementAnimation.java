/*
 * Moves a squid layout from its start to its end point with ease-in and ease-out, then writes the
 * end point as real layout margins and attaches the bounce animation. The transform only shifts
 * how the view is drawn, so onAnimationEnd must set the margins or the view would return to its
 * old place.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.CymeRix.sightread.R;

public class SquidMovementAnimation extends Animation implements
		Animation.AnimationListener {
	/**
	 * All fields are static: building a second instance overwrites the coordinates, layout and
	 * activity that one already running reads.
	 */
	private static Activity mActivity;
	private static RelativeLayout mSquidRelativeLayout;

	private static float mXStart;
	private static float mXEnd;

	private static float mYStart;
	private static float mYEnd;

	public SquidMovementAnimation(float xStart, float xEnd, float yStart,
			float yEnd, RelativeLayout squidRelativeLayout, Activity activity,
			int duration) {
		mXStart = xStart;
		mXEnd = xEnd;
		mYStart = yStart;
		mYEnd = yEnd;
		mSquidRelativeLayout = squidRelativeLayout;
		mActivity = activity;

		setInterpolator(new AccelerateDecelerateInterpolator());
		setDuration(duration);
		setAnimationListener(this);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final Matrix matrix = t.getMatrix();
		float moveX = ((mXEnd - mXStart) * interpolatedTime);
		float moveY = ((mYEnd - mYStart) * interpolatedTime);

		matrix.postTranslate(moveX, moveY);
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mSquidRelativeLayout.getWidth(),
				mSquidRelativeLayout.getHeight());
		params.setMargins(Math.round(mXEnd), Math.round(mYEnd), 0, 0);
		mSquidRelativeLayout.setLayoutParams(params);

		// loadAnimation is static; the instance is only used to make the call.
		AnimationUtils animFactory = new AnimationUtils();
		Animation bounce = animFactory.loadAnimation(mActivity,
				R.anim.bounce_animation);

		mSquidRelativeLayout.setAnimation(bounce);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}

}
