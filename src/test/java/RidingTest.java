/*
 * Plays rides with real key events on Game.canvas and watches the rider, a Player2 taken from the
 * stage once, while the game loop runs on its own. The assertions treat state 0 as riding, 1 as in
 * the air, 2 as on a rail, 3 as on the box and 4 as crashed, and phase 34 as the ride and 35 as
 * the finish. Because the ride moves by itself, checks poll with Game.waitFor or a timed loop, and
 * LevelTracker supplies the score, pending points, combo bar and messages.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8, riding, played with the keys in a free run (the goals key in career level 1). The course
 * (tools/MakeData.java): pickups on the centre line, a kicker at y 1800-2200, a box at 4400-5200,
 * rail 20 at 5300-7300, rail 21 at 7400-9400, the finish near y 11500.
 */
public class RidingTest {
    static Player2 player;

    @BeforeClass
    public static void menu() throws Exception {
        Game.toMenu();
        player = (Player2) Game.stage("player");
    }

    static Vector3 at() {
        Vector3 v = new Vector3();
        player.getPosition(v);
        return v;
    }

    static int phase() throws Exception {
        return (Integer) Game.stage("phase");
    }

    /**
     * The states in which jumpWithTrick may press 5.
     */
    static boolean onBoard() {
        int s = player.getState();
        return s == 0 || s == 2 || s == 3;
    }

    // jumps with 5 and at once starts the trick on the given key (held until released)
    static void jumpWithTrick(int trick) throws Exception {
        // The press must come while on the board, or the state 1 check right after it would fail.
        Game.waitFor("on the board", RidingTest::onBoard);
        Game.canvas.keyPressed('5');
        Game.canvas.keyReleased('5');
        assertEquals("5 jumps", 1, player.getState());
        // The trick key stays held; the caller releases it once the trick has shown.
        Game.canvas.keyPressed(trick);
    }

    @Test
    public void straightDownTheMiddleMeetsPickupsKickerBoxBothRailsAndTheFinish() throws Exception {
        Game.startRide(2);
        boolean coin = false, boost = false, kicker = false, box = false;
        // Limited to 15 seconds so a rider that never reaches a rail fails the test instead of
        // hanging.
        long end = System.currentTimeMillis() + 15000;
        // Samples every 5 ms until the first rail (state 2); each flag records whether its event
        // was seen at any sample on the way down.
        while (player.getState() != 2 && System.currentTimeMillis() < end) {
            float y = at().vecY;
            coin |= player.boost > 0.1f && player.boost < 0.5f; // a coin (event 16) adds 0.2
            boost |= player.boost > 0.95f;                     // the boost pickup (event 15) fills it
            // The kicker range runs on to 2600 to catch the flight just after leaving it.
            kicker |= player.getState() == 1 && y > 1800 && y < 2600;
            box |= player.getState() == 3 && y > 4400 && y < 5200;
            Thread.sleep(5);
        }
        assertTrue("a coin adds to the boost", coin);
        assertTrue("the boost pickup fills the boost", boost);
        assertTrue("the kicker throws the rider into the air", kicker);
        assertTrue("the rider slides the box", box);
        // Zone 20 is the first rail in the course layout.
        assertEquals("the rider grinds the first rail", 20, (int) (Integer) Game.field(Game.stage("scene"), "zone"));

        int score = LevelTracker.getScore();
        // Holding 6 and then 4 tips the balance meter right and back again; the rider must stay on
        // the rail, and grinding must raise the score meanwhile.
        Game.hold('6', 100);
        int sway = player.getSway();
        assertTrue("6 tips the balance meter right: " + sway, sway > 0);
        Game.hold('4', 200);
        assertTrue("4 tips it back left: " + player.getSway(), player.getSway() < sway);
        assertEquals("still on the rail", 2, player.getState());
        assertTrue("grinding scores", LevelTracker.getScore() > score);

        // The transfer message comes as the rider crosses from rail 20 to rail 21.
        Game.waitFor("rail transfer", () -> "Rail transfer!".equals(LevelTracker.getMessage(1)));
        assertEquals(21, (int) (Integer) Game.field(Game.stage("scene"), "zone"));
        Game.waitFor("finish", () -> phase() == 35);
        // Past y 11000, close to the finish near 11500.
        assertTrue(at().vecY > 11000);
    }

