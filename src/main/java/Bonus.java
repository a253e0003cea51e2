/**
 * Position and velocity are 8.8 fixed point, so the velocity of 512 moves 2 pixels per update.
 */
final class Bonus {
    int x;
    int y;
    int type;
    int velocity = 512;
    Animator animator;

    Bonus(Sprite sprite) {
        this.animator = new Animator(sprite);
    }

    /**
     * The bonus moves only on frames where scrolling is true, but it is drawn on every call.
     */
    final void update(boolean scrolling) {
        if (scrolling) {
            this.y += this.velocity;
        }

        // It keeps moving below pixel row 123 but is no longer drawn there.
        if (this.y >> 8 < 123) {
            this.animator.setPosition(this.x, this.y);
            this.animator.draw(-1, 0, 0, true);
        }

    }

    /**
     * Compares in 8.8 units, with the paddle treated as 768, or 3 pixels, tall.
     */
    public final boolean intersects(Paddle paddle) {
        int left = Math.max(this.x, paddle.getLeftEdge());
        int top = Math.max(this.y, paddle.getTop());
        // The sprite size is shifted into 8.8, so an 8 px wide bonus spans 2048 units.
        int right = Math.min(this.x + (this.animator.getWidth() << 8), paddle.getRightEdge());
        int bottom = Math.min(this.y + (this.animator.getHeight() << 8), paddle.getTop() + 768);
        // Strict comparisons mean that boxes which only touch at an edge do not count.
        return left < right && top < bottom;
    }
}
