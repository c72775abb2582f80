import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Both modes, the battle, its pause menu and result, and hiding the game; every test starts and
 * ends on the main menu.
 */
public class BattleTest extends GameTestBase {

	@After
	public void backOnMenu() throws Exception {
		waitState(10);
	}

	static Role piece(int index) {
		return GameCanvas.pieces[index];
	}

	static void setProgress(int progress) throws Exception {
		((MenuText) field(canvas(), "strings")).setCell(0, 1, (byte) progress);
	}

	/** From the main menu, the first character on 普通 into the battle of the mode at entry. */
	static void startBattle(int entry) throws Exception {
		choose(entry);
		waitState(20);
		press(SELECT);
		if (entry == 0) {
			waitState(21);
			press(SELECT);
		}
		waitState(30);
	}

	/** Leaves a battle through the pause menu's 回主菜单 and its prompt. */
	static void quitBattle() throws Exception {
		waitState(31);
		press(LEFT_SOFT);
		waitState(3);
		press(DOWN, 3);
		press(SELECT);
		waitState(13);
		press(LEFT_SOFT);
	}

	/**
	 * Puts a piece, just hit by the piece with roleId hitter, off the board, until the hitter
	 * scores: the game's own thread may undo a knock set from here.
	 */
	static void knockOff(int index, int hitter) throws Exception {
		Field target = Role.class.getDeclaredField("lastHitterId");
		target.setAccessible(true);
		int scored = number(piece(hitter - 1), "hitCount");
		for (int tries = 0; tries < 3 && number(piece(hitter - 1), "hitCount") == scored; tries++) {
			for (int i = 0; i < 100 && piece(index).getState() == 1; i++) {
				Thread.sleep(25);
			}
			piece(index).setState(13);
			target.setInt(piece(index), hitter);
			piece(index).screenX = GameCanvas.boardX - 20;
			for (int i = 0; i < 100 && piece(index).getState() != 1; i++) {
				Thread.sleep(25);
			}
		}
	}

	/** The player scores five times, and the battle ends on the result screen. */
	static void winBattle() throws Exception {
		waitState(31);
		for (int i = 0; i < 5; i++) {
			knockOff(1 + i % 2, 1);
		}
		waitState(4);
		assertTrue(((Boolean) field(canvas(), "playerWon")).booleanValue());
	}

	@Test
	public void storyOpponentsFollowProgress() throws Exception {
		int[][] opponents = { { 4, 4 }, { 4, 2 }, { 3, 2 } };
		for (int progress = 0; progress < 3; progress++) {
			setProgress(progress);
			startBattle(0);
			assertEquals(progress, number(canvas(), "storyProgress"));
			assertEquals(1, piece(0).getLevel());
			assertEquals(opponents[progress][0], piece(1).getLevel());
			assertEquals(opponents[progress][1], piece(2).getLevel());
			quitBattle();
			waitState(10);
		}
		// the closing text leads back to the menu
		setProgress(3);
		choose(0);
		waitState(20);
		press(SELECT);
		waitState(21);
		press(SELECT);
		setProgress(0);
	}

	@Test
	public void arenaFacesTheOtherTwoAndReturnsToCharacterSelect() throws Exception {
		choose(1);
		waitState(20);
		press(RIGHT);
		press(SELECT);
		waitState(30);
		assertEquals(2, piece(0).getLevel());
		assertEquals(1, piece(1).getLevel());
		assertEquals(3, piece(2).getLevel());
		// the pause menu opens on 回到游戏, and resuming keeps the arena
		waitState(31);
		press(LEFT_SOFT);
		waitState(3);
		assertEquals(0, number(canvas(), "pauseSelection"));
		press(SELECT);
		winBattle();
		press(SELECT);
		waitState(20);
		press(SELECT);
		waitState(30);
		assertEquals(1, piece(1).getLevel());
		winBattle();
		// the result moves on by itself as select does
		waitState(20);
		press(RIGHT_SOFT);
	}

	@Test
	public void battleKeysChargeTurnAndSpendLives() throws Exception {
		startBattle(0);
		waitState(31);
		for (int i = 0; i < 100 && piece(0).getState() != 0; i++) {
			Thread.sleep(10);
		}
		canvas().keyPressed(UP);
		assertEquals(11, piece(0).getState());
		canvas().keyReleased(UP);
		assertEquals(0, piece(0).getState());
		assertEquals(-1, number(piece(0), "direction"));
		press(LEFT);
		assertEquals(1, number(piece(0), "direction"));
		press(RIGHT);
		assertEquals(-1, number(piece(0), "direction"));
		// 张飞's special move stuns both opponents
		press(DOWN);
		assertEquals(2, piece(0).getLives());
		assertEquals(31, piece(1).getState());
		assertEquals(31, piece(2).getState());
		// a piece knocked off loses a life, and its hitter scores and regains one, up to 3
		knockOff(1, 1);
		assertEquals(2, piece(1).getLives());
		assertEquals(1, number(piece(0), "hitCount"));
		assertEquals(3, piece(0).getLives());
		knockOff(2, 1);
		assertEquals(2, number(piece(0), "hitCount"));
		assertEquals(3, piece(0).getLives());
		quitBattle();
	}

