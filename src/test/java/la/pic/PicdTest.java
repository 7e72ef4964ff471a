/*
 * Drives the screen of piclas the signed-in user voted on, against data seeded so that every
 * expected title can be worked out. Thirteen piclas by bob get votes from ann on all but picla 0,
 * from the newest back. The test then checks the first page and the page that scrolling loads, a
 * tag search and its tag panel, an empty search that pause and resume must leave empty, tags kept
 * through a recreate, and the voted feed coming back once the tags are removed. The list field is
 * shared with titles() and has to be reset whenever the screen is rebuilt.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import la.pic.entities.Picla;

/** J14: the piclas I voted on. */
@Config(qualifiers = "w360dp-h640dp")
public class PicdTest extends AppTest {
	/**
	 * The list that titles() reads; it belongs to one activity instance, so it is reassigned after
	 * the recreate.
	 */
	ListView list;

	@Test
	public void votedPiclasNewestVoteFirstPagedAndSearchedByTag() throws Exception {
		// signIn returns ann's profile, and its id is the Auth value passed to call for her votes.
		String auth = signIn("ann").getId();
		server.addUser("bob", "secret", "bob@mail.test", null);
		List<String> ids = new ArrayList<>();
		// Creation order sets the dates: picla 12 is the newest published and picla 0 the oldest.
		for (int i = 0; i < 13; i++)
			ids.add(server.addPicla("bob", title(i), "yes", "no", false));
		// votes go from the newest picla back, and the oldest (a cat) gets none
		for (int i = 12; i >= 1; i--)
			call("POST", "polls", auth, "PollId=" + ids.get(i) + "&Choice=1");

		ActivityController<PicdActivity> screen = Robolectric.buildActivity(PicdActivity.class).setup();
		PicdActivity activity = screen.get();
		PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.picla_list);
		list = pull.getRefreshableView();
		// The first page holds ten rows, although twelve piclas carry ann's vote.
		waitFor(() -> titles().size() == 10);
		// Picla 1 got the last vote, so newest vote first gives titles 1 to 10 in that order;
		// picla 0 has no vote and never shows.
		assertEquals(titles(1, 10), titles());

		// the last row asks for the rest, older by DateVoted
		list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
		// Twelve piclas are voted, so the second page adds only pictures 11 and 12.
		waitFor(() -> titles().size() == 12);
		assertEquals(titles(1, 12), titles());

		// The checkbox opens the search controls, and the start button runs the search for the
		// typed tag.
		activity.findViewById(R.id.search_checkbox).performClick();
		((EditText) activity.findViewById(R.id.search_edit)).setText("cat");
		activity.findViewById(R.id.search_start_button).performClick();
		waitFor(() -> titles().size() == 6);
		// Only even titles contain "cat", and picla 0 is unvoted, which leaves six rows: 12, 10,
		// …, 2. Here they run newest picla first, not by vote date as the feed above does.
		assertEquals("[red cat 12, red cat 10, red cat 8, red cat 6, red cat 4, red cat 2]", titles().toString());
		assertTrue(texts(activity.findViewById(R.id.filter_panel)).contains("cat"));

		// "cat dog" matches nothing; the feed that onResume loads into the empty list stays out
		((EditText) activity.findViewById(R.id.search_edit)).setText("dog");
		// This adds a second tag after "cat", so the search needs both words.
		activity.findViewById(R.id.search_start_button).performClick();
		waitFor(() -> !pull.isRefreshing() && titles().isEmpty());
		// Pausing and resuming triggers the onResume load, which must not fill the list while a
		// search is active.
		screen.pause().resume();
		waitFor(() -> !pull.isRefreshing());
		assertEquals("[]", titles().toString());
		assertTrue(texts(activity.findViewById(R.id.filter_panel)).contains("dog"));

		// a rebuilt screen keeps the tags, and shows them
		screen.recreate();
		ViewGroup tags = screen.get().findViewById(R.id.filter_panel);
		// texts joins the visible texts with a newline after each, so the panel holding two tags
		// reads "cat\ndog\n".
		assertEquals("cat\ndog\n", texts(tags));
		// The recreate built a new list view, so the one read before now belongs to the destroyed
		// activity.
		list = ((PullToRefreshListView) screen.get().findViewById(R.id.picla_list)).getRefreshableView();

		// the last tag goes while its search still runs: the voted feed comes back alone
		tags.getChildAt(0).performClick();
		// The first click removed "cat", so "dog" is now child 0; this second click comes before
		// any idling, while the search for "dog" alone is still open.
		tags.getChildAt(0).performClick();
		waitFor(() -> titles().size() == 10);
		// drainTasks runs before the assertion, so a late answer from the removed search would
		// already have replaced the feed.
		drainTasks();
		assertEquals(titles(1, 10), titles());
	}

	private static String title(int i) {
		// Even numbers give cat titles and odd ones dog titles, for example title(4) is "red cat
		// 4" and title(7) is "blue dog 7".
		return (i % 2 == 0 ? "red cat " : "blue dog ") + i;
	}

	private static List<String> titles(int from, int to) {
		List<String> titles = new ArrayList<>();
		for (int i = from; i <= to; i++)
			titles.add(title(i));
		return titles;
	}

	/** The titles of the listed piclas, laying the list out first. */
	private List<String> titles() {
		// Idling the main looper for 50 ms lets posted adapter and layout updates run before the
		// rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		List<String> titles = new ArrayList<>();
		// The header and footer rows hold no Picla, so only the positions between them are read.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			titles.add(((Picla) list.getItemAtPosition(i)).getTitle());
		return titles;
	}
}
