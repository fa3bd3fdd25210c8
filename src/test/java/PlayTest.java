/*
 * Each level is driven through the Phone helper. Every test starts the emulator, either fresh or
 * with the levels unlocked through the record store, and enters a level from the menu. It then
 * jumps, and kicks at given depths or in the wrong column, first to lose and then to win. Outcomes
 * are checked through the index of the text shown in the dialog, through GameScreen and Hero
 * fields read by reflection, and through record store slots, where slot 2 holds the unlock flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.After;
import org.junit.Test;

/**
 * Each level played with keys from the level list: walk, jump, kick to brake, steer.
 */
public class PlayTest
{
	// Jumping from x 275 the hero falls in column 6, where the levels put their objects.
	private static final int COLUMN_6 = 275;
	// Jumping from x 380 he falls in column 11, beside them.
	private static final int BESIDE = 380;

	@After
	public void stopPhone() throws Exception
	{
		// Phone.stop acts only while a loader is set, so a test that failed before starting the
		// phone does not fail here a second time.
		Phone.stop();
	}

	private static boolean unlocked(int level) throws Exception
	{
		// Slot 2 is a '|'-separated list of "true" or "false", one per level. startUnlocked writes
		// twelve "true" values first, so unlocked(11) is true and unlocked(12) is false.
		return Phone.record(2).split("\\|")[level].equals("true");
	}

	/**
	 * A lost level shows its text and, once it is closed, starts again: its first messages come
	 * again up to the step where play goes on.
	 */
	private static void lose(int text, int playStep) throws Exception
	{
		Phone.waitShown(text);
		// Each open dialog is paged with fire and returns false, so polling goes on. The wait
		// holds only once no dialog is open and levelStep equals playStep. The assertion throws
		// out of waitFor at once if the game leaves state 3.
		Phone.waitFor("restart", () ->
		{
			assertEquals(3, Phone.screenInt("state"));
			if ((Boolean) Phone.screenField("dialogActive"))
			{
				Phone.tap(Phone.FIRE);
				return false;
			}
			return Phone.screenInt("levelStep") == playStep;
		});
	}

	private static void lose(int text) throws Exception
	{
		// Levels resume at step 1; only the tutorial crash passes step 2.
		lose(text, 1);
	}

	/**
	 * A won level shows its text and returns to the level list.
	 */
	private static void win(int text) throws Exception
	{
		Phone.waitShown(text);
		Phone.closeMessage();
		Phone.waitForState(2);
		// After a win the test expects menuMode 3, the value it has while the level list shows.
		assertEquals(3, Phone.screenInt("menuMode"));
	}

	@Test
	public void levelOneTurnsBelowTheLine() throws Exception
	{
		Phone.startFresh();
		Phone.toMenu(false);
		Phone.startLevel(1);
		// A first kick at depth 1460 ends in text 29 and leaves level 2 locked. The same jump
		// kicked at 1350 wins with text 28 and unlocks it.
		Phone.jump(COLUMN_6, 1460);
		lose(29);
		assertFalse(unlocked(2));
		Phone.jump(COLUMN_6, 1350);
		win(28);
		assertTrue(unlocked(2));
	}

	/**
	 * Walks left until the tutorial says to jump, and jumps.
	 */
	private static void startTutorial() throws Exception
	{
		Phone.startFresh();
		Phone.toMenu(false);
		Phone.startLevel(0);
		// After startLevel has closed the first message, level 0 may still show another one, so it
		// is closed only when present.
		if ((Boolean) Phone.screenField("dialogActive"))
		{
			Phone.closeMessage();
		}
		// LEFT stays held until text 73 appears; by then the hero must be left of x 385.
		Phone.press(Phone.LEFT);
		Phone.waitShown(73);
		Phone.release(Phone.LEFT);
		assertTrue(Phone.heroInt("x") < 385);
		Phone.closeMessage();
		Phone.tap(Phone.FIRE);
	}

