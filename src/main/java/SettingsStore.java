import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The RMS settings store: build date, network mode, remembered account and the start counter,
 * kept as one record.
 */
final class SettingsStore {
    /**
     * Opened on first use and shared by every method; null again after closeStore.
     */
    private static RecordStore store;

    static void reopenStore() {
        try {
            if (store == null) {
                // The true flag creates the store when it does not exist.
                store = RecordStore.openRecordStore("settings", true);
            }
        } catch (Exception e) {
            // When opening fails, store stays null, and the following calls fail inside their own
            // catch blocks.
            e.printStackTrace();
        }
    }

    static boolean hasSettings() {
        reopenStore();
        try {
            return store.getNumRecords() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads the stored settings into GameData; false when none are stored. */
    static boolean loadSettings() {
        if (!hasSettings()) {
            return false;
        }
        try {
            // The settings are the first record added to the store, which RMS numbers 1; record 2
            // holds the password.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // These reads must stay in the same order as the writes in saveSettings.
            GameData.buildDate = in.readUTF();
            GameData.mode = in.readByte();
            for (int i = 0; i < 3; i++) {
                GameData.tabNames[i] = in.readUTF();
            }
            GameData.userName = in.readUTF();
            GameData.password = in.readUTF();
            GameData.sessionState = in.readByte();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static void saveSettings() {
        reopenStore();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(GameData.buildDate);
            out.writeByte(GameData.mode);
            for (int i = 0; i < 3; i++) {
                out.writeUTF(GameData.tabNames[i]);
            }
            out.writeUTF(GameData.userName);
            out.writeUTF(GameData.password);
            out.writeByte(GameData.sessionState);
            byte[] data = bytes.toByteArray();
            // In an empty store, addRecord creates the settings as record 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** True when the stored build date is older than the given one. */
    static boolean isOutdated(String date) {
        // This compares character by character, so it only matches time order when both dates use
        // the same fixed-width form.
        return GameData.buildDate.compareTo(date) < 0;
    }

    /** Deletes the stored settings; the store stays open. */
    static void clearStore() {
        // RMS will not delete a store that is still open, so it is closed first.
        closeStore();
        try {
            RecordStore.deleteRecordStore("settings");
        } catch (Exception e) {
        }
        // Reopening creates a new, empty store.
        reopenStore();
    }

    /** Forgets what is stored for a deleted role; the store keeps nothing per role. */
    static void confirmDelete(int roleId) {
    }

    static void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // Cleared even when closing fails, so the next reopenStore opens the store afresh.
        store = null;
    }

    /** Keeps the advanced password (DataEntryForm type 33) in the store's second record. */
    static void savePassword(String password) {
        reopenStore();
        try {
            byte[] data = password.getBytes("UTF-8");
            // More than one record means record 2 already exists.
            if (store.getNumRecords() > 1) {
                store.setRecord(2, data, 0, data.length);
            } else {
                // The settings are written first in an empty store, so the password does not land
                // in record 1.
                if (store.getNumRecords() == 0) {
                    saveSettings();
                }
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
