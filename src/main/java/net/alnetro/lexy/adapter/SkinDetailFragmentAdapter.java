/*
 * Feeds a ViewPager with a fixed list of fragments and matching tab titles, both taken by
 * position. The page count comes from the fragment list, so the titles list needs at least as many
 * entries.
 */
package net.alnetro.lexy.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class SkinDetailFragmentAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;
	private ArrayList<String> titles;

	public SkinDetailFragmentAdapter(FragmentManager fm,
			ArrayList<Fragment> fragments, ArrayList<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
