/*
 * Slides a piano layout horizontally and keeps FishGame.pianoMoving true while the slide runs. At
 * the end the final x is written as a left margin, bottom-aligned with a 5 px bottom margin, so
 * the parent must accept FrameLayout parameters.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class pianoAnimation extends Animation implements Animation.AnimationListener {

	private static final float pianoSpeed = .05f;
	private float mStart;
	private float mEnd;

	private RelativeLayout mPianoLayout;
	private Activity mActivity;

	public pianoAnimation(float fromX, float toX, RelativeLayout pianoLayout, Activity activity) {
		this.mStart = fromX;
		this.mEnd = toX;
		this.mPianoLayout = pianoLayout;
		this.mActivity = activity;
		setInterpolator(new AccelerateDecelerateInterpolator());

		float distance = Math.abs(mEnd - mStart);
		// pianoSpeed is pixels per millisecond, so a 100 px move lasts 2000 ms, and equal start
		// and end give a zero-length animation.
		float duration = distance / pianoSpeed;
		setDuration((long) duration);
		setAnimationListener(this);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		float moveX = ((mEnd - mStart) * interpolatedTime);
		t.getMatrix().postTranslate(moveX, 0);
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		FishGame.pianoMoving = false;
		
		FrameLayout.LayoutParams fishParams = new FrameLayout.LayoutParams(
				mPianoLayout.getWidth(), mPianoLayout.getHeight());
		fishParams.gravity = Gravity.BOTTOM;
		fishParams.setMargins((int) mEnd, 0, 0, 5);
		mPianoLayout.setLayoutParams(fishParams);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		FishGame.pianoMoving = true;
	}

}
