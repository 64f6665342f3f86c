import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the tutorial, played by keys. */
public class TutorialTest {
    @Test
    public void lessonOneWonByTurningAndANotMetLessonRetriedAfter30Seconds() throws Exception {
        Game.toMenu();
        Game.choose(0); // Tutorial
        assertEquals("Steer left with 4 and right with 6.", Game.dialog());
        Game.closeDialog();
        Game.waitFor("lesson 1 riding", () -> Game.phase() == 13);
        // the rider starts over a kicker: turn left and right until both turns were made on the snow
        Game.waitFor("lesson 1 won", () -> {
            Game.hold('4', 100);
            Game.hold('6', 100);
            return Game.phase() == 14;
        });
        assertEquals("Well done! You can steer.", Game.dialog());
        Game.closeDialog();
        String lesson2 = "In the air, hold 1, 2 or 3 for a grab.";
        assertEquals(lesson2, Game.dialog());
        Game.closeDialog();

        // lesson 2 left alone: after 30 s it is lost and shown again
        long start = System.currentTimeMillis();
        // The sleep is 29 s but the check below needs more than 30 s, so the rest of the wait must
        // come from Game.dialog().
        Thread.sleep(29000);
        // The expected text ends in a backslash and an n, two characters: the strings file's
        // line-end mark.
        assertEquals("Time is up. Try again!\\n", Game.dialog());
        assertTrue(System.currentTimeMillis() - start > 30000);
        Game.closeDialog();
        assertEquals(lesson2, Game.dialog());
    }
}
