import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.assertEquals;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, as the window does, and plays it
 * through the current screen's keys. Each test class runs in a JVM of its own.
 */
public abstract class GameTestBase {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5,
			LEFT_SOFT = -6, RIGHT_SOFT = -7;
	// what the host logged, such as its platform requests
	static final Vector log = new Vector();

	@BeforeClass
	public static void startGame() throws Exception {
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				log.addElement(event.getMessage());
			}
		});
		Headless.main(new String[] { "--usesystemclassloader",
				"--resizableDevice", "240", "320", "Main" });
		waitState(10);
	}

	static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(Main.instance).getCurrent();
	}

	/** A press and release, then a wait for the frame that re-arms the keys. */
	static void press(int key) throws Exception {
		canvas().keyPressed(key);
		canvas().keyReleased(key);
		Thread.sleep(150);
	}

	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static int number(Object owner, String name) throws Exception {
		return ((Number) field(owner, name)).intValue();
	}

	/** The game's screen state, or -1 while the game canvas is not the current screen. */
	static int state() throws Exception {
		if (!(Display.getDisplay(Main.instance).getCurrent() instanceof GameCanvas)) {
			return -1;
		}
		return ((GameTimer) field(canvas(), "screenState")).getState();
	}

	static int selection() throws Exception {
		return number(canvas(), "menuSelection");
	}

	static void waitState(int expected) throws Exception {
		for (int i = 0; i < 200 && state() != expected; i++) {
			Thread.sleep(25);
		}
		assertEquals(expected, state());
	}

	/** From the main menu, moves down to entry and selects it. */
	static void choose(int entry) throws Exception {
		press(DOWN, (entry - selection() + 7) % 7);
		assertEquals(entry, selection());
		press(SELECT);
	}

	static boolean logged(String text) {
		for (int i = 0; i < log.size(); i++) {
			if (String.valueOf(log.elementAt(i)).indexOf(text) >= 0) {
				return true;
			}
		}
		return false;
	}
}
