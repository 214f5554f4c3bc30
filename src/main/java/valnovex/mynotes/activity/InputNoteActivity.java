/*
 * Builds the note-input screen as a single InputNoteFragment configured from note, tab and widget
 * ids carried as Long intent extras; newIntent serves ordinary launches, newIntentWidget serves a
 * widget and takes its tab from Settings.
 */
package valnovex.mynotes.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.mynotes.Settings;
import valnovex.mynotes.fragment.InputNoteFragment;
import valnovex.mynotes.utils.SingleFragmentActivity;

public class InputNoteActivity extends SingleFragmentActivity {

    public static final String EXTRA_NOTE_ID = "EXTRA_NOTE_ID";
    public static final String EXTRA_TAB_ID = "EXTRA_TAB_ID";
    public static final String EXTRA_WIDGET_ID = "EXTRA_WIDGET_ID";

    public static Intent newIntent( Long noteId, Long tabId, Context context ) {
        Intent intent = new Intent( context, InputNoteActivity.class );
        intent.putExtra( EXTRA_NOTE_ID, noteId );
        intent.putExtra( EXTRA_TAB_ID, tabId );
        // The cast selects the Serializable overload, so the widget id is stored explicitly as
        // null.
        intent.putExtra( EXTRA_WIDGET_ID, (Long)null );
        return intent;
    }

    public static Intent newIntentWidget(Long noteId, Long widgetId, Context context ) {

        // A widget launch has no tab of its own, so the currently selected note tab stored in
        // Settings is used.
        Long tabId = Settings.get(context).getCurrentNoteTabId();

        Intent intent = new Intent(context, InputNoteActivity.class);
        intent.putExtra( EXTRA_NOTE_ID, noteId );
        intent.putExtra( EXTRA_TAB_ID, tabId );
        intent.putExtra( EXTRA_WIDGET_ID, widgetId );
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // Each extra was stored as a Serializable Long, so it is read back with
        // getSerializableExtra and cast; a null or absent extra becomes null.
        return InputNoteFragment.newInstance((Long)getIntent().getSerializableExtra(EXTRA_NOTE_ID), (Long)getIntent().getSerializableExtra(EXTRA_TAB_ID),
                (Long)getIntent().getSerializableExtra(EXTRA_WIDGET_ID) );
    }
}
