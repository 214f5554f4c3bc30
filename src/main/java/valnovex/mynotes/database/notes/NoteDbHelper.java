/*
 * Stores notes in the note table and reads them back as Note objects. Every read goes through
 * query, which sorts rows by PIN and then by newest time stamp, and turns each row into a Note
 * with getNote. List items and attachments are held as Gson JSON text, and enums are held by their
 * names. saveNote turns a note into column values with getContentValues, compares them with the
 * stored row to skip unchanged notes, then stamps the times and inserts or updates. One instance
 * is shared through get and dropped with clear, and the database is fetched from DbSchemaHelper on
 * every call rather than kept.
 */
package valnovex.mynotes.database.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.database.DbSchema.NoteTable;
import valnovex.mynotes.database.DbSchemaHelper;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteAttachment;
import valnovex.mynotes.model.NoteItem;
import valnovex.mynotes.utils.Utils;

/**
 * Reads and writes notes; rows and attachments are kept as JSON in their columns.
 */
public class NoteDbHelper {
    private static NoteDbHelper mNoteDbHelper;
    private final Context mContext;
    private final Gson mGson = new Gson();

    public static NoteDbHelper get(Context context) {
        if (Utils.isNull(mNoteDbHelper)) {
            // Only the application context is kept, so the shared helper holds no activity or
            // other short-lived context.
            mNoteDbHelper = new NoteDbHelper(context.getApplicationContext());
        }
        return mNoteDbHelper;
    }

    /**
     * Drops the helper, so that the next get works on the database file as it is now.
     */
    public static void clear() {
        mNoteDbHelper = null;
    }

    private NoteDbHelper(Context context) {
        mContext = context;
    }

    private SQLiteDatabase getDatabase() {
        // Fetched on every call, so this helper holds no database handle of its own.
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    public Note getNoteById(Long id) {
        // A null id returns null without querying; saveNote relies on this to treat a note without
        // an id as new.
        if (Utils.isNull(id)) {
            return null;
        }
        List<Note> notes = query(NoteTable.ID + " = ?", new String[]{String.valueOf(id)});
        // Only the first match is returned, and an empty result gives null.
        return notes.isEmpty() ? null : notes.get(0);
    }

    /**
     * The tab's notes that are not deleted, pinned ones first, then the last changed first.
     */
    public List<Note> getNotes(Long tabId) {
        return query(NoteTable.TAB_ID + " = ? and " + NoteTable.DELETED + " = ?",
                new String[]{String.valueOf(tabId), String.valueOf(DbSchema.NOT_DELETED)});
    }

    /**
     * Notes changed after the time stamp, deleted ones included.
     */
    public List<Note> getNotesForUploading(long timeStamp) {
        // The comparison is strictly greater: with timeStamp 1000, a note stamped 1000 is left out
        // and one stamped 1001 is returned.
        return query(NoteTable.TIMESTAMP + " > ?", new String[]{String.valueOf(timeStamp)});
    }

    /**
     * Inserts a new note or updates a stored one; a note whose content didn't change keeps its time stamp.
     */
    public void saveNote(Note note) {
        ContentValues values = getContentValues(note);
        Note stored = getNoteById(note.getID());
        // The comparison covers only the content columns from getContentValues, not the time
        // stamps, so saving an unchanged note writes nothing and doesn't move it up in the
        // time-stamp order.
        if (!Utils.isNull(stored) && values.equals(getContentValues(stored))) {
            return;
        }
        // Any change gets a new time stamp, which drives both the list order and
        // getNotesForUploading; the created time stamp is set only when the note has none yet.
        long now = System.currentTimeMillis();
        note.setTimeStamp(now);
        if (Utils.isNull(note.getCreatedTimeStamp())) {
            note.setCreatedTimeStamp(now);
        }
        values.put(NoteTable.TIMESTAMP, now);
        values.put(NoteTable.CREATED_TIMESTAMP, note.getCreatedTimeStamp());
        // A note not found by its id, including one with a null id, is inserted and takes the row
        // id the database returns; the id column is never written from values.
        if (Utils.isNull(stored)) {
            note.setID(getDatabase().insert(NoteTable.NAME, null, values));
        } else {
            getDatabase().update(NoteTable.NAME, values, NoteTable.ID + " = ?", new String[]{String.valueOf(note.getID())});
        }
    }

    /**
     * Maps a note to every stored column except the id and both time stamps. Enums go in by name
     * and the item and attachment lists as JSON, so getNote must read them back the same way. A
     * null reminder date is stored as NULL, otherwise as epoch milliseconds.
     */
    private ContentValues getContentValues(Note note) {
        ContentValues values = new ContentValues();
        values.put(NoteTable.TAB_ID, note.getTabID());
        values.put(NoteTable.TITLE, note.getTitle());
        values.put(NoteTable.BODY, note.getBody());
        values.put(NoteTable.NOTE_TYPE, note.getNoteType().name());
        values.put(NoteTable.EDIT_MODE, note.getNoteEditMode().name());
        values.put(NoteTable.ITEMS, mGson.toJson(note.getNoteItems()));
        values.put(NoteTable.ATTACHMENTS, mGson.toJson(note.getAttachments()));
        values.put(NoteTable.COLOR, note.getColor());
        values.put(NoteTable.FONT_COLOR, note.getFontColor());
        values.put(NoteTable.FONT_COLOR_TITLE, note.getFontColorTitle());
        values.put(NoteTable.FONT_SIZE, note.getFontSize());
        values.put(NoteTable.PIN, note.getPin());
        values.put(NoteTable.DELETED, note.getDeleted());
        values.put(NoteTable.REMINDER_ENABLED, note.getReminderEnabled());
        values.put(NoteTable.REMINDER_DATE, Utils.isNull(note.getReminderNextRunDate()) ? null : note.getReminderNextRunDate().getTime());
        return values;
    }

    private List<Note> query(String where, String[] args) {
        List<Note> notes = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(NoteTable.NAME, null, where, args, null, null,
                NoteTable.PIN + " desc, " + NoteTable.TIMESTAMP + " desc")) {
            while (cursor.moveToNext()) {
                notes.add(getNote(cursor));
            }
        }
        return notes;
    }

