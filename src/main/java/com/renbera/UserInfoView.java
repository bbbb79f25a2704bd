/*
 * Shows one user's profile and lets the viewer follow or unfollow them. onCreate reads the "ID"
 * extra, binds the views, starts RefreshContent and then wires the listeners. UserInfo and
 * isfollow are filled only by GetUserInfoFromServer on worker threads, and addControlShow reads
 * them once a Handler runs on the UI thread. The counters open UserListView (following or
 * followers) or ShowOneUserMsg for the same id. A follow toggle calls the server and then reloads
 * the profile so the counts match.
 */
package com.renbera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralafen.AsyncImageLoader;
import com.calvonia.R;
import com.dordevo.User;
import com.dordevo.myInfo;

public class UserInfoView extends Activity {
	private Button titlebar_refresh;
	private Button titlebar_back;
	private ProgressBar titlebar_progress;
	
    /**
     * Stays null until the first GetUserInfoFromServer returns; addControlShow is called only from
     * the handlers, which run after that.
     */
    private User UserInfo;
    private TextView userinfo_name;
    private ImageView userinfo_icon;
    private Button userinfo_attention_bt;
    private TextView userinfo_elseAddress;
    private TextView userinfo_elseIntro;
    
    private TextView userinfo_attention;
    private TextView userinfo_weibo;
    private TextView userinfo_fans;
    private TextView userinfo_topic;
    
    private LinearLayout userinfo_attention_layout;
    private LinearLayout userinfo_weibo_layout;
    private LinearLayout userinfo_fans_layout;
    private LinearLayout userinfo_topic_layout;
    
    private String UserId;
    private myInfo myself;
    private AsyncImageLoader asyncImageLoader;
    
