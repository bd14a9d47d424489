/*
 * Checked exception with an optional message, which callers must declare or catch.
 */
package unnamed;

/**
 * Base of the record store errors.
 */
public class RecordStoreException extends Exception {
	public RecordStoreException() {
	}

	public RecordStoreException(String s) {
		super(s);
	}
}
