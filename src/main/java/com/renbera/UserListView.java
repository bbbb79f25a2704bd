/*
 * Lists the users one user follows, or the users who follow them, with paging and pull-to-refresh.
 * onCreate reads "UserID" and "isFollowing", creates a User for that id and binds the adapter to
 * its following or follower list. The same flag picks the list in every click handler and fetch.
 * loadLastItem appends a page and toggles the "more" footer, and onRefreshData fetches new
 * entries. Both run on worker threads that lock userForShow and report to a UI-thread Handler.
 */
package com.renbera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;

import com.adapter.UserListAdapter;
import com.calvonia.R;
import com.dordevo.User;
import com.dordevo.myInfo;
import com.view.PullToRefreshListView;

public class UserListView extends Activity{
	private PullToRefreshListView listView;
	private UserListAdapter adapter;
	private Button titlebar_refresh;
	private Button titlebar_back;
	private ProgressBar titlebar_progress;
	private String useridForShow = "";
	public myInfo myself;
	public static int show_num;
	public static UserListView ma;
	private User userForShow;
	/**
	 * True shows whom the user follows, false shows their followers; the value is fixed once
	 * onCreate reads it.
	 */
	private boolean isFollowing = true;
	
	View footerView;
	private boolean hasFooterview = false;
			
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		setContentView(R.layout.user_list);
		ma = this;
        Bundle bundle = getIntent().getExtras();
        useridForShow=bundle.getString("UserID");
        // Bundle.getBoolean returns false for a missing key, so an intent without the flag shows
        // followers.
        isFollowing=bundle.getBoolean("isFollowing");
        userForShow = new User(useridForShow);
        myself = (myInfo) getApplicationContext();
        
        myself.Am.addActivity(this);
        
