package valnovex.mynotes.others;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import valnovex.mynotes.R;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteAttachment;
import valnovex.mynotes.utils.BitmapUtils;
import valnovex.mynotes.utils.FileUtils;
import valnovex.mynotes.utils.Utils;

/**
 * Brings files into a note: camera photos, picked or shared files, all stored in the attachments folder.
 */
public class AttachmentsHelper {
    private static final String TAG = "AttachmentsHelper";

    public interface OnAttachment {
        void onStartingTakePhoto(String currentPhotoFileName);
    }

    /**
     * The camera writes a file of a new name in the attachments folder; its result comes back as
     * request 100. The file is left to the camera to make, so a cancelled photo leaves nothing.
     */
    public static void takePhoto(Activity activity, BitmapUtils.BitmapSourceTypes sourceType, String authoritySuffix, OnAttachment onAttachment) {
        try {
            File file = createAttachmentFile("jpg", activity);
            file.delete();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + authoritySuffix, file));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            onAttachment.onStartingTakePhoto(file.getName());
            startActivityForResult(activity, intent, 100);
        } catch (IOException e) {
            Log.e(TAG, "takePhoto: " + e.getMessage());
        }
    }

    public static void browseAllFiles(Activity activity, int requestCode, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        startActivityForResult(activity, intent, requestCode);
    }

    /**
     * Copies the content into a new file of the attachments folder that keeps its extension; its
     * display name becomes the title. Only content uris are taken: a file uri could name the app's
     * own private files.
     */
    public static void attachFile(Note note, Uri uri, Context context) {
        String title = getDisplayName(uri, context);
        File file = null;
        try (InputStream in = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? context.getContentResolver().openInputStream(uri) : null) {
            if (Utils.isNull(in)) {
                throw new FileNotFoundException(uri.toString());
            }
            file = createAttachmentFile(FileUtils.getExtension(title), context);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            note.getAttachments().add(new NoteAttachment(file.getName(), title));
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "attachFile: " + e.getMessage());
            if (!Utils.isNull(file)) {
                file.delete();
            }
            Toast.makeText(context, R.string.attachment_error, Toast.LENGTH_LONG).show();
        }
    }

    public static void addAttachment(Note note, String fileName, BitmapUtils.BitmapSourceTypes sourceType, Context context) {
        note.getAttachments().add(new NoteAttachment(fileName, null));
    }

    /**
     * A new empty file with a unique name; an extension other than a short word is left out.
     */
    private static File createAttachmentFile(String extension, Context context) throws IOException {
        String prefix = new SimpleDateFormat("yyyyMMdd_HHmmss_", Locale.US).format(new Date());
        return File.createTempFile(prefix, extension.matches("[a-z0-9]{1,8}") ? "." + extension : "", FileUtils.getAttachmentDirectory(context));
    }

    private static String getDisplayName(Uri uri, Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (!Utils.isNull(cursor) && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getDisplayName: " + e.getMessage());
        }
        return uri.getLastPathSegment();
    }

    private static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.attachment_no_app, Toast.LENGTH_LONG).show();
        }
    }
}
