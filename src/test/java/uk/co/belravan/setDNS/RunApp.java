/*
 * Sets the mobile DNS properties, follows the splash to the main screen, then creates both
 * widgets, printing each view's visible texts under a title.
 */
package uk.co.belravan.setDNS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: launches the app under Robolectric, prints the main screen and both widgets.
 * Run with: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the DNS servers that the device's mobile network gave it
		SystemProperties.set("net.dns1", "10.0.0.1");
		SystemProperties.set("net.dns2", "10.0.0.2");

		print("Splash", Robolectric.setupActivity(SplashScreenActivity.class).getWindow().getDecorView());
		Intent main = null;
		// Waits up to five seconds for the splash to start the main screen.
		for (int i = 0; i < 100 && main == null; i++) {
			Thread.sleep(50);
			main = shadowOf(app).getNextStartedActivity();
		}
		// Starts MainActivity from the splash's own intent, as it would start on a device.
		print("Main screen", Robolectric.buildActivity(MainActivity.class, main).setup().get()
				.getWindow().getDecorView());

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		print("Status widget", widgets.getViewFor(widgets.createWidget(Widget_Status.class, R.layout.widget)));
		print("Control widget", widgets.getViewFor(widgets.createWidget(Widget_Control.class, R.layout.widget_control)));
	}

	private static void print(String title, View view) {
		// Idles first so pending callbacks have filled the texts before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + title);
		printTexts(view);
	}

	private static void printTexts(View view) {
		// Only visible TextViews print, and a ViewGroup's children are visited depth-first in
		// child order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
