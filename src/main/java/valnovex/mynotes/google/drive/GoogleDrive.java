/*
 * Synchronises the app's notes database and attachment files with a Notes folder in the signed-in
 * user's Google Drive through one shared instance. Sign-in state lives in the client and account
 * fields, and a drive service is built whenever an account is known;
 * hasDataForUploadingToGoogleDrive and findItem check that it exists. An upload first records, via
 * hasDataForUploadingToGoogleDrive, the timestamps of local changes, then creates the Notes and
 * Attachments folders, starts the database and attachment uploads in parallel, and counts
 * completions down to zero before saving timestamps. A download takes a GoogleDriveInfo built by
 * readGoogleDriveInfo, fetches files into a staging directory, verifies and copies them into
 * place, then updates both stored timestamps. The running flag and the two counters are shared by
 * the asynchronous listeners, so successes arriving after a failure are dropped.
 */
package valnovex.mynotes.google.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.mynotes.NoteHelper;
import valnovex.mynotes.Settings;
import valnovex.mynotes.database.DbSchemaHelper;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.database.tabs.NoteTabDbHelper;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteAttachment;
import valnovex.mynotes.model.NoteTab;
import valnovex.mynotes.utils.BackupUtils;
import valnovex.mynotes.utils.FileUtils;
import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.Utils;

public class GoogleDrive {

    private static final String TAG = "GoogleDrive";
    /**
     * Single shared instance, created lazily by get; it keeps the Context passed on the first
     * call.
     */
    private static GoogleDrive mGoogleDrive;
    private Context mContext;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions mGoogleSignInOptions;
    private GoogleSignInAccount mGoogleSignInAccount;
    /**
     * Wraps the Drive API for the current account; it is set in init or handleSignInResult only
     * when an account is present, so it stays null until someone has signed in.
     */
    private GoogleDriveService mDriveServiceHelper;

    private static final String ROOT_FOLDER = "Notes";
    private static final String ATTACHMENTS_FOLDER = "Attachments";

    /**
     * True while an upload or download is in progress; the per-file success listeners check it so
     * that results arriving after a failure are ignored.
     */
    private boolean mIsRunning = false;
    /**
     * Callbacks are kept in fields because completion is reported from nested asynchronous
     * listeners; starting a new operation replaces the previous callback.
     */
    private OnUploadCallback mUploadCallback;
    private OnDownloadCallback mDownloadCallback;
    private OnGetInfoCallback mOnGetInfoCallback;
    /**
     * Uploads still outstanding: one for the database plus, with attachment sync, one per
     * attachment; each successful upload decrements it and the finish step runs when it reaches
     * zero.
     */
    private Integer mRestUploadCounter;
    /**
     * Attachment downloads still outstanding, set to the attachment count and decremented per
     * completed file; failure and finish both reset it to zero.
     */
    private Integer mAttachmentsRestDownloadCounter;
    /**
     * Remote listing filled by readGoogleDriveInfo or handed to downloadFromGoogleDrive, and read
     * again by the verify and copy steps at the end of a download.
     */
    private GoogleDriveInfo mGoogleDriveInfo;
    /**
     * mLastTimeStamp holds the stored upload or download time when an operation starts and
     * mLastTimeStampNew the newest time the operation covers; the stored value later becomes the
     * larger of the two, so it never moves backwards.
     */
    private long mLastTimeStamp, mLastTimeStampNew;

    /**
     * Request code that googleSignIn passes to startActivityForResult.
     */
    public static final int REQUEST_CODE_SIGN_IN = 100;

    public boolean isRunning() {
        return mIsRunning;
    }

    private void setRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    private void startRunning() {
        setRunning(true);
    }

    private void stopRunning() {
        setRunning(false);
    }

    /**
     * Creates the instance on first use only; a Context passed on any later call is ignored.
     */
    public static GoogleDrive get(Context context) {
        if (null == mGoogleDrive) {
            mGoogleDrive = new GoogleDrive(context);
        }
        return mGoogleDrive;
    }

    private GoogleDrive(Context context) {
        mContext = context;
        init();
    }

    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, so on failure the assignment does
            // not happen and the account field keeps its previous value.
            mGoogleSignInAccount = completedTask.getResult(ApiException.class);

