/*
 * Home-screen widget that shows the stored top score and a figure built from nine image parts, and
 * opens TestWidgetActivity when tapped. onUpdate reads the score from the UserPrefs preferences
 * and has draw_pianist fill the image views from those same preferences. It then attaches the
 * launch intent and pushes one shared RemoteViews to every ID in the update.
 */
package com.CymeRix.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;

public class TestWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.test_widget);
        SharedPreferences settings = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        // A missing WidgetTestScore entry shows as "Top Score: 0".
        int top_score = settings.getInt("WidgetTestScore", 0);

        remoteViews.setTextViewText(R.id.scoreTextView, "Top Score: " + top_score);
        draw_pianist(context, remoteViews);

        // Create an Intent to launch TestWidgetActivity
        Intent i = new Intent(context, TestWidgetActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);

        // Attach an on-click listener to the widget layout
        remoteViews.setOnClickPendingIntent(R.id.baseLinearLayout, pendingIntent);

        // The same views object goes to each ID passed in, unlike PianoWidget, which looks up all
        // of its own IDs.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    /**
     * Each of the nine image views takes the drawable resource that one Processes getter picks
     * from the saved settings; which part lands in which view is fixed only by this order.
     */
    private void draw_pianist(Context context, RemoteViews remoteViews) {
        SharedPreferences settings = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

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
}
