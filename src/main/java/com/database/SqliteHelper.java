/*
 * Holds the table and column names shared with DataHelper and builds the schema through
 * SQLiteOpenHelper callbacks. onCreate drops existing tables and creates five, each keyed by an
 * autoincrement _id; onUpgrade ignores the version numbers and reruns onCreate, so a version
 * change discards stored data rather than migrating it. updateColumn renames one column of the
 * message table on request.
 */
package com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 创建数据库，调用了SQLiteOpenHelper类的构造函数。 
 * onCreate(SQLiteDatabase db)方法是SQLiteOpenHelper本类中的方法,
 *         这里是自己编写代码。根据需要创建数据库的表等。Override 
 * onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)方法是
 *           数据库版本的更新。也是override  本类中的方法，根据需要自己编写代码
 */
public class SqliteHelper extends SQLiteOpenHelper {
	public static final String TB_MSG_NAME = "message";
	public static final String TB_USER_NAME = "user";
	public static final String TB_MYSELF_NAME = "myself";
	public static final String TB_DAILY_REPORT_NAME = "daily_report";
	public static final String TB_PERUSE_REPORT_NAME = "peruse_report";
	
	public static final String MESSAGE_MSGID = "msgid";
	public static final String MESSAGE_USERID = "userId";
	public static final String MESSAGE_NICKNAME = "nickname";
	public static final String MESSAGE_TIME =  "time";
	public static final String MESSAGE_TITLE = "title";
	public static final String MESSAGE_TEXT = "text";
	public static final String MESSAGE_FILE = "file";		//原图URL,本地路径
	public static final String MESSAGE_FILE_T = "file_t";	//缩略图URL
	public static final String MESSAGE_TWEETED_ID = "tweeted_id";	//被转发说的ID
	public static final String MESSAGE_TWEETED_COUNT = "tweeted_count";	//被转发说的数量
	public static final String MESSAGE_COMMENT_COUNT = "comment_count";	//对说的点评数量

	public static final String USER_USERID = "userID";
	public static final String USER_USERNAME = "userName";
	public static final String USER_BIRTHDAY = "birthday";
	public static final String USER_CONSTELLATION = "constellation";
	public static final String USER_DESCRIPTION = "description";
	public static final String USER_ICON = "icon";
	
	/**
	 * Several of these repeat USER_ spellings; they name columns of the myself table, so the
	 * shared names do not collide.
	 */
	public static final String MYSELF_USERID = "userID";
	public static final String MYSELF_PASSWD = "passwd";
	public static final String MYSELF_TOKEN = "token";
	public static final String MYSELF_TOKENSECRET = "tokenSecret";
	public static final String MYSELF_USERNAME = "userName";
	public static final String MYSELF_BIRTHDAY = "birthday";
	public static final String MYSELF_CONSTELLATION = "constellation";
	public static final String MYSELF_DESCRIPTION = "description";
	public static final String MYSELF_ICON = "icon";
	public static final String MYSELF_FINGCOUNT = "followingcount";
	public static final String MYSELF_FERCOUNT = "followercount";
	public static final String MYSELF_MSGCOUNT = "msgcount";
	
	/**
	 * Shared by both report tables: daily_report has only report_time, while peruse_report has all
	 * three and uses 0 to mean not yet closed or not yet reported.
	 */
	public static final String REPORT_TIME = "report_time";
	public static final String CLOSE_TIME = "close_time";
	public static final String OPEN_TIME = "open_time";
	
	/**
	 * Row key added to every table; DataHelper never reads it and matches rows by userID, msgid or
	 * time columns instead.
	 */
	public static final String KEY_ROWID = "_id";

	/**
	 * DataHelper supplies the file name and version; a null factory means the default cursor
	 * factory is used.
	 */
	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * 该函数继承自SQLiteOpenHelper类,onCreate是创建数据库的方法。
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The drops make onCreate rebuild from empty tables whenever it runs, including when
		// onUpgrade calls it; on a new file they do nothing.
		db.execSQL("DROP TABLE IF EXISTS "+TB_MSG_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+TB_USER_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+TB_MYSELF_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+TB_DAILY_REPORT_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+TB_PERUSE_REPORT_NAME);
		// SQLite accepts any type name, so Long is allowed and gets NUMERIC affinity; the
		// epoch-millisecond values DataHelper writes are still kept as integers.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TB_MSG_NAME+"("
				+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ MESSAGE_MSGID + " text,"
				+ MESSAGE_USERID + " text,"
				+ MESSAGE_NICKNAME + " text,"
				+ MESSAGE_TIME + " Long,"
				+ MESSAGE_TITLE + " text,"
				+ MESSAGE_TEXT + " text,"
				+ MESSAGE_FILE + " text,"
				+ MESSAGE_FILE_T + " text,"
				+ MESSAGE_TWEETED_ID + " text,"
				+ MESSAGE_COMMENT_COUNT + " Integer,"
				+ MESSAGE_TWEETED_COUNT + " Integer"
				+ ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TB_USER_NAME+"("
				+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ USER_USERID + " text,"
				+ USER_USERNAME + " text,"
				+ USER_BIRTHDAY + " Long,"
				+ USER_CONSTELLATION + " INTEGER,"
				+ USER_DESCRIPTION + " text,"
				+ USER_ICON + " text"
				+ ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TB_MYSELF_NAME+"("
				+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ MYSELF_USERID + " text,"
				+ MYSELF_USERNAME + " text,"
				+ MYSELF_BIRTHDAY + " Long,"
				+ MYSELF_PASSWD + " text,"
				+ MYSELF_TOKEN + " text,"
				+ MYSELF_TOKENSECRET + " text,"
				+ MYSELF_CONSTELLATION + " INTEGER,"
				+ MYSELF_DESCRIPTION + " text,"
				+ MYSELF_ICON + " text,"
				+ MYSELF_FINGCOUNT + " INTEGER,"
				+ MYSELF_FERCOUNT + " INTEGER,"
				+ MYSELF_MSGCOUNT + " INTEGER"
				+ ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TB_DAILY_REPORT_NAME+"("
				+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ REPORT_TIME + " Long"
				+ ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TB_PERUSE_REPORT_NAME+"("
				+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ OPEN_TIME + " Long,"
				+ CLOSE_TIME + " Long,"
				+ REPORT_TIME + " Long"
				+ ")");
		Log.e("Database","onCreate@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both version numbers are ignored; every upgrade is a full reset, since onCreate
		// afterwards drops and recreates all five tables.
		db.execSQL("DROP TABLE IF EXISTS "+TB_MSG_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+TB_USER_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+TB_MYSELF_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+TB_DAILY_REPORT_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+TB_DAILY_REPORT_NAME);
		onCreate(db);
		Log.e("Database","onUpgrade");
}
	// Returns whether the column was renamed.
	public boolean updateColumn(SQLiteDatabase db,String oldColumn,String newColumn,String typeColumn){
	    // Only the message table is touched; any SQL error, such as an unknown column name, is
	    // caught, printed and reported as false instead of being thrown.
	    try {
	    	// SQLite renames a column this way (3.25 and later) but cannot change its type, so typeColumn is not applied.
	    	db.execSQL("ALTER TABLE "+TB_MSG_NAME+" RENAME COLUMN "+oldColumn+" TO "+newColumn);
	    	return true;
	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
}
