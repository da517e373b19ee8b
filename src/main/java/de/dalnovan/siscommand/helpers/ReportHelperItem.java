/*
 * Holds one report item, an ID and an image URI with an optional caption and location, and passes
 * it between components as a Parcelable. Every field is written as a string, and an empty string
 * marks a missing caption or location.
 */
package de.dalnovan.siscommand.helpers;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class ReportHelperItem implements Parcelable {
    int id;
    Uri uri;
    String caption=null;
    Location location=null;

    public ReportHelperItem(int id, Uri uri){
        this.id=id;
        this.uri=uri;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them, so changing one side without
     * the other shifts every field. An empty caption comes back as null, even one that was set to
     * "". The location is rebuilt with an empty provider from latitude and longitude alone; for
     * example, "52.5" and "13.4" restore just those coordinates.
     */
    private ReportHelperItem(Parcel in) {
        String buff="";
        buff=in.readString();
        this.id=Integer.parseInt(buff);

        String uriString=in.readString();
        String captionString=in.readString();
        String sLatitude=in.readString();
        String sLongitude=in.readString();

        uri= Uri.parse(uriString);
        caption=(captionString.compareTo("")!=0) ? captionString : null;
        if(sLatitude.compareTo("")!=0){
            location= new Location("");
            location.setLatitude(Double.parseDouble(sLatitude));
            location.setLongitude(Double.parseDouble(sLongitude));
        }
    }

    public int getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Returns null when no location is set.
     */
    public LatLng getLocationAsLatLng(){
        return location!=null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ID is sent as text, for example 7 as "7". The uri must be non-null because toString
        // is called on it.
        dest.writeString(id+"");
        dest.writeString(uri.toString());
        dest.writeString(this.caption!=null ? this.caption : "");
        dest.writeString(location!=null ? location.getLatitude()+"" : "");
        dest.writeString(location!=null ? location.getLongitude()+"" : "");
    }

    public static final Parcelable.Creator<ReportHelperItem> CREATOR = new Parcelable.Creator<ReportHelperItem>() {
        public ReportHelperItem createFromParcel(Parcel in) {
            return new ReportHelperItem(in);
        }

        public ReportHelperItem[] newArray(int size) {
            return new ReportHelperItem[size];
        }
    };
}
