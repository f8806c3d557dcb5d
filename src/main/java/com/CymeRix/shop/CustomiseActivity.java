/*
 * Lets the player page through pianist parts (head, two accessories, arms, legs, body and piano),
 * preview them on an animated figure, buy parts with coins, and save the chosen set. onCreate
 * binds the views, sizes them from the screen in setLayouts, and builds the figure in draw_pianist
 * from the indices saved in preferences. The next and back arrows move a per-row index held in
 * fields, swap the images and call checkLocked. checkLocked compares that index with purchase
 * records loaded from the database and shows or hides the row's buy panel. Buying and the
 * unbought-items warning both go through showAPopup. Confirming writes only usable selections to
 * preferences, refreshes the home-screen widget and closes the activity.
 */
package com.CymeRix.shop;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.CymeRix.DB.Custom;
import com.CymeRix.DB.SQLiteHelper;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.Widgets.TestWidget;
import com.CymeRix.Widgets.TestWidgetActivity;
import com.CymeRix.sightread.R;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.List;
import java.util.Random;

public class CustomiseActivity extends Activity {	
	private Activity activity;
	private Random rnd;

	private RelativeLayout baseRelativeLayout;
	private ImageView leftArmImage, leftLegImage, bodyImage, acc1Image, acc2Image, rightArmImage, rightLegImage, pianoImage;
	private RelativeLayout headImage;
	private TextView coinTextView;
	
	/**
	 * Holds the seven figure views in the order they are stacked: left arm, left leg, body, head,
	 * right arm, right leg, piano. The head is a RelativeLayout rather than an ImageView, so the
	 * array is typed as View.
	 */
	private View[] images;
	private int screenWidth, screenHeight;
	/**
	 * These are the current selection indices for the seven rows. Row numbers 0 to 6 mean head,
	 * acc1, acc2, arms, legs, body and piano everywhere in this class: the arrow listeners,
	 * NextClick, BackClick, checkLocked and showAPopup. Index 0 in any row counts as free and
	 * never needs a purchase.
	 */
	private int headPos, Acc1Pos, Acc2Pos, ArmsPos, LegsPos, BodyPos, PianoPos;
	/**
	 * Set to false while the piano easter-egg sequence runs, so a second tap cannot start an
	 * overlapping thread. It is set back to true on the UI thread when the sequence finishes.
	 */
	private boolean touchable;
	
	private RelativeLayout HeadBaseRelativeLayout, HeadBuyRelativeLayout, Acc1BaseRelativeLayout, Acc1BuyRelativeLayout, Acc2BaseRelativeLayout, Acc2BuyRelativeLayout, ArmsBuyRelativeLayout, ArmsBaseRelativeLayout, LegsBuyRelativeLayout, LegsBaseRelativeLayout, BodyBuyRelativeLayout, BodyBaseRelativeLayout, PianoBuyRelativeLayout, PianoBaseRelativeLayout, ConfirmBaseRelativeLayout;
	private TextView HeadTextView, Acc1TextView, Acc2TextView, ArmsTextView, LegsTextView, BodyTextView, PianoTextView, ConfirmTextView;
	
	/**
	 * This is a snapshot of the purchase records, read once in onCreate and read again right after
	 * each purchase. checkLocked only sees what this list held at its last refresh.
	 */
	List<Custom> customsDB;
	SQLiteHelper db;
	
	private Animation pressAni;
	
	/**
	 * The price of every item in coins, checked in purchase_click and subtracted on a confirmed
	 * buy. It also sets the repeat count of pressingAni.
	 */
	private static int ITEMCOST = 5;
	
