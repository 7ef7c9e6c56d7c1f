/*
 * Shows the validator's results for the editor's code in a collapsible strip. refresh runs
 * Validator.validate only when the code text differs from the last one seen, then sorts the
 * entries by line and fills two parallel lists: one holds the 0-based line and the other the
 * display message. render always draws the header, and draws the clipped, scrollable row list only
 * when the panel is expanded. mouseClicked toggles expansion or passes a row's line to the jump
 * callback, and mouseScrolled clamps scrollY. setBounds must be called before rendering or
 * hit-testing, because all of these read x, y, w and h.
 */
package net.pelleto.tutlaccseditor.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.pelleto.tutlaccseditor.client.ccs.Validator;

/**
 * Collapsible error panel at the bottom of the editor.
 *
 * Collapsed  : 18 px header strip — "▸ PROBLEMS  N errors"
 * Expanded   : header + scrollable error list
 *
 * Layout (all coords absolute, relative to screen — call {@link #setBounds}
 * after each resize):
 *
 *   ┌──────────────────────────────────────────────┐  ← y
 *   │  ▾ PROBLEMS  3 errors                    ×  │  ← HEADER (18 px)
 *   ├──────────────────────────────────────────────┤
 *   │  ⚠  Line N:  message                        │
 *   │  ⚠  Line N:  message                        │  ← ERROR ROWS (13 px each)
 *   └──────────────────────────────────────────────┘  ← y + h
 */
@Environment(EnvType.CLIENT)
public class ErrorPanel {

    // ── Constants ──────────────────────────────────────────────────────────
    private static final int HEADER_H = 18;
    private static final int ROW_H    = 13;
    /**
     * This value only reaches callers through expandedHeight; render and the hit tests use h from
     * setBounds instead.
     */
    private static final int EXPANDED_H = 100; // height when expanded (incl. header)
    public  static int collapsedHeight() { return HEADER_H; }
    public  static int expandedHeight()  { return EXPANDED_H; }

    // ── State ──────────────────────────────────────────────────────────────
    private final class_327 font;
    private int x, y, w, h;
    private boolean expanded = false;

    /** Errors as 0-based line numbers, with matching display messages. */
    private List<int[]>  errorList  = new ArrayList<>();
    private List<String> errorMsgs  = new ArrayList<>();

    /**
     * Pixel offset of the row list, clamped in mouseScrolled to between 0 and maxScroll, and reset
     * to 0 on each real refresh.
     */
    private double scrollY = 0;

    /**
     * Starts as null, so the first refresh with non-null code always validates; a null code never
     * matches the early return, so it always clears both lists.
     */
    private String lastCode = null;

    /** Called with the error's line when the user clicks an error row. */
    private IntConsumer onJumpToLine;

    public ErrorPanel(class_327 font) { this.font = font; }

    public ErrorPanel onJumpToLine(IntConsumer callback) { this.onJumpToLine = callback; return this; }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public boolean isExpanded() { return expanded; }

    /** Re-validate only when code has changed. */
    public void refresh(String code) {
        if (code != null && code.equals(lastCode)) return;
        lastCode = code;
        errorList.clear();
        errorMsgs.clear();
        if (code != null) {
            Map<Integer, String> errors = Validator.validate(code);
            errors.entrySet().stream()
                  .sorted(Map.Entry.comparingByKey())
                  .forEach(e -> {
                      errorList.add(new int[]{e.getKey()});
                      errorMsgs.add("Line " + (e.getKey() + 1) + ":  " + e.getValue());
                  });
        }
        scrollY = 0;
    }

    public int errorCount() { return errorList.size(); }

