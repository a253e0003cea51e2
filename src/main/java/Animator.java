/**
 * Plays one animation of a shared sprite: it holds a fixed-point position, the selected animation
 * slot, the current frame and a tick counter. setAnimation picks slot id*2, and advance reads each
 * frame's delay from the sprite's index data, adds speed to tick and steps or wraps the frame.
 * draw either advances or just selects the current frame, then draws it unless a looping animator
 * has finished.
 */
final class Animator {
    Sprite sprite;
    int x;
    int y;
    int animation;
    int frame;
    int tick;
    int cell;
    /**
     * Static, so every animator overwrites it on each advance.
     */
    static int frameDelay;
    int speed;
    int flip;
    int scale;
    boolean visible;
    boolean finished;
    boolean looping;

    Animator(Sprite sprite) {
        this.sprite = sprite;
        this.visible = true;
        this.speed = 1;
        this.scale = 1;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void setAnimation(int animationId) {
        // Progress resets only when visible and the slot changes; for example, id 3 maps to slot
        // 6.
        if (this.visible && animationId * 2 != this.animation) {
            this.tick = 0;
            this.frame = 0;
            this.finished = false;
        }

        this.animation = animationId * 2;
        this.cell = 0;
    }

    final void advance(boolean advanceFrame) {
        try {
            this.sprite.setFrame(this.animation, this.frame);
            // The index is static, so copy it before another sprite changes it.
            this.cell = Sprite.index;
            if (!advanceFrame) {
                return;
            }

            // Records are 4 bytes; the frame's record starts at frameCounts[animation+1] plus
            // frame, and offset 1 holds its delay, masked to 0–255.
            frameDelay = this.sprite.indexData[(this.sprite.frameCounts[this.animation + 1] + this.frame) * 4 + 1] & 255;
            // A delay of 0 holds the current frame.
            if (frameDelay == 0) {
                return;
            }

            // With speed 2 and delay 5, tick goes 2, 4, 6, so the frame steps on the third call.
            this.tick += this.speed;
            if (this.tick >= frameDelay) {
                this.tick = 0;
                ++this.frame;
                if (this.frame >= this.sprite.frameCounts[this.animation]) {
                    this.frame = 0;
                    this.finished = true;
                    this.sprite.setFrame(this.animation, this.frame);
                    this.cell = Sprite.index;
                } else {
                    this.sprite.setFrame(this.animation, this.frame);
                    this.cell = Sprite.index;
                }
            }
        } catch (Exception e) {
        }

    }

    final int getWidth() {
        // Each cell has 4 metric bytes, with the width at offset 0.
        return this.sprite.metrics[this.cell << 2] & 255;
    }

    final int getHeight() {
        return this.sprite.metrics[(this.cell << 2) + 1] & 255;
    }

    final void draw(int cropX, int cropY, int transform, boolean advanceFrame) {
        if (advanceFrame) {
            this.advance(advanceFrame);
        } else {
            this.sprite.setFrame(this.animation, this.frame);
        }

        if (!this.looping || !this.finished) {
            // A nonzero flip replaces the caller's transform.
            if (this.flip != 0) {
                transform = this.flip;
            }

            // Position is 8-bit fixed point, so x=2560 with scale 2 draws at 20 minus cropX.
            this.sprite.drawFrame(-1, this.scale * (this.x >> 8) - cropX, (this.y >> 8) - cropY, transform);
        }
    }
}
