/*
 * Holds the server base address, relative endpoint paths, page sizes, text limits and status codes
 * for the client, and builds each request URL by joining the base address and a path with one
 * slash. A static initializer fills a table of default settings, records whether a Dalvik runtime
 * is present, and then merges in overrides from a cyx.properties file. Typed getters all read a
 * setting by name through getProperty. That method checks JVM system properties first, then the
 * table, then a fallback system property named in the table, and expands {name} references. All
 * fields are public, static and not final, so reassigning SERVER_ADDRESS changes every URL built
 * afterward.
 */
package com.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AccessControlException;
import java.util.Properties;

public class ConstantUtil {
	/**
	 * Read once, at class load, from the cyx.server system property, with the built-in address
	 * used otherwise. Every Gen method puts "/" between this and a path, so a trailing slash here
	 * would give a doubled slash in each URL.
	 */
	public static String SERVER_ADDRESS = System.getProperty("cyx.server", "http://203.0.113.10:8081/sns-1.0-SNAPSHOT");
    /**
     * Paths carry no leading slash because the Gen methods insert the separator.
     */
    public static String USER_LOGIN_CMD = "api/user/login";
	public static String USER_REGISTER_CMD = "api/user/register";
	public static String POST_MSG_CMD = "api/msg/postmsg";
    public static String RETWEET_MSG_CMD = "api/msg/retweetmsg";
    public static String SHARE_MSG_CMD = "api/msg/sharemsg";
	public static String GET_USER_INFO_CMD = "api/user/getinfo";
    public static String UPDATE_MY_INFO_CMD = "api/user/updateinfo";
    public static String UPDATE_MY_ICON_CMD = "api/user/updateicon";

	// for log in, display latest number messages and kitty messages
	public static int N_MSGS = 40;
	public static int KITTY_MSGS = 4;
    public static String GET_N_MSGS_BY_ID_CMD = "api/msg/getnmsgbyid";
    public static String GET_ALL_NEW_MSGS_BY_ID_CMD = "api/msg/getallnewmsgbyid";
    public static String GET_USER_FOLLOWING_MSGS_BY_ID_CMD = "api/user/getfollowingmsgsbyid";
    public static String GET_ALL_NEW_FOLLOWING_MSGS_BY_ID_CMD = "api/user/getallnewfollowingmsgbyid";
    public static String GET_ALL_NEW_FOLLOWING_MSGS_NUM_BY_ID_CMD = "api/user/getnewfmsgnum";
    public static String GET_FILE_CMD = "api/msg/getfile";
    
    //follow and fan
    public static String FOLLOW_USER_CMD = "api/user/follow";
    public static String UNFOLLOW_USER_CMD = "api/user/unfollow";
    public static String IS_FOLLOWING_CMD = "api/user/isfollowing";
    public static String GET_FOLLOWING_USER_CMD = "api/user/getfollowinglist";
    public static int FOLLOW_N_USER = 10;
    public static String GET_FOLLOWING_USER_BY_ID_AND_TIME_CMD = "api/user/getfollowingByIDandTime";
    public static String GET_ALL_NEW_FOLLOWING_USER_BY_ID_AND_TIME_CMD = "api/user/getAllNewfollowingByIDandTime";
    public static String GET_FOLLOWER_USER_BY_ID_AND_TIME_CMD = "api/user/getfollowerByIDandTime";
    public static String GET_ALL_NEW_FOLLOWER_USER_BY_ID_AND_TIME_CMD = "api/user/getAllNewfollowerByIDandTime";
    
    //get one user msgs by id
    public static String GET_ONE_USER_MSGS_BY_ID_CMD = "api/user/getmymsgs";
    public static String UPDATE_ONE_USER_MSGS_BY_ID_CMD = "api/user/getmyallnewmsgs";
    
    //comment
    public static int SOME_COMMENT = 5;
    public static String GET_SOME_COMMENT_CMD = "api/msg/getncmt";
    public static String GET_ALL_COMMENT_CMD = "api/msg/getallcmt";
    public static String GET_ALL_NEW_COMMENT_CMD = "api/msg/getallnewcmt";
    public static String POST_COMMENT_CMD = "api/cmt/postcmt";
    public static String GET_MSG_CMD = "api/msg/getmsg";
    
    
    
    // report
    public static String SEND_DAILY_REPORT = "api/report/daily";
    public static String SEND_PERUSE_REPORT = "api/report/peruse";
    
    
    // for http connect timeout
    public static int TIMEOUT_MS = 5000;
    
