/*
 * Activates the SIS framework with a licence key. The key comes either from a "licence" extra or
 * from eight seven-character fields joined with hyphens. submitLicense switches the screen to a
 * loading view, builds the server configuration from bundled asset files and calls
 * SISManager.Initialize with one of two listeners, chosen by its qr flag. On OK both listeners
 * mark the app activated and finish with a true "result" extra. On failure the manual path shows
 * the input form again, while the qr path clears stored QR data and finishes with a false result.
 */
package de.dalnovan.siscommand.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;

import de.dalnovan.siscommand.Constants;
import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISManagerConfig;
import de.dalnovan.sisframework.SISServerConnectionConfig;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.Utils;

import java.io.IOException;

public class LicenceKeyActivity extends AppCompatActivity {

    private static final String TAG = "LicenceKeyActivity";
    TextView welcomeTextView, bodyTextView;
    CardView activateButton;
    /**
     * Assigned only in the manual entry branch of onCreate, when no licence extra is supplied.
     */
    AppCompatEditText[] editTexts;
    /**
     * Each key segment must be exactly this long. The length filter caps it, and the click handler
     * rejects shorter entries.
     */
    final int maxLength = 7;
    /**
     * The tap window starts when the activity object is constructed. A first tap within three
     * seconds of that therefore raises count to 2 instead of starting over at 1.
     */
    long startMillis = System.currentTimeMillis();
    int count = 1;
    RelativeLayout mainLayout;
    LinearLayout loadingScreen, inputLayout, progressLoadingLayout;
    ServiceConnection mServiceConnectionTester;
    private Activity context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence);
        context = this;

        welcomeTextView = (TextView) findViewById(R.id.licenceWelcomeText);
        welcomeTextView.setOnTouchListener(welcomeTouchListener);
        bodyTextView = (TextView) findViewById(R.id.licenceBodyText);
        inputLayout = (LinearLayout) findViewById(R.id.licence_input_layout);
        mainLayout = (RelativeLayout) findViewById(R.id.main_content);
        mainLayout.setVisibility(View.VISIBLE);
        progressLoadingLayout = (LinearLayout) findViewById(R.id.licence_loading_layout);
        loadingScreen = (LinearLayout) findViewById(R.id.loadingLayout);
        activateButton = findViewById(R.id.activateButton);

        Bundle extras = getIntent().getExtras();
        // A supplied key skips the form entirely and is submitted at once with qr set to true.
        if (extras != null && extras.containsKey("licence")) {
            String licenceKey = extras.getString("licence");
            submitLicense(licenceKey, true);
        } else {
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String licenceKey = "";
                    // Joins the segments with hyphens, so eight seven-character segments give a
                    // 63-character key. The first short segment takes focus and nothing is
                    // submitted.
                    for (int i = 0; i < editTexts.length; i++) {
                        if (editTexts[i].getText().length() < maxLength) {
                            editTexts[i].requestFocus();
                            return;
                        } else {
                            if (i < editTexts.length - 1) {
                                licenceKey += editTexts[i].getText() + "-";
                            } else {
                                licenceKey += editTexts[i].getText();
                            }
                        }
                    }
                    SISLog.d("LICENCE", "licence key entered");
                    // The key is stored before the initialization outcome is known.
                    UtilsHelpers.StoreLicenceKey(getApplicationContext(), licenceKey);
                    submitLicense(licenceKey, false);
                }
            });

            // The body text appears one second after the form is set up.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bodyTextView.setVisibility(View.VISIBLE);
                }
            }, 1000);
            // The click listener reads this array. It is filled before onCreate returns, so it is
            // set by the time any click is handled.
            editTexts = new AppCompatEditText[]{
                    (AppCompatEditText) findViewById(R.id.licenceSLot1),
                    (AppCompatEditText) findViewById(R.id.licenceSLot2),
                    (AppCompatEditText) findViewById(R.id.licenceSLot3),
                    (AppCompatEditText) findViewById(R.id.licenceSLot4),
                    (AppCompatEditText) findViewById(R.id.licenceSLot5),
                    (AppCompatEditText) findViewById(R.id.licenceSLot6),
                    (AppCompatEditText) findViewById(R.id.licenceSLot7),
                    (AppCompatEditText) findViewById(R.id.licenceSLot8)
            };

            for (int i = 0; i < editTexts.length; i++) {
                // AllCaps turns typed letters into upper case, and LengthFilter stops input at
                // seven characters.
                editTexts[i].setFilters(new InputFilter[]{new InputFilter.AllCaps(),
                        new InputFilter.LengthFilter(maxLength)});

                editTexts[i].setFocusable(true);
                editTexts[i].setFocusableInTouchMode(true);

                //automatically shift focus
                if (i != editTexts.length - 1) {
                    final int index = i;
                    editTexts[i].addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Reaching seven characters moves focus onward. For example, typing
                            // the seventh character in slot 1 focuses slot 2.
                            if (s.length() >= maxLength) {
                                if (index < editTexts.length - 1) {
                                    editTexts[index + 1].requestFocus();
                                } else {
                                    activateButton.requestFocus();
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
            }
        }
    }

    // Tapping the welcome text repeatedly within 3 seconds fills in preset licence keys
    View.OnTouchListener welcomeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                long currentTimeMillis = System.currentTimeMillis();
                // The window is measured from the first tap of a series, not from the previous
                // tap. Taps at 0, 1 and 2 seconds reach a count of 3. Taps at 0, 2 and 3.5 seconds
                // reset the count to 1 on the third tap.
                if (!((startMillis == 0) || (currentTimeMillis - startMillis) > 3000)) {
                    count++;
                } else {
                    startMillis = currentTimeMillis;
                    count = 1;
                }

                if (count == 3) {
                    editTexts[0].setText("KEYAAA1");
                    editTexts[1].setText("KEYAAA2");
                    editTexts[2].setText("KEYAAA3");
                    editTexts[3].setText("KEYAAA4");
                    editTexts[4].setText("KEYAAA5");
                    editTexts[5].setText("KEYAAA6");
                    editTexts[6].setText("KEYAAA7");
                    editTexts[7].setText("KEYAAA8");
                }
                // Continuing to the seventh tap in the same window replaces the first preset set
                // with the second.
                if (count == 7) {
                    editTexts[0].setText("KEYBBB1");
                    editTexts[1].setText("KEYBBB2");
                    editTexts[2].setText("KEYBBB3");
                    editTexts[3].setText("KEYBBB4");
                    editTexts[4].setText("KEYBBB5");
                    editTexts[5].setText("KEYBBB6");
                    editTexts[6].setText("KEYBBB7");
                    editTexts[7].setText("KEYBBB8");
                }
            }
            // Returning true consumes every touch on the welcome text.
            return true;
        }
    };

    /**
     * With qr set, the whole main content gives way to the full loading screen. Manual entry only
     * swaps the input form for the progress layout.
     */
    public void submitLicense(String licenceKey, boolean qr) {
        Log.d(TAG, "submitLicense: " + qr);
        if (qr) {
            inputLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.GONE);
            loadingScreen.setVisibility(View.VISIBLE);
        } else {
            inputLayout.setVisibility(View.GONE);
            progressLoadingLayout.setVisibility(View.VISIBLE);
        }


        String projectID = getString(R.string.sis_google_project_number);
        String initFileContent = null;
        try {
            // If any asset fails to open, the exception is printed and Initialize is never called,
            // so the loading view chosen above stays visible.
            initFileContent = Utils.streamToString(getAssets().open("sis_init/sis_initial_file.json"));
            byte[] trustStore = Utils.streamToByteArray(getAssets().open("sis_init/sis.bks"));
            byte[] sisStore = Utils.streamToByteArray(getAssets().open("sis_init/sis.truststore.bks"));

            SISServerConnectionConfig.Builder builder = new SISServerConnectionConfig.Builder();
            builder.certificates(sisStore, "TRUSTSTORE_PASSWORD", trustStore, "KEYSTORE_PASSWORD");
            builder.timeouts(60000, 60000);
            // Combines the initial file's contents, the licence key, the project number string
            // resource and the connection settings.
            SISManagerConfig config = new SISManagerConfig(initFileContent, licenceKey, projectID, builder.build());

            // Runs on every submission, before Initialize.
            SISManager.onApplicationCreate(getApplication());
            if (qr) {
                // The listener chosen here decides what happens on failure.
                SISManager.Initialize(config, initializationDoneListenerQR);
            } else {

                SISManager.Initialize(config, initializationDoneListener);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes with a true result only on SISStatus.OK. Any other status releases the sensor
     * manager and restores the form on the UI thread, so the user can correct the key and submit
     * again.
     */
    OnInitializationDoneListener initializationDoneListener = new OnInitializationDoneListener() {
        @Override
        public void onInitializationDone(SISStatus status) {
            if (status == SISStatus.OK) {
                Log.d(TAG, "onInitializationDone: returning result");
                UtilsHelpers.setActivated(context, true);
                Intent intent = new Intent();
                intent.putExtra("result", true);
                // The result is set before finishing so that it reaches the caller.
                setResult(RESULT_OK, intent);
                context.finish();
            } else {
                LicenceKeyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: status was not ok");
                        SISManager.GetSISSensorManager().release();
                        System.gc();
                        mServiceConnectionTester = null;
                        inputLayout.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLoadingLayout.setVisibility(View.GONE);
                        System.gc();
                    }
                });
            }
        }
    };

    /**
     * On failure, the sensor manager is released on the callback's own thread. The activated flag,
     * the QR data and the result are then handled on the UI thread.
     */
    OnInitializationDoneListener initializationDoneListenerQR = new OnInitializationDoneListener() {
        @Override
        public void onInitializationDone(SISStatus status) {
            Log.d(TAG, "onInitializationDone: " + status);
            if (status == SISStatus.OK) {
                Log.d(TAG, "onInitializationDone: returning result");
                UtilsHelpers.setActivated(context, true);
                Intent intent = new Intent();
                intent.putExtra("result", true);
                setResult(RESULT_OK, intent);
                context.finish();
            } else {
                Log.d(TAG, "run: status was not ok");
                SISManager.GetSISSensorManager().release();
                System.gc();
                mServiceConnectionTester = null;
                System.gc();
                LicenceKeyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilsHelpers.setActivated(context, false);
                        Constants.clearQRData(context);
                        Intent intent = new Intent();
                        intent.putExtra("result", false);
                        // Both outcomes use RESULT_OK, so callers must read the boolean "result"
                        // extra to tell success from failure.
                        setResult(RESULT_OK, intent);
                        context.finish();
                    }
                });
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back is routed to the shared handler, not the default one.
        UtilsHelpers.doGeneralBack(this);
    }
}
