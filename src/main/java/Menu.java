import javax.microedition.lcdui.Graphics;

/**
 * A list of rows, one item a row, with the selected row marked. Rows are ROW_WIDTH px wide, the
 * width the menu frame and the in-game box leave for text.
 */
public final class Menu
{
	private static final int ROW_WIDTH = 119;

	public String[] items;
	public int selected = 0;
	public int rowCount;
	private final GameScreen screen;
	private final boolean scrolling;
	private final boolean marksLocked;
	private String[] rows;
	private int firstRow = 0;

	/**
	 * A scrolling menu shows as many rows as the painted height holds and follows the selection;
	 * one that marks locked rows greys the levels that GameScreen.levelUnlocked keeps locked.
	 */
	public Menu(GameScreen screen, String[] items, boolean scrolling, boolean marksLocked)
	{
		this.screen = screen;
		this.items = items;
		this.scrolling = scrolling;
		this.marksLocked = marksLocked;
		rowCount = items.length;
		refresh();
	}

	public final void up()
	{
		// Adding the length keeps the value non-negative: from 0 of 6 items, up gives 5. Needs at
		// least one item.
		selected = (selected + items.length - 1) % items.length;
	}

	public final void down()
	{
		selected = (selected + 1) % items.length;
	}

	/**
	 * Fits each label to the row width again, after a label in items has changed.
	 */
	public final void refresh()
	{
		rows = new String[items.length];
		for (int i = 0; i < items.length; i++)
		{
			String label = items[i];
			// Cut until strictly narrower than ROW_WIDTH, so a 119 px label loses its last
			// character too.
			while (label.length() > 0 && screen.font.stringWidth(label) >= ROW_WIDTH)
			{
				label = label.substring(0, label.length() - 1);
			}
			rows[i] = label;
		}
	}

	public final void paint(Graphics g, int x, int y, int height, int anchor)
	{
		int rowHeight = screen.font.getHeight();
		if (scrolling)
		{
			// Only a scrolling menu changes rowCount. With 60 px and 14 px rows it shows 4 rows.
			rowCount = Math.min(items.length, height / rowHeight);
			if (selected < firstRow)
			{
				firstRow = selected;
			}
			// Scrolls only as far as needed: selected 7 with 4 rows shows rows 4 to 7.
			if (selected >= firstRow + rowCount)
			{
				firstRow = selected - rowCount + 1;
			}
		}
		int textX = x;
		if (anchor == Graphics.HCENTER)
		{
			// Only the text follows the anchor; the highlight always starts at x.
			textX += ROW_WIDTH / 2;
		}
		else if (anchor == Graphics.RIGHT)
		{
			textX += ROW_WIDTH;
		}
		g.setFont(screen.font);
		for (int i = firstRow; i < firstRow + rowCount; i++)
		{
			int rowY = y + (i - firstRow) * rowHeight;
			if (i == selected)
			{
				g.setColor(16, 52, 231);
				g.fillRect(x, rowY, ROW_WIDTH, rowHeight);
			}
			// Row i is checked against level i, and a locked row stays grey even when selected.
			if (marksLocked && !GameScreen.levelUnlocked[i])
			{
				g.setColor(0x808080);
			}
			else
			{
				g.setColor(i == selected ? 0xFFFFFF : 0);
			}
			g.drawString(rows[i], textX, rowY, Graphics.TOP | anchor);
		}
	}
}
