/*
 * Shows a swipeable full-screen gallery built from the serialized attachment list in the launching
 * intent. Only attachments whose names look like images become pages. Each page inflates its
 * layout and starts an asynchronous load that scales the file to the screen width while a loading
 * panel is shown. The pager starts at the page of the file name passed in.
 */
package valnovex.mynotes.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import valnovex.mynotes.R;
import valnovex.mynotes.model.NoteAttachment;
import valnovex.mynotes.utils.AssyncBitmapLoadAndShowTask;
import valnovex.mynotes.utils.FileUtils;
import valnovex.mynotes.utils.TouchImageView;

/**
 * Pages through the full images of a note's attachments, opened at the tapped one.
 */
public class AttachmentsPagerActivity extends AppCompatActivity {
    /**
     * Intent keys carry the class name as a prefix to keep them distinct from other screens'
     * extras.
     */
    private static final String EXTRA_ATTACHMENTS = "AttachmentsPager.attachments";
    private static final String EXTRA_FILE_NAME = "AttachmentsPager.file_name";

    /**
     * The pager only shows the files, so the note id is not needed.
     */
    public static Intent newIntent(Long noteId, ArrayList<NoteAttachment> attachments, String fileName, Context context) {
        Intent intent = new Intent(context, AttachmentsPagerActivity.class);
        // ArrayList is Serializable, so NoteAttachment must be too for this extra to be written
        // here and read back in onCreate.
        intent.putExtra(EXTRA_ATTACHMENTS, attachments);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments_pager);

        final List<String> fileNames = new ArrayList<>();
        // The cast is unchecked because the extra comes back as a plain Serializable; non-image
        // files are skipped, so page positions count images only.
        for (NoteAttachment attachment : (ArrayList<NoteAttachment>) getIntent().getSerializableExtra(EXTRA_ATTACHMENTS)) {
            if (FileUtils.isImageFileName(attachment.getName())) {
                fileNames.add(attachment.getName());
            }
        }

        ViewPager viewPager = findViewById(R.id.attachments_view_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return fileNames.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key object is its own view, as returned by instantiateItem.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = getLayoutInflater().inflate(R.layout.attachment_page_item, container, false);
                new AssyncBitmapLoadAndShowTask(fileNames.get(position), (TouchImageView) page.findViewById(R.id.attachment_image_view),
                        AssyncBitmapLoadAndShowTask.ScaleTypes.WIDTH, getResources().getDisplayMetrics().widthPixels,
                        AttachmentsPagerActivity.this, (ViewGroup) page.findViewById(R.id.attachment_loading_panel), null).executeAsync();
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // With image names b.jpg and c.png, tapping c.png starts at page 1; a name not among the
        // images gives -1, which is raised to the first page.
        viewPager.setCurrentItem(Math.max(0, fileNames.indexOf(getIntent().getStringExtra(EXTRA_FILE_NAME))));
    }
}
