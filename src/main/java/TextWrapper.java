import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Wraps text into lines that fit the screen, and plays the game's music.
 */
public final class TextWrapper {
	private Player player = null;

	/**
	 * Returns the lines of text no wider than width in font. A newline always ends a line. A line
	 * that would grow too wide ends after its last break character, else between two characters;
	 * a break character that ends a line is not carried to the next.
	 */
	public static Vector wrap(String text, Font font, int width, String breaks) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean tooWide = i > start
					&& font.substringWidth(text, start, i - start + 1) > width;
			if (c == '\n' || tooWide && breaks.indexOf(c) >= 0) {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (tooWide) {
				int end = i;
				for (int j = i - 1; j > start; j--) {
					if (breaks.indexOf(text.charAt(j)) >= 0) {
						end = j + 1;
						break;
					}
				}
				lines.addElement(text.substring(start, end));
				start = end;
			}
		}
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		return lines;
	}

	/**
	 * Plays a MIDI resource from the class path, stopping whatever played before.
	 */
	public final void play(String resource, boolean loop) {
		stop();
		try {
			player = Manager.createPlayer(
					getClass().getResourceAsStream(resource), "audio/midi");
			if (loop) {
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			player.close();
			player = null;
		}
	}
}
