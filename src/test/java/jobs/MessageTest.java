/*
 * Robolectric tests that drive the single-message screen, the comment list, the comment form and
 * the retweet form as a user taps through them, against the server that Host.server() sets up.
 * Each test first has b post and comment through the app's own client classes. openFirstRow then
 * starts the phone, follows b and taps the first home row, so the detail screen shows b's newest
 * message. The assertions read back what the screens show through shown and commentsShown, and
 * then check the server or the app's DataHelper store. A form that returns a result must finish
 * before result() hands that result to the screen that started it.
 */
package jobs;

import static host.Host.until;
import static jobs.TimelineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvonia.R;
import com.database.DataHelper;
import com.dordevo.User;
import com.dordevo.WeiBoInfo;
import com.dordevo.myInfo;
import com.renbera.CommentList;
import com.renbera.PostArticle;
import com.renbera.RetweetMsg;
import com.renbera.SingleMsgView;
import com.renbera.UserInfoView;
import com.renbera.mylist;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * The second user whose messages the phone reads. setUp sets it before each test, under the
	 * display name "小明" that the name assertions expect.
	 */
	myInfo b;
	/**
	 * The home tab screen. It stays null until openFirstRow runs, so retweet calls openFirstRow
	 * before it refreshes this tab.
	 */
	mylist home;

	@Before
	public void setUp() throws Exception {
		Host.server();
		// b is created after Host.server(), because other registers b against that server.
		b = other("小明");
	}

	/** b's newest message, as b's own page lists it. */
	WeiBoInfo newest() {
		// A new User built from b's id and filled from the server, so the result never comes from
		// the phone's own cache.
		User u = new User(b.userID);
		u.fetchWeiBoListByID(b);
		// Index 0 is the newest message, so right after b.retweetMessage this returns the retweet
		// and not the original. It throws if b has posted nothing, which is why every caller posts
		// first.
		return u.myWeiBoList.get(0);
	}

	/**
	 * Posts the comments "c1" to "c" + n as b, in that order, so the newest is "c" + n. With n =
	 * 6, oneMessage expects "c6" at the top; with n = 12, commentList expects "c1" as the last of
	 * 12 rows.
	 */
	void comments(WeiBoInfo m, int n) {
		for (int i = 1; i <= n; i++)
			m.postComment("c" + i, b.userID, b.getToken());
	}

	/** Starts the phone, follows b, and opens the first row of the home timeline. */
	SingleMsgView openFirstRow() throws Exception {
		// radio_button0 is the home tab, and home keeps that screen for later refreshes.
		home = tab(startFollowing(b), R.id.radio_button0);
		ListView list = (ListView) home.findViewById(R.id.list_view);
		// The list has no adapter until the timeline loads, and tapping row 0 before that would
		// fail.
		until(() -> list.getAdapter() != null);
		// The tap goes to weibo_content inside the row. Host.follow then returns the screen this
		// click started.
		row(list, 0).findViewById(R.id.weibo_content).performClick();
		return Host.follow(1000);
	}

	/**
	 * Searches the whole window's decor view, so views outside the content layout, such as the
	 * title bar, are found as well.
	 */
	static String shown(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The comment texts as the screen shows them, top down. */
	static List<String> commentsShown(View v) {
		List<String> l = new ArrayList<String>();
		// A depth-first walk that collects every user_text_content view in layout order, so index
		// 0 is the topmost comment. The list is empty until comments load.
		if (v.getId() == R.id.user_text_content)
			l.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				l.addAll(commentsShown(((ViewGroup) v).getChildAt(i)));
		return l;
	}

	static Intent started(View button, Class<?> screen) {
		button.performClick();
		// Fails unless the click started a screen within the wait. The Intent is returned so
		// callers can check its extras.
		Intent i = Host.nextStarted(500);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Hands a finished screen's result back to the screen that started it, as the phone does. */
	static void result(Activity from, Activity to) {
		// The result is read only after from is finishing. Passing from.getIntent() lets
		// Robolectric match the result to the request that `to` made.
		until(from::isFinishing);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	// ---- One message ----

	@Test
	public void oneMessage() throws Exception {
		// A message with a picture, so detail_pic must be visible.
		b.postMessage("一条消息", picture());
		WeiBoInfo m = newest();
		comments(m, 6);
		SingleMsgView one = openFirstRow();
		assertEquals("一条消息\n", shown(one, R.id.detail_content));
		assertEquals("小明", shown(one, R.id.detail_name));
		// "0分钟前" holds because the message was posted moments earlier.
		assertEquals("0分钟前", shown(one, R.id.detail_time));
		assertEquals("6", shown(one, R.id.detail_comment_bt));
		assertEquals(View.VISIBLE, one.findViewById(R.id.detail_pic).getVisibility());
		View page = one.findViewById(R.id.detail_linearlayout);
		// The detail page loads the newest five of the six comments first and adds a footer for
		// the rest.
		until(() -> commentsShown(page).size() == 5);
		assertEquals("c6", commentsShown(page).get(0));
		((View) one.findViewById(R.id.footer_more).getParent()).performClick();
		// Once the sixth comment is loaded there is nothing left to page, so the footer view is
		// removed and findViewById returns null.
		until(() -> commentsShown(page).size() == 6);
		assertNull(one.findViewById(R.id.footer_more));
		// This comment is posted behind the screen's back, so it appears only after the title bar
		// refresh. It then sits on top, and the count goes from 6 to 7.
		m.postComment("新评论", b.userID, b.getToken());
		one.findViewById(R.id.titlebar_refresh).performClick();
		until(() -> commentsShown(page).size() == 7);
		assertEquals("新评论", commentsShown(page).get(0));
		assertEquals("7", shown(one, R.id.detail_comment_bt));
		ArrayList<WeiBoInfo> saved = new ArrayList<WeiBoInfo>();
		// The refreshed count of 7 also reaches the local store under me().userCache. saved.get(0)
		// is this message, the only one on the home timeline.
		new DataHelper(one, me().userCache).GetMsgList(saved);
		assertEquals(7, saved.get(0).getCommentCount());
	}

	/** Send with no nickname yet: the name popup first (cancelled or empty: send again), then the comment. */
	@Test
	public void inlineCommentAsksNicknameFirst() throws Exception {
		b.postMessage("求评论");
		WeiBoInfo m = newest();
		SingleMsgView one = openFirstRow();
		((EditText) one.findViewById(R.id.comment_edit)).setText("沙发");
		one.findViewById(R.id.send_button).performClick();
		// Host.run gives the name popup time to appear before the test looks it up.
		Host.run(50);
		shadowOf(me()).getLatestPopupWindow().getContentView().findViewById(R.id.BtnCancel).performClick();
		one.findViewById(R.id.send_button).performClick();
		Host.run(50);
		shadowOf(me()).getLatestPopupWindow().dismiss();	// back, or a touch outside
		one.findViewById(R.id.send_button).performClick();
		// An empty name is refused with a toast, and the comment is not sent.
		rename(one, "");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		one.findViewById(R.id.send_button).performClick();
		// With a valid name the pending "沙发" is sent without another tap, so exactly one comment
		// shows.
		rename(one, "阿狗");
		View page = one.findViewById(R.id.detail_linearlayout);
		until(() -> commentsShown(page).size() == 1);
		assertEquals("阿狗", shown(one, R.id.titlebar_name));
		assertEquals("", shown(one, R.id.comment_edit));
		// Reads the comment back from the server to check that it carries the new nickname.
		m.fetchCommentInfo(b);
		assertEquals("阿狗", m.cmtList.get(0).nickname);
		assertEquals("沙发", m.cmtList.get(0).CmtText);
		one.findViewById(R.id.send_button).performClick();
		// An empty edit box sends nothing and only shows a toast.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// a failed post keeps the text for another try
		String token = me().getToken();
		me().setToken("过期");
		((EditText) one.findViewById(R.id.comment_edit)).setText("再来");
		one.findViewById(R.id.send_button).performClick();
		until(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
		// Waits past the dialog, so a late clearing of the edit box would still be caught.
		Host.run(300);
		assertEquals("再来", shown(one, R.id.comment_edit));
		me().setToken(token);
		one.findViewById(R.id.send_button).performClick();
		// With the token restored, the same text posts, the list grows to 2 and the box clears.
		until(() -> commentsShown(page).size() == 2);
		assertEquals("", shown(one, R.id.comment_edit));
	}

	/** Share, the buttons to the other screens, the original's buttons, the author. */
	@Test
	public void messageButtons() throws Exception {
		b.postMessage("原文");
		WeiBoInfo original = newest();
		// Because of the retweet, newest() and the first home row are the retweet, and the
		// original shows as its sub content.
		b.retweetMessage("转发语", original.getId());
		WeiBoInfo retweet = newest();
		SingleMsgView one = openFirstRow();
		assertEquals("原文", shown(one, R.id.detail_subContent));
		one.findViewById(R.id.msg_share_bt).performClick();
		// Share starts a chooser that wraps the real send Intent, whose text is the retweet's
		// words followed by "......".
		Intent chooser = Host.nextStarted(500);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("转发语......"));
		started(one.findViewById(R.id.detail_comment_bt), CommentList.class);
		// The screen records the chosen message in me().wbi before it starts the next screen. The
		// started screens are never opened; only their Intents are checked.
		assertEquals(retweet.getId(), me().wbi.getId());
		started(one.findViewById(R.id.detail_redirect), RetweetMsg.class);
		Intent post = started(one.findViewById(R.id.detail_comment), PostArticle.class);
		// The "where" extra tells the form which screen started it.
		assertEquals("singlemsgview", post.getStringExtra("where"));
		started(one.findViewById(R.id.detail_subRedirect), RetweetMsg.class);
		// The sub buttons act on the original and the main buttons on the retweet, and wbi
		// switches with each tap.
		assertEquals(original.getId(), me().wbi.getId());
		started(one.findViewById(R.id.detail_redirect_bt), RetweetMsg.class);
		assertEquals(retweet.getId(), me().wbi.getId());
		// Cleared so that the next check proves detail_subComent sets wbi, not a value left over
		// from earlier.
		me().wbi = null;
		started(one.findViewById(R.id.detail_subComent), CommentList.class);
		assertEquals(original.getId(), me().wbi.getId());
		Intent author = started(one.findViewById(R.id.detail_userinfo), UserInfoView.class);
		assertEquals(b.userID, author.getStringExtra("ID"));
	}

	// ---- The comment list ----

	@Test
	public void commentList() throws Exception {
		b.postMessage("很多评论");
		WeiBoInfo m = newest();
		comments(m, 12);
		SingleMsgView one = openFirstRow();
		// Waits for the detail page's first five comments before it opens the full list.
		until(() -> commentsShown(one.findViewById(R.id.detail_linearlayout)).size() == 5);
		// Host.open turns the started Intent into a live CommentList.
		CommentList cl = Host.open(started(one.findViewById(R.id.detail_comment_bt), CommentList.class));
		ListView lv = (ListView) cl.findViewById(R.id.list_view);
		// The first page holds 10 of the 12 comments, with one footer for more.
		until(() -> rows(lv) == 10);
		assertEquals(1, lv.getFooterViewsCount());
		((View) cl.findViewById(R.id.footer_more).getParent()).performClick();
		((View) cl.findViewById(R.id.footer_more).getParent()).performClick();
		TimelineTest.pull(lv);	// while the pages load: one after the other
		until(() -> lv.getFooterViewsCount() == 0);
		// Extra time lets any late page arrive, so a page loaded twice would show as more than 12
		// rows.
		Host.run(300);
		assertEquals(12, rows(lv));
		// Row 11, the last one, holds "c1", the oldest comment.
		assertEquals("c1", text(row(lv, 11), R.id.user_text_content));
		m.postComment("最新", b.userID, b.getToken());
		TimelineTest.pull(lv);
		until(() -> rows(lv) == 13);
		assertEquals("最新", text(row(lv, 0), R.id.user_text_content));
		assertEquals("小明", text(row(lv, 0), R.id.user_name));
		// title button: no nickname yet, so the name popup, then the comment form
		cl.findViewById(R.id.titlebar_home).performClick();
		rename(cl, "阿鸭");
		PostArticle form = Host.follow(1000);
		((EditText) form.findViewById(R.id.weiboUpdater_edit)).setText("好");
		form.findViewById(R.id.weiboUpdater_title_send).performClick();
		// The form's result must reach the list for it to reload to 14 rows with my comment on
		// top.
		result(form, cl);
		until(() -> rows(lv) == 14);
		assertEquals("好", text(row(lv, 0), R.id.user_text_content));
		assertEquals("阿鸭", text(row(lv, 0), R.id.user_name));
		// Tapping the name in a row opens that author's profile, here my own.
		Intent author = started(row(lv, 0).findViewById(R.id.user_name), UserInfoView.class);
		assertEquals(me().userID, author.getStringExtra("ID"));
	}

	// ---- Posting a comment ----

	@Test
	public void postComment() throws Exception {
		b.postMessage("评论我");
		SingleMsgView one = openFirstRow();
		PostArticle form = Host.open(started(one.findViewById(R.id.detail_comment), PostArticle.class));
		View send = form.findViewById(R.id.weiboUpdater_title_send);
		send.performClick();
		// An empty send shows this ProgressDialog message and leaves the form open.
		ProgressDialog notice = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
		assertEquals("内容不能为空", shadowOf(notice).getMessage());
		until(() -> !notice.isShowing());
		assertFalse(form.isFinishing());
		EditText edit = (EditText) form.findViewById(R.id.weiboUpdater_edit);
		// Types 120 copies of '字'. The edit box keeps only 100 of them, as the next assertion
		// shows.
		edit.setText(new String(new char[120]).replace('\0', '字'));
		assertEquals(100, edit.getText().length());
		String token = me().getToken();
		me().setToken("过期");	// a failed send keeps the form and its text
		send.performClick();
		until(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
		assertFalse(form.isFinishing());
		assertEquals(100, edit.getText().length());
		me().setToken(token);
		// With a good token the send succeeds. The form finishes with POST_COMMENT_RESULT_CODE,
		// and result() hands that code to the detail screen.
		send.performClick();
		result(form, one);
		assertEquals(SingleMsgView.POST_COMMENT_RESULT_CODE, shadowOf(form).getResultCode());
		until(() -> shown(one, R.id.detail_comment_bt).equals("1"));
		until(() -> commentsShown(one.findViewById(R.id.detail_linearlayout)).size() == 1);
		// The detail screen shows the 100-character text as its only comment.
		assertEquals(edit.getText().toString(), commentsShown(one.findViewById(R.id.detail_linearlayout)).get(0));
	}

	// ---- Retweeting ----

	@Test
	public void retweet() throws Exception {
		b.postMessage("原文");
		WeiBoInfo original = newest();
		b.retweetMessage("转了", original.getId());
		SingleMsgView one = openFirstRow();
		RetweetMsg form = Host.open(started(one.findViewById(R.id.detail_redirect), RetweetMsg.class));
		// The form is prefilled with "//@", the author's name, ":" and the retweet's own text.
		assertEquals("//@小明:转了", shown(form, R.id.weiboUpdater_edit));
		form.findViewById(R.id.weiboUpdater_title_send).performClick();
		until(form::isFinishing);
		View refresh = home.findViewById(R.id.titlebar_refresh);
		refresh.performClick();
		ListView list = (ListView) home.findViewById(R.id.list_view);
		// Waits for the refresh button to show again and for three rows: my new retweet, b's
		// retweet and b's original.
		until(() -> refresh.isShown() && rows(list) == 3);
		View r = row(list, 0);
		assertEquals("//@小明:转了\n", text(r, R.id.weibo_item_content));
		assertEquals(View.VISIBLE, r.findViewById(R.id.weibo_item_sub).getVisibility());
		assertEquals("原文", text(r, R.id.weibo_item_subContent));
		assertEquals(original.getId(), me().weiBoList.get(0).tweetedMsgID);
		original.updateMyInfoFromServer(b.userID, b.getToken());
		// The original is counted twice: once for b's retweet and once for mine.
		assertEquals(2, original.tweetedCount);
		// the original itself: nothing to prefill
		form = Host.open(started(one.findViewById(R.id.detail_subRedirect), RetweetMsg.class));
		assertEquals("", shown(form, R.id.weiboUpdater_edit));
	}

	// ---- The nickname from the title bars ----

	@Test
	public void changeNicknameFromTitleBars() throws Exception {
		b.postMessage("改名");
		SingleMsgView one = openFirstRow();
		// Tapping the title name opens the same rename popup that sending a comment uses.
		View title = one.findViewById(R.id.titlebar_name);
		title.performClick();
		rename(one, "");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		title.performClick();
		rename(one, "老王");
		until(() -> shown(one, R.id.titlebar_name).equals("老王"));
		// The CommentList title shows the name that was just set.
		CommentList cl = Host.open(started(one.findViewById(R.id.detail_comment_bt), CommentList.class));
		assertEquals("老王", shown(cl, R.id.titlebar_name));
		cl.findViewById(R.id.titlebar_name).performClick();
		rename(cl, "老李");
		assertEquals("老李", shown(cl, R.id.titlebar_name));
		// The rename made on CommentList reaches both the server record and the local DataHelper
		// row.
		User onServer = new User(me().userID);
		onServer.fetchUserInfo(me());
		assertEquals("老李", onServer.getUserName());
		assertEquals("老李", new DataHelper(cl, me().userCache).GetMyinfo(me().userID).username);
	}
}
