/*
 * Checks the trial clock and how root or the Pro licence lifts it, how the settings screen hides
 * and forces the root-only settings, and how the Pro-only lock reaches both widgets.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.preference.Preference;

import com.stericson.RootTools.RootTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends AppTestBase {
	@Test
	public void trialStartsOnFirstUseAndRunsOut() {
		// The first call stores trialStart and the second keeps it, so all 1440 minutes are still
		// shown.
		assertEquals(1440, Preferences.trialMinsLeft(app));
		long start = prefs().getLong("trialStart", 0);
		assertTrue(start > 0);
		assertEquals(1440, Preferences.trialMinsLeft(app));
		assertEquals(start, prefs().getLong("trialStart", 0));
		expireTrial();
		assertTrue(Preferences.trialMinsLeft(app) < 0);
	}

	@Test
	public void rootAndProLiftTheTrial() {
		RootTools.setRootAvailable(true);
		// Root and Pro return the sentinels 3600 and 3601 and do not store trialStart.
		assertEquals(3600, Preferences.trialMinsLeft(app));
		installPro();
		assertEquals(3601, Preferences.trialMinsLeft(app));
		assertFalse(prefs().contains("trialStart"));
	}

	@Test
	public void withoutRootThreeSettingsAreHiddenAndForced() {
		settings().edit().putBoolean("override3G", false).putBoolean("overrideWIFI", false)
				.putString("domainSuffixSearchList", "corp.example").commit();
		Preferences screen = Robolectric.setupActivity(Preferences.class);
		assertNull(screen.findPreference("override3G"));
		assertNull(screen.findPreference("overrideWIFI"));
		assertNull(screen.findPreference("domainSuffixSearchList"));
		assertNotNull(screen.findPreference("updateResolvConf"));
		// Whatever was stored, the hidden settings are forced to override on and an empty search
		// list.
		assertTrue(settings().getBoolean("override3G", false));
		assertTrue(settings().getBoolean("overrideWIFI", false));
		assertEquals("", settings().getString("domainSuffixSearchList", null));
		// The lock needs Pro, so it is disabled here.
		assertFalse(screen.findPreference("LockScreen").isEnabled());
	}

	@Test
	public void proEnablesTheLockThatWidgetsObey() {
		RootTools.setRootAvailable(true);
		installPro();
		Preferences screen = Robolectric.setupActivity(Preferences.class);
		assertNotNull(screen.findPreference("override3G"));
		Preference lock = screen.findPreference("LockScreen");
		assertTrue(lock.isEnabled());
		lock.performClick(screen.getPreferenceScreen());
		assertTrue(prefs().getBoolean("LockScreen", false));

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The status widget prefixes the network state with the lock notice.
		assertEquals("SetDNS Locked : mobile", WidgetTest.text(widgets.getViewFor(
				widgets.createWidget(Widget_Status.class, R.layout.widget)), R.id.network_status));
		int control = widgets.createWidget(Widget_Control.class, R.layout.widget_control);
		// The control widget's button is refused with the same toast that MainActivity shows.
		widgets.getViewFor(control).findViewById(R.id.record_button).performClick();
		idle();
		assertEquals("SetDNS is locked or inactive - no change", ShadowToast.getTextOfLatestToast());
	}
}
