/*
 * Carries a fish layout in a hop over two thirds of the span from fromX to toX during a ten-second
 * eased run. It slides a third, rises by its own height, travels another third while raised, drops
 * back and then holds. Each phase maps interpolatedTime to a 0-to-1 progress and adds the
 * resulting offsets to the transformation matrix.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class FishWinAnimation extends Animation implements Animation.AnimationListener
{

	private float mXStart,mXEnd,mFishSpeed;
	private RelativeLayout mFishLayout;
	private Activity mActivity;

	public FishWinAnimation(float fromX, float toX,float fishSpeed, RelativeLayout FishLayout) 
	{
		mXStart=fromX;
		mXEnd=toX;
		mFishSpeed=fishSpeed;
		mFishLayout=FishLayout;

		setInterpolator(new AccelerateDecelerateInterpolator());
		setDuration((long)(10000));
		setAnimationListener(this);

	}


	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		float startX=0,startY=0,endX=0,endY=0;
		
		if(interpolatedTime<.20)
		{
			// For a distance of 300, at time 0.1 the progress is 0.5 and the fish is 50 px along.
			startX=interpolatedTime*5;
			endX=(mXEnd-mXStart)/3*startX;//out of 3rd
			endY=0f;
		}
		else if(interpolatedTime<.25)
		{
			startX=(interpolatedTime-.20f)*20;
			endX=(mXEnd-mXStart)/3;
			// Negative Y moves up; at time 0.225 the fish is halfway up its own height.
			endY=(mFishLayout.getHeight()*-1)*startX;
		}
		else if(interpolatedTime<.55)
		{
			startX=(interpolatedTime-.25f)*3.3333333f;
			endY=(mFishLayout.getHeight()*-1);
			// From 0.25 to 0.55, X goes from 100 to 200 for a distance of 300 while the fish stays
			// at full height.
			endX=((mXEnd-mXStart)/3)*startX+((mXEnd-mXStart)/3);
		}
		else if(interpolatedTime<.65)
		{
			startX=(interpolatedTime-.55f)*10;
			endX=((mXEnd-mXStart)/3)+((mXEnd-mXStart)/3);
			// From 0.55 to 0.65 the fish sinks from its full height back to 0 while X stays at two
			// thirds of the distance.
			endY=(mFishLayout.getHeight()*-1)*(1-startX);
		}
		else if(interpolatedTime<=1F)
		{
			startX=(interpolatedTime-.65f)*2.857143f;
			// The final phase holds the fish at the position it reached.
			endX=((mXEnd-mXStart)/3)+((mXEnd-mXStart)/3);
			endY=0f;
		}

		t.getMatrix().postTranslate(endX,endY);

	}


	@Override
	public void onAnimationEnd(Animation animation) {

	}


	@Override
	public void onAnimationRepeat(Animation anim) {

	}


	@Override
	public void onAnimationStart(Animation anim) {

	}

}
