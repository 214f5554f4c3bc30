/*
 * Abstract fragment base that decides, on resume or on a user tap, whether to download newer Drive
 * data, ask the user which copy wins, or just clear the sync UI. It keeps three overlay views in
 * step with that decision: a manual-sync button, a progress frame and an error frame.
 * checkGoogleDrive reads Drive info asynchronously and routes to the source-selection dialog or
 * sync button, to downloadFromGoogleDrive, or to stopGoogleDriveUI. The dialog answers through
 * onActivityResult with request code 200, and processIntentDataAndStartSyncIfNeeded turns that
 * answer into an upload or a download. Subclasses must call inflateGoogleDriveUIControls first, or
 * prepareToStartGoogleDriveUI refuses every start. The shared mGoogleDriveError flag pauses
 * automatic checks in onResume after an error.
 */
package valnovex.mynotes.utils;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.sanselan.util.Debug;

import valnovex.mynotes.NoteHelper;
import valnovex.mynotes.R;
import valnovex.mynotes.Settings;
import valnovex.mynotes.fragment.SyncSourceSelectDialogFragment;
import valnovex.mynotes.google.drive.GoogleDrive;
import valnovex.mynotes.google.drive.GoogleDriveInfo;
import valnovex.mynotes.widget.WidgetHelper;

/**
 * Base class for fragments showing and working with Google Drive
 */
public abstract class BaseGoogleDriveFragment extends BaseFragment {

    /**
     * Log tag for failures to show the source-selection dialog.
     */
    private static final String TAG = "BaseGoogleDriveFragment";

    /**
     * Set by showGoogleDriveErrorUI and cleared when a sync starts or the error frame is tapped.
     * While it is true, onResume skips its automatic check, so a failing Drive is not retried on
     * every resume.
     */
    private boolean mGoogleDriveError = false;
    /**
     * These overlay views are assigned only in inflateGoogleDriveUIControls and stay null until
     * then, which is why each UI helper below checks them for null first.
     */
    private CircleImageView sync_manual_start_button;
    private ViewGroup sync_running_progress_frame;
    private ViewGroup sync_running_error_frame;
    private TextView sync_running_error_text;

    public boolean isGoogleDriveError() {
        return mGoogleDriveError;
    }

    public void setGoogleDriveError(boolean googleDriveError) {
        mGoogleDriveError = googleDriveError;
    }

