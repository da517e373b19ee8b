package de.dalnovan.siscommand.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import de.dalnovan.siscommand.utilities.Preferences;
import de.dalnovan.sisframework.gpl.sensormanager.SISZone;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers of the app screens.
 */
public class UtilsHelpers {

    /**
     * Default preferences key: true once the location permission dialog of the map was shown.
     */
    public static final String ASKED_LOCATION_PERMISSION = "asked_location_permission";

    /**
     * Base of the static map image of a session, unless the system property "sis.static_map_url"
     * names another one, e.g. a server on this machine.
     */
    public static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap";

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Number of words separated by white space, e.g. 3 for " a b  c ".
     */
    public static int countWordds(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    /**
     * A new empty JPEG file in the app's pictures folder (the cache when there is no external
     * storage), which FileProvider "de.dalnovan" shares with the camera.
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            storageDir = context.getCacheDir();
        }
        storageDir.mkdirs();
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static void showErrorDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void storePin(Context context, String pin) {
        Preferences.setUserPin(context, pin);
    }

    /**
     * Back on a screen that must not be skipped (licence, PIN, user key) leaves the app instead of
     * returning to the screen below.
     */
    public static void doGeneralBack(Activity activity) {
        activity.moveTaskToBack(true);
    }

    public static void StoreLicenceKey(Context context, String licenceKey) {
        Preferences.setSISAppLicenseKey(context, licenceKey);
    }

    public static void setActivated(Context context, boolean activated) {
        Preferences.setSISAppActivated(context, activated);
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Static map image of the session's zones, each drawn from its encoded outline, in the given
     * size in pixels.
     */
    public static String getGoogleMapUrl(SISTeamSession session, float width, float height) {
        StringBuilder url = new StringBuilder(System.getProperty("sis.static_map_url", STATIC_MAP_URL))
                .append("?size=").append((int) width).append('x').append((int) height);
        if (session.getZones() != null) {
            for (SISZone zone : session.getZones()) {
                try {
                    url.append("&path=").append(URLEncoder.encode(
                            "color:0x0000ffff|weight:2|fillcolor:0x0000ff33|enc:" + zone.getOutline(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return url.toString();
    }

    public static boolean hasAskedForLocationPermissionOnce(Context context) {
        return Preferences.getSharedPreferences(context).getBoolean(ASKED_LOCATION_PERMISSION, false);
    }

    public static void setHasAskedLocationPermission(Context context) {
        Preferences.getSharedPreferencesEditor(context).putBoolean(ASKED_LOCATION_PERMISSION, true).apply();
    }

    /**
     * Deletes the app's files, databases, caches and preference files; only the native libraries
     * stay.
     */
    public static void clearApplicationData(Context context) {
        File appDir = new File(context.getApplicationInfo().dataDir);
        String[] children = appDir.list();
        if (children != null) {
            for (String child : children) {
                if (!child.equals("lib")) {
                    deleteRecursively(new File(appDir, child));
                }
            }
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
