/*
 * Turns an incoming push broadcast into a status-bar notification, and tapping it opens a screen
 * chosen by the action code in the AC extra. The alert extra becomes the notification text and is
 * passed on to the opened activity. The data extra carries what that activity shows: the alert
 * text itself, a stream address built from the URL extra, or the content of an MWRichMessage.
 */
package com.brilaria.nav.ges.sp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brilaria.nav.ges.R;
import com.dordaren.sp.MWRichMessage;

public class BR extends BroadcastReceiver {

	/*
	 * Broadcast receiver that accepts a push intent containing the message
	 * and creates the push notification.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Extract data included in the Intent
		String actionCode = intent.getStringExtra("AC");
		String alert = intent.getStringExtra("alert");
		
		Log.i("sph", intent.getExtras().keySet().toString());
		Log.i("sph", intent.getStringExtra("AC"));
		Log.i("sph", intent.getStringExtra("alert"));
		Log.i("sph", intent.getStringExtra("from"));
		Log.i("sph", intent.getStringExtra("collapse_key"));

		// Create the push notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(context.getResources().getString(
				R.string.app_name));
		builder.setContentText(alert);
		builder.setAutoCancel(true);

		// Pick the activity to open from the action code
		Intent notificationIntent = new Intent();
		// An AC of N opens Plain with the text, V opens Video, and any code starting with M opens
		// Rich. Any other code leaves an empty Intent.
		if (actionCode.equals("N")) {
			notificationIntent = new Intent(context, Plain.class);
			notificationIntent.putExtra("data", alert);
		} else if (actionCode.equals("V")) {
			notificationIntent = new Intent(context, Video.class);
			notificationIntent.putExtra("alert", alert);
			notificationIntent.putExtra("data", "http://www.smartpush.com/management/client_video/" + intent.getStringExtra("URL") + "/prog_index.m3u8");
		} else if (actionCode.startsWith("M")) {
			notificationIntent = new Intent(context, Rich.class);
			notificationIntent.putExtra("alert", alert);
			// substring(2) drops the first two characters of the code, so an AC of M_42 passes 42
			// to MWRichMessage.
			notificationIntent.putExtra("data", new MWRichMessage(context, actionCode.substring(2), alert).getContent());
		}

		// With request code 0 and FLAG_UPDATE_CURRENT, a new broadcast replaces the extras of any
		// pending intent still waiting, and FLAG_ONE_SHOT lets it fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);

		// Get the Notification manager service
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// All notifications share the same id
		int id = 0;

		// Build and issue the notification
		notificationManager.notify(id, builder.build());
	}
}
