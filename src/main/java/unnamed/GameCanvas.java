/*
 * Runs the game's shell on a full-screen MIDP canvas: the logo, the sound prompt, the opening
 * animation, the cover menu and its submenus, and the hand-off to the battle scene. A background
 * thread calls updateLogic and then paint about ten times a second, and the int state chooses what
 * each of them does. setState loads or frees the assets a state needs as it is entered. The key
 * callbacks, the logic tick and the drawing helpers share static key bitmasks, the current
 * Graphics and one resource stream. Drawing helpers need graphics to have been set by paint first,
 * and stream readers must run between openDataStream and closeDataStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds every screen state, the input latch, audio players, text paging and resource loading, so
 * BattleCanvas can reach these through the reference it is given.
 */
public class GameCanvas extends Canvas implements Runnable{
	static GameMIDlet midlet;
	static int frameCounter;//raise 1 every frame
	/**
	 * Per-state animation counter: the logo, splash, fade, wipe and typewriter code each step it
	 * and set it back to 0 when they leave.
	 */
	static int stateTimer;
	/**
	 * The Graphics last passed to paint. Every drawing helper draws through it, so they must not
	 * run before the first paint.
	 */
	static Graphics graphics;
	/**
	 * Current screen. updateLogic and paint switch on it, and setState is the path that also loads
	 * assets.
	 */
	int state;
	final int STATE_LOGO_START = -4;
	final int STATE_SOUND_QUESTION = -3;
	final int STATE_ENTER_SPLASH = -2;
	final int STATE_MENU_FIRST = -1;
	final int STATE_NEW_GAME = 0;
	final int STATE_CONTINUE = 1;
	final int STATE_VOLUME = 2;
	final int STATE_HELP = 3;
	final int STATE_ABOUT = 4;
	final int STATE_EXIT = 5;
	final int STATE_PLAYING = 10;
	final int STATE_ENTER_BATTLE = 11;
	final int STATE_BACK_TO_MENU = 12;
	final int STATE_MORE_GAMES = 6;
	BattleCanvas gameScene;//包含游戏本身的场景
	private Image[] logoImages; 
	SpriteSheet portraitSprite;
	SpriteSheet portraitBackSprite;
	SpriteSheet nameSprite;
	Image strImage;//str图片
	Image strBackImage;//str背景图片
	Image splashShotImage;
	Image[] specialImages;
	int[] rgbBuffer;//弹出png颜色的buffer
	int selectedIndex;
	Image coverImage;
	Image coverTopImage;//cover的背景的上面部分
	Image coverBottomImage;
	Image cursorImage;//菜单的光标
	int[] menuOffsets;
	/**
	 * menuSprite frame for each of the seven cover entries, by selectedIndex. Entries 0 to 5 show
	 * frames 0 to 5 and entry 6 shows frame 8.
	 */
	int[] menuIndices = new int[] {0, 1, 2, 3, 4, 5, 8};
	SpriteSheet menuSprite, buttonSprite;
	Image tileImage;//菜单的背景tile
	String[] infoStrings;//info.str
	RecordStore recordStore;
	final int MENU_ITEM_1 = 1;
	final int MENU_ITEM_2 = 2;
	final int MENU_ITEM_3 = 3;
	final int MENU_ITEM_4 = 4;
	final int MENU_ITEM_5 = 5;
	final int MENU_ITEM_6 = 6;
	private static Random random = new Random();
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	int fontHeight = font.getHeight();
	/**
	 * Width of one fixed wide glyph in the small system font.
	 */
	int charWidth = font.charWidth('\u5bbd');
	boolean useOutline;
	int textColor;
	int outlineColor;
	String[] wrappedLines;//多行文字换行成的多string
	int pageIndex;
	int linesPerPage;
	int pageCount;//返回总共的页数
	static DataInputStream dataStream;
	/**
	 * Per quarter turn, drawCircleIcon's x and y offsets in half-size steps for the small circles.
	 * Index 0 and index 2 put them above and below the centre.
	 */
	int[] dirX = new int[] {-1, 0, -1, -2};
	int[] dirY = new int[] {-2, -1, 0, -1};
	Player currentPlayer;//正在播放的背景音乐
	Player[] soundPlayers;
	int currentMusic;
	int lastState;
	int musicLevel;//音量
	final int MUSIC_LEVEL_MAX = 5;
	/**
	 * One bit per key. keyToMask turns key codes into these, and the bits are ORed into the key
	 * state fields.
	 */
	final int NUM0_MASK = 1;
	final int NUM1_MASK = 2;
	final int NUM2_MASK = 4;
	final int NUM3_MASK = 8;
	final int NUM4_MASK = 16;
	final int NUM5_MASK = 32;
	final int NUM6_MASK = 64;
	final int NUM7_MASK = 128;
	final int NUM8_MASK = 256;
	final int NUM9_MASK = 512;
	final int KEY_POUND = 1024;
	final int KEY_STAR = 2048;
	final int softLeftMask = 65536;
	final int softRightMask = 131072;
	final int selectMask = 262144;
	final int KEY_NONE = -1;
	private static int leftMask = 4096;
	private static int rightMask = 8192;
	private static int upMask = 16384;
	private static int fireMask = 32768;
	/**
	 * Each action accepts a soft or direction key or a digit key. For example, confirm is the left
	 * soft key or 1, and up is the up key or 4.
	 */
	final int confirmMask = softLeftMask | NUM1_MASK;
	final int cancelMask = softRightMask | NUM3_MASK;
	final int upKeys = upMask | NUM4_MASK;
	final int downKeys = fireMask | NUM6_MASK;
	final int leftKeys = leftMask | NUM2_MASK;
	final int rightKeys = rightMask | NUM8_MASK;
	final int startMask = selectMask | NUM5_MASK;
	final int allDirKeys = upKeys | downKeys | leftKeys | rightKeys;//包含所有的方向键组合
	static boolean keysEnabled = true;
	/**
	 * Bits of keys that are down now. keyPressed sets them and keyReleased clears them.
	 */
	static int keysHeld = 0;
	/**
	 * Presses gathered since the last logic tick. latchKeys moves them into keysPressed and clears
	 * this, so a tap that is released before the tick still counts once.
	 */
	static int keysPressedFrame = 0;
	static int keysHeldPrev = 0;
	static int keysPressed = 0;
	final int SCREEN_WIDTH = 240;//宽
	final int SCREEN_HEIGHT = 320;//高
	final int HALF_WIDTH = 120;
	final int HALF_HEIGHT = 160;
	final int MARGIN = 20;//边缘空出的间距
	final int PADDING = 15;//组件间间距

	public GameCanvas(GameMIDlet midlet) {
		GameCanvas.midlet = midlet;
		setFullScreenMode(true);
		setState(STATE_LOGO_START);
		loadCommonUI();
		postInit();
		new Thread(this).start();
	}

