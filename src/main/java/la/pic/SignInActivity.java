/*
 * Shows the sign-in screen: it turns off the menu and the login requirement, then adds one
 * SignInFragment to content_frame unless the fragment manager already holds one under its tag.
 */
package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.SignInFragment;

/*
 * SignIn Activity that holds the signin up fragment
 * @see la.pic.fragments.SignInFragment
 */
public class SignInActivity extends BaseActivity {
    private SignInFragment fragment;

    public static void Launch(Context context) {
        context.startActivity(new Intent(context, SignInActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate so they are already in place while
        // BaseActivity's onCreate runs.
        setShowMenu(false);
        setRequiresLogin(false);
        super.onCreate(savedInstanceState);

        fragment = (SignInFragment) getSupportFragmentManager().findFragmentByTag(SignInFragment.TAG);
        if (fragment == null) {
            fragment = SignInFragment.getInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment ,SignInFragment.TAG)
                    .commit();
        }
    }
}
