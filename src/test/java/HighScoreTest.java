/*
 * Tests the high-score table in two ways. A real ride's summary must rank first and then appear in
 * the menu's table. HighScoreScreen.lookup is also called directly on a fresh screen after the
 * "HoF" record is deleted. lookup returns the one-based rank a score takes, or 9 when the score
 * stays out, and saves the table, which saved() reads back. A second screen built from the record
 * shows that the table outlives the screen that wrote it.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9, high scores: a finished run ranked into the table, kept in "HoF", shown from the menu. */
public class HighScoreTest {

    @BeforeClass
    public static void menu() throws Exception {
        Game.toMenu();
    }

    // the eight scores kept in the "HoF" record: the last name, then eight names and scores
    static int[] saved() throws Exception {
        DataInputStream in = SettingsStore.openInput("HoF");
        in.readUTF();
        int[] scores = new int[8];
        for (int i = 0; i < 8; i++) {
            in.readUTF();
            scores[i] = in.readInt();
        }
        SettingsStore.flushStore();
        return scores;
    }

    // a high-score screen as the game attaches one at start-up, reading "HoF"
    static HighScoreScreen screen() {
        GameMIDlet game = GameMIDlet.getInstance();
        HighScoreScreen screen = new HighScoreScreen();
        screen.attach(game, game.menuScreen, game.canvas);
        return screen;
    }

    @Test
    public void finishedRunIsRankedIntoTheSavedTableShownFromTheMenu() throws Exception {
        Game.startRide(2);
        Game.waitFor("summary", () -> (Integer) Game.stage("phase") == 36);
        String summary = MessageDialog.savedText;
        assertTrue(summary, summary.contains("New high score!"));
        // (?s) lets .* run across the whole multi-line text, leaving just the digits after Total:.
        int total = Integer.parseInt(summary.replaceAll("(?s).*Total: (\\d+).*", "$1"));
        assertTrue(total > 0);
        assertEquals(total, saved()[0]);

        while ((Boolean) Game.stage("dialogOpen")) Game.key('5');
        Game.waitFor("menu", () -> SettingsStore.getLevel() == 0);
        Game.choose(6); // High scores (no Continue after a finished run)
        Game.waitFor("high scores", () -> SettingsStore.getLevel() == 2);
        // Polls until the first page's lines, joined, show the total in first place.
        Game.waitFor("the table", () -> String.join("|", (String[]) ((String[][]) Game.field(MessageDialog.class, "pageLines"))[0]).contains("1.  " + total));
        Game.key(-7);
        Game.waitFor("back to the menu", () -> SettingsStore.getLevel() == 0);
    }

    @Test
    public void onlyScoresAboveTheEighthEnter_tiesGoBelow_theRestShiftDown() throws Exception {
        RecordStore.deleteRecordStore("HoF");
        HighScoreScreen table = screen(); // no record: starts an empty (all 0) table
        // Trace: the all-zero table keeps 0 out; 50 ranks 1, 30 ranks 2, 40 goes above 30 at 2,
        // and the second 40 lands at 3 under the first.
        assertEquals("equal to the eighth: not in", 9, table.lookup(0, new int[] {0}, null));
        assertEquals(1, table.lookup(0, new int[] {50}, null));
        assertEquals(2, table.lookup(0, new int[] {30}, null));
        assertEquals(2, table.lookup(0, new int[] {40}, null));
        assertEquals("a tie goes below", 3, table.lookup(0, new int[] {40}, null));
        for (int s : new int[] {20, 10, 5, 1}) table.lookup(0, new int[] {s}, null);
        assertArrayEquals(new int[] {50, 40, 40, 30, 20, 10, 5, 1}, saved());
        // With 1 as the eighth, another 1 stays out, 2 takes rank 8 and drops the 1, and 60 takes
        // rank 1 and drops the 2.
        assertEquals(9, table.lookup(0, new int[] {1}, null));
        assertEquals(8, table.lookup(0, new int[] {2}, null));
        assertEquals(1, table.lookup(0, new int[] {60}, null));
        assertArrayEquals(new int[] {60, 50, 40, 40, 30, 20, 10, 5}, saved());
    }

    @Test
    public void aNewScreenLoadsTheSavedTable() throws Exception {
        RecordStore.deleteRecordStore("HoF");
        HighScoreScreen first = screen();
        for (int s : new int[] {300, 100, 200}) first.lookup(0, new int[] {s}, null);
        HighScoreScreen next = screen(); // as after a restart
        // The loaded 300, 200, 100 put 150 in third place.
        assertEquals("ranked against the loaded table", 3, next.lookup(0, new int[] {150}, null));
        assertArrayEquals(new int[] {300, 200, 150, 100, 0, 0, 0, 0}, saved());
    }
}
