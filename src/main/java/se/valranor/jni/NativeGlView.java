package se.valranor.jni;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface view that runs a NativeApp. It is its own Renderer: each frame runs the queued
 * events, then steps the app by the time since the last frame.
 */
public class NativeGlView extends GLSurfaceView implements GLSurfaceView.Renderer {

    public interface Callback {
        void onError(Throwable error);
        void onInit();
    }

    private final NativeApp app;
    private Callback callback;
    private final ArrayList<Runnable> events = new ArrayList<Runnable>();
    private volatile Thread renderThread;
    private volatile boolean stopped = false;
    private boolean initDone = false;
    private long lastFrameTime;
    private String[] rendererName;
    private final ScaleGestureDetector scaleDetector;

    public NativeGlView(NativeApp app, Context context) {
        super(context);
        this.app = app;
        setEGLContextClientVersion(2);
        setRenderer(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                onPinch(0, 0.0f);
                return true;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                onPinch(1, detector.getScaleFactor() - 1.0f);
                return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector detector) {
                onPinch(2, 0.0f);
            }
        });
    }

    public void setCallbackHandler(Callback callback) {
        this.callback = callback;
    }

    /**
     * Vendor, renderer and version as read on the surface, or null before it was created.
     */
    public String[] getRendererName() {
        return rendererName;
    }

    /**
     * Called with state 0 at the begin of a pinch, 1 at each change and 2 at its end; delta is the
     * change of scale.
     */
    public void onPinch(int state, float delta) {
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Runs the event at once on the render thread, else before the next frame.
     */
    public void queueEvent(int type, Runnable event) {
        if (stopped) {
            return;
        }
        if (Thread.currentThread() == renderThread) {
            event.run();
        } else {
            synchronized (events) {
                events.add(event);
            }
        }
    }

    /**
     * Restarts the frame clock, so that the time spent paused is not simulated.
     */
    public void resumeTime() {
        lastFrameTime = SystemClock.uptimeMillis();
    }

    /**
     * Ends frames and events for good.
     */
    public void requestStop() {
        stopped = true;
        synchronized (events) {
            events.clear();
        }
    }

    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        renderThread = Thread.currentThread();
        rendererName = new String[] {
                gl.glGetString(GL10.GL_VENDOR), gl.glGetString(GL10.GL_RENDERER), gl.glGetString(GL10.GL_VERSION) };
        resumeTime();
        if (!initDone) {
            initDone = true;
            try {
                callback.onInit();
            } catch (Throwable error) {
                callback.onError(error);
            }
        }
    }

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    @Override public void onDrawFrame(GL10 gl) {
        renderThread = Thread.currentThread();
        try {
            ArrayList<Runnable> queued;
            synchronized (events) {
                queued = new ArrayList<Runnable>(events);
                events.clear();
            }
            for (Runnable event : queued) {
                if (!stopped) {
                    event.run();
                }
            }
            long now = SystemClock.uptimeMillis();
            float seconds = (now - lastFrameTime) / 1000.0f;
            lastFrameTime = now;
            if (!stopped) {
                app.simulate(seconds);
            }
        } catch (Throwable error) {
            callback.onError(error);
        }
    }
}
