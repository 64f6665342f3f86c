/*
 * Starts the free run from the main menu and checks its opening text and round. It then follows
 * the phases from countdown 33 to ride 34 until the finish summary appears.
 */
import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Job 6: the free run, round 19, ridden to the finish. */
public class FreeRunTest {
    @Test
    public void roundNineteenRiddenToTheFinishShowsItsSummaryThenTheMenu() throws Exception {
        Game.toMenu();
        Game.choose(2); // Free run
        String intro = Game.dialog();
        assertTrue(intro, intro.endsWith("Player 1: ride down and score as much as you can!"));
        Object stage = Game.field(GameMIDlet.getInstance(), "game");
        assertEquals(19, (int) Game.<Integer>field(stage, "round"));
        Game.closeDialog();
        Game.waitFor("countdown", () -> Game.phase() == 33);
        Game.waitFor("ride", () -> Game.phase() == 34);

        String summary = Game.dialog(); // shown once the finish is reached
        // The text holds a backslash and an n as two characters, so the pattern escapes the
        // backslash twice.
        Matcher m = Pattern.compile("Score: (\\d+)\\\\nVariety bonus: (\\d+)\\\\nTotal: (\\d+)").matcher(summary);
        assertTrue(summary, m.find());
        assertTrue(summary, Integer.parseInt(m.group(1)) > 0);
        assertEquals(summary, Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        assertFalse("a free run has no goal bonus: " + summary, summary.contains("Goal bonus"));
        Game.closeDialog();
        Game.waitFor("menu", () -> SettingsStore.getLevel() == 0);
        // Setting 6 at 1 hides Continue; Game.startRide shifts menu indices by one when it reads
        // 0.
        assertEquals("no game left in progress", 1, SettingsStore.getValue(6));
    }
}
