/*
 * Shows a tree of the folders and `.ccs` files under a scripts folder, and lets the user select,
 * open, create, rename and delete them with the mouse and keys. Each render call rebuilds the
 * `entries` list of on-screen row positions, and `mouseClicked` hit-tests against that list, so
 * clicks act on the layout of the last rendered frame. `renderHeader` computes the header button
 * rectangles the same way, and `mouseClicked` reads them. Modal states are held in fields and
 * checked in a fixed order by the input handlers: the context menu, the delete confirmation, and
 * the rename and new-item inputs. Changes on disk go through `java.io.File`, and the `onOpen`,
 * `onRename` and `onDelete` callbacks tell the owner about them.
 */
package net.pelleto.tutlaccseditor.client.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.pelleto.tutlaccseditor.client.ui.focus.FocusManager;
import net.pelleto.tutlaccseditor.client.ui.focus.SimpleTextInput;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class FileManagerPanel {

    private final class_327 font;

    /**
     * Panel bounds set by setBounds; every layout and hit-test computation is relative to them,
     * and they are all zero until setBounds is first called.
     */
    private int x, y, w, h;

    private Consumer<File> onOpen;
    private BiConsumer<File, File> onRename;
    private Consumer<File> onDelete;

    /**
     * Pixel offset of the list; mouseScrolled keeps it at or above 0, but nothing caps it, so the
     * list can scroll past its last row.
     */
    private double scrollY = 0;
    /**
     * Absolute path of the selected row, compared against File.getAbsolutePath strings; clicking
     * an already selected file opens it.
     */
    private String selected = null;
    /**
     * Non-null while a row is being renamed; that row is drawn from renameText instead of its file
     * name.
     */
    private String renamingPath = null;
    private String renameText = "";
    private final SimpleTextInput renameInput;
    private boolean creatingNew = false;
    private boolean creatingNewDir = false;
    /**
     * Null means the scripts root: startNew and startNewInContext store null when the parent
     * equals rootDir().
     */
    private File createInDir = null;
    private String newName = "";
    private final SimpleTextInput newInput;

    private boolean ctxOpen = false;
    /**
     * Raw right-click position; the menu's drawn position is clamped from it by the same formula
     * in renderContextMenu and handleContextMenuClick, which must stay identical.
     */
    private int ctxX, ctxY;
    /**
     * Null when the right-click hit no row; Rename and Delete are then disabled.
     */
    private String ctxTargetPath = null;
    /**
     * Order matters: handleContextMenuClick and renderContextMenu refer to items by index, with 2
     * and 3 being the ones that need a target.
     */
    private static final String[] CTX_ITEMS = {"New File", "New Folder", "Rename", "Delete"};
    private static final int CTX_W = 88, CTX_ITEM_H = 14;

    /**
     * Set by deleteFile; nothing is removed from disk until the confirmation is accepted by click
     * or Enter.
     */
    private String pendingDeletePath = null;

    /**
     * Absolute paths of open folders; deleteRecursive removes deleted folders from it.
     */
    private final Set<String> expanded = new HashSet<>();

    private static final int HEADER_H = 22;
    private static final int ROW_H = 16;
    private static final int INDENT_W = 10;

    @Environment(EnvType.CLIENT)
    private record Entry(String path, boolean isDir, int ry, int depth) {}
    private List<Entry> entries = new ArrayList<>();

    /**
     * Header button hit boxes written by renderHeader; before the first render their widths are 0,
     * so inRect never matches them.
     */
    private int hbFileX, hbFileW, hbDirX, hbDirW, hbBtnY;

    public FileManagerPanel(class_327 font) {
        this.font = font;
        // Each input reads and writes its text field through these lambdas; the submit handler
        // commits and the escape handler cancels.
        renameInput = new SimpleTextInput(() -> renameText, s -> renameText = s)
                .onSubmit(this::commitRename).onEscape(this::cancelRename);
        newInput = new SimpleTextInput(() -> newName, s -> newName = s)
                .onSubmit(this::commitNew).onEscape(this::cancelNew);
    }

    /**
     * Fluent setters; a callback may stay null, since every call site checks for null first.
     */
    public FileManagerPanel onOpen(Consumer<File> c) {
        this.onOpen = c;
        return this;
    }

    public FileManagerPanel onRename(BiConsumer<File, File> c) {
        this.onRename = c;
        return this;
    }

    public FileManagerPanel onDelete(Consumer<File> c) {
        this.onDelete = c;
        return this;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Draws the panel, header and clipped list, then the confirmation and the context menu last so
     * they sit on top of the rows.
     */
    public void render(class_332 gg, int mx, int my) {
        gg.method_25294(x, y, x + w, y + h, Theme.BG_PANEL);
        gg.method_51742(x + w - 1, y, y + h, Theme.BORDER);

        renderHeader(gg, mx, my);

        int listY = y + HEADER_H;
        // This call is paired with method_44380 in the finally block, so the pair is closed even
        // if listing the folder throws.
        gg.method_44379(x, listY, x + w, y + h);
        try {
            entries = new ArrayList<>();
            // One-element array so the recursive renderDir calls share and advance one running y;
            // e.g. with y=100 and scrollY=0 the first row is at 124 and the next at 140.
            int[] ry = {listY + 2 - (int) scrollY};
            File root = rootDir();
            if (root.exists() && root.isDirectory()) {
                renderDir(gg, root, 0, ry, mx, my);
            } else {
                gg.method_51433(font, "No scripts folder", x + 4, listY + 4, Theme.TEXT_DIM, false);
            }
        } finally {
            gg.method_44380();
        }

        if (pendingDeletePath != null) renderConfirmDelete(gg, mx, my);

        if (ctxOpen) renderContextMenu(gg, mx, my);
    }

    private void renderHeader(class_332 gg, int mx, int my) {
        gg.method_25294(x, y, x + w, y + HEADER_H, Theme.BG_HEADER);
        gg.method_51738(x, x + w, y + HEADER_H - 1, Theme.BG_HEADER_LINE);
        gg.method_51433(font, "EXPLORER", x + 6, y + 7, Theme.TEXT_DIM, false);

        String lblFile = "+File";
        String lblDir = "+Folder";
        int pad = 4;
        hbDirW = font.method_1727(lblDir) + pad * 2;
        hbFileW = font.method_1727(lblFile) + pad * 2;
        hbDirX = x + w - hbDirW - 3;
        hbFileX = hbDirX - hbFileW - 3;
        hbBtnY = y + 6;

        boolean fileHover = inRect(mx, my, hbFileX, hbBtnY, hbFileW, 12);
        boolean dirHover = inRect(mx, my, hbDirX, hbBtnY, hbDirW, 12);
        gg.method_25294(hbFileX, hbBtnY, hbFileX + hbFileW, hbBtnY + 12, fileHover ? Theme.BORDER : Theme.argb(50, 40, 40, 70));
        gg.method_25294(hbDirX, hbBtnY, hbDirX + hbDirW, hbBtnY + 12, dirHover ? Theme.BORDER : Theme.argb(50, 40, 40, 70));
        gg.method_51433(font, lblFile, hbFileX + pad, hbBtnY + 2, fileHover ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY, false);
        gg.method_51433(font, lblDir, hbDirX + pad, hbBtnY + 2, dirHover ? Theme.GOLD : Theme.TEXT_DIM, false);
    }

    /**
     * Walks one folder depth-first, adding a row per shown child and recursing into expanded
     * folders so their children appear right under them.
     */
    private void renderDir(class_332 gg, File dir, int depth, int[] ry, int mx, int my) {
        // The new-item input row is placed before the other children of the folder it targets.
        if (creatingNew) {
            File target = createInDir != null ? createInDir : rootDir();
            if (dir.equals(target)) renderNewInputRow(gg, mx, my, ry, depth);
        }

        File[] files = dir.listFiles();
        if (files == null) return;
        // Folders sort before files, then names compare case-insensitively, e.g. folder "zeta",
        // then "Alpha.ccs", then "beta.ccs".
        Arrays.sort(files, (a, b) -> {
            if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });

        for (File f : files) {
            // Files without the .ccs suffix get no row and no entry at all.
            if (!f.isDirectory() && !f.getName().endsWith(".ccs")) continue;
            int rowY = ry[0];
            ry[0] += ROW_H;
            // Every shown row is recorded, even off-screen ones, so mouseClicked can match any row
            // inside the panel.
            entries.add(new Entry(f.getAbsolutePath(), f.isDirectory(), rowY, depth));
            // A row counts as visible if any part of it overlaps the area below the header.
            boolean visible = rowY + ROW_H >= y + HEADER_H && rowY <= y + h;
            if (visible) {
                boolean sel = f.getAbsolutePath().equals(selected);
                boolean hov = inRect(mx, my, x, rowY, w - 1, ROW_H);
                if (sel) {
                    gg.method_25294(x, rowY, x + w - 1, rowY + ROW_H, Theme.argb(60, 172, 137, 41));
                } else if (hov) {
                    gg.method_25294(x, rowY, x + w - 1, rowY + ROW_H, Theme.argb(25, 150, 160, 200));
                }

                if (renamingPath != null && renamingPath.equals(f.getAbsolutePath())) {
                    renderRenameRow(gg, f, depth, rowY);
                } else {
                    renderFileRow(gg, f, depth, rowY, mx, my, sel, hov);
                }
            }
            if (f.isDirectory() && expanded.contains(f.getAbsolutePath())) {
                renderDir(gg, f, depth + 1, ry, mx, my);
            }
        }
    }

    private void renderNewInputRow(class_332 gg, int mx, int my, int[] ry, int depth) {
        int rowY = ry[0];
        ry[0] += ROW_H;
        // ry advances before the visibility check so a scrolled-away input row still reserves its
        // height; this row is never added to entries.
        if (rowY + ROW_H < y + HEADER_H || rowY > y + h) return;
        int indent = x + 4 + depth * INDENT_W;
        gg.method_25294(x, rowY, x + w, rowY + ROW_H, Theme.BG_INPUT);
        gg.method_73198(x + 2, rowY + 1, w - 4, ROW_H - 2, Theme.GOLD);
        String icon = creatingNewDir ? "▸" : "·";
        gg.method_51433(font, icon, indent, rowY + 4, Theme.TEXT_DIM, false);
        int textX = indent + INDENT_W;
        String display = newName;
        gg.method_51433(font, display, textX, rowY + 4, Theme.TEXT_PRIMARY, false);
        // Blinks the caret: millis/500 alternates between even and odd every 500 ms. The caret
        // index is clamped to the text length before measuring.
        if (FocusManager.isFocused(newInput) && (System.currentTimeMillis() / 500) % 2 == 0) {
            int caretPos = Math.min(newInput.caret(), display.length());
            int cx = textX + font.method_1727(display.substring(0, caretPos));
            gg.method_25294(cx, rowY + 3, cx + 1, rowY + ROW_H - 3, Theme.GOLD);
        }
    }

    private void renderRenameRow(class_332 gg, File f, int depth, int rowY) {
        int indent = x + 4 + depth * INDENT_W;
        gg.method_25294(x + 1, rowY + 1, x + w - 2, rowY + ROW_H - 1, Theme.BG_INPUT);
        gg.method_73198(x + 2, rowY + 1, w - 4, ROW_H - 2, Theme.GOLD);
        String icon = f.isDirectory() ? (expanded.contains(f.getAbsolutePath()) ? "▾" : "▸") : "·";
        gg.method_51433(font, icon, indent, rowY + 4, Theme.TEXT_DIM, false);
        int textX = indent + INDENT_W;
        String rv = renameText;
        gg.method_51433(font, rv, textX, rowY + 4, Theme.TEXT_PRIMARY, false);
        if (FocusManager.isFocused(renameInput) && (System.currentTimeMillis() / 500) % 2 == 0) {
            int caretPos = Math.min(renameInput.caret(), rv.length());
            int cx = textX + font.method_1727(rv.substring(0, caretPos));
            gg.method_25294(cx, rowY + 3, cx + 1, rowY + ROW_H - 3, Theme.GOLD);
        }
    }

    private void renderFileRow(class_332 gg, File f, int depth, int rowY, int mx, int my, boolean sel, boolean hov) {
        int indent = x + 4 + depth * INDENT_W;
        if (f.isDirectory()) {
            String arrow = expanded.contains(f.getAbsolutePath()) ? "▾" : "▸";
            gg.method_51433(font, arrow, indent, rowY + 4, Theme.TEXT_SECONDARY, false);
            gg.method_51433(font, f.getName(), indent + INDENT_W, rowY + 4, Theme.TEXT_PRIMARY, false);
        } else {
            gg.method_51433(font, "·", indent, rowY + 4, Theme.TEXT_DIM, false);
            String name = f.getName();
            // The suffix is hidden in the tree; rename and create add it back.
            if (name.endsWith(".ccs")) name = name.substring(0, name.length() - 4);
            // Width left after the indent, icon column and margins; e.g. w=150 at depth 1 gives
            // 150-4-10-10-4 = 122.
            int maxW = w - 4 - depth * INDENT_W - INDENT_W - 4;
            while (name.length() > 1 && font.method_1727(name) > maxW) name = name.substring(0, name.length() - 1);
            gg.method_51433(font, name, indent + INDENT_W, rowY + 4, Theme.TEXT_SECONDARY, false);
        }
        if (hov || sel) {
            // The × sits 13 px from the right edge; mouseClicked tests the same 10-px-wide
            // rectangle.
            int dx = x + w - 13;
            boolean dh = inRect(mx, my, dx, rowY, 10, ROW_H);
            gg.method_51433(font, "×", dx, rowY + 4, dh ? Theme.ERROR_RED : Theme.TEXT_DIM, false);
        }
    }

    private void renderContextMenu(class_332 gg, int mx, int my) {
        // With four items, menuH = 4*14+4 = 60. The menu is kept 2 px inside the right edge and
        // moved up if it would overflow the bottom; the top check runs last, so it wins when the
        // panel is too short.
        int menuH = CTX_ITEMS.length * CTX_ITEM_H + 4;
        int cx = Math.min(ctxX, x + w - CTX_W - 2);
        int cy = ctxY;
        if (cy + menuH > y + h) cy = y + h - menuH - 2;
        if (cy < y + HEADER_H) cy = y + HEADER_H + 2;

        gg.method_25294(cx, cy, cx + CTX_W, cy + menuH, Theme.BG_PANEL);
        gg.method_73198(cx, cy, CTX_W, menuH, Theme.BORDER);

        for (int i = 0; i < CTX_ITEMS.length; i++) {
            int iy = cy + 2 + i * CTX_ITEM_H;
            boolean disabled = (i == 2 || i == 3) && ctxTargetPath == null;
            boolean hover = !disabled && inRect(mx, my, cx, iy, CTX_W, CTX_ITEM_H);
            if (hover) gg.method_25294(cx + 1, iy, cx + CTX_W - 1, iy + CTX_ITEM_H, Theme.argb(80, 150, 160, 200));
            gg.method_51433(font, CTX_ITEMS[i], cx + 6, iy + 3, disabled ? Theme.TEXT_DIM : Theme.TEXT_PRIMARY, false);
        }
    }

    private void renderConfirmDelete(class_332 gg, int mx, int my) {
        File f = new File(pendingDeletePath);
        // The dialog is pinned to the bottom of the panel; handleConfirmDeleteClick repeats this
        // geometry to hit-test the buttons.
        int dw = w - 8, dh = 46;
        int dx = x + 4, dy = y + h - dh - 4;

        gg.method_25294(dx, dy, dx + dw, dy + dh, Theme.BG_PANEL);
        gg.method_73198(dx, dy, dw, dh, Theme.ERROR_RED);

        String title = f.isDirectory() ? "Delete folder?" : "Delete file?";
        gg.method_51433(font, title, dx + 4, dy + 5, Theme.TEXT_PRIMARY, false);
        gg.method_51433(font, f.getName(), dx + 4, dy + 15, Theme.ERROR_RED, false);

        int btnW = 28, btnH = 12, yb = dy + dh - btnH - 5;
        // Yes sits left of center and No right; e.g. with dw=142, Yes starts at dx+39 and No at
        // dx+75.
        int yesX = dx + dw / 2 - btnW - 4;
        int noX = dx + dw / 2 + 4;

        boolean yh = inRect(mx, my, yesX, yb, btnW, btnH);
        boolean nh = inRect(mx, my, noX, yb, btnW, btnH);

        gg.method_25294(yesX, yb, yesX + btnW, yb + btnH, yh ? Theme.ERROR_RED : Theme.BG_HEADER);
        gg.method_25294(noX, yb, noX + btnW, yb + btnH, nh ? Theme.BORDER : Theme.BG_HEADER);
        gg.method_73198(yesX, yb, btnW, btnH, Theme.ERROR_RED);
        gg.method_73198(noX, yb, btnW, btnH, Theme.BORDER);
        gg.method_51433(font, "Yes", yesX + (btnW - font.method_1727("Yes")) / 2, yb + 2, Theme.TEXT_PRIMARY, false);
        gg.method_51433(font, "No", noX + (btnW - font.method_1727("No")) / 2, yb + 2, Theme.TEXT_PRIMARY, false);
    }

    /**
     * Any click inside the panel is consumed (returns true). The order is: the open menu, the
     * pending confirmation, the header buttons, the rest of the header, right-click, then
     * left-click on rows.
     */
    public boolean mouseClicked(class_11909 ev) {
        int mx = (int) ev.comp_4798();
        int my = (int) ev.comp_4799();
        if (!inRect(mx, my, x, y, w, h)) return false;

        if (ctxOpen) {
            handleContextMenuClick(mx, my, ev);
            return true;
        }
        if (pendingDeletePath != null) {
            handleConfirmDeleteClick(mx, my);
            return true;
        }

        if (inRect(mx, my, hbFileX, hbBtnY, hbFileW, 12)) {
            startNew(false);
            return true;
        }
        if (inRect(mx, my, hbDirX, hbBtnY, hbDirW, 12)) {
            startNew(true);
            return true;
        }
        // Clicks elsewhere in the header do nothing but are still consumed.
        if (my < y + HEADER_H) return true;

        // Right-click opens the context menu and cancels any edit in progress
        if (ev.method_74245() == 1) {
            // A right-click below every row leaves the target null, so the menu offers only
            // creation in the root.
            ctxTargetPath = null;
            for (Entry e : entries) {
                // Rows are matched by y alone, since each spans the panel width.
                if (my >= e.ry() && my < e.ry() + ROW_H) {
                    ctxTargetPath = e.path();
                    selected = e.path();
                    break;
                }
            }
            ctxX = mx;
            ctxY = my;
            ctxOpen = true;
            if (renamingPath != null) cancelRename();
            if (creatingNew) cancelNew();
            return true;
        }

        // While renaming, a left click only cancels the rename; while creating, clicks are ignored
        // so the input keeps focus.
        if (renamingPath != null) { cancelRename(); return true; }
        if (creatingNew) return true;

        for (Entry e : entries) {
            if (my >= e.ry() && my < e.ry() + ROW_H) {
                File f = new File(e.path());
                int dx = x + w - 13;
                // The × hit box is checked before the row's own action, so clicking it never
                // toggles or opens.
                if (inRect(mx, my, dx, e.ry(), 10, ROW_H)) {
                    deleteFile(f);
                    return true;
                }
                if (f.isDirectory()) {
                    String p = e.path();
                    // Clicking a folder toggles it open or closed and selects it.
                    if (expanded.contains(p)) expanded.remove(p);
                    else expanded.add(p);
                    selected = p;
                } else {
                    // A file's first click selects it, and a second click on the selected file
                    // opens it.
                    if (f.getAbsolutePath().equals(selected)) {
                        if (onOpen != null) onOpen.accept(f);
                    } else {
                        selected = f.getAbsolutePath();
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Recomputes the clamped menu position exactly as renderContextMenu does, so clicks line up
     * with what was drawn.
     */
    private void handleContextMenuClick(int mx, int my, class_11909 ev) {
        int menuH = CTX_ITEMS.length * CTX_ITEM_H + 4;
        int cx = Math.min(ctxX, x + w - CTX_W - 2);
        int cy = ctxY;
        if (cy + menuH > y + h) cy = y + h - menuH - 2;
        if (cy < y + HEADER_H) cy = y + HEADER_H + 2;

        if (inRect(mx, my, cx, cy, CTX_W, menuH)) {
            // Turns y into an item index, e.g. cy=100 and my=131 give (131-100-2)/14 = 2, Rename;
            // the 2-px bottom padding gives index 4, which is ignored.
            int i = (my - cy - 2) / CTX_ITEM_H;
            if (i >= 0 && i < CTX_ITEMS.length) {
                boolean disabled = (i == 2 || i == 3) && ctxTargetPath == null;
                if (!disabled) {
                    switch (i) {
                        case 0 -> startNewInContext(false);
                        case 1 -> startNewInContext(true);
                        // Rename returns early, closing the menu but leaving ctxTargetPath as it
                        // was.
                        case 2 -> { if (ctxTargetPath != null) { startRename(new File(ctxTargetPath)); ctxOpen = false; return; } }
                        case 3 -> { if (ctxTargetPath != null) deleteFile(new File(ctxTargetPath)); }
                    }
                }
            }
        }
        // Any click closes the menu, whether it hit an item, a disabled item or somewhere else in
        // the panel.
        ctxOpen = false;
        ctxTargetPath = null;
    }

    private void handleConfirmDeleteClick(int mx, int my) {
        int dw = w - 8, dh = 46;
        int dx = x + 4, dy = y + h - dh - 4;
        int btnW = 28, btnH = 12, yb = dy + dh - btnH - 5;
        int yesX = dx + dw / 2 - btnW - 4;
        int noX = dx + dw / 2 + 4;

        // Clicks outside both buttons leave the dialog open.
        if (inRect(mx, my, yesX, yb, btnW, btnH)) {
            commitDelete(new File(pendingDeletePath));
            pendingDeletePath = null;
        } else if (inRect(mx, my, noX, yb, btnW, btnH)) {
            pendingDeletePath = null;
        }
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (!inRect((int) mx, (int) my, x, y, w, h)) return false;
        // Each unit of delta moves 32 px (two rows); positive delta scrolls toward the top, and
        // the result is clamped at 0.
        scrollY = Math.max(0, scrollY - delta * ROW_H * 2);
        return true;
    }

    public boolean keyPressed(class_11908 ev) {
        if (ctxOpen) {
            // While the menu is open, Escape closes it and every other key is swallowed.
            if (ev.comp_4795() == GLFW.GLFW_KEY_ESCAPE) ctxOpen = false;
            return true;
        }
        // While the dialog is open, Escape dismisses it, Enter confirms it, and every other key is
        // swallowed.
        if (pendingDeletePath != null) {
            if (ev.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { pendingDeletePath = null; return true; }
            if (ev.comp_4795() == GLFW.GLFW_KEY_ENTER || ev.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) {
                commitDelete(new File(pendingDeletePath));
                pendingDeletePath = null;
                return true;
            }
            return true;
        }
        // While any input holds focus, the key is returned unhandled, so F2 and Delete do not act
        // during typing.
        if (FocusManager.hasFocus()) return false;
        int key = ev.comp_4795();
        // F2 renames and Delete asks to delete the selected path; neither checks that the path
        // still exists.
        if (selected != null && key == GLFW.GLFW_KEY_F2) { startRename(new File(selected)); return true; }
        if (selected != null && key == GLFW.GLFW_KEY_DELETE) { deleteFile(new File(selected)); return true; }
        return false;
    }

    public boolean charTyped(class_11905 ev) {
        // Never consumes typed characters.
        return false;
    }

    public boolean contains(int mx, int my) {
        return inRect(mx, my, x, y, w, h);
    }

    private void startRename(File f) {
        renamingPath = f.getAbsolutePath();
        // Files are edited without their .ccs suffix and folders by their full name; the caret
        // starts at the end.
        renameText = f.isDirectory() ? f.getName() :
                f.getName().endsWith(".ccs") ? f.getName().substring(0, f.getName().length() - 4) : f.getName();
        FocusManager.focus(renameInput);
        renameInput.setCaret(renameText.length());
    }

    /**
     * Renames within the same parent. A blank name after trimming renames nothing, but the edit
     * still ends. Files get .ccs appended, e.g. "foo" becomes "foo.ccs". The callback and
     * selection change only if renameTo succeeds.
     */
    private void commitRename() {
        if (renamingPath == null) return;
        File f = new File(renamingPath);
        String name = renameText.trim();
        if (!name.isEmpty()) {
            if (!f.isDirectory() && !name.endsWith(".ccs")) name = name + ".ccs";
            File dest = new File(f.getParentFile(), name);
            if (f.renameTo(dest)) {
                if (onRename != null) onRename.accept(f, dest);
                selected = dest.getAbsolutePath();
            }
        }
        renamingPath = null;
        FocusManager.clear();
    }

    private void cancelRename() {
        renamingPath = null;
        FocusManager.clear();
    }

    /**
     * Picks where new items go: a selected folder itself, a selected file's parent, or the root
     * when nothing is selected.
     */
    private File resolveParentDir() {
        if (selected != null) {
            File sel = new File(selected);
            return sel.isDirectory() ? sel : sel.getParentFile();
        }
        return rootDir();
    }

    private void startNew(boolean isDir) {
        File parent = resolveParentDir();
        // Opens the parent chain so the input row is actually drawn.
        expandToDir(parent);
        // Stored as null for the root so the root case has one representation.
        createInDir = parent.equals(rootDir()) ? null : parent;
        creatingNew = true;
        creatingNewDir = isDir;
        newName = "";
        FocusManager.focus(newInput);
    }

    /**
     * Same as startNew, but the parent comes from the right-clicked row rather than the selection.
     */
    private void startNewInContext(boolean isDir) {
        File ctx = ctxTargetPath != null ? new File(ctxTargetPath) : null;
        File parent;
        if (ctx == null) {
            parent = rootDir();
        } else if (ctx.isDirectory()) {
            parent = ctx;
            expanded.add(ctx.getAbsolutePath());
        } else {
            parent = ctx.getParentFile();
        }
        expandToDir(parent);
        createInDir = parent.equals(rootDir()) ? null : parent;
        creatingNew = true;
        creatingNewDir = isDir;
        newName = "";
        FocusManager.focus(newInput);
    }

    /**
     * Creates the typed item under createInDir or the root; mkdirs first makes sure the parent
     * exists. A blank name just closes the prompt.
     */
    private void commitNew() {
        String name = newName.trim();
        if (!name.isEmpty()) {
            File parent = createInDir != null ? createInDir : rootDir();
            parent.mkdirs();
            if (creatingNewDir) {
                File dir = new File(parent, name);
                // mkdir fails if the name already exists, in which case nothing is selected, but
                // the prompt still closes.
                if (dir.mkdir()) {
                    selected = dir.getAbsolutePath();
                    expanded.add(dir.getAbsolutePath());
                }
            } else {
                if (!name.endsWith(".ccs")) name = name + ".ccs";
                File f = new File(parent, name);
                try {
                    // createNewFile returns false for an existing file, so an existing file is
                    // neither selected nor opened. On an IO error the prompt stays open with the
                    // name.
                    if (f.createNewFile()) {
                        selected = f.getAbsolutePath();
                        if (onOpen != null) onOpen.accept(f);
                    }
                } catch (Exception e) { return; }
            }
        }
        creatingNew = false;
        createInDir = null;
        FocusManager.clear();
    }

    private void cancelNew() {
        creatingNew = false;
        createInDir = null;
        FocusManager.clear();
    }

    /**
     * Only opens the confirmation dialog; commitDelete does the work.
     */
    private void deleteFile(File f) {
        pendingDeletePath = f.getAbsolutePath();
    }

    /**
     * Calls onDelete for each file under a folder (not for subfolders) before removing anything,
     * then deletes. Results of the delete calls are ignored, and the selection clears only if it
     * was the deleted path itself.
     */
    private void commitDelete(File f) {
        if (f.isDirectory()) {
            collectFiles(f).forEach(child -> { if (onDelete != null) onDelete.accept(child); });
            deleteRecursive(f);
        } else {
            if (onDelete != null) onDelete.accept(f);
            f.delete();
        }
        if (f.getAbsolutePath().equals(selected)) selected = null;
    }

    /**
     * Lists every file at any depth beneath dir, whatever its suffix; folders that cannot be
     * listed add nothing.
     */
    private List<File> collectFiles(File dir) {
        List<File> out = new ArrayList<>();
        File[] ch = dir.listFiles();
        if (ch != null) {
            for (File c : ch) {
                if (c.isDirectory()) out.addAll(collectFiles(c));
                else out.add(c);
            }
        }
        return out;
    }

    /**
     * Deletes children first so each folder is empty by the time its own delete runs, and drops it
     * from the expanded set.
     */
    private void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] ch = f.listFiles();
            if (ch != null) {
                for (File c : ch) deleteRecursive(c);
            }
        }
        f.delete();
        expanded.remove(f.getAbsolutePath());
    }

    /**
     * Marks dir and each ancestor open, stopping before the root, e.g. root/a/b adds root/a/b and
     * root/a. A dir outside the root would walk up to the filesystem root.
     */
    private void expandToDir(File dir) {
        File root = rootDir();
        File f = dir;
        while (f != null && !f.equals(root)) {
            expanded.add(f.getAbsolutePath());
            f = f.getParentFile();
        }
    }

    /**
     * Builds a new File on each call; the scripts path is resolved against
     * class_310.method_1551().field_1697.
     */
    private File rootDir() {
        return new File(class_310.method_1551().field_1697, ".clickcrystals/scripts");
    }

    /**
     * Half-open test: left and top edges are inside, right and bottom are not, so a width or
     * height of zero or less never matches.
     */
    private boolean inRect(int mx, int my, int rx, int ry, int rw, int rh) {
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }
}
