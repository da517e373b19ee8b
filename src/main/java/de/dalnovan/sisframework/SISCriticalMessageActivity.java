package de.dalnovan.sisframework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Full screen Activity that shows a critical message passed with the {@link #MESSAGE} extra.
 * <p/>
 * It cannot be left with the back button.
 */
public class SISCriticalMessageActivity extends Activity {
    /**
     * Key to get message alert to be shown to user
     */
    public static final String MESSAGE = "sis_critical_message";
    private TextView mTextView;

    /**
     * The views must exist before configureMessage sets the text, hence this order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        configureMessage();
    }

    /**
     * The layout is built in code, so no layout resource is needed. The text is centred in a red,
     * full-screen parent.
     */
    private void initViews() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        // show red screen for more impact of critical message
        relativeLayout.setBackgroundColor(Color.RED);
        mTextView = new TextView(this);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTypeface(null, Typeface.BOLD);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(mTextView, lp);
        setContentView(relativeLayout);
    }

    private void configureMessage() {
        Intent intent = getIntent();
        // A missing extra yields null, which TextView shows as empty text.
        mTextView.setText(intent.getStringExtra(MESSAGE));
    }

    @Override
    public void onBackPressed() {
        // don't call super, so that never can be finished from here
    }
}
