/*
 * Models one ball whose position, velocity and speed are held in 8.8 fixed point. The constructors
 * pick a starting speed from the canvas's game state. move() chooses the sprite animation,
 * advances the ball one frame and bounces it off the left, right and top walls; bounceOff()
 * reflects it from board cells. Each path that changes speed ends in normalizeSpeed(), which
 * rescales velX/velY to a length of speed, so speed sets the magnitude and the components mainly
 * carry direction. kick() and the edge getters serve paddle contact, and several statics on
 * BlockBreakerCanvas and Paddle are read and written as shared state.
 */
import javax.microedition.lcdui.Graphics;

// Positions and velocities are 8.8 fixed point (value << 8).
final class Ball
{
	int posX;
	int posY;
	int velX;
	int velY;
	/**
	 * Kind of ball: 1536 is the default, 2304 and 2305 travel 256 faster in normalizeSpeed, and
	 * bounceOff leaves 2305 undeflected.
	 */
	int type;
	/**
	 * Set to type / 2 only in the first constructor, so the default ball has radius 768 (3 px).
	 */
	int radius;
	/**
	 * Target length of the velocity vector; normalizeSpeed floors it at 768 and move caps it at
	 * 1536 (6 px per frame).
	 */
	int speed;
	Animator ballAnim;
	boolean belowPaddle = false;
	boolean extra;
	int framesSinceHit;
	/**
	 * Set to 6 by every bounce; while it is nonzero, move leaves a free normal ball's current
	 * animation in place.
	 */
	int animState = 0;
	boolean stuck;
	int startX, startY;

	Ball(int px, int py, int vx, int vy)
	{
		this.posX = px;
		this.startX = px;
		this.posY = py;
		this.startY = py;
		this.velX = vx;
		this.velY = vy;
		this.type = 1536;
		this.radius = this.type / 2;
		// Boss fights and demo use a fixed 1280; the first ball of a level gets 1024 plus 5 per
		// level (1044 at level 4) and clears levelStarted, so later balls take ballSpeed().
		if (BlockBreakerCanvas.bossStarted || Demo.active) 
		{ 
			this.speed = 1280; 
		}
		else
		{
			if (BlockBreakerCanvas.levelStarted)
			{
				this.speed = 1024 + 5 * BlockBreakerCanvas.level;
				BlockBreakerCanvas.levelStarted = false;
			}
			else 
			{ 
				this.speed = BlockBreakerCanvas.ballSpeed(); 
			}
		}
		this.stuck = false;
		// A zero vector stays zero; normalizeSpeed would otherwise set velY to 1024 and start the
		// ball moving.
		if (this.velX != 0 || this.velY != 0) 
		{ 
			this.normalizeSpeed(); 
		}
		this.ballAnim = new Animator(BlockBreakerCanvas.bonusSpriteAlt);
	}

	/**
	 * Copies motion and size but not stuck, animState or the other flags, and takes the copied
	 * position as its own start; a fresh Animator keeps both balls' animations independent.
	 */
	Ball(Ball other)
	{
		this.posX = other.posX;
		this.posY = other.posY;
		this.startX = this.posX;
		this.startY = this.posY;
		this.velX = other.velX;
		this.velY = other.velY;
		this.type = other.type;
		this.radius = other.radius;
		this.speed = other.speed;
		this.ballAnim = new Animator(BlockBreakerCanvas.bonusSpriteAlt);
	}

	/**
	 * positive requires the ball not to be moving up, and !positive requires it not to be moving
	 * down; otherwise nothing changes and false is returned. On success power sets velX (times
	 * 5/4), velY flips, and speed grows by 3 + level/4 (for example +5 at level 8) before
	 * renormalising.
	 */
	final boolean kick(int power, boolean positive)
	{
		if (this.velY < 0 && positive) 
		{ 
			return false; 
		}
		if (this.velY > 0 && !positive) 
		{ 
			return false; 
		}
		this.velX = power * 5 / 4;
		this.velY = -this.velY;
		if (BlockBreakerCanvas.bounceFlag == 0) 
		{ 
			BlockBreakerCanvas.bounceFlag = 1; 
		}
		this.speed += 3 + BlockBreakerCanvas.level / 4;
		this.normalizeSpeed();
		return true;
	}

