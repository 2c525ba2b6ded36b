/*
 * Hands a ViewPager its pages from the fragment list given at construction. A position indexes
 * that list directly and the page count is its size, so the list must not change behind the
 * pager's back.
 */
package mellow.cyan.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager中的Fragment页面
 */
public class FragmentAdapter extends FragmentPagerAdapter {
	private final List<Fragment> listFragments;

	public FragmentAdapter(FragmentManager manager, List<Fragment> listFragments) {
		super(manager);
		this.listFragments = listFragments;
	}

	@Override
	public Fragment getItem(int position) {
		return listFragments.get(position);
	}

	@Override
	public int getCount() {
		return listFragments.size();
	}
}
