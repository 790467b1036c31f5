/*
 * Runs one event as a state machine. startRace picks the mode and resets everything, and onKey
 * moves through the ready, countdown, early-press, running and finished states. update advances
 * time, speed, distance and animations each tick, and paint draws the scene, overlays and HUD from
 * the same fields. Mode 1 draws the rope scene and is driven only by stage.level; modes 2 and 3
 * scroll toward a fixed goal, and mode 3 adds hurdles to jump. The shared stage object takes key
 * presses and the clock, and hands back level, score and timing values that update and paint read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DragRace {

	GameScreen game;

	/**
	 * Set to 1 by startRace; nothing here clears it.
	 */
	byte started;
	byte mode;
	/**
	 * 1 waiting to start, 2 countdown, 3 after an early press, 4 running, 5 finished; paint,
	 * update and onKey all branch on it.
	 */
	byte state;
	/**
	 * Animation step: 1 to 5 in mode 1; 32 start, 33 sprint, 34 jump and 35 past the goal in modes
	 * 2 and 3.
	 */
	byte subState;
	/**
	 * Countdown step, raised once per second of phaseTimer; a press starts the run only once it is
	 * above 1.
	 */
	byte phase;
	/**
	 * Hurdles cleared in a row; reset by a knocked hurdle and after every third clear.
	 */
	byte streak;
	/**
	 * Early presses in this race; the third one ends it.
	 */
	byte attempts;
	// Play mode, set by GameScreen: 1 single event, 2 all events
	byte playMode;
	int distance;
	int scrollX;
	int bonusTimer;
	int score;
	long elapsed;
	int goal;
	/**
	 * Distance at takeoff of the last jump, used to find which hurdle trigger points the jump
	 * passed over.
	 */
	int lastDistance;
	int speed;
	int phaseTimer;
	/**
	 * Set to 48 by startRace; drives the lane offset, line length and slope of the track drawing.
	 */
	int gap;
	int scaledGoal;
	int tileWidth;
	int pitch;
	int span;
	String zeroPad;
	RateController stage;

	public DragRace(GameScreen game) {
		started = 0;
		playMode = 0;
		mode = 0;
		state = 0;
		subState = 0;
		zeroPad = "000000";
		stage = new RateController();
		this.game = game;
	}

	/**
	 * Example: if toInt returns 1000 the result is 850. Multiplying 850 by a value above about
	 * 2.5 million overflows int.
	 */
	final int scale(int fixedDist) {
		return (850 * FixedMath.toInt(fixedDist)) / 1000;
	}

	/**
	 * Sets the finished state and picks the closing track; a score exactly equal to
	 * stage.midThreshold gets amb1Sound.
	 */
	final void endRace() {
		//state becomes 5
		state = 5;
		if (score >= stage.midThreshold) {
			game.playMusic(game.amb1Sound);
		} else {
			game.playMusic(game.amb2Sound);
		}
	}

	/**
	 * Redraws the whole frame: black fill, the event scene inside the band from y 30 to 175, the
	 * player with its mover's frame, the HUD, then state text on top.
	 */
	final void paint(Graphics g, int camX, int camY) {
		//resetting clip and drawing a background fill
		g.setClip(0, 0, 176, 220);

		g.setColor(0);
		g.fillRect(0, 0, 176, 220);

		g.setClip(0, 30, 176, 145);
		switch (mode) {
		case 1:
			g.drawImage(game.ropeBackImage, 0, 30, 0);
			switch (subState) {
			case 1:
				game.playerSprite.x = 35;
				game.playerSprite.y = 65;
				break;
			case 2:
			case 3:
				game.playerSprite.x = 39;
				game.playerSprite.y = 51;
				break;

			case 4:
				game.playerSprite.x = 38;
				game.playerSprite.y = 35;
				break;

			case 5:
				game.playerSprite.x = 27;
				game.playerSprite.y = 50;
				break;
			}
			break;
		case 2:
		case 3: {
			g.drawImage(game.courseImage, 0, 66, 0);
			
			g.setColor(11513775);//afafaf
			// The start line sits at gap plus baseX, and the goal line scaledGoal pixels to its
			// left, so the goal line slides into view as scrollX grows.
			int baseX = scrollX + 15;
			int baseY = 150 - (gap >> 1);
			int startX = gap + baseX;
			// Each point's y rises by half its x offset, which gives the slanted track; with gap
			// 48, baseY is 126.
			int startY = baseY - (baseX >> 1);
			g.drawLine(startX, startY, startX + span, startY + pitch);
			int goalOffset = -scaledGoal + baseX;
			int goalX = gap + goalOffset;
			int goalY = baseY - (goalOffset >> 1);
			g.drawLine(goalX, goalY, goalX + span, goalY + pitch);
			g.setClip(0, 30, 176, 145);
			// Three grass tiles start one tile left of the scroll offset wrapped by tileWidth, so
			// the strip repeats every tileWidth pixels on the same half-x slope.
			int tileX = -tileWidth + baseX % tileWidth;
			int tileY = 122 - gap;
			int tileShift = tileX >> 1;
			int tileStep = tileWidth >> 1;
			for (int t = 0; t < 3; t++) {
				g.drawImage(game.grassImage, tileX - 176 + t * tileWidth, tileY - t * tileStep - tileShift, 0);
			}

			if (mode == 3) {
				int hurdleY = ((gap / 4) - game.hurdleSprite.cellHeight) + 8;
				for (int ii = 0; ii < game.hurdles.length; ii++) {
					// Only hurdles within one screen width of the scroll position are placed,
					// using the same slanted mapping as the lines.
					if (Math.abs(game.hurdles[ii].position.x - baseX) < 176) {
						int offset = -game.hurdles[ii].position.x + baseX;
						int laneX = gap + offset;
						int laneY = baseY - (offset >> 1);
						game.hurdleSprite.x = laneX + gap - 10;
						game.hurdleSprite.y = laneY + hurdleY;
						game.hurdleSprite.frame = game.hurdles[ii].currentFrame;
						game.hurdleSprite.draw(g);
					}
				}

			}
			// The runner stays at x 100 while the scene scrolls under it; the clip is widened
			// first so the shadow can fall outside the scene band.
			game.playerSprite.x = 100;
			g.setClip(0, 0, 176, 220);
			g.drawImage(game.shImage, game.playerSprite.x + 12, (game.playerSprite.y + game.playerSprite.cellHeight) - 12, 0);
			break;
		}
		}
		game.playerSprite.frame = game.playerMover.currentFrame;
		game.playerSprite.draw(g);
		paintHud(g);
		g.setClip(0, 0, 176, 220);
		if (state == 1) {
			drawText(g, game.strings[39 + mode], 88, 50, Graphics.TOP | Graphics.HCENTER);
		} else if (state == 4 && stage.holdTime > 0L) {
			String s = game.strings[29];
			switch (stage.lastGroup) {
			case 1:
				s = game.strings[30];
				break;
			case 2:
				s = game.strings[31];
				break;
			}
			drawText(g, s, 88, 110, Graphics.TOP | Graphics.HCENTER);
		}
		if (state == 5) {
			drawText(g, game.strings[43], 88, 50, Graphics.TOP | Graphics.HCENTER);
			drawText(g, String.valueOf(score), 88, 65, Graphics.TOP | Graphics.HCENTER);
			// Each later check that passes overwrites s1, so the last of threshold, midThreshold,
			// ceiling and limit that the score exceeds picks the verdict.
			String s1 = game.strings[32];
			if (score > stage.threshold) {
				s1 = game.strings[33];
			}
			if (score > stage.midThreshold) {
				s1 = game.strings[34];
			}
			if (score > stage.ceiling) {
				s1 = game.strings[44];
			}
			if (score > stage.limit) {
				s1 = game.strings[45];
			}
			drawText(g, s1, 88, 130, Graphics.TOP | Graphics.HCENTER);
		}
		if (mode != 1) {
			// Countdown text strings[35] to 37 by phase stays up into the run until phase reaches
			// 3.
			if ((state == 2 || state == 4) && phase < 3) {
				drawText(g, game.strings[35 + phase], 88, 110, Graphics.TOP | Graphics.HCENTER);
			}
			if (state == 3) {
				drawText(g, game.strings[38], 88, 110, Graphics.TOP | Graphics.HCENTER);
			}
			// The bonus text is held back while a stage.holdTime message is showing.
			if (bonusTimer > 0 && stage.holdTime == 0L) {
				drawText(g, "500 " + game.strings[29], 88, 110, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	final void paintHud(Graphics g) {
		g.setClip(0, 0, 176, 220);

		g.setColor(6103808);//5d2300
		g.fillRect(0, 15, 176, 7);
		g.setColor(9713669);//943805
		g.fillRect(0, 22, 176, 8);

		g.drawImage(game.headImage, 0, 220 - game.headImage.getHeight(), 0);
		g.setClip(0, 0, 176, 220);

		g.drawImage(game.pImage, game.headImage.getWidth() + 5, 202 - game.pImage.getHeight(), 0);
		g.setColor(3355443);//333333
		int i;
		// Twelve dark 8-pixel cells, 10 pixels apart, form the meter background.
		for (i = 0; i < 12; i++) {
			g.fillRect(game.headImage.getWidth() + 5 + (i * 10), 205, 8, 8);
		}

		// The integer part of stage.rate lights at most 12 cells in groups of four colors, and
		// stage.level cells are then drawn over them from the left. For example, rate 5 << 16
		// lights four cells of the first color and one of the second.
		i = stage.rate >> 16;
		if (i > 12) {
			i = 12;
		}
		for (int k = 0; k < i; k++) {
			g.setColor(8201736);//7d2608
			if (k >= 8) {
				g.setColor(360218);//57f1a
			} else if (k >= 4) {
				g.setColor(8354309);//7f7a05
			}
			g.fillRect(game.headImage.getWidth() + 5 + (k * 10), 205, 8, 8);
		}

		for (i = 0; i < stage.level; i++) {
			g.setColor(16403472);//fa4c10
			if (i >= 8) {
				g.setColor(785972);//bfe34
			} else if (i >= 4) {
				g.setColor(16774410);//fff50a
			}
			g.fillRect(game.headImage.getWidth() + 5 + (i * 10), 205, 8, 8);
		}

		g.setClip(0, 0, 176, 220);
		g.setColor(1777703);//1b2027
		g.fillRect(113, 15, 65, 12);
		g.fillRect(0, 15, 48, 12);

		g.setClip(0, 0, 176, 220);
		g.drawImage(game.sImage, 171 - game.sImage.getWidth(), 5, 0);

		String s = String.valueOf(score);
		// Pads with leading zeros to six characters, so 250 becomes 000250.
		s = zeroPad.substring(s.length()) + s;
		drawDigits(g, 117, game.sImage.getHeight() + 10, s);

		g.setClip(0, 0, 176, 220);
		g.drawImage(game.tImage, 5, 5, 0);

		//elapsed is 16.16 fixed-point seconds
		int minutes = (int) ((elapsed >> 16) / 60L);
		int seconds = (int) ((elapsed >> 16) % 60L);
		// Example: elapsed of 125 seconds gives minutes 2 and seconds 5, shown as 02:05.
		String s1 = (minutes >= 10 ? "" : "0") + minutes + ":" + (seconds >= 10 ? "" : "0") + seconds;
		drawDigits(g, 5, game.sImage.getHeight() + 10, s1);
	}

	/**
	 * Draws each character from the nImage strip of 9-pixel cells. The clip is a window
	 * advanceWidth by 10 at the pen, and the strip is shifted left 9 pixels per cell index so the
	 * wanted cell lands in it; '3' draws the strip at currentX minus 27.
	 */
	final void drawDigits(Graphics g, int x, int y, String s) {
		int currentX = x;

		for (int i = 0; i < s.length(); i++) {
			int digitChar = s.charAt(i);
			int advanceWidth = 9;
			int yOffset = 0;
			//glyph strip: digits 0-9, then '.'/':' at 10, '-' at 11
			if (digitChar >= 48 && digitChar <= 57) {
				digitChar -= 48;
			}
			if (digitChar == 45) {
				digitChar = 11;
			}
			if (digitChar == 46) {
				digitChar = 10;
				advanceWidth = 4;
			}
			// A colon uses cell 10 at half width, 4 pixels, with the strip moved 4 more pixels
			// left, so it shows a different slice of that cell than a period.
			if (digitChar == 58) {
				digitChar = 10;
				advanceWidth >>= 1;
				yOffset = 4;
			}

			g.setClip(currentX, y, advanceWidth, 10);
			g.drawImage(game.nImage, currentX - 9 * digitChar - yOffset, y, 0);
			currentX += advanceWidth;
		}
	}

	/**
	 * The black copy one pixel down and right goes first, so the light text on top gets a drop
	 * shadow.
	 */
	final void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.setColor(0);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(16710357);//fefad5
		g.drawString(s, x, y, anchor);
	}

	final void onKey(int keyCode) {
		if (((keyCode == -1) || keyCode == Canvas.KEY_NUM2) && state == 4 && mode == 3) {
			// A jump starts only from the sprint loop, so presses during the start animation, a
			// jump or after the goal are ignored.
			if (subState == 33) {
				game.playerSprite = game.jumpSprite;
				game.playerMover.setup(0, 8, 655360, 0);
				subState = 34;
				lastDistance = distance;
			}
		}

		if (((keyCode == Canvas.KEY_NUM0) || keyCode == Canvas.KEY_NUM5) || (keyCode == -5)) {
			if (state == 1) {
				if (mode == 1) {
					state = 4;
					subState = 1;
					game.playerSprite = game.ropeStartSprite;
					game.playerMover.setup(0, 4, 0, 0);
				} else {
					state = 2;
					phaseTimer = 65536;
					phase = 0;
					game.playMusic(game.setSound);
				}
				return;
			}
			if (state == 3) {
				state = 1;
				return;
			}
			if (state == 2) {
				// Phase 2 is when goSound plays, so a press from then on starts the run; earlier
				// presses count toward the three attempts.
				if (phase > 1) {
					state = 4;
				} else {
					state = 3;
					attempts++;
					if (attempts == 3) {
						endRace();
					}
				}
				return;
			}
			// During the run each action press hands the current elapsed time to stage.
			if (state == 4) {
				stage.addSample(elapsed);
			}
		}
	}

	/**
	 * Resets score, counters and stage for the given mode and sets the start animation; modes 2
	 * and 3 also lay out the goal and track geometry. Any exception is printed and otherwise
	 * ignored.
	 */
	final void startRace(byte mode) {
		try {
			started = 1;
			this.mode = mode;
			state = 1;
			stage.reset(mode);
			elapsed = 0L;
			score = 0;
			speed = 0;
			attempts = 0;
			streak = 0;

			switch (this.mode) {
			case 1:
				game.playerSprite = game.ropeStartSprite;
				game.playerMover.setup(0, 4, 0, 0);
				subState = 1;
				break;

			case 2:
			case 3:
				gap = 48;
				if (this.mode == 3) {
					for (int hurdleIndex = 0; hurdleIndex < game.hurdles.length; hurdleIndex++) {
						game.hurdles[hurdleIndex].spareByte = 0;
						game.hurdles[hurdleIndex].setup(0, 0, 0, 0);
					}

				}
				distance = 0;
				scrollX = 0;
				game.playerSprite = game.runStartSprite;
				game.playerMover.setup(0, 7, 0, 0);
				if (this.mode == 3) {
					goal = FixedMath.toFixed(2200);
				} else {
					goal = FixedMath.toFixed(800);
				}
				scaledGoal = scale(goal);
				// Example: a 216-pixel grass image gives tileWidth 70.
				tileWidth = ((35 * game.grassImage.getWidth()) / 108);
				// With gap 48, pitch is 12 times 5, so 60, and span is 240: the rise and run of
				// each drawn line.
				pitch = ((gap / 4));
				pitch *= 5;
				span = gap*5;
				subState = 32;
				break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	final void update(int dt) {

		if (state == 4) {
			elapsed += dt;
			// The clock is copied into stage before stage.update so it sees this tick's time.
			stage.clock = elapsed;
			stage.update(dt);
			if (mode == 1) {
				// Speed follows stage.level: level 4 gives 5242880 in mode 1 and 3932160 in modes
				// 2 and 3, while step 35 keeps the last speed.
				speed = stage.level << 16;
				speed *= 20;
			} else if (subState != 35) {
				speed = (stage.level << 16) * 15;
			}
			// The mover rate follows speed, capped at 3276800, except in steps 5, 34 and 35, which
			// keep the rate passed to setup.
			if (subState != 5 && subState != 34 && subState != 35) {
				game.playerMover.rate = Math.min(FixedMath.mul(655350, speed), 3276800);
			}

			game.playerMover.update(dt);
			score = stage.accumulated;
			// scrollX is derived after distance moves, so paint sees this tick's position.
			distance += FixedMath.mul(speed, dt);
			scrollX = scale(distance);
		}
		switch (mode) {
		case 1:
			// Rope steps: 1 start animation, 2 looping jumps, 3 level 5 to 8, 4 fast loop above 8,
			// 5 falling.
			switch (subState) {
			case 1:
				if (game.playerMover.done) {
					game.playerSprite = game.ropeJumpSprite;
					game.playerMover.setup(0, 8, 655360, Mover.LOOP);
					subState = 2;
				}
				break;

			case 3: // fall through
			case 2:
				if (stage.level == 0) {
					game.playerSprite = game.ropeStartSprite;
					game.playerMover.setup(0, 4, 0, 0);
					subState = 1;
					break;
				}
				if (stage.level > 8) {
					game.playerSprite = game.ropeFastSprite;
					game.playerMover.setup(0, 3, 0, Mover.LOOP);
					subState = 4;
					break;
				}
				if (stage.level > 4) {
					subState = 3;
					break;
				}
				// Falling back below level 5 after reaching step 3 ends the race.
				if (subState == 3 && stage.level < 5) {
					game.playerSprite = game.ropeStartSprite;
					game.playerMover.setup(0, 4, 0, 0);
					subState = 1;
					endRace();
				}
				break;

			case 4:
				// The fall animation plays once, and step 5 ends the race when it finishes.
				if (stage.level < 9) {
					game.playerSprite = game.ropeFallSprite;
					game.playerMover.setup(0, 4, 327680, 0);
					subState = 5;
				}
				break;

			case 5:
				if (game.playerMover.done) {
					endRace();
				}
				break;
			}
			break;

		case 2:
		case 3:
			if ((state == 2 || state == 4) && phase < 3 && phaseTimer > 0) {
				phaseTimer -= dt;
				if (phaseTimer <= 0) {
					phaseTimer = 65536;
					phase++;
					if (phase < 2) {
						game.playMusic(game.setSound);
					}
					if (phase == 2) {
						game.playMusic(game.goSound);
					}
				}
			}
			if (bonusTimer > 0) {
				bonusTimer -= dt;
			}
			// Crossing the goal plays the start animation in reverse at the current rate; step 35
			// then lowers level each tick and ends the race when the animation finishes.
			if (subState != 35 && distance >= goal) {
				game.playerSprite = game.runStartSprite;
				game.playerMover.setup(0, 7, game.playerMover.rate, Mover.REVERSE);
				subState = 35;
			}
			if (mode == 3) {
				for (int i = 0; i < game.hurdles.length; i++) {
					// spareByte per hurdle: 0 untouched, 1 falling, 2 settled. A hurdle triggers 5
					// << 18 before its spareInt.
					if (Math.abs(game.hurdles[i].position.x - scrollX) < 176) {
						if (game.hurdles[i].spareByte == 0 && distance > game.hurdles[i].spareInt - (5 << 18)) {
							// Reaching the trigger while sprinting knocks the hurdle over and
							// costs two levels, never going below 0, plus the streak. Reaching it
							// mid-jump with frameAccum strictly between 131072 and 262144 marks it
							// passed.
							if (subState == 33) {
								game.hurdles[i].setup(0, 3, 524288, 0);
								game.hurdles[i].spareByte = 1;
								stage.level -= 2;
								if (stage.level < 0) {
									stage.level = 0;
								}
								streak = 0;
							} else if (subState == 34 && game.playerMover.frameAccum > 131072 && game.playerMover.frameAccum < 262144) {
								game.hurdles[i].spareByte = 2;
							}
						}
						if (game.hurdles[i].spareByte == 1) {
							game.hurdles[i].update(dt);
							if (game.hurdles[i].done) {
								game.hurdles[i].spareByte = 2;
							}
						}
					}
				}

			}
			// In steps 32 and 33, level 0 restarts the start animation.
			switch (subState) {
			case 32:
				if (game.playerMover.done) {
					game.playerSprite = game.sprintSprite;
					game.playerMover.setup(0, 8, 0, Mover.LOOP);
					subState = 33;
				} else if (stage.level == 0) {
					game.playerSprite = game.runStartSprite;
					game.playerMover.setup(0, 7, 0, 0);
					subState = 32;
				}
				break;

			case 33:
				if (stage.level == 0) {
					game.playerSprite = game.runStartSprite;
					game.playerMover.setup(0, 7, 0, 0);
					subState = 32;
				}
				break;

			case 34:
				if (game.playerMover.done) {
					game.playerSprite = game.sprintSprite;
					game.playerMover.setup(0, 8, 0, Mover.LOOP);
					subState = 33;
					if (mode == 3) {
						for (int l = 0; l < game.hurdles.length; l++) {
							// Each hurdle cleared in the jump's window, its trigger point between
							// takeoff and landing, pays 250, and every third in a row adds 500 and
							// shows the bonus text for one second.
							if (game.hurdles[l].spareByte == 2 && distance > game.hurdles[l].spareInt - (5 << 18) && lastDistance < game.hurdles[l].spareInt - (5 << 18)) {
								streak++;
								stage.accumulated += 250;
								if (streak == 3) {
									bonusTimer = 65536;
									streak = 0;
									stage.accumulated += 500;
								}
							}
						}

					}
				}
				break;

			case 35:
				if (stage.level > 0) {
					stage.level--;
				}
				if (game.playerMover.done) {
					subState = 32;
					speed = 0;
					endRace();
				}
				break;
			}
			break;
		}
	}
}
