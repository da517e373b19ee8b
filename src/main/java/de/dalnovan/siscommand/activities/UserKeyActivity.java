/*
 * Collects a user key as two four-character uppercase slots and hands it back to the framework
 * request that opened this screen. onCreate reads the request id and type from the intent extras
 * and shows an error dialog straight away when the type marks a rejected key. Text watchers move
 * focus to the next slot as each one fills. The button checks both slots, joins them, returns the
 * key under the request id through SISManager, hides the main screen's loading layout and closes.
 * Back either just closes, for a key change, or runs the app's general back handling.
 */
package de.dalnovan.siscommand.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.sisframework.SISManager;

/**
 * Implements the user authentication by key activity
 */
public class UserKeyActivity extends AppCompatActivity {

    /**
     * Codes expected in the "requestType" extra; this class only tests for REQUEST_INVALID and
     * REQUEST_CHANGE, so any other value behaves like a creation request.
     */
    public static int REQUEST_CREATION = 0;
    public static int REQUEST_CHANGE = 1;
    public static int REQUEST_INVALID = 2;

    CardView authenticateMeButton;
    EditText[] editTexts = new EditText[2];
    /**
     * Serves both as the per-slot input limit and as the length a slot needs to count as complete,
     * so a full key is 2 × 4 = 8 characters.
     */
    int maxChar = 4;
    int requstID;
    int requestType;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);

        this.activity = this;

        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws; a missing int key reads as 0, which equals REQUEST_CREATION.
        this.requstID = getIntent().getExtras().getInt("requestId");
        this.requestType = getIntent().getExtras().getInt("requestType");

        if(this.requestType == REQUEST_INVALID) {
            UtilsHelpers.showErrorDialog(this, getString(R.string.dialog_error_user_key_invalid));
        }

        authenticateMeButton = findViewById(R.id.activateButton);
        editTexts[0] = findViewById(R.id.keySlot1);
        editTexts[1] = findViewById(R.id.keySlot2);


        //EditText filters for the EditTexts
        for (int i = 0; i < editTexts.length; i++) {
            // AllCaps upper-cases letters as they are typed and LengthFilter drops input past
            // maxChar, so a slot can never hold more than four characters.
            editTexts[i].setFilters(new InputFilter[]{
                    new InputFilter.AllCaps(),
                    new InputFilter.LengthFilter(maxChar)
            });
            editTexts[i].setFocusable(true);
            editTexts[i].setFocusableInTouchMode(true);
            final int index = i;
            editTexts[i].addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Once a slot reaches four characters, focus moves on: slot 0 hands it to slot
                    // 1, and slot 1 (the last) hands it to the button.
                    if (s.length() >= maxChar) {
                        if (index < editTexts.length - 1) {
                            editTexts[index + 1].requestFocus();
                        } else {
                            authenticateMeButton.requestFocus();
                        }
                    }
                }
            });
        }

        authenticateMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Editable editable1 = editTexts[0].getText();
                Editable editable2 = editTexts[1].getText();

                // Slots are checked in order, and only the first short one gets the error and the
                // focus. Because of the length filter, reaching the third branch means both slots
                // hold exactly four characters.
                if(editable1.length() < maxChar) {
                    UtilsHelpers.showErrorDialog(activity, getString(R.string.dialog_error_insufficient_key));
                    editTexts[0].requestFocus();
                } else if(editable2.length() < maxChar) {
                    UtilsHelpers.showErrorDialog(activity, getString(R.string.dialog_error_insufficient_key));
                    editTexts[1].requestFocus();
                } else if(editable1.length() == maxChar && editable2.length() == maxChar) {

                    // For example, "AB12" and "CD34" are returned as "AB12CD34" under the id of
                    // the request that opened this activity.
                    String key = editable1.toString() + editable2.toString();
                    SISManager.GetSISUserInputWrapper().returnResponse(requstID, key);

                    try {
                        // Any exception while hiding the loading layout is only printed, so
                        // finish() still runs after the key has been returned.
                        if(MainActivity.currentInstance != null) {
                            MainActivity mainInstance = (MainActivity) MainActivity.currentInstance;
                            mainInstance.hideLoadingLayout();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A change request can simply be dismissed; every other request type goes through the
        // shared back handling instead.
        if(this.requestType == REQUEST_CHANGE) {
            this.finish();
        } else {
            UtilsHelpers.doGeneralBack(this);
        }
    }
}
