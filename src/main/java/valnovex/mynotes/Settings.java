/*
 * Keeps every user setting in one private SharedPreferences file behind a single shared instance.
 * Getters return a fixed default when a key has never been written, and setters save with apply,
 * which commits asynchronously. The list of widget-to-note links is stored as one JSON string
 * through Gson.
 */
package valnovex.mynotes;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.model.NoteWidget;
import valnovex.mynotes.utils.Utils;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class Settings {
    /**
     * All keys live in this one preference file; renaming a key makes its stored value
     * unreachable, so the default comes back.
     */
    private static final String PREFERENCES_NAME = "settings";
    private static final String CURRENT_NOTE_TAB_ID = "current_note_tab_id";
    private static final String NOTE_WIDGETS = "note_widgets";
    private static final String RUN_EDITOR_FROM_WIDGET = "run_editor_from_widget";
    private static final String NOTE_DONE_BOTTOM = "note_done_bottom";
    private static final String SHOW_REMINDER_TIMESTAMP = "show_reminder_timestamp";
    private static final String SHOW_CREATED_TIMESTAMP = "show_created_timestamp";
    private static final String SHOW_TIMESTAMP = "show_timestamp";
    private static final String NOTE_SHOW_ATTACHMENTS = "note_show_attachments";
    private static final String NOTE_FILTER_TEXT = "note_filter_text";
    private static final String NOTE_FONT_SIZE_DEFAULT = "note_font_size_default";
    private static final String NOTE_FONT_COLOR_DEFAULT = "note_font_color_default";
    private static final String NOTE_BACKGROUND_COLOR_DEFAULT = "note_background_color_default";
    private static final String GOOGLE_DRIVE_ENABLE = "google_drive_enable";
    private static final String GOOGLE_DRIVE_SYNC_ATTACHMENTS = "google_drive_sync_attachments";
    private static final String GOOGLE_DRIVE_SYNC_MANUALLY = "google_drive_sync_manually";
    private static final String GOOGLE_DRIVE_LAST_UPLOAD_TIMESTAMP = "google_drive_last_upload_timestamp";
    private static final String GOOGLE_DRIVE_LAST_DOWNLOAD_TIMESTAMP = "google_drive_last_download_timestamp";

    /**
     * Public so that NoteHelper.getFontSize can fall back to it; it is also the default returned
     * by getNoteFontSizeDefault.
     */
    public static final int NOTE_FONT_SIZE = 16;
    /**
     * Not stored: getAttachmentTitleFontSize always returns this 12.
     */
    private static final int ATTACHMENT_TITLE_FONT_SIZE = 12;

    private static Settings mSettings;
    private final SharedPreferences mPreferences;

    /**
     * Built once on the application context, so the shared instance holds no activity, even the
     * one that first asked for it.
     */
    public static Settings get(Context context) {
        if (Utils.isNull(mSettings)) {
            mSettings = new Settings(context.getApplicationContext());
        }
        return mSettings;
    }

    private Settings(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public Long getCurrentNoteTabId() {
        // With nothing stored, the current tab is DEFAULT_TAB_ID, the tab created with the
        // database.
        return mPreferences.getLong(CURRENT_NOTE_TAB_ID, DbSchema.DEFAULT_TAB_ID);
    }

    public List<NoteWidget> getNoteWidgets() {
        // A missing key gives "[]", so an unset list is an empty list. The anonymous TypeToken
        // subclass keeps the element type, which Gson needs to build NoteWidget objects instead of
        // maps.
        return new Gson().fromJson(mPreferences.getString(NOTE_WIDGETS, "[]"),
                new TypeToken<ArrayList<NoteWidget>>() {}.getType());
    }

    public void setNoteWidgets(List<NoteWidget> noteWidgets) {
        // The whole list is rewritten on every call, so callers pass the complete list, not just a
        // changed entry.
        mPreferences.edit().putString(NOTE_WIDGETS, new Gson().toJson(noteWidgets)).apply();
    }

    public boolean isRunEditorFromWidget() {
        return mPreferences.getBoolean(RUN_EDITOR_FROM_WIDGET, true);
    }

    public boolean isNoteDoneBottom() {
        // Most display and sync switches default to on; only manual sync defaults to off.
        return mPreferences.getBoolean(NOTE_DONE_BOTTOM, true);
    }

    public boolean isShowReminderTimeStamp() {
        return mPreferences.getBoolean(SHOW_REMINDER_TIMESTAMP, true);
    }

    public boolean isShowCreatedTimeStamp() {
        return mPreferences.getBoolean(SHOW_CREATED_TIMESTAMP, true);
    }

    public boolean isShowTimeStamp() {
        return mPreferences.getBoolean(SHOW_TIMESTAMP, true);
    }

    public boolean isNoteShowAttachments() {
        return mPreferences.getBoolean(NOTE_SHOW_ATTACHMENTS, true);
    }

    public void setNoteShowAttachments(boolean showAttachments) {
        mPreferences.edit().putBoolean(NOTE_SHOW_ATTACHMENTS, showAttachments).apply();
    }

    public String getNoteFilterText() {
        // null, not an empty string, means no filter has been saved.
        return mPreferences.getString(NOTE_FILTER_TEXT, null);
    }

    public int getAttachmentTitleFontSize() {
        return ATTACHMENT_TITLE_FONT_SIZE;
    }

    public Integer getNoteFontSizeDefault() {
        return mPreferences.getInt(NOTE_FONT_SIZE_DEFAULT, NOTE_FONT_SIZE);
    }

    public void setNoteFontSizeDefault(Integer fontSize) {
        // Must not be null, since putInt takes a primitive int.
        mPreferences.edit().putInt(NOTE_FONT_SIZE_DEFAULT, fontSize).apply();
    }

    public Integer getNoteFontColorDefault() {
        // 0 is returned when no colour has been chosen; the background colour below works the same
        // way.
        return mPreferences.getInt(NOTE_FONT_COLOR_DEFAULT, 0);
    }

    public void setNoteFontColorDefault(Integer fontColor) {
        mPreferences.edit().putInt(NOTE_FONT_COLOR_DEFAULT, fontColor).apply();
    }

    public Integer getNoteBackgroundColorDefault() {
        return mPreferences.getInt(NOTE_BACKGROUND_COLOR_DEFAULT, 0);
    }

    public void setNoteBackgroundColorDefault(Integer color) {
        mPreferences.edit().putInt(NOTE_BACKGROUND_COLOR_DEFAULT, color).apply();
    }

    public boolean isGoogleDriveEnable() {
        return mPreferences.getBoolean(GOOGLE_DRIVE_ENABLE, true);
    }

    public boolean isGoogleDriveSyncAttachments() {
        return mPreferences.getBoolean(GOOGLE_DRIVE_SYNC_ATTACHMENTS, true);
    }

    public boolean isGoogleDriveSyncManually() {
        return mPreferences.getBoolean(GOOGLE_DRIVE_SYNC_MANUALLY, false);
    }

    public long getGoogleDriveLastUploadTimeStamp() {
        // 0 is returned until the first upload is recorded; the download timestamp below works the
        // same way.
        return mPreferences.getLong(GOOGLE_DRIVE_LAST_UPLOAD_TIMESTAMP, 0L);
    }

    public void setGoogleDriveLastUploadTimeStamp(long timeStamp) {
        mPreferences.edit().putLong(GOOGLE_DRIVE_LAST_UPLOAD_TIMESTAMP, timeStamp).apply();
    }

    public long getGoogleDriveLastDownloadTimeStamp() {
        return mPreferences.getLong(GOOGLE_DRIVE_LAST_DOWNLOAD_TIMESTAMP, 0L);
    }

    public void setGoogleDriveLastDownloadTimeStamp(long timeStamp) {
        mPreferences.edit().putLong(GOOGLE_DRIVE_LAST_DOWNLOAD_TIMESTAMP, timeStamp).apply();
    }
}
