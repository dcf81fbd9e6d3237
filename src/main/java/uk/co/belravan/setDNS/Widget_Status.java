/*
 * Status widget that shows whether DNS override is active on the current network, the two current
 * DNS servers and the app-wide chosen DNS label. onUpdate registers one Widget_StatusReceiver per
 * process on the application context for the SETDNS and SETDNS_WIDGET broadcasts. It then draws
 * the given widgets with a tap that opens MainActivity. Later broadcasts go through buildUpdate,
 * which redraws every placed instance via updateView.
 */
package uk.co.belravan.setDNS;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class Widget_Status extends AppWidgetProvider
{
	public static final String PREFS_NAME = "setDNS";	
	public static String TAG = "setDNS.status_widget";
	
	// one receiver for the process: each update comes to a new Widget_Status
	private static BroadcastReceiver broadcastReceiver = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) 
	{

		//register receiver so when the intent of my custom
		//type is found, this broadcast receiver is fired
		if (broadcastReceiver == null) {
			broadcastReceiver = new Widget_StatusReceiver();
			// The application context outlives this provider instance, so the registration
			// persists after onUpdate returns.
			context.getApplicationContext()
		    .registerReceiver(broadcastReceiver,
		        new IntentFilter("uk.co.belravan.setDNS.intent.action.SETDNS"));
		
			context.getApplicationContext()
		    .registerReceiver(broadcastReceiver,
		        new IntentFilter("uk.co.belravan.setDNS.intent.action.SETDNS_WIDGET"));
		}
		
		//get the layout for the App Widget and attach an on-click listener
		//to the button
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		updateView(context,views);

		// When user clicks on widget, open MainActivity
		Intent intent2 = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent2, 0);
		views.setOnClickPendingIntent(R.id.status_widget, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * Builds the status line; trial expiry wins over the lock, and the lock wins over the network
	 * checks. Examples: "SetDNS Active : wifi", "SetDNS off : mobile" when override3G is false,
	 * and "- : -" when no network state is known.
	 */
	private String getNetworkStatusString(Context context,
			SharedPreferences pref) 
	{
		String networkStatus;
		String networkstate = Phone.getNetworkState(context);
		
		if (Preferences.trialMinsLeft(context) < 0)
	    	networkStatus = "SetDNS off : " + networkstate;
	    else if(pref.getBoolean("LockScreen", false))
	    	networkStatus = "SetDNS Locked : " + networkstate;
	    else
	    {	     	 
	    	networkStatus = "SetDNS Active";
	    	
	    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);	
        	if (networkstate != null)
        	{
    			if (networkstate.equals("wifi"))
    			{
    				if (sp.getBoolean("overrideWIFI", true) == false)
    					networkStatus = "SetDNS off";
    			}
    			else if (networkstate.equals("mobile"))
    			{
    				if (sp.getBoolean("override3G", true) == false)
    					networkStatus = "SetDNS off";
    			}
    		}     
    		else
    			networkStatus = "-";
	    	
    		if (networkstate == null)
    			networkstate = "-";
    		networkStatus += " : " +  networkstate;
	    }
		
		return networkStatus;
	}
	
	public void updateView(Context context, RemoteViews v)
	{

		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// App-wide choice rather than the per-widget key the control widget uses; defaults to 0.
		int DNSpref = pref.getInt("DNSchoice", 0);
        String[] DNSstr = context.getResources().getStringArray(R.array.dns_array);
        
		String networkStatus = getNetworkStatusString(context, pref);
		v.setTextViewText(R.id.network_status, networkStatus);
		
        DNSState current = Phone.getCurrentDNSState(context);
    	// Shows the first two entries of the current DNS state.
    	v.setTextViewText(R.id.dns1, "DNS1: " + current.get(0));
    	v.setTextViewText(R.id.dns2, "DNS2: " + current.get(1));
        	
        String app_state = DNSstr[DNSpref];

    	v.setTextViewText(R.id.app_state, app_state);
	}
	
    public void buildUpdate(Context context) 
    {
           AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
           RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                      R.layout.widget);
           // Addressing the provider class updates every placed status widget without needing
           // their ids.
           ComponentName thisWidget = new ComponentName(context,
                      Widget_Status.class);
           
           updateView(context,remoteViews);
           
           appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }
 
    public class IncomingReceiver extends BroadcastReceiver 
    {
           @Override
           public void onReceive(Context context, Intent intent) 
           {
                  String SOME_ACTION = "uk.co.belravan.setDNS.intent.action.SETDNS_WIDGET";
                 
                  // check the incoming intent for the action
                  String action = intent.getAction();
                  // Only the widget-specific action triggers a redraw; any other action is
                  // ignored.
                  if (action.equals(SOME_ACTION)) 
                  {            
                            buildUpdate(context); 
                  }
           }
    }
}
