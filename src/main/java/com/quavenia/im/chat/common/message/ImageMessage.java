package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quavenia.im.util.FileUtil;
import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeUtil;

public class ImageMessage extends FileMessage implements Parcelable {
    /**
     * isOriginal goes into the parcel as an int, so these values stand for true and false.
     */
    private static final int IMAGE_ORIGINAL = 1;
    private static final int IMAGE_NOT_ORIGINAL = 0;

    private static final int DOWNLOADED = 1;
    private static final int DOWNLOAD_NOT_FINISH = 0;

    private boolean isOriginal;
    private String thumbnailUrl;
    private String remoteThumbnailUrl;

    ImageMessage() {

    }

    public boolean isOriginal() {
        return isOriginal;
    }

    public void setOriginal(boolean original) {
        isOriginal = original;
    }

    /**
     * Only the local file is checked. The result is false whenever localUrl is null or empty,
     * whatever the remote file is.
     */
    public boolean isGif(){
        String type = "";
        if (!TextUtils.isEmpty(getLocalUrl())) {
            type = FileUtil.getImageType(getLocalUrl());
            return "gif".equals(type);
        }
        return false;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getRemoteThumbnailUrl() {
        return remoteThumbnailUrl;
    }

    public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
        this.remoteThumbnailUrl = remoteThumbnailUrl;
    }

    /**
     * super() is FileMessage's no-arg constructor, not its Parcel one, so the parcel is read only
     * once, through this class's readFromParcel. That method reads the FileMessage fields via
     * super first.
     */
    private ImageMessage(Parcel in) {
        super();
        readFromParcel(in);
    }


    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The FileMessage fields come first, then the three written below. readFromParcel must
        // read them back in exactly this order.
        super.writeToParcel(dest, flags);
        // Our vars
        dest.writeInt(this.isOriginal ? IMAGE_ORIGINAL : IMAGE_NOT_ORIGINAL);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.remoteThumbnailUrl);
    }

    /**
     * Set this object based on the contents of a Parcel.
     * <em>Class implementations that support parcelling should provide a
     * <code>static</code> public CREATOR field that generates objects
     * of their type using readFromParcel(), such as:</em>
     * <pre>
     * public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
     *     public Subclass createFromParcel(Parcel in) {
     *         Subclass r = new Subclass();
     *         r.readFromParcel(in);
     *         return r;
     *     }
     *     public Subclass[] newArray(int size) {
     *         return new Subclass[size];
     *     }
     * };
     * </pre>
     *
     * @param in The Parcel to read this object from.
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Only IMAGE_ORIGINAL reads back as true. Any other int, including a corrupt value, gives
        // false.
        this.isOriginal = in.readInt() == IMAGE_ORIGINAL;
        this.thumbnailUrl = in.readString();
        this.remoteThumbnailUrl = in.readString();
    }

    @Override
    public int getCachedSize() throws CachedSizeException {
        // This continues from FileMessage's total, which already includes its strings and its two
        // 8-byte longs.
        int size = super.getCachedSize();
        // This 4 accounts for isOriginal, stored as an int.
        size += 4;
        size += CachedSizeUtil.sizeOf(this.thumbnailUrl);
        size += CachedSizeUtil.sizeOf(this.remoteThumbnailUrl);
        size += 4;
        return size;
    }


    /**
     * Creator is required to exist on all {@link Parcelable} classes.
     */
    public static final Creator<ImageMessage> CREATOR = new Creator<ImageMessage>() {
        @Override
        public final ImageMessage createFromParcel(Parcel in) {
            return new ImageMessage(in);
        }

        @Override
        public final ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };
}
