/*
 * Reads tab rows from the tab table as NoteTab objects through one query method sorted by tab id.
 * getTabs gives the tabs not marked deleted, and getTabsForUploading gives those changed after a
 * time stamp. One instance is shared through get and dropped with clear.
 */
package valnovex.mynotes.database.tabs;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.database.DbSchema.TabTable;
import valnovex.mynotes.database.DbSchemaHelper;
import valnovex.mynotes.model.NoteTab;
import valnovex.mynotes.utils.Utils;

/**
 * Reads the tabs.
 */
public class NoteTabDbHelper {
    private static NoteTabDbHelper mNoteTabDbHelper;
    private final Context mContext;

    public static NoteTabDbHelper get(Context context) {
        if (Utils.isNull(mNoteTabDbHelper)) {
            // Only the application context is kept, so the shared instance holds no activity.
            mNoteTabDbHelper = new NoteTabDbHelper(context.getApplicationContext());
        }
        return mNoteTabDbHelper;
    }

    /**
     * Drops the helper, so that the next get works on the database file as it is now.
     */
    public static void clear() {
        mNoteTabDbHelper = null;
    }

    private NoteTabDbHelper(Context context) {
        mContext = context;
    }

    public List<NoteTab> getTabs() {
        // Sorted by ID ascending through query.
        return query(TabTable.DELETED + " = ?", new String[]{String.valueOf(DbSchema.NOT_DELETED)});
    }

    /**
     * Tabs changed after the time stamp, deleted ones included.
     */
    public List<NoteTab> getTabsForUploading(long timeStamp) {
        // The comparison is strictly later: with timeStamp 500, a tab stamped 500 is left out.
        return query(TabTable.TIMESTAMP + " > ?", new String[]{String.valueOf(timeStamp)});
    }

    private List<NoteTab> query(String where, String[] args) {
        List<NoteTab> tabs = new ArrayList<>();
        try (Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase()
                .query(TabTable.NAME, null, where, args, null, null, TabTable.ID)) {
            while (cursor.moveToNext()) {
                // Read straight with getLong, so a NULL time stamp becomes 0 here, unlike the
                // null-aware reads in NoteDbHelper.
                tabs.add(new NoteTab(cursor.getLong(cursor.getColumnIndexOrThrow(TabTable.ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(TabTable.TITLE)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(TabTable.TIMESTAMP))));
            }
        }
        return tabs;
    }
}
