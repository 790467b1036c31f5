/*
 * Tests multi-tap entry on a T9Input capped at five characters, feeding key characters through a
 * helper and checking the text, including how draw calls time out the current key.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * Multi-tap name entry: the letters on a key, case, the key timeout, backspace and the length limit.
 */
public class T9InputTest {
	/**
	 * Five is the length limit.
	 */
	T9Input input = new T9Input(5);

	void keys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			input.handleKey(keys.charAt(i));
		}
	}

	@Test
	public void tapsCycleAKeyAndAnotherKeyAppends() {
		keys("222");
		assertEquals("c", input.text);
		keys("22");
		assertEquals("a", input.text);
		keys("3:");
		assertEquals("ad", input.text);
		keys("#2");
		assertEquals("adA", input.text);
		keys("111*4");
		assertEquals("adA1g", input.text);
		keys("77");
		// At five characters, further taps are dropped.
		assertEquals("the limit", "adA1g", input.text);
		input.backspace();
		input.backspace();
		assertEquals("adA", input.text);
	}

	@Test
	public void theKeyTimesOutAfterFifteenDraws() throws Exception {
		Phone.screen();
		Graphics g = Phone.picture.getGraphics();
		keys("2");
		// Fourteen draws stay within the timeout, so the next 2 still cycles a to b.
		for (int i = 0; i < 14; i++) {
			input.draw(g, 30, 160);
		}
		keys("2");
		assertEquals("b", input.text);
		// Fifteen draws end the tap, so the next 2 appends a new letter.
		for (int i = 0; i < 15; i++) {
			input.draw(g, 30, 160);
		}
		keys("2");
		assertEquals("ba", input.text);
		input.text = "";
		// Backspace on empty text leaves it empty.
		input.backspace();
		assertEquals("", input.text);
	}
}
