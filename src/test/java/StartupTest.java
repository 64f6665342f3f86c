/*
 * Walks through a first start: a language list, a sound question in the chosen language, then the
 * intro, and checks that the choice reaches the "settings" record. A Tunes mock is assigned to
 * game.sound before any key is pressed, so the sound answer shows on it. The record is read raw,
 * as three ints in order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 1: the language list, the sound question, and the language kept in "settings". */
public class StartupTest {
    @Test
    public void languageListThenSoundQuestionAndTheChosenLanguageIsStored() throws Exception {
        EAS3D game = Game.start();
        MusicTest.Tunes tunes = new MusicTest.Tunes();
        game.sound = tunes;
        assertEquals(1, game.menuState);
        assertArrayEquals(new String[] {"English", "Deutsch"}, Game.items());
        assertEquals("Select", Game.softKey(-6));
        Game.key('8');
        Game.key('8'); // already at the last entry
        assertEquals("Auswählen", Game.softKey(-6)); // the select label speaks the highlighted language
        Game.key('5');
        Game.waitForQuestion();
        assertEquals("Ton einschalten?", ((String[][]) Game.field(MessageDialog.class, "pageLines"))[0][0]);
        assertEquals("Ja", Game.softKey(-6));
        assertEquals("Nein", Game.softKey(-7));
        // -7 answers no: setting 3 becomes 1 and the music is off by the time menuState reaches 3.
        Game.key(-7);
        Game.waitFor("intro", () -> game.menuState == 3);
        assertEquals(1, SettingsStore.getSetting(3));
        assertFalse("music off after no", tunes.on);
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The first two ints are skipped; the third holds the chosen language, Deutsch at index 1.
        in.readInt();
        in.readInt();
        assertEquals("language kept for the next start", 1, in.readInt());
    }
}
