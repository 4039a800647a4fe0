/*
 * Mover walks a map character in 16-pixel steps, moving 2 or 4 pixels per update depending on
 * kind. tick() counts time and, only when the mover is on a step boundary, picks a random new
 * direction every 40 to 79 ticks. Only kinds below 3 move in update, kind 3 starts with its
 * animation paused, and kind 4 animates while being drawn.
 */
package unnamed;

public class Mover {

	int y, x;
	int startY, startX;
	int direction;
	int speed;
	/**
	 * Counts updates within one 16-pixel step, 16/speed of them: 4 at speed 4 or 8 at speed 2. A
	 * value of 0 means the mover sits on a step boundary.
	 */
	int phase;
	int timer;
	int turnTime;
	int kind;
	int variant;
	int index;
	Animation anim;

	public Mover(int index, int variant, int kind, int startY, int startX) {
		this.index = index;
		this.variant = variant;
		this.kind = kind;
		this.startY = startY;
		this.y = startY;
		this.startX = startX;
		this.x = startX;
		this.chooseSpeed();
	}

	void setAnim(Animation a) {
		this.anim = a;
		this.anim.setSequence(0);
		this.anim.playing = (this.kind != 3);
	}

	void chooseSpeed() {
		switch (this.kind) {
		case 1:
		case 2:
			this.speed = 2;
			break;
		default:
			this.speed = 4;
			break;
		}
	}

	void draw() {
		// y is passed as the horizontal screen coordinate and x as the vertical one, both relative
		// to the camera.
		this.anim.draw(this.y - BattleCanvas.cameraX,
				this.x - BattleCanvas.cameraY);
		if (this.kind == 4) { this.anim.advance(); }
	}

	void update() {
		if (this.kind < 3 && this.anim.playing) {
			this.anim.advance();
			this.move(this.speed);
			if (++this.phase == 16/this.speed) {
				this.phase = 0;
			}
		}
	}

	boolean tick() {
		// A turn waits until the timer has run out and the mover is also at phase 0.
		if (++this.timer >= this.turnTime && this.phase == 0) {
			this.newTurn();
		}
		return (this.phase == 0);
	}

	void newTurn() {
		this.turnTime = 40 + GameCanvas.randomInt(40);
		this.setDirection(GameCanvas.randomInt(4));
		this.timer = 0;
	}

	static final int DIR_LEFT = 0;
	static final int DIR_RIGHT = 1;
	static final int DIR_UP = 2;
	static final int DIR_DOWN = 3;

	void setDirection(int value) {
		if (this.direction != value) {
			this.direction = value;
			this.anim.setSequence(this.direction);
			// A new direction pauses the animation, which also stops update from moving the mover
			// until something sets playing again.
			this.anim.playing = false;
		}
	}

	void stepBack() {
		// Moves back one full 16-pixel step against the current direction.
		this.move(-16);
	}

	void move(int dist) {
		switch (this.direction) {
		case Mover.DIR_LEFT:
			this.x -= dist;
			break;
		case Mover.DIR_RIGHT:
			this.x += dist;
			break;
		case Mover.DIR_UP:
			this.y -= dist;
			break;
		case Mover.DIR_DOWN:
			this.y += dist;
			break;
		}
	}

	void idle() {
		if (this.phase == 0) {
			// Only on a step boundary, so a step already under way is not frozen halfway.
			this.anim.setStep(0);
			this.anim.playing = false;
		}
	}

}
