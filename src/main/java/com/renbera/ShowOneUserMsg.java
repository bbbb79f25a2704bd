/*
 * Shows one user's posts in a pull-to-refresh list and loads more of them on demand. onCreate
 * reads the "UserID" extra and gets that User through User.updateUserInfo. It then builds the
 * views, the listeners and the first load in that order, because each step uses fields the one
 * before it set. Every fetch runs on a new thread and posts a Message to a Handler made on the UI
 * thread, which redraws the adapter, the title-bar progress and the "more" footer. The adapter and
 * the fetch methods share user.myWeiBoList, and myself.wbi carries a tapped post to the next
 * screen.
 */
package com.renbera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;

import com.adapter.mainPageSimpleAdapter;
import com.calvonia.R;
import com.dordevo.User;
import com.dordevo.myInfo;
import com.view.PullToRefreshListView;

public class ShowOneUserMsg extends Activity {
	private PullToRefreshListView listView;
	private mainPageSimpleAdapter adapter;
	private Button titlebar_refresh;
	private Button titlebar_back;
	private ProgressBar titlebar_progress;
	private String UserID;
	public myInfo myself;
	public static int show_num;
	public static ShowOneUserMsg ma;
	View footerView;
	private User user;
	
	/**
	 * Tracks whether footerView is attached, so addFooterview and removeFooterview each change the
	 * list only when the state actually differs.
	 */
	private boolean hasFooterview = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
        setContentView(R.layout.mylist);
        // The static reference points at the most recently created instance until it is destroyed.
        ma = this;
        myself = (myInfo) getApplicationContext();
        Bundle bundle=getIntent().getExtras();
        UserID=bundle.getString("UserID");
        // user must be set before initControl, which reads user.hasRestMsg and hands
        // user.myWeiBoList to the adapter.
        user = User.updateUserInfo(myself, UserID);
        
        myself.Am.addActivity(this);

