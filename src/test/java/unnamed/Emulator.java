/*
 * Shares one emulated game among all tests. start launches it on a daemon thread; press and hold
 * send key events to the live canvas with pauses between them. waitFor polls a condition for up to
 * 30 seconds, and get and set reach private fields by reflection. scene and player keep the game
 * scene once enterScene sees it.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator's headless host and presses keys on the live
 * canvas as MicroEmulator sends them.
 */
class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameCanvas canvas;

	/** Starts the MIDlet and waits for the sound question that follows the logo. */
	static synchronized GameCanvas start() {
		if (canvas == null) {
			Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "unnamed.GameMIDlet"}));
			// A daemon thread lets the JVM exit when the tests finish, even though the host keeps
			// running.
			host.setDaemon(true);
			host.start();
			waitFor(() -> GameMIDlet.canvas != null && GameMIDlet.canvas.state == -3);
			canvas = GameMIDlet.canvas;
		}
		return canvas;
	}

	/** Answers the sound question, skips the opening and waits for the cover menu. */
	static GameCanvas toMenu(int answer) {
		start();
		press(answer);
		waitFor(() -> canvas.state == -2);
		press(SELECT);
		press(SELECT);
		waitFor(() -> canvas.state == -1 && canvas.cursorImage != null);
		return canvas;
	}

	/** Picks a cover menu entry with left and right, then select. */
	static void pick(int entry) {
		waitFor(() -> canvas.state == -1);
		while (canvas.selectedIndex != entry) {
			press(canvas.selectedIndex < entry ? RIGHT : LEFT);
		}
		press(SELECT);
	}

	static BattleCanvas scene;
	static Mover player;

	/** Waits until the game scene has made its party and map, and keeps hold of it. */
	static void enterScene() {
		waitFor(() -> canvas.state == 10 && canvas.gameScene != null && canvas.gameScene.musicId == 2);
		scene = canvas.gameScene;
		player = get(scene, "player");
	}

	static FightRole hero(int i) {
		return ((FightRole[]) get(scene, "party"))[i];
	}

	static void press(int code) {
		canvas.keyPressed(code);
		// Each key is held for 150 ms and followed by a 150 ms pause, so successive presses arrive
		// as separate events.
		sleep(150);
		canvas.keyReleased(code);
		sleep(150);
	}

	static void hold(int code, int millis) {
		canvas.keyPressed(code);
		sleep(millis);
		canvas.keyReleased(code);
		sleep(300);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// Fails with "timed out" after 30 seconds instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a private field of the scene. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) {
		try {
			return (T) field(owner, name).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		// getDeclaredField finds only fields declared on the owner's own class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
