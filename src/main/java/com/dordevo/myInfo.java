/*
 * Keeps the signed-in account's own state on top of User: its id, password, token and token
 * secret, the follow list and two message timelines, plus shared image, user and message caches.
 * Account data moves to and from DataHelper through the flat UserContent record, so TransforFromUC
 * or myInfoInit must set userID and token before any network method runs. Every server call builds
 * a multipart POST to a command URL from ConstantUtil, sends username and token, and acts only on
 * status 200. Timeline fetches parse a JSON list whose first entry carries the count, then call
 * inflateInfo to fill in each message's user and retweeted message.
 */
package com.dordevo;

import android.util.Log;

import com.dralafen.ImageCache;
import com.dralafen.MessageCache;
import com.dralafen.UserInfoCache;
import com.calvonia.R;
import com.database.DataHelper;
import com.utils.ActivityManagement;
import com.utils.ConstantUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one account's state; the lists and caches below are plain public fields
 * shared with whatever reads them, with no locking.
 */
public class myInfo extends User {
	public static final String PASSWORD = "passwd";
	public static final String TOKEN = "token";
	public static final String TOKENSECRET = "tokenSecret";

	/**
	 * Flat record that DataHelper stores and reads back; TransforFromUC and TransforFromThis copy
	 * between it and this object, and neither copies constellation or msg_count.
	 */
	public static class UserContent {
		public String id;
		public String username;
		public Date birthday;
		public String password;
		public String token;
		public String tokensecret;
		public String description;
		public ImageStyle icon;
		public int fing_count;
		public int fer_count;
		public int constellation;
		public int msg_count;
	}

	/**
	 * The token is sent as the "token" part of every request below; passwd and tokenSecret only
	 * pass through UserContent and the accessors.
	 */
	private String passwd;
	private String token;
	private String tokenSecret;
	/**
	 * Timeline of followed users: updateWeiboList inserts new messages at index 0, and
	 * fetchWeiBoListMore pages on from the id of the last element, so index 0 is the front and the
	 * end is where older pages attach.
	 */
	public ArrayList<WeiBoInfo> weiBoList = new ArrayList<com.dordevo.WeiBoInfo>();
	/**
	 * Replaced in full by each fetchWeiBoListAllUser call rather than paged.
	 */
	public ArrayList<WeiBoInfo> weiBoListAllUser = new ArrayList<com.dordevo.WeiBoInfo>();

	public WeiBoInfo wbi;
	/**
	 * Filled by getAllIDs and searched by GetInfoFromUC.
	 */
	public ArrayList<UserContent> MyIDList = new ArrayList<UserContent>();

	private constellation ci = new constellation();

	public ImageCache imageCache = new ImageCache();// 存储所有图片的缓存
	public UserInfoCache userCache = new UserInfoCache();// 用户的信息
	public MessageCache msgCache = new MessageCache();// 以微告为单位的信息
	public ActivityManagement Am = new ActivityManagement();// 各个状态的对象

	/**
	 * DataHelper writes the stored account records into MyIDList in place.
	 */
	public void getAllIDs(DataHelper dh) {
		dh.GetMyIDList(MyIDList);
	}

	/**
	 * With userID null the first record's id is adopted, so the first stored account is loaded;
	 * otherwise the record with a matching id is loaded. Example: userID null, list [A, B] gives
	 * A. No match or an empty list leaves every field unchanged.
	 */
	public void GetInfoFromUC() {
		for (UserContent uc : MyIDList) {
			// Without this the equals call below would throw on a null userID.
			if (userID == null) {
				userID = uc.id;
			}
			if (userID.equals(uc.id)) {
				TransforFromUC(uc);
				break;
			}
		}
	}

	/**
	 * Overwrites identity, credentials, profile and both follow counts; fields of this object not
	 * listed here keep their old values.
	 */
	public void TransforFromUC(UserContent uc) {
		userID = uc.id;
		setUserName(uc.username);
		setBirthday(uc.birthday);
		passwd = uc.password;
		token = uc.token;
		tokenSecret = uc.tokensecret;
		setDescription(uc.description);
		setUserIcon(uc.icon);
		followingCount = uc.fing_count;
		followerCount = uc.fer_count;
	}

