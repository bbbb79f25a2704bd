/*
 * Landscape camera screen that checks for external storage, then shows a preview surface that
 * takes a picture when tapped. A tap enables the upload and cancel buttons. Upload opens MsgEdit
 * with the preview's photo name as the "PhotoName" extra, and cancel restarts the preview. Both
 * buttons start disabled, so a picture must be taken before anything can be uploaded.
 */
package com.renbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.calvonia.R;
import com.dordevo.myInfo;
import com.utils.ConstantUtil;
import com.utils.SDCardCheck;
import com.view.preview;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class takePhoto extends Activity {
	public preview mPreview;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
	private String fileName;
	private Date today;
	private TelephonyManager tm;
	String uploadPhotoName;
	Button uploadPhoto;
	Button cancelPhoto;
	@Override
	 public void onCreate(Bundle savedInstanceState) {  
		 // With no storage card, a dialog whose only button finishes this activity is shown;
		 // otherwise the photo directory is created.
		 checkSDCard(); 
		  super.onCreate(savedInstanceState);   
          requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);    
		  setContentView(R.layout.take_photo);  
		  myInfo myself = (myInfo) getApplicationContext();
		  myself.Am.addActivity(this);
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		  mPreview = (preview) findViewById(R.id.surfaceView1);
		  mPreview.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 mPreview.takePicture();
				 // uploadPhoto and cancelPhoto are assigned further down in onCreate, but clicks
				 // only arrive after onCreate returns, so both are set by then.
				 uploadPhoto.setEnabled(true);
				 cancelPhoto.setEnabled(true);
			 }
			 });
		  uploadPhoto = (Button) findViewById(R.id.upload_button);
		  uploadPhoto.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  Intent EditMsg = new Intent(getApplicationContext(),MsgEdit.class);
				  // The name comes from the preview at click time, so it refers to the last
				  // picture taken.
				  EditMsg.putExtra("PhotoName", mPreview.getPhotoName());
				  startActivity(EditMsg);
			  }
		  });
		  cancelPhoto = (Button) findViewById(R.id.cancel_button);
		  cancelPhoto.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 // Upload is disabled again so a discarded picture cannot be sent until the next
				 // tap takes a new one; cancel stays enabled.
				 mPreview.restartPreview();
				 uploadPhoto.setEnabled(false);
				 }
		  });
		  // Disabled at start because no picture exists until the preview is tapped.
		  uploadPhoto.setEnabled(false);
		  cancelPhoto.setEnabled(false);
	 }
	public void checkSDCard(){
	        if (SDCardCheck.existSDcard()) {
				File sdcard = Environment.getExternalStorageDirectory();
				// When the directory cannot be read, nothing is built and no dialog is shown.
				if (sdcard.canRead()) { // 如果不能读,则证明存储卡目录不存在
					SDCardCheck.buildDir(ConstantUtil.PHOTO_DIR);
				}
			}else{
				new AlertDialog.Builder(this).setMessage("检查到没有存储卡,请插入手机存储卡再开启本应用").setPositiveButton("确定",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	  takePhoto.this.finish();
		                    }
		                }).show();
			}
	}
}
