/*
 * Takes one photo with the camera app and sends it as a report with optional text and the device's
 * last known position. onCreate starts the camera with an output file exposed through a
 * FileProvider URI. onActivityResult then either shows the photo, or deletes the file and closes
 * the screen. The URI, the launch flag and whether a photo was accepted are kept in saved state,
 * so a recreated screen restores the preview without starting the camera again. sendReport reads
 * and orients the image, stores a ReportEntry through the repository, passes an SISReport to the
 * command library and finishes with RESULT_OK.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.data.Repository;
import de.dalnovan.siscommand.data.database.ReportEntry;
import de.dalnovan.siscommand.helpers.ReportHelperItem;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.siscommand.utilities.InjectorUtils;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISReport;
import de.dalnovan.sisframework.sfl.command.data.SISReportImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoReportActivity extends AppCompatActivity {

    private static final String TAG = "PhotoReportActivity";

    private Toolbar toolbar;
    private ImageView ivImage;
    private EditText etOptionalText;
    private ImageButton btnSend;

    private boolean startCamera = true;

    public static final int CAMERA_REQUEST_CODE = 1;

    public static final int REQUEST_CODE_REPORT = 123;

    /**
     * The location where the camera writes the photo; it is kept in saved state because
     * onActivityResult reads it instead of the returned intent.
     */
    private Uri mPhotoUri;
    /**
     * Non-null only after a photo has been accepted; sendReport reads the image from its URI.
     */
    private ReportHelperItem mReportHelperItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_report);

        //initialize views and objects
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.fab_photo_report));
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ivImage = findViewById(R.id.iv_photo_report);
        etOptionalText = findViewById(R.id.et_photo_report_optional_text);
        btnSend = findViewById(R.id.btn_photo_report_send);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });

        if (savedInstanceState != null) {
            // Defaults to true, so a missing key still starts the camera.
            startCamera = savedInstanceState.getBoolean("startCamera", true);
            mPhotoUri = savedInstanceState.getParcelable("photoUri");
            // The preview is rebuilt only if a photo had been accepted before the state was saved;
            // a capture still in progress restores just the URI.
            if (savedInstanceState.getBoolean("photoTaken", false) && mPhotoUri != null) {
                mReportHelperItem = new ReportHelperItem(0, mPhotoUri);
                ivImage.setImageURI(mPhotoUri);
            }
        }

        // Cleared after the first launch and kept in the saved state, so later onCreate calls do
        // not open the camera again.
        if (startCamera) {
            //instantiate camera intent
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                // If file creation throws, the camera is not started and the activity closes.
                try {
                    photoFile = UtilsHelpers.createImageFile(this);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                // Pass the output location only if the File was successfully created
                if (photoFile != null) {
                    // The authority must match a FileProvider declared for the app, or
                    // getUriForFile throws.
                    mPhotoUri = FileProvider.getUriForFile(this,
                            "de.dalnovan",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                    //start camera activity
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
                } else {
                    finish();
                }
            }
            // Also reached when no camera app resolves the intent; the screen then stays open with
            // no photo.
            startCamera = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("startCamera", startCamera);
        outState.putParcelable("photoUri", mPhotoUri);
        // Records whether a photo was accepted, so onCreate can tell a finished capture from one
        // still in progress.
        outState.putBoolean("photoTaken", mReportHelperItem != null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_REQUEST_CODE) {
            // Results are acted on only for the camera request code.
            if (resultCode == RESULT_OK) {
                startCamera = false;
                //set Uri and bitmap
                mReportHelperItem = new ReportHelperItem(0, mPhotoUri);
                ivImage.setImageURI(mPhotoUri);
            } else {
                // If the capture is cancelled or fails, the prepared output file is removed and
                // the screen closes.
                if (mPhotoUri != null) {
                    File file = new File(mPhotoUri.getPath());
                    file.delete();
                }
                this.finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow goes through onBackPressed, so it also deletes the photo
            // file.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        try {
            // Deletes the photo file before leaving; a null mPhotoUri throws here, the exception
            // is caught, and back navigation still proceeds.
            File file = new File(mPhotoUri.getPath());
            file.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onBackPressed();
    }

    private void sendReport() {

            //get the location that the user takes the picture in
            Location location = new Location("");
            // Falls back to 0.0, 0.0 when neither provider has a last known fix.
            location.setLatitude(0.0);
            location.setLongitude(0.0);

            try {
                LocationManager locationManager = (LocationManager) this.getApplication().getSystemService(Context.LOCATION_SERVICE);
                Location lastKnownLocation = null;

                if (locationManager != null) {
                    try {
                        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastKnownLocation != null) {
                            location = lastKnownLocation;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // Queried after GPS, so a network fix, when present, replaces a GPS fix.
                        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastKnownLocation != null) {
                            location = lastKnownLocation;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (SecurityException e) {
                // Handle a missing permission
                e.printStackTrace();
            } catch (Exception e) {
                // other cases
                e.printStackTrace();
            }

            //get optional text
            String optionalText = "";
            if (!etOptionalText.getText().equals("")) {
                optionalText = etOptionalText.getText().toString();
            }

            //get report image
            SISReportImage reportImage = null;
            Bitmap imageBitmap = null;
            try {
                // The bitmap is decoded first; a second stream is opened below only to read the
                // EXIF orientation.
                imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mReportHelperItem.getUri());
                try (InputStream imageStream = getContentResolver().openInputStream(mReportHelperItem.getUri())) {
                    ExifInterface exifInterface = new ExifInterface(imageStream);
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    // Rotates the pixels to match the EXIF orientation, so ROTATE_90 turns the
                    // bitmap by 90 degrees; any other value, including UNDEFINED or a flip, leaves
                    // it as decoded.
                    switch(orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            imageBitmap = UtilsHelpers.rotateImage(imageBitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            imageBitmap = UtilsHelpers.rotateImage(imageBitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            imageBitmap = UtilsHelpers.rotateImage(imageBitmap, 270);
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (imageBitmap != null){
                reportImage = new SISReportImage(optionalText, imageBitmap, new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // Without a decoded image, no report is stored or sent, and the screen just closes.
            if (reportImage == null) {
                this.finish();
                return;
            }

            List<SISReportImage> reportImageList = new ArrayList<>();
            reportImageList.add(reportImage);

            //build report
            Repository mRepository = InjectorUtils.provideRepository(getApplicationContext());
            String userId = SISManager.GetSISAuthenticationManager().getUserId();
            // The id is the user id followed by the send time in milliseconds; for example, user
            // "u7" at 1000 ms gives "u71000".
            String reportId = userId + System.currentTimeMillis();
            // This constructor takes longitude before latitude, the reverse of the LatLng built
            // for the image.
            ReportEntry reportEntry = new ReportEntry(reportId, "", optionalText, new ArrayList<>(), reportImageList,
                    System.currentTimeMillis(), location.getLongitude(), location.getLatitude());

            // The local entry and the SISReport sent below share the same image list, text and
            // location.
            mRepository.insertReportEntry(reportEntry);

            SISReport sisReport = new SISReport(reportImageList, "", optionalText, location);
            Log.d(TAG, sisReport.toString());

            SISCommandSFLLibrary.getInstance(this).sendReport(sisReport);

            //set result, finish and close activity
            setResult(RESULT_OK, new Intent());
            // Closes any activity this one started with REQUEST_CODE_REPORT, then finishes itself.
            finishActivity(REQUEST_CODE_REPORT);
            finish();
        }
}
