package valnovex.mynotes.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaScannerUtils {

    /**
     * Lets the media index learn that the file was added or removed.
     */
    public static void scanFileMedia(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