	@Test
	public void tutorialShowsItsStepsAndIsWonByBraking() throws Exception
	{
		startTutorial();
		Phone.waitShown(74);
		Phone.closeMessage();
		Phone.tap(Phone.FIRE);
		assertEquals(50, Phone.heroInt("energy"));
		Phone.waitShown(75);
		assertEquals(5, Phone.screenInt("levelStep"));
		Phone.closeMessage();
		Phone.waitShown(76);
		assertEquals(6, Phone.screenInt("levelStep"));
		Phone.closeMessage();
		Phone.waitShown(77);
		assertTrue((Boolean) Phone.screenField("hazardVisible"));
		Phone.closeMessage();
		Phone.waitShown(78);
		Phone.closeMessage();
		assertEquals(8, Phone.screenInt("levelStep"));
		Phone.kick(1350);
		win(79);
	}

	@Test
	public void tutorialCrashRestarts() throws Exception
	{
		startTutorial();
		// Every dialog except text 80 is paged past, polling once per frame, until text 80 shows;
		// the restart then resumes at step 2.
		while (!(Boolean) Phone.screenField("dialogActive") || !Phone.shown().equals(Phone.text(80)))
		{
			if ((Boolean) Phone.screenField("dialogActive"))
			{
				Phone.tap(Phone.FIRE);
			}
			Phone.frames(1);
		}
		lose(80, 2);
	}

