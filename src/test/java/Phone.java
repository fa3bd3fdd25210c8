import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet in MicroEmulator as the phone does, presses its keys and reads the
 * running game through the MIDlet's own class loader.
 */
public final class Phone
{
	/**
	 * Negative key codes, passed unchanged to the display's keyPressed and keyReleased.
	 */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	/**
	 * The MIDlet's classes come from MicroEmulator's loader, so every lookup goes through it; the
	 * same name loaded by the test's own loader would be a separate class with its own static
	 * fields.
	 */
	private static ClassLoader loader;
	private static final java.io.File HOME = new java.io.File("target/phone-home").getAbsoluteFile();

	static
	{
		// MicroEmulator keeps a file record store under the user's home: the tests use their own.
		System.setProperty("user.home", HOME.getPath());
	}

	/**
	 * Starts the phone with an empty file record store, as on the first run.
	 */
	public static void startFresh() throws Exception
	{
		// Removing the emulator's folder drops records left by an earlier test, so each test
		// starts from the first run.
		delete(new java.io.File(HOME, ".microemulator"));
		start("file");
	}

	/**
	 * Deletes children before their folder, because File.delete fails on a folder that is not
	 * empty; a missing file gives null children and a false, ignored delete.
	 */
	private static void delete(java.io.File file)
	{
		java.io.File[] children = file.listFiles();
		if (children != null)
		{
			for (java.io.File child : children)
			{
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Starts with every level unlocked and the total score given in the record store, as a
	 * player who has come that far finds it.
	 */
	public static void startUnlocked(int totalScore) throws Exception
	{
		startFresh();
		// Slot 2 holds one true or false per level, split on '|' and indexed by level number:
		// levels 0 to 11 unlocked, 12 to 19 locked.
		saveRecord("true|true|true|true|true|true|true|true|true|true|true|true|false|false|false|false|false|false|false|false|", 2);
		// Slot 4 holds the total score as a decimal string.
		saveRecord("" + totalScore, 4);
		// Restarting from the file store makes the game find these records as a later run would.
		stop();
		start("file");
		toMenu(false);
	}

	/**
	 * Ends the running MIDlet as its loop does when the game quits.
	 */
	public static void stop() throws Exception
	{
		// Does nothing when no MIDlet was started, so it can run after a test that failed early.
		if (loader != null)
		{
			set(type("GameCanvas"), null, "quit", true);
			frames(4);
			// Cleared so the next start takes the new MIDlet's loader.
			loader = null;
		}
	}

	/**
	 * Starts Main with the given record store kind ("memory", or "file" to keep it across
	 * starts) and waits for the intro.
	 */
	public static void start(String rms) throws Exception
	{
		Headless.main(new String[] { "--rms", rms, "--appclasspath", "target/classes", "Main" });
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitForState(0);
	}

	/**
	 * Waits until the game shows the state with no fade running, when keys take effect.
	 */
	public static void waitForState(int state) throws Exception
	{
		// A transitionSize from 0 to 30 counts as a fade still running.
		waitFor("state " + state, () -> screenInt("state") == state && (screenInt("transitionSize") < 0 || screenInt("transitionSize") > 30));
	}

	public static Class<?> type(String name) throws Exception
	{
		return Class.forName(name, true, loader);
	}

	public static Object get(Class<?> type, Object owner, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static void set(Class<?> type, Object owner, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	public static Object screen() throws Exception
	{
		return get(type("GameScreen"), null, "instance");
	}

	public static Object screenField(String name) throws Exception
	{
		Class<?> gameScreen = type("GameScreen");
		Field field = gameScreen.getDeclaredField(name);
		field.setAccessible(true);
		// Static fields are read with no owner, others from GameScreen.instance.
		return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : screen());
	}

	public static int screenInt(String name) throws Exception
	{
		// Accepts any numeric field type; a long beyond int range is cut to its low 32 bits.
		return ((Number) screenField(name)).intValue();
	}

	public static Object hero() throws Exception
	{
		return screenField("hero");
	}

	public static int heroInt(String name) throws Exception
	{
		// state and phase are static on Hero, so they are read without a hero.
		if (name.equals("state") || name.equals("phase"))
		{
			return (Integer) get(type("Hero"), null, name);
		}
		if (name.equals("y"))
		{
			// y is kept in tenths: y10 13505 gives y 1350, the remainder dropped.
			return heroInt("y10") / 10;
		}
		return ((Number) get(type("Hero"), hero(), name)).intValue();
	}

	public static String text(int index) throws Exception
	{
		return ((String[]) screenField("texts"))[index];
	}

	public static void press(int key) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	public static void release(int key) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	public static void tap(int key) throws Exception
	{
		press(key);
		release(key);
		// Press and release arrive together; the two frames give the game time to act before the
		// caller reads its state.
		frames(2);
	}

	public static void frames(int count) throws Exception
	{
		// One frame counts as 50 ms, plus 10 ms margin: frames(4) sleeps 210 ms.
		Thread.sleep(count * 50L + 10);
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 5 ms until the condition holds, for at most 40 s.
	 */
	public static void waitFor(String what, Condition condition) throws Exception
	{
		// An exception thrown by the condition ends the wait at once.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + ": " + describe());
			}
			Thread.sleep(5);
		}
	}

	/**
	 * What the game shows, for a failure message.
	 */
	private static String describe()
	{
		try
		{
			return describeGame();
		}
		catch (Exception e)
		{
			// Never throws, so a failed read still lets the timeout report itself.
			return e.toString();
		}
	}

	private static String describeGame() throws Exception
	{
		return "state " + screenInt("state") + ", step " + screenInt("levelStep") + ", hero " + heroInt("state") + " at " + heroInt("x") + "," + heroInt("y")
				+ " phase " + heroInt("phase") + " energy " + heroInt("energy") + ", dialog " + screenField("dialogActive") + " " + shown();
	}

	public static String record(int slot) throws Exception
	{
		// getMethod finds only public methods; the null owner means loadRecord and saveRecord are
		// static.
		return (String) type("GameScreen").getMethod("loadRecord", int.class).invoke(null, slot);
	}

	public static void saveRecord(String data, int slot) throws Exception
	{
		type("GameScreen").getMethod("saveRecord", String.class, int.class).invoke(null, data, slot);
	}

	/**
	 * From the intro to the main menu: Yes or No to the sound, then a key on the splash.
	 */
	public static void toMenu(boolean sound) throws Exception
	{
		// FIRE answers Yes to the sound, RIGHT_SOFT No.
		tap(sound ? FIRE : RIGHT_SOFT);
		waitForState(1);
		tap(FIRE);
		waitForState(2);
		waitMenu();
	}

	/**
	 * Waits until the bird stands still and the board has stopped.
	 */
	public static void waitMenu() throws Exception
	{
		waitFor("menu at rest", () -> screenInt("runVelocity") == 0 && screenInt("pushFrame") == 0 && screenInt("pushDirection") == 0);
	}

	/**
	 * Pushes the board down to the item and chooses it.
	 */
	public static void choose(int item) throws Exception
	{
		while (screenInt("menuIndex") != item)
		{
			tap(DOWN);
			waitMenu();
		}
		tap(FIRE);
		waitMenu();
	}

	public static Object menu(String name) throws Exception
	{
		return screenField(name);
	}

	public static int selected(String menu) throws Exception
	{
		return (Integer) get(type("Menu"), menu(menu), "selected");
	}

	/**
	 * From the main menu through Play and Single game to the level, and past its first message.
	 */
	public static void startLevel(int level) throws Exception
	{
		// Item 0 is Play, FIRE picks Single game, then each DOWN moves one level from level 0.
		choose(0);
		tap(FIRE);
		for (int i = 0; i < level; i++)
		{
			tap(DOWN);
		}
		tap(FIRE);
		waitForState(3);
		closeMessage();
	}

	/**
	 * The message box's text, its lines joined again.
	 */
	public static String shown() throws Exception
	{
		// Joined with single spaces, so it equals the text only where the wrap broke at single
		// spaces.
		return String.join(" ", (String[]) screenField("wrappedLines"));
	}

	public static void waitShown(int text) throws Exception
	{
		waitFor("text " + text, () -> screenInt("state") == 3 && (Boolean) screenField("dialogActive") && shown().equals(text(text)));
	}

	/**
	 * Waits for a message and pages through it with fire until it is closed.
	 */
	public static void closeMessage() throws Exception
	{
		waitFor("message", () -> screenInt("state") == 3 && (Boolean) screenField("dialogActive"));
		String message = shown();
		// Stops once the box closes or shows another text, so a following message stays open for
		// the caller.
		while ((Boolean) screenField("dialogActive") && shown().equals(message))
		{
			tap(FIRE);
		}
	}

	public static void walkTo(int x) throws Exception
	{
		// Walks left only; a hero already at or left of x stops at once.
		press(LEFT);
		waitFor("walk", () -> heroInt("x") <= x);
		release(LEFT);
	}

	/**
	 * Walks to x, jumps, and kicks when the fall passes each of the depths.
	 */
	public static void jump(int x, int... kicks) throws Exception
	{
		walkTo(x);
		tap(FIRE);
		waitFor("fall", () -> heroInt("state") == 1);
		kick(kicks);
	}

	/**
	 * Kicks when the fall passes each of the depths.
	 */
	public static void kick(int... kicks) throws Exception
	{
		for (int depth : kicks)
		{
			// Also stops waiting when the fall ends, so the remaining kicks are pressed at once
			// instead of timing out.
			waitFor("depth " + depth, () -> heroInt("y") >= depth || heroInt("state") != 1);
			press(FIRE);
			release(FIRE);
		}
	}
}
