/*
 * Starts the SnsServer, gives the phone a device id and launches the first screen. It keeps
 * opening whatever screen the last one started until none starts within 3 s, then prints the
 * visible texts of the last screen.
 */
package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvonia.CalvoniaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: the server stand-in on 127.0.0.1, the app pointed at it, and the launcher
 * activity run as a phone runs it, through the splash to the screen the app goes on to. Prints that
 * screen and its texts. Run: mvn -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	@Test
	public void start() {
		System.out.println("SNS server stand-in at " + Host.server().url());
		// The id varies with the clock, so repeated runs use different ids.
		Host.deviceId("860000" + System.currentTimeMillis() % 1000000000L);
		Activity shown = Robolectric.buildActivity(CalvoniaActivity.class).setup().get();
		for (Activity next = shown; next != null; next = Host.follow(3000)) {
			shown = next;
			System.out.println("opened " + shown.getClass().getName());
		}
		// Gives the last screen a second to load its data before printing.
		Host.run(1000);
		System.out.println("showing " + shown.getClass().getName() + ":");
		print(shown.getWindow().getDecorView());
	}

	private static void print(View v) {
		// A hidden view hides its whole subtree, so nothing under it is printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
