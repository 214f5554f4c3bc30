package valnovex.mynotes.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with a pinch or a double tap and pans while zoomed in.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM_IN = 4;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private float mMinZoom = 1;
    private float mZoom = 1;
    /**
     * Matrix scale of the whole image in view, and the current one.
     */
    private float mBaseScale = 1;
    private float mScale = 1;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomBy(mScale > mBaseScale ? 0 : 2, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScale > mBaseScale) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(mMatrix);
                }
                return true;
            }
        });
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    /**
     * Shows the image centred at this zoom (1 = its own pixels), smaller when it would not fit.
     */
    public void setZoom(float zoom) {
        mZoom = Math.max(zoom, mMinZoom);
        Drawable drawable = getDrawable();
        if (Utils.isNull(drawable) || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        mBaseScale = Math.min(mZoom, Math.min((float) getWidth() / width, (float) getHeight() / height));
        mScale = mBaseScale;
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate((getWidth() - width * mScale) / 2, (getHeight() - height * mScale) / 2);
        setImageMatrix(mMatrix);
    }

    /**
     * Zooms around the point; at or below the whole image it goes back to setZoom's view.
     */
    private void zoomBy(float factor, float x, float y) {
        factor = Math.min(factor, mBaseScale * MAX_ZOOM_IN / mScale);
        if (mScale * factor <= mBaseScale) {
            setZoom(mZoom);
            return;
        }
        mScale *= factor;
        mMatrix.postScale(factor, factor, x, y);
        setImageMatrix(mMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setZoom(mZoom);
    }

    /**
     * While zoomed in the image takes horizontal drags, so the pager does not turn the page.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return mScale > mBaseScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
