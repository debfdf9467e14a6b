/*
 * Shows a web page in a full-screen WebView, framed by an optional tab strip on top and a pager
 * bar at the bottom, all placed at absolute pixel positions. onCreate posts init, which reads the
 * screen size and density, picks sizes for one of three density bands, builds the WebView and bar
 * views, and loads the URL passed in the key_url extra. Page script calls js_top_menu and
 * js_pages_menu through the jsmethods bridge. Each wraps its text in a tagged Message for
 * MessageHandler, which rebuilds the tabs or wires the previous and next buttons on the main
 * thread. WebViewClientDemo routes every link click, and both web clients dismiss the shared
 * progressDialog that init and the refresh button open.
 */
package com.belrinia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class img_activity extends Activity {
	
	private Activity main_Activity;
	private ProgressBar mProgressBar;
	private WebView mWebView1; 	
	private WebSettings ws = null;  
	
	/**
	 * Visible window width and height in pixels, set once in init. Every view position and the
	 * width appended to loaded URLs derive from them.
	 */
	private int d_width = 0;	
	private int d_height = 0;
	
	/**
	 * Both values are appended to on-site URLs as dpi=density,densityDpi, for example dpi=1.5,240.
	 */
	private float density;
	private int densityDpi;
	
	//列表
	private TextView pages_info;    //当前信息
	private ImageView pages_ImageView;//下面的背景  图片
	private ImageView pages_return; //返回btn
	private ImageView pages_pre;    //上一页
	private ImageView pages_Refresh; //刷新
	private ImageView pages_next;   //下一页
	/**
	 * These defaults match the medium band; init overwrites all three for the chosen density band
	 * before any view is placed.
	 */
	private int pages_ImageView_height = 36;
	private int pages_btn_width = 30;
	private int pages_btn_height = 26;
	

	/**
	 * Shared by init, the refresh button and both web clients. The clients call dismiss on it, so
	 * they rely on init having assigned it first.
	 */
	private ProgressDialog progressDialog = null;
	

	/**
	 * Created in init on the main looper, so messages from the script bridge are handled on the UI
	 * thread.
	 */
	private MessageHandler mHandler;
	 
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    main_Activity = this;
	    abslayout = new AbsoluteLayout(this);
	    abslayout.setBackgroundResource(R.drawable.white);
		abslayout.layout(-1, -1, 0, 0);
		setContentView(abslayout);
		// init runs from a posted Runnable rather than directly, so the content view is attached
		// and the visible display frame read in init has a real size.
		abslayout.post(new Runnable() 
		{
		       public void run() 
		       {
		    	  init();
		       }    
		 });    
	  }
	  
	  private AbsoluteLayout.LayoutParams lp ;
	  private AbsoluteLayout abslayout;
	  
	  private ImageView top_menu_ImageView;//top_menu 
	  /**
	   * Holds one slot per comma-separated item of the last top_menu message. Slots stay null for
	   * items without :::, and the whole array is null when no tabs are shown.
	   */
	  private TextView[] top_menu_TextView;//top_menu_btn 
	  private int btn_width_height = 0;
	  private String[] Array_btn;
	  private String[] sub_Array_btn;
	  private String str_drawable = "m"; 
	  
	  float f_TextSize = 13.5f;
	  /**
	   * Tab height. In the low and medium bands it is 36 - (int)7.2 - 3 = 26; in the high band it
	   * is 54 - (int)10.8 - 4 = 40.
	   */
	  private int top_menu_height = 0;
	  
	  public void init(){
		  // The dialog stays up until the page reaches full progress or a load error occurs.
		  progressDialog = ProgressDialog.show(this, "请稍等...", "获取数据中...", true);//显示进度条
		  
		  // init runs on the main thread, so this is the main looper.
		  Looper looper = Looper.myLooper();
	      mHandler = new MessageHandler(looper);
	      
		  //以下代码获得手机屏幕的可见区域大小
		  Rect frame = new Rect(); 
		  this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
		  d_width = frame.width();//显示宽度 
		  d_height = frame.height();  
		  
		  //以下代码获得系统的dpi
		  DisplayMetrics metric = new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(metric);
		  density = metric.density;// 屏幕密度比率(0.75 / 1.0 / 1.5)
		  densityDpi = metric.densityDpi; //(120 / 160 / 240)
		  
		  
		  //按分辨率确定pages
		  if(densityDpi < 160){
				btn_width_height = 36;
				f_TextSize = 15.5f;
				str_drawable = "l"; 
				pages_ImageView_height = 36;
				pages_btn_width = 30;
				pages_btn_height = 26;
				top_menu_height = btn_width_height - (int)(btn_width_height*0.2) - 3;
			}
		  if(densityDpi >= 160 && densityDpi < 240){
				btn_width_height = 36;
				f_TextSize = 16.5f;
				str_drawable = "m";
				pages_ImageView_height = 36;
				pages_btn_width = 30;
				pages_btn_height = 26;
				top_menu_height = btn_width_height - (int)(btn_width_height*0.2) - 3;
			}	
		  if(densityDpi >= 240){
				btn_width_height = 54;
				f_TextSize = 16.5f;
				str_drawable = "h"; 
				pages_ImageView_height = 54;
				pages_btn_width = 45;
				pages_btn_height = 39;
				top_menu_height = btn_width_height - (int)(btn_width_height*0.2) - 4;
			}	
		  
		 
		  //获取启动时打开的页面url
		  Bundle bundle = this.getIntent().getExtras();  
	      mWebView1 = new WebView(this);
	    	  
	      mWebView1.setKeepScreenOn(true);       
	      mWebView1.setId(2); 
	      // 获得焦点
		  mWebView1.requestFocus();		    
		  // The key_url extra is also how the news_activity: branch in WebViewClientDemo opens
		  // nested pages in a new instance of this activity.
		  mWebView1.loadUrl(bundle.getString("key_url"));         
		  		    
		  ws = mWebView1.getSettings();  
		  ws.setBuiltInZoomControls(true);  //设置显示缩放按钮
		  ws.setAllowFileAccess(false); //the pages are the site's: no file access
		  ws.setJavaScriptEnabled(true);//设置支持javascript可服务器交互  
		  mWebView1.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	      
		  // Exposes js_top_menu and js_pages_menu to page script under the name jsmethods; only
		  // methods marked @JavascriptInterface are reachable from script.
		  mWebView1.addJavascriptInterface(this, "jsmethods");
		  //处理jsi
	      
		  mWebView1.setWebViewClient(new WebViewClientDemo()); //解决页面中点击网站的新闻在本机中打开，而不是打开浏览器或其他程序
		  mWebView1.setWebChromeClient(new WebChromeClientDemo()); //处理页面加载进度         
		  
		 
	      
	      // The web view fills the space between the tab strip and the pager bar. For example, on
	      // an 800 px tall frame with 36 px bars it is 728 px tall at y = 36.
	      lp = new AbsoluteLayout.LayoutParams(d_width, d_height-btn_width_height-pages_ImageView_height, 0, btn_width_height);
	      
	      
	      abslayout.addView(mWebView1, lp); 
	      
	      /* 创建ImageView控件 */
	      top_menu_ImageView = new ImageView(this);
	      /* 加入背景图 */ 
	      top_menu_ImageView.setBackgroundResource(R.drawable.news_top_menu_bg);
	      
	      /* 设置参数 */
	      lp = new AbsoluteLayout.LayoutParams(d_width, btn_width_height, 0, 0);
	      // The tab background starts hidden and only appears once a top_menu message with tabs
	      // arrives.
	      top_menu_ImageView.setVisibility(ImageView.INVISIBLE);
	      abslayout.addView(top_menu_ImageView, lp);
	      
	      /* 创建pages控件 */
	      pages_ImageView = new ImageView(this);  
	      /* 加入背景图 */ 
	      pages_ImageView.setBackgroundResource(R.drawable.menubg);
 
	      /* 设置参数 */ 
	      lp = new AbsoluteLayout.LayoutParams(d_width, pages_ImageView_height, 0, d_height-pages_ImageView_height);
	      pages_ImageView.setVisibility(ImageView.VISIBLE); 
	      abslayout.addView(pages_ImageView, lp);
	      
	      //设置4个按钮的位置
	      int pages_info_width = (int) ((d_width-pages_btn_width*4)*0.7);  //textview 宽度
	      
	      int pages_btn_padding = (d_width-pages_info_width-pages_btn_width*4)/6; 
	      
	      pages_return = new ImageView(this);
	      pages_return.setBackgroundResource(R.drawable.back);
	      
	      
	      // In the 480 px example the x positions are 18 (back), 66 (previous), 114 (caption), 384
	      // (next) and 432 (refresh), each placed 5 px above the bottom edge.
	      lp = new AbsoluteLayout.LayoutParams(pages_btn_width, pages_btn_height, 1*pages_btn_padding, d_height-pages_btn_height-5);
	      abslayout.addView(pages_return, lp); 
	      pages_return.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					main_Activity.finish();

				}

	      });
	      
	      pages_pre = new ImageView(this);
	      pages_pre.setBackgroundResource(R.drawable.notepageprev);
	      
	      lp = new AbsoluteLayout.LayoutParams(pages_btn_width, pages_btn_height, pages_btn_width + 2*pages_btn_padding, d_height-pages_btn_height-5);
	      // Previous, caption and next stay hidden until a pages_menu message with three parts
	      // makes them visible.
	      pages_pre.setVisibility(ImageView.INVISIBLE);  			
	      abslayout.addView(pages_pre, lp);
	      
	      
	      pages_info = new TextView(this);
	      lp = new AbsoluteLayout.LayoutParams(pages_info_width, pages_btn_height, 3*pages_btn_padding + 2*pages_btn_width, d_height-pages_btn_height-5);
	      pages_info.setTextSize(f_TextSize);
	      pages_info.setGravity(Gravity.CENTER);
	      pages_info.setTextColor(Color.rgb(255, 255, 255));
	      pages_info.setVisibility(ImageView.INVISIBLE);
	      abslayout.addView(pages_info, lp);      
	      
	      
	      pages_next = new ImageView(this);
	      pages_next.setBackgroundResource(R.drawable.notepagenext);
	      
	      lp = new AbsoluteLayout.LayoutParams(pages_btn_width, pages_btn_height, 4*pages_btn_padding + 2*pages_btn_width + pages_info_width, d_height-pages_btn_height-5);
	      pages_next.setVisibility(ImageView.INVISIBLE);
	      abslayout.addView(pages_next, lp);
	      
	      pages_Refresh = new ImageView(this);
	      pages_Refresh.setBackgroundResource(R.drawable.pagerefresh);
	      
	      lp = new AbsoluteLayout.LayoutParams(pages_btn_width, pages_btn_height, 5*pages_btn_padding + 3*pages_btn_width + pages_info_width, d_height-pages_btn_height-5);
	      abslayout.addView(pages_Refresh, lp);
	      
	      //对刷新库加监听事件
	      pages_Refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reassigns the shared dialog; onProgressChanged dismisses it when the reload
					// finishes.
					progressDialog = ProgressDialog.show(main_Activity, "请稍等...", "获取数据中...", true);//显示进度条
					mWebView1.reload();

				}

	      });
	  }
	  
	  /************** js **********************/
	  //top_menu_url,btn_text,1::news_list.php?c_id=6,汉语言文字:::news_list.php?c_id=11,图书电子:::news_list.php?c_id=10
	  @JavascriptInterface
	  public void js_top_menu(String params){ 
		  // Page script calls this on a bridge thread, not the UI thread, so the text is handed to
		  // mHandler instead of touching views here. The top_menu: prefix tells handleMessage
		  // which branch to take.
		  Message message = Message.obtain();
          message.obj = "top_menu:" + params; 
          mHandler.sendMessage(message);            
	  }
	  
	  @JavascriptInterface
	  public void js_pages_menu(String params){
		  // Same hand-off as js_top_menu, tagged pages_menu: instead.
		  Message message = Message.obtain();
          message.obj = "pages_menu:" + params; 
          mHandler.sendMessage(message);		  
	  }
	  
	  /*************************************************************************/

	  class MessageHandler extends Handler {
          
          public MessageHandler(Looper looper) {           
              super(looper);           
          }
          
                     
          public void handleMessage(Message msg) {
              // Every message sent to this handler carries a String tagged by one of the two
              // bridge methods.
              String str_msg = (String)msg.obj;
              
              // Only the text before the first colon is compared, so colons inside the parameters
              // do not affect routing.
              if(str_msg.split(":")[0].equals("top_menu")){
            	  // replace removes every occurrence of top_menu:, not just the leading one.
            	  str_msg = str_msg.replace("top_menu:", "");
            	  
            	  // The literal text null from script hides the strip, stretches the web view up
            	  // to the top and removes all tab views.
            	  if(str_msg.equals("null")){//清空
            		  top_menu_ImageView.setVisibility(ImageView.INVISIBLE);
            		  //重新设置webview的高度
            		  mWebView1.layout(0, 0, d_width, d_height-btn_width_height);
            		  
            		  if(top_menu_TextView != null){            			  
    	            	  for(int j=0;j<top_menu_TextView.length;j++){
    	            		  abslayout.removeView(top_menu_TextView[j]);
    	            	  }
    	            	  top_menu_TextView = null;
            		  }
            	  }else{//增加
            		  top_menu_ImageView.setVisibility(ImageView.VISIBLE);
            		  //处理病赋值
            		  Array_btn = str_msg.split(",");
            		  
            		  // Old tabs are removed before new ones are built, so repeated messages never
            		  // stack views.
            		  if(top_menu_TextView != null){            			  
    	            	  for(int j=0;j<top_menu_TextView.length;j++){
    	            		  abslayout.removeView(top_menu_TextView[j]);
    	            	  }
    	            	  top_menu_TextView = null;            			  
            		  }
            		  
            		  top_menu_TextView = new TextView[Array_btn.length];
      	              // Tabs share the width minus a 10 px margin on each side. With d_width 480
      	              // and three items, each tab is 153 px wide, starting at x = 10, 163 and 316.
      	              int top_menu_width = (d_width-20) / Array_btn.length;
      	              for(int i=0;i<Array_btn.length;i++){
      	            	  sub_Array_btn = Array_btn[i].split(":::");
      	            	  // An item without ::: gets no tab and leaves its slot null, but still
      	            	  // takes its share of the width.
      	            	  if(sub_Array_btn.length>1){
      		            	  lp = new AbsoluteLayout.LayoutParams(top_menu_width, top_menu_height, i*top_menu_width + 10 , (int)(btn_width_height*0.2));	      	            	      
      		            	  if(top_menu_TextView[i] == null){
      		            		  top_menu_TextView[i] = new TextView(main_Activity);
      		            		  abslayout.addView(top_menu_TextView[i], lp);
      		            	  }else{
      		            		  abslayout.updateViewLayout(top_menu_TextView[i], lp);//只移动位置
      		            		  
      		            	  }
      		            	  
      		            	  top_menu_TextView[i].setId(i);
      		            	  top_menu_TextView[i].setText(sub_Array_btn[1]);
      		            	  // The tag holds the URL that the click handler loads and compares
      		            	  // against to pick the highlighted tab.
      		            	  top_menu_TextView[i].setTag(sub_Array_btn[0]);
      		            	  top_menu_TextView[i].setGravity(Gravity.CENTER);
      		            	  
      		            	  top_menu_TextView[i].setTextSize(f_TextSize);
      		            	  
      		            	  // A third part equal to 1 marks the initially selected tab; anything
      		            	  // else, or no third part, draws the tab grey with no background.
      		            	  if(sub_Array_btn.length>2 && sub_Array_btn[2].equals("1")){
      		            		  top_menu_TextView[i].setTextColor(Color.rgb(255, 255, 255));//白色
      		            		  top_menu_TextView[i].setBackgroundResource(R.drawable.top_menu_1);
      		            	  }else{
    		            		  top_menu_TextView[i].setTextColor(Color.rgb(116, 116, 116));//灰色
    		            		  
    		            		  //清除背景
    		            		  top_menu_TextView[i].setBackgroundColor(Color.argb(0, 0, 0, 0));
    		            		  top_menu_TextView[i].setBackgroundDrawable(null);
    		            		  top_menu_TextView[i].setBackgroundResource(0);
    		            		  top_menu_TextView[i].setBackgroundColor(Color.TRANSPARENT);

      		            	  }
      		            	  
      		            	  //添加点击事件
      		            	  top_menu_TextView[i].setOnClickListener(new View.OnClickListener() {
      		  					  
      		  					@Override
      		  					public void onClick(View v) {
	      		  					// Clicking a tab loads its URL and then restyles every tab,
	      		  					// highlighting those whose URL matches the clicked one and
	      		  					// clearing the rest.
	      		  					Object temp_btn = v.getTag();
	      		  					//加载对应页面
	      		  					mWebView1.loadUrl(temp_btn.toString()); 
	      		  					//设置按钮
	      		  					for(int i=0;i<Array_btn.length;i++){
	      		  						if(top_menu_TextView[i] == null) continue;//no tab for an entry without :::
	      		  						// This reads the field Array_btn, so it uses the list from
	      		  						// the latest top_menu message. That list matches
	      		  						// top_menu_TextView because both are rebuilt together.
	      		  						sub_Array_btn = Array_btn[i].split(":::");
	      		  						if(sub_Array_btn[0].equals(temp_btn.toString())){
	      				              		  top_menu_TextView[i].setTextColor(Color.rgb(255, 255, 255));//白色
	      				              		  top_menu_TextView[i].setBackgroundResource(R.drawable.top_menu_1);
	      		  						}else{
	      		  	  		            		  top_menu_TextView[i].setTextColor(Color.rgb(116, 116, 116));//灰色
	      		  	  		            		  
	      		  	  		            		  //清除背景
	      		  	  		            		  top_menu_TextView[i].setBackgroundColor(Color.argb(0, 0, 0, 0));
	      		  	  		            		  top_menu_TextView[i].setBackgroundDrawable(null);
	      		  	  		            		  top_menu_TextView[i].setBackgroundResource(0);
	      		  	  		            		  top_menu_TextView[i].setBackgroundColor(Color.TRANSPARENT);
	      		  						}
	      		  					}	
      		  						
      		  					}


      		  	            }); 
      		            	  
      	            	  }   	            	    
      	              }            		  
            		  
            	  }
            	  
              }
              
              if(str_msg.split(":")[0].equals("pages_menu")){
            	  // Expects info,prevUrl,nextUrl. This local array shadows the Array_btn field, so
            	  // the tab list is left untouched.
            	  String[] Array_btn = str_msg.replace("pages_menu:", "").split(",");
            	  // Any other count, such as a URL that contains a comma, is ignored and leaves
            	  // the pager as it was.
            	  if(Array_btn.length == 3){
            		  pages_info.setVisibility(TextView.VISIBLE);
            		  pages_info.setText(Array_btn[0]);
            		  
            		  //上一页
            		  pages_pre.setVisibility(ImageView.VISIBLE); 
            		  // Each message replaces the tag, so the listener always loads the most
            		  // recent previous and next URLs.
            		  pages_pre.setTag(Array_btn[1]);
            		  pages_pre.setOnClickListener(new View.OnClickListener() {
        							
        					@Override
        					public void onClick(View v) {
        						mWebView1.loadUrl(v.getTag().toString()); 
        					}

            		  });
            		  
            		  
            		  pages_next.setVisibility(ImageView.VISIBLE);
            		  pages_next.setTag(Array_btn[2]);
            		  pages_next.setOnClickListener(new View.OnClickListener() {
         							
         					@Override
         					public void onClick(View v) {
         						mWebView1.loadUrl(v.getTag().toString()); 
         					}

             		  });
                	   

            	  }

              }


         }
          
  	  }
	  
	  /************** js **********************/
	  
	//设置url事件
	  private class WebViewClientDemo extends WebViewClient  {

		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {    //重写WebViewClient类的shouldOverrideUrlLoading方法  
		   
			  // Any URL containing tel: anywhere goes to the dialer. URLs that on_site rejects,
			  // with any news_activity: text removed, open in an outside viewer instead of this
			  // web view.
			  if(url.indexOf("tel:")>-1) //电话链接打开拨号
				  startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			  else if(!Palm_0768_main.on_site(main_Activity, url.replace("news_activity:", ""))) //other sites open in the browser, away from jsmethods
				  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("news_activity:", ""))));
			  else {
				  // Only URLs accepted by on_site reach here. The width and densities are appended
				  // unless already present: news_list.php?c_id=6 becomes
				  // news_list.php?c_id=6&d_width=480&dpi=1.5,240, and a.php becomes
				  // a.php?d_width=480&dpi=1.5,240.
				  if(url.indexOf("?") > -1){
if(url.indexOf("&d_width=") == -1)
					  url = url + "&d_width=" + d_width;
if(url.indexOf("&dpi=") == -1)	  
	  url = url + "&dpi=" + density + "," + densityDpi;				  
				  }else{
					  url = url + "?d_width=" + d_width + "&dpi=" + density + "," + densityDpi; 
				  }
				  
				  // The news_activity: prefix opens the page in a new instance of this activity,
				  // with the prefix stripped and the size parameters already added.
				  if(url.indexOf("news_activity:") > -1){
					  Intent webview_intent = new  Intent();    
					  Bundle bundle = new  Bundle();    
			          bundle.putString("key_url", url.replace("news_activity:", ""));     
			          webview_intent.setClass(view.getContext(), img_activity.class);
			          webview_intent.putExtras(bundle);
			          startActivity(webview_intent);		  
					  
				  }else{
					  view.loadUrl(url);	
				  }				  
				  
			  }
			  
			  // Returning true for every URL means the WebView never navigates on its own; every
			  // load goes through one of the branches above.
			  return true;

		  }
		  
		 
		  
		  @Override  
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
			  // Dismisses the dialog so a failed load does not leave it showing; the error page
			  // built below replaces the page content.
			  progressDialog.dismiss();  
					String error_html = "";
				    error_html += "<p>"+"打开页面出错"+"</p>";
				    error_html += "<p style='background:#4ca9ed;line-height:2;padding-left:5px;color:#ffffff;'>可能原因</p>";
				    error_html += "<p>"+"1.网络配置不正确"+"</p>";
				    error_html += "<p>"+"2.此网站太忙或不可用"+"</p>";
				    error_html += "<p style='background:#4ca9ed;line-height:2;padding-left:5px;color:#ffffff;'>您可以尝试</p>";
				    // The retry link points back to the failing URL, HTML-encoded for the
				    // attribute, so tapping it passes through shouldOverrideUrlLoading again.
				    error_html += "<p>"+"<a href='" + TextUtils.htmlEncode(String.valueOf(failingUrl)) + "'>刷新</a>"+"</p>";
				    
				    // The error page is loaded with the asset folder as its base URL and an empty
				    // history URL.
				    view.loadDataWithBaseURL(  
				            "file:///android_asset/",  
				            error_html, "text/html", "utf-8", "");  		            
          
		     
		   }  
		  
	  }
	  
	  //页面加载完成时关闭进度条
	  private class WebChromeClientDemo extends WebChromeClient 
	  {

	    @Override
	    public void onProgressChanged(WebView view, int newProgress) 
	    {		    
	        // Only full progress closes the dialog and reveals the view; earlier progress values
	        // are ignored.
	        if (newProgress >= 100) {
	              view.setVisibility(View.VISIBLE);
	              progressDialog.dismiss();
	        }
		  
	    }
	    
	  }
	  
}
