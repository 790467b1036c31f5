/*
 * Draws text through GameScreen.drawWrappedText into Phone's picture and reads back lineInfo,
 * which holds the line count at index 0 and then three ints per line: start index, end index and
 * the line's format value. Colours are then checked pixel by pixel in 18-pixel bands starting at y
 * 16, where the clip set by view begins.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The help and about text: lines wrapped at the view's width, and the line formats.
 */
public class GameScreenTest {
	@Rule
	public final TestRule hold = Phone.hold();

	// The help view, white on black
	static Graphics view() {
		// Filling the picture black first means any pixel of the text colour came from this draw.
		Graphics g = Phone.picture.getGraphics();
		g.setFont(Phone.screen.font);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.setClip(0, 16, 176, 188);
		return g;
	}

	// Whether the colour shows in the line's band, between x0 and x1
	static boolean shows(int color, int line, int x0, int x1) {
		for (int y = 16 + line * 18; y < 34 + line * 18; y++) {
			for (int x = x0; x < x1; x++) {
				if (Phone.pixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void longLinesWrapBeforeTheWordThatOverflows() {
		GameScreen screen = Phone.screen;
		String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
		screen.drawWrappedText(view(), text, 0, 17, false, true);
		int lines = screen.lineInfo[0];
		assertTrue(lines > 2);
		String joined = "";
		for (int i = 0; i < lines; i++) {
			String line = text.substring(screen.lineInfo[i * 3 + 1], screen.lineInfo[i * 3 + 2]);
			// Every line fits in 168 pixels, and the next check shows that one more word would
			// not, so each break comes as late as it can.
			assertTrue(screen.font.stringWidth(line) <= 168);
			int next = text.indexOf(' ', screen.lineInfo[i * 3 + 2] + 1);
			if (i < lines - 1) {
				String longer = text.substring(screen.lineInfo[i * 3 + 1], next < 0 ? text.length() : next);
				assertTrue(screen.font.stringWidth(longer) > 168);
			}
			joined += (i > 0 ? " " : "") + line;
		}
		// Joining with single spaces gives back the text, so each break drops exactly one space
		// and loses no word.
		assertEquals(text, joined);
	}

	@Test
	public void lineFormatsSetColourPlaceAndReset() {
		GameScreen screen = Phone.screen;
		screen.drawWrappedText(view(), "17&AAAA^BBBB^0&CCCC^50&DDDD", 0, 17, false, false);
		assertArrayEquals(new int[] {4, 3, 7, 17, 8, 12, -1, 15, 19, 0, 23, 27, 50},
				java.util.Arrays.copyOf(screen.lineInfo, 13));
		assertTrue(shows(0xffff00, 0, 0, 40));
		// A line stored as -1 keeps the yellow of the line before it.
		assertTrue("kept", shows(0xffff00, 1, 0, 40));
		// Format 0 draws white in the middle of the width, and format 50 draws a lighter yellow at
		// the right edge.
		assertTrue(shows(0xffffff, 2, 70, 106));
		assertFalse(shows(0xffffff, 2, 0, 60));
		assertTrue(shows(0xffff7f, 3, 136, 176));
		assertFalse(shows(0xffff7f, 3, 0, 120));
	}
}
