/*
 * Holds the fixed names and values shared by the database code: the file name and version, the
 * integer flag values stored in the tables, the id of the default tab, and one nested class of
 * table and column names per table.
 */
package valnovex.mynotes.database;

/**
 * Names of the database, its tables and columns, and the values of its flags.
 */
public class DbSchema {
    public static final String DB_NAME = "mynotes.db";
    public static final int DB_VERSION = 1;

    /**
     * Flags are stored in integer columns; each pair uses 1 for the set state and 0 for the unset
     * one.
     */
    public static final Integer PINNED = 1;
    public static final Integer UNPINNED = 0;
    public static final Integer DONE = 1;
    public static final Integer NOT_DONE = 0;
    public static final Integer ENABLED = 1;
    public static final Integer DISABLED = 0;
    public static final Integer DELETED = 1;
    public static final Integer NOT_DELETED = 0;

    /**
     * Id of the tab inserted when the database is created, and the current tab when none has been
     * saved.
     */
    public static final Long DEFAULT_TAB_ID = 1L;

    public static final class TabTable {
        public static final String NAME = "tabs";
        /**
         * Both tables use _id as their autoincrement key column.
         */
        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String DELETED = "deleted";
        public static final String TIMESTAMP = "timestamp";
    }

    public static final class NoteTable {
        public static final String NAME = "notes";
        public static final String ID = "_id";
        public static final String TAB_ID = "tab_id";
        public static final String TITLE = "title";
        public static final String BODY = "body";
        public static final String NOTE_TYPE = "note_type";
        public static final String EDIT_MODE = "edit_mode";
        /**
         * A note's rows and attachments are kept in these two columns, which are created without a
         * declared type.
         */
        public static final String ITEMS = "items";
        public static final String ATTACHMENTS = "attachments";
        public static final String COLOR = "color";
        public static final String FONT_COLOR = "font_color";
        public static final String FONT_COLOR_TITLE = "font_color_title";
        public static final String FONT_SIZE = "font_size";
        public static final String PIN = "pin";
        public static final String DELETED = "deleted";
        public static final String REMINDER_ENABLED = "reminder_enabled";
        public static final String REMINDER_DATE = "reminder_date";
        public static final String CREATED_TIMESTAMP = "created_timestamp";
        public static final String TIMESTAMP = "timestamp";
    }
}
