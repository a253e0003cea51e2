/*
 * Boots the game to the main menu, checking the counts and state it reaches on the way. It then
 * loads every sprite and plain image the resource tools write and checks that each one decodes.
 * Game's helpers read fields by name, run frames until a state is reached, and press keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startUpReachesTheMainMenu() throws Exception {
        Game game = Game.start();
        assertEquals(10, game.i("state"));
        game.frame();
        // 70 matches the record count MakeLevels writes at the head of levels.dat.
        assertEquals(70, game.i("levelCount"));
        assertNotNull(game.get("logoSprite"));
        game.until(1001, 200); // the intro
        game.until(1005, 20); // the splash loading
        // 354 is the table size MakeResources.strings writes, empty slots included.
        assertEquals(354, ((String[]) game.get("strings")).length);
        for (String item : (String[]) game.get("mainMenuItems")) {
            assertTrue(item.trim().length() > 0);
        }
        game.press(-3); // "Yes" to "Enable Sounds ?"
        game.press(-5);
        assertEquals(20, game.i("state"));
        assertTrue(game.b("soundOn"));
    }

    /** Every sprite the code loads, with the metrics it loads it with, decodes. */
    @Test
    public void everySpriteDecodes() throws Exception {
        Game game = Game.atMenu();
        // Each pair is {image id, metrics id}, the same pairs MakeResources passes to sprite and
        // font.
        int[][] loads = {{7, 52}, {16, 57}, {17, 58}, {18, 59}, {19, 60}, {20, 61}, {21, 62}, {22, 63}, {23, 64},
                {33, 65}, {35, 66}, {34, 67}, {36, 68}, {37, 69}, {39, 70}, {38, 71}, {43, 72}, {44, 73},
                {45, 74}, {41, 75}, {40, 53}, {46, 76}, {47, 77}, {48, 78}, {49, 79}, {50, 80}};
        int[] images = {0, 1, 2, 3, 4, 8, 9, 10, 11, 12, 13, 14, 24, 25, 26, 27, 28, 29, 30, 31, 32, 42, 51};
        for (int[] load : loads) {
            Object s = game.create("Sprite");
            Game.call(s, "load", load[0], load[1]);
            for (Object frame : (Object[]) Game.get("frames", s)) {
                assertNotNull("sprite " + load[0], frame);
            }
        }
        for (int id : images) {
            Object s = game.create("Sprite");
            // Metrics id -1 loads the image alone, since MakeResources writes these ids without a
            // metrics block.
            Game.call(s, "load", id, -1);
            assertTrue("image " + id, ((Number) Game.call(s, "width")).intValue() > 0);
        }
    }
}
