/*
 * Lets the user choose the XMPP host and the HTTP server, persist both and restart the app with
 * them. Each value comes from a radio group with fixed choices or from a text field that overrides
 * the radio choice, and the labels show the saved values on entry. On OK the pair is written to
 * default shared preferences under DeviceKeys keys, handed to ManagerFactory.setEnvironment, and
 * the app exits; SplashActivity later reads the HTTP value back into BaseApi.baseUrl.
 */
package net.alnetro.lexy.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.api.BaseApi;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class SwitchEnvironmentActivity extends BaseActivity implements View.OnClickListener {
    private TextView currentEnvText;
    private RadioGroup envGroup;
    private RadioButton alnetroRadio;
    private RadioButton radio148;
    private EditText envEdit;
    private Button okButton;

    /**
     * Set only by a radio choice or by typed text; it stays null until one of them supplies a
     * host.
     */
    private String xmppHost;
    private String savedEnv;

    private TextView httpCurrentEnvText;
    private RadioGroup httpGroup;
    private EditText httpEnvEdit;
    /**
     * Starts as the saved server, or BaseApi.baseUrl when none is saved, so it is written back
     * unchanged if the user picks nothing.
     */
    private String httpServer;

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
        setContentView(R.layout.switch_environment);

        initTitleBar();

        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        savedEnv = preference.getString(DeviceKeys.XMPP_SERVER_KEY, DeviceKeys.XMPP_SERVER_HOST);
        httpServer = preference.getString(DeviceKeys.HTTP_SERVER_KEY, BaseApi.baseUrl);
        currentEnvText = (TextView) findViewById(R.id.tv_current_env);
        envGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        alnetroRadio = (RadioButton) findViewById(R.id.radio_alnetro);
        radio148 = (RadioButton) findViewById(R.id.radio_148);
        okButton = (Button) findViewById(R.id.btn_OK);
        envEdit = (EditText) findViewById(R.id.et_env);

        httpCurrentEnvText = (TextView) findViewById(R.id.http_current_env);
        httpGroup = (RadioGroup) findViewById(R.id.http_radio_group);
        httpEnvEdit = (EditText) findViewById(R.id.et_http_env);

        okButton.setOnClickListener(this);
        // Tracks selection changes as they happen; onClick also re-reads the checked button,
        // because a button already checked before this listener was attached never fires it.
        envGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_alnetro:
                        xmppHost = "xmpp.prod.example";
                        break;
                    case R.id.radio_148:
                        xmppHost = "xmpp.dev.example";
                        break;
                }
            }
        });

        httpGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.http_public_radio:
                        httpServer = "http://api.prod.example:8080";
                        break;
                    case R.id.http_test_radio:
                        httpServer = "http://api.dev.example:8080";
                        break;
                }
            }
        });

        currentEnvText.setText(savedEnv);
        httpCurrentEnvText.setText(httpServer);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_OK:
                // Priority at save time is typed text, then the checked radio button, then
                // whatever xmppHost already held; for example, with radio_148 checked and the
                // field empty, the host mapped to radio_148 is saved.
                switch (envGroup.getCheckedRadioButtonId()) {
                    case R.id.radio_alnetro:
                        xmppHost = "xmpp.prod.example";
                        break;
                    case R.id.radio_148:
                        xmppHost = "xmpp.dev.example";
                        break;
                }

                if (envEdit.getText() != null && !envEdit.getText().toString().equals("")) {
                    xmppHost = envEdit.getText().toString();
                }

                // TextUtils.isEmpty covers both null and zero-length text, so an empty field keeps
                // the radio choice or the saved HTTP value.
                if (!TextUtils.isEmpty(httpEnvEdit.getText())) {
                    httpServer = httpEnvEdit.getText().toString();
                }

                // Persisted so the next launch uses them: SplashActivity reads HTTP_SERVER_KEY
                // into BaseApi.baseUrl.
                savedEnv = xmppHost;
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString(DeviceKeys.XMPP_SERVER_KEY, savedEnv);
                editor.putString(DeviceKeys.HTTP_SERVER_KEY, httpServer);
                editor.apply();

                // The SDK gets the new pair before the app exits.
                ManagerFactory.setEnvironment(xmppHost, httpServer);

                //退出app
                LinkusApplication.getInstance().exitApp();
        }
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        super.initToolbar();
        super.setTitle("切换server环境");
    }
}
