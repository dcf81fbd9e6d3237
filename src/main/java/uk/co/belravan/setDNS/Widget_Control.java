/*
 * Drives a home-screen widget that, when tapped, switches the device to a DNS option picked for
 * that widget instance. updateAppWidget reads the per-widget index stored under "widget_dns_<id>"
 * in the private "setDNS" preferences. It shows that option's label from dns_array and attaches a
 * broadcast whose data URI ends in the widget id. onReceive takes that broadcast back and recovers
 * the id from the URI. It then checks the network state, lock flag and license, and only if all
 * pass applies the option and runs NetworkChangeReceiver.
 */
package uk.co.belravan.setDNS;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import uk.co.belravan.setDNS.receiver.NetworkChangeReceiver;

public class Widget_Control extends AppWidgetProvider 
{
	/**
	 * Action of the click broadcast; onReceive only acts on intents that carry it.
	 */
	public static String CLICK_ACTION = "setdns.clickaction";
	public static String CHOSEN_DNS = "setdns.selected.dns";
	public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) 
	{
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) 
        {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        
		}
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) 
	{
		SharedPreferences pref = context.getSharedPreferences("setDNS", Context.MODE_PRIVATE);	
    	// Index into dns_array written by Widget_ControlConfig; 0 when nothing has been stored for
    	// this widget id.
    	int selectedDNS = pref.getInt("widget_dns_"+appWidgetId, 0);
    	
		// Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_control);   
                    	
    	String[] DNSstr = context.getResources().getStringArray(R.array.dns_array);
    	// An index past the end of the array leaves the widget untouched, so neither a label nor a
    	// click handler is set.
    	if (selectedDNS < DNSstr.length)
    	{
    		String app_state = DNSstr[selectedDNS];
    	
    		remoteViews.setTextViewText(R.id.dns_name, app_state);
   
    		// click intent carrying the widget id in its data
    		Intent intent = new Intent(context, Widget_Control.class);
    		intent.setAction(CLICK_ACTION);
    		Log.i("setDNS","setting data");
    		Uri data = Uri.withAppendedPath(Uri.parse("setDNS://widget/id/"), String.valueOf(appWidgetId));
    		intent.setData(data);
    		Log.i("setDNS","data:" + data.toString());

    		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    	
    		remoteViews.setOnClickPendingIntent(R.id.record_button, pendingIntent);
    	

    		// Instruct the widget manager to update the widget
    		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    	}
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
        // Deletion broadcasts return without calling super, so onDeleted is never reached through
        // here; every other action, including the click, ends in super.onReceive.
        if (!AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) 
        {
            if (CLICK_ACTION.equals(action)) 
            {
            	//get appwidgetID from data
            	Uri uri = intent.getData();
            	if (uri == null)
            	{
            		super.onReceive(context, intent);
            		return;
            	}
            	String sURI = uri.toString();
            	int slashpos = sURI.lastIndexOf("/");
                        	
            	int widgetID;
            	try
            	{
            		widgetID = Integer.parseInt(sURI.substring(slashpos + 1));
            	}
            	catch (NumberFormatException e)
            	{
            		super.onReceive(context, intent);
            		return;
            	}
            	    
            	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);	
            	SharedPreferences pref = context.getSharedPreferences("setDNS", Context.MODE_PRIVATE);
            	
            	String state = Phone.getNetworkState(context);
            	// A change is allowed only on wifi or mobile whose matching override flag (default
            	// true) is set in the default preferences; any other or null state leaves it
            	// false.
            	boolean allowChange = false;
            	if (state != null)
            	{
        			if (state.equals("wifi"))
        			{
        				if (sp.getBoolean("overrideWIFI", true))
            				allowChange = true;
        				else
        					allowChange = false;
        			}
        			else if (state.equals("mobile"))
        			{
        				if (sp.getBoolean("override3G", true))
            				allowChange = true;
        				else
        					allowChange = false;
        			}
        		}    
        		// The lock flag and a missing license can each veto; e.g. wifi with overrideWIFI
        		// unset, LockScreen false and a license installed ends true.
        		if (allowChange && pref.getBoolean("LockScreen", false) == false)
        			allowChange = true;
        		else
        			allowChange = false;
        		
        		if (allowChange && Phone.licenseInstalled(context))
        			allowChange = true;
        		else
        			allowChange = false;
        		
            	int selectedDNS = pref.getInt("widget_dns_"+widgetID, 0);
            	
            	if (allowChange)
            	{ 
	            	//set DNS
	                Preferences.setDNSOption(context, selectedDNS);            
	               
	            	String[] DNSstr = context.getResources().getStringArray(R.array.dns_array);
	            	String app_state = DNSstr[selectedDNS];
	            	Toast.makeText(context, "SetDNS: " + app_state, Toast.LENGTH_SHORT).show(); 
	            	
	            	// The click intent itself is handed to a new NetworkChangeReceiver within this
	            	// process rather than sent as a broadcast.
	            	NetworkChangeReceiver ncr = new NetworkChangeReceiver();
					ncr.onReceive(context, intent); 
            	}
            	else
            	{          	
            		// The license is checked again only to choose the message: with a license
            		// present, the refusal came from the network or lock checks.
            		if (Phone.licenseInstalled(context))
            			Toast.makeText(context, "SetDNS is locked or inactive - no change", Toast.LENGTH_LONG).show();	
            		else
            			Toast.makeText(context, "Control widgets are only active when setDNS Pro installed", Toast.LENGTH_LONG).show();
            	}
                
            } 
  
            super.onReceive(context, intent);
        }
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onEnabled(Context context) {
	}
}
