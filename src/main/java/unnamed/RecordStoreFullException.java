/*
 * A RecordStoreException subtype with an optional message and no state of its own.
 */
package unnamed;

public final class RecordStoreFullException extends RecordStoreException {
	public RecordStoreFullException() {
	}

	public RecordStoreFullException(String s) {
		super(s);
	}
}
