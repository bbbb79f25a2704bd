/*
 * Tests for the "我的" tab and the screens reached from it. login() starts a new phone under a
 * unique id kept in me, and myPage() opens the tab and waits until it has loaded. Other users are
 * registered through post() and then driven through their own myInfo objects. open() follows a tap
 * into the next live screen, while started() only checks the Intent. Gallery and NoPath are
 * content providers that serve a picture to the icon chooser, with and without a file path. IDs
 * get System.nanoTime suffixes, so users never clash across tests that share the server.
 */
package jobs;

import static host.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvonia.R;
import com.database.DataHelper;
import com.dordevo.ImageStyle;
import com.dordevo.User;
import com.dordevo.myInfo;
import com.dralafen.UserInfoCache;
import com.renbera.ConstellationShow;
import com.renbera.ShowOneUserMsg;
import com.renbera.SingleMsgView;
import com.renbera.UserInfoView;
import com.renbera.UserListView;
import com.renbera.functionTab;
import com.renbera.myPage;
import com.renbera.takePhoto;
import com.renbera.userInfoEdit;

import host.Host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.GregorianCalendar;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * People: my page, editing my info, the constellation picker, the user lists, another
 * user's profile and one user's messages, reached from the "我的" tab as a user reaches them.
 * Other users are set up through the app's client class myInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	/**
	 * The phone user's id. login() sets it, and it is null until then.
	 */
	private String me;

	/**
	 * The server must be up before login() or other() can reach it.
	 */
	@Before
	public void setUp() {
		Host.server();
	}

	/** My page: my info and counts, refresh, and the page's links. */
	@Test
	public void myPageShowsInfoCountsAndLinks() throws Exception {
		myPage page = myPage(login());
		assertEquals(me, text(page.findViewById(R.id.selfinfo_loginName)));
		// A new account has no fans and shows the male icon.
		assertEquals("0", text(page.findViewById(R.id.selfinfo_fans)));
		assertEquals(R.drawable.icon_male,
				shadowOf(page.findViewById(R.id.selfinfo_userGender).getBackground()).getCreatedFromResId());
		String o = "o" + System.nanoTime();
		other(o).followUser(me, true);
		// twin acts on my own account with the app's token, so its changes happen behind the app's
		// back. Afterwards the page expects 1 fan (o), 1 followed user (o) and 1 message.
		myInfo twin = new myInfo();
		twin.myInfoInit(me, "", app().getToken());
		twin.setUserName("小明");
		twin.UpdateMyInfo();
		twin.postMessage("你好");
		twin.followUser(o, true);

		page.findViewById(R.id.titlebar_refresh).performClick();
		// The counts change only after the page is refreshed.
		until(() -> text(page.findViewById(R.id.selfinfo_fans)).equals("1"));
		assertEquals("小明", text(page.findViewById(R.id.selfinfo_userName)));
		assertEquals("1", text(page.findViewById(R.id.selfinfo_guanzhu)));
		assertEquals("1", text(page.findViewById(R.id.selfinfo_weibo)));

		started(page.findViewById(R.id.selfinfo_editInfo), userInfoEdit.class);
		Intent following = started(page.findViewById(R.id.selfinfo_attentionLayout), UserListView.class);
		// The following list gets my id and isFollowing true, and the fans list gets false.
		assertEquals(me, following.getStringExtra("UserID"));
		assertTrue(following.getBooleanExtra("isFollowing", false));
		assertFalse(started(page.findViewById(R.id.selfinfo_fansLayout), UserListView.class)
				.getBooleanExtra("isFollowing", true));
		assertEquals(me, started(page.findViewById(R.id.selfinfo_weiboLayout), ShowOneUserMsg.class)
				.getStringExtra("UserID"));
		started(page.findViewById(R.id.titlebar_createWeibo), takePhoto.class);
	}

	/** Editing my info: icon from the gallery, gender, nickname, birthday, intro, save; back unsaved, "取消". */
	@Test
	public void editMyInfo() throws Exception {
		myPage page = myPage(login());
		userInfoEdit edit = open(page.findViewById(R.id.selfinfo_editInfo));
		// Picks a 600x300 picture from the Gallery provider.
		pickFromGallery(edit, galleryChooser(edit));
		// then a pick from a provider that names no file for it: the gallery's picture stays
		Robolectric.setupContentProvider(NoPath.class, "docs");
		shadowOf(edit).receiveResult(galleryChooser(edit), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
		edit.findViewById(R.id.editor_female).performClick();
		popupEdit(edit, R.id.editor_updateNickName, "小明");
		edit.findViewById(R.id.editor_updateBirthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 2 is March, and the screen shows "1990-03-15".
		date.updateDate(1990, 2, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the dialog's click posted.
		Host.run(0);
		popupEdit(edit, R.id.editor_updateIntro, "你好");
		edit.onWindowFocusChanged(true);	// the phone gives the window its focus back
		assertEquals("小明", text(edit.findViewById(R.id.editor_nickName)));
		assertEquals("1990-03-15", text(edit.findViewById(R.id.editor_birthday)));
		assertEquals("你好", text(edit.findViewById(R.id.editor_intro)));

		// The title home button saves. A ProgressDialog shows while it saves, and the screen stays
		// open.
		edit.findViewById(R.id.titlebar_home).performClick();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		until(() -> !wait.isShowing());
		assertFalse(edit.isFinishing());
		myInfo o = other("o" + System.nanoTime());
		// Read back as another user, o, so the record comes from the server and not from the app.
		User saved = User.updateUserInfoFromServer(o, me);
		assertEquals("小明", saved.getUserName());
		assertEquals("你好", saved.getDescription());
		// The birthday is stored as midnight of 15 March 1990 in the default time zone.
		assertEquals(new GregorianCalendar(1990, 2, 15).getTimeInMillis(), saved.getBirthday().getTime());
		BufferedImage icon = ImageIO.read(o.getFileStream(saved.getUserIcon().Image.toString()));
		// The 600x300 pick is stored as 150x75: a quarter of each side, with the 2:1 shape kept.
		assertEquals(150, icon.getWidth());
		assertEquals(75, icon.getHeight());

		popupEdit(edit, R.id.editor_updateNickName, "小红");
		// A full back press, key down then up, with an unsaved change brings up the "是否保存?" dialog
		// instead of closing.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否保存?", shadowOf(ask).getMessage());
		assertFalse(edit.isFinishing());
		// The negative button closes without saving, so the name stays "小明".
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.run(0);
		assertTrue(edit.isFinishing());
		assertEquals("小明", app().getUserName());

		page.findViewById(R.id.titlebar_refresh).performClick();
		until(() -> page.findViewById(R.id.titlebar_refresh).getVisibility() == View.VISIBLE);
		assertEquals("小明", text(page.findViewById(R.id.selfinfo_userName)));
		assertEquals(R.drawable.icon_female,
				shadowOf(page.findViewById(R.id.selfinfo_userGender).getBackground()).getCreatedFromResId());
	}

	/** The constellation picker: the twelve signs; a tap sets one; back asks, "确认" saves and closes. */
	@Test
	public void constellationPicker() throws Exception {
		userInfoEdit edit = open(myPage(login()).findViewById(R.id.selfinfo_editInfo));
		ConstellationShow signs = open(edit.findViewById(R.id.editor_updateConstellation));
		GridView grid = (GridView) signs.findViewById(R.id.constellation_gridview);
		// Twelve signs, from "白羊座" at position 0 to "双鱼座" at 11.
		assertEquals(12, grid.getCount());
		assertEquals("白羊座", grid.getItemAtPosition(0));
		assertEquals("双鱼座", grid.getItemAtPosition(11));
		assertEquals("狮子座", text(grid.getChildAt(4).findViewById(R.id.ConstellationText)));
		// Tapping a sign finishes the picker at once. The edit screen shows the sign after its
		// window gets focus back.
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		assertTrue(signs.isFinishing());
		edit.onWindowFocusChanged(true);
		assertEquals("狮子座", text(edit.findViewById(R.id.editor_constellation)));

		edit.findViewById(R.id.titlebar_back).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否保存?", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(edit::isFinishing);
		// Position 4 is saved as 5, so the stored number is the position plus one.
		assertEquals(5, User.updateUserInfoFromServer(app(), me).getConstellation());
	}

	/** The user lists: my followers, 10 a page with a footer, refresh for new ones, follow toggle, icon. */
	@Test
	public void followerList() throws Exception {
		functionTab tabs = login();
		for (int i = 0; i < 11; i++)
			other("f" + i + "_" + System.nanoTime()).followUser(me, true);
		UserListView list = open(myPage(tabs).findViewById(R.id.selfinfo_fansLayout));
		ListView rows = (ListView) list.findViewById(R.id.user_list_view);
		// The newest follower, f10_, comes first, right after the header.
		until(() -> rows.getCount() == 1 + 10 + 1);	// refresh header, a page, the footer
		assertTrue(text(rows.getChildAt(1).findViewById(R.id.useritem_name)).startsWith("f10_"));
		footer(rows).performClick();
		// Both taps together still give 11 rows, so no page is loaded twice; afterwards the footer
		// is gone.
		footer(rows).performClick();	// twice quickly: the second load goes on from the first
		until(() -> rows.getFooterViewsCount() == 0);
		Host.run(300);
		assertEquals(1 + 11, rows.getCount());

		String n = "n" + System.nanoTime();
		other(n).followUser(me, true);
		list.findViewById(R.id.titlebar_refresh).performClick();
		// After the refresh the new follower is at the top, making 12 rows plus the header.
		until(() -> rows.getCount() == 1 + 12);
		assertEquals(n, text(rows.getChildAt(1).findViewById(R.id.useritem_name)));

		// The row's button follows the user back and then unfollows, and the server count goes
		// from 1 to 0.
		rows.getChildAt(1).findViewById(R.id.useritem_attention).performClick();
		until(() -> text(rows.getChildAt(1).findViewById(R.id.useritem_attention)).equals("取消关注"));
		assertEquals(1, User.updateUserInfoFromServer(app(), me).followingCount);
		rows.getChildAt(1).findViewById(R.id.useritem_attention).performClick();
		until(() -> text(rows.getChildAt(1).findViewById(R.id.useritem_attention)).equals("关注"));
		assertEquals(0, User.updateUserInfoFromServer(app(), me).followingCount);

		assertEquals(n, started(rows.getChildAt(1).findViewById(R.id.useritem_icon), UserInfoView.class)
				.getStringExtra("ID"));
	}

	/** A user's profile: another user's info and counts, follow and unfollow, counts open the lists. */
	@Test
	public void userProfile() throws Exception {
		functionTab tabs = login();
		String id = "o" + System.nanoTime();
		myInfo o = other(id);
		// o gets a name and an intro, follows me and posts twice, so the profile expects 1
		// followed user, 2 messages and 0 fans.
		o.setUserName("老王");
		o.setDescription("爱拍照");
		o.UpdateMyInfo();
		o.followUser(me, true);
		o.postMessage("一");
		o.postMessage("二");
		ListView rows = (ListView) open(myPage(tabs).findViewById(R.id.selfinfo_fansLayout))
				.findViewById(R.id.user_list_view);
		// A single row plus the header, and no footer, because one user is less than a page.
		until(() -> rows.getFooterViewsCount() == 0 && rows.getChildCount() == 2);	// one row, no more to page
		UserInfoView profile = open(rows.getChildAt(1).findViewById(R.id.useritem_icon));
		until(() -> text(profile.findViewById(R.id.userinfo_name)).equals("老王"));
		assertEquals("爱拍照", text(profile.findViewById(R.id.userinfo_elseIntro)));
		assertEquals("1", text(profile.findViewById(R.id.userinfo_attention)));
		assertEquals("2", text(profile.findViewById(R.id.userinfo_weibo)));
		assertEquals("0", text(profile.findViewById(R.id.userinfo_fans)));
		TextView follow = (TextView) profile.findViewById(R.id.userinfo_attention_bt);
		assertEquals("关注", text(follow));

		follow.performClick();
		// Each follow or unfollow changes the fans count and flips the button text.
		until(() -> text(profile.findViewById(R.id.userinfo_fans)).equals("1"));
		assertEquals("取消关注", text(follow));
		follow.performClick();
		until(() -> text(profile.findViewById(R.id.userinfo_fans)).equals("0"));
		assertEquals("关注", text(follow));

		// The profile's counts open the same list screens as my page does, with o's id.
		Intent list = started(profile.findViewById(R.id.userinfo_attention_layout), UserListView.class);
		assertEquals(id, list.getStringExtra("UserID"));
		assertTrue(list.getBooleanExtra("isFollowing", false));
		assertFalse(started(profile.findViewById(R.id.userinfo_fans_layout), UserListView.class)
				.getBooleanExtra("isFollowing", true));
		assertEquals(id, started(profile.findViewById(R.id.userinfo_weibo_layout), ShowOneUserMsg.class)
				.getStringExtra("UserID"));
	}

	/** One user's messages: my messages, 4 a page with a footer, refresh, row -> the message, icon -> profile. */
	@Test
	public void oneUserMessages() throws Exception {
		functionTab tabs = login();
		// Five messages against a page of four, so the footer appears.
		for (int i = 0; i < 5; i++)
			app().postMessage("消息" + i);
		ShowOneUserMsg msgs = open(myPage(tabs).findViewById(R.id.selfinfo_weiboLayout));
		ListView rows = (ListView) msgs.findViewById(R.id.list_view);
		View refresh = msgs.findViewById(R.id.titlebar_refresh);
		until(() -> rows.getCount() == 1 + 4 + 1 && refresh.getVisibility() == View.VISIBLE);
		// The newest message comes first, and it ends in a newline as the list shows it.
		assertEquals("消息4\n", text(rows.getChildAt(1).findViewById(R.id.weibo_item_content)));
		footer(rows).performClick();
		// Two quick taps still end with 5 rows, and no message is loaded twice.
		footer(rows).performClick();
		until(() -> rows.getFooterViewsCount() == 0);
		Host.run(300);
		assertEquals(1 + 5, rows.getCount());

		app().postMessage("新消息");
		refresh.performClick();
		until(() -> rows.getCount() == 1 + 6);
		assertEquals("新消息\n", text(rows.getChildAt(1).findViewById(R.id.weibo_item_content)));

		// Tapping a row stores its message in app().wbi before SingleMsgView starts.
		started(rows.getChildAt(1).findViewById(R.id.weibo_content), SingleMsgView.class);
		assertEquals("新消息", app().wbi.getText());
		assertEquals(me, started(rows.getChildAt(1).findViewById(R.id.weibo_item_icon), UserInfoView.class)
				.getStringExtra("ID"));
	}

	/** The other list: the users I follow (followed here through the app) page, refresh and show unfollow. */
	@Test
	public void followingList() throws Exception {
		functionTab tabs = login();
		for (int i = 0; i < 11; i++) {
			String id = "f" + i + "_" + System.nanoTime();
			// other only registers the user; the app does the following.
			other(id);
			app().followUser(id, true);
		}
		UserListView list = open(myPage(tabs).findViewById(R.id.selfinfo_attentionLayout));
		ListView rows = (ListView) list.findViewById(R.id.user_list_view);
		until(() -> rows.getCount() == 1 + 10 + 1);
		assertTrue(text(rows.getChildAt(1).findViewById(R.id.useritem_name)).startsWith("f10_"));
		assertEquals("取消关注", text(rows.getChildAt(1).findViewById(R.id.useritem_attention)));
		footer(rows).performClick();
		until(() -> rows.getFooterViewsCount() == 0);
		assertEquals(1 + 11, rows.getCount());

		String n = "n" + System.nanoTime();
		other(n);
		app().followUser(n, true);
		list.findViewById(R.id.titlebar_refresh).performClick();
		until(() -> rows.getCount() == 1 + 12);
		assertEquals(n, text(rows.getChildAt(1).findViewById(R.id.useritem_name)));
	}

	/** Stored rows as the app stores them: my record again while my info is not fetched (no icon), a user with the default icon. */
	@Test
	public void storedMyselfAndUserRows() {
		// Uses the local store directly, with a new cache and no server.
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication(), new UserInfoCache());
		myInfo m = new myInfo("n" + System.nanoTime());
		m.storeMyself(dh);
		m.setUserName("乙");
		// Storing myself again replaces the earlier row, even before my info has been fetched, so
		// the newer name is read back.
		m.storeMyself(dh);
		assertEquals("乙", dh.GetMyinfo(m.userID).username);
		User u = new User("u" + System.nanoTime());
		u.setUserIcon(new ImageStyle(1, R.drawable.default_user_icon));
		u.setDescription("简介");
		u.setConstellation(3);
		dh.SaveUser(u);
		// Saving and then updating the same user keeps the icon style, intro and constellation.
		dh.UpdateUser(u);
		User back = dh.GetUser(u.userID);
		assertEquals(1, back.getUserIcon().Style);
		assertEquals("简介", back.getDescription());
		assertEquals(3, back.getConstellation());
	}

	/** No messages: no footer. A cancelled gallery pick is no change: back closes without asking. */
	@Test
	public void nothingToLoadOrSave() throws Exception {
		myPage page = myPage(login());
		ListView msgs = (ListView) open(page.findViewById(R.id.selfinfo_weiboLayout)).findViewById(R.id.list_view);
		until(() -> msgs.getFooterViewsCount() == 0);
		// Only the header is left: no messages, so no footer.
		assertEquals(1, msgs.getCount());

		userInfoEdit edit = open(page.findViewById(R.id.selfinfo_editInfo));
		// A cancelled pick counts as no change, so back closes without the save dialog.
		shadowOf(edit).receiveResult(galleryChooser(edit), Activity.RESULT_CANCELED, null);
		edit.findViewById(R.id.titlebar_back).performClick();
		assertTrue(edit.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A fresh phone (its own device id) started from the launcher through to the main tabs. */
	private functionTab login() {
		// A new id each time, so every test starts as a new phone. Host.start returns the screen
		// reached from the launcher.
		me = "m" + System.nanoTime();
		return (functionTab) Host.start(me);
	}

	/** The "我的" button and the screen its tab shows. */
	private static myPage myPage(functionTab tabs) {
		myPage page = Host.tab(tabs, R.id.radio_button4);
		// radio_button4 is "我的". The page has loaded once the following count is filled and the
		// refresh button is back.
		until(() -> !text(page.findViewById(R.id.selfinfo_guanzhu)).isEmpty()
				&& page.findViewById(R.id.titlebar_refresh).getVisibility() == View.VISIBLE);
		return page;
	}

	private static myInfo app() {
		// The application object is the app's myInfo, so tests can act as the phone's user
		// directly.
		return (myInfo) RuntimeEnvironment.getApplication();
	}

	/** Another user: registered and logged in over HTTP (setup only), then the app's client class. */
	private static myInfo other(String id) throws Exception {
		// Registers, then logs in. The trimmed login reply is the token that myInfoInit receives.
		post("register", id);
		myInfo o = new myInfo();
		o.myInfoInit(id, "", post("login", id));
		return o;
	}

	/**
	 * Sends a multipart form with username and the fixed password "pw" to /api/user/ followed by
	 * cmd, and returns the reply body trimmed.
	 */
	private static String post(String cmd, String id) throws Exception {
		MultipartEntity parts = new MultipartEntity();
		parts.addPart("username", new StringBody(id));
		parts.addPart("password", new StringBody("pw"));
		HttpPost p = new HttpPost(Host.server().url() + "/api/user/" + cmd);
		p.setEntity(parts);
		return EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity()).trim();
	}

	/** The phone's gallery: one 600x300 picture behind a content Uri, its file named in the DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself. pickFromGallery must set it
		 * before the pick arrives.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Every query, for any Uri, returns one row that names the file in the DATA column.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the same file read-only for any Uri.
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Nothing can be written: inserts return null, and deletes and updates touch 0 rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** The same picture, but its provider has no DATA column. */
	public static class NoPath extends Gallery {
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Has no DATA column and no rows. openFile is inherited, so the picture can still be
			// read, just not found by path.
			return new MatrixCursor(new String[] {"_display_name"});
		}
	}

	/** The icon row, then "from the gallery" in its popup: the chooser the app starts for a result. */
	private static Intent galleryChooser(Activity edit) {
		// Taps the icon row and then "from_exist" in its popup. The returned Intent is what the
		// screen asked for, so a later receiveResult matches that request.
		edit.findViewById(R.id.editor_updateIcon).performClick();
		popup().findViewById(R.id.from_exist).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		return pick;
	}

	/** The user picks the gallery's picture in that chooser. */
	private static void pickFromGallery(Activity edit, Intent pick) throws Exception {
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
		ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", pic);
		Gallery.path = pic.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
	}

	private static void popupEdit(Activity a, int row, String value) {
		// The name, intro and similar rows share one popup: fill username_edit, then press BtnOK.
		a.findViewById(row).performClick();
		View pop = popup();
		((TextView) pop.findViewById(R.id.username_edit)).setText(value);
		pop.findViewById(R.id.BtnOK).performClick();
	}

	private static View popup() {
		// The most recent popup window shown anywhere in the application.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The list's footer row (the list hands back header and footer views as they are). */
	private static View footer(ListView rows) {
		// The footer is the adapter's last position, and clicking the view returned for it acts as
		// tapping the footer.
		return rows.getAdapter().getView(rows.getCount() - 1, null, rows);
	}

	private static <T extends Activity> T open(View v) {
		v.performClick();
		// The returned screen is cast to whatever type the caller expects, and a wrong type fails
		// only where it is used.
		return Host.follow(2000);
	}

	private static Intent started(View v, Class<?> screen) {
		v.performClick();
		// Fails unless the click started the named screen within the wait.
		Intent next = Host.nextStarted(2000);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static String text(View v) {
		// Works only on TextViews, including the Buttons and EditTexts these screens use.
		return ((TextView) v).getText().toString();
	}

}
