/*
 * Draws and edits the node graph held by an EditorModel: nodes sit at world coordinates, edges
 * join typed ports, and the canvas pans and zooms beside an optional palette strip on the left.
 * The mouse handlers act as a small state machine: a press sets one of panning, dragNode,
 * connecting or paletteDragDef, drags update it, and the release commits a node move, a new edge
 * or a dropped node and calls notifyGraphChanged. An open select-field dropdown sits above all of
 * this and claims the next click, and any wheel scroll over it. Hit tests recompute card and port
 * positions with the same pan/zoom transform that render uses, so picking matches what is drawn.
 * The one selected node or edge is what Delete or Backspace removes in keyPressed.
 */
package net.pelleto.tutlaccseditor.client.ui.node;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.pelleto.tutlaccseditor.client.ccs.Edge;
import net.pelleto.tutlaccseditor.client.ccs.EditorModel;
import net.pelleto.tutlaccseditor.client.ccs.Node;
import net.pelleto.tutlaccseditor.client.ccs.NodeDef;
import net.pelleto.tutlaccseditor.client.ccs.PortSpec;
import net.pelleto.tutlaccseditor.client.ccs.builder.Token;
import net.pelleto.tutlaccseditor.client.ui.CCSEditorScreen;
import net.pelleto.tutlaccseditor.client.ui.Drawing;
import net.pelleto.tutlaccseditor.client.ui.ScriptTab;
import net.pelleto.tutlaccseditor.client.ui.Theme;
import net.pelleto.tutlaccseditor.client.ui.focus.FocusManager;
import net.pelleto.tutlaccseditor.client.ui.focus.TextInput;
import org.lwjgl.glfw.GLFW;

/**
 * The node-graph editor view: a pannable/zoomable canvas with draggable node
 * cards and smoothstep port-to-port edges, plus an embedded palette docked on
 * the left. Graph edits notify the shared {@link EditorModel}.
 */
@Environment(EnvType.CLIENT)
public class NodeGraphView {

    private final CCSEditorScreen screen;
    /**
     * Replaced by setModel; every graph read goes through model.graph(), so nothing here caches
     * nodes or edges across a model switch.
     */
    private EditorModel model;
    private final class_327 font;

    /**
     * Built with the model, which is why setModel creates a new palette rather than reusing this
     * one.
     */
    private NodePalette palette;
    private final NodeCardRenderer cardRenderer;
    /**
     * When true, the canvas starts Theme.PALETTE_W pixels to the right and is that much narrower;
     * see canvasX and canvasW.
     */
    private boolean paletteVisible = true;

    // area in screen coords
    private int x, y, w, h;

    // viewport
    private double panX = 0, panY = 0, zoom = 1.0;

    // interaction
    private boolean panning = false;
    /**
     * Cursor and pan at the moment of the press; mouseDragged derives the pan from these fixed
     * start values instead of adding up per-event deltas.
     */
    private double panStartMx, panStartMy, panStartPx, panStartPy;
    private Node dragNode = null;
    /**
     * Offset in screen pixels from the card's top-left to the grab point, so the card keeps its
     * place under the cursor instead of jumping so its corner meets it.
     */
    private double dragOffX, dragOffY;
    /**
     * A connection can start on an input or an output port; connFromIsOutput records which, and
     * mouseReleased swaps the ends so the stored edge always runs output to input.
     */
    private boolean connecting = false;
    private Node connFromNode;
    private PortSpec connFromPort;
    private boolean connFromIsOutput;
    /**
     * Latest cursor position in screen pixels, the free end of the preview curve.
     */
    private double connMx, connMy;

    // palette drag
    private NodeDef paletteDragDef = null;

    /**
     * The click paths set at most one of these and clear the other; keyPressed deletes the node
     * when both could apply.
     */
    private String selectedNodeId = null;
    private String selectedEdgeId = null;

    // open dropdown (select field expanded into an option list overlay)
    @Environment(EnvType.CLIENT)
    private record OpenDropdown(String nodeId, String fieldKey, int x, int y, int w, List<String> options) {}
    /**
     * Position and width are screen pixels captured when the list opens. While non-null,
     * mouseClicked routes every in-view click to dropdownClick first.
     */
    private OpenDropdown openDropdown = null;
    /**
     * Index of the first visible option, kept within 0..maxDropdownScroll().
     */
    private int dropdownScroll = 0;

    /**
     * Row height and row cap give a list box at most 10 * 12 + 4 = 124 pixels tall.
     */
    private static final int DROPDOWN_ITEM_H = 12;
    private static final int DROPDOWN_MAX_ITEMS = 10;
    private static final int DROPDOWN_SCROLLBAR_W = 4;

