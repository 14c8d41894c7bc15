/*
 * Checks the rules that play rests on by reaching into the game's statics. TileMap's loading and
 * drawing are called directly through Phone.call. Play rules are tested by setting fields such as
 * killNumber, score or a monster's state mid-game and then painting frames. Most tests turn on
 * invincibility first, so monsters cannot end the run while a rule is being observed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that play rests on, each through HMIDlet in the headless emulator. */
public class RulesTest {

	@Test
	public void tileMapReadsTheShippedCatalogueTilesAnimationsSectionsAndMasks() throws Exception {
		Phone phone = Phone.start();
		assertEquals(12, phone.get("TileMap", "tileWidth"));
		// Marking tile 1640 and loading the dirty tiles decodes one 128 by 160 image.
		phone.call("TileMap", "markDirty", 1640);
		phone.call("TileMap", "loadDirtyTiles");
		Image ranking = ((Image[]) phone.get("TileMap", "tileImages"))[1640];
		assertEquals(128, ranking.getWidth());
		assertEquals(160, ranking.getHeight());

		Graphics g = Image.createImage(128, 160).getGraphics();
		// Marks all 31 animations so that drawCell has their frames.
		for (int act = 0; act <= 30; act++) {
			phone.call("TileMap", "markAnimationDirty", act);
		}
		phone.call("TileMap", "loadDirtyTiles");
		assertEquals(11, phone.call("TileMap", "drawCell", g, 15, 0, 10, 60, 60));
		assertEquals(0, phone.call("TileMap", "drawCell", g, 15, 2, 11, 60, 60));
		assertEquals(0, phone.call("TileMap", "drawCell", g, 14, 0, 6, 60, 60));

		// Section 29 is a 20 by 18 grid, so a border cell lies in row 0 (below 20), row 17 (from
		// 340), or column 0 or 19; cell 21, for example, is inside.
		phone.call("TileMap", "loadSection", 29);
		assertEquals(20, phone.get("TileMap", "mapWidth"));
		byte[][] rows = (byte[][]) phone.get("TileMap", "tileRows");
		int corridors = 0;
		int[] codes = new int[10];
		for (int cell = 0; cell < rows[0].length; cell++) {
			boolean border = cell < 20 || cell >= 20 * 17 || cell % 20 == 0 || cell % 20 == 19;
			// A code 7 in the first row array never lies on the border and always has a back tile,
			// and every cell with a code in the third array is a 7.
			if (rows[0][cell] == 7) {
				assertFalse(border);
				corridors++;
				assertTrue(((short[][]) phone.get("TileMap", "backLayer"))[0][cell] >= 0);
			}
			if (rows[2][cell] >= 0) {
				assertEquals(7, rows[0][cell]);
				codes[rows[2][cell]]++;
			}
		}
		assertTrue(corridors > 60);
		assertEquals(1, codes[2]);
		assertEquals(1, codes[5]);
		assertEquals(6, codes[1] + codes[4] + codes[6] + codes[8]);
	}

	@Test
	public void wallsStopThePlayer() throws Exception {
		Phone phone = Phone.start().toMenu(false).invincible().play();
		// From x 66, twenty frames to the left stop at the wall at 18, and six frames to the right
		// reach 42.
		phone.walk(Phone.LEFT, 20);
		assertEquals(18, phone.getInt("playerX"));
		phone.walk(Phone.RIGHT, 6);
		assertEquals(42, phone.getInt("playerX"));
		// Going up and then down returns to row 66, with x unchanged.
		phone.walk(Phone.UP, 6).walk(Phone.DOWN, 6);
		assertEquals(66, phone.getInt("playerY"));
		assertEquals(42, phone.getInt("playerX"));
	}

	@Test
	public void theReturningBallKillsAMonsterOnItsPath() throws Exception {
		// One frame of UP leaves the player at row 66.
		Phone phone = Phone.start().toMenu(false).invincible().play().walk(Phone.UP, 1);
		assertEquals(66, phone.getInt("playerY"));
		// Up to eight tries, each laying the ball, walking 15 frames right or left in turn, and
		// waiting for a monster within 6 of row 66 with x between 80 and 112.
		for (int attempt = 0; attempt < 8 && phone.getInt("killNumber") == 0; attempt++) {
			phone.key(Phone.FIRE).walk(attempt % 2 == 0 ? Phone.RIGHT : Phone.LEFT, 15);
			phone.paintUntil(3000, () -> phone.monsters().stream()
					.anyMatch(m -> Math.abs(m[1] - 66) < 6 && m[0] > 80 && m[0] < 112));
			int score = phone.getInt("score");
			phone.key(Phone.FIRE);
			assertTrue(phone.paintUntil(60, () -> (Boolean) phone.get("GCanvas", "CanSet")));
			phone.paint(6);
			// Each kill made by the returning ball adds 100 to the score taken before the recall.
			assertEquals(score + 100 * phone.getInt("killNumber"), phone.getInt("score"));
		}
		assertTrue(phone.getInt("killNumber") > 0);
	}