        listView = (PullToRefreshListView) findViewById(R.id.user_list_view);
        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.listfooter, null, false);
        
        // The footer is attached up front and stays until a load reports that no rows remain.
        addFooterview();
        
        // The adapter holds the chosen list itself, so rows the fetch methods add appear after
        // notifyDataSetChanged.
        adapter = new UserListAdapter(this, isFollowing?userForShow.following:userForShow.follower, myself);
        listView.setAdapter(adapter);
        
        refreshContent rc = new refreshContent();
        listView.setOnRefreshListener(rc);
        
        UserImageClick UC = new UserImageClick();
        adapter.SetOnUserImageClickListener(UC);
        
        FollowButtonClick fb = new FollowButtonClick();
        adapter.SetOnFollowButtonClickListener(fb);
		
		initControl();
        addControlShow();
        addControlListener();
		
		// The first page is requested right away, after every view and listener it touches has
		// been set.
		loadLastItem();
	}
	
	private void initControl() {
		titlebar_progress = (ProgressBar) findViewById(R.id.titlebar_progress);
        titlebar_refresh = (Button) findViewById(R.id.titlebar_refresh);
        titlebar_back = (Button) findViewById(R.id.titlebar_back);
	}
	
	private void addControlShow() {
		titlebar_progress.setVisibility(View.GONE);
        titlebar_refresh.setVisibility(View.VISIBLE);
        titlebar_back.setVisibility(View.VISIBLE);
	}
	
	private void addControlListener() {
		footerView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) { loadLastItem(); }
		});

		titlebar_back.setOnClickListener(new OnClickListener(){
			public void onClick(View v) { finish(); }
		});
		
		titlebar_refresh.setOnClickListener(new OnClickListener(){
			public void onClick(View v) { onRefreshData(); }
		});
	}
	
	public class FollowButtonClick implements UserListAdapter.OnFollowButtonClickListener
	{
		/**
		 * Toggles the follow state of the tapped row's user. It follows them when
		 * myself.isFollowing is false and unfollows otherwise, then redraws so the row's button
		 * can reflect the change.
		 */
		public void OnFollowButtonClick(int position) {
			String uID;
			
			if (isFollowing)
				uID = userForShow.following.get(position).u.userID;
			else
				uID = userForShow.follower.get(position).u.userID;

			myself.followUser(uID, !myself.isFollowing(uID, myself));
			adapter.notifyDataSetChanged();
		}
	}
	
	public class loadContent implements PullToRefreshListView.OnLoadDataListener
    {
		public void onLoad()
		{
			Log.v("loadData","start");
			loadLastItem();
			listView.onLoadDataComplete();
		}
	}

	public class refreshContent implements PullToRefreshListView.OnRefreshListener
    {
		public void onRefresh()
		{
			onRefreshData();
		}
	}

	public class UserImageClick implements UserListAdapter.OnUserImageClickListener {
		
		public void OnUserImageClick(int position) {
            // Picks the row's user from the same list the adapter shows, chosen by isFollowing.
            String uID;
			if (isFollowing)
				uID = userForShow.following.get(position).u.userID;
			else
				uID = userForShow.follower.get(position).u.userID;
			
			Intent UserView = new Intent(getApplicationContext(), UserInfoView.class);
        	UserView.putExtra("ID", uID);
        	startActivity(UserView);
		}
		
	}
	
	private void removeFooterview(){
		if(hasFooterview) {
			listView.removeFooterView(footerView);
			hasFooterview=false;
		}
	}
	private void addFooterview(){
		if(!hasFooterview) {
			listView.addFooterView(footerView);
			hasFooterview=true;
		}
	}
	
	public void onResume()
	{
		super.onResume();
		adapter.notifyDataSetChanged();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if (ma == this) {
			ma = null;
		}
	}
	
	/**
	 * Fetches the next page on a worker thread and ends any pull animation when done.
	 */
	private void loadLastItem() {
		final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			Log.v("refreshContent", "OVER");
    			adapter.notifyDataSetChanged();
        		listView.onRefreshComplete();
        		titlebar_progress.setVisibility(View.GONE);
                titlebar_refresh.setVisibility(View.VISIBLE);
        		
        		// 0 means no more rows, so the footer goes; 1 keeps or re-adds it; any other code
        		// leaves it as it is.
        		if (msg.what == 0)
        			removeFooterview();
    			else if (msg.what == 1)
        			addFooterview();
    		}
    	};
    	
    	titlebar_refresh.setVisibility(View.GONE);
        titlebar_progress.setVisibility(View.VISIBLE);
    	new Thread(){
			public void run() {
				
				int rcd;
				
				// One load or refresh at a time, each from where the last one left the list.
				synchronized (userForShow) {
					if (isFollowing)
						rcd = userForShow.fetchUserFollowingList(myself.userID, myself.getToken());
					else
						rcd = userForShow.fetchUserFollowerList(myself.userID, myself.getToken());
				}
				
				Message msg = handler.obtainMessage(rcd, "lala");       			
    			handler.sendMessage(msg);
				
			}
		}.start();
	}
	
	/**
	 * Fetches new entries for the current list. The handler ignores msg.what, so the footer is
	 * unchanged.
	 */
	public void onRefreshData() {
		final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			Log.v("refreshContent", "OVER");
        		adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                titlebar_progress.setVisibility(View.GONE);
                titlebar_refresh.setVisibility(View.VISIBLE);
    		}
    	};
    	
    	titlebar_refresh.setVisibility(View.GONE);
        titlebar_progress.setVisibility(View.VISIBLE);
    	new Thread(){
			public void run() {
				
				// Uses the same lock as loadLastItem, so a refresh never runs while a page load is
				// changing the list.
				synchronized (userForShow) {
					if (isFollowing)
						userForShow.fetchUserAllNewFollowingList(myself.userID, myself.getToken());
					else
						userForShow.fetchUserAllNewFollowerList(myself.userID, myself.getToken());
				}
				
				Message msg = handler.obtainMessage(0, "lala");       			
    			handler.sendMessage(msg);
				
			}
		}.start();
	}
}
