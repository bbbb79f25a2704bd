/*
 * Runs the app from its splash screen through login, automatic registration and the tabs, and
 * drives the login and register forms and the exit dialog, checking what ends up in the login
 * preferences, in the myself and peruse_report tables and in the started activities and service.
 * start() follows every activity the app opens in turn, so a test can compare the whole sequence
 * by simple class names; rejectedLogin() gives a login form by handing over an id and password
 * that fail. prefs(), db() and peruse() read what the app stored; tests that change ConstantUtil
 * values restore them in finally.
 */
package jobs;

import static host.Host.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvonia.CalvoniaActivity;
import com.calvonia.R;
import com.dordevo.myInfo;
import com.rallevik.service.ReportService;
import com.renbera.functionTab;
import com.renbera.login;
import com.renbera.register;
import com.utils.ConstantUtil;

import host.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Splash, first start, restart, login form, register form, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {
	/**
	 * Taken again before each test from RuntimeEnvironment, because Robolectric creates a new
	 * application for every test.
	 */
	private Application app;

	@Before
	public void setUp() {
		Host.server();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void splashStoresOpenTimeAndOpensLoginAfterOneSecond() {
		long before = System.currentTimeMillis();
		// The splash screen writes its peruse_report row during setup, so the row can be read
		// right after.
		Activity splash = Robolectric.buildActivity(CalvoniaActivity.class).setup().get();
		ViewGroup main = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.app_name), ((TextView) main.getChildAt(1)).getText().toString());
		long[] row = peruse();
		// The open time must fall between the moments just before and just after setup; a close
		// time of 0 means the app has not exited.
		assertTrue(row[0] >= before && row[0] <= System.currentTimeMillis());
		assertEquals(0, row[1]);
		// Nothing starts within 500 ms, and login starts by 2000, which brackets the one-second
		// wait.
		assertNull(Host.nextStarted(500));
		assertEquals(login.class.getName(), Host.nextStarted(2000).getComponent().getClassName());
	}

	@Test
	public void firstStartRegistersDeviceIdLogsInAndOpensTabs() {
		String imei = "86" + System.nanoTime();
		List<Activity> shown = start(imei);
		// A new device id has no account: login sends it to register, register hands the id back
		// as both user and password, and that login opens the tabs.
		assertEquals("[CalvoniaActivity, login, register, login, functionTab]", names(shown));
		assertEquals("auto", shown.get(2).getIntent().getStringExtra("style"));
		assertEquals(imei, shown.get(3).getIntent().getStringExtra("ID"));
		assertEquals(imei, shown.get(3).getIntent().getStringExtra("PSW"));
		SharedPreferences sp = prefs();
		String token = sp.getString("token", "");
		assertEquals(imei, sp.getString("uid", null));
		// The automatic account keeps its id but saves an empty password; the token is shared by
		// the preferences, the application and the myself table.
		assertEquals("", sp.getString("psw", null));
		assertFalse(token.isEmpty());
		assertEquals(token, ((myInfo) app).getToken());
		Cursor c = db().rawQuery("select userID, token from myself", null);
		assertTrue(c.moveToFirst());
		assertEquals(imei, c.getString(0));
		assertEquals(token, c.getString(1));
		// Exactly one myself row, so this registration replaced any earlier one.
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void restartWithSavedTokenGoesStraightToTabs() {
		String imei = "86" + System.nanoTime();
		start(imei);
		// a token the server would refuse at login (712): the tabs open only if it is not asked
		prefs().edit().putString("token", "stale").commit();
		// The first start saved the account; the second skips register entirely.
		assertEquals("[CalvoniaActivity, login, functionTab]", names(start(imei)));
		assertEquals(imei, ((myInfo) app).getUserID());
	}

	@Test
	public void loginFormTipsWrongPasswordAndSuccess() {
		String imei = "86" + System.nanoTime();
		// the device id was taken before, with another password: register says 700, login 711
		register taken = Robolectric.buildActivity(register.class).setup().get();
		fill(taken, imei, "secret", "secret");
		Host.nextStarted(3000);
		List<Activity> shown = start(imei);
		assertEquals("[CalvoniaActivity, login, register, login]", names(shown));
		Activity form = shown.get(3);
		TextView idTip = form.findViewById(R.id.login_user_input), pswTip = form.findViewById(R.id.login_password_input);
		form.findViewById(R.id.signin_button).performClick();
		// Each empty field is caught on the phone, its tip turning red, before anything is sent.
		assertEquals(app.getString(R.string.username_no_empty), idTip.getText().toString());
		assertEquals(Color.RED, idTip.getCurrentTextColor());
		type(form, R.id.username_edit, imei);
		form.findViewById(R.id.signin_button).performClick();
		assertEquals(app.getString(R.string.psw_no_empty), pswTip.getText().toString());
		assertEquals(Color.RED, pswTip.getCurrentTextColor());
		type(form, R.id.password_edit, imei);
		form.findViewById(R.id.signin_button).performClick();
		// The wrong password is refused by the server: only a toast appears and no activity
		// starts.
		until(() -> "用户名或密码有误!".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
		// the rejected login's thread ends once its toast is done
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Polls every thread's stack until no frame belongs to an inner class of login, so the
		// next sign-in is the only login thread running.
		until(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(e -> e.getClassName().startsWith("com.renbera.login$")));
		type(form, R.id.password_edit, "secret");
		form.findViewById(R.id.signin_button).performClick();
		assertEquals(functionTab.class.getName(), Host.nextStarted(3000).getComponent().getClassName());
		assertTrue(form.isFinishing());
		assertEquals(imei, prefs().getString("uid", null));
	}

	@Test
	public void registerFormChecksFieldsAndLogsInWithNewId() {
		// A made-up id handed over as register would hand it over is refused, which leaves the
		// login form showing.
		Activity form = rejectedLogin("nobody" + System.nanoTime(), "x");
		form.findViewById(R.id.register_button).performClick();
		Intent next = Host.nextStarted(1000);
		// The register button opens register with no id or password carried across, and the login
		// form finishes.
		assertNull(next.getExtras());
		assertTrue(form.isFinishing());
		register reg = Host.open(next);
		fill(reg, "", "", "");
		assertEquals(app.getString(R.string.username_no_empty), text(reg, R.id.register_user_input));
		fill(reg, "someone", "", "");
		assertEquals(app.getString(R.string.psw_no_empty), text(reg, R.id.register_password_input));
		fill(reg, "someone", "a", "");
		// A typed password with an empty repeat puts the tip on the repeat field.
		assertEquals(app.getString(R.string.psw_no_empty), text(reg, R.id.register_password_input_again));
		fill(reg, "someone", "abc", "abd");
		// A mismatch puts the tip on the first password field and clears both password boxes,
		// while nothing starts.
		assertEquals(app.getString(R.string.psw_no_unified), text(reg, R.id.register_password_input));
		assertEquals("", text(reg, R.id.register_password_edit));
		assertEquals("", text(reg, R.id.register_password_edit_again));
		assertNull(Host.nextStarted(500));
		String id = "u" + System.nanoTime();
		fill(reg, id, "pw1", "pw1");
		next = Host.nextStarted(3000);
		assertEquals(id, next.getStringExtra("ID"));
		assertEquals("pw1", next.getStringExtra("PSW"));
		assertTrue(reg.isFinishing());
		// register hands its id and password to a new login, which signs in and opens the tabs.
		Host.open(next);
		assertEquals(functionTab.class.getName(), Host.nextStarted(3000).getComponent().getClassName());
		assertEquals(id, prefs().getString("uid", null));
	}

	@Test
	public void exitFromHomeTabAsksThenStoresCloseTimeStartsReportAndFinishesAll() {
		List<Activity> shown = start("86" + System.nanoTime());
		functionTab tabs = (functionTab) shown.get(shown.size() - 1);
		shown.add(Host.tab(tabs, R.id.radio_button0));
		Activity list = shown.get(shown.size() - 1);
		List<Activity> open = new ArrayList<Activity>();
		// start() returns finished activities too; only those still open should be finished by the
		// exit.
		for (Activity a : shown)
			if (!a.isFinishing())
				open.add(a);
		// The splash screen is still open at this point, so the exit must finish it as well.
		assertEquals("[CalvoniaActivity, functionTab, mylist]", names(open));

		AlertDialog dialog = back(list);
		assertEquals("确定要退出吗?", shadowOf(dialog).getMessage().toString());
		// Cancelling closes the dialog and changes nothing: no activity finishing, no close time,
		// no service.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.run(0);
		assertFalse(dialog.isShowing());
		for (Activity a : open)
			assertFalse(a.isFinishing());
		assertEquals(0, peruse()[1]);
		assertNull(shadowOf(app).getNextStartedService());

		back(list).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(0);
		long[] row = peruse();
		// Confirming stores a close time no earlier than the open time.
		assertTrue(row[1] >= row[0] && row[0] > 0);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("com.rallevik.service.ReportService", service.getAction());
		assertEquals(app.getPackageName(), service.getPackage());
		// The implicit intent carries the app's package and resolves to ReportService.
		assertEquals(ReportService.class.getName(), app.getPackageManager().resolveService(service, 0).serviceInfo.name);
		for (Activity a : open)
			assertTrue(a.getClass().getSimpleName(), a.isFinishing());
	}

	@Test
	public void savedCyxRegistersAgainAndRejectedSavedPasswordShowsForm() {
		// the id "cyx" goes back to automatic registration
		prefs().edit().putString("uid", "cyx").putString("psw", "").putString("token", "t").commit();
		Robolectric.buildActivity(login.class).setup();
		// A saved id of cyx makes login go straight to register in its automatic style.
		assertEquals("auto", Host.nextStarted(0).getStringExtra("style"));
		// a saved password is sent to the server; when rejected, the form shows and the save is dropped
		prefs().edit().putString("uid", "gone" + System.nanoTime()).putString("psw", "x").putString("token", "").commit();
		Activity entry = Robolectric.buildActivity(login.class).setup().get();
		until(() -> entry.findViewById(R.id.signin_button) != null);
		assertFalse(entry.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The rejected saved login clears the saved id and password and leaves the form for the
		// user.
		assertEquals("", prefs().getString("uid", null));
		assertEquals("", prefs().getString("psw", null));
	}

	@Test
	public void handedOverLoginWithoutServerShowsForm() {
		String url = ConstantUtil.SERVER_ADDRESS;
		// Port 1 on the loopback address, so the handed-over login cannot reach a server; it is
		// restored in finally so later tests see the real address.
		ConstantUtil.SERVER_ADDRESS = "http://127.0.0.1:1";	// nothing listens: the login fails with an IOException
		Activity form;
		try {
			form = rejectedLogin("nobody" + System.nanoTime(), "x");
		} finally {
			ConstantUtil.SERVER_ADDRESS = url;
		}
		// the form then logs in as typed: a wrong one is the toast, not the form again
		type(form, R.id.username_edit, "nobody");
		type(form, R.id.password_edit, "x");
		form.findViewById(R.id.signin_button).performClick();
		until(() -> "用户名或密码有误!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("nobody", text(form, R.id.username_edit));
	}

	/** A phone with this device id run from the launcher through every screen the app opens. */
	private List<Activity> start(String imei) {
		// Must come before the splash screen is built, since the first start registers with this
		// id.
		Host.deviceId(imei);
		List<Activity> shown = new ArrayList<Activity>();
		// Each turn waits up to 2000 ms for the next started activity; the loop ends when none
		// starts, and finished activities stay in the list in the order they were shown.
		for (Activity a = Robolectric.buildActivity(CalvoniaActivity.class).setup().get(); a != null; a = Host.follow(2000))
			shown.add(a);
		return shown;
	}

	/** The login form, shown when the login handed over by register is rejected. */
	private Activity rejectedLogin(String id, String psw) {
		Intent in = new Intent(app, login.class).putExtra("ID", id).putExtra("PSW", psw);
		Activity form = Robolectric.buildActivity(login.class, in).setup().get();
		// The register button is present only once the form's layout is showing, which happens
		// after the handed-over login is refused.
		until(() -> form.findViewById(R.id.register_button) != null);
		return form;
	}


	private static AlertDialog back(Activity a) {
		View decor = a.getWindow().getDecorView();
		// A full press, down then up, reaches back handling on either key event.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails unless the back key opened a dialog that is showing.
		assertTrue(d.isShowing());
		return d;
	}

	private static void fill(Activity reg, String id, String psw, String again) {
		// All three fields are overwritten on every call, so nothing typed earlier carries over
		// into the next check.
		type(reg, R.id.register_username_edit, id);
		type(reg, R.id.register_password_edit, psw);
		type(reg, R.id.register_password_edit_again, again);
		reg.findViewById(R.id.register_signin_button).performClick();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String names(List<Activity> shown) {
		List<String> n = new ArrayList<String>();
		for (Activity a : shown)
			n.add(a.getClass().getSimpleName());
		return n.toString();
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences("com.renbera.login", 0);	// login's getPreferences
	}

	private SQLiteDatabase db() {
		// Flag 0 is OPEN_READWRITE, on the database file the app writes to.
		return SQLiteDatabase.openDatabase(app.getDatabasePath("calvonia.db").getPath(), null, 0);
	}

	/** The newest peruse_report row: open time, close time. */
	private long[] peruse() {
		// Newest row first by _id; fails if the splash screen never wrote a row.
		Cursor c = db().rawQuery("select open_time, close_time from peruse_report order by _id desc", null);
		assertTrue(c.moveToFirst());
		long[] row = {c.getLong(0), c.getLong(1)};
		c.close();
		return row;
	}
}
