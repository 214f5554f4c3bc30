package valnovex.mynotes.utils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's fragments: runs work that needs the activity as soon as one is attached.
 */
public abstract class BaseFragment extends Fragment {

    private final List<ActivityEnabledListener> mPendingListeners = new ArrayList<>();

    /**
     * Calls the listener at once while an activity is attached, otherwise on the next attach.
     */
    protected void getAvailableActivity(ActivityEnabledListener listener) {
        if (Utils.isNull(listener)) {
            return;
        }
        if (!Utils.isNull(getActivity())) {
            listener.onActivityEnabled(getActivity());
        } else {
            mPendingListeners.add(listener);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        List<ActivityEnabledListener> listeners = new ArrayList<>(mPendingListeners);
        mPendingListeners.clear();
        for (ActivityEnabledListener listener : listeners) {
            listener.onActivityEnabled((FragmentActivity) context);
        }
    }

    /**
     * Tells the caller of the hosting activity that something was changed.
     */
    public void setActivityResultOK() {
        if (!Utils.isNull(getActivity())) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Redraws the fragment from its data.
     */
    public void updateUI() {
    }
}
