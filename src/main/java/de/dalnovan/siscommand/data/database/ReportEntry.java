/*
 * Immutable holder of one outbox row; ReportDao builds it from the table and writes each field to
 * the column of the same name.
 */
package de.dalnovan.siscommand.data.database;

import de.dalnovan.sisframework.sfl.command.data.SISReportImage;

import java.util.List;

/**
 * A report as stored in the outbox: what was sent, with its creation time in epoch milliseconds
 * and the place it was sent from.
 */
public class ReportEntry {

    /**
     * The primary key; storing an entry with an existing uid replaces that row.
     */
    private final String uid;
    private final String title;
    private final String body;
    /**
     * Stored as JSON in its own column; ReportActivity passes an empty list.
     */
    private final List<SISReportImage> audios;
    private final List<SISReportImage> images;
    /**
     * ReportDao sorts the outbox by this, newest first.
     */
    private final long created;
    /**
     * Degrees; both are 0.0 when ReportActivity found no known position.
     */
    private final double longitude;
    private final double latitude;

    public ReportEntry(String uid, String title, String body, List<SISReportImage> audios,
                       List<SISReportImage> images, long created, double longitude, double latitude) {
        this.uid = uid;
        this.title = title;
        this.body = body;
        this.audios = audios;
        this.images = images;
        this.created = created;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public List<SISReportImage> getAudios() {
        return audios;
    }

    public List<SISReportImage> getImages() {
        return images;
    }

    public long getCreated() {
        return created;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
