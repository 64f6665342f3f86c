import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Job 7: two players taking turns, then the results table. */
public class PlayersTurnsTest {
    /**
     * Matches the two characters backslash and n as they stand in the dialog text, then the total.
     */
    static final Pattern TOTAL = Pattern.compile("\\\\nTotal: (\\d+)");

    @Test
    public void twoPlayersRideInTurnAndTheResultsAreOrderedByScore() throws Exception {
        Game.toMenu();
        // Item 3 of the main menu.
        Game.choose(3); // Turns: 2 players
        int first = ride(1, false);
        int second = ride(2, true);
        assertTrue(first + " < " + second, first < second);
        // The results list the higher score first, so Player 2, who did the flip, comes first.
        assertEquals("Results\\nPlayer 2: " + second + "\\nPlayer 1: " + first, Game.dialog());
        Game.closeDialog();
        Game.waitFor("menu", () -> SettingsStore.getLevel() == 0);
    }

    // one player's turn: announced, ridden to the finish, summed up; returns the player's total
    static int ride(int player, boolean flip) throws Exception {
        String intro = Game.dialog();
        assertTrue(intro, intro.endsWith("Player " + player + ": ride down and score as much as you can!"));
        Game.closeDialog();
        // The events are fed during the countdown, phase 33, while the scene stands still.
        Game.waitFor("countdown", () -> Game.phase() == 33);
        if (flip) { // a flip held for 2 s, given while the scene stands still, puts this player ahead
            LevelTracker.handleEvent(10);
            // 2000 ms holds the flip for 2 s.
            LevelTracker.tick(2000);
            LevelTracker.finishTurn();
        }
        Game.waitFor("ride", () -> Game.phase() == 34);
        String summary = Game.dialog();
        assertTrue(summary, summary.startsWith("Player " + player + "\\n"));
        Matcher m = TOTAL.matcher(summary);
        assertTrue(summary, m.find());
        Game.closeDialog();
        return Integer.parseInt(m.group(1));
    }
}
