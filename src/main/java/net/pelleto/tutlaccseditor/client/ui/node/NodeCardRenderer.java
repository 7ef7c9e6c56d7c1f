/*
 * Lays out and paints a fixed-width node card and answers hit tests on the same layout. cardHeight
 * and fieldRect both derive from the shared constants, and fieldRect serves both render and
 * hitFieldIndex, so drawn boxes and clickable areas line up. render draws the body, the header,
 * one labelled box per entry of def.getFields(data), the port dots and, with several outputs,
 * their labels. A box counts as focused when the given TextInput is a NodeFieldInput matching this
 * node id and field key.
 */
package net.pelleto.tutlaccseditor.client.ui.node;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.pelleto.tutlaccseditor.client.ccs.Node;
import net.pelleto.tutlaccseditor.client.ccs.PortSpec;
import net.pelleto.tutlaccseditor.client.ccs.builder.Token;
import net.pelleto.tutlaccseditor.client.ui.Drawing;
import net.pelleto.tutlaccseditor.client.ui.Theme;
import net.pelleto.tutlaccseditor.client.ui.focus.TextInput;

/** Draws a single node card: header, port dots, and inline input widgets per UIField. */
@Environment(EnvType.CLIENT)
public class NodeCardRenderer {

    private final class_327 font;

    public static final int CARD_W  = 200;
    public static final int HEADER_H = 38;
    public static final int FIELD_LABEL_H  = 11;
    public static final int FIELD_INPUT_H  = 13;
    /**
     * Each row is 11 + 13 + 8 = 32 units: label, box, then spacing.
     */
    public static final int FIELD_ROW_H    = FIELD_LABEL_H + FIELD_INPUT_H + 8;
    public static final int CARD_PAD_BOTTOM = 8;

    public NodeCardRenderer(class_327 font) { this.font = font; }

    public int cardWidth(Node n) { return CARD_W; }

    public int cardHeight(Node n) {
        // The row count comes from getFields(data), so the height changes whenever the data
        // changes the field list. Two fields give 38 + 4 + 64 + 8 = 114; no fields give 46,
        // without the 4-unit gap.
        int rows = n.def.getFields(n.data).size();
        return HEADER_H + (rows > 0 ? 4 : 0) + rows * FIELD_ROW_H + CARD_PAD_BOTTOM;
    }

    /** Bounding rect of the i-th input field (absolute screen coords). */
    public int[] fieldRect(int cardX, int cardY, int cardW, int fieldIndex) {
        // Card at (100, 50) with field 1 gives rowTop 50 + 38 + 4 + 32 = 124 and a box at (108,
        // 137), sized 184 by 13.
        int rowTop = cardY + HEADER_H + 4 + fieldIndex * FIELD_ROW_H;
        int boxX = cardX + 8;
        int boxW = cardW - 16;
        int boxY = rowTop + FIELD_LABEL_H + 2;
        return new int[]{ boxX, boxY, boxW, FIELD_INPUT_H };
    }

