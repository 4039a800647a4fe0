/*
 * Drives a real game through the emulator and checks battles by reading and changing the scene's
 * private fields. Tests run in name order and share one game: a starts it, b sets up a battle that
 * c to h continue turn by turn, and each test expects the state the previous one left. Tests k to
 * n check FightRole directly on fresh roles.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles: won, skills, statuses, flight, lost, the boss; and the FightRole rules under them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	/**
	 * Copies of BattleCanvas's phase values, which are private there.
	 */
	static final int MAP = 0, COMMAND = 4, TARGET = 6, MESSAGE = 8;
	static void newGame() {
		pick(0);
		enterScene();
	}

	static FightRole[] enemies() {
		return get(scene, "enemies");
	}

	static int phase() {
		return get(scene, "phase");
	}

	static int turn() {
		return get(scene, "turn");
	}

	static String message() {
		return get(scene, "message");
	}

	static String text(int i) {
		return ((String[]) get(scene, "gameStrings"))[i];
	}

	/** Puts a monster on the player and waits for the first hero's command. */
	static Mover meet(int index) {
		// Every poll moves the monster back onto the player, since it may wander off before the
		// scene ticks. Setting graceTicks to 0 lets the contact count at once.
		Mover monster = ((Mover[]) get(scene, "movers"))[index];
		set(scene, "graceTicks", 0);
		waitFor(() -> {
			monster.x = player.x;
			monster.y = player.y;
			return canvas.state == 10 && phase() == COMMAND;
		});
		return monster;
	}

	static void awaitCommand(int hero) {
		waitFor(() -> turn() == hero && phase() == COMMAND);
	}

	/** Gives a command: 0 attack, 1 skill, 2 flee; then picks the skill and the target by index. */
	static void command(int command, int skill, int target) {
		// Each RIGHT moves the cursor one entry along. A target of -1 skips aiming, which fleeing
		// needs.
		for (int i = 0; i < command; i++) {
			press(RIGHT);
		}
		press(SELECT);
		for (int i = 0; i < skill; i++) {
			press(RIGHT);
		}
		// Only a skill needs a second select; an attack goes straight to the target list.
		if (command == 1) {
			press(SELECT);
		}
		for (int i = 0; i < target; i++) {
			press(RIGHT);
		}
		if (target >= 0) {
			assertEquals(TARGET, phase());
			press(SELECT);
		}
	}

	static int partyHealth() {
		int sum = 0;
		for (int i = 0; i < 5; i++) {
			sum += hero(i).curStats[0];
		}
		return sum;
	}

	@Test
	public void a_aWonBattleGivesExpALevelAndASkill() {
		toMenu(SOFT_RIGHT);
		newGame();
		// With 14 exp, the battle's reward lifts hero 0 at least one level.
		hero(0).exp = 14;
		Mover monster = meet(1);
		assertEquals(3, scene.musicId);
		for (FightRole enemy : enemies()) {
			enemy.curStats[0] = 1;
		}
		waitFor(() -> {
			// Only the start of the won text is compared, because the rest has the exp number
			// filled in.
			boolean won = message() != null && message().startsWith(text(17).substring(0, 4));
			if (!won) {
				press(SELECT);
			}
			return won;
		});
		assertTrue(hero(0).level > 1);
		assertArrayEquals(new int[] {0}, hero(0).getSkills());
		assertTrue(message().indexOf(((String[]) get(scene, "skillNames"))[0]) > 0);
		press(SELECT);
		assertEquals(MAP, phase());
		assertNull(enemies());
		assertEquals(2, scene.musicId);
		// Allows up to 8 pixels of drift from the monster's start.
		assertTrue("back at its start", Math.abs(monster.x - monster.startX) + Math.abs(monster.y - monster.startY) <= 8);
	}

	@Test
	public void b_aHealRestoresAShareOfMaxHealth() {
		// Sets up the battle that the following tests share: hero 3 dead for the revive, hero 4
		// stunned for one turn, harmless enemies that always hit and crit, and a certain effect
		// for skill 1.
		hero(1).setLevel(10);
		hero(2).setLevel(2);
		hero(3).curStats[0] = 0;
		meet(2);
		for (FightRole enemy : enemies()) {
			enemy.curStats[0] = 999;
			enemy.baseStats[3] = 0;
			enemy.baseStats[5] = 10000;
			enemy.baseStats[6] = 10000;
		}
		hero(4).effectTurns[1] = 1;
		hero(0).curStats[0] = 10;
		((int[][]) get(scene, "skillTable"))[1][4] = 100;
		command(0, 0, 0);
		awaitCommand(1);
		command(1, 0, 0);
		awaitCommand(2);
		// Hero 1's first skill heals hero 0 by 40 percent of max health and costs 6 MP.
		assertEquals(10 + hero(0).baseStats[0] * 40 / 100, hero(0).curStats[0]);
		assertEquals(hero(1).baseStats[1] - 6, hero(1).curStats[1]);
	}

	@Test
	public void c_aPoisonBladeHurtsAndPoisons() {
		FightRole enemy = enemies()[0];
		int health = enemy.curStats[0];
		command(1, 0, 0);
		waitFor(() -> turn() == 4 && phase() == MESSAGE);
		// Hero 2's first skill deals 120 percent of its attack and poisons the enemy for 4 turns.
		assertEquals(health - hero(2).baseStats[3] * 120 / 100, enemy.curStats[0]);
		assertEquals(4, enemy.effectTurns[0]);
	}

	@Test
	public void d_aStunnedHeroLosesItsTurn() {
		assertTrue(message().endsWith(text(27)));
		waitFor(() -> turn() > 4);
		assertEquals(0, hero(4).effectTurns[1]);
	}

	@Test
	public void e_aBlowDoesAtLeastOneDamage() {
		int before = partyHealth();
		hero(1).effectTurns[0] = 1;
		awaitCommand(0);
		// Enemies with attack 0 deal exactly 1 per blow, so the party loses one point per enemy.
		// Hero 1 is poisoned here for the next test.
		assertEquals(enemies().length, before - partyHealth());
	}

	@Test
	public void f_poisonCostsATenthAtTheTurnsStart() {
		int health = hero(1).curStats[0];
		command(0, 0, 0);
		waitFor(() -> turn() == 1 && phase() == MESSAGE);
		assertEquals(health - hero(1).baseStats[0] / 10, hero(1).curStats[0]);
	}

	@Test
	public void g_aReviveRaisesAFallenHero() {
		awaitCommand(1);
		assertTrue(hero(3).dead);
		// Target index 3 reaches dead hero 3, because reviving skills list fallen allies too.
		command(1, 1, 3);
		awaitCommand(2);
		assertFalse(hero(3).dead);
		assertEquals(hero(3).baseStats[0] / 2, hero(3).curStats[0]);
	}

	@Test
	public void h_fleeingReturnsToTheMap() {
		waitFor(() -> {
			if (phase() == COMMAND) {
				command(2, 0, -1);
			} else if (phase() == MESSAGE) {
				press(SELECT);
			} else if (phase() == TARGET) {
				press(SOFT_RIGHT);
			}
			return phase() == MAP;
		});
		assertNull(enemies());
		assertEquals(2, scene.musicId);
	}

	@Test
	public void i_aLostBattleEndsTheGame() {
		for (int i = 1; i < 5; i++) {
			hero(i).curStats[0] = 0;
		}
		hero(0).curStats[0] = 1;
		meet(3);
		for (FightRole enemy : enemies()) {
			enemy.curStats[0] = 999;
			enemy.baseStats[5] = 10000;
		}
		command(0, 0, 0);
		waitFor(() -> phase() == MESSAGE && message().equals(text(18)));
		press(SELECT);
		assertEquals(12, canvas.state);
		waitFor(() -> canvas.state == -1);
	}

	@Test
	public void j_theBeatenBossClearsTheGame() {
		newGame();
		// Places the player two tiles above the boss. Holding down stops at row 32, because the
		// boss's tile blocks the step and starts the fight.
		player.x = 31 * 16;
		player.y = 11 * 16;
		hold(DOWN, 800);
		waitFor(() -> canvas.state == 10 && phase() == COMMAND);
		assertEquals("the boss stops the step", 32 * 16, player.x);
		assertEquals(1, enemies().length);
		enemies()[0].curStats[0] = 1;
		hero(0).baseStats[5] = 10000;
		command(0, 0, 0);
		waitFor(() -> phase() == MESSAGE && message().endsWith(text(19)));
		press(SELECT);
		assertEquals(12, canvas.state);
		waitFor(() -> canvas.state == -1);
	}

	@Test
	public void k_skillEffectsFallIntoTheirGroups() {
		FightRole role = new FightRole(0);
		role.reset(0, 0);
		role.curStats[0] = 20;
		role.curStats[1] = 5;
		// Effect 0 restores health by value; effects 1 and 4 restore value percent of the maximum.
		assertEquals(20 + 30, role.computeSkill(30, 0)[0]);
		assertEquals("flat restores stop at the maximum", role.baseStats[1], role.computeSkill(500, 2)[1]);
		assertEquals(20 + role.baseStats[0] / 10, role.computeSkill(10, 1)[0]);
		int[] both = role.computeSkill(10, 4);
		assertEquals(5 + role.baseStats[1] / 10, both[1]);
		assertEquals(0, role.pendingDamage);
		assertEquals(100, role.computeSkill(0, 5)[2]);
		role.effectTurns[0] = 3;
		role.effectTurns[2] = 3;
		role.computeSkill(1, 8);
		assertEquals("value 1 clears effect 0 only", 3, role.effectTurns[2]);
		assertEquals(0, role.effectTurns[0]);
		role.curStats[0] = 0;
		role.updateHealthState();
		role.applySkill(50, 6);
		assertFalse(role.dead);
		assertEquals("a revived role stands again", 0, role.actionState);
		assertEquals(role.baseStats[0] / 2, role.curStats[0]);
		assertEquals(0, role.effectTurns[2]);
	}

	@Test
	public void l_expCarriesAcrossLevelsUpToTheCap() {
		FightRole role = new FightRole(1);
		// 15 and 25 exp reach levels 2 and 3, and the 1 left over carries into level 3.
		assertTrue(role.addExp(15 + 25 + 1));
		assertEquals(3, role.level);
		assertEquals(1, role.exp);
		assertEquals(1, role.skillCount);
		role.setLevel(50);
		assertTrue(role.wouldExceedMaxLevel(role.expToNext()));
		assertFalse(role.addExp(100000));
		assertEquals(50, role.level);
		assertEquals(role.expToNext(), role.exp);
	}

	@Test
	public void m_aBuffEndsWithItsLastCount() {
		FightRole role = new FightRole(0);
		role.reset(0, 0);
		role.applySkill(50, 9);
		assertEquals(role.baseStats[3] / 2, role.buffs[0]);
		// The buff lasts three counts and is removed on the third.
		assertTrue(role.countDownEffect(3));
		assertTrue(role.countDownEffect(3));
		assertEquals(role.baseStats[3] / 2, role.buffs[0]);
		assertTrue(role.countDownEffect(3));
		assertEquals(0, role.buffs[0]);
		assertFalse(role.countDownEffect(3));
	}

	@Test
	public void n_resistanceWardsOffEffects() {
		FightRole role = new FightRole(-3);
		role.reset(0, 0);
		role.rollEffect(1, 100);
		assertEquals("the boss resists stun fully", 0, role.effectTurns[1]);
		role.baseStats[8] = 0;
		role.rollEffect(1, 100);
		assertEquals(4, role.effectTurns[1]);
	}
}