    @Override
    public void onResume() {
        // Being offline returns quietly here, so a resume alone never shows the error frame. The
        // check passes false, so with manual sync on, pending local changes show the button rather
        // than opening the dialog.
        super.onResume();

        if (!ConnectivityStatus.isConnected(getContext())) {
            return;
        }
        if (!isGoogleDriveError()) {
            checkGoogleDrive(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 200 is the one set as target request code in showSyncSourceSelectDialog. A
            // result without extras or without SyncSourceType is ignored. The attachment choice
            // comes from current settings, not from the dialog.
            case 200: {
                if (Utils.isNull(data) || Utils.isNull(data.getExtras()) || !data.getExtras().containsKey("SyncSourceType")) {
                    return;
                }
                processIntentDataAndStartSyncIfNeeded(data, Settings.get(getContext()).isGoogleDriveSyncAttachments());
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * MY_DEVICE means the local copy wins and is uploaded. GOOGLE_DRIVE means the Drive copy wins
     * and is downloaded using the info object. Both extras must be present even for an upload,
     * where the info object is not used.
     */
    protected void processIntentDataAndStartSyncIfNeeded(Intent data, boolean bSyncAttachments) {
        if (Utils.isNull(data) || Utils.isNull(data.getExtras())) {
            return;
        }
        SyncSourceSelectDialogFragment.SyncSourceTypes selectedType = (SyncSourceSelectDialogFragment.SyncSourceTypes) data.getExtras().getSerializable("SyncSourceType");
        GoogleDriveInfo googleDriveInfo = (GoogleDriveInfo) data.getExtras().getSerializable("GoogleDriveInfoObject");

        if (Utils.isNull(selectedType)||Utils.isNull(googleDriveInfo) ) {
            return;
        }

        switch (selectedType) {
            case MY_DEVICE: {
                uploadToGoogleDrive(bSyncAttachments);
                break;
            }
            case GOOGLE_DRIVE: {
                downloadFromGoogleDrive(googleDriveInfo, bSyncAttachments);
                break;
            }
        }
    }

    /**
     * Must be called with the inflated layout before any sync UI can show. The results of
     * findViewById are used without null checks, so the layout must contain all four ids.
     * bringToFront keeps each view above the fragment's content.
     */
    protected void inflateGoogleDriveUIControls(View view) {
        if (Utils.isNull(view)) {
            return;
        }
        sync_manual_start_button = view.findViewById(R.id.sync_manual_start_button);
        sync_manual_start_button.bringToFront();
        // A manual tap passes true so the selection dialog opens even when manual sync is on.
        // Offline, isConnectedWithMessage stops it before any Drive call.
        sync_manual_start_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ConnectivityStatus.isConnectedWithMessage(getContext())) {
                            return;
                        }
                        checkGoogleDrive(true);
                    }
                });
        // The button starts hidden and only appears when
        // showSyncSourceSelectDialogOrShowSyncButton or uploadToGoogleDriveOrShowSyncButton finds
        // pending changes with manual sync enabled.
        showSyncManualStartButtonUI(false);

        sync_running_progress_frame = view.findViewById(R.id.sync_running_progress_frame);
        sync_running_progress_frame.setVisibility(View.GONE);
        sync_running_progress_frame.bringToFront();

        sync_running_error_frame = view.findViewById(R.id.sync_running_error_frame);
        sync_running_error_frame.bringToFront();
        sync_running_error_text = view.findViewById(R.id.sync_running_error_text);
        sync_running_error_frame.setVisibility(View.GONE);
        // The error frame doubles as a retry control. Clearing the flag first matters because
        // showGoogleDriveErrorUI sets it again if the new check also fails.
        sync_running_error_frame.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ConnectivityStatus.isConnectedWithMessage(getContext())) {
                            return;
                        }
                        // in case of error check Google Drive
                        setGoogleDriveError(false);
                        checkGoogleDrive(false);
                    }
                });

    }

    /**
     * Returns without effect when Drive sync is disabled or a sync is already running. Otherwise
     * it reads Drive info asynchronously, and the callbacks choose what happens next.
     */
    protected void checkGoogleDrive(boolean bForceToShowSyncDialog) {
        Settings settings = Settings.get(getContext());
        if (!settings.isGoogleDriveEnable()) {
            return;
        }
        if (GoogleDrive.get(getContext()).isRunning()) {
            return;
        }
        GoogleDrive.get(getContext()).readGoogleDriveInfo(new GoogleDrive.OnGetInfoCallback() {
                                                              @Override
                                                              public void onSuccess(GoogleDriveInfo googleDriveInfo) {
                                                                  // The running check is repeated because another sync
                                                                  // may have started while the read was in progress. A
                                                                  // null result just hides the frames.
                                                                  if (GoogleDrive.get(getContext()).isRunning()) {
                                                                      return;
                                                                  }
                                                                  if (Utils.isNull(googleDriveInfo)) {
                                                                      stopGoogleDriveUI();
                                                                      return;
                                                                  }

                                                                  // Pending local changes take priority and go to the
                                                                  // dialog or the manual button, never to an automatic
                                                                  // download. Without them, a download happens only if
                                                                  // Drive holds something newer than the last
                                                                  // download. For example, a Drive maximum of 1500
                                                                  // against a stored 1200 downloads, while 1200
                                                                  // against 1200 just hides the UI.
                                                                  if (NoteHelper.hasDataForUploadingToGoogleDrive(getContext())) {
                                                                      // A null fragment manager means the fragment is not
                                                                      // attached, so no dialog is attempted and the frames
                                                                      // are hidden.
                                                                      if (Utils.isNull(getFragmentManager())) {
                                                                          stopGoogleDriveUI();
                                                                      } else {
                                                                          showSyncSourceSelectDialogOrShowSyncButton(googleDriveInfo, bForceToShowSyncDialog);
                                                                      }
                                                                  } else if (googleDriveInfo.getMaxModifiedTimeStamp() > Settings.get(getContext()).getGoogleDriveLastDownloadTimeStamp()) {
                                                                      downloadFromGoogleDrive(googleDriveInfo, Settings.get(getContext()).isGoogleDriveSyncAttachments());
                                                                  } else {
                                                                      stopGoogleDriveUI();
                                                                  }
                                                              }

                                                              @Override
                                                              public void onFailed(String errorMessage) {
                                                                  // This failure updates the error UI directly on the
                                                                  // callback's thread, unlike the download and upload
                                                                  // failures, which are posted to an activity's UI
                                                                  // thread.
                                                                  showGoogleDriveErrorUI(errorMessage);
                                                              }
                                                          }
        );
    }

    /**
     * Shows the dialog only once an activity is available, on that activity's UI thread. Target
     * request code 200 routes the user's choice back to onActivityResult. An exception while
     * showing is logged and otherwise swallowed, so the frames stay as they were.
     */
    private void showSyncSourceSelectDialog(GoogleDriveInfo googleDriveInfo) {
        getAvailableActivity(new ActivityEnabledListener() {
                                 @Override
                                 public void onActivityEnabled(final FragmentActivity activity) {
                                     activity.runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             try {
                                                 SyncSourceSelectDialogFragment fragment = new SyncSourceSelectDialogFragment(googleDriveInfo);
                                                 fragment.setTargetFragment(BaseGoogleDriveFragment.this, 200);
                                                 fragment.show(activity.getSupportFragmentManager(), "SyncSourceType");
                                             } catch (Exception e) {
                                                 Log.e(TAG, "showSyncSourceSelectDialog: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                                             }
                                         }
                                     });
                                 }
                             }
        );
    }

    /**
     * Null info and a running sync are checked again on the UI thread because time passes between
     * scheduling and running. A refused start hides the frames, leaving the manual button
     * unchanged.
     */
    private void downloadFromGoogleDrive(GoogleDriveInfo googleDriveInfo, boolean bSyncAttachments) {
        getAvailableActivity(new ActivityEnabledListener() {
                                 @Override
                                 public void onActivityEnabled(FragmentActivity activity) {
                                     activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (Utils.isNull(googleDriveInfo)) {
                                                                        return;
                                                                    }
                                                                    if (GoogleDrive.get(getContext()).isRunning()) {
                                                                        return;
                                                                    }
                                                                    if (!prepareToStartGoogleDriveUI()) {
                                                                        stopGoogleDriveUI();
                                                                        return;
                                                                    }

                                                                    // Starts the download with the progress frame
                                                                    // already visible from prepareToStartGoogleDriveUI.
                                                                    GoogleDrive.get(getContext()).downloadFromGoogleDrive(googleDriveInfo, bSyncAttachments, new GoogleDrive.OnDownloadCallback() {
                                                                                                                              @Override
                                                                                                                              public void onSuccess() {
                                                                                                                                  // On success the frames are hidden, home-screen
                                                                                                                                  // widgets and this fragment's UI are refreshed, and
                                                                                                                                  // the manual button is hidden.
                                                                                                                                  stopGoogleDriveUI();
                                                                                                                                  WidgetHelper.forceUpdateAllWidgets(getContext());    // if widgets exist
                                                                                                                                  updateUI();
                                                                                                                                  showSyncManualStartButtonUI(false);
                                                                                                                              }

                                                                                                                              @Override
                                                                                                                              public void onFailed(final String errorMessage) {
                                                                                                                                  // The failure may arrive after the fragment lost its
                                                                                                                                  // activity, or off the UI thread, so the error UI is
                                                                                                                                  // deferred to the UI thread of an available activity.
                                                                                                                                  getAvailableActivity(new ActivityEnabledListener() {
                                                                                                                                                           @Override
                                                                                                                                                           public void onActivityEnabled(FragmentActivity activity) {
                                                                                                                                                               activity.runOnUiThread(new Runnable() {
                                                                                                                                                                                          @Override
                                                                                                                                                                                          public void run() {
                                                                                                                                                                                              showGoogleDriveErrorUI(errorMessage);
                                                                                                                                                                                          }
                                                                                                                                                                                      }
                                                                                                                                                               );
                                                                                                                                                           }
                                                                                                                                                       }
                                                                                                                                  );
                                                                                                                              }
                                                                                                                          }
                                                                    );
                                                                }
                                                            }
                                     );
                                 }
                             }
        );
    }

    /**
     * Entry point for a MY_DEVICE choice and for uploadToGoogleDriveOrShowSyncButton. When the
     * start is refused, the button is hidden, and prepareToStartGoogleDriveUI has already set the
     * frames, except when the views were never inflated.
     */
    protected void uploadToGoogleDrive(boolean bSyncAttachments) {

        getAvailableActivity(new ActivityEnabledListener() {
                                 @Override
                                 public void onActivityEnabled(FragmentActivity activity) {
                                     activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    if (!prepareToStartGoogleDriveUI()) {
                                                                        showSyncManualStartButtonUI(false);
                                                                        return;
                                                                    }
                                                                    // Both upload outcomes are posted to an available
                                                                    // activity's UI thread before any view is touched.
                                                                    GoogleDrive.get(getContext()).uploadToGoogleDrive(bSyncAttachments, new GoogleDrive.OnUploadCallback() {
                                                                                                                          @Override
                                                                                                                          public void onSuccess() {
                                                                                                                              getAvailableActivity(new ActivityEnabledListener() {
                                                                                                                                                       @Override
                                                                                                                                                       public void onActivityEnabled(FragmentActivity activity) {
                                                                                                                                                           activity.runOnUiThread(new Runnable() {
                                                                                                                                                                                      @Override
                                                                                                                                                                                      public void run() {
                                                                                                                                                                                          // A successful upload leaves no pending local
                                                                                                                                                                                          // changes to offer, so both the frames and the
                                                                                                                                                                                          // manual button are hidden.
                                                                                                                                                                                          stopGoogleDriveUI();
                     showSyncManualStartButtonUI(false);
                                                                                                                                                                                      }
                                                                                                                                                                                  }
                                                                                                                                                           );
                                                                                                                                                       }
                                                                                                                                                   }
                                                                                                                              );
                                                                                                                          }

                                                                                                                          @Override
                                                                                                                          public void onFailed(final String errorMessage) {
                                                                                                                              getAvailableActivity(new ActivityEnabledListener() {
                                                                                                                                                       @Override
                                                                                                                                                       public void onActivityEnabled(FragmentActivity activity) {
                                                                                                                                                           activity.runOnUiThread(new Runnable() {
                                                                                                                                                                                      @Override
                                                                                                                                                                                      public void run() {
                                                                                                                                                                                          showGoogleDriveErrorUI(errorMessage);
                                                                                                                                                                                      }
                                                                                                                                                                                  }
                                                                                                                                                           );
                                                                                                                                                       }
                                                                                                                                                   }
                                                                                                                              );
                                                                                                                          }
                                                                                                                      }
                                                                    );
                                                                }
                                                            }
                                     );
                                 }
                             }
        );
    }

    /**
     * Returns true only when the views exist, sync is enabled, the device is online and no sync is
     * running. On true it shows the progress frame and clears the error flag and the button. Both
     * frames are hidden first, so every refusal except the offline one leaves them hidden.
     */
    private boolean prepareToStartGoogleDriveUI() {
        if (Utils.isNull(sync_running_progress_frame) || Utils.isNull(sync_running_error_frame)) {
            return false;
        }
        sync_running_progress_frame.setVisibility(View.GONE);
        sync_running_error_frame.setVisibility(View.GONE);
        if (!Settings.get(getContext()).isGoogleDriveEnable()) {
            return false;
        }
        // Offline with pending local changes, the error frame is shown to flag unsynced data. Its
        // text is not set here and the error flag is left unchanged, so onResume keeps checking.
        if (!ConnectivityStatus.isConnected(getContext())) {
            if (NoteHelper.hasDataForUploadingToGoogleDrive(getContext())) {
                sync_running_error_frame.setVisibility(View.VISIBLE);
            }
            return false;
        }
        if (GoogleDrive.get(getContext()).isRunning()) {
            return false;
        }
        sync_running_progress_frame.setVisibility(View.VISIBLE);
        setGoogleDriveError(false);
        showSyncManualStartButtonUI(false);

        return true;
    }

    /**
     * Hides both frames but leaves the manual button and the error flag as they are. Tolerates
     * null views, so it can run before inflateGoogleDriveUIControls.
     */
    private void stopGoogleDriveUI() {
        if (!Utils.isNull(sync_running_progress_frame)) {
            sync_running_progress_frame.setVisibility(View.GONE);
        }
        if (!Utils.isNull(sync_running_error_frame)) {
            sync_running_error_frame.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the error flag, which pauses onResume checks until the error frame is tapped, then
     * shows the frame. A null or blank message is replaced by the no-internet string, so the frame
     * never shows empty text.
     */
    private void showGoogleDriveErrorUI(String errorMessage) {
        stopGoogleDriveUI();
        setGoogleDriveError(true);
        if (!Utils.isNull(sync_running_error_frame)) {
            sync_running_error_frame.setVisibility(View.VISIBLE);
        }
        if (!Utils.isNull(sync_running_error_text)) {
            if (StringUtils.isNullOrBlank(errorMessage)) {
                errorMessage = getString(R.string.sync_no_internet_connection);
            }
            sync_running_error_text.setText(errorMessage);
        }
    }

    /**
     * Showing the button also makes it blink briefly. Hiding it uses GONE, so it takes no space in
     * the layout.
     */
    private void showSyncManualStartButtonUI(boolean visible) {
        if (Utils.isNull(sync_manual_start_button)) {
            return;
        }
        sync_manual_start_button.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            UIUtils.blinkShort(sync_manual_start_button);
        }
    }

    /**
     * The dialog is skipped only when manual sync is on and the call is not forced. An automatic
     * check (false) then shows the blinking button, and tapping that button calls
     * checkGoogleDrive(true), which reaches the dialog.
     */
    private void showSyncSourceSelectDialogOrShowSyncButton(GoogleDriveInfo googleDriveInfo, boolean bForceToShowSyncDialog) {
        if (Utils.isNull(getContext())) {
            return;
        }
        Settings settings = Settings.get(getContext());
        if (!bForceToShowSyncDialog && settings.isGoogleDriveSyncManually()) {
            showSyncManualStartButtonUI(true);
        } else {
            showSyncSourceSelectDialog(googleDriveInfo);
        }
    }

    /**
     * With automatic sync, the button is hidden and the upload starts at once. With manual sync,
     * the button appears only if GoogleDrive reports data to upload; otherwise it is left as it
     * is.
     */
    protected void uploadToGoogleDriveOrShowSyncButton(boolean bSyncAttachments) {
        if (Utils.isNull(getContext())) {
            return;
        }
        Settings settings = Settings.get(getContext());
        if (!settings.isGoogleDriveSyncManually()) {
            showSyncManualStartButtonUI(false);
            uploadToGoogleDrive(bSyncAttachments);
        } else {
            if (GoogleDrive.get(getContext()).hasDataForUploadingToGoogleDrive()) {
                showSyncManualStartButtonUI(true);
            }
        }
    }
}
