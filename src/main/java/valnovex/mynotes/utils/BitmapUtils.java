/*
 * Loads a stored attachment as a Bitmap. A missing file throws FileNotFoundException, while a file
 * that exists but has no image extension returns null, so callers can tell the two apart.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapUtils {

    public enum BitmapSourceTypes {
        ATTACHMENTS_DIRECTORY
    }

    /**
     * Decodes the stored file; null when it is not an image.
     */
    public static Bitmap loadBitmap(String fileName, BitmapSourceTypes sourceType, Context context) throws IOException {
        File file = FileUtils.getAttachmentFile(fileName, context);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // Only the extension is checked; BitmapFactory.decodeFile can still return null for
        // content it cannot decode.
        return FileUtils.isImageFileName(fileName) ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
