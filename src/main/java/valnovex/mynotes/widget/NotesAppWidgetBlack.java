/*
 * Black-style widget: supplies the black layout, its view IDs, the black border drawable and
 * WidgetServiceBlack to NotesAppWidgetBase, which does all the work. Text the note gives no colour
 * falls back to white.
 */
package valnovex.mynotes.widget;

import valnovex.mynotes.R;

public class NotesAppWidgetBlack extends NotesAppWidgetBase {

    /**
     * Used as the URI scheme of per-widget data, as the onReceive extra key and as the style tag
     * sent to the list service.
     */
    public static final String WIDGET_IDS_KEY = "NotesAppWidgetBlack";

    @Override
    protected int getWidgetLayoutResId() {
        return R.layout.widget_layout_black;
    }

    @Override
    protected String getWidgetIdsKey() {
        return WIDGET_IDS_KEY;
    }

    /**
     * The view that takes the note colour or border and the whole-widget click.
     */
    @Override
    protected int getFrameResId() {
        return R.id.all_frame_black;
    }

    @Override
    protected int getNoteContentFrameResId() {
        return R.id.underground_inner_note_frame_black;
    }

    @Override
    protected int getStubFrameResId() {
        return R.id.underground_inner_stub_frame_black;
    }

    @Override
    protected int getTitleResId() {
        return R.id.note_title_text_view_black;
    }

    @Override
    protected int getReminderTimeStampFrameResId() {
        return R.id.reminder_timestamp_frame_black;
    }

    @Override
    protected int getReminderTimeStampResId() {
        return R.id.reminder_timestamp_text_view_black;
    }

    @Override
    protected int getLauncherImageResId() {
        return R.id.launcher_image_view_black;
    }

    /**
     * Shown when the note's colour is null or 0.
     */
    @Override
    protected int getBackgroundResId() {
        return R.drawable.widget_border_black;
    }

    /**
     * Gets both the row-click template and the remote adapter.
     */
    @Override
    protected int getListViewResId() {
        return R.id.note_body_list_view_black;
    }

    @Override
    protected int getBrowseButtonResId() {
        return R.id.browse_button_black;
    }

    @Override
    protected int getAddNoteButtonResId() {
        return R.id.add_button_black;
    }

    /**
     * Applied to title and timestamps when the note has no font colour of its own.
     */
    @Override
    protected int getTextColorDefaultResId() {
        return R.color.md_white_1000;
    }

    @Override
    protected int getCreatedTimeStampFrameResId() {
        return R.id.created_timestamp_frame_black;
    }

    @Override
    protected int getCreatedTimeStampResId() {
        return R.id.created_timestamp_text_view_black;
    }

    @Override
    protected int getTimeStampFrameResId() {
        return R.id.timestamp_frame_black;
    }

    @Override
    protected int getTimeStampResId() {
        return R.id.timestamp_text_view_black;
    }

    @Override
    protected Class getWidgetServiceClass() {
        return WidgetServiceBlack.class;
    }
}
