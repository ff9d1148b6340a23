/*
 * Lets the user type text, shows a running count against 140 characters, and shares the text
 * either as a rendered PNG to any app or to Twitter. Text of 140 characters or fewer goes to
 * Twitter as a plain status, while longer text is posted as an image with a shortened status.
 * Without a stored token, a Twitter share first requests one. onRequestFinish and the OAuth
 * callback in onNewIntent then resume the share through the mTu field. Rendering settings come
 * from the default shared preferences, which also hold the typed text between activity instances.
 */
package de.elratix.longtweet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.elratix.longtweet.twitter.TwitterResult;
import de.elratix.longtweet.twitter.TwitterUtils;

import java.io.File;
import java.io.IOException;

import twitter4j.TwitterException;

public class MainActivity extends Activity implements View.OnClickListener,MenuItem.OnMenuItemClickListener,TwitterResult,TextWatcher {

	final static int SETTINGS_REQUEST = 1;
	private static final String TAG = MainActivity.class.getName();
	private Button mShareButton,mShareTwitterButton,mClearButton;
	private TextView mCounter;
	private EditText mLongText;
	private static final int TEXT_PADDING = 10;
	private static final int DEFAULT_TEXT_WIDTH = 600;
	private static final int DEFAULT_TEXT_SIZE = 25;
	private int mTextWidth = DEFAULT_TEXT_WIDTH;
	private int mTextSize = DEFAULT_TEXT_SIZE;
	private MenuItem mSettings;
	private Activity mActivity = this;
	private TwitterUtils mTu;
	private static final String PRESERVED_TEXT = "preservedText";

	/**
	 * Assigned in getValues, so it stays null until onCreate has run that method.
	 */
	private SharedPreferences pfMan = null;
	
