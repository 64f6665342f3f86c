/*
 * Drives the menus through Game's key and pick helpers and checks what shows, read back from
 * SettingsStore fields and from MessageDialog's private fields via Game.field. Every test shares
 * one game started once in toMainMenu, so each must leave the main menu (screenNumber 1) showing;
 * backToMainMenu restores that after a failure. Labels are looked up with s() from the loaded
 * table rather than written out, so they still match after languageScreenSwitchesEveryLabel
 * switches the game to English.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3: the menus, as a player moves through them. Each test starts and ends on the main menu;
 * the game was started in German, and labels are compared with the current language's strings.
 */
public class MenuTest {
    /**
     * One Tunes shared by every test; the sound test reads its on flag to see the music follow the
     * sound setting.
     */
    static MusicTest.Tunes tunes = new MusicTest.Tunes();

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Game.menu(1, -6, tunes);
    }

    // a failed test leaves its screen: back to the main menu for the next one
    @After
    public void backToMainMenu() throws Exception {
        // Three presses are enough for the deepest screen these tests open, and the loop stops as
        // soon as screenNumber is 1, so no extra press lands on the main menu.
        for (int i = 0; i < 3 && SettingsStore.screenNumber != 1; i++) Game.key(-7);
    }

    /**
     * Reads the currently loaded table, so a comparison holds whichever language is in use.
     */
    static String s(int id) {
        return ResourceLoader.getString(id);
    }

    /**
     * The wrapped text of the current dialog, indexed [page][line].
     */
    static String[][] text() throws Exception {
        return (String[][]) Game.field(MessageDialog.class, "pageLines");
    }

    @Test
    public void listsScrollWithinTheirEndsAndSelectOpensTheTarget() throws Exception {
        // Up on the first item is clamped rather than wrapping round to the end.
        Game.key('2');
        assertEquals("stays on the first item", 0, SettingsStore.selectedItem);
        // Eleven presses from index 0 would reach 11 without the clamp; the list stops at 10.
        for (int i = 0; i < 11; i++) Game.key('8');
        assertEquals("stays on the last item", 10, SettingsStore.selectedItem);
        assertEquals("highlight follows", 10, (int) (Integer) Game.field(MessageDialog.class, "selectedIndex"));
        Game.pick(s(84));
        assertEquals(s(84), ((String[]) Game.field(MessageDialog.class, "titleLines"))[0]);
        assertEquals(s(63), Game.items()[2]);
        assertEquals(s(71), Game.softKey(-7));
        // Backing out returns to the previous screen with the cursor on the item that opened the
        // sub-screen (7), not reset and not at 10 where it stood before the pick.
        Game.key(-7);
        assertEquals(s(76), ((String[]) Game.field(MessageDialog.class, "titleLines"))[0]);
        assertEquals("cursor kept", 7, SettingsStore.selectedItem);
    }

    @Test
    public void soundIsCycledWithLeftAndRightAndTheMusicFollows() throws Exception {
        Game.pick(s(84));
        // Left steps the sound entry to its other value: setting 3 becomes 1, the label shows
        // s(101) and the Tunes mock is disabled; right steps it back to 0 and enables it again.
        Game.key('4');
        assertEquals(s(99) + " [" + s(101) + "]", Game.items()[0]);
        assertEquals(1, SettingsStore.getSetting(3));
        assertFalse(tunes.on);
        Game.key('6');
        assertEquals(s(99) + " [" + s(100) + "]", Game.items()[0]);
        assertEquals(0, SettingsStore.getSetting(3));
        assertTrue(tunes.on);
        Game.key(-7);
    }

    @Test
    public void helpPagesDownAndAboutReturnsAtItsEnd() throws Exception {
        Game.pick(s(85));
        // Help wraps to four pages; four down presses from page 0 stop at index 3, so down is
        // clamped on the last page.
        assertEquals(4, text().length);
        for (int i = 0; i < 4; i++) Game.key('8');
        assertEquals(3, (int) (Integer) Game.field(MessageDialog.class, "pageIndex"));
        assertTrue(MessageDialog.isLastPage());
        Game.key('2');
        assertEquals(2, (int) (Integer) Game.field(MessageDialog.class, "pageIndex"));
        Game.key(-7);
        Game.pick(s(86));
        // Only five characters are compared because text()[0][0] is just the first wrapped line, a
        // prefix of the whole string.
        assertEquals(s(65).substring(0, 5), text()[0][0].substring(0, 5));
        // Unlike help, a down press on the about screen's last page closes it and returns to the
        // main menu.
        Game.key('8');
        assertEquals("past the last page", s(76), ((String[]) Game.field(MessageDialog.class, "titleLines"))[0]);
    }

    @Test
    public void languageScreenSwitchesEveryLabel() throws Exception {
        // This label is German written out, so the test expects German still to be loaded when it
        // starts.
        assertEquals("Hauptmenü", ((String[]) Game.field(MessageDialog.class, "titleLines"))[0]);
        Game.pick("Optionen");
        Game.pick("Sprache");
        assertArrayEquals(new String[] {"English", "Deutsch"}, Game.items());
        assertEquals("cursor on the language in use", 1, SettingsStore.selectedItem);
        // Choosing a language reloads every string at once: the options screen beneath, its soft
        // key and the main menu all show English, and setting 2 records index 0.
        Game.pick("English");
        assertArrayEquals(new String[] {"Sound [On]", "Language", "Your name"}, Game.items());
        assertEquals("Back", Game.softKey(-7));
        Game.key(-7);
        assertEquals("Main menu", ((String[]) Game.field(MessageDialog.class, "titleLines"))[0]);
        assertEquals("Tutorial", Game.items()[0]);
        assertEquals(0, SettingsStore.getSetting(2));
    }

    @Test
    public void nameIsTypedWithMultiTapKeysAndDeleted() throws Exception {
        Game.pick(s(84));
        Game.pick(s(63));
        // An empty name shows only the cursor mark, and the -7 soft key has no label because there
        // is nothing to delete.
        assertEquals("_", text()[0][0]);
        assertNull("no delete on an empty name", Game.softKey(-7));
        // Two quick presses of 2 cycle to the key's second letter.
        Game.key('2');
        Game.key('2');
        assertEquals("B", text()[0][0]);
        // After a pause with no press the letter is taken and the cursor moves on, so the next key
        // starts a new letter.
        Game.waitFor("letter taken", () -> "B_".equals(text()[0][0]));
        Game.key('3');
        // The stored name already holds the letter that was just typed.
        assertEquals("BD", SettingsStore.getString(0));
        assertEquals(s(129), Game.softKey(-7));
        // With text present, -7 deletes the last character; a second press empties the name and
        // the label disappears again.
        Game.key(-7);
        assertEquals("B", SettingsStore.getString(0));
        Game.waitFor("shown", () -> "B_".equals(text()[0][0]));
        Game.key(-7);
        assertEquals("", SettingsStore.getString(0));
        assertNull(Game.softKey(-7));
        // -6 confirms the name and returns to the options screen (4); the last -7 goes back to the
        // main menu.
        Game.key(-6);
        assertEquals("OK goes back to the options", 4, SettingsStore.screenNumber);
        Game.key(-7);
    }
}
