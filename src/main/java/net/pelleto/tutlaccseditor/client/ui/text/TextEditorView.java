/*
 * Edits the script text held in an EditorModel and draws it as a scrollable, syntax-coloured code
 * panel. The model's code string is the only buffer: each edit reads a fresh line list through
 * lines(), changes it, and commits it with setLines, which saves an undo snapshot first. The
 * caret, the selection anchor and the scroll offsets are shared by drawing, mouse hit-testing, key
 * handling, find/replace and autocomplete, and lines() pulls the caret back inside the text
 * whenever the model has shrunk. render must run before mouse clicks can reach the find bar,
 * because drawing the bar is what records its hit rectangles. keyPressed checks keys in a fixed
 * order: Ctrl shortcuts, Escape, a focused find input, the autocomplete popup, find navigation,
 * then ordinary caret movement and editing.
 */
package net.pelleto.tutlaccseditor.client.ui.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.pelleto.tutlaccseditor.client.ccs.EditorModel;
import net.pelleto.tutlaccseditor.client.ccs.Lists;
import net.pelleto.tutlaccseditor.client.ccs.NodeDef;
import net.pelleto.tutlaccseditor.client.ccs.NodeRegistry;
import net.pelleto.tutlaccseditor.client.ccs.Tokenizer;
import net.pelleto.tutlaccseditor.client.ccs.Validator;
import net.pelleto.tutlaccseditor.client.ui.CCSEditorScreen;
import net.pelleto.tutlaccseditor.client.ui.ScriptTab;
import net.pelleto.tutlaccseditor.client.ui.Theme;
import net.pelleto.tutlaccseditor.client.ui.focus.FocusManager;
import net.pelleto.tutlaccseditor.client.ui.focus.SimpleTextInput;
import org.lwjgl.glfw.GLFW;

