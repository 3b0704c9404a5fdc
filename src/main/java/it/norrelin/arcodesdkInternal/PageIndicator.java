/*
 * Fills the group with one inflated element per adapter page, counting none when the pager has no
 * adapter. It then marks as selected only the element at the current page, at construction and in
 * each onPageSelected. The constructor does not register the listener, so the caller must add it
 * to the pager. The element count is fixed at construction.
 */
package it.norrelin.arcodesdkInternal;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * One element per page of the pager in the group, the current page's element selected.
 */
public class PageIndicator implements ViewPager.OnPageChangeListener {

	private final ViewGroup group;

	public PageIndicator(ViewGroup group, ViewPager pager, int elementLayout) {
		this.group = group;
		LayoutInflater inflater = LayoutInflater.from(group.getContext());
		int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		for (int i = 0; i < count; i++)
			group.addView(inflater.inflate(elementLayout, group, false));
		onPageSelected(pager.getCurrentItem());
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < group.getChildCount(); i++)
			group.getChildAt(i).setSelected(i == position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
