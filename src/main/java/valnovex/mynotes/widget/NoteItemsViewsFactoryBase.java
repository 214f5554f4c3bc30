/*
 * Supplies the rows of one widget's list. onDataSetChanged loads the note for this widget id and
 * turns it into NoteItem rows, and getViewAt builds each row with the note's colour and font size.
 * getCount and getViewAt read only that stored list, so the rows change only after a reload.
 */
package valnovex.mynotes.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import valnovex.mynotes.NoteHelper;
import valnovex.mynotes.R;
import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteItem;
import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.Utils;

/**
 * Rows of the widget's note: a checklist's items (done ones struck through) or a text note's body
 * as one row. Each row's fill-in intent carries its index, in the order of WidgetNoteHelper.getWidgetNote.
 */
public abstract class NoteItemsViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {

    private final Context mContext;
    private final int mAppWidgetId;
    private Note mNote;
    /**
     * Rows to show; the list is rebuilt on each reload and is empty when the widget has no note.
     */
    private List<NoteItem> mItems = new ArrayList<>();

    public NoteItemsViewsFactoryBase(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    protected abstract int getTextColorDefaultResId();

    @Override
    public void onCreate() {
        // Loads the rows at once so the first getCount call already sees them.
        onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        // Starts a fresh list so that rows of a previous note don't survive when the note is now
        // missing.
        mItems = new ArrayList<>();
        mNote = WidgetNoteHelper.getWidgetNote(mAppWidgetId, mContext);
        if (Utils.isNull(mNote)) {
            return;
        }
        // Any type other than LIST becomes one row holding the whole body, marked NOT_DONE so it
        // is never struck through. A list with null items gives no rows.
        if (!Note.NoteTypes.LIST.equals(mNote.getNoteType())) {
            mItems.add(new NoteItem(mNote.getBody(), DbSchema.NOT_DONE));
        } else if (!Utils.isNull(mNote.getNoteItems())) {
            mItems.addAll(mNote.getNoteItems());
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_note_item);
        NoteItem item = mItems.get(position);

        // A null title becomes empty text, as SpannableString needs a string.
        SpannableString text = new SpannableString(Utils.coalesce(item.getTitle(), StringUtils.EMPTY_STRING));
        if (DbSchema.DONE.equals(item.getDone())) {
            text.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        row.setTextViewText(R.id.note_item_text_view, text);
        // A null or 0 font color counts as unset, as in NotesAppWidgetBase.
        Integer color = mNote.getFontColor();
        row.setTextColor(R.id.note_item_text_view, Utils.isNull(color) || color == 0 ? ContextCompat.getColor(mContext, getTextColorDefaultResId()) : color);
        row.setTextViewTextSize(R.id.note_item_text_view, TypedValue.COMPLEX_UNIT_SP, NoteHelper.getFontSize(mNote));

        Intent fillInIntent = new Intent();
        // Lists copy items in order, so position is also the index into the note's own items. The
        // rest of the click intent comes from the list's template.
        fillInIntent.putExtra(NotesAppWidgetBase.SELECTED_NOTE_ITEM_INDEX, position);
        row.setOnClickFillInIntent(R.id.note_item_text_view, fillInIntent);
        return row;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the system use its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, and hasStableIds reports that they do not follow items across
        // changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDestroy() {
    }
}
