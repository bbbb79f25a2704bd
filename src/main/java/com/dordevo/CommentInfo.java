/*
 * Carries one comment's fields, all fixed by the constructor; only user stays null until
 * inflateUser fills it from UserID.
 */
package com.dordevo;

public class CommentInfo {
    public final String CommentID;
    public final String UserID;
    public final String CmtText;
    public final String MsgID;
    public final Long time;
    public final String nickname;
    public User user;

    public CommentInfo(String id, String userid, String nickname, String cmttext, String msgid, Long tm)
    {
        this.CommentID = id;
        this.UserID = userid;
        this.CmtText = cmttext;
        this.MsgID = msgid;
        this.time = tm;
        this.nickname= nickname;
    }

    /**
     * Each call replaces user with the result of User.updateUserInfo for this comment's UserID.
     */
    public void inflateUser(myInfo my) {
        this.user = User.updateUserInfo(my,UserID);
    }
}
