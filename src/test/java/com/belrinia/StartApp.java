/*
 * Test helpers shared by the other test classes, and one test that prints the launcher's view tree
 * and saves a screenshot. launch and waitForMainScreen bring the main activity up and pump the
 * main looper until its web view exists. open starts another screen from an intent the app
 * produced, and started reads that intent back from the launching activity. The finders search the
 * decor view depth first by type, background drawable, exact text or grid tag, and return null
 * when nothing matches. Native graphics mode makes the screenshot draw real pixels.
 */
package com.belrinia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The start (see README): launches the app on Robolectric's phone, prints its main screen, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Runs the launcher's start-up (its version check runs on its own thread) until the main web view stands. */
	static Palm_0768_main launch() throws InterruptedException {
		// Builds a fresh controller; the overload takes one so a caller can keep it for later
		// lifecycle steps.
		return launch(Robolectric.buildActivity(Palm_0768_main.class));
	}

	static Palm_0768_main launch(ActivityController<Palm_0768_main> controller) throws InterruptedException {
		// setup runs the activity through create, start, resume and visible.
		return waitForMainScreen(controller.setup().get());
	}

	static Palm_0768_main waitForMainScreen(Palm_0768_main main) throws InterruptedException {
		// Polls up to 400 times at 25 ms, about 10 seconds. It returns even if no web view
		// appeared, so the caller's next lookup is where that shows.
		for (int i = 0; i < 400 && find(main.getWindow().getDecorView(), WebView.class) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// A last idle runs work posted while the web view was being added.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Starts a screen with the intent that the app gave, and runs its posted set-up. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// The idle runs set-up the screen posts to its layout, such as the map screen's init.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static <T extends View> T find(View view, Class<T> type) {
		// A null result passes through the cast unchanged.
		return type.cast(find(view, type::isInstance));
	}

	/** The first view, depth first, that matches. */
	static View find(View view, Predicate<View> match) {
		// Checks a view before its children and returns at the first match, so an ancestor wins
		// over its descendants.
		if (match.test(view)) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The view whose background was made from that drawable resource. */
	static View byBackground(Activity activity, int drawableId) {
		// Views without a background are skipped; the match is on the drawable resource the
		// background was created from.
		return find(activity.getWindow().getDecorView(), v -> v.getBackground() != null
				&& shadowOf(v.getBackground()).getCreatedFromResId() == drawableId);
	}

	static View byText(Activity activity, String text) {
		// Exact, whole-text match; substrings do not count.
		return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	static ImageButton gridButton(Palm_0768_main main, String tag) {
		// Tag must equal the string exactly, such as "map" or "toast:" plus the text.
		return (ImageButton) find(main.getWindow().getDecorView(), v -> v instanceof ImageButton && tag.equals(v.getTag()));
	}

	/** The intent of the screen that the activity started last, which must be of that type. */
	static Intent started(Activity activity, Class<?> type) {
		// Taking the intent removes it, so the next call sees the one started after it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void print(View view, String indent) {
		// Hidden and gone views are skipped with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		String line = view.getClass().getSimpleName();
		if (view instanceof ImageButton) line += " tag=" + view.getTag();
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0) line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof WebView) line += " url=" + shadowOf((WebView) view).getLastLoadedUrl();
		// Each line gives the class, tag, text or URL, left and top position, and width by height
		// in pixels, indented two spaces per level.
		System.out.println(indent + line + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}

	@Test
	public void showMainScreen() throws Exception {
		Palm_0768_main main = Robolectric.buildActivity(Palm_0768_main.class).setup().get();
		// The start-up text may already be gone, since start-up runs partly on its own thread.
		View splash = byText(main, "正在启动......");
		System.out.println("splash: " + (splash == null ? "(already gone)" : "正在启动......"));
		waitForMainScreen(main);
		View decor = main.getWindow().getDecorView();
		// the page reports its progress as it loads (Robolectric's web view loads nothing itself)
		WebView web = find(decor, WebView.class);
		// Reporting 100% hides the load overlay before drawing.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		// Runs main-thread work due within the next 100 ms before the tree is printed.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		print(decor, "");
		// A bitmap the size of the decor view, drawn into directly, so the image shows the whole
		// window.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		// Relative to the working directory the tests run in.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
