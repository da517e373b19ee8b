/*
 * Pages through full-screen, zoomable images with optional captions in a ViewPager. Images and
 * captions are parallel lists indexed by page position. Each image is either loaded by reference
 * through assignImage or decoded from Base64 text found after its first comma. A caption's layout
 * is hidden when the caption is the literal text "null".
 */
package de.dalnovan.siscommand.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.helpers.TouchImageView;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter {

    private static String TAG = "GalleryPagerAdapter";

    private List<String> mImages;
    /**
     * Must have at least as many entries as mImages, since the page count comes from mImages
     * alone.
     */
    private List<String> mCaptions;
    private LayoutInflater inflater;
    Activity activity;
    private boolean imageTypeNormal;

    public GalleryPagerAdapter(Activity activity, List<String> images, List<String> captions,
                               boolean imageTypeNormal) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        this.mImages = images;
        this.mCaptions = captions;
        this.imageTypeNormal = imageTypeNormal;
    }


    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the inflated root view returned by instantiateItem, so that root must
        // be a LinearLayout for this cast and for destroyItem.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.item_gallery_fullscreen, container, false);


        TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.imageview);
        LinearLayout captionLayout = (LinearLayout) itemView.findViewById(R.id.captionLayout);

        if(!mImages.isEmpty()) {
            String image = mImages.get(position);
            String caption = mCaptions.get(position);
            Log.d(TAG, "caption: " + caption);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setTag(image);

            if(!imageTypeNormal) {
                // Everything after the first comma is decoded, so "prefix,payload" decodes
                // "payload". With no comma, indexOf returns -1 and substring(0) decodes the whole
                // string.
                int index = image.indexOf(",");
                String model = image.substring(index +1);
                byte[] byteImage = Base64.decode(model, Base64.DEFAULT);

                imageView.setImageBitmap(
                        BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length));
            } else {
                imageView.assignImage(image);
            }

            // Captions must be non-null strings; the text "null" marks a page without a caption,
            // and any other value, including "", shows the caption area.
            if(!caption.equals("null")) {
                captionLayout.setVisibility(View.VISIBLE);
                TextView textcaption = (TextView) itemView.findViewById(R.id.captionView);
                textcaption.setText(caption);
            } else {
                captionLayout.setVisibility(View.GONE);
            }
        }

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned for this position.
        container.removeView((LinearLayout) object);
    }

}
