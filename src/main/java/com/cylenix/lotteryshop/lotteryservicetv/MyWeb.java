/*
 * Hosts the main web page in a full-screen WebView, turns the layout to the saved angle, and
 * bridges the page to the app. onCreate sizes the layout, restores the rotation through initRote
 * and rote, configures the WebView, registers HtmlInteract and then loads Constent.WEB_URL_MAIN.
 * myWebClient records each starting page in currentPageUrl and routes link clicks: dial and
 * payment links go to other apps and the rest reload in place with a Referer header. HtmlInteract
 * gives the stored token only to pages on the main site, and its exitWeb logs the user out.
 */
package com.cylenix.lotteryshop.lotteryservicetv;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class MyWeb extends Activity {
    private WebView mWebview;
    private PreferenceManager pm;
    /**
     * Step index shared by rote and the animation listener; rote maps it to an angle and
     * increments it.
     */
    private int count=1;
    private int width=0;
    private int height=0;
    private ObjectAnimator objectAnimator;
    private ObjectAnimator objectAnimator2;
    private ObjectAnimator
            objectAnimator3;
    private AnimatorSet set;
    private int roteValue=0;
    private RelativeLayout main_layout;
    /**
     * volatile because onPageStarted writes it on the UI thread while the JavaScript bridge
     * methods read it on another thread.
     */
    private volatile String currentPageUrl;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myweb);
        main_layout=findViewById(R.id.myWeb);
        mWebview = findViewById(R.id.web_view);
        pm=PreferenceManager.getInstance();
        roteValue=pm.getRoteValue();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics exists from API 17; older devices fall back to the display's own width
        // and height.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1){
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            width=displayMetrics.widthPixels;
            height=displayMetrics.heightPixels;
        }else{
            Display display = getWindowManager().getDefaultDisplay();
            width=display.getWidth();
            height=display.getHeight();
        }
        // Pinning the layout to the full display size gives rote and the listener a fixed width
        // and height to shift by and swap.
        ViewGroup.LayoutParams layoutParams = main_layout.getLayoutParams();
        layoutParams.height=height;
        layoutParams.width=width;
        main_layout.setLayoutParams(layoutParams);
        // Must follow the lookup of main_layout and the sizing, because the animators target
        // main_layout and rote reads width and height.
        initRote();
        // Same mapping as in MainActivity: 90 gives count 1 and a turn to 90 degrees; an unmatched
        // remainder leaves count at 1.
        switch (roteValue%360){
            case 0:
                count=0;
                break;
            case 90:
                count=1;
                break;
            case 180:
                count=2;
                break;
            case 270:
                count=3;
                break;
        }
        if (count>0){
            rote();
        }
        // The page loads last, after settings, bridge and clients are in place, so the first load
        // already runs with them.
        setWebView(mWebview);
        HtmlInteract html = new HtmlInteract();
        // The bridge is exposed to page script under the name returned by toString,
        // "HtmlInteract", so the page calls HtmlInteract.getTooken() and the other annotated
        // methods.
        mWebview.addJavascriptInterface(html,html.toString());
        mWebview.setWebViewClient(new myWebClient());
        // Logs only progress and title; every other chrome callback keeps its default behaviour.
        mWebview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.d("WebDebug","newProgress："+ newProgress) ;
            }
            @Override
            public void onReceivedTitle(WebView view, String title){
                super.onReceivedTitle(view, title);
                Log.d("WebDebug","标题：" + title) ;
            }
        });
        mWebview.loadUrl(Constent.WEB_URL_MAIN);
    }

    /**
     * The null guard stops a missing web_view from crashing setup; otherwise settings are applied
     * to the view passed in.
     */
    private void setWebView(WebView mWebview) {
        if (mWebview==null){
            Log.e("xms","webView is null");
            return;
        }
        WebSettings websetting = mWebview.getSettings();
        //因为android版本不同，导致webview一些属性不持持问题处理
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            Log.e("xms","sdk="+Build.VERSION.SDK_INT);
            // setMixedContentMode exists from API 21; NEVER_ALLOW blocks http resources inside an
            // https page.
            websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // JavaScript is needed for the HtmlInteract bridge to be called at all.
        websetting.setJavaScriptEnabled(true); //允许JS执行
        websetting.setUseWideViewPort(true);//,是否使用wideviewport
        websetting.setSupportZoom(true);//前提是布局支持
        // 将图片调整到适合webview的大小
        websetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        websetting.supportMultipleWindows();
        // Caching is off, so each load fetches from the network.
        websetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        websetting.setAllowFileAccess(true); // 允许访问文件
        websetting.setNeedInitialFocus(true);
        //当webview调用requestFocus时为webview设置节点
        websetting.setJavaScriptCanOpenWindowsAutomatically(true);
        //| 支持通过JS打开新窗口
        websetting.setLoadWithOverviewMode(true);
        // 缩放至屏幕的大小
        websetting.setLoadsImagesAutomatically(true);  //支持自动加载图片
        // Fixes text at 100% so the system font scale does not resize the page's text.
        websetting.setTextZoom(100);

        websetting.setSavePassword(true);
        websetting.setSaveFormData(true);

        websetting.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        websetting.setDomStorageEnabled(true);
    }

    /**
     * Decides whether a URL may receive the token. With an https main URL: https on the same host,
     * in any letter case, passes; http on that host or any other host fails. A null url, a page
     * without a host or a main URL without a host always fails. If the main URL is not https, any
     * scheme on the same host passes.
     */
    private boolean isMainSitePage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri main = Uri.parse(Constent.WEB_URL_MAIN);
        String host = main.getHost();
        if (host == null || !host.equalsIgnoreCase(page.getHost())) {
            return false;
        }
        return !"https".equalsIgnoreCase(main.getScheme()) || "https".equalsIgnoreCase(page.getScheme());
    }
    class HtmlInteract{   //定义一个用于web和app通信的类
        @JavascriptInterface
        public void toLog(String message){
            Log.e("xms",message);
        }
        @JavascriptInterface    //JS读取过来的方式名称必须与APP中的一样
        public String getTooken(){
            if (!isMainSitePage(currentPageUrl)) {
                return null;
            }
            return pm.getToken();
        };
        @JavascriptInterface    //JS读取过来的方式名称必须与APP中的一样
        public void exitWeb(String msg){
            Toast.makeText(MyWeb.this,msg,Toast.LENGTH_SHORT).show();
            pm.setToken("");
            startActivity(new Intent(MyWeb.this,LoginActivity.class));
            finish();
        };
        @Override
        @JavascriptInterface
        public String toString() {
            return "HtmlInteract";
        }
    }
    public class myWebClient extends WebViewClient{

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set as each load starts, so getTooken judges the page now loading rather than the
            // last one that finished.
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links open the dialer with the number filled in, and a missing handler is only
            // logged. Every branch returns true, so the WebView never follows a link on its own.
            if (url.startsWith("tel:")){
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }else if(url.startsWith("weixin://wap/pay?")){
                // The payment scheme is handed through ACTION_VIEW to whichever app claims it.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }else {
                // Other links are reloaded here so each request carries a Referer of
                // Constent.DOMIN.
                Map<String,String> header=new HashMap<>();
                header.put("Referer", Constent.DOMIN);
                view.loadUrl(url,header);
                return true;
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Defers to the base class, which cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }
    }
    @Override
    protected void onDestroy() {
        //更好的去处理内存泄露问题
        if (mWebview != null) {
            //先加载空内容
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            // History is cleared and the view detached from its parent before destroy, then the
            // field is nulled.
            mWebview.clearHistory();
            ((ViewGroup) mWebview.getParent()).removeView(mWebview);
            mWebview.destroy();
            mWebview = null;
        }
        super.onDestroy();
    }
    /**
     * Same as in MainActivity: one rotation animator and one AnimatorSet, reused by every rote
     * call, plus a listener that resizes the layout when a turn ends.
     */
    private void initRote(){
        objectAnimator=ObjectAnimator.ofFloat(main_layout,"rotation",count%4*90);
        objectAnimator2= ObjectAnimator.ofFloat(main_layout,"translationX",
                main_layout.getTranslationX(),(width-height)/2,
                main_layout.getTranslationX()+(width-height)/2);
        objectAnimator3= ObjectAnimator.ofFloat(main_layout,"translationY",
                main_layout.getTranslationX(),(height-width)/2,
                main_layout.getTranslationX()+(height-width)/2);

        set=new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = main_layout.getLayoutParams();
                // count is already one ahead here; an even value means the layout now stands
                // sideways, so width and height swap, e.g. 1920x1080 becomes 1080 wide and 1920
                // tall.
                if (count%2==0){
                    layoutParams.height=width;
                    layoutParams.width=height;
                }else{
                    layoutParams.height=height;
                    layoutParams.width=width;
                }
                main_layout.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
    // 按 count 将布局旋转 90 度的倍数，并保存当前角度
    public void rote(){
        // Target angle is count%4*90 plus a full turn per four steps: count 3 gives 270, count 4
        // gives 360, count 5 gives 450.
        objectAnimator.setFloatValues(count%4*90+count/4*360);
        objectAnimator2= ObjectAnimator.ofFloat(main_layout,"translationX",
                main_layout.getTranslationX(),(width-height)/2,
                main_layout.getTranslationX()+(width-height)/2);
        objectAnimator3= ObjectAnimator.ofFloat(main_layout,"translationY",
                main_layout.getTranslationX(),
                (height-width)/2,
                main_layout.getTranslationX()+(height-width)/2);
        // Odd steps shift by (width-height)/2 in x and its negative in y, e.g. 420 and -420 on a
        // 1920x1080 display, which with the size swap re-centres the turned layout; even steps
        // shift the opposite way.
        if(count%4==1|count%4==3){
            objectAnimator2=ObjectAnimator.ofFloat(main_layout,"translationX",
                    main_layout.getTranslationX(),(width-height)/2,
                    main_layout.getTranslationX()+(width-height)/2);
            objectAnimator3=ObjectAnimator.ofFloat(main_layout,"translationY",
                    main_layout.getTranslationY(),
                    (height-width)/2,
                    main_layout.getTranslationY()+(height-width)/2);
        }else {
            objectAnimator2=ObjectAnimator.ofFloat(main_layout,"translationX",
                    main_layout.getTranslationX(),(height-width)/2,
                    main_layout.getTranslationX()+(height-width)/2);
            objectAnimator3=ObjectAnimator.ofFloat(main_layout,"translationY",
                    main_layout.getTranslationY(),
                    (width-height)/2,
                    main_layout.getTranslationY()+(width-height)/2);
        }
        // Translations join the rotation only when count is exactly 1 or 3.
        if (count==1||count==3){
            set.play(objectAnimator3).with(objectAnimator).with(objectAnimator2);
        }else {
            set.play(objectAnimator);
        }
        // 100 ms here, against 50 ms in MainActivity.
        set.setDuration(100);
        // The saved angle is the step being played, read back as count by onCreate in both
        // activities.
        pm.setShareRoteValue(count%4*90);
        // Incremented before start so the end listener sees the next step's value.
        count++;
        set.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; only when there is none does the default
        // handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack()) {
            mWebview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
