/*
 * Moves a food item horizontally at a fixed speed and checks on every frame whether the player
 * fish has reached it. A catch needs the food inside the front part of the fish and the fish's top
 * within 2 px of the food's row; the food is then pinned in place and its animation cleared. Each
 * frame also sets the food's colour from FishGame.comboMultiplyer and may flip it to a second
 * image. The view tag remembers which drawable is showing, and when the animation ends the food
 * view is passed to FishGame.FoodMoveEnd.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.CymeRix.sightread.R;

import java.util.Random;

public class FishFoodAnimation extends Animation implements Animation.AnimationListener {
    private float mfishSpeed;
    private float mStart;
    private float mEnd;
    private RelativeLayout mFishLayout;
    private Activity mActivity;
    private int mfishYPos;

    public FishFoodAnimation(float fromX, float toX, RelativeLayout fishLayout, Activity activity, int fishYPos,float speed) {
        mfishSpeed = speed;
        mStart = fromX;
        mEnd = toX;
        mFishLayout = fishLayout;
        mActivity = activity;
        mfishYPos = fishYPos;

        setInterpolator(new LinearInterpolator());
        // Duration in ms is distance over speed; a 600 px run at speed 0.3 lasts 2000 ms.
        float duration = Math.abs(mEnd-mStart)/mfishSpeed;
        setDuration((long)duration);

        setAnimationListener(this);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        float xOffset = (mEnd-mStart) * interpolatedTime;
        t.getMatrix().postTranslate(xOffset, 0);

        // Current left edge of the food, start plus the distance travelled so far.
        float xPos = mStart+xOffset;
        int fishLips = Math.round(FishGame.fishXPos + FishGame.fishLayout.getWidth());

        // The catch zone is the front two thirds of the player fish: with a width of 90 px and
        // fishXPos 100, fishLips is 190, so xPos must be above 130 and at most 190.
        if (xPos <= fishLips && xPos> fishLips - Math.round((FishGame.fishLayout.getWidth() / 1.5))) {
            // The player's top is offset by half of FishGame.fishHeightAddition, then compared to
            // the food's row with 2 px allowed either way.
            int playerTop = FishGame.fishLayout.getTop() + Math.round(FishGame.fishHeightAddition / 2);
            if (playerTop >= mfishYPos - 2 && playerTop <= mfishYPos + 2) {

                // Writes the current position into the margins so the food stays where it was
                // caught once the animation is cleared.
                RelativeLayout.LayoutParams fishParams = new RelativeLayout.LayoutParams(mFishLayout.getWidth(), mFishLayout.getHeight());

                fishParams.setMargins((int) xPos, mfishYPos, 0, 0);
                fishParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mFishLayout.setLayoutParams(fishParams);

                mFishLayout.clearAnimation();
            }
        }

        // Colour steps up every two combo levels: 0 to 2 give the b images, 3-4 c, 5-6 g, 7-8 y,
        // 9-10 r, and any other value falls back to b. The tag is set alongside each image so the
        // flip below can read which drawable is showing.
        switch (FishGame.comboMultiplyer) {
            case 0:
            case 1:
            case 2:
                mFishLayout.setBackgroundResource(R.drawable.fish_food_b1);
                mFishLayout.setTag(R.drawable.fish_food_b1);
                break;
            case 3:
            case 4:
                mFishLayout.setBackgroundResource(R.drawable.fish_food_c1);
                mFishLayout.setTag(R.drawable.fish_food_c1);
                break;
            case 5:
            case 6:
                mFishLayout.setBackgroundResource(R.drawable.fish_food_g1);
                mFishLayout.setTag(R.drawable.fish_food_g1);
                break;
            case 7:
            case 8:
                mFishLayout.setBackgroundResource(R.drawable.fish_food_y1);
                mFishLayout.setTag(R.drawable.fish_food_y1);
                break;
            case 9:
            case 10:
                mFishLayout.setBackgroundResource(R.drawable.fish_food_r1);
                mFishLayout.setTag(R.drawable.fish_food_r1);
                break;
            default:
                mFishLayout.setBackgroundResource(R.drawable.fish_food_b1);
                mFishLayout.setTag(R.drawable.fish_food_b1);
                break;
        }

        // animate the food
        if (new Random().nextInt(3) > 1) {
            // The tag holds the Integer drawable id set just above, so its string form parses back
            // to that id.
            switch (Integer.parseInt(mFishLayout.getTag().toString())) {
                case R.drawable.fish_food_b1:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_b2);
                    mFishLayout.setTag(R.drawable.fish_food_b2);
                    break;
                case R.drawable.fish_food_b2:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_b1);
                    mFishLayout.setTag(R.drawable.fish_food_b1);
                    break;
                case R.drawable.fish_food_c1:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_c2);
                    mFishLayout.setTag(R.drawable.fish_food_c2);
                    break;
                case R.drawable.fish_food_c2:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_c1);
                    mFishLayout.setTag(R.drawable.fish_food_c1);
                    break;
                case R.drawable.fish_food_g1:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_g2);
                    mFishLayout.setTag(R.drawable.fish_food_g2);
                    break;
                case R.drawable.fish_food_g2:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_g1);
                    mFishLayout.setTag(R.drawable.fish_food_g1);
                    break;
                case R.drawable.fish_food_r1:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_r2);
                    mFishLayout.setTag(R.drawable.fish_food_r2);
                    break;
                case R.drawable.fish_food_r2:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_r1);
                    mFishLayout.setTag(R.drawable.fish_food_r1);
                    break;
                case R.drawable.fish_food_y1:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_y2);
                    mFishLayout.setTag(R.drawable.fish_food_y2);
                    break;
                case R.drawable.fish_food_y2:
                    mFishLayout.setBackgroundResource(R.drawable.fish_food_y1);
                    mFishLayout.setTag(R.drawable.fish_food_y1);
                    break;

            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        FishGame.FoodMoveEnd(mFishLayout);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
