/*
 * Runs a fixed-screen phone game with three events and an all-events run, drawing on a 176 by 220
 * canvas. A game thread in run takes key events queued by keyPressed and keyReleased, applies them
 * through handleKey, advances state in tick and updateScene, then repaints and waits for paint
 * before sleeping out a frame of about 50 ms. The byte screen picks which branch handleKey,
 * updateScene and paintScene take, and setScreen is the one place that switches it and resets
 * screenTime. Resources load in two stages through a handshake between tick and paint, so the
 * loading text is shown before each blocking load. Music mode and four score tables persist in a
 * record buffer through loadSave and save.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable whose run method is the game loop, so key callbacks from the
 * system only queue events and all state changes happen on the loop's thread.
 */
final class GameScreen extends Canvas implements Runnable {
	/**
	 * Index 0 fills the text background and index 1 outlines it in drawWrappedText; a line
	 * format's low nibble plus one picks the text colour, so format colour 1 selects index 2.
	 */
	static final int[] PALETTE = {0x000000, 0x89a5aa, 0xffff00, 0xffff7f, 0xfacd8a};

	/**
	 * frameStart holds when the current frame began; lastFrame is rewritten in run to hold how
	 * long the frame took before sleeping.
	 */
	long lastFrame;
	long frameStart;
	/**
	 * Clip width used for wrapping, less 8 pixels when a scrollbar is drawn; set only when a new
	 * text is wrapped.
	 */
	int wrapWidth;
	Font font;
	DragRace race;
	/**
	 * allEventsTable ranks totals from the all-events run (race mode 2). ropeTable, sprintTable
	 * and hurdlesTable hold events 1 to 3.
	 */
	ListMenu allEventsTable;
	ListMenu ropeTable;
	ListMenu sprintTable;
	ListMenu hurdlesTable;
	MenuCarousel mainMenu;
	MenuCarousel pauseMenu;
	MenuCarousel retryMenu;
	RecordBuffer saveStore;
	SoundPlayer sound;
	T9Input nameInput;
	Mover[] hurdles;
	// [0] = line count, then (start, end, format) per line
	int[] lineInfo;
	String[] strings;
	boolean musicStarted;
	boolean downHeld;
	boolean upHeld;
	/**
	 * -2 before resetState, 0 and 1 while stage 0 or stage 1 is pending, -1 once both stages have
	 * loaded.
	 */
	byte loadStage;
	/**
	 * 1 while a load or a text wrap runs; tick returns early and paint shows the loading screen
	 * instead of the scene.
	 */
	byte busy;
	/**
	 * The comments in setScreen name 2 to 7; screen 1 is filled white and moves on to the menu
	 * after two timed or key-pressed steps.
	 */
	byte screen;
	/**
	 * Any nonzero value makes paint show the loading screen; startEvent sets it back to 0.
	 */
	byte waitScreen;
	/**
	 * run sets this to 0 before asking for a repaint and paint sets it to 1, so run can wait for
	 * the frame to be drawn.
	 */
	byte painted;
	/**
	 * 0 makes playMusic do nothing; stored as the first byte of the save record.
	 */
	byte musicMode;
	/**
	 * 0 asks tick to request a loading frame, 2 means that frame is awaited from paint, and 1
	 * means paint drew it so tick may load.
	 */
	byte loadPhase;
	int amb1Sound;
	int amb2Sound;
	int goSound;
	int menuMusic;
	int setSound;
	/**
	 * Slot the last score takes in its table, or -1 when it takes none; passed to the table draw
	 * on the score screen.
	 */
	int rank;
	int textViewHeight;
	/**
	 * Shared counter: the step count on screen 1, the shown table on screen 7 (0 all events, 1 to
	 * 3 the single events), and during an all-events run the number of events finished.
	 */
	int menuIndex;
	int score;
	/**
	 * Offset added to the top of the help and about text; 0 or negative.
	 */
	int scrollY;
	Image background;
	Image courseImage;
	Image grassImage;
	Image headImage;
	Image hurdleImage;
	Image nImage;
	Image pImage;
	Image jumpImage;
	Image ropeJumpImage;
	Image ropeFallImage;
	Image ropeFastImage;
	Image ropeStartImage;
	Image runStartImage;
	Image shImage;
	Image sprintImage;
	Image ropeBackImage;
	Image sImage;
	Image tImage;
	/**
	 * Time on the current screen; tick adds 50 and updateScene adds 3276 per tick, and setScreen
	 * resets it.
	 */
	long screenTime;
	long ticks = 0L;
	Mover playerMover;
	String wrappedText;
	SpriteSheet hurdleSprite;
	SpriteSheet playerSprite;
	SpriteSheet jumpSprite;
	SpriteSheet ropeJumpSprite;
	SpriteSheet ropeFallSprite;
	SpriteSheet ropeFastSprite;
	SpriteSheet ropeStartSprite;
	SpriteSheet runStartSprite;
	SpriteSheet sprintSprite;
	/**
	 * Prefixes put before the left and right soft key labels unless the label is a single space;
	 * both start empty.
	 */
	String leftPrefix;
	String rightPrefix;
	/**
	 * Queue of GameEvent objects: 0x10 key press, 0x20 key release, 0x30 exit, each carrying the
	 * key code as an Integer.
	 */
	Vector events;
	final GameMIDlet midlet;