    /**
     * The palette gets no bounds until setBounds is called, so that call must precede the first
     * render.
     */
    public NodeGraphView(CCSEditorScreen screen, EditorModel model, class_327 font) {
        this.screen = screen;
        this.model = model;
        this.font = font;
        this.palette = new NodePalette(font, model);
        this.cardRenderer = new NodeCardRenderer(font);
    }

    /**
     * The palette always takes the left Theme.PALETTE_W pixels at full height; the canvas helpers
     * derive the rest.
     */
    public void setBounds(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        if (paletteVisible) palette.setBounds(x, y, Theme.PALETTE_W, h);
    }

    /**
     * Hiding leaves the palette's old bounds untouched; only the canvas helpers widen, and showing
     * it again re-applies the current bounds.
     */
    public void setPaletteVisible(boolean v) {
        this.paletteVisible = v;
        if (v) palette.setBounds(x, y, Theme.PALETTE_W, h);
    }

    /**
     * Resets the view to the origin at zoom 1 and drops selection and any open dropdown; a caller
     * can follow with restoreNodeViewState to bring back a tab's saved view.
     */
    public void setModel(EditorModel m) {
        this.model = m;
        this.palette = new NodePalette(font, m);
        if (paletteVisible) palette.setBounds(x, y, Theme.PALETTE_W, h);
        this.panX = this.panY = 0;
        this.zoom = 1.0;
        this.selectedNodeId = null;
        this.selectedEdgeId = null;
        this.openDropdown = null;
    }

    /**
     * Stores only pan and zoom on the tab, the same three values restoreNodeViewState reads back.
     */
    public void saveNodeViewState(ScriptTab tab) {
        tab.nodePanX = panX; tab.nodePanY = panY; tab.nodeZoom = zoom;
    }

    public void restoreNodeViewState(ScriptTab tab) {
        panX = tab.nodePanX; panY = tab.nodePanY; zoom = tab.nodeZoom;
    }

    /**
     * Canvas rectangle: the whole view minus the palette column when it is shown.
     */
    private int canvasX() { return paletteVisible ? x + Theme.PALETTE_W : x; }
    private int canvasY() { return y; }
    private int canvasW() { return paletteVisible ? w - Theme.PALETTE_W : w; }
    private int canvasH() { return h; }

    /**
     * screen = canvas origin + (world + pan) * zoom, so pan is in world units; e.g. canvasX 100,
     * panX 50, zoom 2, wx 10 gives 100 + 60 * 2 = 220, and screenToWorldX(220) = 120 / 2 - 50 =
     * 10. The int cast truncates toward zero.
     */
    private int worldToScreenX(double wx) { return (int)(canvasX() + (wx + panX) * zoom); }
    private int worldToScreenY(double wy) { return (int)(canvasY() + (wy + panY) * zoom); }
    private double screenToWorldX(double sx) { return (sx - canvasX()) / zoom - panX; }
    private double screenToWorldY(double sy) { return (sy - canvasY()) / zoom - panY; }

    /**
     * Draw order sets stacking: background, then clipped canvas content (grid, edges, connection
     * preview, cards over edge ends), then palette, drag label, zoom buttons, minimap, and last
     * the dropdown so it covers everything.
     */
    public void render(class_332 gg, int mx, int my, float pt) {
        // background
        gg.method_25294(x, y, x + w, y + h, Theme.BG_CANVAS);

        // clip to canvas area
        gg.method_44379(canvasX(), canvasY(), canvasX() + canvasW(), canvasY() + canvasH());
        // The finally makes the closing method_44380 call run even when drawing throws, so the
        // canvas clip opened just above is not left active for the palette and overlays.
        try {
            renderDotGrid(gg);

            // edges
            for (Edge e : model.graph().edges) {
                renderEdge(gg, e);
            }

            // connecting preview
            if (connecting && connFromNode != null && connFromPort != null) {
                // The preview runs from the start port's dot to the cursor whichever direction it
                // was dragged, colored by the start port's type.
                int[] p = portPos(connFromNode, connFromPort, connFromIsOutput);
                int col = Theme.portColor(connFromPort.type());
                Drawing.smoothstepEdge(gg, p[0], p[1], (int) connMx, (int) connMy, col, 2);
            }

            // nodes
            TextInput active = FocusManager.current();
            // List order is paint order, so later nodes cover earlier ones; mouseClicked scans in
            // reverse to hit the one on top.
            for (Node n : model.graph().nodes) {
                boolean selected = n.id.equals(selectedNodeId);
                cardRenderer.render(gg, n, worldToScreenX(n.x), worldToScreenY(n.y), zoom, active, selected, mx, my);
            }

            if (model.graph().nodes.isEmpty()) {
                // Places the empty-canvas hint 80 pixels left of and 12 above the canvas center.
                int cx = canvasX() + canvasW() / 2 - 80, cy = canvasY() + canvasH() / 2 - 12;
                gg.method_51433(font, "◈", cx, cy, Theme.GOLD_DIM, false);
                gg.method_51433(font, "Drag a node from the palette", cx + 18, cy + 2, Theme.TEXT_DIM, false);
            }
        } finally {
            gg.method_44380();
        }

        // palette on top
        if (paletteVisible) palette.render(gg, mx, my);

        // drag preview of palette item
        if (paletteDragDef != null) {
            // The label box sits 8 pixels down-right of the cursor and is text width + 14 wide;
            // the text starts 7 pixels inside it.
            int col = Theme.categoryColor(paletteDragDef.category);
            String label = paletteDragDef.label;
            int tw = font.method_1727(label);
            Drawing.roundedFill(gg, mx + 8, my + 8, tw + 14, 16, 3, Theme.BG_PANEL);
            Drawing.roundedOutline(gg, mx + 8, my + 8, tw + 14, 16, 3, col);
            gg.method_51433(font, label, mx + 15, my + 12, Theme.TEXT_PRIMARY, false);
        }

        // zoom controls
        renderZoomControls(gg, mx, my);

        // minimap
        renderMinimap(gg);

        // open select-field dropdown, drawn on top of everything
        renderDropdown(gg, mx, my);
    }

