/*
 * Narrows a TextView after normal measuring, so that multi-line text is only as wide as its widest
 * line.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A wrapped text takes only the width of its widest line, not the whole width it was offered.
 */
public class WrapContentTextView extends AppCompatTextView {

    public WrapContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        // A single line already gets a width that fits its text, so only two or more lines are
        // checked.
        if (Utils.isNull(layout) || layout.getLineCount() < 2) {
            return;
        }

        float maxWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            maxWidth = Math.max(maxWidth, layout.getLineWidth(i));
        }
        // Adds the compound padding back: lines of 180 and 150.3 px with 8 px on each side give
        // 196, which is used only if narrower.
        int width = (int) Math.ceil(maxWidth) + getCompoundPaddingLeft() + getCompoundPaddingRight();
        if (width < getMeasuredWidth()) {
            setMeasuredDimension(width, getMeasuredHeight());
        }
    }
}
