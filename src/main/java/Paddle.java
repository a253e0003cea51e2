/*
 * Runs the player's paddle. move() and stopMoving() set a horizontal speed from key presses;
 * update() applies it each frame, carries a held ball and expires timed power-up state; draw()
 * renders the body, power-up parts and beams. Power-ups are bits in flags set through setFlag. Bit
 * 8 lets fire() place beams in static slot arrays that updateEffects() advances and tests against
 * board cells. Bit 0x10 lets fire() start the ten-update magnet that turns every ball toward the
 * paddle. rowY is assigned in draw, so the recoil after each shot also moves the collision box.
 */
import javax.microedition.lcdui.Graphics;

// Positions and speeds are 8.8 fixed point (value << 8).
final class Paddle
{
	/**
	 * Paddle centre x in 8.8 fixed point. The paddle spans x ± paddleWidth/2.
	 */
	int x;
	/**
	 * Vertical position in 8.8; draw resets it to 120 px, or to 15 px when drawn with right set,
	 * offset by the recoil shift.
	 */
	int rowY;
	int speed;
	int paddleWidth;
	/**
	 * Power-up bits: 2 draws the catch parts and blocks the magnet while a ball is held, 8 enables
	 * beams, 0x10 enables the magnet, and 0x4000 makes draw blink.
	 */
	int flags;
	/**
	 * Bits copied back into flags when the state timer expires.
	 */
	int nextState;
	int timer;
	static Sprite bodySprite;
	static Sprite catchSprite;
	static Sprite laserSprite;
	static Sprite arrowSprite;
	Animator arrowAnim;
	Animator catchAnim;
	boolean catchStarted;
	boolean laserStarted;
	Animator laserAnim;
	int frameCounter;
	int state;
	/**
	 * Ball riding on the paddle; while held, its velX stores its x offset from the paddle centre
	 * rather than a velocity.
	 */
	Ball heldBall;
	static boolean powerActive = false;
	static boolean firePressed = false;
	/**
	 * launchPending and travel drive the recoil that draw applies after each shot, and travelStep
	 * is the amount travel moves per draw.
	 */
	boolean launchPending = false;
	int travel = 0;
	int travelStep = 1;
	/**
	 * Index into paddleWidths; draw renders the body only for 0 to 4.
	 */
	int sizeIndex;
	/**
	 * Four shot slots per side; a y above 0 marks a beam in flight and -1 a free slot.
	 */
	static int[] leftBeamXs;
	static int[] leftBeamYs;
	static int[] rightBeamXs;
	static int[] rightBeamYs;
	
	Paddle()
	{
		x = 64 << 8;
		rowY = 120 << 8;
		sizeIndex = 2; 
		paddleWidth = BlockBreakerCanvas.paddleWidths[sizeIndex] << 8;

		// Sprites are loaded once and shared by every Paddle instance.
		if (arrowSprite == null) 
		{ 
			arrowSprite = new Sprite(); 
			arrowSprite.load(18, 59); 
		}
		if (bodySprite == null) 
		{ 
			bodySprite = new Sprite(); 
			bodySprite.load(16, 57); 
		}
		if (catchSprite == null) 
		{ 
			catchSprite = new Sprite(); 
			catchSprite.load(17, 58); 
		}
		if (laserSprite == null) 
		{ 
			laserSprite = new Sprite(); 
			laserSprite.load(41, 75); 
		}

		arrowAnim = new Animator(arrowSprite);
		catchAnim = new Animator(catchSprite);
		laserAnim = new Animator(laserSprite);
		catchStarted = false;
		laserStarted = false;
		frameCounter = 0;
	} 

