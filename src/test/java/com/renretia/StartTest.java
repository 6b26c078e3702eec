/*
 * Starts the app through AppRun's helpers and checks the first screen. A plain launch stays on the
 * splash activity with both the continue and new-player buttons shown, and guestAtHome ends with
 * the pager on the play tab.
 */
package com.renretia;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppRun {
    @Test
    public void freshInstallOffersNewPlayerAndContinue() throws Exception {
        launch();
        until("buttons", () -> view(R.id.continue_game).getVisibility() == View.VISIBLE);
        assertEquals(ActivitySplash.class, screen().getClass());
        assertEquals(View.VISIBLE, view(R.id.new_player).getVisibility());
    }

    @Test
    public void savedSessionOpensHomeOnThePlayTab() throws Exception {
        guestAtHome();
        until("play tab", () -> ((android.support.v4.view.ViewPager) view(R.id.pager)).getCurrentItem() == TabController.TAB_PLAY);
    }
}
