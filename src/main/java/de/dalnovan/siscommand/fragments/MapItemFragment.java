/*
 * Shows one map item handed in through the fragment arguments: its title, description, an image
 * slideshow and a "read more" card that opens the item's link in an external viewer. newInstance
 * serializes the item into the argument bundle, and onCreateView reads it back, fills the views
 * and sets up the pager and link card. updateToolbar copies the title into the host MainActivity's
 * action bar, both when the view is created and whenever the fragment's menu becomes visible
 * again. updateToolbar relies on mSISMapItem, which is only set once onCreateView has run.
 */
package de.dalnovan.siscommand.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.siscommand.adapter.SlideShowAdapter;
import de.dalnovan.sisframework.data.SISImage;
import de.dalnovan.sisframework.data.SISUri;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.List;
import java.util.Objects;

public class MapItemFragment extends BaseFragment {

    public static final String TAG = "MapItemFragment";
    /**
     * Bundle key under which newInstance stores the item and onCreateView reads it back.
     */
    private static final String DATA_MAP_ITEM = "DATA_MAP_ITEM";

    private ViewPager mImagesView;
    private TextView mDescriptionView;
    private TextView mUrlView;
    private SISMapItem mSISMapItem;
    private CardView readmoreButton;
    /**
     * Stays empty unless the item has a URI; the click handler reads the value built in
     * onCreateView.
     */
    String url = "";
    /**
     * Use this factory rather than the constructor, since onCreateView expects the item under
     * DATA_MAP_ITEM in the arguments.
     */
    public static MapItemFragment newInstance(SISMapItem mapItem) {
        MapItemFragment mapItemFragment = new MapItemFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_MAP_ITEM, mapItem);
        mapItemFragment.setArguments(args);
        return mapItemFragment;
    }

    TextView categoryTextView;
    TextView titleTextView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_poi_view, container, false);
        categoryTextView = (TextView) view.findViewById(R.id.textSubtitle);
        titleTextView = (TextView) view.findViewById(R.id.texttitle);
        mDescriptionView = (TextView) view.findViewById(R.id.bodytext);

        mImagesView = (ViewPager) view.findViewById(R.id.viewpager);
        readmoreButton = (CardView) view.findViewById(R.id.readmoreButton);

        // Requires arguments set by newInstance; without them getArguments() is null and view
        // creation fails.
        mSISMapItem = (SISMapItem) getArguments().getSerializable(DATA_MAP_ITEM);

        if (mSISMapItem.getTitle() != null) {
            titleTextView.setText(SISTextUtils.getText(mSISMapItem.getTitle()));
        }

        mSISMapItem.getCategoryId();

        if (mSISMapItem.getDescription() != null) {
            mDescriptionView.setText(SISTextUtils.getText(mSISMapItem.getDescription()));

        }
        List<SISImage> images = mSISMapItem.getImages();
        // A null or empty image list hides the pager entirely instead of showing an empty
        // slideshow.
        if (images == null || images.size() == 0) {
            mImagesView.setVisibility(View.GONE);
        } else {
            mImagesView.setVisibility(View.VISIBLE);
            // requireNonNull throws if the fragment is not attached to an activity at this point.
            SlideShowAdapter slideShowAdapter = new SlideShowAdapter(Objects.requireNonNull(getActivity()),
                    SlideShowAdapter.getImagesAsString(images),
                    SlideShowAdapter.getImagesCaptionAsString(images), true);
            mImagesView.setAdapter(slideShowAdapter);

        }
        final SISUri uri = mSISMapItem.getUri();
        if(uri != null){
            url = uri.getUrl();
               if (!url.startsWith("http"))
                   url = "http://" + url;
        }


        // Without a URI there is nothing to open, so the card is hidden and gets no click handler.
        if (uri == null) {
            readmoreButton.setVisibility(View.GONE);
        } else {
            readmoreButton.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    if (uri != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                }
            });
        }

        updateToolbar();

        return view;
    }

    @Override
    public void setMenuVisibility(boolean menuVisibile)
    {
        super.setMenuVisibility(menuVisibile);

        // Called when a pager switches pages; the activity check avoids updating the toolbar while
        // the fragment is detached.
        if (menuVisibile && getActivity() != null)
        {
            updateToolbar();
        }
    }

    /**
     * Assumes the host activity is a MainActivity; items without a title leave the action bar
     * unchanged.
     */
    public void updateToolbar()
    {
        if (mSISMapItem.getTitle() != null) {
            ((MainActivity) getActivity()).updateActionBar(true, SISTextUtils.getText(mSISMapItem.getTitle()));
        }
    }

}
