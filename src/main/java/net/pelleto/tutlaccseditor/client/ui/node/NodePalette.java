/*
 * Draws a side panel holding a search field and, below it, one header per category except UNKNOWN,
 * each followed by its node definitions filtered by the search text and shifted up by the scroll
 * offset. render and mouseClicked walk the categories in the same order with the same heights and
 * gaps, so a click lands on what was drawn; any spacing change must be made in both. Both read the
 * shared collapsed map and searchText. setBounds must run first, since the bounds start at zero.
 */
package net.pelleto.tutlaccseditor.client.ui.node;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.pelleto.tutlaccseditor.client.ccs.Category;
import net.pelleto.tutlaccseditor.client.ccs.EditorModel;
import net.pelleto.tutlaccseditor.client.ccs.NodeDef;
import net.pelleto.tutlaccseditor.client.ccs.NodeRegistry;
import net.pelleto.tutlaccseditor.client.ui.Drawing;
import net.pelleto.tutlaccseditor.client.ui.Theme;
import net.pelleto.tutlaccseditor.client.ui.focus.FocusManager;
import net.pelleto.tutlaccseditor.client.ui.focus.SimpleTextInput;
import net.pelleto.tutlaccseditor.client.ui.focus.TextInput;

/**
 * Panel with a search box followed by collapsible categories of node
 * definitions, drawn with a scroll offset.
 */
@Environment(EnvType.CLIENT)
public class NodePalette {
    private final class_327 font;
    private final EditorModel model;

    private int x, y, w, h;
    private double scroll = 0;
    /**
     * Every category is set to expanded in the constructor, so unboxing the value from get never
     * meets a missing key.
     */
    private final Map<Category, Boolean> collapsed = new EnumMap<>(Category.class);
    private String searchText = "";
    private TextInput searchInput;

    private final int rowH = 17;
    private final int sectionH = 15;
    private final int searchH = 18;
    private final int topPad = 6;