	/**
	 * Game loop: each pass runs one logic tick and then asks for a repaint. serviceRepaints waits
	 * until paint has finished, so logic and drawing take turns. An exception in one tick is
	 * printed and the loop goes on. The pass then sleeps out what is left of 100 ms; for example,
	 * a pass that took 30 ms sleeps 70 ms.
	 */
	public void run() {
		while(true) {
			long start = System.currentTimeMillis();
			try {
				updateLogic();
				repaint();
			} catch (Exception e) {
				e.printStackTrace();
			}
			serviceRepaints();
			long cost = System.currentTimeMillis() - start;
			if(cost < 100L) {
				try{
					Thread.sleep(100L - cost);
				} catch (Exception e) {}
			}
		}
	}

	protected void hideNotify(){}

	final void updateLogic() {//移动逻辑
		// Key input is snapshotted once per tick, so every isKeyPressed call in this tick sees the
		// same keys. While keys are disabled the snapshot is emptied instead.
		if(keysEnabled) {
			latchKeys();
		} else {
			clearFrameKeys();
		}
		switch(state) {
		case STATE_LOGO_START://等待logo播放完成
			break;
		case STATE_SOUND_QUESTION:
			// Confirm turns sound on at level 2 and plays track 1 once. Cancel leaves musicLevel
			// at 0, which makes playMusic and playSound return at once. currentMusic stays 0, so
			// the cover's playMusic(1) later replaces this player with a looping one.
			if(isKeyPressed(confirmMask)) {
				musicLevel = 2;
				try{
					currentPlayer = createPlayer("music/" + 1, "audio/midi");
					currentPlayer.setLoopCount(1);
					currentPlayer.start();
				} catch (Exception e) {}
			}
			if(isKeyPressed(confirmMask | cancelMask)) {
				setState(STATE_ENTER_SPLASH);
			}
			break;

		case STATE_MENU_FIRST:
			// Up and down move through the seven entries and wrap at both ends.
			selectedIndex = cycleSelection(selectedIndex, menuIndices.length);
			if(isKeyPressed(confirmMask | startMask)) {
				// The selected index goes straight to setState, so the menu order must match the
				// state values 0 to 6: entry 0 enters STATE_NEW_GAME and entry 6 enters
				// STATE_MORE_GAMES.
				setState(selectedIndex);
			}
			break;
		case STATE_CONTINUE:
			break;
		case STATE_NEW_GAME://有存档时确认是否重新开始
			// Reached only when a save exists, because setState goes straight to play otherwise.
			// Cancel sets state directly, so the cover assets that are still loaded are reused
			// rather than reloaded.
			if(isKeyPressed(confirmMask)) {
				setState(STATE_PLAYING);
			} else if(isKeyPressed(cancelMask)) {
				state = STATE_MENU_FIRST;
			}
			break;

		case STATE_VOLUME:
			// handleVolumeMenu returns true only on confirm.
			if(handleVolumeMenu()) {
				state = STATE_MENU_FIRST;
			}
			break;

		case STATE_HELP:
		case STATE_ABOUT:
			// Up and down page through the lines that showStringResource wrapped. Leaving resets
			// the page so the next visit starts at page 1.
			pageIndex = cycleSelection(pageIndex, pageCount);
			if(isKeyPressed(cancelMask)) {
				pageIndex = 0;
				state = STATE_MENU_FIRST;
			}
			break;

		case STATE_EXIT:
		case STATE_MORE_GAMES:
			// Confirm first asks the platform to open a page. A true result means the MIDlet must
			// exit for the request to go ahead. Confirm or cancel then either exits, on the exit
			// screen, or goes back to the menu.
			if(isKeyPressed(confirmMask)) {
				try{
					if(midlet.platformRequest("http://portal.example")) {
						GameCanvas.midlet.notifyDestroyed();	
					}
				} catch (Exception ex) {}
			}
			if(isKeyPressed(confirmMask | cancelMask)) {
				if(state == STATE_EXIT) {
					GameCanvas.midlet.notifyDestroyed();
				}
				setState(STATE_MENU_FIRST);
			}
			break;
		case STATE_PLAYING:
			gameScene.updateState();
			break;
		}
	}

	public final void paint(Graphics g) {//绘制图像
		// frameCounter counts paints, so every animation keyed on it advances once per drawn
		// frame.
		graphics = g;
		frameCounter++;
		graphics.setFont(font);
		switch(state) {
		case STATE_LOGO_START:
			drawLogo();
			break;

		case STATE_SOUND_QUESTION:
			fillRectColor(0, 0, 240, 320, 0x000000);
			graphics.setColor(0xffffff);
			graphics.drawString(infoStrings[0], HALF_WIDTH, HALF_HEIGHT, Graphics.HCENTER | Graphics.BOTTOM);
			drawSoftKeyLabels();
			break;

		case STATE_ENTER_SPLASH:
			drawSplash();
			break;

		case STATE_MENU_FIRST:
			drawCover();
			break;

		case STATE_VOLUME:
			fillRectColor(0, 0, 240, 320, 0x000000);
			drawVolumeMenu();
			break;

		case STATE_HELP:
		case STATE_ABOUT:
			drawFramedPanel(0, 0, 240, 320);
			graphics.setColor(0xa00000);
			// Help and about text: up to 12 lines per page, 22 pixels apart, starting at y 24.
			drawPage(MARGIN, 24, 22);
			drawPageIndicator(308);
			drawRightSoftKey();
			break;

		case STATE_EXIT:
		case STATE_MORE_GAMES:
			drawFramedPanel(0, 0, 240, 320);
			graphics.setColor(0x571f0f);
			drawWrappedString("\u514d\u8d39\u4e0b\u8f7d\u66f4\u591a\u7cbe\u54c1\u6e38\u620f\u8bf7\u8bbf\u95ee\u6e38\u620f\u6751\u4e13\u533a\u3002", MARGIN + 4, 124, 24);
			graphics.drawString("\u8bbf\u95ee\uff08\u514d\u8d39\uff09", MARGIN, 300, Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("\u8fd4\u56de", 220, 300, Graphics.RIGHT | Graphics.BOTTOM);
			break;

		case STATE_CONTINUE:
			break;

		case STATE_PLAYING:
			gameScene.renderState();
			break;

		case STATE_ENTER_BATTLE:
			drawFadeOut();
			break;

		case STATE_BACK_TO_MENU:
			drawWipe();
			break;
		}
		clearScreen();
	}

	void setState(int s) {//设置场景
		// The state is set before its assets load, so a nested setState call below overrides it.
		state = s;
		switch(s) {
		case STATE_LOGO_START:
			loadLogoImages();
			break;

		case STATE_ENTER_SPLASH:
			loadSplashImages();
			break;

		case STATE_MENU_FIRST:
			loadCoverAssets();
			break;

		case STATE_NEW_GAME:
			// Without a save, starting a new game needs no confirmation and goes straight to play.
			if(!hasSaveData()) {
				setState(STATE_PLAYING);
			} else {
				fillRectColor(0, 0, 240, 320, 0x000000);
				graphics.setColor(0xffffff);
				wrapText(infoStrings[1], 192, 4);
				drawPage(24, 160 - wrappedLines.length * 12, 24);
				drawSoftKeyLabels();
			}
			break;

		case STATE_CONTINUE:
			// Continue with no save also falls back to a new game.
			if(!hasSaveData()) {
				setState(STATE_PLAYING);
			} else {
				releaseCoverAssets();
				gameScene = new BattleCanvas(this);
				gameScene.loadGame();	
			}
			break;

		case STATE_HELP:
			showStringResource("help");
			break;

		case STATE_ABOUT:
			showStringResource("about");
			break;

		case STATE_PLAYING:
			releaseCoverAssets();
			gameScene = new BattleCanvas(this);
			gameScene.startNewGame();
			break;

		case STATE_ENTER_BATTLE:
			// drawFadeOut adds 10 per frame. It draws a fixed icon of size 20 while the value is
			// negative, which is 9 frames, then grows the icon from size 0 to 180 and ends on the
			// frame where 2 × 90 passes 160.
			stateTimer = -100;
			break;

		case STATE_BACK_TO_MENU:
			stateTimer = 0;
			// The battle scene is dropped and the cover reloaded here, because drawWipe draws the
			// cover during its second half.
			gameScene = null;
			System.gc();
			loadCoverAssets();
			break;
		}
	}

	private void loadLogoImages() {
		logoImages = new Image[1];
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = SpriteSheet.loadImage("/logo/" + i);
		}
	}

