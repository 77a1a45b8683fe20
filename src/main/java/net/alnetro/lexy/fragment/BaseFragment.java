/*
 * Gives fragments a shared base that binds an MVP presenter to the fragment and drives a loading
 * overlay made of a container, a progress bar and a text label. onCreateView creates the presenter
 * once and attaches a fresh view on every call, and onDestroyView detaches it, so one presenter
 * can serve successive view hierarchies. The overlay methods do nothing until bindLoadingViews has
 * found the views, since each one skips a null field. isActive is set on resume and cleared on
 * stop, and it gates the toast methods.
 */
package net.alnetro.lexy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.linkus.helper.app.ErrorMessages;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;

/**
 * createPresenter may return null; then nothing is attached and every presenter call in this class
 * is skipped.
 */
public abstract class BaseFragment<P extends BasePresenter> extends Fragment implements BaseView {

    private static LinkusLogger logger = LinkusLogger.getLogger(BaseFragment.class.getSimpleName());

    protected P presenter;

    public Context context;
    protected abstract BaseView createView();
    public abstract P createPresenter();

    public View loadingView;
    public ProgressBar progressBar;
    public TextView loadingText;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only subclasses that call super here get a presenter attached, and they must still
        // return their own inflated root.
        attachPresenter();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Starts true, so toasts can show before the first onResume.
     */
    public boolean isActive = true;
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter!=null)
            presenter.detachView();
    }

    private void attachPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
        }
        if (presenter != null) {
            // Detaches any view that is still bound, so attachView never replaces one silently.
            if (presenter.getView() != null) {
                presenter.detachView();
            }
            presenter.attachView(createView());
        }
    }


    public void hideBackButton(View parent) {
        View backBtn = parent.findViewById(R.id.back_btn);
        if (backBtn != null) {
            backBtn.setVisibility(View.INVISIBLE);
        }
    }

    public void hideFunButton(View parent) {
        View funBtn = parent.findViewById(R.id.fun_btn);
        if (funBtn != null) {
            funBtn.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitle(View parent, int titleId) {
        TextView titleView = (TextView) parent.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(titleId);
        }
    }

    /**
     * Any id missing from the layout leaves its field null, and the overlay methods then skip that
     * view.
     */
    public void bindLoadingViews(View parent) {
        loadingView = parent.findViewById(R.id.loading);
        progressBar = (ProgressBar) parent.findViewById(R.id.dialogMainIcon);
        loadingText = (TextView) parent.findViewById(R.id.loadingText);
        if (loadingView != null) {
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // a hidden progress bar means an error message is shown, so a tap retries
                    if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                        // Restoring the spinner first means further taps are ignored until an
                        // error hides it again.
                        showEmptyTip();
                        onRetry();
                    }
                }
            });
        }
    }

    /**
     * Shows the overlay with spinner and text rather than an Android Toast; showEmptyTip passes
     * empty text to get a plain spinner.
     */
    @Override
    public void showToast(String message) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (loadingText != null) {
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(message);
        }
    }

    @Override
    public void showEmptyTip() {
        showToast("");
    }

    /**
     * Shows text without the spinner, the state in which a tap on the overlay triggers onRetry.
     */
    public void showMessage(String message) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (loadingText != null) {
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(message);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loading_error text with the spinner hidden, which leaves the overlay tappable for
     * retry.
     */
    @Override
    public void showLoading() {
        showMessage(R.string.loading_error);
    }

    public void showMessage(int resId) {
        showMessage(getString(resId));
    }

    @Override
    public void showEmpty() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /** Called when the user taps the loading view to retry after an error. */
    public void onRetry() {

    }

    @Override
    public void showToastRes(int resId) {
        // Dropped silently between onStop and the next onResume.
        if (isActive)
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showError(String message) {
        if (isActive)
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(LinkusException e) {
        // ErrorMessages turns the exception into text, which then passes through the same isActive
        // gate in showError.
        if (e != null) {
            showError(ErrorMessages.getErrorMessage(e, getActivity()));
        }
    }

    public void startActivityAnim(Class<? extends Activity> activity) {
        startActivityAnim(new Intent(getActivity(), activity));
    }

    public void startActivityAnim(Intent intent) {
        startActivity(intent);
        // Called right after starting the activity so the slide animation applies to that launch;
        // getActivity() must be non-null, so the fragment must be attached.
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    public void startActivityForResultAnim(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    public void hideLoading() {
        // Hides only the loading overlay.
        showEmpty();
    }
}
