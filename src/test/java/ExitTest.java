/*
 * Walks to the main menu in English without sound, picks Exit, and checks that the game thread
 * ends within five seconds and the host no longer reports this MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: Exit from the main menu ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitFromTheMenuEndsTheLoopAndTheMidlet() throws Exception {
        EAS3D game = Game.menu(0, -7, null);
        Thread loop = (Thread) Game.field(game, "gameThread");
        Game.pick("Exit");
        loop.join(5000);
        assertEquals(4, SettingsStore.getLevel());
        assertFalse("main loop ended", loop.isAlive());
        assertNotSame("host told the MIDlet is destroyed", game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
