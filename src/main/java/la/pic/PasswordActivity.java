package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.PasswordFragment;

public class PasswordActivity extends BaseActivity {

	/**
	 * The fragment for the class
	 */
	private PasswordFragment fragment;

	/**
	 * Static function for launching an instance of {@link PasswordActivity}
	 * 
	 * @param context
	 *            - context where the activity will be used
	 */
	public static void Launch(Context context) {
		context.startActivity(new Intent(context, PasswordActivity.class));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is in place while the base class's onCreate runs.
		setShowMenu(false);
		super.onCreate(savedInstanceState);

		// Reuse the fragment restored under this tag after recreation instead of adding another.
		fragment = (PasswordFragment) getSupportFragmentManager()
				.findFragmentByTag(PasswordFragment.TAG);

		if (fragment == null) {
			fragment = PasswordFragment.getInstance();

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.content_frame, fragment, PasswordFragment.TAG)
					.commit();
		}
	}
}
