/*
 * Hosts the main tabbed screen: a view pager filled by TabController, a sliding tab strip bound to
 * it, and a settings button. The opening tab comes from AppControl.getNextTab or, when that
 * returns -1, from the launching intent's param extra. The setters store tab fragment references,
 * which the page change listener uses to tell the newly selected tab that it is visible. On
 * creation it may also start a background request for a new single-player game, and it moves
 * straight on to the versus menu when the intent asks for that.
 */
package com.renretia;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class ActivityHome extends AppCompatActivity {
    private ActivityHome thisActivity;
    private TabUploads tabUploads = null;
    private TabPlay tabPlay = null;
    private TabRanking tabRanking = null;
    private TabShop tabShop = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        AppControl.applyActionBarSettings(this);

        thisActivity = this;

        ImageView settingsButton = (ImageView) findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppControl.switchToActivity(thisActivity, ActivitySettings.class, false, 2, null);
            }
        });
        settingsButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(settingsButton);

        ViewPager mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(new TabController(getSupportFragmentManager()));

        PagerSlidingTabStrip mTabStrip = (PagerSlidingTabStrip)findViewById(R.id.pagerStrip);
        mTabStrip.setShouldExpand(true);
        mTabStrip.setTabBackground(android.R.color.transparent);
        mTabStrip.setViewPager(mPager);

        // -1 means no tab was requested, so the intent extra decides between the uploads and play
        // tabs.
        int currentTab = AppControl.getNextTab();
        if (currentTab == -1) {
            Bundle extras = getIntent().getExtras();
            // Only the exact value forward_to_uploads opens the uploads tab; a missing or
            // different param opens play.
            if (extras != null && extras.getString("param") != null && Objects.equals(extras.getString("param"), "forward_to_uploads"))
                mPager.setCurrentItem(TabController.TAB_UPLOADS);
            else
                mPager.setCurrentItem(TabController.TAB_PLAY);
        } else {
            mPager.setCurrentItem(currentTab);
        }

        // Registered after setCurrentItem, so the initial selection does not trigger
        // onVisibleToUser.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each reference stays null until its setter has run, so a tab whose fragment has
                // not been stored yet is skipped.
                if (position == TabController.TAB_UPLOADS && tabUploads != null)
                    tabUploads.onVisibleToUser();
                if (position == TabController.TAB_PLAY && tabPlay != null)
                    tabPlay.onVisibleToUser();
                if (position == TabController.TAB_RANKING && tabRanking != null)
                    tabRanking.onVisibleToUser();
                if (position == TabController.TAB_SHOP && tabShop != null)
                    tabShop.onVisibleToUser();
            }
        });

        // A new game is requested only when none is available; the request runs off the main
        // thread and nothing is shown for it.
        if (!Player.isSingleplayerGameAvailable())
            new BackgroundPreloadNewGame(this).execute();

        // check if forward to versus overview activity is needed
        Bundle extras = getIntent().getExtras();
        // The extra is removed before switching so that a later read of the same intent does not
        // forward again.
        if (extras != null && extras.getString("param") != null && extras.getString("param").equals("forward_to_versus_overview")) {
            getIntent().removeExtra("param");
            AppControl.switchToActivity(this, ActivityVersusMenu.class, false, 2, null);
        }
    }

    public void setTabUploads(TabUploads fragment) {
        tabUploads = fragment;
    }

    public void setTabPlay(TabPlay fragment) {
        tabPlay = fragment;
    }

    public void setTabRanking(TabRanking fragment) {
        tabRanking = fragment;
    }

    public void setTabShop(TabShop fragment) {
        tabShop = fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that the shop's billing helper handles is consumed; any other result goes to
        // the default handling.
        if (!tabShop.billingHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ViewPager mPager = (ViewPager)findViewById(R.id.pager);
        // Back from any other tab returns to the play tab; only on the play tab does it close the
        // screen.
        if (mPager.getCurrentItem() != TabController.TAB_PLAY) {
            AppControl.switchToTab(TabController.TAB_PLAY, this);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    private static class BackgroundPreloadNewGame extends AsyncTask<Void, Void, String> {
        private final WeakReference<ActivityHome> activityReference;

        BackgroundPreloadNewGame(ActivityHome context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... none) {
            String errorMessage = "";

            try {
                // Runs on the background thread; failures, NotLoggedInException included, end here
                // without reaching the UI.
                API.newSinglePlayerGame();
            } catch (APIException e) {
                errorMessage = e.getMessage();
            } catch (NotLoggedInException e) {}

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {}
    }
}
