package de.elratix.longtweet.twitter;

/**
 * Callback for the outcome of the OAuth access token exchange.
 */
public interface TwitterResult {
	/**
	 * Is called when the Twitter request has finished. Note that this is called from a different thread (not the UI thread)
	 * @param success whether the operation was successful
	 */
	public void onRequestFinish(boolean success);
}
