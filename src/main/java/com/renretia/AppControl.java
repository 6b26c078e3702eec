package com.renretia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * App-wide helpers: the application context, switching screens and tabs, the action bar and the
 * links to the project's pages.
 */
public class AppControl {
    private static Context applicationContext = null;
    /** The tab ActivityHome opens on next; -1 means none requested. */
    private static int nextTab = -1;
    /** The shop's hint price text; null while it is not known. */
    private static String hintPrice = null;

    public static Context getApplicationContext() {
        return applicationContext;
    }
    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /**
     * Opens the given activity. param becomes the intent extra "param". restart clears the back
     * stack and finishes the current activity. transition: 1 slides back (in from the left),
     * 2 slides forward (in from the right), 3 fades, 4 pushes up; any other value keeps the
     * default.
     */
    public static void switchToActivity(Activity activity, Class<?> target, boolean restart, int transition, String param) {
        Intent intent = new Intent(activity, target);
        if (param != null) intent.putExtra("param", param);
        if (restart) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        if (restart) activity.finish();

        switch (transition) {
            case 1: activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); break;
            case 2: activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); break;
            case 3: activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); break;
            case 4: activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out); break;
        }
    }

    /**
     * Drops the session and opens the login screen. May be called from a worker thread; the switch
     * runs on the UI thread, posted ahead of the caller's onPostExecute.
     */
    public static void switchToLogin(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeCurrentSession();
                switchToActivity(activity, ActivityLogin.class, true, 3, null);
            }
        });
    }

    /**
     * Forgets the stored and the in-memory session, and the data loaded for it that the next
     * player must not reuse (the preloaded single-player game, the ranking).
     */
    public static void removeCurrentSession() {
        Settings.setSavedSessionKey(null);
        Settings.save();
        Player.setSessionKey(null);
        Player.setCurrentSinglePlayerGame(null);
        Ranking.setNames(null);
    }

    /**
     * Puts the app's own bar (R.layout.action_bar) on the screen. Its buttons stay hidden until the
     * screen shows the ones it uses.
     */
    public static void applyActionBarSettings(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(LayoutInflater.from(activity).inflate(R.layout.action_bar, null),
                new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the given page of the activity's R.id.pager.
     */
    public static void switchToTab(int tab, Activity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
    }

    public static void setNextTab(int tab) {
        nextTab = tab;
    }

    /**
     * Returns the requested tab once; later calls return -1 until another one is set.
     */
    public static int getNextTab() {
        int tab = nextTab;
        nextTab = -1;
        return tab;
    }

    public static void openFacebook(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Language.get(R.string.facebook_url))));
    }

    public static void openTwitter(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Language.get(R.string.twitter_url))));
    }

    public static String getHintPrice() {
        return hintPrice;
    }
}
