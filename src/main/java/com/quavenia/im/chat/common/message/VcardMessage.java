/*
 * Extends a file message with the card's display name, adding that one string to the parent's
 * parcel form and to its cache-size estimate.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeUtil;

/**
 * 名片消息: a .vcf file sent like any file, with the card's name.
 */
public class VcardMessage extends FileMessage implements Parcelable {

    private String name;

    /**
     * Package-private, so instances come only from inside the message package.
     */
    VcardMessage() {
        super();
    }

    private VcardMessage(Parcel in) {
        // Parcel construction is handed entirely to FileMessage's constructor.
        super(in);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must mirror readFromParcel: superclass fields first.
        super.writeToParcel(out, flags);
        // name is written after every FileMessage field and read back last in readFromParcel;
        // moving it in either place would misalign the stream.
        out.writeString(name);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        name = in.readString();
    }

    @Override
    public int getCachedSize() throws CachedSizeException {
        return super.getCachedSize() + CachedSizeUtil.sizeOf(name);
    }

    public static final Parcelable.Creator<VcardMessage> CREATOR = new Parcelable.Creator<VcardMessage>() {
        @Override
        public VcardMessage createFromParcel(Parcel in) {
            return new VcardMessage(in);
        }

        @Override
        public VcardMessage[] newArray(int size) {
            return new VcardMessage[size];
        }
    };
}
