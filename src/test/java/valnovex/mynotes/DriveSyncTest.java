/*
 * Tests Google Drive synchronisation end to end against a local stub Drive server that keeps its
 * files in a temporary folder. The server is started before each test and stopped after it, and
 * GoogleDriveService is pointed at it through a system property. mDrive is a client of the same
 * server that the tests use to inspect or change the remote side, as another device would. Notes
 * are written straight to the database with saveNote, the start screen triggers syncs, and
 * waitUntil idles the main looper while the sync runs on its own thread. Remote files are found by
 * walking folder names down from the root with serverFiles.
 */
package valnovex.mynotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.drive.DriveServer;
import valnovex.mynotes.activity.StartScreenActivity;
import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.database.DbSchemaHelper;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.fragment.SyncSourceSelectDialogFragment.SyncSourceTypes;
import valnovex.mynotes.google.drive.GoogleDrive;
import valnovex.mynotes.google.drive.GoogleDriveService;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteAttachment;
import valnovex.mynotes.utils.BackupUtils;
import valnovex.mynotes.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * JUnit creates the folder before each test and deletes it after, so every test starts with an
     * empty server.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private java.io.File mServerDir;
    private Drive mDrive;

    @Before
    public void startServer() throws Exception {
        mServerDir = mTemp.newFolder();
        // The property must be set before mDrive is built so that this client talks to the stub.
        System.setProperty(GoogleDriveService.ROOT_URL_PROPERTY, DriveServer.start(mServerDir));
        // A last signed-in account already exists here (the sign-out test reads it as
        // local@localhost), so the client is built without any sign-in flow.
        mDrive = GoogleDriveService.getGoogleDriveService(mContext, GoogleSignIn.getLastSignedInAccount(mContext), "test");
    }

    @After
    public void stopServer() {
        DriveServer.stop();
    }

    /**
     * Opening the editor from the start screen and returning RESULT_OK makes the screen upload;
     * the notes are saved directly in between, as the editor would. The wait covers both the sync
     * finishing and the progress frame hiding.
     */
    @Test
    public void backFromEditorUploadsDatabaseAndAttachment() throws Exception {
        ActivityController<StartScreenActivity> screen = Robolectric.buildActivity(StartScreenActivity.class).setup();
        screen.get().findViewById(R.id.add_note_button).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(screen.get()).getNextStartedActivityForResult();
        saveNote("First", null);
        saveNote("Second", "photo.jpg");
        shadowOf(screen.get()).receiveResult(editor.intent, Activity.RESULT_OK, null);
        waitUntil(() -> !GoogleDrive.get(mContext).isRunning() && !visible(screen, R.id.sync_running_progress_frame));

        Map<String, String> notes = serverFiles("Notes");
        // The upload creates a Notes folder holding the database file and an Attachments folder.
        assertTrue(notes.containsKey("mynotes.db") && notes.containsKey("Attachments"));
        assertArrayEquals("Second".getBytes(), content(serverFiles("Notes", "Attachments").get("photo.jpg")));
        // Nothing is left pending after a complete upload.
        assertFalse(GoogleDrive.get(mContext).hasDataForUploadingToGoogleDrive());
    }

    /**
     * The first check with local data asks which side wins, and choosing the device uploads. A
     * later local change plus choosing Drive restores the one-note remote copy. Stopping the
     * server shows the error frame, and tapping it after a restart checks again.
     */
    @Test
    public void checkAsksWhichSideWinsAndErrorFrameChecksAgain() throws Exception {
        saveNote("First", null);
        ActivityController<StartScreenActivity> screen = Robolectric.buildActivity(StartScreenActivity.class).setup();
        choose(SyncSourceTypes.MY_DEVICE);
        waitUntil(() -> serverFiles("Notes").containsKey("mynotes.db") && !GoogleDrive.get(mContext).isRunning());
        // The database is closed first so that its file on disk is complete before it is compared
        // byte for byte with the uploaded copy.
        DbSchemaHelper.get(mContext).closeOperationDatabase();
        assertArrayEquals(Files.readAllBytes(databaseFile().toPath()), content(serverFiles("Notes").get("mynotes.db")));

        saveNote("Second", null);
        // Resuming the screen starts a check, which finds local and remote differ and shows the
        // choice dialog again.
        screen.pause().resume();
        choose(SyncSourceTypes.GOOGLE_DRIVE);
        waitUntil(() -> !GoogleDrive.get(mContext).isRunning() && notesList(screen).getCount() == 1);
        // Drive won, so only First, the note uploaded earlier, remains.
        assertEquals("First", NoteDbHelper.get(mContext).getNotes(DbSchema.DEFAULT_TAB_ID).get(0).getTitle());

        DriveServer.stop();
        screen.pause().resume();
        waitUntil(() -> visible(screen, R.id.sync_running_error_frame));
        assertFalse(errorText(screen).isEmpty());
        // Restarted on the same folder, the server serves the earlier files again.
        DriveServer.start(mServerDir);
        screen.get().findViewById(R.id.sync_running_error_frame).performClick();
        waitUntil(() -> !visible(screen, R.id.sync_running_error_frame));
        saveNote("Third", null); // and resuming checks again
        screen.pause().resume();
        choose(SyncSourceTypes.MY_DEVICE);
        waitUntil(() -> !GoogleDrive.get(mContext).isRunning());
    }

    /**
     * A fresh install with no local data downloads everything without asking. A remote file whose
     * name climbs out of the folder is then refused with an error naming it, nothing is written
     * where it would land, and the local notes stay.
     */
    @Test
    public void emptyInstallDownloadsAndNamesLeavingTheFolderAreRefused() throws Exception {
        saveNote("First", null);
        saveNote("Second", "photo.jpg");
        // Uploads directly, without the start screen, so the server holds two notes and photo.jpg.
        GoogleDrive.get(mContext).uploadToGoogleDrive(true, null);
        waitUntil(() -> !GoogleDrive.get(mContext).isRunning());
        // a second, empty install pointed at the same server
        DbSchemaHelper.get(mContext).closeOperationDatabase();
        // The database is closed before deletion, and preferences are cleared so that nothing of
        // the first install's settings carries over.
        mContext.deleteDatabase(DbSchema.DB_NAME);
        FileUtils.clearDirectory(FileUtils.getAttachmentDirectory(mContext));
        mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        // Re-runs application start-up on the emptied storage.
        new FreshInstallApplication().onCreate();

        ActivityController<StartScreenActivity> screen = Robolectric.buildActivity(StartScreenActivity.class).setup();
        // No choice is answered here: with nothing local the download runs by itself and brings
        // back both notes and the photo's bytes.
        waitUntil(() -> !GoogleDrive.get(mContext).isRunning() && notesList(screen).getCount() == 2);
        assertArrayEquals("Second".getBytes(), Files.readAllBytes(FileUtils.getAttachmentFile("photo.jpg", mContext).toPath()));

        saveNote("Third", null);
        // The file is created inside the remote Attachments folder under a name that would step
        // out of the folder it is downloaded into.
        createServerFile("../x", serverFiles("Notes").get("Attachments"), new byte[1]);
        screen.pause().resume();
        choose(SyncSourceTypes.GOOGLE_DRIVE);
        waitUntil(() -> visible(screen, R.id.sync_running_error_frame));
        assertTrue(errorText(screen).contains("Invalid file name: ../x"));
        // The refused download leaves all three local notes in place.
        assertEquals(3, NoteDbHelper.get(mContext).getNotes(DbSchema.DEFAULT_TAB_ID).size());
        // This is where ../x would land if resolved from the staging Attachments folder.
        assertFalse(new java.io.File(FileUtils.getDirectory(Environment.DIRECTORY_DOCUMENTS, "Notes/GoogleDrive_download", mContext), "x").exists());
    }

    /**
     * Sign-out clears the account and its title; the sign-in intent is answered by passing it
     * straight back to handleSignInResult, which restores the local test account.
     */
    @Test
    public void signOutSignInAndAccountTitle() throws Exception {
        Activity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        GoogleDrive drive = GoogleDrive.get(mContext);
        assertEquals("Local account\nlocal@localhost", drive.getLastSignedInAccountTitle());
        drive.googleSignOut(false, null);
        // Sign-out finishes through a task whose listener runs on the main looper, so the looper
        // must idle before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(drive.getLastSignedInAccountTitle());
        assertNull(GoogleSignIn.getLastSignedInAccount(mContext));

        drive.googleSignIn(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleDrive.REQUEST_CODE_SIGN_IN, signIn.requestCode);
        drive.handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(signIn.intent));
        assertEquals("Local account\nlocal@localhost", drive.getLastSignedInAccountTitle());
        assertEquals("local@localhost", GoogleSignIn.getLastSignedInAccount(mContext).getEmail());
    }

    /**
     * With attachment sync off no Attachments folder is uploaded. After it is turned back on,
     * another device adds two attachments, and the first has its stored file removed. The next
     * check then stages b.jpg, reports an error and does not install a.jpg.
     */
    @Test
    public void syncWithoutAttachmentsFolderAndAFailedAttachmentDownloadReportBack() throws Exception {
        mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("google_drive_sync_attachments", false).commit();
        saveNote("First", null);
        ActivityController<StartScreenActivity> screen = Robolectric.buildActivity(StartScreenActivity.class).setup();
        choose(SyncSourceTypes.MY_DEVICE);
        waitUntil(() -> !GoogleDrive.get(mContext).isRunning() && !visible(screen, R.id.sync_running_progress_frame));
        assertFalse(serverFiles("Notes").containsKey("Attachments"));

        // another device adds two attachments, and the first can no longer be fetched
        mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("google_drive_sync_attachments").commit();
        // The folder mime type makes the stub treat this entry as a folder under Notes.
        String folder = mDrive.files().create(new File().setName("Attachments").setMimeType("application/vnd.google-apps.folder")
                .setParents(Collections.singletonList(serverFiles().get("Notes")))).execute().getId();
        String lost = createServerFile("a.jpg", folder, "a".getBytes());
        createServerFile("b.jpg", folder, "b".getBytes());
        // The server keeps each file's content under its id in its folder; deleting that file
        // makes the download of a.jpg fail while its listing remains.
        assertTrue(new java.io.File(mServerDir, lost).delete());
        // The staging place for downloaded attachments, where b.jpg is expected before
        // installation.
        java.io.File staged = new java.io.File(FileUtils.getDirectory(Environment.DIRECTORY_DOCUMENTS, "Notes/GoogleDrive_download/Attachments", mContext), "b.jpg");
        screen.pause().resume();
        // Waits for both conditions: b.jpg staged with content and the error shown, so one failed
        // download does not stop the other.
        waitUntil(() -> staged.length() > 0 && visible(screen, R.id.sync_running_error_frame));
        // A further pause and idle check that the error frame stays visible rather than being
        // hidden by a later callback.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(screen, R.id.sync_running_error_frame));
        assertFalse(FileUtils.getAttachmentFile("a.jpg", mContext).exists());
    }

    /**
     * When an attachment name is given, the attachment file's bytes are the note's title, which
     * lets tests compare remote content with the title.
     */
    private void saveNote(String title, String attachmentName) throws Exception {
        Note note = new Note(Note.NEW_NOTE_ID, DbSchema.DEFAULT_TAB_ID);
        note.setTitle(title);
        if (attachmentName != null) {
            Files.write(FileUtils.getAttachmentFile(attachmentName, mContext).toPath(), title.getBytes());
            note.getAttachments().add(new NoteAttachment(attachmentName, "Photo"));
        }
        NoteDbHelper.get(mContext).saveNote(note);
    }

    /** Stores a file in the server's folder parent, as another device would; returns its id. */
    private String createServerFile(String name, String parent, byte[] content) throws Exception {
        // Metadata and content go in one create call; a null type leaves the content type unset.
        DriveRequest<File> upload = mDrive.files().create(new File().setName(name).setParents(Collections.singletonList(parent)),
                new ByteArrayContent(null, content));
        // Direct upload sends the file in a single request instead of the resumable protocol.
        upload.getMediaHttpUploader().setDirectUploadEnabled(true);
        return upload.execute().getId();
    }

    private java.io.File databaseFile() {
        // The database path is taken relative to Environment's data directory.
        return new java.io.File(Environment.getDataDirectory(), BackupUtils.getFullDatabasePath(mContext));
    }

    /** Name -> id of the files in the server's folder at path. */
    private Map<String, String> serverFiles(String... path) {
        Map<String, String> files = new HashMap<>();
        try {
            String parent = "root";
            // One listing per level plus a final pass. For serverFiles("Notes", "Attachments"),
            // the loop lists root and moves to Notes' id, lists Notes and moves to Attachments'
            // id, then lists Attachments and returns that.
            for (int i = 0; i <= path.length; i++) {
                // Cleared on each pass, so only the last folder's entries are returned.
                files.clear();
                for (File file : mDrive.files().list().setQ("'" + parent + "' in parents and trashed = false").execute().getFiles()) {
                    files.put(file.getName(), file.getId());
                }
                parent = i < path.length ? files.get(path[i]) : parent;
            }
        } catch (java.io.IOException e) {
            // Wrapped unchecked so the method can be called inside BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
        return files;
    }

    private byte[] content(String fileId) throws Exception {
        // executeMediaAsInputStream fetches the file's content rather than its metadata.
        return mDrive.files().get(fileId).executeMediaAsInputStream().readAllBytes();
    }

    private static boolean visible(ActivityController<?> screen, int id) {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String errorText(ActivityController<?> screen) {
        return ((TextView) screen.get().findViewById(R.id.sync_running_error_text)).getText().toString();
    }

    private static ListView notesList(ActivityController<?> screen) {
        return screen.get().findViewById(R.id.notes_list_view);
    }

    private static void choose(SyncSourceTypes type) throws InterruptedException {
        // The choice dialog appears only after a background check, so the test waits until it is
        // shown.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog's rows are taken to follow the enum's order, so the ordinal serves as
        // position and id.
        choices.performItemClick(choices.getAdapter().getView(type.ordinal(), null, choices), type.ordinal(), type.ordinal());
    }

    /** Task listeners run on the main looper: idle it while the Drive calls run on their thread. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds; the final assertion fails the test if the
        // condition is still false.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
