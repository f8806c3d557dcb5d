/*
 * Custom view that draws a single note head, with an optional five-line staff, a stem and a line
 * through the head. All sizes come from the head size given to the constructor. Every field is
 * static, so the most recently built Note decides what every Note instance draws.
 */
package com.CymeRix.Things;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class Note extends View {
	private static Activity activity = null;
	private static RelativeLayout relativeLayout;
	private static Canvas canvas;
	private static Bitmap bitmap;
	private static Paint paint;
	private static int noteSize;
	private static int noteHeight;
	private static int lineHeight;
	private static int strokeWidth;
	private static int noteNum;
	private static int xOffset = 0;
	private static int yOffset = 0;
	private static RectF oval;
	private static int noteType;
	private static boolean drawStaff;



	public Note(Context context, int note, int type, int size, boolean staff) {
		super(context);

		DisplayMetrics metrics = new DisplayMetrics();	
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		noteNum = note;
		noteSize = size;
		// Centres the head horizontally on the screen width.
		xOffset = (metrics.widthPixels / 2) - Math.round(noteSize/2);
		noteType = type;
		drawStaff = staff;

		lineHeight = noteSize * 2;
		// Head height is about 73% of its width; for example, size 40 gives 29, a line height of
		// 80 and a stroke width of 4.
		noteHeight = (int) (noteSize * 0.729729);
		strokeWidth = Math.round(noteSize/10);
		
		int white = Constants.whiteKeys.indexOf(56);
		int newWhite = Constants.whiteKeys.indexOf(noteNum);
		// Counts white-key steps between 56 and this note in Constants.whiteKeys; each step moves
		// the head by half its height.
		int positionModifier = white - newWhite;
		// Example: size 40 and a modifier of 2 give 80 + 14*2 = 108.
		yOffset = (noteSize * 2) + (Math.round(noteHeight/ 2) * positionModifier);

		//Note head bounds

		oval = new RectF(xOffset, 
				yOffset, 
				xOffset + noteSize, 
				yOffset + noteHeight);

		paint = new Paint();
		paint.setAntiAlias(true); 


	}


	@Override
	public void onDraw(Canvas canvas) {

		if (drawStaff) {
			drawStaff(canvas);
		}

		//FILL
		if (noteType > 2) {
			paint.setColor(Color.parseColor("#000000"));
		} else {
			paint.setColor(Color.parseColor("#FFFFFF"));
		}

		paint.setStyle(Paint.Style.FILL);

		canvas.drawOval(oval, paint);
		paint.setColor(Color.parseColor("#000000"));

		// Only types above 1 get a stem.
		if (noteType > 1) {

			// Notes 30 to 39 and above 50 get a downward stem on the left edge; all others get an
			// upward stem on the right edge.
			if ((noteNum > 29 && noteNum < 40) || (noteNum > 50)) {
				//Stick on left hand side
				canvas.drawLine(xOffset,
						yOffset + (noteHeight / 2),
						xOffset,
						yOffset + (lineHeight) + (noteHeight / 2),
						paint);

				switch (noteNum){
				case 45:
				case 46:
				case 47:
				case 48:
					break;
				case 49:
					break;
				case 50:
					break;
				}

			} else {
				//Stick on right hand side
				canvas.drawLine(xOffset + noteSize,
						yOffset + (noteHeight / 2) - lineHeight,
						xOffset + noteSize,
						yOffset + (noteHeight / 2),
						paint);

				switch (noteNum){
				case 57:
				case 56:
				case 55:
				case 54:
				case 53:
				case 52:
					break;
				case 51:
					break;
				case 44:
				case 43:
				case 42:
				case 41:
				case 40:
					break;
				case 39:
					break;
				case 38:
				case 37:
				case 36:
				case 35:
				case 34:
				case 33:
				case 32:
				case 31:
				case 30:
					break;
				case 29:
					break;
				}

			}

		}

		// The outline is drawn after the fill so it stays visible over the fill colour.
		paint.setColor(Color.parseColor("#000000"));	
		paint.setStyle(Paint.Style.STROKE);	
		paint.setStrokeWidth(strokeWidth);
		canvas.drawOval(oval, paint);

		//Line through middle
		int mc_xStart = (int) Math.round(xOffset -(noteSize * 0.3));
		// The line reaches 0.3 of a head width past each side, 1.6 widths in all.
		int mc_xEnd = (int) Math.round(xOffset + (noteSize * 1.3));

		canvas.drawLine(mc_xStart, 
				yOffset + (noteHeight / 2), 
				mc_xEnd, 
				yOffset + (noteHeight / 2), 
				paint);

	}

	private void drawStaff(Canvas c) {
		paint.setColor(Color.parseColor("#000000"));	
		paint.setStyle(Paint.Style.STROKE);	
		paint.setStrokeWidth(strokeWidth);

		// Five lines one head-height apart, starting at lineHeight, which lines them up with the
		// yOffset calculation.
		for (int i = 0; i < 5; i++) {
			//Staff line
			c.drawLine(0, 
					(noteHeight * i) + lineHeight, 
					500, 
					(noteHeight * i) + lineHeight, 
					paint);
		}
	}

	public void hide() {
		
	}



}
