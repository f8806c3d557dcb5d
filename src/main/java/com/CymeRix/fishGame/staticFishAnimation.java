/*
 * Moves an enemy layout horizontally past the fish and removes the view when the run ends. Ink
 * enemies grow in from a point near middlePoint during the first tenth of their progress and move
 * on an accelerating curve, while others travel at a steady rate. A collision is tested only when
 * topRock is set, using FishGame's static fish position, and hasHit keeps FishGame.EnemyHit to one
 * call per run.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class staticFishAnimation extends Animation implements Animation.AnimationListener {

	private float mfishSpeed;
	private int middlePoint;
	private float mStart;
	private float mEnd;

	private int mfishYPos;

	private RelativeLayout mLayout;
	private Activity mActivity;
	
	private boolean hasHit;
	private boolean topRock;
	private boolean mInk;

	public staticFishAnimation(float fromX, float toX, RelativeLayout fishLayout, Activity activity, int fishYPos, float speed, boolean top, boolean ink, int middle) {
		this.mfishSpeed = speed;
		this.mStart = fromX;
		this.mEnd = toX;
		this.mLayout = fishLayout;
		this.mActivity = activity;
		this.mfishYPos = fishYPos;
		this.hasHit = false;
		this.topRock = top;
		this.mInk = ink;
		this.middlePoint = middle;
		
		if (mInk)
			setInterpolator(new AccelerateInterpolator());
		else
			setInterpolator(new LinearInterpolator());

		float distance = Math.abs(mEnd - mStart);
		float duration = distance / mfishSpeed;
		
		// Ink enemies take 1.5 times as long: 300 px at speed 0.3 lasts 1000 ms, or 1500 ms with
		// ink.
		if (mInk)
			duration = (Math.abs(mEnd-mStart)/(mfishSpeed/1.5f));

		setDuration((long) duration);
		setAnimationListener(this);
	}

	@Override
	public void applyTransformation(float intTime, Transformation t) {	
		// For ink the incoming time is already squared by AccelerateInterpolator, so squaring
		// again moves it by the fourth power of elapsed time.
		float interpolatedTime = (mInk) ? intTime*intTime : intTime;	
		super.applyTransformation(interpolatedTime, t);
		
		float moveX = ((mEnd - mStart) * interpolatedTime);
		t.getMatrix().postTranslate(moveX, 0);
		
		if (mInk && interpolatedTime<=.1)
		{
			// Scale rises from 0 to 1 as progress goes from 0 to 0.1, while the vertical offset
			// factor falls from 1 to 0, sliding the view centre from middlePoint onto its own row.
			float scale = interpolatedTime*10f;
			
			if (topRock)
			{
				t.getMatrix().postScale(scale, scale, Math.round(mLayout.getWidth()/2), middlePoint+(mLayout.getWidth()/10));
				t.getMatrix().postTranslate(0, (int) Math.round((middlePoint-(mLayout.getHeight()/2+mLayout.getTop())) * ((.1-(interpolatedTime*1.0f))*10)));
			}
			else
			{
				t.getMatrix().postScale(scale, scale, Math.round(mLayout.getWidth()/2), middlePoint-(mLayout.getWidth()/10));
				t.getMatrix().postTranslate(0, (int) Math.round((middlePoint-(mLayout.getHeight()/2+mLayout.getTop())) * ((.1-(interpolatedTime*1.0f))*10)));
			}
		}
		
		if (!hasHit)
		{
			if (topRock)
			{
				final float xPos = mStart + moveX;
				
				final int fishLips = !mInk ? Math.round(FishGame.fishXPos + FishGame.fishLayout.getWidth()) : (int) Math.round(FishGame.fishXPos + FishGame.fishLayout.getWidth()*.8);

				if ((xPos <= fishLips && xPos > fishLips-mLayout.getWidth()))
				{
					FishGame.movesForCombo = 0;

					final int fishTop = FishGame.fishLayout.getTop() + Math.round(FishGame.fishHeightAddition/2);

					// A hit is scored only when the fish centre is 2 px or more from mfishYPos;
					// movesForCombo is reset whenever the enemy is in the window.
					if (fishTop >= (mfishYPos+2) || fishTop <= (mfishYPos-2))
					{
						hasHit = true;
						
						if (mInk)
							FishGame.EnemyHit(mLayout, 4);
						else
							FishGame.EnemyHit(mLayout, 3);
					}
				}
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		FishGame.destroyView(mLayout);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}

}
