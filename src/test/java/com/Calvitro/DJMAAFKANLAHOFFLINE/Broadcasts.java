/*
 * Collects, in arrival order, every local broadcast whose action was given to the constructor, and
 * returns the newest one with a given action; tests read the service's state from these.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts with the given actions, as the screens' receivers get them. */
public class Broadcasts extends BroadcastReceiver {
	public final List<Intent> received = new ArrayList<>();

	public Broadcasts(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent carrying the default category matches only a filter that lists it; intents
		// without categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	public Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (action.equals(received.get(i).getAction())) {
				return received.get(i);
			}
		}
		// null when no broadcast with that action has arrived.
		return null;
	}
}
