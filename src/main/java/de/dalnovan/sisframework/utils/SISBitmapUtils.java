/*
 * Decodes a Bitmap from a SISInputFile's stream and closes that stream afterwards. The result is
 * null when the file has no stream or the data cannot be decoded.
 */
package de.dalnovan.sisframework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.dalnovan.sisframework.gpl.connectionmanager.SISInputFile;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.InputStream;

public final class SISBitmapUtils {

    private SISBitmapUtils() {
    }

    public static Bitmap getBitmap(SISInputFile file) {
        Bitmap bitmap = null;
        InputStream stream = file.getInputStream();
        if (stream != null) {
            bitmap = BitmapFactory.decodeStream(stream);
            try {
                // A failure while closing is only logged, so a decoded bitmap is still returned.
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
                SISLog.d(SISBitmapUtils.class.getSimpleName(), e.getMessage());
            }
        }
        return bitmap;
    }

}
