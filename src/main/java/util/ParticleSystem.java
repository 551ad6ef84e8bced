/*
 * Fixed pool of up to 400 square particles in parallel arrays, with live ones at indices below
 * count. On each update, every particle moves by its drift plus its velocity. halt zeroes only the
 * drift, so particles keep moving by velocity, and reset drops all of them at once.
 */
package util;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
    private static final int CAPACITY = 400;
    private int[] x = new int[CAPACITY];
    private int[] y = new int[CAPACITY];
    private int[] driftX = new int[CAPACITY];
    private int[] driftY = new int[CAPACITY];
    private int[] velocityX = new int[CAPACITY];
    private int[] velocityY = new int[CAPACITY];
    private int[] size = new int[CAPACITY];
    private int[] color = new int[CAPACITY];
    private int[] life = new int[CAPACITY];
    private int count = 0;

    public void emit(int px, int py, int dx, int dy, int vx, int vy, int s, int c, int l) {
        // Once 400 particles are live, further emits are dropped without notice.
        if (count < CAPACITY) {
            x[count] = px;
            y[count] = py;
            driftX[count] = dx;
            driftY[count] = dy;
            velocityX[count] = vx;
            velocityY[count] = vy;
            size[count] = s;
            color[count] = c;
            life[count] = l;
            count++;
        }
    }

    public void update() {
        // The backward walk lets the last live particle fill a dead one's slot without being
        // skipped, since it was already updated this pass.
        for (int i = count - 1; i >= 0; i--) {
            // A particle with life n moves n-1 times and is removed on its nth update, and one
            // with life 0 or less is removed on its first update.
            if (--life[i] <= 0) {
                count--;
                x[i] = x[count];
                y[i] = y[count];
                driftX[i] = driftX[count];
                driftY[i] = driftY[count];
                velocityX[i] = velocityX[count];
                velocityY[i] = velocityY[count];
                size[i] = size[count];
                color[i] = color[count];
                life[i] = life[count];
            } else {
                // There is no acceleration, e.g. drift 1 plus velocity 2 moves x by 3 on every
                // update.
                x[i] += driftX[i] + velocityX[i];
                y[i] += driftY[i] + velocityY[i];
            }
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < count; i++) {
            g.setColor(color[i]);
            g.fillRect(x[i], y[i], size[i], size[i]);
        }
    }

    public void halt() {
        for (int i = 0; i < count; i++) {
            driftX[i] = 0;
            driftY[i] = 0;
        }
    }

    public void reset() {
        count = 0;
    }
}
