package com.CymeRix.cowboy;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a target panel about one axis from one angle to another, drawn as a squash by the cosine
 * of the angle so no face is ever mirrored. A later stage of an AnimationSet leaves the panel
 * alone until it starts, since the set applies it from the first frame.
 */
abstract class PanelFlip extends Animation {
	final Panel panel;
	private final boolean vertical;
	private final float fromDegrees;
	private final float toDegrees;
	private final boolean laterStage;
	private float centreX, centreY;
	private int shownImage;

	PanelFlip(Panel panel, boolean vertical, float fromDegrees, float toDegrees, long duration, boolean laterStage) {
		this.panel = panel;
		this.vertical = vertical;
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.laterStage = laterStage;
		setDuration(duration);
	}

	/** The image the panel shows at this point of the turn, or 0 to leave it as it is. */
	int imageAt(float interpolatedTime) {
		return 0;
	}

	/** The face that ends this pass: the front while the panel is marked front facing. */
	int endImage() {
		return panel.isFrontFacing() ? panel.getFrontImage() : panel.getBackImage();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The scale pivots on the centre, so the panel narrows towards its middle and not towards
		// one edge.
		centreX = width / 2f;
		centreY = height / 2f;
		// Reset so a reused animation sets its image again on its first frame.
		shownImage = 0;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The set applies every stage from its first frame, so without this a later stage would
		// overwrite the earlier stage's squash at time 0.
		if (laterStage && interpolatedTime == 0f) {
			return;
		}
		int image = imageAt(interpolatedTime);
		// The resource is set only when the face changes, not on every frame.
		if (image != 0 && image != shownImage) {
			shownImage = image;
			panel.getImage().setImageResource(image);
		}
		// For a turn from 0 to 180, time 0.5 gives 90 degrees and a squash of 0 (edge-on). At 180,
		// abs turns -1 into 1, so the face is not mirrored.
		float squash = Math.abs((float) Math.cos(Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime)));
		if (vertical) {
			t.getMatrix().setScale(1f, squash, centreX, centreY);
		} else {
			t.getMatrix().setScale(squash, 1f, centreX, centreY);
		}
	}
}
