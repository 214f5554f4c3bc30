/*
 * Links a placed widget's id to the id of the note it shows; the one-argument constructor leaves
 * the note id null until setNoteID. Both lookups scan the list in order and return the first
 * match, or null when nothing matches or either argument is null.
 */
package valnovex.mynotes.model;

import java.util.List;

import valnovex.mynotes.utils.Utils;

/**
 * Which note a placed widget shows.
 */
public class NoteWidget {
    private Long mID;
    private Long mNoteID;

    public NoteWidget(Long id) {
        mID = id;
    }

    public NoteWidget(Long id, Long noteId) {
        mID = id;
        mNoteID = noteId;
    }

    public Long getID() {
        return mID;
    }

    public Long getNoteID() {
        return mNoteID;
    }

    public void setNoteID(Long noteID) {
        mNoteID = noteID;
    }

    public static NoteWidget getWidgetById(List<NoteWidget> widgets, Long id) {
        if (!Utils.isNull(widgets) && !Utils.isNull(id)) {
            for (NoteWidget widget : widgets) {
                // The equals call is on the argument, so a widget whose own id is null never
                // matches.
                if (id.equals(widget.getID())) {
                    return widget;
                }
            }
        }
        return null;
    }

    public static NoteWidget getWidgetByNoteId(List<NoteWidget> widgets, Long noteId) {
        if (!Utils.isNull(widgets) && !Utils.isNull(noteId)) {
            for (NoteWidget widget : widgets) {
                // When several widgets show the same note, only the first in list order is
                // returned.
                if (noteId.equals(widget.getNoteID())) {
                    return widget;
                }
            }
        }
        return null;
    }
}
