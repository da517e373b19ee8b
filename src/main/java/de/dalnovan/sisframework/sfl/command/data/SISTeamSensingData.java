/*
 * One location sample as uploaded during team sensing: coordinates, precision, speed, heading,
 * creation time, device and packet type. Every field is boxed or a reference, so an unset value
 * stays null. Gson leaves null fields out by default, so a sample without speed or heading carries
 * no such keys. The accessors pass values through unchanged, with no checks or conversion.
 */
package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"unused","WeakerAccess"})
public class SISTeamSensingData implements Serializable {

	private static final long serialVersionUID = -1062672914276750380L;

	@SerializedName("longitude")
    private Double mLongitude;

    @SerializedName("latitude")
    private Double mLatitude;

    // Boxed Integer; unboxing getPrecision() while unset throws NullPointerException.
    @SerializedName("precision")
    private Integer mPrecision;

    @SerializedName("speed")
    private Double mSpeed = null;

    @SerializedName("heading")
    private Integer mHeading = null;

    @SerializedName("creationTime")
    private Double mCreationTime;

    @SerializedName("device")
    private String mDevice;

    // Serialized through the enum's SerializedName, so LOCATION appears as location.
    @SerializedName("type")
    private SISDataPacketType mType;

    public String getDevice() { return mDevice; }

    public void setDevice(String mDevice) { this.mDevice = mDevice; }

    public Double getSpeed() { return mSpeed; }

    public void setSpeed(Double mSpeed) { this.mSpeed = mSpeed; }

    public Double getLongitude() { return mLongitude; }

    public void setLongitude(Double mLongitude) { this.mLongitude = mLongitude; }

    public Double getLatitude() { return mLatitude; }

    public void setLatitude(Double mLatitude) { this.mLatitude = mLatitude; }

    public Double getCreationTime() { return mCreationTime; }

    public void setCreationTime(Double mCreationTime) { this.mCreationTime = mCreationTime; }

    public Integer getPrecision() {
        return mPrecision;
    }

    public void setPrecision(Integer mPrecision) {
        this.mPrecision = mPrecision;
    }

    public SISDataPacketType getType() { return mType; }

    public void setType(SISDataPacketType mType) { this.mType = mType; }

    public Integer getHeading() {
        return mHeading;
    }

    public void setHeading(Integer mHeading) {
        this.mHeading = mHeading;
    }

}
