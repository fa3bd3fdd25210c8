/*
 * Drives the front end with key taps from a fresh start made before each test, stopping the phone
 * after it: the sound question, splash and main menu, high scores, help and about, the settings
 * toggles and their records, the level list, the progress reset, the multiplayer setup, exit,
 * restart and hiding the canvas. Tests that need stored records write them, stop the phone and
 * start it again with "file", so that Main.loadSettings reads them at startup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the front end, each played with keys from the real start.
 */
public class FrontEndTest
{
	@Before
	public void startPhone() throws Exception
	{
		Phone.startFresh();
	}

	@After
	public void stopPhone() throws Exception
	{
		Phone.stop();
	}

	private static Object music() throws Exception
	{
		return Phone.screenField("music");
	}

	private static String musicFile() throws Exception
	{
		return (String) Phone.get(Phone.type("com.samsung.util.AudioClip"), music(), "filename");
	}

	private static boolean musicPlaying() throws Exception
	{
		// A null clip counts as not playing, and the short circuit keeps the playing field from
		// being read on null.
		return music() != null && (Boolean) Phone.get(Phone.type("com.samsung.util.AudioClip"), music(), "playing");
	}

	private static String[] items() throws Exception
	{
		return (String[]) Phone.screenField("menuItems");
	}

	@Test
	public void soundYesPlaysMusicThenSplashAndMenu() throws Exception
	{
		// FIRE answers the sound question with yes: the clip plays at once in state 0, before the
		// splash (state 1), and UP then passes the splash to the menu (state 2).
		Phone.tap(Phone.FIRE);
		assertTrue(musicPlaying());
		assertEquals("/samsung_d500/bg1.mmf", musicFile());
		assertEquals(0, Phone.screenInt("state"));
		Phone.waitForState(1);
		Phone.tap(Phone.UP);
		Phone.waitForState(2);
		// Item 4 reads text 4 then text 8 while music is on, and text 9 while it is off, as the
		// next test shows.
		assertEquals(Phone.text(4) + " " + Phone.text(8), items()[4]);
	}

	@Test
	public void soundNoGoesToTheSplashSilently() throws Exception
	{
		// The right soft key answers no, and no clip exists on the splash or in the menu.
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitForState(1);
		assertNull(music());
		Phone.tap(Phone.FIRE);
		Phone.waitForState(2);
		assertNull(music());
		assertEquals(Phone.text(4) + " " + Phone.text(9), items()[4]);
	}

	@Test
	public void mainMenuWrapsAtBothEnds() throws Exception
	{
		// menuIndex wraps both ways: UP from 0 gives 5, the last of six rows, and DOWN from 5
		// gives 0.
		Phone.toMenu(false);
		assertEquals(0, Phone.screenInt("menuIndex"));
		Phone.tap(Phone.UP);
		Phone.waitMenu();
		assertEquals(5, Phone.screenInt("menuIndex"));
		Phone.tap(Phone.DOWN);
		Phone.waitMenu();
		assertEquals(0, Phone.screenInt("menuIndex"));
		Phone.tap(Phone.DOWN);
		Phone.waitMenu();
		assertEquals(1, Phone.screenInt("menuIndex"));
	}

	@Test
	public void highScoresListOneRankALineAndScroll() throws Exception
	{
		// Ten scores stored as a "|"-joined record 3 come out one rank a line as "rank: score".
		Phone.saveRecord("900|700|500|300|100|80|60|40|20|10|", 3);
		Phone.stop();
		Phone.start("file");
		Phone.toMenu(false);
		Phone.choose(1);
		assertEquals(1, Phone.screenInt("menuMode"));
		String[] lines = (String[]) Phone.screenField("wrappedLines");
		assertEquals("1: 900", lines[0]);
		assertEquals("10: 10", lines[9]);
		Phone.tap(Phone.DOWN);
		assertEquals(1, Phone.screenInt("submenuIndex"));
		// The second UP leaves the index at 0, so this list stops at its top instead of wrapping
		// like the main menu.
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		assertEquals(0, Phone.screenInt("submenuIndex"));
		// The right soft key goes back to the main menu (menuMode 0).
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitMenu();
		assertEquals(0, Phone.screenInt("menuMode"));
	}

	@Test
	public void helpAndAboutWrapInTheFrameAndScroll() throws Exception
	{
		Phone.toMenu(false);
		Phone.choose(2);
		String[] lines = (String[]) Phone.screenField("wrappedLines");
		assertTrue(lines.length > Phone.screenInt("submenuPageSize"));
		// Joining the wrapped lines with single spaces gives text 13 back, so the wrap keeps every
		// word and breaks only where the text has a space.
		assertEquals(Phone.text(13), String.join(" ", lines));
		// Three more DOWN taps than lines show the scroll stopping at the last full page, lines
		// minus page size, where the down arrow is hidden.
		for (int i = 0; i < lines.length + 3; i++)
		{
			Phone.tap(Phone.DOWN);
		}
		assertEquals(lines.length - Phone.screenInt("submenuPageSize"), Phone.screenInt("submenuIndex"));
		assertFalse((Boolean) Phone.screenField("showDownArrow"));
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitMenu();
		Phone.choose(3);
		assertEquals(Phone.text(14), Phone.shown());
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitMenu();
		assertEquals(0, Phone.screenInt("menuMode"));
	}

