/*
 * Checks the shared engine and game classes directly: key mapping, text wrapping, bitmap fonts,
 * nine-part frames, record stores, saved settings, language files, random ranges, rectangles,
 * particles and audio. The emulator is started only to host MIDP, so images, graphics and record
 * stores work and GameMidlet.instance exists for the text loader. Most tests draw into fresh
 * mutable images, which MIDP fills with white, and read pixels back with pixel. Tests run in no
 * fixed order; they share the loaded font and the in-memory record stores.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static suite.Emulator.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.audio.AudioPlayer;
import app.racing.GameMidlet;
import app.racing.Resources;
import app.racing.SaveData;
import app.storage.RecordStore;
import app.storage.StateSerializer;
import app.track.TrackLoader;
import core.GameSettings;
import engine.InputManager;
import engine.RandomUtil;
import engine.Rect;
import engine.TextWrapper;
import gfx.BitmapFont;

/** The rules the two games rest on, in the suite's own classes, with MicroEmulator as the MIDP host. */
public class RulesTest {
    private static BitmapFont font;

    @BeforeClass
    public static void startHost() throws Exception {
        Canvas canvas = start("app.racing.GameMidlet");
        // Waiting for the first screen makes sure the MIDlet has finished starting before
        // resources are loaded from its jar.
        await("the game's profile", () -> ((java.util.Vector<?>) get(canvas, "screens")).size() > 0);
        font = Resources.createTextFont(Image.createImage("/2/font.png"));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so results compare as plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void keysMapToTheGameActionsAndSoftKeys() {
        assertTrue(InputManager.isAction(1, Emulator.UP));
        assertTrue(InputManager.isAction(2, Emulator.DOWN));
        assertTrue(InputManager.isAction(3, Emulator.LEFT));
        assertTrue(InputManager.isAction(4, Emulator.RIGHT));
        assertTrue(InputManager.isAction(5, Emulator.FIRE));
        assertFalse(InputManager.isAction(3, Emulator.RIGHT));
        assertFalse(InputManager.isAction(5, Emulator.SOFT_LEFT));
        assertTrue(InputManager.isLeftSoftKey(-6) && !InputManager.isLeftSoftKey(-7));
        assertTrue(InputManager.isRightSoftKey(-7) && !InputManager.isRightSoftKey(-6));

        // Drives InputManager directly, without the canvas, to check its held-key bookkeeping.
        InputManager.press(Emulator.LEFT);
        InputManager.press(Canvas.KEY_NUM6);
        assertTrue(InputManager.isActionDown(3) && InputManager.isKeyDown(Canvas.KEY_NUM6));
        // KEY_NUM6 is tracked as a held key but does not count as action 4, which is bound to the
        // right arrow code.
        assertFalse(InputManager.isActionDown(4));
        InputManager.release(Emulator.LEFT);
        assertFalse(InputManager.isActionDown(3));
        assertTrue(InputManager.isHeld(Canvas.KEY_NUM6));
        // reset drops every held key, including ones never released.
        InputManager.reset();
        assertFalse(InputManager.isHeld(Canvas.KEY_NUM6));
    }

    @Test
    public void textWrapsAtLineBreaksAndBetweenWords() {
        TextWrapper text = new TextWrapper(font);
        // One pixel narrower than "AB CD" forces a break at the space; the blank line between the
        // two newlines still counts, giving four lines and four font heights.
        text.wrap("AB CD\n\nEF", font.stringWidth("AB CD".toCharArray()) - 1);
        assertEquals(4 * font.getHeight(), text.getHeight());
        assertEquals("AB", text.getLine(0));
        assertEquals("CD", text.getLine(1));
        assertEquals("", text.getLine(2));
        assertEquals("EF", text.getLine(3));

        text.wrap("A LONGERWORD B", font.stringWidth("A".toCharArray()));
        assertEquals("LONGERWORD", text.getLine(1));
        text.setLine(1, "LONGER-");
        text.insertLine(2, "WORD");
        assertEquals("WORD", text.getLine(2));
        assertEquals("B", text.getLine(3));
    }

    @Test
    public void fontsMeasureAndPlaceTheirGlyphs() throws IOException {
        int a = font.stringWidth("A".toCharArray());
        int i = font.stringWidth("I".toCharArray());
        assertEquals(5, a);
        assertEquals(1, i);
        // Glyphs are separated by one pixel: 5 + 1 + 1 = 7 for "AI".
        assertEquals(a + 1 + i, font.stringWidth("AI".toCharArray()));
        // Lowercase "a" measures the same as a space in this font.
        assertEquals(font.stringWidth(" ".toCharArray()), font.stringWidth("a".toCharArray()));
        assertEquals(0, font.stringWidth(new char[0]));
        assertEquals(12, font.getHeight());

        BitmapFont digits = Resources.createDigitFont(Image.createImage("/2/score_numbers.png"));
        // The digit font has 18-pixel glyphs with no gap between them: three digits give 54.
        assertEquals(18 * 3, digits.stringWidth("120".toCharArray()));

        Image image = Image.createImage(40, 12);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 12);
        // A right anchor at x 20 puts the 5-pixel "A" in columns 15 to 19, so column 18 is lit and
        // column 21 stays black.
        font.drawString(g, "A".toCharArray(), 20, 0, Graphics.TOP | Graphics.RIGHT);
        assertEquals(0xffffff, pixel(image, 18, 6));
        assertEquals(0, pixel(image, 21, 6));
        font.drawString(g, "A".toCharArray(), 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0xffffff, pixel(image, 2, 6));
    }

