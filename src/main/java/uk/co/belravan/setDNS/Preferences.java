/*
 * Serves both as the settings screen and as a static store for setDNS choices, kept in two
 * SharedPreferences files: the default file behind the screen and the private PREFS_NAME file. The
 * screen hides root-only settings when root is absent and enables the Pro section when the license
 * package exists. The static methods map a DNS option index to a server pair taken from resource
 * arrays, a cursor or saved custom values. They also record the chosen option, work out the trial
 * time left and cache the root check with a daily refresh.
 */
package uk.co.belravan.setDNS;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Implements the user preference framework and 
 * class providing static methods to access preferences 
 */
public class Preferences extends PreferenceActivity {
    public static final String PREFS_NAME = "setDNS";
    /**
     * Option indexes; apart from OPTION_CUSTOM, setDNSOption uses them as positions in the
     * resource arrays below.
     */
    public static int OPTION_GOOGLE = 0;
    public static int OPTION_OPENDNS = 1;
    public static int OPTION_FOOLDNS = 2;
    public static int OPTION_CUSTOM = 3;
    public static int OPTION_DHCP = 4;
    public static int OPTION_FAMILY = 5;
    public static int OPTION_CUSTOM1 = 6;
    public static int OPTION_CUSTOM2 = 7;
    public static int OPTION_CUSTOM3 = 8;
    /**
     * Parallel arrays of primary and secondary servers from resources, filled on first need and
     * shared by all instances; if loading fails they become empty, and any resource-backed index
     * then throws in setDNSOption.
     */
    private static String[] dns_dns1 = null;
    private static String[] dns_dns2 = null;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context c = getBaseContext();

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Without root, the override and suffix settings are removed from the screen and their
        // stored values are forced, so code reading them sees both overrides on and an empty
        // suffix list.
        if (!gotRoot(c)) {      // Check for root
            PreferenceCategory locations = (PreferenceCategory)findPreference("locations");
            locations.removePreference(findPreference("override3G"));
            locations.removePreference(findPreference("overrideWIFI"));

            PreferenceCategory misc = (PreferenceCategory)findPreference("dnsextras");
            misc.removePreference(findPreference("domainSuffixSearchList"));

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("domainSuffixSearchList", "");
            ed.putBoolean("override3G", true);
            ed.putBoolean("overrideWIFI", true);
            ed.commit();
        }

