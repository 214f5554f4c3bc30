/*
 * Lets the user create or edit one note, shown either as free text or as a checklist, in an
 * editable or a read-only mode. onCreate picks the note (a stored one by id, or a new one in a
 * tab) and merges in content from a share intent. onCreateView wires the toolbar and bottom
 * controls, and updateUI redraws everything from the shared mNote whenever its type, mode, colour,
 * font or content changes. In list mode a RecyclerView adapter and holder edit the note's NoteItem
 * list in place: Enter splits a row, backspace merges rows, and rows can be dragged and swiped.
 * Undo and redo run on the body edit text; list edits are rendered into that hidden view along
 * with a snapshot of the items taken before each change, and undo parses the text back into items.
 * Dialogs and other activities report back through onActivityResult by request code, and the note
 * is saved on many actions and on every pause.
 */
package valnovex.mynotes.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valnovex.mynotes.NoteHelper;
import valnovex.mynotes.NoteShortcutHelper;
import valnovex.mynotes.PermissionsHelper;
import valnovex.mynotes.R;
import valnovex.mynotes.Settings;
import valnovex.mynotes.activity.AttachmentsPagerActivity;
import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.database.notes.NoteDbHelper;
import valnovex.mynotes.drag_and_drop.ItemTouchHelperAdapter;
import valnovex.mynotes.drag_and_drop.OnStartDragListener;
import valnovex.mynotes.drag_and_drop.SimpleItemTouchHelperCallback;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.model.NoteAttachment;
import valnovex.mynotes.model.NoteItem;
import valnovex.mynotes.model.NoteWidget;
import valnovex.mynotes.others.AttachmentsHelper;
import valnovex.mynotes.others.GetProVersionHelper;
import valnovex.mynotes.utils.ActivityEnabledListener;
import valnovex.mynotes.utils.AssyncBitmapLoadAndShowTask;
import valnovex.mynotes.utils.BaseFragment;
import valnovex.mynotes.utils.BitmapUtils;
import valnovex.mynotes.utils.CustomEditText;
import valnovex.mynotes.utils.CustomListItemEditText;
import valnovex.mynotes.utils.DpToPxAndPxToDpUtils;
import valnovex.mynotes.utils.FileUtils;
import valnovex.mynotes.utils.KeyboardUtils;
import valnovex.mynotes.utils.MediaScannerUtils;
import valnovex.mynotes.utils.MessageUtils;
import valnovex.mynotes.utils.ProtectUtils;
import valnovex.mynotes.utils.ShowcaseHelper;
import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.TextViewUndoRedo;
import valnovex.mynotes.utils.UIUtils;
import valnovex.mynotes.utils.Utils;
import valnovex.mynotes.utils.VibroUtils;
import valnovex.mynotes.utils.WrapContentTextView;
import valnovex.mynotes.widget.WidgetHelper;
import valnovex.mynotes.widget.WidgetNoteHelper;

import static valnovex.mynotes.utils.Utils.isNull;

/**
 * Editor for a single note. It implements OnStartDragListener so the list adapter's long-press
 * handler can pass a row to mItemTouchHelper through onStartDrag.
 */
public class InputNoteFragment extends BaseFragment implements OnStartDragListener {
    private final static String TAG = "InputNoteFragment";

    private static final int UPDATE_INTERVAL = 2000;
    /**
     * Argument keys. The three ids are stored as Serializable boxed Longs, so null can be passed
     * for any of them. onCreate turns a null or deleted note id into a new note and a null tab id
     * into the current tab. EXTRA_ATTACHMENT_LIST is written back into the same arguments whenever
     * attachments are added from a share intent, the camera or the file browser.
     */
    private static final String EXTRA_NOTE_ID = "InputNote.note_id";
    private static final String EXTRA_TAB_ID = "InputNote.tab_id";
    private static final String EXTRA_WIDGET_ID = "InputNote.widget_id";
    private static final String EXTRA_ATTACHMENT_LIST = "InputNoteFragment.attachment_list";

    /**
     * Key under which takePhoto keeps the pending photo's file name in the fragment arguments; the
     * request code 100 branch of onActivityResult reads it back. The framework saves and restores
     * arguments with the fragment, so the name survives a recreation while the camera is in front.
     */
    private static final String EXTRA_CURRENT_PHOTO_FILENAME = "InputNoteFragment.EXTRA_CURRENT_PHOTO_FILENAME";

    /**
     * Request codes compared in onActivityResult. REQUEST_COLOR and REQUEST_FONT reach this
     * fragment because the dialogs are given it as their target fragment. REQUEST_PHOTO_PAGES is
     * passed to the host activity's startActivityForResult.
     */
    private static final int REQUEST_PHOTO_PAGES = 2;
    private static final int REQUEST_ATTACH_PHOTO = 3;
    private static final int REQUEST_COLOR = 4;
    private static final int REQUEST_FONT = 5;

    /**
     * Thumbnail sizes in dp for the attachment strip. Image files get the larger size and any
     * other file the smaller icon size. updateAttachmentsUI converts them to pixels and passes
     * half of the value as the second dimension.
     */
    private static final int ATTACHMENT_PHOTO_SIZE = 120;
    private static final int ATTACHMENT_FILE_ICON_SIZE = 60;

    private Note mNote;
    private TextView mNoteBodyTextView;
    private CustomEditText mNoteBodyEditText;
    private ViewGroup mNoteBodyScrollView;
    private ViewGroup mNoteBodyListScrollView;
    private TextView mNoteTitleTextView;
    private ViewGroup mContentFrameView;
    private CustomEditText mNoteTitleEditText;
    private TextView mTimeStampTextView;
    private ImageButton mHideAttachmentsButton;
    private ImageButton mShowAttachmentsButton;
    private ImageButton mPinButton;
    private ImageButton mWidgetButton;
    private ImageButton mColorButton;
    private ImageButton mPhotoButton;
    private HorizontalScrollView bottom_controls_scroll_frame_view;

    private ImageButton mAttachFileButton;
    private LinearLayout mAttachmentsFrameView;
    private ColorStateList mDefaultFontColor;
    private TextView mToolbarTitleTextView;
    private ImageButton mChangeModeButton;
    private ImageButton mOkButton;
    private ImageButton mChangeEditModeButton;
    private ImageButton mMenuButton;
    private ImageButton font_button;
    private ViewGroup timestamp_frame;
    private ViewGroup reminder_timestamp_frame;
    private TextView reminder_timestamp_text_view;
    private Long mWidgetId;
    private RecyclerView mNoteListRecyclerView;
    private ItemTouchHelper mItemTouchHelper;

    private ViewGroup created_timestamp_frame;
    private TextView created_timestamp_text_view;
    private ShowcaseHelper mShowcaseHelper;
    private String mCurrentPhotoFileName;
    private ImageButton undo_button;
    private ImageButton redo_button;
    private TextViewUndoRedo mTextViewUndoRedo;
    private ViewGroup content_outter_frame;

    /**
     * Lets anonymous listeners pass the fragment itself, rather than the listener object, as the
     * BaseFragment callback argument of NoteHelper calls.
     */
    final BaseFragment mThisForCallback = this;

    /**
     * Created on the first call to reloadNoteItemsListHolder, that is, the first time a LIST note
     * is rendered. It stays null while only text mode has been shown.
     */
    private NoteItemsListAdapter mListAdapter;

