package com.CymeRix.cowboy;

/** First stage of a black key's entrance: it turns away to edge-on. */
public class VIntroFlipAnimation extends PanelFlip {
	public VIntroFlipAnimation(Panel panel) {
		// The same turn as VFlipAnimation, but over 150 ms.
		super(panel, true, 0f, 90f, 150, false);
	}
}
