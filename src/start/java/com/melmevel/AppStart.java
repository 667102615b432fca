/*
 * Launches CategoryActivity through AppTestBase.startMain and lets pending work settle. It prints
 * and dismisses any dialog still showing, then prints the main screen's texts and writes the
 * bitmap from CategoryActivity.createFeedBitmap as a PNG. The qualifiers fix screen size and
 * density, and native graphics mode makes the bitmap hold drawn pixels.
 */
package com.melmevel;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmevel.activity.CategoryActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, against the backend stand-in, and shows what the main
 * screen shows: its texts on the console and a screenshot in target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		CategoryActivity activity = startMain().get();
		settle();
		// Only the most recent dialog is checked, and it is closed before the main screen is read.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog ==");
			print(dialog.getWindow().getDecorView());
			dialog.dismiss();
			settle();
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("== main screen ==");
		print(screen);
		Bitmap bitmap = CategoryActivity.createFeedBitmap(screen);
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screenshot.png");
	}

	/**
	 * Depth-first walk that prints non-empty texts and skips hidden views together with their
	 * children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE || !view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
