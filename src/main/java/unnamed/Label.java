package unnamed;

/**
 * Adds nothing beyond the two RecordStoreException constructors.
 */
public final class Label extends RecordStoreException {

    public Label() {
        super();
    }

    public Label(String description) {
        super(description);
    }
}
