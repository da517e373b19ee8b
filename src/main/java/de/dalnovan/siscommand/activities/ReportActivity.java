/*
 * Collects a report's title, text and images picked from the device, and shows each image as a
 * thumbnail. The picked bitmaps stay in memory in mImages until sending, when each becomes a
 * SISReportImage tagged with the device's last known position. The report is queued for storage in
 * the outbox through the Repository, then handed to the command library, and the activity finishes
 * with RESULT_OK.
 */
package de.dalnovan.siscommand.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.data.Repository;
import de.dalnovan.siscommand.data.database.ReportEntry;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.siscommand.utilities.InjectorUtils;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISReport;
import de.dalnovan.sisframework.sfl.command.data.SISReportImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a report with a title, a text and images picked from the device. Sending stores it in the
 * outbox and hands it to the command library for upload, like PhotoReportActivity.
 */
public class ReportActivity extends AppCompatActivity {

    /**
     * Marks the image picker's answer in onActivityResult; no other request is started here.
     */
    private static final int IMAGE_REQUEST_CODE = 1;

    private EditText etTitle;
    private EditText etBody;
    private LinearLayout llImages;
    /**
     * Full size bitmaps in the order picked; the thumbnails in llImages are added in the same
     * order.
     */
    private final List<Bitmap> mImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setTitle(R.string.fab_complete_report);

        etTitle = findViewById(R.id.et_report_title);
        etBody = findViewById(R.id.et_report_body);
        llImages = findViewById(R.id.ll_report_images);

        findViewById(R.id.btn_report_add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, IMAGE_REQUEST_CODE);
            }
        });
        findViewById(R.id.btn_report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an answer without a content URI is ignored, so nothing is added.
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                mImages.add(bitmap);
                ImageView thumbnail = new ImageView(this);
                // Thumbnails are 80 dp squares, e.g. 240 px at density 3.0; CENTER_CROP fills the
                // square without distorting the image.
                int size = (int) UtilsHelpers.dpToPx(80f);
                thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setImageBitmap(bitmap);
                llImages.addView(thumbnail);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Image could not be loaded", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses the last known network position, else the GPS one, else 0/0.
     */
    private Location getLastLocation() {
        // Fallback: a Location with an empty provider name reports latitude and longitude 0.0.
        Location location = new Location("");
        LocationManager locationManager = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // GPS is tried first and network second, and each non-null fix overwrites the one
            // before, so a network fix wins over a GPS fix.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    if (lastKnownLocation != null) {
                        location = lastKnownLocation;
                    }
                } catch (Exception e) {
                    // No permission or no such provider.
                    e.printStackTrace();
                }
            }
        }
        return location;
    }

    private void sendReport() {
        String title = etTitle.getText().toString();
        String body = etBody.getText().toString();
        // An empty report is neither stored nor sent.
        if (title.isEmpty() && body.isEmpty() && mImages.isEmpty()) {
            finish();
            return;
        }

        // The position is read once and shared by every image and by the stored entry.
        Location location = getLastLocation();
        List<SISReportImage> reportImageList = new ArrayList<>();
        for (Bitmap image : mImages) {
            reportImageList.add(new SISReportImage("", image, new LatLng(location.getLatitude(), location.getLongitude())));
        }

        Repository repository = InjectorUtils.provideRepository(getApplicationContext());
        // The uid is the user id with the current epoch milliseconds appended; it can differ
        // slightly from the created time, which reads the clock again.
        String reportId = SISManager.GetSISAuthenticationManager().getUserId() + System.currentTimeMillis();
        // Stored with an empty audio list; the insert runs on the disk IO executor, so it may
        // finish after this activity has ended.
        repository.insertReportEntry(new ReportEntry(reportId, title, body, new ArrayList<>(), reportImageList,
                System.currentTimeMillis(), location.getLongitude(), location.getLatitude()));

        SISCommandSFLLibrary.getInstance(this).sendReport(new SISReport(reportImageList, title, body, location));

        // Tells the caller a report was sent; the empty case above finishes with the default
        // result instead.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
