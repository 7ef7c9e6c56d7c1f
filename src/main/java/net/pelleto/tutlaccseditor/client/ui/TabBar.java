/*
 * Draws a scrollable strip of script tabs with a trailing + button and turns clicks and wheel
 * input into select, close or new callbacks. The caller passes the tab list and active index on
 * each call. render lays out the tabs and records their screen x positions and widths, which
 * mouseClicked and mouseScrolled reuse, so render must have run with the current list before input
 * is handled. All geometry comes from setBounds.
 */
package net.pelleto.tutlaccseditor.client.ui;

import java.util.List;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Horizontal in-editor tab strip. Tracks a list of {@link ScriptTab} externally.
 * Hosts callbacks for select/close/new.
 */
@Environment(EnvType.CLIENT)
public class TabBar {

    private final class_327 font;
    private int x, y, w, h;
    /**
     * Pixels by which the tabs are shifted left; only mouseScrolled changes it, and the shift
     * takes effect on the next render.
     */
    private double scrollX = 0;

    private IntConsumer onSelect;
    private IntConsumer onClose;
    private Runnable    onNew;

    public TabBar(class_327 font) { this.font = font; }

    /**
     * Fluent setters; a callback left null is simply skipped.
     */
    public TabBar onSelect(IntConsumer c) { this.onSelect = c; return this; }
    public TabBar onClose (IntConsumer c) { this.onClose  = c; return this; }
    public TabBar onNew   (Runnable   r) { this.onNew    = r; return this; }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public void render(class_332 gg, List<ScriptTab> tabs, int activeIdx, int mx, int my) {
        gg.method_25294(x, y, x + w, y + h, Theme.BG_HEADER);
        // Bottom border
        gg.method_51738(x, x + w, y + h - 1, Theme.BORDER);

        int count = tabs.size();
        // Reallocated only when the tab count changes; render overwrites the values each frame.
        if (tabXArr == null || tabXArr.length != count) {
            tabXArr = new int[count];
            tabWArr = new int[count];
        }

        int availW = w - NEW_BTN_W; // room for the + button
        // Compute total tab widths and positions
        int cursor = x - (int) scrollX;
        // Tabs start at x minus the scroll offset, so the stored positions are already screen
        // coordinates.
        for (int i = 0; i < count; i++) {
            ScriptTab t = tabs.get(i);
            String lbl = t.title();
            // Width is the label plus 2×6 padding, the 8 px close glyph and 4, clamped to 60–180;
            // a 30 px label gives 54, which is raised to 60.
            int tw = Math.max(TAB_MIN_W, Math.min(TAB_MAX_W, font.method_1727(lbl) + TAB_PAD * 2 + CLOSE_W + 4));
            tabXArr[i] = cursor;
            tabWArr[i] = tw;
            cursor += tw;
        }

        // Scissor to keep tabs within visible area
        gg.method_44379(x, y, x + availW, y + h);

        for (int i = 0; i < count; i++) {
            boolean active = (i == activeIdx);
            boolean hov    = mx >= tabXArr[i] && mx < tabXArr[i]+tabWArr[i] && my >= y && my < y+h;
            int bg = active ? Theme.BG_MAIN : hov ? Theme.BG_PANEL : Theme.BG_HEADER;
            gg.method_25294(tabXArr[i], y, tabXArr[i]+tabWArr[i], y+h, bg);

            // Active tab gold top border
            if (active) gg.method_25294(tabXArr[i], y, tabXArr[i]+tabWArr[i], y+1, Theme.GOLD);

            // Close button
            int cx = tabXArr[i] + tabWArr[i] - CLOSE_W - TAB_PAD;
            // Vertically centres 8 px tall text in the bar.
            int cy = y + (h - 8) / 2;
            // The close zone spans the full bar height, matching the test in mouseClicked.
            boolean closeHov = mx >= cx && mx < cx+CLOSE_W && my >= y && my < y+h;
            int closeCol = closeHov ? Theme.TEXT_PRIMARY : Theme.TEXT_DIM;
            gg.method_51433(font, "×", cx, cy, closeCol, false);

            // Title
            boolean dirty = tabs.get(i).dirty;
            // Gold marks unsaved tabs, brighter on the active one.
            int labelColor = active ? (dirty ? Theme.GOLD : Theme.TEXT_PRIMARY)
                    : (dirty ? Theme.GOLD_DIM : Theme.TEXT_SECONDARY);
            String title = tabs.get(i).title();
            // Truncate if needed
            int maxTW = tabWArr[i] - TAB_PAD * 2 - CLOSE_W - 4;
            // Drops characters from the end until the title plus the dirty dot fits in the tab
            // width minus 24, always keeping at least one character.
            while (title.length() > 1 && font.method_1727(title + (dirty ? " ●" : "")) > maxTW) {
                title = title.substring(0, title.length() - 1);
            }
            gg.method_51433(font, title + (dirty ? " ●" : ""), tabXArr[i] + TAB_PAD, y + (h - 8) / 2,
                    labelColor, false);

            // Right border separator
            if (!active) gg.method_51742(tabXArr[i]+tabWArr[i]-1, y+3, y+h-3, Theme.BORDER);
        }

        gg.method_44380();

        // + button (always visible)
        int newBtnX = x + availW;
        boolean newHov = mx >= newBtnX && mx < newBtnX+NEW_BTN_W && my >= y && my < y+h;
        gg.method_25294(newBtnX, y, newBtnX+NEW_BTN_W, y+h, newHov ? Theme.BORDER : Theme.BG_HEADER);
        gg.method_51742(newBtnX, y+2, y+h-2, Theme.BORDER_DIM);
        String plus = "+";
        gg.method_51433(font, plus, newBtnX + (NEW_BTN_W - font.method_1727(plus)) / 2, y + (h - 8) / 2,
                Theme.TEXT_DIM, false);
        // Remembered for the + button hit test in mouseClicked.
        this.newBtnX = newBtnX;
    }