    /**
     * True when the signed-in user follows this profile; set from myself.isFollowing and flipped
     * by AttentionEvent.
     */
    private boolean isfollow;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_info_view);
		Bundle bundle=getIntent().getExtras();
		myself = (myInfo) getApplicationContext();
		
        myself.Am.addActivity(this);
        asyncImageLoader = new AsyncImageLoader(myself);
        
        UserId=bundle.getString("ID");
        
        initControl();
        
        RefreshContent();
		
		addControlListener();
	}
	
	private void initControl() {
		userinfo_name = (TextView) findViewById(R.id.userinfo_name);
        userinfo_icon = (ImageView) findViewById(R.id.userinfo_icon);
        userinfo_attention_bt = (Button) findViewById(R.id.userinfo_attention_bt);
        userinfo_elseAddress = (TextView) findViewById(R.id.userinfo_elseAddress);
        userinfo_elseIntro = (TextView) findViewById(R.id.userinfo_elseIntro);
        
        userinfo_attention = (TextView) findViewById(R.id.userinfo_attention);
        userinfo_weibo = (TextView) findViewById(R.id.userinfo_weibo);
        userinfo_fans = (TextView) findViewById(R.id.userinfo_fans);
        userinfo_topic = (TextView) findViewById(R.id.userinfo_topic);
        
        userinfo_attention_layout = (LinearLayout) findViewById(R.id.userinfo_attention_layout);
        userinfo_weibo_layout = (LinearLayout) findViewById(R.id.userinfo_weibo_layout);
        userinfo_fans_layout = (LinearLayout) findViewById(R.id.userinfo_fans_layout);
        userinfo_topic_layout = (LinearLayout) findViewById(R.id.userinfo_topic_layout);
        
        titlebar_progress = (ProgressBar) findViewById(R.id.titlebar_progress);
        titlebar_refresh = (Button) findViewById(R.id.titlebar_refresh);
        titlebar_back = (Button) findViewById(R.id.titlebar_back);
	}
	
	private void addControlShow() {
	    userinfo_name.setText(UserInfo.getUserName());
	    asyncImageLoader.setImageViewResource(userinfo_icon, UserInfo.getUserIcon());
        
	    // Background and label are chosen by opposite tests: while following, the button gets
	    // btn_attention as background and the unattention text; otherwise btn_unattention with the
	    // attention text.
	    userinfo_attention_bt.setBackgroundResource(isfollow ? R.drawable.btn_attention:R.drawable.btn_unattention);
	    userinfo_attention_bt.setText(!isfollow ? R.string.attention:R.string.unattention);
	    userinfo_attention_bt.setVisibility(View.VISIBLE);
	    
	    userinfo_elseIntro.setText(UserInfo.getDescription());
	    
	    // Counts are turned into strings because setText(int) would take the number as a string
	    // resource id.
	    userinfo_attention.setText(UserInfo.followingCount+"");
	    userinfo_fans.setText(UserInfo.followerCount+"");
	    userinfo_weibo.setText(UserInfo.msgCount+"");
	    
        titlebar_back.setVisibility(View.VISIBLE);
	}
	
	private void addControlListener() {
		// The following counter opens the list with isFollowing true, and the fans counter below
		// opens it with false; both pass this profile's id as "UserID".
		userinfo_attention_layout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent ShowOneUserFollowList = new Intent(getApplicationContext(), UserListView.class);
				ShowOneUserFollowList.putExtra("UserID", UserId);
				ShowOneUserFollowList.putExtra("isFollowing", true);
	        	startActivity(ShowOneUserFollowList);
			}
		});
		
		userinfo_fans_layout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent ShowOneUserFollowList = new Intent(getApplicationContext(), UserListView.class);
				ShowOneUserFollowList.putExtra("UserID", UserId);
				ShowOneUserFollowList.putExtra("isFollowing", false);
	        	startActivity(ShowOneUserFollowList);
			}
		});
		
		userinfo_weibo_layout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// ShowOneUserMsg reads the same id under "UserID".
				Intent ShowOneUserMsg1 = new Intent(getApplicationContext(), ShowOneUserMsg.class);
				ShowOneUserMsg1.putExtra("UserID", UserId);
	        	startActivity(ShowOneUserMsg1);
			}
		});
		
		
		
		titlebar_refresh.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				RefreshContent();
			}
		});
		
		userinfo_attention_bt.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				AttentionEvent();
			}
		});
		
		titlebar_back.setOnClickListener(new OnClickListener(){
			public void onClick(View v) { finish(); }
		});
	}
	
	/**
	 * Swaps refresh for progress and loads the profile on a worker thread. The handler only
	 * signals completion: it redraws every field from UserInfo and restores the title bar.
	 */
	private void RefreshContent() {
		final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			Log.v("refreshContent", "OVER");
    			
        		addControlShow();
        		titlebar_progress.setVisibility(View.GONE);
        		titlebar_refresh.setVisibility(View.VISIBLE);
    		}
    	};
    	
    	titlebar_refresh.setVisibility(View.GONE);
        titlebar_progress.setVisibility(View.VISIBLE);
    	new Thread(){
			public void run() {
				
				GetUserInfoFromServer();
				
				Message msg = handler.obtainMessage(0, "lala");       			
    			handler.sendMessage(msg);
				
			}
		}.start();
	}
	
	/**
	 * Sends the opposite of the current follow state, flips the local flag, then reloads the
	 * profile, which recomputes isfollow from myself.isFollowing and refreshes the counts.
	 * Example: with isfollow false it calls followUser(id, true), sets isfollow to true, then
	 * refetches.
	 */
	private void AttentionEvent() {
		final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			Log.v("AttentionEvent", "OVER");
    			
        		addControlShow();
        		titlebar_progress.setVisibility(View.GONE);
        		titlebar_refresh.setVisibility(View.VISIBLE);
    		}
    	};
    	
    	titlebar_refresh.setVisibility(View.GONE);
        titlebar_progress.setVisibility(View.VISIBLE);
    	new Thread(){
			public void run() {
				
				myself.followUser(UserInfo.userID, !isfollow);
				isfollow = !isfollow;
				
				GetUserInfoFromServer();
				
				Message msg = handler.obtainMessage(0, "lala");       			
    			handler.sendMessage(msg);
				
			}
		}.start();
	}
	
	/**
	 * Called only from worker threads in RefreshContent and AttentionEvent; it blocks on the
	 * server calls and writes both fields the handlers later read.
	 */
	private void GetUserInfoFromServer()
	{
		UserInfo = User.updateUserInfoFromServer(myself, UserId);
		isfollow = myself.isFollowing(UserInfo.userID, myself);
	}
}