	/**
	 * Builds a new record on each call, so later changes to this object do not reach a record
	 * already handed out.
	 */
	public UserContent TransforFromThis() {
		UserContent uc = new UserContent();
		uc.id = userID;
		uc.username = getUserName();
		uc.birthday = getBirthday();
		uc.password = passwd;
		uc.token = token;
		uc.tokensecret = tokenSecret;
		uc.description = getDescription();
		uc.icon = getUserIcon();
		uc.fing_count = followingCount;
		uc.fer_count = followerCount;
		return uc;
	}

	/**
	 * Snapshot first, then the store, so DataHelper receives the current field values.
	 */
	public void storeMyself(DataHelper dh) {
		UserContent uc = TransforFromThis();
		dh.storeMyID(uc);
	}

	public void firstOpenInit(DataHelper dh) {
		if (dh.GetMyPrimaryID() == null)// 第一次开启程序的场景，内部存储的ID信息为空，需要手动进行添加
		{
			storeMyself(dh);
		}

	}

	public void getCurrentID(String id, DataHelper dh) {
		dh.GetMyinfo(id);

	}

	// 通过获取到的ID号，对自身属性进行初始化。
	public void myInfoInit(String id, String psw, String token) {
		userID = id;
		passwd = psw;
		this.token = token;
		// When the client version string equals "1.0.0" the server profile fetch is skipped and
		// only the three fields above are set.
		if (!ConstantUtil.getCilentVersion().equals("1.0.0")) {
			fetchUserInfo(this);
		} 
	}

	public myInfo() {
		super();
	}

	public myInfo(String id) {
		super(id);
	}

