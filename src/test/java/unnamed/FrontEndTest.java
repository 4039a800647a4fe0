/*
 * Walks the front end in name order on the one shared canvas, so each test starts in the state the
 * previous one left, from the sound question through the cover menu's entries. z runs last because
 * it ends the MIDlet. Digit keys stand in for arrows and select: '4' moves left, '6' moves right
 * and '5' confirms. Two tests check helpers directly: text wrapping, and reading an image from a
 * stream that delivers a few bytes at a time.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The logo, the sound question declined, the opening and every cover menu entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

	@Test
	public void a_declinedSoundLeavesTheGameMuted() {
		start();
		press('3');
		waitFor(() -> canvas.state == -2);
		// Declining leaves the music level at 0 and creates no player.
		assertEquals(0, canvas.musicLevel);
		assertNull(canvas.currentPlayer);
	}

	@Test
	public void b_openingIsSkippedToTheCoverMenu() {
		press('5');
		assertEquals("the first press ends the scrolling strip", -2, canvas.state);
		press('5');
		waitFor(() -> canvas.state == -1 && canvas.cursorImage != null);
	}

	@Test
	public void c_coverMenuCyclesItsSevenEntries() {
		assertEquals(0, canvas.selectedIndex);
		press(LEFT);
		// Left from entry 0 wraps to the last of the seven entries, 6.
		assertEquals(6, canvas.selectedIndex);
		press('6');
		assertEquals(0, canvas.selectedIndex);
		press('4');
		press(RIGHT);
		assertEquals(0, canvas.selectedIndex);
		press(UP);
		press(DOWN);
		assertEquals("up and down do not cycle", 0, canvas.selectedIndex);
	}

	@Test
	public void d_volumeRunsFromZeroToFiveAndZeroMutes() {
		pick(2);
		waitFor(() -> canvas.state == 2);
		press(RIGHT);
		press(RIGHT);
		// Each right raises the level by one; by level 2, track 1 has started.
		assertEquals(2, canvas.musicLevel);
		assertNotNull("music 1 starts", canvas.currentPlayer);
		for (int i = 0; i < 4; i++) {
			press(RIGHT);
		}
		// Four more presses go to 3, 4 and 5, then wrap to 0.
		assertEquals("5 wraps to 0", 0, canvas.musicLevel);
		press(SOFT_LEFT);
		assertEquals(-1, canvas.state);
		assertEquals(0, canvas.currentMusic);
		pick(2);
		press(RIGHT);
		assertEquals("music comes back after muting", 1, canvas.currentMusic);
		press(SOFT_LEFT);
	}

	@Test
	public void e_helpIsPagedAndReopensOnPageOne() {
		pick(3);
		waitFor(() -> canvas.state == 3);
		assertEquals(2, canvas.pageCount);
		press(RIGHT);
		assertEquals(1, canvas.pageIndex);
		press(SOFT_RIGHT);
		assertEquals(-1, canvas.state);
		pick(3);
		waitFor(() -> canvas.state == 3);
		// Help reopens on page 0 even after it was left on page 1.
		assertEquals(0, canvas.pageIndex);
		press('3');
	}

	@Test
	public void f_aboutShowsItsText() {
		pick(4);
		waitFor(() -> canvas.state == 4);
		assertTrue(canvas.wrappedLines.length > 1);
		press(SOFT_RIGHT);
		assertEquals(-1, canvas.state);
	}

	@Test
	public void g_moreGamesAsksThePlatformAndReturns() {
		pick(6);
		waitFor(() -> canvas.state == 6);
		press(SOFT_LEFT);
		waitFor(() -> canvas.state == -1);
		assertTrue(canvas.isShown());
	}

	@Test
	public void h_continueWithoutASaveStartsANewGame() {
		pick(1);
		enterScene();
		assertNull(canvas.coverImage);
		press(SOFT_RIGHT);
		press(LEFT);
		press(SELECT);
		waitFor(() -> canvas.state == -1);
	}

	@Test
	public void i_textWrapsAtTheWidthAndAtLineBreaks() {
		String text = "\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\r\nab";
		canvas.wrapText(text, canvas.charWidth * 4, 2);
		// Lines hold three wide characters at a width of four character widths, and the line break
		// starts a new line. Five lines at 2 per page give 3 pages.
		assertArrayEquals(new String[] {"\u5bbd\u5bbd\u5bbd", "\u5bbd\u5bbd\u5bbd", "\u5bbd\u5bbd\u5bbd",
				"\u5bbd", "ab"}, canvas.wrappedLines);
		assertEquals(3, canvas.pageCount);
		canvas.wrapText("\u5bbd\u5bbd\u5bbd\u5bbd", canvas.charWidth * 4, 2);
		assertArrayEquals("the last character fills the line", new String[] {"\u5bbd\u5bbd\u5bbd", "\u5bbd"},
				canvas.wrappedLines);
	}

	@Test
	public void j_anImageIsReadWholeFromAStreamThatGivesABitAtATime() throws IOException {
		Image whole = SpriteSheet.loadImage("/cover/cursor");
		byte[] data = Files.readAllBytes(Paths.get("src/main/resources/cover/cursor.img"));
		// This stream returns at most 7 bytes per read, so readImage must keep reading until it
		// has the whole image.
		GameCanvas.dataStream = new DataInputStream(new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 7));
			}
		});
		Image read = SpriteSheet.readImage();
		assertEquals(whole.getWidth(), read.getWidth());
		assertEquals(whole.getHeight(), read.getHeight());
		// Clears the shared stream so that later reads open their own.
		GameCanvas.dataStream = null;
	}

	@Test
	public void z_exitShowsMoreGamesThenEndsTheMidlet() {
		pick(5);
		waitFor(() -> canvas.state == 5);
		press(SOFT_RIGHT);
		// The MIDlet context disappears once the MIDlet has ended.
		waitFor(() -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
	}
}
