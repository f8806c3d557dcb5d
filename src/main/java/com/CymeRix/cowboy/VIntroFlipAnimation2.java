package com.CymeRix.cowboy;

/** Second stage of a black key's entrance: it turns back to face-on showing its front. */
public class VIntroFlipAnimation2 extends PanelFlip {
	public VIntroFlipAnimation2(Panel panel) {
		super(panel, true, 270f, 360f, 150, true);
	}

	@Override
	int imageAt(float interpolatedTime) {
		// Always the front, whatever the panel's facing or spinning state.
		return panel.getFrontImage();
	}
}
