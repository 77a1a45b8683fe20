/*
 * Hosts a device's web "skin" page in a WebView and bridges it to the presenter for the device
 * named by the "device_lid" extra. showRefreshed loads the skin index URI. On the first finish of
 * each page load, the activity pushes a JSON config into the page, rewrites target=_blank links so
 * shouldOverrideUrlLoading can hand them to an outside viewer, and clears the loading tip. The
 * page calls back through JsBridge, registered as "app". Presenter callbacks drive the shared
 * warning bar, the title and the "more" icon, and forward device data into the page. jsConfig is
 * built once in onCreate, and its token, online and auth fields are refreshed each time it is
 * serialized.
 */
package net.alnetro.lexy.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.JSConfig;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.presenter.DeviceInfoPresenter;
import net.alnetro.lexy.mvp.view.DeviceDetailView;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.store.SerialValidator;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.helper.JsonHelper;
import net.alnetro.linkus.helper.PreferenceHelper;
import net.alnetro.linkus.helper.view.DisplayHelper;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.PresenceManager;
import net.alnetro.linkus.sdk.onboarding.WifiHelper;

import org.jivesoftware.smack.packet.RosterPacket;

public class DeviceDataActivity extends BaseActivity implements View.OnClickListener, DeviceDetailView {
    private static LinkusLogger logger = LinkusLogger.getLogger(DeviceDataActivity.class.getSimpleName());
    private View skinLayout;
    private Button skinMgrButton;
    private TextView warnText;
    private View warnLayout;
    private WebView webView;
    private JSConfig jsConfig;
    /**
     * Makes onPageFinished act once per page start. onPageStarted resets it, so a page that
     * reports finishing several times is configured only once.
     */
    private boolean pageLoaded = false;
    /**
     * Carries the delayed runnables that restore the warning bar. onDestroy calls
     * removeMessages(0) on it.
     */
    private Handler handler = new Handler();

    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    public DeviceInfoPresenter initPresenter() {
        String deviceId = getIntent().getStringExtra("device_lid");
        return new DeviceInfoPresenter(deviceId);
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_data);
        initViews();
        initJsConfig();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        initToolbar();
        // Requires getRoster() to be non-null when the activity is created, and initJsConfig
        // relies on the same.
        setTitleText(((DeviceInfoPresenter) presenter).getRoster().displayName);
        setFunButtonIcon(R.drawable.btn_more_normal);
        backButton.setOnClickListener(this);
        funButton.setOnClickListener(this);
        // Truncating at the start keeps the end of a long device name visible.
        titleView.setEllipsize(TextUtils.TruncateAt.START);

