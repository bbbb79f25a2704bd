/*
 * Shows the comment list of the post held by the shared application object, loading more items on
 * a background thread when the footer is tapped and newer ones when the list is pulled down. Both
 * loaders lock that post object while fetching, then send a message to a Handler made on the main
 * thread, which refreshes the adapter and may drop or restore the footer. The title bar's right
 * button opens the post screen, but only after a user name exists; if the stored and refetched
 * names are both empty, a popup asks for one first. A result code of 1 from the post screen
 * triggers a refresh.
 */
package com.renbera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adapter.CommentListAdapter;
import com.adapter.CommentListAdapter.OnUsernameClickListener;
import com.dralafen.AsyncImageLoader;
import com.calvonia.R;
import com.database.DataHelper;
import com.dordevo.WeiBoInfo;
import com.dordevo.myInfo;
import com.view.PullToRefreshListView;

public class CommentList extends Activity {

	public myInfo myself;
	private DataHelper dh;
	private clickUserName cun;
	private WeiBoInfo wbi;
    private CommentListAdapter adapter;
    private refreshContent rc;
    private AsyncImageLoader asyncImageLoader;
    private PullToRefreshListView listView;
    private View footerView;
	private Button titlebar_back;
	private TextView titlebar_name;
	private Button titlebar_home;
	/**
	 * Records whether footerView is attached, so addFooterview and removeFooterview act only when
	 * the state actually changes.
	 */
	private boolean hasFooterview=false;
	/**
	 * Serves both as the request code when starting the post screen and as the result code that
	 * onActivityResult checks for.
	 */
	public static final int POST_COMMENT_RESULT_CODE = 1;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_list);
        // initControl must run first because the later calls use the views, adapter and myself it
        // assigns; loadLastItem then fetches the first batch.
        initControl();
    	addControlShow();
    	addControlListener();
    	loadLastItem();
    }
    
    private void initControl(){
    	listView = (PullToRefreshListView) findViewById(R.id.list_view); 
    	footerView = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listfooter, null, false); //new footer view   	
    	// The footer is attached before setAdapter below, the order that older ListView versions
    	// require.
    	addFooterview();
    	
    	// The application object is shared by all screens, and registering with Am puts this
    	// activity in its list.
    	myself=(myInfo)getApplicationContext();
    	myself.Am.addActivity(this);
    	
    	wbi=myself.wbi;
        // The adapter wraps wbi.cmtList itself, so items the fetch methods add to that list appear
        // once notifyDataSetChanged runs.
        adapter=new CommentListAdapter(this,wbi.cmtList,myself);
		listView.setAdapter(adapter);
        rc=new refreshContent();
        listView.setOnRefreshListener(rc);

        cun= new clickUserName();
        adapter.SetUserNameClickListener(cun);
    	
    	titlebar_back=(Button)findViewById(R.id.titlebar_back);
    	titlebar_name=(TextView)findViewById(R.id.titlebar_name);
    	titlebar_home=(Button)findViewById(R.id.titlebar_home);	
    }
    
    private void addControlShow(){
    	titlebar_back.setVisibility(View.VISIBLE);
    	titlebar_home.setBackgroundResource(R.drawable.title_send);
    	titlebar_home.setText(R.string.comment);
    	titlebar_home.setVisibility(View.VISIBLE);
    	titlebar_name.setText(myself.getUserName());
    	titlebar_name.setVisibility(View.VISIBLE);
    }
    
    private void addControlListener(){
    	footerView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loadLastItem();
			}
    	});
    	
    	titlebar_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
    	});
    	titlebar_home.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
		    	checkNickname();
			}
    	});
    	titlebar_name.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				entryModifyName();
			}
    	});
    }

	@Override  
    protected  void  onActivityResult( int  requestCode, int  resultCode, Intent data)  
	{    
		// The switch reads resultCode, not requestCode, and super is called only in that case; any
		// other result does nothing.
		switch (resultCode){
			case POST_COMMENT_RESULT_CODE:
				onRefreshData();
				super .onActivityResult(requestCode, resultCode, data);  
				break;
		}
	}
		

	private void removeFooterview(){
		if (hasFooterview){
			listView.removeFooterView(footerView);
			hasFooterview=false;
		}
	}
	
	private void addFooterview(){
		if (!hasFooterview){
			listView.addFooterView(footerView);
			hasFooterview=true;
		}
	}
    
    private void loadLastItem(){
	   // Created on the calling main thread, so handleMessage runs there and may update the list
	   // views.
	   final Handler handler = new Handler(){  
		   public void handleMessage(Message msg){
        	   Log.v("loadmore", "OVER");  
 	           adapter.notifyDataSetChanged();
			   // 0 hides the footer and 1 shows it again; any other value leaves it as it is.
			   if (msg.what==0) removeFooterview();
			   else if (msg.what==1) addFooterview();
           }
       };
       
       new Thread(){
       	public void run(){
       		// Fetching runs off the main thread, one fetch on the shared list at a time. Its
       		// return value becomes msg.what.
       		int flag;
       		synchronized(wbi){ flag = wbi.fetchCommentInfo(myself); }
       		// The "lala" object is carried with the message but handleMessage never reads it.
       		Message msg = handler.obtainMessage(flag, "lala");
       		handler.sendMessage(msg);
       	}
       }.start();

}
    
    /**
     * Used by both pull-to-refresh and a returning post; onRefreshComplete ends the header's
     * refreshing state whatever the fetch did, and the footer is left alone.
     */
    public void onRefreshData(){
		   final Handler handler = new Handler(){  
			   public void handleMessage(Message msg){
	        	   Log.v("refreshContent", "OVER");  	
	        	   adapter.notifyDataSetChanged(); 
	        	   listView.onRefreshComplete();
				}
			};       
			new Thread(){
	           	public void run(){
	           		// The fetch's return value is not used, so what is always 0.
	           		synchronized(wbi){ wbi.fetchNewCommentInfo(myself); }
	           		Message msg = handler.obtainMessage(0, "lala");
	           		handler.sendMessage(msg);	           	
	        	}
	        }.start();
    }
    
	private void checkNickname(){
		Log.v("checkNickname",myself.getUserName());
		// On an empty name, refetch the user info, save it through a DataHelper over userCache and
		// close it, then test again: still empty opens the name popup, otherwise the post screen
		// starts.
		if (myself.getUserName().equals("")){
			DataHelper dh=new DataHelper(this,myself.userCache);
			myself.fetchUserInfo(myself);
		    myself.storeMyself(dh);
			dh.Close();
			if (myself.getUserName().equals("")){
				entryModifyNameAndPostComment();
	    	}
			else{
				Intent PostArticle = new Intent(getApplicationContext(),PostArticle.class);
				PostArticle.putExtra("where", "cmtlist");
				startActivityForResult(PostArticle,POST_COMMENT_RESULT_CODE);
			}
		}
		else {
			Intent PostArticle = new Intent(getApplicationContext(),PostArticle.class);
			PostArticle.putExtra("where", "cmtlist");
			startActivityForResult(PostArticle,POST_COMMENT_RESULT_CODE);
		}
	}

	public void entryModifyNameAndPostComment(){
		modifyNameAndPostComment(this,titlebar_home);
	}
	
	public void entryModifyName(){
		modifyName(this,titlebar_home);
	}
	
	/**
	 * The popup is 300 pixels wide with wrapped height and is focusable, so the EditText can take
	 * typing. OK saves the entered name, updates and refetches the user info, stores it, then
	 * opens the post screen before dismissing.
	 */
	public void modifyNameAndPostComment(Context context,View parent){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.pop_user_name_edit, null, false); 
	    layout.setBackgroundResource(R.drawable.rounded_corners_view); 
	    final PopupWindow pw = 
	    	new PopupWindow(layout, 300, LayoutParams.WRAP_CONTENT,true);
	    pw.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rounded_corners_pop)); 
	    final EditText edtUsername = (EditText)layout.findViewById(R.id.username_edit);
	    edtUsername.setText(myself.getUserName());
		Button btnOK = (Button)layout.findViewById(R.id.BtnOK);
    	btnOK.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v){
    			myself.setUserName(edtUsername.getText().toString());
    			myself.UpdateMyInfo();
                myself.fetchUserInfo(myself);
                dh=new DataHelper(CommentList.this,myself.userCache);
			    myself.storeMyself(dh);
			    dh.Close();
				Intent PostArticle = new Intent(getApplicationContext(),PostArticle.class);
				PostArticle.putExtra("where", "cmtlist");
				startActivityForResult(PostArticle,POST_COMMENT_RESULT_CODE);
			   	pw.dismiss();
    		}
    	});
    	Button btnCancel = (Button)layout.findViewById(R.id.BtnCancel);
    	btnCancel.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v){
    			pw.dismiss();
    		}
    	});
    	// Anchored at the top, pushed down by the status bar height plus 5 pixels so it sits just
    	// below the bar.
    	pw.showAtLocation(parent, Gravity.TOP, 0, getStatusBarHeight()+5);
	}
	
	private int getStatusBarHeight(){
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible display frame is taken as the status bar height.
		int statusBarHeight = frame.top;
		return statusBarHeight;
	}
	
	/**
	 * Same popup and saving steps as modifyNameAndPostComment, but OK redraws the title bar
	 * through addControlShow so the new name shows, and no post screen opens.
	 */
	public void modifyName(Context context,View parent){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.pop_user_name_edit, null, false); 
	    layout.setBackgroundResource(R.drawable.rounded_corners_view); 
	    final PopupWindow pw = 
	    	new PopupWindow(layout, 300, LayoutParams.WRAP_CONTENT,true);
	    pw.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rounded_corners_pop)); 
	    final EditText edtUsername = (EditText)layout.findViewById(R.id.username_edit);
	    edtUsername.setText(myself.getUserName());
		Button btnOK = (Button)layout.findViewById(R.id.BtnOK);
    	btnOK.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v){
    			myself.setUserName(edtUsername.getText().toString());
    			myself.UpdateMyInfo();
                myself.fetchUserInfo(myself);
                dh=new DataHelper(CommentList.this,myself.userCache);
			    myself.storeMyself(dh);
			    dh.Close();
			    addControlShow();
			   	pw.dismiss();
    		}
    	});
    	Button btnCancel = (Button)layout.findViewById(R.id.BtnCancel);
    	btnCancel.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v){
    			pw.dismiss();
    		}
    	});
    	pw.showAtLocation(parent, Gravity.TOP, 0, getStatusBarHeight()+5);
	}
	
	/**
	 * Passes the UserID of the comment at the tapped adapter position to UserInfoView under the
	 * key "ID".
	 */
	public class clickUserName implements OnUsernameClickListener{
		@Override
		public void OnUsernameClick(int position){
			Intent UserView = new Intent(getApplicationContext(),UserInfoView.class);
			UserView.putExtra("ID", wbi.cmtList.get(position).UserID);
			startActivity(UserView);
		}
	}

	
	/**
	 * Pulling the list down goes straight to onRefreshData.
	 */
	public class refreshContent implements PullToRefreshListView.OnRefreshListener {
		@Override
		public void onRefresh(){
			onRefreshData();
		}
	}
}
