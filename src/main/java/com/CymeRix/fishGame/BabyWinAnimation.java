/*
 * Swims a baby fish layout from a start point to an end point with an accelerate-decelerate curve,
 * mirroring it when it travels left and randomly swapping between its two frames. When a leg ends,
 * the layout is moved by margins to the end point and a new instance is attached toward a random
 * point in the top half of the screen. Each leg therefore starts the next, so the fish wanders for
 * as long as the layout keeps its animation.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.CymeRix.sightread.R;

import java.util.Random;

public class BabyWinAnimation extends Animation implements Animation.AnimationListener {
	private float mXStart;
	private float mXEnd;
	private float mYStart;
	private float mYEnd;
	private float mFishSpeed;
	private RelativeLayout mFishLayout;
	private Activity mActivity;
	private boolean mBoy;

	public BabyWinAnimation(float fromX, float toX, float fromY, float toY, float fishSpeed, RelativeLayout fishLayout, Activity activity, boolean boy) {
		mXStart = fromX;
		mXEnd = toX;
		mYStart = fromY;
		mYEnd = toY;
		mFishSpeed = fishSpeed;
		mFishLayout = fishLayout;
		mBoy = boy;
		mActivity = activity;
		setInterpolator(new AccelerateDecelerateInterpolator());
		// Duration is straight-line distance over speed: from (0,0) to (300,400) the distance is
		// 500, and a speed of 0.5 px per ms gives 1000 ms.
		int xDist = Math.round(Math.abs(mXEnd - mXStart));
		int yDist = Math.round(Math.abs(mYEnd - mYStart));
		int dist = (int) Math.round(Math.sqrt(xDist * xDist + yDist * yDist));
		float duration = (float) Math.abs(dist) / mFishSpeed;
		setDuration((long) duration);
		setAnimationListener(this);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		Random rnd = new Random();
		// Roughly one frame in three swaps the image; the tag must hold the current drawable id as
		// a numeric string, or parseInt throws.
		if (rnd.nextInt(3) == 2) {
			switch (Integer.parseInt(mFishLayout.getTag().toString())) {
			case R.drawable.fish_baby_girl1:
				mFishLayout.setBackgroundResource(R.drawable.fish_baby_girl2);
				mFishLayout.setTag(R.drawable.fish_baby_girl2);
				break;
			case R.drawable.fish_baby_girl2:
				mFishLayout.setBackgroundResource(R.drawable.fish_baby_girl1);
				mFishLayout.setTag(R.drawable.fish_baby_girl1);
				break;
			case R.drawable.fish_baby_boy1:
				mFishLayout.setBackgroundResource(R.drawable.fish_baby_boy2);
				mFishLayout.setTag(R.drawable.fish_baby_boy2);
				break;
			case R.drawable.fish_baby_boy2:
				mFishLayout.setBackgroundResource(R.drawable.fish_baby_boy1);
				mFishLayout.setTag(R.drawable.fish_baby_boy1);
				break;
			default:
				break;
			}
		}

		// Moving right keeps the normal scale; moving left mirrors the image about half the
		// layout's width.
		if (mXStart < mXEnd) {
			t.getMatrix().setScale(1.0f, 1.0f);
		} else {
			t.getMatrix().postScale(-1.0f, 1.0f, (float) mFishLayout.getWidth() / 2, 0.5f);
		}
		// and translate...
		float xOffset = ((mXEnd - mXStart) * interpolatedTime);
		float yOffset = ((mYEnd - mYStart) * interpolatedTime);
		// and finally, concatenate...
		t.getMatrix().postTranslate(xOffset, yOffset);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// We've reached the end - fix the layout and begin again
		LayoutParams babyParams = new LayoutParams(mFishLayout.getWidth(), mFishLayout.getHeight());
		// Pins the layout at the end point, so the next leg starts from where this one stopped.
		babyParams.setMargins(Math.round(mXEnd), Math.round(mYEnd), 0, 0);
		mFishLayout.setLayoutParams(babyParams);

		// set a new random end point and start animation again
		Random rnd = new Random();
		// Bounds keep the fish on screen: x in [0, screenWidth minus width) and y in the top half
		// minus its height, e.g. 1920 minus 200 gives 0 to 1719; nextInt throws if a bound is not
		// positive.
		int randomX = rnd.nextInt(FishGame.screenWidth - mFishLayout.getWidth());
		int randomY = rnd.nextInt(Math.round(FishGame.screenHeight / 2) - mFishLayout.getHeight());
		// The new leg starts at this leg's end and reuses the same speed, layout, activity and boy
		// flag.
		BabyWinAnimation baby1Animation = new BabyWinAnimation(mXEnd, randomX, mYEnd, randomY, mFishSpeed, mFishLayout, mActivity, mBoy);
		mFishLayout.setAnimation(baby1Animation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}
