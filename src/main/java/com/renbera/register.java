/*
 * Creates an account by POSTing a username and password as a multipart form to the URL from
 * ConstantUtil.GenRegisterCMD. The values come either from the sign-up form or, when the activity
 * is started with extra style "auto", from the device ID used as both. On HTTP 200 or the
 * already-exists code, it opens login with the ID and PSW extras and finishes. The request runs on
 * a thread with its own Looper so it can show toasts.
 */
package com.renbera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvonia.R;
import com.dordevo.myInfo;
import com.utils.ConstantUtil;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class register extends Activity {

	private Button registerSigninButton;

	private TextView registerUserNameInputTip;
	private TextView registerPswInputTip;
	private TextView registerPswInputAgainTip;
	private EditText registerUsernameInput;
	private EditText registerPswInput;
	private EditText registerPswInputAgain;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Any extras bundle skips the layout entirely. Only style "auto" then does anything, and
		// any other style leaves an empty screen.
		if (bundle != null) {
			String style = bundle.getString("style");
			if (style.equals("auto")) {
				autoGeneID();
			}
		} else {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
			setContentView(R.layout.register);

			initControl();
			setRegisterControlListener();
		}
		// Both paths register with Am, so finishAll also closes this activity.
		myInfo myself = (myInfo) this.getApplicationContext();
		myself.Am.addActivity(this);
	}

	private void initControl() {
		registerSigninButton = (Button) findViewById(R.id.register_signin_button);
		registerUserNameInputTip = (TextView) findViewById(R.id.register_user_input);
		registerPswInputTip = (TextView) findViewById(R.id.register_password_input);
		registerPswInputAgainTip = (TextView) findViewById(R.id.register_password_input_again);
		registerUsernameInput = (EditText) findViewById(R.id.register_username_edit);
		registerPswInput = (EditText) findViewById(R.id.register_password_edit);
		registerPswInputAgain = (EditText) findViewById(R.id.register_password_edit_again);
	}

	private void setRegisterControlListener() {
		registerSigninButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String id = registerUsernameInput.getText().toString().trim();
				String psw = registerPswInput.getText().toString().trim();
				String psw_again = registerPswInputAgain.getText().toString()
						.trim();
				// Fields are checked in order and only the first problem is marked. A password
				// mismatch clears both password fields, and the user must retype them.
				if (id.equals("")) {
					registerUserNameInputTip.setText(R.string.username_no_empty);
					registerUserNameInputTip.setTextColor(Color.RED);
				} else if (psw.equals("")) {
					registerPswInputTip.setText(R.string.psw_no_empty);
					registerPswInputTip.setTextColor(Color.RED);
				} else if (psw_again.equals("")) {
					registerPswInputAgainTip.setText(R.string.psw_no_empty);
					registerPswInputAgainTip.setTextColor(Color.RED);
				} else if (!psw.equals(psw_again)) {
					registerPswInputTip.setText(R.string.psw_no_unified);
					registerPswInput.setText("");
					registerPswInputAgain.setText("");
				} else {
					registerToServer(id, psw);
				}

			}
		});
	}

	public void registerToServer(final String userID, final String psw) {
		new Thread(){
			public void run() {
				// Toast needs a Looper on its thread, so this background thread prepares one
				// before any toast is made.
				Looper.prepare();
				try {
					String cmd = ConstantUtil.GenRegisterCMD();
					DefaultHttpClient httpClient = new DefaultHttpClient();
			 		HttpPost httppost = new HttpPost(cmd);    
			 		MultipartEntity entity = new MultipartEntity();  
		        	entity.addPart("username",new StringBody(userID));
		        	entity.addPart("password",new StringBody(psw));
		        	
		        	httppost.setEntity(entity);  
		        	HttpResponse response;
		        	
		    		 response = httpClient.execute(httppost);  

					int responseCode = response.getStatusLine().getStatusCode();
					// The client is shut down once the status code is read; the response body is
					// never used.
					httpClient.getConnectionManager().shutdown();
					
					// An id that already exists counts as success. For example, running auto
					// registration again with the same device ID still moves on to login.
					if (responseCode == HttpStatus.SC_OK
							|| responseCode == ConstantUtil.REGISTER_ID_ALREADY_EXIST) {
						
						
						Log.v("success", cmd);
						Toast.makeText(getApplicationContext(), "注册成功!", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(register.this, login.class);
						intent.putExtra("ID", userID);
						intent.putExtra("PSW", psw);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "注册失败!", Toast.LENGTH_SHORT).show();
					}
				} catch (MalformedURLException e) {
					Log.v("sb", "MalformedURLException");
				} catch (IOException e) {
					Log.v("sb", "IOException");
					Toast.makeText(getApplicationContext(), "注册失败!", Toast.LENGTH_SHORT).show();
				}
				// Runs the toast on this thread's looper, then quits so the thread ends.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Looper.myLooper().quit();
					}
				}, 3500);
				// The loop handles the toasts until the delayed quit fires 3500 ms later, and then
				// the thread ends.
				Looper.loop();
			};
		}.start();
	}

	private void autoGeneID() {
		TelephonyManager telephonyManager = ((TelephonyManager) this
				.getSystemService(this.TELEPHONY_SERVICE));
		// getDeviceId requires the phone-state permission. The same value is sent as both username
		// and password.
		String imei = telephonyManager.getDeviceId();
		registerToServer(imei, imei);
	}
}
