/*
 * Helpers for the Robolectric tests. server() starts the SnsServer once and points the app's
 * settings at it. The other helpers drive the main looper in short idle-and-sleep rounds, so the
 * app's own threads have time to finish. Robolectric only records the screens the app starts;
 * nextStarted, open and follow turn those records into created activities, and start chains them
 * from the launcher to the tab screen.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.calvonia.CalvoniaActivity;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import snsstub.SnsServer;

/**
 * The phone's part, as Robolectric leaves it to the host: the server stand-in on this machine and the
 * settings that point the app at it, the device id, and opening each screen the app starts.
 */
public class Host {
	private static SnsServer server;

	/** Starts the stand-in once per sandbox, before the app first reads its settings. */
	public static SnsServer server() {
		if (server == null) {
			// Robolectric's ActivityThread has no system context, which the SDK-sandbox check of an
			// activity launch reads; with that check off, a TabHost starts its tabs' screens.
			FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
					ReflectionHelpers.<FeatureFlags>getStaticField(Flags.class, "FEATURE_FLAGS"));
			flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
			// Replaces the whole flags object, so the change holds for every later read of
			// FEATURE_FLAGS.
			ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
			server = SnsServer.start(0);
			// Set before any app code reads them; location reads cyx.geocoder on every call.
			System.setProperty("cyx.server", server.url());
			System.setProperty("cyx.geocoder", server.url() + "/geocode");
		}
		return server;
	}

	public static void deviceId(String imei) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	/** Runs the main looper while the app's own threads work, for about ms milliseconds. */
	public static void run(long ms) {
		// Idles at least twice even for an ms of 0: once inside the loop and once after it.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Sleeping lets background threads post their results before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started within ms milliseconds, or null. */
	public static Intent nextStarted(long ms) {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null || System.currentTimeMillis() > end)
				return next;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	/** Opens the screen that an intent names, as the phone would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			// The intent must name a component, because the class is loaded by the component's
			// class name.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup drives the activity through create, start and resume, so the screen is fully
			// shown.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper while the app's threads work, until done; fails after 8 s. */
	public static void until(BooleanSupplier done) {
		// done is checked before each round, so a condition that is already true returns at once,
		// without idling.
		for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); run(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	/** A phone with this device id, run from the launcher through the screens the app opens to its tabs. */
	public static TabActivity start(String imei) {
		deviceId(imei);
		Activity shown = Robolectric.buildActivity(CalvoniaActivity.class).setup().get();
		// Each screen gets up to 5 s to start the next one. The loop ends on the tab screen, or
		// with null when a screen starts nothing.
		while (shown != null && !(shown instanceof TabActivity))
			shown = follow(5000);
		return (TabActivity) shown;
	}

	/** Taps a tab's button; the screen that the tab then shows. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(TabActivity tabs, int radio) {
		tabs.findViewById(radio).performClick();
		// run(0) idles the looper, so the work posted by the click is done before the current tab
		// is read.
		run(0);
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Opens the next screen the app starts within ms milliseconds; null when it starts none. */
	public static <T extends Activity> T follow(long ms) {
		Intent next = nextStarted(ms);
		return next == null ? null : Host.<T>open(next);
	}
}