    /** Screen rect {x, y, w, h, visibleCount} for the open dropdown list box. */
    private int[] dropdownRect() {
        // Recomputed on every call, so render, click and contains tests all use the same box. E.g.
        // 25 options: shown = 10, height 124. A box past the right edge is shifted left to end at
        // it; one past the bottom moves up by its height plus 14, never above the view top.
        List<String> options = openDropdown.options();
        int shown = Math.min(options.size(), DROPDOWN_MAX_ITEMS);
        int dw = openDropdown.w();
        int dh = shown * DROPDOWN_ITEM_H + 4;
        int dx = openDropdown.x();
        // anchor just under the field; flip above if it would run off the view
        int dy = openDropdown.y();
        if (dx + dw > x + w) dx = x + w - dw;
        if (dy + dh > y + h) dy = Math.max(y, dy - dh - 14);
        return new int[]{dx, dy, dw, dh, shown};
    }

    /**
     * Highest first-row index; e.g. 25 options gives 15, and 10 or fewer gives 0.
     */
    private int maxDropdownScroll() {
        return Math.max(0, openDropdown.options().size() - DROPDOWN_MAX_ITEMS);
    }

    private void renderDropdown(class_332 gg, int mx, int my) {
        if (openDropdown == null) return;
        List<String> options = openDropdown.options();
        int[] rr = dropdownRect();
        int dx = rr[0], dy = rr[1], dw = rr[2], dh = rr[3], shown = rr[4];
        // A scrollbar only appears beyond 10 options, and the text area shrinks to leave room for
        // it.
        boolean scrollable = options.size() > DROPDOWN_MAX_ITEMS;
        int textRight = scrollable ? dw - DROPDOWN_SCROLLBAR_W - 6 : dw - 8;

        Drawing.roundedFill(gg, dx, dy, dw, dh, 3, Theme.BG_PANEL);
        Drawing.roundedOutline(gg, dx, dy, dw, dh, 3, Theme.GOLD);

        // current selection, so it's visually distinguished from hover
        Node node = model.graph().nodeById(openDropdown.nodeId());
        // The dropdown holds only the node id, so the node and its current value are looked up
        // again each frame; a missing node or key yields the empty default.
        String current = node == null ? "" : node.data.getOrDefault(openDropdown.fieldKey(), "");

        // optIdx stays in range because dropdownScroll never exceeds size - 10 when scrollable and
        // is 0 otherwise.
        for (int i = 0; i < shown; i++) {
            int optIdx = i + dropdownScroll;
            String opt = options.get(optIdx);
            int iy = dy + 2 + i * DROPDOWN_ITEM_H;
            boolean hover = mx >= dx && mx < dx + dw && my >= iy && my < iy + DROPDOWN_ITEM_H;
            boolean selected = opt.equals(current);
            // Hover takes the background over the selected shade, but the selected option keeps
            // its gold text.
            if (hover) {
                gg.method_25294(dx + 1, iy, dx + dw - 1, iy + DROPDOWN_ITEM_H, Theme.withAlpha(Theme.GOLD, 0.25f));
            } else if (selected) {
                gg.method_25294(dx + 1, iy, dx + dw - 1, iy + DROPDOWN_ITEM_H, Theme.BG_INPUT);
            }
            int color = selected ? Theme.GOLD : Theme.TEXT_PRIMARY;
            gg.method_51433(font, Drawing.trim(font, opt, textRight), dx + 4, iy + 2, color, false);
        }

        if (scrollable) {
            int trackX = dx + dw - DROPDOWN_SCROLLBAR_W - 2;
            int trackY = dy + 2, trackH = dh - 4;
            gg.method_25294(trackX, trackY, trackX + DROPDOWN_SCROLLBAR_W, trackY + trackH, Theme.BG_INPUT);
            // Thumb size follows the visible share, at least 8 pixels; e.g. 25 options, track 120:
            // thumb 120 * 10 / 25 = 48, and at scroll 15 of 15 thumbY = trackY + 72 * 15 / 15,
            // flush with the bottom.
            int thumbH = Math.max(8, trackH * shown / options.size());
            int maxScroll = maxDropdownScroll();
            int thumbY = trackY + (maxScroll == 0 ? 0 : (trackH - thumbH) * dropdownScroll / maxScroll);
            gg.method_25294(trackX, thumbY, trackX + DROPDOWN_SCROLLBAR_W, thumbY + thumbH, Theme.GOLD);
        }
    }

