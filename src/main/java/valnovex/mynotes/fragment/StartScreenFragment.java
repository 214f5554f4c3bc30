/*
 * Shows the current tab's notes as a list of titles read through NoteDbHelper, and starts
 * InputNoteActivity to open an existing note or add a new one. The list is reloaded in onResume
 * and when the REQUEST_NOTE result arrives; that result also triggers the base class's Google
 * Drive upload or sync button. mNotes and the adapter rows are rebuilt together, so a tapped
 * position picks the matching note.
 */
package valnovex.mynotes.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import valnovex.mynotes.NoteHelper;
import valnovex.mynotes.R;
import valnovex.mynotes.Settings;
import valnovex.mynotes.activity.InputNoteActivity;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.utils.ActivityEnabledListener;
import valnovex.mynotes.utils.BaseGoogleDriveFragment;
import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.Utils;

/**
 * Lists the titles of the current tab's notes; a tap opens a note in the editor, the add button a new one.
 */
public class StartScreenFragment extends BaseGoogleDriveFragment {
    private static final String ARG_NOTE_ID = "StartScreenFragment.note_id";
    private static final int REQUEST_NOTE = 1;

    private ListView mNotesListView;
    private List<Note> mNotes = new ArrayList<>();

    /**
     * A null noteId opens nothing at start; any other id is opened right after the fragment is
     * first created.
     */
    public static StartScreenFragment newInstance(Long noteId) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_NOTE_ID, noteId);
        StartScreenFragment fragment = new StartScreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Long noteId = (Long) getArguments().getSerializable(ARG_NOTE_ID);
        // Skipped when restoring from saved state, so recreating the fragment, for instance on
        // rotation, doesn't open the editor again.
        if (Utils.isNull(savedInstanceState) && !Utils.isNull(noteId)) {
            openNote(noteId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_start_screen, container, false);
        mNotesListView = v.findViewById(R.id.notes_list_view);
        mNotesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions line up because updateUI replaces mNotes together with the adapter.
                openNote(mNotes.get(position).getID());
            }
        });
        v.findViewById(R.id.add_note_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNote(Note.NEW_NOTE_ID);
            }
        });
        inflateGoogleDriveUIControls(v);
        return v;
    }

    private void openNote(Long noteId) {
        // The intent takes the current tab id now; the activity is started in the listener given
        // to getAvailableActivity, on the activity it passes in.
        final Intent intent = InputNoteActivity.newIntent(noteId, Settings.get(getContext()).getCurrentNoteTabId(), getContext());
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.startActivityForResult(intent, REQUEST_NOTE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NOTE) {
            // The result code isn't checked, so the list reloads however the editor finished.
            updateUI();
            uploadToGoogleDriveOrShowSyncButton(Settings.get(getContext()).isGoogleDriveSyncAttachments());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void updateUI() {
        // updateUI can be reached before onCreateView or after the fragment loses its context; it
        // does nothing until both the list view and a context exist.
        if (Utils.isNull(mNotesListView) || Utils.isNull(getContext())) {
            return;
        }
        mNotes = NoteDbHelper.get(getContext()).getNotes(Settings.get(getContext()).getCurrentNoteTabId());
        mNotesListView.setAdapter(createNotesAdapter(mNotes, getContext()));
    }

    /**
     * A row per note: its title, or the first line of its text when it has none.
     */
    public static ArrayAdapter<String> createNotesAdapter(List<Note> notes, Context context) {
        List<String> titles = new ArrayList<>();
        for (Note note : notes) {
            // For a list note, the items are first turned into text with NoteHelper.list2bodyText.
            String text = note.getNoteType().equals(Note.NoteTypes.LIST) ? NoteHelper.list2bodyText(note.getNoteItems()) : note.getBody();
            // The fallback trims the text and keeps everything before the first newline: a blank
            // line followed by "Milk" and then "Eggs" yields "Milk". A null text is replaced by
            // StringUtils.EMPTY_STRING before trimming.
            titles.add(StringUtils.coalesce(note.getTitle(), Utils.coalesce(text, StringUtils.EMPTY_STRING).trim().split("\n")[0]));
        }
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles);
    }
}
