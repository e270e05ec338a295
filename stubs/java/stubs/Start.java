package stubs;

import org.junit.Test;

import se.valranor.pinball.common.GameHost;

/**
 * Starts the game as Android would, with Robolectric as the host: PinballAppLite is created,
 * started and resumed with the engine and score-server stand-ins, its surface is created with the
 * renderer named by -Drenderer and one frame is drawn, what the engine was sent is printed, and the
 * activity is paused and destroyed.
 */
public class Start extends GameHost {

    @Test public void run() throws Exception {
        renderer = System.getProperty("renderer", renderer);
        start();
        frame();
        stop();
        for (String line : engine()) {
            System.out.println("engine: " + line);
        }
    }
}