    /**
     * A click while a dropdown is open either selects an option, or closes it
     * without acting on whatever was underneath. Returns true if the click
     * landed inside the list.
     */
    private boolean dropdownClick(int mx, int my) {
        if (openDropdown == null) return false;
        List<String> options = openDropdown.options();
        int[] rr = dropdownRect();
        int dx = rr[0], dy = rr[1], dw = rr[2], dh = rr[3], shown = rr[4];

        if (mx >= dx && mx < dx + dw && my >= dy && my < dy + dh) {
            // Row under the cursor; a click in the bottom padding yields idx equal to shown and
            // selects nothing.
            int idx = (my - (dy + 2)) / DROPDOWN_ITEM_H;
            if (idx >= 0 && idx < shown) {
                int optIdx = idx + dropdownScroll;
                Node n = model.graph().nodeById(openDropdown.nodeId());
                if (n != null && optIdx < options.size()) applySelect(n, openDropdown.fieldKey(), options.get(optIdx));
            }
            // Any click inside the box closes the list, whether or not it hit an option.
            openDropdown = null;
            return true;
        }
        // click-away dismisses without setting anything
        openDropdown = null;
        return false;
    }

    /**
     * Uses the same rectangle as dropdownClick; mouseScrolled relies on it to send the wheel to
     * the list.
     */
    public boolean dropdownContains(int mx, int my) {
        if (openDropdown == null) return false;
        int[] rr = dropdownRect();
        return mx >= rr[0] && mx < rr[0] + rr[2] && my >= rr[1] && my < rr[1] + rr[3];
    }

    private void scrollDropdown(double dy) {
        if (openDropdown == null) return;
        // Moves one row per event whatever the wheel amount: positive dy scrolls toward the first
        // option, negative toward the last, clamped to 0..maxDropdownScroll.
        dropdownScroll = Math.max(0, Math.min(maxDropdownScroll(), dropdownScroll - (int) Math.signum(dy)));
    }

    /**
     * Applies a dropdown choice. Picking a new option can change the node's
     * fields, so any data that no longer matches a field is cleaned out; the
     * module name, description and author entries are always kept.
     */
    private void applySelect(Node node, String key, String opt) {
        // Map.put returns the previous value, used below to tell a real change from re-picking the
        // same option. The field list is rebuilt after the put, so fields the new option brings in
        // count as live.
        String old = node.data.put(key, opt);
        List<Token.UIField> live = node.def.getFields(node.data);
        Set<String> keep = new HashSet<>();
        for (Token.UIField f : live) {
            keep.add(f.key());
            // A changed value empties the fields this select lists in clearOnChange.
            if (f.key().equals(key) && !opt.equals(old)) f.clearOnChange().forEach(k -> node.data.put(k, ""));
        }
        // Removing through keySet() deletes the entries from the map itself. E.g. a key only the
        // old option's fields used is removed, while "author" stays even when no field lists it.
        node.data.keySet().removeIf(k -> {
            if (keep.contains(k)) return false;
            return switch (k) { case "moduleName", "moduleDesc", "author" -> false; default -> true; };
        });
        // One notification after all data edits, so listeners see only the finished state.
        model.notifyGraphChanged();
    }

