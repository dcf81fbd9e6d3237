/*
 * Checks when MyNotification posts. Ordinary text is not posted by default, but it is posted when
 * the extra flag is true, when the text is the trial-expired string, or for any text once
 * showNotification is on. It also checks that Log keeps only its newest lines with time stamps.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationTest extends AppTestBase {
	private int shown() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().size();
	}

	@Test
	public void showsWhenAskedAlwaysOrSetOnOrForTrialExpiryAndCancels() {
		MyNotification.showNotification(app, "quiet");
		assertEquals(0, shown());
		MyNotification.showNotification(app, "always", true);
		assertEquals(1, shown());
		MyNotification.cancel(app);
		assertEquals(0, shown());
		MyNotification.showNotification(app, app.getString(R.string.trial_expired));
		assertEquals(1, shown());
		MyNotification.cancel(app);
		settings().edit().putBoolean("showNotification", true).commit();
		MyNotification.showNotification(app, "DNS set");
		assertEquals(1, shown());
	}

	@Test
	public void logKeepsTheNewestThirtyTimestampedLines() {
		for (int i = 1; i <= 35; i++)
			Log.i("test", "line " + i);
		String[] lines = Log.getHistory().split("\n");
		assertEquals(30, lines.length);
		assertTrue(lines[0], lines[0].matches("\\d{6} \\d{6}:\\d{3} : line 6"));
		assertTrue(lines[29].endsWith(" : line 35"));
	}
}
