/*
 * Handles two broadcasts and offers a static network check. On a connectivity change it reads the
 * no-connectivity extra and only logs the result. On boot completion it starts ReportService.
 * CheckNetAvailable asks ConnectivityManager for the active network and shows a short toast when
 * there is none. The receiver and the check share no state.
 */
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.rallevik.service.ReportService;
import com.calvonia.R;

/*
 * 监听用户网络的开启/关闭状态
 * 监听开机启动广播
 */
public class NetCheck extends BroadcastReceiver {
	public static final String bootACTION = "android.intent.action.BOOT_COMPLETED"; 
	public static final String netACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	//检查用户网络连接状态
	public static boolean CheckNetAvailable(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conn.getActiveNetworkInfo();
		// A missing active network and one that reports itself unavailable are treated the same
		// way: both show the toast and return false.
		if (network == null || !network.isAvailable()) {
			Log.v("CheckNetAvailable","not available!");
			Toast.makeText(context,R.string.noNetAlert,Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only these two actions are handled, and any other action passes through with no effect.
		if (intent.getAction().equals(netACTION)) {
			// The extra defaults to false when it is absent, so a broadcast without it is logged
			// as connected.
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				Log.v("NetCheck", "net unconnected!!AAAAAAAAAAAAAAAAAAAAAAAA");
			} else {
				Log.v("NetCheck", "net connected!!AAAABBBBBBBBBBBBBBBB");
			}
		}else if(intent.getAction().equals(bootACTION)){
			//开机启动广播
			Log.v("NetCheck","NetCheck boot!");
			
			//启动后台service
			Intent bootIntent = new Intent(context,ReportService.class);
			context.startService(bootIntent);
		}
	}
}
