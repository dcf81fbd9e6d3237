package uk.co.belravan.setDNS;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyNotification {
	private static String TAG = "SetDNS.Notification";
	// Notification id, reused to cancel the notification later
	private static int NOTIFICATION = R.string.applydns_service_started;
	private static NotificationManager mNM;

	public static void showNotification(Context context, String text) {
		showNotification(context, text, false);
	}

	/**
	 * Shows the notification when always is true, when the showNotification preference is on
	 * (default off), or for the trial-expired text. The text is logged in every case.
	 */
	public static void showNotification(Context context, String text,
			boolean always) {
		Log.i(TAG, text);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (always || sp.getBoolean("showNotification", false) || text.equals(context.getText(R.string.trial_expired))) {
			mNM = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Set the icon, scrolling text and timestamp
			Notification notification = new Notification(
					R.drawable.notification_icon, text,
					System.currentTimeMillis());

			// The PendingIntent to launch our activity if the user selects this
			// notification
			PendingIntent contentIntent = PendingIntent
					.getActivity(context, 0,
							new Intent(context, MainActivity.class), 0);

			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(context,
					context.getText(R.string.applydns_service_label),
					text, contentIntent);

			// Send the notification.
			// We use a string resource id because it is a unique number. We use
			// it later to cancel.
			mNM.notify(NOTIFICATION, notification);
		}
	}

	/**
	 * Removes whichever notification was last posted under the shared id.
	 */
	public static void cancel(Context context) {
		mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(NOTIFICATION);
	}
}
