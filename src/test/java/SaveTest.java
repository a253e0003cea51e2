/*
 * Checks what persists and what the trial blocks: menu sounds, the purchase screens, the paid
 * chapter 4, the saved record and the high-score table. Each test drives the game through the Game
 * harness by key code (-1 up, -2 down, -3 left, -5 fire, -7 right softkey, 53 the '5' key) and
 * reads or sets private fields by name; the assertions made right after a press show it acts
 * without a frame, and frame runs where a screen must update. The save test writes through save,
 * boots a new instance with restart and wipes the store through resetSave in a finally block, so
 * the record does not outlive the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SaveTest {
    // Sound on plays MIDI slices of /s.dat on menu moves; sound off plays nothing.
    @Test
    public void menuSoundsPlayOnlyWithSoundOn() throws Exception {
        Game g = Game.atMenu();
        // With sound off, a menu move loads no sound data, creates no player in slot 2 and leaves
        // currentSound at -1.
        g.press(-2);
        assertNull(g.get("soundData"));
        assertNull(((Object[]) g.get("players"))[2]);
        assertEquals(-1, g.i("currentSound"));

        g = Game.start();
        // A fresh start stops at state 1005 with the sound question; LEFT picks Yes and FIRE
        // reaches the main menu with sound on, after which a menu move loads the sound data and
        // plays sound 2.
        g.until(1005, 400);
        g.press(-3); // "Yes"
        g.press(-5);
        g.until(20, 1);
        assertTrue(g.b("soundOn"));
        g.press(-2);
        assertNotNull(g.get("soundData"));
        assertNotNull(((Object[]) g.get("players"))[2]);
        assertEquals(2, g.i("currentSound"));
    }

    // Menu entry 7 -> upsell -> "Buy now" -> SMS screen -> SMS.send -> 1985 -> exit.
    @Test
    public void buyNowSendsTheSmsAndUnlocksNothing() throws Exception {
        Game g = Game.atMenu();
        // The world mask is kept to show that buying unlocks nothing.
        int unlocked = g.i("unlockedWorlds");
        g.press(-1); // last row: "Buy full game"
        g.press(-5);
        assertEquals(54, g.i("state"));
        g.frame();
        // The upsell puts "Buy now" on the right softkey, which opens the purchase screen, state
        // 1984.
        assertEquals("Buy now", g.get("rightSoftkey"));
        g.press(-7);
        assertEquals(1984, g.i("state"));
        g.frame();
        // The cost shown comes from the DEMO_Cost application property, read through the static
        // instance field of class cMIDlet.
        assertEquals("$5.99", Game.call(Game.get("instance", g.cls("cMIDlet")), "getAppProperty", "DEMO_Cost"));

        // System.out is captured around the send and put back in finally, so later output is not
        // lost even if the press throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            g.press(-5);
        } finally {
            System.setOut(out);
        }
        assertEquals(1985, g.i("state"));
        // The send path prints the recipient and message text; state 1985 follows and the unlocked
        // worlds stay as they were.
        assertTrue(printed.toString().contains("SMS stand-in, nothing sent: to 00000: BUY BLOCKBREAKER"));
        assertEquals(unlocked, g.i("unlockedWorlds"));

        g.frame();
        // FIRE on the screen after sending ends the MIDlet.
        g.press(-5);
        assertTrue(g.destroyed());

        // Even after buying, loading level 7 is still stopped by the upsell.
        g.set("level", 7);
        g.set("state", 13);
        g.frame();
        assertEquals(54, g.i("state"));
    }

    // Continuing into chapter 4 (level 40) costs $1,000,000 once; short of it, no entry.
    @Test
    public void chapterFourCostsAMillionOnce() throws Exception {
        Game g = Game.atMenu();
        g.set("firstRun", false); // a saved game at level 40, chapter 4 not paid
        g.set("level", 40);
        g.set("highestLevel", 39);
        g.set("lastWorldPaid", false);
        g.set("money", 400L);
        // With firstRun cleared, row 1 is Continue, and level 40 unpaid goes to state 21.
        g.press(-2); // "Continue"
        g.press(-5);
        assertEquals(21, g.i("state"));
        g.frame();
        // $400 is short of a million, so state 21 turns into the message of string 229 with money
        // and the paid flag untouched; FIRE on it goes to the main menu rather than back into 21.
        assertEquals(38, g.i("state"));
        assertEquals(((String[]) g.get("strings"))[229], Game.get("messageText", g.canvas));
        g.press(-5);
        assertEquals(20, g.i("state")); // back to the main menu, not the same message again
        assertEquals(400L, g.l("money"));
        assertFalse(g.b("lastWorldPaid"));

        g.set("money", 1500000L);
        g.set("state", 21);
        g.frame();
        // With $1500000 the charge leaves 500000, marks the chapter paid and raises highestLevel
        // to 40.
        assertEquals(500000L, g.l("money"));
        assertTrue(g.b("lastWorldPaid"));
        assertEquals(40, g.i("highestLevel"));
        g.press(-5);
        assertEquals(49, g.i("state"));

        // Paid once, a second pass through state 21 goes on to 49 with no charge.
        g.set("level", 40);
        g.set("state", 21);
        g.frame();
        assertEquals(49, g.i("state"));
        assertEquals(500000L, g.l("money"));
    }

    // Every field save() writes comes back through load() at the next start; resetSave()
    // (New game) wipes the store and the fields.
    @Test
    public void saveRecordSurvivesARestartAndResetWipesIt() throws Exception {
        Game g = Game.atMenu();
        // These are the game's own arrays, so writing into them changes the state that save will
        // write.
        boolean[] seen = (boolean[]) g.get("bonusSeen");
        boolean[] items = (boolean[]) g.get("itemsCollected");
        boolean[] flags = (boolean[]) g.get("worldFlags");
        boolean[] completed = (boolean[]) g.get("worldCompleted");
        long[] scores = (long[]) g.get("highScores");
        g.set("level", 35);
        g.set("profileFlag", 2);
        g.set("unlockedWorlds", 0x87);
        g.set("money", 99999999L);
        seen[0] = seen[13] = true;
        for (int i = 0; i < 10; i++) {
            scores[i] = 5000000L - i * 1000;
        }
        items[0] = items[49] = true;
        g.set("specialItemBought", true);
        flags[4] = completed[0] = true;
        g.set("reservedFlagA", true);
        g.set("reservedFlagB", true);
        g.set("purchaseShown", true);
        g.set("highestLevel", 300);
        g.set("bossMode", true);
        g.set("reservedFlagC", true);
        g.set("lives", 99);
        g.set("world", 4);
        g.set("firstRun", false);
        g.set("lastWorldPaid", true);
        // Copies keep the expected values apart from whatever arrays the restarted game uses.
        boolean[] seenWas = seen.clone();
        boolean[] itemsWas = items.clone();
        boolean[] flagsWas = flags.clone();
        boolean[] completedWas = completed.clone();
        long[] scoresWas = scores.clone();
        g.call("save");
        try {
            g = Game.restart();
            // Restart boots a new instance to state 1005, by which point load has read the record
            // back.
            g.until(1005, 400);
            assertEquals(35, g.i("level"));
            assertEquals(2, g.i("profileFlag"));
            assertEquals(0x87, g.i("unlockedWorlds"));
            assertEquals(99999999L, g.l("money"));
            assertArrayEquals(seenWas, (boolean[]) g.get("bonusSeen"));
            assertArrayEquals(scoresWas, (long[]) g.get("highScores"));
            assertArrayEquals(itemsWas, (boolean[]) g.get("itemsCollected"));
            assertTrue(g.b("specialItemBought"));
            assertArrayEquals(flagsWas, (boolean[]) g.get("worldFlags"));
            assertArrayEquals(completedWas, (boolean[]) g.get("worldCompleted"));
            assertTrue(g.b("reservedFlagA") && g.b("reservedFlagB") && g.b("purchaseShown"));
            assertEquals(300, g.i("highestLevel"));
            assertTrue(g.b("bossMode") && g.b("reservedFlagC"));
            assertEquals(99, g.i("lives"));
            assertEquals(4, g.i("world"));
            assertFalse(g.b("firstRun"));
            assertTrue(g.b("lastWorldPaid"));
        } finally {
            // The wipe runs even when an assertion fails, so no later test starts from this
            // record.
            g.call("resetSave");
        }
        // After the wipe the fields hold new-game values: $100, ten lives, level 0, world mask 3
        // and firstRun set.
        assertEquals(100L, g.l("money"));
        assertEquals(10, g.i("lives"));
        assertEquals(0, g.i("level"));
        assertEquals(3, g.i("unlockedWorlds"));
        assertEquals(0, g.i("highestLevel"));
        assertTrue(g.b("firstRun"));
        assertFalse(g.b("lastWorldPaid") || g.b("bossMode") || g.b("specialItemBought"));
        assertFalse(((boolean[]) g.get("itemsCollected"))[49]);
        g.set("money", 5L);
        g.call("load"); // the store is gone: nothing is read back
        assertEquals(5L, g.l("money"));
    }

    // The trial's guards: level > 6 at state 13, menu entry 7, pause entry 4, tally after 6.
    @Test
    public void trialGuardsOpenTheUpsell() throws Exception {
        Game g = Game.atMenu();
        // UP from row 0 wraps to the last row, Buy full game, which opens the upsell, state 54.
        g.press(-1);
        g.press(-5);
        assertEquals(54, g.i("state"));

        g.set("level", 7);
        g.set("selection", 0);
        // Loading level 7 is stopped by the upsell and the level is set to 3.
        g.set("state", 13);
        g.frame();
        assertEquals(54, g.i("state"));
        assertEquals(3, g.i("level"));

        g.set("level", 6);
        g.set("state", 13);
        // Level 6 still loads and plays; DOWN presses get past the intro and a possible challenge
        // box.
        g.until(5, 6);
        for (int i = 0; i < 3 && g.i("levelPhase") == 0; i++) {
            g.press(-2); // past the intro (and a challenge offer)
            g.frame();
        }
        g.press(-7); // pause
        assertEquals(7, g.i("state"));
        g.press(-1); // entry 4: "Buy full game"
        g.press(-5);
        assertEquals(54, g.i("state"));

        g.set("level", 6);
        // From state 14 the '5' key opens the upsell after level 6, setting level to 3; after
        // level 1 the same key goes to state 53 instead.
        g.set("stateTimer", System.currentTimeMillis());
        g.set("state", 14);
        g.press(53);
        assertEquals(54, g.i("state"));
        assertEquals(3, g.i("level"));

        g.set("level", 1);
        g.set("state", 14);
        g.frame();
        g.press(53);
        assertEquals(53, g.i("state"));
        assertEquals(3, g.i("level"));
    }

    // submitHighScore keeps the ten scores in descending order.
    @Test
    public void highScoresStayInDescendingOrder() throws Exception {
        Game g = Game.atMenu();
        long[] scores = (long[]) g.get("highScores");
        // The table is cleared so only the submitted values are in it; submitHighScore takes its
        // score from money.
        java.util.Arrays.fill(scores, 0L);
        long[] submitted = {500, 900, 100, 600, 0};
        for (long money : submitted) {
            g.set("money", money);
            g.call("submitHighScore");
        }
        // Each score goes in at its rank and the table stays sorted; the submitted 0 adds nothing
        // visible to a table of zeros.
        assertArrayEquals(new long[]{900, 600, 500, 100, 0, 0, 0, 0, 0, 0}, scores);
        // Ten larger scores push the earlier five out of the ten slots.
        for (long money = 1000; money <= 10000; money += 1000) {
            g.set("money", money);
            g.call("submitHighScore");
        }
        g.set("money", 1000L); // equal to the lowest: not added
        g.call("submitHighScore");
        assertArrayEquals(new long[]{10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000}, scores);
    }
}
