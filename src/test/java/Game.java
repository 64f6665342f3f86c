import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the EAS3D MIDlet in MicroEmulator's headless host, once per test JVM, and drives it the
 * way a player does: through the canvas's key events.
 */
public class Game {

    static GameCanvas canvas;

    // starts the MIDlet and waits until the language list takes keys (its soft key is set)
    static EAS3D start() throws Exception {
        // The host starts once per JVM, and later calls reuse it.
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "EAS3D"});
            waitFor("start", () -> GameMIDlet.getInstance() != null && (Boolean) field(GameMIDlet.getInstance(), "menuReady"));
            canvas = (GameCanvas) GameMIDlet.getInstance().canvas;
        }
        return (EAS3D) GameMIDlet.getInstance();
    }

    // starts the MIDlet (with a SoundControl of the test's, if given), picks a language from the
    // list (0 English, 1 Deutsch), answers the sound question (-6 yes, -7 no), skips intro and
    // splash with a key each, and waits for the main menu
    static EAS3D menu(int language, int soundKey, SoundControl sound) throws Exception {
        EAS3D game = start();
        if (sound != null) game.sound = sound;
        // Each '8' moves the language list's cursor down one item.
        for (int i = 0; i < language; i++) key('8');
        key(-6);
        waitForQuestion();
        key(soundKey);
        waitFor("intro", () -> game.menuState == 3);
        key('5');
        waitFor("splash", () -> (Integer) field(game, "state") > 0);
        key('5');
        // Level 0 with menuState -1 means the main menu takes keys.
        waitFor("main menu", () -> SettingsStore.getLevel() == 0 && game.menuState == -1);
        Thread.sleep(100);
        return game;
    }

    // the main menu: after start-up in English without sound, or once the game is past it
    static EAS3D toMenu() throws Exception {
        if (canvas == null) return menu(0, -7, null);
        waitFor("menu", () -> SettingsStore.getLevel() == 0);
        return (EAS3D) GameMIDlet.getInstance();
    }

    // waits until the sound question takes its soft keys
    static void waitForQuestion() throws Exception {
        waitFor("sound question", () -> (Boolean) field(GameMIDlet.getInstance(), "menuBuilt"));
    }

    // moves a menu list's cursor to the item at index (counted among the shown items) and selects it
    static void choose(int index) throws Exception {
        Thread.sleep(100);
        // '8' moves down and '2' up. The cap of 20 presses ends the loop if the cursor never gets
        // there, and the assertion then fails.
        for (int i = 0; i < 20 && SettingsStore.selectedItem != index; i++) key(SettingsStore.selectedItem < index ? '8' : '2');
        assertEquals("cursor", index, SettingsStore.selectedItem);
        key('5');
    }

    // moves a menu list's cursor to the item showing this label and selects it
    static void pick(String label) throws Exception {
        // The index counts shown items only, as items() drops null rows.
        int index = java.util.Arrays.asList(items()).indexOf(label);
        assertTrue(label + " shown", index >= 0);
        choose(index);
    }

    // the list shown: each item's first line
    static String[] items() throws Exception {
        String[][] lines = field(MessageDialog.class, "itemLines");
        return java.util.Arrays.stream(lines).filter(l -> l != null).map(l -> l[0]).toArray(String[]::new);
    }

    // the label on a soft key (-6 left, -7 right), null when it has none
    static String softKey(int code) throws Exception {
        javax.microedition.lcdui.Command c = field(canvas, code == -6 ? "leftCommand" : "rightCommand");
        return c == null ? null : c.getLabel();
    }

    // the ride in play (EAS3D's Stage) and one of its private fields
    static <T> T stage(String name) throws Exception {
        return field(field(GameMIDlet.getInstance(), "game"), name);
    }

    // the phase of the running Stage (10-17 tutorial, 20-28 career, 30-37 free run and turns)
    static int phase() throws Exception {
        return (Integer) stage("phase");
    }

    // from the menu or a ride: picks a main menu item (index as counted while Continue is hidden),
    // closes the level's opening dialog and waits out the countdown (race phase 24 or 34)
    static void startRide(int item) throws Exception {
        // Level 1 is an in-game dialog, left with the right soft key.
        if (SettingsStore.getLevel() == 1) key(-7);
        waitFor("menu", () -> SettingsStore.getLevel() == 0);
        // With value 6 at 0 the menu shows Continue first, so every item moves down one.
        choose(SettingsStore.getValue(6) == 0 ? item + 1 : item);
        if (item == 1) choose(0); // career: the first level of its list
        waitFor("opening dialog", () -> phase() == 22 || phase() == 32);
        while ((Boolean) stage("dialogOpen")) key('5');
        waitFor("race", () -> phase() == 24 || phase() == 34);
    }

    // waits for the in-game dialog to open and returns its text (set just after the box opens)
    static String dialog() throws Exception {
        waitFor("dialog", () -> SettingsStore.getLevel() == 1 && MessageDialog.hasSavedArgs);
        Thread.sleep(50);
        return MessageDialog.savedText;
    }

    // pages through the in-game dialog with key 5 until it closes; the dialog answers keys on
    // this thread, so the next dialog, opened a frame later, is left alone
    static void closeDialog() throws Exception {
        dialog();
        // Presses without key()'s sleep. The 20-press cap stops a dialog that never closes.
        for (int i = 0; i < 20 && MessageDialog.hasSavedArgs; i++) {
            canvas.keyPressed('5');
            canvas.keyReleased('5');
        }
        Thread.sleep(50);
    }

    // reads a field, private ones included, of an object (or of a class, for a static field)
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the search walks up the
        // superclasses. A Class argument reads a static field, with no instance.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                // Past the last superclass the field does not exist, so the lookup fails.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    // presses and releases a key (digits as '5', soft keys -6 and -7), then lets some frames run
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // The sleep lets the game thread run some frames on the key.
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
        // Deadline 20 s from now, with the check polled every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
