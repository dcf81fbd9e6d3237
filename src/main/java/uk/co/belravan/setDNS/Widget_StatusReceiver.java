/*
 * Redraws every status widget on any broadcast it receives, creating a Widget_Status only to call
 * buildUpdate.
 */
package uk.co.belravan.setDNS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Widget_StatusReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Widget_Status ws = new Widget_Status();
		ws.buildUpdate(context);
	}
}
