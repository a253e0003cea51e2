/*
 * Runs a ball-and-paddle game on one full-screen GameCanvas. The constructor starts a thread that
 * loops until state becomes -1; on each pass it charges elapsed time to the level clock and
 * repaints, and each paint works out the newly pressed keys, calls update, then draws the soft-key
 * labels. update is one large switch on the static state field: each case draws one screen
 * (loading steps, menus, shop, story dialogs, the play field and five kinds of boss round) and
 * moves on by assigning state. Nearly everything is static and shared between cases, so a case
 * usually relies on fields an earlier case set, such as board, paddle, balls and Sprite.graphics.
 * Progress is kept in one record written by save and read by load, text comes from an indexed
 * string table read by loadStrings, and sounds are MIDI slices of a single resource.
 */
import com.samsung.util.SM;
import com.samsung.util.SMS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Everything is laid out for a fixed 128 by 128 pixel screen. Play-field coordinates are fixed
 * point with 8 fractional bits, so shifting a value right by 8 gives pixels: 16384 is x 64, and
 * 32768 is the bottom edge at y 128.
 */
public final class BlockBreakerCanvas extends GameCanvas implements Runnable {
    static final int[] spriteOffsets = {0, 2949, 5361, 6894, 9060, 10626, 11570, 12947, 13171, 13943, 14109, 15562,
            16223, 17124, 17919, 18621, 20124, 20303, 20537, 20683, 21435, 22628, 22944, 23734, 23919, 24695, 25204,
            25611, 26040, 26595, 27057, 27574, 27993, 28557, 29086, 29305, 29706, 29885, 30139, 30298, 30544, 31179,
            31359, 34801, 35522, 36326, 36604, 37569, 38015, 38933, 39728, 40281, 40410, 40464, 40488, 40500, 40518,
            40868, 40892, 40950, 40988, 41162, 41344, 41392, 41404, 41416, 41456, 41468, 41492, 41516, 41546, 41570,
            41600, 41960, 42320, 42398, 42462, 42528, 42594, 42660, 42726, 42792};
    /**
     * Byte offsets of each sound inside the s.dat resource. Sound id spans soundOffsets[id] up to
     * soundOffsets[id + 1], and the last entry, 9611, is the total size that playMidi allocates
     * and reads. For example, id 2 covers bytes 2112 to 2268, 157 bytes. Equal neighbours, as for
     * ids 9 and 11, give an empty slice.
     */
    static final short[] soundOffsets = {0, 1475, 2112, 2269, 3137, 3310, 6175, 9040, 9208, 9336, 9456, 9456, 9611,
            9611};
    /**
     * Built by drawSmsScreen from three application properties and passed to SMS.send when the
     * purchase is confirmed.
     */
    static SM smsMessage;
    /**
     * How many main-menu entries are reachable: the full array length, or one fewer on a first
     * run, when state 20 hides the first entry.
     */
    int menuItemCount;
    /**
     * True until startLevel runs once. While it is true, the main menu hides its first entry and
     * starting a new game skips resetSave. Saved as one byte and restored by load.
     */
    static boolean firstRun = true;
    /**
     * Set once the one-time fee for level 40 is paid in state 21. While it is false, continueGame
     * sends a saved game in world 4 to the world-select path instead of loading it directly.
     */
    static boolean lastWorldPaid = false;
    /**
     * Result that state 50 reads to pick the next state: 0 is a cleared level (goes to 42), 1 a
     * won boss round (goes to 27), 2 the end of a chained boss run (goes to 21).
     */
    static int outcome = 0;
    static String[] mainMenuItems;
    static String[] chapterLabels;
    static String[] pauseMenuItems;
    /**
     * Board.progress seen on the previous play frame. A change makes state 5 give every free ball
     * a fresh ballSpeed.
     */
    static int lastProgress = 0;
    /**
     * Speed added per second while ramping: one fifteenth of the gap between the current target
     * speed and the level minimum, so a ramp closes that gap in 15 seconds.
     */
    static int speedStep = 0;
    /**
     * Last speed that ballSpeed handed out. A new target may only exceed it by one small step per
     * call, and ramps also store their progress here.
     */
    static int currentSpeed = 0;
    /**
     * Speed the ramp has reached. ballSpeed keeps returning it while ramping, including on the
     * call that ends the ramp.
     */
    static int rampSpeed = 0;
    /**
     * Set when a life is lost. ballSpeed then climbs from the level minimum by speedStep each
     * second for 15 seconds instead of jumping straight to the target.
     */
    static boolean speedRamping = false;
    /**
     * Set when ballSpeed had to limit an increase to one step. While set, state 5 reassigns ball
     * speeds every frame, not only when progress changes.
     */
    static boolean speedCapped = false;
    /**
     * Time of the last speed decision in milliseconds. 0 means no launch since the ramp was reset,
     * and ballSpeed then answers the level minimum.
     */
    static long speedTimer = 0L;
    /**
     * Speed-up bonuses caught minus slow-down bonuses caught. Each unit moves the speed by 256,
     * clamped to the level range.
     */
    static int speedModifier = 0;
    /**
     * Frame colour of the current background, set by createBackground. Several screens repaint the
     * 10 by 9 top-left corner with it.
     */
    static int borderColor = 0;
    /**
     * Frame colour per world 0 to 4. createBackground maps world 5, the menu backdrop, to entry 0.
     */
    static int[] worldColors = {16394631, 2636423, 1998882, 10618627, 12343296};
    /**
     * Paddle width in pixels for paddle.sizeIndex 0 to 4. growPaddle and shrinkPaddle move the
     * index, and index 2 is the size restored after a life is lost.
     */
    static int[] paddleWidths = {19, 22, 31, 35, 39};
    static String[] strings;
    /**
     * World 1 boss: a sprite and its shadow, a fixed-point centre, a catch radius and a horizontal
     * direction. It runs a small state machine in bossState, with bossTimer counting frames inside
     * the current state and bossFrame choosing the palette.
     */
    static Sprite bossSprite;
    static Sprite bossShadowSprite;
    static int bossX;
    static int bossY;
    static int bossRadius;
    static int bossDirX;
    /**
     * For the world 1 boss: -1 waits for the first launch, 0 moves, 1 holds a caught ball and
     * fires, 2 explodes and 3 ends a lost round. The slot-machine boss of world 3 reuses the field
     * with its own meanings.
     */
    static int bossState;
    static int bossTimer;
    /**
     * False for the first frame after the boss is created and during its explosion, so the sprite
     * is not drawn then.
     */
    static boolean bossDrawn;
    /**
     * Whether the last catch counted as a hit. It picks the palette shown while the boss fires.
     */
    static boolean bossWasHit;
    static boolean bossStarted;
    static int bossFrame;
    /**
     * World 3 boss, drawn as a slot machine from six sprite parts. slotArmStep counts arm steps
     * (half of it is the arm frame), slotLightFrame blinks between 0 and 1, and slotReels holds
     * the three reel frames 0 to 3.
     */
    static Sprite slotBaseSprite;
    static Sprite slotTopSprite;
    static Sprite slotCapSprite;
    static Sprite slotArmSprite;
    static Sprite slotLightSprite;
    static Sprite slotReelSprite;
    static int slotLightFrame;
    static int slotArmStep;
    static int[] slotReels;
    /**
     * Main-menu backdrop, loaded lazily and also drawn behind the options screen.
     */
    static Sprite menuBackground;
    Sprite specialItemSprite;
    /**
     * Row 0 to 2 of the three-row shop list that holds the cursor.
     */
    static int shopCursorRow;
    /**
     * Whether the special shop item (shop index 1) has been bought. It can only be bought once and
     * is saved.
     */
    static boolean specialItemBought;
    /**
     * State that the message screen (38) returns to when dismissed.
     */
    int messageReturnState = 0;
    /**
     * State that the yes/no dialog (40) returns to. Its value also picks the dialog's wording and
     * what a yes does.
     */
    static int confirmReturnState;
    /**
     * -1 while no yes/no answer is waiting. State 40 sets it to 0 after an answer, so when the
     * shop case runs again it skips its key test and acts on confirmYes, then sets this back to
     * -1.
     */
    int confirmResult = -1;
    /**
     * Text shown by state 38. A '*' in it splits it over two lines.
     */
    String messageText = null;
    /**
     * Frame counter for the shop cursor, which is drawn in a second colour on every fifth frame.
     */
    static long blinkCounter;
    /**
     * Current choice in the yes/no dialogs. True highlights the first answer.
     */
    static boolean confirmYes;
    /**
     * World whose ten items the shop cursor is on, computed as (shopIndex - 2) / 10.
     */
    static int shopWorld;
    /**
     * Shop cursor, 0 to 51: 0 buys a life, 1 the special item, and 2 to 51 the collectable items 0
     * to 49.
     */
    static int shopIndex;
    /**
     * Shop row labels by shop index, filled lazily while the list is drawn.
     */
    static String[] shopItemNames;
    /**
     * World whose item sprite sheet is loaded in the shop. The sheet is reloaded when the cursor
     * crosses into another world's ten items.
     */
    static int shopSpriteWorld;
    static boolean reservedFlagB;
    /**
     * Whether the purchase screen of state 44 has been shown. Saved.
     */
    static boolean purchaseShown;
    /**
     * Set while the world-complete story started from the shop runs, so state 33 does not skip it
     * as an already-seen story.
     */
    static boolean worldCompleteStory;
    /**
     * Set when the level 49 boss hint opens a story, and cleared when that story ends.
     */
    static boolean bossIntro;
    /**
     * Highest normal level started, always below 50. Story dialogs are skipped for levels already
     * passed, and level 40 costs a fee while this is under 40.
     */
    static int highestLevel;
    /**
     * -1 makes drawLoading paint the full loading screen. Any other value draws only a small bar,
     * offset towards the bottom right.
     */
    static int loadingBarMode;
    /**
     * Challenge texts, loaded once from strings 168 to 170. A '*' in each splits it over two
     * lines.
     */
    static String[] challengeTexts;
    /**
     * Which challenge was rolled (0 to 2). State 42 tests its rule at level end.
     */
    static int challengeIndex;
    /**
     * Money promised by the current challenge. State 42 sets it to 0 when the rule was broken,
     * which also makes the summary show the failure line.
     */
    static int challengeReward;
    /**
     * Bonuses spawned minus bonuses caught this level. Challenge 2 is met only when this is 0,
     * meaning every spawned bonus was caught.
     */
    static int bonusesSpawned;
    static boolean reservedFlagA;
    /**
     * Sound id now playing, or -1 for none.
     */
    static int currentSound;
    /**
     * One lazily created MIDI player per sound id. The 15 slots match the id < 15 test in
     * playMidi.
     */
    private static Player[] players;
    /**
     * Loaded twice: first the intro logo (resource 8), then in the last startup step resource 51,
     * which paint draws in the lower-right corner during play.
     */
    static Sprite logoSprite;
    /**
     * Seven font slots, of which startup loads 0 to 2. drawText ignores font numbers of 7 or more.
     */
    static Sprite[] fonts;
    static Sprite hudSprite;
    /**
     * Maps a character code to a glyph number and is built by buildCharMap. Characters that are
     * not mapped give 0.
     */
    static int[] charMap;
    /**
     * Index of the world-select entry, turned into a world number by worldForSelection. 3 marks
     * the boss run and 6 world 4.
     */
    static int worldSelection;
    static Sprite bonusSprite;
    /**
     * Falling bonus capsules. The first activeBonuses entries are live, and removing one moves the
     * last live entry into the gap.
     */
    static Bonus[] bonuses;
    static int activeBonuses;
    /**
     * Flag per bonus type. While a type's flag is false, catching it shows its name. Only the
     * first 14 entries are saved and reset.
     */
    static boolean[] bonusSeen;
    /**
     * Effect sprites created during level loading. Slot 5 holds the spark used for cleared cells,
     * the win display and life loss.
     */
    static Sprite[] effectSprites;
    /**
     * Live effect animations in the first effectCount entries. addEffect accepts at most 51 of the
     * 60 slots startLevel allocates.
     */
    static Animator[] effects;
    static int effectCount;
    static Sprite cannonSprite;
    static Sprite explosionSprite;
    /**
     * Five explosion animations that share explosionSprite. The bosses play slots 0 to 3 a few
     * frames apart.
     */
    static Animator[] explosions;
    /**
     * Collected-item flags by level. The shop and level summaries read them, and saves keep
     * entries 0 to 49.
     */
    static boolean[] itemsCollected;
    /**
     * Per-world flags saved with progress. worldCompleted stops the world-complete story or
     * message from repeating.
     */
    static boolean[] worldFlags;
    static boolean[] worldCompleted;
    static Sprite itemSprite;
    /**
     * Fixed-point position of the falling collectable item. itemY of -1 means no item is falling,
     * and level-end checks wait for it to become -1.
     */
    static int itemX;
    static int itemY;
    static Sprite bonusSpriteAlt;
    static Random random;
    /**
     * 0 to 2 roll taken when leaving the level intro box. A roll of 1 starts a challenge.
     */
    static int challengeRoll;
    /**
     * Frames since the last sideways nudge of the balls in state 5.
     */
    static int speedTick;
    /**
     * Cursor shared by every menu. The loading states 13 and 1002 also use it as their step
     * counter, and each play frame overwrites it with paddle.speed, so menus reset it when they
     * open.
     */
    static int selection;
    /**
     * Frames spent in the current state or phase. Many cases reset it and time their steps by it.
     */
    static int frameCount;
    static Board board;
    static int level;
    /**
     * Makes the level 49 boss hint appear only once per session. It is not saved.
     */
    static boolean bossHintShown;
    static Paddle paddle;
    /**
     * Computer-controlled paddle at the top of the screen in the paddle-against-paddle rounds:
     * world 4 and the chained worlds 5 to 9.
     */
    static Paddle rivalPaddle;
    /**
     * Indexed by rivalLevel 0 to 4: the rival paddle's step per frame, the frames it waits after
     * each player return, and how far from the ball it aims.
     */
    static int[] rivalSpeeds;
    static int[] rivalDelays;
    static int[] rivalOffsets;
    /**
     * Rival difficulty 0 to 4, used as the index into the three rival tables.
     */
    static int rivalLevel;
    /**
     * Set by continueGame for a saved boss run. It keeps world above 4 in state 5 and skips the
     * level 49 hint.
     */
    static boolean bossRush;
    /**
     * Frames left before the rival paddle reacts again after the player's last touch.
     */
    static int rivalDelay;
    /**
     * Current world, 0 to 4 in normal play and 5 to 9 during a boss run.
     */
    static int world;
    /**
     * Flipped on each player touch. It decides whether the rival aims to the left or the right of
     * the ball.
     */
    static boolean rivalSide;
    static boolean bossMode;
    /**
     * Money added after each won round of a chained boss run, (rivalLevel + 1) * 10000. For
     * example, rivalLevel 2 gives 30000.
     */
    static int bossReward;
    /**
     * While set, a won rival round moves on to the next world instead of ending the run.
     */
    static boolean bossChain;
    /**
     * Per-round counters whose meaning depends on the boss world: lost balls, hits on the boss,
     * rows pushed, or points scored against the rival.
     */
    static int bossCounter;
    static int bossHits;
    /**
     * Three ball slots. The first ballCount are live, and a lost ball is replaced by the last live
     * one.
     */
    static Ball[] balls;
    static int ballCount;
    /**
     * Bit set of unlocked chapters, with the bit number given by worldIndex. Startup and resetSave
     * set bits 0 and 1, buying the special shop item sets 0x80, and a won boss sets the next
     * chapter's bit.
     */
    static int unlockedWorlds;
    /**
     * True when the player's paddle touched the ball last. swapPaddleSizes and the rival rounds
     * read it.
     */
    static boolean lastHitByPlayer;
    /**
     * World 0 boss: a cannon that crawls around the board in fixed point (cannonX, cannonY).
     * cannonState is its current step, and cannonDirX and cannonDirY hold its direction.
     */
    Animator cannon;
    int cannonX = 0;
    int cannonY = 0;
    int cannonState;
    int cannonDirX = 0;
    int cannonDirY = 0;
    static int lives;
    static long money;
    /**
     * Side chosen for the paddle's walk-off after a cleared level, set from which half of the
     * screen the paddle was in.
     */
    static boolean exitLeft;
    /**
     * Ten scores kept in descending order by submitHighScore.
     */
    static long[] highScores;
    static int profileFlag;
    static boolean soundOn;
    static boolean vibrationOn;
    /**
     * Screen Graphics kept from the intro state for helpers that draw without a Graphics
     * parameter.
     */
    static Graphics screen;
    static int levelCount;
    static int[] levelData;
    static boolean challengeActive;
    static boolean challengeAccepted;
    /**
     * 0 shows the level intro box, 1 waits for the launch key, and 2 or more is play.
     */
    static int levelPhase;
    /**
     * State entered when a story dialog ends. It is reset to 5 afterwards.
     */
    static int storyReturnState;
    static int portraitWorld;
    static boolean ballsFrozen;
    /**
     * Up to three story pages. State 33 splits a page containing '*' into two pages.
     */
    static String[] storyPages;
    static int storyPage;
    static int storyPageCount;
    static int bounceFlag;
    static long launchCount;
    static int storyCount;
    static int dropInterval;
    /**
     * Name of the current level's item, set as a side effect of itemNameFor and shown when the
     * item is caught.
     */
    static String itemName;
    /**
     * One-time floor from bonus 9. The next ball whose bottom reaches y 32000 bounces up and uses
     * the floor up.
     */
    static boolean floorActive;
    static Image backgroundImage;
    static Sprite[] miscSprites;
    /**
     * Set by each play frame once the ball is launched. run then charges the elapsed time to
     * timeLeft and clears the flag, so the clock only runs while play frames keep setting it.
     */
    static boolean timerRunning;
    static boolean ballLaunched;
    /**
     * Level time left in milliseconds. 180000 is three minutes.
     */
    static long timeLeft;
    /**
     * Holds either a start time or a small frame counter, depending on which state is using it.
     * State 50 uses both in turn.
     */
    static long stateTimer;
    static boolean reservedFlagC;
    static Sprite portraitSprite;
    static Sprite panelSprite;
    /**
     * Soft-key labels drawn by drawSoftkeys. An empty string hides a label.
     */
    static String leftSoftkey;
    static String rightSoftkey;
    /**
     * HUD values last drawn. hudChanged compares against them so the HUD is only redrawn when one
     * changes, and startLevel sets them to -1 to force a first draw.
     */
    static long shownMoney;
    static int shownSecond;
    static int shownHits;
    static int shownMisses;
    static int shownLives;
    /**
     * Time of the last one-second tick of the double-money bonus.
     */
    static long doubleTimer;
    /**
     * Latched by hudChanged and cleared after the next HUD draw.
     */
    static boolean hudDirty;
    static boolean hudRefreshed;
    static boolean doubleEnded;
    static boolean hudDrawing;
    /**
     * Frame counter that update wraps to 0 to 255. The floor line and the menu blink read it.
     */
    static int animTick;
    /**
     * Lives taken when the last ball is lost with blocks still on the board.
     */
    static int lifeCost;
    /**
     * Set when a life is lost in this level. It blocks the 2000 no-loss bonus and fails challenge
     * 0.
     */
    static boolean lifeLost;
    /**
     * Double-money bonus: while active, drawHud counts doubleSeconds up once per second. After 10
     * seconds it ends and scoreMultiplier returns to 1.
     */
    static boolean doubleActive;
    static int doubleSeconds;
    static int scoreMultiplier;
    /**
     * Portrait x position during a story. drawStory slides it left by 10 per frame down to 83 and
     * draws text only once it gets there.
     */
    static int portraitX;
    static int dialogY;
    /**
     * Four colour rows of five entries. State 5 draws the floor line with entry 4 of row (animTick
     * >> 1) & 3, so the colour changes every two frames.
     */
    static int[][] floorColors;
    int specialColumn;
    int extraColumn;
    /**
     * Slots for wrapped copies of strings. Each screen uses its own slot number so the copies do
     * not overwrite each other.
     */
    static StringBuffer[] wrappedText;
    /**
     * Set once a screen has wrapped its text, so the wrapping is not redone every frame.
     */
    static boolean textWrapped;
    static long messageCount;
    static boolean rewardDrawing;
    /**
     * Intro frame counter. It starts at -1 and state 36 leaves the intro once it passes 88.
     */
    static int introFrame;
    /**
     * Colour of each fire layer, one per layer for eight layers.
     */
    static int[] fireColors;
    /**
     * Left and right inset for each of the 20 lines of the 8 layers, 320 values in all, built by
     * initFire.
     */
    static int[] fireEdges;
    /**
     * Image drawn on world select. It is loaded once from a resource and stays null if loading
     * fails.
     */
    static Image holidayImage;
    /**
     * World 2 boss: a new row is due and waits until ball 0 is low enough.
     */
    static boolean rowPending;
    static boolean levelStarted;
    /**
     * Text shown in place of the HUD for noticeTimer frames.
     */
    static String notice;
    static int noticeTimer;
    /**
     * Key bit sets built from keyMask: heldKeys is what is down now, previousKeys what was down at
     * the previous frame, pressedKeys the bits new this frame, and releasedKeys releases still to
     * be applied after the frame.
     */
    static int previousKeys;
    static int pressedKeys;
    static int heldKeys;
    static int releasedKeys;
    /**
     * Current screen, switched on by update. -1 ends the run loop and the application.
     */
    static int state;
    /**
     * State saved by setPaused and hideNotify, and also used to stop the confirm sound in
     * handleMenuKeys.
     */
    static int previousState;
    /**
     * Set while the canvas is hidden. resume re-shows the canvas only when it is set.
     */
    static boolean hidden;
    /**
     * Set while the first-level story is pending. It hides the level intro box.
     */
    static boolean storyPending;
    /**
     * Makes the main menu play sound 6 once, after a resume or after sound is switched.
     */
    static boolean playSplash;
    /**
     * Timing for run: lastTick for the level clock, lastFrameTime and stallLimit to detect a long
     * gap between passes, watchdog at -1 until the first pass, and lastState to see whether play
     * continued.
     */
    static long lastTick;
    static long watchdog;
    static long lastFrameTime;
    static long stallLimit;
    static long lastState;
    long paintCount;
    /**
     * All sounds, read once from s.dat.
     */
    static byte[] soundData;
    /**
     * Velocity that the world 1 boss gives the caught ball when it releases it, chosen together
     * with the release point.
     */
    int ballDx;
    int ballDy;

    static {
        bossShadowSprite = null;
        bossDirX = 1;
        bossStarted = false;
        slotBaseSprite = null;
        slotTopSprite = null;
        slotCapSprite = null;
        slotArmSprite = null;
        slotLightSprite = null;
        slotReelSprite = null;
        menuBackground = null;
        shopCursorRow = 0;
        specialItemBought = false;
        confirmReturnState = 0;
        blinkCounter = 0L;
        confirmYes = true;
        shopWorld = 0;
        shopIndex = 0;
        shopSpriteWorld = 0;
        bossIntro = false;
        highestLevel = 0;
        loadingBarMode = -1;
        bonusesSpawned = 0;
        reservedFlagA = false;
        currentSound = -1;
        players = new Player[15];
        activeBonuses = 0;
        explosions = new Animator[5];
        random = new Random();
        challengeRoll = 0;
        bossHintShown = false;
        rivalSpeeds = new int[]{768, 768, 768, 768, 1024};
        rivalDelays = new int[]{8, 7, 7, 6, 6};
        rivalOffsets = new int[]{512, 768, 1024, 1280, 1536};
        rivalLevel = 0;
        bossRush = false;
        rivalDelay = 0;
        world = 0;
        rivalSide = true;
        bossMode = false;
        bossReward = 0;
        bossChain = false;
        bossCounter = 0;
        bossHits = 0;
        unlockedWorlds = 0;
        // A new game starts with 100 money, the same value resetSave restores.
        money = 100L;
        profileFlag = 1;
        soundOn = false;
        vibrationOn = true;
        challengeActive = false;
        challengeAccepted = false;
        storyReturnState = 5;
        portraitWorld = 0;
        ballsFrozen = false;
        storyPages = new String[3];
        bounceFlag = 0;
        launchCount = 0L;
        floorActive = false;
        timerRunning = true;
        ballLaunched = false;
        timeLeft = 180000L;
        reservedFlagC = false;
        portraitSprite = null;
        panelSprite = null;
        leftSoftkey = "";
        rightSoftkey = "";
        doubleTimer = 0L;
        hudDirty = false;
        hudRefreshed = false;
        doubleEnded = false;
        hudDrawing = false;
        animTick = 0;
        lifeCost = 1;
        lifeLost = false;
        doubleActive = false;
        doubleSeconds = 0;
        scoreMultiplier = 1;
        portraitX = 0;
        dialogY = 0;
        floorColors = new int[][]{{3182832, 53488, 15790320, 53488, 3182832},
                {61552, 11595824, 15790288, 11595824, 61552},
                {12644352, 15790112, 15790288, 15790112, 12644352},
                {61552, 11595824, 15790288, 11595824, 61552}};
        wrappedText = new StringBuffer[17];
        textWrapped = false;
        messageCount = 0L;
        rewardDrawing = false;
        introFrame = -1;
        fireColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        fireEdges = new int[320];
        holidayImage = null;
        levelStarted = true;
        notice = null;
        noticeTimer = 0;
        previousKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        // Startup begins at state 10, which loads resources and then falls into the intro.
        state = 10;
        previousState = 0;
        hidden = false;
        storyPending = false;
        playSplash = false;
        lastTick = 0L;
        // -1 stops the stall check in run from firing before the first pass has set lastFrameTime.
        watchdog = -1L;
        stallLimit = 5000L;
        lastState = -1L;
    }

