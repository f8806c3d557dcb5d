/*
 * Slides a bubble layout in a straight line from its start to its end point, sometimes spinning
 * it, and lets the fish catch it on the way. Each frame adds the linear offset, reads the fish
 * position from FishGame's static fields, may swap the puff drawable, and on a catch re-anchors
 * the bubble and passes it to FishGame.bubbleMoveMid. When the slide ends, mPos decides whether
 * the bubble is pinned and reported through FishGame.squidHit or removed.
 */
package com.CymeRix.fishGame;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.CymeRix.sightread.R;

import java.util.Random;

public class ReturnBubbleAnimation extends Animation implements Animation.AnimationListener {

	private float mfishSpeed;
	private int middlePoint;

	private float mStartX;
	private float mEndX;

	private float mStartY;
	private float mEndY;

	private RelativeLayout mbubbleLayout;

	private int mPos;

	public ReturnBubbleAnimation(float fromX, float toX, float fromY,
			float toY, RelativeLayout bubbleLayout, float speed, int pos) {
		this.mfishSpeed = speed;
		this.mStartX = fromX;
		this.mEndX = toX;
		this.mStartY = fromY;
		this.mEndY = toY;
		this.mbubbleLayout = bubbleLayout;
		this.mPos = pos;
		setInterpolator(new LinearInterpolator());

		// Duration depends only on horizontal distance, so speed is pixels per millisecond: going
		// from 0 to 400 at speed 0.5 takes 800 ms, whatever the vertical span.
		float distance = Math.abs(toX - fromX);
		float duration = distance / mfishSpeed;

		setDuration((long) duration);
		setAnimationListener(this);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		// Only mPos 2 and 3 spin, in degrees about the transform origin: 2 sweeps from 0 to 100,
		// and 3 from 100 to 250.
		if (mPos == 2)
			t.getMatrix().postRotate(100 * interpolatedTime);
		else if (mPos == 3)
			t.getMatrix().postRotate(100 + (150 * interpolatedTime));

		float moveX = ((mEndX - mStartX) * interpolatedTime);
		float moveY = ((mEndY - mStartY) * interpolatedTime);

		t.getMatrix().postTranslate(moveX, moveY);

		// Collision Calculations
		final float xPos = mStartX + moveX;

		final int fishLips;
		fishLips = Math.round(FishGame.fishXPos + FishGame.fishLayout.getWidth());

		// nextInt(3) returns 2 in one case of three, so the puff swap and the catch test run on
		// about a third of frames.
		if ((new Random()).nextInt(3)>1) {
			// The tag must hold a drawable id as text; puffs 1 and 2 swap with each other, as do 3
			// and 4, and any other tag is left alone.
			switch (Integer.parseInt(mbubbleLayout.getTag().toString())) {
			case R.drawable.fish_puff_1:
				mbubbleLayout.setBackgroundResource(R.drawable.fish_puff_2);
				mbubbleLayout.setTag(R.drawable.fish_puff_2);
				break;
			case R.drawable.fish_puff_2:
				mbubbleLayout.setBackgroundResource(R.drawable.fish_puff_1);
				mbubbleLayout.setTag(R.drawable.fish_puff_1);
				break;
			case R.drawable.fish_puff_3:
				mbubbleLayout.setBackgroundResource(R.drawable.fish_puff_4);
				mbubbleLayout.setTag(R.drawable.fish_puff_4);
				break;
			case R.drawable.fish_puff_4:
				mbubbleLayout.setBackgroundResource(R.drawable.fish_puff_3);
				mbubbleLayout.setTag(R.drawable.fish_puff_3);
				break;
			}

			// The catch window ends at the fish's front edge and reaches back two thirds of its
			// width: with fishXPos 100 and width 60, xPos must lie in (120, 160].
			if (xPos <= fishLips
					&& xPos > (fishLips - Math.round(FishGame.fishLayout
							.getWidth() / 1.5))) {
				final int fishTop;
				fishTop = FishGame.fishLayout.getTop()
						+ Math.round(FishGame.fishHeightAddition / 2);

				// The fish centre must also be within 2 px of the bubble's end row.
				if (fishTop >= (mEndY - 2) && fishTop <= (mEndY + 2)) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							mbubbleLayout.getWidth(), (int) Math
									.round(mbubbleLayout.getHeight() * 1.55814));
					params.setMargins((int) xPos, (int) mEndY, 0, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

					mbubbleLayout.setLayoutParams(params);

					mbubbleLayout.setBackgroundResource(R.drawable.fish_puff_3);
					mbubbleLayout.setTag(R.drawable.fish_puff_3);

					FishGame.bubbleMoveMid(mbubbleLayout);
				}
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		if (mPos == 2) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mbubbleLayout.getWidth(), mbubbleLayout.getHeight());
			params.setMargins((int) mEndX, (int) mEndY, 0, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			mbubbleLayout.setLayoutParams(params);

			FishGame.squidHit(mbubbleLayout);
		} else if (mPos == 3) {
			FishGame.destroyView(mbubbleLayout);
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}

}
