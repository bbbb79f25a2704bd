/*
 * Holds one message's data and fetches it from the server with multipart HTTP POSTs that each send
 * the caller's user id and token. updateMsgInfo looks a message up in the shared myInfo.msgCache
 * and, on a miss, fills a new instance through updateMyInfoFromServer and parseJsonFetchInfo.
 * Comments live in cmtList: fetchCommentInfo extends it at the back and fetchNewCommentInfo at the
 * front, each using the entry at that end as its paging cursor. After either fetch,
 * inflateCommentUser lets each comment load its user. inflateUser and inflateTweetedMsg fill user
 * and tweetedMsg from userId and tweetedMsgID, so they need those ids to have been parsed first.
 */
package com.dordevo;

import android.util.Log;

import com.utils.ConstantUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiBoInfo 
{
	private String id = null;
	private String nickname = null;
	private Date msgTime = null;
	private String text = null;
	private String title = null;
	/**
	 * Set from the server's "cmtcount" and kept apart from cmtList, so it can differ from
	 * cmtList.size() when only some comments have been fetched.
	 */
	public int commentCount;
	private ImageStyle imageURL = null;
	private ImageStyle imageThumbURL = null;
	
	private String userId = null;
	/**
	 * Null until inflateUser runs, and that call reads userId, so it belongs after
	 * parseJsonFetchInfo.
	 */
	public User user = null;
	
	/**
	 * The first entry is the cursor fetchNewCommentInfo sends and the last entry is the cursor
	 * fetchCommentInfo sends; both constructors create it empty.
	 */
	public ArrayList<CommentInfo> cmtList = null;
	
	public String tweetedMsgID = null;
	public WeiBoInfo tweetedMsg = null;
	public int tweetedCount;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getUserId()
	{
		return userId;
	}
	
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	
	public WeiBoInfo()
	{
		cmtList = new ArrayList<CommentInfo>();
	}
	
	/**
	 * Only id is set; the other fields stay null or zero until updateMyInfoFromServer or
	 * parseJsonFetchInfo fills them.
	 */
	public WeiBoInfo(String msgid)
	{
		id = msgid;
		cmtList = new ArrayList<CommentInfo>();
	}
	
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String userName) {
		this.nickname = userName;
	}

	public Date getTime() {
		return msgTime;
	}

	public void setTime(Date time) {
		this.msgTime = time;
	}
	
	public ImageStyle getImageURL() {
		return imageURL;
	}
	
	public void setImageURL(ImageStyle imageURL) {
		this.imageURL = imageURL;
	}
	
	public ImageStyle getImageThumbURL() {
		return imageThumbURL;
	}
	
	public void setImageThumbURL(ImageStyle imageURL) {
		this.imageThumbURL = imageURL;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String tt)
	{
		this.title = tt;
	}
	
	public void setCommentCount(int c)
	{
		this.commentCount = c;
	}
	
	public int getCommentCount()
	{
		return this.commentCount;
	}
	
	// field tags
	public final static String NICKNAME = "nickname";
	public final static String POST_TIME = "time";
	public final static String TITLE = "title";
	public final static String ID = "msgid";	
	public final static String FILE_THUMB = "file_t";
	public final static String FILE = "file";
	public final static String TEXT = "text";
	public final static String COMMENTT_COUNT = "comment_count";
	public final static String USERID = "userId";
	public final static String TWEETED_ID = "tweeted_id";
	public final static String TWEETED_COUNT = "tweeted_count";
	
	/**
	 * Requests the page of comments after the last one held and appends it, returning the server's
	 * "result" value; that value stays 0 if the status is not 200 or if the request or parsing
	 * fails before it is read.
	 */
	public int fetchCommentInfo(myInfo my)
	{
		// cmtList is a public field, so it is rebuilt if null before its size is read.
		if(null == this.cmtList)
			this.cmtList = new ArrayList<CommentInfo>();
		
		String cmd = ConstantUtil.GenGetSomeCommentCMD();
		String lastid = "";
		Long lastTime = Long.valueOf(0);
		int result = 0;
		
		// With no comments held, an empty lastid and time 0 ask for the first page; otherwise the
		// last comment's id and time mark where the next page starts.
		if(this.cmtList.size() == 0)
		{
			lastid = "";
			lastTime = Long.valueOf(0);
		}else
		{
			lastid = this.cmtList.get(this.cmtList.size()-1).CommentID;
			lastTime = this.cmtList.get(this.cmtList.size()-1).time;
		}
							
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(cmd);
		HttpResponse response;
		try {
			MultipartEntity entity = new MultipartEntity();  
		    
			entity.addPart("username", new StringBody(my.userID)); 
		    entity.addPart("token", new StringBody(my.getToken()));	
		    entity.addPart("msgid", new StringBody(this.id));
		    entity.addPart("lastid", new StringBody(lastid));
		    entity.addPart("count", new StringBody(ConstantUtil.SOME_COMMENT+""));
		    entity.addPart("time", new StringBody(lastTime.toString()));

		     
		    httppost.setEntity(entity);  
		    response = httpclient.execute(httppost);
		    if(HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
			{		
			    StringBuilder builder = new StringBuilder();    
			    BufferedReader bufferedReader2 = new BufferedReader( new InputStreamReader(response.getEntity().getContent()));              
				for (String s = bufferedReader2.readLine(); s != null; s = bufferedReader2.readLine())   
				{    
					builder.append(s);    
				}   
				Log.i("cat", ">>>>>>"+builder.toString());	
				JSONObject jsonObjectRecv = new JSONObject(builder.toString());			
				JSONObject jsonCmt = jsonObjectRecv.getJSONObject("cmt");
				JSONArray jsonCmtList = jsonCmt.getJSONArray("cmtlist");
				// the first element holds the count and result as a JSON string
				JSONObject jsonObject = new JSONObject(((JSONObject) jsonCmtList.opt(0)).getString("count"));	
				int count = jsonObject.getInt("count");
				result = jsonObject.getInt("result");
				Log.v("fetchCommentInfo count", count+"");	
				
				// Entry i, counting from 1, holds its comment under the key "cmt"+(i-1) as a JSON
				// string, so with count 2 entry 1 is read as "cmt0" and entry 2 as "cmt1".
				for( int i=1; i<=count; i++)
				{					
					JSONObject jsonmsgUnit = (JSONObject) jsonCmtList.opt(i);
					JSONObject cmtObj = new JSONObject (jsonmsgUnit.getString("cmt"+(i-1)));
					
					String cmtid = cmtObj.getString("cmtid");
					String userid = cmtObj.getString("username");
					String text = cmtObj.getString("text");
					String msgid = cmtObj.getString("msgid");
					Long time = cmtObj.getLong("time");
					String nickname = cmtObj.getString("nickname");
					
					CommentInfo cmt = new CommentInfo(cmtid, userid, nickname, text, msgid, time);
					// Appended in response order, so the new page follows the existing comments in
					// the server's order.
					this.cmtList.add(cmt);					
				}
				
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) 
		{
			// Network and protocol failures are dropped without a log and JSON failures are only
			// logged; comments added before a JSON failure stay in the list.
			Log.v("JSONException", e.toString());
		} finally {
			// Runs on every path, releasing the connections of the client created for this one
			// request.
			httpclient.getConnectionManager().shutdown();
		}
		
		// Runs after every outcome, failures included, and visits every comment in the list, not
		// only the ones just added.
		this.inflateCommentUser(my);
		
		return result;
	}
	
	/**
	 * Requests comments newer than the first one held and puts them at the front; unlike
	 * fetchCommentInfo it needs cmtList to be non-null and returns nothing.
	 */
	public void fetchNewCommentInfo(myInfo my)
	{	
		String cmd = ConstantUtil.GenGetAllNewCommentCMD();
		String currid = "";
		Long currTime = Long.valueOf(0);
		
		
		if(this.cmtList.size() == 0)
		{
			currid = "";
			currTime = Long.valueOf(0);
		}else
		{
			// The first comment's id and time are the cursor; with an empty list, an empty id and
			// time 0 are sent.
			currid = this.cmtList.get(0).CommentID;
			currTime = this.cmtList.get(0).time;
		}
							
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(cmd);
		
		
		HttpResponse response;
		try {
			MultipartEntity entity = new MultipartEntity();  
		    
			entity.addPart("username", new StringBody(my.userID)); 
		    entity.addPart("token", new StringBody(my.getToken()));	
		    entity.addPart("msgid", new StringBody(this.id));
		    entity.addPart("currid", new StringBody(currid));
		    entity.addPart("time", new StringBody(currTime.toString()));
		    
		    httppost.setEntity(entity);  
		    response = httpclient.execute(httppost);
		    if(HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
			{		
			    StringBuilder builder = new StringBuilder();    
			    BufferedReader bufferedReader2 = new BufferedReader( new InputStreamReader(response.getEntity().getContent()));              
				for (String s = bufferedReader2.readLine(); s != null; s = bufferedReader2.readLine())   
				{    
					builder.append(s);    
				}   
				Log.i("cat", ">>>>>>"+builder.toString());	
				JSONObject jsonObjectRecv = new JSONObject(builder.toString());			
				JSONObject jsonCmt = jsonObjectRecv.getJSONObject("cmt");
				JSONArray jsonCmtList = jsonCmt.getJSONArray("cmtlist");
				// the first element holds the count as a JSON string
				JSONObject jsonObject = new JSONObject(((JSONObject) jsonCmtList.opt(0)).getString("count"));	
				int count = jsonObject.getInt("count");
				Log.v("fetchCommentInfo count", count+"");	
				for( int i=1; i<=count; i++)
				{					
					JSONObject jsonmsgUnit = (JSONObject) jsonCmtList.opt(i);
					JSONObject cmtObj = new JSONObject (jsonmsgUnit.getString("cmt"+(i-1)));
									
					String cmtid = cmtObj.getString("cmtid");
					String userid = cmtObj.getString("username");
					String text = cmtObj.getString("text");
					String msgid = cmtObj.getString("msgid");
					Long time = cmtObj.getLong("time");
					String nickname = cmtObj.getString("nickname");
					
					CommentInfo cmt = new CommentInfo(cmtid, userid, nickname, text, msgid, time);
					// Each comment goes in at index 0, which reverses the received order:
					// receiving cmt0, cmt1, cmt2 leaves cmt2, cmt1, cmt0 at the front, ahead of
					// the entries already held.
					this.cmtList.add(0, cmt);		
					
				}
				
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) 
		{
			Log.v("JSONException", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		
		this.inflateCommentUser(my);
		
	}

	
	/**
	 * Sends one comment on this message and returns true only for HTTP 200; the response body is
	 * not read, and any exception gives false. Only the text part is given UTF-8 explicitly; the
	 * other parts use StringBody's default charset.
	 */
	public boolean postComment(String text, String myID, String token)
	{
		String freshUrl = ConstantUtil.GenPostCommentCMD();
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(freshUrl);
		HttpResponse response;
		boolean res = false;
		try {
			MultipartEntity entity = new MultipartEntity();  
		    
			entity.addPart("username", new StringBody(myID)); 
			entity.addPart("token", new StringBody(token));	
			entity.addPart("msgid", new StringBody(this.id));
			entity.addPart("text", new StringBody(text, Charset.forName(HTTP.UTF_8)) );
		    httppost.setEntity(entity);  
		    response = httpclient.execute(httppost);
		    if(HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
			{
		    	res = true;
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return res;
	}
	
	
	/**
	 * Copies a message object's fields into this instance in a fixed order; the first missing or
	 * mistyped key throws, gets logged, and leaves the fields before it set and the rest
	 * unchanged. The "time" value goes to Date(long), which reads it as milliseconds since the
	 * epoch.
	 */
	public void parseJsonFetchInfo( JSONObject msg)
	{
		try 
		{
			this.setId( msg.getString("msgid"));
			this.setUserId(msg.getString("username"));
			this.setText( msg.getString("text"));
			this.setTitle(msg.getString("title"));
			Date msgTime = new Date(msg.getLong("time"));
			this.setTime( msgTime);
			
			String fileID = msg.getString("filename");
			ImageStyle im = new ImageStyle( 2, fileID );
			this.setImageURL(im);
			
			String fileThumbID = msg.getString("imagethumb");
			ImageStyle imThumb = new ImageStyle( 2, fileThumbID );
			this.setImageThumbURL(imThumb);
			
			this.setCommentCount(msg.getInt("cmtcount"));
			this.tweetedMsgID = msg.getString("retweetedid");
			this.tweetedCount = msg.getInt("retweetedCount");
			
			this.setNickname( msg.getString(WeiBoInfo.NICKNAME));
		} catch (JSONException e1) 
		{
			Log.v("JSONException", e1.toString());
		}
	}

	/**
	 * Loads this message by its current id and parses the whole response object as the message. On
	 * a non-200 status or a network failure, every field keeps its previous value.
	 */
	public void updateMyInfoFromServer(String userId, String token)
	{	
		String cmd = ConstantUtil.GenGetMsgCMD();			
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(cmd);
		HttpResponse response;
		try {
			MultipartEntity entity = new MultipartEntity();  
		    
			entity.addPart("username", new StringBody(userId)); 
		    entity.addPart("token", new StringBody(token));	
		    entity.addPart("id", new StringBody(this.id));
		     
		    httppost.setEntity(entity);  
		    response = httpclient.execute(httppost);
		    if(HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
			{		
			    StringBuilder builder = new StringBuilder();    
			    BufferedReader bufferedReader2 = new BufferedReader( new InputStreamReader(response.getEntity().getContent()));              
				for (String s = bufferedReader2.readLine(); s != null; s = bufferedReader2.readLine())   
				{    
					builder.append(s);    
				}   
				Log.i("cat", ">>>>>>"+builder.toString());	
				JSONObject jsonObjectRecv = new JSONObject(builder.toString());			
				this.parseJsonFetchInfo(jsonObjectRecv);
				
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) 
		{
			Log.v("JSONException", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
	}
	
	/**
	 * An empty string means there is no retweeted message. tweetedMsgID is null while the message
	 * has not been loaded (a failed updateMsgInfo caches it so), and then nothing is inflated.
	 */
	public void inflateTweetedMsg(myInfo my)
	{
		if(this.tweetedMsgID != null && this.tweetedMsgID.equals("") == false)
		{
			this.tweetedMsg = WeiBoInfo.updateMsgInfo(my, this.tweetedMsgID);
		}
	}
	
	/**
	 * Before userId has been parsed, this passes null to User.updateUserInfo.
	 */
	public void inflateUser(myInfo my)
	{
		this.user = User.updateUserInfo(my, this.userId);
	}
	
	public void inflateCommentUser(myInfo my)
	{		
		for (CommentInfo cmt : this.cmtList)
		{
			cmt.inflateUser(my);
		}
	}
	
	
	/**
	 * Returns the cached instance for the given id, or builds one, loads it from the server and
	 * caches it.
	 */
	public static WeiBoInfo updateMsgInfo(myInfo my,String uID)
	{
		WeiBoInfo u = my.msgCache.FindMsg(uID);
		if( null == u )
		{
			u = new WeiBoInfo(uID);
			u.updateMyInfoFromServer(my.userID, my.getToken());
			// Added whether or not the load succeeded, so later lookups for this id reuse it
			// without another request.
			my.msgCache.AddMsg(u);
		}
		return u;
	}

}