	/**
	 * The order matters here. Screen metrics and every view field (coinImage included) must be
	 * assigned before setLayouts and draw_pianist run, because both size views from screenWidth
	 * and screenHeight and touch those fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customise);
		// The screen is kept on while customising, and the volume keys control the music stream
		// used by the click sounds.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		activity = this;
		touchable = true;
		rnd = new Random();
		
		// Loads every stored purchase record up front so that checkLocked can test ownership
		// without a database call on each arrow tap.
		db = SQLiteHelper.getInstance(activity.getApplicationContext());
		customsDB = db.getCustoms();
		
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		
		HeadBaseRelativeLayout = (RelativeLayout) findViewById(R.id.HeadBaseRelativeLayout);
		Acc1BaseRelativeLayout = (RelativeLayout) findViewById(R.id.Acc1BaseRelativeLayout);
		Acc2BaseRelativeLayout = (RelativeLayout) findViewById(R.id.Acc2BaseRelativeLayout);
		ArmsBaseRelativeLayout = (RelativeLayout) findViewById(R.id.ArmsBaseRelativeLayout);
		LegsBaseRelativeLayout = (RelativeLayout) findViewById(R.id.LegsBaseRelativeLayout);
		BodyBaseRelativeLayout = (RelativeLayout) findViewById(R.id.BodyBaseRelativeLayout);
		PianoBaseRelativeLayout = (RelativeLayout) findViewById(R.id.PianoBaseRelativeLayout);
		ConfirmBaseRelativeLayout = (RelativeLayout) findViewById(R.id.ConfirmBaseRelativeLayout);
		
		HeadBuyRelativeLayout = (RelativeLayout) findViewById(R.id.HeadBuyRelativeLayout);
		Acc1BuyRelativeLayout = (RelativeLayout) findViewById(R.id.Acc1BuyRelativeLayout);
		Acc2BuyRelativeLayout = (RelativeLayout) findViewById(R.id.Acc2BuyRelativeLayout);
		ArmsBuyRelativeLayout = (RelativeLayout) findViewById(R.id.ArmsBuyRelativeLayout);
		LegsBuyRelativeLayout = (RelativeLayout) findViewById(R.id.LegsBuyRelativeLayout);
		BodyBuyRelativeLayout = (RelativeLayout) findViewById(R.id.BodyBuyRelativeLayout);
		PianoBuyRelativeLayout = (RelativeLayout) findViewById(R.id.PianoBuyRelativeLayout);
		
		HeadTextView = (TextView) findViewById(R.id.HeadTextView);
		Acc1TextView = (TextView) findViewById(R.id.Acc1TextView);
		Acc2TextView = (TextView) findViewById(R.id.Acc2TextView);
		ArmsTextView = (TextView) findViewById(R.id.ArmsTextView);
		LegsTextView = (TextView) findViewById(R.id.LegsTextView);
		BodyTextView = (TextView) findViewById(R.id.BodyTextView);
		PianoTextView = (TextView) findViewById(R.id.PianoTextView);
		ConfirmTextView = (TextView) findViewById(R.id.ConfirmTextView);
		
		// This is the coin-counter pulse: it shrinks to 80% around the view's centre in 50 ms
		// steps. With REVERSE and a repeat count of ITEMCOST (5), it runs 6 times, about 300 ms of
		// pulsing that alternates shrink and grow.
		pressingAni = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pressingAni.setDuration(50);
		pressingAni.setRepeatCount(ITEMCOST);
		pressingAni.setRepeatMode(Animation.REVERSE);
		
		coinImage = (ImageView) findViewById(R.id.coinImage);
		coinTextView = (TextView) findViewById(R.id.coinTextView);
		
		// The raw pixel size of the default display drives every size computed in setLayouts,
		// draw_pianist and showAPopup.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		pressAni = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);

		setLayouts();
		draw_pianist();
	}
	
	/**
	 * Sizes the right-hand column of seven selector rows plus the confirm row, the buy panels to
	 * the left of them, and the coin counter, all from screen pixels. On a 1920x1080 landscape
	 * screen, buttonHeight = 108, topMargin = 1080/45 = 24, width = 640 and rightMargin = 1920/24
	 * = 80. Each row is 640x108, pinned to the right edge and 80 px in from it.
	 */
	private void setLayouts(){
		int buttonHeight = screenHeight / 10;
		int topMargin = screenHeight / 45;
		int width = screenWidth / 3;
		int rightMargin = screenWidth / 24;
		
		RelativeLayout.LayoutParams HeadBaseParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		HeadBaseParams.setMargins(0, topMargin, rightMargin, 0);
		HeadBaseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		HeadBaseRelativeLayout.setLayoutParams(HeadBaseParams);
		
		RelativeLayout.LayoutParams Acc1BaseParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		Acc1BaseParams.setMargins(0, topMargin, rightMargin, 0);
		// Each row is placed BELOW the row before it, so the chain head, acc1, acc2, arms, legs,
		// body, piano, confirm sets the vertical order. Reordering these rules moves the rows.
		Acc1BaseParams.addRule(RelativeLayout.BELOW, HeadBaseRelativeLayout.getId());
		Acc1BaseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Acc1BaseRelativeLayout.setLayoutParams(Acc1BaseParams);
		
		RelativeLayout.LayoutParams Acc2BaseParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		Acc2BaseParams.setMargins(0, topMargin, rightMargin, 0);
		Acc2BaseParams.addRule(RelativeLayout.BELOW, Acc1BaseRelativeLayout.getId());
		Acc2BaseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Acc2BaseRelativeLayout.setLayoutParams(Acc2BaseParams);
		
		RelativeLayout.LayoutParams ArmsBaseParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		ArmsBaseParams.setMargins(0, topMargin, rightMargin, 0);
		ArmsBaseParams.addRule(RelativeLayout.BELOW, Acc2BaseRelativeLayout.getId());
		ArmsBaseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ArmsBaseRelativeLayout.setLayoutParams(ArmsBaseParams);
		
		RelativeLayout.LayoutParams LegsBaseParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		LegsBaseParams.setMargins(0, topMargin, rightMargin, 0);
		LegsBaseParams.addRule(RelativeLayout.BELOW, ArmsBaseRelativeLayout.getId());
		LegsBaseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		LegsBaseRelativeLayout.setLayoutParams(LegsBaseParams);
		
		RelativeLayout.LayoutParams BodyBaseParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		BodyBaseParams.setMargins(0, topMargin, rightMargin, 0);
		BodyBaseParams.addRule(RelativeLayout.BELOW, LegsBaseRelativeLayout.getId());
		BodyBaseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		BodyBaseRelativeLayout.setLayoutParams(BodyBaseParams);
		
		RelativeLayout.LayoutParams PianoBaseParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		PianoBaseParams.setMargins(0, topMargin, rightMargin, 0);
		PianoBaseParams.addRule(RelativeLayout.BELOW, BodyBaseRelativeLayout.getId());
		PianoBaseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		PianoBaseRelativeLayout.setLayoutParams(PianoBaseParams);
		
		RelativeLayout.LayoutParams ConfirmBaseParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		ConfirmBaseParams.setMargins(0, topMargin, rightMargin, 0);
		ConfirmBaseParams.addRule(RelativeLayout.BELOW, PianoBaseRelativeLayout.getId());
		ConfirmBaseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ConfirmBaseRelativeLayout.setLayoutParams(ConfirmBaseParams);
		
		// The buy panel is the row height minus two top margins, at a fixed width-to-height ratio
		// of 1.9589. With buttonHeight 108 and topMargin 24 that gives 60 px high and
		// round(117.534) = 118 px wide.
		int purchaseHeight = buttonHeight - (topMargin*2);
		int purchaseWidth = (int)Math.round(((double)purchaseHeight)*1.9589);
		
		RelativeLayout.LayoutParams HeadPurchaseParams = new RelativeLayout.LayoutParams(purchaseWidth, purchaseHeight);
		// The doubled top margin (48 px in the example) plus a height of buttonHeight −
		// 2·topMargin centres the panel vertically beside its row. The head panel has no BELOW
		// rule because the head row is the first one.
		HeadPurchaseParams.setMargins(0, topMargin*2, topMargin, 0);
		HeadPurchaseParams.addRule(RelativeLayout.LEFT_OF, HeadBaseRelativeLayout.getId());
		HeadBuyRelativeLayout.setLayoutParams(HeadPurchaseParams);
		
		RelativeLayout.LayoutParams Acc1PurchaseParams = new RelativeLayout.LayoutParams(purchaseWidth, purchaseHeight);
		Acc1PurchaseParams.addRule(RelativeLayout.LEFT_OF, Acc1BaseRelativeLayout.getId());
		Acc1PurchaseParams.setMargins(0, topMargin*2, topMargin, 0);
		// Each buy panel sits LEFT_OF its own row and BELOW the row above, which lines it up
		// horizontally with its row.
		Acc1PurchaseParams.addRule(RelativeLayout.BELOW, HeadBaseRelativeLayout.getId());
		Acc1BuyRelativeLayout.setLayoutParams(Acc1PurchaseParams);
		
		RelativeLayout.LayoutParams Acc2PurchaseParams = new RelativeLayout.LayoutParams(purchaseWidth, purchaseHeight);
		Acc2PurchaseParams.addRule(RelativeLayout.LEFT_OF, Acc2BaseRelativeLayout.getId());
		Acc2PurchaseParams.setMargins(0, topMargin*2, topMargin, 0);
		Acc2PurchaseParams.addRule(RelativeLayout.BELOW, Acc1BaseRelativeLayout.getId());
		Acc2BuyRelativeLayout.setLayoutParams(Acc2PurchaseParams);
		
		RelativeLayout.LayoutParams ArmsPurchaseParams = new RelativeLayout.LayoutParams(purchaseWidth, purchaseHeight);
		ArmsPurchaseParams.addRule(RelativeLayout.LEFT_OF, ArmsBaseRelativeLayout.getId());
		ArmsPurchaseParams.setMargins(0, topMargin*2, topMargin, 0);
		ArmsPurchaseParams.addRule(RelativeLayout.BELOW, Acc2BaseRelativeLayout.getId());
		ArmsBuyRelativeLayout.setLayoutParams(ArmsPurchaseParams);
		
		RelativeLayout.LayoutParams LegsPurchaseParams = new RelativeLayout.LayoutParams(purchaseWidth, purchaseHeight);
		LegsPurchaseParams.addRule(RelativeLayout.LEFT_OF, LegsBaseRelativeLayout.getId());
		LegsPurchaseParams.setMargins(0, topMargin*2, topMargin, 0);
		LegsPurchaseParams.addRule(RelativeLayout.BELOW, ArmsBaseRelativeLayout.getId());
		LegsBuyRelativeLayout.setLayoutParams(LegsPurchaseParams);
		
		RelativeLayout.LayoutParams BodyPurchaseParams = new RelativeLayout.LayoutParams(purchaseWidth, purchaseHeight);
		BodyPurchaseParams.addRule(RelativeLayout.LEFT_OF, BodyBaseRelativeLayout.getId());
		BodyPurchaseParams.setMargins(0, topMargin*2, topMargin, 0);
		BodyPurchaseParams.addRule(RelativeLayout.BELOW, LegsBaseRelativeLayout.getId());
		BodyBuyRelativeLayout.setLayoutParams(BodyPurchaseParams);
		
		RelativeLayout.LayoutParams PianoPurchaseParams = new RelativeLayout.LayoutParams(purchaseWidth, purchaseHeight);
		PianoPurchaseParams.addRule(RelativeLayout.LEFT_OF, PianoBaseRelativeLayout.getId());
		PianoPurchaseParams.setMargins(0, topMargin*2, topMargin, 0);
		PianoPurchaseParams.addRule(RelativeLayout.BELOW, BodyBaseRelativeLayout.getId());
		PianoBuyRelativeLayout.setLayoutParams(PianoPurchaseParams);
		
		// The array order must match the row numbering used by NextClick, BackClick and
		// checkLocked, because the loop index is passed straight through as the row number.
		RelativeLayout[] layouts = new RelativeLayout[7];
		layouts[0] = HeadBaseRelativeLayout;
		layouts[1] = Acc1BaseRelativeLayout;
		layouts[2] = Acc2BaseRelativeLayout;
		layouts[3] = ArmsBaseRelativeLayout;
		layouts[4] = LegsBaseRelativeLayout;
		layouts[5] = BodyBaseRelativeLayout;
		layouts[6] = PianoBaseRelativeLayout;
		for(int i = 0; i < layouts.length; i++){
			RelativeLayout BackRelativeLayout = new RelativeLayout(activity);
			BackRelativeLayout.setBackgroundResource(R.drawable.customise_button_left);
			// A final copy of the loop counter is needed because the anonymous listeners capture
			// it. Each listener then reports its own row (0 to 6) to BackClick or NextClick.
			final int j = i;
			BackRelativeLayout.setOnClickListener(new OnClickListener()
			{ 
				@Override
				public void onClick(View v)
				{ 
					BackClick(j, v);
				}
			});
			// The back arrow is a square buttonHeight by buttonHeight button at the row's left
			// edge. The next arrow below is the same size but aligned to the parent's right edge,
			// so the row label sits between the two.
			RelativeLayout.LayoutParams BackRelativeLayoutRelativeLayoutParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
			layouts[i].addView(BackRelativeLayout, BackRelativeLayoutRelativeLayoutParams);
			
			RelativeLayout NextRelativeLayout = new RelativeLayout(activity);
			NextRelativeLayout.setBackgroundResource(R.drawable.customise_button_right);
			NextRelativeLayout.setOnClickListener(new OnClickListener()
			{ 
				@Override
				public void onClick(View v)
				{ 
					NextClick(j, v);
				}
			});
			RelativeLayout.LayoutParams NextRelativeLayoutRelativeLayoutParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
			NextRelativeLayoutRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layouts[i].addView(NextRelativeLayout, NextRelativeLayoutRelativeLayoutParams);
		}
		
		// The coin icon is a tenth of the screen height and the coin text is half that. For a 1080
		// px high screen that is a 108 px icon and 54 px text, placed a quarter of the screen
		// width from the left.
		int coinSize = screenHeight/10;
		int textSize = coinSize/2;
		RelativeLayout.LayoutParams coinImageParams = new RelativeLayout.LayoutParams(coinSize, coinSize);
		coinImageParams.setMargins(screenWidth/4, coinSize/10, 0, 0);
		coinImage.setLayoutParams(coinImageParams);
		
		RelativeLayout.LayoutParams coinTextParams = (RelativeLayout.LayoutParams) coinTextView.getLayoutParams();
		coinTextParams.height = coinSize;
		coinTextParams.setMargins(coinSize/10, coinSize/10, 0, 0);
		coinTextView.setLayoutParams(coinTextParams);
		coinTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// The value returned when adding zero coins is shown as the current balance. The leading
		// space separates it from the coin icon.
		coinTextView.setText(" "+Processes.addCoins(activity, 0, null, false));
		
		// Row labels use 80% of the coin text size, for example round(54 × 0.8) = 43 px. The
		// confirm label keeps the full size.
		int smallTextSize = (int)Math.round(((double)textSize)*0.8);
		HeadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		Acc1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		Acc2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		ArmsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		LegsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		BodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		PianoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		
		ConfirmTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	/**
	 * Builds the animated pianist at the bottom left from the indices saved in preferences and
	 * fills in each row label. Views are added back to front, so later ones draw on top: left arm,
	 * left leg, body, head (carrying both accessories), right arm, right leg, piano. The saved
	 * indices must lie within the Constants arrays, or the label lookups throw.
	 */
	private void draw_pianist(){
		int pianistWidth = (int) Math.round(((double) screenWidth)*0.5);
		int pianistHeight = (int) Math.round(((double) pianistWidth)*0.79827);
		
		images = new View[7];
		
		// A missing key defaults to 0, so a fresh install starts on the free first item in every
		// row.
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		headPos = settings.getInt("CustomHead", 0);
		Acc1Pos = settings.getInt("CustomAcc1", 0);
		Acc2Pos = settings.getInt("CustomAcc2", 0);
		ArmsPos = settings.getInt("CustomArms", 0);
		LegsPos = settings.getInt("CustomLegs", 0);
		BodyPos = settings.getInt("CustomBody", 0);
		PianoPos = settings.getInt("CustomPiano", 0);
		
		HeadTextView.setText("Head: "+Constants.playerHeadStrings[headPos]);
		Acc1TextView.setText("Acc: "+Constants.playerAcc1Strings[Acc1Pos]);
		// The second accessory row shares the first accessory's name table, just as NextClick and
		// BackClick use playerAcc1 for both accessory slots.
		Acc2TextView.setText("Acc: "+Constants.playerAcc1Strings[Acc2Pos]);
		ArmsTextView.setText("Arms: "+Constants.playerArmStrings[ArmsPos]);
		LegsTextView.setText("Legs: "+Constants.playerLegsStrings[LegsPos]);
		BodyTextView.setText("Body: "+Constants.playerBodyStrings[BodyPos]);
		PianoTextView.setText("Piano: "+Constants.playerPianoStrings[PianoPos]);
		
		// All seven parts share one params object, so they are stacked exactly on top of each
		// other. Half the screen width sets the size, with height = width × 0.79827. On a
		// 1920x1080 screen that is 960x766, with a 97 px bottom margin and a 144 px left margin.
		RelativeLayout.LayoutParams params = null;
		params = new RelativeLayout.LayoutParams(pianistWidth, pianistHeight);
		params.bottomMargin = (int) Math.round(((double)screenHeight)*.09);
		params.leftMargin = (int) Math.round(((double)screenWidth)*.075);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	
		
		// Each part view is created and added in z-order, and the parts with a looping pose
		// animation start it right away.
		leftArmImage = new ImageView(activity);
		leftArmImage.setImageResource(Processes.getCustomLArm(settings));
		baseRelativeLayout.addView(leftArmImage, params);
		images[0] = leftArmImage;
		
		Animation animaLeftArm = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation2);
		leftArmImage.clearAnimation();
		leftArmImage.startAnimation(animaLeftArm);	
		
		leftLegImage = new ImageView(activity);
		leftLegImage.setImageResource(Processes.getCustomLLeg(settings));
		baseRelativeLayout.addView(leftLegImage, params);
		images[1] = leftLegImage;
		
		bodyImage = new ImageView(activity);
		bodyImage.setImageResource(Processes.getCustomBody(settings));	
		baseRelativeLayout.addView(bodyImage, params);
		images[2] = bodyImage;
		
		Animation animaBody = AnimationUtils.loadAnimation(activity, R.anim.piano_player_body_animation);
		bodyImage.clearAnimation();
		bodyImage.startAnimation(animaBody);
		
		// The head is a RelativeLayout with the head drawn as its background, so the accessory
		// images can be added as children. They then follow the head animation.
		headImage = new RelativeLayout(activity);
		headImage.setBackgroundResource(Processes.getCustomHead(settings));
		baseRelativeLayout.addView(headImage, params);
		images[3] = headImage;
		
		Animation animaHead = AnimationUtils.loadAnimation(activity, R.anim.piano_player_head_animation);
		headImage.clearAnimation();
		headImage.startAnimation(animaHead);
		
		acc1Image = new ImageView(activity);
		acc2Image = new ImageView(activity);
		acc1Image.setImageResource(Processes.getCustomAcc1(settings));	
		acc2Image.setImageResource(Processes.getCustomAcc2(settings));
		// Both accessories fill the head layout. acc2 is added second, so it draws above acc1.
		RelativeLayout.LayoutParams AccRowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		headImage.addView(acc1Image, AccRowParams);
		headImage.addView(acc2Image, AccRowParams);
		
		rightArmImage = new ImageView(activity);
		rightArmImage.setImageResource(Processes.getCustomRArm(settings));
		baseRelativeLayout.addView(rightArmImage, params);
		images[4] = rightArmImage;
		
		Animation animaRightArm = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation);
		rightArmImage.clearAnimation();
		rightArmImage.startAnimation(animaRightArm);	
		