	/**
	 * The midlet field is set before loadStrings because that method reads the MIDlet-Version
	 * property through it; resetState then sets loadStage to 0 so the first ticks begin loading
	 * stage 0.
	 */
	GameScreen(GameMIDlet midlet) {
		painted = 1;
		busy = 0;
		loadStage = -2;
		screen = 2;
		screenTime = 0L;
		menuIndex = 0;
		waitScreen = 0;
		scrollY = 0;
		upHeld = false;
		downHeld = false;
		strings = new String[0];
		musicMode = 1;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		saveStore = null;
		allEventsTable = null;
		ropeTable = null;
		sprintTable = null;
		hurdlesTable = null;
		nameInput = null;
		background = null;
		headImage = null;
		nImage = null;
		sImage = null;
		tImage = null;
		pImage = null;
		grassImage = null;
		courseImage = null;
		hurdleImage = null;
		sprintImage = null;
		jumpImage = null;
		runStartImage = null;
		shImage = null;
		ropeBackImage = null;
		ropeJumpImage = null;
		ropeFastImage = null;
		ropeFallImage = null;
		ropeStartImage = null;
		// Ten slots, filled with hurdle movers by stage 1 of loadResources.
		hurdles = new Mover[10];
		leftPrefix = "";
		rightPrefix = "";
		rank = -1;
		events = new Vector(10, 2);
		musicStarted = false;
		byte[] tone0 = {2, 74, 58, 64, 4, 0, 105, 28, -125, -107, 32, -61, -108, 33, 67, -115, 33, 3, -107, 33, 66, -11,
				33, 67, -108, 33, 66, 20, 73, 40, 32, -27, 72, 80, -67, 72, 80, -27, 72, 48, -27, 8, 80, -31, 8, 33, 36,
				-22, 65, -124, -24, 66, -124, -38, 66, 4, -22, 66, -120, 53, 4, -109, -127, 90, -112, -95, 56, 32, -44,
				18, 78, 4, 24, 78, -124, 40, 76, -128, 0};
		byte[] tone1 = {2, 74, 58, 64, 4, 0, 7, 20, -125, 72, 0};
		byte[] tone2 = {2, 74, 58, 64, 4, 0, 15, 20, 86, 5, 96, 78, 4, 96, -125, 68, 0};
		byte[] tone3 = {2, 74, 58, 64, 4, 0, 7, 20, -126, -80, 0};
		byte[] tone4 = {2, 74, 58, 64, 4, 0, 13, 20, -126, 48, 39, 2, 48, 44, 64, 0};
		menuMusic = -1;
		amb1Sound = -1;
		amb2Sound = -1;
		setSound = -1;
		goSound = -1;
		loadPhase = 0;
		lineInfo = new int[301];
		setFullScreenMode(true);
		this.midlet = midlet;
		loadStrings(new DataInputStream(getClass().getResourceAsStream("/str")));
		resetState();
	}

	/**
	 * Each stage takes two ticks: the first sets loadPhase to 2 and returns, paint draws the
	 * loading text and moves loadPhase to 1, and the next tick runs the load. Trace: ticks 1 and 2
	 * load stage 0, ticks 3 and 4 load stage 1, and tick 5 starts the menu music once.
	 */
	final synchronized void tick() {
		ticks += 50L;
		screenTime += 50L;
		if (busy == 1) {
			return;
		}
		if (loadStage > -1) {
			if (loadPhase == 0) {
				loadPhase = 2;
				return;
			}
			if (loadPhase == 1) {
				loadPhase = 0;
				load(loadStage);
				return;
			}
		}
		if (!musicStarted) {
			musicStarted = true;
			playMusic(menuMusic);
		}
		updateScene();
	}

	final void resetState() {
		loadStage = 0;
	}

	/**
	 * busy stays 1 for the whole load so tick skips and paint shows the loading screen; after
	 * stage 0 the next stage is 1, after any other stage loading ends at -1.
	 */
	final void load(int stage) {
		busy = 1;
		loadResources(stage);
		busy = 0;
		if (loadStage == 0) {
			loadStage = 1;
			return;
		}
		loadStage = -1;
	}

