/*
 * Checks Hero's physics and Trail's point buffer directly, with no phone: the jump, fall and taut
 * cord, the swing losing energy, kicks, hanging from the edge, the floor crash, item scores and
 * tequila, rock and cactus, and the sine. Hero.state and Hero.phase are static, so each new Hero's
 * reset sets them again, and the tests read them through the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The rules of the hero's physics and of the cord that the levels rest on.
 */
public class HeroTest
{
	/**
	 * Walks left from 450 at 4 px a frame until x drops below 300, which takes 38 steps and ends
	 * at 298, still on the ground since the edge is at 200, then starts the jump.
	 */
	private static Hero jumped()
	{
		Hero hero = new Hero();
		hero.setLeft(true);
		while (hero.getX() >= 300)
		{
			hero.physicsStep();
		}
		hero.setLeft(false);
		hero.setState(3);
		return hero;
	}

	private static void stepUntilState(Hero hero, int state)
	{
		// Bounded at 1000 steps, so a state that is never reached fails the assertion instead of
		// hanging.
		for (int i = 0; i < 1000 && Hero.state != state; i++)
		{
			hero.physicsStep();
		}
		assertEquals(state, Hero.state);
	}

	@Test
	public void jumpRisesThenFallsIntoTheShaftAndTheCordGoesTaut()
	{
		Hero hero = jumped();
		int jumpX = hero.getX();
		hero.physicsStep();
		// One step in the speed is -80 + 10 = -70 tenths and y is -7 px, above the ground.
		assertTrue(Hero.phase < 0);
		assertTrue(hero.getY() < 0);
		stepUntilState(hero, 1);
		// y is back to 0 after 15 frames of the jump, at -12 px a frame, so x goes from 298 to
		// 118, past the edge at 200.
		assertTrue(hero.getX() < 200);
		// The donkey stays where the cord is tied.
		assertEquals(jumpX + 40, hero.getHandX());
		stepUntilState(hero, 2);
		// The cord is taut at 1500 px; the delta of 25 allows for one frame's step, at most 25 px
		// at the fall cap of 250 tenths.
		assertEquals(1500, hero.getY(), 25);
		assertTrue(Hero.phase > 0);
	}

	@Test
	public void cordTurnsTheHeroThenComesToRestWithNoEnergy()
	{
		Hero hero = jumped();
		stepUntilState(hero, 2);
		int lowest = 0;
		while (Hero.phase >= 0)
		{
			hero.physicsStep();
			lowest = Math.max(lowest, hero.getY());
		}
		assertTrue(lowest > 1967);
		// Energy drops 5 a frame while rising; at 0 the taut state skips all motion, so y and the
		// negative phase stay as they are.
		while (hero.energy > 0)
		{
			hero.physicsStep();
		}
		int restY = hero.getY();
		hero.physicsStep();
		assertEquals(restY, hero.getY());
		assertTrue(Hero.phase < 0);
	}

	@Test
	public void kicksBrakeTheFallAndCostEnergy()
	{
		Hero hero = jumped();
		stepUntilState(hero, 1);
		// A kick costs 10 of the 50 energy and sets the speed to -60; four more reach 0, and a
		// sixth changes nothing.
		hero.jump();
		assertEquals(40, hero.energy);
		assertEquals(-60, Hero.phase);
		for (int i = 0; i < 4; i++)
		{
			hero.jump();
		}
		assertEquals(0, hero.energy);
		hero.jump();
		assertEquals(0, hero.energy);
	}

	@Test
	public void walkingOffTheEdgeHangsThereAndResetRecovers()
	{
		Hero hero = new Hero();
		// Walking left without jumping, he hangs once x is below 200 (state 4), which getLives
		// reports as 1.
		hero.setLeft(true);
		stepUntilState(hero, 4);
		assertEquals(1, hero.getLives());
		hero.reset();
		assertEquals(0, Hero.state);
		assertEquals(0, hero.getLives());
		// Taut at 1760 and held at 1914, where y is clamped and the speed turned upward; rising
		// back above 1760 makes the cord slack (state 1).
		hero.setBounds(1760, 1914);
		Hero jumper = hero;
		jumper.setState(3);
		stepUntilState(jumper, 2);
		assertTrue(jumper.getY() >= 1760);
		int lowest = 0;
		boolean slackAgain = false;
		for (int i = 0; i < 200; i++)
		{
			jumper.physicsStep();
			lowest = Math.max(lowest, jumper.getY());
			slackAgain |= Hero.state == 1;
		}
		assertEquals(1914, lowest);
		// Thrown back up from the limit, he rises above the taut point and the cord is slack again.
		assertTrue(slackAgain);
	}

