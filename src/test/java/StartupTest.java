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
        assertTrue(game.i("levelCount") >= 70);
        game.until(1005, 400);
        game.press(-3);
        game.press(-5);
        assertEquals(20, game.i("state"));
        assertTrue(game.b("soundOn"));
    }
}
