package valnovex.mynotes.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnovex.mynotes.model.NoteItem;

/**
 * Undo and redo history of a TextView's edits. Each step keeps the replaced and the inserted
 * text, and optionally a snapshot of checklist items (the items as they were before that step).
 */
public class TextViewUndoRedo {

    private static class EditItem {
        final int mStart;
        final CharSequence mBefore;
        final CharSequence mAfter;
        List<NoteItem> mNoteItems;

        EditItem(int start, CharSequence before, CharSequence after) {
            mStart = start;
            mBefore = before;
            mAfter = after;
        }
    }

    private final TextView mTextView;
    private final List<EditItem> mHistory = new ArrayList<>();
    /**
     * Number of steps applied; the next undo reverts mHistory[mPosition - 1].
     */
    private int mPosition = 0;
    private int mMaxHistorySize = -1;
    private boolean mIsUndoOrRedo = false;
    private EditItem mLastEdit;
    private List<NoteItem> mNoteItems;

    private final TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence mBeforeChange;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!mIsUndoOrRedo) {
                mBeforeChange = s.subSequence(start, start + count).toString();
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mIsUndoOrRedo) {
                return;
            }
            String afterChange = s.subSequence(start, start + count).toString();
            // A change that changes nothing (e.g. setText of the same text) is no step.
            mLastEdit = afterChange.equals(mBeforeChange) ? null : new EditItem(start, mBeforeChange, afterChange);
            if (Utils.isNull(mLastEdit)) {
                return;
            }
            while (mHistory.size() > mPosition) {
                mHistory.remove(mHistory.size() - 1);
            }
            mHistory.add(mLastEdit);
            mPosition++;
            if (mMaxHistorySize >= 0 && mHistory.size() > mMaxHistorySize) {
                mHistory.remove(0);
                mPosition--;
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public TextViewUndoRedo(TextView textView) {
        mTextView = textView;
        initTextChangedListener();
    }

    public void setMaxHistorySize(int maxHistorySize) {
        mMaxHistorySize = maxHistorySize;
    }

    public boolean getCanUndo() {
        return mPosition > 0;
    }

    public boolean getCanRedo() {
        return mPosition < mHistory.size();
    }

    public void undo() {
        if (!getCanUndo()) {
            return;
        }
        EditItem edit = mHistory.get(--mPosition);
        mNoteItems = edit.mNoteItems;
        replace(edit.mStart, edit.mAfter, edit.mBefore);
    }

    /**
     * The items after a redone step are those attached to the step that follows it; the last
     * step has none, so its own (the state before it) stand in.
     */
    public void redo() {
        if (!getCanRedo()) {
            return;
        }
        EditItem edit = mHistory.get(mPosition++);
        mNoteItems = mPosition < mHistory.size() && !Utils.isNull(mHistory.get(mPosition).mNoteItems)
                ? mHistory.get(mPosition).mNoteItems : edit.mNoteItems;
        replace(edit.mStart, edit.mBefore, edit.mAfter);
    }

    /**
     * The range is clamped, as the text may have been set silently since the step was taken.
     */
    private void replace(int start, CharSequence oldText, CharSequence newText) {
        Editable text = mTextView.getEditableText();
        if (Utils.isNull(text)) {
            return;
        }
        start = Math.min(start, text.length());
        int end = Math.min(start + oldText.length(), text.length());
        mIsUndoOrRedo = true;
        text.replace(start, end, newText);
        mIsUndoOrRedo = false;
        Selection.setSelection(text, start + newText.length());
    }

    public void removeTextChangedListener() {
        mTextView.removeTextChangedListener(mTextWatcher);
    }

    public void initTextChangedListener() {
        mTextView.addTextChangedListener(mTextWatcher);
    }

    /**
     * Attaches the items to the step that the last text change recorded.
     */
    public void attachNoteItems(List<NoteItem> noteItems) {
        if (!Utils.isNull(mLastEdit)) {
            mLastEdit.mNoteItems = noteItems;
        }
    }

    /**
     * The items that go with the text that the last undo or redo restored, or null.
     */
    public List<NoteItem> getNoteItems() {
        return mNoteItems;
    }
}
