/*
 * Runs the app once as a launcher rather than as a check: one test that drives MainActivity
 * through a first start and dumps what the home screen shows. The steps depend on their order: the
 * location is set before the activity is built, consent is given before the app loads its data,
 * the count is awaited and background work settled before layout, and layout comes before drawing,
 * so the printed texts and the image show a loaded screen.
 */
package com.zenrenor.zhaoshifu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.activity.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity under Robolectric against the backend stand-in, located in 杭州市. On a
 * first launch it agrees to the privacy dialog, as a person would, then prints the texts on the
 * main screen and writes target/main-screen.png. Run by the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

	@Test
	public void start() throws IOException {
		locateAt("浙江省", "杭州市", "西湖区", "文三路", "310106");
		System.out.println("backend stand-in at " + server.baseUrl());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// latestDialog may be null or a dialog that is no longer showing, so only a showing one
		// gets tapped.
		AlertDialog consent = latestDialog();
		if (consent != null && consent.isShowing()) {
			System.out.println("dialog: " + shadowOf(consent).getTitle() + " / " + dialogMessage(consent));
			tap(consent, AlertDialog.BUTTON_POSITIVE);
		}
		TextView online = main.findViewById(R.id.fg_main_grid_online_number);
		// A count still at 0 means its reply has not landed yet; the looper is idled until the
		// text changes.
		waitFor("the online count", () -> !online.getText().toString().equals("0"));
		settle();
		View root = main.getWindow().getDecorView();
		// The size is fixed by hand to match the bitmap made below, so the draw covers the whole
		// 720x1280 image.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		printTexts(root);
		Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target folder must already exist
		// or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
	}

	/**
	 * Walks the tree depth-first, parents before children; a view that is not VISIBLE is skipped
	 * together with its whole subtree, and empty texts are left out.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
