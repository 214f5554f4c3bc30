package valnovex.mynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.mynotes.activity.InputNoteActivity;
import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteItem;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ActivityController<InputNoteActivity> mController;

    /** A note titled "T"; rows given as "a" (not done) or "*a" (done) make it a checklist. */
    private Note open(String body, String... rows) {
        Note note = new Note(null, DbSchema.DEFAULT_TAB_ID);
        note.setTitle("T");
        note.setBody(body);
        for (String row : rows) {
            note.setNoteType(Note.NoteTypes.LIST);
            note.getNoteItems().add(new NoteItem(row.replace("*", ""), row.startsWith("*") ? DbSchema.DONE : DbSchema.NOT_DONE));
        }
        NoteDbHelper.get(mContext).saveNote(note);
        mController = Robolectric.buildActivity(InputNoteActivity.class,
                InputNoteActivity.newIntent(note.getID(), note.getTabID(), mContext)).setup();
        idle();
        return note;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return mController.get().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Picks an item of the editor's menu. */
    private void menu(int itemId) {
        click(R.id.menu_button);
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    private View row(int position) {
        RecyclerView list = view(R.id.note_body_list_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private EditText rowEdit(int position) {
        return row(position).findViewById(R.id.list_item_edit_text);
    }

    /** The stored note, saved on leaving the screen (pause). */
    private Note stored(Note note) {
        mController.pause().resume();
        return NoteDbHelper.get(mContext).getNoteById(note.getID());
    }

    private static String rows(Note note) {
        StringBuilder sb = new StringBuilder();
        for (NoteItem item : note.getNoteItems()) {
            sb.append(sb.length() > 0 ? "|" : "").append(DbSchema.DONE.equals(item.getDone()) ? "*" : "").append(item.getTitle());
        }
        return sb.toString();
    }

    private String shownRows() {
        StringBuilder sb = new StringBuilder();
        RecyclerView list = view(R.id.note_body_list_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            sb.append(i > 0 ? "|" : "").append(((CheckBox) row(i).findViewById(R.id.list_item_check_item)).isChecked() ? "*" : "")
                    .append(rowEdit(i).getText());
        }
        return sb.toString();
    }

    @Test
    public void checklistEnterBackspaceDeleteDoneAndSort() {
        Note note = open("", "ab", "c", "d");

        rowEdit(0).getText().insert(1, "\n");
        idle();
        assertEquals("a|b|c|d", shownRows());

        rowEdit(2).setSelection(0);
        rowEdit(2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        idle();
        row(2).findViewById(R.id.list_item_delete_button).performClick();
        idle();
        assertEquals("a|b c", rows(stored(note)));

        menu(R.id.menu_sort_desc_item);
        assertEquals("b c|a", rows(NoteDbHelper.get(mContext).getNoteById(note.getID())));
        menu(R.id.menu_sort_item);
        assertEquals("a|b c", shownRows());

        row(0).findViewById(R.id.list_item_check_item).performClick();
        idle();
        assertEquals("b c|*a", rows(NoteDbHelper.get(mContext).getNoteById(note.getID())));
        assertEquals("b c|*a", shownRows());
        assertTrue((rowEdit(1).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void undoRedoOfBodyAndChecklist() {
        Note note = open("one");
        EditText body = view(R.id.note_body_edit_text);
        body.getText().append(" two");
        click(R.id.undo_button);
        assertEquals("one", body.getText().toString());
        click(R.id.redo_button);
        assertEquals("one two", stored(note).getBody());

        note = open("", "a", "*b");
        rowEdit(0).getText().append("x");
        idle();
        click(R.id.undo_button);
        assertEquals("a|*b", shownRows());
        click(R.id.redo_button);
        assertEquals("ax|*b", shownRows());
        assertEquals("ax|*b", rows(stored(note)));
    }

    @Test
    public void readonlyEditableAndPin() {
        Note note = open("body");
        click(R.id.change_edit_mode_button);
        assertEquals(Note.NoteEditModes.READONLY, NoteDbHelper.get(mContext).getNoteById(note.getID()).getNoteEditMode());
        assertEquals(View.GONE, view(R.id.note_body_edit_text).getVisibility());
        assertEquals("body", ((TextView) view(R.id.note_body_text_view)).getText().toString());

        menu(R.id.menu_editable_mode_item);
        assertEquals(Note.NoteEditModes.EDITABLE, NoteDbHelper.get(mContext).getNoteById(note.getID()).getNoteEditMode());
        assertEquals(View.VISIBLE, view(R.id.note_body_edit_text).getVisibility());

        click(R.id.pin_button);
        assertEquals(DbSchema.PINNED, NoteDbHelper.get(mContext).getNoteById(note.getID()).getPin());
        assertEquals(R.drawable.ic_pin, shadowOf(((ImageButton) view(R.id.pin_button)).getDrawable()).getCreatedFromResId());
        click(R.id.pin_button);
        assertEquals(DbSchema.UNPINNED, NoteDbHelper.get(mContext).getNoteById(note.getID()).getPin());
    }
}
