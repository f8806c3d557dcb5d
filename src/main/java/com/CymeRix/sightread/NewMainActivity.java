package com.CymeRix.sightread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CymeRix.AdMob.InterstitialAdActivity;
import com.CymeRix.Daily.DailyPortalActivity;
import com.CymeRix.MoleGame.MoleHomeActivity;
import com.CymeRix.Things.Constants;
import com.CymeRix.Things.Processes;
import com.CymeRix.Things.SoundManager;
import com.CymeRix.Things.SoundManagerNewEffects;
import com.CymeRix.cowboy.CowboyHomeActivity;
import com.CymeRix.fishGame.FishHome;
import com.CymeRix.shop.CustomiseActivity;
import com.CymeRix.shop.ShopActivity;

/**
 * The main menu: the lesson types with their level grids and masters, the games, free play, the
 * daily challenge, settings, customise and the coin balance. A first start goes to the tour.
 */
public class NewMainActivity extends Activity {
	private Activity activity;
	private SharedPreferences settings;
	private RelativeLayout lessonsRelativeLayout;
	private TextView coinTextView;
	/**
	 * The lesson type whose levels the grid shows: "R", "T", "L" or "U".
	 */
	private String lessonType = "R";
	/**
	 * In the shop's order: fish, mole, cowboy. A game is bought once its high score exists.
	 */
	private final String[] games = {"FishHighScore", "MoleHighScore", "CowboyHighScore"};
	private final Class<?>[] gameHomes = {FishHome.class, MoleHomeActivity.class, CowboyHomeActivity.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		settings = getSharedPreferences("UserPrefs", 0);

		// The tour sets HadFirstRun and starts a fresh menu, so this one is not kept.
		if (!settings.getBoolean("HadFirstRun", false)) {
			startActivity(new Intent(activity, FirstRunActivity.class));
			finish();
			return;
		}

		SoundManager.initialize(getApplicationContext());
		SoundManagerNewEffects.initialize(getApplicationContext());

		Editor editor = settings.edit();
		// firstLogin is written only once; lastLogin on every start.
		if (!settings.contains("firstLogin"))
			editor.putLong("firstLogin", System.currentTimeMillis());
		editor.putLong("lastLogin", System.currentTimeMillis());
		// Level 1 of each type is open from the start; later levels open as the one before is passed.
		for (String type : new String[] {"R", "T", "L", "U"})
			if (settings.getInt(type + 1, -1) == -1)
				editor.putInt(type + 1, 0);
		editor.commit();

		setContentView(R.layout.activity_new_main);
		lessonsRelativeLayout = (RelativeLayout) findViewById(R.id.lessonsRelativeLayout);
		coinTextView = (TextView) findViewById(R.id.coinTextView);
	}

	/**
	 * Every screen finishes back to the menu, so coins, grades and games are shown afresh here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// On a first start onCreate returns before setContentView, so the views here would be
		// missing.
		if (isFinishing())
			return;

		// Adding 0 coins reads the balance.
		coinTextView.setText(" " + Processes.addCoins(activity, 0, null, false));
		setPercent(R.id.ReadingLessonPercentTextView, "R");
		setPercent(R.id.TimingLessonPercentTextView, "T");
		setPercent(R.id.ListeningLessonPercentTextView, "L");
		setPercent(R.id.UnderstandingLessonPercentTextView, "U");
		int[] gameTexts = {R.id.game1TextView, R.id.game2TextView, R.id.game3TextView};
		for (int i = 0; i < games.length; i++)
			((TextView) findViewById(gameTexts[i])).setText(settings.contains(games[i]) ? "Best: " + settings.getInt(games[i], 0) : "Locked");
		showLevels();
	}

	/**
	 * The share of the type's grades earned, an A+ (4) on every level being 100%.
	 */
	private void setPercent(int textViewId, String type) {
		int levels = levelCount(type);
		int total = 0;
		for (int i = 1; i <= levels; i++)
			total += Math.max(0, settings.getInt(type + i, -1));
		((TextView) findViewById(textViewId)).setText(total * 100 / (levels * 4) + "%");
	}

