package com.CymeRix.cowboy;

/** Last stage of a black key's full vertical turn: from edge-on back to face-on, showing the face that ends the pass; a stopped key keeps its face for the tick or cross. */
public class VFlipAnimation3 extends PanelFlip {
	public VFlipAnimation3(Panel panel) {
		// Starts edge-on at 270 degrees, so its face swap is not seen.
		super(panel, true, 270f, 360f, 100, true);
	}

	@Override
	int imageAt(float interpolatedTime) {
		return !panel.isSpinning() ? 0 : endImage();
	}
}
