/*
 * Hosts the settings list: Launch starts the activity from any Context, and onCreate adds a new
 * SettingsFragment to content_frame only when none is registered under its tag.
 */
package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.SettingsFragment;

/*
 * Settings Activity that holds the settings list fragment
 * @see la.pic.fragments.SettingsFragment
 */
public class SettingsActivity extends BaseActivity {
    private SettingsFragment fragment;

    public static void Launch(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a configuration change the fragment manager restores the earlier fragment, so this
        // lookup keeps a second copy from being added.
        fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (fragment == null) {
            fragment = SettingsFragment.getInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment ,SettingsFragment.TAG)
                    .commit();
        }
    }
}
