/*
 * Checks the rules that the job tests rely on. Screens that need a user send a signed-out app to
 * the splash. The ApiConnector gives a null result with an error and keeps the HTTP status for an
 * unknown Auth, and reports a lost connection once the server stops. Vote shares are rounded to
 * sum to 100. A Picla keeps its fields through a Parcel.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

import la.pic.data.ApiConnector;
import la.pic.entities.Picla;
import la.pic.entities.Profile;

/** The rules the jobs rest on: who may open a screen, the connector's errors, the vote shares. */
public class RulesTest extends AppTest {

	@Test
	public void screensThatNeedASignedInUserSendToTheSplash() {
		// Without a signed-in user, PicdActivity finishes and starts SplashActivity.
		assertTrue(start(PicdActivity.class).isFinishing());
		assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The sign-in screen needs no user, so it stays open and starts nothing.
		assertFalse(start(SignInActivity.class).isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void connectorReportsStatusAndLostConnection() throws Exception {
		// The array carries the listener's answers out of the lambda, whose captured locals must
		// be effectively final; slot 0 holds the result and slot 1 the error.
		Object[] answer = new Object[2];
		ApiConnector<Profile> me = new ApiConnector<Profile>("me", ApiConnector.HTTP_GET, new Profile());
		// "nobody" is no user's Auth, so the call fails with 401 and the result stays null.
		me.setAuthHeader("nobody");
		me.executeForResultAsync((ApiConnector.ConnectorResultListener<Profile>) (result, error) -> {
			answer[0] = result;
			answer[1] = error;
		});
		waitFor(() -> answer[1] != null);
		assertNull(answer[0]);
		assertEquals(401, me.getErrorCode());

		// With the server stopped, the connector's error text is its message for a lost
		// connection.
		server.stop();
		ApiConnector<Picla> featured = new ApiConnector<Picla>("featured", ApiConnector.HTTP_GET, new Picla());
		// The cast selects the list listener, because "featured" answers with an array of piclas.
		featured.executeForResultAsync((ApiConnector.ConnectorListListener<Picla>) (ArrayList<Picla> result, String error) -> answer[1] = error);
		waitFor(() -> "No connection to server.".equals(answer[1]));
	}

	@Test
	public void voteSharesAddUpToAHundred() throws Exception {
		String id = server.addUser("ann", "secret", "ann@mail.test", null);
		String poll = server.addPicla("ann", "Red or blue", "yes", "no", false);
		Picla picla = new Picla().Parse(new JSONObject(call("GET", "polls/" + poll, id, null)));
		// With no votes, each side shows 50%.
		assertEquals("50%", picla.getVotes1Formatted());
		assertEquals("50%", picla.getVotes2Formatted());

		picla.setUserVote(1);
		picla.setUserVote(2);
		picla.setUserVote(2);
		// The three local votes give 1 to choice 1 and 2 to choice 2, so 1 of 3 rounds to 33% and
		// 2 of 3 to 67%, which add up to 100.
		assertEquals("33%", picla.getVotes1Formatted());
		assertEquals("67%", picla.getVotes2Formatted());
	}

	@Test
	public void piclaKeepsItsFieldsThroughAParcel() throws Exception {
		String id = server.addUser("ann", "secret", "ann@mail.test", null);
		String poll = server.addPicla("ann", "Red or blue", "yes", "no", true);
		// Vote and comment come before the fetch, so the parsed picla has UserVote 2, Votes2 1 and
		// a first comment.
		call("POST", "polls", id, "PollId=" + poll + "&Choice=2");
		call("POST", "comments", id, "PollId=" + poll + "&Message=blue");
		Picla sent = new Picla().Parse(new JSONObject(call("GET", "polls/" + poll, id, null)));

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(sent, 0);
		// The position is rewound to 0 so that reading starts where writing began.
		parcel.setDataPosition(0);
		Picla got = parcel.readParcelable(Picla.class.getClassLoader());
		parcel.recycle();
		assertEquals(poll, got.getID());
		assertEquals("yes", got.getImage1());
		assertEquals(2, got.getUserVote());
		assertEquals(1, got.getVotes2());
		assertTrue(got.isPrivate());
		assertEquals("ann", got.getUser().getUsername());
		assertEquals("blue", got.getFirstComment().getMessage());
		assertEquals("ann", got.getFirstComment().getUser().getUsername());
	}
}
