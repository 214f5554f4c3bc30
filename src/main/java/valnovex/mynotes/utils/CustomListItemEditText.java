/*
 * Both backspace paths, hardware key events and soft-keyboard input connection calls, go through
 * onBackspace, which decides from the current selection alone.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * A checklist row's field. Backspace with the caret at the start and nothing selected goes to
 * the callbacks instead of the text, whether it comes as a key event or from the soft keyboard.
 */
public class CustomListItemEditText extends AppCompatEditText {

    public interface OnCallback {
        void OnBackPressedAtBegin();
    }

    /**
     * Callbacks run in the order they were added, a callback added twice runs twice, and none can
     * be removed.
     */
    private final List<OnCallback> mCallbacks = new ArrayList<>();

    public CustomListItemEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(OnCallback callback) {
        mCallbacks.add(callback);
    }

    /**
     * Returns true when the backspace was handed to the callbacks.
     */
    private boolean onBackspace() {
        // Example: caret at 0 with nothing selected is handed to the callbacks; a selection from 0
        // to 3 or a caret at 2 is left to normal deletion.
        if (getSelectionStart() != 0 || getSelectionEnd() != 0) {
            return false;
        }
        for (OnCallback callback : mCallbacks) {
            callback.OnBackPressedAtBegin();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down DEL events are checked; key-up and other keys go to the normal handling.
        if (keyCode == KeyEvent.KEYCODE_DEL && onBackspace()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The parent may return no connection; then there is nothing to wrap.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (Utils.isNull(connection)) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Some keyboards send DEL as key events through the connection instead of through
                // onKeyDown.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL && onBackspace()) {
                    return true;
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Many soft keyboards delete one character with deleteSurroundingText(1, 0);
                // larger deletions pass through unchanged.
                if (beforeLength == 1 && afterLength == 0 && onBackspace()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
