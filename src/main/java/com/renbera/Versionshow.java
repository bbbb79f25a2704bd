/*
 * Shows an About screen. onCreate reads the installed version name into appVersion, looks up the
 * title bar and text views in the version_show layout, fills them with a title, a version line,
 * contact lines and a fixed description, and makes the back button close the screen. The four
 * calls in onCreate must keep their order, because filling the text reads both appVersion and the
 * view fields set by the earlier steps.
 */
package com.renbera;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvonia.R;

public class Versionshow extends Activity {

	private Button title_back;// 返回键
	private TextView version_desciption;// 版本描述
	private TextView version_desciption1;
	private TextView version_desciption2;
	private TextView version_tips;
	private TextView version_detail;
	private TextView titlebar_name;
	private ImageView titlebar_fake_right;
	/**
	 * versionName of this app's own package. It stays null if the lookup fails, and string
	 * concatenation then prints the word null after the version prefix.
	 */
	private String appVersion;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_show);
		getPackageVersion();
		initControl();
		addControlShow();
		addControlListener();
	}
	
	private void initControl(){
		title_back = (Button)findViewById(R.id.titlebar_back);
		version_desciption = (TextView)findViewById(R.id.version_desciption);
		version_desciption1 =(TextView)findViewById(R.id.version_desciption1);
		version_desciption2=(TextView)findViewById(R.id.version_desciption2);
		version_tips = (TextView)findViewById(R.id.version_tips);
		version_detail = (TextView)findViewById(R.id.version_detail);
		titlebar_name=(TextView)findViewById(R.id.titlebar_name);
		titlebar_fake_right=(ImageView) findViewById(R.id.titlebar_fake_right);
		
	}
	
	private void addControlShow(){
		// The title bar views are switched to visible in code rather than left to the layout's own
		// visibility settings.
		titlebar_name.setText(R.string.about);
		titlebar_name.setVisibility(View.VISIBLE);
		title_back.setVisibility(View.VISIBLE);
		titlebar_fake_right.setVisibility(View.VISIBLE);
		version_desciption.setText("版本: "+appVersion);
		version_desciption1.setText("QQ群: 12345678");
		version_desciption2.setText("email: contact@mail.example");
		version_tips.setText("说明:");
		version_detail.setText("宠友是一款关于宠物的小应用。当前的版本集宠物百科，萌图秀秀，趣闻轶事等于一体，每天更新大量内容。让您于轻松快乐之余，也对您所钟爱的宠物了解更多~后续宠物日记，宠物交友陆续开发集成中，敬请期待！\n\nv0.5.14 修改记录\n  更改服务器配置\n");
	}
	
	private void addControlListener(){
		title_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Back only finishes this activity, which returns to whichever screen started it.
				finish();
			}
		});
	}
	
	private void getPackageVersion()
	{  
	     PackageManager pm = getPackageManager();
	     
	     try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			appVersion=pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {	
			e.printStackTrace();
		}
	     
	}
}
