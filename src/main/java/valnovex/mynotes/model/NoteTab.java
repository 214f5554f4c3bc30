/*
 * Tab with a fixed id, title and time stamp; it has no setters and, unlike Note, is not
 * Serializable. getMaxTimeStamp works like Note's: the largest stamp, with a null stamp counting
 * as 0, and a null or empty list giving 0.
 */
package valnovex.mynotes.model;

import java.util.List;

import valnovex.mynotes.utils.Utils;

/**
 * A tab that notes belong to.
 */
public class NoteTab {
    private Long mID;
    private String mTitle;
    private Long mTimeStamp;

    public NoteTab(Long id, String title, Long timeStamp) {
        mID = id;
        mTitle = title;
        mTimeStamp = timeStamp;
    }

    public Long getID() {
        return mID;
    }

    public String getTitle() {
        return mTitle;
    }

    public Long getTimeStamp() {
        return mTimeStamp;
    }

    public static long getMaxTimeStamp(List<NoteTab> tabs) {
        long rc = 0;
        if (!Utils.isNull(tabs)) {
            for (NoteTab tab : tabs) {
                rc = Math.max(rc, Utils.coalesce(tab.getTimeStamp(), 0L));
            }
        }
        return rc;
    }
}
