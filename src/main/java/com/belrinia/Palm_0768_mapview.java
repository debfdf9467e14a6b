/*
 * Shows a full-screen web page with a bottom bar and a back button, all placed by absolute
 * coordinates. onCreate only installs an empty AbsoluteLayout and posts init, so all sizing
 * happens once the window has been laid out. init reads the visible window frame and the display
 * density, picks bar and button sizes for the density, then stacks the web view, the bar image and
 * the back button in that order. The page URL carries the measured width and density so the server
 * can size its content. Pressing the back image finishes the activity.
 */
package com.belrinia;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

//地图页面: the site's map page with the bottom bar and its back button
public class Palm_0768_mapview extends Activity {
	private AbsoluteLayout abslayout;
	private AbsoluteLayout.LayoutParams lp;
	private WebView mWebView1;
	/**
	 * Visible window size in pixels, filled in by init; both stay 0 until then.
	 */
	private int d_width=0,d_height=0;
	private float density;
	private int densityDpi;
	/**
	 * Bar height and back-button size in pixels for screens below 240 dpi; init raises them to 54,
	 * 45 and 39 on denser screens.
	 */
	private int pages_ImageView_height=36,pages_btn_width=30,pages_btn_height=26;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		abslayout=new AbsoluteLayout(this);
		abslayout.setBackgroundResource(R.drawable.white);
		setContentView(abslayout);
		// Posting defers init until after the first layout pass, when the decor view is attached
		// and the visible frame has its real size; measured inside onCreate the frame could still
		// be empty.
		abslayout.post(new Runnable(){
			public void run(){
				init();
			}
		});
	}

	public void init(){
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		d_width = frame.width();
		d_height = frame.height();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		density = metric.density;
		densityDpi = metric.densityDpi;
		// Two fixed size sets rather than scaling by density: anything at 240 dpi or above takes
		// the larger set, so a 320 dpi screen also gets 54, 45 and 39.
		if(densityDpi>=240){
			pages_ImageView_height=54;
			pages_btn_width=45;
			pages_btn_height=39;
		}

		mWebView1 = new WebView(this);
		mWebView1.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links the page opens load in this view instead of being handed
		// to another app.
		mWebView1.setWebViewClient(new WebViewClient());
		// Query string is the window width and "density,densityDpi", e.g.
		// "?d_width=320&dpi=1.0,160" on a 320-pixel-wide, 160 dpi screen.
		mWebView1.loadUrl(getResources().getString(R.string.map_url)+"?d_width="+d_width+"&dpi="+density+","+densityDpi);
		// The web view fills the width and every row above the bar, so the two never overlap.
		lp=new AbsoluteLayout.LayoutParams(d_width, d_height-pages_ImageView_height, 0, 0);
		abslayout.addView(mWebView1, lp);

		ImageView pages_ImageView=new ImageView(this);
		pages_ImageView.setBackgroundResource(R.drawable.menubg);
		lp=new AbsoluteLayout.LayoutParams(d_width, pages_ImageView_height, 0, d_height-pages_ImageView_height);
		abslayout.addView(pages_ImageView, lp);

		// The bar is laid out as if it held four buttons and a text area taking 70% of the width
		// left over; at width 320 and 30-pixel buttons the text area is (320-120)*0.7 = 140.
		int pages_info_width = (int) ((d_width - pages_btn_width*4) * 0.7);
		// Leftover width split into six gaps; with the numbers above, (320-140-120)/6 = 10, so the
		// back button starts 10 pixels from the left edge.
		int pages_btn_padding = (d_width - pages_info_width - pages_btn_width*4)/6;
		ImageView pages_return=new ImageView(this);
		pages_return.setBackgroundResource(R.drawable.back);
		// Bottom edge of the button sits 5 pixels above the screen's bottom, inside the bar.
		lp=new AbsoluteLayout.LayoutParams(pages_btn_width, pages_btn_height, pages_btn_padding, d_height-pages_btn_height-5);
		abslayout.addView(pages_return, lp);
		pages_return.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
	}
}
