/*
 * Checks the record store's rules for open, write, read and close, and the backup that saves every
 * store to one app file and restores it. The first test works on a single named store. The second
 * saves and reloads the backup, then damages the file in two ways and checks how loadBackup reacts
 * to each. The first damage overwrites the last byte; the second cuts the file short.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.EOFException;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    @Test
    public void addSetAndReadRecordOne() throws Exception {
        RecordStore store = RecordStore.open("CTD_TEST");
        // Opening a name that is already open returns the same instance, and the first added
        // record gets id 1.
        assertSame(store, RecordStore.open("CTD_TEST"));
        assertEquals(1, store.addRecord(new byte[] {1, 2, 3}, 3));
        // setRecord replaces record 1's bytes. The read then returns length 2 with 8 at index 1,
        // and the count stays at 1.
        store.setRecord(new byte[] {7, 8}, 2);
        byte[] buf = new byte[8];
        assertEquals(2, store.readRecord(buf));
        assertEquals(8, buf[1]);
        assertEquals(1, store.getNumRecords());
        store.close();
        // A second close is accepted; only the read afterwards must fail.
        store.close();
        try {
            store.readRecord(buf);
            fail("a closed store reads");
        } catch (RecordStoreNotOpenException expected) {
        }
        try {
            // The name has 35 characters, past the 32 the store accepts.
            RecordStore.open("a name longer than thirty-two chars");
            fail("long name accepted");
        } catch (RecordStoreException expected) {
        }
    }

    @Test
    public void backupRoundTripAndBadChecksumOrTruncatedFile() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        RecordStore store = RecordStore.open("CTD_SAVED");
        store.addRecord(new byte[] {4, 5, 6}, 3);
        RecordStoreManager.saveBackup(c);
        // After saving, opening the name yields a new instance rather than the one still held
        // here.
        assertNotSame(store, RecordStore.open("CTD_SAVED"));

        RecordStoreManager.loadBackup(c);
        RecordStore loaded = RecordStore.open("CTD_SAVED");
        byte[] buf = new byte[3];
        loaded.readRecord(buf);
        assertArrayEquals(new byte[] {4, 5, 6}, buf);

        RecordStoreManager.saveBackup(c);
        try (RandomAccessFile f = new RandomAccessFile(c.getFileStreamPath("pixalon.emulator.rms"), "rw")) {
            // Changing the last byte keeps the file length but breaks its checksum. Loading must
            // then come back with no records rather than throw.
            f.seek(f.length() - 1);
            f.write(99);
        }
        RecordStoreManager.loadBackup(c);
        assertEquals(0, RecordStore.open("CTD_SAVED").getNumRecords());

        // A file that ends inside its payload is reported, not read past its end.
        try (RandomAccessFile f = new RandomAccessFile(c.getFileStreamPath("pixalon.emulator.rms"), "rw")) {
            f.setLength(f.length() - 2);
        }
        try {
            RecordStoreManager.loadBackup(c);
            fail("a truncated backup loads");
        } catch (EOFException expected) {
        }
    }
}