    private int[] tabXArr, tabWArr;
    private int newBtnX;

    private static final int TAB_PAD   = 6;
    private static final int TAB_MIN_W = 60;
    private static final int TAB_MAX_W = 180;
    private static final int CLOSE_W   = 8;
    /** Width of the + button, kept free at the right end of the bar. */
    private static final int NEW_BTN_W = 20;

    public boolean mouseClicked(class_11909 ev, List<ScriptTab> tabs) {
        int mx = (int) ev.comp_4798(), my = (int) ev.comp_4799();
        // Clicks outside the bar return false so other widgets can handle them.
        if (my < y || my >= y + h || mx < x || mx >= x + w) return false;

        // The + button is tested before the tabs, so a tab scrolled beneath it cannot take the
        // click.
        if (mx >= newBtnX && mx < newBtnX + NEW_BTN_W) {
            if (onNew != null) onNew.run();
            return true;
        }
        if (tabXArr == null) return false;
        for (int i = 0; i < tabs.size(); i++) {
            if (mx >= tabXArr[i] && mx < tabXArr[i]+tabWArr[i]) {
                int cx = tabXArr[i] + tabWArr[i] - CLOSE_W - TAB_PAD;
                if (mx >= cx && mx < cx + CLOSE_W) {
                    if (onClose != null) onClose.accept(i);
                } else {
                    if (onSelect != null) onSelect.accept(i);
                }
                return true;
            }
        }
        // Clicks on empty bar space are still consumed.
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (my < y || my >= y + h || mx < x || mx >= x + w) return false;
        // With no tabs laid out there is nothing to scroll.
        if (tabXArr == null || tabXArr.length == 0) return false;
        // Tab positions already include the current scroll offset
        int totalW = tabXArr[tabXArr.length-1] + tabWArr[tabWArr.length-1] - this.x + (int) scrollX;
        // Five 100 px tabs give totalW 500; with w=320, the 300 px left of the + button allow
        // scrolling up to 200.
        int maxScroll = Math.max(0, totalW - (w - NEW_BTN_W));
        // Each wheel unit moves 20 px, and positive delta scrolls toward the first tab.
        scrollX = Math.max(0, Math.min(maxScroll, scrollX - delta * 20));
        return true;
    }
}
