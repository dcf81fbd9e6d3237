/*
 * Exercises ApplyDNS and its service through the state they touch: the DNS system properties, the
 * two preference files and the recorded root shell commands. It covers root writes and their
 * conditions, the untouched mobile path and the static-IP Wi-Fi path without root, the resolv.conf
 * backup, rewrite and restore, and the retry alarm for an unconfirmed change.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.Shell;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ApplyDNSTest extends AppTestBase {
	/**
	 * force_change=true is the extra that MainActivity's Apply sends.
	 */
	private Intent forced() {
		return new Intent(app, ApplyDNSHandler.class).putExtra("force_change", true);
	}

	@Test
	public void rootSetsTheDnsPropertiesThroughTheRootShell() {
		RootTools.setRootAvailable(true);
		// The apostrophe and space check that the search list reaches net.dns.search unchanged.
		settings().edit().putString("domainSuffixSearchList", "corp.example it's.example")
				.putBoolean("showNotification", true).commit();
		Preferences.setDNSOption(app, Preferences.OPTION_OPENDNS);
		runService(forced());
		assertEquals("208.67.222.222", SystemProperties.get("net.dns1"));
		assertEquals("208.67.220.220", SystemProperties.get("net.dns2"));
		assertEquals("corp.example it's.example", SystemProperties.get("net.dns.search"));
		// The notification appears only because showNotification was turned on above.
		assertEquals("DNS set: 208.67.222.222, 208.67.220.220", notificationText());
		assertTrue(prefs().contains("lastchange"));
	}

	@Test
	public void changesOnlyWhenConnectedOverriddenAndForcedOrDifferent() {
		RootTools.setRootAvailable(true);
		Preferences.setDNSOption(app, Preferences.OPTION_GOOGLE);
		ApplyDNS applyDNS = new ApplyDNS(app);
		// There are two reasons to skip: no connection at all, then mobile with override3G off.
		// Either way net.dns1 stays empty even though the run is forced.
		connect(-1);
		applyDNS.callApplyDNS(true);
		settings().edit().putBoolean("override3G", false).commit();
		connect(ConnectivityManager.TYPE_MOBILE);
		applyDNS.callApplyDNS(true);
		assertEquals("", SystemProperties.get("net.dns1"));

		settings().edit().putBoolean("override3G", true).commit();
		// The live DNS already equals the option's pair, so the unforced run records no lastchange
		// and only the forced run does.
		SystemProperties.set("net.dns1", "8.8.8.8");
		SystemProperties.set("net.dns2", "8.8.4.4");
		applyDNS.callApplyDNS(false);
		assertFalse(prefs().contains("lastchange"));
		applyDNS.callApplyDNS(true);
		assertTrue(prefs().contains("lastchange"));

		prefs().edit().remove("lastchange").commit();
		// With a different second server the unforced run applies again and puts back the option's
		// value.
		SystemProperties.set("net.dns2", "10.0.0.2");
		applyDNS.callApplyDNS(false);
		assertEquals("8.8.4.4", SystemProperties.get("net.dns2"));
	}

	@Test
	public void withoutRootMobileDnsIsLeftAlone() {
		Preferences.setDNSOption(app, Preferences.OPTION_GOOGLE);
		new ApplyDNS(app).callApplyDNS(true);
		assertEquals("", SystemProperties.get("net.dns1"));
		// Without root the mobile path writes neither the properties nor the Wi-Fi static
		// settings.
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP));
	}

	@Test
	public void resolvConfIsBackedUpOnceRewrittenAndRestored() throws Exception {
		RootTools.setRootAvailable(true);
		settings().edit().putBoolean("updateResolvConf", true).commit();
		Preferences.setDNSOption(app, Preferences.OPTION_GOOGLE);
		runService(forced());
		// Copying to the default backup path fails here, so the run switches updateResolvConf off
		// and posts the failure notification.
		assertEquals("cp /etc/resolv.conf /etc/resolv.conf.setDNS", Shell.recorded.get(0));
		assertFalse(settings().getBoolean("updateResolvConf", true));
		assertTrue(notificationText().startsWith("Couldn't back up resolv.conf"));

		// a backup that already exists, in a folder of the test's own
		File backup = File.createTempFile("resolv", ".conf");
		// resolvConfSafe is the private static backup path. Pointing it at an existing temp file
		// makes the backup look already done, so no cp is sent.
		Field safe = ApplyDNS.class.getDeclaredField("resolvConfSafe");
		safe.setAccessible(true);
		Object etcBackup = safe.get(null);
		safe.set(null, backup.getPath());
		try {
			Shell.recorded.clear();
			settings().edit().putBoolean("updateResolvConf", true).commit();
			runService(forced());
			// The first nameserver line overwrites the file with > and the second appends with >>.
			assertEquals("echo 'nameserver 8.8.8.8' > /etc/resolv.conf", Shell.recorded.get(0));
			assertEquals("echo 'nameserver 8.8.4.4' >> /etc/resolv.conf", Shell.recorded.get(1));
			settings().edit().putBoolean("updateResolvConf", false).commit();
			runService(forced());
			// Turning updateResolvConf off moves the backup back. Nothing else runs, as the total
			// of three commands shows.
			assertEquals("mv " + backup.getPath() + " /etc/resolv.conf", Shell.recorded.get(2));
			assertEquals(3, Shell.recorded.size());
		} finally {
			// Puts back the default path so that later tests see it.
			safe.set(null, etcBackup);
			backup.delete();
		}
	}

	/** Plays the Wi-Fi driver: the live DNS follows the static settings, or DHCP's. */
	private Thread wifiDevice() {
		final ContentResolver cr = app.getContentResolver();
		Thread device = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					boolean fixed = Settings.System.getInt(cr, Settings.System.WIFI_USE_STATIC_IP, 0) == 1;
					SystemProperties.set("net.dns1", fixed ? Settings.System.getString(cr, Settings.System.WIFI_STATIC_DNS1) : "10.0.0.1");
					SystemProperties.set("net.dns2", fixed ? Settings.System.getString(cr, Settings.System.WIFI_STATIC_DNS2) : "");
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		device.start();
		return device;
	}

	@Test
	public void withoutRootWifiGetsStaticSettingsFromDhcpAndGoesBackToDhcpEvenIfDhcpFails() throws Exception {
		connect(ConnectivityManager.TYPE_WIFI);
		// These dhcp.eth0 values stand for the lease that the service copies into the Wi-Fi static
		// fields.
		SystemProperties.set("dhcp.eth0.ipaddress", "10.0.0.7");
		SystemProperties.set("dhcp.eth0.gateway", "10.0.0.1");
		SystemProperties.set("dhcp.eth0.mask", "255.255.255.0");
		SystemProperties.set("dhcp.eth0.dns1", "10.0.0.1");
		SystemProperties.set("dhcp.eth0.result", "ok");
		Thread device = wifiDevice();
		ContentResolver cr = app.getContentResolver();
		try {
			Preferences.setDNSOption(app, Preferences.OPTION_GOOGLE);
			runService(new Intent(app, ApplyDNSHandler.class));
			assertEquals(1, Settings.System.getInt(cr, Settings.System.WIFI_USE_STATIC_IP));
			assertEquals("10.0.0.7", Settings.System.getString(cr, Settings.System.WIFI_STATIC_IP));
			assertEquals("10.0.0.1", Settings.System.getString(cr, Settings.System.WIFI_STATIC_GATEWAY));
			assertEquals("255.255.255.0", Settings.System.getString(cr, Settings.System.WIFI_STATIC_NETMASK));
			assertEquals("8.8.4.4", Settings.System.getString(cr, Settings.System.WIFI_STATIC_DNS2));
			assertTrue(prefs().contains("lastchange"));

			Preferences.setDNSOption(app, Preferences.OPTION_DHCP);
			// DHCP now reports failure, yet the run must still turn static IP off and return. The
			// 20 s join fails the test if the run hangs.
			SystemProperties.set("dhcp.eth0.result", "failed");
			// The run gets its own thread so a hang shows up as a live thread instead of blocking
			// the test.
			Thread apply = new Thread(() -> new ApplyDNS(app).callApplyDNS(false));
			apply.start();
			apply.join(20000);
			assertFalse(apply.isAlive());
			assertEquals(0, Settings.System.getInt(cr, Settings.System.WIFI_USE_STATIC_IP));
			assertEquals("10.0.0.1", SystemProperties.get("net.dns1"));
		} finally {
			// Stops the driver even when an assertion fails, so it does not keep writing
			// properties into later tests.
			device.interrupt();
			device.join();
		}
	}

	@Test
	public void anUnconfirmedDnsSchedulesARetryInFiveSeconds() {
		RootTools.setRootAvailable(true);
		Preferences.setDNSOption(app, Preferences.OPTION_DHCP);
		long start = System.currentTimeMillis();
		runService(forced());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm must fall between five seconds after the start and five seconds after the run
		// ended, with one second of slack.
		assertTrue(alarm.getTriggerAtMs() >= start + 5000 && alarm.getTriggerAtMs() < System.currentTimeMillis() + 5000 + 1000);
		Intent retry = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ApplyDNSHandler.class.getName(), retry.getComponent().getClassName());
		// No extras means the retry is not a forced run.
		assertNull(retry.getExtras());
		assertFalse(prefs().contains("lastchange"));
	}
}