	@Test
	public void collidingPiecesBounceAndSwapSpeed() throws Exception {
		Role hitter = new Role("", 0, 0);
		Role hit = new Role("", 1, 1);
		hitter.screenX = hit.screenX = 100;
		hitter.screenY = 100;
		hit.screenY = 120;
		// resting pieces do not collide
		assertFalse(hitter.collide(hit));
		hitter.setState(11);
		hit.setState(11);
		hitter.setSpeed(9);
		hit.setSpeed(3);
		assertTrue(hitter.collide(hit));
		assertEquals(3, hitter.getSpeed());
		assertEquals(9, hit.getSpeed());
		assertEquals(12, hitter.getState());
		assertEquals(13, hit.getState());
		// out of reach
		hitter.setState(11);
		hit.setState(11);
		hit.screenY = 131;
		assertFalse(hitter.collide(hit));
	}

	@Test
	public void knockedOffPieceRespawnsInTheFirstFreeQuadrant() throws Exception {
		Role.resetZones();
		Role player = new Role("", 0, 0);
		// the player's zones 1 and 2 leave the corners to the opponents: top-right first
		player.occupyZone(1);
		new Role("", 1, 1).occupyZone(5);
		new Role("", 2, 2).occupyZone(5);
		// knocked off to the right, leaving top-right free again
		player.setState(13);
		player.setSpeed(12);
		for (int i = 0; i < 50 && player.getState() != 1; i++) {
			player.update();
		}
		for (int i = 0; i < 50 && player.getState() == 1; i++) {
			player.update();
		}
		assertEquals(2, player.getLives());
		assertTrue(player.screenX - GameCanvas.boardX > 75);
		assertTrue(player.screenY - GameCanvas.boardY < 75);
	}

	@Test
	public void storyLossKeepsProgressAndWinRaisesIt() throws Exception {
		setProgress(0);
		startBattle(0);
		waitState(31);
		for (int i = 0; i < 4; i++) {
			knockOff(0, 2);
		}
		// the fifth point wins even while its scorer is itself off the board, respawning
		for (int i = 0; i < 100 && piece(0).getState() == 1; i++) {
			Thread.sleep(25);
		}
		piece(1).setState(1);
		piece(1).screenX = GameCanvas.boardX - 20;
		knockOff(0, 2);
		waitState(4);
		assertFalse(((Boolean) field(canvas(), "playerWon")).booleanValue());
		press(SELECT);
		waitState(21);
		assertEquals(0, number(canvas(), "storyProgress"));
		press(SELECT);
		waitState(30);
		winBattle();
		// the result moves on by itself after 100 ticks
		waitState(21);
		assertEquals(1, number(canvas(), "storyProgress"));
		press(RIGHT_SOFT);
		waitState(20);
		press(RIGHT_SOFT);
	}

	@Test
	public void pauseMenuResumesTogglesMusicHelpsAndAsksBeforeLeaving() throws Exception {
		startBattle(0);
		waitState(31);
		press(LEFT_SOFT);
		waitState(3);
		press(SELECT);
		waitState(31);
		press(LEFT_SOFT);
		press(DOWN);
		press(SELECT);
		assertTrue(GameCanvas.soundOn);
		Player player = (Player) field(field(canvas(), "sound"), "player");
		assertEquals(Player.STARTED, player.getState());
		press(SELECT);
		assertFalse(GameCanvas.soundOn);
		press(DOWN);
		press(SELECT);
		waitState(11);
		press(RIGHT_SOFT);
		waitState(3);
		press(DOWN);
		// the soft key that opens the prompt does not answer it
		press(LEFT_SOFT);
		Thread.sleep(200);
		assertEquals(13, state());
		press(RIGHT_SOFT);
		waitState(3);
		press(SELECT);
		waitState(13);
		press(LEFT_SOFT);
	}

	@Test
	public void hiddenGameParksAndReturnsWithItsMusic() throws Exception {
		choose(2);
		assertTrue(GameCanvas.soundOn);
		startBattle(1);
		waitState(31);
		// as the host does on minimising: pauseApp, then startApp shows GameView again
		MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
		assertEquals(32, state());
		assertEquals(null, field(field(canvas(), "sound"), "player"));
		MIDletBridge.getMIDletAccess(Main.instance).startApp();
		Thread.sleep(300);
		assertEquals(32, state());
		press(LEFT);
		waitState(31);
		Player player = (Player) field(field(canvas(), "sound"), "player");
		assertEquals(Player.STARTED, player.getState());
		quitBattle();
		choose(2);
	}
}
