/*
 * Links widget IDs to notes. The mapping is a list of NoteWidget entries stored through Settings;
 * the lookup and save methods read and rewrite it, and getAllWidgets joins it with the live IDs of
 * the three provider styles. getWidgetNote turns a widget ID into its Note through NoteDbHelper
 * for NotesAppWidgetBase, and getOpenNotePendingIntent and getUriDataWidget build the click target
 * and the per-widget data URI those views use.
 */
package valnovex.mynotes.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

import valnovex.mynotes.R;
import valnovex.mynotes.Settings;
import valnovex.mynotes.activity.InputNoteActivity;
import valnovex.mynotes.activity.StartScreenActivity;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteItem;
import valnovex.mynotes.model.NoteWidget;
import valnovex.mynotes.utils.Utils;

public class WidgetNoteHelper {

    /**
     * Lists every placed widget across the three styles, each with its stored note ID when one is
     * saved, sorted by widget ID; placed widgets with no stored entry still appear, without a note
     * ID.
     */
    public static List<NoteWidget> getAllWidgets(Context context) {

        int[] transparentWidgetIds = WidgetHelper.getWidgetIds(NotesAppWidgetTransparent.class, context);
        int[] blackWidgetIds = WidgetHelper.getWidgetIds(NotesAppWidgetBlack.class, context);
        int[] whiteWidgetIds = WidgetHelper.getWidgetIds(NotesAppWidgetWhite.class, context);

        int[] allWidgetIds = ArrayUtils.addAll(
                ArrayUtils.addAll(transparentWidgetIds,blackWidgetIds), whiteWidgetIds);

        // ArrayUtils.addAll yields null only when all three ID arrays are null.
        if (Utils.isNull(allWidgetIds)) {
            return null;
        }

        List<NoteWidget> rc = new ArrayList<>();

        List<NoteWidget> allTheWidgetList = Settings.get(context).getNoteWidgets();

        for (int widgetID : allWidgetIds) {
            NoteWidget placedWidget = new NoteWidget((long) widgetID);
            NoteWidget storedWidget = NoteWidget.getWidgetById(allTheWidgetList, placedWidget.getID());
            if (!Utils.isNull(storedWidget)) {
                placedWidget.setNoteID(storedWidget.getNoteID());
            }
            rc.add(placedWidget);
        }

        // Ascending by widget ID; a pair with a null entry or ID compares as 0, and the stable
        // sort leaves it in place.
        Collections.sort(rc, new Comparator<NoteWidget>() {
            @Override
            public int compare(NoteWidget w1, NoteWidget w2) {
                int rc = 0;
                if ( (!Utils.isNull(w1)) && (!Utils.isNull(w2)) && (!Utils.isNull(w1.getID())) && (!Utils.isNull(w2.getID())) ) {
                    rc = w1.getID().compareTo(w2.getID());
                }
                return rc;
            }
        });

        return rc;
    }

    /**
     * One line per widget as "ID title", e.g. widget 42 bound to note "Shopping" gives "42
     * Shopping"; a missing note uses the widget_empty string. A null list gives an empty result.
     */
    public static List<String> toStringList(List<NoteWidget> widgets, Context context){

        List<String> rc = new ArrayList<>();

        if (Utils.isNull(widgets)) {
            return rc;
        }

        for (NoteWidget noteWidget : widgets) {

            Note note = NoteDbHelper.get(context).getNoteById(noteWidget.getNoteID());

            String noteTitle = context.getString(R.string.widget_empty);
            if (!Utils.isNull(note)) {
                noteTitle = note.getTitle();
            }

            rc.add(String.format(Locale.getDefault(),"%d %s",
                    noteWidget.getID(),
                    noteTitle));
        }

        return rc;
    }

