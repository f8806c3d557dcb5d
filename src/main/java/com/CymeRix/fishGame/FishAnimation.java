/*
 * Moves the player fish vertically from one y position to another as a view animation, tilting it
 * on the way. It then makes the move permanent by writing the end position into the layout
 * margins. FishGame.playerMoving is raised when the move starts, and FishGame.playerMoving is
 * lowered in onAnimationEnd only when its condition holds, which is also when the idle animation
 * is set.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class FishAnimation extends Animation implements Animation.AnimationListener {
    private float mStart;
    private float mEnd;
    private RelativeLayout mFishLayout;
    private Activity mActivity;
    private int mfishXPos;
    private float mFishSpeed;

    public FishAnimation(float fromY, float toY, RelativeLayout fishLayout, Activity activity, int fishXPos, float fishSpeed) {

        mStart = fromY;
        mEnd = toY;

        mFishLayout = fishLayout;
        mActivity = activity;
        mfishXPos = fishXPos;
        mFishSpeed = fishSpeed;

        setInterpolator(new AccelerateDecelerateInterpolator());
        // Duration in ms is distance over speed, so 300 px at speed 0.5 runs 600 ms; equal start
        // and end give zero.
        float duration = Math.abs(mEnd-mStart)/mFishSpeed;
        setDuration((long)duration);

        setAnimationListener(this);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if(mEnd > mStart){
            // The tilt rises to 20 degrees at the halfway point and falls back to 0, e.g. 40 *
            // 0.25 = 10 and 40 * (1 - 0.75) = 10; it pivots at the left edge's vertical middle and
            // its sign follows the direction.
            float rotation = 40 * interpolatedTime;
            if (interpolatedTime > 0.5){
                rotation = 40 * (1 - interpolatedTime);
            }
            t.getMatrix().postRotate(rotation, 0, mFishLayout.getHeight() / 2 );

        }else if (mStart > mEnd) {
            float rotation = -40 * interpolatedTime;
            if (interpolatedTime > 0.5){
                rotation = -40 * (1 - interpolatedTime);
            }
            t.getMatrix().postRotate(rotation, 0, mFishLayout.getHeight() / 2 );
        }

        float yOffset = (mEnd-mStart) * interpolatedTime;
        t.getMatrix().postTranslate(0, yOffset);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        FishGame.playerMoving = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The animation's matrix only changes drawing, not layout, so the end y becomes the top
        // margin here to keep the fish where it stopped.
        RelativeLayout.LayoutParams fishParams = new RelativeLayout.LayoutParams(mFishLayout.getWidth(), mFishLayout.getHeight());
        fishParams.setMargins(mfishXPos, (int)mEnd, 0, 0);

        mFishLayout.setLayoutParams(fishParams);

        if (FishGame.gameInProgress || FishGame.squidHealth == 0) {

            FishGame.playerMoving = false;
            mFishLayout.clearAnimation();

            FishIdleAnimation bla = new FishIdleAnimation(-25f, 25f, 20, mFishLayout, mActivity);
            mFishLayout.setAnimation(bla);
            FishGame.setHealth(0, 1);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
