/*
 * Tracks device connectivity and turns changes into chat reconnects. start records the current
 * network and registers a ConnectivityReceiver if none is held; each broadcast stores a snapshot
 * through setLatestNetwork and messages the registered Handlers. dispatchNetworkChange then
 * compares that snapshot with the stored current one, classifies the transition and asks the
 * session to reconnect for every event except a disconnect. The two NetworkState fields are the
 * state the receiver and dispatch share, so start must run before a dispatch.
 */
package com.quavenia.im.chat.common.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.common.network.NetworkState.ChangeType;
import com.quavenia.im.chat.common.network.NetworkState.ConnectionState;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.log.JXLog;

import java.util.HashMap;

public final class NetworkService {
	private ConnectivityReceiver receiver;
	private boolean started = false;
	/**
	 * Baseline for comparisons: set by start and replaced by every dispatchNetworkChange call.
	 */
	private NetworkState currentNetwork;
	/**
	 * Newest snapshot from the receiver, not yet compared.
	 */
	private NetworkState latestNetwork;
	/**
	 * Maps each Handler to the message code it receives; addListener always uses 1, and the map
	 * keeps one entry per Handler.
	 */
	private HashMap<Handler, Integer> listeners = new HashMap<Handler, Integer>();
	private final String logTag = "netservice";


	public final boolean start(Context context) {
		if (context == null) {
			context = JXApplication.getInstance().getContext();
		}
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		// With no active network the baseline is a bare DISCONNECTED state, so the next connected
		// snapshot dispatches as DISCONNECTED_TO_CONNECTED.
		if (netInfo == null) {
			currentNetwork = new NetworkState(NetworkState.ConnectionState.DISCONNECTED);
		} else {
			currentNetwork = new NetworkState(context, netInfo);
		}

		// Registering only while receiver is null lets start be called again to refresh the
		// baseline without a second registration.
		if (receiver == null) {
			receiver = new ConnectivityReceiver();
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			if (context == null) {
				context = JXApplication.getInstance().getContext();
			}
			if (context != null) {
				context.registerReceiver(receiver, filter);
			}
		}
		started = true;
		return true;
	}

	/**
	 * Returns false and does nothing if start was not called. As in start, a null context falls
	 * back to the application context to unregister the receiver.
	 */
	public final boolean stop(Context context) {
		boolean result = true;
		if (!started) {
			result = false;
			JXLog.w(JXLog.Module.network, logTag, "stop", "network did not started successfully.");
		} else {
			if (receiver != null) {
				if (context == null) {
					context = JXApplication.getInstance().getContext();
				}
				if (context != null) {
					context.unregisterReceiver(receiver);
				}
				// Clearing the field lets a later start register a new receiver.
				receiver = null;
			}
			started = false;
		}
		return result;
	}

	public final void addListener(Handler listener) {
		final int what = 1;
		// Adding the same Handler twice still yields one message per notification.
		listeners.put(listener, what);
	}

	public final void removeListener(Handler listener) {
		listeners.remove(listener);
	}

	public final void notifyListeners() {
		for (Handler mHandler : listeners.keySet()) {
			final int what = listeners.get(mHandler);
			// Message.obtain sets the Handler as target, so each message is handled later on that
			// Handler's thread rather than here.
			Message msg = Message.obtain(mHandler, what);
			mHandler.sendMessage(msg);
		}
	}

	public final void setLatestNetwork(NetworkState network) {
		latestNetwork = network;
	}

	/**
	 * Needs a non-null baseline and latest snapshot. The baseline is replaced before the
	 * comparison, so an unchanged or unclassified network still becomes the reference for the next
	 * call.
	 */
	public static void dispatchNetworkChange() {
		NetworkService service = JXCoreService.getNetworkService();
		NetworkState oldState = service.currentNetwork;
		NetworkState newState = service.latestNetwork;
		service.currentNetwork = newState;
		if (oldState.sameAs(newState)) {
			JXLog.d(JXLog.Module.network, service.logTag, "changed", "network not changed!");
			return;
		}
		ChangeType event = null;
		ConnectionState newConnectionState = newState.getState();
		int newType = newState.getType();
		if (ConnectivityManager.TYPE_WIFI != newType) {
			JXLog.d(JXLog.Module.network, service.logTag, "changed", "network changed to not wifi");
		}
		// Example: old CONNECTED wifi and new CONNECTED wifi with a different SSID gives
		// WIFI_SSID_CHANGED. Disconnected to disconnected, or mobile to mobile with a new mobile
		// bucket, leaves event null.
		switch (oldState.getState()) {
			case DISCONNECTED: {
				if (NetworkState.ConnectionState.CONNECTED == newConnectionState) {
					event = ChangeType.DISCONNECTED_TO_CONNECTED;
				}
			}
			break;
			case CONNECTED: {
				if (NetworkState.ConnectionState.DISCONNECTED == newConnectionState) {
					event = ChangeType.CONNECTED_TO_DISCONNECTED;
				} else if (NetworkState.ConnectionState.CONNECTED == newConnectionState) {
					switch (oldState.getType()) {
						case ConnectivityManager.TYPE_MOBILE: {
							if (ConnectivityManager.TYPE_WIFI == newType) {
								event = ChangeType.MOBILE_TO_WIFI;
							} else if (newType == ConnectivityManager.TYPE_MOBILE) {
								JXLog.e(JXLog.Module.network, service.logTag, "changed", String.format("network changed MOBILE_TO_MOBILE: \nfrom %s\nto %s", oldState, newState));
							}
						}
						break;
						case ConnectivityManager.TYPE_WIFI: {
							if (ConnectivityManager.TYPE_WIFI == newType) {
								String oldSSID = oldState.getSsid();
								String newSSID = newState.getSsid();
								if (oldSSID.equals(newSSID)) {
									return;
								}
								event = ChangeType.WIFI_SSID_CHANGED;
							} else if (newType == ConnectivityManager.TYPE_MOBILE) {
								event = ChangeType.WIFI_TO_MOBILE;
							}
						}
						break;
					}
				}
			}
		}
		// Only a disconnect goes without a reconnect; every other event asks the session from
		// JXEntityFactory to reconnect.
		if (event != null) {
			JXLog.d(JXLog.Module.network, service.logTag, "switchevt", "network changed event " + event.name());
			switch (event) {
				case CONNECTED_TO_DISCONNECTED:
					JXLog.d(JXLog.Module.network, service.logTag, "switchevt", "network connection disconnected");
					break;
				case DISCONNECTED_TO_CONNECTED:
					JXLog.d(JXLog.Module.network, service.logTag, "switchevt", "network connectoin connected");
					JXEntityFactory.getInstance().getSession().reconnect();
					break;
				case WIFI_SSID_CHANGED:
					JXLog.d(JXLog.Module.network, service.logTag, "switchevt", "wifi ssid changed");
					JXEntityFactory.getInstance().getSession().reconnect();
					break;
				case WIFI_TO_MOBILE:
					JXLog.d(JXLog.Module.network, service.logTag, "switchevt", "network from wifi to mobile");
					JXEntityFactory.getInstance().getSession().reconnect();
					break;
				case MOBILE_TO_WIFI:
					JXLog.d(JXLog.Module.network, service.logTag, "switchevt", "network from mobile to wifi");
					JXEntityFactory.getInstance().getSession().reconnect();
					break;
			}

		}
	}
}
