/*
 * Shows a web page whose URL and title arrive as the webview_url and activityTitle extras. Links
 * open inside the same WebView, and back steps through its history before leaving. A title equal
 * to the discover string turns the screen into a page where back and key presses are disabled. The
 * WebView is detached and destroyed before the activity's own teardown.
 */
package net.alnetro.lexy.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;

public class WebViewActivity extends BaseActivity {
    private String url = "";
    private String title = "";
    private WebView webView = null;

    @Override
    protected BaseView getView() {
        return null;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        url = getIntent().getStringExtra("webview_url");
        title = getIntent().getStringExtra("activityTitle");
        initPresenter();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // equals is called on the resource string, so a null title falls through to the normal key
        // handling.
        if (getString(R.string.discover).equals(title)) {
            // Key presses are not handled on the discover page
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void handleBackPress() {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // With no history left, the page is replaced by about:blank and the history is
                // cleared, so its scripts and media stop before the activity closes.
                webView.loadUrl("about:blank");
                webView.clearHistory();
                super.handleBackPress();
            }
        }
    }

    private void initPresenter() {
        initTitleBar();
        initToolbar();
        initLoadingView();
        showEmptyTip();
        webView = (WebView) findViewById(R.id.webview);
        // Loading the URL here and returning true keeps each link inside this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
                view.loadUrl(requestUrl);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String curUrl) {
                super.onPageFinished(view, curUrl);
                // Called each time a page finishes, including pages reached through links.
                showEmpty();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);

        if (title != null) {
            setTitle(title);
            // Matched ignoring case; the discover page also gets initDiscoverView and has back
            // disabled.
            if (title.equalsIgnoreCase(getString(R.string.discover))) {
                initDiscoverView();
                setBackEnabled(false);
            }

        }
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    private void destroyWebView(WebView webView) {
        if (webView != null) {
            webView.stopLoading();
            // Removed from its parent before destroy, so the view hierarchy holds no destroyed
            // WebView.
            ViewParent viewParent = webView.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ViewGroup v = (ViewGroup) viewParent;
                v.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    protected void onDestroy() {
        destroyWebView(webView);
        super.onDestroy();
    }
}
