import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the tutorial, career, free run and turns rest on: goals, combos, banking, bonuses, texts. */
public class LevelTrackerTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.toMenu(); // strings loaded, LevelTracker set up with the high-score table
    }

    @Before
    public void allLevelsLocked() throws Exception {
        // Every level locked, as the game reads the record: 2 locked, 0 open.
        byte[] open = new byte[10];
        Arrays.fill(open, (byte) 2);
        SettingsStore.openOutput("OpenLevels").write(open);
        SettingsStore.flushStore();
        // Value 13 follows level 2's byte: 2 while locked, 0 once it opens.
        SettingsStore.setValue(13, 2);
        // The tracker gets the same bytes, so it and the record agree.
        LevelTracker.setup(open, GameMIDlet.getInstance().launcher);
    }

    static void tricks(int n) {
        for (int i = 0; i < n; i++) {
            // Events 7 to 11 are five different tricks, each finished as a turn of its own.
            LevelTracker.handleEvent(7 + i % 5);
            LevelTracker.finishTurn();
        }
    }

    static void points(int fifties) {
        // Event 12 scores 50 points.
        for (int i = 0; i < fifties; i++) LevelTracker.handleEvent(12);
    }

    static void grind() {
        // Event 14 starts a grind, held 100 ms.
        LevelTracker.handleEvent(14);
        LevelTracker.tick(100);
        LevelTracker.finishTurn();
    }

    static int openLevelsRecord(int index) throws Exception {
        DataInputStream in = SettingsStore.openInput("OpenLevels");
        // Byte i belongs to level i + 1.
        in.skipBytes(index);
        int b = in.readByte();
        in.close();
        return b;
    }

    @Test
    public void goalsUnlockPerStageAndOnlyAFullyMetLevelOpensTheNext() throws Exception {
        // Stages 1 to 7 are lessons, 8 to 18 levels 1 to 11, 0 the tutorial text, and 20 on the
        // players' turns.
        LevelTracker.startStage(1); // lesson 1: both turns
        LevelTracker.handleEvent(1);
        assertFalse(LevelTracker.checkAllAchieved());
        LevelTracker.handleEvent(2);
        assertTrue(LevelTracker.checkAllAchieved());
        assertEquals("Goal complete!", LevelTracker.getMessage(1));

        LevelTracker.startStage(6); // lesson 6: a trick straight off a rail
        tricks(1);
        assertFalse(LevelTracker.checkAllAchieved());
        grind();
        tricks(1);
        assertTrue(LevelTracker.checkAllAchieved());

        LevelTracker.startStage(17); // level 10: "finish without a crash" is judged at the end
        LevelTracker.endLevel();
        assertFalse(LevelTracker.getStatusText().contains("Finish without a crash"));
        LevelTracker.startStage(17);
        LevelTracker.resetRound(); // a crash
        LevelTracker.endLevel();
        assertTrue(LevelTracker.getStatusText().contains("Finish without a crash"));

        LevelTracker.startStage(18); // the last level's one goal is met by reaching the end
        assertFalse(LevelTracker.checkAllAchieved());
        LevelTracker.endLevel();
        assertTrue(LevelTracker.checkAllAchieved());

        LevelTracker.startStage(8); // level 1 with three goals of four: level 2 stays locked
        tricks(10);
        grind();
        // Event 16 is picking up a boost.
        LevelTracker.handleEvent(16);
        LevelTracker.endLevel();
        assertFalse(LevelTracker.checkAllAchieved());
        assertEquals(2, SettingsStore.getValue(13));
        assertEquals(2, openLevelsRecord(0));

        LevelTracker.startStage(8); // and with all four: level 2 opens, in the list and the record
        // 20 fifties make the 1000 points, the fourth goal.
        points(20);
        tricks(10);
        grind();
        LevelTracker.handleEvent(16);
        LevelTracker.endLevel();
        assertTrue(LevelTracker.checkAllAchieved());
        assertEquals(0, SettingsStore.getValue(13));
        assertEquals(0, openLevelsRecord(0));
        assertEquals(2, openLevelsRecord(1));
    }

    @Test
    public void onlyADifferentMoveExtendsTheComboUpToItsCap() {
        LevelTracker.startStage(8);
        LevelTracker.handleEvent(7);
        // A first move sets 10000 of combo time, drained by 8 a ms: 1250 ms.
        assertEquals(10000, LevelTracker.getCombo());
        assertEquals("Nose grab", LevelTracker.getMessage(0));
        LevelTracker.finishTurn();
        LevelTracker.handleEvent(7); // the same grab again
        assertEquals(10000, LevelTracker.getCombo());
        LevelTracker.finishTurn();
        LevelTracker.handleEvent(10); // a flip gives more time
        // 26384 = 10000 + 16384.
        assertEquals(26384, LevelTracker.getCombo());
        assertEquals("Flip", LevelTracker.getMessage(0));
        LevelTracker.finishTurn();
        LevelTracker.handleEvent(8);
        LevelTracker.finishTurn();
        assertNull(LevelTracker.getMessage(1));
        LevelTracker.handleEvent(11); // the fourth different move
        assertEquals("Great combo!", LevelTracker.getMessage(1));
        LevelTracker.finishTurn();
        LevelTracker.handleEvent(9);
        assertEquals("Super combo!", LevelTracker.getMessage(1));
        LevelTracker.finishTurn();
        LevelTracker.handleEvent(10);
        // Capped at 65536 however many moves follow.
        assertEquals(65536, LevelTracker.getCombo());
    }

    @Test
    public void aRunOutComboBanksItsPointsTimesItsStreak() {
        LevelTracker.startStage(8);
        LevelTracker.handleEvent(7);
        LevelTracker.tick(100); // a grab held 100 ms: 2000
        LevelTracker.finishTurn();
        LevelTracker.handleEvent(10);
        LevelTracker.tick(100); // a flip 100 ms: 3300
        LevelTracker.finishTurn();
        // Points are kept scaled by 256: 5300 >> 8 = 20.
        assertEquals(5300 >> 8, LevelTracker.getPendingScore());
        LevelTracker.tick(3000); // 26384 drains by 8 a ms: still running
        assertEquals(0, LevelTracker.getScore());
        // 3000 ms × 8 = 24000 drained, leaving 2384.
        assertEquals(26384 - 24000, LevelTracker.getCombo());
        LevelTracker.tick(1000); // runs out past zero: banked twice over
        // Banked times the streak of 2: 10600 >> 8 = 41.
        assertEquals(2 * 5300 >> 8, LevelTracker.getScore());
        assertEquals(0, LevelTracker.getPendingScore());
        assertEquals(0, LevelTracker.getCombo());
        assertEquals("2x combo!", LevelTracker.getMessage(0));

        LevelTracker.handleEvent(8); // a lone grab, run out in the game's 10-ms frames (exactly
        LevelTracker.tick(100);      // 125 of them): banked once, with no combo message
        LevelTracker.finishTurn();
        // 125 × 10 ms × 8 = 10000, exactly the combo, so it banks on reaching zero, not only past
        // it.
        for (int i = 0; i < 125; i++) LevelTracker.tick(10);
        // + binds before >>: (10600 + 2000) >> 8 = 49.
        assertEquals(2 * 5300 + 2000 >> 8, LevelTracker.getScore());
        assertEquals("Side grab", LevelTracker.getMessage(0));

        LevelTracker.startStage(7); // lesson 7: two tricks in one combo, met once it is banked
        tricks(2);
        assertFalse(LevelTracker.checkAllAchieved());
        // Enough to drain the combo, which banks it and meets the goal.
        LevelTracker.tick(3000);
        assertTrue(LevelTracker.checkAllAchieved());
    }

    @Test
    public void goalBonusIsATenthAndVarietyBonusFollowsTheTwoRarestTricks() {
        // {fewest of one trick, percent}: the two rarest tricks' average picks the band
        int[][] bands = {{0, 0}, {1, 5}, {5, 10}, {8, 15}, {14, 20}, {19, 25}};
        for (int[] band : bands) {
            LevelTracker.startStage(8);
            points(20);
            for (int type = 7; type <= 11; type++) { // the rarest last, so the counts get sorted
                // Type 7 is done band[0] + 4 times, down to type 11 band[0] times. The two rarest
                // are band[0] and band[0] + 1.
                for (int n = 0; n < band[0] + 11 - type; n++) {
                    LevelTracker.handleEvent(type);
                    LevelTracker.finishTurn();
                }
            }
            assertEquals(1000, LevelTracker.getScore());
            // The goal bonus is a tenth of the 1000.
            assertEquals(100, LevelTracker.getBonus());
            // The percent of the 1000 score, within 1 for rounding.
            assertEquals("band " + band[0], band[1] * 10, LevelTracker.getVarietyBonus(), 1);
        }
    }

    @Test
    public void statusTextShowsIntroGoalsLeftSummaryAndResults() {
        LevelTracker.startStage(8);
        assertEquals("Level 1\\n-Do 10 tricks\\n-Grind a rail\\n-Pick up a boost\\n-Score 1000 points",
            LevelTracker.getStatusText());
        LevelTracker.handleEvent(16);
        assertEquals("Level 1\\n-Do 10 tricks\\n-Grind a rail\\n-Score 1000 points", LevelTracker.getStatusText());
        points(20);
        tricks(10);
        grind();
        assertEquals("Level 1\\nAll goals met! Ride on to the finish.", LevelTracker.getStatusText());
        LevelTracker.endLevel();
        LevelTracker.checkAllAchieved();
        String summary = LevelTracker.getStatusText(); // 257000 raw, two of each trick: 5 percent
        assertTrue(summary, summary.startsWith(
            "Level completed!\\nScore: 1003\\nVariety bonus: 50\\nGoal bonus: 100\\nTotal: 1153\\n"));

        LevelTracker.startStage(9);
        LevelTracker.endLevel();
        LevelTracker.checkAllAchieved();
        summary = LevelTracker.getStatusText();
        assertTrue(summary, summary.startsWith("Level not completed. Goals left:\\n-Nose grab (1) right after "
            + "a spin (9)\\n-Slide a box\\n-Pick up a star\\n-Score 2000 points\\nScore: 0\\nVariety bonus: 0\\nTotal: 0"));

        LevelTracker.startStage(1); // a lost lesson, then the tutorial's own text
        assertEquals("Steer left with 4 and right with 6.", LevelTracker.getStatusText());
        LevelTracker.endLevel();
        // After the lost lesson's text, the next call gives the tutorial's own text.
        assertEquals("Time is up. Try again!\\n", LevelTracker.getStatusText());
        assertEquals("Tutorial: learn to ride, one lesson at a time.", LevelTracker.getStatusText());
        LevelTracker.startStage(0); // that text as a stage of its own, with no goals
        assertEquals("Tutorial: learn to ride, one lesson at a time.", LevelTracker.getStatusText());

        int[] fifties = {1, 3, 2}; // three players' turns: 50, 150 and 100 points
        for (int p = 0; p < 3; p++) {
            LevelTracker.startStage(20 + p);
            points(fifties[p]);
            LevelTracker.endLevel();
            summary = LevelTracker.getStatusText();
            assertTrue(summary, summary.startsWith("Player " + (p + 1) + "\\n\\nScore: " + 50 * fifties[p]));
        }
        // Results are ranked from the highest score down.
        assertEquals("Results\\nPlayer 2: 150\\nPlayer 3: 100\\nPlayer 1: 50", LevelTracker.getStatusText());
    }
}
