/*
 * Gives each Robolectric test a fresh device: root off, an empty recorded shell log and Phone's
 * cached root check reset. Helpers then read the two preference files, fake a Pro licence, an
 * expired trial or a connection type, run the service to completion on the test thread, and read
 * the first notification. Subclasses may call them in any order after the @Before.
 */
package uk.co.belravan.setDNS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.Shell;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A fresh device for each test: no root, no Pro licence, on mobile data. */
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void freshDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		RootTools.setRootAvailable(false);
		// Shell.recorded collects the commands sent to the root shell. Tests read it by index, so
		// it must start empty.
		Shell.recorded.clear();
		// Phone caches the root answer in statics, which outlive one test
		Field lastRootCheck = Phone.class.getDeclaredField("lastRootCheck");
		lastRootCheck.setAccessible(true);
		// Reflection is needed to write the private static field.
		lastRootCheck.setLong(null, 0);
	}

	/**
	 * This is the app's own file, which holds DNSchoice, trialStart, lastchange, LockScreen and
	 * the dns servers.
	 */
	protected SharedPreferences prefs() {
		return app.getSharedPreferences("setDNS", 0);
	}

	/**
	 * This is the default file, which holds the settings screen's keys such as override3G,
	 * updateResolvConf and showNotification.
	 */
	protected SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected void installPro() {
		PackageInfo pro = new PackageInfo();
		// A package named Phone.PRO_LICENSE_APP is all licenseInstalled needs, as PhoneTest shows.
		pro.packageName = Phone.PRO_LICENSE_APP;
		shadowOf(app.getPackageManager()).installPackage(pro);
	}

	protected void expireTrial() {
		// Moves the trial start three days back, well past the 1440-minute trial, so trialMinsLeft
		// turns negative.
		prefs().edit().putLong("trialStart", System.currentTimeMillis() - 3 * 86400000L).commit();
	}

	/** type -1: no connection */
	protected void connect(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what makes Phone report "none". Otherwise this sets a connected
		// network of the given ConnectivityManager type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs an intent for ApplyDNSHandler as Android runs an IntentService's work. */
	protected void runService(Intent intent) {
		// create() runs the service's onCreate, then onHandleIntent runs directly on the test
		// thread, so the test resumes only after the whole run.
		Robolectric.buildService(ApplyDNSHandler.class, intent).create().get().onHandleIntent(intent);
	}

	protected String notificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the first posted notification; with none posted, get(0) throws and the test fails.
		return shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString();
	}

	protected static void idle() {
		// Runs queued main-looper work, such as broadcast delivery and spinner selection
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
