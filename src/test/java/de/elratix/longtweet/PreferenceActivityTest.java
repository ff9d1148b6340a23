/*
 * Robolectric tests of the settings screen. It is opened from MainActivity's options menu, its
 * textWidth and textSize entries change the next shared PNG, and its account entry removes the
 * saved token only after confirmation. MainActivityTest's helpers come in by static import.
 */
package de.elratix.longtweet;

import static de.elratix.longtweet.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import de.elratix.longtweet.twitter.TwitterUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
	static PreferenceFragment settings(ActivityController<PreferenceActivity> controller) {
		// Idling first runs any fragment transaction still pending, so the lookup sees the added
		// fragment.
		ShadowLooper.idleMainLooper();
		return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.settings);
	}

	@Test
	public void newSettingsReachTheNextImageAndTheTextStays() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		type(main, "typed before settings");
		assertTrue(optionsMenu(main).performIdentifierAction(R.id.action_settings, 0));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferenceActivity.class.getName(), opened.getComponent().getClassName());

		ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class, opened).setup();
		((EditTextPreference) settings(controller).findPreference("textWidth")).setText("500");
		((EditTextPreference) settings(controller).findPreference("textSize")).setText("84");
		controller.pause().stop().destroy();
		// The main screen gets back a cancel with no data, as after the back key. The new settings
		// must therefore take effect without any result, and the typed text must stay.
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertEquals("typed before settings", text(main));

		main.findViewById(R.id.shareButton).performClick();
		BufferedImage png = ImageIO.read(new File(((Uri) nextStarted(main).getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		// 520 is the width 500 just set, plus 10 on each side.
		assertDarkTextOnWhite(png, 500 + 2 * 10);
		// With size 84, the image must be taller than 84 plus the two margins, that is 104 pixels.
		assertTrue(png.getHeight() > 84 + 2 * 10);

		controller = Robolectric.buildActivity(PreferenceActivity.class, opened).setup();
		((EditTextPreference) settings(controller).findPreference("textWidth")).setText("");
		controller.pause().stop().destroy();
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		main.findViewById(R.id.shareButton).performClick();
		// The empty width must not reset the image: the next PNG is still expected to be 520 wide,
		// not 1020.
		assertDarkTextOnWhite(ImageIO.read(new File(((Uri) nextStarted(main).getParcelableExtra(Intent.EXTRA_STREAM)).getPath())), 500 + 2 * 10);
	}

	@Test
	public void clearAccountRemovesTheTokenOnlyOnYes() {
		ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
		TwitterUtils twitter = new TwitterUtils(controller.get(), null);
		twitter.saveToken(new AccessToken("1-token", "secret"));
		PreferenceFragment settings = settings(controller);

		// Row 2, the third, is expected to be the account entry, so reordering the preferences
		// breaks this test.
		settings.getListView().performItemClick(null, 2, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.confirmRemoval), shadowOf(dialog).getMessage().toString());
		// As on the main screen's clear dialog, the positive button keeps the token and the
		// negative one removes it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(twitter.hasToken());

		settings.getListView().performItemClick(null, 2, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(twitter.hasToken());
	}
}
