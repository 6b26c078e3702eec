/*
 * Start command, not a test: runs the app under Robolectric (its host here) as a person would start it,
 * against the stand-in game server: the launcher activity that the manifest names, then every screen that
 * it opens, and prints the screen showing and its visible texts.
 * README: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubhost;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import stubserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The screen in front. */
    public static Activity current;
    private static Bitmap frame;
    private static final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private static final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<>());

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start(GameServer.DEFAULT_PORT);
        try {
            launch();
            run(8000);
            System.out.println(describe());
        } finally {
            server.stop();
        }
    }

    /** Starts the activity that the manifest names as launcher. */
    public static Activity launch() {
        screens.clear();
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the screen that an intent names and puts it in front, as Android would: the screen below is
     * stopped, or with FLAG_ACTIVITY_CLEAR_TASK the whole task is cleared.
     */
    public static Activity open(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            screens.clear();
        }
        screens.removeIf(screen -> screen.get().isFinishing());
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(screen, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        current = screens.get(screens.size() - 1).get();
        return current;
    }

    /**
     * A configuration change that the screen doesn't handle itself (the device's language or theme, say): the
     * screen in front is destroyed and created anew, as Android does.
     */
    public static Activity recreate() {
        current = screens.get(screens.size() - 1).recreate().get();
        return current;
    }

    /** When the screen in front has finished, the one below comes back to the front. */
    private static void back() {
        if (!current.isFinishing()) {
            return;
        }
        screens.removeIf(screen -> screen.get().isFinishing());
        if (!screens.isEmpty()) {
            current = screens.get(screens.size() - 1).start().resume().get();
        }
    }

    /** Lets the app run for the given time of its clock: the main thread, its background work, and the screens it opens. */
    public static Activity run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            step();
        }
        return current;
    }

    /**
     * One step of 50 ms: the main thread runs, the screen in front is drawn as a device draws each frame
     * (scrolling views settle while drawn), its surfaces are created, and the screens that the app started
     * meanwhile are opened.
     */
    public static void step() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View decor = current.getWindow().getDecorView();
        if (decor.getWidth() > 0) {
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            decor.draw(new Canvas(frame));
        }
        createSurfaces(decor);
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                open(next);
            }
        }
        back();
    }

    /** Creates the surface of each shown SurfaceView once, as the device does when it comes on screen. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView && view.isShown() && surfaces.add(view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The screen in front, the dialog over it if one shows, and their visible texts. */
    public static String describe() {
        StringBuilder out = new StringBuilder("Screen: " + current.getClass().getSimpleName() + "\n");
        texts(current.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
