/*
 * Tracks the device's connection type in a static field that a broadcast receiver keeps current.
 * The first call to haveInternet registers the receiver on the application context, and after that
 * each connectivity-change broadcast sets NOW_NET to wifi, mobile or none. Until a broadcast
 * arrives, NOW_NET keeps its starting value, so early calls report a connection.
 */
package com.lanvolia.android.zhiku.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.utils.CommonUtils;

public class ListenNetState {

	private static final int NON_NET = -1;
	public static final int WIFI_NET = 1;
	public static final int MOBILE_NET = 2;

	/**
	 * Starts as MOBILE_NET, so before the receiver has run, haveInternet returns true.
	 */
	public static int NOW_NET = MOBILE_NET;

	private static NetCast mReceiver = null;

	public static boolean haveInternet() {

		// Registers once per process, on the application context, so the receiver is not tied to
		// any one activity.
		if (mReceiver == null) {
			IntentFilter mFilter = new IntentFilter();
			mReceiver = new NetCast();
			mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			AppContextData
					.getInstance()
					.getApplicationContext()
					.registerReceiver(mReceiver, mFilter);
		}
		// Wifi (1) and mobile (2) are both above NON_NET (-1), so only the no-network state gives
		// false.
		return NOW_NET > NON_NET;

	}

	static class NetCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"android.net.conn.CONNECTIVITY_CHANGE")) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager
						.getActiveNetworkInfo();
				// A null active network and an unavailable one are both treated as no network.
				if (activeNetInfo != null && activeNetInfo.isAvailable()) {
					int netType = activeNetInfo.getType();
					if (netType == ConnectivityManager.TYPE_WIFI) {
						CommonUtils.log("i", "mark", "当前网络名称：wifi");
						NOW_NET = WIFI_NET;
					} else {
						CommonUtils.log("i", "mark", "当前网络名称：手机网络");
						NOW_NET = MOBILE_NET;
					}

				} else {
					CommonUtils.log("i", "mark", "没有可用网络");
					NOW_NET = NON_NET;
				}
			}

		}

	}

}