    @Test
    public void framesAreDrawnFromNineParts() {
        // A 6 by 6 sheet cut into 2 by 2 frames gives nine frames: the eight border frames red and
        // the centre frame green.
        Image parts = Image.createImage(6, 6);
        Graphics p = parts.getGraphics();
        p.setColor(0xff0000);
        p.fillRect(0, 0, 6, 6);
        p.setColor(0x00ff00);
        p.fillRect(2, 2, 2, 2);
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        // The frame covers x 2 to 11 and y 2 to 9: the corners are red, the inside comes from the
        // green centre frame, and (12, 10), just outside, stays white.
        BitmapFont.drawFrame(g, new javax.microedition.lcdui.game.Sprite(parts, 2, 2), new Rect(2, 2, 10, 8));
        assertEquals(0xff0000, pixel(image, 2, 2));
        assertEquals(0xff0000, pixel(image, 11, 9));
        assertEquals(0x00ff00, pixel(image, 6, 5));
        assertEquals(0xffffff, pixel(image, 12, 10));
    }

    @Test
    public void recordStoreStartsEmptyAndKeepsWhatIsWritten() {
        // A one-int state in a shared array lets the serializer both report what was read and
        // supply what is written.
        final int[] value = {-1};
        StateSerializer serializer = new StateSerializer() {
            public void readState(DataInputStream in) throws IOException {
                value[0] = in.readInt();
            }

            public void writeState(DataOutputStream out) throws IOException {
                out.writeInt(value[0]);
            }

            public void writeEmpty(DataOutputStream out) throws IOException {
                out.writeInt(0);
            }
        };
        RecordStore store = new RecordStore("rules", serializer);
        store.open();
        assertTrue(store.isOpen());
        // A new store is filled through writeEmpty, so the first read yields 0.
        store.read();
        assertEquals(0, value[0]);
        value[0] = 42;
        store.write();
        value[0] = -1;
        // A second store object with the same name reads 42, so the data follows the name and not
        // the object.
        RecordStore again = new RecordStore("rules", serializer);
        again.open();
        again.read();
        assertEquals(42, value[0]);
    }

    @Test
    public void profilesStartWithDefaultsAndRoundTrip() {
        // Fresh defaults: sound on, the level field at 0, the fifth high score -1 and only the
        // first car unlocked.
        assertTrue(SaveData.soundOn);
        assertEquals(0, SaveData.level);
        assertEquals(-1, SaveData.highScores[4]);
        assertTrue(SaveData.unlocked[0] && !SaveData.unlocked[1]);

        GameSettings.load();
        assertTrue(GameSettings.soundOn);
        assertEquals(0, GameSettings.highScore);
        GameSettings.soundOn = false;
        GameSettings.highScore = 31;
        GameSettings.save();
        GameSettings.soundOn = true;
        GameSettings.highScore = 0;
        GameSettings.load();
        assertFalse(GameSettings.soundOn);
        assertEquals(31, GameSettings.highScore);
    }

