/*
 * Gives the whole app one SQLiteOpenHelper built on the application context. On the first open,
 * onCreate builds the tabs and notes tables and inserts the default tab. Callers take the database
 * from getOperationDatabase and may close it with closeOperationDatabase.
 */
package valnovex.mynotes.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import valnovex.mynotes.database.DbSchema.NoteTable;
import valnovex.mynotes.database.DbSchema.TabTable;
import valnovex.mynotes.utils.Utils;

/**
 * Opens the one database file, made with one tab, the default current tab.
 */
public class DbSchemaHelper extends SQLiteOpenHelper {
    private static DbSchemaHelper mDbSchemaHelper;

    public static DbSchemaHelper get(Context context) {
        if (Utils.isNull(mDbSchemaHelper)) {
            mDbSchemaHelper = new DbSchemaHelper(context.getApplicationContext());
        }
        return mDbSchemaHelper;
    }

    private DbSchemaHelper(Context context) {
        super(context, DbSchema.DB_NAME, null, DbSchema.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns listed without a type, such as the titles, have no type affinity in SQLite, so
        // values are kept as they are written.
        db.execSQL("create table " + TabTable.NAME + "(" + TabTable.ID + " integer primary key autoincrement, "
                + TabTable.TITLE + ", " + TabTable.DELETED + " integer, " + TabTable.TIMESTAMP + " integer)");
        db.execSQL("create table " + NoteTable.NAME + "(" + NoteTable.ID + " integer primary key autoincrement, "
                + NoteTable.TAB_ID + " integer, " + NoteTable.TITLE + ", " + NoteTable.BODY + ", "
                + NoteTable.NOTE_TYPE + ", " + NoteTable.EDIT_MODE + ", " + NoteTable.ITEMS + ", "
                + NoteTable.ATTACHMENTS + ", " + NoteTable.COLOR + " integer, " + NoteTable.FONT_COLOR + " integer, "
                + NoteTable.FONT_COLOR_TITLE + " integer, " + NoteTable.FONT_SIZE + " integer, " + NoteTable.PIN + " integer, "
                + NoteTable.DELETED + " integer, " + NoteTable.REMINDER_ENABLED + " integer, " + NoteTable.REMINDER_DATE + " integer, "
                + NoteTable.CREATED_TIMESTAMP + " integer, " + NoteTable.TIMESTAMP + " integer)");

        ContentValues tab = new ContentValues();
        // The id is set explicitly so that the row matches DbSchema.DEFAULT_TAB_ID; later
        // autoincrement ids start after it, at 2.
        tab.put(TabTable.ID, DbSchema.DEFAULT_TAB_ID);
        tab.put(TabTable.TITLE, "Notes");
        tab.put(TabTable.DELETED, DbSchema.NOT_DELETED);
        tab.put(TabTable.TIMESTAMP, 0L);
        db.insert(TabTable.NAME, null, tab);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getOperationDatabase() {
        // SQLiteOpenHelper opens the file, running onCreate on first use, and keeps the connection
        // until it is closed.
        return getWritableDatabase();
    }

    /**
     * Closes the open file, so that it can be read or replaced whole; the next operation opens it again.
     */
    public void closeOperationDatabase() {
        close();
    }
}
