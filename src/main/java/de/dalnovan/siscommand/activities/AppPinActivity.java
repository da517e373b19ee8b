/*
 * Collects a four-character PIN for the request named in the launching extras, hands it back
 * through SISManager's user input wrapper and then closes. Creation and change requests ask for
 * the PIN twice on the keyboard's next action, and store and return it only when both entries
 * match. Input requests return the PIN as soon as four characters are typed, without storing it.
 */
package de.dalnovan.siscommand.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.sisframework.SISManager;

public class AppPinActivity extends AppCompatActivity{
    Activity activity;
    TextView messagePinTextview;
    EditText editText;
    /**
     * Id the PIN is returned under, read from the "requestId" extra.
     */
    int requstID;

    /**
     * A PIN must be exactly this long in the creation and change flows.
     */
    final int maxLength = 4;

    /**
     * Codes compared with the "requestType" extra to choose the flow in onCreate.
     */
    public static int REQUEST_INPUT = 1;
    public static int REQUEST_CREATION = 0;
    public static int REQUEST_CHANGE = 2;
    int requestType;
    /**
     * Holds the first entry during creation or change. While it still equals its initial value,
     * the next valid entry is taken as the first one rather than as the confirmation.
     */
    String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        activity = this;
        requstID = getIntent().getExtras().getInt("requestId");
        requestType = getIntent().getExtras().getInt("requestType");
        messagePinTextview = findViewById(R.id.textviewPinMessage);
        editText = findViewById(R.id.keySlot1);
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            editText.setLetterSpacing(2f);
        }
        if (requestType == REQUEST_CREATION || requestType == REQUEST_CHANGE){
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        Editable text = editText.getText();
                        // Any length other than four is rejected, for example 3 or 5 characters,
                        // and the pending first entry is kept.
                        if(text.length()<maxLength || text.length()>maxLength){
                            UtilsHelpers.showErrorDialog(activity, getString(R.string.dialog_error_insufficient_text));
                        }
                        else {
                            if(password.equals("")){
                                password  = text.toString();
                                // Clearing the field means the confirmation is typed from scratch.
                                text.clear();
                                messagePinTextview.setText(R.string.dialog_error_confirm_text);
                            }
                            else{
                                if(password.equals(text.toString())){
                                    UtilsHelpers.storePin(activity, password);
                                    // The matching PIN is stored locally before it is returned, so
                                    // the caller receives only a confirmed value.
                                    SISManager.GetSISUserInputWrapper().returnResponse(requstID, password);
                                    finish();
                                    return true;
                                }
                                else{
                                    // On a mismatch both entries are discarded and the flow
                                    // restarts from the first entry.
                                    password = "";
                                    text.clear();
                                    messagePinTextview.setText(getString(R.string.activity_pin_please_create_a_pin_now));
                                    UtilsHelpers.showErrorDialog(activity, getString(R.string.dialog_error_mismatch_text));
                                }
                            }
                        }
                    }
                    // Returning false for every path except success lets the editor handle the
                    // action normally.
                    return false;
                }
            });
        }
        else if(requestType == REQUEST_INPUT){
            messagePinTextview.setText(R.string.activity_pin_please_enter);
            // No keyboard action is needed here, because completion is triggered by the text
            // length.
            editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
            findViewById(R.id.textviewPinTitle).setVisibility(View.INVISIBLE);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Fires on the change that makes the text four characters long, including a
                    // four-character paste. The PIN is returned and the screen closes without the
                    // length check dialog or local storage used by the other flows.
                    if (s.length() == 4) {
                        SISManager.GetSISUserInputWrapper().returnResponse(requstID, editText.getText().toString());
                        finish();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        editText.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // A change request simply closes. Other types go through the shared back handling.
        if(requestType == REQUEST_CHANGE){
            finish();
        }
        else {
            UtilsHelpers.doGeneralBack(this);
        }
    }
}
