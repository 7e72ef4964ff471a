package la.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import la.pic.data.AppData;
import la.pic.fragments.MainFragment;

public class MainActivity extends BaseActivity {

	/**
	 * The fragment shown in the content frame
	 */
	private MainFragment fragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a stored user id the splash is shown and this activity finishes, leaving
		// fragment unset.
		if (AppData.getUserId(this) == null) {
			SplashActivity.Launch(this);
			this.finish();
		} else {

			fragment = (MainFragment) getSupportFragmentManager()
					.findFragmentByTag(MainFragment.TAG);

			if (fragment == null) {
				fragment = MainFragment.getInstance();

				// Replace rather than add, so the frame ends up holding only the main fragment.
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.content_frame, fragment, MainFragment.TAG)
						.commit();
			}
		}
	}

	/**
	 * Static function for launching an instance of {@link MainActivity}
	 * 
	 * @param context
	 *            - context where the activity will be used
	 */
	public static void Launch(Context context) {
		context.startActivity(new Intent(context, MainActivity.class));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Launch THIS activity
	 * 
	 * @param c
	 *            - context where activity would be used
	 */
	public static void LaunchOnTop(Context c) {
		Intent i = new Intent(c, MainActivity.class);
		// If a MainActivity is already in the task, every activity above it is closed so it comes
		// back to the top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(i);
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the back press first and returns true when it consumed it.
		if (!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