	/**
	 * The first press sets speed to ±1, which ends up as ±512 (2 px per frame). Each later
	 * press adds 256 in the pressed direction, up to ±1536 (6 px per frame). Pressing against the
	 * motion first flips the sign, so reversing keeps the speed and adds one step. From 768,
	 * pressing left gives -768, then -1024.
	 */
	final void move(boolean right)
	{
		int dir = (right) ? 1 : -1;
		if (speed == 0) 
		{ 
			speed = dir;
		}
		else
		{
			if (Math.abs(speed + (256 * dir)) < Math.abs(speed)) 
			{ 
				speed = -speed; 
			}
			speed += 256 * dir;
			if (Math.abs(speed) > 1536) 
			{ 
				speed = dir * 1536; 
			}
		}
		if (Math.abs(speed) == 1) 
		{ 
			speed *= 512; 
		}
	}

	/**
	 * The direction argument is ignored.
	 */
	final void stopMoving(boolean right) 
	{ 
		speed = 0; 
	}

	/**
	 * Counts down once per updateEffects call; 10 means the magnet was just armed, and any nonzero
	 * value makes Ball.move pin speed at 1536.
	 */
	static int magnetTimer = 0;
	
	/**
	 * Requires a held ball. velY is set to speed so kick's positive check passes. The power is the
	 * ball's offset from centre as a share of half the width, times speed: a ball at the edge gets
	 * velX = speed × 5/4, and one at the centre goes straight up.
	 */
	final void releaseBall()
	{
		UiState.resumeLocked = true;
		heldBall.velY = heldBall.speed;
		heldBall.kick(2 * (heldBall.posX - x) * heldBall.speed / this.paddleWidth, true);
		heldBall = null;
	}

	final void update()
	{
		if (this.heldBall != null)
		{
			// keep the held ball between the side walls
			if (this.x + this.heldBall.velX + this.heldBall.radius >= (119 << 8))
			{
				this.heldBall.velX = (119 << 8) - this.x - this.heldBall.radius - 256;
			}

			if (this.x + this.heldBall.velX - this.heldBall.radius < (9 << 8))
			{
				this.heldBall.velX = (9 << 8) - this.x + this.heldBall.radius;
			}

			this.heldBall.posX = this.x + this.heldBall.velX;
			if (this.heldBall.type == 2304 || this.heldBall.type == 2305)
			{
				if (!Paddle.powerActive)
				{
					if (this.heldBall.type == 2304)
					{
						this.heldBall.ballAnim.setAnimation(2);
					}
					else
					{
						this.heldBall.ballAnim.setAnimation(6);
					}
				}
				this.heldBall.posY = this.rowY - this.heldBall.radius - 256;
			}
			else
			{
				this.heldBall.posY = this.rowY - this.heldBall.radius - 256;
			}
		}

		// Width is re-read from sizeIndex each update, before the edge clamps, so a size change
		// takes effect here.
		this.paddleWidth = BlockBreakerCanvas.paddleWidths[this.sizeIndex] << 8;
		// The timer runs out on the 11th update after setFlag. State then returns to 0, or to 1
		// when it was 2 and bit 1 is not in nextState. flags is reset to every bit ever added.
		if (this.state != 0 && ++this.timer > 10) 
		{
			this.timer = 0;
			if (this.state != 2 || (this.nextState & 1) != 0) 
			{ 
				this.state = 0; 
			} 
			else 
			{ 
				this.state = 1; 
			}
			this.flags = this.nextState;
		}

		this.x += this.speed;
		// Keeps the whole paddle between the walls at 9 and 119 px and stops it on contact.
		if (this.x - (this.paddleWidth / 2) < (9 << 8)) 
		{ 
			this.x = (9 << 8) + (this.paddleWidth / 2); 
			this.stopMoving(false);
		}

		if (this.x + (this.paddleWidth / 2) > (119 << 8)) 
		{ 
			this.x = (119 << 8) - (this.paddleWidth / 2); 
			this.stopMoving(true);
		}

		// Speed only builds up through move, and lasts only while some key is held.
		if (BlockBreakerCanvas.heldKeys == 0) 
		{ 
			this.speed = 0; 
		}
		this.updateEffects();
	}

