package com.CymeRix.Things;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One turn of a coin about its vertical axis: edge-on at the start and end of each pass, so the
 * caller can swap the face on every repeat without it being seen.
 */
public class AnimationFlip extends Animation {
	private float centreX;

	public AnimationFlip(View fromView, View toView, int frontImage, int backImage) {
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centreX = width / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The width factor sin(pi * t) is 0 at t = 0 and 1 and full at t = 0.5. Scaling about
		// centreX makes the coin narrow toward its middle.
		t.getMatrix().setScale((float) Math.sin(Math.PI * interpolatedTime), 1f, centreX, 0f);
	}
}
