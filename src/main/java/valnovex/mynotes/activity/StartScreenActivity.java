package valnovex.mynotes.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.mynotes.fragment.StartScreenFragment;
import valnovex.mynotes.utils.SingleFragmentActivity;

/**
 * The launcher screen: the notes of the current tab and the Google Drive sync.
 */
public class StartScreenActivity extends SingleFragmentActivity {
    private static final String EXTRA_NOTE_ID = "StartScreenActivity.note_id";

    public static Intent newIntent(Context context) {
        return new Intent(context, StartScreenActivity.class);
    }

    /**
     * Opens the start screen and at once the editor of the note.
     */
    public static Intent newIntent(Long noteId, Context context) {
        Intent intent = newIntent(context);
        intent.putExtra(EXTRA_NOTE_ID, noteId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return StartScreenFragment.newInstance((Long) getIntent().getSerializableExtra(EXTRA_NOTE_ID));
    }
}
