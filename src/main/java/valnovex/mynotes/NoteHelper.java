/*
 * Gathers the static operations the note screens call. Every change to a note ends in saveNote,
 * which writes the note through NoteDbHelper and then refreshes all widgets; that holds for the
 * confirmation dialogs, the tab picker, the reminder date picker, sorting and the description box.
 * Sharing builds a send intent that exposes attachments as FileProvider content URIs and sends it
 * through a chooser. The rest converts between list rows and newline-separated text, resolves font
 * sizes and default colours from Settings, and reports sync-related timestamps. No state is kept
 * between calls; everything works on the Note passed in.
 */
package valnovex.mynotes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.database.tabs.NoteTabDbHelper;
import valnovex.mynotes.google.drive.GoogleDrive;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteAttachment;
import valnovex.mynotes.model.NoteItem;
import valnovex.mynotes.model.NoteTab;
import valnovex.mynotes.model.NoteWidget;
import valnovex.mynotes.others.DatePickerHelper;
import valnovex.mynotes.utils.BaseFragment;
import valnovex.mynotes.utils.FileUtils;
import valnovex.mynotes.utils.MessageUtils;
import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.Utils;
import valnovex.mynotes.widget.WidgetHelper;
import valnovex.mynotes.widget.WidgetNoteHelper;

/**
 * What is done with a note: saving, the editor's dialogs, sharing, and the values taken from it.
 */
public class NoteHelper {
    /**
     * Appended to the app's package name to form the FileProvider authority in getAttachmentUri,
     * so the provider must be declared with that same full authority.
     */
    public static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".valnovex.mynotes.provider";

    /**
     * Same as the full overload with no widget id, so a new note is never linked to a widget
     * through this call.
     */
    public static void saveNote(Note note, Context context, BaseFragment fragment) {
        saveNote(note, null, context, fragment);
    }

    /**
     * Stores the note and refreshes the widgets; a new note saved with a widget id is put on that
     * widget, and a new note with no content is not stored. The fragment, if any, tells its caller
     * that something changed.
     */
    public static void saveNote(Note note, Long widgetId, Context context, BaseFragment fragment) {
        // Without a note or a context there is nothing to store, so the call is silently ignored.
        if (Utils.isNull(note) || Utils.isNull(context)) {
            return;
        }
        // A note with no id has never been stored; only such notes can be dropped as empty or
        // linked to a widget below.
        boolean isNewNote = Utils.isNull(note.getID());
        // The rows are tested through their joined text, so a list of rows with blank titles
        // counts as empty only if that joined text is blank; getAttachments must not return null
        // here.
        if (isNewNote && StringUtils.isNullOrBlank(note.getTitle()) && StringUtils.isNullOrBlank(note.getBody())
                && StringUtils.isNullOrBlank(list2bodyText(note.getNoteItems())) && note.getAttachments().isEmpty()) {
            return;
        }
        // Stored before the widget link is made, since the link uses the id the note holds after
        // this save.
        NoteDbHelper.get(context).saveNote(note);
        // An existing note keeps its widgets as they are, even when a widget id is passed.
        if (isNewNote && !Utils.isNull(widgetId)) {
            WidgetNoteHelper.saveWidget(new NoteWidget(widgetId, note.getID()), context);
        }
        if (!Utils.isNull(fragment)) {
            fragment.setActivityResultOK();
        }
        // Runs after every stored save, so widgets showing this note redraw with its new content
        // or its deleted flag.
        WidgetHelper.forceUpdateAllWidgets(context);
    }

