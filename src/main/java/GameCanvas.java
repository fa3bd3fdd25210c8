import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full screen the game draws on. A loop thread runs one frame every FRAME_MS, and the keys
 * are handed to GameScreen under the codes it reads.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Read by the loop thread every frame; once true the loop ends and that thread closes the
	 * MIDlet.
	 */
	public static boolean quit = false;

	private static final int FRAME_MS = 50;
	private final Main midlet;
	private final GameScreen screen;

	public GameCanvas(Main midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		// The star field reads the screen size while GameScreen is built.
		GameScreen.screenWidth = getWidth();
		GameScreen.screenHeight = getHeight();
		GameScreen.screenCenterX = GameScreen.screenWidth / 2;
		GameScreen.screenCenterY = GameScreen.screenHeight / 2;
		screen = new GameScreen(GameScreen.STATE_NONE);
		screen.startLoading(GameScreen.STATE_NONE);
		new Thread(this).start();
	}

	public final void run()
	{
		while (!quit)
		{
			long start = System.currentTimeMillis();
			GameScreen.frameCounter++;
			screen.update();
			repaint();
			// serviceRepaints returns only after the pending paint has run, so a frame's paint
			// ends before the next update starts.
			serviceRepaints();
			// Thread.sleep rejects a negative time, so an overlong frame still sleeps 1 ms: a
			// frame that took 65 ms gives rest -15 and a 1 ms sleep.
			long rest = FRAME_MS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 0 ? rest : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
		midlet.exit();
	}

	protected final void paint(Graphics g)
	{
		screen.paint(g);
	}

	/**
	 * Digits pass as they are; the soft keys become 19 and 20, the arrows 15 to 18 and fire 21.
	 */
	private int gameKey(int keyCode)
	{
		// Digit codes are 48 to 57, so they never collide with 15 to 21 or with 0.
		if (keyCode >= '0' && keyCode <= '9')
		{
			return keyCode;
		}
		if (keyCode == -6)
		{
			return 19;
		}
		if (keyCode == -7)
		{
			return 20;
		}
		switch (getGameAction(keyCode))
		{
			case UP:
				return 15;
			case LEFT:
				return 16;
			case DOWN:
				return 17;
			case RIGHT:
				return 18;
			case FIRE:
				return 21;
			default:
				// Any other key reaches GameScreen as 0.
				return 0;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		screen.onKeyPressed(gameKey(keyCode));
	}

	protected final void keyReleased(int keyCode)
	{
		screen.onKeyReleased(gameKey(keyCode));
	}

	protected final void hideNotify()
	{
		screen.onHide();
	}

	protected final void showNotify()
	{
		screen.onResume();
	}
}
