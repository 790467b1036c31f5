/*
 * Plays each job from the menus as a user would, tapping keys through Phone and stepping frames
 * while the hold rule keeps the game thread waiting. The tests run in name order on one running
 * game, so state carries over: scores and settings reach the record store, job14 ends the MIDlet
 * so the next test's rule starts a new one, and job15 restarts it on purpose to read the saved
 * data back. Screens are checked by number: 2 is the main menu, 3 an event, 4 help, 5 about, 6
 * name entry and 7 a score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test for each job in JOBS.md, played through the GameMIDlet that MicroEmulator runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	// Soft keys, arrows and fire of the MIDP canvas
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	@Rule
	public final TestRule hold = Phone.hold();

	GameScreen screen;

	@Before
	public void setUp() {
		screen = Phone.screen;
	}

	// From the main menu, Play > Single event > the event's entry
	static void startEvent(int event) {
		// The first FIRE opens Play and the second picks Single event, whose entries run rope
		// jumping, sprint, hurdles.
		Phone.press(FIRE, FIRE);
		for (int i = 1; i < event; i++) {
			Phone.press(RIGHT);
		}
		Phone.press(FIRE);
	}

	// Rope jumping from its start text: up to the fast rope, then the jumper tires and falls
	static void playRope() {
		DragRace race = Phone.screen.race;
		// The first press leaves the start text; after it a press every second frame keeps the
		// rate climbing, and 600 frames, about 30 seconds, bound the loop.
		Phone.tap(53);
		for (int i = 0; i < 600 && race.subState != 4; i++) {
			if (i % 2 == 0) {
				Phone.tap(53);
			}
			Phone.step(1);
		}
		assertEquals("the rope turns fast past level 8", 4, race.subState);
		assertEquals(9, race.stage.level);
		// With no more presses the level falls until the race ends in state 5.
		for (int i = 0; i < 600 && race.state != 5; i++) {
			Phone.step(1);
		}
	}

	// From the start text: the countdown, then pressing fast after Go, jumping where a hurdle
	// stands unless it is the one to run into; tells whether the 500 bonus text was shown
	static boolean playTrack(int runInto) {
		DragRace race = Phone.screen.race;
		boolean bonusShown = false;
		Phone.tap(53);
		// Waits up to 100 frames, about five seconds, for the countdown to reach Go, phase 2,
		// since a press before it would be a false start.
		for (int i = 0; i < 100 && race.phase < 2; i++) {
			Phone.step(1);
		}
		for (int i = 0; i < 3000 && race.state != 5; i++) {
			if (i % 2 == 0) {
				Phone.tap(53);
			}
			// This is the distance the runner covers in one frame: at a speed of 10.0, which is
			// 655360, it is 655360 × 3276 >> 16 = 32760, about 0.5 units.
			int step = FixedMath.mul(race.speed, 3276);
			for (int h = 0; h < Phone.screen.hurdles.length && race.mode == 3; h++) {
				Mover hurdle = Phone.screen.hurdles[h];
				// 5 << 18 is 20.0 in 16.16, so ahead measures to a point 20 units before the
				// hurdle's spareInt; the jump is pressed once that point is less than five frames'
				// steps away, and only from the steady sprint, subState 33.
				int ahead = hurdle.spareInt - (5 << 18) - race.distance;
				if (h != runInto && race.subState == 33 && ahead > 0 && ahead < 5 * step) {
					Phone.tap(UP);
				}
			}
			Phone.step(1);
			// The 500 bonus sets bonusTimer, as DragRaceTest shows, so any frame with it above
			// zero counts.
			bonusShown |= race.bonusTimer > 0;
		}
		assertEquals(5, race.state);
		return bonusShown;
	}

	@Test
	public void job01StartShowsLoadingThenMenuWithMusic() throws Exception {
		Phone.restart();
		// Holding the monitor keeps the new game thread from running frames on its own, so the
		// loading screen can be caught; wait gives the monitor up in 20 ms slices while loading
		// goes on.
		synchronized (Phone.screen) {
			GameScreen fresh = Phone.screen;
			// loadStage stays off -1 until loading ends, so this paint shows the grey loading
			// screen.
			assertNotEquals(-1, fresh.loadStage);
			fresh.paint(Phone.picture.getGraphics());
			assertEquals("the loading screen", 0x7f7f7f, Phone.pixel(2, 2));
			assertEquals("Loading...", fresh.strings[46]);
			while (fresh.loadStage != -1) {
				fresh.wait(20);
			}
			// Phone.run waits on the monitor, so the game thread runs on its own for 200 ms before
			// this test paints one frame itself.
			Phone.run(200);
			Phone.step(1);
			assertEquals(2, fresh.screen);
			assertEquals("the menu's red", 0xc40009, Phone.pixel(2, 2));
			assertEquals(fresh.strings[1], fresh.mainMenu.current.label);
			// The menu music is the player at menuMusic in the sound's players vector, and it must
			// already be playing.
			Player music = (Player) fresh.sound.players.elementAt(fresh.menuMusic);
			assertEquals(Player.STARTED, music.getState());
			// The game loop keeps frames of at least 50 ms, each 50 ms of game time
			long ticks = fresh.ticks;
			long start = System.currentTimeMillis();
			Phone.run(1000);
			long real = System.currentTimeMillis() - start;
			assertTrue((fresh.ticks - ticks) + " ms of game time in " + real, fresh.ticks - ticks <= real + 100);
		}
	}

	@Test
	public void job02MenuMovesAndOpensSubmenus() throws Exception {
		// Keys reach the screen as the emulator hands them over, through the game loop
		screen.keyPressed(RIGHT);
		screen.keyReleased(RIGHT);
		// Phone.run gives up the monitor for 800 ms, so the queued key events and the menu slide
		// are handled by the game thread itself.
		Phone.run(800);
		assertEquals(screen.strings[2], screen.mainMenu.current.label);
		// 52 moves back the way RIGHT came, and FIRE then opens the submenu of that entry.
		Phone.press(52);
		assertEquals(screen.strings[1], screen.mainMenu.current.label);
		Phone.press(FIRE);
		assertEquals(screen.strings[22], screen.mainMenu.current.label);
		Phone.press(RIGHT_SOFT);
		assertEquals(screen.strings[24], screen.mainMenu.current.label);
		Phone.press(LEFT);
		// LEFT from the submenu's first entry wraps to its last, Back; selecting Back with 53
		// returns to strings[22], the entry RIGHT_SOFT left from.
		assertEquals("wraps round to Back", screen.strings[13], screen.mainMenu.current.label);
		Phone.press(53);
		assertEquals(screen.strings[22], screen.mainMenu.current.label);
	}

	@Test
	public void job03RopeJumpingRisesSpeedsUpAndEnds() {
		startEvent(1);
		DragRace race = screen.race;
		// Screen 3 is the event; mode 1 is rope jumping and state 1 its start text.
		assertEquals(3, screen.screen);
		assertEquals(1, race.mode);
		assertEquals(1, race.state);
		playRope();
		assertEquals(5, race.state);
		assertTrue(race.score > 0);
		assertEquals("a place in the table", 3, race.started);
		// The level ends below the 9 reached in playRope, since no press follows.
		assertTrue(race.stage.level < 9);
	}

	@Test
	public void job04SprintCountsDownAndRunsToTheFinish() {
		startEvent(2);
		DragRace race = screen.race;
		// A press before Go is a false start
		Phone.tap(53);
		assertEquals(2, race.state);
		// After one frame the countdown has begun, so the second press is the first false start,
		// state 3, and a third returns to the start text, state 1, ready for playTrack.
		Phone.step(1);
		Phone.tap(53);
		assertEquals(3, race.state);
		assertEquals(1, race.attempts);
		Phone.tap(53);
		assertEquals(1, race.state);
		playTrack(-1);
		// Distance and goal are both 16.16, so the finish counts once distance reaches goal.
		assertTrue(race.distance >= race.goal);
		assertTrue(race.score > 0);
		assertEquals(3, race.started);
	}

	@Test
	public void job05HurdlesClearedAndKnocked() {
		startEvent(3);
		Mover first = screen.hurdles[0];
		// The first hurdle stands at x 170; playTrack(0) jumps every hurdle but this one, and the
		// knocked hurdle stays where it stood.
		assertEquals(170, first.position.x);
		assertTrue("three cleared in a row", playTrack(0));
		assertEquals("knocked over where it stands", 170, first.position.x);
		assertEquals(2, first.spareByte);
		assertEquals("fallen", 2, first.currentFrame);
		for (int i = 1; i < 4; i++) {
			assertEquals("cleared", 2, screen.hurdles[i].spareByte);
			assertEquals("standing", 0, screen.hurdles[i].currentFrame);
		}
		assertEquals(3, screen.race.started);
	}

	@Test
	public void job06AllEventsRankTheTotal() {
		// FIRE, RIGHT, FIRE picks All events from the Play menu, playMode 2, which runs rope
		// jumping, then the sprint, then the hurdles.
		Phone.press(FIRE, RIGHT, FIRE);
		DragRace race = screen.race;
		assertEquals(2, race.playMode);
		int total = 0;
		playRope();
		total += race.score;
		// RIGHT_SOFT on the result and one frame start the next event, so race.mode goes 1, 2, 3.
		Phone.tap(RIGHT_SOFT);
		Phone.step(1);
		assertEquals(2, race.mode);
		playTrack(-1);
		total += race.score;
		Phone.tap(RIGHT_SOFT);
		Phone.step(1);
		assertEquals(3, race.mode);
		playTrack(-1);
		total += race.score;
		// The screen's score is the sum of the three event scores, and that total enters the
		// all-events table, which opens as table 0.
		assertEquals(total, screen.score);
		assertEquals(3, race.started);
		Phone.press(RIGHT_SOFT, RIGHT_SOFT);
		assertEquals(7, screen.screen);
		assertEquals(0, screen.menuIndex);
		assertEquals(total, screen.allEventsTable.scores[screen.rank]);
	}

	@Test
	public void job07PauseResumesOrQuits() {
		startEvent(2);
		DragRace race = screen.race;
		Phone.tap(53);
		// Tapping 53 starts the countdown; RIGHT_SOFT pauses, started 2, and FIRE resumes, started
		// 1.
		Phone.press(RIGHT_SOFT);
		assertEquals(2, race.started);
		Phone.press(FIRE);
		assertEquals(1, race.started);
		// hideNotify, which MIDP calls when the canvas leaves the display, pauses as well; RIGHT,
		// FIRE then quits from the pause menu to the sprint's table, index 2.
		screen.hideNotify();
		assertEquals(2, race.started);
		Phone.press(RIGHT, FIRE);
		assertEquals(7, screen.screen);
		assertEquals(2, screen.menuIndex);
	}

	@Test
	public void job08RetryAfterAResultBelowTheTable() {
		startEvent(3);
		DragRace race = screen.race;
		// Three false starts end the race with nothing scored
		Phone.press(53, 53, 53, 53, 53, 53, 53, 53);
		assertEquals(0, race.score);
		// Eight presses are start, false start and back, three times over, without the last
		// return; started 4 is the retry menu that a result without a place in the table gets.
		assertEquals(4, race.started);
		screen.hideNotify();
		assertEquals("losing the screen keeps the retry menu", 4, race.started);
		// FIRE on the retry menu restarts the same event from its start text.
		Phone.press(FIRE);
		assertEquals(1, race.started);
		assertEquals(1, race.state);
		assertEquals(3, race.mode);
		Phone.press(53, 53, 53, 53, 53, 53, 53, 53);
		// LEFT, FIRE takes the retry menu's other entry, which leads to the hurdles table, index
		// 3.
		Phone.press(LEFT, FIRE);
		assertEquals(7, screen.screen);
		assertEquals(3, screen.menuIndex);
	}

	@Test
	public void job09NameEntrySavesIntoTheEventTable() throws Exception {
		startEvent(1);
		playRope();
		int score = screen.race.score;
		// After rope jumping, RIGHT_SOFT opens name entry, screen 6.
		Phone.press(RIGHT_SOFT);
		assertEquals(6, screen.screen);
		Phone.press(50, 50, 50);
		Phone.step(20);
		Phone.press(35, 51, 52, LEFT_SOFT);
		assertEquals("cD", screen.nameInput.text);
		Phone.press(RIGHT_SOFT);
		assertEquals(7, screen.screen);
		assertEquals(1, screen.menuIndex);
		// The name and score go in at screen.rank of the rope table, which opens as table 1.
		assertEquals("cD", screen.ropeTable.items[screen.rank]);
		assertEquals(score, screen.ropeTable.scores[screen.rank]);
	}

	@Test
	public void job10ScoreTablesSwitchAndWrap() {
		// RIGHT, RIGHT, FIRE opens the score tables from the main menu, starting at table 0.
		Phone.press(RIGHT, RIGHT, FIRE);
		assertEquals(7, screen.screen);
		assertEquals(0, screen.menuIndex);
		Phone.press(RIGHT);
		assertEquals(1, screen.menuIndex);
		// LEFT from table 1 goes to 0 and then wraps to 3, and 54 steps on from 3 and wraps back
		// to 0.
		Phone.press(LEFT, LEFT);
		assertEquals(3, screen.menuIndex);
		Phone.press(54);
		assertEquals(0, screen.menuIndex);
		Phone.press(DOWN, UP);
		assertEquals(7, screen.allEventsTable.count);
		// FIRE leaves the tables for the main menu.
		Phone.press(FIRE);
		assertEquals(2, screen.screen);
	}

	@Test
	public void job11SoundTogglesAndIsSaved() {
		// RIGHT, FIRE, FIRE opens the second main-menu entry and toggles sound off, which gives
		// musicMode 0 and the label strings[7].
		Phone.press(RIGHT, FIRE, FIRE);
		assertEquals(0, screen.musicMode);
		assertEquals(screen.strings[7], screen.mainMenu.current.label);
		// The new mode is already saved: the save store's first byte reads 0.
		screen.saveStore.openForRead();
		assertEquals(0, screen.saveStore.readByte());
		screen.saveStore.close();
		Phone.press(FIRE);
		assertEquals(1, screen.musicMode);
		assertEquals(screen.strings[8], screen.mainMenu.current.label);
	}

	@Test
	public void job12HelpScrollsAndReturns() {
		// Help is screen 4; its text has more 18-pixel lines than textViewHeight holds, so it
		// scrolls.
		Phone.press(RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(4, screen.screen);
		int lines = screen.lineInfo[0];
		assertTrue(lines * 18 > screen.textViewHeight);
		// Holding DOWN for 200 frames scrolls to the end, where scrollY stops at textViewHeight -
		// lines × 18 with the last line at the bottom; a view 188 high with 20 lines would stop at
		// -172.
		screen.handleKey(DOWN);
		Phone.step(200);
		screen.handleKeyRelease(DOWN);
		assertEquals(screen.textViewHeight - lines * 18, screen.scrollY);
		// Two frames of UP move back one line, 18 pixels.
		screen.handleKey(UP);
		Phone.step(2);
		screen.handleKeyRelease(UP);
		assertEquals(screen.textViewHeight - lines * 18 + 18, screen.scrollY);
		Phone.press(FIRE);
		assertEquals(2, screen.screen);
		// Opening help again resets scrollY to 0.
		Phone.press(FIRE);
		assertEquals("opens at the top", 0, screen.scrollY);
	}

	@Test
	public void job13AboutShowsTheVersion() {
		// LEFT, LEFT from the first entry reaches about, screen 5, whose wrapped text is
		// strings[21] holding the version.
		Phone.press(LEFT, LEFT, FIRE);
		assertEquals(5, screen.screen);
		assertTrue(screen.strings[21].indexOf("Version 1.0.0") > 0);
		assertEquals(screen.strings[21], screen.wrappedText);
		Phone.press(RIGHT_SOFT);
		assertEquals(2, screen.screen);
	}

	@Test
	public void job14ExitEndsTheMidlet() throws Exception {
		// LEFT, FIRE, RIGHT, FIRE reaches the exit entry, strings[6], and FIRE, FIRE confirms it.
		Phone.press(LEFT, FIRE, RIGHT, FIRE);
		assertEquals(screen.strings[6], screen.mainMenu.current.label);
		Phone.press(FIRE, FIRE);
		GameMIDlet midlet = Phone.midlet;
		// Waits for running to go false, then gives the emulator 200 ms more to drop the MIDlet.
		while (midlet.running) {
			Phone.run(20);
		}
		Phone.run(200);
		// The next test's rule finds running false, and Phone.screen() starts a new MIDlet.
		assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void job15SavedDataComesBack() throws Exception {
		// Sound goes off first, so the restarted game must read musicMode 0 back.
		Phone.press(RIGHT, FIRE, FIRE);
		assertEquals(0, screen.musicMode);
		Phone.press(RIGHT, FIRE, LEFT);
		startEvent(2);
		playTrack(-1);
		int score = screen.race.score;
		// RIGHT_SOFT opens name entry, 56 types the name "t", and RIGHT_SOFT saves it.
		Phone.press(RIGHT_SOFT, 56, RIGHT_SOFT);
		int rank = screen.rank;
		// restart sends the quit event and starts a new MIDlet, so each value checked after this
		// was loaded from the record store.
		Phone.restart();
		GameScreen again = Phone.screen();
		assertNotEquals(screen, again);
		assertEquals(0, again.musicMode);
		// The sound label sits as the first child of the main menu's second entry and shows the
		// loaded mode.
		assertEquals(again.strings[7], ((TreeNode) ((TreeNode) again.mainMenu.idleNode.children.elementAt(1)).children
				.elementAt(0)).label);
		assertEquals("t", again.sprintTable.items[rank]);
		assertEquals(score, again.sprintTable.scores[rank]);
		// With sound off, the menu music is not started.
		assertFalse(((Player) again.sound.players.elementAt(again.menuMusic)).getState() == Player.STARTED);
	}
}
