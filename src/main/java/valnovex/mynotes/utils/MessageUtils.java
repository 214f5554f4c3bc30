/*
 * Builds two kinds of AlertDialog, a confirm box and a one-line text prompt, and reports the
 * pressed button through onDialogFinished. show() returns at once, so callers must act in the
 * callback rather than after the call.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class MessageUtils {

    /**
     * onOKPressed gets the typed text from InputBox and null from ShowMessageBox. Leaving the
     * dialog by the back key or an outside touch calls neither method.
     */
    public interface onDialogFinished {
        void onOKPressed(String inputValue);
        void onCancelPressed();
    }

    /**
     * A question with an OK and a cancel button.
     */
    public static void ShowMessageBox(String title, String message, int okResId, int cancelResId, Context context, final onDialogFinished callback) {
        // okResId and cancelResId are string resource ids for the button labels, not the label
        // text itself.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This dialog has no input field, so null is passed.
                        callback.onOKPressed(null);
                    }
                })
                .setNegativeButton(cancelResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancelPressed();
                    }
                })
                .show();
    }

    /**
     * Asks for a line of text, starting from value; OK hands the text on.
     */
    public static void InputBox(String title, String value, Context context, final onDialogFinished callback) {
        // The EditText is the whole dialog body; it is final so the OK listener can read its text
        // when the button is pressed.
        final EditText input = new EditText(context);
        input.setText(value);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onOKPressed(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancelPressed();
                    }
                })
                .show();
    }
}
