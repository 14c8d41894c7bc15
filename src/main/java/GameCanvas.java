/*
 * Runs the whole game on one full-screen canvas. A thread repaints about every 80 ms, and paint
 * dispatches on the static screen id to a handler that both updates and draws that screen, so all
 * game logic advances once per frame. Key presses become bit masks in mapKey, collect in keysDown,
 * are read through isKeyDown and are cleared by each handler when it finishes. In play the player
 * walks cell to cell over TileMap masks; laying the ball records a trail of grid points, and a
 * second fire press sends the ball along that trail, killing enemies it touches. Levels load
 * through a GameLoop started from the loading screen, and lives, purchases and the ranking are
 * kept in two RecordStores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * All game state sits in static fields shared by the paint-driven handlers and the key callbacks;
 * instance exists so static code can hand the display back to this canvas.
 */
public final class GameCanvas extends FullCanvas implements Runnable,
		PlayerListener, CommandListener {

	/**
	 * Right edge of the visible map area in map pixels (scrollX + 176), refreshed before pickups
	 * and enemies are tested; anything to the right of it is not picked up or activated.
	 */
	private static int viewRight;

	/**
	 * While true, screen 4 shows the loading bar instead of play; updateLoading clears it once
	 * levelLoaded is set, and every path that starts a new level sets it back.
	 */
	private static boolean loading = true;

	/**
	 * Set last in loadLevel, after tiles and saved data are in place, so updateLoading never
	 * starts a level on half-loaded data.
	 */
	private static boolean levelLoaded = false;
	/**
	 * When true, paint and updateLevelClear return at once without drawing or advancing anything.
	 */
	private static boolean suspended = false;

	/**
	 * Chooses the pause menu over the main menu and the resume label over the start label; set as
	 * soon as a level begins loading.
	 */
	private static boolean gameStarted = false;

	private static boolean soundOn = false;
	/**
	 * Mask of the most recent key press, also overwritten by handleInput with the direction in
	 * use; updatePlayer keeps moving while it differs from lastReleased.
	 */
	private static int lastPressed;

	private static int lastReleased;

	/**
	 * Index into whichever item array drawMainMenu shows; drawMainMenu wraps it at both ends.
	 */
	private static int menuIndex = 0;

	private static int lives = 3;
	/**
	 * Selects what paint runs: 0 splash, 1 sound question, 2 main, pause or cheat menu, 3 quit
	 * question, 4 loading or play, 5 about page, 6 help page, 7 reload the level, 8 level cleared,
	 * 9 ranking, 10 end-game question, 11 name entry, 12 level select, 13 shop.
	 */
	private static int screen;

	/**
	 * drawGame shows a sliding message while this is below 30 and counts it up; the starting value
	 * of 100 keeps the message hidden.
	 */
	private static int noMagicTimer = 100;

	/**
	 * Created once per load by updateLoading, guarded by loaderStarted.
	 */
	private static GameLoop loadingTask;
	/**
	 * Graphics from the latest drawGame call, kept so drawMessage and updateLevelClear can draw
	 * without a parameter.
	 */
	private static Graphics gfx;
	private static GameCanvas instance;

	/**
	 * Counted up on every paint that is not suspended; drawSplash times its images from it.
	 */
	public static int frameCount;
	/**
	 * Reset to 180 when a level starts; only the hit state reads it.
	 */
	private static int health = 180;
	private static int animFrame;

	/**
	 * Signed pixel step per frame for the player, set by handleInput to 4 + powerUps in the
	 * pressed direction. Example: two power-ups while moving left give -6.
	 */
	private static int speedX = 3;
	private static int speedY = 3;

	/**
	 * One counter shared by several phases: the hit and dying countdowns from 30, the
	 * level-cleared count up, the loading bar and the level-cleared screen. Each phase sets or
	 * resets it when it begins, and any new user must do the same.
	 */
	private static int stateTimer;

	/**
	 * Player centre in map pixels; cell centres sit at 16k + 8, which the movement checks require.
	 */
	private static int playerX;
	private static int playerY;

	/**
	 * True after a death that left no lives; drawGame then shows the game-over tile unless
	 * lifeInfinite is on.
	 */
	private static boolean noLives = false;

	/**
	 * Enemies created this level, with the map's initial ones counted as 6; replacements stop once
	 * it reaches spawnLimit.
	 */
	private static int spawned = 0;

	/**
	 * Kills needed to clear the level, set from levelId by loadLevel and again by
	 * updateLevelClear.
	 */
	private static int spawnLimit = 0;

	/**
	 * Kills this level; updateEnemies enters the cleared state when it equals spawnLimit.
	 */
	private static int killCount = 0;

	/**
	 * Centre of the map cell marked 1, where the player starts and respawns.
	 */
	private static int startX = 0;

	private static int startY = 0;

	/**
	 * Centre of the map cell marked 4, where replacement enemies appear.
	 */
	private static int gateX = 0;

	private static int gateY = 0;

	/**
	 * Extra y offset applied when drawing an enemy in state 8.
	 */
	private static int shadowOffsetY = 0;

	/**
	 * The ball is carried by the player and drawn beside it.
	 */
	private static boolean ballHeld = false;

	/**
	 * The ball lies on the map, and each player move extends the trail.
	 */
	private static boolean ballLaid = false;

	/**
	 * Set on respawn; drawGame then moves the camera 9 pixels a frame toward the player until it
	 * is close enough.
	 */
	private static boolean recentering = false;

	/**
	 * Bought speed level, added to the player's step size and shown on the HUD.
	 */
	private static int powerUps = 0;

	/**
	 * A single counter shared by every enemy in state 5, not one per enemy.
	 */
	private static int idleCounter = 0;

	/**
	 * Passed to drawCell as the flip or direction of the player sprite; only horizontal moves
	 * change it.
	 */
	private static int facing;

	/**
	 * Animation id drawn for the player; prevSpriteId holds the id drawn last frame, so a change
	 * restarts the animation at frame 0.
	 */
	private static int spriteId;

	private static int prevSpriteId;

	/**
	 * Frames of respawn protection left; while above zero, touches are ignored and blink flips
	 * every frame.
	 */
	private static int invulnTimer;

	/**
	 * Set once drawEnemies has placed the player between enemies this frame; cleared again at its
	 * end.
	 */
	private static boolean playerDrawn;

	/**
	 * When true, drawPlayer skips the player for this frame, which makes it flicker.
	 */
	private static boolean blink;

	/**
	 * Gates handleInput; off while the player is dying, hit or has cleared the level.
	 */
	private static boolean inputEnabled;

	/**
	 * One-off animation over the player, dropped when drawCell hands back frame 0.
	 */
	private static Aureole effect;

	/**
	 * Scratch enemy shared by updateEnemies, drawEnemies and spawnEnemy, which reads from it the
	 * type of the enemy just killed; the sort also uses it to swap slots.
	 */
	private static Sprite currentEnemy;

	private static int score = 0;

	/**
	 * When true, starting a game from the main menu or hiding the canvas also zeroes stateTimer.
	 */
	private static boolean needsReset = false;
	private static Random random;
	/**
	 * Absolute distances from the player to the pickup or enemy being tested.
	 */
	private static int dx;
	private static int dy;
	/**
	 * Absolute distances from the ball's current trail row to the enemy being tested.
	 */
	private static int ballDx;
	private static int ballDy;
	/**
	 * Number of filled rows in enemySpawns.
	 */
	private static int spawnCount;
	/**
	 * Next free slot in enemies. spawnEnemy appends here and never reuses emptied slots, so a
	 * level holds at most 30 enemies in total.
	 */
	private static int enemyIndex;
	private static int enemyType;
	/**
	 * Thirty enemy slots, null once an enemy is removed; re-sorted by y every frame.
	 */
	private static Sprite[] enemies;
	/**
	 * Eight pickup slots, each set to null when collected.
	 */
	private static Aureole[] pickups;

	/**
	 * Font for all menu items; item width and spacing are measured with it.
	 */
	private static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Player animation ids; loadLevel marks each for loading, and input and state changes pick
	 * from them.
	 */
	private static final int[] playerAnims = { 26, 16, 8, 14, 23, 13, 7, 9, 22, 11, 4, 15, 3, 30 };

	/**
	 * Per-type animation ids for enemies moving down, indexed by enemy type 0 to 3; the side, up
	 * and death tables use the same indexing.
	 */
	private static final int[] enemyDownAnims = { 10, 21, 19, 25 };

	private static final int[] enemySideAnims = { 18, 17, 12, 29 };

	private static final int[] enemyUpAnims = { 20, 24, 2, 0 };

	private static final int[] enemyDeathAnims = { 28, 1, 27, 6 };
	/**
	 * Animation id used for every enemy type while attacking.
	 */
	private static final int[] enemyAttackAnims = { 5 };

	/**
	 * Death animation for enemies whose type is 9 or more.
	 */
	private static int bossDeathAnim;

	/**
	 * Player phase read by updatePlayer: 0 moving, 1 idle, 2 hit, 3 after a fire press, 6 respawn,
	 * 7 dying, 8 level cleared.
	 */
	private static int playerState = 1;

	/**
	 * Map section id passed to TileMap.loadSection. Play visits the ids out of sequence, and both
	 * levelIds in drawLevelSelect and the chain in updateLevelClear spell out that order.
	 */
	private static int levelId = 0;

	/**
	 * One-based level under the level-select cursor, kept within the unlocked count.
	 */
	private static int selectedLevel;
	/**
	 * Level number shown to the player, 1 to 30.
	 */
	private static int levelNumber = 1;
	/**
	 * Main-menu labels. refreshMenuLabels fills the two empty entries, and the positions match the
	 * cases in drawMainMenu's confirm switch.
	 */
	private static final String[] mainMenuItems = { "", "", "\u65e7\u56de\u5fc6", "\u6392\u884c\u699c",
			"\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
	/**
	 * Pause-menu labels, filled and indexed the same way.
	 */
	private static final String[] pauseMenuItems = { "", "", "\u5e2e\u52a9",
			"\u8fd4\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f" };
	/**
	 * Cheat-menu labels: index 0 toggles lifeInfinite, 1 toggles invincibility, 2 leaves.
	 */
	private static final String[] cheatItems = { "\u65e0\u9650\u751f\u547d",
			" \u7edd\u5bf9\u4f1a\u8d25 ", "\u8fd4\u56de\u83dc\u5355" };
	/**
	 * The array drawMainMenu shows this frame; drawMenuItem compares against it by identity to
	 * pick colours.
	 */
	private static String[] currentItems;

	private static Image logoImage;

	private static boolean menuHit;

	/**
	 * Set by the typed key sequence; makes drawMainMenu show cheatItems.
	 */
	private static boolean showCheatMenu;

	private static int menuPress;

	/**
	 * Shared bounce offset for the cursors and the HUD soft-key label; bobDir says whether it is
	 * falling. Each user bounces it between 0 and its own limit, so screens drawn in the same
	 * frame move it together.
	 */
	private static int bobOffset;

	/**
	 * Cheat: dying never uses up a life.
	 */
	private static boolean lifeInfinite = false;

	/**
	 * Read only when drawMainMenu highlights its third cheat item.
	 */
	private static boolean invincible;

	private static boolean bobDir = false;

	/**
	 * Selected shop item, 0 to 2; the game-over path sets it to 2 so the shop opens on the lives
	 * offer.
	 */
	private static int shopIndex = 0;

	/**
	 * Y of the shop highlight. It is set from shopIndex after the highlight is drawn, so the
	 * highlight trails the index by one frame.
	 */
	private static int shopY = 35;

	/**
	 * Name field of the entry form; commandAction reads it.
	 */
	private TextField nameField;

	/**
	 * Kept so commandAction can tell the OK command from cancel by identity.
	 */
	private Command okCommand;
	/**
	 * Ranking row to highlight, set by addTopScore to the row just below the new entry's final
	 * place; drawRanking's box offset makes the box cover the entry itself. blinkTick counts
	 * frames so the box shows every other frame.
	 */
	private static int selectedRow;
	private static int blinkTick;

	/**
	 * Current splash picture and the tiled backdrop, both loaded on first use.
	 */
	private static Image splashImage = null;

	private static Image backImage = null;

	/**
	 * Progress through the typed cheat sequence; any wrong key sets it back to 0.
	 */
	private static int keyStep = 0;

	private static boolean keyOk = true;

	/**
	 * Masks of keys pressed and released since the last handler ran. Each handler calls clearKeys
	 * when done, so a press is seen by one frame only.
	 */
	private static int keysDown;

	private static int keysUp;

	/**
	 * Text read from /read.txt and appended to each shop message.
	 */
	private static String code;

	/**
	 * Pager of the open text page. It is built on the first paint and discarded on back, so the
	 * next page is built with its own text.
	 */
	private static ScrollableText textPager;
	private static Player sfxEat;
	private static Player logoMusic;
	private static Player sfxAccept;
	private static Player sfxNpcDead;
	private static Player sfxPlayerDead;
	private static Player musicWin;
	private static Player musicLost;
	private static Player sfxSet;
	private static Player musicBg;
	/**
	 * Class whose getResourceAsStream loads the sound files; null while audio is off.
	 */
	private static Class resourceClass;
	/**
	 * Whether the players exist; playSound does nothing while false.
	 */
	private static boolean audioEnabled = false;
	/**
	 * The player started last; playSound stops it before starting another player that is already
	 * realized.
	 */
	private static Player currentSound;
	/**
	 * X of the level banner, slid in by drawLevelIntro.
	 */
	private static int bannerX;

	/**
	 * Frames since initLevel; play starts once it reaches 36.
	 */
	private static int introTicks;

	/**
	 * Animation, flip and frame passed to drawCell for the ball.
	 */
	private static int ballAnim;

	private static int ballFlip;

	private static int ballFrame;

	/**
	 * Map point where the ball was laid, also stored as trail row 0.
	 */
	private static int ballStartX;

	private static int ballStartY;

	/**
	 * Offset of the carried ball from the player, set per direction by handleInput.
	 */
	private static int ballOffX;

	private static int ballOffY;

	/**
	 * Grid centre the player is in, compared with the last trail rows.
	 */
	private static int lastGridX = 3;

	private static int lastGridY = 3;

	/**
	 * Frames the returning ball spends on each trail segment when fastBall is off; stepCounter is
	 * the frame within the segment.
	 */
	private static int stepsPerTile = 2;

	private static int stepCounter = 0;

	/**
	 * Trail rows of [direction, x, y, spare], where direction is 1 left, 2 right, 3 up or 4 down
	 * and x, y are cell centres in map pixels. Row 0 is the laying point. Once 834 rows are used,
	 * updatePlayer recalls the ball on its own.
	 */
	private static int[][] trail = new int[1000][4];

	/**
	 * Number of trail rows in use; 1 means only the laying point.
	 */
	private static int trailLength = 1;

	/**
	 * Trail row the returning ball has reached; it travels between rows trailIndex + 1 and
	 * trailIndex + 2.
	 */
	private static int trailIndex = 0;

	/**
	 * When true, the ball is drawn after the enemies and the player, so it covers them while the
	 * player faces up.
	 */
	private static boolean ballInFront = false;
	/**
	 * Fire presses since the ball was last picked up: 1 lays it, 2 recalls it, and later presses
	 * do nothing until it is back.
	 */
	private static int firePresses = 0;
	/**
	 * The ball is moving back along the trail; only then can it kill enemies.
	 */
	private static boolean ballReturning = false;
	/**
	 * Rows of [type, x, y] found by initLevel, at most 46.
	 */
	private static int[][] enemySpawns;
	/**
	 * Makes updateLoading create one GameLoop per load; every path that starts a new level sets it
	 * false.
	 */
	private static boolean loaderStarted;
	/**
	 * Bought item: the returning ball moves one trail row per frame instead of taking stepsPerTile
	 * frames per row.
	 */
	private static boolean fastBall;
	/**
	 * Look-ahead added to the player's coordinate before the walkable test: +8 moving right or
	 * down, -12 moving left or up. Example: at x 24 moving left, 24 - 12 = 12 tests the cell
	 * covering 0 to 15.
	 */
	private static int probeOffset = 0;
	/**
	 * Per-frame knockback for dying enemies. It is drawn again at each kill, in -19..19 and
	 * -17..17, and shared by all enemies dying at the same time.
	 */
	private static int enemyDx;
	private static int enemyDy;
	/**
	 * Cheat: touching an enemy never kills the player.
	 */
	private static boolean invincibility = false;
	/**
	 * Added to enemy positions before their movement tests.
	 */
	private static int probeX;
	private static int probeY;
	/**
	 * Layer 0 of the map; the value 3 marks a walkable cell for both the player and enemies.
	 */
	private static byte[] goMask;
	/**
	 * Layer 1 of the map; the value 6 marks a cell where an enemy picks a new direction.
	 */
	private static byte[] junctionMask;
	/**
	 * Copies of the fields stored in the "state" record, in the order they are written.
	 */
	private static boolean savedFastBall;
	private static int savedPowerUps;
	private static int savedLives;
	/**
	 * Ten ranking rows kept sorted by score, highest first. loadTopList replaces all three arrays,
	 * and drawLevelSelect takes topLevels[0] as the number of open levels.
	 */
	private static String[] topNames;
	private static int[] topScores;
	private static int[] topLevels;

	/**
	 * Stores instance before the repaint thread starts, then creates random and loads the map; the
	 * thread sleeps 80 ms before its first repaint. Screen 0 starts on the splash.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		new Thread(this).start();
		random = new Random();
		TileMap.loadMap();
		screen = 0;
	}

	/**
	 * Sets or clears the suspended flag and makes this canvas current again, bringing it back
	 * after another displayable was shown.
	 */
	public static final void setSuspended(boolean value) {
		suspended = value;
		Display.getDisplay(HMIDlet.instance).setCurrent(instance);
	}

	/**
	 * Runs when the canvas stops being visible. During a loaded level or the cleared screen it
	 * moves to the pause menu at its first item, so play does not go on unattended on return. It
	 * also frees the logo player and closes the background player.
	 */
	public final void hideNotify() {
		if ((screen == 4 && levelLoaded) || screen == 8) {
			refreshMenuLabels();
			menuIndex = 0;
		}
		if (needsReset) {
			stateTimer = 0;
		}
		if (logoMusic != null) {
			try {
				logoMusic.close();
				logoMusic = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (musicBg != null) {
			musicBg.close();
		}
	}

	/**
	 * Rewrites the first two labels of both menus from gameStarted and soundOn, and always
	 * switches to screen 2; callers use it as the way back to the menu.
	 */
	private static void refreshMenuLabels() {
		pauseMenuItems[0] = gameStarted ? "\u7ee7\u7eed\u6e38\u620f"
				: "\u5f00\u59cb\u6e38\u620f";

		mainMenuItems[0] = gameStarted ? "\u7ee7\u7eed\u6e38\u620f"
				: "\u5f00\u59cb\u6e38\u620f";

		pauseMenuItems[1] = soundOn ? "\u97f3\u6548: \u5f00" : "\u97f3\u6548: \u5173";

		mainMenuItems[1] = soundOn ? "\u97f3\u6548: \u5f00" : "\u97f3\u6548: \u5173";
		screen = 2;
	}

	/**
	 * Paint is the game's only tick: each screen handler updates and draws in one call. Nothing
	 * happens while suspended.
	 */
	public final void paint(Graphics gfx) {
		if (suspended) {
			return;
		}
		frameCount++;
		switch (screen) {
		case 0:
			drawSplash(gfx);
			return;
		case 1:
			drawSoundMenu(gfx);
			return;
		case 2:
			drawMainMenu(gfx);
			return;
		case 3:
			drawQuitConfirm(gfx);
			return;
		case 4:
			// While loading, keys are dropped so none reach play; gameStarted is set so the menu
			// offers resume from now on.
			if (loading) {
				clearKeys();
				updateLoading(gfx);
				gameStarted = true;
				return;
			}
			drawGame(gfx);
			// Mask 1 comes only from the left soft key on screen 4, and it opens the pause menu.
			if ((lastPressed & 0x1) != 0) {
				clearKeys();
				refreshMenuLabels();
			}
			clearKeys();
			return;
		case 5:
			drawTextPage(
					gfx,
					"[\u6e38\u620f\u540d\u79f0]:\u4ed9 \u5883 \u4e4b \u65c5 \n"
							+ "[\u5bb9\u91cf]:110k\n"
							+ "[\u7248\u672c\u53f7]:1.0.0\n"
							+ "[\u63d0\u4f9b\u5546]:\u793a\u4f8b\u8f6f\u4ef6 \n"
							+ " \n"
							+ " \n" + " ..",
					"\u5173\u4e8e\u6e38\u620f");
			drawBackground(gfx);
			return;
		case 6:
			drawTextPage(
					gfx,
					"[\u6e38\u620f\u89c4\u5219]:\n"
							+ "\u6e38\u620f\u517130\u5173\uff0c\u73a9\u5bb6\u5171\u67093\u6b21\u91cd\u751f\u7684\u673a\u4f1a\u3002\n"
							+ "\u63095\u952e,\u653e\u4e0b\u7403,\u518d\u63095\u952e,\u628a\u7403\u6536\u56de\u6765,\u5728\u6536\u7403\u8fc7\u7a0b\u4e2d,\u7403\u6240\u78b0\u5230\u7684\u602a\u7269,\u90fd\u4f1a\u88ab\u6d88\u706d\u3002\n"
							+ "\u80dc\u5229\u6761\u4ef6\u662f\u6d88\u706d\u6240\u6709\u654c\u4eba\u3002\n\n"
							+ "[\u64cd\u4f5c\u8bf4\u660e]:\n"
							+ "2/ \u5411\u4e0a\u8d70\n"
							+ "4/ \u5411\u5de6\u8d70\n"
							+ "6/ \u5411\u53f3\u8d70\n"
							+ "8/ \u5411\u4e0b\u8d70\n"
							+ "5/\u653e\u6536\u7403\n"
							+ "\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355\n"
							+ "\u4e2d\u95f4\u952e\u786e\u5b9a\n"
							+ "\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\n"
							+ "   \u6ce8  \u610f : \n"
							+ "\u5728\u53d1\u9001\u4fe1\u606f\u65f6\u8bf7\u7a0d\u7b49,\n"
							+ "\u8ba9\u5176\u81ea\u52a8\u8fd4\u56de\u6e38\u620f\u5c0f\u83dc\u5355.\n"
							+ " \n" + " ..", "\u6e38\u620f\u5e2e\u52a9");

			drawBackground(gfx);
			return;
		case 7:
			resetLevel();
			return;
		case 8:
			updateLevelClear();
			return;
		case 9:
			loadTopList();
			drawRanking(gfx);
			return;
		case 10:
			handleConfirm(gfx);
			return;
		case 11:
			showNameInput();
			return;
		case 12:
			// Restarts the background music whenever sound is on and that player is not running.
			if (soundOn && musicBg.getState() != Player.STARTED) {
				playBg();
			}
			// The top ranking row's level sets how many levels can be chosen.
			drawLevelSelect(gfx, topLevels[0]);
			return;
		case 13:
			drawShop(gfx);
			break;
		}
	}

	// shop screen; items are paid for by SMS
	private void drawShop(Graphics gfx) {
		// Highlight tile for each item, indexed by shopIndex.
		int[] icons = { 1328, 1336, 1504 };
		// Fills the top band with tile 8 every 2 pixels across the 176-pixel width.
		for (int x = 0; x <= 176; x += 2) {
			TileMap.drawTile(gfx, 8, x, 0, 20);
		}
		TileMap.drawTile(gfx, 1600, 36, 35, 20);
		TileMap.drawTile(gfx, 1608, 36, 80, 20);
		TileMap.drawTile(gfx, 1616, 36, 120, 20);
		TileMap.drawTile(gfx, icons[shopIndex], 35, shopY, 20);
		TileMap.drawTile(gfx, 1288, 0, 156, 20);
		// Down or right moves to the next item and up or left to the previous one, stopping at the
		// ends.
		if (isKeyDown(16) || isKeyDown(64)) {
			if (shopIndex < icons.length - 1) {
				shopIndex++;
			}
		} else if (isKeyDown(8) || isKeyDown(32)) {
			if (shopIndex > 0) {
				shopIndex--;
			}
		} else if (isKeyDown(4)) {
			TileMap.drawTile(gfx, 1288, 0, 156, 20);
			switch (shopIndex) {
			case 0:
				// Item 0 adds a power-up when the message is sent; either way play resumes. The
				// status text is drawn for this frame only.
				if (sendSms("100000000", "APP_CODE_1" + code)) {
					gfx.setColor(255, 0, 0);
					gfx.drawString("\u6b63\u5728\u53d1\u9001\u4e2d....", 40, 178, 20);
					powerUps++;
					Display.getDisplay(HMIDlet.instance).setCurrent(instance);
					screen = 4;
				} else {
					Display.getDisplay(HMIDlet.instance).setCurrent(instance);
					screen = 4;
				}
				break;
			case 1:
				// Item 1 can be bought once; when fastBall is already set, only the owned text is
				// drawn.
				if (!fastBall) {
					if (sendSms("100000000", "APP_CODE_1" + code)) {
						gfx.setColor(255, 0, 0);
						gfx.drawString("\u6b63\u5728\u53d1\u9001\u4e2d....", 40, 178, 20);
						fastBall = true;
						screen = 4;
						Display.getDisplay(HMIDlet.instance)
								.setCurrent(instance);
					} else {
						Display.getDisplay(HMIDlet.instance)
								.setCurrent(instance);
						screen = 4;
					}
					System.out.println("asdf654as65d4f");
				} else {
					gfx.setColor(255, 0, 0);
					gfx.drawString(
							"\u60a8\u5df2\u7ecf\u8d2d\u4e70\u4e86.\u8c22\u8c22!",
							40, 178, 20);
					Display.getDisplay(HMIDlet.instance).setCurrent(instance);
					screen = 4;
				}
				System.out.println("bbbbbbbbbbb");
				break;
			case 2:
				// Item 2 adds four lives and clears the game-over flag, so a player who reached
				// the shop after losing the last life can go on.
				if (sendSms("100000000",
						"APP_CODE_2" + code)) {
					gfx.setColor(255, 0, 0);
					gfx.drawString("\u6b63\u5728\u53d1\u9001\u4e2d....", 40, 178, 20);
					lives += 4;
					if (lives > 0) {
						noLives = false;
					}
					screen = 4;
					Display.getDisplay(HMIDlet.instance).setCurrent(instance);
				} else {
					Display.getDisplay(HMIDlet.instance).setCurrent(instance);
					screen = 4;
				}
				break;
			}
			// Stores fastBall, powerUps and lives after any purchase attempt, because the next
			// loadLevel restores them from the record.
			saveState();
		} else if (isKeyDown(2)) {
			screen = 4;
		}
		// Per-item description and price, and the highlight row used on the next frame.
		if (shopIndex == 0) {
			shopY = 35;
			gfx.setColor(0, 0, 0);
			gfx.drawString("\u8bf4\u660e:\u63d0\u5347\u4eba\u7269\u884c\u52a8\u901f\u5ea6.",
					16, 163, 20);
			gfx.setColor(22015);
			gfx.drawString("\u8d44\u8d39:2\u5143( \u6c38\u8fdc\u4f7f\u7528 )", 16, 178,
					20);
		} else if (shopIndex == 1) {
			shopY = 80;
			gfx.setColor(0, 0, 0);
			gfx.drawString("\u8bf4\u660e:\u63d0\u5347\u7403\u7684\u79fb\u52a8\u901f\u5ea6.",
					16, 163, 20);
			gfx.setColor(22015);
			gfx.drawString("\u8d44\u8d39:2\u5143( \u6c38\u8fdc\u4f7f\u7528 )", 16, 178,
					20);
			gfx.drawString("( \u6b64\u7269\u54c1\u53ea\u80fd\u591f\u4e70\u4e00\u53ea. )",
					21, 193, 20);
		} else if (shopIndex == 2) {
			shopY = 120;
			gfx.setColor(0, 0, 0);
			gfx.drawString("\u8bf4\u660e:\u63d0\u5347\u4eba\u7269\u751f\u547d\u603b\u6570.",
					16, 163, 20);
			gfx.setColor(22015);
			gfx.drawString("\u8d44\u8d39:2\u5143( \u6c38\u8fdc\u4f7f\u7528 )", 16, 178,
					20);
		}
		// Soft-key labels anchored at the bottom corners: anchor 36 is bottom-left and 40 is
		// bottom-right.
		TileMap.drawTile(gfx, 56, 0, 208, 36);
		TileMap.drawTile(gfx, 48, 176, 208, 40);
		clearKeys();
	}

	/**
	 * Level-select map: unlocked levels show markers at fixed points, and a bouncing cursor sits
	 * over the selected one.
	 */
	private static void drawLevelSelect(Graphics gfx, int unlocked) {
		// Marker x values in row 0 and y values in row 1, one column per level.
		int[][] positions = {
				{ 4, 26, 46, 59, 77, 105, 121, 146, 151, 128, 99, 74, 76, 103,
						135, 160, 154, 137, 155, 132, 100, 71, 46, 21, 2, 22,
						51, 63, 37, 6 },
				{ 66, 58, 65, 49, 32, 30, 16, 24, 48, 60, 72, 84, 105, 106, 91,
						108, 132, 152, 173, 184, 174, 168, 185, 189, 172, 153,
						152, 135, 126, 132 } };
		// Maps the play-order index to a map section id. It must list the same order as the chain
		// in updateLevelClear, so picking level 4 loads section 24, just as reaching it in play
		// does. Index 0 keeps its default of 0.
		int[] levelIds = new int[30];
		levelIds[1] = 11;
		levelIds[2] = 22;
		levelIds[3] = 24;
		levelIds[4] = 25;
		levelIds[5] = 26;
		levelIds[6] = 27;
		levelIds[7] = 28;
		levelIds[8] = 29;
		levelIds[9] = 1;
		levelIds[10] = 2;
		levelIds[11] = 3;
		levelIds[12] = 4;
		levelIds[13] = 5;
		levelIds[14] = 6;
		levelIds[15] = 7;
		levelIds[16] = 8;
		levelIds[17] = 9;
		levelIds[18] = 10;
		levelIds[19] = 12;
		levelIds[20] = 13;
		levelIds[21] = 14;
		levelIds[22] = 15;
		levelIds[23] = 16;
		levelIds[24] = 17;
		levelIds[25] = 18;
		levelIds[26] = 19;
		levelIds[27] = 20;
		levelIds[28] = 21;
		levelIds[29] = 23;
		TileMap.drawTile(gfx, 1640, 0, 0, 20);
		// Bounces bobOffset through 0, 1, 2, 1, 0: only the branch for the current direction
		// changes it, and reaching a limit flips the direction.
		if ((bobDir && --bobOffset <= 0)
				|| (!bobDir && ++bobOffset >= 2)) {
			bobDir = !bobDir;
		}
		// Draws one marker per unlocked level.
		for (int index = 0; index < unlocked; index++) {
			TileMap.drawTile(gfx, 80, positions[0][index], positions[1][index], 20);
		}
		// Places the cursor 2 pixels left of and 18 pixels above the selected marker, raised
		// further by the bounce.
		TileMap.drawTile(gfx, 968, positions[0][selectedLevel - 1] - 2, (positions[1][selectedLevel - 1]
				- 18 - bobOffset), 20);
		// Left or up steps back and right or down steps forward, never below the first level or
		// past the unlocked count.
		if (isKeyDown(8) || isKeyDown(32)) {
			if (selectedLevel > 1) {
				selectedLevel--;
			}
		} else if ((isKeyDown(16) || isKeyDown(64)) && selectedLevel < unlocked) {
			selectedLevel++;
		}
		TileMap.drawTile(gfx, 56, 0, 208, 36);
		TileMap.drawTile(gfx, 48, 176, 208, 40);
		drawNumber(gfx, selectedLevel, 256, 0, 15, 6, 8, 8);
		// Confirm starts the chosen level with the score at zero; back returns to the menu. Both
		// stop the current sound.
		if (isKeyDown(4)) {
			levelId = levelIds[selectedLevel - 1];
			levelNumber = selectedLevel;
			score = 0;
			screen = 4;
			if (musicBg != null) {
				stopMusic();
			}
		} else if (isKeyDown(2)) {
			screen = 2;
			if (musicBg != null) {
				stopMusic();
			}
		}
		clearKeys();
	}

	/**
	 * Draws value with one clip per digit: the digit strip tile is shifted digit * digitWidth to
	 * the left so only that glyph shows. Example: 12 at x 15 with width 8 and spacing 0 puts the
	 * strip at 7 for both digits, clipped to 15..22 and 23..30. The clip is reset to the full
	 * 176x208 screen at the end.
	 */
	private static final void drawNumber(Graphics gfx, int value, int tile,
			int spacing, int x, int y, int digitWidth, int digitHeight) {
		int drawX = x;
		String digits = String.valueOf(value);
		int index = 0;
		while (index < digits.length()) {
			int digit = Integer.parseInt(digits.substring(index++, index));
			gfx.setClip(drawX, y, digitWidth, digitHeight);
			TileMap.drawTile(gfx, tile, drawX - digit * digitWidth, y, 20);
			drawX = drawX + digitWidth + spacing;
		}
		gfx.setClip(0, 0, 176, 208);
	}

	/**
	 * Replaces the canvas with a form asking for a name of up to four characters; commandAction
	 * handles both buttons and brings the canvas back.
	 */
	private void showNameInput() {
		Form form = new Form("\u5f00\u59cb\u8bb0\u5f55");
		nameField = new TextField("\u8f93\u5165\u59d3\u540d", "", 4, TextField.ANY);
		form.append(nameField);
		okCommand = new Command("\u786e\u8ba4", Command.OK, 1);
		form.addCommand(okCommand);
		form.addCommand(new Command("\u4e0d\u4fdd\u5b58", Command.CANCEL, 2));
		form.setCommandListener(this);
		Display.getDisplay(HMIDlet.instance).setCurrent(form);
	}

	/**
	 * Ranking screen, redrawn every frame from the arrays loadTopList has just reloaded; confirm
	 * returns to the menu.
	 */
	private static void drawRanking(Graphics gfx) {
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 208);
		TileMap.drawTile(gfx, 1632, 0, 0, 20);
		TileMap.drawTile(gfx, 48, 0, 208, 36);
		if (isKeyDown(4)) {
			screen = 2;
		}
		gfx.setColor(255, 0, 255);
		// The box shows on every other frame, and only for rows 1 to 8.
		if ((selectedRow > 0 && selectedRow < 9) && blinkTick++ % 2 == 0) {
			gfx.drawRect(2, 19 + 20 * selectedRow, 174, 20);
		}
		// Shows eight of the ten stored rows: names centred on their baseline at x 92 (anchor 65)
		// and scores as six zero-padded digits.
		for (int row = 0; row < 8; row++) {
			if (topScores != null) {
				gfx.setColor(2171375);
				gfx.drawString(topNames[row], 92, 56 + 20 * row, 65);
				drawDigits(topScores[row], 129, 46 + 20 * row, 6, gfx, 904);
			}
		}
		clearKeys();
	}

	/**
	 * Confirm abandons the current game. Level and counters go back to the first level, the loader
	 * flags are reset so the next start loads again, and refreshMenuLabels returns to the menu
	 * with the start label. The lives and fastBall values set here are replaced by the saved
	 * values on the next loadLevel.
	 */
	private static void handleConfirm(Graphics gfx) {
		drawBackground(gfx);
		if (isKeyDown(4)) {
			levelId = 0;
			levelNumber = 1;
			menuIndex = 0;
			stateTimer = 0;
			enemySpawns = null;
			enemies = null;
			pickups = null;
			loading = true;
			levelLoaded = false;
			loaderStarted = false;
			gameStarted = false;
			needsReset = false;
			lives = 3;
			fastBall = false;
			refreshMenuLabels();
		} else if (isKeyDown(2)) {
			screen = 2;
		}
		clearKeys();
	}

	/**
	 * True when a key whose mask shares a bit with mask was pressed since the last clear; the
	 * centre key's 132 therefore answers both 4 and 128.
	 */
	private static boolean isKeyDown(int mask) {
		if ((keysDown & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Screen 7 reloads the current level through the normal loading path.
	 */
	private static void resetLevel() {
		loading = true;
		levelLoaded = false;
		loaderStarted = false;
		screen = 4;
	}

	/**
	 * Shows each splash image for about ten frames, loading the next one at frames 1, 11 and so
	 * on. At frameCount 14 it marks and loads the menu tiles, loads the backdrop and moves to the
	 * sound question.
	 */
	private static final void drawSplash(Graphics gfx) {
		String[] images = { "/logo.png", "/logo.png" };
		int count = images.length;
		if (frameCount >= count * 10 - 6) {
			TileMap.markDirty(56);
			TileMap.markDirty(48);
			TileMap.markDirty(64);
			TileMap.markDirty(66);
			TileMap.markDirty(1632);
			TileMap.markDirty(904);
			TileMap.markDirty(968);
			TileMap.markDirty(1640);
			TileMap.markDirty(80);
			TileMap.markDirty(256);
			TileMap.loadDirtyTiles();
			backImage = loadImage("/back.png");
			screen = 1;
		} else {
			if (frameCount % 10 == 1) {
				splashImage = loadImage(images[frameCount / 10]);
			}
			gfx.setColor(16777215);
			gfx.fillRect(0, 0, 176, 208);
			gfx.drawImage(splashImage, 88, 104, 3);
		}
		clearKeys();
	}

	/**
	 * Flips sound, creates or releases the players to match, and returns to the menu.
	 */
	private final void toggleSound() {
		soundOn = !soundOn;
		setSoundActive(soundOn);
		refreshMenuLabels();
	}

	/**
	 * Sound starts off, so confirm turns it on and plays the logo music, while back leaves it off.
	 * Either way the menu follows.
	 */
	private final void drawSoundMenu(Graphics gfx) {
		drawBackground(gfx);
		if (isKeyDown(4)) {
			toggleSound();
			playLogo();
			refreshMenuLabels();
		} else if (isKeyDown(2)) {
			refreshMenuLabels();
		}
		clearKeys();
	}

	/**
	 * Backdrop shared by several screens. The main menu draws its own logo, so on screen 2 the
	 * tiled image appears only behind the pause and cheat menus. Screen 4 (loading) gets the image
	 * alone, and the text pages get only the back label. The remaining question screens get the
	 * image, their question and the two soft-key labels.
	 */
	private static void drawBackground(Graphics gfx) {
		if (screen == 2) {
			if (gameStarted || showCheatMenu) {
				if (backImage == null) {
					backImage = loadImage("/back.png");
				}
				for (int x = 0; x < 176; x += 8) {
					gfx.drawImage(backImage, x, 0, 20);
				}
				TileMap.drawTile(gfx, 48, 176, 208, 40);
			}
			TileMap.drawTile(gfx, 56, 0, 208, 36);
			return;
		}
		if (screen == 4) {
			if (backImage == null) {
				backImage = loadImage("/back.png");
			}
			for (int x = 0; x < 176; x += 8) {
				gfx.drawImage(backImage, x, 0, 20);
			}
			return;
		}
		if (screen == 6 || screen == 5) {
			TileMap.drawTile(gfx, 48, 166, 208, 40);
			return;
		}
		String question = "";
		if (backImage == null) {
			backImage = loadImage("/back.png");
		}
		for (int x = 0; x < 176; x += 8) {
			gfx.drawImage(backImage, x, 0, 20);
		}
		if (screen == 1) {
			question = "\u662f\u5426\u6253\u5f00\u97f3\u6548?";
		} else if (screen == 3) {
			question = "\u662f\u5426\u79bb\u5f00\u6e38\u620f?";
		} else if (screen == 10) {
			question = "\u662f\u5426\u7ed3\u675f\u5f53\u524d\u6e38\u620f?";
		}
		gfx.setColor(12255487);
		gfx.drawString(question, 88, 104, 33);
		gfx.drawChar('\u662f', 0, 208, 36);
		gfx.drawChar('\u5426', 176, 208, 40);
	}

	/**
	 * Confirm quits the application; back returns to the menu.
	 */
	private static final void drawQuitConfirm(Graphics gfx) {
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 208);
		drawBackground(gfx);
		if (isKeyDown(4)) {
			HMIDlet.quitApp();
		} else if (isKeyDown(2)) {
			screen = 2;
		}
		clearKeys();
	}

	/**
	 * Level-cleared screen. On its first frame every enemy is put into the dying state and input
	 * is turned off. The counter advances twice per frame, and a third time once past 20 while no
	 * key is down, so its thresholds count steps rather than frames. It draws through the Graphics
	 * kept by drawGame.
	 */
	private static void updateLevelClear() {
		if (suspended) {
			return;
		}
		if (stateTimer++ == 0) {
			inputEnabled = false;
			if (enemies != null) {
				for (int index = 0; index < enemies.length; index++) {
					if (enemies[index] != null) {
						enemies[index].state = 6;
						enemies[index].stateTimer = 1;
						enemies[index].anim = (enemies[index].type < 9 ? enemyDeathAnims[enemies[index].type]
								: bossDeathAnim);
					}
				}
			}
		}
		// The last section gets a text message instead of the banner tile.
		if (levelId != 23) {
			TileMap.drawTile(gfx, 1624, 50, 60, 20);
		}
		if (stateTimer++ > 20) {
			// After the last section any key ends the run: flags are reset as for a new game, and
			// the name entry screen follows.
			if (levelId == 23) {
				drawMessage("\u60a8\u901a\u5173\u4e86!!", 0, 40);
				drawMessage("\u606d\u559c...", 0, 60);
				if (keysDown != 0) {
					levelId = 0;
					lives = 3;
					enemies = null;
					pickups = null;
					gameStarted = false;
					loading = true;
					levelLoaded = false;
					loaderStarted = false;
					needsReset = false;
					inputEnabled = true;
					stateTimer = 0;
					TileMap.scrollX = 8;
					TileMap.scrollY = -16;
					screen = 11;
				}
			} else if (keysDown != 0 || stateTimer++ >= 100) {
				// advance to the next level in play order
				if (levelId == 0) {
					// Each branch names the next section, its kill target and its shown number.
					// loadLevel sets spawnLimit from levelId again, so the two tables must agree.
					// An unknown levelId changes nothing here and reloads the same section.
					levelId = 11;
					spawned = 6;
					spawnLimit = 8;
					levelNumber = 2;
				} else if (levelId == 11) {
					levelId = 22;
					spawned = 6;
					spawnLimit = 8;
					levelNumber = 3;
				} else if (levelId == 22) {
					levelId = 24;
					spawned = 6;
					spawnLimit = 8;
					levelNumber = 4;
				} else if (levelId == 24) {
					levelId = 25;
					spawned = 6;
					spawnLimit = 8;
					levelNumber = 5;
				} else if (levelId == 25) {
					levelId = 26;
					spawned = 6;
					spawnLimit = 12;
					levelNumber = 6;
				} else if (levelId == 26) {
					levelId = 27;
					spawned = 6;
					spawnLimit = 12;
					levelNumber = 7;
				} else if (levelId == 27) {
					levelId = 28;
					spawned = 6;
					spawnLimit = 12;
					levelNumber = 8;
				} else if (levelId == 28) {
					levelId = 29;
					spawned = 6;
					spawnLimit = 12;
					levelNumber = 9;
				} else if (levelId == 29) {
					levelId = 1;
					spawned = 6;
					spawnLimit = 12;
					levelNumber = 10;
				} else if (levelId == 1) {
					levelId = 2;
					spawned = 6;
					spawnLimit = 16;
					levelNumber = 11;
				} else if (levelId == 2) {
					levelId = 3;
					spawned = 6;
					spawnLimit = 16;
					levelNumber = 12;
				} else if (levelId == 3) {
					levelId = 4;
					spawned = 6;
					spawnLimit = 16;
					levelNumber = 13;
				} else if (levelId == 4) {
					levelId = 5;
					spawned = 6;
					spawnLimit = 16;
					levelNumber = 14;
				} else if (levelId == 5) {
					levelId = 6;
					spawned = 6;
					spawnLimit = 16;
					levelNumber = 15;
				} else if (levelId == 6) {
					levelId = 7;
					spawned = 6;
					spawnLimit = 20;
					levelNumber = 16;
				} else if (levelId == 7) {
					levelId = 8;
					spawned = 6;
					spawnLimit = 20;
					levelNumber = 17;
				} else if (levelId == 8) {
					levelId = 9;
					spawned = 6;
					spawnLimit = 20;
					levelNumber = 18;
				} else if (levelId == 9) {
					levelId = 10;
					spawned = 6;
					spawnLimit = 20;
					levelNumber = 19;
				} else if (levelId == 10) {
					levelId = 12;
					spawned = 6;
					spawnLimit = 20;
					levelNumber = 20;
				} else if (levelId == 12) {
					levelId = 13;
					spawned = 6;
					spawnLimit = 24;
					levelNumber = 21;
				} else if (levelId == 13) {
					levelId = 14;
					spawned = 6;
					spawnLimit = 24;
					levelNumber = 22;
				} else if (levelId == 14) {
					levelId = 15;
					spawned = 6;
					spawnLimit = 24;
					levelNumber = 23;
				} else if (levelId == 15) {
					levelId = 16;
					spawned = 6;
					spawnLimit = 24;
					levelNumber = 24;
				} else if (levelId == 16) {
					levelId = 17;
					spawned = 6;
					spawnLimit = 24;
					levelNumber = 25;
				} else if (levelId == 17) {
					levelId = 18;
					spawned = 6;
					spawnLimit = 28;
					levelNumber = 26;
				} else if (levelId == 18) {
					levelId = 19;
					spawned = 6;
					spawnLimit = 28;
					levelNumber = 27;
				} else if (levelId == 19) {
					levelId = 20;
					spawned = 6;
					spawnLimit = 28;
					levelNumber = 28;
				} else if (levelId == 20) {
					levelId = 21;
					spawned = 6;
					spawnLimit = 28;
					levelNumber = 29;
				} else if (levelId == 21) {
					levelId = 23;
					spawned = 6;
					spawnLimit = 28;
					levelNumber = 30;
				}
				// Resetting the loader flags and setting the camera to initLevel's start values
				// makes screen 4 show the loading bar and load the new section.
				stateTimer = 0;
				System.gc();
				loading = true;
				levelLoaded = false;
				loaderStarted = false;
				TileMap.scrollX = 8;
				TileMap.scrollY = -16;
				screen = 4;
			}
		}
		clearKeys();
	}

	/**
	 * Returns null when the image cannot be created, instead of throwing.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Throwable throwable) {
			return null;
		}
	}

	/**
	 * Turns the device key code into a mask, tracks the cheat sequence on the main menu, and
	 * records the press both for the one-frame mask and for the held-movement test.
	 */
	public final void keyPressed(int keyCode) {
		int mask = mapKey(keyCode);
		keyOk = true;
		// typing * # 1 0 2 6 on the main menu opens the cheat menu
		if (screen == 2 && keyOk) {
			// Digit, star and pound keys report the character codes of their symbols, so the cast
			// yields "*", "#" or a digit. A wrong key resets the sequence without counting as its
			// first step, even when that key is "*".
			String typed = String.valueOf((char) keyCode);
			if (keyStep == 0) {
				if (typed.equals("*")) {
					keyStep++;
				} else {
					keyOk = false;
					keyStep = 0;
				}
			} else if (keyStep == 1) {
				if (typed.equals("#")) {
					keyStep++;
				} else {
					keyOk = false;
					keyStep = 0;
				}
			} else if (keyStep == 2) {
				if (typed.equals("1")) {
					keyStep++;
				} else {
					keyOk = false;
					keyStep = 0;
				}
			} else if (keyStep == 3) {
				if (typed.equals("0")) {
					keyStep++;
				} else {
					keyOk = false;
					keyStep = 0;
				}
			} else if (keyStep == 4) {
				if (typed.equals("2")) {
					keyStep++;
				} else {
					keyOk = false;
					keyStep = 0;
				}
			} else if (keyStep == 5) {
				if (typed.equals("6")) {
					// The sixth correct key opens the cheat menu at its first item; the step is
					// reset whether or not the key matched.
					showCheatMenu = true;
					menuIndex = 0;
				} else {
					keyOk = false;
				}
				keyStep = 0;
			}
		}
		lastPressed = mask;
		// No mask from mapKey equals this value, so the new key counts as held until its release
		// is recorded.
		lastReleased = 1919;
		keysDown |= mask;
	}

	/**
	 * Records the release; updatePlayer stops moving once lastReleased equals lastPressed.
	 */
	public final void keyReleased(int keyCode) {
		int mask = mapKey(keyCode);
		lastReleased = mask;
		keysUp |= mask;
	}

	/**
	 * Maps the arrow keys (negative device codes) and the digits 2, 4, 6 and 8 to 8 up, 32 left,
	 * 64 right and 16 down. The centre key and 5 give 132, which is 128 (fire) plus 4 (confirm).
	 * The left soft key gives 1 in play and 4 elsewhere, and the right soft key gives 2 (back).
	 * Star and pound give 1024 (shop), 3 gives 256, and all other keys give 0.
	 */
	private static final int mapKey(int keyCode) {
		switch (keyCode) {
		case -1:
			return 8;
		case 50:
			return 8;
		case -3:
			return 32;
		case 52:
			return 32;
		case -4:
			return 64;
		case 54:
			return 64;
		case -2:
			return 16;
		case 56:
			return 16;
		case -5:
			return 132;
		case 53:
			return 132;
		case -6:
			if (screen == 4) {
				return 1;
			}
			return 4;
		case -7:
			return 2;
		case 42:
			return 1024;
		case 35:
			return 1024;
		case 51:
			return 256;
		}
		return 0;
	}

	private static void clearKeys() {
		keysDown = 0;
		keysUp = 0;
	}

	/**
	 * Repaint loop: requests a frame about every 80 ms forever, so game speed is tied to this
	 * rate; interrupts are ignored.
	 */
	public final void run() {
		setFullScreenMode(true);
		for (;;) {
			try {
				Thread.sleep(80L);
			} catch (Throwable throwable) {
			}
			repaint();
		}
	}

	/**
	 * Menu screen for the main, pause and cheat item sets. The pause and cheat menus show the
	 * whole list, moved with up and down. The main menu shows one item at the bottom under the
	 * logo, moved with all four directions. Both wrap at the ends.
	 */
	private final void drawMainMenu(Graphics gfx) {
		// A negative lives count frees the level tiles, reloads the menu tiles and restores three
		// lives.
		if (lives < 0) {
			TileMap.unloadClean();
			TileMap.markDirty(56);
			TileMap.markDirty(48);
			TileMap.markDirty(64);
			TileMap.markDirty(66);
			TileMap.markDirty(1632);
			TileMap.markDirty(968);
			TileMap.markDirty(80);
			TileMap.markDirty(1640);
			TileMap.markDirty(256);
			TileMap.loadDirtyTiles();
			lives = 3;
			System.out.println("Menu load IMG");
		}
		// Cheat items take precedence, then pause items once a game has begun.
		currentItems = (showCheatMenu ? cheatItems : gameStarted ? pauseMenuItems
				: mainMenuItems);
		// Width of the current item, used to place the cursor arrows beside it.
		int itemWidth = menuFont.stringWidth(currentItems[menuIndex]) + 2;
		int itemHeight = menuFont.getHeight() + 2;
		// Bounces the cursor between 0 and 4 pixels.
		if ((bobDir && --bobOffset <= 0)
				|| (!bobDir && ++bobOffset >= 4)) {
			bobDir = !bobDir;
		}
		int cursorY;
		if (gameStarted || showCheatMenu) {
			drawBackground(gfx);
			if (isKeyDown(8)) {
				menuIndex--;
			} else if (isKeyDown(16)) {
				menuIndex++;
			}
			if (menuIndex < 0) {
				menuIndex = currentItems.length - 1;
			} else if (menuIndex >= currentItems.length) {
				menuIndex = 0;
			}
			for (int index = 0; index < currentItems.length; index++) {
				drawMenuItem(gfx, currentItems[index], 88, 41 + index * itemHeight);
			}
			// Boxes mark the cheat options that are on.
			if (showCheatMenu) {
				gfx.setColor(1656312);
				if (lifeInfinite) {
					gfx.drawRect(88 - menuFont.stringWidth(currentItems[0])
							/ 2, 41 + 0 * itemHeight - 1,
							menuFont.stringWidth(currentItems[0]),
							itemHeight - 2);
				}
				if (invincibility) {
					gfx.drawRect(
							88 - menuFont.stringWidth(currentItems[1])
									/ 2,
							41 + 1 * itemHeight - 1,
							menuFont.stringWidth(currentItems[1]), itemHeight - 2);
				}
			}
			cursorY = 41 + menuIndex * itemHeight;
		} else {
			if (isKeyDown(8) || isKeyDown(32)) {
				menuIndex--;
			} else if (isKeyDown(16)
					|| isKeyDown(64)) {
				menuIndex++;
			}
			if (menuIndex < 0) {
				menuIndex = mainMenuItems.length - 1;
			} else if (menuIndex >= mainMenuItems.length) {
				menuIndex = 0;
			}
			cursorY = 183;
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 176);
			if (logoImage == null) {
				logoImage = loadImage("/logo.png");
			}
			gfx.drawImage(logoImage, 0, 0, 20);
			drawMenuItem(gfx, currentItems[menuIndex], 88, cursorY);
			if (showCheatMenu
					&& ((lifeInfinite && menuIndex == 0)
							|| (invincibility && menuIndex == 1) || (invincible && menuIndex == 2))) {
				gfx.drawRect(88 - itemWidth / 2, 182, itemWidth, 20);
			}
			drawBackground(gfx);
		}
		// The arrows sit 5 pixels outside the item and move in and out with the bounce.
		int leftX = 88 - itemWidth / 2 - 5;
		int rightX = 88 + itemWidth / 2 + 5;
		if (currentItems == mainMenuItems) {
			TileMap.drawTile(gfx, 64, leftX + bobOffset, cursorY + (itemHeight - 2) / 2,
					10);
			TileMap.drawTile(gfx, 66, rightX - bobOffset, cursorY + (itemHeight - 2) / 2, 6);
		} else {
			TileMap.drawTile(gfx, 968, leftX + bobOffset, cursorY + (itemHeight - 2) / 2,
					10);
		}
		if (menuHit && menuPress == 4) {
			menuHit = false;
			menuPress = 0;
			menuIndex = 0;
			showCheatMenu = true;
			clearKeys();
			return;
		}
		// Confirm: cheat entries toggle an option or leave, and menu entries run the action at the
		// same index as their label in pauseMenuItems or mainMenuItems.
		if (isKeyDown(4)) {
			if (showCheatMenu) {
				switch (menuIndex) {
				case 0:
					lifeInfinite = !lifeInfinite;
					break;
				case 1:
					invincibility = !invincibility;
					break;
				case 2:
					menuIndex = 0;
					screen = 2;
					showCheatMenu = false;
					break;
				}
			} else {
				if (gameStarted) {
					switch (menuIndex) {
					case 0:
						startGame();
						break;
					case 1:
						toggleSound();
						break;
					case 2:
						screen = 6;
						break;
					case 3:
						screen = 10;
						break;
					case 4:
						screen = 3;
						break;
					}
				} else {
					switch (menuIndex) {
					case 0:
						// The logo is dropped before a level loads.
						if (logoImage != null) {
							logoImage = null;
						}
						if (needsReset) {
							stateTimer = 0;
						}
						score = 0;
						startGame();
						break;
					case 1:
						toggleSound();
						break;
					case 2:
						// Level select needs the ranking to know how many levels are open, and
						// starts the cursor on the last open one.
						loadTopList();
						selectedLevel = topLevels[0];
						screen = 12;
						break;
					case 3:
						screen = 9;
						break;
					case 4:
						screen = 6;
						break;
					case 5:
						screen = 5;
						break;
					case 6:
						screen = 3;
						break;
					}
				}
				menuPress = 0;
				menuHit = false;
			}
		} else if (isKeyDown(2)) {
			if (showCheatMenu) {
				screen = 2;
				showCheatMenu = false;
				menuIndex = 0;
			} else if (gameStarted) {
				startGame();
				menuIndex = 0;
			}
		}
		clearKeys();
	}

	/**
	 * Draws text centred at x with its top at y (anchor 17). A one-pixel outline comes from
	 * drawing the text at all eight neighbouring offsets in the outline colour before drawing it
	 * in the fill colour.
	 */
	private static void drawMenuItem(Graphics gfx, String text, int x, int y) {
		if (currentItems == mainMenuItems) {
			gfx.setColor(65280);
		} else {
			gfx.setColor(15597806);
		}
		gfx.setFont(menuFont);
		gfx.drawString(text, x - 1, y - 1, 17);
		gfx.drawString(text, x - 1, y + 1, 17);
		gfx.drawString(text, x + 1, y - 1, 17);
		gfx.drawString(text, x + 1, y + 1, 17);
		gfx.drawString(text, x, y - 1, 17);
		gfx.drawString(text, x + 1, y, 17);
		gfx.drawString(text, x, y + 1, 17);
		gfx.drawString(text, x - 1, y, 17);
		if (currentItems == mainMenuItems) {
			gfx.setColor(0);
		} else {
			gfx.setColor(16777130);
		}
		gfx.drawString(text, x, y, 17);
	}

	/**
	 * Loads the section named by levelId. It is public so the loader can run it, and it ends by
	 * setting levelLoaded, which updateLoading polls. It frees unused tiles, sets spawn counts,
	 * marks and loads the animations, section and shared tiles, reloads the ranking and saved
	 * state, and reads the message text. Example: levelId 26 gives spawnLimit 12, so after the 6
	 * counted at the start up to 6 replacements appear, and 12 kills clear it.
	 */
	public static void loadLevel() {
		// Tile ids that the HUD, menus, shop and intro draw, loaded along with the section.
		int[] tiles = { 600, 968, 1584, 144, 952, 960, 1632, 1576, 1592, 0, 56,
				64, 66, 48, 904, 1120, 936, 1576, 1520, 1104, 1624, 1512, 80,
				1640, 256, 72, 1288, 1328, 1600, 1336, 1608, 1504, 1616, 8,
				1280 };
		TileMap.unloadClean();
		System.gc();
		System.out.println("Run " + Runtime.getRuntime().freeMemory());
		// spawnLimit is set per section below and must match updateLevelClear's chain.
		spawned = 6;
		if (levelId == 0) {
			levelNumber = 1;
			spawnLimit = 8;
		} else if (levelId == 11) {
			spawnLimit = 8;
		} else if (levelId == 22) {
			spawnLimit = 8;
		} else if (levelId == 24) {
			spawnLimit = 8;
		} else if (levelId == 25) {
			spawnLimit = 8;
		} else if (levelId == 26) {
			spawnLimit = 12;
		} else if (levelId == 27) {
			spawnLimit = 12;
		} else if (levelId == 28) {
			spawnLimit = 12;
		} else if (levelId == 29) {
			spawnLimit = 12;
		} else if (levelId == 1) {
			spawnLimit = 12;
		} else if (levelId == 2) {
			spawnLimit = 16;
		} else if (levelId == 3) {
			spawnLimit = 16;
		} else if (levelId == 4) {
			spawnLimit = 16;
		} else if (levelId == 5) {
			spawnLimit = 16;
		} else if (levelId == 6) {
			spawnLimit = 16;
		} else if (levelId == 7) {
			spawnLimit = 20;
		} else if (levelId == 8) {
			spawnLimit = 20;
		} else if (levelId == 9) {
			spawnLimit = 20;
		} else if (levelId == 10) {
			spawnLimit = 20;
		} else if (levelId == 12) {
			spawnLimit = 20;
		} else if (levelId == 13) {
			spawnLimit = 24;
		} else if (levelId == 14) {
			spawnLimit = 24;
		} else if (levelId == 15) {
			spawnLimit = 24;
		} else if (levelId == 16) {
			spawnLimit = 24;
		} else if (levelId == 17) {
			spawnLimit = 24;
		} else if (levelId == 18) {
			spawnLimit = 28;
		} else if (levelId == 19) {
			spawnLimit = 28;
		} else if (levelId == 20) {
			spawnLimit = 28;
		} else if (levelId == 21) {
			spawnLimit = 28;
		} else if (levelId == 23) {
			spawnLimit = 28;
		}
		for (int i = 0; i < playerAnims.length; i++) {
			TileMap.markAnimationDirty(playerAnims[i]);
		}
		for (int i = 0; i < enemyDownAnims.length; i++) {
			TileMap.markAnimationDirty(enemyDownAnims[i]);
		}
		for (int i = 0; i < enemyUpAnims.length; i++) {
			TileMap.markAnimationDirty(enemyUpAnims[i]);
		}
		for (int i = 0; i < enemySideAnims.length; i++) {
			TileMap.markAnimationDirty(enemySideAnims[i]);
		}
		for (int i = 0; i < enemyDeathAnims.length; i++) {
			TileMap.markAnimationDirty(enemyDeathAnims[i]);
		}
		for (int i = 0; i < enemyAttackAnims.length; i++) {
			TileMap.markAnimationDirty(enemyAttackAnims[i]);
		}
		TileMap.loadSection(levelId);
		loadTopList();
		// Restores lives, powerUps and fastBall from the "state" record, replacing the in-memory
		// values on every load.
		loadSave();
		for (int i = 0; i < tiles.length; i++) {
			TileMap.markDirty(tiles[i]);
		}
		TileMap.loadDirtyTiles();
		loadCodeFile();
		levelLoaded = true;
	}

	/**
	 * Reads up to 32 bytes from /read.txt in a single read into code, using the platform default
	 * encoding.
	 */
	private static void loadCodeFile() {
		InputStream inputstream = "".getClass().getResourceAsStream(
				"/read.txt");
		byte[] bytes = new byte[32];
		try {
			int length = inputstream.read(bytes);
			code = new String(bytes, 0, length);
		} catch (IOException ioexception) {
		} finally {
			try {
				if (inputstream != null) {
					inputstream.close();
				}
			} catch (IOException ioexception) {
			}
		}
	}

	/**
	 * Reads record 1 of "state": a boolean and two ints, nine bytes. On an empty store it sets
	 * only the saved defaults and returns, leaving the live fields as they are; a record under 5
	 * bytes is ignored. Otherwise fastBall, powerUps and lives take the stored values.
	 */
	private static void loadSave() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("state", true);
			int records = recordstore.getNumRecords();
			if (records < 1) {
				savedFastBall = false;
				savedPowerUps = 4;
				savedLives = 4;
				recordstore.closeRecordStore();
				return;
			}
			byte[] bytes = recordstore.getRecord(1);
			recordstore.closeRecordStore();
			if (bytes == null || bytes.length < 5) {
				return;
			}
			DataInputStream datainputstream = new DataInputStream(
					new ByteArrayInputStream(bytes));
			savedFastBall = datainputstream.readBoolean();
			savedPowerUps = datainputstream.readInt();
			savedLives = datainputstream.readInt();
		} catch (Exception exception) {
			System.out.println("   loadSave err   !!!!");
			exception.printStackTrace();
		}
		fastBall = savedFastBall;
		powerUps = savedPowerUps;
		lives = savedLives;
	}

	/**
	 * Replaces the three ranking arrays and fills them from record 1 of "TopList". An empty store
	 * gives blank names, zero scores and level 1, so one level is open. A record under 90 bytes
	 * leaves the new arrays unfilled.
	 */
	private static void loadTopList() {
		topNames = new String[10];
		topScores = new int[10];
		topLevels = new int[10];
		try {
			RecordStore recordstore = RecordStore.openRecordStore("TopList", true);
			int records = recordstore.getNumRecords();
			if (records < 1) {
				for (int index = 0; index < 10; index++) {
					topNames[index] = " ";
					topScores[index] = 0;
					topLevels[index] = 1;
				}
			} else {
				byte[] bytes = recordstore.getRecord(1);
				if (bytes != null && bytes.length >= 90) {
					DataInputStream datainputstream = new DataInputStream(
							new ByteArrayInputStream(bytes));
					for (int index = 0; index < 10; index++) {
						topNames[index] = datainputstream.readUTF();
						topScores[index] = datainputstream.readInt();
						topLevels[index] = datainputstream.readInt();
					}
				}
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("   loadScore err   !!!!");
			exception.printStackTrace();
		}
	}

	/**
	 * Begins or resumes play: enables input, stops the blink and selects screen 4, which loads
	 * first if needed.
	 */
	private static final void startGame() {
		inputEnabled = true;
		blink = false;
		screen = 4;
	}

	/**
	 * Text page used by help and about. The pager is built from text on the first frame only, up
	 * and down scroll it, and back returns to the menu and discards it.
	 */
	private static final void drawTextPage(Graphics gfx, String text,
			String title) {
		gfx.setColor(255, 255, 255);
		gfx.fillRect(0, 0, 176, 220);
		if (textPager == null) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			textPager = new ScrollableText(font, text, 0, 20, 176, 208);
		}
		if (isKeyDown(8)) {
			textPager.scrollUp();
		}
		if (isKeyDown(16)) {
			textPager.scrollDown();
		}
		gfx.setColor(16777215);
		gfx.fillRect(0, 0, 176, 220);
		gfx.setColor(0);
		gfx.drawString(title, 88, 18, 33);
		textPager.paint(gfx, 0);
		if (isKeyDown(2)) {
			screen = 2;
			textPager = null;
		}
		clearKeys();
	}

	/**
	 * Does nothing when audio is already in the requested state. Turning it on sets the resource
	 * class and creates all players; turning it off closes and nulls each player, printing but
	 * ignoring close errors.
	 */
	private static void setSoundActive(boolean enabled) {
		if (enabled == audioEnabled) {
			return;
		}
		audioEnabled = enabled;
		if (audioEnabled) {
			resourceClass = "".getClass();
			createPlayers();
			return;
		}
		resourceClass = null;
		if (sfxEat != null) {
			try {
				sfxEat.close();
				sfxEat = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (musicBg != null) {
			try {
				musicBg.close();
				musicBg = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (musicWin != null) {
			try {
				musicWin.close();
				musicWin = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (logoMusic != null) {
			try {
				logoMusic.close();
				logoMusic = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (sfxAccept != null) {
			try {
				sfxAccept.close();
				sfxAccept = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (musicLost != null) {
			try {
				musicLost.close();
				musicLost = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (sfxNpcDead != null) {
			try {
				sfxNpcDead.close();
				sfxNpcDead = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (sfxSet != null) {
			try {
				sfxSet.close();
				sfxSet = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (sfxAccept != null) {
			try {
				sfxAccept.close();
				sfxAccept = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		if (sfxPlayerDead != null) {
			try {
				sfxPlayerDead.close();
				sfxPlayerDead = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	/**
	 * Creates the sound players in order; an exception stops the rest, which stay null and are
	 * skipped by playSound.
	 */
	private static final void createPlayers() {
		try {
			sfxSet = Manager.createPlayer(resourceClass
					.getResourceAsStream("/set.wav"), "audio/x-wav");
			sfxAccept = Manager.createPlayer(resourceClass
					.getResourceAsStream("/accept.wav"), "audio/x-wav");
			sfxEat = Manager.createPlayer(resourceClass
					.getResourceAsStream("/eat.wav"), "audio/x-wav");
			musicWin = Manager.createPlayer(resourceClass
					.getResourceAsStream("/win.mid"), "audio/midi");
			musicLost = Manager.createPlayer(resourceClass
					.getResourceAsStream("/lost.mid"), "audio/midi");
			sfxNpcDead = Manager.createPlayer(resourceClass
					.getResourceAsStream("/npcdead.wav"), "audio/x-wav");
			sfxPlayerDead = Manager.createPlayer(resourceClass
					.getResourceAsStream("/playerD.wav"), "audio/x-wav");
			musicBg = Manager.createPlayer(resourceClass
					.getResourceAsStream("/OldBG.mid"), "audio/midi");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Stops only the player started last; any others keep running.
	 */
	private static void stopMusic() {
		if (currentSound != null) {
			try {
				currentSound.stop();
				currentSound = null;
			} catch (MediaException mediaexception) {
				mediaexception.printStackTrace();
			}
		}
	}

	/**
	 * Creates a fresh logo player each time. It is registered with playerUpdate so it is closed
	 * when it ends, and prefetched so playSound can set its loop count. Any failure, including a
	 * missing resource class while audio is off, skips the music.
	 */
	private final void playLogo() {
		try {
			logoMusic = Manager.createPlayer(resourceClass
					.getResourceAsStream("/logo.mid"), "audio/midi");
			logoMusic.addPlayerListener(this);
			logoMusic.prefetch();
			startLogoMusic();
		} catch (Exception exception) {
			return;
		}
	}

	private static final void startLogoMusic() {
		playSound(logoMusic, 1);
	}

	private static final void playEat() {
		playSound(sfxEat, 1);
	}

	private static final void playNpcDead() {
		playSound(sfxNpcDead, 1);
	}

	private static final void playSet() {
		playSound(sfxSet, 1);
	}

	private static final void playAccept() {
		playSound(sfxAccept, 1);
	}

	private static final void playWin() {
		playSound(musicWin, 1);
	}

	private static final void playLost() {
		playSound(musicLost, 1);
	}

	private static final void playPlayerDead() {
		playSound(sfxPlayerDead, 1);
	}

	private static final void playBg() {
		playSound(musicBg, -1);
	}

	/**
	 * Plays one sound; loops -1 repeats without end. A player already past UNREALIZED first stops
	 * the current sound. The loop count is set only on a prefetched player, and others start with
	 * their current count. Errors are printed and ignored.
	 */
	private static final void playSound(Player player, int loops) {
		if (!audioEnabled || player == null) {
			return;
		}
		if (player.getState() != Player.UNREALIZED) {
			stopMusic();
		}
		currentSound = player;
		try {
			if (player.getState() == Player.PREFETCHED) {
				player.setLoopCount(loops);
			}
			player.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Only the logo player has this listener; it is closed when it reaches its end or is stopped.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (event == PlayerListener.END_OF_MEDIA
				|| event == PlayerListener.STOPPED) {
			try {
				logoMusic.close();
				logoMusic = null;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	/**
	 * One gameplay frame. For the first 36 frames only the level banner appears. After that,
	 * input, trail, pickups, player update, enemies and ball run in that order, with the ball
	 * drawn before or after the sprites according to ballInFront. The HUD, camera recentering,
	 * front tile layer, game-over tile and score follow.
	 */
	private static final void drawGame(Graphics gfx) {
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 208);
		// Kept for drawMessage and updateLevelClear.
		GameCanvas.gfx = gfx;
		introTicks++;
		TileMap.drawBack(gfx);
		if (introTicks < 36) {
			drawLevelIntro(gfx);
		} else {
			handleInput();
			if (ballLaid) {
				drawTrail(gfx);
			}
			if (pickups != null) {
				checkPickups();
				drawPickups(gfx);
			}
			updatePlayer();
			if (!ballInFront) {
				drawBall(gfx);
			}
			if (enemies != null) {
				updateEnemies();
				drawEnemies(gfx);
			} else {
				// Without enemies the player is drawn alone; otherwise drawEnemies places it among
				// them.
				drawPlayer(gfx);
			}
			if (ballInFront) {
				drawBall(gfx);
			}
		}
		drawHud(gfx);
		// Steps the camera 9 pixels per frame toward scrollX = playerX - 80 and scrollY = playerY
		// - 120, clamping at 8 and -16.
		if (recentering) {
			if (TileMap.scrollX > playerX - 88 + 8) {
				TileMap.scrollX -= 9;
			} else if (TileMap.scrollX <= 8) {
				TileMap.scrollX = 8;
			}
			if (TileMap.scrollX < playerX - 88 + 8) {
				TileMap.scrollX += 9;
			} else if (TileMap.scrollX <= 8) {
				TileMap.scrollX = 8;
			}
			if (TileMap.scrollY > playerY - 104 - 16) {
				TileMap.scrollY -= 9;
			} else if (TileMap.scrollY <= -16) {
				TileMap.scrollY = -16;
			}
			if (TileMap.scrollY < playerY - 104 - 16) {
				TileMap.scrollY += 9;
			} else if (TileMap.scrollY <= -16) {
				TileMap.scrollY = -16;
			}
		}
		// Recentering ends once scrollX is within playerX - 92 to playerX - 52 and scrollY within
		// playerY - 142 to playerY - 82. Example: a player at (200, 180) stops it for scrollX 108
		// to 148 and scrollY 38 to 98.
		if (((TileMap.scrollX - 16 >= playerX - 88 - 20) & (TileMap.scrollX - 16 <= playerX - 88 + 20))
				& (TileMap.scrollY + 8 <= playerY - 104 + 30 & TileMap.scrollY + 8 >= playerY
						- 104 - 30)) {
			recentering = false;
		}
		// The message slides down 10 pixels a frame to y 30, then stays there until noMagicTimer
		// reaches 30.
		if (noMagicTimer < 30) {
			drawMessage("\u9b54\u6cd5\u4e0d\u8db3", 70, (noMagicTimer > 3 ? 3 : noMagicTimer) * 10);
			noMagicTimer++;
		}
		TileMap.drawFront(gfx);
		if (noLives && !lifeInfinite) {
			TileMap.drawTile(GameCanvas.gfx, 1512, 88, 80, 3);
		}
		drawDigits(score, 106, 6, 6, gfx, 904);
		clearKeys();
	}

	/**
	 * Slides the banner in 4 pixels a frame through 0, 4, ... 48 and 52, then caps it at 50, after
	 * which the level number appears. Two-digit numbers start 6 pixels further left.
	 */
	private static void drawLevelIntro(Graphics gfx) {
		bannerX = bannerX < 50 ? bannerX + 4 : 50;
		TileMap.drawTile(gfx, 1520, bannerX, 50, 20);
		if (bannerX == 50) {
			if (levelNumber > 9) {
				drawNumber(gfx, levelNumber, 1104, 0, 75, 90, 16, 22);
			} else {
				drawNumber(gfx, levelNumber, 1104, 0, 81, 90, 16, 22);
			}
		}
		gfx.setClip(0, 0, 176, 208);
	}

	/**
	 * Draws the carried ball at its offset from the player; drawTrail draws a laid ball.
	 */
	private static void drawBall(Graphics gfx) {
		if (ballHeld) {
			TileMap.drawCell(gfx, ballAnim, ballFlip, ballFrame, playerX + ballOffX,
					playerY + ballOffY);
		}
	}

	/**
	 * Draws the yellow trail and the ball on it. While the ball is laid, segments join rows 0 to
	 * trailLength - 2, and an L-shaped joint runs from the last of them to the player: horizontal
	 * then vertical after a horizontal move, the reverse after a vertical one. With fewer than
	 * three rows no line is drawn. While it returns, only the segments ahead of the ball are
	 * drawn, and the ball advances along the rows.
	 */
	private static void drawTrail(Graphics gfx) {
		if (!ballReturning) {
			gfx.setColor(255, 255, 0);
			for (int index = 0; index <= trailLength - 3; index++) {
				gfx.drawLine(trail[index][1] - TileMap.scrollX,
						trail[index][2] - TileMap.scrollY, trail[index
								+ 1][1]
								- TileMap.scrollX, trail[index + 1][2]
								- TileMap.scrollY);
				if (trail[trailLength - 2][0] == 1
						|| trail[trailLength - 2][0] == 2) {
					gfx.drawLine(
							trail[trailLength - 2][1] - TileMap.scrollX,
							trail[trailLength - 2][2] - TileMap.scrollY,
							playerX - TileMap.scrollX, trail[trailLength
									- 2][2]
									- TileMap.scrollY);
					gfx.drawLine(playerX - TileMap.scrollX,
							trail[trailLength - 2][2] - TileMap.scrollY,
							playerX - TileMap.scrollX, playerY
									- TileMap.scrollY);
				}
				if (trail[trailLength - 2][0] == 3
						|| trail[trailLength - 2][0] == 4) {
					gfx.drawLine(
							trail[trailLength - 2][1] - TileMap.scrollX,
							trail[trailLength - 2][2] - TileMap.scrollY,
							trail[trailLength - 2][1] - TileMap.scrollX,
							playerY - TileMap.scrollY);
					gfx.drawLine(
							trail[trailLength - 2][1] - TileMap.scrollX,
							playerY - TileMap.scrollY, playerX
									- TileMap.scrollX, playerY
									- TileMap.scrollY);
				}
			}
			TileMap.drawCell(gfx, ballAnim, ballFlip, ballFrame, ballStartX,
					ballStartY);
		}
		if (ballReturning) {
			gfx.setColor(255, 255, 0);
			for (int index = trailIndex + 1; index <= trailLength - 3; index++) {
				gfx.drawLine(trail[index][1] - TileMap.scrollX,
						trail[index][2] - TileMap.scrollY, trail[index
								+ 1][1]
								- TileMap.scrollX, trail[index + 1][2]
								- TileMap.scrollY);
				if (trail[trailLength - 2][0] == 1
						|| trail[trailLength - 2][0] == 2) {
					gfx.drawLine(
							trail[trailLength - 2][1] - TileMap.scrollX,
							trail[trailLength - 2][2] - TileMap.scrollY,
							playerX - TileMap.scrollX, trail[trailLength
									- 2][2]
									- TileMap.scrollY);
					gfx.drawLine(playerX - TileMap.scrollX,
							trail[trailLength - 2][2] - TileMap.scrollY,
							playerX - TileMap.scrollX, playerY
									- TileMap.scrollY);
				}
				if (trail[trailLength - 2][0] == 3
						|| trail[trailLength - 2][0] == 4) {
					gfx.drawLine(
							trail[trailLength - 2][1] - TileMap.scrollX,
							trail[trailLength - 2][2] - TileMap.scrollY,
							trail[trailLength - 2][1] - TileMap.scrollX,
							playerY - TileMap.scrollY);
					gfx.drawLine(
							trail[trailLength - 2][1] - TileMap.scrollX,
							playerY - TileMap.scrollY, playerX
									- TileMap.scrollX, playerY
									- TileMap.scrollY);
				}
			}
			// Cycles the ball frame through 0 to 5.
			if (ballFrame <= 6) {
				ballFrame++;
			}
			if (ballFrame >= 6) {
				ballFrame = 0;
			}
			// Picks the ball animation from the direction stored in the row it is heading to.
			if (trail[trailIndex + 2][0] == 1) {
				ballAnim = 30;
			} else if (trail[trailIndex + 2][0] == 2) {
				ballAnim = 3;
			} else if (trail[trailIndex + 2][0] == 3) {
				ballAnim = 4;
			} else if (trail[trailIndex + 2][0] == 4) {
				ballAnim = 15;
			}
			// Interpolates between rows, dividing the difference before multiplying. Example: a
			// 16-pixel step with stepsPerTile 2 draws the ball at +0 and then +8, then moves on to
			// the next row.
			if (!fastBall) {
				TileMap.drawCell(
						gfx,
						ballAnim,
						ballFlip,
						ballFrame,
						trail[trailIndex + 1][1]
								+ (trail[trailIndex + 2][1] - trail[trailIndex + 1][1])
								/ stepsPerTile * stepCounter,
						trail[trailIndex + 1][2]
								+ (trail[trailIndex + 2][2] - trail[trailIndex + 1][2])
								/ stepsPerTile * stepCounter++);
				if (stepCounter == stepsPerTile) {
					stepCounter = 0;
				}
				if (stepCounter == 0) {
					trailIndex++;
				}
			} else {
				// With fastBall the ball jumps one row per frame.
				TileMap.drawCell(gfx, ballAnim, ballFlip, ballFrame,
						trail[trailIndex + 1][1], trail[trailIndex + 1][2]);
				trailIndex++;
			}
			// The ball is back: the trail rows are cleared, the ball returns to the player's hand,
			// and fire presses count from zero again.
			if (trailIndex >= trailLength - 2) {
				ballHeld = true;
				ballLaid = false;
				for (int index = 0; index < trailLength; index++) {
					trail[index][0] = 0;
					trail[index][1] = 0;
					trail[index][2] = 0;
				}
				trailLength = 1;
				trailIndex = 0;
				firePresses = 0;
				ballAnim = 3;
				ballFrame = 6;
				ballReturning = false;
			}
		}
	}

	/**
	 * Loading bar whose width grows by 100/47 pixel per frame from stateTimer, capped at 120, so
	 * it fills after 57 frames whatever the load progress.
	 */
	private static void drawLoadingBar(Graphics gfx) {
		gfx.setColor(6710886);
		gfx.drawRect(20, 111, 122, 4);
		int width = stateTimer++ * 100 / 47;
		gfx.setColor(255);
		gfx.fillRect(21, 112, width > 120 ? 120 : width, 3);
		gfx.setColor(255);
		gfx.drawString("\u52a0 \u8f7d \u4e2d . . . ", 88, 104, 33);
	}

	/**
	 * Applies this frame's key. A direction sets speed, sprite, probe and ball offsets and the
	 * moving state; otherwise fire lays or recalls the ball, and star or pound opens the shop.
	 * Only the first matching key in this order counts.
	 */
	private static void handleInput() {
		if (inputEnabled) {
			if (isKeyDown(32)) {
				ballInFront = false;
				ballOffX = 6;
				ballOffY = -8;
				facing = 2;
				probeOffset = -12;
				lastPressed = 32;
				playerState = 0;
				spriteId = 7;
				// Step of 4 plus the power-ups, negative for left.
				speedX = -(4 + powerUps);
				ballInFront = false;
			} else if (isKeyDown(64)) {
				ballInFront = false;
				ballOffX = -8;
				ballOffY = -8;
				facing = 0;
				probeOffset = 8;
				lastPressed = 64;
				playerState = 0;
				spriteId = 7;
				speedX = 4 + powerUps;
			} else if (isKeyDown(8)) {
				ballInFront = true;
				ballOffX = -1;
				ballOffY = 0;
				probeOffset = -12;
				lastPressed = 8;
				playerState = 0;
				spriteId = 23;
				speedY = -(4 + powerUps);
			} else if (isKeyDown(16)) {
				ballInFront = false;
				ballOffX = -1;
				ballOffY = -12;
				probeOffset = 8;
				lastPressed = 16;
				playerState = 0;
				spriteId = 16;
				speedY = 4 + powerUps;
			} else if (isKeyDown(128)) {
				// first press lays the ball, second press pulls it back along the trail
				firePresses++;
				// First press: the carried ball's position becomes trail row 0 and the ball's
				// resting point.
				if (firePresses == 1) {
					trail[0][1] = ballStartX = playerX + ballOffX;
					trail[0][2] = ballStartY = playerY + ballOffY;
					ballHeld = false;
					ballLaid = true;
					if (soundOn) {
						playSet();
					}
				}
				// Second press starts the return, which drawTrail and updateEnemies then carry
				// out.
				if (firePresses == 2) {
					ballReturning = true;
					if (soundOn) {
						playAccept();
					}
				}
				playerState = 3;
			} else if (isKeyDown(1024)) {
				screen = 13;
			}
		}
		clearKeys();
	}

	/**
	 * Builds the level from the loaded map. It resets the camera, ball and counters, then scans
	 * every layer for marker codes: 9, 7, 11 and 12 for enemy types 0 to 3, 4 for the gate, 1 for
	 * the start, and 5 and 2 for pickups worth 100 and 200. Finally it places the player and
	 * creates the enemies.
	 */
	private static void initLevel() {
		TileMap.scrollY = -16;
		TileMap.scrollX = 8;
		spawnCount = 0;
		int pickupIndex = 0;
		enemies = null;
		enemies = new Sprite[30];
		enemySpawns = null;
		enemySpawns = new int[46][3];
		pickups = null;
		pickups = new Aureole[8];
		playerState = 3;
		ballHeld = true;
		ballLaid = false;
		ballAnim = 3;
		ballFlip = 0;
		ballFrame = 6;
		ballOffX = -1;
		ballOffY = -17;
		ballInFront = false;
		idleCounter = 0;
		killCount = 0;
		introTicks = 0;
		bannerX = 0;
		firePresses = 0;
		goMask = TileMap.tileRows[0];
		junctionMask = TileMap.tileRows[1];
		for (int layer = 0; layer < TileMap.tileRows.length; layer++) {
			byte[] row = TileMap.tileRows[layer];
			int length = row.length;
			for (int cell = 0; cell < length; cell++) {
				// Converts a cell index to map pixels. Example: with mapWidth 20 and 16-pixel
				// tiles, cell 45 is column 5, row 2, so x 80 and y 32.
				int x = cell % TileMap.mapWidth * TileMap.tileWidth;
				int y = cell / TileMap.mapWidth
						* TileMap.tileHeight;
				if (TileMap.tileRows[layer][cell] == 9) {
					enemySpawns[spawnCount][0] = 0;
					enemySpawns[spawnCount][1] = x;
					enemySpawns[spawnCount++][2] = y;
				} else if (TileMap.tileRows[layer][cell] == 7) {
					enemySpawns[spawnCount][0] = 1;
					enemySpawns[spawnCount][1] = x;
					enemySpawns[spawnCount++][2] = y;
				} else if (TileMap.tileRows[layer][cell] == 11) {
					enemySpawns[spawnCount][0] = 2;
					enemySpawns[spawnCount][1] = x;
					enemySpawns[spawnCount++][2] = y;
				} else if (TileMap.tileRows[layer][cell] == 12) {
					enemySpawns[spawnCount][0] = 3;
					enemySpawns[spawnCount][1] = x;
					enemySpawns[spawnCount++][2] = y;
				} else if (TileMap.tileRows[layer][cell] == 4) {
					gateX = x + 8;
					gateY = y + 8;
				} else if (TileMap.tileRows[layer][cell] == 1) {
					startX = x + 8;
					startY = y + 8;
				} else if (TileMap.tileRows[layer][cell] == 5)
					pickups[pickupIndex++] = new Aureole(x, y, 1120);
				else if (TileMap.tileRows[layer][cell] == 2)
					pickups[pickupIndex++] = new Aureole(x, y, 936);
			}
		}
		playerX = startX;
		// The start position is 4 pixels below the start cell's centre.
		playerY = startY + 4;
		spawnEnemies();
	}

	/**
	 * HUD: lives, ball status icon, fastBall icon and power-up count, plus the bouncing soft-key
	 * label. It advances the shared bounce once more.
	 */
	private static void drawHud(Graphics gfx) {
		TileMap.drawTile(gfx, 600, 0, 0, 20);
		TileMap.drawTile(gfx, 968, 18, 2, 20);
		TileMap.drawTile(gfx, 72, 35, 9, 20);
		drawNumber(gfx, lives, 256, 3, 45, 9, 8, 8);
		if (ballLaid) {
			TileMap.drawTile(gfx, 952, 0, 20, 20);
		}
		if (ballHeld) {
			TileMap.drawTile(gfx, 960, 0, 20, 20);
		}
		if (fastBall) {
			TileMap.drawTile(gfx, 1592, 66, 20, 20);
		}
		if (powerUps >= 1) {
			TileMap.drawTile(gfx, 1584, 114, 20, 20);
			TileMap.drawTile(gfx, 72, 146, 28, 20);
			drawNumber(gfx, powerUps, 256, 3, 160, 29, 8, 8);
		}
		if ((bobDir && --bobOffset <= 0)
				|| (!bobDir && ++bobOffset >= 2)) {
			bobDir = !bobDir;
		}
		TileMap.drawTile(gfx, 0, 2, 208 - bobOffset, 36);
		TileMap.drawTile(gfx, 1280, 176, 208, 40);
	}

	/**
	 * Draws value as exactly digits glyphs, right to left from its lowest digit, each 8 pixels
	 * wide and clipped to 8x9. Short numbers are zero-padded and digits beyond the width are
	 * dropped. Example: 305 with 6 digits shows 000305.
	 */
	private static void drawDigits(int value, int x, int y, int digits,
			Graphics gfx, int tile) {
		int drawX = x + (digits - 1) * 8;
		for (; --digits >= 0; drawX -= 8) {
			int digit = value % 10;
			value /= 10;
			gfx.setClip(drawX, y, 8, 9);
			TileMap.drawTile(gfx, tile, drawX - (digit << 3), y, 20);
		}
		gfx.setClip(0, 0, 176, 208);
	}

	/**
	 * Loading-screen frame: draws the bar, creates the loader once and calls startThread every
	 * frame. When levelLoaded becomes true it resets the player and builds the level with
	 * initLevel, so play starts on the next frame.
	 */
	private static void updateLoading(Graphics gfx) {
		drawBackground(gfx);
		drawLoadingBar(gfx);
		if (!loaderStarted) {
			loaderStarted = true;
			loadingTask = new GameLoop();
		}
		loadingTask.startThread();
		if (!levelLoaded) {
			return;
		}
		inputEnabled = true;
		loading = false;
		blink = false;
		TileMap.scrollX = 0;
		health = 180;
		noLives = false;
		spriteId = 26;
		playerState = 1;
		facing = 0;
		initLevel();
	}

	/**
	 * Draws pickups centred (anchor 3) 6 pixels right of their stored x, in screen coordinates.
	 */
	private static void drawPickups(Graphics gfx) {
		for (int index = pickups.length - 1; index >= 0; index--) {
			if (pickups[index] != null) {
				TileMap.drawTile(gfx, pickups[index].imageID, pickups[index].aureoleX + 6 - TileMap.scrollX,
						pickups[index].aureoleY - TileMap.scrollY, 3);
			}
		}
	}

	/**
	 * Collects pickups within 24 pixels horizontally and 12 vertically of the player, unless the
	 * player is hit, dying or respawning; tile 1120 scores 100 and 936 scores 200.
	 */
	private static void checkPickups() {
		viewRight = TileMap.scrollX + 176;
		for (int index = pickups.length - 1; index >= 0; index--) {
			if (pickups[index] != null && pickups[index].aureoleX <= viewRight) {
				dx = Math.abs(playerX - pickups[index].aureoleX);
				dy = Math.abs(playerY - pickups[index].aureoleY);
				if (dx < 24 && dy < 12 && (playerState != 2 && playerState != 7 && playerState != 6)) {
					if (pickups[index].imageID == 1120) {
						score += 100;
						pickups[index] = null;
						if (soundOn) {
							playEat();
						}
					} else if (pickups[index].imageID == 936) {
						score += 200;
						pickups[index] = null;
						if (soundOn) {
							playEat();
						}
					}
				}
			}
		}
	}

	/**
	 * Advances the player phase once per frame. Only state 0 moves the player and extends the
	 * trail; the timed states count stateTimer and hand over to the next state.
	 */
	private static void updatePlayer() {
		switch (playerState) {
		case 0:
			// Moves while the horizontal key is held. When the next cell is not walkable or the
			// player is off the row centre, it snaps the player to the current cell centre.
			if (lastReleased != lastPressed && (lastPressed == 32 || lastPressed == 64)) {
				if (canMoveHorizontal(playerX, playerY, probeOffset)) {
					playerX += speedX;
					moveCamera();
				} else {
					playerX = playerX - playerX % 16 + 8;
					playerY = playerY - playerY % 16 + 8;
				}
				// With the ball laid, each move records grid centres. Example: with rows ending
				// (24,40), (40,40), stepping back into (24,40) drops the (40,40) row, and since x
				// then equals the last row nothing is added.
				if (ballLaid) {
					lastGridX = playerX - playerX % 16 + 8;
					lastGridY = playerY - playerY % 16 + 8;
					// stepping back onto the previous point shortens the trail
					if (trailLength - 2 > 0 && lastGridX == trail[trailLength - 2][1]
							&& lastGridY == trail[trailLength - 2][2]) {
						trailLength--;
					}
					if (lastPressed == 64) {
						trail[trailLength][0] = 2;
					}
					if (lastPressed == 32) {
						trail[trailLength][0] = 1;
					}
					if (trail[trailLength - 1][1] != lastGridX) {
						trail[trailLength][1] = lastGridX;
						trail[trailLength++][2] = lastGridY;
						// Leaves 166 spare rows; at 834 rows the ball is recalled as if fire had
						// been pressed twice.
						if (trailLength >= trail.length - 166) {
							ballReturning = true;
							firePresses = 2;
						}
					}
				}
				break;
			}
			// Vertical movement, with the same trail rules tested on y.
			if (lastReleased != lastPressed && (lastPressed == 8 || lastPressed == 16)) {
				if (canMoveVertical(playerX, playerY, probeOffset)) {
					playerY += speedY;
					moveCamera();
				} else {
					playerX = playerX - playerX % 16 + 8;
					playerY = playerY - playerY % 16 + 8;
				}
				if (ballLaid) {
					lastGridX = playerX - playerX % 16 + 8;
					lastGridY = playerY - playerY % 16 + 8;
					if (trailLength - 2 > 0 && lastGridX == trail[trailLength - 2][1]
							&& lastGridY == trail[trailLength - 2][2]) {
						trailLength--;
					}
					if (lastPressed == 16) {
						trail[trailLength][0] = 4;
					}
					if (lastPressed == 8) {
						trail[trailLength][0] = 3;
					}
					if (trail[trailLength - 1][2] != lastGridY) {
						trail[trailLength][1] = lastGridX;
						trail[trailLength++][2] = lastGridY;
						if (trailLength >= trail.length - 166) {
							ballReturning = true;
							firePresses = 2;
						}
					}
				}
				break;
			}
			// With no key held the player stands.
			playerState = 1;
			break;
		case 1:
			animFrame = 0;
			break;
		case 2:
			// Hit countdown from 30: input goes off at 30, and the player dies if health is gone;
			// input returns and the player idles at 0.
			if (stateTimer == 30) {
				clearKeys();
				inputEnabled = false;
				if (health < 1) {
					playerState = 7;
					break;
				}
				effect = new Aureole(playerX, playerY - 45);
			} else if (stateTimer == 0) {
				spriteId = 26;
				animFrame = 0;
				inputEnabled = true;
				playerState = 1;
			}
			stateTimer--;
			break;
		case 3:
			animFrame = 0;
			break;
		case 6:
			// respawn at the start point
			clearKeys();
			// Gives 60 frames of protection.
			firePresses = 0;
			invulnTimer = 60;
			inputEnabled = true;
			playerX = startX;
			playerY = startY;
			recentering = true;
			ballHeld = true;
			ballStartX = playerX + ballOffX;
			ballStartY = playerY + ballOffY - 4;
			ballLaid = false;
			stepsPerTile = 2;
			stepCounter = 0;
			spriteId = 26;
			animFrame = 0;
			playerState = 1;
			break;
		case 7:
			// player is dying
			inputEnabled = false;
			// The trail is cleared on every frame of dying.
			for (int index = 0; index < trailLength; index++) {
				trail[index][0] = 0;
				trail[index][1] = 0;
				trail[index][2] = 0;
			}
			trailLength = 1;
			trailIndex = 0;
			// At 30 the death effect plays and state is saved; with no lives left the shop opens
			// on the lives offer. The countdown pauses there, since only screen 4 runs
			// updatePlayer.
			if (stateTimer == 30) {
				effect = new Aureole(playerX, playerY - 25);
				saveState();
				if (lives <= 0) {
					shopIndex = 2;
					screen = 13;
				}
				noLives = lives == 0;
				animFrame = 0;
				clearKeys();
			} else if (stateTimer > 0 && stateTimer < 27) {
				inputEnabled = false;
				spriteId = 8;
				animFrame = 5;
			} else if (stateTimer == 0) {
				// At 0 a life is spent and the player respawns. Example: with 1 life the test
				// passes and lives drops to 0. The next death opens the shop, and if nothing is
				// bought the test fails, lives is set to 0 and the run ends at name entry.
				if (lifeInfinite) {
					playerState = 6;
				} else if (lives-- > 0) {
					playerState = 6;
					animFrame = 3;
				} else {
					if (soundOn) {
						playLost();
					}
					levelId = 0;
					lives = 0;
					playerState = 1;
					enemies = null;
					pickups = null;
					gameStarted = false;
					loading = true;
					levelLoaded = false;
					loaderStarted = false;
					inputEnabled = true;
					screen = 11;
				}
			}
			stateTimer--;
			break;
		case 8:
			// level cleared
			if (stateTimer == 36) {
				// Counts up from the current stateTimer: the win music plays and state is saved at
				// 36, and after 42 the trail is cleared and the level-cleared screen follows.
				if (soundOn) {
					playWin();
				}
				saveState();
			}
			inputEnabled = false;
			if (stateTimer > 36) {
				animFrame = 11;
			}
			if (stateTimer > 42) {
				stateTimer = 0;
				System.gc();
				loading = true;
				levelLoaded = false;
				loaderStarted = false;
				needsReset = false;
				for (int index = 0; index < trailLength; index++) {
					trail[index][0] = 0;
					trail[index][1] = 0;
					trail[index][2] = 0;
				}
				trailLength = 1;
				trailIndex = 0;
				firePresses = 0;
				stepsPerTile = 2;
				stepCounter = 0;
				screen = 8;
			}
			stateTimer++;
			break;
		default:
			break;
		}
		// The blink alternates between even and odd frames while protection lasts.
		if (invulnTimer > 0) {
			blink = invulnTimer % 2 == 0;
			invulnTimer--;
		}
	}

	/**
	 * Follows the player only inside a window: for x 96 to 225 the player is kept at screen x 88,
	 * and for y 88 to 169 at screen y 104. Outside that window the camera stays where it is.
	 */
	private static void moveCamera() {
		if (playerX >= 96 && playerX <= 225) {
			TileMap.scrollX = playerX - 88;
		}
		if (playerY >= 88 && playerY <= 169) {
			TileMap.scrollY = playerY - 104;
		}
	}

	/**
	 * One enemy frame: checks for level clear, sorts, then for each enemy handles activation, ball
	 * and player contact, direction choice at junctions, blinking and its state.
	 */
	private static void updateEnemies() {
		viewRight = TileMap.scrollX + 176;
		if (killCount == spawnLimit) {
			spriteId = 9;
			playerState = 8;
		}
		// order by y, largest first; drawing runs from the end
		for (int i = enemies.length - 1; i > 0; i--) {
			if (enemies[i] != null) {
				for (int j = i - 1; j >= 0; j--) {
					if (enemies[j] != null && enemies[j].posY < enemies[i].posY) {
						currentEnemy = enemies[j];
						enemies[j] = enemies[i];
						enemies[i] = currentEnemy;
					}
				}
			}
		}
		for (int i = enemies.length - 1; i >= 0; i--) {
			if (enemies[i] != null) {
				currentEnemy = enemies[i];
				// An enemy waits until its x comes within the visible width, then stays active.
				if (!currentEnemy.active) {
					if (currentEnemy.posX >= viewRight) {
						continue;
					}
					currentEnemy.active = true;
				}
				dx = Math.abs(playerX - currentEnemy.posX);
				dy = Math.abs(playerY - currentEnemy.posY);
				// The kill test uses the trail row the ball last passed.
				ballDx = Math.abs(trail[trailIndex][1] - currentEnemy.posX);
				ballDy = Math.abs(trail[trailIndex][2] - currentEnemy.posY);
				enemyType = currentEnemy.type;
				if (enemyType < 10 && enemyType > -1) {
					// hit by the returning ball
					if (ballReturning && ballDx < 21 && ballDy < 21 && currentEnemy.state != 6) {
						// Knockback for this kill.
						enemyDx = random.nextInt() % 20;
						enemyDy = random.nextInt() % 18;
						currentEnemy.stateTimer = 0;
						currentEnemy.state = 6;
					}
					// touching the player
					if (!invincibility && dx < 15 && dy < 15 && invulnTimer == 0 && canBeHit()
							&& currentEnemy.state != 6 && currentEnemy.blinkTimer == 0) {
						// A touch starts the dying countdown from 30.
						stateTimer = 30;
						spriteId = 8;
						playerState = 7;
						inputEnabled = false;
						if (soundOn) {
							playPlayerDead();
						}
					}
					// At junction centres an enemy picks a new direction, mostly toward the
					// player. While the player cannot be hit it keeps its state but is still
					// realigned.
					if (isJunction(currentEnemy.posX, currentEnemy.posY, 0) && currentEnemy.state != 4) {
						if (canBeHit()) {
							currentEnemy.state = chooseDirection(currentEnemy);
						}
						applyDirection(currentEnemy);
					}
					// The blink timer hides the enemy on even counts.
					if (currentEnemy.blinkTimer > 0) {
						if (currentEnemy.blinkTimer-- % 2 == 0) {
							currentEnemy.hidden = true;
						} else {
							currentEnemy.hidden = false;
						}
					}
					switch (currentEnemy.state) {
					// States 0 to 3 move down, left, right and up while the next cell is walkable.
					// When blocked, the enemy picks a random direction, and type 2 may also pick
					// 4, the attack.
					case 0:
						if (canMoveVertical(currentEnemy.posX + probeX, currentEnemy.posY + probeY,
								currentEnemy.probeOffset)) {
							currentEnemy.posY += currentEnemy.speedDown;
							break;
						}
						currentEnemy.state = Math.abs(random.nextInt() % (currentEnemy.type == 2 ? 5 : 4));
						applyDirection(currentEnemy);
						break;
					case 1:
						if (canMoveHorizontal(currentEnemy.posX + probeX, currentEnemy.posY + probeY,
								currentEnemy.probeOffset)) {
							currentEnemy.posX += currentEnemy.speedLeft;
							break;
						}
						currentEnemy.state = Math.abs(random.nextInt() % (currentEnemy.type == 2 ? 5 : 4));
						applyDirection(currentEnemy);
						break;
					case 2:
						if (canMoveHorizontal(currentEnemy.posX + probeX, currentEnemy.posY + probeY,
								currentEnemy.probeOffset)) {
							currentEnemy.posX += currentEnemy.speedRight;
							break;
						}
						currentEnemy.state = Math.abs(random.nextInt() % (currentEnemy.type == 2 ? 5 : 4));
						applyDirection(currentEnemy);
						break;
					case 3:
						if (canMoveVertical(currentEnemy.posX + probeX, currentEnemy.posY + probeY,
								currentEnemy.probeOffset)) {
							currentEnemy.posY += currentEnemy.speedUp;
							break;
						}
						currentEnemy.state = Math.abs(random.nextInt() % (currentEnemy.type == 2 ? 5 : 4));
						applyDirection(currentEnemy);
						break;
					case 4:
						// attack
						if (currentEnemy.stateTimer++ == 0) {
							// Attack: the enemy freezes on the first frame, tests for a hit on the
							// second, and moves again when the counter reaches 12.
							currentEnemy.anim = enemyAttackAnims[0];
							currentEnemy.setSpeeds(0, 0, 0, 0);
							currentEnemy.frame = 0;
							break;
						}
						if (currentEnemy.stateTimer == 2) {
							// Reach is measured from a point 20 pixels ahead of the enemy.
							// Example: facing left (direction 2) at x 100 with the player at 85
							// gives |85 - 100 + 20| = 5, a hit if dy is under 10.
							int reach = Math.abs(currentEnemy.direction == 2 ? playerX - currentEnemy.posX + 20
									: playerX - currentEnemy.posX - 20);
							if (reach < 26 && dy < 10 && invulnTimer == 0 && canBeHit()) {
								stateTimer = 30;
								spriteId = 11;
								playerState = 7;
							}
							break;
						}
						if (currentEnemy.stateTimer == 12) {
							currentEnemy.state = Math.abs(random.nextInt() % 4);
							currentEnemy.setSpeeds(-3, 3, 3, -3);
							applyDirection(currentEnemy);
							currentEnemy.stateTimer = 0;
						}
						break;
					case 5:
						// The enemy stands still with a blink on the first frame and moves again
						// after 150 counts of the shared counter.
						if (idleCounter++ == 0) {
							currentEnemy.setSpeeds(0, 0, 0, 0);
							currentEnemy.blinkTimer = 25;
							break;
						}
						if (idleCounter > 150) {
							currentEnemy.state = Math.abs(random.nextInt() % 4);
							applyDirection(currentEnemy);
							currentEnemy.setSpeeds(-3, 3, 3, -3);
						}
						break;
					case 6:
						// dying
						if (currentEnemy.stateTimer++ == 0) {
							// Death: score and effect on the first frame, knockback on the next
							// two, and removal when the counter reaches 4.
							currentEnemy.anim = enemyDeathAnims[enemyType];
							currentEnemy.deathEffect = new Aureole(currentEnemy.posX, currentEnemy.posY - 40);
							score += 100;
							if (soundOn) {
								playNpcDead();
							}
							break;
						}
						if (currentEnemy.stateTimer > 0 && currentEnemy.stateTimer < 4) {
							currentEnemy.posX += enemyDx;
							currentEnemy.posY += enemyDy;
							break;
						}
						if (currentEnemy.stateTimer == 4) {
							// The kill counts, and a replacement of the same type appears at the
							// gate while the spawn limit allows.
							enemies[i] = null;
							killCount++;
							if (spawned < spawnLimit) {
								spawnEnemy();
							}
							System.out.println("killNumber = " + killCount);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Adds a replacement of currentEnemy's type at the gate in the next free slot and counts it;
	 * other types add nothing.
	 */
	private static void spawnEnemy() {
		switch (currentEnemy.type) {
		case 0:
			enemies[enemyIndex++] = new Sprite(0, gateX, gateY, 18);
			break;
		case 1:
			enemies[enemyIndex++] = new Sprite(1, gateX, gateY, 17);
			break;
		case 2:
			enemies[enemyIndex++] = new Sprite(2, gateX, gateY, 12);
			break;
		case 3:
			enemies[enemyIndex++] = new Sprite(3, gateX, gateY, 29);
			break;
		default:
			return;
		}
		spawned++;
	}

	/**
	 * Returns the next state for an enemy at a junction. It probes the cells 8 pixels below, left,
	 * right and above, in state order. For each walkable one, about one time in five a random
	 * direction replaces the choice so far; otherwise the probe closest to the player by squared
	 * distance wins. The result is -1 when no neighbour is walkable.
	 */
	private static int chooseDirection(Sprite enemy) {
		int bestDistance = 999999;
		int direction = -1;
		int[] offsetX = { 0, -8, 8, 0 };
		int[] offsetY = { 8, 0, 0, -8 };
		for (int index = 0; index < 4; index++) {
			int x = enemy.posX + offsetX[index];
			int y = enemy.posY + offsetY[index];
			if (goMask[y / TileMap.tileHeight * TileMap.mapWidth + x / TileMap.tileWidth] == 3) {
				if (Math.abs(random.nextInt() % 5) > 3) {
					direction = enemy.type == 2 ? Math.abs(random.nextInt() % 5) : Math.abs(random.nextInt() % 4);
				} else {
					// otherwise head toward the player
					int distance = (playerX - x) * (playerX - x) + (playerY - y) * (playerY - y);
					// Keeps only a strictly closer probe, so ties go to the earlier direction.
					if (distance >= bestDistance) {
						continue;
					}
					bestDistance = distance;
					direction = index;
				}
			}
		}
		return direction;
	}

	/**
	 * Puts an enemy on its new course: resets timer and frame, snaps the position to its cell
	 * centre, and sets probe offset, facing and animation from the state. Example: posX 37 snaps
	 * to 32 + 8 = 40.
	 */
	private static void applyDirection(Sprite enemy) {
		enemy.stateTimer = 0;
		enemy.frame = 0;
		switch (enemy.state) {
		case 0:
			enemy.probeOffset = 8;
			enemy.direction = 0;
			enemy.anim = enemyDownAnims[enemy.type];
			enemy.posX = enemy.posX - enemy.posX % 16 + 8;
			enemy.posY = enemy.posY - enemy.posY % 16 + 8;
			return;
		case 1:
			enemy.probeOffset = -12;
			enemy.posX = enemy.posX - enemy.posX % 16 + 8;
			enemy.posY = enemy.posY - enemy.posY % 16 + 8;
			enemy.direction = 2;
			enemy.anim = enemySideAnims[enemy.type];
			return;
		case 2:
			enemy.probeOffset = 8;
			enemy.posX = enemy.posX - enemy.posX % 16 + 8;
			enemy.posY = enemy.posY - enemy.posY % 16 + 8;
			enemy.direction = 0;
			enemy.anim = enemySideAnims[enemy.type];
			return;
		case 3:
			enemy.probeOffset = -12;
			enemy.posX = enemy.posX - enemy.posX % 16 + 8;
			enemy.posY = enemy.posY - enemy.posY % 16 + 8;
			enemy.direction = 0;
			enemy.anim = enemyUpAnims[enemy.type];
			return;
		default:
			return;
		}
	}

	/**
	 * Draws active enemies from the end of the sorted array, lowest y first, so nearer ones cover
	 * farther ones.
	 */
	private static void drawEnemies(Graphics gfx) {
		for (int index = enemies.length - 1; index >= 0; index--) {
			if (enemies[index] != null && enemies[index].active) {
				currentEnemy = enemies[index];
				// the player is drawn between the enemies above and below it
				if (!playerDrawn && playerY < currentEnemy.posY) {
					// The player is drawn before the first enemy that is lower on screen than it;
					// if none is, it is drawn after all of them.
					drawPlayer(gfx);
					playerDrawn = true;
				}
				if (!currentEnemy.hidden) {
					// A changed animation starts at frame 0.
					if (currentEnemy.lastAnim != currentEnemy.anim) {
						currentEnemy.frame = 0;
					}
					if (currentEnemy.state == 8) {
						currentEnemy.frame = TileMap.drawCell(gfx, currentEnemy.anim, currentEnemy.direction,
								currentEnemy.frame, currentEnemy.posX, currentEnemy.posY + shadowOffsetY);
					} else {
						currentEnemy.frame = TileMap.drawCell(gfx, currentEnemy.anim, currentEnemy.direction,
								currentEnemy.frame, currentEnemy.posX, currentEnemy.posY);
					}
					currentEnemy.lastAnim = currentEnemy.anim;
					// The death effect is dropped once its animation wraps to frame 0.
					if (currentEnemy.deathEffect != null) {
						currentEnemy.deathEffect.frameNo = TileMap.drawCell(gfx, currentEnemy.deathEffect.imageID, 0,
								currentEnemy.deathEffect.frameNo, currentEnemy.deathEffect.aureoleX,
								currentEnemy.deathEffect.aureoleY);
						if (currentEnemy.deathEffect.frameNo == 0) {
							currentEnemy.deathEffect = null;
						}
					}
				}
			}
		}
		if (!playerDrawn) {
			drawPlayer(gfx);
			return;
		}
		playerDrawn = false;
	}

	/**
	 * Skipped on blink frames; drawCell returns the next frame to show.
	 */
	private static void drawPlayer(Graphics gfx) {
		if (!blink) {
			if (prevSpriteId != spriteId) {
				animFrame = 0;
			}
			animFrame = TileMap.drawCell(gfx, spriteId, facing, animFrame, playerX, playerY);
			if (effect != null) {
				effect.frameNo = TileMap.drawCell(gfx, effect.imageID, 0, effect.frameNo, effect.aureoleX, effect.aureoleY);
				if (effect.frameNo == 0) {
					effect = null;
				}
			}
			prevSpriteId = spriteId;
		}
	}

	/**
	 * Draws top-left anchored text through the Graphics kept by drawGame.
	 */
	private static void drawMessage(String text, int x, int y) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		gfx.setColor(16733695);
		gfx.setFont(font);
		gfx.drawString(text, x, y, 20);
	}

	/**
	 * False while the player is hit, dying or respawning.
	 */
	private static boolean canBeHit() {
		if (playerState != 2 && playerState != 7 && playerState != 6) {
			return true;
		}
		return false;
	}

	/**
	 * Walkable when the cell at x + offset in the player's row holds 3 and y sits on a row centre
	 * (y % 16 == 8). Example: y 40 passes and y 44 fails. The alignment test uses 16 while the
	 * index uses TileMap's tile size, which assumes 16-pixel tiles.
	 */
	private static boolean canMoveHorizontal(int x, int y, int offset) {
		if (goMask[y / TileMap.tileHeight * TileMap.mapWidth + (x + offset) / TileMap.tileWidth] == 3
				&& y == y - y % 16 + 8) {
			return true;
		}
		return false;
	}

	/**
	 * Vertical form of the test: the cell at y + offset in the column must hold 3, and x must sit
	 * on a column centre.
	 */
	private static boolean canMoveVertical(int x, int y, int offset) {
		if (goMask[(y + offset) / TileMap.tileHeight * TileMap.mapWidth + x / TileMap.tileWidth] == 3
				&& x == x - x % 16 + 8) {
			return true;
		}
		return false;
	}

	/**
	 * True only at the exact centre of a cell marked 6.
	 */
	private static boolean isJunction(int x, int y, int offset) {
		if (junctionMask[(y + offset) / TileMap.tileHeight * TileMap.mapWidth + x / TileMap.tileWidth] == 6
				&& x == x - x % 16 + 8 && y == y - y % 16 + 8) {
			return true;
		}
		return false;
	}

	/**
	 * Empties the enemy slots and creates one enemy per spawn row, all with the same speeds and a
	 * random starting direction from 0 to 3.
	 */
	private static void spawnEnemies() {
		enemyIndex = 0;
		for (int index = enemies.length - 1; index >= 0; index--) {
			enemies[index] = null;
		}
		for (int index = 0; index < spawnCount; index++) {
			int x = enemySpawns[index][1];
			int type = enemySpawns[index][0];
			int y = enemySpawns[index][2];
			switch (type) {
			case 0:
				enemies[enemyIndex] = new Sprite(0, x, y, 10);
				enemies[enemyIndex++].setSpeeds(-3, 3, 3, -3);
				break;
			case 1:
				enemies[enemyIndex] = new Sprite(1, x, y, 21);
				enemies[enemyIndex++].setSpeeds(-3, 3, 3, -3);
				break;
			case 2:
				enemies[enemyIndex] = new Sprite(2, x, y, 19);
				enemies[enemyIndex++].setSpeeds(-3, 3, 3, -3);
				break;
			case 3:
				enemies[enemyIndex] = new Sprite(3, x, y, 25);
				enemies[enemyIndex++].setSpeeds(-3, 3, 3, -3);
				break;
			default:
				break;
			}
			enemies[enemyIndex - 1].state = Math.abs(random.nextInt() % 4);
		}
	}

	/**
	 * Sends text to number through the wireless messaging API. An IOException or a null new
	 * message makes it call itself again, and other errors give false. It returns true only when
	 * the send completed and the connection closed.
	 */
	private boolean sendSms(String number, String text) {
		MessageConnection connection = null;
		boolean sent = true;
		try {
			String address = "sms://" + number;
			connection = (MessageConnection) Connector.open(address);
			if (connection.newMessage(MessageConnection.TEXT_MESSAGE) == null) {
				return sendSms(number, text);
			}
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setAddress(address);
			message.setPayloadText(text);
			connection.send(message);
		} catch (IOException ioexception) {
			return sendSms(number, text);
		} catch (Throwable throwable) {
			sent = false;
		}
		if (connection != null) {
			try {
				connection.close();
				return sent;
			} catch (Exception exception) {
				return false;
			}
		}
		return false;
	}

	/**
	 * OK adds the score under the typed name and shows the ranking; the other command skips saving
	 * and returns to the menu.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			addTopScore(nameField.getString(), score);
			Display.getDisplay(HMIDlet.instance).setCurrent(instance);
			screen = 9;
		} else {
			Display.getDisplay(HMIDlet.instance).setCurrent(instance);
			screen = 2;
		}
	}

	/**
	 * Writes fastBall, powerUps and lives as a boolean and two ints into record 1 of "state",
	 * adding the record on first use.
	 */
	private static void saveState() {
		savedFastBall = fastBall;
		savedPowerUps = powerUps;
		savedLives = lives;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		try {
			output.writeBoolean(savedFastBall);
			output.writeInt(savedPowerUps);
			output.writeInt(savedLives);
			byte[] data = bytes.toByteArray();
			RecordStore recordstore = RecordStore.openRecordStore("state", true);
			if (recordstore.getNumRecords() < 1) {
				recordstore.addRecord(data, 0, data.length);
			} else {
				recordstore.setRecord(1, data, 0, data.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("saveState  err  !!");
			exception.printStackTrace();
		}
		System.out.println("Savestate!");
	}

	/**
	 * Places value in the ranking if it beats a stored score. It overwrites the last row and
	 * bubbles that row up one place per pass, then saves. Example: scores 500, 300, 0 and so on
	 * with value 400 end as 500, 400, 300, with selectedRow 2. Zero or negative scores are not
	 * recorded.
	 */
	private void addTopScore(String name, int value) {
		if (value <= 0) {
			return;
		}
		int rank;
		// rank ends at the first row whose score is below value; only its range check is used
		// afterwards.
		for (rank = 0; rank < 10 && topScores[rank] >= value; rank++) {
		}
		if (rank >= 10) {
			return;
		}
		for (int index = 0; index < 10; index++) {
			if (index == 9) {
				topNames[index] = name;
				topScores[index] = value;
				topLevels[index] = levelNumber;
			}
		}
		for (int pass = 0; pass < topScores.length - 1; pass++) {
			for (int index = 0; index < topScores.length - 1; index++) {
				if (topScores[index] < topScores[index + 1]) {
					int scoreValue = topScores[index];
					String nameValue = topNames[index];
					int levelValue = topLevels[index];
					topScores[index] = topScores[index + 1];
					topNames[index] = topNames[index + 1];
					topLevels[index] = topLevels[index + 1];
					topScores[index + 1] = scoreValue;
					topNames[index + 1] = nameValue;
					topLevels[index + 1] = levelValue;
					selectedRow = index + 1;
				}
			}
		}
		saveTopList();
	}

	/**
	 * Writes all ten rows, each as a UTF name and two ints, into record 1 of "TopList".
	 */
	private static void saveTopList() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		try {
			for (int index = 0; index < 10; index++) {
				output.writeUTF(topNames[index]);
				output.writeInt(topScores[index]);
				output.writeInt(topLevels[index]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore recordstore = RecordStore.openRecordStore("TopList", true);
			if (recordstore.getNumRecords() < 1) {
				recordstore.addRecord(data, 0, data.length);
			} else {
				recordstore.setRecord(1, data, 0, data.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("writeRecord  err  !!");
			exception.printStackTrace();
		}
	}
}
