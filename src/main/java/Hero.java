/**
 * The player's physics. x and getY() are in px with y = 0 on the ground and the tunnel below it;
 * the vertical speed is Hero.phase, in tenths of a px a frame, so that GameScreen can read and
 * turn it. States: 0 on the ground, 3 the jump off, 1 the fall on the slack cord, 2 the cord
 * taut, 4 hanging from the cliff edge.
 */
public final class Hero
{
	/**
	 * state and phase are static: every Hero shares them, and building a new Hero resets them.
	 */
	public static int state;
	public static int phase;

	private static final int START_X = 450;
	private static final int GROUND_END_X = 800;
	// The cliff ends where the shaft begins: column 12 of the top layer.
	private static final int EDGE_X = 200;
	// The middle of the shaft, which the rock walls push the hero back towards.
	private static final int SHAFT_MIDDLE_X = 68;
	private static final int WALK = 4;
	private static final int JUMP_ACROSS = -12;
	private static final int JUMP_UP = -80;
	private static final int GRAVITY = 10;
	/**
	 * 25 px a frame at most, so the taut point can be passed by up to 25 px.
	 */
	private static final int FALL_MAX = 250;
	private static final int KICK = -60;
	private static final int KICK_COST = 10;
	// The cord goes taut CORD_TOP px down, and pulls back 1 tenth a frame per CORD_STIFFNESS px.
	private static final int CORD_TOP = 1500;
	private static final int CORD_LIMIT = 2400;
	private static final int CORD_STIFFNESS = 40;
	private static final int FULL_ENERGY = 50;
	private static final int SWING_COST = 5;
	private static final int TEQUILA_FRAMES = 100;

	public int energy;
	public int score;
	public boolean dead;
	public boolean invincible;
	// Frames the hero stays invincible: after a tequila, or after he is recovered from the edge.
	public int recoilTimer;
	private int x;
	/**
	 * y in tenths of a px. getY() truncates toward zero, so y10 = -5 already reads as 0, while the
	 * jump ends only at y10 >= 0.
	 */
	private int y10;
	private int anchorX;
	private int anchorY;
	private int facing;
	private int tick;
	private int tile;
	private boolean left;
	private boolean right;
	private int boundTop;
	private int boundBottom;

	public Hero()
	{
		reset();
	}

	/**
	 * Puts the hero back on the cliff for a new attempt, with a full bar and the cord's own
	 * bounds.
	 */
	public final void reset()
	{
		state = 0;
		phase = 0;
		x = START_X;
		y10 = 0;
		anchorX = x;
		anchorY = 0;
		energy = FULL_ENERGY;
		score = 0;
		dead = false;
		invincible = false;
		recoilTimer = 0;
		facing = -1;
		tick = 0;
		tile = 0;
		left = false;
		right = false;
		setBounds(CORD_TOP, CORD_LIMIT);
	}

	/**
	 * The cord goes taut at top and stretches no further than bottom.
	 */
	public final void setBounds(int top, int bottom)
	{
		boundTop = top;
		boundBottom = bottom;
	}

	public final void setState(int newState)
	{
		state = newState;
		if (newState == 3)
		{
			// Ties the cord at the jump point, where the donkey then stays.
			phase = JUMP_UP;
			anchorX = x;
			anchorY = getY();
		}
	}

	public final void setLeft(boolean held)
	{
		left = held;
		if (held)
		{
			facing = -1;
		}
	}

