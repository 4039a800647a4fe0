/*
 * Animation loads keyframed sprite animations from a ".ani" file and plays them back. It reads a
 * SpriteSheet first, then the per-frame part lists, the sequences of (frame, duration) pairs and
 * the per-frame rectangles, all from GameCanvas's shared data stream. Playback state moves forward
 * one tick per advance() call, and draw or drawFlipped hands each part of the current frame to the
 * sheet. copy() shares the loaded tables and sheet but gives the copy its own playback state, so
 * several objects can play the same data independently.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Animation {

	/**
	 * Each frame's parts come in groups of four shorts: sheet frame index, x offset, y offset and
	 * sprite transform.
	 */
	short[][] frameParts;
	/**
	 * Each sequence is a flat list of (frame, duration in ticks) pairs, so step s reads its frame
	 * at s<<1 and its duration at (s<<1)+1.
	 */
	short[][] sequences;
	/**
	 * Four shorts per frame, read by getRect starting at frame<<2.
	 */
	short[] partRects;
	SpriteSheet sheet;
	/**
	 * When loops is 0 the sequence repeats forever; a positive count stops playback after that
	 * many passes.
	 */
	int sequence, frame, step, tick, loops;
	boolean playing;
	int sequenceCount;

	public Animation() { }

	public Animation(String fileName) {
		try {
			GameCanvas.openDataStream(fileName + ".ani");
			// The sheet is built first because its image and regions come before the animation
			// tables in the same stream.
			this.sheet = new SpriteSheet();
			this.readData();
			GameCanvas.closeDataStream();
		} catch (IOException ex) { ex.printStackTrace(); }
	}

	void readData() throws IOException {
		this.frameParts = new short[GameCanvas.dataStream.readShort()][];
		for (int i = 0; i < this.frameParts.length; i++) {
			this.frameParts[i] = new short[GameCanvas.dataStream.readShort()];
			for (int j = 0; j < this.frameParts[i].length; j++) {
				this.frameParts[i][j] = GameCanvas.dataStream.readShort();
			}
		}
		this.sequences = new short[GameCanvas.dataStream.readShort()][];
		for (int i = 0; i < this.sequences.length; i++) {
			this.sequences[i] = new short[GameCanvas.dataStream.readShort()];
			for (int j = 0; j < this.sequences[i].length; j++) {
				this.sequences[i][j] = GameCanvas.dataStream.readShort();
			}
		}
		this.partRects = new short[GameCanvas.dataStream.readShort()];
		for (int i = 0; i < this.partRects.length; i++) {
			this.partRects[i] = GameCanvas.dataStream.readShort();
		}
		this.sequenceCount = this.sequences.length;
	}

	Animation copy() {
		Animation instance = new Animation();
		instance.frameParts = this.frameParts;
		instance.sequences = this.sequences;
		instance.partRects = this.partRects;
		instance.sheet = this.sheet;
		return instance;
	}

	/**
	 * An index at or past the sequence count leaves playback unchanged. Otherwise playback
	 * restarts at step 0 and looping goes back to endless.
	 */
	void setSequence(int sequence) {
		if (sequence < this.sequences.length) {
			this.sequence = sequence;
			this.setStep(0);
			this.loops = 0;
			this.playing = true;
		}
	}

	void setStep(int step) {
		this.step = step;
		this.frame = this.sequences[this.sequence][this.step<<1];
		this.tick = 0;
	}

	short[] getRect() {
		return new short[] {
			this.partRects[(this.frame<<2) + 0],
			this.partRects[(this.frame<<2) + 1],
			this.partRects[(this.frame<<2) + 2],
			this.partRects[(this.frame<<2) + 3]};
	}

	void advance() {
		if (!this.playing) { return; }
		// Example: sequence {3,2,5,4} shows frame 3 for 2 ticks, then frame 5 for 4 ticks, then
		// wraps to step 0 unless the loop count runs out.
		if (++this.tick >= this.sequences[this.sequence][(this.step<<1)+1]) {
			if (++this.step >= this.sequences[this.sequence].length>>1) {
				// When the last pass is used up, step moves back to the final step so its frame
				// stays on screen while stopped.
				if (this.loops > 0 && --this.loops == 0) {
					this.playing = false;
					this.step--;
				} else {
					this.step = 0;
				}
			}
			this.frame = this.sequences[this.sequence][this.step<<1];
			this.tick = 0;
		}
	}

	void draw(int x, int y) {
		// drawFrame skips any part whose frame index is negative.
		for (int i = 0; i < this.frameParts[this.frame].length; i += 4) {
			this.sheet.drawFrame(this.frameParts[this.frame][i + 0],
					x + this.frameParts[this.frame][i + 1],
					y + this.frameParts[this.frame][i + 2],
					Graphics.TOP | Graphics.LEFT,
					this.frameParts[this.frame][i + 3]);
		}
	}

	void drawFlipped(int x, int y, boolean flipped) {
		if (flipped) {
			for (int i = 0; i < this.frameParts[this.frame].length; i += 4) {
				// Mirroring negates the x offset and anchors at the right edge, so a part that
				// started offset pixels right of x now ends offset pixels left of it.
				this.sheet.drawFrame(this.frameParts[this.frame][i + 0],
						x - this.frameParts[this.frame][i + 1],
						y + this.frameParts[this.frame][i + 2],
						Graphics.TOP | Graphics.RIGHT,
						this.flipTransform(this.frameParts[this.frame][i + 3]));
			}
		} else {
			for (int i = 0; i < this.frameParts[this.frame].length; i += 4) {
				this.sheet.drawFrame(this.frameParts[this.frame][i + 0],
						x + this.frameParts[this.frame][i + 1],
						y + this.frameParts[this.frame][i + 2],
						Graphics.TOP | Graphics.LEFT,
						this.frameParts[this.frame][i + 3]);
			}
		}
	}

	//the same sprite transform mirrored horizontally
	int flipTransform(int transform) {
		switch (transform) {
		case Sprite.TRANS_NONE:
			return Sprite.TRANS_MIRROR;
		case Sprite.TRANS_MIRROR_ROT180:
			return Sprite.TRANS_ROT180;
		case Sprite.TRANS_MIRROR:
			return Sprite.TRANS_NONE;
		case Sprite.TRANS_ROT180:
			return Sprite.TRANS_MIRROR_ROT180;
		case Sprite.TRANS_MIRROR_ROT270:
			return Sprite.TRANS_ROT90;
		case Sprite.TRANS_ROT90:
			return Sprite.TRANS_MIRROR_ROT270;
		case Sprite.TRANS_ROT270:
			return Sprite.TRANS_MIRROR_ROT90;
		case Sprite.TRANS_MIRROR_ROT90:
			return Sprite.TRANS_ROT270;
		default:
			return Sprite.TRANS_NONE;
		}
	}

}
