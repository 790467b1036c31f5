/*
 * Exercises ListMenu as a score table of three places kept highest first, along with its save and
 * load through a RecordBuffer. Phone.screen() starts the phone whose record store RecordBuffer
 * uses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The score table: sorted insertion, the place a score would take, and saving and loading it.
 */
public class ListMenuTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.screen();
	}

	static ListMenu table(int... scores) {
		// The table has three places: the fourth add in the next test drops the lowest entry.
		ListMenu table = new ListMenu(null, 3, 7, null, (byte) -1);
		for (int i = 0; i < scores.length; i++) {
			table.addEntry("p" + i, scores[i]);
		}
		return table;
	}

	@Test
	public void entriesSortHighestFirstAndTheLowestDropsOut() {
		ListMenu table = table(100, 300, 200);
		assertArrayEquals(new int[] {300, 200, 100}, table.scores);
		// A tie goes after the equal score already there, and 100, now fourth, drops out.
		table.addEntry("tie", 200);
		assertArrayEquals(new String[] {"p1", "p2", "tie"}, table.items);
		assertEquals(3, table.count);
		assertEquals(-1, table.findSlot(0));
		// A full table gives -1 to a score that does not beat its lowest, 200, while 201 would
		// take place 1, below 300.
		assertEquals(-1, table.findSlot(200));
		assertEquals(0, table.findSlot(301));
		assertEquals(1, table.findSlot(201));
		assertEquals("one place is free", 1, table(100, 300).findSlot(50));
	}

	@Test
	public void savedTablesLoadBack() {
		// 70000 needs more than 16 bits, so the whole int must round trip.
		ListMenu table = table(5, 70000);
		table.addEntry("Zed", 12);
		RecordBuffer buffer = new RecordBuffer("TEST_LM");
		buffer.openForWrite();
		table.save(buffer);
		buffer.close();
		// An empty table loads the three entries back in their sorted order.
		ListMenu loaded = table();
		buffer.openForRead();
		loaded.load(buffer);
		buffer.close();
		assertEquals(3, loaded.count);
		assertArrayEquals(new String[] {"p1", "Zed", "p0"}, loaded.items);
		assertArrayEquals(new int[] {70000, 12, 5}, loaded.scores);
	}
}
