/*
 * Raised by RecordStoreImpl operations while the store's open count is zero.
 */
package unnamed;

public final class RecordStoreNotOpenException extends RecordStoreException {
	public RecordStoreNotOpenException() {
	}

	public RecordStoreNotOpenException(String s) {
		super(s);
	}
}
