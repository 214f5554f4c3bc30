/*
 * Transparent-style widget: hands NotesAppWidgetBase the transparent layout, its view IDs, the
 * transparent border drawable and WidgetServiceTransparent, and keeps no logic of its own. White
 * is the default text colour when the note sets none.
 */
package valnovex.mynotes.widget;

import valnovex.mynotes.R;

public class NotesAppWidgetTransparent extends NotesAppWidgetBase
{
    /**
     * Becomes the scheme of each widget's data URI and the extra key that onReceive checks, so it
     * must differ from the other styles' keys.
     */
    public static final String WIDGET_IDS_KEY = "NotesAppWidgetTransparent";

    @Override
    protected int getWidgetLayoutResId() {
        return R.layout.widget_layout_transparent;
    }

    @Override
    protected String getWidgetIdsKey() {
        return WIDGET_IDS_KEY;
    }

    /**
     * Takes the note colour or border drawable and the click that opens the note.
     */
    @Override
    protected int getFrameResId() {
        return R.id.all_frame_transparent;
    }

    @Override
    protected int getNoteContentFrameResId() {
        return R.id.underground_inner_note_frame_transparent;
    }

    @Override
    protected int getStubFrameResId() {
        return R.id.underground_inner_stub_frame_transparent;
    }

    @Override
    protected int getTitleResId() {
        return R.id.note_title_text_view_transparent;
    }

    @Override
    protected int getReminderTimeStampFrameResId() {
        return R.id.reminder_timestamp_frame_transparent;
    }

    @Override
    protected int getReminderTimeStampResId() {
        return R.id.reminder_timestamp_text_view_transparent;
    }

    @Override
    protected int getLauncherImageResId() {
        return R.id.launcher_image_view_transparent;
    }

    /**
     * Used as the background whenever the note's colour is null or 0.
     */
    @Override
    protected int getBackgroundResId() {
        return R.drawable.widget_border_transparent;
    }

    /**
     * Receives the row-click template and the remote adapter that lists the note's items.
     */
    @Override
    protected int getListViewResId() {
        return R.id.note_body_list_view_transparent;
    }

    @Override
    protected int getBrowseButtonResId() {
        return R.id.browse_button_transparent;
    }

    @Override
    protected int getAddNoteButtonResId() {
        return R.id.add_button_transparent;
    }

    /**
     * Colour for title and timestamps when the note stores none or 0.
     */
    @Override
    protected int getTextColorDefaultResId() {
        return R.color.md_white_1000;
    }

    @Override
    protected int getCreatedTimeStampFrameResId() {
        return R.id.created_timestamp_frame_transparent;
    }

    @Override
    protected int getCreatedTimeStampResId() {
        return R.id.created_timestamp_text_view_transparent;
    }

    @Override
    protected int getTimeStampFrameResId() {
        return R.id.timestamp_frame_transparent;
    }

    @Override
    protected int getTimeStampResId() {
        return R.id.timestamp_text_view_transparent;
    }

    @Override
    protected Class getWidgetServiceClass() {
        return WidgetServiceTransparent.class;
    }
}
