/*
 * Runs the message editing screen: the photo path from the launching intent becomes the layout
 * background and the upload file, a text watcher keeps a remaining-length counter, and a two-row
 * list offers a location option. Tapping row 1 starts a GpsThread when the GPS provider is on,
 * plus a one-second timer that animates the row until the GPS handler replaces it with an address
 * or a failure text. The post button sends text and photo on a worker thread, then a main-thread
 * handler dismisses the progress dialog and finishes, and finish() stops a running GPS thread and
 * its timer.
 */
package com.renbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calvonia.R;
import com.dordevo.myInfo;
import com.utils.ConstantUtil;
import com.utils.GpsThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 微博编辑界面
 */

public class MsgEdit extends Activity 
{
	//整个微博的窗口布局信息
	private RelativeLayout MsgInputLayout;
	//图片路径
	private String ImageName;
	//微博内容
	private EditText MsgInputBox;
	//输入统计的各种参数
	private float InputNum = 0;
	/**
	 * InputNum holds the weighted length from CountInputNum; RestInputNum is the maximum minus
	 * that length rounded up, and goes negative once the text is longer than
	 * ConstantUtil.MSG_MAX_TEXT.
	 */
	private int RestInputNum = 0;
	//输入提示框数字
	private Button MsgInputHint;
	//定位开关是否开启
	private boolean RecordLocation = false;
	//地址信息
	private String lat = "";
	/**
	 * These and lat are filled only by GPS handler code 0 from the result bundle, and keep their
	 * empty strings until then.
	 */
	private String lng = "";
	private String latLongString = "";
	private String instantAddr = "";
	//GPS状态
	private boolean isGPSRunning = false;
	//位置信息更新 adapter
	private ArrayList<String> MsgEditOPItems;
	/**
	 * Row 0 of MsgEditOPItems is a fixed entry and row 1 the location row;
	 * SetLocationListViewContent relies on the list holding exactly these two rows.
	 */
	private ArrayAdapter<String> MsgEditOPItemsView;
	//菜单选择框
	private ListView MsgEditOPSelect;
	//GPSThread
	private GpsThread gpsThread;
	LocationManager mLocationManager;
	Handler GPSMsgHandler;
	//刷新定位Timer相关
	private Timer RefreshLocation;
	/**
	 * TimerHandler and GPSMsgHandler are built on the main thread, so timer ticks and GPS results
	 * change the list there; the Timer's own thread never touches views.
	 */
	Handler TimerHandler;
	private TimerTask task;
	/**
	 * Cycles 0 to 4 and picks how many dots the waiting text shows.
	 */
	private int RefreshTimes = 0;
	//ProgressDialog
	private ProgressDialog pd;
	
