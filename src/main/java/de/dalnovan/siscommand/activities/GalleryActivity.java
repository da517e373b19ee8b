/*
 * Shows a full-screen swipeable pager of images and captions passed in the launching intent,
 * starting at a given position. Each page selection writes the current position back as the
 * activity result under the same key that supplied the start position. The activity finishes
 * itself whenever it is paused.
 */
package de.dalnovan.siscommand.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.adapter.GalleryPagerAdapter;

import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared with callers. IMAGES_LOC is read as the start page and also written
     * back as the selected page.
     */
    public static final String IMAGES = "images";
    public static final String IMAGE_TYPE = "image_type";
    public static final String IMAGE_CAPTIONS = "image_captions";
    public static final String IMAGES_LOC = "location";
    public static final int SLIDE_SHOW_REQUEST = 0;
    private Activity activity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // With no position extra, the pager opens at the first image.
        int imagePos = getIntent().getIntExtra(IMAGES_LOC, 0);
        ArrayList<String> images = getIntent().getStringArrayListExtra(IMAGES);
        ArrayList<String> imageCaptions = getIntent().getStringArrayListExtra(IMAGE_CAPTIONS);
        // Defaults to true when absent and is passed to the adapter unchanged.
        boolean imageType = getIntent().getBooleanExtra(IMAGE_TYPE, true);

        GalleryPagerAdapter galleryPagerAdapter = new GalleryPagerAdapter(this,
                images, imageCaptions, imageType);
        setContentView(R.layout.activity_fullscreen_gallery);

        ViewPager vp = findViewById(R.id.pager);
        vp.setAdapter(galleryPagerAdapter);
        // The listener is attached after this call, so the starting position alone produces no
        // result. A result is set only after the user selects another page.
        vp.setCurrentItem(imagePos);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reuses the launching intent as the result, so every original extra goes back
                // along with the updated position.
                Intent result = activity.getIntent();
                result.putExtra(IMAGES_LOC, position);
                // An activity embedded in a parent reports its result through that parent.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, result);
                } else {
                    getParent().setResult(Activity.RESULT_OK, result);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen in any way ends it. The caller gets whatever result the last page
        // selection set.
        finish();
    }
}