	/**
	 * side selects a case from 1 to 15 and the quadrant picks the component to flip; combinations
	 * not listed flip nothing but still raise speed by 4 + level/4 and renormalise.
	 */
	final void bounceOff(int side, int rangeX, int rangeY)
	{
		if (this.type == 2305) 
		{ 
			return; 
		}
		byte quadrant = this.getQuadrant();
		// Moves into grid coordinates (origin 9 px, 13 px) so the modulo tests line up with cells.
		// The end of this method undoes it.
		this.posX -= 9 << 8;
		this.posY -= 13 << 8;
		this.framesSinceHit = 0;
		this.animState = 6;
		if (BlockBreakerCanvas.bounceFlag == 0) 
		{ 
			BlockBreakerCanvas.bounceFlag = 1; 
		}
		this.speed += 4 + BlockBreakerCanvas.level / 4;
		switch (side)
		{
			case 1:
				switch (quadrant)
				{
					// Corner case: the axis whose ball edge lies deeper into its cell flips. For
					// example, a left edge 7 px into the column against a top edge 2 px into the
					// row gives 7 >= 2, so velX flips.
					case 1: if (this.getLeft() % rangeX >= this.getTop() % rangeY) 
					{ 
						this.velX = -this.velX; 
					} 
					else 
					{ 
						this.velY = -this.velY; 
					} 
					break;
					case 2: this.velY = -this.velY; break;
					case 4: this.velX = -this.velX; break;
				}

				break;
			case 2:
				switch (quadrant)
				{
					case 1: this.velY = -this.velY; break;
					case 2: if (this.getRight() % rangeX >= this.getTop() % rangeY) 
					{ 
						this.velX = -this.velX; 
					} 
					else 
					{ 
						this.velY = -this.velY; 
					} 
					break;
					case 8: this.velX = -this.velX; break;
				}

				break;
			case 3:
				switch (quadrant)
				{
					case 1:
					case 2:
						this.velY = -this.velY; break;

					case 4:
					case 8: this.velX = -this.velX; break;

				}

				break;
			case 4:
				switch (quadrant)
				{
					case 1: this.velX = -this.velX; break;
					case 4: if (this.getLeft() % rangeX >= this.getBottom() % rangeY) 
					{ 
						this.velX = -this.velX; 
					} 
					else 
					{ 
						this.velY = -this.velY; 
					} 
					break;
					case 8: this.velY = -this.velY; break;
				}

				break;
			case 5:
				switch (quadrant)
				{
					case 1:
					case 4:
						this.velX = -this.velX; break;

					case 2:
					case 8: this.velY = -this.velY; break;
				}

				break;
			// These sides reverse both components, sending the ball straight back.
			case 6:
			case 7:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
				this.velX = -this.velX;
				this.velY = -this.velY;
				break;
			case 8:
				switch (quadrant)
				{
					case 2:
						this.velX = -this.velX;
						break;
					case 4:
						this.velY = -this.velY;
						break;
					case 8:
						if (this.getRight() % rangeX >= this.getBottom() % rangeY) 
						{ 
							this.velX = -this.velX; 
						} 
						else 
						{ 
							this.velY = -this.velY; 
						} 
						break;
				}

				break;
			case 10:
				switch (quadrant)
				{
					case 1:
					case 4:
						this.velY = -this.velY; 
						break;
					case 2: 
					case 8: 
						this.velX = -this.velX; 
						break;
				}

				break;
			case 12:
				switch (quadrant)
				{
					case 1:
					case 2:
						this.velX = -this.velX; 
						break;
					case 4:
					case 8:
						this.velY = -this.velY; 
						break;
				}

				break;                
		}

		this.normalizeSpeed();
		this.posX += 9 << 8;
		this.posY += 13 << 8;
	}

	/**
	 * Floors speed at 768 and makes velY nonzero so the slope test cannot divide by zero. It then
	 * limits |velX| to 1.5 × |velY| and scales the vector to length speed. For example, velX 2000
	 * and velY -1000 give a slope of 512, which is above 384, so velX becomes 1500 before
	 * rescaling.
	 */
	final void normalizeSpeed()
	{
		if (this.speed < 768) 
		{ 
			this.speed = 3 * 256;
		}
		if (this.velY == 0) { this.velY = 4 * 256; }
		// limit how flat the ball may travel
		if (Math.abs((this.velX << 8) / this.velY) > 384) 
		{ 
			this.velX = BlockBreakerCanvas.sign(this.velX) * (Math.abs(this.velY) * 384 >> 8);
		}
		int length = BlockBreakerCanvas.integerSqrt(this.velX * this.velX + this.velY * this.velY);

		if (this.type != 2304 && this.type != 2305) { this.velX = this.speed * this.velX / length; this.velY = this.speed * this.velY / length; return; }

		this.velX = (this.speed + 256) * this.velX / length;
		this.velY = (this.speed + 256) * this.velY / length;
	}

