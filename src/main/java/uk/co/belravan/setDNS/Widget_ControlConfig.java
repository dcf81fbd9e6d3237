/*
 * Configuration screen shown when a control widget is placed. It lists every dns_array entry in a
 * spinner and saves the chosen index under "widget_dns_<id>" in the private "setDNS" preferences
 * as soon as a selection is made. On OK it draws the widget through Widget_Control.updateAppWidget
 * and returns the widget id with RESULT_OK. Leaving any other way keeps the preset
 * RESULT_CANCELED.
 */
package uk.co.belravan.setDNS;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

    	public class Widget_ControlConfig extends Activity 
    	{
    	    /**
    	     * Widget id from the launching intent; it stays INVALID_APPWIDGET_ID when no extras
    	     * arrive, which ends the activity at once.
    	     */
    	    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    	    private ArrayList<Integer> spinnerChoices;
    	    /**
    	     * Static copy of the same id; the spinner listener reads it to build the preference
    	     * key.
    	     */
    	    public static int appWidgetId;
    	    Button configOkButton;
    		
    		@Override
    	    protected void onCreate(Bundle savedInstanceState) 
    	    {
    	        super.onCreate(savedInstanceState);
    	        
    	        // Set the result to CANCELED so the widget host drops the widget if the user backs out
            	setResult(RESULT_CANCELED);
        	
            	 // Find the widget id from the intent. 
            	 Intent intent = getIntent();
		         Bundle extras = intent.getExtras();
		         if (extras != null) 
		         {
		             mAppWidgetId = extras.getInt(
		                     AppWidgetManager.EXTRA_APPWIDGET_ID, 
		                     AppWidgetManager.INVALID_APPWIDGET_ID);
		         }

		    	
		         // If they gave us an intent without the widget id, just bail.
		         if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
		         {
		             finish();
		             return;
		         }
		            	
	        	  
    	         // extras is non-null here, because a null bundle leaves mAppWidgetId invalid and
    	         // returns above.
    	         appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
    	        	AppWidgetManager.INVALID_APPWIDGET_ID);
    	   	    	
    	        setContentView(R.layout.widget_control_config);
    	       	        
    	        // Find the Config OK button
    	        configOkButton = (Button)findViewById(R.id.okconfig);
    	        // Attach an event handler to the button
    	        configOkButton.setOnClickListener(configOkButtonOnClickListener); 
    	        
    	        ArrayList<String> spinnerArray = new ArrayList<String>();

	            Spinner spinner = (Spinner) findViewById(R.id.DNSWidgetchoice);
	            ArrayAdapter<String> spinnerArrayAdapter;
	            spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
	            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            spinner.setAdapter(spinnerArrayAdapter);
	            // Maps spinner positions to dns_array indices; it is filled in array order, so
	            // position i holds i.
	            spinnerChoices = new ArrayList<Integer>();  //used to store the possible set of DNS's
	    	   	
	            String[] DNSstr = getBaseContext().getResources().getStringArray(R.array.dns_array);
	                 
	            // Add every DNS option from the resource array
	            for( int i = 0; i < DNSstr.length;i++)
	            {	    	    	      	
	            	spinnerArrayAdapter.add(DNSstr[i]);
	            	spinnerChoices.add(i);
	            }
	            
	            spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
    	        
    	        
    	    }
    	    
    	    
    	    // Config ok return result to calling widget
    	    // Event handler for the configOkButton button's onClick event
    	    private final View.OnClickListener configOkButtonOnClickListener = new View.OnClickListener() 
    	    {
    	        // Draws the widget from the choice the listener has already committed, then
    	        // reports success to the host along with the id.
    	        public void onClick(View arg0) 
    	        {
    	            // Get a reference to the context
    	            Context context = Widget_ControlConfig.this;
    	                        
    	            // Make an AppWidgetManager instance
    	            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	            
    	            // Call the method that creates the widget
    	            Widget_Control.updateAppWidget(context, appWidgetManager, mAppWidgetId);
    	            
    	            // Make an intent to return the widget id selected
    	            Intent resultValue = new Intent();
    	            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    	            
    	            // Set the result to OK and finish the instance
    	            setResult(RESULT_OK, resultValue);
    	            finish();
    	        }
    	    };
    	    
    	    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener 
    	    {

    	        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) 
    	        {
    	        	// Same private store that Widget_Control reads, so the key must match
    	        	// "widget_dns_" plus the id exactly.
    	        	SharedPreferences pref = getSharedPreferences("setDNS", Activity.MODE_PRIVATE);	
    	        	
    	        	// store preferred DNS options
    	        	
    	        	SharedPreferences.Editor ed = pref.edit();
    	        	// If nothing is ever stored for this id, readers fall back to 0, which is the
    	        	// first entry anyway.
    	        	ed.putInt("widget_dns_"+appWidgetId, spinnerChoices.get(pos));	               	
    	        	// commit writes synchronously, so the value is in place before OK redraws the
    	        	// widget from it.
    	        	ed.commit();
    	        }

    	        public void onNothingSelected(AdapterView parent) 
    	        {
    	          // Do nothing.
    	        }
    	    }
    	    
    	}
