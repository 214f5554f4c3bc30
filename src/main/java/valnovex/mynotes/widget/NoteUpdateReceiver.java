package valnovex.mynotes.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.mynotes.NoteHelper;
import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteItem;
import valnovex.mynotes.utils.Utils;

/**
 * A tap on a widget row: toggles the done state of that checklist item and saves the note, which
 * refreshes the widgets. The index counts rows as NoteItemsViewsFactoryBase shows them.
 */
public class NoteUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        int index = intent.getIntExtra(NotesAppWidgetBase.SELECTED_NOTE_ITEM_INDEX, -1);

        Note note = WidgetNoteHelper.getWidgetNote(appWidgetId, context);
        if (Utils.isNull(note) || !Note.NoteTypes.LIST.equals(note.getNoteType()) || Utils.isNull(note.getNoteItems())
                || index < 0 || index >= note.getNoteItems().size()) {
            return;
        }

        NoteItem item = note.getNoteItems().get(index);
        item.setDone(DbSchema.DONE.equals(item.getDone()) ? DbSchema.NOT_DONE : DbSchema.DONE);
        NoteHelper.saveNote(note, context, null);
    }
}
