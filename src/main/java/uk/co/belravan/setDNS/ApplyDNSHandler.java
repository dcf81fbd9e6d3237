/*
 * Runs each intent on the IntentService worker thread. It reads the optional force_change extra,
 * which is false when absent, and hands it to a new ApplyDNS.
 */
package uk.co.belravan.setDNS;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class ApplyDNSHandler extends IntentService {
	private static final String TAG = "SetDNS.ApplyDNSHandler";

	public ApplyDNSHandler() {
		super("ApplyDNSHandler");
	}
	@Override
	protected void onHandleIntent(Intent workIntent) {
		Bundle extras = workIntent.getExtras();
		// retry intents are scheduled without extras
		boolean force_change = extras != null && extras.getBoolean("force_change",false);
		Log.d(TAG,"Starting ApplyDNSIntent");
		ApplyDNS applyDNS = new ApplyDNS(getBaseContext());
		applyDNS.callApplyDNS(force_change);
	}
}
