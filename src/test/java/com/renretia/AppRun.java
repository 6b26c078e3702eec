package com.renretia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renretia.InAppBilling.IabHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubhost.StartApp;
import stubserver.GameServer;

import static org.junit.Assert.fail;

/**
 * Runs the app as a person would, under Robolectric, against one stand-in game server for the whole run:
 * each test starts a fresh install (a new process' static state) and drives the screens by their views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    static GameServer server;

    @Before
    public void freshInstall() {
        if (server == null) {
            server = GameServer.start(GameServer.DEFAULT_PORT);
        }
        Player.setSessionKey(null);
        Player.setCurrentSinglePlayerGame(null);
        Player.setCurrentVersusGame(null);
        Ranking.setNames(null);
        IabHelper.testPurchasesPaid = false;
        AppControl.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    /** Starts the app from the launcher. */
    static Activity launch() throws InterruptedException {
        StartApp.launch();
        return StartApp.run(600);
    }

    /** A guest who has played the introduction, with the app started from the launcher: Home opens. */
    static ActivityHome guestAtHome() throws Exception {
        Settings.load();
        API.createTemporaryAccount();
        Settings.setIntroductionCompleted("true");
        Settings.save();
        launch();
        return (ActivityHome) until(ActivityHome.class);
    }

    static Activity screen() {
        return StartApp.current;
    }

    static void run(long millis) throws InterruptedException {
        StartApp.run(millis);
    }

    /** Lets the app run until the condition holds; fails with what the screen shows after 20 s of its clock. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            StartApp.step();
        }
        fail("No " + what + ". " + StartApp.describe());
    }

    /** Lets the app run until the given screen is in front, and returns it. */
    static Activity until(Class<? extends Activity> screen) throws InterruptedException {
        until(screen.getSimpleName(), () -> screen.isInstance(StartApp.current) && StartApp.current.getWindow().getDecorView().getWidth() > 0);
        return StartApp.current;
    }

    static <T extends View> T view(int id) {
        T view = StartApp.current.findViewById(id);
        if (view == null) {
            fail("No view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + ". " + StartApp.describe());
        }
        return view;
    }

    static void click(int id) {
        view(id).performClick();
    }

    static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The dialog showing now, or null; a progress dialog doesn't count. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Waits for a dialog and returns its message. */
    static String dialogMessage() throws InterruptedException {
        until("dialog", () -> dialog() != null);
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the dialog showing now and lets the app go on. */
    static void press(int whichButton) throws InterruptedException {
        AlertDialog dialog = dialog();
        dialog.getButton(whichButton).performClick();
        run(300);
    }

    /** Slides the guess screen's panel up to the map and waits until it settles there. */
    static void openMap() throws InterruptedException {
        SlidingUpPanelLayout panel = view(R.id.sliding_layout);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        until("map open", () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        run(500);
    }

    /** Taps the map at the given share of its width and height. */
    static void tapMap(float x, float y) throws InterruptedException {
        touchMap(x, y);
        run(1000);
    }

    /** Taps the map at the given share of its width and height, and returns at once. */
    static void touchMap(float x, float y) {
        View map = ((FragmentActivity) StartApp.current).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * map.getWidth(), y * map.getHeight(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x * map.getWidth(), y * map.getHeight(), 0));
    }

    /** Taps the tab's title in Home's tab strip. */
    static void tab(int tab) throws InterruptedException {
        ((ViewGroup) ((ViewGroup) view(R.id.pagerStrip)).getChildAt(0)).getChildAt(tab).performClick();
        run(300);
    }

    /** Stops the stand-in server, runs the steps, and starts a new one (it forgets every account). */
    static void offline(Steps steps) throws Exception {
        server.stop();
        try {
            steps.run();
        } finally {
            server = GameServer.start(GameServer.DEFAULT_PORT);
        }
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Asks the stand-in server directly, with the player's session, what it now holds. */
    static JSONObject ask(String action, String... pairs) throws Exception {
        ArrayList<RequestElement> request = new ArrayList<>();
        request.add(new RequestElement("action", action));
        request.add(new RequestElement("session_id", Player.getSessionKey()));
        for (int i = 0; i < pairs.length; i += 2) {
            request.add(new RequestElement(pairs[i], pairs[i + 1]));
        }
        return new JSONObject(Network.request(request));
    }
}
