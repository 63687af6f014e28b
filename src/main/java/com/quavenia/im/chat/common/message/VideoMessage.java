package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video message. It adds a duration, local and remote thumbnail locations and a record flag to
 * what FileMessage carries, and it is passed between components as a Parcel.
 */
public class VideoMessage extends FileMessage implements Parcelable{

    private int duration; // video duration
    private String thumbnailUrl; // video saved url of thumbnail
    private String remoteThumbnailUrl;
    /**
     * Kept as an int so it can be parceled with writeInt. Only 1 counts as recorded; any other
     * value reads as not recorded.
     */
    private int isRecord = 0;

    VideoMessage() {
        super();
    }


    /**
     * Gets video duration
     * @return duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Sets video duration
     * @param duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Gets video saved url of thumbnail
     * @return video saved url of thumbnail
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Sets video saved url of thumbnail
     * @param thumbnailUrl
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Gets server thumbnail url
     * @return server thumbnail url
     */
    public String getRemoteThumbnailUrl() {
        return remoteThumbnailUrl;
    }

    /**
     * Sets server thumbnail url
     * @param remoteThumbnailUrl
     */
    public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
        this.remoteThumbnailUrl = remoteThumbnailUrl;
    }
    
    /**
     * Gets is a record message flag.
     * @return
     */
    @Override
    public boolean isRecord(){
        if (1 == this.isRecord) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Sets is a record message.
     */
    public void setRecorded(){
        this.isRecord = 1;
    }

    /**
     * Get is a record message flag.
     * @return
     */
    public int getRecord() {
        return isRecord;
    }

    /**
     * Only CREATOR calls this. Every field value comes from the parcel.
     */
    private VideoMessage(Parcel in) {

        readFromParcel(in);
    }

    /** save object in parcel */
    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The write order must match readFromParcel exactly: superclass fields, then duration,
        // thumbnailUrl, remoteThumbnailUrl and isRecord. A new field has to go at the same
        // position in both methods.
        super.writeToParcel(out,flags);
        out.writeInt(duration);
        out.writeString(thumbnailUrl);
        out.writeString(remoteThumbnailUrl);
        out.writeInt(isRecord);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        duration = in.readInt();
        thumbnailUrl = in.readString();
        remoteThumbnailUrl = in.readString();
        isRecord = in.readInt();
    }

    public static final Parcelable.Creator<VideoMessage> CREATOR = new Parcelable.Creator<VideoMessage>() {
        @Override
        public VideoMessage createFromParcel(Parcel in) {
            return new VideoMessage(in);
        }

        @Override
        public VideoMessage[] newArray(int size) {
            return new VideoMessage[size];
        }
    };
}
