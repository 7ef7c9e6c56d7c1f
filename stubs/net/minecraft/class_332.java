// Stand-in for Minecraft's draw context: draws into a BufferedImage through Graphics2D.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_332 {
    private final Graphics2D g;
    private final Deque<Rectangle> clips = new ArrayDeque<>();

    public class_332(BufferedImage image) {
        this.g = image.createGraphics();
        g.setFont(class_327.AWT_FONT);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_51433(class_327 font, String text, int x, int y, int argb, boolean shadow) {
        if (shadow) {
            g.setColor(new Color((argb & 0xFCFCFC) >> 2 | (argb & 0xFF000000), true));
            g.drawString(text, x + 1, y + 9);
        }
        g.setColor(new Color(argb, true));
        // AWT draws text from its baseline, so y + 8 puts the top of the line near y, where the
        // game draws it.
        g.drawString(text, x, y + 8);
    }

    public void method_51738(int x1, int x2, int y, int argb) {
        method_25294(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, argb);
    }

    public void method_51742(int x, int y1, int y2, int argb) {
        method_25294(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), argb);
    }

    public void method_73198(int x, int y, int w, int h, int argb) {
        method_25294(x, y, x + w, y + 1, argb);
        method_25294(x, y + h - 1, x + w, y + h, argb);
        method_25294(x, y + 1, x + 1, y + h - 1, argb);
        method_25294(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** Pushes a clip; a nested clip is cut to the one around it. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!clips.isEmpty()) r = r.intersection(clips.peek());
        clips.push(r);
        g.setClip(r);
    }

    public void method_44380() {
        // Popping with no clip pushed throws NoSuchElementException here, whereas Minecraft throws
        // IllegalStateException.
        clips.pop();
        g.setClip(clips.isEmpty() ? null : clips.peek());
    }
}
