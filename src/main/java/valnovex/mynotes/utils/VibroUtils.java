/*
 * Runs a one-shot vibration of 30 or 100 ms, and returns quietly when there is no context,
 * vibrator service or hardware.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibroUtils {

    public static void vibroShort(Context context) {
        vibro(context, 30);
    }

    public static void vibroMedium(Context context) {
        vibro(context, 100);
    }

    private static void vibro(Context context, long milliseconds) {
        if (Utils.isNull(context)) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Utils.isNull(vibrator) || !vibrator.hasVibrator()) {
            return;
        }
        // From API 26 a VibrationEffect at the default strength is used; older versions take the
        // plain duration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else {
            vibrator.vibrate(milliseconds);
        }
    }
}
