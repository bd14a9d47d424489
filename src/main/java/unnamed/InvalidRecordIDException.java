/*
 * RecordStoreException subtype that callers can catch on its own; both constructors only pass
 * through.
 */
package unnamed;

/**
 * Adds nothing beyond the two RecordStoreException constructors.
 */
public final class InvalidRecordIDException extends RecordStoreException {

    public InvalidRecordIDException() {
        super();
    }

    public InvalidRecordIDException(String description) {
        super(description);
    }
}
