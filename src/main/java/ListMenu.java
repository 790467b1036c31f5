import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// List menu implementation
public final class ListMenu {
	// Reference to owner screen
	GameScreen owner;
	// Items list
	String[] items;
	// Scores for elements in item's array
	int[] scores;
	// Max allowed items on the list
	int maxItems;
	// Actual number of items stored;
	int count;
	// Text color. Default is white
	int textColor = 0xFFFFFF;
	// Color of selected text
	int selectedColor = 0xFFFF00;
	// Length of string representation for items
	int textLength;
	// Positions of text columns
	int[] columnX;
	// True if numbering should be displayed
	boolean numbered;
	// Horizontal position and view height
	int viewX, viewHeight;
	// Vertical position and view width
	int viewY, viewWidth;
	// First item
	int scrollOffset;
	// Total visible items
	int visibleRows;
	// Header size
	int headerOffset;
	// Draw index, used internally
	int drawIndex;
	// Used internally
	int rowOffset;
	// Used internally
	int[] tempScores;
	// Used internally
	String[] tempItems;

	public ListMenu(GameScreen owner, int maxItems, int itemLength, Font f,
			byte numbered) {
		this.owner = owner;
		this.maxItems = maxItems;
		textLength = itemLength;
		// -1 turns numbering off; any other value turns it on.
		if (numbered == -1)
			this.numbered = false;
		else
			this.numbered = true;
	}

	// Insert the specified item and score in correct position
	public final boolean addEntry(String value, int score) {
		try {
			// items and scores are parallel arrays kept sorted by score, highest first.
			if (count == 0) {
				items = new String[1];
				items[0] = value;
				scores = new int[1];
				scores[0] = score;
				count++;
				return true;
			}
			// Below maxItems both arrays grow by one slot, copied through the temp arrays; at
			// maxItems they keep their size, so the last entry is shifted out.
			if (count < maxItems) {
				tempScores = new int[count];
				System.arraycopy(scores, 0, tempScores, 0, scores.length);
				scores = new int[tempScores.length + 1];
				System.arraycopy(tempScores, 0, scores, 0, tempScores.length);
				tempItems = new String[count];
				System.arraycopy(items, 0, tempItems, 0, items.length);
				items = new String[tempItems.length + 1];
				System.arraycopy(tempItems, 0, items, 0, tempItems.length);
			}

			// Get the proper index
			int i;
			// Stops at the first lower score, so a new entry goes after existing entries with an
			// equal score.
			for (i = 0; i < scores.length; i++)
				if (score > scores[i])
					break;
			// Past the last slot there is no place, as for a score below all of a full table's
			if (i >= scores.length)
				return false;
			// Move everything ahead one position
			// Shifts from the end down to i; the old last element is overwritten.
			for (int j = scores.length - 1; j > i; j--) {
				items[j] = items[j - 1];
				scores[j] = scores[j - 1];
			}
			// Set the new elements
			items[i] = value;
			scores[i] = score;
			// Increase the counter
			count++;
			// Validate
			if (count > maxItems)
				count = maxItems;
			return true;
		} // try
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// A caught exception still returns true.
		return true;
	}

