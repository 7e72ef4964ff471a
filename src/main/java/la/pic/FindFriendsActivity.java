package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.fragments.FindFriendsFragment;

/**
 * Hosts a FindFriendsFragment in the base activity's content frame.
 */
public class FindFriendsActivity extends BaseActivity {

	/**
	 * The fragment shown in the content frame
	 */
	private FindFriendsFragment fragment;

	/**
	 * Static function for launching an instance of {@link FindFriendsActivity}
	 * 
	 * @param context
	 *            - context where the activity will be used
	 */
	public static void Launch(Context context) {
		context.startActivity(new Intent(context, FindFriendsActivity.class));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Look up by tag first so that after recreation the fragment the manager restored is
		// reused instead of a second one being added on top.
		fragment = (FindFriendsFragment) getSupportFragmentManager()
				.findFragmentByTag(FindFriendsFragment.TAG);

		if (fragment == null) {
			fragment = FindFriendsFragment.getInstance();

			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, fragment, FindFriendsFragment.TAG)
					.commit();
		}
	}
}
