/*
 * Base of the Robolectric game tests. start builds PinballAppLite through setup, then creates the
 * GL surface on a separate thread, as frame does for each draw. The test thread is therefore never
 * the view's render thread, and events queued from it wait for the next frame.
 */
package se.valranor.pinball.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import se.valranor.jni.NativeGlView;
import se.valranor.pinball.lite.PinballAppLite;
import stubs.ScoreServer;

/**
 * Plays the host's part: starts PinballAppLite as Android does, with the score-server stand-in up,
 * and calls the view's Renderer on a thread of its own as the GL host does. What the engine
 * stand-in was sent is read from its log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    /**
     * Every glGetString call answers with this string, so vendor, renderer and version all read as
     * it. Tests change it before start to pick the renderer-based defaults.
     */
    protected String renderer = "Adreno (TM) 320";
    protected ActivityController<PinballAppLite> controller;
    protected PinballAppLite activity;
    protected Pinball pinball;
    protected NativeGlView view;
    /**
     * Every method but glGetString returns null, which suits void calls such as glViewport.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getName().equals("glGetString") ? renderer : null);

    @Before public void startServer() throws Exception {
        ScoreServer.start();
    }

    protected void start() throws InterruptedException {
        controller = Robolectric.buildActivity(PinballAppLite.class).setup();
        activity = controller.get();
        pinball = activity.pinball;
        view = pinball.pinballView;
        // The first surface creation also runs the view's init callback.
        onGlThread(() -> view.onSurfaceCreated(gl, null));
    }

    protected void stop() {
        controller.pause().stop().destroy();
    }

    protected void frame() throws InterruptedException {
        onGlThread(() -> view.onDrawFrame(gl));
    }

    /**
     * A new thread each time, joined before returning, so the call has finished when the test goes
     * on.
     */
    private void onGlThread(Runnable r) throws InterruptedException {
        Thread thread = new Thread(r);
        thread.start();
        thread.join();
    }

    protected static List<String> engine() {
        return ShadowLog.getLogsForTag("nena_jni").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, running main-looper tasks each round so
     * AsyncTask results arrive, then fails if still not done.
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
