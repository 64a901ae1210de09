package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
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
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Class<?>, Service> services = new HashMap<>();

	public Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Service audio = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		Service s = services.get(cls);
		if (s == null) {
			s = Robolectric.buildService(cls).create().get();
			services.put(cls, s);
		}
		return (T) s;
	}

	/** Starts the launcher activity, as tapping the app's icon does. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!stack.isEmpty()) {
				ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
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
				top.pause().saveInstanceState(new Bundle()).stop();
			}
			stack.add(Robolectric.buildActivity(cls, intent).setup());
			settle();
			return current();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity current() {
		return stack.get(stack.size() - 1).get();
	}

	/** Recreates the current activity, as a rotation does. */
	public Activity rotate() {
		stack.get(stack.size() - 1).recreate();
		settle();
		return current();
	}

	public Activity back() {
		current().onBackPressed();
		settle();
		return stack.isEmpty() ? null : current();
	}

	public void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Lets the app's own threads work (downloads, fetches) until the condition holds, for 10 s at most. */
	public boolean waitFor(BooleanSupplier condition) {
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
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean work = false;
			Intent si;
			while ((si = shadowOf(app).getNextStartedService()) != null) {
				work = true;
				try {
					Class<? extends Service> cls = Class.forName(si.getComponent().getClassName()).asSubclass(Service.class);
					Service s = service(cls);
					s.onStartCommand(si, 0, 1);
					if (s instanceof IntentService) {
						Looper looper = ReflectionHelpers.getField(s, "mServiceLooper");
						shadowOf(looper).idle();
					}
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			Intent ai = shadowOf(app).getNextStartedActivity();
			if (ai != null) {
				start(ai);
				work = true;
			}
			if (!stack.isEmpty() && current().isFinishing()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().start().resume();
				}
				work = true;
			}
			if (!work) {
				return;
			}
		}
	}
}
