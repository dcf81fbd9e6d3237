/*
 * Shows a splash layout with the app version, then starts a background thread. That thread checks
 * for root, saves the result, initializes the database and finally opens MainActivity, keeping
 * this work off the UI thread.
 */
package uk.co.belravan.setDNS;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import uk.co.belravan.setDNS.db.SetDNSDbHelper;

public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);
        printAppVersion();
        initialOperations();
    }

    private void printAppVersion(){
        try{
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // If the version name is null or the package lookup fails, the version view stays as
            // the layout defines it.
            if (versionName != null) {
                TextView versionTextView = (TextView) findViewById(R.id.app_version);
                versionTextView.setVisibility(View.VISIBLE);
                versionTextView.setText("Version: " +versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void initialOperations() {
        Thread splashTread = new Thread() {
            @Override
            public void run() {
                // MainActivity is started only after the root result is saved and the database is
                // initialized, both on this thread.
                checkIfDeviceIsRooted();
                initDB();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }

            private void initDB(){
                SetDNSDbHelper dbHelper = new SetDNSDbHelper(getApplicationContext());
                dbHelper.initializeDB();
            }

            private void checkIfDeviceIsRooted() {
                boolean bGotRoot = false;
                bGotRoot = Phone.gotRoot();
                new AppSettings(getApplicationContext()).setRooted(bGotRoot).save();
            }
        };
        splashTread.start();
    }
}