        initControl();
    	addControlShow();
    	addControlListener();
    	initDataWhenPowerOn();
	}
	
	private void initControl() {
		listView = (PullToRefreshListView) findViewById(R.id.list_view);
        // The footer is inflated without a parent and attached only while user.hasRestMsg says
        // more posts remain.
        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.listfooter, null, false);
        if (user.hasRestMsg) addFooterview();
	        
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        // The adapter renders user.myWeiBoList itself, so anything the fetch threads add to that
        // list shows up at the next notifyDataSetChanged.
        adapter = new mainPageSimpleAdapter(this, user.myWeiBoList, R.layout.list_item, myself, dm, getResources());
        listView.setAdapter(adapter);
        titlebar_progress = (ProgressBar) findViewById(R.id.titlebar_progress);
        titlebar_refresh = (Button) findViewById(R.id.titlebar_refresh);
        titlebar_back = (Button) findViewById(R.id.titlebar_back);
	}
	
	private void addControlShow() {
        // Starts in the idle title-bar state; the load and refresh methods swap progress and
        // refresh while a thread runs and swap them back in their handlers.
        titlebar_progress.setVisibility(View.GONE);
        titlebar_refresh.setVisibility(View.VISIBLE);
        titlebar_back.setVisibility(View.VISIBLE);
	}
	
	private void addControlListener() {
		// Tapping the footer requests the next page of older posts.
		footerView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) { loadLastItem(); }
		});
		refreshContent rc = new refreshContent();
        listView.setOnRefreshListener(rc);
        
        contentClick conc = new contentClick();
        adapter.SetContentClickListener(conc);
		
		UserImageClick UC = new UserImageClick();
		adapter.SetOnUserImageClickListener(UC);
		
		CommentClickListener CC = new CommentClickListener();
		adapter.SetCommentClickListener(CC);
		
		titlebar_refresh.setOnClickListener(new OnClickListener(){
			public void onClick(View v) { onRefreshData(); }
		});
		
		titlebar_back.setOnClickListener(new OnClickListener(){
			public void onClick(View v) { finish(); }
		});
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

	
	public class contentClick implements mainPageSimpleAdapter.OnContentClickListener
	{
		public void OnContentClick(int position) {

        	// SingleMsgView gets no extras here; it finds the tapped post through myself.wbi,
        	// which must be set before startActivity.
        	Intent SingleMsgView1 = new Intent(getApplicationContext(), SingleMsgView.class);
        	myself.wbi = user.myWeiBoList.get(position);
        	startActivity(SingleMsgView1);
			
		}
		
	}
	
	public class CommentClickListener implements mainPageSimpleAdapter.OnCommentClickListener {
		
		public void OnCommentClick(int position) {
			Intent PostArticle1 = new Intent(getApplicationContext(), PostArticle.class);
			// PostArticle comments on myself.wbi, so it is set to the tapped post first.
			myself.wbi = user.myWeiBoList.get(position);
        	startActivity(PostArticle1);
			
		}
		
	}

	public class UserImageClick implements mainPageSimpleAdapter.OnUserImageClickListener {
		
		public void OnUserImageClick(int position) {
            Intent UserView = new Intent(getApplicationContext(), UserInfoView.class);
            // Only the poster's id travels, under the "ID" key that UserInfoView reads.
            UserView.putExtra("ID", user.myWeiBoList.get(position).getUserId());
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
	
	/**
	 * On first show, fetches a page only when the cached list is empty and the user still reports
	 * more posts. Either way the handler then starts onRefreshData for newer posts. msg.what 0
	 * removes the footer and clears hasRestMsg, 1 adds it and sets hasRestMsg, and 2 leaves both.
	 * Example: with posts already cached, rcd stays 2, so the handler only redraws and refreshes.
	 */
	private void initDataWhenPowerOn(){
    	
		final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			Log.v("init data","OVER");
    			
    			adapter.notifyDataSetChanged();
    			
    			// Starting the refresh from the handler means it begins only after the first-page
    			// thread has finished.
    			onRefreshData();
    			
    			if (msg.what == 0) {
        			removeFooterview();
					user.hasRestMsg = false;
        		}
    			else if (msg.what == 1) {
        			addFooterview();
					user.hasRestMsg = true;
        		}
    		}
    	};
    	 
    	new Thread()
    	{
    		public void run()
    		{
    			// 2 leaves the footer as it is when nothing had to be fetched
    			int rcd = 2;
    			if (user.myWeiBoList.size() == 0 && user.hasRestMsg)
    				rcd = fetchWeiBoList();
    			
    			// The handler reads only msg.what; the string object is never used.
    			Message msg = handler.obtainMessage(rcd, "lala");       			
    			handler.sendMessage(msg);
    		}
    	}.start();
    }
	
	public void onResume()
	{
		super.onResume();
		adapter.notifyDataSetChanged();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points here, so destroying an older
		// instance doesn't null out a newer one.
		if (ma == this) {
			ma = null;
		}
	}
	
	/**
	 * Shows progress and fetches the next page on a worker thread. The result code from
	 * fetchWeiBoList decides the footer: 0 means no more posts, 1 means more remain, and any other
	 * code leaves the footer and hasRestMsg untouched.
	 */
	private void loadLastItem() {
		final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			Log.v("loadmore","OVER");
    			
    			adapter.notifyDataSetChanged();
    			titlebar_progress.setVisibility(View.GONE);
                titlebar_refresh.setVisibility(View.VISIBLE);
        		
                if (msg.what == 0) {
        			removeFooterview();
					user.hasRestMsg = false;
        		}
    			else if (msg.what == 1) {
        			addFooterview();
					user.hasRestMsg = true;
        		}
    		}
    	};
    	
    	titlebar_refresh.setVisibility(View.GONE);
        titlebar_progress.setVisibility(View.VISIBLE);
    	new Thread(){
			public void run() {
				
				int rcd = fetchWeiBoList();
				
				Message msg = handler.obtainMessage(rcd, "lala");       			
    			handler.sendMessage(msg);
				
			}
		}.start();
	}
	
	/**
	 * Fetches newer posts through updateWeiboList and also ends the pull-to-refresh animation. The
	 * handler ignores msg.what, so a refresh never changes the footer.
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
				
				updateWeiBoList();
				
				Message msg = handler.obtainMessage(0, "lala");       			
    			handler.sendMessage(msg);
				
			}
		}.start();
	}
	
	// The worker threads fill the list one at a time, each from where the last one left it.
	private int fetchWeiBoList() {
		synchronized(user) { return user.fetchWeiBoListByID(myself); }
	}
	
	private void updateWeiBoList() {
		synchronized(user) { user.updateWeiboList(myself); }
	}
	
	
}