    /**
     * Dots are spaced 24 world units apart, so their screen spacing scales with zoom and they move
     * with the pan.
     */
    private void renderDotGrid(class_332 gg) {
        int gap = 24;
        int sx0 = canvasX(), sy0 = canvasY();
        int sx1 = sx0 + canvasW(), sy1 = sy0 + canvasH();
        // align to world origin
        int startWX = (int) (-panX) / gap * gap;
        int startWY = (int) (-panY) / gap * gap;
        // Loops end once a dot falls 4 pixels past the far edge; dots more than 2 pixels left of
        // or above the canvas are skipped.
        for (int wx = startWX; worldToScreenX(wx) < sx1 + 4; wx += gap) {
            for (int wy = startWY; worldToScreenY(wy) < sy1 + 4; wy += gap) {
                int dx = worldToScreenX(wx), dy = worldToScreenY(wy);
                if (dx >= sx0 - 2 && dy >= sy0 - 2) gg.method_25294(dx, dy, dx + 1, dy + 1, Theme.BG_DOT);
            }
        }
    }

    /**
     * Three 16-pixel buttons, 18 pixels apart, at the canvas bottom-left; mouseClicked hit-tests
     * the same offsets, so both must change together.
     */
    private void renderZoomControls(class_332 gg, int mx, int my) {
        int bx = canvasX() + 6, by = y + h - 20;
        drawIconBtn(gg, bx, by, "-", mx, my);
        drawIconBtn(gg, bx + 18, by, "+", mx, my);
        drawIconBtn(gg, bx + 36, by, "⊡", mx, my);
    }

    private void drawIconBtn(class_332 gg, int bx, int by, String label, int mx, int my) {
        // This local h is the hover flag and shadows the view-height field inside this method.
        boolean h = mx >= bx && mx < bx + 16 && my >= by && my < by + 16;
        Drawing.roundedFill(gg, bx, by, 16, 16, 2, h ? Theme.BORDER : Theme.BG_PANEL);
        int tw = font.method_1727(label);
        gg.method_51433(font, label, bx + (16 - tw) / 2, by + 4, Theme.TEXT_PRIMARY, false);
    }

    /**
     * The minimap sits at the bottom-right of the whole view. Its bounds treat each node as 200 by
     * 60 world units, and the smaller of the two axis scales keeps the aspect ratio.
     */
    private void renderMinimap(class_332 gg) {
        int mw = 90, mh = 56;
        int mx0 = x + w - mw - 6, my0 = y + h - mh - 6;
        Drawing.roundedFill(gg, mx0, my0, mw, mh, 3, Theme.BG_PANEL);
        Drawing.roundedOutline(gg, mx0, my0, mw, mh, 3, Theme.BORDER);
        if (model.graph().nodes.isEmpty()) return;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (Node n : model.graph().nodes) {
            minX = Math.min(minX, n.x);
            minY = Math.min(minY, n.y);
            maxX = Math.max(maxX, n.x + 200);
            maxY = Math.max(maxY, n.y + 60);
        }
        // E.g. nodes at x 0 and 400 span 0..600, so sx = 84 / 601 ≈ 0.14; the +1 keeps the divisor
        // positive.
        double sx = (mw - 6) / (maxX - minX + 1);
        double sy = (mh - 6) / (maxY - minY + 1);
        double s = Math.min(sx, sy);
        for (Node n : model.graph().nodes) {
            int dx = mx0 + 3 + (int) ((n.x - minX) * s);
            int dy = my0 + 3 + (int) ((n.y - minY) * s);
            int dw = Math.max(2, (int) (180 * s));
            int dh = Math.max(2, (int) (50 * s));
            gg.method_25294(dx, dy, dx + dw, dy + dh, Theme.categoryColor(n.def.category));
        }
    }

    /**
     * An edge whose node or port id no longer resolves is skipped, not drawn; its color comes from
     * the output port's type, or gold when selected.
     */
    private void renderEdge(class_332 gg, Edge e) {
        Node a = model.graph().nodeById(e.fromNode());
        Node b = model.graph().nodeById(e.toNode());
        if (a == null || b == null) return;
        PortSpec ap = portById(a.def.outputs, e.fromPort());
        PortSpec bp = portById(b.def.inputs, e.toPort());
        if (ap == null || bp == null) return;
        int[] p1 = portPos(a, ap, true);
        int[] p2 = portPos(b, bp, false);
        int col = Theme.portColor(ap.type());
        if (e.id().equals(selectedEdgeId)) col = Theme.GOLD;
        Drawing.smoothstepEdge(gg, p1[0], p1[1], p2[0], p2[1], col, 2);
    }

    private PortSpec portById(List<PortSpec> ports, String id) {
        for (PortSpec p : ports) if (p.id().equals(id)) return p;
        return null;
    }

