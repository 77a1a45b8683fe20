/*
 * Shows one fixed web page in a WebView under a title bar with the back and function buttons
 * hidden, and reuses BaseFragment's overlay for progress and errors. The overlay starts with the
 * spinner, is hidden once a page finishes, and shows a tappable message on a load error; that tap
 * reloads the page through onRetry.
 */
package net.alnetro.lexy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;

/**
 * Has no presenter: both factories return null and onCreateView does not call super.
 */
public class DiscoverFragment extends BaseFragment {

    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.activity_webview, container, false);

        hideBackButton(parent);
        hideFunButton(parent);
        setTitle(parent, R.string.discover);

        // Overlay views must be bound before showToast, which skips unbound ones.
        bindLoadingViews(parent);
        showToast("");

        initWebView(parent);

        return parent;
    }

    private void initWebView(View parent){
        webView = (WebView) parent.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("onReceivedError", error.toString());
                // Switches the overlay to the error text without the spinner, which makes it
                // tappable.
                showLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens in this WebView; returning true tells WebView the load is
                // handled here.
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showEmpty();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);//调整页面以合适的大小来适应
        webView.loadUrl("http://www.homepage.example/");
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected BaseView createView() {
        return null;
    }

    @Override
    public void onRetry() {
        super.onRetry();
        // Reloads the same address as initWebView; showEmptyTip has already put the spinner back.
        webView.loadUrl("http://www.homepage.example/");
    }
}