    public void render(class_332 gg, Node n, int x, int y, double zoom,
                       TextInput activeInput, boolean selected,
                       int mx, int my) {
        int w = cardWidth(n);
        int h = cardHeight(n);
        int cat = Theme.categoryColor(n.def.category);

        // Body + border + accent stripe
        Drawing.roundedFill(gg, x, y, w, h, 3, Theme.BG_PANEL);
        Drawing.roundedOutline(gg, x, y, w, h, 3,
                selected ? Theme.GOLD : Theme.withAlpha(cat, 0.55f));
        gg.method_25294(x,         y, x + 3,     y + h, cat);

        // Header
        gg.method_51433(font, n.def.category.pretty().toUpperCase(),
                x + 10, y + 6, Theme.withAlpha(cat, 0.85f), false);
        String name = n.def.displayLabel(n.data);
        gg.method_51433(font, Drawing.trim(font, name, w - 18),
                x + 10, y + 22, Theme.TEXT_PRIMARY, false);
        gg.method_51738(x + 6, x + w - 6, y + HEADER_H - 4, Theme.BORDER_DIM);

        // Field widgets
        var fields = n.def.getFields(n.data);
        for (int i = 0; i < fields.size(); i++) {
            var f = fields.get(i);
            int rowTop = y + HEADER_H + 4 + i * FIELD_ROW_H;

            // Label
            gg.method_51433(font, f.label().toUpperCase(),
                    x + 10, rowTop, Theme.TEXT_DIM, false);

            int[] r = fieldRect(x, y, w, i);

            // Box bg
            gg.method_25294(r[0], r[1], r[0] + r[2], r[1] + r[3], Theme.BG_INPUT);

            // Box border (focus accent / hover)
            boolean hover = mx >= r[0] && mx < r[0] + r[2]
                         && my >= r[1] && my < r[1] + r[3];
            int borderColor = Theme.BORDER;
            // Focus takes precedence over hover: a focused box gets full gold, a hovered one gets
            // gold at 0.7 alpha, and any other box gets the plain border.
            if (activeInput instanceof NodeFieldInput nfi && nfi.matches(n.id, f.key())) {
                borderColor = Theme.GOLD;
            } else if (hover) {
                borderColor = Theme.withAlpha(Theme.GOLD, 0.7f);
            }
            gg.method_73198(r[0], r[1], r[2], r[3], borderColor);

            // Text content
            String value = n.data.getOrDefault(f.key(), "");
            boolean isFocused = activeInput instanceof NodeFieldInput nfi
                             && nfi.matches(n.id, f.key());
            // Text is dimmed only when it is empty and unfocused, which is exactly when the
            // placeholder is shown in place of the value.
            int fg = (value.isEmpty() && !isFocused) ? Theme.TEXT_DIM : Theme.TEXT_PRIMARY;
            boolean isSelect = f.kind() == Token.UIField.Kind.SELECT;
            // Select fields keep 14 units clear on the right for the arrow instead of 6.
            int textRight = isSelect ? r[2] - 14 : r[2] - 6;

            if (isFocused) {
                String trimmed = Drawing.trim(font, value, textRight);
                gg.method_51433(font, trimmed, r[0] + 3, r[1] + 3, fg, false);
                // Dividing the time by 500 ms makes t change twice a second, so the caret shows on
                // even half-seconds and hides on odd ones.
                long t = System.currentTimeMillis() / 500L;
                if (t % 2 == 0) {
                    int caret = activeInput.caret();
                    // The caret is clamped to the trimmed string's length so the substring below
                    // stays in range even when the text was cut to fit.
                    int caretClamped = Math.min(caret, trimmed.length());
                    int caretX = r[0] + 3 + font.method_1727(trimmed.substring(0, caretClamped));
                    gg.method_25294(caretX, r[1] + 2, caretX + 1, r[1] + r[3] - 1, Theme.TEXT_PRIMARY);
                }
            } else {
                String shown = value.isEmpty() ? f.placeholder() : value;
                gg.method_51433(font, Drawing.trim(font, shown, textRight),
                        r[0] + 3, r[1] + 3, fg, false);
            }

            // Dropdown arrow for select
            if (isSelect) {
                gg.method_51433(font, "▾", r[0] + r[2] - 9, r[1] + 3, Theme.TEXT_DIM, false);
            }
        }

        // Ports (input dots on left, output on right)
        renderPorts(gg, n, x, y, w, h, true);
        renderPorts(gg, n, x, y, w, h, false);

        // Output labels (only if more than 1 output)
        if (n.def.outputs.size() > 1) {
            int count = n.def.outputs.size();
            for (int i = 0; i < count; i++) {
                PortSpec p = n.def.outputs.get(i);
                // Uses the same spacing as renderPorts, so each label sits 4 units above its dot,
                // right-aligned 8 units inside the card edge.
                double frac = count <= 1 ? 0.5
                        : 0.18 + 0.64 * i / (count - 1);
                int py = y + (int) (h * frac);
                int color = Theme.portColor(p.type());
                String lbl = p.label();
                int tw = font.method_1727(lbl);
                gg.method_51433(font, lbl,
                        x + w - tw - 8, py - 4,
                        Theme.withAlpha(color, 0.7f), false);
            }
        }
    }

    /**
     * With output true, this takes def.outputs and places the dots on the right edge x + w; with
     * false, it takes def.inputs on the left edge x.
     */
    private void renderPorts(class_332 gg, Node n, int x, int y, int w, int h, boolean output) {
        List<PortSpec> ports = output ? n.def.outputs : n.def.inputs;
        int count = ports.size();
        for (int i = 0; i < count; i++) {
            PortSpec p = ports.get(i);
            double frac = count <= 1 ? 0.5
                    : 0.18 + 0.64 * i / (count - 1);
            int py = y + (int) (h * frac);
            int px = output ? x + w : x;
            int color = Theme.portColor(p.type());
            // A radius-4 disc in BG_MAIN under the radius-3 coloured disc leaves a 1-unit ring
            // around each dot.
            Drawing.disc(gg, px, py, 4, Theme.BG_MAIN);
            Drawing.disc(gg, px, py, 3, color);
        }
    }

    /** Hit-test: index of the input field under (mx,my), or -1. */
    public int hitFieldIndex(Node n, int cardX, int cardY, int mx, int my) {
        int w = cardWidth(n);
        var fields = n.def.getFields(n.data);
        for (int i = 0; i < fields.size(); i++) {
            int[] r = fieldRect(cardX, cardY, w, i);
            // Edges are half-open, so x + width and y + height fall outside the box; the first
            // matching row wins.
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                return i;
            }
        }
        return -1;
    }

    public Token.UIField hitField(Node n, int cardX, int cardY, int mx, int my) {
        int idx = hitFieldIndex(n, cardX, cardY, mx, my);
        // Returns null when no box is under the point; otherwise the index is resolved against a
        // fresh getFields call on the same data.
        if (idx < 0) return null;
        return n.def.getFields(n.data).get(idx);
    }
}
