/*
 * Opens find-friends as ann, with two pending requests and a voted picla, and checks the side
 * drawer. The drawer opens from menu_button and loads the menu list and the profile counts; the
 * current screen's button is off, and each other button starts its screen and hides the drawer.
 * Accept and decline in the drawer's request list must reach the server.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.annotation.Config;

import la.pic.entities.User;

/** J15: the side menu. */
@Config(qualifiers = "w360dp-h640dp")
public class MenuTest extends AppTest {

	@Test
	public void menuNavigatesShowsProfileAndAnswersRequests() throws Exception {
		String ann = signIn("ann").getId();
		String bob = server.addUser("bob", "secret", "bob@mail.test", null);
		String cy = server.addUser("cy", "secret", "cy@mail.test", null);
		call("POST", "friends/ann", bob, null);
		call("POST", "friends/ann", cy, null);
		// a popular vote after signing in: only a fresh "me" knows it
		String picla = server.addPicla("bob", "cats", "yes", "no", false);
		// bob and ann vote on bob's picla after signIn stored ann's profile, with choices 2 and 1.
		call("POST", "polls", bob, "PollId=" + picla + "&Choice=2");
		call("POST", "polls", ann, "PollId=" + picla + "&Choice=1");

		FindFriendsActivity activity = start(FindFriendsActivity.class);
		View drawer = activity.findViewById(R.id.left_drawer);
		// The drawer stays hidden until the menu button is tapped.
		assertEquals(View.GONE, drawer.getVisibility());
		activity.findViewById(R.id.menu_button).performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		ExpandableListView list = (ExpandableListView) drawer.findViewById(R.id.menu_list);
		TextView popular = (TextView) drawer.findViewById(R.id.popular_text);
		// Both the two groups and the "100%" figure load asynchronously, so the wait covers both.
		waitShown(() -> list.getExpandableListAdapter().getGroupCount() == 2 && popular.getText().toString().equals("100%"));
		String shown = texts(drawer);
		assertTrue(shown, shown.contains("ann\n") && shown.contains("FRIEND REQUESTS\nbob"));
		assertEquals("1", ((TextView) drawer.findViewById(R.id.picd_text)).getText().toString());

		// the current screen's button is off; each other one opens its screen and closes the menu
		assertFalse(drawer.findViewById(R.id.find_friends_button).isEnabled());
		int[] buttons = { R.id.home_button, R.id.picd_button, R.id.create_button, R.id.friends_button, R.id.settings_button, R.id.profile_layout };
		Class<?>[] screens = { MainActivity.class, PicdActivity.class, CreateActivity.class, FriendsActivity.class, SettingsActivity.class, UserActivity.class };
		Intent started = null;
		for (int i = 0; i < buttons.length; i++) {
			// Every tap closes the drawer, so it is reopened before each button; buttons and
			// screens line up by index.
			activity.findViewById(R.id.menu_button).performClick();
			assertTrue(drawer.findViewById(buttons[i]).isEnabled());
			drawer.findViewById(buttons[i]).performClick();
			started = nextStarted();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(View.GONE, drawer.getVisibility());
		}
		// profile_layout is last, so the final intent opens UserActivity with ann's User.
		assertEquals("ann", ((User) started.getParcelableExtra(User.TAG)).getUsername());

		activity.findViewById(R.id.menu_button).performClick();
		// Group 0 holds bob's request, and the first accept button is his.
		list.expandGroup(0);
		waitShown(() -> list.findViewById(R.id.accept_button) != null);
		list.findViewById(R.id.accept_button).performClick();
		waitShown(() -> get("friends", ann).contains("\"bob\""));
		list.expandGroup(1);
		// isShown makes sure cy's decline button is on screen inside the expanded group before it
		// is tapped.
		waitShown(() -> list.findViewById(R.id.decline_button) != null && list.findViewById(R.id.decline_button).isShown());
		list.findViewById(R.id.decline_button).performClick();
		waitShown(() -> get("friends/requests", ann).equals("[]"));
		assertFalse(get("friends", ann).contains("\"cy\""));
	}
}
