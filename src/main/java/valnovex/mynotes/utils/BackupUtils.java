/*
 * Gives the database file's path relative to the data directory. For example,
 * /data/user/0/p/databases/n relative to /data gives user/0/p/databases/n.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.os.Environment;

import valnovex.mynotes.database.DbSchema;

public class BackupUtils {

    /**
     * The live database file's path relative to Environment.getDataDirectory().
     */
    public static String getFullDatabasePath(Context context) {
        return Environment.getDataDirectory().getAbsoluteFile().toPath()
                .relativize(context.getDatabasePath(DbSchema.DB_NAME).getAbsoluteFile().toPath()).toString();
    }
}