    /**
     * Evaluated once, at class load, from the device's external storage root. Joined with
     * PHOTO_NAME, which begins with "/", it gives a path such as <root>/cyx/cyx123456789.jpg.
     */
    public static String PHOTO_DIR = Environment.getExternalStorageDirectory() + "/cyx";

    /**
     * Returns the same URL as GenLoginCMDWithToken, so password login and token login use one
     * endpoint.
     */
    public static String GenLoginCMDWithPSW(){
    	return SERVER_ADDRESS + "/" + USER_LOGIN_CMD;
    }
    
    public static String GenLoginCMDWithToken(){
    	return SERVER_ADDRESS + "/" + USER_LOGIN_CMD;
    }

    public static String GenRegisterCMD(){
        return SERVER_ADDRESS + "/" + USER_REGISTER_CMD;
    }

    public static String GenPostMsgCMD(){
        return SERVER_ADDRESS + "/" + POST_MSG_CMD;
    }

    public static String GenRetweetMsgCMD(){
        return SERVER_ADDRESS + "/" + RETWEET_MSG_CMD;
    }

    public static String GenShareMsgCMD(){
        return SERVER_ADDRESS + "/" + SHARE_MSG_CMD;
    }

    public static String GenGetUserInfoCMD(){
        return SERVER_ADDRESS + "/" + GET_USER_INFO_CMD;
    }

    public static String GenUpdateMyInfoCMD(){
        return SERVER_ADDRESS + "/" + UPDATE_MY_INFO_CMD;
    }

    public static String GenUpdateMyIconCMD(){
        return SERVER_ADDRESS + "/" + UPDATE_MY_ICON_CMD;
    }

    public static String GenGetNMsgsByIDCMD(){
        return SERVER_ADDRESS + "/" + GET_N_MSGS_BY_ID_CMD;
    }

    public static String GenGetAllNewMsgsByIDCMD(){
        return SERVER_ADDRESS + "/" + GET_ALL_NEW_MSGS_BY_ID_CMD;
    }

    public static String GenGetUserFollowingMsgsByIDCMD(){
        return SERVER_ADDRESS + "/" + GET_USER_FOLLOWING_MSGS_BY_ID_CMD;
    }

    public static String GenGetAllNewFollowingMsgsByIDCMD(){
        return SERVER_ADDRESS + "/" + GET_ALL_NEW_FOLLOWING_MSGS_BY_ID_CMD;
    }
    
    public static String GenGetAllNewFollowingMsgsNumByIDCMD(){
        return SERVER_ADDRESS + "/" + GET_ALL_NEW_FOLLOWING_MSGS_NUM_BY_ID_CMD;
    }

    public static String GenGetFileCMD(){
        return SERVER_ADDRESS + "/" + GET_FILE_CMD;
    }
    
    public static String GenFollowUserCMD(){
        return SERVER_ADDRESS + "/" + FOLLOW_USER_CMD;
    }
    
    public static String GenUnfollowUserCMD(){
        return SERVER_ADDRESS + "/" + UNFOLLOW_USER_CMD;
    }
    
    public static String GenIsFollowingCMD(){
        return SERVER_ADDRESS + "/" + IS_FOLLOWING_CMD;
    }
    
    public static String GenGetFollowingUserCMD(){
        return SERVER_ADDRESS + "/" + GET_FOLLOWING_USER_CMD;
    }
    
    public static String GenGetFollowingUserByIDAndTimeCMD(){
        return SERVER_ADDRESS + "/" + GET_FOLLOWING_USER_BY_ID_AND_TIME_CMD;
    }
    
    public static String GenGetAllNewFollowingUserByIDAndTimeCMD(){
        return SERVER_ADDRESS + "/" + GET_ALL_NEW_FOLLOWING_USER_BY_ID_AND_TIME_CMD;
    }
    
    public static String GenGetFollowerUserByIDAndTimeCMD(){
        return SERVER_ADDRESS + "/" + GET_FOLLOWER_USER_BY_ID_AND_TIME_CMD;
    }
    
    public static String GenGetAllNewFollowerUserByIDAndTimeCMD(){
        return SERVER_ADDRESS + "/" + GET_ALL_NEW_FOLLOWER_USER_BY_ID_AND_TIME_CMD;
    }
    
    public static String GenGetONEUSERMsgsByIDCMD(){
        return SERVER_ADDRESS + "/" + GET_ONE_USER_MSGS_BY_ID_CMD;
    }
    
