/*
 * Shows the privacy statement in a padded TextView inside a ScrollView, both built in code without
 * a layout resource, so a long statement scrolls.
 */
package de.dalnovan.siscommand.activities;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.helpers.UtilsHelpers;

/**
 * Shows the privacy statement.
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_privacy_statement);

        TextView statement = new TextView(this);
        // 16 dp converted with the system display density, e.g. 32 px at density 2.0; the int cast
        // drops any fraction.
        int padding = (int) UtilsHelpers.dpToPx(16f);
        statement.setPadding(padding, padding, padding, padding);
        statement.setText(R.string.privacy_statement);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(statement);
        setContentView(scrollView);
    }
}
