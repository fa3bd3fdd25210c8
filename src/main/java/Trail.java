import javax.microedition.lcdui.Graphics;

/**
 * The slack cord behind the falling hero: the points he passed, from the jump point on, in
 * hero coordinates.
 */
public final class Trail
{
	private final int[] pointX;
	private final int[] pointY;
	private int count = 0;
	private boolean active = false;
	private boolean stopped = false;

	public Trail(int capacity)
	{
		pointX = new int[capacity];
		pointY = new int[capacity];
	}

	public final boolean isActive()
	{
		return active;
	}

	public final void start()
	{
		active = true;
		stopped = false;
	}

	/**
	 * Freezes the cord where it is.
	 */
	public final void stop()
	{
		stopped = true;
	}

	public final void clear()
	{
		// The cord stays active; only its points go.
		count = 0;
	}

	public final void reset()
	{
		clear();
		active = false;
		stopped = false;
	}

	/**
	 * When the cord is full the oldest point after the jump point makes room.
	 */
	public final void addPoint(int x, int y)
	{
		// Capacity must be at least 2. When full, entries from 2 on move down one and point 0
		// stays: 41 slots keep the jump point and the newest 40.
		if (count == pointX.length)
		{
			System.arraycopy(pointX, 2, pointX, 1, count - 2);
			System.arraycopy(pointY, 2, pointY, 1, count - 2);
			count--;
		}
		pointX[count] = x;
		pointY[count] = y;
		count++;
	}

	/**
	 * Follows the hero while the cord is slack: in the jump (3) and the fall (1).
	 */
	public final void update(int x, int y, int heroState)
	{
		// Once stopped, or while the cord is taut in state 2, nothing is added.
		if (active && !stopped && (heroState == 1 || heroState == 3))
		{
			addPoint(x, y);
		}
	}

	/**
	 * Draws the cord from its points to (x, y), the hero's hand on screen; the newest point is
	 * where the hero is, so the others are drawn at their distance from it.
	 */
	public final void paint(Graphics g, int x, int y)
	{
		if (!active || count == 0)
		{
			return;
		}
		// The shift puts the newest point on (x, y).
		int shiftX = x - pointX[count - 1];
		int shiftY = y - pointY[count - 1];
		g.setColor(0);
		for (int i = 1; i < count; i++)
		{
			g.drawLine(pointX[i - 1] + shiftX, pointY[i - 1] + shiftY, pointX[i] + shiftX, pointY[i] + shiftY);
		}
		g.drawLine(pointX[count - 1] + shiftX, pointY[count - 1] + shiftY, x, y);
	}
}
