/*
 * Checks the game's bonuses on level 1: a brick releasing a falling bonus, the money and effect
 * each caught bonus gives, the level's collectible, the magnet, and the limits on paddle size and
 * ball count. Each test starts from atLaunchPrompt, which walks a fresh game from the menu to the
 * held-ball prompt. The tests then mix key presses and frames with direct calls into the game's
 * own methods (spawnBonus, hitCell, growPaddle, splitBalls). Results are read back through
 * activeBonuses, money, itemY and the paddle's flags bits, so most checks first run frames until a
 * counter settles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusTest {
    /**
     * New game from the menu to level 1's launch prompt (state 5, levelPhase 1), ball held. No key
     * goes to the level's first frame: a fire press there would launch the ball before the story.
     */
    private static Game atLaunchPrompt() throws Exception {
        Game g = Game.atMenu();
        // Allows up to 600 frames and stops once state 5 and levelPhase 1 are reached. Every tenth
        // step it presses fire instead of running a plain frame, but only while the game is not
        // yet in state 5 or story pages remain (storyCount > 0). For example, at n = 9, 19, 29 the
        // menus and story boxes get a press, while the launch prompt itself never does.
        for (int n = 0; n < 600 && !(g.i("state") == 5 && g.i("levelPhase") == 1); n++) {
            if (n % 10 == 9 && (g.i("state") != 5 || g.i("storyCount") > 0)) {
                g.press(-5);
            } else {
                g.frame();
            }
        }
        // The loop gives up silently after 600 frames, so this check is what fails if the prompt
        // was never reached.
        assertEquals(1, g.i("levelPhase"));
        assertNotNull(Game.get("heldBall", g.get("paddle")));
        g.frame(); // the key that opened the prompt is let go
        return g;
    }

    /** Holds a key for count frames. */
    private static void holdFor(Game g, int key, int count) throws Exception {
        // The key is pressed once and released only after the last of the count frames, so every
        // frame in between sees it held.
        g.hold(key);
        g.frames(count);
        g.release(key);
    }

    private static byte[][] cells(Game g) throws Exception {
        // Returns the board's own array, not a copy, so writing through it changes the level in
        // play.
        return (byte[][]) Game.get("cells", g.get("board"));
    }

    @Test
    public void brickDropsABonusAndCatchingItPaysAndApplies() throws Exception {
        Game g = atLaunchPrompt();
        long money = g.l("money");
        g.press(-5); // launch: the ball rises into the brick above the paddle, which holds bonus code 4 (catch)
        // Waits up to 30 frames for the ball to break the brick, which raises activeBonuses to 1
        // as the bonus starts falling.
        for (int n = 0; n < 30 && g.i("activeBonuses") == 0; n++) {
            g.frame();
        }
        // A zero in the cell means the brick is gone.
        assertEquals(0, cells(g)[5][3]);
        assertEquals(1, g.i("activeBonuses"));
        // Up to 80 frames for the bonus to fall onto the paddle. activeBonuses alone cannot tell a
        // catch from a miss, so the money check that follows confirms the catch.
        for (int n = 0; n < 80 && g.i("activeBonuses") > 0; n++) {
            g.frame();
        }
        assertEquals(0, g.i("activeBonuses"));
        assertEquals(money + 300, g.l("money"));
        Object paddle = g.get("paddle");
        // Bit 2 of the paddle's flags is the same bit the eachBonusTypeAppliesWhenCaught test
        // expects after type 3, the code 4 bonus.
        assertTrue((Game.i(paddle, "flags") & 2) != 0);
        // Gives the launched ball up to 40 frames to come back down and be held again.
        for (int n = 0; n < 40 && Game.get("heldBall", paddle) == null; n++) {
            g.frame();
        }
        assertNotNull("the catch bonus holds the returning ball", Game.get("heldBall", paddle));
    }

    @Test
    public void collectibleIsRecordedAndPays1500() throws Exception {
        Game g = atLaunchPrompt();
        holdFor(g, -3, 20); // paddle to the left wall, under the item brick
        g.press(-5);
        // Money is read after the launch, so the later sum counts only the item's 1500.
        long money = g.l("money");
        // grid (0, 4) holds bonus code 29, the level's item
        Game.call(g.get("board"), "hitCell", 0, 4, true, 0, false, false);
        // An itemY above -1 means the item is falling. The loop below waits for it to return to
        // -1.
        assertTrue(g.i("itemY") > -1);
        for (int n = 0; n < 80 && g.i("itemY") > -1; n++) {
            g.frame();
        }
        // Catching the item leaves the game in play (state 5) rather than opening another screen.
        assertEquals(5, g.i("state"));
        assertTrue(((boolean[]) g.get("itemsCollected"))[1]);
        assertEquals(money + 1500, g.l("money"));
    }

    /** The laser's beams are BoardTest's beam test; this is the magnet. */
    @Test
    public void magnetPullsBalls() throws Exception {
        // a rising ball is turned toward the paddle on the right
        Game m = atLaunchPrompt();
        // Launches the ball, then holds key -4 for 8 frames so the paddle moves to the right of
        // the rising ball.
        m.press(-5);
        holdFor(m, -4, 8);
        Object ball = ((Object[]) m.get("balls"))[0];
        assertTrue(Game.i(ball, "velY") < 0);
        // Sets the paddle's 0x10 bit directly. This is the same bit that bonus type 8 turns on.
        Game.call(m.get("paddle"), "setFlag", 0x10);
        m.press(-5);
        // magnetTimer is read from the Paddle class itself, so it is a static field shared by all
        // paddles. A fire press with the bit set starts it at 9.
        assertEquals(9, Game.i(m.cls("Paddle"), "magnetTimer"));
        // The pull turns the ball around: velY changes from negative to positive and velX becomes
        // positive, toward the paddle on its right.
        assertTrue(Game.i(ball, "velY") > 0);
        assertTrue(Game.i(ball, "velX") > 0);
    }

    @Test
    public void eachBonusTypeAppliesWhenCaught() throws Exception {
        Game g = atLaunchPrompt();
        Object paddle = g.get("paddle");
        Object ball = ((Object[]) g.get("balls"))[0];
        int speed = Game.i(ball, "speed");
        int lives = g.i("lives");
        // The effects stack on one paddle and ball, so the order matters. Type 2 is checked
        // against the speed saved before type 1 raised it. The ball is never launched here, so
        // every catch except the last happens with it held. Type 5 comes last: it leaves three
        // balls in play and none held.
        catchBonus(g, 0, 300);
        assertEquals(lives + 1, g.i("lives"));
        catchBonus(g, 1, 300);
        assertEquals(1, g.i("speedModifier"));
        assertTrue(Game.i(ball, "speed") > speed);
        catchBonus(g, 2, 300);
        assertEquals(0, g.i("speedModifier"));
        assertEquals(speed, Game.i(ball, "speed"));
        catchBonus(g, 3, 300);
        assertTrue((Game.i(paddle, "flags") & 2) != 0);
        catchBonus(g, 4, 300);
        assertEquals(1, Game.i(paddle, "sizeIndex"));
        catchBonus(g, 6, 300);
        assertEquals(2, Game.i(paddle, "sizeIndex"));
        catchBonus(g, 7, 300);
        assertEquals(2304, Game.i(ball, "type"));
        catchBonus(g, 8, 300);
        assertTrue((Game.i(paddle, "flags") & 0x10) != 0);
        assertTrue((Boolean) Game.get("powerActive", g.cls("Paddle")));
        catchBonus(g, 9, 300);
        assertTrue(g.b("floorActive"));
        catchBonus(g, 10, 300);
        assertTrue((Game.i(paddle, "flags") & 0x4000) != 0);
        // Type 11 is checked only for its 800 pay; no effect is asserted.
        catchBonus(g, 11, 800);
        catchBonus(g, 12, 300);
        assertEquals(2305, Game.i(ball, "type"));
        catchBonus(g, 13, 300);
        assertTrue((Game.i(paddle, "flags") & 8) != 0);
        catchBonus(g, 5, 300);
        assertEquals(3, g.i("ballCount"));
        assertEquals(null, Game.get("heldBall", paddle));
    }

    /** Drops bonus type on the paddle through spawnBonus (code type + 1) and runs the frame that catches it. */
    private static void catchBonus(Game g, int type, long pay) throws Exception {
        Object paddle = g.get("paddle");
        long money = g.l("money");
        // Spawns code type + 1 (type 0 is code 1) at 1024 left of the paddle's x and 512 above its
        // top. At that spot the single frame that follows is enough to catch it.
        g.call("spawnBonus", type + 1, Game.i(paddle, "x") - 1024, (Integer) Game.call(paddle, "getTop") - 512);
        g.frame();
        assertEquals("type " + type, 0, g.i("activeBonuses"));
        assertEquals("type " + type, money + pay, g.l("money"));
    }

    @Test
    public void paddleSizeBoundsAndThreeBallCap() throws Exception {
        Game g = atLaunchPrompt();
        Object paddle = g.get("paddle");
        // Four grows and six shrinks are more than enough to reach either end, so the asserts show
        // the index holds at 4 and then at 0.
        for (int i = 0; i < 4; i++) {
            g.call("growPaddle", paddle);
        }
        assertEquals(4, Game.i(paddle, "sizeIndex"));
        for (int i = 0; i < 6; i++) {
            g.call("shrinkPaddle", paddle);
        }
        assertEquals(0, Game.i(paddle, "sizeIndex"));
        // paddleWidth is read only after a frame has run. At size 0 it is 19 << 8, which is 4864.
        g.frame();
        assertEquals(19 << 8, Game.i(paddle, "paddleWidth"));
        g.press(-5);
        // Asking for 5 balls still gives 3, and a further split with 1 leaves the count at 3, the
        // cap.
        g.call("splitBalls", 5, false);
        assertEquals(3, g.i("ballCount"));
        g.call("splitBalls", 1, false);
        assertEquals(3, g.i("ballCount"));
    }
}
