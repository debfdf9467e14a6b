/*
 * Runs a portrait home screen laid out by hand in absolute pixels. A startup chain first reads the
 * display and sends device and screen data to a version endpoint on a worker thread. It then
 * builds a top bar, a search row, a grid of image buttons four per row, a framed WebView and a
 * bottom menu. Worker threads never touch views directly; they post String messages, and
 * MessageHandler dispatches on each message's full text or prefix on the main looper. Links tapped
 * in the WebView are rerouted: phone numbers go to the dialer, marked mp3 or apk links start a
 * resumable ranged download into external storage, and other links reload with screen parameters
 * appended. Closing always goes through a confirmation dialog.
 */
package com.belrinia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class Palm_0768_main extends Activity {
	/**
	 * Bound to the main looper in onCreate, so messages from the version and download threads are
	 * all handled on the UI thread.
	 */
	private MessageHandler mHandler;
	private WebView mWebView1;
	private ImageView webview_ImageView,webview_ImageView2,webview_ImageView3;
	private TextView title_TexView;
	private myWebView_bg webview_ImageView_bg;
	/**
	 * Shared scratch layout params: each placement overwrites it just before addView or
	 * updateViewLayout, including inside the touch listener, so it holds no lasting value.
	 */
	private AbsoluteLayout.LayoutParams lp;
	private Button download_Button_cancel;
	private ProgressBar mProgressBar,download_progressBar;
	private ProgressBar progressBar=null;
	private AbsoluteLayout abslayout,post_abslayout; 
	public MediaPlayer mp;
	private ImageButton[] mButton1;
	private String []Array_btn;
	private ImageView logo_ImageView;
	private ImageView close_btn_ImageView,border_ImageView,user_btn_ImageView,search_box_left_ImageView,search_box_m_ImageView,search_btn_ImageView,ico_ImageView;
	private EditText   keyword_EditText;
	private TextView   help_TexView,business_TexView,btn_temp_background,message_TexView;
	private TextView   v_TexView;
	private Activity main_Activity;
	private static double lngx = 0;  
	private static double lngy = 0;  
	private Location mLocation1; 

	/**
	 * Close-button size defaults in pixels, overwritten per density bucket in viewInited(int);
	 * pages_ImageView_height stays 0 here and is only subtracted when centring the download panel.
	 */
	private int close_btn_width=39,close_btn_height=20,pages_ImageView_height=0;
	/**
	 * Cross-thread stop flag: 1 makes the loop in startDownload break at its next chunk. onPause,
	 * finish, close_download_win and the link handler set it to 1, and download_win resets it to 0
	 * just before starting a worker.
	 */
	public int download_stop=0;
	private int title_bar_height = 0, status_bar_height = 0;
	/**
	 * btn_width and btn_height start at 0 and get real values only in the density branches of
	 * viewInited(int); StrokeWidth matches the 2 px border under the search row.
	 */
	private int main_margin=5,btn_width=0,btn_height=0,StrokeWidth=2;
	private int search_top=10,search_left=10,search_height=34,search_right_width=61,search_left_width=33,user_btn_width=86;
	private int top_search_btn=35;
	private String from="";
	/**
	 * Set to "mp3" or "apk" when a download starts; it names the subfolder and the temp file
	 * extension, and it picks the action taken when the download ends.
	 */
	private String down_file_type="";
	private float f_TextSize=14.5f;
	/**
	 * Written by the download thread and read by the handler: fileSize is the server's
	 * Content-Length, and downloadSize is the number of bytes on disk so far.
	 */
	private long fileSize,downloadSize;
	/**
	 * savePath is the single temp file per file type; saveName is the MD5 hex of download_url,
	 * kept in log.txt to tell whether the temp file belongs to the same URL.
	 */
	private String download_url,savePath="",saveName="";
	private String post_my_path="/belrinia";
	/**
	 * Filled by check_Text from the default display metrics before any layout arithmetic runs.
	 */
	private float density;
	private int densityDpi;
	private int isFinish=0; 
	/**
	 * Read in check_v, then appended as uid to most page URLs and to the download User-Agent.
	 */
	private String uniqueId ="";
	private WebSettings ws = null;	
	/**
	 * Parsed from the version endpoint's body in check_v; it is 0 when the request or the parse
	 * fails.
	 */
	private double version=0;
	private int webview_top;
	/**
	 * d_width and d_height hold the visible window frame size, set on the worker thread in
	 * check_v. web_height is the web area height derived in viewInited(int) and reused by the
	 * error page.
	 */
	private int d_width=0,d_height=0,web_height=0;	
	/**
	 * builder holds the exit confirmation dialog that the overridden finish() shows.
	 */
	private AlertDialog.Builder builder,v_builder;
	
  	/**
  	 * Hops through a worker thread so the Create_progressDialog message is queued behind the
  	 * current one; the handler then adds the loading overlay and builds the full layout.
  	 */
  	private void viewInited() {
		//初始化view
		new Thread() {
			public void run() {
				Message m = Message.obtain();
                m.obj = "Create_progressDialog";                
                mHandler.sendMessage(m);
			}
		}.start();
	}

	/**
	 * Builds the whole main screen from d_width, d_height, density and densityDpi. It must run
	 * after check_v and check_Text, and it reuses v_TexView and logo_ImageView, which were created
	 * earlier. The scale argument is not read.
	 */
	private void viewInited(int scale) {
		int btn_top_padding=0;
		int top_menu_height=30;
		float bottom_menu_TextSize =14.0f;
		// One button per array entry; each entry's text becomes the button tag that chooses the
		// click action.
		Array_btn = getResources().getStringArray(R.array.btn_txt);
		mButton1 = new ImageButton[Array_btn.length]; 			
	    int btn_row_y=0;
	    int btn_row_x=0;
		int btn_y=0;
		
		// Density buckets choose fixed pixel sizes: below 160, 160 to 239, 240 to 319, and 320 or
		// more. The 160 to 239 bucket instead scales the 10 px search defaults by density (1.0
		// keeps 10) and keeps the other field defaults.
		if(densityDpi>=240 && densityDpi<320){
			f_TextSize=14.5f;
			user_btn_width=126;//px
			search_right_width=90; 
			top_search_btn=50;
			btn_width=72;
			btn_height=105;
			top_menu_height=45;
			search_height=50;
			search_left=15;//px
			search_top=15;
			
			btn_top_padding=15;
			close_btn_width=57;
			close_btn_height=29;

		}
		if(densityDpi>=320){
			user_btn_width=168;//px
			search_right_width=120; 
			f_TextSize=14.5f;
			top_search_btn=66;
			btn_width=96;
			btn_height=140;
			top_menu_height=60;
			search_height=66;
			search_left=20;//px
			search_top=20;
			btn_top_padding=20;
			close_btn_width=76;
			close_btn_height=38;
			search_left_width=44;
		}
		if(densityDpi<160){
			close_btn_width=31;
			close_btn_height=16;
			user_btn_width=63;//px
			f_TextSize=14.5f;
			search_height=25;
			search_left_width=24;
			search_right_width=45;
			btn_width=36;
			btn_height=53;
			top_menu_height=22;
			search_left=7;//px
			search_top=7;
			btn_top_padding=7;
		}
		
		if(densityDpi<240 && densityDpi>=160){
			f_TextSize=14.5f;
			search_top=(int)(search_top*density);
			search_left=(int)(search_left*density);
			btn_width=48;
			btn_height=70;
			top_menu_height=30;
			btn_top_padding=10;
		}		
		// Even gaps for four buttons per row, five gaps counting both edges; at 480 px wide and
		// 240 dpi, (480 - 4 * 72) / 5 = 38.
		int btn_padding=(d_width-btn_width*4)/5;

		// A single translucent orange highlight shared by all buttons. It is added before them, so
		// it draws underneath the pressed button and shows only as a rim.
		btn_temp_background = new TextView(this);

		lp = new AbsoluteLayout.LayoutParams(0,0,0,0);
		btn_temp_background.setVisibility(View.INVISIBLE);
		btn_temp_background.setBackgroundColor(Color.argb(60, 255, 130, 0));
		abslayout.addView(btn_temp_background,lp);				
					

		for(int i=0;i<Array_btn.length ;i++){
			mButton1[i] = new ImageButton(this);
			mButton1[i].setClickable(true);	
			//button images are consecutive drawable ids, pinned in public.xml
			if(densityDpi>=320){
				mButton1[i].setBackgroundResource(R.drawable.btn_map_x+i);
			}else{
				mButton1[i].setBackgroundResource(R.drawable.btn_map+i);					
			}

			// Every fourth button starts a new row: the row index goes up and the column resets to
			// 0, giving four columns.
			if(i%4==0 && i>0){
				btn_row_y+=1;
			}
			if(i%4==0 && i>0){
				btn_row_x=0;
			}		
			
			// Example at 240 dpi and 480 px wide: button 5 is row 1, column 1, so x = 72 + 38 * 2
			// = 148 and y = 15 * 2 + 45 + 50 + 2 + 105 + 15 * 2 = 262, with the stack starting
			// under the top bar, search row and border.
			int btn_x=btn_width*btn_row_x+btn_padding*(btn_row_x+1);
			btn_y=search_top*2+top_menu_height+search_height+StrokeWidth+btn_height*btn_row_y+btn_top_padding*(btn_row_y+1);
			lp = new AbsoluteLayout.LayoutParams(btn_width,btn_height,btn_x,btn_y);
			btn_row_x++;
			
				abslayout.addView(mButton1[i],lp);
				mButton1[i].setId(i);
				mButton1[i].setTag(Array_btn[i]);
				mButton1[i].setOnTouchListener(new OnTouchListener(){
					public boolean onTouch(View arg0, MotionEvent arg1) {
		        		// Moves the highlight to a 5 px outset around the touched button on every
		        		// touch event, shows it on down and hides it on up. Returning false lets
		        		// the click listener still fire.
		        		lp = new AbsoluteLayout.LayoutParams(arg0.getWidth()+10,arg0.getHeight()+10,arg0.getLeft()-5, arg0.getTop()-5);
		        		abslayout.updateViewLayout (btn_temp_background, lp);
		        		
		        		if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
		        			btn_temp_background.setVisibility(View.VISIBLE);
	                    }else if (arg1.getAction() == MotionEvent.ACTION_UP) {
	                    	btn_temp_background.setVisibility(View.INVISIBLE);
	                    }
						return false;
					}  	
				});
				mButton1[i].setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Object temp_btn=v.getTag();

						// Tags act as commands: "map" and "about" open fixed activities, a
						// "toast:" prefix shows the rest as a toast, and "news_activity:" opens
						// the rest as a URL in img_activity. The checks are independent ifs, and
						// the prefix tests match anywhere in the tag.
						if(temp_btn.toString().equals("map")){
							Intent map_intent = new Intent();
							map_intent.setClass(v.getContext(), Palm_0768_mapview.class);  
							startActivity(map_intent);							
						}
						if(temp_btn.toString().equals("about")){
							Intent about_intent = new Intent();
							about_intent.setClass(v.getContext(), about_activity.class);  
							startActivity(about_intent);							
						}
						if(temp_btn.toString().indexOf("toast:") >-1 ){
							Toast.makeText(getApplicationContext(),temp_btn.toString().replace("toast:", ""),
		                            Toast.LENGTH_SHORT).show();
						}
						if(temp_btn.toString().indexOf("news_activity:") >-1 ){
							Intent webview_intent = new Intent();
							Bundle bundle = new Bundle();
							String btn_url=temp_btn.toString().replace("news_activity:", "");
							// Screen parameters are joined with & or ? depending on whether the
							// URL already has a query.
							if(btn_url.indexOf("?")>-1){
								btn_url+="&d_width="+d_width+"&dpi="+density+","+densityDpi+"&fid="+getResources().getString(R.string.from);
							}else{
								btn_url+="?d_width="+d_width+"&dpi="+density+","+densityDpi+"&fid="+getResources().getString(R.string.from);
							}
							bundle.putString("key_url",btn_url);
							webview_intent.setClass(v.getContext(), img_activity.class);  
							webview_intent.putExtras(bundle);
							startActivity(webview_intent);
						}
					}
				});
		}
		// The web area starts one padding below the last button row and ends above the bottom
		// menu. With the last row at 262, web_top = 105 + 262 + 15 = 382, and on an 800 px frame
		// web_height = 800 - 382 - 45 = 373.
		int web_top=btn_height+btn_y+btn_top_padding;
		web_height=d_height-web_top-top_menu_height;
		
		mWebView1 = new WebView(this);
		mWebView1.setKeepScreenOn(true);
		mWebView1.setId(2);
		mWebView1.requestFocus(); 
		// The home page receives the version, screen width, web area height, density, fid and
		// device id as query parameters.
		mWebView1.loadUrl(getResources().getString(R.string.default_url)+"?v="+getResources().getString(R.string.version)+"&d_width="+d_width+"&web_height="+web_height+"&dpi="+density+","+densityDpi+"&fid="+getResources().getString(R.string.from)+"&uid="+uniqueId);  

		ws = mWebView1.getSettings();		
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		mWebView1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView1.setHorizontalScrollBarEnabled(false);
		mWebView1.setVerticalScrollBarEnabled(false);
		// Both clients use the shared progressBar, which must already exist; the
		// Create_progressDialog branch creates it before calling this method.
		mWebView1.setWebViewClient(new WebViewClientDemo());
		mWebView1.setWebChromeClient(new WebChromeClientDemo());						
		// Margins inside the frame, scaled by density at 160 dpi and above; 15 and 10 become 22
		// and 15 at density 1.5, and below 160 they stay raw pixels.
		int webview_left=15;
		webview_top=10;
		if(densityDpi>=240){
			webview_left=(int)(webview_left*density);
			webview_top=(int)(webview_top*density);
		}
		if(densityDpi>=160 && densityDpi<240){
			webview_left=(int)(webview_left*density);
			webview_top=(int)(webview_top*density);
		}
		
		//webview bg
		
		webview_ImageView_bg = new myWebView_bg(this);
		
		// The frame background is centred with half the left margin on each side. The WebView sits
		// inside it, inset by the full margin plus 2 px at the sides and by webview_top above and
		// below.
		lp = new AbsoluteLayout.LayoutParams(d_width-webview_left,web_height,webview_left/2,web_top); 
		abslayout.addView(webview_ImageView_bg,lp); 
		
		lp = new AbsoluteLayout.LayoutParams((d_width-webview_left*2)-4,web_height-webview_top*2,webview_left+2,webview_top+web_top); 
		abslayout.addView(mWebView1,lp); 
		
		// Each bottom item is four text sizes wide in pixels, for example 1.5 * 14 * 4 = 84.
		int bottom_menu_view_left=(int)(density*bottom_menu_TextSize*4);
		int v_bottom_menu_view_left=bottom_menu_view_left;
		
		// Centres four items separated by search_left gaps. At 480 px wide with 84 px items and 15
		// px gaps, (480 - 252 - 84 - 45) / 2 = 49, so the items sit at x 49, 148, 247 and 347.
		int help_texview_left=(d_width-bottom_menu_view_left*3-v_bottom_menu_view_left-search_left*3)/2;
		bottom_menu_TextSize*=0.99f;
		//help_menu
		help_TexView = new TextView(this);
		help_TexView.setText("新手帮助");
		help_TexView.setTextSize(bottom_menu_TextSize);
		
		lp = new AbsoluteLayout.LayoutParams(bottom_menu_view_left,top_menu_height,help_texview_left,d_height-top_menu_height); 
		help_TexView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
		help_TexView.setTextColor(Color.rgb(255, 255, 255));
		help_TexView.setBackgroundColor(Color.TRANSPARENT);
		help_TexView.setOnClickListener(new OnClickListener(){
			public void onClick(View v ) {				
				Intent webview_intent = new Intent();
				Bundle bundle = new Bundle();
				String btn_url=getResources().getString(R.string.help_url);
				btn_url+="?d_width="+d_width+"&dpi="+density+","+densityDpi+"&uid="+uniqueId;
				bundle.putString("key_url",btn_url);
				webview_intent.setClass(v.getContext(), img_activity.class);  
				webview_intent.putExtras(bundle);
				startActivity(webview_intent);				
			}
		});		
		abslayout.addView(help_TexView,lp);
		//business_menu
		business_TexView = new TextView(this);
		lp = new AbsoluteLayout.LayoutParams(bottom_menu_view_left,top_menu_height,bottom_menu_view_left*2+help_texview_left+search_left*2,d_height-top_menu_height); 
		business_TexView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
		business_TexView.setTextColor(Color.rgb(255, 255, 255));
		business_TexView.setBackgroundColor(Color.TRANSPARENT);
		business_TexView.setText("商务合作");
		business_TexView.setTextSize(bottom_menu_TextSize);
		abslayout.addView(business_TexView,lp);
		business_TexView.setOnClickListener(new OnClickListener(){
			public void onClick(View v ) {				
				Intent webview_intent = new Intent();
				Bundle bundle = new Bundle();
				String btn_url=getResources().getString(R.string.business_url);
				btn_url+="?d_width="+d_width+"&dpi="+density+","+densityDpi+"&uid="+uniqueId;
				bundle.putString("key_url",btn_url);
				webview_intent.setClass(v.getContext(), img_activity.class);  
				webview_intent.putExtras(bundle);
				startActivity(webview_intent);
			}
		});
		
		//about_menu
		lp = new AbsoluteLayout.LayoutParams(bottom_menu_view_left,top_menu_height,help_texview_left+bottom_menu_view_left+search_left,d_height-top_menu_height); 
		v_TexView.setBackgroundColor(Color.TRANSPARENT);
		v_TexView.setTextColor(Color.rgb(255, 255, 255));
		v_TexView.setText("关于我们");
		v_TexView.setTextSize(bottom_menu_TextSize);
		abslayout.updateViewLayout (v_TexView, lp);
		v_TexView.setOnClickListener(new OnClickListener(){
			public void onClick(View v ) {				
				Intent webview_intent = new Intent();
				Bundle bundle = new Bundle();
				String btn_url=getResources().getString(R.string.about_url);
				btn_url+="?d_width="+d_width+"&dpi="+density+","+densityDpi+"&uid="+uniqueId;
				bundle.putString("key_url",btn_url);
				webview_intent.setClass(v.getContext(), img_activity.class);  
				webview_intent.putExtras(bundle);
				startActivity(webview_intent);				
			}
		});
		//message_menu
		message_TexView = new TextView(this);

		message_TexView.setText("留言建议");
		lp = new AbsoluteLayout.LayoutParams(v_bottom_menu_view_left,top_menu_height,d_width-help_texview_left-v_bottom_menu_view_left,d_height-top_menu_height); 
		message_TexView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
		message_TexView.setTextColor(Color.rgb(255, 255, 255));
		message_TexView.setBackgroundColor(Color.TRANSPARENT);
		message_TexView.setTextSize(bottom_menu_TextSize);
		message_TexView.setOnClickListener(new OnClickListener(){
			public void onClick(View v ) {				
				Intent webview_intent = new Intent();
				Bundle bundle = new Bundle();
				String btn_url=getResources().getString(R.string.lyjy_url);
				btn_url+="?d_width="+d_width+"&dpi="+density+","+densityDpi+"&uid="+uniqueId;
				bundle.putString("key_url",btn_url);
				webview_intent.setClass(v.getContext(), img_activity.class);  
				webview_intent.putExtras(bundle);
				startActivity(webview_intent);				
			}
		});
		abslayout.addView(message_TexView,lp);		
		
		//main background below the top bar
		logo_ImageView.setBackgroundResource(R.drawable.main_bg);
		logo_ImageView.setVisibility(View.VISIBLE);
		lp = new AbsoluteLayout.LayoutParams(d_width,d_height-top_menu_height,0,top_menu_height);
		abslayout.updateViewLayout(logo_ImageView,lp);
		//top bar
		title_TexView = new TextView(this);
		title_TexView.setBackgroundResource(R.drawable.top_menu_bg);
		lp = new AbsoluteLayout.LayoutParams(d_width,top_menu_height,0,0);
		title_TexView.setText("  掌中潮州 WWW.PALM-APP.EXAMPLE");
		title_TexView.setTextColor(Color.rgb(0, 0, 0));
		title_TexView.setTextSize(bottom_menu_TextSize);
		title_TexView.setGravity(Gravity.CENTER_VERTICAL);
		abslayout.addView(title_TexView,lp);
		//exit button
		close_btn_ImageView = new ImageView(this);
		close_btn_ImageView.setBackgroundResource(R.drawable.exit);
		// Right-aligned in the top bar and centred vertically, for example (45 - 29) / 2 = 8 at
		// 240 dpi.
		lp = new AbsoluteLayout.LayoutParams(close_btn_width,close_btn_height,d_width-search_left-close_btn_width,(top_menu_height-close_btn_height)/2);
		abslayout.addView(close_btn_ImageView,lp);
		close_btn_ImageView.setOnClickListener(new OnClickListener(){
			public void onClick(View v ) {
				// finish() is overridden to show the confirmation dialog, so this tap does not
				// close the activity by itself.
				finish();
			}
		});
		//border under the search bar
		border_ImageView = new ImageView(this);
		border_ImageView.setBackgroundResource(R.drawable.border_bg);
		// Two pixels high, directly under the search row; the button grid's y formula adds
		// StrokeWidth to clear it.
		lp = new AbsoluteLayout.LayoutParams(d_width,2,0,search_top*2+top_menu_height+search_height);
		abslayout.addView(border_ImageView,lp);
		border_ImageView.setOnClickListener(new OnClickListener(){
			public void onClick(View v ) {
				
			}
		});
		//user button
		user_btn_ImageView = new ImageView(this);
		user_btn_ImageView.setBackgroundResource(R.drawable.user);
		// The search row is built from the right: the user button sits one margin from the right
		// edge, then come the search button, the stretching middle and the left cap at
		// search_left.
		lp = new AbsoluteLayout.LayoutParams(user_btn_width,search_height,d_width-user_btn_width-search_left,search_top+top_menu_height);
		abslayout.addView(user_btn_ImageView,lp);
		user_btn_ImageView.setOnClickListener(new OnClickListener(){
			public void onClick(View v ) {
				Intent webview_intent = new Intent();
				Bundle bundle = new Bundle();
				String btn_url=getResources().getString(R.string.user_url);
				btn_url+="?d_width="+d_width+"&dpi="+density+","+densityDpi+"&uid="+uniqueId;
				bundle.putString("key_url",btn_url);
				webview_intent.setClass(v.getContext(), img_activity.class);  
				webview_intent.putExtras(bundle);
				startActivity(webview_intent);
			}
		});
		//search box
		search_box_left_ImageView = new ImageView(this);
		search_box_left_ImageView.setBackgroundResource(R.drawable.search_box_bg_left);
		lp = new AbsoluteLayout.LayoutParams(search_left_width,search_height,search_left,search_top+top_menu_height);
		abslayout.addView(search_box_left_ImageView,lp);
		search_box_m_ImageView = new ImageView(this);
		search_box_m_ImageView.setBackgroundResource(R.drawable.search_box_bg_m);
		// The width is what remains after both caps, the user button and three margins, so the
		// middle ends exactly at the search button's x of d_width - 2 * search_left -
		// search_right_width - user_btn_width.
		lp = new AbsoluteLayout.LayoutParams(d_width-search_left_width-search_right_width-search_left*3-user_btn_width,search_height,search_left+search_left_width,search_top+top_menu_height);
		abslayout.addView(search_box_m_ImageView,lp);
		search_btn_ImageView = new ImageView(this);
		search_btn_ImageView.setBackgroundResource(R.drawable.search_box_bg_right);
		lp = new AbsoluteLayout.LayoutParams(search_right_width,search_height,d_width-search_left*2-search_right_width-user_btn_width,search_top+top_menu_height);
		abslayout.addView(search_btn_ImageView,lp);
		search_btn_ImageView.setOnClickListener(new OnClickListener(){
			public void onClick(View v ) {
				Intent webview_intent = new Intent();
				Bundle bundle = new Bundle();
				String btn_url=getResources().getString(R.string.search_url);
				// If encoding the keyword throws, the search opens without a keyword parameter.
				try{
					btn_url+="?d_width="+d_width+"&dpi="+density+","+densityDpi+"&keyword="+URLEncoder.encode(keyword_EditText.getText().toString(),"UTF8")+"&uid="+uniqueId;
				}catch(Exception e){
					btn_url+="?d_width="+d_width+"&dpi="+density+","+densityDpi+"&uid="+uniqueId;
				}
				bundle.putString("key_url",btn_url);
				webview_intent.setClass(v.getContext(), img_activity.class);  
				webview_intent.putExtras(bundle);
				startActivity(webview_intent);
			}
		});
		keyword_EditText = new EditText(this);
		keyword_EditText.setPadding(5, 0, 0, 0);
		keyword_EditText.setGravity(Gravity.CENTER_VERTICAL);
		keyword_EditText.setSingleLine(true);
		keyword_EditText.setHintTextColor(Color.rgb(30, 79, 145));
		keyword_EditText.setTextColor(Color.rgb(30, 79, 145));
		keyword_EditText.setTextSize(f_TextSize);
		keyword_EditText.setBackgroundColor(Color.argb(0, 255, 255, 255));
		// The transparent edit field overlays the middle search piece at the same width, shifted
		// to x = search_left_width + 10.
		lp = new AbsoluteLayout.LayoutParams(d_width-search_left_width-search_right_width-search_left*3-user_btn_width,search_height,search_left_width+10,search_top+top_menu_height);
		abslayout.addView(keyword_EditText,lp);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		// Starts the startup chain: the root layout, splash and exit dialog are built here, and
		// check_Text is posted so it runs after the first layout pass, when the window frame has a
		// size.
		super.onCreate(savedInstanceState);
		main_Activity=this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		// Called on the main thread, so the handler delivers there.
		Looper looper = Looper.myLooper();
		mHandler = new MessageHandler(looper); 					
		abslayout = new AbsoluteLayout(this);				
		abslayout.setBackgroundResource(R.drawable.white);		
		abslayout.layout(-1, -1, 0, 0);		
		setContentView(abslayout);
		logo_ImageView = new ImageView(this);
		logo_ImageView.setBackgroundResource(R.drawable.bg);
		logo_ImageView.setId(11);
		lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,AbsoluteLayout.LayoutParams.MATCH_PARENT,0,0);
		abslayout.addView(logo_ImageView,lp); 		
		builder = new AlertDialog.Builder(this);
	    builder.setMessage("是否确认退出？");
	    builder.setTitle("提示");
	    // Only the positive button ends the activity, through my_finish, which bypasses the
	    // overridden finish().
	    builder.setPositiveButton("确认", 
	      new android.content.DialogInterface.OnClickListener(){
	       public void onClick(DialogInterface dialog, int which){
	        dialog.dismiss();
	        my_finish();
	       }
	      }
	    );
		builder.setNegativeButton("取消",     
		   new android.content.DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int which){
		     dialog.dismiss();
		    }
		 }
		);
		logo_ImageView.post(new Runnable(){
				public void run(){		
					check_Text();
				}
			}
		);
	}
	
	private void check_Text(){		
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);	
		// This view outlives startup: viewInited(int) later turns it into the about item.
		v_TexView = new TextView(this); 
		v_TexView.setText("正在启动......");
		// Placed at three quarters of the visible height and 35 px tall; an 800 px frame gives y =
		// 800 - 200 = 600.
		lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,35,0,frame.height()-frame.height()/4); 
		v_TexView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
		v_TexView.setTextColor(Color.rgb(165, 182, 189));
		v_TexView.setBackgroundColor(Color.TRANSPARENT);				
		abslayout.addView(v_TexView,lp);
		DisplayMetrics metric = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metric);  
		density = metric.density;      // 屏幕密度（0.75 / 1.0 / 1.5） 
		densityDpi = metric.densityDpi;  // 屏幕密度DPI（120 / 160 / 240） 			        
		// Posted so the startup text is laid out before the version thread starts.
		v_TexView.post(new Runnable(){
			public void run(){				
				check_version_thread();
			}
		});				
	}
	//check version
	private void check_version_thread(){
		// check_v blocks on the network, so it runs off the UI thread. check_version is queued
		// only after it returns, which guarantees d_width and d_height are set before the layout
		// is built.
		new Thread() {
            public void run() {
            	check_v();
            	Message m = Message.obtain();
        		m.obj = "check_version";                
        		mHandler.sendMessage(m);
            }
        }.start();        			
	}
	/**
	 * Sends the device id, fid, frame size and density in one GET and stores the response body as
	 * a double. Any exception, from the network or from parsing, sets version to 0. Fields it had
	 * not reached yet keep their old values, so d_width stays 0 if the device id read fails.
	 */
	private void check_v(){
		try{		 
			  TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);      
			  String tmDevice = tm.getDeviceId();      
			   uniqueId=tmDevice;
			   from=getResources().getString(R.string.from);
				
			   Rect frame = new Rect();
			   getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);				
				// These sizes drive every position in viewInited(int) and in the download panel.
				d_width=frame.width();
				d_height=frame.height();				   
			   String str_url="http://soft.palm-app.example/Android.asp?uid="+uniqueId+"&fid="+from+"&rect="+d_width+","+d_height+"&dpi="+density+","+densityDpi+","+getResources().getString(R.string.version);
			   URL service_url;				
			   service_url = new URL(str_url);				
			   HttpURLConnection conn;				
			   conn = (HttpURLConnection) service_url.openConnection();
			   // With both timeouts at 5 seconds, an unreachable server delays the main layout by
			   // a bounded time.
			   conn.setReadTimeout(5000);// 设置读取超时为5秒   
			   conn.setConnectTimeout(5000);// 设置连接网络超时为5秒   
			   conn.setRequestMethod("GET");// 设置请求方式   			
			   conn.setDoInput(true); 
		       conn.setDoOutput(true);
		       conn.setUseCaches(false);
		       conn.setInstanceFollowRedirects(true); 
		       conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		       conn.connect();
		       InputStream input=conn.getInputStream();
		       InputStreamReader inputReader = new InputStreamReader(input);
		       BufferedReader reader = new BufferedReader(inputReader);				       		      		               		        
		       StringBuffer sb = new StringBuffer();							        
			   String inputLine;					
			   // Lines are appended without separators, so a one-line body such as 1.2 parses
			   // directly.
			   while((inputLine = reader.readLine()) != null){							            
				   sb.append(inputLine);	   				             
			   } 
			   reader.close();					 
			   inputReader.close();
			   input.close();
			   version=Double.parseDouble(sb.toString());					        
			   conn.disconnect();		
		   }catch(Exception e){
			   version=0;
		   }
	}
	private void check_version(){
		viewInited();		
	}		

	//stop the download and the music
	@Override
	public void onPause() {
		// Pausing stops any running download at its next chunk and releases the player.
		download_stop=1;
		if(mp!=null){
			mp.release();
		}		
        super.onPause();
	}
	
	//exit
	@Override
	public void finish() {
		// Stops the download and the player, then only shows the exit dialog; the activity really
		// finishes through my_finish.
		download_stop=1;
		if(mp!=null){
			mp.release();
		}
		builder.create().show();
	}
	public void my_finish() {
        super.finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try{
			super.onConfigurationChanged(newConfig);
			if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){			
				
			}
			if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				
			}
		}catch(Exception e){
			
		}
	}
	//handler
	class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }		
        @Override
        public void handleMessage(Message msg) {
        	// Messages are plain strings: some are matched whole, others by a prefix whose
        	// remainder becomes toast text. The first matching branch below wins.
        	String str_msg= (String)msg.obj;
        	
        	// Ends the download, removes its panel and shows the text that follows the prefix.
        	if(str_msg.indexOf("close_download_win:")> -1){
        		download_stop=1;
        		close_download_win();
        		str_msg=str_msg.replace("close_download_win:", "");
        		Toast.makeText(getApplicationContext(), str_msg, Toast.LENGTH_LONG).show();
        	}
        	else if(str_msg.indexOf("stop_download:")> -1){
        		close_download_win();
        	}
        	else if(str_msg.indexOf("startdownload:")> -1){
        		if(post_abslayout!=null){
        			post_abslayout.setVisibility(View.VISIBLE);        			
        		}
        		if(download_progressBar!=null){
        			// Progress is in bytes, since startDownload set the bar's maximum to fileSize;
        			// the label shows the total in KB, so 2048000 bytes shows 2000.
        			download_progressBar.setProgress((int)downloadSize);
        			download_Button_cancel.setText("关闭(共"+String.valueOf(fileSize/1024)+"KB)");
        		}
        	}
        	else if(str_msg.indexOf("download_ok:")> -1){
        		str_msg=str_msg.replace("download_ok:", "");        		
        		if(download_progressBar!=null){        				
    			    download_progressBar.setProgress((int)downloadSize);    				
    		    }
        		// Reference comparison matches here because down_file_type is only ever assigned
        		// these same literals; assigning a built string would stop both actions.
        		if(down_file_type=="mp3"){	
            		play_sound();
            	}
            	if(down_file_type=="apk"){
            		install_apk();
            	}            	
        	}
        	else if(str_msg.indexOf("Toast_show:")> -1){
        		str_msg=str_msg.replace("Toast_show:", "");        		
        		Toast.makeText(getApplicationContext(),str_msg, Toast.LENGTH_LONG).show();        		
        	}
        	else if(str_msg.equals("Create_progressDialog")){
        		// A full-screen overlay whose padding centres a 100 px indicator, for example 190
        		// px per side on a 480 px wide frame. addContentView places it above the root
        		// layout until a page reaches 20 percent.
        		progressBar = new ProgressBar(main_Activity);//显示进程条
        		progressBar.setIndeterminate(true);        		
        		final int progressBar_width=100;
        		progressBar.setPadding(
    				(d_width-progressBar_width)/2,
    				(d_height-progressBar_width)/2,
    				(d_width-progressBar_width)/2,
    				(d_height-progressBar_width)/2
        		);
        		progressBar.setBackgroundColor(Color.argb(80, 16, 109, 214)); 
        		progressBar.setIndeterminate(false);
        		Drawable progressDrawable=main_Activity.getResources().getDrawable(R.drawable.press);
        		progressBar.setIndeterminateDrawable(progressDrawable);
        		lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,AbsoluteLayout.LayoutParams.MATCH_PARENT,0,0);
        		main_Activity.addContentView(progressBar, lp);        		
        		// The layout is built only after progressBar exists, because the web clients
        		// reference it.
        		viewInited(0);
        	}
        	else if(str_msg.equals("check_version")){
        		check_version();
        	}
        	else if(str_msg.equals("Get_date")){
        		viewInited(0);
        	}
        	
        }
	}
	/**
	 * Hands the downloaded temp file to the package installer through ACTION_VIEW; if starting
	 * that fails, a toast says the file is on the storage card.
	 */
	public void install_apk(){
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.fromFile(new File(savePath)), "application/vnd.android.package-archive");
		    startActivity(intent);		    
		}catch(Exception e){
			Toast.makeText(getApplicationContext(),
    				"已下载至内存卡中，请自行安装",Toast.LENGTH_SHORT)
    				.show();
		}
	}
	/**
	 * Hides the download panel and plays the temp file; on completion or error the player is
	 * released and the panel is torn down.
	 */
	public void play_sound(){
		if(post_abslayout!=null){
        	post_abslayout.setVisibility(View.INVISIBLE);        	        	
        }
		try{
			
			if(mp!=null){
	    		mp=null;
	    	}
			mp = new MediaPlayer();
	    	mp.setVolume(1, 1);
	    	mp.setDataSource(savePath);
	    	
	    	// prepare() is synchronous, so the UI thread waits until the local file is ready.
	    	mp.prepare();
	    	mp.start();
	    	mp.setOnCompletionListener(
	    		new MediaPlayer.OnCompletionListener(){
	    			public void onCompletion(MediaPlayer arg0) {
	    				try{
	    					mp.release();
	    				}catch(Exception e){
	    					
	    				}
	    				close_download_win();
	    			}
	    		}
	    	);
	    	// Returning false from the error listener makes the player also call the completion
	    	// listener.
	    	mp.setOnErrorListener(
		    	new MediaPlayer.OnErrorListener(){	            	
		            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {			            	
		            	try{
		            	    mp.release();
		            	}catch(Exception e){	            		
		            	}
		            	Toast.makeText(getApplicationContext(),
	                    				"播放声音出错，请重试!",Toast.LENGTH_SHORT)
	                            		.show(); 
		            	close_download_win(); return false;  	            
	                }		         
		        }
	    	);
		}catch(Exception e){
			
			close_download_win();
			
		}
	}
	/**
	 * Prepares the storage folders and a modal panel with a progress bar and a close button, then
	 * starts the download on a worker thread.
	 */
	public void download_win(){
		File destDir = new File(Environment.getExternalStorageDirectory()+post_my_path);
    	
    	// Creates the base folder and the per-type subfolder under external storage. Results are
    	// not checked; a failure surfaces when startDownload creates the temp file.
    	if (!destDir.exists()) { 
            destDir.mkdirs();                         
        }
    	File destDir1 = new File(Environment.getExternalStorageDirectory()+post_my_path+"/"+down_file_type);
    	
    	if (!destDir1.exists()) { 
            destDir1.mkdirs();                         
        }
    	
    	// The panel is built once and kept until close_download_win sets it back to null; its
    	// empty click listener keeps taps from reaching the views beneath.
    	if(post_abslayout==null){
			post_abslayout = new AbsoluteLayout(main_Activity);
			lp = new AbsoluteLayout.LayoutParams(d_width,d_height,0,0); 	
			post_abslayout.setBackgroundColor(Color.argb(80, 16, 109, 214));
			post_abslayout.setOnClickListener(new OnClickListener(){
	        	public void onClick(View v) {
	        		
	        	}
	        });
			main_Activity.addContentView(post_abslayout, lp);
		}
		post_abslayout.setVisibility(View.INVISIBLE);
		
		// The maximum of 100 here is replaced by the byte count once startDownload knows the file
		// size.
		download_progressBar = new ProgressBar(main_Activity,null,android.R.attr.progressBarStyleHorizontal);
	    download_progressBar.setMax(100);
		download_progressBar.setProgress(1);
		
		int 
		progressBar_padding=10,
		progressBar_height=30,
		progressBar_top=0,
		download_Button_cancel_top=0,
		button_cancel_height=0;
		progressBar_padding=(int)(progressBar_padding*density);
		progressBar_height=(int)(progressBar_height*density);
		button_cancel_height=progressBar_height*2;
		// Centres the bar, its padding and the double-height button as one block. At density 1.5
		// on an 800 px frame, padding 15, bar 45 and button 90 give a top of (800 - 45 - 30 - 90)
		// / 2 = 317 and a button top of 317 + 45 + 30 = 392.
		progressBar_top=(d_height-progressBar_height-progressBar_padding*2-button_cancel_height)/2-pages_ImageView_height;
		download_Button_cancel_top=progressBar_top+progressBar_height+progressBar_padding*2;
		lp = new AbsoluteLayout.LayoutParams(d_width-progressBar_padding*2,progressBar_height, progressBar_padding, progressBar_top);
		post_abslayout.addView(download_progressBar,lp);	    
	    
		download_Button_cancel = new Button(main_Activity);
		download_Button_cancel.setText("关闭");  
		lp = new AbsoluteLayout.LayoutParams(d_width-progressBar_padding*2,button_cancel_height, progressBar_padding,download_Button_cancel_top);
		post_abslayout.addView(download_Button_cancel,lp); 
		download_Button_cancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				close_download_win();
			}
		});
	    // Reset only here, after the link handler set it to 1 to stop any earlier download, so the
	    // new worker does not stop at once.
	    download_stop=0;
		//Starting the download thread
	    new Thread(new Runnable(){

        	public void run(){
                downloading();
            }
        }).start();	
	}
	
	/**
	 * Probes the URL with a GET carrying the WebView's cookies for it, so the download shares the
	 * page session, and uses the Content-Length to decide whether startDownload runs.
	 */
	public void downloading(){
		try{
			CookieManager cookieManager = CookieManager.getInstance(); 
			String cookie = cookieManager.getCookie(download_url);
			
			URL url = new URL(download_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Cookie", cookie);
			conn.connect();
			if (conn.getResponseCode() == 200) {					
				fileSize = conn.getContentLength();
				
				// An unknown length arrives as -1, so those files also end here with a message.
				if (fileSize <= 0) {
					Message m = Message.obtain();
	        		m.obj = "close_download_win:文件大小为0终止下载，请重试!";                
	                mHandler.sendMessage(m);
				}else{
					startDownload();
				}                                                            										
			}
		}catch(Exception e){			
			// Any exception, including those thrown from startDownload, ends the download with a
			// retry toast.
			Message m = Message.obtain();
    		m.obj = "close_download_win:下载文件错误，请重试!";                
            mHandler.sendMessage(m);
		}
	}
	//true when the url's host is the site's domain or one under it
	public static boolean on_site(Context context,String url){
		// Accepts the exact domain or any subdomain, not a host that merely ends with the same
		// letters: with site s, host a.s passes but as fails. A URL without a host returns false.
		String host=Uri.parse(url).getHost();
		String site=context.getResources().getString(R.string.site_domain);
		return host!=null && (host.equals(site) || host.endsWith("."+site));
	}
	/**
	 * Fingerprints download URLs for the resume log; returns an empty string if the MD5 digest is
	 * unavailable.
	 */
	public static String MD5(String s) {
        // 获得MD5摘要算法的 MessageDigest 对象
        MessageDigest mdInst;
        try {
            mdInst = MessageDigest.getInstance("MD5");
        }catch(Exception e) {
            e.printStackTrace();
            return "";
        }
        // each char contributes only its low 8 bits
        char[] charArray = s.toCharArray();
        byte[] btInput = new byte[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            btInput[i] = (byte) charArray[i];
        }
        byte[] md = mdInst.digest(btInput);
        // 把密文转换成十六进制的字符串形式
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md.length; i++) {
            // Each byte is masked to 0 to 255 and padded to two hex digits, so 10 becomes 0a and
            // the result is always 32 characters.
            int val = md[i] & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

	//returns 1 and records saveName in log.txt when it differs from the logged name
	public int check_file_log(String saveName,String post_url){
		// Lines of log.txt are joined without separators. A missing or unreadable log reads as
		// no_log, which cannot match an MD5 hex name, so the first download reports a change. The
		// return is 1 even when writing the new name fails.
		int return_msg=0;
		String  msg = "";
        try{
            
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(post_url+"log.txt")));
            String temp;
            while((temp = br.readLine()) != null){
                msg= msg+temp;
            }
            br.close();
        }catch (Exception e){
        	msg="no_log";
        }
        if(!msg.equals(saveName)){
        	try{            		
        		FileWriter fw = new FileWriter(post_url+"log.txt");
            	fw.write(saveName, 0, saveName.length());
            	fw.flush();
        		fw.close();        		
        	}catch(Exception e){
        		
        	}   
        	return_msg=1;
        }
        return return_msg;
	}
    /**
     * Resumes or restarts a download into one temp file per type. The log decides whether the
     * partial file belongs to this URL, its length becomes the resume offset, and a Range request
     * fetches the rest. Completion, stop and failure are all reported by message.
     */
    public void startDownload() throws Exception {    	
		long 
		currentPosition, 
		startPos, 
		endPos = 0;
		int connectTime = 5;
		int offset;
		saveName=MD5(download_url);
		savePath = Environment.getExternalStorageDirectory()+post_my_path+"/"+down_file_type+"/temp."+down_file_type;
		// 1 means the temp file was last used for a different URL, so it is recreated empty.
		int del_file=check_file_log(saveName,Environment.getExternalStorageDirectory()+post_my_path+"/"+down_file_type+"/");
		// get old download size
		File saveFile;
		try{
			saveFile = new File(savePath);
			if(!saveFile.exists()) {
				saveFile.createNewFile();
				downloadSize = 0;
			}else{
				if(del_file==1){
					downloadSize = 0;
					saveFile.delete();
					saveFile.createNewFile();
				}
				downloadSize = saveFile.length();				
			}
		}catch(Exception e){
			Message m = Message.obtain();
    		m.obj = "close_download_win:下载文件失败，请检查内存卡空间和网络后重试!";                
            mHandler.sendMessage(m);
            return;
		}
		// From here the bar counts bytes rather than percent.
		download_progressBar.setMax((int) fileSize);
		//取得起始点
		currentPosition = downloadSize;
		
		// A temp file already as long as the remote file is reported as finished without another
		// request.
		if(downloadSize>=fileSize){
			Message m = Message.obtain();
    		m.obj = "download_ok:下载完成";                
            mHandler.sendMessage(m);
			return;
		}
		startPos = currentPosition;
		endPos = fileSize - 1;
		// 开始下载
		RandomAccessFile tmpFile = null;
		InputStream inStream=null;
		try {
			URL url = new URL(download_url);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			
			http.setConnectTimeout(connectTime * 1000);
			http.setRequestMethod("GET");
			http.setRequestProperty("Charset", "UTF-8");
			// Asks for the bytes from the resume offset to the last byte. A 512000-byte file
			// stopped after 300 KB asks for bytes=307200-511999.
			http.setRequestProperty("Range", "bytes=" + startPos + "-"+ endPos);
			http.setRequestProperty("User-Agent","BELRINIA:"+uniqueId);
			http.setRequestProperty("Connection","Keep-Alive");
			inStream =http.getInputStream();						
			// A 200 instead of a partial reply means the whole body is coming, so writing restarts
			// at offset 0 over the old bytes.
			if(http.getResponseCode()==200){//the server sent the whole file, not the range
				startPos=0;
				downloadSize=0;
			}
			byte[] buffer = new byte[1024*8];
			// Mode rwd sends each write of file content synchronously to the storage device.
			tmpFile = new RandomAccessFile(saveFile, "rwd");
			//位移
			tmpFile.seek(startPos);
			while((offset = inStream.read(buffer, 0, buffer.length)) != -1) {
				// The stop flag is checked once per 8 KB chunk; stopping leaves the partial file
				// for a later resume with the same URL.
				if(download_stop != 1){
					tmpFile.write(buffer, 0, offset);
					downloadSize = downloadSize + offset;
					Message m = Message.obtain();
		    		m.obj = "startdownload:下载进度"+String.valueOf(downloadSize)+"/"+String.valueOf(fileSize);                
	                mHandler.sendMessage(m);
				}else{
					Message m = Message.obtain();
		    		m.obj = "stop_download:终止下载";                
		            mHandler.sendMessage(m);
					break;
				}
			}
			// Success is reported only when the byte count covers the whole file; a stopped
			// download sends only the stop message.
			if(fileSize <= downloadSize){
				Message m = Message.obtain();
	    		m.obj = "download_ok:下载完成";                
	            mHandler.sendMessage(m);
			}
		} catch(Exception e) {			
			Message m = Message.obtain();
    		m.obj = "close_download_win:下载文件错误，请重试!";                
            mHandler.sendMessage(m);
		} finally {
			if (tmpFile != null){
			    tmpFile.close();
			}
			if (inStream != null){
				inStream.close();
			}
		}	
	}
    
    
	/**
	 * Tears down the download panel and drops its references so the next download_win builds a new
	 * one. It also stops the download loop and releases the player, swallowing exceptions so every
	 * completion path can call it.
	 */
	private void close_download_win(){
		try{			
		    if(post_abslayout!=null){
			    post_abslayout.removeAllViews();
			    post_abslayout.setVisibility(View.INVISIBLE);
		    	post_abslayout=null;
		    }
		    if(download_Button_cancel!=null){
		    	download_Button_cancel=null;
		    }
		    if(download_progressBar!=null){
		    	download_progressBar=null;
		   	}
		    download_stop=1;   
		    if(mp!=null){
		    	mp.release();
		    }	    
		}catch(Exception e){
			
		}			   
	}	    
	
	/**
	 * Routes every link the page opens; every branch returns true, so the WebView never loads a
	 * URL on its own.
	 */
	private class WebViewClientDemo extends WebViewClient {
		@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Markers are found anywhere in the URL, not only as a scheme, and are checked in the
			// order mp3, apk, tel.
			if(url.indexOf("mp3:")> -1){
				
				// Stops any download in progress and the current sound before download_url and
				// down_file_type are replaced.
				download_stop=1;
				if(mp!=null){
					mp.release();
				}			
				download_url=url.replace("mp3:", "");
				down_file_type="mp3";
				download_win();
			}
			else if(url.indexOf("apk:")> -1){
				// APK downloads are accepted only from the site domain or its subdomains; any
				// other apk link is swallowed without loading anything.
				if(!on_site(main_Activity,url.replace("apk:", ""))) return true;
				download_stop=1;
				if(mp!=null){
					mp.release();
				}
				download_url=url.replace("apk:", "");
				down_file_type="apk";
				download_win();
			}
			else if(url.indexOf("tel:")> -1){												
				Uri uri = Uri.parse(url);  
				Intent it = new Intent(Intent.ACTION_DIAL, uri);  
				startActivity(it);
			}
			else{
				// Adds screen width and density unless already present. page?id=3 becomes
				// page?id=3&d_width=480&dpi=1.5,240, and page becomes
				// page?d_width=480&dpi=1.5,240.
				if(url.indexOf("?")>-1){
					if(url.indexOf("d_width=")==-1){
						url+="&d_width="+d_width;
					}
					if(url.indexOf("dpi=")==-1){
						url+="&dpi="+density+","+densityDpi;
					}				
				}else{
					url+="?d_width="+d_width+"&dpi="+density+","+densityDpi;
				}
				//news_activity:
				if(url.indexOf("news_activity:")> -1){
					Intent webview_intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("key_url",url.replace("news_activity:", ""));
					webview_intent.setClass(view.getContext(), img_activity.class);  
					webview_intent.putExtras(bundle);
					startActivity(webview_intent);
				}else{
					view.loadUrl(url);
				}				
			}
			return true;              		
        }
		
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
			// Hides the loading overlay here too, since an error can arrive before progress
			// reaches 20.
			progressBar.setVisibility(View.INVISIBLE);
            progressBar.setProgress(100);
			String error_html="";
			error_html+="<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			error_html+="<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"DTD/xhtml1-strict.dtd\">";
			error_html+="<html xmlns=\"http://www.w3.org/1999/xhtml\">";
			error_html+="<head>";
			error_html+="<title>错误提示</title>";
			error_html+="<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
			error_html+="<meta http-equiv=\"cache-control\" content=\"no-cache\"/>";
			error_html+="<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>";
			error_html+="<style>";
			error_html+="div,p,body{padding:0;margin:0;}body{background:#c3f0ff;}";
			error_html+="a {color:#2c2c2c;text-decoration:none;font-family:Arial,Helvetica,sans-serif;font-size:medium;font-weight:normal;}";
			error_html+="a:hover, a:active, a:focus {color: #2c2c2c;text-decoration:none;font-weight:normal;}";
			error_html+=".div_head{float:left;width:100%;text-align:center;line-height:2;font-weight:bold;color:#ffffff;background:#6ab4e3;padding:5px 0;font-size:large;}";
			error_html+=".btn_l{";
			error_html+="width:28px;";
			error_html+="height:41px;";
			error_html+="background-image:url('btn_l.png');";
			error_html+="float:left;";
			error_html+="}";
			
			error_html+=".btn_r{";
			error_html+="width:28px;";
			error_html+="height:41px;";
			error_html+="background-image:url('btn_r.png');";
			error_html+="float:left;";
			error_html+="}";
			
			error_html+=".btn_m{";
			error_html+="height:41px;";
			error_html+="background-image:url('btn_m.png');";
			error_html+="float:left;";
			error_html+="line-height:41px;";
			error_html+="font-weight:bold;";
			error_html+="width:180px;";
			error_html+="text-align:center;";
			error_html+="}";
			
			error_html+="</style>";
			error_html+="</head>";
			error_html+="<body>";
			int padding_top=0;
			int error_btn_height=41;
			// Centres the 41 px retry button in the web area, then converts to CSS pixels. With
			// web_height 373, webview_top 15 and density 1.5, the button is 61 px, the padding is
			// (373 - 30 - 61) / 2 = 141, and 141 / 1.5 = 94.
			error_btn_height=(int)(error_btn_height*density);
			try{					
				if(web_height>error_btn_height){
					padding_top=(web_height-(webview_top*2)-error_btn_height)/2;
				}	
				if(density>0){
					padding_top=(int)(padding_top/density);
				}
			}catch(Exception e){
				padding_top=20;
			}
			//escape the url before putting it into the href attribute
			String safe_url=failingUrl==null?"null":failingUrl.replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;");
			error_html+="<a href=\""+safe_url+"\"><div style=\"float:left;width:100%;padding-top:"+padding_top+"px;\">";						
			error_html+="<div style=\"margin:auto;width:240px;overflow:hidden;\"><div class=\"btn_l\">&nbsp;</div><div class=\"btn_m\">加载失败，请点击重试！</div><div class=\"btn_r\"></div></div>";								
			error_html+="</div></a>";
			error_html+="</body></html>";
			// The asset-folder base URL lets the stylesheet's btn_l.png, btn_m.png and btn_r.png
			// load from the app's assets.
			view.loadDataWithBaseURL("file:///android_asset/",error_html, "text/html", "utf-8", "");
        }
    }
    private class WebChromeClientDemo extends WebChromeClient {
		@Override
        public void onProgressChanged(WebView view, int newProgress) {
			// Shows the WebView and hides the loading overlay once a page reaches 20 percent;
			// lower values change nothing.
			if(newProgress>=20){
				view.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				progressBar.setProgress(0);
			}			
        }
    }
    
    /**
     * Draws a frame around the web area from eight drawables: four fixed 21 by 20 px corners plus
     * edges stretched between them.
     */
    public class myWebView_bg extends ImageView {
        public myWebView_bg(Context context) {
        	super(context);
        }
        @Override
        protected void onDraw(Canvas canvas) {
        	super.onDraw(canvas);
        	int canvas_width=0,canvas_height=0;
        	canvas_width=getWidth();
        	canvas_height=getHeight();
        	
        	Resources r = getContext().getResources();
			Drawable drawable = r.getDrawable(R.drawable.webview_top_left);
			// On a 458 by 373 view, the top edge spans x 21 to 437 and the side edges span y 20 to
			// 353.
			drawable.setBounds(0, 0, 21,20);
			drawable.draw(canvas);
			drawable = r.getDrawable(R.drawable.webview_top_right);
			drawable.setBounds(canvas_width-21, 0, canvas_width,20);
			drawable.draw(canvas);
			
			drawable = r.getDrawable(R.drawable.webview_bottom_right);
			drawable.setBounds(canvas_width-21, canvas_height-20, canvas_width,canvas_height);
			drawable.draw(canvas);
			
			drawable = r.getDrawable(R.drawable.webview_bottom_left);
			drawable.setBounds(0,canvas_height-20,21, canvas_height);
			drawable.draw(canvas);
			
			drawable = r.getDrawable(R.drawable.webview_left);
			drawable.setBounds(0, 20, 21, canvas_height-20);
			drawable.draw(canvas);
			
			drawable = r.getDrawable(R.drawable.webview_right);
			drawable.setBounds(canvas_width-21, 20,canvas_width, canvas_height-20);
			drawable.draw(canvas);
			
			drawable = r.getDrawable(R.drawable.webview_top);
			drawable.setBounds(21, 0,canvas_width-21, 20);
			drawable.draw(canvas);

			drawable = r.getDrawable(R.drawable.webview_bottom);			
			drawable.setBounds(21, canvas_height-20, canvas_width-21, canvas_height);									
			drawable.draw(canvas);
        }
	}
}
