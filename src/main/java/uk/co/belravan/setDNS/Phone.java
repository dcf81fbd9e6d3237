/*
 * Gathers device and network facts for the rest of setDNS, mostly by reading Android system
 * properties through getProp, which calls SystemProperties.get by reflection and gives an empty
 * string on any failure. getNetworkState reads the active network type from ConnectivityManager,
 * and that type picks the interface name. For mobile it is found by probing property names, and
 * for Wi-Fi it is the wifi.interface property with an eth0 fallback. Those names then key the DNS
 * and DHCP property lookups and the address search over NetworkInterface. Two pieces of static
 * state live here: a network-changed flag that callers set and read, and a root-availability
 * answer cached in memory for a day.
 */
package uk.co.belravan.setDNS;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.stericson.RootTools.RootTools;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * This is a class that collects incidental utlities that can be used across setDNS.
 * 
 * - Get the name/type of network connection currently being used
 * - Get the IP address of the phone
 * - Get the current DNS settings
 * - See if the 'setDNS Pro' license is installed
 */
public class Phone {
    public final static String TAG                      = "setDNS.Phone";
    public final static String PRO_LICENSE_APP          = "uk.co.belravan.setDNSPro";
    public final static String CUSTOM_INTENT            = "uk.co.belravan.setDNS.intent.action.SETDNS";
    /**
     * Results of getNetworkState; getInterfaceName compares against them to choose which interface
     * lookup applies.
     */
    public final static String CONN_NONE                = "none";
    public final static String CONN_WIFI                = "wifi";
    public final static String CONN_MOBILE              = "mobile";
    
