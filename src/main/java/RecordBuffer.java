import javax.microedition.rms.RecordStore;

// RMS Buffer.
public final class RecordBuffer {
	// Buffer for reading and writing
	byte[] buffer;
	// Current read/write position
	int position = 0;
	// Read (1),Write (2)
	byte mode = 0;
	RecordStore store;
	
	// The size of the buffer
	int capacity = 512;
	// Number of records
	int recordCount;
	// Name of the record store
	String name = "";

	public RecordBuffer(String n) {
		name     = n;
		// Allocate buffer
		buffer   = new byte[capacity];
	}
	
	// Sets the object to read mode
	public final int openForRead() {
		mode     = 1;
		position = 0;
		try {
			// true creates the store if it does not exist, so a first run returns 0 records.
			store = RecordStore.openRecordStore(name, true);
			// Read record count
			recordCount = store.getNumRecords();
			// Validate
			if (recordCount > 0) {
				// Read the first record into the buffer
				store.getRecord(1, buffer, 0);
			}
		} catch (Exception e) {
			return -1;
		}
		return recordCount;
	}
	
	// Sets the object to write mode
	public final int openForWrite() {
		mode     = 2;
		position = 0;
		try {
			store = RecordStore.openRecordStore(name, true);
			// Read record count
			recordCount = store.getNumRecords();
		} catch (Exception e) {
			return -1;
		}
		return recordCount;
	}
	
	// Stores the buffer when in write mode, closes the store and resets the mode
	public final boolean close() {
		boolean stored = true;
		if (mode == 2) {
			try {
				// Validate
				if (recordCount == 0) {
					// The whole buffer is stored whatever position reached, so the record is
					// always 512 bytes and unwritten bytes keep what the buffer held.
					store.addRecord(buffer, 0, buffer.length);
				} else {
					store.setRecord(1, buffer, 0, buffer.length);
				}
			} catch (Exception e) {
				stored = false;
			}
		}
		// Close, in either mode and also when storing failed
		try {
			if (mode != 0)
				store.closeRecordStore();
		} catch (Exception e) {
			stored = false;
		}
		// No mode
		mode = 0;
		return stored;
	}
	
	// Reads a byte
	public final byte readByte() {
		// Return 0, if outofbounds
		if (position >= capacity)
			return 0;
		return buffer[position++];
	}

	// Reads an int. Smallest byte first
	public final int readInt() {
		// Return 0, if any of its 4 bytes is outofbounds
		if (position > capacity - 4)
			return 0;
		int r=0;
		int tmp=0;
		for (int i = 0; i < 4; i++) {
			// Extend the byte value to integer
			tmp=buffer[position++];
			// Masking stops sign extension: byte -1 becomes 255, so it cannot set the higher
			// bytes.
			tmp=(tmp &0xff);
			r |= tmp << (i * 8);
		}
		return r;
	}

	// Reads a string of the specified size
	public final String readString(int size) {
		// Return an empty string, if outofbounds
		if (position >= capacity)
			return "";
		String r = "";
		// Stops at the end of the buffer
		for (int i = 0; i < size && position < capacity; i++) {
			// Each byte becomes one char, masked so a negative byte gives back the char 0x80 to
			// 0xFF that was written.
			r += (char) (buffer[position++] & 0xff);
		}
		return r;
	}
	
	// Writes a byte
	public final void writeByte(byte b) {
		// Return, if out of bounds
		if (position >= capacity)
			return;
		buffer[position++] = b;
	}
	
	// Writes an int. Smallest byte first
	public final void writeInt(int value) {
		// Return, if any of its 4 bytes is out of bounds
		if (position > capacity - 4)
			return;
		for (int i = 0; i < 4; i++) {
			// Least significant byte first, matching readInt.
			buffer[position++] = (byte) ((value >> (i * 8)) & 0xFF);
		}
	}

	// Writes a string
	public final void writeString(String value) {
		// Return, if out of bounds
		if (position >= capacity)
			return;
		// Stops at the end of the buffer
		for (int i = 0; i < value.length() && position < capacity; i++) {
			// Only the low 8 bits of each char are stored.
			buffer[position++] = (byte) value.charAt(i);
		}
	}
	
	// Writes a padded string. Useful for fixed size entries
	public final void writePadded(String value, int size) {
		// Return, if out of bounds
		if (position >= capacity)
			return;
		// If creating a fixed length entry
		if (size > value.length()) {
			// Pads with spaces to exactly size, e.g. "Bob" with size 6 becomes "Bob   "; load
			// trims them off again.
			int count = size - value.length();
			for (int i = 0; i < count; i++)
				value += ' ';
		} else
			// truncates the name
			if (value.length() > size)
				value = value.substring(0, size);
		writeString(value);
	}
	
	
}
