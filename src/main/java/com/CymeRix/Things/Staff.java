/*
 * Draws a five-line staff across the screen width into a bitmap and adds it to the given layout as
 * an ImageView. The constructor stores its arguments and the sizes it derives in static fields,
 * then calls drawStaff, which reads them.
 */
package com.CymeRix.Things;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Staff {
	private static RelativeLayout relativeLayout;
	private static Paint paint;
	private static Bitmap bitmap;
	private static Canvas canvas;
	private static int screenWidth, staffSize, strokeWidth, topPadding, lineSpacing;
	private static Activity activity;
	
	public Staff(Activity activity, RelativeLayout relativeLayout, int staffSize){
		Staff.activity = activity;
		Staff.relativeLayout = relativeLayout;
		Staff.staffSize = staffSize;
		strokeWidth = Math.round(staffSize/10);
		// Figure out how big the screen is so we can draw across the width
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		// Paint 
		paint = new Paint();
		paint.setColor(Color.parseColor("#000000"));
		paint.setStyle(Paint.Style.STROKE); 
		paint.setStrokeWidth(strokeWidth);
		topPadding = 2 * staffSize;
		// For staffSize 100: strokeWidth 10, topPadding 200, size 72, lineSpacing round(86.4) =
		// 86.
		int size = (int) ((double)staffSize*.729729);
		lineSpacing = (int) Math.round((double)size*1.2);
		drawStaff();
	}
	
	private static void drawStaff(){
		// The extra strokeWidth + 1 rows keep the bottom line's stroke inside the bitmap; with
		// staffSize 100 the height is 555 and the lines sit at y 200 to 544.
		bitmap = Bitmap.createBitmap(screenWidth, topPadding + lineSpacing*4 + strokeWidth + 1, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(bitmap);
		relativeLayout.addView(imageView);
		
		
		for(int i = 0; i<5; i++){
			canvas.drawLine(0, topPadding+lineSpacing*i, screenWidth, topPadding+lineSpacing*i, paint);
		}
	
	}
	public static void hideStaff(){
		
	}
}
