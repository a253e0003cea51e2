/*
 * Plays a new game through its story pages, level start, challenge offer, board clear and
 * end-of-level payout, checking the state fields each step leaves. Randomness is steered by
 * swapping the game's random field for a scripted one. Timed phases are skipped by moving
 * stateTimer back, so each check runs in a few frames. The tally and challenge tests instead set
 * the fields the state reads and run it directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class StoryTest {
    /** A random source whose nextInt() gives the values in turn, then real ones. */
    private static Random scripted(final int... values) {
        // Only the no-argument nextInt is scripted; Random's nextInt(bound) and its other methods
        // draw from next(), so they stay random.
        return new Random() {
            int n;

            public int nextInt() {
                return n < values.length ? values[n++] : super.nextInt();
            }
        };
    }

    /** Breaks every brick, as the last hit would; the board recounts when drawn. */
    private static void clearBoard(Game g) throws Exception {
        for (byte[] column : (byte[][]) Game.get("cells", g.get("board"))) {
            java.util.Arrays.fill(column, (byte) 0);
        }
        // The flag is set on the Board class, not on the board instance.
        Game.set(g.cls("Board"), "dirty", true);
    }

    private static String[] strings(Game g) throws Exception {
        return (String[]) g.get("strings");
    }

    @Test
    public void storyScreensAtLevelOneStartAndEnd() throws Exception {
        Game g = Game.newGame();
        g.frame();
        assertEquals(33, g.i("state"));
        assertEquals(5, g.i("storyReturnState"));
        assertEquals(2, g.i("storyPageCount"));
        String page = ((String[]) g.get("storyPages"))[0];
        assertEquals(strings(g)[52], page);
        g.frames(5);
        assertEquals(83, g.i("portraitX"));
        assertNotNull(g.get("portraitSprite"));
        String wrapped = ((Object[]) g.get("wrappedText"))[4].toString();
        int n = page.length() - 1; // the last character becomes the final break
        // Breaks take the place of spaces as backslashes, so turning them back gives the page
        // text. This is why MakeResources requires wrapped texts such as 52 to end with a space.
        assertEquals(page.substring(0, n), wrapped.replace('\\', ' ').substring(0, n));
        // The regex matches one backslash, so each piece is one shown line.
        for (String line : wrapped.split("\\\\")) {
            assertTrue(line, line.length() <= 30);
        }
        g.press(-5); // next page
        assertEquals(33, g.i("state"));
        assertEquals(1, g.i("storyPage"));
        g.frame();
        g.press(-5);
        assertEquals(5, g.i("state"));
        assertEquals(1, g.i("storyCount"));
        g.set("random", scripted(0)); // no challenge offer
        g.frame();
        g.press(-5);
        assertEquals(1, g.i("levelPhase"));
        clearBoard(g);
        g.until(33, 30);
        // Clearing level one shows the one-page story 54, which returns to 50 rather than 5.
        assertEquals(50, g.i("storyReturnState"));
        assertEquals(1, g.i("storyPageCount"));
        assertEquals(strings(g)[54], ((String[]) g.get("storyPages"))[0]);
        g.frames(5);
        // Skipping jumps to the return state and sets storyReturnState back to 5 for later
        // stories.
        g.press(-6); // skip
        assertEquals(50, g.i("state"));
        assertEquals(5, g.i("storyReturnState"));
    }

    @Test
    public void acceptedChallengeMetPaysItsRewardAtLevelEnd() throws Exception {
        Game g = Game.newGame();
        g.frames(6);
        g.press(-6); // skip the intro story from its first page
        assertEquals(5, g.i("state"));
        g.set("random", scripted(1, 0)); // roll 1 offers a challenge; text 0: no life lost
        g.frame();
        g.press(-5);
        assertEquals(0, g.i("levelPhase"));
        assertTrue(g.b("challengeActive"));
        assertEquals(0, g.i("challengeIndex"));
        g.frame();
        assertEquals(600, g.i("challengeReward")); // 500 + 100 * (level 1 + 10 * world 0)
        g.press(-5); // accept
        assertEquals(1, g.i("levelPhase"));
        assertFalse(g.b("challengeActive"));
        assertTrue(g.b("challengeAccepted"));
        clearBoard(g);
        g.until(33, 30);
        g.frames(5);
        g.press(-5);
        g.frame(); // the board is empty: the result text starts now
        g.set("stateTimer", System.currentTimeMillis() - 5000); // the 4 s result text has passed
        // State 42 is where a met challenge waits for a press, as the last test shows.
        g.until(42, 30);
        g.frame();
        assertEquals(42, g.i("state"));
        long money = g.l("money");
        g.press(-5);
        assertEquals(14, g.i("state"));
        // Confirming there adds the 600 reward and moves to the tally, state 14.
        assertEquals(money + 600, g.l("money"));
    }

    /**
     * Enters the tally with no money and the given time left. Backdating stateTimer makes elapsed
     * milliseconds count as already spent in state 14 before the frames run.
     */
    private static void tally(Game g, long elapsed, long timeLeft, int frames) throws Exception {
        g.set("state", 14);
        g.set("money", 0L);
        g.set("timeLeft", timeLeft);
        g.set("stateTimer", System.currentTimeMillis() - elapsed);
        g.frames(frames);
    }

    @Test
    public void tallyTurnsRemainingTimeIntoMoney() throws Exception {
        Game g = Game.newGame();
        tally(g, 1000, 95000, 1); // before 3 s nothing is paid
        assertEquals(0, g.l("money"));
        assertEquals(95000, g.l("timeLeft"));
        tally(g, 5000, 95000, 2); // 3-7 s: each frame 10 s -> $100
        assertEquals(200, g.l("money"));
        // Two frames of 10 s each: 95000, then 85000, then 75000 ms.
        assertEquals(75000, g.l("timeLeft"));
        tally(g, 5000, 5000, 1); // under 10 s left: $10 per second
        assertEquals(50, g.l("money"));
        assertEquals(0, g.l("timeLeft"));
        tally(g, 8000, 95000, 1); // after 7 s: the rest in whole 10 s units
        // 95000 ms holds nine whole 10 s units, which pay $900; the leftover 5 s is not paid, yet
        // timeLeft still ends at 0.
        assertEquals(900, g.l("money"));
        assertEquals(0, g.l("timeLeft"));
        tally(g, 1000, 95000, 1);
        g.press('5'); // select pays the rest at $10/s
        // 95 s at $10 each is $950, and the press ends the tally in state 53.
        assertEquals(950, g.l("money"));
        assertEquals(0, g.l("timeLeft"));
        assertEquals(53, g.i("state"));
    }

    @Test
    public void challengeCheckPassesOnlyWhenItsConditionIsMet() throws Exception {
        Game g = Game.newGame();
        String[] s = strings(g);
        g.set("challengeTexts", new String[] {s[168], s[169], s[170]});
        g.set("challengeAccepted", true);
        for (int index = 0; index < 3; index++) {
            for (int met = 0; met < 2; met++) {
                boolean pass = met == 1;
                // Only the condition of the chosen challenge is met, and only when pass.
                g.set("challengeIndex", index);
                g.set("challengeReward", 600);
                g.set("lifeLost", !(pass && index == 0));
                // Index 0 checks lifeLost, 1 checks timeLeft against 120000 ms (119999 is one
                // short), and 2 checks that bonusesSpawned is 0.
                g.set("timeLeft", pass && index == 1 ? 120000L : 119999L);
                g.set("bonusesSpawned", pass && index == 2 ? 0 : 1);
                g.set("state", 42);
                g.frame();
                String name = "challenge " + index + (pass ? " met" : " missed");
                // A met challenge stays in 42 with its reward; a missed one zeroes the reward and
                // goes straight to state 14.
                assertEquals(name, pass ? 42 : 14, g.i("state"));
                assertEquals(name, pass ? 600 : 0, g.i("challengeReward"));
            }
        }
    }
}
