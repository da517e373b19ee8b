/*
 * Shows one stored report, chosen by the uid passed in the starting intent under "REPORT_UID". The
 * repository returns the report as LiveData. One observer fills in the title, the relative
 * creation time and the body, then either builds a slide show of the report's images in a
 * ViewPager or hides the pager. The views are looked up once in onCreate and reused on every
 * emission.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.viewpager.widget.ViewPager;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.adapter.SlideShowAdapter;
import de.dalnovan.siscommand.data.Repository;
import de.dalnovan.siscommand.data.database.ReportEntry;
import de.dalnovan.siscommand.utilities.InjectorUtils;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ReportDetailActivity extends AppCompatActivity {
    private static final String TAG = "ReportDetailActivity";

    private Repository mRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_report);
        ActionBar actionBar = getSupportActionBar();
        // requireNonNull makes a theme without an action bar fail here with a
        // NullPointerException, before the up arrow and the outbox title are set.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.messaging_outbox));

        // Extras must be present or this throws; the key is the one ReportListFragment.onItemClick
        // writes.
        String reportUid = Objects.requireNonNull(getIntent().getExtras()).getString("REPORT_UID");

        mRepository = InjectorUtils.provideRepository(this);
        LiveData<ReportEntry> reportEntry = mRepository.getReportEntry(reportUid);

        TextView tvTitle = findViewById(R.id.tv_report_title);
        TextView tvDate = findViewById(R.id.tv_report_date);
        TextView tvBody = findViewById(R.id.tv_report_body);
        ViewPager vpImages = findViewById(R.id.vp_report_images);

        // The observer is bound to this activity's lifecycle and runs again on each change to the
        // entry, so all views are rebound and a new pager adapter is built every time.
        reportEntry.observe(this, (entry) -> {
            tvTitle.setText(entry.getTitle());
            Date date = new Date(entry.getCreated());
            // getCreated() is treated as epoch milliseconds; a report stored five minutes ago
            // shows as a relative phrase like "5 minutes ago".
            tvDate.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
            tvBody.setText(entry.getBody());

            List images = entry.getImages();

            Log.d(TAG,"Images: " + images.isEmpty() + ", " + images.toString());
            // Without images the pager is set to GONE so it takes no layout space; an adapter from
            // an earlier emission stays attached but hidden.
            if(!images.isEmpty()){
                SlideShowAdapter adapter = new SlideShowAdapter(
                        this,
                        SlideShowAdapter.getReportImagesAsString(images),
                        SlideShowAdapter.getReportImagesCaptionAsString(images),
                        false);
                vpImages.setAdapter(adapter);
                vpImages.setVisibility(View.VISIBLE);

            }else{
                vpImages.setVisibility(View.GONE);
            }
        });
    }
}
