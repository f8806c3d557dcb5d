/*
 * Gives a fish layout an idle sway. Each one-second pass, repeated forever in reverse, turns the
 * layout about the Y axis between two angles, while a camera nudges it down and in depth and a
 * small tilt rises and falls. It also swaps the layout's background by resource name: the normal
 * fish image during a pass, and sometimes a blink image when a pass ends.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import java.util.Random;

public class FishIdleAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private final RelativeLayout mfishLayout;
    private Camera mCamera;
    private final Activity mActivity;

    public FishIdleAnimation(float fromDegrees, float toDegrees,
            float depthZ, RelativeLayout fishLayout, Activity activity) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        // The center is read from the layout's size at construction time using integer division,
        // so a 101 px width gives 50 and an unmeasured layout gives 0.
        mCenterX = Math.round(fishLayout.getWidth()/2);
        mCenterY = Math.round(fishLayout.getHeight()/2);
        mDepthZ = depthZ;
        mfishLayout=fishLayout;
        mActivity=activity;
        setDuration(1000);
        setRepeatCount(Animation.INFINITE);
        setRepeatMode(Animation.REVERSE);
    }
    
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = mFromDegrees;
        float degrees = fromDegrees + ( mToDegrees - fromDegrees ) * interpolatedTime;
        
        final float centerX = mCenterX;
        final float centerY = mCenterY;
        final Camera camera = mCamera;
        
        // t*(1-t) is 0 at both ends and peaks at 0.25 mid-pass, so the drop reaches 5 units and
        // the depth reaches a quarter of mDepthZ.
        final float easedTime = interpolatedTime * ( 1.0f - interpolatedTime );
        final Matrix matrix = t.getMatrix();
        
        camera.save();
        camera.translate(0, 20*easedTime, mDepthZ*easedTime);
        camera.rotateY( degrees );
        camera.getMatrix( matrix );
        camera.restore();

        // The tilt in degrees about the origin is -2 at both ends and rises to 0.5 at mid-pass.
        if(interpolatedTime<.5f)
        	matrix.postRotate(5*(interpolatedTime)-2, 0, 0);
        else
        	matrix.postRotate(5*(1.0f-interpolatedTime)-2, 0, 0);
        
        // Pre- and post-translating by the center moves the pivot of the whole transform from the
        // origin to the layout's middle.
        matrix.preTranslate( -centerX, -centerY );
        matrix.postTranslate( centerX, centerY );
        
        if(interpolatedTime==1.0f)
        {
        	Random rand = new Random();
        	// nextInt(10)>5 holds for 6 to 9, so a blink shows at 4 in 10 pass ends. The normal
        	// image returns once interpolatedTime passes 0.1.
        	if(rand.nextInt(10)>5)
        	{
        		int imageID = mActivity.getResources().getIdentifier("fish_player_blink", "drawable", mActivity.getPackageName());
        		mfishLayout.setBackgroundResource(imageID);
        	}
        }
        else if(interpolatedTime>.1 && interpolatedTime<1.0f)
        {
        	int imageID = mActivity.getResources().getIdentifier("fish_player", "drawable", mActivity.getPackageName());
    		mfishLayout.setBackgroundResource(imageID);
        }
    }
}
