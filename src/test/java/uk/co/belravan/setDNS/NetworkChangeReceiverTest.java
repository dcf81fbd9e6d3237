/*
 * Sends CONNECTIVITY_ACTION broadcasts to the app and checks the outcome. With root the chosen
 * option is written, an expired trial resets the choice to DHCP, and without root Wi-Fi leaves the
 * static settings alone and records no change.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.stericson.RootTools.RootTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest extends AppTestBase {
	private void networkChanged() {
		// The broadcast is delivered on the main looper, so idle is needed before asserting.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void aNetworkChangeAppliesTheWantedDns() {
		RootTools.setRootAvailable(true);
		Preferences.setDNSOption(app, Preferences.OPTION_FAMILY);
		networkChanged();
		assertEquals("208.67.222.123", SystemProperties.get("net.dns1"));
	}

	@Test
	public void anExpiredTrialFallsBackToDhcp() {
		Preferences.setDNSOption(app, Preferences.OPTION_GOOGLE);
		expireTrial();
		networkChanged();
		assertEquals(Preferences.OPTION_DHCP, prefs().getInt("DNSchoice", -1));
		assertEquals("0.0.0.0", prefs().getString("dns1", ""));
	}

	@Test
	public void withoutRootWifiWaitsForDhcp() {
		connect(ConnectivityManager.TYPE_WIFI);
		Preferences.setDNSOption(app, Preferences.OPTION_GOOGLE);
		networkChanged();
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.WIFI_STATIC_DNS1));
		assertFalse(prefs().contains("lastchange"));
	}
}
