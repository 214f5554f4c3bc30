/*
 * Checks two rules of the note store under Robolectric. First, a tab's listing puts pinned notes
 * first and leaves out deleted ones. Second, saving a note again without changes keeps its
 * timestamp, so only real changes, such as a deletion, are picked for upload after a given time.
 * Writes go through NoteHelper.saveNote and reads go straight to NoteDbHelper.
 */
package valnovex.mynotes;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.model.Note;

/**
 * The rules of the note store that the start screen and the Drive sync rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteStoreTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Saves a new note (null ID) in the default tab. The tests then read its ID and timestamp off
     * the returned object, so they rely on saveNote filling those in.
     */
    private Note save(String title, Integer pin) {
        Note note = new Note(null, DbSchema.DEFAULT_TAB_ID);
        note.setTitle(title);
        note.setPin(pin);
        NoteHelper.saveNote(note, mContext, null);
        return note;
    }

    @Test
    public void listShowsPinnedFirstAndHidesDeleted() {
        save("plain", DbSchema.UNPINNED);
        save("pinned", DbSchema.PINNED);
        Note deleted = save("deleted", DbSchema.UNPINNED);
        deleted.setDeleted(DbSchema.DELETED);
        NoteHelper.saveNote(deleted, mContext, null);

        List<Note> notes = NoteDbHelper.get(mContext).getNotes(DbSchema.DEFAULT_TAB_ID);
        // Three notes are saved and one is then saved again as deleted, leaving two. The pinned
        // one comes first although it was saved second.
        assertEquals(2, notes.size());
        assertEquals("pinned", notes.get(0).getTitle());
    }

    @Test
    public void onlyChangesCountForUploading() throws Exception {
        Note note = save("first", DbSchema.UNPINNED);
        long saved = note.getTimeStamp();
        // The pause means any new timestamp would differ from the old one, so an unchanged
        // timestamp shows the resave changed nothing.
        Thread.sleep(5);
        // Resaves a copy read back from the database, so nothing differs from the stored row.
        NoteHelper.saveNote(NoteDbHelper.get(mContext).getNoteById(note.getID()), mContext, null);
        assertEquals(saved, (long) NoteDbHelper.get(mContext).getNoteById(note.getID()).getTimeStamp());
        // A note stamped exactly at saved is not returned, so the test treats the bound as
        // exclusive: only notes newer than saved are uploaded.
        assertEquals(0, NoteDbHelper.get(mContext).getNotesForUploading(saved).size());
        assertEquals(saved, NoteHelper.getMaxNotesTabsTimeStamp(mContext));

        Thread.sleep(5);
        note.setDeleted(DbSchema.DELETED);
        NoteHelper.saveNote(note, mContext, null);
        // Marking the note deleted is a real change: it gets a later timestamp and is picked for
        // upload.
        assertEquals(1, NoteDbHelper.get(mContext).getNotesForUploading(saved).size());
    }
}