	/**
	 * Shows the logo for 20 paints per logo image. stateTimer picks the box colour behind it:
	 * black for ticks 1 to 4, a grey ramp of 0x222222 × (t − 4) for ticks 5 to 11 (tick 11 gives
	 * 0xEEEEEE), then white. After that the images are dropped and the sound question follows.
	 */
	private void drawLogo() {
		if(frameCounter < logoImages.length * 20) {
			graphics.setColor(0x9f1010);
			graphics.fillRect(0, 0, 240, 320);
			if(++stateTimer < 4 * 3) {
				graphics.setColor(stateTimer < 4 ? 0x000000 : 0x222222 * (stateTimer - 4));
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.fillRect((240 - logoImages[0].getWidth()) / 2, (320 - logoImages[0].getHeight()) / 2, logoImages[0].getWidth(), logoImages[0].getHeight());
			SpriteSheet.drawImage(logoImages[0], (240 - logoImages[0].getWidth()) / 2, (320 - logoImages[0].getHeight()) / 2, 0, 0);
		} else {
			stateTimer = 0;
			logoImages = null;
			setState(STATE_SOUND_QUESTION);
		}
	}

	void loadSplashImages() {//开场动画
		// Sheets are cut into frames of the given width and height. Each round of the splash uses
		// frame index round of each of the three sheets.
		portraitSprite = new SpriteSheet("/portrait", 77, 91);
		portraitBackSprite = new SpriteSheet("/splash/portraitBack", 77, 91);
		nameSprite = new SpriteSheet("/splash/name", 27, 52);//名字
		strImage = SpriteSheet.loadImage("/splash/str");//str贴图
		strBackImage = SpriteSheet.loadImage("/splash/strBack");//背景贴图，横移
		specialImages = new Image[3];
		for(int i = 0; i < 3; i++) {
			specialImages[i] = SpriteSheet.loadImage("special/" + i);
		}
	}

	/**
	 * Splash timeline in ticks of stateTimer. Ticks 1 to 199 scroll the banner. Ticks 200 to 407
	 * run four 52-tick rounds, one per portrait. Ticks 408 to 412 show special images 1 and 2.
	 * Ticks 413 to 420 fade red over the middle band. Tick 422 moves on to the menu.
	 */
	private void drawSplash() {
		int stop = 200;
		int finish = stop + 208;
		stateTimer++;
		if(stateTimer < stop) {
			// Two copies of the background, 240 pixels apart, slide 2 pixels a tick and wrap every
			// 120 ticks, so the strip looks endless.
			graphics.drawImage(strBackImage, stateTimer % 120 * 2, 80, 0);
			graphics.drawImage(strBackImage, stateTimer % 120 * 2 - 240, 80, 0);
			graphics.drawImage(strImage, 60 + 3 * stateTimer, 96, Graphics.RIGHT | Graphics.TOP);
		} else if (stateTimer < finish) {
			// Within a round, id runs 0 to 51. For example, tick 305 gives round 2 and id 1.
			int round = (stateTimer - stop) / 52;
			int id = stateTimer - stop - round * 52;
			// Each round's shot image is loaded on its first tick only and reused for the rest of
			// the round.
			if(id == 0) {
				splashShotImage = SpriteSheet.loadImage("/splash/ss" + round);
			}
			graphics.drawImage(strBackImage, 0, 80, 0);	
			// Ticks 0 to 7 slide the portrait in by 20 pixels a tick, from the left on even rounds
			// and from the right on odd rounds.
			if(id < 8) {
				if(round % 2 == 0) {
					portraitSprite.drawFrame(round, id * 20, 240, Graphics.LEFT | Graphics.BOTTOM, 0);
				} else {
					portraitSprite.drawFrame(round, 240 - id * 20, 240, Graphics.RIGHT | Graphics.BOTTOM, 0);
				}
			} else if(id < 8 + 12) {
				graphics.drawImage(splashShotImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				if(round % 2 == 0) {
					nameSprite.drawFrame(round, HALF_WIDTH + 20, 200, Graphics.LEFT | Graphics.BOTTOM, 0);
					portraitSprite.drawFrame(round, 160, 240, Graphics.LEFT | Graphics.BOTTOM, 0);
				} else {
					nameSprite.drawFrame(round, HALF_WIDTH - 20, 200, Graphics.RIGHT | Graphics.BOTTOM, 0);
					portraitSprite.drawFrame(round, 120 - 40, 240, Graphics.RIGHT | Graphics.BOTTOM, 0);
				}
			} else if(id < 8 + 12 + 12) {
				// For ids 20 to 27, dx runs 0 to 7. For ids 28 to 31 it jumps to 8, 32, 56 and 80,
				// so the pieces drift apart and then fly off.
				int dx = id < 8 + 12 + 8 ? id - 8 - 12 : (id - 8 - 12 - 8) * 24 + 8;
				if(round % 2 == 0) {
					portraitBackSprite.drawFrame(round, 160 - dx * 2, 240, Graphics.LEFT | Graphics.BOTTOM, 0);
					portraitSprite.drawFrame(round, 160 + dx, 240, Graphics.LEFT | Graphics.BOTTOM, 0);
					nameSprite.drawFrame(round, HALF_WIDTH + 20 + dx, 200, Graphics.LEFT | Graphics.BOTTOM, 0);
				} else {
					portraitBackSprite.drawFrame(round,  HALF_WIDTH - 40 + dx * 2, 240, Graphics.RIGHT | Graphics.BOTTOM, 0);
					portraitSprite.drawFrame(round, HALF_WIDTH - 40 - dx, 240, Graphics.RIGHT | Graphics.BOTTOM, 0);
					nameSprite.drawFrame(round, HALF_WIDTH - 20 - dx, 200, Graphics.RIGHT | Graphics.BOTTOM, 0);
				}
			} else if(id < 8 + 12 + 12 + 20) {
				id -= 8 + 12 + 12;
				// Special image 0 drops 2 pixels per tick, and each round starts it 20 pixels
				// lower.
				graphics.drawImage(specialImages[0], 0, 0 - 80 + round * 20 + id * 2, 0);
			}
		} else if(stateTimer < finish + 5) {
			// (t − 408) / 3 shows image 1 for three ticks and image 2 for two.
			graphics.drawImage(specialImages[1 + (stateTimer - finish) / 3], 96, 115, 0);
		} else if(stateTimer < finish + 5 + 8) {
			for(int i = 0; i < rgbBuffer.length; i++) {
				// Alpha steps from 0x00 to 0x70 by 0x10 per tick over opaque red. All pixels share
				// one value, so a single 240 × 160 buffer is refilled each tick.
				rgbBuffer[i] = (((stateTimer - finish - 5) << 28) | 0xff0000);
			}
			graphics.drawRGB(rgbBuffer, 0, 240, 0, 80, 240, 160, true);
		}
		// Black bars over the top and bottom 80 pixels give the whole splash a letterbox.
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 80);
		graphics.fillRect(0, 240, 240, 80);
		// The phase-two sprites are freed one tick before that phase ends. The fade buffer is
		// allocated then, ahead of the ticks that draw it.
		if(stateTimer == stop) {
			playMusic(5);
		} else if(stateTimer == finish - 1) {
			portraitSprite = null;
			portraitBackSprite = null;
			nameSprite = null;
			strImage = null;
			strBackImage = null;
			splashShotImage = null;
			System.gc();
			rgbBuffer = createPixelArray(240, 160, 0x20000000);
		}
		// Start during the scroll jumps to tick 199, so the next tick is 200, which still starts
		// the music. Start after that, or running out the timeline, frees everything and opens the
		// menu.
		if(isKeyPressed(startMask) && stateTimer < stop) {
			stateTimer = stop - 1;

		} else if(isKeyPressed(startMask) || stateTimer > finish + 13) {
			stateTimer = 0;
			rgbBuffer = null;
			specialImages = null;
			System.gc();
			setState(STATE_MENU_FIRST);
		}
	}

	void loadCoverAssets() {
		// With the same track already playing, this call does nothing, so coming back to the menu
		// does not restart the music.
		playMusic(1);
		if(hasSaveData()) {
			// With a save, the cursor starts on entry 1, which enters STATE_CONTINUE.
			selectedIndex = 1;
		}
		coverImage = SpriteSheet.loadImage("/cover/cover");
		coverTopImage = SpriteSheet.loadImage("/cover/top");
		coverBottomImage = SpriteSheet.loadImage("/cover/bottom");
		cursorImage = SpriteSheet.loadImage("/cover/cursor");
	}

	void releaseCoverAssets() {
		coverImage = null;
		coverTopImage = null;
		coverBottomImage = null;
		cursorImage = null;
		System.gc();
	}

	private void drawCover() {
		graphics.drawImage(coverImage, 0, 0, 0);
		// The top strip moves left 3 pixels per paint in two copies 240 apart. It wraps every 80
		// paints, which is exactly 240 pixels.
		graphics.drawImage(coverTopImage, -frameCounter % 80 * 3, 0, 0);
		graphics.drawImage(coverTopImage, 240 - frameCounter % 80 * 3, 0, 0);
		// Four copies 147 pixels apart move right 3 pixels per paint, alternating between two
		// heights. They wrap every 98 paints, which is 294 pixels, or two spacings.
		graphics.drawImage(coverBottomImage, 93 + frameCounter % 98 * 3, 270 + 2, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawImage(coverBottomImage, -54 + frameCounter % 98 * 3, 270 + 14, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawImage(coverBottomImage, -201 + frameCounter % 98 * 3, 270 + 2, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawImage(coverBottomImage, -348 + frameCounter % 98 * 3, 270 + 14, Graphics.LEFT | Graphics.BOTTOM);
		menuSprite.drawFrame(menuIndices[selectedIndex], 120, 248, Graphics.HCENTER | Graphics.BOTTOM, 0);
		// frameCounter % 4 / 2 gives 0, 0, 1, 1, so the mirrored cursors bob one pixel outward
		// every other paint.
		SpriteSheet.drawImage(cursorImage, 72 - frameCounter % 4 / 2, 246, Graphics.HCENTER | Graphics.BOTTOM, Sprite.TRANS_MIRROR);
		SpriteSheet.drawImage(cursorImage, 165 + frameCounter % 4 / 2, 246, Graphics.HCENTER | Graphics.BOTTOM, 0);
	}

	/**
	 * Reads one UTF string and wraps it at 200 pixels, 12 lines per page. On an IOException the
	 * earlier wrappedLines stay in place.
	 */
	void showStringResource(String name) {
		try {
			openDataStream("/str/" + name);
			String wrapped = dataStream.readUTF();
			closeDataStream();
			wrapText(wrapped, 200, 12);
		} catch (IOException e) {}
	}

	private void drawFadeOut() {
		stateTimer += 10;
		if (stateTimer < 0) {
			drawCircleIcon(120, 160, 20);
		} else {
			drawCircleIcon(120, 160, 2 * stateTimer);
		}
		if (2 * stateTimer > 160) {
			stateTimer = 0;
			state = STATE_PLAYING;
			gameScene.renderState();
		}
	}

	/**
	 * Ticks 1 to 19 close black bars 8 pixels a tick from the top and bottom. By tick 20 they meet
	 * at y 160. Ticks 20 to 39 open them over the cover, and tick 40 hands control to the menu.
	 */
	private void drawWipe() {
		graphics.setColor(0x000000);
		stateTimer++;
		if (stateTimer < 20) {
			graphics.fillRect(0, 0, 240, stateTimer * 8);
			graphics.fillRect(0, 320 - stateTimer * 8, 240, 160);
		} else if (stateTimer < 40) {
			drawCover();
			graphics.fillRect(0, 0, 240, 320 - stateTimer * 8);
			graphics.fillRect(0, stateTimer * 8, 240, 160);
		} else {
			stateTimer = 0;
			state = STATE_MENU_FIRST;
		}
	}

	void loadCommonUI() {//加载需要循环使用的UI
		// The sheets and tile image are created while the shared stream is open, in this order.
		// The info strings load only after closing, because loadStringArray reopens that same
		// stream.
		try{
			openDataStream("/commonUI.bin");
			menuSprite = new SpriteSheet(66, 18);
			buttonSprite = new SpriteSheet(18, 16);
			tileImage = SpriteSheet.readImage();
			closeDataStream();
			infoStrings = loadStringArray("info");
		} catch (IOException e) {}
	}

	/**
	 * Left and right step the value and wrap it. For example, value 0 with left and max 7 becomes
	 * 6. Each move plays sound 1.
	 */
	int cycleIndex(int value, int max) {//解决菜单光标在左右键切换中循环问题
		if (isKeyPressed(leftKeys)) {
			if (--value == -1) {
				value = max - 1;
			}
			playSound(1);
		} else if (isKeyPressed(rightKeys)) {
			if (++value == max) {
				value = 0;
			}
			playSound(1);
		}
		return value;
	}

	/**
	 * Same as cycleIndex but on the up and down key groups. The down group includes fireMask.
	 */
	int cycleSelection(int value, int max) {
		if (isKeyPressed(upKeys)) {
			if (--value == -1) {
				value = max - 1;
			}
			playSound(1);
		} else if (isKeyPressed(downKeys)) {
			if (++value == max) {
				value = 0;
			}
			playSound(1);
		}
		return value;
	}

	void openRecordStore() throws RecordStoreException{
		recordStore = RecordStore.openRecordStore("SS_2", true);
	}

	void closeRecordStore() throws RecordStoreException {
		recordStore.closeRecordStore();
		recordStore = null;
		System.gc();
	}

	/**
	 * On first run the store is empty, so it is seeded with ten one-byte records of −1 and false
	 * is returned. Otherwise a save exists when the first byte of record 4 is non-negative. Any
	 * exception yields false.
	 */
	boolean hasSaveData() {
		boolean b = false;
		try{
			openRecordStore();
			if(recordStore.getNumRecords() == 0) {
				byte[] emptyRecord = new byte[1];
				emptyRecord[0] = -1;
				for(int i = 0; i < 10; i++) {
					recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
				}
			} else {
				b = recordStore.getRecord(4)[0] >= 0;
			}
			closeRecordStore();
		}catch (Exception e) {}
		return b;
	}

	/**
	 * Needs the store opened with openRecordStore beforehand. Errors are printed, not thrown.
	 */
	void saveRecord(int recordID, byte[] data) {
		try {
			recordStore.setRecord(recordID, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also needs an open store. It returns null if the read fails.
	 */
	byte[] readRecord(int recordID) {
		try {
			return recordStore.getRecord(recordID);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * >>> 1 clears the sign bit, so the result is between 0 and upper − 1. An upper of 0 throws
	 * ArithmeticException.
	 */
	static int randomInt(int upper) {
		return (random.nextInt() >>> 1) % upper;
	}

	/**
	 * Repaints at once and waits for paint to finish.
	 */
	void flushRepaint() {
		repaint();
		serviceRepaints();
	}

	void sleepMillis(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {}
	}

	void wrapText(String text, int lineWidth, int linesPerPage) {
		// Lines are collected in a growable Vector first, because their count is unknown until the
		// scan ends.
		Vector vector = new Vector(8, 4);
		int lineCount = 0;
		int start = 0;
		int length = text.length();
		for (int l = 0; l < length; l++) {
			char c = text.charAt(l);
			// A line ends at '\r' or when the text from start through char l reaches lineWidth.
			// In the width case, char l begins the next line.
			if (c == '\r' || font.substringWidth(text, start, l - start + 1) >= lineWidth) {
				vector.addElement(text.substring(start, l));
				if (c == '\r') {
					//跳过\r后面的一个字符
					l++;
					start = l + 1;
				} else {
					start = l;
				}
				lineCount++;
			}
			// On the last character, any text not yet emitted becomes the final line.
			if (l == length - 1 && start <= l) {
				vector.addElement(text.substring(start, l + 1));
				lineCount++;
			}
		}
		wrappedLines = new String[lineCount];
		vector.copyInto(wrappedLines);
		vector = null;
		System.gc();
		this.linesPerPage = linesPerPage;
		// Rounds up. For example, 25 lines at 12 per page gives 24 / 12 + 1 = 3 pages. Empty text
		// gives (−1) / 12 + 1 = 1 page with no lines.
		pageCount = (wrappedLines.length - 1) / linesPerPage + 1;
		pageIndex = 0;
	}

	/**
	 * Draws the lines of page pageIndex, using the linesPerPage from the last wrapText call.
	 */
	void drawPage(int x, int y, int lineHeight) {
		int l = 0;
		while(l < linesPerPage) {
			int i = pageIndex * linesPerPage + l;
			// Drawing stops at the end of the text on a short last page.
			if(i == wrappedLines.length) {
				return;
			}
			graphics.drawString(wrappedLines[i], x, y + lineHeight * l, 0);
			l++;
		}
	}

	void drawPageIndicator(int y) {
		// A single page draws nothing. Otherwise jittering arrows frame a "current/total" label
		// such as "2/3".
		if(pageCount > 1) {
			graphics.setColor(0x571f0f);
			graphics.drawChar('<', 104 - frameCounter % 4 / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawChar('>', 136 + frameCounter % 4 / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString((pageIndex + 1) + "/" + pageCount, HALF_WIDTH, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Only the first '*' is replaced. For example, "x*y" with 5 gives "x5y". A string with no '*'
	 * is returned as it is.
	 */
	String replaceStar(String starString, int stars) {
		int index = starString.indexOf('*');
		if(index < 0) {
			return starString;
		}
		return starString.substring(0, index) + stars + starString.substring(index + 1);
	}

	/**
	 * Turns on outlined text for drawTypewriter and drawWrappedString. drawWrappedString turns it
	 * off again when it finishes.
	 */
	void setTextColors(int textColor, int outlineColor) {
		this.textColor = textColor;
		this.outlineColor = outlineColor;
		useOutline = true;
	}

	/**
	 * Draws the text in the outline colour at the four 1-pixel offsets, then in the text colour on
	 * top.
	 */
	void drawOutlinedString(String s, int x, int y, int anchor) {
		graphics.setColor(outlineColor);
		graphics.drawString(s, x, y + 1, anchor);
		graphics.drawString(s, x, y - 1, anchor);
		graphics.drawString(s, x + 1, y, anchor);
		graphics.drawString(s, x - 1, y, anchor);
		graphics.setColor(textColor);
		graphics.drawString(s, x, y, anchor);
	}

	void drawOutlinedChar(char c, int x, int y, int anchor) {
		graphics.setColor(outlineColor);
		graphics.drawChar(c, x, y + 1, anchor);
		graphics.drawChar(c, x, y - 1, anchor);
		graphics.drawChar(c, x + 1, y, anchor);
		graphics.drawChar(c, x - 1, y, anchor);
		graphics.setColor(textColor);
		graphics.drawChar(c, x, y, anchor);
	}

	/**
	 * Reveals the first stateTimer characters in vertical columns. Each glyph moves down
	 * fontHeight + h, and '/' starts a new column w pixels to the right. This method never
	 * advances stateTimer. It returns false, and resets the timer, once the timer is past the text
	 * length.
	 */
	boolean drawTypewriter(String text, int x2, int y2, int w, int h) {
		int x = 0;
		int y = 0;
		int length = text.length();
		for (int i = 0; i < length && i < stateTimer; i++) {
			char c = text.charAt(i);
			if (c == '/') {
				y = 0;
				x++;
			} else {
				if (useOutline) {
					drawOutlinedChar(c, x2 + x * w, y2 + y, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					graphics.drawChar(c, x2 + x * w, y2 + y, Graphics.HCENTER | Graphics.BOTTOM);
				}
				y += fontHeight + h;
			}
		}
		if (stateTimer > length) {
			stateTimer = 0;
			return false;
		}
		return true;
	}

	/**
	 * Wraps on '\n' or once the column offset reaches 240 − 2x; x 24, for example, gives 192. The
	 * width check runs before drawing, so the last glyph may extend past that width.
	 */
	void drawWrappedString(String text, int x, int y, int lineHeight) {
		int l = -1;
		int line = 0;
		int column = 0;
		int length = text.length();
		int wrapWidth = 240 - 2 * x;
		while (++l < length) {
			char c = text.charAt(l);
			if (c == '\n' || column >= wrapWidth) {
				column = 0;
				// On a width wrap the index steps back one, so the same character is drawn at the
				// start of the next line.
				l -= c != '\n' ? 1 : 0;
				line++;
				continue;
			}
			if (useOutline) {
				drawOutlinedChar(c, x + column, y + line * lineHeight, 0);
			} else {
				graphics.drawChar(c, x + column, y + line * lineHeight, 0);
			}
			column += font.charWidth(c);
		}
		useOutline = false;
	}

	String[] loadStringArray(String resource) throws IOException {
		openDataStream("/str/" + resource);
		String[] list = readStringArray();
		closeDataStream();
		return list;
	}

	/**
	 * Replaces the one shared stream. Opening another resource before closing the first loses the
	 * first.
	 */
	static void openDataStream(String resource) {
		dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(resource));
	}

	static void closeDataStream() throws IOException{
		if(dataStream != null) {
			dataStream.close();
			dataStream = null;
			System.gc();
		}
	}

	/**
	 * The count is one unsigned byte, so arrays hold at most 255 entries. The same rule holds for
	 * each dimension of the readers below.
	 */
	static String[] readStringArray() throws IOException {
		String[] array = new String[dataStream.read()];
		for(int i = 0; i < array.length; i++) {
			array[i] = dataStream.readUTF();
		}
		return array;
	}

	static byte[] readByteArray() throws IOException {
		byte[] array = new byte[dataStream.read()];
		dataStream.readFully(array, 0, array.length);
		return array;
	}

	static byte[][] readByteArray2D() throws IOException {
		byte[][] map = new byte[dataStream.read()][];
		for(int i = 0; i < map.length; i++) {
			map[i] = new byte[dataStream.read()];
			dataStream.readFully(map[i], 0, map[i].length);
		}
		return map;
	}

	static byte[][][] readByteArray3D() throws IOException {
		byte[][][] map = new byte[dataStream.read()][][];
		for(int i = 0; i < map.length; i++) {
			map[i] = new byte[dataStream.read()][];
			for(int j = 0; j < map[i].length; j++) {
				map[i][j] = new byte[dataStream.read()];	
				dataStream.readFully(map[i][j], 0, map[i][j].length);
			}
		}
		return map;
	}

	/**
	 * Each value is a signed 16-bit short widened to int.
	 */
	static int[] readShortArray() throws IOException {
		int[] array = new int[dataStream.read()];
		for(int i = 0; i < array.length; i++) {
			array[i] = dataStream.readShort();
		}
		return array;
	}

	static int[][] readShortArray2D() throws IOException {
		int[][] map = new int[dataStream.read()][];
		for(int i = 0; i < map.length; i++) {
			map[i] = new int[dataStream.read()];
			for(int j = 0; j < map[i].length; j++) {
				map[i][j] = dataStream.readShort();
			}
		}
		return map;
	}

	/**
	 * Fills a dark rounded backing, then tiles the image inside a 3-pixel inset clip in steps of
	 * 132 by 131 pixels. The full screen needs 234 / 132 + 1 = 2 columns and 314 / 131 + 1 = 3
	 * rows. The clip goes back to the full screen before the frame is drawn.
	 */
	void drawFramedPanel(int left, int top, int width, int height) {//菜单背景的绘制
		fillRoundRectColor(left, top, width, height, 8, 0x0f0f10);
		graphics.setClip(left + 3, top + 3, width - 6, height - 6);
		int cols = (width - 6) / 132 + 1;
		int rows = (height - 6) / 131 + 1;
		for(int i = 0; i < rows; i++) {
			for(int j = 0; j < cols; j++) {
				SpriteSheet.drawImage(tileImage, left + 3 + j * 132, top + 3 + i * 131, 0, 0);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		drawRoundFrame(left, top, width, height);
	}

	/**
	 * Three nested outlines, each inset by 1 pixel: two dark ones, then a light one.
	 */
	void drawRoundFrame(int left, int top, int width, int height) {
		int arc = 10;
		drawRoundRectOutline(left + 1, top + 1, width - 3, height - 3, arc, 0x571f0f);
		drawRoundRectOutline(left + 2, top + 2, width - 5, height - 5, arc, 0x571f0f);
		drawRoundRectOutline(left + 3, top + 3, width - 7, height - 7, arc, 0xf4efcb);
	}

	/**
	 * Four nested fills, each 1 pixel smaller on every side, so each colour shows as a 1-pixel
	 * ring around the next.
	 */
	void drawPanel(int left, int top, int width, int height) {
		int arc = 10;
		fillRoundRectColor(left, top, width, height, arc, 0x000000);
		fillRoundRectColor(left + 1, top + 1, width - 2, height - 2, arc, 0x571f0f);
		fillRoundRectColor(left + 2, top + 2, width - 4, height - 4, arc, 0xf4efcb);
		fillRoundRectColor(left + 3, top + 3, width - 6, height - 6, arc, 0xa28e69);
	}

	void drawPanelAlt(int left, int top, int width, int height) {
		int arc = 10;
		fillRoundRectColor(left, top, width, height, arc, 0x571f0f);
		fillRoundRectColor(left + 1, top + 1, width - 2, height - 2, arc, 0xf4efcb);
		fillRoundRectColor(left + 2, top + 2, width - 4, height - 4, arc, 0x124764);
		fillRoundRectColor(left + 3, top + 3, width - 6, height - 6, arc, 0x2976a0);
		fillRoundRectColor(left + 4, top + 4, width - 8, height - 8, arc, 0x1c3f73);
	}

	/**
	 * Left and right soft-key captions come from info strings 2 and 3.
	 */
	void drawSoftKeyLabels() {
		graphics.drawString(infoStrings[2], 5, 315, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawString(infoStrings[3], 240 - 5, 315, Graphics.RIGHT | Graphics.BOTTOM);
	}

	void drawMenuKeys() {
		drawLeftSoftKey();
		drawRightSoftKey();
	}

	void drawButtonPair(int left, int centerY) {
		buttonSprite.drawFrame(0, left, centerY, Graphics.LEFT | Graphics.BOTTOM, 0);
		buttonSprite.drawFrame(1, 240 - left, centerY, Graphics.RIGHT | Graphics.BOTTOM, 0);
	}

	void drawLeftSoftKey() {
		buttonSprite.drawFrame(0, 5, 315, Graphics.LEFT | Graphics.BOTTOM, 0);
	}

	void drawRightSoftKey() {
		buttonSprite.drawFrame(1, 235, 315, Graphics.RIGHT | Graphics.BOTTOM, 0);
	}

	static void drawNumber(int value, int centerX, int y, int anchor) {
		graphics.drawString(Integer.toString(value), centerX, y, anchor);
	}

	/**
	 * Centres the text using regions[2] − 1 pixels per character. Sheets with more than 10 frames
	 * map '0' to frame 1, and the rest map '0' to frame 0.
	 */
	static void drawSpriteText(SpriteSheet spriteSheet, String string, int centerX, int y) {
		int x = centerX - ((string.length() * (spriteSheet.regions[2] - 1)) >> 1);
		int charOffset = 47 + ((spriteSheet.getFrameCount() > 10) ? 0 : 1);
		for (int j = 0; j < string.length(); j++) {
			spriteSheet.drawFrame(string.charAt(j) - charOffset, x + (spriteSheet.regions[2] - 1) * j, y, 0, 0);
		}
	}

	static void drawSpriteNumber(SpriteSheet spriteSheet, int value, int centerX, int y) {
		drawSpriteText(spriteSheet, String.valueOf(value), centerX, y);
	}

	/**
	 * The sign uses frame 11 for '+' and frame 12 for '-'. Digits map '0' to frame 1.
	 */
	void drawSignedNumber(SpriteSheet spriteSheet, int number, int centerX, int y) {
		final String text = (number >= 0) ? ("+" + number) : String.valueOf(number);
		final int x = centerX - ((text.length() * (spriteSheet.regions[2] - 1)) >> 1);
		spriteSheet.drawFrame(11 + ((number >= 0) ? 0 : 1), x, y, 0, 0);
		for (int i = 1; i < text.length(); ++i) {
			spriteSheet.drawFrame(text.charAt(i) - 47, x + (spriteSheet.regions[2] - 1) * i, y, 0, 0);
		}
	}

	int[] createPixelArray(int width, int height, int rgb) {
		int[] pixels = new int[width * height];
		for(int i = 0; i < pixels.length; i++) {
			pixels[i] = rgb;
		}
		return pixels;
	}

	void drawRectOutline(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, width, height);
	}

	void fillRectColor(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	void drawRoundRectOutline(int x, int y, int width, int height, int arc, int color) {
		graphics.setColor(color);
		graphics.drawRoundRect(x, y, width, height, arc, arc);
	}

	void fillRoundRectColor(int x, int y, int width, int height, int arc, int color) {
		graphics.setColor(color);
		graphics.fillRoundRect(x, y, width, height, arc, arc);
	}

	/**
	 * Two triangles pointing outward, with tips at x − flareWidth and x + spacing + flareWidth.
	 * Both jitter 1 pixel outward every other paint.
	 */
	void drawArrows(int x, int y, int flareWidth, int height, int spacing) {//绘制两个箭头
		graphics.fillTriangle(x - frameCounter % 4 / 2, y, x - frameCounter % 4 / 2, y + height, x - flareWidth - frameCounter % 4 / 2, y + height / 2);
		graphics.fillTriangle(x + spacing + frameCounter % 4 / 2, y, x + spacing + frameCounter % 4 / 2, y + height, x + spacing + flareWidth + frameCounter % 4 / 2, y + height / 2);
	}

	/**
	 * Turns a quarter turn per paint, with m = frameCounter % 4. A black half disc and a white
	 * half disc face each other. Two circles of diameter size sit at the opposite ends of the
	 * dividing axis; for m 0 they are centred at cy − size/2 and cy + size/2. Each holds a
	 * contrasting dot a quarter of size across.
	 */
	void drawCircleIcon(int centerX, int centerY, int size) {
		int m = frameCounter % 4;
		int n = (m + 2) % 4;
		graphics.setColor(0x000000);
		graphics.fillArc(centerX - size, centerY - size, size << 1, size << 1, 90 - m * 90, 180);
		graphics.setColor(0xffffff);
		graphics.fillArc(centerX - size, centerY - size, size << 1, size << 1, 270 - m * 90, 180);
		graphics.fillArc(centerX + dirX[m] * size / 2, centerY + size * dirY[m] / 2, size, size, 0, 360);
		graphics.setColor(0x000000);
		graphics.fillArc(centerX + dirX[n] * size / 2, centerY + size * dirY[n] / 2, size, size, 0, 360);
		graphics.fillArc(centerX + dirX[m] * size / 2 - (size >> 3) + (size >> 1), centerY + size * dirY[m] / 2 - (size >> 3) + (size >> 1), size >> 2, size >> 2, 0, 360);
		graphics.setColor(0xffffff);
		graphics.fillArc(centerX + dirX[n] * size / 2 - (size >> 3) + (size >> 1), centerY + size * dirY[n] / 2 - (size >> 3) + (size >> 1), size >> 2, size >> 2, 0, 360);
	}

	/**
	 * The fill alternates colour1 and colour2 each paint. White streaks, height × 4 / 320 of them
	 * (2 for a height of 160), fall at random spots. The clip is left set to the rectangle.
	 */
	void drawSparkle(int x, int y, int width, int height, int color1, int color2) {
		graphics.setColor(frameCounter % 2 == 0 ? color1 : color2);
		graphics.fillRect(x, y, width, height);
		graphics.setClip(x, y, width, height);
		graphics.setColor(0xffffff);
		for (int l = 0; l < (height << 2) / 320; ++l) {
			int dx = x + randomInt(width);
			int dy = y + randomInt(height);
			graphics.drawLine(dx, dy, dx + (width >> 4) + randomInt(width >> 4), dy);
		}
	}

	/**
	 * Does nothing with sound off or with the same track already playing. Otherwise it closes the
	 * old player and loops the new track without end.
	 */
	void playMusic(int musicID) {
		if(musicLevel == 0 || currentMusic == musicID) {
			return;
		}
		currentMusic = musicID;
		closePlayer(currentPlayer);
		try{
			currentPlayer = createPlayer("music/" + currentMusic, "audio/midi");
			currentPlayer.setLoopCount(-1);
			currentPlayer.start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The three wav players are created on the first sound played with sound on. soundID 1 to 3
	 * picks one of them.
	 */
	void playSound(int soundID) {
		if (musicLevel == 0) {
			return;
		}
		try {
			if (soundPlayers == null) {
				soundPlayers = new Player[3];
				for (int i = 0; i < 3; ++i) {
					soundPlayers[i] = createPlayer("sound/" + (i + 1), "audio/x-wav");
				}
			}
			soundPlayers[soundID - 1].start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws five bars of rising height. Bars 1 to musicLevel are light and the rest are dark. For
	 * example, level 2 lights bars 1 and 2, level 5 lights all five and level 0 lights none.
	 */
	void drawVolumeMenu() {//音量设置
		final int left = 50;
		final int top = 120;
		drawFramedPanel(left, top, 140, 80);
		setTextColors(0xa00000, 0xffffff);
		drawOutlinedString(infoStrings[4], HALF_WIDTH, top + 32, Graphics.HCENTER | Graphics.BOTTOM);
		drawOutlinedString(infoStrings[5], HALF_WIDTH + 48, top + 57, Graphics.HCENTER | Graphics.BOTTOM);
		drawOutlinedString(infoStrings[6], HALF_WIDTH - 48, top + 57, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(0xe0dab8);
		for (int i = 1; i <= 5; ++i) {
			if (i == musicLevel + 1) {
				graphics.setColor(0x89856d);
			}
			graphics.fillRect(left + 30 + i * 12, top + 48 - i * 2, 6, i * 2 + 5);
		}
		buttonSprite.drawFrame(0, left + 6, top + 75, Graphics.LEFT | Graphics.BOTTOM, 0);
	}

	/**
	 * Up and down cycle the level through 0 to 5 and wrap. Any change either starts music, when no
	 * player exists, or applies the new level to the current players. On confirm, level 0 closes
	 * and drops every player and sets currentMusic back to 0, so a later playMusic builds a fresh
	 * player. It returns true only on confirm.
	 */
	boolean handleVolumeMenu() {
		musicLevel = cycleSelection(musicLevel, 6);
		if (isKeyPressed(upKeys | downKeys)) {
			if (currentPlayer == null) {
				playMusic((state == STATE_PLAYING) ? gameScene.musicId : 1);
			} else {
				setVolume(currentPlayer);
			}
			if (soundPlayers != null) {
				for (int i = 0; i < 3; ++i) {
					setVolume(soundPlayers[i]);
				}
			}
		}
		if (isKeyPressed(confirmMask | startMask)) {
			if (musicLevel == 0) {
				closePlayer(currentPlayer);
				currentPlayer = null;
				if (soundPlayers != null) {
					for (int i = 0; i < 3; ++i) {
						closePlayer(soundPlayers[i]);
					}
					soundPlayers = null;
				}
				currentMusic = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * The volume is set after prefetch and before the caller starts playback, so the first sound
	 * is already at musicLevel.
	 */
	Player createPlayer(String name, String type) throws Exception{
		final Player player = Manager.createPlayer(midlet.getClass().getResourceAsStream(name), type);
		player.realize();
		player.prefetch();
		setVolume(player);
		return player;
	}

	/**
	 * Maps levels 0 to 5 onto 0 to 100 in steps of 20.
	 */
	void setVolume(Player p) {
		((VolumeControl)p.getControl("VolumeControl")).setLevel(musicLevel * 20);
	}

	void closePlayer(Player p) {
		if(p != null){
		p.close();
		System.gc();
		}
	}

	/**
	 * Negative codes and small positive codes both map to the soft, select and direction masks.
	 * Digits, '#' and '*' map by their character codes, and any other key gives 0.
	 */
	int keyToMask(int code) {
		switch (code) {
		case -22:
		case -7:
		case 22:
			return softRightMask;
		case -21:
		case -6:
		case 21:
			return softLeftMask;
		case -20:
		case -5:
		case 20:
			return selectMask;
		case -4:
		case 5:
			return fireMask;
		case -3:
		case 2:
			return upMask;
		case -2:
		case 6:
			return rightMask;
		case -1:
		case 1:
			return leftMask;
		case '#':
			return KEY_POUND;
		case '*':
			return KEY_STAR;
		case '0':
			return NUM0_MASK;
		case '1':
			return NUM1_MASK;
		case '2':
			return NUM2_MASK;
		case '3':
			return NUM3_MASK;
		case '4':
			return NUM4_MASK;
		case '5':
			return NUM5_MASK;
		case '6':
			return NUM6_MASK;
		case '7':
			return NUM7_MASK;
		case '8':
			return NUM8_MASK;
		case '9':
			return NUM9_MASK;
		default:
			return 0;
		}
	}

	/**
	 * Synchronized with keyPressed so that no press lands between copying the pending bits and
	 * clearing them.
	 */
	synchronized void latchKeys() {
		keysHeldPrev = keysHeld;
		keysPressed = keysPressedFrame;
		keysPressedFrame = 0;
	}

	void clearFrameKeys() {
		keysPressed = 0;
		keysHeldPrev = 0;
	}

	void resetKeys() {
		keysHeld = 0;
		keysPressedFrame = 0;
	}

	public synchronized void keyPressed(int keyCode) {
		if(!keysEnabled) {
			resetKeys();
			return;
		}
		final int mask = keyToMask(keyCode);
		keysPressedFrame |= mask;
		keysHeld |= mask;
	}

	/**
	 * Clears only the held bit. A press already gathered still reaches the next tick.
	 */
	public void keyReleased(int keyCode) {
		if(!keysEnabled) {
			resetKeys();
			return;
		}
		final int mask = keyToMask(keyCode);
		keysHeld &= ~mask;
	}

	/**
	 * True if any bit of the mask was pressed since the previous tick.
	 */
	final boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	/**
	 * Also true while the key was down at the last latch.
	 */
	final boolean isKeyPressedOrHeld(int mask) {
		return (keysHeldPrev & mask) != 0 || (keysPressed & mask) != 0;
	}
	
	private void postInit(){}

	/**
	 * Sets the colour to black and fills a zero-size rectangle, which draws no pixels.
	 */
	private void clearScreen() {
		fillRectColor(0, 0, 0, 0, 0x000000);
	}

	static void logLine(String s) {
		System.out.println(s);
	}

	static void logMemory() {
		// Heap in use, in whole kilobytes.
		long used = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L;
		System.out.println("usedMemory: " + used + "k");
	}

}
