/*
 * Each test starts a fresh phone through Host and drives ReportService the way Android would: a
 * manifest lookup, connectivity and boot broadcasts, and its timer task. It then checks what the
 * SnsServer recorded, what the app's database holds, or what the widget shows. settle waits for
 * work on the service's handler thread by idling that thread's looper and then the main one. The
 * service field holds the instance run last, and both settle and timer read it. The HomeScreen
 * shadow routes updates sent by ComponentName to the widgets created here.
 */
package jobs;

import static host.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calvonia.CalvoniaActivity;
import com.calvonia.R;
import com.dordevo.myInfo;
import com.rallevik.service.ReportService;
import com.renbera.mylist;

import host.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import snsstub.SnsServer;

/** ReportService, the boot receiver and the home-screen widget, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundTest.HomeScreen.class)
public class BackgroundTest {
	private Application app;
	private ReportService service;	// the one started last

	@Before
	public void setUp() {
		Host.server();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void exitThenConnectivitySendsDailyAndUsageReports() throws Exception {
		String me = start();
		// Back on the main list shows an exit dialog. Confirming it is expected to request a
		// service start, which run() then performs.
		mylist.ma.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(0);
		run(shadowOf(app).getNextStartedService());
		network(true);
		// The single usage row must have closed after it opened, and must not have been reported
		// before it closed.
		long[] period = sql("SELECT open_time, close_time, report_time FROM peruse_report");
		assertEquals(Arrays.asList("daily", "peruse " + period[0] + "-" + period[1]), reports(me));
		assertTrue(period[1] > period[0] && period[2] >= period[1]);
	}

	@Test
	public void dailyReportOnceADayAndOnlyWhenConnected() throws Exception {
		String me = start();
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		sql("INSERT INTO daily_report(report_time) VALUES(?)", yearAgo.getTimeInMillis()); // same day of the month
		run(new Intent("com.rallevik.service.ReportService").setPackage(app.getPackageName()));
		// Going offline first shows that nothing is sent without a network.
		network(false);
		assertEquals(Arrays.asList(), reports(me));
		// Two connects in a row: the second must not send another daily report. So the SnsServer
		// sees one daily report, and the table holds the old row plus one new row.
		network(true);
		network(true);
		assertEquals(Arrays.asList("daily"), reports(me)); // the open usage period waits for its close time
		assertEquals(2, sql("SELECT count(*) FROM daily_report")[0]);
	}

	@Test
	public void onlyTheUsagePeriodsTheServerTookAreMarked() throws Exception {
		String me = start();
		sql("INSERT INTO peruse_report(open_time, close_time, report_time) VALUES(?, ?, 0)", 1000, 2000);
		sql("INSERT INTO peruse_report(open_time, close_time, report_time) VALUES(?, ?, 0)", 3000, 4000);
		run(new Intent("com.rallevik.service.ReportService").setPackage(app.getPackageName()));
		Field f = SnsServer.class.getDeclaredField("reports");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<String[]> kept = (List<String[]>) f.get(Host.server());
		// The replacement list throws inside the SnsServer for the period that opens at 1000 and
		// passes the rest to the original list. Accepted reports therefore stay where reports()
		// looks once the list is restored.
		f.set(Host.server(), new ArrayList<String[]>() {
			public boolean add(String[] r) {
				if (r[2].equals("1000"))
					throw new IllegalStateException(); // the server fails on the first period
				return kept.add(r);
			}
		});
		network(true);
		f.set(Host.server(), kept);
		network(true);
		// The 3000-4000 period is sent only once, and the 1000-2000 period is sent again on the
		// second connect.
		assertEquals(Arrays.asList("daily", "peruse 3000-4000", "peruse 1000-2000"), reports(me));
	}

	@Test
	public void aSecondStartKeepsTheTimerAndDestroyCancelsIt() throws Exception {
		ServiceController<ReportService> c = Robolectric.buildService(ReportService.class).create().startCommand(0, 1);
		c.startCommand(0, 2); // e.g. the boot receiver starts the running service again
		c.destroy();
		Field f = ReportService.class.getDeclaredField("UpdateContentTimer");
		f.setAccessible(true);
		// Read after destroy: a cancelled Timer rejects new tasks with IllegalStateException,
		// which shows that destroy cancelled the timer the service holds.
		Timer timer = (Timer) f.get(c.get());
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { // cancelled: takes no task
			public void run() {}
		}, 1));
	}

	@Test
	public void bootStartsReportService() throws Exception {
		String me = start();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Delivers the broadcast. The receiver is expected to have requested ReportService, which
		// run() checks against the manifest.
		Host.run(0);
		run(shadowOf(app).getNextStartedService());
		network(true);
		assertEquals(Arrays.asList("daily"), reports(me));
	}

	@Test
	public void widgetShowsLayoutAndTheTimersNewMessageBadgeZeroHidesIt() throws Exception {
		start();
		// The manifest must declare exactly one widget receiver in this package.
		List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		XmlResourceParser xml = found.get(0).activityInfo.loadXmlMetaData(app.getPackageManager(),
				AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips to the root element of the appwidget-provider XML, which carries initialLayout.
		while (xml.next() != XmlResourceParser.START_TAG)
			;
		int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		@SuppressWarnings("unchecked")
		Class<? extends AppWidgetProvider> provider =
				(Class<? extends AppWidgetProvider>) Class.forName(found.get(0).activityInfo.name);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget builds the widget view and calls the provider's onUpdate, which is how the
		// click intent gets onto R.id.layout.
		int id = widgets.createWidget(provider, layout);
		// The badge starts hidden, before any service update.
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.num_layout).getVisibility());
		widgets.getViewFor(id).findViewById(R.id.layout).performClick();
		assertEquals(CalvoniaActivity.class.getName(), Host.nextStarted(0).getComponent().getClassName());

		ReportService service = run(new Intent("com.rallevik.service.ReportService").setPackage(app.getPackageName()));
		assertTrue(((myInfo) app).postMessage("新消息")); // a new message in the user's timeline
		// Firing the service's timer once must turn the badge on with a count of 1.
		timer(service);
		View w = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, w.findViewById(R.id.num_layout).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.num_icon).getVisibility());
		assertEquals("1", ((TextView) w.findViewById(R.id.num)).getText().toString());

		View refresh = mylist.ma.findViewById(R.id.titlebar_refresh);
		refresh.performClick(); // the user has seen it: nothing new
		// The refresh button shows again once the refresh has finished. Waiting for it keeps the
		// next timer run from overlapping the fetch.
		until(() -> refresh.getVisibility() == View.VISIBLE);
		timer(service);
		w = widgets.getViewFor(id);
		// With nothing new, the next timer run hides both the badge and its icon.
		assertEquals(View.GONE, w.findViewById(R.id.num_layout).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.num_icon).getVisibility());
	}

	/** A fresh phone runs the launcher through registration and login to the main tabs; the device id. */
	private String start() {
		// A new id on each call lets reports() tell this test's reports apart from earlier ones on
		// the shared SnsServer.
		String imei = "86" + System.nanoTime();
		Host.start(imei);
		// The main list gets its adapter once its first load is done, and the tests start from
		// that point.
		until(() -> ((ListView) mylist.ma.findViewById(R.id.list_view)).getAdapter() != null);
		return imei;
	}


	/** Android runs the service an intent names: found through the manifest, created and started. */
	private ReportService run(Intent intent) {
		ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
		assertEquals(ReportService.class.getName(), found.serviceInfo.name);
		// Stored in service, so that settle and timer work on the instance run last.
		return service = Robolectric.buildService(ReportService.class, intent).create().startCommand(0, 1).get();
	}

	/** The service's reports and fetches run on its own thread: waits for that thread, then the main one. */
	private void settle() throws Exception {
		Field f = ReportService.class.getDeclaredField("TimerHandler");
		f.setAccessible(true);
		// Idling that looper runs what the service posted to its handler thread; Host.run then
		// delivers the results back on the main thread.
		shadowOf(((Handler) f.get(service)).getLooper()).idle();
		Host.run(0);
	}

	/** The network comes up or goes down, and Android tells the app. */
	private void network(boolean up) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// A down network is modelled as no active network, together with EXTRA_NO_CONNECTIVITY on
		// the broadcast.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (!up)
			change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		app.sendBroadcast(change);
		// run(0) delivers the broadcast to the app's receivers before settle waits for the service
		// thread.
		Host.run(0);
		settle();
	}

	/** The service's 30-minute timer, scheduled when it started, fires. */
	private void timer(ReportService service) throws Exception {
		Field f = ReportService.class.getDeclaredField("UpdateContentTimerTask");
		f.setAccessible(true);
		TimerTask task = (TimerTask) f.get(service);
		// A TimerTask that was never scheduled reports 0 here, so this shows the service scheduled
		// it.
		assertTrue(task.scheduledExecutionTime() > 0);
		// Runs directly on the test thread instead of waiting half an hour.
		task.run();
		settle();
	}

	/** The only row an SQL query on the app's database gives; or the statement run with its values. */
	private long[] sql(String sql, Object... values) {
		// A flags value of 0 opens the existing database read-write.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("calvonia.db").getPath(), null, 0);
		long[] row = null;
		if (values.length > 0)
			db.execSQL(sql, values);
		else {
			Cursor c = db.rawQuery(sql, null);
			// A query must give exactly one row, and all its columns are read as long.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			row = new long[c.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = c.getLong(i);
			c.close();
		}
		db.close();
		// null after a statement run with values.
		return row;
	}

	/** The reports the server stand-in has received from a user. */
	@SuppressWarnings("unchecked")
	private static List<String> reports(String user) throws Exception {
		Field f = SnsServer.class.getDeclaredField("reports");
		f.setAccessible(true);
		List<String> seen = new ArrayList<String>();
		// A report array holds the kind and the user, and for usage periods also the open and
		// close times.
		for (String[] r : (List<String[]>) f.get(Host.server()))
			if (r[1].equals(user))
				seen.add(r[0].equals("daily") ? "daily" : "peruse " + r[2] + "-" + r[3]);
		return seen;
	}

	/** The home screen's widget service: an update for a provider goes to each of its placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards an update addressed by provider to the ids created for that provider, so
			// the widgets made in a test receive it.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}
}