    /**
     * After confirmation marks the note deleted and, when asked, closes the fragment's screen.
     */
    public static void removeNoteConfirm(final Note note, final Context context, final BaseFragment fragment,
                                         final boolean closeActivity, final MessageUtils.onDialogFinished callback) {
        // The note is not removed from the table: OK sets the deleted flag and saves, which also
        // refreshes the widgets. The optional callback hears either answer after this method's own
        // work is done.
        MessageUtils.ShowMessageBox(context.getString(R.string.note_remove_title), context.getString(R.string.note_remove_message),
                android.R.string.ok, android.R.string.cancel, context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String inputValue) {
                        note.setDeleted(DbSchema.DELETED);
                        saveNote(note, context, fragment);
                        // Both the fragment and its activity are checked, since a fragment
                        // detached from its screen has no activity to finish.
                        if (closeActivity && !Utils.isNull(fragment) && !Utils.isNull(fragment.getActivity())) {
                            fragment.getActivity().finish();
                        }
                        if (!Utils.isNull(callback)) {
                            callback.onOKPressed(inputValue);
                        }
                    }

                    @Override
                    public void onCancelPressed() {
                        if (!Utils.isNull(callback)) {
                            callback.onCancelPressed();
                        }
                    }
                });
    }

    /**
     * After confirmation empties the body, the rows and the attachments (their files too) and saves.
     */
    public static void clearNoteContentConfirm(final Note note, final Context context, final MessageUtils.onDialogFinished callback) {
        // Unlike removeNoteConfirm, the callback is used without a null check in both branches, so
        // callers must pass one; no fragment is told of the change, as null goes to saveNote.
        MessageUtils.ShowMessageBox(context.getString(R.string.note_clear_title), context.getString(R.string.note_clear_message),
                android.R.string.ok, android.R.string.cancel, context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String inputValue) {
                        note.setBody(StringUtils.EMPTY_STRING);
                        // Splitting the empty string yields one element, so the list ends with a
                        // single empty, not-done row rather than none.
                        note.setNoteItems(bodyText2List(StringUtils.EMPTY_STRING));
                        for (NoteAttachment attachment : note.getAttachments()) {
                            // Files are deleted before the list is cleared, since their names come
                            // from the attachments being removed.
                            FileUtils.getAttachmentFile(attachment.getName(), context).delete();
                        }
                        note.getAttachments().clear();
                        saveNote(note, context, null);
                        callback.onOKPressed(inputValue);
                    }

                    @Override
                    public void onCancelPressed() {
                        callback.onCancelPressed();
                    }
                });
    }

    /**
     * Lets the user pick the tab that the note belongs to.
     */
    public static void changeTab(final Note note, final Context context, final BaseFragment fragment, final MessageUtils.onDialogFinished callback) {
        // Tab titles and the checked position are built in one pass. checked stays -1, meaning
        // nothing is preselected, when no tab matches the note's tab id, and a later match
        // overwrites an earlier one.
        final List<NoteTab> tabs = NoteTabDbHelper.get(context).getTabs();
        String[] titles = new String[tabs.size()];
        int checked = -1;
        for (int i = 0; i < tabs.size(); i++) {
            titles[i] = tabs.get(i).getTitle();
            checked = tabs.get(i).getID().equals(note.getTabID()) ? i : checked;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.change_tab_title)
                .setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes both tabs and titles, since both were filled in the same
                        // order; a tap saves at once, with no OK button.
                        note.setTabID(tabs.get(which).getID());
                        saveNote(note, context, fragment);
                        dialog.dismiss();
                        if (!Utils.isNull(callback)) {
                            callback.onOKPressed(titles[which]);
                        }
                    }
                })
                .show();
    }

    /**
     * Sends the title, the text and the attachments of the note to the app the user picks.
     */
    public static void shareNoteFull(Note note, Context context) {
        // One content URI per attachment; whether this list is empty decides both the action and
        // the MIME type below.
        ArrayList<Uri> uris = new ArrayList<>();
        for (NoteAttachment attachment : note.getAttachments()) {
            uris.add(getAttachmentUri(attachment, context));
        }
        Intent intent = new Intent(uris.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(uris.isEmpty() ? "text/plain" : "*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, note.getTitle());
        // List notes send their rows joined with newlines, so done and undone rows look the same;
        // other notes send the body.
        intent.putExtra(Intent.EXTRA_TEXT, note.getNoteType().equals(Note.NoteTypes.LIST) ? list2bodyText(note.getNoteItems()) : note.getBody());
        if (!uris.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Receivers can open the content URIs only with this read grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startChooser(intent, context);
    }

    public static void shareAttachment(NoteAttachment attachment, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type comes from the file name's extension, so the apps offered match the kind
        // of file.
        intent.setType(FileUtils.fileExtension2MimeType(FileUtils.getExtension(attachment.getName())));
        intent.putExtra(Intent.EXTRA_STREAM, getAttachmentUri(attachment, context));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(intent, context);
    }

    /**
     * For package name P the authority is P followed by the suffix. FileProvider resolves it only
     * when a provider with that authority is declared and the file lies under one of its
     * configured paths.
     */
    private static Uri getAttachmentUri(NoteAttachment attachment, Context context) {
        return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX,
                FileUtils.getAttachmentFile(attachment.getName(), context));
    }

    private static void startChooser(Intent intent, Context context) {
        Intent chooser = Intent.createChooser(intent, null);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so a service or application context still works.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * The picked date becomes the note's reminder; the screen's fragments are redrawn.
     */
    public static void showReminderDialog(final Note note, final FragmentActivity activity) {
        // The picker opens at the current reminder date, or at now when the note has none.
        DatePickerHelper.showDateDialog(Utils.coalesce(note.getReminderNextRunDate(), new Date()), activity, new DatePickerHelper.onSelected() {
            @Override
            public void onSelected(Date date) {
                note.setReminderNextRunDate(date);
                // Picking a date also turns the reminder on, even if it was off.
                note.setReminderEnabled(DbSchema.ENABLED);
                saveNote(note, activity, null);
                // Only fragments held directly by the activity's manager are asked to redraw. The
                // saveNote call above passed no fragment, so none is given a result.
                for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).updateUI();
                    }
                }
            }
        });
    }

    /**
     * Sorts the rows, saves the note and returns the sorted rows.
     */
    public static List<NoteItem> sortAndSaveNote(Note note, NoteItem.TextSortOrder sortOrder, Context context, BaseFragment fragment) {
        // Whether done rows go last is read from the settings on each call.
        note.setNoteItems(NoteItem.sortList(note.getNoteItems(), sortOrder, Settings.get(context).isNoteDoneBottom()));
        saveNote(note, context, fragment);
        return note.getNoteItems();
    }

    /**
     * Asks for the attachment's description and saves it.
     */
    public static void inputFileDescription(final Note note, final NoteAttachment attachment, final Context context,
                                            final BaseFragment fragment, final MessageUtils.onDialogFinished callback) {
        // The box is prefilled with the current description, or with the file name when there is
        // none; as in clearNoteContentConfirm, the callback must not be null.
        MessageUtils.InputBox(context.getString(R.string.attachment_description_title),
                StringUtils.coalesce(attachment.getTitle(), attachment.getName()), context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String inputValue) {
                        attachment.setTitle(inputValue);
                        saveNote(note, context, fragment);
                        callback.onOKPressed(inputValue);
                    }

                    @Override
                    public void onCancelPressed() {
                        callback.onCancelPressed();
                    }
                });
    }

    /**
     * The note's font size, or the default one when it has none.
     */
    public static int getFontSize(Note note) {
        Integer fontSize = note.getFontSize();
        // A null, zero or negative size falls back to 16: a note with size 0 shows at 16, one with
        // 20 at 20.
        return Utils.isNull(fontSize) || fontSize <= 0 ? Settings.NOTE_FONT_SIZE : fontSize;
    }

    public static int getFontSizeTitle(Note note) {
        // Titles are four points larger than the body text, so the default 16 becomes 20.
        return getFontSize(note) + 4;
    }

    /**
     * Null titles become empty lines and a null list gives the empty string; rows titled a, null
     * and b give a, an empty line and b.
     */
    public static String list2bodyText(List<NoteItem> noteItems) {
        List<String> lines = new ArrayList<>();
        if (!Utils.isNull(noteItems)) {
            for (NoteItem noteItem : noteItems) {
                lines.add(Utils.coalesce(noteItem.getTitle(), StringUtils.EMPTY_STRING));
            }
        }
        return String.join("\n", lines);
    }

    /**
     * One row, not done, for each line of the text.
     */
    public static List<NoteItem> bodyText2List(String bodyText) {
        List<NoteItem> noteItems = new ArrayList<>();
        // The pattern accepts both CRLF and LF endings, and the limit -1 keeps trailing empty
        // parts. So a, CRLF, b, LF gives three rows: a, b and an empty one, while an empty or null
        // text gives one empty row.
        for (String line : Utils.coalesce(bodyText, StringUtils.EMPTY_STRING).split("\\r?\\n", -1)) {
            noteItems.add(new NoteItem(line, DbSchema.NOT_DONE));
        }
        return noteItems;
    }

    /**
     * A new note takes the default colours and font size.
     */
    public static void initDefaultNoteColors(Note note, Context context) {
        // Each setting is read separately; when never set, the colours come back as 0 and the size
        // as 16.
        note.setColor(Settings.get(context).getNoteBackgroundColorDefault());
        note.setFontColor(Settings.get(context).getNoteFontColorDefault());
        note.setFontSize(Settings.get(context).getNoteFontSizeDefault());
    }

    /**
     * The newest change of all notes and tabs.
     */
    public static long getMaxNotesTabsTimeStamp(Context context) {
        // Takes the larger of the newest note timestamp and the newest tab timestamp, each
        // computed over what the upload queries return for the argument 0.
        return Math.max(Note.getMaxTimeStamp(NoteDbHelper.get(context).getNotesForUploading(0)),
                NoteTab.getMaxTimeStamp(NoteTabDbHelper.get(context).getTabsForUploading(0)));
    }

    public static boolean hasDataForUploadingToGoogleDrive(Context context) {
        // Delegates to the GoogleDrive instance for this context.
        return GoogleDrive.get(context).hasDataForUploadingToGoogleDrive();
    }
}
