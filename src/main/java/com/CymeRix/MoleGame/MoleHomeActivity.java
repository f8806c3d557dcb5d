/*
 * Runs the mole game's home screen. It builds a layered scene sized from the display, shows two
 * moles that dive in turn while the screen is idle, and plays looping title music. A tap plays a
 * closing tune, and when that tune ends the activity launches MoleMain if
 * Processes.isFullVersionNoRedirect allows it, then finishes itself. onCreate sets up the views,
 * sound and music, then calls DrawTheThings before StartTheThings, because the dive tasks index
 * into the moleLayouts array that DrawTheThings fills. The flags gameInProgress and
 * idleLoopRunning are shared between the UI thread and the timer threads, and together they stop
 * the self-rescheduling dive loop and let it restart.
 */
package com.CymeRix.MoleGame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;

import java.util.Timer;
import java.util.TimerTask;

public class MoleHomeActivity extends Activity
{
	private int screenHeight;
	private Activity activity;
	private RelativeLayout baseRelativeLayout;
	private RelativeLayout midRelativeLayout;
	private RelativeLayout foreRelativeLayout;
	private RelativeLayout backMidRelativeLayout;
	private RelativeLayout backForeRelativeLayout;
	private RelativeLayout realBackRelativeLayout;
	private RelativeLayout CloudInnerRelativeLayout;
	private RelativeLayout CloudRelativeLayout;
	private RelativeLayout[] moleLayouts;
	private RelativeLayout grassCoverRelLayout;
	private TextView titleText;
	private TextView centerTextView;
	private int soundID;
	private int topScore;
	/**
	 * True while the idle screen accepts taps and the moles keep diving; a tap or onPause clears
	 * it, and timer threads read it when they fire.
	 */
	private boolean gameInProgress;
	/**
	 * Marks whether a NextThing chain is still alive, so onResume does not start a second chain
	 * beside a running one.
	 */
	private boolean idleLoopRunning;
	private int screenWidth;
	private SoundPool sp;
	/**
	 * Both players are static but are created again on each onCreate.
	 */
	private static MediaPlayer backgroundMusicPlayer;
	private static MediaPlayer backgroundMusicPlayer2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mole_home);

		activity = this;
		// Must be true before StartTheThings, or the first NextThing run would end the loop at
		// once.
		gameInProgress = true;

		baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
		midRelativeLayout = (RelativeLayout) findViewById(R.id.midRelativeLayout);
		foreRelativeLayout = (RelativeLayout) findViewById(R.id.foreRelativeLayout);
		backMidRelativeLayout = (RelativeLayout) findViewById(R.id.backMidRelativeLayout);
		backForeRelativeLayout = (RelativeLayout) findViewById(R.id.backForeRelativeLayout);
		realBackRelativeLayout = (RelativeLayout) findViewById(R.id.realBackRelativeLayout);
		CloudInnerRelativeLayout = (RelativeLayout) findViewById(R.id.CloudInnerRelativeLayout);
		CloudRelativeLayout = (RelativeLayout) findViewById(R.id.CloudRelativeLayout);
		titleText = (TextView) findViewById(R.id.titleTextView);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/BerlinSansFBDemiBold.ttf");
		titleText.setTypeface(myTypeface);

		centerTextView = (TextView) findViewById(R.id.centerTextView);
		// Fading 0 to 1 over 800 ms and then reversing without end gives a continuous 1.6 second
		// blink.
		AlphaAnimation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
		blinkAnimation.setDuration(800);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);

		centerTextView.clearAnimation();
		centerTextView.setAnimation(blinkAnimation);

		// Makes the hardware volume keys control the music stream that both players use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;

		sp = Processes.createSoundPool(sp);

		soundID = sp.load(activity, R.raw.mole_up, 1);

		SharedPreferences prefs = activity.getSharedPreferences("UserPrefs",
				Context.MODE_PRIVATE);
		// A missing key reads as 0, so the tutorial opens on the first launch.
		topScore = prefs.getInt("MoleHighScore", 0);

		backgroundMusicPlayer = MediaPlayer.create(activity, R.raw.mole_home);
		backgroundMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The title music loops and is started in onResume, which the lifecycle runs right after
		// onCreate.
		backgroundMusicPlayer.setLooping(true);
		backgroundMusicPlayer.setVolume(1.0f, 1.0f);

		// The closing tune does not loop, so its completion listener fires once, after a full
		// play-through.
		backgroundMusicPlayer2 = MediaPlayer.create(activity,
				R.raw.mole_home_end);
		backgroundMusicPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
		backgroundMusicPlayer2.setVolume(1.0f, 1.0f);

		backgroundMusicPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (activity.isFinishing())
					{}
					else
					{
						// The home activity finishes in both branches, but MoleMain starts only
						// when this check passes.
						if (Processes.isFullVersionNoRedirect(activity))
						{
							Intent gameIntent = null;
							gameIntent = new Intent(activity, MoleMain.class);
							gameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(gameIntent);
						}

						activity.finish();
					}
				}
			});
		DrawTheThings();
		StartTheThings();
	}

	private void StartTheThings()
	{
		Timer gameTimer = new Timer();
		// Set before scheduling, so the onResume that follows onCreate sees a live chain and does
		// not start a second one.
		idleLoopRunning = true;
		gameTimer.schedule(new NextThing(), 0);

		// Show the tutorial until a score has been recorded
		if (topScore <= 0)
		{
			// Passing null is allowed because the click handler ignores its view.
			HowToPlayClick(null);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		synchronized (this)
		{
			gameInProgress = true;
			// After a pause, the next NextThing run calls keepIdleLoop, sees false, clears
			// idleLoopRunning and stops the chain, so this restarts it. If the activity resumes
			// before that run, the flag is still true and the old chain simply continues.
			if (!idleLoopRunning)
			{
				idleLoopRunning = true;
				new Timer().schedule(new NextThing(), 0);
			}
		}
		backgroundMusicPlayer.start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		gameInProgress = false;
		// Pausing and rewinding player2 means its completion listener does not fire, so leaving
		// mid-tune does not start the game.
		backgroundMusicPlayer.pause();
		if (backgroundMusicPlayer2.isPlaying())
		{
			backgroundMusicPlayer2.pause();
			backgroundMusicPlayer2.seekTo(0);
		}
	}

	/**
	 * Copies gameInProgress into idleLoopRunning under the same lock as onResume, so a chain that
	 * stops records this atomically.
	 */
	private synchronized boolean keepIdleLoop()
	{
		idleLoopRunning = gameInProgress;
		return idleLoopRunning;
	}

	private void DrawTheThings()
	{
		// The cloud is two thirds of the width and two fifths of the height, centred horizontally
		// and placed 5% down; on a 1080x1920 screen that gives 720x768 at a left margin of 180 and
		// a top margin of 96.
		int cloudWidth = (int) Math.round(screenWidth / 1.5);
		int cloudHeight = (int) Math.round(screenHeight / 2.5);

		RelativeLayout.LayoutParams cloudParams = new RelativeLayout.LayoutParams(
				cloudWidth, cloudHeight);
		cloudParams.setMargins((screenWidth - cloudWidth) / 2,
				(int) Math.round(screenHeight * .05), 0, 0);

		FrameLayout.LayoutParams backMidParams = new FrameLayout.LayoutParams(
				(int) Math.round(screenWidth * 1.125), screenHeight);
		backMidRelativeLayout.setLayoutParams(backMidParams);

		FrameLayout.LayoutParams backForeParams = new FrameLayout.LayoutParams(Math.round(screenWidth
				* 1), screenHeight);
		backForeRelativeLayout.setLayoutParams(backForeParams);

		RelativeLayout.LayoutParams cloudRLParams = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight);
		CloudRelativeLayout.setLayoutParams(cloudRLParams);
		CloudInnerRelativeLayout.setLayoutParams(cloudParams);

		// Each hole is one eighth of the width, with height at 0.9568 of that; 1080 wide gives 135
		// by 129.
		int moleHoleWidth = screenWidth / 8;
		int moleHoleHeight = (int) Math.round(moleHoleWidth * 0.9568);

		RelativeLayout fence = new RelativeLayout(activity);
		fence.setBackgroundResource(R.drawable.mole_fence);

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight);
		// Zero, so the negated bottom margin leaves the fence flush with the bottom.
		int bottomMarg = 0;
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlParams.setMargins(0, 0, 0, bottomMarg * -1);

		foreRelativeLayout.addView(fence, rlParams);

		moleLayouts = new RelativeLayout[2];

		for (int i = 0; i < 2; i++)
		{
			// Puts the hole centres at one quarter and three quarters of the width; at 1080 px the
			// left edges are 270-67=203 and 203+540=743.
			int leftLoc = (screenWidth / 4) - (moleHoleWidth / 2) + ((screenWidth
					* i) / 2);

			// The back half of each hill goes in baseRelativeLayout and the front half in
			// foreRelativeLayout, with the mole placed separately in midRelativeLayout.
			RelativeLayout backRingL = new RelativeLayout(activity);
			backRingL.setBackgroundResource(R.drawable.mole_hill_back);
			rlParams = new RelativeLayout.LayoutParams(moleHoleWidth,
					moleHoleHeight);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlParams.setMargins(leftLoc, 0, 0, moleHoleWidth / 2);

			baseRelativeLayout.addView(backRingL, rlParams);

			RelativeLayout arrow = new RelativeLayout(activity);
			arrow.setBackgroundResource(R.drawable.mole_char_arms_down);
			int moleHeight = (int) Math.round(moleHoleWidth * .5);
			int moleWidth = (int) Math.round(moleHeight * 2.693);
			// LayoutParams takes width then height, so the mole is moleHeight wide and moleWidth
			// tall; a 135 hole gives 68 by 183.
			rlParams = new RelativeLayout.LayoutParams(moleHeight, moleWidth);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Dividing by four centres the mole in the hole (about 34 of 135). The negative bottom
			// margin, round(129*-1.1)=-142, pushes the mole that far below the bottom edge.
			int marginHome = (int) Math.round(moleHoleWidth * .25);
			int bottomMarg2 = (int) Math.round(moleHoleHeight * -1.1);
			rlParams.setMargins(marginHome + leftLoc, 0, 0, bottomMarg2);
			midRelativeLayout.addView(arrow, rlParams);
			// Index i matches the hole position that moleDive and the timer tasks pass in.
			moleLayouts[i] = arrow;
		}

		grassCoverRelLayout = new RelativeLayout(activity);
		grassCoverRelLayout.setBackgroundColor(Color.argb(255, 123, 172, 54));
		// The grass strip spans the width and is hole width / 1.8 tall, 75 px for a 135 hole.
		rlParams = new RelativeLayout.LayoutParams(screenWidth,
				(int) Math.round(moleHoleWidth / 1.8));
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlParams.setMargins(0, 0, 0, bottomMarg * -1);

		midRelativeLayout.addView(grassCoverRelLayout, rlParams);

		for (int i = 0; i < 2; i++)
		{
			int leftLoc = (screenWidth / 4) - (moleHoleWidth / 2) + ((screenWidth
					* i) / 2);

			RelativeLayout frontRingL = new RelativeLayout(activity);
			frontRingL.setBackgroundResource(R.drawable.mole_hill_front);
			rlParams = new RelativeLayout.LayoutParams(moleHoleWidth,
					moleHoleHeight);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlParams.setMargins(leftLoc, 0, 0, moleHoleWidth / 2);
			foreRelativeLayout.addView(frontRingL, rlParams);
		}
	}

	public void Layout_Click(View v)
	{
		if (gameInProgress)
		{
			if (Processes.isFullVersionNoRedirect(activity))
			{
				centerTextView.clearAnimation();
				centerTextView.setVisibility(View.INVISIBLE);

				// Clearing the flag blocks repeat taps, makes pending playNote tasks skip, and
				// ends the NextThing chain on its next run.
				gameInProgress = false;
				backgroundMusicPlayer.stop();
				backgroundMusicPlayer2.start();
				Timer t2;
				t2 = new Timer();
				// Both moles dive together 850 ms after the tap, through playNote2, which does not
				// check gameInProgress.
				t2.schedule(new playNote2(0), (long) (350 + 500));
				t2.schedule(new playNote2(1), (long) (350 + 500));
			}
			else
			{
				Processes.showPopup2(
						activity,
						realBackRelativeLayout,
						"You need to buy the full version for only $2(US) to play this game.\r\n"
								+ "This helps support development of the app.\r\n\r\n"
								+ "Would you like to see the full version in the app store?",
						"No", "Okay", 1);
			}
		}
	}

	private void moleDive(final int position)
	{
		activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A negative Y delta moves the mole up by half the screen height (960 px on a
					// 1920 screen) over 350 ms, slowing as it rises.
					TranslateAnimation anim = new TranslateAnimation(0, 0, 0, (screenHeight / 2) * -1);
					anim.setDuration(350);
					anim.setInterpolator(new DecelerateInterpolator(2));

					anim.setAnimationListener(new Animation.AnimationListener()
						{

							@Override
							public void onAnimationStart(Animation arg0)
							{
								moleLayouts[position].setBackgroundResource(R.drawable.mole_dive1);

							}

							@Override
							public void onAnimationRepeat(Animation arg0)
							{
							}

							@Override
							public void onAnimationEnd(Animation arg0)
							{
								// The return leg runs from -h/2 back to 0 over another 350 ms
								// while speeding up, so each dive lasts 700 ms. The mole keeps the
								// mole_dive2 image afterwards.
								moleLayouts[position].setBackgroundResource(R.drawable.mole_dive2);
								TranslateAnimation anim2 = new TranslateAnimation(0, 0, (screenHeight / 2) * -1, 0);
								anim2.setDuration(350);
								anim2.setInterpolator(new AccelerateInterpolator(2));

								// Replaces the finished rising animation with the falling one on
								// the same view.
								moleLayouts[position].clearAnimation();
								moleLayouts[position].startAnimation(anim2);

							}

						});

					moleLayouts[position].clearAnimation();
					moleLayouts[position].startAnimation(anim);
				}
			});
	}

	public void HowToPlayClick(View v)
	{
		Intent gameIntent;
		gameIntent = new Intent(activity, MoleTutorialActivity.class);
		// The flag suppresses the window transition when the tutorial opens over this screen.
		gameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(gameIntent);
	}

	public void CalibrateClick(View v)
	{
		Intent i = new Intent(this, MoleCalibrate.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	// Makes both moles dive in turn and reschedules itself every second while waiting
	class NextThing extends TimerTask
	{
		@Override
		public void run()
		{
			// Mole 0 dives at once and mole 1 after 500 ms, and the next cycle is scheduled 1000
			// ms later. Each new Timer runs its tasks on its own background thread.
			if (keepIdleLoop())
			{
				Timer t;
				t = new Timer();

				t.schedule(new playNote(0), 0);
				t.schedule(new playNote(1), 500);
				t = new Timer();
				t.schedule(new NextThing(), 1000);
			}
		}
	}

	class playNote extends TimerTask
	{
		/**
		 * Index into moleLayouts, 0 or 1.
		 */
		int position = 0;

		public playNote(int position)
		{
			this.position = position;
		}

		@Override
		public void run()
		{
			// Checked when the task fires, so dives queued before a tap or a pause are dropped.
			if (gameInProgress)
			{
				activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Any exception from moleDive is discarded here, whereas playNote2
							// shows it in a toast.
							try
							{
								moleDive(position);
							}
							catch (Exception ex)
							{
							}
						}
					});
			}
		}
	}

	class playNote2 extends TimerTask
	{
		int position = 0;

		public playNote2(int position)
		{
			this.position = position;
		}

		@Override
		public void run()
		{
			activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							moleDive(position);
						}
						catch (Exception ex)
						{
							// A duration of 0 equals Toast.LENGTH_SHORT.
							Toast.makeText(activity, "Error: " + ex.getMessage(),
									0).show();
						}
					}
				});
		}
	}
}
