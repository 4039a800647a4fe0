/*
 * Runs the game scene as a phase machine: updateState dispatches on phase every tick, and
 * renderState draws the map or the battle plus the panel for the current phase. Walking into a
 * wandering monster, or against a kind 3 mover, calls startBattle, which builds the enemies and
 * hands control to a turn loop of nextTurn, startTurn, command or aim, act and updateAction.
 * Messages sit between these steps, and closeMessage picks the next step from then, so every
 * battle path passes through showMessage. Fields such as choice, timer, skill, actor and targets
 * are shared by all phases and are reset by whichever method enters a phase.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * The game scene: the map and its movers, the in-game menu and the battles. GameCanvas makes one
 * per game and, while its state is STATE_PLAYING, calls updateState every tick and renderState every
 * paint.
 */
public class BattleCanvas {

	static int cameraX, cameraY;//map pixel at the screen's top left
	static Image shadowImage, markerImage;
	static SpriteSheet healDigits, damageDigits;
	int musicId;//the track now playing: 2 on the map, 3 in battle

	/**
	 * Values of phase. COMMAND, SKILL and TARGET must stay consecutive, because renderBattle draws
	 * the hero panel for the range COMMAND to TARGET.
	 */
	private static final int MAP = 0, MENU = 1, STATUS = 2, VOLUME = 3, COMMAND = 4, SKILL = 5, TARGET = 6,
			ACTION = 7, MESSAGE = 8;
	// What follows a message once it is closed.
	private static final int THEN_MAP = 0, THEN_MENU = 1, THEN_TITLE = 2, THEN_TURN = 3, THEN_ACT = 4,
			THEN_COMMAND = 5;
	// Indices into /str/game.
	private static final int S_COMMANDS = 0, S_MENU = 3, S_LEVEL = 7, S_STATS = 8, S_ATTACK = 11, S_HIT = 12,
			S_EXP = 13, S_SKILLS = 14, S_LEVEL_UP = 15, S_LEVEL_CAP = 16, S_WON = 17, S_LOST = 18, S_CLEARED = 19,
			S_SAVED = 20, S_FLED = 21, S_NOT_FLED = 22, S_NO_MP = 23, S_SEALED = 24, S_NO_SKILL = 25,
			S_POISON = 26, S_STUNNED = 27, S_MISS = 28, S_CRITICAL = 29, S_LEARNED = 30, S_COST = 31;
	/**
	 * Tile edge in pixels. Map rows and columns, mover steps and saved places are all measured in
	 * this unit.
	 */
	private static final int TILE = 16;
	/**
	 * Ticks of the action timer. The blow or skill lands when timer reaches IMPACT, and the turn
	 * passes at ACTION_END, eight ticks later. renderBattle also starts the damage numbers at
	 * IMPACT.
	 */
	private static final int IMPACT = 4, ACTION_END = 12;

	private GameCanvas canvas;
	private String[] gameStrings, skillNames;
	private int[][] skillTable;//per skill: MP cost, target, value, effect, chance
	private byte[][] tiles;
	private int blockingTile;
	private SpriteSheet tileSheet;
	private Mover[] movers;
	private int[][] moverRows;//per mover: kind, variant, row, column, enemy level
	private Mover player;
	/**
	 * Always five heroes, made in startNewGame or loadGame; role() gives them indexes 0 to 4.
	 */
	private FightRole[] party = new FightRole[5];
	/**
	 * One FightRole per variant, built the first time that variant is fought; each battle clones
	 * it at the level of the mover being fought.
	 */
	private FightRole[] enemyTypes = new FightRole[4];
	private FightRole[] enemies;//null on the map
	private Mover foe;//the mover whose battle this is
	/**
	 * choice is the single cursor shared by every menu and is reset whenever a phase is entered.
	 * timer counts ticks in both ACTION and MESSAGE. graceTicks blocks new battles on the map
	 * while it is above zero.
	 */
	private int phase, choice, timer, graceTicks;
	private int turn;//0-4 the heroes, then the enemies
	/**
	 * Set at the start of each turn from effect 2; while it is true, the skill command only shows
	 * a message.
	 */
	private boolean sealed;
	private int skill;//the skill being aimed or used, -1 for a plain attack
	private FightRole actor;
	/**
	 * The roles the current action hits: one for an attack or an aimed skill, or every candidate
	 * for an odd target code.
	 */
	private FightRole[] targets;
	private String message;
	/**
	 * One of the THEN_ values. Their order matters: codes from THEN_TURN upward close on their own
	 * in the MESSAGE phase.
	 */
	private int then;

