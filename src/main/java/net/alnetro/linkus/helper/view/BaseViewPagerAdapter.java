/*
 * Abstract generic PagerAdapter base that declares no members of its own.
 */
package net.alnetro.linkus.helper.view;

import android.support.v4.view.PagerAdapter;

public abstract class BaseViewPagerAdapter<T> extends PagerAdapter {
}
