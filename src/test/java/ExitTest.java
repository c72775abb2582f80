/*
 * Declines the exit prompt back to the menu, then accepts it; the closing screen's left soft key
 * ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;

/**
 * The exit prompt and the closing screen, which end the MIDlet.
 */
public class ExitTest extends GameTestBase {

	@Test
	public void closingScreenAsksForMoreGamesAndEndsTheMidlet() throws Exception {
		choose(6);
		waitState(7);
		press(RIGHT_SOFT);
		waitState(10);
		choose(6);
		waitState(7);
		press(LEFT_SOFT);
		waitState(8);
		press(LEFT_SOFT);
		// Gives the host time to log its platform request and the destroy.
		Thread.sleep(500);
		assertTrue(logged("http://games.example/more"));
		assertTrue(logged("notifyDestroyed"));
		assertTrue(MIDletBridge.getCurrentMIDlet() != Main.instance);
	}
}
