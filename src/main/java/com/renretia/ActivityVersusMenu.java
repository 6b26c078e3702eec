package com.renretia;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Versus screen holding two tabs: the match overview at 0 and a new match at 1.
 */
public class ActivityVersusMenu extends AppCompatActivity {
    private TabVersusOverview tabVersusOverview = null;
    private TabVersusNew tabVersusNew = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_versus_menu);

        AppControl.applyActionBarSettings(this);

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        backButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(backButton);

        // Reloads the overview; TabVersusNew hides the button while it is shown
        ImageView reloadButton = (ImageView) findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabVersusOverview != null)
                    tabVersusOverview.reloadVersusGames();
            }
        });
        reloadButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(reloadButton);

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new TabControllerVersus(getSupportFragmentManager()));

        PagerSlidingTabStrip mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.pagerStrip);
        mTabStrip.setShouldExpand(true);
        mTabStrip.setTabBackground(android.R.color.transparent);
        mTabStrip.setViewPager(mPager);

        // Tabs register themselves through the setters, and each is notified only if it has
        // already registered. The overview at 0 is shown first and loads on resume.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == TabControllerVersus.TAB_VERSUS_OVERVIEW && tabVersusOverview != null)
                    tabVersusOverview.onVisibleToUser();
                if (position == TabControllerVersus.TAB_VERSUS_NEW && tabVersusNew != null)
                    tabVersusNew.onVisibleToUser();
            }
        });
    }

    public void setTabVersusOverview(TabVersusOverview fragment) {
        tabVersusOverview = fragment;
    }

    public void setTabVersusNew(TabVersusNew fragment) {
        tabVersusNew = fragment;
    }

    @Override
    public void onBackPressed() {
        // Home is still below this screen, so closing it returns there.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
