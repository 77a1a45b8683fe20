/*
 * Base activity for swipe-back screens that adds a shared title bar, a loading overlay, toasts and
 * slide transitions. A subclass sets its content view, then calls findTitleViews or initTitleBar
 * to bind the bar and overlay views. Until then the title, fun and loading setters see null fields
 * and do nothing. The back key and the bar's back view both go through goBack, which by default
 * finishes with a right-slide transition, while openActivity and the start helpers slide left. The
 * overlay has a loading state with its spinner and an error state without it, and a tap in the
 * error state calls onLoadingClick.
 */
package net.alnetro.linkus.helper.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.alnetro.linkus.helper.AppResources;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;

public abstract class AbstractActivity extends SwipeBackActivity {
	
	/**
	 * Shared by every instance, and used only to note a layout that has no loading overlay.
	 */
	private static LinkusLogger logger = LinkusLogger.getLogger(AbstractActivity.class.getSimpleName());
	
	public RelativeLayout navigateLayout;
	public View backButton;
	public TextView titleView;
	public TextView funText;
	public ImageView funImage;
	public View loadingLayout;
	public View funButton;
	private ProgressBar loadingIcon;
	private TextView loadingText;

	/**
	 * Gates every toast helper, so a subclass can set it to false to silence all toasts at once.
	 */
	protected boolean toastEnabled = true;

	/**
	 * Starts at 1000, so the first call returns 1000 and the next 1001. DataLoader uses these
	 * values as loader ids, and the atomic counter gives distinct values even when calls come from
	 * several threads.
	 */
	private final AtomicInteger requestCodeCounter = new AtomicInteger(1000);

