/*
 * Drives the main screen. onCreate loads the DNS options from the database into a spinner and
 * restores the stored choice; each selection fills the two server fields from
 * Preferences.getDNSOption. Apply is refused for an expired trial or when the lock is set;
 * otherwise it stores the option, and the custom pair when chosen, then starts ApplyDNSHandler as
 * a forced run. The status text is rebuilt on resume and on every Phone.CUSTOM_INTENT broadcast
 * received while resumed. The cursor and database helper stay open until onDestroy.
 */
package uk.co.belravan.setDNS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.belravan.setDNS.db.SetDNSDbHelper;

/**
 * The main screen: the current status, the DNS options from the database and the Apply button.
 */
public class MainActivity extends Activity {
	private static final String TAG = "SetDNS.MainActivity";
	static final int MENU_SETTINGS = 1;
	static final int MENU_LOG = 2;
	static final int MENU_UNINSTALL = 3;

	/**
	 * Stays open from onCreate to onDestroy. The spinner's adapter reads rows from dnsCursor, so
	 * neither may be closed earlier.
	 */
	private SetDNSDbHelper dbHelper;
	private Cursor dnsCursor;
	private Spinner dnsSpinner;
	private EditText dns1Text;
	private EditText dns2Text;
	private TextView statusText;

	// ApplyDNS broadcasts Phone.CUSTOM_INTENT after each run
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only between onResume and onPause, so broadcasts sent
			// while paused are missed. onResume's own updateStatus call covers that gap.
			updateStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		statusText = (TextView) findViewById(R.id.status);
		dns1Text = (EditText) findViewById(R.id.dns1);
		dns2Text = (EditText) findViewById(R.id.dns2);
		dnsSpinner = (Spinner) findViewById(R.id.dns_choice);

		dbHelper = new SetDNSDbHelper(this);
		dnsCursor = dbHelper.getDNSValues();
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, dnsCursor,
				new String[] { SetDNSDbHelper.DNS_TABLE_LABEL },
				new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dnsSpinner.setAdapter(adapter);
		// The row position is used as the option number throughout, so the table's row order must
		// match the Preferences.OPTION_ constants. The default is 0 when no choice was ever
		// stored.
		dnsSpinner.setSelection(getSharedPreferences(Preferences.PREFS_NAME, 0).getInt("DNSchoice", 0));
		dnsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// This also fires for the restored selection, so the fields show the stored
				// option's servers right after start.
				DNSState dns = Preferences.getDNSOption(MainActivity.this, dnsCursor, pos);
				dns1Text.setText(dns.get(0));
				dns2Text.setText(dns.get(1));
				// only the custom servers can be edited
				dns1Text.setEnabled(pos == Preferences.OPTION_CUSTOM);
				dns2Text.setEnabled(pos == Preferences.OPTION_CUSTOM);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		((Button) findViewById(R.id.apply)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyDNS();
			}
		});
	}

	private void applyDNS() {
		// A negative value means the trial has run out. In that case only a notification is shown,
		// and nothing is stored or started.
		if (Preferences.trialMinsLeft(this) < 0) {
			MyNotification.showNotification(this, getString(R.string.trial_expired));
		} else if (getSharedPreferences(Preferences.PREFS_NAME, 0).getBoolean("LockScreen", false)) {
			Toast.makeText(this, "SetDNS is locked or inactive - no change", Toast.LENGTH_LONG).show();
		} else {
			int option = dnsSpinner.getSelectedItemPosition();
			// Only the custom option keeps the typed servers. For the other options the fields
			// just mirror the option and are not stored.
			if (option == Preferences.OPTION_CUSTOM)
				Preferences.setCustomDNS(this, dns1Text.getText().toString(), dns2Text.getText().toString());
			Preferences.setDNSOption(this, option);
			Log.d(TAG, "Applying DNS option " + option);
			Intent intent = new Intent(this, ApplyDNSHandler.class);
			// Marks the run as forced, so it applies even when the live servers already match. The
			// timed retry sends no extras.
			intent.putExtra("force_change", true);
			startService(intent);
		}
	}

	/**
	 * Network, IP, current DNS, last change and licence state, from trialMinsLeft's sentinels.
	 */
	private void updateStatus() {
		long minsLeft = Preferences.trialMinsLeft(this);
		String licence;
		// Sentinels: 3601 means the Pro licence and 3600 means root. Any other non-negative value
		// is real trial minutes, and a negative value means expired. A fresh install, for example,
		// shows "Trial: 1440 minutes left".
		if (minsLeft == 3601)
			licence = "SetDNS Pro";
		else if (minsLeft == 3600)
			licence = "Rooted";
		else if (minsLeft < 0)
			licence = getString(R.string.trial_expired);
		else
			licence = "Trial: " + minsLeft + " minutes left";
		// The text is rebuilt in full each time. The last-change line reads "-" until a DNS change
		// has been recorded.
		statusText.setText("Network: " + Phone.getNetworkState(this) + " " + Phone.getNetworkName(this)
				+ "\nIP: " + Phone.getIPAddress(this)
				+ "\nDNS: " + Phone.getCurrentDNSState(this)
				+ "\nLast change: " + getSharedPreferences(Preferences.PREFS_NAME, 0).getString("lastchange", "-")
				+ "\n" + licence);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(updateReceiver, new IntentFilter(Phone.CUSTOM_INTENT));
		updateStatus();
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume. unregisterReceiver throws for a receiver that
		// is not registered.
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the helper whose database it reads.
		dnsCursor.close();
		dbHelper.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids are the MENU_ constants that onOptionsItemSelected switches on; the tests
		// click items by these ids.
		menu.add(0, MENU_SETTINGS, 0, "Settings");
		menu.add(0, MENU_LOG, 0, "Log");
		menu.add(0, MENU_UNINSTALL, 0, "Uninstall");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case MENU_LOG:
			new AlertDialog.Builder(this).setTitle("Log").setMessage(Log.getHistory()).show();
			return true;
		case MENU_UNINSTALL:
			new Uninstall().start(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