	/**
	 * Picks the animation and mirrors it onto the paddle's held ball: while the magnet runs or
	 * powerActive is set, firePressed chooses 5 or 1; otherwise type and stuck decide.
	 */
	final void move()
	{
		if (Paddle.magnetTimer <= 0 && !Paddle.powerActive)
		{
			Paddle.powerActive = false;
			if (this.type != 2304 && this.type != 2305)
			{
				if (this.stuck)
				{
					this.ballAnim.setAnimation(7);
					if (BlockBreakerCanvas.paddle.heldBall != null) { BlockBreakerCanvas.paddle.heldBall.ballAnim.setAnimation(7); }
					this.animState = 0;
				}
				else if (this.animState == 0) 
				{ 
					this.ballAnim.setAnimation(0);
					if (BlockBreakerCanvas.paddle.heldBall != null) { BlockBreakerCanvas.paddle.heldBall.ballAnim.setAnimation(0); }
				}

			}
			else
			{
				if (this.type == 2304)
				{
					this.ballAnim.setAnimation(2);
					if (BlockBreakerCanvas.paddle.heldBall != null) { BlockBreakerCanvas.paddle.heldBall.ballAnim.setAnimation(2); }
				}
				else
				{
					this.ballAnim.setAnimation(6);
					if (BlockBreakerCanvas.paddle.heldBall != null) { BlockBreakerCanvas.paddle.heldBall.ballAnim.setAnimation(6); }
				}
				this.animState = 0;
			}
		}
		else
		{
			if (Paddle.firePressed)
			{
				this.ballAnim.setAnimation(5);
				if (BlockBreakerCanvas.paddle.heldBall != null) { BlockBreakerCanvas.paddle.heldBall.ballAnim.setAnimation(5); }
			}
			else
			{
				this.ballAnim.setAnimation(1);
				if (BlockBreakerCanvas.paddle.heldBall != null) { BlockBreakerCanvas.paddle.heldBall.ballAnim.setAnimation(1); }
			}
			this.animState = 0;
		}
		if (!BlockBreakerCanvas.bossStarted)
		{
			// Outside boss fights a ball with no vertical or no horizontal component gets a nudge
			// of 10 on that axis and does not move this frame.
			if (this.velY == 0) { this.velY += 10; return; }
			if (this.velX == 0) { this.velX += 10; return; }
		}
		// Speed is capped at 1536 and pinned there while the magnet runs; the velocity follows
		// only at the next normalizeSpeed.
		if (this.speed > 1536) { this.speed = 6 * 256; }
		else if (Paddle.magnetTimer > 0) { this.speed = 6 * 256; }
		this.posY += BlockBreakerCanvas.sign(this.posY) * this.velY;
		this.posX += BlockBreakerCanvas.sign(this.posX) * this.velX;
		// Left wall at 9 px: clamps and reflects but, unlike the right and top walls, neither
		// raises speed nor renormalises. Each wall hit by a free ball reloads rivalDelay from the
		// rivalLevel table.
		if (this.posX - this.radius <= 9 << 8) { this.animState = 6; this.posX = (9 << 8) + this.radius; this.velX = -this.velX; if (!this.stuck) { BlockBreakerCanvas.rivalDelay = BlockBreakerCanvas.rivalDelays[BlockBreakerCanvas.rivalLevel]; } }
		if (this.posX + this.radius >= (119 << 8))
		{
			this.animState = 6; this.posX = (119 << 8) - this.radius;
			this.velX = -this.velX; this.speed += 3 + BlockBreakerCanvas.level / 4;
			if (BlockBreakerCanvas.bounceFlag == 0) { BlockBreakerCanvas.bounceFlag = 1; }
			if (!this.stuck) { BlockBreakerCanvas.rivalDelay = BlockBreakerCanvas.rivalDelays[BlockBreakerCanvas.rivalLevel]; }
			normalizeSpeed();
		}
		// Top wall at 11 px; the bottom edge is not tested here.
		if (this.posY - this.radius <= 11 << 8)
		{
			this.animState = 6;
			this.posY = (11 << 8) + this.radius; this.velY = -this.velY; this.speed += 3 + BlockBreakerCanvas.level / 4;
			if (BlockBreakerCanvas.bounceFlag == 0) { BlockBreakerCanvas.bounceFlag = 1; }
			if (!this.stuck) { BlockBreakerCanvas.rivalDelay = BlockBreakerCanvas.rivalDelays[BlockBreakerCanvas.rivalLevel]; }
			normalizeSpeed();
		}
	}

	/**
	 * The ball is drawn only while its pixel row is above 128.
	 */
	final void draw(Graphics graphics) { if (this.posY >> 8 < 128) { this.ballAnim.setPosition(this.posX, this.posY); this.ballAnim.draw(0, 0, 0, true); } }
	/**
	 * 1 = right and down, 4 = right and up, 2 = left and down, 8 = left and up; a zero component
	 * counts as left or up.
	 */
	public final byte getQuadrant() { if (this.velX > 0) { if (this.velY > 0) { return 1; } return 4; } if (this.velY > 0) { return 2; } return 8; }
	public final int getLeft() { return this.posX - this.radius; }
	public final int getRight() { return this.posX + this.radius; }
	public final int getTop() { return this.posY - this.radius; }
	public final int getBottom() { return this.posY + this.radius; }

	/**
	 * Box overlap with inclusive bounds, so edges that only meet still count as touching.
	 */
	public final boolean touches(Paddle paddle) { int left = Math.max(this.getLeft(), paddle.getLeftEdge()); int top = Math.max(this.getTop(), paddle.getTop()); int right = Math.min(this.getRight(), paddle.getRightEdge()); int bottom = Math.min(this.getBottom(), paddle.getBottom()); if (left > right) { return false; } if (top > bottom) { return false; } return true; }
}
