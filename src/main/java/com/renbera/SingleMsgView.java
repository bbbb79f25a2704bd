/*
 * Shows one message taken from the shared application object: its author, text, picture or the
 * message it retweets, its counts, and below it a growing list of comment views with a footer that
 * loads more. Network work (refreshing the message, fetching comments, posting a comment or a
 * nickname) runs on plain threads, and each thread hands its result back to a Handler that changes
 * the views on the main thread. Sending a comment takes a fixed route: send button, checkNickname,
 * an optional nickname popup, processPostingComment, and then PostCommentHandler refreshes the
 * comments. Other screens are opened by first storing the message to act on in myself.wbi, because
 * their intents carry no message. The fields showIndex, viewList and hasFooterview together track
 * which children of detail_linearlayout are comment views and where the footer sits.
 */
package com.renbera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.CommentListAdapter;
import com.dralafen.AsyncImageLoader;
import com.calvonia.R;
import com.database.DataHelper;
import com.dordevo.WeiBoInfo;
import com.dordevo.myInfo;
import com.mobclick.android.MobclickAgent;
import com.utils.ConstantUtil;
import com.utils.NetCheck;
import com.utils.TimeCalculator;
import com.utils.Version;

import java.io.File;
import java.util.ArrayList;

public class SingleMsgView extends Activity{
	public myInfo myself;
	DataHelper dh;
	private ProgressDialog pd;
	private TextView detail_name;
	private TextView detail_time,detail_from;
	private ImageView detail_icon,detail_pic,detail_subPic;
	private TextView weibo_item_title,detail_content,detail_subContent,detail_sub_redirectNum,detail_sub_commentNum;
	private LinearLayout detail_userinfo,detail_sub,detail_subRedirect,detail_subComent;
	private Button detail_redirect_bt,detail_comment_bt,detail_refresh,detail_comment,detail_redirect,msg_share_bt;
	private Button titlebar_refresh,titlebar_back,send_button;
	private TextView titlebar_name;
	private ProgressBar titlebar_progress;
	private EditText comment_edit;
	private WeiBoInfo wbi;
	private CommentListAdapter adapter;
	LinearLayout detail_linearlayout;
	LayoutInflater mInflater;
	private View footerView;
	/**
	 * Index in wbi.cmtList of the last comment that has a view; -1 means no comment views yet.
	 */
	private int showIndex=-1;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * True while footerView is a child of detail_linearlayout; both add and remove check it so the
	 * footer is never attached twice.
	 */
	boolean hasFooterview=false;	
	/**
	 * Set on the main thread before a load thread starts and cleared in that load's handler, so a
	 * second tap on the footer is ignored meanwhile.
	 */
	boolean isLoadingMore=false;
	/**
	 * Holds every comment view added by showComment, so clearComment can remove just those and
	 * leave the message views in the same layout.
	 */
	ArrayList<View> viewList;
	TextView footer_more;
	LinearLayout footer_loading;
	/**
	 * Guards the send button against repeated taps while a post is pending. It is cleared on empty
	 * text, on no network, when the name popup asked before posting is closed with no name being
	 * sent, and when the handler receives what==0 after a post.
	 */
	private boolean postClicked=false;
	public static final int POST_COMMENT_RESULT_CODE=2;
	/**
	 * Reads the message from myself.wbi, so whatever screen opens this one must set that first.
	 * Views are found before they are filled or given listeners. The footer is attached before
	 * loadLastItem because that method uses footer_more, which addFooterview looks up.
	 */
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.single_msg_view);
		 this.getWindow().setSoftInputMode(
				  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		 myself = (myInfo) getApplicationContext();
		 myself.Am.addActivity(this);
		 wbi=myself.wbi;
		 asyncImageLoader=new AsyncImageLoader(myself);

		 initControl();
		
		 addControlShow();
		 addControlListener();
		 if(wbi.commentCount>0){
			 addFooterview();
			 loadLastItem();
		 }
	}
	private void initControl(){
		detail_name=(TextView) findViewById(R.id.detail_name);
		detail_icon=(ImageView) findViewById(R.id.detail_icon);
		detail_content=(TextView) findViewById(R.id.detail_content);
		detail_pic=(ImageView) findViewById(R.id.detail_pic);
		detail_redirect_bt=(Button)findViewById(R.id.detail_redirect_bt);
		detail_comment_bt=(Button)findViewById(R.id.detail_comment_bt);
		detail_time=(TextView)findViewById(R.id.detail_time);
		detail_from=(TextView)findViewById(R.id.detail_from);
		weibo_item_title=(TextView)findViewById(R.id.weibo_item_title);
		detail_userinfo=(LinearLayout) findViewById(R.id.detail_userinfo);
		titlebar_progress=(ProgressBar) findViewById(R.id.titlebar_progress);
		titlebar_refresh=(Button) findViewById(R.id.titlebar_refresh);
		titlebar_back=(Button) findViewById(R.id.titlebar_back);
		titlebar_name=(TextView) findViewById(R.id.titlebar_name);
		detail_refresh=(Button) findViewById(R.id.detail_refresh);
		detail_comment=(Button) findViewById(R.id.detail_comment);
		detail_redirect=(Button) findViewById(R.id.detail_redirect);
		msg_share_bt=(Button) findViewById(R.id.msg_share_bt);
		
		detail_sub=(LinearLayout)findViewById(R.id.detail_sub);
		detail_subContent=(TextView) findViewById(R.id.detail_subContent);
		detail_subPic=(ImageView) findViewById(R.id.detail_subPic);
		detail_subRedirect=(LinearLayout) findViewById(R.id.detail_subRedirect);
		detail_sub_redirectNum=(TextView) findViewById(R.id.detail_sub_redirectNum);
		detail_subComent=(LinearLayout) findViewById(R.id.detail_subComent);
		detail_sub_commentNum=(TextView) findViewById(R.id.detail_sub_commentNum);
		
		// The adapter wraps wbi.cmtList itself, so comments fetched into that list are what
		// showComment turns into views.
		dh=new DataHelper(this,myself.userCache);
		detail_linearlayout=(LinearLayout)findViewById(R.id.detail_linearlayout);
		mInflater=LayoutInflater.from(this);
		adapter=new CommentListAdapter(this,wbi.cmtList,myself);
		LayoutInflater inflater=(LayoutInflater)getSystemService(this.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; it becomes part of the screen only when addFooterview adds it
		// to detail_linearlayout.
		footerView=inflater.inflate(R.layout.listfooter, null,false);
		viewList=new ArrayList();
		
		comment_edit=(EditText)findViewById(R.id.comment_edit);
		send_button=(Button)findViewById(R.id.send_button);

				
		
	}
	/**
	 * Runs at creation and again after every refresh, so it sets every field from the current
	 * state of wbi. When the user name is empty the user id is shown instead.
	 */
	private void addControlShow(){
		detail_name.setText(wbi.user.getUserName().equals("")?wbi.getUserId():wbi.user.getUserName());
		asyncImageLoader.setImageViewResource(detail_icon, wbi.user.getUserIcon());
		detail_content.setText(rebuildString(wbi.getText()));
		// A plain message shows its own picture, scaled to the screen's pixel width and height,
		// and only when the image URL string is not empty. A retweet shows the quoted message's
		// text, picture and counts in the sub block instead.
		if(wbi.tweetedMsg==null){

			if(wbi.getImageURL().Image.toString().equals(""))
				detail_pic.setVisibility(View.GONE);
			else{
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				Log.v("dm.widthPixels", dm.widthPixels+"");
				Log.v("dm.heightPixels", dm.heightPixels+"");
				asyncImageLoader.setImageViewResource(getResources(),detail_pic, wbi.getImageURL(),dm.widthPixels,dm.heightPixels);
				detail_pic.setAdjustViewBounds(true);
				detail_pic.setVisibility(View.VISIBLE);
			}
				
		}else{
			detail_sub.setVisibility(View.VISIBLE);
			
			detail_subContent.setText(wbi.tweetedMsg.getText());
			detail_subPic.setVisibility(View.VISIBLE);
			asyncImageLoader.setImageViewResource(detail_subPic, wbi.tweetedMsg.getImageURL());
			detail_sub_redirectNum.setText(wbi.tweetedMsg.tweetedCount+"");
			detail_sub_commentNum.setText(wbi.tweetedMsg.getCommentCount()+"");
		}
		detail_redirect_bt.setText(wbi.tweetedCount+"");
		detail_comment_bt.setText(wbi.getCommentCount()+"");
		detail_time.setText(TimeCalculator.DateCalc(wbi.getTime()));
		detail_from.setText(R.string.app_name);
		titlebar_progress.setVisibility(View.GONE);
		titlebar_refresh.setVisibility(View.VISIBLE);
		titlebar_back.setVisibility(View.VISIBLE);
	
		if(!wbi.getTitle().equals("")){
			weibo_item_title.setText(wbi.getTitle());
			weibo_item_title.setVisibility(View.VISIBLE);
		}else
			weibo_item_title.setVisibility(View.GONE);
		// When the client version string is exactly "1.0.0", the bottom toolbar and its triangle
		// are hidden; addControlListener also skips the author tap for that version.
		if(ConstantUtil.getCilentVersion().equals("1.0.0")){
			LinearLayout bottom_toolbar=(LinearLayout)findViewById(R.id.bottom_toolbar);
			bottom_toolbar.setVisibility(View.GONE);
			ImageView detail_triangle=(ImageView)findViewById(R.id.detail_triangle);
			detail_triangle.setVisibility(View.GONE);
		}
		freshUserNickname();
		
	}
	/**
	 * Shows the signed-in user's name underlined in the title bar; tapping it opens the rename
	 * popup through entryModifyName.
	 */
	private void freshUserNickname(){	
      	 titlebar_name.setText(myself.getUserName());
        	titlebar_name.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );//下划线
        	titlebar_name.setVisibility(View.VISIBLE);
	}
	private void processPostingComment(String text){
		// Only a string of length zero is refused here, so text made only of spaces is still sent.
		if(text.equals("")){
			Toast.makeText(getApplicationContext(), R.string.commentNotNull, Toast.LENGTH_SHORT).show();
			postClicked=false;
		}else{
			pd= ProgressDialog.show(this, "请等待", "发送中…");
			// Posting runs off the main thread, and UI work is left to PostCommentHandler via
			// message 0, whose arg1 is 1 only when the comment was posted.
			new Thread(){
				public void run(){
					int posted=PostComment(text)?1:0;
					pd.dismiss();
					PostCommentHandler.obtainMessage(0,posted,0).sendToTarget();
				}
			}.start();
		}		
	}
	/**
	 * Runs on the worker thread; the boolean from wbi.postComment decides whether
	 * PostCommentHandler clears the input box.
	 */
	private boolean PostComment(String text){
		      return wbi.postComment(text,myself.userID,myself.getToken());
	
	}
	/**
	 * Splits on the two characters backslash and n (the regex escapes the backslash) and joins the
	 * pieces with real line breaks. Every piece, the last one included, gets a newline: the text
	 * a\nb (with a literal backslash) becomes "a", newline, "b", newline, and an empty text
	 * becomes a single newline.
	 */
	private String rebuildString(String text){
		String textTemp="";
		String[] test=text.split("\\\\n");
		for(String t:test){
			textTemp=textTemp+t+"\n";
		}
		
		return textTemp;
	}
	/**
	 * Adds views only for comments after showIndex, so repeated calls append just the new ones.
	 * With showIndex -1 and 10 comments it adds views 0 to 9 and sets showIndex to 9. If 10 more
	 * are fetched, the next call adds views 10 to 19.
	 */
	private void showComment(){
		View convertView=null;
		for(int i=showIndex+1;i<wbi.cmtList.size();i++){
			// A null parent is passed, and convertView stays null, so the adapter builds a fresh
			// view for every comment.
			View view=adapter.getView(i, convertView, null);
			detail_linearlayout.addView(view);
			viewList.add(view);
			
		}
		showIndex=wbi.cmtList.size()-1;
	}
	/**
	 * Removes only the comment views listed in viewList; the footer is left in the layout.
	 */
	private void clearComment(){
		for(View view:viewList)
			detail_linearlayout.removeView(view);
		viewList.clear();
	}
	/**
	 * Rebuilds every comment view from the start of the list. clearComment keeps the footer, and
	 * new views are appended after it, so the footer is re-added to move it back to the end.
	 */
	private void refreshComment(){
		clearComment();
		showIndex=-1;
		showComment();
		if(hasFooterview)
			addFooterview();
	}
	private void removeFooterview(){
		 if(hasFooterview){
			 detail_linearlayout.removeView(footerView);
			 hasFooterview=false;
		 }
	}
	private void addFooterview(){
		 // Removing first makes the footer the last child again after new comment views were
		 // appended. The finds below work only once the footer is attached under the activity's
		 // content view.
		 removeFooterview();
		 if(!hasFooterview){
			 detail_linearlayout.addView(footerView);
			 hasFooterview=true;
			 footer_more=(TextView) findViewById(R.id.footer_more);
			 footer_loading=(LinearLayout) findViewById(R.id.footer_loading);		 	 
		 }
	}
	/**
	 * Stops without a network or while a load is already running. Otherwise it swaps the footer's
	 * "more" text for its loading view until the handler runs.
	 */
	private void loadLastItem(){
		boolean net=NetCheck.CheckNetAvailable(this);
		if(!net)
			return;
		if(isLoadingMore)
			return;
		final Handler handler=new Handler(){
			public void handleMessage(Message message){
				Log.v("loadmore", "OVER");
				footer_more.setVisibility(View.VISIBLE);
				footer_loading.setVisibility(View.GONE);
				isLoadingMore=false;
				showComment();
				// The value returned by fetchCommentInfo chooses the footer's fate: 0 removes it,
				// 1 re-adds it as the last child, and any other value leaves it where it was.
				if(message.what==0)
					removeFooterview();
				else if(message.what==1)
					addFooterview();		
			}					
		};
		 isLoadingMore=true;
		 footer_more.setVisibility(View.GONE);
		 footer_loading.setVisibility(View.VISIBLE);
		new Thread(){
			public void run(){
				// One fetch on the shared comment list at a time (CommentList fills it too).
				int result;
				// The lock on wbi covers only the fetch; the handler reads cmtList later on the
				// main thread.
				synchronized(wbi){ result=wbi.fetchCommentInfo(myself); }
				Message message=handler.obtainMessage(result,"lala");
				handler.sendMessage(message);
			}
		}.start();	
	}
	
	/**
	 * Fetches the newest comments into wbi on a worker thread, then rebuilds every comment view on
	 * the thread that called this method. That is always the main thread here, because the Handler
	 * binds to the caller's looper.
	 */
	public void onRefreshData(){
		final Handler handler=new Handler(){
			public void handleMessage(Message message){
				Log.v("refreshContent", "OVER");
				refreshComment();
			}
		};
		new Thread(){
			public void run(){
				synchronized(wbi){ wbi.fetchNewCommentInfo(myself); }				
				Message message=handler.obtainMessage(0,"lala");
				handler.sendMessage(message);
			}			
		}.start(); 
	}
	private void addControlListener(){
		if(!ConstantUtil.getCilentVersion().equals("1.0.0")){
			detail_userinfo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent UserView=new Intent(getApplicationContext(),UserInfoView.class);
					UserView.putExtra("ID", wbi.getUserId());
					startActivity(UserView);
				}
				
			});
		}
		detail_redirect_bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The RetweetMsg intent carries no message, so myself.wbi is set first to hold the
				// one shown here when that screen opens.
				myself.wbi=wbi;
				Intent RetweetMsg=new Intent(getApplicationContext(),RetweetMsg.class);
				startActivity(RetweetMsg);
				
			}
			
		});
		// Opens the full comment list screen for this message, again passing it through
		// myself.wbi.
		detail_comment_bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				myself.wbi=wbi;
				Intent CommentList=new Intent(getApplicationContext(),CommentList.class);
				startActivity(CommentList);
				
			}
			
		});
		titlebar_refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RefreshContent();
			}
			
		});
		detail_refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RefreshContent();
			}
			
		});
		titlebar_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		// Opens the post screen with where=singlemsgview for a result. A result code equal to
		// POST_COMMENT_RESULT_CODE makes onActivityResult refresh this message.
		detail_comment.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				myself.wbi=wbi;
				Intent PostArticle=new Intent(getApplicationContext(),PostArticle.class);
				PostArticle.putExtra("where","singlemsgview");
				startActivityForResult(PostArticle,POST_COMMENT_RESULT_CODE);
			}
			
		});
		detail_redirect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				myself.wbi=wbi;
				Intent RetweetMsg=new Intent(getApplicationContext(),RetweetMsg.class);
				startActivity(RetweetMsg);
				
			}
			
		});
		// The sub block's buttons pass the retweeted message, not the shown one, so myself.wbi
		// then points at wbi.tweetedMsg.
		detail_subRedirect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				myself.wbi=wbi.tweetedMsg;
				Intent RetweetMsg=new Intent(getApplicationContext(),RetweetMsg.class);
				startActivity(RetweetMsg);
				
			}
			
		});
		detail_subComent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				myself.wbi=wbi.tweetedMsg;
				Intent CommentList=new Intent(getApplicationContext(),CommentList.class);
				startActivity(CommentList);
				
			}
			
		});	
		msg_share_bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				shareMsg();
				
			}
			
		});		
		// The whole footer acts as the "load more" button; loadLastItem itself refuses a second
		// load while one is running.
		footerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadLastItem();
			}
			
		});
		send_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The first tap sets the guard and later taps do nothing until one of the paths
				// listed on postClicked clears it.
				if(!postClicked){
					postClicked=true;
					checkNickname();		
				}
			}			
		});
		titlebar_name.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				entryModifyName();
			}	
		});
	}
	/**
	 * Records the share through myself.shareMessage, then builds a send intent with a fixed tag,
	 * the text, "......" and a link ending in the message id. Text longer than 30 characters is
	 * cut to its first 30, so a 45-character text keeps 30 and a 20-character text is kept whole.
	 */
	private void shareMsg(){
		myself.shareMessage(wbi.getId());
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");//此处可发送多种文件
		// Only when Style is 2 is the picture attached, and only if the loader's cache file for
		// its URL already exists on disk.
		if(wbi.getImageURL().Style==2){
			String photoUri=asyncImageLoader.generateCacheFileName(wbi.getImageURL().Image.toString());
		     File file=new File(photoUri);
		     if(file.exists())
		    	 intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));		 
		}
		String msgContent;
		if(wbi.getText().length()>30)
			msgContent="#宠友秀#"+ wbi.getText().substring(0, 30)+"......"+"http://sns.example:8081/sns-1.0-SNAPSHOT/msg/"+wbi.getId();
		else
			msgContent="#宠友秀#"+ wbi.getText()+"......"+"http://sns.example:8081/sns-1.0-SNAPSHOT/msg/"+wbi.getId();
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT,msgContent );
		intent.setFlags(Intent. FLAG_ACTIVITY_NEW_TASK  );
		startActivity(Intent.createChooser(intent,getTitle()));
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("onActivityResult resultCode",resultCode+"");
		Log.v("onActivityResult requestCode",requestCode+"");
		// Only the result code is checked; the post screen's result 2 triggers a refresh whatever
		// the request code was.
		if(resultCode==POST_COMMENT_RESULT_CODE){
			RefreshContent();//发帖子后，刷新具体帖子
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * The network check runs on the main thread before the worker starts. Without a network the
	 * server calls are skipped, but the handler still redraws the message and calls onRefreshData.
	 * With a network the updated message is also written through dh, and the retweeted message is
	 * updated too.
	 */
	private void RefreshContent(){
		boolean net=NetCheck.CheckNetAvailable(this);
		final Handler handler=new Handler(){
			public void handleMessage(Message message){
				Log.v("refreshContent", "OVER");
				addControlShow();
				titlebar_progress.setVisibility(View.GONE);
				titlebar_refresh.setVisibility(View.VISIBLE);
				onRefreshData();
			}
		};
		// The refresh button is swapped for the progress bar until the handler swaps them back.
		titlebar_refresh.setVisibility(View.GONE);
		titlebar_progress.setVisibility(View.VISIBLE);
		new Thread(){
			public void run(){
				if(net){
					wbi.updateMyInfoFromServer(myself.userID,myself.getToken());	
					dh.UpdateMessage(wbi);
					if(wbi.tweetedMsg!=null)
						wbi.tweetedMsg.updateMyInfoFromServer(myself.userID,myself.getToken());
				}				
				Message message=handler.obtainMessage(0,"lala");
				handler.sendMessage(message); 							
			}
		}.start();
	}
	/**
	 * Runs right after the send guard is set, so every early exit must clear it. A user with no
	 * name is asked for one first, and the comment is posted after the name is stored.
	 */
	private void checkNickname() {
		
		if (!NetCheck.CheckNetAvailable(this)){
			postClicked=false;
			return;
		}
		Log.v("checkNickname",myself.getUserName());
		if(myself.getUserName().equals("")){
			entryModifyNameAndPostComment();				
		}else{
			processPostingComment(comment_edit.getText().toString());
	    }
	}
	public void entryModifyNameAndPostComment(){
		modifyNameAndPostComment(this,titlebar_name);
	}
	/**
	 * Builds a focusable popup for entering a name, placed 5 pixels below the status bar. OK sends
	 * the name with POST_COMMENT_RESULT_CODE so the pending comment follows it, Cancel clears the
	 * send guard, and the dismiss listener covers closing it any other way.
	 */
	public void  modifyNameAndPostComment(final Context context, final View parent){
       final View dialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_user_name_edit, null,false);
		
		final PopupWindow pw = new PopupWindow(dialogView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_box_bg));
		final EditText edtUsername=(EditText)dialogView.findViewById(R.id.username_edit);
		edtUsername.setText(myself.getUserName());
		final TextView rest_num=(TextView)dialogView.findViewById(R.id.rest_num);
		SetTextEditWatcher(edtUsername,rest_num);
		// The text is set again after the watcher is attached, and the hint is then computed
		// directly from the field's length: for a 4-character name it shows NICKNAME_MAX_TEXT
		// minus 4.
		edtUsername.setText(myself.getUserName());
		rest_num.setText(context.getString(R.string.restInput)+(ConstantUtil.NICKNAME_MAX_TEXT-edtUsername.getText().length())+context.getString(R.string.character));
		edtUsername.setSelection(myself.getUserName().length());

		Button btnOK = (Button)dialogView.findViewById(R.id.BtnOK);
		btnOK.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// processPostingNickname shows its progress dialog before this dismiss runs, so
				// the dismiss listener sees it showing and keeps the guard set.
				processPostingNickname(edtUsername.getText().toString(),POST_COMMENT_RESULT_CODE);
				pw.dismiss();
			}			
		});
		Button btnCancel = (Button)dialogView.findViewById(R.id.BtnCancel);
		btnCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				postClicked=false;
				pw.dismiss();
			}
			
		});		
		pw.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				// Back or a touch outside closes the popup too; a name or comment being sent keeps
				// its progress dialog up and the guard set.
				if(pd==null||!pd.isShowing())
					postClicked=false;
			}
		});
		pw.showAtLocation(parent, Gravity.TOP, 0, getStatusBarHeight()+5);
	}
	/**
	 * Shows how many characters remain: NICKNAME_MAX_TEXT minus the length of s.
	 */
	private void CountInputNum(CharSequence s,TextView MsgInputHint){
		int length=s.length();
		MsgInputHint.setText(getString(R.string.restInput)+
				(ConstantUtil.NICKNAME_MAX_TEXT-length)+getString(R.string.character));
	}
	/**
	 * Refreshes the remaining-count hint after every edit of the name box; it does not limit the
	 * text itself.
	 */
	private void SetTextEditWatcher(final EditText MsgInputBox,final TextView MsgInputHint){
		MsgInputBox.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;//监听前的文本
			private boolean isEdit=true;
			private int selectionStart;
			private int selectionEnd;
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			temp=s;
			}
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				Log.v("SetTextEditWatcher onTextChanged",s.toString());	
			}
			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = MsgInputBox.getSelectionStart();
				selectionEnd = MsgInputBox.getSelectionEnd();
				CountInputNum(temp,MsgInputHint);
			}			
		});
	}
	/**
	 * Opens the plain rename popup only when a network is available; it touches no comment state.
	 */
	public void entryModifyName(){
		boolean net=NetCheck.CheckNetAvailable(this);
		if(!net)
			return;
		else
			modifyName(this,titlebar_name);
	}
	/**
	 * Empty names are refused with a toast. Otherwise the name is set, pushed to the server, read
	 * back and stored through dh on a worker thread, and code tells PostCommentHandler what to do
	 * next.
	 */
	private void processPostingNickname(String text,int code){
		if(text.equals("")){
			Toast.makeText(getApplicationContext(), R.string.nicknameNoNull, Toast.LENGTH_SHORT).show();
			postClicked=false;
		}else{
			pd= ProgressDialog.show(this, "请等待", "发送中…");
			new Thread(){
				public void run(){
					myself.setUserName(text);
					myself.UpdateMyInfo();
					myself.fetchUserInfo(myself);
					
					myself.storeMyself(dh);
						
					// code is 1 for a rename from the title bar, or POST_COMMENT_RESULT_CODE when
					// a comment is waiting on this name.
					PostCommentHandler.sendEmptyMessage(code);
				}
			}.start();
		}		
	}
	/**
	 * Runs on the main thread and is keyed by what: 0 follows a comment post (a failed one keeps
	 * its text), 1 follows a nickname change from the title bar, and POST_COMMENT_RESULT_CODE
	 * follows a nickname set just before posting, so the pending comment is posted only after the
	 * name is stored.
	 */
	private Handler PostCommentHandler=new Handler(){
		// pd is always assigned before any path sends this handler a message, so it is not null
		// here.
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			pd.dismiss();
			if(msg.what==0){
				InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(comment_edit.getWindowToken(), 0);
				if(msg.arg1==1)
					comment_edit.setText("");
				// The comments are re-fetched whether or not the post succeeded, and the send
				// guard is cleared only after that fetch has been started.
				onRefreshData();
				postClicked=false;
			} else if(msg.what==1){
				freshUserNickname();
			}else if(msg.what==POST_COMMENT_RESULT_CODE){
				// The comment text is read now, after the name was stored, so edits made while the
				// popup was open are included.
				processPostingComment(comment_edit.getText().toString());
				freshUserNickname();
			}
		}
	};
    /**
     * Same popup as modifyNameAndPostComment but placed 35 pixels below the status bar. OK sends
     * code 1, so only the title is refreshed. Cancel just closes it, and there is no dismiss
     * listener because no send guard is involved.
     */
    public void modifyName(final Context context, final View parent){
    	final View dialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_user_name_edit, null,false);
		
		final PopupWindow pw = new PopupWindow(dialogView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_box_bg));
		final EditText edtUsername=(EditText)dialogView.findViewById(R.id.username_edit);
		edtUsername.setText(myself.getUserName());
		final TextView rest_num=(TextView)dialogView.findViewById(R.id.rest_num);
		SetTextEditWatcher(edtUsername,rest_num);
		edtUsername.setText(myself.getUserName());
		rest_num.setText(context.getString(R.string.restInput)+(ConstantUtil.NICKNAME_MAX_TEXT-edtUsername.getText().length())+context.getString(R.string.character));
		edtUsername.setSelection(myself.getUserName().length());
		Button btnOK = (Button)dialogView.findViewById(R.id.BtnOK);
		btnOK.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				processPostingNickname(edtUsername.getText().toString(),1);
				pw.dismiss();
			}			
		});
		Button btnCancel = (Button)dialogView.findViewById(R.id.BtnCancel);
		btnCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
			
		});		
		pw.showAtLocation(parent, Gravity.TOP, 0, getStatusBarHeight()+35);
	}
	/**
	 *获取statusBar的高度，即statusBar底部的y坐标。
	 */
	private int getStatusBarHeight() {
		Rect frame = new Rect();
		// The window's visible frame starts below the status bar, so its top edge gives the height
		// used to place the popups.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
	return statusBarHeight;
	}
	/**
	 * Reports the resume to the analytics agent and logs an event whose name is "postcomment"
	 * followed by the app version; onPause reports the matching pause.
	 */
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onEvent(this, "postcomment"+Version.getVersion() );
	}
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		
	}
	@Override
	public void finish() {	
        // dh is closed here when the screen finishes; onDestroy closes it only when finish was not
        // called, so it is closed once either way.
        dh.Close();  
        super.finish();
	    }
	@Override
	protected void onDestroy() {
		// Destroyed without finish (a rotation): finish did not close dh.
		if (!isFinishing())
			dh.Close();
		super.onDestroy();
	}
}
