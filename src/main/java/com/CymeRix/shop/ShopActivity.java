/*
 * Shows a purchase panel for the single item named by the "shopItem" intent extra, which is either
 * a game key or a piano-sound key. onCreate matches that key against two lists to get a cost and
 * list index, shows the coin balance, sizes the views with setViews and slides the panel up into
 * place. buy_Click deducts the cost, plays a sound and writes the item's key to the "UserPrefs"
 * preferences. Every exit, whether the buy button, the back button or the back key, goes through
 * closeWindow, which slides the panel down and then finishes the activity.
 */
package com.CymeRix.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ShopActivity extends Activity {
	private Activity activity;
	private TextView textTextView, buyTextView, backTextView, coinTextView;	
	private RelativeLayout buyButton, backButton, baseRelativeLayout;
	private ImageView backgroundImage, coinImage;
	private int cost, soundID, screenHeight, screenWidth;
	private String shopItem;
	/**
	 * game is true only when the key came from the games list. clickable lets one button press be
	 * handled before closing and is restored only when a purchase is refused.
	 */
	private boolean game, clickable;
	private SoundPool sp;
	/**
	 * Membership in this list marks a sound item costing 20 coins. Its index, plus one, selects
	 * the row in Constants.pianoTypes and Constants.pianoImageResources.
	 */
	private final ArrayList<String> sounds = new ArrayList<String>(Arrays.asList("FishPianoUnlocked", "GuitarUnlocked", "HarpsichordUnlocked", "OrchestraUnlocked", "TrumpetUnlocked", "VoiceUnlocked")); //when add piano types, add pref here
	/**
	 * Membership in this list marks a game item costing 40 coins. Its index picks the case in the
	 * switch in onCreate.
	 */
	private final ArrayList<String> games = new ArrayList<String>(Arrays.asList("FishHighScore", "MoleHighScore", "CowboyHighScore"));//put preference names in here

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_shop);	
		activity = this;		
		game = false;
		clickable = true;
		
		//load sound pool
		sp = Processes.createSoundPool(sp);
		soundID = sp.load(activity, R.raw.chaching, 1);	
		
		//game titles
    	String[] gameString = new String[] {getResources().getString(R.string.title_activity_fish_game),getResources().getString(R.string.title_activity_mole_main),getResources().getString(R.string.title_activity_cowboy_main)};
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		textTextView = (TextView) findViewById(R.id.textTextView);		
		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		backButton = (RelativeLayout) findViewById(R.id.backButton);
		buyButton = (RelativeLayout) findViewById(R.id.buyButton);
		backTextView = (TextView) findViewById(R.id.backTextView);
		buyTextView = (TextView) findViewById(R.id.buyTextView);
		coinTextView = (TextView) findViewById(R.id.coinTextView);
		coinImage = (ImageView) findViewById(R.id.coinImage);
		backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
		
		//get passed item
		Intent intent = getIntent();
		shopItem = intent.getStringExtra("shopItem");
			
		//get cost and base numbers
		int pos = -1;
		if (games.contains(shopItem)) {
			//is a game
			cost = 40;
			pos = games.indexOf(shopItem);
			game = true;
		}
		else if (sounds.contains(shopItem)) {
			//is a sound
			cost = 20;
			pos = sounds.indexOf(shopItem);
		}
		
		//set coin text
		int curCoins = Processes.addCoins(activity, 0, null, false);
		coinTextView.setText(" " + curCoins);
		
		if (pos>-1 && game == false) {
			//set text details of layout
			String title = Constants.pianoTypes[pos+1][0];
			textTextView.setText("Would you like to buy the " + title + " piano sound for " + cost + " coins?");
		}
		
		// setViews shrinks screenWidth and screenHeight by the margins. The slide-in distance and
		// the image size below therefore use the inset values.
		setViews();

		//animation, sliding in
		TranslateAnimation slideInAnimation = new TranslateAnimation(0, 0, this.screenHeight, 0);
		slideInAnimation.setInterpolator(new DecelerateInterpolator(2));
		slideInAnimation.setDuration(300);
		slideInAnimation.setFillAfter(true);//allows content to stay at end
		baseRelativeLayout.startAnimation(slideInAnimation);	
			
		if (game) {
			switch (pos) {
				case 0:
					baseRelativeLayout.setBackgroundResource(R.drawable.button_fish);
					backgroundImage.setImageResource(R.drawable.shop_fish_bg);
					textTextView.setText(gameString[pos] + " is a game that utilises the skills covered in the reading lessons.\r\nWould you like to unlock it for " + cost + " coins?");
					break;
				case 1:
					baseRelativeLayout.setBackgroundResource(R.drawable.shop_mole_sky);
					backgroundImage.setImageResource(R.drawable.shop_mole_bg);
					textTextView.setText(gameString[pos] + " is a game that utilises the skills covered in the timing lessons.\r\nWould you like to unlock it for " + cost + " coins?");
					break;
				case 2:
					baseRelativeLayout.setBackgroundResource(R.drawable.button_cowboy);
					backgroundImage.setImageResource(R.drawable.shop_cowboy_bg);
					textTextView.setText(gameString[pos] + " is a game that utilises the skills covered in the 8th and 9th understanding lessons.\r\nWould you like to unlock it for " + cost + " coins?");
				default:
			}
		}
		else {
			// The image is a square sized from the inset height. For example, a 720 px screen
			// gives a margin of 24 and an inset height of 672, so the side is round(672 / 2.2) =
			// 305 px.
			int size = (int) Math.round((screenHeight/2.2));	
			LayoutParams layoutParams = new LayoutParams(size, size);
			layoutParams.addRule(RelativeLayout.BELOW, textTextView.getId());
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			backgroundImage.setLayoutParams(layoutParams);	
			backgroundImage.setScaleType(ScaleType.FIT_XY);
			backgroundImage.setImageResource(Constants.pianoImageResources[pos+1]);
		}
    }
    
    /**
     * All sizes come from the raw display size, read before this method subtracts the margins. For
     * example, at 1280x720: text is 48 px, buttons are 256x120 and the margin is 24. The text box
     * and button offsets then use the inset width of 1232.
     */
    private void setViews() {
    	//set text size
		int textSize = screenHeight/15;  		
	    textTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);	 
	    backTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	    buyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	    coinTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	    
	    //set button sizes
	    int bWidth = (screenWidth)/5;
	    int bHeight = (screenHeight)/6;
	    int buttonsGapWidth = ((screenWidth/2) - bWidth)/2;
	    int margin = screenHeight/30;
	    
	    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
	    layoutParams.setMargins(margin,margin,margin,margin);
	    baseRelativeLayout.setLayoutParams(layoutParams);
	    
	    //screen size now refers to the inset base layout
	    screenWidth -= (2*margin); 
	    screenHeight -= (2*margin);
	    
	    layoutParams = new LayoutParams(bWidth,bHeight);
	    // Places the right edge of the back button one margin left of the centre. With the inset
	    // width of 1232, the left margin is 616 - (24 + 256) = 336, so the button ends at 592.
	    layoutParams.setMargins((screenWidth/2)-(margin+bWidth),0,0,margin);
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    backButton.setLayoutParams(layoutParams);   
	    
	    layoutParams = new LayoutParams(bWidth,bHeight);
	    // The buy button starts one margin right of the centre, at 640. The two buttons therefore
	    // sit symmetrically about x = 616, with a gap of 2 * margin between them.
	    layoutParams.setMargins((screenWidth/2)+margin,0,0,margin);
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    buyButton.setLayoutParams(layoutParams);   
	    
	    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    layoutParams.setMargins(0,margin,margin,0);
	    coinTextView.setLayoutParams(layoutParams);
	    
	    //image
	    layoutParams = new LayoutParams(textSize, textSize);
	    layoutParams.addRule(RelativeLayout.LEFT_OF, coinTextView.getId());
	    layoutParams.setMargins(0,margin+(margin/3),0,0);
		coinImage.setLayoutParams(layoutParams); 
	    
	    //text box
	    layoutParams = new LayoutParams(screenWidth,LayoutParams.WRAP_CONTENT);
	    layoutParams.setMargins(margin,0,margin,0);
	    layoutParams.addRule(RelativeLayout.BELOW,coinImage.getId());
	    textTextView.setLayoutParams(layoutParams); 
    }
    
    public void back_Click(View v) {
    	//close this window
        if (clickable) {
        	clickable = false;
		    AnimationUtils aU = new AnimationUtils();
		    Animation a = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
		    a.setAnimationListener(new AnimationListener() {
		        @Override public void onAnimationStart(Animation animation) {
		        }
		        
		        @Override public void onAnimationRepeat(Animation animation) {
		        }
		        
		        @Override public void onAnimationEnd(Animation animation) {
		            // Runs only after the press animation ends, so the press feedback is seen
		            // before the panel starts to slide away.
		            closeWindow();
		        }         
		    });                
		    v.clearAnimation(); 
		    v.startAnimation(a);
        }
	}
	
	public void buy_Click(View v) {
		//purchase content, then close
        if (clickable) {
        	clickable = false;
        	//check that the user has enough gold to buy it
			int coins = Processes.addCoins(activity, 0, null, false);
			if (coins >= cost) {
				// Deducts the coins by passing the negated cost as the delta.
				Processes.addCoins(activity, (cost*-1), null, false);
				int count = 0;
				int maxSleepChecks = 1000;            	
		        int sleep = 10;
				// play returns 0 when the sound cannot start yet, for instance while the sample is
				// still loading. This loop retries every 10 ms, up to 1000 times, so it can block
				// the calling thread for about 10 seconds.
				while (sp.play(soundID, 0.8f, 0.8f, 1, 0, 1f) == 0 && count < maxSleepChecks) {
				    count++;
				    SystemClock.sleep(sleep);                            
				}
				//save to user prefs
				SharedPreferences settings = activity.getSharedPreferences("UserPrefs", 0);
				Editor editor = settings.edit();
				// A game is recorded as an integer high score of 0 under its key. A sound is
				// recorded as a boolean true flag.
				if (game) {
					//set high score to 0
					editor.putInt(shopItem, 0);
				}
				else {
					editor.putBoolean(shopItem, true);
				}
				// commit writes synchronously, so the purchase is stored before the close
				// animation starts.
				editor.commit();
				
				//close the window
		    	AnimationUtils aU = new AnimationUtils();
			    Animation a = AnimationUtils.loadAnimation(activity, R.anim.press_animtion);
			    a.setAnimationListener(new AnimationListener() {
			        @Override public void onAnimationStart(Animation animation) {
			        }
			        
			        @Override public void onAnimationRepeat(Animation animation) {
			        }
			        
			        @Override public void onAnimationEnd(Animation animation) {
			            closeWindow();
			        }         
			    });                
			    v.clearAnimation(); 
			    v.startAnimation(a);
        	}
        	else {
        		// Re-enables the buttons because the panel stays open after the refusal popup.
        		clickable = true;
        		Processes.showPopup(activity, baseRelativeLayout, "You don't have enough coins to unlock this.\r\nGo and do some lessons to earn more!", "Okay", -1);
        	}
        }
	}
	
	private void closeWindow() {
		// Moves the panel down by the inset screen height. AccelerateInterpolator(2) makes it
		// speed up as it leaves. It ends off-screen and stays there because of fillAfter.
		TranslateAnimation slideAwayAnimation = new TranslateAnimation(0, 0, 0, this.screenHeight);
		slideAwayAnimation.setInterpolator(new AccelerateInterpolator(2));
		slideAwayAnimation.setDuration(300);
		slideAwayAnimation.setFillAfter(true);//allows content to stay at end
		slideAwayAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The activity finishes only when the slide ends.
				activity.finish();	
			}	   
		});
		// Clears any running animation, such as an unfinished slide-in, so the slide-out starts
		// from the current position.
		baseRelativeLayout.clearAnimation();
		baseRelativeLayout.startAnimation(slideAwayAnimation);
	}
    
    @Override
    public void onBackPressed() {
    	// This path is not gated by clickable. Repeated back presses restart the slide-out.
    	closeWindow();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
	    switch(keyCode) {
	        // The back key is consumed here by returning true, so the default back handling does
	        // not run. All other keys fall through to the superclass.
	        case KeyEvent.KEYCODE_BACK:
	        	closeWindow();	        	
	        	result = true;
	            break;
	        default:
	            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
