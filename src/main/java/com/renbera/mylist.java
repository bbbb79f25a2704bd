/*
 * Shows the main message feed held in the application object's shared weiBoList. It loads cached
 * messages at start, refreshes from the top, and pages in more items from the list footer. Each
 * load runs on a background thread that fills or saves the shared list through myself and the
 * DataHelper. The thread then posts a Message whose what value tells a main-thread Handler whether
 * to keep or drop the footer, and that handler notifies the adapter. Taps on a row open user,
 * single-message or comment screens, handing the tapped item over through myself.wbi. The back key
 * asks for confirmation before saving a close time and finishing every registered activity.
 */
package com.renbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.mainPageSimpleAdapter;
import com.calvonia.R;
import com.database.DataHelper;
import com.dordevo.myInfo;
import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.utils.ConstantUtil;
import com.utils.NetCheck;
import com.utils.Version;
import com.view.PullToRefreshListView;

public class mylist extends Activity {

	/**
	 * Static handle to the live instance. It is set in onCreate, cleared in onDestroy, and used as
	 * the Context for feedback calls and the exit dialog's DataHelper.
	 */
	public static mylist ma;
	/**
	 * Menu item ids, used both when items are added in onCreateOptionsMenu and when
	 * onOptionsItemSelected switches on them.
	 */
	private static final int ABOUT = Menu.FIRST;
	private static final int CHANGE_NICKNAME = Menu.FIRST + 1;
	private static final int FEEDBACK = Menu.FIRST + 2;

	private mainPageSimpleAdapter adapter;
	private ProgressDialog pd;
	public myInfo myself;
	private PullToRefreshListView listView;
	private LinearLayout footer_loading;
	private TextView footer_more;
	View footerView;
	private Button titlebar_comment;
	private TextView titlebar_name;
	private LinearLayout titlebar_point;
	private ImageView titlebar_point_nor;
	private ImageView titlebar_fake_left;
	private Button titlebar_refresh;
	private ProgressBar titlebar_progress;
	private LinearLayout loading_on;
	ImageView titlebar_fake;
	private Button titlebar_post;
	/**
	 * Tracks whether footerView is attached, so repeated add or remove calls do nothing the second
	 * time.
	 */
	private boolean hasFooterview = false;
	/**
	 * Set while a load-more fetch is running and cleared only by that fetch's handler, so a second
	 * footer tap is ignored until the first finishes.
	 */
	private boolean isLoadingMore = false;
	DataHelper dh;

	private TextView rest_num;

	

