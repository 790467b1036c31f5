/*
 * Drives DragRace directly on the running game's screen, whose monitor the hold rule keeps so the
 * game thread stays out, and checks false starts, the rope event's level rules, the goal and the
 * hurdle outcomes. Each test sets the race's fields to a known state, then advances it with
 * update, which is handed 3276 per frame.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The race rules: false starts, the goal, and the hurdles that are run into or cleared.
 */
public class DragRaceTest {
	@Rule
	public final TestRule hold = Phone.hold();

	DragRace race;
	Mover[] hurdles;

	@Before
	public void setUp() {
		race = Phone.screen.race;
		hurdles = Phone.screen.hurdles;
	}

	void update(int frames) {
		for (int i = 0; i < frames; i++) {
			// 3276 / 65536 is about 0.05, so 20 frames make about one second of race time.
			race.update(3276);
		}
	}

	// The runner in the steady sprint at a distance, holding a level
	void sprintAt(int distance, int level) {
		// State 4 is what the race enters after Go, and subState 33 is what it returns to after a
		// jump, so setting both skips the start and the countdown.
		race.state = 4;
		race.subState = 33;
		race.distance = distance;
		race.stage.level = level;
	}

	@Test
	public void pressesBeforeGoAreFalseStartsAndTheThirdEndsTheRace() {
		race.startRace((byte) 3);
		// The goal is a 16.16 distance, 2200 << 16, compared directly with race.distance.
		assertEquals(FixedMath.toFixed(2200), race.goal);
		race.onKey(53);
		// 42 frames, about 2.1 seconds, reach Go; the loop below waits only 41, so its press lands
		// just before Go and counts as a false start.
		update(42);
		assertEquals("Go", 2, race.phase);
		race.onKey(-5);
		assertEquals(4, race.state);
		race.startRace((byte) 2);
		assertEquals(FixedMath.toFixed(800), race.goal);
		for (int attempt = 1; attempt <= 3; attempt++) {
			race.onKey(48);
			update(41);
			race.onKey(53);
			assertEquals(attempt, race.attempts);
			// The first two false starts put the race in state 3 and the third ends it in state 5;
			// the press at the end of the loop leaves state 3 for the next attempt.
			assertEquals(attempt < 3 ? 3 : 5, race.state);
			race.onKey(53);
		}
		assertEquals(0, race.score);
	}

	@Test
	public void theRopeRestartsAtLevel0AndEndsWhenTheLevelFallsBelow5() {
		race.startRace((byte) 1);
		race.onKey(53);
		assertEquals(4, race.state);
		// With subState 2, level 0 goes back to subState 1, level 5 goes on to 3, and level 4 ends
		// the race.
		race.subState = 2;
		update(1);
		assertEquals(1, race.subState);
		race.subState = 2;
		race.stage.level = 5;
		update(1);
		assertEquals(3, race.subState);
		race.stage.level = 4;
		update(1);
		assertEquals(5, race.state);
	}

	@Test
	public void reachingTheGoalSlowsDownAndEndsTheRace() {
		race.startRace((byte) 2);
		// Ten units short of the 800 goal: one frame keeps the sprint, two more reach subState 35,
		// and ten more end the race with the level at 0.
		sprintAt(FixedMath.toFixed(790), 6);
		update(1);
		assertEquals(33, race.subState);
		update(2);
		assertEquals(35, race.subState);
		update(10);
		assertEquals(5, race.state);
		assertEquals(0, race.stage.level);
	}

	@Test
	public void aHurdleRunIntoFallsAndCostsTwoLevels() {
		race.startRace((byte) 3);
		// At 179 the first hurdle is run into: it gets spareByte 1, the second is untouched, and
		// level 6 drops to 4; ten frames later it shows frame 2, fallen, with spareByte 2.
		sprintAt(FixedMath.toFixed(179), 6);
		update(1);
		assertEquals(1, hurdles[0].spareByte);
		assertEquals(0, hurdles[1].spareByte);
		assertEquals(4, race.stage.level);
		update(10);
		assertEquals(2, hurdles[0].spareByte);
		assertEquals(2, hurdles[0].currentFrame);
		// 5 << 18 is 20.0 in 16.16, so the runner starts 20 units before the second hurdle's
		// spareInt; level 1 minus two would be -1, and the level stays at 0.
		sprintAt(hurdles[1].spareInt - (5 << 18), 1);
		update(1);
		assertEquals("floored at 0", 0, race.stage.level);
		race.startRace((byte) 3);
		assertEquals("stands again in the next race", 0, hurdles[0].spareByte);
	}

	@Test
	public void clearedHurdlesPay250AndThreeInARow500More() {
		race.startRace((byte) 3);
		int[] paid = {250, 500, 1250};
		for (int i = 0; i < 3; i++) {
			// Each jump starts 30 units before its hurdle; the loop runs until the jump lands back
			// in subState 33, or for at most 40 frames.
			sprintAt(hurdles[i].spareInt - FixedMath.toFixed(30), 6);
			race.onKey(50);
			for (int frames = 0; frames < 40 && race.subState != 33; frames++) {
				update(1);
			}
			assertEquals(2, hurdles[i].spareByte);
			assertEquals("still standing", 0, hurdles[i].currentFrame);
			// Each clear pays 250 and the third in a row adds 500: 250, then 500, then 500 + 250 +
			// 500 = 1250; after it the streak is 0 and bonusTimer is 65536, 1.0 in 16.16.
			assertEquals(paid[i], race.stage.accumulated);
		}
		assertEquals(0, race.streak);
		assertEquals(65536, race.bonusTimer);
		// A jump too early passes the trigger after its window: nothing is paid, and it falls
		sprintAt(hurdles[3].spareInt - FixedMath.toFixed(60), 6);
		race.onKey(50);
		for (int frames = 0; frames < 40 && race.subState != 33; frames++) {
			update(1);
		}
		assertEquals(1250, race.stage.accumulated);
		update(1);
		assertEquals(1, hurdles[3].spareByte);
	}
}
