/*
 * Covers the two web screens reached from the grid: the news screen, img_activity, opened with a
 * key_url extra, and the about screen. checkLinks drives the same link rules through both screens'
 * WebViewClients: tel:, news_activity:, in-site links and the error page. On the news screen,
 * links leaving the site go to the browser. The page's script reaches the activity through the
 * "jsmethods" interface to build a top menu of tabs and a pager. Bridge calls take effect only
 * after the main looper runs, so each test idles it before checking views.
 */
package com.belrinia;

import static com.belrinia.MainScreenTest.PARAMS;
import static com.belrinia.MainScreenTest.SITE;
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

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The news page (img_activity) and the about page. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	private static img_activity news(String url) {
		// Opens the news screen directly with an intent like the one the grid sends, skipping the
		// launcher.
		return open(img_activity.class, new Intent(RuntimeEnvironment.getApplication(), img_activity.class).putExtra("key_url", url));
	}

	/** The object that the page's script reaches as jsmethods. */
	private static img_activity bridge(img_activity page) {
		// The registered object is the activity itself, so bridge calls run the activity's own
		// methods.
		return (img_activity) shadowOf(web(page)).getJavascriptInterface("jsmethods");
	}

	private static WebView web(Activity activity) {
		return find(activity.getWindow().getDecorView(), WebView.class);
	}

	/** The page's links as the page hands them to the WebViewClient; the error page links to the encoded URL. */
	private static void checkLinks(Activity activity, Class<?> opens) {
		WebView web = web(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// tel: opens the dialer with the same number.
		client.shouldOverrideUrlLoading(web, "tel:07681234567");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals(Uri.parse("tel:07681234567"), call.getData());
		client.shouldOverrideUrlLoading(web, "news_activity:" + SITE + "n.asp?id=1");
		// The screen a news_activity: link starts comes from the caller, because on the about
		// screen such a link starts another about screen.
		assertEquals(SITE + "n.asp?id=1&" + PARAMS, started(activity, opens).getStringExtra("key_url"));
		client.shouldOverrideUrlLoading(web, SITE + "p.asp");
		assertEquals(SITE + "p.asp?" + PARAMS, shadowOf(web).getLastLoadedUrl());
		// Unlike the main screen's error page, this href is single-quoted, so the apostrophe
		// becomes &#39; and the ampersand &amp;.
		client.onReceivedError(web, -2, "host lookup", SITE + "p.asp?a=1&b='2'");
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(
				"<a href='" + SITE + "p.asp?a=1&amp;b=&#39;2&#39;'>刷新</a>"));
	}

	@Test
	public void newsPageLoadsUrlFromGridWithProgressDialog() throws Exception {
		Palm_0768_main main = launch();
		gridButton(main, "news_activity:" + SITE + "news.asp").performClick();
		img_activity page = open(img_activity.class, started(main, img_activity.class));
		WebView web = web(page);
		assertEquals(SITE + "news.asp?" + PARAMS + "&fid=android", shadowOf(web).getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The progress dialog stays up through 99 and closes at 100.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 99);
		assertTrue(dialog.isShowing());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(dialog.isShowing());

		// Refresh shows the dialog again and reloads once; back finishes the screen.
		byBackground(page, R.drawable.pagerefresh).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		byBackground(page, R.drawable.back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void newsPageLinksAndErrorPage() throws Exception {
		img_activity page = news(SITE + "news.asp");
		checkLinks(page, img_activity.class);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		WebView web = web(page);
		// A link that already has all the parameters loads unchanged.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SITE + "p.asp?id=2&d_width=320&dpi=1.0,160");
		assertEquals(SITE + "p.asp?id=2&d_width=320&dpi=1.0,160", shadowOf(web).getLastLoadedUrl());
		// a page off the site goes to the browser, away from the bridge
		assertFalse(web.getSettings().getAllowFileAccess());
		// A plain off-site link and a news_activity: one both go to the browser with the bare URL,
		// and the web view stays on the last site page.
		for (String link : new String[] {"http://other.example/a", "news_activity:http://other.example/a"}) {
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
			Intent browse = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browse.getAction());
			assertEquals(Uri.parse("http://other.example/a"), browse.getData());
		}
		assertEquals(SITE + "p.asp?id=2&d_width=320&dpi=1.0,160", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void topMenuFromPageScript() throws Exception {
		img_activity page = news(SITE + "list.asp");
		img_activity bridge = bridge(page);
		// Entries are comma-separated as "url:::label:::flag"; flag 1 marks the selected tab.
		bridge.js_top_menu(SITE + "u1:::A:::1," + SITE + "u2:::B:::0");
		shadowOf(Looper.getMainLooper()).idle();
		View bar = byBackground(page, R.drawable.news_top_menu_bg);
		TextView a = (TextView) byText(page, "A"), b = (TextView) byText(page, "B");
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The selected tab has white text on top_menu_1; the others are grey 116.
		assertEquals(Color.WHITE, a.getCurrentTextColor());
		assertEquals(R.drawable.top_menu_1, shadowOf(a.getBackground()).getCreatedFromResId());
		assertEquals(Color.rgb(116, 116, 116), b.getCurrentTextColor());

		// A click loads that tab's URL and moves the selection; the old tab's background becomes
		// transparent.
		b.performClick();
		assertEquals(SITE + "u2", shadowOf(web(page)).getLastLoadedUrl());
		assertEquals(Color.WHITE, b.getCurrentTextColor());
		assertEquals(Color.rgb(116, 116, 116), a.getCurrentTextColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) a.getBackground()).getColor());

		// The literal "null" hides the bar and removes all tabs.
		bridge.js_top_menu("null");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertNull(byText(page, "A"));
		assertNull(byText(page, "B"));
	}

	@Test
	public void topMenuEntriesWithoutFlagOrSeparator() throws Exception {
		img_activity page = news(SITE + "list.asp");
		img_activity bridge = bridge(page);
		// An entry with no flag counts as not selected; "plain" has no ":::" separator.
		bridge.js_top_menu(SITE + "u1:::A,plain," + SITE + "u3:::C:::1");
		shadowOf(Looper.getMainLooper()).idle();
		TextView a = (TextView) byText(page, "A"), c = (TextView) byText(page, "C");
		assertEquals(Color.rgb(116, 116, 116), a.getCurrentTextColor());
		assertEquals(Color.WHITE, c.getCurrentTextColor());
		a.performClick();
		assertEquals(SITE + "u1", shadowOf(web(page)).getLastLoadedUrl());
		assertEquals(Color.WHITE, a.getCurrentTextColor());
		assertEquals(Color.rgb(116, 116, 116), c.getCurrentTextColor());
		// A new menu replaces the old one entirely instead of adding to it.
		bridge.js_top_menu(SITE + "u4:::D:::1");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(byText(page, "A"));
		assertEquals(View.VISIBLE, byText(page, "D").getVisibility());
	}

	@Test
	public void pagesMenuFromPageScript() throws Exception {
		img_activity page = news(SITE + "list.asp");
		img_activity bridge = bridge(page);
		View prev = byBackground(page, R.drawable.notepageprev), next = byBackground(page, R.drawable.notepagenext);
		// Format is "label,prevUrl,nextUrl"; with only two parts nothing is shown.
		bridge.js_pages_menu("2/5," + SITE + "p1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, prev.getVisibility());
		assertNull(byText(page, "2/5"));

		// With all three parts the label and both arrows appear, and each arrow loads its own URL.
		bridge.js_pages_menu("2/5," + SITE + "p1," + SITE + "p3");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, byText(page, "2/5").getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
		prev.performClick();
		assertEquals(SITE + "p1", shadowOf(web(page)).getLastLoadedUrl());
		next.performClick();
		assertEquals(SITE + "p3", shadowOf(web(page)).getLastLoadedUrl());
	}

	@Test
	public void aboutPageFromGrid() throws Exception {
		Palm_0768_main main = launch();
		gridButton(main, "about").performClick();
		about_activity about = open(about_activity.class, started(main, about_activity.class));
		// The about screen loads inline HTML through loadDataWithBaseURL, not a URL; the version
		// text identifies it.
		assertTrue(shadowOf(web(about)).getLastLoadDataWithBaseURL().data.contains("掌中潮州&nbsp;V1.0"));
		checkLinks(about, about_activity.class);
		byBackground(about, R.drawable.back).performClick();
		assertTrue(about.isFinishing());
	}
}
