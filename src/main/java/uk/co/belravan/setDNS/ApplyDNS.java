/*
 * Decides whether the device's DNS servers should be replaced by the desired ones from
 * Preferences, then applies them and checks the live result. callApplyDNS is the entry point:
 * needToChange gates doChange, which takes the root path or the non-root path. The root path runs
 * setprop and can also rewrite resolv.conf. The non-root path switches WiFi to a static setup that
 * copies the DHCP address, gateway and netmask and adds the desired DNS. doChange then rereads the
 * live DNS: it either stores the change time or schedules a retry through an alarm that restarts
 * ApplyDNSHandler after INTENT_PAUSE seconds. The wait loops sleep on the calling thread.
 */
package uk.co.belravan.setDNS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.stericson.RootTools.CommandCapture;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ApplyDNS {
	private static final String TAG = "SetDNS.ApplyDNS";
	// how many times should we check network settings to see if we've changed
	// DNS? (without root)
	private static int MAXCHECK = 30;
	// how many times should we check for DHCP results before giving up? (wait
	// up to 2500ms in 250ms chunks)
	private static int ROOT_DHCP_WAIT = 10;
	// How many seconds late should we wait?
	private static int INTENT_PAUSE = 5;
	// resolv.conf and the backup copy we keep of it
	private static String resolvConf = "/etc/resolv.conf";
	private static String resolvConfSafe = "/etc/resolv.conf.setDNS";

	/**
	 * Source of preferences, system settings, the alarm service and broadcasts for every step
	 * below.
	 */
	Context context = null;

	public ApplyDNS(Context context) {
		this.context = context;
	}

	/**
	 * force_change only matters in needToChange. The broadcast and widget refresh run whether or
	 * not a change was made.
	 */
	public void callApplyDNS(boolean force_change) {
		DNSState dns = Preferences.getDesiredDNS(context);
		Log.d(TAG, "Starting callApplyDNS : " + dns.toString() + " "
				+ dns.getDNSSearch());

		if (needToChange(dns, force_change)) {
			Log.d(TAG, "needToChange(dns) = true. calling doChange()");
			doChange(dns);
		}
		Log.d(TAG, "sending updates to UI / widgets");
		broadcastUpdates();
	}

	/**
	 * Returns false for no network, for WiFi with overrideWIFI off and for mobile with override3G
	 * off; both options default to true. Without root, only WiFi goes on to the DNS comparison.
	 * Example: mobile, no root, override3G on gives false. Any other state name passes the
	 * override checks but needs root.
	 */
	private boolean needToChange(DNSState desiredDNS, boolean force_change) {
		boolean result = false;
		String phoneState = Phone.getNetworkState(context);
		if (phoneState.equals("none")) {
			result = false;
		} else { // No point continuing if we have no connection
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (phoneState.equals("wifi") &&
					!sp.getBoolean("overrideWIFI", true)) {
				result = false;
			} else if (phoneState.equals("mobile") &&
			!sp.getBoolean("override3G", true) ) {
				result = false;
			} else { // No point continuing if not root and not overriding
						// mobile connection
				if (!Preferences.gotRoot(context) &&
				!phoneState.equals("wifi") ) {
					result = false;
				} else {
					DNSState current = Phone.getCurrentDNSState(context);
					// A current DHCP state counts as needing a change even when the desired state
					// also asks for DHCP.
					if (current.useDHCP()) {
						result = true;
					} else if (force_change || !desiredDNS.equals(current)) {
						result = true;
					} else {
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The network state is read again here, so if it has become none or mobile since needToChange,
	 * the non-root path turns WiFi static IP off instead of applying DNS.
	 */
	private void doChange(DNSState dns) {
		if (Preferences.gotRoot(context)) {
			rootApplyDNS(dns);
		} else {
			String networkState = Phone.getNetworkState(context);
			ContentResolver contentResolver = context.getContentResolver();
			if (networkState.equals("none") || networkState.equals("mobile")){
				Settings.System.putInt(contentResolver,
						Settings.System.WIFI_USE_STATIC_IP, 0);
			} else {
				nonRootApplyDNS(dns);
			}
		}

		try { // small wait before we get our saved data
			Thread.sleep(100);
		} catch (Exception e) {
		}

		DNSState livePhoneDNS = Phone.getCurrentDNSState(context);

		// Parsed as !isSet || (!useDHCP && !equals): for a DHCP request any set live DNS counts as
		// success, while a static request must match exactly.
		if (!livePhoneDNS.isSet() ||
		!dns.useDHCP() && !livePhoneDNS.equals(dns) ) {
			Log.d(TAG, "Problems setting DNS, waiting a few seconds for another go");
			run_intent_later();
		} else {
			SharedPreferences sp = context.getSharedPreferences(
					"setDNS", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// Stored as text in the default locale; this is the only place in the file that
			// records success.
			SimpleDateFormat format = new SimpleDateFormat(
					"EEE MMM dd yyyy HH:mm:ss");
			ed.putString("lastchange", format.format(new Date()));
			ed.commit();
		}
	}

	/**
	 * A desired state that is not set is replaced by the interface's DHCP DNS, polled up to
	 * ROOT_DHCP_WAIT times with 250ms sleeps (10 × 250 = 2500ms). The servers found this way are
	 * the ones written by setprop.
	 */
	private void rootApplyDNS(DNSState desiredDNS) {
		Log.i(TAG,"DNS Search: "+desiredDNS.getDNSSearch());
		Log.d(TAG,"in rootApplyDNS : "+desiredDNS.toString());
		String dns1Cmd;
		String dns2Cmd;
		String searchCmd;
		int waitcounter = 0;
		while (!desiredDNS.isSet() && (waitcounter++ < ROOT_DHCP_WAIT)) {
			try {
				desiredDNS = Phone.getInterfaceDNS(context);
				Thread.sleep(250);
			} catch (Exception e) {
				Log.d(TAG,"Exception thrown waiting for DHCP...");
			}
		}

		if (!desiredDNS.isSet()) {
			Log.d(TAG, "Can't get DHCP DNS, waiting a few seconds for another go");
			run_intent_later();
		} else {
			// Each value is single-quoted by shellQuote; an empty second server is passed as ''.
			dns1Cmd = "setprop net.dns1 " + shellQuote(desiredDNS.get(0));
			dns2Cmd = "setprop net.dns2 " + shellQuote(desiredDNS.get(1));
			searchCmd = "setprop net.dns.search "
					+ shellQuote(desiredDNS.getDNSSearch());
			CommandCapture command = new CommandCapture(0, dns1Cmd, dns2Cmd,
					searchCmd);
			try {
				RootTools.getShell(true).add(command).waitForFinish();
			} catch (Exception e) {
				Log.i(TAG, "Exception in getShell: " + e.toString());
				// Only a failure of this first shell call ends the method early. Later resolv.conf
				// failures are logged and the method still goes on to the notification.
				return; // nothing was set: no "DNS set"; doChange checks the live DNS
			}

			// now let's modify resolv.conf
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			Log.d(TAG,"preference = "+sp.getBoolean("updateResolvConf",false));
			// Defaults to off. When on, a backup must exist first; the file is then overwritten
			// with > and the second server appended with >>.
			if (sp.getBoolean("updateResolvConf", false)) {
				Log.d(TAG,"updating resolv.conf");
				if (backupResolvConf()) {
					try {
						Log.d(TAG,"backed up resolv.conf");
						dns1Cmd = "echo " + shellQuote("nameserver " + desiredDNS.get(0))
								+ " > " + resolvConf;
						// A bare echo keeps the two-command form when there is no second server;
						// it writes nothing to resolv.conf.
						dns2Cmd = "echo";
						if (desiredDNS.get(1).length() > 0) {
							dns2Cmd = "echo " + shellQuote("nameserver " + desiredDNS.get(1))
									+ " >> " + resolvConf;
						}
						CommandCapture resolvcommand = new CommandCapture(0, dns1Cmd, dns2Cmd);
						try {
							RootTools.getShell(true).add(resolvcommand).waitForFinish();
						} catch (Exception e) {
							Log.i(TAG, "Exception in getShell: " + e.toString());
						}
					} catch (Exception e) {
						Log.d(TAG, "Error setting resolv.conf : " + e.toString());
					}
				} // Nothing to do here - we've already submitted a
					// notification about what went wrong.
			} else {
				// With the option off, any backup is moved back over resolv.conf. This also
				// removes the backup, so enabling the option later makes a fresh copy.
				File file = new File(resolvConfSafe);
				if (file.exists()) {
					dns1Cmd = "mv " + resolvConfSafe + " " + resolvConf;
					CommandCapture resolvcommand = new CommandCapture(0, dns1Cmd);
					try {
						RootTools.getShell(true).add(resolvcommand)
								.waitForFinish();
					} catch (Exception e) {
						Log.i(TAG, "Exception in getShell: " + e.toString());
					}
				}
			}
			MyNotification.showNotification(context, "DNS set: "
					+ desiredDNS.toString());
			Phone.setNetworkChanged(false);
		}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded ' into '\'' (close, escaped quote,
	 * reopen): ab'c becomes 'ab'\''c'. A null value becomes 'null' through String.valueOf.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Returns true when a backup already exists or the copy produced one. An existing backup is
	 * never refreshed, so it keeps the first copy taken. On failure it shows a forced
	 * notification, turns updateResolvConf off so later runs skip rewriting, and returns false.
	 */
	private boolean backupResolvConf() {
		File file = new File(resolvConfSafe);
		if (file.exists()) {
			// Do Nothing... saved file exists
		} else { // No saved file, let's make one
			String dns1Cmd = "cp " + resolvConf + " " + resolvConfSafe;
			CommandCapture resolvcommand = new CommandCapture(0, dns1Cmd);
			try {
				RootTools.getShell(true).add(resolvcommand).waitForFinish();
			} catch (Exception e) {
				Log.i(TAG, "Exception in getShell: " + e.toString());
			}
			file = new File(resolvConfSafe);
			if (file.exists()) { // backup file exists, return OK
				return true;
			}
			// Backup file doesn't exist - problem writing to resolv.conf
			// Flag that resolv.conf can't be written to and disable
			MyNotification
					.showNotification(context,
							"Couldn't back up resolv.conf - cowardly refusing to modify file",
							true);
			Log.d(TAG,
					"Couldn't back up resolv.conf - cowardly refusing to modify file");
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed = sp.edit();
			// Disabling updateResolvConf as we can't back it up
			ed.putBoolean("updateResolvConf", false);
			ed.commit();
			return false;
		}
		return true;
	}

	/**
	 * If static IP was on, it is switched back to DHCP first. This waits until DHCP reports ok, the
	 * live DNS already matches or MAXCHECK checks have passed.
	 */
	private void nonRootApplyDNS(DNSState desiredDNS) {
		ContentResolver contentResolver = context.getContentResolver();
		int waitcounter = 0;
		int waittime = 250;
		int old_wifi_setting = 0;

		MyNotification.showNotification(context, "Applying WiFi DNS");

		try { // has WiFi got DHCP Enabled? If so, let's wait for DHCP to
				// finish.
			old_wifi_setting = Settings.System.getInt(contentResolver,
					Settings.System.WIFI_USE_STATIC_IP);
			// 1 means WiFi static IP is on; it is turned off so DHCP can run before the loop below
			// waits on it.
			if (old_wifi_setting == 1) {
				Settings.System.putInt(contentResolver,
						Settings.System.WIFI_USE_STATIC_IP, 0);
				Log.d(TAG,"Waiting for WiFi DNS: ");
				Log.d(TAG,"   > result: "
						+ Phone.getProp("dhcp." + Phone.getWiFiInterface()
								+ ".result"));
				// Stops early once the DHCP result reads "ok" or the live DNS already matches.
				// Otherwise it gives up after MAXCHECK × 250ms = 7.5s.
				while (waitcounter++ < MAXCHECK &&
				!Phone.getProp("dhcp." + Phone.getWiFiInterface() + ".result").equals("ok")
						&& !desiredDNS.equals(Phone.getCurrentDNSState(context))) {
					Thread.sleep(waittime);
				}
				Log.d(TAG,"   > result (end): "
						+ Phone.getProp("dhcp." + Phone.getWiFiInterface()
								+ ".result"));
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Each pass rewrites every static field from the current DHCP values and the desired
			// servers, then re-enables static IP. The sleep grows 250, 300, 350ms and so on, so 30
			// passes can take up to 7500 + 50 × 435 = 29250ms.
			if (!desiredDNS.useDHCP()) {
				waitcounter = 0;
				waittime = 250;
				while (waitcounter++ < MAXCHECK
						&& !desiredDNS.equals(Phone.getCurrentDNSState(context))) {
					Settings.System.putString(contentResolver,
							Settings.System.WIFI_STATIC_GATEWAY,
							Phone.getDHCPGateway());
					Settings.System.putString(contentResolver,
							Settings.System.WIFI_STATIC_IP, Phone.getDHCPIP());
					Settings.System.putString(contentResolver,
							Settings.System.WIFI_STATIC_NETMASK,
							Phone.getDHCPNetMask());
					Settings.System.putString(contentResolver,
							Settings.System.WIFI_STATIC_DNS1,
							desiredDNS.get(0));
					Settings.System.putString(contentResolver,
							Settings.System.WIFI_STATIC_DNS2,
							desiredDNS.get(1));
					Settings.System.putInt(contentResolver,
							Settings.System.WIFI_USE_STATIC_IP, 1);
					Thread.sleep(waittime);
					waittime += 50;
				}
				// Shown even if the loop ran out without a match; doChange's live check decides
				// whether a retry follows.
				MyNotification.showNotification(context, "DNS set: "
						+ desiredDNS.toString());
				Phone.setNetworkChanged(false);
			} else {
				// restoring DHCP, let's wait for DHCP to change to our defined
				// DNS servers before we continue
				DNSState interfaceDNS = Phone.getInterfaceDNS(context);
				waitcounter = 0;
				waittime = 250;
				while (!interfaceDNS.equals(Phone.getCurrentDNSState(context))
						&& (waitcounter++ < MAXCHECK)) {
					Thread.sleep(waittime);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells any listeners for the SETDNS action and rebuilds the status widget directly.
	 */
	private void broadcastUpdates() {
		Log.i(TAG,"Sending UPDATED_DNS intent");
		final Intent intent = new Intent();
		intent.setAction("uk.co.belravan.setDNS.intent.action.SETDNS");
		context.sendBroadcast(intent);
		Widget_Status widgetStatus = new Widget_Status();
		widgetStatus.buildUpdate(context);
	}

	/**
	 * The alarm fires ApplyDNSHandler INTENT_PAUSE seconds from now, with RTC_WAKEUP so it can
	 * wake the device. The intent carries no extras, so the retry runs with force_change false.
	 * Because the request code and flags are the same, repeated calls produce an equal
	 * PendingIntent, and AlarmManager.set replaces the earlier alarm.
	 */
	private void run_intent_later() {
		Log.i(TAG,"Scheduling another setDNS in "+INTENT_PAUSE+" seconds");
		Intent myIntent = new Intent(context,ApplyDNSHandler.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, INTENT_PAUSE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				pendingIntent);
	}
}
