/*
 * Builds a two-item dialog showing the newest time stamp of this device's notes and tabs from
 * NoteHelper, and the newest modification time from the GoogleDriveInfo argument. Tapping an item
 * sends the matching SyncSourceTypes constant and the same GoogleDriveInfo to the target
 * fragment's onActivityResult with RESULT_OK. Cancel sends nothing.
 */
package valnovex.mynotes.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Date;

import valnovex.mynotes.NoteHelper;
import valnovex.mynotes.R;
import valnovex.mynotes.google.drive.GoogleDriveInfo;
import valnovex.mynotes.utils.Utils;

/**
 * Shows when this device's notes and Google Drive's copy last changed and lets the user pick the
 * side that wins; answers the target fragment with "SyncSourceType" and "GoogleDriveInfoObject".
 */
public class SyncSourceSelectDialogFragment extends DialogFragment {

    /**
     * Items map to these constants by position: item 0 is MY_DEVICE and item 1 is GOOGLE_DRIVE, so
     * the items array and the enum must keep the same order.
     */
    public enum SyncSourceTypes { MY_DEVICE, GOOGLE_DRIVE }

    /**
     * The framework recreates fragments through this no-argument constructor; the info then comes
     * back from the saved arguments.
     */
    public SyncSourceSelectDialogFragment() {
    }

    /**
     * The info is kept in the arguments Bundle rather than in a field, so it survives the fragment
     * being recreated.
     */
    public SyncSourceSelectDialogFragment(GoogleDriveInfo googleDriveInfo) {
        Bundle args = new Bundle();
        args.putSerializable("GoogleDriveInfoObject", googleDriveInfo);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final GoogleDriveInfo googleDriveInfo = (GoogleDriveInfo) requireArguments().getSerializable("GoogleDriveInfoObject");
        String[] items = {
                getString(R.string.sync_source_my_device, formatTimeStamp(NoteHelper.getMaxNotesTabsTimeStamp(getContext()))),
                getString(R.string.sync_source_google_drive, formatTimeStamp(googleDriveInfo.getMaxModifiedTimeStamp()))};
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sync_source_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a target fragment, the tap only closes the dialog.
                        if (!Utils.isNull(getTargetFragment())) {
                            Intent intent = new Intent()
                                    .putExtra("SyncSourceType", SyncSourceTypes.values()[which])
                                    .putExtra("GoogleDriveInfoObject", googleDriveInfo);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * A time stamp of 0 shows the sync_source_never text; any other value is taken as epoch
     * milliseconds and shown as a short date and time in the default locale.
     */
    private String formatTimeStamp(long timeStamp) {
        return timeStamp == 0 ? getString(R.string.sync_source_never)
                : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(timeStamp));
    }
}
