/*
 * Runs a full-screen MIDP canvas as a numbered state machine for a three-piece arena game,
 * covering loading, main menu, character and difficulty select, story text, battle start, battle,
 * result, pause, help, about and exit screens. A thread started in the constructor steps frames of
 * about 50 ms while the canvas is visible. Each frame advances the static GameTimer, runs
 * per-state logic (opponent steering, collisions and win checks in state 31), then repaints and
 * waits for paint to finish. paint draws the current state and, during battle, also calls
 * Role.update, so piece motion follows the repaint. keyPressed and keyReleased change states and
 * selections, and inputReady drops keys that arrive before the next paint. Images load lazily or
 * in batches and are set to null when their screens close, while the pieces array, board origin
 * and frame count are static and exposed through public fields or getters.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable for the frame thread and CommandListener with an empty commandAction; all
 * input comes through keyPressed and keyReleased.
 */
public final class GameCanvas extends Canvas
		implements Runnable, CommandListener {
	/**
	 * Each image field is filled by a load method or on first use in paint, and set back to null
	 * to release it; the load step must run before the screen that draws the image.
	 */
	private Image splashImage = null;
	private Image loadingImage = null;
	private Image okImage = null;
	private Image backImage = null;
	private Image menuImage = null;
	private Image explainImage = null;
	private Image menuBackImage = null;
	private Image backgroundImage = null;
	private Image titleBackImage = null;
	private Image ballImage = null;
	/**
	 * Slot 0 holds the player's piece and slots 1 and 2 the opponents; setupBattle replaces the
	 * array for every battle, and paint, the battle loop and trySpecialMove all read it.
	 */
	public static Role[] pieces;
	private Image face1Image = null;
	private Image face2Image = null;
	private Image face3Image = null;
	private Image bar1Image = null;
	private Image bar2Image = null;
	private Image bar3Image = null;
	private Image name1Image = null;
	private Image name2Image = null;
	private Image name3Image = null;
	private Image role1Image = null;
	private Image role2Image = null;
	private Image role3Image = null;
	private Image backRoleImage = null;
	private Image wordAImage = null;
	private Image wordBImage = null;
	private Image exitImage = null;
	private Image lastImage = null;
	/**
	 * Set only by state 8 in run; after that frame the loop stops stepping frames and waits for a
	 * key to exit.
	 */
	private boolean finished = false;
	/**
	 * Set by showNotify and by a key in state 32, cleared by hideNotify and state 8; run steps
	 * frames only while it is true, so nothing advances before the canvas is first shown.
	 */
	public boolean visible = false;
	// cleared while a key is handled, set again after the next paint
	private boolean inputReady = true;
	private Thread gameThread = null;
	/**
	 * Main menu entry 0..6, kept after the menu closes. Entry 0 routes through story text (state
	 * 21) and the story opponents, entry 1 goes straight to a battle against the two other
	 * characters, and the value also picks the background and the result screen's next state.
	 */
	private byte menuSelection;
	// the pause menu's highlighted entry; menuSelection keeps the mode meanwhile
	private byte pauseSelection;
	/**
	 * Zero or negative; scrolled text lines are drawn 17 pixels times (line index plus offset)
	 * from the text top, so each decrement moves the text up one line.
	 */
	private byte scrollOffset;
	/**
	 * Character column 0..2 from the select screen; it picks portraits, intro text, the player's
	 * piece and, with selectedRow, the MenuText cell holding story progress.
	 */
	private byte selectedCol;
	/**
	 * Difficulty row 0..2: it indexes difficultyItems, picks the chase rule in state 31, and at 2
	 * enables tryRandomAttack.
	 */
	private byte selectedRow;
	/**
	 * Copied from the MenuText cell for the current character and difficulty; 0 to 2 pick the
	 * opponents in setupBattle and the story text, while 3 sends confirm in state 21 back to the
	 * main menu.
	 */
	private byte storyProgress;
	/**
	 * Holds whichever long text the current screen shows (character intro, story or help); null
	 * means drawIntro and drawHelp must rebuild and rewrap it, which clearText forces.
	 */
	private String introText = null;
	private String helpText = null;
	/**
	 * Wrapped lines of introText from TextWrapper.wrap; lineCount caches its size for the draw
	 * loops.
	 */
	private Vector textLines = null;
	private int lineCount = 0;
	/**
	 * Taken from getWidth and getHeight once in the constructor; canvasWidth and canvasHeight copy
	 * them.
	 */
	public static int screenWidth;
	public static int screenHeight;
	private static int canvasWidth;
	private static int canvasHeight;
	/**
	 * Top-left of the 150 by 150 board, used by steerPiece and isOffBoard and exposed by getBoardX
	 * and getBoardY.
	 */
	public static int boardX;
	public static int boardY;
	private static byte baseIndex = 0;
	/**
	 * Height kept clear above the board when the constructor centres it.
	 */
	private static byte topMargin = 32;
	private static Font font;
	/**
	 * Written on the event thread in keyPressed and read by run, which polls it in states 7 and 13
	 * and in the exit wait; volatile makes each write visible to the frame thread.
	 */
	private volatile int lastKey;
	/**
	 * Starts and stops the .mid resources; its class also supplies the static wrap used for text.
	 */
	private TextWrapper sound;
	/**
	 * Holds the current state number and the one returned by getPrevState; the tick count is read
	 * through static GameTimer methods.
	 */
	private GameTimer screenState;
	/**
	 * Menu strings, character names and the per-character, per-difficulty progress cells.
	 */
	private MenuText strings;
	/**
	 * Copy of GameTimer.getTicks taken at the start of each frame; paint for states 4 and 30
	 * overwrites it with its own tick-based values before the next frame.
	 */
	private static int frameCount;
	private Image startImage;
	private Image failImage;
	private Image victoryImage;
	private Image cursorUDImage;
	private Image cursorLRImage;
	/**
	 * When true, screens start music on their transitions; it is toggled from the main menu and
	 * the pause menu.
	 */
	public static boolean soundOn;
	/**
	 * Cleared when character select opens and when a battle is set up; only setPlayerWon sets it,
	 * and the result screen reads it for the banner and the progress increment.
	 */
	private static boolean playerWon;

	static {
		// One small system font serves every text draw that sets a font.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
	}

	/**
	 * Creates the helpers, starts the frame thread and only then reads the screen size; the thread
	 * does no frame work until visible becomes true, so the sizes and board origin are set before
	 * it uses them.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		sound = new TextWrapper();

		screenState = new GameTimer();
		strings = new MenuText();
		gameThread = new Thread(this);
		gameThread.start();
		screenWidth = getWidth();
		screenHeight = getHeight();
		canvasWidth = screenWidth;
		canvasHeight = screenHeight;
		// the 150x150 board is centred below the top margin
		boardX = (canvasWidth - 150) / 2;
		// For a 176 by 208 canvas: boardX = (176 - 150) / 2 = 13 and boardY = 32 + (208 - 32 -
		// 150) / 2 = 45.
		boardY = topMargin + (canvasHeight - topMargin - 150) / 2;
		// State 9 shows the loading text; the first visible frame in run loads the menu images and
		// moves to the main menu.
		screenState.setState((byte) 9);
	}

	/**
	 * Called when the canvas leaves the screen. Clearing visible halts frame stepping, and state
	 * 32 asks for a key, which keyPressed answers by restoring the state GameTimer reports as
	 * previous and restarting music.
	 */
	public final void hideNotify() {
		visible = false;
		sound.stop();
		screenState.setState((byte) 32);
	}

	public final void showNotify() {
		visible = true;
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Loops until the exit wait returns. Each visible pass runs one frame of the current state;
	 * while hidden it only sleeps 70 ms and checks again.
	 */
	public final void run() {
		while (true) {
			if (visible) {
				// Advances the shared tick count before any state reads it, so every check below
				// sees this frame's value.
				GameTimer.advance();
				frameCount = GameTimer.getTicks();
				long frameStart = System.currentTimeMillis();
				switch (screenState.getState()) {
				case 1:
					// After 50 ticks the splash frees both images and moves to the main menu.
					if (frameCount >= 50) {
						screenState.setState((byte) 10);
						splashImage = null;
						loadingImage = null;
						System.gc();
						if (soundOn) {
							sound.play("/title.mid", true);
						}
					}
					break;
				case 4:
					// After 100 ticks the result screen advances on its own, repeating the
					// confirm-key path in keyPressed. A win raises the progress cell for this
					// character and difficulty before that cell is read back as storyProgress.
					if (frameCount >= 100) {
						if (menuSelection == 0) {
							if (playerWon) {
								strings.setCell(selectedCol, selectedRow,
										(byte) (strings.getCell(selectedCol,
												selectedRow) + 1));
							}
							screenState.setState((byte) 21);
							storyProgress = strings.getCell(selectedCol,
									selectedRow);
							// Dropping the cached text makes drawIntro build the story text for
							// the new progress value.
							clearText();
						} else {
							screenState.setState((byte) 20);
						}
						if (soundOn) {
							sound.play("/title.mid", true);
						}
					}
					break;
				// A one-frame step: clearing lastKey here keeps the key that chose exit from
				// answering the exit prompt.
				case 6:
					screenState.setState((byte) 7);
					lastKey = 0;
					break;
				case 7:
					// Key 6 confirms exit (state 8); key 7 returns to the main menu and frees the
					// prompt image, which paint reloads if the prompt opens again.
					if (lastKey == 6) {
						screenState.setState((byte) 8);
					} else if (lastKey == 7) {
						screenState.setState((byte) 10);
						exitImage = null;
					}

					// Any other key is discarded each frame, so only a fresh 6 or 7 counts.
					lastKey = 0;
					break;
				case 8:
					// Paint for state 8 still runs below in this frame, freeing images and drawing
					// the last screen before the loop enters the exit wait.
					visible = false;
					finished = true;
					break;
				case 9:
					// Loads the menu and face images, then sleeps 200 ms while the loading text
					// stays up.
					loadMenuImages();

					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					screenState.setState((byte) 10);
					if (soundOn) {
						sound.play("/title.mid", true);
					}
					break;
				case 13:
					// The return-to-menu prompt polls lastKey here instead of in keyPressed; 6
					// goes to the main menu with entry 0 selected and 7 back to the pause menu.
					if (lastKey == 6) {
						screenState.setState((byte) 10);
						menuSelection = 0;
						if (soundOn) {
							sound.play("/title.mid", true);
						}
						break;
					}
					if (lastKey == 7) {
						screenState.setState((byte) 3);
					}
					break;
				case 30:
					// The start banner in paint closes over ticks 42 to 50; at 50 the battle
					// proper starts.
					if (frameCount >= 50) {
						screenState.setState((byte) 31);
					}
					break;
				case 31: {
					// Only the third slot is checked for null in this state.
					Role player = pieces[0];
					Role second = pieces[1];
					Role third = pieces[2];
					// No steering or chasing happens once a piece has won; the collisions and the
					// win check below still run.
					if (!freezeIfAnyWon(player, second, third)) {
						// Acts only at difficulty 2, with the piece in state 0, and only on some
						// frames; see tryRandomAttack.
						tryRandomAttack(second);
						// A piece with no stored angle that is outside the central area steers
						// only on frames where twice the tick count is a multiple of range, so
						// range must be non-zero. Otherwise aimAndCharge keeps turning it toward
						// its stored angle.
						if (isOffBoard(second)
								&& second.getTargetAngle() == -10) {
							// E.g. with range 5, 2 * frameCount % 5 is 0 only when frameCount is a
							// multiple of 5, so steering runs every fifth frame; with range 4 it
							// runs every second frame.
							if (2 * frameCount % second.range == 0) {
								steerPiece(second);
							}
						} else {
							aimAndCharge(second, second.getTargetAngle());
						}

						if (third != null) {
							tryRandomAttack(third);
							if (isOffBoard(third)
									&& third.getTargetAngle() == -10) {
								if (2 * frameCount % third.range == 0) {
									steerPiece(third);
								}
							} else {
								aimAndCharge(third, third.getTargetAngle());
							}
						}

						// every 25 frames the opponents pick whom to chase
						if (frameCount % 25 == 0) {
							// At difficulty 0 each opponent chases whichever of the other two
							// pieces is closer to it, comparing squared distances so no square
							// root is needed.
							if (selectedRow == 0) {
								int dx = player.screenX - second.screenX;
								int dy = player.screenY - second.screenY;
								// E.g. dx = 30 and dy = 40 give 2500, the square of a 50-pixel
								// distance.
								int playerToSecond = dx * dx + dy * dy;
								if (third != null) {
									dx = player.screenX - third.screenX;
									dy = player.screenY - third.screenY;
									int playerToThird = dx * dx + dy * dy;
									dx = second.screenX - third.screenX;
									dy = second.screenY - third.screenY;
									int secondToThird = dx * dx + dy * dy;
									// Ties go to the player. chaseTarget does nothing while the
									// chaser already has a stored angle, so a target chosen
									// earlier stays in force while that angle remains stored.
									if (playerToSecond <= secondToThird) {
										chaseTarget(second, player);
									} else {
										chaseTarget(second, third);
									}

									if (playerToThird <= secondToThird) {
										chaseTarget(third, player);
									} else {
										chaseTarget(third, second);
									}
								} else {
									chaseTarget(second, player);
								}
							} else if (selectedRow >= 1) {
								if (third == null) {
									chaseTarget(second, player);
								} else {
									int dx = player.screenX - third.screenX;
									int dy = player.screenY - third.screenY;
									int playerToThird = dx * dx + dy * dy;
									dx = player.screenX - second.screenX;
									dy = player.screenY - second.screenY;
									int playerToSecond = dx * dx + dy * dy;
									if (playerToSecond <= playerToThird) {
										chaseTarget(second, player);
									} else {
										chaseTarget(third, player);
									}
								}
							}
						}
					}

					// In each pair the faster piece calls collide on the slower one; equal speeds
					// let the lower slot act, so the player wins a tie with either opponent.
					int playerSpeed = player.getSpeed();
					int secondSpeed = second.getSpeed();
					if (playerSpeed >= secondSpeed) {
						player.collide(second);
					} else {
						second.collide(player);
					}

					if (third != null) {
						int thirdSpeed = third.getSpeed();
						if (playerSpeed >= thirdSpeed) {
							player.collide(third);
						} else {
							third.collide(player);
						}

						if (secondSpeed >= thirdSpeed) {
							second.collide(third);
						} else {
							third.collide(second);
						}
					}

					// Once any piece reports its win as shown, the result screen (state 4) takes
					// over.
					boolean playerWinShown = pieces[0].isWinShown();
					boolean secondWinShown = pieces[1].isWinShown();
					boolean thirdWinShown = false;
					if (pieces[2] != null) {
						thirdWinShown = pieces[2].isWinShown();
					}

					if (playerWinShown || secondWinShown || thirdWinShown) {
						screenState.setState((byte) 4);
					}
					break;
				}
				default:
					break;
				}

				// serviceRepaints blocks until paint has run, so each frame's drawing, which also
				// moves pieces in battle, completes before the timing below.
				repaint();
				serviceRepaints();
				// E.g. a frame that took 30 ms sleeps 20 ms, holding about 20 frames a second; a
				// frame over 50 ms does not sleep.
				int elapsed = (int) (System.currentTimeMillis() - frameStart);

				try {
					if (elapsed < 50) {
						Thread.sleep(50 - elapsed);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Only state 8 sets finished; every other frame goes straight to the next pass.
				if (!finished) {
					continue;
				}

				// Exit wait: polls lastKey while hidden. Key 6 asks the platform to open the
				// address and exits, and 7 exits; exceptions from platformRequest are caught so
				// exitGame still runs.
				while (finished && !visible) {
					if (lastKey == 6) {
						try {
							Main.instance
									.platformRequest("http://games.example/more");
						} catch (Exception e) {
						}

						Main.instance.exitGame();
						continue;
					}
					if (lastKey == 7) {
						Main.instance.exitGame();
					}
				}

				// Returning ends the frame thread; nothing here starts it again.
				return;
			}

			// While hidden, checks every 70 ms whether showNotify has made the canvas visible
			// again.
			try {
				Thread.sleep(70L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws the screen for the current state; reaching the end sets inputReady again, so keys
	 * blocked by keyPressed work after the next paint. States without a case draw nothing.
	 */
	public final void paint(Graphics graphics) {
		switch (screenState.getState()) {
		case 1:
			// Ticks up to 20 show the splash, tick 21 alone draws the loading image, and later
			// ticks draw nothing new until run leaves the state at 50.
			if (frameCount <= 20) {
				graphics.drawImage(splashImage, screenWidth >> 1,
						screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}

			if (frameCount == 21) {
				graphics.drawImage(loadingImage, screenWidth >> 1,
						screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case 3:
			drawBattle(graphics);
			drawMenu(graphics, pauseSelection, 76, 83);
			break;
		case 4: {
			// The result screen redraws the board and panels without updating the pieces, then
			// overlays a band.
			drawPieces(graphics);
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(0);
			int centerY = canvasHeight >> 1;
			System.out.println((new StringBuffer("cnt=====")).append(
					frameCount).toString());
			// Ticks 0 to 8 grow a black band from the centre by 4 pixels per tick: tick 5 fills 20
			// pixels starting at centerY - 10.
			if ((frameCount = GameTimer.getTicks()) <= 8) {
				graphics.fillRect(0, centerY - (frameCount << 1),
						canvasWidth, frameCount << 2);
				break;
			}
			// Until tick 100, when run moves on, a 32-pixel band shows the victory or fail banner,
			// loading it on first use.
			if (frameCount < 100) {
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.setColor(0);
				graphics.fillRect(0, centerY - 16, canvasWidth, 32);
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				Image banner;
				if (playerWon) {
					if (victoryImage == null) {
						try {
							victoryImage = Image.createImage("/victory.png");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					banner = victoryImage;
				} else {
					if (failImage == null) {
						try {
							failImage = Image.createImage("/fail.png");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					banner = failImage;
				}

				graphics.drawImage(banner, canvasWidth >> 1,
						centerY - 16 + 3, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(16777215);
				graphics.drawLine(0, centerY - 16 + 3 - 1, canvasWidth,
						centerY - 16 + 3 - 1);
				graphics.drawLine(0, centerY + 16 - 3, canvasWidth,
						centerY + 16 - 3);
			}
			break;
		}
		case 7:
			// The exit prompt image is loaded on first use and freed when key 7 cancels.
			if (exitImage == null) {
				try {
					exitImage = Image.createImage("/logo/exit.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.drawImage(exitImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case 8:
			// Releases the menu, portrait, battle and Role images so the collector can reclaim
			// them before the last image is loaded.
			okImage = null;
			menuImage = null;
			explainImage = null;
			menuBackImage = null;
			titleBackImage = null;
			face1Image = null;
			face2Image = null;
			face3Image = null;
			failImage = null;
			backImage = null;
			backgroundImage = null;
			ballImage = null;
			bar1Image = null;
			bar2Image = null;
			bar3Image = null;
			backRoleImage = null;
			name1Image = null;
			name2Image = null;
			name3Image = null;
			role1Image = null;
			role2Image = null;
			role3Image = null;
			wordAImage = null;
			wordBImage = null;
			startImage = null;
			victoryImage = null;
			cursorUDImage = null;
			cursorLRImage = null;
			Role.scoreImage = null;
			Role.markImage = null;
			Role.boomImage = null;
			Role.effectImage = null;
			Role.lostImage = null;
			if (lastImage == null) {
				try {
					lastImage = Image.createImage("/logo/last.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.drawImage(lastImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case 9:
			graphics.setColor(0);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(16777215);
			graphics.drawString("\u52a0\u8f7d\u4e2d...", canvasWidth / 2,
					canvasHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER);
			break;
		case 10: {
			// Seven entries are cut from the one menuImage strip of square cells, each shown
			// through a size by size clip.
			byte selected = menuSelection;
			int y0 = 150;
			int y1 = 138;
			int y2 = 142;
			int y4 = 224;
			int y5 = 244;
			int y6 = 264;
			int y3 = 152;
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			if (menuBackImage == null) {
				try {
					menuBackImage = Image.createImage("/menu_Back.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			graphics.drawImage(menuBackImage, screenWidth >> 1,
					screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			int size = menuImage.getHeight();
			// the selected entry bobs up and down
			int bob = 1;
			// Phases 0 and 1 raise the selected entry a pixel and phases 2 and 3 lower it, giving
			// a full bob every four ticks.
			int phase = frameCount % 4;
			if (phase == 0 || phase == 1) {
				bob = -1;
			}

			switch (selected) {
			case 0:
				y0 = bob + 150;
				break;
			case 1:
				y1 = bob + 138;
				break;
			case 2:
				y2 = bob + 142;
				break;
			case 3:
				y3 = bob + 152;
				break;
			case 4:
				y4 = bob + 224;
				break;
			case 5:
				y5 = bob + 244;
				break;
			case 6:
				y6 = bob + 264;
				break;
			default:
				break;
			}

			// Drawing the strip at x - size * k shows cell k in the clip, so entries 0 to 6 show
			// cells 0, 1, 3, 5, 2, 6 and 4. E.g. entry 2 at x 91 draws the strip at 91 - 3 * size.
			graphics.setClip(0, y0, size, size);
			graphics.drawImage(menuImage, 0, y0, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(42, y1, size, size);
			graphics.drawImage(menuImage, 42 - size, y1,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(91, y2, size, size);
			graphics.drawImage(menuImage, 91 - size * 3, y2,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(141, y3, size, size);
			graphics.drawImage(menuImage, 141 - size * 5, y3,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, y4, size, size);
			graphics.drawImage(menuImage, 0 - size * 2, y4,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(42, y5, size, size);
			graphics.drawImage(menuImage, 42 - size * 6, y5,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(91, y6, size, size);
			graphics.drawImage(menuImage, 91 - size * 4, y6,
					Graphics.TOP | Graphics.LEFT);
			// Entry 3 shows a fixed caption and stops here. Selecting it in keyPressed asks the
			// platform for the more-games address.
			if (selected == 3) {
				graphics.setClip(141, 268, explainImage.getWidth(), 33);
				graphics.drawImage(explainImage, 141, 268,
						Graphics.TOP | Graphics.LEFT);
				graphics.setFont(font);
				graphics.setColor(16711680);
				graphics.drawString("\u66f4\u591a\u6e38\u620f", 146, 273, 0);
				graphics.drawString("\u66f4\u591a\u6e38\u620f", 147, 273, 0);
				break;
			}

			// Other entries show their label from mainMenuItems in the caption box.
			String label = strings.mainMenuItems[selected];
			graphics.setClip(141, 268, explainImage.getWidth(),
					explainImage.getHeight());
			graphics.drawImage(explainImage, 141, 268,
					Graphics.TOP | Graphics.LEFT);
			graphics.setFont(font);
			graphics.setColor(16711680);
			// The entry whose label matches pauseMenuItems[1] gets optionItems[1] or
			// optionItems[2] appended, chosen by soundOn.
			if (label.equals(strings.pauseMenuItems[1])) {
				if (soundOn) {
					label = (new StringBuffer(String.valueOf(label)))
							.append(strings.optionItems[1]).toString();
				} else {
					label = (new StringBuffer(String.valueOf(label)))
							.append(strings.optionItems[2]).toString();
				}
			}

			// The red copy one pixel up and left of the white one gives the caption a shadow.
			graphics.drawString(label, 148, 273, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(16777215);
			graphics.drawString(label, 149, 274, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 11:
			// The help text scrolls by scrollOffset; drawHelp builds it on first draw.
			drawHelp(graphics, scrollOffset);
			break;
		case 13:
			// Return-to-menu prompt: a centred question and two corner labels; run polls keys 6
			// and 7 for it.
			graphics.setColor(0);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(16777215);
			graphics.drawString("\u662f\u5426\u56de\u4e3b\u83dc\u5355",
					canvasWidth / 2, canvasHeight / 2 - 20,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("\u662f", 1, canvasHeight - 1,
					Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u5426", canvasWidth - 1, canvasHeight - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 14:
			// About page: fixed lines of text and the back button; key 7 in keyPressed returns to
			// the main menu.
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u5173        \u4e8e", canvasWidth >> 1, 1,
					Graphics.TOP | Graphics.HCENTER);
			graphics.setFont(font);
			graphics.setColor(16777215);
			graphics.drawLine(0, 24, screenWidth, 24);
			graphics.drawString("开发商：示例游戏", 5, 34, 0);
			graphics.drawString("工作室 ", 15, 56, 0);
			graphics.drawString("客服电话：000-00000000", 5, 78, 0);
			graphics.drawString("客服邮箱： ", 5, 100, 0);
			graphics.drawString("service@studio.example", 15, 122, 0);
			graphics.drawString("www.studio.example", 15, 144, 0);
			drawBackButton(graphics);
			break;
		case 20: {
			// Character and difficulty select: banded background, the chosen character's portrait
			// with left and right arrows, its intro text, the difficulty label with up and down
			// arrows, and OK and back buttons.
			byte col = selectedCol;
			byte row = selectedRow;
			int darkColor = 4034618;
			int lightColor = 15049564;
			int backColor = 12609347;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(backColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(darkColor);
			graphics.fillRect(0, 0, screenWidth, 14);
			graphics.fillRect(0, 40, screenWidth, 9);
			graphics.fillRect(0, 75, screenWidth, 9);
			graphics.fillRect(0, 263, screenWidth, screenHeight - 263);
			graphics.setColor(lightColor);
			graphics.drawLine(0, 15, screenWidth, 15);
			graphics.drawLine(0, 39, screenWidth, 39);
			graphics.drawLine(0, 50, screenWidth, 50);
			graphics.drawLine(0, 74, screenWidth, 74);
			graphics.drawLine(0, 85, screenWidth, 85);
			graphics.drawLine(0, 262, screenWidth, 262);
			graphics.setColor(0);
			graphics.drawLine(0, 14, screenWidth, 14);
			graphics.drawLine(0, 40, screenWidth, 40);
			graphics.drawLine(0, 49, screenWidth, 49);
			graphics.drawLine(0, 75, screenWidth, 75);
			graphics.drawLine(0, 84, screenWidth, 84);
			graphics.drawLine(0, 263, screenWidth, 263);
			// The right arrow is placed by bar1's width whichever character is shown.
			int barWidth = bar1Image.getWidth();
			int faceHeight = face1Image.getHeight();
			drawFace(graphics, col);
			drawCursorLR(graphics, 15, 4 + faceHeight / 2, true);
			drawCursorLR(graphics, barWidth + 19 + 2, 4 + faceHeight / 2,
					false);
			// Rebuilt and rewrapped on every paint, overwriting the text fields that states 11 and
			// 21 also use; both states are entered through clearText, so they rebuild their own
			// text.
			introText = new String[] {
					"\u5f20\u98de\uff0c\u5b57\u7ffc\u5fb7\uff0c\u6dbf\u90e1\u6dbf\u53bf\u4eba\u6c0f\u3002\u4e0e\u5218\u5907\u3001\u5173\u7fbd\u5728\u6843\u56ed\u7ed3\u4e49\uff0c\u5f20\u98de\u6392\u7b2c\u4e09\u3002\u66f9\u64cd\u5e73\u5b9a\u8346\u5dde\uff0c\u5f20\u98de\u5f15\u4e8c\u5341\u4f59\u9a91\uff0c\u7acb\u9a6c\u4e8e\u957f\u962a\u6865\uff0c\u5413\u9000\u66f9\u519b\u6570\u5341\u91cc\u3002\u5218\u5907\u5165\u8700\u540e\uff0c\u5f20\u98de\u7387\u63f4\u519b\u6cbf\u6c5f\u800c\u4e0a\uff0c\u653b\u7565\u57ce\u6c60\u65e0\u6570\u3002\u540e\u5c01\u4e3a\u8700\u6c49\u4e94\u864e\u5927\u5c06\u3002",
					"\u5173\u7fbd\uff0c\u5b57\u4e91\u957f\uff0c\u6cb3\u4e1c\u89e3\u53bf\u4eba\u6c0f\u3002\u6843\u56ed\u4e09\u7ed3\u4e49\u4e2d\uff0c\u5173\u7fbd\u6392\u884c\u7b2c\u4e8c\uff0c\u624b\u6301\u9752\u9f99\u5043\u6708\u5200\u968f\u5218\u5907\u4e1c\u5f81\u897f\u8ba8\u3002\u5218\u5907\u5e73\u5b9a\u76ca\u5dde\u540e\uff0c\u5c01\u5173\u7fbd\u4e3a\u4e94\u864e\u5927\u5c06\u4e4b\u9996\u3002\u5173\u7fbd\u5e73\u751f\u6700\u91cd\u4e49\uff0c\u540e\u88ab\u6c11\u95f4\u770b\u4f5c\u5fe0\u4e49\u7684\u8c61\u5f81\uff0c\u4ea6\u79f0\u201c\u6b66\u5723\u201d\u3001\u201c\u5173\u4e8c\u7237\u201d\u3002",
					"\u8389\u8389\uff0c\u8fd9\u6b21\u6bd4\u6b66\u62db\u4eb2\u7684\u4e3b\u89d2\uff0c\u4ece\u5c0f\u5728\u7236\u4eb2\u7684\u5f71\u54cd\u4e0b\u81ea\u5c11\u4e60\u7684\u4e00\u8eab\u597d\u6b66\u827a\uff0c\u53ea\u60f3\u5728\u4e13\u5fc3\u4e60\u6b66\u65e0\u5fc3\u51fa\u5ac1\u3002\u6599\u60f3\u7236\u4eb2\u7adf\u7136\u4e3a\u4ed6\u53ec\u5f00\u6bd4\u6b66\u62db\u4eb2\uff0c\u51fa\u4e8e\u65e0\u5948\u51b3\u5fc3\u6218\u80dc\u6240\u6709\u53c2\u4e0e\u8005\uff0c\u7ee7\u7eed\u81ea\u5df1\u7684\u81ea\u7531\u751f\u6d3b\u3002" }[col];
			textLines = TextWrapper.wrap(introText, font, canvasWidth - 8,
					" ,.?!\n");
			lineCount = textLines.size();
			graphics.setClip(0, 85, canvasWidth, 177);
			graphics.setFont(font);
			graphics.setColor(16777215);

			// No scrolling here: every line is drawn 17 pixels apart, and the clip from 85 to 262
			// hides any overflow.
			for (int i = 0; i < lineCount; i++) {
				if (textLines != null) {
					graphics.drawString((String) textLines.elementAt(i), 4,
							88 + i * 17, Graphics.TOP | Graphics.LEFT);
				}
			}

			// The label is difficultyItems[3] followed by the entry for the current row.
			String difficulty = (new StringBuffer(String
					.valueOf(strings.difficultyItems[3]))).append(
					strings.difficultyItems[row]).toString();
			graphics.setFont(font);
			graphics.setClip(15, 53, canvasWidth, 21);
			graphics.setColor(0);
			// dark outline behind the difficulty label
			graphics.drawString(difficulty, 16, 54,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString(difficulty, 14, 52,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString(difficulty, 16, 53,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString(difficulty, 14, 53,
					Graphics.TOP | Graphics.LEFT);
			graphics.setColor(16777215);
			graphics.drawString(difficulty, 15, 53,
					Graphics.TOP | Graphics.LEFT);
			// Both arrows bob, marking that up and down change the difficulty.
			drawCursorUD(graphics, 92, 52, true, true);
			drawCursorUD(graphics, 92, 68, false, true);
			drawOkButton(graphics);
			drawBackButton(graphics);
			break;
		}
		case 21:
			// Story text for the current progress, scrolled by scrollOffset.
			drawIntro(graphics, storyProgress, scrollOffset);
			break;
		case 30: {
			// Battle start: the board keeps updating under a band that closes as the countdown
			// ends.
			drawBattle(graphics);
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(0);
			int centerY = canvasHeight >> 1;
			frameCount = GameTimer.getTicks();
			// The band stays 32 pixels tall while 50 - tick is above 8, then shrinks 4 pixels a
			// tick: tick 46 gives 50 - 46 = 4 and a 16-pixel band, and tick 50 gives none.
			// Clipping to the band trims the banner with it.
			if (50 - frameCount <= 8) {
				frameCount = 50 - frameCount;
			} else {
				frameCount = 8;
			}

			graphics.fillRect(0, centerY - (frameCount << 1), canvasWidth,
					frameCount << 2);
			graphics.setClip(0, centerY - (frameCount << 1), canvasWidth,
					frameCount << 2);
			if (startImage == null) {
				try {
					startImage = Image.createImage("/start.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			graphics.drawImage(startImage, canvasWidth >> 1,
					centerY - 16 + 3, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(16777215);
			graphics.drawLine(0, centerY - 16 + 3 - 1, canvasWidth,
					centerY - 16 + 3 - 1);
			graphics.drawLine(0, centerY + 16 - 3, canvasWidth,
					centerY + 16 - 3);
			break;
		}
		case 31:
			// Battle: the pieces update and draw, plus a fixed label in the bottom-left corner.
			drawBattle(graphics);
			graphics.setColor(-1);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString("\u83dc\u5355", 0, screenHeight,
					Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 32:
			// Shown after hideNotify until any key restores the previous state.
			graphics.setColor(0);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(16777215);
			graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de",
					canvasWidth / 2, canvasHeight / 2 - 20,
					Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}

		inputReady = true;
	}

	/**
	 * Handles keys on the event thread by state. In menus, codes 1 and 3 with keypad 2 and 4 move
	 * back through entries, 2 and 4 with keypad 6 and 8 move forward, 5, 6 and keypad 5 confirm,
	 * and 7 backs out.
	 */
	public final void keyPressed(int keyCode) {
		// Math.abs folds negative device key codes into the positive range the switches test.
		int key = Math.abs(keyCode);
		// lastKey keeps the unshifted code, so states that poll it in run still see a key pressed
		// before the next paint.
		lastKey = key;
		// keys arriving before the next paint fall outside every handled code
		if (!inputReady) {
			key += 40;
		}

		switch (screenState.getState()) {
		// Pause menu: four entries wrapping over 0 to 3.
		case 3:
			switch (key) {
			case 1:
			case 3:
			case KEY_NUM2:
			case KEY_NUM4:
				// E.g. entry 0 minus one wraps to 3.
				pauseSelection = (byte) (pauseSelection - 1 < 0 ? 3
						: pauseSelection - 1);
				break;
			case 2:
			case 4:
			case KEY_NUM6:
			case KEY_NUM8:
				pauseSelection = (byte) (pauseSelection + 1 > 3 ? 0
						: pauseSelection + 1);
				break;
			case 5:
			case 6:
			case KEY_NUM5:
				// Entry 0 resumes the battle, 1 toggles soundOn with the battle music, 2 opens
				// help and 3 opens the return-to-menu prompt.
				switch (pauseSelection) {
				case 0:
					screenState.setState((byte) 31);
					break;
				case 1:
					if (soundOn) {
						soundOn = false;
						sound.stop();
						break;
					}
					soundOn = true;
					sound.play("/battle.mid", true);
					break;
				case 2:
					screenState.setState((byte) 11);
					clearText();
					break;
				case 3:
					// like the exit prompt, the key that opens it must not answer it
					lastKey = 0;
					screenState.setState((byte) 13);
					return;
				default:
					return;
				}
				break;
			default:
				return;
			}
			break;
		case 4:
			// Confirm does what run does at tick 100; key 7 skips straight to the main menu
			// without raising progress.
			switch (key) {
			case 5:
			case 6:
			case KEY_NUM5:
				if (menuSelection == 0) {
					if (playerWon) {
						strings.setCell(selectedCol, selectedRow,
								(byte) (strings.getCell(selectedCol,
										selectedRow) + 1));
					}
					screenState.setState((byte) 21);
					storyProgress = strings.getCell(selectedCol, selectedRow);
					clearText();
				} else {
					screenState.setState((byte) 20);
				}
				if (soundOn) {
					sound.play("/title.mid", true);
				}
				break;
			case 7:
				screenState.setState((byte) 10);
				if (soundOn) {
					sound.play("/title.mid", true);
				}
				break;
			default:
				break;
			}
			break;
		case 10:
			// Main menu: seven entries wrapping over 0 to 6.
			switch (key) {
			case 1:
			case 3:
			case KEY_NUM2:
			case KEY_NUM4:
				menuSelection = (byte) (menuSelection - 1 < 0 ? 6
						: menuSelection - 1);
				System.out.println(menuSelection);
				break;
			case 2:
			case 4:
			case KEY_NUM6:
			case KEY_NUM8:
				menuSelection = (byte) (menuSelection + 1 > 6 ? 0
						: menuSelection + 1);
				System.out.println(menuSelection);
				break;
			case 5:
			case 6:
			case KEY_NUM5:
				switch (menuSelection) {
				case 0:
				case 1:
					screenState.setState((byte) 20);
					// Entries 0 and 1 both open character select. menuSelection keeps the choice,
					// which later picks the background, the opponents and the result path.
					inputReady = false;
					// Select opens on column 0 and the middle difficulty row.
					selectedRow = 1;
					selectedCol = 0;
					playerWon = false;
					// Loads the background for the chosen entry; entries 0 and 1 use different
					// images.
					loadBackgroundImages();
					loadFaceImages();
					// Freeing the backdrop also marks that the main menu was left; paint for state
					// 10 reloads it when the menu returns.
					menuBackImage = null;
					break;
				case 2:
					if (soundOn) {
						soundOn = false;
						sound.stop();
						break;
					}
					soundOn = true;
					sound.play("/title.mid", true);
					break;
				case 3:
					// Entry 3 asks the platform to open an address; any exception is caught and
					// the menu stays.
					try {
						Main.instance
								.platformRequest("http://games.example/more");
					} catch (Exception e) {
					}
					break;
				case 4:
					// Help from the main menu keeps menuBackImage, which tells the help back key
					// to return to state 10.
					screenState.setState((byte) 11);
					inputReady = false;
					clearText();
					break;
				case 5:
					screenState.setState((byte) 14);
					break;
				case 6:
					// The exit prompt follows via state 6, which clears lastKey.
					screenState.setState((byte) 6);
					return;
				default:
					return;
				}
				break;
			default:
				break;
			}
			break;
		case 11:
			// Help scrolling: up moves the offset toward 0, and down moves it negative while it is
			// at least -lineCount + 5; e.g. with 12 lines the offset stops at -8.
			switch (key) {
			case 1:
			case 3:
			case KEY_NUM2:
				if (scrollOffset <= -1) {
					scrollOffset++;
				}
				break;
			case 2:
			case 4:
			case KEY_NUM8:
				// textLines is null until drawHelp runs; the introText check guards it before the
				// first paint.
				if (introText != null
						&& scrollOffset >= -textLines.size() + 5) {
					scrollOffset--;
				}
				break;
			case 7:
				clearText();
				// the main menu backdrop is only loaded while in the main menu
				if (menuBackImage == null) {
					screenState.setState((byte) 3);
					break;
				}
				screenState.setState((byte) 10);
				break;
			default:
				break;
			}
			break;
		case 14:
			// About page: the scroll keys only change scrollOffset, which this page does not draw
			// with; key 7 clears the text fields and returns to the main menu.
			switch (key) {
			case 1:
			case 3:
				if (scrollOffset <= -1) {
					scrollOffset++;
				}
				break;
			case 2:
			case 4:
				break;
			case 7:
				helpText = null;
				textLines = null;
				lineCount = 0;
				scrollOffset = 0;
				System.gc();
				screenState.setState((byte) 10);
				break;
			default:
				break;
			}
			break;
		case 20:
			// Select screen: up and down wrap the difficulty row over 0 to 2, and left and right
			// wrap the character column.
			switch (key) {
			case 1:
			case KEY_NUM2:
				selectedRow = (byte) (selectedRow - 1 < 0 ? 2
						: selectedRow - 1);
				break;
			case 2:
			case KEY_NUM8:
				selectedRow = (byte) (selectedRow + 1 > 2 ? 0
						: selectedRow + 1);
				break;
			case 3:
			case KEY_NUM4:
				selectedCol = (byte) (selectedCol - 1 < 0 ? 2
						: selectedCol - 1);
				break;
			case 4:
			case KEY_NUM6:
				selectedCol = (byte) (selectedCol + 1 > 2 ? 0
						: selectedCol + 1);
				break;
			case 5:
			case 6:
			case KEY_NUM5:
				// Menu entry 0 reads this character's progress and shows its story text first; any
				// other entry starts a battle at once.
				if (menuSelection == 0) {
					screenState.setState((byte) 21);
					storyProgress = strings.getCell(selectedCol, selectedRow);
					inputReady = false;
					clearText();
					break;
				}
				setupBattle();
				screenState.setState((byte) 30);
				if (soundOn) {
					sound.play("/battle.mid", true);
				}
				break;
			case 7:
				screenState.setState((byte) 10);
				clearText();
				break;
			default:
				break;
			}
			break;
		case 21:
			// Story text: the scroll keys work as in help, confirm starts the next battle, and key
			// 7 goes back to select.
			switch (key) {
			case 1:
			case KEY_NUM2:
				if (scrollOffset <= -1) {
					scrollOffset++;
				}
				break;
			case 2:
			case KEY_NUM8:
				if (introText != null
						&& scrollOffset >= -textLines.size() + 5) {
					scrollOffset--;
				}
				break;
			case 5:
			case 6:
			case KEY_NUM5:
				// At progress 3 there is no further battle: confirm returns to the main menu and
				// reloads the portrait images.
				if (storyProgress == 3) {
					screenState.setState((byte) 10);
					loadFaceImages();
					break;
				}
				clearText();
				setupBattle();
				screenState.setState((byte) 30);
				if (soundOn) {
					sound.play("/battle.mid", true);
				}
				break;
			case 7:
				screenState.setState((byte) 20);
				clearText();
				loadFaceImages();
				break;
			default:
				break;
			}
			break;
		case 31:
			// Battle keys are ignored while any piece has won.
			if (!freezeIfAnyWon(pieces[0], pieces[1], pieces[2])) {
				pieces[0].showMark = false;
				// Key 6 opens the pause menu with its first entry selected; the battle is then
				// drawn without updates.
				if (key == 6) {
					screenState.setState((byte) 3);
					pauseSelection = 0;
				}
				// Up, keypad 2 or 5 and code 5 put an idle player (state 0) into state 11;
				// keyReleased ends it.
				if ((key == 1 || key == KEY_NUM2 || key == KEY_NUM5 || key == 5)
						&& pieces[0].getState() == 0) {
					pieces[0].setState(11);
				}
				if (key == 2 || key == KEY_NUM8) {
					// Down or keypad 8 tries the player's special move.
					trySpecialMove(pieces[0]);
				}
				if (key == 3 || key == KEY_NUM4) {
					// Left and right pass +1 and -1 to setDirection.
					pieces[0].setDirection(1);
				}
				if (key == 4 || key == KEY_NUM6) {
					pieces[0].setDirection(-1);
				}
				return;
			}
			break;
		case 32:
			visible = true;
			// Restores the state GameTimer reports as previous and makes the canvas visible again.
			screenState.setState(screenState.getPrevState());
			if (soundOn) {
				byte state = screenState.getState();
				// Battle states are 30 and above; the pause menu (3), its prompt (13) and its text
				// page (11 with the menu backdrop freed) and the result (4) keep the battle music
				// too. State 1 resumes without music.
				if (state >= 30 || state == 3 || state == 13 || state == 4
						|| state == 11 && menuBackImage == null) {
					sound.play("/battle.mid", true);
					return;
				}
				// Other states resume the title music.
				if (state != 1) {
					sound.play("/title.mid", true);
				}
			}
			break;
		default:
			return;
		}
	}

	/**
	 * Releasing an up or fire key ends the state 11 started in keyPressed: the player's direction
	 * is reversed and it returns to state 0.
	 */
	protected final void keyReleased(int keyCode) {
		int key = Math.abs(keyCode);
		if (screenState.getState() == 31) {
			if (pieces[0].getState() == 11
					&& (key == 1 || key == KEY_NUM2 || key == KEY_NUM5
							|| key == 5)) {
				pieces[0].reverseDirection();
				pieces[0].setState(0);
			}
		}
	}

	/**
	 * Loads every menu image again each time it runs, the word images only if absent, then the
	 * portrait set. An exception stops the rest of the try block, but loadFaceImages still runs
	 * because it is outside the try.
	 */
	private void loadMenuImages() {
		try {
			menuImage = Image.createImage("/menu.png");
			menuBackImage = Image.createImage("/menu_Back.png");
			explainImage = Image.createImage("/menu_Explain.png");
			backImage = Image.createImage("/back.png");
			okImage = Image.createImage("/ok.png");
			cursorUDImage = Image.createImage("/cursorUD.png");
			cursorLRImage = Image.createImage("/cursorLR.png");
			if (wordAImage == null) {
				wordAImage = Image.createImage("/wordA.png");
			}
			if (wordBImage == null) {
				wordBImage = Image.createImage("/wordB.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		loadFaceImages();
	}

	/**
	 * Builds the three pieces for a new battle from selectedCol, menuSelection and storyProgress,
	 * placing the player in a random zone 1 to 4 and both opponents in zone 5.
	 */
	private void setupBattle() {
		pieces = new Role[3];
		playerWon = false;
		// Zones are reset before any piece occupies one.
		Role.resetZones();

		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i] != null) {
				pieces[i] = null;
			}
		}

		pieces[0] = new Role(strings.characterNames[selectedCol],
				selectedCol, 0);
		Random random = new Random();
		// nextInt may be negative; >>> 1 clears the sign bit, so % 4 gives 0 to 3 and the zone 1
		// to 4. E.g. -8 >>> 1 is 2147483644, which % 4 turns into 0 and zone 1.
		int zone = (random.nextInt() >>> 1) % 4 + 1;
		pieces[0].occupyZone(zone);
		if (menuSelection == 1) {
			// Free battle: the two opponents are the other two characters, found by wrapping
			// column - 1 and column + 1 over 0 to 2; e.g. column 0 faces 2 and 1.
			int left = selectedCol - 1;
			if (left < 0) {
				left += 3;
			}

			pieces[1] = new Role(strings.characterNames[left], left, 1);
			pieces[1].occupyZone(5);
			int right = selectedCol + 1;
			if (right > 2) {
				right -= 3;
			}

			pieces[2] = new Role(strings.characterNames[right], right, 2);
			pieces[2].occupyZone(5);
			return;
		}

		if (menuSelection == 0) {
			int first = 0;
			int second = 0;
			// the opponents depend on how far the story has progressed
			if (storyProgress == 2) {
				// Progress 2 meets the two other characters, as in free battle.
				first = selectedCol - 1;
				if (first < 0) {
					first += 3;
				}

				second = selectedCol + 1;
				if (second > 2) {
					second -= 3;
				}
			} else if (storyProgress == 0) {
				// Progress 0 uses name indices 3 and 4, outside the three selectable columns;
				// progress 1 pairs index 3 with the next character.
				first = 3;
				second = 4;
			} else if (storyProgress == 1) {
				first = 3;
				second = selectedCol + 1;
				if (second > 2) {
					second -= 3;
				}
			}

			pieces[1] = new Role(strings.characterNames[first], first, 1);
			pieces[1].occupyZone(5);
			pieces[2] = new Role(strings.characterNames[second], second, 2);
			pieces[2].occupyZone(5);
		}
	}

	/**
	 * Picks the battle background by menu entry 0 or 1 and loads the ball and title images once;
	 * any other entry leaves the background null.
	 */
	private void loadBackgroundImages() {
		try {
			backgroundImage = null;
			if (menuSelection == 0) {
				backgroundImage = Image.createImage("/background.png");
			} else if (menuSelection == 1) {
				backgroundImage = Image.createImage("/background2.png");
			}

			if (ballImage == null) {
				ballImage = Image.createImage("/ball.png");
			}

			if (titleBackImage != null) {
				return;
			}

			titleBackImage = Image.createImage("/title_Back.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads each portrait, bar, name and role image only if it is missing, so repeated calls do no
	 * work once all are loaded; an exception skips the rest.
	 */
	private void loadFaceImages() {
		try {
			if (face1Image == null) {
				face1Image = Image.createImage("/face1.png");
			}
			if (face2Image == null) {
				face2Image = Image.createImage("/face2.png");
			}
			if (face3Image == null) {
				face3Image = Image.createImage("/face3.png");
			}
			if (bar1Image == null) {
				bar1Image = Image.createImage("/bar1.png");
			}
			if (bar2Image == null) {
				bar2Image = Image.createImage("/bar2.png");
			}
			if (bar3Image == null) {
				bar3Image = Image.createImage("/bar3.png");
			}
			if (name1Image == null) {
				name1Image = Image.createImage("/name1.png");
			}
			if (name2Image == null) {
				name2Image = Image.createImage("/name2.png");
			}
			if (name3Image == null) {
				name3Image = Image.createImage("/name3.png");
			}
			if (role1Image == null) {
				role1Image = Image.createImage("/role1.png");
			}
			if (role2Image == null) {
				role2Image = Image.createImage("/role2.png");
			}
			if (role3Image == null) {
				role3Image = Image.createImage("/role3.png");
			}
			if (backRoleImage != null) {
				return;
			}

			backRoleImage = Image.createImage("/backrole.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws four pause entries 5 pixels apart from x, y. The selected entry is red and the others
	 * green; entry 1 gets a suffix chosen by soundOn.
	 */
	private void drawMenu(Graphics graphics, int selected, int x, int y) {
		int height = explainImage.getHeight();
		graphics.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < 4; i++) {
			// Entries step by the caption image height plus 5: with height 20 and y 83 they start
			// at 83, 108, 133 and 158, and their text sits 5 pixels lower.
			graphics.drawImage(explainImage, x, y + i * (height + 5),
					Graphics.TOP | Graphics.LEFT);
			if (i == selected) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(65280);
			}

			if (i == 1) {
				if (soundOn) {
					graphics.drawString((new StringBuffer(String
							.valueOf(strings.pauseMenuItems[i])))
							.append("\u5f00").toString(), 83,
							y + i * (height + 5) + 5,
							Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawString((new StringBuffer(String
							.valueOf(strings.pauseMenuItems[i])))
							.append("\u5173").toString(), 83,
							y + i * (height + 5) + 5,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				graphics.drawString(strings.pauseMenuItems[i], 83,
						y + i * (height + 5) + 5,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void drawBattle(Graphics graphics) {
		drawPieces(graphics);
		Role player = pieces[0];
		Role second = pieces[1];
		Role third = pieces[2];
		// Pieces update inside paint, so battle motion follows the repaint rate. In state 3 the
		// battle is only drawn. While a piece has won, only pieces in state 100 or 1 move.
		if (screenState.getState() != 3) {
			if (freezeIfAnyWon(player, second, third)) {
				if (player.getState() == 100 || player.getState() == 1) {
					player.update();
				}

				if (second.getState() == 100 || second.getState() == 1) {
					second.update();
				}

				if (third != null
						&& (third.getState() == 100 || third.getState() == 1)) {
					third.update();
				}
			} else {
				player.update();
				second.update();
				if (third != null) {
					third.update();
				}
			}
		}

		player.paint(graphics);
		second.paint(graphics);
		if (third != null) {
			third.paint(graphics);
		}
	}

	/**
	 * Draws the story screen: title backdrop, bands, portrait, the story text picked by progress
	 * and column, a header cell from the word images, scroll arrows, and OK and back buttons.
	 */
	private void drawIntro(Graphics graphics, int progress, int scroll) {
		int width = titleBackImage.getWidth();
		int height = titleBackImage.getHeight();
		graphics.setClip(0, 0, width, height);
		graphics.drawImage(titleBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int darkColor = 4034618;
		int lightColor = 15049564;
		int backColor = 12609347;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(backColor);
		graphics.fillRect(0, 10, screenWidth, 26);
		graphics.fillRect(0, 51, screenWidth, 191);
		graphics.setColor(darkColor);
		graphics.fillRect(0, 243, screenWidth, screenHeight - 243);
		graphics.setColor(lightColor);
		graphics.drawLine(0, 11, screenWidth, 11);
		graphics.drawLine(0, 35, screenWidth, 35);
		graphics.drawLine(0, 51, screenWidth, 51);
		graphics.drawLine(0, 242, screenWidth, 242);
		graphics.setColor(0);
		graphics.drawLine(0, 10, screenWidth, 10);
		graphics.drawLine(0, 36, screenWidth, 36);
		graphics.drawLine(0, 50, screenWidth, 50);
		graphics.drawLine(0, 243, screenWidth, 243);
		drawFace(graphics, selectedCol);
		// four story texts per character
		int textIndex = progress + (selectedCol << 2);
		// The text is built and wrapped once and kept until clearText, so scrolling redraws
		// without rewrapping.
		if (introText == null) {
			// Four texts per character: column 1 with progress 2 picks entry 6, and the twelve
			// entries cover three characters.
			introText = new String[] {
					"\u54c8\u54c8\uff0c\u6bd4\u6b66\u62db\u4eb2\u3002\u6b63\u5408\u4ffa\u610f\uff0c\u6700\u8fd1\u554a\u4ffa\u7238\u4ffa\u5988\u903c\u6211\u6210\u4eb2\u53ef\u903c\u6025\u4e86\u3002\u53ef\u662f\u4ffa\u4e00\u4ecb\u6b66\u592b\uff0c\u54ea\u5bb6\u7684\u95fa\u5973\u4f1a\u770b\u4e0a\u4ffa\u90a3\u3002\u73b0\u5728\u53ef\u597d\u4ffa\u4e5f\u80fd\u7528\u62f3\u5934\u62b1\u5f97\u7f8e\u4eba\u5f52\u4e86\u3002",
					"\u4ec0\u4e48\uff1f\u8bf4\u4ffa\u53ea\u662f\u6253\u8d25\u4e86\u51e0\u4e2a\u5c0f\u5175\u7599\u7629\u4e0d\u7b97\u6570\uff1f\u6211\u539f\u672c\u5c31\u8bf4\u76f4\u63a5\u627e\u786c\u624b\u561b\u3002\u4e0b\u4e00\u573a\u662f\u6211\u4e8c\u54e5\u4e48\uff1f\u8981\u8bf4\u8fd9\u4e16\u4e0a\u6b66\u827a\u9876\u5471\u5471\u7684\uff0c\u6050\u6015\u8981\u6570\u4ffa\u4e8c\u54e5\u5173\u4e91\u957f\u3002\u6211\u7b49\u4e0b\u8981\u662f\u80dc\u4e86\u4ed6\uff0c\u4f60\u53ef\u5c31\u6ca1\u8bdd\u8bf4\u4e86\u5427\uff1f\u563f\uff0c\u4f60\u53ef\u522b\u5b66\u4e1e\u76f8\u800d\u8bc8\uff0c\u6545\u610f\u8ba9\u6211\u8f93\u54c7\u3002",
					"\u54c8\u54c8\uff0c\u4e0d\u8fd8\u662f\u8ba9\u4ffa\u7ed9\u80dc\u4e86\u54e6\u3002\u7b49\u4f1a\u59d1\u5a18\u4e5f\u8981\u6765\u6253\u3002\u8fd8\u522b\u8bf4\u5462\u59d1\u5a18\u53ef\u771f\u6f02\u4eae\uff0c\u4f60\u53ef\u522b\u5149\u987e\u7740\u7f8e\u8272\u4e00\u758f\u5ffd\u8ba9\u4ffa\u7ed9\u8f93\u4e86\u554a\uff01\u4ffa\u7684\u4eba\u751f\u5927\u4e8b\u53ef\u5f97\u9760\u4f60\u4e86\u54c7\u3002",
					"\u4ffa\u80fd\u5728\u8fd9\u6b21\u6bd4\u6b66\u62db\u4eb2\u64c2\u53f0\u4e89\u9738\u53d6\u80dc\uff0c\u4e3b\u8981\u5f97\u611f\u8c22\u5404\u4f4d\u73a9\u5bb6\u7684\u539a\u7231\u3002\u6709\u53e5\u8bdd\u600e\u4e48\u8bf4\u6765\u7740\u51a0\u519b\u6709\u4f60\u7684\u4e00\u534a\uff0c\u4e5f\u6709\u4ffa\u7684\u4e00\u534a\u2026\u2026\u597d\u5566\uff0c\u7f8e\u5973\u53ea\u6709\u4ffa\u5462\u4e00\u4efd\u7684\uff0c\u8fd9\u56de\u80fd\u56de\u53bb\u548c\u4ffa\u7239\u4ffa\u5a18\u4ea4\u4ee3\u4e86\uff0c\u54c8\u54c8\u3002",
					"\u54fc\uff0c\u5173\u67d0\u4eba\u8fd9\u4e00\u8eab\u672c\u4e8b\u5374\u65e0\u5904\u65bd\u5c55\u3002\u4e00\u76f4\u82e6\u4e8e\u6ca1\u6709\u5c55\u793a\u7684\u673a\u4f1a\u3002\u5c45\u7136\u90fd\u8bf4\u6211\u5728\u90a3\u51e0\u4e2a\u6df7\u86cb\u4e4b\u4e0b\u3002\u4e5f\u7f62\uff0c\u5c31\u8ba9\u4f60\u4eec\u770b\u770b\u67d0\u5bb6\u7684\u771f\u529f\u592b\u5427\u3002\u7ba1\u4ed6\u6bd4\u6b66\u62db\u4eb2\u8fd8\u662f\u6bd4\u6b66\u5927\u4f1a\uff0c\u51a0\u519b\u53ea\u80fd\u662f\u6211\u7684\u3002",
					"\u4e0b\u4e00\u573a\u600e\u4e48\u6765\u4e86\u4e2a\u5973\u4eba\u3002\u67d0\u5bb6\u53ef\u662f\u4e0d\u6253\u5973\u4eba\u7684\u3002\u53ef\u522b\u8bf4\u5462\u5973\u4eba\u597d\u751f\u5389\u5bb3\u3002\u4e00\u51fa\u573a\u5c31\u9738\u6c14\u5341\u8db3\u3002\u6211\u5c31\u59d1\u4e14\u548c\u5979\u8f83\u91cf\u8f83\u91cf\u3002\u4ec0\u4e48\uff1f\u8bf4\u6211\u6015\u5973\u4eba\uff1f\u90a3\u6211\u5c31\u8981\u80dc\u7ed9\u4f60\u770b\u770b\u3002",
					"\u4f60\u95ee\u6211\u83b7\u5956\u611f\u60f3\uff1f\u6211\u8fd8\u6ca1\u593a\u51a0\u5462\u3002\u8981\u9ad8\u85aa\u96c7\u4f63\u6211\u505a\u4fdd\u9556\uff1f\u8fd9\u4e2a\u561b\u2026\u2026\u4ffa\u5927\u54e5\u53ef\u80fd\u4e0d\u4f1a\u7b54\u5e94\u5462\u3002\u5475\u5475\uff0c\u597d\u4e86\u5c31\u5dee\u4e00\u6b65\u4e86\u3002\u6211\u5c31\u53ef\u4ee5\u8bc1\u660e\u6211\u6bd4\u54623\u4e2a\u4eba\u5389\u5bb3\u4e86\u3002\u54c8\u54c8\uff01",
					"\u6211\u5c31\u8bf4\u6211\u662f\u6700\u5f3a\u7684\u4e86\u3002\u8fd9\u79cd\u6bd4\u8d5b\u5c0f\u610f\u601d\u3002\u73b0\u5728\u77e5\u9053\u4e86\u5427\u3002\u4ec0\u4e48\uff1f\u59d1\u5a18\uff1f\u6211\u53ea\u662f\u6765\u62ff\u51a0\u519b\u7684\u3002\u6210\u4eb2\u5c31\u7b97\u4e86\u3002\u8fd8\u662f\u8fd9\u4e48\u4e2a\u91ce\u4e2b\u5934\u3002\u6211\u53ef\u5f97\u95ea\u4e86\uff0c\u5bb6\u4e01\u4eec\u8ffd\u6765\u4e86\u2026\u2026",
					"\u5c0f\u5973\u81ea\u5e7c\u4e60\u6b66\u3002\u53ea\u60f3\u4e13\u7814\u6b66\u827a\u3002\u54ce\uff0c\u53ef\u60f3\u7239\u7239\u5c45\u7136\u7528\u8fd9\u62db\u6570\u6765\u903c\u5c0f\u5973\u6210\u4eb2\u3002\u7239\u7239\u7684\u671f\u671b\u5c0f\u5973\u660e\u767d\u3002\u53ef\u662f\u5f3a\u626d\u7684\u74dc\u4e0d\u751c\u3002\u7b97\u4e86\u529d\u4e0d\u4e86\u3002\u5c31\u8ba9\u5c0f\u5973\u6253\u8d25\u6240\u6709\u53c2\u8d5b\u8005\u3002\u8bc1\u660e\u4ed6\u4eec\u4e00\u4e2a\u4e5f\u914d\u4e0d\u4e0a\u6211\u3002",
					"\u4e0b\u573a\u80a5\u5934\u5927\u8033\u7684\u4e00\u770b\u5c31\u662f\u4e00\u4ecb\u7c97\u4eba\u3002\u600e\u4e48\u53c2\u8d5b\u7684\u4e5f\u6ca1\u4e00\u4e2a\u5e05\u54e5\u7684\u3002\u771f\u6ca1\u610f\u601d\uff0c\u770b\u6211\u600e\u4e48\u4e24\u4e09\u4e0b\u7684\u628a\u4ed6\u4eec\u6253\u5230\u56db\u4ef0\u516b\u53c9\u7684\u3002\u5c0f\u5973\u53ef\u4e0d\u662f\u597d\u6b3a\u8d1f\u7684\uff01",
					"\u54e6\uff0c2\u4e2a\u7537\u4eba\u7adf\u7136\u4e00\u8d77\u6253\uff1f\u54fc\uff0c\u8fd8\u771f\u662f\u6ca1\u6709\u98ce\u5ea6\u3002\u8ba9\u6211\u6765\u8ba9\u4ed6\u4eec\u77e5\u9053\u4e00\u4e0b\u4ec0\u4e48\u53eb\u5dfe\u5e3c\u4e0d\u8ba9\u987b\u7709\uff0c\u770b\u770b\u5973\u4eba\u5bb6\u7684\u771f\u529f\u592b\u624d\u4e0d\u662f\u82b1\u62f3\u7ee3\u817f\u5462\uff01\uff01\u7239\u7239\u5c31\u7b49\u8fd9\u77a7\u5427\u3002",
					"\u54c8\u54c8\u3002\u6253\u8d25\u6240\u6709\u53c2\u8d5b\u8005\u4e86\u3002\u7239\u7239\u8bf4\u770b\u6211\u662f\u4e2a\u4e60\u6b66\u7684\u82d7\u5b50\u5c31\u8ba9\u6211\u628a\u5a5a\u4e8b\u5ef6\u540e\u3002\u6e38\u620f\u4e2d\u7684\u6b66\u827a\u9ad8\u4f4e\u662f\u4e0d\u5206\u6027\u522b\u7684\uff0c\u53ea\u6709\u64cd\u4f5c\u7684\u73a9\u5bb6\u624d\u6709\u5f3a\u5f31\u4e4b\u522b\uff1b\u901a\u8fc7\u6e38\u620f\u6211\u4eec\u53ef\u4ee5\u53d1\u73b0\u548c\u8ba4\u8bc6\u4e00\u4e2a\u771f\u6b63\u7684\u81ea\u5df1\uff0c\u56e0\u4e3a\u6211\u4eec\u771f\u6b63\u7684\u5bf9\u624b\u53ef\u80fd\u5c31\u662f\u81ea\u5df1\u3002" }[textIndex];
			textLines = TextWrapper.wrap(introText, font, canvasWidth - 8,
					" ,.?!\n");
			lineCount = textLines.size();
		}

		graphics.setClip(0, 54, canvasWidth, 191);
		graphics.setFont(font);
		graphics.setColor(16777215);
		if (textLines != null) {
			for (int i = 0; i < lineCount; i++) {
				graphics.drawString((String) textLines.elementAt(i), 4,
						54 + 17 * (i + scroll), Graphics.TOP | Graphics.LEFT);
			}
		}

		// The header clip uses the word image's size; if wordB is missing it falls back to the
		// title backdrop's size.
		if (wordBImage != null) {
			width = wordBImage.getWidth();
			height = wordBImage.getHeight();
		}

		graphics.setClip(100, 16, width, height);
		// Progress 3 shows the wordB image whole instead of a grid cell.
		if (storyProgress == 3) {
			if (wordBImage != null) {
				graphics.drawImage(wordBImage, 100, 16,
						Graphics.TOP | Graphics.LEFT);
			}
		} else if (wordAImage != null) {
			// wordA is a grid with progress along x and character along y. E.g. progress 1 with
			// column 2 shifts the image one cell left and two cells up.
			graphics.drawImage(wordAImage, 100 - storyProgress * width,
					16 - selectedCol * height, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The arrows show when the text is scrolled down from the top or can still scroll further;
		// the lower limit -lineCount + 5 matches the key handler.
		drawScrollIndicator(graphics, (canvasWidth - 10) >> 1,
				canvasHeight - 10 + 1, canvasHeight - 10 + 4 + 1, scroll, 0,
				-textLines.size() + 5);
		drawOkButton(graphics);
		drawBackButton(graphics);
	}

	/**
	 * Builds the help text once, then draws it on black under a title from optionItems[0], with
	 * scroll arrows and a back button.
	 */
	private void drawHelp(Graphics graphics, int scroll) {
		if (introText == null) {
			introText = "\u6e38\u620f\u4ecb\u7ecd\uff1a\n\u73a9\u5bb6\u6311\u9009\u89d2\u8272\u540e\u8fdb\u5165\u6218\u6597\uff0c\u5c06\u522b\u4eba\u649e\u4e0b\u64c2\u53f0\u4e00\u6b21\u5219\u5f97\u4e00\u5206\uff0c\u5148\u5f97\u4e94\u5206\u7684\u89d2\u8272\u83b7\u5f97\u80dc\u5229\u3002\n\u73a9\u5bb6\u6700\u591a\u6709\u4e09\u6b21\u4f7f\u7528\u7edd\u62db\u7684\u673a\u4f1a\uff0c\u53d1\u7edd\u62db\u548c\u6389\u4e0b\u64c2\u53f0\u90fd\u4f1a\u6d88\u8017\u4e00\u6b21\u673a\u4f1a\uff0c\u5c06\u522b\u4eba\u649e\u4e0b\u64c2\u53f0\u5219\u4f1a\u589e\u52a0\u4e00\u6b21\u673a\u4f1a\u3002\n\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n[\u4e0a/2/5]\uff1a\u51b2\u523a/\u8f6c\u5411\n[\u4e0b/8]\uff1a\u4f7f\u7528\u7279\u6280\n[\u5de6/4]\uff1a\u5de6\u8f6c\n[\u53f3/6]\uff1a\u53f3\u8f6c\n[\u5de6\u8f6f\u952e]\uff1a\u8c03\u7528\u83dc\u5355\n[\u53f3\u8f6f\u952e]\uff1a\u8fd4\u56de\u6e38\u620f";
			textLines = TextWrapper.wrap(introText, font, canvasWidth - 8,
					" ,.?!\n");
			lineCount = textLines.size();
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		graphics.drawLine(0, 22, canvasWidth, 22);
		graphics.setFont(font);
		graphics.setColor(16777215);
		graphics.setClip(0, 25, screenWidth, 171);

		for (int i = 0; i < lineCount; i++) {
			graphics.drawString((String) textLines.elementAt(i), 5,
					10 + 17 * (i + scroll + 1) - 3,
					Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(0, 2, screenWidth, 17);
		graphics.drawString(strings.optionItems[0], canvasWidth >> 1, 1,
				Graphics.TOP | Graphics.HCENTER);
		drawScrollIndicator(graphics, (canvasWidth - 10) >> 1,
				canvasHeight - 20 + 1, canvasHeight - 15 + 4 + 1, scroll, 0,
				-textLines.size() + 5);
		drawBackButton(graphics);
	}

	/**
	 * Draws the background and, for each present piece, a status panel 79 pixels apart (x 1, 80
	 * and 159) with bar, face and three life balls starting 48 pixels into the panel.
	 */
	private void drawPieces(Graphics graphics) {
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i] != null) {
				pieces[i].paintBar(graphics, 1 + i * 79, 0);
				pieces[i].paintFace(graphics, 1 + i * 79 + 2, 3);
				int ballX = 1 + i * 79 + 48;
				int ballHeight = ballImage.getHeight();
				// the ball image holds a filled and an empty half side by side
				int ballWidth = ballImage.getWidth() >> 1;
				int ballStep = ballWidth + 1;
				int lives = pieces[i].getLives();
				// A held life shows the right half of the strip (shifted left by a half), a lost
				// one the left half. E.g. a 16-pixel ball strip gives 8-pixel halves and slots at
				// panel x 48, 57 and 66.
				if (lives >= 1) {
					graphics.setClip(ballX, 7, ballWidth, ballHeight);
					graphics.drawImage(ballImage, ballX - ballWidth, 7,
							Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setClip(ballX, 7, ballWidth, ballHeight);
					graphics.drawImage(ballImage, ballX, 7,
							Graphics.TOP | Graphics.LEFT);
				}

				if (lives >= 2) {
					graphics.setClip(ballX + ballStep, 7, ballWidth,
							ballHeight);
					graphics.drawImage(ballImage, ballX + ballStep - ballWidth,
							7, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setClip(ballX + ballStep, 7, ballWidth,
							ballHeight);
					graphics.drawImage(ballImage, ballX + ballStep, 7,
							Graphics.TOP | Graphics.LEFT);
				}

				if (lives >= 3) {
					graphics.setClip(ballX + (ballStep << 1), 7, ballWidth,
							ballHeight);
					graphics.drawImage(ballImage, ballX + (ballStep << 1)
							- ballWidth, 7, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setClip(ballX + (ballStep << 1), 7, ballWidth,
							ballHeight);
					graphics.drawImage(ballImage, ballX + (ballStep << 1), 7,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Bottom-left corner, clipped to the image.
	 */
	private void drawOkButton(Graphics graphics) {
		int width = okImage.getWidth();
		int height = okImage.getHeight();
		graphics.setClip(0, screenHeight - height, width, height);
		graphics.drawImage(okImage, 0, screenHeight,
				Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Bottom-right corner, clipped to the image.
	 */
	private void drawBackButton(Graphics graphics) {
		int width = backImage.getWidth();
		int height = backImage.getHeight();
		graphics.setClip(screenWidth - width, screenHeight - height, width,
				height);
		graphics.drawImage(backImage, screenWidth, screenHeight,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Index 0 to 2 picks one portrait set; any other index draws nothing.
	 */
	private void drawFace(Graphics graphics, int index) {
		if (index == 0) {
			drawPortrait(graphics, face1Image, bar1Image, name1Image,
					role1Image);
			return;
		}
		if (index == 1) {
			drawPortrait(graphics, face2Image, bar2Image, name2Image,
					role2Image);
			return;
		}
		if (index == 2) {
			drawPortrait(graphics, face3Image, bar3Image, name3Image,
					role3Image);
		}
	}

	/**
	 * Draws bar, face and name at fixed x positions, 5 pixels lower on the story screen; the clips
	 * use the first set's image sizes for every set.
	 */
	private void drawPortrait(Graphics graphics, Image face, Image bar,
			Image name, Image role) {
		int barY = 1;
		int faceY = 3;
		int nameY = 5;
		byte state = screenState.getState();
		if (state == 21) {
			barY = 6;
			faceY = 8;
			nameY = 10;
		}

		graphics.setClip(19, barY, bar1Image.getWidth(), bar1Image.getHeight());
		graphics.drawImage(bar, 19, barY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(21, faceY, face1Image.getWidth(),
				face1Image.getHeight());
		graphics.drawImage(face, 21, faceY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(64, nameY, name1Image.getWidth(),
				name1Image.getHeight());
		graphics.drawImage(name, 64, nameY, Graphics.TOP | Graphics.LEFT);
		// Only on the select screen, a backing image and one frame of the role strip appear at the
		// right.
		if (state == 20) {
			graphics.setClip(144, 7, backRoleImage.getWidth(),
					backRoleImage.getHeight());
			graphics.drawImage(backRoleImage, 144, 7,
					Graphics.TOP | Graphics.LEFT);
			// first of seven frames in the role strip
			graphics.setClip(154, 15, role1Image.getWidth() / 7,
					role1Image.getHeight());
			graphics.drawImage(role, 154, 15, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Turns role one step toward target each call and sets state 14 once the angle matches.
	 * setDirection(-1) is chosen when the angle lies in about the 12 steps above the target,
	 * counting with wrap below 0 for targets of 12 or more, and setDirection(1) otherwise. It
	 * returns false only when there is no target (-10) or the role is already in state 14.
	 */
	private static boolean aimAndCharge(Role role, int target) {
		if (target != -10 && role.getState() != 14) {
			byte angle = role.getAngle();
			if (target >= 12) {
				if (angle == target) {
					role.setState(14);
					return true;
				}
				// Target 15 with angle 20 turns -1 because 20 >= 15; angle 2 also turns -1 because
				// 2 < 15 - 12.
				if (angle >= target || angle < target - 12) {
					role.setDirection(-1);
					return true;
				}
			} else {
				if (angle == target) {
					role.setState(14);
					return true;
				}
				// Target 3 with angle 10 turns -1 because 10 is within 12 above 3; angle 20 falls
				// through to setDirection(1) below.
				if (angle > target && angle <= target + 12) {
					role.setDirection(-1);
					return true;
				}
			}

			role.setDirection(1);
			return true;
		}

		return false;
	}

	/**
	 * Aims a piece by which 31-pixel edge band of the board it is in, with corners getting their
	 * own angles; a piece in no band gets no new aim. E.g. with boardX 13 the left band is x 13 to
	 * 44 and the right band 132 to 163.
	 */
	private void steerPiece(Role role) {
		boolean nearLeft = isBetween(role.screenX, boardX, boardX + 30 + 1);
		boolean nearRight = isBetween(role.screenX, boardX + 150 - 30 - 1,
				boardX + 150);
		boolean nearTop = isBetween(role.screenY, boardY, boardY + 30 + 1);
		boolean nearBottom = isBetween(role.screenY, boardY + 150 - 30 - 1,
				boardY + 150);
		if (nearLeft) {
			if (nearTop) {
				aimAndCharge(role, 20);
				return;
			}
			if (nearBottom) {
				aimAndCharge(role, 3);
				return;
			}
			aimAndCharge(role, 0);
			return;
		}

		if (nearRight) {
			if (nearTop) {
				aimAndCharge(role, 15);
				return;
			}
			if (nearBottom) {
				aimAndCharge(role, 9);
				return;
			}
			aimAndCharge(role, 12);
			return;
		}

		if (nearTop) {
			aimAndCharge(role, 18);
			return;
		}
		if (nearBottom) {
			aimAndCharge(role, 6);
		}
	}

	/**
	 * Sets the angle the chaser is to turn toward, for aimAndCharge to act on in later
	 * frames. It acts only while the chaser has no stored angle (-10), the chaser is in state 0
	 * and the target is not in state 1. Returns true only when an angle was stored.
	 */
	private boolean chaseTarget(Role chaser, Role target) {
		if (chaser.getTargetAngle() == -10 && target.getState() != 1) {
			if (chaser.getState() != 0) {
				return false;
			}

			// The integer ratios classify where the target lies: with positive coordinates, 0
			// means its coordinate is below the chaser's and 1 or more means at or above it. The
			// divisions need non-zero chaser coordinates.
			int ratioX = target.screenX / chaser.screenX;
			int ratioY = target.screenY / chaser.screenY;
			int angle = 0;
			int dx = target.screenX - chaser.screenX;
			int dy = target.screenY - chaser.screenY;
			if (ratioX == 0 && ratioY == 0) {
				// Within 8 pixels on an axis the aim snaps to a straight angle, otherwise a
				// diagonal is used. E.g. chaser (100,100) and target (60,105) give ratios 0 and 1,
				// dx -40 and dy 5, so the angle is 12.
				if (isNear(dx, 0, 8)) {
					angle = 6;
				} else if (isNear(dy, 0, 8)) {
					angle = 12;
				} else {
					angle = 9;
				}
			} else if (ratioX >= 1 && ratioY == 0) {
				if (isNear(dx, 0, 8)) {
					angle = 6;
				} else if (isNear(dy, 0, 8)) {
					angle = 0;
				} else {
					angle = 3;
				}
			} else if (ratioX == 0 && ratioY >= 1) {
				if (isNear(dx, 0, 8)) {
					angle = 18;
				} else if (isNear(dy, 0, 8)) {
					angle = 12;
				} else {
					angle = 15;
				}
			} else if (ratioX >= 1 && ratioY >= 1) {
				if (isNear(dx, 0, 8)) {
					angle = 18;
				} else if (isNear(dy, 0, 8)) {
					angle = 0;
				} else {
					angle = 21;
				}
			}

			// Any other ratio combination, such as a negative ratio, leaves the angle at 0.
			chaser.setTargetAngle(angle);
			return true;
		}

		return false;
	}

	/**
	 * True when value lies within range of center.
	 */
	private static boolean isNear(int value, int center, int range) {
		return value >= center - range && value <= center + range;
	}

	/**
	 * Resets the shared text fields and the scroll, so the next text screen builds its own text
	 * from the top.
	 */
	private void clearText() {
		introText = null;
		textLines = null;
		lineCount = 0;
		scrollOffset = 0;
		System.gc();
	}

	private static boolean isBetween(int value, int min, int max) {
		return value >= min && value <= max;
	}

	/**
	 * True when Role.overlaps rejects the piece's position against a 90 by 90 area given at the
	 * board's middle point (75 is half of 150).
	 */
	private static boolean isOffBoard(Role role) {
		return !Role.overlaps(role.screenX, role.screenY, boardX + 75,
				boardY + 75, 90, 90);
	}

	public static int getBoardX() {
		return boardX;
	}

	public static int getBoardY() {
		return boardY;
	}

	public static int getFrameCount() {
		return frameCount;
	}

	/**
	 * The only way playerWon becomes true as far as this class shows; the result screen reads it.
	 */
	public static void setPlayerWon(boolean won) {
		playerWon = won;
	}

	/**
	 * When any piece has won (state 100) it zeroes every speed, lets only the winners keep moving
	 * and returns true. It runs from the battle loop, the key handler and drawBattle, and each
	 * call re-applies the freeze.
	 */
	private static boolean freezeIfAnyWon(Role first, Role second,
			Role third) {
		boolean firstWon = false;
		boolean secondWon = false;
		boolean thirdWon = false;
		if (first.getState() == 100) {
			firstWon = true;
		}

		if (second.getState() == 100) {
			secondWon = true;
		}

		if (third != null && third.getState() == 100) {
			thirdWon = true;
		}

		boolean anyWon = firstWon || secondWon || thirdWon;
		if (anyWon) {
			first.setSpeed(0);
			second.setSpeed(0);
			third.setSpeed(0);
			third.moving = false;
			second.moving = false;
			first.moving = false;
			// Winners keep moving; meanwhile drawBattle updates only pieces in states 100 and 1.
			if (firstWon) {
				first.moving = true;
			}

			if (secondWon) {
				second.moving = true;
			}

			if (thirdWon) {
				third.moving = true;
			}
		}

		return anyWon;
	}

	/**
	 * Draws the up or down arrow centred on x; the up arrow is centred on y and the down arrow
	 * starts at y. When animate is set, ticks 0 to 3 of every 6 push the arrow 2 pixels outward.
	 */
	private void drawCursorUD(Graphics graphics, int x, int y, boolean up,
			boolean animate) {
		int width = cursorUDImage.getWidth();
		// the image holds the up arrow above the down arrow
		int height = cursorUDImage.getHeight() >> 1;
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		if (frameCount % 6 <= 3 && animate) {
			if (up) {
				y -= 2;
			} else {
				y += 2;
			}
		}

		if (up) {
			graphics.setClip(x - halfWidth, y - halfHeight, width, height);
			graphics.drawImage(cursorUDImage, x - halfWidth, y - halfHeight,
					Graphics.TOP | Graphics.LEFT);
			return;
		}

		graphics.setClip(x - halfWidth, y, width, height);
		// Drawing the strip one half higher shows its lower half in the clip.
		graphics.drawImage(cursorUDImage, x - halfWidth, y - height,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Works like drawCursorUD for left and right arrows, but always animated and moving 3 pixels
	 * outward; the right arrow starts at x and shows the strip's right half.
	 */
	private void drawCursorLR(Graphics graphics, int x, int y, boolean left) {
		// the image holds the left arrow beside the right arrow
		int width = cursorLRImage.getWidth() >> 1;
		int height = cursorLRImage.getHeight();
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		if (frameCount % 6 <= 3) {
			if (left) {
				x -= 3;
			} else {
				x += 3;
			}
		}

		if (left) {
			graphics.setClip(x - halfWidth, y - halfHeight, width, height);
			graphics.drawImage(cursorLRImage, x - halfWidth, y - halfHeight,
					Graphics.TOP | Graphics.LEFT);
			return;
		}

		graphics.setClip(x, y - halfHeight, width, height);
		graphics.drawImage(cursorLRImage, x - width, y - halfHeight,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Up arrow when scrolled below the top (offset < 0), down arrow while offset is at least max.
	 * With 12 lines max is -7, so at offset -8 only the up arrow shows.
	 */
	private void drawScrollIndicator(Graphics graphics, int x, int upY,
			int downY, int offset, int min, int max) {
		if (offset < 0) {
			drawCursorUD(graphics, x, upY, true, false);
		}

		if (offset >= max) {
			drawCursorUD(graphics, x, downY, false, false);
		}
	}

	/**
	 * Works on the slot given by getRoleId - 1. When that piece is idle (state 0) with lives left,
	 * it spends one life, sets the piece to its level + 20 and both other slots to that level +
	 * 30. Slots wrap, so index 0 affects 2 and 1. Returns whether the move started.
	 */
	private static boolean trySpecialMove(Role role) {
		int index = role.getRoleId() - 1;
		if (pieces[index].lives > 0 && pieces[index].getState() == 0) {
			pieces[index].lives--;
			pieces[index].setState(pieces[index].getLevel() + 20);
			int left = index - 1;
			if (left < 0) {
				left += 3;
			}

			pieces[left].setState(pieces[index].getLevel() + 30);
			int right = index + 1;
			if (right > 2) {
				right -= 3;
			}

			pieces[right].setState(pieces[index].getLevel() + 30);
			return true;
		}

		return false;
	}

	/**
	 * Difficulty 2 only: an idle piece tries its special move on frames where frameCount % range
	 * is 1 and a 0 to 3 roll is 0, about one such frame in four. A level 2 piece also has to be
	 * inside the area isOffBoard tests. Returns true when the frame and roll match, even if the
	 * move itself is refused.
	 */
	private boolean tryRandomAttack(Role role) {
		if (selectedRow != 2) {
			return false;
		}

		Random random = new Random();
		int roll = (random.nextInt() >>> 1) % 4;
		if (role.getState() != 0) {
			return false;
		}

		if (frameCount % role.range == 1 && roll == 0) {
			if (role.getLevel() == 2) {
				if (!isOffBoard(role)) {
					trySpecialMove(role);
				}
			} else {
				trySpecialMove(role);
			}

			return true;
		}

		return false;
	}
}