    /**
     * Returns the first stored entry whose ID equals widgetID, or null when none is found or
     * nothing is stored.
     */
    public static NoteWidget getWidgetById(Long widgetID, Context context) {

        List<NoteWidget> allTheWidgetList = Settings.get(context).getNoteWidgets();
        if (Utils.isNull(allTheWidgetList)) {
            return null;
        }

        for (NoteWidget noteWidget : allTheWidgetList) {
            if ((!Utils.isNull(noteWidget.getID())) && (noteWidget.getID().equals(widgetID))) {
                return noteWidget;
            }
        }

        return null;
    }

    /**
     * Removes the entry that NoteWidget.getWidgetByNoteId finds for the note and writes the list
     * back; with no match, Settings is left untouched.
     */
    public static void removeWidgetByNoteId(Long noteID, Context context) {

        List<NoteWidget> noteWidgetList = Settings.get(context).getNoteWidgets();
        NoteWidget noteWidget = NoteWidget.getWidgetByNoteId(noteWidgetList, noteID);

        if (!Utils.isNull(noteWidgetList) && !Utils.isNull(noteWidget)) {

            noteWidgetList.remove(noteWidget);

            Settings.get(context).setNoteWidgets(noteWidgetList);
        }
    }

    /**
     * Upsert by widget ID: the first stored entry with the same ID takes the new note ID,
     * otherwise the widget is appended, and the whole list is saved back.
     */
    public static void saveWidget(NoteWidget noteWidget, Context context) {

        List<NoteWidget> allTheWidgetList = Settings.get(context).getNoteWidgets();
        if (Utils.isNull(allTheWidgetList)) {
            allTheWidgetList = new ArrayList<>();
        }

        NoteWidget originalWidget = null;
        for (NoteWidget widget : allTheWidgetList) {

            if ((!Utils.isNull(widget.getID())) && (widget.getID().equals(noteWidget.getID()))) {
                originalWidget = widget;
                break;
            }
        }

        if (!Utils.isNull(originalWidget)) {
            originalWidget.setNoteID(noteWidget.getNoteID());
        } else {
            allTheWidgetList.add(noteWidget);
        }

        Settings.get(context).setNoteWidgets(allTheWidgetList);
    }

    /**
     * Null for a null context, an unmapped widget or a note not found in the database.
     */
    public static Note getWidgetNote(int appWidgetId, Context context) {

        if (Utils.isNull(context)) {
            return null;
        }

        NoteWidget noteWidget = WidgetNoteHelper.getWidgetById((long) appWidgetId, context);
        if (Utils.isNull(noteWidget)) {
            return null;
        }

        Note note = NoteDbHelper.get(context).getNoteById(noteWidget.getNoteID());
        if (!Utils.isNull(note)) {
            // Items keep their text order, and done items move to the bottom when that setting is
            // on.
            note.setNoteItems(NoteItem.sortList(note.getNoteItems(), NoteItem.TextSortOrder.NO_SORT, Settings.get(context).isNoteDoneBottom()));
        }

        return note;
    }

    /**
     * Opens the note in the editor or on the start screen, depending on the setting, or opens the
     * plain start screen when the note is null. New and clear-task flags start a fresh task.
     */
    public static PendingIntent getOpenNotePendingIntent(Note widgetNote, Uri uriDataWidget, Context context) {

    	Intent openNoteIntent = null;
        if (!Utils.isNull(widgetNote)) {
        	if (Settings.get(context).isRunEditorFromWidget()) {
                openNoteIntent = InputNoteActivity.newIntent(widgetNote.getID(), widgetNote.getTabID(), context);
            } else {
                openNoteIntent = StartScreenActivity.newIntent(widgetNote.getID(), context);
            }
        } else {
            openNoteIntent = StartScreenActivity.newIntent(context);
        }

        openNoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        openNoteIntent.setData(uriDataWidget);
        return PendingIntent.getActivity(
                context,
                0,
                openNoteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Uri getUriDataWidget(String widgetIdsKey, int appWidgetId) {
        return Uri.withAppendedPath(Uri.parse(widgetIdsKey + "://widget/id/"), String.valueOf(appWidgetId));
    }

}
