/*
 * A single checklist row: a title and a done code are serialized, while the focus request and
 * caret position are transient view state that is not saved. The static helpers build new lists.
 * sortList reorders references to the same rows, while cloneList makes new rows with fresh view
 * state.
 */
package valnovex.mynotes.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.Utils;

/**
 * One row of a checklist.
 */
public class NoteItem implements Serializable {
    private String mTitle = StringUtils.EMPTY_STRING;
    private Integer mDone = DbSchema.NOT_DONE;
    /**
     * After deserialization these transient fields skip their initializers, so the boolean is
     * false and the Integer is null.
     */
    private transient boolean mShouldBeFocused = false;
    private transient Integer mSelectionPosition = -1;

    public enum TextSortOrder {
        NO_SORT,
        ASC,
        DESC
    }

    public NoteItem() {
    }

    public NoteItem(String title, Integer done) {
        mTitle = title;
        mDone = done;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Integer getDone() {
        return mDone;
    }

    public void setDone(Integer done) {
        mDone = done;
    }

    public boolean getShouldBeFocused() {
        return mShouldBeFocused;
    }

    public void setShouldBeFocused(boolean shouldBeFocused) {
        mShouldBeFocused = shouldBeFocused;
    }

    /**
     * That null comes back as -1, so callers always get a number, and -1 means no saved position.
     */
    public Integer getSelectionPosition() {
        return Utils.coalesce(mSelectionPosition, -1);
    }

    public void setSelectionPosition(Integer selectionPosition) {
        mSelectionPosition = selectionPosition;
    }

    /**
     * Returns a new list ordered by title in the given order (case-insensitive, stable), with the
     * done rows after the others when doneBottom is set.
     */
    public static List<NoteItem> sortList(List<NoteItem> items, TextSortOrder sortOrder, boolean doneBottom) {
        // The result is always a new list, so the caller's list keeps its order.
        List<NoteItem> rc = new ArrayList<>();
        if (Utils.isNull(items)) {
            return rc;
        }
        rc.addAll(items);
        if (sortOrder != TextSortOrder.NO_SORT) {
            // Null titles sort as empty strings, so they come first in ascending order.
            Comparator<NoteItem> byTitle = new Comparator<NoteItem>() {
                @Override
                public int compare(NoteItem i1, NoteItem i2) {
                    return String.CASE_INSENSITIVE_ORDER.compare(
                            Utils.coalesce(i1.getTitle(), StringUtils.EMPTY_STRING), Utils.coalesce(i2.getTitle(), StringUtils.EMPTY_STRING));
                }
            };
            // DESC uses the same comparator reversed; any value other than NO_SORT or ASC also
            // goes this way.
            Collections.sort(rc, sortOrder == TextSortOrder.ASC ? byTitle : byTitle.reversed());
        }
        if (doneBottom) {
            // Collections.sort is stable, so this second pass keeps the title order within each
            // group. Because false sorts before true, done rows go last. Example with ASC:
            // [b(done), c, a] becomes [a, b(done), c] and then [a, c, b(done)].
            Collections.sort(rc, new Comparator<NoteItem>() {
                @Override
                public int compare(NoteItem i1, NoteItem i2) {
                    return Boolean.compare(DbSchema.DONE.equals(i1.getDone()), DbSchema.DONE.equals(i2.getDone()));
                }
            });
        }
        return rc;
    }

    /**
     * Only the title and done values are copied. The title strings are shared, and they are
     * immutable. The copies start with default focus and selection.
     */
    public static List<NoteItem> cloneList(List<NoteItem> items) {
        List<NoteItem> rc = new ArrayList<>();
        if (Utils.isNull(items)) {
            return rc;
        }
        for (NoteItem item : items) {
            rc.add(new NoteItem(item.getTitle(), item.getDone()));
        }
        return rc;
    }
}
