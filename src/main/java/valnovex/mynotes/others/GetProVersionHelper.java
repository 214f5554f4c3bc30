/*
 * Shows a dialog offering the pro version, with the app widget icon. The positive button starts
 * GetProVersionActivity from the same context, and the cancel button just closes the dialog.
 */
package valnovex.mynotes.others;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import valnovex.mynotes.R;
import valnovex.mynotes.activity.GetProVersionActivity;

/**
 * Offers the pro version; its button opens GetProVersionActivity.
 */
public class GetProVersionHelper {

    public static void showDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_widget)
                .setTitle(R.string.get_pro_title)
                .setMessage(R.string.get_pro_text)
                .setPositiveButton(R.string.get_pro_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The context is captured in the listener, so it must still be able to
                        // start activities when the button is tapped.
                        context.startActivity(GetProVersionActivity.newIntent(context));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
