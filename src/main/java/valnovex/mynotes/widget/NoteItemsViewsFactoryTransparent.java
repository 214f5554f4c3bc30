/*
 * Fills the transparent widget's list using the shared row logic, with white as the text colour
 * when the note sets none.
 */
package valnovex.mynotes.widget;

import android.content.Context;
import android.content.Intent;

import valnovex.mynotes.R;

/**
 * Rows of the transparent widget.
 */
public class NoteItemsViewsFactoryTransparent extends NoteItemsViewsFactoryBase {

    public NoteItemsViewsFactoryTransparent(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getTextColorDefaultResId() {
        return R.color.md_white_1000;
    }
}
