/*
 * Tests the friends list and the find-friends screen against the server, as a signed-in ann. Other
 * users are created and made to send requests with call, and the lists are checked with texts.
 * waitShown runs layout frames while it waits, because the list rows only exist once the list has
 * been laid out. Each action is then confirmed by querying the server's friends and requests
 * endpoints.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;


import org.junit.Test;
import org.robolectric.annotation.Config;

import la.pic.entities.User;

/** J16 friends, J17 find friends. */
@Config(qualifiers = "w360dp-h640dp")
public class FriendsTest extends AppTest {

	@Test
	public void requestsAndFriendsAnswerAndOpen() throws Exception {
		String ann = signIn("ann").getId();
		for (String name : new String[] { "bob", "cy", "dan" })
			call("POST", "friends/ann", server.addUser(name, "secret", name + "@mail.test", null), null);
		// ann's request back to cy makes them friends, as the list below shows, so only bob and
		// dan stay as requests.
		call("POST", "friends/cy", ann, null);

		FriendsActivity activity = start(FriendsActivity.class);
		ExpandableListView list = ((PullToRefreshExpandableListView) activity.findViewById(R.id.friend_list)).getRefreshableView();
		waitShown(() -> list.getChildCount() == 3);
		// Each name shows on two lines of its row.
		assertEquals("FRIEND REQUESTS\nbob\nbob\ndan\ndan\nFRIENDS\ncy\ncy\n", texts(list));

		list.expandGroup(0);
		waitShown(() -> list.findViewById(R.id.accept_button) != null);
		// The first accept button belongs to bob, the first request.
		list.findViewById(R.id.accept_button).performClick();
		waitShown(() -> get("friends", ann).contains("\"bob\""));
		list.expandGroup(1);
		// After the accept, the reopened group must show four rows, with dan's decline button on
		// child 2.
		waitShown(() -> list.getChildCount() == 4 && list.getChildAt(2).findViewById(R.id.decline_button) != null);
		list.getChildAt(2).findViewById(R.id.decline_button).performClick();
		waitShown(() -> get("friends/requests", ann).equals("[]"));
		assertFalse(get("friends", ann).contains("\"dan\""));

		waitShown(() -> list.getChildCount() == 3);
		// Position 2 is cy's row under FRIENDS, and tapping it opens cy's profile.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent started = nextStarted();
		assertEquals(UserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("cy", ((User) started.getParcelableExtra(User.TAG)).getUsername());
	}

	@Test
	public void findFriendsSuggestsSearchesAndAdds() throws Exception {
		String ann = signIn("ann").getId();
		String bob = server.addUser("bob", "secret", "bob@mail.test", null);
		server.addUser("cyrus", "secret", "cyrus@mail.test", null);
		server.addUser("dora", "secret", "dora@mail.test", null);

		FindFriendsActivity activity = start(FindFriendsActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.result_list);
		// At the start the list shows suggestions, with bob first.
		waitShown(() -> list.getChildCount() == 3);
		assertTrue(texts(list).startsWith("SUGGESTED\nbob\nbob\nADD FRIEND\n"));

		EditText search = (EditText) activity.findViewById(R.id.search_edit);
		search.setText("cyr");
		// "cyr" gives the single result cyrus under a RESULTS header.
		waitShown(() -> list.getChildCount() == 1);
		assertEquals("RESULTS\ncyrus\ncyrus\nADD FRIEND\n", texts(list));
		// With "cy" the list goes back to the suggestions.
		search.setText("cy");
		waitShown(() -> list.getChildCount() == 3);
		assertTrue(texts(list).startsWith("SUGGESTED\n"));

		list.getChildAt(0).findViewById(R.id.add_friend_button).performClick();
		// The button turns off at once on tap, before the request reaches bob on the server.
		assertFalse(list.getChildAt(0).findViewById(R.id.add_friend_button).isEnabled());
		waitShown(() -> get("friends/requests", bob).contains("\"ann\""));

		// Row 2 is dora's, and tapping it opens her profile.
		list.getChildAt(2).performClick();
		assertEquals("dora", ((User) nextStarted().getParcelableExtra(User.TAG)).getUsername());

		search.setText("dor"); // bob's row now shows dora, whose button must work again
		waitShown(() -> texts(list).equals("RESULTS\ndora\ndora\nADD FRIEND\n"));
		assertTrue(list.getChildAt(0).findViewById(R.id.add_friend_button).isEnabled());

		// from the suggestions, a search taken back before it answers brings them back anew
		search.setText("");
		waitShown(() -> texts(list).startsWith("SUGGESTED\ncyrus\n"));
		// ann's request to cyrus should drop him from new suggestions, so the list must switch to
		// dora first.
		call("POST", "friends/cyrus", ann, null);
		search.setText("cyr");
		search.setText("cy");
		waitShown(() -> texts(list).startsWith("SUGGESTED\ndora\n"));
		// Waiting for every task checks that the late "cyr" reply never replaces the reloaded
		// suggestions.
		drainTasks();
		assertTrue(texts(list).startsWith("SUGGESTED\ndora\n"));
	}
}