		rightLegImage = new ImageView(activity);
		rightLegImage.setImageResource(Processes.getCustomRLeg(settings));
		baseRelativeLayout.addView(rightLegImage, params);
		images[5] = rightLegImage;
		
		Animation animaRightLeg = AnimationUtils.loadAnimation(activity, R.anim.piano_player_leg_animation);
		rightLegImage.clearAnimation();
		rightLegImage.startAnimation(animaRightLeg);
		
		pianoImage = new ImageView(activity);
		pianoImage.setImageResource(Processes.getCustomPiano(settings));
		baseRelativeLayout.addView(pianoImage, params);
		images[6] = pianoImage;
		
		// Tapping the piano plays a short alternate arm animation and then restores the normal
		// loops. The listener returns true, so the piano consumes all touch events, not only
		// ACTION_DOWN.
		pianoImage.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Only one sequence can run at a time. The flag is cleared here and restored
					// only by the final UI runnable.
					if(touchable){
						touchable = false;
						// A background thread waits between the three steps, so the UI thread is
						// never blocked. Every view change is posted back with runOnUiThread.
						Thread TE = new Thread(){
							public void run(){
								try {
									// wait() must hold the monitor of the object it is called on,
									// here the thread itself, or it throws
									// IllegalMonitorStateException. Nothing calls notify, so each
									// wait acts as a timed sleep.
									synchronized (this) {
										
										activity.runOnUiThread(new Runnable(){
							                public void run(){
							                	// The right leg, head and body loops are stopped,
							                	// and the right arm switches to the alternate
							                	// animation. The left arm follows 62 ms later, which
							                	// staggers the two hands.
							                	rightLegImage.clearAnimation();
							        			headImage.clearAnimation();
							        			bodyImage.clearAnimation();
							        				
							        			Animation animaRightArm = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation_easter);
							        			rightArmImage.clearAnimation();
							        			rightArmImage.startAnimation(animaRightArm);
							                }
							            });
										
										wait(62);
										activity.runOnUiThread(new Runnable(){
							                public void run(){
							                	Animation animaLeftArm = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation_easter);
									        	leftArmImage.clearAnimation();
									        	leftArmImage.startAnimation(animaLeftArm);
							                }
							            });
										
										// After one second, all five looping animations from
										// draw_pianist are restarted and the touch flag is reset.
										wait(1000);
										activity.runOnUiThread(new Runnable(){
							                public void run(){
							                	
							                	Animation animaBody = AnimationUtils.loadAnimation(activity, R.anim.piano_player_body_animation);
												bodyImage.clearAnimation();
												bodyImage.startAnimation(animaBody);
												
												Animation animaHead = AnimationUtils.loadAnimation(activity, R.anim.piano_player_head_animation);
												headImage.clearAnimation();
												headImage.startAnimation(animaHead);
												
												Animation animaLeftArm = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation2);
												leftArmImage.clearAnimation();
												leftArmImage.startAnimation(animaLeftArm);
												
												Animation animaRightArm = AnimationUtils.loadAnimation(activity, R.anim.piano_player_arms_animation);
												rightArmImage.clearAnimation();
												rightArmImage.startAnimation(animaRightArm);
												
												Animation animaRightLeg = AnimationUtils.loadAnimation(activity, R.anim.piano_player_leg_animation);
												rightLegImage.clearAnimation();
												rightLegImage.startAnimation(animaRightLeg);
									        	touchable = true;
							                }
							            });
									}
								} catch (Exception e) {
									
								}
							}
						};
						TE.start();
					}
				}
				return true;
			}

		});
	}
	
	/**
	 * Moves one row forward by one item, wrapping past the end back to 0. It updates the preview
	 * image and label, plays the click sound and the press animation on the arrow, and then lets
	 * checkLocked show or hide that row's buy panel.
	 */
	public void NextClick(int pos, View v){
		bloop();
		v.clearAnimation();
		v.startAnimation(pressAni);
		switch(pos){
		case 0:
			headPos++;
			// Wrap example: with 4 heads, headPos 3 becomes 4, which is ≥ 4, so it resets to 0.
			if(headPos >= Constants.playerHeads.length){
				headPos = 0;
			}
			headImage.setBackgroundResource(Constants.playerHeads[headPos]);
			HeadTextView.setText("Head: "+Constants.playerHeadStrings[headPos]);
			break;
		case 1:
			Acc1Pos++;
			if(Acc1Pos >= Constants.playerAcc1.length){
				Acc1Pos = 0;
			}
			acc1Image.setImageResource(Constants.playerAcc1[Acc1Pos]);
			Acc1TextView.setText("Acc: "+Constants.playerAcc1Strings[Acc1Pos]);
			break;
		case 2:
			Acc2Pos++;
			if(Acc2Pos >= Constants.playerAcc1.length){
				Acc2Pos = 0;
			}
			acc2Image.setImageResource(Constants.playerAcc1[Acc2Pos]);
			Acc2TextView.setText("Acc: "+Constants.playerAcc1Strings[Acc2Pos]);
			break;
		case 3:
			ArmsPos++;
			// The arms and legs rows are bounded by the left-side array only, yet they index the
			// right-side and name arrays with the same value. Those arrays must be at least as
			// long.
			if(ArmsPos >= Constants.playerLArm.length){
				ArmsPos = 0;
			}
			leftArmImage.setImageResource(Constants.playerLArm[ArmsPos]);
			rightArmImage.setImageResource(Constants.playerRArm[ArmsPos]);
			ArmsTextView.setText("Arms: "+Constants.playerArmStrings[ArmsPos]);
			break;
		case 4:
			LegsPos++;
			if(LegsPos >= Constants.playerLLeg.length){
				LegsPos = 0;
			}
			leftLegImage.setImageResource(Constants.playerLLeg[LegsPos]);
			rightLegImage.setImageResource(Constants.playerRLeg[LegsPos]);
			LegsTextView.setText("Legs: "+Constants.playerLegsStrings[LegsPos]);
			break;
		case 5:
			BodyPos++;
			if(BodyPos >= Constants.playerBody.length){
				BodyPos = 0;
			}
			bodyImage.setImageResource(Constants.playerBody[BodyPos]);
			BodyTextView.setText("Body: "+Constants.playerBodyStrings[BodyPos]);
			break;
		case 6:
			PianoPos++;
			if(PianoPos >= Constants.playerPiano.length){
				PianoPos = 0;
			}
			pianoImage.setImageResource(Constants.playerPiano[PianoPos]);
			PianoTextView.setText("Piano: "+Constants.playerPianoStrings[PianoPos]);
			break;
		default:
			break;
	}
		// Runs after the index change, so the buy panel reflects the newly shown item.
		checkLocked(pos);
	}
	
	/**
	 * This is the mirror of NextClick. It steps one item back and wraps below 0 to the last item,
	 * with the same image, label and buy-panel updates.
	 */
	public void BackClick(int pos, View v){
		bloop();
		v.clearAnimation();
		v.startAnimation(pressAni);
		switch(pos){
			case 0:
				headPos--;
				// Wrap example: with 4 heads, headPos 0 becomes −1, so it is set to 4 − 1 = 3.
				if(headPos < 0){
					headPos = Constants.playerHeads.length-1;
				}
				headImage.setBackgroundResource(Constants.playerHeads[headPos]);
				HeadTextView.setText("Head: "+Constants.playerHeadStrings[headPos]);
				break;
			case 1:
				Acc1Pos--;
				if(Acc1Pos < 0){
					Acc1Pos = Constants.playerAcc1.length-1;
				}
				acc1Image.setImageResource(Constants.playerAcc1[Acc1Pos]);
				Acc1TextView.setText("Acc: "+Constants.playerAcc1Strings[Acc1Pos]);
				break;
			case 2:
				Acc2Pos--;
				if(Acc2Pos < 0){
					Acc2Pos = Constants.playerAcc1.length-1;
				}
				acc2Image.setImageResource(Constants.playerAcc1[Acc2Pos]);
				Acc2TextView.setText("Acc: "+Constants.playerAcc1Strings[Acc2Pos]);
				break;
			case 3:
				ArmsPos--;
				if(ArmsPos < 0){
					ArmsPos = Constants.playerLArm.length-1;
				}
				leftArmImage.setImageResource(Constants.playerLArm[ArmsPos]);
				rightArmImage.setImageResource(Constants.playerRArm[ArmsPos]);
				ArmsTextView.setText("Arms: "+Constants.playerArmStrings[ArmsPos]);
				break;
			case 4:
				LegsPos--;
				if(LegsPos < 0){
					LegsPos = Constants.playerLLeg.length-1;
				}
				leftLegImage.setImageResource(Constants.playerLLeg[LegsPos]);
				rightLegImage.setImageResource(Constants.playerRLeg[LegsPos]);
				LegsTextView.setText("Legs: "+Constants.playerLegsStrings[LegsPos]);
				break;
			case 5:
				BodyPos--;
				if(BodyPos < 0){
					BodyPos = Constants.playerBody.length-1;
				}
				bodyImage.setImageResource(Constants.playerBody[BodyPos]);
				BodyTextView.setText("Body: "+Constants.playerBodyStrings[BodyPos]);
				break;
			case 6:
				PianoPos--;
				if(PianoPos < 0){
					PianoPos = Constants.playerPiano.length-1;
				}
				pianoImage.setImageResource(Constants.playerPiano[PianoPos]);
				PianoTextView.setText("Piano: "+Constants.playerPianoStrings[PianoPos]);
				break;
			default:
				break;
		}
		// Runs after the index change, so the buy panel reflects the item now shown.
		checkLocked(pos);
	}
	
	/**
	 * Returns true when the row's current item can be used, meaning it is item 0 or the list has a
	 * purchase record for it with state 0. It returns false otherwise. As a side effect it hides
	 * the buy panel and turns the label black for usable items, or turns the label gray and
	 * animates the panel in for unowned ones.
	 */
	private boolean checkLocked(int pos){
		boolean locked = true;
		int arrPos = 0;
		RelativeLayout[] rLayouts = new RelativeLayout[7];
		rLayouts[0] = HeadBuyRelativeLayout;
		rLayouts[1] = Acc1BuyRelativeLayout;
		rLayouts[2] = Acc2BuyRelativeLayout;
		rLayouts[3] = ArmsBuyRelativeLayout;
		rLayouts[4] = LegsBuyRelativeLayout;
		rLayouts[5] = BodyBuyRelativeLayout;
		rLayouts[6] = PianoBuyRelativeLayout;
		
		TextView[] tLayouts = new TextView[7];
		tLayouts[0] = HeadTextView;
		tLayouts[1] = Acc1TextView;
		tLayouts[2] = Acc2TextView;
		tLayouts[3] = ArmsTextView;
		tLayouts[4] = LegsTextView;
		tLayouts[5] = BodyTextView;
		tLayouts[6] = PianoTextView;
		// Picks the selection index for the given row. An out-of-range row keeps arrPos at 0,
		// which is then treated as free.
		switch(pos){
			case 0:
				arrPos = headPos;
				break;
			case 1:
				arrPos = Acc1Pos;
				break;
			case 2:
				arrPos = Acc2Pos;
				break;
			case 3:
				arrPos = ArmsPos;
				break;
			case 4:
				arrPos = LegsPos;
				break;
			case 5:
				arrPos = BodyPos;
				break;
			case 6:
				arrPos = PianoPos;
				break;
			default:
				break;
		}
		
		AnimationUtils aniUtils = new AnimationUtils();
		Animation showCustomAni =  AnimationUtils.loadAnimation(activity, R.anim.custom_fold_in);
		
		// both accessory slots share the same stored item type
		int tmpPos = pos;
		if(pos == 2){
			tmpPos = 1;
		}

		// Item 0 of every row is free, so it skips the database search and goes straight to the
		// hidden panel and black label.
		if(arrPos != 0){
			boolean foundOne = false;
			if(customsDB.size() > 0){
				// A record matches on type, item index and state 0. Each record checked before a
				// match re-shows the panel and restarts the fold-in animation. A match then hides
				// the panel and stops the loop, so the final look depends on whether any record
				// matched.
				for(Custom c : customsDB){
					if(c.getType() == tmpPos){
						if(c.getItemPos() == arrPos){
							if(c.getState() == 0){
								foundOne = true;
								rLayouts[pos].clearAnimation();
								rLayouts[pos].setVisibility(View.GONE);
								tLayouts[pos].setTextColor(Color.BLACK);
								break;
							}
						}
					}
					tLayouts[pos].setTextColor(Color.GRAY);
					rLayouts[pos].setVisibility(View.VISIBLE);
					rLayouts[pos].bringToFront();
					rLayouts[pos].invalidate();
					rLayouts[pos].clearAnimation();
					rLayouts[pos].startAnimation(showCustomAni);
				}
			}
			else{
				// With no purchase records at all, any non-zero item is shown as unowned.
				tLayouts[pos].setTextColor(Color.GRAY);
				rLayouts[pos].setVisibility(View.VISIBLE);
				rLayouts[pos].bringToFront();
				rLayouts[pos].invalidate();
				rLayouts[pos].clearAnimation();
				rLayouts[pos].startAnimation(showCustomAni);
			}
			
			// foundOne is set only by a match, so a non-empty list with no match and an empty list
			// both end here as not usable.
			if(!foundOne){
				locked = false;	
			}			
		}
		else{
			// The free item never has a buy panel, even if one was showing for the previous item.
			rLayouts[pos].clearAnimation();
			rLayouts[pos].setVisibility(View.GONE);
			tLayouts[pos].setTextColor(Color.BLACK);
		}
		return locked;
	}
	
	/**
	 * Plays the click sound with a random shift. rnd.nextInt(5) gives 0 to 4, and subtracting 2
	 * and dividing by 10 gives −0.2 to 0.2, so the value passed is one of 0.8, 0.9, 1.0, 1.1 or
	 * 1.2.
	 */
	private void bloop(){
		float shift = 1;
		float randomShift = ((float)(rnd.nextInt(5)-2))/10;
		shift += randomShift;
		SoundManagerNewEffects.getInstance().playNote(R.raw.bloop, shift);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A zero-zero transition removes the exit animation when the activity is paused, including
		// after finish in Confirm.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * This is the coin-counter pulse built in onCreate, started when a purchase lowers the
	 * balance.
	 */
	ScaleAnimation pressingAni;
	private ImageView coinImage;
	/**
	 * Starts a buy for the row whose buy panel was clicked, but only if the balance covers
	 * ITEMCOST. Otherwise it shows a notice instead.
	 */
	public void purchase_click(View v){
		if(Processes.addCoins(activity, 0, null, false) >= ITEMCOST){
			// The clicked view's tag must hold the row number as decimal text (0 to 6), in the
			// same order checkLocked uses. A missing or non-numeric tag throws here.
			int pos =  Integer.parseInt(v.getTag().toString());
			showAPopup(pos, 0);
		}
		else{
			Processes.showPopup(activity, baseRelativeLayout, "You need " + ITEMCOST +" coins to purchase this item.", "Okay", 0);
		}
	}
	
	/**
	 * Checks all seven rows. If any shows an item that is neither free nor owned, it asks through
	 * showAPopup (the unbought warning) before saving. Otherwise it saves directly.
	 */
	public void ConfirmClick(View v){
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		settings.edit();
		
		boolean unbought = false;
		// The loop stops at the first unusable row. Rows after it are not refreshed by checkLocked
		// in that case.
		for(int i = 0; i < 7; i++){
			boolean isGoodToGo = checkLocked(i);
			if(!isGoodToGo){
				unbought = true;
				break;
			}
		}
		if(unbought)
			showAPopup(1, 1);
		else
			Confirm();
	}
	
	/**
	 * Writes the selection index of each row that checkLocked reports as usable. Unowned
	 * selections are skipped, so those keys keep their earlier saved values. It then updates the
	 * widget and closes the screen.
	 */
	public void Confirm(){
		SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();

		if(checkLocked(0))
			editor.putInt("CustomHead", headPos);
		if(checkLocked(1))
			editor.putInt("CustomAcc1", Acc1Pos);
		if(checkLocked(2))
			editor.putInt("CustomAcc2", Acc2Pos);
		if(checkLocked(3))
			editor.putInt("CustomArms", ArmsPos);
		if(checkLocked(4))
			editor.putInt("CustomLegs", LegsPos);
		if(checkLocked(5))
			editor.putInt("CustomBody", BodyPos);
		if(checkLocked(6))
			editor.putInt("CustomPiano", PianoPos);
		// commit writes synchronously. That matters because setWidget rereads these same
		// preferences to draw the widget, and would otherwise show the old parts.
		editor.commit();
		setWidget();
		activity.finish();
	}
	
	/**
	 * Rebuilds every instance of the TestWidget provider from preferences, with the top score
	 * text, the saved pianist parts and a tap action that opens TestWidgetActivity.
	 */
	private void setWidget(){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.test_widget);
		ComponentName thisWidget = null;
		thisWidget = new ComponentName(this, TestWidget.class);

		SharedPreferences settings = getSharedPreferences("UserPrefs", 0);
		// A missing score key shows as "Top Score: 0".
		int topScore = settings.getInt("WidgetTestScore", 0);
		
		remoteViews.setTextViewText(R.id.scoreTextView, "Top Score: "+topScore);
		draw_pianist(this, remoteViews);
		Intent configIntent = new Intent(this, TestWidgetActivity.class);
		PendingIntent configPendingIntent = PendingIntent
				.getActivity(this, 0, configIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.baseLinearLayout,
				configPendingIntent);
		// Passing a ComponentName applies the same RemoteViews to every widget of that provider.
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}
	
	/**
	 * This is the widget version of the figure. It sets nine ImageViews in the widget layout to
	 * the saved part images, using the same getters and back-to-front order as draw_pianist, with
	 * the two accessories as separate images.
	 */
	private void draw_pianist(Context context, RemoteViews remoteViews){
		SharedPreferences settings = context.getSharedPreferences("UserPrefs", 0);
		
		remoteViews.setImageViewResource(R.id.image1ImageView, Processes.getCustomLArm(settings));
		remoteViews.setImageViewResource(R.id.image2ImageView, Processes.getCustomLLeg(settings));
		remoteViews.setImageViewResource(R.id.image3ImageView, Processes.getCustomBody(settings));	
		
		remoteViews.setImageViewResource(R.id.image4ImageView, Processes.getCustomHead(settings));	
		
		remoteViews.setImageViewResource(R.id.image5ImageView, Processes.getCustomAcc1(settings));	
		remoteViews.setImageViewResource(R.id.image6ImageView, Processes.getCustomAcc2(settings));	
		
		remoteViews.setImageViewResource(R.id.image7ImageView, Processes.getCustomRArm(settings));	
		remoteViews.setImageViewResource(R.id.image8ImageView, Processes.getCustomRLeg(settings));	
		
		remoteViews.setImageViewResource(R.id.image9ImageView, Processes.getCustomPiano(settings));
	}
	
	/**
	 * Shows a centred modal card over the base layout. popupType 0 offers to buy the current item
	 * of row Itemtype. Any other popupType warns about unbought items, and its button runs
	 * Confirm. Processes.ableViews is called with false on the base layout here and with true when
	 * a buy popup closes.
	 */
	private void showAPopup(int Itemtype, int popupType){
		Processes.ableViews(baseRelativeLayout, false);
		int popupWidth, popupHeight;

		popupWidth = (int) Math.round(((double) screenWidth)*0.5);
		popupHeight = (int) Math.round(((double) screenHeight)*0.5);
		// In landscape the card is half the width and half the height, for example 960x540 on
		// 1920x1080. In portrait it is a square half the width on each side, for example 540x540
		// on 1080x1920.
		if(screenWidth < screenHeight){
			popupWidth = (int) Math.round(((double) screenWidth)*0.5);
			popupHeight = (int) Math.round(((double) screenWidth)*0.5);
		}

		RelativeLayout popup = new RelativeLayout(activity);
		popup.setBackgroundResource(R.drawable.button_plain);

		final RelativeLayout.LayoutParams popuprelativeLayoutParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
		popuprelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		String sentence = "";
		int arrPos = 0;
		// The original row number is kept here because Itemtype may be lowered below. The Buy
		// handler needs the row to hide the right panel.
		final int fBuyType = Itemtype;
		switch(popupType){
		case 0:
			switch(Itemtype){
			case 0:
				arrPos = headPos;
				sentence += "Are you sure you want to buy this custom head";
				break;
			case 1:
				arrPos = Acc1Pos;
				sentence += "Are you sure you want to buy this custom accessory";
				break;
			case 2:
				arrPos = Acc2Pos;
				sentence += "Are you sure you want to buy this custom accessory";
				// The second accessory row is stored as type 1, the same type checkLocked searches
				// for both accessory rows. Buying an item in either slot therefore unlocks it for
				// both.
				Itemtype -= 1;
				break;
			case 3:
				arrPos = ArmsPos;
				sentence += "Are you sure you want to buy these custom arms";
				break;
			case 4:
				arrPos = LegsPos;
				sentence += "Are you sure you want to buy these custom legs";
				break;
			case 5:
				arrPos = BodyPos;
				sentence += "Are you sure you want to buy this custom body";
				break;
			case 6:
				arrPos = PianoPos;
				sentence += "Are you sure you want to buy this custom piano";
				break;
			default:
				break;
			}
			// The price is appended as fixed text, separately from ITEMCOST.
			sentence += " for 5 coins?";

			break;
		default:
			sentence = "You have unbought items selected. Are you sure you want to continue without purchasing?";
			break;
		}

		// Final copies of the item index and the stored type, for the Buy listener below.
		final int fArrPos = arrPos;
		final int fType = Itemtype;

		TextView textView = new TextView(activity);
		textView.setText(sentence);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 18);
		textView.setGravity(Gravity.CENTER);

		// The message takes the top 70% of the card minus 20 px with 20 px margins, for example
		// round(540 × 0.7) − 20 = 358 px high on a 540 px card.
		RelativeLayout.LayoutParams relativeLayoutRelativeLayoutParams2 = new RelativeLayout.LayoutParams(popupWidth, (int) Math.round(((double)popupHeight)*0.7)-20);
		relativeLayoutRelativeLayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relativeLayoutRelativeLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutRelativeLayoutParams2.setMargins(20, 20, 20, 20);



		Button cancelButton = new Button(activity);
		cancelButton.setText("Cancel");
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 25);
		final RelativeLayout fpopup = popup;
		cancelButton.setOnClickListener(new OnClickListener()
		{ 
			@Override
			public void onClick(View v)
			{ 
				// Cancel removes the card and calls Processes.ableViews with true on the base
				// layout. Nothing is bought or saved.
				baseRelativeLayout.removeView(fpopup);
				Processes.ableViews(baseRelativeLayout, true);
				Animation fadeOutAni = AnimationUtils.loadAnimation(activity, R.anim.fade_out_animation);
				fpopup.clearAnimation();
				fpopup.startAnimation(fadeOutAni);
			}
		});

		// Each button is a third of the card wide and a fifth of it high, for example 320x108 on a
		// 960x540 card. Cancel is inset popupWidth/7 from the left, and the confirm button mirrors
		// it on the right.
		RelativeLayout.LayoutParams relativeLayoutCancelButtonParams2 = new RelativeLayout.LayoutParams(popupWidth/3, popupHeight/5);
		relativeLayoutCancelButtonParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayoutCancelButtonParams2.setMargins(popupWidth/7, 20, 20, 20);

		Button confirmButton = new Button(activity);
		if(popupType == 0)
			confirmButton.setText("Buy");
		else
			confirmButton.setText("Continue");
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 25);
		confirmButton.setOnClickListener(new OnClickListener()
		{ 
			@Override
			public void onClick(View v)
			{ 
				// For a purchase, the handler stores a record with state 0 and reloads the list so
				// that checkLocked sees it, hides the row's panel, charges ITEMCOST and animates
				// the counter. For the unbought warning it just saves and closes through Confirm.
				if(popupType == 0){
					SoundManagerNewEffects.getInstance().playNote(R.raw.chaching, 1.0f, 0.4f);
					// The record holds the stored type (1 for both accessory rows), state 0 and
					// the item index. checkLocked later treats state 0 as owned.
					Custom custom = new Custom(fType, 0, fArrPos);
					db.createCustom(custom);
					customsDB = db.getCustoms();
					RelativeLayout[] rLayouts = new RelativeLayout[7];
					rLayouts[0] = HeadBuyRelativeLayout;
					rLayouts[1] = Acc1BuyRelativeLayout;
					rLayouts[2] = Acc2BuyRelativeLayout;
					rLayouts[3] = ArmsBuyRelativeLayout;
					rLayouts[4] = LegsBuyRelativeLayout;
					rLayouts[5] = BodyBuyRelativeLayout;
					rLayouts[6] = PianoBuyRelativeLayout;
					// The panel is looked up by the original row number, so a purchase from the
					// second accessory row hides that row's panel, not the first one's.
					rLayouts[fBuyType].clearAnimation();
					rLayouts[fBuyType].setVisibility(View.GONE);
					// The balance is read before and after subtracting ITEMCOST, and these two
					// values are the bounds of the count-down.
					int startCoins = Processes.addCoins(activity, 0, null, false);
					int endCoins = Processes.addCoins(activity, ITEMCOST*-1, baseRelativeLayout, true);
					coinTextView.startAnimation(pressingAni);
					// Counts the displayed balance from the old value to the new one over 500 ms,
					// for example 12 down to 7, while the counter pulses.
					ValueAnimator va = new ValueAnimator();
					va.setObjectValues(startCoins, endCoins);
					va.setDuration(500);
					va.setStartDelay(0);
					va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							coinTextView.setText(animation.getAnimatedValue().toString());
						}
					});
					va.start();
					// The card is removed and ableViews is called with true, just as the Cancel
					// path does.
					baseRelativeLayout.removeView(fpopup);
					Processes.ableViews(baseRelativeLayout, true);
					Animation fadeOutAni = AnimationUtils.loadAnimation(activity, R.anim.fade_out_animation);
					fpopup.clearAnimation();
					fpopup.startAnimation(fadeOutAni);
				}
				else
					Confirm();
			}
		});
		RelativeLayout.LayoutParams Confirm2Params2 = new RelativeLayout.LayoutParams(popupWidth/3, popupHeight/5);
		Confirm2Params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Confirm2Params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		Confirm2Params2.setMargins(20, 20, popupWidth/7, 20);

		// The card is added to the base layout before its children, and its slide-in animation is
		// started once it is in the hierarchy.
		baseRelativeLayout.addView(popup,popuprelativeLayoutParams);
		popup.addView(textView, relativeLayoutRelativeLayoutParams2);
		popup.addView(cancelButton, relativeLayoutCancelButtonParams2);
		popup.addView(confirmButton, Confirm2Params2);


		Animation slideInAni = AnimationUtils.loadAnimation(activity, R.anim.slide_in_animation);
		popup.clearAnimation();
		popup.startAnimation(slideInAni);
	}
}
