/*
 * FightRole is one battle combatant. Its constructor finds the role's record in "/fightRole.bin"
 * through a table of offsets, reads the name, animation id, base stats, growth and skill ids, and
 * then loads its Animation. curStats holds current values of the first three stats, capped by
 * baseStats, and each level gained adds growth to baseStats and refills curStats. Battle code
 * drives reset, setState and updateHealthState, computeSkill and applySkill, and the effect
 * timers, while serialize and deserialize write and read the mutable fields in one fixed order.
 * Negative types skip stats 1 and 2 in the file, always play sequence 0 and gain no skills by
 * level.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class FightRole {

	int type;
	String name;
	/**
	 * Current values of the first three stats; baseStats holds their maxima at the same indices
	 * and then further stats. growth is added per level to the first seven.
	 */
	int[] curStats = new int[3];
	int[] baseStats = new int[13];
	int[] growth = new int[7];
	byte[] skillIds;
	int level = 1;
	int exp;
	int skillCount;
	int state;
	int stance = 1;
	Animation anim;
	int actionState;
	int[] effectTurns;
	int[] buffs;
	int x, y;
	int pendingDamage;
	boolean dead;
	boolean flashing;

	/**
	 * For each non-negative type, the level at which each further skill unlocks; setLevel sets
	 * skillCount to the number of thresholds reached.
	 */
	static byte[][] levelThresholds = {
		{2,10,20,30,40,50},
		{2,10,20,25,30,35,40,50},
		{2,10,20,30,40,50},
		{2,10,20,30,40,50},
		{10}
	};

	public FightRole() { }

	public FightRole(int type) {
		this.type = type;
		try {
			GameCanvas.openDataStream("/fightRole.bin");
			// This is a table of shorts. Type t uses entry t and a negative type uses entry 4 - t,
			// so type -1 reads entry 5.
			if (this.type >= 0) {
				GameCanvas.dataStream.skip(this.type*2);
			} else {
				GameCanvas.dataStream.skip((4-this.type)*2);
			}
			// The entry is the distance in bytes from just after it to this role's record.
			GameCanvas.dataStream.skip(GameCanvas.dataStream.readShort());
			this.name = GameCanvas.dataStream.readUTF();
			int aniType = GameCanvas.dataStream.read();
			for (int i = 0; i < this.baseStats.length; i++) {
				// Stats and growth alternate for the first seven indices. Negative types store
				// nothing at indices 1 and 2, so those stay 0.
				if (type >= 0 ||
						(i != 1 && i != 2)) {
					this.baseStats[i] = GameCanvas.dataStream.readShort();
					if (i < this.growth.length) {
						this.growth[i] = GameCanvas.dataStream.readShort();
					}
				}
			}
			this.resetStats();
			this.skillIds = new byte[GameCanvas.dataStream.read()];
			GameCanvas.dataStream.readFully(this.skillIds);
			GameCanvas.closeDataStream();
			// The stream is closed before the animation loads because Animation opens its own file
			// through the same shared stream.
			this.anim = new Animation("fightRole/" + aniType);
		} catch (IOException ex) { ex.printStackTrace(); }
	}

	/**
	 * The record holds 3 curStats and 13 baseStats shorts, then level and exp shorts, then state,
	 * stance and skillCount bytes: 39 bytes in all. Values are cut to 16 and 8 bits.
	 */
	byte[] serialize() {
		byte[] serialized = null;
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(b);
			for (int i = 0; i < this.curStats.length; i++) {
				stream.writeShort(this.curStats[i]);
			}
			for (int i = 0; i < this.baseStats.length; i++) {
				stream.writeShort(this.baseStats[i]);
			}
			stream.writeShort(this.level);
			stream.writeShort(this.exp);
			stream.write(this.state);
			stream.write(this.stance);
			stream.write(this.skillCount);
			serialized = b.toByteArray();
			b.close();
			stream.close();
		} catch (IOException e) { e.printStackTrace(); }
		return serialized;
	}

	/**
	 * Replaces GameCanvas.dataStream with a reader over data and closes it at the end. On an
	 * IOException, fields already read keep their new values.
	 */
	void deserialize(byte[] data) {
		try {
			ByteArrayInputStream b = new ByteArrayInputStream(data);
			GameCanvas.dataStream = new DataInputStream(b);
			for (int i = 0; i < this.curStats.length; i++) {
				this.curStats[i] = GameCanvas.dataStream.readShort();
			}
			for (int i = 0; i < this.baseStats.length; i++) {
				this.baseStats[i] = GameCanvas.dataStream.readShort();
			}
			this.level = GameCanvas.dataStream.readShort();
			this.exp = GameCanvas.dataStream.readShort();
			this.state = GameCanvas.dataStream.read();
			this.stance = GameCanvas.dataStream.read();
			this.skillCount = GameCanvas.dataStream.read();
			GameCanvas.closeDataStream();
			b.close();
		} catch (IOException e) { }
	}

	/**
	 * Shares growth, skillIds and the animation data with this role; baseStats is copied because
	 * setLevel adds growth to it. The new role starts at level 1, so growth is added for (level -
	 * 1) levels.
	 */
	FightRole cloneAtLevel(int level) {
		FightRole instance = new FightRole();
		instance.type = this.type;
		instance.name = this.name;
		instance.skillIds = this.skillIds;
		System.arraycopy(this.baseStats, 0, instance.baseStats, 0, this.baseStats.length);
		instance.growth = this.growth;
		instance.setLevel(level);
		// copy() shares the animation data but gives the clone its own playback position.
		instance.anim = this.anim.copy();
		return instance;
	}

	/**
	 * Refills each current value to its maximum.
	 */
	void resetStats() {
		for (int i = 0; i < this.curStats.length; i++) {
			this.curStats[i] = this.baseStats[i];
		}
	}

	void reset(int x, int y) {
		this.x = x;
		this.y = y;
		// Slots 0-2 are effects set by rollEffect; slots 3-4 time the buffs.
		this.effectTurns = new int[5];
		this.buffs = new int[2];
		// updateHealthState sets the action state from health. dead is cleared here only when
		// health is above 0; otherwise updateHealthState sets it.
		if (this.updateHealthState()) {
			this.dead = false;
		}
	}

	void render() {
		// The role is hidden in action state 1, and negative types are also hidden once dead
		// (state 4).
		if (this.actionState != 1 &&
				(this.type >= 0 || this.actionState != 4)) {
			this.drawAt(this.x, this.y);
		}
	}

	void drawAt(int x, int y) {
		// flashing lasts for one draw and is cleared below, so callers must set it every frame to
		// keep the ellipse and the bobbing marker.
		if (this.flashing) {
			GameCanvas.graphics.setColor(16769708);
			GameCanvas.graphics.fillArc(x - 11, y - 6, 23, 11, 0, 360);
		} else {
			SpriteSheet.drawImage(BattleCanvas.shadowImage, x - 11, y - 5, 0, 0);
		}
		this.anim.draw(x, y);
		// Each draw advances the animation by one tick.
		this.anim.advance();
		if (this.flashing) {
			SpriteSheet.drawImage(BattleCanvas.markerImage, x,
					y - GameCanvas.frameCounter % 3 - 48, Graphics.HCENTER | Graphics.BOTTOM, 0);
			this.flashing = false;
		}
	}

	void drawDamage(int ticker) {
		// Positive amounts use the heal digits and negative ones the damage digits without the
		// sign; zero draws nothing. The number rises as ticker grows.
		if (this.pendingDamage > 0) {
			GameCanvas.drawSpriteNumber(BattleCanvas.healDigits, this.pendingDamage,
					this.x, this.y - 48 - ticker);
		} else if (this.pendingDamage < 0) {
			GameCanvas.drawSpriteNumber(BattleCanvas.damageDigits, -this.pendingDamage,
					this.x, this.y - 48 - ticker);
		}
	}

	void setState(int state) {
		this.actionState = state;
		// setSequence resets loops and restarts playback, so the changes below must come after it.
		this.anim.setSequence(this.type < 0 ? 0 : this.actionState);
		switch (state) {
		case 1:
		case 2:
			if (this.type < 0) {
				this.anim.playing = false;
			} else {
				// The animation plays one pass and stops on the last frame of that action.
				this.anim.loops = 1;
			}
			break;
		case 4:
			this.curStats[0] = 0;
			break;
		}
	}

	boolean countDownEffect(int slot) {
		// Returns true only while an effect is active and counts it down; when a buff slot (3 or
		// 4) reaches 0, its buff is cleared.
		if (slot < 0 || this.effectTurns[slot] <= 0) {
			return false;
		}
		this.effectTurns[slot]--;
		if (this.effectTurns[slot] == 0 && slot >= 3) {
			this.buffs[slot-3] = 0;
		}
		return true;
	}

	void rollEffect(int effect, int chance) {
		if (effect >= 0 && effect < 3 &&
			GameCanvas.randomInt(100) < chance - this.baseStats[effect+7]) {
			this.effectTurns[effect] = 4;
		}
	}

	boolean updateHealthState() {
		if (this.curStats[0] <= 0) {
			this.setState(4);
			this.dead = true;
		} else if (this.curStats[0] <
				this.baseStats[0]*3/10) {
			this.setState(3);
		} else {
			this.setState(0);
		}
		return (this.curStats[0] > 0);
	}

	void applySkill(int value, int skillId) {
		// Replaces curStats with the result, after computeSkill has already applied any changes to
		// effects and buffs.
		this.curStats = this.computeSkill(value, skillId);
	}

	int[] computeSkill(int value, int skillId) {
		int[] stats = new int[3];
		System.arraycopy(this.curStats, 0, stats, 0, 3);
		// Only skills 0-3 set pendingDamage. Skills 6-10 change effectTurns and buffs here even
		// when only the result is wanted.
		this.pendingDamage = 0;
		switch (skillId) {
		case 0:
		case 2: {
			//restore a flat value, capped at the maximum
			int stat = skillId >> 1;
			// stat is 0 for skill 0 and 1 for skill 2. Healing stops at the maximum: max 200,
			// current 190 and value 50 restore only 10.
			this.pendingDamage = Math.min(this.baseStats[stat] - this.curStats[stat], value);
			stats[stat] += this.pendingDamage;
			break;
		}
		case 1:
		case 3: {
			//restore a percentage of the maximum
			int stat = (skillId - 1) >> 1;
			// Skill 1 maps to stat 0 and skill 3 to stat 1. For example, max 200, current 150 and
			// value 20 give min(50, 40) = 40.
			this.pendingDamage = Math.min(this.baseStats[stat] - this.curStats[stat],
					this.baseStats[stat]*value/100);
			stats[stat] += this.pendingDamage;
			break;
		}
		case 4:
			//restore a percentage of both first stats
			for (int i = 0; i < 2; i++) {
				stats[i] += Math.min(this.baseStats[i] - this.curStats[i],
						this.baseStats[i]*value/100);
			}
			break;
		case 5:
			stats[2] = 100;
			break;
		case 6:
		case 7:
			//restore a percentage, then clear all effects on self
			for (int i = 0; i < skillId - 6 + 1; i++) {
				stats[i] += Math.min(this.baseStats[i] - this.curStats[i],
						this.baseStats[i]*value/100);
			}
			this.effectTurns = new int[5];
			this.buffs = new int[2];
			// curStats is set here, before the return, so that updateHealthState sees the healed
			// values.
			this.curStats = stats;
			this.updateHealthState();
			// dead is cleared even if the heal left curStats at 0.
			this.dead = false;
			break;
		case 8:
			//clear effects
			for (int i = 0; i < 3; i++) {
				// Slot i is cleared when value shifted right by i is non-zero. So value 1 clears
				// slot 0 only, and value 4 clears slots 0 to 2.
				if ((value >> i) != 0) {
					this.effectTurns[i] = 0;
				}
			}
			break;
		case 9:
		case 10: {
			//buff stat percentage value
			int stat = skillId - 9;
			// The buff lasts 3 countDownEffect calls and adds value% of stat 3 or 4.
			this.effectTurns[stat + 3] = 3;
			this.buffs[stat] = this.baseStats[stat + 3]*value/100;
			break;
		}
		}
		return stats;
	}

	boolean wouldExceedMaxLevel(int bonusExp) {
		// Runs the same loop as addExp on copies, so nothing changes. For example, level 1 with
		// exp 0 and a bonus of 40 uses 15, then 25, and stops at level 3 with 0 left, below the 39
		// needed.
		int tmpLevel = this.level;
		int tmpExp = bonusExp + this.exp;
		while (tmpExp >= this.expForLevel(tmpLevel)) {
			tmpExp -= this.expForLevel(tmpLevel);
			if (++tmpLevel > BattleCanvas.maxLevel()) {
				return true;
			}
		}
		return false;
	}

	boolean addExp(int bonusExp) {
		int newLevel = this.level;
		this.exp += bonusExp;
		while (this.exp >= this.expForLevel(newLevel)) {
			this.exp -= this.expForLevel(newLevel);
			// At the cap, the level steps back to the maximum and exp is set to that level's full
			// requirement.
			if (++newLevel > BattleCanvas.maxLevel()) {
				this.exp = this.expForLevel(--newLevel);
				break;
			}
		}
		if (newLevel > this.level) {
			this.setLevel(newLevel);
			return true;
		}
		return false;
	}

	void setLevel(int level) {
		// Growth is added once per level gained. A lower or equal level only refills the current
		// stats.
		if (level > this.level) {
			for (int i = 0; i < this.growth.length; i++) {
				this.baseStats[i] += this.growth[i]*
					(level - this.level);
			}
			this.level = level;
			if (this.type >= 0) {
				// Scans from the highest threshold down. Type 1 at level 27 stops at 25, the
				// fourth entry, so skillCount becomes 4. Below the first threshold, skillCount
				// keeps its value.
				for (int i = FightRole.levelThresholds[this.type].length;
						i > 0; i--) {
					if (this.level >= FightRole.levelThresholds[this.type][i-1]) {
						this.skillCount = i;
						break;
					}
				}
			}
		}
		this.resetStats();
	}

	int[] getSkills() {
		// The byte ids are sign-extended to int.
		int[] skills = new int[this.skillCount];
		for (int i = 0; i < this.skillCount; i++) {
			skills[i] = this.skillIds[i];
		}
		return skills;
	}

	int expForLevel(int level) {
		// The cost is 2L² + 4L + 9: level 1 needs 15, level 2 needs 25 and level 3 needs 39.
		return level*(4+level*2) + 9;
	}

	int expToNext() {
		return this.expForLevel(this.level);
	}

	String describeStat(int stat) {
		return this.curStats[stat] + "/" + this.baseStats[stat];
	}

	int getStat(int stat) {
		switch (stat) {
		// Stats 5 and 6 are divided by 100 with the remainder dropped, so 1250 gives 12.
		case 5:
		case 6:
			return this.baseStats[stat]/100;
		}
		return this.baseStats[stat];
	}

}
