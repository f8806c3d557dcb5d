/*
 * Rocks a view back and forth by up to 5 degrees around a pivot, forever, reversing on every
 * repeat, with each pass taking a random 1100 to 1399 ms.
 */
package com.CymeRix.fishGame;

import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Random;

public class SquidAnimation extends Animation implements Animation.AnimationListener{
	/**
	 * The pivot is static, so all instances share it and the latest constructor call moves the
	 * pivot of every running squid.
	 */
	private static double mYRot;
	private static double mXRot;

	public SquidAnimation(double xRot, double yRot) {
		mXRot = xRot;
		mYRot = yRot;

		setRepeatCount(Animation.INFINITE);
	    setRepeatMode(Animation.REVERSE);
	    setInterpolator(new AccelerateDecelerateInterpolator());
	    setDuration(new Random().nextInt(300) + 1100);
	    setAnimationListener(this);
	}
	
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      final Matrix matrix = t.getMatrix();
      matrix.postRotate(interpolatedTime * -5, (int) Math.round(mXRot), (int) Math.round(mYRot));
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
