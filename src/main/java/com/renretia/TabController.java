/*
 * Feeds the home screen's ViewPager with four tabs. getItem builds a new fragment for each index
 * constant, and getPageTitle reads localized titles that the constructor fixes once. The TAB_
 * constants, PAGE_COUNT and the order of the title array must stay in step, because each of them
 * is indexed by the same position.
 */
package com.renretia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * TabController
 *
 * <br><br>
 * The Controller for the four tabs of the {@link ActivityHome}.
 */

public class TabController extends FragmentPagerAdapter {

    public static final int TAB_UPLOADS = 0;
    public static final int TAB_PLAY = 1;
    public static final int TAB_RANKING = 2;
    public static final int TAB_SHOP = 3;

    final int PAGE_COUNT = 4;
	private final String tabtitles[];

    /**
     * Constructor of the class.
     * Defines the titles of the four tabs.
     **/
	public TabController(FragmentManager fm) {
        super(fm);
		tabtitles = new String[] {
                Language.get(R.string.tab_title_uploads),
                Language.get(R.string.tab_title_play),
                Language.get(R.string.tab_title_ranking),
                Language.get(R.string.tab_title_shop)};
	}
	
	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Any position other than the four constants falls through to return null.
		switch (position) {
		case TAB_UPLOADS:
			return new TabUploads();
		case TAB_PLAY:
			return new TabPlay();
		case TAB_RANKING:
			return new TabRanking();
		case TAB_SHOP:
			return new TabShop();
		}
		return null;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// A position outside 0–3 throws ArrayIndexOutOfBoundsException.
		return tabtitles[position];
	}
}
