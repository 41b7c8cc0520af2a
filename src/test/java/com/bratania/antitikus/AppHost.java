/*
 * Runs the app's services under Robolectric for the tests. The constructor creates one
 * AudioService and one AudioCacheService and registers their binders, so the activity's
 * bindService calls get those same instances. pump drains the intents Robolectric recorded as
 * started. It skips any intent that filter-equals a registered bind intent, hands the rest to
 * onStartCommand of the single instance kept per class name, then idles the main looper. pumpUntil
 * repeats zero-length pumps until a condition holds, and launch uses it to wait for a ready
 * activity.
 */
package com.bratania.antitikus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test host: Robolectric records started services and binds without running them, so this runs
 * each started intent on one live instance of its service class, as Android would, and hands
 * the bound AudioService and AudioCacheService to the activity. Every data source plays for
 * two seconds.
 */
class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per class name, created on first use by service(), so every start of a class
	 * reaches the same instance and onCreate runs only once.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Robolectric lists bind intents among the started ones; Android starts nothing for them. */
	final List<Intent> bindIntents = new ArrayList<>();
	/** Every intent that started a service, in order. */
	final List<Intent> started = new ArrayList<>();
	/**
	 * Shared by all service classes; the first delivered start gets 1.
	 */
	int startId;

	AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The action is part of the match: isBind uses filterEquals, so only a start intent with
		// this action and component counts as a bind.
		bindable(new Intent("com.bratania.antitikus.audio.action.START", null, app, AudioService.class));
		bindable(new Intent(app, AudioCacheService.class));
	}

	private void bindable(Intent intent) {
		Service s = service(intent.getComponent().getClassName());
		bindIntents.add(intent);
		// onBind runs once here, and every later bind for this intent gets this same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className) {
		ServiceController<? extends Service> c = services.get(className);

		if(c == null) {
			try {
				// create() runs onCreate, so the service exists before any bind or onStartCommand
				// reaches it.
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
			}
			catch(ClassNotFoundException e) {
				// An unknown class name fails the test instead of returning null.
				throw new AssertionError(e);
			}
			services.put(className, c);
		}
		return (T) c.get();
	}

	<T extends Service> T service(Class<T> cls) {
		return service(cls.getName());
	}

	/** Runs started services and the main looper for the given time. */
	void pump(long millis) {
		// With millis 0 the do-while still makes exactly one pass.
		long end = System.currentTimeMillis() + millis;

		do {
			Intent i;

			// Drains until empty, so starts that a service issues during onStartCommand are
			// delivered in the same pass.
			while((i = shadowOf(app).getNextStartedService()) != null) {
				if(!isBind(i)) {
					started.add(i);
					service(i.getComponent().getClassName()).onStartCommand(i, 0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The 20 ms sleep gives background threads, such as downloads and playlist jobs, real
			// time to progress between passes.
			sleep();
		} while(System.currentTimeMillis() < end);
	}

	private boolean isBind(Intent intent) {
		for(Intent b : bindIntents) {
			if(b.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/** Pumps until the condition holds, failing after ten seconds. */
	void pumpUntil(Callable<Boolean> done) throws Exception {
		// 500 passes, each sleeping at least 20 ms, give at least ten seconds; the condition is
		// checked after each pump.
		for(int i = 0; i < 500; i++) {
			pump(0);

			if(done.call()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	ActivityController<Audio158906> launch() throws Exception {
		ActivityController<Audio158906> c = Robolectric.buildActivity(Audio158906.class).setup();
		// Ready means the playlist and the bound AudioService are set and the playlist manager has
		// stopped running.
		pumpUntil(() -> c.get().playlist != null && c.get().audioService != null
				&& !Audio158906_PlaylistManager.isRunning(app));
		return c;
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		}
		catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
