/*
 * Profile editor that binds its views to the profile held in the application object myInfo. Each
 * row opens a popup, a date picker, a gallery pick or the constellation screen, and these write
 * the new value straight into myInfo and set userInfoChanged or userIconChanged. Save, or exit
 * with save, runs saveAllInfo on a worker thread, which pushes the flagged changes and posts the
 * outcome to the UI-thread handler. Back with pending flags asks whether to save, and declining
 * refetches the profile to drop local edits. The views are refilled whenever the window regains
 * focus, so values changed elsewhere reappear.
 */
package com.renbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dralafen.AsyncImageLoader;
import com.calvonia.R;
import com.dordevo.ImageStyle;
import com.dordevo.myInfo;
import com.utils.ConstantUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;

/**
 * @method 编辑个人资料
 */
public class userInfoEdit extends Activity{
	/**
	 * Holds the latest instance until it is destroyed; it is used as the Context for the popups and
	 * the date picker.
	 */
	public static userInfoEdit uie;
	/**
	 * Shows the icon and, after an icon upload, drops the cached file so the new one is reloaded.
	 */
	private AsyncImageLoader asyncImageLoader; 
	private myInfo myself;   //引入Application中存储的个人信息
	private Drawable userIconTemp; 
	/**
	 * Fixed path reused for every gallery pick, so each new pick overwrites the previous resized
	 * image; it is also the file uploaded on save.
	 */
	private String userIconFullName;       // 用户图标名 
	private ProgressDialog pd;
	private ImageView  editor_icon;        //用户图标
	private LinearLayout editor_updateIcon;     //基本资料-用户图像-Layout---点击可修改用户图像
	private LinearLayout editor_updateNickName; //基本资料-昵称-Layout-----点击可修改用户昵称
	private LinearLayout editor_updateBirthday; //基本资料-生日-Layout-----点击可修改用户生日
	private LinearLayout editor_updateConstellation; //基本资料-星座-Layout-点击可修改用户星座
	private LinearLayout editor_updateIntro;    //基本资料-自我介绍-Layout-点击可修改用户简介
	private RadioButton editor_male;       //基本资料-性别男
	private RadioButton editor_female;     //基本资料-性别女
	private TextView editor_nickName;      //基本资料-昵称
	private TextView editor_birthday;      //基本资料-生日
	private TextView editor_constellation; //基本资料-星座
	private TextView editor_intro;         //基本资料-简介
	//标题的各种组件
	private  Button titlebar_back,titlebar_save;
	private  ProgressBar titlebar_progress;
	
	/**
	 * Dirty flags: every edit sets one, and saveAllInfo clears each only when its update succeeds;
	 * Back and the Back key read them to decide whether to ask about saving.
	 */
	private Boolean userIconChanged=false;
	private Boolean userInfoChanged=false;
	
