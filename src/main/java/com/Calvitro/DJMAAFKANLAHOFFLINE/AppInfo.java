package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.content.Context;

/**
 * The app's name, used in share texts.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/**
	 * @return the string resource id of the app label
	 */
	public static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * @param id the id from getAppId
	 * @return the app name
	 */
	public static String getAppName(Context context, int id) {
		return context.getString(id);
	}
}