	//myInfo
	private myInfo myself;
	// title bar 
	private ProgressBar titlebar_progress;
	private Button titlebar_home;
	private Button titlebar_back;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_edit);
		
		//获取拍照图片路径并设置背景
		GetImageNameAndSetBG();
		//EditView 的事件监听
		SetTextEditWatcher();
		//设置输入提示框
		MsgInputHint = (Button)findViewById(R.id.input_rest_hint);
		//注意这里要设置初始输入提示的数字
		MsgInputHint.setText("" + ConstantUtil.MSG_MAX_TEXT);
		//位置信息listview初始化
		InitOPListView();
		// Needs the list and adapter that InitOPListView has just created.
		SetOPListViewContent();
		
		// The application object is cast to myInfo; the same object carries the postMessage call
		// used by SendMsg.
		myself = (myInfo) getApplicationContext();
		myself.Am.addActivity(this);
		
		//title bar按钮初始化
		titlebar_progress = (ProgressBar) findViewById(R.id.titlebar_progress);
		titlebar_home = (Button) findViewById(R.id.titlebar_home);
		titlebar_back = (Button) findViewById(R.id.titlebar_back);
		//标题栏按钮状态
		titlebar_home.setText(R.string.post);
		titlebar_home.setBackgroundResource(R.drawable.title_button_pb);
		titlebar_home.setVisibility(View.VISIBLE);
		titlebar_progress.setVisibility(View.GONE);
		titlebar_back.setText(R.string.back);
		titlebar_back.setBackgroundResource(R.drawable.title_button_pb);
		titlebar_back.setVisibility(View.VISIBLE);
		//事件侦听
		titlebar_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processThread();
			}
		});
		titlebar_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void processThread()
	{
		// The send runs off the main thread; the empty message afterwards lets handler, bound to
		// the main thread, dismiss pd and close the screen, and its what value is never checked.
		pd = ProgressDialog.show(this, "请等待", "发送中…");
		new Thread() {
			public void run() {
				SendMsg();
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	@Override
	public void finish()
	{
		// isGPSRunning stays false when GPSInit found the provider off, so only a started thread
		// is stopped here.
		if(isGPSRunning && !gpsThread.isInterrupted())
		{
			gpsThread.CloseGPS();
			gpsThread.stopGspListener();
			gpsThread.interrupt();
			
			RefreshLocation.cancel();
			Log.v("Gtakephoto", " -------close gps!!");
		}
		Log.v("takePhoto", "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&finish!!");
		super.finish();
	}
	
	@Override
	protected void onDestroy()
	{
		// The location row's timer runs even when GPS was off and no thread was started.
		if(RefreshLocation != null) RefreshLocation.cancel();
		super.onDestroy();
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so it is bound to that
	 * thread; it runs once SendMsg returns, whatever the outcome.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.dismiss();
			finish();
	    }
	};
	
	//刷新定位Timer
	private void TimerInitAndStart()
	{
		//Timer相关
		if(RefreshLocation != null) RefreshLocation.cancel();
		RefreshLocation = new Timer();
		TimerHandler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
				case 1:
					LoopSetLocationListViewContent();
				}
				super.handleMessage(msg);
			}	
		};
		// Runs on the Timer thread, so it only posts what=1 and lets TimerHandler change the list.
		task = new TimerTask(){
			public void run() {
				Message message = new Message();
				message.what = 1;
				TimerHandler.sendMessage(message);
			}
		};
		// First tick after 1000 ms, then one every 1000 ms, until a GPS result, onDestroy or
		// finish cancels the timer.
		RefreshLocation.schedule(task, 1000, 1000);
	}
	
	//设置定位信息listview
	private void GPSInit()
	{
		//GPS相关初始化
		mLocationManager = (LocationManager)MsgEdit.this.getSystemService(LOCATION_SERVICE);
		
		// With the provider off no handler or thread is created, so no GPS code ever arrives and
		// the row keeps animating from the timer.
		if(!mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
		{
			Log.v("TakePhotoInit", "GPS no available, not start gps thread.");
		}
		else
		{
			GPSMsgHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
						//GPS信息返回
						case 0:
						{
							Bundle bundle = msg.getData();
							// All four bundle keys are stored, but only instantAddr is shown in
							// the row.
							lat = bundle.getString("lat");
							lng = bundle.getString("lng");
							latLongString = bundle.getString("latLongString");
							instantAddr = bundle.getString("instantAddr");
							Log.d("handler Text", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<"+ latLongString+ " lat:"+ lat+ " lng:"+ lng);
							//停止刷新定位
							RefreshLocation.cancel();
							SetLocationListViewContent(instantAddr);
							break;
						}
						// GPS未开启，提示进入系统设置
						case 1:
							// Codes 1 and 2 come with no position: the row stops and says so.
							RefreshLocation.cancel();
							SetLocationListViewContent("无法获取地理信息");
							AlertDialog dialognogpsexist = new AlertDialog.Builder(MsgEdit.this)
									.setTitle("提示")
									.setMessage("检测到GPS/A-GPS没有开启 \n 点击 确定 进入系统设置，点击 取消 结束")
									.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog,int whichButton) {
													// Opens the system location settings screen through
													// its action string.
													Intent fireAlarm = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
													fireAlarm.addCategory(Intent.CATEGORY_DEFAULT);
													startActivity(fireAlarm);
												}
											})
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Cancel ends the whole edit screen, not only the
													// dialog.
													if (!gpsThread.isInterrupted()) {
														gpsThread.stopGspListener();
														gpsThread.interrupt();
													}
													finish();
												}
											}).create();
							dialognogpsexist.show();
							break;
						// 无法获得当前位置
						case 2:
							RefreshLocation.cancel();
							SetLocationListViewContent("无法获取地理信息");
							AlertDialog dialogtimeout = new AlertDialog.Builder(MsgEdit.this)
									.setTitle("提示")
									.setMessage("无法获得当前位置,稍后将会重试")
									.setPositiveButton(
										"Ok",
										new DialogInterface.OnClickListener()
										{
											// OK only dismisses the dialog.
											public void onClick(DialogInterface dialog,int whichButton) {
												
											}
										}).create();
							dialogtimeout.show();
							break;
					}
					super.handleMessage(msg);
				}
			};
			
			// A thread from an earlier tap on the location row is stopped before it is replaced.
			if(isGPSRunning)
			{
				gpsThread.CloseGPS();
				gpsThread.stopGspListener();
				gpsThread.interrupt();
			}
			// Setting isGPSRunning after the start lets finish() and a later tap on the row stop
			// this thread.
			gpsThread = new GpsThread(mLocationManager, GPSMsgHandler, ConstantUtil.MSG_GPS_TIMEOUT);
			gpsThread.start();
			isGPSRunning = true;
		}
	}
	
	private void InitOPListView()
	{
		MsgEditOPSelect = (ListView)findViewById(R.id.MsgEditOPSelect);
		//Adapter
		MsgEditOPItems = new ArrayList<String>();
		MsgEditOPItemsView = new ArrayAdapter<String>(
				this,
				R.layout.msg_edit_op_select_item,
				MsgEditOPItems
				);
		MsgEditOPSelect.setAdapter(MsgEditOPItemsView);
		//Listener
		MsgEditOPSelect.setOnItemClickListener(new ListOnItemClickListener(MsgEditOPSelect));
	}
	
	private void SetOPListViewContent()
	{
		// Clearing first keeps the list at exactly two rows if this runs again.
		MsgEditOPItems.clear();
		MsgEditOPItems.add("!@#$%^&*()");
		//定位位置
		MsgEditOPItems.add("使用定位信息");
		//刷新adapter
		MsgEditOPItemsView.notifyDataSetChanged();
	}
	
	private void LoopSetLocationListViewContent()
	{
		String addr = "";
		// RefreshTimes 0 to 4 give two to six dots; successive ticks show 2, 3, 4, 5, 6 dots, then
		// 2 again.
		switch(RefreshTimes)
		{
			case 0:
				addr = "定位中..";
				break;
			case 1:
				addr = "定位中...";
				break;
			case 2:
				addr = "定位中....";
				break;
			case 3:
				addr = "定位中.....";
				break;
			case 4:
				addr = "定位中......";
				break;
		}
		Log.v("LoopSetLocationListViewContent", ""+RefreshTimes);
		if(RefreshTimes < 4) RefreshTimes++;
		else RefreshTimes = 0;
		SetLocationListViewContent(addr);
	}
	
	private void SetLocationListViewContent(String addr)
	{
		// Removes row 1 and appends the new text, which lands back at index 1 only while the list
		// holds two rows, so InitOPListView and SetOPListViewContent must have run first.
		MsgEditOPItems.remove(1);
		MsgEditOPItems.add(addr);
		MsgEditOPItemsView.notifyDataSetChanged();
	}
	
	private void GetImageNameAndSetBG()
	{
		MsgInputLayout = (RelativeLayout) findViewById(R.id.layout_msg_input);
		// PhotoName is both the background source here and the file SendMsg uploads; without
		// extras ImageName stays unset.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			ImageName = bundle.getString("PhotoName");
		}
		Drawable bg = new BitmapDrawable(ImageName);
		MsgInputLayout.setBackgroundDrawable(bg);
	}
	
	private boolean isChinese(char c)
	{
		// Characters in the CJK ideograph blocks and in the general, CJK and halfwidth/fullwidth
		// punctuation blocks count as full width; every other character counts as half.
		Character.UnicodeBlock chineseUnicodeBlock = Character.UnicodeBlock.of(c);
		if (chineseUnicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
		    || chineseUnicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
		    || chineseUnicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
		    || chineseUnicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION
		    ||chineseUnicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
		    ||chineseUnicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
		{
			return true;
		}
		return false;
	}
	
	private void CountInputNum(CharSequence s){
		int length = s.length();
		float num = 0;
		for(int i = 0; i < length; i++)
		{
			if(isChinese(s.charAt(i)))
			{
				num = num + 1;
			}else{
				num = (float) (num + 0.5);
			}
		}
		InputNum = num;
		// Fractional totals round up: "ab中" gives 0.5+0.5+1 = 2, leaving MAX-2; "a" gives 0.5, and
		// since (int)0.5 = 0 < 0.5 the rest is MAX-0-1.
		if((int)num < num) RestInputNum = ConstantUtil.MSG_MAX_TEXT - (int)num - 1;
		else RestInputNum = ConstantUtil.MSG_MAX_TEXT - (int)num;
		MsgInputHint.setText("" + RestInputNum);
	}
	
	private void SetTextEditWatcher(){
		// EDITTEXT文本输入框变量定义
		MsgInputBox = (EditText) findViewById(R.id.msg_text_input);
		//判断输入之后的文本框字数变化
		MsgInputBox.addTextChangedListener(new TextWatcher(){
			private CharSequence temp;
			private int selectionStart ;   
			private int selectionEnd ;
			private boolean isEdit = true; 

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
				temp = s;
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.v("SetTextEditWatcher onTextChanged", s.toString());
			}

			public void afterTextChanged(Editable s) 
			{ 
				selectionStart = MsgInputBox.getSelectionStart();
				selectionEnd = MsgInputBox.getSelectionEnd();
				// Counts temp, the sequence captured in beforeTextChanged, and the hint button is
				// updated on each edit.
				CountInputNum(temp);
				Log.v("SetTextEditWatcher onTextChanged", "CountInputNum = " + InputNum);
				Log.v("SetTextEditWatcher onTextChanged", "RestInputNum = " + RestInputNum);
			} 
		}); 
	}
	
	/* 提交图片和微博内容 */
	private void SendMsg()
	{
		// Runs on the worker thread from processThread, reading the box's text there and passing
		// ImageName as the file.
		myself.postMessage(MsgInputBox.getText().toString(), new File(ImageName));
	}
	
	/*
	 * 列表各选择按钮单击事件处理函数
	 */
	public class ListOnItemClickListener implements AdapterView.OnItemClickListener
	{
		private ListView listview;
		public ListOnItemClickListener(ListView listview)
		{
			this.listview = listview;
		}
		
		public void onItemClick(AdapterView<?> adapter, View view, int index,
				long id)
		{
			// Only index 1, the location row, reacts; each tap restarts both GPSInit and the
			// timer.
			switch(index)
			{
				case 1:
					//启动定位模块
					GPSInit();
					TimerInitAndStart();
					break;
			}
		}
	}
}
