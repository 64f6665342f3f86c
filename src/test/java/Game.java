import javax.microedition.lcdui.Canvas;

/**
 * Starts the EAS3D MIDlet in MicroEmulator's headless host, once per test JVM, and drives it the
 * way a player does: through the canvas's key events.
 */
public class Game {

    static GameCanvas canvas;

    // starts the MIDlet and waits until its canvas is shown
    static EAS3D start() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "EAS3D"});
            waitFor("start", () -> GameMIDlet.getInstance() != null && GameMIDlet.getInstance().menuState > 0);
            canvas = (GameCanvas) GameMIDlet.getInstance().canvas;
        }
        return (EAS3D) GameMIDlet.getInstance();
    }

    // presses and releases a key (digits as '5', soft keys -6 and -7), then lets some frames run
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(150);
    }

    // holds a key down for the given time
    static void hold(int code, int millis) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(millis);
        canvas.keyReleased(code);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    // waits up to 20 s for a condition, failing with its name
    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
