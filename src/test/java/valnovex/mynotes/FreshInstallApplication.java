package valnovex.mynotes;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valnovex.mynotes.stubs.AppStorePaid;

/**
 * Each test starts on a fresh install: the app's singletons that hold the last test's context are dropped,
 * and the app-store stand-in answers unpaid again.
 */
public class FreshInstallApplication extends Application {
    private static final String[] SINGLETONS = {
            "valnovex.mynotes.Settings", "valnovex.mynotes.database.DbSchemaHelper",
            "valnovex.mynotes.database.notes.NoteDbHelper", "valnovex.mynotes.database.tabs.NoteTabDbHelper",
            "valnovex.mynotes.google.drive.GoogleDrive"};

    @Override
    public void onCreate() {
        super.onCreate();
        AppStorePaid.set(false);
        try {
            for (String name : SINGLETONS) {
                Class<?> cls = Class.forName(name);
                for (Field field : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
