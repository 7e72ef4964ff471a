/*
 * Checks a user's profile screen, opened for bob by ann. It covers paging through bob's twelve
 * piclas, a refresh during a page load, and a friend request then friendship and unfriending. It
 * also covers blocking, which hides bob's piclas on the profile and in ann's feed, unblocking,
 * which brings them back, and reporting. The ann field holds her Auth for the lookups by user().
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import la.pic.entities.User;
import la.pic.fragments.UserFragment;

/** J18: a user's profile. */
@Config(qualifiers = "w360dp-h640dp")
public class UserTest extends AppTest {
	/**
	 * ann's Auth id, which user() uses to search as her.
	 */
	String ann;

	@Test
	public void piclasPagedFriendshipBlockAndReport() throws Exception {
		ann = signIn("ann").getId();
		String bob = server.addUser("bob", "secret", "bob@mail.test", null);
		server.addUser("cy", "secret", "cy@mail.test", null);
		// The app's own logo PNG serves as picture bytes for the piclas.
		String pic = server.addFile("Picla", Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png")));
		for (int i = 1; i <= 12; i++)
			server.addPicla("bob", "bob " + i, pic, pic, false);
		server.addPicla("cy", "cy 1", pic, pic, false);

		ActivityController<UserActivity> screen = Robolectric.buildActivity(UserActivity.class,
				new Intent(app, UserActivity.class).putExtra(User.TAG, user("bob"))).setup();
		UserActivity first = screen.get();
		ListView list = ((PullToRefreshListView) first.findViewById(R.id.picla_list)).getRefreshableView();
		// Only the first page of ten is listed at first; the newest, "bob 12", is among them.
		waitShown(() -> count(list) == 10);
		assertTrue(texts(list).contains("bob 12\n"));
		// a pull to refresh while the next page loads starts again from the newest page
		UserFragment fragment = (UserFragment) first.getSupportFragmentManager().findFragmentByTag(UserFragment.TAG);
		// OnLastItem starts the load of the second page, and the refresh right after starts again
		// from the newest page, so the list settles at ten, not twelve.
		fragment.OnLastItem();
		fragment.onRefresh(null);
		waitShown(() -> count(list) == 10);
		// Selecting position 11 reaches the end of the list and loads the last two.
		list.setSelection(11);
		waitShown(() -> count(list) == 12);
		// the last page was short, so coming back asks for no more
		screen.pause().resume();
		// The loading bar stays invisible because no further page was requested.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.loading_bar1).getVisibility());
		assertEquals(View.GONE, view(first, R.id.rating_layout).getVisibility());
		view(first, R.id.add_friend_button).performClick();
		// The button is disabled at once, before the server has the request.
		assertFalse(view(first, R.id.add_friend_button).isEnabled());
		waitShown(() -> get("friends/requests", bob).contains("\"ann\""));

		// bob accepting a pending request makes them friends, so the reopened screen shows UN
		// FRIEND.
		call("POST", "friends/ann", bob, null); // bob accepts
		UserActivity again = open();
		Button friend = (Button) view(again, R.id.friend_button);
		assertEquals("UN FRIEND", friend.getText().toString());
		assertEquals(View.GONE, view(again, R.id.add_friend_button).getVisibility());
		friend.performClick();
		// Unfriending flips the label to ADD FRIEND at once; the server's friend list follows.
		assertEquals("ADD FRIEND", friend.getText().toString());
		waitShown(() -> get("friends", ann).equals("[]"));

		ListView piclas = ((PullToRefreshListView) again.findViewById(R.id.picla_list)).getRefreshableView();
		waitShown(() -> count(piclas) == 10);
		// ann has not voted on bob's piclas, so her feed still holds them.
		assertTrue(get("polls", ann).contains("\"bob\""));
		view(again, R.id.settings_button).performClick();
		Button block = (Button) view(again, R.id.block_button);
		block.performClick();
		assertEquals("UNBLOCK", block.getText().toString());
		// Blocking empties the profile's list at once.
		assertEquals(0, count(piclas));
		// cy's picla shows that only bob's piclas left the feed.
		waitShown(() -> !get("polls", ann).contains("\"bob\"") && get("polls", ann).contains("cy 1"));
		UserActivity blocked = open(); // his list comes back empty, which marks it complete
		PullToRefreshListView pull = (PullToRefreshListView) blocked.findViewById(R.id.picla_list);
		waitShown(() -> !pull.isRefreshing());
		block = (Button) view(blocked, R.id.block_button);
		// Unblocking must reload even though the blocked profile's empty list was marked complete.
		block.performClick();
		assertEquals("BLOCK", block.getText().toString());
		ListView unblocked = pull.getRefreshableView();
		waitShown(() -> count(unblocked) == 10 && get("polls", ann).contains("\"bob\""));
		unblocked.setSelection(11);
		// Paging works again after unblocking, ending at all twelve.
		waitShown(() -> count(unblocked) == 12);

		view(again, R.id.report_button).performClick();
		assertFalse(view(again, R.id.report_button).isEnabled());
		waitShown(() -> user("bob").isReported());
	}

	private UserActivity open() throws Exception {
		return start(UserActivity.class, new Intent(app, UserActivity.class).putExtra(User.TAG, user("bob")));
	}

	/** The user as ann sees them on the stand-in. */
	private User user(String name) {
		try {
			// The first hit of a search by name; the seeded names (ann, bob, cy) do not contain
			// one another, so that hit is the user asked for.
			return new User(new JSONArray(get("users/search?query=" + name, ann)).getJSONObject(0));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A view of the profile's header (the title bar has ids of the same names). */
	private static View view(UserActivity activity, int id) {
		// The search goes through content_frame so that ids shared with the title bar resolve in
		// the profile's header.
		return activity.findViewById(R.id.content_frame).findViewById(id);
	}

	private static int count(ListView list) {
		// The wrapped adapter counts only piclas, leaving out the header and footer rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}
}
