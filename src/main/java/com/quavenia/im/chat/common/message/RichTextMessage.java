/*
 * Carries a titled rich-text card with a link and an image held as both local and remote paths,
 * for the full image and its thumbnail, side by side. It extends the base message's parcel form
 * and size estimate with ten more fields, always written and read in one fixed order.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeUtil;

/**
 * 富文本消息: a title, a text and a link, with an image that is either a local file to upload
 * or a remote URL.
 */
public class RichTextMessage extends JXMessage implements Parcelable {

    private String title;
    private String content;
    private String url;
    private String filename;
    /**
     * A long, counted as 8 bytes in the cache estimate and parcelled with writeLong.
     */
    private long filesize;
    /**
     * The remote and local addresses for the image and its thumbnail are four separate fields, and
     * each is parcelled and counted in the size estimate.
     */
    private String remoteImageUrl;
    private String remoteThumbnailUrl;
    private String localImageUrl;
    private String localThumbnailUrl;
    /** True until the image is known to be remote. */
    private boolean localFile = true;

    /**
     * Package-private, so instances are built only from inside the message package.
     */
    RichTextMessage() {
        super();
    }

    private RichTextMessage(Parcel in) {
        // Fills every field, base ones included, through readFromParcel, so the read order there
        // is the only one used.
        readFromParcel(in);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getRemoteImageUrl() {
        return remoteImageUrl;
    }

    public void setRemoteImageUrl(String remoteImageUrl) {
        this.remoteImageUrl = remoteImageUrl;
    }

    public String getRemoteThumbnailUrl() {
        return remoteThumbnailUrl;
    }

    public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
        this.remoteThumbnailUrl = remoteThumbnailUrl;
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public void setLocalImageUrl(String localImageUrl) {
        this.localImageUrl = localImageUrl;
    }

    public String getLocalThumbnailUrl() {
        return localThumbnailUrl;
    }

    public void setLocalThumbnailUrl(String localThumbnailUrl) {
        this.localThumbnailUrl = localThumbnailUrl;
    }

    public boolean isLocalFile() {
        return localFile;
    }

    public void setLocalFile(boolean localFile) {
        this.localFile = localFile;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must mirror readFromParcel: superclass fields first.
        super.writeToParcel(out, flags);
        // Follows the base fields in this order: title, content, url, filename, filesize, the four
        // image addresses, then the flag. readFromParcel mirrors it exactly, so a new field needs
        // the same position in both.
        out.writeString(title);
        out.writeString(content);
        out.writeString(url);
        out.writeString(filename);
        out.writeLong(filesize);
        out.writeString(remoteImageUrl);
        out.writeString(remoteThumbnailUrl);
        out.writeString(localImageUrl);
        out.writeString(localThumbnailUrl);
        // Parcel has no boolean write here, so the flag travels as an int: 1 for true, 0 for
        // false.
        out.writeInt(localFile ? 1 : 0);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        title = in.readString();
        content = in.readString();
        url = in.readString();
        filename = in.readString();
        filesize = in.readLong();
        remoteImageUrl = in.readString();
        remoteThumbnailUrl = in.readString();
        localImageUrl = in.readString();
        localThumbnailUrl = in.readString();
        // Any int other than 1 reads back as false.
        localFile = in.readInt() == 1;
    }

    @Override
    public int getCachedSize() throws CachedSizeException {
        // Adds each string's size, 8 for filesize and 4 for the int-coded localFile flag; for
        // example, if every sizeOf returned 0, the total would be the base estimate plus 12.
        return super.getCachedSize() + CachedSizeUtil.sizeOf(title) + CachedSizeUtil.sizeOf(content)
                + CachedSizeUtil.sizeOf(url) + CachedSizeUtil.sizeOf(filename) + 8
                + CachedSizeUtil.sizeOf(remoteImageUrl) + CachedSizeUtil.sizeOf(remoteThumbnailUrl)
                + CachedSizeUtil.sizeOf(localImageUrl) + CachedSizeUtil.sizeOf(localThumbnailUrl) + 4;
    }

    public static final Parcelable.Creator<RichTextMessage> CREATOR = new Parcelable.Creator<RichTextMessage>() {
        @Override
        public RichTextMessage createFromParcel(Parcel in) {
            return new RichTextMessage(in);
        }

        @Override
        public RichTextMessage[] newArray(int size) {
            return new RichTextMessage[size];
        }
    };
}
