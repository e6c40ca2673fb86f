/*
 * Shows a payment page inside an in-app WebView for a logged-in user. onCreate first sends users
 * who are not logged in back to the login screen. Otherwise it sets the title, replaced by the
 * "name" extra when one is given, and loads the "html" extra only if it is an http or https URL.
 * PageWebViewClient keeps every followed link inside this WebView and counts started page loads in
 * pageCount, while the progress bar appears on link taps and hides when a page finishes or
 * progress reaches 100. onKeyDown uses startUrl and pageCount to decide whether Back steps through
 * WebView history or leaves the activity.
 */
package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.service.LoginManager;

public class WebPayActivity extends Activity implements OnClickListener {
    /**
     * Title passed in the "name" extra; null keeps the fixed caption.
     */
    private String name;

    private WebView webView;
    private TextView title_text;

    private ProgressBar progressBar;// 进度条

    /**
     * URL first loaded in onCreate; onKeyDown compares the current page with it so that Back on
     * the entry page closes the activity instead of navigating.
     */
    private String startUrl;

    /**
     * Raised on every page start and lowered on each history step in onKeyDown; a value of 1 means
     * only the entry page has started, so Back leaves the activity.
     */
    private int pageCount = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);
        MobilePayApplication.getInstance().addActivity(this);

        // The login check runs before any view is wired, so on this path webView and startUrl stay
        // unset and the method returns early.
        if (!LoginManager.getInstance().isLogined()) {
            MobilePayApplication.getInstance().finishAllActivities();
            LoginManager.getInstance().logout();
            Intent intent = new Intent(WebPayActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        findViewById(R.id.title_left_image).setOnClickListener(this);
        TextView textview = (TextView) findViewById(R.id.title_text);
        textview.setText("网上银行支付");
        // 获取进度条
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        name = getIntent().getStringExtra("name");
        title_text = (TextView) findViewById(R.id.title_text);
        // title_text and textview look up the same R.id.title_text view, so a non-null name
        // overwrites the caption set just above.
        if (name != null) {
            title_text.setText(name);
        }

        webView = (WebView) findViewById(R.id.web_view);
        /* 向WebView要来了一个WebSettings的对象 */
        WebSettings setting = webView.getSettings();

        /* request the webviews focus */
        webView.requestFocus();

        /* 设定WebView使用JavaScript */
        setting.setJavaScriptEnabled(true);
        // Pages may run JavaScript but cannot read local files through file URLs.
        setting.setAllowFileAccess(false);
        // 滚动条显示在内容区域外侧并覆盖显示
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // 使用WebSetting实现控制webview的放大和缩小
        // 设置使用内置的缩放机制
        webView.getSettings().setBuiltInZoomControls(true);
        // 设置支持缩放
        webView.getSettings().setSupportZoom(true);
        // 使用WebViewClient以不跳转到默认浏览器而显示在webView
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());

        String url = getIntent().getStringExtra("html");
        if (!isWebUrl(url)) {
            finish();
            return;
        }
        startUrl = url;
        // 在WebView里加载页面
        webView.loadUrl(url);

    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * 创建一个继承类继承WebViewClient类
     *
     */
    class PageWebViewClient extends WebViewClient {
        /**
         * Loads every requested URL in this same WebView and returns true to mark the navigation
         * as handled, so links never open an outside browser; the progress bar is shown again for
         * the new load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            progressBar.setVisibility(View.VISIBLE);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);

            super.onPageFinished(view, url);
        }

        /**
         * Counts each page start, including redirects and pages reached by links, for the Back
         * logic in onKeyDown.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageCount++;
        }

    }

    /**
     * 为进度条创建一个继承类继承WebChromeClient类
     *
     */
    class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // A second place that hides the bar, besides onPageFinished, so it disappears as soon
            // as progress reports completion.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);// 加载完毕进度条消失
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back on the entry URL, or when only one page has started, falls through to default handling,
     * which finishes the activity; otherwise it steps back in history and lowers pageCount, and
     * with no history the default handling applies too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (startUrl.equals(webView.getUrl()) || pageCount == 1) {
                return super.onKeyDown(keyCode, event);
            } else if (webView.canGoBack()) {
                webView.goBack();
                pageCount--;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The title bar's left image acts as a close button.
        case R.id.title_left_image:
            finish();
            break;
        default:
            break;
        }
    }

}