    public static String GenUpdateONEUSERMsgsByIDCMD(){
    	return SERVER_ADDRESS + "/" + UPDATE_ONE_USER_MSGS_BY_ID_CMD;
    }
    
    public static String GenGetSomeCommentCMD(){
    	return SERVER_ADDRESS + "/" + GET_SOME_COMMENT_CMD;
    }
    
    public static String GenGetAllCommentCMD(){
    	return SERVER_ADDRESS + "/" + GET_ALL_COMMENT_CMD;
    }
    
    public static String GenGetAllNewCommentCMD(){
    	return SERVER_ADDRESS + "/" + GET_ALL_NEW_COMMENT_CMD;
    }
    
    public static String GenPostCommentCMD(){
    	return SERVER_ADDRESS + "/" + POST_COMMENT_CMD;
    }
    
    public static String GenGetMsgCMD(){
    	return SERVER_ADDRESS + "/" + GET_MSG_CMD;
    }
    
    public static String GenSendDailyReport() {
    	return SERVER_ADDRESS + "/" + SEND_DAILY_REPORT;
    }
    
    public static String GenSendPeruseReport() {
    	return SERVER_ADDRESS + "/" + SEND_PERUSE_REPORT;
    }
    
    /**
     * The name is unique only down to the millisecond, so two calls in the same millisecond give
     * the same file name.
     */
    public static String PHOTO_NAME(){
    	return "/cyx" + System.currentTimeMillis() +".jpg";
    }

	// register status
	public static int REGISTER_RESPONSE_BASE = 700;
	/**
	 * The register code sits at the base itself (700), below the login range that starts at 710.
	 */
	public static int REGISTER_ID_ALREADY_EXIST = REGISTER_RESPONSE_BASE;

	// login status
	public static int LOGIN_RESPONSE_BASE = 710;
	/**
	 * The login codes count up from the base, giving 710 to 713. Moving LOGIN_RESPONSE_BASE shifts
	 * all four codes together.
	 */
	public static int LOGIN_ID_NOT_EXIST = LOGIN_RESPONSE_BASE;
	public static int LOGIN_PSW_INVALID = LOGIN_RESPONSE_BASE + 1;
	public static int LOGIN_TOKEN_INACTIVE = LOGIN_RESPONSE_BASE + 2;
	public static int LOGIN_PSW_OR_TOKEN_INVALID = LOGIN_RESPONSE_BASE + 3;
	
	
	public static int MSG_MAX_TEXT = 140;
	public static int NICKNAME_MAX_TEXT = 10;
	
	public static int MSG_GPS_TIMEOUT = 10;
	
    
    
    /**
     * Cached once in init, from the cyx.dalvik entry or a cyx.dalvik system property. A value for
     * it in cyx.properties is read only after the cache is set, so it never changes isDalvik.
     */
    private static boolean DALVIK;
    /**
     * Lowest-priority layer of settings: built-in defaults overlaid by the properties file.
     * getProperty consults it only when no system property of that name exists.
     */
    private static Properties defaultProperty;

    static {
        // Java runs static initializers in textual order, so every field above is already set when
        // init runs.
        init();
    }

    /**
     * Sets the default properties and loads overrides from a cyx.properties file if one is found.
     */
    static void init() {
        // Any entry set here can be overridden per run by a JVM system property of the same name,
        // for example -Dcyx.http.readTimeout=60000.
        defaultProperty = new Properties();
        defaultProperty.setProperty("cyx.debug", "true");
        defaultProperty.setProperty("cyx.source", "");
        defaultProperty.setProperty("cyx.clientURL", "");

        defaultProperty.setProperty("cyx.http.userAgent", "cyx");
        defaultProperty.setProperty("cyx.http.useSSL", "false");
        // A ".fallback" entry names another system property. getProperty reads it only when
        // cyx.http.proxyHost or cyx.http.proxyPort is absent from both the system properties and
        // this table, so the standard http.proxyHost and http.proxyPort settings are picked up.
        defaultProperty.setProperty("cyx.http.proxyHost.fallback", "http.proxyHost");
        defaultProperty.setProperty("cyx.http.proxyPort.fallback", "http.proxyPort");

        defaultProperty.setProperty("cyx.http.connectionTimeout", "20000");
        defaultProperty.setProperty("cyx.http.readTimeout", "120000");
        defaultProperty.setProperty("cyx.http.retryCount", "3");
        defaultProperty.setProperty("cyx.http.retryIntervalSecs", "10");
        defaultProperty.setProperty("cyx.async.numThreads", "1");
        defaultProperty.setProperty("cyx.clientVersion", Version.getVersion());
        try {
            // Class.forName succeeds only when that runtime class exists, and the outcome is
            // stored as the string "true" or "false".
            Class.forName("dalvik.system.VMRuntime");
            defaultProperty.setProperty("cyx.dalvik", "true");
        } catch (ClassNotFoundException cnfe) {
            defaultProperty.setProperty("cyx.dalvik", "false");
        }

        DALVIK = getBoolean("cyx.dalvik");

        String t4jProps = "cyx.properties";
        // Sources are tried in order: cyx.properties in the working directory, then
        // /WEB-INF/cyx.properties on the classpath, then /cyx.properties on the classpath. The
        // first that loads wins, and its values go into the table, so system properties still take
        // priority over them.
        boolean loaded = loadProperties(defaultProperty, "." + File.separatorChar + t4jProps);
        if (!loaded) {
            loaded = loadProperties(defaultProperty, ConstantUtil.class.getResourceAsStream("/WEB-INF/" + t4jProps));
            if (!loaded) {
                loaded = loadProperties(defaultProperty, ConstantUtil.class.getResourceAsStream("/" + t4jProps));
            }
        }
    }

