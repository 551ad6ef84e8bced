/*
 * Plays the second game, started through app.racing.GameMidlet, through its keys while reading and
 * at times writing its screen's private fields. Tests run in name order, and each starts from the
 * screen, cursor and saved data the previous one left. A screen is named by a (state, subState)
 * pair and counts as settled when no transition is running, busy is false and revealCount has
 * reached revealTotal. Some tests stage traffic by writing into the game's arrays, and the last
 * builds a GameView of its own outside the running MIDlet.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static suite.Emulator.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.racing.GameMidlet;
import app.racing.GameView;
import app.racing.Resources;
import app.racing.SaveData;
import app.racing.TuningTables;
import engine.Rect;
import engine.TextWrapper;

/** Game 2, "Traffic Driver", played through its keys in MicroEmulator; each test goes on from where the last one left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrafficDriverTest {
    private static Canvas canvas;
    private static Object screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        canvas = start("app.racing.GameMidlet");
        await("the first screen", () -> ((Vector<?>) get(canvas, "screens")).size() > 0);
        // The newest screen in the canvas's list is taken once and used by every test.
        screen = ((Vector<?>) get(canvas, "screens")).lastElement();
    }

    private static boolean at(int state, int subState) throws Exception {
        return getInt(screen, "state") == state && getInt(screen, "subState") == subState;
    }

    private static void awaitReady(int state, int subState) throws Exception {
        await("state " + state + "." + subState, () -> at(state, subState) && !(Boolean) get(screen, "transitioning")
                && !(Boolean) get(screen, "busy") && getInt(screen, "revealCount") == getInt(screen, "revealTotal"));
    }

    private static void crashIntoOncomingCar() throws Exception {
        // Puts traffic slot 0 at direction 0 and type 0, the player's size and x, 10 px above the
        // player, and then waits for the results screen to reach phase 3.
        Rect player = (Rect) get(screen, "playerRect");
        ((int[]) get(screen, "trafficDir"))[0] = 0;
        ((int[]) get(screen, "trafficType"))[0] = 0;
        ((Rect[]) get(screen, "trafficRects"))[0] = new Rect(player.x, player.y - 10, player.width, player.height);
        await("the results", () -> at(2, 1) && getInt(screen, "phase") >= 3);
    }

    @Test
    public void a_introLanguageMenuAndSoundPrompt() throws Exception {
        await("the intro", () -> at(0, 2));
        // Here FIRE ends the intro early; the first game used KEY_NUM1.
        press(FIRE);
        assertTrue(getInt(screen, "introTimer") <= 100);
        awaitReady(0, 3);
        press(RIGHT);
        press(Canvas.KEY_NUM8);
        press(LEFT);
        press(UP);
        // The mixed arrow and number keys must leave the cursor on language 1, which FIRE
        // confirms.
        press(Canvas.KEY_NUM6);
        assertEquals(1, getInt(screen, "selectedLanguage"));
        press(FIRE);
        awaitReady(0, 4);
        assertEquals("de", Resources.language);
        assertEquals("SPIELEN", ((String[]) get(screen, "menuLabels"))[0]);
        press(SOFT_LEFT);
        awaitReady(1, 0);
        assertTrue(SaveData.soundOn);
    }

    @Test
    public void b_helpTextScrolls() throws Exception {
        press(DOWN);
        press(FIRE);
        awaitReady(1, 1);
        hold(DOWN);
        await("the help text to scroll", () -> getInt(screen, "scrollOffset") > 0);
        release(DOWN);
        press(SOFT_RIGHT);
        awaitReady(1, 0);
    }

    @Test
    public void c_soundSettingIsSaved() throws Exception {
        press(DOWN);
        assertEquals(2, getInt(screen, "selectedItem"));
        press(FIRE);
        // Waits for the flag and the end of the transition rather than using awaitReady.
        await("sound off", () -> !SaveData.soundOn && !(Boolean) get(screen, "transitioning"));
        assertEquals("TON AUS", ((String[]) get(screen, "menuLabels"))[2]);
        SaveData.soundOn = true;
        SaveData.load();
        assertFalse(SaveData.soundOn);
    }

    @Test
    public void d_aboutShowsNameAndVersionFromTheJad() throws Exception {
        press(DOWN);
        press(FIRE);
        awaitReady(1, 2);
        TextWrapper text = (TextWrapper) get(screen, "textWrapper");
        assertEquals("TRAFFIC DRIVER", text.getLine(0));
        assertEquals("VERSION 1.0.0", text.getLine(1));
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
    public void f_tutorialThenRaceSpeedsUpScoresAndSteers() throws Exception {
        // The cursor left on the fourth item wraps to the first; FIRE goes to (1, 4), and the
        // right soft key backs out to the menu.
        press(DOWN);
        assertEquals(0, getInt(screen, "selectedItem"));
        press(FIRE);
        awaitReady(1, 4);
        press(SOFT_RIGHT);
        awaitReady(1, 0);
        press(FIRE);
        awaitReady(1, 4);
        press(FIRE);
        awaitReady(2, 5);
        // The right soft key leaves the tutorial for (1, 4), and FIRE enters it again.
        press(SOFT_RIGHT);
        awaitReady(1, 4);
        press(FIRE);
        awaitReady(2, 5);
        await("the tutorial's top speed", () -> getInt(screen, "tutorialSpeed") == TuningTables.topSpeeds[0]);
        // Once the tutorial is at top speed, these three keys move it on to the race at (2, 0).
        press(LEFT);
        press(RIGHT);
        press(DOWN);
        awaitReady(2, 0);
        int[] traffic = (int[]) get(screen, "trafficType");
        // The race must begin with all three traffic slots at type 0 or above; all three are then
        // overwritten with -1 before waiting for top speed and points.
        assertTrue(traffic[0] >= 0 && traffic[1] >= 0 && traffic[2] >= 0);
        traffic[0] = traffic[1] = traffic[2] = -1;
        await("the top speed", () -> getInt(screen, "speed") == TuningTables.topSpeeds[0]);
        await("distance points", () -> getInt(screen, "score") > 0);
        int x = getInt(screen, "playerX");
        hold(LEFT);
        // Holding LEFT must lower playerX; the key is released so it is not still down in the next
        // test.
        await("the car to steer left", () -> getInt(screen, "playerX") < x);
        release(LEFT);
    }

    @Test
    public void g_nearMissEarnsTwentyPoints() throws Exception {
        int before = getInt(screen, "score");
        Rect player = (Rect) get(screen, "playerRect");
        ((int[]) get(screen, "trafficDir"))[1] = 1;
        ((int[]) get(screen, "trafficSpeed"))[1] = 13; // moves with the player's car at 150
        ((boolean[]) get(screen, "trafficHit"))[1] = false;
        ((Rect[]) get(screen, "trafficRects"))[1] = new Rect(player.x, player.bottom() + 2, player.width, player.height);
        ((int[]) get(screen, "trafficType"))[1] = 0;
        await("the near miss", () -> ((boolean[]) get(screen, "trafficHit"))[1]);
        assertTrue(getInt(screen, "score") >= before + 20);
    }

    @Test
    public void h_pauseMenuResumesTogglesSoundAndQuits() throws Exception {
        press(SOFT_RIGHT);
        awaitReady(2, 2);
        // Unlike the first game, FIRE on this pause menu's first item resumes the race.
        press(FIRE);
        awaitReady(2, 0);
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertTrue(at(2, 2));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        awaitReady(2, 2);
        // Sound was switched off in c, so DOWN then FIRE turns it back on.
        press(DOWN);
        press(FIRE);
        await("sound on", () -> SaveData.soundOn && !(Boolean) get(screen, "transitioning"));
        press(DOWN);
        press(FIRE);
        awaitReady(2, 4);
        press(SOFT_RIGHT);
        awaitReady(2, 2);
        // After cancelling, the cursor is still on the quit item, so FIRE opens the prompt again.
        press(FIRE);
        awaitReady(2, 4);
        press(SOFT_LEFT);
        awaitReady(1, 0);
    }

    @Test
    public void i_crashShowsResultsAndItsTwoChoices() throws Exception {
        press(FIRE);
        awaitReady(1, 4);
        press(FIRE);
        awaitReady(2, 0);
        int coins = SaveData.level;
        crashIntoOncomingCar();
        int score = getInt(screen, "score");
        // SaveData.level holds the coins, which grow by score / 10 with integer division; e.g. a
        // score of 137 adds 13.
        assertEquals(coins + score / 10, SaveData.level);
        assertTrue(SaveData.highScores[0] >= score);
        // The left soft key restarts the race from a score of 0, and after a second crash the
        // right soft key goes back to (1, 4).
        press(SOFT_LEFT);
        awaitReady(2, 0);
        assertEquals(0, getInt(screen, "score"));
        crashIntoOncomingCar();
        press(SOFT_RIGHT);
        awaitReady(1, 4);
    }

    @Test
    public void j_lockedCarIsBoughtOnlyWithEnoughCoins() throws Exception {
        press(RIGHT);
        // The second car can be bought only once the cursor has moved onto it and the shift
        // animation has finished.
        await("the second car", () -> getInt(screen, "selectedCar") == 1 && !(Boolean) get(screen, "shiftRightPending"));
        // One coin short of the price must leave the car locked; the screen keeps its own
        // displayedCoins, so it is set to the same amount.
        SaveData.level = TuningTables.carPrices[1] - 1;
        set(screen, "displayedCoins", SaveData.level);
        press(FIRE);
        assertFalse(SaveData.unlocked[1]);
        SaveData.level = TuningTables.carPrices[1] + 10;
        set(screen, "displayedCoins", SaveData.level);
        press(FIRE);
        assertTrue(SaveData.unlocked[1]);
        // With the price plus 10 coins, the purchase unlocks the car and leaves exactly 10 coins.
        assertEquals(10, SaveData.level);
        SaveData.unlocked[1] = false;
        // Clearing the flag before load proves that the unlock was saved.
        SaveData.load();
        assertTrue(SaveData.unlocked[1]);
        press(FIRE);
        awaitReady(2, 0);
        // FIRE on an owned car starts a race with it as carIndex 1.
        assertEquals(1, getInt(screen, "carIndex"));
        press(SOFT_RIGHT);
        awaitReady(2, 2);
        press(UP);
        press(FIRE);
        awaitReady(2, 4);
        press(SOFT_LEFT);
        awaitReady(1, 0);
    }

    @Test
    public void k_exitPromptEndsTheMidlet() throws Exception {
        press(SOFT_RIGHT);
        awaitReady(1, 3);
        press(SOFT_LEFT);
        // Confirming exit ends the MIDlet, seen as MIDletBridge no longer reporting
        // GameMidlet.instance.
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    }

    @Test
    public void l_pauseWhileTurnedBeforeTheFirstScreen() throws Exception {
        GameView view = new GameView();
        // Painting once on a 320 by 240 surface sets rotating; hideNotify must still pause the
        // view and showNotify must unpause it.
        view.paint(Image.createImage(320, 240).getGraphics());
        assertTrue((Boolean) get(view, "rotating"));
        view.hideNotify();
        assertTrue(view.isPaused());
        view.showNotify();
        assertFalse(view.isPaused());
        set(view, "loopThread", null);
    }
}
