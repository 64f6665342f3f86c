/*
 * Times the intro and splash skips against their full lengths. It then samples the loading step
 * while the game is in state 2 and checks that the step only rises and ends at 8.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Job 2: intro and splash skipped by a key each, the loading bar filling, then the main menu. */
public class IntroTest {
    @Test
    public void keysSkipIntroAndSplashThenTheLoadingBarFillsAndTheMainMenuShows() throws Exception {
        EAS3D game = Game.start();
        Game.key(-6);
        Game.waitForQuestion();
        Game.key(-7);
        Game.waitFor("intro", () -> (Integer) Game.field(game, "state") == 0);
        long intro = System.currentTimeMillis();
        Game.key('5');
        Game.waitFor("splash", () -> (Integer) Game.field(game, "state") == 1);
        long splash = System.currentTimeMillis();
        assertTrue("intro (2 s) skipped", splash - intro < 1500);
        // Pressed but never released here, so the press alone must skip the splash.
        Game.canvas.keyPressed('5');
        List<Integer> bar = new ArrayList<>();
        // Spins without sleeping so that each load step is likely seen; the loop also stops after
        // 20 s.
        while (SettingsStore.getLevel() != 0 && System.currentTimeMillis() - splash < 20000) {
            int step = (Integer) Game.field(game, "loadStep");
            if ((Integer) Game.field(game, "state") == 2 && (bar.isEmpty() || bar.get(bar.size() - 1) != step)) bar.add(step);
        }
        assertTrue("splash (5 s) skipped", System.currentTimeMillis() - splash < 4000);
        assertTrue("bar grows step by step: " + bar, bar.size() > 2);
        for (int i = 1; i < bar.size(); i++) assertTrue("bar grows: " + bar, bar.get(i) > bar.get(i - 1));
        assertEquals("all nine load steps: " + bar, 8, (int) bar.get(bar.size() - 1));
        Thread.sleep(200);
        // Reads the title and first item once the menu has had 200 ms to draw.
        assertEquals("Main menu", ((String[]) Game.field(MessageDialog.class, "titleLines"))[0]);
        assertEquals("Tutorial", Game.items()[0]);
    }
}
