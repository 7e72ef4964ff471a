/*
 * Shows the splash fragment with no menu and no login check, adding it by tag only once so that
 * recreation does not stack copies.
 */
package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.SplashFragment;

/*
 * Splash Activity that holds the splash fragment
 * @see la.pic.fragments.SplashFragment
 */
public class SplashActivity extends BaseActivity {
	private SplashFragment fragment;

	public static void Launch(Context context) {
		context.startActivity(new Intent(context, SplashActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both flags must be set before super.onCreate, which reads them there; if requiresLogin
		// stayed true, a signed-out user would launch this screen again.
		setShowMenu(false);
		setRequiresLogin(false);
		super.onCreate(savedInstanceState);

		fragment = (SplashFragment) getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG);
		if (fragment == null) {
			fragment = SplashFragment.getInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, fragment, SplashFragment.TAG)
					.commit();
		}
	}
}