    /**
     * Draws the purchase-by-message screen. With sent false it explains the charge, and the select
     * keys send the message and switch to the sent screen (1985). With sent true the select keys
     * close the application. The back key returns to the main menu in both versions.
     */
    static final void drawSmsScreen(Graphics graphics, boolean sent) {
        leftSoftkey = strings[191];
        if (sent) {
            rightSoftkey = strings[10];
        } else {
            rightSoftkey = strings[113];
        }
        // Texts are split at '*', and each piece is drawn centred, 10 pixels below the previous
        // one, because line grows by 2 and y is 20 + line * 5.
        drawBox(graphics, 13, 15, 101, 101);
        String text;
        if (sent) {
            text = "*Check your Inbox*to see if the request*was successful.*Else, try again later*or visit*Cingular Media mall*to purchase*the full game!*";
        } else {
            text = "*A SMS will be sent*to process*your purchase.*%will be billed.*";
        }
        int start = 0;
        int line = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '*' || text.charAt(i) == '%') {
                String part;
                // A '%' is replaced by the application property holding the price, drawn on its
                // own line. start skips past it, so the text after it becomes the next line.
                if (text.charAt(i) == '%') {
                    part = cMIDlet.instance.getAppProperty("DEMO_Cost");
                } else {
                    part = text.substring(start, i);
                }
                start = i + 1;
                drawText(graphics, 1, 64, 20 + line * 5, part, 1);
                line += 2;
            }
        }
        if ((pressedKeys & 0x80810) != 0) {
            if (!sent) {
                // The message is built from the recipient and text application properties and sent
                // at once. State 1985 then shows the follow-up text.
                smsMessage = new SM(cMIDlet.instance.getAppProperty("SMS-Push-PHONE_NO"), "",
                        cMIDlet.instance.getAppProperty("SMS-Push-TEXT"));
                SMS.send(smsMessage);
                state = 1985;
            } else {
                try {
                    cMIDlet.instance.destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if ((pressedKeys & 0x100000) != 0) {
            selection = 0;
            state = 20;
        }
    }

    /**
     * Draws the upsell box. Lines are split at '*' and drawn 10 pixels apart from y 28, and the
     * lines with index 1 and 3 are drawn in palette 0 to stand out. The two closing words are
     * drawn at the same x with opposite anchors, so they meet there. Only x, y, width and height
     * shape the box; the text positions are fixed.
     */
    static final void drawUpsell(Graphics graphics, int x, int y, int width, int height) {
        y -= 5;
        int start = 0;
        int line = 0;
        drawBox(graphics, x - 7, y - 5, width + 13, height + 3);
        String text = "Get the full version of*Block Breaker Deluxe*with more than*50 levels!*A one-time charge of*$5.99 will be added*to your monthly*cellular phone bill*";
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '*') {
                String part = text.substring(start, i);
                start = i + 1;
                if (line == 1) {
                    fonts[1].palette = 0;
                    drawText(graphics, 1, 64, 28 + line * 10, part, 1);
                    fonts[1].palette = 1;
                } else if (line == 3) {
                    fonts[1].palette = 0;
                    drawText(graphics, 1, 64, 28 + line * 10, part, 1);
                    fonts[1].palette = 1;
                } else {
                    drawText(graphics, 1, 64, 28 + line * 10, part, 1);
                }
                line++;
            }
        }
        String thanks = "Thanks";
        String playing = "for Playing!";
        // shift is (6 - 12) * 5 = -30, so both closing pieces are drawn at x 64 - 15 = 49.
        int shift = (thanks.length() - playing.length()) * 5;
        fonts[1].palette = 0;
        drawText(graphics, 1, 64 + shift / 2, 0, thanks, 8);
        fonts[1].palette = 1;
        drawText(graphics, 1, 64 + shift / 2, 0, playing, 4);
    }

    /**
     * Returns the fixed-point speed for a newly aimed ball. The floor is 1024 + 5 * level and the
     * ceiling is 1536. In normal levels the target falls from 1536 towards the floor as
     * Board.progress nears Board.progressMax. While a ramp runs after a life loss, the speed
     * instead climbs from the floor once per second. Boss rounds, chained runs and dropping boards
     * use a fixed 1280. speedModifier adds 256 per unit in both modes, clamped to the range.
     */
    static final int ballSpeed() {
        int minSpeed = 1024 + 5 * level;
        if (!bossMode && !bossChain && !Board.dropping) {
            int progress;
            // The progress is stretched so the target stays at the ceiling for the early part. For
            // example, with progressMax 100 and progress 50: 50 - 50 * 4 / 5 = 10, so the target
            // is 1536 - 512 * 10 / 100 = 1485 at level 0. At progress 0 the value comes out above
            // 1536 and is clamped.
            if ((progress = Board.progress) != Board.progressMax) {
                progress = Board.progress - (Board.progressMax - Board.progress) * 4 / 5;
            }
            int speed;
            if ((speed = 1536 - (1536 - minSpeed) * progress / Board.progressMax) > 1536) {
                speed = 1536;
            }
            // A rise is limited to (1536 - minSpeed) / progressMax per call. For level 0 with
            // progressMax 100 that is 5, and speedCapped keeps state 5 calling again every frame.
            if (speed - currentSpeed > (1536 - minSpeed) / Board.progressMax && !speedRamping) {
                speed = currentSpeed + (1536 - minSpeed) / Board.progressMax;
                speedCapped = true;
            }
            speedStep = (speed - minSpeed) / 15;
            if (!speedRamping) {
                // Within 200 ms of the last decision the cached speed is reused, so the many calls
                // in a single frame agree and the target cannot climb several steps at once.
                if (System.currentTimeMillis() - speedTimer <= 200L && speedTimer != 0L) {
                    if (currentSpeed < minSpeed) {
                        currentSpeed = minSpeed;
                    }
                    return currentSpeed;
                }
                speedTimer = System.currentTimeMillis();
                if (speedModifier != 0) {
                    if ((speed += speedModifier * 256) < minSpeed) {
                        speed = minSpeed;
                    }
                    if (speed > 1536) {
                        speed = 1536;
                    }
                }
                currentSpeed = speed;
                return speed;
            }
            // A ramp does not start until the first launch stores speedTimer, so until then the
            // ball waits at the floor speed.
            if (speedTimer == 0L) {
                return minSpeed;
            }
            int seconds = 1;
            if (speedTimer != 0L) {
                seconds = (int) ((System.currentTimeMillis() - speedTimer) / 1000L);
            }
            // Example: with speedStep 20 at level 2, after 5 seconds the ramp gives 20 * 5 + 1024
            // + 10 = 1134. After 15 seconds the ramp ends, and the timer restarts so the next call
            // falls into the normal branch.
            if (seconds <= 15) {
                rampSpeed = speedStep * seconds + 1024 + 5 * level;
                currentSpeed = rampSpeed;
            } else {
                speedRamping = false;
                speedTimer = System.currentTimeMillis();
            }
            return rampSpeed;
        }
        int speed = 1280;
        if (speedModifier != 0) {
            if ((speed = 1280 + speedModifier * 256) < minSpeed) {
                speed = minSpeed;
            }
            if (speed > 1536) {
                speed = 1536;
            }
        }
        return speed;
    }

    /**
     * Zero counts as positive, so direction factors are never 0.
     */
    public static final int sign(int value) {
        if (value >= 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Reads an unsigned little-endian 16-bit value from the first two bytes. For example, bytes
     * 0x34 and 0x12 give 0x1234, 4660.
     */
    public static final int readShort(byte[] data) {
        return data[0] & 0xff | (data[1] & 0xff) << 8;
    }

    public static final int readShort(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    /**
     * Little-endian 32-bit read. The top byte lands in the sign bit, so large values come back
     * negative.
     */
    public static final int readInt(byte[] data) {
        return data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
    }

    /**
     * Moves the shared cursor for vertical menus and reports whether a choice was made. Decrease
     * keys 0x505 are keyCodes -1 and -3 and digits 2 and 4; increase keys 0x500a are -2 and -4 and
     * digits 6 and 8. Select keys 0x80810 are -7, -5 and digit 5. The back keys 0x110000 (-6 and
     * digit 0) also return true, so callers test bit 0x100000 to tell back apart.
     */
    static final boolean handleMenuKeys(int count) {
        if ((pressedKeys & 0x505) != 0) {
            playSound(2, 1);
            selection--;
        }
        if ((pressedKeys & 0x500a) != 0) {
            playSound(2, 1);
            selection++;
        }
        // Adding count before the modulo lets one step past either end wrap. With count 5, -1
        // becomes 4 and 5 becomes 0.
        selection = (selection + count) % count;
        boolean chosen = (pressedKeys & 0x80810) != 0;
        if ((pressedKeys & 0x110000) != 0) {
            chosen = true;
        }
        // The confirm sound is skipped when the saved state is play (5), so resuming from the
        // pause menu stays quiet.
        if (chosen && previousState != 5) {
            playSound(5, 1);
        }
        return chosen;
    }

    /**
     * Draws the soft-key labels in font 0 along the bottom row at y 121, the left label anchored
     * left at x 1 and the right label anchored right at x 127. paint calls it on every frame
     * outside play.
     */
    static final void drawSoftkeys(Graphics graphics) {
        if (leftSoftkey.compareTo("") == 0 && rightSoftkey.compareTo("") == 0) {
            return;
        }
        fonts[0].palette = 0;
        // drawText always draws through Sprite.graphics, so that is pointed at the Graphics being
        // painted.
        Sprite.graphics = graphics;
        if (state == 40 && confirmReturnState != 20 && (state >= 42 && state != 43 && state != 47 && state != 45
                && state != 21 && state != 50 && state != 49 && state != 60
                || state == 40 && confirmReturnState != 47)) {
            graphics.setColor(worldColors[world]);
            if (state == 40 && confirmReturnState != 37) {
                graphics.setColor(worldColors[0]);
            }
            graphics.fillRect(0, 121, 128, 7);
        }
        // The message and upsell screens repaint the 7-pixel bottom strip first, so the labels do
        // not pile up on earlier frames.
        if (state == 1984 || state == 1985 || state == 54) {
            graphics.setColor(worldColors[0]);
            graphics.fillRect(0, 121, 128, 7);
        }
        if (leftSoftkey.compareTo("") != 0) {
            drawText(graphics, 0, 1, 121, leftSoftkey, 4);
        }
        if (rightSoftkey.compareTo("") != 0) {
            drawText(graphics, 0, 127, 121, rightSoftkey, 8);
        }
    }

    /**
     * Draws a loading screen with a progress bar for percent 0 to 100, after asking for garbage
     * collection. In full mode it clears the screen, writes strings[77] and draws a framed bar 50
     * pixels wide whose fill is percent * 50 / 100 - 3 pixels. For example, 60% gives 27. In the
     * other mode it only draws a 35-pixel bar at the offset position.
     */
    static final void drawLoading(Graphics graphics, int percent) {
        System.gc();
        rightSoftkey = "";
        leftSoftkey = "";
        int offsetY = 0;
        int offsetX = 0;
        if (loadingBarMode == -1) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(16394631);
            graphics.fillRect(0, 0, 128, 128);
            fonts[1].palette = 1;
            drawText(graphics, 1, 64, 78, strings[77], 1);
        } else {
            offsetY = 104;
            offsetX = 70;
        }
        if (loadingBarMode != -1) {
            graphics.setColor(0);
            graphics.drawRect(offsetX - 1, 95 + offsetY - 1, 37, 4);
            graphics.setColor(16730112);
            graphics.drawRect(offsetX, 95 + offsetY, 35, 2);
            graphics.setColor(16777215);
            graphics.fillRect(1 + offsetX, 96 + offsetY, percent * 35 / 100 - 1, 1);
            return;
        }
        graphics.setColor(7995628);
        graphics.drawRect(40, 98 + offsetY, 48, 7);
        graphics.setColor(3724031);
        graphics.drawRect(39, 97 + offsetY, 50, 9);
        graphics.setColor(2765820);
        graphics.drawRect(38, 96 + offsetY, 52, 11);
        graphics.setColor(16777215);
        graphics.fillRect(41, 101 + offsetY, percent * 50 / 100 - 3, 2);
        graphics.setColor(11534335);
        graphics.drawLine(41, 100 + offsetY, 40 + percent * 50 / 100 - 3, 100 + offsetY);
        graphics.drawLine(41, 103 + offsetY, 40 + percent * 50 / 100 - 3, 103 + offsetY);
        graphics.setColor(3724031);
        graphics.drawLine(41, 99 + offsetY, 40 + percent * 50 / 100 - 3, 99 + offsetY);
        graphics.drawLine(41, 104 + offsetY, 40 + percent * 50 / 100 - 3, 104 + offsetY);
    }

    /**
     * Tells state 5 whether the HUD needs redrawing. In normal play it answers false only when the
     * seconds digit, money and lives all match the last drawn values and no double-money bonus is
     * running or just ended. In boss rounds a change in bossHits or bossCounter answers true, and
     * with no change it answers true once and false after that. Every true answer outside that
     * single extra boss answer also sets hudDirty.
     */
    static final boolean hudChanged() {
        // Only the units digit of the remaining seconds is compared. It changes every second,
        // which is enough to redraw the clock once per second.
        int secondUnits = ((int) timeLeft / 1000) % 10;
        if (!bossMode) {
            if (shownSecond == secondUnits && shownMoney == money && shownLives == lives && !doubleActive
                    && !doubleEnded) {
                return false;
            }
        } else if (shownHits == bossHits && shownMisses == bossCounter) {
            if (!hudRefreshed) {
                hudRefreshed = true;
                return true;
            }
            return false;
        }
        hudDirty = true;
        return true;
    }

    /**
     * Draws a small triangle pointing down (1), up (2), right (3) or left (4) at x, y: first a
     * larger outline triangle, then a smaller one in color. Other direction values draw nothing.
     * The outline colour switches when color is 16711935, the value every shown caller passes.
     */
    public static final void drawArrow(Graphics graphics, int x, int y, int direction, int color) {
        graphics.setColor(color != 16711935 ? -16777216 : -1);
        switch (direction) {
            case 1:
                graphics.fillTriangle(x, y + 1, x - 4, y - 3, x + 4, y - 3);
                graphics.setColor(color);
                graphics.fillTriangle(x, y, x - 2, y - 2, x + 2, y - 2);
                return;
            case 2:
                graphics.fillTriangle(x, y - 1, x - 4, y + 3, x + 4, y + 3);
                graphics.setColor(color);
                graphics.fillTriangle(x, y, x - 2, y + 2, x + 2, y + 2);
                return;
            case 3:
                graphics.fillTriangle(x + 1, y, x - 3, y - 4, x - 3, y + 4);
                graphics.setColor(color);
                graphics.fillTriangle(x, y, x - 2, y - 2, x - 2, y + 2);
                return;
            case 4:
                graphics.fillTriangle(x - 1, y, x + 3, y - 4, x + 3, y + 4);
                graphics.setColor(color);
                graphics.fillTriangle(x, y, x + 2, y - 2, x + 2, y + 2);
                break;
            default:
                break;
        }
    }

    // Maps digits to the glyph range of the digit font; '$' becomes '+'.
    static final String toDigitFont(String text) {
        String result = "";
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) != '$') {
                // Digit '0' (48) becomes 32, so '0' to '9' map to codes 32 to 41 of the digit
                // font. For example, "$120" turns into '+' followed by the codes 33, 34 and 32.
                result += (char) (ch - 48 + 32);
            } else {
                result += '+';
            }
        }
        return result;
    }

    /**
     * Draws the top status line. In normal play it shows lives, money and the clock, or a two-line
     * clock plus the double-money countdown. With summary true it instead draws a centred time and
     * money block for the level summary. In boss rounds it draws hit markers or a hits:count pair
     * and records what it drew for hudChanged. A notice outside boss mode replaces the whole line
     * for as long as noticeTimer runs.
     */
    static final void drawHud(Graphics graphics, boolean summary) {
        if (noticeTimer != 0 && notice != null && !bossMode) {
            drawText(graphics, 0, 64, 2, notice, 1);
            graphics.setColor(borderColor);
            graphics.fillRect(0, 0, 10, 9);
            return;
        }
        graphics.setClip(0, 0, 128, 128);
        fonts[0].palette = 1;
        // timeLeft in milliseconds is split into minute and second digits. For example, 95000
        // gives 1 minute, 3 tens and 5 units, printed as 1:35.
        int seconds = (int) timeLeft / 1000;
        int minutes = seconds / 60;
        int secondsInMinute = seconds % 60;
        int minuteTens = minutes / 10 % 10;
        int minuteUnits = minutes % 10;
        int secondTens = secondsInMinute / 10 % 10;
        int secondUnits = secondsInMinute % 10;
        if (!bossMode) {
            if (summary) {
                hudDrawing = false;
                String time = (minuteTens + minuteUnits) + ":" + secondTens + secondUnits;
                drawText(graphics, 0, 64, 30, strings[78] + time, 1);
                drawText(graphics, 1, 64, 55, strings[79] + money, 1);
            } else {
                hudDrawing = true;
                String time = (minuteTens + minuteUnits) + ":" + secondTens + secondUnits;
                if (doubleEnded) {
                    doubleEnded = false;
                }
                if (doubleActive) {
                    drawText(graphics, 2, 108, 1, toDigitFont(time), 1);
                    drawText(graphics, 2, 108, 11,
                            toDigitFont("x2: " + (10 - doubleSeconds)), 1);
                } else {
                    drawText(graphics, 2, 111, 0, toDigitFont(time), 1);
                }
                drawText(graphics, 2, 62, 0, toDigitFont("$" + money), 1);
            }
            drawText(graphics, 2, 11, 0, toDigitFont("" + lives), 4);
            hudDrawing = false;
            // The double-money countdown advances here, once per second of drawing. doubleSeconds
            // runs from 0 to 10, and the tick after 10 ends the bonus and sets doubleEnded, so
            // hudChanged reports one more redraw.
            if (doubleActive && System.currentTimeMillis() - doubleTimer >= 1000L) {
                doubleTimer = System.currentTimeMillis();
                if (doubleSeconds < 10) {
                    doubleSeconds++;
                } else {
                    doubleSeconds = 0;
                    doubleEnded = true;
                    doubleActive = false;
                    scoreMultiplier = 1;
                }
            }
            shownSecond = secondUnits;
            shownMoney = money;
            shownLives = lives;
            return;
        }
        // World 2 draws no boss HUD. Worlds 0, 1 and 3 draw 10 - bossHits markers 10 pixels apart,
        // so a marker disappears with each hit, and world 4 and the chained worlds print
        // hits:count in the digit font.
        if (world != 2) {
            hudDrawing = true;
            if (world != 4 && world < 5) {
                if (hudSprite == null) {
                    hudSprite = new Sprite();
                    hudSprite.load(9, -1);
                }
                hudSprite.palette = 1;
                for (int i = 0; i < 10 - bossHits; i++) {
                    hudSprite.drawFrame(0, 3 + 10 * i, 1, 0);
                }
                hudSprite.palette = 0;
            } else {
                drawText(graphics, 2, 64, 0, toDigitFont(
                        "" + bossHits + ":" + bossCounter), 1);
                hudDrawing = false;
            }
            hudDrawing = false;
            shownHits = bossHits;
            shownMisses = bossCounter;
        }
    }

    // Marks line breaks with '\' so that no line is longer than width characters.
    static final void wrapText(String text, int width, int slot) {
        int pos = 0;
        int length = text.length();
        wrappedText[slot] = new StringBuffer(text);
        boolean finished = false;
        while (!finished) {
            // The window ahead is first scanned for breaks a previous call already placed, and pos
            // jumps past them, so wrapping a slot again does not add extra breaks.
            for (int i = 0; i < width; i++) {
                if (pos + i < length && wrappedText[slot].charAt(pos + i) == '\\') {
                    pos += i + 1;
                }
            }
            // When the next window reaches the end, the final character itself is overwritten with
            // the break. So a trailing space, such as the one drawPurchaseScreen appends, is what
            // gets replaced, and drawWrapped draws the last line.
            if ((pos += width) >= length) {
                wrappedText[slot].setCharAt(length - 1, '\\');
                finished = true;
            }
            if (!finished) {
                // A space exactly at the width limit becomes the break. Otherwise pos walks back
                // to the nearest earlier space. For example, with width 5, "ab cd efgh" breaks at
                // index 5 and then at its last character, giving "ab cd" and "efg".
                if (wrappedText[slot].charAt(pos) == ' ') {
                    wrappedText[slot].setCharAt(pos, '\\');
                    continue;
                }
                for (; wrappedText[slot].charAt(pos) != ' '; pos--) {}
                wrappedText[slot].setCharAt(pos, '\\');
            }
        }
    }

    /**
     * Draws text already marked by wrapText, one left-anchored line every 8 pixels from y. A line
     * is only drawn when its '\' is reached, so anything after the last break is not drawn.
     */
    static final void drawWrapped(String text, int x, int y) {
        int start = 0;
        int line = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\\') {
                String part = text.substring(start, i);
                int lineY = y + line * 8;
                start = i + 1;
                drawText(Sprite.graphics, 0, x, lineY, part, 4);
                line++;
            }
        }
    }

    /**
     * Draws a one- or two-line message box centred at x 64, y 90, with a '*' splitting the text.
     * The box width assumes about 4 pixels per character of the first line. For example,
     * "Saved*ok" gives width 5 * 4 + 10 = 30 and height 25, with the lines at y 95 and 105.
     */
    final void drawMessage(String text) {
        int extraHeight = 0;
        int starIndex = text.indexOf(42);
        int width = text.length() * 4 + 10;
        if (starIndex != -1) {
            extraHeight = 10;
            width = starIndex * 4 + 10;
        }
        messageCount += 1L;
        drawBox(Sprite.graphics, 64 - width / 2, 90, width, 15 + extraHeight);
        if (extraHeight == 0) {
            drawText(Sprite.graphics, 0, 64, 95, text, 1);
            return;
        }
        drawText(Sprite.graphics, 0, 64, 95, text.substring(0, starIndex), 1);
        drawText(Sprite.graphics, 0, 64, 105, text.substring(starIndex + 1), 1);
    }

    /**
     * Paints the full-screen panel behind help, purchase and story-intro texts: a flat fill, two
     * header frames side by side, and frame 2 repeated every 3 pixels down both edges from y 37
     * (30 times, ending at y 124).
     */
    final void drawPanel() {
        if (panelSprite == null) {
            panelSprite = new Sprite();
            panelSprite.load(40, 53);
        }
        Sprite.graphics.setClip(0, 0, 128, 128);
        Sprite.graphics.setColor(14736818);
        Sprite.graphics.fillRect(0, 0, 128, 128);
        panelSprite.drawFrame(0, 0, 0, 0);
        panelSprite.drawFrame(1, 64, 0, 0);
        for (int i = 0; i < 30; i++) {
            int y = 37 + i * 3;
            panelSprite.drawFrame(2, 0, y, 0);
            panelSprite.drawFrame(2, 125, y, 0);
        }
        Sprite.graphics.setColor(0);
        Sprite.graphics.drawLine(1, 127, 127, 127);
    }

    /**
     * Purchase screen for state 44. The money amount is built into the text before wrapping, so
     * the text is wrapped into slot 6 only once per visit (textWrapped), 30 characters per line.
     */
    final void drawPurchaseScreen() {
        leftSoftkey = "";
        rightSoftkey = strings[114];
        drawPanel();
        drawText(Sprite.graphics, 1, 64, 42, strings[84], 1);
        if (!textWrapped) {
            wrapText(strings[85] + "$" + money + " ", 30, 6);
        }
        drawWrapped(new String(wrappedText[6]), 6, 58);
        textWrapped = true;
    }

    /**
     * Story-intro page of state 43: two title lines, the current money in the digit font and
     * strings[87] wrapped at 30 characters into slot 5. The main menu clears textWrapped before
     * opening it, so the wrap is done once per visit.
     */
    final void drawStoryIntro() {
        drawPanel();
        drawText(Sprite.graphics, 1, 64, 40, strings[86], 1);
        drawText(Sprite.graphics, 1, 64, 50, strings[187], 1);
        if (!textWrapped) {
            wrapText(strings[87], 30, 5);
        }
        rewardDrawing = true;
        drawText(Sprite.graphics, 2, 64, 110, toDigitFont("$" + money), 1);
        rewardDrawing = false;
        String text = new String(wrappedText[5]);
        fonts[0].palette = 1;
        drawWrapped(text, 8, 65);
        textWrapped = true;
    }

    /**
     * Two-page help screen. It redraws only when UiState.redraw is set. Any key turns the page:
     * the back key goes back and every other key goes forward. Going forward past page 1 opens
     * world select (state 21), and going back from page 0 returns to the main menu. Each key press
     * also releases resources and clears pressedKeys.
     */
    final void drawHelp() {
        if (UiState.redraw) {
            UiState.redraw = false;
            drawPanel();
            switch (selection) {
                case 0:
                    {
                        drawText(Sprite.graphics, 1, 64, 37, strings[94], 1);
                        wrapText(strings[80], 32, 0);
                        drawWrapped(new String(wrappedText[0]), 6, 48);
                        wrapText(strings[81], 32, 1);
                        drawWrapped(new String(wrappedText[1]), 6, 89);
                        break;
                    }
                case 1:
                    {
                        wrapText(strings[82], 31, 2);
                        drawWrapped(new String(wrappedText[2]), 6, 44);
                        wrapText(strings[83], 31, 3);
                        drawWrapped(new String(wrappedText[3]), 6, 95);
                        textWrapped = true;
                        break;
                    }
                default:
                    break;
            }
        }
        if (pressedKeys != 0) {
            UiState.redraw = true;
            if ((pressedKeys & 0x100000) != 0) {
                selection--;
            } else {
                selection++;
            }
            if (selection == 2) {
                selection = 0;
                state = 21;
            } else if (selection == -1) {
                selection = 0;
                state = 20;
            }
            releaseResources();
            pressedKeys = 0;
        }
    }

    static final void drawShopHud() {
        if (hudSprite == null) {
            hudSprite = new Sprite();
            hudSprite.load(9, -1);
        }
        hudSprite.drawFrame(0, 1, 1, 0);
        hudDrawing = true;
        drawText(Sprite.graphics, 2, 11, 0, toDigitFont("" + lives), 4);
        drawText(Sprite.graphics, 2, 64, 0, toDigitFont("$" + money), 1);
        hudDrawing = false;
    }

    /**
     * Draws the story dialog: a portrait that slides in from the right, and a rounded box at
     * dialogY with the current page wrapped at 30 characters into slot 4. The page text appears
     * only once the portrait has reached x 83. From showStory's 99 that takes two frames: 89, then
     * 83.
     */
    final void drawStory(Graphics graphics) {
        if (portraitX > 83) {
            portraitX -= 10;
            if (portraitX < 83) {
                portraitX = 83;
            }
        }
        if (bossIntro) {
            if (portraitSprite != null && portraitWorld != world) {
                portraitSprite = null;
            }
            if (portraitSprite == null) {
                portraitSprite = new Sprite();
                int portrait;
                // Portrait resources 10 to 14 belong to worlds 0 to 4, and any higher world uses
                // 14. The sprite is reloaded when the world changes since the last load.
                if ((portrait = world + 1) > 5) {
                    portrait = 5;
                }
                portraitSprite.load(10 + portrait - 1, -1);
                portraitWorld = world;
            }
        } else {
            if (portraitSprite != null && portraitWorld != world) {
                portraitSprite = null;
            }
            if (portraitSprite == null) {
                portraitSprite = new Sprite();
                int portrait;
                if ((portrait = world + 1) > 5) {
                    portrait = 5;
                }
                portraitSprite.load(10 + portrait - 1, -1);
                portraitWorld = world;
            }
        }
        portraitSprite.drawFrame(0, portraitX, 72, 0);
        graphics.setColor(16394631);
        graphics.fillRoundRect(2, dialogY, 123, 50, 20, 20);
        graphics.setColor(16557820);
        graphics.drawRoundRect(2, dialogY, 123, 50, 20, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawRoundRect(3, dialogY + 1, 121, 48, 16, 16);
        graphics.setColor(16557820);
        graphics.drawRoundRect(4, dialogY + 2, 119, 46, 13, 13);
        fonts[0].palette = 0;
        if (portraitX <= 83) {
            wrapText(storyPages[storyPage], 30, 4);
            drawWrapped(new String(wrappedText[4]), 7, dialogY + 5);
        }
        fonts[0].palette = 1;
    }

    static final void initFire() {
        int index = 0;
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 20; column++) {
                int distance;
                if ((distance = column - 10) < 0) {
                    distance = -distance;
                }
                int base = row * 20 + distance * distance;
                fireEdges[index++] = Math.abs(random.nextInt() % 50) + base;
                fireEdges[index++] = Math.abs(random.nextInt() % 50) + base;
            }
        }
    }

    /**
     * Draws the first layers layers of the fire as horizontal lines at y 54 to 73. Each line runs
     * from its left inset to 128 minus its right inset, widened by spread * 10 on both sides, and
     * lines whose ends cross are skipped. The index runs straight through the table, so layer k
     * uses row k of initFire.
     */
    static final void drawFire(int layers, int spread) {
        int index = 0;
        for (int layer = 0; layer < layers; layer++) {
            screen.setColor(fireColors[layer]);
            for (int line = 0; line < 20; line++) {
                int left = fireEdges[index++] - spread * 10;
                int right = 128 - fireEdges[index++] + spread * 10;
                if (left < right) {
                    screen.drawLine(left, 54 + line, right, 54 + line);
                }
            }
        }
    }

    /**
     * Frame 10 clears the screen and moves the counter to 19. From then on the logo is drawn
     * centred until state 36 leaves the intro after frame 88.
     */
    static final void drawIntro() {
        if (introFrame == 10) {
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 128);
            introFrame = 19;
        }
        if (introFrame == 10) {
            initFire();
        }
        if (introFrame >= 11 && introFrame <= 19) {
            screen.setColor(0);
            screen.fillRect(0, 44, 128, 40);
        }
        if (introFrame >= 11 && introFrame <= 14) {
            int layers = (introFrame - 10) * 2;
            drawFire(layers, 9 - layers);
        }
        if (introFrame >= 15 && introFrame <= 18) {
            int layers = (introFrame - 14) * 2;
            drawFire(layers, layers);
        }
        if (introFrame == 19) {
            logoSprite.drawFrame(0, (128 - logoSprite.width()) / 2, (128 - logoSprite.height()) / 2, 0);
        }
    }

    /**
     * Splash loading frame: the logo centred on a cleared screen and a bar 88 pixels wide at y 118
     * whose fill is 88 * percent / 100. For example, 30% gives 26 pixels.
     */
    final void drawSplashLoading(Graphics graphics, int percent) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(3789823);
        graphics.drawString("loading...", 64, 100, 17);
        Sprite.graphics = graphics;
        logoSprite.drawFrame(0, (128 - logoSprite.width()) / 2, (128 - logoSprite.height()) / 2, 0);
        graphics.setColor(3789823);
        graphics.drawRect(20, 118, 88, 5);
        graphics.setColor(65535);
        graphics.fillRect(21, 119, 88 * percent / 100, 4);
        graphics.setColor(16777215);
        graphics.fillRect(21, 120, 88 * percent / 100, 2);
    }

    /**
     * The same full-screen loading look as drawLoading in full mode, without a bar. The boss
     * reload (state 12345) shows it for one frame.
     */
    final void drawLoadingScreen(Graphics graphics) {
        rightSoftkey = "";
        leftSoftkey = "";
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16394631);
        graphics.fillRect(0, 0, 128, 128);
        fonts[1].palette = 1;
        drawText(graphics, 1, 64, 78, strings[77], 1);
    }

    /**
     * Runs one frame of the current state and draws it. Each case reads pressedKeys, draws through
     * graphics or Sprite.graphics, and assigns state to move on. A case often assumes fields left
     * by an earlier case, such as board and paddle from startLevel. Money is clamped to 99999999
     * and lives to 99 every frame first, which also keeps them within the four bytes save writes.
     */
    final void update(Graphics graphics) {
        animTick = animTick + 1 & 0xff;
        if (money > 99999999L) {
            money = 99999999L;
        }
        if (lives > 99) {
            lives = 99;
        }
        frame: switch (state) {
            case 5:
                {
                    // Once speedTick passes 128, that is every 129 frames, each free ball's velX
                    // grows by 64. The world 1 boss round skips this.
                    if ((world != 1 || !bossMode) && ++speedTick > 128) {
                        for (int i = 0; i < ballCount; i++) {
                            if (paddle != null && balls[i] != paddle.heldBall) {
                                balls[i].velX += 64;
                            }
                        }
                        speedTick = 0;
                    }
                    // Ball speeds are recomputed when progress changes, and every frame while a
                    // ramp or capped rise is running. progressMax is raised to any larger
                    // progress, so ballSpeed's ratio stays at or below 1.
                    if (lastProgress != Board.progress || speedRamping || speedCapped) {
                        lastProgress = Board.progress;
                        if (Board.progress > Board.progressMax) {
                            Board.progressMax = Board.progress;
                        }
                        for (int i = 0; i < ballCount; i++) {
                            if (balls[i] != paddle.heldBall && !balls[i].stuck && balls[i] != null) {
                                balls[i].speed = ballSpeed();
                            }
                        }
                    }
                    frameCount++;
                    if (levelPhase == 0) {
                        if (world > 4 && !bossRush) {
                            world = 4;
                        }
                        leftSoftkey = "";
                        rightSoftkey = "";
                        if (!bossMode) {
                            rightSoftkey = strings[114];
                        } else {
                            rightSoftkey = "";
                        }
                    }
                    if (!hudDirty) {
                        hudDirty = hudChanged();
                    }
                    // The second argument is true during the intro phase and whenever the HUD
                    // changed this frame.
                    board.draw(graphics, levelPhase == 0 || hudDirty);
                    if (floorActive) {
                        int colorIndex = animTick >> 1 & 3;
                        graphics.setColor(floorColors[colorIndex][4]);
                        graphics.drawLine(9, 127, 118, 127);
                    }
                    // Level 1 of a normal world opens a two-page story (strings 52 + world * 2 and
                    // the one after) before play. storyPending hides the intro box until it has
                    // been shown.
                    if (level < 60 && !bossMode && level == 1 && storyCount < 1) {
                        showStory(2);
                        storyPending = true;
                        storyPages[0] = strings[52 + world * 2];
                        storyPages[1] = strings[52 + world * 2 + 1];
                        state = 33;
                    }
                    if (Board.dropping && frameCount % dropInterval == 0 && ballLaunched) {
                        board.dropRow(17);
                    }
                    if (Board.needsUpdate) {
                        board.refresh();
                    }
                    // While a power from bonus 8 is active and no other notice is running,
                    // strings[166] is shown. Each frame with a notice counts noticeTimer down.
                    if (notice != null && noticeTimer != 0 || Paddle.powerActive) {
                        if (notice == null || noticeTimer == 0) {
                            notice = strings[166];
                        }
                        noticeTimer--;
                    }
                    if (levelPhase == 0 && !storyPending) {
                        rightSoftkey = "";
                        fonts[0].palette = 0;
                        drawText(graphics, 0, 108, 121, strings[114], 1);
                        // In a boss run (world above 4) the intro box offers the round with its
                        // reward. For example, rivalLevel 2 gives (2 + 1) * 10000 = 30000. Any key
                        // starts it. Other boss rounds skip the box.
                        if (bossMode) {
                            if (world > 4) {
                                rightSoftkey = strings[114];
                                bossReward = (rivalLevel + 1) * 10000;
                                challengeAccepted = false;
                                drawBox(graphics, 25, 40, 78, 48);
                                drawText(graphics, 1, 64, 45, strings[199], 1);
                                fonts[0].palette = 1;
                                drawText(graphics, 0, 64, 70,
                                        strings[200] + "$" + bossReward,
                                        1);
                                if (pressedKeys != 0) {
                                    levelPhase++;
                                    challengeActive = false;
                                }
                                break;
                            }
                            levelPhase++;
                            break;
                        }
                        drawHud(graphics, false);
                        if (!challengeActive) {
                            challengeAccepted = false;
                            drawBox(graphics, 15, 40, 98, 48);
                            fonts[1].palette = 1;
                            drawText(graphics, 1, 64, 45, strings[Board.bonusStage ? 224 : 25 + worldIndex(world)], 1);
                            fonts[0].palette = 1;
                            if (!Board.bonusStage) {
                                // Only levels 1, 4 and 6 are playable, shown as stages 1, 2 and 3.
                                // Any other level sends the player to the upsell screen (54)
                                // instead of its intro.
                                int stage = 0;
                                switch (level) {
                                    case 1:
                                        stage = 1;
                                        break;
                                    case 4:
                                        stage = 2;
                                        break;
                                    case 6:
                                        stage = 3;
                                        break;
                                    default:
                                        break;
                                }
                                if (stage == 0) {
                                    state = 54;
                                    break;
                                }
                                drawText(graphics, 1, 64, 55,
                                        strings[35] + " " + stage, 1);
                            }
                            drawText(graphics, 1, 64, 70, strings[79] + money,
                                    1);
                            // Leaving the intro box rolls 0 to 2. A 1 opens a challenge box, and
                            // the next key press leaves it (the branch below). Otherwise play
                            // moves straight to the launch phase.
                            if (pressedKeys != 0) {
                                if (!bossMode) {
                                    challengeRoll = Math.abs(random.nextInt() % 3);
                                    if (challengeRoll == 1) {
                                        challengeActive = true;
                                        challengeAccepted = true;
                                        if (challengeTexts == null) {
                                            challengeTexts = new String[3];
                                            challengeTexts[0] = strings[168];
                                            challengeTexts[1] = strings[169];
                                            challengeTexts[2] = strings[170];
                                        }
                                        challengeIndex = Math.abs(random.nextInt() % 3);
                                        break;
                                    }
                                    levelPhase++;
                                    break;
                                }
                                levelPhase++;
                            }
                            break;
                        }
                        drawBox(graphics, 20, 35, 88, 58);
                        fonts[0].palette = 1;
                        fonts[1].palette = 1;
                        drawText(graphics, 1, 64, 38, strings[171], 1);
                        // The reward grows with progress. For example, world 1 level 4 gives 500 +
                        // 100 * (4 + 10) = 1900.
                        challengeReward = 500 + 100 * (level + world * 10);
                        String text = challengeTexts[challengeIndex] + "!";
                        int starIndex;
                        if ((starIndex = text.indexOf("*")) != -1) {
                            drawText(graphics, 0, 64, 53, text.substring(0, starIndex), 1);
                        }
                        drawText(graphics, 0, 64, 61, text.substring(starIndex + 1, text.length() - 1), 1);
                        drawText(graphics, 1, 64, 73, strings[172], 1);
                        rewardDrawing = true;
                        drawText(graphics, 2, 64, 83,
                                toDigitFont("$" + challengeReward), 1);
                        rewardDrawing = false;
                        if (pressedKeys != 0) {
                            levelPhase++;
                            challengeActive = false;
                        }
                        break;
                    }
                    // Phase 1 shows the launch prompt and waits for a select key (0x80810). The
                    // launch moves on to phase 2 and is counted in launchCount.
                    if (levelPhase == 1) {
                        fonts[0].palette = 0;
                        drawText(graphics, 0, 64, 100, strings[36], 1);
                        ballLaunched = false;
                        if ((pressedKeys & 0x80810) != 0) {
                            launchCount += 1L;
                            ballLaunched = true;
                            levelPhase++;
                        }
                    }
                    if (hudDirty || doubleActive) {
                        drawHud(graphics, false);
                        hudDirty = false;
                    }
                    // Setting timerRunning each launched frame lets run charge this frame's time
                    // to the clock.
                    if (ballLaunched) {
                        timerRunning = true;
                    }
                    if (Board.hits != Board.hitsHandled) {
                        board.processHits();
                        playSound(11, 1);
                    }
                    // Flag 0x2000 is what setFlag(8192) sets after a lost ball or a lost boss
                    // round. While it is on, input is ignored until paddle.timer reaches 0.
                    if ((paddle.flags & 0x2000) == 0) {
                        // The paddle moves only when exactly one direction group is held: 0x404
                        // (keyCode -3 or digit 4) or 0x1008 (keyCode -4 or digit 6). Holding both
                        // does nothing.
                        if (((heldKeys & 0x404) != 0) ^ ((heldKeys & 0x1008) != 0)) {
                            if ((heldKeys & 0x404) != 0) {
                                paddle.move(false);
                            }
                            if ((heldKeys & 0x1008) != 0) {
                                paddle.move(true);
                            }
                        }
                        // Keys 0x810 (keyCode -5 or digit 5) fire and release a held ball. The
                        // first launch also starts speedTimer, which a ramp waits for.
                        if ((pressedKeys & 0x810) != 0) {
                            if (speedTimer == 0L) {
                                speedTimer = System.currentTimeMillis();
                            }
                            ballLaunched = true;
                            Paddle.firePressed = true;
                            paddle.fire();
                            if (paddle.heldBall != null) {
                                lastHitByPlayer = true;
                                paddle.releaseBall();
                            }
                        }
                    } else if (paddle.timer == 0) {
                        // Once the timeout ends, a new ball is created held on the paddle at (64,
                        // 114) pixels, and the paddle is centred at x 64 with flags reset to 1.
                        if ((paddle.flags & 0x2000) != 0) {
                            balls[ballCount] = new Ball(16384, 29184, ballSpeed() / 3, ballSpeed());
                            paddle.heldBall = balls[ballCount++];
                        }
                        paddle.flags = 1;
                        paddle.nextState = 1;
                        paddle.x = 16384;
                    }
                    // The shared cursor is reused here to carry the paddle's speed, which is why
                    // menus reset it when they open.
                    selection = paddle.speed;
                    paddle.update();
                    board.step();
                    if (!ballsFrozen) {
                        for (int i = 0; i < ballCount; i++) {
                            if (balls[i] != paddle.heldBall) {
                                balls[i].move();
                                board.collide(balls[i]);
                                // belowPaddle becomes true once the ball's bottom passes 2 pixels
                                // above the paddle row, and stays true until a normal bounce
                                // clears it.
                                balls[i].belowPaddle |= balls[i].posY + balls[i].radius > paddle.rowY - 512;
                                if (balls[i].touches(paddle)) {
                                    rivalSide = !rivalSide;
                                    rivalDelay = rivalDelays[rivalLevel];
                                    // A ball already down at the paddle's level is only turned
                                    // sideways: a falling ball not yet marked has velX negated
                                    // once.
                                    if (balls[i].posY - balls[i].type > paddle.rowY - 512) {
                                        if (!balls[i].belowPaddle && balls[i].velY > 0) {
                                            balls[i].belowPaddle = true;
                                            balls[i].velX = -balls[i].velX;
                                        }
                                    } else if ((paddle.flags & 2) != 0 && paddle.heldBall == null
                                            && (previousKeys & 0x800) == 0) {
                                        paddle.heldBall = balls[i];
                                        balls[i].velX = balls[i].posX - paddle.x;
                                        balls[i].velY = 0;
                                    } else {
                                        balls[i].belowPaddle = false;
                                        // The sideways kick is proportional to where the ball hit:
                                        // offset * 2 * speed / paddleWidth. A centre hit gives 0;
                                        // for example, an offset of 1024 with speed 1280 and width
                                        // 8192 gives 320.
                                        if (balls[i].kick((balls[i].posX - paddle.x) * 2 * balls[i].speed / paddle.paddleWidth,
                                                true)) {
                                            paddle.launchPending = true;
                                            if (i == 0) {
                                                lastHitByPlayer = true;
                                            }
                                            paddle.travel = -3;
                                            paddle.travelStep = 1;
                                        }
                                    }
                                }
                                if (balls[i] != null) {
                                    balls[i].draw(graphics);
                                }
                                // The bonus floor bounces the ball once at y 32000 and is then
                                // used up.
                                if (floorActive && balls[i].posY + balls[i].radius > 32000) {
                                    floorActive = false;
                                    balls[i].velY = -balls[i].velY;
                                    balls[i].posY = 32000 - balls[i].radius;
                                }
                                // A ball whose top has passed y 128, the bottom of the screen, is
                                // lost.
                                if (balls[i].posY - balls[i].radius > 32768) {
                                    // In boss rounds, losing ball 0 clears every ball and counts a
                                    // miss in bossCounter. The rest of the frame is skipped.
                                    if (bossMode && i == 0) {
                                        for (int j = 1; j < ballCount; j++) {
                                            balls[j] = null;
                                        }
                                        ballCount = 0;
                                        bossCounter++;
                                        return;
                                    }
                                    // Losing the last ball costs 1000 money when blocks remain,
                                    // floored at 0, and leaves the loop. The life is handled
                                    // further down once ballCount is 0. Otherwise the last live
                                    // ball moves into the slot and i is stepped back, so that ball
                                    // is processed too.
                                    if (--ballCount <= 0) {
                                        if (Board.remaining > 0) {
                                            money -= 1000L;
                                        }
                                        if (money < 0L) {
                                            money = 0L;
                                        }
                                        break;
                                    }
                                    balls[i] = balls[ballCount];
                                    balls[ballCount] = null;
                                    i--;
                                }
                            } else if (balls[i].stuck) {
                                balls[i].draw(graphics);
                            } else {
                                // A held ball is kept within the paddle's half width, converted to
                                // fixed point. For example, size index 2 gives 31 / 2 = 15 pixels,
                                // 3840 either side of the centre.
                                int halfWidth = paddleWidths[paddle.sizeIndex] / 2 << 8;
                                int minX = paddle.x - halfWidth;
                                int maxX = paddle.x + halfWidth;
                                if (minX > balls[i].posX) {
                                    balls[i].posX = minX;
                                }
                                if (maxX < balls[i].posX) {
                                    balls[i].posX = maxX;
                                }
                                balls[i].draw(graphics);
                            }
                        }
                    }
                    updateBonuses(true);
                    updateItem(graphics);
                    updateEffects();
                    board.drawEffects();
                    bossLogic: {
                        if (bossMode) {
                            // The level 49 boss round shows a one-time hint story first and
                            // returns to play afterwards.
                            if (level == 49 && !bossHintShown && !bossRush) {
                                bossHintShown = true;
                                showStory(1);
                                storyPages[0] = strings[64];
                                state = 33;
                                storyReturnState = 5;
                                bossIntro = true;
                            }
                            switch (world) {
                                case 0:
                                    {
                                        if (cannonSprite == null) {
                                            cannonSprite = new Sprite();
                                            cannonSprite.load(33, 65);
                                        }
                                        // The cannon starts at (12, 20) pixels in the first crawl
                                        // step and waits in state 0 until a fire key starts it.
                                        if (cannon == null) {
                                            cannon = new Animator(cannonSprite);
                                            cannon.setAnimation(0);
                                            cannonX = 3072;
                                            cannonY = 5120;
                                            cannonDirX = 0;
                                            cannonDirY = 0;
                                            cannonState = 0;
                                        }
                                        if (cannonState != 3) {
                                            cannon.setPosition(cannonX + 2304, cannonY + 3328 - 256);
                                            cannon.draw(0, 0, 0, true);
                                            cannonSprite.drawFrame(cannon.frame, (cannon.x >> 8) + 13, cannon.y >> 8, 1);
                                        }
                                        // The cannon's grid cell: columns are 2560 (10 pixels)
                                        // wide and rows 1280 (5 pixels) high.
                                        int column = cannonX / 2560;
                                        int row = cannonY / 1280;
                                        switch (cannonState) {
                                            case 0:
                                                if ((pressedKeys & 0x810) != 0) {
                                                    cannonState = 4;
                                                }
                                                break;
                                            // After 10 frames in state 1, the cannon fills the
                                            // cell one column to its left and four rows up. At the
                                            // left edge it is nudged right instead. Then it
                                            // resumes crawling.
                                            case 1:
                                                cannon.setAnimation(1);
                                                if (frameCount >= 10) {
                                                    if (column - 1 >= 0) {
                                                        board.cells[column - 1][row - 4] = 1;
                                                    } else {
                                                        cannonX += 1024;
                                                    }
                                                    Board.dirty = true;
                                                    cannonState = 4;
                                                }
                                                break;
                                            case 2:
                                                cannon.sprite.palette = 1 - cannon.sprite.palette;
                                                if (frameCount >= 20) {
                                                    cannonState = 4;
                                                    cannon.sprite.palette = 0;
                                                }
                                                break;
                                            // A defeated cannon sets off explosion slots 1 to 3 on
                                            // frames 6, 8 and 10 (slot 0 fires on the hit), then
                                            // the round ends as a win through state 50 with
                                            // outcome 1.
                                            case 3:
                                                if (frameCount == 4) {
                                                    explode(0, cannonX + 2304, cannonY + 3328);
                                                    break;
                                                }
                                                if (frameCount == 6) {
                                                    explode(1, cannonX + 2304, cannonY + 3328);
                                                    break;
                                                }
                                                if (frameCount == 8) {
                                                    explode(2, cannonX + 2304, cannonY + 3328);
                                                    break;
                                                }
                                                if (frameCount == 10) {
                                                    explode(3, cannonX + 2304, cannonY + 3328);
                                                    break;
                                                }
                                                if (frameCount >= 10) {
                                                    playSound(1, 1);
                                                    selection = 0;
                                                    cannonSprite = null;
                                                    cannon = null;
                                                    System.gc();
                                                    releaseExplosions();
                                                    cannon = null;
                                                    cannonSprite = null;
                                                    stateTimer = 0L;
                                                    outcome = 1;
                                                    state = 50;
                                                }
                                                break;
                                            case 4:
                                                {
                                                    // Any lost ball ends the cannon round and opens the
                                                    // continue box through state 29.
                                                    if (bossCounter > 0) {
                                                        playSound(4, 1);
                                                        selection = 0;
                                                        state = 29;
                                                        return;
                                                    }
                                                    cannon.setAnimation(0);
                                                    // The cannon crawls 512 (2 pixels) per frame:
                                                    // cannonDirX 0 moves right, 1 moves left, and 2
                                                    // means a vertical stretch whose direction is
                                                    // cannonDirY (0 down, 1 up).
                                                    if (cannonDirX == 0) {
                                                        cannonX += 512;
                                                    } else if (cannonDirX == 1) {
                                                        cannonX -= 512;
                                                    } else if (cannonDirY == 0) {
                                                        cannonY += 512;
                                                    } else if (cannonDirY == 1) {
                                                        cannonY -= 512;
                                                    }
                                                    if (cannonDirX == 2 && cannonDirY == 1 && cannonY == row * 1280) {
                                                        cannonDirX = column == 1 ? 0 : 1;
                                                    }
                                                    // At column 9 it turns to a vertical stretch, and a
                                                    // vertical stretch ends as soon as it reaches a new
                                                    // row. Vertical travel turns back at row 19 and row
                                                    // 4, so it sweeps the board edges.
                                                    if (cannonDirX == 0 && column >= 9) {
                                                        cannonDirX = 2;
                                                    }
                                                    if (cannonDirX == 1 && column < 1) {
                                                        column++;
                                                        cannonX += 1024;
                                                        cannonDirX = 2;
                                                    }
                                                    if (cannonDirX == 2 && cannonDirY == 0 && row != cannonY / 1280) {
                                                        cannonDirX = column == 1 ? 0 : 1;
                                                    }
                                                    if (cannonDirY == 0 && row + 1 >= 20) {
                                                        cannonDirY = 1;
                                                    }
                                                    if (cannonDirX < 2 && cannonDirY == 1 && row == 4) {
                                                        cannonDirY = 0;
                                                    }
                                                    // An empty cell under the cannon switches it to
                                                    // refilling (state 1) with the frame count reset.
                                                    if (board.cellAt(column, row) == 0) {
                                                        cannonState = 1;
                                                        frameCount = 0;
                                                    }
                                                    if (ballCount == 0) {
                                                        paddle.setFlag(8192);
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        // Ball 0 inside the cannon's 27 by 28 pixel box counts a
                                        // hit, unless the cannon is already flashing or exploding.
                                        // The tenth hit starts the explosion; other hits flash it
                                        // for the frames of state 2.
                                        if (board.ballInRect(balls[0], cannonX - 3456, cannonY - 7168, 6912, 7168)
                                                && cannonState != 2 && cannonState != 3) {
                                            bossHits++;
                                            if (bossHits >= 10) {
                                                cannonState = 3;
                                                loadExplosions();
                                                explode(0, cannonX + 2304, cannonY + 3328);
                                            } else {
                                                cannonState = 2;
                                            }
                                            frameCount = 2;
                                        }
                                        frameCount++;
                                        break bossLogic;
                                    }
                                case 1:
                                    Sprite.graphics = graphics;
                                    // The world 1 boss starts at (40, 40) pixels with a 30-pixel
                                    // catch radius, in state -1 waiting for the first fire key.
                                    if (bossSprite == null) {
                                        bossSprite = new Sprite();
                                        bossSprite.load(22, 63);
                                        hudDirty = true;
                                        bossStarted = true;
                                        bossX = 10240;
                                        bossY = 10240;
                                        bossRadius = 7680;
                                        bossDirX = 1;
                                        bossState = -1;
                                        cannonDirY = 1;
                                        bossHits = 0;
                                        shownHits = 1;
                                        bossWasHit = false;
                                    }
                                    if (bossShadowSprite == null) {
                                        bossShadowSprite = new Sprite();
                                        bossShadowSprite.load(23, 64);
                                    }
                                    // The shadow is drawn 23 pixels below the boss and bobs by 2
                                    // pixels on alternate frames.
                                    if (bossDrawn) {
                                        int shadowY = (bossY >> 8) + 23;
                                        if ((bossTimer & 1) == 0) {
                                            shadowY += 2;
                                        }
                                        bossShadowSprite.drawFrame(0, bossX >> 8, shadowY, 0);
                                        bossSprite.palette = bossFrame < 2 ? 0 : bossFrame - 1;
                                        bossSprite.drawFrame(0, bossX >> 8, bossY >> 8, 0);
                                    } else {
                                        bossDrawn = true;
                                    }
                                    bossTimer++;
                                    switch (bossState) {
                                        case -1:
                                            bossHits = 0;
                                            if ((pressedKeys & 0x810) != 0) {
                                                bossState = 0;
                                            }
                                            break bossLogic;
                                        case 0:
                                            if ((bossTimer & 1) == 0) {
                                                bossFrame = 0;
                                            } else {
                                                bossFrame = 1;
                                            }
                                            bossShadowSprite.palette = 0;
                                            // The boss sweeps 0.5 pixel per frame between x 40 and
                                            // 98 pixels.
                                            bossX += 128 * bossDirX;
                                            bossY += 256 * cannonDirY;
                                            if (bossDirX == 1 && bossX >= 25088) {
                                                bossDirX = -1;
                                            } else if (bossDirX == -1 && bossX <= 10240) {
                                                bossDirX = 1;
                                            }
                                            if (bossY <= 12800) {
                                                cannonDirY = -cannonDirY;
                                            }
                                            // Losing every ball ends the round: the boss resources
                                            // are freed and the continue box opens.
                                            if (ballCount == 0) {
                                                paddle.setFlag(8192);
                                                bossTimer = 0;
                                                bossState = 3;
                                                releaseBossSprites();
                                                selection = 0;
                                                state = 29;
                                            }
                                            // A free ball within the catch radius (the ball's
                                            // position is offset by 3 pixels first) is stopped and
                                            // held. This counts a hit; the tenth hit starts the
                                            // explosion and the others start firing (state 1).
                                            if (balls[0] != paddle.heldBall) {
                                                if (withinRadius(bossX, bossY, balls[0].posX + 768, balls[0].posY + 768,
                                                        bossRadius)) {
                                                    if (!balls[0].stuck) {
                                                        bossFrame = 2;
                                                        bossShadowSprite.palette = 1;
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        balls[0].stuck = true;
                                                        bossTimer = 0;
                                                        bossHits++;
                                                        bossWasHit = true;
                                                        if (bossHits >= 10) {
                                                            paddle.heldBall = balls[0];
                                                            bossState = 2;
                                                            loadExplosions();
                                                            explode(0, bossX, bossY);
                                                        } else {
                                                            bossState = 1;
                                                        }
                                                    }
                                                } else if (withinRadius(bossX, bossY, balls[0].posX + 768,
                                                        balls[0].posY + 768, bossRadius)) {
                                                    if (!balls[0].stuck) {
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        balls[0].stuck = true;
                                                        bossTimer = 0;
                                                        bossWasHit = false;
                                                        bossState = 1;
                                                    }
                                                } else {
                                                    balls[0].stuck = false;
                                                }
                                            }
                                            break bossLogic;
                                        case 1:
                                            // On the first firing frame one of three release
                                            // points is chosen at random: down-left, straight
                                            // down, or down-right. The diagonal speeds of 1086 on
                                            // both axes give almost the same length as 1535
                                            // straight down.
                                            if (bossTimer == 1) {
                                                switch ((int) Math.abs(random.nextLong() % 3L)) {
                                                    case 0:
                                                        balls[0].posX = bossX - 4608;
                                                        balls[0].posY = bossY + 3072;
                                                        ballDx = -1086;
                                                        ballDy = 1086;
                                                        break;
                                                    case 1:
                                                        balls[0].posX = bossX - 256;
                                                        balls[0].posY = bossY + 4608;
                                                        ballDx = 0;
                                                        ballDy = 1535;
                                                        break;
                                                    case 2:
                                                        balls[0].posX = bossX + 3584;
                                                        balls[0].posY = bossY + 3072;
                                                        ballDx = 1086;
                                                        ballDy = 1086;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Frames 2 to 9 draw a charge, frames 10 to 19 the
                                            // beams, and frames 20 to 29 flashing beams that can
                                            // hit the paddle through checkBeamHit. At frame 40 the
                                            // ball is released with the chosen velocity and the
                                            // boss moves again.
                                            if (bossTimer >= 2 && bossTimer < 10) {
                                                graphics.setColor(255, bossTimer * 25, bossTimer * 25);
                                                graphics.fillRect((bossX >> 8) - 4, (bossY >> 8) + 20, 8, 4);
                                                int centerX = bossX >> 8;
                                                int centerY = bossY >> 8;
                                                for (int step = 0; step < 3; step++) {
                                                    graphics.drawLine(centerX - 19 + step, centerY + 16 - step,
                                                            centerX - 14 + step, centerY + 20 - step);
                                                    graphics.drawLine(centerX + 17 - step, centerY + 16 - step,
                                                            centerX + 13 - step, centerY + 20 - step);
                                                    graphics.drawLine(centerX - 19 + step, centerY + 16 - step - 1,
                                                            centerX - 14 + step, centerY + 20 - step - 1);
                                                    graphics.drawLine(centerX + 17 - step, centerY + 16 - step - 1,
                                                            centerX + 13 - step, centerY + 20 - step - 1);
                                                }
                                            }
                                            if (bossTimer >= 10 && bossTimer < 20) {
                                                if (bossWasHit) {
                                                    bossFrame = 3;
                                                    bossShadowSprite.palette = 0;
                                                }
                                                graphics.setColor((bossTimer - 10) * 25, 255, (bossTimer - 10) * 25);
                                                graphics.setClip(9, 13, 110, 128);
                                                drawBeam(graphics, -18, 12, -112, 106, 1);
                                                graphics.fillRect((bossX >> 8) - 4, (bossY >> 8) + 41 - 23, 8, 120);
                                                drawBeam(graphics, 14, 12, 108, 106, -1);
                                                graphics.setClip(0, 0, 128, 128);
                                            }
                                            if (bossTimer >= 20 && bossTimer < 30) {
                                                graphics.setColor(bossTimer % 2 == 0 ? 16777215 : 16711680);
                                                graphics.setClip(9, 13, 110, 128);
                                                drawBeam(graphics, -18, 12, -112, 106, 1);
                                                graphics.fillRect((bossX >> 8) - 4, (bossY >> 8) + 41 - 23, 8, 120);
                                                drawBeam(graphics, 14, 12, 108, 106, -1);
                                                graphics.setClip(0, 0, 128, 128);
                                                checkBeamHit();
                                            }
                                            if (bossTimer >= 40) {
                                                balls[0].velX = ballDx;
                                                balls[0].velY = ballDy;
                                                bossState = 0;
                                            }
                                            balls[0].draw(graphics);
                                            break bossLogic;
                                        case 2:
                                            // The world 1 explosion uses slots 0 to 3 on frames 1,
                                            // 3, 5 and 7, and the win follows on frame 8.
                                            bossDrawn = false;
                                            if (bossTimer == 1) {
                                                explode(0, bossX, bossY);
                                                break bossLogic;
                                            }
                                            if (bossTimer == 3) {
                                                explode(1, bossX, bossY);
                                                break bossLogic;
                                            }
                                            if (bossTimer == 5) {
                                                explode(2, bossX, bossY);
                                                break bossLogic;
                                            }
                                            if (bossTimer == 7) {
                                                explode(3, bossX, bossY);
                                                break bossLogic;
                                            }
                                            if (bossTimer >= 7) {
                                                releaseBossSprites();
                                                releaseExplosions();
                                                outcome = 1;
                                                stateTimer = 0L;
                                                state = 50;
                                            }
                                            break bossLogic;
                                        case 3:
                                            if (bossTimer == 5) {
                                                releaseBossSprites();
                                                selection = 0;
                                                state = 29;
                                                levelPhase = 0;
                                            }
                                            break bossLogic;
                                        default:
                                            break bossLogic;
                                    }
                                case 2:
                                    // Rows come every bossCounter frames: 120 before play starts,
                                    // then 3 frames sooner after each row pushed.
                                    if (levelPhase < 2) {
                                        bossCounter = 120;
                                    }
                                    if (!rowPending) {
                                        // A row becomes due on frame 2 or whenever (frameCount +
                                        // 2) is a multiple of bossCounter after launch. It is only
                                        // pushed once ball 0 is below y 26500, about 103 pixels,
                                        // so it never lands on a rising ball.
                                        rowPending = (frameCount + 2) % bossCounter == 0 && ballLaunched || frameCount == 2;
                                    }
                                    if (rowPending && balls[0].posY > 26500) {
                                        bossHits++;
                                        rowPending = false;
                                        bossCounter -= 3;
                                        // Every row moves down by one, cells and hit counts
                                        // together, and the top row is refilled.
                                        for (int row = Board.rows - 1; row > 0; row--) {
                                            for (int column = 0; column < Board.columns; column++) {
                                                board.cells[column][row] = board.cells[column][row - 1];
                                                board.cellHits[column][row] = board.cellHits[column][row - 1];
                                            }
                                        }
                                        Board.dirty = true;
                                        Board.rowShift++;
                                        // For the first 20 pushes the new top row is filled with
                                        // cell 4. Every fourth push adds a cell 9 with 4 hits in a
                                        // random column, and a cell 24 goes in another column at
                                        // least 2 away from the previous special column. After 20
                                        // pushes the new rows are empty.
                                        if (bossHits < 20) {
                                            for (int column = 0; column < Board.columns; column++) {
                                                board.cells[column][0] = 4;
                                                board.cellHits[column][0] = 0;
                                            }
                                            int previousColumn = specialColumn;
                                            specialColumn = (int) Math.abs(random.nextLong() % Board.columns);
                                            if (bossHits % 4 == 0) {
                                                board.cells[specialColumn][0] = 9;
                                                board.cellHits[specialColumn][0] = 4;
                                            }
                                            extraColumn = specialColumn;
                                            while (extraColumn == specialColumn || Math.abs(extraColumn - previousColumn) < 2) {
                                                extraColumn = (int) Math.abs(random.nextLong() % Board.columns);
                                            }
                                            board.cells[extraColumn][0] = 24;
                                        } else {
                                            for (int column = 0; column < Board.columns; column++) {
                                                board.cells[column][0] = 0;
                                                board.cellHits[column][0] = 0;
                                            }
                                        }
                                        Board.dirty = true;
                                    }
                                    // The round is lost when no ball is left or the bottom-left
                                    // cell fills. It costs 10000 money, floored at 0.
                                    if (ballCount == 0 || board.cells[0][Board.rows - 1] != 0) {
                                        paddle.setFlag(8192);
                                        playSound(4, 1);
                                        selection = 0;
                                        state = 8;
                                        money -= 10000L;
                                        if (money < 0L) {
                                            money = 0L;
                                        }
                                    }
                                    // The round is won after 20 pushes once the board, the bonuses
                                    // and the falling item are all gone.
                                    if (bossHits >= 20 && Board.remaining == 0 && activeBonuses == 0 && itemY == -1) {
                                        playSound(1, 1);
                                        selection = 0;
                                        stateTimer = 0L;
                                        outcome = 1;
                                        state = 50;
                                    }
                                    break bossLogic;
                                case 3:
                                    // The slot-machine boss starts at (30, 50) pixels with all
                                    // reels on frame 2, waiting in state -1 for the first fire
                                    // key.
                                    if (slotBaseSprite == null) {
                                        slotBaseSprite = new Sprite();
                                        slotBaseSprite.load(35, 66);
                                        bossHits = 0;
                                        shownHits = 1;
                                        hudDirty = true;
                                        bossStarted = true;
                                        bossX = 7680;
                                        bossY = 12800;
                                        bossState = -1;
                                        bossDirX = 1;
                                        bossFrame = 0;
                                        slotLightFrame = 0;
                                        slotArmStep = 0;
                                        slotReels = new int[3];
                                        slotReels[0] = slotReels[1] = slotReels[2] = 2;
                                    }
                                    if (slotTopSprite == null) {
                                        slotTopSprite = new Sprite();
                                        slotTopSprite.load(34, 67);
                                    }
                                    if (slotCapSprite == null) {
                                        slotCapSprite = new Sprite();
                                        slotCapSprite.load(36, 68);
                                    }
                                    if (slotArmSprite == null) {
                                        slotArmSprite = new Sprite();
                                        slotArmSprite.load(37, 69);
                                    }
                                    if (slotLightSprite == null) {
                                        slotLightSprite = new Sprite();
                                        slotLightSprite.load(39, 70);
                                    }
                                    if (slotReelSprite == null) {
                                        slotReelSprite = new Sprite();
                                        slotReelSprite.load(38, 71);
                                    }
                                    if (bossState < 3) {
                                        slotBaseSprite.palette = 0;
                                        slotBaseSprite.drawFrame(0, bossX >> 8, bossY >> 8, 0);
                                        slotTopSprite.drawFrame(slotLightFrame, bossX >> 8, (bossY >> 8) - 15 + 3, 0);
                                        slotCapSprite.drawFrame(slotLightFrame, bossX >> 8, (bossY >> 8) - 26 + 6, 0);
                                        slotLightSprite.drawFrame(slotLightFrame, bossX >> 8, (bossY >> 8) - 2 - 2, 0);
                                        slotArmSprite.drawFrame(slotArmStep / 2, (bossX >> 8) + 24 - 6,
                                                (bossY >> 8) - 5 + 2, 0);
                                        slotReelSprite.drawFrame(slotReels[0], (bossX >> 8) - 8, (bossY >> 8) + 2, 0);
                                        slotReelSprite.drawFrame(slotReels[1], (bossX >> 8) - 1, (bossY >> 8) + 2, 0);
                                        slotReelSprite.drawFrame(slotReels[2], (bossX >> 8) + 6, (bossY >> 8) + 2, 0);
                                    }
                                    bossTimer++;
                                    switch (bossState) {
                                        case -1:
                                            if ((pressedKeys & 0x810) != 0) {
                                                bossState = 0;
                                            }
                                            break;
                                        // While idle, the machine sweeps 1 pixel per frame between
                                        // x 40 and 98 pixels with its lights blinking every 2
                                        // frames.
                                        case 0:
                                            if (bossTimer % 4 < 2) {
                                                slotLightFrame = 0;
                                            } else {
                                                slotLightFrame = 1;
                                            }
                                            bossX += 256 * bossDirX;
                                            if (bossDirX == 1 && bossX >= 25088) {
                                                bossDirX = -1;
                                                break;
                                            }
                                            if (bossDirX == -1 && bossX <= 10240) {
                                                bossDirX = 1;
                                            }
                                            break;
                                        case 1:
                                            // A spin moves the arm one step every 3 frames. During
                                            // steps 3 to 7 reel k advances by k + 1 frames mod 4,
                                            // and at step 8 the result is rolled.
                                            if (bossTimer % 3 == 0) {
                                                slotArmStep++;
                                            }
                                            if (slotArmStep > 2 && slotArmStep < 8) {
                                                for (int reel = 0; reel < 3; reel++) {
                                                    slotReels[reel] = (slotReels[reel] + reel + 1) % 4;
                                                }
                                                break;
                                            }
                                            if (slotArmStep == 8) {
                                                int roll;
                                                // Roll 0 to 99: below 10 (10%) drops type 7, 10 to
                                                // 24 (15%) type 9, 25 to 49 type 11, 50 to 74 type
                                                // 5, and the remaining 25% type 2. Each drop is
                                                // three bonuses, and spawnBonus turns type n into
                                                // bonus n - 1.
                                                if ((roll = Math.abs(random.nextInt() % 100)) < 10) {
                                                    slotReels[0] = 2;
                                                    slotReels[1] = 0;
                                                    slotReels[2] = 2;
                                                    dropBonuses(7);
                                                } else if (roll < 25) {
                                                    slotReels[0] = 2;
                                                    slotReels[1] = 2;
                                                    slotReels[2] = 2;
                                                    dropBonuses(9);
                                                } else if (roll < 50) {
                                                    slotReels[0] = 0;
                                                    slotReels[1] = 0;
                                                    slotReels[2] = 0;
                                                    dropBonuses(11);
                                                } else if (roll < 75) {
                                                    slotReels[0] = 0;
                                                    slotReels[1] = 0;
                                                    slotReels[2] = 2;
                                                    dropBonuses(5);
                                                } else {
                                                    slotReels[0] = 0;
                                                    slotReels[1] = 2;
                                                    slotReels[2] = 0;
                                                    dropBonuses(2);
                                                }
                                                slotArmStep = 0;
                                                bossState = 0;
                                            }
                                            break;
                                        case 2:
                                            // State 2 drops three type-12 bonuses (money) on its
                                            // first frame and returns to idle after 20 frames.
                                            if (bossTimer == 1) {
                                                dropBonuses(12);
                                            }
                                            if (bossTimer % 4 < 2) {
                                                bossFrame = 0;
                                            } else {
                                                bossFrame = 1;
                                            }
                                            if (bossTimer > 20) {
                                                bossFrame = 0;
                                                bossState = 0;
                                            }
                                            break;
                                        case 3:
                                            // The explosion uses slots 0 to 3 on frames 3 to 6,
                                            // and the win follows on frame 7.
                                            if (bossTimer == 3) {
                                                explode(0, bossX, bossY);
                                                break;
                                            }
                                            if (bossTimer == 4) {
                                                explode(1, bossX, bossY);
                                                break;
                                            }
                                            if (bossTimer == 5) {
                                                explode(2, bossX, bossY);
                                                break;
                                            }
                                            if (bossTimer == 6) {
                                                explode(3, bossX, bossY);
                                                break;
                                            }
                                            if (bossTimer > 5) {
                                                playSound(1, 1);
                                                selection = 0;
                                                releaseBossSprites();
                                                releaseExplosions();
                                                outcome = 1;
                                                stateTimer = 0L;
                                                state = 50;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Ball 0 inside the machine's 33 by 46 pixel box counts a hit
                                    // on every frame it stays there. With flag 0x10 and
                                    // Paddle.magnetTimer running it pays out (state 2); otherwise
                                    // it spins (state 1). The tenth hit always starts the
                                    // explosion.
                                    if (board.ballInRect(balls[0], bossX - 4224 - 2304, bossY - 5888 - 3328, 8448, 11776)) {
                                        if ((paddle.flags & 0x10) != 0 && Paddle.magnetTimer != 0 && bossState != 2) {
                                            if (bossHits >= 10) {
                                                bossState = 3;
                                                bossTimer = 0;
                                                loadExplosions();
                                                explode(0, bossX, bossY);
                                            } else {
                                                bossTimer = 0;
                                                bossState = 2;
                                            }
                                        } else {
                                            bossState = 1;
                                        }
                                        bossHits++;
                                        if (bossHits >= 10) {
                                            bossState = 3;
                                            bossTimer = 0;
                                            loadExplosions();
                                            explode(0, bossX, bossY);
                                        }
                                    }
                                    if (ballCount == 0) {
                                        selection = 0;
                                        levelPhase = 0;
                                        releaseBossSprites();
                                        state = 29;
                                    }
                                    break bossLogic;
                                case 4:
                                    // World 4 sets the rival's difficulty from the score: 2 while
                                    // the player is ahead with no points, 3 with 1 or 2 points,
                                    // and 4 from 3 points. During the launch phase it is always 3.
                                    if (bossHits > bossCounter) {
                                        rivalLevel = 2;
                                        if (bossHits > 0 && bossHits < 3) {
                                            rivalLevel = 3;
                                        }
                                        if (bossHits > 2) {
                                            rivalLevel = 4;
                                        }
                                        if (rivalLevel > 4) {
                                            rivalLevel = 4;
                                        }
                                    }
                                    if (levelPhase == 1) {
                                        rivalLevel = 3;
                                    }
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    break;
                                default:
                                    break bossLogic;
                            }
                            if (rivalPaddle != null) {
                                // When the rival has lost its ball and its timeout has ended, a
                                // new ball is served held on the player's paddle.
                                if (rivalPaddle.timer == 0 && rivalPaddle.flags == 8192) {
                                    balls[ballCount] = new Ball(16384, 29184, ballSpeed() / 3, ballSpeed());
                                    paddle.heldBall = balls[ballCount++];
                                    rivalPaddle.flags = rivalPaddle.nextState = 1;
                                    rivalPaddle.x = 16384;
                                }
                                rivalPaddle.update();
                                // After its reaction delay the rival heads for a point offset from
                                // the ball by rivalOffsets, on the side given by rivalSide. It
                                // moves only when more than 2 pixels off, by rivalSpeeds per
                                // frame.
                                if (rivalDelay <= 0) {
                                    if (rivalPaddle.flags != 8192) {
                                        int target = rivalSide ? rivalPaddle.x - rivalOffsets[rivalLevel]
                                                : rivalPaddle.x + rivalOffsets[rivalLevel];
                                        if (target - balls[0].posX > 512) {
                                            rivalPaddle.x += -rivalSpeeds[rivalLevel];
                                            rivalPaddle.speed = -1;
                                        } else if (target - balls[0].posX < -512) {
                                            rivalPaddle.x += rivalSpeeds[rivalLevel];
                                            rivalPaddle.speed = 1;
                                        }
                                    }
                                } else {
                                    rivalDelay--;
                                }
                                rivalPaddle.draw(graphics, true);
                                // The rival returns the ball only while it is rising, with the
                                // same offset-to-kick rule as the player's paddle.
                                if (ballCount > 0 && balls[0].velY < 0 && balls[0].touches(rivalPaddle)
                                        && balls[0].kick((balls[0].posX - rivalPaddle.x) * 2 * balls[0].speed / paddle.paddleWidth,
                                                false)) {
                                    lastHitByPlayer = false;
                                    rivalPaddle.launchPending = true;
                                    rivalPaddle.travel = 3;
                                    rivalPaddle.travelStep = -1;
                                }
                            }
                            // A ball getting past the rival (its top above y 15 pixels) scores a
                            // point for the player. The balls are cleared and the rest of the
                            // frame is skipped.
                            if (ballCount > 0 && balls[0].posY - balls[0].radius < 3840) {
                                for (int i = 1; i < ballCount; i++) {
                                    balls[i] = null;
                                }
                                ballCount = 0;
                                bossHits++;
                                rivalPaddle.setFlag(8192);
                                return;
                            }
                            if (ballCount == 0) {
                                if (rivalPaddle.nextState == 8192) {
                                    paddle.x = 16384;
                                } else {
                                    paddle.setFlag(8192);
                                }
                                playSound(4, 1);
                            }
                            // Five points win. A chained run moves to the next world with a harder
                            // rival and pays bossReward, and after world 9 it ends with outcome 2.
                            // A single round ends through state 50. Five misses lose the round and
                            // open the continue box.
                            if (bossHits >= 5) {
                                playSound(1, 1);
                                selection = 0;
                                if (!bossChain) {
                                    stateTimer = 0L;
                                    outcome = 1;
                                    state = 50;
                                } else {
                                    if (world < 9) {
                                        world++;
                                        rivalLevel++;
                                        startLevel(50 + world);
                                        state = 5;
                                        UiState.levelSwitched = true;
                                    } else {
                                        outcome = 2;
                                        stateTimer = 0L;
                                        state = 50;
                                    }
                                    money += bossReward;
                                }
                            } else if (bossCounter >= 5) {
                                playSound(4, 1);
                                selection = 0;
                                state = 29;
                            }
                        }
                    }
                    paddle.draw(graphics, false);
                    // A normal level is cleared only when no blocks, bonuses or falling item
                    // remain and the board's exit countdown is negative.
                    if (Board.remaining == 0 && activeBonuses == 0 && itemY == -1 && Board.exitCountdown < 0 && !bossMode) {
                        // Levels 4, 1 and 6 end with a story that then leads to state 50. Level 4
                        // shows it only when its item was caught.
                        if (level == 4) {
                            if (itemsCollected[level]) {
                                showStory(1);
                                storyPageCount = 1;
                                storyPages[0] = strings[56 + world];
                                state = 33;
                                storyReturnState = 50;
                            } else {
                                state = 50;
                            }
                        } else if (level == 1) {
                            showStory(1);
                            storyPages[0] = strings[54 + world];
                            storyReturnState = 50;
                            state = 33;
                        } else if (level == 6) {
                            showStory(2);
                            storyPageCount = 2;
                            storyPages[0] = strings[57 + world * 2];
                            storyPages[1] = strings[57 + world * 2 + 1];
                            storyReturnState = 50;
                            state = 33;
                        } else {
                            stateTimer = 0L;
                            playSound(1, 1);
                            // Other levels go straight to state 50, paying 2000 when no life was
                            // lost. The paddle walks off towards the side it is nearer, with 22528
                            // (88 pixels) as the divide.
                            if (!lifeLost) {
                                money += 2000L;
                            }
                            outcome = 0;
                            state = 50;
                            if (paddle.x > 22528) {
                                exitLeft = false;
                            } else {
                                exitLeft = true;
                            }
                            for (int i = 0; i < 4; i++) {
                                Paddle.leftBeamYs[i] = -1;
                                Paddle.rightBeamYs[i] = -1;
                            }
                            stateTimer = 0L;
                            leftSoftkey = " ";
                            rightSoftkey = " ";
                        }
                    }
                    // Losing every ball, unless a timeout is already set, clears the bonuses and
                    // the item. In normal play, with blocks left, it takes lifeCost lives and
                    // restarts the speed ramp from the floor. Powers and size are reset, and state
                    // 51 sinks the paddle before play resumes.
                    if (ballCount == 0 && (paddle.nextState & 0x2000) == 0) {
                        playSound(4, 1);
                        activeBonuses = 0;
                        itemY = -1;
                        if (!bossMode) {
                            if (Board.remaining != 0) {
                                lives -= lifeCost;
                                speedModifier = 0;
                                currentSpeed = ballSpeed();
                                speedRamping = true;
                                rampSpeed = 1024;
                                speedTimer = 0L;
                            }
                            notice = null;
                            Paddle.powerActive = false;
                            paddle.sizeIndex = 2;
                            doubleActive = false;
                            scoreMultiplier = 1;
                            lifeLost = true;
                            for (int i = 0; i < 4; i++) {
                                Paddle.leftBeamYs[i] = -1;
                                Paddle.rightBeamYs[i] = -1;
                            }
                            paddle.flags &= ~2;
                            paddle.flags &= ~8;
                            paddle.nextState &= ~2;
                            paddle.nextState &= ~8;
                            paddle.setFlag(8192);
                            state = 51;
                            paddle.rowY = 29184;
                            ballLaunched = false;
                        }
                    }
                    // Key bit 0x80000 (keyCode -7) opens the pause menu.
                    if ((pressedKeys & 0x80000) != 0) {
                        setPaused(true);
                    }
                    break;
                }
            // Pause menu: the frozen play field is redrawn only when UiState.redraw is set, and
            // one item is shown at a time with arrows on both sides. Choices are resume, sound
            // toggle, vibration toggle, save and go to the main menu, and the upsell screen. The
            // back key resumes.
            case 7:
                {
                    leftSoftkey = strings[108];
                    rightSoftkey = strings[113];
                    confirmResult = -1;
                    if (UiState.redraw) {
                        UiState.redraw = false;
                        board.draw(graphics, true);
                        drawHud(graphics, false);
                        for (int i = 0; i < balls.length; i++) {
                            if (balls[i] != null) {
                                balls[i].draw(graphics);
                            }
                        }
                        paddle.draw(graphics, false);
                    }
                    frameCount++;
                    String suffix = "";
                    // The sound and vibration items show their on or off word after the label.
                    if (selection == 1) {
                        suffix = soundOn ? strings[164] : strings[165];
                    }
                    if (selection == 2) {
                        suffix = vibrationOn ? strings[164] : strings[165];
                    }
                    fonts[1].palette = 1;
                    drawText(graphics, 1, 64, 98, pauseMenuItems[selection] + suffix, 1);
                    drawArrow(graphics, 19, 102, 4, 16711935);
                    drawArrow(graphics, 109, 102, 3, 16711935);
                    if (handleMenuKeys(5)) {
                        if ((pressedKeys & 0x100000) != 0) {
                            selection = 0;
                        }
                        System.gc();
                        switch (selection) {
                            case 0:
                                leftSoftkey = "";
                                rightSoftkey = "";
                                // Resuming a boss round after launch returns it to the launch
                                // phase, unless UiState.resumeLocked is set.
                                if (ballLaunched && bossMode && !UiState.resumeLocked) {
                                    levelPhase = 1;
                                }
                                setPaused(false);
                                drawHud(graphics, false);
                                break;
                            case 1:
                                soundOn = !soundOn;
                                break;
                            case 2:
                                vibrationOn = !vibrationOn;
                                break;
                            case 3:
                                releaseResources();
                                save();
                                state = 20;
                                selection = 0;
                                break;
                            case 4:
                                if (confirmResult == -1) {
                                    confirmYes = false;
                                    state = 54;
                                    confirmReturnState = 7;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (pressedKeys != 0) {
                        UiState.redraw = true;
                    }
                    if ((pressedKeys & 0x100000) != 0) {
                        setPaused(false);
                    }
                    System.gc();
                    break;
                }
            // A lost boss fight opens the continue box, whose retry is free and reloads the boss.
            case 29:
                state = 8;
            // Continue box: in normal play, continuing costs up to 200000 money, limited to what
            // the player has; in boss rounds it is free. The HUD is drawn with the cost already
            // taken off as a preview, and the money is restored until a choice is made.
            case 8:
            case 60:
                {
                    if (bossMode) {
                        UiState.resumeLocked = false;
                    }
                    board.draw(graphics, true);
                    rightSoftkey = strings[113];
                    drawBox(graphics, 20, 35, 88, 58);
                    fonts[0].palette = 1;
                    fonts[1].palette = 1;
                    long penalty;
                    if (!bossMode) {
                        penalty = 200000L;
                        if (200000L > money) {
                            penalty = money;
                        }
                    } else {
                        penalty = 0L;
                    }
                    money -= penalty;
                    drawHud(graphics, false);
                    money += penalty;
                    if (state == 8) {
                        drawText(graphics, 1, 64, 42, strings[37], 1);
                        if (penalty != 0L) {
                            drawText(graphics, 0, 64, 54,
                                    strings[155] + " $" + penalty, 1);
                        }
                        drawText(graphics, 1, 64, 62, strings[38], 1);
                    }
                    if (selection == 0) {
                        drawText(graphics, 1, 44, 77, strings[39], 4);
                    } else {
                        drawText(graphics, 0, 44, 79, strings[39], 4);
                    }
                    if (selection == 1) {
                        drawText(graphics, 1, 84, 77, strings[40], 8);
                    } else {
                        drawText(graphics, 0, 84, 79, strings[40], 8);
                    }
                    save();
                    // Keys 0x404 and 0x1008 both just switch between the two answers.
                    if ((pressedKeys & 0x404) != 0) {
                        playSound(2, 1);
                        if (selection == 1) {
                            selection = 0;
                        } else {
                            selection = 1;
                        }
                    }
                    if ((pressedKeys & 0x1008) != 0) {
                        playSound(2, 1);
                        if (selection == 1) {
                            selection = 0;
                        } else {
                            selection = 1;
                        }
                    }
                    if ((pressedKeys & 0x80810) != 0) {
                        money -= penalty;
                        playSound(5, 1);
                        // Either answer restores 10 lives. Quitting frees the level and returns to
                        // the main menu. Retrying reloads the boss over three frames (state 12345)
                        // or restarts the normal level at once.
                        if (selection == 1) {
                            state = 20;
                            cannonSprite = null;
                            releaseBossSprites();
                            releaseExplosions();
                            releaseResources();
                            lives = 10;
                        } else {
                            lives = 10;
                            if (bossMode) {
                                state = 12345;
                                UiState.reloadStep = 0;
                                break;
                            }
                            startLevel(level);
                            state = 5;
                        }
                        save();
                    }
                    break;
                }
            case 10:
                {
                    // First frame of the program: level table, shared sprite resources and the
                    // intro logo are loaded, then this falls straight into case 36 in the same
                    // frame.
                    releaseResources();
                    Sprite.graphics = graphics;
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    loadLevels();
                    Sprite.loadResources();
                    logoSprite = new Sprite();
                    logoSprite.load(8, -1);
                    state = 36;
                    lives = 10;
                }
            case 36:
                screen = graphics;
                drawIntro();
                introFrame++;
                if (introFrame > 88) {
                    state = 1001;
                }
                // The save arrays are created before load runs, because load writes into them.
                if (highScores == null) {
                    highScores = new long[10];
                    bonusSeen = new boolean[23];
                    // Indexed by level: the 50 items, and bonus boards 60-69, which hold none.
                    itemsCollected = new boolean[70];
                    worldFlags = new boolean[5];
                    worldCompleted = new boolean[5];
                    load();
                }
                break;
            case 13:
                // Only levels up to 6 can be played. A higher level is set back to 3 and leads to
                // the upsell screen.
                if (level > 6) {
                    level = 3;
                    state = 54;
                    break;
                }
                leftSoftkey = " ";
                rightSoftkey = " ";
                try {
                    // Level loading runs one step per frame, with selection as the step number, so
                    // the bar is shown between steps. If a step throws, the step number goes back
                    // by one.
                    switch (selection) {
                        case 0:
                            drawLoading(graphics, 5);
                            selection++;
                            break frame;
                        case 1:
                            effects = null;
                            System.gc();
                            drawLoading(graphics, 20);
                            selection++;
                            break frame;
                        case 2:
                            effectSprites = new Sprite[6];
                            for (int i = 0; i < 6; i++) {
                                effectSprites[i] = new Sprite();
                            }
                            drawLoading(graphics, 40);
                            selection++;
                            break frame;
                        case 3:
                            effectSprites[5].load(21, 62);
                            Sprite.index = 0;
                            drawLoading(graphics, 60);
                            selection++;
                            break frame;
                        case 4:
                            bonusSprite = new Sprite();
                            bonusSprite.load(19, 60);
                            bonusSpriteAlt = new Sprite();
                            bonusSpriteAlt.load(20, 61);
                            drawLoading(graphics, 80);
                            selection++;
                            break frame;
                        case 5:
                            drawLoading(graphics, 100);
                            System.gc();
                            if (bossMode) {
                                // Boss rounds use board numbers from 50 up, 50 + world.
                                startLevel(50 + world);
                            } else {
                                startLevel(level);
                            }
                            previousState = 13;
                            state = 5;
                            selection = 0;
                            break frame;
                        default:
                            break frame;
                    }
                } catch (Exception e) {
                    if (selection > 0) {
                        selection--;
                    }
                    break;
                }
            case 14:
                {
                    board.draw(graphics, true);
                    drawHud(graphics, false);
                    fonts[0].palette = 0;
                    // When the level's item was caught, Sprite.index selects its frame for the
                    // summary.
                    if (itemsCollected[level] && !Board.bonusStage) {
                        Sprite.index = level % 10;
                    }
                    // Between 3 and 7 seconds after stateTimer, each frame turns 10 seconds of
                    // remaining time into 100 money, and the last part under 10 seconds pays 10
                    // per second. After 7 seconds, whatever is left is converted at once. For
                    // example, 35000 ms left pays 3 * 100 + 5 * 10 = 350.
                    if (System.currentTimeMillis() - stateTimer > 3000L
                            && System.currentTimeMillis() - stateTimer <= 7000L) {
                        int elapsed;
                        if ((elapsed = (int) (System.currentTimeMillis() - stateTimer)) > 0) {
                            if (timeLeft - 10000 >= 0L) {
                                timeLeft -= 10000;
                                money += 100L;
                            } else {
                                int seconds = (int) (timeLeft / 1000L);
                                money += 10 * seconds;
                                timeLeft = 0L;
                            }
                        } else {
                            timeLeft = 0L;
                        }
                    } else if (System.currentTimeMillis() - stateTimer > 7000L) {
                        money += timeLeft / 10000L * 100L;
                        timeLeft = 0L;
                    }
                    int boxHeight;
                    if (itemsCollected[level]) {
                        boxHeight = 100;
                    } else {
                        boxHeight = 75;
                    }
                    drawBox(graphics, 13, 15, 102, boxHeight);
                    fonts[0].palette = 1;
                    fonts[1].palette = 1;
                    drawText(graphics, 1, 64, 20, strings[103], 1);
                    if (!lifeLost) {
                        drawText(graphics, 1, 64, 40, strings[105], 1);
                    }
                    if (challengeReward == 0 && challengeAccepted) {
                        drawText(graphics, 1, 64, 65, strings[101], 1);
                    }
                    if (level <= 50) {
                        if (itemsCollected[level] && !Board.bonusStage) {
                            drawText(graphics, 1, 64, 75, strings[106], 1);
                            drawText(graphics, 0, 64, 85, itemName, 1);
                            Sprite.graphics = graphics;
                            itemSprite.drawFrame(level % 10, 59, 90, 0);
                        } else if (!Board.bonusStage) {
                            drawText(graphics, 1, 64, 75, strings[107], 1);
                        }
                    }
                    drawHud(graphics, true);
                    // The select keys skip the count-down and pay 10 per remaining second. Level 1
                    // becomes 3 and level 4 becomes 5, and state 53's nextLevel then adds 1, so
                    // play goes 1, 4, 6. Leaving level 6 leads to the upsell screen.
                    if ((pressedKeys & 0x80800) != 0) {
                        int seconds = (int) (timeLeft / 1000L);
                        money += 10 * seconds;
                        timeLeft = 0L;
                        drawLoading(graphics, 90);
                        drawLoading(graphics, 50);
                        if (level == 1) {
                            level = 3;
                        } else if (level == 4) {
                            level = 5;
                        } else {
                            level = 666;
                        }
                        if (level > 6) {
                            level = 3;
                            state = 54;
                            break;
                        }
                        state = 53;
                        drawLoading(graphics, 50);
                    }
                    break;
                }
            // Main menu: the backdrop, three visible entries around the cursor with the middle one
            // highlighted, and arrows above and below.
            case 20:
                {
                    confirmResult = -1;
                    hudDrawing = false;
                    if (playSplash) {
                        playSplash = false;
                        System.out.println("_play_splash");
                        playSound(6, 1);
                    }
                    leftSoftkey = "";
                    rightSoftkey = strings[113];
                    Sprite.graphics = graphics;
                    if (menuBackground == null) {
                        menuBackground = new Sprite();
                        menuBackground.load(42, -1);
                    }
                    menuBackground.drawFrame(0, 0, 0, 0);
                    frameCount++;
                    drawArrow(graphics, 92, 69, 2, 16711935);
                    drawArrow(graphics, 92, 111, 1, 16711935);
                    // On a first run the first entry is hidden. The count drops by one and each
                    // shown index is shifted up by one. A choice other than 0 is shifted the same
                    // way, so shown position 1 runs case 2, while position 0 still runs case 0.
                    if (!firstRun) {
                        mainMenuItems[1] = strings[2];
                        menuItemCount = mainMenuItems.length;
                    } else {
                        mainMenuItems[1] = strings[1];
                        menuItemCount = mainMenuItems.length - 1;
                    }
                    for (int offset = -1; offset < 2; offset++) {
                        int index = (selection + offset + menuItemCount) % menuItemCount;
                        if (offset == 0) {
                            fonts[1].palette = 1;
                        } else {
                            fonts[1].palette = 0;
                        }
                        if (firstRun) {
                            index++;
                        }
                        drawText(graphics, 1, 92, 86 + offset * 10, mainMenuItems[index], 1);
                    }
                    if (animTick % 8 < 4) {
                        fonts[1].palette = 0;
                    } else {
                        fonts[1].palette = 1;
                    }
                    if (handleMenuKeys(menuItemCount)) {
                        if ((pressedKeys & 0x100000) == 0) {
                            if (firstRun && selection != 0) {
                                selection++;
                            }
                            // 0 starts a new game (after wiping the save, unless this is the first
                            // run), 1 continues the saved game, 2 opens options, 3 and 4 the text
                            // pages of states 23 and 24, 5 the story intro, 6 the exit question,
                            // and 7 the upsell screen.
                            switch (selection) {
                                case 0:
                                    playSound(0, 1);
                                    selection = 0;
                                    if (firstRun) {
                                        state = 49;
                                        break;
                                    }
                                    resetSave();
                                    save();
                                    state = 49;
                                    break;
                                case 1:
                                    playSound(0, 1);
                                    continueGame();
                                    break;
                                case 2:
                                    selection = 0;
                                    state = 47;
                                    break;
                                case 3:
                                    backgroundImage = createBackground(5, false);
                                    state = 23;
                                    break;
                                case 4:
                                    backgroundImage = createBackground(5, false);
                                    state = 24;
                                    selection = 0;
                                    break;
                                case 5:
                                    textWrapped = false;
                                    state = 43;
                                    break;
                                case 6:
                                    if (confirmResult == -1) {
                                        confirmYes = false;
                                        state = 40;
                                        confirmReturnState = 20;
                                    }
                                    break;
                                case 7:
                                    selection = 0;
                                    state = 54;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The keys are cleared so the next state does not act on the same press.
                        pressedKeys = 0;
                    }
                    break;
                }
            case 21:
                bossRush = false;
                selection = 0;
                bossChain = false;
                bossMode = false;
                Board.bonusStage = false;
                backgroundImage = null;
                portraitSprite = null;
                state = 49;
                // Entering world select with level 40, when it has not been reached before, costs
                // 1000000 money once. Without enough money a message returns to the main menu.
                // Otherwise the fee is taken, highestLevel becomes 40 and lastWorldPaid is set.
                if (level == 40 && highestLevel < 40) {
                    if (money < 1000000L) {
                        messageText = strings[229];
                        messageReturnState = 20;
                        state = 38;
                        break;
                    }
                    money -= 1000000L;
                    messageText = strings[155] + " $1000000";
                    messageReturnState = 49;
                    state = 38;
                    highestLevel = 40;
                    lastWorldPaid = true;
                }
                break;
            case 23:
                if (UiState.redraw) {
                    UiState.redraw = false;
                    fonts[0].palette = 1;
                    leftSoftkey = strings[108];
                    rightSoftkey = strings[148];
                    Sprite.graphics = graphics;
                    Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                    graphics.setColor(borderColor);
                    graphics.fillRect(0, 0, 10, 9);
                    // This state is entered with selection 3 from the main menu and shows pages 3
                    // and 4. Stepping back to 2 or forward to 5 returns to the menu.
                    switch (selection) {
                        case 3:
                            drawText(graphics, 1, 64, 13, strings[7], 1);
                            drawStringLines(graphics, 192, 25, 10);
                            drawStringLines(graphics, 208, 60, 10);
                            break;
                        case 4:
                            drawStringLines(graphics, 209, 25, 10);
                            break;
                        default:
                            break;
                    }
                }
                if (pressedKeys != 0) {
                    UiState.redraw = true;
                    if ((pressedKeys & 0x100000) != 0) {
                        selection--;
                    } else {
                        selection++;
                    }
                    if (selection == 2 || selection == 5) {
                        selection = 0;
                        state = 20;
                        pressedKeys = 0;
                    }
                    pressedKeys = 0;
                }
                break;
            case 24:
                if (UiState.redraw) {
                    UiState.redraw = false;
                    Sprite.graphics = graphics;
                    leftSoftkey = strings[108];
                    fonts[0].palette = 1;
                    if (selection < 3) {
                        rightSoftkey = strings[114];
                    } else {
                        rightSoftkey = strings[191];
                    }
                    Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                    graphics.setColor(borderColor);
                    graphics.fillRect(0, 0, 10, 9);
                    // Four pages, 0 to 3. Stepping past either end (-1 or 4) returns to the main
                    // menu.
                    switch (selection) {
                        case 0:
                            drawText(graphics, 1, 64, 30, strings[115], 1);
                            drawText(graphics, 0, 64, 45, strings[116], 1);
                            drawText(graphics, 0, 64, 55, strings[117], 1);
                            drawText(graphics, 1, 64, 80, strings[118], 1);
                            drawText(graphics, 0, 64, 95,
                                    strings[119] + " " + cMIDlet.instance.getAppProperty("MIDlet-Version"), 1);
                            drawText(graphics, 0, 64, 105, strings[120], 1);
                            break;
                        case 1:
                            drawText(graphics, 1, 64, 15, strings[121], 1);
                            drawText(graphics, 0, 64, 30, strings[122], 1);
                            drawText(graphics, 0, 64, 40, strings[123], 1);
                            drawText(graphics, 0, 64, 50, strings[124], 1);
                            drawText(graphics, 0, 64, 60, strings[125], 1);
                            drawText(graphics, 0, 64, 70, "Dana Whitfield", 1);
                            drawText(graphics, 1, 64, 80, strings[126], 1);
                            drawText(graphics, 0, 64, 95, strings[127], 1);
                            drawText(graphics, 0, 64, 105, strings[193], 1);
                            drawText(graphics, 0, 64, 115, strings[194], 1);
                            break;
                        case 2:
                            drawText(graphics, 1, 64, 25, strings[128], 1);
                            drawText(graphics, 0, 64, 35, strings[129], 1);
                            drawText(graphics, 1, 64, 50, strings[130], 1);
                            drawText(graphics, 0, 64, 60, strings[131], 1);
                            drawText(graphics, 1, 64, 75, strings[195], 1);
                            drawText(graphics, 0, 64, 85, strings[196], 1);
                            drawText(graphics, 1, 64, 100, strings[132], 1);
                            drawText(graphics, 0, 64, 110, strings[133], 1);
                            break;
                        case 3:
                            drawText(graphics, 1, 64, 25, strings[212], 1);
                            drawText(graphics, 0, 64, 40, strings[213], 1);
                            drawText(graphics, 1, 64, 55, strings[214], 1);
                            drawText(graphics, 0, 64, 70, strings[215], 1);
                            drawText(graphics, 1, 64, 80, "QA TEAM MEMBERS", 1);
                            drawText(graphics, 0, 64, 90, strings[216], 1);
                            drawText(graphics, 0, 64, 100, strings[217], 1);
                            drawText(graphics, 0, 64, 110, strings[218], 1);
                            break;
                        default:
                            break;
                    }
                }
                if (pressedKeys != 0) {
                    UiState.redraw = true;
                    if ((pressedKeys & 0x100000) != 0) {
                        selection--;
                    } else {
                        selection++;
                    }
                    if (selection != 4 && selection != -1) {
                        break;
                    }
                    selection = 0;
                    state = 20;
                    pressedKeys = 0;
                }
                break;
            case 33:
                {
                    // lastUnlocked is the highest of chapters 0 to 4 whose unlock bit is set.
                    int currentWorld = level / 10;
                    int lastUnlocked = 0;
                    for (int i = 0; i < 5; i++) {
                        int bit = worldIndex(i);
                        if ((unlockedWorlds & 1 << bit) != 0) {
                            lastUnlocked = i;
                        }
                    }
                    // A story for a level the player has already passed is skipped: a later
                    // chapter is unlocked and this is not the highest level, or this chapter is
                    // the latest and a higher level was reached. Bonus stages are always skipped
                    // unless a world-complete story is running. A level that is a multiple of 10
                    // still shows strings[201 + level / 10] as a single page.
                    if ((!worldCompleteStory || Board.bonusStage) && (lastUnlocked > currentWorld && highestLevel != level
                            || lastUnlocked == currentWorld && highestLevel > level || Board.bonusStage)) {
                        if (level % 10 != 0 || Board.bonusStage) {
                            state = storyReturnState;
                            storyPending = false;
                            storyReturnState = 5;
                            storyPage += 2;
                            storyCount++;
                            return;
                        }
                        storyPageCount = 1;
                        storyPages[0] = strings[201 + level / 10];
                    }
                    board.draw(graphics, true);
                    if (storyReturnState == 5) {
                        drawHud(graphics, false);
                    }
                    leftSoftkey = strings[154];
                    rightSoftkey = strings[221];
                    int starIndex;
                    // A '*' in the page splits the first page into two, and the page count is
                    // capped at 2.
                    if ((starIndex = storyPages[storyPage].indexOf("*")) > 0) {
                        storyPageCount++;
                        storyPages[1] = storyPages[0].substring(starIndex + 1, storyPages[0].length());
                        storyPages[0] = storyPages[0].substring(0, starIndex);
                    }
                    if (storyPageCount > 2) {
                        storyPageCount = 2;
                    }
                    drawStory(graphics);
                    boolean skip = false;
                    // The back key jumps to the last page and the select keys turn one page, both
                    // only after 5 frames so the key that opened the dialog does not skip it.
                    if (frameCount >= 5 && (pressedKeys & 0x100000) != 0) {
                        storyPage = storyPageCount - 1;
                        skip = true;
                    }
                    if (frameCount >= 5 && (pressedKeys & 0x80810) != 0 || skip) {
                        storyPage++;
                        if (storyPage == storyPageCount) {
                            storyCount++;
                            bossIntro = false;
                            storyPending = false;
                            // Finishing a story on the newest chapter records the level as the
                            // highest reached and saves.
                            if (lastUnlocked == currentWorld && level > highestLevel) {
                                highestLevel = level;
                                save();
                            }
                            if (worldCompleteStory) {
                                worldCompleteStory = false;
                            }
                            state = storyReturnState;
                            leftSoftkey = "";
                            rightSoftkey = "";
                            // Ending a story in the world 2 boss round takes a 250000 fee, or all
                            // the money when there is less, announced by a message that then
                            // returns to the story's target state.
                            if (bossMode && world == 2) {
                                state = 38;
                                int fee = 250000;
                                if (money >= fee) {
                                    messageText = strings[155] + " $" + fee + " !";
                                    money -= fee;
                                } else {
                                    messageText = strings[155] + " $" + money + " !";
                                    money = 0L;
                                }
                                messageReturnState = storyReturnState;
                            }
                            storyReturnState = 5;
                        }
                    }
                    frameCount++;
                    break;
                }
            case 34:
                drawHelp();
                if ((pressedKeys & 0x80810) != 0) {
                    state = 20;
                }
                if ((pressedKeys & 0x100000) != 0) {
                    state = 20;
                    selection = 0;
                }
                break;
            // A won boss fight unlocks the next chapter and moves on to its first level by way of
            // the shop, whose Back leads to world select (state 21).
            case 27:
                level++;
                unlockedWorlds |= 1 << worldIndex(level / 10);
                backgroundImage = createBackground(5, false);
                state = 37;
            // Loads the shop sprites once and shows the shop on the next frame.
            case 37:
                itemSprite = new Sprite();
                itemSprite.load(46, 76);
                specialItemSprite = new Sprite();
                specialItemSprite.load(24, -1);
                state = 39;
                shopItemNames = new String[52];
                break;
            case 38:
                drawMessage(messageText);
                if ((pressedKeys & 0x80810) != 0) {
                    state = messageReturnState;
                }
                break;
            case 39:
                {
                    Sprite.graphics = graphics;
                    Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                    leftSoftkey = strings[108];
                    rightSoftkey = strings[113];
                    drawShopHud();
                    fonts[1].palette = 1;
                    fonts[0].palette = 1;
                    drawText(graphics, 1, 64, 12, strings[42], 1);
                    if (shopIndex != 0) {
                        drawArrow(graphics, 64, 27, 2, 16711935);
                    }
                    if (shopIndex != 51) {
                        drawArrow(graphics, 64, 73, 1, 16711935);
                    }
                    int first;
                    int last;
                    // The list shows three rows around the cursor. At either end the window stops
                    // and the cursor row moves instead: index 0 shows rows 0 to 2 with the cursor
                    // on row 0, and index 51 shows rows 49 to 51 with the cursor on row 2.
                    if (shopIndex >= 1 && shopIndex <= 50) {
                        first = shopIndex - 1;
                        last = shopIndex + 1;
                        shopCursorRow = 1;
                    } else if (shopIndex < 1) {
                        first = 0;
                        last = 2;
                        shopCursorRow = shopIndex;
                    } else {
                        first = 49;
                        last = 51;
                        shopCursorRow = shopIndex - 49;
                    }
                    int row = 0;
                    for (int index = first; index <= last; index++) {
                        if (index == 0) {
                            shopItemNames[0] = strings[145];
                        } else if (index == 1) {
                            shopItemNames[index] = strings[147];
                        } else if (shopItemNames[index] == null) {
                            shopItemNames[index] = itemNameFor(index - 2);
                        }
                        if (shopIndex == index) {
                            drawText(graphics, 1, 64, 34 + row * 12, shopItemNames[index], 1);
                        } else {
                            drawText(graphics, 0, 64, 36 + row * 12, shopItemNames[index], 1);
                        }
                        row++;
                    }
                    blinkCounter += 1L;
                    if (blinkCounter % 5L == 0L) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16724471);
                    }
                    graphics.drawRect(9, 32 + shopCursorRow * 12, 109, 13);
                    // For shop indices 0 and 1, (shopIndex - 2) / 10 truncates to 0, so world 0's
                    // items stay loaded.
                    if (shopSpriteWorld != (shopIndex - 2) / 10) {
                        shopSpriteWorld = (shopIndex - 2) / 10;
                        itemSprite.load(46 + shopSpriteWorld, 76 + shopSpriteWorld);
                    }
                    drawBox(graphics, 15, 85, 30, 30);
                    Sprite.index = (shopIndex - 2) % 10;
                    Sprite preview;
                    int frame;
                    if (shopIndex == 0) {
                        if (hudSprite == null) {
                            hudSprite = new Sprite();
                            hudSprite.load(9, -1);
                        }
                        preview = hudSprite;
                        frame = 0;
                    } else if (shopIndex == 1) {
                        preview = specialItemSprite;
                        frame = 0;
                    } else {
                        preview = itemSprite;
                        frame = (shopIndex - 2) % 10;
                    }
                    // The preview is centred on (30, 100) using the frame's width and height from
                    // the metrics table, 4 entries per frame.
                    preview.drawFrame(frame, 30 - preview.metrics[frame * 4] / 2,
                            100 - preview.metrics[frame * 4 + 1] / 2, 0);
                    // Items cost 1500 per position: shop index 2 (item 0) costs 1500 and index 51
                    // costs 75000. A life costs 10000 and the special item 1500000.
                    int price = 1500 * (shopIndex - 1);
                    if (shopIndex == 0) {
                        price = 10000;
                    } else if (shopIndex == 1) {
                        price = 1500000;
                    }
                    drawText(graphics, 0, 85, 90, strings[156], 1);
                    drawText(graphics, 1, 85, 98, "$" + price + " ", 1);
                    int worldBit = -1;
                    if (shopIndex > 1) {
                        worldBit = worldIndex((shopIndex - 2) / 10);
                        if ((unlockedWorlds & 1 << worldBit) == 0) {
                            drawText(graphics, 0, 85, 109, strings[157], 1);
                        } else if (itemsCollected[shopIndex - 2]) {
                            drawText(graphics, 0, 85, 109, strings[158], 1);
                        } else {
                            drawText(graphics, 0, 85, 109, strings[159], 1);
                        }
                    }
                    // Keys 0x101 (keyCode -1 or digit 2) move up and 0x4002 (keyCode -2 or digit
                    // 8) move down, both wrapping between 0 and 51.
                    if ((pressedKeys & 0x101) != 0) {
                        if (shopIndex > 0) {
                            shopIndex--;
                        } else {
                            shopIndex = 51;
                        }
                    }
                    if ((pressedKeys & 0x4002) != 0) {
                        if (shopIndex < 51) {
                            shopIndex++;
                        } else {
                            shopIndex = 0;
                        }
                    }
                    if ((pressedKeys & 0x110000) != 0) {
                        releaseResources();
                        state = 21;
                        itemSprite = null;
                        pressedKeys = 0;
                    }
                    shopWorld = (shopIndex - 2) / 10;
                    // A purchase goes ahead on a select key, or when a yes/no answer has just come
                    // back from state 40.
                    if ((pressedKeys & 0x80810) == 0 && confirmResult == -1) {
                        break;
                    }
                    if (shopIndex == 0) {
                        // A life needs strictly more than 10000 money.
                        if (money > 10000L) {
                            money -= 10000L;
                            lives++;
                            playSound(5, 0);
                            messageText = strings[149];
                            messageReturnState = 37;
                            state = 38;
                            save();
                            break;
                        }
                        messageText = strings[150];
                        messageReturnState = 39;
                        state = 38;
                        break;
                    }
                    if (shopIndex == 1) {
                        if (money > 1500000L) {
                            // The special item asks for confirmation with No preselected. The
                            // answer comes back through confirmResult, and a yes unlocks chapter
                            // bit 0x80.
                            if (!specialItemBought) {
                                if (confirmResult == -1) {
                                    confirmYes = false;
                                    state = 40;
                                    confirmReturnState = 39;
                                    break;
                                }
                                confirmResult = -1;
                                if (confirmYes) {
                                    specialItemBought = true;
                                    money -= 1500000L;
                                    playSound(5, 0);
                                    messageText = strings[152];
                                    messageReturnState = 39;
                                    state = 38;
                                    unlockedWorlds |= 0x80;
                                    save();
                                }
                                break;
                            }
                            messageText = strings[153];
                            messageReturnState = 39;
                            state = 38;
                            break;
                        }
                        messageText = strings[150];
                        messageReturnState = 39;
                        state = 38;
                        break;
                    }
                    if ((unlockedWorlds & 1 << worldBit) != 0) {
                        if (money >= price) {
                            // An item can be bought once, only in an unlocked chapter and with at
                            // least its price, after a confirmation with Yes preselected.
                            if (itemsCollected[shopIndex - 2]) {
                                messageText = strings[160];
                                messageReturnState = 39;
                                state = 38;
                                break;
                            }
                            if (confirmResult == -1) {
                                confirmYes = true;
                                state = 40;
                                confirmReturnState = 39;
                                break;
                            }
                            confirmResult = -1;
                            if (confirmYes) {
                                itemsCollected[shopIndex - 2] = true;
                                money -= price;
                                messageText = strings[161] + itemNameFor(shopIndex - 2) + strings[162];
                                playSound(5, 0);
                                messageReturnState = 39;
                                state = 38;
                                // Buying the last missing item of a world completes it once:
                                // worlds 0 to 3 play a two-page story over the shop (state 41),
                                // and world 4 shows a message.
                                boolean allCollected = true;
                                for (int i = 0; i < 10; i++) {
                                    allCollected &= itemsCollected[i + shopWorld * 10];
                                }
                                if (allCollected && !worldCompleted[shopWorld]) {
                                    if (shopWorld != 4) {
                                        showStory(2);
                                        worldCompleteStory = true;
                                        state = 41;
                                        storyPages[0] = strings[68 + shopWorld * 2];
                                        storyPages[1] = strings[68 + shopWorld * 2 + 1];
                                        worldCompleted[shopWorld] = true;
                                        world = shopWorld;
                                    } else {
                                        messageText = strings[68 + shopWorld * 2];
                                        messageReturnState = 39;
                                        state = 38;
                                        worldCompleted[shopWorld] = true;
                                    }
                                }
                                save();
                            }
                            break;
                        }
                        messageText = strings[150] + "!";
                        if (itemsCollected[shopIndex - 2]) {
                            messageText = strings[160];
                        }
                        messageReturnState = 39;
                        state = 38;
                        break;
                    }
                    messageText = strings[163];
                    messageReturnState = 39;
                    state = 38;
                    break;
                }
            // Yes/no dialog. Its question depends on confirmReturnState: the reset-progress
            // wording for 47, the quit wording for 20 and 7, and a short question otherwise. Keys
            // 0x140c switch the answer.
            case 40:
                if (UiState.redraw) {
                    UiState.redraw = false;
                    drawBox(graphics, 14, 34, 100, 50);
                    fonts[1].palette = 1;
                    fonts[0].palette = 1;
                    int offsetY = 0;
                    if (confirmReturnState == 47) {
                        drawText(Sprite.graphics, 0, 64, 40,
                                strings[139] + " ?", 1);
                        int starIndex = strings[219].indexOf("*");
                        drawText(Sprite.graphics, 0, 64, 50, strings[219].substring(0, starIndex), 1);
                        drawText(Sprite.graphics, 0, 64, 60, strings[219].substring(starIndex + 1, strings[219].length()),
                                1);
                        offsetY = 7;
                    } else if (confirmReturnState != 20 && confirmReturnState != 7) {
                        drawText(Sprite.graphics, 0, 64, 40,
                                strings[139] + " ?", 1);
                    } else {
                        drawText(Sprite.graphics, 0, 64, 40, strings[139], 1);
                        drawText(Sprite.graphics, 0, 64, 50, strings[198], 1);
                    }
                    if (confirmYes) {
                        drawText(graphics, 1, 41, 67 + offsetY - 2, strings[140], 4);
                    } else {
                        drawText(graphics, 0, 41, 67 + offsetY, strings[140], 4);
                    }
                    if (!confirmYes) {
                        drawText(graphics, 1, 87, 67 + offsetY - 2, strings[141], 8);
                    } else {
                        drawText(graphics, 0, 87, 67 + offsetY, strings[141], 8);
                    }
                }
                if ((pressedKeys & 0x140c) != 0) {
                    UiState.redraw = true;
                    confirmYes = !confirmYes;
                    playSound(2, 1);
                }
                if ((pressedKeys & 0x80810) != 0) {
                    UiState.redraw = true;
                    playSound(5, 1);
                    // The shop gets control back and reads confirmYes itself. For quit, yes sets
                    // state -1, which ends the run loop and the application; for reset progress,
                    // yes goes through state 52. A no returns to the screen that asked.
                    if (confirmReturnState != 20 && confirmReturnState != 7 && confirmReturnState != 47) {
                        state = confirmReturnState;
                    } else if (confirmYes) {
                        if (confirmReturnState == 47) {
                            drawMessage(strings[273]);
                            state = 52;
                        } else {
                            state = -1;
                        }
                    } else {
                        if (confirmReturnState == 20) {
                            state = 20;
                            selection = 0;
                        } else {
                            UiState.redraw = true;
                            state = 7;
                        }
                        if (confirmReturnState == 47) {
                            state = confirmReturnState;
                        }
                    }
                    confirmResult = 0;
                }
                break;
            case 41:
                {
                    leftSoftkey = strings[154];
                    rightSoftkey = strings[221];
                    Sprite.graphics = graphics;
                    Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                    drawStory(graphics);
                    boolean skip = false;
                    // Same paging rules as state 33, waiting 10 frames. The story ends back in the
                    // shop on the world just completed.
                    if (frameCount >= 10 && (pressedKeys & 0x100000) != 0) {
                        storyPage = storyPageCount - 1;
                        skip = true;
                    }
                    if (frameCount >= 10 && (pressedKeys & 0x80810) != 0 || skip) {
                        storyPage++;
                        if (storyPage == storyPageCount) {
                            storyCount++;
                            state = 39;
                            shopWorld = world;
                        }
                    }
                    frameCount++;
                    break;
                }
            case 42:
                notice = null;
                board.draw(graphics, true);
                drawHud(graphics, false);
                rightSoftkey = strings[114];
                if (challengeAccepted) {
                    // Challenge rules checked at level end: 0 means no life lost, 1 means at least
                    // 120 seconds left, 2 means every spawned bonus caught. A broken rule skips
                    // straight to the summary, and a kept one shows the reward and pays it on a
                    // select key.
                    switch (challengeIndex) {
                        case 0:
                            if (lifeLost) {
                                challengeReward = 0;
                            }
                            break;
                        case 1:
                            {
                                if ((int) timeLeft / 1000 < 120) {
                                    challengeReward = 0;
                                }
                                break;
                            }
                        case 2:
                            if (bonusesSpawned != 0) {
                                challengeReward = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (challengeReward == 0) {
                        state = 14;
                        break;
                    }
                    drawBox(graphics, 15, 35, 98, 58);
                    fonts[1].palette = 1;
                    fonts[0].palette = 1;
                    drawText(graphics, 1, 64, 38, strings[102], 1);
                    String text = challengeTexts[challengeIndex];
                    int starIndex;
                    if ((starIndex = text.indexOf("*")) != -1) {
                        drawText(graphics, 0, 64, 53, text.substring(0, starIndex), 1);
                    }
                    drawText(graphics, 0, 64, 61, text.substring(starIndex + 1, text.length()), 1);
                    drawText(graphics, 1, 64, 73, strings[172], 1);
                    rewardDrawing = true;
                    drawText(graphics, 2, 64, 83,
                            toDigitFont("$" + challengeReward), 1);
                    rewardDrawing = false;
                    if ((pressedKeys & 0x80810) != 0) {
                        state = 14;
                        System.gc();
                        // stateTimer is set to 0 here, so the summary's time count-down sees more
                        // than 7 seconds passed and converts the remaining time at once.
                        stateTimer = 0L;
                        outcome = 0;
                        money += challengeReward;
                    }
                    break;
                }
                // Without a challenge the summary starts now, timed from this moment.
                state = 14;
                outcome = 0;
                stateTimer = System.currentTimeMillis();
                break;
            case 43:
                drawStoryIntro();
                leftSoftkey = strings[108];
                rightSoftkey = "";
                if ((pressedKeys & 0x110000) != 0) {
                    releaseResources();
                    state = 20;
                    selection = 0;
                }
                break;
            case 44:
                leftSoftkey = "";
                rightSoftkey = "";
                if (!purchaseShown) {
                    drawPurchaseScreen();
                }
                // The purchase screen waits for a select key once. After that it saves and goes to
                // world select.
                if ((pressedKeys & 0x80810) == 0 && !purchaseShown) {
                    break;
                }
                purchaseShown = true;
                save();
                releaseResources();
                state = 21;
                itemSprite = null;
                purchaseShown = true;
                state = 21;
                save();
                loadMiscSprites();
                break;
            case 47:
                {
                    leftSoftkey = strings[108];
                    rightSoftkey = strings[113];
                    confirmResult = -1;
                    // The first three main-menu labels are swapped for option labels while this
                    // screen is open, and restored when it is left with a back key.
                    mainMenuItems[0] = strings[98];
                    mainMenuItems[1] = strings[188];
                    mainMenuItems[2] = strings[189];
                    menuBackground.drawFrame(0, 0, 0, 0);
                    drawArrow(graphics, 90, 69, 2, 16711935);
                    drawArrow(graphics, 90, 111, 1, 16711935);
                    for (int offset = -1; offset < 2; offset++) {
                        String suffix = "";
                        int index;
                        if ((index = selection + offset) < 0) {
                            index = 2;
                        } else if (index >= 3) {
                            index = 0;
                        }
                        if (index == 0) {
                            suffix = soundOn ? strings[5] : strings[6];
                        }
                        if (index == 1) {
                            suffix = vibrationOn ? strings[5] : strings[6];
                        }
                        if (offset == 0) {
                            fonts[1].palette = 1;
                        } else {
                            fonts[1].palette = 0;
                        }
                        drawText(graphics, 1, 90, 86 + offset * 10,
                                mainMenuItems[index] + suffix, 1);
                    }
                    if ((pressedKeys & 0x110000) != 0) {
                        state = 20;
                        mainMenuItems[0] = strings[0];
                        mainMenuItems[1] = strings[2];
                        mainMenuItems[2] = strings[190];
                        save();
                        selection = 0;
                    }
                    // Three entries that wrap with the same up and down keys as the shop. Select
                    // toggles sound (stopping the current sound when turned off, and asking the
                    // menu to play its sound when back on), toggles vibration, or asks to reset
                    // progress.
                    if ((pressedKeys & 0x4002) != 0) {
                        playSound(2, 1);
                        if (selection < 2) {
                            selection++;
                        } else {
                            selection = 0;
                        }
                    }
                    if ((pressedKeys & 0x101) != 0) {
                        playSound(2, 1);
                        if (selection > 0) {
                            selection--;
                        } else {
                            selection = 2;
                        }
                    }
                    if ((pressedKeys & 0x80810) != 0) {
                        playSound(2, 1);
                        switch (selection) {
                            case 0:
                                soundOn = !soundOn;
                                playSplash = true;
                                if (!soundOn) {
                                    stopSound(currentSound);
                                }
                                break;
                            case 1:
                                vibrationOn = !vibrationOn;
                                break;
                            case 2:
                                if (confirmResult == -1) {
                                    confirmYes = false;
                                    leftSoftkey = "";
                                    state = 40;
                                    UiState.redraw = true;
                                    confirmReturnState = 47;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 49:
                {
                    // World select shows the chosen world's title, three description lines and a
                    // label split at its first space, so that string has to contain a space.
                    int selectedWorld = worldForSelection(worldSelection);
                    leftSoftkey = strings[108];
                    rightSoftkey = strings[114];
                    if (backgroundImage == null) {
                        backgroundImage = createBackground(selectedWorld, false);
                    }
                    Sprite.graphics = graphics;
                    Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
                    if (holidayImage == null) {
                        try {
                            holidayImage = Image.createImage("/christmas.png");
                        } catch (Exception e) {
                            System.out.println("EROARE LA CHRISTMAS." + e.getMessage());
                        }
                    }
                    if (holidayImage != null) {
                        screen.drawImage(holidayImage, 13, 57, 20);
                    }
                    if (portraitSprite == null) {
                        portraitSprite = new Sprite();
                        portraitSprite.load(10 + world, -1);
                    }
                    portraitSprite.drawFrame(0, 76, 72, 0);
                    int textY = 101 - portraitSprite.width() - 20;
                    graphics.setColor(worldColors[selectedWorld]);
                    fonts[1].palette = 1;
                    drawText(graphics, 1, 12, textY - 15, strings[25 + worldIndex(selectedWorld)], 4);
                    fonts[0].palette = 1;
                    drawText(graphics, 0, 12, textY, strings[245 + selectedWorld * 3], 4);
                    drawText(graphics, 0, 12, textY + 10, strings[245 + selectedWorld * 3 + 1], 4);
                    drawText(graphics, 0, 12, textY + 20, strings[245 + selectedWorld * 3 + 2], 4);
                    drawText(graphics, 0, 75, 100, strings[262], 8);
                    String firstWord = strings[263 + selectedWorld].substring(0, strings[263 + selectedWorld].indexOf(" "));
                    String rest = strings[263 + selectedWorld].substring(strings[263 + selectedWorld].indexOf(" "),
                            strings[263 + selectedWorld].length());
                    drawText(graphics, 0, 73, 110, firstWord, 8);
                    drawText(graphics, 0, 73, 120, rest, 8);
                    // Choosing a world starts at its level 1 through the loading steps of state
                    // 13, with every boss and bonus mode cleared.
                    if ((pressedKeys & 0x80810) != 0) {
                        world = worldForSelection(worldSelection);
                        bossRush = false;
                        selection = 0;
                        bossChain = false;
                        bossMode = false;
                        Board.bonusStage = false;
                        level = 1;
                        state = 13;
                    }
                    if ((pressedKeys & 0x100000) != 0) {
                        state = 20;
                    }
                    break;
                }
            case 50:
                // First phase: while stateTimer is still below 1000, each frame clears one cell,
                // the first non-empty one in the lowest row that has any, with a spark. When
                // nothing is left, stateTimer takes the current time, which ends the phase.
                if (stateTimer < 1000L) {
                    boolean allCleared = true;
                    for (int row = Board.rows - 1; row >= 0; row--) {
                        if (allCleared) {
                            for (int column = 0; column < Board.columns; column++) {
                                if (board.cells[column][row] != 0) {
                                    allCleared = false;
                                    Board.dirty = true;
                                    board.cells[column][row] = 0;
                                    Animator effect = new Animator(effectSprites[5]);
                                    effect.setPosition((column + Board.originX) * 2560 + 2304,
                                            (row + Board.originY) * 1280 + 3328);
                                    addEffect(effect);
                                    break;
                                }
                            }
                        }
                    }
                    if (allCleared) {
                        stateTimer = System.currentTimeMillis();
                    }
                    board.draw(graphics, true);
                    paddle.draw(graphics, false);
                } else if (System.currentTimeMillis() - stateTimer < 4000L) {
                    board.draw(graphics, true);
                    switch (outcome) {
                        case 0:
                            drawText(graphics, 1, 64, 60, strings[272], 1);
                            drawText(graphics, 1, 64, 70, strings[103], 1);
                            break;
                        case 1:
                            drawText(graphics, 1, 64, 64, strings[176], 1);
                            break;
                        case 2:
                            drawText(graphics, 1, 64, 60, strings[272], 1);
                            drawText(graphics, 1, 64, 70, strings[104], 1);
                            break;
                        default:
                            break;
                    }
                    stateTimer += 1L;
                    Animator effect = new Animator(effectSprites[5]);
                    effect.setPosition(3840 + Math.abs(random.nextInt() % 98) * 256,
                            3840 + Math.abs(random.nextInt() % 113) * 256);
                    addEffect(effect);
                    paddle.speed = 0;
                    paddle.draw(graphics, false);
                } else if (paddle.x >= 2304 && paddle.x <= 30464) {
                    board.draw(graphics, true);
                    int width = paddleWidths[paddle.sizeIndex] << 8;
                    graphics.setClip(9, 0, 9, 128);
                    graphics.setClip(12, 30, 151, 208);
                    stateTimer += 1L;
                    if (stateTimer < 4L) {
                        paddle.move(!exitLeft);
                        if (exitLeft) {
                            paddle.x -= 1536;
                            if (paddle.x - width > 2304) {
                                paddle.x = 2304 + width;
                                paddle.speed = 0;
                            }
                        } else {
                            paddle.x += 1536;
                            if (paddle.x + width < 30464) {
                                paddle.x = 30464 - width;
                                paddle.speed = 0;
                            }
                        }
                    } else if (stateTimer < 10L) {
                        paddle.move(true);
                    } else {
                        paddle.move(exitLeft);
                        if (!exitLeft) {
                            paddle.x -= 6144;
                        } else {
                            paddle.x += 6144;
                        }
                    }
                    paddle.draw(graphics, false);
                } else {
                    graphics.setClip(0, 0, 128, 128);
                    switch (outcome) {
                        case 0:
                            state = 42;
                            break;
                        case 1:
                            state = 27;
                            break;
                        case 2:
                            state = 21;
                            // The boss rush is over: world select shows the chapters again.
                            worldSelection = 0;
                            releaseResources();
                            loadMiscSprites();
                            playSound(5, 1);
                            break;
                        default:
                            break;
                    }
                    stateTimer = System.currentTimeMillis();
                }
                updateEffects();
                switch (outcome) {
                    case 0:
                        drawText(graphics, 1, 64, 60, strings[272], 1);
                        drawText(graphics, 1, 64, 70, strings[103], 1);
                        break;
                    case 1:
                        drawText(graphics, 1, 64, 64, strings[176], 1);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, 128, 128);
                drawHud(graphics, false);
                break;
            case 51:
                {
                    board.draw(graphics, true);
                    paddle.draw(graphics, false);
                    drawHud(graphics, false);
                    Animator effect = new Animator(effectSprites[5]);
                    // Sparks rise around the paddle while it sinks 0.5 pixel per frame from y 114
                    // to 120, about 12 frames. Then play resumes, or with no lives left the
                    // continue box opens and the score is offered to the table.
                    effect.setPosition(paddle.x - 1024 + random.nextInt() % 2560, paddle.rowY + random.nextInt() % 1024);
                    addEffect(effect);
                    if (paddle.rowY < 30720) {
                        paddle.rowY += 128;
                    } else {
                        state = 5;
                        if (lives == 0) {
                            playSound(4, 1);
                            selection = 0;
                            state = 8;
                            submitHighScore();
                        }
                    }
                    updateEffects();
                    break;
                }
            // Runs after confirming a progress reset: the save is wiped and rewritten with
            // defaults, a message is shown, and the options screen returns.
            case 52:
                resetSave();
                save();
                messageText = strings[220];
                messageReturnState = confirmReturnState;
                state = 38;
                worldSelection = 0;
                releaseResources();
                loadMiscSprites();
                System.gc();
                break;
            case 53:
                drawLoading(graphics, 90);
                System.gc();
                nextLevel();
                break;
            case 54:
                {
                    fonts[1].palette = 1;
                    if (board == null) {
                        if (backgroundImage == null) {
                            backgroundImage = createBackground(5, false);
                        }
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        graphics.setColor(16394631);
                        graphics.fillRect(0, 0, 10, 9);
                    } else {
                        board.draw(graphics, true);
                        graphics.setColor(16394631);
                        graphics.fillRect(0, 0, 10, 9);
                    }
                    rightSoftkey = "Buy now";
                    leftSoftkey = strings[191];
                    drawUpsell(graphics, 20, 35, 88, 85);
                    // The upsell screen ignores keys for the first 1.5 seconds after stateTimer,
                    // so a key still held from the previous screen does not act on it.
                    if (System.currentTimeMillis() - stateTimer > 1500L && (pressedKeys & 0x80810) != 0) {
                        state = 1984;
                        selection = 0;
                    }
                    if (System.currentTimeMillis() - stateTimer > 1500L && (pressedKeys & 0x100000) != 0) {
                        selection = 0;
                        state = 20;
                    }
                    break;
                }
            case 1001:
                drawSplashLoading(graphics, 0);
                state = 1002;
                selection = 0;
                break;
            // Startup loading steps, one per frame, with selection as the step. A step that throws
            // prints the exception and is retried on the next frame.
            case 1002:
                try {
                    switch (selection) {
                        case 0:
                            if (Paddle.leftBeamXs == null) {
                                Paddle.leftBeamXs = new int[4];
                                Paddle.leftBeamYs = new int[4];
                                Paddle.rightBeamXs = new int[4];
                                Paddle.rightBeamYs = new int[4];
                            }
                            fonts = new Sprite[7];
                            fonts[0] = new Sprite();
                            fonts[0].load(43, 72);
                            fonts[0].metrics[19]++;
                            selection++;
                            drawSplashLoading(graphics, 10);
                            break frame;
                        case 1:
                            loadMiscSprites();
                            fonts[2] = new Sprite();
                            fonts[2].load(45, 74);
                            buildCharMap();
                            selection++;
                            drawSplashLoading(graphics, 20);
                            break frame;
                        case 2:
                            fonts[1] = new Sprite();
                            fonts[1].load(44, 73);
                            fonts[1].metrics[7]--;
                            fonts[1].metrics[107]--;
                            fonts[1].regionX[24]--;
                            // Items are cleared and chapters 0 and 1 unlocked before load, because
                            // load only sets bits and flags on top of the current values. Step 2
                            // then advances by two, so step 4 runs next.
                            for (int i = 0; i < 50; i++) {
                                itemsCollected[i] = false;
                            }
                            unlockedWorlds |= 1;
                            unlockedWorlds |= 2;
                            load();
                            portraitX = 100;
                            new Sprite();
                            selection += 2;
                            drawSplashLoading(graphics, 30);
                            break frame;
                        case 4:
                            System.gc();
                            leftSoftkey = "";
                            rightSoftkey = "";
                            releaseResources();
                            itemSprite = null;
                            backgroundImage = createBackground(5, false);
                            Sprite.index = 0;
                            drawSplashLoading(graphics, 50);
                            selection++;
                            break frame;
                        case 5:
                            System.gc();
                            // The string table has to be loaded before any label below reads from
                            // it.
                            loadStrings("/strings.str");
                            if (shopItemNames == null) {
                                shopItemNames = new String[50];
                                for (int i = 0; i < 50; i++) {
                                    shopItemNames[i] = itemNameFor(i);
                                }
                            }
                            menuItemCount = 8;
                            mainMenuItems = new String[menuItemCount];
                            mainMenuItems[0] = strings[1];
                            mainMenuItems[1] = strings[1];
                            mainMenuItems[2] = strings[190];
                            mainMenuItems[3] = strings[8];
                            mainMenuItems[4] = strings[9];
                            mainMenuItems[5] = strings[95];
                            mainMenuItems[6] = strings[10];
                            mainMenuItems[7] = strings[303];
                            chapterLabels = new String[5];
                            chapterLabels[0] = strings[46];
                            chapterLabels[1] = strings[47];
                            chapterLabels[2] = strings[48];
                            chapterLabels[3] = strings[49];
                            chapterLabels[4] = strings[50];
                            pauseMenuItems = new String[5];
                            pauseMenuItems[0] = strings[97];
                            pauseMenuItems[1] = strings[98];
                            pauseMenuItems[2] = strings[188];
                            pauseMenuItems[3] = strings[99];
                            pauseMenuItems[4] = strings[100];
                            selection++;
                            drawSplashLoading(graphics, 70);
                            break frame;
                        case 6:
                            if (menuBackground == null) {
                                menuBackground = new Sprite();
                                menuBackground.load(42, -1);
                            }
                            logoSprite = new Sprite();
                            logoSprite.load(51, -1);
                            drawSplashLoading(graphics, 90);
                            state = 1005;
                            UiState.redraw = true;
                            break frame;
                        default:
                            break frame;
                    }
                } catch (Exception e) {
                    System.out.println("Exceptie myloading = " + e);
                    break;
                }
            // Startup question about sound. Keys 0x140c switch the answer and select keys set
            // soundOn, playing sound 6 on yes, before the main menu opens.
            case 1005:
                if (UiState.redraw) {
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 128);
                    leftSoftkey = " ";
                    rightSoftkey = "Select";
                    drawSoftkeys(graphics);
                    UiState.redraw = false;
                    drawBox(graphics, 14, 34, 100, 50);
                    fonts[1].palette = 1;
                    fonts[0].palette = 1;
                    drawText(Sprite.graphics, 0, 64, 40, "Enable Sounds ?", 1);
                    if (confirmYes) {
                        drawText(graphics, 1, 41, 65, strings[140], 4);
                    } else {
                        drawText(graphics, 0, 41, 67, strings[140], 4);
                    }
                    if (!confirmYes) {
                        drawText(graphics, 1, 87, 65, strings[141], 8);
                    } else {
                        drawText(graphics, 0, 87, 67, strings[141], 8);
                    }
                }
                if ((pressedKeys & 0x140c) != 0) {
                    UiState.redraw = true;
                    confirmYes = !confirmYes;
                }
                if ((pressedKeys & 0x80810) != 0) {
                    if (confirmYes) {
                        soundOn = true;
                        playSound(6, 1);
                    } else {
                        soundOn = false;
                    }
                    selection = 0;
                    state = 20;
                    UiState.redraw = true;
                    confirmResult = 0;
                }
                break;
            case 1984:
                drawSmsScreen(graphics, false);
                break;
            case 1985:
                drawSmsScreen(graphics, true);
                break;
            // Reloading a boss round takes three frames: a loading screen, then startLevel, then
            // play with a save. The step count keeps rising while play runs, so these steps run
            // once per reload.
            case 12345:
                switch (UiState.reloadStep) {
                    case 0:
                        drawLoadingScreen(graphics);
                        break;
                    case 1:
                        startLevel(50 + world);
                        break;
                    case 2:
                        state = 5;
                        save();
                        break;
                    default:
                        break;
                }
                UiState.reloadStep++;
                break;
            default:
                break;
        }
        // The back bit 0x100000 and the 0x80000 bit are dropped from heldKeys after each frame, so
        // those keys act only on the frame they are pressed, even when the key stays down.
        if ((heldKeys & 0x100000) != 0) {
            heldKeys -= 1048576;
        }
        if ((heldKeys & 0x80000) != 0) {
            heldKeys -= 524288;
        }
    }

    /**
     * Drops references to the board, its cache image, the background, the paddles, panel and item
     * sprites, the effects and the boss sprites, then asks for garbage collection. Any state that
     * draws board or paddle afterwards needs startLevel to run first. createBackground also calls
     * this.
     */
    final void releaseResources() {
        hudDrawing = false;
        backgroundImage = null;
        if (Board.cacheImage != null) {
            Board.cacheImage = null;
            Board.cacheGraphics = null;
        }
        board = null;
        if (itemSprite != null) {
            itemSprite = null;
        }
        if (panelSprite != null) {
            panelSprite = null;
        }
        if (paddle != null) {
            paddle = null;
        }
        rivalPaddle = null;
        if (effects != null) {
            for (int i = 0; i < effectCount; i++) {
                effects[i] = null;
            }
        }
        effectCount = 0;
        cannon = null;
        bossSprite = null;
        bossShadowSprite = null;
        System.gc();
    }

    // Item names are stored in the last 50 entries of the string table.
    final String itemNameFor(int index) {
        // Index 0 to 49 selects the name. The name is also stored in itemName, which is shown when
        // the item is caught.
        return itemName = strings[strings.length - 50 + index];
    }

    /**
     * Pausing remembers the current state and opens the pause menu (7). Resuming calls
     * normalizeSpeed on every ball and then restores the saved state.
     */
    static final void setPaused(boolean paused) {
        if (paused) {
            previousState = state;
            UiState.redraw = true;
            state = 7;
            selection = 0;
            System.gc();
            return;
        }
        for (int i = 0; i < ballCount; i++) {
            balls[i].normalizeSpeed();
        }
        state = previousState;
        // When the saved state was the pause menu itself, as hideNotify can produce, the next
        // resume from that menu goes to play (5).
        if (previousState == 7) {
            previousState = 5;
        }
    }

    /**
     * Called when the canvas is hidden, and by run after a long stall. It saves progress first.
     * During play it opens the pause menu with play as the state to resume. In any other state, a
     * message or yes/no dialog is replaced by its return state, and setPaused(false) switches back
     * to that state.
     */
    protected final void hideNotify() {
        save();
        previousState = state;
        hidden = true;
        pressedKeys = 0;
        selection = 0;
        if (state != 32) {
            if (previousState == 38) {
                previousState = messageReturnState;
            }
            if (previousState == 40) {
                previousState = confirmReturnState;
            }
            if (previousState != 5) {
                selection = 0;
                setPaused(false);
                return;
            }
            UiState.redraw = true;
            state = 7;
        }
    }

    protected final void showNotify() {
        hidden = false;
        selection = 0;
    }

    /**
     * Prepares a level or boss board and resets the per-level state: clock, bonuses, item, powers
     * and balls. Board numbers below 50 are normal levels (and raise highestLevel, saving it), 50
     * and up are boss boards and 60 to 69 bonus stages. A boss number outside boss mode returns
     * early, and level changes only for normal and bonus numbers.
     */
    protected final void startLevel(int number) {
        firstRun = false;
        levelStarted = true;
        speedRamping = false;
        worldCompleteStory = false;
        ballsFrozen = false;
        speedModifier = 0;
        hudDrawing = false;
        rowPending = false;
        if (number > highestLevel && number < 50) {
            highestLevel = number;
            save();
        }
        if (number >= 50 && !bossMode && (number < 60 || number > 70)) {
            return;
        }
        // Moving to another group of ten levels, or to a bonus stage, switches to play at once.
        if (level != -1 && level / 10 != number / 10 || number >= 60 && number < 70) {
            state = 5;
        }
        storyCount = 0;
        Paddle.powerActive = false;
        notice = null;
        activeBonuses = 0;
        ballCount = 0;
        floorActive = false;
        timeLeft = 180000L;
        lifeLost = false;
        bonusesSpawned = 0;
        doubleActive = false;
        doubleSeconds = 0;
        if (number < 50 || number >= 60 && number < 70) {
            level = number;
        }
        Image image;
        if (bossMode) {
            // In a boss run the background follows rivalLevel, and the board becomes 55 +
            // rivalLevel whatever number was passed.
            if (worldSelection == 3) {
                image = createBackground(rivalLevel, false);
                number = 55 + rivalLevel;
            } else {
                image = createBackground(number - 50, false);
            }
            bossCounter = 0;
            bossHits = 0;
        } else if (number >= 60 && number < 70) {
            // The background is made before the board, paddle and item sprite, because
            // createBackground calls releaseResources, which clears them.
            image = createBackground(0, true);
        } else {
            image = createBackground(number / 10, true);
        }
        board = new Board();
        board.load(number);
        board.background = image;
        paddle = new Paddle();
        balls = new Ball[3];
        effects = new Animator[60];
        bonuses = new Bonus[20];
        // The first ball starts held on the paddle at y 119 pixels. The pool has room for 3 balls,
        // 60 effects and 20 bonuses.
        balls[ballCount] = new Ball(paddle.x, 30464, ballSpeed() / 3, ballSpeed());
        paddle.heldBall = balls[ballCount++];
        levelPhase = 0;
        frameCount = 0;
        // The rival paddle is created once per boss session at y 15 pixels and kept between
        // rounds, until releaseResources clears it.
        if (bossMode && rivalPaddle == null) {
            rivalPaddle = new Paddle();
            rivalPaddle.rowY = 3840;
            rivalPaddle.setFlag(1);
        }
        itemY = -1;
        shownHits = -1;
        shownMisses = -1;
        shownMoney = -1L;
        itemSprite = new Sprite();
        if (number >= 60 && number < 70) {
            itemSprite.load(46, 76);
        } else {
            // The item sheet follows the world of the level, one sheet per world 0 to 4.
            itemSprite.load(46 + level / 10 % 5, 76 + level / 10 % 5);
        }
        if (number < 50) {
            itemNameFor(number);
        } else {
            itemNameFor(0);
        }
        playSound(0, 1);
        heldKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Draws a 128 by 128 backdrop: the frame colour, a black 110 by 115 play area at (9, 13), the
     * world's backdrop sprite and a frame of edge pieces, plus the HUD sprite when withHud is set.
     * World 5 is drawn as world 0. Sprite.graphics is left pointing at the new image, so callers
     * must point it back at the screen before drawing there.
     */
    final Image createBackground(int worldNumber, boolean withHud) {
        releaseResources();
        Image image = Image.createImage(128, 128);
        Sprite.graphics = image.getGraphics();
        Sprite.graphics.setClip(0, 0, 128, 128);
        Sprite.graphics.setColor(8726653);
        if (worldNumber == 5) {
            worldNumber = 0;
        }
        borderColor = worldColors[worldNumber];
        Sprite.graphics.setColor(borderColor);
        Sprite.graphics.fillRect(0, 0, 128, 128);
        Sprite.graphics.setColor(0);
        Sprite.graphics.fillRect(9, 13, 110, 115);
        Sprite backdrop = new Sprite();
        if (worldNumber != 5) {
            backdrop.load(worldNumber, -1);
            backdrop.drawFrame(0, 9, 13, 0);
        }
        Sprite.graphics.setClip(0, 0, 128, 128);
        Sprite frameSprite = new Sprite();
        frameSprite.load(7, 52);
        if (worldNumber == 5) {
            frameSprite.palette = 1;
        } else {
            frameSprite.palette = worldNumber;
        }
        // Both sides get 29 edge pieces every 4 pixels from y 13 and the top gets 22 pieces every
        // 5 pixels from x 9, with two corner pieces.
        for (int i = 0; i < 29; i++) {
            int y = 13 + i * 4;
            frameSprite.drawFrame(3, 5, y, 0);
            frameSprite.drawFrame(3, 119, y, 1);
        }
        for (int i = 0; i < 22; i++) {
            frameSprite.drawFrame(1, 9 + i * 5, 9, 0);
        }
        frameSprite.drawFrame(0, 5, 9, 0);
        frameSprite.drawFrame(2, 119, 9, 0);
        if (withHud) {
            Sprite hud = new Sprite();
            hud.load(9, -1);
            hud.drawFrame(0, 1, 1, 0);
        }
        System.gc();
        return image;
    }

    /**
     * After a level ending in 9 (the next level is a multiple of 10) comes the world's boss on
     * board 50 + world. A bonus stage repeats its own number, normal levels wrap at 50, and bonus
     * stages from 60 up move on by one. Progress is saved and play starts.
     */
    final void nextLevel() {
        if (level < 60) {
            if (!Board.bonusStage && (level + 1) % 10 == 0) {
                bossMode = true;
                startLevel(50 + world);
            } else {
                startLevel((level + (Board.bonusStage ? 0 : 1)) % 50);
            }
        } else {
            startLevel(level + 1);
        }
        save();
        state = 5;
        System.gc();
    }

    /**
     * Glyph numbers in font order: 'A' to 'Z' get 1 to 26, '0' to '9' 27 to 36, then '.', ',',
     * '/', '=', '+', '!', ':', '?' and the apostrophe 37 to 45, and 'a' to 'z' 46 to 71.
     */
    final void buildCharMap() {
        charMap = new int[256];
        int code = 0;
        for (int ch = 65; ch <= 90; ch++) {
            charMap[ch] = ++code;
        }
        for (int ch = 48; ch <= 57; ch++) {
            charMap[ch] = ++code;
        }
        charMap[46] = ++code;
        charMap[44] = ++code;
        charMap[47] = ++code;
        charMap[61] = ++code;
        charMap[43] = ++code;
        charMap[33] = ++code;
        charMap[58] = ++code;
        charMap[63] = ++code;
        charMap[39] = ++code;
        for (int ch = 97; ch <= 122; ch++) {
            charMap[ch] = ++code;
        }
    }

    /**
     * Font numbers of 7 or more are ignored. The graphics argument is not used: text is always
     * drawn through Sprite.graphics, so callers set that first.
     */
    static final void drawText(Graphics graphics, int font, int x, int y, String text, int anchor) {
        if (font >= 7) {
            return;
        }
        fonts[font].drawText(Sprite.graphics, text, x, y, anchor);
    }

    /**
     * Accepts the effect while effectCount is 50 or less and drops it silently after that. Its
     * looping flag is set before it is stored.
     */
    static final void addEffect(Animator effect) {
        if (effectCount > 50) {
            return;
        }
        effect.looping = true;
        effects[effectCount++] = effect;
    }

    /**
     * Draws each live effect and removes finished ones by moving the last live one into the slot
     * and stepping back, so the order changes but none are skipped.
     */
    static final void updateEffects() {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].finished) {
                if (--effectCount <= 0) {
                    return;
                }
                effects[i] = effects[effectCount];
                effects[effectCount] = null;
                i--;
            } else {
                effects[i].draw(0, 0, 0, true);
            }
        }
    }

    /**
     * Spawns bonus capsule type - 1 at a fixed-point point. Type 0, type 21 and types of 30 or
     * more spawn nothing, type 29 drops the level's item instead, and type 20 picks a random bonus
     * 1 to 13. x is clamped to between 9 and 108 pixels so capsules stay inside the frame.
     */
    static final void spawnBonus(int type, int x, int y) {
        if (type != 0 && type < 30 && type != 21) {
            if (x - 1280 < 2304) {
                x = 2304;
            }
            if (x + 2560 >= 30464) {
                x = 27648;
            }
            if (type == 29) {
                itemX = x;
                itemY = y;
                return;
            }
            Bonus bonus = new Bonus(bonusSprite);
            if (type != 20) {
                bonus.type = type - 1;
            } else {
                bonus.type = 1 + (random.nextInt() & 0xfff) % 13;
            }
            bonus.animator.setAnimation(bonus.type);
            bonus.x = x;
            bonus.y = y;
            bonuses[activeBonuses++] = bonus;
            bonusesSpawned++;
            return;
        }
    }

    /**
     * Moves the falling item down 2 pixels per frame. If it overlaps the paddle before passing the
     * paddle's bottom, it is caught: the level's item is marked (levels below 50), its name shows
     * for 50 frames and 1500 times the multiplier is paid. It is also cleared when the paddle is
     * timed out, when it passes the paddle, or when it leaves the screen.
     */
    static final void updateItem(Graphics graphics) {
        if (itemY > -1) {
            itemY += 512;
            if ((paddle.flags & 0x2000) == 0 && itemY < paddle.getBottom()) {
                Sprite.index = level % 10;
                int width = itemSprite.width();
                int height = itemSprite.height();
                if (itemX < paddle.getRightEdge() && itemX + (width << 8) > paddle.getLeftEdge() && itemY + (height << 8) > paddle.getTop()) {
                    playSound(9, 1);
                    if (level < 50) {
                        itemsCollected[level] = true;
                    }
                    itemY = -1;
                    notice = itemName;
                    noticeTimer = 50;
                    money += 1500 * scoreMultiplier;
                }
            } else {
                itemY = -1;
            }
        }
        if (itemY > -1) {
            Sprite.index = level % 10;
            if ((itemY >> 8) + itemSprite.height() < 128) {
                itemSprite.drawFrame(level % 10, itemX >> 8, itemY >> 8, 0);
                return;
            }
            itemY = -1;
        }
    }

    /**
     * Moves and draws the live capsules. A capsule more than 10 pixels below the screen is
     * removed. A capsule touching a live paddle is caught: it pays 300 times the multiplier, shows
     * its name if that type's bonusSeen flag is unset, applies its effect and is removed by moving
     * the last live capsule into its slot.
     */
    static final void updateBonuses(boolean draw) {
        for (int i = 0; i < activeBonuses; i++) {
            if (bonuses[i].y - 2560 > 32768) {
                if (--activeBonuses <= 0) {
                    return;
                }
                bonuses[i] = bonuses[activeBonuses];
                bonuses[activeBonuses] = null;
                i--;
            } else if ((paddle.flags & 0x2000) == 0 && bonuses[i].intersects(paddle)) {
                playSound(9, 1);
                if (!bonusSeen[bonuses[i].type]) {
                    notice = strings[11 + bonuses[i].type];
                    noticeTimer = 50;
                }
                money += 300 * scoreMultiplier;
                bonusesSpawned--;
                // Types 0 life, 1 and 2 speed up or down, 3 catch, 4 shrink, 5 extra balls, 6
                // grow, 8 the power that shows the powerActive notice, 9 the floor, 11 +500 money
                // and 13 laser. Types 7 and 12 set every ball's type value and radius, and 10 sets
                // paddle flag 16384.
                switch (bonuses[i].type) {
                    case 0:
                        if (lives < 99) {
                            lives++;
                        }
                        break;
                    case 1:
                        for (int j = 0; j < ballCount; j++) {
                            balls[j].speed += 256;
                            balls[j].normalizeSpeed();
                        }
                        speedModifier++;
                        break;
                    case 2:
                        for (int j = 0; j < ballCount; j++) {
                            balls[j].speed -= 256;
                            balls[j].normalizeSpeed();
                        }
                        speedModifier--;
                        break;
                    case 3:
                        if ((paddle.flags & 2) == 0) {
                            paddle.catchStarted = true;
                        }
                        paddle.setFlag(2);
                        break;
                    case 4:
                        shrinkPaddle(paddle);
                        break;
                    case 5:
                        if (paddle.heldBall != null) {
                            paddle.releaseBall();
                        }
                        splitBalls(3, false);
                        break;
                    case 6:
                        growPaddle(paddle);
                        break;
                    case 7:
                        {
                            for (int j = 0; j < ballCount; j++) {
                                balls[j].type = 2304;
                                balls[j].radius = 1152;
                            }
                            break;
                        }
                    case 8:
                        paddle.setFlag(16);
                        Paddle.powerActive = true;
                        break;
                    case 9:
                        floorActive = true;
                        break;
                    case 10:
                        paddle.setFlag(16384);
                        break;
                    case 11:
                        money += 500L;
                        break;
                    case 12:
                        {
                            for (int j = 0; j < ballCount; j++) {
                                balls[j].type = 2305;
                                balls[j].radius = 1152;
                            }
                            break;
                        }
                    case 13:
                        if ((paddle.flags & 8) == 0) {
                            paddle.laserStarted = true;
                        }
                        paddle.setFlag(8);
                        break;
                    default:
                        break;
                }
                if (activeBonuses > 0) {
                    bonuses[i] = bonuses[--activeBonuses];
                    bonuses[activeBonuses] = null;
                    i--;
                }
            } else {
                bonuses[i].update(draw);
            }
        }
    }

    // String table: count, then length-prefixed byte strings (little-endian shorts).
    static final void loadStrings(String path) {
        // The count and each length are little-endian unsigned shorts, and each byte becomes one
        // char. Any failure ends the load quietly and leaves strings only partly filled.
        try {
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] header = new byte[2];
            in.readFully(header);
            int count;
            strings = new String[count = readShort(header)];
            for (int i = 0; i < count; i++) {
                byte[] lengthBytes = new byte[2];
                in.readFully(lengthBytes);
                int length;
                byte[] data = new byte[length = readShort(lengthBytes, 0)];
                in.readFully(data);
                StringBuffer buffer = new StringBuffer();
                buffer.setLength(length);
                for (int j = 0; j < length; j++) {
                    buffer.setCharAt(j, (char) data[j]);
                }
                strings[i] = buffer.toString();
            }
            in.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Enters money into the ten-place table if it beats the last place. It overwrites place 9 and
     * swaps it upwards while it beats the place above. For example, 500 in {900, 700, 400, ...}
     * ends in place 2.
     */
    static final void submitHighScore() {
        if (money <= highScores[9]) {
            return;
        }
        boolean swapped = true;
        int index = 9;
        highScores[9] = money;
        for (; swapped && index > 0; index--) {
            swapped = false;
            if (highScores[index - 1] < highScores[index]) {
                long previous = highScores[index - 1];
                highScores[index - 1] = highScores[index];
                highScores[index] = previous;
                swapped = true;
            }
        }
    }

    /**
     * Reads the single progress record, keeping the defaults when there is none. The layout is
     * byte 0 version 1, then level, profile flag, two settings bytes that are skipped here, 4
     * bytes of unlock bits, 4 of money, 14 bonus flags, 10 scores of 4 bytes, 50 item flags, the
     * special flag, 5 pairs of world flags, three flags, 4 bytes of highestLevel, boss mode, a
     * flag, 4 bytes of lives (only the first is read), 4 of world, firstRun and lastWorldPaid.
     * That makes 147 bytes.
     */
    static final void load() {
        byte[] data = new byte[500];
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("BlockBreaker", true)).getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                int index = 0;
                index++;
                // A record written with another version number is discarded by resetSave.
                if (data[0] != 1) {
                    store.closeRecordStore();
                    resetSave();
                    return;
                }
                index++;
                level = data[1];
                index++;
                profileFlag = data[2];
                index += 2;
                for (int i = 0; i < 4; i++) {
                    // Unlock bits, highestLevel and world are ORed into their current values
                    // rather than assigned, so bits set before load are kept.
                    unlockedWorlds |= (data[index++] & 0xff) << 8 * i;
                }
                money = 0L;
                for (int i = 0; i < 4; i++) {
                    money |= (long) ((data[index++] & 0xff) << 8 * i);
                }
                for (int i = 0; i <= 13; i++) {
                    bonusSeen[i] = data[index++] != 0;
                }
                for (int i = 0; i < 10; i++) {
                    highScores[i] = 0L;
                }
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 4; j++) {
                        highScores[i] |= (long) (data[index++] & 0xff) << 8 * j;
                    }
                }
                for (int i = 0; i < 50; i++) {
                    itemsCollected[i] = data[index++] != 0;
                }
                specialItemBought = data[index++] != 0;
                for (int i = 0; i < 5; i++) {
                    worldFlags[i] = data[index++] != 0;
                    worldCompleted[i] = data[index++] != 0;
                }
                reservedFlagA = data[index++] != 0;
                reservedFlagB = data[index++] != 0;
                purchaseShown = data[index++] != 0;
                for (int i = 0; i < 4; i++) {
                    highestLevel |= (data[index++] & 0xff) << 8 * i;
                }
                bossMode = data[index++] != 0;
                reservedFlagC = data[index++] != 0;
                lives = data[index];
                index += 4;
                for (int i = 0; i < 4; i++) {
                    world |= (data[index++] & 0xff) << 8 * i;
                }
                firstRun = data[index++] == 1;
                lastWorldPaid = data[index] == 1;
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes the record layout that load reads, adding record 1 the first time and overwriting it
     * afterwards. Money and scores keep only their low 4 bytes. Any record-store error is ignored.
     */
    static final void save() {
        byte[] data = new byte[500];
        int index = 0;
        long moneyBytes = money;
        int worldBits = unlockedWorlds;
        int highest = highestLevel;
        index++;
        data[0] = 1;
        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            index++;
            data[1] = (byte) level;
            index++;
            data[2] = (byte) profileFlag;
            index++;
            data[3] = (byte) (soundOn ? 1 : 0);
            index++;
            data[4] = (byte) (vibrationOn ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                data[index++] = (byte) (worldBits & 0xff);
                worldBits >>= 8;
            }
            for (int i = 0; i < 4; i++) {
                data[index++] = (byte) (moneyBytes & 0xffL);
                moneyBytes >>= 8;
            }
            for (int i = 0; i <= 13; i++) {
                data[index++] = (byte) (bonusSeen[i] ? 1 : 0);
            }
            for (int i = 0; i < 10; i++) {
                long score = highScores[i];
                for (int j = 0; j < 4; j++) {
                    data[index++] = (byte) (score & 0xffL);
                    score >>= 8;
                }
            }
            for (int i = 0; i < 50; i++) {
                data[index++] = (byte) (itemsCollected[i] ? 1 : 0);
            }
            data[index++] = (byte) (specialItemBought ? 1 : 0);
            for (int i = 0; i < 5; i++) {
                data[index++] = (byte) (worldFlags[i] ? 1 : 0);
                data[index++] = (byte) (worldCompleted[i] ? 1 : 0);
            }
            data[index++] = (byte) (reservedFlagA ? 1 : 0);
            data[index++] = (byte) (reservedFlagB ? 1 : 0);
            data[index++] = (byte) (purchaseShown ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                data[index++] = (byte) (highest & 0xff);
                highest >>= 8;
            }
            data[index++] = (byte) (bossMode ? 1 : 0);
            data[index++] = (byte) (reservedFlagC ? 1 : 0);
            int livesBytes = lives;
            for (int i = 0; i < 4; i++) {
                data[index++] = (byte) (livesBytes & 0xff);
                livesBytes >>= 8;
            }
            long worldBytes = world;
            for (int i = 0; i < 4; i++) {
                data[index++] = (byte) (worldBytes & 0xffL);
                worldBytes >>= 8;
            }
            data[index++] = (byte) (firstRun ? 1 : 0);
            data[index++] = (byte) (lastWorldPaid ? 1 : 0);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, index);
            } else {
                store.setRecord(1, data, 0, index);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Deletes the record store and restores new-game values: 100 money, 10 lives, level 0, world
     * 0, chapters 0 and 1 unlocked, and every flag cleared.
     */
    static final void resetSave() {
        try {
            RecordStore.deleteRecordStore("BlockBreaker");
            level = 0;
            profileFlag = 0;
            unlockedWorlds = 0;
            unlockedWorlds |= 1;
            unlockedWorlds |= 2;
            money = 100L;
            selection = 0;
            bossMode = false;
            reservedFlagC = false;
            lives = 10;
            world = 0;
            for (int i = 0; i <= 13; i++) {
                bonusSeen[i] = false;
            }
            for (int i = 0; i < 50; i++) {
                itemsCollected[i] = false;
            }
            specialItemBought = false;
            for (int i = 0; i < 5; i++) {
                worldFlags[i] = false;
                worldCompleted[i] = false;
            }
            reservedFlagA = false;
            reservedFlagB = false;
            purchaseShown = false;
            highestLevel = 0;
            level = 0;
            firstRun = true;
            lastWorldPaid = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Floor square root by recursion on value / 4. The root of n is twice the root of n / 4, plus
     * one when that still fits. For 10: the root of 2 is 1, the candidate 3 fits since 9 <= 10, so
     * the answer is 3. For 8, 9 > 8 gives 2.
     */
    static final int integerSqrt(int value) {
        if (value == 0) {
            return 0;
        }
        int candidate = (integerSqrt(value >> 2) << 1) + 1;
        if (value < candidate * candidate) {
            return candidate - 1;
        }
        return candidate;
    }

    /**
     * Passing false to GameCanvas keeps the key event calls, which the key handlers below rely on.
     * The canvas becomes current and the game thread starts at once.
     */
    BlockBreakerCanvas() {
        super(false);
        paintCount = 0L;
        ballDx = 0;
        ballDy = 0;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * Keys are collected as bits between frames. Repeats only re-set a bit that is already down.
     */
    protected final void keyPressed(int keyCode) {
        heldKeys |= keyMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        heldKeys |= keyMask(keyCode);
    }

    /**
     * A release of a key that a frame has already seen clears it at once. A key pressed and
     * released between two frames is only queued in releasedKeys, so it still shows as pressed for
     * one frame before clearClear removes it.
     */
    protected final void keyReleased(int keyCode) {
        Paddle.firePressed = false;
        if ((previousKeys & keyMask(keyCode)) != 0) {
            heldKeys &= ~keyMask(keyCode);
            return;
        }
        releasedKeys |= keyMask(keyCode);
    }

    /**
     * Each key code maps to one bit: digits '1' to '9' (codes 49 to 57) give 0x80 to 0x8000, '0'
     * gives 0x10000, '*' 0x20000 and '#' 0x40000. The negative codes -1 to -5 give 1, 2, 4, 8 and
     * 16, -6 gives 0x100000, -7 0x80000, and -10 and -11 give 32 and 64. Unknown codes give 0.
     */
    private int keyMask(int keyCode) {
        switch (keyCode) {
            case -11:
                return 64;
            case -10:
                return 32;
            case -7:
                return 524288;
            case -6:
                return 1048576;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 262144;
            case 42:
                return 131072;
            case 48:
                return 65536;
            case 49:
                return 128;
            case 50:
                return 256;
            case 51:
                return 512;
            case 52:
                return 1024;
            case 53:
                return 2048;
            case 54:
                return 4096;
            case 55:
                return 8192;
            case 56:
                return 16384;
            case 57:
                return 32768;
            default:
                return 0;
        }
    }

    private void updateKeys() {
        // Newly pressed means down now and not down at the previous frame.
        pressedKeys = ~previousKeys & heldKeys;
        previousKeys = heldKeys;
    }

    private void clearReleased() {
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
    }

    /**
     * Reads levels.dat next to the class: a little-endian count followed by that many 4-byte
     * values. A failure leaves the table as far as it got.
     */
    public final void loadLevels() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("levels.dat"));
            byte[] header = new byte[2];
            in.readFully(header);
            levelCount = readShort(header);
            levelData = new int[levelCount];
            byte[] entry = new byte[4];
            for (int i = 0; i < levelCount; i++) {
                in.readFully(entry);
                levelData[i] = readInt(entry);
            }
            in.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Coming back to the foreground makes the menu play its sound again. The canvas is set current
     * again only if it had been hidden.
     */
    public final void resume() {
        playSplash = true;
        confirmYes = false;
        if (hidden) {
            hidden = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void pause() {
        hidden = true;
    }

    /**
     * Game loop: about every 10 ms it checks for a stall, charges the level clock, and repaints
     * and waits for the paint to finish. It ends the application once state is -1.
     */
    public final void run() {
        while (state != -1) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {}
            long now = System.currentTimeMillis();
            // The allowed gap is 1 second while play continues from the previous pass and 9
            // seconds otherwise. A level switch adds 9 more seconds for that pass, because loading
            // takes longer.
            stallLimit = state == 5 && lastState == state ? 1000 : 9000;
            lastState = state;
            if (UiState.levelSwitched) {
                UiState.levelSwitched = false;
                stallLimit += 9000L;
            }
            // A long gap between frames means the app was interrupted; pause the game.
            if (now - lastFrameTime > stallLimit && watchdog != -1L && state != 23 && state != 40) {
                Display.getDisplay(cMIDlet.instance).setCurrent(this);
                hideNotify();
                heldKeys = 0;
                pressedKeys = 0;
                UiState.redraw = true;
            }
            lastFrameTime = now;
            watchdog = 0L;
            // The clock only runs for passes after a play frame set timerRunning, and the first
            // tick counts as 0. lastTick moves on every pass, so time spent paused is never
            // charged.
            if (timerRunning) {
                int elapsed = (int) (now - lastTick);
                if (lastTick == 0L) {
                    elapsed = 0;
                    lastTick = System.currentTimeMillis();
                }
                timeLeft -= elapsed;
                if (timeLeft < 0L) {
                    timeLeft = 0L;
                }
                timerRunning = false;
            }
            lastTick = now;
            repaint();
            serviceRepaints();
        }
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Order matters: keys are computed before update so each case sees this frame's presses, and
     * releases are applied only afterwards. Outside play the soft keys are drawn and garbage is
     * collected every 20 paints.
     */
    public final void paint(Graphics graphics) {
        updateKeys();
        update(graphics);
        if (levelPhase >= 1 && state == 5) {
            fonts[0].palette = 0;
            logoSprite.drawFrame(0, 119, 122, 4);
        }
        if (state != 5) {
            drawSoftkeys(graphics);
            paintCount += 1L;
            if (paintCount % 20L == 0L) {
                System.gc();
            }
        }
        clearReleased();
    }

    /**
     * Sound ids below 15 play as MIDI when sound is on, but id 3 and ids above 6 are skipped. Ids
     * of 15 and more vibrate for 200 ms when vibration is on. Everything is silent while soundOn
     * is false.
     */
    static final void playSound(int id, int mode) {
        if (!soundOn) {
            return;
        }
        if (id < 15) {
            if (id > 6 || id == 3) {
                return;
            }
            if (soundOn) {
                playMidi(id);
                return;
            }
        } else if (vibrationOn) {
            Display.getDisplay(cMIDlet.instance).vibrate(200);
        }
    }

    /**
     * Loads every sound on first use, sized by the last offset, and returns false if that fails.
     * Each id gets one cached player over its byte slice, and whatever sound is playing is stopped
     * first. Play errors are ignored and still return true.
     */
    static final boolean playMidi(int id) {
        if (soundData == null) {
            try {
                DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/s.dat"));
                soundData = new byte[soundOffsets[soundOffsets.length - 1]];
                in.readFully(soundData);
                in.close();
            } catch (Exception e) {
                return false;
            }
        }
        if (id < 15) {
            try {
                stopSound(currentSound);
                if (players[id] == null) {
                    players[id] = Manager.createPlayer(
                            new ByteArrayInputStream(soundData, soundOffsets[id], soundOffsets[id + 1] - soundOffsets[id]),
                            "audio/midi");
                    players[id].realize();
                    players[id].prefetch();
                }
                players[id].start();
                currentSound = id;
            } catch (Exception e) {}
        }
        return true;
    }

    public static final void stopSound(int id) {
        if (id == -1) {
            return;
        }
        try {
            if (players[id] != null) {
                players[id].stop();
                currentSound = -1;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Compares squared distance with the squared radius, which avoids a square root.
     */
    final boolean withinRadius(int x1, int y1, int x2, int y2, int radius) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx * dx + dy * dy <= radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * Resets story paging, places the portrait at x 99 and the dialog at y 15, and switches to the
     * story state. Callers fill storyPages and may change storyReturnState afterwards.
     */
    final void showStory(int pageCount) {
        frameCount = 0;
        storyPage = 0;
        storyPageCount = pageCount;
        portraitX = 99;
        dialogY = 15;
        state = 33;
    }

    /**
     * Maps chapter 0 to 4 to its unlock bit: 0, 2, 4, 5 and 6. Anything else maps to 0.
     */
    final int worldIndex(int chapter) {
        switch (chapter) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Draws one thick boss beam from the boss's pixel centre. Over four steps each line is shifted
     * by step in x and by one pixel in y, and every step draws two lines one pixel apart.
     */
    final void drawBeam(Graphics graphics, int x1, int y1, int x2, int y2, int step) {
        int originX = bossX >> 8;
        int originY = bossY >> 8;
        for (int i = 0; i < 4; i++) {
            int startX = x1 + i * step;
            int endX = x2 + i * step;
            graphics.drawLine(originX + x1 + i * step, originY + y1 + i, originX + x2 + i * step, originY + y2 + i);
            graphics.drawLine(originX + x1 + i * step, originY + y1 + i + 1, originX + x2 + i * step, originY + y2 + i + 1);
            graphics.drawLine(originX + startX, originY + y1 + i, originX + endX, originY + y2 + i);
            graphics.drawLine(originX + startX, originY + y1 + i + 1, originX + endX, originY + y2 + i + 1);
        }
    }

    /**
     * Sets up the five explosion slots on one freshly loaded sprite, dropping any earlier set
     * first.
     */
    final void loadExplosions() {
        releaseExplosions();
        explosionSprite = new Sprite();
        explosionSprite.load(21, 62);
        for (int i = 0; i < 5; i++) {
            explosions[i] = new Animator(explosionSprite);
        }
    }

    /**
     * Restarts explosion slot index at a random offset of up to 14 pixels either way, because
     * nextInt % 15 is -14 to 14, and adds it as an effect.
     */
    final void explode(int index, int x, int y) {
        int offsetX = x - (random.nextInt() % 15 << 8);
        int offsetY = y - (random.nextInt() % 15 << 8);
        explosions[index].frame = 0;
        explosions[index].setAnimation(0);
        explosions[index].setPosition(offsetX, offsetY);
        addEffect(explosions[index]);
    }

    final void releaseBossSprites() {
        bossSprite = null;
        bossShadowSprite = null;
        slotBaseSprite = null;
        slotTopSprite = null;
        slotCapSprite = null;
        slotArmSprite = null;
        slotReelSprite = null;
    }

    final void releaseExplosions() {
        explosionSprite = null;
        if (explosions != null) {
            for (int i = 0; i < 5; i++) {
                explosions[i] = null;
            }
        }
    }

    /**
     * Loads the eight shared sprites once. Later calls keep the existing ones.
     */
    final void loadMiscSprites() {
        if (miscSprites == null) {
            miscSprites = new Sprite[8];
            for (int i = 0; i < 8; i++) {
                miscSprites[i] = new Sprite();
            }
            miscSprites[0].load(25, -1);
            miscSprites[1].load(29, -1);
            miscSprites[2].load(27, -1);
            miscSprites[3].load(32, -1);
            miscSprites[4].load(30, -1);
            miscSprites[5].load(28, -1);
            miscSprites[6].load(31, -1);
            miscSprites[7].load(26, -1);
        }
    }

    /**
     * World-select entry to world number: entries 0, 2, 4, 5 and 6 are worlds 0 to 4, 1 and others
     * give 5, 3 gives 6 and 7 gives 7.
     */
    final int worldForSelection(int choice) {
        switch (choice) {
            case 0:
                return 0;
            case 1:
                return 5;
            case 2:
                return 1;
            case 3:
                return 6;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 7;
            default:
                return 5;
        }
    }

    /**
     * Drops three bonuses of one type around the boss's lower edge, left, centre and right.
     */
    final void dropBonuses(int type) {
        spawnBonus(type, bossX - 5120, bossY + 5888 + 2048);
        spawnBonus(type, bossX, bossY + 5888);
        spawnBonus(type, bossX + 3840, bossY + 5888 + 3840);
    }

    /**
     * The beams hit the paddle when it spans the boss's x or the points 5000 or 28000 (about 19.5
     * and 109 pixels). A hit removes every ball and starts the lost-round ending (state 3).
     */
    final void checkBeamHit() {
        int beamX = bossX;
        if (paddle.getRightEdge() >= beamX && paddle.getLeftEdge() <= beamX || paddle.getRightEdge() >= 5000 && paddle.getLeftEdge() <= 5000
                || paddle.getRightEdge() >= 28000 && paddle.getLeftEdge() <= 28000) {
            paddle.setFlag(8192);
            ballCount = 0;
            bossTimer = 0;
            bossState = 3;
        }
    }

    /**
     * Adds up to count copies of ball 0, stopping at 3 balls. Each copy moves up, takes the velX
     * of a random ball that was live before the split, and adds a random offset up to one
     * ballSpeed either way before its speed is normalised.
     */
    static final void splitBalls(int count, boolean extra) {
        for (int i = 0; i < count; i++) {
            if (ballCount >= 3) {
                return;
            }
            balls[ballCount] = new Ball(balls[0]);
            balls[ballCount].velX = balls[(random.nextInt() & 0xfff) % (ballCount - i)].velX
                    + (ballSpeed() - (random.nextInt() & 0xfff) % (ballSpeed() * 2));
            balls[ballCount].velY = -Math.abs(balls[0].velY);
            balls[ballCount].normalizeSpeed();
            balls[ballCount].extra = extra;
            ballCount++;
        }
    }

    /**
     * Grows by one size, up to 4, and sets the paddle flag that belongs to the new size. A paddle
     * already at size 4 gets the size-4 flag again.
     */
    static final void growPaddle(Paddle target) {
        if (target.sizeIndex < 4) {
            target.sizeIndex++;
        }
        switch (target.sizeIndex) {
            case 1:
                target.setFlag(4096);
                return;
            case 2:
                target.setFlag(128);
                return;
            case 3:
                target.setFlag(1024);
                return;
            case 4:
                target.setFlag(512);
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks by one size, down to 0, and sets the flag that belongs to the new size.
     */
    static final void shrinkPaddle(Paddle target) {
        if (target.sizeIndex > 0) {
            target.sizeIndex--;
        }
        switch (target.sizeIndex) {
            case 0:
                target.setFlag(32);
                break;
            case 1:
                target.setFlag(64);
                return;
            case 2:
                target.setFlag(2048);
                return;
            case 3:
                target.setFlag(256);
                return;
            default:
                break;
        }
    }

    /**
     * The paddle that touched the ball last grows and the other one shrinks.
     */
    static final void swapPaddleSizes() {
        if (lastHitByPlayer) {
            growPaddle(paddle);
            shrinkPaddle(rivalPaddle);
            return;
        }
        growPaddle(rivalPaddle);
        shrinkPaddle(paddle);
    }

    /**
     * Continues the saved game from its level's world. A saved world above 4 resumes a boss run
     * with rivalLevel world - 5. World 4 without the paid flag goes through world select (state
     * 21), where the level 40 fee is checked.
     */
    static final void continueGame() {
        if (menuBackground != null) {
            menuBackground = null;
        }
        world = level / 10;
        Board.bonusStage = false;
        bossChain = false;
        bossMode = false;
        if (world > 4) {
            rivalLevel = world - 5;
            bossMode = true;
            bossChain = true;
            bossRush = true;
            worldSelection = 3;
        }
        selection = 0;
        state = 13;
        Sprite.index = 0;
        if (world == 4 && !lastWorldPaid) {
            state = 21;
            worldSelection = 6;
        }
    }

    /**
     * Draws a table string split at every '*' as centred lines lineHeight pixels apart from y. A
     * string with no '*' is drawn as one line.
     */
    static final void drawStringLines(Graphics graphics, int stringIndex, int y, int lineHeight) {
        int previous = -1;
        int starIndex;
        while ((starIndex = strings[stringIndex].indexOf("*", previous + 1)) != -1) {
            drawText(graphics, 0, 64, y, strings[stringIndex].substring(previous + 1, starIndex), 1);
            previous = starIndex;
            y += lineHeight;
        }
        drawText(graphics, 0, 64, y, strings[stringIndex].substring(previous + 1, strings[stringIndex].length()), 1);
    }

    /**
     * Fills the box and draws three outlines, 2, 1 and 0 pixels outside it, so the frame reaches 2
     * pixels past x, y, width and height.
     */
    static final void drawBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16394631);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(15610879);
        graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(16777215);
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(16755455);
        graphics.drawRect(x, y, width, height);
    }
}