    public NodePalette(class_327 font, EditorModel model) {
        this.font = font;
        this.model = model;
        for (Category c : Category.values()) collapsed.put(c, false);
        // The input reads and writes searchText through these lambdas, so typing changes the
        // filter seen by the next render and the next click.
        this.searchInput = new SimpleTextInput(() -> searchText, s -> searchText = s);
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public void scroll(double dy) {
        // Each unit of dy moves 24 pixels, and a positive dy moves toward the top; only the lower
        // bound is clamped, e.g. scroll 10 with dy 1 gives max(0, -14) = 0.
        scroll = Math.max(0, scroll - dy * 24);
    }

    public void render(class_332 gg, int mx, int my) {
        gg.method_25294(x, y, x + w, y + h, Theme.BG_PANEL);
        gg.method_51742(x + w, y, y + h, Theme.BORDER_DIM);

        // ---- search box ----
        int sbX = x + 6, sbY = y + topPad, sbW = w - 12;
        boolean focused = FocusManager.isFocused(searchInput);
        gg.method_25294(sbX, sbY, sbX + sbW, sbY + searchH, Theme.BG_INPUT);
        gg.method_73198(sbX, sbY, sbW, searchH, focused ? Theme.GOLD : Theme.BORDER);
        // The placeholder shows only while the field is empty and unfocused; when focused, a caret
        // is appended in every other 500 ms period, when currentTimeMillis / 500 is even.
        String shown = searchText.isEmpty() && !focused ? "search…"
                : searchText + (focused && (System.currentTimeMillis() / 500 % 2 == 0) ? "|" : "");
        gg.method_51433(font, Drawing.trim(font, shown, sbW - 8), sbX + 5, sbY + 5,
                searchText.isEmpty() && !focused ? Theme.TEXT_DIM : Theme.TEXT_PRIMARY, false);

        // ---- categories ----
        int contentTop = sbY + searchH + 4;
        gg.method_44379(x, contentTop, x + w, y + h); // clip category list
        try {
            // The first header sits just below the search box and moves up by the scroll offset,
            // truncated to whole pixels.
            int ry = contentTop - (int) scroll;
            for (Category c : Category.values()) {
                if (c == Category.UNKNOWN) continue;
                List<NodeDef> items = NodeRegistry.byCategory(c);
                // Categories with no matches are skipped entirely, header included, so they take
                // no space.
                if (!searchText.isEmpty()) items = filter(items, searchText);
                if (items.isEmpty()) continue;

                renderSection(gg, c, ry);
                ry += sectionH;
                if (!collapsed.get(c)) {
                    for (NodeDef d : items) {
                        renderRow(gg, d, ry, mx, my);
                        ry += rowH;
                    }
                }
                // A 6-pixel gap follows each section; mouseClicked adds the same gap.
                ry += 6;
            }
        } finally {
            // Runs in finally so the clip from the start of the list is removed even if drawing a
            // row throws.
            gg.method_44380();
        }
    }

    private void renderSection(class_332 gg, Category c, int ry) {
        int color = Theme.categoryColor(c);
        gg.method_25294(x + 4, ry, x + w - 4, ry + sectionH - 1, Theme.withAlpha(color, 0.18f));
        gg.method_25294(x + 4, ry, x + 6, ry + sectionH - 1, color);
        gg.method_51433(font, c.pretty().toUpperCase(), x + 10, ry + 3, Theme.TEXT_PRIMARY, false);
        String chev = collapsed.get(c) ? "▸" : "▾";
        gg.method_51433(font, chev, x + w - 14, ry + 3, color, false);
    }

    private void renderRow(class_332 gg, NodeDef d, int ry, int mx, int my) {
        // Hover uses the full panel width, while the highlight below is inset by 6 pixels on each
        // side.
        boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + rowH;
        if (hover) {
            gg.method_25294(x + 6, ry, x + w - 6, ry + rowH - 1,
                    Theme.withAlpha(Theme.categoryColor(d.category), 0.12f));
        }
        gg.method_51433(font, Drawing.trim(font, d.label, w - 16), x + 12, ry + 4,
                Theme.TEXT_PRIMARY, false);
    }

    private List<NodeDef> filter(List<NodeDef> items, String q) {
        // The match is a case-insensitive substring test on label, command or description; for
        // example, a query of PORT matches a label of Teleport.
        String ql = q.toLowerCase();
        return items.stream().filter(d ->
                d.label.toLowerCase().contains(ql) ||
                d.command.toLowerCase().contains(ql) ||
                d.description.toLowerCase().contains(ql)).toList();
    }

    /** Handles a click; returns the {@link NodeDef} the user picked to place, or null. */
    public NodeDef mouseClicked(int mx, int my, class_11909 ev) {
        int sbX = x + 6, sbY = y + topPad, sbW = w - 12;
        // A click inside the search box focuses it and places nothing.
        if (mx >= sbX && mx < sbX + sbW && my >= sbY && my < sbY + searchH) {
            FocusManager.focus(searchInput);
            return null;
        }
        int contentTop = sbY + searchH + 4;
        // Clicks in the padding above the list clear focus without hitting any header or row.
        if (my < contentTop) { FocusManager.clear(); return null; }

        int ry = contentTop - (int) scroll;
        for (Category c : Category.values()) {
            if (c == Category.UNKNOWN) continue;
            List<NodeDef> items = NodeRegistry.byCategory(c);
            if (!searchText.isEmpty()) items = filter(items, searchText);
            if (items.isEmpty()) continue;

            // A header click flips that category between collapsed and expanded.
            if (my >= ry && my < ry + sectionH) {
                collapsed.put(c, !collapsed.get(c));
                FocusManager.clear();
                return null;
            }
            ry += sectionH;
            if (!collapsed.get(c)) {
                for (NodeDef d : items) {
                    if (my >= ry && my < ry + rowH) {
                        FocusManager.clear();
                        // A row click returns its definition and drops search focus.
                        return d;
                    }
                    ry += rowH;
                }
            }
            ry += 6;
        }
        // A click below the last section hits nothing and only clears focus.
        FocusManager.clear();
        return null;
    }
}
