package valnovex.mynotes.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import valnovex.mynotes.R;

/**
 * An activity that shows the one fragment that createFragment() builds.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        if (Utils.isNull(fm.findFragmentById(R.id.fragment_container))) {
            fm.beginTransaction().add(R.id.fragment_container, createFragment()).commit();
        }
    }

    /**
     * Results of activities that the fragment started through this activity go on to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!Utils.isNull(fragment)) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
