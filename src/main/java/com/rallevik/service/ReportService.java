/*
 * Background service that fetches a count of new messages for the primary account every 30 minutes
 * and shows it as a badge on the home-screen widget. When connectivity returns, it uploads a daily
 * report and any usage periods not yet reported. Both jobs run on one HandlerThread: the Timer
 * task sends it a message, and the connectivity receiver posts to it, so each runs off the main
 * thread and one at a time. onStart schedules the timer; onDestroy unregisters the receiver,
 * cancels the timer and quits the thread.
 */
package com.rallevik.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.calvonia.R;
import com.database.DataHelper;
import com.dordevo.WeiBoInfo;
import com.dordevo.myInfo;
import com.utils.ConstantUtil;
import com.widget.widgetProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ReportService extends Service {
    private static final String TAG = "ReportService";
    /**
     * 1000 × 60 × 30 = 1,800,000 ms.
     */
    private final int TIME_DELAY = 1000*60*30;	//默认30分钟
    private String MyID = null;
    private String token = null;
    private Timer UpdateContentTimer;
    private TimerTask UpdateContentTimerTask;
    /**
     * A TimerTask can be scheduled only once; scheduling the same task again throws
     * IllegalStateException, which is why this flag exists.
     */
    private boolean UpdateContentScheduled = false;
    private Handler TimerHandler;
    private HandlerThread TimerThread;
    private ArrayList<WeiBoInfo> list;
    public static final String bootACTION = "android.intent.action.BOOT_COMPLETED";
    public static final String netACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String PERUSE_REPORT_TIME = "report_time";
    public static final String PERUSE_OPEN_TIME = "open_time";
    public static final String PERUSE_CLOSE_TIME = "close_time";
    public static final String DAILY_REPORT_TIME = "report_time";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	 private void initUpdateMsg(){
		 	// The first fetch runs 30 minutes after start, then every 30 minutes. A task is scheduled
		 	// only once, so a later start of the running service keeps that schedule.
		 	if(!UpdateContentScheduled){
		 		UpdateContentTimer.schedule(UpdateContentTimerTask, TIME_DELAY, TIME_DELAY);
		 		UpdateContentScheduled = true;
		 	}
	  }
	 
	 /**
	  * A count of 0 hides both the badge icon and its layout. Any other count shows them with the
	  * number as text, and the update reaches every widget of widgetProvider.
	  */
	 private void updateWidget(int num){
	    	AppWidgetManager awm = AppWidgetManager.getInstance(this);
	    	RemoteViews views = new RemoteViews(getPackageName(),R.layout.widget);
	    	if(num==0){
	    		views.setViewVisibility(R.id.num_icon, View.GONE);
	    		views.setViewVisibility(R.id.num_layout, View.GONE);
	    	}
	    	else{
	    	views.setViewVisibility(R.id.num_icon, View.VISIBLE);
	    	views.setViewVisibility(R.id.num_layout, View.VISIBLE);
	    	views.setTextViewText(R.id.num, ""+num);
	    	}
	    	awm.updateAppWidget(new ComponentName(this,widgetProvider.class), views);
	    }
	    	
	 @Override
	 public void onCreate() {
		 Log.v(TAG, "onCreate");
		 IntentFilter netCheck = new IntentFilter();
			netCheck.addAction(netACTION);
			netCheck.addAction(bootACTION);
			// Broadcasts reach this receiver on the main thread, so they cannot be handled before
			// onCreate returns, and by then TimerHandler is set.
			registerReceiver(mReceiver,netCheck);
		 UpdateContentTimer = new Timer();
		 // The timer task runs on the timer's own thread. Sending a message moves the fetch and
		 // the widget update onto this handler's thread, which keeps the network off the main one.
		 TimerThread = new HandlerThread(TAG);
		 TimerThread.start();
		 TimerHandler = new Handler(TimerThread.getLooper()) {
			 public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						Log.v(TAG, "fetch new info");
						// Each fetch builds its own myInfo instead of using the application
						// object, so its user cache and list start empty for every run.
						myInfo my = new myInfo();
						DataHelper dh = new DataHelper(ReportService.this,
								my.userCache);
						MyID = dh.GetMyPrimaryID();
						token = dh.GetMyPrimaryToken();
						my.myInfoInit(MyID, "", token);
						// The stored list is loaded into my.weiBoList before the call below, which
						// takes that list along with the id and token.
						dh.InitDataWhenPowerOn(my.weiBoList);
						dh.Close();
						int count = myInfo.GetNewFingMsgNum(MyID, token,my.weiBoList);
						Log.v(TAG, "count = "+count);
						updateWidget(count);
						break;
					}
					super.handleMessage(msg);
				}
		};
		UpdateContentTimerTask = new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				TimerHandler.sendMessage(message);
			}
		};
	 }
	
	@Override
	public void onDestroy() { 
		unregisterReceiver(mReceiver);
		UpdateContentTimer.cancel();
		// Quitting the looper discards fetches and reports that are still queued.
		TimerThread.quit();
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		initUpdateMsg();
	}
	
	 BroadcastReceiver mReceiver= new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(netACTION))
				{
					// The extra is true only when no network is left; a missing extra defaults to
					// false and is handled as connected.
					boolean isBreak = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					if(isBreak){
						Log.v(TAG, "ReportService net unconnected!!");
					}
					else{
						// Sent on the handler's thread, off the main one, one change after another.
						TimerHandler.post(new Runnable() {
							public void run() {
								updateDailyReport();
								updatePeruseReport();
							}
						});
						Log.v(TAG, "ReportService net connected!!");
					}
				}
				
				else if(intent.getAction().equals(bootACTION)){
					Log.v(TAG, "NetCheck boot!");
					// If the service is already running, this only calls onStart again, and the
					// existing schedule is kept.
					Intent restartIntent = new Intent(context, ReportService.class); 
					context.startService(restartIntent); 
				}
			}
		};
		
	/**
	 * Blocking HTTP POST of the username as a multipart field. It returns true only on status 200;
	 * a null username, any other status, or a protocol or I/O error gives false, and nothing is
	 * retried here.
	 */
	public boolean DailyReport(String username)
	{
		boolean result = false;
		String freshUrl = ConstantUtil.GenSendDailyReport();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(freshUrl);

		if (username == null)
		{
			result = false;
		}
		else
		{
			try {
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("username", new StringBody(username));
				httppost.setEntity(entity);
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = true;
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
		}
		return result;

	}
	
	/**
	 * Same as DailyReport, but it also sends the start and end times as decimal millisecond
	 * strings. Both times must be non-null, since toString is called on them.
	 */
	public boolean PeruseReport(String username, Long startTime, Long endTime)
	{
		boolean result = false;
		String freshUrl = ConstantUtil.GenSendPeruseReport();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(freshUrl);

		if (username == null)
		{
			result = false;
		}
		else
		{
			try {
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("username", new StringBody(username));
				entity.addPart("starttime",  new StringBody(startTime.toString()));
				entity.addPart("endtime", new StringBody(endTime.toString()));
				httppost.setEntity(entity);
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = true;
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
		}
		return result;
	}
	
	public void updateDailyReport()
	{
		Log.v("updateDailyReport", "updateDailyReport");
		DataHelper dh = new DataHelper(ReportService.this,null);
		// The time is saved only after a successful upload, so a failed daily report is tried
		// again on the next connectivity change.
		Long last = dh.GetLastedDailyReportTime();
		Long current = System.currentTimeMillis();
		
		Date lastDate = new Date(last);
		Date currDate = new Date(current);
		
		//if next day
		if ( (currDate.getDate()!=lastDate.getDate()) || currDate.getMonth()!=lastDate.getMonth() || currDate.getYear()!=lastDate.getYear())
		{
			if (DailyReport(dh.GetMyPrimaryID()))
			{
				Log.v("updateDailyReport", "dh.SaveDailyReport(current)");
				dh.SaveDailyReport(current);
			}
		}
		
		dh.Close();
	}
	
	public void updatePeruseReport()
	{
		Log.v("updatePeruseReport", "updatePeruseReport");
		DataHelper dh = new DataHelper(ReportService.this,null);
		String id = dh.GetMyPrimaryID();
		
		// With no primary account stored, nothing is uploaded, but the helper is still closed.
		if ( id != null)
		{
			boolean result = false;

			ArrayList<PeruseReport> prlist = dh.GetAllUnreportedUseTime();
			for (PeruseReport pr : prlist)
			{
				Log.v("updatePeruseReport", "upload time!!");
				// Only a period the server accepts is marked, so a failed one is sent again on the
				// next connectivity change.
				result=PeruseReport(id,pr.startTime, pr.endTime);
				if (result)
				{
					// Records the current time as the report time of the period ending at
					// pr.endTime.
					dh.SavePeruseReportTime(pr.endTime, System.currentTimeMillis());
				}
			}
		}
		dh.Close();
	}
	
	/**
	 * One usage period read from the database. Its fields are package-private and read directly by
	 * updatePeruseReport.
	 */
	public static class PeruseReport
	{
		Long startTime;
		Long endTime;
		Long reportTime;
		
		public PeruseReport(Long s,Long e, Long r)
		{
			startTime = s;
			endTime = e;
			reportTime = r;
		}
	}
}
