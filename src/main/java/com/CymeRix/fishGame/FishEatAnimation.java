/*
 * Plays a 350 ms bite on the player fish. The fish pulls back with a closed mouth, swaps to an
 * open-mouth drawable while lunging forward and tilting, swings down, then closes and tilts back.
 * FishGame.playerMoving is set at start and cleared both in the last phase and at the end, and the
 * fish is handed back to an idle animation when the bite finishes.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class FishEatAnimation extends Animation implements Animation.AnimationListener {

    private final RelativeLayout mfishLayout;
    private final Activity mActivity;

    public FishEatAnimation(RelativeLayout fishLayout, Activity activity) {
        mfishLayout = fishLayout;
        mActivity = activity;

        setDuration(350); // in ms
        setInterpolator(new AccelerateInterpolator());

        setAnimationListener(this);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // Phase boundaries as fractions of the 350 ms duration, at 50, 100, 150 and 250 ms; for
        // example 50 / 350 = 0.14286.
        final float posFifty = 0.14286f;
        final float posOneHundred = 0.28571f;
        final float posOneFifty = 0.42857f;
        final float posTwoFifty = (0.71429f);

        float halfWidth = mfishLayout.getWidth()* 0.5f;
        float halfHeight = mfishLayout.getHeight()* 0.5f;

        if (interpolatedTime <= posFifty) {
            // closed mouth, pull back
            int imageID = mActivity.getResources().getIdentifier("fish_player", "drawable", mActivity.getPackageName());
            mfishLayout.setBackgroundResource(imageID);

            // Slides left by up to half the width, reaching -width/2 at 50 ms, which is where the
            // next phase picks up.
            matrix.postTranslate((mfishLayout.getWidth()/-2) * (interpolatedTime / posFifty), 0);

        } else if (interpolatedTime <= posOneFifty) {
            // "mouth"
            int imageID = mActivity.getResources().getIdentifier("fish_player_mouth", "drawable", mActivity.getPackageName());
            mfishLayout.setBackgroundResource(imageID);

            // rotate "bite"
            matrix.postRotate((-25 * ((interpolatedTime - posOneFifty) / posOneHundred)) - 25, halfWidth, halfHeight);

            // move forward again
            matrix.postTranslate( (mfishLayout.getWidth()/2f) * ((interpolatedTime - posOneFifty) / posOneHundred), 0);

        } else if (interpolatedTime <= posTwoFifty) {
            // rotate down
            matrix.postRotate((50 * ((interpolatedTime - posOneFifty) / posOneHundred)) + -25, halfWidth, halfHeight);

        } else  if (interpolatedTime <= 1f) {
            FishGame.playerMoving = false;

            // closed mouth
            int imageID = mActivity.getResources().getIdentifier("fish_player", "drawable", mActivity.getPackageName());
            mfishLayout.setBackgroundResource(imageID);

            //rotate up
            matrix.postRotate((-25 * ((interpolatedTime - posTwoFifty) / posOneHundred) ) + 25, halfWidth , halfHeight);

        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        FishGame.playerMoving =true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        FishGame.playerMoving =false;

        FishIdleAnimation bla = new FishIdleAnimation(-25f, 25f, 20, mfishLayout, mActivity);
        mfishLayout.setAnimation(bla);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
