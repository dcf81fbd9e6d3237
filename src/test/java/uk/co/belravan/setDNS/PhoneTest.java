/*
 * Checks how Phone reads device state: the network type and operator name, which interface's DNS
 * properties count, the active interface's IPv4 address, the IPv6 test on strings, the Pro
 * licence, and whether ApplyDNSHandler is running.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest extends AppTestBase {
	@Test
	public void networkStateNameAndInterface() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
		// Each later property outranks the earlier ones: gprs0 alone, then rmnet0 over gprs0, then
		// ppp0 over both.
		SystemProperties.set("net.gprs0.dns1", "10.0.0.3");
		assertEquals("mobile", Phone.getNetworkState(app));
		assertEquals("Carrier", Phone.getNetworkName(app));
		assertEquals("gprs0", Phone.getInterfaceName(app));
		SystemProperties.set("net.rmnet0.dns1", "10.0.0.2");
		assertEquals("rmnet0", Phone.getInterfaceName(app));
		SystemProperties.set("net.ppp0.dns1", "10.0.0.1");
		assertEquals("ppp0", Phone.getInterfaceName(app));
		assertEquals("10.0.0.1", Phone.getInterfaceDNS(app).get(0));

		connect(ConnectivityManager.TYPE_WIFI);
		assertEquals("wifi", Phone.getNetworkState(app));
		// On Wi-Fi the interface is eth0, whatever mobile properties exist.
		assertEquals("eth0", Phone.getInterfaceName(app));
		connect(-1);
		assertEquals("none", Phone.getNetworkState(app));
		assertEquals("", Phone.getInterfaceName(app));
	}

	@Test
	public void ipAddressOfTheActiveInterface() throws Exception {
		connect(ConnectivityManager.TYPE_WIFI);
		SystemProperties.set("wifi.interface", "lo");
		// Loopback has no non-loopback IPv4 address, so the address is null and isIPv6 is false.
		assertNull(Phone.getIPAddress(app));
		assertFalse(Phone.isIPv6(app));
		// the first interface of this machine that has an IPv4 address
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(ni.getInetAddresses()))
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					// Uses one of the host's real interfaces. If none has such an address, the
					// loop ends and nothing is asserted.
					SystemProperties.set("wifi.interface", ni.getDisplayName());
					assertEquals(address.getHostAddress(), Phone.getIPAddress(app));
					return;
				}
	}

	@Test
	public void isIPv6OfNullIPv4AndOtherText() {
		assertFalse(Phone.isIPv6((String) null));
		assertFalse(Phone.isIPv6("10.0.0.1"));
		assertTrue(Phone.isIPv6("fe80::1"));
		// Anything that is not IPv4, even text that is not an address, counts as IPv6.
		assertTrue(Phone.isIPv6("not an address"));
	}

	@Test
	public void licenceAndRunningService() {
		assertFalse(Phone.licenseInstalled(app));
		installPro();
		assertTrue(Phone.licenseInstalled(app));

		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		assertFalse(Phone.isServiceRunning(app));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ApplyDNSHandler.class);
		// Phone finds ApplyDNSHandler among the running services that the ActivityManager reports.
		shadowOf(am).setServices(Collections.singletonList(running));
		assertTrue(Phone.isServiceRunning(app));
	}
}
