package valnovex.mynotes.google.drive;

import com.google.api.services.drive.model.File;

import java.io.Serializable;
import java.util.List;

import valnovex.mynotes.utils.Utils;

/**
 * A Drive file's id, name, MIME type and modification time, kept apart from the Drive client so
 * it can travel in a Bundle.
 */
public class GoogleDriveFileHolder implements Serializable {
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private String mId;
    private String mName;
    private String mMimeType;
    private Long mModifiedTimeStamp;

    GoogleDriveFileHolder(File file) {
        mId = file.getId();
        mName = file.getName();
        mMimeType = file.getMimeType();
        mModifiedTimeStamp = Utils.isNull(file.getModifiedTime()) ? null : file.getModifiedTime().getValue();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Long getModifiedTimeStamp() {
        return mModifiedTimeStamp;
    }

    public boolean isFolder() {
        return FOLDER_MIME_TYPE.equals(mMimeType);
    }

    /**
     * The first item named title, or null.
     */
    public static GoogleDriveFileHolder getItem(List<GoogleDriveFileHolder> items, String title) {
        if (!Utils.isNull(items)) {
            for (GoogleDriveFileHolder item : items) {
                if (item.getName().equals(title)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Newest modification time of the items; 0 for none.
     */
    public static Long getMaxModifiedTimeStamp(List<GoogleDriveFileHolder> items) {
        long result = 0L;
        if (!Utils.isNull(items)) {
            for (GoogleDriveFileHolder item : items) {
                result = Math.max(result, Utils.coalesce(item.getModifiedTimeStamp(), 0L));
            }
        }
        return result;
    }
}