    /**
     * Shared flag that starts true, so the first reader sees a change; it is altered only through
     * setNetworkChanged or direct access within the package.
     */
    static boolean networkChanged = true;
    /**
     * Time in milliseconds of the last root probe; starting at 0 makes the first gotRoot call
     * probe at once.
     */
    private static long lastRootCheck = 0;            // to prevent repeated r root checks    
    private static boolean canGetRoot = false;        // cache for root

    
    /**
     * @param context
     * @return DNSState of existing settings
     */
    public static DNSState getCurrentDNSState(Context context) {
        DNSState ret = new DNSState();
        // The search list is stored as read, so it is empty when the property is unset.
        ret.setDNSSearch(getProp("net.dns.search"));
        // Nameservers are read from net.dns1, net.dns2 and so on until one comes back empty;
        // because getProp also returns "" on failure, a broken lookup ends the loop with no
        // servers instead of throwing.
        int i = 1;
        String ns = getProp("net.dns" + i);
        while (ns!=null && ns.equals("") == false) {
            ret.addNameserver(ns);
            ++i;
            ns = getProp("net.dns" + i);
        }
        return ret;
    }
    
    
    /**
     * Identify the current network type
     * @param context
     * @return
     */
    public static String getNetworkState(Context context) {
        String retval = CONN_NONE;
        try {
             ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
             NetworkInfo netinfo = cm.getActiveNetworkInfo();
             if (netinfo!=null && netinfo.isConnected()) {
                     int connectionType = netinfo.getType();
                     // Only mobile and Wi-Fi are mapped, so any other connected type, no active
                     // network, or an exception while asking all give CONN_NONE.
                     if ( connectionType == ConnectivityManager.TYPE_MOBILE )              retval = CONN_MOBILE;
                     if ( connectionType == ConnectivityManager.TYPE_WIFI )                retval = CONN_WIFI;
             } else {
                     retval = CONN_NONE;
             } 
        } catch( Exception e ) { Log.e("setDNS", e.toString()); }
        return retval;
    }

    
    /**
     * Get the interface name for the *current* active adapter. 
     * @param c
     * @return Interface name (if available) 
     */
    public static String getInterfaceName(Context c) {
        // Stays empty when there is no mobile or Wi-Fi connection; getIPAddress then matches no
        // interface and returns null.
        String interfaceName = "";
        String adapterType = getNetworkState(c);
        
        if (adapterType.equals(CONN_MOBILE))     interfaceName = getMobileInterface();
        if (adapterType.equals(CONN_WIFI))       interfaceName = getWiFiInterface();
        return interfaceName;
    }
    
    
    /**
     * Identify the current connected network's name (SSID for WiFi)
     * @param context
     * @return
     */
    public static String getNetworkName(Context context) {
        // Stays null unless a mobile or Wi-Fi network is connected; mobile gives the operator
        // name, Wi-Fi the SSID as WifiManager reports it, and an exception is logged and also
        // leaves null.
        String retval = null;
        try {
             WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
             TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

             ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
             NetworkInfo netinfo = cm.getActiveNetworkInfo();
             if (netinfo!=null && netinfo.isConnected()) {
                     int connectionType = netinfo.getType();
                     if ( connectionType == ConnectivityManager.TYPE_MOBILE )              retval = tm.getNetworkOperatorName();
                     if ( connectionType == ConnectivityManager.TYPE_WIFI )                retval = wm.getConnectionInfo().getSSID();
             } 
        } catch( Exception e ) { Log.e("setDNS", e.toString()); }
        return retval;
    }

    
    /**
     * Get the *current* value of the specified net property
     * @param prop - The property to get
     * @return
     */
    public static String getProp(String prop) {
        String output = "";
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure,
            // including a missing class or method, is printed and leaves the empty string as the
            // result.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get",new Class[] { String.class });
            output = (String) get.invoke(null, prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }
    
    
    /**
     * Determine if the PRO (donation/license) package is installed
     * @return
     */
    public static boolean licenseInstalled(Context context) {
        boolean found = false;
        
        PackageManager pm = context.getPackageManager();
        // Scans every installed package rather than asking for one by name, and stops at the first
        // whose name equals PRO_LICENSE_APP.
        List<PackageInfo> list = pm.getInstalledPackages(0);
        for (PackageInfo pi : list) {
            if (pi.packageName!=null && pi.packageName.equals(Phone.PRO_LICENSE_APP) == true) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Return moble interface name
     * @return
     */
    public static String getMobileInterface() {
        String device = "";
        
        // Probes ppp0, then rmnet0, then gprs0, and picks the first whose dns1 property is
        // non-empty; if none has one, the result stays empty.
        String temp = getProp("net.ppp0.dns1");
        Log.i(TAG, "getMobileInterface: ppp0: " + temp);
        if (temp!=null && temp.equals("")==false) {
            device = "ppp0";
        } else {
            temp = getProp("net.rmnet0.dns1");
            Log.i(TAG, "getMobileInterface: rmnet0: " + temp);
            if (temp!=null && temp.equals("")==false) {
                device = "rmnet0";
            } else {
                temp = getProp("net.gprs0.dns1");
                Log.i(TAG, "getMobileInterface: gprs0: " + temp);
                if (temp!=null && temp.equals("")==false) {
                    device = "gprs0";
                }
            }
        }
        Log.i(TAG, "mobile interface: " + device);
        return device;
    }
    
    /**
     * Get the DNS servers assigned to the active interface
     * @param context
     * @return
     */
    public static DNSState getInterfaceDNS(Context context) {
        DNSState state;
        try {
            String dns1 = null;
            String dns2 = null;
            
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if (netinfo != null && netinfo.isConnected()) {
                int connectionType = netinfo.getType();
                if ( connectionType == ConnectivityManager.TYPE_MOBILE )      { 
                    // getMobileInterface runs once for each property here, so its probes and log
                    // lines happen twice.
                    dns1 = getProp("net." + getMobileInterface() +".dns1");
                    dns2 = getProp("net." + getMobileInterface() +".dns2"); 
                }
                
                if ( connectionType == ConnectivityManager.TYPE_WIFI )        { 
                    String wifiInterface = getWiFiInterface();
                    // Wi-Fi servers come from the DHCP client's dhcp.<iface>.dnsN properties,
                    // while mobile reads net.<iface>.dnsN.
                    dns1 = getProp("dhcp." + wifiInterface +".dns1");
                    dns2 = getProp("dhcp." + wifiInterface +".dns2"); 
                }
            }

            // On the normal path the state gets exactly two entries, with missing servers as empty
            // strings, so index 0 and 1 exist; only the exception path returns a state with none.
            if (dns1 == null) dns1 = "";
            if (dns2 == null) dns2 = "";
            state = new DNSState();
            state.addNameserver(dns1);
            state.addNameserver(dns2);
        } catch( Exception e ) { 
            Log.e(TAG, e.toString());
            state = new DNSState();
        }
        return state;
    }
    
    /**
     * Set a flag to say network has changed
     * @param b
     */
    public static void setNetworkChanged(boolean b) {
        networkChanged = b;
    }
    /**
     * Get the flag saying whether the network has changed
     */
    public static boolean getNetworkChanged() {
        return networkChanged;
    }
    
    
    /**
     * Return wi-fi interface name
     * @return
     */
    public static String getWiFiInterface() {
        String wifiInterface = Phone.getProp("wifi.interface");
        // An unset or empty wifi.interface property falls back to eth0, so the DHCP getters below
        // always build a property name.
        if (wifiInterface == null || "".equals(wifiInterface)) wifiInterface = "eth0";
        return wifiInterface;
    }
    /**
     * Each DHCP getter reads dhcp.<wifi iface>.ipaddress, .gateway or .mask, giving an empty
     * string when the property is missing or unreadable.
     */
    public static String getDHCPIP() {
        return getProp("dhcp." + getWiFiInterface() +".ipaddress");
    }
    public static String getDHCPGateway() {
        return getProp("dhcp." + getWiFiInterface() +".gateway");
    }
    public static String getDHCPNetMask() {
        return getProp("dhcp." + getWiFiInterface() +".mask");
    }

    /**
     * Get the IP address associated with current interface.
     * Prefers an IPv4 address, otherwise returns the last IPv6 one found.
     * @param c
     * @return
     */
    public static String getIPAddress(Context c) {
        // The interface name decides which NetworkInterface is searched; an empty name matches
        // none.
        String interfaceName = getInterfaceName(c);
        Log.d(TAG, "Interface name: " + interfaceName);
        
        try {
          List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
          for (NetworkInterface ni: nilist) {
              if (ni.getDisplayName().equals(interfaceName)) {
                  List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                  // An IPv4 address is returned as soon as it is seen; otherwise this ends as the
                  // last non-IPv4 address, so for addresses [v6a, v6b] the result is v6b.
                  InetAddress v6 = null;
                  for (InetAddress address: ialist){
                      if (address.isLoopbackAddress() == false) {
                          Log.d(TAG, "Address: " + ni.getDisplayName() + ":" + address.toString());
                          String ip = address.getHostAddress();
                          if (InetAddressUtils.isIPv4Address(ip) == true) {
                              Log.d(TAG, "Address: returning (v4) " + ip);
                              return ip;
                          } else {
                              v6 = address;
                          }
                      }
                  }
                  if (v6!=null){
                      Log.d(TAG, "Address: returning (v6) " + v6.getHostAddress());
                      return v6.getHostAddress();
                  }
              }
          }
        } catch (SocketException ex){
            Log.e(TAG, ex.toString());
        }
        // Reached when no interface matches, the match has only loopback addresses, or listing
        // interfaces throws SocketException.
        return null;
    }
    
    
    /**
     * Returns the first non-loopback address of any interface
     * @return
     */
    public static String oldgetIPAddress() {
        
        try {
            // Walks interfaces in enumeration order and returns the first non-loopback address of
            // either family, whatever network is active.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                            Log.d(TAG, "IP ADDRESS : " + inetAddress.getHostAddress().toString());
                            return (inetAddress.getHostAddress().toString());
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }
    
    /**
     * Checks to see if an IP address is IPvv6
     * @param ip
     * @return
     */
    public static boolean isIPv6(String ip) {
        boolean ret = false;
        // Null gives false, but any other string that is not IPv4 gives true, since the test only
        // excludes IPv4.
        if (ip != null) {
            if (InetAddressUtils.isIPv4Address(ip) == false) {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * determine if IPv6 address is in use
     * @param c
     * @return
     */
    public static boolean isIPv6(Context c) {
        // getIPAddress returns null when no address is found, which makes this false.
        return isIPv6(getIPAddress(c));
    }
        
    /**
     * Determine if the service is running
     * @param c
     * @return
     */
    public static boolean isServiceRunning(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match needs the exact class name of
        // ApplyDNSHandler in this package.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("uk.co.belravan.setDNS.ApplyDNSHandler".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean gotRoot() {
        long now = new Date().getTime();
        // A probe runs only when more than a day has passed since the last one, which includes the
        // first call because lastRootCheck starts at 0; in between, the cached answer is returned
        // even if root status changed.
        if (now - lastRootCheck > 86400000) {                              // once a day = 86,400,000 millisecs
            // Reset before probing so an exception from RootTools leaves false; the timestamp is
            // still updated, so that failed answer is also kept for a day.
            canGetRoot = false;
            try {
                canGetRoot =  RootTools.isRootAvailable();
            } catch (Exception ex) {
            }
            lastRootCheck = now;
        }
        return canGetRoot;
    }
    

    
}
