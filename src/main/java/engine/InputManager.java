/*
 * Tracks up to eight held key codes in a small set fed by press and release, and maps key codes to
 * game actions through the registered canvas. The set methods are synchronized, so key callbacks
 * and the loop thread share one consistent set.
 */
package engine;

import javax.microedition.lcdui.Canvas;

public final class InputManager {
    public static Canvas canvas;
    private static final int[] gameActions = {0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
    private static int[] heldKeys = new int[8];
    private static int heldCount = 0;

    public static synchronized void press(int key) {
        // A repeated press adds nothing, and a ninth distinct key is dropped while eight are held.
        if (!isHeld(key) && heldCount < heldKeys.length) {
            heldKeys[heldCount++] = key;
        }
    }

    public static synchronized void release(int key) {
        for (int i = 0; i < heldCount; i++) {
            if (heldKeys[i] == key) {
                // The last held key moves into the freed slot, so the set's order isn't kept.
                heldKeys[i] = heldKeys[--heldCount];
                return;
            }
        }
    }

    public static synchronized boolean isHeld(int key) {
        for (int i = 0; i < heldCount; i++) {
            if (heldKeys[i] == key) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void reset() {
        heldCount = 0;
    }

    public static boolean isAction(int action, int keyCode) {
        try {
            // Action index 0 compares with 0, the value for no game action. A key code that makes
            // getGameAction throw counts as false.
            return canvas != null && canvas.getGameAction(keyCode) == gameActions[action];
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static synchronized boolean isActionDown(int action) {
        for (int i = 0; i < heldCount; i++) {
            if (isAction(action, heldKeys[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKeyDown(int keyCode) {
        return isHeld(keyCode);
    }

    public static boolean isLeftSoftKey(int keyCode) {
        return keyCode == -6;
    }

    public static boolean isRightSoftKey(int keyCode) {
        return keyCode == -7;
    }
}
