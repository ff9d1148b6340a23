package de.elratix.longtweet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as a launcher plays it: starts MainActivity (with -Dtext=... handed in as
 * another app's EXTRA_TEXT), makes it visible, writes its window to target/main-screen.png and
 * prints the counter. Not a test; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws IOException {
		// A plain launch by default; -Dtext replaces it with a share from another app.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("text") != null)
			intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("text"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		View window = activity.getWindow().getDecorView();
		// This relies on setup having laid the window out; createBitmap refuses a width or height
		// of zero.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory.
		ImageUtils.saveBitmap(new File("target/main-screen.png"), screen);
		System.out.println(((TextView) activity.findViewById(R.id.charcount)).getText());
	}
}
