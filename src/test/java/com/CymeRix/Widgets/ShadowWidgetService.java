package com.CymeRix.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's widget service as a device has it: an update sent for a provider reaches each of
 * that provider's widgets (Robolectric's ShadowAppWidgetManager drops it).
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetService extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		AppWidgetManager home = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// Routes the views through the id overload, so every widget of the provider gets them.
		// That overload is a different method, so this call does not loop back here.
		home.updateAppWidget(home.getAppWidgetIds(provider), views);
	}
}
