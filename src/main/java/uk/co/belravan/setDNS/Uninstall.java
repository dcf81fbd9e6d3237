/*
 * Runs an uninstall flow for setDNS: start shows a progress dialog and starts a thread whose run
 * hands the work back to the UI thread through a Handler. The confirm dialog's OK button clears
 * the Wi-Fi static-IP setting, switches off both DNS override preferences and opens the system
 * uninstaller for this package. When airplane mode is off, it first turns it on, waits for a
 * service-state broadcast showing it on, then turns it off again before uninstalling. Cancel only
 * shows a toast.
 */
package uk.co.belravan.setDNS;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

public class Uninstall implements Runnable {
    /**
     * Context set by start and used by every dialog, toast, settings write and receiver here, so
     * start must run before anything else.
     */
    Context c;

    private ProgressDialog pd;
    
    /**
     * Runs on the UI thread that created this object: shows the confirm dialog that run() posts,
     * then dismisses the progress dialog, not after the user answers.
     */
    private final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        pd.dismiss();
      }
    };
    
    public void start(Context context) {
        c = context;
        // The dialog is indeterminate and not cancelable, and pd is assigned before the thread
        // starts, so the handler always has a dialog to dismiss.
        pd = ProgressDialog.show(c, "Working...", "Resetting networking", true, 
                false);        
        Thread thread = new Thread (this);
        thread.start();
    }
    
    public void run() {
        // The posted Runnable and the empty message go into the same handler queue, so the confirm
        // dialog is built before the progress dialog is dismissed.
        handler.post(new Runnable() {
            public void run() {
                confirmUninstall();
            }
        });
        handler.sendEmptyMessage(0);
      }
    
    private void uninstall() {
        // ACTION_DELETE with a package: URI opens the system uninstall screen for this package,
        // where the user still confirms.
        Uri packageURI = Uri.parse("package:uk.co.belravan.setDNS");
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        c.startActivity(uninstallIntent);
    }
    
    private void confirmUninstall() {
        AlertDialog alertDialog = new AlertDialog.Builder(c).create();
        alertDialog.setTitle("Uninstall SetDNS");
        alertDialog.setMessage("Are you sure you want to uninstall SetDNS?\nThis will cleanly remove the application from your device.");
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                              
              // The static-IP Wi-Fi setting is cleared on every OK, whichever airplane-mode branch
              // follows.
              Settings.System.putInt(c.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP, 0);
              // code for airplane mode 
              
              boolean isEnabled = Settings.System.getInt(c.getContentResolver(),
              Settings.System.AIRPLANE_MODE_ON, 0) == 1;
              
              if (isEnabled)
              {
                turnOffSetDNS();
                uninstall();
              }
              else
              {
              // Otherwise airplane mode is turned on. The receiver below waits for a service-state
              // broadcast, then switches the overrides off, turns airplane mode back off, stops
              // listening and starts the package uninstaller.
              Settings.System.putInt(c.getContentResolver(), 
                Settings.System.AIRPLANE_MODE_ON, 1); 
                
              Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
              intent.putExtra("state", 0);
              c.sendBroadcast(intent);
              
              IntentFilter intentFilter =
                  new IntentFilter("android.intent.action.SERVICE_STATE");

              // Runs on each service-state broadcast; while airplane mode still reads off it does
              // nothing and stays registered for the next one.
              BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
                  @Override
                  public void onReceive(Context context, Intent intent) {
                      boolean enabled = Settings.System.getInt(
                          c.getContentResolver(), 
                          Settings.System.AIRPLANE_MODE_ON, 0) == 1;
                      Toast.makeText(c, "Airplane mode : " + enabled, Toast.LENGTH_LONG).show();
                      if (enabled) {
                          turnOffSetDNS();
                          Settings.System.putInt(
                                  c.getContentResolver(), 
                                  Settings.System.AIRPLANE_MODE_ON, 0); 
                          Toast.makeText(c, "Turning off airplane mode", Toast.LENGTH_LONG).show();

                          Intent intent1 = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                          intent1.putExtra("state", 1);
                          c.sendBroadcast(intent1);
                          // Unregistering here means the uninstaller is launched once, even if
                          // more service-state broadcasts arrive.
                          c.unregisterReceiver(this);
                          uninstall();
                      }
                  }
              };
           
              c.registerReceiver(mIntentReceiver, intentFilter);
              
              }
              
           }
                        
        });
        alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(c, "Uninstall cancelled",Toast.LENGTH_LONG).show();
                return;
            }
            
         });
        
        alertDialog.show();
    }
    
     private void turnOffSetDNS() {
        Toast.makeText(c, "Turning off setDNS", Toast.LENGTH_SHORT).show();
        // These are the keys Preferences forces to true without root; both are written false in
        // the default preferences in one commit.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("overrideWIFI", false);
        ed.putBoolean("override3G", false);
        ed.commit();
    }
}
