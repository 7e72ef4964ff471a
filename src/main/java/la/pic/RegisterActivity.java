/*
 * Shows the registration screen: an activity with no menu and no login requirement that puts a
 * RegisterFragment into its content frame.
 */
package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.RegisterFragment;

public class RegisterActivity extends BaseActivity {

    private RegisterFragment fragment;

    public static void Launch(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate, so they are already in place when the base
        // class's onCreate runs.
        setShowMenu(false);
        setRequiresLogin(false);
        super.onCreate(savedInstanceState);
        // The fragment manager restores the fragment by tag after recreation; adding only when
        // none is found avoids stacking a second copy.
        fragment = (RegisterFragment)
                getSupportFragmentManager().findFragmentByTag(RegisterFragment.TAG);
        if (fragment == null) {
            fragment = RegisterFragment.getInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, RegisterFragment.TAG)
                    .commit();
        }
    }
}
