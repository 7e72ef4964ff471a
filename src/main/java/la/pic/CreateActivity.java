/*
 * Hosts the create fragment in the content frame, under the base screen's login and menu checks,
 * and lets the fragment handle back presses first.
 */
package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.CreateFragment;

/**
 * Hosts a CreateFragment and passes back presses to it.
 */
public class CreateActivity extends BaseActivity {

	/**
	 * The fragment shown in the content frame
	 */
	private CreateFragment fragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After the activity is recreated, the fragment manager already holds the fragment, so it
		// is looked up by tag before a new one is made.
		fragment = (CreateFragment) getSupportFragmentManager()
				.findFragmentByTag(CreateFragment.TAG);

		if (fragment == null) {
			fragment = CreateFragment.getInstance();

			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, fragment, CreateFragment.TAG)
					.commit();
		}
	}

	public static void Launch(Context c) {
		c.startActivity(new Intent(c, CreateActivity.class));
	}

	@Override
	public void onBackPressed() {
		// The fragment returns true when it handled the press itself; only otherwise does the
		// activity close.
		if (!fragment.onBackPressed())
			super.onBackPressed();
	}
}
