/*
 * Plays the Android system's part in Robolectric tests: keeps its own back stack of activity
 * controllers, delivers started services and activities, and binds a single AudioService instance.
 * settle is the pump the other methods end with: it idles the main looper, runs pending service
 * starts, starts or records pending activities and pops finishing ones, until a round finds
 * nothing to do. Media files all report TRACK_DURATION, AsyncTasks run inline, and file
 * descriptors are keyed by asset offset so tagAsset can give a bundled file tags. Tests must use
 * one Host throughout, since services are cached per instance and the binder is set in the
 * constructor.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host's part for tests and the start command: it delivers started services and
 * activities, binds the audio service, and reports what a device's media framework would say
 * of a file (its duration). No app logic.
 */
public class Host {
	/** What the host's media framework reports as each file's duration. */
	public static final int TRACK_DURATION = 3000;

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The back stack, bottom first; the last controller is the current activity.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Activities of other apps the app started (share, settings), in order. */
	public final List<Intent> outside = new ArrayList<>();
	/**
	 * One instance per service class, so every lookup and every delivered start intent reaches the
	 * same service.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/** The write-settings screen and the permission request the user has answered. */
	private Intent settingsAnswered;
	/**
	 * Compared by identity so that a later allow does not answer the same request twice.
	 */
	private PermissionsRequest answered;

	public Host() {
		// Every data source reports 3000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
		// AsyncTask work runs on the calling thread at once, so settle sees its results without
		// waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Descriptors become data sources named by their start offset, the same key tagAsset
		// builds, so metadata registered there is found when the app opens the asset by
		// descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		Service audio = service(AudioService.class);
		// Binding to AudioService hands the app this instance's binder, so screens and tests share
		// one service; the service must exist before this call.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
	}