	public final void setRight(boolean held)
	{
		right = held;
		if (held)
		{
			facing = 1;
		}
	}

	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y10 / 10;
	}

	public final int getFacing()
	{
		return facing;
	}

	public final int getTick()
	{
		return tick;
	}

	/**
	 * Where the donkey stands: beside the hero on the ground, and where the cord is tied once he
	 * has jumped.
	 */
	public final int getHandX()
	{
		return anchorX + 40;
	}

	public final int getHandY()
	{
		return anchorY - 20;
	}

	/**
	 * The hero has no spare lives; hanging from the edge he holds on by his one life, which
	 * hides the score.
	 */
	public final int getLives()
	{
		return state == 4 ? 1 : 0;
	}

	/**
	 * Period 100, amplitude 50; negative arguments run backwards.
	 */
	public final int sine(int angle)
	{
		// angle * PI / 50 makes one turn per 100; the cast truncates toward zero, and sine(25) is
		// 50.
		return (int) (Math.sin(angle * Math.PI / 50) * 50);
	}

	public final int itemValue(int type)
	{
		switch (type)
		{
			case 27:
				return 100;
			case 28:
				return 200;
			case 30:
				return 250;
			case 31:
				return 500;
			case 33:
				return 500;
			default:
				return 0;
		}
	}

	/**
	 * Adds the item's points; tequila also makes the hero invincible for a while.
	 */
	public final void reward(int type)
	{
		score += itemValue(type);
		if (type == 30)
		{
			recoilTimer = TEQUILA_FRAMES;
			invincible = true;
		}
	}

	/**
	 * A cactus halves the speed and turns the hero round.
	 */
	public final void bounce()
	{
		// Division truncates toward zero: -7 becomes -3.
		phase /= 2;
		facing = -facing;
	}

	/**
	 * Called when the hero touches the floor. Only a hero moving down crashes into it.
	 */
	public final boolean tryCollect()
	{
		// phase 0 counts as moving down; a dead hero gives false, so only the first touch reports
		// a crash.
		if (dead || phase < 0)
		{
			return false;
		}
		dead = true;
		phase = 0;
		return true;
	}

	/**
	 * A kick up while falling, paid for with energy.
	 */
	public final void jump()
	{
		if (state == 1 && energy > 0)
		{
			// Five kicks empty a full bar; only a falling hero, state 1, can kick.
			energy = Math.max(0, energy - KICK_COST);
			phase = KICK;
		}
	}

	/**
	 * The rock tile under the hero, 0 for none; the next step pushes him off rock.
	 */
	public final void applyTile(int tile)
	{
		this.tile = tile;
	}

	public final void physicsStep()
	{
		tick++;
		if (recoilTimer > 0)
		{
			recoilTimer--;
		}
		// Recomputed every step, so setting invincible alone lasts one step at most; after a
		// tequila the 100th step clears it.
		invincible = recoilTimer > 0;
		// A dead hero keeps counting frames and timers but no longer moves.
		if (dead)
		{
			return;
		}
		// Both keys held cancel out.
		int steer = (right ? WALK : 0) - (left ? WALK : 0);
		switch (state)
		{
			case 0:
				// Only the right end is clamped; the left end is the cliff edge.
				x = Math.min(GROUND_END_X, x + steer);
				anchorX = x;
				// Walking left from 450 in 4 px steps, x first drops below 200 at 198, on the 63rd
				// frame.
				if (x < EDGE_X)
				{
					// Walked off the edge: he hangs on to it.
					state = 4;
					x = EDGE_X - 10;
					y10 = 300;
					anchorX = EDGE_X;
				}
				break;
			// From phase -80 the jump climbs 28 px in 8 frames and lands after 15 in all, exactly
			// at y10 = 0, carrying the hero 15 × 12 = 180 px left.
			case 3:
				x += JUMP_ACROSS;
				phase += GRAVITY;
				y10 += phase;
				if (y10 >= 0)
				{
					state = 1;
				}
				break;
			case 1:
				x += steer;
				pushOffRock();
				phase = Math.min(FALL_MAX, phase + GRAVITY);
				y10 += phase;
				if (getY() >= boundTop)
				{
					state = 2;
				}
				break;
			case 2:
				// Energy spent on kicks during the fall also stops him the moment the cord goes
				// taut.
				if (energy == 0)
				{
					// The cord has come to rest: the hero hangs where the swing ended.
					break;
				}
				x += steer;
				pushOffRock();
				// Integer division: less than 40 px past boundTop pulls nothing; at 1580 px the
				// speed drops by 2 tenths a frame.
				phase -= (getY() - boundTop) / CORD_STIFFNESS;
				y10 += phase;
				if (getY() > boundBottom)
				{
					// Clamped at the limit and sent back up at the same speed, so the hero never
					// goes below boundBottom.
					y10 = boundBottom * 10;
					phase = -Math.abs(phase);
				}
				// Each frame on the way up the swing loses energy, so it ends soon after it turns.
				if (phase < 0)
				{
					// A full bar of 50 lasts 10 rising frames.
					energy = Math.max(0, energy - SWING_COST);
				}
				// Rising back above the taut point slackens the cord: state 1 again.
				if (getY() < boundTop)
				{
					state = 1;
				}
				break;
			// State 4, hanging from the edge, moves nothing until reset().
			default:
				break;
		}
	}

	private void pushOffRock()
	{
		if (tile != 0)
		{
			// tile stays set until applyTile(0), so this repeats every step: 4 px toward x = 68
			// and a quarter of the speed off, 100 becoming 75.
			x += x < SHAFT_MIDDLE_X ? 4 : -4;
			phase -= phase / 4;
		}
	}
}
