/*
 * Fixed pool of up to 300 square particles in parallel arrays, with live ones at indices below
 * count. add appends only while there is room. update ages each particle and moves it, and paint
 * fills one square per live particle.
 */
package engine;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
    private static final int CAPACITY = 300;
    private int[] x = new int[CAPACITY];
    private int[] y = new int[CAPACITY];
    private int[] velocityX = new int[CAPACITY];
    private int[] velocityY = new int[CAPACITY];
    private int[] gravity = new int[CAPACITY];
    private int[] size = new int[CAPACITY];
    private int[] color = new int[CAPACITY];
    private int[] life = new int[CAPACITY];
    private int count = 0;

    public void add(int px, int py, int vx, int vy, int g, int s, int c, int l) {
        if (count < CAPACITY) {
            x[count] = px;
            y[count] = py;
            velocityX[count] = vx;
            velocityY[count] = vy;
            gravity[count] = g;
            size[count] = s;
            color[count] = c;
            life[count] = l;
            count++;
        }
    }

    public void update(int step) {
        // Walking backward lets the last live particle fill a dead one's slot without being
        // skipped, since it was already handled this pass.
        for (int i = count - 1; i >= 0; i--) {
            // Life drops before the test, so a particle added with life 1 is removed on its first
            // update without moving.
            if (--life[i] <= 0) {
                count--;
                x[i] = x[count];
                y[i] = y[count];
                velocityX[i] = velocityX[count];
                velocityY[i] = velocityY[count];
                gravity[i] = gravity[count];
                size[i] = size[count];
                color[i] = color[count];
                life[i] = life[count];
            } else {
                x[i] += velocityX[i];
                // step shifts y on top of the velocity, and gravity changes velocity only after
                // the move, e.g. vy 2, g 1 and step 0 move 2 and then 3.
                y[i] += velocityY[i] + step;
                velocityY[i] += gravity[i];
            }
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < count; i++) {
            g.setColor(color[i]);
            g.fillRect(x[i], y[i], size[i], size[i]);
        }
    }

    public void clear() {
        count = 0;
    }
}
