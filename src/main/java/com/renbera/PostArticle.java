/*
 * Runs a single-box screen that posts either a comment on the shared wbi or a feedback message,
 * chosen by the "where" extra. onCreate maps that extra to wherefrom, then initControl,
 * addControlShow and addControlListener run in that order because the later two use the views the
 * first finds. A send tap goes to processPostingComment, which does the network call on a worker
 * thread and reports through PostCommentHandler on the main thread, where a success sets a result
 * for the caller and closes the screen.
 */
package com.renbera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvonia.R;
import com.dordevo.WeiBoInfo;
import com.dordevo.myInfo;
import com.mobclick.android.MobclickAgent;

/**
 * 消息发布（回复） 单栏界面
 */
public class PostArticle extends Activity {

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
	private boolean postClicked = false;
	
	/**
	 * Stays 0 with no extras or an unmatched value; cmtlist gives 1, singlemsgview 2 and feedback
	 * 3.
	 */
	private int wherefrom = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.post_article);

		myself = (myInfo) getApplicationContext();
		myself.Am.addActivity(this);

		// 微博帖子正文等显示内容
		wbi = myself.wbi;
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			if(bundle.getString("where").equals("cmtlist")){
				wherefrom = 1;
			}else if(bundle.getString("where").equals("singlemsgview")){
				wherefrom = 2;
			}else if(bundle.getString("where").equals("feedback")){
				wherefrom = 3;
			}
		}
		
		//对事件处理标志位初始化
		postClicked = false;
		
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
		weiboUpdater_del_num = (TextView) findViewById(R.id.weiboUpdater_del_num);
	}

	private void addControlShow() {
		if(wherefrom == 3){
			//反馈
			weiboUpdater_title_name.setText(R.string.feedback);
			weiboUpdater_edit.setHint(R.string.feedback_hint);
			weiboUpdater_title_send.setText(R.string.post);
		}else{
			//评论
			weiboUpdater_title_name.setText(R.string.comment);
		}
		// Caps the box at 100 characters in every mode.
		weiboUpdater_edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
	}

	private void addControlListener() {
		weiboUpdater_title_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		weiboUpdater_title_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// postClicked blocks repeat taps while a post is pending. It is cleared on the
				// empty-text path and after a failed send; after a sent one the screen closes.
				if(postClicked == false)
				{
					postClicked = true;
					processPostingComment(weiboUpdater_edit.getText().toString());
				}
			}
		});
	}
	
	private void processPostingComment(final String text)
	{
		if(text.equals(""))
		{
			// Empty text is never sent: the notice shows for 1500 ms, then what=0 unlocks the send
			// button.
			pd = ProgressDialog.show(this, "", "内容不能为空");
			new Thread() {
				public void run() {
					try {
						sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					PostCommentHandler.sendEmptyMessage(0);
				}
			}.start();
		}
		else
		{
			pd = ProgressDialog.show(this, "请等待", "发送中…");
			new Thread() {
				public void run() {
					// Mode 3 sends the text as a new message; every other mode comments on wbi as
					// the current user.
					// A failed send posts what=0, so the text stays for another try.
					boolean posted;
					if(wherefrom == 3) posted = PostFeedback(text);
					else posted = PostComment(text);
					PostCommentHandler.sendEmptyMessage(posted ? 1 : 0);
				}
			}.start();
		}
	}

	//post comment 消息结果返回
	private Handler PostCommentHandler = new Handler()
	{
		// Created as a field on the main thread, so it can dismiss pd and finish the activity.
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			pd.dismiss();
			// what=1 means a send went through. Result codes 1 and 2 tell CommentList or
			// SingleMsgView to refresh.
			if(msg.what == 1){
				// Modes 0 and 3 finish without setting any result.
				if(wherefrom == 1){
					//评论成功后，设置以刷新CommentList
					//返回评论结果到本页面的上一个页面CommentList中
					Intent aintent = new Intent(getApplicationContext(),CommentList.class);
					PostArticle.this.setResult(CommentList.POST_COMMENT_RESULT_CODE, aintent);
				}else if(wherefrom == 2){
					Intent aintent = new Intent(getApplicationContext(),SingleMsgView.class);
					PostArticle.this.setResult(SingleMsgView.POST_COMMENT_RESULT_CODE, aintent);
				}
		    	finish();
			}else{
				//内容为空或发送失败时允许再次发送
				postClicked = false;
			}
	    }
	};
	
	private boolean PostComment(String text){
		// Comments as the signed-in user with myself.userID and the token from getToken(),
		// returning the call's success flag.
		return wbi.postComment(text, myself.userID, myself.getToken());
	}
	
	private boolean PostFeedback(String text){
		// Feedback goes out as an ordinary new message from the current user.
		return myself.postMessage(text);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so MobclickAgent sees each visible period of this
		// screen.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
