/*
 * Pins a launcher shortcut that reopens one note in the editor, using the note's id both in the
 * shortcut id and in the editor intent.
 */
package valnovex.mynotes;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import valnovex.mynotes.activity.InputNoteActivity;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.Utils;

public class NoteShortcutHelper {

    /**
     * Asks the launcher to pin a shortcut that opens the note in the editor; a new note is saved
     * first so that it has an id.
     */
    public static void createNoteShortcut(Note note, Context context) {
        if (Utils.isNull(note.getID())) {
            NoteHelper.saveNote(note, context, null);
        }
        Intent intent = InputNoteActivity.newIntent(note.getID(), note.getTabID(), context);
        // Shortcut intents need an action, so ACTION_VIEW is set on the editor intent.
        intent.setAction(Intent.ACTION_VIEW);
        // The shortcut id is derived from the note id, so pinning the same note again reuses that
        // id; the label falls back to the app name for an untitled note.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "note_" + note.getID())
                .setShortLabel(StringUtils.coalesce(note.getTitle(), context.getString(R.string.app_name)))
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_widget))
                .setIntent(intent)
                .build();
        // false means the launcher cannot pin shortcuts, so the user is told with a toast instead.
        if (!ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)) {
            Toast.makeText(context, R.string.shortcut_not_supported, Toast.LENGTH_LONG).show();
        }
    }
}