	final void updateEffects()
	{
		// magnet: steer every ball towards the paddle, keeping its speed
		if (magnetTimer == 10)
		{
			// Runs only on the update right after fire armed the magnet. A ball exactly at the
			// paddle point returns from the whole method, so later balls, the countdown and the
			// beams skip this frame.
			for (int idx = 0; idx < BlockBreakerCanvas.ballCount; ++idx)
			{
				int dx = BlockBreakerCanvas.paddle.x - BlockBreakerCanvas.balls[idx].posX;
				int dy = BlockBreakerCanvas.paddle.rowY - BlockBreakerCanvas.balls[idx].posY;
				int dist = BlockBreakerCanvas.integerSqrt(dx * dx + dy * dy);
				int ballSpeed = BlockBreakerCanvas.integerSqrt(BlockBreakerCanvas.balls[idx].velX * BlockBreakerCanvas.balls[idx].velX + BlockBreakerCanvas.balls[idx].velY * BlockBreakerCanvas.balls[idx].velY);
				if (dist == 0) 
				{ 
					return;
				}
				
				int newVelX = dx * ballSpeed / dist;
				int newVelY = dy * ballSpeed / dist;
				BlockBreakerCanvas.balls[idx].velX = newVelX;
				BlockBreakerCanvas.balls[idx].velY = newVelY;
			}
		}

		if (magnetTimer > 0) 
		{ 
			magnetTimer -= 1; 
		}

		for (int idx = 0; idx < 4; ++idx)
		{
			// A beam climbs 5 px per update. Columns are 10 px wide from 9 px and rows 5 px tall
			// from 13 px; for example, x = 40 px gives (10240 - 2304) / 2560 = 3.
			if (leftBeamYs[idx] > 0)
			{
				leftBeamYs[idx] -= 5 << 8;
				int column = (leftBeamXs[idx] - (9 << 8)) / 2560;
				int row = (leftBeamYs[idx] - (13 << 8)) / 1280;

				byte cell;
				// Any non-empty cell stops the beam; cell 4 is hit with false as the third
				// argument, the rest with true.
				if ((cell = BlockBreakerCanvas.board.cellAt(column, row)) > 0 && cell != 4)
				{
					BlockBreakerCanvas.board.hitCell(column, row, true, 0, false, false);
					leftBeamYs[idx] = -1;
				}
				else
				{
					if (cell > 0 && cell == 4)
					{
						BlockBreakerCanvas.board.hitCell(column, row, false, 0, false, false);
						leftBeamYs[idx] = -1;
					}
				}
			}
			else
			{
				// A beam that reached the top frees its slot for fire().
				leftBeamYs[idx] = -1;
			}

			if (rightBeamYs[idx] > 0)
			{
				rightBeamYs[idx] -= 5 << 8;
				int column = (rightBeamXs[idx] - (9 << 8)) / 2560;
				int row = (rightBeamYs[idx] - (13 << 8)) / 1280;

				byte cell;
				if ((cell = BlockBreakerCanvas.board.cellAt(column, row)) > 0 && cell != 4)
				{
					BlockBreakerCanvas.board.hitCell(column, row, true, 0, false, false); 
					rightBeamYs[idx] = -1;
				}
				else
				{
					if (cell > 0 && cell == 4)
					{
						BlockBreakerCanvas.board.hitCell(column, row, false, 0, false, false); 
						rightBeamYs[idx] = -1;
					}
				}
			}
			else
			{
				rightBeamYs[idx] = -1;
			}
		}
	}

