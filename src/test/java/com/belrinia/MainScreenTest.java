/*
 * Checks the launcher screen, built by Palm_0768_main. Grid buttons come from the R.array.btn_txt
 * items, and each button's tag decides what a click does. The main page URL carries screen and
 * device parameters, and the bottom menu, user and search buttons open the news screen with their
 * page URLs. The tests also cover how the main web view routes links, the error page, the load
 * overlay, the touch highlight, the exit confirmation and the map screen. The tests run on the
 * default Robolectric device unless a qualifier is given.
 */
package com.belrinia;

import static com.belrinia.StartApp.byBackground;
import static com.belrinia.StartApp.byText;
import static com.belrinia.StartApp.find;
import static com.belrinia.StartApp.gridButton;
import static com.belrinia.StartApp.launch;
import static com.belrinia.StartApp.open;
import static com.belrinia.StartApp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static final String SITE = "http://www.palm-app.example/";
	/**
	 * Parameters the pages append on the default device: width 320 and density 1.0 at 160 dpi;
	 * xhdpi gives "dpi=2.0,320".
	 */
	static final String PARAMS = "d_width=320&dpi=1.0,160";

	/**
	 * Asserts that the screen started last is the news screen and returns the page URL it was
	 * given.
	 */
	private static String startedUrl(Palm_0768_main main) {
		return started(main, img_activity.class).getStringExtra("key_url");
	}

	@Test
	public void startShowsGridAndMainPage() throws Exception {
		Palm_0768_main main = launch();
		String[] items = main.getResources().getStringArray(R.array.btn_txt);
		for (int i = 0; i < items.length; i++) {
			// Each button's view id equals its index in the array.
			ImageButton button = (ImageButton) main.findViewById(i);
			assertEquals(items[i], button.getTag());
			// Backgrounds are consecutive drawable ids, one per item in array order; 48 is the
			// button width on this screen.
			assertEquals(0x7f020000 + i, shadowOf(button.getBackground()).getCreatedFromResId());
			assertEquals(48, button.getLayoutParams().width);
		}
		WebView web = find(main.getWindow().getDecorView(), WebView.class);
		assertEquals(SITE + "index.asp?v=1.0&d_width=320&web_height=184&dpi=1.0,160&fid=android&uid=null",
				shadowOf(web).getLastLoadedUrl());
		for (String menu : new String[] {"新手帮助", "关于我们", "商务合作", "留言建议"}) {
			assertEquals(View.VISIBLE, byText(main, menu).getVisibility());
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void xhdpiTakesTheLargeGridImages() throws Exception {
		Palm_0768_main main = launch();
		ImageButton button = (ImageButton) main.findViewById(1);
		// On xhdpi the backgrounds come from a second run of drawable ids at a fixed offset in the
		// same order, and the buttons are twice as wide.
		assertEquals(0x7f020057 + 1, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(96, button.getLayoutParams().width);
		assertTrue(shadowOf(find(main.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl().contains("&dpi=2.0,320&"));
	}

	@Test
	public void gridButtonsActByTag() throws Exception {
		Palm_0768_main main = launch();
		gridButton(main, "map").performClick();
		started(main, Palm_0768_mapview.class);
		gridButton(main, "about").performClick();
		started(main, about_activity.class);
		// A tag of the form "toast:" plus text only shows that text.
		gridButton(main, "toast:敬请期待").performClick();
		assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
		gridButton(main, "news_activity:" + SITE + "news.asp").performClick();
		// Parameters are joined with "?" when the URL has no query and with "&" when it already
		// has one, as the next case shows.
		assertEquals(SITE + "news.asp?" + PARAMS + "&fid=android", startedUrl(main));
		gridButton(main, "news_activity:" + SITE + "list.asp?c_id=1").performClick();
		assertEquals(SITE + "list.asp?c_id=1&" + PARAMS + "&fid=android", startedUrl(main));
	}

	@Test
	public void touchShowsHighlightBehindButton() throws Exception {
		Palm_0768_main main = launch();
		ImageButton button = gridButton(main, "about");
		View highlight = find(main.getWindow().getDecorView(), v -> v.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) v.getBackground()).getColor() == android.graphics.Color.argb(60, 255, 130, 0));
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The idle after ACTION_DOWN lets posted work run before the highlight is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, highlight.getVisibility());
		// The highlight sits 5 pixels left of the button; ACTION_UP hides it again.
		assertEquals(button.getLeft() - 5, highlight.getLeft());
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.INVISIBLE, highlight.getVisibility());
	}

	@Test
	public void bottomMenuAndUserOpenTheirPages() throws Exception {
		Palm_0768_main main = launch();
		// Each bottom-menu label paired with the page it opens.
		String[][] menus = {{"新手帮助", "help"}, {"关于我们", "about"}, {"商务合作", "business"}, {"留言建议", "lyjy"}};
		for (String[] menu : menus) {
			byText(main, menu[0]).performClick();
			assertEquals(SITE + menu[1] + ".asp?" + PARAMS + "&uid=null", startedUrl(main));
		}
		byBackground(main, R.drawable.user).performClick();
		assertEquals(SITE + "user.asp?" + PARAMS + "&uid=null", startedUrl(main));
	}

	@Test
	public void searchSendsTheEncodedKeyword() throws Exception {
		Palm_0768_main main = launch();
		View searchButton = byBackground(main, R.drawable.search_box_bg_right);
		searchButton.performClick();
		// An empty box still sends the keyword parameter, with no value.
		assertEquals(SITE + "search.asp?" + PARAMS + "&keyword=&uid=null", startedUrl(main));
		find(main.getWindow().getDecorView(), EditText.class).setText("潮州 美食&");
		searchButton.performClick();
		// The keyword goes out form-encoded in UTF-8: the space becomes + and & becomes %26, so
		// the text cannot add query parameters.
		assertEquals(SITE + "search.asp?" + PARAMS + "&keyword=%E6%BD%AE%E5%B7%9E+%E7%BE%8E%E9%A3%9F%26&uid=null", startedUrl(main));
	}

	@Test
	public void mainPageLinks() throws Exception {
		Palm_0768_main main = launch();
		WebView web = find(main.getWindow().getDecorView(), WebView.class);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link on the site is handled by reloading it in the same view with the screen
		// parameters.
		assertTrue(client.shouldOverrideUrlLoading(web, SITE + "a.asp"));
		assertEquals(SITE + "a.asp?" + PARAMS, shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, SITE + "a.asp?id=3&d_width=320");
		// Only missing parameters are added: a link that already carries d_width gets just dpi.
		assertEquals(SITE + "a.asp?id=3&d_width=320&dpi=1.0,160", shadowOf(web).getLastLoadedUrl());
		// A news_activity: link opens the news screen instead of loading in place, and a tel: link
		// opens the dialer.
		client.shouldOverrideUrlLoading(web, "news_activity:" + SITE + "b.asp");
		assertEquals(SITE + "b.asp?" + PARAMS, startedUrl(main));
		client.shouldOverrideUrlLoading(web, "tel:07681234567");
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals(Uri.parse("tel:07681234567"), call.getData());
	}

	@Test
	public void loadErrorShowsRetryPageAndProgressHidesOverlay() throws Exception {
		Palm_0768_main main = launch();
		WebView web = find(main.getWindow().getDecorView(), WebView.class);
		ProgressBar overlay = find(main.getWindow().getDecorView(), ProgressBar.class);
		// The overlay stays up at 19 and hides from 20 on.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 19);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 20);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", SITE + "a.asp?x=\"<1>\"&y=2");
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The retry link carries the failed URL with quotes, angle brackets and ampersands
		// escaped, so the URL cannot break out of the href attribute.
		assertTrue(html.contains("<a href=\"" + SITE + "a.asp?x=&quot;&lt;1&gt;&quot;&amp;y=2\">"));
		assertTrue(html.contains("加载失败，请点击重试！"));
	}

	@Test
	public void exitAsksFirst() throws Exception {
		Palm_0768_main main = launch();
		// Both the exit button and the back key ask first. Cancel keeps the activity and confirm
		// finishes it.
		byBackground(main, R.drawable.exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否确认退出？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void mapButtonOpensMapPageAndBackCloses() throws Exception {
		Palm_0768_main main = launch();
		gridButton(main, "map").performClick();
		Palm_0768_mapview map = open(Palm_0768_mapview.class, started(main, Palm_0768_mapview.class));
		WebView web = find(map.getWindow().getDecorView(), WebView.class);
		// Same URL shape the map screen builds: map page plus the width and density parameters.
		assertEquals(SITE + "map.asp?" + PARAMS, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(map).getNextStartedActivity());
		byBackground(map, R.drawable.back).performClick();
		assertTrue(map.isFinishing());
	}
}
