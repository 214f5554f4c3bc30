/*
 * Loads an attachment image by file name and shows it in an ImageView. The image is loaded either
 * at full size or scaled to a target width, and a loading panel is toggled around the load.
 * onPreExecute shows the panel and clears the view's tag, doInBackground builds the bitmap, and
 * onPostExecute hides the panel, sets the image, adjusts TouchImageView zoom, tags the view with
 * the file name and then fires the callback. Context, view and panel are held weakly, and each
 * step skips whatever has already been released. Attachments that fail to decode fall back to a
 * file icon.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.sanselan.util.Debug;

public class AssyncBitmapLoadAndShowTask extends AsyncTaskBase<Void, Void, Bitmap> {
    private static final String TAG = "AssyncBitmapLoadTask";
    public static final int IMAGE_ATTACHMENT_SIZE_IN_DP = 48;
    private WeakReference<Context> mWeakContext;
    private WeakReference<ImageView> mWeakImageView;
    private WeakReference<ViewGroup> mWeakLoadingPanel;
    private String mPhotoFileName;
    private OnTaskFinished mCallback;
    /**
     * Zero means load the original image; any other value is the target width for images that are
     * not portrait.
     */
    private int mScale;

    /**
     * Target width for portrait images; zero means portrait images also use mScale.
     */
    private int mScalePortrait;

    private ScaleTypes mScaleType;

    protected Context getContext() {
        return mWeakContext.get();
    }

    protected ImageView getImageView() {
        return mWeakImageView.get();
    }

    protected ViewGroup getLoadingPanel() {
        return mWeakLoadingPanel.get();
    }

    public interface OnTaskFinished {
        void onCompleted();
    }

    public enum ScaleTypes {
        WIDTH,
        HEIGHT;
    }

    /**
     * A nonzero scale is copied to the portrait width too, so both orientations share one target;
     * with zero, mScalePortrait keeps its default of 0.
     */
    public AssyncBitmapLoadAndShowTask(String photoFileName, ImageView imageView, ScaleTypes scaleType, int scale, Context context, ViewGroup loadingPanel, OnTaskFinished callback) {
        mPhotoFileName = photoFileName;
        mScaleType = scaleType;
        if (scale != 0) {
            mScale = scale;
            mScalePortrait = scale;
        } else {
            mScale = scale;
        }
        mCallback = callback;
        mWeakContext = new WeakReference(context);
        mWeakImageView = new WeakReference(imageView);
        mWeakLoadingPanel = new WeakReference(loadingPanel);
    }

    public AssyncBitmapLoadAndShowTask(String photoFileName, ImageView imageView, ScaleTypes scaleType, int scale, int scalePortrait, Context context, ViewGroup loadingPanel, OnTaskFinished callback) {
        mPhotoFileName = photoFileName;
        mScaleType = scaleType;
        mScale = scale;
        mScalePortrait = scalePortrait;
        mCallback = callback;
        mWeakContext = new WeakReference(context);
        mWeakImageView = new WeakReference(imageView);
        mWeakLoadingPanel = new WeakReference(loadingPanel);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (Utils.isNull(mPhotoFileName)) {
            return null;
        }
        Bitmap bitmap = null;
        if (mScale == 0) { // загрузка оригинального изображения
            bitmap = getBitmapOriginal(mPhotoFileName);
        } else {
            // в зависимости от того куда клали аттачи - показываем/загружаем в таком формате
            ImageView imageView = getImageView();
            // A TouchImageView always gets the original bitmap, because its size is handled by
            // zooming in onPostExecute. The check is exact class equality, so a subclass is scaled
            // here instead.
            if (!Utils.isNull(imageView) && imageView.getClass().equals(TouchImageView.class))
                bitmap = getBitmapOriginal(mPhotoFileName);
            else
                // загрузка изображения для показа в списке и в полном размере
                bitmap = getBitmapScaleToFitSize(mPhotoFileName, mScale, mScalePortrait);
        }
        return bitmap;
    }

    private Bitmap getBitmapOriginal(String photoFileName) {
        Bitmap bitmap = null;

        try {
            // Any exception is logged and yields null, which callers treat as nothing to show.
            bitmap = loadBitmapOrFileIcon( photoFileName, getContext() );
        } catch (Exception e) {
            Log.e(TAG,"getBitmapOriginal: " + e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));
        }

        return bitmap;
    }

    private Bitmap loadBitmapOrFileIcon(String attachmentFileName, Context context) throws IOException {
        if (Utils.isNull(context)) {
            return null;
        }
        // When the attachment can't be decoded as a bitmap, the file's icon is shown instead.
        Bitmap bitmap = BitmapUtils.loadBitmap( attachmentFileName, BitmapUtils.BitmapSourceTypes.ATTACHMENTS_DIRECTORY,  context);
        if (Utils.isNull(bitmap)) {
            bitmap = PackageUtils.loadFileIcon( attachmentFileName, context );
        }

        return bitmap;
    }

    private Bitmap getBitmapScaleToFitSize(String photoFileName, int scale, int scalePortrait)
    {
        if( mScaleType == ScaleTypes.WIDTH )
            return getBitmapScaleToFitWidth(photoFileName, scale, scalePortrait);
        else
            // пока не используется - сделано для общности сделанного
            return getBitmapScaleToFitWidth(photoFileName, scale, scalePortrait);
    }

    /**
     * @param scaleWidthPortrait использовать для изображений с ориентацией "portrait"
     */
    private Bitmap getBitmapScaleToFitWidth(String photoFileName, int scale, int scaleWidthPortrait) {
        Bitmap bmp = getBitmapOriginal(photoFileName);
        if( Utils.isNull( bmp ) )
            return null;

        float ratio;
        // Only strictly taller images count as portrait, so square ones use scale. For example,
        // 1000x2000 with scaleWidthPortrait 300 gives ratio 0.3 and 300x600, while 800x400 with
        // scale 200 gives ratio 0.25 and 200x100.
        if( bmp.getHeight() > bmp.getWidth() && scaleWidthPortrait != 0) {
            ratio = (float) scaleWidthPortrait / bmp.getWidth();
            return Bitmap.createScaledBitmap(bmp, scaleWidthPortrait, (int) (bmp.getHeight() * ratio), true);
        } else {
            ratio = (float) scale / bmp.getWidth();
            return Bitmap.createScaledBitmap(bmp, scale, (int) (bmp.getHeight() * ratio), true);
        }
    }

    @SuppressWarnings("unused")
    private Bitmap getBitmapScaleToFitHeight(String photoFileName, int scale, int scaleHeightPortrait) {
        Bitmap bmp = getBitmapOriginal(photoFileName);
        if( Utils.isNull( bmp ) )
            return null;

        float ratio;
        // Mirror of the width version with height fixed: 400x800 with scaleHeightPortrait 200
        // gives ratio 0.25 and 100x200.
        if( bmp.getHeight() > bmp.getWidth() && scaleHeightPortrait != 0) {
            ratio = (float) scaleHeightPortrait / bmp.getHeight();
            return Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * ratio), scaleHeightPortrait, true);
        } else {
            ratio = (float) scale / bmp.getHeight();
            return Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * ratio), scale, true);
        }
    }

    @Override
    protected void onPreExecute() {
        ViewGroup loadingPanel = getLoadingPanel();
        if( !Utils.isNull( loadingPanel ) ) {
            // The panel is shown only when there is a file to load; with no name, doInBackground
            // returns null at once.
            loadingPanel.setVisibility( !Utils.isNull( mPhotoFileName ) ? View.VISIBLE : View.GONE);
        }

        ImageView imageView = getImageView();
        if( !Utils.isNull( imageView ) ) {
            // The tag is cleared so that a view tagged with the file name always means this load
            // has finished.
            imageView.setTag(null);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ViewGroup loadingPanel = getLoadingPanel();
        if( !Utils.isNull( loadingPanel ) ) {
            loadingPanel.setVisibility(View.GONE);
        }

        ImageView imageView = getImageView();
        if( Utils.isNull( imageView ) )
            return;

        imageView.setImageBitmap( bitmap );

        // попробуем скадировать еще раз для граничных размеров
        if( imageView.getClass().equals( TouchImageView.class ) && !Utils.isNull( bitmap ) ) {
            // The factor is mScale over the displayed bitmap's side. For example, mScale 1080 and
            // width 540 gives 2.0, which becomes both the minimum and current zoom so the image
            // fills the target. A factor of 1 or less, including the mScale 0 case, resets zoom to
            // 1.
            float maxScaleFactor = 0;
            if( mScaleType == ScaleTypes.WIDTH ) {
                maxScaleFactor = (float)mScale / (float)bitmap.getWidth();
            }
            else {
                maxScaleFactor = (float)mScale / (float)bitmap.getHeight();
            }
            if( maxScaleFactor > 1 ) {
                ((TouchImageView)imageView).setMinZoom( maxScaleFactor );
                ((TouchImageView)imageView).setZoom( maxScaleFactor );
            }
            else {
                ((TouchImageView)imageView).setMinZoom( 1 );
                ((TouchImageView)imageView).setZoom( 1 );
            }
        }

        // Set only after the bitmap is shown, marking which file this view now displays.
        imageView.setTag(mPhotoFileName);

        // The callback fires after the view is fully updated, and is skipped if the view was
        // released.
        if( !Utils.isNull( mCallback ) )
            mCallback.onCompleted();
    }
}