    @Test
    public void everyLanguageHasEveryTextTheScreensRead() {
        // Text ids read by each game's screens; the second game keeps its files under a "br"
        // folder where the first uses "pt".
        int[] game2 = {2, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 33, 34, 35, 37};
        int[] game1 = {2, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 20, 21, 22, 23, 24, 25, 26, 28};
        String[] codes2 = {"en", "de", "fr", "it", "es", "br"};
        String[] codes1 = {"en", "de", "fr", "it", "es", "pt"};
        for (int c = 0; c < 6; c++) {
            TrackLoader texts2 = new TrackLoader(GameMidlet.instance, "/lang/" + codes2[c] + "/m.csr");
            TrackLoader texts1 = new TrackLoader(GameMidlet.instance, "/1/lang/" + codes1[c] + "/m.csr");
            for (int i = 0; i < game2.length; i++) {
                // The message names the language and the id, so a missing text is pinpointed.
                assertTrue(codes2[c] + " " + game2[i], texts2.get(game2[i]).length() > 0);
            }
            for (int i = 0; i < game1.length; i++) {
                assertTrue(codes1[c] + " " + game1[i], texts1.get(game1[i]).length() > 0);
            }
        }
        // Checks that a non-ASCII letter in the German file comes through loading intact.
        assertEquals("\u00dcBUNG", new TrackLoader(GameMidlet.instance, "/lang/de/m.csr").get(25));
    }

    @Test
    public void randomNumbersStayInTheirRanges() {
        boolean low = false;
        boolean high = false;
        // 2000 draws make it all but certain that both ends of the signed range turn up.
        for (int i = 0; i < 2000; i++) {
            // nextInt(3) must stay within 0 to 2 and nextSigned(3) within -2 to 2, and nextInt(1)
            // can only return 0.
            int n = RandomUtil.nextInt(3);
            int s = RandomUtil.nextSigned(3);
            assertTrue(n >= 0 && n <= 2 && s >= -2 && s <= 2);
            low |= s == -2;
            high |= s == 2;
        }
        assertTrue(low && high);
        assertEquals(0, RandomUtil.nextInt(1));
    }

    @Test
    public void rectanglesOverlapOnlyWhenTheyShareArea() {
        Rect a = new Rect(0, 0, 10, 10);
        // Edges that only touch at x 10 do not overlap, whereas a one-pixel overlap does.
        assertFalse(a.intersects(new Rect(10, 0, 5, 5)));
        assertTrue(a.intersects(new Rect(9, 9, 5, 5)));
        // The overlap with (6, 4, 10, 10) runs from x 6 to 10 and y 4 to 10: width 4, height 6,
        // centreX 6 + 4 / 2 = 8 and bottom 4 + 6 = 10.
        Rect cut = a.intersection(new Rect(6, 4, 10, 10));
        assertEquals(6, cut.x);
        assertEquals(4, cut.y);
        assertEquals(4, cut.width);
        assertEquals(6, cut.height);
        assertEquals(8, cut.centerX());
        assertEquals(10, cut.bottom());
    }

    @Test
    public void particlesMoveAndDieWithTheirLife() {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        util.ParticleSystem sparks = new util.ParticleSystem();
        // One update must move the spark onto (3, 5); after halt and two more updates nothing is
        // painted on the white background.
        sparks.emit(2, 2, 0, 3, 1, 0, 1, 0xff0000, 2);
        sparks.update();
        sparks.paint(g);
        assertEquals(0xff0000, pixel(image, 3, 5));
        sparks.halt();
        sparks.update();
        sparks.update();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 20, 20);
        sparks.paint(g);
        assertEquals(0xffffff, pixel(image, 4, 5));

        engine.ParticleSystem debris = new engine.ParticleSystem();
        // After two updates a blue particle is painted at (4, 7); clear removes it, so painting
        // again leaves white.
        debris.add(2, 2, 1, 0, 1, 1, 0x0000ff, 3);
        debris.update(2);
        debris.update(2);
        debris.paint(g);
        assertEquals(0x0000ff, pixel(image, 4, 7));
        debris.clear();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 20, 20);
        debris.paint(g);
        assertEquals(0xffffff, pixel(image, 4, 7));
    }

    @Test
    public void aSongTheDeviceCannotPlayLeavesTheGameSilent() {
        AudioPlayer audio = new AudioPlayer(1);
        // Passes as long as loading a missing file and then playing, stopping and releasing throw
        // nothing.
        audio.load(new String[]{"/missing.mid"}, new byte[]{0}, new byte[]{1});
        audio.play(0, -1);
        audio.stop();
        audio.release();
    }
}
