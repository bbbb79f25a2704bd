// Stands in for the analytics SDK's MobclickAgent, which can't be had: every call does nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String event) {
	}

	public static void update(Context context) {
	}
}
