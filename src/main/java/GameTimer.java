/**
 * Holds the screen state, the state before it and the frames counted since it was set.
 */
public final class GameTimer {
	private static int ticks = 0;
	private byte state;
	private byte prevState;

	/**
	 * Restarts the count. Setting the state already held keeps the previous one, so a second
	 * hide still returns to the screen the game left.
	 */
	public final void setState(byte newState) {
		if (newState != state) {
			prevState = state;
			state = newState;
		}
		ticks = 0;
	}

	public final byte getState() {
		return state;
	}

	public final byte getPrevState() {
		return prevState;
	}

	/**
	 * Called once per frame by the game loop.
	 */
	public static void advance() {
		ticks++;
	}

	public static int getTicks() {
		return ticks;
	}
}
