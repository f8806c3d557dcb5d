package com.CymeRix.Things;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that types its text one character at a time; each step is a setText on the UI
 * thread, so a text watcher sees every step and the last one holds the whole text.
 */
public class TypeWriter extends TextView {
	private static final long CHARACTER_DELAY = 40;

	private final Handler handler = new Handler();
	private CharSequence text = "";
	private int index;

	private final Runnable characterAdder = new Runnable() {
		@Override
		public void run() {
			// Pre-increment, so step k shows the first k characters and the run stops on the step
			// that shows the whole text.
			setText(text.subSequence(0, ++index));
			if (index < text.length()) {
				handler.postDelayed(characterAdder, CHARACTER_DELAY);
			}
		}
	};

	public TypeWriter(Context context) {
		super(context);
	}

	public TypeWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void animateText(String newText) {
		// Cancels any pending step first; otherwise an old chain would keep running beside the new
		// one and add two characters per tick.
		stopAnimation();
		text = newText;
		index = 0;
		setText("");
		// The first character appears after 40 ms, so a 5-character text is complete at 200 ms.
		handler.postDelayed(characterAdder, CHARACTER_DELAY);
	}

	public void stopAnimation() {
		handler.removeCallbacks(characterAdder);
	}
}
