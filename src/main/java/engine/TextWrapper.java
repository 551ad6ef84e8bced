/*
 * Breaks text into lines that fit a pixel width in a BitmapFont and stores them for later reads
 * and edits. wrap splits the text on newlines, and wrapParagraph greedily packs space-separated
 * words. getHeight multiplies the line count by the font height.
 */
package engine;

import gfx.BitmapFont;

import java.util.Vector;

public final class TextWrapper {
    private BitmapFont font;
    private Vector lines = new Vector();

    public TextWrapper(BitmapFont font) {
        this.font = font;
    }

    public void wrap(String text, int width) {
        lines.removeAllElements();
        int start = 0;
        // The <= bound runs once past the last newline, so text ending in a newline gets a final
        // empty line and empty text gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrapParagraph(text.substring(start, end), width);
            start = end + 1;
        }
    }

    private void wrapParagraph(String paragraph, int width) {
        String line = "";
        int start = 0;
        while (start <= paragraph.length()) {
            int end = paragraph.indexOf(' ', start);
            if (end < 0) {
                end = paragraph.length();
            }
            String word = paragraph.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A break happens only when the line already holds text, so a word wider than the
            // width still goes alone on its own line.
            if (line.length() > 0 && font.stringWidth(joined.toCharArray()) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
    }

    public int getHeight() {
        return lines.size() * font.getHeight();
    }

    public String getLine(int index) {
        return (String) lines.elementAt(index);
    }

    public void setLine(int index, String line) {
        lines.setElementAt(line, index);
    }

    public void insertLine(int index, String line) {
        lines.insertElementAt(line, index);
    }
}
