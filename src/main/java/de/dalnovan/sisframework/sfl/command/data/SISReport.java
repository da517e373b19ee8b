/*
 * Gson model of a user report posted to the backend: images, title, body, optional position and a
 * creation time in seconds.
 */
package de.dalnovan.sisframework.sfl.command.data;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.SISManager;

import java.util.ArrayList;
import java.util.List;

public class SISReport {

    @SerializedName("images")
    private List<SISReportImage> mImages = new ArrayList<>();

    @SerializedName("audios")
    private List<SISReportImage> mAudios = new ArrayList<>();

    @SerializedName("title")
    private String mSubject;

    @SerializedName("body")
    private String mBody;

    @SerializedName("latitude")
    private double mLatitude;

    @SerializedName("longitude")
    private double mLongitude;

    @SerializedName("creationTime")
    private Double mCreationTime;

    /**
     * The signed-in user's id immediately followed by the millisecond clock at construction, with
     * no separator.
     */
    @SerializedName("uid")
    private String mUid = SISManager.GetSISAuthenticationManager().getUserId() + System.currentTimeMillis();

    public SISReport(List<SISReportImage> images, String subject, String body, Location l) {
        // images must not be null; its items are copied into this report's own list.
        mImages.addAll(images);
        mSubject = subject;
        mBody = body;

        // Without a location, both coordinates stay 0.0.
        if (l != null) {
            mLongitude = l.getLongitude();
            mLatitude = l.getLatitude();
        }

        // Seconds with a fractional millisecond part; for example, 1500 ms gives 1.5.
        mCreationTime = System.currentTimeMillis() / 1000.0;
    }

}
