package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.FriendsFragment;

/**
 * Hosts a FriendsFragment in the base activity's content frame.
 */
public class FriendsActivity extends BaseActivity {

	/**
	 * The fragment shown in the content frame
	 */
	private FriendsFragment fragment;

	/**
	 * Static function for launching an instance of {@link FriendsActivity}
	 * 
	 * @param context
	 *            - context where the activity will be used
	 */
	public static void Launch(Context context) {
		context.startActivity(new Intent(context, FriendsActivity.class));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reuse the fragment restored under this tag after recreation; adding again would stack a
		// duplicate in the frame.
		fragment = (FriendsFragment) getSupportFragmentManager()
				.findFragmentByTag(FriendsFragment.TAG);

		if (fragment == null) {
			fragment = FriendsFragment.getInstance();

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.content_frame, fragment, FriendsFragment.TAG)
					.commit();
		}
	}

}
