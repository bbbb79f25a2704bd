/*
 * Shows the signed-in user's profile: name, avatar, gender icon, login name and following, message
 * and follower counts, all read from the application object cast to myInfo. onCreate registers the
 * screen with that object's Am, binds the views, starts a refresh and then attaches click handlers
 * that open the edit screen, the follow lists, the user's messages and the photo screen. Each
 * refresh fetches data on a background thread and posts to a Handler on the UI thread, which fills
 * the views and swaps the progress bar back to the refresh button. Back asks before closing every
 * activity registered with Am.
 */
package com.renbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralafen.AsyncImageLoader;
import com.calvonia.R;
import com.dordevo.myInfo;

public class myPage extends Activity {
	/**
	 * The application-wide myInfo object, shared with other screens; counts and userID are read
	 * straight from its fields.
	 */
	private myInfo myself;
	private TextView selfinfo_userName;
	private ImageView selfinfo_userIcon;
	private ImageView selfinfo_userGender;
	private Button selfinfo_editInfo;
	private TextView selfinfo_address;
	private TextView selfinfo_loginName;
	private TextView selfinfo_guanzhu;
	private TextView selfinfo_weibo;
	private TextView selfinfo_fans;
	private TextView selfinfo_topic;
	private LinearLayout selfinfo_attentionLayout;
	private LinearLayout selfinfo_weiboLayout;
	private LinearLayout selfinfo_fansLayout;
	private LinearLayout selfinfo_topicLayout;
	
	private Button takePhoto;
	private ProgressBar titlebar_progress;
	private Button titlebar_refresh;
	private Button titlebar_post;
	
