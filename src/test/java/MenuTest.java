/*
 * Drives the menu screens of the game through the Game harness. Each test starts at the main menu,
 * feeds key codes with press and frame, and reads the game's private fields by name to check the
 * state number, the selected row and the screen pixels. The helpers at the end chain these steps:
 * open walks up the main menu with wrap-around and selects, step pairs one press with one frame,
 * and shows redraws text onto a copy of the 128 by 128 screen to prove that text is already on it.
 * Row numbers in the comments follow the first-run menu of seven rows, where "Continue" is absent.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
    /**
     * Negative key codes for the directions, fire and the two softkeys, the same codes keyMask
     * maps in keyMaskBitsAndPressedVersusHeld; digit keys are passed as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SOFT_RIGHT = -7;

    @Test
    public void mainMenuMovesWrapsAndSelects() throws Exception {
        Game g = Game.atMenu();
        g.frame();
        assertEquals(7, Game.i(g.canvas, "menuItemCount")); // first run: "Continue" is hidden
        step(g, DOWN);
        assertEquals(1, g.i("selection"));
        // The digit '8' moves the selection down like DOWN, and '2' below moves it up like UP, so
        // both paths land on the expected row.
        step(g, '8');
        assertEquals(2, g.i("selection"));
        step(g, UP);
        step(g, '2');
        assertEquals(0, g.i("selection"));
        // Row 0 minus one wraps to row 6, the last of the seven first-run rows.
        step(g, UP);
        assertEquals(6, g.i("selection"));
        g.set("firstRun", false); // as startLevel or a loaded save leaves it
        g.frame();
        // Clearing firstRun inserts "Continue" as row 1, so the menu grows to eight rows and
        // string 2 becomes that row's label; the selection stays at 6, still in range.
        assertEquals(8, Game.i(g.canvas, "menuItemCount"));
        assertEquals(((String[]) g.get("strings"))[2], ((String[]) g.get("mainMenuItems"))[1]);
        // RIGHT steps down like DOWN, so 6 becomes 7, the new last row, and '6' then wraps 7 to 0.
        step(g, RIGHT);
        assertEquals(7, g.i("selection"));
        step(g, '6');
        assertEquals(0, g.i("selection"));
        // LEFT steps up, wrapping 0 back to 7.
        step(g, LEFT);
        step(g, '5'); // entry 7: buy the full game
        assertEquals(54, g.i("state"));
    }

    @Test
    public void settingsToggleAndEraseWipesTheSave() throws Exception {
        Game g = Game.atMenu();
        g.set("money", 5000);
        // The money set above lets the erase step below show that No keeps it and Yes resets it.
        step(g, DOWN);
        step(g, FIRE); // first-run row 1 is Settings
        assertEquals(47, g.i("state"));
        // Sound starts off and vibration on, so the first settings row turns sound on and the
        // second turns vibration off.
        step(g, FIRE);
        assertTrue(g.b("soundOn"));
        step(g, DOWN);
        step(g, FIRE);
        assertFalse(g.b("vibrationOn"));
        step(g, BACK); // saves
        assertEquals(20, g.i("state"));
        // Back at the main menu the selection is 0 again, so DOWN reaches Settings once more;
        // inside settings, UP from row 0 wraps to the last row.
        step(g, DOWN);
        step(g, FIRE);
        step(g, UP); // wraps to "erase data"
        step(g, FIRE);
        // The confirm box records the settings state as where to return, so No goes back to 47
        // with the money untouched.
        assertEquals(40, g.i("state"));
        assertEquals(47, g.i("confirmReturnState"));
        step(g, FIRE); // No
        assertEquals(47, g.i("state"));
        assertEquals(5000, g.l("money"));
        step(g, FIRE);
        // LEFT moves the confirm box from No to Yes.
        step(g, LEFT); // Yes
        step(g, FIRE); // 52 wipes the save, then 38 tells so
        assertEquals(38, g.i("state"));
        // The wipe resets money to the new-game amount of 100 and also rewrites the stored record,
        // which load below proves by replacing 777 with 100.
        assertEquals(100, g.l("money"));
        g.set("money", 777);
        g.call("load");
        assertEquals(100, g.l("money")); // the record now holds the new-game values
        assertTrue(g.b("firstRun"));
    }

    @Test
    public void helpPagesForwardAndBack() throws Exception {
        Game g = Game.atMenu();
        step(g, DOWN);
        step(g, DOWN);
        step(g, FIRE); // first-run row 2 is Help
        assertEquals(23, g.i("state"));
        // Help pages are numbered through selection starting at 3; each FIRE turns one page
        // forward and each BACK one page back, and the same page redraws the same pixels.
        assertEquals(3, g.i("selection"));
        int[] first = pixels(g.screen);
        step(g, FIRE);
        assertEquals(4, g.i("selection"));
        assertFalse(Arrays.equals(first, pixels(g.screen)));
        step(g, BACK);
        assertEquals(3, g.i("selection"));
        assertArrayEquals(first, pixels(g.screen));
        // BACK on the first page leaves help for the main menu with the selection reset to 0.
        step(g, BACK);
        assertEquals(20, g.i("state"));
        assertEquals(0, g.i("selection"));
    }

    @Test
    public void aboutShowsFourPagesWithTheSuiteVersion() throws Exception {
        Game g = Game.atMenu();
        open(g, 4); // first-run row 3 is About
        assertEquals(24, g.i("state"));
        assertEquals(0, g.i("selection"));
        // The expected version is read from the MIDlet-Version attribute of the jar's manifest, so
        // it matches whatever jar the game is loaded from.
        String version;
        try (JarFile jar = new JarFile(Game.JAR)) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        String label = ((String[]) g.get("strings"))[119] + " ";
        // String 119, a space and the version must already be on screen at 64, 95 in font 0 with
        // palette 1; the check against "null" shows the version was actually found.
        assertTrue(shows(g, 0, 1, 64, 95, label + version));
        assertFalse(shows(g, 0, 1, 64, 95, label + "null"));
        // Pages run from 0 to 3: one page forward and back returns to 0, three forwards reach page
        // 3 while staying in state 24, and one more FIRE leaves for the main menu.
        step(g, FIRE);
        step(g, BACK);
        assertEquals(0, g.i("selection"));
        step(g, FIRE);
        step(g, FIRE);
        step(g, FIRE);
        assertEquals(3, g.i("selection"));
        assertEquals(24, g.i("state"));
        step(g, FIRE);
        assertEquals(20, g.i("state"));
    }

    @Test
    public void storyScreenShowsMoneyAndGoesBack() throws Exception {
        Game g = Game.atMenu();
        open(g, 3); // first-run row 4 is the story screen
        assertEquals(43, g.i("state"));
        // The story screen opens with its text already wrapped.
        assertTrue(g.b("textWrapped"));
        int[] before = pixels(g.screen);
        // Money changes before the next frame, so a differing screen shows the story screen draws
        // the current money each frame even though FIRE changes no state here.
        g.set("money", 987654);
        step(g, FIRE); // select does nothing here
        assertEquals(43, g.i("state"));
        assertFalse(Arrays.equals(before, pixels(g.screen)));
        step(g, BACK);
        assertEquals(20, g.i("state"));
    }

    @Test
    public void exitConfirmYesEndsTheMidlet() throws Exception {
        Game g = Game.atMenu();
        open(g, 2); // first-run row 5 is Exit (entry 6)
        assertEquals(40, g.i("state"));
        // On No, the exit confirm returns to the main menu, state 20.
        assertEquals(20, g.i("confirmReturnState"));
        step(g, FIRE); // No
        assertEquals(20, g.i("state"));
        open(g, 2);
        // RIGHT moves to Yes here, as LEFT does in the settings confirm.
        step(g, RIGHT); // Yes
        step(g, FIRE);
        assertEquals(-1, g.i("state"));
        // The game's own loop thread (10 ms passes) sees state -1 and calls destroyApp.
        for (int i = 0; i < 100 && !g.destroyed(); i++) {
            // Polls for up to 100 passes of 10 ms, one second in all, before the final assertion
            // decides.
            Thread.sleep(10);
        }
        assertTrue(g.destroyed());
    }

    @Test
    public void keyMaskBitsAndPressedVersusHeld() throws Exception {
        Game g = Game.atMenu();
        // Each pair is a key code and its expected bit; -8 and the letter 'a' map to no bit, and
        // the digits take bits 128 through 65536 in the order 1 to 9, then 0.
        int[][] bits = {{-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {-5, 16}, {-10, 32}, {-11, 64},
            {'1', 128}, {'2', 256}, {'3', 512}, {'4', 1024}, {'5', 2048}, {'6', 4096}, {'7', 8192},
            {'8', 16384}, {'9', 32768}, {'0', 65536}, {'*', 131072}, {'#', 262144},
            {-7, 0x80000}, {-6, 0x100000}, {-8, 0}, {'a', 0}};
        for (int[] bit : bits) {
            assertEquals("key " + bit[0], bit[1], mask(g, bit[0]));
        }
        // Fire, '5' and the right softkey share one group: 16 | 2048 | 0x80000 = 0x80810; the next
        // two lines check the up/left group, 1 | 4 | 256 | 1024 = 0x505, and the down/right group,
        // 2 | 8 | 4096 | 16384 = 0x500a.
        assertEquals(0x80810, mask(g, FIRE) | mask(g, '5') | mask(g, SOFT_RIGHT));
        assertEquals(0x505, mask(g, UP) | mask(g, LEFT) | mask(g, '2') | mask(g, '4'));
        assertEquals(0x500a, mask(g, DOWN) | mask(g, RIGHT) | mask(g, '6') | mask(g, '8'));

        g.frame();
        // RIGHT held over two frames moves the selection only once, from 0 to 1: pressedKeys
        // carries the bit only on the frame the key went down, heldKeys for as long as it stays
        // down.
        g.hold(RIGHT);
        g.frame();
        assertEquals(8, g.i("pressedKeys")); // new this frame
        g.frame();
        assertEquals(0, g.i("pressedKeys")); // still held, no new press
        assertEquals(8, g.i("heldKeys"));
        assertEquals(1, g.i("selection"));
        g.release(RIGHT);
        assertEquals(0, g.i("heldKeys"));

        // A key pressed and released before any frame keeps its held bit until a frame consumes
        // it, so the tap still moves the selection from 1 to 2 and is cleared afterwards.
        g.hold(DOWN);
        g.release(DOWN); // a tap between two frames still counts once
        assertEquals(2, g.i("heldKeys"));
        g.frame();
        assertEquals(2, g.i("pressedKeys"));
        assertEquals(0, g.i("heldKeys"));
        assertEquals(2, g.i("selection"));

        g.hold(BACK); // a softkey stays down for one update only
        g.frame();
        assertEquals(0, g.i("heldKeys"));
    }

    /** Moves up the main menu count rows and selects. */
    private static void open(Game g, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            step(g, UP);
        }
        step(g, FIRE);
    }

    /** A press, then the frame that shows what it did. */
    private static void step(Game g, int code) throws Exception {
        g.press(code);
        g.frame();
    }

    /**
     * Calls the canvas's private keyMask by name with one key code and returns its bit mask.
     */
    private static int mask(Game g, int code) throws Exception {
        return (Integer) Game.call(g.canvas, "keyMask", code);
    }

    /**
     * Copies the whole 128 by 128 screen as ARGB ints with a row stride of 128, so two screens can
     * be compared pixel for pixel.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    /** True when drawing text with the game's font over a copy of the screen changes no pixel. */
    private static boolean shows(Game g, int font, int palette, int x, int y, String text) throws Exception {
        // The text is drawn onto a copy and never onto the live screen, so the comparison is
        // between what is shown and what the text would add.
        Image copy = Image.createImage(128, 128);
        copy.getGraphics().drawImage(g.screen, 0, 0, 0);
        Object sprite = ((Object[]) g.get("fonts"))[font];
        Object before = Game.get("palette", sprite);
        // The sprite's palette and the Sprite class's shared graphics are saved first and restored
        // after drawing, so later frames keep the game's own palette and draw to the game's own
        // graphics.
        Object graphics = Game.get("graphics", g.cls("Sprite"));
        Game.set(sprite, "palette", palette);
        Game.set(g.cls("Sprite"), "graphics", copy.getGraphics());
        g.call("drawText", copy.getGraphics(), font, x, y, text, 1);
        Game.set(sprite, "palette", before);
        Game.set(g.cls("Sprite"), "graphics", graphics);
        return Arrays.equals(pixels(g.screen), pixels(copy));
    }
}
