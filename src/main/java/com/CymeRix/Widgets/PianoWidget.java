/*
 * Home-screen widget that acts as a small keyboard. Each key view in the layout fires a broadcast
 * back to this provider, and onReceive turns the broadcast's action string into a tone played
 * through a shared SoundPool. onUpdate builds the sound pool and the sound-ID array, then wires
 * every key of every placed instance to its action. onReceive relies on those same static fields
 * and rebuilds them when sp is null, as happens when a key broadcast arrives in a process where
 * onUpdate has not run. The action constants are the only link between the two methods.
 */
package com.CymeRix.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.RemoteViews;

import com.CymeRix.Things.Processes;
import com.CymeRix.sightread.R;

public class PianoWidget extends AppWidgetProvider{

    /**
     * Action strings carried by each key's broadcast; onReceive matches them with equals, so
     * adding a key needs both a click binding in onUpdate and a branch there.
     */
    public static String CAction = "CAction";
    public static String DAction = "DAction";
    public static String EAction = "EAction";
    public static String FAction = "FAction";
    public static String GAction = "GAction";
    public static String AAction = "AAction";
    public static String BAction = "BAction";

    /**
     * Wired to the CS4, DS4, FS4, GS4 and AS4 views; in onReceive each falls between two of the
     * first group, for example CSAction gets 41, between CAction at 40 and DAction at 42.
     */
    public static String CSAction = "CSAction";
    public static String DSAction = "DSAction";
    public static String FSAction = "FSAction";
    public static String GSAction = "GSAction";
    public static String ASAction = "ASAction";

    /**
     * Static because the system creates a new provider object for each broadcast, so the pool and
     * loaded IDs are only kept across key presses at class level.
     */
    private static SoundPool sp;
    private static int []soundIDArray;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The pool is rebuilt and the sounds reloaded on every update, before any key intents are
        // issued.
        sp = Processes.createSoundPool(sp);
        soundIDArray = Processes.loadSoundArray(context, sp);

        ComponentName thisWidget = new ComponentName(context, PianoWidget.class);
        // Queries all IDs of this provider instead of using appWidgetIds, so every placed instance
        // is rewired, not only the ones named in this update.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for(int widgetID:allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.piano_widget);
            remoteViews.setOnClickPendingIntent(R.id.c4Layout, getPendingSelfIntent(context, CAction));
            remoteViews.setOnClickPendingIntent(R.id.d4Layout, getPendingSelfIntent(context, DAction));
            remoteViews.setOnClickPendingIntent(R.id.e4Layout, getPendingSelfIntent(context, EAction));
            remoteViews.setOnClickPendingIntent(R.id.f4Layout, getPendingSelfIntent(context, FAction));
            remoteViews.setOnClickPendingIntent(R.id.g4Layout, getPendingSelfIntent(context, GAction));
            remoteViews.setOnClickPendingIntent(R.id.a4Layout, getPendingSelfIntent(context, AAction));
            remoteViews.setOnClickPendingIntent(R.id.b4Layout, getPendingSelfIntent(context, BAction));

            remoteViews.setOnClickPendingIntent(R.id.CS4Layout, getPendingSelfIntent(context, CSAction));
            remoteViews.setOnClickPendingIntent(R.id.DS4Layout, getPendingSelfIntent(context, DSAction));
            remoteViews.setOnClickPendingIntent(R.id.FS4Layout, getPendingSelfIntent(context, FSAction));
            remoteViews.setOnClickPendingIntent(R.id.GS4Layout, getPendingSelfIntent(context, GSAction));
            remoteViews.setOnClickPendingIntent(R.id.AS4Layout, getPendingSelfIntent(context, ASAction));

            appWidgetManager.updateAppWidget(widgetID, remoteViews);
        }
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Request code and flags are both 0. The keys still get separate PendingIntents, because
        // intents with different actions do not match one another, so each key keeps its own
        // action.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts, such as passing an update to
        // onUpdate; key actions pass through it to the chain below.
        super.onReceive(context, intent);

        // Covers a key press delivered to a fresh process, where the static fields were never set.
        if (sp == null){
            sp = Processes.createSoundPool(sp);
            soundIDArray = Processes.loadSoundArray(context, sp);
        }

        // Each action maps to one of twelve consecutive values from 40 to 51, passed to PlayTone
        // with 1f as the last argument; an action that matches none plays nothing.
        if (intent.getAction().equals(CAction)){
            Processes.PlayTone(sp, soundIDArray, context, 40, 1f);
        } else if (intent.getAction().equals(CSAction)){
            Processes.PlayTone(sp, soundIDArray, context, 41, 1f);
        } else if (intent.getAction().equals(DAction)){
            Processes.PlayTone(sp, soundIDArray, context, 42, 1f);
        } else if (intent.getAction().equals(DSAction)){
            Processes.PlayTone(sp, soundIDArray, context, 43, 1f);
        } else if (intent.getAction().equals(EAction)){
            Processes.PlayTone(sp, soundIDArray, context, 44, 1f);
        } else if (intent.getAction().equals(FAction)){
            Processes.PlayTone(sp, soundIDArray, context, 45, 1f);
        } else if (intent.getAction().equals(FSAction)){
            Processes.PlayTone(sp, soundIDArray, context, 46, 1f);
        } else if (intent.getAction().equals(GAction)){
            Processes.PlayTone(sp, soundIDArray, context, 47, 1f);
        } else if (intent.getAction().equals(GSAction)){
            Processes.PlayTone(sp, soundIDArray, context, 48, 1f);
        } else if (intent.getAction().equals(AAction)){
            Processes.PlayTone(sp, soundIDArray, context, 49, 1f);
        } else if (intent.getAction().equals(ASAction)){
            Processes.PlayTone(sp, soundIDArray, context, 50, 1f);
        } else if (intent.getAction().equals(BAction)){
            Processes.PlayTone(sp, soundIDArray, context, 51, 1f);
        }
    }
}
