package net.pelleto.tutlaccseditor.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Tiny geometric primitives on top of {@link class_332}: rounded
 * rectangles, filled circles, thick lines (for curved edges).
 */
@Environment(EnvType.CLIENT)
public final class Drawing {

    private Drawing() {}

    public static void fill(class_332 g, int x, int y, int w, int h, int argb) {
        g.method_25294(x, y, x + w, y + h, argb);
    }
    public static void outline(class_332 g, int x, int y, int w, int h, int argb) {
        g.method_73198(x, y, w, h, argb);
    }

    /** Rounded rectangle: full radius is {@code r} px. Approximated with horizontal scanlines per row. */
    public static void roundedFill(class_332 g, int x, int y, int w, int h, int r, int argb) {
        // Clamps r to 0..min(w,h)/2 so opposite corners never overlap; a negative r becomes 0.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) { fill(g, x, y, w, h, argb); return; }
        // middle band
        g.method_25294(x + r, y, x + w - r, y + h, argb);
        g.method_25294(x, y + r, x + r, y + h - r, argb);
        g.method_25294(x + w - r, y + r, x + w, y + h - r, argb);
        // corner scanlines
        for (int i = 0; i < r; i++) {
            // distance from corner centre
            int dy = r - i;
            // Inset of row i from the edge. For r=4: i=1 gives dy=3, sqrt(7)≈2.65, rounds to 3, so
            // dx=1. i=3 gives sqrt(15)≈3.87, rounds to 4, so dx=0.
            int dx = r - (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.method_25294(x + dx, y + i, x + w - dx, y + i + 1, argb);
            // The mirrored row counted up from the bottom edge.
            g.method_25294(x + dx, y + h - 1 - i, x + w - dx, y + h - i, argb);
        }
    }
    /**
     * r is not clamped here; callers must keep it within min(w,h)/2.
     */
    public static void roundedOutline(class_332 g, int x, int y, int w, int h, int r, int argb) {
        // straight segments
        g.method_51738(x + r, x + w - r - 1, y,         argb);
        g.method_51738(x + r, x + w - r - 1, y + h - 1, argb);
        g.method_51742(x,         y + r, y + h - r - 1, argb);
        g.method_51742(x + w - 1, y + r, y + h - r - 1, argb);
        // corners
        if (r > 0) {
            for (int i = 0; i < r; i++) {
                int dy = r - i;
                int dx = r - (int) Math.round(Math.sqrt(r * r - dy * dy));
                g.method_25294(x + dx,         y + i,         x + dx + 1,         y + i + 1,         argb);
                g.method_25294(x + w - dx - 1, y + i,         x + w - dx,         y + i + 1,         argb);
                g.method_25294(x + dx,         y + h - 1 - i, x + dx + 1,         y + h - i,         argb);
                g.method_25294(x + w - dx - 1, y + h - 1 - i, x + w - dx,         y + h - i,         argb);
            }
        }
    }

    /** Filled circle of radius r at (cx, cy). */
    public static void disc(class_332 g, int cx, int cy, int r, int argb) {
        // A negative r draws nothing; r=0 draws a single pixel.
        int r2 = r * r;
        for (int dy = -r; dy <= r; dy++) {
            // Each row is 2*span+1 px wide. For r=2 the rows are 1, 5, 5, 5 and 1 px wide.
            int span = (int) Math.round(Math.sqrt(r2 - dy * dy));
            g.method_25294(cx - span, cy + dy, cx + span + 1, cy + dy + 1, argb);
        }
    }
    /** Circle of radius r at (cx, cy); currently drawn filled, same as {@link #disc}. */
    public static void circle(class_332 g, int cx, int cy, int r, int argb) {
        disc(g, cx, cy, r, argb);
    }

    public static void text(class_332 g, class_327 font, String s, int x, int y, int argb) {
        g.method_51433(font, s, x, y, argb, false);
    }
    public static void textShadow(class_332 g, class_327 font, String s, int x, int y, int argb) {
        g.method_51433(font, s, x, y, argb, true);
    }

    public static void hLine(class_332 g, int x1, int x2, int y, int argb) {
        g.method_51738(x1, x2, y, argb);
    }
    public static void vLine(class_332 g, int x, int y1, int y2, int argb) {
        g.method_51742(x, y1, y2, argb);
    }

    /** Smoothstep-interpolated curve from (x1,y1) to (x2,y2). */
    public static void smoothstepEdge(class_332 g, int x1, int y1, int x2, int y2, int argb, int width) {
        // Simple cubic-ish easing — produces a soft S curve.
        int segments = Math.max(8, Math.abs(x2 - x1) / 4);
        double dx = (x2 - x1);
        int controlOffset = (int) (Math.abs(dx) * 0.5);
        // x advances linearly, y follows the eased parameter.
        for (int i = 0; i < segments; i++) {
            double t1 = (double) i / segments;
            double t2 = (double) (i + 1) / segments;
            double s1 = smoothstep(t1);
            double s2 = smoothstep(t2);
            // Segment i ends exactly where segment i+1 starts, so the pieces join without gaps.
            int xa = (int) (x1 + dx * t1);
            int ya = (int) (y1 + (y2 - y1) * s1);
            int xb = (int) (x1 + dx * t2);
            int yb = (int) (y1 + (y2 - y1) * s2);
            line(g, xa, ya, xb, yb, argb, width);
        }
    }

    /** Cubic hermite ease — 0 → 1 with zero-derivative endpoints. */
    private static double smoothstep(double t) {
        // smoothstep(0.5) = 0.25 * 2 = 0.5, so the curve crosses the midpoint at mid-span.
        return t * t * (3 - 2 * t);
    }

    /** Thick line via simple Bresenham-style stamp. */
    public static void line(class_332 g, int x1, int y1, int x2, int y2, int argb, int width) {
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        int x = x1, y = y1;
        // The stamp covers -half..-half+width-1. For an even width it sits one pixel toward
        // negative x and y.
        int half = width / 2;
        while (true) {
            g.method_25294(x - half, y - half, x - half + width, y - half + width, argb);
            if (x == x2 && y == y2) break;
            int e2 = 2 * err;
            // Both branches can fire in one step, which gives a diagonal move.
            if (e2 > -dy) { err -= dy; x += sx; }
            if (e2 <  dx) { err += dx; y += sy; }
        }
    }

    /** Shortens {@code s} to fit {@code width}, appending an ellipsis when cut. */
    public static String trim(class_327 font, String s, int width) {
        // Text that already fits is returned unchanged, with no ellipsis.
        if (font.method_1727(s) <= width) return s;
        String ell = "…";
        int ellW = font.method_1727(ell);
        while (!s.isEmpty() && font.method_1727(s) + ellW > width) s = s.substring(0, s.length() - 1);
        return s + ell;
    }
}
