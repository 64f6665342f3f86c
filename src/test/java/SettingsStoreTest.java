/*
 * Checks SettingsStore's persistence: settings 0 to 2 go to the "settings" record store as three
 * ints, while later ones, such as 5, stay in memory only. openOutput and flushStore write a single
 * record that openInput reads back, and each open here is followed by a flushStore before the next
 * open, as stored() does.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The "settings" record store and the one-record stores behind openInput, openOutput and flushStore. */
public class SettingsStoreTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.menu(0, -7, null);
    }

    static int[] stored() throws Exception {
        DataInputStream in = SettingsStore.openInput("settings");
        int[] v = {in.readInt(), in.readInt(), in.readInt()};
        // Exactly three ints, so setting 5 is not part of the record.
        assertEquals("three ints only", 0, in.available());
        SettingsStore.flushStore();
        return v;
    }

    @Test
    public void settingsZeroToTwoArePersistedAndLoadedBack() throws Exception {
        SettingsStore.saveSetting(1, 7);
        SettingsStore.saveSetting(5, 9);
        assertEquals(9, SettingsStore.getSetting(5));
        assertEquals(7, stored()[1]);
        int[] memory = (int[]) Game.field(SettingsStore.class, "settingValues");
        // Clearing the in-memory copy shows that loadSettings reads the store rather than the
        // cached array.
        memory[1] = 0;
        SettingsStore.loadSettings();
        assertEquals("read back from the store", 7, SettingsStore.getSetting(1));
        assertFalse("a stored record asks no language", SettingsStore.settingsDirty);
        // a first start: no store yet, so the defaults are written and the questions asked
        RecordStore.deleteRecordStore("settings");
        // With no store, loadSettings writes the values in memory (setting 1 still 7) as a new
        // record and sets settingsDirty; the flag is cleared at the end so other tests find it
        // off.
        SettingsStore.loadSettings();
        assertTrue(SettingsStore.settingsDirty);
        assertEquals(7, stored()[1]);
        SettingsStore.settingsDirty = false;
    }

    @Test
    public void aFlushedOutputIsReadBackAndReplacesTheRecord() throws Exception {
        // openInput gives null for a store that does not exist.
        assertNull("missing store", SettingsStore.openInput("none"));
        DataOutputStream out = SettingsStore.openOutput("probe");
        out.writeInt(42);
        out.writeUTF("ab");
        SettingsStore.flushStore();
        DataInputStream in = SettingsStore.openInput("probe");
        assertEquals(42, in.readInt());
        assertEquals("ab", in.readUTF());
        SettingsStore.flushStore();
        // A second write replaces the record rather than adding one, and the new byte is what
        // reads back.
        SettingsStore.openOutput("probe").writeByte(5);
        SettingsStore.flushStore();
        RecordStore rs = RecordStore.openRecordStore("probe", false);
        assertEquals("one record", 1, rs.getNumRecords());
        rs.closeRecordStore();
        assertEquals(5, SettingsStore.openInput("probe").readByte());
        SettingsStore.flushStore();
    }
}