    /** Screen position of a port's dot. */
    public int[] portPos(Node n, PortSpec port, boolean output) {
        int cardW = cardRenderer.cardWidth(n);
        int cardH = cardRenderer.cardHeight(n);
        int sx = worldToScreenX(n.x);
        int sy = worldToScreenY(n.y);
        List<PortSpec> ports = output ? n.def.outputs : n.def.inputs;
        int idx = ports.indexOf(port);
        int count = ports.size();
        double frac = count <= 1 ? 0.5 : (0.18 + 0.64 * idx / (count - 1));
        int py = sy + (int) (cardH * frac);
        int px = output ? sx + cardW : sx;
        return new int[]{px, py};
    }

    // ---------------------------------------------------------------- input

    public boolean mouseClicked(class_11909 ev) {
        // Checks run in priority order: view bounds, open dropdown, palette, zoom buttons, port
        // dots, cards, edges, then empty canvas. Ports come before cards so a dot on a card's edge
        // starts a connection instead of a drag.
        int mx = (int) ev.comp_4798(), my = (int) ev.comp_4799();
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;

        // An open select dropdown is modal: it must claim the click before the
        // palette, zoom controls, or anything underneath sees it.
        if (openDropdown != null) return dropdownClick(mx, my);

        // palette handles its own area
        if (paletteVisible && palette.contains(mx, my)) {
            // The palette result becomes the pending drag; a null means no drag starts, and the
            // click still counts as handled.
            paletteDragDef = palette.mouseClicked(mx, my, ev);
            return true;
        }

        // zoom controls
        int bx = canvasX() + 6, by = y + h - 20;
        // The buttons scale zoom by 0.9 or 1.1, clamped to 0.5..2.0 (1.0 becomes 0.9, then 0.81),
        // without moving pan, so they zoom about the canvas origin rather than the cursor; the
        // third resets zoom and pan.
        if (in(mx, my, bx, by, 16, 16))      { zoom = Math.max(0.5, zoom * 0.9); return true; }
        if (in(mx, my, bx + 18, by, 16, 16)) { zoom = Math.min(2.0, zoom * 1.1); return true; }
        if (in(mx, my, bx + 36, by, 16, 16)) { zoom = 1.0; panX = 0; panY = 0; return true; }

        // port start (outputs first, then inputs)
        for (Node n : model.graph().nodes) {
            for (PortSpec p : n.def.outputs) {
                int[] pp = portPos(n, p, true);
                // Port grab radius is 7 screen pixels whatever the zoom; the first match in node
                // list order wins.
                if (dist(mx, my, pp[0], pp[1]) <= 7) {
                    FocusManager.clear();
                    connecting = true;
                    connFromNode = n; connFromPort = p; connFromIsOutput = true;
                    connMx = mx; connMy = my;
                    return true;
                }
            }
            for (PortSpec p : n.def.inputs) {
                int[] pp = portPos(n, p, false);
                if (dist(mx, my, pp[0], pp[1]) <= 7) {
                    FocusManager.clear();
                    connecting = true;
                    connFromNode = n; connFromPort = p; connFromIsOutput = false;
                    connMx = mx; connMy = my;
                    return true;
                }
            }
        }

        // node click / field click / drag
        Node clicked = null;
        // Scans from the end of the list so the card drawn on top takes the click.
        for (int i = model.graph().nodes.size() - 1; i >= 0; i--) {
            Node n = model.graph().nodes.get(i);
            int sx = worldToScreenX(n.x), sy = worldToScreenY(n.y);
            int cw = cardRenderer.cardWidth(n), ch = cardRenderer.cardHeight(n);
            if (in(mx, my, sx, sy, cw, ch)) { clicked = n; break; }
        }
        if (clicked != null) {
            selectedNodeId = clicked.id; selectedEdgeId = null;
            int sx = worldToScreenX(clicked.x), sy = worldToScreenY(clicked.y);
            // A negative index means the click hit the card outside any field, which starts a drag
            // below.
            int fieldIdx = cardRenderer.hitFieldIndex(clicked, sx, sy, mx, my);
            if (fieldIdx >= 0) {
                Token.UIField field = clicked.def.getFields(clicked.data).get(fieldIdx);
                if (field.kind() == Token.UIField.Kind.SELECT) {
                    // A pick-one field opens a list rather than an editor, so it isn't keyboard-focusable.
                    int[] r = cardRenderer.fieldRect(sx, sy, cardRenderer.cardWidth(clicked), fieldIdx);
                    // The list opens under the field's bottom-left corner at the field's width. It
                    // is assigned before maxDropdownScroll is called, which reads it.
                    openDropdown = new OpenDropdown(clicked.id, field.key(), r[0], r[1] + r[3], r[2], field.options());
                    String cur = clicked.data.getOrDefault(field.key(), "");
                    int curIdx = field.options().indexOf(cur);
                    int maxScroll = maxDropdownScroll();
                    // Scrolls so the current option shows about six rows down; e.g. 25 options,
                    // current index 12: min(15, 7) = 7, so rows 7..16 show. A value not in the
                    // list starts at the top.
                    dropdownScroll = curIdx < 0 ? 0 : Math.max(0, Math.min(maxScroll, curIdx - 5));
                    FocusManager.clear();
                } else {
                    // Non-select fields get keyboard focus through an input bound to the model,
                    // node id and field key.
                    FocusManager.focus(new NodeFieldInput(model, clicked.id, field.key()));
                }
            } else {
                FocusManager.clear();
                dragNode = clicked;
                dragOffX = mx - worldToScreenX(clicked.x);
                dragOffY = my - worldToScreenY(clicked.y);
            }
            return true;
        }

        // edge click
        for (Edge e : model.graph().edges) {
            if (edgeHit(e, mx, my)) {
                selectedEdgeId = e.id(); selectedNodeId = null;
                FocusManager.clear();
                return true;
            }
        }

        // empty → deselect + pan
        FocusManager.clear();
        selectedNodeId = null; selectedEdgeId = null;
        panning = true; panStartMx = mx; panStartMy = my; panStartPx = panX; panStartPy = panY;
        return true;
    }