	public final void draw(Graphics g, int currentIndex) {
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		// Draw title
		g.setColor(0xFFFF00);
		g.drawString("-" + owner.strings[3] + "-", 88, viewY, Graphics.TOP
				| Graphics.HCENTER);
		// Draw header 
		g.setColor(textColor);
		// Draw columns
		headerOffset = 19;
		if (numbered)
			g.drawString("#", columnX[0], viewY + headerOffset,
					Graphics.TOP | Graphics.LEFT);
		g.drawString(owner.strings[16], columnX[1], viewY + headerOffset,
				Graphics.TOP | Graphics.LEFT);
		g.drawString(owner.strings[17], columnX[2], viewY + headerOffset,
				Graphics.TOP | Graphics.LEFT);
		// Separator line
		headerOffset += 19;
		g.drawLine(viewX, viewY + headerOffset - 4, viewX + viewWidth, viewY
				+ headerOffset - 4);
		// Draw items, if there's any
		if ((items == null) || (items.length == 0)) {
			g.drawString("----------", viewX + (viewWidth >> 1), viewY
					+ headerOffset + 10, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// Rows that fit, at most the number of scores: a 150 pixel view holds (150 - 38) / 14 = 8
		// rows.
		visibleRows = ((viewHeight - headerOffset) / 14 > scores.length) ? scores.length
				: ((viewHeight - headerOffset) / 14);
		for (drawIndex = 0; drawIndex < visibleRows; drawIndex++) {
			// Set appropieate color
			if ((drawIndex + scrollOffset) == currentIndex) {
				g.setColor(selectedColor);
			} else
				g.setColor(textColor);
			rowOffset = (14 * drawIndex) + 1;
			// Draw numeric order?
			if (numbered)
				g.drawString((1 + drawIndex + scrollOffset) + "", columnX[0],
						viewY + headerOffset + rowOffset,
						Graphics.TOP | Graphics.LEFT);
			g.drawString(items[drawIndex + scrollOffset], columnX[1], viewY
					+ headerOffset + rowOffset, Graphics.TOP
					| Graphics.LEFT);
			// Score
			g.drawString(scores[drawIndex + scrollOffset] + "", columnX[2],
					viewY + headerOffset + rowOffset, Graphics.TOP
							| Graphics.LEFT);
			g.setColor(textColor);
		}
		// Draw slider indicator
		if (visibleRows < scores.length) {
			// Slider bar size/total size
			int r = Math.max(3, (((14 * visibleRows) - 4) / (scores.length
					- visibleRows + 1)));
			// Slider position
			int pos = viewY + headerOffset + r * scrollOffset;
			// Slider
			g.fillRect(viewX + viewWidth - 5, pos, 4, r);
			// Area
			g.drawRect(viewX + viewWidth - 5, viewY + headerOffset, 4, r
					* (scores.length - visibleRows + 1));
		}
	}
	
	// Returns the index position of the table where a score could be inserted
	public final int findSlot(int score) {
		// Score must be > 0
		if (score <= 0)
			return -1;
		// If the list is empty
		if (count <= 0)
			return 1;
		// If list isn't full
		if (count < maxItems)
			return 1;
		// Get the proper index
		for (int i = 0; i < scores.length; i++) {
			if (scores[i] < score)
				return i;
		}
		return -1;
	}
	
	// Move the scroll offset
	public final void scroll(int direction) {
		// Scrolling needs at least two items.
		if ((items == null) || (items.length <= 1))
			return;
		// headerOffset is set by draw, so draw must run once before scroll gives the right row
		// count.
		if ((viewHeight - headerOffset) / 14 > scores.length) {
			scrollOffset = 0;
			return;
		}
		if (direction == 1) {
			scrollOffset++;
			// Clamps so the last page is full: the highest offset is the score count minus the
			// rows that fit.
			if (scrollOffset + ((viewHeight - headerOffset) / 14) > scores.length)
				scrollOffset = scores.length - (viewHeight - headerOffset) / 14;
		} else {
			scrollOffset--;
			if (scrollOffset < 0)
				scrollOffset = 0;
		}
		return;
	}

	public final void load(RecordBuffer buf) {
		// Get item count
			count = buf.readInt();
			// A count of 0 leaves items and scores as they were.
			if(count==0)
				return;
			items = new String[count];
			scores = new int[count];
			// Get items + scores
			for (int i = 0; i < count; i++) {
				// Read a string
				items[i] = buf.readString(textLength).trim();
				try {
					scores[i] = buf.readInt();
				} catch (Exception ex) {
					System.out.println("" + ex.getMessage() + "   "
							+ ex.toString());
					ex.printStackTrace();
				}
			}

	}

	// Saves the array
	public final void save(RecordBuffer buf) {
		// Save count
			buf.writeInt(count);
			// Write items + scores
			for (int i = 0; i < count; i++) {
				buf.writePadded(items[i], textLength);
				buf.writeInt(scores[i]);
			}
	}

	public final void setBounds(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}

	// Set the x positions of the columns
	public final void setColumns(int[] xpositions) {
		// Copied, so later changes to the caller's array do not move the columns; draw reads
		// indices 0 to 2.
		columnX = new int[xpositions.length];
		System.arraycopy(xpositions, 0, columnX, 0, xpositions.length);
	}

}
