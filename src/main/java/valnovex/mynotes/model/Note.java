/*
 * Holds one note's content, look and state, and is Serializable so a whole note can be passed
 * along as one object. Its content lives in either mBody or mNoteItems, and convertBody2List and
 * convertList2Body move it between the two through NoteHelper while switching mNoteType to match.
 * The formatting methods turn the stored millisecond values into text with the device's date and
 * time formats. The static helpers fold a list of notes into one number, such as the newest time
 * stamp or the total attachment count.
 */
package valnovex.mynotes.model;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnovex.mynotes.NoteHelper;
import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.Utils;

/**
 * A note: a text or a checklist, with its look, flags, attachments and time stamps.
 */
public class Note implements Serializable {
    /**
     * Boxed Long, so compare ids with equals rather than ==.
     */
    public static final Long NEW_NOTE_ID = -1L;

    public enum NoteTypes {
        TEXT,
        LIST
    }

    public enum NoteEditModes {
        EDITABLE,
        READONLY
    }

    /**
     * Both ids come only from the constructor or the setters and may be null.
     */
    private Long mID;
    private Long mTabID;
    private String mTitle = StringUtils.EMPTY_STRING;
    private String mBody = StringUtils.EMPTY_STRING;
    private NoteTypes mNoteType = NoteTypes.TEXT;
    private NoteEditModes mNoteEditMode = NoteEditModes.EDITABLE;
    /**
     * The getters return these list objects themselves, not copies, so callers that add to
     * getAttachments() or getNoteItems() change this note directly; the setters also accept null.
     */
    private List<NoteItem> mNoteItems = new ArrayList<>();
    private List<NoteAttachment> mAttachments = new ArrayList<>();
    /**
     * Colours and font size start at 0 until set.
     */
    private Integer mColor = 0;
    private Integer mFontColor = 0;
    private Integer mFontColorTitle = 0;
    private Integer mFontSize = 0;
    /**
     * These flags are Integer codes from DbSchema rather than booleans, matching the stored
     * values.
     */
    private Integer mPin = DbSchema.UNPINNED;
    private Integer mDeleted = DbSchema.NOT_DELETED;
    private Integer mReminderEnabled = DbSchema.DISABLED;
    /**
     * The Date object itself is stored and returned, so changing it outside changes the note.
     */
    private Date mReminderNextRunDate;
    /**
     * Milliseconds since the epoch, as formatDateTime passes them to new Date; null means not set.
     */
    private Long mCreatedTimeStamp;
    private Long mTimeStamp;

    public Note(Long id, Long tabId) {
        mID = id;
        mTabID = tabId;
    }

    public Long getID() {
        return mID;
    }

    public void setID(Long id) {
        mID = id;
    }

    public Long getTabID() {
        return mTabID;
    }

    public void setTabID(Long tabID) {
        mTabID = tabID;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public NoteTypes getNoteType() {
        return mNoteType;
    }

    public void setNoteType(NoteTypes noteType) {
        mNoteType = noteType;
    }

    public NoteEditModes getNoteEditMode() {
        return mNoteEditMode;
    }

    public void setNoteEditMode(NoteEditModes noteEditMode) {
        mNoteEditMode = noteEditMode;
    }

    public List<NoteItem> getNoteItems() {
        return mNoteItems;
    }

    public void setNoteItems(List<NoteItem> noteItems) {
        mNoteItems = noteItems;
    }

    public List<NoteAttachment> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(List<NoteAttachment> attachments) {
        mAttachments = attachments;
    }

    public Integer getColor() {
        return mColor;
    }

    public void setColor(Integer color) {
        mColor = color;
    }

    public Integer getFontColor() {
        return mFontColor;
    }

    public void setFontColor(Integer fontColor) {
        mFontColor = fontColor;
    }

    public Integer getFontColorTitle() {
        return mFontColorTitle;
    }

    public void setFontColorTitle(Integer fontColorTitle) {
        mFontColorTitle = fontColorTitle;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public Integer getPin() {
        return mPin;
    }

    public void setPin(Integer pin) {
        mPin = pin;
    }

    public Integer getDeleted() {
        return mDeleted;
    }

    public void setDeleted(Integer deleted) {
        mDeleted = deleted;
    }

    public Integer getReminderEnabled() {
        return mReminderEnabled;
    }

    public void setReminderEnabled(Integer reminderEnabled) {
        mReminderEnabled = reminderEnabled;
    }

    public Date getReminderNextRunDate() {
        return mReminderNextRunDate;
    }

    public void setReminderNextRunDate(Date reminderNextRunDate) {
        mReminderNextRunDate = reminderNextRunDate;
    }

    public Long getCreatedTimeStamp() {
        return mCreatedTimeStamp;
    }

    public void setCreatedTimeStamp(Long createdTimeStamp) {
        mCreatedTimeStamp = createdTimeStamp;
    }

    public Long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        mTimeStamp = timeStamp;
    }

    /**
     * Yields an empty string while mTimeStamp is null.
     */
    public String getTimeStampShortFormattedLocale(Context context) {
        return formatDateTime(mTimeStamp, context);
    }

    public String getCreatedTimeStampShortFormattedLocale(Context context) {
        return formatDateTime(mCreatedTimeStamp, context);
    }

    /**
     * The reminder's date alone; empty when there is none.
     */
    public String getReminderNextRunDateShortFormattedLocale(Context context) {
        // Unlike formatDateTime, this shows only the date part with no time.
        return Utils.isNull(mReminderNextRunDate) ? StringUtils.EMPTY_STRING : DateFormat.getDateFormat(context).format(mReminderNextRunDate);
    }

    /**
     * Returns the date part, one space, then the time part, each in the context's locale formats,
     * for example a date followed by a time such as 14:05 on a 24-hour device.
     */
    private static String formatDateTime(Long timeStamp, Context context) {
        if (Utils.isNull(timeStamp)) {
            return StringUtils.EMPTY_STRING;
        }
        Date date = new Date(timeStamp);
        return DateFormat.getDateFormat(context).format(date) + StringUtils.ONE_SPACE_STRING + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Each line of the body becomes a row, not done.
     */
    public void convertBody2List() {
        // The old item list is replaced, so any rows and done states from before are lost; mBody
        // is left unchanged.
        mNoteItems = NoteHelper.bodyText2List(mBody);
        mNoteType = NoteTypes.LIST;
    }

    /**
     * The rows' titles become the lines of the body.
     */
    public void convertList2Body() {
        // Overwrites mBody and leaves mNoteItems in place.
        mBody = NoteHelper.list2bodyText(mNoteItems);
        mNoteType = NoteTypes.TEXT;
    }

    /**
     * Example: stamps 5, null and 9 give 9, with the null counting as 0; a null or empty list
     * gives 0.
     */
    public static long getMaxTimeStamp(List<Note> notes) {
        long rc = 0;
        if (!Utils.isNull(notes)) {
            for (Note note : notes) {
                rc = Math.max(rc, Utils.coalesce(note.getTimeStamp(), 0L));
            }
        }
        return rc;
    }

    /**
     * Example: notes with 2, a null list and 3 attachments give 5; a null list of notes gives 0.
     */
    public static int getTotalAttachmentsCount(List<Note> notes) {
        int rc = 0;
        if (!Utils.isNull(notes)) {
            for (Note note : notes) {
                rc += Utils.isNull(note.getAttachments()) ? 0 : note.getAttachments().size();
            }
        }
        return rc;
    }
}
