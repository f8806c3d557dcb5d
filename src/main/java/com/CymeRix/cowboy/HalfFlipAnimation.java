package com.CymeRix.cowboy;

/** A white key's entrance: a half turn about its vertical axis that ends face-on. */
public class HalfFlipAnimation extends PanelFlip {
	public HalfFlipAnimation() {
		// No panel: imageAt stays 0, so the panel is never read.
		super(null, false, 0f, 180f, 300, false);
	}
}
