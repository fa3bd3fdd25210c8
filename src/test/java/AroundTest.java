/*
 * Plays whole jobs of the game through the Phone helper, tapping keys and reading GameScreen's
 * fields by name: the in-game menu, a message that needs paging, a two-player game, finishing the
 * last level and hiding the canvas in play. Each test sets its own start with startFresh or
 * startUnlocked, and the After method stops the phone so the next test begins anew.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs around the levels: the in-game menu, paged messages, multiplayer and the last level.
 */
public class AroundTest
{
	@After
	public void stopPhone() throws Exception
	{
		Phone.stop();
	}

	/**
	 * Phone.get takes a class, an object and a field name; here it reads the items of the Menu
	 * that the screen's mainMenu field holds.
	 */
	private static String[] gameMenu() throws Exception
	{
		return (String[]) Phone.get(Phone.type("Menu"), Phone.screenField("mainMenu"), "items");
	}

	/**
	 * The item must be a row the menu has: down wraps round, so an index past the last row is
	 * never matched and the loop would not end.
	 */
	private static void chooseInGame(int item) throws Exception
	{
		Phone.tap(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.screenField("menuOpen"));
		assertFalse((Boolean) Phone.screenField("gameplayActive"));
		while (Phone.selected("mainMenu") != item)
		{
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.FIRE);
	}

	@Test
	public void inGameMenuContinuesRestartsTogglesAndLeaves() throws Exception
	{
		Phone.startFresh();
		Phone.toMenu(false);
		Phone.startLevel(1);
		Phone.walkTo(300);
		// Row 0 continues: the menu closes and play resumes.
		chooseInGame(0);
		assertFalse((Boolean) Phone.screenField("menuOpen"));
		assertTrue((Boolean) Phone.screenField("gameplayActive"));
		// Row 1 restarts the level, so the hero, walked to 300 before, is back at his start x of
		// 450.
		chooseInGame(1);
		assertEquals(450, Phone.heroInt("x"));
		Phone.closeMessage();
		// Music started off (toMenu(false)), so row 2 turns it on: its label becomes text 4 then
		// text 8 and record 0 holds "true".
		chooseInGame(2);
		assertEquals(Phone.text(4) + " " + Phone.text(8), gameMenu()[2]);
		assertEquals("true", Phone.record(0));
		// The menu stays open after a toggle, so the next row is reached directly; it turns
		// vibration off, stored as "false".
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(Phone.text(5) + " " + Phone.text(9), gameMenu()[3]);
		assertEquals("false", Phone.record(1));
		// Row 4 leaves the level, back in state 2 on the level list (menuMode 3).
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.waitForState(2);
		assertEquals(3, Phone.screenInt("menuMode"));
	}

