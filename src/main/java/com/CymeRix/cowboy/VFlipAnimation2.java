package com.CymeRix.cowboy;

/** Second stage of a black key's full vertical turn: the far face, from edge-on to edge-on; a stopped key keeps its face for the tick or cross. */
public class VFlipAnimation2 extends PanelFlip {
	public VFlipAnimation2(Panel panel) {
		super(panel, true, 90f, 270f, 200, true);
	}

	@Override
	int imageAt(float interpolatedTime) {
		// While spinning, the panel shows the face opposite the one that ends the pass.
		return !panel.isSpinning() ? 0 : panel.isFrontFacing() ? panel.getBackImage() : panel.getFrontImage();
	}
}
