/*
 * Shows either a built-in about page or a web page passed in by another screen, in a WebView above
 * a bottom bar that holds a back button. onCreate installs an absolute layout and posts init to
 * run later on the UI thread. init measures the visible window and screen density, picks sizes for
 * the density bucket, and either loads the URL from the "key_url" extra or renders an HTML string
 * built in code. WebViewClientDemo handles link clicks. It sends tel links to the dialer, opens
 * news_activity: links in a new instance of this activity, and reloads any other link in place
 * with the screen width and density added to its query. A failed load swaps the content for a
 * local error page that links back to the failing URL.
 */
package com.belrinia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class about_activity extends Activity {
	    private AbsoluteLayout abslayout;
	    private AbsoluteLayout.LayoutParams lp;
	    /**
	     * Holds this activity so the back button's anonymous listener can finish it.
	     */
	    private  Activity main_Activity;
	    private WebView mWebView1;
	    private WebSettings ws=null;
	    private int d_width=0;
	    private int d_height=0;
	    /**
	     * Set per density bucket in init; each bucket assigns 36 or 54.
	     */
	    private int btn_width_height=0;//计算按钮的宽|高
	    private ProgressBar  mProgressBar;
	    /**
	     * Density bucket letter chosen in init: "l", "m" or "h".
	     */
	    private String str_drawable="m";
	    private float density;
	    private int densityDpi;
	    float f_TextSize = 13.5f;//文本的大小
	    //顶部菜单
	    private ImageView top_menu_ImageView;
	    //页面显示菜单
	    private int pages_ImageView_height=36;
	    private int pages_btn_width=30;
 	    private int pages_btn_height=26;
 	    private ImageView pages_ImageView;
	    private ImageView pages_return;
	    private ImageView pages_pre;
	    private ImageView pages_next;
	    private ImageView pages_Refresh;
	    private TextView[]  top_menu_TextView;
	    private int top_menu_height=0;
       
	    private TextView pages_info;
	    private String[] sub_Array_btn;
 	    private String[] Array_btn;
   
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Stored so that listeners created in init can close the activity.
	        this.main_Activity=this;//定义activity，后面关闭是调用
	        abslayout=new AbsoluteLayout(this);
	        abslayout.setBackgroundResource(R.drawable.white);
	        abslayout.layout(-1, -1,0,0); 
	        setContentView(abslayout);
	        
	        // Posting delays init until after setContentView has been handled, so the decor view
	        // is in place before its visible frame is measured.
	        abslayout.post(new Runnable(){
		          public void run(){
	             	  init();
		         }
	         });

	    }
	    public void init(){
	      //获取屏幕的宽和屏幕的高度 
	        Rect frame = new Rect();   
	        // The visible frame leaves out system bars, so d_width and d_height are the area the
	        // views actually get.
	        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);   
	        d_width = frame.width(); 
	        d_height = frame.height();    
	        
	        
	        //判断分辨率
	        DisplayMetrics metric = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metric);
	         density = metric.density;  //屏幕密度（0.75 / 1.0 / 1.5）
	          densityDpi = metric.densityDpi;  //屏幕密度DPI（120 / 160 / 240）

	        // The three ranges below 160, 160–239 and 240 and up cover every dpi, so exactly one
	        // branch runs.
	        if(this.densityDpi<160){//低密度
	        	this.btn_width_height=36;//设置主菜单的图片宽度
	        	this.f_TextSize = 15.5f;//文本的大小
		        this.str_drawable="l";
		        this.pages_ImageView_height=36;//页面显示菜单的高度
				this.pages_btn_width=30;    //页面显示菜单按钮的宽度
	 		    this.pages_btn_height=26;   //页面显示菜单按钮的高度
	 		    // Integer math: 36 - (int)7.2 - 3 = 36 - 7 - 3 = 26.
	 		    this.top_menu_height=btn_width_height-(int) (btn_width_height*0.2)-3;
	        }
	        if(this.densityDpi>=160&&this.densityDpi<240){  //中密度
	        	this.btn_width_height=36;
	        	this.f_TextSize = 16.5f;
	        	this.str_drawable="m";
	        	this.pages_ImageView_height=36;//页面显示菜单的高度
				this.pages_btn_width=30;    //页面显示菜单按钮的宽度
	 		    this.pages_btn_height=26;   //页面显示菜单按钮的高度
	 		    this.top_menu_height=btn_width_height-(int) (btn_width_height*0.2)-3;
	        }
	        if(this.densityDpi>=240){  //高密度
	        	this.btn_width_height=54;//设置主菜单的图片宽度
	        	this.f_TextSize = 16.5f;//文本的大小
	        	this.str_drawable="h";
	 	        this.pages_ImageView_height=54;//页面显示菜单的高度
				this.pages_btn_width=45;    //页面显示菜单按钮的宽度
	 		    this.pages_btn_height=39;   //页面显示菜单按钮的高度
	 		   // Integer math: 54 - (int)10.8 - 4 = 54 - 10 - 4 = 40.
	 		   this.top_menu_height=btn_width_height-(int) (btn_width_height*0.2)-4;
	        }
 	       
 	        //获取Bundle的信息    
 	        Bundle bundle = this.getIntent().getExtras();   
 	        
 	       
 	        
 	       mWebView1 = new WebView(this);
 	      mWebView1.setKeepScreenOn(true);//保持屏幕亮着
 	      // Fixed view id; nothing in this class looks the view up by it.
 	      mWebView1.setId(2);
 	      mWebView1.requestFocus();
 	      // The page is built by string concatenation and is only used when no URL is passed in.
 	      String about_html="";
 	      about_html=about_html+"<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
 	      about_html=about_html+"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"DTD/xhtml1-strict.dtd\">";
 	      about_html=about_html+"<html xmlns=\"http://www.w3.org/1999/xhtml\">";
 	      about_html=about_html+"<head>";
 	      about_html=about_html+"<title>掌中潮州</title>";
 	      about_html=about_html+"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>";
 	      about_html=about_html+"<meta http-equiv=\"cache-control\" content=\"no-cache\"/>";//Html页面上设置不缓存
 	     about_html=about_html+"<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>";
 	      about_html=about_html+"<style>";
 	      about_html=about_html+"html, body, p,form, img,ul,li {margin: 0px;padding: 0px;border: 0;list-style:none;font-family:Arial,Helvetica,sans-serif;font-size:medium}";
 	      about_html=about_html+"body{background:#f6f8f9;}";
 	      about_html=about_html+"</style>";
 	      about_html=about_html+"</head>";
 	      about_html=about_html+"<body>";
 	      about_html=about_html+"<div style='background:#4ca9ed;line-height:2;padding-left:5px;color:#ffffff;'>关于掌中潮州</div>";
 	      about_html=about_html+"<div style='float:left;width:100%;text-algin:center;color:#30373d;clear:both;padding:10px 0;border-bottom:#cccccc solid 1px;'>";
 	      about_html=about_html+"<div style='float:left;padding-left:20px;'>";
 	      // Resolves against the asset base URL given to loadDataWithBaseURL, so the icon comes
 	      // from the app's assets.
 	      about_html=about_html+"<p style='float:left;width:72px;height:72px;'><img src='file:///android_asset/icon.png'/></p>";
 	      about_html=about_html+"</div>";  
 	      about_html=about_html+"<div style='float:left;padding-top:3px;padding-left:15px;'>";
 	      about_html=about_html+"<p style='float:left;clear:both;line-height:1.5;'>正式版</p>";
 	      // Name and version come from string resources, so the page follows the app's build
 	      // values.
 	      about_html=about_html+"<p style='float:left;clear:both;line-height:1.5;'>"+this.getResources().getString(R.string.app_name)+"&nbsp;V"+this.getResources().getString(R.string.version)+"</p>"; 
 	      about_html=about_html+"<p style='float:left;clear:both;line-height:1.25;'>版权:示例网(www.sample-site.example)</p>"; 
 	      about_html=about_html+"</div>"; 
 	      about_html=about_html+"</div>"; 
 	    about_html=about_html+"<div style='clear:both;line-height:1.8;padding-left:15px;padding-top:10px;float:left;'>";
 	      about_html=about_html+"<p>网站地址:http://www.sample-site.example</p>"; 
 	      about_html=about_html+"<p>下载地址:http://soft.sample-site.example</p>";  
 	      about_html=about_html+"<p>3G版地址:http://3g.sample-site.example</p>";   
 	      about_html=about_html+"<p>WAP版地址:http://wap.sample-site.example</p>";    
 	      about_html=about_html+"</div>";    
 	      about_html=about_html+"</body>";
 	      about_html=about_html+"</html>"; 
 	        
 	     // A "key_url" extra is set when WebViewClientDemo opens a news_activity: link; if it is
 	     // absent, the local about page is shown.
 	     if(bundle!=null && bundle.getString("key_url")!=null){//a news_activity: link's page
 	     	mWebView1.loadUrl(bundle.getString("key_url"));
 	     }else{
 	     	// An asset base URL lets relative and file asset references in the HTML resolve; the
 	     	// history URL is empty.
 	     	mWebView1.loadDataWithBaseURL("file:///android_asset/",about_html, "text/html", "utf-8", "");
 	     }
 	       ws = mWebView1.getSettings();
 	        ws.setBuiltInZoomControls(true);//启用缩放控件 
 	        
 	   
 	       ws.setAllowFileAccess(true);//启用或禁止WebView访问文件数据
 	        ws.setJavaScriptEnabled(true);//启用支持WebView中的javascript 
 	        mWebView1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		    
 	        // Without this client, link clicks would leave the WebView instead of being routed by
 	        // shouldOverrideUrlLoading.
 	        mWebView1.setWebViewClient(new WebViewClientDemo());
 	        mWebView1.setWebChromeClient(new WebChromeClientDemo());

   
   
   
   
    	// The WebView fills the width and all of the height except the bar strip at the bottom.
    	this.lp=new AbsoluteLayout.LayoutParams(this.d_width, this.d_height-this.pages_ImageView_height, 0,0);
    	abslayout.addView(mWebView1, lp);
 
    	//创建排版菜单
    	pages_ImageView=new ImageView(this);
 		pages_ImageView.setBackgroundResource(R.drawable.menubg);
		// The bar background sits at y = d_height - bar height, directly below the WebView.
		this.lp=new AbsoluteLayout.LayoutParams(this.d_width,this.pages_ImageView_height, 0,this.d_height-this.pages_ImageView_height);
		pages_ImageView.setVisibility(View.VISIBLE);//设置为显示
		abslayout.addView(pages_ImageView, lp);//将imageview加入到layout中
		
 		//获取菜单的间距 
		int pages_info_width = (int) ((d_width - (this.pages_btn_width*4)) * 0.7);
		// The leftover width is split six ways. Continuing the example: (480 - 252 - 120) / 6 =
		// 18.
		int pages_btn_padding= (d_width - pages_info_width- (this.pages_btn_width*4))/6;
	   
	 	  
		 
		 pages_return=new ImageView(this);
		 pages_return.setBackgroundResource(R.drawable.back);
		 // The back button sits one padding in from the left, with its bottom 5 px above the
		 // screen bottom.
		 lp=new AbsoluteLayout.LayoutParams(this.pages_btn_width, this.pages_btn_height, pages_btn_padding,this.d_height-this.pages_btn_height-5);
         abslayout.addView(pages_return, lp);//将imageview加入到layout中
         
         pages_return.setOnClickListener(new View.OnClickListener(){
        	 public void onClick(View v){
        		main_Activity.finish();//结束当前activity
	          }
         });
  
		 
    }
    
   
	// Set web view client
	private class WebViewClientDemo extends WebViewClient {
		/**
		 * 点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			/**
			 * tel:链接点击，打开拨号
			 */
			if(url.indexOf("tel:")>-1){
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
    			startActivity(intent); 
			}else{
				/**
    			 * Transfer Param 添加传参
    			 */
    			String page_url;
    			if(url.indexOf("?")>-1){
    				page_url = url+"&d_width="+d_width+"&dpi="+density+","+densityDpi;
    			}else{
    				page_url = url+"?d_width="+d_width+"&dpi="+density+","+densityDpi;
    			}
				
				// The parameters are added before the marker is stripped, so the new activity
				// loads the URL with width and density already attached.
				if(page_url.indexOf("news_activity:")>-1){
			    	Intent webview_intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("key_url", page_url.replace("news_activity:", ""));
					webview_intent.setClass(view.getContext(), about_activity.class);
					webview_intent.putExtras(bundle);
					startActivity(webview_intent);
			    }else{
			    	view.loadUrl(page_url);
			    }
			}
			// Returning true in every branch stops the WebView from also loading the raw URL
			// itself.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The progress bar is optional, so it is only reset when one exists.
			if(mProgressBar!=null){
				mProgressBar.setVisibility(View.INVISIBLE);//不显示进度条
				mProgressBar.setProgress(100);
			}
			String error_html="";
			   error_html=error_html+"<p>打开页面出错</p>";
			   error_html=error_html+"<p style='background:#103442;line-height:2;padding-left:5px;color:#ffffff;'>可能原因</p>";
				error_html=error_html+"<p>1.网络配置不正确</p>";
				error_html=error_html+"<p>2.此网站太忙或不可用</p>";
				error_html=error_html+"<p style='background:#103442;line-height:2;padding-left:5px;color:#ffffff;'>您可以尝试</p>";
				// String.valueOf turns a null URL into "null", and htmlEncode escapes quotes and
				// angle brackets so the URL stays inside the href attribute.
				error_html=error_html+"<p><a href='"+TextUtils.htmlEncode(String.valueOf(failingUrl))+"'>刷新</a></p>";
				// Replaces whatever was showing, so the refresh link is the way back to the failed
				// page.
				view.loadDataWithBaseURL("file:///android_asset/",error_html, "text/html", "utf-8", "");//更好显示中文
		}
		
	}
	 private class WebChromeClientDemo extends WebChromeClient {
		    //重写onProgressChanged方法来处理网页加载进度的变化
		    public void onProgressChanged(WebView view, int newProgress) {
		    }
		}


	  
}
