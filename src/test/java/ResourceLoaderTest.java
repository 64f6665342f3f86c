/*
 * Checks ResourceLoader's per-language string tables, its %U argument filling, and the bytes and
 * images read from the pack "r". The game is started and then paused, so the main loop does not
 * draw while loadStrings swaps the table. Loading a language replaces the whole table, so every id
 * read afterwards comes from that language.
 */
import static org.junit.Assert.*;

import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;

/** Strings of each language from "l", their %U / %0U arguments, and the pack "r" as music and art read it. */
public class ResourceLoaderTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.menu(0, -7, null);
        Game.start().pauseApp(); // the main loop stops drawing
    }

    @Test
    public void eachLanguageLoadsItsWholeTable() throws Exception {
        assertArrayEquals(new String[] {"English", "Deutsch"}, ResourceLoader.readLocales());
        ResourceLoader.loadStrings(1);
        assertEquals("Hauptmenü", ResourceLoader.getString(76));
        assertEquals("Level %U", ResourceLoader.getString(0));
        assertEquals("Bestenliste", ResourceLoader.getString(130));
        ResourceLoader.loadStrings(0);
        assertEquals("Main menu", ResourceLoader.getString(76));
        assertEquals("High scores", ResourceLoader.getString(130));
        // A negative id yields null rather than an exception.
        assertNull(ResourceLoader.getString(-1));
    }

    @Test
    public void argumentsFillPercentU() throws Exception {
        assertEquals("Score: 5", ResourceLoader.formatString(10, new String[] {"5"}));
        // formatString fills in a copy; the table keeps its %U pattern.
        assertEquals("the table keeps the pattern", "Score: %U", ResourceLoader.getString(10));
        // Arguments fill the %U markers in order: two here, four in the next string.
        assertEquals("Steer left with 4 and right with 6.", ResourceLoader.formatString(39, new String[] {"4", "6"}));
        assertEquals("Grind a rail, jump off with 5 and do a trick with 1, 2 or 3.",
            ResourceLoader.formatString(49, new String[] {"5", "1", "2", "3"}));
    }

    @Test
    public void packedAndOwnFileResourcesRead() throws Exception {
        for (int tune = 19; tune <= 22; tune++) {
            // Each of the ids 19 to 22 starts with the MIDI header "MThd".
            assertEquals("MIDI " + tune, "MThd", new String(ResourceLoader.readBytes(tune, "r"), 0, 4));
        }
        // Id 27 reads back at the full length of the separate file 27 in the build output.
        assertEquals(new File("target/classes/27").length(), ResourceLoader.readBytes(27, "r").length);
        assertEquals(50, ResourceLoader.loadImage(8, "r").getWidth());
        assertEquals(7, ResourceLoader.loadImage(8, "r").getHeight());
    }
}
