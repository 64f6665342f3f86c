/*
 * Checks that a ride left for the menu, with the -7 key or by hiding the canvas, stands still and
 * later resumes where it stopped through the Continue item. The rider's y along the course
 * measures progress, read from the stage's Player2 fetched once in menu(). continueRideFrom holds
 * the shared checks: no new countdown, and a position close to where the ride stopped.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: leaving a ride for the menu and continuing it; the canvas hidden and shown again. */
public class PauseResumeTest {
    static Player2 player;

    @BeforeClass
    public static void menu() throws Exception {
        Game.toMenu();
        player = (Player2) Game.stage("player");
    }

    static float y() {
        Vector3 v = new Vector3();
        player.getPosition(v);
        return v.vecY;
    }

    // Continue (the first item, shown while a game is in progress) picks the ride up where it was
    static void continueRideFrom(float y) throws Exception {
        // Value 6 at 0 puts Continue first, which is why choose(0) picks it.
        assertEquals("a game in progress shows Continue", 0, SettingsStore.getValue(6));
        Game.choose(0);
        Game.waitFor("the ride", () -> SettingsStore.getLevel() == 1);
        // Phase 34 is the ride itself; a fresh start would pass through the countdown phase first.
        assertEquals("no new countdown", 34, (int) (Integer) Game.stage("phase"));
        // Up to 3000 units of travel are allowed, since the ride moves on between resuming and
        // this read.
        assertTrue("where it was: " + y() + " from " + y, y() >= y && y() < y + 3000);
        Game.waitFor("riding on", () -> y() > y);
    }

    @Test
    public void backKeyLeavesTheRideForTheMenuAndContinueReturnsToIt() throws Exception {
        Game.startRide(2);
        Thread.sleep(300);
        Game.key(-7);
        Game.waitFor("menu", () -> SettingsStore.getLevel() == 0);
        float y = y();
        Thread.sleep(300);
        assertEquals("the ride waits behind the menu", y, y(), 0);
        continueRideFrom(y);
    }

    @Test
    public void hidingTheCanvasPausesTheGameAndShowingItResumesIt() throws Exception {
        Game.startRide(2);
        Thread.sleep(300);
        Game.canvas.hideNotify();
        // The short wait lets the pause take effect before the reference position is taken.
        Thread.sleep(50);
        float y = y();
        Thread.sleep(400);
        assertEquals("paused", y, y(), 0);
        Game.canvas.showNotify();
        // Showing the canvas again resumes the game on the menu, not straight into the ride.
        Game.waitFor("the game runs again, showing the menu", () -> SettingsStore.getLevel() == 0);
        continueRideFrom(y);
    }
}
