/*
 * Handles connectivity broadcasts for NetworkService: it tells the chat manager whether the active
 * network is connected, then stores a fresh NetworkState as the service's latest network and wakes
 * every registered Handler.
 */
package com.quavenia.im.chat.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.manager.JXChatManager;

final class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
			// No active network, or one not yet fully connected, is reported as a disconnect.
			if (netInfo != null
					&& NetworkInfo.State.CONNECTED == netInfo.getState()) {
				JXChatManager.getInstance().onNetworkConnected();
			} else {
				JXChatManager.getInstance().onNetworkDisconnected();
			}
			// The snapshot must be stored before notifying; the service's current network is left
			// untouched here.
			NetworkState currentState = new NetworkState(context, netInfo);
			JXCoreService.getNetworkService().setLatestNetwork(currentState);
			JXCoreService.getNetworkService().notifyListeners();
		}
	}
}
