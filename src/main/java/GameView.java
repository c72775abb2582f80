import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The screen the MIDlet shows. Each time it is shown it hands the display on to the game canvas.
 */
public final class GameView extends Canvas {
	private MIDlet midlet;
	private GameCanvas canvas;

	public GameView(MIDlet midlet, GameCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	protected final void showNotify() {
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	protected final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
	}
}
