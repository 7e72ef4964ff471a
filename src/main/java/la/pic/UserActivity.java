/*
 * Shows one user's profile: Launch packs the User into the intent under User.TAG, and onCreate
 * passes that User to a new UserFragment unless one is already registered under its tag.
 */
package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.entities.User;
import la.pic.fragments.UserFragment;

/*
 * User Activity that holds the User fragment
 * @see la.pic.fragments.UserFragment
 */
public class UserActivity extends BaseActivity {
    private UserFragment fragment;

    public static void Launch(Context context, User user) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra(User.TAG, user);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setShowMenu(false);
        super.onCreate(savedInstanceState);

        fragment = (UserFragment) getSupportFragmentManager().findFragmentByTag(UserFragment.TAG);
        if (fragment == null) {
            // The intent extra is read only when building a new fragment; a restored fragment
            // keeps the user it was created with.
            fragment = UserFragment.getInstance((User) getIntent().getParcelableExtra(User.TAG));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment ,UserFragment.TAG)
                    .commit();
        }
    }
}
