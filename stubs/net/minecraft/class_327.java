// Stand-in for Minecraft's font: measures text with the same AWT font that class_332 draws with.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class class_327 {
    /** About 6 px a glyph and 8 px high, like the game's font. */
    public static final Font AWT_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);
    private final FontMetrics metrics =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(AWT_FONT);

    public int method_1727(String text) { return metrics.stringWidth(text); }
}
