/*
 * Holds one user's profile together with the users they follow, their followers and their weibo
 * messages, and fills these from a server over HTTP POST. Each network method builds a multipart
 * form from the caller's id and token plus this user's userID, reads the whole response body into
 * one string and parses it as JSON. The list methods page by cursor: methods that load older
 * entries send the id and time of the last list element and append, while the "all new" and update
 * methods send the first element and insert at index 0. The two ends of each list therefore act as
 * the cursors. Profiles are shared through my.userCache: updateUserInfo reads it, fetchUserInfo
 * adds to it on success, and updateUserInfoFromServer removes the entry before fetching again.
 */
package com.dordevo;

import android.app.Application;
import android.util.Log;

import com.calvonia.R;
import com.utils.ConstantUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Application{
	/**
	 * Key names for user fields. fetchUserInfo reads its JSON with literal keys, several of which
	 * equal these values (FER_COUNT and "followercount", for example), so a renamed server key
	 * must be changed in both places.
	 */
	public static final String BIRTHDAY = "birthday";
	public static final String CONSTELLATION = "constellation";
	public static final String DESCRIPTION = "description";
	public static final String FER_COUNT = "followercount";
	public static final String FING_COUNT = "followingcount";
	public static final String ICON = "icon";
	public static final String ID = "userID";
	public static final String MSG_COUNT = "msgcount";
	public static final String USER_NAME = "userName";

	/**
	 * Pairs a listed user with the server's "time" value for that entry. The list methods send the
	 * first or last Relation's time back as a paging cursor, so time must keep the value the
	 * server gave it. As an inner class, each Relation also holds a reference to the User that
	 * created it.
	 */
	public class Relation {
		public long time;
		public User u;
		public Relation(long t, User u) {
			this.time = t;
			this.u = u;
		}
	}
	/**
	 * user id
	 */
	public String userID;
	/**
	 * third party platform name
	 */
	private String thirdPlatformName;
	/**
	 * whether there are remaining messages
	 */
	public boolean hasRestMsg = true;
	/**
	 * user name
	 */
	private String userName;
	/**
	 * user icon
	 */
	private ImageStyle userIcon;
	/**
	 * pet icon
	 */
	private ImageStyle petIcon;
	/**
	 * birth date
	 */
	private Date birthday;
	/**
	 * male and female
	 */
	private boolean male;
	/**
	 * location city code
	 */
	private String locationCity;
	/**
	 * constellation code
	 */
	private int constellation;
	/**
	 * description
	 */
	private String description;
	/**
	 * phone number
	 */
	private String phoneNum;
	/**
	 * user privacy
	 */
	private int privacy;
	/**
	 * authorization of user
	 */
	private int authorization;
	/**
	 * followed people
	 */
	public ArrayList<Relation> following;
	/**
	 * follower list
	 */
	public ArrayList<Relation> follower;
	/**
	 * weibo list
	 */
	public ArrayList<WeiBoInfo> myWeiBoList;
	/**
	 * my weibo count
	 */
	public int msgCount;
	/**
	 * my following Count
	 */
	public int followingCount;
	/**
	 * my follower Count
	 */
	public int followerCount;
	
	/**
	 * constructor
	 */
	public User() {
		// Sets defaults so the getters and fetch methods find non-null lists and a non-null
		// birthday. userID stays unset here, and the fetch methods send it as the "user" part, so
		// call setUserId before fetching.
		setUserName("");
		// The deprecated Date constructor counts the year from 1900 and the month from 0, so
		// (100,0,1) is 1 January 2000 in the default time zone. fetchUserInfo later overwrites
		// this same object in place.
		Date birth = new Date(100,0,1);
		setBirthday(birth);
		setMale( true );
		setLocationCity("");
		setConstellation(0);
		setPhoneNum("");
		following = new ArrayList<Relation>();
		follower = new ArrayList<Relation>();
		myWeiBoList = new ArrayList<WeiBoInfo>();
	}
	/**
	 * Gives the same defaults as the no-argument constructor plus the id. The two bodies are
	 * duplicated, so a change to the defaults must be made in both.
	 */
	public User(String id) {
		setUserId(id);
		setUserName("");
		Date birth = new Date(100,0,1);
		setBirthday(birth);
		setMale( true );
		setLocationCity("");
		setConstellation(0);
		setPhoneNum("");
		following = new ArrayList<Relation>();
		follower = new ArrayList<Relation>();
		myWeiBoList = new ArrayList<WeiBoInfo>();
	}
	
	public String getUserID(){
    	return userID;
	}
    
    /**
     * set user id
     * @param userId
     */
    public void setUserId(String userId) {
    	userID = userId;
    }
    
    /**
     * @return third party platform name
     */
    public String getThirdPlatformName() {
    	return thirdPlatformName;
    }
    
    /**
     * set third party platform name
     * @param thirdPlatformName
     */
    public void setThirdPlatformName(String thirdPlatformName) {
    	this.thirdPlatformName = thirdPlatformName;
    }
    
    /**
     * @return users name
     */
    public String getUserName() {
    	return userName;
    }
    
    /**
     * set users name
     * @param userName
     */
    public void setUserName(String userName) {
    	this.userName = userName;
    }
    
    /**
     * @return user icon
     */
    public ImageStyle getUserIcon() {
    	return userIcon;
    }
    
    /**
     * set user icon
     * @param u
     */
    public void setUserIcon(ImageStyle u) {
    	userIcon = u;
    }
    
    /**
     * @return pet icon
     */
    public ImageStyle getPetIcon() {
    	return petIcon;
    }
    
    /**
     * set pet icon
     * @param u
     */
    public void setPetIcon(ImageStyle u) {
    	petIcon = u;
    }
    
    /**
     * @return birth date
     */
    public Date getBirthday() {
    	return birthday;
    }
    
    /**
     * set birth date
     * @param day
     */
    public void setBirthday(Date day) {
    	birthday = day;
    }
    
    /**
     * set male or female
     * @param is
     */
    public void setMale(boolean is) {
    	male = is;
    }
    
    /**
     * @return true means male and false means female
     */
    public boolean getMale() {
    	return male;
    }
    
    /**
     * set location city code
     * @param city
     */
    public void setLocationCity(String city) {
    	locationCity = city;
    }
    
    /**
     * @return location code
     */
    public String getLocationCity() {
    	return locationCity;
    }
    
    /**
     * set constellation code  
     * @param cons
     */
    public void setConstellation(int cons) {
    	// Values outside 0 to 12 are ignored and the field keeps its previous value; for example,
    	// setConstellation(13) after setConstellation(5) leaves 5. fetchUserInfo assigns the field
    	// directly and does not go through this check.
    	if ( 0 <= cons && cons <= 12 )
    		constellation = cons;
    }
    
    /**
     * @return constellation code
     */
    public int getConstellation() {
    	return constellation;
    }
    
    /**
     * set phone number
     * @param num
     */
    public void setPhoneNum(String num) {
    	phoneNum = num;
    }
    
    /**
     * @return phone number
     */
    public String getPhoneNum() {
    	return phoneNum;
    }
    
    /**
     * set description
     * @param des
     */
    public void setDescription(String des) {
    	description = des;
    }
    
    /**
     * @return description
     */
    public String getDescription() {
    	return description;
    }
    
    /**
     * @return followed list 
     */
    public ArrayList<Relation> getfollowedList() {
    	// Returns the same list object that the following-list fetch methods add to, so the caller
    	// sees later additions and any change the caller makes changes the paging cursors.
    	return following;
    }
    
    /**
     * @param uID
     * @param my
     * @return true if the server reports the user as followed
     */
    public boolean isFollowing(String uID, myInfo my) {
    	//call servers
    	final String freshUrl = ConstantUtil.GenIsFollowingCMD();
    	// A new client is created for each call and shut down in finally, so connections are not
    	// reused between requests.
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(freshUrl);
    	boolean isfollow = false;
    	try
    	{
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("username",new StringBody(my.getUserID()));
    		entity.addPart("token",new StringBody(my.getToken()));
    		entity.addPart("user",new StringBody(userID));
    		entity.addPart("followid",new StringBody(uID));
    		httppost.setEntity(entity);
    		// Unlike the list methods, this one does not check the HTTP status; a non-JSON error
    		// body ends in JSONException and the result stays false.
    		HttpResponse response = httpclient.execute(httppost);
    		StringBuilder builder = new StringBuilder();
    		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
    		for (String line = bufferedReader.readLine(); line != null;line = bufferedReader.readLine()) { 
    			builder.append(line);  
    		}
    		Log.v("cat",">>>>>>" + builder.toString());
    		JSONObject jsonObject = new JSONObject(builder.toString());
    		/*
    		 * 1: the user is followed by you.
    		 */
    		if(jsonObject.getInt("follow") == 1) 
    			isfollow = true;
    		else isfollow = false;
    		Log.v("isFollowing",""+isfollow);
    		// Returning inside try still runs the finally block, so the connection manager is shut
    		// down on success as well.
    		return isfollow;
    	}
    	catch (ClientProtocolException e) {
    	}
    	catch (IOException e)
    	{
    	}
    	catch (JSONException e) 
    	{
    	}
    	finally {
    		httpclient.getConnectionManager().shutdown();
    	}
    	// Reached only through one of the catch blocks, so any network or parse failure reports
    	// "not following" with no error given to the caller.
    	return isfollow;
    }
    
    /**
     * @param fri 
     * @return always false
     */
    public boolean isFollowed(User fri) {
    	// Ignores its argument and always returns false.
    	return false;
    }
    
    /**
     * set user privacy
     * @param pri
     */
    private void setUserPrivacy(int pri) {
    	privacy = pri;
    }
    
    /**
     * @return Privacy
     */
    public int getUserPrivacy() {
    	// Returns 0, the field default, unless the private setter has been called.
    	return privacy;
    }
    
    /**
     * set authorization
     * @param auth
     */
    private void setAuthorization(int auth) {
    	authorization = auth;
    }
    
    /**
     * @return authorization
     */
    public int getAuthorization() {
    	return authorization;
    }
    

    /* methods for friend module */
    static public User updateUserInfo(myInfo my, String uID) {
    	// Returns the cached instance when there is one. On a miss, a new User with default fields
    	// is fetched. If that fetch fails, the defaults come back uncached, so the next call tries
    	// the server again.
    	User u = my.userCache.FindUser(uID);
    	if(u == null) {
    		u = new User(uID);
    		u.fetchUserInfo(my);
    	}
    	return u;
    }
    
    static public User updateUserInfoFromServer(myInfo my, String uID) {
    	User u = new User(uID);
    	// The entry is removed before the fetch. If the fetch then fails, the cache holds no entry
    	// for uID until a later successful fetch.
    	my.userCache.RemoveUser(uID);
		u.fetchUserInfo(my);
    	return u;
    }
    /**
     * Overwrites this object's profile from the server. Every key read below must be present,
     * because a missing one throws JSONException before any field is set; on such a failure, or a
     * network failure, the object and the cache are left unchanged.
     */
    public void fetchUserInfo(myInfo my) {

    	
    	final String freshUrl = ConstantUtil.GenGetUserInfoCMD();
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(freshUrl);
    	try
    	{
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("username",new StringBody(my.getUserID()));
    		entity.addPart("token",new StringBody(my.getToken()));
    		entity.addPart("user",new StringBody(userID));
    		httppost.setEntity(entity);
    		HttpResponse response = httpclient.execute(httppost);
    		StringBuilder builder = new StringBuilder();
    		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
    		for (String line = bufferedReader.readLine(); line != null;line = bufferedReader.readLine()) { 
    			builder.append(line);  
    		}
    		Log.v("cat",">>>>>>" + builder.toString());
    		JSONObject jsonObject = new JSONObject(builder.toString());
    		String name = jsonObject.getString("name");
    		String description = jsonObject.getString("description");
    		String image = jsonObject.getString("image");
    		int fingCount = jsonObject.getInt("followingcount");
    		int ferCount = jsonObject.getInt("followercount");
    		int mCount = jsonObject.getInt("msgcount");
    		Long birth = jsonObject.getLong("birthday");
    		int constel = jsonObject.getInt("constellation");
    		Log.v("name",">>>>>>" + name);
    		Log.v("description", ">>>>>>"+description);
    		Log.v("image",">>>>>>"+ image);
    		setUserName(name);
    		ImageStyle is;
    		// An empty image string selects the bundled default icon resource with first argument
    		// 1; any other string is passed on with 2.
    		if(image.equals(""))
    			is = new ImageStyle(1, R.drawable.default_user_icon);
    		else 
    			is = new ImageStyle(2, image);
    		setUserIcon(is);
    		followingCount = fingCount;
    		followerCount = ferCount;
    		msgCount = mCount;
    		setDescription(description);
    		// Changes the existing Date object in place, taking the server number as milliseconds
    		// since the epoch. Anyone holding the Date returned by getBirthday sees the new value.
    		birthday.setTime(birth);
    		// Assigned directly, so a server value outside 0 to 12 is kept, unlike through
    		// setConstellation.
    		constellation = constel;
    		// The cache is filled only after every field has been parsed and set, so a partial
    		// response never puts a half-filled user in the cache.
    		my.userCache.AddUser(this);
    	}
    	catch (ClientProtocolException e) {
    	}
    	catch (IOException e) {
    	} catch (JSONException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
    }
    
    
    
    /**
     * fetch user following list
     * @param myID
     * @param token
     * @return
     */
    public int fetchUserFollowingList(String myID, String token) { 
    	final String cmd = ConstantUtil.GenGetFollowingUserByIDAndTimeCMD();
    	Long time = Long.valueOf(0);
    	String id;
    	int result = 0;
    	// Paging cursor for older entries: an empty list sends an empty id and time 0 to ask for
    	// the first page; otherwise it sends the id and time of the last entry. For example, with
    	// 20 entries it sends entry 19.
    	if(following.size() == 0) {
    		id = "";
    		time = 0L;
    	} else {
    		id = following.get(following.size()-1).u.userID;
    		time = following.get(following.size()-1).time;
    	}
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(cmd);
    	try
    	{
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("username",new StringBody(myID));
    		entity.addPart("token",new StringBody(token));
    		entity.addPart("user",new StringBody(userID));
    		entity.addPart("lastid",new StringBody(id));
    		entity.addPart("time",new StringBody(time.toString()));
    		entity.addPart("count",new StringBody(""+ConstantUtil.FOLLOW_N_USER));
    		httppost.setEntity(entity);
    		HttpResponse response = httpclient.execute(httppost);
    		// On a non-200 status the body is not read and result stays 0.
    		int sCode = response.getStatusLine().getStatusCode();
        	if( HttpStatus.SC_OK == sCode ) {
        		StringBuilder builder = new StringBuilder();
        		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
        		for (String line = bufferedReader.readLine(); line != null;line = bufferedReader.readLine()) { 
        			builder.append(line);  
        		}
        		Log.i("cat",">>>>>>" + builder.toString());
        		JSONObject jsonObject = new JSONObject(builder.toString());
        		JSONObject tmpObject = jsonObject.getJSONObject("FollowingID");
        		JSONArray jsonArray = tmpObject.getJSONArray("userlist");
        		// Element 0 of userlist holds, under "count", a JSON string with its own "count"
        		// and "result" fields, so it is parsed a second time to read them.
        		JSONObject jsonCount = new JSONObject(((JSONObject) jsonArray.opt(0)).getString("count")); 
        		int count = jsonCount.getInt("count");
        		// "result" is passed back to the caller unchanged. The method returns 0 on a
        		// non-200 status or a JSON error, and 2 (footer left as it is) on a network error.
        		result = jsonCount.getInt("result");
        		Log.v("fetchUserFollowingList count",""+ count);
        		// Entries start at array index 1, and index i holds key "user"+(i-1); for count 3,
        		// indexes 1 to 3 hold user0, user1 and user2. Each value is itself a JSON string,
        		// parsed again.
        		for(int i=1; i<=count; i++) {
        			JSONObject userJson = new JSONObject(((JSONObject) jsonArray.opt(i)).getString("user"+(i-1)));
        			User wb = new User(userJson.getString("id"));
        			wb.setUserName(userJson.getString("name"));
        			String image = userJson.getString("image");
            		ImageStyle is;
            		if(image.equals("")) 
            			is = new ImageStyle(1, R.drawable.default_user_icon);
            		else 
            			is = new ImageStyle(2, image);
            		wb.setUserIcon(is);
            		// Appended to the end, so the last entry of this page becomes the cursor for
            		// the next call. A JSONException partway through leaves the entries already
            		// added in the list.
            		following.add(new Relation(userJson.getLong("time"),wb));
        		}
        	}	
    	}
    	catch (ClientProtocolException e) {
    	}
    	catch (IOException e){
    		result = 2;
    	} catch (JSONException e) {
    		Log.v("JSONException",e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
    	return result;
    }

    
    /**
     * fetch all new users of the following list
     * @param myID
     * @param token
     */
    public void fetchUserAllNewFollowingList(String myID, String token) { 
    	// Fetches entries newer than the current front of the list and adds them at the front. Any
    	// failure is only logged or ignored, because this method returns nothing.
    	final String cmd = ConstantUtil.GenGetAllNewFollowingUserByIDAndTimeCMD();
    	Long time = Long.valueOf(0);
    	String id;
    	// The cursor is the first, newest entry; an empty list sends an empty id and time 0.
    	if(following.size() == 0) {
    		id = "";
    		time = 0L;
    	} else {
    		id = following.get(0).u.userID;
    		time = following.get(0).time;
    	}
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(cmd);
    	try
    	{
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("username",new StringBody(myID));
    		entity.addPart("token",new StringBody(token));
    		entity.addPart("user",new StringBody(userID));
    		entity.addPart("currid",new StringBody(id));
    		entity.addPart("time",new StringBody(time.toString()));
    		httppost.setEntity(entity);
    		HttpResponse response = httpclient.execute(httppost);
    		int sCode = response.getStatusLine().getStatusCode();
        	if( HttpStatus.SC_OK == sCode ) {
        		StringBuilder builder = new StringBuilder();
        		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
        		for (String line = bufferedReader.readLine(); line != null;line = bufferedReader.readLine()) { 
        			builder.append(line);  
        		}
        		Log.i("cat",">>>>>>" + builder.toString());
        		JSONObject jsonObject = new JSONObject(builder.toString());
        		JSONObject tmpObject = jsonObject.getJSONObject("FollowingID");
        		JSONArray jsonArray = tmpObject.getJSONArray("userlist");
        		JSONObject jsonCount = new JSONObject(((JSONObject) jsonArray.opt(0)).getString("count")); 
        		int count = jsonCount.getInt("count");
        		Log.v("fetchUserFollowingList count",""+ count);
        		for(int i=1; i<=count; i++) {
        			JSONObject userJson = new JSONObject(((JSONObject) jsonArray.opt(i)).getString("user"+(i-1)));
        			User wb = new User(userJson.getString("id"));
        			wb.setUserName(userJson.getString("name"));
        			String image = userJson.getString("image");
            		ImageStyle is;
            		if(image.equals("")) {
            			is = new ImageStyle(1, R.drawable.default_user_icon);
            		} else {
            			is = new ImageStyle(2, image);
            		}
            		wb.setUserIcon(is);
            		// Each entry goes in at index 0, so the response order is reversed at the
            		// front. If user0 is A and user1 is B, the list becomes B, A, then the old
            		// entries.
            		following.add(0, new Relation(userJson.getLong("time"),wb));
        		}
        	}	
    	}
    	catch (ClientProtocolException e) {
    	}
    	catch (IOException e){
    	} catch (JSONException e) {
    		Log.v("JSONException",e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
    }
    /**
     * Works like fetchUserAllNewFollowingList, but for the follower list: it reads the
     * "FollowerID" object, uses the first follower as the cursor and inserts new followers at the
     * front.
     */
    public void fetchUserAllNewFollowerList(String myID, String token) { 
    	final String cmd = ConstantUtil.GenGetAllNewFollowerUserByIDAndTimeCMD();
    	Long time = Long.valueOf(0);
    	String id;
    	if(follower.size() == 0) {
    		id = "";
    		time = 0L;
    	} else {
    		id = follower.get(0).u.userID;
    		time = follower.get(0).time;
    	}
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(cmd);
    	try
    	{
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("username",new StringBody(myID));
    		entity.addPart("token",new StringBody(token));
    		entity.addPart("user",new StringBody(userID));
    		entity.addPart("currid",new StringBody(id));
    		entity.addPart("time",new StringBody(time.toString()));
    		httppost.setEntity(entity);
    		HttpResponse response = httpclient.execute(httppost);
    		int sCode = response.getStatusLine().getStatusCode();
        	if( HttpStatus.SC_OK == sCode ) {
        		StringBuilder builder = new StringBuilder();
        		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
        		for (String line = bufferedReader.readLine(); line != null;line = bufferedReader.readLine()) { 
        			builder.append(line);  
        		}
        		Log.i("cat",">>>>>>" + builder.toString());
        		JSONObject jsonObject = new JSONObject(builder.toString());
        		JSONObject tmpObject = jsonObject.getJSONObject("FollowerID");
        		JSONArray jsonArray = tmpObject.getJSONArray("userlist");
        		JSONObject jsonCount = new JSONObject(((JSONObject) jsonArray.opt(0)).getString("count")); 
        		int count = jsonCount.getInt("count");
        		Log.v("fetchUserFollowerList count",""+ count);
        		for(int i=1; i<=count; i++) {
        			JSONObject userJson = new JSONObject(((JSONObject) jsonArray.opt(i)).getString("user"+(i-1)));
        			User wb = new User(userJson.getString("id"));
        			wb.setUserName(userJson.getString("name"));
        			String image = userJson.getString("image");
            		ImageStyle is;
            		if(image.equals("")) {
            			is = new ImageStyle(1, R.drawable.default_user_icon);
            		} else {
            			is = new ImageStyle(2, image);
            		}
            		wb.setUserIcon(is);
            		// Inserting at index 0 reverses the response order: user0 A and user1 B give
            		// B, A, then the existing followers.
            		follower.add(0, new Relation(userJson.getLong("time"),wb));
        		}
        	}	
    	}
    	catch (ClientProtocolException e) {
    	}
    	catch (IOException e){
    	} catch (JSONException e) {
    		Log.v("JSONException",e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
    }

    /**
     * fetch user follower list to my follower list
     * @param myID
     * @param token
     * @return
     */
    public int fetchUserFollowerList(String myID, String token) { 
    	// Works like fetchUserFollowingList, but for the follower list under "FollowerID". It uses
    	// the last follower as the cursor and appends one page of up to FOLLOW_N_USER entries.
    	final String cmd = ConstantUtil.GenGetFollowerUserByIDAndTimeCMD();
    	Long time = Long.valueOf(0);
    	String id;
    	int result = 0;
    	if(follower.size() == 0) {
    		id = "";
    		time = 0L;
    	} else {
    		// The oldest loaded follower is the cursor, so follower must not be reordered between
    		// calls.
    		id = follower.get(follower.size()-1).u.userID;
    		time = follower.get(follower.size()-1).time;
    	}
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(cmd);
    	try
    	{
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("username",new StringBody(myID));
    		entity.addPart("token",new StringBody(token));
    		entity.addPart("user",new StringBody(userID));
    		entity.addPart("lastid",new StringBody(id));
    		entity.addPart("time",new StringBody(time.toString()));
    		entity.addPart("count",new StringBody(""+ConstantUtil.FOLLOW_N_USER));
    		httppost.setEntity(entity);
    		HttpResponse response = httpclient.execute(httppost);
    		int sCode = response.getStatusLine().getStatusCode();
        	if( HttpStatus.SC_OK == sCode ) {
        		StringBuilder builder = new StringBuilder();
        		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
        		for (String line = bufferedReader.readLine(); line != null;line = bufferedReader.readLine()) { 
        			builder.append(line);  
        		}
        		Log.i("cat",">>>>>>" + builder.toString());
        		JSONObject jsonObject = new JSONObject(builder.toString());
        		JSONObject tmpObject = jsonObject.getJSONObject("FollowerID");
        		JSONArray jsonArray = tmpObject.getJSONArray("userlist");
        		JSONObject jsonCount = new JSONObject(((JSONObject) jsonArray.opt(0)).getString("count")); 
        		int count = jsonCount.getInt("count");
        		// Same as the following list: the server's "result", 2 after a network error, or 0
        		// after any other failure.
        		result = jsonCount.getInt("result");
        		Log.v("fetchUserFollowerList count",""+ count);
        		for(int i=1; i<=count; i++) {
        			JSONObject userJson = new JSONObject(((JSONObject) jsonArray.opt(i)).getString("user"+(i-1)));
        			User wb = new User(userJson.getString("id"));
        			wb.setUserName(userJson.getString("name"));
        			String image = userJson.getString("image");
            		ImageStyle is;
            		if(image.equals("")) {
            			is = new ImageStyle(1, R.drawable.default_user_icon);
            		} else {
            			is = new ImageStyle(2, image);
            		}
            		wb.setUserIcon(is);
            		// Appended, so the next call continues from this page's last entry. Entries
            		// added before a parse error stay in the list.
            		follower.add( new Relation(userJson.getLong("time"),wb));
        		}
        	}	
    	}
    	catch (ClientProtocolException e) {
    	}
    	catch (IOException e){
    		result = 2;
    	} catch (JSONException e) {
    		Log.v("JSONException",e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
    	return result;
    }
    

    /* methods for weibo */
    /**
     * fetch weibo list of OneUser by id 
     * @param my
     * @return
     */
    public int fetchWeiBoListByID(myInfo my) {
    	// Loads the next older page of this user's messages into myWeiBoList and returns the
    	// server's result code, 2 after a network error or 0 after other failures.
    	final String cmd = ConstantUtil.GenGetONEUSERMsgsByIDCMD();
    	String msgID;
    	int result = 0;
    	if(myWeiBoList.size() == 0) {
    		msgID = "";
    	}else {
    		// The cursor is the id of the last, oldest loaded message; there is no time part,
    		// unlike the relation lists.
    		msgID = (myWeiBoList.get(myWeiBoList.size()-1)).getId();
    	}
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(cmd);
    	try
    	{
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("username",new StringBody(my.userID));
    		entity.addPart("token",new StringBody(my.getToken()));
    		entity.addPart("user",new StringBody(userID));
    		entity.addPart("lastid",new StringBody(msgID));
    		entity.addPart("count",new StringBody(""+ConstantUtil.KITTY_MSGS));
    		httppost.setEntity(entity);
    		HttpResponse response = httpclient.execute(httppost);
    		int sCode = response.getStatusLine().getStatusCode();
        	if( HttpStatus.SC_OK == sCode ) {
        		StringBuilder builder = new StringBuilder();
        		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
        		for (String line = bufferedReader.readLine(); line != null;line = bufferedReader.readLine()) { 
        			builder.append(line);  
        		}
        		Log.i("cat",">>>>>>" + builder.toString());
        		JSONObject jsonObject = new JSONObject(builder.toString());
        		JSONObject tmpObject = jsonObject.getJSONObject("msg");
        		JSONArray jsonArray = tmpObject.getJSONArray("msglist");
        		JSONObject jsonCount = new JSONObject(((JSONObject) jsonArray.opt(0)).getString("count")); 
        		int count = jsonCount.getInt("count");
        		// Passed back to the caller. It stays 0 if the status or parsing fails, and is 2
        		// (footer left as it is) after a network error.
        		result = jsonCount.getInt("result");
        		Log.v("fetchOneUserWeiBoListByID count",""+ count);
        		for(int i=1; i<=count; i++) {
        			// Index i holds key "msg"+(i-1): for count 2, indexes 1 and 2 hold msg0 and
        			// msg1. WeiBoInfo parses each one.
        			JSONObject frWeibo = new JSONObject(((JSONObject) jsonArray.opt(i)).getString("msg"+(i-1)));
        			WeiBoInfo wb = new WeiBoInfo();
        			wb.parseJsonFetchInfo(frWeibo);
            		// Appended at the end, so the following call continues from this page's last
            		// message.
            		myWeiBoList.add(wb);
        		}
        	}
    		
    	}
    	catch (ClientProtocolException e) {
    	}
    	catch (IOException e){
    		result = 2;
    	} catch (JSONException e) {
    		Log.v("JSONException",e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
    	// Runs after the try block whatever the outcome, so my is refreshed with the list even
    	// when nothing new arrived.
    	my.inflateInfo(myWeiBoList);
    	return result;
    }
    
    /**
     * update weibo list of OneUser by id 
     * @param my
     */
    public void updateWeiboList(myInfo my) {
    	// Fetches messages newer than the current first one and puts them at the front of
    	// myWeiBoList, then passes the list to my like fetchWeiBoListByID does. Failures are only
    	// logged or ignored.
    	final String cmd = ConstantUtil.GenUpdateONEUSERMsgsByIDCMD();
    	String msgID;
    	if(myWeiBoList.size() > 0) {
    		// The newest loaded message is the cursor; an empty list sends an empty id.
    		msgID = myWeiBoList.get(0).getId();
    	} else {
    		msgID = "";
    	}
    	Log.v("updateWeiboList msgID", msgID);
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(cmd);
    	try
    	{
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("username",new StringBody(my.userID));
    		entity.addPart("token",new StringBody(my.getToken()));
    		entity.addPart("user",new StringBody(userID));
    		entity.addPart("currid",new StringBody(msgID));
    		httppost.setEntity(entity);
    		HttpResponse response = httpclient.execute(httppost);
    		int sCode = response.getStatusLine().getStatusCode();
        	if( HttpStatus.SC_OK == sCode ) {
        		StringBuilder builder = new StringBuilder();
        		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
        		for (String line = bufferedReader.readLine(); line != null;line = bufferedReader.readLine()) { 
        			builder.append(line);  
        		}
        		Log.i("cat",">>>>>>" + builder.toString());
        		JSONObject jsonObject = new JSONObject(builder.toString());
        		JSONObject tmpObject = jsonObject.getJSONObject("msg");
        		JSONArray jsonArray = tmpObject.getJSONArray("msglist");
        		JSONObject jsonCount = new JSONObject(((JSONObject) jsonArray.opt(0)).getString("count")); 
        		int count = jsonCount.getInt("count");
        		Log.v("updateOneUserWeiboList count",""+ count);
        		for(int i=1; i<=count; i++) {
        			JSONObject frWeibo = new JSONObject(((JSONObject) jsonArray.opt(i)).getString("msg"+(i-1)));
        			WeiBoInfo wb = new WeiBoInfo();
        			wb.parseJsonFetchInfo(frWeibo);
            		// Insertion at index 0 reverses the response order: msg0 A and msg1 B give B,
            		// A, then the older messages.
            		myWeiBoList.add(0, wb);
        		}
        	}	
    	}
    	catch (ClientProtocolException e) {
    	}
    	catch (IOException e){
    	} catch (JSONException e) {
    		Log.v("JSONException",e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
    	// Called even when the request or parsing failed, with the list in whatever state it
    	// reached.
    	my.inflateInfo(myWeiBoList);
    }


}
