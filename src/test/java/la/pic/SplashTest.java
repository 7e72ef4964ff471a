/*
 * Checks the splash pager of featured piclas, ordered most-voted first. "Tea or coffee" gets two
 * votes for choice 2 from bob and cid, so it comes before "Cats or dogs". A tap on the left
 * picture of the tea page then shows the percentages. Once the activity is destroyed, the pager
 * must stop turning by itself.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import la.pic.adapters.SplashPiclaFragmentAdapter;

/** J2: the featured piclas on the splash, and a vote on a page. */
public class SplashTest extends AppTest {

	@Test
	public void featuredPiclasShowAsPagesAndAVoteShowsThePercentages() throws Exception {
		server.addUser("ann", "secret", "ann@mail.test", null);
		String pic = server.addFile("Picla", PicturesTest.png(Color.RED));
		String tea = server.addPicla("ann", "Tea or coffee", pic, pic, false);
		// This picla gets no votes, so it is second in the featured order.
		server.addPicla("ann", "Cats or dogs", pic, pic, false);
		for (String voter : new String[] { "bob", "cid" })
			call("POST", "polls", server.addUser(voter, "secret", voter + "@mail.test", null), "PollId=" + tea + "&Choice=2");

		ActivityController<SplashActivity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity activity = screen.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.picla_pager);
		waitFor(() -> pager.getAdapter() != null && page(pager, 0) != null);
		// Only the two seeded piclas exist, so the pager holds two pages.
		assertEquals(2, pager.getAdapter().getCount());
		// the most voted first
		assertEquals("Tea or coffee\nann\n", texts((View) page(pager, 0).findViewById(R.id.title_text).getParent()));

		pager.setCurrentItem(1);
		waitFor(() -> page(pager, 1) != null);
		assertEquals("Cats or dogs\nann\n", texts((View) page(pager, 1).findViewById(R.id.title_text).getParent()));

		pager.setCurrentItem(0);
		View page = page(pager, 0);
		// The page's counts were 0 against 2, and this vote makes them 1 against 2: 33% and 67%.
		page.findViewById(R.id.picker_left).performClick();
		assertEquals("33%", ((TextView) page.findViewById(R.id.text_left)).getText().toString());
		assertEquals("67%", ((TextView) page.findViewById(R.id.text_right)).getText().toString());
		// The percentage texts become visible after the vote.
		assertEquals(View.VISIBLE, page.findViewById(R.id.text_left).getVisibility());

		// once the screen is gone, its pages no longer turn
		screen.pause().stop().destroy();
		int shown = pager.getCurrentItem();
		// Six seconds of looper time are more than the pager needs to turn by itself, so a pager
		// that still moved would show here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(shown, pager.getCurrentItem());
	}

	/**
	 * The view of the page fragment at index i, which is null until the pager creates it.
	 */
	private static View page(ViewPager pager, int i) {
		return ((SplashPiclaFragmentAdapter) pager.getAdapter()).getItem(i).getView();
	}
}
