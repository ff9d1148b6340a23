/*
 * Drives MainActivity under Robolectric through its views and checks what a user sees: the six
 * views and the settings item, the character counter, the share intent and its PNG, the clear
 * confirmation, text shared in by another app, and text kept across starts. Each test builds its
 * own activity with setupActivity or buildActivity(...).setup(), which runs create, start and
 * resume before any view is touched. Results that can come later, such as a started intent, are
 * read through await or nextStarted. PreferenceActivityTest and TwitterTest import these static
 * helpers too.
 */
package de.elratix.longtweet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Runs what the app's threads post to the main looper until found gives a result, for ten seconds at most. */
	static <T> T await(Callable<T> found) throws Exception {
		// 200 rounds with a 50 ms sleep make the ten seconds (200 × 50 = 10 000 ms). Idling comes
		// first in each round, so a result that is already ready costs no sleep.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			T result = found.call();
			// Null means "not yet", so a condition whose real answer is null can only end in the
			// timeout.
			if (result != null)
				return result;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static Intent nextStarted(MainActivity activity) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call waits for and
		// consumes one new start.
		return await(() -> shadowOf(activity).getNextStartedActivity());
	}

	/** The menu that the activity's own onCreateOptionsMenu fills, as the action bar's would be. */
	static Menu optionsMenu(Activity activity) {
		// PopupMenu only supplies a working Menu. Its anchor is longText, so the activity's layout
		// must already be set.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.longText)).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Whether the window's indeterminate progress bar, which setProgressBarIndeterminateVisibility drives, shows. */
	static boolean spinning(Activity activity) {
		return activity.findViewById(activity.getResources().getIdentifier("progress_circular", "id", "android")).isShown();
	}

	static String text(MainActivity activity) {
		return ((EditText) activity.findViewById(R.id.longText)).getText().toString();
	}

	static void type(MainActivity activity, String text) {
		((EditText) activity.findViewById(R.id.longText)).setText(text);
	}

	@Test
	public void mainScreenShowsItsViewsAndSettingsItem() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		for (int id : new int[] {R.id.adView, R.id.charcount, R.id.shareButton, R.id.shareTwitterButton, R.id.clearButton, R.id.longText}) {
			View view = activity.findViewById(id);
			assertTrue(view.isShown());
		}
		assertEquals(activity.getString(R.string.action_settings), optionsMenu(activity).findItem(R.id.action_settings).getTitle());
	}

	@Test
	public void counterSwitchesAbove140() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TextView counter = activity.findViewById(R.id.charcount);
		type(activity, "a".repeat(140));
		// 140 is the last count shown as a normal post and 141 the first posted as an image; the
		// counter must already be updated when setText returns.
		assertEquals("140/140 characters: normal post", counter.getText().toString());
		type(activity, "a".repeat(141));
		assertEquals("141/140 characters: posted as image", counter.getText().toString());
	}

	@Test
	public void shareSendsThePngOfTheText() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.shareButton).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		type(activity, "Hello world");
		File cache = activity.getCacheDir();
		// Others may enter these directories but not list them (rwxr-x--x and rwxrwx--x). Sharing
		// must leave OTHERS_READ off both, which is asserted once the intent arrives.
		Files.setPosixFilePermissions(cache.getParentFile().toPath(), PosixFilePermissions.fromString("rwxr-x--x"));
		Files.setPosixFilePermissions(cache.toPath(), PosixFilePermissions.fromString("rwxrwx--x"));
		activity.findViewById(R.id.shareButton).performClick();
		Intent intent = nextStarted(activity);
		assertFalse(Files.getPosixFilePermissions(cache.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_READ));
		assertFalse(Files.getPosixFilePermissions(cache.toPath()).contains(PosixFilePermission.OTHERS_READ));
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("image/png", intent.getType());
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(uri.getPath());
		assertEquals(cache, file.getParentFile());
		// 1020 is 1000, the width when no setting is made, plus 10 on each side;
		// PreferenceActivityTest expects 520 for a width of 500.
		assertDarkTextOnWhite(ImageIO.read(file), 1000 + 2 * 10);
	}

	static void assertDarkTextOnWhite(BufferedImage png, int width) {
		assertEquals(width, png.getWidth());
		// The mask drops the alpha byte, so only the top-left pixel's RGB must be white.
		assertEquals(0xFFFFFF, png.getRGB(0, 0) & 0xFFFFFF);
		boolean dark = false;
		for (int x = 0; x < png.getWidth(); x++)
			for (int y = 0; y < png.getHeight(); y++)
				dark |= (png.getRGB(x, y) & 0xFF) < 100;
		assertTrue(dark);
	}

	@Test
	public void clearAsksFirst() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		type(activity, "keep me");
		activity.findViewById(R.id.clearButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.sure), shadowOf(dialog).getMessage().toString());
		// The positive button keeps the text. The negative one, labelled yes, is the one that
		// clears, as checked below.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("keep me", text(activity));

		activity.findViewById(R.id.clearButton).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.yes), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", text(activity));
	}

	@Test
	public void textSharedFromAnotherAppFillsTheField() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from another app");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		assertEquals("from another app", text(activity));
	}

	@Test
	public void textIsKeptBetweenStarts() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		type(first.get(), "kept text");
		// A new instance after full teardown must still show the text, so it has to be stored
		// somewhere that outlives the activity object.
		first.pause().stop().destroy();
		assertEquals("kept text", text(Robolectric.setupActivity(MainActivity.class)));
	}
}
