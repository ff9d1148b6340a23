/*
 * Shows the settings defined in pref_general inside a fragment, including a clear-account entry.
 * Clicking that entry asks for confirmation before calling TwitterUtils.clearAccount. When this
 * activity is destroyed it sets a result, and MainActivity reloads its text settings on return.
 */
package de.elratix.longtweet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;

import de.elratix.longtweet.twitter.TwitterUtils;

public class PreferenceActivity extends FragmentActivity {
	public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,DialogInterface.OnClickListener {
		private Preference mClearButton;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.pref_general);

			mClearButton = findPreference("clearAccount");
			mClearButton.setOnPreferenceClickListener(this);
		}
		@Override
		public boolean onPreferenceClick(Preference preference) { 
			if (preference == mClearButton) {
				// Only the yes button, set as the negative one, gets a listener, and no just
				// closes the dialog.
				new AlertDialog.Builder(getActivity()).setMessage(R.string.confirmRemoval).setPositiveButton(R.string.no,
						null).setNegativeButton(R.string.yes, this).create().show();
			}
			return true;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {  
			// The button index is not checked because only the yes button is wired to this
			// listener.
			TwitterUtils.clearAccount(getActivity());
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		getFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// MainActivity switches on its request code, so the value passed here does not decide
		// whether settings are reloaded.
		setResult(MainActivity.SETTINGS_REQUEST); 
	}
}
