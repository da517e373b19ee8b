/*
 * Shows a row of image slides in a ViewPager and opens GalleryActivity on tap. Its static helpers
 * turn SISImage or SISReportImage lists into parallel string lists of images and captions, one
 * entry per image, so indexes line up. Each slide either loads its image by reference or decodes
 * Base64 text found after the first comma. Full mode sets each page to full width and removes the
 * image padding. The tap passes every image, every caption, the tapped position and the image type
 * to the gallery, adding a shared-element transition only when there is a single image.
 */
package de.dalnovan.siscommand.adapter;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.activities.GalleryActivity;
import de.dalnovan.siscommand.helpers.SISImageView;
import de.dalnovan.sisframework.data.SISImage;
import de.dalnovan.sisframework.sfl.command.data.SISReportImage;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.ArrayList;
import java.util.List;

public class SlideShowAdapter extends PagerAdapter {

    private static String TAG = "SlideShowAdapter";

    private ArrayList<String> mImages;
    private ArrayList<String> mCaptions;
    private LayoutInflater mInflater;
    private Activity activity;
    private boolean isFullMode = false;
    private boolean imageTypeNormal = true; //Whether images are loaded by reference rather than decoded from Base64

    public SlideShowAdapter(Activity activity, ArrayList<String> images,
                            ArrayList<String> captions, boolean imageTypeNormal) {
        this.activity = activity;
        this.mInflater = activity.getLayoutInflater();
        this.mImages = images;
        this.mCaptions = captions;
        this.imageTypeNormal = imageTypeNormal;
    }

    /**
     * Same as the four-argument constructor, then applies the full-mode flag before any page is
     * created.
     */
    public SlideShowAdapter(Activity activity, ArrayList<String> images,
                            ArrayList<String> captions, boolean isFullMode, boolean imageTypeNormal) {
        this(activity, images, captions, imageTypeNormal);
        setFullmode(isFullMode);
    }

    /**
     * Keeps the input order, so index i matches index i of getImagesCaptionAsString for the same
     * list.
     */
    public static ArrayList<String> getImagesAsString(List<SISImage> images) {
        ArrayList<String> strImage = new ArrayList<>();
        for (SISImage image : images) {
            strImage.add(image.getImage());
        }
        return strImage;
    }

    /**
     * Collects the encoded image text of each report image, so lists built here go with
     * imageTypeNormal false.
     */
    public static ArrayList<String> getReportImagesAsString(List<SISReportImage> images) {
        ArrayList<String> strImage = new ArrayList<>();
        for (SISReportImage i : images) {
            strImage.add(i.getEncodedImage());
        }
        return strImage;
    }

    public void setFullmode(Boolean isFullmode) {
        this.isFullMode = isFullmode;
    }

    @Override
    public float getPageWidth(int position) {
        // In full mode each page takes the whole pager width; otherwise the base PagerAdapter
        // width applies.
        if (isFullMode) {
            return 1.f;
        }
        return super.getPageWidth(position);
    }

    public static ArrayList<String> getImagesCaptionAsString(List<SISImage> images) {

        ArrayList<String> strCaption = new ArrayList<>();

        for (SISImage image : images) {
            // A null caption becomes "", so the caption list always has exactly one entry per
            // image.
            if (SISTextUtils.getText(image.getCaption()) != null) {
                strCaption.add(SISTextUtils.getText(image.getCaption()));
            } else {
                strCaption.add("");
            }
        }
        return strCaption;
    }

    public static ArrayList<String> getReportImagesCaptionAsString(List<SISReportImage> images) {
        ArrayList<String> strCaption = new ArrayList<>();

        for (SISReportImage image : images) {
            // Same null-to-"" rule as for SISImage captions, keeping both lists the same length.
            if (image.getCaption() != null) {
                strCaption.add(image.getCaption());
            } else {
                strCaption.add("");
            }
        }
        return strCaption;
    }

    /**
     * Creates the listed elements that are presented
     *
     * @param container the layout
     * @param position  ths actual position
     * @return view that holds the image
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        RelativeLayout itemView = (RelativeLayout) mInflater.inflate(R.layout.slide_item_message_fragment, container, false);

        final SISImageView imageView = (SISImageView) itemView.findViewById(R.id.imageview);

        if (isFullMode) {
            // Without the layout's padding the image fills the whole page in full mode.
            imageView.setPadding(0, 0, 0, 0);
        }

        if (!mImages.isEmpty()) {
            String image = mImages.get(position);
            Log.d(TAG, "Image: " + image);
            // CENTER_CROP fills the slide and crops whatever overflows.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setTag(image);

            if (!imageTypeNormal) {
                int index = image.indexOf(",");
                // With no comma, index is -1 and substring(0) decodes the whole string; otherwise
                // only the text after the first comma is decoded.
                String model = image.substring(index + 1);
                byte[] byteImage = Base64.decode(model, Base64.DEFAULT);

                imageView.setImageBitmap(BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length));

            } else {
                imageView.assignImage(image);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GalleryActivity receives the tapped index as "location", both full lists as
                    // "images" and "image_captions", and the load mode as "image_type".
                    Intent intent = new Intent(activity, GalleryActivity.class);
                    intent.putExtra("location", position);
                    intent.putStringArrayListExtra("images", mImages);
                    intent.putStringArrayListExtra("image_captions", mCaptions);
                    intent.putExtra("image_type", imageTypeNormal);
                    // Check if we're running on Android 5.0 or higher
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, imageView, "image");   //Options for animation
                        // The shared-element transition named "image" is used only for a single
                        // image. With several images, and on systems older than Android 5.0, the
                        // gallery starts without it.
                        if (mImages.size() > 1) {
                            activity.startActivity(intent);
                        } else {
                            activity.startActivity(intent, options.toBundle());
                        }
                    } else {
                        // Swap without transition
                        activity.startActivity(intent);
                    }
                }
            });
        }

        container.addView(itemView);
        return itemView;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches its view only by identity with the root view returned from
        // instantiateItem.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added for this page.
        container.removeView((View) object);
    }
}
