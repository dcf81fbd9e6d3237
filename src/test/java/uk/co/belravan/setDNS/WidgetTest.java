/*
 * Checks the two home-screen widgets through Robolectric's widget manager shadow. Widget_Status
 * shows whether overrides are on, the current net.dns1 and net.dns2 properties and the chosen
 * option. Widget_Control applies the option picked in Widget_ControlConfig. Tests set system
 * properties, preferences and the stubbed root flag directly, then read the widget's views by id.
 * The control widget changes preferences and properties only once Pro is installed and root is
 * available.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.stericson.RootTools.RootTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestBase {
	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	private View statusWidget() {
		// Each call creates a new widget instance and returns its view, so calling twice leaves
		// two status widgets.
		return widgets().getViewFor(widgets().createWidget(Widget_Status.class, R.layout.widget));
	}

	@Test
	public void statusWidgetShowsStateDnsAndOptionAndOpensMainScreen() {
		SystemProperties.set("net.dns1", "10.0.0.1");
		SystemProperties.set("net.dns2", "10.0.0.2");
		Preferences.setDNSOption(app, Preferences.OPTION_FOOLDNS);
		View widget = statusWidget();
		assertEquals("SetDNS Active : mobile", text(widget, R.id.network_status));
		assertEquals("DNS1: 10.0.0.1", text(widget, R.id.dns1));
		assertEquals("DNS2: 10.0.0.2", text(widget, R.id.dns2));
		assertEquals("FoolDNS", text(widget, R.id.app_state));
		// Building a second status widget must not register another receiver, so the count taken
		// here must be unchanged after it.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		statusWidget();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
		widget.performClick();
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void statusWidgetSaysOffWhenOverrideIsOffOrTrialIsOver() {
		settings().edit().putBoolean("override3G", false).commit();
		assertEquals("SetDNS off : mobile", text(statusWidget(), R.id.network_status));
		settings().edit().putBoolean("override3G", true).commit();
		// Even with override3G on, an expired trial still shows off, so both gate the status line.
		expireTrial();
		assertEquals("SetDNS off : mobile", text(statusWidget(), R.id.network_status));
	}

	@Test
	public void controlWidgetAppliesItsConfiguredOptionOnlyWithPro() {
		int id = widgets().createWidget(Widget_Control.class, R.layout.widget_control);
		// The config activity reads the widget id from this extra, as a launcher would pass it.
		Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Widget_ControlConfig config = Robolectric.buildActivity(Widget_ControlConfig.class, configure).setup().get();
		((Spinner) config.findViewById(R.id.DNSWidgetchoice)).setSelection(Preferences.OPTION_OPENDNS);
		// Lets the spinner's selection reach the activity before OK is pressed.
		idle();
		config.findViewById(R.id.okconfig).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		View widget = widgets().getViewFor(id);
		assertEquals("OpenDNS", text(widget, R.id.dns_name));

		// Root alone is not enough: without Pro the click only shows a toast and stores no choice.
		RootTools.setRootAvailable(true);
		widget.findViewById(R.id.record_button).performClick();
		idle();
		assertEquals("Control widgets are only active when setDNS Pro installed", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("DNSchoice"));

		installPro();
		widget.findViewById(R.id.record_button).performClick();
		idle();
		assertEquals("SetDNS: OpenDNS", ShadowToast.getTextOfLatestToast());
		assertEquals(Preferences.OPTION_OPENDNS, prefs().getInt("DNSchoice", -1));
		// The stub Shell turns a setprop line into this property, so the value shows the root
		// command ran.
		assertEquals("208.67.222.222", SystemProperties.get("net.dns1"));
	}
}
