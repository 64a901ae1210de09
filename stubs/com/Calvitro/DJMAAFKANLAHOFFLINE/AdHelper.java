/*
 * A stand-in for the ad network, which is not rebuilt. It shows no ads: the banner container is
 * hidden.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	/**
	 * Load the banner into the container. No ad is shown, so the container is hidden.
	 */
	public static void loadAd(Activity activity, LinearLayout container) {
		container.setVisibility(View.GONE);
	}

	/**
	 * Refresh the ad when the screen restarts. Nothing to refresh.
	 */
	public static void refresh() {
	}
}