	@Test
	public void musicAndVibrationToggleAndAreSaved() throws Exception
	{
		// toMenu(true) starts with music on, so choosing row 4 turns it off: text 9, record
		// "false" and no clip; FIRE on the same row turns it on again and starts a clip.
		Phone.toMenu(true);
		Phone.choose(4);
		assertEquals(Phone.text(4) + " " + Phone.text(9), items()[4]);
		assertEquals("false", Phone.record(0));
		assertNull(music());
		Phone.tap(Phone.FIRE);
		assertEquals(Phone.text(4) + " " + Phone.text(8), items()[4]);
		assertEquals("true", Phone.record(0));
		assertTrue(musicPlaying());
		Phone.choose(5);
		assertEquals(Phone.text(5) + " " + Phone.text(9), items()[5]);
		assertEquals("false", Phone.record(1));
	}

	@Test
	public void levelListMarksLockedLevelsAndLoadsUnlockedOnes() throws Exception
	{
		Phone.toMenu(false);
		Phone.choose(0);
		assertEquals(2, Phone.screenInt("menuMode"));
		Phone.tap(Phone.FIRE);
		assertEquals(3, Phone.screenInt("menuMode"));
		// The level list has 11 rows and on a fresh start only the first two, which Main unlocks,
		// open. Row 2 shows as level 3, one more than its index, and stays in state 2 with a
		// message.
		assertEquals(11, ((String[]) Phone.get(Phone.type("Menu"), Phone.menu("levelMenu"), "items")).length);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals("Level 3 is locked", Phone.screenField("message"));
		assertEquals(2, Phone.screenInt("state"));
		Phone.tap(Phone.UP);
		// Row 1 loads with the screen's level field at 1, the row index itself.
		Phone.tap(Phone.FIRE);
		Phone.waitForState(3);
		assertEquals(1, Phone.screenInt("level"));
		Phone.waitShown(47);
	}

	@Test
	public void resetProgressAsksThenRelocks() throws Exception
	{
		// Four unlocked levels and a total of 1200 are stored first. DOWN and FIRE in the submenu
		// ask for confirmation (menuMode 5); the right soft key declines and leaves record 2
		// alone.
		Phone.saveRecord("true|true|true|true|false|", 2);
		Phone.saveRecord("1200", 4);
		Phone.stop();
		Phone.start("file");
		Phone.toMenu(false);
		Phone.choose(0);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(5, Phone.screenInt("menuMode"));
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.screenInt("menuMode"));
		assertTrue(Phone.record(2).startsWith("true|true|true|true|"));
		// The first FIRE asks again and the second confirms: all but the first two levels lock,
		// the total becomes 0, and the level list opens.
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.FIRE);
		assertEquals(3, Phone.screenInt("menuMode"));
		assertTrue(Phone.record(2).startsWith("true|true|false|false|"));
		assertEquals("0", Phone.record(4));
	}

	@Test
	public void multiplayerLoadsARound() throws Exception
	{
		Phone.toMenu(false);
		Phone.choose(0);
		// UP wraps to the multiplayer list (menuMode 4), whose second row sets three rounds.
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		assertEquals(4, Phone.screenInt("menuMode"));
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.waitForState(3);
		assertEquals(3, Phone.screenInt("roundCount"));
		int level = Phone.screenInt("level");
		assertTrue(level >= 1 && level <= 9 && level != 2);
		Phone.waitFor("intro", () -> (Boolean) Phone.screenField("dialogActive") && Phone.shown().equals("Take turns, one jump each. Player 1 starts."));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.toMenu(false);
		// The right soft key on the main menu sets GameCanvas.quit; within a few frames the loop
		// ends and calls Main.exit, so Main is no longer the current MIDlet.
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.frames(4);
		assertTrue((Boolean) Phone.get(Phone.type("GameCanvas"), null, "quit"));
		assertFalse("Main".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
	}

	@Test
	public void settingsAreThereAfterARestart() throws Exception
	{
		Phone.toMenu(true);
		Phone.choose(4);
		Phone.choose(5);
		// Records written after both toggles are what the restart reads: music and vibration off,
		// levels 0 to 2 unlocked and 3 locked, the score text and a total of 300.
		Phone.saveRecord("true|true|true|false|", 2);
		Phone.saveRecord("300|0|0|0|0|", 3);
		Phone.saveRecord("300", 4);
		// The right soft key exits first, so start("file") runs the MIDlet and its loadSettings
		// again.
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.frames(4);
		Phone.start("file");
		assertFalse((Boolean) Phone.screenField("musicEnabled"));
		assertFalse((Boolean) Phone.screenField("vibrationEnabled"));
		assertTrue(((boolean[]) Phone.screenField("levelUnlocked"))[2]);
		assertFalse(((boolean[]) Phone.screenField("levelUnlocked"))[3]);
		assertEquals("300|0|0|0|0|", Phone.screenField("highScoreText"));
		assertEquals(300, Phone.screenInt("totalScore"));
		Phone.toMenu(false);
		assertEquals(Phone.text(5) + " " + Phone.text(9), items()[5]);
	}

	@Test
	public void hidingStopsTheMusicAndShowingRestartsIt() throws Exception
	{
		Phone.toMenu(true);
		assertTrue(musicPlaying());
		Displayable canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		// Hiding the canvas clears the clip; showing it again starts a new one.
		MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("Call"));
		Phone.frames(2);
		assertNull(music());
		MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(canvas);
		Phone.frames(2);
		assertTrue(musicPlaying());
	}
}
