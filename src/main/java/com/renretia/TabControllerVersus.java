/*
 * Pager adapter for the two versus tabs. Positions 0 and 1 map to an overview fragment and a
 * new-game fragment, with localized titles built once in the constructor and kept in the same
 * order.
 */
package com.renretia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabControllerVersus extends FragmentPagerAdapter {
	
	public static final int TAB_VERSUS_OVERVIEW = 0;
	public static final int TAB_VERSUS_NEW = 1;

	private final int PAGE_COUNT = 2;
	private final String tabtitles[];

	public TabControllerVersus(FragmentManager fm) {
        super(fm);
		tabtitles = new String[] {
                Language.get(R.string.tab_title_versus_overview),
                Language.get(R.string.tab_title_versus_new)};
	}
	
	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 or 1 returns null.
		switch (position) {
		case TAB_VERSUS_OVERVIEW:
			return new TabVersusOverview();
		case TAB_VERSUS_NEW:
			return new TabVersusNew();
		}
		return null;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return tabtitles[position];
	}
}
