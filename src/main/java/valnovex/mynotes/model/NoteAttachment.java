package valnovex.mynotes.model;

import java.io.Serializable;

/**
 * A file of a note: its stored file name in the attachments folder and its description.
 */
public class NoteAttachment implements Serializable {
    private String mName;
    private String mTitle;

    public NoteAttachment(String name, String title) {
        mName = name;
        mTitle = title;
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
