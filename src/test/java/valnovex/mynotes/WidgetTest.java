/*
 * Tests the black home-screen widget under Robolectric's ShadowAppWidgetManager. A placed widget
 * shows a placeholder until a note is bound to it, and then shows the note's title and its list
 * rows, with done items struck through. In the free version every widget tap, a row click
 * included, leads to GetProVersionActivity. In the pro version taps open the note, toggle an item,
 * switch to another note and add a new one. A binding is saved through WidgetNoteHelper and pushed
 * with WidgetHelper.forceUpdateAllWidgets, then the main looper is idled so the posted updates
 * land. The editor's widget button is tested too, as is the widget refreshing after an in-app
 * edit.
 */
package valnovex.mynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import valnovex.mynotes.activity.GetProVersionActivity;
import valnovex.mynotes.activity.InputNoteActivity;
import valnovex.mynotes.activity.SelectNoteActivity;
import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteItem;
import valnovex.mynotes.model.NoteWidget;
import valnovex.mynotes.stubs.AppStorePaid;
import valnovex.mynotes.widget.NoteItemsViewsFactoryBlack;
import valnovex.mynotes.widget.NotesAppWidgetBlack;
import valnovex.mynotes.widget.WidgetHelper;
import valnovex.mynotes.widget.WidgetNoteHelper;

