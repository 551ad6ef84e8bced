/*
 * Draws text from a single-row glyph strip with glyphs side by side in map order, and tiles
 * nine-frame sprites over rectangles. The constructor sums widths into each glyph's x offset.
 * indexOf finds a glyph by linear search. Measuring and drawing both advance by glyph width plus
 * spacing, using spaceWidth for characters not in the map.
 */
package gfx;

import engine.Rect;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
    private Image image;
    private char[] map;
    private short[] widths;
    private int[] offsets;
    private int spacing;
    private int spaceWidth;

    public BitmapFont(Image image, char[] map, short[] widths, int spacing, int spaceWidth) {
        this.image = image;
        this.map = map;
        this.widths = widths;
        this.spacing = spacing;
        this.spaceWidth = spaceWidth;
        offsets = new int[widths.length];
        // Each offset is the sum of the widths before it, e.g. widths 3, 5 and 4 give offsets 0, 3
        // and 8.
        for (int i = 1; i < widths.length; i++) {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
    }

    private int indexOf(char c) {
        for (int i = 0; i < map.length; i++) {
            if (map[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private int advance(char c) {
        int index = indexOf(c);
        return (index < 0 ? spaceWidth : widths[index]) + spacing;
    }

    public int stringWidth(char[] chars) {
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            width += advance(chars[i]);
        }
        // The trailing spacing is dropped, e.g. widths 3 and 5 with spacing 1 measure 3+1+5+1-1 =
        // 9.
        return chars.length > 0 ? width - spacing : 0;
    }

    public int charWidth() {
        int widest = 0;
        for (int i = 0; i < widths.length; i++) {
            widest = Math.max(widest, widths[i]);
        }
        return widest;
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void drawString(Graphics g, char[] chars, int x, int y, int anchor) {
        // HCENTER is tested before RIGHT, and VCENTER before BOTTOM. Any other anchor draws from
        // the top-left, and centering halves the size by a shift.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(chars) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(chars);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        for (int i = 0; i < chars.length; i++) {
            int index = indexOf(chars[i]);
            // Characters without a glyph draw nothing but still advance by spaceWidth plus
            // spacing.
            if (index >= 0) {
                g.drawRegion(image, offsets[index], 0, widths[index], getHeight(), Sprite.TRANS_NONE, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += advance(chars[i]);
        }
    }

    public static void drawFrame(Graphics g, Sprite sprite, Rect rect) {
        int frameWidth = sprite.getWidth();
        int frameHeight = sprite.getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Sprite frames 0 to 8 form a 3x3 grid. Corners are drawn once, while edges and the center
        // are tiled over the middle span, e.g. a 40-wide rect with 8-wide frames has a 24-wide
        // middle tiled three times.
        for (int row = 0; row < 3; row++) {
            int top = row == 0 ? rect.y : row == 1 ? rect.y + frameHeight : rect.bottom() - frameHeight;
            // If the rect is shorter than two frames, the middle height is zero or negative and
            // the tiling loop doesn't run.
            int height = row == 1 ? rect.height - (frameHeight << 1) : frameHeight;
            for (int column = 0; column < 3; column++) {
                int left = column == 0 ? rect.x : column == 1 ? rect.x + frameWidth : rect.right() - frameWidth;
                int width = column == 1 ? rect.width - (frameWidth << 1) : frameWidth;
                // The saved clip is restored before each cell's clipRect, so tiles running past a
                // cell are cut off. It is restored again after the last cell.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(left, top, width, height);
                sprite.setFrame(row * 3 + column);
                for (int y = top; y < top + height; y += frameHeight) {
                    for (int x = left; x < left + width; x += frameWidth) {
                        sprite.setPosition(x, y);
                        sprite.paint(g);
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
