/*
 * Plays the first game, started through core.MidletHolder, entirely through key presses, reading
 * its screen object's private fields to decide when to act and what to assert. Tests run in name
 * order, and each relies on the screen, menu cursor and saved settings the previous one left; for
 * example, the cursor left on the fourth menu item by d is wrapped back to the first by f. A
 * screen is named by a (screenState, screenSub) pair, and awaitReady holds each key press back
 * until that screen has settled. steerPads reads the pad and block arrays on every poll so a game
 * can be kept alive until enough points are scored.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static suite.Emulator.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import core.GameSettings;
import core.MidletHolder;
import core.ResourceLoader;
import engine.Rect;
import engine.TextWrapper;

/** Game 1, "Paddles", played through its keys in MicroEmulator; each test goes on from where the last one left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaddlesTest {
    private static Canvas canvas;
    /**
     * Fetched once after start-up; every helper reads fields from this same object.
     */
    private static Object screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        canvas = start("core.MidletHolder");
        // The canvas exists before its screen field is filled, so a second wait is needed before
        // the field is read.
        await("the screen", () -> get(canvas, "screen") != null);
        screen = get(canvas, "screen");
    }

    private static boolean at(int state, int sub) throws Exception {
        return getInt(screen, "screenState") == state && getInt(screen, "screenSub") == sub;
    }

    private static void awaitReady(int state, int sub) throws Exception {
        // Besides the state pair, waits until no fade, transition or load is running and
        // spawnedCount has reached targetCount, so the next key lands on a finished screen.
        await("state " + state + "." + sub, () -> at(state, sub) && !(Boolean) get(screen, "fading")
                && !(Boolean) get(screen, "transitioning") && !(Boolean) get(screen, "loading")
                && getInt(screen, "spawnedCount") == getInt(screen, "targetCount"));
    }

    /** Moves each pad under the next black block and away from the next white one. */
    private static void steerPads() throws Exception {
        Rect[] pads = (Rect[]) get(screen, "paddleRects");
        int[] laneCenters = (int[]) get(screen, "laneCenters");
        int[] padLanes = (int[]) get(screen, "paddleLaneIndex");
        int[] padTargets = (int[]) get(screen, "paddleTargetX");
        for (int side = 0; side < 2; side++) {
            Rect[] blocks = (Rect[]) get(screen, side == 0 ? "leftObstacleRects" : "rightObstacleRects");
            int[] kinds = (int[]) get(screen, side == 0 ? "leftObstacleKinds" : "rightObstacleKinds");
            // Picks, among blocks whose y is not below the pad's bottom, the one with the greatest
            // y, i.e. the block that will meet the pad next.
            int next = -1;
            for (int i = 0; i < blocks.length; i++) {
                if (blocks[i].y <= pads[side].bottom() && (next < 0 || blocks[i].y > blocks[next].y)) {
                    next = i;
                }
            }
            int center = blocks[next].centerX();
            // A side's two lanes sit at laneCenters[side*2] and [side*2+1]; e.g. with a block
            // centre of 70 and lane centres 60 and 90 the block is in lane 0.
            int lane = Math.abs(center - laneCenters[side * 2]) < Math.abs(center - laneCenters[side * 2 + 1]) ? 0 : 1;
            // Kind 0 is the block to catch, so the pad goes to that lane; for any other kind it
            // goes to the other lane.
            int wanted = kinds[next] == 0 ? lane : 1 - lane;
            // A key is sent only once the pad has reached its target x, so no second press goes
            // out while a lane change is still moving; LEFT switches the left pad and KEY_NUM6 the
            // right one.
            if (padLanes[side] != wanted && pads[side].x == padTargets[side]) {
                press(side == 0 ? LEFT : Canvas.KEY_NUM6);
            }
        }
    }

    /** Waits until a game runs, its pads in place, steering them meanwhile. */
    private static void startGame() throws Exception {
        await("a running game", () -> {
            // Steers only while a game is on screen and not already ending; once the left pad sits
            // at paddleRestY the game counts as running.
            if (at(2, 0) && !(Boolean) get(screen, "blinkingSelect")) {
                steerPads();
            }
            return at(2, 0) && !(Boolean) get(screen, "transitioning") && !(Boolean) get(screen, "fading")
                    && ((Rect[]) get(screen, "paddleRects"))[0].y == getInt(screen, "paddleRestY");
        });
    }

    @Test
    public void a_introLanguageMenuAndSoundPrompt() throws Exception {
        await("the intro", () -> at(0, 2));
        // Any key ends the intro early, shown by introTimer having dropped to 100 or less.
        press(Canvas.KEY_NUM1);
        assertTrue(getInt(screen, "introTimer") <= 100);
        awaitReady(0, 3);
        // Arrow keys and the number keys 2, 4, 6 and 8 both move the language cursor; this mix
        // must finish on index 5, and KEY_NUM5 confirms it.
        press(DOWN);
        press(Canvas.KEY_NUM8);
        press(RIGHT);
        press(UP);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM6);
        assertEquals(5, getInt(screen, "selectedIndex"));
        press(Canvas.KEY_NUM5);
        awaitReady(0, 4);
        assertEquals("pt", ResourceLoader.language);
        assertEquals("JOGAR", ((String[]) get(screen, "menuLabels"))[0]);
        // The left soft key on the sound prompt answers yes, hence soundOn afterwards.
        press(SOFT_LEFT);
        awaitReady(1, 0);
        assertTrue(GameSettings.soundOn);
    }

    @Test
    public void b_helpTextScrolls() throws Exception {
        // The cursor is still on the first item from a, so DOWN reaches the second, which FIRE
        // opens as the help text.
        press(DOWN);
        press(FIRE);
        awaitReady(1, 1);
        // The key stays down until the text has scrolled and must be released here, or it would
        // still be held in the next test.
        hold(DOWN);
        await("the help text to scroll", () -> getInt(screen, "scrollOffset") > 0);
        release(DOWN);
        press(SOFT_RIGHT);
        awaitReady(1, 0);
    }

    @Test
    public void c_soundSettingIsSaved() throws Exception {
        press(DOWN);
        assertEquals(2, getInt(screen, "cursorIndex"));
        press(FIRE);
        assertFalse(GameSettings.soundOn);
        awaitReady(1, 0);
        assertEquals("SOM DESLIGADO", ((String[]) get(screen, "menuLabels"))[2]);
        // Setting the field to true and then loading proves that the false value came from
        // storage, not from memory.
        GameSettings.soundOn = true;
        GameSettings.load();
        assertFalse(GameSettings.soundOn);
    }

    @Test
    public void d_aboutShowsNameAndVersionFromTheJad() throws Exception {
        press(DOWN);
        press(FIRE);
        awaitReady(1, 2);
        TextWrapper text = (TextWrapper) get(screen, "mainText");
        assertEquals("PADDLES", text.getLine(0));
        // The name and version are read from the JAD handed to the emulator, and the second line
        // is in Portuguese.
        assertEquals("VERS\u00c3O 1.0.0", text.getLine(1));
        press(SOFT_RIGHT);
        awaitReady(1, 0);
    }

    @Test
    public void e_exitPromptGoesBack() throws Exception {
        press(SOFT_RIGHT);
        awaitReady(1, 3);
        press(SOFT_RIGHT);
        awaitReady(1, 0);
    }

    @Test
    public void f_padsSwitchLanesAndCatchingBlackBlocksScoresAndSpeedsUp() throws Exception {
        // The cursor was on the fourth item after d, and DOWN wraps it to the first.
        press(DOWN);
        assertEquals(0, getInt(screen, "cursorIndex"));
        press(FIRE);
        awaitReady(2, 0);
        assertTrue((Boolean) get(screen, "waitingStart"));
        press(FIRE);
        assertFalse((Boolean) get(screen, "waitingStart"));
        await("the pads", () -> ((Rect[]) get(screen, "paddleRects"))[0].y == getInt(screen, "paddleRestY"));
        // The array is read once; the asserts below see the lane changes because the game updates
        // this same array in place, and each key flips a lane between 0 and 1.
        int[] padLanes = (int[]) get(screen, "paddleLaneIndex");
        int left = padLanes[0];
        int right = padLanes[1];
        press(LEFT);
        press(RIGHT);
        assertEquals(1 - left, padLanes[0]);
        assertEquals(1 - right, padLanes[1]);
        await("fifteen points", () -> {
            // Fails at once, rather than after the 60-second timeout, if the game ends before 15
            // points.
            assertFalse("the game ended", (Boolean) get(screen, "blinkingSelect"));
            steerPads();
            return getInt(screen, "score") >= 15;
        });
        assertTrue(getInt(screen, "extraSpeed") > 0);
    }

    @Test
    public void g_gameEndsInTheScoreScreenWithTheBestScoreKept() throws Exception {
        // Nothing steers any more, so the game soon ends; the score is taken before the score
        // screen starts counting.
        await("the end of the game", () -> (Boolean) get(screen, "blinkingSelect"));
        int score = getInt(screen, "score");
        awaitReady(2, 1);
        // The score is compared only after the screen's level counter has reached 5.
        await("the score screen", () -> getInt(screen, "level") >= 5);
        assertEquals(score, getInt(screen, "displayScore"));
        assertTrue(GameSettings.highScore >= score);
        assertEquals(GameSettings.highScore, getInt(screen, "bestScore"));
        int best = GameSettings.highScore;
        // Zeroing the field before load proves that the best score was saved.
        GameSettings.highScore = 0;
        GameSettings.load();
        assertEquals(best, GameSettings.highScore);
        press(SOFT_LEFT);
        // The left soft key on the score screen starts a new game, which must begin at zero.
        startGame();
        assertEquals(0, getInt(screen, "score"));
    }

    @Test
    public void h_pauseMenuTogglesSoundShowsHelpAndQuits() throws Exception {
        press(SOFT_RIGHT);
        awaitReady(2, 2);
        press(SOFT_RIGHT);
        startGame();
        // hideNotify must pause at once, so at(2, 2) is checked without waiting; showNotify must
        // leave the pause menu up.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertTrue(at(2, 2));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        awaitReady(2, 2);
        // Sound was switched off in c, so FIRE on the pause menu's first item turns it back on.
        press(FIRE);
        assertTrue(GameSettings.soundOn);
        awaitReady(2, 2);
        press(DOWN);
        press(FIRE);
        awaitReady(2, 3);
        press(SOFT_RIGHT);
        awaitReady(2, 2);
        press(DOWN);
        press(FIRE);
        awaitReady(2, 4);
        press(SOFT_RIGHT);
        awaitReady(2, 2);
        // After cancelling, the cursor is still on the quit item, so FIRE opens the prompt again,
        // and the left soft key confirms it.
        press(FIRE);
        awaitReady(2, 4);
        press(SOFT_LEFT);
        awaitReady(1, 0);
    }

    @Test
    public void i_scoreScreenGoesBackToTheMenu() throws Exception {
        press(FIRE);
        // startGame returns once the pads are at rest; nothing steers after that, so the game ends
        // and the score screen follows.
        startGame();
        awaitReady(2, 1);
        await("the score screen", () -> getInt(screen, "level") >= 5);
        press(SOFT_RIGHT);
        awaitReady(1, 0);
    }

    @Test
    public void j_exitPromptEndsTheMidlet() throws Exception {
        press(SOFT_RIGHT);
        awaitReady(1, 3);
        press(SOFT_LEFT);
        // Confirming exit ends the MIDlet, seen as MIDletBridge no longer reporting the holder's
        // instance.
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MidletHolder.instance);
    }
}
