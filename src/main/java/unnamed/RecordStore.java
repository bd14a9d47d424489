/*
 * Declares the record store operations and opens stores by name. open fetches the shared instance
 * for that name through RecordStoreManager, creating it if needed, and then raises its open count
 * so the later calls pass their open check.
 */
package unnamed;

public abstract class RecordStore {
	public static RecordStore open(String recordStoreName) throws RecordStoreException {
		RecordStoreImpl recordStore = RecordStoreManager.open(recordStoreName, true);
		recordStore.open();
		return recordStore;
	}

	public abstract int readRecord(byte[] dataBuf) throws InvalidRecordIDException, RecordStoreNotOpenException;
	public abstract int addRecord(byte[] data, int len) throws RecordStoreNotOpenException;
	public abstract void close() throws RecordStoreNotOpenException;
	public abstract int getNumRecords() throws RecordStoreNotOpenException;
	public abstract void setRecord(byte[] data, int len) throws InvalidRecordIDException, RecordStoreNotOpenException;
}
