/*
 * Plays the game through Phone the way a user would, one test per action. Each test starts a fresh
 * emulator, paints past the logo with toMenu, then presses keys and paints frames while reading
 * and setting GCanvas's static fields. Record stores are seeded with putRecord before the game
 * reads them and read back after the game writes them, so topList, readTopList and state build and
 * parse the two record layouts byte for byte. Tests that must outlast the monsters first turn on
 * invincibility through the cheat menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;

/** One test for each thing a player does, each through HMIDlet in the headless emulator. */
public class GameTest {

	/** The record GCanvas writes to TopList: ten names with their scores and levels. */
	static byte[] topList(Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 10; i++) {
			// Entries come as triples of name, score and level, and slot i is filled when its
			// triple starts inside the array. For example, topList("A", 90, 1) fills slot 0, and
			// slots 1 to 9 each get a single space, score 0 and level 1. A trailing part of a
			// triple throws, and a name that is not a String or a number that is not an Integer
			// fails the cast.
			boolean given = i * 3 < entries.length;
			out.writeUTF(given ? (String) entries[i * 3] : " ");
			out.writeInt(given ? (Integer) entries[i * 3 + 1] : 0);
			out.writeInt(given ? (Integer) entries[i * 3 + 2] : 1);
		}
		// Always ten slots, as readTopList expects; writeUTF puts a two-byte length before each
		// name, so slot sizes vary with the names.
		return bytes.toByteArray();
	}

	/** The names in a TopList record, each followed by its score and level. */
	static List<Object> readTopList() throws Exception {
		// Phone.record gives null for an empty store, which this stream cannot read, so TopList
		// must have been written first.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("TopList")));
		List<Object> list = new ArrayList<Object>();
		// Returns 30 values, three per slot in the order topList writes them, so subList(0, 3) is
		// the first slot and subList(0, 12) the first four.
		for (int i = 0; i < 10; i++) {
			list.add(in.readUTF());
			list.add(in.readInt());
			list.add(in.readInt());
		}
		return list;
	}

	/** The record GCanvas writes to state: faster ball, walking speed-ups, lives. */
	static byte[] state(boolean ball, int speedUps, int lives) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Nine bytes in this order: one for the boolean, then four for each int.
		out.writeBoolean(ball);
		out.writeInt(speedUps);
		out.writeInt(lives);
		return bytes.toByteArray();
	}

	@Test
	public void startShowsTheLogoThenAsksForSound() throws Exception {
		Phone phone = Phone.start();
		// The class is compared by name because the game's classes come from the emulator's class
		// loader, not the test's.
		assertEquals("GCanvas", phone.current().getClass().getName());
		phone.paint(2);
		// Two frames in, the logo is on screen and the sound question is not yet drawn; it must
		// appear within 100 more frames.
		assertEquals(0x2850A0, phone.pixel(64, 80));
		assertFalse(phone.shows("是否打开音效?"));
		assertTrue(phone.paintUntil(100, () -> phone.shows("是否打开音效?")));
	}

	@Test
	public void okTurnsSoundOnAndStartsTheLogoMusicCancelLeavesItOff() throws Exception {
		Phone on = Phone.start().toMenu(true);
		// OK creates and starts the menu music; after CANCEL, MenuSound stays null.
		Player music = (Player) on.get("GCanvas", "MenuSound");
		assertNotNull(music);
		assertEquals(Player.STARTED, music.getState());
		// One DOWN moves the cursor to the sound item, whose label shows the answer given.
		assertTrue(on.key(Phone.DOWN).shows("音效: 开"));

		Phone off = Phone.start().toMenu(false);
		assertNull(off.get("GCanvas", "MenuSound"));
		assertTrue(off.key(Phone.DOWN).shows("音效: 关"));
	}

	@Test
	public void mainMenuWrapsBothWaysAndOkOpensTheItem() throws Exception {
		Phone phone = Phone.start().toMenu(false).paint();
		// These are the labels expected after each move: the seven items, then the first again,
		// because the seventh move wraps from the last item to the top. DOWN and RIGHT alternate
		// to show that both move forward.
		String[] items = {"开始游戏", "音效: 关", "旧回忆", "排行榜", "帮助", "关于", "退出游戏", "开始游戏"};
		for (int i = 0; i < items.length; i++) {
			assertTrue(items[i], phone.shows(items[i]));
			phone.key(i % 2 == 0 ? Phone.DOWN : Phone.RIGHT);
		}
		// After the loop's eighth move the cursor sits on the second item, so UP gives the first
		// and LEFT then wraps to the last.
		assertTrue(phone.key(Phone.UP).shows("开始游戏"));
		assertTrue(phone.key(Phone.LEFT).shows("退出游戏"));
		// Three steps up from the last item reach the fourth item, the ranking, which OK opens as
		// ST_TIER.
		phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.OK);
		assertEquals(Phone.ST_TIER, phone.state());
	}

	@Test
	public void startingAGameLoadsLevelOneThenShowsItsBannerThenPlays() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// OK on the first item starts a game, and the very next frame draws the loading text.
		assertTrue(phone.key(Phone.OK).paint().shows("加 载 中 . . . "));
		// The level loads while the test paints every 10 ms, with 500 tries as the limit, as in
		// Phone.load.
		for (int i = 0; !phone.playing(); i++) {
			assertTrue(i < 500);
			phone.paint();
			Thread.sleep(10);
		}
		assertEquals(20, phone.get("TileMap", "mapWidth"));
		assertEquals(1, phone.getInt("levelNumber"));
		// Twelve frames into the level's banner, one pixel is checked against the banner's colour.
		phone.paint(12);
		assertEquals(0x606000, phone.pixel(40, 40));
		// Twenty-four frames later play has begun with the player at x 66, and three frames of UP
		// move it above its start row of 66.
		phone.paint(24);
		assertEquals(66, phone.getInt("playerX"));
		assertEquals(0x202060, phone.pixel(64, 2));
		assertTrue(phone.walk(Phone.UP, 3).getInt("playerY") < 66);
	}

	@Test
	public void playerEatsItemsAndLaysDrawsAndRecallsTheBall() throws Exception {
		Phone phone = Phone.start().toMenu(false).play();
		// Six frames to the right eat items worth 100 points; FIRE then lays the ball, which sets
		// CanHarvest.
		phone.walk(Phone.RIGHT, 6);
		assertEquals(100, phone.getInt("score"));
		phone.key(Phone.FIRE);
		assertTrue((Boolean) phone.get("GCanvas", "CanHarvest"));
		// Walking back twelve frames with the ball laid eats 200 more and draws a line of more
		// than three points in linexy.
		phone.walk(Phone.LEFT, 12);
		assertEquals(300, phone.getInt("score"));
		assertTrue(phone.getInt("linexy") > 3);
		// The second FIRE sends the ball; once it is back, CanSet holds again and linexy is down
		// to one point.
		phone.key(Phone.FIRE);
		assertTrue((Boolean) phone.get("GCanvas", "BallRun"));
		assertTrue(phone.paintUntil(40, () -> (Boolean) phone.get("GCanvas", "CanSet")));
		assertEquals(1, phone.getInt("linexy"));
	}

	@Test
	public void aMonsterTakesALifeThenWithNoneLeftTheShopThenTheNameForm() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// This is written after toMenu and before play because the level reads the state record as
		// it loads: one life and no speed-ups.
		Phone.putRecord("state", state(false, 0, 1));
		phone.play();
		// Waits for playState 7 while a monster reaches the player; 40 frames later the last life
		// is gone and the player stands at relivePX again.
		assertTrue(phone.paintUntil(2000, () -> phone.getInt("playState") == 7));
		phone.paint(40);
		assertEquals(0, phone.getInt("lives"));
		assertEquals(phone.getInt("relivePX"), phone.getInt("playerX"));
		// With no lives left the shop offers more. CANCEL declines, the name form follows, and 不保存
		// returns to the menu without writing a TopList record.
		assertTrue(phone.paintUntil(3000, () -> phone.is(Phone.ST_SHOPPING)));
		assertTrue(phone.paint().shows("说明:提升人物生命总数."));
		phone.key(Phone.CANCEL);
		assertEquals("开始记录", phone.nameForm().getTitle());
		phone.command("不保存");
		assertEquals(Phone.ST_MENU, phone.state());
		assertNull(Phone.record("TopList"));
	}

	@Test
	public void levelClearedByKillCountSetPlaysTheWinThenLoadsLevelTwo() throws Exception {
		// Invincibility keeps monsters from ending the level, which is then cleared by setting
		// killNumber to npcNumber directly.
		Phone phone = Phone.start().toMenu(false).invincible().play();
		phone.set("killNumber", phone.getInt("npcNumber"));
		phone.paint();
		// One frame after the count is met imageID is 15, and the game reaches ST_END within 100
		// frames.
		assertEquals(15, phone.getInt("imageID"));
		assertTrue(phone.paintUntil(100, () -> phone.is(Phone.ST_END)));
		// After 25 frames of the win, FIRE moves on. levelNumber counts 2 while the level it loads
		// is 11, the second entry of the order that RulesTest checks, and the kill count starts
		// again at 0.
		phone.paint(25).key(Phone.FIRE);
		assertEquals(11, phone.getInt("level"));
		assertEquals(2, phone.getInt("levelNumber"));
		phone.load();
		assertEquals(0, phone.getInt("killNumber"));
	}

	@Test
	public void clearingLevelThirtyCongratulatesThenAsksForAName() throws Exception {
		Phone phone = Phone.start().toMenu(false).invincible();
		// A stored level of 30 makes 旧回忆 (two DOWNs and OK) offer level 30, so play starts the
		// last gate, whose level is 23.
		Phone.putRecord("TopList", topList("AAA", 900, 30));
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.OK).play();
		assertEquals(23, phone.getInt("level"));
		phone.set("killNumber", phone.getInt("npcNumber"));
		// Clearing the last gate shows the congratulation instead of loading another level, and
		// FIRE then asks for a name.
		assertTrue(phone.paintUntil(200, () -> phone.shows("您通关了!!")));
		assertTrue(phone.shows("恭喜..."));
		phone.key(Phone.FIRE);
		assertEquals("开始记录", phone.nameForm().getTitle());
	}

	@Test
	public void theNameFormStoresNameScoreAndLevelAndShowsTheRanking() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// With no lives at all, the first monster to reach the player ends the game.
		Phone.putRecord("state", state(false, 0, 0));
		// OK twice opens the in-game menu and takes its first item, 继续游戏; six frames to the right
		// then earn 100 points before the monster arrives.
		phone.play().keys(Phone.OK, Phone.OK).walk(Phone.RIGHT, 6);
		TextField name = (TextField) phone.gameOver().get(0);
		// The name field takes at most four characters.
		assertEquals(4, name.getMaxSize());
		name.setString("ABCD");
		// 确认 stores the name, score and level in the first slot and shows the ranking on the
		// canvas.
		phone.command("确认");
		assertEquals("GCanvas", phone.current().getClass().getName());
		assertEquals(Phone.ST_TIER, phone.state());
		assertEquals(List.of("ABCD", 100, 1), readTopList().subList(0, 3));
		assertTrue(phone.paint().shows("ABCD"));
		assertTrue(phone.key(Phone.OK).paint().shows("开始游戏"));
		// OK leaves the ranking for the menu, and the next game starts again from a score of 0.
		assertEquals(0, phone.play().getInt("score"));
	}

	@Test
	public void rankingShowsTheTopEightOfTopListAndOkGoesBack() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// Nine entries are stored, highest first; the ranking draws only the first eight names in
		// stored order, leaving out I.
		Phone.putRecord("TopList", topList("A", 90, 1, "B", 80, 1, "C", 70, 1, "D", 60, 1, "E", 50, 1,
				"F", 40, 1, "G", 30, 1, "H", 20, 1, "I", 10, 1));
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK).paint();
		assertEquals(List.of("A", "B", "C", "D", "E", "F", "G", "H"), phone.text);
		phone.key(Phone.OK);
		assertEquals(Phone.ST_MENU, phone.state());
		// After a game left by 返回主菜单, which drops the decoded images, the scores still draw and OK still leaves.
		phone.keys(Phone.UP, Phone.UP, Phone.UP).play().key(Phone.OK).paint().keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
		// OK confirms leaving the game, and then three DOWNs from the first item open the ranking
		// again.
		phone.paint().key(Phone.OK).paint();
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK).paint();
		assertEquals(List.of("A", "B", "C", "D", "E", "F", "G", "H"), phone.text);
		phone.key(Phone.OK).paint().paint();
		assertEquals(Phone.ST_MENU, phone.state());
	}

	@Test
	public void oldMemoriesOffersTheLevelsReachedAndStartsTheChosenOne() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// The best level reached in TopList, 5, bounds the levels on offer.
		Phone.putRecord("TopList", topList("AAA", 900, 5));
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.OK).paint();
		assertEquals(Phone.ST_OLD, phone.state());
		// The chooser opens at the highest level reached.
		assertEquals(5, phone.getInt("choiceLevel"));
		// From 5, DOWN gives no higher level, and two UPs step down to 3.
		phone.keys(Phone.DOWN, Phone.UP, Phone.UP);
		assertEquals(3, phone.getInt("choiceLevel"));
		phone.key(Phone.CANCEL);
		assertEquals(Phone.ST_MENU, phone.state());
		// The cursor is still on 旧回忆, so OK reopens the chooser at 5; UP gives 4, and level 4 is
		// 24 in the game's order.
		phone.key(Phone.OK).paint().keys(Phone.UP, Phone.OK).load();
		assertEquals(24, phone.getInt("level"));
		assertEquals(4, phone.getInt("levelNumber"));
	}

	@Test
	public void helpScrollsAndAboutShowsAndCancelGoesBack() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// Three UPs from the first item wrap round to 帮助, the fifth item.
		phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.OK);
		assertTrue(phone.paint().shows("游戏帮助"));
		List<String> top = new ArrayList<String>(phone.text);
		// Two DOWNs scroll the help text, and two UPs bring back the first page exactly.
		phone.keys(Phone.DOWN, Phone.DOWN);
		assertFalse(top.equals(phone.paint().text));
		phone.key(Phone.UP).key(Phone.UP);
		assertEquals(top, phone.paint().text);
		phone.key(Phone.CANCEL);
		assertEquals(Phone.ST_MENU, phone.state());
		// The cursor stays on 帮助 after CANCEL, so one DOWN reaches 关于.
		phone.keys(Phone.DOWN, Phone.OK);
		assertTrue(phone.paint().shows("关于游戏"));
		phone.key(Phone.CANCEL);
		assertEquals(Phone.ST_MENU, phone.state());
	}

	@Test
	public void inGameMenuReturnsToTheMainMenuAfterAsking() throws Exception {
		Phone phone = Phone.start().toMenu(false).play();
		// OK during play opens the in-game menu, and all five of its items are drawn in one frame.
		phone.key(Phone.OK).paint();
		for (String item : new String[] {"继续游戏", "音效: 关", "帮助", "返回主菜单", "退出游戏"}) {
			assertTrue(item, phone.shows(item));
		}
		// Three DOWNs reach 返回主菜单; OK asks to end the game, and OK again clears isInGame and shows
		// the main menu.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
		assertTrue(phone.paint().shows("是否结束当前游戏?"));
		phone.key(Phone.OK).paint();
		assertFalse((Boolean) phone.get("GCanvas", "isInGame"));
		assertTrue(phone.shows("开始游戏"));
	}

	@Test
	public void exitAsksThenCancelGoesBackAndOkEndsTheMidlet() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// UP from the first item wraps to 退出游戏.
		phone.keys(Phone.UP, Phone.OK);
		assertTrue(phone.paint().shows("是否离开游戏?"));
		phone.key(Phone.CANCEL);
		assertEquals(Phone.ST_MENU, phone.state());
		// The cursor is still on 退出游戏, so OK asks again, and the second OK ends the MIDlet and
		// clears HMIDlet.instance.
		phone.keys(Phone.OK, Phone.OK);
		assertNull(phone.get("HMIDlet", "instance"));
	}

	@Test
	public void shopCannotSendTheSmsSoGrantsNothingAndPlayGoesOn() throws Exception {
		Phone phone = Phone.start().toMenu(false).play();
		// POUND during play opens the shop on its first item.
		phone.key(Phone.POUND);
		assertEquals(Phone.ST_SHOPPING, phone.state());
		assertTrue(phone.paint().shows("说明:提升人物行动速度."));
		assertTrue(phone.key(Phone.DOWN).paint().shows("说明:提升球的移动速度."));
		phone.key(Phone.UP);
		// Each of the three items is chosen in turn, and play must resume after each one.
		for (int item = 0; item < 3; item++) {
			phone.key(Phone.OK).settle();
			// The shop shows the canvas again, which hides it first: the game's help says a sent SMS
			// returns to the game's menu, whose first item goes on playing.
			if (phone.is(Phone.ST_MENU)) {
				phone.key(Phone.OK);
			}
			assertEquals(Phone.ST_PLAY, phone.state());
			// POUND reopens the shop, and DOWN moves the cursor before the next choice.
			phone.keys(Phone.POUND, Phone.DOWN);
		}
		// Nothing was granted: the ball is not faster, there are no speed-ups, and lives stay at
		// the 3 a game starts with.
		assertFalse((Boolean) phone.get("GCanvas", "speed"));
		assertEquals(0, phone.getInt("pSpeedup"));
		assertEquals(3, phone.getInt("lives"));
		// CANCEL on the shop goes straight back to play.
		phone.key(Phone.CANCEL);
		assertEquals(Phone.ST_PLAY, phone.state());
	}

	@Test
	public void cheatCodeOpensTheCheatMenuWhoseItemsToggle() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// Digits are sent as their character codes, which are also the MIDP key codes of the
		// number keys.
		phone.keys(Phone.STAR, Phone.POUND, '1', '0', '2', '6').paint();
		assertTrue(phone.shows("无限生命"));
		// OK on the first item toggles lifeInfinite, and the second item toggles invincibility on
		// and then off.
		phone.key(Phone.OK);
		assertTrue((Boolean) phone.get("GCanvas", "lifeInfinite"));
		phone.keys(Phone.DOWN, Phone.OK);
		assertTrue((Boolean) phone.get("GCanvas", "invincibility"));
		phone.key(Phone.OK);
		assertFalse((Boolean) phone.get("GCanvas", "invincibility"));
	}

	@Test
	public void savedStateIsReadWhenALevelLoadsAndWrittenWhenALifeIsLost() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// A faster ball, two speed-ups and five lives, all read when the level loads.
		Phone.putRecord("state", state(true, 2, 5));
		phone.play();
		assertTrue((Boolean) phone.get("GCanvas", "speed"));
		assertEquals(2, phone.getInt("pSpeedup"));
		assertEquals(5, phone.getInt("lives"));
		byte[] saved = state(true, 2, 4);
		// A monster's hit writes the state again with one life fewer; up to 5000 frames are
		// allowed for a monster to reach the player.
		assertTrue(phone.paintUntil(5000, () -> java.util.Arrays.equals(saved, Phone.record("state"))));
		assertEquals(4, phone.getInt("lives"));
		// The life taken after that save is written when the level is won, with the sound off too.
		assertTrue(phone.paintUntil(100, () -> phone.getInt("playState") == 1));
		phone.set("killNumber", phone.getInt("npcNumber"));
		assertTrue(phone.paintUntil(100, () -> phone.is(Phone.ST_END)));
		phone.paint(25).key(Phone.FIRE).load();
		// The next level reads 3 lives, the count written when the level was won.
		assertEquals(3, phone.getInt("lives"));
	}

	@Test
	public void pauseStopsPaintingResumeGoesOnAndLeavingPlayReturnsToTheMenu() throws Exception {
		Phone phone = Phone.start();
		// Three frames run, then three paints while paused leave loop at 3; after startApp, three
		// more frames bring it to 6.
		phone.paint(3);
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		phone.paint(3);
		assertEquals(3, phone.getInt("loop"));
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		phone.paint(3);
		assertEquals(6, phone.getInt("loop"));
		phone.toMenu(false).play();
		// Two STAR presses with no release between them show a TextBox; gameState goes to the menu
		// while isInGame stays set.
		phone.hold(Phone.STAR).hold(Phone.STAR);
		assertTrue(phone.current() instanceof TextBox);
		assertEquals(Phone.ST_MENU, phone.state());
		assertTrue((Boolean) phone.get("GCanvas", "isInGame"));
	}

	@Test
	public void starTwiceQuicklyShowsTheErrorLogAndOkReturns() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// A second STAR press before any release opens the error log, and with nothing caught its
		// text is the fixed message.
		phone.hold(Phone.STAR).hold(Phone.STAR);
		TextBox log = (TextBox) phone.current();
		assertEquals("没有异常发生", log.getString());
		// 确定 puts the canvas back on the display.
		phone.command("确定");
		assertEquals("GCanvas", phone.current().getClass().getName());
	}
}
