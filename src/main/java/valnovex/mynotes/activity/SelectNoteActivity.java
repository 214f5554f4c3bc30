/*
 * Lets the user pick which note a widget shows. The notes of the current tab are loaded once and
 * shown in a bare ListView with the start screen's list adapter. The tapped note is linked to the
 * widget id from the intent, then all widgets are redrawn and the screen closes.
 */
package valnovex.mynotes.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import valnovex.mynotes.Settings;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.fragment.StartScreenFragment;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteWidget;
import valnovex.mynotes.widget.WidgetHelper;
import valnovex.mynotes.widget.WidgetNoteHelper;

/**
 * Lists the notes of the current tab; the tapped one goes on the widget.
 */
public class SelectNoteActivity extends AppCompatActivity {
    private static final String EXTRA_WIDGET_ID = "SelectNoteActivity.widget_id";

    public static Intent newIntent(Long widgetId, Context context) {
        Intent intent = new Intent(context, SelectNoteActivity.class);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // putExtra stored a boxed Long, which is Serializable, so it is read back that way; it is
        // null if the extra is absent.
        final Long widgetId = (Long) getIntent().getSerializableExtra(EXTRA_WIDGET_ID);
        final List<Note> notes = NoteDbHelper.get(this).getNotes(Settings.get(this).getCurrentNoteTabId());

        ListView listView = new ListView(this);
        // The adapter is built from the same list that is read at click time, so a position
        // indexes both.
        listView.setAdapter(StartScreenFragment.createNotesAdapter(notes, this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WidgetNoteHelper.saveWidget(new NoteWidget(widgetId, notes.get(position).getID()), SelectNoteActivity.this);
                // Redrawn after the link is saved, so the widget shows its new note.
                WidgetHelper.forceUpdateAllWidgets(SelectNoteActivity.this);
                finish();
            }
        });
        setContentView(listView);
    }
}