	@Test
	public void aMonsterFlungAboveTheTopRowWhileDyingIsStillCounted() throws Exception {
		Phone phone = Phone.start().toMenu(false).invincible().play();
		Object npc = ((Object[]) phone.get("GCanvas", "activeNPC"))[0];
		// The first monster is put at row 6, in state 6 with actCyc 1, and flung by 0 and -17,
		// which carries it above the top row.
		npc.getClass().getField("npcY").setInt(npc, 6);
		npc.getClass().getField("state").setInt(npc, 6);
		npc.getClass().getField("actCyc").setInt(npc, 1);
		phone.set("flingX", 0);
		phone.set("flingY", -17);
		phone.paint(6);
		// Six frames later no Debuger title has been set, and the monster counts as a kill.
		assertNull(phone.get("Debuger", "title"));
		assertEquals(1, phone.getInt("killNumber"));
	}

	@Test
	public void topListKeepsScoreOrderWithTheScoreSetAndStoresNoScoreOfZero() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		Phone.putRecord("state", GameTest.state(false, 0, 0));
		phone.play().gameOver();
		phone.command("确认");
		// A score of 0 leaves no TopList record at all.
		assertNull(Phone.record("TopList"));

		phone = Phone.start().toMenu(false);
		Phone.putRecord("state", GameTest.state(false, 0, 0));
		Phone.putRecord("TopList", GameTest.topList("A", 500, 3, "B", 300, 2, "C", 100, 1));
		phone.play().set("score", 400);
		((javax.microedition.lcdui.TextField) phone.gameOver().get(0)).setString("NEW");
		phone.command("确认");
		// 400 goes between 500 and 300, and B and C each move down one slot.
		assertEquals(List.of("A", 500, 3, "NEW", 400, 1, "B", 300, 2, "C", 100, 1),
				GameTest.readTopList().subList(0, 12));
	}

	@Test
	public void levelsFollowTheGamesOrderWithKillCountsSet() throws Exception {
		Phone phone = Phone.start().toMenu(false).invincible().play();
		List<Integer> levels = new ArrayList<Integer>();
		List<Integer> counts = new ArrayList<Integer>();
		for (int gate = 1; gate <= 30; gate++) {
			assertEquals(gate, phone.getInt("levelNumber"));
			levels.add(phone.getInt("level"));
			counts.add(phone.getInt("npcNumber"));
			phone.set("killNumber", phone.getInt("npcNumber"));
			assertTrue(phone.paintUntil(200, () -> phone.is(Phone.ST_END)));
			if (gate < 30) {
				// Gate 30 is not moved past, since clearing it leads to the congratulation, not to
				// another level.
				phone.paint(25).key(Phone.FIRE).load();
			}
		}
		assertEquals(List.of(0, 11, 22, 24, 25, 26, 27, 28, 29, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13,
				14, 15, 16, 17, 18, 19, 20, 21, 23), levels);
		// The kill count is 8 for the first five gates and rises by 4 every five gates, reaching
		// 28.
		assertEquals(List.of(8, 8, 8, 8, 8, 12, 12, 12, 12, 12, 16, 16, 16, 16, 16, 20, 20, 20, 20, 20,
				24, 24, 24, 24, 24, 28, 28, 28, 28, 28), counts);
	}

	@Test
	public void aWrongKeyBreaksTheCheatCodeWhichThenStartsAgain() throws Exception {
		Phone phone = Phone.start().toMenu(false);
		// The 9 breaks the code, so the cheat menu stays hidden, and typing the code whole then
		// opens it.
		phone.keys(Phone.STAR, Phone.POUND, '1', '9', '0', '2', '6').paint();
		assertFalse((Boolean) phone.get("GCanvas", "showCipherMenu"));
		phone.keys(Phone.STAR, Phone.POUND, '1', '0', '2', '6').paint();
		assertTrue(phone.shows("无限生命"));
	}

	@Test
	public void infiniteLivesKeepTheLivesWhenAMonsterKills() throws Exception {
		// OK turns on 无限生命; UP wraps to the cheat menu's last item, whose OK goes back to the main
		// menu.
		Phone phone = Phone.start().toMenu(false).keys(Phone.STAR, Phone.POUND, '1', '0', '2', '6', Phone.OK,
				Phone.UP, Phone.OK).play();
		assertTrue(phone.paintUntil(3000, () -> phone.getInt("playState") == 7));
		assertTrue(phone.paintUntil(100, () -> phone.getInt("playState") == 1));
		// After the hit and the return to playState 1, the lives are still 3.
		assertEquals(3, phone.getInt("lives"));
	}
}