/**
 * Text editor panel for the CCS code area.
 *
 * <h3>Features</h3>
 * <ul>
 *   <li>Syntax highlighting via {@link Tokenizer}</li>
 *   <li>Autocomplete popup — navigable with arrows, accepted with Tab</li>
 *   <li>Selection — shift+arrows / shift+click / drag</li>
 *   <li>Undo / Redo (Ctrl+Z / Ctrl+Y) with a snapshot stack</li>
 *   <li>Copy / Cut / Paste via system clipboard (Ctrl+C/X/V)</li>
 *   <li>Auto-indent, Tab-as-indent, auto-closing brackets and quotes</li>
 *   <li>Error highlight on problem lines</li>
 *   <li>Find bar (Ctrl+F) with next/prev navigation; Find & Replace bar (Ctrl+H)</li>
 *   <li>Bracket matching highlight</li>
 *   <li>No line wrapping (horizontal scroll used instead)</li>
 * </ul>
 *
 * <h3>Key design choices</h3>
 * <ul>
 *   <li>All buffer operations go through {@link #setLines} so undo snapshots and
 *       {@link EditorModel#setCodeFromText} stay in sync.</li>
 *   <li>The find/replace bar is drawn as an in-view overlay panel.</li>
 *   <li>Find/Replace text inputs use {@link SimpleTextInput} + {@link FocusManager}.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class TextEditorView {

    // ── Fields ────────────────────────────────────────────────────────────────

    private final CCSEditorScreen screen;
    /**
     * setModel replaces this; its code string is the buffer that every edit reads through lines()
     * and writes through setLines.
     */
    private EditorModel model;
    /**
     * Every pixel offset along a line is method_1727 of this font applied to the text left of a
     * column, so drawing, hit-testing and scrolling all measure with the same call.
     */
    private final class_327 font;

    /**
     * View bounds in screen pixels, set by setBounds; render, the mouse handlers and the scroll
     * math all read them, so setBounds has to run before the first render.
     */
    private int x, y, w, h;

    // Active line/col (cursor). Selection anchored by selAnchorLine/selAnchorCol.
    private int caretLine = 0;
    /**
     * caretCol is a character index into caretLine and may equal the line length, which puts the
     * caret after the last character.
     */
    private int caretCol = 0;
    /**
     * The selection runs from the anchor to the caret in either direction, and every consumer
     * sorts the two ends first; an anchor sitting exactly on the caret does not count in
     * hasSelection.
     */
    private int selAnchorLine = -1, selAnchorCol = -1; // -1 = no selection

    /**
     * Scroll offsets in pixels, subtracted from every drawn x and y; clampScroll bounds only
     * scrollY.
     */
    private double scrollY = 0, scrollX = 0;
    /**
     * lastBlink is a millisecond timestamp: render flips caretVisible once more than 500 ms have
     * passed, and bumpBlink resets both so the caret shows at once after a move.
     */
    private long lastBlink = 0;
    private boolean caretVisible = true;

    // ── Undo / redo ───────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    private record Snapshot(String code, int caretLine, int caretCol) {}

    /**
     * Both stacks keep the newest snapshot at the head, because push adds to the front. Each
     * snapshot holds the whole code text, not a difference.
     */
    private final Deque<Snapshot> undoStack = new ArrayDeque<>();
    private final Deque<Snapshot> redoStack = new ArrayDeque<>();
    /**
     * When a push takes the undo stack to 201 entries, pollLast drops the oldest one, so at most
     * 200 undo steps are kept.
     */
    private static final int MAX_HISTORY = 200;

    // ── Layout ────────────────────────────────────────────────────────────────

    private final int lineHeight = 14;
    /**
     * Line i is drawn at y + padding + i * lineHeight - scrollY; placeCaretAt runs the same 14 px
     * and 8 px backwards, and ensureCaretVisible and clampScroll use them to bound scrolling.
     */
    private final int padding = 8;

    // ── Autocomplete ──────────────────────────────────────────────────────────

    private boolean acOpen = false;
    /**
     * Holds the filtered, sorted candidates from updateAc; acSel indexes into it and is reset to 0
     * on each rebuild.
     */
    private List<String> acItems = new ArrayList<>();
    private int acSel = 0;
    /**
     * Only the first AC_MAX_VISIBLE items are drawn, each in a row AC_ITEM_H pixels tall.
     */
    private static final int AC_MAX_VISIBLE = 8;
    private static final int AC_ITEM_H = 13;

    // ── Bracket matching ──────────────────────────────────────────────────────

    private int[] bracketMatch = null; // [line1, col1, line2, col2] or null

    // ── Find / Replace overlay ────────────────────────────────────────────────

    private boolean findOpen = false;
    /**
     * replaceOpen matters only while findOpen is set; it adds the second row to the bar.
     */
    private boolean replaceOpen = false;
    private String findText = "";
    private String replaceText = "";
    /**
     * Entries are in document order, as built by rebuildMatches; the length is findText's length
     * at the time of that rebuild.
     */
    private List<int[]> findMatches = new ArrayList<>(); // [line, startCol, length]
    /**
     * Index of the current match in findMatches, or -1 when there are none; navigateFind wraps it
     * around at both ends.
     */
    private int findMatchIdx = -1;
    /**
     * Both inputs read and write findText and replaceText through the lambdas passed in the
     * constructor, so the fields and the inputs never hold separate copies of the text.
     */
    private final SimpleTextInput findInput;
    private final SimpleTextInput replaceInput;

    // Bounds
    private Rect fbBounds;          // whole find bar
    /**
     * These hit rectangles are rebuilt by renderFindBar on each frame while the bar is open. They
     * stay null until the first such frame, which is why handleFindBarClick null-checks each one.
     */
    private Rect fbFindField;
    private Rect fbReplaceField;
    private Rect fbPrevBtn, fbNextBtn, fbCloseBtn, fbRepBtn, fbRepAllBtn;

    @Environment(EnvType.CLIENT)
    private record Rect(int x, int y, int w, int h) {
        /**
         * The test is half-open: a point at x + w or y + h lies outside, so touching rectangles
         * never both claim a pixel.
         */
        boolean has(int mx, int my) { return mx >= x && mx < x+w && my >= y && my < y+h; }
    }

    /**
     * The find row adds up as 5 pad + 140 field + 2 + 28 counter + 2 + three 14 px buttons with
     * two 1 px gaps, ending at 221, which is inside FB_W of 226.
     */
    private static final int FB_W = 226;
    private static final int FB_FIELD_H = 14;
    private static final int FB_BTN_W = 14;
    private static final int FB_COUNT_W = 28;
    private static final int FB_PAD = 5;
    private static final int FB_FIND_FW  = 140;
    private static final int FB_REP_FW   = 167;

    // ── Constructor ───────────────────────────────────────────────────────────

    public TextEditorView(CCSEditorScreen screen, EditorModel model, class_327 font) {
        this.screen = screen;
        this.model  = model;
        this.font   = font;
        // Each change to the find text rebuilds the match list, Enter steps to the next match and
        // Escape closes the bar; the replace input below only stores its text.
        this.findInput = new SimpleTextInput(
                () -> findText,
                s  -> { findText = s; rebuildMatches(); })
                .onSubmit(() -> navigateFind(1))
                .onEscape(this::closeFind);
        this.replaceInput = new SimpleTextInput(
                () -> replaceText,
                s  -> replaceText = s)
                .onEscape(this::closeFind);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void setBounds(int x, int y, int w, int h) { this.x=x; this.y=y; this.w=w; this.h=h; }

    public void setModel(EditorModel m) {
        // Everything tied to the old buffer is reset, undo history included, because its snapshots
        // hold the previous model's text and undoing them would overwrite the new model.
        this.model     = m;
        undoStack.clear();
        redoStack.clear();
        caretLine      = 0;
        caretCol       = 0;
        selAnchorLine  = -1;
        selAnchorCol   = -1;
        scrollX        = 0;
        scrollY        = 0;
        acOpen         = false;
        bracketMatch   = null;
        findOpen       = false;
        findText       = "";
        replaceText    = "";
        findMatches.clear();
        findMatchIdx   = -1;
    }

    /** Save caret and scroll into a {@link ScriptTab} before switching away. */
    public void saveViewState(ScriptTab tab) {
        tab.caretLine = caretLine;
        tab.caretCol  = caretCol;
        tab.scrollX   = scrollX;
        tab.scrollY   = scrollY;
    }

    /** Restore caret and scroll from a {@link ScriptTab} when switching in. */
    public void restoreViewState(ScriptTab tab) {
        caretLine = tab.caretLine;
        caretCol  = tab.caretCol;
        scrollX   = tab.scrollX;
        scrollY   = tab.scrollY;
        // The restored caret may lie past the current text; ensureCaretVisible reaches lines()
        // through clampScroll, which pulls the caret and the anchor back inside.
        ensureCaretVisible();
    }

    // ── Line helpers ──────────────────────────────────────────────────────────

    /**
     * Returns the buffer as a mutable line list. The model's code is the
     * single source of truth; callers mutate the returned list then call
     * {@link #setLines} to commit (with undo snapshot).
     */
    private List<String> lines() {
        // Splitting with limit -1 keeps trailing empty strings, so "a\n" gives two lines and an
        // empty buffer gives one empty line. The list is never empty, which every "size() - 1"
        // clamp relies on. Each call returns a fresh copy, so edits reach the model only through
        // setLines. The model can change from outside this view (save, node edits, AI apply), so
        // the caret and the selection anchor are kept within the text here.
        List<String> ls = new ArrayList<>(List.of(model.code().split("\n", -1)));
        caretLine = Math.min(caretLine, ls.size() - 1);
        caretCol = Math.min(caretCol, ls.get(caretLine).length());
        // An anchor past the last line moves to the end of the last line, so a selection that
        // survives a shortened buffer ends at the end of the text.
        if (selAnchorLine >= ls.size()) { selAnchorLine = ls.size() - 1; selAnchorCol = ls.get(selAnchorLine).length(); }
        if (selAnchorLine >= 0) selAnchorCol = Math.min(selAnchorCol, ls.get(selAnchorLine).length());
        return ls;
    }

    /** Commit a modified line list to the model, pushing an undo snapshot. */
    private void setLines(List<String> ls) {
        // The snapshot is taken before the new text reaches the model, so undo returns to the code
        // as it was before this edit.
        pushHistory();
        model.setCodeFromText(String.join("\n", ls));
    }

    /** Move the caret to {@code line} (0-based) and scroll it into view. */
    public void jumpToLine(int line) {
        List<String> ls = lines();
        caretLine = Math.max(0, Math.min(line, ls.size() - 1));
        caretCol  = 0;
        clearSelection();
        ensureCaretVisible();
    }

    // ── Undo / redo ───────────────────────────────────────────────────────────

    private void pushHistory() {
        undoStack.push(new Snapshot(model.code(), caretLine, caretCol));
        if (undoStack.size() > MAX_HISTORY) undoStack.pollLast();
        // Any new edit empties the redo stack, so redo only replays states that were undone since
        // the last edit.
        redoStack.clear();
    }

    private void undo() {
        if (undoStack.isEmpty()) return;
        // The current state goes onto the redo stack before the restore so that redo can bring it
        // back. The caret is then clamped, because the restored text may be shorter than the
        // position saved with it.
        redoStack.push(new Snapshot(model.code(), caretLine, caretCol));
        Snapshot s = undoStack.pop();
        model.setCodeFromText(s.code());
        caretLine = Math.min(s.caretLine(), lines().size() - 1);
        caretCol = Math.min(s.caretCol(), lines().get(caretLine).length());
        clearSelection();
        ensureCaretVisible();
    }

    private void redo() {
        if (redoStack.isEmpty()) return;
        // Mirror of undo: the current state moves onto the undo stack, so undo and redo can
        // alternate any number of times.
        undoStack.push(new Snapshot(model.code(), caretLine, caretCol));
        Snapshot s = redoStack.pop();
        model.setCodeFromText(s.code());
        caretLine = Math.min(s.caretLine(), lines().size() - 1);
        caretCol = Math.min(s.caretCol(), lines().get(caretLine).length());
        clearSelection();
        ensureCaretVisible();
    }

    // ── Geometry ──────────────────────────────────────────────────────────────

    private int codeAreaX() { return x + Theme.LINE_GUTTER_W; }
    /**
     * codeAreaX and codeAreaW cover the area right of the gutter; text is drawn a further 4 px in,
     * which is the "+ 4" in every column-to-pixel conversion.
     */
    private int codeAreaW() { return w - Theme.LINE_GUTTER_W; }

    // ── Render ────────────────────────────────────────────────────────────────

    public void render(class_332 gg, int mx, int my, float pt) {
        // Backdrop
        gg.method_25294(x, y, x + w, y + h, Theme.BG_MAIN);
        // Gutter
        gg.method_25294(x, y, x + Theme.LINE_GUTTER_W, y + h, Theme.BG_PANEL);

        // Calling lines() here also clamps the caret and the anchor, so every later lookup of
        // caretLine in ls during this frame is in range.
        List<String> ls = lines();
        // Validation runs again on every frame over the whole text; the map is looked up with the
        // 0-based loop index i, and a present entry marks that line as an error line.
        Map<Integer, String> errors = Validator.validate(model.code());
        long now = System.currentTimeMillis();
        // The caret toggles at most once per frame after more than 500 ms, so at a steady frame
        // rate it shows for about half a second and hides for about half a second.
        if ((now - lastBlink) > 500) { caretVisible = !caretVisible; lastBlink = now; }

        // Compute bracket match
        bracketMatch = findBracketMatch(ls);

        // Clip drawing to the view
        gg.method_44379(x, y, x + w, y + h);
        try {
            // Only visible lines are drawn. For example, with scrollY 70 and h 140, firstVis is 5
            // and lastVis is 5 + 10 + 2 = 17, capped at the line count; the two extra rows cover
            // partly visible lines.
            int firstVis = Math.max(0, (int) (scrollY / lineHeight));
            int lastVis  = Math.min(ls.size(), firstVis + (h / lineHeight) + 2);
            for (int i = firstVis; i < lastVis; i++) {
                int ly = y + padding + i * lineHeight - (int) scrollY;
                String line = ls.get(i);
                String errMsg = errors.get(i);

                // Error background
                if (errMsg != null) {
                    gg.method_25294(codeAreaX(), ly - 1, x + w, ly + lineHeight - 1, Theme.ERROR_BG);
                }

                // Find-match highlight
                if (findOpen && !findText.isEmpty()) {
                    // Matching is case-insensitive because both sides are lowercased, and each hit
                    // moves fi on by the search length, so highlights never overlap: "aaaa"
                    // searched with "aa" shows hits at 0 and 2.
                    String lo = line.toLowerCase();
                    String loFind = findText.toLowerCase();
                    for (int fi = 0; (fi = lo.indexOf(loFind, fi)) >= 0; fi = fi + findText.length()) {
                        int hx1 = codeAreaX() + 4 + font.method_1727(line.substring(0, fi)) - (int) scrollX;
                        int hx2 = codeAreaX() + 4 + font.method_1727(line.substring(0, fi + findText.length())) - (int) scrollX;
                        gg.method_25294(hx1, ly - 1, hx2, ly + lineHeight - 1, Theme.argb(55, 200, 200, 50));
                    }
                }
                // Current find match (bright)
                if (findOpen && findMatchIdx >= 0 && findMatchIdx < findMatches.size()) {
                    // The current match is drawn over the faint highlight with alpha 120 instead
                    // of 55, so it stands out among the other hits.
                    int[] fm = findMatches.get(findMatchIdx);
                    // A match that no longer fits its line is not drawn.
                    if (fm[0] == i && fm[1] + fm[2] <= line.length()) {
                        int hx1 = codeAreaX() + 4 + font.method_1727(line.substring(0, fm[1])) - (int) scrollX;
                        int hx2 = codeAreaX() + 4 + font.method_1727(line.substring(0, fm[1] + fm[2])) - (int) scrollX;
                        gg.method_25294(hx1, ly - 1, hx2, ly + lineHeight - 1, Theme.argb(120, 220, 200, 70));
                    }
                }

                // Bracket match
                if (bracketMatch != null) {
                    // bracketMatch holds two (line, col) pairs; b takes the values 0 and 2, so the
                    // bracket next to the caret and its partner each get a box when they are on
                    // this line.
                    for (int b = 0; b < 4; b += 2) {
                        if (bracketMatch[b] == i) {
                            int bc = bracketMatch[b+1];
                            // A column at or past the line end has no character to box, so it is
                            // skipped.
                            if (bc < line.length()) {
                                int bx1 = codeAreaX() + 4 + font.method_1727(line.substring(0, bc)) - (int) scrollX;
                                // The box is one character wide, plus 1 px on each side from the
                                // bx1 - 1 and bx2 + 1 below.
                                int bx2 = bx1 + font.method_1727(line.substring(bc, bc + 1));
                                gg.method_25294(bx1 - 1, ly - 1, bx2 + 1, ly + lineHeight - 1, Theme.argb(70, 180, 160, 60));
                            }
                        }
                    }
                }

                // Line number
                String num = String.valueOf(i + 1);
                int numColor = errMsg != null ? Theme.ERROR_RED : Theme.TEXT_FAINT;
                // Line numbers are 1-based and right-aligned to 4 px before the gutter edge; error
                // lines show their number in ERROR_RED.
                gg.method_51433(font, num, x + Theme.LINE_GUTTER_W - font.method_1727(num) - 4, ly, numColor, false);

                // Selection highlight
                drawSelectionForLine(gg, i, ly, line);

                // Syntax-highlighted tokens
                List<Tokenizer.Token> toks = Tokenizer.tokenize(line, null);
                // cursorX starts at the scrolled text origin and advances by the width of each
                // piece, so tokens land where their columns are.
                int cursorX = codeAreaX() + 4 - (int) scrollX;
                int lastEnd = 0;
                for (Tokenizer.Token t : toks) {
                    // Skip over any gap between tokens
                    if (t.start() > lastEnd) {
                        // Text between tokens is not drawn; only its width moves cursorX on, so
                        // each token still lands at its own column.
                        String gap = line.substring(lastEnd, t.start());
                        cursorX += font.method_1727(gap);
                    }
                    String chunk = line.substring(t.start(), t.end());
                    gg.method_51433(font, chunk, cursorX, ly, t.color(), false);
                    cursorX += font.method_1727(chunk);
                    lastEnd = t.end();
                }
                // Any tail after last token
                if (lastEnd < line.length()) {
                    // Text after the last token, or the whole line when the tokenizer returns
                    // nothing, is drawn in TOK_PLAIN.
                    gg.method_51433(font, line.substring(lastEnd), cursorX, ly, Theme.TOK_PLAIN, false);
                }

                // Caret
                if (i == caretLine && caretVisible) {
                    // The caret is a 1 px wide bar, drawn only during the visible half of the
                    // blink cycle.
                    int col = Math.min(caretCol, line.length());
                    int cx = codeAreaX() + 4 + font.method_1727(line.substring(0, col)) - (int) scrollX;
                    gg.method_25294(cx, ly - 1, cx + 1, ly + lineHeight - 1, Theme.GOLD);
                }
            }
        } finally {
            // The clip is closed in finally, so an exception while drawing a line cannot leave
            // later drawing clipped to this view.
            gg.method_44380();
        }

        // Gutter divider
        gg.method_51742(x + Theme.LINE_GUTTER_W, y, y + h, Theme.BORDER_DIM);

        // Autocomplete dropdown
        if (acOpen && !acItems.isEmpty()) {
            // The popup gets its own clip to the view, because the text clip was already closed
            // above and the popup is drawn after the gutter divider.
            gg.method_44379(x, y, x + w, y + h);
            renderAutocomplete(gg, ls);
            gg.method_44380();
        }

        // Find / Replace bar overlay
        if (findOpen) {
            // The bar is drawn last and outside any clip, so it covers the text. Drawing it also
            // refreshes the rectangles that mouseClicked tests.
            renderFindBar(gg, mx, my);
        }
    }

    // ── Autocomplete popup ────────────────────────────────────────────────────

    private void renderAutocomplete(class_332 gg, List<String> ls) {
        // render has already clamped caretLine through lines(), so this guard only covers a caller
        // that passes a different list.
        if (caretLine >= ls.size()) return;
        String line = ls.get(caretLine);
        int col = Math.min(caretCol, line.length());
        int cpx = codeAreaX() + 4 + font.method_1727(line.substring(0, col)) - (int) scrollX;
        // cpx and cpy give the caret's left edge and its line's top in screen pixels; the popup
        // opens one line below it.
        int cpy = y + padding + caretLine * lineHeight - (int) scrollY;

        int visCount = Math.min(acItems.size(), AC_MAX_VISIBLE);
        // The popup is 160 px wide; with 8 items it is 8 * 13 + 4 = 108 px tall, and with 3 items
        // it is 43 px.
        int popW = 160, popH = visCount * AC_ITEM_H + 4;
        int popX = cpx, popY = cpy + lineHeight;

        // Keep inside the view; flip up if it would go below
        if (popX + popW > x + w - 4) popX = x + w - popW - 4;
        if (popX < codeAreaX()) popX = codeAreaX();
        // If the popup would pass the bottom edge less 4 px, it opens upward, its bottom meeting
        // the top of the caret line.
        if (popY + popH > y + h - 4) popY = cpy - popH;

        gg.method_25294(popX, popY, popX + popW, popY + popH, Theme.BG_PANEL);
        gg.method_73198(popX, popY, popW, popH, Theme.BORDER);

        for (int i = 0; i < visCount; i++) {
            int iy = popY + 2 + i * AC_ITEM_H;
            boolean sel = (i == acSel);
            if (sel) {
                // Only the row at acSel is tinted; other rows keep the panel background.
                gg.method_25294(popX + 1, iy, popX + popW - 1, iy + AC_ITEM_H, Theme.argb(80, 172, 137, 41));
            }
            String item = acItems.get(i);
            // Each candidate is coloured like its token category, so keywords, conditions and
            // commands look as they will once typed.
            int color = completionColor(item);
            gg.method_51433(font, item, popX + 4, iy + 2, color, false);
        }
    }

    /** Returns a color matching the token category of the completion candidate. */
    private int completionColor(String item) {
        // The checks run in order, so a word found in several sets takes the first colour:
        // keyword, then condition, then command.
        if (Tokenizer.isKeyword(item)) return Theme.TOK_KEYWORD;
        if (Lists.CONDITIONS_SET.contains(item)) return Theme.TOK_CONDITION;
        if (NodeRegistry.isKnown(item)) return Theme.TOK_COMMAND;
        return Theme.TOK_PLAIN;
    }

    // ── Find / Replace bar ────────────────────────────────────────────────────

    private void renderFindBar(class_332 gg, int mx, int my) {
        // The bar is 14 + 10 = 24 px tall with one row, and 28 + 15 = 43 px with the replace row.
        int barH = replaceOpen ? FB_FIELD_H * 2 + FB_PAD * 3 : FB_FIELD_H + FB_PAD * 2;
        // The bar is anchored to the view's top-right corner, 4 px in from both edges.
        int bx = x + w - FB_W - 4, by = y + 4;
        fbBounds = new Rect(bx, by, FB_W, barH);

        // Background
        gg.method_25294(bx, by, bx + FB_W, by + barH, Theme.BG_PANEL);
        gg.method_73198(bx, by, FB_W, barH, Theme.BORDER);

        int fY = by + FB_PAD;
        int fX = bx + FB_PAD;

        // Find field
        fbFindField = new Rect(fX, fY, FB_FIND_FW, FB_FIELD_H);
        drawTextField(gg, fbFindField, findInput, FocusManager.isFocused(findInput));

        // Match counter
        int countX = fX + FB_FIND_FW + 2;
        // The counter is empty while there is no search text and reads "0/0" when nothing matches;
        // otherwise it is 1-based, e.g. "2/5" for the second of five matches.
        String countStr = findMatches.isEmpty() ? (findText.isEmpty() ? "" : "0/0")
                : (findMatchIdx + 1) + "/" + findMatches.size();
        gg.method_51433(font, countStr, countX, fY + 3, Theme.TEXT_DIM, false);

        // Next/prev/close buttons
        int btnX = fX + FB_FIND_FW + 2 + FB_COUNT_W + 2;
        // Prev, Next and Close sit in a row 1 px apart, starting 172 px right of fX, after the
        // field and the counter.
        fbPrevBtn = new Rect(btnX, fY, FB_BTN_W, FB_FIELD_H);
        fbNextBtn = new Rect(btnX + FB_BTN_W + 1, fY, FB_BTN_W, FB_FIELD_H);
        fbCloseBtn = new Rect(btnX + FB_BTN_W * 2 + 2, fY, FB_BTN_W, FB_FIELD_H);
        drawBtn(gg, fbPrevBtn, "<", mx, my);
        drawBtn(gg, fbNextBtn, ">", mx, my);
        drawBtn(gg, fbCloseBtn, "x", mx, my);

        // Replace field + buttons
        if (replaceOpen) {
            // The replace row sits one field height plus FB_PAD below the find row.
            int rY = fY + FB_FIELD_H + FB_PAD;
            fbReplaceField = new Rect(fX, rY, FB_REP_FW, FB_FIELD_H);
            drawTextField(gg, fbReplaceField, replaceInput, FocusManager.isFocused(replaceInput));
            int rBtnX = fX + FB_REP_FW + 2;
            int repW = FB_BTN_W + 4;
            fbRepBtn = new Rect(rBtnX, rY, repW, FB_FIELD_H);
            // The All button is 4 px wider than R (22 px against 18 px) so its three-letter label
            // fits.
            fbRepAllBtn = new Rect(rBtnX + repW + 1, rY, repW + 4, FB_FIELD_H);
            drawBtn(gg, fbRepBtn, "R", mx, my);
            drawBtn(gg, fbRepAllBtn, "All", mx, my);
        }
    }

    private void drawTextField(class_332 gg, Rect r, SimpleTextInput inp, boolean focused) {
        gg.method_25294(r.x, r.y, r.x + r.w, r.y + r.h, Theme.BG_INPUT);
        gg.method_73198(r.x, r.y, r.w, r.h, focused ? Theme.GOLD : Theme.BORDER_DIM);
        String v = inp.value();
        // The caret is clamped to the value's length before the substring, so a stale caret cannot
        // make substring throw.
        int caret = Math.min(inp.caret(), v.length());
        int caretPx = font.method_1727(v.substring(0, caret));
        int availW = r.w - 5;
        // Once the caret's pixel offset passes the usable width, the text shifts left to keep the
        // caret in view: with a 140 px field, availW is 135, and a caret at 150 px gives startOff
        // 15.
        int startOff = caretPx > availW ? caretPx - availW : 0;
        // The clip is 2 px in from each side, so shifted text is cut off inside the border.
        gg.method_44379(r.x + 2, r.y, r.x + r.w - 2, r.y + r.h);
        // Selection highlight
        if (focused && inp.isAllSelected()) {
            // When the input is fully selected, the whole field is tinted and the caret is hidden.
            gg.method_25294(r.x + 2, r.y + 1, r.x + r.w - 2, r.y + r.h - 1, Theme.argb(80, 172, 137, 41));
        }
        gg.method_51433(font, v, r.x + 3 - startOff, r.y + 3, Theme.TEXT_PRIMARY, false);
        if (focused && !inp.isAllSelected()) {
            // The field caret blinks from the clock alone in 500 ms halves, apart from the editor
            // caret's own timer.
            boolean blink = (System.currentTimeMillis() / 500) % 2 == 0;
            if (blink) {
                int cx = r.x + 3 + caretPx - startOff;
                gg.method_25294(cx, r.y + 2, cx + 1, r.y + r.h - 2, Theme.GOLD);
            }
        }
        gg.method_44380();
    }

    private void drawBtn(class_332 gg, Rect r, String label, int mx, int my) {
        // Hover uses the same half-open test as click handling, so a highlighted button is exactly
        // the one that a click would hit.
        boolean hov = r.has(mx, my);
        gg.method_25294(r.x, r.y, r.x + r.w, r.y + r.h, hov ? Theme.BORDER : Theme.BG_INPUT);
        int lw = font.method_1727(label);
        // The label is centred horizontally, with a fixed 3 px top inset.
        gg.method_51433(font, label, r.x + (r.w - lw) / 2, r.y + 3, Theme.TEXT_SECONDARY, false);
    }

    // ── Selection rendering ───────────────────────────────────────────────────

    private void drawSelectionForLine(class_332 gg, int lineIdx, int ly, String line) {
        // With no anchor there is nothing to draw; an anchor equal to the caret gives an empty
        // span that the checks below reject.
        if (selAnchorLine < 0) return;
        int aL = selAnchorLine, aC = selAnchorCol;
        int bL = caretLine,    bC = caretCol;
        // The ends are sorted so that (aL, aC) comes first in the document, whichever way the
        // selection was made.
        if (aL > bL || (aL == bL && aC > bC)) {
            int t; t=aL; aL=bL; bL=t; t=aC; aC=bC; bC=t;
        }
        if (lineIdx < aL || lineIdx > bL) return;
        // On the first selected line the highlight starts at the anchor column; on the last it
        // ends at the caret column; lines in between are covered in full.
        int s = (lineIdx == aL) ? aC : 0;
        int e = (lineIdx == bL) ? bC : line.length();
        // When s >= e on any line but the last, the row still gets the 4 px stub below, so a
        // selected empty line or line break stays visible. On the last line an empty span draws
        // nothing.
        if (s >= e) { if (lineIdx >= aL && lineIdx < bL) e = line.length(); else return; }
        // Columns are capped at the line length before measuring, so a stale column cannot throw.
        int x1 = codeAreaX() + 4 + font.method_1727(line.substring(0, Math.min(s, line.length()))) - (int) scrollX;
        int x2 = codeAreaX() + 4 + font.method_1727(line.substring(0, Math.min(e, line.length()))) - (int) scrollX;
        // Extend selection visually past end of line if not last line
        if (lineIdx < bL) x2 += 4;
        gg.method_25294(x1, ly - 1, x2, ly + lineHeight - 1, Theme.argb(64, 172, 137, 41));
    }

    // ── Mouse events ──────────────────────────────────────────────────────────

    public boolean mouseClicked(class_11909 ev) {
        int mx = (int) ev.comp_4798(), my = (int) ev.comp_4799();
        // Clicks outside the view return false so the screen can route them elsewhere.
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;

        // Find bar interactions
        if (findOpen && fbBounds != null && fbBounds.has(mx, my)) {
            // A click anywhere on the bar is consumed, even on empty padding, so it never moves
            // the caret underneath.
            handleFindBarClick(mx, my);
            return true;
        }

        // A click in the text takes focus away from the find inputs, so later keys reach the
        // editor again, and it closes the popup.
        FocusManager.clear();
        acOpen = false;
        // Shift+click selects from the caret (or the existing anchor) to the clicked place.
        boolean shift = (ev.comp_4797() & GLFW.GLFW_MOD_SHIFT) != 0;
        // The anchor is set before the caret moves so it keeps the old caret position; a later
        // shift-click extends the same anchor.
        if (shift) ensureAnchor();
        placeCaretAt(mx, my);
        if (!shift) clearSelection();
        return true;
    }

    private void handleFindBarClick(int mx, int my) {
        if (fbFindField != null && fbFindField.has(mx, my)) {
            FocusManager.focus(findInput);
        } else if (fbReplaceField != null && fbReplaceField.has(mx, my)) {
            FocusManager.focus(replaceInput);
        } else if (fbPrevBtn != null && fbPrevBtn.has(mx, my)) {
            navigateFind(-1);
        } else if (fbNextBtn != null && fbNextBtn.has(mx, my)) {
            navigateFind(1);
        } else if (fbCloseBtn != null && fbCloseBtn.has(mx, my)) {
            closeFind();
        } else if (fbRepBtn != null && fbRepBtn.has(mx, my)) {
            replaceOne();
        } else if (fbRepAllBtn != null && fbRepAllBtn.has(mx, my)) {
            replaceAll();
        }
    }

    /**
     * Nothing needs finishing on release, because mouseDragged already updates the caret while
     * dragging.
     */
    public boolean mouseReleased(class_11909 ev) { return false; }

    public boolean mouseDragged(class_11909 ev, double dx, double dy) {
        int mx = (int) ev.comp_4798(), my = (int) ev.comp_4799();
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;
        // Begin selection anchor on first drag-over
        if (selAnchorLine < 0) { selAnchorLine = caretLine; selAnchorCol = caretCol; }
        placeCaretAt(mx, my);
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double dy) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;
        // One wheel notch with dy 1 scrolls 3 lines, i.e. 42 px, toward the top; positive dy
        // lowers scrollY.
        scrollY = Math.max(0, scrollY - dy * lineHeight * 3);
        clampScroll();
        return true;
    }

    private void placeCaretAt(int mx, int my) {
        List<String> ls = lines();
        // This reverses the line layout: with y 20, scrollY 0 and my 50, (50 - 20 - 8) / 14 gives
        // row 1; rows beyond the text clamp to the first or last line.
        int ly = (my - y - padding + (int) scrollY) / lineHeight;
        ly = Math.max(0, Math.min(ls.size() - 1, ly));
        String line = ls.get(ly);
        int targetX = mx - codeAreaX() - 4 + (int) scrollX;
        int col = 0, acc = 0;
        for (int i = 0; i < line.length(); i++) {
            int cw = font.method_1727(line.substring(i, i + 1));
            // The caret goes before the first character whose midpoint is at or right of the
            // click. With 6 px characters and targetX 8, character 0 has its midpoint at 3 and
            // character 1 at 9, so col is 1.
            if (acc + cw / 2 >= targetX) { col = i; break; }
            acc += cw;
            col = i + 1;
        }
        caretLine = ly;
        caretCol  = col;
        bumpBlink();
    }

    // ── Key events ────────────────────────────────────────────────────────────

    public boolean keyPressed(class_11908 ev) {
        int key   = ev.comp_4795();
        boolean shift = (ev.comp_4797() & GLFW.GLFW_MOD_SHIFT) != 0;
        boolean ctrl  = (ev.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0;

        // ── Ctrl shortcuts ────────────────────────────────────────────────────
        if (ctrl && key == GLFW.GLFW_KEY_F) { openFind(false); return true; }
        // Ctrl+F, Ctrl+H and Ctrl+S are checked before the focus test, so they work while a find
        // input is focused.
        if (ctrl && key == GLFW.GLFW_KEY_H) { openFind(true);  return true; }
        if (ctrl && key == GLFW.GLFW_KEY_S) { screen.saveCurrentTab(); return true; }

        // ── Escape closes autocomplete / find bar ─────────────────────────────
        if (key == GLFW.GLFW_KEY_ESCAPE && !FocusManager.hasFocus()) {
            // Escape is handled here only when no input is focused; a focused input closes the bar
            // through its own onEscape. The popup closes before the find bar does.
            if (acOpen) { acOpen = false; return true; }
            if (findOpen) { closeFind(); return true; }
        }

        // ── Let focused find-bar inputs consume first ─────────────────────────
        if (FocusManager.hasFocus()) {
            // While an input is focused the key is left unhandled here, so none of the editing
            // keys below touch the buffer.
            return false;
        }

        // ── Autocomplete navigation ───────────────────────────────────────────
        if (acOpen && !acItems.isEmpty()) {
            // The selection wraps around: Up from item 0 of 5 gives (0 - 1 + 5) % 5 = 4.
            if (key == GLFW.GLFW_KEY_UP)   { acSel = (acSel - 1 + acItems.size()) % acItems.size(); return true; }
            if (key == GLFW.GLFW_KEY_DOWN) { acSel = (acSel + 1) % acItems.size(); return true; }
            // Tab accepts a completion only while the popup is open; otherwise it falls through to
            // the two-space indent below.
            if (key == GLFW.GLFW_KEY_TAB)  { acceptCompletion(); return true; }
            if (key == GLFW.GLFW_KEY_ESCAPE) { acOpen = false; return true; }
        }

        // ── Find navigation (F3 / Shift+F3) ──────────────────────────────────
        if (findOpen && key == GLFW.GLFW_KEY_F3) {
            // F3 steps forward and Shift+F3 steps back, both wrapping around.
            if (!shift) navigateFind(1); else navigateFind(-1);
            return true;
        }

        // ── Undo / redo ───────────────────────────────────────────────────────
        if (ctrl && key == GLFW.GLFW_KEY_Z && !shift) { undo(); return true; }
        // Plain Ctrl+Z was taken by undo above, so Ctrl+Shift+Z reaches this line and redoes, like
        // Ctrl+Y.
        if (ctrl && (key == GLFW.GLFW_KEY_Y || (key == GLFW.GLFW_KEY_Z && shift))) { redo(); return true; }

        // ── Selection ctrl+A ──────────────────────────────────────────────────
        if (ctrl && key == GLFW.GLFW_KEY_A) {
            // Select all puts the anchor at the start of the text and the caret at the end of the
            // last line.
            List<String> ls = lines();
            selAnchorLine = 0; selAnchorCol = 0;
            caretLine = ls.size() - 1; caretCol = ls.get(ls.size() - 1).length();
            acOpen = false;
            return true;
        }

        // ── Clipboard ─────────────────────────────────────────────────────────
        if (ctrl && key == GLFW.GLFW_KEY_C) { copySelectionToClipboard(); return true; }
        // Cut copies first, because deleteSelection clears the selection that the copy needs.
        if (ctrl && key == GLFW.GLFW_KEY_X) { copySelectionToClipboard(); deleteSelection(); updateAc(); return true; }
        // The autocomplete list is rebuilt after the paste, from the word now left of the caret.
        if (ctrl && key == GLFW.GLFW_KEY_V) { pasteClipboard(); updateAc(); return true; }

        // ── Arrow keys ────────────────────────────────────────────────────────
        if (key == GLFW.GLFW_KEY_LEFT)  { moveCaret(-1, 0, shift); acOpen = false; return true; }
        // Every caret move closes the popup, because its prefix no longer matches the caret
        // position.
        if (key == GLFW.GLFW_KEY_RIGHT) { moveCaret( 1, 0, shift); acOpen = false; return true; }
        if (key == GLFW.GLFW_KEY_UP)    { moveCaret(0, -1, shift); acOpen = false; return true; }
        if (key == GLFW.GLFW_KEY_DOWN)  { moveCaret(0,  1, shift); acOpen = false; return true; }
        if (key == GLFW.GLFW_KEY_HOME)  {
            // Home always goes to column 0; leading spaces are not skipped.
            if (!shift) clearSelection(); else ensureAnchor();
            caretCol = 0; acOpen = false; bumpBlink(); ensureCaretVisible(); return true;
        }
        if (key == GLFW.GLFW_KEY_END) {
            if (!shift) clearSelection(); else ensureAnchor();
            // With shift held, Home and End extend the selection from the existing or a new
            // anchor.
            caretCol = lines().get(caretLine).length(); acOpen = false; bumpBlink(); ensureCaretVisible(); return true;
        }

        // ── Editing ───────────────────────────────────────────────────────────
        if (key == GLFW.GLFW_KEY_BACKSPACE) { backspace(); updateAc(); return true; }
        if (key == GLFW.GLFW_KEY_DELETE)    { delete();    updateAc(); return true; }
        // Enter closes the popup rather than accepting a completion; only Tab accepts.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { newline(); acOpen = false; return true; }
        // Tab inserts two spaces, replacing any selection, as insert does with all text.
        if (key == GLFW.GLFW_KEY_TAB) { insert("  "); updateAc(); return true; } // 2 spaces

        // Unhandled keys return false so the screen can process them.
        return false;
    }

    public boolean charTyped(class_11905 ev) {
        // While a find input is focused, typed characters go to it and not into the code.
        if (FocusManager.hasFocus()) return false;
        String s = ev.method_74226();
        if (s.isEmpty()) return false;
        // Auto-close brackets/quotes
        if (s.length() == 1 && !hasSelection() && tryAutoClose(s.charAt(0))) {
            // Auto-closing applies only to a single character with no selection; with a selection
            // the character replaces it through insert below.
            updateAc(); return true;
        }
        insert(s);
        updateAc();
        return true;
    }

    private boolean tryAutoClose(char c) {
        List<String> ls = lines();
        if (caretLine >= ls.size()) return false;
        String line = ls.get(caretLine);
        // '\0' stands for the end of the line, so no closing character matches it.
        char next = caretCol < line.length() ? line.charAt(caretCol) : '\0';
        switch (c) {
            // When the next character is already the closing bracket, the case falls through to
            // the final return false and the bracket is typed normally: typing "(" at "(|)" gives
            // "((|)".
            case '(' -> { if (next != ')') { insertPair("(", ")"); return true; } }
            case '[' -> { if (next != ']') { insertPair("[", "]"); return true; } }
            case '{' -> { if (next != '}') { insertPair("{", "}"); return true; } }
            case '"' -> {
                // Typing a quote in front of a quote steps over it, so a quote that was
                // auto-inserted is not doubled.
                if (next == '"') { moveCaret(1, 0, false); return true; }
                // Elsewhere inside a string the quote is typed normally
                if (isInString(line, caretCol)) return false;
                insertPair("\"", "\"");
                return true;
            }
            case ')', ']', '}' -> {
                // Move over automatically inserted close bracket
                if (next == c) { moveCaret(1, 0, false); return true; }
                return false;
            }
            default -> { return false; }
        }
        return false;
    }

    private void insertPair(String open, String close) {
        // Insert open + close, position caret between them
        deleteSelection();
        List<String> ls = lines();
        String line = ls.get(caretLine);
        String left  = line.substring(0, caretCol);
        String right = line.substring(caretCol);
        ls.set(caretLine, left + open + close + right);
        // The caret ends up between the two characters, e.g. "foo|" becomes "foo(|)".
        caretCol += open.length();
        // Both characters are committed with one setLines, so a single undo removes the pair.
        setLines(ls);
        ensureCaretVisible();
    }

    /** Bracket matching: returns [line1, col1, line2, col2] if a bracket is next to the caret, or null. */
    private int[] findBracketMatch(List<String> ls) {
        if (caretLine >= ls.size()) return null;
        String line = ls.get(caretLine);
        char atRight = caretCol < line.length() ? line.charAt(caretCol) : '\0';
        // atLeft requires caretCol <= line length, so a stale caret yields '\0' instead of
        // throwing.
        char atLeft  = caretCol > 0 && caretCol <= line.length() ? line.charAt(caretCol - 1) : '\0';

        char bracket; int originLine, originCol; boolean forward;
        // The candidates are tried in a fixed order: an opening bracket to the right, then a
        // closing one to the left, then an opening one to the left, then a closing one to the
        // right. In "(x)" with the caret at column 3, the ")" on the left is chosen and the search
        // runs backward.
        if (isOpen(atRight))       { bracket = atRight;  originLine = caretLine; originCol = caretCol;     forward = true;  }
        else if (isClose(atLeft))  { bracket = atLeft;   originLine = caretLine; originCol = caretCol - 1; forward = false; }
        else if (isOpen(atLeft))   { bracket = atLeft;   originLine = caretLine; originCol = caretCol - 1; forward = true;  }
        else if (isClose(atRight)) { bracket = atRight;  originLine = caretLine; originCol = caretCol;     forward = false; }
        else return null;

        // Only the chosen bracket type is counted, so "(" and ")" inside "[...]" are ignored when
        // matching "[".
        char open  = openOf(bracket);
        char close = closeOf(bracket);
        // The scan starts on the origin bracket itself, which raises depth to 1; the match is the
        // bracket that brings depth back to 0.
        int depth = 0;

        int[] match = null;

        if (forward) {
            // For "(a(b))" with the origin at column 0, depth goes 1, 2, 1, 0, so the match is
            // column 5 and the result is [0, 0, 0, 5].
            outer:
            for (int l = originLine; l < ls.size(); l++) {
                String ln = ls.get(l);
                int start = (l == originLine) ? originCol : 0;
                for (int c = start; c < ln.length(); c++) {
                    // Brackets inside strings or after "//" on the same line are skipped, so text
                    // like "(" in a string does not upset the count.
                    if (charInStringOrComment(ln, c)) continue;
                    char ch = ln.charAt(c);
                    if (ch == open)  depth++;
                    else if (ch == close) {
                        depth--;
                        if (depth == 0) { match = new int[]{l, c}; break outer; }
                    }
                }
            }
        } else {
            outer:
            for (int l = originLine; l >= 0; l--) {
                String ln = ls.get(l);
                // Earlier lines are scanned from their last character; on an empty line start is
                // -1, so the inner loop does not run.
                int start = (l == originLine) ? originCol : ln.length() - 1;
                for (int c = start; c >= 0; c--) {
                    if (charInStringOrComment(ln, c)) continue;
                    char ch = ln.charAt(c);
                    if (ch == close) depth++;
                    else if (ch == open) {
                        depth--;
                        if (depth == 0) { match = new int[]{l, c}; break outer; }
                    }
                }
            }
        }
        // An unmatched bracket gives null, so no brackets are boxed.
        if (match == null) return null;
        return new int[]{originLine, originCol, match[0], match[1]};
    }

    private boolean isOpen(char c)  { return c == '(' || c == '[' || c == '{'; }
    private boolean isClose(char c) { return c == ')' || c == ']' || c == '}'; }
    /**
     * openOf and closeOf map a bracket to its partner of the same type and return any other
     * character unchanged.
     */
    private char openOf(char c)     { return switch (c) { case ')' -> '('; case ']' -> '['; case '}' -> '{'; default -> c; }; }
    private char closeOf(char c)    { return switch (c) { case '(' -> ')'; case '[' -> ']'; case '{' -> '}'; default -> c; }; }

    /** Quick check — is col inside a string or // comment (simplified for bracket matching). */
    private boolean charInStringOrComment(String line, int col) {
        if (col >= line.length()) return false;
        // Check for // comment before this col
        boolean inStr = false;
        // The scan includes col itself, so a "//" that starts exactly at col already counts as a
        // comment.
        for (int i = 0; i <= col; i++) {
            char c = line.charAt(i);
            if (!inStr && c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/') return true;
            // Inside a string, a backslash skips the next character, so an escaped quote does not
            // end the string.
            if (c == '\\' && inStr) { i++; continue; }
            if (c == '"') inStr = !inStr;
        }
        return inStr;
    }

    /** Returns true if col is inside an unclosed string on this line. */
    private boolean isInString(String line, int col) {
        // Unlike charInStringOrComment, only characters strictly before col are scanned: for the
        // text: say "hi with col at the end, one quote is open and the result is true.
        boolean inStr = false;
        for (int i = 0; i < col && i < line.length(); i++) {
            char c = line.charAt(i);
            // Once "//" appears outside a string, everything after it is a comment, so the result
            // is false.
            if (!inStr && c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/') return false;
            if (c == '\\' && inStr) { i++; continue; }
            if (c == '"') inStr = !inStr;
        }
        return inStr;
    }

    // ── Autocomplete logic ────────────────────────────────────────────────────

    private List<String> buildAllCompletions() {
        // The list can hold duplicates, for example an alias that is also a keyword; updateAc
        // removes them.
        List<String> all = new ArrayList<>();
        // Keywords
        all.addAll(Tokenizer.KEYWORDS);
        // Commands from NodeRegistry
        for (NodeDef d : NodeRegistry.all()) {
            all.add(d.command);
            all.addAll(d.aliases);
        }
        // Conditions from Lists
        all.addAll(Lists.CONDITIONS);
        return all;
    }

    private void updateAc() {
        List<String> ls = lines();
        if (caretLine >= ls.size()) { acOpen = false; return; }
        String line = ls.get(caretLine);
        int col = Math.min(caretCol, line.length());
        // Don't autocomplete inside strings or comments
        if (isInString(line, col)) { acOpen = false; return; }
        int ci = line.indexOf("//");
        // The popup also closes when the caret is past a "//" that is not inside a string, e.g.
        // in: say "a" // co with the caret at the end.
        if (ci >= 0 && col > ci && !isInString(line, ci)) { acOpen = false; return; }

        String prefix = wordPrefixAt(line, col);
        // An empty prefix, i.e. the caret right after a space or a bracket, closes the popup
        // instead of listing every candidate.
        if (prefix.isEmpty()) { acOpen = false; return; }
        String lower = prefix.toLowerCase();
        List<String> filtered = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String candidate : buildAllCompletions()) {
            // Matching ignores case, a candidate equal to the typed prefix is left out, and the
            // seen set keeps only the first copy of each duplicate.
            if (candidate.toLowerCase().startsWith(lower) && !candidate.equals(prefix) && seen.add(candidate)) {
                filtered.add(candidate);
            }
        }
        // The natural order of strings is case-sensitive, so uppercase candidates sort before
        // lowercase ones.
        filtered.sort(Comparator.naturalOrder());
        acItems = filtered;
        acSel   = 0;
        // The popup stays closed when no candidate is left.
        acOpen  = !filtered.isEmpty();
    }

    private void acceptCompletion() {
        // The guard makes a stale call do nothing: a closed popup or an acSel outside the list
        // returns at once.
        if (!acOpen || acSel < 0 || acSel >= acItems.size()) return;
        List<String> ls = lines();
        if (caretLine >= ls.size()) return;
        String line = ls.get(caretLine);
        int col = Math.min(caretCol, line.length());
        String prefix = wordPrefixAt(line, col);
        String completion = acItems.get(acSel);
        // Replace prefix with completion
        int prefixStart = col - prefix.length();
        // Text after the caret is kept: with line "pri" and the caret at 3, choosing "print" gives
        // "print" and caret column 5.
        ls.set(caretLine, line.substring(0, prefixStart) + completion + line.substring(col));
        caretCol = prefixStart + completion.length();
        setLines(ls);
        acOpen = false;
        ensureCaretVisible();
        bumpBlink();
    }

    private String wordPrefixAt(String line, int col) {
        // Word characters are letters, digits, "_", "-" and "!"; in "if !has" with the caret at
        // the end, the prefix is "!has".
        int start = col;
        while (start > 0) {
            char c = line.charAt(start - 1);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '!') start--;
            else break;
        }
        // A column past the line end gives an empty prefix instead of throwing.
        return (start <= line.length() && col <= line.length()) ? line.substring(start, col) : "";
    }

    // ── Find / Replace logic ──────────────────────────────────────────────────

    public void openFind(boolean withReplace) {
        // Reopening keeps the previous findText and puts the input caret at its end, so the
        // earlier search can be run again or edited.
        findOpen    = true;
        replaceOpen = withReplace;
        acOpen      = false;
        // The matches are rebuilt from the current caret, so the first highlighted match is the
        // nearest one at or after the caret.
        rebuildMatches();
        FocusManager.focus(findInput);
        findInput.setCaret(findText.length());
    }

    private void closeFind() {
        // Closing clears focus, so keys return to the editor; findText is kept for the next
        // openFind.
        findOpen = false;
        replaceOpen = false;
        findMatchIdx = -1;
        findMatches.clear();
        FocusManager.clear();
    }

    private void rebuildMatches() {
        findMatches.clear();
        findMatchIdx = -1;
        // An empty search leaves no matches and findMatchIdx at -1.
        if (findText.isEmpty()) return;
        List<String> ls = lines();
        String loFind = findText.toLowerCase();
        for (int l = 0; l < ls.size(); l++) {
            String lo = ls.get(l).toLowerCase();
            int idx = 0;
            while ((idx = lo.indexOf(loFind, idx)) >= 0) {
                findMatches.add(new int[]{l, idx, findText.length()});
                // idx moves on by one, not by the match length, so matches may overlap: "aaa"
                // searched with "aa" yields columns 0 and 1.
                idx++;
            }
        }
        // Jump to nearest match after caret
        if (!findMatches.isEmpty()) {
            // If every match lies before the caret, the index stays 0 and wraps to the first
            // match.
            findMatchIdx = 0;
            for (int i = 0; i < findMatches.size(); i++) {
                int[] m = findMatches.get(i);
                if (m[0] > caretLine || (m[0] == caretLine && m[1] >= caretCol)) {
                    findMatchIdx = i;
                    break;
                }
            }
        }
    }

    private void navigateFind(int dir) {
        if (findMatches.isEmpty()) return;
        // The index wraps at both ends: with 3 matches, index 0 and dir -1 give 2, and index -1
        // (none picked yet) with dir 1 gives 0.
        findMatchIdx = (findMatchIdx + dir + findMatches.size()) % findMatches.size();
        int[] m = findMatches.get(findMatchIdx);
        // The match becomes the selection, with the anchor at its start and the caret at its end,
        // so typing or cutting acts on it.
        selAnchorLine = m[0]; selAnchorCol = m[1];
        caretLine = m[0]; caretCol = m[1] + m[2];
        ensureCaretVisible();
        bumpBlink();
    }

    private void replaceOne() {
        if (findMatches.isEmpty() || findMatchIdx < 0 || findMatchIdx >= findMatches.size()) return;
        int[] m = findMatches.get(findMatchIdx);
        List<String> ls = lines();
        if (m[0] >= ls.size()) return;
        String line = ls.get(m[0]);
        // A match that no longer fits its line, after edits made since the last rebuild, is not
        // replaced.
        if (m[1] + m[2] > line.length()) return;
        ls.set(m[0], line.substring(0, m[1]) + replaceText + line.substring(m[1] + m[2]));
        caretLine = m[0];
        // The caret goes after the inserted text, so the rebuild below picks the next match after
        // this one.
        caretCol  = m[1] + replaceText.length();
        setLines(ls);
        // The rebuild is needed because the replaced text changes line lengths and the column of
        // every later match on that line.
        rebuildMatches();
    }

    private void replaceAll() {
        if (findText.isEmpty()) return;
        List<String> ls = lines();
        String loFind = findText.toLowerCase();
        boolean changed = false;
        for (int l = 0; l < ls.size(); l++) {
            String line = ls.get(l);
            String lo = line.toLowerCase();
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < line.length()) {
                // Matching ignores case and runs left to right without overlap: "Foo foo" with
                // find "foo" and replace "x" becomes "x x".
                int idx = lo.indexOf(loFind, i);
                if (idx < 0) { sb.append(line, i, line.length()); break; }
                sb.append(line, i, idx);
                sb.append(replaceText);
                // The search resumes after the matched text, so text just inserted by the
                // replacement is never searched again.
                i = idx + findText.length();
                changed = true;
            }
            // Lines without a match are rebuilt to the same text, because the branch with idx < 0
            // appends the whole rest of the line.
            ls.set(l, sb.toString());
        }
        if (changed) {
            // All lines are committed with one setLines, so a single undo restores every
            // replacement.
            setLines(ls);
            List<String> updated = lines();
            // The caret is clamped because replacements can shorten the line it was on.
            caretLine = Math.min(caretLine, updated.size() - 1);
            caretCol = Math.min(caretCol, updated.get(caretLine).length());
        }
        // The rebuild runs even if nothing changed, so the counter and the current match stay in
        // step with the text.
        rebuildMatches();
    }

    // ── Edit primitives ───────────────────────────────────────────────────────

    private void ensureAnchor() {
        // An existing anchor is kept, so repeated shift moves extend the same selection.
        if (selAnchorLine < 0) { selAnchorLine = caretLine; selAnchorCol = caretCol; }
    }

    private void clearSelection() { selAnchorLine = -1; selAnchorCol = -1; }

    private boolean hasSelection() {
        // An anchor equal to the caret is not a selection, so shift plus a move that returns to
        // the start leaves nothing selected.
        return selAnchorLine >= 0 && (selAnchorLine != caretLine || selAnchorCol != caretCol);
    }

    private void moveCaret(int dx, int dy, boolean shift) {
        // With shift held, the anchor stays and the selection extends; without shift, any
        // selection is dropped before moving.
        if (shift) ensureAnchor(); else clearSelection();
        List<String> ls = lines();
        if (dy != 0) {
            // A vertical move keeps the column if the target line is long enough, otherwise it
            // clamps to that line's end.
            caretLine = Math.max(0, Math.min(ls.size() - 1, caretLine + dy));
            caretCol  = Math.min(caretCol, ls.get(caretLine).length());
        }
        if (dx != 0) {
            int nc = caretCol + dx;
            if (nc < 0) {
                if (caretLine > 0) { caretLine--; caretCol = ls.get(caretLine).length(); }
                else caretCol = 0;
            } else if (nc > ls.get(caretLine).length()) {
                if (caretLine < ls.size() - 1) { caretLine++; caretCol = 0; }
                else caretCol = ls.get(caretLine).length();
            } else {
                caretCol = nc;
            }
        }
        ensureCaretVisible();
        bumpBlink();
    }

    private void newline() {
        // Enter replaces any selection first, then splits the line at the caret.
        deleteSelection();
        List<String> ls = lines();
        String line = ls.get(caretLine);
        String left  = line.substring(0, caretCol);
        String right = line.substring(caretCol);
        int indent = 0;
        while (indent < left.length() && left.charAt(indent) == ' ') indent++;
        // The new line copies the leading spaces and adds two more after "{": "  if x {" gives 4
        // spaces of indent.
        String indentStr = " ".repeat(indent) + (left.endsWith("{") ? "  " : "");
        ls.set(caretLine, left);
        // The text right of the caret moves down after the indent, and the caret stops where that
        // text begins.
        ls.add(caretLine + 1, indentStr + right);
        caretLine++;
        caretCol = indentStr.length();
        // The split and the indent are one undo step.
        setLines(ls);
        ensureCaretVisible();
    }

    private void insert(String s) {
        // Typed or pasted text replaces any selection, starting where the selection began.
        deleteSelection();
        List<String> ls = lines();
        String line = ls.get(caretLine);
        String left  = line.substring(0, caretCol);
        String right = line.substring(caretCol);
        if (s.contains("\n")) {
            // Multi-line text is split with limit -1, so a trailing "\n" yields a final empty part
            // and a new line.
            String[] parts = s.split("\n", -1);
            ls.set(caretLine, left + parts[0]);
            for (int i = 1; i < parts.length; i++) {
                ls.add(caretLine + i, parts[i] + (i == parts.length - 1 ? right : ""));
            }
            caretLine += parts.length - 1;
            // Inserting "a\nb" at column 1 of "XY" gives "Xa" and "bY", with the caret on the new
            // line at column 1.
            caretCol = parts[parts.length - 1].length();
        } else {
            ls.set(caretLine, left + s + right);
            caretCol += s.length();
        }
        setLines(ls);
        ensureCaretVisible();
    }

    private void backspace() {
        // With a selection, Backspace only deletes the selection.
        if (deleteSelection()) return;
        List<String> ls = lines();
        if (caretCol > 0) {
            String line = ls.get(caretLine);
            // If between matching pair, delete both
            char before = line.charAt(caretCol - 1);
            char after  = caretCol < line.length() ? line.charAt(caretCol) : '\0';
            // Between a matching pair both characters go: "(|)" becomes "|". This applies to any
            // adjacent pair, typed or auto-inserted.
            if (isAutoClosePair(before, after)) {
                ls.set(caretLine, line.substring(0, caretCol - 1) + line.substring(caretCol + 1));
            } else {
                ls.set(caretLine, line.substring(0, caretCol - 1) + line.substring(caretCol));
            }
            caretCol--;
        } else if (caretLine > 0) {
            String prev = ls.get(caretLine - 1);
            String cur  = ls.get(caretLine);
            // At column 0 the line is joined onto the previous one, and the caret goes to the old
            // end of that line.
            caretCol = prev.length();
            ls.set(caretLine - 1, prev + cur);
            ls.remove(caretLine);
            caretLine--;
        } else return;
        setLines(ls);
        ensureCaretVisible();
    }

    /**
     * The pairs are the same four that tryAutoClose inserts.
     */
    private boolean isAutoClosePair(char open, char close) {
        return (open == '(' && close == ')')
                || (open == '[' && close == ']')
                || (open == '{' && close == '}')
                || (open == '"' && close == '"');
    }

    private void delete() {
        if (deleteSelection()) return;
        List<String> ls = lines();
        String line = ls.get(caretLine);
        // Delete removes the character right of the caret; at the end of a line it joins the next
        // line onto this one, and at the end of the text it does nothing.
        if (caretCol < line.length()) {
            ls.set(caretLine, line.substring(0, caretCol) + line.substring(caretCol + 1));
        } else if (caretLine < ls.size() - 1) {
            // Merge next line into current
            ls.set(caretLine, line + ls.get(caretLine + 1));
            ls.remove(caretLine + 1);
        } else return;
        setLines(ls);
    }

    /** Deletes the selected text; an anchor on the caret is dropped. Returns whether text went. */
    private boolean deleteSelection() {
        // An anchor on the caret is dropped here, so the next plain edit does not start a
        // selection from it.
        if (!hasSelection()) { clearSelection(); return false; }
        List<String> ls = lines();
        int aL = selAnchorLine, aC = selAnchorCol;
        int bL = caretLine,    bC = caretCol;
        // Sorting the ends lets the cut run from the earlier position to the later one whichever
        // way the selection was made.
        if (aL > bL || (aL == bL && aC > bC)) { int t; t=aL; aL=bL; bL=t; t=aC; aC=bC; bC=t; }

        String left  = ls.get(aL).substring(0, aC);
        // The caret column is capped at its line's length before the substring, so a stale column
        // cannot throw.
        String right = ls.get(bL).substring(Math.min(bC, ls.get(bL).length()));
        // Lines are removed from the bottom up so the indices still to be removed stay valid. With
        // "abcd", "ef", "ghi", the anchor at (0,2) and the caret at (2,1), the text becomes
        // "abhi".
        for (int i = bL; i > aL; i--) ls.remove(i);
        ls.set(aL, left + right);
        caretLine = aL; caretCol = aC;
        clearSelection();
        // The selection is cleared before setLines, and the caret already sits at the start of the
        // cut.
        setLines(ls);
        return true;
    }

    private void copySelectionToClipboard() {
        if (!hasSelection()) return;
        List<String> ls = lines();
        int aL = selAnchorLine, aC = selAnchorCol, bL = caretLine, bC = caretCol;
        if (aL > bL || (aL == bL && aC > bC)) { int t; t=aL; aL=bL; bL=t; t=aC; aC=bC; bC=t; }
        StringBuilder b = new StringBuilder();
        // Lines are joined with "\n": the selection from (0,2) to (2,1) over "abcd", "ef", "ghi"
        // copies "cd\nef\ng".
        for (int i = aL; i <= bL; i++) {
            String line = ls.get(i);
            int s = (i == aL) ? aC : 0;
            int e = (i == bL) ? bC : line.length();
            b.append(line, Math.min(s, line.length()), Math.min(e, line.length()));
            if (i < bL) b.append('\n');
        }
        class_310.method_1551().field_1774.method_1455(b.toString());
    }

    private void pasteClipboard() {
        String s = class_310.method_1551().field_1774.method_1460();
        // A null or empty clipboard changes nothing and leaves any selection in place; otherwise
        // insert handles line breaks and replaces the selection.
        if (s == null || s.isEmpty()) return;
        insert(s);
    }

    // ── Scroll helpers ────────────────────────────────────────────────────────

    private void ensureCaretVisible() {
        int caretY = padding + caretLine * lineHeight;
        if (caretY < scrollY)                   scrollY = caretY;
        if (caretY + lineHeight > scrollY + h)  scrollY = caretY + lineHeight - h;
        clampScroll();
        // Horizontal
        List<String> ls = lines();
        String line = ls.get(Math.min(caretLine, ls.size() - 1));
        int caretX = font.method_1727(line.substring(0, Math.min(caretCol, line.length())));
        int viewW = codeAreaW() - 8;
        // Horizontal scrolling keeps an 8 px margin: a caret left of the view scrolls it to 8 px
        // before the caret, and one past the right edge scrolls so it sits 8 px inside.
        if (caretX - 4 < scrollX)        scrollX = Math.max(0, caretX - 8);
        if (caretX > scrollX + viewW)   scrollX = caretX - viewW + 8;
    }

    private void clampScroll() {
        List<String> ls = lines();
        // The maximum lets the last line reach the bottom edge: 20 lines with h 100 give 8 + 280 -
        // 100 = 188; a text shorter than the view gives 0.
        int max = Math.max(0, padding + ls.size() * lineHeight - h);
        if (scrollY > max) scrollY = max;
        if (scrollY < 0)   scrollY = 0;
    }

    /**
     * Showing the caret at once and restarting the 500 ms timer keeps it visible right after a
     * move or click, instead of possibly hidden.
     */
    private void bumpBlink() { caretVisible = true; lastBlink = System.currentTimeMillis(); }
}