        skinLayout = findViewById(R.id.load_skin_layout);
        skinMgrButton = (Button) findViewById(R.id.to_skin_mgr_btn);
        if (null != skinMgrButton) {
            skinMgrButton.setOnClickListener(this);
        }
        warnLayout = findViewById(R.id.warn_layout);
        warnText = (TextView) findViewById(R.id.warn_text);
        // showRefreshed must come after setupWebView, because it does nothing while webView is
        // null.
        updateOfflineWarning();
        setupWebView();
        showRefreshed();
    }

    public void updateOfflineWarning() {
        // The offline bar appears only when the device is not available by presence, is not a
        // local device, and is not an HTTP device. Any one of those hides the bar. Tapping it
        // opens the network settings.
        if (!PresenceManager.isAvailable(((DeviceInfoPresenter)presenter).getRoster())
                && !ManagerFactory.getDeviceManager().isLocalDevice(((DeviceInfoPresenter)presenter).getRoster().LID)
                && !((DeviceInfoPresenter)presenter).getRoster().isHTTPDevice()) {
            warnLayout.setVisibility(View.VISIBLE);
            warnText.setText(R.string.device_offline);
            warnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileOpener.openNetworkSettings(getApplicationContext());
                }
            });
        } else {
            warnLayout.setVisibility(View.GONE);
        }
    }

    public void redirectToSource() {
        // "activity_from" carries a class name that is resolved by reflection. CLEAR_TOP returns
        // to an existing instance of it. A null or unknown name falls back to goHome.
        String className = getIntent().getStringExtra("activity_from");
        try {
            if (className != null) {
                Intent intent = new Intent(this, Class.forName(className));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openActivity(intent);
            } else {
                goHome();
            }
        } catch (ClassNotFoundException e) {
            logger.e(e);
            goHome();
        }
    }

    @SuppressLint("NewApi")
    private void setupWebView() {
        webView = (WebView) findViewById(R.id.web_view);
        if (null != webView) {
            webView.setHorizontalScrollBarEnabled(false);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // File URLs can be loaded, but script in them may not read other file URLs or other
        // origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                logger.e("shouldOverrideUrlLoading----" + url);
                boolean handled = false;
                // Catches links rewritten by hookExternalLinks. The prefix is 14 characters long,
                // so "linkusopenurl:tel:123" becomes "tel:123" and opens with ACTION_VIEW.
                // Returning true stops the WebView from loading the URL. Every other URL returns
                // false and loads in place.
                if (url.startsWith("linkusopenurl:")) {
                    url = url.substring(14, url.length());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageLoaded = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error shows the skin layout, which offers the button to the skin
                // manager.
                skinLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!pageLoaded) {
                    pageLoaded = true;
                    // The config is injected first so the page has its settings before the links
                    // are rewritten and the empty state is shown.
                    injectConfig();
                    hookExternalLinks();
                    showEmpty();
                }
            }
        });
        webView.addJavascriptInterface(new JsBridge(), "app");
    }

    @Override
    public void showRefreshed() {
        try {
            if (null != webView) {
                // An empty URI means no skin is available, so the skin layout is shown instead of
                // loading. Any exception leads to the same result.
                String uri = ((DeviceInfoPresenter) presenter).getSkinIndexUri(this);
                if(!TextUtils.isEmpty(uri)) {
                    showEmptyTip();
                    skinLayout.setVisibility(View.GONE);
                    logger.i("WebView load uri : " + uri);
                    webView.loadUrl(uri);
                    // Clears the back list one second after the load starts, so handleBack's
                    // canGoBack does not lead to pages shown before this refresh.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearHistory();
                        }
                    }, 1000);
                } else {
                    skinLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            skinLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView(webView);
        handler.removeMessages(0);
    }

    @Override
    protected void handleBack() {
        // Back first walks the WebView history. Only when none remains is the page blanked and the
        // activity's own back handling run. With no WebView, back does nothing.
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                webView.loadUrl("about:blank");
                webView.clearHistory();
                super.handleBack();
            }
        }
    }

    private void destroyWebView(WebView mWebView) {
        if (mWebView != null) {
            mWebView.stopLoading();
            // The view is detached from its parent before destroy() so the layout no longer holds
            // it.
            ViewParent par = mWebView.getParent();
            // 把自己从父容其中移除
            if ((par != null) && (par instanceof ViewGroup)) {
                ((ViewGroup) par).removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }

    private void injectConfig() {
        if (null != webView && ((DeviceInfoPresenter) presenter).getRoster() != null) {
            // The JSON is placed inside single quotes in a call to the page's setConfig function,
            // which the page must define.
            webView.loadUrl("javascript:setConfig('" + buildConfigJson() + "')");
        }
    }

    private void hookExternalLinks() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != webView) {
                    // For every anchor with target "_blank", sets the target to "_self" and
                    // prefixes its href with "linkusopenurl:", so a tap reaches
                    // shouldOverrideUrlLoading instead of opening a new window.
                    webView.loadUrl("javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank') {link.setAttribute('target','_self'); link.setAttribute('href', 'linkusopenurl:'+link.href);}}}");
                }
            }
        });
    }

    private void pushDeviceData(String data) {
        if (null != data && webView != null) {
            // The data is embedded in a single-quoted JS string, so single quotes become double
            // quotes. For example, {'a':1} is sent as {"a":1}.
            data = data.replaceAll("'", "\"");
            webView.loadUrl("javascript:showDeviceData('" + data + "')");
        }
    }


    private void initJsConfig() {
        logger.d("mPresenter.getRosterItemDB():" + ((DeviceInfoPresenter) presenter).getRoster());
        // Width, language and phone MAC are set only here. Token, online and auth are overwritten
        // on every buildConfigJson call.
        jsConfig = new JSConfig(LinkusApplication.getCurrentUser().userBareAddress,
                ((DeviceInfoPresenter) presenter).getRoster().LID, (((DeviceInfoPresenter) presenter).getRoster().isOnline() ? "1" : "0"),
                ((DeviceInfoPresenter) presenter).getRoster().getAuth().toString(), "", ((DeviceInfoPresenter) presenter).getRoster().devicetype,
                HttpManagerImpl.BASE_URL);
        jsConfig.width = DisplayHelper.getScreenWidth(getApplicationContext());
        jsConfig.lang = getResources().getConfiguration().locale.toString();
        jsConfig.phonemac = new WifiHelper(getApplicationContext()).getMacAddress();
    }

    private String buildConfigJson() {
        // The token field carries the presenter's getRemoteVersion value, read fresh on each call.
        jsConfig.token = ((DeviceInfoPresenter) presenter).getRemoteVersion();
        jsConfig.online = (((DeviceInfoPresenter) presenter).getRoster().isOnline() ? "1" : "0");
        jsConfig.auth = ((DeviceInfoPresenter) presenter).getRoster().getAuth().toString();
        return JsonHelper.toJson(jsConfig);
    }

    // js 事件通知
    private final class JsBridge {
        /**
         * Lets the page pull the same JSON that injectConfig pushes, with the changing fields
         * re-read.
         */
        @JavascriptInterface
        public String getConfig() {
            return buildConfigJson();
        }

        @JavascriptInterface
        public void sendXmppPacket(String requestCode, String packet) {
            // Packets are dropped while the device is offline. requestCode must parse as an int,
            // otherwise the error is logged and the packet is dropped.
            if (!((DeviceInfoPresenter) presenter).getRoster().isOnline()) {
                logger.e("device invisible , sendXmppPacket intercept....");
                return;
            }
            try {
                int code = Integer.parseInt(requestCode);
                ((DeviceInfoPresenter) presenter).startFirmwareUpdate(code, packet);
            } catch (Exception e) {
                logger.e(e);
            }
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            // JavascriptInterface methods run off the UI thread, so the title change is posted. An
            // empty or null title falls back to the device's display name.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((DeviceInfoPresenter) presenter).getRoster() != null) {
                        if (TextUtils.isEmpty(title)) {
                            setTitleText(((DeviceInfoPresenter) presenter).getRoster().displayName);
                        } else {
                            setTitleText(title);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void log(String message) {
            logger.e(message);
        }

        @JavascriptInterface
        public void saveData(String key, String value) {
            // Stores the page's key and value in the app's preferences through PreferenceHelper.
            // loadData reads them back by the same key.
            PreferenceHelper.putString(getApplicationContext(), key, value);
        }

        @JavascriptInterface
        public String loadData(String key) {
            return PreferenceHelper.getString(getApplicationContext(), key);
        }

        @JavascriptInterface
        public void callNumber(String number, String isVideo) {
            // Only "true", in any letter case, selects callPhone. Anything else, including null,
            // selects dialPhone.
            boolean video = Boolean.parseBoolean(isVideo);
            if (video)
                FileOpener.callPhone(DeviceDataActivity.this, number);
            else
                FileOpener.dialPhone(DeviceDataActivity.this, number);
        }

        @JavascriptInterface
        public void modifyTitleColor(final String color) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Color.parseColor accepts forms such as "#RRGGBB" and throws on a string it
                    // cannot parse.
                    setTitleBarColor(Color.parseColor(color));
                }
            });
        }

        @JavascriptInterface
        public void toRobotCleanPage() {
            // Passes the same "device_lid" extra that DeviceCleanTrackActivity reads to build its
            // presenter.
            Intent intent = new Intent(DeviceDataActivity.this, DeviceCleanTrackActivity.class);
            intent.putExtra("device_lid", ((DeviceInfoPresenter) presenter).getRoster().LID);
            openActivity(intent);
        }
    }


    ////////////////
    // 回调
    ////////////////

    @Override
    public void showLoadingOverlay() {
        // The presenter's loading-overlay callback shows the scan-barcode prompt in the warning
        // bar.
        showScanWarning();
    }

    @Override
    public void showCompletion() {
        showToastRes(R.string.scan_success);
        // After a successful scan, the bar returns to its offline-or-hidden state.
        updateOfflineWarning();
    }

    @Override
    public void showDeviceInfo() {
        // The highlighted icon stays until openDeviceDetail calls resetMoreButton.
        setFunButtonIcon(R.drawable.btn_more_hilight);
    }

    public void resetMoreButton() {
        setFunButtonIcon(R.drawable.btn_more_normal);
    }


    @Override
    public void showNetworkInfo() {
        // Network info from the presenter is shown as the prompt to upgrade the skin.
        showSkinUpgradeWarning();
    }

    @Override
    public void onRosterSaved() {
        redirectToSource();
    }

    @Override
    public void showFirmwareInfo() {
        updateOfflineWarning();
    }

    @Override
    public void showOwnerInfo() {
        updateOfflineWarning();
    }

    @Override
    public void updateDeviceField(String field, String data) {
        // The field name is ignored, and only the data reaches the page through showDeviceData.
        pushDeviceData(data);
    }

    @Override
    public void showRosterPair(String oldText, String newText) {
        // Replaces every occurrence in the current title. For example, "Kitchen Lamp" with "Lamp"
        // to "Light" becomes "Kitchen Light".
        setTitleText(titleView.getText().toString().replace(oldText, newText));
    }

    @Override
    public void showRosterAuth(RosterPacket.Auth auth) {
        // Re-injecting is enough because buildConfigJson re-reads auth from the roster.
        injectConfig();
    }

    @Override
    public void showRosterEdit(RosterItemDB roster) {
        updateOfflineWarning();
    }

    @Override
    public void showRosterNote(String note) {

    }



    @Override
    protected void onDialogConfirm() {
        super.onDialogConfirm();
        // Request code 14 is the one onActivityResult matches to read the scanned serial.
        scanBarCode(14);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 14:
                    logger.i("zXing scan result: " + data.getStringExtra("result"));
                    String serial = data.getStringExtra("result");
                    if (null != serial) {
                        // Only a serial accepted by SerialValidator reaches the presenter. Any
                        // other serial shows a toast.
                        if (SerialValidator.isValidSerial(serial)) {
                            ((DeviceInfoPresenter) presenter).updateDeviceSetting(serial);
                        } else {
                            showToastRes(R.string.invalid_barcode);
                        }
                    }
                    break;
            }
        }
    }


    /** 更多界面 Start */
    public void openDeviceDetail() {
        Intent intent = new Intent(DeviceDataActivity.this, DeviceDetailActivity.class);
        intent.putExtra("device_lid", ((DeviceInfoPresenter) presenter).getRoster().LID);
        intent.putExtra("activity_from", getIntent().getStringExtra("activity_from"));
        // Both firmware lists are passed along, and the result comes back under request code 24.
        intent.putExtra("wifiFirmwareUpdateInfo", ((DeviceInfoPresenter) presenter).getFirmwareList());
        intent.putExtra("slaveFirmwareUpdateInfo", ((DeviceInfoPresenter) presenter).getUpgradeList());
        openActivityForResult(intent, 24);
        resetMoreButton();
    }
    /** 更多界面 End */


    /** 皮肤管理界面 Start */
    protected void openSkinManager() {
        Intent intent = new Intent(this, SkinMgrListActivity.class);
        // The roster's device type is mapped through AppDataManager. The request code 25 is also
        // passed as an extra.
        intent.putExtra("device_type", AppDataManager.getInstance().getDeviceType(((DeviceInfoPresenter) presenter).getRoster().devicetype));
        intent.putExtra("request_code", 25);
        openActivityForResult(intent, 25);
    }

    /** 皮肤管理界面 End */


    /** 警告栏信息逻辑 Start */
    private void showSkinUpgradeWarning() {
        // Turns the bar into a link to the skin manager for ten seconds. After that,
        // updateOfflineWarning either hides the bar or restores the offline message and its click
        // action.
        warnText.setText(getString(R.string.plz_upgrade_skin));
        warnLayout.setVisibility(View.VISIBLE);
        warnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSkinManager();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateOfflineWarning();
            }
        }, 10000);
    }

    private void showScanWarning() {
        // Turns the bar into a scan prompt for five seconds, then hands it back to
        // updateOfflineWarning.
        warnText.setText(getString(R.string.please_scan_barcode));
        warnLayout.setVisibility(View.VISIBLE);
        warnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog(getString(R.string.scan_barcode), getString(R.string.scan_barcode_tips));
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateOfflineWarning();
            }
        }, 5000);
    }
    /** 警告栏信息逻辑 End */
    
    
    ////////////
    // 单击事件
    ////////////

    @Override
    public void onClick(View v) {
        // backButton and funButton are wired in initViews, and skinMgrButton only when the layout
        // contains it.
        switch (v.getId()) {
            case R.id.back_btn:
                handleBack();
                break;

            case R.id.fun_btn:
                openDeviceDetail();
                break;

            case R.id.to_skin_mgr_btn:
                openSkinManager();
                break;
        }
    }
}
