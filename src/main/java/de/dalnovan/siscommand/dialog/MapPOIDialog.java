/*
 * Shows one map item as a dialog: title, optional category subtitle, description, an image
 * slideshow with page indicators, and a read-more button that opens the item's link. The
 * constructor only stores the item, host activity and category; createInstance inflates the
 * layout, fills the view fields from the item and returns the builder for the caller to show. The
 * read-more click hands the normalized url to the host activity, which must be a MainActivity.
 */
package de.dalnovan.siscommand.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.siscommand.adapter.SlideShowAdapter;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.sisframework.data.SISImage;
import de.dalnovan.sisframework.data.SISUri;
import de.dalnovan.sisframework.sfl.mapping.data.SISCategory;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.List;

/**
 * Wraps a map item's data as a dialog.
 */

public class MapPOIDialog {

    public static final String TAG = "MapPOIDialog";
    private static final String DATA_MAP_ITEM = "DATA_MAP_ITEM";

    private SISMapItem mSISMapItem;
    Activity activity;
    TextView titleTextView;
    private TextView subtitletext;
    private TextView mDescriptionView;
    private RelativeLayout galleryLayout;
    private ViewPager mImagesView;
    private TextView mUrlView;
    /**
     * Holds the link after normalization in createInstance; stays empty when the item has no uri,
     * and the click listener reads it later.
     */
    String url = "";
    SISCategory category = null;
    private LinearLayout slideInicatorLayout;
    TextView readMoreText;

    private CardView readmoreButton;


    /**
     * Constructor.
     *
     * @param activity   required, the activity that hosts the dialog
     * @param mSISMapItem required, the map location item to be displayed
     * @param category   optional, the category shown as subtitle
     */
    public MapPOIDialog(Activity activity, SISMapItem mSISMapItem, SISCategory category) {

        this.mSISMapItem = mSISMapItem;
        this.activity = activity;
        // A null category leaves the field at its default null, which later hides the subtitle.
        if (category != null)
            this.category = category;
    }


    /**
     * Creates the dialog instance
     *
     * @return the dialog builder
     */
    public AlertDialog.Builder createInstance() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_poi_view, null);

        builder.setCancelable(true);

        builder.setView(view);

        galleryLayout = (RelativeLayout) view.findViewById(R.id.gallery_view);
        mImagesView = (ViewPager) view.findViewById(R.id.viewpager);
        slideInicatorLayout = view.findViewById(R.id.indicator_view);
        titleTextView = (TextView) view.findViewById(R.id.texttitle);
        subtitletext = (TextView) view.findViewById(R.id.textSubtitle);

        mDescriptionView = (TextView) view.findViewById(R.id.bodytext);


        readmoreButton = view.findViewById(R.id.readmoreButton);
        readMoreText = view.findViewById(R.id.readMoreText);

        // A missing title is made invisible, so its row keeps its space, whereas a missing
        // category below uses GONE and collapses the subtitle row.
        if (mSISMapItem.getTitle() != null)
            titleTextView.setText(SISTextUtils.getText(mSISMapItem.getTitle()));
        else
            titleTextView.setVisibility(View.INVISIBLE);

        if (category != null)
            subtitletext.setText(SISTextUtils.getText(category.getName()));
        else
            subtitletext.setVisibility(View.GONE);

        final String finaldes = SISTextUtils.getText(mSISMapItem.getDescription());

        // Descriptions under 20 words, and empty or null ones, get the content body resized to
        // full width and wrapped height; longer ones keep the size set in the layout.
        if(finaldes != null && !finaldes.equals("")){
            if(UtilsHelpers.countWordds(finaldes)<20) {
                final LinearLayout bodytextAndImages = (LinearLayout) view.findViewById(R.id.contentBody);
                final LinearLayout.LayoutParams bodyParmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                bodytextAndImages.setLayoutParams(bodyParmas);
            }
            mDescriptionView.setText(SISTextUtils.getText(mSISMapItem.getDescription()));
        } else {
            final LinearLayout bodytextAndImages = (LinearLayout) view.findViewById(R.id.contentBody);
            final LinearLayout.LayoutParams bodyParmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bodytextAndImages.setLayoutParams(bodyParmas);
        }

        final List<SISImage> images = mSISMapItem.getImages();

        // The gallery appears only when there is at least one image; the adapter gets the image
        // sources and captions as two string lists built from the same image list.
        if (images != null && images.size() != 0) {
            galleryLayout.setVisibility(View.VISIBLE);
            mImagesView.setVisibility(View.VISIBLE);
            SlideShowAdapter adapter = new SlideShowAdapter(activity, SlideShowAdapter.getImagesAsString(images), SlideShowAdapter.getImagesCaptionAsString(images), true);

            mImagesView.setAdapter(adapter);

            // One indicator view is inflated per image, and the first is marked selected to match
            // the pager's starting page; with a single image no indicators are added and the row
            // is hidden.
            if (images.size() > 1) {
                slideInicatorLayout.setVisibility(View.VISIBLE);


                for (int i = 0; i < images.size(); i++) {
                    View slideIndicatorView = inflater.inflate(R.layout.dialog_map_slide_indicator, slideInicatorLayout, false);
                    slideInicatorLayout.addView(slideIndicatorView);
                }
                slideInicatorLayout.getChildAt(0).setBackgroundResource(R.drawable.slide_indicator_selected);

            } else {
                slideInicatorLayout.setVisibility(View.GONE);

            }

            mImagesView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // On each page change every indicator except the selected one is reset, then
                    // the one at the new position is highlighted; with three images and position
                    // 2, indicators 0 and 1 are reset and 2 is marked.
                    for (int i = 0; i < slideInicatorLayout.getChildCount(); i++) {
                        if (i != position)
                            slideInicatorLayout.getChildAt(i).setBackgroundResource(R.drawable.slide_indicator);
                    }

                    slideInicatorLayout.getChildAt(position).setBackgroundResource(R.drawable.slide_indicator_selected);

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        } else {
            galleryLayout.setVisibility(View.GONE);

        }

        final SISUri uri = mSISMapItem.getUri();

        if (uri != null) {
            url = uri.getUrl();
            if (!url.startsWith("http"))
                url = "http://" + url;
        }


        // Without a uri the read-more button is hidden but keeps its space.
        if (uri == null) {
            readmoreButton.setVisibility(View.INVISIBLE);

        } else {
            // The button label is replaced only when the uri has a name; otherwise the text set in
            // the layout remains.
            String name = SISTextUtils.getText(mSISMapItem.getUri().getName());
            if (name != null)
                readMoreText.setText(name);

            // The click casts the host activity to MainActivity, so a click throws
            // ClassCastException under any other host.
            readmoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uri != null) {
                        ((MainActivity) activity).onViewURLRequested(url);
                    }
                }
            });

        }


        return builder;
    }
}