/**
 * Home-screen widgets and the editor's widget button, on a placed black widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widgets and gives each one's current view for inspection.
     */
    private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mContext));

    /**
     * Sets the paid answer first, so everything the widget does afterwards sees it. Returns the
     * new widget's ID.
     */
    private int place(boolean pro) {
        AppStorePaid.set(pro);
        return mWidgets.createWidget(NotesAppWidgetBlack.class, R.layout.widget_layout_black);
    }

    /**
     * Saves a list-type note in the tab that Settings holds as current.
     */
    private Note saveNote(String title, NoteItem... items) {
        Note note = new Note(null, Settings.get(mContext).getCurrentNoteTabId());
        note.setTitle(title);
        note.setNoteType(Note.NoteTypes.LIST);
        note.setNoteItems(new ArrayList<>(Arrays.asList(items)));
        NoteHelper.saveNote(note, mContext, null);
        return note;
    }

    private Note shopNote(int widgetId) {
        // Example: milk not done and eggs done, so exactly the second row should be struck.
        Note note = saveNote("Shop", new NoteItem("milk", DbSchema.NOT_DONE), new NoteItem("eggs", DbSchema.DONE));
        WidgetNoteHelper.saveWidget(new NoteWidget((long) widgetId, note.getID()), mContext);
        WidgetHelper.forceUpdateAllWidgets(mContext);
        idle();
        return note;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up a view inside what the shadow shows for this widget.
     */
    private View view(int widgetId, int id) {
        return mWidgets.getViewFor(widgetId).findViewById(id);
    }

    private String title(int widgetId) {
        return ((TextView) view(widgetId, R.id.note_title_text_view_black)).getText().toString();
    }

    /**
     * The stub frame is visible while the widget has no note bound.
     */
    private boolean stubShown(int widgetId) {
        return view(widgetId, R.id.underground_inner_stub_frame_black).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks a widget view, runs the posted work and returns the activity the app started, if any.
     */
    private Intent tap(int widgetId, int id) {
        view(widgetId, id).performClick();
        idle();
        return shadowOf(mContext).getNextStartedActivity();
    }

    /** The widget's list as the host shows it: the factory's rows under the provider's template. */
    private ListView list(int widgetId) {
        final ListView list = (ListView) view(widgetId, R.id.note_body_list_view_black);
        // The factory gets an intent carrying only the widget ID, and onCreate loads that widget's
        // rows.
        final NoteItemsViewsFactoryBlack factory = new NoteItemsViewsFactoryBlack(mContext,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // As the host's adapter does: marks the row as a collection item, so its fill-in intent applies.
                ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
                // Inflates the row, so a click on it goes through its fill-in intent.
                return row.apply(mContext, parent);
            }
        });
        // A ListView creates child views only when measured and laid out. The 400 by 400 pixel
        // frame lets getChildAt return the visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        return list;
    }

    private TextView row(int widgetId, int position) {
        // Builds a new list on every call, so the row reflects the database at that moment.
        return (TextView) list(widgetId).getChildAt(position);
    }

    private boolean struck(TextView row) {
        // A row counts as struck when any StrikethroughSpan covers part of its text. The text must
        // be Spanned, or the cast throws.
        return ((Spanned) row.getText()).getSpans(0, row.length(), StrikethroughSpan.class).length > 0;
    }

    private InputNoteActivity editor(Intent intent) {
        return Robolectric.buildActivity(InputNoteActivity.class, intent).setup().get();
    }

    @Test
    public void widgetShowsStubThenItsNotesTitleAndRows() {
        int id = place(false);
        assertTrue(stubShown(id));
        shopNote(id);
        assertFalse(stubShown(id));
        assertEquals("Shop", title(id));
        assertEquals(2, list(id).getCount());
        assertEquals("milk", row(id, 0).getText().toString());
        // Rows on the black widget use white text.
        assertEquals(Color.WHITE, row(id, 0).getCurrentTextColor());
        assertEquals(Arrays.asList(false, true), Arrays.asList(struck(row(id, 0)), struck(row(id, 1))));
    }

    @Test
    public void freeVersionEveryTapOpensGetPro() {
        int id = place(false);
        shopNote(id);
        // The whole-note frame, the add button and the browse button each lead to the pro offer.
        for (int button : new int[] {R.id.all_frame_black, R.id.add_button_black, R.id.browse_button_black}) {
            assertEquals(GetProVersionActivity.class.getName(), tap(id, button).getComponent().getClassName());
        }
        ListView list = list(id);
        // A row click also leads to the pro offer in the free version instead of toggling the
        // item.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        Intent getPro = shadowOf(mContext).getNextStartedActivity();
        assertEquals(GetProVersionActivity.class.getName(), getPro.getComponent().getClassName());

        GetProVersionActivity activity = Robolectric.buildActivity(GetProVersionActivity.class, getPro).setup().get();
        activity.findViewById(R.id.purchase_button).performClick();
        // The text is compared in English, so the test depends on the default locale.
        assertEquals("Purchase not completed",
                ((TextView) activity.findViewById(R.id.purchase_result_text_view)).getText().toString());
    }

    @Test
    public void proVersionTapsReachTheirTargets() {
        int id = place(true);
        Note note = shopNote(id);

        // In the pro version, tapping the frame opens the editor for the bound note.
        Intent open = tap(id, R.id.all_frame_black);
        assertEquals(note.getID(), open.getSerializableExtra(InputNoteActivity.EXTRA_NOTE_ID));

        ListView list = list(id);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // Clicking row 0 sets milk to DONE in the database, and the rebuilt row shows it struck.
        assertEquals(DbSchema.DONE, NoteDbHelper.get(mContext).getNoteById(note.getID()).getNoteItems().get(0).getDone());
        assertTrue(struck(row(id, 0)));

        saveNote("Other");
        SelectNoteActivity select = Robolectric.buildActivity(SelectNoteActivity.class, tap(id, R.id.browse_button_black)).setup().get();
        // The selection screen's content has its ListView as the first child. The loop finds the
        // position of "Other", so the test expects its items to be titles.
        ListView notes = (ListView) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        int other = 0;
        while (!"Other".equals(notes.getItemAtPosition(other))) {
            other++;
        }
        // Picking a note with a null view rebinds the widget to it, as the changed title shows.
        notes.performItemClick(null, other, other);
        idle();
        assertEquals("Other", title(id));

        // + then Back without typing: nothing is stored and the widget keeps its note.
        Robolectric.buildActivity(InputNoteActivity.class, tap(id, R.id.add_button_black)).setup().pause();
        // Pausing the untouched editor stores nothing, so the widget still shows Other.
        idle();
        assertEquals("Other", title(id));

        // A second tap on + opens the editor again. OK with a title saves a new note, and the
        // widget switches to it.
        InputNoteActivity add = editor(tap(id, R.id.add_button_black));
        ((EditText) add.findViewById(R.id.note_title_edit_text)).setText("Added");
        add.findViewById(R.id.ok_button).performClick();
        idle();
        assertEquals("Added", title(id));
    }

    @Test
    public void editingTheNoteInTheAppRefreshesTheWidget() {
        int id = place(false);
        Note note = shopNote(id);
        // Opens the bound note by ID and tab. Saving it with OK refreshes the widget even in the
        // free version.
        InputNoteActivity editor = editor(InputNoteActivity.newIntent(note.getID(), note.getTabID(), mContext));
        ((EditText) editor.findViewById(R.id.note_title_edit_text)).setText("Shop today");
        editor.findViewById(R.id.ok_button).performClick();
        idle();
        assertEquals("Shop today", title(id));
    }

    @Test
    public void editorWidgetButtonPutsTheNoteOnAWidgetAndTakesItOff() {
        int id = place(false);
        Note note = saveNote("Shop", new NoteItem("milk", DbSchema.NOT_DONE));
        InputNoteActivity editor = editor(InputNoteActivity.newIntent(note.getID(), note.getTabID(), mContext));
        editor.findViewById(R.id.widget_button).performClick();
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the first entry of the dialog's list, which binds the note to the only placed
        // widget.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        idle();
        assertEquals("Shop", title(id));

        // Pressed again for a note that is on a widget, the button takes it off and the
        // placeholder returns.
        editor.findViewById(R.id.widget_button).performClick();
        idle();
        assertTrue(stubShown(id));
    }
}
