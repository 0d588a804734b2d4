/*
 * Reports the device's connectivity as short strings. getNetworkState reads the active network
 * from ConnectivityManager and, for mobile data, maps the radio subtype to a generation through
 * mobileGeneration. getNetworkProtocol walks the network interfaces to see which IP families are
 * present, and isIPv4 checks a dotted-quad string against a fixed pattern. The methods share no
 * state; after logging an error they return "UNKNOWN" or "NONE" rather than throw.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.regex.Pattern;

public class NetUtil {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /** "WIFI", "2G", "3G", "4G", "5G", "MOBILE", "ETHERNET", "NONE" or "UNKNOWN". */
    @SuppressWarnings("deprecation")
    public static String getNetworkState(Context context) {
        if (context == null) {
            // A null context gives "UNKNOWN" rather than "NONE", because the state cannot be read
            // at all.
            return "UNKNOWN";
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is still connecting also counts as "NONE".
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ETHERNET";
                case ConnectivityManager.TYPE_MOBILE:
                    // Only mobile networks get a generation; other types fall through to
                    // "UNKNOWN".
                    return mobileGeneration(info.getSubtype());
                default:
                    return "UNKNOWN";
            }
        } catch (RuntimeException e) {
            LogUtil.e("TGPA", "get network state failed:" + e);
            return "UNKNOWN";
        }
    }

    private static String mobileGeneration(int subtype) {
        // Subtypes are grouped by radio generation; IWLAN counts as 4G, and any subtype not
        // listed, including an unknown one, becomes "MOBILE".
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    /** "IPV4", "IPV6", "IPV4_IPV6" by the device's global addresses, or "NONE". */
    public static String getNetworkProtocol() {
        boolean v4 = false;
        boolean v6 = false;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Any IPv4 address on an up interface counts, including a private one; among
                    // IPv6 addresses only link-local ones are left out.
                    if (address instanceof Inet4Address) {
                        v4 = true;
                    } else if (address instanceof Inet6Address && !address.isLinkLocalAddress()) {
                        v6 = true;
                    }
                }
            }
        } catch (Exception e) {
            // An exception part way through keeps the flags already set, so the result reflects
            // the interfaces read before it.
            LogUtil.e("TGPA", "get network protocol failed:" + e);
        }
        return v4 && v6 ? "IPV4_IPV6" : v4 ? "IPV4" : v6 ? "IPV6" : "NONE";
    }

    public static boolean isIPv4(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
