/*
 * Shows a full-screen splash layout, records the app's open time and, one second later, opens the
 * login screen. The one-second wait runs on a Timer thread, which sends a message to a Handler
 * built on the main thread; that handler cancels the timer and starts the login activity.
 * onDestroy cancels the timer and drops any queued message, so login never opens after this screen
 * is gone. The activity also joins the application's activity list and reports resume and pause to
 * the analytics agent.
 */
package com.calvonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.database.DataHelper;
import com.dordevo.myInfo;
import com.renbera.login;
import com.mobclick.android.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class CalvoniaActivity extends Activity{
	private Timer EntryFunc;
	private Handler TimerHandler;
	private myInfo myself;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView; requesting one afterwards
		// throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        Log.v("CalvoniaActivity","onCreate");
        // The application object must be a myInfo, or this cast throws ClassCastException.
        myself = (myInfo) getApplicationContext();
        myself.Am.addActivity(this);
        // The helper is opened, used for the one write and closed at once, so no database handle
        // stays open on the splash screen.
        DataHelper dh = new DataHelper(this,myself.userCache);
		dh.SaveOpenTime(System.currentTimeMillis());
		dh.Close();
        InitAndStart();
    }
    private void EntryMain(){
		Intent intent = new Intent();
		intent.setClass(CalvoniaActivity.this, login.class);
		startActivity(intent);
	}
    
    private void InitAndStart(){
    	EntryFunc = new Timer();
    	// Created during onCreate, so this Handler is bound to the main thread's looper, and
    	// handleMessage runs there rather than on the Timer thread.
    	TimerHandler = new Handler(){
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
				case 1:
					// Cancelling ends the Timer's thread once it is done with this task, since the
					// task is not scheduled again.
					EntryFunc.cancel();
					EntryMain();
					break;
				}
    			super.handleMessage(msg);
			}
    	};
    	TimerTask Task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what=1;
				TimerHandler.sendMessage(message);
			}
		};
		// Opens the login screen after 1000 ms, unless the screen is destroyed first.
		EntryFunc.schedule(Task, 1000);
    }
    
    /**
     * Returns at once; when there is no network, the dialog stays open after false is returned,
     * and its button opens the system settings and closes this screen.
     */
    public boolean CheckNetAvailable(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so both a missing and an
		// unavailable network count as offline.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			Log.v("CheckNetAvailable", "not available!");
			new AlertDialog.Builder(this)
			.setMessage("检查到没有可用的网络连接,请打开网络连接")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ComponentName cn=new  ComponentName("com.android.settings","com.android.settings.Settings");    
					Intent intent=new Intent();    
					intent.setComponent(cn);    
					intent.setAction("android.intent.action.VIEW");     
					startActivity(intent);  
					finish();
				}
			}).show();
			return false;
		}
		return true;
	}
    
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Left before the second is up: login does not open.
		EntryFunc.cancel();
		TimerHandler.removeMessages(1);
	}
}
