/*
 * Swims an enemy shark layout in a straight line along x at a fixed speed and removes it through
 * FishGame.destroyView when the run ends. Each frame checks for a hit on the player fish: its x
 * window is derived from FishGame.fishXPos and the player layout width, and its row must match
 * exactly. The first hit shows the bite frame and calls FishGame.EnemyHit once. About one frame in
 * three also flips between swim and bite frames depending on whether a hit has happened and the
 * shark still overlaps the player.
 */
package com.CymeRix.fishGame;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.CymeRix.sightread.R;

import java.util.Random;

public class EnemyFishAnimation extends Animation implements Animation.AnimationListener {
	private float mfishSpeed;
	private float mStart;
	private float mEnd;
	private RelativeLayout mFishLayout;
	private Activity mActivity;
	private int mfishYPos;
	/**
	 * Set on the first hit and never cleared, so EnemyHit fires at most once per shark.
	 */
	private boolean hasHit;

	public EnemyFishAnimation(float fromX, float toX, RelativeLayout fishLayout, Activity activity, int fishYPos, float speed) {
		mfishSpeed = speed;
		mStart = fromX;
		mEnd = toX;
		mFishLayout = fishLayout;
		mActivity = activity;
		mfishYPos = fishYPos;
		hasHit = false;
		setInterpolator(new LinearInterpolator());
		// Linear timing at speed in px per ms: 1000 px at 0.5 lasts 2000 ms.
		float duration = Math.abs(mEnd - mStart) / mfishSpeed;
		setDuration((long) duration);
		setAnimationListener(this);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// shift the matrix horizontally
		float offset = ((mEnd - mStart) * interpolatedTime);
		t.getMatrix().postTranslate(offset, 0);

		Random rnd = new Random();
		// change tag
		if (rnd.nextInt(3) > 1) {
			if (hasHit) {
				// After a hit, outside the player's width window (fishXPos 100 and width 80 give
				// about (100,180]) the shark swims between frames 1 and 2; inside it, it
				// alternates 1 and 3 as if biting.
				if (!(((mStart + offset) <= Math.round(FishGame.fishXPos + FishGame.fishLayout
						.getWidth()) && ((mStart + offset) > Math
						.round(FishGame.fishXPos + FishGame.fishLayout.getWidth()) - FishGame.fishLayout.getWidth())))) {
					switch (Integer.parseInt(mFishLayout.getTag().toString())) {
					case R.drawable.fish_shark1:
						mFishLayout.setBackgroundResource(R.drawable.fish_shark2);
						mFishLayout.setTag(R.drawable.fish_shark2);
						break;
					case R.drawable.fish_shark2:
						mFishLayout.setBackgroundResource(R.drawable.fish_shark1);
						mFishLayout.setTag(R.drawable.fish_shark1);
						break;
					case R.drawable.fish_shark3:
						mFishLayout.setBackgroundResource(R.drawable.fish_shark1);
						mFishLayout.setTag(R.drawable.fish_shark1);
						break;
					default:
						break;
					}
				} else {
					switch (Integer.parseInt(mFishLayout.getTag().toString())) {
					case R.drawable.fish_shark1:
						mFishLayout.setBackgroundResource(R.drawable.fish_shark3);
						mFishLayout.setTag(R.drawable.fish_shark3);
						break;
					case R.drawable.fish_shark3:
						mFishLayout.setBackgroundResource(R.drawable.fish_shark1);
						mFishLayout.setTag(R.drawable.fish_shark1);
						break;
					default:
						break;
					}
				}
			} else {
				switch (Integer.parseInt(mFishLayout.getTag().toString())) {
				case R.drawable.fish_shark1:
					mFishLayout.setBackgroundResource(R.drawable.fish_shark2);
					mFishLayout.setTag(R.drawable.fish_shark2);
					break;
				case R.drawable.fish_shark2:
					mFishLayout.setBackgroundResource(R.drawable.fish_shark1);
					mFishLayout.setTag(R.drawable.fish_shark1);
					break;
				case R.drawable.fish_shark3:
					mFishLayout.setBackgroundResource(R.drawable.fish_shark1);
					mFishLayout.setTag(R.drawable.fish_shark1);
					break;
				default:
					break;
				}
			}
		}

		if (!hasHit) {
			// The hit window is narrower than the player: width 80 gives round(53.3) = 53, so from
			// fishXPos 100 only x in (127,180] counts.
			if (((mStart + offset) <= Math.round(FishGame.fishXPos + FishGame.fishLayout
					.getWidth()) && ((mStart + offset) > Math
					.round(FishGame.fishXPos + FishGame.fishLayout.getWidth()) - Math.round(FishGame.fishLayout.getWidth()/1.5)))) {
				// Player top plus half of fishHeightAddition must equal the shark's row exactly,
				// so only a shark on the player's row can hit.
				int playerTop = FishGame.fishLayout.getTop()
						+ Math.round(FishGame.fishHeightAddition / 2);
				if (playerTop == mfishYPos) {
					mFishLayout.setBackgroundResource(R.drawable.fish_shark3);
					mFishLayout.setTag(R.drawable.fish_shark3);
					hasHit = true;
					FishGame.EnemyHit(mFishLayout, 2);
				}
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs whether or not the shark hit, so every shark removes itself when its run ends.
		FishGame.destroyView(mFishLayout);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}