    /**
     * Resolves ends as renderEdge does, then models the curve with x linear in t and y eased by
     * 3t² - 2t³ in 12 pieces; e.g. t = 0.25 gives s = 0.15625. A point within 3.5 pixels of any
     * piece counts as a hit.
     */
    private boolean edgeHit(Edge e, int mx, int my) {
        Node a = model.graph().nodeById(e.fromNode());
        Node b = model.graph().nodeById(e.toNode());
        if (a == null || b == null) return false;
        PortSpec ap = portById(a.def.outputs, e.fromPort());
        PortSpec bp = portById(b.def.inputs, e.toPort());
        if (ap == null || bp == null) return false;
        int[] p1 = portPos(a, ap, true);
        int[] p2 = portPos(b, bp, false);
        // sample the curve as short segments
        int segs = 12;
        for (int i = 0; i < segs; i++) {
            double t1 = (double) i / segs, t2 = (double) (i + 1) / segs;
            // x is linear, y is eased with smoothstep
            double s1 = t1 * t1 * (3 - 2 * t1), s2 = t2 * t2 * (3 - 2 * t2);
            int xa = (int) (p1[0] + (p2[0] - p1[0]) * t1);
            int ya = (int) (p1[1] + (p2[1] - p1[1]) * s1);
            int xb = (int) (p1[0] + (p2[0] - p1[0]) * t2);
            int yb = (int) (p1[1] + (p2[1] - p1[1]) * s2);
            if (segDist(mx, my, xa, ya, xb, yb) <= 3.5) return true;
        }
        return false;
    }

