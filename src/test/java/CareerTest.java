import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Job 5: a career level from the list, its countdown, the ride, the summary, the next level. */
public class CareerTest {
    @Test
    public void levelOneRiddenWithEveryGoalMetOpensLevelTwo() throws Exception {
        Game.toMenu();
        Game.choose(1); // Career
        Game.choose(0); // Level 1
        String intro = Game.dialog();
        assertTrue(intro, intro.startsWith("Level 1\\n-Do 10 tricks\\n-Grind a rail"));
        Game.closeDialog();

        // Phase 23 is the countdown, when the scene stands still.
        Game.waitFor("countdown", () -> Game.phase() == 23);
        // the two goals a straight ride does not meet (ten tricks, 1000 points), given while the
        // scene stands still; the rail and the boost are met by the ride itself
        for (int i = 0; i < 10; i++) {
            // Cycles the five trick events 7 to 11, so the ten tricks are not one move repeated.
            LevelTracker.handleEvent(7 + i % 5);
            LevelTracker.tick(1000);
            LevelTracker.finishTurn();
        }
        Object stage = Game.field(GameMIDlet.getInstance(), "game");
        List<Integer> shown = new ArrayList<>();
        while (Game.phase() == 23) {
            int s = Game.<Integer>field(stage, "countdownSecond");
            // Keeps only changes, so the list is the sequence of distinct countdown frames.
            if (shown.isEmpty() || shown.get(shown.size() - 1) != s) shown.add(s);
            Thread.sleep(20);
        }
        // Phase 24 is the ride that follows the countdown.
        assertEquals("countdown frames: none, 3, 2, 1, GO", "[0, 1, 2, 3, 4]", shown.toString());
        assertEquals(24, Game.phase());

        String summary = Game.dialog(); // shown once the finish is reached
        // The dialog holds a backslash and an n as two characters. The regex \\n, written "\\\\n"
        // here, matches them, as "\\n" does in startsWith.
        Matcher m = Pattern.compile("Level completed!\\\\nScore: (\\d+)\\\\nVariety bonus: (\\d+)"
            + "\\\\nGoal bonus: (\\d+)\\\\nTotal: (\\d+)").matcher(summary);
        assertTrue(summary, m.lookingAt());
        int score = Integer.parseInt(m.group(1));
        assertTrue(summary, score >= 1000);
        assertEquals(summary, score + Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)),
            Integer.parseInt(m.group(4)));
        Game.closeDialog();
        String next = Game.dialog();
        assertTrue(next, next.startsWith("Level 2\\n"));

        DataInputStream in = SettingsStore.openInput("OpenLevels");
        // One byte per level in "OpenLevels": 0 open, 2 locked.
        assertEquals("level 2 open", 0, in.readByte());
        assertEquals("level 3 still locked", 2, in.readByte());
        in.close();

        // back to the menu: the career list now lets level 2 be chosen
        Game.closeDialog();
        // The right soft key leaves the in-game dialog for the menu.
        Game.key(-7);
        Game.waitFor("menu", () -> SettingsStore.getLevel() == 0);
        Thread.sleep(200);
        // Once a game is in progress, Continue heads the list, so Career moves from 1 to 2.
        Game.choose(2); // Career, below Continue
        Game.choose(1); // Level 2
        assertTrue(Game.dialog().startsWith("Level 2\\n"));
    }
}
