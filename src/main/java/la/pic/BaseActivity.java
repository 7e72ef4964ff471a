/*
 * Gives every screen the shared activity_main frame and its chrome. Subclasses set the two flags,
 * then call super.onCreate, which reads them once. A screen that needs a login sends a signed-out
 * user to the splash, and a signed-in screen with the menu enabled attaches the menu fragment to
 * the drawer and wires the menu button to toggle it. Subclasses and fragments call
 * showLoadingProgress to start or stop the three title-bar bars, and dismissMenu to hide the
 * drawer.
 */
package la.pic;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AnimationUtils;

import la.pic.data.AppData;
import la.pic.fragments.MenuFragment;

/**
 * Base of every screen: sets the activity_main frame (title bar, loading bars, content frame and
 * side menu). The flags are set by subclasses before super.onCreate.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

	private boolean showMenu = true;
	private boolean requiresLogin = true;

	private View menuButton, leftDrawer;

	/**
	 * Parallel arrays: the bar at index i plays the animation at index i, so both must keep the
	 * same length and order.
	 */
	private final int[] loadingBars = { R.id.loading_bar1, R.id.loading_bar2, R.id.loading_bar3 };
	private final int[] loadingAnims = { R.anim.loading1, R.anim.loading2, R.anim.loading3 };

	public void setShowMenu(boolean showMenu) {
		this.showMenu = showMenu;
	}

	public void setRequiresLogin(boolean requiresLogin) {
		this.requiresLogin = requiresLogin;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// MainActivity makes its own check, so only one splash opens.
		if (requiresLogin && !(this instanceof MainActivity) && AppData.getUserId(this) == null) {
			SplashActivity.Launch(this);
			finish();
		}

		menuButton = findViewById(R.id.menu_button);
		leftDrawer = findViewById(R.id.left_drawer);
		// A signed-out user, on the way to the splash, gets no menu.
		if (showMenu && AppData.getUserId(this) != null) {
			menuButton.setOnClickListener(this);
			// The fragment manager restores the menu after the activity is recreated, so adding it
			// only when its tag is missing keeps a single menu in the drawer.
			if (getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG) == null) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.left_drawer, MenuFragment.getInstance(), MenuFragment.TAG)
						.commit();
			}
		} else {
			menuButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == menuButton) {
			// Toggles the drawer: a visible one becomes gone, and a hidden or gone one becomes
			// visible.
			if (leftDrawer.getVisibility() == View.VISIBLE)
				dismissMenu();
			else
				leftDrawer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hide the side menu
	 */
	public void dismissMenu() {
		leftDrawer.setVisibility(View.GONE);
	}

	/**
	 * Show or stop the three loading bars of the title bar
	 * 
	 * @param show
	 */
	public void showLoadingProgress(boolean show) {
		for (int i = 0; i < loadingBars.length; i++) {
			View bar = findViewById(loadingBars[i]);
			if (show) {
				bar.setVisibility(View.VISIBLE);
				bar.startAnimation(AnimationUtils.loadAnimation(this, loadingAnims[i]));
			} else {
				bar.clearAnimation();
				bar.setVisibility(View.INVISIBLE);
			}
		}
	}
}
