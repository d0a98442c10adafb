/*
 * Supplies a fixed number of pages to a view pager; each page is a new fragment whose view is a
 * blank View, and the pager calls getItem only for pages it has not yet created.
 */
package com.mirovo.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The slideshow's six pages. Each page is empty: the slideshow shows the page's image itself.
 */
public class TestFragmentAdapter extends FragmentPagerAdapter {
	private static final int PAGES = 6;

	public TestFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return new Page();
	}

	@Override
	public int getCount() {
		return PAGES;
	}

	public static class Page extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new View(inflater.getContext());
		}
	}
}
