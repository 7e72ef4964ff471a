/*
 * Tests the screen that shows one picla in a pager, reached from the main feed. The first test
 * opens row 0, then comments, reports after a confirmation, shares, dismisses, votes and pages. It
 * ends by handing the picla screen's result back to MainActivity and checking that the feed drops
 * the voted row and shows the comment. The second test checks that a report confirmed after a
 * recreate still reaches the picla the screen shows. Both read the current page through the shared
 * pager field.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import la.pic.adapters.PiclaAdapter;
import la.pic.adapters.PiclaFragmentAdapter;
import la.pic.dialogs.ConfirmationDialog;
import la.pic.entities.Picla;

/** J12: one picla, opened from the feed. */
@Config(qualifiers = "w360dp-h640dp")
public class PiclaTest extends AppTest {
	/**
	 * Set by each test before page() is used.
	 */
	ViewPager pager;

	/**
	 * The view of the fragment at the pager's current item; it is null until that fragment has a
	 * view, which is why callers wait for it.
	 */
	View page() {
		return ((PiclaFragmentAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	@Test
	public void onePiclaPagesVotesCommentsReportsDismissesShares() throws Exception {
		String me = signIn("ann").getId();
		server.addUser("bob", "secret", "bob@mail.test", null);
		server.addPicla("bob", "one", "a.png", "b.png", false);
		// Created in this order, "three" is the newest, and the first page of the feed shows it in
		// row 0.
		String two = server.addPicla("bob", "two", "a.png", "b.png", false);
		String three = server.addPicla("bob", "three", "a.png", "b.png", false);
		MainActivity main = start(MainActivity.class);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.picla_list)).getRefreshableView();
		PiclaAdapter adapter = FeedTest.adapter(list);
		waitFor(() -> adapter.getCount() == 3);
		FeedTest.idle();

		FeedTest.row(list, 0).performClick();
		Intent open = nextStarted();
		// The tapped row's index travels as the "Selected" extra, and PiclaActivity opens at that
		// pager item.
		assertEquals(0, open.getIntExtra("Selected", -1));
		PiclaActivity picla = start(PiclaActivity.class, open);
		pager = picla.findViewById(R.id.picla_pager);
		waitFor(() -> page() != null && texts(page()).contains("three"));

		// comment
		EditText comment = page().findViewById(R.id.comment_edit);
		// The check mark makes the message non-ASCII, so the exact server-side match at the next
		// wait also covers its encoding.
		comment.setText("nice one ✓");
		// Sending by the keyboard's send action is the path that posts the comment.
		comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
		FeedTest.idle();
		// The comment shows after one idle, before the server has been asked whether it holds the
		// comment.
		assertTrue(texts(page()).contains("ann\nnice one ✓"));
		waitFor(() -> get("polls/" + three, me).contains("\"Message\":\"nice one ✓\""));
		// the server's copy of the comment takes the place of the one shown
		drainTasks();
		ListView comments = page().findViewById(R.id.comment_list);
		// One row after the server's answer means the local comment was replaced rather than
		// joined by a second copy.
		assertEquals(1, ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount());

		// report, after a confirmation
		picla.findViewById(R.id.report_button).performClick();
		FeedTest.idle();
		// The confirmation is a DialogFragment found by its tag, so the dialog's view lies outside
		// the picla's own layout.
		DialogFragment dialog = (DialogFragment) picla.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.TAG);
		assertTrue(texts(dialog.getView()).contains(picla.getString(R.string.dialog_report)));
		dialog.getView().findViewById(R.id.ok_button).performClick();
		waitFor(() -> server.reporters(three).contains("ann"));
		// Picla "two" has no reporters, which shows that the report went to the picla on screen.
		assertEquals(Collections.emptySet(), server.reporters(two));

		// share
		page().findViewById(R.id.share_button).performClick();
		// Sharing starts a chooser intent rather than a particular app.
		assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

		// dismiss moves on to the next
		page().findViewById(R.id.dismiss_button).performClick();
		// Dismissing "three" at item 0 moves the pager to item 1.
		assertEquals(1, pager.getCurrentItem());
		// The ignored picla leaves ann's feed on the server.
		waitFor(() -> !get("polls", me).contains("\"three\""));
		waitFor(() -> page() != null && texts(page()).contains("two"));

		// vote
		page().findViewById(R.id.picker_left).performClick();
		// picker_left is choice 1, so "two" ends with one vote for image 1 and ann's UserVote set
		// to 1.
		waitFor(() -> get("polls/" + two, me).contains("\"Votes1\":1,\"Votes2\":0,\"UserVote\":1"));

		// Item 2 is "one", the oldest of the three.
		pager.setCurrentItem(2);
		waitFor(() -> page() != null && texts(page()).contains("one"));

		// back on the feed: the voted row has gone, the commented one shows the comment
		assertEquals(Activity.RESULT_OK, shadowOf(picla).getResultCode());
		// The result that PiclaActivity set is handed back by hand, as Robolectric does not return
		// it to main on its own.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(picla).getResultIntent());
		FeedTest.idle();
		// Of three rows, only the voted "two" goes: the dismissed "three" stays at row 0 and "one"
		// moves up to index 1.
		assertEquals(2, adapter.getCount());
		assertEquals("one", adapter.getItem(1).getTitle());
		assertTrue(texts(FeedTest.row(list, 0)).contains("nice one"));
	}

	@Test
	public void reportConfirmedOnARebuiltScreenReportsItsPicla() throws Exception {
		String me = signIn("ann").getId();
		server.addUser("bob", "secret", "bob@mail.test", null);
		String one = server.addPicla("bob", "one", "a.png", "b.png", false);
		ArrayList<Picla> piclas = new ArrayList<>();
		// The list is built from the server's own JSON, as the extra under Picla.TAG that the feed
		// would pass.
		piclas.add(new Picla().Parse(new JSONObject(call("GET", "polls/" + one, me, null))));
		ActivityController<PiclaActivity> screen = Robolectric.buildActivity(PiclaActivity.class,
				new Intent(app, PiclaActivity.class).putExtra(Picla.TAG, piclas).putExtra("Selected", 0)).setup();
		pager = screen.get().findViewById(R.id.picla_pager);
		waitFor(() -> page() != null && texts(page()).contains("one"));
		screen.get().findViewById(R.id.report_button).performClick();
		// Idling lets the confirmation dialog attach before the recreate.
		FeedTest.idle();

		// The dialog is restored by the new activity's fragment manager, so its OK button must
		// still know which picla to report.
		screen.recreate();
		DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.TAG);
		dialog.getView().findViewById(R.id.ok_button).performClick();
		waitFor(() -> server.reporters(one).contains("ann"));
	}
}
