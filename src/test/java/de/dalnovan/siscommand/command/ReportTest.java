/*
 * Walks both report paths of the main screen end to end against the local server. The photo
 * button's camera result is a JPEG written into the output URI the app supplies. The full report's
 * picked image arrives as a content URI. Each upload is checked for user key, text, the simulated
 * location and a decodable JPEG. The outbox list is then checked for order and content, a row is
 * opened in the detail screen, and a synthetic left swipe removes a row. ShadowFdImageDecoder is
 * registered so images decode from file descriptors under Robolectric.
 */
package de.dalnovan.siscommand.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.activities.ReportActivity;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.siscommand.ui.messaging.PhotoReportActivity;
import de.dalnovan.siscommand.ui.messaging.ReportDetailActivity;
import de.dalnovan.siscommand.ui.messaging.ReportListFragment;
import de.dalnovan.sisframework.FrameworkFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A photo report and a written report are stored, sent, listed in the outbox, shown and swiped away. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFdImageDecoder.class)
public class ReportTest {

    @Test
    public void reportsReachTheServerAndTheOutbox() throws Exception {
        CommandApp app = new CommandApp(true).authenticate();
        Context context = app.f.app;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.07);
        here.setLongitude(13.02);
        // A simulated GPS fix, so both uploads carry 52.07 and 13.02 as assertReport expects.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        // The inbox's photo button; the host's camera app answers with a photo in the given file.
        MainActivity main = app.main.get();
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // An activity with an ACTION_IMAGE_CAPTURE filter in the default category lets the capture
        // intent resolve in the shadow package manager.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);
        main.findViewById(R.id.fab_photo_report).performClick();
        // Robolectric only records activity starts, so each next screen is built from the intent
        // the previous one started.
        PhotoReportActivity photo = Robolectric.buildActivity(PhotoReportActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Intent cameraIntent = shadowOf(photo).getNextStartedActivity();
        // Plays the camera: a 40 by 30 JPEG goes into the EXTRA_OUTPUT URI before the result is
        // delivered.
        write(context, cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 40, 30);
        shadowOf(photo).receiveResult(cameraIntent, Activity.RESULT_OK, new Intent());
        ((EditText) photo.findViewById(R.id.et_photo_report_optional_text)).setText("Smoke at the gate");
        photo.findViewById(R.id.btn_photo_report_send).performClick();
        assertTrue(app.f.server.awaitUploads("/reports", 1, 5_000));
        // The photo report carries no title, so an empty title field is expected.
        assertReport(app.f.server.getUploads("/reports").get(0), "", "Smoke at the gate");

        // The inbox's other button: a report with title, body and a picked image.
        main.findViewById(R.id.fab_complete_report).performClick();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) report.findViewById(R.id.et_report_title)).setText("Gate");
        ((EditText) report.findViewById(R.id.et_report_body)).setText("Closed again");
        report.findViewById(R.id.btn_report_add_image).performClick();
        Intent pick = shadowOf(report).getNextStartedActivity();
        File picked = new File(context.getCacheDir(), "picked.jpg");
        // A content URI served through FileProvider, as a gallery app would return, rather than a
        // plain file path.
        Uri pickedUri = FileProvider.getUriForFile(context, "de.dalnovan", picked);
        write(context, pickedUri, 20, 10);
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedUri));
        report.findViewById(R.id.btn_report_send).performClick();
        // The count of 2 includes the earlier photo report, so get(1) is the written one.
        assertTrue(app.f.server.awaitUploads("/reports", 2, 5_000));
        assertReport(app.f.server.getUploads("/reports").get(1), "Gate", "Closed again");

        // The outbox lists both, the newest first; a row opens the report; a swipe deletes one.
        ((ViewPager) main.findViewById(R.id.vp_message_report)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // The outbox is one of the child fragments of the content_main container and is picked out
        // by its type.
        Fragment outbox = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getChildFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ReportListFragment).findFirst().get();
        RecyclerView rows = outbox.getView().findViewById(R.id.rv_reports);
        // Both the adapter count and the laid-out child count are waited for, because getChildAt
        // only reaches attached views.
        FrameworkFixture.waitFor(() -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2);
        // Newest first: the written report is row 0, and the photo report is row 1, titled with
        // the photo button's label.
        assertEquals("Gate", text(rows.getChildAt(0), R.id.tv_track_list_item_title));
        assertEquals(context.getString(R.string.fab_photo_report), text(rows.getChildAt(1), R.id.tv_track_list_item_title));
        assertEquals("Smoke at the gate", text(rows.getChildAt(1), R.id.tv_track_list_item_message));

        rows.getChildAt(0).performClick();
        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The detail text may arrive after setup, so the title is waited for before the body is
        // read.
        FrameworkFixture.waitFor(() -> "Gate".equals(text(detail.getWindow().getDecorView(), R.id.tv_report_title)));
        assertEquals("Closed again", text(detail.getWindow().getDecorView(), R.id.tv_report_body));
        // One picked image gives one page in the image pager.
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.vp_report_images)).getAdapter().getCount());

        // Swiping row 0 removes the written report; the single row left must be the photo report.
        swipeLeft(rows, rows.getChildAt(0));
        FrameworkFixture.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        FrameworkFixture.waitFor(() -> rows.getChildCount() == 1
                && context.getString(R.string.fab_photo_report).equals(text(rows.getChildAt(0), R.id.tv_track_list_item_title)));
    }

    /** An image of the given size, as a camera or gallery app writes it to the URI. */
    private static void write(Context context, Uri uri, int width, int height) throws Exception {
        // A solid red fill; only a valid JPEG matters, not its content.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Writing through the content resolver uses the same URI the app later reads.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The report as uploaded: title, body, place, and one JPEG image. */
    private static void assertReport(String upload, String title, String body) {
        assertTrue(upload, upload.contains("\"userKey\":\"" + CommandApp.KEY + "\"")
                && upload.contains("\"title\":\"" + title + "\",\"body\":\"" + body + "\",\"latitude\":52.07,\"longitude\":13.02"));
        // (?s) lets .* span lines, and with the greedy leading .* the last data URI's base64 text
        // is captured; the JSON's escaped newlines inside it are stripped before decoding.
        String image = upload.replaceAll("(?s).*\"data\":\"data:image/jpeg;base64,([^\"]*)\".*", "$1").replace("\\n", "");
        byte[] jpeg = Base64.decode(image, Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker.
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger drags the row across the list to the left and lifts. */
    private static void swipeLeft(RecyclerView list, View row) {
        // Every event shares this down time, as one gesture requires.
        long start = SystemClock.uptimeMillis();
        // Starts 10 pixels inside the right edge, at the row's vertical centre.
        float x = list.getWidth() - 10;
        float y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth of the width each, 10 ms apart; for a 1080-pixel list, x runs from
        // 1070 to -10, one full width to the left.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE,
                    x - step * list.getWidth() / 10f, y, 0));
        }
        // The lift comes 120 ms after the down, past the last move at 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, x - list.getWidth(), y, 0));
        // Idles the looper for a second so the swipe's animation and removal callbacks run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
