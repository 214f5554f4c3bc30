/*
 * Drives the note editor, InputNoteActivity, under Robolectric. It covers checklist editing and
 * sorting, undo and redo, read-only mode, pinning, saving new notes, the overflow menu,
 * timestamps, filter highlighting, tips and switching between text and list. open saves a note and
 * starts the editor on it, and clicks idle the main looper so posted work finishes. stored pauses
 * and resumes the editor so it saves, then reloads the note from the database. Rows are compared
 * as strings like "b c|*a", where | separates rows and * marks a done row; rows builds them from
 * the stored note and shownRows from the screen.
 */
package valnovex.mynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
    /**
     * Replaced by open and by tests that build the editor themselves; view and the other helpers
     * use whichever was set last.
     */
    private ActivityController<InputNoteActivity> mController;

    /** A note titled "T"; rows given as "a" (not done) or "*a" (done) make it a checklist. */
    private Note open(String body, String... rows) {
        Note note = new Note(null, DbSchema.DEFAULT_TAB_ID);
        note.setTitle("T");
        note.setBody(body);
        for (String row : rows) {
            // Any row makes the note a list; with no rows it stays a text note.
            note.setNoteType(Note.NoteTypes.LIST);
            // replace removes every "*" in the row, so "*a" becomes the done row "a".
            note.getNoteItems().add(new NoteItem(row.replace("*", ""), row.startsWith("*") ? DbSchema.DONE : DbSchema.NOT_DONE));
        }
        // Saved before its id is read for the intent, since the note was built with a null id.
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
        // The popup content is either the list itself or a container whose first child is the
        // list.
        ListView list = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by id rather than position, so the tests do not depend on menu
            // order.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    private View row(int position) {
        RecyclerView list = view(R.id.note_body_list_view);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
        // positions must be on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private EditText rowEdit(int position) {
        return row(position).findViewById(R.id.list_item_edit_text);
    }

    /** The stored note, saved on leaving the screen (pause). */
    private Note stored(Note note) {
        mController.pause().resume();
        idle();
        return NoteDbHelper.get(mContext).getNoteById(note.getID());
    }

    private static String rows(Note note) {
        StringBuilder sb = new StringBuilder();
        for (NoteItem item : note.getNoteItems()) {
            // For rows "a" not done and "b c" done this builds "a|*b c".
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

        // Inserting a newline after the first character of "ab" splits that row into "a" and "b",
        // pushing c and d down.
        rowEdit(0).getText().insert(1, "\n");
        idle();
        assertEquals("a|b|c|d", shownRows());

        rowEdit(2).setSelection(0);
        // Backspace at the start of "c" joins it onto the row above with a space, giving "b c";
        // row 2 is then "d", and deleting it leaves a|b c.
        rowEdit(2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        idle();
        row(2).findViewById(R.id.list_item_delete_button).performClick();
        idle();
        assertEquals("a|b c", rows(stored(note)));

        menu(R.id.menu_sort_desc_item);
        // The descending sort is saved at once, without a pause, so the database already holds the
        // new order.
        assertEquals("b c|a", rows(NoteDbHelper.get(mContext).getNoteById(note.getID())));
        menu(R.id.menu_sort_item);
        assertEquals("a|b c", shownRows());

        // Checking a row moves it below the rows not done and strikes its text through.
        row(0).findViewById(R.id.list_item_check_item).performClick();
        idle();
        assertEquals("b c|*a", shownRows());
        assertEquals("b c|*a", rows(stored(note)));
        assertTrue((rowEdit(1).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void undoRedoOfBodyAndChecklist() {
        Note note = open("one");
        EditText body = view(R.id.note_body_edit_text);
        // The appended text is one undo step: undo restores "one", redo brings back " two", and
        // the redone text is what gets saved.
        body.getText().append(" two");
        click(R.id.undo_button);
        assertEquals("one", body.getText().toString());
        click(R.id.redo_button);
        assertEquals("one two", stored(note).getBody());

        note = open("", "a", "*b");
        // Typing in a checklist row is undone and redone the same way, and the done row keeps its
        // state throughout.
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
        // Both links, one with a scheme and one starting with www, become URLSpans in the
        // read-only text view.
        String body = "see https://example.com/pancakes and www.example.org";
        Note note = open(body);
        // The mode change is stored immediately, without a pause.
        click(R.id.change_edit_mode_button);
        assertEquals(Note.NoteEditModes.READONLY, NoteDbHelper.get(mContext).getNoteById(note.getID()).getNoteEditMode());
        assertEquals(View.GONE, view(R.id.note_body_edit_text).getVisibility());
        TextView bodyView = view(R.id.note_body_text_view);
        assertEquals(body, bodyView.getText().toString());
        assertEquals(2, ((Spanned) bodyView.getText()).getSpans(0, body.length(), URLSpan.class).length);

        menu(R.id.menu_editable_mode_item);
        assertEquals(Note.NoteEditModes.EDITABLE, NoteDbHelper.get(mContext).getNoteById(note.getID()).getNoteEditMode());
        assertEquals(View.VISIBLE, view(R.id.note_body_edit_text).getVisibility());

        // Pinning is stored at once and swaps the button's icon; a second click unpins.
        click(R.id.pin_button);
        assertEquals(DbSchema.PINNED, NoteDbHelper.get(mContext).getNoteById(note.getID()).getPin());
        assertEquals(R.drawable.ic_pin, shadowOf(((ImageButton) view(R.id.pin_button)).getDrawable()).getCreatedFromResId());
        click(R.id.pin_button);
        assertEquals(DbSchema.UNPINNED, NoteDbHelper.get(mContext).getNoteById(note.getID()).getPin());
    }

    @Test
    public void newTextNoteSavedOnOkAndOnPause() {
        mController = Robolectric.buildActivity(InputNoteActivity.class,
                InputNoteActivity.newIntent(Note.NEW_NOTE_ID, DbSchema.DEFAULT_TAB_ID, mContext)).setup();
        idle();
        // An untouched new note is not stored when the editor pauses.
        mController.pause().resume();
        assertTrue("an empty new note is not stored", NoteDbHelper.get(mContext).getNotes(DbSchema.DEFAULT_TAB_ID).isEmpty());
        assertEquals(mContext.getString(R.string.add_note), ((TextView) view(R.id.title_text_view)).getText().toString());
        ((EditText) view(R.id.note_title_edit_text)).setText("Links");
        EditText body = view(R.id.note_body_edit_text);
        body.setText("see https://example.com now");
        // Links are marked in the editable body as soon as the text is set.
        assertEquals(1, body.getText().getSpans(0, body.length(), URLSpan.class).length);
        click(R.id.ok_button);
        // OK saves the note and finishes the editor.
        assertTrue(mController.get().isFinishing());
        Note saved = NoteDbHelper.get(mContext).getNotes(DbSchema.DEFAULT_TAB_ID).get(0);
        assertEquals("Links", saved.getTitle());
        assertEquals("see https://example.com now", saved.getBody());

        // A null id and tab open a new note; the pause alone stores the titled note, giving two.
        mController = Robolectric.buildActivity(InputNoteActivity.class,
                InputNoteActivity.newIntent(null, null, mContext)).setup();
        ((EditText) view(R.id.note_title_edit_text)).setText("Paused");
        mController.pause();
        assertEquals(2, NoteDbHelper.get(mContext).getNotes(DbSchema.DEFAULT_TAB_ID).size());
    }

    @Test
    public void openSavedNoteByIdOrNewForMissingId() {
        open("body");
        assertEquals(mContext.getString(R.string.change_note), ((TextView) view(R.id.title_text_view)).getText().toString());
        assertEquals("T", ((EditText) view(R.id.note_title_edit_text)).getText().toString());
        assertEquals("body", ((EditText) view(R.id.note_body_edit_text)).getText().toString());

        // An id with no stored note opens the editor as a new, empty note.
        mController = Robolectric.buildActivity(InputNoteActivity.class,
                InputNoteActivity.newIntent(999L, DbSchema.DEFAULT_TAB_ID, mContext)).setup();
        assertEquals(mContext.getString(R.string.add_note), ((TextView) view(R.id.title_text_view)).getText().toString());
        assertEquals("", ((EditText) view(R.id.note_body_edit_text)).getText().toString());
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void menuClearShareTabReminderShortcutDelete() {
        Note note = open("body");
        menu(R.id.menu_share_item);
        // Sharing starts a chooser whose EXTRA_INTENT carries the note's title as subject and its
        // body as text.
        Intent shared = shadowOf(mController.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("body", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("T", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        menu(R.id.menu_change_tab_item);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        menu(R.id.menu_reminder_item);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero; confirming the date enables the reminder, and the
        // screen shows the next run as the stored note formats it.
        picker.updateDate(2030, 0, 2);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        Note stored = NoteDbHelper.get(mContext).getNoteById(note.getID());
        assertEquals(DbSchema.ENABLED, stored.getReminderEnabled());
        assertEquals(stored.getReminderNextRunDateShortFormattedLocale(mContext),
                ((TextView) view(R.id.reminder_timestamp_text_view)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.reminder_timestamp_frame).getVisibility());

        menu(R.id.menu_create_shortcut_item);
        // Exactly one pinned shortcut is created.
        assertEquals(1, mContext.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());

        menu(R.id.menu_clear_content_item);
        confirm();
        // Clearing empties the stored body once the dialog is confirmed.
        assertEquals("", NoteDbHelper.get(mContext).getNoteById(note.getID()).getBody());

        menu(R.id.menu_delete_item);
        confirm();
        // Deleting marks the note DELETED rather than removing its row, and it closes the editor.
        assertEquals(DbSchema.DELETED, NoteDbHelper.get(mContext).getNoteById(note.getID()).getDeleted());
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void timeStampsFilterHighlightAndTipsOnce() {
        // With filter text "OD", the body "body" gets one highlight span starting at index 1,
        // where "od" matches regardless of case.
        mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("note_filter_text", "OD").apply();
        Note note = open("body");
        assertEquals(note.getTimeStampShortFormattedLocale(mContext), ((TextView) view(R.id.timestamp_text_view)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.created_timestamp_frame).getVisibility());
        EditText body = view(R.id.note_body_edit_text);
        BackgroundColorSpan[] spans = body.getText().getSpans(0, body.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, body.getText().getSpanStart(spans[0]));

        // The tips appear in sequence: the first open shows the mode tip, a resume the edit-mode
        // tip, and opening another note the OK tip.
        assertEquals(mContext.getString(R.string.tutorial_change_mode), shownTip());
        mController.pause().resume();
        idle();
        assertEquals(mContext.getString(R.string.tutorial_change_edit_mode), shownTip());
        open("again");
        assertEquals(mContext.getString(R.string.tutorial_note_ok), shownTip());
    }

    private String shownTip() {
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getText().toString();
    }

    @Test
    public void textListButtonConvertsBothWays() {
        // Switching to a list splits the body at newlines into rows, and switching back joins the
        // rows with newlines; each switch is stored on pause.
        Note note = open("one\ntwo");
        assertEquals("one\ntwo", ((EditText) view(R.id.note_body_edit_text)).getText().toString());
        click(R.id.change_mode_button);
        assertEquals("one|two", shownRows());
        assertEquals(Note.NoteTypes.LIST, stored(note).getNoteType());
        click(R.id.change_mode_button);
        assertEquals("one\ntwo", stored(note).getBody());
        // Read straight from the database, since stored has just saved the text type.
        assertEquals(Note.NoteTypes.TEXT, NoteDbHelper.get(mContext).getNoteById(note.getID()).getNoteType());
    }
}
