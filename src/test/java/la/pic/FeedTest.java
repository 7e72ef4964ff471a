/*
 * Tests MainActivity's feed with ann signed in and bob's piclas seeded on the server. open builds
 * the screen, and views caches the activity, the ListView inside the PullToRefreshListView, and
 * the PiclaAdapter behind its header wrapper; views must be run again after recreate. The touch
 * helpers fake pulls and swipes, idle lets animations finish, and titles joins the adapter's
 * titles for short checks. The tests cover paging and pull-to-refresh, voting from a row, swiping
 * and dismissing, and tag search with its state kept across recreation.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import la.pic.adapters.PiclaAdapter;
import la.pic.data.AppData;
import la.pic.entities.User;

/** J8-J11: the home feed. */
@Config(qualifiers = "w360dp-h640dp")
public class FeedTest extends AppTest {
	/**
	 * Set by open and views; a recreate makes main, list and adapter stale until views runs again.
	 */
	ActivityController<MainActivity> screen;
	MainActivity main;
	ListView list;
	PiclaAdapter adapter;

	/** Signs in ann, seeds bob's piclas (oldest first) and opens the feed. */
	String[] open(String... titles) throws Exception {
		signIn("ann");
		server.addUser("bob", "secret", "bob@mail.test", null);
		String[] ids = new String[titles.length];
		for (int i = 0; i < titles.length; i++)
			ids[i] = server.addPicla("bob", titles[i], "a.png", "b.png", false);
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		views();
		return ids;
	}

	void views() {
		main = screen.get();
		list = ((PullToRefreshListView) main.findViewById(R.id.picla_list)).getRefreshableView();
		adapter = adapter(list);
	}