    /**
     * Factory for the editor. Any id may be null: a null note id opens a new note, a null tab id
     * falls back to the current tab, and a null widget id is simply carried into saves.
     */
    public static InputNoteFragment newInstance(Long noteId, Long tabId, Long widgetId) {
        Bundle args = new Bundle();

        InputNoteFragment fragment = new InputNoteFragment();

        args.putSerializable(EXTRA_NOTE_ID, noteId);
        args.putSerializable(EXTRA_TAB_ID, tabId);
        args.putSerializable(EXTRA_WIDGET_ID, widgetId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Re-sorts the note's items with no text order, so only the done-at-bottom setting can move
     * rows, and then shows them. The note is given the list that sortList returns, and the adapter
     * is given the note's list again, so both hold the same object even when sortList returns a
     * new one.
     */
    private void reloadNoteItemsListHolder() {
        if (isNull(mNote)) {
            return;
        }

        mNote.setNoteItems(NoteItem.sortList(
                mNote.getNoteItems(), NoteItem.TextSortOrder.NO_SORT, Settings.get(getContext()).isNoteDoneBottom()));

        if (isNull(mListAdapter)) {
            mListAdapter = new NoteItemsListAdapter(mNote.getNoteItems(), this);
            mNoteListRecyclerView.setAdapter(mListAdapter);
            // The touch helper is built once, together with the adapter, but is not attached here;
            // updateAttachmentToRecyclerView attaches it only when the note is editable.
            mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(mListAdapter, true));

            updateAttachmentToRecyclerView();
        }
        else {
            mListAdapter.setNoteItems(mNote.getNoteItems());
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing until reloadNoteItemsListHolder has created the helper, that is, until list
     * mode has been shown once. A read-only note's rows can't be dragged or swiped.
     */
    private void updateAttachmentToRecyclerView() {
        if (isNull(mItemTouchHelper)) {
            return;
        }

        // attachToRecyclerView(null) detaches the helper from the view it was on, which is how
        // switching to read-only turns drag and swipe off.
        mItemTouchHelper.attachToRecyclerView(isReadonly() ? null : mNoteListRecyclerView);
    }

    /**
     * Resolves which note to edit before any view exists. Example: arguments with note id 7 whose
     * row was deleted give -1, so a new note is created in the given tab (or in the current tab
     * when none was given) and gets the default colours. An id that is found loads the stored
     * note. processExternalIntent then merges shared content into whichever note was chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // -1 marks a new note. With no arguments at all, the screen creates a new note in the
        // current tab and has no widget id.
        Long noteId = -1L;
        Long tabId = Settings.get(getContext()).getCurrentNoteTabId();

        mWidgetId = null;

        if (! isNull(getArguments())) {
            noteId = (Long) getArguments().getSerializable(EXTRA_NOTE_ID);
            //check note id, if it was removed we shold use -1L
            if (isNull(noteId) || isNull(NoteDbHelper.get(getContext()).getNoteById(noteId))) {
                noteId = -1L;
            }
            tabId = (Long) getArguments().getSerializable(EXTRA_TAB_ID);
            if (isNull(tabId)) {
                tabId = Settings.get(getContext()).getCurrentNoteTabId();
            }
            mWidgetId = (Long) getArguments().getSerializable(EXTRA_WIDGET_ID);
        }

        mNote = null;
        // noteId is a boxed Long, so equals is used rather than ==, which would compare object
        // references.
        if (noteId.equals(-1L)) {
            mNote = new Note(null, tabId);
            NoteHelper.initDefaultNoteColors(mNote, getContext());
        }
        else {
            mNote = NoteDbHelper.get(getContext()).getNoteById(noteId);
        }

        processExternalIntent();
    }

    /**
     * Fills the note from a share intent of the host activity. Only ACTION_SEND and
     * ACTION_SEND_MULTIPLE are acted on; any other action leaves the note as loaded. The check
     * looks only at the activity's intent, so it also applies when an existing note id was given.
     */
    private void processExternalIntent() {

        if (isNull(mNote)) {
            return;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(androidx.fragment.app.FragmentActivity activity) {

                Intent intent = activity.getIntent();

                if (isNull(intent)) {
                    return;
                }

                if (!Intent.ACTION_SEND.equals(intent.getAction())
                        && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    return;
                }

                // Single share: the one stream, if present, becomes an attachment, and subject and
                // text become the body, replacing whatever body the note had. Example: subject
                // "Shopping" and text "milk" give "Shopping", a line break, then "milk". Text
                // alone gives "milk". If both are blank, the body becomes empty.
                if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (!isNull(imageUri)) {
                        AttachmentsHelper.attachFile(mNote, imageUri, getContext());
                    }

                    String titleString = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                    String bodyString = intent.getStringExtra(Intent.EXTRA_TEXT);

                    String noteText = StringUtils.EMPTY_STRING;

                    if (! StringUtils.isNullOrBlank(titleString)) {
                        noteText += titleString;
                    }

                    if (! StringUtils.isNullOrBlank(bodyString)) {
                        // A line break is added only when the subject already put something into
                        // noteText, so a share with only a body has no leading blank line.
                        noteText += !StringUtils.isNullOrBlank(noteText) ? "\n" : StringUtils.EMPTY_STRING;
                        noteText += bodyString;
                    }

                    mNote.setBody(noteText);
                }
                else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (! isNull(imageUris)) {
                        for (Uri imageUri : imageUris) {
                            AttachmentsHelper.attachFile(mNote, imageUri, getContext());
                        }
                    }
                }

                // Any send intent turns the attachment strip on, and the resulting list is stored
                // in the arguments under EXTRA_ATTACHMENT_LIST.
                Settings.get(getContext()).setNoteShowAttachments(true);

                if (!isNull(getArguments())) {
                    getArguments().putSerializable(EXTRA_ATTACHMENT_LIST, (ArrayList<NoteAttachment>) mNote.getAttachments());
                }

            }
        });

    }

    /**
     * Captures the layout's own body text colours. updateUI and the list rows fall back to this
     * default colour when the note has no font colour, so it must be read before the first
     * updateUI recolours the text.
     */
    private void readDefaults() {
        mDefaultFontColor = mNoteBodyTextView.getTextColors();
    }

    /**
     * Builds the views, wires every control and then renders the note. The host must be an
     * AppCompatActivity, because the toolbar is installed as its support action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_input_note,container,false);

        // Setup the Toolbar
        final Toolbar toolbar = v.findViewById(R.id.top_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(StringUtils.EMPTY_STRING);
        // Up navigation just finishes the activity. Edits are still stored, because onPause saves
        // the note as the screen goes away.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(androidx.fragment.app.FragmentActivity activity) {
                        if (!isNull(activity)) {
                            activity.finish();
                        }
                    }
                });
            }
        });

        mToolbarTitleTextView = v.findViewById(R.id.title_text_view);
        // A note without a database id has not been stored yet, so the header reads as adding
        // rather than changing.
        mToolbarTitleTextView.setText(isNull(mNote.getID()) ? R.string.add_note : R.string.change_note);

        mMenuButton = v.findViewById(R.id.menu_button);
        updateContextMenu();

        mOkButton = v.findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndClose();
            }
        });

        mChangeEditModeButton = v.findViewById(R.id.change_edit_mode_button);
        mChangeEditModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeNoteEditMode();
            }
        });

        undo_button = v.findViewById(R.id.undo_button);
        undo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewUndoRedo.undo();
                updateAfterUndoRedoOperation();
            }
        });

        redo_button = v.findViewById(R.id.redo_button);
        redo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewUndoRedo.redo();
                updateAfterUndoRedoOperation();
            }
        });

        mChangeModeButton = v.findViewById(R.id.change_mode_button);
        mChangeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeInputMode();
            }
        });

        mNoteBodyScrollView = v.findViewById(R.id.note_body_scroll_frame);
        mNoteBodyScrollView.setVisibility(View.VISIBLE);
        mNoteBodyListScrollView = v.findViewById(R.id.note_body_list_scroll_frame);
        mNoteBodyListScrollView.setVisibility(View.GONE);

        mNoteTitleTextView = v.findViewById(R.id.note_title_text_view);

        content_outter_frame = v.findViewById(R.id.content_outter_frame);
        mContentFrameView = v.findViewById(R.id.content_frame);

        mNoteTitleEditText = v.findViewById(R.id.note_title_edit_text);
        // Every title edit is copied into mNote at once. It reaches the database only with a later
        // saveNote call, such as the one in onPause.
        mNoteTitleEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                mNote.setTitle(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mNoteBodyTextView = v.findViewById(R.id.note_body_text_view);
        mNoteBodyEditText = v.findViewById(R.id.note_body_edit_text);
        // mBodyTextWatcher is a field initialised at construction, so it already exists here.
        // updateTextBodySilentUI removes and re-adds this same instance.
        mNoteBodyEditText.addTextChangedListener(mBodyTextWatcher);

        mNoteListRecyclerView = v.findViewById(R.id.note_body_list_view);
        mNoteListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mNoteListRecyclerView.setHasFixedSize(true);

        reminder_timestamp_frame =  v.findViewById(R.id.reminder_timestamp_frame);
        reminder_timestamp_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReminderDialog();
            }
        });
        reminder_timestamp_text_view =  v.findViewById(R.id.reminder_timestamp_text_view);

        created_timestamp_frame =  v.findViewById(R.id.created_timestamp_frame);
        created_timestamp_text_view =  v.findViewById(R.id.created_timestamp_text_view);

        timestamp_frame =  v.findViewById(R.id.timestamp_frame);
        mTimeStampTextView = v.findViewById(R.id.timestamp_text_view);

        mHideAttachmentsButton = v.findViewById(R.id.hide_attachments_button);
        mHideAttachmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.get(getContext()).setNoteShowAttachments(false);
                updateShowAttachmentsUI();
            }
        });
        mShowAttachmentsButton = v.findViewById(R.id.show_attachments_button);
        mShowAttachmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.get(getContext()).setNoteShowAttachments(true);
                updateShowAttachmentsUI();
            }
        });

        bottom_controls_scroll_frame_view = v.findViewById(R.id.bottom_controls_scroll_frame_view);

        mPinButton = v.findViewById(R.id.pin_button);
        mPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNull(mNote))
                    return;

                // Pin toggles between the two DbSchema values and, unlike text edits, is saved
                // immediately, before the icon is refreshed.
                mNote.setPin(mNote.getPin().equals(DbSchema.PINNED) ? DbSchema.UNPINNED : DbSchema.PINNED);
                NoteHelper.saveNote(mNote, mWidgetId, getContext(), mThisForCallback);
                updatePinButtonUI();
            }
        });
        mWidgetButton = v.findViewById(R.id.widget_button);
        mWidgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateWidgetButtonUI marks the button selected when a widget already shows this
                // note, so the same button either unbinds the note or opens the widget picker.
                if (mWidgetButton.isSelected()) {
                    removeNoteFromWidget();
                }
                else {
                    assignNoteToWidget();
                }
            }
        });
        font_button = v.findViewById(R.id.font_button);
        font_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog();
            }
        });
        mColorButton = v.findViewById(R.id.color_button);
        mColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog();
            }
        });
        mPhotoButton = v.findViewById(R.id.photo_button);

        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        mAttachFileButton = v.findViewById(R.id.attach_file_button);
        mAttachFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachFile();
            }
        });

        mAttachmentsFrameView = v.findViewById(R.id.attachments_frame_view);

        // readDefaults must run before updateUI, because updateUI falls back to the colour it
        // reads.
        readDefaults();

        // The undo history lives on the body edit text for both note types. In LIST mode that view
        // is hidden and holds the list rendered as text (see onNoteItemsAfterChanged).
        initUndoRedoWatcher(mNoteBodyEditText);

        updateUndoRedoUI();

        updateUI();
        updateAttachmentsUI();
        updateNoteEditModeUI();

        if (!isReadonly()) {
            setActivityResultOK();
        }

        return v;
    }

    /**
     * The history is capped at 100 steps.
     */
    private void initUndoRedoWatcher(TextView textView) {
        mTextViewUndoRedo = new TextViewUndoRedo(textView);
        mTextViewUndoRedo.setMaxHistorySize(100);
    }