	/**
	 * Fills the grid with a tile a level, three to a row, and the type's master last.
	 */
	private void showLevels() {
		lessonsRelativeLayout.removeAllViews();
		int levels = levelCount(lessonType);
		int type = "RTLU".indexOf(lessonType) + 1;
		// Before the first layout the width is 0, so half the screen width is used.
		int width = lessonsRelativeLayout.getWidth() > 0 ? lessonsRelativeLayout.getWidth() : getResources().getDisplayMetrics().widthPixels / 2;
		// The same sizes as Processes.addButtonDetails: a tile is its button plus the padding round it.
		int tileSize = (width - 20) / 3 - 40 + 20;
		// One tile past the last level, for the master.
		for (int level = 1; level <= levels + 1; level++) {
			final int levelNum = level;
			RelativeLayout tile = new RelativeLayout(activity);
			Processes.addButtonDetails(activity, level, tile, width, type);
			// The master tile takes a row of its own, the full width of the grid.
			boolean master = level > levels;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(master ? width : tileSize, tileSize);
			// 30 px between columns: the third column starts at 2 * (306 + 30) = 672.
			params.leftMargin = master ? 0 : ((level - 1) % 3) * (tileSize + 30);
			// (levels + 2) / 3 rounds the row count up: 13 levels fill rows 0 to 4, so the master
			// takes row 5.
			params.topMargin = (master ? (levels + 2) / 3 : (level - 1) / 3) * tileSize;
			lessonsRelativeLayout.addView(tile, params);
			tile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLevel(levelNum);
				}
			});
		}
		// The grid is laid out again once its real width is known.
		if (lessonsRelativeLayout.getWidth() == 0)
			lessonsRelativeLayout.post(new Runnable() {
				public void run() {
					if (lessonsRelativeLayout.getWidth() > 0)
						showLevels();
				}
			});
	}

	/**
	 * The number of levels of a lesson type; understanding has 13 (UnderstandingText Level1–13).
	 */
	private int levelCount(String type) {
		// Any type other than "R", "T" or "L" gives 13.
		return type.equals("R") ? Constants.readingLevels : type.equals("T") ? Constants.timingLevels : type.equals("L") ? Constants.listeningLevels : 13;
	}

	/**
	 * An open level starts its intro, the tile past the last level the type's master. In the free
	 * version the tip page shows over it first.
	 */
	private void openLevel(int level) {
		int levels = levelCount(lessonType);
		Intent intent;
		if (level > levels) {
			Class<?>[] masters = {NewReadingMaster.class, TimingMasterActivity.class, PerfectPitchActivity.class, UnderstandingMasterActivity.class};
			// The masters are indexed in "RTLU" order, so their order must match that string.
			intent = new Intent(activity, masters["RTLU".indexOf(lessonType)]);
		} else if (settings.getInt(lessonType + level, -1) == -1) {
			return;
		} else {
			intent = new Intent(activity, NewNewLessonIntro.class);
			intent.putExtra(Processes.levelIntent, level);
			intent.putExtra(Processes.levelIntType, lessonType);
		}
		startActivity(intent);
		// Started after the lesson, so the ad shows over it.
		if (!Processes.isFullVersionNoRedirect(activity))
			startActivity(new Intent(activity, InterstitialAdActivity.class));
	}

	public void lessonTypeClick(View v) {
		// The tag must be "R", "T", "L" or "U"; levelCount and "RTLU".indexOf depend on it.
		lessonType = (String) v.getTag();
		showLevels();
	}

	public void gameClick(View v) {
		// The tag is "0", "1" or "2", an index into games and gameHomes.
		int game = Integer.parseInt((String) v.getTag());
		Intent intent;
		if (settings.contains(games[game])) {
			intent = new Intent(activity, gameHomes[game]);
		} else {
			intent = new Intent(activity, ShopActivity.class);
			// The shop is told which item by its high-score key.
			intent.putExtra("shopItem", games[game]);
		}
		startActivity(intent);
	}

	public void freePlayClick(View v) {
		startActivity(new Intent(activity, FreePlayActivity.class));
	}

	public void dailyClick(View v) {
		startActivity(new Intent(activity, DailyPortalActivity.class));
	}

	public void settingsClick(View v) {
		startActivity(new Intent(activity, NewSettingsActivity.class));
	}

	public void customiseClick(View v) {
		startActivity(new Intent(activity, CustomiseActivity.class));
	}

	public void hiddenClick(View v) {
		startActivity(new Intent(activity, StageActivity.class));
	}
}
