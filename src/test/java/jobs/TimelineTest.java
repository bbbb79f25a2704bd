/*
 * Drives the app under Robolectric against the test server: helpers register other users and call
 * the server's api over multipart HTTP, while the phone side is launched through CalvoniaActivity
 * and followed up to the functionTab tabs. Each test sets a new device id before restart(), so the
 * launcher signs in as a fresh user. The Application object from me() keeps its state across
 * restarts within one test. Screens are read by view id, and until(...) is given the condition
 * that a later assertion needs before that assertion runs.
 */
package jobs;

import static host.Host.until;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvonia.CalvoniaActivity;
import com.calvonia.R;
import com.database.DataHelper;
import com.dordevo.User;
import com.dordevo.WeiBoInfo;
import com.dordevo.hotImage;
import com.dordevo.myInfo;
import com.dralafen.UserInfoCache;
import com.renbera.PostArticle;
import com.renbera.SingleMsgView;
import com.renbera.UserInfoView;
import com.renbera.Versionshow;
import com.renbera.functionTab;
import com.renbera.mylist;

import host.Host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	/**
	 * Host.server() runs before every test, ahead of any helper that posts to Host.server().url().
	 */
	@Before
	public void server() {
		Host.server();
	}

	// ---- shared host side: the start, the tabs, another user ----

	/** A fresh phone started from the launcher up to the main tabs (registers its device id). */
	static functionTab start() {
		// nanoTime makes each call a new id, so every start() is a phone the server has not seen;
		// it must be set before restart() launches the app.
		Host.deviceId("86" + System.nanoTime());
		return restart();
	}

	static myInfo me() {
		// The Application is the myInfo the app uses, so its fields survive restart() within a
		// test; homeTimeline clears following and userCache itself for that reason.
		return (myInfo) RuntimeEnvironment.getApplication();
	}

	static <T extends Activity> T tab(functionTab ft, int radio) {
		return Host.tab(ft, radio);
	}


	/**
	 * kv alternates part names and values, so an odd length throws on kv[i + 1]; for example,
	 * ("user/login", "username", id, "password", "p", "token", "") sends three text parts, and the
	 * raw body comes back as a string.
	 */
	static String post(String cmd, String... kv) throws Exception {
		HttpPost p = new HttpPost(Host.server().url() + "/api/" + cmd);
		MultipartEntity e = new MultipartEntity();
		for (int i = 0; i < kv.length; i += 2)
			e.addPart(kv[i], new StringBody(kv[i + 1]));
		p.setEntity(e);
		return EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity());
	}

	/** A fresh phone whose device id, registered on the server as setup, already follows b. */
	static functionTab startFollowing(myInfo b) throws Exception {
		String imei = "86" + System.nanoTime();
		// The imei is both name and password, so the login below can use it again; following is
		// done through the app's client before the phone starts, so the first home page already
		// holds b's messages.
		post("user/register", "username", imei, "password", imei);
		myInfo me = new myInfo();
		me.myInfoInit(imei, "", post("user/login", "username", imei, "password", imei, "token", "").trim());
		me.followUser(b.userID, true);
		// Set only after the follow, so the launcher signs in as the user that already follows b.
		Host.deviceId(imei);
		return restart();
	}

	/** Another user, registered on the server as setup, then used through the app's client class. */
	static myInfo other(String name) throws Exception {
		// The "o" prefix keeps these ids apart from the "86" device ids; the server rejects a name
		// that is already registered.
		String id = "o" + System.nanoTime();
		post("user/register", "username", id, "password", "p");
		myInfo o = new myInfo();
		o.myInfoInit(id, "", post("user/login", "username", id, "password", "p", "token", "").trim());
		o.setUserName(name);
		// Pushes the name to the server, where the phone reads it as the author's nickname.
		o.UpdateMyInfo();
		return o;
	}

	static File picture() throws Exception {
		File f = File.createTempFile("pic", ".png");
		// An all-black 400x300 image; the server scales the longer side to 100, so its thumbnail
		// is 100x75, which hotGrid checks.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** Picks an entry of the screen's options menu by its label. */
	static void menu(Activity a, String label) {
		RoboMenu m = new RoboMenu(a);
		// The screen fills a RoboMenu as it would a real menu; the first item whose title matches
		// and whose handler returns true ends the search, otherwise the test fails with the label.
		a.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (label.equals(m.getItem(i).getTitle().toString()) && a.onOptionsItemSelected(m.getItem(i)))
				return;
		fail(label);
	}

	/** Types a name into the rename popup the screen shows and taps OK. */
	static void rename(Activity a, String name) {
		Host.run(50);
		// After Host.run(50), the popup is taken to be the last view added to the window manager.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		View p = views.get(views.size() - 1);
		((EditText) p.findViewById(R.id.username_edit)).setText(name);
		p.findViewById(R.id.BtnOK).performClick();
	}

	static View row(ListView list, int i) {
		// Adapter positions count the pull header, so data row i sits at i plus the header count.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** The rows a list shows, without its pull header and footer. */
	static int rows(ListView l) {
		// For example, 6 adapter items with 1 header and 1 footer give 4 rows.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// ---- The home timeline ----

	@Test
	public void homeTimeline() throws Exception {
		// b posts m1..m4, a picture post and a retweet of the newest post, which makes 6 messages;
		// the first page holds the 4 newest: the retweet, the picture post, m4 and m3.
		myInfo b = other("小明");
		for (int i = 1; i <= 4; i++)
			b.postMessage("m" + i);
		b.postMessage("有图", picture());
		b.fetchWeiBoListAllUser();
		b.retweetMessage("转了", b.weiBoListAllUser.get(0).getId());
		mylist home = tab(startFollowing(b), R.id.radio_button0);
		ListView list = (ListView) home.findViewById(R.id.list_view);
		until(() -> list.getAdapter() != null);
		assertEquals(4, rows(list));
		View r0 = row(list, 0), r1 = row(list, 1);
		assertEquals("小明", text(r0, R.id.weibo_item_name));
		// Just posted, so the age reads as zero minutes.
		assertEquals("0分钟前", text(r0, R.id.weibo_item_createTime));
		assertEquals("转了\n", text(r0, R.id.weibo_item_content));
		assertEquals(View.VISIBLE, r0.findViewById(R.id.weibo_item_sub).getVisibility());
		assertEquals("有图", text(r0, R.id.weibo_item_subContent));
		assertEquals(View.VISIBLE, r1.findViewById(R.id.weibo_item_content_pic).getVisibility());
		// The picture post was retweeted once, and its row shows that count.
		assertEquals("1", text(r1, R.id.weibo_item_redirectNum));
		assertEquals(1, list.getFooterViewsCount());
		// footer: older pages until the server has no more
		View footer = (View) home.findViewById(R.id.footer_more).getParent();
		footer.performClick();
		// The footer goes away once the server reports no older page; m2 and m1 then follow, so m1
		// is row 5.
		until(() -> list.getFooterViewsCount() == 0);
		assertEquals("m1\n", text(row(list, 5), R.id.weibo_item_content));
		// saved to SQLite, and shown from it on the next start: each row once, though the rows stay in
		// memory while ReportService keeps the process; the follow list is gone as in a new process
		ArrayList<WeiBoInfo> saved = new ArrayList<WeiBoInfo>();
		new DataHelper(home, me().userCache).GetMsgList(saved);
		assertEquals(6, saved.size());
		// Posted after the save, so the 6 rows after restart prove that the list comes from SQLite
		// and not from a new fetch.
		b.postMessage("not yet");
		me().following.clear();
		me().userCache = new UserInfoCache();
		mylist again = tab(restart(), R.id.radio_button0);
		ListView list2 = (ListView) again.findViewById(R.id.list_view);
		until(() -> list2.getAdapter() != null);
		assertEquals(6, rows(list2));
		assertEquals("转了\n", text(row(list2, 0), R.id.weibo_item_content));
		assertEquals("有图", text(row(list2, 0), R.id.weibo_item_subContent));
		assertEquals("小明", text(row(list2, 5), R.id.weibo_item_name));
		row(list2, 0).findViewById(R.id.weibo_item_icon).performClick();
		// The label on the profile's follow button is expected to be the unfollow label, so b
		// still counts as followed, though the local follow list was cleared.
		UserInfoView profile = Host.follow(1000);
		until(() -> text(profile.getWindow().getDecorView(), R.id.userinfo_name).equals("小明"));
		assertEquals("取消关注", text(profile.getWindow().getDecorView(), R.id.userinfo_attention_bt));
	}

	/** The launcher again, on the same phone. */
	static functionTab restart() {
		Activity a = Robolectric.buildActivity(CalvoniaActivity.class).setup().get();
		// Follows each activity the previous one starts, waiting up to 3000 ms, until the tabs
		// appear; a null from Host.follow ends the loop and fails the assertNotNull.
		while (a != null && !(a instanceof functionTab))
			a = Host.follow(3000);
		assertNotNull(a);
		return (functionTab) a;
	}

	/** Title button: a few new ones go on top; a pull with more than 4 new replaces the list, footer back. */
	@Test
	public void refreshRules() throws Exception {
		myInfo b = other("小红");
		for (int i = 1; i <= 6; i++)
			b.postMessage("a" + i);
		mylist home = tab(startFollowing(b), R.id.radio_button0);
		ListView list = (ListView) home.findViewById(R.id.list_view);
		// The first page shows 4 of the 6 posts, with the footer; the footer click below loads a2
		// and a1, and the footer then goes away.
		until(() -> list.getAdapter() != null && list.getFooterViewsCount() == 1);
		((View) home.findViewById(R.id.footer_more).getParent()).performClick();
		until(() -> list.getFooterViewsCount() == 0);
		b.postMessage("n1");
		b.postMessage("n2");
		View button = home.findViewById(R.id.titlebar_refresh);
		button.performClick();
		// The button is hidden while the refresh runs; it is visible again once the refresh is
		// done.
		until(() -> button.getVisibility() == View.VISIBLE);
		// The 2 new posts go on top of the 6 already shown: n2, n1, then a6.
		assertEquals(8, rows(list));
		assertEquals("n2\n", text(row(list, 0), R.id.weibo_item_content));
		assertEquals("a6\n", text(row(list, 2), R.id.weibo_item_content));
		assertEquals(0, list.getFooterViewsCount());
		for (int i = 1; i <= 5; i++)
			b.postMessage("p" + i);
		pull(list);
		// Five new posts are more than 4, so the pull replaces the list with them, and the footer
		// comes back.
		until(() -> list.getFooterViewsCount() == 1);
		assertEquals(5, rows(list));
		assertEquals("p5\n", text(row(list, 0), R.id.weibo_item_content));
	}

	static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// Six events 50 ms apart: DOWN at y 10, MOVEs to 40, 120, 300 and 500, then UP at 500,
		// because Math.min holds the last index at 4.
		int[] ys = {10, 40, 120, 300, 500};
		for (int i = 0; i <= ys.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, ys[Math.min(i, ys.length - 1)], 0));
	}

	// ---- The hot grid ----

	@Test
	public void hotGrid() throws Exception {
		// b has an empty nickname, so the detail screen is expected to show b's id as the name.
		myInfo b = other("");
		for (int i = 0; i < 40; i++)
			b.postMessage("h" + i);
		b.postMessage("newest", picture());
		functionTab ft = start();
		hotImage hot = tab(ft, R.id.radio_button1);
		GridView grid = (GridView) hot.findViewById(R.id.hotimage_gridview);
		// 41 messages were posted, but the grid is expected to hold 40.
		assertEquals(40, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		ImageView thumb = (ImageView) cell.findViewById(R.id.hotimage_itemImage);
		until(() -> thumb.getDrawable() != null);
		// 400x300 scaled by 100/400 gives a width of 100.
		assertEquals(100, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		grid.performItemClick(cell, 0, 0);
		SingleMsgView one = Host.follow(1000);
		assertEquals("newest\n", text(one.getWindow().getDecorView(), R.id.detail_content));
		assertEquals(b.userID, text(one.getWindow().getDecorView(), R.id.detail_name));
	}

	// ---- Nickname, about and feedback from the home screen ----

	@Test
	public void changeNicknameFromMenu() {
		mylist home = tab(start(), R.id.radio_button0);
		menu(home, "修改昵称");
		// An empty name is refused with a toast and changes nothing; the menu must be opened again
		// for the second try.
		rename(home, "");
		assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
		menu(home, "修改昵称");
		rename(home, "阿猫");
		// The save is done once the progress dialog closes; the name is then checked on the server
		// and in the local SQLite copy.
		until(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
		User onServer = new User(me().userID);
		onServer.fetchUserInfo(me());
		assertEquals("阿猫", onServer.getUserName());
		assertEquals("阿猫", new DataHelper(home, me().userCache).GetMyinfo(me().userID).username);
	}

	@Test
	public void about() {
		menu(tab(start(), R.id.radio_button0), "关于");
		Versionshow v = Host.follow(1000);
		assertEquals("版本: 0.5.14", text(v.getWindow().getDecorView(), R.id.version_desciption));
	}

	@Test
	public void feedback() {
		mylist home = tab(start(), R.id.radio_button0);
		menu(home, "意见反馈");
		feedback("菜单里的意见");
		View button = home.findViewById(R.id.titlebar_createWeibo);
		assertTrue(button.isShown());
		// The title button is expected to open the same feedback form as the menu entry.
		button.performClick();
		feedback("标题按钮的意见");
		User mine = new User(me().userID);
		mine.fetchWeiBoListByID(me());
		// Each feedback becomes one of the user's own messages, newest first, so the title
		// button's feedback comes first.
		assertEquals("标题按钮的意见", mine.myWeiBoList.get(0).getText());
		assertEquals("菜单里的意见", mine.myWeiBoList.get(1).getText());
	}

	static void feedback(String words) {
		PostArticle form = Host.follow(1000);
		assertEquals("意见反馈", text(form.getWindow().getDecorView(), R.id.weiboUpdater_title_name));
		((EditText) form.findViewById(R.id.weiboUpdater_edit)).setText(words);
		form.findViewById(R.id.weiboUpdater_title_send).performClick();
		// The form closes itself after sending; the next step waits for that.
		until(form::isFinishing);
	}
}
