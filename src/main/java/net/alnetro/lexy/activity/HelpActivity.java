/*
 * A help menu with two rows, each opening WebViewActivity with a page address in "webview_url" and
 * a title in "activityTitle". It supplies no presenter and no view: createPresenter and getView
 * both return null.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    private View instructionsLayout,solutionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initPresenter();
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void hideProgress() {

    }

    @Override
    protected BaseView getView() {
        return null;
    }

    /**
     * Despite its name, this only sets up the title bar and the row click listeners.
     */
    private void initPresenter() {
        initTitleBar();
		showBackButton();
		setTitleText(R.string.use_help);

        instructionsLayout = findViewById(R.id.instructions_layout);
        solutionLayout = findViewById(R.id.solution_layout);
        instructionsLayout.setOnClickListener(this);
        solutionLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both rows pass the same address; only the title string differs.
        switch (v.getId()) {
            case R.id.instructions_layout:
                Intent intent = new Intent(HelpActivity.this, WebViewActivity.class);
                intent.putExtra("webview_url", "http://www.appvendor.example/");
                intent.putExtra("activityTitle",getString(R.string.instructions));
                launchActivity(intent);
                break;
            case R.id.solution_layout:
                Intent intent1 = new Intent(HelpActivity.this, WebViewActivity.class);
                intent1.putExtra("webview_url", "http://www.appvendor.example/");
                intent1.putExtra("activityTitle",getString(R.string.bug_solutions));
                launchActivity(intent1);
                break;
        }
    }
}
