/*
 * Holds screen and selection state in public static fields, plus three persistent int settings and
 * in-memory values and strings. It also wraps MIDP record stores, each of which keeps a single
 * record. A write goes through openOutput, then the caller's writes to the returned stream, then
 * flushStore, which stores the buffered bytes as record 1, while openInput returns record 1 as a
 * stream. The buffer, writer and reader are single static slots, so a second openOutput before
 * flushStore replaces the first buffer, and those bytes are never written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {

    public static int screenNumber = 0;
    public static int level = 5;
    public static int selectedItem = 0;
    public static int[] savedSelections;
    public static boolean repaintDialog;
    public static boolean repaintAll;
    public static boolean flagA = false;
    public static int pendingIndex = 0;
    public static boolean settingsDirty = false;
    private static String storeName = null;
    private static ByteArrayOutputStream recordBuffer = null;
    private static DataOutputStream recordWriter = null;
    private static DataInputStream recordReader = null;
    /**
     * Nine slots, of which only indexes 0 to 2 are saved and loaded.
     */
    private static int[] settingValues = new int[9];
    /**
     * Kept in memory only. LevelTracker writes indexes 13 to 22.
     */
    private static int[] values = new int[26];
    private static String[] strings = new String[1];

    /**
     * On first run the store has no record, so the current in-memory values are written as
     * defaults and settingsDirty is set. Any failure, including openInput returning null, ends in
     * the empty catch and leaves settingValues with whatever had been read so far.
     */
    public static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                settingsDirty = true;
                DataOutputStream dos = openOutput("settings");
                int i = 0;
                for (; i < 3; i++) {
                    dos.writeInt(settingValues[i]);
                }
                flushStore();
                return;
            }
            rs.closeRecordStore();
            DataInputStream dis = openInput("settings");
            for (int i = 0; i < 3; i++) {
                settingValues[i] = dis.readInt();
            }
            dis.close();
            // Clears the reader slot. With no pending output, nothing is written.
            flushStore();
        } catch (Exception e) {
            // ignore
        }
    }

    public static void saveSetting(int index, int value) {
        // The value is stored before the range check, so indexes 3 to 8 change memory only, and an
        // index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
        settingValues[index] = value;
        if (index < 0 || index >= 3) return;
        try {
            DataOutputStream dos = openOutput("settings");
            // All three ints are rewritten because the single record holds them together.
            for (int i = 0; i < 3; i++) {
                dos.writeInt(settingValues[i]);
            }
            dos.close();
            flushStore();
        } catch (Exception e) {
        }
    }

    public static int getSetting(int index) {
        return settingValues[index];
    }

    public static void setValue(int index, int value) {
        values[index] = value;
    }

    public static int getValue(int index) {
        return values[index];
    }

    public static void setString(int index, String s) {
        strings[index] = s;
    }

    public static String getString(int index) {
        return strings[index];
    }

    public static void setLevel(int lvl) {
        level = lvl;
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Returns null when the store does not exist or has no record 1. If opening failed, rs is
     * null, and the inner catch absorbs the failed close. The stream reads the array returned by
     * getRecord, so it stays usable after the store is closed.
     */
    public static DataInputStream openInput(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            recordReader = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
        } catch (Exception e) {
            recordReader = null;
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return recordReader;
    }

    /**
     * Starts a fresh in-memory buffer for the named store. Nothing reaches storage until
     * flushStore.
     */
    public static DataOutputStream openOutput(String name) {
        try {
            storeName = name;
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
        } catch (Exception e) {
        }
        return recordWriter;
    }

    /**
     * Also closes any open reader, so a stream from openInput must be fully read before the next
     * flush.
     */
    public static void flushStore() {
        try {
            if (recordBuffer != null) {
                writeRecord();
            }
            if (recordWriter != null) {
                recordWriter.close();
                recordWriter = null;
            }
            if (recordReader != null) {
                recordReader.close();
                recordReader = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The store keeps exactly one record: a new store gets it as id 1 from addRecord, and later
     * writes replace record 1 in place, so the old record stays until the new one is written.
     */
    private static void writeRecord() {
        // recordBuffer is cleared before the store is opened, so after a failed write a later
        // flushStore has nothing left to store.
        RecordStore rs = null;
        try {
            byte[] buf = recordBuffer.toByteArray();
            recordBuffer.close();
            recordBuffer = null;
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() > 0) rs.setRecord(1, buf, 0, buf.length);
            else rs.addRecord(buf, 0, buf.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }
}