	/**
	 * The images and digit sheets are static, so only the first scene loads them. The skill table
	 * is read through GameCanvas's shared data stream, so the open, read and close calls must stay
	 * in this order. On an IOException, any field not yet read stays null.
	 */
	public BattleCanvas(GameCanvas canvas) {
		this.canvas = canvas;
		if (shadowImage == null) {
			shadowImage = SpriteSheet.loadImage("/battle/shadow");
			markerImage = SpriteSheet.loadImage("/battle/marker");
			healDigits = new SpriteSheet("/battle/heal", 8, 10);
			damageDigits = new SpriteSheet("/battle/damage", 8, 10);
		}
		try {
			gameStrings = canvas.loadStringArray("game");
			skillNames = canvas.loadStringArray("skill");
			GameCanvas.openDataStream("/skill.bin");
			skillTable = GameCanvas.readShortArray2D();
			GameCanvas.closeDataStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The level cap, the top of FightRole.levelThresholds.
	 */
	static int maxLevel() {
		return 50;
	}

	/**
	 * Builds heroes 0 to 4 fresh and then loads the map. enterMap must come last, because
	 * followPlayer needs the player and tiles that loadMap creates.
	 */
	void startNewGame() {
		for (int i = 0; i < party.length; i++) {
			party[i] = new FightRole(i);
		}
		loadMap();
		enterMap();
	}

	/**
	 * Record 1 holds the player's tile row, column and direction, and records 4 to 8 hold the
	 * heroes. The map must be loaded before the place is applied, because loadMap creates the
	 * player mover anew.
	 */
	void loadGame() {
		try {
			canvas.openRecordStore();
			for (int i = 0; i < party.length; i++) {
				party[i] = new FightRole(i);
				party[i].deserialize(canvas.readRecord(4 + i));
			}
			loadMap();
			byte[] place = canvas.readRecord(1);
			player.x = place[0] * TILE;
			player.y = place[1] * TILE;
			player.setDirection(place[2]);
			canvas.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		enterMap();
		canvas.state = canvas.STATE_PLAYING;
	}

	private void save() {
		try {
			canvas.openRecordStore();
			// Rounds each pixel position to the nearest tile: x 520 gives (520 + 8) / 16 = 33,
			// while x 519 gives 32.
			canvas.saveRecord(1, new byte[] {(byte) ((player.x + TILE / 2) / TILE),
					(byte) ((player.y + TILE / 2) / TILE), (byte) player.direction});
			for (int i = 0; i < party.length; i++) {
				canvas.saveRecord(4 + i, party[i].serialize());
			}
			canvas.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private void loadMap() {
		tileSheet = new SpriteSheet("/map/tile", TILE, TILE);
		try {
			GameCanvas.openDataStream("/map.bin");
			tiles = GameCanvas.readByteArray2D();
			// blockingTile is a single byte between the two tables; any tile numbered at or above
			// it blocks movement.
			blockingTile = GameCanvas.dataStream.read();
			moverRows = GameCanvas.readShortArray2D();
			GameCanvas.closeDataStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Row 0 is the player. Movers of one variant share its animation data.
		movers = new Mover[moverRows.length];
		Animation[] anims = new Animation[moverRows.length];
		for (int i = 0; i < moverRows.length; i++) {
			int[] row = moverRows[i];
			if (anims[row[1]] == null) {
				anims[row[1]] = new Animation("/mover/" + row[1]);
			}
			// Columns 3 and 2 of the row give the tile column and row. The mover keeps its index
			// i, which startBattle uses to read the enemy level from column 4.
			movers[i] = new Mover(i, row[1], row[0], row[3] * TILE, row[2] * TILE);
			movers[i].setAnim(anims[row[1]].copy());
		}
		player = movers[0];
	}

	private void enterMap() {
		enemies = null;
		phase = MAP;
		musicId = 2;
		canvas.playMusic(musicId);
		followPlayer();
	}

	/**
	 * Centres the camera on the player's tile and clamps it to the map. cameraX spans the 240
	 * pixel width and follows player.y; cameraY spans the 320 pixel height and follows player.x,
	 * matching isBlocked, where x picks the row. With 40 columns, cameraX runs from 0 to 400:
	 * player.y 100 gives 100 + 8 - 120 = -12, which clamps to 0.
	 */
	private void followPlayer() {
		cameraX = Math.max(0, Math.min(player.y + TILE / 2 - 120, tiles[0].length * TILE - 240));
		cameraY = Math.max(0, Math.min(player.x + TILE / 2 - 160, tiles.length * TILE - 320));
	}

	void updateState() {
		switch (phase) {
		case MAP:
			updateMap();
			break;
		case MENU:
			// Four entries: status, volume, save, and return to the cover menu.
			choice = canvas.cycleSelection(choice, 4);
			if (canvas.isKeyPressed(canvas.cancelMask)) {
				phase = MAP;
			} else if (canvas.isKeyPressed(canvas.confirmMask | canvas.startMask)) {
				switch (choice) {
				case 0:
					phase = STATUS;
					// The status screen shows one hero per page.
					canvas.pageIndex = 0;
					canvas.pageCount = party.length;
					break;
				case 1:
					phase = VOLUME;
					break;
				case 2:
					save();
					showMessage(gameStrings[S_SAVED], THEN_MENU);
					break;
				default:
					canvas.setState(canvas.STATE_BACK_TO_MENU);
				}
			}
			break;
		case STATUS:
			canvas.pageIndex = canvas.cycleSelection(canvas.pageIndex, canvas.pageCount);
			if (canvas.isKeyPressed(canvas.cancelMask)) {
				phase = MENU;
			}
			break;
		case VOLUME:
			if (canvas.handleVolumeMenu()) {
				phase = MENU;
			}
			break;
		case COMMAND:
			// Three commands: attack, skill and flee.
			choice = canvas.cycleSelection(choice, 3);
			if (canvas.isKeyPressed(canvas.confirmMask | canvas.startMask)) {
				command(choice);
			}
			break;
		case SKILL: {
			int[] skills = party[turn].getSkills();
			choice = canvas.cycleSelection(choice, skills.length);
			if (canvas.isKeyPressed(canvas.cancelMask)) {
				// Cancel returns to the command list with the cursor on the skill entry.
				chooseCommand(1);
			} else if (canvas.isKeyPressed(canvas.confirmMask | canvas.startMask)) {
				skill = skills[choice];
				// curStats[1] is MP. act deducts the cost only after this check passes.
				if (party[turn].curStats[1] < skillTable[skill][0]) {
					showMessage(gameStrings[S_NO_MP], THEN_COMMAND);
				} else if (skillTable[skill][1] % 2 == 1) {
					// Skills on all enemies or all allies need no aim.
					act(candidates());
				} else {
					aim();
				}
			}
			break;
		}
		case TARGET: {
			FightRole[] list = candidates();
			// candidates is recomputed every tick, so the list matches who is alive now, and
			// choice indexes into it.
			choice = canvas.cycleSelection(choice, list.length);
			if (canvas.isKeyPressed(canvas.cancelMask)) {
				// Cancel returns to the attack or skill entry, whichever led here.
				chooseCommand(skill < 0 ? 0 : 1);
			} else if (canvas.isKeyPressed(canvas.confirmMask | canvas.startMask)) {
				act(new FightRole[] {list[choice]});
			}
			break;
		}
		case ACTION:
			updateAction();
			break;
		case MESSAGE:
			// Messages the game goes on after close by themselves; the others wait for a key.
			if (canvas.isKeyPressed(canvas.confirmMask | canvas.startMask) || (then >= THEN_TURN && ++timer > 15)) {
				// Because showMessage resets timer, a self-closing message lasts 16 ticks.
				// THEN_MAP, THEN_MENU and THEN_TITLE wait for a key instead.
				closeMessage();
			}
			break;
		}
	}

	private void updateMap() {
		// closeMessage sets this to 20 after a battle, so the player is not caught again straight
		// away.
		if (graceTicks > 0) {
			graceTicks--;
		}
		if (canvas.isKeyPressed(canvas.cancelMask)) {
			phase = MENU;
			choice = 0;
			return;
		}
		// Keys are read only while player.phase is 0; at other times player.update below is the
		// only thing that runs for the player.
		if (player.phase == 0) {
			int direction = -1;
			// When several keys are held, left wins over right, then up, then down.
			if (canvas.isKeyPressedOrHeld(canvas.leftKeys)) {
				direction = Mover.DIR_LEFT;
			} else if (canvas.isKeyPressedOrHeld(canvas.rightKeys)) {
				direction = Mover.DIR_RIGHT;
			} else if (canvas.isKeyPressedOrHeld(canvas.upKeys)) {
				direction = Mover.DIR_UP;
			} else if (canvas.isKeyPressedOrHeld(canvas.downKeys)) {
				direction = Mover.DIR_DOWN;
			}
			if (direction < 0) {
				player.idle();
			} else {
				player.setDirection(direction);
				// Facing a blocked tile, the player turns but does not walk.
				player.anim.playing = !isBlocked(player);
				Mover boss = blocker(player);
				// A kind 3 mover is fought by walking into it, since isBlocked keeps the player
				// off its tile. Wandering monsters are fought on contact below.
				if (boss != null && graceTicks == 0) {
					startBattle(boss);
					return;
				}
			}
		}
		player.update();
		// Index 0 is the player, so only the other movers are handled here. Kinds 1 and 2 wander;
		// other kinds stand still.
		for (int i = 1; i < movers.length; i++) {
			Mover m = movers[i];
			if (m.kind == 1 || m.kind == 2) {
				if (m.tick()) {
					// A monster facing a wall turns; a new direction is tried on the next tick.
					boolean free = !isBlocked(m);
					if (!free) {
						m.newTurn();
					}
					m.anim.playing = free;
				}
				m.update();
				// Contact means the two are less than a tile apart on both axes. For example, 10
				// pixels apart on x and 0 on y starts a battle.
				if (graceTicks == 0 && Math.abs(m.x - player.x) < TILE && Math.abs(m.y - player.y) < TILE) {
					startBattle(m);
					return;
				}
			}
		}
		followPlayer();
	}

	/**
	 * True when the tile one step ahead of the mover is off the map, blocking, or held by a kind 3
	 * mover. The mover probes the step and steps back.
	 */
	private boolean isBlocked(Mover m) {
		// The probe moves the mover itself, so stepBack must undo the move before returning.
		// blocker makes the same probe again.
		m.move(TILE);
		int row = m.x / TILE, column = m.y / TILE;
		// x < 0 and y < 0 are tested first, and the row bound is tested before tiles[row], so
		// short-circuiting never indexes outside the map.
		boolean blocked = m.x < 0 || m.y < 0 || row >= tiles.length || column >= tiles[row].length
				|| tiles[row][column] >= blockingTile;
		m.stepBack();
		return blocked || blocker(m) != null;
	}

	/**
	 * The kind 3 mover on the tile one step ahead of m, or null.
	 */
	private Mover blocker(Mover m) {
		m.move(TILE);
		Mover found = null;
		// If several kind 3 movers share the tile, the last one in the array is returned.
		for (int i = 0; i < movers.length; i++) {
			if (movers[i] != m && movers[i].kind == 3 && movers[i].x == m.x && movers[i].y == m.y) {
				found = movers[i];
			}
		}
		m.stepBack();
		return found;
	}

	private void startBattle(Mover m) {
		foe = m;
		// FightRole(-variant) makes the enemy type; its clones take their level from column 4 of
		// the mover's row.
		if (enemyTypes[m.variant] == null) {
			enemyTypes[m.variant] = new FightRole(-m.variant);
		}
		// A kind 3 mover always fights alone; other movers bring 1 + randomInt(3) copies.
		enemies = new FightRole[m.kind == 3 ? 1 : 1 + GameCanvas.randomInt(3)];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = enemyTypes[m.variant].cloneAtLevel(moverRows[m.index][4]);
			// Spreads n enemies 80 pixels apart around 160: with three enemies, i = 0, 1, 2 give
			// 80, 160 and 240.
			enemies[i].reset(60, 160 + (i * 2 - enemies.length + 1) * 40);
		}
		for (int i = 0; i < party.length; i++) {
			// Heroes stand in a zigzag: x is 170 or 200 by parity, and y runs from 80 to 240 in
			// steps of 40.
			party[i].reset(170 + i % 2 * 30, 80 + i * 40);
		}
		player.idle();
		musicId = 3;
		canvas.playMusic(musicId);
		canvas.setState(canvas.STATE_ENTER_BATTLE);
		// turn starts at -1, so the first step in nextTurn lands on hero 0, or on the first living
		// hero.
		turn = -1;
		nextTurn();
	}

	/**
	 * Maps a turn index to a role: 0 to 4 are heroes and 5 upward are enemies, so 6 is enemies[1].
	 */
	private FightRole role(int index) {
		return index < party.length ? party[index] : enemies[index - party.length];
	}

	/**
	 * Returns a new array that keeps the order of roles and skips the dead unless withDead is set.
	 * If all are dead, the result has length 0.
	 */
	private static FightRole[] members(FightRole[] roles, boolean withDead) {
		int n = 0;
		FightRole[] found = new FightRole[roles.length];
		for (int i = 0; i < roles.length; i++) {
			if (withDead || !roles[i].dead) {
				found[n++] = roles[i];
			}
		}
		FightRole[] list = new FightRole[n];
		System.arraycopy(found, 0, list, 0, n);
		return list;
	}

	/**
	 * The roles the hero may aim at: living enemies for an attack or an enemy skill; living allies,
	 * or all allies for a reviving skill (effects 6 and 7).
	 */
	private FightRole[] candidates() {
		if (skill < 0 || skillTable[skill][1] < 2) {
			return members(enemies, false);
		}
		return members(party, skillTable[skill][3] == 6 || skillTable[skill][3] == 7);
	}

	/**
	 * Defeat is checked before victory, so a turn in which both sides have fallen counts as lost.
	 */
	private void nextTurn() {
		if (members(party, false).length == 0) {
			showMessage(gameStrings[S_LOST], THEN_TITLE);
			return;
		}
		if (members(enemies, false).length == 0) {
			win();
			return;
		}
		// The loop always ends, because the checks above leave at least one living role. It wraps
		// from the last enemy back to hero 0.
		do {
			turn = (turn + 1) % (party.length + enemies.length);
		} while (role(turn).dead);
		FightRole r = role(turn);
		String text = null;
		// Poison costs a tenth of base health at the start of the turn, so a base of 95 loses 9.
		// The loss can kill the role.
		if (r.countDownEffect(0)) {
			int loss = r.baseStats[0] / 10;
			r.curStats[0] -= loss;
			r.updateHealthState();
			text = r.name + canvas.replaceStar(gameStrings[S_POISON], loss);
		}
		boolean stunned = r.countDownEffect(1);
		// countDownEffect runs for every effect each turn, so effects 3 and 4 count down even
		// though their results are unused here.
		sealed = r.countDownEffect(2);
		r.countDownEffect(3);
		r.countDownEffect(4);
		if (stunned && !r.dead) {
			text = (text == null ? "" : text + "\r\n") + r.name + gameStrings[S_STUNNED];
		}
		if (text == null) {
			startTurn();
		} else {
			// A stunned or fallen role loses its turn through THEN_TURN; a role that is only
			// poisoned acts after the message through THEN_ACT.
			showMessage(text, stunned || r.dead ? THEN_TURN : THEN_ACT);
		}
	}

	/**
	 * Heroes get the command menu. An enemy always makes a plain attack on a random living hero.
	 */
	private void startTurn() {
		if (turn < party.length) {
			chooseCommand(0);
		} else {
			FightRole[] heroes = members(party, false);
			skill = -1;
			actor = role(turn);
			act(new FightRole[] {heroes[GameCanvas.randomInt(heroes.length)]});
		}
	}

	/**
	 * command sets where the cursor starts. actor is set here, so an attack or skill chosen later
	 * acts for this hero.
	 */
	private void chooseCommand(int command) {
		phase = COMMAND;
		choice = command;
		actor = party[turn];
	}

	private void command(int command) {
		if (command == 0) {
			skill = -1;
			aim();
		} else if (command == 1) {
			if (sealed) {
				showMessage(gameStrings[S_SEALED], THEN_COMMAND);
			} else if (party[turn].getSkills().length == 0) {
				showMessage(gameStrings[S_NO_SKILL], THEN_COMMAND);
			} else {
				phase = SKILL;
				choice = 0;
			}
		} else if (GameCanvas.randomInt(2) == 0) {
			showMessage(gameStrings[S_FLED], THEN_MAP);
		} else {
			showMessage(gameStrings[S_NOT_FLED], THEN_TURN);
		}
	}

	private void aim() {
		phase = TARGET;
		choice = 0;
	}

	/**
	 * A skill's MP is paid at once, before its effect lands at IMPACT. A plain attack only sets
	 * the actor's state to 1.
	 */
	private void act(FightRole[] chosen) {
		targets = chosen;
		phase = ACTION;
		timer = 0;
		message = null;
		if (skill < 0) {
			actor.setState(1);
		} else {
			actor.curStats[1] -= skillTable[skill][0];
			canvas.playSound(3);
		}
	}

	private int attackOf(FightRole r) {
		return r.getStat(3) + r.buffs[0];
	}

	/**
	 * A blow's damage: attack against half the defence with up to a fifth more at random, doubled
	 * on a critical, at least 1.
	 */
	private int blowDamage(FightRole from, FightRole to, boolean critical) {
		// Attack 20 against defence 10, with no buffs, gives 20 - 5 + randomInt(5). A critical
		// doubles the result, and max raises even a negative result to 1.
		int damage = attackOf(from) - (to.getStat(4) + to.buffs[1]) / 2
				+ GameCanvas.randomInt(attackOf(from) / 5 + 1);
		return Math.max(1, critical ? damage * 2 : damage);
	}

	private void hurt(FightRole r, int damage) {
		r.curStats[0] -= damage;
		// pendingDamage is negative for damage and 0 for a miss, and drawDamage shows it.
		r.pendingDamage = -damage;
		r.setState(2);
	}

	private void updateAction() {
		if (++timer == IMPACT) {
			if (skill < 0) {
				FightRole target = targets[0];
				// getStat(5) is the hit chance and getStat(6) the critical chance, both out of
				// 100, so values of 100 or more always succeed.
				if (GameCanvas.randomInt(100) < actor.getStat(5)) {
					boolean critical = GameCanvas.randomInt(100) < actor.getStat(6);
					hurt(target, blowDamage(actor, target, critical));
					// Only enemies, whose type is negative, pass on an effect with a blow: effect
					// baseStats[11] at chance baseStats[12].
					if (actor.type < 0) {
						target.rollEffect(actor.baseStats[11], actor.baseStats[12]);
					}
					canvas.playSound(2);
					if (critical) {
						message = gameStrings[S_CRITICAL];
					}
				} else {
					target.pendingDamage = 0;
					message = gameStrings[S_MISS];
				}
			} else {
				int[] row = skillTable[skill];
				for (int i = 0; i < targets.length; i++) {
					// Offensive skills deal the actor's attack scaled by value percent, at least
					// 1, and then roll their effect; attack 30 with value 120 deals 36. Ally
					// skills pass value and effect on to applySkill.
					if (row[1] < 2) {
						hurt(targets[i], Math.max(1, attackOf(actor) * row[2] / 100));
						targets[i].rollEffect(row[3], row[4]);
					} else {
						targets[i].applySkill(row[2], row[3]);
					}
				}
			}
		} else if (timer == ACTION_END) {
			// Health states are settled only here, once the action has run, so a death shows when
			// the action finishes.
			actor.updateHealthState();
			for (int i = 0; i < targets.length; i++) {
				targets[i].updateHealthState();
			}
			if (message == null) {
				nextTurn();
			} else {
				// A miss or a critical keeps its message on screen before the next turn.
				showMessage(message, THEN_TURN);
			}
		}
	}

	private void win() {
		int exp = 0;
		for (int i = 0; i < enemies.length; i++) {
			// baseStats[10] is each enemy's exp. Every living hero receives the whole total; it is
			// not split.
			exp += enemies[i].baseStats[10];
		}
		StringBuffer text = new StringBuffer(canvas.replaceStar(gameStrings[S_WON], exp));
		for (int i = 0; i < party.length; i++) {
			FightRole hero = party[i];
			if (hero.dead) {
				continue;
			}
			// skillCount taken before addExp marks where newly learned skills begin in getSkills.
			int known = hero.skillCount;
			if (hero.wouldExceedMaxLevel(exp)) {
				text.append("\r\n").append(hero.name).append(gameStrings[S_LEVEL_CAP]);
			}
			if (hero.addExp(exp)) {
				text.append("\r\n").append(hero.name).append(canvas.replaceStar(gameStrings[S_LEVEL_UP], hero.level));
				int[] skills = hero.getSkills();
				for (int s = known; s < skills.length; s++) {
					text.append("\r\n").append(hero.name).append(gameStrings[S_LEARNED]).append(skillNames[skills[s]]);
				}
			}
		}
		// Beating a kind 3 mover ends the game at the cover menu instead of returning to the map.
		if (foe.kind == 3) {
			showMessage(text.append("\r\n").append(gameStrings[S_CLEARED]).toString(), THEN_TITLE);
		} else {
			showMessage(text.toString(), THEN_MAP);
		}
	}

	private void showMessage(String text, int next) {
		message = text;
		then = next;
		timer = 0;
		phase = MESSAGE;
		// Wraps the text at 200 pixels with 12 lines per page; the MESSAGE case of renderState
		// draws the result.
		canvas.wrapText(text, 200, 12);
	}

	private void closeMessage() {
		switch (then) {
		case THEN_MAP:
			// The monster goes back to its start, and the player has a moment to walk away.
			foe.x = foe.startX;
			foe.y = foe.startY;
			foe.phase = 0;
			graceTicks = 20;
			enterMap();
			break;
		case THEN_MENU:
			phase = MENU;
			break;
		case THEN_TITLE:
			canvas.setState(canvas.STATE_BACK_TO_MENU);
			break;
		case THEN_TURN:
			nextTurn();
			break;
		case THEN_ACT:
			startTurn();
			break;
		// THEN_COMMAND returns to the command list with the cursor on skills after a skill could
		// not be used.
		default:
			chooseCommand(1);
		}
	}

	void renderState() {
		Graphics g = GameCanvas.graphics;
		if (phase == TARGET) {
			// Marks the role under the cursor so its render can flash it.
			candidates()[choice].flashing = true;
		}
		if (enemies == null) {
			renderMap();
		} else {
			renderBattle(g);
		}
		switch (phase) {
		case MAP:
			canvas.drawRightSoftKey();
			break;
		case MENU:
			drawChoice(g, gameStrings[S_MENU + choice]);
			break;
		case STATUS:
			renderStatus(g, party[canvas.pageIndex]);
			break;
		case VOLUME:
			canvas.drawVolumeMenu();
			break;
		case COMMAND:
			drawChoice(g, gameStrings[S_COMMANDS + choice]);
			break;
		case SKILL:
			int id = party[turn].getSkills()[choice];
			drawChoice(g, skillNames[id] + " " + canvas.replaceStar(gameStrings[S_COST], skillTable[id][0]));
			break;
		case TARGET:
			drawChoice(g, candidates()[choice].name);
			break;
		case MESSAGE:
			// At most 12 lines are shown. top = 150 - 10 per line centres the panel on y 160: 3
			// lines give top 120 and height 80.
			int lines = canvas.wrappedLines.length < 12 ? canvas.wrappedLines.length : 12;
			int top = 150 - lines * 10;
			canvas.drawPanel(10, top, 220, lines * 20 + 20);
			g.setColor(0x571f0f);
			canvas.drawPage(20, top + 10, 20);
			break;
		}
	}

	private void renderMap() {
		int firstRow = cameraY / TILE, firstColumn = cameraX / TILE;
		// Draws 21 rows and 16 columns from the first visible tile, so a tile cut off at either
		// edge of the 240 by 320 screen is still drawn.
		for (int r = firstRow; r < tiles.length && r <= firstRow + 320 / TILE; r++) {
			for (int c = firstColumn; c < tiles[r].length && c <= firstColumn + 240 / TILE; c++) {
				tileSheet.drawFrame(tiles[r][c], c * TILE - cameraX, r * TILE - cameraY, Graphics.TOP | Graphics.LEFT, 0);
			}
		}
		// Movers are drawn after the tiles so they appear on top.
		for (int i = 0; i < movers.length; i++) {
			movers[i].draw();
		}
	}

	private void renderBattle(Graphics g) {
		canvas.fillRectColor(0, 0, 240, 320, 0x2f4f2f);
		for (int i = 0; i < party.length + enemies.length; i++) {
			FightRole r = role(i);
			r.render();
			// Only living roles show their health number, and the role whose turn it is shows it
			// in yellow.
			if (r.curStats[0] > 0) {
				g.setColor(i == turn ? 0xffff00 : 0xffffff);
				g.drawString(String.valueOf(r.curStats[0]), r.x, r.y, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (phase == ACTION) {
			if (skill < 0) {
				// The attacker is drawn 28 pixels beside its target: enemies on the target's left,
				// heroes on its right.
				actor.drawAt(targets[0].x + (actor.type < 0 ? -28 : 28), targets[0].y);
			}
			if (timer >= IMPACT) {
				for (int i = 0; i < targets.length; i++) {
					// The damage number moves 2 pixels per tick after impact, 16 in total by
					// ACTION_END.
					targets[i].drawDamage((timer - IMPACT) * 2);
				}
			}
		}
		if (phase >= COMMAND && phase <= TARGET) {
			FightRole hero = party[turn];
			canvas.drawPanel(0, 268, 240, 52);
			g.setColor(0x571f0f);
			g.drawString(hero.name + " " + gameStrings[S_STATS] + hero.describeStat(0) + " " + gameStrings[S_STATS + 1]
					+ hero.describeStat(1), 8, 272, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * One entry at the bottom with an arrow each side, cycled with left and right.
	 */
	private void drawChoice(Graphics g, String text) {
		canvas.drawPanel(20, 290, 200, 28);
		g.setColor(0x571f0f);
		g.drawString(text, 120, 296, Graphics.TOP | Graphics.HCENTER);
		canvas.drawArrows(40, 297, 8, 14, 160);
		canvas.drawMenuKeys();
	}

	private void renderStatus(Graphics g, FightRole hero) {
		canvas.drawFramedPanel(0, 0, 240, 320);
		g.setColor(0x571f0f);
		int y = 24;
		int line = canvas.fontHeight + 4;
		g.drawString(hero.name + "  " + canvas.replaceStar(gameStrings[S_LEVEL], hero.level), 20, y, 0);
		for (int i = 0; i < 3; i++) {
			g.drawString(gameStrings[S_STATS + i] + hero.describeStat(i), 20, y += line, 0);
		}
		g.drawString(canvas.replaceStar(canvas.replaceStar(gameStrings[S_ATTACK], hero.getStat(3)), hero.getStat(4)), 20, y += line, 0);
		g.drawString(canvas.replaceStar(canvas.replaceStar(gameStrings[S_HIT], hero.getStat(5)), hero.getStat(6)), 20, y += line, 0);
		g.drawString(gameStrings[S_EXP] + hero.exp + "/" + hero.expToNext(), 20, y += line, 0);
		g.drawString(gameStrings[S_SKILLS], 20, y += line, 0);
		int[] skills = hero.getSkills();
		for (int i = 0; i < skills.length; i++) {
			// Skills are laid out three per row at x 40, 100 and 160, starting one line below the
			// heading.
			g.drawString(skillNames[skills[i]], 40 + i % 3 * 60, y + line * (1 + i / 3), 0);
		}
		canvas.drawPageIndicator(308);
		canvas.drawRightSoftKey();
	}

}
