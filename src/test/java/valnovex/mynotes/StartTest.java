/*
 * Drives StartScreenActivity and its public helpers under Robolectric. It covers opening from the
 * launcher, listing and opening notes, reopening through newIntent, and the pro offer leading to a
 * purchase screen. It also checks the date picker, the dp and px conversions and the text-view
 * helpers. Each test runs against a fresh stub Drive server: its URL is passed to
 * GoogleDriveService through a system property before the test and the server is stopped after it.
 * Notes are written straight through NoteDbHelper.
 */
package valnovex.mynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.drive.DriveServer;
import valnovex.mynotes.activity.GetProVersionActivity;
import valnovex.mynotes.activity.InputNoteActivity;
import valnovex.mynotes.activity.StartScreenActivity;
import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.google.drive.GoogleDriveService;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.others.DatePickerHelper;
import valnovex.mynotes.others.GetProVersionHelper;
import valnovex.mynotes.utils.DpToPxAndPxToDpUtils;
import valnovex.mynotes.utils.TextViewHelperUIUtils;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The start screen checks Google Drive: the stub server stands in for it. */
    @Before
    public void startDriveServer() throws Exception {
        // DriveServer.start is given a private app directory and returns the root URL. The
        // property is set before any activity in the test is built.
        System.setProperty(GoogleDriveService.ROOT_URL_PROPERTY, DriveServer.start(mContext.getDir("drive-server", 0)));
    }

    @After
    public void stopDriveServer() {
        // Stopping after every test gives each test its own server.
        DriveServer.stop();
    }

    /**
     * Writes only the database row through NoteDbHelper, not NoteHelper. The ID that tests compare
     * is read off the returned object.
     */
    private Note saveNote(String title) {
        Note note = new Note(null, DbSchema.DEFAULT_TAB_ID);
        note.setTitle(title);
        NoteDbHelper.get(mContext).saveNote(note);
        return note;
    }

    @Test
    public void launcherListsNotesAndOpensThem() {
        Note note = saveNote("Shopping");
        // Resolves the launcher intent from the manifest. The assertion proves StartScreenActivity
        // is the launcher entry.
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        assertEquals(StartScreenActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the list is filled
        // before it is read.
        ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class, launch).setup();
        StartScreenActivity activity = controller.get();

        ListView list = activity.findViewById(R.id.notes_list_view);
        // The adapter's items are compared with a String, so the test expects them to be titles.
        // The only saved note is at position 0.
        assertEquals("Shopping", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // getNextStartedActivity pops the intent that the item click started. The note ID travels
        // as a serializable extra.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(note.getID(), editor.getSerializableExtra(InputNoteActivity.EXTRA_NOTE_ID));

        activity.findViewById(R.id.add_note_button).performClick();
        // The add button starts the editor with Note.NEW_NOTE_ID instead of a stored ID.
        assertEquals(Note.NEW_NOTE_ID, shadowOf(activity).getNextStartedActivity().getSerializableExtra(InputNoteActivity.EXTRA_NOTE_ID));

        // Back from the editor the list shows what it saved.
        saveNote("Work");
        // Handing back RESULT_OK for the editor's intent makes the screen reload, so the note
        // saved meanwhile is counted: 2.
        shadowOf(activity).receiveResult(editor, android.app.Activity.RESULT_OK, null);
        assertEquals(2, list.getAdapter().getCount());

        // A note saved elsewhere (shared in, a widget's +) is listed when the screen comes back.
        controller.pause().stop();
        saveNote("Shared line");
        // The count of 3 after restart, start and resume shows that coming back to the screen
        // reloads from the database.
        controller.restart().start().resume();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void newIntentWithNoteOpensItsEditor() {
        Note note = saveNote("Shopping");
        // A newIntent carrying a note ID makes the screen start the editor by itself during setup,
        // passing the same ID on.
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class,
                StartScreenActivity.newIntent(note.getID(), mContext)).setup().get();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputNoteActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(note.getID(), editor.getSerializableExtra(InputNoteActivity.EXTRA_NOTE_ID));
    }

    @Test
    public void proOfferAnswersUnpaid() {
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        GetProVersionHelper.showDialog(activity);
        // The cast requires GetProVersionHelper.showDialog to build an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetProVersionActivity.class.getName(), intent.getComponent().getClassName());

        // Builds the purchase screen from the very intent the dialog fired. The test expects the
        // click to report get_pro_not_completed.
        GetProVersionActivity pro = Robolectric.buildActivity(GetProVersionActivity.class, intent).setup().get();
        pro.findViewById(R.id.purchase_button).performClick();
        assertEquals(pro.getString(R.string.get_pro_not_completed), ((TextView) pro.findViewById(R.id.purchase_result_text_view)).getText().toString());
    }

    @Test
    public void publicHelpersWork() {
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // A one-slot array lets the lambda write back the picked date.
        Date[] picked = new Date[1];
        // With a null date no dialog is shown at all. Nothing else in this test has shown one yet,
        // so getLatestDialog stays null.
        DatePickerHelper.showDateDialog(null, activity, date -> picked[0] = date);
        assertNull(ShadowDialog.getLatestDialog());

        Calendar cal = Calendar.getInstance();
        // Example date 5 March 2027. Calendar months count from zero, so MARCH is 2.
        cal.set(2027, Calendar.MARCH, 5);
        DatePickerHelper.showDateDialog(cal.getTime(), activity, date -> picked[0] = date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(Calendar.MARCH, dialog.getDatePicker().getMonth());
        // Confirming without changes must hand the same year, month and day to the callback once
        // the looper has run.
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cal.setTime(picked[0]);
        assertEquals(2027, cal.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH));
        assertEquals(5, cal.get(Calendar.DAY_OF_MONTH));

        int px = DpToPxAndPxToDpUtils.convertDpToPixel(100);
        // Converting dp to px rounds 100 times the display density: density 1.5 gives 150.
        // Converting back must give 100 again.
        assertEquals(Math.round(100 * mContext.getResources().getDisplayMetrics().density), px);
        assertEquals(100, DpToPxAndPxToDpUtils.convertPixelsToDp(px));

        TextView view = new TextView(activity);
        TextViewHelperUIUtils.setText(view, "Hello");
        TextViewHelperUIUtils.blink(view);
        TextViewHelperUIUtils.blinkRedColor(view, activity);
        // A null view must be ignored without throwing.
        TextViewHelperUIUtils.setText(null, "ignored");
        // Neither blink call changes the text, and an animation is left set on the view.
        assertEquals("Hello", view.getText().toString());
        assertNotNull(view.getAnimation());
    }
}