    /**
     * Returns true only when the path names an existing regular file and Properties.load finishes.
     * A missing file or any exception while reading gives false, which sends init on to the next
     * source.
     */
    private static boolean loadProperties(Properties props, String path) {
        try {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * A missing classpath resource arrives as a null stream; Properties.load then throws
     * NullPointerException, which is caught, so the result is false. The stream is closed on every
     * path.
     */
    private static boolean loadProperties(Properties props, InputStream is) {
        boolean loaded = false;
        try {
            props.load(is);
            loaded = true;
        } catch (Exception ignore) {
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception ignore) {
            }
        }
        return loaded;
    }

    public static boolean isDalvik() {
        return DALVIK;
    }

    /**
     * Re-read on every call, so a changed system property takes effect at once. SERVER_ADDRESS
     * carries its own scheme, and the Gen methods do not consult this setting.
     */
    public static boolean useSSL() {
        return getBoolean("cyx.http.useSSL");
    }

    public static String getScheme() {
        return useSSL() ? "https://" : "http://";
    }

    public static String getCilentVersion() {
        return getProperty("cyx.clientVersion");
    }

    /**
     * The argument is handed to System.getProperty as its default. When no system property is set,
     * the argument is returned and the table and file value are skipped.
     */
    public static String getCilentVersion(String clientVersion) {
        return getProperty("cyx.clientVersion", clientVersion);
    }

    public static String getSource() {
        return getProperty("cyx.source");
    }

    public static String getSource(String source) {
        return getProperty("cyx.source", source);
    }

    public static String getProxyHost() {
        return getProperty("cyx.http.proxyHost");
    }

    public static String getProxyHost(String proxyHost) {
        return getProperty("cyx.http.proxyHost", proxyHost);
    }

    public static String getProxyUser() {
        return getProperty("cyx.http.proxyUser");
    }

    public static String getProxyUser(String user) {
        return getProperty("cyx.http.proxyUser", user);
    }

    public static String getClientURL() {
        return getProperty("cyx.clientURL");
    }

    public static String getClientURL(String clientURL) {
        return getProperty("cyx.clientURL", clientURL);
    }


    public static String getProxyPassword() {
        return getProperty("cyx.http.proxyPassword");
    }

    public static String getProxyPassword(String password) {
        return getProperty("cyx.http.proxyPassword", password);
    }

    /**
     * The table has no cyx.http.proxyPort entry, so the value comes from a system property or from
     * http.proxyPort through the fallback entry. When neither is set, parseInt receives null and
     * the method returns -1.
     */
    public static int getProxyPort() {
        return getIntProperty("cyx.http.proxyPort");
    }

    public static int getProxyPort(int port) {
        return getIntProperty("cyx.http.proxyPort", port);
    }

    public static int getConnectionTimeout() {
        return getIntProperty("cyx.http.connectionTimeout");
    }

    public static int getConnectionTimeout(int connectionTimeout) {
        return getIntProperty("cyx.http.connectionTimeout", connectionTimeout);
    }

    public static int getReadTimeout() {
        return getIntProperty("cyx.http.readTimeout");
    }

    public static int getReadTimeout(int readTimeout) {
        return getIntProperty("cyx.http.readTimeout", readTimeout);
    }

    public static int getRetryCount() {
        return getIntProperty("cyx.http.retryCount");
    }

    public static int getRetryCount(int retryCount) {
        return getIntProperty("cyx.http.retryCount", retryCount);
    }

    public static int getRetryIntervalSecs() {
        return getIntProperty("cyx.http.retryIntervalSecs");
    }

    public static int getRetryIntervalSecs(int retryIntervalSecs) {
        return getIntProperty("cyx.http.retryIntervalSecs", retryIntervalSecs);
    }

    /**
     * These user, password and OAuth getters have no table default. They return null unless a
     * system property or the properties file supplies the value.
     */
    public static String getUser() {
        return getProperty("cyx.user");
    }

    public static String getUser(String userId) {
        return getProperty("cyx.user", userId);
    }

    public static String getPassword() {
        return getProperty("cyx.password");
    }

    public static String getPassword(String password) {
        return getProperty("cyx.password", password);
    }

    public static String getUserAgent() {
        return getProperty("cyx.http.userAgent");
    }

    public static String getUserAgent(String userAgent) {
        return getProperty("cyx.http.userAgent", userAgent);
    }

    public static String getOAuthConsumerKey() {
        return getProperty("cyx.oauth.consumerKey");
    }

    public static String getOAuthConsumerKey(String consumerKey) {
        return getProperty("cyx.oauth.consumerKey", consumerKey);
    }

    public static String getOAuthConsumerSecret() {
        return getProperty("cyx.oauth.consumerSecret");
    }

    public static String getOAuthConsumerSecret(String consumerSecret) {
        return getProperty("cyx.oauth.consumerSecret", consumerSecret);
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a missing or misspelled value
     * reads as false.
     */
    public static boolean getBoolean(String name) {
        String value = getProperty(name);
        return Boolean.valueOf(value).booleanValue();
    }

    /**
     * Returns -1 when the setting is absent or not a plain integer; for example, "20s" gives -1.
     */
    public static int getIntProperty(String name) {
        String value = getProperty(name);
        int retVal = -1;
        try {
            retVal = Integer.parseInt(value);
        } catch (NumberFormatException ignore) {
        }
        return retVal;
    }

    /**
     * The fallback goes in as the system-property default, so it shadows the table. For example,
     * getConnectionTimeout(5000) returns 5000, not 20000, when no system property is set. A value
     * that fails to parse gives -1, not the fallback.
     */
    public static int getIntProperty(String name, int fallbackValue) {
        String value = getProperty(name, String.valueOf(fallbackValue));
        int retVal = -1;
        try {
            retVal = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
        }
        return retVal;
    }

    /**
     * Same lookup as getIntProperty, returning -1L when the setting is absent or unparsable.
     */
    public static long getLongProperty(String name) {
        String value = getProperty(name);
        long retVal = -1L;
        try {
            retVal = Long.parseLong(value);
        } catch (NumberFormatException ignore) {
        }
        return retVal;
    }

    public static String getProperty(String name) {
        return getProperty(name, null);
    }

    /**
     * Order of lookup: the system property, or the fallback argument when none exists; then the
     * table, but only if that gave null; then the system property named by name + ".fallback".
     * When a security manager blocks system properties, the fallback argument is used directly.
     * Every result then passes through replace.
     */
    public static String getProperty(String name, String fallbackValue) {
        String value;
        try {
            value = System.getProperty(name, fallbackValue);
            if (null == value) {
                value = defaultProperty.getProperty(name);
            }
            if (null == value) {
                String fallback = defaultProperty.getProperty(name + ".fallback");
                if (null != fallback) {
                    value = System.getProperty(fallback);
                }
            }
        } catch (AccessControlException ace) {
            // System properties are not accessible
            value = fallbackValue;
        }
        return replace(value);
    }

    private static String replace(String value) {
        if (null == value) {
            return value;
        }
        String newValue = value;
        int openBrace = 0;
        openBrace = value.indexOf("{", openBrace);

        if (-1 != openBrace) {
            int closeBrace = value.indexOf("}", openBrace);
            if (closeBrace > openBrace + 1) {
                String name = value.substring(openBrace + 1, closeBrace);
                if (name.length() > 0) {
                    newValue = value.substring(0, openBrace)
                            + getProperty(name)
                            + value.substring(closeBrace + 1);
                }
            }
        }
        if (newValue.equals(value)) {
            return value;
        } else {
            return replace(newValue);
        }
    }

    public static int getNumberOfAsyncThreads() {
        return getIntProperty("cyx.async.numThreads");
    }

    public static boolean getDebug() {
        return getBoolean("cyx.debug");
    }
    
}