    private Note getNote(Cursor cursor) {
        Note note = new Note(getLong(cursor, NoteTable.ID), getLong(cursor, NoteTable.TAB_ID));
        note.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(NoteTable.TITLE)));
        note.setBody(cursor.getString(cursor.getColumnIndexOrThrow(NoteTable.BODY)));
        // valueOf throws IllegalArgumentException for a name that isn't a constant of the enum, so
        // stored names must match the constants that getContentValues wrote.
        note.setNoteType(Note.NoteTypes.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(NoteTable.NOTE_TYPE))));
        note.setNoteEditMode(Note.NoteEditModes.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(NoteTable.EDIT_MODE))));
        // The TypeToken gives Gson the generic element type, so the JSON array comes back as
        // NoteItem objects rather than generic maps.
        note.setNoteItems(mGson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(NoteTable.ITEMS)),
                new TypeToken<ArrayList<NoteItem>>() {}.getType()));
        note.setAttachments(mGson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(NoteTable.ATTACHMENTS)),
                new TypeToken<ArrayList<NoteAttachment>>() {}.getType()));
        note.setColor(getInt(cursor, NoteTable.COLOR));
        note.setFontColor(getInt(cursor, NoteTable.FONT_COLOR));
        note.setFontColorTitle(getInt(cursor, NoteTable.FONT_COLOR_TITLE));
        note.setFontSize(getInt(cursor, NoteTable.FONT_SIZE));
        note.setPin(getInt(cursor, NoteTable.PIN));
        note.setDeleted(getInt(cursor, NoteTable.DELETED));
        note.setReminderEnabled(getInt(cursor, NoteTable.REMINDER_ENABLED));
        Long reminderDate = getLong(cursor, NoteTable.REMINDER_DATE);
        note.setReminderNextRunDate(Utils.isNull(reminderDate) ? null : new Date(reminderDate));
        note.setCreatedTimeStamp(getLong(cursor, NoteTable.CREATED_TIMESTAMP));
        note.setTimeStamp(getLong(cursor, NoteTable.TIMESTAMP));
        return note;
    }

    /**
     * Cursor.getLong would give 0 for a NULL column, so NULL is checked first and returned as
     * null.
     */
    private static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * Same null check as getLong, so a NULL integer column stays null instead of 0.
     */
    private static Integer getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
