package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeUtil;

/**
 * 文件消息
 */
public class FileMessage extends JXMessage implements Parcelable {

    /**
     * Field order here has no effect on the wire format; the sequence in writeToParcel and
     * readFromParcel is what must line up.
     */
    private String filename;
    private String localUrl;
    private String remoteUrl;
    private long filesize;
    private long expiredTime;

    FileMessage() {

    }

	public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    /**
     * readFromParcel is overridable, so a subclass that routes through this constructor gets its
     * own override called before its field initialisers run.
     */
    protected FileMessage(Parcel in) {
        super();
        readFromParcel(in);
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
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
        // Parcel reads are positional, so the parent's fields must be written first here and read
        // first in readFromParcel, in the same order.
        super.writeToParcel(dest, flags);
        // These five writes must match the reads in readFromParcel field by field. Adding,
        // removing or reordering one side alone shifts every later value.
        dest.writeString(filename);
        dest.writeString(localUrl);
        dest.writeString(remoteUrl);
        dest.writeLong(filesize);
        dest.writeLong(expiredTime);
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
     *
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
        filename = in.readString();
        localUrl = in.readString();
        remoteUrl = in.readString();
        filesize = in.readLong();
        expiredTime = in.readLong();
    }

    @Override
    public int getCachedSize() throws CachedSizeException {
        // The parent's size is counted first, then each field in the same order as the parcel
        // layout.
        int size = super.getCachedSize();


        size += CachedSizeUtil.sizeOf(this.filename);

        size += CachedSizeUtil.sizeOf(this.localUrl);

        size += CachedSizeUtil.sizeOf(this.remoteUrl);
        // Each long field counts as a fixed 8 bytes: one for filesize, one for expiredTime.
        size += 8;
        size += 8;
        return size;
    }

    /**
     * Creator is required to exist on all {@link Parcelable} classes.
     */
    public static final Parcelable.Creator<FileMessage> CREATOR = new Parcelable.Creator<FileMessage>() {
        @Override
        public final FileMessage createFromParcel(Parcel in) {
            return new FileMessage(in);
        }

        @Override
        public final FileMessage[] newArray(int size) {
            return new FileMessage[size];
        }
    };

}
