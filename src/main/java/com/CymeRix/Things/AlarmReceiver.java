/*
 * Posts a daily-challenge notification when this receiver gets a broadcast, but only if the
 * "dailyReminder" flag in the private "UserPrefs" preferences is set and
 * Processes.isDailyAvailable reports a challenge. Tapping the notification opens NewMainActivity.
 */
package com.CymeRix.Things;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.CymeRix.sightread.NewMainActivity;
import com.CymeRix.sightread.R;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences settings = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
		// The flag defaults to false, so nothing is shown until the preference has been written as
		// true.
		boolean dailyReminder = settings.getBoolean("dailyReminder",false);

		if (dailyReminder) {
			boolean isAvailable = Processes.isDailyAvailable(context);

			if (isAvailable) {
				String message = "Ready to test your knowlede?"; 
				String title = "Take your daily challenge!";
				long when = System.currentTimeMillis();
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent(context, NewMainActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent and refreshes
				// its extras rather than creating a new one per alarm.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setWhen(when)
				.setContentIntent(pendingIntent);

				// Starts at once, then vibrates 100 ms, pauses 100 ms, and vibrates 100 ms.
				long[] pattern = {0, 100, 100, 100};
				mBuilder.setVibrate(pattern);

				// The fixed id 1 makes each new reminder replace an earlier one still showing.
				notificationManager.notify(1, mBuilder.build());	

			}
		}

	}
}
