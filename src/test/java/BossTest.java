/*
 * Plays each boss fight in the game through the Game harness and follows what comes after it: the
 * result screen, the shop, world select, the continue box and the boss rush. boss() enters a fight
 * directly by setting level, world and state 53 and running one frame. launch() clears the intro
 * boxes and fires. put, shootCannon, shootSlot and scoreOnRival place ball 0 where a hit, miss or
 * point happens and then run frames, so each fight's mechanics are reached in a handful of frames.
 * Cannon values are instance fields of the canvas object (read with f); everything else is a
 * static field of the canvas class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BossTest {
    /**
     * A boss fight as the game enters it after a level ending in 9: the tally's next step (state
     * 53, nextLevel) with level 10 * world + 9. State 13 would open the upsell for such a level.
     */
    private static void boss(Game g, int world) throws Exception {
        // The level always ends in 9: world 2 gives level 29, world 0 gives level 9.
        g.set("level", 10 * world + 9);
        g.set("world", world);
        g.set("state", 53);
        g.frame();
        assertTrue(g.b("bossMode"));
        assertEquals(5, g.i("state"));
    }

    /** Past the intro box, then fire: the ball leaves and the boss's own launch wait ends. */
    private static void launch(Game g) throws Exception {
        // The first frame lets the intro box appear. Then up to three fire taps are made until
        // levelPhase reaches 2. State 33 needs five frames before its tap is taken.
        g.frame();
        for (int i = 0; i < 3 && g.i("levelPhase") < 2; i++) {
            g.tap(-5); // the boss-rush prize box takes a key of its own
            if (g.i("state") == 33) { // the hint before the last chapter's boss
                g.frames(5);
                g.tap(-5);
            }
        }
        assertEquals(5, g.i("state"));
        assertEquals(2, g.i("levelPhase"));
    }

    private static int f(Game g, String name) throws Exception {
        // Reads an instance field of the canvas object, whereas g.i reads static fields of the
        // canvas class.
        return Game.i(g.canvas, name);
    }

    /** Ball 0 placed where the game's physics would have carried it. */
    private static Object put(Game g, int x, int y) throws Exception {
        // Only the position changes; the ball keeps its velocity, so the next frame moves it on
        // from the new spot.
        Object ball = ((Object[]) g.get("balls"))[0];
        Game.set(ball, "posX", x);
        Game.set(ball, "posY", y);
        return ball;
    }

    private static void shootCannon(Game g, int times) throws Exception {
        // Stops early once the state leaves 5, so asking for more shots than the cannon needs is
        // harmless.
        for (int i = 0; i < times && g.i("state") == 5; i++) {
            // Places the ball 2304 right of and 256 above the cannon's position. After the hit,
            // the inner loop waits up to 25 frames while cannonState is 2 (the flash a hit
            // causes), so the next shot lands when the cannon can be hit again.
            put(g, f(g, "cannonX") + 2304, f(g, "cannonY") - 256);
            g.frame();
            for (int k = 0; k < 25 && f(g, "cannonState") == 2; k++) {
                g.frame();
            }
        }
    }

    /** Ball 0 flying straight up into the slot machine from just below it. */
    private static void shootSlot(Game g) throws Exception {
        // The start point is 5888 + 1024 = 6912 below bossY, straight under the machine. With velX
        // 0 and velY -1280, two frames carry the ball up into it.
        Object ball = put(g, g.i("bossX"), g.i("bossY") + 5888 + 1024);
        Game.set(ball, "velX", 0);
        Game.set(ball, "velY", -1280);
        g.frames(2);
    }

    /** Five points against the rival: ball 0 past its line, then the new ball launched. */
    private static void scoreOnRival(Game g, int points) throws Exception {
        int world = g.i("world");
        // Also stops when world changes, because in the boss rush a win moves straight on to the
        // next world while the state stays 5.
        for (int i = 0; i < points && g.i("state") == 5 && g.i("world") == world; i++) {
            // The point (16384, 2000) is past the rival's line. After the point, up to 60 frames
            // are run while ballCount is 0, then fire launches the new ball.
            put(g, 16384, 2000);
            g.frame();
            for (int k = 0; k < 60 && g.i("ballCount") == 0 && g.i("world") == world; k++) {
                g.frame();
            }
            g.tap(-5);
        }
    }

    @Test
    public void eachBossFightRunsItsOwnMechanicsAndCanBeWonAndLost() throws Exception {
        // A single game runs all five worlds, and each world is won and then lost before the next
        // begins.
        Game g = Game.newGame();
        for (int world = 0; world < 5; world++) {
            boss(g, world);
            launch(g);
            switch (world) {
                case 0: // cannon: a hit flashes it, ten destroy it
                    assertNotNull(g.get("cannonSprite"));
                    // After launch the cannon is in state 4. A hit changes it to 2, and ten hits
                    // leave it at 3, destroyed.
                    assertEquals(4, f(g, "cannonState"));
                    put(g, f(g, "cannonX") + 2304, f(g, "cannonY") - 256);
                    g.frame();
                    assertEquals(1, g.i("bossHits"));
                    assertEquals(2, f(g, "cannonState"));
                    shootCannon(g, 10);
                    assertEquals(3, f(g, "cannonState"));
                    break;
                case 1: // orb: catches the ball, fires its beams, throws the ball back
                    assertNotNull(g.get("bossSprite"));
                    assertEquals(0, g.i("bossState"));
                    // Placing the ball 768 above and to the left of the orb's position puts it in
                    // the orb's grip. bossState 1 and stuck mean it has been caught.
                    Object ball = put(g, g.i("bossX") - 768, g.i("bossY") - 768);
                    g.frame();
                    assertEquals(1, g.i("bossHits"));
                    assertEquals(1, g.i("bossState"));
                    assertTrue((Boolean) Game.get("stuck", ball));
                    g.frames(40);
                    assertEquals(0, g.i("bossState"));
                    for (int k = 0; k < 20 && (Boolean) Game.get("stuck", ball); k++) {
                        g.frame(); // thrown back, out of its reach
                    }
                    // Setting bossHits to 9 makes the next catch the tenth, which changes
                    // bossState to 2.
                    g.set("bossHits", 9);
                    put(g, g.i("bossX") - 768, g.i("bossY") - 768);
                    g.frame();
                    assertEquals(2, g.i("bossState"));
                    // The array is cloned before the frames run, so the same four explosion
                    // objects are checked afterward even if the array's slots are replaced.
                    Object[] explosions = ((Object[]) g.get("explosions")).clone();
                    g.frames(8);
                    for (int i = 0; i < 4; i++) { // explode() hands each one to the effects, which loop
                        assertTrue((Boolean) Game.get("looping", explosions[i]));
                    }
                    break;
                case 2: // pushing rows: a push at launch; won after 20 pushes on a clear board
                    assertEquals(1, g.i("bossHits"));
                    assertEquals(1, Game.i(g.cls("Board"), "rowShift"));
                    // bossCounter holds the current push interval. Setting frameCount 3 short of
                    // it makes a push fall within the next two frames; after the push, the
                    // interval is 3 shorter.
                    int interval = g.i("bossCounter");
                    put(g, 16384, 30000); // low enough for a push
                    g.set("frameCount", interval - 3);
                    g.frames(2);
                    assertEquals(2, g.i("bossHits"));
                    assertEquals(interval - 3, g.i("bossCounter")); // each push shortens the interval
                    // The grid is emptied through the board's live array, and Board's static dirty
                    // flag is raised alongside it.
                    byte[][] cells = (byte[][]) Game.get("cells", g.get("board"));
                    for (byte[] column : cells) {
                        Arrays.fill(column, (byte) 0);
                    }
                    Game.set(g.cls("Board"), "dirty", true);
                    // With 19 pushes counted and frameCount 3 short of the shortened interval
                    // (interval - 6), one frame gives the 20th push. On the cleared board that
                    // push ends the fight.
                    g.set("bossHits", 19);
                    put(g, 16384, 30000);
                    g.set("frameCount", interval - 6);
                    g.frame();
                    assertEquals(20, g.i("bossHits"));
                    break;
                case 3: // slot machine: a hit pulls the arm and spins the reels, ten blow it up
                    assertNotNull(g.get("slotBaseSprite"));
                    shootSlot(g);
                    assertEquals(1, g.i("bossHits"));
                    assertEquals(1, g.i("bossState"));
                    g.frames(3);
                    assertTrue(g.i("slotArmStep") > 0);
                    for (int i = 0; i < 10 && g.i("bossState") != 3; i++) {
                        shootSlot(g);
                    }
                    assertEquals(3, g.i("bossState"));
                    break;
                default: // rival paddle: five points win
                    assertNotNull(g.get("rivalPaddle"));
                    scoreOnRival(g, 1);
                    assertEquals(1, g.i("bossHits"));
                    scoreOnRival(g, 4);
                    break;
            }
            // After any of the wins, up to 100 frames run for the fight to hand over to state 50.
            // outcome 1 marks a win.
            for (int k = 0; k < 100 && g.i("state") == 5; k++) {
                g.frame();
            }
            assertEquals("world " + world, 50, g.i("state"));
            assertEquals(1, g.i("outcome"));

            // Lost: ball 0 goes out until the fight gives up (once, or five times against the rival).
            boss(g, world);
            launch(g);
            // Up to five misses are made. Ball 0 is put at (16384, 40000), out of play; each time
            // a new ball appears it is launched again, until the state leaves 5. State 8, reached
            // with bossMode still on, is where the loss lands.
            for (int i = 0; i < 5 && g.i("state") == 5; i++) {
                put(g, 16384, 40000);
                g.frames(2);
                for (int k = 0; k < 60 && g.i("ballCount") == 0 && g.i("state") == 5; k++) {
                    g.frame();
                }
                if (g.i("state") == 5) {
                    g.tap(-5);
                }
            }
            g.until(8, 2);
            assertTrue(g.b("bossMode"));
        }
    }

    @Test
    public void afterABossTheShopAndWorldSelectOrTheContinueBoxAndRetry() throws Exception {
        Game g = Game.newGame();
        boss(g, 0);
        launch(g);
        // Ten cannon hits win world 0's fight. state 50 must follow within 30 frames.
        shootCannon(g, 10);
        g.until(50, 30);
        assertEquals(1, g.i("outcome"));
        // While leftover bricks remain, stateTimer stays below 1000. The wait ends once it holds a
        // clock reading, which the next line backdates by five seconds.
        for (int k = 0; k < 300 && g.l("stateTimer") < 1000; k++) {
            g.frame(); // the leftover bricks go one per frame
        }
        g.set("stateTimer", System.currentTimeMillis() - 5000); // the 4 s result text has passed
        g.until(27, 100);
        g.frame();
        // After the tally the shop (state 39) opens, already on level 10, the next world's first
        // level.
        assertEquals(39, g.i("state"));
        assertEquals(10, g.i("level"));
        assertNotNull(Game.get("specialItemSprite", g.canvas));
        g.set("money", 16500L); // the price of world 1's first collectible
        // Key -2 moves down the shop list one index per tap, until index 12.
        while (g.i("shopIndex") < 12) {
            g.tap(-2); // world 1's first collectible, now unlocked
        }
        // Fire opens the confirm box (state 40), and a second fire buys. Slot 10 of itemsCollected
        // then records the purchase.
        g.tap(-5);
        assertEquals(40, g.i("state"));
        g.tap(-5);
        g.frame();
        assertTrue(((boolean[]) g.get("itemsCollected"))[10]);
        g.tap(-5);
        g.until(39, 2);
        // Key -6 leaves the shop. State 21 is passed for one frame on the way to world select
        // (49), and the boss flag is cleared.
        g.tap(-6);
        assertEquals(21, g.i("state"));
        g.frame();
        assertEquals(49, g.i("state"));
        assertEquals(10, g.i("level"));
        assertFalse(g.b("bossMode"));

        boss(g, 0);
        launch(g);
        // A single lost ball ends this fight: bossCounter goes to 1, then state 29 and then the
        // continue box (8) follow, one frame each.
        put(g, 16384, 40000);
        g.frame();
        assertEquals(1, g.i("bossCounter"));
        g.frame();
        assertEquals(29, g.i("state"));
        g.frame();
        assertEquals(8, g.i("state"));
        assertEquals(0, g.i("selection"));
        // Fire on selection 0 starts the staged boss load (12345). The retried fight starts over:
        // bossCounter is 0, one ball is in play, and the cannon is back in state 4.
        g.tap(-5);
        assertEquals(12345, g.i("state"));
        g.until(5, 3);
        assertTrue(g.b("bossMode"));
        assertEquals(0, g.i("bossCounter"));
        assertEquals(1, g.i("ballCount"));
        launch(g);
        assertEquals(4, f(g, "cannonState"));
    }

    @Test
    public void bossRushChainsRivalFightsWithRisingPrizes() throws Exception {
        Game g = Game.newGame();
        g.set("level", 50);
        // Continuing from level 50 starts the boss rush at world 5 against rival level 0.
        g.call("continueGame");
        assertEquals(5, g.i("world"));
        assertEquals(0, g.i("rivalLevel"));
        assertTrue(g.b("bossChain"));
        // reloadStep is reset so the staged load starts from its first step.
        Game.set(g.cls("UiState"), "reloadStep", 0);
        g.set("state", 12345); // the staged boss load; state 13 would open the upsell
        g.until(5, 3);
        g.frame();
        assertEquals(10000, g.i("bossReward"));
        launch(g);
        // Money is read before the five points so the check isolates the 10000 prize. The win
        // moves straight on to world 6 while the state stays 5.
        long money = g.l("money");
        scoreOnRival(g, 5);
        assertEquals(5, g.i("state"));
        assertEquals(6, g.i("world"));
        assertEquals(1, g.i("rivalLevel"));
        assertEquals(money + 10000, g.l("money"));
        assertEquals(0, g.i("bossHits"));
        assertEquals(20000, g.i("bossReward")); // shown by the next world's prize box

        // Winning the last world's fight ends the rush (outcome 2) in world select.
        g.set("world", 9);
        g.set("rivalLevel", 4);
        launch(g);
        scoreOnRival(g, 5);
        assertEquals(2, g.i("outcome"));
        g.set("stateTimer", System.currentTimeMillis() - 5000); // the 4 s result text has passed
        g.until(21, 100);
        g.frames(2);
        assertEquals(49, g.i("state"));
        assertFalse(g.b("bossRush"));
    }

    @Test
    public void shopSellsLivesAndCollectiblesAndCompletesAWorld() throws Exception {
        Game g = Game.newGame();
        // The test starts from a world-0 boss win: level 9 and state 27, with enough money for the
        // purchases below.
        g.set("money", 100000);
        g.set("level", 9);
        g.set("state", 27); // as the world-0 boss, won, leaves state 50
        g.frames(2);
        assertEquals(39, g.i("state"));
        // Index 0 costs 10000 and adds one life, taking money from 100000 to 90000 and lives to
        // 11. The fire tap after it closes a box before the shop is back in state 39.
        g.tap(-5); // index 0: extra life
        assertEquals(90000, g.l("money"));
        assertEquals(11, g.i("lives"));
        g.tap(-5);
        g.until(39, 2);

        g.tap(-2); // index 1: the special item is drawn
        g.frame();
        assertEquals(1, g.i("shopIndex"));
        assertNotNull(Game.get("specialItemSprite", g.canvas));

        g.tap(-2); // index 2: world 0's first collectible, $1500, with a confirm box
        g.tap(-5);
        assertEquals(40, g.i("state"));
        g.tap(-5);
        g.frame();
        // A $1500 purchase takes money from 90000 to 88500.
        boolean[] items = (boolean[]) g.get("itemsCollected");
        assertTrue(items[0]);
        assertEquals(88500, g.l("money"));
        g.tap(-5);
        g.until(39, 2);

        // Marks the items in the game's own array, since reflection hands back the live array.
        for (int i = 1; i < 9; i++) {
            items[i] = true; // the rest of world 0 but its last item, caught in play
        }
        // Starting from index 2, nine taps reach index 11. That is world 0's last item, slot 9,
        // the one not yet owned.
        for (int i = 0; i < 9; i++) {
            g.tap(-2);
        }
        // Buying the last item completes world 0: state 41 and worldCompleted[0]. After ten
        // frames, -6 goes back to the shop.
        g.tap(-5);
        g.tap(-5);
        g.frame();
        assertEquals(41, g.i("state"));
        assertTrue(((boolean[]) g.get("worldCompleted"))[0]);
        g.frames(10);
        g.tap(-6);
        assertEquals(39, g.i("state"));
    }
}