	private AsyncImageLoader asyncImageLoader;
	public static myPage mP;	//外部静态调用

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);					//关闭title，即不显示应用
		setContentView(R.layout.selfinfo);


		// The cast assumes the application context is a myInfo; any other type throws
		// ClassCastException here.
		myself = (myInfo)getApplicationContext();
		myself.Am.addActivity(this);					//用Activity管理器，增加当前的Activity，后面通过类调用销毁所有的Activity
		// This fetch runs on the UI thread; RefreshContent repeats it on a background thread.
		myself.fetchMyInfo();
		asyncImageLoader = new AsyncImageLoader(myself);
		// Other classes can reach this running screen through mP, which points at the newest
		// instance created until it is destroyed.
		mP = this;
		// initControl must come before RefreshContent and addContorlListener, since both use the
		// view fields and would hit null otherwise.
		initControl();
		RefreshContent();
		addContorlListener();
	}
	private void initControl(){		
		selfinfo_userName = (TextView)findViewById(R.id.selfinfo_userName);
		selfinfo_userIcon = (ImageView)findViewById(R.id.selfinfo_userIcon);
		selfinfo_userGender = (ImageView)findViewById(R.id.selfinfo_userGender);
		selfinfo_editInfo = (Button)findViewById(R.id.selfinfo_editInfo);		
		selfinfo_address = (TextView)findViewById(R.id.selfinfo_address);
		selfinfo_loginName = (TextView)findViewById(R.id.selfinfo_loginName);
		selfinfo_guanzhu = (TextView)findViewById(R.id.selfinfo_guanzhu);			
		selfinfo_weibo = (TextView)findViewById(R.id.selfinfo_weibo);			
		selfinfo_fans = (TextView)findViewById(R.id.selfinfo_fans);			
		selfinfo_topic = (TextView)findViewById(R.id.selfinfo_topic);			
		
		selfinfo_attentionLayout = (LinearLayout)findViewById(R.id.selfinfo_attentionLayout);
		selfinfo_weiboLayout = (LinearLayout)findViewById(R.id.selfinfo_weiboLayout);
		selfinfo_fansLayout = (LinearLayout)findViewById(R.id.selfinfo_fansLayout);
		selfinfo_topicLayout = (LinearLayout)findViewById(R.id.selfinfo_topicLayout);
		
		titlebar_progress = (ProgressBar)findViewById(R.id.titlebar_progress);
		titlebar_refresh = (Button)findViewById(R.id.titlebar_refresh);
		titlebar_post = (Button)findViewById(R.id.titlebar_createWeibo);
	}
	
	/**
	 * Copies the current values of myself into the views; it touches views, so it is only called
	 * from the Handler on the UI thread.
	 */
	private void addControlShow(){
		selfinfo_userName.setText(myself.getUserName());
		asyncImageLoader.setImageViewResource(selfinfo_userIcon, myself.getUserIcon());		
		// getMale true picks the male icon, anything else the female one.
		selfinfo_userGender.setBackgroundResource(myself.getMale() ? R.drawable.icon_male : R.drawable.icon_female);
		selfinfo_loginName.setText(myself.getUserID());
		// Concatenating with an empty string passes text, e.g. 12 becomes "12"; setText with a
		// bare int would look it up as a string resource id.
		selfinfo_guanzhu.setText(""+myself.followingCount);
		selfinfo_weibo.setText(""+myself.msgCount);
		selfinfo_fans.setText(""+myself.followerCount);
		// The post button is only made visible once data has been shown.
		titlebar_post.setVisibility(View.VISIBLE);
	}
	private void addContorlListener(){
		selfinfo_editInfo.setOnClickListener(new View.OnClickListener() {      			
			@Override
			public void onClick(View v) {					
				Intent edit = new Intent(getApplicationContext(),userInfoEdit.class);
				startActivity(edit);				
			}
		});
		
		selfinfo_attentionLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				Intent ShowOneUserFollowList = new Intent(getApplicationContext(),UserListView.class);				
				ShowOneUserFollowList.putExtra("UserID", myself.userID);
				// true asks for the people this user follows; the fans layout below passes false
				// for followers.
				ShowOneUserFollowList.putExtra("isFollowing", true);
				startActivity(ShowOneUserFollowList);
			}
		});
		selfinfo_fansLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				Intent ShowOneUserFollowList = new Intent(getApplicationContext(),UserListView.class);				
				ShowOneUserFollowList.putExtra("UserID", myself.userID);
				ShowOneUserFollowList.putExtra("isFollowing", false);
				startActivity(ShowOneUserFollowList);
			}
		});
		selfinfo_weiboLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent ShowOneUserMsg1 = new Intent(getApplicationContext(),ShowOneUserMsg.class);				
				ShowOneUserMsg1.putExtra("UserID", myself.userID);
				startActivity(ShowOneUserMsg1);
			}
		});	
		titlebar_refresh.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				RefreshContent();
			}
		});
		titlebar_post.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent takePhoto = new Intent(getApplicationContext(),com.renbera.takePhoto.class);
				startActivity(takePhoto);
			}
		});
	}
	
	/**
	 * A Handler built without a Looper binds to the calling thread's looper, so RefreshContent
	 * must be called from the UI thread, as every caller here is. The message's what and object
	 * are never read; any message triggers the redraw.
	 */
	public void RefreshContent(){
		final Handler handler = new Handler() {     				
    		@Override
			public void handleMessage(Message msg) {			  
    	         Log.v("refreshContent","OVER");
    	         addControlShow();
    	         titlebar_progress.setVisibility(View.GONE);
    	         titlebar_refresh.setVisibility(View.VISIBLE);
    		}
    	};
    	// The refresh button stays hidden until the handler runs, so it cannot be tapped again
    	// during a load.
    	titlebar_refresh.setVisibility(View.GONE);
    	titlebar_progress.setVisibility(View.VISIBLE);
    	new Thread(){
   			@Override
   			public void run() {
   				myself.fetchMyInfo();// 加载个人信息资料
   				Message message = handler.obtainMessage(0, "lala");   				
   				handler.sendMessage(message);   				
   			}   			
   		}.start();  	
	}
	 @Override
	 public void onResume(){		 
	 		// On first launch onResume follows onCreate, so the profile is fetched from both;
	 		// coming back from any screen opened here reloads it.
	 		RefreshContent();	 			 			
		 	super.onResume();		 
	 }
	 
	 @Override
	 protected void onDestroy() {
	 	super.onDestroy();
	 	// Only clears mP when it still points at this instance, so destroying an older screen does
	 	// not wipe a newer one's reference.
	 	if (mP == this) {
	 		mP = null;
	 	}
	 }
	 
	 protected void dialogForExit(){		
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage("确定要退出吗?");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							myInfo my = ((myInfo)getApplicationContext()); 
			    			// finishAll closes every activity registered through Am.addActivity,
			    			// this one included.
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
	 
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
			Log.v("functionTab","onKeyDown");
			// Checking for repeat count 0 reacts only to the first event of a press, so holding
			// Back does not stack dialogs; returning true consumes the key so the default close
			// does not happen.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				dialogForExit();
				return true;
			}
			// Other keys get the default handling.
			return super.onKeyDown(keyCode, event);
		}

 
}
