/*
 * Holds one record's id and byte payload. A null payload counts as size 0.
 */
package unnamed;

final class Record {
	private byte[] data;
	private int id;

	public Record(int id, byte[] data) {
		this.id = id;
		// Keeps the caller's array itself, unlike the copying constructor.
		this.data = data;
	}

	public Record(int id, byte[] data, int off, int len) {
		this.id = id;

		setData(data, off, len);
	}

	public final int getId() {
		return id;
	}

	public final void setData(byte[] data, int off, int len) {
		if (data == null) {
			this.data = null;
		} else {
			// Copies exactly len bytes from off, so later changes to the caller's array leave the
			// record unchanged.
			this.data = new byte[len];

			System.arraycopy(data, off, this.data, 0, len);
		}
	}

	public final int getSize() {
		return data == null ? 0 : data.length;
	}

	public final byte[] getData() {
		return data;
	}
}
