// Stand-in for the SwipeBackLayout library's activity (not served): the app uses only what FragmentActivity gives, so no swipe-to-close gesture here.
package me.imid.swipebacklayout.lib.app;

import android.support.v4.app.FragmentActivity;

public class SwipeBackActivity extends FragmentActivity {
}
