/*
 * Fills the white widget's list using the shared row logic, with black as the text colour when the
 * note sets none.
 */
package valnovex.mynotes.widget;

import android.content.Context;
import android.content.Intent;

import valnovex.mynotes.R;

/**
 * Rows of the white widget.
 */
public class NoteItemsViewsFactoryWhite extends NoteItemsViewsFactoryBase {

    public NoteItemsViewsFactoryWhite(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getTextColorDefaultResId() {
        return R.color.md_black_1000;
    }
}
