package com.CymeRix.cowboy;

/** First stage of a black key's full vertical turn: from face-on to edge-on. */
public class VFlipAnimation extends PanelFlip {
	public VFlipAnimation(Panel panel) {
		// From 0 to 90 degrees in 100 ms, ending at squash 0.
		super(panel, true, 0f, 90f, 100, false);
	}
}
