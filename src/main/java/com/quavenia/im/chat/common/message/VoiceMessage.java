/*
 * Extends FileMessage with a voice duration and an integer record flag, and supports Android
 * Parcel round trips. writeToParcel writes the superclass fields first, then duration and
 * isRecord. readFromParcel reads them in that same order, and the two must stay in step or the
 * values shift.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

public class VoiceMessage extends FileMessage implements Parcelable{

    private int duration; // voice duration
    /**
     * Kept as an int so it goes through writeInt; 1 means recorded, and the default 0 means not
     * recorded.
     */
    private int isRecord = 0;
    /**
     * Gets voice duration.
     * @return
     */
    public int getDuration() {
        return duration;
    }
    
    /**
     * Gets is a record message flag.
     * @return
     */
    @Override
    public boolean isRecord(){
        // Only the value 1 counts as recorded; any other value read from a parcel gives false.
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
    
    public int getRecord() {
        return isRecord;
    }
    
    VoiceMessage() {
        super();
    }

    /**
     * Sets voice duration
     * @param duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Called by CREATOR; every field is filled through readFromParcel, superclass first.
     */
    private VoiceMessage(Parcel in) {
        readFromParcel(in);
    }

    /** save object in parcel */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out,flags);
        out.writeInt(duration);
        out.writeInt(isRecord);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        duration = in.readInt();
        isRecord = in.readInt();
    }


    public static final Parcelable.Creator<VoiceMessage> CREATOR = new Parcelable.Creator<VoiceMessage>() {
        @Override
        public VoiceMessage createFromParcel(Parcel in) {
            return new VoiceMessage(in);
        }

        @Override
        public VoiceMessage[] newArray(int size) {
            return new VoiceMessage[size];
        }
    };
}