	@Override
	protected void onDestroy() { 
		// The typed text is saved here and restored in onCreate.
		if (pfMan != null)
			pfMan.edit().putString(PRESERVED_TEXT, mLongText.getText().toString()).commit();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The switch is on the request code, so settings are reloaded whatever result code the
		// settings screen returns.
		case SETTINGS_REQUEST:
			getValues();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);   
		setContentView(R.layout.activity_main);
		initViews(); 
		// This must run before the next line because it assigns pfMan.
		getValues();
		mLongText.setText(pfMan.getString(PRESERVED_TEXT, ""));
		// Runs after the restore, so text shared from another app replaces the preserved text.
		handleIntent();
	}
	
	private void getValues() {
		//load settings
		
		pfMan = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// If the width string fails to parse, the size line is skipped too, and both keep
			// their previous values.
			mTextWidth = Integer.parseInt(pfMan.getString("textWidth", "1000"));
			mTextSize = Integer.parseInt(pfMan.getString("textSize", "42"));
		} catch (NumberFormatException e) { //an emptied setting leaves the width and size as they were
			e.printStackTrace();
		}
	}
	
	private void handleIntent() {
		//Handle share request from different app
		if (getIntent() != null && getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
			mLongText.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT)); 
		}
	}

	private String getCounterText(int length) {
		// For 150 characters this reads "150/140 " followed by the characters label and the
		// long-tweet hint. At 140 or fewer the normal-post hint is shown instead.
		return length+"/140 " + getString(R.string.characters) + ": " + (length > 140 ? getString(R.string.uselongtweet) : getString(R.string.normalpost));
	}

	private void initViews() {
		
		//show ad
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest); 
		
		//Initialize views and controls
		mCounter = (TextView) findViewById(R.id.charcount);
		mShareButton = (Button) findViewById(R.id.shareButton); 
		mShareTwitterButton = (Button) findViewById(R.id.shareTwitterButton); 
		mClearButton = (Button) findViewById(R.id.clearButton); 
		mLongText = (EditText) findViewById(R.id.longText); 
		// The listener is registered before onCreate restores the text, so the counter is filled
		// in at startup.
		mLongText.addTextChangedListener(this);
		
		mShareButton.setOnClickListener(this);
		mShareTwitterButton.setOnClickListener(this);
		mClearButton.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		mSettings = menu.findItem(R.id.action_settings);
		mSettings.setOnMenuItemClickListener(this);
		return true;
	}


	/**
	 * Reads the text on the calling thread, then does the drawing, saving and posting on a new
	 * background thread. Empty text does nothing.
	 */
	public void shareTextAsync(final boolean toTwitter) {
		//Read text from text view
		final String text = mLongText.getText().toString();
		final int textLength = text.length();

		if (textLength < 1)
			return;

		//show progress bar
		mActivity.runOnUiThread(new Runnable() { 
			@Override
			public void run() { 
				MainActivity.this.setProgressBarIndeterminateVisibility(true);
			}
		});

		// A new TwitterUtils is created on each call and kept in mTu, which onNewIntent uses to
		// finish a sign-in.
		mTu = new TwitterUtils(this, this);
		
		if (toTwitter && !mTu.hasToken()) { //Twitter-Share and no token? request token
			mTu.requestTokenAsync(); 
			// The share stops here, and onRequestFinish calls this method again once the token
			// request completes.
			return;
		} else if (toTwitter) {
			mTu.readToken();
		}
		//Asynchronously draw text to bitmap and upload it
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (textLength <= 140) {
					if (toTwitter) {
						mTu.postStatus(text);
					} else { 
						
						//draw text
						Bitmap b = ImageUtils.drawText(text, mTextWidth, mTextSize, TEXT_PADDING);
						
						//save bitmap
						final File f = new File(getCacheDir(), System.currentTimeMillis()+".png");
						try { 
							ImageUtils.saveBitmap(f, b);
							
							//send share intent
							ImageUtils.shareImage(mActivity, f);
							mActivity.runOnUiThread(new Runnable() { 
								@Override
								public void run() { 
									MainActivity.this.setProgressBarIndeterminateVisibility(false);
								}
							});
						} catch (IOException e) { 
							e.printStackTrace();
							showTwitterError();
						}
					}
				} else {
					
					//draw text to bitmap
					Bitmap b = ImageUtils.drawText(text, mTextWidth, mTextSize, TEXT_PADDING);
					
					// The file is named by the current time in milliseconds, so each share writes
					// a new file in the cache directory.
					final File f = new File(getCacheDir(), System.currentTimeMillis()+".png");
					try {
						//try save bitmap
						ImageUtils.saveBitmap(f, b);
						
						if (toTwitter) //upload to twitter
							mTu.postStatus(text.subSequence(0, 114)+"...", f);						
						else { //share
							ImageUtils.shareImage(mActivity, f);
							mActivity.runOnUiThread(new Runnable() { 
								@Override
								public void run() { 
									MainActivity.this.setProgressBarIndeterminateVisibility(false);
								}
							});
						}
					} catch (IOException e) {
						e.printStackTrace(); 

						// Both kinds of failure end in the same dialog, which also stops the
						// progress indicator.
						showTwitterError();
					} catch (TwitterException e) { 
						e.printStackTrace();

						showTwitterError();
					} 
					 
				}  
			} 
		};
		new Thread(r).start();
	}
	
	@Override
	public void onClick(View v) {
		if (v == mShareButton || v == mShareTwitterButton) {
			// The Twitter button passes true and the plain share button passes false.
			shareTextAsync(v == mShareTwitterButton);
		} else if (v == mClearButton) {
			//ask if clearing
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.sure));
			// The button labelled yes is the negative one and clears the text. The one labelled no
			// only closes the dialog.
			builder.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mLongText.setText("");
				}
			});
			builder.setPositiveButton(getString(R.string.no), null);
			builder.create().show();
		}
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) { 
		if (item == mSettings) {
			Intent i = new Intent(getApplicationContext(),PreferenceActivity.class);
			// The request code lets onActivityResult reload the width and size when the settings
			// screen closes.
			startActivityForResult(i,SETTINGS_REQUEST); 
		}
		return true;
	}

	//called when a twitter error occurs; the dialog is always shown on the UI thread, and the progress bar stops
	public void showTwitterError() { 
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MainActivity.this.setProgressBarIndeterminateVisibility(false);
				AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
				b.setMessage(getString(R.string.twitterError)).setNeutralButton(R.string.ok, null).create().show();
			}
		});
	}

	@Override
	public void onRequestFinish(boolean hasToken) {	
		// A token was obtained, so the share restarts from the top and now takes the Twitter path.
		if (hasToken)
			shareTextAsync(true);
		else
			showTwitterError();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		//got the oauth callback - put token
	    if ((intent.getData() != null) && intent.getData().toString().startsWith(TwitterUtils.CALLBACK_URL)) {
	        // The verifier from the callback URI is passed to the TwitterUtils instance that began
	        // the sign-in.
	        String verifier = intent.getData().getQueryParameter("oauth_verifier");

	        if (mTu == null) //the activity was recreated since the sign-in began, and its request token is gone
	        	showTwitterError();
	        else
	        	mTu.requestOAuthAccessToken(verifier);
	    }
		super.onNewIntent(intent);
	}
	 
	//counter update
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { 
		// Runs on every edit, including setText calls made from code.
		mCounter.setText(getCounterText(s.length()));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {  
	}

	@Override
	public void afterTextChanged(Editable s) {   
	}
}
