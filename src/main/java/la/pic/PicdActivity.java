/*
 * Hosts a single PicdFragment in the content frame, reusing the tagged instance after recreation,
 * and lets that fragment consume back presses before the activity handles them.
 */
package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.PicdFragment;

public class PicdActivity extends BaseActivity {

	/**
	 * The fragment shown in the content frame
	 */
	private PicdFragment fragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = (PicdFragment) getSupportFragmentManager()
				.findFragmentByTag(PicdFragment.TAG);

		// Only a missing fragment is created, so a restored one is not added twice.
		if (fragment == null) {
			fragment = PicdFragment.getInstance();

			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, fragment, PicdFragment.TAG)
					.commit();
		}
	}

	public static void Launch(Context c) {
		c.startActivity(new Intent(c, PicdActivity.class));
	}

	@Override
	public void onBackPressed() {
		if (!fragment.onBackPressed())
			super.onBackPressed();
	}

}