    /**
     * Projects the point onto the segment with t clamped to 0..1; a segment under 1 square pixel
     * is treated as its first endpoint. The closest point is truncated to ints before measuring.
     */
    private double segDist(int px, int py, int x1, int y1, int x2, int y2) {
        double dx = x2 - x1, dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        if (len2 < 1.0) return dist(px, py, x1, y1);
        double t = Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len2));
        double cx = x1 + t * dx, cy = y1 + t * dy;
        return dist(px, py, (int) cx, (int) cy);
    }

    private double dist(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2, dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Half-open: the left and top edges are inside, the right and bottom edges outside.
     */
    private static boolean in(int mx, int my, int bx, int by, int bw, int bh) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    /**
     * Ends whichever gestures are active; a node move notifies once here rather than on every drag
     * event. Always returns false.
     */
    public boolean mouseReleased(class_11909 ev) {
        int mx = (int) ev.comp_4798(), my = (int) ev.comp_4799();
        panning = false;

        if (dragNode != null) {
            dragNode = null;
            model.notifyGraphChanged();
        }

        if (connecting) {
            // find a matching port under the cursor
            Node bestNode = null; PortSpec bestPort = null; boolean bestIsOutput = false;
            // Picks the nearest port dot of either direction strictly within 10 pixels, a wider
            // radius than the 7 used to start.
            double bestDist = 10;
            for (Node n : model.graph().nodes) {
                for (PortSpec p : n.def.inputs) {
                    int[] pp = portPos(n, p, false);
                    double d = dist(mx, my, pp[0], pp[1]);
                    if (d < bestDist) { bestDist = d; bestNode = n; bestPort = p; bestIsOutput = false; }
                }
                for (PortSpec p : n.def.outputs) {
                    int[] pp = portPos(n, p, true);
                    double d = dist(mx, my, pp[0], pp[1]);
                    if (d < bestDist) { bestDist = d; bestNode = n; bestPort = p; bestIsOutput = true; }
                }
            }
            // An edge is added only to another node, between opposite directions, when the start
            // port's type reports compatibility with the target's.
            if (bestNode != null && bestNode != connFromNode && bestIsOutput != connFromIsOutput
                    && connFromPort.type().compatibleWith(bestPort.type())) {
                // Whichever end was the output becomes the edge's source, so a drag begun on an
                // input makes the same edge as one begun on an output.
                Node fromN = connFromIsOutput ? connFromNode : bestNode;
                PortSpec fromP = connFromIsOutput ? connFromPort : bestPort;
                Node toN = connFromIsOutput ? bestNode : connFromNode;
                PortSpec toP = connFromIsOutput ? bestPort : connFromPort;
                model.graph().edges.add(new Edge(
                        model.graph().nextEdgeId(), fromN.id, fromP.id(), toN.id, toP.id()));
                model.notifyGraphChanged();
            }
            // Connection state is cleared whether or not an edge was made, ending the preview.
            connecting = false;
            connFromNode = null; connFromPort = null;
        }

        if (paletteDragDef != null) {
            // drop onto canvas
            if (mx >= canvasX() && mx < canvasX() + canvasW() && my >= canvasY() && my < canvasY() + canvasH()) {
                // Offsets the new node so the cursor lands 100 world units right of and 20 below
                // its top-left; a drop outside the canvas, such as back over the palette, creates
                // nothing.
                double wx = screenToWorldX(mx) - 100; // center the card
                double wy = screenToWorldY(my) - 20;
                Node n = new Node(model.graph().nextId(), paletteDragDef, wx, wy);
                model.graph().nodes.add(n);
                model.notifyGraphChanged();
            }
            paletteDragDef = null;
        }
        return false;
    }

    /**
     * Only one gesture updates per event, in the order pan, node drag, connection.
     */
    public boolean mouseDragged(class_11909 ev, double dx, double dy) {
        int mx = (int) ev.comp_4798(), my = (int) ev.comp_4799();
        if (panning) {
            // Cursor travel is divided by zoom to get world units; e.g. 50 pixels at zoom 2 shifts
            // pan by 25.
            panX = panStartPx + (mx - panStartMx) / zoom;
            panY = panStartPy + (my - panStartMy) / zoom;
            return true;
        }
        if (dragNode != null) {
            // The inverse of worldToScreenX applied to the cursor minus the grab offset, so the
            // grabbed point stays under the cursor at any zoom.
            dragNode.x = (mx - dragOffX - canvasX()) / zoom - panX;
            dragNode.y = (my - dragOffY - canvasY()) / zoom - panY;
            return true;
        }
        if (connecting) {
            connMx = mx; connMy = my;
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;
        // over an open dropdown, the wheel scrolls its options instead of zooming
        if (openDropdown != null && dropdownContains((int) mx, (int) my)) {
            scrollDropdown(sy);
            return true;
        }
        if (paletteVisible && palette.contains((int) mx, (int) my)) {
            palette.scroll(sy);
            return true;
        }
        // zoom toward cursor
        // world point under the cursor before zooming, kept fixed below
        double wx = screenToWorldX(mx), wy = screenToWorldY(my);
        // Each wheel unit scales zoom by 10%, clamped to 0.5..2.0; pan is then solved so the world
        // point under the cursor stays put. E.g. canvasX 0, mx 200, zoom 1, panX 0: wx = 200; at
        // zoom 1.1 panX = 200 / 1.1 - 200 ≈ -18.18, and (200 - 18.18) * 1.1 = 200.
        zoom = Math.max(0.5, Math.min(2.0, zoom * (1 + sy * 0.1)));
        panX = (mx - canvasX()) / zoom - wx;
        panY = (my - canvasY()) / zoom - wy;
        return true;
    }

    public boolean keyPressed(class_11908 ev) {
        int key = ev.comp_4795();
        // While a text input has focus, keys go to it, so Backspace edits text instead of deleting
        // the selection.
        if (FocusManager.hasFocus()) return false;
        if (key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) {
            // The node selection is checked first; a deletion clears that selection and notifies
            // the model.
            if (selectedNodeId != null) {
                model.graph().removeNode(selectedNodeId);
                selectedNodeId = null;
                model.notifyGraphChanged();
                return true;
            } else if (selectedEdgeId != null) {
                model.graph().removeEdge(selectedEdgeId);
                selectedEdgeId = null;
                model.notifyGraphChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Typed characters are never handled here; text entry goes through the focused input.
     */
    public boolean charTyped(class_11905 ev) { return false; }
}
