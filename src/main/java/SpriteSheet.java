import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A spritesheet handler
public final class SpriteSheet {
	// Image containing the sprites
	Image image;
	// Total rows and columns of the sprite sheet
	int rows, columns;
	// Number of draw passes
	byte count = 1;
	// Width and height for each sprite
	int cellWidth, cellHeight;
	// This can be configured to clip the drawn sprites on a smaller clipping area
	int clipLeft, clipTop, clipRight, clipBottom;
	// Current frame (0 -- rows*columns - 1)
	int frame;
	// Coordinates of the top left corner of the sprite
	int x,y;
	// Creates a new spritesheet handler
	public SpriteSheet(Image i, int cols, int rws) {
		columns = cols;
		rows    = rws;
		image   = i;
		// Calculate cell size
		cellWidth = image.getWidth() / columns;
		cellHeight = image.getHeight() / rows;
	}

	// Draw the sprite
	public final int draw(Graphics g) {
		int fX, fY, w, h;
		int drawsCount=0;
		for (int i= 0; i<count; i++){
			// Discover frame X and Y
			fX = ((frame % columns) * cellWidth);
			fY = ((frame / columns) * cellHeight);
			w = cellWidth;
			h = cellHeight;
			int cX = x;
			int cY = y;
			// Clip the sprite size if needed, in order to fit the clip rectangle
			if (cX < clipLeft) {
				w -= clipLeft - cX;
				cX = clipLeft;
			}
			if (y < clipTop) {
				h -= clipTop - cY;
				cY = clipTop;
			}
			// clipRight and clipBottom are coordinates, not sizes; the width is cut so the sprite
			// ends at them.
			if (cX > clipRight - w)
				w = clipRight - cX;
			if (cY > clipBottom - h)
				h = clipBottom - cY;
			// Entirely outside the clip rectangle: nothing is drawn and the pass is not counted.
			if ((w <= 0) || (h <= 0))
				continue;
			// Clip the drawing
			g.setClip(cX, cY, w, h);
			// Draw sprites
			g.drawImage(image, x - fX, y - fY, 0);
			drawsCount++;
		}
		// Passes drawn, 0 when the sprite is fully clipped.
		return drawsCount;	
	}
	// Set the clipping rectangle
	public final void setClipRect(int l, int t, int r, int b) {
		clipLeft = l;
		clipTop = t;
		clipRight = r;
		clipBottom = b;
	}

}