    /**
     * Each button is enabled only when the helper has a step in that direction, and is dimmed to
     * 30% opacity otherwise. The null checks allow calls before the buttons have been found.
     */
    private void updateUndoRedoUI() {
        if (isNull(mTextViewUndoRedo)) {
            return;
        }

        if (!isNull(undo_button)) {
            undo_button.setEnabled(mTextViewUndoRedo.getCanUndo());
            undo_button.setAlpha(mTextViewUndoRedo.getCanUndo() ? 1.0f : 0.3f);
        }

        if (!isNull(redo_button)) {
            redo_button.setEnabled(mTextViewUndoRedo.getCanRedo());
            redo_button.setAlpha(mTextViewUndoRedo.getCanRedo() ? 1.0f : 0.3f);
        }

    }

    /**
     * Unbinds this note from its widget and refreshes all widgets. A note with no id is saved
     * first, before its id is passed to removeWidgetByNoteId; this save uses the overload without
     * the widget id.
     */
    private void removeNoteFromWidget() {
        if (isNull(getContext())) {
            return;
        }

        if (isNull(mNote) || isNull(mNote.getID())) {
            NoteHelper.saveNote(mNote, getContext(), mThisForCallback);
        }

        WidgetNoteHelper.removeWidgetByNoteId(mNote.getID(), getContext());
        WidgetHelper.forceUpdateAllWidgets(getContext());

        updateUI();
    }

