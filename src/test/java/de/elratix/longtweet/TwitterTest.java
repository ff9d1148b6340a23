/*
 * Checks sharing to Twitter against TwitterServer on loopback port 18086. The cases are signing in
 * through the OAuth pages, posting short text plainly and long text as an image, dropping a
 * refused token, signing in again after removing the account, a server that does not answer, and a
 * callback with no sign-in under way. JUnit makes a new instance per test, so each test gets a
 * fresh activity and TwitterUtils from the field initialisers and a fresh server from startServer.
 * Toasts and dialogs come after background work, so they are awaited.
 */
package de.elratix.longtweet;

import static de.elratix.longtweet.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import de.elratix.longtweet.twitter.TwitterUtils;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.auth.AccessToken;
import twitterapi.TwitterServer;

/** Against the local replacement of Twitter's API on the port that src/test/resources/twitter4j.properties names. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	TwitterServer server;
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity main = controller.get();
	TwitterUtils twitter = new TwitterUtils(main, main);

	@Before
	public void startServer() throws Exception {
		server = new TwitterServer(18086);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	String toast(int count) throws Exception {
		// Waits until exactly count toasts have been shown, then gives the latest one's text. If
		// more appear, the count never matches and the wait times out.
		return await(() -> ShadowToast.shownToastCount() == count ? ShadowToast.getTextOfLatestToast() : null);
	}

	/** Share-to-Twitter opens the authorize page; the user approves there and the browser hands the callback back. */
	void signIn() throws Exception {
		main.findViewById(R.id.shareTwitterButton).performClick();
		Intent browser = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://127.0.0.1:18086/oauth/authorize?oauth_token="));
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Not following the redirect keeps the 302's Location, the callback carrying token and
		// verifier. That URL is then handed to the running activity as a browser would hand it.
		page.setInstanceFollowRedirects(false);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
	}

	@Test
	public void signInThenPostShortAndLongText() throws Exception {
		type(main, "short text");
		signIn();
		// The text typed before sign-in is posted once the callback arrives, with no second click.
		assertEquals(main.getString(R.string.successfulPost), toast(1));
		assertTrue(twitter.hasToken());
		assertEquals("short text", server.posts.get(0).text);
		assertNull(server.posts.get(0).media);

		String text = "a".repeat(150);
		type(main, text);
		main.findViewById(R.id.shareTwitterButton).performClick();
		assertEquals(main.getString(R.string.successfulPost), toast(2));
		// 150 characters go out as the first 114 plus "...", 117 in all, with the whole text drawn
		// into the attached image.
		assertEquals(text.substring(0, 114) + "...", server.posts.get(1).text);
		assertDarkTextOnWhite(ImageIO.read(new ByteArrayInputStream(server.posts.get(1).media)), 1000 + 2 * 10);
	}

	@Test
	public void refusedTokenIsRemovedAndSignInStartsAgain() throws Exception {
		// The server never issued this token and answers it with 401, so the app must forget it
		// and start a new sign-in.
		twitter.saveToken(new AccessToken("1-never-issued", "secret"));
		type(main, "short text");
		main.findViewById(R.id.shareTwitterButton).performClick();
		assertEquals(main.getString(R.string.failureAuth), toast(1));
		assertFalse(twitter.hasToken());
		assertTrue(nextStarted(main).getDataString().contains("/oauth/authorize?oauth_token="));
		assertTrue(server.posts.isEmpty());
	}

	@Test
	public void secondSignInAfterRemovingTheAccount() throws Exception {
		type(main, "short text");
		signIn();
		toast(1);
		TwitterUtils.clearAccount(main);
		signIn();
		assertEquals(main.getString(R.string.successfulPost), toast(2));
		assertEquals(2, server.posts.size());
	}

	@Test
	public void noServerAnswering() throws Exception {
		server.stop();
		type(main, "short text");
		main.findViewById(R.id.shareTwitterButton).performClick();
		AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.twitterError), shadowOf(dialog).getMessage().toString());
		// The progress indicator must be off again after the failure.
		assertFalse(spinning(main));

		twitter.saveToken(new AccessToken("1-token", "secret"));
		main.findViewById(R.id.shareTwitterButton).performClick();
		assertEquals(main.getString(R.string.failurePost), toast(1));
		// A post that fails for lack of an answer keeps the token, unlike the refused token in the
		// test above.
		assertTrue(twitter.hasToken());
	}

	@Test
	public void callbackReachingARecreatedActivity() throws Exception {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TwitterUtils.CALLBACK_URL + "?oauth_token=t&oauth_verifier=v")));
		AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.twitterError), shadowOf(dialog).getMessage().toString());
	}
}
