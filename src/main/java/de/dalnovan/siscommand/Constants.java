package de.dalnovan.siscommand;

import android.content.Context;

import de.dalnovan.siscommand.utilities.Preferences;

import java.text.SimpleDateFormat;

/**
 * App wide constants: the date formats of the message list and the stored QR input.
 */
public class Constants {

    /**
     * Earlier this year, e.g. "24.12. 18:30".
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM. HH:mm");

    /**
     * Today, only the time, e.g. "18:30".
     */
    public static final SimpleDateFormat DATE_FORMAT_TODAY = new SimpleDateFormat("HH:mm");

    /**
     * An earlier year, e.g. "24.12.2019".
     */
    public static final SimpleDateFormat DATE_FORMAT_LAST_YEAR = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Default preferences key of the licence input read from a QR code.
     */
    public static final String QR_DATA = "sis_qr_data";

    /**
     * Removes the stored QR input and the licence key taken from it, so a refused licence is not
     * used again.
     */
    public static void clearQRData(Context context) {
        Preferences.getSharedPreferencesEditor(context)
                .remove(QR_DATA)
                .remove(Preferences.SIS_APP_LICENSE_KEY)
                .apply();
    }
}