    @Test
    public void eachTrickKeyShowsItsTrickAndScores_landingMidTrickCrashesAndRespawns_4And6Steer() throws Exception {
        Game.startRide(2);
        String[] names = {"Flip", "360 spin", "Nose grab", "Side grab", "Tail grab"};
        int[] keys = {'7', '9', '1', '2', '3'};
        // Each trick key, pressed right after a jump, must show its name as message 0 with points
        // pending before it is released.
        for (int i = 0; i < keys.length; i++) {
            String name = names[i];
            jumpWithTrick(keys[i]);
            Game.waitFor(name, () -> name.equals(LevelTracker.getMessage(0)) && LevelTracker.getPendingScore() > 0);
            Game.canvas.keyReleased(keys[i]);
            // Only the first key, the flip, is followed through the crash and respawn; the other
            // tricks are released and the loop moves on.
            if (i == 0) {
                // a flip lasts longer than a jump: landing in it is a crash
                Game.waitFor("crash", () -> player.getState() == 4);
                float y = at().vecY;
                assertEquals("the crash loses the pending points", 0, LevelTracker.getPendingScore());
                Game.waitFor("respawn", () -> player.getState() == 0);
                // After the respawn the rider is at x near 0 and at a lower y than the crash, that
                // is, further up the course.
                assertTrue("back on the track line, further up: " + at().vecY + " < " + y, at().vecY < y && Math.abs(at().vecX) < 1);
                // The sign of the velocity's x shows which way each held key turned the rider.
                Game.hold('4', 150);
                assertTrue("4 turns the heading left", player.getVelocity().vecX < 0);
                Game.hold('6', 300);
                assertTrue("6 turns it right", player.getVelocity().vecX > 0);
            }
        }
    }

    @Test
    public void twoDifferentGrabsInARowMakeAComboThatBanksTheirPointsTwice() throws Exception {
        Game.startRide(2);
        jumpWithTrick('1');
        Game.canvas.keyReleased('1');
        Game.waitFor("landed", () -> player.getState() == 0);
        jumpWithTrick('2');
        Game.canvas.keyReleased('2');
        // The combo bar's value right after the second grab; once it falls below this, the grabs
        // are done and the bar is running down.
        int combo = LevelTracker.getCombo();
        Game.waitFor("second grab done: the combo bar runs down", () -> LevelTracker.getCombo() < combo);
        int pending = LevelTracker.getPendingScore();
        assertTrue("the combo bar runs with points pending", LevelTracker.getCombo() > 0 && pending > 0);
        // in the air the speed stays down: jumping on keeps the finish away till the bar runs out
        while (!"2x combo!".equals(LevelTracker.getMessage(0)) && phase() == 34) {
            Game.waitFor("on the board", () -> onBoard() || "2x combo!".equals(LevelTracker.getMessage(0)) || phase() != 34);
            Game.canvas.keyPressed('5');
            Game.canvas.keyReleased('5');
            Thread.sleep(30);
        }
        assertEquals("2x combo!", LevelTracker.getMessage(0));
        int score = LevelTracker.getScore();
        // The combo banks the pending points twice; one point more is also accepted.
        assertTrue(pending + " banked twice: " + score, score == 2 * pending || score == 2 * pending + 1);
    }

    @Test
    public void touchingTheSnowPushesOnlyAlongTheRidersWay() throws Exception {
        // A rider built with no stage and driven directly through its collision callbacks.
        Player2 rider = new Player2(null);
        ((Vector3) Game.field(rider, "velocity")).set(700, 0, -300); // heading down into the snow
        // as RaceScene does on the snow: pulled back onto it, then pushed along the track
        rider.onCollide(new Vector3(), new Vector3(0, 0, 1));
        // With velocity (700,0,-300), a snow normal of (0,0,1) and a track direction of (1,0,0),
        // the steer keeps the 700 along x and has no z part.
        rider.onTarget(new Vector3(1, 0, 0), new Vector3());
        Vector3 steer = Game.field(rider, "steer");
        assertEquals(700, steer.vecX, 0.01f);
        assertEquals(0, steer.vecZ, 0.01f);
    }

    @Test
    public void keyZeroShowsTheGoalsAndHoldsTheRide() throws Exception {
        // Key 0 opens the goals dialog mid-ride; the rider stays put until 5 closes it.
        Game.startRide(1); // career, level 1
        Game.key('0');
        assertTrue((Boolean) Game.stage("dialogOpen"));
        assertTrue(MessageDialog.savedText, MessageDialog.savedText.contains("-Do 10 tricks\\n-Grind a rail"));
        float y = at().vecY;
        Thread.sleep(300);
        assertEquals("the ride waits", y, at().vecY, 0);
        Game.key('5');
        assertFalse((Boolean) Game.stage("dialogOpen"));
        Game.waitFor("riding on", () -> at().vecY > y);
    }
}