	/**
	 * Draws only while bit 8 is set. Each beam is a 6 px tall yellow line flanked by red lines one
	 * pixel either side, shown only below row 13.
	 */
	final void drawBeams(Graphics graphics)
	{
		if ((this.flags & 8) != 0)
		{
			for (int idx = 0; idx < 4; ++idx)
			{
				if (leftBeamYs[idx] > 0 && leftBeamYs[idx] >> 8 > 13)
				{
					int x1 = leftBeamXs[idx] >> 8;
					int y1 = leftBeamYs[idx] >> 8;
					int y2 = y1 + 5;

					graphics.setColor(255, 255, 0); 
					graphics.drawLine(x1, y1, x1, y2);

					graphics.setColor(255, 0, 0); 
					graphics.drawLine(1 + x1, y1, 1 + x1, y2);

					graphics.drawLine(-1 + x1, y1, -1 + x1, y2);
				}

				if (rightBeamYs[idx] > 0 && rightBeamYs[idx] >> 8 > 13)
				{
					int x1 = rightBeamXs[idx] >> 8;
					int y1 = rightBeamYs[idx] >> 8;
					int y2 = y1 + 5;

					graphics.setColor(255, 255, 0); 
					graphics.drawLine(x1, y1, x1, y2);
					graphics.setColor(255, 0, 0); 
					graphics.drawLine(1 + x1, y1, 1 + x1, y2); 
					graphics.drawLine(-1 + x1, y1, -1 + x1, y2);
				}
			}
		}
	}

	static long lastShotTime = 0L;
	static boolean shotToggle = false;
	
	final void fire()
	{
		// Pixel edges of the paddle, taken from the table width rather than paddleWidth.
		int left = (this.x >> 8) - (BlockBreakerCanvas.paddleWidths[this.sizeIndex] / 2);
		int right = (this.x >> 8) + (BlockBreakerCanvas.paddleWidths[this.sizeIndex] / 2);
		long currentTimeMillis;
		if ((this.flags & 8) != 0)
		{
			// Uses the first slot free on both sides, at most once per 200 ms. One call launches a
			// single beam and returns before the magnet check.
			for (int idx = 0; idx < 4; ++idx)
			{
				currentTimeMillis = System.currentTimeMillis();
				if (leftBeamYs[idx] == -1 && rightBeamYs[idx] == -1 && currentTimeMillis - lastShotTime > 200L)
				{
					lastShotTime = currentTimeMillis;
					// << binds after + and -, so these are (left + 6) px and (right - 7) px in
					// 8.8.
					leftBeamXs[idx] = left + 6 << 8;
					rightBeamXs[idx] = right - 7 << 8;
					// alternate between the left and the right side
					shotToggle = !shotToggle;
					leftBeamYs[idx] = -1;
					rightBeamYs[idx] = -1;
					if (shotToggle)
					{
						leftBeamYs[idx] = this.rowY - 6;
					}
					else
					{
						// A right-side beam starts 10 px (2560) lower than a left-side one.
						rightBeamYs[idx] = this.rowY - 6 + 2560;
					}

					this.launchPending = true;
					this.travel = -3;
					return;
				}
			}
		}

		// Arming needs bit 0x10 and an idle timer; with bit 2 set, a held ball prevents it.
		if ((this.flags & 0x10) != 0 && magnetTimer == 0)
		{
			if ((this.flags & 2) != 0)
			{
				if (BlockBreakerCanvas.paddle.heldBall != null) 
				{ 
					return; 
				}
			}

			magnetTimer = 10;
		}
	}

	/**
	 * A bit already in flags is ignored, so a repeated power-up does not restart the timer. Values
	 * of 32 or more enter state 1 and lower ones state 2; update ends the state after 11 updates.
	 */
	final void setFlag(int index)
	{
		if ((index & this.flags) != 0) 
		{ 
			return; 
		}
		this.nextState |= index;
		this.flags |= index;
		if (index >= 32) 
		{
			this.state = 1;
		} 
		else 
		{ 
			this.state = 2; 
		}
		this.timer = 0;
	}

