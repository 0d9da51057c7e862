/*
 * Shows SettingsFragment as the whole content. It is added only on a fresh start, since after
 * recreation the fragment manager restores the existing one.
 */
package gallazo.divergence;

import android.app.Activity;
import android.os.Bundle;

/**
 * Settings screen, opened from the drawer's seventh item.
 */
public class Preference extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
