/*
 * Turns a bitmap into a JPEG data URI for report upload, together with its caption, position and
 * creation time in fractional seconds.
 */
package de.dalnovan.sisframework.sfl.command.data;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

@SuppressWarnings("serial")
public class SISReportImage implements Serializable {

    @SerializedName("data")
    private String mEncodedImage;

    @SerializedName("caption")
    private String mCaption = "";

    @SerializedName("latitude")
    private double mLatitude;

    @SerializedName("longitude")
    private double mLongitude;

    @SerializedName("creationTime")
    private Double mCreationTime;

    public SISReportImage(String caption, Bitmap bitmap, LatLng location) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Scaled with Utils.scaleDown before compressing at JPEG quality 60; the reassignment
        // leaves the caller's bitmap reference untouched.
        bitmap = Utils.scaleDown(bitmap, 1000f, true);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] b = baos.toByteArray();

        // Flag 0 is Base64.DEFAULT, which inserts line breaks into the output. The prefix makes
        // the string a complete data URI.
        mEncodedImage = "data:image/jpeg;base64," + Base64.encodeToString(b, 0);

        // Appending an empty string turns a null caption into the text null rather than a null
        // field.
        mCaption = caption + "";

        mCreationTime = System.currentTimeMillis() / 1000.0;

        // Without a location, the coordinates stay 0.0.
        if (location != null) {
            mLongitude = location.longitude;
            mLatitude = location.latitude;
        }

    }

    public String getEncodedImage() {
        return mEncodedImage;
    }

    public String getCaption() {
        return mCaption;
    }

    public Double getCreationTime() {
        return mCreationTime;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }
}
