/*
 * Models one spinning piece on a 150x150 board. Each update advances its timed state, rotates it,
 * moves it along its stored heading and marks which of four board quarters it sits in. collide
 * resolves contact between two pieces by trading speeds and headings. A piece that leaves the
 * board loses a life and credits the last piece that hit it, and that piece wins after five such
 * scores. paint draws the sprite, its heading point, markers and state effects; collide reads the
 * point position from the latest paint, and all pieces share the zones grid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Role
{
	private Image roleImage = null;   //需要引用的各种图片
	private Image faceImage = null;
	private Image pointImage = null;
	private Image barImage = null;
	public static Image scoreImage = null;
	public static Image markImage = null;
	public static Image boomImage = null;
	public static Image effectImage = null;
	public static Image lostImage = null;
	
	/**
	 * Indexed [x][y] by quarter; markZone clears a piece's old quarter and sets its new one on
	 * each update, and occupyZone picks spawn quarters from it.
	 */
	private static byte[][] zones = new byte[2][2]; //用于标记占位的区域

	private int roleId;
	private int frame; //当前状态已持续的帧数
	
	int lives; //生命数
	private int hitCount; //击中次数
	private int lastHitterId; //最后碰撞的角色编号
	
	private byte level; //玩家级别
	private byte state; //状态
	private byte prevState; //前一个状态
	
	private int spriteHeight; //图片尺寸
	private int frameWidth;
	int screenX; //显示坐标
	int screenY;
	private int offsetX; //碰撞位移
	private int offsetY;
	private int pointX; //红点坐标
	private int pointY;
	
	/**
	 * Indexed modulo 24 by angle. Products with it are shifted right by 8, and an index offset by
	 * 6 reads a quarter of the table further on, giving the second axis.
	 */
	private static int[] sineTable = { 0, 66, 128, 181, 221, 247, 256, 247, 221, 181, 128, 66, 0, -66, -128, -181, -221, -247, -256, -247, -221, -181, -128, -66 };
	
	private int speed; //速度
	private int dx; //显示位移量
	private int dy;
	private byte angle; //方向角
	private byte prevAngle; //前一个方向角
	private byte direction; //方向
	
	/**
	 * While true, update steps angle by direction every frameDelay/50 frames.
	 */
	boolean moving; //是否自转
	private boolean winShown; //胜利动画结束标识
	private boolean showScore; //显示得分
	boolean showMark; //显示mark
	
	private boolean visible; //可见性标识 出界时隐藏
	
	/**
	 * Milliseconds per rotation step at 50 ms per frame: 150 steps every 3 frames, 200 every 4,
	 * and 50 every frame with two extra steps.
	 */
	private int frameDelay; //每帧延时
	
	int range;
	
	private int targetAngle; //要转向的方向角 -10为无
	
	private byte maxHits = 5; //获胜所需得分
	
	/**
	 * @param roleIndex 角色编号 0为玩家 其他为电脑
	 * @param playerIndex 玩家级别编号 加1后为级别 最大为4
	 */
	public Role(String playerName, int playerIndex, int roleIndex)
	{
		// Ids start at 1 so that a lastHitterId of 0 can mean no hitter.
		this.roleId = roleIndex + 1;
		this.level = (byte) (playerIndex + 1);
		
		// Levels above 4 share level 4's images, range and frameDelay.
		if (level >= 4)
		{
			level = 4;
		}
		
		lives = 3;
		hitCount = 0;
		winShown = false;
		
		if (level <= 3)
		{
			range = 25;
		} else
		{
			range = 40;
		}
		
		

		// The static images load once and are shared by all roles; the per-level images are named
		// by level, e.g. level 2 loads /role2.png. A failed load only prints the stack trace.
		try
		{
			if (boomImage == null)
			{
				boomImage = Image.createImage("/boom.png");
			}

			if (effectImage == null)
			{
				effectImage = Image.createImage("/effect.png");
			}

			if (lostImage == null)
			{
				lostImage = Image.createImage("/lost.png");
			}

			if (roleImage == null)
			{
				roleImage = Image.createImage("/role" + this.level + ".png");
			}

			if (faceImage == null)
			{
				faceImage = Image.createImage("/face" + this.level + ".png");
			}

			if (pointImage == null)
			{
				pointImage = Image.createImage("/point" + this.level + ".png");
			}

			if (barImage == null)
			{
				barImage = Image.createImage("/bar" + this.level + ".png");
			}

			if (markImage == null)
			{
				markImage = Image.createImage("/mark.png");
			}

			if (scoreImage == null)
			{
				scoreImage = Image.createImage("/score.png");
			} 
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// resetRole reads the size of roleImage, so it must run after loading.
		resetRole();
	}

	private void resetRole()
	{
		spriteHeight = roleImage.getHeight();
		// The role sheet holds 7 frames side by side.
		frameWidth = roleImage.getWidth() / 7;

		setState(0);
		angle = 0;
		lastHitterId = 0;
		
		showScore = false;
		visible = true;
		speed = 6;
		
		if (level <= 3)
		{
			frameDelay = 150;
		} else 
		{
			frameDelay = 200;
			System.out.println("AAAAAAAAAAAA");
		}
		
		direction = 1;
		targetAngle = -10;
	}

	private void setPosition(int xPos, int yPos)
	{
		screenX = GameCanvas.boardX + xPos;
		screenY = GameCanvas.boardY + yPos;
	}

	/**
	 * Places the role at the centre of the first free quarter, tried in the order [0][0], [1][1],
	 * [1][0], [0][1], at offsets 37 or 112 from the board origin. E.g. zone 1 with an empty grid
	 * blocks the diagonal first and lands at (112, 37); zone 5, used on respawn, skips that
	 * blocking. If all four are taken the position is left as it was. Only roleId 1 gets the
	 * player mark.
	 */
	protected final void occupyZone(int zone)
	{
		// 区域编号不大于2时先占住对角两格 使角色落在其余位置
		if (zone != 5 && zone <= 2)
		{
			zones[0][0] = 1;
			zones[1][1] = 1;
		}
		
		if (zones[0][0] == 0)
		{
			setPosition(37, 37);
			zones[0][0] = 1;
		} else if (zones[1][1] == 0)
		{
			setPosition(112, 112);
			zones[1][1] = 1;
		} else if (zones[1][0] == 0)
		{
			setPosition(112, 37);
			zones[1][0] = 1;
		} else if (zones[0][1] == 0)
		{
			setPosition(37, 112);
			zones[0][1] = 1;
		}
		
		// 重新清空对角两格
		if (zone <= 2)
		{
			zones[0][0] = 0;
			zones[1][1] = 0;
		}
		
		if (roleId == 1)
		{
			showMark = true;
		}
	}

	public final byte getAngle()
	{
		return this.angle;
	}

	public final void setDirection(int directionParam)
	{
		this.direction = (byte) directionParam;	
	}

	public final void setTargetAngle(int targetAngleParam)
	{
		this.targetAngle = targetAngleParam;
	}

	public final int getTargetAngle()
	{
		return this.targetAngle;
	}

	/**
	 * Only the values 1 and -1 are flipped; any other direction stays as it is.
	 */
	protected final void reverseDirection()
	{
		if (this.direction == 1)
		{
			this.direction = -1;
		} else if (this.direction == -1)
		{
			this.direction = 1;
		}
	}

	public final int getLives()
	{
		return this.lives;
	}

	public final byte getLevel()
	{
		return this.level;
	}

	public final boolean isWinShown()
	{
		return this.winShown;
	}

	public final int getRoleId()
	{
		return this.roleId;
	}

	/**
	 * Entering state 1 costs a life, never going below zero, and drops the target angle and last
	 * hitter. Every call records the old state in prevState and restarts frame, which the timed
	 * states in update count against.
	 */
	public final void setState(int stateParam)
	{
		if (stateParam == 1)
		{
			if(lives > 0)
			{
				lives--;
			}
			
			targetAngle = -10;
			lastHitterId = 0;
		}
		
		prevState = state;

		this.state = (byte) stateParam;

		if (stateParam == 12 || stateParam == 13)
		{
			showScore = false;
		}

		frame = 0;
	}

	public final byte getState()
	{
		return this.state;
	}

	public final int getSpeed()
	{
		return this.speed;
	}

	public final void setSpeed(int speedParam)
	{
		this.speed = speedParam;
	}

	public final void paint(Graphics graphics)
	{
		// 绘制碰撞点
		if (state == 12)
		{
			// The boom is centred on the other role, because collide stores offset as that role's
			// position minus this one's. Frames 0 to 3 show the left half of the two-cell sheet,
			// frame 4 the right half, and later frames draw nothing.
			int baseX = screenX;
			int baseY = screenY;
			int imageWidth = boomImage.getWidth() / 2;
			int imageHeight = boomImage.getHeight();
			int frameIndex = this.frame;
			graphics.setClip(baseX + offsetX - imageWidth / 2, baseY + offsetY - imageHeight / 2, imageWidth, imageHeight);
			
			if (frameIndex <= 3)
			{
				graphics.drawImage(boomImage, baseX + offsetX + imageWidth / 2, baseY + offsetY, Graphics.VCENTER | Graphics.HCENTER);
				
			} else if (frameIndex <= 4)
			{
				graphics.drawImage(boomImage, baseX + offsetX - imageWidth / 2, baseY + offsetY, Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		// 在方向角的反方向绘制特效
		if (state == 14 || state == 11)
		{
			int effectAngle = angle + 6;
			int offsetX = -(frameWidth * sineTable[effectAngle % 24] >> 8);
			int offsetY = -(spriteHeight * sineTable[(effectAngle + 6) % 24] >> 8);
			paintEffect(graphics, screenX + offsetX, screenY + offsetY, true);
		}

		// 绘制三个特效
		if (state == 21)
		{
			int halfW = frameWidth >> 1;
			int halfH = spriteHeight >> 1;
			paintEffect(graphics, screenX, screenY - halfH, false);
			paintEffect(graphics, screenX - halfW, screenY + halfH, false);
			paintEffect(graphics, screenX + halfW, screenY + halfH, false);
		}// 绘制四个特效
		else if (state == 23)
		{
			int halfW = frameWidth >> 1;
			int halfH = spriteHeight >> 1;
			paintEffect(graphics, screenX, screenY - halfH, true);
			paintEffect(graphics, screenX, screenY + halfH, true);
			paintEffect(graphics, screenX - halfW, screenY, true);
			paintEffect(graphics, screenX + halfW, screenY, true);
		}

		if (visible)
		{
			// 计算红点位置
			int rotateAngle = angle + 6;
			pointX = screenX + (frameWidth * sineTable[rotateAngle % 24] >> 8);
			pointY = screenY + (spriteHeight * sineTable[(rotateAngle + 6) % 24] >> 8);
			
			// 绘制红点
			if (state != 1)
			{
				int imageWidth = pointImage.getWidth();
				int imageHeight = pointImage.getHeight();
				int drawX = pointX - (imageWidth >> 1);
				int drawY = pointY - (imageHeight >> 1);
				graphics.setClip(drawX, drawY, imageWidth, imageHeight);
				graphics.drawImage(pointImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}

			// 绘制角色精灵
			int baseX = screenX;
			int baseY = screenY;
			int imageWidth = frameWidth;
			int imageHeight = spriteHeight;
			int spriteFrameIndex = angle;
			graphics.setClip(baseX - imageWidth / 2, baseY - imageHeight / 2, imageWidth, imageHeight);
			
			// Each quarter turn reuses the 7 frames: angles 0..6 are drawn as is, later quarters
			// through the drawRegion rotations by 270, 180 and 90 degrees. For angle 3 the
			// sheet shifts by 0 and the middle frame sits under the clip.
			if (spriteFrameIndex <= 6)
			{
				graphics.drawImage(roleImage, baseX - (spriteFrameIndex - 3) * imageWidth, baseY, Graphics.VCENTER | Graphics.HCENTER);
			} else if (spriteFrameIndex > 6 && spriteFrameIndex <= 12)
			{
				graphics.drawRegion(roleImage, (spriteFrameIndex - 6) * imageWidth, 0, imageWidth, imageHeight, Sprite.TRANS_ROT270, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
			} else if (spriteFrameIndex > 12 && spriteFrameIndex <= 18)
			{
				graphics.drawRegion(roleImage, (spriteFrameIndex - 12) * imageWidth, 0, imageWidth, imageHeight, Sprite.TRANS_ROT180, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
			} else if (spriteFrameIndex > 18 && spriteFrameIndex < 25)
			{
				graphics.drawRegion(roleImage, (spriteFrameIndex - 18) * imageWidth, 0, imageWidth, imageHeight, Sprite.TRANS_ROT90, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
			}

			// 绘制出界效果
			if (state == 1)
			{
				paintLostEffect(graphics);
			}
		}

		// 绘制玩家标记
		if (showMark)
		{
			// The mark sheet has two halves: the left clip shows the left half, and the right draw
			// shifts the sheet by one half so the right half shows.
			int imageWidth = markImage.getWidth() >> 1;
			int imageHeight = markImage.getHeight();
			int leftX = screenX - frameWidth / 2 - imageWidth;
			int rightX = screenX + frameWidth / 2;
			
			// On frames where frame % 4 is 0 or 1 both marks move 3 px outward, which makes them
			// jiggle.
			if (frame % 4 <= 1)
			{
				leftX -= 3;
				rightX += 3;
			}
			
			graphics.setClip(leftX, screenY - imageHeight / 2, imageWidth, imageHeight);
			graphics.drawImage(markImage, leftX, screenY - imageHeight / 2, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(rightX, screenY - imageHeight / 2, imageWidth, imageHeight);
			graphics.drawImage(markImage, rightX - imageWidth, screenY - imageHeight / 2, Graphics.TOP | Graphics.LEFT);
		}

		// 状态31时同样绘制lost动画
		if (state == 31)
		{
			paintLostEffect(graphics);
		}

		// 绘制得分
		if (showScore)
		{
			int baseX = screenX;
			int baseY = screenY;
			int indexParam = hitCount;
			int offsetY = spriteHeight >> 1;
			
			// Blinks on two of every four frames; hitCount 1..5 selects one of 5 cells and is at
			// least 1 whenever showScore was set.
			if (frame % 4 <= 1)
			{
				int splitN = 5;
				int frameWidth = scoreImage.getWidth() / splitN;
				int frameHeight = scoreImage.getHeight();
				graphics.setClip(baseX - frameWidth / 2, baseY - offsetY - frameHeight, frameWidth, frameHeight);
				graphics.drawImage(scoreImage, baseX - frameWidth / 2 - (indexParam - 1) * frameWidth, baseY - offsetY - frameHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	protected final void update()
	{
		// 自转
		if (GameCanvas.getFrameCount() % (this.frameDelay / 50) == 0 && moving)
		{
			this.angle += this.direction;
			
			if (frameDelay == 50)
			{
				angle = (byte) (angle + (direction << 1));
			}

			if (this.angle >= 24)
			{
				this.angle = 0;
			} else if (this.angle < 0)
			{
				this.angle = 24 - 1;
			}
		}

		// State values above 31, other than 100, fall back to the previous state.
		if (state > 31 && state != 100) {
			state = prevState;
		}
		
		// The cap also bounds the +3 and +6 boosts that collide applies.
		if (speed > 12) {
			this.speed = 12;
		}
		
		switch (state)
		{
		case 0:
		case 2:
			// The idle states spin in place. After 10 frames the last hitter is forgotten, so a
			// later exit scores for nobody, and in state 0 the player mark hides after 20 frames.
			frame += 1;
			moving = true;
			speed = 0;
			
			if (frame >= 10)
			{
				lastHitterId = 0;
			}
			
			if (state == 0 && frame >= 20)
			{
				showMark = false;
			}
			break;
		case 1: //出界
			// Timers count frames at 50 ms each: the role hides after 16 frames and respawns after
			// 32 through occupyZone(5).
			frame += 1;
			moving = true;
			frameDelay = 50;
			speed = 6;
			
			if (frame * 50 >= 800)
			{
				visible = false;
			}
			
			if (frame * 50 >= 1600)
			{
				this.resetRole();
				this.occupyZone(5);
			}
			break;
		case 11:
			frame += 1;
			speed = 6;
			moving = false;
			break;
		case 12:
			moving = false;
			frame += 1;
			
			// This reads frame*100 >= 300, so the striker recoils for 3 frames against 6 for state
			// 13.
			if (frame * 50 << 1 >= 300)
			{
				setState(0);
			}
			
			break;
			
		case 13:
			moving = false;
			frame += 1;
			
			if (frame * 50 >= 300)
			{
				setState(0);
			}
			
			break;
		case 14:
			frame += 1;
			speed = 6;
			moving = false;
			
			// Lasts 10 frames, then the role goes idle and stops.
			if (frame * 50 >= 500)
			{
				setState(0);
				targetAngle = -10;
				speed = 0;
			}
			
			break;
		case 21:
			frame += 1;
			
			if (frame * 50 >= 300)
			{
				setState(0);
			}
			
			break;
		case 22: //掉头后转入状态14
			// The role turns half a turn and moves at speed 12 for this update only; case 14 drops
			// the speed to 6 on the next one.
			angle = (byte) ((angle + 12) % 24);
			setState(14);
			speed = 12;
			break;
		case 23:
		case 31:
			speed = 0;
			moving = false;
			frame += 1;
			
			// Both states last 30 frames.
			if (frame * 50 >= 1500)
			{
				setState(0);
			}
			
			break;
		case 100:
			moving = true;
			speed = 0;
			frame += 1;
			frameDelay = 50;
			
			// After 48 frames (2.4 s); winShown marks the win animation as finished.
			if (frame * 50 >= 2400)
			{
				winShown = true;
			}
			
			break;
		}

		// 离开棋盘区域时出界 最后碰撞它的角色得分
		// A winner (state 100) keeps its win even when it scored while off the board.
		if (!overlaps(screenX, screenY, GameCanvas.getBoardX() + 75, GameCanvas.getBoardY() + 75, 150, 150) && state != 1 && state != 100)
		{
			if (lastHitterId != 0)
			{
				// The hitter's roleId is one more than its index in pieces.
				int roleIndex = lastHitterId - 1;
				
				GameCanvas.pieces[roleIndex].hitCount += 1;
				
				// A scorer regains one life per score, up to 3.
				if (GameCanvas.pieces[roleIndex].lives < 3)
				{
					GameCanvas.pieces[roleIndex].lives += 1;
				}
				
				GameCanvas.pieces[roleIndex].showScore = true;
				if (GameCanvas.pieces[roleIndex].hitCount >= maxHits)
				{
					GameCanvas.pieces[roleIndex].setState(100);
					
					if (roleIndex == 0)
					{
						GameCanvas.setPlayerWon(true);
					}
				}

				System.out.println("roleIndex: " + roleIndex);
			}
			setState(1);
		}

		// prevAngle is the movement heading; it freezes during recoil (12, 13) and the out state,
		// so spinning does not steer the piece.
		if (state != 12 && state != 13 && state != 1)
		{
			prevAngle = angle;
		}

		if (speed == 0)
		{
			dx = 0;
			dy = 0;
		} else
		{
			// 按方向角计算位移
			dx = speed * sineTable[(prevAngle + 6) % 24] >> 8;
			dy = speed * sineTable[(prevAngle + 6 + 6) % 24] >> 8;
		}
		
		// The old quarter is cleared before the move and the new one marked after it.
		markZone(screenX, screenY, 0);
		screenX += dx;
		screenY += dy;
		markZone(screenX, screenY, 1);
	}

	/**
	 * Resolves contact from this role's side and changes both roles; it returns true only when a
	 * hit was applied and both states changed.
	 */
	public final boolean collide(Role piece)
	{
		// 这些状态下不参与碰撞
		if (state == 1 || state == 0 || state == 2 || piece.state == 1)
		{
			return false;
		}
		
		// 任一方胜利时双方停下
		if (state == 100 || piece.state == 100)
		{
			speed = 0;
			piece.speed = 0;
			return false;
		}

		int xDistance = screenX - piece.screenX;
		int yDistance = screenY - piece.screenY;
		// This is negative when the centres are closer than one sprite height: 20 px apart with
		// height 24 gives 400 - 576 = -176, a hit.
		int squaredGap = xDistance * xDistance + yDistance * yDistance - spriteHeight * spriteHeight;
		
		// 距离大于图片高度时未碰撞
		if (squaredGap > 0)
		{
			return false;
		}
		
		// 先记录碰撞位移
		offsetX = -xDistance;
		offsetY = -yDistance;

		// 对方处于状态23时本方直接反向弹开
		if (piece.state == 23)
		{
			// A role that is already recoiling reverses its frozen heading once more; otherwise it
			// heads opposite its current facing.
			if (state == 12 || state == 13)
			{
				prevAngle = (byte) ((prevAngle + 12) % 24);
			} else
			{
				prevAngle = (byte) ((angle + 12) % 24);
			}
			
			setState(12);
			// The boost is capped at 12 by the next update.
			speed += 6;
			targetAngle = -10;
			lastHitterId = piece.roleId;
			piece.lastHitterId = roleId;
			return true;
		}
		
		// 速度为零时给一个默认速度
		if (speed == 0)
		{
			System.out.println("Speed ....... 00000000000000000000000000000000000000000");
			speed = 6;
		}
		
		// The two speeds are swapped, and the other role gains 3 more if this role's heading point
		// lies inside it.
		int thisSpeed = speed;
		speed = piece.speed;
		
		// 本方红点落在对方身上时对方加速
		if (overlaps(pointX, pointY, piece.screenX, piece.screenY, piece.frameWidth, piece.spriteHeight))
		{
			thisSpeed += 3;
			piece.speed = thisSpeed;
		} else
		{
			piece.speed = thisSpeed;
		}
		
		byte thisCurrentAngle = angle;

		// 设置角度
		// 本方不处于12/13状态
		if (state != 12 && state != 13)
		{
			// When only the other role is recoiling, this role takes its heading and the other
			// reverses; when neither is, each takes the other's facing as its heading.
			if (piece.state == 12 || piece.state == 13)
			{
				prevAngle = piece.prevAngle;
				piece.prevAngle = (byte) ((piece.prevAngle + 12) % 24);
			} else
			{
				// 角度交换
				prevAngle = piece.angle;
				piece.prevAngle = thisCurrentAngle;
			}
		} else if (piece.state != 12 && piece.state != 13)
		{
			// Only this role is recoiling: the other takes this role's heading and this role takes
			// the other's facing.
			piece.prevAngle = prevAngle;
			prevAngle = piece.angle;
		} else
		{
			// 重叠过深时不处理
			if (squaredGap < -100)
			{
				if (piece.speed <= 1)
				{
					piece.speed = 6;
				}
				
				return false;
			}
			
			// 两个方向角之差
			int angleDiff = piece.prevAngle - prevAngle;
			
			if (angleDiff < 0)
			{
				angleDiff = -angleDiff;
			}
			
			// The result lies in 0 to 11: 0 to 2 reverses a heading, 3 to 5 swaps the headings, 6
			// to 8 changes nothing, and 9 to 11 reverses. E.g. headings 2 and 20 give 18 % 12 = 6,
			// so nothing changes.
			angleDiff = angleDiff % 12;
			
			// 对方上次碰撞的正是本方时
			if (piece.lastHitterId == roleId)
			{
				
				// 重叠较深时双方退回一步
				if (squaredGap <= -100)
				{
					screenX -= dx;
					screenY -= dy;
					piece.screenX -= piece.dx;
					piece.screenY -= piece.dy;
				}
				
				// When the other role was last hit by this one, the 0 to 2 case reverses only this
				// role and the 9 to 11 case reverses both; the other branch mirrors this.
				if (angleDiff >= 0 && angleDiff < 3)
				{
					prevAngle = (byte) ((prevAngle + 12) % 24);
				} else if (angleDiff >= 3 && angleDiff < 6)
				{
					byte temp = piece.prevAngle;
					piece.prevAngle = prevAngle;
					prevAngle = temp;
				} else
				{
					if (angleDiff >= 9 && angleDiff <= 12)
					{
						prevAngle = (byte) ((prevAngle + 12) % 24);
						piece.prevAngle = (byte) ((piece.prevAngle + 12) % 24);
					}
				}
			} else
			{
				if (angleDiff >= 0 && angleDiff < 3)
				{
					prevAngle = (byte) ((prevAngle + 12) % 24);
					piece.prevAngle = (byte) ((piece.prevAngle + 12) % 24);
				} else if (angleDiff >= 3 && angleDiff < 6)
				{
					byte temp = piece.prevAngle;
					piece.prevAngle = prevAngle;
					prevAngle = temp;
				} else
				{
					if (angleDiff >= 9 && angleDiff <= 12)
					{
						prevAngle = (byte) ((prevAngle + 12) % 24);
					}
				}
			}
			
		}

		// The striker gets the short recoil (12) and the struck role the longer one (13); each
		// records the other as last hitter, so a later exit scores for it.
		setState(12);
		piece.setState(13);
		targetAngle = -10;
		piece.targetAngle = -10;
		lastHitterId = piece.roleId;
		piece.lastHitterId = roleId;

		return true;
	}

	private void paintLostEffect(Graphics graphics)
	{
		// A four-cell strip, chosen by frame % 9: 0 to 3 shows cell 0, 4 cell 1, 5 to 6 cell 2, 7
		// to 8 cell 3. Centring the strip at baseX + 1.5 cells puts the left edge of cell 0 at the
		// clip's left edge.
		int imageWidth = lostImage.getWidth() / 4;
		int imageHeight = lostImage.getHeight();
		int baseX = screenX;
		int baseY = screenY;
		int offsetX = imageWidth / 2;
		int offsetY = imageHeight / 2;
		graphics.setClip(baseX - offsetX, baseY - offsetY, imageWidth, imageHeight);
		
		if (frame % 9 <= 3)
		{
			graphics.drawImage(lostImage, baseX + imageWidth * 3 / 2, baseY, Graphics.VCENTER | Graphics.HCENTER);
		} else if (frame % 9 <= 4)
		{
			graphics.drawImage(lostImage, baseX + imageWidth / 2, baseY, Graphics.VCENTER | Graphics.HCENTER);
		} else if (frame % 9 <= 6)
		{
			graphics.drawImage(lostImage, baseX - imageWidth / 2, baseY, Graphics.VCENTER | Graphics.HCENTER);
		} else if (frame % 9 <= 8)
		{
			graphics.drawImage(lostImage, baseX - imageWidth * 3 / 2, baseY, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private void paintEffect(Graphics graphics, int x, int y, boolean modulo)
	{
		// A three-cell strip: frames 0 to 3 show cell 0, 4 cell 1, 5 to 6 cell 2. With modulo the
		// 7 frames loop; without it, frames past 6 draw nothing.
		int imageWidth = effectImage.getWidth() / 3;
		int imageHeight = effectImage.getHeight();
		int frameIndex = frame;
		if (modulo)
		{
			frameIndex %= 7;
		}
		graphics.setClip(x - imageWidth / 2, y - imageHeight / 2, imageWidth, imageHeight);
		if (frameIndex <= 3)
		{
			graphics.drawImage(effectImage, x + imageWidth, y, Graphics.VCENTER | Graphics.HCENTER);
		} else if (frameIndex <= 4)
		{
			graphics.drawImage(effectImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
		} else if (frameIndex <= 6)
		{
			graphics.drawImage(effectImage, x - imageWidth, y, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	public final void paintFace(Graphics graphics, int x, int y)
	{
		// Level 4 roles draw no face.
		if (level <= 3)
		{
			graphics.setClip(x, y, faceImage.getWidth(), faceImage.getHeight());
			graphics.drawImage(faceImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void paintBar(Graphics graphics, int x, int y)
	{
		graphics.setClip(x, y, barImage.getWidth(), barImage.getHeight());
		graphics.drawImage(barImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	protected static boolean overlaps(int x, int y, int targetX, int targetY, int width, int height)
	{
		// Tests a box centred on the target with inclusive edges; width 150 accepts x within ±75
		// of targetX, and odd sizes round the half down.
		return x <= targetX + width / 2 && x >= targetX - width / 2 && y <= targetY + height / 2 && y >= targetY - height / 2;
	}

	private void markZone(int x, int y, int markValue)
	{
		// 位于屏幕中心150x150区域内时标记所在的格子
		if (overlaps(x, y, GameCanvas.screenWidth >> 1,  GameCanvas.screenHeight >> 1, 150, 150))
		{
			// Offsets 0 to 75 map to 0 and 76 to 150 map to 1 (76 * 2 / 151 = 1); the clamps catch
			// larger offsets.
			int xValue = 2 * (x - GameCanvas.boardX) / 151;
			int yValue = 2 * (y - GameCanvas.boardY) / 151;
			
			if (xValue >= 2)
			{
				xValue = 1;
			}
			
			if (yValue >= 2)
			{
				yValue = 1;
			}
			
			zones[xValue][yValue] = (byte) markValue;
		}
	}

	public static void resetZones()
	{
		zones[0][0] = zones[0][1] = zones[1][0] = zones[1][1] = 0;
	}
}
