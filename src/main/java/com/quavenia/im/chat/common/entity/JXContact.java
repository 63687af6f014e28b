/*
 * Contact record of jid, username and nickname that can pass between Android components as a
 * Parcelable and can report its size to a cache through CachedSize. TABLE_NAME and Columns hold a
 * table name and one column name per field. Writing to and reading from a Parcel follow one fixed
 * field order, and equality and hashing both depend on username alone.
 */
package com.quavenia.im.chat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CachedSizeUtil;
import com.quavenia.im.util.cache.CachedSize;
import com.quavenia.im.util.cache.CachedSizeException;

public class JXContact implements Parcelable,CachedSize {
    protected String jid;
    protected String username;
    protected String nickname;
    public static final String TABLE_NAME = "contact";
    private static final long serialVersionUID = 1L;

    public static class Columns{
        public static final String JID = "jid";
        public static final String USERNAME = "username";
        public static final String NICKNAME = "nickname";
    }

    public JXContact(){

    }
    public JXContact(String un){
        username = un;
    }
    public JXContact(String un,String id){
        username = un;
        jid = id;
    }

    public String getJid() {
        return jid;
    }
    public void setJid(String jid) {
        this.jid = jid;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getNickname() {
        return nickname;
    }
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Writes jid, username, nickname in that order; readFromParcel reads the same order, so
     * reordering only one side would load values into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.jid);
        dest.writeString(this.username);
        dest.writeString(this.nickname);
    }
    public void readFromParcel(Parcel in){
        jid = in.readString();
        username = in.readString();
        nickname = in.readString();
    }
    /**
     * CREATOR uses this constructor; it fills every field from the parcel instead of going through
     * the setters.
     */
    public JXContact(Parcel in){
        readFromParcel(in);
    }
    public static final Parcelable.Creator<JXContact> CREATOR = new Creator<JXContact>() {
        @Override
        public JXContact[] newArray(int size) {
            return new JXContact[size];
        }
        @Override
        public JXContact createFromParcel(Parcel in) {
            return new JXContact(in);
        }
    };
    @Override
    public int getCachedSize() throws CachedSizeException {
        // Sums CachedSizeUtil.sizeOf over all three string fields. A new field has to be added here as well.
        int size = 0;
        size += CachedSizeUtil.sizeOf(jid);
        size += CachedSizeUtil.sizeOf(username);
        size += CachedSizeUtil.sizeOf(nickname);
        return size;
    }
    @Override
    public String toString() {
        return "JXContact [jid=" + jid + ", username=" + username + ", nickname=" + nickname + "]";
    }
    /**
     * Contacts with the same non-null username are equal whatever their jid or nickname, e.g. new
     * JXContact("alice","a") equals new JXContact("alice","b"); a null username falls back to
     * identity.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof JXContact){
            JXContact contact = (JXContact)obj;
            if(username != null){
                return username.equals(contact.username);
            }
        }
        return super.equals(obj);
    }
    @Override
    public int hashCode() {
        // Follows equals: the username's hash when username is set and the identity hash
        // otherwise, so equal contacts always hash alike.
        return username != null ? username.hashCode() : super.hashCode();
    }
}