	@Test
	public void levelTwoGrabsTheStickSlowly() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.startLevel(2);
		Phone.jump(COLUMN_6, 1350);
		lose(31);
		Phone.jump(COLUMN_6, 1405);
		win(30);
	}

	@Test
	public void levelThreeCountsFourCacti() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.startLevel(3);
		Phone.jump(BESIDE, 1350);
		lose(33);
		// With no depths given, jump only jumps and never kicks.
		Phone.jump(COLUMN_6);
		Phone.waitShown(32);
		// The score is read before the win message closes and must be at least 400.
		int score = Phone.heroInt("score");
		assertTrue(score >= 400);
		win(32);
		// A won level adds its score to the total and to the high scores.
		assertEquals("" + score, Phone.record(4));
		assertTrue(Phone.record(3).startsWith(score + "|"));
	}

	@Test
	public void levelFourCatchesTheFallingEgg() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.startLevel(4);
		// Walking to x 380 without jumping is itself a loss, with text 40.
		Phone.walkTo(380);
		lose(40);
		Phone.jump(265, 1350);
		win(34);
	}

	@Test
	public void levelFiveCountsSixVultures() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.startLevel(5);
		Phone.jump(BESIDE, 1350);
		lose(59);
		Phone.jump(COLUMN_6, 1350);
		win(58);
	}

	@Test
	public void levelSixTakesTheEggGently() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.startLevel(6);
		Phone.jump(COLUMN_6);
		lose(41);
		Phone.jump(COLUMN_6, 1405);
		win(60);
	}

	@Test
	public void levelSevenPutsTheEggIntoTheNestGently() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.startLevel(7);
		Phone.jump(COLUMN_6);
		lose(42);
		Phone.jump(COLUMN_6, 1405);
		win(62);
	}

	@Test
	public void levelEightCountsSevenTequilas() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.startLevel(8);
		Phone.jump(BESIDE, 1350);
		lose(65);
		Phone.jump(COLUMN_6);
		win(64);
	}

	@Test
	public void levelNineEndsInvincible() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.startLevel(9);
		Phone.jump(COLUMN_6, 1460);
		lose(83);
		Phone.jump(COLUMN_6, 1300);
		win(82);
	}

	@Test
	public void levelTenReachesTheDonkeySlowly() throws Exception
	{
		Phone.startUnlocked(0);
		Phone.startLevel(10);
		Phone.jump(COLUMN_6);
		lose(85);
		Phone.jump(COLUMN_6, 1405);
		Phone.waitShown(84);
		Phone.closeMessage();
		// The level shows text 84, sets pendingReward and reaches step 4 before returning to the
		// menu with level 11 unlocked.
		Phone.waitFor("ride away", () -> (Boolean) Phone.screenField("pendingReward") && Phone.screenInt("levelStep") >= 4);
		Phone.waitForState(2);
		assertTrue(unlocked(11));
	}

	@Test
	public void lastLevelCompletesTheGame() throws Exception
	{
		// With a total score of 7001, winning level 1 leads into state 3 again at level 11 instead
		// of the list; that level's first message is closed before its jump.
		Phone.startUnlocked(7001);
		Phone.startLevel(1);
		Phone.jump(COLUMN_6, 1350);
		Phone.waitShown(28);
		Phone.closeMessage();
		Phone.waitForState(3);
		assertEquals(11, Phone.screenInt("level"));
		Phone.closeMessage();
		Phone.jump(COLUMN_6, 1350);
		Phone.waitShown(86);
		Phone.closeMessage();
		Phone.waitForState(2);
		assertEquals("true", Phone.record(5));
	}

	@Test
	public void runningOutOfEnergyFliesOff() throws Exception
	{
		Phone.startFresh();
		Phone.toMenu(false);
		Phone.startLevel(1);
		Phone.jump(COLUMN_6, 300, 400, 500, 600, 700);
		// The five early kicks come first; the test then waits until energy is 0.
		Phone.waitFor("no energy", () -> Phone.heroInt("energy") == 0);
		lose(88);
	}

	@Test
	public void touchingTheBottomCrashes() throws Exception
	{
		Phone.startFresh();
		Phone.toMenu(false);
		Phone.startLevel(1);
		Phone.jump(COLUMN_6);
		Phone.waitFor("crash", () -> (Boolean) Phone.get(Phone.type("Hero"), Phone.hero(), "dead"));
		int hurtFrame = Phone.screenInt("hurtFrame");
		assertTrue(hurtFrame == 16 || hurtFrame == 17);
		assertTrue(((int[][]) Phone.screenField("dustEffects"))[0][2] > 0);
		// Once the dust has settled, the floor he crashed into is drawn in the tiles' colour across the shaft.
		Phone.waitFor("dust settles", () ->
		{
			for (int[] dust : (int[][]) Phone.screenField("dustEffects"))
			{
				// Integer halving makes 0 or 1 settled; any larger value keeps the wait going.
				if (dust[2] / 2 > 0)
				{
					return false;
				}
			}
			return true;
		});
		// GameScreen.paint draws into an off-screen 176 by 220 image so its pixels can be sampled.
		Image image = Image.createImage(176, 220);
		Phone.type("GameScreen").getMethod("paint", Graphics.class).invoke(Phone.screen(), image.getGraphics());
		TiledLayer floor = (TiledLayer) Phone.screenField("bottomLayer");
		int heroX = ((Sprite) Phone.screenField("playerSprite")).getX();
		int[] pixel = new int[1];
		// Points run from floor x+33 in steps of 22 up to x+231, ten in all, on the row at floor
		// y+11. Points off the image or within 60 pixels of the hero are skipped, and the alpha
		// byte is masked off before comparing.
		for (int x = floor.getX() + 33; x < floor.getX() + 242; x += 22)
		{
			if (x >= 0 && x < 176 && Math.abs(x - heroX) > 60)
			{
				image.getRGB(pixel, 0, 1, x, floor.getY() + 11, 1, 1);
				assertEquals(0xAA6E3C, pixel[0] & 0xFFFFFF);
			}
		}
		lose(29);
	}

	@Test
	public void fireRecoversTheHeroHangingFromTheEdge() throws Exception
	{
		Phone.startFresh();
		Phone.toMenu(false);
		Phone.startLevel(1);
		Phone.press(Phone.LEFT);
		// LEFT is held until the hero is hanging in state 4. A fire tap must return him to state
		// 0, invincible, with boundTop at 1760.
		Phone.waitFor("hanging", () -> Phone.heroInt("state") == 4);
		Phone.release(Phone.LEFT);
		Phone.tap(Phone.FIRE);
		assertEquals(0, Phone.heroInt("state"));
		assertTrue((Boolean) Phone.get(Phone.type("Hero"), Phone.hero(), "invincible"));
		assertEquals(1760, Phone.heroInt("boundTop"));
		Phone.jump(COLUMN_6);
		Phone.waitShown(28);
	}
}