    public void render(class_332 g, int mx, int my) {
        // Header strip
        g.method_25294(x, y, x + w, y + HEADER_H, Theme.BG_HEADER);
        g.method_51738(x, x + w, y, Theme.BORDER);

        String arrow = expanded ? "▾" : "▸";
        g.method_51433(font, arrow, x + 5, y + 5, Theme.TEXT_DIM, false);

        boolean hasErrors = !errorList.isEmpty();
        String label = hasErrors
            ? "PROBLEMS  " + errorList.size() + " error" + (errorList.size() == 1 ? "" : "s")
            : "PROBLEMS  No errors";
        int labelColor = hasErrors ? Theme.ERROR_RED : Theme.SUCCESS_GREEN;
        g.method_51433(font, label, x + 16, y + 5, labelColor, false);

        // Close button (expanded only)
        if (expanded) {
            int cx = x + w - 14;
            int cy = y + 5;
            boolean closehov = mx >= cx && mx < cx + 10 && my >= y && my < y + HEADER_H;
            g.method_51433(font, "×", cx, cy, closehov ? Theme.TEXT_PRIMARY : Theme.TEXT_DIM, false);
        }

        if (!expanded) return;

        // ── Body ──────────────────────────────────────────────────────────
        g.method_25294(x, y + HEADER_H, x + w, y + h, Theme.BG_PANEL);
        g.method_44379(x, y + HEADER_H, x + w, y + h);
        try {
            // The first row sits 2 px below the header and moves up by scrollY; mouseClicked uses
            // the same formula, so clicked rows match drawn rows.
            int ry = y + HEADER_H + 2 - (int) scrollY;
            for (int i = 0; i < errorMsgs.size(); i++) {
                // Rows wholly outside the body are not drawn, but ry still advances so the rows
                // after them keep their positions.
                if (ry + ROW_H < y + HEADER_H || ry > y + h) { ry += ROW_H; continue; }
                boolean hov = mx >= x && mx < x + w && my >= ry && my < ry + ROW_H;
                if (hov) g.method_25294(x, ry, x + w, ry + ROW_H, Theme.ERROR_BG);

                g.method_51433(font, "⚠", x + 4, ry + 3, Theme.ERROR_RED, false);
                String msg = errorMsgs.get(i);
                int maxW = w - 20;
                while (msg.length() > 1 && font.method_1727(msg) > maxW) msg = msg.substring(0, msg.length() - 1);
                g.method_51433(font, msg, x + 14, ry + 3, Theme.TEXT_SECONDARY, false);
                ry += ROW_H;
            }
            if (errorList.isEmpty()) {
                g.method_51433(font, "No errors detected.", x + 6, y + HEADER_H + 6, Theme.TEXT_DIM, false);
            }
        } finally {
            // Pops the clip region set above even if drawing throws, so later rendering is not
            // clipped to this panel.
            g.method_44380();
        }
    }

    public boolean mouseClicked(class_11909 event) {
        int mx = (int) event.comp_4798();
        int my = (int) event.comp_4799();
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;

        if (my < y + HEADER_H) {
            if (expanded) {
                int cx = x + w - 14;
                // The close hit area is the same 10 px span from x + w - 14 that render draws; a
                // click elsewhere on the header falls through and toggles.
                if (mx >= cx && mx < cx + 10) { expanded = false; return true; }
            }
            expanded = !expanded;
            return true;
        }
        // When collapsed, a click below the header but inside the bounds is not consumed.
        if (!expanded) return false;
        int ry = y + HEADER_H + 2 - (int) scrollY;
        for (int i = 0; i < errorList.size(); i++) {
            if (my >= ry && my < ry + ROW_H) {
                if (onJumpToLine != null) onJumpToLine.accept(errorList.get(i)[0]);
                return true;
            }
            ry += ROW_H;
        }
        // A click inside the expanded body that misses every row is still consumed.
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;
        if (!expanded) return false;
        // Example: 10 errors give 130 px of rows; with h = 100 the visible area is 100 - 18 - 4 =
        // 78, so maxScroll is 52.
        int maxScroll = Math.max(0, errorList.size() * ROW_H - (h - HEADER_H - 4));
        // Each unit of delta moves 26 px, and a positive delta scrolls toward the first row.
        scrollY = Math.max(0, Math.min(maxScroll, scrollY - delta * ROW_H * 2));
        return true;
    }

    public boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
