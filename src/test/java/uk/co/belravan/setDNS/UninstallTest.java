/*
 * Drives the uninstall path from MainActivity's menu, where a progress dialog gives way to a
 * confirm dialog. The tests check what OK and Cancel do to system settings, preferences and
 * started activities. Out of airplane mode, OK turns airplane mode on and waits for a
 * SERVICE_STATE broadcast before turning it off, clearing override3G and launching the
 * uninstaller. In airplane mode it does all of this at once. confirmDialog is static and
 * package-visible so other tests can reach the confirm dialog the same way.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UninstallTest extends AppTestBase {
	/** Starts the helper as the main screen's menu does; returns its confirm dialog. */
	static AlertDialog confirmDialog(Activity main) throws InterruptedException {
		shadowOf(main).clickMenuItem(MainActivity.MENU_UNINSTALL);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress instanceof ProgressDialog);
		// The confirm dialog arrives later than the click, so this polls up to 100 rounds of a 20
		// ms sleep and an idle(), about two seconds, until a newer dialog is the latest.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == progress; i++) {
			Thread.sleep(20);
			idle();
		}
		// If the loop ran out, the progress dialog is still showing and the test fails here rather
		// than on the wrong dialog.
		assertFalse(progress.isShowing());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		return confirm;
	}

	private int airplaneMode() {
		// Returns -1 when the setting was never written, so an unset value stays distinct from 0
		// and 1.
		return Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1);
	}

	private void answer(int button) throws InterruptedException {
		// Each call builds a fresh MainActivity, so a second answer in one test goes through the
		// whole dialog sequence again.
		confirmDialog(Robolectric.setupActivity(MainActivity.class)).getButton(button).performClick();
		idle();
	}

	@Test
	public void okInAirplaneModeTurnsOverridesOffAndStartsTheUninstaller() throws Exception {
		// Setting static IP to 1 first lets the assertion below show that OK resets it to 0.
		Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP));
		assertFalse(settings().getBoolean("overrideWIFI", true));
		assertFalse(settings().getBoolean("override3G", true));
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:uk.co.belravan.setDNS", uninstall.getDataString());
	}

	@Test
	public void okOutOfAirplaneModeCyclesItThenUninstallsAndCancelChangesNothing() throws Exception {
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, airplaneMode());
		// Still true: overrides are expected to stay on until the radio reports back.
		assertTrue(settings().getBoolean("overrideWIFI", true));
		// Stands in for the radio's state change after airplane mode goes on; only after it is the
		// rest of the uninstall expected.
		app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
		idle();
		assertEquals(0, airplaneMode());
		assertFalse(settings().getBoolean("override3G", true));
		assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());

		// Set again so the Cancel case can show that nothing is cleared or toggled.
		settings().edit().putBoolean("override3G", true).commit();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Uninstall cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(settings().getBoolean("override3G", true));
		assertEquals(0, airplaneMode());
	}
}
