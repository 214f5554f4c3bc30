/*
 * Holds the Drive database file entry and the attachment file entries from one Drive read. It is
 * Serializable so it can be passed between fragments and in intent extras. Its derived getters
 * treat a missing file or a missing list as zero.
 */
package valnovex.mynotes.google.drive;

import java.io.Serializable;
import java.util.List;

import valnovex.mynotes.utils.Utils;

// to send it as Serializable object in fragment
public class GoogleDriveInfo implements Serializable {
    private GoogleDriveFileHolder mDatabaseFile = null;
    private List<GoogleDriveFileHolder> mAttachmentFiles = null;

    public GoogleDriveFileHolder getDatabaseFile() {
        return mDatabaseFile;
    }

    public void setDatabaseFile(GoogleDriveFileHolder databaseFile) {
        mDatabaseFile = databaseFile;
    }

    public List<GoogleDriveFileHolder> getAttachmentFiles() {
        return mAttachmentFiles;
    }

    public void setAttachmentFiles(List<GoogleDriveFileHolder> attachmentFiles) {
        mAttachmentFiles = attachmentFiles;
    }

    public Integer getAttachmentsCount(){
        return !Utils.isNull(mAttachmentFiles)? mAttachmentFiles.size() : 0;
    }

    /**
     * Returns the newest modification time across the database file and all attachments, with a
     * missing side coalesced to 0. For example, a database at 1000 and newest attachment at 1500
     * gives 1500, and with neither set the result is 0.
     */
    public long getMaxModifiedTimeStamp(){
        long dbTimeStamp = getDatabaseModifiedTimeStamp();
        long attTimeStamp = Utils.coalesce( GoogleDriveFileHolder.getMaxModifiedTimeStamp(mAttachmentFiles), 0L);
        return Math.max(dbTimeStamp, attTimeStamp);
    }

    public long getDatabaseModifiedTimeStamp(){
        return !Utils.isNull(mDatabaseFile)?
                Utils.coalesce( mDatabaseFile.getModifiedTimeStamp(), 0L )
                : 0L;
    }

}
