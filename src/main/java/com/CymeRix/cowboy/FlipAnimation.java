package com.CymeRix.cowboy;

/** One half turn of a white key about its vertical axis, showing the face that ends the pass once edge-on. */
public class FlipAnimation extends PanelFlip {
	public FlipAnimation(Panel panel) {
		super(panel, false, 0f, 180f, 300, false);
	}

	@Override
	int imageAt(float interpolatedTime) {
		// At 0.5 the turn reaches 90 degrees, edge-on, so the swap is hidden.
		return interpolatedTime >= 0.5f ? endImage() : 0;
	}
}
