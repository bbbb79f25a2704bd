/*
 * Runs the retweet screen: onCreate takes the shared wbi, uses its id as the message to retweet,
 * and when that message is itself a retweet prefills the box with a quoted chain. initControl must
 * follow that step because it writes originText into the box. The send tap shows a progress
 * dialog, calls retweetMessage on a worker thread, and PostHandler on the main thread dismisses
 * the dialog and closes the screen.
 */
package com.renbera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvonia.R;
import com.dordevo.WeiBoInfo;
import com.dordevo.myInfo;

/**
 * 转发微博界面
 */
public class RetweetMsg extends Activity {

	// 微博帖子显示控件
	private ImageView weiboUpdater_title_back;
	private TextView weiboUpdater_title_name;
	private TextView weiboUpdater_title_send;
	private EditText weiboUpdater_edit;
	private TextView weiboUpdater_del_num;

	private WeiBoInfo wbi;

	// myInfo
	public myInfo myself;

	private ProgressDialog pd;
	/**
	 * Set to wbi.getId() in both branches of onCreate, so the retweet always targets the message
	 * shown.
	 */
	private String retweetedMsgID = null;
	/**
	 * Stays null for an original message, and setText(null) leaves the box empty.
	 */
	private String originText = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.post_article);

		myself = (myInfo) getApplicationContext();
		myself.Am.addActivity(this);

		// 微博帖子正文等显示内容
		wbi = myself.wbi;
		// A non-null tweetedMsg marks wbi as a retweet of another message.
		if(wbi.tweetedMsg == null){
			//原创微博
			retweetedMsgID = wbi.getId();
			originText = null;
		}else{
			//转发微博
			retweetedMsgID = wbi.getId();
			// The prefill is "//@" + name + ":" + text, and an empty user name falls back to
			// getUserID(). For example, name "a" and text "hi" give "//@a:hi".
			StringBuilder sb = new StringBuilder();
			originText = sb.append("//@")
			.append(wbi.user.getUserName().equals("") ? wbi.user.getUserID()
					: wbi.user.getUserName()).append(":").append(wbi.getText())
					.toString();
		}
		
		// addcontrol setup
		initControl();
		addControlShow();
		addControlListener();
	}

	private void initControl() {
		// 控件初始化和绑定
		// 标题栏按钮初始化
		weiboUpdater_title_back = (ImageView) findViewById(R.id.weiboUpdater_title_back);
		weiboUpdater_title_name = (TextView) findViewById(R.id.weiboUpdater_title_name);
		weiboUpdater_title_send = (TextView) findViewById(R.id.weiboUpdater_title_send);

		weiboUpdater_edit = (EditText) findViewById(R.id.weiboUpdater_edit);
		// Relies on onCreate having built originText before initControl runs.
		weiboUpdater_edit.setText(originText);
		weiboUpdater_del_num = (TextView) findViewById(R.id.weiboUpdater_del_num);
	}

	private void addControlShow() {
		//转发
		weiboUpdater_title_name.setText(R.string.redirect);
	}

	private void addControlListener() {
		weiboUpdater_title_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		weiboUpdater_title_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processPosting(weiboUpdater_edit.getText().toString());
			}
		});
	}
	
	private void processPosting(final String text)
	{
		pd = ProgressDialog.show(this, "请等待", "发送中…");
		new Thread() {
			public void run() {
				PostRetweetMsg(text, retweetedMsgID);
				// Sends what=1 whatever retweetMessage returned, so the screen closes after any
				// outcome.
				PostHandler.sendEmptyMessage(1);
			}
		}.start();
	}

	//转发结果返回
	private Handler PostHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			pd.dismiss();
			finish();
	    }
	};
	
	private boolean PostRetweetMsg(String text, String retweetID){
		// Logs the target id; the returned flag is not read by processPosting.
		Log.v("PostRetweetMsg msgid", retweetID);
		return myself.retweetMessage(text, retweetID);
	}
	
}
