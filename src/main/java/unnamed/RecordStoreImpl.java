/*
 * Keeps one named store's records in memory, keyed by id, and serializes the store for the backup
 * file. Each public operation takes lock and checks that open has been called more times than
 * close. Changes then update records, totalBytes and nextId, and call touch to stamp the time and
 * bump version. readRecord and setRecord always address record id 1. readFrom and writeTo must
 * keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class RecordStoreImpl extends RecordStore {
	/**
	 * Running sum of all record sizes, kept in step by addRecord and setRecord.
	 */
	private int totalBytes;
	/**
	 * Open calls minus close calls. The store counts as open while this is above zero.
	 */
	private int openCount;
	/**
	 * Ids start at 1 and grow by one with each addRecord, so the first added record is the one
	 * that readRecord and setRecord use.
	 */
	private int nextId = 1;
	private int version = 0;
	private boolean writable = true;
	private boolean dirty = false;
	private HashSet listeners = new HashSet();
	private HashMap records = new HashMap();
	/**
	 * Guards all mutable state. checkOpen and touch assert that the caller already holds it.
	 */
	protected final Object lock = new Object();
	protected String name;
	private long lastModified;

	protected RecordStoreImpl(String name) {
		this.name = name;
		this.lastModified = System.currentTimeMillis();
	}

	public static RecordStoreImpl readFrom(DataInputStream in) throws IOException {
		RecordStoreImpl recordstore = new RecordStoreImpl(in.readUTF());
		recordstore.nextId = in.readInt();
		recordstore.version = in.readInt();
		recordstore.lastModified = in.readLong();
		recordstore.writable = in.readBoolean();
		recordstore.dirty = in.readBoolean();
		recordstore.totalBytes = in.readInt();

		// The record count comes first, and the loop runs that many times. A count of zero or less
		// reads no records.
		for (int i = in.readInt() - 1; i >= 0; i--) {
			int id = in.readInt();
			int len = in.readInt();
			byte[] data = new byte[len];
			int offset = 0;

			// A single read may return fewer bytes than asked, so reads repeat until len bytes
			// have arrived.
			while (len > 0) {
				int read = in.read(data, offset, len);
				offset += read;
				len -= read;
			}

			recordstore.records.put(new Integer(id), new Record(id, data));
		}

		return recordstore;
	}

	private void checkOpen() throws RecordStoreNotOpenException {
		assert Thread.holdsLock(lock);

		if (!isOpen())
			throw new RecordStoreNotOpenException("Record store " + this.name
					+ " is not open.");
	}

	private void touch() {
		assert Thread.holdsLock(lock);

		lastModified = System.currentTimeMillis();
		version++;
	}

	private boolean isOpen() {
		boolean open;
		synchronized (lock) {
			open = openCount > 0;
		}
		return open;
	}

	@Override
	public final int readRecord(byte[] databuf) throws InvalidRecordIDException, RecordStoreNotOpenException {
		int readLen;
		byte[] recordData;

		synchronized (lock) {
			checkOpen();

			Record r = (Record) records.get(new Integer(1));

			if (r == null) {
				throw new InvalidRecordIDException("Record with id " + 1 + " does not exist.");
			}

			recordData = r.getData();
		}

		// The copy runs outside the lock on the array taken inside it. databuf must be at least as
		// long as the data, or arraycopy throws.
		if (recordData == null) {
			readLen = 0;
		} else {
			System.arraycopy(recordData, 0, databuf, 0, recordData.length);
			readLen = recordData.length;
		}

		return readLen;
	}

	@Override
	public final int addRecord(byte[] data, int len) throws RecordStoreNotOpenException {
		int id;

		synchronized (lock) {
			checkOpen();

			id = this.nextId;
			Record r = new Record(id, data, 0, len);
			records.put(new Integer(id), r);
			nextId++;
			// The constructor copied exactly len bytes, so len is the added size.
			totalBytes += len;

			touch();
			// listeners are not notified
			for (Object listener : listeners) {
			}
		}

		return id;
	}

	@Override
	public final void close() throws RecordStoreNotOpenException {
		synchronized (lock) {
			checkOpen();
			// Closing an already closed store throws instead of driving the count below zero.
			openCount--;
		}
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		synchronized (lock) {
			out.writeUTF(name);
			out.writeInt(nextId);
			out.writeInt(version);
			out.writeLong(lastModified);
			out.writeBoolean(writable);
			out.writeBoolean(dirty);
			out.writeInt(totalBytes);
			// The count precedes the records so readFrom knows how many to read. Each record is
			// then written as id, size and bytes.
			out.writeInt(records.size());

			for (Record r : (Collection<Record>) this.records.values()) {
				out.writeInt(r.getId());
				out.writeInt(r.getSize());
				out.write(r.getData());
			}
		}
	}

	@Override
	public final int getNumRecords() throws RecordStoreNotOpenException {
		int size;
		synchronized (lock) {
			checkOpen();
			size = records.size();
		}
		return size;
	}

	@Override
	public final void setRecord(byte[] newData, int newLen) throws InvalidRecordIDException, RecordStoreNotOpenException {
		synchronized (lock) {
			checkOpen();
			Record r = (Record) records.get(new Integer(1));

			if (r == null) {
				throw new InvalidRecordIDException("Record with id " + 1 + " does not exist.");
			}

			int oldLen = r.getSize();
			r.setData(newData, 0, newLen);

			// Shifts the running total by the change in size. Replacing 10 bytes with 4 gives -6.
			int sizeDiff = newLen - oldLen;
			totalBytes += sizeDiff;

			touch();
			// listeners are not notified
			for (Object listener : listeners) {
			}
		}
	}

	public final void open() {
		synchronized (lock) {
			// Each open needs its own close. After two opens, two closes are needed before
			// checkOpen fails.
			openCount++;
		}
	}
}
