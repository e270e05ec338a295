package stubs;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import se.valranor.pinball.lite.PinballAppLite;

/**
 * Starts the game as Android would, with Robolectric as the host: PinballAppLite is created,
 * started and resumed with the engine stand-in and the score-server stand-in, then the GL host's
 * part is played once (surface created with the renderer named by -Drenderer, one frame), what
 * the engine was sent is printed, and the activity is paused and destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        ScoreServer.start();
        final String renderer = System.getProperty("renderer", "Adreno (TM) 320");
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? renderer : null);

        ActivityController<PinballAppLite> controller = Robolectric.buildActivity(PinballAppLite.class).setup();
        GLSurfaceView.Renderer view = controller.get().pinball.pinballView;
        Thread glThread = new Thread(() -> {
            view.onSurfaceCreated(gl, null);
            view.onSurfaceChanged(gl, 800, 480);
            view.onDrawFrame(gl);
        });
        glThread.start();
        glThread.join();

        controller.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nena_jni")) {
            System.out.println("engine: " + item.msg);
        }
    }
}
