/*
 * JUnit tests that drive the game through the Game helper, which reads and writes fields and calls
 * methods by name, runs frames and taps keys. Helpers set up a level through the staged loading,
 * step to the launch prompt, clear the board down to one brick or run frames until a given state
 * is reached. The tests cover load and cellAt indexing, hitCell rules, bounces off bricks and
 * rectangles, drop-mode row feeding and laser beams, and the run from the last brick through the
 * tally to the next level. Array rows and grid rows differ by originY, which is 2 on level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BoardTest {
    // Keys: FIRE launches and fires, '5' selects without the softkey's pause.
    private static final int FIRE = -5, FIVE = 53;

    /** From the main menu, level n through the staged loading (state 13), as New game ends. */
    private static Game level(int n) throws Exception {
        Game g = Game.atMenu();
        g.set("level", n);
        g.set("selection", 0);
        g.set("state", 13);
        g.until(5, 20);
        return g;
    }

    /** Through the story and the intro or challenge box to the launch prompt (levelPhase 1). */
    private static void toLaunch(Game g) throws Exception {
        // tap runs a frame first: a key on the frame that opens the level-1 story would launch the ball.
        for (int i = 0; i < 40 && !(g.i("state") == 5 && g.i("levelPhase") == 1); i++) {
            g.tap(FIVE);
        }
        assertEquals(5, g.i("state"));
        assertEquals(1, g.i("levelPhase"));
    }

    private static Object ball(Game g) throws Exception {
        return ((Object[]) g.get("balls"))[0];
    }

    private static byte[][] cells(Object board) throws Exception {
        return (byte[][]) Game.get("cells", board);
    }

    private static byte[][] copy(byte[][] a) {
        // A deep copy, because dropRow shifts the live arrays in place.
        byte[][] b = new byte[a.length][];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i].clone();
        }
        return b;
    }

    private static int bricks(Object board) throws Exception {
        int count = 0;
        for (byte[] column : cells(board)) {
            for (byte cell : column) {
                count += cell != 0 ? 1 : 0;
            }
        }
        return count;
    }

    /** The board as if all but one brick were gone (queued rows too): one plain brick 4 rows above the ball. */
    private static void leaveOneBrick(Game g) throws Exception {
        Object board = g.get("board");
        Class<?> B = g.cls("Board");
        for (String name : new String[] {"cells", "cellHits", "codes"}) {
            for (byte[] column : (byte[][]) Game.get(name, board)) {
                Arrays.fill(column, (byte) 0);
            }
        }
        Object ball = ball(g);
        // Turns the ball's centre into an array column by removing the playfield corner and
        // originX.
        int column = (Game.i(ball, "posX") - 2304) / 2560 - Game.i(B, "originX");
        int row = (Game.i(ball, "posY") - Game.i(ball, "radius") - 3328) / 1280 - Game.i(B, "originY") - 4;
        cells(board)[column][row] = 1;
        // With rowShift equal to the queue size, recount adds nothing for queued rows.
        Game.set(B, "rowShift", (int) ((byte[]) Game.get("record", board))[6]);
        // The next draw recounts, so remaining becomes 1.
        Game.set(B, "dirty", true);
    }

    /**
     * Runs frames until state is reached, pressing '5' on a story page or challenge result that
     * stays up. State 50 shows its result for 4 s of real time, so its frames are paced.
     */
    private static void through(Game g, int state) throws Exception {
        // A real-time deadline, since state 50 is paced by the clock rather than by frames.
        long end = System.currentTimeMillis() + 10000;
        while (g.i("state") != state && System.currentTimeMillis() < end) {
            int before = g.i("state");
            g.frame();
            int now = g.i("state");
            if (now == before && (now == 33 || now == 42)) {
                g.press(FIVE);
            } else if (now == 50) {
                Thread.sleep(20);
            }
        }
        assertEquals(state, g.i("state"));
    }

    @Test
    public void launchedBallBreaksABrickAndBouncesBack() throws Exception {
        Game g = Game.newGame();
        toLaunch(g);
        Class<?> B = g.cls("Board");
        Object board = g.get("board");
        int remaining = Game.i(B, "remaining");
        // remaining also counts queued rows, while bricks counts only the grid; each should fall
        // by exactly one.
        int bricks = bricks(board);
        g.tap(FIRE);
        Object ball = ball(g);
        int velY = Game.i(ball, "velY");
        for (int i = 0; i < 60 && Game.i(B, "remaining") == remaining; i++) {
            // Taken before each frame, so after the loop it holds the velocity from just before
            // the brick broke.
            velY = Game.i(ball, "velY");
            g.frame();
        }
        assertEquals(remaining - 1, Game.i(B, "remaining"));
        assertEquals(bricks - 1, bricks(board));
        assertTrue(velY < 0);
        assertTrue(Game.i(ball, "velY") > 0);
    }

    @Test
    public void lastBrickEndsTheLevelAndTheTallyGoesOneFourSixUpsell() throws Exception {
        Game g = Game.newGame();
        int[] levels = {1, 4, 6};
        for (int step = 0; step < 3; step++) {
            assertEquals(levels[step], g.i("level"));
            toLaunch(g);
            g.tap(FIRE);
            leaveOneBrick(g);
            for (int i = 0; i < 60 && g.i("state") == 5; i++) {
                g.frame();
            }
            assertEquals(0, Game.i(g.cls("Board"), "remaining"));
            through(g, 50);
            through(g, 14);
            long money = g.l("money");
            g.tap(FIVE);
            assertEquals(0, g.l("timeLeft"));
            assertTrue(g.l("money") > money);
            if (step < 2) {
                assertEquals(53, g.i("state"));
                g.frame();
                assertEquals(5, g.i("state"));
            } else {
                assertEquals(54, g.i("state"));
            }
        }
    }

    @Test
    public void beamStopsAtTheFirstBrickAndSparesKindFour() throws Exception {
        Game g = level(1);
        toLaunch(g);
        Object board = g.get("board");
        Class<?> P = g.cls("Paddle");
        byte[][] cellHits = (byte[][]) Game.get("cellHits", board);
        Game.call(g.get("paddle"), "setFlag", 8); // the laser bonus
        boolean sparedKindFour = false;
        for (int shot = 0; shot < 3; shot++) {
            Thread.sleep(210); // the paddle fires at most one beam per 200 ms
            g.tap(FIRE); // beams alternate left and right
            String side = ((int[]) Game.get("leftBeamYs", P))[0] > 0 ? "left" : "right";
            int[] xs = (int[]) Game.get(side + "BeamXs", P), ys = (int[]) Game.get(side + "BeamYs", P);
            // Level 1 has originX 0, so the grid column is also the array column.
            int column = (xs[0] - 2304) / 2560;
            int row = 19;
            // Scans up from grid row 19 to the lowest brick in the beam's column.
            while (row > 0 && (byte) Game.call(board, "cellAt", column, row) == 0) {
                row--;
            }
            byte kind = (byte) Game.call(board, "cellAt", column, row);
            // Subtracting 2 turns the grid row into an array row, since originY is 2.
            int hitsLeft = cellHits[column][row - 2];
            int y = ys[0];
            for (int i = 0; i < 30 && ys[0] > 0; i++) {
                y = ys[0];
                g.frame();
            }
            assertEquals(-1, ys[0]);
            assertEquals(0, Game.i(g.get("paddle"), "travel")); // the paddle is back from its recoil
            // The last y seen lies in the cell just below the brick, hence the extra 1280.
            assertEquals(row, (y - 1280 - 3328) / 1280); // stopped at the lowest brick of its column
            if (kind == 4) {
                sparedKindFour = true;
                assertEquals(4, (byte) Game.call(board, "cellAt", column, row));
                assertEquals(hitsLeft, cellHits[column][row - 2]);
            } else if (hitsLeft > 0) {
                assertEquals(hitsLeft - 1, cellHits[column][row - 2]);
            } else {
                assertEquals(0, (byte) Game.call(board, "cellAt", column, row));
            }
        }
        assertTrue(sparedKindFour);
    }

    @Test
    public void dropModeAddsARowEveryDropInterval() throws Exception {
        Game g = level(6);
        Class<?> B = g.cls("Board");
        Object board = g.get("board");
        assertTrue((Boolean) Game.get("dropping", B));
        toLaunch(g);
        Game.call(g.get("paddle"), "setFlag", 2); // the catch bonus: the ball comes back and stays put
        g.tap(FIRE);
        int interval = g.i("dropInterval");
        // The drop happens on the frame that follows, checked just below.
        while (g.i("frameCount") < interval - 1) {
            g.frame();
        }
        assertEquals(5, g.i("state"));
        assertTrue(g.b("ballLaunched"));
        assertEquals(0, Game.i(B, "rowShift"));
        // Snapshot taken on the frame before the drop.
        byte[][] before = copy(cells(board));
        g.frame();
        assertEquals(1, Game.i(B, "rowShift"));
        byte[] record = (byte[]) Game.get("record", board);
        int columns = Game.i(B, "columns");
        for (int c = 0; c < columns; c++) {
            for (int r = 1; r < Game.i(B, "rows"); r++) {
                assertEquals(before[c][r - 1], cells(board)[c][r]);
            }
            // The first drop takes pattern row queued - 1, the same source dropRow uses.
            assertEquals(record[7 + (record[6] - 1) * columns + c], cells(board)[c][0]); // the last queued row
        }
    }

    /** True when drawing strings[index] as the intro title changes no pixel of the screen. */
    private static boolean titleShows(Game g, int index) throws Exception {
        int[] before = new int[128 * 128], after = new int[128 * 128];
        g.screen.getRGB(before, 0, 128, 0, 0, 128, 128);
        Game.set(g.cls("Sprite"), "graphics", g.g);
        Game.set(((Object[]) g.get("fonts"))[1], "palette", 1);
        g.call("drawText", g.g, 1, 64, 45, ((String[]) g.get("strings"))[index], 1);
        g.screen.getRGB(after, 0, 128, 0, 0, 128, 128);
        return Arrays.equals(before, after);
    }

    @Test
    public void bonusBoardShowsItsTitleAndEndsInTheTally() throws Exception {
        Game g = level(1);
        g.set("level", 60);
        g.set("state", 53); // next level: bonus boards step by one
        g.frame();
        assertEquals(61, g.i("level"));
        assertEquals(5, g.i("state"));
        assertTrue((Boolean) Game.get("bonusStage", g.cls("Board")));
        g.frame(); // the intro box; a normal level 61 would open the upsell instead
        assertEquals(5, g.i("state"));
        assertTrue(titleShows(g, 224));
        assertFalse(titleShows(g, 25 + (Integer) Game.call(g.canvas, "worldIndex", g.i("world"))));
        toLaunch(g);
        g.tap(FIRE);
        leaveOneBrick(g);
        through(g, 50);
        through(g, 14);
        g.tap(FIVE);
        assertEquals(0, g.l("timeLeft"));
        assertEquals(54, g.i("state")); // the trial: no level after the tally
    }

    @Test
    public void cellAtCountsGridCellsFromTheOrigin() throws Exception {
        Game g = Game.atMenu();
        Object board = g.create("Board");
        Game.call(board, "load", 50); // 9 x 16 at (1, 4), four full rows
        cells(board)[2][3] = 7;
        // Grid (3, 7) minus origin (1, 4) is array (2, 3).
        assertEquals(7, (byte) Game.call(board, "cellAt", 3, 7));
        assertEquals(1, (byte) Game.call(board, "cellAt", 1, 4));
        // Grid column 9 is array column 8, the last of 9 columns.
        assertEquals(1, (byte) Game.call(board, "cellAt", 9, 4));
        assertEquals(0, (byte) Game.call(board, "cellAt", 2, 3)); // cells[2][3] is grid (3, 7), not (2, 3)
        assertEquals(0, (byte) Game.call(board, "cellAt", 0, 4));
        // Grid column 10 is array column 9, one past the end.
        assertEquals(0, (byte) Game.call(board, "cellAt", 10, 4));
        // Grid row 20 is array row 16, equal to rows and so outside.
        assertEquals(0, (byte) Game.call(board, "cellAt", 1, 20));
        assertEquals(0, (byte) Game.call(board, "cellAt", -1, 5));
        assertEquals(0, (byte) Game.call(board, "cellAt", 1, -1));
    }

    @Test
    public void hitCellRules() throws Exception {
        Game g = level(1);
        Class<?> B = g.cls("Board");
        // Grid row 12 is array row 10.
        Object board = g.get("board"); // origin (0, 2); array row 10 is empty on level 1
        byte[][] cells = cells(board), cellHits = (byte[][]) Game.get("cellHits", board),
                codes = (byte[][]) Game.get("codes", board);
        cells[0][10] = 5;
        cellHits[0][10] = 1;
        codes[0][10] = 3;
        cells[1][10] = 4;
        cells[2][10] = 3;
        codes[2][10] = 29;
        // Baselines for the counters checked after each call.
        int remaining = Game.i(B, "remaining"), hits = Game.i(B, "hits"), bonuses = g.i("activeBonuses");

        Game.call(board, "hitCell", 0, 12, true, 0, false, false); // an extra hit left: it only loses it
        assertEquals(5, cells[0][10]);
        assertEquals(0, cellHits[0][10]);
        assertEquals(hits + 1, Game.i(B, "hits"));
        assertEquals(remaining, Game.i(B, "remaining"));
        Game.call(board, "hitCell", 0, 12, true, 0, false, false); // breaks, drops bonus code 3 (type 2)
        assertEquals(0, cells[0][10]);
        assertEquals(remaining - 1, Game.i(B, "remaining"));
        assertEquals(bonuses + 1, g.i("activeBonuses"));
        assertEquals(2, Game.i(((Object[]) g.get("bonuses"))[bonuses], "type"));

        Game.call(board, "hitCell", 1, 12, false, 0, false, false); // kind 4 without damage
        assertEquals(4, cells[1][10]);
        // Non-damaging, but still the third counted hit.
        assertEquals(hits + 3, Game.i(B, "hits"));

        Game.call(board, "hitCell", 2, 12, true, 0, false, false); // code 29: the collectible, not a bonus
        assertEquals(0, cells[2][10]);
        // The collectible takes the broken cell's top-left, 2 x 2560 + 2304.
        assertEquals(2 * 2560 + 2304, g.i("itemX"));
        assertEquals(12 * 1280 + 3328, g.i("itemY"));
        assertEquals(bonuses + 1, g.i("activeBonuses"));

        Game.call(board, "hitCell", 3, 12, true, 0, false, false); // an empty cell is not a hit
        // The hit on the collectible brick was the fourth; the empty cell adds none.
        assertEquals(hits + 4, Game.i(B, "hits"));
    }

    @Test
    public void ballsBounceOffBricksAndRectsByTheSideTheyHit() throws Exception {
        Game g = level(1);
        Class<?> B = g.cls("Board");
        Object board = g.get("board");
        for (byte[] column : cells(board)) {
            Arrays.fill(column, (byte) 0);
        }
        int hits = Game.i(B, "hits");

        // From below: both top corners in brick (5, 10), which is hit once; velY flips.
        cells(board)[5][8] = 1;
        Object ball = g.create("Ball", 64 << 8, 70 << 8, 256, -1024);
        Game.call(board, "collide", ball);
        assertTrue(Game.i(ball, "velY") > 0);
        assertTrue(Game.i(ball, "velX") > 0);
        assertEquals(0, cells(board)[5][8]);
        assertEquals(hits + 1, Game.i(B, "hits"));

        // From the left: both right corners in bricks (5, 10) and (5, 11), each hit; velX flips.
        cells(board)[5][8] = 1;
        cells(board)[5][9] = 1;
        ball = g.create("Ball", 57 << 8, 67 << 8, 1024, 256);
        Game.call(board, "collide", ball);
        assertTrue(Game.i(ball, "velX") < 0);
        assertTrue(Game.i(ball, "velY") > 0);
        assertEquals(0, cells(board)[5][8] | cells(board)[5][9]);
        // One hit from the first case plus one for each of the two bricks.
        assertEquals(hits + 3, Game.i(B, "hits"));

        // ballInRect: a 10 x 10 px rect at (59, 63) px, grid-relative 8.8.
        ball = g.create("Ball", 64 << 8, 75 << 8, 256, -1024);
        assertTrue((Boolean) Game.call(board, "ballInRect", ball, 5 * 2560, 10 * 1280, 2560, 2560));
        assertTrue(Game.i(ball, "velY") > 0);
        ball = g.create("Ball", 64 << 8, 90 << 8, 256, -1024);
        int velY = Game.i(ball, "velY");
        // At 90 px the ball is well below the rectangle's bottom at 73 px, so no corner is inside
        // and velY is left unchanged.
        assertFalse((Boolean) Game.call(board, "ballInRect", ball, 5 * 2560, 10 * 1280, 2560, 2560));
        assertEquals(velY, Game.i(ball, "velY"));
    }
}
