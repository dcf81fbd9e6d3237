/*
 * Handles a network-change broadcast. It sets Phone's network-changed flag and then calls ApplyDNS
 * with false right away if Preferences records root. Without root it first checks the trial, then
 * on wifi it waits for DHCP before calling ApplyDNS. exitMessage logs a reason and broadcasts the
 * SETDNS action.
 */
package uk.co.belravan.setDNS.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import uk.co.belravan.setDNS.ApplyDNS;
import uk.co.belravan.setDNS.DNSState;
import uk.co.belravan.setDNS.Phone;
import uk.co.belravan.setDNS.Preferences;
import uk.co.belravan.setDNS.R;

public class NetworkChangeReceiver extends BroadcastReceiver {
	public static final String TAG = "setDNS.receiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Phone.setNetworkChanged(true);

		if (Preferences.gotRoot(context))
			onReceiveRoot(context, intent);
		else
			onReceiveNonRoot(context, intent);

	}

	private void onReceiveNonRoot(Context context, Intent intent) {
		// Below zero minutes, the option is set to DHCP and the broadcast is sent, and then
		// execution carries on to the wifi check.
		if (Preferences.trialMinsLeft(context) < 0) {
			// set to DHCP
			Preferences.setDNSOption(context, Preferences.OPTION_DHCP);
			exitMessage(context, (String) context.getText(R.string.trial_expired));
		}

		ContentResolver cr = context.getContentResolver();
		// Stays 0 if the setting is missing or cannot be read, since getInt then throws.
		int use_static = 0;
		try {
			use_static = Settings.System.getInt(cr, "wifi_use_static_ip");
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		
		// Example: on wifi with the DHCP result not yet ok and use_static 0, only the message is
		// sent; if any one of those conditions fails, DNS is applied.
		if (Phone.getNetworkState(context).equals("wifi")
				&& !Phone.getProp("dhcp." + Phone.getWiFiInterface() + ".result").equals("ok")
				&& use_static == 0) {

			exitMessage(context, "WIFI - DHCP has not kicked in yet");

		} else {

			DNSState prefDNS = Preferences.getDesiredDNS(context);
			Log.d(TAG,"prefDNS : " + prefDNS.toString());
			ApplyDNS applyDNS = new ApplyDNS(context);
			applyDNS.callApplyDNS(false);

		}
	}

	private void onReceiveRoot(Context context, Intent intent) {
		ApplyDNS applyDNS = new ApplyDNS(context);
		applyDNS.callApplyDNS(false);
	}

	/**
	 * s only goes to the log; the broadcast intent carries no extras.
	 */
	private void exitMessage(Context c, String s) {
		Log.v(TAG, s);
		Intent i = new Intent();
		i.setAction("uk.co.belravan.setDNS.intent.action.SETDNS");
		c.sendBroadcast(i);
	}
}
