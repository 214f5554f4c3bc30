/*
 * Exercises the note editor's attachments, background colour and font under Robolectric. Each test
 * starts InputNoteActivity through start and drives it with clicks that idle the main looper
 * afterwards. It reads back what was saved with stored, which pauses and resumes the same
 * activity. Content URIs are faked by registering byte streams with the shadow content resolver.
 * Background image loads are awaited by polling the image view's tag, so no test depends on fixed
 * timing for them.
 */
package valnovex.mynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import valnovex.mynotes.activity.AttachmentsPagerActivity;
import valnovex.mynotes.activity.InputNoteActivity;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.stubs.AppStorePaid;
import valnovex.mynotes.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * The application Robolectric creates for the current test; the activities and the database
     * helper share it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every call to start, so view, stored and the other helpers act on the most
     * recently started editor.
     */
    private ActivityController<InputNoteActivity> mController;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) {
        // setClass keeps the intent's action and extras but targets the editor, so intents shared
        // from other apps can be replayed; setup brings the activity to the resumed state.
        mController = Robolectric.buildActivity(InputNoteActivity.class, intent.setClass(mContext, InputNoteActivity.class)).setup();
        idle();
    }

    private <T extends View> T view(int id) {
        return mController.get().findViewById(id);
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    /** A content uri that streams the text. */
    private Uri content(String name, String text) {
        Uri uri = Uri.parse("content://files/" + name);
        // Registering the stream lets the app open the uri through the content resolver with no
        // provider behind it; the bytes use the platform default charset.
        shadowOf(mContext.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        return uri;
    }

    /** The note as stored on leaving the screen; a fresh database numbers its notes 1, 2, ... */
    private Note stored(long id) {
        // The pause makes the editor write the note, and the resume returns it to the foreground
        // so the test can go on with the same activity.
        mController.pause().resume();
        return NoteDbHelper.get(mContext).getNoteById(id);
    }

    /** Waits for the background load of an image view (it tags the view with the shown file). */
    private static void awaitLoaded(ImageView image) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about two seconds, each idling the looper so the loader's
        // posted result can land; the drawable assertion fails the test if it never does.
        for (int i = 0; i < 200 && image.getTag() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(image.getDrawable());
    }

    /** In the open colour or font dialog: picks a swatch, ticks "as default", presses OK. */
    private static void pick(int swatch) {
        // Swatch numbers index the children of the swatch frame, so the values passed in the tests
        // follow the layout's swatch order.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.color_swatches_frame)).getChildAt(swatch).performClick();
        dialog.findViewById(R.id.as_default_check_box).performClick();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void assertFont(int sizeSp, int color) {
        EditText body = view(R.id.note_body_edit_text);
        // The expected size is converted from sp to pixels with the current display metrics and
        // compared within 0.01 px to absorb float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, mContext.getResources().getDisplayMetrics()), body.getTextSize(), 0.01);
        assertEquals(color, body.getCurrentTextColor());
    }

    /**
     * Without pro the colour choice opens the get-pro dialog instead and leaves the background as
     * it was; with AppStorePaid set the choices apply and, ticked as defaults, also appear on a
     * new note.
     */
    @Test
    public void fontAndBackgroundDialogsApplyOnlyInPro() {
        start(new Intent());
        // The starting background colour is kept to show that the refused choice changed nothing.
        int background = ((ColorDrawable) view(R.id.content_frame).getBackground()).getColor();
        click(view(R.id.color_button));
        pick(1);
        // The latest dialog is now the upsell rather than the colour dialog, so its title
        // identifies it.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(mContext.getString(R.string.get_pro_title), title.getText().toString());
        assertEquals(background, ((ColorDrawable) view(R.id.content_frame).getBackground()).getColor());

        AppStorePaid.set(true);
        click(view(R.id.color_button));
        pick(1);
        // Seek bar progress 14 gives a 24 sp body text, as assertFont checks below.
        click(view(R.id.font_button));
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.font_size_seek_bar)).setProgress(14);
        pick(6);
        assertFont(24, 0xFFD32F2F);
        ((EditText) view(R.id.note_title_edit_text)).setText("Colours");
        // The title is set so the note is not empty and gets stored; as the first note in this
        // test's database it has id 1.
        assertEquals(0xFFFFF59D, stored(1).getColor().intValue());

        // A second, blank editor shows the defaults chosen above: the same font and background.
        start(new Intent());
        assertFont(24, 0xFFD32F2F);
        assertEquals(0xFFFFF59D, ((ColorDrawable) view(R.id.content_frame).getBackground()).getColor());
    }

    @Test
    public void attachFilesAndPhotoPreviewOpenAndDelete() throws Exception {
        start(new Intent());
        ShadowActivity activity = shadowOf(mController.get());
        // The file picker is started for result with request code 101; the reply carries two uris
        // in ClipData, as a multiple selection would.
        click(view(R.id.attach_file_button));
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        Intent picked = new Intent();
        // Two entries go in the ClipData: a text file and a png.
        picked.setClipData(ClipData.newRawUri(null, content("doc.txt", "hello")));
        picked.getClipData().addItem(new ClipData.Item(content("pic.png", "png")));
        activity.receiveResult(picker.intent, Activity.RESULT_OK, picked);

        click(view(R.id.photo_button));
        ShadowActivity.IntentForResult camera = activity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names the output uri; the test writes the photo bytes to the
        // attachment file named by that uri's last segment, as a camera would, then returns
        // RESULT_OK with no data.
        Uri photoUri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(FileUtils.getAttachmentFile(photoUri.getLastPathSegment(), mContext).toPath(), "jpg".getBytes());
        activity.receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        ViewGroup previews = view(R.id.attachments_frame_view);
        // Two picked files plus the photo give three previews.
        assertEquals(3, previews.getChildCount());
        for (int i = 0; i < 3; i++) {
            awaitLoaded(previews.getChildAt(i).findViewById(R.id.note_attachment_image_view));
        }
        Note note = stored(1);
        // The title comes from the uri's last segment, while the copied bytes are found through
        // the attachment's stored name.
        assertEquals("doc.txt", note.getAttachments().get(0).getTitle());
        File doc = FileUtils.getAttachmentFile(note.getAttachments().get(0).getName(), mContext);
        assertEquals("hello", new String(Files.readAllBytes(doc.toPath())));

        // Tapping the text file hands it to another app with ACTION_VIEW through the app's file
        // provider authority.
        click(previews.getChildAt(0).findViewById(R.id.note_attachment_frame_view));
        Intent external = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("valnovex.mynotes.valnovex.mynotes.provider", external.getData().getAuthority());

        click(previews.getChildAt(2).findViewById(R.id.note_attachment_frame_view));
        Intent pagerIntent = activity.getNextStartedActivityForResult().intent;
        // The pager is started by hand from the captured intent; it holds only the two image
        // attachments and opens on the second, the tapped photo.
        ViewPager pager = Robolectric.buildActivity(AttachmentsPagerActivity.class, pagerIntent).setup().get().findViewById(R.id.attachments_view_pager);
        idle();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        awaitLoaded(pager.findViewById(R.id.attachment_image_view));

        // The delete item is found by id in the popup's list rather than by position, and the
        // confirmation dialog's positive button then carries out the delete.
        click(previews.getChildAt(0).findViewById(R.id.note_attachment_menu_button));
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu_delete_photo_item) {
                menu.performItemClick(null, i, 0);
            }
        }
        idle();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Deleting removes the copied file from disk, its preview from the screen, and the
        // attachment from the stored note.
        assertFalse(doc.exists());
        assertEquals(2, previews.getChildCount());
        assertEquals(2, stored(1).getAttachments().size());
    }

    /**
     * ACTION_SEND joins subject and text with a newline into the body and attaches the stream;
     * ACTION_SEND_MULTIPLE attaches its streams in list order, so the second note's second file
     * holds "3".
     */
    @Test
    public void sharedSubjectTextAndStreamsOpenNewNotes() throws Exception {
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "S").putExtra(Intent.EXTRA_TEXT, "T")
                .putExtra(Intent.EXTRA_STREAM, content("a.txt", "1")));
        Note note = stored(1);
        assertEquals("S\nT", note.getBody());
        assertEquals("a.txt", note.getAttachments().get(0).getTitle());

        start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(content("b.txt", "2"), content("c.txt", "3")))));
        note = stored(2);
        assertEquals(2, note.getAttachments().size());
        assertEquals("3", new String(Files.readAllBytes(FileUtils.getAttachmentFile(note.getAttachments().get(1).getName(), mContext).toPath())));
    }
}
