/*
 * Wraps one writable SQLite database opened through SqliteHelper and maps app objects to and from
 * its five tables: cached messages, their authors, stored accounts, daily report times and
 * open/close usage sessions. The constructor opens the database once and every method reuses that
 * handle, so Close must be the last call. Messages and authors are read back in two steps:
 * GetMsgList fills a list from the message table, then inflateUser attaches each author, from the
 * shared UserInfoCache first and otherwise from the user table. Usage sessions move through three
 * states: opened with close and report times 0, closed, then stamped as reported.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dralafen.UserInfoCache;
import com.rallevik.service.ReportService.PeruseReport;
import com.calvonia.R;
import com.dordevo.ImageStyle;
import com.dordevo.User;
import com.dordevo.WeiBoInfo;
import com.dordevo.myInfo.UserContent;

import java.util.ArrayList;
import java.util.Date;

public class DataHelper{

	private static String DB_NAME = "calvonia.db"; //数据库名称

	/**
	 * Passed to SqliteHelper; raising it makes SQLiteOpenHelper run onUpgrade on an existing file,
	 * which ends with every table dropped and recreated, so all stored rows are lost.
	 */
	private static int DB_VERSION = 4; //数据库版本
    private SqliteHelper dbHelper;
    /**
     * The single handle every method uses; it is opened in the constructor and closed only by
     * Close.
     */
    private SQLiteDatabase db;
    /**
     * In-memory author lookup that inflateUser checks before querying the user table; authors
     * loaded from disk are added to it.
     */
    private UserInfoCache userCache;
    
    
    /**
     * getWritableDatabase creates or upgrades the file on first use, so constructing this object
     * may run SqliteHelper.onCreate or onUpgrade.
     */
    public DataHelper(Context context, UserInfoCache uc) {
    	dbHelper = new SqliteHelper(context, DB_NAME, null, DB_VERSION);
        db = dbHelper.getWritableDatabase();
		userCache = uc;
    }

    /**
     * Closes the handle and then the helper; any later call on this object works on a closed
     * database.
     */
    public void Close()
    {
    	db.close();
    	dbHelper.close();
    }
    //往message表插入一条数据
    public Long SaveMessage(WeiBoInfo msg){
    	// Null title, text and forwarded id are stored as empty strings, so GetMsgList never reads
    	// null for them; both image fields must be non-null because Image.toString() is called on
    	// each, and the time must be non-null for getTime().
    	ContentValues values = new ContentValues();
		values.put(SqliteHelper.MESSAGE_MSGID, msg.getId());
		values.put(SqliteHelper.MESSAGE_USERID, msg.getUserId());
		values.put(SqliteHelper.MESSAGE_NICKNAME, msg.getNickname());
		values.put(SqliteHelper.MESSAGE_TIME, msg.getTime().getTime());
		values.put(SqliteHelper.MESSAGE_TITLE, msg.getTitle()==null?"":msg.getTitle());
		values.put(SqliteHelper.MESSAGE_TEXT, msg.getText()==null?"":msg.getText());
		values.put(SqliteHelper.MESSAGE_FILE, msg.getImageURL().Image.toString());
		values.put(SqliteHelper.MESSAGE_FILE_T, msg.getImageThumbURL().Image.toString());
		values.put(SqliteHelper.MESSAGE_COMMENT_COUNT, msg.commentCount);
		values.put(SqliteHelper.MESSAGE_TWEETED_COUNT, msg.tweetedCount);
		values.put(SqliteHelper.MESSAGE_TWEETED_ID, msg.tweetedMsgID==null?"":msg.tweetedMsgID);
		
		// insert returns the new row id, or -1 if SQLite rejects the row; msgid is not checked for
		// duplicates, so saving the same message twice yields two rows.
		Long uid = db.insert(SqliteHelper.TB_MSG_NAME, null, values);
		Log.e("SaveMessage",""+uid);
		return uid;
    }
    /**
     * 删除微博
     * @param msgid
     */
    public void RemoveMessage(String msgid){
    	// Deletes every row with this msgid, so duplicates left by repeated SaveMessage calls all
    	// go at once.
    	db.delete(
    			SqliteHelper.TB_MSG_NAME, 
    			SqliteHelper.MESSAGE_MSGID+"=?", 
    			new String[]{String.valueOf(msgid)}
    			);
    }
    
    /**
     * 更新消息
     * @param msg
     */
    public void UpdateMessage(WeiBoInfo msg){
        // Builds the same column set as SaveMessage, msgid included, and overwrites every row
        // whose msgid equals the message id; when no row matches nothing is written and the logged
        // count is 0.
        ContentValues values = new ContentValues();
		values.put(SqliteHelper.MESSAGE_MSGID, msg.getId());
		values.put(SqliteHelper.MESSAGE_USERID, msg.getUserId());
		values.put(SqliteHelper.MESSAGE_NICKNAME, msg.getNickname());
		values.put(SqliteHelper.MESSAGE_TIME, msg.getTime().getTime());
		values.put(SqliteHelper.MESSAGE_TITLE, msg.getTitle()==null?"":msg.getTitle());
		values.put(SqliteHelper.MESSAGE_TEXT, msg.getText()==null?"":msg.getText());
		values.put(SqliteHelper.MESSAGE_FILE, msg.getImageURL().Image.toString());
		values.put(SqliteHelper.MESSAGE_FILE_T, msg.getImageThumbURL().Image.toString());
		values.put(SqliteHelper.MESSAGE_COMMENT_COUNT, msg.commentCount);
		values.put(SqliteHelper.MESSAGE_TWEETED_COUNT, msg.tweetedCount);
		values.put(SqliteHelper.MESSAGE_TWEETED_ID, msg.tweetedMsgID==null?"":msg.tweetedMsgID);
		
		int uid = db.update(
				SqliteHelper.TB_MSG_NAME, 
				values, 
				SqliteHelper.MESSAGE_MSGID+"=?", 
				new String[]{String.valueOf(msg.getId())});
		Log.e("UpdateMessage",uid+"");

    }
    /**
     * 得到表中第一条数据的msgid
     * @return
     */
    public String GetLastestMsgId() {
    	String id = "";
		// No selection or ORDER BY is given, so the id comes from whichever row SQLite returns
		// first; the loop breaks after one read and acts as an if, and on an empty table id keeps
		// its initial value.
		Cursor cursor =db.query(
					SqliteHelper.TB_MSG_NAME, 
					null, 
					null, 
					null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			id = cursor.getString(cursor.getColumnIndex(SqliteHelper.MESSAGE_MSGID));
			break;
		}
		cursor.close();
		return id;
    }
    
    /**
     * Appends one WeiBoInfo per row to the caller's list without clearing it; author objects are
     * not set here, which is why InitDataWhenPowerOn runs inflateUser afterwards.
     */
    public void GetMsgList(ArrayList<WeiBoInfo> wbilist) {
		Cursor cursor =db.query(
					SqliteHelper.TB_MSG_NAME, 
					null, 
					null, 
					null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WeiBoInfo wb = new WeiBoInfo();
			wb.setId(cursor.getString(cursor.getColumnIndex(SqliteHelper.MESSAGE_MSGID)));
			wb.setUserId(cursor.getString(cursor.getColumnIndex(SqliteHelper.MESSAGE_USERID)));
			wb.setNickname(cursor.getString(cursor.getColumnIndex(SqliteHelper.MESSAGE_NICKNAME)));
			// Time is stored as epoch milliseconds from Date.getTime and rebuilt the same way.
			wb.setTime(new Date(cursor.getLong(cursor.getColumnIndex(SqliteHelper.MESSAGE_TIME))));
			wb.setTitle(cursor.getString(cursor.getColumnIndex(SqliteHelper.MESSAGE_TITLE)));
			wb.setText(cursor.getString(cursor.getColumnIndex(SqliteHelper.MESSAGE_TEXT)));
			// Both image paths are wrapped back as ImageStyle style 2 around the stored string,
			// matching how SaveMessage wrote them.
			wb.setImageURL(new ImageStyle(2, cursor.getString(cursor.getColumnIndex(SqliteHelper.MESSAGE_FILE))));
			wb.setImageThumbURL(new ImageStyle(2, cursor.getString(cursor.getColumnIndex(SqliteHelper.MESSAGE_FILE_T))));
			wb.tweetedMsgID = cursor.getString(cursor.getColumnIndex(SqliteHelper.MESSAGE_TWEETED_ID));
			wb.commentCount = cursor.getInt(cursor.getColumnIndex(SqliteHelper.MESSAGE_COMMENT_COUNT));
			wb.tweetedCount = cursor.getInt(cursor.getColumnIndex(SqliteHelper.MESSAGE_TWEETED_COUNT));
			
			wbilist.add(wb);			
			cursor.moveToNext();
		} 
		cursor.close();
    }
    
    /**
     * Replaces the whole cache: the message and user tables are both emptied first, then each
     * message is inserted and its author saved only if no user row with that id exists yet.
     */
    public void SaveMsgList(ArrayList<WeiBoInfo> wblist ) {
    	ClearMsgList();
    	ClearUserList();
    	for(WeiBoInfo wb:wblist)
    	{
    		SaveMessage(wb);
    		// The lookup sees users inserted earlier in this same loop, so an author shared by
    		// several messages is stored once; wb.user must be non-null whenever its id is new.
    		if(GetUser(wb.getUserId())==null)
    			SaveUser(wb.user);
    	}
    }
    
    public void ClearMsgList() {
    	db.delete(
    			SqliteHelper.TB_MSG_NAME, 
    			null, 
    			null
    			);
    }
    
    //往user表插入一条数据
    public Long SaveUser(User user){
    	// Birthday and icon must be non-null. The icon column is written only when the icon Style
    	// is 2; otherwise it stays NULL, and GetUser turns a NULL icon into the default drawable
    	// with style 1.
    	ContentValues values = new ContentValues();
		values.put(SqliteHelper.USER_USERID, user.userID);
		values.put(SqliteHelper.USER_USERNAME, user.getUserName());
		values.put(SqliteHelper.USER_BIRTHDAY, user.getBirthday().getTime());
		values.put(SqliteHelper.USER_CONSTELLATION, user.getConstellation());
		values.put(SqliteHelper.USER_DESCRIPTION, user.getDescription());
		if(user.getUserIcon().Style == 2)
			values.put(SqliteHelper.USER_ICON, user.getUserIcon().Image.toString());
		Long uid = db.insert(SqliteHelper.TB_USER_NAME, null, values);
		Log.e("SaveUser",""+uid);
		return uid;
    }
    /**
     * 删除用户
     * @param user
     */
    public void RemoveUser(User user){
    	db.delete(
    			SqliteHelper.TB_USER_NAME, 
    			SqliteHelper.USER_USERID+"=?", 
    			new String[]{String.valueOf(user.userID)}
    			);
    }
    
    /**
     * 更新用户
     * @param user
     */
    public void UpdateUser(User user){
        // Same columns as SaveUser; when the icon Style is not 2 the icon column is left out of
        // the update, so any icon path already stored is kept.
        ContentValues values = new ContentValues();
		values.put(SqliteHelper.USER_USERID, user.userID);
		values.put(SqliteHelper.USER_USERNAME, user.getUserName());
		values.put(SqliteHelper.USER_BIRTHDAY, user.getBirthday().getTime());
		values.put(SqliteHelper.USER_CONSTELLATION, user.getConstellation());
		values.put(SqliteHelper.USER_DESCRIPTION, user.getDescription());
		if(user.getUserIcon().Style == 2)
			values.put(SqliteHelper.USER_ICON, user.getUserIcon().Image.toString());
		
		int uid = db.update(
				SqliteHelper.TB_USER_NAME, 
				values, 
				SqliteHelper.USER_USERID+"=?", 
				new String[]{String.valueOf(user.userID)});
		Log.e("UpdateMessage",uid+"");
    }

    /**
     * Returns null when no row has this id, which SaveMsgList uses as its existence test; only the
     * first matching row is read before the break.
     */
    public User GetUser(String userid){
		Cursor cursor =db.query(
				SqliteHelper.TB_USER_NAME, 
				null, 
				SqliteHelper.USER_USERID+"=?", 
				new String[]{String.valueOf(userid)}, null, null, null);
		User user = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			Log.v("GetUser userid",userid);
			user = new User(cursor.getString(cursor.getColumnIndex(SqliteHelper.USER_USERID)));
			user.setUserName(cursor.getString(cursor.getColumnIndex(SqliteHelper.USER_USERNAME)));
			user.setBirthday(new Date(cursor.getLong(cursor.getColumnIndex(SqliteHelper.USER_BIRTHDAY))));
			user.setConstellation(cursor.getInt(cursor.getColumnIndex(SqliteHelper.USER_CONSTELLATION)));
			user.setDescription(cursor.getString(cursor.getColumnIndex(SqliteHelper.USER_DESCRIPTION)));
			// A NULL icon column means SaveUser stored no path, so the default drawable resource
			// is substituted with style 1.
			if(cursor.getString(cursor.getColumnIndex(SqliteHelper.USER_ICON)) == null)
				user.setUserIcon(new ImageStyle(1,R.drawable.default_user_icon));
			else
				user.setUserIcon(new ImageStyle(2,cursor.getString(cursor.getColumnIndex(SqliteHelper.USER_ICON))));
			break;
		}
		cursor.close();
		return user;
	}
    
    public void ClearUserList() {
    	db.delete(
    			SqliteHelper.TB_USER_NAME, 
    			null, 
    			null
    			);
    }

	/**
	 * Mutates and returns the same list. On a cache miss the author is read from the user table
	 * and added to the cache; if the table has no row either, GetUser returns null and that null
	 * is both passed to AddUser and assigned to wb.user.
	 */
	public ArrayList<WeiBoInfo> inflateUser(ArrayList<WeiBoInfo> wbi) {
		User user;
		for(WeiBoInfo wb:wbi)
		{
			user = userCache.FindUser(wb.getUserId());
			if(user==null){
				user = GetUser(wb.getUserId());
				userCache.AddUser(user);
			}
			wb.user = user;
		}
		return wbi;		
	}
	
    /**
     * Inserts an account row with password, token and token secret as given. Unlike SaveUser a
     * null icon is tolerated, and the icon column is written only for a non-null icon with Style
     * 2; birthday must be non-null. No existing-row check is made here, storeMyID chooses between
     * this and UpdateMyID.
     */
    public Long SaveMyID(UserContent mi){
    	ContentValues values = new ContentValues();
		values.put(SqliteHelper.MYSELF_USERID, mi.id);
		values.put(SqliteHelper.MYSELF_USERNAME, mi.username);
		values.put(SqliteHelper.MYSELF_BIRTHDAY, mi.birthday.getTime());
		values.put(SqliteHelper.MYSELF_CONSTELLATION, mi.constellation);
		values.put(SqliteHelper.MYSELF_DESCRIPTION, mi.description);
		if(mi.icon != null && mi.icon.Style == 2)
			values.put(SqliteHelper.MYSELF_ICON, mi.icon.Image.toString());
		values.put(SqliteHelper.MYSELF_PASSWD, mi.password);
		values.put(SqliteHelper.MYSELF_TOKEN, mi.token);
		values.put(SqliteHelper.MYSELF_TOKENSECRET, mi.tokensecret);
		values.put(SqliteHelper.MYSELF_FINGCOUNT, mi.fing_count);
		values.put(SqliteHelper.MYSELF_FERCOUNT, mi.fer_count);
		values.put(SqliteHelper.MYSELF_MSGCOUNT, mi.msg_count);
		
		Long uid = db.insert(SqliteHelper.TB_MYSELF_NAME, null, values);
		Log.e("SaveMyself",""+uid);
		return uid;
    }
    /**
     * 删除
     * @param userID
     */
    public void RemoveMyID(String userID){
    	db.delete(
    			SqliteHelper.TB_MYSELF_NAME, 
    			SqliteHelper.MYSELF_USERID+"=?", 
    			new String[]{String.valueOf(userID)}
    			);
    }
    
    /**
     * 更新本人信息
     * @param mi
     */
    public void UpdateMyID(UserContent mi){
        // Overwrites every account row with this id using the full column set; an icon that is
        // null or not style 2 leaves the stored icon untouched.
        ContentValues values = new ContentValues();
		values.put(SqliteHelper.MYSELF_USERID, mi.id);
		values.put(SqliteHelper.MYSELF_USERNAME, mi.username);
		values.put(SqliteHelper.MYSELF_BIRTHDAY, mi.birthday.getTime());
		values.put(SqliteHelper.MYSELF_CONSTELLATION, mi.constellation);
		values.put(SqliteHelper.MYSELF_DESCRIPTION, mi.description);
		if(mi.icon != null && mi.icon.Style == 2)
			values.put(SqliteHelper.MYSELF_ICON, mi.icon.Image.toString());
		values.put(SqliteHelper.MYSELF_PASSWD, mi.password);
		values.put(SqliteHelper.MYSELF_TOKEN, mi.token);
		values.put(SqliteHelper.MYSELF_TOKENSECRET, mi.tokensecret);
		values.put(SqliteHelper.MYSELF_FINGCOUNT, mi.fing_count);
		values.put(SqliteHelper.MYSELF_FERCOUNT, mi.fer_count);
		values.put(SqliteHelper.MYSELF_MSGCOUNT, mi.msg_count);
		
		int uid = db.update(
				SqliteHelper.TB_MYSELF_NAME, 
				values, 
				SqliteHelper.MYSELF_USERID+"=?", 
				new String[]{String.valueOf(mi.id)});
		Log.e("UpdateMyself",uid+"");
    }

	/**
	 * Reads the first matching row into a new UserContent, or returns null when the id has no row;
	 * isMyIDExist relies on that null.
	 */
	public UserContent GetMyinfo(String userid){
		Cursor cursor =db.query(
				SqliteHelper.TB_MYSELF_NAME, 
				null, 
				SqliteHelper.MYSELF_USERID+"=?", 
				new String[]{String.valueOf(userid)}, null, null, null);
		UserContent mi = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			Log.v("GetUser userid",userid);
			mi = new UserContent();
			mi.id = cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_USERID));
			mi.username = cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_USERNAME));
			mi.birthday = new Date(cursor.getLong(cursor.getColumnIndex(SqliteHelper.MYSELF_BIRTHDAY)));
			mi.constellation = cursor.getInt(cursor.getColumnIndex(SqliteHelper.MYSELF_CONSTELLATION));
			mi.description = cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_DESCRIPTION));
			if(cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_ICON)) == null)
				mi.icon = new ImageStyle(1,R.drawable.default_user_icon);
			else
				mi.icon = new ImageStyle(2,cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_ICON)));
			
			mi.password = cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_PASSWD));
			mi.token = cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_TOKEN));
			mi.tokensecret = cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_TOKENSECRET));
			mi.fing_count = cursor.getInt(cursor.getColumnIndex(SqliteHelper.MYSELF_FINGCOUNT));
			mi.fer_count = cursor.getInt(cursor.getColumnIndex(SqliteHelper.MYSELF_FERCOUNT));
			mi.msg_count = cursor.getInt(cursor.getColumnIndex(SqliteHelper.MYSELF_MSGCOUNT));
			
			break;
		}
		cursor.close();
		return mi;
	}
	
	public boolean isMyIDExist(String userid) {
		return GetMyinfo(userid)!=null;
	}
	
    /**
     * Upsert by id: an existing row is updated, otherwise a new one inserted, so storing the same
     * account repeatedly keeps a single row for it.
     */
    public void storeMyID(UserContent mi) {
		if (isMyIDExist(mi.id)) {
			UpdateMyID(mi);
		} else {
			SaveMyID(mi);
		}
	}
    
    /**
     * Deletes every account row; afterwards GetMyPrimaryID and GetMyPrimaryToken return null.
     */
    public void ClearMyIDList() {
    	db.delete(
    			SqliteHelper.TB_MYSELF_NAME, 
    			null, 
    			null
    			);
    }
    
    /**
     * Appends one UserContent per account row to the caller's list without clearing it, filling
     * the same fields as GetMyinfo with the same icon fallback.
     */
    public void GetMyIDList(ArrayList<UserContent> MyIDList) {
    	Log.v("GetMyIDList","entry!!!!!!!!!!!!!!!!!!!!!!!!");
		Cursor cursor =db.query(
					SqliteHelper.TB_MYSELF_NAME, 
					null, 
					null, 
					null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			UserContent wb = new UserContent();
			wb.id = (cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_USERID)));
			Log.v("GetMyIDList",wb.id);
			wb.username = (cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_USERNAME)));
			wb.birthday = (new Date(cursor.getLong(cursor.getColumnIndex(SqliteHelper.MYSELF_BIRTHDAY))));
			wb.password = (cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_PASSWD)));
			wb.token = (cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_TOKEN)));
			wb.tokensecret=cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_TOKENSECRET));
			wb.constellation = (cursor.getInt(cursor.getColumnIndex(SqliteHelper.MYSELF_CONSTELLATION)));
			wb.description = (cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_DESCRIPTION)));
			if(cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_ICON)) == null)
				wb.icon = new ImageStyle(1,R.drawable.default_user_icon);
			else
				wb.icon = new ImageStyle(2,cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_ICON)));
			wb.fing_count = (cursor.getInt(cursor.getColumnIndex(SqliteHelper.MYSELF_FINGCOUNT)));
			wb.fer_count = (cursor.getInt(cursor.getColumnIndex(SqliteHelper.MYSELF_FERCOUNT)));
			wb.msg_count = (cursor.getInt(cursor.getColumnIndex(SqliteHelper.MYSELF_MSGCOUNT)));
			
			MyIDList.add(wb);			
			cursor.moveToNext();
		} 
		cursor.close();
    }
    
	/**
	 * Returns the user id of the first row the unordered query yields, or null when no account is
	 * stored.
	 */
	public String GetMyPrimaryID() {
    	String id = null;
    	Cursor cursor =db.query(
				SqliteHelper.TB_MYSELF_NAME, 
				null, 
				null, 
				null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			id = cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_USERID));
			break;
		}	// 只取第一条
		cursor.close();
		return id;
    }
	
	/**
	 * Reads the token column under the same first-row rule as GetMyPrimaryID; null when no account
	 * is stored.
	 */
	public String GetMyPrimaryToken() {
    	String token = null;
    	Cursor cursor =db.query(
				SqliteHelper.TB_MYSELF_NAME, 
				null, 
				null, 
				null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			token = cursor.getString(cursor.getColumnIndex(SqliteHelper.MYSELF_TOKEN));
			break;
		}	// 只取第一条
		cursor.close();
		return token;
    }

	/**
	 * Order matters: messages must be in the list before inflateUser can attach authors to them.
	 */
	public void InitDataWhenPowerOn(ArrayList<WeiBoInfo> wbi) {
		GetMsgList(wbi);
		inflateUser(wbi);
	}

	/**
	 * Scans every row and keeps the largest report_time, starting from 0, so an empty table yields
	 * 0. Example: rows 100, 300, 200 give 300.
	 */
	public Long GetLastedDailyReportTime() {
		Long reportTime = 0L;
		Cursor cursor =db.query(
					SqliteHelper.TB_DAILY_REPORT_NAME, 
					null, 
					null, 
					null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Long temp = cursor.getLong(cursor.getColumnIndex(SqliteHelper.REPORT_TIME));
			if(reportTime<temp)
				reportTime = temp;
			cursor.moveToNext();
		} 
		cursor.close();
		return reportTime;
	}

	/**
	 * Appends a new row on every call; old rows are never pruned, and GetLastedDailyReportTime
	 * picks the maximum.
	 */
	public void SaveDailyReport(Long time) {
	    	ContentValues values = new ContentValues();
			values.put(SqliteHelper.REPORT_TIME, time);
			db.insert(SqliteHelper.TB_DAILY_REPORT_NAME, null, values);
	}
	
	/**
	 * Starts a usage session; the zero close and report times are what GetAllUnreportedUseTime and
	 * SetAllUnreportedUseTime test to tell open and unreported sessions apart.
	 */
	public void SaveOpenTime(Long time)	{

		    ContentValues values = new ContentValues();
			values.put(SqliteHelper.OPEN_TIME, time);//本次打开
			values.put(SqliteHelper.CLOSE_TIME, 0);//尚未关闭
			values.put(SqliteHelper.REPORT_TIME, 0);//尚未上报
			db.insert(SqliteHelper.TB_PERUSE_REPORT_NAME, null, values);
	}

	/**
	 * Closes the newest session: every row whose open_time equals the largest one gets this close
	 * time and report_time 0. Example: sessions opened at 100 and 500 leave the 100 row alone and
	 * close the 500 row. On an empty table open is 0 and the update matches only rows with
	 * open_time 0.
	 */
	public void SaveCloseTime(Long time) {
		Long open = GetLastedOpenReportTime();
	    ContentValues values = new ContentValues();
		values.put(SqliteHelper.OPEN_TIME, open);//此前打开
		values.put(SqliteHelper.CLOSE_TIME, time);//此次关闭
		values.put(SqliteHelper.REPORT_TIME, 0);
		db.update(
				SqliteHelper.TB_PERUSE_REPORT_NAME, 
				values, 
				SqliteHelper.OPEN_TIME+"="+open, 
				null);
	}	
	/**
	 * Stamps reportTime on every session whose close_time equals closeTime exactly; no other
	 * column changes.
	 */
	public void SavePeruseReportTime(Long closeTime, Long reportTime)
	{
		GetLastedOpenReportTime();
	    ContentValues values = new ContentValues();
		values.put(SqliteHelper.REPORT_TIME, reportTime);
		db.update(
				SqliteHelper.TB_PERUSE_REPORT_NAME, 
				values, 
				SqliteHelper.CLOSE_TIME+"="+closeTime, 
				null);
	}
	
	/**
	 * Largest open_time over all session rows, or 0 when the table is empty; SaveCloseTime uses it
	 * to find the current session.
	 */
	public Long GetLastedOpenReportTime() {
		Long reportTime = 0L;
		Cursor cursor =db.query(
					SqliteHelper.TB_PERUSE_REPORT_NAME, 
					null, 
					null, 
					null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Long temp = cursor.getLong(cursor.getColumnIndex(SqliteHelper.OPEN_TIME));
			if(reportTime<temp)
				reportTime = temp;
			cursor.moveToNext();
		} 
		cursor.close();
		return reportTime;
	}

	/**
	 * Collects sessions with report_time 0 and a non-zero close time as PeruseReport(open, close,
	 * 0). Example: rows (100,200,0), (300,0,0) and (400,500,900) give one report for 100 to 200,
	 * since the second is still open and the third is already reported.
	 */
	public ArrayList<PeruseReport> GetAllUnreportedUseTime() {
		ArrayList<PeruseReport> prlist = new ArrayList<PeruseReport>();
		Cursor cursor =db.query(
					SqliteHelper.TB_PERUSE_REPORT_NAME, 
					null, 
					null, 
					null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Long temp = cursor.getLong(cursor.getColumnIndex(SqliteHelper.REPORT_TIME));
			// The cursor must advance before continue, or the loop would read the same row
			// forever.
			if(temp!=0)
			{
				cursor.moveToNext();
				continue;
			}
			Long s = cursor.getLong(cursor.getColumnIndex(SqliteHelper.OPEN_TIME));
			Long e = cursor.getLong(cursor.getColumnIndex(SqliteHelper.CLOSE_TIME));
			if(e!=0)
			{
				PeruseReport pr = new PeruseReport(s, e, 0L);
				prlist.add(pr);
			}
			cursor.moveToNext();
		} 
		cursor.close();
		return prlist;
	}

	/**
	 * Stamps t on exactly the rows GetAllUnreportedUseTime would return at this moment: closed
	 * sessions whose report_time is 0. Passing 0 leaves them unreported.
	 */
	public void SetAllUnreportedUseTime(Long t) {
    	ContentValues values = new ContentValues();
		values.put(SqliteHelper.REPORT_TIME, t);
		db.update(
				SqliteHelper.TB_PERUSE_REPORT_NAME, 
				values, 
				SqliteHelper.CLOSE_TIME+"!=0 AND "+SqliteHelper.REPORT_TIME+"=0", 
				null);
	}
}
