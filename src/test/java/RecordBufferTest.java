import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record buffer through the phone's record store: ints and padded strings round trip, and
 * reads past the buffer give nothing.
 */
public class RecordBufferTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.screen();
	}

	@Test
	public void intsAndPaddedStringsRoundTripAndRewrite() {
		RecordBuffer buffer = new RecordBuffer("TEST_RB");
		buffer.openForWrite();
		buffer.writeInt(-2);
		buffer.writeInt(0x12345678);
		buffer.writePadded("Bob", 6);
		buffer.writePadded("Alexander", 4);
		buffer.writeString("\u00e9");
		buffer.writeByte((byte) -7);
		buffer.close();
		RecordBuffer again = new RecordBuffer("TEST_RB");
		assertEquals(1, again.openForRead());
		assertEquals(-2, again.readInt());
		assertEquals(0x12345678, again.readInt());
		assertEquals("Bob   ", again.readString(6));
		assertEquals("Alex", again.readString(4));
		assertEquals("\u00e9", again.readString(1));
		assertEquals(-7, again.readByte());
		again.close();
		buffer.openForWrite();
		buffer.writeInt(99);
		buffer.close();
		assertEquals("the one record is replaced", 1, again.openForRead());
		assertEquals(99, again.readInt());
	}

	@Test
	public void readsAndWritesPastTheBufferDoNothing() {
		RecordBuffer buffer = new RecordBuffer("TEST_RB");
		buffer.position = buffer.capacity;
		buffer.writeByte((byte) 1);
		buffer.writeInt(1);
		buffer.writePadded("x", 2);
		assertEquals(buffer.capacity, buffer.position);
		assertEquals(0, buffer.readByte());
		assertEquals(0, buffer.readInt());
		assertEquals("", buffer.readString(3));
		// Near the end an int is left out whole and a string stops at the end
		buffer.position = buffer.capacity - 2;
		buffer.writeInt(1);
		buffer.writeString("abc");
		assertEquals(buffer.capacity, buffer.position);
		buffer.position = buffer.capacity - 2;
		assertEquals(0, buffer.readInt());
		assertEquals("ab", buffer.readString(3));
	}
}
