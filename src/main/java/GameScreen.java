/*
 * Runs the game's screens as one state machine, where state decides what update, paint and
 * onKeyPressed do for the sound prompt, splash, menu, gameplay and loading screens. Screen changes
 * go through fadeTo, which grows a tile transition and then calls startLoading; that switches to
 * STATE_LOADING and runs loadResources on a new thread, which drops the previous screen's sprites,
 * builds the next screen's assets and finally sets state to loadMode. In gameplay, update drives a
 * per-level script through levelStep and dialogDelay, steps the hero, trail, effects and object
 * collisions, and shows messages in a footer dialog that pauses play until dismissed. Settings,
 * level unlocks, the total score and the high scores persist in the "data" record store by slot
 * number through saveRecord and loadRecord. update and onKeyPressed are synchronized on the
 * instance, and run waits for that lock before it loads.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen implements Runnable
{
	/**
	 * Screen states held in state, previousState, loadMode and fadeTarget; STATE_LOADING shows the
	 * progress screen while loadResources runs on its own thread.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_SPLASH_ON_GAME = 1;
	public static final int STATE_MENU = 2;
	public static final int STATE_LOGIC = 3;
	public static final int STATE_LOADING = 4;

	/**
	 * Column indices into each row of objects: map x, map y, sprite frame, object code and a
	 * per-code state value.
	 */
	private static final int LIST_X = 0;
	private static final int LIST_Y = 1;
	private static final int LIST_FRAME = 2;
	private static final int LIST_NO = 3;
	private static final int LIST_STATE = 4;
	/**
	 * Added to hero x, as 280 is added to hero y, to turn hero coordinates into the map
	 * coordinates used by objects and layers.
	 */
	private static final int HERO_OFFSET = 152;
	/**
	 * Column count of the tunnel and bottom maps; goodies cell i sits at column i % 12 and row i /
	 * 12.
	 */
	private static final int MAP_COLUMNS = 12;

	/**
	 * Last constructed screen, set at the end of the constructor.
	 */
	public static GameScreen instance;
	public int previousState = -1;
	public int state = STATE_LOADING;
	public int loadMode = -1;
	public int fadeTarget = -1;
	/**
	 * Loading bar fill in 24ths; volatile because the loader thread writes it while paint reads it
	 * on another thread.
	 */
	public static volatile int loadProgress = 0;
	public static int screenWidth;
	public static int screenHeight;
	public static int screenCenterX;
	public static int screenCenterY;
	public Font font;
	/**
	 * Result of the last setText or showMessage; the menu text page, the footer dialog and the
	 * scroll checks all read this one array, so a new message replaces the old page.
	 */
	private String[] wrappedLines;
	/**
	 * Width passed to the last wrapText, used by drawText to shift the anchor for right and
	 * centered alignment.
	 */
	private int wrapWidth;
	public static boolean vibrationEnabled = true;
	public static boolean musicEnabled = true;
	/**
	 * Read for blink and animation phases; update sets it to 0 when a level ends without energy,
	 * so the fly-off offset in paintLevel starts from zero.
	 */
	public static long frameCounter;
	/**
	 * Localized strings addressed by number; menu items are matched to actions by the prefix of
	 * these entries.
	 */
	public static String[] texts;
	public static final Random random = new Random();
	public SpriteLoader splashImage;
	public Sprite soundIcon;
	public int introTimer = 0;
	public SpriteLoader desertTile;
	public SpriteLoader rockTile;
	public Sprite frameSprite;
	public SpriteLoader plankTile;
	public Sprite boardSprite;
	public Sprite bodySprite;
	public Sprite headSprite;
	public Sprite wingSprite;
	public Sprite cloudSprite;
	public Sprite sunSprite;
	public SpriteLoader cactusTile;
	public Sprite arrowUp;
	public Sprite arrowDown;
	public Sprite smallFont;
	public Sprite bigFont;
	public Sprite arrowTipA;
	public Sprite arrowTipB;
	public Sprite menuBird;
	/**
	 * Frames until the level music starts; loadResources sets 10 and update plays the track when
	 * it reaches 1.
	 */
	public int countdown = 0;

	/**
	 * Menu star positions, drawn as "*" glyphs; they are rolled from screenWidth and screenHeight
	 * at construction, so those statics need values before the constructor runs or every star
	 * starts at 0, 0 (randomRange(0, 0) is 0).
	 */
	private int[][] starPoints =
	{
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) },
		{ randomRange(0, screenWidth), randomRange(0, screenHeight) }
	};
	/**
	 * Per-star drift counter: its sign is the horizontal direction and its size the frames left
	 * before moveStars reverses it.
	 */
	private int[] starSpeeds;
	private int starSpeedMax = 30;

	public Sprite starsSprite;
	/**
	 * Fixed positions where paintStars stamps starsSprite, shifted vertically by the caller.
	 */
	public static int[][] starPositions =
	{
		{ 70, 7 },
		{ 162, 24 },
		{ 2, 46 },
		{ 22, 57 },
		{ 148, 75 },
		{ 28, 90 },
		{ 141, 110 },
		{ 104, 141 },
		{ 152, 145 },
		{ 74, 148 }
	};

	/**
	 * Menu slide: runVelocity -1 moves the bird left until runOffset reaches -13, +1 moves it back
	 * to 0, and updateMenu stops the motion at either end.
	 */
	public int runOffset = 0;
	public int runVelocity = 0;
	/**
	 * Frames left on the head's blink or push pose; a new random blink starts only when it is 0.
	 */
	public int blinkTimer = 0;
	/**
	 * Swing of the menu arrows, bouncing between 0 and 5 one pixel per update.
	 */
	public int bobOffset = 0;
	public int bobDirection = 0;
	public boolean showUpArrow = true;
	public boolean showDownArrow = true;
	/**
	 * Board push: pushFrame climbs to 5, where menuIndex steps by menuStep, then falls back to 0
	 * and stops.
	 */
	public int pushFrame = 0;
	public int pushDirection = 0;
	public String[] menuItems;
	public int menuIndex = 0;
	/**
	 * Direction of the pending menu step, -1 for up and 1 for down.
	 */
	public int menuStep = 0;
	/**
	 * First shown line of the text page in menuMode 1; submenuPageSize is how many lines fit, set
	 * while painting.
	 */
	public int submenuIndex = 0;
	public int submenuPageSize = 0;
	public Menu optionsMenu;
	public Menu levelMenu;
	public Menu playerCountMenu;
	/**
	 * Unlock flags saved as "true|false|..." in record slot 2; the reset option clears every entry
	 * from index 2 on.
	 */
	public static boolean[] levelUnlocked = new boolean[20];
	/**
	 * Five best totals as "n|n|n|n|n|", saved in slot 3.
	 */
	public static String highScoreText = "0|0|0|0|0|";
	/**
	 * Menu sub-screen: 0 the sign board, 1 a scrolling text page, 2 options, 3 level list, 4
	 * player count, 5 reset confirmation.
	 */
	public int menuMode = 0;
	/**
	 * Frames the menu pop-up stays; it blinks on 3 of every 6 frames.
	 */
	public int messageTimer = 0;
	public String message = "";
	/**
	 * Sum of rewarded level scores, saved in slot 4 and offered to the high-score list by
	 * addScore.
	 */
	public static int totalScore = 0;
	/**
	 * 1 for the single-player campaign; 2 to 4 for a multi-round game on random levels, where
	 * roundScores keeps each round's score and roundIndex the current round.
	 */
	public int roundCount = 1;
	public int roundIndex = 0;
	public int[] roundScores;
	public int bestScore = 0;
	/**
	 * First wrapped line shown in the gameplay footer dialog.
	 */
	public int scrollOffset = 0;
	/**
	 * While true the footer dialog is drawn and takes the scroll and select keys instead of the
	 * hero.
	 */
	public boolean dialogActive = true;
	/**
	 * Frames the footer scroll arrows blink after a scroll or new message; below 0 they are drawn
	 * steadily.
	 */
	public int leftArrowBlink = -1;
	public int rightArrowBlink = -1;
	private Menu mainMenu;
	/**
	 * True while the in-game pause menu is shown; onHide sets it so play stays frozen.
	 */
	public boolean menuOpen = false;
	public boolean musicStarted = false;
	/**
	 * Side of each square in the tile transition. -2 is idle; startTransition grows it from 0 and
	 * resetTransition shrinks it from transitionMax, 2 px per painted frame.
	 */
	private int transitionSize = -2;
	private boolean transitionShrinking = true;
	private int transitionMax = 30;
	/**
	 * Lines that fit in the last paged text block, written by drawTextPaged and read when
	 * scrolling the dialog.
	 */
	public int visibleLines = 0;
	/**
	 * Last requested track; playMusic(-1) replays it.
	 */
	public static int musicTrack = 0;
	public static AudioClip music;
	/**
	 * When true the menus also list the vibration toggle.
	 */
	public static boolean extendedMenu = true;
	/**
	 * Camera threshold in paintLevel: once scrollY + 208 is below -20 the view centers on the
	 * tunnel.
	 */
	private int horizonOffset = 208;
	/**
	 * Raw maps read from the jar: the top map is 40 by 23 cells, the tunnel 12 by 80, the bottom
	 * 12 by 9, and goodies holds one object code per tunnel cell.
	 */
	private byte[] topMap;
	private byte[] bottomMap;
	private byte[] tunnelMap;
	private byte[] goodiesMap;
	private Hero hero = new Hero();
	private Trail trail = new Trail(41);
	private Sprite playerSprite;
	/**
	 * Tutorial flag that outlines every object in white while the dialog has play paused.
	 */
	private boolean hazardVisible = false;
	/**
	 * False while a dialog, the pause menu or the end-of-level fly-off holds the simulation;
	 * update steps the hero and objects only while it is true and the map is loaded.
	 */
	private boolean gameplayActive = true;
	/**
	 * Cleared when the hero runs out of energy in state 1; paintLevel then flies the sprite off
	 * diagonally.
	 */
	private boolean levelStarting = true;
	private Sprite tutorialArrow;
	private Sprite aimSprite;
	private Sprite donkeySprite;
	private Sprite dustLarge;
	private Sprite dustSmall;
	private Sprite vultureSprite;
	private Sprite nestSprite;
	private Sprite eggSprite;
	private Sprite tequilaSprite;
	private Sprite skullSprite;
	private Sprite cactusSprite;
	private Sprite stickSprite;
	private Sprite banditoSprite;
	/**
	 * Outcome flags set by checkCollisions and read by the level scripts; restartLevel clears
	 * both.
	 */
	private boolean bonusCollected = false;
	private boolean enemyDefeated = false;
	/**
	 * Position in the current level's script; 50 is set after the out-of-energy message so the
	 * scripts fall to their default branch.
	 */
	private int levelStep = 0;
	/**
	 * Pose index into spriteFrameMap for the hurt pose; set to 16 or 17 when tryCollect succeeds.
	 */
	private static int hurtFrame = 15;
	private int tileWidth = 22;
	private int tileHeight = 22;
	private int mapStartX = 88;
	/**
	 * Top of the top layer in map space: 280 - 15 * 22 = -50, so with 23 rows of 22 px the tunnel
	 * layer starts at y 456 and, 80 rows later, the bottom layer at 2216.
	 */
	private int mapStartY = 280 - 15 * tileHeight;
	private TiledLayer topLayer;
	/**
	 * Tunnel and bottom layer origins in map space, set by buildMap; paintLevel adds the camera
	 * offset to them every frame.
	 */
	private int midLayerX;
	private int midLayerY;
	private TiledLayer midLayer;
	private TiledLayer bottomLayer;
	private int bottomLayerX;
	private int bottomLayerY;
	/**
	 * Level number used by every per-level table and script; levelIndex is the chosen row of the
	 * level list, mapped to a level through levelOrder.
	 */
	public int level = 0;
	public int levelIndex = 0;
	public static int[] levelOrder =
	{
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
	};
	/**
	 * Set when a level's goal is met; advanceLevel then banks the score and unlocks the next level
	 * instead of restarting.
	 */
	private static boolean pendingReward = false;
	/**
	 * Frames before the level script acts again after an outcome; update counts it down to 0,
	 * level 2 also runs it below 0 as a short timer, and hero keys are ignored while it is not 0.
	 */
	private static int dialogDelay = 0;
	/**
	 * Per level, the numbers of the tunnel and goodies map files, so level 0 reads tunnel5.dat and
	 * goodies0.dat.
	 */
	public static int[][] tunnelGoodiesTable =
	{
		{ 5, 0 },
		{ 4, 1 },
		{ 2, 2 },
		{ 3, 3 },
		{ 0, 4 },
		{ 1, 5 },
		{ 4, 6 },
		{ 4, 7 },
		{ 5, 8 },
		{ 3, 9 },
		{ 2, 11 },
		{ 0, 10 },
		{ 0, 0 }
	};
	/**
	 * One row per map object, indexed by the LIST_ constants; buildMap lays out the goodies first,
	 * then the cactus, then the extra egg on levels 4 and 7 and the level 4 vulture last.
	 */
	private int[][] objects;
	private boolean tutorialVisible = false;
	/**
	 * Ten effect slots of x, y, frames left and type; a slot is free when its frames left is 0.
	 */
	private int[][] dustEffects;
	/**
	 * Ten score pop-ups of screen x, screen y and points; points of 0 mark a free slot, so a zero
	 * score cannot be shown.
	 */
	private int[][] floatingTexts;

	// sky palette: mode per channel (0 - rising, 1 - falling, 2 - constant) and intensity
	private int[][] skyColors =
	{
		{ 1, 2, 1, 255 },
		{ 2, 0, 0, 255 },
		{ 3, 3, 2, 255 },
		{ 2, 1, 1, 255 },
		{ 1, 3, 2, 255 },
		{ 2, 2, 1, 255 },
		{ 0, 2, 1, 255 },
		{ 1, 2, 2, 255 },
		{ 2, 2, 0, 255 },
		{ 0, 2, 3, 255 },
		{ 1, 2, 3, 255 },
		{ 2, 0, 1, 255 },
		{ 2, 0, 2, 255 },
		{ 3, 2, 2, 255 },
		{ 3, 1, 2, 255 },
		{ 2, 1, 0, 255 },
		{ 2, 0, 2, 155 },
		{ 0, 0, 2, 165 },
		{ 2, 0, 2, 155 },
		{ 0, 3, 3, 180 },
		{ 0, 3, 2, 103 },
		{ 0, 0, 2, 148 }
	};
	/**
	 * Smoothed camera offsets that paintLevel eases toward its target each frame.
	 */
	private int scrollY = 100;
	private int scrollX = 0;
	/**
	 * Sky mode per channel and intensity, copied from a skyColors row by setSkyColors.
	 */
	private int skyModeR;
	private int skyModeG;
	private int skyModeB;
	private int skyIntensity;
	/**
	 * Maps a pose index given to setPlayerFrame onto a frame of the player sheet; pose 14 shows
	 * frame 10 and the hurt poses 15 to 17 all show frame 11.
	 */
	private int[] spriteFrameMap =
	{
		0, 1, 2, 3, 4, 4, 5, 6, 6, 7, 8, 8, 9, 9, 10, 11, 11, 11
	};
	/**
	 * True once buildMap finishes; cleared before advanceLevel when the hero passes x 385 in state
	 * 3, so a restart sets it again through buildMap while a load leaves it false.
	 */
	private boolean mapLoaded = false;
	/**
	 * Points of the aim pointer for waveOffset: a phase shift and a radius adjustment per point;
	 * -1000 pins a point to the pointer's pivot, as for the first and last.
	 */
	private int[][] wingOffsets =
	{
		{ -1000, 0 },
		{ 1, -4 },
		{ 4, -4 },
		{ 0, 0 },
		{ -4, -4 },
		{ -1, -4 },
		{ -1000, 0 }
	};

	/**
	 * Rolls the star drifts, loads the splash tile and the small system font, then registers
	 * itself as instance; state starts as STATE_LOADING with loadMode -1.
	 */
	public GameScreen(int next)
	{
		initStarSpeeds();
		splashImage = SpriteLoader.loadTile(resourcePath("splash"));
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		instance = this;
	}

	/**
	 * Restarts the last music track, but only once onHide has set Main.canvasHide.
	 */
	public final void onResume()
	{
		if (Main.canvasHide)
		{
			playMusic(-1);
		}
	}

	/**
	 * Stops music and, during gameplay, opens the pause menu so play stays frozen when the canvas
	 * returns.
	 */
	public final void onHide()
	{
		stopMusic(true);
		Main.canvasHide = true;
		if (state == STATE_LOGIC)
		{
			menuOpen = true;
			gameplayActive = false;
		}
	}

	/**
	 * Advances one frame of the current screen; the sound prompt and splash have no update logic
	 * and the menu only animates. In STATE_LOGIC it runs the music countdown, the end-of-level
	 * checks, the level script and then, while play is active, the hero, trail, effects and
	 * collisions.
	 */
	public final synchronized void update()
	{
		switch (state)
		{
			case STATE_NONE:
				return;
			case STATE_SPLASH_ON_GAME:
				return;
			case STATE_MENU:
				updateMenu();
				return;
			case STATE_LOGIC:
				// Counts down from the 10 set by loadResources; at 1 it starts the level's track
				// (level 0 plays track 1) and parks at 0, after which it goes negative and cannot
				// match 1 again.
				countdown--;
				if (countdown == 1)
				{
					playMusic(new int[]
					{
						1, 3, 1, 1, 2, 3, 1, 2, 3, 1, 2, 3
					}[level]);
					countdown = 0;
				}
				// The first frame of state 3 starts a fresh trail at the hero; past x 385 the map
				// is marked unloaded and the level ends through advanceLevel.
				if (Hero.state == 3)
				{
					if (!trail.isActive())
					{
						trail.start();
						trail.clear();
						trail.addPoint(hero.getX(), hero.getY());
					}
					if (hero.getX() > 385)
					{
						mapLoaded = false;
						advanceLevel();
					}
				}

				// On level 4 the egg second to last in objects goes back to state 0, its falling
				// state, while the hero is in state 0 left of x 385, which lifts the -1 set by
				// buildMap.
				if (level == 4 && Hero.state == 0 && hero.getX() < 385)
				{
					objects[objects.length - 2][LIST_STATE] = 0;
				}

				// Running out of energy in state 1 ends the level once: levelStarting drops so
				// paintLevel flies the sprite away, frameCounter restarts that flight at 0, and a
				// 50-frame delay precedes the message.
				if (hero.energy == 0 && Hero.state == 1 && levelStarting)
				{
					frameCounter = 0L;
					levelStarting = false;
					gameplayActive = false;
					dialogDelay = 50;
				}
				// After the delay the end message is shown once; a multi-round game scores the
				// round as 0. levelStep 50 sends the scripts to their default branch.
				if (!levelStarting && dialogDelay == 0 && levelStep < 50)
				{
					if (roundCount == 1)
					{
						showMessage(texts[88]);
					}
					else
					{
						roundScores[roundIndex] = 0;
						roundIndex++;
						showMessage(replaceFirst(texts[89], "1234", "" + hero.score));
					}
					levelStep = 50;
				}
				if (dialogDelay > 0)
				{
					dialogDelay--;
				}
				if (mapLoaded && gameplayActive)
				{
					// Scripts act only once the delay is over; a negative delay, used by level 2's
					// landing timer, also passes.
					if (dialogDelay <= 0)
					{
						if (roundCount == 1)
						{
							// Campaign scripts share one shape: step 0 shows the level's intro,
							// step 1 waits for the outcome, step 2 shows success and sets
							// pendingReward, step 3 shows failure, and a later step reaches the
							// default branch, whose advanceLevel banks the reward or restarts the
							// level.
							levelScript:
							switch (level)
							{
								case 0:
									// Once the hero reaches state 2, tutorial steps before 8 jump
									// to 7, skipping the remaining depth hints.
									if (Hero.state == 2 && levelStep < 8)
									{
										levelStep = 7;
									}
									switch (levelStep)
									{
										case 0:
											tutorialVisible = false;
											showMessage(texts[71 + levelStep]);
											levelStep++;
											break levelScript;
										case 1:
											tutorialVisible = true;
											tutorialArrow.setFrame(2);
											showMessage(texts[71 + levelStep]);
											levelStep++;
											break levelScript;
										case 2:
											if (Hero.state == 0)
											{
												tutorialVisible = false;
											}
											if (hero.getX() < 385)
											{
												showMessage(texts[71 + levelStep]);
												levelStep++;
												tutorialVisible = true;
											}
											break levelScript;
										case 3:
											if (Hero.state == 3)
											{
												tutorialVisible = false;
											}
											// Steps 3 to 7 wait for the camera to pass set depths:
											// scrollY + 350 < -20 holds once scrollY is below
											// -370.
											if (scrollY + 350 < -20)
											{
												showMessage(texts[71 + levelStep]);
												levelStep++;
												tutorialArrow.setFrame(0);
												tutorialVisible = true;
											}
											break levelScript;
										case 4:
											if (scrollY + 620 < -20)
											{
												tutorialVisible = false;
												showMessage(texts[71 + levelStep]);
												levelStep++;
											}
											break levelScript;
										case 5:
											// Cases 5 and 6 fall through, so the next depth check
											// runs in the same frame and a later hint can replace
											// the one just shown.
											if (scrollY + 800 < -20)
											{
												tutorialVisible = false;
												showMessage(texts[71 + levelStep]);
												levelStep++;
											}
										case 6:
											if (scrollY + 950 < -20)
											{
												hazardVisible = true;
												showMessage(texts[71 + levelStep]);
												levelStep++;
											}
										case 7:
											if (scrollY + 1300 < -20)
											{
												tutorialArrow.setFrame(2);
												tutorialVisible = true;
												hazardVisible = false;
												showMessage(texts[71 + levelStep]);
												levelStep++;
											}
											break;
										case 8:
											break;
										// Steps 9 and 10 show the text one below their index: step
										// 9, reached by a rewarded landing, shows texts[79] and
										// jumps to 11; step 10, reached by a death, shows
										// texts[80].
										case 9:
											showMessage(texts[71 + levelStep - 1]);
											levelStep += 2;
											break levelScript;
										case 10:
											showMessage(texts[71 + levelStep - 1]);
											levelStep++;
											break levelScript;
										default:
											advanceLevel();
											break levelScript;
									}
									// Reached only from steps 5 to 8, whose plain break leaves
									// just the inner switch: a landing in state 2 with a negative
									// phase sets the reward and moves on one step, a death moves
									// two.
									if (Hero.state == 2)
									{
										tutorialVisible = false;
										if (Hero.phase < 0)
										{
											dialogDelay = 50;
											pendingReward = true;
											levelStep++;
										}
									}
									if (hero.dead)
									{
										dialogDelay = 50;
										tutorialVisible = false;
										levelStep += 2;
									}
									break;
								case 1:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[47]);
											levelStep++;
											break;
										case 1:
											if (Hero.phase < 0 && Hero.state == 2)
											{
												dialogDelay = 50;

												// A landing deeper than 80 rows (1760 px) counts as
												// success, the depth of the three red marks that
												// paintLevel blinks for this level.
												if (hero.getY() > 80 * tileHeight)
												{
													levelStep++;
												}
												else
												{
													levelStep += 2;
												}
											}
											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[28]);
											pendingReward = true;
											levelStep += 2;
											break;
										case 3:
											showMessage(texts[29]);
											levelStep++;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 2:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[48]);
											levelStep++;
											break;
										case 1:
											if (Hero.state == 2 && Hero.phase < 0)
											{
												// dialogDelay doubles as a timer: the first landed
												// frame sets -1 and decrements to -2, three more
												// frames reach -5, and success then depends on
												// pendingReward already set by a collision during
												// the run.
												if (dialogDelay == 0)
												{
													dialogDelay = -1;
												}

												if (dialogDelay < 0)
												{
													dialogDelay--;
												}

												// short pause before judging the landing
												if (dialogDelay == -5)
												{
													dialogDelay = 50;

													if (pendingReward)
													{
														levelStep++;
													}
													else
													{
														levelStep = 3;
													}
												}
											}

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[30]);
											pendingReward = true;
											levelStep = 4;
											break;
										case 3:
											showMessage(texts[31]);
											levelStep++;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 3:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[49]);
											levelStep++;
											break;
										case 1:
											if (hero.energy == 0 && Hero.state == 2)
											{
												dialogDelay = 50;
												int cactusCount = 0;

												for (int j = 0; j < objects.length; j++)
												{
													// A cactus whose LIST_STATE is above 0 has been hit
													// at least once, since its cooldown stops at 1; four
													// hit cacti win the level.
													if (objects[j][LIST_NO] == 27 && objects[j][LIST_STATE] > 0)
													{
														cactusCount++;
													}
												}

												if (cactusCount >= 4)
												{
													levelStep++;
												}
												else
												{
													levelStep += 2;
												}
											}

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[32]);
											pendingReward = true;
											levelStep += 2;
											break;
										case 3:
											showMessage(texts[33]);
											levelStep++;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 4:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[50]);
											levelStep++;
											break;
										case 1:
											// A broken egg (enemyDefeated, set when it falls past
											// the bottom layer) switches to the egg-lost text at
											// step 4; a landing with the egg caught goes to step
											// 2.
											if (enemyDefeated)
											{
												levelStep = 4;
											}

											if (hero.energy == 0 && Hero.state == 2)
											{
												dialogDelay = 50;

												if (bonusCollected)
												{
													levelStep++;
												}
												else
												{
													levelStep += 2;
												}
											}

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[34]);
											pendingReward = true;
											levelStep += 3;
											break;
										case 3:
											showMessage(texts[35]);
											levelStep += 2;
											break;
										case 4:
											showMessage(texts[40]);
											levelStep++;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 5:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[51]);
											levelStep++;
											break;
										case 1:
											if (hero.energy == 0 && Hero.state == 2)
											{
												dialogDelay = 50;
												int vultureCount = 0;

												for (int j = 0; j < objects.length; j++)
												{
													// Vultures of both codes count once hit (frame 5);
													// six are needed.
													if ((objects[j][LIST_NO] == 28 || objects[j][LIST_NO] == 29) && objects[j][LIST_FRAME] == 5)
													{
														vultureCount++;
													}
												}

												if (vultureCount >= 6)
												{
													levelStep++;
												}
												else
												{
													levelStep += 2;
												}
											}

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[58]);
											pendingReward = true;
											levelStep += 2;
											break;
										case 3:
											showMessage(texts[59]);
											levelStep++;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 6:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[52]);
											levelStep++;
											break;
										case 1:
											if (enemyDefeated)
											{
												levelStep = 4;
											}

											// A landing with the egg carried wins, a destroyed egg
											// gives the step 4 text and anything else the failure
											// text.
											if (Hero.state == 2 && Hero.phase < 0)
											{
												dialogDelay = 50;

												if (bonusCollected)
												{
													levelStep++;
												}
												else if (enemyDefeated)
												{
													levelStep = 4;
												}
												else
												{
													levelStep = 3;
												}
											}
											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[60]);
											pendingReward = true;
											levelStep = 5;
											break;
										case 3:
											showMessage(texts[61]);
											levelStep = 5;
											break;
										case 4:
											showMessage(texts[41]);
											levelStep = 5;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 7:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[53]);
											levelStep++;
											break;
										case 1:
											if (enemyDefeated)
											{
												levelStep = 4;
											}

											if (Hero.state == 2 && Hero.phase < 0)
											{
												dialogDelay = 50;

												if (bonusCollected)
												{
													levelStep++;
												}
												else if (enemyDefeated)
												{
													levelStep = 4;
												}
												else
												{
													levelStep = 3;
												}
											}

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[62]);
											pendingReward = true;
											levelStep = 5;
											break;
										case 3:
											showMessage(texts[63]);
											levelStep = 5;
											break;
										case 4:
											showMessage(texts[42]);
											levelStep = 5;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 8:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[54]);
											levelStep++;
											break;
										case 1:
											if (hero.energy == 0 && Hero.state == 2)
											{
												dialogDelay = 50;
												int tequilaCount = 0;

												for (int j = 0; j < objects.length; j++)
												{
													// Collected tequila keeps LIST_STATE 1 after being
													// moved off the map, so seven pickups are needed.
													if (objects[j][LIST_NO] == 30 && objects[j][LIST_STATE] == 1)
													{
														tequilaCount++;
													}
												}

												if (tequilaCount >= 7)
												{
													levelStep++;
												}
												else
												{
													levelStep += 2;
												}
											}

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[64]);
											pendingReward = true;
											levelStep += 2;
											break;
										case 3:
											showMessage(texts[65]);
											levelStep++;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 9:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[55]);
											levelStep++;
											break;
										case 1:
											if (hero.energy == 0 && Hero.state == 2)
											{
												dialogDelay = 50;

												// Level 9 is won if the hero is still invincible
												// when energy runs out in state 2.
												if (hero.invincible)
												{
													levelStep++;
												}
												else
												{
													levelStep += 2;
												}
											}

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[82]);
											pendingReward = true;
											levelStep += 2;
											break;
										case 3:
											showMessage(texts[83]);
											levelStep++;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 10:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[56]);
											levelStep++;
											break;
										case 1:
											// A landing without energy only leads to failure here;
											// success comes from checkCollisions, which sets step
											// 2 when the hero reaches the donkey in time.
											if (Hero.state == 2 && Hero.phase < 0 && hero.energy == 0)
											{
												dialogDelay = 50;
												levelStep = 3;
											}

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 2:
											showMessage(texts[84]);
											pendingReward = true;
											levelStep = 4;

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep = 3;
											}
											break;
										case 3:
											showMessage(texts[85]);
											levelStep += 2;
											break;
										// Step 4 waits while the donkey walks off; checkCollisions
										// moves levelStep to 5 when it passes midLayerX, which
										// reaches advanceLevel.
										case 4:
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								case 11:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[57]);
											levelStep++;
											break;
										case 1:
											// Level 11 sends both a landing and a death to the
											// step 2 text.
											if (Hero.state == 2 && Hero.phase < 0)
											{
												dialogDelay = 50;
												levelStep++;
											}

											if (hero.dead)
											{
												dialogDelay = 50;
												levelStep++;
											}
											break;
										case 2:
											showMessage(texts[86]);
											pendingReward = true;
											levelStep++;
											break;
										default:
											advanceLevel();
											break;
									}
									break;
								// Level 12 only shows its text and stays there.
								case 12:
									switch (levelStep)
									{
										case 0:
											showMessage(texts[46]);
											levelStep++;
											break;
										default:
											break;
									}
									break;
								default:
									break;
							}
						}
						else
						{
							// Multi-round script, replayed for each round: step 0 introduces the
							// round or, once every round is played, lists all scores; step 1 waits
							// for the outcome; step 2 records a scored round, step 3 a failed one;
							// both reach step 5, whose default branch calls advanceLevel for the
							// next round.
							switch (levelStep)
							{
								case 0:
									if (roundIndex >= roundCount)
									{
										String finalMessage = texts[92] + ":\n";
										bestScore = 0;

										for (int i = 0; i < roundScores.length; i++)
										{
											finalMessage = finalMessage + "- " + texts[90] + " #" + (i + 1) + ": " + roundScores[i] + " " + texts[91] + " ,\n";

											if (roundScores[i] >= bestScore)
											{
												bestScore = roundScores[i];
											}
										}

										showMessage(finalMessage);
										// The summary moves roundIndex to roundCount + 1, which
										// onKeyPressed checks to return to the menu when the
										// summary is dismissed; step 4 just waits.
										levelStep = 4;
										roundIndex++;
									}
									else
									{
										String bestMessage = "";

										if (roundIndex == 0)
										{
											bestMessage = texts[93];
											bestMessage = bestMessage + " " + replaceFirst(texts[94], "1234", String.valueOf(roundIndex + 1));
										}
										else
										{
											// Fills the "1234" and "4321" placeholders with the
											// previous round's score and the best so far.
											bestMessage += replaceFirst(replaceFirst(texts[95], "1234", String.valueOf(roundScores[roundIndex - 1])), "4321", String.valueOf(bestScore));
											bestMessage += replaceFirst(texts[96], "1234", String.valueOf(roundIndex + 1));
										}

										showMessage(bestMessage);
										levelStep++;
									}
									break;
								case 1:
									if (hero.energy == 0 && Hero.state == 2)
									{
										dialogDelay = 50;
										levelStep = 2;
									}

									if (hero.dead)
									{
										dialogDelay = 50;
										levelStep = 3;
									}
									break;
								case 2:
									roundScores[roundIndex] = hero.score;
									// Best is recomputed over every slot, including rounds not yet
									// played at 0, and >= lets a tie count as best: scores {300,
									// 300, 0} on the second round report a best round.
									bestScore = roundScores[0];

									for (int i = 1; i < roundScores.length; i++)
									{
										if (roundScores[i] >= bestScore)
										{
											bestScore = roundScores[i];
										}
									}

									boolean isBest = roundScores[roundIndex] >= bestScore;
									roundIndex++;
									String s = replaceFirst(texts[97], "1234", String.valueOf(hero.score));

									if (isBest)
									{
										s = replaceFirst(texts[98], "1234", String.valueOf(hero.score));
									}

									showMessage(s);
									// +3 moves step 2 to 5 and step 3's +2 also lands on 5, the
									// default branch.
									levelStep += 3;
									break;
								case 3:
									roundScores[roundIndex] = 0;
									roundIndex++;
									showMessage(replaceFirst(texts[99], "1234", String.valueOf(hero.score)));
									levelStep += 2;
									break;
								case 4:
									break;
								default:
									advanceLevel();
									break;
							}
						}
					}

					// Reads the tile under the player's screen position, which also runs the
					// bottom-layer check in getTileUnderPlayer; a non-empty tile raises a dust
					// puff before the hero reacts to it.
					int tile = getTileUnderPlayer();

					if (tile > 0)
					{
						spawnEffectAtPlayer(0);
					}

					hero.applyTile(tile);
					hero.physicsStep();
					// The trail is fed a point 20 px right and below the hero together with the
					// hero state.
					trail.update(hero.getX() + 20, hero.getY() + 20, Hero.state);
					updateEffects();
					updateFloatingTexts();
					checkCollisions();
				}

				if (dialogActive)
				{
					// frameCounter % (1 to 301) is 0 at random intervals; a blink holds head frame
					// 1 for one update.
					if (frameCounter % (randomInt(300) + 1) == 0 && blinkTimer == 0)
					{
						headSprite.setFrame(1);
						blinkTimer = 1;
					}

					if (blinkTimer > 0)
					{
						blinkTimer--;
					}
					else
					{
						headSprite.setFrame(0);
					}

					// arrowTipA shows only when the dialog is scrolled down; arrowTipB shows frame
					// 2 on the last page and frame 1 while more lines follow.
					if (scrollOffset == 0)
					{
						arrowTipA.setVisible(false);
					}
					else
					{
						arrowTipA.setVisible(true);
					}

					if (scrollOffset + visibleLines >= wrappedLines.length)
					{
						arrowTipB.setFrame(2);
						return;
					}
					arrowTipB.setFrame(1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Gives each star a drift of 1 to 30 frames with a random sign.
	 */
	private void initStarSpeeds()
	{
		starSpeeds = new int[starPoints.length];

		for (int i = 0; i < starSpeeds.length; i++)
		{
			starSpeeds[i] = randomRange(1, starSpeedMax);

			if (randomRange(0, 1) == 0)
			{
				starSpeeds[i] = -starSpeeds[i];
			}
		}
	}

	/**
	 * Moves each star down 1 px and sideways 1 or 2 px per frame in the direction of its drift
	 * sign, counting the drift toward 0. At magnitude 1 it flips sign with a new size: a count of
	 * 1 becomes -1 to -30. Stars below the screen return to the top at a random x.
	 */
	private void moveStars()
	{
		for (int i = 0; i < starPoints.length; i++)
		{
			if (starSpeeds[i] > 0)
			{
				starPoints[i][0] += randomRange(1, 2);
				starSpeeds[i]--;
			}
			else if (starSpeeds[i] < 0)
			{
				starPoints[i][0] -= randomRange(1, 2);
				starSpeeds[i]++;
			}

			starPoints[i][1]++;

			if (Math.abs(starSpeeds[i]) == 1)
			{
				starSpeeds[i] = randomRange(1, starSpeedMax) * starSpeeds[i] * -1;
			}

			if (starPoints[i][1] >= screenHeight)
			{
				starPoints[i][0] = randomRange(0, screenWidth);
				starPoints[i][1] = 0;
			}
		}
	}

	/**
	 * Stamps starsSprite at each fixed position shifted down by offsetY; draws nothing until the
	 * sprite is loaded.
	 */
	public final void paintStars(Graphics g, int offsetY)
	{
		for (int i = 0; i < starPositions.length; i++)
		{
			if (starsSprite != null)
			{
				starsSprite.setPosition(starPositions[i][0], starPositions[i][1] + offsetY);
				starsSprite.paint(g);
			}
		}
	}

	/**
	 * Draws the current screen, then the transition overlay; when a growing transition reaches
	 * transitionMax it starts loading fadeTarget. On the menu, paint also moves the falling stars,
	 * so their speed follows the paint rate.
	 */
	public final void paint(Graphics g)
	{
		g.setFont(font);

		switch (state)
		{
			case STATE_NONE:
				paintSky(g, screenHeight);
				drawBitmapText(g, texts[43], screenCenterX, screenCenterY, false, Graphics.HCENTER);
				drawBitmapText(g, texts[44], 1, screenHeight - smallFont.getHeight() - 1, false, Graphics.LEFT);
				drawBitmapText(g, texts[45], screenWidth - 1, screenHeight - smallFont.getHeight() - 1, false, Graphics.RIGHT);
				// Counts down per paint; after the select key sets it to 40, the sound icon
				// animates and the fade to the splash starts 20 paints later.
				introTimer--;
				if (introTimer > 0)
				{
					soundIcon.nextFrame();
				}
				if (introTimer == 20)
				{
					fadeTo(STATE_SPLASH_ON_GAME);
				}
				soundIcon.setPosition(screenCenterX - soundIcon.getWidth() / 2, screenCenterY - soundIcon.getHeight() - 5);
				soundIcon.paint(g);
				break;
			case STATE_SPLASH_ON_GAME:
				if (splashImage != null)
				{
					splashImage.draw(g, 0, 0);
				}
				// The prompt shows on 2 of every 4 frames.
				if ((frameCounter % 4) >= 2)
				{
					drawBitmapText(g, texts[81], screenWidth - 3, screenHeight - smallFont.getHeight() - 3, false, Graphics.RIGHT);
				}
				break;
			case STATE_MENU:
				paintMenuScene(g);
				moveStars();
				for (int i = 0; i < starPoints.length; i++)
				{
					drawBitmapText(g, "*", starPoints[i][0], starPoints[i][1], false, Graphics.LEFT);
				}
				break;
			case STATE_LOGIC:
				paintGameplay(g);

				if (dialogActive)
				{
					paintFooter(g);
				}

				if (menuOpen)
				{
					// Pause menu box 123 px wide with its left edge 61 px left of center, as tall
					// as the menu rows plus 4 px, with a second outline one pixel outside.
					int menuHeight = mainMenu.rowCount * font.getHeight();
					g.setColor(115, 215, 255);
					g.fillRoundRect(screenCenterX - 59 - 2, 8, 123, menuHeight + 4, 7, 7);
					g.setColor(16, 52, 231);
					g.drawRoundRect(screenCenterX - 59 - 2, 8, 123, menuHeight + 4, 7, 7);
					g.drawRoundRect(screenCenterX - 59 - 2 - 1, 7, 125, menuHeight + 4 + 2, 8, 8);
					mainMenu.paint(g, screenCenterX - 59, 10, 100, Graphics.HCENTER);
				}
				break;
			case STATE_LOADING:
			{
				// 105 bands of screenHeight / 105 + 1 px each, brightening by 1 per band from (38,
				// 19, 63); with a 208 px screen each band is 2 px and the bands cover 210 px.
				int gradientStepHeight = screenHeight / 105 + 1;
				int gradientHeight = gradientStepHeight > 0 ? gradientStepHeight : 1;

				for (int i = 0; i < 105; i++)
				{
					g.setColor(38 + i, 19 + i, 63 + i);
					g.fillRect(0, i * gradientHeight, screenWidth, gradientHeight);
				}

				if (splashImage != null && loadMode == STATE_SPLASH_ON_GAME)
				{
					splashImage.draw(g, 0, 0);
				}
				else if (menuBird != null)
				{
					menuBird.setPosition(screenCenterX - menuBird.getWidth() / 2, screenCenterY - menuBird.getHeight() / 2);
					menuBird.nextFrame();
					menuBird.paint(g);
				}
				String loadingText = texts[67] + ".";
				// (frameCounter % 360) * 30, reduced mod 360 when above 360, adds one dot per 90:
				// at frame 5 the value is 150 and the text ends in two dots, at frame 13 it is 30
				// and ends in one.
				int animationAngle = (int) frameCounter % 360 * 30;

				if (animationAngle > 360)
				{
					animationAngle %= 360;
				}

				for (int i = 0; i < animationAngle / 90; i++)
				{
					loadingText = loadingText + ".";
				}

				g.setColor(0xFFFFFF);
				g.drawString(loadingText, 5, screenHeight - 13, Graphics.LEFT | Graphics.BOTTOM);
				g.drawRect(5, screenHeight - 10, screenWidth - 10, 5);
				g.setColor(0x0000FF);
				// Bar fill is (screenWidth - 11) * loadProgress / 24, empty after startLoading and
				// full once loadResources sets 24.
				g.fillRect(6, screenHeight - 10 + 1, (screenWidth - 10 - 1) * loadProgress / 24, 4);
				break;
			}
			default:
				break;
		}
		// The overlay is painted while transitionSize is below transitionMax + 2; loading starts
		// in the paint where a growing transition has just reached transitionMax, and the next
		// paint grows it once more to 32, past the range, until resetTransition shrinks it.
		if (transitionSize < transitionMax + 2)
		{
			paintTransition(g);
		}
		if (transitionSize == transitionMax)
		{
			startLoading(fadeTarget);
		}
	}

	/**
	 * Menu animation per update: random head blinks, the cloud drifting left and wrapping to the
	 * right beside the sun, arrow bobbing, the board push that steps menuIndex with wraparound,
	 * the bird slide, text-page arrow visibility and the pop-up timer.
	 */
	private void updateMenu()
	{
		if ((frameCounter % (randomInt(300) + 1)) == 0 && blinkTimer == 0)
		{
			headSprite.setFrame(1);
			blinkTimer = 1;
		}

		if (blinkTimer > 0)
		{
			blinkTimer--;
		}
		else
		{
			headSprite.setFrame(0);
		}

		cloudSprite.move(-1, 0);

		if (cloudSprite.getX() + cloudSprite.getWidth() < 0)
		{
			cloudSprite.setPosition(screenWidth, sunSprite.getY() + sunSprite.getHeight() / 2 - 10);
		}

		cloudSprite.nextFrame();

		if (bobOffset == 5)
		{
			bobDirection = -1;
		}
		else if (bobOffset == 0)
		{
			bobDirection = 1;
		}

		bobOffset += bobDirection;

		// At the push peak the selection steps and wraps, so down from the last item gives 0 and
		// up from 0 gives the last; the board takes 5 updates out and 5 back, 10 per key press.
		if (pushFrame == 5)
		{
			pushDirection = -1;
			menuIndex += menuStep;

			if (menuIndex >= menuItems.length)
			{
				menuIndex = 0;
			}

			if (menuIndex < 0)
			{
				menuIndex = menuItems.length - 1;
			}
		}

		pushFrame += pushDirection;

		if (pushFrame == 0)
		{
			pushDirection = 0;
		}

		runOffset += runVelocity;

		// The slide stops exactly at -13 or 0 because it moves one pixel per update.
		if (runOffset == -13 || runOffset == 0)
		{
			runVelocity = 0;
		}

		// The page arrows hide at the top and at the end of the text, and the down arrow also
		// hides when the whole text fits.
		if (menuMode == 1)
		{
			if (submenuIndex == 0)
			{
				showUpArrow = false;
			}
			else
			{
				showUpArrow = true;
			}

			if (submenuIndex + submenuPageSize == wrappedLines.length)
			{
				showDownArrow = false;
			}
			else
			{
				if (wrappedLines.length > submenuPageSize)
				{
					showDownArrow = true;
				}
				else
				{
					showDownArrow = false;
				}
			}
		}

		if (messageTimer > 0)
		{
			messageTimer--;
		}
	}

	/**
	 * Draws the menu backdrop (sky, desert tiles, plank labels, sun, cloud, rocks, cactus, bird,
	 * sign board) and the framed sub-screen chosen by menuMode, then the blinking pop-up. Loads
	 * the menu sprites on first use, while desertTile is still null.
	 */
	private void paintMenuScene(Graphics g)
	{
		paintSky(g, screenHeight);

		if (desertTile == null)
		{
			loadMenuSprites();
		}

		// Rounds the tile count up so a partial tile covers the right edge: 176 px with 22 px
		// tiles needs 8, 177 px needs 9.
		int sandTiles = screenWidth % desertTile.tileWidth == 0 ? screenWidth / desertTile.tileWidth : screenWidth / desertTile.tileWidth + 1;

		for (int i = 0; i < sandTiles; i++)
		{
			desertTile.draw(g, i * desertTile.tileWidth, screenHeight - desertTile.tileHeight);
		}
		plankTile.draw(g, 70 - plankTile.tileWidth, screenHeight - 21);
		// The reset confirmation (mode 5) puts texts 44 and 45 on the planks; otherwise the left
		// plank shows texts[10] and the right one texts[11] on the board or texts[12] in
		// sub-screens.
		drawBitmapText(g, menuMode == 5 ? texts[44] : texts[10], 29, screenHeight - 21 + 5, false, Graphics.HCENTER);
		plankTile.draw(g, screenWidth - 70, screenHeight - 21);

		if (menuMode == 0)
		{
			drawBitmapText(g, texts[11], screenWidth - 35, screenHeight - 21 + 5, false, Graphics.HCENTER);
		}
		else
		{
			drawBitmapText(g, menuMode == 5 ? texts[45] : texts[12], screenWidth - 35, screenHeight - 21 + 5, false, Graphics.HCENTER);
		}

		sunSprite.setPosition(115 - sunSprite.getWidth() / 2, 23 - sunSprite.getHeight() / 2);
		paintStars(g, 0);
		sunSprite.paint(g);
		cloudSprite.paint(g);
		rockTile.draw(g, screenWidth - rockTile.tileWidth, screenHeight - desertTile.tileHeight - rockTile.tileHeight + 2);
		cactusTile.draw(g, 90, screenHeight - 21 - 102);
		bodySprite.setPosition(1 + runOffset, screenHeight - 21 - 62);
		headSprite.setPosition(21 + runOffset, bodySprite.getY() - 36);
		wingSprite.setPosition(30 + runOffset, bodySprite.getY());
		// The board hangs off the wing and slides left 20 px per push frame, with the item text
		// riding on it.
		boardSprite.setPosition(wingSprite.getX() + 31 - pushFrame * 20, wingSprite.getY() + 4);
		boardSprite.paint(g);
		drawBitmapText(g, menuItems[menuIndex], boardSprite.getX() + 13, boardSprite.getY() + (boardSprite.getHeight() >> 1) - (smallFont.getHeight() >> 1) - 2, false, Graphics.LEFT);

		// Past push frame 2 the wing is replaced by three grey arcs of growing radius around its
		// corner.
		if (pushFrame <= 2)
		{
			wingSprite.paint(g);
		}
		else
		{
			g.setColor(0xC0C0C0);
			int innerRadius = wingSprite.getWidth() / 3;
			int middleRadius = innerRadius * 2;
			int outerRadius = innerRadius * 3;
			g.drawArc(wingSprite.getX() + 4 - innerRadius, wingSprite.getY() + 4 - innerRadius, innerRadius * 2, innerRadius * 2, 270, 120);
			g.drawArc(wingSprite.getX() + 4 - middleRadius, wingSprite.getY() + 4 - middleRadius, middleRadius * 2, middleRadius * 2, 280, 110);
			g.drawArc(wingSprite.getX() + 4 - outerRadius, wingSprite.getY() + 4 - outerRadius, outerRadius * 2, outerRadius * 2, 300, 85);
		}
		bodySprite.paint(g);
		headSprite.paint(g);

		if (menuMode == 0)
		{
			// In mode 0 the arrows stay above and below the board, cancelling its slide by adding
			// pushFrame * 20, and bob toward and away from it.
			arrowUp.setPosition(boardSprite.getX() + (boardSprite.getWidth() >> 1) - (arrowUp.getWidth() >> 1) + pushFrame * 20, boardSprite.getY() - arrowUp.getHeight() - 5 + bobOffset);
			arrowDown.setPosition(boardSprite.getX() + (boardSprite.getWidth() >> 1) - (arrowUp.getWidth() >> 1) + pushFrame * 20, boardSprite.getY() + boardSprite.getHeight() + 5 - bobOffset);
			arrowUp.paint(g);
			arrowDown.paint(g);
		}
		else
		{
			arrowUp.setPosition(1, frameSprite.getY() + bobOffset);
			arrowDown.setPosition(1, frameSprite.getY() + arrowDown.getHeight() + 10 - bobOffset);

			if (showUpArrow)
			{
				arrowUp.paint(g);
			}
			if (showDownArrow)
			{
				arrowDown.paint(g);
			}
		}

		// The frame moves by -runOffset * 2 * runVelocity per paint, faster as the slide goes on:
		// with runOffset -5 it moves 10 px left when sliding out and 10 px right when sliding
		// back. It stops 17 px inside the bird's right edge and at the screen's right edge.
		if (runVelocity != 0)
		{
			frameSprite.move(-runOffset * 2 * runVelocity, 0);

			if (frameSprite.getX() < bodySprite.getX() + bodySprite.getWidth() - 17)
			{
				frameSprite.setPosition(bodySprite.getX() + bodySprite.getWidth() - 17, frameSprite.getY());
			}
		}

		if (frameSprite.getX() > screenWidth)
		{
			frameSprite.setPosition(screenWidth, frameSprite.getY());
		}

		frameSprite.paint(g);
		int x = frameSprite.getX();
		int y = frameSprite.getY();

		switch (menuMode)
		{
			case 1:
				g.setColor(0);
				// Lines of the 125 px page; the key handler uses it to stop scrolling at the end.
				submenuPageSize = 125 / font.getHeight();
				drawTextPaged(g, x + 13, y + 11, submenuIndex, 125, 0, 0, Graphics.LEFT);
				break;
			case 2:
				optionsMenu.paint(g, x + 13, y + 11, 125, Graphics.LEFT);
				break;
			case 3:
				levelMenu.paint(g, x + 13, y + 11, 125, Graphics.LEFT);
				break;
			case 4:
				playerCountMenu.paint(g, x + 13, y + 11, 125, Graphics.LEFT);
				break;
			case 5:
				g.setColor(0);
				drawTextCentered(g, x + 13, y + 11, 125);
				break;
			default:
				break;
		}

		// The pop-up blinks on 3 of every 6 frames in a framed box centered on the screen.
		if (messageTimer > 0 && frameCounter % 6 >= 3)
		{
			int width = font.stringWidth(message);
			g.setColor(115, 215, 255);
			g.fillRect(screenCenterX - width / 2 - 2,
					screenCenterY - 2, width + 4, font.getHeight() + 4);
			g.setColor(16, 52, 231);
			g.drawRect(screenCenterX - width / 2 - 2,
					screenCenterY - 2, width + 4, font.getHeight() + 4);
			g.setColor(0);
			g.drawString(message, screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Draws the gameplay dialog: a rounded panel along the bottom as tall as the head sprite plus
	 * 5 px, the head and body, the wrapped message from scrollOffset, and the scroll arrows at the
	 * right, which blink every other frame while their counters run.
	 */
	public final void paintFooter(Graphics g)
	{
		headSprite.setPosition(0, screenHeight - headSprite.getHeight());
		g.setColor(115, 215, 255);
		g.fillRoundRect(0, headSprite.getY() - 5,
				screenWidth - 1, headSprite.getHeight() + 5, 10, 10);
		g.setColor(16, 52, 231);
		g.drawRoundRect(0, headSprite.getY() - 5,
				screenWidth - 1, headSprite.getHeight() + 5, 10, 10);

		arrowTipA.setPosition(screenWidth - arrowTipA.getWidth() - 2, headSprite.getY() - 5);
		arrowTipB.setPosition(screenWidth - arrowTipB.getWidth() - 2, screenHeight - arrowTipB.getHeight());

		if (leftArrowBlink >= 0)
		{
			if (frameCounter % 2 == 0)
			{
				arrowTipA.paint(g);
			}

			leftArrowBlink--;
		}
		else
		{
			arrowTipA.paint(g);
		}

		if (rightArrowBlink >= 0)
		{
			if (frameCounter % 2 == 0)
			{
				arrowTipB.paint(g);
			}
			rightArrowBlink--;
		}
		else
		{
			arrowTipB.paint(g);
		}

		bodySprite.setPosition(headSprite.getX() - 21, headSprite.getY() + 36);
		bodySprite.paint(g);
		headSprite.paint(g);
		g.setColor(0);
		drawTextPaged(g, headSprite.getWidth() + 2, headSprite.getY() - 5 + 2, scrollOffset, headSprite.getHeight() + 5 - 2, 0, 0, Graphics.LEFT);
	}

	/**
	 * Wraps a message for the footer, leaving room for the head and the arrows, shows it from the
	 * top and pauses gameplay; the down arrow blinks for 10 frames to flag the new text.
	 * headSprite and arrowTipA must be loaded.
	 */
	public final void showMessage(String message)
	{
		rightArrowBlink = 10;
		setText(message, screenWidth - headSprite.getWidth() - arrowTipA.getWidth() - 2);
		scrollOffset = 0;
		dialogActive = true;
		gameplayActive = false;
	}

	/**
	 * Writes every unlock flag as its boolean text followed by "|" into slot 2.
	 */
	public static final void saveLevelUnlocks()
	{
		String data = "";

		for (int i = 0; i < levelUnlocked.length; i++)
		{
			data = data + levelUnlocked[i] + "|";
		}
		saveRecord(data, 2);
	}

	/**
	 * Adds to the running total, saves it in slot 4 and offers the new total to the high-score
	 * list.
	 */
	public static final void addScore(int score)
	{
		totalScore += score;
		saveRecord("" + totalScore, 4);
		updateHighScores(totalScore);
	}

	/**
	 * Replaces only the first occurrence of from, or returns the text unchanged: ("Score: 1234",
	 * "1234", "90") gives "Score: 90".
	 */
	public static final String replaceFirst(String source, String from, String to)
	{
		int start = source.indexOf(from);
		StringBuffer replaceBuffer = new StringBuffer(source);

		if (start != -1)
		{
			replaceBuffer.delete(start, start + from.length());
			replaceBuffer.insert(start, to);
		}
		return replaceBuffer.toString();
	}

	/**
	 * Merges a score into the saved totals: parses the "|" list (entries that fail to parse stay
	 * 0), appends the score, bubble-sorts descending and keeps all but the lowest.
	 * "500|300|0|0|0|" with 400 becomes "500|400|300|0|0|" and is saved in slot 3.
	 */
	public static final void updateHighScores(int score)
	{
		if (highScoreText == null)
		{
			highScoreText = "0|0|0|0|0|";
		}
		Vector rec = splitString(highScoreText, "|");
		int[] scores = new int[rec.size() + 1];
		scores[rec.size()] = score;
		for (int i = 0; i < rec.size(); i++)
		{
			try
			{
				scores[i] = Integer.parseInt((String) rec.elementAt(i));
			}
			catch (Exception e)
			{
			}
		}
		for (int i = 0; i < scores.length; i++)
		{
			for (int j = 0; j < scores.length - 1; j++)
			{
				if (scores[j] < scores[j + 1])
				{
					int help = scores[j];
					scores[j] = scores[j + 1];
					scores[j + 1] = help;
				}
			}
		}
		highScoreText = "";
		for (int i = 0; i < scores.length - 1; i++)
		{
			highScoreText = highScoreText + scores[i] + "|";
		}
		saveRecord(highScoreText, 3);
	}

	/**
	 * Routes a key to the current screen. Codes act in pairs: 15 and 50 up, 17 and 56 down, 16 and
	 * 54 left, 18 and 52 right, 19, 21 and 53 select, 20 back, where 50 to 56 are the number-key
	 * codes. In gameplay the pause menu takes keys first, then the dialog, then the hero, and 19
	 * or 20 finally open the pause menu unless a branch returned.
	 */
	public final synchronized void onKeyPressed(int keyCode)
	{
		if (state == STATE_MENU)
		{
			switch (keyCode)
			{
				case 15:
				case 50:
					// A step on the main board starts the push animation and the head's push pose;
					// updateMenu applies the step at the push peak.
					if (menuMode == 0)
					{
						pushDirection = 1;
						headSprite.setFrame(2);
						blinkTimer = 8;
						menuStep = -1;
						break;
					}
					switch (menuMode)
					{
						case 1:
							if (submenuIndex > 0)
							{
								submenuIndex--;
							}
							break;
						case 2:
							optionsMenu.up();
							break;
						case 3:
							levelMenu.up();
							break;
						case 4:
							playerCountMenu.up();
							break;
						default:
							break;
					}
					break;
				case 17:
				case 56:
					if (menuMode == 0)
					{
						pushDirection = 1;
						headSprite.setFrame(2);
						blinkTimer = 8;
						menuStep = 1;
						break;
					}
					switch (menuMode)
					{
						case 1:
							// Scrolls the text page only while lines remain below the visible
							// page.
							if (submenuIndex + submenuPageSize < wrappedLines.length)
							{
								submenuIndex++;
							}
							break;
						case 2:
							optionsMenu.down();
							break;
						case 3:
							levelMenu.down();
							break;
						case 4:
							playerCountMenu.down();
							break;
						default:
							break;
					}
					break;
				case 19:
				case 21:
				case 53:
					// The main board accepts select only while the bird is still; items are
					// matched with startsWith because the toggle items carry an on/off suffix
					// after the base text.
					if (menuMode == 0 && runVelocity == 0)
					{
						if (menuItems[menuIndex].startsWith(texts[0]))
						{
							runVelocity = -1;
							menuMode = 2;
						}
						else if (menuItems[menuIndex].startsWith(texts[1]))
						{
							runVelocity = -1;
							submenuIndex = 0;
							menuMode = 1;
							Vector rec = splitString(highScoreText, "|");
							String recScores = "";

							for (int i = 0; i < rec.size(); i++)
							{
								// Each high score becomes a numbered line such as "1: 500" on the
								// text page.
								recScores = recScores + (i + 1) + ": " + rec.elementAt(i) + "\n";
							}

							setText(recScores, 119);
						}
						else if (menuItems[menuIndex].startsWith(texts[2]))
						{
							submenuIndex = 0;
							setText(texts[13], 119);
							runVelocity = -1;
							menuMode = 1;
						}
						else if (menuItems[menuIndex].startsWith(texts[3]))
						{
							submenuIndex = 0;
							setText(texts[14], 119);
							runVelocity = -1;
							menuMode = 1;
						}
						else if (menuItems[menuIndex].startsWith(texts[4]))
						{
							musicEnabled = !musicEnabled;

							if (musicEnabled)
							{
								playMusic(0);
							}
							else
							{
								stopMusic(true);
							}
							saveRecord(String.valueOf(musicEnabled), 0);
							menuItems[menuIndex] = texts[4] + " " + (musicEnabled ? texts[8] : texts[9]);
						}
						else if (menuItems[menuIndex].startsWith(texts[5]))
						{
							vibrationEnabled = !vibrationEnabled;
							saveRecord(String.valueOf(vibrationEnabled), 1);
							menuItems[menuIndex] = texts[5] + " " + (vibrationEnabled ? texts[8] : texts[9]);

							if (vibrationEnabled)
							{
								vibrate(500);
							}
						}
						break;
					}
					// Options 0, 1 and 2 open the level list, the reset confirmation with the
					// arrows hidden, and the player count.
					switch (menuMode)
					{
						case 1:
							if (runVelocity == 0)
							{
								runVelocity = 1;
								menuMode = 0;
							}
							break;
						case 2:
							if (optionsMenu.selected == 0)
							{
								menuMode = 3;
							}

							if (optionsMenu.selected == 1)
							{
								arrowUp.setVisible(false);
								arrowDown.setVisible(false);
								setText(texts[66], 119);
								menuMode = 5;
							}

							if (optionsMenu.selected == 2)
							{
								menuMode = 4;
							}
							break;
						case 3:
							// A locked level shows a pop-up with its number for 20 frames instead
							// of loading. roundCount is set after startLoading, but this
							// synchronized method holds the lock the loader thread waits for, so
							// the load sees it.
							if (levelUnlocked[levelMenu.selected])
							{
								levelIndex = levelMenu.selected;
								level = levelOrder[levelIndex];
								startLoading(STATE_LOGIC);
								roundCount = 1;
								break;
							}
							message = replaceFirst(texts[7], "1234", String.valueOf(levelMenu.selected + 1));
							messageTimer = 20;
							break;
						case 4:
							// Gives 2 to 4 rounds. The level is drawn from 0 to 10, redrawn while
							// it is 2 or 10, and 0 becomes 1, so rounds are played on levels 1 and
							// 3 to 9.
							roundCount = playerCountMenu.selected + 2;
							roundScores = new int[roundCount];
							roundIndex = 0;
							bestScore = 0;
							level = randomInt(10);

							while (level == 2 || level == 10)
							{
								level = randomInt(10);
							}

							level = level == 0 ? 1 : level;
							startLoading(STATE_LOGIC);
							break;
						case 5:
							arrowUp.setVisible(true);
							arrowDown.setVisible(true);

							// Reset keeps levels 0 and 1 open, locks the rest, clears slot 5 to
							// "false" and zeroes the total score, then shows the level list.
							for (int i = 2; i < levelUnlocked.length; i++)
							{
								levelUnlocked[i] = false;
							}

							saveLevelUnlocks();
							saveRecord("false", 5);
							totalScore = 0;
							saveRecord("" + totalScore, 4);
							menuMode = 3;
							break;
						default:
							break;
					}
					break;
				case 20:
					if (menuMode == 0)
					{
						GameCanvas.quit = true;
						break;
					}
					// Back from the text page or options slides the bird back to the board once it
					// is still; back from the level list, player count or reset confirmation
					// returns to options.
					if (menuMode != 2 && menuMode != 1 && menuMode != 6 || runVelocity != 0)
					{
						switch (menuMode)
						{
							case 3:
								menuMode = 2;
								break;
							case 4:
								menuMode = 2;
								break;
							case 5:
								arrowUp.setVisible(true);
								arrowDown.setVisible(true);
								menuMode = 2;
								break;
							default:
								break;
						}
						break;
					}
					runVelocity = 1;
					menuMode = 0;
					break;
				default:
					break;
			}
			return;
		}
		if (state == STATE_NONE)
		{
			switch (keyCode)
			{
				case 19:
				case 21:
				case 53:
					// The first select on the sound prompt starts menu music and the icon
					// animation, and paint fades on via introTimer; back turns music off and fades
					// at once.
					if (!musicStarted)
					{
						playMusic(0);
						musicStarted = true;
						musicEnabled = true;
						introTimer = 40;
						int[] animationFrames =
						{
							0, 1
						};
						soundIcon.setFrameSequence(animationFrames);
					}
					break;
				case 20:
					musicEnabled = false;
					fadeTo(STATE_SPLASH_ON_GAME);
					break;
				default:
					break;
			}
			return;
		}
		if (state == STATE_SPLASH_ON_GAME)
		{
			// Any key on the splash fades to the menu.
			fadeTo(STATE_MENU);
			return;
		}
		if (state == STATE_LOGIC)
		{
			if (menuOpen)
			{
				switch (keyCode)
				{
					case 15:
					case 50:
						mainMenu.up();
						break;
					case 17:
					case 56:
						mainMenu.down();
						break;
					case 19:
					case 20:
					case 21:
					case 53:
					{
						// Pause menu items are matched by prefix, since the toggles carry a
						// suffix.
						String item = mainMenu.items[mainMenu.selected];

						if (item.startsWith(texts[68]))
						{
							menuOpen = false;
							gameplayActive = true;
							return;
						}
						if (item.startsWith(texts[69]))
						{
							// Restart goes through advanceLevel, so a level whose pendingReward is
							// already set is banked instead of replayed.
							advanceLevel();
							menuOpen = false;
							gameplayActive = true;
							return;
						}
						if (item.startsWith(texts[4]))
						{
							musicEnabled = !musicEnabled;
							mainMenu.items[mainMenu.selected] = texts[4] + " " + (musicEnabled ? texts[8] : texts[9]);
							mainMenu.refresh();
							if (musicEnabled)
							{
								playMusic(-1);
							}
							else
							{
								stopMusic(true);
							}
							saveRecord(String.valueOf(musicEnabled), 0);
							return;
						}
						if (item.startsWith(texts[5]))
						{
							vibrationEnabled = !vibrationEnabled;
							mainMenu.items[mainMenu.selected] = texts[5] + " " + (vibrationEnabled ? texts[8] : texts[9]);
							mainMenu.refresh();
							saveRecord(String.valueOf(vibrationEnabled), 1);
							return;
						}
						if (item.startsWith(texts[70]))
						{
							// Quitting from level 11 marks slot 5 "true", as finishing it does, so
							// advanceLevel's jump to level 11 does not repeat.
							if (level == 11)
							{
								saveRecord("true", 5);
							}
							menuOpen = false;
							startLoading(STATE_MENU);
						}
						return;
					}
					default:
						break;
				}
			}
			else if (dialogActive)
			{
				switch (keyCode)
				{
					case 15:
					case 50:
						// Scrolling back also blinks both arrows for 10 frames.
						if (scrollOffset > 0)
						{
							scrollOffset--;
							leftArrowBlink = 10;
							rightArrowBlink = 10;
						}
						break;
					case 17:
					case 21:
					case 53:
					case 56:
						if (scrollOffset + visibleLines < wrappedLines.length)
						{
							scrollOffset++;
							leftArrowBlink = 10;
							rightArrowBlink = 10;
							break;
						}
						dialogActive = false;
						gameplayActive = true;

						// In a multi-round game, closing the dialog after the summary (roundIndex
						// past roundCount) returns to the menu.
						if (roundCount != 1 && roundIndex >= roundCount + 1)
						{
							startLoading(STATE_MENU);
						}
						break;
					default:
						break;
				}
			}
			else if (dialogDelay == 0)
			{
				// Hero controls work only with the dialog closed and dialogDelay at 0.
				switch (keyCode)
				{
					case 16:
					case 54:
						hero.setLeft(true);
						break;
					case 18:
					case 52:
						hero.setRight(true);
						break;
					case 21:
					case 53:
						switch (Hero.state)
						{
							case 0:
								// Launching from state 0 left of x 385 switches to state 3 and
								// seeds the trail 10 px from the hero.
								if (hero.getX() < 385)
								{
									trail.clear();
									hero.setState(3);
									trail.start();
									trail.addPoint(hero.getX() + 10, hero.getY() + 10);
								}
								break;
							case 1:
								// The tutorial blocks the jump until its hints reach step 8; a
								// dead hero retries through advanceLevel.
								if (level == 0 && levelStep < 8)
								{
									break;
								}

								if (hero.dead)
								{
									advanceLevel();
									break;
								}
								hero.jump();
								break;
							case 4:
								trail.reset();
								hero.reset();
								hero.recoilTimer = 100;
								// Bounds are the tunnel height and that plus 7 top-layer rows:
								// 1760 and 1914 with 22 px cells.
								hero.setBounds(midLayer.getHeight(), midLayer.getHeight() + 7 * topLayer.getCellHeight());
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			}
			// Keys 19 and 20 open the pause menu whenever no branch above returned first.
			switch (keyCode)
			{
				case 19:
				case 20:
					menuOpen = true;
					gameplayActive = false;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Releases the steering flags set by onKeyPressed for the left and right codes; other screens
	 * ignore releases.
	 */
	public final void onKeyReleased(int keyCode)
	{
		if (state == STATE_LOGIC)
		{
			switch (keyCode)
			{
				case 16:
				case 54:
					hero.setLeft(false);
					break;
				case 18:
				case 52:
					hero.setRight(false);
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the menu's tiles and sprites: loadTile runs on each menu image, then the sprites are
	 * created with their frame sizes, the frame is parked off the right edge 170 px above the
	 * bottom and the bird gets a 0-1-2-1 flap. Main.err is overwritten at each stage, so after a
	 * failure it holds the last stage reached.
	 */
	private void loadMenuSprites()
	{
		SpriteLoader.loadTile(resourcePath("skaly"));
		SpriteLoader.loadTile(resourcePath("sep_glowa"));
		SpriteLoader.loadTile(resourcePath("kaktus"));
		SpriteLoader.loadTile(resourcePath("font"));
		SpriteLoader.loadTile(resourcePath("sep_glowa"));
		SpriteLoader.loadTile(resourcePath("deska"));
		SpriteLoader.loadTile(resourcePath("pustynia"));
		SpriteLoader.loadTile(resourcePath("chmura"));
		SpriteLoader.loadTile(resourcePath("slonce"));
		SpriteLoader.loadTile(resourcePath("sep_skrzydlo"));
		SpriteLoader.loadTile(resourcePath("strzalki"));
		Main.err = "1 menu zalad ";

		menuBird = new Sprite(SpriteLoader.loadImage(resourcePath("sepik")), 59, 47);
		Main.err = "1a menu zalad ";
		int[] frames =
		{
			0, 1, 2, 1
		};
		Main.err = "1b menu zalad ";
		menuBird.setFrameSequence(frames);
		Main.err = "1c menu zalad ";
		Main.err = "2 menu zalad ";
		desertTile = SpriteLoader.loadTile(resourcePath("pustynia"));
		rockTile = SpriteLoader.loadTile(resourcePath("skaly"));
		Main.err = "3 menu zalad ";
		frameSprite = new Sprite(SpriteLoader.loadImage(resourcePath("ramka")));
		Main.err = "3a menu zalad ";
		plankTile = SpriteLoader.loadTile(resourcePath("deska"));
		Main.err = "3b menu zalad ";
		boardSprite = new Sprite(SpriteLoader.loadImage(resourcePath("deska")));
		Main.err = "3c menu zalad ";
		bodySprite = new Sprite(SpriteLoader.loadImage(resourcePath("sep_tulow")));
		Main.err = "4 menu zalad ";
		headSprite = new Sprite(SpriteLoader.loadImage(resourcePath("sep_glowa")), 44, 53);
		frameSprite.setPosition(screenWidth, screenHeight - 170);
		Main.err = "5 menu zalad ";
		wingSprite = new Sprite(SpriteLoader.loadImage(resourcePath("sep_skrzydlo")));
		cactusTile = SpriteLoader.loadTile(resourcePath("kaktus"));
		Main.err = "100 menu zalad ";
		cloudSprite = new Sprite(SpriteLoader.loadImage(resourcePath("chmura")), 58, 12);
		cloudSprite.setPosition(6, 4);
		starsSprite = new Sprite(SpriteLoader.loadImage(resourcePath("stars")));
		sunSprite = new Sprite(SpriteLoader.loadImage(resourcePath("slonce")));
		sunSprite.defineReferencePixel(sunSprite.getWidth() / 2, sunSprite.getHeight() / 2);
		arrowDown = new Sprite(SpriteLoader.loadImage(resourcePath("strzalki")), 22, 18);
		arrowDown.setFrame(1);
		arrowUp = new Sprite(SpriteLoader.loadImage(resourcePath("strzalki")), 22, 18);
		smallFont = new Sprite(SpriteLoader.loadImage(resourcePath("font")), 7, 10);
	}

	/**
	 * Runs on the loader thread: drops the previous screen's references, clears the SpriteLoader
	 * cache for some transitions, builds what loadMode needs and finally sets state to loadMode.
	 * Main.loadStatus records the stage reached; if anything throws, Main.err gets the exception
	 * and the last cached path, and state stays STATE_LOADING.
	 */
	private void loadResources()
	{
		Main.loadStatus = 0;
		try
		{
			switch (previousState)
			{
				case STATE_MENU:
					desertTile = null;
					rockTile = null;
					frameSprite = null;
					plankTile = null;
					boardSprite = null;
					bodySprite = null;
					headSprite = null;
					wingSprite = null;
					cloudSprite = null;
					sunSprite = null;
					cactusTile = null;
					arrowUp = null;
					arrowDown = null;
					smallFont = null;
					bigFont = null;
					arrowTipA = null;
					arrowTipB = null;
					optionsMenu = null;
					levelMenu = null;
					playerCountMenu = null;
					stopMusic(true);
					break;
				case STATE_LOGIC:
					smallFont = null;
					bigFont = null;
					desertTile = null;
					rockTile = null;
					playerSprite = null;
					tutorialArrow = null;
					aimSprite = null;
					donkeySprite = null;
					dustLarge = null;
					dustSmall = null;
					vultureSprite = null;
					nestSprite = null;
					eggSprite = null;
					tequilaSprite = null;
					skullSprite = null;
					cactusSprite = null;
					stickSprite = null;
					banditoSprite = null;
					bodySprite = null;
					headSprite = null;
					arrowTipA = null;
					mainMenu = null;
					topMap = null;
					bottomMap = null;
					tunnelMap = null;
					goodiesMap = null;
					topLayer = null;
					midLayer = null;
					bottomLayer = null;
					stopMusic(true);
					break;
				default:
					break;
			}
			Main.loadStatus = 1;
			// The cache is emptied when entering gameplay from a screen other than gameplay, and
			// when leaving gameplay for the menu or another level; the sound prompt, splash and
			// menu-to-menu loads keep it.
			if (loadMode != STATE_NONE && loadMode != STATE_SPLASH_ON_GAME && previousState != STATE_LOGIC && loadMode != STATE_MENU)
			{
				SpriteLoader.unloadAll();
			}
			Main.loadStatus = 2;
			if (previousState == STATE_LOGIC && loadMode == STATE_MENU || previousState == STATE_LOGIC && loadMode == STATE_LOGIC)
			{
				SpriteLoader.unloadAll();
			}
			Main.loadStatus = 3;
			// The splash load preloads the sound icon image; the menu load drops the splash image
			// and preloads it again.
			if (loadMode == STATE_SPLASH_ON_GAME)
			{
				SpriteLoader.preload(resourcePath("sounds"));
				soundIcon = null;
			}
			if (loadMode == STATE_MENU)
			{
				splashImage = null;
				SpriteLoader.preload(resourcePath("splash"));
			}

			System.gc();
			System.out.println("przed zaladowaniem: " + Runtime.getRuntime().freeMemory());
			switch (loadMode)
			{
				case STATE_NONE:
					setSkyColors(18);
					soundIcon = new Sprite(SpriteLoader.loadImage(resourcePath("sounds")), 30, 33);
					soundIcon.setFrame(2);
					smallFont = new Sprite(SpriteLoader.loadImage(resourcePath("font")), 7, 10);
					break;
				case STATE_SPLASH_ON_GAME:
					loadMenuSprites();
					break;
				case STATE_MENU:
				{
					setSkyColors(17);
					menuMode = 0;
					runOffset = 0;
					runVelocity = 0;

					// Back from gameplay the menu reopens on the level list after a campaign level
					// or on options after a multi-round game, with the bird slid out, and the menu
					// sprites are rebuilt.
					if (previousState == STATE_LOGIC)
					{
						if (roundCount == 1)
						{
							runVelocity = -1;
							menuMode = 3;
						}
						else
						{
							runVelocity = -1;
							menuMode = 2;
						}
						loadMenuSprites();
					}

					// textRange is inclusive, so the extended menu has six items, the last two
					// replaced by the toggle labels.
					if (extendedMenu)
					{
						menuItems = textRange(0, 5);
						menuItems[4] = texts[4] + " " + (musicEnabled ? texts[8] : texts[9]);
						menuItems[5] = texts[5] + " " + (vibrationEnabled ? texts[8] : texts[9]);
					}
					else
					{
						menuItems = textRange(0, 4);
						menuItems[4] = texts[4] + " " + (musicEnabled ? texts[8] : texts[9]);
					}
					optionsMenu = new Menu(this, textRange(36, 38), false, false);
					levelMenu = new Menu(this, textRange(16, 26), true, true);
					String[] countTexts =
					{
						"2 " + texts[15], "3 " + texts[15], "4 " + texts[15]
					};
					playerCountMenu = new Menu(this, countTexts, false, false);
					playMusic(0);
					break;
				}
				case STATE_LOGIC:
				{
					Main.loadStatus = 4;
					// Map files for the level; the tunnel and goodies numbers come from
					// tunnelGoodiesTable.
					topMap = readResource("top.dat");
					bottomMap = readResource("bottom.dat");
					tunnelMap = readResource("tunnel" + tunnelGoodiesTable[level][0] + ".dat");
					goodiesMap = readResource("goodies" + tunnelGoodiesTable[level][1] + ".dat");
					Main.loadStatus = 44;
					SpriteLoader.loadImage(resourcePath("amigo"));
					Main.loadStatus = 45;
					SpriteLoader.loadImage(resourcePath("skaly"));
					Main.loadStatus = 46;
					SpriteLoader.loadImage(resourcePath("osiolek"));
					Main.loadStatus = 47;
					SpriteLoader.loadImage(resourcePath("sepik"));
					Main.loadStatus = 48;
					SpriteLoader.loadImage(resourcePath("tiles"));
					Main.loadStatus = 49;
					SpriteLoader.loadImage(resourcePath("sep_glowa"));
					Main.loadStatus = 50;
					SpriteLoader.loadImage(resourcePath("kurz2"));
					Main.loadStatus = 51;
					SpriteLoader.loadImage(resourcePath("slonce"));
					SpriteLoader.loadImage(resourcePath("font"));
					SpriteLoader.loadImage(resourcePath("laska"));
					SpriteLoader.loadImage(resourcePath("sep_tulow"));
					SpriteLoader.loadImage(resourcePath("pustynia"));
					SpriteLoader.loadImage(resourcePath("font_punkty"));
					SpriteLoader.loadImage(resourcePath("kurz1"));
					SpriteLoader.loadImage(resourcePath("bandito"));
					SpriteLoader.loadImage(resourcePath("kaktus_game"));
					SpriteLoader.loadImage(resourcePath("strzalki_plansza"));
					SpriteLoader.loadImage(resourcePath("wskaznik"));
					SpriteLoader.loadImage(resourcePath("czaszka"));
					SpriteLoader.loadImage(resourcePath("arrows_tip"));
					SpriteLoader.loadImage(resourcePath("jajo"));
					SpriteLoader.loadImage(resourcePath("gniazdo"));
					SpriteLoader.loadImage(resourcePath("tequila"));
					SpriteLoader.loadImage(resourcePath("stars"));
					Main.loadStatus = 5;
					Main.loadStatus = 51;
					smallFont = new Sprite(SpriteLoader.loadImage(resourcePath("font")), 7, 10);
					Main.loadStatus = 52;
					bigFont = new Sprite(SpriteLoader.loadImage(resourcePath("font_punkty")), 16, 17);
					menuOpen = false;
					gameplayActive = true;
					Main.loadStatus = 53;
					desertTile = SpriteLoader.loadTile(resourcePath("pustynia"));
					rockTile = SpriteLoader.loadTile(resourcePath("skaly"));
					sunSprite = new Sprite(SpriteLoader.loadImage(resourcePath("slonce")));
					starsSprite = new Sprite(SpriteLoader.loadImage(resourcePath("stars")));
					playerSprite = new Sprite(SpriteLoader.loadImage(resourcePath("amigo")), 42, 46);
					playerSprite.defineReferencePixel(playerSprite.getWidth() / 2, playerSprite.getHeight() / 2);
					// A 1 by 1 collision rectangle at 15, 15, so collidesWith against the bottom
					// layer tests a single point of the player sprite.
					playerSprite.defineCollisionRectangle(15, 15, 1, 1);
					tutorialArrow = new Sprite(SpriteLoader.loadImage(resourcePath("strzalki_plansza")), 23, 21);
					aimSprite = new Sprite(SpriteLoader.loadImage(resourcePath("wskaznik")), 34, 34);
					donkeySprite = new Sprite(SpriteLoader.loadImage(resourcePath("osiolek")), 60, 60);
					dustLarge = new Sprite(SpriteLoader.loadImage(resourcePath("kurz2")), 50, 42);
					dustSmall = new Sprite(SpriteLoader.loadImage(resourcePath("kurz1")), 42, 42);
					vultureSprite = new Sprite(SpriteLoader.loadImage(resourcePath("sepik")), 59, 47);
					nestSprite = new Sprite(SpriteLoader.loadImage(resourcePath("gniazdo")), 32, 13);
					eggSprite = new Sprite(SpriteLoader.loadImage(resourcePath("jajo")), 15, 18);
					tequilaSprite = new Sprite(SpriteLoader.loadImage(resourcePath("tequila")), 10, 21);
					skullSprite = new Sprite(SpriteLoader.loadImage(resourcePath("czaszka")), 34, 31);
					cactusSprite = new Sprite(SpriteLoader.loadImage(resourcePath("kaktus_game")), 36, 41);
					stickSprite = new Sprite(SpriteLoader.loadImage(resourcePath("laska")), 42, 46);
					banditoSprite = new Sprite(SpriteLoader.loadImage(resourcePath("bandito")), 42, 46);
					Main.loadStatus = 6;
					vultureSprite.defineReferencePixel(vultureSprite.getWidth() / 2, vultureSprite.getHeight() / 2);
					bodySprite = new Sprite(SpriteLoader.loadImage(resourcePath("sep_tulow")));
					headSprite = new Sprite(SpriteLoader.loadImage(resourcePath("sep_glowa")), 44, 53);
					Main.loadStatus = 7;
					arrowTipA = new Sprite(SpriteLoader.loadImage(resourcePath("arrows_tip")), 11, 11);
					arrowTipB = new Sprite(SpriteLoader.loadImage(resourcePath("arrows_tip")), 11, 11);
					arrowTipB.setFrame(1);
					Main.loadStatus = 8;
					// These two calls allocate the effect and pop-up pools before the first paint;
					// restartLevel clears them right after.
					spawnEffectAtPlayer(0);
					showFloatingScore(0);
					Main.loadStatus = 9;
					// restartLevel builds the map and resets hero and trail, so it needs the
					// sprites created above.
					restartLevel();
					Main.loadStatus = 10;
					setSkyColors(new int[]
					{
						17, 18, 19, 20, 21, 19, 17, 20, 21, 17, 19, 18
					}[level]);
					countdown = 10;
					Main.loadStatus = 11;
					if (extendedMenu)
					{
						String[] logicOptions =
						{
							texts[68], texts[69], texts[4] + " " + (musicEnabled ? texts[8] : texts[9]), texts[5] + " " + (vibrationEnabled ? texts[8] : texts[9]), texts[70]
						};
						mainMenu = new Menu(this, logicOptions, false, false);
					}
					else
					{
						String[] logicOptions =
						{
							texts[68], texts[69], texts[4] + " " + (musicEnabled ? texts[8] : texts[9]), texts[70]
						};
						mainMenu = new Menu(this, logicOptions, false, false);
					}
					Main.loadStatus = 12;
					break;
				}
				default:
					break;
			}
			Main.loadStatus = 13;
			loadProgress = 24;
			// The splash skips resetTransition, so it appears without the shrinking reveal and the
			// next fadeTo grows a fresh transition from 0.
			if (loadMode != STATE_SPLASH_ON_GAME)
			{
				resetTransition();
			}
			Main.loadStatus = 14;
			state = loadMode;
			Main.loadStatus = 15;
		}
		catch (Exception exc)
		{
			Main.err = "lo:" + exc + ", loadProg:" + loadProgress + ", lasLoad:" + ((SpriteLoader) SpriteLoader.cache.lastElement()).path
					+ ", debugStat:" + Main.loadStatus;
		}
	}

	/**
	 * Records the target and starts the growing transition; paint calls startLoading(target) once
	 * it is fully grown. A transition still in range is not restarted.
	 */
	public final void fadeTo(int target)
	{
		fadeTarget = target;
		startTransition();
	}

	/**
	 * Switches to the loading screen at once and loads nextState on a new thread; previousState
	 * tells loadResources what to release.
	 */
	public final void startLoading(int nextState)
	{
		loadProgress = 0;
		previousState = state;
		state = STATE_LOADING;
		loadMode = nextState;
		new Thread(this).start();
	}

	public final void run()
	{
		// The load drops sprites and layers, so it waits for the frame or key that started it to end.
		synchronized (this)
		{
		}
		loadResources();
	}

	/**
	 * Draws a grid of rounded squares, one per 30 px cell, centered on its cell and sized
	 * transitionSize; each paint in range first steps the size by 2. A 176 px width gives 176 / 30
	 * + 1 = 6 columns. Out of range while growing, it fills the whole screen.
	 */
	private void paintTransition(Graphics g)
	{
		g.setColor(180, 180, 255);

		if (transitionSize >= 0 && transitionSize <= transitionMax)
		{
			if (transitionShrinking)
			{
				transitionSize -= 2;
			}
			else
			{
				transitionSize += 2;
			}
			int maxTilesX = screenWidth / transitionMax + 1;
			int maxTilesY = screenHeight / transitionMax + 1;
			for (int x = 0; x < maxTilesX; x++)
			{
				for (int y = 0; y < maxTilesY; y++)
				{
					g.fillRoundRect(transitionMax / 2 + x * transitionMax - transitionSize / 2,
							transitionMax / 2 + y * transitionMax - transitionSize / 2, transitionSize, transitionSize, 12, 12);
				}
			}
			return;
		}

		if (!transitionShrinking)
		{
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Starts the shrinking reveal from full size unless a transition is still running.
	 */
	private void resetTransition()
	{
		if (transitionSize < 0 || transitionSize > transitionMax)
		{
			transitionSize = transitionMax;
			transitionShrinking = true;
		}
	}

	/**
	 * Starts the growing cover from 0 unless a transition is still running.
	 */
	private void startTransition()
	{
		if (transitionSize < 0 || transitionSize > transitionMax)
		{
			transitionSize = 0;
			transitionShrinking = false;
		}
	}

	/**
	 * Breaks text into lines narrower than lineWidth in the current font. Each pass skips leading
	 * spaces, then extends the candidate to the next space or newline while it still fits,
	 * stopping at a newline or the end; a first word too wide is cut by characters. If "Hello
	 * world" fits but "Hello world again" does not, the line is "Hello world" and the next pass
	 * starts at the space before "again".
	 */
	public final String[] wrapText(String text, int lineWidth)
	{
		wrapWidth = lineWidth;
		String line = text;
		int wordStartPos = 0;
		Vector lines = new Vector();

		while (wordStartPos != -1)
		{
			while (wordStartPos < line.length() && line.charAt(wordStartPos) == ' ')
			{
				wordStartPos++;
				if (wordStartPos >= line.length())
				{
					break;
				}
			}
			int wordEndPos = -1;
			String bestLine = null;

			// extend the line word by word until it no longer fits
			for (int i = wordStartPos; i >= wordStartPos; i++)
			{
				boolean isNewLine;
				int newLineIndex = line.indexOf('\n', i);
				int spaceIndex = line.indexOf(' ', i);

				// Whichever of newline and space comes first ends the candidate; i jumps there and
				// the loop's i++ steps past it for the next try.
				if (newLineIndex != -1 && (spaceIndex == -1 || newLineIndex < spaceIndex))
				{
					i = newLineIndex;
					isNewLine = true;
				}
				else
				{
					i = spaceIndex;
					isNewLine = false;
				}
				String keepLine;

				if (i == -1)
				{
					keepLine = line.substring(wordStartPos);
				}
				else
				{
					keepLine = line.substring(wordStartPos, i);
				}

				if (font.stringWidth(keepLine) >= lineWidth)
				{
					break;
				}
				bestLine = keepLine;
				wordEndPos = i;
				// After a newline the next line starts past it; after a space the leading-space
				// skip handles the gap.
				if (isNewLine)
				{
					wordEndPos++;
				}

				// Reaching the end of the text leaves wordEndPos at -1, which ends the outer loop.
				if (i == -1 || isNewLine)
				{
					break;
				}
			}

			if (bestLine == null)
			{
				// a single word is too long: cut it by characters
				int fit = 0;
				int charEndPos;

				for (charEndPos = wordStartPos; charEndPos < line.length(); charEndPos++)
				{
					int charWidth = font.charWidth(line.charAt(charEndPos));
					if (fit + charWidth >= lineWidth)
					{
						break;
					}
					fit += charWidth;
				}
				lines.addElement(line.substring(wordStartPos, charEndPos));
				wordStartPos = charEndPos;
				continue;
			}
			lines.addElement(bestLine);
			wordStartPos = wordEndPos;
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Wraps text to width and makes it the page that every text drawer and scroll check uses.
	 */
	private void setText(String text, int width)
	{
		wrappedLines = wrapText(text, width);
	}

	/**
	 * Draws up to visibleLines wrapped lines from firstLine, clamped into the array, one font
	 * height apart. For RIGHT and HCENTER the anchor moves by the full or half wrap width so lines
	 * align inside the block. Draws nothing before any text is set.
	 */
	public final void drawText(Graphics g, int x, int y, int firstLine, int visibleLines, int plusX, int plusY, int flags)
	{
		g.setFont(font);
		int realX = x + plusX;
		int realY = y + plusY;

		if (wrappedLines != null)
		{
			if (flags == Graphics.RIGHT)
			{
				realX += wrapWidth;
			}
			else if (flags == Graphics.HCENTER)
			{
				realX += wrapWidth / 2;
			}
			if (firstLine > wrappedLines.length - 1)
			{
				firstLine = wrappedLines.length - 1;
			}

			if (firstLine < 0)
			{
				firstLine = 0;
			}

			for (int i = firstLine; i < Math.min(wrappedLines.length, firstLine + visibleLines); i++)
			{
				g.drawString(wrappedLines[i], realX, realY + (i - firstLine) * font.getHeight(), Graphics.TOP | flags);
			}
		}
	}

	/**
	 * Turns a block height into a line count, stores it in visibleLines for the scroll checks and
	 * draws that page: 125 px with a 13 px font gives 9 lines.
	 */
	public final void drawTextPaged(Graphics g, int x, int y, int firstBlockLine, int blockHeight, int plusX, int plusY, int flags)
	{
		int visibleLines = blockHeight / font.getHeight();
		this.visibleLines = visibleLines;
		drawText(g, x, y, firstBlockLine, visibleLines, plusX, plusY, flags);
	}

	/**
	 * Centers all lines vertically by starting centerStart lines down: with 9 lines fitting and 3
	 * lines of text that is 4 - 1 = 3; the same number is stored in visibleLines.
	 */
	public final void drawTextCentered(Graphics g, int x, int y, int areaHeight)
	{
		if (wrappedLines != null)
		{
			int h = font.getHeight();
			int centerStart = areaHeight / h / 2 - wrappedLines.length / 2;
			visibleLines = centerStart;
			drawText(g, x, y + centerStart * h, 0, wrappedLines.length, 0, 0, Graphics.HCENTER);
		}
	}

	/**
	 * Gives the bitmap font frame for the accented letters the sheet holds, or -1 for any other
	 * character, which drawBitmapText then maps by code.
	 */
	public final int mapChar(int c)
	{
		switch (c)
		{
			case '\u00e1':
				return 2;
			case '\u00e9':
				return 3;
			case '\u00ed':
				return 4;
			case '\u00f3':
				return 59;
			case '\u00fa':
				return 61;
			case '\u00fd':
				return 5;
			case '\u010d':
				return 6;
			case '\u010f':
				return 62;
			case '\u011b':
				return 8;
			case '\u0148':
				return 60;
			case '\u0159':
				return 29;
			case '\u0161':
				return 9;
			case '\u0165':
				return 63;
			case '\u016f':
				return 30;
			case '\u017e':
				return 28;
			default:
				return -1;
		}
	}

	/**
	 * Draws text with a sprite font, one glyph width plus 1 px per character. The small font
	 * upper-cases a to z and uses frame code - 32 ('A' is frame 33) or mapChar's frame; the big
	 * font shows only digits, as frames 0 to 9. Characters with no frame are skipped but still
	 * counted in the width used for RIGHT and HCENTER. Draws nothing while the needed font is not
	 * loaded.
	 */
	public final void drawBitmapText(Graphics g, String s, int x, int y, boolean bigFontText, int hAlign)
	{
		if (smallFont == null && !bigFontText)
		{
			return;
		}
		if (bigFont == null && bigFontText)
		{
			return;
		}
		Sprite spr = bigFontText ? bigFont : smallFont;
		// "MENU" in the 7 px small font is 4 * 7 + 3 = 31 px.
		int textWidth = s.length() * spr.getWidth() + s.length() - 1;

		int startX = x;

		if (hAlign == Graphics.RIGHT)
		{
			startX -= textWidth;
		}

		if (hAlign == Graphics.HCENTER)
		{
			startX -= textWidth / 2;
		}
		for (int i = 0; i < s.length(); i++)
		{
			int c = s.charAt(i);

			if (bigFontText)
			{
				c -= 48;
				if (c < 0 || c > 9)
				{
					continue;
				}
			}
			else
			{
				if (c >= 97 && c <= 122)
				{
					c -= 32;
				}
				int frame = mapChar(c);

				if (frame == -1)
				{
					c -= 32;
				}
				else
				{
					c = frame;
				}

				if (c < 0 || c > 63)
				{
					continue;
				}
			}
			spr.setPosition(startX, y);
			spr.setFrame(c);
			spr.paint(g);
			startX += spr.getWidth() + 1;
		}
	}

	/**
	 * Copies texts[start] through texts[end] inclusive, so textRange(0, 5) has six entries.
	 */
	public static final String[] textRange(int start, int end)
	{
		String result[] = new String[end - start + 1];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = texts[i + start];
		}
		return result;
	}

	/**
	 * Splits on a one-character separator, since last skips one character past each match. A
	 * trailing separator adds no empty piece and a source without the separator gives an empty
	 * Vector: "0|0|" gives "0", "0" and "a|b" gives "a", "b".
	 */
	public static final Vector splitString(String source, String splitBy)
	{
		Vector pieces = new Vector();
		int last = 0;
		int index = source.indexOf(splitBy);
		while (index >= 0 && last < source.length())
		{
			pieces.addElement(source.substring(last, index));
			last = index + 1;
			if ((index = source.indexOf(splitBy, last)) == -1)
			{
				index = source.length();
			}
		}
		return pieces;
	}

	/**
	 * Stores data in slot recordID of the "data" store, whose record ids start at 1, hence
	 * recordID + 1. When the store has fewer records the data is appended under the next free id,
	 * so slots must first be written in order. Store errors are swallowed.
	 */
	public static final void saveRecord(String data, int recordID)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("data", true);
			int records = rs.getNumRecords();
			byte[] recData = data.getBytes();
			if (recordID + 1 > records)
			{
				rs.addRecord(recData, 0, recData.length);
			}
			else
			{
				rs.setRecord(recordID + 1, recData, 0, recData.length);
			}
			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
	}

	/**
	 * Reads slot recordID as text, or null when the store has no such record or the read fails.
	 */
	public static final String loadRecord(int recordID)
	{
		String s = null;
		System.out.println("rms read index: " + recordID);
		try
		{
			RecordStore rs = RecordStore.openRecordStore("data", true);
			if (recordID + 1 <= rs.getNumRecords())
			{
				byte[] data = rs.getRecord(recordID + 1);
				if (data != null)
				{
					s = new String(data);
				}
			}
			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
		return s;
	}

	/**
	 * True while slot 0, the music setting, has never been saved.
	 */
	public static final boolean isFirstRun()
	{
		if (loadRecord(0) == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 to limit inclusive: randomInt(1) is 0 or 1.
	 */
	public static final int randomInt(int limit)
	{
		return Math.abs(random.nextInt() % (limit + 1));
	}

	/**
	 * Returns start to end inclusive: randomRange(1, 30) spans 1 to 30.
	 */
	public static final int randomRange(int start, int end)
	{
		return randomInt(end - start) + start;
	}

	/**
	 * Reads a whole file under resourceRoot from the jar byte by byte. The leading "/" makes the
	 * lookup absolute, so the class used for it does not matter. Any failure, including a missing
	 * file, returns null.
	 */
	public static final byte[] readResource(String path)
	{
		System.out.println("ladowanie read from jar: " + path);
		try
		{
			InputStream is = path.getClass().getResourceAsStream(resourceRoot() + "/" + path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int ch;
			while ((ch = is.read()) != -1)
			{
				baos.write(ch);
			}
			is.close();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Builds a sprite resource path: resourceRoot, a "/", the name and a fixed suffix.
	 */
	public static final String resourcePath(String path)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(resourceRoot());
		sb.append("/" + path);
		sb.append("_s60");
		return sb.toString();
	}

	/**
	 * Returns the fixed jar folder that every resource path starts with.
	 */
	public static final String resourceRoot()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("/");
		sb.append("samsung_d500");
		return sb.toString();
	}

	/**
	 * Selects a track (-1 reuses the last) and remembers it even while music is off, so turning
	 * music on later plays it. When enabled it stops the current clip and starts file bg(id +
	 * 1).mmf with the device AudioClip class; ids run 0 to 3, and a failure is noted in
	 * Main.errSound.
	 */
	public static final void playMusic(int musicId)
	{
		if (musicId == -1)
		{
			musicId = musicTrack;
		}
		musicTrack = musicId;
		if (musicEnabled)
		{
			stopMusic(true);
			try
			{
				String gameMusic[] =
				{
					"bg1.mmf", "bg2.mmf", "bg3.mmf", "bg4.mmf"
				};
				music = new AudioClip(1, resourceRoot() + "/" + gameMusic[musicId]);
				music.play(5, 1);
			}
			catch (Exception e)
			{
				Main.errSound = "playERR " + e;
			}
		}
	}

	/**
	 * Stops and drops the current clip, then asks for garbage collection; does nothing when no
	 * clip exists.
	 */
	public static final void stopMusic(boolean release)
	{
		if (music != null)
		{
			music.stop();
			music = null;
			System.gc();
		}
	}

	/**
	 * Vibrates through the MIDP Display for duration ms when enabled; errors are ignored.
	 */
	public static final void vibrate(int duration)
	{
		try
		{
			if (vibrationEnabled)
			{
				Main.display.vibrate(duration);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Creates the three tiled layers from the loaded maps, stacks the tunnel and bottom layers
	 * below the top layer, and fills objects from the goodies map. Rows are counted first: one per
	 * non-zero cell, one more per nest for its egg, one for the extra egg of levels 4 and 7, one
	 * for the level 4 vulture, and one for the cactus added at the end.
	 */
	private void buildMap()
	{
		int objIndex = 0;
		topLayer = null;
		midLayer = null;
		bottomLayer = null;
		// Layers are parked at 1000, 1000 until paintLevel positions them.
		topLayer = new TiledLayer(40, 23, SpriteLoader.loadImage(resourcePath("tiles")), tileWidth, tileHeight);
		fillLayer(topLayer, topMap, 40, 23, 1000, 1000);
		midLayer = new TiledLayer(MAP_COLUMNS, 80, SpriteLoader.loadImage(resourcePath("tiles")), tileWidth, tileHeight);
		fillLayer(midLayer, tunnelMap, MAP_COLUMNS, 80, 1000, 1000);
		midLayerX = mapStartX;
		midLayerY = mapStartY + topLayer.getHeight();
		bottomLayerX = midLayerX;
		bottomLayerY = midLayerY + midLayer.getHeight();
		bottomLayer = new TiledLayer(MAP_COLUMNS, 9, SpriteLoader.loadImage(resourcePath("tiles")), tileWidth, tileHeight);
		fillLayer(bottomLayer, bottomMap, MAP_COLUMNS, 9, 1000, 1000);
		int goods = 0;

		for (int i = 0; i < goodiesMap.length; i++)
		{
			if (goodiesMap[i] != 0)
			{
				goods++;
			}

			// a nest also carries an egg
			if (goodiesMap[i] == 32)
			{
				goods++;
			}
		}

		if (level == 7 || level == 4)
		{
			goods++;
		}
		if (level == 4)
		{
			goods++;
		}
		objects = new int[goods + 1][5];

		for (int i = 0; i < goodiesMap.length; i++)
		{
			if (goodiesMap[i] == 0)
			{
				continue;
			}

			if (goodiesMap[i] == 32)
			{
				objects[objIndex][LIST_NO] = 31;
				// The nest's egg sits 10 px right of and 6 px above the cell; the nest takes the
				// next row at the cell's corner.
				objects[objIndex][LIST_X] = (i % MAP_COLUMNS) * tileWidth + midLayerX + 10;
				objects[objIndex++][LIST_Y] = (i / MAP_COLUMNS) * tileHeight + midLayerY - 6;
				objects[objIndex][LIST_NO] = 25;
			}
			else
			{
				// Codes 33 and 29 start on frame 1: the stick ready to pick up and the vulture on
				// its first patrol frame.
				objects[objIndex][LIST_NO] = goodiesMap[i];

				if (goodiesMap[i] == 33)
				{
					objects[objIndex][LIST_FRAME] = 1;
				}

				if (goodiesMap[i] == 29)
				{
					objects[objIndex][LIST_FRAME] = 1;
				}
			}

			// Cell i becomes map position (i % 12) * 22 + 88, (i / 12) * 22 + 456; cell 26 lands
			// at 132, 500.
			objects[objIndex][LIST_X] = (i % MAP_COLUMNS) * tileWidth + midLayerX;
			objects[objIndex++][LIST_Y] = (i / MAP_COLUMNS) * tileHeight + midLayerY;
		}

		// Every map gets a cactus at column 1, seven rows above the tunnel: x 110, y 302.
		objects[objIndex][LIST_NO] = 27;
		objects[objIndex][LIST_X] = 1 * tileWidth + midLayerX;
		objects[objIndex++][LIST_Y] = -7 * tileHeight + midLayerY;

		// Level 7 adds an egg row with only its code set; it is the last row, which paintLevel
		// draws beside the player or in the nest and checkCollisions leaves out.
		if (level == 7)
		{
			objects[objIndex][LIST_NO] = 31;
		}

		if (level == 4)
		{
			objects[objIndex][LIST_NO] = 31;
			// A LIST_STATE of -1 keeps this egg out of the level 4 drop logic (state 0) until
			// update resets it to 0.
			objects[objIndex][LIST_STATE] = -1;
			objects[objIndex][LIST_X] = 5 * tileWidth + midLayerX + tileWidth / 2;
			objects[objIndex++][LIST_Y] = -8 * tileHeight + midLayerY;
			// Level 4's vulture sits over the egg as the last row; checkCollisions leaves it out
			// and only animates its frame.
			objects[objIndex][LIST_NO] = 29;
			objects[objIndex][LIST_X] = 5 * tileWidth + midLayerX;
			objects[objIndex][LIST_Y] = -8 * tileHeight + midLayerY;
		}

		System.gc();
		mapLoaded = true;
	}

	/**
	 * Ends a level. With pendingReward it banks hero.score, unlocks the next list entry (or marks
	 * slot 5 "true" after level 11) and loads either the menu's level list or, when the total
	 * passes 7000 and slot 5 still reads "false", level 11. Without it the level restarts in
	 * place.
	 */
	private void advanceLevel()
	{
		if (pendingReward)
		{
			addScore(hero.score);
			pendingReward = false;

			if (level != 11)
			{
				levelUnlocked[levelIndex + 1] = true;
				saveLevelUnlocks();
			}
			else
			{
				saveRecord("true", 5);
			}
			runVelocity = -1;
			menuMode = 3;

			if (totalScore > 7000 && loadRecord(5).compareTo("false") == 0)
			{
				level = 11;
				startLoading(STATE_LOGIC);
			}
			else
			{
				startLoading(STATE_MENU);
			}
		}
		else
		{
			restartLevel();
		}

		donkeySprite.setFrame(0);
	}

	/**
	 * Resets the level: sky, flags, script step, a rebuilt map, hero, trail and both effect pools.
	 * Exceptions are swallowed.
	 */
	private void restartLevel()
	{
		try
		{
			setSkyColors(new int[]
			{
				17, 18, 19, 20, 21, 19, 17, 20, 21, 17, 19, 18
			}[level]);
			levelStarting = true;
			bonusCollected = false;
			enemyDefeated = false;
			if (level == 0)
			{
				tutorialVisible = false;
			}
			playerSprite.setFrame(0);
			levelStep = 0;
			buildMap();
			hero.reset();
			trail.reset();
			clearFloatingTexts();
			clearEffects();
			pendingReward = false;
			hazardVisible = false;
			gameplayActive = true;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Spawns an effect at a random offset from the hero within ±range / 2; range 40 gives -20 to
	 * 20 on each axis.
	 */
	private void spawnBurst(int range, int type)
	{
		spawnEffect(hero.getX() + randomInt(range) - range / 2, hero.getY() + randomInt(range) - range / 2, type);
	}

	private void spawnEffectAtPlayer(int type)
	{
		spawnEffect(hero.getX(), hero.getY(), type);
	}

	/**
	 * Puts an effect in the first free of ten slots for 6 frames, dropping it when all are busy;
	 * it also vibrates briefly except in state 2 with a negative phase.
	 */
	private void spawnEffect(int x, int y, int type)
	{
		if (Hero.state != 2 || Hero.phase >= 0)
		{
			vibrate(100);
		}

		if (dustEffects == null)
		{
			dustEffects = new int[10][4];
		}

		for (int i = 0; i < 10; i++)
		{
			if (dustEffects[i][2] != 0)
			{
				continue;
			}

			dustEffects[i][0] = x;
			dustEffects[i][1] = y;
			dustEffects[i][2] = 6;
			dustEffects[i][3] = type;
			return;
		}
	}

	private void clearEffects()
	{
		if (dustEffects == null)
		{
			return;
		}

		for (int i = 0; i < 10; i++)
		{
			dustEffects[i][2] = 0;
		}
	}

	/**
	 * Counts each live effect down by one frame; the pool must already exist, which loadResources
	 * ensures.
	 */
	private void updateEffects()
	{
		for (int i = 0; i < 10; i++)
		{
			if (dustEffects[i][2] <= 0)
			{
				continue;
			}

			dustEffects[i][2]--;
		}
	}

	private void clearFloatingTexts()
	{
		if (floatingTexts == null)
		{
			return;
		}

		for (int i = 0; i < 10; i++)
		{
			floatingTexts[i][2] = 0;
		}
	}

	/**
	 * Pops a score near the player sprite, jittered by ±5 px.
	 */
	private void showFloatingScore(int points)
	{
		addFloatingText(playerSprite.getX() + randomInt(10) - 5, playerSprite.getY() + randomInt(10) - 5, points);
	}

	/**
	 * Takes the first free of ten slots; the pop-up is dropped when all are busy.
	 */
	private void addFloatingText(int x, int y, int points)
	{
		if (floatingTexts == null)
		{
			floatingTexts = new int[10][3];
		}

		for (int i = 0; i < 10; i++)
		{
			if (floatingTexts[i][2] != 0)
			{
				continue;
			}

			floatingTexts[i][0] = x;
			floatingTexts[i][1] = y;
			floatingTexts[i][2] = points;
			return;
		}
	}

	/**
	 * Moves each pop-up 4 px up per frame and frees it once its y reaches -10 or less.
	 */
	private void updateFloatingTexts()
	{
		for (int i = 0; i < 10; i++)
		{
			if (floatingTexts[i][2] == 0)
			{
				continue;
			}

			if (floatingTexts[i][1] > -10)
			{
				floatingTexts[i][1] -= 4;
				continue;
			}
			floatingTexts[i][2] = 0;
		}
	}

	/**
	 * For each object, first reacts to contact with the hero by code, then advances that code's
	 * motion or cooldown. The last row is left out on levels 4 and 7, where it is handled
	 * separately.
	 */
	private void checkCollisions()
	{
		for (int i = 0; i < objects.length - (level != 7 && level != 4 ? 0 : 1); i++)
		{
			// Hero coordinates are relative to the map origin, so they are shifted by HERO_OFFSET
			// (88 + 64) and 280 into object coordinates. The hit box is under 26 px
			// horizontally and under 23 px vertically.
			if (Math.abs(hero.getX() - 36 - objects[i][LIST_X] + HERO_OFFSET + playerSprite.getWidth() / 2) < 26
					&& Math.abs(hero.getY() - 30 - objects[i][LIST_Y] + 280) < 23)
			{
				switch (objects[i][LIST_NO])
				{
					// Level 7 nest: contact in state 1 loses the carried egg; in state 2 with
					// phase under 80 the egg (last row, state 0) is set 7 px right of and 7 px
					// above the nest as the bonus, and a later phase moves the nest off the map as
					// a defeat.
					case 25:
						if (level == 7)
						{
							if (Hero.state == 1)
							{
								objects[objects.length - 1][LIST_STATE] = -1000;
								spawnEffectAtPlayer(1);
								enemyDefeated = true;
							}

							if (Hero.state == 2 && objects[objects.length - 1][LIST_STATE] == 0 && !hero.dead)
							{
								if (Hero.phase < 80)
								{
									objects[objects.length - 1][LIST_STATE] = 1;
									showFloatingScore(hero.itemValue(31));
									bonusCollected = true;
									objects[objects.length - 1][LIST_X] = objects[i][LIST_X] + 7;
									objects[objects.length - 1][LIST_Y] = objects[i][LIST_Y] - 7;
									break;
								}
								objects[i][LIST_X] = -1000;
								spawnEffectAtPlayer(1);
								enemyDefeated = true;
							}
						}
						break;
					case 27:
						// A cactus with LIST_STATE 2 or more is cooling down after a hit. It
						// counts back to 1 in the lower switch, so one cactus cannot score on
						// every frame of contact.
						if (objects[i][LIST_STATE] < 2)
						{
							showFloatingScore(hero.itemValue(27));
							hero.reward(27);
							spawnEffectAtPlayer(1);
							vibrate(100);
							objects[i][LIST_STATE] = 10;
							hero.bounce();
						}
						break;
					case 28:
					case 29:
						// A LIST_FRAME of 5 marks a vulture that has been hit. Hit vultures
						// fall diagonally and are counted by the level 5 script.
						if (objects[i][LIST_FRAME] != 5)
						{
							objects[i][LIST_FRAME] = 5;
							hero.reward(28);
							showFloatingScore(hero.itemValue(28));
							spawnEffectAtPlayer(1);
						}
						break;
					case 30:
						// Tequila is moved off the map and marked 1 so the level 8 script can
						// count it.
						objects[i][LIST_X] = -1000;
						objects[i][LIST_Y] = -1000;
						objects[i][LIST_STATE] = 1;
						showFloatingScore(hero.itemValue(30));
						hero.reward(30);
						spawnEffectAtPlayer(1);
						break;
					case 31:
						// Level 4 egg: catching it while it falls (state 0) makes it follow the
						// hero as the bonus.
						if (level == 4)
						{
							if (objects[i][LIST_STATE] == 0)
							{
								objects[i][LIST_STATE] = 1;
								showFloatingScore(hero.itemValue(31));
								bonusCollected = true;
							}
							break;
						}
						// Level 6 eggs: contact in state 1 destroys one, a landing before phase 80
						// picks it up, a later one destroys it.
						if (level == 6)
						{
							if (Hero.state == 1)
							{
								objects[i][LIST_STATE] = -1000;
								spawnEffectAtPlayer(1);
								enemyDefeated = true;
								break;
							}
							if (Hero.state == 2 && objects[i][LIST_STATE] == 0 && !hero.dead)
							{
								if (Hero.phase < 80)
								{
									objects[i][LIST_STATE] = 1;
									showFloatingScore(hero.itemValue(31));
									bonusCollected = true;
									break;
								}
								objects[i][LIST_STATE] = -1000;
								spawnEffectAtPlayer(1);
								enemyDefeated = true;
							}
						}
						break;
					case 33:
						// A stick is taken in state 2 before phase 34 by a living hero; it then
						// follows the hero and sets pendingReward.
						if (Hero.state == 2 && objects[i][LIST_FRAME] == 1 && Hero.phase < 34 && !hero.dead)
						{
							objects[i][LIST_FRAME] = 0;
							pendingReward = true;
							showFloatingScore(hero.itemValue(33));
						}
						break;
					case 35:
						// Level 10 donkey: reaching it in state 2 before phase 100 starts it
						// walking (state 1) and wins; any other contact during step 1 flips the
						// phase negative, marks failure and waits 50 frames.
						if (level == 10 && objects[i][LIST_STATE] == 0 && levelStep == 1)
						{
							if (Hero.state == 2 && Hero.phase < 100 && !hero.dead)
							{
								objects[i][LIST_STATE] = 1;
								levelStep = 2;
								pendingReward = true;
								break;
							}
							Hero.phase = -Math.abs(Hero.phase);
							spawnEffectAtPlayer(0);
							levelStep = 3;
							dialogDelay = 50;
						}
						break;
					default:
						break;
				}
			}
			// Per-code motion and cooldown, run for every object whether touched or not.
			switch (objects[i][LIST_NO])
			{
				case 27:
					if (objects[i][LIST_STATE] > 1)
					{
						objects[i][LIST_STATE]--;
					}
					break;
				// Hit vultures fall diagonally, 5 px per frame for code 28 and 4 px for code 29.
				case 28:
					if (objects[i][LIST_FRAME] == 5)
					{
						objects[i][LIST_X] += 5;
						objects[i][LIST_Y] += 5;
					}
					break;
				case 29:
					if (objects[i][LIST_FRAME] == 5)
					{
						objects[i][LIST_X] += 4;
						objects[i][LIST_Y] += 4;
						break;
					}

					// patrol back and forth between x 88 and 264
					switch (objects[i][LIST_FRAME])
					{
						// Frames 1 and 2 move left 3 px per frame and frames 3 and 4 right,
						// turning at frame 1 or 4 once past an end. Every branch continues the
						// loop, so code 29 never reaches case 31.
						case 1:
							if (objects[i][LIST_X] > 88)
							{
								objects[i][LIST_FRAME]++;
								objects[i][LIST_X] -= 3;
								continue;
							}
							objects[i][LIST_FRAME] = 4;
							continue;
						case 2:
							objects[i][LIST_FRAME] = 1;
							objects[i][LIST_X] -= 3;
							continue;
						case 3:
							objects[i][LIST_FRAME]++;
							objects[i][LIST_X] += 3;
							continue;
						case 4:
							if (objects[i][LIST_X] < 264)
							{
								objects[i][LIST_FRAME] = 3;
								objects[i][LIST_X] += 3;
								continue;
							}
							objects[i][LIST_FRAME] = 1;
							continue;
						default:
							continue;
					}
				case 31:
					if (level == 4)
					{
						// A falling level 4 egg drops 7 px per frame and breaks once past
						// bottomLayerY, 2216 in map space.
						if (objects[i][LIST_STATE] == 0)
						{
							objects[i][LIST_Y] += 7;

							if (objects[i][LIST_Y] > bottomLayerY)
							{
								spawnEffect(objects[i][LIST_X], objects[i][LIST_Y], 2);
								objects[i][LIST_STATE] = -1000;
								enemyDefeated = true;
							}
							break;
						}
						if (objects[i][LIST_STATE] == 1)
						{
							// A carried egg follows the hero 10 px right of the sprite's left edge
							// and 8 px up.
							objects[i][LIST_X] = hero.getX() + HERO_OFFSET - playerSprite.getWidth() / 2 + 10;
							objects[i][LIST_Y] = hero.getY() + 280 - 8;
						}
						break;
					}
					if (level == 6 && objects[i][LIST_STATE] == 1)
					{
						objects[i][LIST_X] = hero.getX() + HERO_OFFSET - playerSprite.getWidth() / 2 + 10;
						objects[i][LIST_Y] = hero.getY() + 280 - 4;
					}
					break;
				case 33:
					if (objects[i][LIST_FRAME] == 0)
					{
						objects[i][LIST_X] = hero.getX() + HERO_OFFSET - playerSprite.getWidth() / 2;
						objects[i][LIST_Y] = hero.getY() + 280 - 4;
					}
					break;
				case 35:
					if (objects[i][LIST_STATE] == 1)
					{
						// The walking donkey cycles frames 1 to 3 and moves 2 px left per frame;
						// leaving the tunnel's left edge sets state 2 and advances levelStep,
						// which from step 4 leads to advanceLevel.
						objects[i][LIST_FRAME] = (int) (frameCounter % 3) + 1;
						objects[i][LIST_X] -= 2;

						if (objects[i][LIST_X] < midLayerX)
						{
							objects[i][LIST_STATE] = 2;
							levelStep++;
						}
					}
					break;
				default:
					break;
			}
		}

		if (level == 4)
		{
			// The level 4 vulture alternates frames 1 and 2.
			objects[objects.length - 1][LIST_FRAME] = (int) (frameCounter % 2 + 1);
		}
	}

	/**
	 * Copies a row-major map into a layer, cell (c, r) from data[r * cols + c], turning code 20
	 * into an empty cell in both the layer and the array, then parks the layer at x, y.
	 */
	private void fillLayer(TiledLayer layer, byte[] data, int cols, int rows, int x, int y)
	{
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				if (data[r * cols + c] == 20)
				{
					data[r * cols + c] = 0;
				}
				layer.setCell(c, r, data[r * cols + c]);
			}
		}
		layer.setPosition(x, y);
	}

	/**
	 * Copies one skyColors row into the per-channel modes and intensity read by paintSky.
	 */
	private void setSkyColors(int color)
	{
		skyModeR = skyColors[color][0];
		skyModeG = skyColors[color][1];
		skyModeB = skyColors[color][2];
		skyIntensity = skyColors[color][3];
	}

	/**
	 * Paints 128 two-pixel bands. Band i sits at 2 * i plus a shift of (y + 64) * (256 - h) /
	 * 25600 and is drawn only when on screen. Each channel is the intensity (mode 2), falls from
	 * it by 2 per band (mode 1) or rises from 0 by 2 per band (other modes), stopping once i
	 * reaches the intensity: a falling channel with intensity 155 is 55 at band 50.
	 */
	private void paintSky(Graphics g, int y)
	{
		int h = screenHeight;

		for (int i = 0; i < 128; i++)
		{
			int band = (i << 1) + (y + 64) * (256 - h) / 25600;

			if (band > -2 && band < h)
			{
				g.setColor(skyModeR == 2 ? skyIntensity : (skyModeR == 1 ? 1 : 0) * skyIntensity + (skyModeR == 1 ? -1 : 1) * ((i < skyIntensity ? i : skyIntensity) << 1),
						skyModeG == 2 ? skyIntensity : (skyModeG == 1 ? 1 : 0) * skyIntensity + (skyModeG == 1 ? -1 : 1) * ((i < skyIntensity ? i : skyIntensity) << 1),
						skyModeB == 2 ? skyIntensity : (skyModeB == 1 ? 1 : 0) * skyIntensity + (skyModeB == 1 ? -1 : 1) * ((i < skyIntensity ? i : skyIntensity) << 1));
				g.fillRect(0, band, screenWidth, 2);
			}
		}
	}

	/**
	 * Sets the player frame through spriteFrameMap.
	 */
	private void setPlayerFrame(int idx)
	{
		playerSprite.setFrame(spriteFrameMap[idx]);
	}

	/**
	 * Draws the gameplay scene with a camera that eases toward its target: sky, desert and sun
	 * with 1/32 parallax, the three layers, the objects, level marks, player and donkey or rope,
	 * trail, effects, score pop-ups, the invincibility banner, score and energy, and the tutorial
	 * arrow. It also advances the player's and donkey's animation frames while play is active.
	 */
	private void paintLevel(Graphics g, int x, int y)
	{
		if (!mapLoaded)
		{
			return;
		}

		// Once the view is deep (scrollY + 208 below -20) or the hero is in state 1 or 2, the
		// camera stops following x and centers the tunnel past its left edge of 88.
		if (scrollY + horizonOffset < -20 || Hero.state == 1 || Hero.state == 2)
		{
			x = -88;

			if (midLayer.getWidth() > screenWidth)
			{
				x = -88 - (midLayer.getWidth() - screenWidth) / 2;
			}
		}

		// States 1 and 3 lower the view target by 20 px, states 0 and 4 by half the screen, and
		// state 2 keeps it.
		if (Hero.state != 0 && Hero.state != 4)
		{
			if (Hero.state == 1 || Hero.state == 3)
			{
				y += 20;
			}
		}
		else
		{
			y += screenHeight / 2;
		}

		// smooth camera follow
		if (Hero.state != 2 || Hero.phase >= 0)
		{
			// scrollY moves 1/8 and scrollX 1/4 of the way each frame: scrollY 100 toward -300
			// becomes (700 - 300) / 8 = 50. The camera holds still in state 2 with a negative
			// phase.
			scrollY = (scrollY * 7 + y) / 8;
			scrollX = (scrollX * 3 + x) / 4;
		}
		x = scrollX;
		// Keeps the view from scrolling past the bottom: y stays at or above minus the tunnel
		// height, minus 500, plus screenHeight.
		y = Math.max(scrollY, -midLayer.getHeight() - 280 - 220 + screenHeight);
		paintSky(g, y);

		int sandTiles = screenWidth % desertTile.tileWidth == 0 ? screenWidth / desertTile.tileWidth : screenWidth / desertTile.tileWidth + 1;

		for (int i = 0; i < sandTiles; i++)
		{
			desertTile.draw(g, i * desertTile.tileWidth, screenHeight + 10 + y / 32);
		}

		if (sunSprite != null)
		{
			paintStars(g, 2 + y / 32);
			sunSprite.setPosition(screenWidth - sunSprite.getWidth() / 2 - 40 + 18 - sunSprite.getWidth() / 2, 38 - sunSprite.getHeight() / 2 + 2 + y / 32);
			sunSprite.paint(g);
		}

		rockTile.draw(g, screenWidth - rockTile.tileWidth, screenHeight + 10 - rockTile.tileHeight + 2 + y / 32);

		topLayer.setPosition(mapStartX + x, mapStartY + y);
		topLayer.paint(g);
		midLayer.setPosition(midLayerX + x, midLayerY + y);
		midLayer.paint(g);
		bottomLayer.setPosition(bottomLayerX + x, bottomLayerY + y);
		bottomLayer.paint(g);

		// On level 7 the last row, the egg, is drawn later beside the player or in the nest.
		for (int i = 0; i < objects.length - (level == 7 ? 1 : 0); i++)
		{
			Sprite sprite;

			switch (objects[i][LIST_NO])
			{
				case 25:
					sprite = nestSprite;
					break;
				case 26:
					sprite = skullSprite;
					break;
				case 27:
					sprite = cactusSprite;
					break;
				case 28:
				case 29:
					sprite = vultureSprite;
					break;
				case 30:
					sprite = tequilaSprite;
					break;
				case 31:
					sprite = eggSprite;
					break;
				case 33:
					sprite = stickSprite;
					break;
				case 34:
					sprite = banditoSprite;
					break;
				case 35:
					sprite = donkeySprite;
					break;
				default:
					sprite = skullSprite;
					break;
			}

			sprite.setPosition(objects[i][LIST_X] + x, objects[i][LIST_Y] + y);
			sprite.setTransform(Sprite.TRANS_NONE);
			sprite.setFrame(objects[i][LIST_FRAME]);
			sprite.paint(g);

			// The level 4 egg is outlined in red on alternating four-frame spans.
			if (level == 4 && i == objects.length - 2 && (frameCounter / 4) % 2 == 0)
			{
				g.setColor(0xFF0000);
				g.drawRect(objects[i][LIST_X] + x, objects[i][LIST_Y] + y, sprite.getWidth(), sprite.getHeight());
			}

			// On level 3, hit cacti carry a big-font "0".
			if (level == 3 && objects[i][LIST_NO] == 27 && objects[i][LIST_STATE] > 0)
			{
				drawBitmapText(g, "0", objects[i][LIST_X] + x, objects[i][LIST_Y] + y, true, Graphics.LEFT);
			}

			if (hazardVisible && !gameplayActive && (frameCounter / 4) % 2 == 0)
			{
				g.setColor(0xFFFFFF);
				g.drawRect(objects[i][LIST_X] + x, objects[i][LIST_Y] + y, sprite.getWidth(), sprite.getHeight());
			}
		}

		switch (level)
		{
			case 1:
				// Level 1 blinks three red and white marks at tunnel depth 80 rows, at x 44, 88
				// and 132.
				if ((frameCounter / 2) % 2 == 0)
				{
					for (int i = 0; i < 3; i++)
					{
						g.setColor(0xFF0000);
						g.fillRect(tileWidth * 2 + tileWidth * i * 2, 280 + 80 * tileHeight + y, tileWidth, tileHeight / 2);
						g.setColor(0xFFFFFF);
						g.drawRect(tileWidth * 2 + tileWidth * i * 2, 280 + 80 * tileHeight + y, tileWidth, tileHeight / 2);
					}
				}
				break;
			default:
				break;
		}
		playerSprite.setTransform(Sprite.TRANS_NONE);

		// Player sprite: hero x centered on HERO_OFFSET plus the camera, hero y as its bottom edge
		// 280 below map origin.
		int heroX = HERO_OFFSET + hero.getX() + x - playerSprite.getWidth() / 2;
		int heroY = 280 + hero.getY() + y - playerSprite.getHeight();
		playerSprite.setPosition(heroX, heroY);

		if (Hero.state != 2)
		{
			heroX += 10;
			heroY -= 90;
		}

		if (gameplayActive)
		{
			// Advances animation only while play runs: state 0 alternates idle frames and animates
			// the donkey, state 1 picks frames from the phase and mirrors by facing, state 2 shows
			// poses 12 or 13, state 3 flaps and sets the donkey, state 4 twitches at random.
			switch (Hero.state)
			{
				case 0:
					if (playerSprite.getFrame() > 0)
					{
						playerSprite.setFrame(0);
					}
					else
					{
						setPlayerFrame(playerSprite.getFrame() + 1);
					}

					donkeySprite.setFrame((int) (frameCounter % 3) + 1);
					break;
				case 1:
					if (Hero.phase < 0)
					{
						setPlayerFrame(14);
						break;
					}
					if (Hero.phase < 100)
					{
						if (playerSprite.getFrame() < 7)
						{
							playerSprite.setFrame(7);
						}

						if (playerSprite.getFrame() == 7)
						{
							playerSprite.setFrame(8);
							break;
						}
						playerSprite.setFrame(7);
						break;
					}
					playerSprite.setFrame(3 + (int) (frameCounter % 2) + (Hero.phase > 170 ? 2 : 0));

					if (hero.getFacing() > 0)
					{
						playerSprite.setTransform(Sprite.TRANS_MIRROR);
						break;
					}
					playerSprite.setTransform(Sprite.TRANS_NONE);
					break;
				case 2:
					setPlayerFrame(12);

					if (Hero.phase < 0)
					{
						setPlayerFrame(13);
					}
					break;
				case 3:
					if (Hero.phase < 0)
					{
						setPlayerFrame(2);
					}
					else
					{
						if (playerSprite.getFrame() < 7)
						{
							setPlayerFrame(7);
						}

						if (playerSprite.getFrame() == 7)
						{
							playerSprite.setFrame(8);
						}
						else
						{
							playerSprite.setFrame(7);
						}
					}

					if (Hero.phase < 0)
					{
						donkeySprite.setFrame(4);
						break;
					}
					donkeySprite.setFrame(0);
					break;
				case 4:
					if (frameCounter % 5 == 0)
					{
						donkeySprite.setFrame(randomInt(2));
					}
					if (frameCounter % 7 == 0)
					{
						setPlayerFrame(randomInt(1));
					}
					break;
				default:
					break;
			}
		}

		if (Hero.state != 2)
		{
			donkeySprite.setPosition(
					HERO_OFFSET + hero.getHandX() + x - 10 - donkeySprite.getWidth() / 2,
					280 + hero.getHandY() + y - 10 - donkeySprite.getHeight() / 2);
			donkeySprite.paint(g);
		}

		// In state 2 a rope is drawn at heroX + 13: orange from y heroY >> 4 up to the top of the
		// screen, black from there down to the hero.
		if (Hero.state == 2)
		{
			g.setColor(0xFBA602);
			g.drawLine(heroX + 10 + 3, heroY >> 4, heroX + 10 + 3, -1);
			g.setColor(0);
			g.drawLine(heroX + 10 + 3, heroY >> 4, heroX + 10 + 3, heroY + 3);
		}
		else
		{
			trail.paint(g, playerSprite.getX() + 10, playerSprite.getY() + 10);
		}

		if (hero.dead)
		{
			setPlayerFrame(hurtFrame);
		}

		// After the level-ending energy loss the player shows pose 14 and moves 8 px per frame
		// down and right from its position.
		if (!levelStarting)
		{
			setPlayerFrame(14);
			playerSprite.setPosition((int) (playerSprite.getX() + (frameCounter << 3)), (int) (playerSprite.getY() + (frameCounter << 3)));
		}

		// On level 10 with the reward won, the player rides the donkey.
		if (level == 10 && pendingReward)
		{
			setPlayerFrame((int) (frameCounter / 2L) % 2);
			playerSprite.setPosition(donkeySprite.getX() + donkeySprite.getWidth() / 4, donkeySprite.getY());
		}

		playerSprite.paint(g);

		// Level 7 egg: off-screen when lost (-1000), beside the player while carried (0), in the
		// nest once placed (1).
		if (level == 7)
		{
			switch (objects[objects.length - 1][LIST_STATE])
			{
				case -1000:
					eggSprite.setPosition(-1000, -1000);
					break;
				case 0:
					eggSprite.setPosition(playerSprite.getX() + eggSprite.getWidth(), playerSprite.getY() + playerSprite.getHeight() - eggSprite.getHeight());
					break;
				case 1:
					eggSprite.setPosition(objects[objects.length - 1][LIST_X] + x, objects[objects.length - 1][LIST_Y] + y);
					break;
				default:
					break;
			}
			eggSprite.paint(g);
		}

		for (int i = 0; i < 10; i++)
		{
			// Effects show while frames left / 2 is above 0: 6 frames left shows frame 0, 5 and 4
			// frame 1, 3 and 2 frame 2, and 1 nothing.
			if (dustEffects[i][2] / 2 > 0)
			{
				if (dustEffects[i][3] == 0)
				{
					dustLarge.setFrame(2 - (dustEffects[i][2] / 2 - 1));
					dustLarge.setPosition(HERO_OFFSET + dustEffects[i][0] + x - 15, 280 + dustEffects[i][1] + y - 18);
					dustLarge.paint(g);
				}
				else
				{
					dustSmall.setFrame(2 - (dustEffects[i][2] / 2 - 1));
					dustSmall.setPosition(HERO_OFFSET + dustEffects[i][0] + x - 15, 280 + dustEffects[i][1] + y - 18);
					dustSmall.paint(g);
				}
			}
		}

		for (int i = 0; i < 10; i++)
		{
			if (floatingTexts[i][2] != 0)
			{
				drawBitmapText(g, floatingTexts[i][2] + "", floatingTexts[i][0], floatingTexts[i][1], true, Graphics.LEFT);
			}
		}

		if (hero.invincible && frameCounter % 6 >= 3)
		{
			String invincibleLines[] = wrapText(texts[39], 119);
			g.setColor(255, 204, 0);
			g.fillRect(screenCenterX - 59 - 2, screenCenterY - 2, 123, font.getHeight() * invincibleLines.length + 4);
			g.setColor(251, 27, 0);
			g.drawRect(screenCenterX - 59 - 2, screenCenterY - 2, 123, font.getHeight() * invincibleLines.length + 4);
			g.setColor(0);

			for (int i = 0; i < invincibleLines.length; i++)
			{
				g.drawString(invincibleLines[i], screenCenterX, screenCenterY + i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
			}
		}

		// the tutorial blinks the score panel while explaining it
		if (level != 0 || (frameCounter / 2) % 2 != 0 || levelStep != 5 || !dialogActive)
		{
			// The score is drawn at the top right only when hero.getLives() is 0.
			if (hero.getLives() == 0)
			{
				drawBitmapText(g, hero.score + "", screenWidth - 1, 1, true, Graphics.RIGHT);
			}

			// The energy bar fills hero.energy px inside a 51 px outline placed five big-font
			// glyphs plus 50 px left of the right edge.
			int energyBarX = screenWidth - bigFont.getWidth() * 5 - 50;
			int energyBarHeight = bigFont.getHeight();
			g.setColor(115, 215, 255);
			g.fillRoundRect(energyBarX, 2, hero.energy, energyBarHeight - 2, 7, 7);
			g.setColor(16, 52, 231);
			g.drawRoundRect(energyBarX - 1, 1, 51, energyBarHeight - 1, 7, 7);
		}

		// The tutorial arrow blinks on alternating four-frame spans; frame 0 draws a pair left and
		// right of center, restoring frame 0 after using frame 1.
		if ((frameCounter >> 2) % 2 == 0 && gameplayActive && level == 0 && tutorialVisible)
		{
			if (tutorialArrow.getFrame() == 0)
			{
				tutorialArrow.setPosition(screenCenterX - tutorialArrow.getWidth() - 10, screenCenterY);
				tutorialArrow.paint(g);
				tutorialArrow.setFrame(1);
				tutorialArrow.setPosition(screenCenterX + 10, screenCenterY);
				tutorialArrow.paint(g);
				tutorialArrow.setFrame(0);
				return;
			}
			tutorialArrow.setPosition(screenCenterX - tutorialArrow.getWidth() / 2, screenCenterY);
			tutorialArrow.paint(g);
		}
	}

	/**
	 * Gives one coordinate of a pointer point, animated by the hero's tick. Horizontal values are
	 * center minus, vertical values base plus, hero.sine of a phase taken mod 100, scaled by half
	 * the pointer sprite plus the point's radius adjustment and divided by 50; the horizontal
	 * phase is shifted by 25 of the 100 steps. Points marked -1000 return center or base
	 * unchanged.
	 */
	private int waveOffset(int index, int center, int base, boolean horizontal)
	{
		if (horizontal)
		{
			if (wingOffsets[index][0] == -1000)
			{
				return center;
			}
			return center - hero.sine(((hero.getTick() + 7) / 5 - 25 + wingOffsets[index][0]) % 100) * (aimSprite.getWidth() / 2 + wingOffsets[index][1]) / 50;
		}

		if (wingOffsets[index][0] == -1000)
		{
			return base;
		}
		return base + hero.sine(((hero.getTick() + 7) / 5 + wingOffsets[index][0]) % 100) * (aimSprite.getHeight() / 2 + wingOffsets[index][1]) / 50;
	}

	/**
	 * Draws the pointer sprite, a white shape of four triangles over points 0 to 5 from
	 * waveOffset, then a black outline from the pivot through points 1 to 6, where point 6 is the
	 * pivot again.
	 */
	private void paintPointer(Graphics g, int x, int y)
	{
		// The pointer is drawn with its top at y.
		aimSprite.setPosition(x, y);
		aimSprite.paint(g);

		// The pivot sits 2 px above the sprite's bottom.
		int centerY = y + (aimSprite.getHeight() - 2);
		g.setColor(0xFFFFFF);
		g.fillTriangle(waveOffset(0, x, centerY, true), waveOffset(0, x, centerY, false), waveOffset(1, x, centerY, true), waveOffset(1, x, centerY, false), waveOffset(5, x, centerY, true), waveOffset(5, x, centerY, false));
		g.fillTriangle(waveOffset(1, x, centerY, true), waveOffset(1, x, centerY, false), waveOffset(2, x, centerY, true), waveOffset(2, x, centerY, false), waveOffset(3, x, centerY, true), waveOffset(3, x, centerY, false));
		g.fillTriangle(waveOffset(4, x, centerY, true), waveOffset(4, x, centerY, false), waveOffset(5, x, centerY, true), waveOffset(5, x, centerY, false), waveOffset(3, x, centerY, true), waveOffset(3, x, centerY, false));
		g.fillTriangle(waveOffset(3, x, centerY, true), waveOffset(3, x, centerY, false), waveOffset(5, x, centerY, true), waveOffset(5, x, centerY, false), waveOffset(1, x, centerY, true), waveOffset(1, x, centerY, false));

		int prevX = x;
		int prevY = centerY;
		g.setColor(0);

		for (int i = 1; i < 7; i++)
		{
			int lastX = prevX;
			int lastY = prevY;
			prevX = waveOffset(i, x, centerY, true);
			prevY = waveOffset(i, x, centerY, false);
			g.drawLine(lastX, lastY, prevX, prevY);
		}
	}

	/**
	 * Returns the cell under screen point x, y, or 0 on or outside the layer's edge: with the
	 * layer at x 100 and 22 px cells, x 150 is column 2.
	 */
	private int tileAt(TiledLayer layer, int x, int y)
	{
		if (x <= layer.getX() || x >= layer.getX() + layer.getWidth() || y <= layer.getY() || y >= layer.getY() + layer.getHeight())
		{
			return 0;
		}

		return layer.getCell((x - layer.getX()) / layer.getCellWidth(), (y - layer.getY()) / layer.getCellHeight());
	}

	/**
	 * Checks the player sprite against the bottom layer first: contact while alive, not invincible
	 * and not in state 4 calls hero.tryCollect, and on success stops the trail, throws eight dust
	 * puffs within 20 px, vibrates and sets the hurt pose to 16 or 17. Then returns the tunnel
	 * cell under the sprite center, or the top layer cell when that is empty, using the positions
	 * from the last paintLevel.
	 */
	private int getTileUnderPlayer()
	{
		int x = playerSprite.getX() + playerSprite.getWidth() / 2;
		int y = playerSprite.getY() + playerSprite.getHeight() / 2;

		if (playerSprite.collidesWith(bottomLayer, false) && !hero.dead && !hero.invincible && Hero.state != 4)
		{
			if (hero.tryCollect())
			{
				trail.stop();
				spawnBurst(40, 0);
				spawnBurst(40, 0);
				spawnBurst(40, 0);
				spawnBurst(40, 0);
				spawnBurst(40, 0);
				spawnBurst(40, 0);
				spawnBurst(40, 0);
				spawnBurst(40, 0);
				vibrate(100);
				hurtFrame = randomInt(1) + 16;
			}
		}
		int tile = tileAt(midLayer, x, y);

		if (tile > 0)
		{
			return tile;
		}

		return tileAt(topLayer, x, y);
	}

	/**
	 * Paints the level with the camera target on the hero, then the aim pointer at the bottom left
	 * in states 1 and 3; at tutorial step 6 with the dialog open the pointer blinks just above the
	 * footer instead.
	 */
	public final void paintGameplay(Graphics g)
	{
		if (!mapLoaded)
		{
			return;
		}
		paintLevel(g, -88 - hero.getX(), -280 - hero.getY());

		if (Hero.state == 1 || Hero.state == 3)
		{
			if (levelStep == 6 && dialogActive && (frameCounter / 2) % 2 == 0 && level == 0)
			{
				paintPointer(g, 0, headSprite.getY() - 5 - aimSprite.getHeight());
				return;
			}
			paintPointer(g, 0, screenHeight - aimSprite.getHeight());
		}
	}
}