	/**
	 * Every stage first drops the stage-1 images, sprites and hurdles and calls System.gc so their
	 * memory can be reclaimed before new images are made. Stage 0 builds tables, menus, the save
	 * store, race, shared images and sounds; stage 1 loads the event graphics. An exception ends
	 * the stage at the step that threw it, leaving later fields as they were.
	 */
	final void loadResources(int stage) {
		background = null;
		grassImage = null;
		courseImage = null;
		hurdleImage = null;
		sprintImage = null;
		jumpImage = null;
		runStartImage = null;
		ropeBackImage = null;
		ropeJumpImage = null;
		ropeFastImage = null;
		ropeFallImage = null;
		ropeStartImage = null;
		shImage = null;
		hurdleSprite = null;
		playerSprite = null;
		sprintSprite = null;
		jumpSprite = null;
		runStartSprite = null;
		ropeJumpSprite = null;
		ropeFastSprite = null;
		ropeFallSprite = null;
		ropeStartSprite = null;
		for (int index = 0; index < hurdles.length; index++) {
			hurdles[index] = null;
		}
		System.gc();
		try {
			switch (stage) {
				case 0: {
					allEventsTable = new ListMenu(this, 7, 7, font, (byte) -1);
					allEventsTable.setBounds(5, 50, 166, 154);
					ropeTable = new ListMenu(this, 7, 7, font, (byte) -1);
					ropeTable.setBounds(5, 50, 166, 154);
					sprintTable = new ListMenu(this, 7, 7, font, (byte) -1);
					sprintTable.setBounds(5, 50, 166, 154);
					hurdlesTable = new ListMenu(this, 7, 7, font, (byte) -1);
					hurdlesTable.setBounds(5, 50, 166, 154);
					final int[] columns = {-1, 8, 78};
					allEventsTable.setColumns(columns);
					ropeTable.setColumns(columns);
					sprintTable.setColumns(columns);
					hurdlesTable.setColumns(columns);
					// Each table starts with seven rows named "-----" scored 0, 100 and so on up
					// to 600.
					for (int index = 0; index < 7; index++) {
						allEventsTable.addEntry("-----", index * 100);
						ropeTable.addEntry("-----", index * 100);
						sprintTable.addEntry("-----", index * 100);
						hurdlesTable.addEntry("-----", index * 100);
					}
					nameInput = new T9Input(5);
					// loadSave must follow the table setup because it reads into those four
					// tables, and must come before the menu is built because musicMode picks the
					// sound entry's label.
					saveStore = new RecordBuffer("FSF_01");
					loadSave();
					mainMenu = new MenuCarousel(this);
					// The root's children in order are play, sound, score table (0x0e), help
					// (0x10), about (0x12) and exit; the codes are the values navigate returns and
					// handleKey switches on.
					final TreeNode menuRoot = mainMenu.idleNode;
					menuRoot.label = strings[0];
					menuRoot.addChild(0x01, strings[1]);
					menuRoot.addChild(0x01, strings[2]);
					menuRoot.addChild(0x0e, strings[3]);
					menuRoot.addChild(0x10, strings[4]);
					menuRoot.addChild(0x12, strings[5]);
					menuRoot.addChild(0x01, strings[6]);
					mainMenu.current = (TreeNode) menuRoot.children.elementAt(0);
					// Under play, the first child holds the single events and 0x32 starts the
					// all-events run.
					final TreeNode playNode = (TreeNode) menuRoot.children.elementAt(0);
					playNode.addChild(0x01, strings[22]);
					playNode.addChild(0x32, strings[23]);
					playNode.addChild(-1, strings[13]);
					// Codes 0x33, 0x34 and 0x35 start events 3, 4 and 5 in handleKey, which are
					// race modes 1, 2 and 3.
					final TreeNode eventNode = (TreeNode) ((TreeNode) menuRoot.children.elementAt(0)).children
							.elementAt(0);
					eventNode.addChild(0x33, strings[24]);
					eventNode.addChild(0x34, strings[25]);
					eventNode.addChild(0x35, strings[26]);
					eventNode.addChild(-1, strings[13]);
					// Only one entry is added, labelled from strings[7], [8] or [9] after the
					// saved music mode; code 0x64 toggles it.
					final TreeNode soundNode = (TreeNode) menuRoot.children.elementAt(1);
					if (musicMode == 0) {
						soundNode.addChild(0x64, strings[7]);
					}
					if (musicMode == 1) {
						soundNode.addChild(0x64, strings[8]);
					}
					if (musicMode == 2) {
						soundNode.addChild(0x64, strings[9]);
					}
					soundNode.addChild(-1, strings[13]);
					// Code 0x02 makes handleKey queue an exit event rather than exit at once.
					final TreeNode exitNode = (TreeNode) menuRoot.children.elementAt(5);
					exitNode.addChild(0x02, strings[10]);
					exitNode.addChild(-1, strings[11]);
					// Pause menu: 0x14 resumes and 0x15 leaves for the score table; the cursor
					// starts on resume.
					pauseMenu = new MenuCarousel(this);
					final TreeNode pauseRoot = pauseMenu.idleNode;
					pauseRoot.label = strings[12];
					pauseRoot.addChild(0x14, strings[14]);
					pauseRoot.addChild(0x15, strings[15]);
					pauseMenu.current = (TreeNode) pauseRoot.children.elementAt(0);
					// Retry menu: 0x15 leaves and 0x1e retries; the cursor starts on retry, its
					// second child.
					retryMenu = new MenuCarousel(this);
					final TreeNode retryRoot = retryMenu.idleNode;
					retryRoot.label = strings[6];
					retryRoot.addChild(0x15, strings[15]);
					retryRoot.addChild(0x1e, strings[27]);
					retryMenu.current = (TreeNode) retryRoot.children.elementAt(1);
					// The race is made in stage 0 because stage 1 places the hurdles with
					// race.scale.
					race = new DragRace(this);
					headImage = Image.createImage("/head.png");
					nImage = Image.createImage("/n.png");
					sImage = Image.createImage("/s.png");
					tImage = Image.createImage("/t.png");
					pImage = Image.createImage("/p.png");
					// Starts off screen at -100, -100.
					playerMover = new Mover(-100, -100);
					sound = new SoundPlayer(true);
					amb1Sound = sound.load("/amb1.amr", "audio/amr");
					amb2Sound = sound.load("/amb2.amr", "audio/amr");
					setSound = sound.load("/set.amr", "audio/amr");
					goSound = sound.load("/go.amr", "audio/amr");
					menuMusic = sound.load("/m16p_n.mid", "audio/midi");
					break;
				}
				case 1:
					background = Image.createImage("/bgm.png");
					ropeBackImage = Image.createImage("/rope_bk.png");
					ropeJumpImage = Image.createImage("/rope_jump.png");
					ropeFastImage = Image.createImage("/rope_jump_fast.png");
					ropeFallImage = Image.createImage("/rope_jump_fall.png");
					ropeStartImage = Image.createImage("/rope_jump_start.png");
					ropeStartSprite = new SpriteSheet(ropeStartImage, 4, 1);
					ropeStartSprite.setClipRect(0, 30, 176, 175);
					ropeStartSprite.y = 64;
					ropeJumpSprite = new SpriteSheet(ropeJumpImage, 8, 1);
					ropeJumpSprite.setClipRect(0, 30, 176, 175);
					ropeJumpSprite.y = 46;
					ropeFastSprite = new SpriteSheet(ropeFastImage, 3, 1);
					ropeFastSprite.setClipRect(0, 30, 176, 175);
					ropeFastSprite.y = 40;
					ropeFallSprite = new SpriteSheet(ropeFallImage, 4, 1);
					ropeFallSprite.setClipRect(0, 30, 176, 175);
					ropeFallSprite.y = 64;
					grassImage = Image.createImage("/grass.png");
					shImage = Image.createImage("/sh.png");
					courseImage = Image.createImage("/course.png");
					hurdleImage = Image.createImage("/hurdle.png");
					sprintImage = Image.createImage("/sprint.png");
					jumpImage = Image.createImage("/jump.png");
					runStartImage = Image.createImage("/run_start.png");
					sprintSprite = new SpriteSheet(sprintImage, 8, 1);
					// All event sprites share the clip 0, 30, 176, 175; y sets each sprite's
					// vertical place.
					sprintSprite.setClipRect(0, 30, 176, 175);
					sprintSprite.y = 74;
					runStartSprite = new SpriteSheet(runStartImage, 7, 1);
					runStartSprite.setClipRect(0, 30, 176, 175);
					runStartSprite.y = 78;
					jumpSprite = new SpriteSheet(jumpImage, 8, 1);
					jumpSprite.setClipRect(0, 30, 176, 175);
					jumpSprite.y = 62;
					hurdleSprite = new SpriteSheet(hurdleImage, 1, 3);
					hurdleSprite.setClipRect(0, 30, 176, 175);
					// The hurdles sit at distances 200, 400 and so on up to 2000, kept in spareInt where
					// the race reads them. A hurdle does not move, so its target is its own place.
					for (int index = 0; index < hurdles.length; index++) {
						hurdles[index] = new Mover(0, 0);
						hurdles[index].spareInt = FixedMath.toFixed(index * 200 + 200);
						hurdles[index].position.x = race.scale(hurdles[index].spareInt);
						hurdles[index].target.x = hurdles[index].position.x;
					}
					break;
				default:
					break;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Leaving screen 1 triggers a collection. Entering the menu restarts menu music except when
	 * coming back from help or about. Entering the input or score screen from play calls
	 * startEvent(2), which matches no race mode and only stops sound and clears waitScreen.
	 * menuIndex resets on every switch unless an all-events run is active, where it counts
	 * finished events.
	 */
	final void setScreen(byte next) {
		if (screen == 1) {
			System.gc();
		}
		switch (next) {
			case 2: // Menu Screen
				if (screen != 4 && screen != 5) {
					playMusic(menuMusic);
				}
				break;
			case 3: // Game Play Screen
				sound.stopAll();
				break;
			case 4: // Help Screen
			case 5: // About Screen
				scrollY = 0;
				break;
			case 6: // Input Screen
			case 7: // Score Screen
				if (screen == 3) {
					startEvent((byte) 2);
				}
				break;
			default:
				break;
		}
		screen = next;
		screenTime = 0L;
		if (race.playMode != 2) {
			menuIndex = 0;
		}
	}

	public final boolean drawWrappedText(Graphics graphics, String text, int top, int anchor, boolean background,
			boolean scrollbar) {
		boolean drawn = false;
		// line breaks are cached until a different string is passed
		if (wrappedText != text) {
			busy = 1;
			lineInfo[0] = 1;
			wrapWidth = graphics.getClipWidth() - (scrollbar ? 8 : 0);
			int start = 0;
			int lineEnd;

			// '^' separates lines, an optional "format&" prefix sets the line format
			if ((lineEnd = text.indexOf('^', 0)) < 0) {
				lineEnd = text.length();
			}

			// The loop ends once start passes the final lineEnd, which is the text length after
			// the last '^'.
			while (start <= lineEnd) {
				int ampersand;
				int format;
				// The search starts one past start, so an '&' as the first character of a line is
				// not a format separator.
				if ((ampersand = text.indexOf('&', start + 1)) >= 0 && ampersand <= lineEnd) {
					format = Integer.parseInt(text.substring(start, ampersand));
					start = ampersand + 1;
				} else {
					format = -1;
				}

				// When the line is too wide, it grows word by word; once the text from lineStart
				// to the end of the current word overflows, the line is cut before that word's
				// space and the word begins the next line.
				if (graphics.getFont().stringWidth(text.substring(start, lineEnd)) > wrapWidth) {
					int lineStart = start;
					int spaceIndex;
					for (int wordStart = start; wordStart <= lineEnd; wordStart = spaceIndex + 1) {
						if ((spaceIndex = text.indexOf(' ', wordStart)) < 0 || spaceIndex > lineEnd) {
							spaceIndex = lineEnd;
						}
						if (graphics.getFont().stringWidth(text.substring(lineStart, spaceIndex)) > wrapWidth) {
							lineInfo[lineInfo[0]++] = lineStart;
							lineInfo[lineInfo[0]++] = wordStart - 1;
							lineInfo[lineInfo[0]++] = format;
							lineStart = wordStart;
						}
					}
					lineInfo[lineInfo[0]++] = lineStart;
					lineInfo[lineInfo[0]++] = lineEnd;
					lineInfo[lineInfo[0]++] = format;
				} else if (start != lineEnd) {
					lineInfo[lineInfo[0]++] = start;
					lineInfo[lineInfo[0]++] = lineEnd;
					lineInfo[lineInfo[0]++] = format;
				}

				start = lineEnd + 1;
				if ((lineEnd = text.indexOf('^', start)) < 0) {
					lineEnd = text.length();
				}
			}

			// lineInfo[0] served as the next write index starting at 1; the example text wrote up
			// to index 7, so (7 - 1) / 3 gives 2 lines.
			lineInfo[0] = (lineInfo[0] - 1) / 3;
			wrappedText = text;
			System.gc();
			busy = 0;
		}
		int x = graphics.getClipX();

		// Anchor bits follow the Graphics constants: 8 RIGHT, 1 HCENTER, 0x20 BOTTOM, 2 VCENTER,
		// 0x10 TOP.
		if ((anchor & 8) == 8) {
			x = graphics.getClipX() + graphics.getClipWidth() - (scrollbar ? 8 : 0);
		} else if ((anchor & 1) == 1) {
			int width = graphics.getClipWidth() - (scrollbar ? 8 : 0);
			int clipX = graphics.getClipX();
			int half;
			// An odd width is rounded up before halving, so a width of 167 puts the centre 84
			// pixels in.
			if ((width & 1) == 1) {
				width++;
				half = width >> 1;
			} else {
				half = width >> 1;
			}
			x = clipX + half;
		}

		int y = top + graphics.getClipY();

		// BOTTOM places the block so its last line ends at the clip bottom and VCENTER centres it;
		// both bits are then cleared because y is already each line's top, and drawString does not
		// accept VCENTER for text.
		if ((anchor & 0x20) == 32) {
			y += graphics.getClipHeight() - lineInfo[0] * 18;
			anchor &= ~0x20;
		} else if ((anchor & 2) == 2) {
			y += (graphics.getClipHeight() >> 1) - (lineInfo[0] * 18 >> 1);
			anchor &= ~2;
		}

		int baseAnchor = anchor | 0x10; // Force Top Anchor

		int color = graphics.getColor();

		if (background) {
			graphics.setColor(PALETTE[0]);
			graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
					graphics.getClipHeight());
			graphics.setColor(PALETTE[1]);
			graphics.drawRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
					graphics.getClipHeight());
			graphics.setColor(color);
		}

		// Kept for updateScene, which limits scrollY by this height.
		textViewHeight = graphics.getClipHeight();

		// The track is 4 pixels wide, 5 from the right edge. The thumb moves with how far the text
		// is scrolled: 172 pixels into 20 lines (360) in a 188-pixel view puts it 172 * 188 / 360
		// = 89 pixels down.
		if (scrollbar) {
			graphics.drawRect(graphics.getClipX() + graphics.getClipWidth() - 5, graphics.getClipY(), 4,
					graphics.getClipHeight() - 1);
			int thumbHeight = Math.max(3, graphics.getClipHeight() * graphics.getClipHeight() / 18) / lineInfo[0];
			int thumbY = graphics.getClipY()
					+ (graphics.getClipY() - y) * graphics.getClipHeight() / (lineInfo[0] * 18);
			graphics.fillRect(graphics.getClipX() + graphics.getClipWidth() - 5, thumbY, 4, thumbHeight);
		}

		int lineAnchor = baseAnchor;

		boolean shadowed = false;

		// A positive format applies its bits: low nibble colour, 0x40 shadow, 0x30 alignment (1
		// left, 2 centre, 3 right). Format 0 restores the caller's colour and anchor. A line with
		// no prefix (-1) keeps whatever the previous line set.
		for (int line = 0; line < lineInfo[0]; line++) {
			int format;
			if ((format = lineInfo[line * 3 + 3]) > 0) {
				if ((format & 0xf) > 0) {
					graphics.setColor(PALETTE[(format & 0xf) + 1]);
				}

				shadowed = (format & 0x40) == 0x40;

				switch ((format & 0x30) >> 4) {
					case 1:
						x = graphics.getClipX();
						lineAnchor = Graphics.TOP | Graphics.LEFT;
						break;
					case 2: {
						int width = graphics.getClipWidth() - (scrollbar ? 8 : 0);
						int clipX = graphics.getClipX();
						int half;
						if ((width & 1) == 1) {
							width++;
							half = width >> 1;
						} else {
							half = width >> 1;
						}
						x = clipX + half;
						lineAnchor = Graphics.TOP | Graphics.HCENTER;
						break;
					}
					case 3:
						x = graphics.getClipX() + graphics.getClipWidth() - (scrollbar ? 8 : 0);
						lineAnchor = Graphics.TOP | Graphics.RIGHT;
						break;
					default:
						break;
				}
			} else if (format == 0) {
				graphics.setColor(color);
				shadowed = false;
				lineAnchor = baseAnchor; // Reset to align type param
				x = graphics.getClipX();

				if ((baseAnchor & 8) == 8) {
					x = graphics.getClipX() + graphics.getClipWidth() - (scrollbar ? 8 : 0);
				} else if ((baseAnchor & 1) == 1) {
					int width = graphics.getClipWidth() - (scrollbar ? 8 : 0);
					int clipX = graphics.getClipX();
					int half;
					if ((width & 1) == 1) {
						width++;
						half = width >> 1;
					} else {
						half = width >> 1;
					}
					x = clipX + half;
				}
			}

			// Only lines whose top lies between one line height above the clip and the clip bottom
			// are drawn.
			if (y >= graphics.getClipY() - 18 && y <= graphics.getClipY() + graphics.getClipHeight()) {
				if (shadowed) {
					drawShadowedString(graphics, wrappedText.substring(lineInfo[line * 3 + 1], lineInfo[line * 3 + 2]),
							x, y, lineAnchor);
				} else {
					graphics.drawString(wrappedText.substring(lineInfo[line * 3 + 1], lineInfo[line * 3 + 2]), x, y,
							lineAnchor);
				}

				drawn = true;
			}

			y += 18;
		}

		graphics.setColor(color);
		return drawn;
	}

	/**
	 * Labels sit at the bottom corners of the 176 by 220 screen; the clip is reset to full screen
	 * and the colour left white for the caller.
	 */
	public final void drawSoftKeys(Graphics graphics, String left, String right) {
		String leftText = "";
		String rightText = "";

		if (!left.equals(" ")) {
			leftText = leftPrefix;
		}

		if (!right.equals(" ")) {
			rightText = rightPrefix;
		}

		graphics.setColor(0xffffff);
		graphics.setClip(0, 0, 176, 220);
		graphics.drawString(leftText + left, 0, 220, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawString(rightText + right, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Draws a black copy one pixel right and down, then the text in the colour that was current.
	 */
	static final void drawShadowedString(Graphics graphics, String text, int x, int y, int anchor) {
		int color = graphics.getColor();
		graphics.setColor(0);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Called from run for each queued press. Screen 1 steps on any key. On the menu, soft key
	 * codes and 5 select, while 6 and 4 or their codes call navigate with 0 and 1. On play,
	 * race.started picks the phase: 1 running, 2 paused, 3 result shown, 4 retry menu.
	 */
	public final void handleKey(int key) {
		int action = -1;

		switch (screen) {
			case 1:
				menuIndex++;
				screenTime = 0L;
				break;
			case 2:
				switch (key) {
					// The keypad mirrors the negative key codes.
					case -7:
					case -5:
					case Canvas.KEY_NUM5:
						action = mainMenu.navigate(2);
						break;
					case -4:
					case Canvas.KEY_NUM6:
						action = mainMenu.navigate(0);
						break;
					case -3:
					case Canvas.KEY_NUM4:
						action = mainMenu.navigate(1);
						break;
					default:
						break;
				}

				switch (action) {
					case 0x02: { // Exit
						// Exit is queued as a 0x30 event so run stops sound and leaves its loop
						// while draining this same batch.
						GameEvent event = new GameEvent(0x30, new Integer(key));
						events.addElement(event);
						break;
					}
					case 0x0e: // Score Table
						setScreen((byte) 7);
						break;
					case 0x10: // Help
						setScreen((byte) 4);
						break;
					case 0x12: // About
						setScreen((byte) 5);
						break;
					case 0x32: // All events in a row
						// playMode is set only after startEvent, whose setScreen still saw the old
						// mode, so menuIndex and score are cleared here for the new run.
						startEvent((byte) 3);
						race.playMode = 2;
						menuIndex = 0;
						score = 0;
						break;
					case 0x33:
						startEvent((byte) 3);
						race.playMode = 1;
						break;
					case 0x34:
						startEvent((byte) 4);
						race.playMode = 1;
						break;
					case 0x35:
						startEvent((byte) 5);
						race.playMode = 1;
						break;
					case 0x64: // Toggle music
						sound.stopAll();
						// musicMode alternates between 0 and 1; the current node's label is
						// rewritten, the mode is saved, and playMusic stays silent when it is 0.
						musicMode++;
						musicMode %= 2;

						if (musicMode == 0) {
							mainMenu.current.label = strings[7];
						}

						if (musicMode == 1) {
							mainMenu.current.label = strings[8];
						}

						if (musicMode == 2) {
							mainMenu.current.label = strings[9];
						}

						save();
						playMusic(menuMusic);
						break;
					default:
						break;
				}
				break;
			case 3:
				if (race.started == 1) {
					// Soft key -7 pauses with the cursor on resume; every other key goes to the
					// race.
					if (key == -7) {
						pauseMenu.current = (TreeNode) pauseMenu.idleNode.children.elementAt(0);
						race.started = 2;
						break;
					}
					race.onKey(key);
					break;
				}
				if (race.started == 2) {
					switch (key) {
						case -7:
						case -5:
							action = pauseMenu.navigate(2);
							break;
						case -4:
						case Canvas.KEY_NUM6:
							action = pauseMenu.navigate(0);
							break;
						case -3:
						case Canvas.KEY_NUM4:
							action = pauseMenu.navigate(1);
							break;
						default:
							break;
					}

					if (action == 0x14) { // Resume
						race.started = 1;
						break;
					}
					if (action == 0x15) { // Exit
						// setScreen(7) from play also stops sound; the shown table becomes
						// race.mode for a single event (1 to 3 match the table order) or 0 for the
						// all-events table.
						setScreen((byte) 7);

						if (race.playMode == 2) {
							menuIndex = 0;
							break;
						}
						menuIndex = race.mode;
					}
					break;
				}
				if (race.started == 4) {
					switch (key) {
						case -7:
						case -5:
							action = retryMenu.navigate(2);
							break;
						case -4:
						case Canvas.KEY_NUM6:
							action = retryMenu.navigate(0);
							break;
						case -3:
						case Canvas.KEY_NUM4:
							action = retryMenu.navigate(1);
							break;
						default:
							break;
					}

					if (action == 0x1e) { // Retry
						if (race.playMode == 1) {
							// 2 + mode maps race mode 1 to event 3, 2 to 4 and 3 to 5; an
							// all-events retry clears the total and starts again with the first
							// event.
							startEvent((byte) (2 + race.mode));
							break;
						}
						score = 0;
						startEvent((byte) 3);
						break;
					}
					if (action == 0x15) { // Exit
						setScreen((byte) 7);

						if (race.playMode == 2) {
							menuIndex = 0;
							break;
						}
						menuIndex = race.mode;
					}
					break;
				}
				// A single event only reaches phase 3 with a ranking score, so it goes to name
				// input. In the all-events run, after events one and two menuIndex is 1 or 2 and
				// the next event is menuIndex + 3; after the third, a ranking total asks for a
				// name and otherwise the table is shown.
				if (race.started == 3 && key == -7) {
					if (race.playMode == 1) {
						setScreen((byte) 6);
						break;
					}
					if (menuIndex < 3) {
						race.started = 1;
						startEvent((byte) (menuIndex + 3));
						break;
					}
					if (rank >= 0) {
						setScreen((byte) 6);
					} else {
						setScreen((byte) 7);
					}
					menuIndex = 0;
				}
				break;
			case 4:
			case 5:
				if (key != -7 && key != -5 && key != Canvas.KEY_NUM5) {
					break;
				}
				setScreen((byte) 2);
				break;
			case 6:
				// -6 deletes a character; -7 stores the name and score in the all-events table or
				// the table of race.mode, saves, and shows that table. Other keys go to the name
				// entry.
				if (key == -6) {
					nameInput.backspace();
					break;
				}
				if (key == -7) { // Soft Key 1
					if (race.playMode == 2) {
						allEventsTable.addEntry(nameInput.text, score);
					} else {
						switch (race.mode) {
							case 1:
								ropeTable.addEntry(nameInput.text, score);
								break;
							case 2:
								sprintTable.addEntry(nameInput.text, score);
								break;
							case 3:
								hurdlesTable.addEntry(nameInput.text, score);
								break;
							default:
								break;
						}
					}

					save();
					setScreen((byte) 7);

					if (race.playMode == 1) {
						menuIndex = race.mode;
					}
					break;
				}
				nameInput.handleKey(key);
				break;
			case 7:
				// Leaving the table clears rank. Up and down scroll all four tables together, and
				// left and right cycle menuIndex through 0 to 3, wrapping from -1 to 3 and from 4
				// to 0.
				if (key == -7 || key == -5) {
					setScreen((byte) 2);
					rank = -1;
				}

				if (key == -1 || key == Canvas.KEY_NUM2) {
					allEventsTable.scroll(0);
					ropeTable.scroll(0);
					sprintTable.scroll(0);
					hurdlesTable.scroll(0);
				}

				if (key == -2 || key == Canvas.KEY_NUM8) {
					allEventsTable.scroll(1);
					ropeTable.scroll(1);
					sprintTable.scroll(1);
					hurdlesTable.scroll(1);
				}

				if (key == -3 || key == Canvas.KEY_NUM4) { // Previous score table
					menuIndex--;
				}

				if (key == -4 || key == Canvas.KEY_NUM6) { // Next score table
					menuIndex++;
				}

				if (menuIndex < 0) {
					menuIndex = 3;
				}

				if (menuIndex > 3) {
					menuIndex = 0;
				}
				break;
			default:
				break;
		}

		// Held flags are tracked on every screen; updateScene reads them to scroll help and about.
		switch (key) {
			case -2:
			case Canvas.KEY_NUM8:
				downHeld = true;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				upHeld = true;
				return;
			default:
				break;
		}
	}

	public final void handleKeyRelease(int key) {
		switch (key) {
			case -2:
			case Canvas.KEY_NUM8:
				downHeld = false;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				upHeld = false;
				return;
			default:
				break;
		}
	}

	/**
	 * Events 3, 4 and 5 start race modes 1, 2 and 3 on the play screen; any other value only stops
	 * sound and clears waitScreen.
	 */
	final void startEvent(byte event) {
		sound.stopAll();
		switch (event) {
			case 3:
				race.startRace((byte) 1);
				setScreen((byte) 3);
				break;
			case 4:
				race.startRace((byte) 2);
				setScreen((byte) 3);
				break;
			case 5:
				race.startRace((byte) 3);
				setScreen((byte) 3);
				break;
			default:
				break;
		}
		waitScreen = 0;
	}

	public final void hideNotify() {
		// Losing visibility during a race stops sound, and a race not yet finished opens the pause
		// menu at its first entry; a result or the retry menu stays as it is.
		if (screen == 3) {
			if (race.started < 3) {
				pauseMenu.current = (TreeNode) pauseMenu.idleNode.children.elementAt(0);
				race.started = 2;
			}
			sound.stopAll();
		}

		System.out.println("hide!");
	}

	/**
	 * Runs on the system's event thread and only queues the key, so handling waits for the next
	 * frame of run.
	 */
	public final void keyPressed(int key) {
		GameEvent event = new GameEvent(0x10, new Integer(key));
		events.addElement(event);
	}

	public final void keyReleased(int key) {
		GameEvent event = new GameEvent(0x20, new Integer(key));
		events.addElement(event);
	}

	/**
	 * A positive result from openForRead means stored data is read in the order save writes it:
	 * the music byte, then the four tables in the same order.
	 */
	final void loadSave() {
		if (saveStore.openForRead() > 0) {
			musicMode = saveStore.readByte();

			allEventsTable.load(saveStore);
			ropeTable.load(saveStore);
			sprintTable.load(saveStore);
			hurdlesTable.load(saveStore);
		}

		saveStore.close();
	}

	/**
	 * The stream holds a count, the highest index, then count pairs of an index and a UTF string;
	 * the array grows to the highest index plus one, keeping earlier entries.
	 */
	final void loadStrings(DataInputStream stream) {
		try {
			int count = stream.readInt();
			int maxIndex = stream.readInt();
			if (maxIndex > strings.length - 1) {
				String[] old = strings;
				strings = new String[maxIndex + 1];
				System.arraycopy(old, 0, strings, 0, old.length);
			}
			for (int entry = 0; entry < count; entry++) {
				int index = stream.readInt();
				strings[index] = stream.readUTF();
				System.gc();
			}
			stream.close();
			// The "$VER$" marker in strings[21], the about text, is replaced by the MIDlet-Version
			// property, so "v$VER$" with version 1.0 reads "v1.0".
			int versionIndex = strings[21].indexOf("$VER$");
			strings[21] = strings[21].substring(0, versionIndex) + midlet.getAppProperty("MIDlet-Version")
					+ strings[21].substring(versionIndex + 5);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Synchronized with tick so a frame never draws half-updated state. The loading screen shows
	 * while busy, loading or waiting; a loadPhase of 2 moves to 1, telling tick the loading frame
	 * has been drawn.
	 */
	public final synchronized void paint(Graphics graphics) {
		graphics.setFont(font);
		if (busy != 1 && loadStage <= -1 && waitScreen == 0) {
			paintScene(graphics);
		} else {
			paintLoading(graphics);
		}

		painted = 1;

		if (loadPhase == 2) {
			loadPhase = 1;
		}
	}

	/**
	 * Fills the screen red (white on screen 1), then draws the current screen. During play the
	 * race is drawn first, and the pause and retry menus sit on a red strip over the bottom 50
	 * pixels.
	 */
	final void paintScene(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xc40009);
		if (screen == 1) {
			graphics.setColor(0xffffff);
		}
		graphics.fillRect(0, 0, 176, 220);
		switch (screen) {
			case 0:
				return;
			case 1:
				return;
			case 2:
				graphics.drawImage(background, 88, 25, Graphics.TOP | Graphics.HCENTER);
				mainMenu.draw(graphics);
				if (mainMenu.animating == 0) {
					drawSoftKeys(graphics, "", strings[19]);
					return;
				}
				break;
			case 3:
				race.paint(graphics, 0, 0);
				if (race.started == 1) {
					graphics.setClip(0, 0, 176, 220);
					return;
				}
				if (race.started == 2) {
					graphics.setClip(0, 0, 176, 220);
					graphics.setColor(0xc40009);
					graphics.fillRect(0, 170, 176, 50);
					graphics.setClip(0, 0, 176, 220);
					pauseMenu.draw(graphics);
					if (pauseMenu.animating == 0) {
						drawSoftKeys(graphics, "", strings[19]);
					}
					return;
				}
				if (race.started == 3) {
					graphics.setClip(0, 0, 176, 220);
					drawSoftKeys(graphics, "", strings[19]);
					return;
				}
				if (race.started == 4) {
					graphics.setClip(0, 0, 176, 220);
					graphics.setColor(0xc40009);
					graphics.fillRect(0, 170, 176, 50);
					retryMenu.draw(graphics);
					if (retryMenu.animating == 0) {
						drawSoftKeys(graphics, "", strings[19]);
					}
					return;
				}
				break;
			case 4:
			case 5:
				// The help and about view is clipped to 188 pixels high, the height updateScene
				// scrolls against.
				graphics.setClip(0, 16, 176, 188);
				graphics.setColor(0xffffff);
				if (screen == 4) {
					drawWrappedText(graphics, strings[20], scrollY, Graphics.TOP | Graphics.HCENTER, false, true);
				}
				if (screen == 5) {
					drawWrappedText(graphics, strings[21], scrollY, Graphics.TOP | Graphics.HCENTER, false, true);
				}
				graphics.setClip(0, 0, 176, 220);
				drawSoftKeys(graphics, "", strings[19]);
				return;
			case 6:
				graphics.drawImage(background, 88, 0, Graphics.TOP | Graphics.HCENTER);
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0xffffff);
				graphics.drawString(strings[18], 88, 140, Graphics.TOP | Graphics.HCENTER);
				nameInput.draw(graphics, 30, 160);
				drawSoftKeys(graphics, strings[39], strings[19]);
				return;
			case 7:
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0xf7a975);
				// The heading reuses the play menu labels: strings[23] names the all-events table
				// and strings[24] to [26] the single events.
				graphics.drawString("< " + strings[23 + menuIndex] + " >", 88, 20, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0xffffff);
				drawSoftKeys(graphics, "", strings[19]);
				switch (menuIndex) {
					case 0:
						allEventsTable.draw(graphics, rank);
						return;
					case 1:
						ropeTable.draw(graphics, rank);
						return;
					case 2:
						sprintTable.draw(graphics, rank);
						return;
					case 3:
						hurdlesTable.draw(graphics, rank);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	final void paintLoading(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(127, 127, 127);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.drawString(strings[46], 88, 110, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Stops all sounds before starting the given one; does nothing when music is off.
	 */
	final void playMusic(int soundId) {
		if (musicMode == 0) {
			return;
		}
		sound.stopAll();
		sound.play(soundId, 1);
	}

	/**
	 * Loops while midlet.running is true. Each frame drains the queue, ticks, repaints, and waits
	 * for paint. A frame taking 30 ms sleeps 20 more; one over 50 ms does not sleep. After the
	 * loop the midlet is told it is destroyed.
	 */
	public final void run() {
		while (midlet.running) {
			lastFrame = frameStart;
			frameStart = System.currentTimeMillis();

			// Key events arrive from keyPressed and keyReleased and are handled here on the game
			// thread, one batch per frame. Each is taken off the queue as it is handled, so one
			// queued meanwhile is handled too, not cleared unseen.
			while (!events.isEmpty()) {
				GameEvent event = (GameEvent) events.elementAt(0);
				events.removeElementAt(0);
				switch (event.type) {
					case 0x10:
						handleKey(((Integer) event.data).intValue());
						break;
					case 0x20:
						handleKeyRelease(((Integer) event.data).intValue());
						break;
					case 0x30:
						sound.stopAll();
						midlet.exit();
						return;
					default:
						break;
				}
			}

			painted = 0;
			tick();
			repaint();
			serviceRepaints();
			// Yields until paint sets painted, so no tick runs ahead of the frame it produced.
			while (painted == 0) {
				Thread.yield();
			}

			// keep a frame time of about 50 ms
			try {
				lastFrame = System.currentTimeMillis() - frameStart;
				if (lastFrame < 50L) {
					Thread.sleep(50L - lastFrame);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		midlet.notifyDestroyed();
		midlet.destroyApp(true);
	}

	/**
	 * Writes the music byte and then the four tables, the order loadSave reads them back.
	 */
	final void save() {
		saveStore.openForWrite();
		saveStore.writeByte(musicMode);
		allEventsTable.save(saveStore);
		ropeTable.save(saveStore);
		sprintTable.save(saveStore);
		hurdlesTable.save(saveStore);
		saveStore.close();
	}

	/**
	 * Each tick adds 50 in tick and 3276 here, 3326 in all, so screen 1 passes 196608 on its 60th
	 * tick and after two such steps opens the menu. When a running event reaches state 5, a single
	 * event ranks race.score against its own table and moves to phase 3 for a ranking score or 4
	 * otherwise.
	 */
	final void updateScene() {
		screenTime += 3276L;
		switch (screen) {
			case 1:
				if (screenTime > 196608L) {
					menuIndex++;
					screenTime = 0L;
				}
				if (menuIndex > 1) {
					setScreen((byte) 2);
					return;
				}
				break;
			case 2:
				mainMenu.animate(3276);
				return;
			case 3:
				if (race.started == 1) {
					race.update(3276);
					if (race.state == 5) {
						if (race.playMode == 1) {
							rank = -1;
							score = race.score;
							switch (race.mode) {
								case 1:
									rank = ropeTable.findSlot(race.score);
									break;
								case 2:
									rank = sprintTable.findSlot(race.score);
									break;
								case 3:
									rank = hurdlesTable.findSlot(race.score);
									break;
								default:
									break;
							}
							if (rank >= 0) {
								race.started = 3;
							} else {
								race.started = 4;
							}
						} else {
							// The all-events total builds up across events, and menuIndex counts
							// the finished ones. After the third event the total is ranked against
							// allEventsTable. A negative rank means no table entry, so phase 4 offers
							// retry or exit.
							score += race.score;
							menuIndex++;
							rank = -1;
							if (menuIndex == 3) {
								rank = allEventsTable.findSlot(score);
								if (rank >= 0) {
									race.started = 3;
								} else {
									race.started = 4;
									menuIndex = 0;
								}
							} else {
								race.started = 3;
							}
						}
					}
					return;
				}
				if (race.started == 2) {
					pauseMenu.animate(3276);
					return;
				}
				if (race.started == 4) {
					retryMenu.animate(3276);
					return;
				}
				break;
			case 4:
			case 5:
				// scrollY stays at or below 0 and no lower than textViewHeight - lineInfo[0] * 18;
				// a text that fits the view stays at 0. With a 188-pixel view and 20 lines, the
				// lowest offset is -172. Each tick a key is held moves the text 9 pixels.
				if (upHeld && scrollY < 0) {
					scrollY = Math.min(scrollY + 9, 0);
				}
				if (downHeld && lineInfo[0] * 18 > textViewHeight) {
					if (scrollY > textViewHeight - lineInfo[0] * 18) {
						scrollY -= 9;
					}
					if (scrollY < textViewHeight - lineInfo[0] * 18) {
						scrollY = textViewHeight - lineInfo[0] * 18;
					}
				}
				break;
			default:
				break;
		}
	}
}
