/*
 * Extends the base message with a place label and two coordinates, adding them to both the parcel
 * form and the cache-size estimate; the private Parcel constructor and CREATOR rebuild instances
 * on the receiving side.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeUtil;

/**
 * 地理位置消息: an address label with its latitude and longitude.
 */
public class LocationMessage extends JXMessage implements Parcelable {

    private String label;
    private double latitude;
    private double longitude;

    /**
     * Package-private, so instances are built only from inside the message package.
     */
    LocationMessage() {
        super();
    }

    private LocationMessage(Parcel in) {
        // Fills every field, base ones included, through readFromParcel, so the read order there
        // is the only one used.
        readFromParcel(in);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must mirror readFromParcel: superclass fields first.
        super.writeToParcel(out, flags);
        // Written after the base fields as label, latitude, longitude; readFromParcel must read
        // them in the same order, and a new field needs the same position in both.
        out.writeString(label);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        label = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int getCachedSize() throws CachedSizeException {
        // Adds the label's size and 8 bytes for each double to the base estimate.
        return super.getCachedSize() + CachedSizeUtil.sizeOf(label) + 8 + 8;
    }

    public static final Parcelable.Creator<LocationMessage> CREATOR = new Parcelable.Creator<LocationMessage>() {
        @Override
        public LocationMessage createFromParcel(Parcel in) {
            return new LocationMessage(in);
        }

        @Override
        public LocationMessage[] newArray(int size) {
            return new LocationMessage[size];
        }
    };
}
