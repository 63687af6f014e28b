/*
 * Holds a snapshot of the device's network: connected or not, the ConnectivityManager type or -1,
 * a bucketed mobile network type and the wifi SSID. Fields are set only in the constructors and
 * have no setters. sameAs compares all four, and NetworkService uses it and the ChangeType values
 * to classify a transition between two snapshots.
 */
package com.quavenia.im.chat.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quavenia.im.util.NetworkUtil;

public final class NetworkState {
	public static enum ConnectionState {
		CONNECTED, DISCONNECTED;

		/**
		 * Returns a new array of the constants, as values() already does.
		 */
		public static ConnectionState[] copyValues() {
			return ConnectionState.values().clone();
		}
	}

	public static enum ChangeType {
		DISCONNECTED_TO_CONNECTED,
		CONNECTED_TO_DISCONNECTED,
		MOBILE_TO_WIFI,
		WIFI_TO_MOBILE,
		WIFI_SSID_CHANGED;

		public static ChangeType[] copyValues() {
			return ChangeType.values().clone();
		}
	}

	private ConnectionState state = ConnectionState.DISCONNECTED;
	/**
	 * -1 marks no usable mobile or wifi network.
	 */
	private int type = -1;
	private int mobileType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	/**
	 * Starts empty rather than null because sameAs and NetworkService call equals on the SSID.
	 */
	private String ssid = "";

	public NetworkState(ConnectionState state) {
		this.state = state;
	}

	/**
	 * A null NetworkInfo keeps the defaults: DISCONNECTED, type -1, unknown mobile type and an
	 * empty ssid. Network types other than mobile and wifi, and a network that is still connecting,
	 * are also treated as disconnected.
	 */
	public NetworkState(Context context, NetworkInfo network) {
		if (network != null) {
			int networkType = network.getType();
			state = NetworkInfo.State.CONNECTED == network.getState() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
			switch (networkType) {
			case ConnectivityManager.TYPE_MOBILE:
				type = ConnectivityManager.TYPE_MOBILE;
				TelephonyManager tele = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// This local shadows the field; only this.mobileType is stored. Example: HSDPA and
				// HSPAP land in different buckets, and an unlisted type joins the UMTS bucket.
				int mobileType = tele.getNetworkType();
				// mobile types are bucketed into 2G (1), 3G (6) and 4G (13)
				switch (mobileType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
					this.mobileType = TelephonyManager.NETWORK_TYPE_GPRS;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					this.mobileType = 6;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					this.mobileType = TelephonyManager.NETWORK_TYPE_LTE;
					break;
				default:
					this.mobileType = 6;
					break;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				// Wifi snapshots keep the unknown mobile type, so two wifi snapshots differ in
				// sameAs only by state or SSID.
				type = ConnectivityManager.TYPE_WIFI;
				ssid = NetworkUtil.getWifiSsid(context);
				break;
			default:
				state = ConnectionState.DISCONNECTED;
				type = -1;
			}
		}
	}

	public final ConnectionState getState() {
		return state;
	}

	public final int getType() {
		return type;
	}

	public final String getSsid() {
		return ssid;
	}

	/**
	 * The argument must not be null. Since the mobile bucket is compared, moving from a
	 * UMTS-bucket to an LTE-bucket type on mobile counts as different.
	 */
	public final boolean sameAs(NetworkState network) {
		return this.state == network.state && this.type == network.type && this.mobileType == network.mobileType
				&& this.ssid.equals(network.ssid);
	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Network{");
		sb.append("state=").append(state.name());
		// Any type or bucket outside the listed cases, wifi's unknown mobile type included, prints
		// as Unknow.
		String typeStr = "Unknow";
		switch (type) {
		case ConnectivityManager.TYPE_MOBILE:
			typeStr = "Mobile";
			break;
		case ConnectivityManager.TYPE_WIFI:
			typeStr = "Wifi";
			break;
		}
		sb.append(",type=").append(typeStr);
		String mobileTypeStr = "Unknow";
		switch (mobileType) {
		case TelephonyManager.NETWORK_TYPE_LTE:
			mobileTypeStr = "LTE";
			break;
		case 6:
			mobileTypeStr = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			mobileTypeStr = "GPRS";
			break;
		}
		sb.append(",mobileType=").append(mobileTypeStr);

		sb.append(",ssid=").append(ssid);
		sb.append("}");
		return sb.toString();
	}
}