	/**
	 * This handler is created with the activity on the UI thread, so it can touch views after the
	 * background save. msg.what is the code given to processThread, or 0 after a save that did not
	 * go through: 1 saves and then finishes, any other value saves and stays.
	 */
	private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// pd was opened by the processThread call that led to this message, so it is set here.
		pd.dismiss();
		// Undoes the title bar swap made in processThread.
		titlebar_progress.setVisibility(View.GONE);
		titlebar_save.setVisibility(View.VISIBLE);
		if(msg.what==1){
			finish();// 点击保存并退出就结束当前Activity。如果点击保存则不退出。
		}
	}
  };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_edit);	
		// Set before the listeners are attached; the popups and the date picker use uie as their
		// Context.
		uie=this;
		myself = (myInfo) getApplicationContext();
		myself.Am.addActivity(this);
		asyncImageLoader=new AsyncImageLoader(myself);
		userIconFullName=ConstantUtil.PHOTO_DIR+"/"+"userIcon";  // userIconName
		// Order matters: the views must be found before addControlShow and addControlListener
		// touch them.
		initControl();
		addControlShow();
		addControlListener();
	}
	
	private void initControl(){		
		editor_icon=(ImageView)findViewById(R.id.editor_icon);
		editor_male=(RadioButton)findViewById(R.id.editor_male);
		editor_female=(RadioButton)findViewById(R.id.editor_female);
		editor_nickName = (TextView)findViewById(R.id.editor_nickName);
		editor_birthday = (TextView)findViewById(R.id.editor_birthday);
		editor_constellation = (TextView)findViewById(R.id.editor_constellation);
		editor_intro = (TextView)findViewById(R.id.editor_intro);
		editor_updateIcon = (LinearLayout) findViewById(R.id.editor_updateIcon);
		editor_updateNickName = (LinearLayout) findViewById(R.id.editor_updateNickName);
		editor_updateBirthday = (LinearLayout) findViewById(R.id.editor_updateBirthday);
		editor_updateConstellation = (LinearLayout) findViewById(R.id.editor_updateConstellation);
		editor_updateIntro = (LinearLayout) findViewById(R.id.editor_updateIntro);
		// Title的各种组件
		titlebar_progress =(ProgressBar)findViewById(R.id.titlebar_progress);
		titlebar_save = (Button)findViewById(R.id.titlebar_home);
		titlebar_back = (Button)findViewById(R.id.titlebar_back);
	}
	
	/**
	 * @method  绑定个人信息显示
	 */
	private void addControlShow(){
		// After a gallery pick the profile holds ImageStyle(3, userIconFullName), so the local
		// resized file is what shows here.
		asyncImageLoader.setImageViewResource(editor_icon, myself.getUserIcon());
		if (myself.getMale()) { 
			editor_male.setChecked(true);
			editor_female.setChecked(false); 
		} else {
			editor_male.setChecked(false);
			editor_female.setChecked(true);
		}
		editor_nickName.setText(myself.getUserName()); 
		// java.sql.Date prints as yyyy-mm-dd.
		editor_birthday.setText(myself.getBirthday().toString());
		// The profile stores a constellation value that CI turns into a display name.
		editor_constellation.setText(myself.getCI().getOneConstellationName(myself.getConstellation()));
		editor_intro.setText(myself.getDescription());
		// 设置标题相关的显示和背景
		titlebar_save.setText(R.string.save);
		titlebar_save.setBackgroundResource(R.drawable.title_button_pb);
		titlebar_save.setVisibility(View.VISIBLE);
		titlebar_progress.setVisibility(View.GONE);
		titlebar_back.setText(R.string.back);
		titlebar_back.setBackgroundResource(R.drawable.title_button_pb);
		titlebar_back.setVisibility(View.VISIBLE);
	}
	
	/**
	 * @method 设置监听器
	 */
	private void addControlListener(){
		editor_updateIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setUserIcon(uie,editor_icon);
			}
		});
		editor_male.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Radio clicks write to the profile at once; the flag makes Back ask before
				// leaving.
				userInfoChanged = true;
				myself.setMale(true);
			}
		});
		editor_female.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userInfoChanged = true;
				myself.setMale(false);
			}
		});
		editor_updateNickName.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				modifyName(uie,editor_nickName);
			}
		});
		editor_updateBirthday.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {			
				modifyBirthday(uie);
			}
		});
		editor_updateConstellation.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The flag is set on opening, before any choice, so leaving the constellation
				// screen unchanged still makes Back ask about saving.
				userInfoChanged = true;
				Intent con = new Intent(getApplicationContext(), ConstellationShow.class);
				startActivity(con);
			}
		});
		editor_updateIntro.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// editor_nickName serves only as the anchor for the centred popup; the intro text
				// is refreshed by addControlShow when focus returns.
				modifyIntro(uie,editor_nickName);
			}
		});
		titlebar_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Code 0 saves and keeps the screen open.
				processThread(0);
			}
		});
		titlebar_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same check as the hardware Back key in onKeyDown.
				if (userIconChanged||userInfoChanged) {
					dialogForExit();
				} else {
					finish();
				}
			}
		});
	}
	
	private void processThread(int code) {
		// A blocking progress dialog plus the spinner in place of the save button keep a second
		// save from starting while this one runs; the handler undoes both.
		pd = ProgressDialog.show(this, "请等待", "设置中…");
		titlebar_save.setVisibility(View.GONE);
		titlebar_progress.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				// A save that did not go through keeps the screen open (code 0), edits and all.
				handler.sendEmptyMessage(saveAllInfo() ? code : 0);
			}

		}.start();
	}
	/**
	 * Runs on the worker thread and returns true only when both flags end cleared, including when
	 * neither was set. Example: the info update succeeds and the icon upload fails, so
	 * userInfoChanged becomes false, userIconChanged stays true and false is returned, and the
	 * handler gets 0.
	 */
	@SuppressWarnings("deprecation")
	private boolean saveAllInfo() {
		// Each flag is cleared only after its update call went through, so a second save sends
		// only what is not saved yet.
		if (userInfoChanged) {// 保存个人信息
			if (myself.UpdateMyInfo())
				userInfoChanged = false;
		}
		if (userIconChanged) {// 保存头像
			boolean iconSaved = myself.UpdateMyIcon(userIconFullName);     //uploadMyIcon
			Log.v("saveAllInfo", "save to server");
			// Refetched after the upload, whether or not it succeeded, so getUserIcon below
			// reflects the server's copy before the cache check.
			myself.fetchMyInfo();  //重新获取一遍数据
			userIconChanged = !iconSaved;
			// When the refetched icon has Style 2, its Image key is removed from both the app
			// cache and the loader's file cache, so the next display loads the new picture.
			if (myself.getUserIcon().Style == 2) {
				Log.v("saveAllInfo", "delete from cache");
				myself.imageCache.RemoveImage(myself.getUserIcon().Image.toString());
				asyncImageLoader.removeFileFromCache(myself.getUserIcon().Image.toString());
			}
		}
		return !userInfoChanged && !userIconChanged;
	}
	/**
	 * 用户头像设置按钮  PopupWindow
	 * @method    不是Toast，不会显示在系统顶级窗口
	 */
	public void setUserIcon(Context context, View parent) {
		// Focusable popup 400 px wide, centred on parent; from_exist is the one option given a
		// listener, and it launches a picker with request code 1, handled in onActivityResult.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = layoutInflater.inflate(R.layout.pop_select_photo_from, null, false);
		popView.setBackgroundResource(R.drawable.rounded_corners_view);
		final PopupWindow pw = new PopupWindow(popView, 400,
		ViewGroup.LayoutParams.WRAP_CONTENT,true);
		pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_pop));
		//从相册选取
		TextView existPhoto = (TextView) popView.findViewById(R.id.from_exist);
		existPhoto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The popup is closed before the picker starts, so it is not left over the screen
				// on return.
				pw.dismiss();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
			}
		});
		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick changes nothing and skips the super call.
		if (resultCode == RESULT_OK) {
			// 选择相册中的图片  
			if (requestCode == 1) {
				Uri originalUri = data.getData();
				ContentResolver cr = this.getContentResolver();
				try {
					// Decodes the picked image only to check that it opens; a
					// FileNotFoundException or IOException here jumps to a catch before any state
					// changes.
					MediaStore.Images.Media.getBitmap(cr,originalUri);
					String[] proj = {MediaStore.Images.Media.DATA};
					// Maps the content uri to a filesystem path through the DATA column, which the
					// resize below needs.
					Cursor actualimagecursor = managedQuery(originalUri, proj,null,null,null); 
					
					int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					String img_path = actualimagecursor.getString(actual_image_column_index); 
					Log.v("path",""+img_path);
					// Resizes to 150 by 100 into userIconFullName; the profile then points at that
					// local file and the flag makes the next save upload it.
					userIconTemp = AsyncImageLoader.resizeImage2(img_path,150, 100,userIconFullName);
					myself.setUserIcon(new ImageStyle(3,userIconFullName));
					userIconChanged = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					// No DATA column: the picture has no file path, and the icon stays as it was.
					e.printStackTrace();
				} 
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns when a popup or the date picker closes or ConstellationShow finishes, so
		// edits made there are shown again here.
		if (hasFocus) {
			addControlShow();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static is cleared only if no newer instance has replaced it.
		if (uie == this) {
			uie = null;
		}
	}
	
	/**
	 * modify nick name
	 */
	public void modifyName(Context context, View parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = layoutInflater.inflate(R.layout.pop_user_name_edit, null, false);
		popView.setBackgroundResource(R.drawable.rounded_corners_view);
		// Focusable, so the EditText can take keyboard input; 300 px wide.
		final PopupWindow pw = new PopupWindow(popView, 300,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_pop));
		// 编辑用户昵称
		final EditText edtUsername = (EditText) popView.findViewById(R.id.username_edit);
		edtUsername.setText(myself.getUserName());
		Button btnOK = (Button) popView.findViewById(R.id.BtnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK stores the text as typed; Cancel leaves the profile unchanged.
				userInfoChanged = true;
				myself.setUserName(edtUsername.getText().toString()); 				
				pw.dismiss();
			}
		});
		Button btnCancel = (Button) popView.findViewById(R.id.BtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}
	/**
	 * modify intro
	 */
	public void modifyIntro(Context context, View parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = layoutInflater.inflate(R.layout.pop_intro_edit, null, false);
		popView.setBackgroundResource(R.drawable.rounded_corners_view);
		final PopupWindow pw = new PopupWindow(popView, 300, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_pop));
		// 编辑用户简介
		final EditText edtUsername = (EditText) popView.findViewById(R.id.username_edit);
		edtUsername.setText(myself.getDescription());
		Button btnOK = (Button) popView.findViewById(R.id.BtnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userInfoChanged = true;
				myself.setDescription(edtUsername.getText().toString());
				pw.dismiss();
			}
		});
		Button btnCancel = (Button) popView.findViewById(R.id.BtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
	/**
	 * modify Birthday
	 */
	public void modifyBirthday( Context context) {
		DatePickerDialog.OnDateSetListener setBirthday = new DatePickerDialog.OnDateSetListener() {
	
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The java.sql.Date constructor takes years since 1900 and a zero-based month, as
				// DatePicker gives: picking 1990, month 4, day 15 makes Date(90, 4, 15), which is
				// 1990-05-15.
				Date date = new Date(year-1900, monthOfYear, dayOfMonth);
				userInfoChanged = true;
				myself.setBirthday(date);  
			}
		};
		// Reverse conversion: getYear()+1900 restores the full year, and getMonth is already
		// zero-based like the picker.
		DatePickerDialog dpd =new DatePickerDialog(context,setBirthday,
				myself.getBirthday().getYear()+1900,
				myself.getBirthday().getMonth(),
				myself.getBirthday().getDate());
		dpd.show();
	}
	/**
	 * modify Phone num
	 */
	public void modifyPhoneNum(Context context, View parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = layoutInflater.inflate(R.layout.pop_phone_num_edit, null, false);
		popView.setBackgroundResource(R.drawable.rounded_corners_view);
		final PopupWindow pw = new PopupWindow(popView, 300,	ViewGroup.LayoutParams.WRAP_CONTENT,true);
		pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_pop));
		final EditText edtPhoneNum = (EditText) popView.findViewById(R.id.phone_num_edit);
		edtPhoneNum.setText(myself.getPhoneNum());
		Button btnOK = (Button) popView.findViewById(R.id.BtnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No dirty flag is set here, so Back does not ask and saveAllInfo sends the number
				// only together with another flagged info edit.
				myself.setPhoneNum(edtPhoneNum.getText().toString());
				pw.dismiss();
			}
		});
		Button btnCancel = (Button) popView.findViewById(R.id.BtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);
	} 
	
	/**
	 * Confirm saves with code 1, which finishes after a save that goes through; cancel refetches
	 * the profile over the unsaved local edits and then finishes.
	 */
	protected void dialogForExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否保存?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				processThread(1);
			};
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
	          	// 恢复信息
				myself.fetchMyInfo();  //不进行保存操作，刷新一下
				// 返回到个人信息设置Tab
				finish();
			};
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v("functionTab","onKeyDown");
		// A repeat count of 0 ignores auto-repeat events from a held key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (userIconChanged || userInfoChanged) {// 返回时若需要保存
				dialogForExit();
				// Returning without calling super keeps the default Back action from finishing the
				// screen; the dialog decides instead.
				return false;
			} else {
				// 返回到个人信息设置Tab
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
