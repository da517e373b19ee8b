/*
 * Packet type enum whose JSON name and toString both give the lowercase wire string; LOCATION is
 * its only constant.
 */
package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public enum SISDataPacketType {
    @SerializedName("location")
    LOCATION("location");

    private String mValue;

    private SISDataPacketType(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }

}
