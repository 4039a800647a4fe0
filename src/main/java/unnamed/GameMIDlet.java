/*
 * Creates the one GameCanvas when the MIDlet is built and shows it on start; pausing does nothing,
 * and destroying notifies the platform.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	static GameCanvas canvas;

	public GameMIDlet() {
		canvas = new GameCanvas(this);
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	
	
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	
}