	@Test
	public void floorCrashesOnlyAHeroMovingDown()
	{
		Hero hero = jumped();
		stepUntilState(hero, 1);
		// Upward speed is no crash; downward speed kills and zeroes it, a second call returns
		// false, and a dead hero no longer moves.
		Hero.phase = -10;
		assertFalse(hero.tryCollect());
		Hero.phase = 10;
		assertTrue(hero.tryCollect());
		assertTrue(hero.dead);
		assertFalse(hero.tryCollect());
		int y = hero.getY();
		hero.physicsStep();
		assertEquals(y, hero.getY());
	}

	@Test
	public void itemsScoreAndTequilaMakesInvincibleForAWhile()
	{
		Hero hero = new Hero();
		// Tequila sets the timer to 100 and each step counts it down first, so invincible holds
		// for 99 steps and ends on the 100th.
		hero.reward(27);
		hero.reward(28);
		assertEquals(hero.itemValue(27) + hero.itemValue(28), hero.score);
		assertFalse(hero.invincible);
		hero.reward(30);
		assertTrue(hero.invincible);
		for (int i = 0; i < 99; i++)
		{
			hero.physicsStep();
		}
		assertTrue(hero.invincible);
		hero.physicsStep();
		assertFalse(hero.invincible);
	}

	@Test
	public void rockPushesTheHeroBackAndCactusHalvesTheSpeed()
	{
		Hero hero = jumped();
		stepUntilState(hero, 1);
		// Twenty frames into the fall the speed is at its cap of 250; rock takes a quarter off
		// before gravity, 250 - 62 + 10 = 198, and pushes x 4 px towards 68.
		for (int i = 0; i < 20; i++)
		{
			hero.physicsStep();
		}
		int x = hero.getX();
		int speed = Hero.phase;
		hero.applyTile(1);
		hero.physicsStep();
		assertEquals(x + (x < 68 ? 4 : -4), hero.getX());
		assertTrue(Hero.phase < speed);
		hero.applyTile(0);
		speed = Hero.phase;
		int facing = hero.getFacing();
		hero.bounce();
		assertEquals(speed / 2, Hero.phase);
		assertEquals(-facing, hero.getFacing());
	}

	@Test
	public void sineHasPeriod100AndAmplitude50()
	{
		Hero hero = new Hero();
		assertEquals(0, hero.sine(0));
		assertEquals(50, hero.sine(25));
		assertEquals(0, hero.sine(50));
		assertEquals(-50, hero.sine(75));
		assertEquals(-50, hero.sine(-25));
		// From -100 to 100, every value repeats 100 later and stays within 50 either way.
		for (int angle = -100; angle <= 100; angle++)
		{
			assertEquals(hero.sine(angle), hero.sine(angle + 100));
			assertTrue(Math.abs(hero.sine(angle)) <= 50);
		}
	}

	private static int count(Trail trail) throws Exception
	{
		// count is private, so it is read by reflection.
		Field field = Trail.class.getDeclaredField("count");
		field.setAccessible(true);
		return field.getInt(trail);
	}

	@Test
	public void trailKeepsTheJumpPointAndItsNewestPoints() throws Exception
	{
		// With capacity 41, the point (0, 0) stands for the jump point and the fifty updates in
		// states 1 and 3 overfill the buffer; each add beyond that drops index 1, so index 0 keeps
		// 0 and index 40 holds 50. The update in state 2 adds nothing.
		Trail trail = new Trail(41);
		trail.update(1, 1, 1);
		assertEquals(0, count(trail));
		trail.start();
		trail.addPoint(0, 0);
		for (int i = 1; i <= 50; i++)
		{
			trail.update(i, i, i % 2 == 0 ? 1 : 3);
		}
		trail.update(99, 99, 2);
		assertEquals(41, count(trail));
		Field pointY = Trail.class.getDeclaredField("pointY");
		pointY.setAccessible(true);
		int[] ys = (int[]) pointY.get(trail);
		assertEquals(0, ys[0]);
		assertEquals(50, ys[40]);
		// Once stopped it ignores updates; clear empties the points but keeps it active, and reset
		// also makes it inactive.
		trail.stop();
		trail.update(60, 60, 1);
		assertEquals(41, count(trail));
		trail.clear();
		assertEquals(0, count(trail));
		assertTrue(trail.isActive());
		trail.reset();
		assertFalse(trail.isActive());
	}
}
