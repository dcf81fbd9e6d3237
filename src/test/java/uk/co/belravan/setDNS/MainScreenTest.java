/*
 * Drives the screens with Robolectric. The splash leads to the main screen; the status and spinner
 * reflect stored state and refresh on broadcast; Apply stores the choice and starts the service,
 * which the test then runs by hand; the trial and the lock block Apply; and the menu items open
 * their targets.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.Spinner;
import android.widget.TextView;

import com.stericson.RootTools.RootTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {
	/**
	 * EditText is a TextView too, so this also reads the server fields.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void splashShowsVersionRecordsRootCreatesDatabaseAndOpensMainScreen() throws Exception {
		RootTools.setRootAvailable(true);
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		assertEquals("Version: 1.0", text(splash, R.id.app_version));
		Intent next = null;
		// The splash starts MainActivity after a delay, so this polls for up to 100 × 50 ms, that
		// is five seconds.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			next = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The splash stores whether root was found, and AppSettings reads it back.
		assertTrue(new AppSettings(app).isRooted());
		assertTrue(app.getDatabasePath("setDns").exists());
	}

	@Test
	public void mainScreenShowsStatusAndOptionsAndRefreshesOnBroadcast() {
		SystemProperties.set("net.dns1", "10.0.0.1");
		prefs().edit().putInt("DNSchoice", Preferences.OPTION_OPENDNS).putString("lastchange", "Mon Dec 14 2026").commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		String status = text(main, R.id.status);
		// Passing status as the message shows the whole text if this fails. "mobile" is the
		// default connection and 1440 is a fresh trial.
		assertTrue(status, status.contains("mobile") && status.contains("10.0.0.1")
				&& status.contains("Mon Dec 14 2026") && status.contains("Trial: 1440 minutes left"));
		Spinner spinner = (Spinner) main.findViewById(R.id.dns_choice);
		// There is one row per option, and the selection is the stored DNSchoice.
		assertEquals(6, spinner.getCount());
		assertEquals(Preferences.OPTION_OPENDNS, spinner.getSelectedItemPosition());
		assertEquals("208.67.222.222", text(main, R.id.dns1));
		// Preset options show their servers read-only.
		assertFalse(main.findViewById(R.id.dns1).isEnabled());

		SystemProperties.set("net.dns1", "10.0.0.2");
		// This is the broadcast ApplyDNS sends; it is delivered only once idle runs the main
		// looper.
		main.sendBroadcast(new Intent(Phone.CUSTOM_INTENT));
		idle();
		assertTrue(text(main, R.id.status).contains("10.0.0.2"));
	}

	@Test
	public void pickingGoogleAndApplyStoresItAndAppliesIt() {
		RootTools.setRootAvailable(true);
		// Starting on another option makes the switch to OPTION_GOOGLE fire the listener.
		prefs().edit().putInt("DNSchoice", Preferences.OPTION_FOOLDNS).commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((Spinner) main.findViewById(R.id.dns_choice)).setSelection(Preferences.OPTION_GOOGLE);
		// Lets the selection callback fill the fields before Apply reads them.
		idle();
		main.findViewById(R.id.apply).performClick();
		assertEquals(Preferences.OPTION_GOOGLE, prefs().getInt("DNSchoice", -1));
		assertEquals("8.8.8.8", prefs().getString("dns1", ""));
		// Robolectric only records startService, so the test runs the recorded intent itself.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ApplyDNSHandler.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("force_change", false));
		runService(service);
		assertEquals("8.8.4.4", SystemProperties.get("net.dns2"));
	}

	@Test
	public void customServersAreEditableKeptAndApplied() {
		RootTools.setRootAvailable(true);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((Spinner) main.findViewById(R.id.dns_choice)).setSelection(Preferences.OPTION_CUSTOM);
		idle();
		TextView dns1 = (TextView) main.findViewById(R.id.dns1);
		assertTrue(dns1.isEnabled());
		dns1.setText("1.1.1.1");
		((TextView) main.findViewById(R.id.dns2)).setText("9.9.9.9");
		main.findViewById(R.id.apply).performClick();
		// Apply stores the custom pair under customDns1 and customDns2.
		assertEquals("9.9.9.9", prefs().getString("customDns2", ""));
		runService(shadowOf(app).getNextStartedService());
		assertEquals("1.1.1.1", SystemProperties.get("net.dns1"));

		// A new activity restores the custom option from DNSchoice and refills the fields from the
		// stored pair.
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertEquals("9.9.9.9", text(again, R.id.dns2));
	}

	@Test
	public void applyChangesNothingWhenTrialIsOverOrLocked() {
		expireTrial();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(text(main, R.id.status).contains(app.getString(R.string.trial_expired)));
		main.findViewById(R.id.apply).performClick();
		// The expiry notification shows even though showNotification is off.
		assertEquals(app.getString(R.string.trial_expired), notificationText());

		// Removing trialStart starts a new trial on the next check, so only the lock blocks now.
		prefs().edit().remove("trialStart").putBoolean("LockScreen", true).commit();
		main.findViewById(R.id.apply).performClick();
		assertEquals("SetDNS is locked or inactive - no change", ShadowToast.getTextOfLatestToast());
		// Neither refusal stores the option or starts the service.
		assertFalse(prefs().contains("DNSchoice"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void menuOpensSettingsLogAndUninstall() throws Exception {
		// Logged before the screen opens so the Log dialog has a line to show.
		Log.d("test", "a logged line");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(MainActivity.MENU_LOG);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("a logged line"));
		assertNotNull(UninstallTest.confirmDialog(main));
	}
}