	final void draw(Graphics graphics, boolean right)
	{
		// blinking while the 0x4000 flag is set
		if ((this.flags & 0x4000) != 0)
		{
			// frameCounter advances only in canvas state 5. In each 104-frame cycle, frames 0–11
			// and 52–63 flicker every 3 frames, 12–51 are hidden and 64–103 are shown; frame 30,
			// for example, is hidden.
			if (BlockBreakerCanvas.state == 5)
			{
				++this.frameCounter;
			}
			if (this.frameCounter % 104 < 12)
			{
				if (this.frameCounter % 6 < 3)
				{
					return;
				}
			}
			else
			{
				if (this.frameCounter % 104 < 52)
				{
					return;
				}
				if (this.frameCounter % 104 < 64 && this.frameCounter % 6 < 3)
				{
					return;
				}
			}
		}
		graphics.setColor(16777215);
		int shift = 0;
		// After a shot travel goes from -3 to -2, -1 and 0, one step per draw. That moves rowY 2
		// px and then 1 px toward larger y before settling.
		if (this.launchPending) { this.launchPending = false; this.travel += this.travelStep; shift = this.travel << 8; } else if (this.travel != 0) { this.travel += this.travelStep; shift = this.travel << 8; }
		if (right)
		{
			this.rowY = (15 << 8) - shift;
		}
		else if (BlockBreakerCanvas.state != 50 && BlockBreakerCanvas.state != 51)
		{
			this.rowY = (120 << 8) - shift;
		}
		this.drawBeams(graphics);
		int colorA;
		int colorB;
		int colorC;
		// The stripe's outer and middle colours swap whenever rowY is off its resting row.
		if ((this.rowY != 120 << 8) && (this.rowY != 15 << 8 || !right))
		{ 
			colorA = 1245183; 
			colorB = 279807; 
			colorC = 1245183; 
		}
		else
		{ 
			colorA = 279807; 
			colorB = 1245183; 
			colorC = 279807; 
		}
		Sprite.graphics = graphics;
		if (this.sizeIndex >= 0 && this.sizeIndex < 5)
		{
			Sprite.index = 0;
			int halfWidth;
			int leftX = (this.x >> 8) - (halfWidth = BlockBreakerCanvas.paddleWidths[this.sizeIndex] / 2);
			int rightX = (this.x >> 8) + halfWidth;
			int baseY = this.rowY >> 8;
			int yOffset;
			if (right) 
			{ 
				yOffset = 5; 
			} 
			else 
			{ 
				yOffset = 0; 
			}
			// Three-line stripe from leftX + 5 to rightX - 6, moved down 5 px when right is set.
			int x1 = leftX + 5;
			int x2 = rightX - 6;
			graphics.setColor(colorA); 
			graphics.drawLine(x1, baseY + yOffset, x2, baseY + yOffset);
			graphics.setColor(colorB); 
			graphics.drawLine(x1, baseY + 1 + yOffset, x2, baseY + 1 + yOffset);
			graphics.setColor(colorC); 
			graphics.drawLine(x1, baseY + 2 + yOffset, x2, baseY + 2 + yOffset);
			int rowOffset;
			if (right) 
			{ 
				rowOffset = 1; 
			} 
			else 
			{ 
				rowOffset = 2; 
			}
			// For a width of 40 px, count is 10, giving 11 middle tiles every 2 px from leftX + 12
			// between caps at leftX + 10 and rightX - 11; size 0 has no middle.
			if (this.sizeIndex != 0)
			{
				int count = (BlockBreakerCanvas.paddleWidths[this.sizeIndex] - 20) / 2;
				int frameBase = 0;
				if (right) 
				{ 
					frameBase = 2; 
				}
				int lineY = baseY + rowOffset;
				for (int k = 0; k < count + 1; ++k) 
				{ 
					bodySprite.drawFrame(2, leftX + 10 + 2 + k * 2, lineY, frameBase);
				}
				bodySprite.drawFrame(1, leftX + 10, lineY, (right) ? 2 : 0);
				bodySprite.drawFrame(1, rightX - 10 - 1, lineY, (right) ? 2 : 0);
			}
			
			int armY;
			if (right) 
			{ 
				armY = 1; 
			} 
			else 
			{ 
				armY = 0; 
			}
			// End pieces sit at both ends, with the right one mirrored.
			bodySprite.drawFrame(0, leftX, baseY + armY, (right) ? 2 : 0);
			bodySprite.drawFrame(0, rightX - 10, baseY + armY, (right) ? 3 : 1);
			int offsetY;
			if (right) 
			{ 
				offsetY = - 3; 
			} 
			else 
			{ 
				offsetY = 0; 
			}
			// The arrow appears at the end the paddle is moving away from: the left for positive
			// speed, the right for negative.
			if (this.speed > 0)
			{
				this.arrowAnim.setAnimation(0);
				this.arrowAnim.setPosition(leftX + 2 << 8, baseY + 4 + offsetY << 8);
				this.arrowAnim.draw(0, 0, 1, true);
			}

			if (this.speed < 0)
			{
				this.arrowAnim.setAnimation(0);
				this.arrowAnim.setPosition(rightX - 2 << 8, baseY + 4 + offsetY << 8);
				this.arrowAnim.draw(0, 0, 0, true);
			}

			// catchStarted plays looping animation 1 once and is consumed; otherwise animation 0
			// shows.
			if ((this.flags & 2) != 0)
			{
				if (this.catchStarted)
				{
					this.catchAnim.looping = true;
					this.catchAnim.setAnimation(1);
					this.catchStarted = false;
				}
				else
				{
					this.catchAnim.looping = false;
					this.catchAnim.setAnimation(0);
				}

				this.catchAnim.setPosition(leftX << 8, baseY + offsetY << 8);
				this.catchAnim.draw(0, 0, 0, true);
				this.catchAnim.setPosition(rightX - 10 << 8, baseY + offsetY << 8);
				this.catchAnim.draw(0, 0, 1, true);
				if (this.catchAnim.animation == 2)
				{
					if (this.catchAnim.frame >= 3) 
					{
						int sparkWidth;
						if ((sparkWidth = (BlockBreakerCanvas.paddleWidths[this.sizeIndex] - 30) / 3) > 0)
						{
							graphics.setColor(-384457); 
							graphics.drawLine(leftX + 5, baseY - 1, rightX - 6, baseY - 1);
							graphics.setColor(-384457);
							graphics.drawLine(rightX + 5, baseY - 1, rightX - 6, baseY - 1);
							graphics.setColor(-27036);
							graphics.drawLine(leftX + 5, baseY, leftX, baseY);
						}
					}
				}
				else
				{
					graphics.setColor(-384457); 
					graphics.drawLine(leftX + 9, baseY, rightX - 9 + 1, baseY); 
					graphics.setColor(-27036);
					graphics.drawLine(leftX + 9, baseY + 1, rightX - 9 + 1, baseY + 1);
					graphics.setColor(-206081); 
					graphics.drawLine(leftX + 9, baseY + 2, rightX - 9 + 1, baseY + 2);
				}
			}
			// The laser parts follow the same one-shot pattern through laserStarted.
			if ((this.flags & 8) != 0)
			{
				if (this.laserStarted)
				{
					this.laserAnim.looping = true;
					this.laserAnim.setAnimation(1);
					this.laserStarted = false;
				}
				else
				{
					this.laserAnim.looping = false;
					this.laserAnim.setAnimation(0);
				}

				this.laserAnim.setPosition(leftX + 3 << 8, baseY - 3 << 8);
				this.laserAnim.draw(0, 0, 0, true);
				this.laserAnim.setPosition(rightX - 10 + 1 << 8, baseY - 3 << 8);
				this.laserAnim.draw(0, 0, 1, true);
			}
		}
	}

	/**
	 * Edges span the full paddleWidth; the box Ball.touches uses runs from 1 px above rowY to 10
	 * px below it.
	 */
	public final int getLeftEdge() { return this.x - (paddleWidth / 2); }
	
	public final int getRightEdge() { return this.x + (paddleWidth / 2); }
	public final int getTop() { return this.rowY - 256; }
	public final int getBottom() { return this.rowY + 2560; }
}
