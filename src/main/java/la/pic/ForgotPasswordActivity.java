package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.ForgotPasswordFragment;

/**
 * Reached without a signed-in user, so login is not required and no menu is shown.
 */
public class ForgotPasswordActivity extends BaseActivity {

	/**
	 * The fragment shown in the content frame
	 */
	private ForgotPasswordFragment fragment;

	/**
	 * Static function for launching an instance of {@link ForgotPasswordActivity}
	 * 
	 * @param context
	 *            - context where the activity will be used
	 */
	public static void Launch(Context context) {
		context.startActivity(new Intent(context, ForgotPasswordActivity.class));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Both flags are set before super.onCreate so they are already in place while the base
		// class's onCreate runs.
		setShowMenu(false);
		setRequiresLogin(false);
		super.onCreate(savedInstanceState);

		fragment = (ForgotPasswordFragment) getSupportFragmentManager()
				.findFragmentByTag(ForgotPasswordFragment.TAG);

		// Only add on first creation; after recreation the tagged fragment is restored and reused.
		if (fragment == null) {
			fragment = ForgotPasswordFragment.getInstance();

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.content_frame, fragment,
							ForgotPasswordFragment.TAG).commit();
		}
	}
}