	public int nextRequestCode() {
		return requestCodeCounter.getAndIncrement();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Resources getResources() {
		// Each call applies a fresh default Configuration to the resources, so settings such as
		// the system font scale are reset before any resource is read through this activity.
		Resources res = super.getResources();
		Configuration conf = new Configuration();
		conf.setToDefaults();
		res.updateConfiguration(conf, res.getDisplayMetrics());
		return res;
	}

	public void hideBackButton() {
		// Looks the view up itself, so this works even if findTitleViews was never called.
		backButton = findViewById(AppResources.id.back_btn);
		if (backButton != null)
			backButton.setVisibility(View.GONE);
	}

	public void hideFunButton() {
		if (funButton != null)
			funButton.setVisibility(View.GONE);
	}

	public void setTitleText(int strId) {
		if (titleView != null)
			titleView.setText(strId);
	}
	
	public void setNavigateBackground(int color){
		if(navigateLayout != null)
			navigateLayout.setBackgroundColor(color);
	} 
	
	public void setTitleText(String title) {
		if (titleView != null)
			titleView.setText(title);
	}

	public void setFunText(int strId) {
		if (funText != null) {
			funText.setVisibility(View.VISIBLE);
			funText.setText(strId);
		}
	}

	public void setFunImage(int rId) {
		if (funImage != null) {
			funImage.setVisibility(View.VISIBLE);
			funImage.setImageResource(rId);
		}
	}

	public void findTitleViews() {
		// Must run after setContentView. The layout must contain a back_btn view, because its
		// click listener is set without a null check, while the other views may be absent.
		navigateLayout = (RelativeLayout) findViewById(AppResources.id.navigate_layout);
		funButton = findViewById(AppResources.id.fun_btn);
		titleView = (TextView) findViewById(AppResources.id.title);
		funText = (TextView) findViewById(AppResources.id.fun_tv);
		funImage = (ImageView) findViewById(AppResources.id.fun_img);
		backButton = findViewById(AppResources.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// Binds the loading overlay at the same time, so a screen that calls findTitleViews or
		// initTitleBar needs no separate call.
		initLoadingLayout();
	}

	public void initTitleBar(int titleResId) {
		findTitleViews();
		setTitleText(titleResId);
	}

	protected void initLoadingLayout() {
		loadingLayout = findViewById(AppResources.id.loading);
		// Without an overlay view, loadingIcon and loadingText stay null, and every later show or
		// hide call does nothing.
		if (loadingLayout == null) {
			logger.v("loadingLayout not exist...");
			return;
		}

		loadingIcon = (ProgressBar) findViewById(AppResources.id.dialogMainIcon);
		loadingText = (TextView) findViewById(AppResources.id.loadingText);
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A visible spinner means loading is in progress, so the tap is ignored. Only the
				// error state, where showLoadingError hid the spinner, restarts loading and hands
				// the retry to onLoadingClick.
				if (loadingIcon == null || loadingIcon.getVisibility() == View.VISIBLE) {
					return;
				}
				showDefaultLoading();
				onLoadingClick();
			}
		});
	}
	
	public void showKeyboardDelayed(final EditText editText){
		// The soft keyboard is requested one second later from a Timer thread, not the UI thread;
		// each call creates its own Timer.
		new Timer().schedule(new TimerTask() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		}, 1000);
	}

	/**
	 * Hook shared by the back key and the back view; a subclass overrides it to intercept leaving
	 * the screen.
	 */
	protected void goBack() {
		finishWithAnim();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key never reaches default handling; goBack decides what happens and the event
		// is reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void openActivity(Class<? extends Activity> activity) {
		Intent intent = new Intent(this, activity);
		startActivityWithAnim(intent);
	}

	public void startActivityWithAnim(Intent intent) {
		startActivity(intent);
		// Must follow the start call so that the slide-left pair replaces the default transition
		// for this launch.
		overridePendingTransition(AppResources.anim.slide_left_in, AppResources.anim.slide_left_out);
	}

	public void startActivityForResultWithAnim(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
		overridePendingTransition(AppResources.anim.slide_left_in, AppResources.anim.slide_left_out);
	}

	public void finishWithAnim() {
		finish();
		// Called right after finish, so the closing screen uses the slide-right pair instead of
		// the default exit animation.
		overridePendingTransition(AppResources.anim.slide_right_in, AppResources.anim.slide_right_out);
	}

	public void showToast(int msgId) {
		if (toastEnabled)
			showShortToast(getString(msgId));
	}

	public void showLongToast(final String msg) {
		if (toastEnabled) {
			// Posting to the UI thread lets background code show toasts.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}

	public void showShortToast(final String msg) {
		if (toastEnabled) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public void showError(LinkusException error) {
		if (error != null) {
			// A null error shows nothing. Otherwise ErrorMessages turns the code into text, and
			// this activity serves as the Context for the resource lookups.
			showShortToast(ErrorMessages.getErrorMessage(error, this));
		}
	}

	/**
	 * Shows overlay, spinner and text together; the null checks cover layouts without some of
	 * these views.
	 */
	public void showLoading(String msg) {
		if (loadingLayout != null)
			loadingLayout.setVisibility(View.VISIBLE);
		if (loadingIcon != null)
			loadingIcon.setVisibility(View.VISIBLE);
		if (loadingText != null) {
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText(msg);
		}
	}

	public void showDefaultLoading() {
		showLoading(AppResources.string.loading);
	}

	public void showLoading(int msgId) {
		showLoading(getString(msgId));
	}

	public void hideLoading() {
		if (loadingLayout != null)
			loadingLayout.setVisibility(View.GONE);
		if (loadingText != null)
			loadingText.setVisibility(View.GONE);
	}

	public void showLoadingError(String msg) {
		if (loadingLayout != null)
			loadingLayout.setVisibility(View.VISIBLE);
		if (loadingText != null) {
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText(msg);
		}
		if (loadingIcon != null) {
			// Hiding the spinner marks the error state, which the overlay's click listener checks
			// before it allows a retry.
			loadingIcon.setVisibility(View.GONE);
		}
	}

	public void showDefaultLoadingError() {
		showLoadingError(AppResources.string.loading_error);
	}

	public void showLoadingError(int msgId) {
		showLoadingError(getString(msgId));
	}

	/**
	 * Empty by default; a subclass overrides it to reload after the user taps the error overlay.
	 */
	public void onLoadingClick() {
	}
	
    protected void hideKeyboard(IBinder token) {
        // A null token, for example from a view not attached to a window, is ignored.
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
