/*
 * Draws a placeholder icon as a square bitmap the size of an image attachment, showing the file
 * extension in capitals, or ? when there is none.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PackageUtils {

    /**
     * A file-type icon: the file's extension written on a grey square.
     */
    public static Bitmap loadFileIcon(String fileName, Context context) {
        int size = DpToPxAndPxToDpUtils.convertDpToPixel(AssyncBitmapLoadAndShowTask.IMAGE_ATTACHMENT_SIZE_IN_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Text size and baseline scale with the side: at 64 px the text is 16 px, centred at x 32
        // with its baseline at y 38.4.
        paint.setTextSize(size / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(StringUtils.coalesce(FileUtils.getExtension(fileName), "?").toUpperCase(), size / 2f, size * 0.6f, paint);
        return bitmap;
    }
}