	static PiclaAdapter adapter(ListView list) {
		// The list wraps the adapter in a HeaderViewListAdapter for its header views, so the
		// PiclaAdapter is unwrapped from it.
		return (PiclaAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The row shown for the adapter position. */
	static View row(ListView list, int position) {
		// getChildAt counts only the rows on screen, headers included. For example, with one
		// header and the first visible position at 0, adapter position 0 is child 1.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** Lets animations run to their end. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static void touch(View view, int action, float x, float y, float dx, float dy) {
		// The event is made at the given coordinates and then offset by dx,dy; the swipe test
		// passes minus the list's screen location, turning screen coordinates into the list's own.
		// After dispatch the event is recycled and the looper runs 20 ms.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		e.offsetLocation(dx, dy);
		view.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Drags the list down from its top and lets go. */
	void pull() {
		View ptr = main.findViewById(R.id.picla_list);
		// Down at y=10, moves in 40 px steps up to 600, then up at 600: a 590 px downward drag
		// from the top of the list.
		touch(ptr, MotionEvent.ACTION_DOWN, 100, 10, 0, 0);
		for (int y = 40; y <= 600; y += 40)
			touch(ptr, MotionEvent.ACTION_MOVE, 100, y, 0, 0);
		touch(ptr, MotionEvent.ACTION_UP, 100, 600, 0, 0);
	}

	String titles() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			s.append(adapter.getItem(i).getTitle()).append(';');
		return s.toString();
	}

	@Test
	public void feedShowsNewestPagesOnAndRefreshes() throws Exception {
		open();
		View empty = main.findViewById(R.id.no_piclas_image);
		// With no piclas the empty-feed image shows.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);

		for (int i = 1; i <= 12; i++)
			server.addPicla("bob", "picla " + i, "a.png", "b.png", false);
		pull();
		// Of the 12 seeded piclas the first page holds 10, newest first, running from picla 12
		// down to picla 3.
		waitFor(() -> adapter.getCount() == 10);
		assertEquals("picla 12", adapter.getItem(0).getTitle());
		assertEquals("picla 3", adapter.getItem(9).getTitle());
		idle();
		// The empty image is hidden only once the animations have run.
		assertEquals(View.GONE, empty.getVisibility());
		assertTrue(texts(list).contains("picla 12"));

		// reaching the end asks for the older ones
		for (int i = 0; i < 10; i++) {
			// Ten scrolls of 400 px reach the end of the list, which loads the next page; the
			// adapter then holds all 12, with picla 1 last.
			list.scrollListBy(400);
			idle();
		}
		waitFor(() -> adapter.getCount() == 12);
		assertEquals("picla 1", adapter.getItem(11).getTitle());

		// Tapping the avatar opens UserActivity for the signed-in user.
		main.findViewById(R.id.avatar_image).performClick();
		Intent profile = nextStarted();
		assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("ann", ((User) profile.getParcelableExtra(User.TAG)).getUsername());
	}

	@Test
	public void voteFromRowCountsAndRemovesIt() throws Exception {
		String[] ids = open("first", "second");
		waitFor(() -> adapter.getCount() == 2);
		idle();
		// Row 0 is the newest picla, "second"; its left picker casts choice 1, after which the row
		// leaves the adapter and the server counts Votes1=1.
		row(list, 0).findViewById(R.id.picker_left).performClick();
		idle();
		waitFor(() -> adapter.getCount() == 1);
		assertEquals("first", adapter.getItem(0).getTitle());
		waitFor(() -> get("polls/" + ids[1]).contains("\"Votes1\":1,\"Votes2\":0,\"UserVote\":1"));
		// gone from the stand-in's feed too
		assertFalse(get("polls").contains("second"));
	}

	/** A GET on the stand-in as the signed-in user. */
	String get(String path) {
		// Sends the stored user id as Auth, so the server answers as ann.
		return get(path, AppData.getUserId(app));
	}

	@Test
	public void swipedAndDismissedRowsLeave() throws Exception {
		open("one", "two", "three");
		waitFor(() -> adapter.getCount() == 3);
		idle();

		// swipe the first row to the right
		View first = row(list, 0);
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		// Aims 20 px into the first row, in screen coordinates, and then drags right from x 20 to
		// 320.
		float y = at[1] + first.getTop() + 20;
		touch(list, MotionEvent.ACTION_DOWN, at[0] + 20, y, -at[0], -at[1]);
		for (int x = 40; x <= 320; x += 40)
			touch(list, MotionEvent.ACTION_MOVE, at[0] + x, y, -at[0], -at[1]);
		touch(list, MotionEvent.ACTION_UP, at[0] + 320, y, -at[0], -at[1]);
		idle();
		// The feed started as "three;two;one;", so the swiped newest row has left the adapter, and
		// no screen was opened by the swipe.
		assertEquals("two;one;", titles());
		assertEquals(null, nextStarted());

		// the row's own dismiss
		row(list, 0).findViewById(R.id.dismiss_button).performClick();
		idle();
		waitFor(() -> adapter.getCount() == 1);
		// Dismissing also removes "two" from the server's feed, unlike the swipe.
		waitFor(() -> !get("polls").contains("\"two\""));

		// Refreshing reloads from the server: the swiped "three" comes back, while the dismissed
		// "two" does not.
		pull();
		waitFor(() -> adapter.getCount() == 2);
		assertEquals("three;one;", titles());
	}

	@Test
	public void tagSearchFiltersAndTagsDrop() throws Exception {
		open("cat and dog", "cat alone", "dog alone");
		waitFor(() -> adapter.getCount() == 3);
		CheckBox search = main.findViewById(R.id.search_checkbox);
		search.performClick();
		idle();
		View panel = main.findViewById(R.id.search_layout);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// a second word while the first search still runs: only the newer search counts
		((EditText) main.findViewById(R.id.search_edit)).setText("cat");
		main.findViewById(R.id.search_start_button).performClick();
		((EditText) main.findViewById(R.id.search_edit)).setText("dog");
		main.findViewById(R.id.search_start_button).performClick();
		// Only "cat and dog" matches, so both words are applied as tags; the filter panel lists
		// them in order.
		waitFor(() -> titles().equals("cat and dog;"));
		ViewGroup tags = main.findViewById(R.id.filter_panel);
		assertEquals("cat\ndog\n", texts(tags));

		// Child 1 is the dog tag; dropping it leaves the cat filter, which matches two piclas,
		// newest first.
		tags.getChildAt(1).performClick();
		waitFor(() -> titles().equals("cat alone;cat and dog;"));
		assertEquals("cat\n", texts(tags));

		// Back closes the search panel and unchecks the box instead of finishing the activity.
		main.onBackPressed();
		idle();
		assertFalse(search.isChecked());
		assertFalse(main.isFinishing());
		assertEquals(View.GONE, panel.getVisibility());

		// a rebuilt screen keeps the tag, and shows it
		screen.recreate();
		// recreate builds a new activity, so the cached views are read again.
		views();
		ViewGroup restored = main.findViewById(R.id.filter_panel);
		assertEquals("cat\n", texts(restored));
		// Dropping the only tag shows all three piclas again and leaves the panel empty.
		restored.getChildAt(0).performClick();
		waitFor(() -> adapter.getCount() == 3);
		assertEquals("", texts(restored));
	}
}
