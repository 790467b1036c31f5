import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The key-rate rules: levels climb with the rate, fall after idle time and raise the thresholds,
 * a held level pays its group's bonus, and each preset loads its own tables.
 */
public class RateControllerTest {
	// One 50 ms frame in 16.16 seconds, as DragRace hands it over
	static final int FRAME = 3276;

	RateController rates = new RateController();
	long clock;
	int highest;

	// Runs frames as DragRace does, with a key sample every gap frames (0: none)
	void run(int frames, int gap) {
		for (int i = 0; i < frames; i++) {
			if (gap > 0 && i % gap == 0) {
				rates.addSample(clock);
			}
			clock += FRAME;
			rates.clock = clock;
			rates.update(FRAME);
			highest = Math.max(highest, rates.level);
		}
	}

	@Test
	public void levelsClimbWithTheKeyRateOnly() {
		rates.reset((byte) 1);
		run(400, 20);
		assertEquals("one press a second stays below 2.0", 0, highest);
		run(1, 1);
		run(2, 2);
		assertEquals("the first rise needs no streak", 1, rates.level);
		run(6, 2);
		assertEquals("the next waits for four samples above", 1, rates.level);
		run(400, 2);
		assertEquals(12, highest);
	}

	@Test
	public void idleTimeDropsALevelAndRaisesTheThresholdsAbove() {
		rates.reset((byte) 1);
		rates.level = 5;
		rates.addSample(0L);
		rates.addSample(0L);
		run(8, 0);
		assertEquals(5, rates.level);
		run(1, 0);
		assertEquals(4, rates.level);
		assertEquals(196608, rates.thresholds[3]);
		assertEquals(262144 + 13107, rates.thresholds[4]);
		assertEquals(425984 + 9830, rates.thresholds[11]);
		run(400, 0);
		assertEquals(0, rates.level);
		assertEquals(131072 + 19660, rates.thresholds[0]);
		// Presets 1 to 3 load the tables again; any other keeps the raised ones
		rates.reset((byte) 9);
		assertEquals(131072 + 19660, rates.thresholds[0]);
		rates.reset((byte) 2);
		assertEquals(131072, rates.thresholds[0]);
		assertEquals(1700, rates.midThreshold);
		rates.reset((byte) 3);
		assertEquals(1900, rates.midThreshold);
	}

	@Test
	public void eachAdvancingSampleGainsLessAwayFromTheLevel() {
		rates.reset((byte) 2);
		rates.level = 5;
		run(4, 4);
		assertEquals(0, rates.accumulated);
		// Five presses a second clear seven thresholds: 26 - 5 * 2
		run(1, 1);
		assertEquals(16, rates.accumulated);
	}

	@Test
	public void aHeldLevelPaysItsGroupBonusAgainAndAgain() {
		rates.reset((byte) 2);
		rates.level = 5;
		run(400, 0);
		assertEquals(0, rates.accumulated);
		run(1, 0);
		assertEquals(200, rates.accumulated);
		assertEquals(1, rates.lastGroup);
		assertTrue(rates.holdTime > 0L);
		run(21, 0);
		assertEquals(0L, rates.holdTime);
		// Time held in a group is cleared by a visit to another
		run(300, 0);
		rates.level = 9;
		run(1, 0);
		rates.level = 5;
		run(300, 0);
		assertEquals(200, rates.accumulated);
		run(101, 0);
		assertEquals(400, rates.accumulated);
	}
}