	/**
	 * Same superclass fetch as myInfoInit, but with no version check.
	 */
	public void fetchMyInfo() {
		super.fetchUserInfo(this);
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public constellation getCI() {
		return ci;
	}

	/**
	 * Sends name, description, birthday and constellation as one JSON text in the "info" part;
	 * returns false on a non-200 status or any I/O error.
	 */
	public boolean UpdateMyInfo() {
		boolean updated = false;
		HttpPost httppost;
		String freshUrl = ConstantUtil.GenUpdateMyInfoCMD();
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(freshUrl);
		JSONObject jo1 = new JSONObject();

		// A failing put is ignored, so every field added before it is still sent.
		try {
			jo1.put("name", getUserName());
			jo1.put("description", getDescription());
			// Birthday goes out as milliseconds since the epoch from Date.getTime.
			jo1.put("birthday", getBirthday().getTime());
			jo1.put("constellation", getConstellation());
		} catch (JSONException e) {
		}
		Log.v("UpdateMyInfo", jo1.toString());
		try {
			MultipartEntity reqEntity = new MultipartEntity();
			// The username part comes from getUserID() here, while the follow and timeline
			// requests send userID.
			reqEntity
					.addPart("username", new StringBody(this.getUserID()));
			reqEntity.addPart("token", new StringBody(this.getToken()));
			// UTF-8 is set for this part because the JSON holds the free-text name and
			// description.
			reqEntity.addPart("info", new StringBody(jo1.toString(),
					Charset.forName("UTF-8")));
			httppost.setEntity(reqEntity);
			// true only when the server took the update.
			updated = httpclient.execute(httppost).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		} finally {
			// Runs on success and on every caught exception, so the client's connections are
			// always released before the result is returned.
			httpclient.getConnectionManager().shutdown();
		}
		return updated;
	}

	/**
	 * Uploads the file at fileFullname as the "filename" part; the result is true only on status
	 * 200.
	 */
	public boolean UpdateMyIcon(String fileFullname) {
		boolean updated = false;
		HttpPost httppost;
		String freshUrl = ConstantUtil.GenUpdateMyIconCMD();
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(freshUrl);
		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity
					.addPart("username", new StringBody(this.getUserID()));
			reqEntity.addPart("token", new StringBody(this.getToken()));
			// FileBody opens the file while the request is written, so a missing file surfaces as
			// an IOException inside execute and the method returns false.
			reqEntity.addPart("filename", new FileBody(new File(fileFullname)));
			httppost.setEntity(reqEntity);
			// As with UpdateMyInfo, true only when the server took the icon.
			updated = httpclient.execute(httppost).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return updated;
	}

	/**
	 * Answers from the local following list only, with no request; the my argument is not read.
	 * The scan stops at the first matching id.
	 */
	@Override
	public boolean isFollowing(String uID, myInfo my) {

		boolean is = false;
		for (Relation r : following) {
			if (r.u.userID.equals(uID)) {
				is = true;
				break;
			}
		}
		return is;
	}

	/**
	 * Replaces the follow list with the server's. The response has the shape FollowingID.userlist,
	 * where entry 0 holds the count and entries 1..count each hold one user with id, name, image
	 * and time.
	 */
	public void fetchMyFollowList() {
		HttpPost httppost;
		String cmd = ConstantUtil.GenGetFollowingUserCMD();
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(cmd);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("username", new StringBody(userID));
			reqEntity.addPart("token", new StringBody(token));
			reqEntity.addPart("user", new StringBody(userID));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(rspEntity.getEntity()
								.getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}

				Log.i("cat", ">>>>>>" + builder.toString());
				JSONObject fatherObject = new JSONObject(builder.toString());
				JSONObject ResultObject = fatherObject
						.getJSONObject("FollowingID");
				JSONArray followList = ResultObject.getJSONArray("userlist");
				// The value under "count" is itself JSON text, so it is parsed a second time
				// before reading the number.
				JSONObject countObject = new JSONObject(((JSONObject) followList.opt(0))
						.getString("count"));
				int messageCount = countObject.getInt("count");
				// 第一个成员是条数，用户从下标1开始
				Log.v("fetchMyFollowList count",
						String.valueOf(messageCount));
				// Clearing happens only after the count is read, so a failed request or a bad
				// header leaves the old list intact; a JSONException inside the loop below leaves
				// a partly rebuilt list.
				if (following.size() > 0) {
					following.clear();
				}
				for (int i = 1; i <= messageCount; i++) {

					// Entry i carries key "user" + (i - 1): for count 2, index 1 reads user0 and
					// index 2 reads user1.
					countObject = new JSONObject(((JSONObject) followList.opt(i)).getString(
							"user" + (i - 1)));
					User wb = new User(countObject.getString("id"));
					wb.setUserName((countObject.getString("name")));
					String image = countObject.getString("image");

					ImageStyle is;
					// An empty image string picks the bundled default icon; any other value is
					// kept as the server's image string.
					if (image.equals("")) {
						is = new ImageStyle(1, R.drawable.default_user_icon);
					} else {
						is = new ImageStyle(2, image);
					}
					wb.setUserIcon(is);
					// The server's time value becomes the relation's timestamp.
					following.add(new User.Relation(
							countObject.getLong("time"), wb));
				}

			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		} catch (JSONException e) {
			Log.v("JSONException", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Adds a placeholder holding only the id and time 0, with no name or icon until
	 * fetchMyFollowList runs again; following the same id twice adds it twice.
	 */
	private void addFollowUser(String uID) {

		following.add(new User.Relation(0L, new User(uID)));

	}

	/**
	 * Removes only the first relation with that id.
	 */
	private void deleteFollowUser(String uID) {

		for (Relation r : following) {
			if (r.u.userID.equals(uID)) {
				following.remove(r);
				// Leaving the for-each right after remove avoids the
				// ConcurrentModificationException that continuing the iteration would raise.
				break;
			}
		}

	}

	/**
	 * 关注或取消关注一个用户，成功后同步本地记录的关注列表。
	 * 
	 * @param uID
	 * @param followOrnot
	 */
	public void followUser(String uID, Boolean followOrnot) {
		HttpPost httppost;
		String cmd;
		// followOrnot is a Boolean, so null throws NullPointerException on unboxing before any
		// request is built.
		if (followOrnot) {
			cmd = ConstantUtil.GenFollowUserCMD();
		} else {
			cmd = ConstantUtil.GenUnfollowUserCMD();
		}
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(cmd);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("username", new StringBody(userID));
			reqEntity.addPart("token", new StringBody(token));

			reqEntity.addPart("user", new StringBody(uID));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			// The local list changes only on status 200, so a failed request leaves it as it was.
			if (HttpStatus.SC_OK == statusCode) {
				if (followOrnot) {
					addFollowUser(uID);
				} else {
					deleteFollowUser(uID);
				}
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

	}

	// 得到一页的数据，第一页的ID是“”，后面的页的ID需要手动添加
	public static int fetchWeiBoListByID(String msgID, String userid,
			String token, ArrayList<WeiBoInfo> list) {
		HttpPost httppost;
		String cmd = ConstantUtil.GenGetUserFollowingMsgsByIDCMD();
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(cmd);

		int nResult = 0;// 执行失败时返回0
		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("username", new StringBody(userid));
			reqEntity.addPart("token", new StringBody(token));
			reqEntity.addPart("lastid", new StringBody(
					msgID));
			reqEntity.addPart("count", new StringBody(
					String.valueOf(ConstantUtil.KITTY_MSGS)));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(rspEntity.getEntity()
								.getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}

				Log.i("cat", ">>>>>>" + builder.toString());
				JSONObject fatherObject = new JSONObject(builder.toString());
				JSONObject ResultObject = fatherObject.getJSONObject("msg");
				JSONArray msgList = ResultObject.getJSONArray("msglist");
				JSONObject countObject = new JSONObject(((JSONObject) msgList.opt(0))
						.getString("count"));
				int messageCount = countObject.getInt("count");
				// If reading "result" throws, nResult stays 0, the failure value above.
				nResult = countObject.getInt("result");
				// 服务器端关注的用户已经改变，需要重新刷
				if (1 == countObject.getInt("isFollowedUserChanged")) {
					// Only a changed follow set empties the list; otherwise the new page is
					// appended after the existing items.
					if (list.size() > 0) {
						list.clear();
					}
				}
				// 第一个成员是条数，消息从下标1开始
				Log.v("fetchWeiBoList count",
						String.valueOf(messageCount));

				for (int i = 1; i <= messageCount; i++) {

					// Entry i carries key "msg" + (i - 1): index 1 reads msg0.
					countObject = new JSONObject(((JSONObject) msgList.opt(i)).getString(
							"msg" + (i - 1)));
					WeiBoInfo wb = new WeiBoInfo();
					wb.parseJsonFetchInfo(countObject);
					list.add(wb);
				}

			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		} catch (JSONException e) {
			Log.v("JSONException", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return nResult;
	}

	/**
	 * 通过微告列表的特定一个微告ID进行获取当前页的数据
	 * 
	 * @param msgID
	 * @return
	 */
	public int fetchWeiBoListByID(String msgID) {
		// inflateInfo then walks the whole list, not only the page just added.
		int result = fetchWeiBoListByID(msgID, userID, token, weiBoList);
		inflateInfo(weiBoList);
		return result;
	}

	/**
	 * 
	 * @param id
	 * @param token
	 * @param list
	 * @return 标志位，返回1的时候，表示需要全部刷新，返回0的时候，表示不需要刷新
	 */
	public static int updateWeiboList(String id, String token,
			ArrayList<WeiBoInfo> list) {
		HttpPost httppost;
		String cmd = ConstantUtil.GenGetAllNewFollowingMsgsByIDCMD();
		int bIsNeedRefresh = 0;// 从服务器的返回内容进行判断是否需要刷新，先需要在这边进行初始化
		String msgID;
		if (list.size() > 0) {
			// Index 0 is the front of the list, where this method also inserts.
			msgID = list.get(0).getId();

		} else {
			msgID = "";
		}
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(cmd);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("username", new StringBody(id));
			reqEntity.addPart("token", new StringBody(token));
			reqEntity.addPart("currid", new StringBody(
					msgID));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(rspEntity.getEntity()
								.getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}

				Log.i("cat", ">>>>>>" + builder.toString());
				JSONObject fatherObject = new JSONObject(builder.toString());
				JSONObject ResultObject = fatherObject.getJSONObject("msg");
				JSONArray msgList = ResultObject.getJSONArray("msglist");
				JSONObject countObject = new JSONObject(((JSONObject) msgList.opt(0))
						.getString("count"));
				int messageCount = countObject.getInt("count");
				// 服务器端关注的用户已经改变，需要重新刷
				if (1 == countObject.getInt("isFollowedUserChanged")) {
					// The list is cleared before the new messages are added, so afterwards it
					// holds only what this response returned.
					list.clear();
					bIsNeedRefresh = 1;
				} else {
					// 如果我需要刷新的微刊的数量大于四条以上，就需要进行刷新
					if (messageCount > ConstantUtil.KITTY_MSGS) {
						list.clear();
						bIsNeedRefresh = 1;
					}
				}

				Log.v("fetchWeiBoList count",
						String.valueOf(messageCount));
				for (int i = 1; i <= messageCount; i++) {

					countObject = new JSONObject(((JSONObject) msgList.opt(i)).getString(
							"msg" + (i - 1)));
					WeiBoInfo wb = new WeiBoInfo();
					wb.parseJsonFetchInfo(countObject);
					// Each message goes to index 0, so the response order is reversed: msg0 then
					// msg1 leaves msg1 first, then msg0, then the older items.
					list.add(0, wb);
				}

			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {
		} catch (JSONException e) {
			Log.v("JSONException", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return bIsNeedRefresh;
	}

	/**
	 * 只取回来个数
	 * 
	 * @param id
	 * @param token
	 * @param list
	 * @return
	 */
	public static int GetNewFingMsgNum(String id, String token,
			ArrayList<WeiBoInfo> list) {
		HttpPost httppost;
		String cmd = ConstantUtil.GenGetAllNewFollowingMsgsNumByIDCMD();
		// A failure also gives 0, which callers cannot tell apart from no new messages.
		int num = 0;// 新消息的条数，失败时为0
		String msgID;
		if (list.size() > 0) {
			msgID = list.get(0).getId();

		} else {
			msgID = "";
		}
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(cmd);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("username", new StringBody(id));
			reqEntity.addPart("token", new StringBody(token));
			reqEntity.addPart("currid", new StringBody(
					msgID));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(rspEntity.getEntity()
								.getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}

				Log.i("cat", ">>>>>>" + builder.toString());
				JSONObject countObject = new JSONObject(builder.toString());
				// The count sits at the top level of the response here, not inside a msglist
				// entry.
				num = countObject.getInt("count");
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {
		} catch (JSONException e) {
			Log.v("JSONException", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return num;
	}

	public int updateWeiboList() {

		// Result is the refresh flag: 1 means the list was cleared and rebuilt.
		int result = updateWeiboList(userID, token, weiBoList);
		inflateInfo(weiBoList);
		return result;

	}

	// 从当前列表最后一条微告之后继续获取，列表为空时取第一页
	public int fetchWeiBoListMore() {
		// The last element is the oldest loaded, so its id marks where the next page starts; an
		// empty list starts from "".
		int result;
		if (weiBoList.size() > 0) {
			result = fetchWeiBoListByID(weiBoList.get(weiBoList.size() - 1).getId());
		} else {
			result = fetchWeiBoListByID("");
		}
		return result;
	}

	/**
	 * lastid is always "", so each call fetches the first page of up to N_MSGS messages.
	 */
	public void fetchWeiBoListAllUser() {
		HttpPost httppost;
		String msgID = "";
		String cmd = ConstantUtil.GenGetNMsgsByIDCMD();
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(cmd);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("username", new StringBody(userID));
			reqEntity.addPart("token", new StringBody(token));
			reqEntity.addPart("lastid", new StringBody(
					msgID));
			reqEntity.addPart("count", new StringBody(String.valueOf(ConstantUtil.N_MSGS)));// 表示最大的接收的个数
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(rspEntity.getEntity()
								.getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}

				Log.i("cat", ">>>>>>" + builder.toString());
				JSONObject fatherObject = new JSONObject(builder.toString());
				JSONObject ResultObject = fatherObject.getJSONObject("msg");
				JSONArray msgList = ResultObject.getJSONArray("msglist");
				JSONObject countObject = new JSONObject(((JSONObject) msgList.opt(0))
						.getString("count"));
				int messageCount = countObject.getInt("count");
				// 第一个成员是条数，消息从下标1开始
				if (messageCount >= 0) {
					if (weiBoListAllUser.size() > 0) {
						weiBoListAllUser.clear();
					}
				}
				Log.v("fetchWeiBoListAllUser count",
						String.valueOf(messageCount));
				for (int i = 1; i <= messageCount; i++) {

					countObject = new JSONObject(((JSONObject) msgList.opt(i)).getString(
							"msg" + (i - 1)));
					WeiBoInfo wb = new WeiBoInfo();
					wb.parseJsonFetchInfo(countObject);
					weiBoListAllUser.add(wb);
				}

			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		} catch (JSONException e) {
			Log.v("JSONException", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Runs even after a failed request, over whatever the list then holds.
		inflateInfo(weiBoListAllUser);

	}

	/**
	 * Posts text as UTF-8 with pic attached as the "filename" part; true only on status 200, false
	 * on an error status or an I/O failure.
	 */
	public boolean postMessage(String text, File pic) {
		HttpPost httppost;
		boolean success = false;
		String freshUrl = ConstantUtil.GenPostMsgCMD();
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(freshUrl);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity
					.addPart("username", new StringBody(this.getUserID()));
			reqEntity.addPart("token", new StringBody(this.getToken()));
			reqEntity.addPart("text", new StringBody(text, Charset
					.forName("UTF-8")));
			// The title part is always sent empty.
			reqEntity.addPart("title", new StringBody(""));
			reqEntity.addPart("filename", new FileBody(pic));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
				success = true;
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return success;

	}

	/**
	 * Same request as the picture variant, only without the "filename" part.
	 */
	public boolean postMessage(String text) {
		HttpPost httppost;
		boolean success = false;
		String freshUrl = ConstantUtil.GenPostMsgCMD();
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(freshUrl);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity
					.addPart("username", new StringBody(this.getUserID()));
			reqEntity.addPart("token", new StringBody(this.getToken()));
			reqEntity.addPart("text", new StringBody(text, Charset
					.forName("UTF-8")));
			reqEntity.addPart("title", new StringBody(""));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
				success = true;
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return success;

	}

	/**
	 * Sends the new text with the id of the message being retweeted; true only on status 200.
	 */
	public boolean retweetMessage(String text, String msgid) {
		HttpPost httppost;
		boolean success = false;
		String freshUrl = ConstantUtil.GenRetweetMsgCMD();
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(freshUrl);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity
					.addPart("username", new StringBody(this.getUserID()));
			reqEntity.addPart("token", new StringBody(this.getToken()));
			reqEntity.addPart("text", new StringBody(text, Charset
					.forName("UTF-8")));
			reqEntity.addPart("msgid", new StringBody(msgid));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode)
				success = true;
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return success;

	}

	/**
	 * Sends only the message id with the account credentials; true only on status 200.
	 */
	public boolean shareMessage(String msgid) {
		HttpPost httppost;
		boolean success = false;
		String freshUrl = ConstantUtil.GenShareMsgCMD();
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(freshUrl);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity
					.addPart("username", new StringBody(this.getUserID()));
			reqEntity.addPart("token", new StringBody(this.getToken()));
			reqEntity.addPart("msgid", new StringBody(msgid));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode)
				success = true;
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return success;

	}

	/**
	 * Asks the server for the file named input_url and returns the response body as a stream. The
	 * result is null on a non-200 status, a missing entity or an I/O error.
	 */
	public InputStream getFileStream(String input_url) {

		InputStream i = null;

		HttpPost httppost;

		String url = ConstantUtil.GenGetFileCMD();
		Log.v("getFileStream", url);
		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(url);

		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity
					.addPart("username", new StringBody(this.getUserID()));
			reqEntity.addPart("token", new StringBody(this.getToken()));
			reqEntity.addPart("filename", new StringBody(input_url));
			httppost.setEntity(reqEntity);
			HttpResponse rspEntity = httpclient.execute(httppost);
			HttpEntity entity;
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {

				entity = rspEntity.getEntity();
				if (entity != null) {
					Log.v("test_receive_file", entity.getContentType()
							.toString());
					// The stream is the live response content, and no shutdown follows here, so
					// the caller reads from the open connection.
					i = entity.getContent();

				}

			}

		} catch (ClientProtocolException e1) {
		} catch (IOException e) {

		}
		return i;
	}

	/**
	 * Each message fills in its author against this object.
	 */
	public void inflateMsgListUser(ArrayList<WeiBoInfo> wbi) {
		for (WeiBoInfo msg : wbi) {
			msg.inflateUser(this);
		}

	}

	/**
	 * Each message fills in the message it retweets against this object.
	 */
	public void inflateTweetedMsgList(ArrayList<WeiBoInfo> wbi) {
		for (WeiBoInfo msg : wbi) {
			msg.inflateTweetedMsg(this);
		}

	}

	/**
	 * 将目录中的的所有item取回来后都尽可能的添加内容
	 * 
	 * @param wbi
	 */
	public void inflateInfo(ArrayList<WeiBoInfo> wbi) {
		inflateMsgListUser(wbi);
		inflateTweetedMsgList(wbi);
	}

}
