import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet in MicroEmulator as the phone does, presses its keys and reads the
 * running game through the MIDlet's own class loader.
 */
public final class Phone
{
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	private static ClassLoader loader;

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
		return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : screen());
	}

	public static int screenInt(String name) throws Exception
	{
		return ((Number) screenField(name)).intValue();
	}

	public static Object hero() throws Exception
	{
		return screenField("hero");
	}

	public static int heroInt(String name) throws Exception
	{
		if (name.equals("state") || name.equals("phase"))
		{
			return (Integer) get(type("Hero"), null, name);
		}
		if (name.equals("x") || name.equals("y"))
		{
			Object hero = hero();
			return (Integer) hero.getClass().getMethod(name.equals("x") ? "getX" : "getY").invoke(hero);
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
		frames(2);
	}

	public static void frames(int count) throws Exception
	{
		Thread.sleep(count * 50L + 10);
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 5 ms until the condition holds, for at most 60 s.
	 */
	public static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	public static String record(int slot) throws Exception
	{
		return (String) type("GameScreen").getMethod("loadRecord", int.class).invoke(null, slot);
	}
}