    /**
     * Binds this note to a widget the user picks, saving the note first when it has no id. The
     * labels come from toStringList over the same widgets list, and the tapped index selects from
     * that list. Choosing a widget stores the note id on it, saves it, refreshes every widget and
     * redraws, so the widget button shows as selected. If permissions are missing, the flow ends
     * without a dialog.
     */
    private void assignNoteToWidget() {
        if (isNull(getContext())) {
            return;
        }

        if (isNull(mNote) || isNull(mNote.getID())) {
            NoteHelper.saveNote(mNote, getContext(), mThisForCallback);
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                if (!PermissionsHelper.checkAppPermissions(activity)) {
                    return;
                }

                if (isNull(getContext())) {
                    return;
                }

                final List<NoteWidget> widgets = WidgetNoteHelper.getAllWidgets(getContext());

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setIcon(R.mipmap.ic_widget);
                builder.setTitle(R.string.widget_select_title);

                // A checkedItem of -1 opens the list with nothing preselected.
                builder.setSingleChoiceItems(WidgetNoteHelper.toStringList(widgets, getContext()).toArray(new String[0]), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isNull(getContext())) {
                            return;
                        }
                        NoteWidget widget = widgets.get(which);
                        if (isNull(widget)) {
                            return;
                        }
                        widget.setNoteID(mNote.getID());

                        WidgetNoteHelper.saveWidget(widget, getContext());

                        WidgetHelper.forceUpdateAllWidgets(getContext());

                        dialog.dismiss();

                        updateUI();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * With no attachments, both toggle buttons stay hidden and the empty strip stays visible.
     * Otherwise the saved show-attachments setting decides: shown means the strip plus the hide
     * button, hidden means only the show button.
     */
    private void updateShowAttachmentsUI() {
        mHideAttachmentsButton.setVisibility(View.GONE);
        mShowAttachmentsButton.setVisibility(View.GONE);
        mAttachmentsFrameView.setVisibility(View.VISIBLE);

        if (isNull(mNote) || isNull(getContext()) || isNull(mNote.getAttachments()) || mNote.getAttachments().size() == 0) {
            return;
        }

        Boolean showAttachments = Settings.get(getContext()).isNoteShowAttachments();
        mHideAttachmentsButton.setVisibility(showAttachments ? View.VISIBLE : View.GONE);
        mShowAttachmentsButton.setVisibility(showAttachments ? View.GONE : View.VISIBLE);
        mAttachmentsFrameView.setVisibility(showAttachments ? View.VISIBLE : View.GONE);
    }

    /**
     * The popup is built afresh on each tap, so item visibility always reflects the current edit
     * mode and note type. Exactly one of the editable and read-only items appears, clearing is
     * offered only when the note is editable, and both sort items appear only for LIST notes.
     */
    private void updateContextMenu() {
        if (isNull(mMenuButton)) {
            return;
        }

        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                MenuBuilder menuBuilder = new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                inflater.inflate(R.menu.menu_note_input, menuBuilder);

                for (MenuItem item : menuBuilder.getVisibleItems()) {
                    switch (item.getItemId()) {

                        case R.id.menu_editable_mode_item:
                            item.setVisible(isReadonly());
                            break;

                        case R.id.menu_readonly_mode_item:
                            item.setVisible(!isReadonly());
                            break;

                        case R.id.menu_clear_content_item:
                            item.setVisible(!isReadonly());
                            break;

                        case R.id.menu_delete_item:
                            item.setVisible(true);
                            break;

                        case R.id.menu_sort_item:
                            item.setVisible(!isNull(mNote) && mNote.getNoteType().equals(Note.NoteTypes.LIST));
                            break;

                        case R.id.menu_sort_desc_item:
                            item.setVisible(!isNull(mNote) && mNote.getNoteType().equals(Note.NoteTypes.LIST));
                            break;

                        case R.id.menu_change_tab_item:
                            item.setVisible(true);
                            break;

                        case R.id.menu_share_item:
                            item.setVisible(true);
                            break;

                        case R.id.menu_reminder_item:
                            item.setVisible(true);
                            break;

                        case R.id.menu_create_shortcut_item:
                            item.setVisible(true);
                            break;
                    }
                }

                MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, v);
                optionsMenu.setForceShowIcon(true);
                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_editable_mode_item:
                            case R.id.menu_readonly_mode_item:
                                // Both mode items call the same toggle; only the visible one can
                                // be chosen.
                                changeNoteEditMode();
                                break;
                            case R.id.menu_clear_content_item:
                                clearNoteContentConfirm(mNote);
                                break;
                            case R.id.menu_delete_item:
                                NoteHelper.removeNoteConfirm(mNote, getContext(), mThisForCallback, true, null);
                                break;
                            case R.id.menu_sort_item:
                                sortNoteItems(NoteItem.TextSortOrder.ASC);
                                break;
                            case R.id.menu_sort_desc_item:
                                sortNoteItems(NoteItem.TextSortOrder.DESC);
                                break;
                            case R.id.menu_change_tab_item:
                                NoteHelper.changeTab(mNote, getContext(), mThisForCallback, null);
                                break;
                            case R.id.menu_share_item:
                                NoteHelper.shareNoteFull(mNote, getContext());
                                break;
                            case R.id.menu_reminder_item:
                                showReminderDialog();
                                break;
                            case R.id.menu_create_shortcut_item:
                                NoteShortcutHelper.createNoteShortcut(mNote, getContext());
                                break;
                        }
                        return false;
                    }
                    @Override public void onMenuModeChange(MenuBuilder menu) {}
                });
                optionsMenu.show();
            }
        });

    }

    private void showReminderDialog() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(androidx.fragment.app.FragmentActivity activity) {
                NoteHelper.showReminderDialog(mNote, activity);
            }
        });
    }

    /**
     * Confirms and clears through NoteHelper. On OK, the list, the attachment strip, the whole
     * view and every widget are refreshed from the cleared note. Cancel changes nothing.
     */
    private void clearNoteContentConfirm(Note note) {
        NoteHelper.clearNoteContentConfirm(note, getContext(), new MessageUtils.onDialogFinished() {
            @Override
            public void onOKPressed(String inputValue) {
                reloadNoteItemsListHolder();
                updateAttachmentsUI();
                updateUI();
                WidgetHelper.forceUpdateAllWidgets(getContext());
            }

            @Override
            public void onCancelPressed() {
            }
        });
    }

    /**
     * Opens the font dialog with the note's colour and its effective size from
     * NoteHelper.getFontSize. The result arrives in onActivityResult under REQUEST_FONT, which
     * reads the keys FontColor, FontSize and FontSetAsDefaults.
     */
    private void showFontDialog() {
        FontAndColorDialogFragment dialog = new FontAndColorDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("FontColor", mNote.getFontColor());
        args.putSerializable("FontSize", NoteHelper.getFontSize(mNote));
        dialog.setArguments(args);
        dialog.setTargetFragment(InputNoteFragment.this, REQUEST_FONT);
        dialog.show(getFragmentManager(), "Color");
    }

    /**
     * Opens the colour picker with its extra controls. onActivityResult reads Color and
     * SaveAsDefault from the result under REQUEST_COLOR.
     */
    private void showColorDialog() {
        ColorDialogFragment dialog = new ColorDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("ShowAdditionalControls", true);
        dialog.setArguments(args);
        dialog.setTargetFragment(InputNoteFragment.this, REQUEST_COLOR);
        dialog.show(getFragmentManager(), "Color");
    }

    /**
     * Starts a capture into the attachments directory. The file name reported by
     * onStartingTakePhoto is kept in the arguments so that the request code 100 branch of
     * onActivityResult can attach it.
     */
    private void takePhoto() {

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                AttachmentsHelper.takePhoto(activity, BitmapUtils.BitmapSourceTypes.ATTACHMENTS_DIRECTORY, ".valnovex.mynotes.provider", new AttachmentsHelper.OnAttachment() {
                    @Override
                    public void onStartingTakePhoto(String currentPhotoFileName) {
                        getArguments().putString(EXTRA_CURRENT_PHOTO_FILENAME, currentPhotoFileName);
                    }
                });
            }
        });

    }

    private void attachFile() {
        attachFiles();
    }

    /**
     * Opens the file browser with request code 101; the 101 branch of onActivityResult attaches
     * what comes back.
     */
    private void attachFiles() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                AttachmentsHelper.browseAllFiles(activity, 101, true);
            }
        });
    }

    /**
     * Sorts by title in the given order, which NoteHelper also saves, and then shows the returned
     * list. This is reached only from the sort menu items, which appear only for LIST notes, and
     * rendering a LIST note in updateUI has already created mListAdapter.
     */
    private void sortNoteItems(NoteItem.TextSortOrder sortOrder) {

        List<NoteItem> noteItems = NoteHelper.sortAndSaveNote(mNote, sortOrder, getContext(), mThisForCallback);

        mListAdapter.setNoteItems(noteItems);
        mListAdapter.notifyDataSetChanged();

        setActivityResultOK();
    }

    private void changeNoteEditMode() {
        if (isNull(mNote)) {
            return;
        }

        switchEditableMode(mNote.getNoteEditMode().equals(Note.NoteEditModes.READONLY)
                ? Note.NoteEditModes.EDITABLE
                : Note.NoteEditModes.READONLY);
    }

    /**
     * Stores the new mode right away, then refreshes everything that reads isReadonly: the
     * keyboard, the views, the lock icon, the menu, the drag-and-swipe helper and the undo
     * buttons. The mode is set first because each of those calls reads it.
     */
    private void switchEditableMode(Note.NoteEditModes noteEditMode) {
        if (isNull(mNote)) {
            return;
        }

        mNote.setNoteEditMode(noteEditMode);
        NoteHelper.saveNote(mNote, mWidgetId, getContext(), mThisForCallback);

        updateKeyboardState();
        updateUI();
        updateNoteEditModeUI();
        updateContextMenu();
        updateAttachmentToRecyclerView();
        updateUndoRedoUI();
    }

    /**
     * Picks the icon of the type-switch button from the current type. Clicking the button runs
     * changeInputMode, which converts the note to the other type.
     */
    private void updateNoteTypeUI() {
        if (isNull(mNote)) {
            return;
        }
        switch (mNote.getNoteType()) {
            case TEXT:
                mChangeModeButton.setImageResource(R.drawable.ic_check);
                break;
            case LIST:
                mChangeModeButton.setImageResource(R.drawable.ic_text);
                break;
        }
    }

    private void updateNoteEditModeUI() {
        if (isNull(mNote) || isNull(mChangeEditModeButton)) {
            return;
        }
        mChangeEditModeButton.setImageResource(mNote.getNoteEditMode().equals(Note.NoteEditModes.READONLY) ? R.drawable.ic_lock : R.drawable.ic_unlock);
    }

    /**
     * A missing note counts as read-only, so every editing control gated on this stays off when
     * there is no note.
     */
    private boolean isReadonly() {
        return isNull(mNote) || mNote.getNoteEditMode().equals(Note.NoteEditModes.READONLY);
    }

    /**
     * Rebuilds the whole attachment strip from mNote's list on every call, so any change to the
     * list only needs another call. Each preview is tagged with its position for menu actions and
     * with its file name for opening, and its thumbnail loads in the background. The method ends
     * with updateShowAttachmentsUI to settle visibility.
     */
    private void updateAttachmentsUI() {

        mAttachmentsFrameView.removeAllViews();

        int attachmentIndex = 0;
        for (final NoteAttachment noteAttachment: mNote.getAttachments()) {
            final View attachmentPreview = getLayoutInflater().inflate(R.layout.note_attachment_item, null);

            WrapContentTextView attachmentTextView = attachmentPreview.findViewById(R.id.note_attachment_text_view);
            // Shows the user's title when one is set, otherwise the file name; the delete
            // confirmation uses the same choice.
            attachmentTextView.setText(StringUtils.coalesce(noteAttachment.getTitle(), noteAttachment.getName()));
            attachmentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.get(getContext()).getAttachmentTitleFontSize());
            attachmentTextView.setTag(attachmentIndex);
            attachmentTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the caption edits the attachment's description; OK rebuilds the
                    // strip so the new caption shows.
                    NoteHelper.inputFileDescription(mNote, noteAttachment, getContext(), mThisForCallback, new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String inputValue) {
                            updateAttachmentsUI();
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
                }
            });

            final ImageView attachmentImageView = attachmentPreview.findViewById(R.id.note_attachment_image_view);
            attachmentImageView.setTag(noteAttachment.getName());

            ViewGroup frameView = attachmentPreview.findViewById(R.id.note_attachment_frame_view);
            // Tapping a preview first saves the note, so edits made here are stored before another
            // screen reads it. Non-image files open in an external app, using an authority string
            // formed from the package name plus a fixed suffix. Images open the pager at this
            // file.
            frameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(androidx.fragment.app.FragmentActivity activity) {
                            if (isNull(activity)) {
                                return;
                            }

                            NoteHelper.saveNote(mNote, mWidgetId, activity, mThisForCallback);

                            String fileName = (String)attachmentImageView.getTag();
                            if (!FileUtils.isImageFileName(fileName)) {
                                FileUtils.runExternalAppByFile(fileName, activity.getPackageName() + ".valnovex.mynotes.provider", activity);
                                return;
                            }
                            Intent i = AttachmentsPagerActivity.newIntent(mNote.getID(), (ArrayList<NoteAttachment>)mNote.getAttachments(), fileName, activity);
                            activity.startActivityForResult(i, REQUEST_PHOTO_PAGES);
                        }
                    });
                }
            });

            final ViewGroup attachmentImageProgressFrameView = attachmentPreview.findViewById(R.id.list_item_track_loading_photo);

            final ImageButton menuButton = attachmentPreview.findViewById(R.id.note_attachment_menu_button);
            // The position is captured in the tag before the counter advances, so preview n refers
            // to attachment index n. Every removal rebuilds the strip, which keeps these indexes
            // in step with the list.
            menuButton.setTag(attachmentIndex);
            attachmentIndex++;
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (isNull(getContext())) {
                        return;
                    }

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    inflater.inflate(R.menu.menu_attachment, menuBuilder);

                    for (MenuItem item : menuBuilder.getVisibleItems()) {
                        switch (item.getItemId()) {

                            case R.id.menu_delete_photo_item:
                                item.setVisible(true);
                                break;

                            case R.id.menu_description_photo_item:
                                item.setVisible(true);
                                break;

                            case R.id.menu_share_photo_item:
                                item.setVisible(true);
                                break;
                        }
                    }

                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, attachmentPreview);
                    optionsMenu.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_delete_photo_item:
                                    removeAttachment((int)menuButton.getTag(), StringUtils.coalesce(noteAttachment.getTitle(), noteAttachment.getName()));
                                    break;
                                case R.id.menu_description_photo_item:
                                    NoteHelper.inputFileDescription(mNote, noteAttachment, getContext(), mThisForCallback, new MessageUtils.onDialogFinished() {
                                        @Override
                                        public void onOKPressed(String inputValue) {
                                            updateAttachmentsUI();
                                        }

                                        @Override
                                        public void onCancelPressed() {
                                        }
                                    });
                                    break;
                                case R.id.menu_share_photo_item:
                                    shareAttachment((int)menuButton.getTag());
                                    break;
                            }
                            return false;
                        }
                        @Override public void onMenuModeChange(MenuBuilder menu) {}
                    });
                    optionsMenu.show();
                }
            });

            // Image files get the 120 dp preview and anything else the 60 dp icon. For example,
            // 120 dp is converted to pixels for the width, and half of that pixel value is passed
            // as the other size.
            int previewSize = !FileUtils.isImageFileName((String)attachmentImageView.getTag())
                    ? ATTACHMENT_FILE_ICON_SIZE
                    : ATTACHMENT_PHOTO_SIZE;

            AssyncBitmapLoadAndShowTask task = new AssyncBitmapLoadAndShowTask(
                    noteAttachment.getName(),
                    attachmentImageView,
                    AssyncBitmapLoadAndShowTask.ScaleTypes.WIDTH,
                    DpToPxAndPxToDpUtils.convertDpToPixel(previewSize),
                    DpToPxAndPxToDpUtils.convertDpToPixel(previewSize) / 2,
                    getContext(),
                    attachmentImageProgressFrameView,
                    new AssyncBitmapLoadAndShowTask.OnTaskFinished() {
                        @Override
                        public void onCompleted() {
                            //ignore
                        }
                    });

            // The thumbnail loads asynchronously. The completion callback does nothing, so the
            // strip is not redrawn when loading ends.
            task.executeAsync();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            mAttachmentsFrameView.addView(attachmentPreview, params);
        }

        updateShowAttachmentsUI();
    }

    /**
     * attachmentIndex is the position captured in the menu button's tag when the strip was built.
     */
    private void shareAttachment(int attachmentIndex) {
        NoteHelper.shareAttachment(mNote.getAttachments().get(attachmentIndex), getContext());
    }

    /**
     * Asks for confirmation, naming the attachment. On OK, the stored file is deleted if it exists
     * and its path is passed to MediaScannerUtils.scanFileMedia. The entry is then removed from
     * the note, the note is saved and the strip is rebuilt with fresh indexes.
     */
    private void removeAttachment(final int attachmentIndex, String name) {

        MessageUtils.ShowMessageBox(
                getString(R.string.attachment_remove_title),
                getString(R.string.attachment_remove_message, name),
                R.string.attachment_remove_confirm_ok,
                android.R.string.cancel,
                getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String inputValue) {
                        if (!isNull(mNote) && !isNull(mNote.getAttachments())) {
                            NoteAttachment attachment = mNote.getAttachments().get(attachmentIndex);
                            if (isNull(attachment)) {
                                return;
                            }
                            File storedFile = FileUtils.getAttachmentFile(attachment.getName(), getContext());
                            if (!isNull(storedFile) && storedFile.exists()) {
                                storedFile.delete();
                                MediaScannerUtils.scanFileMedia(storedFile.getAbsolutePath(), getContext());
                            }
                            mNote.getAttachments().remove(attachmentIndex);
                            NoteHelper.saveNote(mNote, mWidgetId, getContext(), mThisForCallback);
                            updateAttachmentsUI();
                        }
                    }
                    @Override
                    public void onCancelPressed() {
                    }
                });
    }

    private void updatePinButtonUI() {
        if (isNull(mNote))
            return;

        // Pinned notes get the pin icon; any other value gets the grey unpin icon.
        mPinButton.setImageResource(mNote.getPin().equals(DbSchema.PINNED) ? R.drawable.ic_pin : R.mipmap.ic_unpin_gray);
    }

    /**
     * Selected only when one of the widgets in the settings carries this note's id. A note that
     * has no id yet is never selected.
     */
    private void updateWidgetButtonUI() {
        mWidgetButton.setSelected(false);

        if (isNull(mNote) || isNull(mNote.getID())) {
            return;
        }

        NoteWidget widget = NoteWidget.getWidgetByNoteId(Settings.get(getContext()).getNoteWidgets(), mNote.getID());

        if (isNull(widget)) {
            return;
        }

        mWidgetButton.setSelected(true);

    }

    /**
     * Highlights the current list filter text, if any, in whichever view of the pair is on screen:
     * the text view in read-only mode, the edit text otherwise. A blank filter leaves both
     * untouched.
     */
    private void updateFilteredTextUI(TextView textView, TextView editText) {
        if (isNull(getContext()) || isNull(textView) || isNull(editText)) {
            return;
        }

        if (!StringUtils.isNullOrBlank(Settings.get(getContext()).getNoteFilterText())) {
            if (isReadonly()) {
                UIUtils.highlightText(
                        textView, Settings.get(getContext()).getNoteFilterText(),
                        getContext().getColor(R.color.highlight_text_color), getContext().getColor(R.color.highlight_background_color));
            }
            else {
                UIUtils.highlightText(
                        editText, Settings.get(getContext()).getNoteFilterText(),
                        getContext().getColor(R.color.highlight_text_color), getContext().getColor(R.color.highlight_background_color));
            }
        }
    }

    /**
     * Keeps the note body in step with the body edit text, refreshes the undo buttons after each
     * change and turns web addresses in the edited text into links. updateTextBodySilentUI
     * detaches it, but it stays attached when onNoteItemsAfterChanged writes list text, so mNote's
     * body follows list edits too.
     */
    private TextWatcher mBodyTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            mNote.setBody(s.toString());
            updateUndoRedoUI();

            Linkify.addLinks(s, Linkify.WEB_URLS);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Loads a body into both body views without side effects. The body is parsed as HTML, and both
     * the body watcher and the undo listener are removed while setText runs. Otherwise the watcher
     * would write the plain rendering of the HTML back into mNote, and the undo listener would
     * treat the load as an edit.
     */
    private void updateTextBodySilentUI(final String bodyTextString) {

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Spanned sp = StringUtils.fromHtml(bodyTextString);

                        mNoteBodyEditText.removeTextChangedListener(mBodyTextWatcher);
                        if (!isNull(mTextViewUndoRedo)) {
                            mTextViewUndoRedo.removeTextChangedListener();
                        }
                        mNoteBodyEditText.setText(sp);
                        mNoteBodyEditText.addTextChangedListener(mBodyTextWatcher);
                        if (!isNull(mTextViewUndoRedo)) {
                            mTextViewUndoRedo.initTextChangedListener();
                        }

                        mNoteBodyTextView.setText(sp);
                    }
                });
            }
        });
    }

    /**
     * Reloads the text body from mNote while trying to keep the cursor where it was. It then
     * reapplies the filter highlight and makes links in the read-only view clickable.
     */
    private void updateTextBodyUI() {

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(androidx.fragment.app.FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This is the selection start before the reload. It is -1 when the view
                        // has no selection, and setSelection then swallows the resulting
                        // exception.
                        int pos = mNoteBodyEditText.getSelectionStart();

                        updateTextBodySilentUI(mNote.getBody());

                        updateFilteredTextUI(mNoteBodyTextView, mNoteBodyEditText);

                        setSelection(mNoteBodyEditText, pos);

                        mNoteBodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                });
            }
        });
    }

    /**
     * Sets the cursor, ignoring positions the text can't hold, for example -1, or a position past
     * the end after the text got shorter; both make setSelection throw.
     */
    private void setSelection(EditText editText, int pos) {
        if (isNull(editText)) {
            return;
        }
        try {
            editText.setSelection(pos);
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Full redraw from mNote: colours, font sizes, title, timestamps, pin and widget buttons, and
     * then the body for the note's type. Read-only mode shows the text views and hides the edit
     * texts for both title and body. Callers run it after any change to type, mode, colour, font
     * or content.
     */
    @Override
    public void updateUI() {

        updateNoteTypeUI();

        if (isNull(mNote) || isNull(getContext())) {
            return;
        }

        content_outter_frame.setBackgroundColor(mNote.getColor());
        mContentFrameView.setBackgroundColor(mNote.getColor());

        // Titles use the note's font size plus 4 sp; for example, a size of 16 gives a 20 sp title
        // over a 16 sp body.
        mNoteTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NoteHelper.getFontSize(mNote)+4);
        mNoteTitleEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, NoteHelper.getFontSize(mNote)+4);
        mNoteBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NoteHelper.getFontSize(mNote));
        mNoteBodyEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, NoteHelper.getFontSize(mNote));

        Integer fontColor = mNote.getFontColor();
        // A font colour of null or 0 means none is set, so the layout default read by readDefaults
        // is used.
        if (isNull(fontColor) || fontColor.equals(0)) {
            fontColor = mDefaultFontColor.getDefaultColor();
        }
        mNoteBodyTextView.setTextColor(fontColor);
        mNoteBodyEditText.setTextColor(fontColor);
        mNoteTitleTextView.setTextColor(fontColor);
        mNoteTitleEditText.setTextColor(fontColor);
        created_timestamp_text_view.setTextColor(fontColor);
        mTimeStampTextView.setTextColor(fontColor);

        // This setText fires the title watcher, which writes the same title back into mNote.
        mNoteTitleEditText.setText(mNote.getTitle());

        mNoteTitleTextView.setText(mNote.getTitle());
        mNoteTitleEditText.setVisibility(isReadonly() ? View.GONE : View.VISIBLE);
        mNoteTitleTextView.setVisibility(isReadonly() ? View.VISIBLE : View.GONE);

        updateFilteredTextUI(mNoteTitleTextView, mNoteTitleEditText);

        // An empty title takes focus with the cursor at its end, so a new note starts at the
        // title. requestFocus fails while the edit text is hidden in read-only mode.
        if (StringUtils.isNullOrBlank(mNote.getTitle()) && mNoteTitleEditText.isEnabled() && mNoteTitleEditText.requestFocus()) {
            setSelection(mNoteTitleEditText, mNoteTitleEditText.getText().length());
        }

        // Each timestamp row shows only when its setting is on and, in addition, for the reminder
        // when the reminder is enabled, and for the other two when their formatted text is not
        // blank.
        reminder_timestamp_frame.setVisibility(mNote.getReminderEnabled().equals(DbSchema.ENABLED)
                && Settings.get(getContext()).isShowReminderTimeStamp() ? View.VISIBLE : View.GONE);

        String reminderTimeStampString = mNote.getReminderNextRunDateShortFormattedLocale(getContext());
        reminder_timestamp_text_view.setText(reminderTimeStampString);

        String createdTimeStampString = mNote.getCreatedTimeStampShortFormattedLocale(getContext());
        created_timestamp_frame.setVisibility(!StringUtils.isNullOrBlank(createdTimeStampString)
                && Settings.get(getContext()).isShowCreatedTimeStamp() ? View.VISIBLE : View.GONE);
        created_timestamp_text_view.setText(createdTimeStampString);

        String timeStampString = mNote.getTimeStampShortFormattedLocale(getContext());
        timestamp_frame.setVisibility(!StringUtils.isNullOrBlank(timeStampString)
                && Settings.get(getContext()).isShowTimeStamp() ? View.VISIBLE : View.GONE);
        mTimeStampTextView.setText(timeStampString);

        updatePinButtonUI();
        updateWidgetButtonUI();

        // All body containers are hidden first; then only those of the note's type are shown
        // again.
        mNoteBodyScrollView.setVisibility(View.GONE);
        mNoteBodyListScrollView.setVisibility(View.GONE);
        mNoteBodyEditText.setVisibility(View.GONE);
        mNoteBodyTextView.setVisibility(View.GONE);

        if (mNote.getNoteType().equals(Note.NoteTypes.TEXT)) {

            updateTextBodyUI();

            mNoteBodyEditText.setVisibility(isReadonly() ? View.GONE : View.VISIBLE);
            mNoteBodyTextView.setVisibility(isReadonly() ? View.VISIBLE : View.GONE);

            mNoteBodyScrollView.setVisibility(View.VISIBLE);

            // When a title is already present, focus moves to the end of the body instead.
            if (!StringUtils.isNullOrBlank(mNote.getTitle()) && mNoteBodyEditText.isEnabled() && mNoteBodyEditText.requestFocus()) {
                setSelection(mNoteBodyEditText, mNoteBodyEditText.getText().length());
            }

        } else if (mNote.getNoteType().equals(Note.NoteTypes.LIST)) {

            mNoteBodyListScrollView.setVisibility(View.VISIBLE);

            reloadNoteItemsListHolder();

            // Mirrors the list as text into the hidden body edit text with the watchers detached,
            // so later undo and redo start from the current list.
            updateTextBodySilentUI(NoteHelper.list2bodyText(mNote.getNoteItems()));

            // When a title is present and the note is editable, the last row is flagged for focus,
            // and onBindViewHolder consumes the flag. For example, three items flag index 2, while
            // an empty list gives position -1 and nothing is flagged.
            if (!StringUtils.isNullOrBlank(mNote.getTitle())) {
                int position = mListAdapter.getItemCount() - 1;
                if ((!isReadonly())
                        && (position >= 0 && position < mNote.getNoteItems().size())) {
                    mNote.getNoteItems().get(position).setShouldBeFocused(true);
                }
            }
        }

        // Posted so the scroll happens after layout, once the bar knows its width; the bar ends up
        // scrolled fully to the right.
        bottom_controls_scroll_frame_view.post(new Runnable() {
            @Override
            public void run() {
                bottom_controls_scroll_frame_view.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Hides the soft keyboard in read-only mode and shows it otherwise.
     */
    private void updateKeyboardState() {
        if (isReadonly()) {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    KeyboardUtils.hideKeyboard(activity);
                }
            });
        }
        else {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    KeyboardUtils.showKeyboard(activity);
                }
            });
        }
    }

    /**
     * Saves and finishes the activity; onPause saves once more as the screen goes away.
     */
    private void saveAndClose() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                NoteHelper.saveNote(mNote, mWidgetId, getContext(), mThisForCallback);
                activity.finish();
            }
        });
    }

    /**
     * Converts between body text and list items in memory only; a later save, such as the one in
     * onPause, stores the change. updateUI then shows the other body container.
     */
    private void changeInputMode() {
        if (isNull(mNote)) {
            return;
        }

        if (mNote.getNoteType().equals(Note.NoteTypes.TEXT)) {
            mNote.convertBody2List();
        }
        else if (mNote.getNoteType().equals(Note.NoteTypes.LIST)) {
            mNote.convertList2Body();
        }

        updateUI();
        updateContextMenu();
    }

    /**
     * Adapter over the list it is handed, which is mNote.getNoteItems() when it is built, on
     * reload and after a line split. Swaps and removals therefore change the note's list directly,
     * and saveNote(mNote) stores them. The adapter also serves as the ItemTouchHelper target for
     * drags and swipes.
     */
    private class NoteItemsListAdapter extends RecyclerView.Adapter<NoteItemsListHolder> implements ItemTouchHelperAdapter {

        private List<NoteItem> mNoteItems;
        private OnStartDragListener mDragStartListener;

        public List<NoteItem> getNoteItems() {
            return mNoteItems;
        }

        public NoteItemsListAdapter(List<NoteItem> noteItems, OnStartDragListener dragStartListener) {
            mNoteItems = noteItems;
            mDragStartListener = dragStartListener;
        }

        @NonNull
        @Override
        public NoteItemsListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.list_item_note_item, parent, false);

            return new NoteItemsListHolder(view);
        }

        /**
         * The focus flag is one-shot: it is cleared right after focus is requested, so later
         * rebinds of the row don't take focus again. A long press on the row frame starts a drag
         * through the fragment.
         */
        @Override
        public void onBindViewHolder(@NonNull NoteItemsListHolder holder, int position) {
            NoteItem noteItem = mNoteItems.get(position);
            holder.bind(noteItem, this);

            if (noteItem.getShouldBeFocused()) {
                holder.requestFocus(noteItem.getSelectionPosition());
                noteItem.setShouldBeFocused(false);
            }

            holder.getFrameView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mDragStartListener.onStartDrag(holder);
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mNoteItems.size();
        }

        public void setNoteItems(List<NoteItem> noteItems) {
            mNoteItems = noteItems;
        }

        /**
         * Removes a row if the index is valid, then rebinds from the row before it so its
         * neighbours redraw. For example, removing index 3 of five rows notifies a removal at 3
         * and a change starting at 2 with a count of 4, the remaining size. Removing index 0
         * starts the change at 0.
         */
        public void removeAt(int index) {
            if (isNull(mNoteItems)) {
                return;
            }

            if (index < 0 || index >= mNoteItems.size()) {
                return;
            }

            mNoteItems.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index - (index > 0 ? 1 : 0), mNoteItems.size());
        }

        /**
         * Takes an undo snapshot, swaps the two rows in the list, saves the note, moves the row on
         * screen and then records the new text for undo.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {

            onNoteItemsBeforeChanged(mNoteItems);

            Collections.swap(mNoteItems, fromPosition, toPosition);

            NoteHelper.saveNote(mNote, mWidgetId, getContext(), mThisForCallback);

            notifyItemMoved(fromPosition, toPosition);

            onNoteItemsAfterChanged();

            return true;
        }

        /**
         * Swipe handler. The last remaining row is never removed: its text is cleared, it is
         * unchecked and the device vibrates, so a swipe never empties the list. Any other row is
         * removed. Out-of-range positions are ignored.
         */
        @Override
        public void onItemDismiss(int position) {

            if (position < 0 || position >= mNoteItems.size()) {
                return;
            }

            onNoteItemsBeforeChanged(mNoteItems);

            if (mNoteItems.size() == 1) {
                NoteItem noteItem = mNoteItems.get(position);
                if (isNull(noteItem)) {
                    return;
                }
                noteItem.setTitle(StringUtils.EMPTY_STRING);
                noteItem.setDone(DbSchema.NOT_DONE);

                VibroUtils.vibroMedium(getContext());

                notifyItemChanged(position);
            }
            else {
                mNoteItems.remove(position);
                notifyItemRemoved(position);
            }

            onNoteItemsAfterChanged();
        }
    }

    /**
     * View holder for one list row, with a checkbox, a read-only text view, an edit text and a
     * delete button; it edits the bound NoteItem in place.
     */
    private class NoteItemsListHolder extends RecyclerView.ViewHolder {
        private NoteItem mNoteItem;
        private CheckBox mDoneCheckbox;
        private TextView mItemTextView;
        private ViewGroup mFrameView;

        /**
         * A user toggle sets the done flag, restyles the row and saves the note. With the
         * done-at-bottom setting on, the list is then re-sorted so the row moves into place.
         */
        private CompoundButton.OnCheckedChangeListener mDoneCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNoteItem.setDone(isChecked ? DbSchema.DONE : DbSchema.NOT_DONE);
                updateNoteItemUI();
                NoteHelper.saveNote(mNote, mWidgetId, getContext(), mThisForCallback);

                if (Settings.get(getContext()).isNoteDoneBottom()) {
                    reloadNoteItemsListHolder();
                }
            }
        };
        private CustomListItemEditText mItemEditText;

        /**
         * There is one watcher instance per holder, so it can remove and re-add itself while
         * splitting lines.
         */
        private TextWatcher mTextWatcher = getTextWatcher();

        /**
         * True while updateNoteItemUI sets the row text, so the watcher ignores binding and
         * neither takes an undo snapshot nor rewrites the title.
         */
        private boolean mManualItemChanging = false;
        private ImageButton mDeleteItemButton;
        /**
         * Set by bind. Inside the holder it shadows the fragment's field of the same name.
         */
        NoteItemsListAdapter mListAdapter;

        public NoteItemsListHolder(View itemView) {
            super(itemView);

            mFrameView = itemView.findViewById(R.id.list_item_frame_view);

            mDoneCheckbox = itemView.findViewById(R.id.list_item_check_item);
            mDoneCheckbox.setOnCheckedChangeListener(mDoneCheckboxListener);

            mItemTextView = itemView.findViewById(R.id.list_item_text_view);
            mItemEditText = itemView.findViewById(R.id.list_item_edit_text);
            mItemEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // Backspace at the start of a row merges it into the previous row; nothing happens
            // when only one row exists or for the first row. Example: with a previous row "milk  "
            // and a current row "eggs", the trailing spaces are trimmed to "milk" (length 4), the
            // previous row becomes "milk eggs" and its cursor goes to 5, just before "eggs". In
            // read-only mode the row is removed without merging.
            mItemEditText.addCallback(new CustomListItemEditText.OnCallback() {
                @Override
                public void OnBackPressedAtBegin() {
                    if (mListAdapter.getItemCount() <= 1) {
                        return;
                    }

                    int position = getAdapterPosition();
                    if (position <= 0) {
                        return;
                    }

                    onNoteItemsBeforeChanged(mListAdapter.getNoteItems());

                    mListAdapter.removeAt(position);

                    if (!isReadonly()) {

                        // position is at least 1 here, so this always picks the row above.
                        int selectNotePosition = position > 0 ? (position - 1) : position;
                        NoteItem prevNoteItem = mListAdapter.getNoteItems().get(selectNotePosition);
                        if (!isNull(prevNoteItem)) {

                            prevNoteItem.setShouldBeFocused(true);
                            String text = StringUtils.rtrim(prevNoteItem.getTitle());

                            // The added 1 skips the single space inserted between the two texts.
                            Integer selectionPos = text.length() + 1; //+1 (one space char)
                            text = text + StringUtils.ONE_SPACE_STRING + mItemEditText.getText();

                            prevNoteItem.setTitle(text);
                            prevNoteItem.setSelectionPosition(selectionPos);
                        }
                    }

                    onNoteItemsAfterChanged();
                }
            });

            mItemEditText.addTextChangedListener(mTextWatcher);

            mDeleteItemButton = itemView.findViewById(R.id.list_item_delete_button);
            // Delete button. The last remaining row is cleared and unchecked instead of removed.
            // Otherwise the row is removed, the note is saved, and focus goes to the row now at
            // the same index, or to the new last row when the deleted one was last. For example,
            // deleting index 2 of three focuses index 1, and deleting index 0 of three focuses the
            // new index 0.
            mDeleteItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    int adapterPosition = getAdapterPosition();
                                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1)
                                    // when the holder has no current position, so such taps are
                                    // ignored.
                                    if (adapterPosition < 0 || adapterPosition >= mListAdapter.getItemCount()) {
                                        return;
                                    }

                                    if (mListAdapter.getItemCount() == 1) {
                                        NoteItem noteItem = mListAdapter.getNoteItems().get(adapterPosition);
                                        if (isNull(noteItem)) {
                                            return;
                                        }
                                        onNoteItemsBeforeChanged(mListAdapter.getNoteItems());
                                        noteItem.setTitle(StringUtils.EMPTY_STRING);
                                        noteItem.setDone(DbSchema.NOT_DONE);

                                        VibroUtils.vibroMedium(getContext());

                                        NoteHelper.saveNote(mNote, getContext(), mThisForCallback);

                                        mListAdapter.notifyItemChanged(adapterPosition);
                                    }
                                    else {
                                        onNoteItemsBeforeChanged(mListAdapter.getNoteItems());

                                        mListAdapter.removeAt(adapterPosition);
                                        NoteHelper.saveNote(mNote, getContext(), mThisForCallback);

                                        if (mListAdapter.getItemCount() > 0 && (!isReadonly())) {

                                            if (adapterPosition >= mListAdapter.getItemCount()) {
                                                if ((--adapterPosition) <= 0) {
                                                    adapterPosition = 0;
                                                }
                                            }

                                            NoteItem focusedNoteItem = mListAdapter.getNoteItems().get(adapterPosition);
                                            focusedNoteItem.setShouldBeFocused(true);
                                        }
                                    }

                                    onNoteItemsAfterChanged();
                                }
                            });
                        }
                    });
                }
            });
        }

        /**
         * Posted so focus is requested after the row is attached and laid out. A negative pos puts
         * the cursor at the end of the text, and the keyboard is requested implicitly. Read-only
         * mode skips all of this.
         */
        public void requestFocus(final Integer pos) {
            if (isReadonly()) {
                return;
            }

            if (isNull(mItemEditText)) {
                return;
            }

            mItemEditText.post(new Runnable() {
                @Override
                public void run() {
                    if ((!isNull(mItemEditText)) && (!isNull(getContext()))) {
                        if (!mItemEditText.isEnabled()) {
                            return;
                        }
                        if (mItemEditText.requestFocus()) {
                            int selectionPos = pos >= 0 ? pos : (!isNull(mItemEditText.getText()) ? mItemEditText.getText().length() : 0);
                            setSelection(mItemEditText, selectionPos);

                            // Show the keyboard
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (!isNull(imm)) {
                                imm.showSoftInput(mItemEditText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Turns Enter into a new row. Without a line break, the text simply becomes the item
         * title. With one, the text is split and empty parts are kept: "abc" followed by a final
         * line break gives "abc" and "", while "ab", a break, then "cd" gives "ab" and "cd". The
         * first part stays in this row, set with the watcher detached so it doesn't re-enter. The
         * second part goes to the next row; only those two parts are used.
         */
        private TextWatcher getTextWatcher() {
            return new TextWatcher() {

                public void afterTextChanged(Editable s) {

                    if (mManualItemChanging) {
                        return;
                    }

                    onNoteItemsBeforeChanged(mNote.getNoteItems());

                    final String text = s.toString();

                    if (!text.contains("\n")) {

                        mNoteItem.setTitle(text);

                        onNoteItemsAfterChanged();

                        return;
                    }

                    String[] lines = text.split("\\r?\\n", -1);

                    if (lines.length == 0) {
                        return;
                    }

                    mItemEditText.removeTextChangedListener(this);
                    mItemEditText.setText(lines[0]);
                    mItemEditText.addTextChangedListener(this);

                    mNoteItem.setTitle(lines[0]);

                    int currentPos = getAdapterPosition();
                    if (currentPos < mListAdapter.getItemCount()) {

                        NoteItem currentNoteItem = (currentPos >= 0 && currentPos < mNote.getNoteItems().size()) ?
                                mNote.getNoteItems().get(currentPos) : null;

                        int nextPos = currentPos + 1;
                        NoteItem nextNoteItem = (nextPos < mNote.getNoteItems().size()) ?
                                mNote.getNoteItems().get(nextPos) : null;
                        // A following row is reused only when it is blank. When the following row
                        // is missing or not blank, a fresh unchecked item is inserted after this
                        // one.
                        if (isNull(nextNoteItem)
                                || (
                                        (!StringUtils.isNullOrBlank(nextNoteItem.getTitle()))
                                        &&
                                        (!StringUtils.isNullOrBlank(nextNoteItem.getTitle().trim()))
                                   )
                        ) {
                            nextNoteItem = new NoteItem();
                            nextNoteItem.setDone(DbSchema.NOT_DONE);
                            mNote.getNoteItems().add(nextPos, nextNoteItem);
                        }

                        // In read-only mode, any item inserted above stays as created and nothing
                        // gets focus.
                        if (!isReadonly()) {
                            nextNoteItem.setTitle(lines.length > 1 ? StringUtils.coalesce(lines[1], StringUtils.EMPTY_STRING) : StringUtils.EMPTY_STRING);
                            nextNoteItem.setDone(DbSchema.NOT_DONE);

                            // Pressing Enter at the very start of a row leaves a blank first part.
                            // The text moves down, and so does the done flag, while the row left
                            // behind is unchecked.
                            if ((lines.length > 1) && StringUtils.isNullOrBlank(lines[0])) {
                                if (!isNull(currentNoteItem)) {
                                    nextNoteItem.setDone(currentNoteItem.getDone());
                                    currentNoteItem.setDone(DbSchema.NOT_DONE);
                                }
                            }

                            // The next row takes focus with the cursor at 0, the rows from this
                            // one on are rebound, and the list scrolls to the new row.
                            nextNoteItem.setShouldBeFocused(true);
                            nextNoteItem.setSelectionPosition(0);

                            mListAdapter.setNoteItems(mNote.getNoteItems());
                            mListAdapter.notifyItemRangeChanged(currentPos, mListAdapter.getNoteItems().size());

                            scrollListToPosition(nextPos);
                        }
                    }

                    onNoteItemsAfterChanged();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            };
        }

        /**
         * A holder is reused for other items, and its listeners read mNoteItem and mListAdapter,
         * so both are replaced before the row redraws.
         */
        public void bind(NoteItem noteItem, NoteItemsListAdapter listAdapter) {
            mNoteItem = noteItem;
            mListAdapter = listAdapter;

            updateNoteItemUI();
        }

        /**
         * Draws the row from its item. The checkbox listener is detached while the state is set,
         * so binding is not taken as a user toggle that would save and re-sort. Titles are parsed
         * as HTML. Read-only mode shows the text view and hides the edit text and the delete
         * button. Done items are struck through in both views.
         */
        private void updateNoteItemUI() {
            mDoneCheckbox.setOnCheckedChangeListener(null);
            mDoneCheckbox.setChecked(mNoteItem.getDone().equals(DbSchema.DONE));
            mDoneCheckbox.setOnCheckedChangeListener(mDoneCheckboxListener);

            Spanned sp = StringUtils.fromHtml(mNoteItem.getTitle());

            mManualItemChanging = true;
            mItemEditText.setText(StringUtils.isNullOrBlank(mNoteItem.getTitle()) ? StringUtils.EMPTY_STRING : sp);
            mManualItemChanging = false;

            mItemTextView.setText(StringUtils.isNullOrBlank(mNoteItem.getTitle()) ? StringUtils.EMPTY_STRING : sp);
            updateFilteredTextUI(mItemTextView, mItemEditText);
            mItemTextView.setMovementMethod(LinkMovementMethod.getInstance());

            mItemEditText.setVisibility(isReadonly() ? View.GONE : View.VISIBLE);
            mItemTextView.setVisibility(isReadonly() ? View.VISIBLE : View.GONE);

            mItemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NoteHelper.getFontSize(mNote));
            mItemEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, NoteHelper.getFontSize(mNote));

            Integer fontColor = mNote.getFontColor();
            if (isNull(mNote.getFontColor()) || mNote.getFontColor().equals(0)) {
                fontColor = mDefaultFontColor.getDefaultColor();
            }
            mItemTextView.setTextColor(fontColor);
            mItemEditText.setTextColor(fontColor);

            mDeleteItemButton.setVisibility(isReadonly() ? View.GONE : View.VISIBLE);

            if (mNoteItem.getDone().equals(DbSchema.DONE)) {
                mItemEditText.setPaintFlags(mItemEditText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mItemTextView.setPaintFlags(mItemTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else {
                mItemEditText.setPaintFlags(mItemEditText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                mItemTextView.setPaintFlags(mItemTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }

        public ViewGroup getFrameView() {
            return mFrameView;
        }
    }

    /**
     * Starts a drag for the long-pressed row. mItemTouchHelper exists by then, because rows exist
     * only after reloadNoteItemsListHolder has created the adapter and the helper together.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Handles results of the dialogs and activities started here; any result other than RESULT_OK
     * is dropped. Colour and font changes apply only when ProtectUtils reports the pro version;
     * otherwise a dialog is shown and the choice is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (isNull(getContext())) {
            return;
        }

        if (requestCode == REQUEST_COLOR) {
            if (!ProtectUtils.isProLegalVersion(getContext())) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            if (data.getExtras().containsKey("Color")) {
                Integer colorInt = (Integer) data.getExtras().getSerializable("Color");
                Boolean setAsDefault = (Boolean)data.getExtras().getSerializable("SaveAsDefault");
                if (!isNull(setAsDefault) && setAsDefault) {
                    // SaveAsDefault also stores the colour as the default, storing 0 when the
                    // result carries no colour.
                    Settings.get(getContext()).setNoteBackgroundColorDefault(Utils.coalesce(colorInt, 0));
                }
                mNote.setColor(colorInt);
                NoteHelper.saveNote(mNote, mWidgetId, getContext(), this);

                updateUI();
            }
        }
        else if (requestCode == REQUEST_FONT) {
            if (!ProtectUtils.isProLegalVersion(getContext())) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            if (data.getExtras().containsKey("FontColor")
                    && data.getExtras().containsKey("FontSize")) {
                Integer fontColorInt = (Integer) data.getExtras().getSerializable("FontColor");
                Integer fontSizeInt = (Integer) data.getExtras().getSerializable("FontSize");
                Boolean setAsDefaults = (Boolean) data.getExtras().getSerializable("FontSetAsDefaults");

                if (!isNull(setAsDefaults) && setAsDefaults) {
                    // Font defaults follow the same rule: each missing value is stored as 0.
                    Settings.get(getContext()).setNoteFontColorDefault(Utils.coalesce(fontColorInt, 0));
                    Settings.get(getContext()).setNoteFontSizeDefault(Utils.coalesce(fontSizeInt, 0));
                }

                mNote.setFontColor(fontColorInt);
                mNote.setFontSize(fontSizeInt);
                NoteHelper.saveNote(mNote, mWidgetId, getContext(), this);

                updateUI();
            }
        }
        else if (requestCode == REQUEST_PHOTO_PAGES) {
            // The preview tap saved the note before the pager opened, so replacing mNote with the
            // stored copy loses no edits made here.
            mNote = NoteDbHelper.get(getContext()).getNoteById(mNote.getID());
            setActivityResultOK();

            updateAttachmentsUI();
        }
        else if (requestCode == 600) {
            // The same reload from the database, followed by a full redraw.
            mNote = NoteDbHelper.get(getContext()).getNoteById(mNote.getID());
            updateUI();
            setActivityResultOK();
        }
        else if (requestCode == 100) {

            // Attaches the photo whose name takePhoto stored in the arguments; without that name,
            // nothing is added. The strip is switched on and the attachment list is stored back
            // into the arguments.
            if ((isNull(getArguments())) || isNull(getContext())) {
                return;
            }

            String currentPhotoFileName = getArguments().getString(EXTRA_CURRENT_PHOTO_FILENAME);

            if (isNull(currentPhotoFileName)) {
                return;
            }

            Settings.get(getContext()).setNoteShowAttachments(true);

            AttachmentsHelper.addAttachment(mNote,
                    currentPhotoFileName, BitmapUtils.BitmapSourceTypes.ATTACHMENTS_DIRECTORY, getContext());

            getArguments().putSerializable(EXTRA_ATTACHMENT_LIST, (ArrayList<NoteAttachment>)mNote.getAttachments());

            updateAttachmentsUI();
        }
        else if (requestCode == 101) {

            if (isNull(data)) {
                return;
            }

            // A result with ClipData is attached item by item; otherwise the single Uri from
            // getData is attached, if there is one.
            if (!isNull(data.getClipData())) {

                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    AttachmentsHelper.attachFile(mNote, data.getClipData().getItemAt(i).getUri(), getContext());
                }

            } else if (!isNull(data.getData())) {

                AttachmentsHelper.attachFile(mNote, data.getData(), getContext());
            }

            Settings.get(getContext()).setNoteShowAttachments(true);

            if (!isNull(getArguments())) {
                getArguments().putSerializable(EXTRA_ATTACHMENT_LIST, (ArrayList<NoteAttachment>)mNote.getAttachments());
            }

            updateAttachmentsUI();

        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        // Every pause stores the note, including the title and body edits that the watchers only
        // keep in memory.
        NoteHelper.saveNote(mNote, mWidgetId, getContext(), mThisForCallback);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume; the helper itself is created only once.
        showTutorial();
    }

    private void showTutorial() {
        if (isNull(mShowcaseHelper)) {
            initTutorial();
        }

        // The tooltip counter is reset before the next tooltip is shown.
        mShowcaseHelper.clearTooltipsCounter();
        mShowcaseHelper.showNext();
    }

    private void initTutorial() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                mShowcaseHelper = new ShowcaseHelper(activity);

                // Tutorial steps, each with an anchor view, a message, a key string and a
                // placement gravity.
                mShowcaseHelper.add(mChangeModeButton, R.string.tutorial_change_mode, "map_tutorial_change_mode", Gravity.BOTTOM);
                mShowcaseHelper.add(mChangeEditModeButton, R.string.tutorial_change_edit_mode, "map_tutorial_change_edit_mode", Gravity.BOTTOM);
                mShowcaseHelper.add(mOkButton, R.string.tutorial_note_ok, "map_tutorial_note_ok", Gravity.TOP);
                mShowcaseHelper.add(mMenuButton, R.string.tutorial_note_menu, "map_tutorial_note_menu", Gravity.BOTTOM);
            }
        });
    }

    /**
     * Posted so the scroll runs after pending adapter updates are laid out; the row ends up 1
     * pixel below the top of the list.
     */
    private void scrollListToPosition(final int position) {

        mNoteListRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                LinearLayoutManager llm = (LinearLayoutManager)mNoteListRecyclerView.getLayoutManager();
                llm.scrollToPositionWithOffset(position, 1);
            }
        });
    }

    /* Undo/Redo */

    private List<NoteItem> mBeforeChangeNoteItems = null;

    /**
     * Takes a snapshot of the list, via NoteItem.cloneList, just before a list edit;
     * onNoteItemsAfterChanged hands it to the undo helper. Callers pair the two calls around each
     * change.
     */
    private void onNoteItemsBeforeChanged(List<NoteItem> noteItems) {
        mBeforeChangeNoteItems = NoteItem.cloneList(noteItems);
    }

    /**
     * Renders the list as text into the hidden body edit text with both listeners attached, so the
     * body watcher updates mNote's body and the undo helper sees the change. It then gives the
     * helper the snapshot taken before the change.
     */
    private void onNoteItemsAfterChanged() {
        if (isNull(mNote)) {
            return;
        }

        final String noteBody = NoteHelper.list2bodyText(mNote.getNoteItems());

        mNoteBodyEditText.setText(noteBody);

        mTextViewUndoRedo.attachNoteItems(mBeforeChangeNoteItems);
    }

    /**
     * In LIST mode, the restored body text is parsed back into items, and done flags are copied by
     * index from the items the undo helper returns; items beyond that list keep their parsed
     * state. For example, helper items done and not done over three parsed rows set rows 0 and 1
     * and leave row 2. TEXT mode needs no rebuild, because the body watcher has already updated
     * mNote. Both modes refresh the undo buttons and vibrate briefly.
     */
    private void updateAfterUndoRedoOperation() {
        if (mNote.getNoteType().equals(Note.NoteTypes.LIST)) {
            if (!isNull(mNoteBodyEditText.getText())) {
                mNote.setNoteItems(NoteHelper.bodyText2List(mNoteBodyEditText.getText().toString()));

                if (!isNull(mTextViewUndoRedo.getNoteItems())) {

                    for (int i = 0; i < mTextViewUndoRedo.getNoteItems().size(); i++) {

                        NoteItem noteItem = null;

                        if (!isNull(mNote)
                                && !isNull(mNote.getNoteItems())
                                && i >= 0 && i < mNote.getNoteItems().size()) {
                            noteItem = mNote.getNoteItems().get(i);
                        }

                        if (isNull(noteItem)) {
                            continue;
                        }
                        noteItem.setDone(mTextViewUndoRedo.getNoteItems().get(i).getDone());
                    }
                }

                updateUI();
            }
        }

        updateUndoRedoUI();
        VibroUtils.vibroShort(getContext());
    }
}
