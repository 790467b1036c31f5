/*
 * Paints a sheet cut from a 20 by 20 image into Phone's picture and reads the pixels back. draw
 * returns 1 when it painted the cell and 0 when the cell lies wholly outside.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A sprite sheet draws the current frame's cell, cut to its clip rectangle.
 */
public class SpriteSheetTest {

	@Test
	public void drawsTheFrameCutToTheClip() throws Exception {
		Phone.screen();
		Image cells = Image.createImage(20, 20);
		Graphics paint = cells.getGraphics();
		paint.setColor(0xff0000);
		paint.fillRect(0, 0, 10, 20);
		paint.setColor(0x00ff00);
		paint.fillRect(10, 10, 10, 10);
		// Two by two cells of 10 pixels: frame 3 is the green bottom-right cell and frame 0 the
		// red top-left one.
		SpriteSheet sheet = new SpriteSheet(cells, 2, 2);
		sheet.frame = 3;
		sheet.x = 100;
		sheet.y = 100;
		sheet.setClipRect(0, 0, 105, 220);
		Graphics g = Phone.picture.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		assertEquals(1, sheet.draw(g));
		// Frame 3 at x 100 would cover 100 to 109, but the clip ends at 105.
		assertEquals(0x00ff00, Phone.pixel(104, 105));
		assertEquals("cut at clipRight", 0, Phone.pixel(106, 105));
		sheet.frame = 0;
		sheet.x = -5;
		sheet.setClipRect(0, 0, 176, 220);
		assertEquals(1, sheet.draw(g));
		// At x -5 only the cell's right half shows, from x 0 to 4.
		assertEquals(0xff0000, Phone.pixel(4, 105));
		sheet.y = 300;
		assertEquals("wholly outside", 0, sheet.draw(g));
	}
}