	/**
	 * Order matters here. myself must be assigned before initControl, because the adapter and
	 * DataHelper read its list and userCache. Adapter listeners can only be set after initControl
	 * creates the adapter. initDataWhenPowerOn runs last because its handler uses loading_on,
	 * adapter and listView.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.update(this);
		setContentView(R.layout.mylist);
		ma = this;
		Log.v("mylist", "onCreate");

		// The application object holds the shared message list, the current post wbi, and the Am
		// registry that finishAll later closes.
		myself = (myInfo) this.getApplicationContext();
		myself.Am.addActivity(this);

		initControl();
		refreshContent rc = new refreshContent();
		listView.setOnRefreshListener(rc);

		UserImageClick UC = new UserImageClick();
		adapter.SetOnUserImageClickListener(UC);

		CommentClickListener CC = new CommentClickListener();
		adapter.SetCommentClickListener(CC);

		contentClick conc = new contentClick();
		adapter.SetContentClickListener(conc);
		addControlListener();
		addControlShow();
		initDataWhenPowerOn();
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.AlertDialog);
	}

	private void initControl() {
		// titlebar_progress,refresh,creatweibo
		titlebar_progress = (ProgressBar) findViewById(R.id.titlebar_progress);
		titlebar_refresh = (Button) findViewById(R.id.titlebar_refresh);
		titlebar_post = (Button) findViewById(R.id.titlebar_createWeibo);

		listView = (PullToRefreshListView) findViewById(R.id.list_view);

		// inflater为页尾构建视图
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// arg1,2分别为根布局，是否添加到根布局
		footerView = inflater.inflate(R.layout.listfooter, null, false);
		// The footer is attached here, before the handler in initDataWhenPowerOn calls setAdapter
		// on the list.
		addFooterview();

		// 显示屏大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The adapter wraps myself.weiBoList itself, so background threads change that list and
		// handlers only call notifyDataSetChanged.
		adapter = new mainPageSimpleAdapter(mylist.this,
				myself.weiBoList, // 数据来源
				R.layout.list_item, // ListItem的XML实现
				myself, dm, getResources());

		footer_loading = (LinearLayout) findViewById(R.id.footer_loading);
		footer_more = (TextView) findViewById(R.id.footer_more);
		titlebar_comment = (Button) findViewById(R.id.titlebar_back);
		titlebar_name = (TextView) findViewById(R.id.titlebar_name);
		loading_on = (LinearLayout) findViewById(R.id.loading_on);
		// dh is closed in finish, or in onDestroy when not finishing, and modifyName replaces it
		// with a fresh instance.
		dh = new DataHelper(this, myself.userCache);
		titlebar_point = (LinearLayout) findViewById(R.id.titlebar_point);
		titlebar_point_nor = (ImageView) findViewById(R.id.titlebar_point_nor);
		titlebar_fake_left = (ImageView) findViewById(R.id.titlebar_fake_left);
	}

	private void addControlShow() {
		titlebar_refresh.setVisibility(View.VISIBLE);
		titlebar_post.setVisibility(View.VISIBLE);
		footer_loading.setVisibility(View.GONE);
		titlebar_point_nor.setImageResource(R.drawable.app_name);
		titlebar_point_nor.setVisibility(View.VISIBLE);
		titlebar_fake_left.setVisibility(View.VISIBLE);
	}

	/**
	 * The footer tap loads older items, the refresh button reloads the newest, and the post button
	 * opens the feedback screen.
	 */
	private void addControlListener() {
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadLastItem();
			}
		});
		titlebar_refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRefreshData();

			}
		});
		titlebar_post.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				UMFeedbackService.openUmengFeedbackSDK(ma);
			}
		});
	}

	private void removeFooterview() {
		if (hasFooterview) {
			listView.removeFooterView(footerView);
			hasFooterview = false;
		}
	}

	private void addFooterview() {
		if (!hasFooterview) {
			listView.addFooterView(footerView);
			hasFooterview = true;
			// footer_loading is looked up again from the activity each time the footer is
			// attached.
			footer_loading = (LinearLayout) findViewById(R.id.footer_loading);
		}
	}

	/**
	 * result starts at 1, so when the cache already holds messages the footer stays and the
	 * network is skipped. Only an empty cache triggers a network fetch, and that fetch's return
	 * value decides the footer. The follow list is fetched on every start.
	 */
	private void initDataWhenPowerOn() {

		// Created on the main thread, so handleMessage runs there. This lets it touch views, while
		// the thread below only posts to it.
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				Log.v("refreshContent", "OVER");
				loading_on.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				// The adapter is set only once the first load ends, so until then the list stays
				// behind the loading_on view.
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);

				if (message.what == 0)
					removeFooterview();
				else
					addFooterview();

			}
		};

		new Thread() {
			public void run() {

				int result = 1;
				// The list is cleared first so that cached rows are not appended to whatever the
				// list already held.
				myself.weiBoList.clear();
				dh.InitDataWhenPowerOn(myself.weiBoList);
				myself.inflateTweetedMsgList(myself.weiBoList);
				if (myself.weiBoList.size() == 0) {
					result = myself.fetchWeiBoListByID("");
					dh.SaveMsgList(myself.weiBoList);
				}
				myself.fetchMyFollowList();
				// The handlers read only message.what; 0 removes the footer and any other value
				// adds it.
				Message message = handler.obtainMessage(result, "lala");
				handler.sendMessage(message);
			}
		}.start();
	}

	public void onResume() {
		Log.v("mylist", "onResume");
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onEvent(this, "mainlist" + Version.getVersion());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void loadLastItem() {
		// Network state is read once on the calling thread. When offline, result stays 1, the
		// footer remains, and the user can tap again.
		final boolean net = NetCheck.CheckNetAvailable(this);
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				Log.v("refreshContent", "OVER");
				adapter.notifyDataSetChanged();
				isLoadingMore = false;
				footer_loading.setVisibility(View.GONE);
				footer_more.setVisibility(View.VISIBLE);
				if (message.what == 0)
					removeFooterview();
				else
					addFooterview();
			}
		};

		// For example, two quick footer taps: the first sets the flag and starts a thread, and the
		// second sees true and returns without fetching.
		if (!isLoadingMore) {
			isLoadingMore = true;
			MobclickAgent
					.onEvent(this, "loading_more" + Version.getVersion());
			footer_loading.setVisibility(View.VISIBLE);
			footer_more.setVisibility(View.GONE);

			new Thread() {
				public void run() {
					int result = 1;

					if (net) {
						result = myself.fetchWeiBoListMore();
						myself.fetchMyFollowList();
						dh.SaveMsgList(myself.weiBoList);
					}
					Message message = handler.obtainMessage(result, "lala");
					handler.sendMessage(message);
				}
			}.start();

		}
	}

	/**
	 * The refresh button is swapped for the progress spinner until the handler swaps them back.
	 * result defaults to 0 here, so an offline refresh leaves the footer as it was.
	 */
	public void onRefreshData() {
		final boolean net = NetCheck.CheckNetAvailable(this);

		titlebar_refresh.setVisibility(View.GONE);
		titlebar_progress.setVisibility(View.VISIBLE);
		MobclickAgent.onEvent(this, "loading_new" + Version.getVersion());
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				Log.v("refreshContent", "OVER");
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				titlebar_refresh.setVisibility(View.VISIBLE);
				titlebar_progress.setVisibility(View.GONE);

				// A refresh can only add the footer back, never remove it, unlike the start and
				// load-more handlers.
				if (message.what == 1)
					addFooterview();
			}
		};

		new Thread() {
			public void run() {
				int result = 0;

				if (net) {
					result = myself.updateWeiboList();
					dh.SaveMsgList(myself.weiBoList);
				}
				Message message = handler.obtainMessage(result, "lala");
				handler.sendMessage(message);
			}
		}.start();
	}

	// 退出应用程序提示框
	protected void dialogForExit() {

		// Confirming saves the close time through a separate DataHelper that is closed at once,
		// starts the report service, and then finishes every activity registered with Am.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DataHelper dh = new DataHelper(mylist.ma,
								myself.userCache);
						dh.SaveCloseTime(System.currentTimeMillis());
						dh.Close();

						Intent reportService = new Intent(
								"com.rallevik.service.ReportService");
						// setPackage limits the action-based intent to this app's own package,
						// which newer platform versions require before startService accepts an
						// implicit intent.
						reportService.setPackage(getPackageName());
						startService(reportService);

						myInfo my = (myInfo) getApplicationContext(); // 获得myApp对象
						my.Am.finishAll();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	// 点击相应键时, 让退出程序提示框弹出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.v("functionTab", "onKeyDown");
		// Checking for repeat count 0 means holding the key opens only one dialog. Returning true
		// stops the default back handling from finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			dialogForExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		Log.v("", "$$$$$$$$$$$$$$$$onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);

		// Each item sits in its own group, with numeric and letter shortcuts.
		menu.add(0, ABOUT, 0, R.string.about).setShortcut('0', 'a');
		menu.add(1, CHANGE_NICKNAME, 0, R.string.modifyNickname).setShortcut(
				'1', 'm');
		menu.add(2, FEEDBACK, 0, R.string.feedback).setShortcut('2', 'f');
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		Log.v("", "+++++++++++++++++onPrepareOptionsMenu");
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.v("", "||||||||||||||||||||||onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	/**
	 * Unknown ids return false, so other menu handling can still process them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.v("", "%%%%%%%%%%%%%%%%%%onOptionsItemSelected");
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case ABOUT:
			Intent VersionShow = new Intent(getApplicationContext(),
					Versionshow.class);
			startActivity(VersionShow);
			return true;
		case CHANGE_NICKNAME:
			// The nickname popup is anchored to the title bar's point view.
			modifyName(this, titlebar_point);
			return true;
		case FEEDBACK:
			UMFeedbackService.openUmengFeedbackSDK(ma);
			return true;
		}

		return false;
	}

	/**
	 * This pairs with onDestroy, which closes dh only when the activity is not finishing, so each
	 * path closes it once.
	 */
	public void finish() {
		dh.Close();
		super.finish();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Destroyed without finish (a rotation): finish did not close dh.
		if (!isFinishing())
			dh.Close();
		// ma is cleared only if it still points here, so a newer instance that was already created
		// keeps its reference.
		if (ma == this) {
			ma = null;
		}
	}

	public class UserImageClick implements
			mainPageSimpleAdapter.OnUserImageClickListener {
		public void OnUserImageClick(int position) {

			Intent UserView = new Intent(getApplicationContext(),
					UserInfoView.class);
			// position indexes weiBoList directly, so the list must not change between drawing the
			// row and the tap.
			UserView.putExtra("ID", myself.weiBoList.get(position).getUserId());
			startActivity(UserView);

		}

	}

	public class contentClick implements mainPageSimpleAdapter.OnContentClickListener {
		public void OnContentClick(int position) {

			Intent SingleMsgView = new Intent(getApplicationContext(),
					SingleMsgView.class);
			// The tapped item is handed over through the shared myself.wbi rather than as an
			// intent extra.
			myself.wbi = myself.weiBoList.get(position);
			startActivity(SingleMsgView);
		}
	}

	public class CommentClickListener implements
			mainPageSimpleAdapter.OnCommentClickListener {
		public void OnCommentClick(int position) {
			Intent PostArticle = new Intent(getApplicationContext(),
					PostArticle.class);
			// PostArticle comments on myself.wbi, so it is set to the tapped post first.
			myself.wbi = myself.weiBoList.get(position);
			startActivity(PostArticle);

		}

	}

	public class loadContent implements PullToRefreshListView.OnLoadDataListener {

		@Override
		public void onLoad() {
			Log.v("loadData", "start");
			// loadLastItem only starts the background fetch, so onLoadDataComplete runs as soon as
			// the request is launched.
			loadLastItem();
			listView.onLoadDataComplete();
		}

	}

	public class refreshContent implements
			PullToRefreshListView.OnRefreshListener {

		/**
		 * The pull gesture and the title bar button share onRefreshData, whose handler calls
		 * onRefreshComplete to end the pull state.
		 */
		@Override
		public void onRefresh() {
			onRefreshData();
		}

	}

	/**
	 * Dismisses the progress dialog pd when any message arrives.
	 */
	private Handler PostCommentHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			pd.dismiss();

		}
	};

	// Modify Nickname:
	private void processPostingNickname(final String text) {
		// Network state is read before the thread starts. When offline, the thread only dismisses
		// the dialog, and the name is not changed.
		final boolean net = NetCheck.CheckNetAvailable(this);
		// The text is not trimmed, so a name of spaces passes this check.
		if (text.equals("")) {
			Toast.makeText(getApplicationContext(), "不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {
			pd = ProgressDialog.show(this, "请等待", "发送中…");
			new Thread() {
				public void run() {

					// The steps run in order: set the name locally, push it to the server,
					// re-fetch the user's info, then store myself through dh.
					if (net) {
						myself.setUserName(text);
						myself.UpdateMyInfo();
						myself.fetchUserInfo(myself);
						myself.storeMyself(dh);
					}
					pd.dismiss();
				}
			}.start();
		}
	}

	public void modifyName(Context context, View parent) {

		// With no network the popup never opens and nothing tells the user.
		if (!NetCheck.CheckNetAvailable(this)) {
			return;
		}

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// arg1,2分别为根布局，是否添加到根布局
		final View dialogView = layoutInflater.inflate(
				R.layout.pop_user_name_edit, null, false);

		// The last argument makes the popup focusable, so the EditText inside can take keyboard
		// input.
		final PopupWindow pw = new PopupWindow(dialogView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		pw.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.pop_box_bg));

		final EditText edtUsername = (EditText) dialogView
				.findViewById(R.id.username_edit);

		final TextView rest_num = (TextView) dialogView
				.findViewById(R.id.rest_num);
		// The watcher is attached before setText, so setting the initial name also runs the
		// counter.
		SetTextEditWatcher(edtUsername, rest_num);

		edtUsername.setText(myself.getUserName());
		// Remaining characters are NICKNAME_MAX_TEXT minus the current length. With a limit of 10
		// and a 3-character name, this shows 7.
		rest_num.setText(context.getString(R.string.restInput)
				+ (ConstantUtil.NICKNAME_MAX_TEXT - edtUsername.getText()
						.length()) + context.getString(R.string.character));
		// Places the cursor after the current name.
		edtUsername.setSelection(myself.getUserName().length());
		// dh is closed and reopened on the same cache before the popup shows.
		// processPostingNickname later stores through this new instance.
		dh.Close();
		dh = new DataHelper(this, myself.userCache);

		Button btnOK = (Button) dialogView.findViewById(R.id.BtnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processPostingNickname(edtUsername.getText().toString());
				pw.dismiss();
			}
		});

		Button btnCancel = (Button) dialogView.findViewById(R.id.BtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});

		// Drops the popup from the top edge, placed 35 pixels below the status bar.
		pw.showAtLocation(parent, Gravity.TOP, 0, getStatusBarHeight() + 35);

	}

	/**
	 * The count goes negative once the text is longer than NICKNAME_MAX_TEXT; nothing here caps
	 * the input.
	 */
	private void CountInputNum(CharSequence s, TextView MsgInputHint) {
		int length = s.length();
		MsgInputHint.setText(getString(R.string.restInput)
				+ (ConstantUtil.NICKNAME_MAX_TEXT - length)
				+ getString(R.string.character));

	}

	private void SetTextEditWatcher(final EditText MsgInputBox,
			final TextView MsgInputHint) {
		// temp keeps the reference passed to beforeTextChanged, which for an EditText is its live
		// Editable. By the time afterTextChanged runs, its length is already the new length.
		MsgInputBox.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;
			private boolean isEdit = true;

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				temp = s;
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.v("SetTextEditWatcher onTextChanged", s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = MsgInputBox.getSelectionStart();
				selectionEnd = MsgInputBox.getSelectionEnd();
				CountInputNum(temp, MsgInputHint);

			}
		});
	}

	// 获取通知栏高度

	private int getStatusBarHeight() {
		// Uses the top of the visible display frame as the status bar height; this is 0 if the
		// window has not been laid out yet.
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		return statusBarHeight;
	}

}
