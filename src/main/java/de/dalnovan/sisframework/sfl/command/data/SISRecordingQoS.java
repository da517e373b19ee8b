/*
 * Read-only recording settings Gson fills from session JSON: sensing modality, distance filter and
 * sampling rate. The fields are boxed Integers, so they stay null when a key is absent and callers
 * must check before unboxing.
 */
package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class SISRecordingQoS implements Serializable {

    private static final long serialVersionUID = -1164451188181505328L;


    @SerializedName("sensingModality")
    private Integer mSensingModality;

    @SerializedName("distanceFilter")
    private Integer mDistanceFilter;

    @SerializedName("samplingRate")
    private Integer mSamplingRate;

    public Integer getSensingModality() { return mSensingModality; }

    public Integer getDistanceFilter() { return mDistanceFilter; }

    public Integer getSamplingRate() { return mSamplingRate; }

}
