/*
 * Checks how menu items take their state from SettingsStore values and what selecting them does,
 * on a game started once in startGame. Item state is read from MessageDialog's private itemTypes
 * array: in these tests a value of 0 gives a normal item (type 0), 2 a greyed one (type 2), and 1
 * drops the item from the list. Tests set values with setValue and put back value 6 for the tests
 * that follow.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu file's items: their state from SettingsStore values, their action bits, their sub labels. */
public class RendererTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.menu(0, -7, null);
    }

    static int[] types() throws Exception {
        return (int[]) Game.field(MessageDialog.class, "itemTypes");
    }

    @Test
    public void itemStatesHideOrGreyItemsThatThenIgnoreSelect() throws Exception {
        SettingsStore.setValue(13, 0); // Level 2 open
        SettingsStore.setValue(14, 1); // Level 3 hidden, the rest stay 2: greyed
        // Level 3 is missing, so the indices shift: Level 2 sits at 1 and the greyed Level 4 at 2.
        Game.pick("Career");
        assertArrayEquals(new String[] {"Level 1", "Level 2", "Level 4", "Level 5", "Level 6", "Level 7", "Level 8",
            "Level 9", "Level 10", "Level 11"}, Game.items());
        assertEquals(0, types()[1]);
        assertEquals(2, types()[2]);
        // Selecting a greyed item keeps screen 3 showing and starts no level.
        Game.pick("Level 4");
        assertEquals("greyed: nothing happens", 3, SettingsStore.screenNumber);
        assertEquals(0, SettingsStore.getLevel());
        Game.key(-7);
        SettingsStore.setValue(6, 2); // Continue greyed
        // Opening and leaving Options builds the main menu again, so the changed value 6 shows up.
        Game.pick("Options"); // and back: the main menu is built again
        Game.key(-7);
        assertEquals("Continue", Game.items()[0]);
        assertEquals(2, types()[0]);
        SettingsStore.setValue(6, 1);
    }

    @Test
    public void selectAppliesTheItemsSettingsAndOpensItsScreen() throws Exception {
        // The item applies its own settings (6 to 5, 8 to 3, 4 to 0) and then starts the game.
        Game.pick("Turns: 3 players");
        Game.waitFor("game", () -> SettingsStore.getLevel() == 1);
        assertEquals(5, SettingsStore.getSetting(6));
        assertEquals(3, SettingsStore.getSetting(8));
        assertEquals(0, SettingsStore.getSetting(4));
        Game.key(-7);
        Game.waitFor("menu", () -> SettingsStore.getLevel() == 0);
        Game.pick("Options");
        assertEquals("Sound [Off]", Game.items()[0]);
        // The select key steps the sound entry round through its two values, as left and right do.
        Game.key('5');
        assertEquals("Sound [On]", Game.items()[0]);
        assertEquals(0, SettingsStore.getSetting(3));
        Game.key('5');
        assertEquals("select steps round", 1, SettingsStore.getSetting(3));
        Game.key(-7);
    }

    @Test
    public void leftAndRightOnTheLanguageListChangeNothing() throws Exception {
        Game.pick("Options");
        Game.pick("Language");
        // Down and then up bring the cursor back to 0, while right in between leaves the language
        // as it was.
        Game.key('8');
        Game.key('6');
        Game.key('2');
        assertEquals("the list still takes keys", 0, SettingsStore.selectedItem);
        assertEquals("English", Game.items()[0]);
        Game.key(-7);
        Game.key(-7);
    }
}
