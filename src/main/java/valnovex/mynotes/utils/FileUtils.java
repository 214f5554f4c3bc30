/*
 * File-system helpers for the app's own storage. Attachments always sit in an "attachments" folder
 * under the internal files directory, and attachment helpers elsewhere reach files by name through
 * getAttachmentFile. getDirectory instead prefers external app storage. Extensions are mapped to
 * MIME types through MimeTypeMap; that mapping decides both whether a file counts as an image and
 * how it is offered to viewer apps.
 */
package valnovex.mynotes.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String ATTACHMENTS_DIRECTORY = "attachments";

    /**
     * The folder subPath of the app's files of that type, made when missing.
     */
    public static File getDirectory(String environmentType, String subPath, Context context) {
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // storage is used then.
        File root = Utils.coalesce(context.getExternalFilesDir(environmentType), context.getFilesDir());
        File dir = new File(root, subPath);
        // The mkdirs result is ignored; it is false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes everything inside the folder, the folder itself stays.
     */
    public static void clearDirectory(File directory) {
        // listFiles returns null for a non-directory or on an I/O error, which ends the call with
        // nothing deleted.
        File[] files = Utils.isNull(directory) ? null : directory.listFiles();
        if (Utils.isNull(files)) {
            return;
        }
        for (File file : files) {
            // Subfolders are emptied first because File.delete fails on a directory that still has
            // contents.
            if (file.isDirectory()) {
                clearDirectory(file);
            }
            file.delete();
        }
    }

    public static File getAttachmentDirectory(Context context) {
        // Always internal storage, unlike getDirectory.
        File dir = new File(context.getFilesDir(), ATTACHMENTS_DIRECTORY);
        dir.mkdirs();
        return dir;
    }

    public static File getAttachmentFile(String name, Context context) {
        // The name is joined to the folder as given.
        return new File(getAttachmentDirectory(context), name);
    }

    /**
     * Copies source over destination.
     */
    public static void copy(File destination, File source) throws IOException {
        // Files.copy does not create missing parent folders, so they are made first.
        destination.getParentFile().mkdirs();
        // An existing destination is replaced.
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Exact, case-sensitive match on the name only, ignoring the folder.
     */
    public static boolean isExists(List<File> files, String name) {
        for (File file : files) {
            if (file.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text after the last dot, lower case; empty when there is none.
     */
    public static String getExtension(String fileName) {
        // Examples: "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and "README" and "name." both
        // give "".
        int dot = Utils.isNull(fileName) ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? StringUtils.EMPTY_STRING : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static String fileExtension2MimeType(String extension) {
        // MimeTypeMap expects a lower-case extension without the dot, which is what getExtension
        // returns; unknown or empty extensions fall back to application/octet-stream.
        return Utils.coalesce(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension), "application/octet-stream");
    }

    public static boolean isImageFileName(String fileName) {
        // Example: "a.png" maps to image/png and gives true, while "a.txt" or a name with no
        // extension gives false.
        return fileExtension2MimeType(getExtension(fileName)).startsWith("image/");
    }

    /**
     * Opens the attachment in an app that views its type, through the FileProvider of the authority.
     */
    public static void runExternalAppByFile(String fileName, String authority, Activity activity) {
        // FileProvider.getUriForFile throws IllegalArgumentException when the file is outside the
        // paths configured for that authority.
        Uri uri = FileProvider.getUriForFile(activity, authority, getAttachmentFile(fileName, activity));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, fileExtension2MimeType(getExtension(fileName)));
        // The read grant lets the viewer app open the content URI even though the file is in
        // private storage.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the type, this is only logged and the user sees nothing.
            Log.e(TAG, "runExternalAppByFile: " + e.getMessage());
        }
    }
}
