package valnovex.mynotes.utils;

import androidx.fragment.app.FragmentActivity;

/**
 * Receives the fragment's activity once one is attached.
 */
public interface ActivityEnabledListener {
    void onActivityEnabled(FragmentActivity activity);
}
