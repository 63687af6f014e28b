/*
 * Reads network state from Android system services: Wi-Fi SSID, DHCP DNS servers, whether the
 * active connection is mobile or Wi-Fi, Wi-Fi connection state, airplane mode and a local IP
 * address. getLocalIP prefers the Wi-Fi address from WifiManager, otherwise scans network
 * interfaces, and opens a probe socket only when asked to check IPv6. The class keeps no state
 * between calls.
 */
package com.quavenia.im.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.quavenia.im.util.log.JXLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

public class NetworkUtil {

	private static final String sClassName = "netutil";

	/**
	 * Chooses which of the four DHCP DNS entries getDnsServer returns.
	 */
	public enum DNS_TYPE {
	    DNS_1,
	    DNS_2,
	    DNS_3,
	    DNS_4
	}

	public static String getWifiSsid(final Context context) {
		if (context == null) {
			return "";
		}
		final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
		return wifiinfo.getSSID();
	}

	public static String getDnsServer(Context context, DNS_TYPE dns_type){
		String dns;
		switch(dns_type){
			case DNS_1:
				dns = "dns1";
				break;
			case DNS_2:
				dns = "dns2";
				break;
			case DNS_3:
				dns = "dns3";
				break;
			case DNS_4:
				dns = "dns4";
				break;
			default:
				dns = "dns1";
		}
		WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wifi_service != null){
			DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
			String[] param =  dhcpInfo.toString().split(" ");
			int i = 0;
			while(i++<param.length){
				if(param[i-1].equals(dns)){
					return param[i];
				}
			}
		}
		return null;
	}

	public static boolean isActive(Context context) {
		if (context == null) {
			return false;
		}
		boolean ret = false;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeConn = connManager.getActiveNetworkInfo();
		if (activeConn == null) {
			return false;
		}

		// Only mobile and Wi-Fi count; any other connected type, such as ethernet, yields false.
		switch (activeConn.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_WIFI:
				ret = true;
				break;
			default:
				break;
		}

		return ret;
	}
	
	public static boolean isWiFiConnected(Context context) {
		if (context == null) {
			return false;
		}
		boolean ret = false;

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the CONNECTED state counts; states such as CONNECTING return false.
		State wifistate = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (State.CONNECTED != wifistate) {
			return ret;
		}
		return true;
	}
	
	public static String getLocalIP(Context context, boolean needCheckIpv6) {
		String localIp = null;
		
		if (NetworkUtil.isWiFiConnected(context)) {
			localIp = getWifiIp(context);
			return localIp;
		}
		
		// hostName and port are fixed empty strings, so without the IPv6 check the interface
		// address returns at once. With it, parseInt("") fails, leaving portNumber at 5060 and
		// localIp null, and the probe socket's local address becomes the result, or null on
		// failure.
		String hostName = "";
        String port = "";
        localIp = getLocalIpAddress();
        // With no host to probe, the address from the interfaces is the answer.
        if (hostName.isEmpty() && !needCheckIpv6) {
            return localIp;
        }

        if ("null".equalsIgnoreCase(hostName)) {
            return null;
        }

        if ("null".equalsIgnoreCase(port)) {
            return null;
        }

        int portNumber = 5060;
        try {
            portNumber = Integer.parseInt(port);
        } catch (Exception e) {
        	localIp = null;
        }

        // The socket only reveals which local address the system picks for the route; it is closed
        // in finally, and close errors are ignored.
        Socket sock = null;
        try {
            if (needCheckIpv6) {
                sock = new Socket("ipv6.google.com", portNumber);
            } else {
                sock = new Socket(hostName, portNumber);
            }
            InetAddress localAddr = sock.getLocalAddress();
            localIp = localAddr.getHostAddress();
        } catch (Exception e2) {
        	localIp = null;
        	JXLog.e(JXLog.Module.network, sClassName, "getip", e2.getMessage(), e2);
        } finally {
            try {
                if (null != sock) {
                    sock.close();
                }
            } catch (Exception e) {
            }
        }
		return localIp;
	}

	private static String getWifiIp(Context ctx) {
		String wifiIp = null;
		try {
			WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);   
			WifiInfo wifiinfo= wifiManager.getConnectionInfo();
			wifiIp = intToIp(wifiinfo.getIpAddress());   
		} catch (Exception e) {
			wifiIp = null;
			JXLog.e(JXLog.Module.network, sClassName, "getwifiip", e.getMessage(), e);
		}   
		return wifiIp;
	}
	
	private static String intToIp(int i) { 
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
				+ ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}
	
	private static String getLocalIpAddress() {
		String ipaddress = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Loopback and link-local addresses are skipped; every address that passes the
					// StringUtil check overwrites the previous one, so the last match across all
					// interfaces wins.
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						String ipaddr = inetAddress.getHostAddress().toString();
						if (StringUtil.isIpAddress(ipaddr)) {
							ipaddress = ipaddr;
						}
					}
				}
			}
		} catch (Exception e) {
			ipaddress = null;
			JXLog.e(JXLog.Module.network, sClassName, "getloclip", e.getMessage(), e);
		}
		return ipaddress;
	}
	
	public static boolean isAirModeOn(Context ctx){
		ContentResolver cv = ctx.getContentResolver();
		// The setting defaults to 0 when absent; only the value 1 means airplane mode is on.
		int airplaneMode = Settings.System.getInt(cv, Settings.System.AIRPLANE_MODE_ON, 0);
		if(airplaneMode == 1)
			return true;
		else
			return false;
		
	}
}
