/*
 * Runs the app under Robolectric against the local stub Drive server and saves a picture of its
 * first screen as a PNG. The test points GoogleDriveService at the stub through a system property
 * before any activity exists. It then resolves the launcher activity from the package manager and
 * lets the main looper settle. Finally it draws the decor view into a bitmap and writes it under
 * target. The finally block stops the stub server whether the drawing succeeds or throws.
 */
package valnovex.mynotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.drive.DriveServer;
import valnovex.mynotes.google.drive.GoogleDriveService;

/**
 * Starts the app in its host (README): the stub Drive server, then the launcher's activity; writes
 * a PNG of the screen to target/app-start.png. Run with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Set before the activity is built so that Drive services created from then on use the
        // root URL that DriveServer.start returns for a server kept under target/drive-server.
        System.setProperty(GoogleDriveService.ROOT_URL_PROPERTY, DriveServer.start(new File("target/drive-server")));
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The launch intent names the launcher activity; if the manifest had no launcher entry
            // this would be null and the next line would throw a NullPointerException.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup runs create, start, post-create, resume and visible, so the window has a
            // laid-out decor view afterwards.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Thirty rounds of idling with 100 ms sleeps give about three seconds for background
            // work to post its results back to the main thread before the capture.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor's laid-out size; at w360dp-h640dp and xhdpi (a 2x
            // density) that is about 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // In native graphics mode this renders real pixels into the bitmap.
            decor.draw(new Canvas(bitmap));
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + launcher.getSimpleName() + ": " + png.getAbsolutePath());
        } finally {
            DriveServer.stop();
        }
    }
}
