/*
 * A Screen whose input, frame, paint and command handlers, and its static log method, all have
 * empty bodies, so calling any of them has no effect. The private constructor means no instance
 * can be made from outside the class.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class DebugMenu
    implements Screen
{

    private static DebugMenu instance = null;
    private static boolean enabled = false;
    private static int maxLines = 10;
    private static int selectedIndex = 1;
    private static CommandBar menu = null;
    /**
     * Row 0 holds four option labels and row 1 a state word in the same column, matching the four
     * entries of optionStates.
     */
    private static String[][] optionLabels = {
        {
            "Show verbose", "Show enter/exit", "Show exception", "Show free memory"
        }, {
            "On", "On", "On", "On"
        }
    };
    private static int selectedRow = -1;
    private static boolean dirty = false;
    private static boolean visible = false;
    private static int scroll = 0;
    private static int pageSize = 6;
    private static boolean wrap = true;
    private static boolean showStatus = false;
    private static boolean active = false;
    private static Command okCommand = null;
    private static Command backCommand = null;
    private static boolean[] optionStates = {
        true, true, true, true
    };
    private static Throwable lastError = null;
    private static boolean running = true;

    private DebugMenu() {
    }

    public void tick() {
    }

    public void enter() {
    }

    public void onPress(int x, int y) {
    }

    public void onFrame(int x, int y) {
    }

    public void onRepeat(int x, int y) {
    }

    public void onRelease(int x, int y) {
    }

    public void paint(Graphics g, boolean flag) {
    }

    public void onCommand(Command command) {
    }

    /**
     * Accepts any text, including null, and discards it.
     */
    public static void log(String text) {
    }
}
