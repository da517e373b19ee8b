package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

/**
 * One status entry of a {@link SISCommandStatusUpload}: one of the STATUS_ values of
 * SISCommandSFLStatusRequest and a short note.
 */
@SuppressWarnings("WeakerAccess")
public class SISCommandStatusData {

    @SerializedName("status")
    private String mStatus;

    @SerializedName("note")
    private String mNote;

    public void setStatus(String status) { this.mStatus = status; }

    public void setNote(String note) { this.mNote = note; }
}
