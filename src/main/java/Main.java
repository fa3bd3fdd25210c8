/*
 * Starts the game: the first startApp reads texts.txt into GameScreen.texts, one entry per line in
 * order, then restores the stored settings or writes the defaults on a first run, and then builds
 * the canvas, whose constructor starts the frame thread. When that loop ends, GameCanvas calls
 * exit, which stops the music through destroyApp before telling the platform the MIDlet is done.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it loads the texts and the saved settings, then shows the game.
 */
public final class Main extends MIDlet
{
	public static boolean canvasHide = false;
	public static String err = "";
	public static String errSound = "";
	public static int loadStatus = 0;
	public static Display display;

	private GameCanvas canvas;

	protected final void startApp()
	{
		// startApp runs again when the MIDlet resumes after a pause; the null check keeps the
		// texts, settings and canvas from being built twice, so a resume only shows the canvas
		// again.
		if (canvas == null)
		{
			display = Display.getDisplay(this);
			Vector lines = GameScreen.splitString(new String(GameScreen.readResource("texts.txt")), "\n");
			GameScreen.texts = new String[lines.size()];
			lines.copyInto(GameScreen.texts);
			loadSettings();
			canvas = new GameCanvas(this);
		}
		display.setCurrent(canvas);
	}

	/**
	 * The first run writes every slot in order, so that each slot gets its own record. Later runs
	 * read them back.
	 */
	private static void loadSettings()
	{
		if (GameScreen.isFirstRun())
		{
			GameScreen.levelUnlocked[0] = true;
			GameScreen.levelUnlocked[1] = true;
			GameScreen.saveRecord(String.valueOf(GameScreen.musicEnabled), 0);
			GameScreen.saveRecord(String.valueOf(GameScreen.vibrationEnabled), 1);
			GameScreen.saveLevelUnlocks();
			GameScreen.saveRecord(GameScreen.highScoreText, 3);
			GameScreen.saveRecord("" + GameScreen.totalScore, 4);
			GameScreen.saveRecord("false", 5);
			return;
		}
		GameScreen.musicEnabled = "true".equals(GameScreen.loadRecord(0));
		GameScreen.vibrationEnabled = "true".equals(GameScreen.loadRecord(1));
		Vector unlocks = GameScreen.splitString(GameScreen.loadRecord(2), "|");
		// Stops at the shorter of the stored list and the array, so a list of another length
		// neither overflows nor fails, and levels past its end keep their current value.
		for (int i = 0; i < unlocks.size() && i < GameScreen.levelUnlocked.length; i++)
		{
			GameScreen.levelUnlocked[i] = "true".equals(unlocks.elementAt(i));
		}
		GameScreen.highScoreText = GameScreen.loadRecord(3);
		// Record 4 must hold a decimal integer; anything else makes parseInt throw out of
		// startApp.
		GameScreen.totalScore = Integer.parseInt(GameScreen.loadRecord(4));
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
		GameScreen.stopMusic(true);
	}

	public final void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