	@Test
	public void longMessagesPageWithArrowTips() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.choose(0);
		// FIRE opens the level list and nine DOWN taps select its tenth row, whose level opens
		// with text 55, longer than the visible lines.
		Phone.tap(Phone.FIRE);
		for (int i = 0; i < 9; i++)
		{
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.FIRE);
		Phone.waitShown(55);
		int lines = ((String[]) Phone.screenField("wrappedLines")).length;
		int visible = Phone.screenInt("visibleLines");
		assertTrue(lines > visible);
		Object tipA = Phone.screenField("arrowTipA");
		Object tipB = Phone.screenField("arrowTipB");
		// On the first page tip A is hidden and tip B shows frame 1; once the last line is in view
		// B shows frame 2.
		assertFalse(((javax.microedition.lcdui.game.Sprite) tipA).isVisible());
		assertEquals(1, ((javax.microedition.lcdui.game.Sprite) tipB).getFrame());
		// DOWN scrolls one line and starts the left arrow's blink counter; UP scrolls back to the
		// top.
		Phone.tap(Phone.DOWN);
		assertEquals(1, Phone.screenInt("scrollOffset"));
		assertTrue(Phone.screenInt("leftArrowBlink") > 0);
		assertTrue(((javax.microedition.lcdui.game.Sprite) tipA).isVisible());
		Phone.tap(Phone.UP);
		assertEquals(0, Phone.screenInt("scrollOffset"));
		// FIRE also pages forward; after the last page the dialog stays open until one more FIRE
		// returns to play.
		while (Phone.screenInt("scrollOffset") + visible < lines)
		{
			Phone.tap(Phone.FIRE);
		}
		assertEquals(2, ((javax.microedition.lcdui.game.Sprite) tipB).getFrame());
		assertTrue((Boolean) Phone.screenField("dialogActive"));
		Phone.tap(Phone.FIRE);
		assertFalse((Boolean) Phone.screenField("dialogActive"));
		assertTrue((Boolean) Phone.screenField("gameplayActive"));
	}

	@Test
	public void multiplayerRoundsKeepScoresAndListResults() throws Exception
	{
		Phone.startFresh();
		Phone.toMenu(false);
		Phone.choose(0);
		// UP wraps to the submenu's last row, the multiplayer list; the second FIRE takes its
		// first row, where FrontEndTest takes the second.
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.FIRE);
		Phone.waitForState(3);
		int level = Phone.screenInt("level");
		// The game picks the level; any from 1 to 9 except 2 is accepted.
		assertTrue(level >= 1 && level <= 9 && level != 2);
		Phone.waitFor("first round", () -> (Boolean) Phone.screenField("dialogActive") && Phone.shown().equals(Phone.text(93) + " Player 1 starts."));
		Phone.closeMessage();
		// Player 1's jump from 380 alone ends in a crash, so the next message reports a last and
		// best score of 0.
		Phone.jump(380);
		Phone.waitFor("crash", () -> (Boolean) Phone.screenField("dialogActive") && Phone.shown().startsWith("Crashed!"));
		Phone.closeMessage();
		Phone.waitFor("second round", () -> (Boolean) Phone.screenField("dialogActive") && Phone.shown().equals("Last score 0, best 0. Player 2's turn."));
		Phone.closeMessage();
		// Player 2's jump, given 380 and 1350, reaches a score; roundScores[1] holds it for the
		// results check.
		Phone.jump(380, 1350);
		Phone.waitFor("score", () -> (Boolean) Phone.screenField("dialogActive") && Phone.shown().startsWith("Best score:"));
		int score = ((int[]) Phone.screenField("roundScores"))[1];
		Phone.closeMessage();
		// Results number the players from 1 and list each one's points; closing them goes back to
		// state 2 with menuMode 2.
		Phone.waitFor("results", () -> (Boolean) Phone.screenField("dialogActive") && Phone.shown().startsWith("Results:"));
		assertTrue(Phone.shown().contains("Player #1: 0 points"));
		assertTrue(Phone.shown().contains("Player #2: " + score + " points"));
		Phone.closeMessage();
		Phone.waitForState(2);
		assertEquals(2, Phone.screenInt("menuMode"));
	}

	@Test
	public void leavingTheLastLevelCompletesTheGame() throws Exception
	{
		Phone.startUnlocked(7001);
		Phone.startLevel(1);
		Phone.jump(275, 1350);
		Phone.waitShown(28);
		Phone.closeMessage();
		Phone.waitShown(57);
		// Record 5 stays "false" through the level's end messages (texts 28 and 57) and turns
		// "true" only when row 4 of the in-game menu leaves the level.
		assertEquals("false", Phone.record(5));
		chooseInGame(4);
		Phone.waitForState(2);
		assertEquals("true", Phone.record(5));
	}

	@Test
	public void hidingDuringPlayOpensTheMenuAndStopsTheMusic() throws Exception
	{
		Phone.startFresh();
		Phone.toMenu(true);
		Phone.startLevel(1);
		Phone.waitFor("music", () -> Phone.screenField("music") != null);
		Displayable canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		// Showing another Displayable hides the canvas, so GameCanvas.hideNotify passes onHide to
		// the screen: the music field is cleared and the in-game menu opens with play paused.
		MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("Call"));
		Phone.frames(2);
		assertNull(Phone.screenField("music"));
		assertTrue((Boolean) Phone.screenField("menuOpen"));
		assertFalse((Boolean) Phone.screenField("gameplayActive"));
		// Showing the canvas again runs onResume through showNotify, and a new clip is made for
		// the level's music file.
		MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(canvas);
		Phone.frames(2);
		assertEquals("/samsung_d500/bg4.mmf", Phone.get(Phone.type("com.samsung.util.AudioClip"), Phone.screenField("music"), "filename"));
	}
}