	/** The tags the host's media framework reports for a bundled file. */
	public void tagAsset(String path, String title, String artist, String album, String year) throws IOException {
		DataSource file;
		try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
			// Keeps only the start offset and closes the descriptor; the key matches what the
			// transform in the constructor yields for that offset.
			file = DataSource.toDataSource("fd@" + fd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Whether the system lets the app write settings (an AppOpsManager mode). */
	public void writeSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	/**
	 * What a user does on the system's screens: allows writing settings if the app opened that
	 * screen, and grants the permissions the activity last asked for, handing each result back.
	 */
	public void allow(Activity a) {
		// Only the newest outside intent counts, and only when it is a write-settings screen not
		// yet answered.
		Intent last = outside.isEmpty() ? null : outside.get(outside.size() - 1);
		PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		if (last != null && last != settingsAnswered && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(last.getAction())) {
			settingsAnswered = last;
			writeSettings(AppOpsManager.MODE_ALLOWED);
			// Delivers RESULT_OK to onActivityResult for the request that opened that screen.
			shadowOf(a).receiveResult(last, Activity.RESULT_OK, null);
		}
		if (request != null && request != answered) {
			answered = request;
			shadowOf(app).grantPermissions(request.requestedPermissions);
			// Every requested permission is reported as PERMISSION_GRANTED.
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
		settle();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		Service s = services.get(cls);
		if (s == null) {
			// Created, with onCreate run, only on the first request; later calls return the cached
			// instance.
			s = Robolectric.buildService(cls).create().get();
			services.put(cls, s);
		}
		return (T) s;
	}

	/** Starts the launcher activity, as tapping the app's icon does. */
	public Activity launch() {
		// The package's launcher intent, so the test starts the activity marked as launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!stack.isEmpty()) {
				ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
				// Single-top onto the same class reuses the top activity and delivers the intent
				// through onNewIntent.
				if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top.get().getClass() == cls) {
					top.pause().newIntent(intent).resume();
					settle();
					return current();
				}
				// Clear-top destroys every activity above the nearest instance of the class,
				// searching from the top, and restarts that instance with the new intent; with no
				// instance it falls through and pushes a new one.
				if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
					for (int i = stack.size() - 1; i >= 0; i--) {
						if (stack.get(i).get().getClass() == cls) {
							while (stack.size() > i + 1) {
								stack.remove(stack.size() - 1).pause().stop().destroy();
							}
							stack.get(i).newIntent(intent).restart().start().resume();
							settle();
							return current();
						}
					}
				}
				// The covered activity is paused, has its state saved and is stopped, in the order
				// a device would do it.
				top.pause().saveInstanceState(new Bundle()).stop();
			}
			// setup takes the new activity through create, start, resume and visible.
			stack.add(Robolectric.buildActivity(cls, intent).setup());
			settle();
			return current();
		} catch (ClassNotFoundException e) {
			// A component naming an unknown class is a setup error, not a test result.
			throw new IllegalStateException(e);
		}
	}

	public Activity current() {
		return stack.get(stack.size() - 1).get();
	}

	/** Recreates the current activity, as a rotation does. */
	public Activity rotate() {
		// The activity is destroyed and rebuilt inside the same controller, so the stack keeps its
		// place.
		stack.get(stack.size() - 1).recreate();
		settle();
		return current();
	}

	public Activity back() {
		current().onBackPressed();
		settle();
		// null when back finished the last activity and settle popped it.
		return stack.isEmpty() ? null : current();
	}

	public void advance(long millis) {
		// Runs main-looper tasks due within that time, so timers such as the position updates and
		// blinking advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Lets the app's own threads work (downloads, fetches) until the condition holds, for 10 s at most. */
	public boolean waitFor(BooleanSupplier condition) {
		// 500 rounds of 20 ms give the 10 s limit; the condition is checked before each round and
		// once more at the end.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			settle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		settle();
		return condition.getAsBoolean();
	}

	/** Runs what is due: the main looper, started services and activities, finished activities. */
	public void settle() {
		// At most 50 rounds, so activities or services that keep starting one another cannot hang
		// the test.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean work = false;
			Intent si;
			while ((si = shadowOf(app).getNextStartedService()) != null) {
				work = true;
				try {
					Class<? extends Service> cls = Class.forName(si.getComponent().getClassName()).asSubclass(Service.class);
					Service s = service(cls);
					// Delivered with flags 0 and startId 1 every time.
					s.onStartCommand(si, 0, 1);
					if (s instanceof IntentService) {
						// An IntentService handles work on its own looper, which must be idled
						// separately for that work to finish.
						Looper looper = ReflectionHelpers.getField(s, "mServiceLooper");
						shadowOf(looper).idle();
					}
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			// At most one activity start per round; any next one is taken in the following round.
			Intent ai = shadowOf(app).getNextStartedActivity();
			// Intents with no component or another package's component are recorded rather than
			// started.
			if (ai != null && (ai.getComponent() == null || !ai.getComponent().getPackageName().equals(app.getPackageName()))) {
				outside.add(ai);
			} else if (ai != null) {
				start(ai);
				work = true;
			}
			// A finishing activity is destroyed and the one beneath it brought back, as back or
			// finish does on a device.
			if (!stack.isEmpty() && current().isFinishing()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().start().resume();
				}
				work = true;
			}
			// A round with no service start, own activity start or finish ends the loop.
			if (!work) {
				return;
			}
		}
	}

	public int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	public View list(Activity a) {
		View v = find(a.getWindow().getDecorView(), RecyclerView.class);
		// A RecyclerView is preferred; a ListView is looked up only when no shown RecyclerView
		// exists.
		return v != null ? v : find(a.getWindow().getDecorView(), ListView.class);
	}

	public View row(Activity a, int n) {
		ViewGroup list = (ViewGroup) list(a);
		if (list instanceof RecyclerView) {
			RecyclerView rv = (RecyclerView) list;
			// Scrolling and settling make the adapter bind a view holder for position n;
			// findViewHolderForAdapterPosition gives null for unbound positions.
			rv.scrollToPosition(n);
			settle();
			return rv.findViewHolderForAdapterPosition(n).itemView;
		}
		// ListView children cover only the visible rows, so n is shifted by the first visible
		// position.
		return list.getChildAt(n - ((ListView) list).getFirstVisiblePosition());
	}

	public void clickRow(Activity a, int n) {
		View list = list(a);
		if (list instanceof ListView) {
			ListView lv = (ListView) list;
			// ListView rows react through the list's item-click listener, not the row's own click.
			lv.performItemClick(row(a, n), n, lv.getItemIdAtPosition(n));
		} else {
			row(a, n).performClick();
		}
		settle();
	}

	public void clickDialogText(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = findText(d.getWindow().getDecorView(), text);
		if (v == null) {
			throw new IllegalArgumentException("No '" + text + "' in the dialog");
		}
		View item = v;
		// Climbs from the text view up to the child of the nearest AdapterView, as found in a list
		// dialog such as a context menu.
		while (!(v instanceof Button) && item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
			item = (View) item.getParent();
		}
		// Inside a list the item is clicked through the AdapterView; otherwise the matched view
		// itself, such as a button, is clicked.
		if (item.getParent() instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) item.getParent();
			int pos = av.getPositionForView(item);
			av.performItemClick(item, pos, av.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
		settle();
	}

	private static View findText(View v, String text) {
		// Matches case-insensitively after trimming; the first match in depth-first order wins.
		if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	public static View find(View v, Class<?> cls) {
		// Only shown views count, so a hidden view of the class is passed over.
		if (cls.isInstance(v) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Long-presses row n and picks the context menu item with that title. */
	public void contextItem(Activity a, int n, String title) {
		// The long press opens the context menu dialog, whose item is then found by its title.
		row(a, n).performLongClick();
		settle();
		clickDialogText(title);
	}
}
