import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsWithLanguageThenSoundQuestionThenMenu() throws Exception {
        EAS3D game = Game.start();
        assertEquals(1, game.menuState);
        Game.key(-6);
        Game.waitFor("sound question", () -> game.menuState == 2);
        Game.key(-6);
        Game.waitFor("menu", () -> SettingsStore.getLevel() == 0);
        assertEquals(0, SettingsStore.getSetting(3));
    }
}
