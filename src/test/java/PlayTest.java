/*
 * Plays levels through the Game harness. The helpers take a new game past its story to level 1,
 * tap through the intro box to the launch prompt, and lose the ball by moving it below the screen;
 * the tests build on that chain. Positions and velocities are fixed point with 8 fractional bits,
 * so 9 << 8 is pixel 9 and 128 in rowY is half a pixel. The tests set private fields by name to
 * reach rare cases directly, such as a saved level, a lost last life or an unpaid chapter, then
 * run frames and check state numbers, money, lives and ball motion; the last test calls ballSpeed
 * directly with chosen inputs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /**
     * Negative key codes for directions, fire and softkeys, the same as in MenuTest.
     */
    private static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, BACK = -6, SOFT_RIGHT = -7;

    /** Main menu -> New game -> world card -> staged loading -> level 1, its story skipped. */
    private static Game levelOne() throws Exception {
        Game g = Game.newGame();
        skipStory(g);
        return g;
    }

    /** Level 1 opens with its story (state 33); back skips it once keys count. */
    private static void skipStory(Game g) throws Exception {
        g.until(33, 2);
        // A few frames pass first, because the story ignores BACK until keys count.
        g.frames(5);
        g.tap(BACK);
        g.until(5, 1);
    }

    /** From the intro box to the launch prompt; a 1-in-3 roll inserts the challenge box first. */
    private static void toLaunchPrompt(Game g) throws Exception {
        // Three taps cover the intro box and the possible challenge box; the loop stops as soon as
        // levelPhase leaves 0, so no extra tap launches the ball.
        for (int i = 0; i < 3 && g.i("levelPhase") == 0; i++) {
            g.tap(FIRE);
        }
        assertEquals(1, g.i("levelPhase"));
    }

    private static Object ball(Game g) throws Exception {
        return ((Object[]) g.get("balls"))[0];
    }

    /** Launches, then drops the only ball below the screen and runs the frame that loses it. */
    private static void loseTheBall(Game g) throws Exception {
        g.tap(FIRE);
        // 36000 is pixel 140, below the 128-pixel screen, so the next frame loses the ball.
        Game.set(ball(g), "posY", 36000);
        g.frame();
    }

    @Test
    public void newGameResetsTheSaveAndStartsLevelOne() throws Exception {
        Game g = Game.atMenu();
        g.set("firstRun", false); // a game was played before: its save exists
        g.set("money", 5000);
        g.set("level", 4);
        g.set("lives", 3);
        // The save holds a played game, so selecting New game must wipe it: money, lives and level
        // are back to 100, 10 and 0 at state 49, before any level loads.
        g.call("save");
        g.set("selection", 0);
        g.tap(FIRE);
        assertEquals(49, g.i("state"));
        assertEquals(100, g.l("money"));
        assertEquals(10, g.i("lives"));
        assertEquals(0, g.i("level"));
        // FIRE from state 49 starts loading level 1 in world 0; state 13 lasts more than one
        // frame, and until then runs the staged loading into play.
        g.tap(FIRE);
        assertEquals(13, g.i("state"));
        assertEquals(1, g.i("level"));
        assertEquals(0, g.i("world"));
        g.frame();
        assertEquals(13, g.i("state"));
        g.until(5, 6);
        assertEquals(1, g.i("level"));
        assertEquals(0, g.i("levelPhase"));
        assertEquals(180000, g.l("timeLeft"));
        assertNotNull(Game.get("heldBall", g.get("paddle")));
        // A fresh level has the ball held on the paddle, the full clock of 180000 and a board with
        // bricks remaining.
        assertTrue(Game.i(g.cls("Board"), "remaining") > 0);
    }

    @Test
    public void continueResumesTheSavedLevelAndChapter() throws Exception {
        Game g = Game.atMenu();
        g.set("firstRun", false);
        g.set("level", 4);
        g.set("selection", 0);
        // With firstRun cleared, row 1 is Continue; it resumes the saved level 4 in world 0.
        g.tap(DOWN);
        g.tap(FIRE);
        assertEquals(13, g.i("state"));
        assertEquals(0, g.i("world"));
        g.until(5, 6);
        assertEquals(4, g.i("level"));
        g.frame();
        assertEquals(5, g.i("state")); // stage 2 of the trial: no upsell

        // Chapter 4 goes through state 21 unless it was paid for.
        g.set("state", 20);
        g.set("level", 42);
        g.set("lastWorldPaid", false);
        g.set("selection", 1);
        g.tap(FIRE);
        // Unpaid, level 42 is routed through state 21 in world 4 and moves on to 49 at the next
        // frame; once lastWorldPaid is set, the same Continue goes straight to loading, state 13.
        assertEquals(21, g.i("state"));
        assertEquals(4, g.i("world"));
        g.frame();
        assertEquals(49, g.i("state"));
        g.set("state", 20);
        g.set("lastWorldPaid", true);
        g.set("selection", 1);
        g.tap(FIRE);
        assertEquals(13, g.i("state"));

        // A save from after the chapter-4 boss (level 50) continues a boss rush.
        g.set("state", 20);
        g.set("level", 50);
        g.set("selection", 1);
        g.tap(FIRE);
        assertEquals(13, g.i("state"));
        // Level 50 maps to world 5 with the rival reset to 0 and all three boss flags set.
        assertEquals(5, g.i("world"));
        assertEquals(0, g.i("rivalLevel"));
        assertTrue(g.b("bossMode") && g.b("bossChain") && g.b("bossRush"));
        g.frame();
        assertEquals(54, g.i("state")); // the trial stops it here
        g.set("state", 13); // behind the trial
        g.until(5, 7);
        assertTrue(g.b("bossRush"));
        assertEquals(5, g.i("world"));
        // Once loaded, the boss rush has a rival paddle.
        assertNotNull(g.get("rivalPaddle"));
    }

    @Test
    public void playingALevel() throws Exception {
        Game g = levelOne();
        assertEquals(0, g.i("levelPhase"));
        toLaunchPrompt(g);
        Object paddle = g.get("paddle");
        int x = Game.i(paddle, "x");
        // Holding LEFT, then RIGHT, for four frames each moves the paddle; only the direction is
        // checked, not the distance.
        g.hold(LEFT);
        g.frames(4);
        g.release(LEFT);
        g.frame();
        assertTrue(Game.i(paddle, "x") < x);
        x = Game.i(paddle, "x");
        g.hold(RIGHT);
        g.frames(4);
        g.release(RIGHT);
        g.frames(2);
        assertTrue(Game.i(paddle, "x") > x);
        Object ball = ball(g);
        // While held, the ball rides at the paddle's x plus its velX, and the clock stays at
        // 180000 until launch.
        assertEquals(Game.i(paddle, "x") + Game.i(ball, "velX"), Game.i(ball, "posX"));
        assertEquals(180000, g.l("timeLeft"));

        g.tap(FIRE);
        // FIRE launches: levelPhase becomes 2, the paddle lets go, the launch is counted and the
        // ball heads up, as a negative velY and a smaller posY on the next frame show.
        assertEquals(2, g.i("levelPhase"));
        assertNull(Game.get("heldBall", paddle));
        assertEquals(1, g.l("launchCount"));
        assertTrue(Game.i(ball, "velY") < 0);
        int y = Game.i(ball, "posY");
        g.frame();
        assertTrue(Game.i(ball, "posY") < y);

        // Bounces off the left wall ...
        Game.set(ball, "posX", (9 << 8) + 900);
        Game.set(ball, "posY", 90 << 8);
        Game.set(ball, "velX", -600);
        Game.set(ball, "velY", 600);
        g.frame();
        assertTrue(Game.i(ball, "velX") > 0);
        assertTrue(Game.i(ball, "posX") - Game.i(ball, "radius") >= 9 << 8);
        // ... and off the paddle.
        Game.set(ball, "posX", Game.i(paddle, "x"));
        // 1536 is 6 pixels above the paddle row; falling at 900 per frame, the ball meets the
        // paddle and leaves with a negative velY.
        Game.set(ball, "posY", Game.i(paddle, "rowY") - 1536);
        Game.set(ball, "velX", 100);
        Game.set(ball, "velY", 900);
        g.frame();
        assertTrue(Game.i(ball, "velY") < 0);

        // The HUD follows money; the clock runs in real time once launched.
        g.set("money", 4321);
        g.frame();
        assertEquals(4321, g.l("shownMoney"));
        for (int i = 0; i < 10; i++) {
            // The ball is put back at pixel row 90 each frame so it is never lost while about 300
            // ms of real time pass.
            Game.set(ball, "posY", 90 << 8);
            g.frame();
            Thread.sleep(30);
        }
        assertTrue(g.l("timeLeft") < 180000);
    }

    @Test
    public void losingTheLastBallAndGameOver() throws Exception {
        Game g = levelOne();
        toLaunchPrompt(g);
        // With $250000 and two lives, losing a ball costs $1000 and a life and opens state 51.
        g.set("money", 250000);
        g.set("lives", 2);
        loseTheBall(g);
        assertEquals(51, g.i("state"));
        assertEquals(249000, g.l("money"));
        assertEquals(1, g.i("lives"));
        Object paddle = g.get("paddle");
        // The paddle row starts at 29184, pixel 114, and sinks by 128 each frame while state 51
        // runs.
        assertEquals(29184, Game.i(paddle, "rowY"));
        g.frame();
        assertEquals(29184 + 128, Game.i(paddle, "rowY")); // sinks half a pixel a frame
        assertEquals(51, g.i("state"));
        g.until(5, 15);
        // After play resumes, frames run until the new ball appears, held on the paddle.
        for (int i = 0; i < 15 && g.i("ballCount") == 0; i++) {
            g.frame();
        }
        assertEquals(1, g.i("ballCount"));
        assertNotNull(Game.get("heldBall", paddle));

        // The last life: the high score is recorded and the continue box opens.
        loseTheBall(g);
        assertEquals(0, g.i("lives"));
        g.until(8, 15);
        // The record holds 248000: the second lost ball took another $1000 from 249000 before the
        // score was taken.
        assertEquals(248000, ((long[]) g.get("highScores"))[0]);
        assertEquals(0, g.i("selection"));
        g.tap(FIRE); // retry, for the fee of at most $200000
        assertEquals(5, g.i("state"));
        // Retry charges $200000, leaving 48000, and restores ten lives on level 1.
        assertEquals(48000, g.l("money"));
        assertEquals(10, g.i("lives"));
        assertEquals(1, g.i("level"));

        skipStory(g);
        g.set("lives", 1);
        toLaunchPrompt(g);
        loseTheBall(g);
        g.until(8, 15);
        g.tap(RIGHT);
        assertEquals(1, g.i("selection"));
        g.tap(FIRE); // to the menu, for the fee: all $47000 left
        assertEquals(20, g.i("state"));
        // The fee is capped at what is left: $47000, which is 48000 less one lost ball's $1000,
        // drops to 0.
        assertEquals(0, g.l("money"));
        assertEquals(10, g.i("lives"));
    }

    @Test
    public void pauseMenu() throws Exception {
        Game g = levelOne();
        toLaunchPrompt(g);
        // The ball is launched first, so the pause menu opens during play.
        g.tap(FIRE);
        g.tap(SOFT_RIGHT);
        assertEquals(7, g.i("state"));
        boolean vibration = g.b("vibrationOn");
        // Pause rows from 0 are resume, sound, vibration, save-and-menu at 3 and quit at 4; DOWN
        // twice toggles vibration, then UP once toggles sound.
        g.tap(DOWN);
        g.tap(DOWN);
        g.tap(FIRE);
        assertEquals(!vibration, g.b("vibrationOn"));
        g.tap(UP);
        g.tap(FIRE);
        assertTrue(g.b("soundOn"));
        g.tap(FIRE); // off again, so no sound plays in the test
        assertFalse(g.b("soundOn"));
        g.tap(UP);
        g.tap(FIRE);
        assertEquals(5, g.i("state"));

        // hideNotify pauses the game on its own, and BACK after showNotify resumes it.
        g.call(g.canvas, "hideNotify");
        assertEquals(7, g.i("state"));
        g.call(g.canvas, "showNotify");
        g.tap(BACK);
        assertEquals(5, g.i("state"));

        g.tap(SOFT_RIGHT);
        for (int i = 0; i < 4; i++) {
            g.tap(DOWN);
        }
        g.tap(FIRE);
        assertEquals(54, g.i("state")); // quit: the trial's upsell

        g.set("state", 5); // back in play
        g.tap(SOFT_RIGHT);
        // Row 3 saves the money set while paused and returns to the main menu; load after zeroing
        // money reads 12345 back.
        g.set("money", 12345);
        for (int i = 0; i < 3; i++) {
            g.tap(DOWN);
        }
        g.tap(FIRE);
        assertEquals(20, g.i("state"));
        g.set("money", 0);
        g.call("load");
        assertEquals(12345, g.l("money"));
    }

    /**
     * Sets every input ballSpeed reads: level, the Board's progress and its maximum, the last
     * speed, and a speedTimer of 0 so the 200 ms reuse window has surely passed and the value is
     * recomputed.
     */
    private static int speed(Game g, int level, int progress, int max, int current) throws Exception {
        Class<?> board = g.cls("Board");
        g.set("level", level);
        Game.set(board, "progress", progress);
        Game.set(board, "progressMax", max);
        g.set("currentSpeed", current);
        g.set("speedTimer", 0);
        return (Integer) g.call("ballSpeed");
    }

    @Test
    public void ballSpeedRule() throws Exception {
        Game g = Game.start();
        // Normal boards follow progress, from 1536 down to 1024 + 5 * level at the end.
        assertEquals(1074, speed(g, 10, 100, 100, 1536));
        assertEquals(1269, speed(g, 49, 7, 7, 1536));
        assertEquals(1536, speed(g, 10, 44, 100, 1536));
        assertEquals(1536, speed(g, 10, 0, 100, 1536));
        assertEquals(1490, speed(g, 10, 50, 100, 1536));
        // A rise is capped per call at (1536 - min) / progressMax.
        g.set("speedCapped", false);
        // With a minimum of 1074 and progressMax 100, the rise per call is (1536 - 1074) / 100 = 4
        // after truncation, so 1074 becomes 1078 and speedCapped is set.
        assertEquals(1078, speed(g, 10, 0, 100, 1074));
        assertTrue(g.b("speedCapped"));
        // Within 200 ms the last value is kept, raised to the minimum.
        g.set("currentSpeed", 1000);
        // The previous call has just set speedTimer, so this call falls inside the 200 ms window:
        // it keeps 1000 and raises it to the minimum, 1074.
        assertEquals(1074, (int) (Integer) g.call("ballSpeed"));
        // Speed bonuses move it by 256 within the range.
        g.set("speedModifier", -1);
        // Modifier -1 takes 256 off the top speed, 1536 - 256 = 1280; -2 at full progress would
        // give 1074 - 512 but is held at the minimum, 1074.
        assertEquals(1280, speed(g, 10, 0, 100, 1536));
        g.set("speedModifier", -2);
        assertEquals(1074, speed(g, 10, 100, 100, 1536));
        // After a lost ball: the minimum until the launch, then 15 s of steps up to the target.
        g.set("speedRamping", true);
        // While ramping with no launch yet, the result is the minimum even though progress 44
        // alone gives 1536; 15.5 s after the launch time it has stepped up to 1524 toward that
        // 1536.
        assertEquals(1074, speed(g, 10, 44, 100, 1536));
        g.set("speedTimer", System.currentTimeMillis() - 15500);
        assertEquals(1524, (int) (Integer) g.call("ballSpeed"));
        // Drop mode: a fixed 1280, shifted the same way.
        Game.set(g.cls("Board"), "dropping", true);
        g.set("speedModifier", 0);
        // Dropping ignores progress and uses 1280: modifier +2 gives 1280 + 512, held at 1536, and
        // -2 gives 1280 - 512, held at the minimum, 1074.
        assertEquals(1280, speed(g, 10, 100, 100, 1536));
        g.set("speedModifier", 2);
        assertEquals(1536, speed(g, 10, 100, 100, 1536));
        g.set("speedModifier", -2);
        assertEquals(1074, speed(g, 10, 0, 100, 1536));
    }
}