            if (!Utils.isNull(mGoogleSignInAccount)) {
                // The service is built for the new account with the root folder name and replaces
                // any previous service.
                mDriveServiceHelper = new GoogleDriveService(
                        GoogleDriveService.getGoogleDriveService(
                                mContext,
                                mGoogleSignInAccount,
                                ROOT_FOLDER));
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    public String getLastSignedInAccountTitle() {
        if (Utils.isNull(mGoogleSignInAccount)) {
            return null;
        }
        else {
            // With a display name the title is two lines, name then email; without one it is the
            // email alone.
            return new StringBuilder()
                    .append(!Utils.isNull(mGoogleSignInAccount.getDisplayName()) ? mGoogleSignInAccount.getDisplayName() + "\n": StringUtils.EMPTY_STRING)
                    .append(mGoogleSignInAccount.getEmail())
                    .toString();
        }
    }

    public void googleSignIn(final Activity activity) {
        if (Utils.isNull(activity)) {
            return;
        }
        // Signs out and revokes access first so any previous account is dropped before a new one
        // is chosen; the sign-in intent is started only from the sign-out completion.
        googleSignOut(true, new OnUploadCallback() {
            @Override
            public void onSuccess() {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The result comes back under REQUEST_CODE_SIGN_IN; handleSignInResult is the
                // method here that accepts the completed sign-in task.
                activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
            }

            @Override
            public void onFailed(String errorMessage) {
            }
        });
    }

    public void googleSignOut(boolean isRevokeAccess, final OnUploadCallback callback) {
        if (isRevokeAccess) {
            // revokeAccess is started without waiting for it, and signOut is issued right after.
            revokeAccess();
        }
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // onComplete runs whether sign-out succeeded or failed, so the stored account is
                // cleared and the callback's onSuccess is invoked in both cases.
                mGoogleSignInAccount = null;
                if (!Utils.isNull(callback)) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Returns true when Drive sync is enabled, an account and drive service exist, and at least
     * one tab or note changed since the stored upload time. As a side effect it sets
     * mLastTimeStamp and mLastTimeStampNew, which checkAndSignalUploadFinished later uses to
     * advance the stored upload time, so it has to run before an upload starts.
     */
    public boolean hasDataForUploadingToGoogleDrive() {
        if ((!Settings.get(mContext).isGoogleDriveEnable())
                || (Utils.isNull(mGoogleSignInAccount))
                || (Utils.isNull(mDriveServiceHelper))) {
            return false;
        }
        mLastTimeStamp = Settings.get(mContext).getGoogleDriveLastUploadTimeStamp();
        List<NoteTab> tabs = NoteTabDbHelper.get(mContext).getTabsForUploading(mLastTimeStamp);
        List<Note> notes = NoteDbHelper.get(mContext).getNotesForUploading(mLastTimeStamp);
        long timeStampTabs = NoteTab.getMaxTimeStamp(tabs);
        long timeStampNotes = Note.getMaxTimeStamp(notes);
        // The newest change among the selected tabs and notes; for example tabs up to 1200 and
        // notes up to 1500 give 1500.
        mLastTimeStampNew = Math.max(timeStampTabs, timeStampNotes);
        // Null and empty lists both count as nothing to upload.
        if ((!Utils.isNull(notes) && notes.size() != 0)
                || (!Utils.isNull(tabs) && tabs.size() != 0)
                )
        {
            return true;
        }
        return false;
    }

    public void uploadToGoogleDrive(boolean isSyncAttachments, OnUploadCallback callback) {

        // The callback is stored before the check so the no-data path still reports success
        // through onUploadFinished.
        mUploadCallback = callback;
        if (!hasDataForUploadingToGoogleDrive()) {
            onUploadFinished();
            return;
        }

        startRunning();
        // The notes are queried again with the same stored timestamp that
        // hasDataForUploadingToGoogleDrive used.
        List<Note> notes = NoteDbHelper.get(mContext).getNotesForUploading(Settings.get(mContext).getGoogleDriveLastUploadTimeStamp());
        int upload_counter = 0;
        if (isSyncAttachments) {
            upload_counter += Note.getTotalAttachmentsCount(notes);
        }
        // Worked count: two notes with 2 and 3 attachments and attachment sync on give 5 + 1 = 6
        // uploads to wait for; with attachment sync off the counter is 1.
        upload_counter += 1; //1 for database
        setRestUploadCounter(upload_counter);

        // Hands off to the private overload, which runs asynchronously, so this method returns
        // before any file is sent.
        uploadToGoogleDrive(notes, isSyncAttachments);
    }

    /**
     * Builds a GoogleDriveInfo describing the remote database file and attachment files and passes
     * it to the callback. Once the root folder is found, the database lookup and the
     * attachments-folder lookup are both started without waiting for each other; the info is
     * delivered from the attachments branch, while a successful database lookup only records its
     * holder.
     */
    public void readGoogleDriveInfo(OnGetInfoCallback callback) {
        mOnGetInfoCallback = callback;
        mGoogleDriveInfo = new GoogleDriveInfo();

        findFolder(ROOT_FOLDER, null, new OnFileHolderCallback() {
            @Override
            public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                // A missing Notes folder is reported as success with no files, not as a failure,
                // so an account that never uploaded gets an empty info.
                if (Utils.isNull(googleDriveFileHolder)) {
                    mGoogleDriveInfo.setDatabaseFile(null);
                    mGoogleDriveInfo.setAttachmentFiles(null);
                    mOnGetInfoCallback.onSuccess(mGoogleDriveInfo);
                    return;
                }

                //go root folder database exists?
                findFile("mynotes.db", googleDriveFileHolder.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        // findFile passes null when the name is absent or belongs to a folder, so
                        // the database entry may be recorded as null here.
                        mGoogleDriveInfo.setDatabaseFile(googleDriveFileHolder);
                    }
                    @Override
                    public void onFailed(String errorMessage) {
                        mGoogleDriveInfo.setDatabaseFile(null);
                        mOnGetInfoCallback.onFailed("Can't find database file");
                    }
                });

                //inside root folder go attachments folder
                findFolder(ATTACHMENTS_FOLDER, googleDriveFileHolder.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        // Without an attachments folder the info holds the database alone.
                        if (Utils.isNull(googleDriveFileHolder)) {
                            mOnGetInfoCallback.onSuccess(mGoogleDriveInfo);
                            return;
                        }
                        // Lists every item in the Attachments folder; all of them become the
                        // attachment list, whatever their names.
                        mDriveServiceHelper
                                .queryFiles(googleDriveFileHolder.getId())
                                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                                    @Override
                                    public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolders) {
                                        GoogleDriveFileHolder.getMaxModifiedTimeStamp(googleDriveFileHolders);
                                        // The list is copied into a new ArrayList before being
                                        // stored.
                                        mGoogleDriveInfo.setAttachmentFiles(new ArrayList<>(googleDriveFileHolders));
                                        mOnGetInfoCallback.onSuccess(mGoogleDriveInfo);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception exception) {
                                        Log.e(TAG, exception.getMessage() + "\n" + Debug.getStackTrace(exception));
                                        mGoogleDriveInfo.setAttachmentFiles(null);
                                        mOnGetInfoCallback.onFailed(exception.getMessage());
                                    }
                                });
                    }
                    @Override
                    public void onFailed(String errorMessage) {
                        mGoogleDriveInfo.setAttachmentFiles(null);
                        mOnGetInfoCallback.onFailed(errorMessage);
                    }
                });
            }
            @Override
            public void onFailed(String errorMessage) {
                // A failed root lookup clears the database entry and forwards the error.
                mGoogleDriveInfo.setDatabaseFile(null);
                mOnGetInfoCallback.onFailed(errorMessage);
            }
        });
    }

    /**
     * Staging directory for downloaded files, named Notes/GoogleDrive_download under the documents
     * directory, where files wait to be checked and copied into the app.
     */
    private File getDownloadRootDirectory() {
        return FileUtils.getDirectory(
                Environment.DIRECTORY_DOCUMENTS,
                "Notes/GoogleDrive_download",
                mContext);
    }
    /**
     * Staging subfolder for attachments, nested inside the download root under the Attachments
     * name.
     */
    private File getDownloadAttachmentsDirectory() {
        return FileUtils.getDirectory(
                Environment.DIRECTORY_DOCUMENTS,
                "Notes/GoogleDrive_download/" + ATTACHMENTS_FOLDER,
                mContext);
    }

    /**
     * Downloads the database and, when requested, every listed attachment into the staging
     * directories, then verifies and copies them through doFinishDownloading. The info normally
     * comes from readGoogleDriveInfo; without a database file the download fails at once.
     */
    public void downloadFromGoogleDrive(final GoogleDriveInfo googleDriveInfo, final boolean isSyncAttachments, final OnDownloadCallback callback) {
        mDownloadCallback = callback;
        mGoogleDriveInfo = googleDriveInfo;
        startRunning();
        Log.i(TAG, "Starting downloadFromGoogleDrive...");
        if (Utils.isNull(googleDriveInfo.getDatabaseFile())) {
            processDownloadException(new Exception("Can't download from Google drive. Please check your connection settings and try again"));
            return;
        }

        File rootDir = getDownloadRootDirectory();
        // Old staging contents are removed first so the correctness checks see only files from
        // this download.
        FileUtils.clearDirectory(rootDir);
        File file = new File(rootDir, googleDriveInfo.getDatabaseFile().getName());
        // The name comes from Drive, so it must resolve inside the staging directory before
        // anything is written; a name such as ../x resolves outside and is rejected.
        if (!isInsideDirectory(rootDir, file)) {
            processDownloadException(new Exception("Invalid file name: " + googleDriveInfo.getDatabaseFile().getName()));
            return;
        }

        // Starting point for the stored download time, which later becomes the larger of this and
        // mLastTimeStampNew.
        mLastTimeStamp = Settings.get(mContext).getGoogleDriveLastDownloadTimeStamp();
        NoteTabDbHelper.get(mContext).getTabsForUploading(mLastTimeStamp);
        NoteDbHelper.get(mContext).getNotesForUploading(mLastTimeStamp);
        // Newest remote modification time of the database and attachments; for example a database
        // at 2000 and attachments up to 2600 give 2600.
        mLastTimeStampNew = Math.max(googleDriveInfo.getDatabaseFile().getModifiedTimeStamp(), GoogleDriveFileHolder.getMaxModifiedTimeStamp(googleDriveInfo.getAttachmentFiles()));

        mDriveServiceHelper.downloadFile(file, googleDriveInfo.getDatabaseFile().getId())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "onSuccess: " + googleDriveInfo.getDatabaseFile().getName());
                        // With attachment sync off, the database alone is verified and copied.
                        if (!isSyncAttachments) {
                            doFinishDownloading(isSyncAttachments);
                            return;
                        }
                        File directory = getDownloadAttachmentsDirectory();
                        FileUtils.clearDirectory(directory);
                        if (Utils.isNull(googleDriveInfo.getAttachmentFiles())) {
                            doFinishDownloading(isSyncAttachments);
                            return;
                        }
                        // The counter is set to the full attachment count before any download
                        // starts, so early completions cannot reach zero too soon.
                        setRestDownloadCounter(googleDriveInfo.getAttachmentFiles().size());
                        for (final GoogleDriveFileHolder googleDriveFileHolder : googleDriveInfo.getAttachmentFiles()) {
                            File file = new File(directory, googleDriveFileHolder.getName());
                            // Each attachment name gets the same containment check; one bad name
                            // fails the whole download and ends the loop, while downloads already
                            // started keep running and their later successes are ignored.
                            if (!isInsideDirectory(directory, file)) {
                                processDownloadException(new Exception("Invalid file name: " + googleDriveFileHolder.getName()));
                                return;
                            }
                            mDriveServiceHelper.downloadFile(file, googleDriveFileHolder.getId())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            // As for uploads, downloads that complete after a
                                            // failure has called stopRunning are ignored.
                                            if (!isRunning()) {
                                                return;
                                            }
                                            Log.i(TAG, "onSuccess: " + googleDriveFileHolder.getName());
                                            // Each completed file decrements the counter; the last
                                            // one brings it to zero and triggers the finish step.
                                            decRestDownloadCounter();
                                            checkAndFinishDownloading(isSyncAttachments);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.e(TAG, "onFailure: " + googleDriveFileHolder.getName());
                                            processDownloadException(e);
                                        }
                                    });
                        }
                        // Covers an empty attachment list, where the counter is already zero and
                        // the finish step runs here; with files still pending this call does
                        // nothing.
                        checkAndFinishDownloading(isSyncAttachments);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        processDownloadException(e);
                    }
                });
    }

    /**
     * Logs and reports a download failure; signalDownloadFinishedFailed also zeroes the counter
     * and clears the running flag.
     */
    private void processDownloadException(Exception e) {
        Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        signalDownloadFinishedFailed("Download error: " + e.getMessage());
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
     * appended so that a sibling such as GoogleDrive_download2/x, whose path starts with the same
     * characters, is not treated as inside. Returns false when a path cannot be resolved.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String dirPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Takes root downloaded directory and verify if the listed database exists.
     */
    private boolean checkDownloadedDatabaseForCorrectness() {

        File rootDir = getDownloadRootDirectory();
        if (Utils.isNull(rootDir) || !rootDir.exists()) {
            return false;
        }
        File[] files = rootDir.listFiles();
        if (Utils.isNull(files) || files.length == 0) {
            return false;
        }
        for (File file : files) {
            // Only the presence of a regular file named mynotes.db is checked, not its contents.
            if (file.isFile() && file.getName().equals("mynotes.db")) {
                return true;
            }
        }
        return false;
    }
    /**
     * On downloading operation complete we check listed files for its integrity.
     */
    private boolean checkDownloadedFilesForCorrectness(GoogleDriveInfo googleDriveInfo, boolean isSyncAttachments) {

        // The database is required in every case; attachment checks follow only with attachment
        // sync on.
        if (!checkDownloadedDatabaseForCorrectness()) {
            return false;
        }

        if (!isSyncAttachments) {
            return true;
        }

        if (Utils.isNull(googleDriveInfo.getAttachmentFiles()) || googleDriveInfo.getAttachmentFiles().size() == 0) {
            return true; //no attachments to download
        }

        File directory = getDownloadAttachmentsDirectory();
        if (Utils.isNull(directory) || !directory.exists()) {
            Log.e(TAG, "checkDownloadedFiles: Google drive attachments download directory not exists");
            return false;
        }
        File[] files =directory.listFiles();
        if (Utils.isNull(files)) {
            Log.e(TAG, "checkDownloadedFiles: No files in Google drive download directory");
            return false;
        }
        List<File> filesList = new ArrayList<>(Arrays.asList(files));

        for (GoogleDriveFileHolder googleDriveFileHolder : googleDriveInfo.getAttachmentFiles()) {
            // Every attachment listed on Drive needs a staged file with the same name; extra local
            // files are not rejected.
            if (!FileUtils.isExists(filesList, googleDriveFileHolder.getName())) {
                Log.e(TAG, "checkDownloadedFiles: Can't download file: " + googleDriveFileHolder.getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the staged database and, with attachment sync, the staged attachments into the app's
     * storage. Returns false on a missing context or info, on a failed listing where attachments
     * were expected, or on any exception, and true otherwise.
     */
    private boolean copyDownloadedFiles(GoogleDriveInfo googleDriveInfo, boolean isSyncAttachments) {

        if (Utils.isNull(mContext) || Utils.isNull(googleDriveInfo)) {
            return false;
        }

        try {
            File rootDir = getDownloadRootDirectory();
            File downloadAttachmentsDir = getDownloadAttachmentsDirectory();

            File dataDir = Environment.getDataDirectory();
            File attachmentDir = FileUtils.getAttachmentDirectory(mContext);
            // The operational database is closed before its file is replaced.
            DbSchemaHelper.get(mContext).closeOperationDatabase();
            File downloadedDatabaseFile = new File(rootDir, "//mynotes.db");
            // The live path is the data directory joined with the database path from BackupUtils.
            File liveDatabaseFile = new File(dataDir, BackupUtils.getFullDatabasePath(mContext));
            if (downloadedDatabaseFile.exists()) {
                FileUtils.copy(liveDatabaseFile, downloadedDatabaseFile);
            }

            if (!isSyncAttachments) {
                return true; //no need for synchronizing attachments
            }

            // list returns null when the directory is absent or cannot be read; that is accepted
            // only when no attachments were expected.
            String[] files = downloadAttachmentsDir.list();
            if (Utils.isNull(files)) {
                if (Utils.isNull(googleDriveInfo.getAttachmentFiles()) || googleDriveInfo.getAttachmentFiles().size()==0) {
                    return true; //no files to copy
                }
                return false; //coping files failed!
            }
            for (String name : files) {
                File downloadedFile = new File(downloadAttachmentsDir, name);
                // Names are kept unchanged between the staging directory and the attachment
                // directory.
                File attachmentFile = new File(attachmentDir, name);
                FileUtils.copy(attachmentFile, downloadedFile);
            }

            return true;
        }
        catch(Exception e) {
            Log.e(TAG, "copyDownloadedFiles: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return false;
        }
    }

    /**
     * Looks up a child of parentId by title and passes it on only if it is a folder; a file with
     * that title, or no match, is reported as success with null.
     */
    private void findFolder(String title,  String parentId, final OnFileHolderCallback callback) {
        findItem(title, parentId, new OnFileHolderCallback() {
            @Override
            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                if (Utils.isNull(googleDriveFileHolder) || !googleDriveFileHolder.isFolder()) {
                    callback.onSuccess(null);
                }
                else {
                    callback.onSuccess(googleDriveFileHolder);
                }
            }
            @Override
            public void onFailed(String errorMessage) {
                if (!Utils.isNull(callback)) {
                    callback.onFailed(errorMessage);
                }
            }
        });
    }

    /**
     * Counterpart of findFolder that accepts only non-folder items; a folder with that title
     * counts as not found.
     */
    private void findFile(String title, String parentId, final OnFileHolderCallback callback) {
        findItem(title, parentId, new OnFileHolderCallback() {
            @Override
            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                if (Utils.isNull(googleDriveFileHolder) || googleDriveFileHolder.isFolder()) {
                    callback.onSuccess(null);
                }
                else {
                    callback.onSuccess(googleDriveFileHolder);
                }
            }
            @Override
            public void onFailed(String errorMessage) {
                if (!Utils.isNull(callback)) {
                    callback.onFailed(errorMessage);
                }
            }
        });
    }

    /**
     * Lists the children of parentId, where the root lookups pass null, and picks the item whose
     * title matches through GoogleDriveFileHolder.getItem. Without a drive service it returns
     * without calling the callback.
     */
    private void findItem(final String title, String parentId, final OnFileHolderCallback callback) {

        if (Utils.isNull(mDriveServiceHelper)) {
            return;
        }

        mDriveServiceHelper
                .queryFiles(parentId)
                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                    @Override
                    public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolders) {
                        GoogleDriveFileHolder googleDriveFileHolder = GoogleDriveFileHolder.getItem(googleDriveFileHolders, title);
                        if (!Utils.isNull(callback) && !Utils.isNull(googleDriveFileHolder)) {
                            callback.onSuccess(googleDriveFileHolder);
                        }
                        else {
                            callback.onSuccess(null);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "Find error: " + exception.getMessage() + "\n" + Debug.getStackTrace(exception));
                        if (!Utils.isNull(callback)) {
                            callback.onFailed("Find error: " + exception.getMessage());
                        }
                    }
                });
    }

    private void init() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        mGoogleSignInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .requestEmail()
                        .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient =  GoogleSignIn.getClient(mContext, mGoogleSignInOptions);

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(mContext);

        // A service is built here only when an earlier session left a signed-in account; otherwise
        // it waits for handleSignInResult.
        if (!Utils.isNull(mGoogleSignInAccount)) {
            mDriveServiceHelper = new GoogleDriveService(
                    GoogleDriveService.getGoogleDriveService(
                            mContext,
                            mGoogleSignInAccount,
                            ROOT_FOLDER));
        }
    }

    /**
     * Asks Google to revoke the access granted to the app; nothing is done on completion.
     */
    private void revokeAccess() {
        mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    /**
     * Success is reported before the running flag is cleared, so isRunning is still true inside
     * the callback.
     */
    private void onUploadFinished() {
        if (!Utils.isNull(mUploadCallback)) {
            mUploadCallback.onSuccess();
        }
        stopRunning();
    }

    private void onUploadFinishedFailed(String errorMessage) {
        if (!Utils.isNull(mUploadCallback)) {
            mUploadCallback.onFailed(errorMessage);
        }
        stopRunning();
    }

    private void onDownloadFinished() {
        if (!Utils.isNull(mDownloadCallback)) {
            mDownloadCallback.onSuccess();
        }
        stopRunning();
    }

    private void onDownloadFinishedFailed(String errorMessage) {
        if (!Utils.isNull(mDownloadCallback)) {
            mDownloadCallback.onFailed(errorMessage);
        }
        stopRunning();
    }

    /**
     * Hands the current mGoogleDriveInfo to the info callback when one is set.
     */
    private void onGetInfoFinished() {
        if (!Utils.isNull(mOnGetInfoCallback)) {
            mOnGetInfoCallback.onSuccess(mGoogleDriveInfo);
        }
    }

    /**
     * Runs after each successful upload; only when the counter has dropped to zero or below are
     * timestamps saved and completion reported.
     */
    private void checkAndSignalUploadFinished() {
        if (mRestUploadCounter <= 0) {
            // The stored upload timestamp only moves forward, so it takes the maximum of the
            // previous value and the newest tab or note timestamp that hasDataForUploadingToGoogleDrive found.
            // Data not newer than this is not offered for upload again.
            Settings.get(mContext).setGoogleDriveLastUploadTimeStamp(Math.max(mLastTimeStamp, mLastTimeStampNew));
            // After uploading, the Drive file times are read back, and the download timestamp is
            // advanced to cover them. Files this device has just uploaded then do not look like
            // newer remote data. The upload is reported finished only after this read succeeds, and
            // failed when it fails.
            readGoogleDriveInfo(new OnGetInfoCallback() {
                @Override
                public void onSuccess(GoogleDriveInfo googleDriveInfo) {
                    Settings.get(mContext).setGoogleDriveLastDownloadTimeStamp(Math.max(mLastTimeStamp, googleDriveInfo.getMaxModifiedTimeStamp()));
                    onUploadFinished();
                }
                @Override
                public void onFailed(String errorMessage) {
                    onUploadFinishedFailed(errorMessage);
                }
            });
        }
    }

    /**
     * Finishes the download once no attachment downloads remain.
     */
    private void checkAndFinishDownloading(boolean isSyncAttachments) {
        if (mAttachmentsRestDownloadCounter <= 0) {
            doFinishDownloading(isSyncAttachments);
        }
    }

    /**
     * Zeroing the counter and clearing the running flag make late upload successes return early at
     * the isRunning check in uploadFile.
     */
    private void signalUploadFinishedFailed(String errorMessage) {
        setRestUploadCounter(0);
        onUploadFinishedFailed(errorMessage);
    }

    /**
     * Same reset for downloads before the failure is reported.
     */
    private void signalDownloadFinishedFailed(String errorMessage) {
        setRestDownloadCounter(0);
        onDownloadFinishedFailed(errorMessage);
    }

    /**
     * The counter is zeroed so the finish step cannot run a second time from a late callback
     * check. The result is committed only when every expected file is present and the copy
     * succeeded; otherwise the failure is reported.
     */
    private void doFinishDownloading(boolean isSyncAttachments) {
        setRestDownloadCounter(0);
        if (checkDownloadedFilesForCorrectness(mGoogleDriveInfo, isSyncAttachments) && copyDownloadedFiles(mGoogleDriveInfo, isSyncAttachments)) {
            Settings.get(mContext).setGoogleDriveLastDownloadTimeStamp(Math.max(mLastTimeStamp, mLastTimeStampNew));
            // clear is called on both helpers only after the new files are in place.
            NoteTabDbHelper.clear();
            NoteDbHelper.clear();
            // The upload time is set to the newest tab or note time now in the database, so data
            // just downloaded is not offered for upload again.
            Settings.get(mContext).setGoogleDriveLastUploadTimeStamp(NoteHelper.getMaxNotesTabsTimeStamp(mContext));
            onDownloadFinished();
        }
        else {
            onDownloadFinishedFailed("Download error: the downloaded files could not be checked or copied");
        }
    }

    private void setRestUploadCounter(int counter) {
        mRestUploadCounter = counter;
    }

    /**
     * The Integer field is unboxed, decremented and boxed again, so setRestUploadCounter has to
     * run first.
     */
    private void decRestUploadCounter() {
        mRestUploadCounter--;
    }

    private void setRestDownloadCounter(int counter) {
        mAttachmentsRestDownloadCounter = counter;
    }

    private void decRestDownloadCounter() {
        mAttachmentsRestDownloadCounter--;
    }

    /**
     * Ensures the Notes folder exists, uploads the database into it and, with attachment sync,
     * ensures an Attachments subfolder and uploads every attachment of the given notes there. The
     * database upload and the subfolder creation run concurrently, and completion is counted in
     * mRestUploadCounter.
     */
    private void uploadToGoogleDrive(final List<Note> notes, final boolean bSyncAttachments) {

        createFolderIfNotExist(ROOT_FOLDER, null, new OnFileHolderCallback() {
            @Override
            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                // A null folder holder stops the operation here.
                if (Utils.isNull(googleDriveFileHolder)) {
                    stopRunning();
                    return;
                }
                uploadDatabaseFile(googleDriveFileHolder.getId());
                // With attachment sync off the counter was set to 1, so the database upload alone
                // completes the operation.
                if (!bSyncAttachments) {
                    return;
                }
                createFolderIfNotExist(ATTACHMENTS_FOLDER, googleDriveFileHolder.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        if (Utils.isNull(googleDriveFileHolder)) {
                            stopRunning();
                            return;
                        }
                        uploadAttachmentsFiles(notes, googleDriveFileHolder.getId());
                    }
                    @Override
                    public void onFailed(String errorMessage) {
                        signalUploadFinishedFailed(errorMessage);
                    }
                });
            }
            @Override
            public void onFailed(String errorMessage) {
                signalUploadFinishedFailed(errorMessage);
            }
        });
    }

    /**
     * Delegates to the drive service, which finds or creates the folder under parentId; the holder
     * is logged as JSON and passed on.
     */
    private void createFolderIfNotExist(String title, String parentId, final OnFileHolderCallback callback) {
        mDriveServiceHelper
                .createFolderIfNotExist(title, parentId)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        Log.i(TAG, "onSuccess: " + new Gson().toJson(googleDriveFileHolder));
                        callback.onSuccess(googleDriveFileHolder);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "onFailure: " + exception.getMessage());
                        callback.onFailed(exception.getMessage());
                    }
                });
    }

    /**
     * The file is read from the data directory joined with the database path from BackupUtils; its
     * success decrements the shared counter like any attachment upload.
     */
    private void uploadDatabaseFile(String folderId) {
        DbSchemaHelper.get(mContext).closeOperationDatabase();
        File dataDir = Environment.getDataDirectory();
        File file = new File(dataDir, BackupUtils.getFullDatabasePath(mContext));

        uploadFile(file, folderId, new OnUploadCallback() {
            @Override
            public void onSuccess() {
                decRestUploadCounter();
                checkAndSignalUploadFinished();
            }
            @Override
            public void onFailed(String errorMessage) {
                signalUploadFinishedFailed(errorMessage);
            }
        });
    }

    /**
     * Uploads each attachment of one note, read locally by its name and sent with its title; a
     * note without an attachment list starts nothing.
     */
    private void uploadAttachmentsFiles(Note note, String folderId) {
        if (Utils.isNull(note) || Utils.isNull(note.getAttachments())) {
            return;
        }
        for (NoteAttachment attachment : note.getAttachments()) {
            File attachmentFile = FileUtils.getAttachmentFile(attachment.getName(), mContext);
            uploadFile(attachmentFile, folderId, attachment.getTitle(), new OnUploadCallback() {
                @Override
                public void onSuccess() {
                    decRestUploadCounter();
                    checkAndSignalUploadFinished();
                }
                @Override
                public void onFailed(String errorMessage) {
                    signalUploadFinishedFailed(errorMessage);
                }
            });
        }
    }

    /**
     * Starts every attachment upload at once without waiting; each completion is counted on its
     * own.
     */
    private void uploadAttachmentsFiles(List<Note> notes, String folderId) {
        if (Utils.isNull(notes)) {
            return;
        }
        for (Note note : notes) {
            uploadAttachmentsFiles(note, folderId);
        }
    }

    /**
     * Overload used for the database upload, which sends an empty title.
     */
    private void uploadFile(File file, String folderId, OnUploadCallback callback) {
        uploadFile(file, folderId, StringUtils.EMPTY_STRING, callback);
    }

    private void uploadFile(File file, String folderId, String attachmentTitle, final OnUploadCallback callback) {
        // The MIME type is derived from the file extension.
        String ext = FileUtils.getExtension(file.getName());
        String mimeType = FileUtils.fileExtension2MimeType(ext);

        mDriveServiceHelper
                .uploadFile(file, mimeType, folderId, attachmentTitle)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        // After a failure has cleared the running flag, a late success is dropped
                        // so the counter and callbacks are not touched again.
                        if (!isRunning()) {
                            return;
                        }
                        Log.i(TAG, "uploadFile success: " + new Gson().toJson(googleDriveFileHolder));
                        callback.onSuccess();

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "uploadFile error: " + exception.getMessage() + "\n" + Debug.getStackTrace(exception));
                        // Failures are not filtered by isRunning, so each failing upload reports
                        // its own error.
                        callback.onFailed("Upload error: " + exception.getMessage());
                    }
                });
    }

    /**
     * Callback for lookups; onSuccess may receive null, meaning no matching item was found rather
     * than an error.
     */
    interface OnFileHolderCallback {
        void onSuccess(GoogleDriveFileHolder googleDriveFileHolder);
        void onFailed(String errorMessage);
    }
    /**
     * Used both for uploads and for sign-out completion.
     */
    public interface OnUploadCallback {
        void onSuccess();
        void onFailed(String errorMessage);
    }
    public interface OnDownloadCallback {
        void onSuccess();
        void onFailed(String errorMessage);
    }
    /**
     * Receives the assembled remote listing, or an error message when a lookup fails.
     */
    public interface OnGetInfoCallback {
        void onSuccess(GoogleDriveInfo googleDriveInfo);
        void onFailed(String errorMessage);
    }

}
