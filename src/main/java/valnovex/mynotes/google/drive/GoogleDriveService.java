/*
 * Wraps a Drive v3 client for listing, creating folders, uploading and downloading. Each public
 * call returns a Task run on this instance's single-thread executor, so calls on one instance
 * finish in the order they were made. A look-up and the create that follows it inside one call
 * don't interleave with another call on the same instance. Look-ups go through list, which pages
 * through a folder's children, and results come back as GoogleDriveFileHolder objects built from
 * the fields named in FIELDS.
 */
package valnovex.mynotes.google.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.Utils;

/**
 * Drive v3 calls, each run as a Task on one single-thread executor, so they complete in the order
 * they were made.
 */
public class GoogleDriveService {
    /** Java system property holding the Drive root URL; unset means the client's own. */
    public static final String ROOT_URL_PROPERTY = "mynotes.drive.rootUrl";
    /**
     * Limits each response to the four fields GoogleDriveFileHolder reads; a field left out here
     * would come back null.
     */
    private static final String FIELDS = "id, name, mimeType, modifiedTime";
    /**
     * One thread serves every call of this instance, which is what keeps the calls in order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public GoogleDriveService(Drive driveService) {
        mDriveService = driveService;
    }

    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        // The DRIVE_FILE scope only reaches files this app created or was given access to, so
        // listings and look-ups see only those.
        GoogleAccountCredential credential = GoogleAccountCredential
                .usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE))
                .setSelectedAccount(account.getAccount());
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(appName);
        // When the system property is set and not blank, every request goes to that root URL
        // instead of the client's default.
        String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
        if (!StringUtils.isNullOrBlank(rootUrl)) {
            builder.setRootUrl(rootUrl);
        }
        return builder.build();
    }

    /**
     * The files and folders directly in the folder (null = the Drive's root), trashed ones left out.
     */
    public Task<List<GoogleDriveFileHolder>> queryFiles(final String folderId) {
        return Tasks.call(mExecutor, new Callable<List<GoogleDriveFileHolder>>() {
            @Override
            public List<GoogleDriveFileHolder> call() throws Exception {
                // A null folderId lists the Drive's root.
                return list(folderId);
            }
        });
    }

    public Task<GoogleDriveFileHolder> createFolderIfNotExist(final String title, final String parentId) {
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
            @Override
            public GoogleDriveFileHolder call() throws Exception {
                // Takes the first child with this name; a match that isn't a folder doesn't count,
                // and a new folder is created beside it.
                GoogleDriveFileHolder folder = GoogleDriveFileHolder.getItem(list(parentId), title);
                if (!Utils.isNull(folder) && folder.isFolder()) {
                    return folder;
                }
                File metadata = new File()
                        .setName(title)
                        .setMimeType(GoogleDriveFileHolder.FOLDER_MIME_TYPE)
                        .setParents(Collections.singletonList(Utils.coalesce(parentId, "root")));
                return new GoogleDriveFileHolder(mDriveService.files().create(metadata).setFields(FIELDS).execute());
            }
        });
    }

    /**
     * Stores the file under its own name in the folder, replacing the content of a file so named;
     * the title is kept as the Drive file's description.
     */
    public Task<GoogleDriveFileHolder> uploadFile(final java.io.File file, final String mimeType, final String folderId, final String title) {
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
            @Override
            public GoogleDriveFileHolder call() throws Exception {
                // The Drive file is named after the local file, not after title; the title only
                // becomes the description.
                File metadata = new File().setName(file.getName()).setMimeType(mimeType).setDescription(title);
                FileContent content = new FileContent(mimeType, file);
                GoogleDriveFileHolder existing = GoogleDriveFileHolder.getItem(list(folderId), file.getName());
                // A same-named folder is never overwritten; a new file is created next to it
                // instead. Otherwise the first same-named file has its content and metadata
                // replaced and keeps its id, and parents are set only when creating.
                DriveRequest<File> request = Utils.isNull(existing) || existing.isFolder()
                        ? mDriveService.files().create(metadata.setParents(Collections.singletonList(Utils.coalesce(folderId, "root"))), content)
                        : mDriveService.files().update(existing.getId(), metadata, content);
                // Direct upload sends the whole content in a single request instead of using the
                // resumable protocol.
                request.getMediaHttpUploader().setDirectUploadEnabled(true);
                return new GoogleDriveFileHolder(request.setFields(FIELDS).execute());
            }
        });
    }

    public Task<Void> downloadFile(final java.io.File localFile, final String fileId) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Opening the stream empties any existing local file first, so a failed download
                // can leave it empty or partial; try-with-resources closes the stream either way.
                try (OutputStream out = new FileOutputStream(localFile)) {
                    mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
                }
                return null;
            }
        });
    }

    private List<GoogleDriveFileHolder> list(String folderId) throws java.io.IOException {
        List<GoogleDriveFileHolder> result = new ArrayList<>();
        // Drive returns children one page at a time; the loop starts with a null token for the
        // first page and continues until no next page token comes back.
        String pageToken = null;
        do {
            FileList files = mDriveService.files().list()
                    .setQ("'" + Utils.coalesce(folderId, "root") + "' in parents and trashed = false")
                    .setFields("nextPageToken, files(" + FIELDS + ")")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : files.getFiles()) {
                result.add(new GoogleDriveFileHolder(file));
            }
            pageToken = files.getNextPageToken();
        } while (!Utils.isNull(pageToken));
        return result;
    }
}
