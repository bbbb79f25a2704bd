/*
 * Decides how the app signs in on launch and runs the sign-in request. onCreate reads this
 * activity's saved uid, password and token through checkIfRemember. A saved token goes straight to
 * the next screen; a saved or handed-over password goes to loginServerWithPSW on a worker thread;
 * anything else goes to register in auto mode. A successful password login stores the returned
 * token with rememberMe, so the next launch takes the token path.
 */
package com.renbera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvonia.R;
import com.database.DataHelper;
import com.dordevo.myInfo;
import com.utils.ConstantUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Entry screen. On start it picks one path: saved credentials, credentials handed over by
 * register, or automatic registration. The login form appears only after a saved or handed-over
 * login is rejected or cannot reach the server.
 */
public class login extends Activity{
	
	
	DataHelper dh;
	/**
	 * True while the attempt in flight uses saved or handed-over credentials. On rejection,
	 * timeout or I/O error the worker thread clears it and asks messageHandler for the form,
	 * whereas a typed attempt (flag false) only gets a toast on rejection.
	 */
	private boolean logining_use_default;
	private EditText loginUserNameInput;
	private EditText loginUserPswInput;
	private myInfo myself;
	private Button registerButton;
	private ImageView loginBySinaweiboAccount;
	private ImageView loginByRenrenAccount;
	private Button signinButton;
	private TextView loginUserNameInputTip;
	private TextView loginUserPswInputTip;
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Built in onCreate on the main looper, so initDefaultLogin, which changes the layout, runs on
	 * the UI thread even when a worker thread sends the message.
	 */
	private Handler messageHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		myself = (myInfo) getApplicationContext();
		myself.Am.addActivity(this);
		// This dh stays open until finish(), or onDestroy when the screen is destroyed without finish.
		dh = new DataHelper(this,myself.userCache);		
		StringBuffer id = new StringBuffer();
		StringBuffer psw = new StringBuffer();
		StringBuffer token = new StringBuffer();
		String ID_from_register = null;
		String psw_from_register = null;
		Bundle bundle =getIntent().getExtras();
		// register hands over a new account as the ID and PSW extras; the second branch below
		// needs both to be present.
		if(bundle!=null)
		{
			ID_from_register = bundle.getString("ID");
			psw_from_register = bundle.getString("PSW");
		}
		setContentView(R.layout.main);
		Looper looper = Looper.myLooper();
		messageHandler = new MessageHandler(looper);
		Log.v("entry","entry");
		if(checkIfRemember(id,psw,token))
		{
			logining_use_default = true;//自动登录防止已经删除用户
			Log.v("entry","entry1");		
			// A saved uid equal to the literal cyx goes to automatic registration, whatever its
			// password or token.
			if(id.toString().equals("cyx"))
			{
				autoGeneRigister();
			}
			else if(token.toString().equals(""))
			{																	
				loginServerWithPSW(id.toString(),psw.toString());	 				
			}
			else
			{
				// A saved token is accepted without contacting the server: user data is loaded and
				// the next screen opens at once.
				myself.myInfoInit(id.toString(), "", token.toString());
				initDataAndOpenService();
				Intent subIntent = null;
				
				// A client version of exactly 1.0.0 opens the plain mylist screen; any other
				// version opens the functionTab tab host.
				if(ConstantUtil.getCilentVersion().equals("1.0.0"))//判断是否主动更新
				{
					subIntent = new Intent(getApplicationContext(),mylist.class);
				}
				else 
				{
					subIntent = new Intent(getApplicationContext(),functionTab.class);
				}
				startActivity(subIntent);
				finish();
			}	
		}
		else if(!(ID_from_register ==null || psw_from_register == null))
		{
			Log.v("entry","entry2");
			Log.v("register ID",ID_from_register);
			logining_use_default = true;
			loginServerWithPSW(ID_from_register, psw_from_register);//从报名页面过来，都默认登陆
		}
		else
		{
			Log.v("entry","entry3");
			autoGeneRigister();
		}
	}
	/**
	 * Opens a DataHelper of its own, separate from the field dh, and closes it before returning,
	 * so the field stays usable for storeMyself afterwards. The report service is stopped with an
	 * intent limited to this package, because newer Android releases reject implicit service
	 * intents.
	 */
	private void initDataAndOpenService()
	{	
		DataHelper dh = new DataHelper(this,myself.userCache);
		myself.getAllIDs(dh);		
		myself.GetInfoFromUC();		
		myself.firstOpenInit(dh);			
		dh.Close();
	    stopService(new Intent("com.rallevik.service.ReportService").setPackage(getPackageName()));
	}
	private void initControl()//初始化所有控件
	{
		signinButton= (Button) findViewById(R.id.signin_button);
		registerButton= (Button) findViewById(R.id.register_button);
		loginUserNameInputTip=(TextView) findViewById(R.id.login_user_input);
		loginUserPswInputTip=(TextView) findViewById(R.id.login_password_input);
		loginUserNameInput=(EditText) findViewById(R.id.username_edit);
		loginUserPswInput=(EditText) findViewById(R.id.password_edit);
		loginBySinaweiboAccount=(ImageView) findViewById(R.id.sina_weibo_image);
		loginByRenrenAccount=(ImageView) findViewById(R.id.renren_image);
		
	}
	/**
	 * Called only from MessageHandler. The login layout must be set before initControl, since
	 * those view ids exist only in it, and the listeners need the views initControl found.
	 * dropRemember wipes the saved values so the next launch does not retry them.
	 */
	private void initDefaultLogin()
	{
		Log.v("initDefaultLogin","entry initDefaultLogin");
		setContentView(R.layout.login);
		dropRemember();
		initControl();
		setLoginControlListener();
	}
	private void setLoginControlListener()//设置登陆界面各个控件事件监听
	{
		signinButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				String id= loginUserNameInput.getText().toString().trim();	
				String psw = loginUserPswInput.getText().toString().trim();
				// The name is checked first, so an empty name with an empty password shows only
				// the name tip. Input is trimmed, so spaces alone count as empty.
				if(id.equals(""))
				{
					loginUserNameInputTip.setText(R.string.username_no_empty);
					loginUserNameInputTip.setTextColor(Color.RED);
				}
				else if(psw.equals(""))
				{
					loginUserPswInputTip.setText(R.string.psw_no_empty);
					loginUserPswInputTip.setTextColor(Color.RED);
				}
				else
				{
					// logining_use_default is already false here, because every path that leads to
					// the form clears it, so a rejection shows a toast instead of redrawing the
					// form.
					loginServerWithPSW(id,psw);	
				}
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				startActivity(new Intent(login.this, register.class));
				finish();
			}
		});
	}
	private void autoGeneRigister()
	{
		Intent regi = new Intent(this,register.class);
		regi.putExtra("style", "auto");
		startActivity(regi);
		finish();
	}
	@Override
	public void finish() {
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
	
	/**
	 * Runs the request on a new thread, since the main thread may not do network I/O.
	 * Looper.prepare gives the thread a message queue, so it can show a Toast and create the
	 * delayed Handler below.
	 */
	private void loginServerWithPSW(final String userID,final String psw)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				// ConnectTimeoutException is an IOException, so its catch must come before the
				// IOException one to be reached.
				try
				{
					final String cmd = ConstantUtil.GenLoginCMDWithPSW();
					Log.v("loginServerWithPSW",cmd);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(cmd);
					MultipartEntity mpEntity = new MultipartEntity();
					mpEntity.addPart("username",new StringBody(userID));
					mpEntity.addPart("password",new StringBody(psw));
					mpEntity.addPart("token",new StringBody(""));
					httppost.setEntity(mpEntity);
					HttpResponse res= httpClient.execute(httppost);		
					int serverInfo = res.getStatusLine().getStatusCode();
					if(serverInfo == HttpStatus.SC_OK)
					{
						StringBuilder builder = new StringBuilder();
						BufferedReader buf = new BufferedReader(
				                new InputStreamReader(res.getEntity().getContent())
				        );   
				        // The body lines are joined without separators to form the token; a body
				        // of ab and cd on two lines gives abcd.
				        String s = buf.readLine();
				        while(s != null)
				        {
				        	builder.append(s);
				        	s = buf.readLine();
				        }
				        buf.close();
				        httpClient.getConnectionManager().shutdown();
				        Log.v("loginServerWithPSW","token received");
				        // Saved with an empty password plus the token, so the next launch takes
				        // the saved-token branch of onCreate.
				        rememberMe(userID, "", builder.toString());
						myself.myInfoInit(userID, "", builder.toString());
						initDataAndOpenService();
						myself.fetchUserInfo(myself);
						// storeMyself writes through the field dh, so it must run before finish
						// below closes that helper.
						myself.storeMyself(dh);
				        
				        Intent subIntent;				        
				        if(ConstantUtil.getCilentVersion().equals("1.0.0"))//判断是否主动更新
						{
				        	subIntent = new Intent(getApplicationContext(),mylist.class);
						}
						else 
						{
							subIntent = new Intent(getApplicationContext(),functionTab.class);
						}
				        startActivity(subIntent);
						finish();
						
					}
					else
					{
						// Only these three status codes count as a rejection; any other non-200
						// status ends the thread with nothing shown.
						if(serverInfo == ConstantUtil.LOGIN_ID_NOT_EXIST||
						   serverInfo == ConstantUtil.LOGIN_PSW_INVALID||
						   serverInfo == ConstantUtil.LOGIN_TOKEN_INACTIVE)
						{
							if(logining_use_default)
							{//登陆的是默认用户并且用户名和密码无效
								logining_use_default = false;
								Message message = Message.obtain();
								message.obj = "default info invalid";
								messageHandler.sendMessage(message);
							}
							else
							{
								Toast.makeText(getApplicationContext(), "用户名或密码有误!", Toast.LENGTH_SHORT)
						        .show();
							}
							
							// Quits after a LENGTH_SHORT toast has had its time, so the thread ends.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									Looper.myLooper().quit();
								}
							}, 3500);
					        Looper.loop();
					        Looper.myLooper().quit(); 
						}
					}
				}
				catch(ConnectTimeoutException e)
				{
					// Timeouts and I/O errors are logged; a login the user did not type shows the
					// form, as a rejected one does.
					Log.v("Exception","timeout");
					if(logining_use_default)
					{
						logining_use_default = false;
						// MessageHandler ignores message contents, so this empty message shows the
						// form just as the rejection path does.
						messageHandler.sendEmptyMessage(0);
					}
				}
				catch(IOException e)
				{
					Log.v("Exception","IOException");
					if(logining_use_default)
					{
						logining_use_default = false;
						messageHandler.sendEmptyMessage(0);
					}
				}	
			}
		}.start();
	}
	/**
	 * Sends the same request as loginServerWithPSW, but with the token in place of the password.
	 * On success it only sets the user info and opens the next screen, without calling rememberMe
	 * or initDataAndOpenService. Timeouts and I/O errors are only logged and leave
	 * logining_use_default unchanged.
	 */
	private void loginServerWithToken(final String userID,final String token)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				try 
				{
					final String cmd = ConstantUtil.GenLoginCMDWithPSW();
					Log.v("loginServerWithToken",cmd);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(cmd);
					MultipartEntity mpEntity = new MultipartEntity();
					mpEntity.addPart("username",new StringBody(userID));
					mpEntity.addPart("password",new StringBody(""));
					mpEntity.addPart("token",new StringBody(token));
					httppost.setEntity(mpEntity);
					HttpResponse res= httpClient.execute(httppost);
					
					int serverInfo = res.getStatusLine().getStatusCode();//200 login success else login fail
					if(serverInfo == HttpStatus.SC_OK)
					{
						Log.v("success","loginServerWithToken");
						myself.myInfoInit(userID, "", token);
						Intent subIntent;
						
						if(ConstantUtil.getCilentVersion().equals("1.0.0"))//判断是否主动更新
						{
							subIntent = new Intent(getApplicationContext(),mylist.class);
						}
						else 
						{
							subIntent = new Intent(getApplicationContext(),functionTab.class);
						}
						startActivity(subIntent);
						finish();
					}
					else
					{
						if(serverInfo == ConstantUtil.LOGIN_ID_NOT_EXIST||
						   serverInfo == ConstantUtil.LOGIN_PSW_INVALID||
						   serverInfo == ConstantUtil.LOGIN_TOKEN_INACTIVE)
						{
							if(logining_use_default)
							{//登陆的是默认用户并且用户名和密码无效
								logining_use_default = false;
								Message message = Message.obtain();
								message.obj = "default info invalid";
								messageHandler.sendMessage(message);
							}
							else
							{
								Toast.makeText(getApplicationContext(), "用户名或密码有误!", Toast.LENGTH_SHORT)
						        .show();
							}
							
							// Quits after a LENGTH_SHORT toast has had its time, so the thread ends.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									Looper.myLooper().quit();
								}
							}, 3500);
					        Looper.loop();
					        Looper.myLooper().quit(); 
						}
					}		
				}
				catch(ConnectTimeoutException e)
				{
					Log.v("Exception","++++++++++++++++++++++++++timeout");
				}
				catch(IOException e)
				{
					Log.v("Exception","IOException");
				}
		
			}
		}.start();
	}
	private void rememberMe(String uid,String psw,String token)
	{
		// getPreferences uses a file private to this activity, which checkIfRemember and
		// dropRemember also read and overwrite. commit writes before returning, and here it is
		// called from the worker thread.
		SharedPreferences sp  = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("uid", uid);
		editor.putString("psw", psw);
		editor.putString("token", token);
		// Commit the edits! 
		editor.commit();
	}
	private boolean checkIfRemember(StringBuffer id,StringBuffer passwd,StringBuffer token)//返回值为false时,id和passwd保持为空
	{
		// Returns true only when uid is non-empty and the password or token is non-empty. After a
		// token login, psw is empty and token is set, which gives true; after dropRemember all
		// three are empty, which gives false.
		boolean ret = false;
		SharedPreferences sp  = getPreferences(MODE_PRIVATE);
		String uid = sp.getString("uid", null);
		String psw = sp.getString("psw", null);
		String tk = sp.getString("token", null);
		if(!((uid == null) || (psw == null && tk == null)))
		{
			if(!(uid.equals("")||(psw.equals("")&&tk.equals(""))) )
			{
				id.append(uid);
				passwd.append(psw);
				token.append(tk);
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			ret = false;
		}
		return ret;
	}
	private void dropRemember()
	{
		// Writes empty strings instead of removing the keys; checkIfRemember treats empty values
		// as nothing saved.
		SharedPreferences sp  = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("uid", "");
		editor.putString("psw", "");
		editor.putString("token", "");
		editor.commit();
	}
	class MessageHandler extends Handler 
	{  
	    public MessageHandler(Looper looper) { 
	        super(looper); 
	    } 
	    @Override 
	    public void handleMessage(Message message) {
	    	// Every message switches the screen to the login form, whatever its content.
	    	initDefaultLogin();
	    }
	}
}
