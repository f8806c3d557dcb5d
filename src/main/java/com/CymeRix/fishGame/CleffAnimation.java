/*
 * Slides the clef image vertically with an anticipate-overshoot curve. A downward move ends with a
 * bounce and pins the image at its end. An upward move ends by toggling FishGame.inTreble,
 * swapping in the other clef image and size just above the top edge, and chaining a new instance
 * that drops it onto the staff. One upward animation thus switches between treble and bass clefs.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.CymeRix.sightread.R;

public class CleffAnimation extends Animation implements Animation.AnimationListener {
	/**
	 * Speed in pixels per millisecond: a 290 px drop lasts 725 ms.
	 */
	private static final float cleffSpeed = 0.4f;
	private float mStart;
	private float mEnd;
	private ImageView mCleffImageView;
	private Activity mActivity;
	private int mCleffXPos;

	public CleffAnimation(float fromY, float toY, ImageView cleffImageView,
			Activity activity, int CleffXPos) {
		mStart = fromY;
		mEnd = toY;
		mCleffImageView = cleffImageView;
		mActivity = activity;
		mCleffXPos = CleffXPos;
		setInterpolator(new AnticipateOvershootInterpolator());
		float duration = Math.abs(mEnd - mStart) / cleffSpeed;
		setDuration((long) duration);
		setAnimationListener(this);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// shift the matrix vertically
		float yOffset = ((mEnd - mStart) * interpolatedTime);
		t.getMatrix().postTranslate(0, yOffset);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// A larger end value means the clef moved down onto the staff.
		if (mEnd > mStart) {
			Animation bounceAnimation = AnimationUtils.loadAnimation(
					mActivity, R.anim.bounce_animation);
			mCleffImageView.setAnimation(bounceAnimation);

			// Pins the image at its x position and end y so it stays put after the animation.
			LayoutParams celffParams = new LayoutParams(
					mCleffImageView.getWidth(), mCleffImageView.getHeight());
			mCleffImageView.setLayoutParams(celffParams);
			celffParams.setMargins(mCleffXPos, (int) mEnd, 0, 0);
		} else {
			if (FishGame.inTreble) {
				FishGame.inTreble = false;
				LayoutParams celffParams = new LayoutParams(
						FishGame.bassWidth, FishGame.bassHeight);
				// A negative top margin equal to the image height places the new clef just off the
				// top edge, ready to drop in.
				celffParams.setMargins(mCleffXPos, FishGame.bassHeight * -1, 0,
						0);
				mCleffImageView.setLayoutParams(celffParams);
				// Looks the drawable up by name at runtime; getIdentifier returns 0 when no such
				// resource exists.
				int imageID = mActivity
						.getResources()
						.getIdentifier(
								"fish_bass_cleff",
								"drawable",
								mActivity.getPackageName());
				mCleffImageView.setImageResource(imageID);
				// Lands at topStaffPadding less 7% of the bass height: height 100 and padding 50
				// give a drop from -100 to 43.
				CleffAnimation newAnimation = new CleffAnimation(FishGame.bassHeight * -1,
						FishGame.topStaffPadding - Math.round(FishGame.bassHeight * 0.07),
						mCleffImageView, mActivity, mCleffXPos);
				mCleffImageView.setAnimation(newAnimation);
			} else {
				FishGame.inTreble = true;
				LayoutParams celffParams = new LayoutParams(
						FishGame.trebleWidth, FishGame.trebleHeight);
				celffParams.setMargins(mCleffXPos, FishGame.trebleHeight * -1,
						0, 0);
				mCleffImageView.setLayoutParams(celffParams);
				int imageID = mActivity
						.getResources()
						.getIdentifier(
								"fish_treble_cleff",
								"drawable",
								mActivity.getPackageName());
				mCleffImageView.setImageResource(imageID);
				// The treble clef lands 20% of its height above the padding: height 300 and
				// padding 50 give a drop from -300 to -10.
				CleffAnimation newAnimation = new CleffAnimation(FishGame.trebleHeight * -1,
						FishGame.topStaffPadding
								- (int)Math
										.round((0.20*FishGame.trebleHeight)), mCleffImageView,
						mActivity, mCleffXPos);
				mCleffImageView.setAnimation(newAnimation);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
