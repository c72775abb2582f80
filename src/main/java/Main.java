/*
 * Entry point of the MIDlet: the constructor builds the canvas and the view and publishes the
 * instance statically, startApp shows the view, pauseApp forwards to the canvas, and exitGame
 * clears the display before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	private static GameCanvas canvas = null;
	public static Main instance = null;
	private static Display display = null;
	public static GameView gameView = null;

	public Main() {
		canvas = new GameCanvas();
		instance = this;
		gameView = new GameView(instance, canvas);
		display = Display.getDisplay(this);
	}

	public void startApp() {
		display.setCurrent(gameView);

	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
	}

	public final void exitGame() {
		destroyApp(true);
		notifyDestroyed();
	}
}
