/*
 * Keeps every record store in one static map by name, and saves or restores all of them through a
 * private app file. open returns the existing store for a name or makes a new one. saveBackup
 * writes a magic number, the payload length and the payload's CRC32, then the payload itself (the
 * store count, then each store), and clears the map. loadBackup checks the magic number and
 * checksum before putting the stored stores back.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.zip.CRC32;

public final class RecordStoreManager {
	/**
	 * All three methods are synchronized on the class, so they reach this map one at a time.
	 */
	private static HashMap stores = new HashMap();

	public synchronized static RecordStoreImpl open(String name,
			boolean createIfNecessary) throws RecordStoreException {
		// Names longer than 32 characters are refused, so a 33-character name throws.
		if (name.length() > 32) {
			throw new RecordStoreException("Invalid record store name.");
		}

		RecordStoreImpl recordstore = (RecordStoreImpl) stores.get(name);

		// Every caller with this name gets the same instance and shares its open count.
		if (recordstore == null) {
			recordstore = new RecordStoreImpl(name);
			stores.put(name, recordstore);
		}

		return recordstore;
	}

	public synchronized static void loadBackup(Context c) throws IOException {
		FileInputStream fis;

		try {
			fis = c.openFileInput("pixalon.emulator.rms");
		} catch (FileNotFoundException e) {
			System.out.println("RMS Backup file does not exist.");
			return;
		}

		DataInputStream in = new DataInputStream(fis);

		int magic = in.readInt();

		// A file with any other magic number is skipped, and the current stores stay unchanged.
		if (magic != 0xa30949ca) {
			System.err.println("RMS BACKUP FILE: invalid magic.");
			in.close();

			return;
		}

		int len = in.readInt();
		long storedChecksum = in.readLong();

		byte[] data = new byte[len];
		
		for(int i = 0; i < data.length; ) {
			// read may return fewer bytes than asked, so the loop repeats until the buffer is
			// full. A file that ends first is truncated.
			int read = in.read(data, i, data.length - i);
			if (read < 0) {
				in.close();
				throw new EOFException("RMS BACKUP FILE: truncated.");
			}
			i += read;
		}
		
		in.close();

		CRC32 crc = new CRC32();
		crc.update(data);

		// A mismatch returns before the map is touched, so a corrupt file loads nothing.
		if (storedChecksum != crc.getValue()) {
			System.err.println("RMS BACKUP FILE: invalid checksum.");

			return;
		}
		
		in = new DataInputStream(new ByteArrayInputStream(data));

		// Stores from the file replace in-memory stores of the same name. Others are kept.
		for (int i = in.readInt() - 1; i >= 0; i--) {
			RecordStoreImpl store = RecordStoreImpl.readFrom(in);
			stores.put(store.name, store);
		}

		in.close();
	}

	public synchronized static void saveBackup(Context c) throws IOException {
		System.out.println("SAVING RMS BACKUP FILE");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream payloadOut = new DataOutputStream(baos);
		payloadOut.writeInt(stores.size());

		for (RecordStoreImpl store : (Collection<RecordStoreImpl>) stores.values()) {
			store.writeTo(payloadOut);
		}

		payloadOut.close();

		byte[] data = baos.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(data);

		// MODE_PRIVATE overwrites any earlier file and keeps it private to the app.
		FileOutputStream fos = c.openFileOutput("pixalon.emulator.rms", Context.MODE_PRIVATE);
		DataOutputStream dos = new DataOutputStream(fos);
		try {
			dos.writeInt(0xa30949ca);
			dos.writeInt(data.length);
			dos.writeLong(crc.getValue());
			dos.write(data);
		} finally {
			dos.close();
		}

		// After this, a later open gets a fresh empty store unless loadBackup runs first.
		stores.clear();
	}
}