        /**
         *  Enable the PRO settings section if the Pro license is installed
         */
        if (Phone.licenseInstalled(c)) {
            PreferenceCategory security = (PreferenceCategory)findPreference("security");
            security.setEnabled(true);
        }
        // The widgets and the main screen read the lock from PREFS_NAME, so it is kept there too.
        findPreference("LockScreen").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                getSharedPreferences(PREFS_NAME, 0).edit().putBoolean("LockScreen", (Boolean) newValue).commit();
                return true;
            }
        });

        /** Load DNS names/server into DNS arrays */
        if (dns_dns1 == null) {
            Preferences.populateDNSArray(this);
        }
        
    }    
    
    private static void populateDNSArray(Context c) {
        /** Load DNS names/server into DNS arrays */
        try {
            dns_dns1 = c.getResources().getStringArray(R.array.dns_dns1);
            dns_dns2 = c.getResources().getStringArray(R.array.dns_dns2);
        } catch (Exception ex) {
            dns_dns1 = new String[0];
            dns_dns2 = new String[0];
        }
    }

    /**
     * Returns desired DNS.
     * @param c
     * @return
     */
    public static DNSState getDesiredDNS(Context c) {
        DNSState ret = new DNSState();
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, 0);
        String dns1, dns2, suffixlist;
        
        /** Special case - use DHCP assigned network settings... */
        if (pref.getInt("DNSchoice", 0) == Preferences.OPTION_DHCP) {
            /* DNS servers of 0.0.0.0 stand for the DHCP assigned values */
            dns1 = "0.0.0.0";
            dns2 = "0.0.0.0";
            suffixlist = "";
        } else {
            /** Otherwise we do this the assigned way */
            dns1 = pref.getString("dns1","0.0.0.0");
            dns2 = pref.getString("dns2","0.0.0.0");
            suffixlist = sp.getString("domainSuffixSearchList","");
        }
        
        // The returned state always holds two nameserver entries and a search list.
        ret.addNameserver(dns1);
        ret.addNameserver(dns2);
        ret.setDNSSearch(suffixlist);
        
        return ret;
    }
    

    public static long trialMinsLeft(Context c) {
        long minsLeft = 0;
        if (Phone.licenseInstalled(c) == false) {

            if (!gotRoot(c)) {
                SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, 0);
                long now = new Date().getTime();
                long trialstart = pref.getLong("trialStart", 0);
                // The first call without license or root stamps the trial start, so the countdown
                // begins then and not at install.
                if (trialstart == 0) {
                    trialstart = now;
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putLong("trialStart", trialstart);
                    ed.commit();
                }
                // Elapsed milliseconds are divided by 36000, so each unit taken off 1440 is 36
                // seconds: one hour (3,600,000 ms) gives 1440 - 100 = 1340, and the result drops
                // below zero after 51,840,000 ms.
                minsLeft = 1440 - ( (now - trialstart)/36000 ); 
            } else {
                // The fixed values 3600 for rooted devices without the license and 3601 for
                // licensed ones keep those cases apart from a counted trial.
                minsLeft = 3600;
            }
        } else {
            minsLeft = 3601;
        }
        return minsLeft;
    }

    
    /**
     * Returns a DNS option
     * @return
     */
    public static DNSState getDNSOption(Context c, Cursor dnsCursor, int index) {
        DNSState d = new DNSState();
        if (dns_dns1 == null) Preferences.populateDNSArray(c);
        // Custom servers fall back to the first two entries of the live system DNS state when none
        // are saved; other options read the cursor row at index, so the cursor's rows must be in
        // option order.
        if (index == Preferences.OPTION_CUSTOM) {
            SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, 0);
            DNSState current = Phone.getCurrentDNSState(c);
            d.addNameserver(pref.getString("customDns1",current.get(0)));
            d.addNameserver(pref.getString("customDns2",current.get(1)));            
        } else {
            dnsCursor.moveToPosition(index);
            d.addNameserver(dnsCursor.getString(dnsCursor.getColumnIndex("dns1")));
            d.addNameserver(dnsCursor.getString(dnsCursor.getColumnIndex("dns2")));            
        }
        return d;
    }
    
    /**
     * Store a custom set of DNS servers in preferences
     * @param c
     * @param dns1
     * @param dns2
     */
    public static void setCustomDNS(Context c, String dns1, String dns2) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("customDns1", dns1);
        ed.putString("customDns2", dns2);
        ed.commit();
    }
    
    public static void setDNSOption(Context c, int index) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor ed = pref.edit();
        
        /** load the DNS preferences from resources */
        if (dns_dns1 == null) Preferences.populateDNSArray(c);
        if (index == OPTION_CUSTOM) {
            ed.putString("dns1", pref.getString("customDns1", "0.0.0.0"));
            ed.putString("dns2", pref.getString("customDns2", "0.0.0.0"));
        }
        else {
            ed.putString("dns1", dns_dns1[index]);
            ed.putString("dns2", dns_dns2[index]);
        }
        
        ed.putInt("DNSchoice", index);
        ed.putBoolean("custom", false);
        ed.commit();
    }
    
    public static boolean setIfRooted(Context c) {
        Log.d("setDNS.Prefs", "Checking for root...");
        boolean bGotRoot = false;
        long now = new Date().getTime();
        // Phone.gotRoot keeps its own daily in-memory cache, so this may reuse an earlier probe;
        // the answer and the current time are saved through AppSettings.
        bGotRoot = Phone.gotRoot();
        new AppSettings(c).setRooted(bGotRoot).setLastRootCheck(now).save();
        return bGotRoot;
    }
    
    /**
     * Get status of root access from the saved cache, rechecking it when the cache is older than 24 hours
     * @param c - app context
     * @return - true if got root
     */
    public static boolean gotRoot(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, 0);
        boolean bGotRoot = pref.getBoolean("gotRoot", false);
        long now = new Date().getTime();
        // A missing lastRootCheck reads as 0, so the first call always goes to setIfRooted.
        if (now - pref.getLong("lastRootCheck", 0) > 86400000) {      // once a day = 86,400,000 millisecs
            bGotRoot = setIfRooted(c);
        }
        return bGotRoot;
    }

}
