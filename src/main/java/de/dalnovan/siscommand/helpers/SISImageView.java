/*
 * Shows a remote image fetched by name through the SIS connection manager, with caller-chosen
 * placeholder resources for loading, error and no image. assignImage stores the name and starts
 * the fetch, and the listener decodes the returned file on the UI thread, optionally scaling it.
 * setResources should be called before assignImage, because the placeholders are applied when the
 * fetch starts.
 */
package de.dalnovan.siscommand.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import de.dalnovan.sisframework.OnFileStatusListener;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.gpl.connectionmanager.SISInputFile;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.SISBitmapUtils;

public class SISImageView extends AppCompatImageView {

    private String mImage;
    private int mResourceProgress;
    private int mResourceError;
    private int mResourceEmpty;

    int width=0;
    int height=0;
    private boolean resize=false;

    public SISImageView(Context context) {
        super(context);
    }

    public SISImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SISImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void assignImage(String image) {
        this.mImage = image;
        updateImage();
        resize=false;
    }

    public void assignImage(String image, int width, int height){
        this.mImage=image;
        this.resize=true;
        this.width=width;
        this.height=height;
        updateImage();
    }

    public String getImage() {
        return mImage;
    }

    /**
     * Resource IDs for the loading, failure and no-image placeholders.
     */
    public void setResources(int resourceProgress, int resourceError, int resourceEmpty) {
        mResourceProgress = resourceProgress;
        mResourceError = resourceError;
        mResourceEmpty = resourceEmpty;
    }

    /**
     * The progress placeholder stays until the file callback replaces it, or until a failed lookup
     * replaces it with the error placeholder. A null image shows the
     * empty placeholder right away.
     */
    private void updateImage() {
        if (mImage != null) {
            setImageResource(mResourceProgress);
            try{
                SISManager.GetSISConnectionManager().getFile(mImage, mOnFileStatusListener);
            }catch(NullPointerException e){
                SISLog.d(this.getClass().getSimpleName(),e);
                setImageResource(mResourceError);
            }
        } else
            setImageResource(mResourceEmpty);
    }

    /**
     * The view's context must be an Activity, since the result is handed to its UI thread. A
     * result whose name no longer equals mImage is dropped, so a late answer for an earlier image
     * cannot overwrite the current one.
     */
    private OnFileStatusListener mOnFileStatusListener = new OnFileStatusListener() {
        @Override
        public void onFileReady(final SISStatus status, final String uniqueName, final SISInputFile sisInputFile) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uniqueName.equals(mImage)) {
                        if (status == SISStatus.OK) {
                            Bitmap bitmap = SISBitmapUtils.getBitmap(sisInputFile);
                            if (bitmap != null){

                                // Only the three-argument assignImage sets resize along with the
                                // target width and height.
                                if(resize)
                                    bitmap=UtilsHelpers.resize(bitmap,width, height);

                                setImageBitmap(bitmap);
                            }else
                                setImageResource(mResourceError);
                        } else
                            setImageResource(mResourceError);
                    }
                }
            });
        }
    };

}
