/*
 * Drives the main menu through simulated key presses, checking that its seven entries wrap, that
 * the music entry toggles the title tune, that help text is wrapped and scrolls, and that the
 * other entries open pages or ask the host for one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main menu and the pages it opens; every test starts and ends on the menu.
 */
public class MenuTest extends GameTestBase {

	@After
	public void backOnMenu() throws Exception {
		waitState(10);
	}

	@Test
	public void startShowsTheMenuWhoseEntriesWrap() throws Exception {
		assertTrue(canvas() instanceof GameCanvas);
		// Pressing down 7 - selection times always lands on entry 0, so down wraps after entry 6;
		// from 4, three presses go 5, 6, 0.
		press(DOWN, 7 - selection());
		assertEquals(0, selection());
		press(UP);
		assertEquals(6, selection());
		// Right and left step the selection too, wrapping the same way.
		press(RIGHT);
		assertEquals(0, selection());
		press(LEFT);
		assertEquals(6, selection());
	}

	@Test
	public void musicEntryStartsAndStopsTheTitleTune() throws Exception {
		choose(2);
		assertTrue(GameCanvas.soundOn);
		Player player = (Player) field(field(canvas(), "sound"), "player");
		assertEquals(Player.STARTED, player.getState());
		// A second select turns music off, closing the player and dropping it.
		press(SELECT);
		assertFalse(GameCanvas.soundOn);
		assertEquals(Player.CLOSED, player.getState());
		assertNull(field(field(canvas(), "sound"), "player"));
	}

	@Test
	public void helpIsWrappedToTheScreenAndScrolls() throws Exception {
		choose(4);
		waitState(11);
		Thread.sleep(150);
		String text = (String) field(canvas(), "introText");
		Vector lines = (Vector) field(canvas(), "textLines");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// Each line must fit within the screen width less 8 pixels.
			assertTrue(line, font.stringWidth(line) <= canvas().getWidth() - 8);
			joined.append(line);
		}
		// every character kept, each newline starting a line and "\n\n" an empty one
		assertEquals(text.replace("\n", ""), joined.toString());
		assertEquals(text.substring(0, text.indexOf('\n')), lines.elementAt(0));
		assertTrue(lines.contains(""));
		press(DOWN);
		// Down lowers scrollOffset by one and up brings it back to 0.
		assertEquals(-1, number(canvas(), "scrollOffset"));
		press(UP);
		assertEquals(0, number(canvas(), "scrollOffset"));
		press(RIGHT_SOFT);
	}

	@Test
	public void aboutOpensAndReturns() throws Exception {
		choose(5);
		waitState(14);
		press(RIGHT_SOFT);
	}

	@Test
	public void moreGamesAsksTheHostForTheAddressAndStays() throws Exception {
		choose(3);
		Thread.sleep(300);
		assertTrue(logged("http://games.example/more"));
		assertEquals(10, state());
	}

	@Test
	public void characterSelectWrapsCharactersAndDifficulties() throws Exception {
		choose(0);
		waitState(20);
		press(LEFT);
		// Left from column 0 wraps to 2 and right returns to 0; rows start on 1, so down reaches
		// 2, then wraps to 0.
		assertEquals(2, number(canvas(), "selectedCol"));
		press(RIGHT);
		assertEquals(0, number(canvas(), "selectedCol"));
		press(DOWN);
		assertEquals(2, number(canvas(), "selectedRow"));
		press(DOWN);
		assertEquals(0, number(canvas(), "selectedRow"));
		press(RIGHT_SOFT);
	}
}
