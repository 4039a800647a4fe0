/*
 * Drives one emulated session through a new game, walking on the map, the in-game menu, saving,
 * going back to the title and continuing. Each check reads the shared canvas, scene and player
 * that come from Emulator. The tests run in name order, and each one starts where the one before
 * it stopped, so renaming, reordering or running a test alone breaks the tests after it. Only j
 * and k build their own objects and stand apart.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game on the map: walking, the in-game menu, save, title and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Every test that enters the map calls this right after entering, so the positions checked
	 * later stay as walked.
	 */
	static void enterQuietScene() {
		enterScene();
		set(scene, "graceTicks", 100000);//no monster meets the player while it walks
	}

	@Test
	public void a_confirmedSoundPlaysTheMenuMusic() {
		toMenu(SOFT_LEFT);
		assertEquals(2, canvas.musicLevel);
		assertNotNull(canvas.currentPlayer);
	}

	@Test
	public void b_newGameStartsThePartyOnTheMap() {
		assertFalse(canvas.hasSaveData());
		pick(0);
		enterQuietScene();
		for (int i = 0; i < 5; i++) {
			assertEquals(i, hero(i).type);
			assertEquals(1, hero(i).level);
		}
		assertEquals(2, scene.musicId);
		assertEquals(2, canvas.currentMusic);
		// Positions are in pixels at 16 per tile. Here x follows rows and y follows columns, since
		// DOWN changes x.
		assertEquals(2 * 16, player.x);
		assertEquals(4 * 16, player.y);
	}

	@Test
	public void c_walkingStopsAtWaterAndTheViewFollowsWithinTheMap() {
		hold(DOWN, 3000);
		assertEquals("water on row 8 stops the walk on row 7", 7 * 16, player.x);
		assertEquals(4 * 16, player.y);
		hold(RIGHT, 8500);
		assertEquals("the trees of column 23 stop it", 22 * 16, player.y);
		// The expected value is 24 * 16 - 240 = 144, a view 240 pixels wide against the right edge
		// of a map 24 tiles wide.
		assertEquals("the view stops at the map's right edge", 24 * 16 - 240, BattleCanvas.cameraX);
		assertEquals(0, BattleCanvas.cameraY);
		hold(DOWN, 4000);
		assertEquals(15 * 16, player.x);
		// The expected value is the middle of row 15, 15 * 16 + 8 = 248, less 160, which gives 88.
		assertEquals(15 * 16 + 8 - 160, BattleCanvas.cameraY);
		hold(UP, 300);
		assertEquals(14 * 16, player.x);
	}

	@Test
	public void d_menuPagesThroughEveryHerosStatus() {
		press(SOFT_RIGHT);
		press(SELECT);
		assertEquals(2, (int) get(scene, "phase"));
		for (int i = 1; i <= 5; i++) {
			press(RIGHT);
			// The fifth RIGHT wraps from the last page back to 0.
			assertEquals(i % 5, canvas.pageIndex);
		}
		press(SOFT_RIGHT);
		assertEquals(1, (int) get(scene, "phase"));
	}

	@Test
	public void e_menuChangesTheVolume() {
		press(RIGHT);
		press(SELECT);
		press(RIGHT);
		assertEquals(3, canvas.musicLevel);
		press(SOFT_LEFT);
		assertEquals(1, (int) get(scene, "phase"));
	}

	@Test
	public void f_saveKeepsThePartyAndThePlace() {
		// The values set here are checked again in h, so the save must carry them.
		hero(0).exp = 7;
		hero(3).curStats[0] = 50;
		press(RIGHT);
		press(SELECT);
		assertTrue(canvas.hasSaveData());
		press(SELECT);
		assertEquals(1, (int) get(scene, "phase"));
	}

	@Test
	public void g_titleWipesBackToTheCoverOnContinue() {
		press(RIGHT);
		press(SELECT);
		assertEquals(12, canvas.state);
		waitFor(() -> canvas.state == -1);
		assertEquals(1, canvas.selectedIndex);
	}

	@Test
	public void h_continueRestoresThePartyAndThePlace() {
		press(SELECT);
		enterQuietScene();
		assertEquals(7, hero(0).exp);
		assertEquals(50, hero(3).curStats[0]);
		assertEquals(14 * 16, player.x);
		assertEquals(22 * 16, player.y);
		assertEquals(Mover.DIR_LEFT, player.direction);
		assertEquals(2, scene.musicId);
	}

	@Test
	public void i_newGameOverASaveAsksFirst() {
		press(SOFT_RIGHT);
		press(LEFT);
		press(SELECT);
		waitFor(() -> canvas.state == -1);
		// With a save present, new game first asks (state 0). SOFT_RIGHT backs out, and '1'
		// confirms on the second try, so exp starts again at 0.
		pick(0);
		assertEquals(0, canvas.state);
		press(SOFT_RIGHT);
		assertEquals(-1, canvas.state);
		pick(0);
		press('1');
		enterQuietScene();
		assertEquals(0, hero(0).exp);
	}

	@Test
	public void j_serializeRestoresEveryStat() {
		FightRole saved = new FightRole(1);
		saved.addExp(300);
		saved.curStats[1] = 3;
		FightRole loaded = new FightRole(1);
		// loaded starts as a fresh role, so every compared field has to come from the serialized
		// data.
		loaded.deserialize(saved.serialize());
		assertArrayEquals(saved.curStats, loaded.curStats);
		assertArrayEquals(saved.baseStats, loaded.baseStats);
		assertEquals(saved.level, loaded.level);
		assertEquals(saved.exp, loaded.exp);
		assertEquals(saved.skillCount, loaded.skillCount);
	}

	@Test
	public void k_monstersTurnOnlyOnATileBoundary() {
		Mover monster = new Mover(1, 1, 1, 0, 0);
		monster.setAnim(new Animation("/mover/1"));
		monster.timer = 100;
		monster.phase = 3;
		// Phase 3 blocks the turn, so tick only moves the timer from 100 to 101 and returns false.
		assertFalse(monster.tick());
		assertEquals("no turn mid-tile", 101, monster.timer);
		monster.phase = 0;
		assertTrue(monster.tick());
		assertEquals("a turn restarts the timer", 0, monster.timer);
	}
}
