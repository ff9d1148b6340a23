/*
 * Wraps Twitter sign-in and posting for an activity. Sign-in has two steps: requestTokenAsync
 * fetches a request token and opens its authorization page in a browser. Then
 * requestOAuthAccessToken exchanges the verifier for an access token, which saveToken stores in
 * private preferences before onRequestFinish reports the outcome. readToken must load that token
 * into mAccessToken before posting, because postStatus builds a fresh asynchronous client from it.
 * Post results appear as toasts on the UI thread. An error not tied to the network or a rate limit
 * wipes the stored credentials and restarts sign-in.
 */
package de.elratix.longtweet.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import de.elratix.longtweet.R;

import java.io.File;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterListener;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterUtils {

	/**
	 * Passed as the OAuth callback when requesting a token, so the authorization page redirects
	 * here with the verifier.
	 */
	public static final String CALLBACK_URL = "x-longtweet-oauth-twitter://callback";
	private static final String TAG = TwitterUtils.class.getName();
	/**
	 * The instance storage and the static clearAccount both use this preferences file.
	 */
	private static final String STORAGE_NAME = TAG;
	private static final String TOKEN = "token";
	private static final String SECRET = "secret";

	private static final String API_KEY = "YOUR_API_KEY";
	private static final String API_SECRET = "YOUR_API_SECRET";

	/**
	 * Sign-in callback, invoked from worker threads; postStatus never calls it.
	 */
	private TwitterResult mTwitterResult;
	private Activity mActivity;
	private Twitter mTwitter;
	/**
	 * Set by requestTokenAsync and read by requestOAuthAccessToken, so the verifier exchange needs
	 * an earlier request on this same instance.
	 */
	private RequestToken mRequestToken;
	/**
	 * Only readToken assigns this; saveToken writes to storage alone.
	 */
	private AccessToken mAccessToken;
	private SharedPreferences mStorage;

	public TwitterUtils(Activity activity, TwitterResult twitterResult) {
		mTwitterResult = twitterResult;
		mActivity = activity;
		mStorage = activity.getSharedPreferences(STORAGE_NAME, Activity.MODE_PRIVATE);
		// The singleton is process-wide, so a later instance finds the consumer already set and
		// the setter throws, which is ignored below.
		mTwitter = TwitterFactory.getSingleton();
		try {
			mTwitter.setOAuthConsumer(API_KEY, API_SECRET);
		} catch (IllegalStateException e) {
			// Is thrown if consumer key has already been set.
		}
	}

	public void postStatus(String status) {
		try {
			postStatus(status, null);
		} catch (TwitterException e) {
			// Only errors thrown while starting the request land here; results arrive through the
			// listener.
			e.printStackTrace();
		}
	}

	public void postStatus(String status, File mediaFile) throws TwitterException {

		final TwitterListener adapter = new TwitterAdapter() {
			@Override
			public void updatedStatus(Status status)
			{
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, R.string.successfulPost, Toast.LENGTH_SHORT).show();
						mActivity.setProgressBarIndeterminateVisibility(false);
					}
				});
			}

			@Override
			public void onException(final TwitterException te, TwitterMethod method)
			{
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Check causes and show Toast with corresponding error message
						if (te.isCausedByNetworkIssue() || (te.exceededRateLimitation() && te.isErrorMessageAvailable())) {
							Toast.makeText(mActivity, R.string.failurePost, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(mActivity, R.string.failureAuth, Toast.LENGTH_SHORT).show();
							// Removing the saved token makes hasToken false, then a fresh browser
							// sign-in starts.
							clearAccount(mActivity);
							requestTokenAsync();
						}
						mActivity.setProgressBarIndeterminateVisibility(false);
					}
				});

				super.onException(te, method);
			}
		};

		// Execute asynchronously
		AsyncTwitterFactory factory = new AsyncTwitterFactory();
		AsyncTwitter twitter = factory.getInstance();
		twitter.setOAuthConsumer(API_KEY, API_SECRET);
		// Uses whatever readToken last loaded; a token saved after that call is not seen here.
		twitter.setOAuthAccessToken(mAccessToken);
		twitter.addListener(adapter);

		if (mediaFile == null)
			twitter.updateStatus(status);		
		else {
			StatusUpdate upd = new StatusUpdate(status);
			upd.setMedia(mediaFile);
			twitter.updateStatus(upd);
		}
	}

	public void requestTokenAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The singleton may still hold an earlier sign-in's access token.
					mTwitter.setOAuthAccessToken(null);
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(mRequestToken.getAuthorizationURL()));
					mActivity.startActivity(intent);
				}catch (TwitterException e) {
					e.printStackTrace();
					// Failures report false from this worker thread; the IllegalStateException
					// below is only printed and sends no callback.
					mTwitterResult.onRequestFinish(false);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Requests an OAuth Access Token from the Twitter API. After the token has been received the {@link TwitterResult#onRequestFinish(boolean)} method is called.
	 * @param verifier the authentication pin code received from the Intent
	 */
	public void requestOAuthAccessToken(final String verifier) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Stores the token but leaves mAccessToken unchanged, so readToken must run
					// before posting.
					saveToken(mTwitter.getOAuthAccessToken(mRequestToken, verifier));
				} catch (TwitterException e) {
					e.printStackTrace();
					mTwitterResult.onRequestFinish(false);
					return;
				}
				mTwitterResult.onRequestFinish(true);
			}

		}).start();
	}

	public AccessToken getToken() {
		return mAccessToken;
	}

	public void readToken() {		
		final String tokenString = mStorage.getString(TOKEN, "");
		final String secret = mStorage.getString(SECRET, "");
		mAccessToken = new AccessToken(tokenString, secret);
	}

	public boolean hasToken() {
		// Requires both keys, since readToken would otherwise fall back to defaults.
		return mStorage.contains(TOKEN) && mStorage.contains(SECRET);
	}

	public void saveToken(AccessToken token) {		
		SharedPreferences.Editor prefsEditor = mStorage.edit();
		prefsEditor.putString(TOKEN, token.getToken());
		prefsEditor.putString(SECRET, token.getTokenSecret());
		// commit writes synchronously, so the token is stored before onRequestFinish(true) runs.
		prefsEditor.commit();
	}

	public static void clearAccount(Context context) {
		// Static, so credentials can be dropped without an instance; it edits the same file as
		// mStorage.
		final SharedPreferences.Editor editor = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(TOKEN);
		editor.remove(SECRET);
		editor.commit();
	}
}
