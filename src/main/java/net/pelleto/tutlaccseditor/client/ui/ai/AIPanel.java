/*
 * Runs a client-side chat panel that talks to an AI provider about the editor's code and can paste
 * code from a reply back into the editor. Each frame, render lays out from top to bottom: a header
 * with a clear link, a settings block that can be collapsed, the scrollable message history, an
 * optional error bar, and a multi-line input box with a send button. While drawing, render
 * rebuilds applyBtns, and mouseClicked later hit-tests that list, so a click acts on the layout of
 * the last frame. mouseClicked also repeats render's geometry constants, so the two must change
 * together. Sending hands a snapshot of history to a daemon worker thread, which appends the reply
 * or the error to the shared history under its lock and then clears inflight.
 */
package net.pelleto.tutlaccseditor.client.ui.ai;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.pelleto.tutlaccseditor.client.ai.AIClient;
import net.pelleto.tutlaccseditor.client.ai.AIMessage;
import net.pelleto.tutlaccseditor.client.ai.AIProvider;
import net.pelleto.tutlaccseditor.client.ai.SystemPromptBuilder;
import net.pelleto.tutlaccseditor.client.ccs.EditorModel;
import net.pelleto.tutlaccseditor.client.ui.CCSEditorScreen;
import net.pelleto.tutlaccseditor.client.ui.Drawing;
import net.pelleto.tutlaccseditor.client.ui.Theme;
import net.pelleto.tutlaccseditor.client.ui.focus.FocusManager;
import net.pelleto.tutlaccseditor.client.ui.focus.SimpleTextInput;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class AIPanel {

    /**
     * Used both for drawing and for width measurement through method_1727, which the wrapping,
     * clipping and caret code all depend on.
     */
    private final class_327 font;
    /**
     * Not final: setModel swaps it. send reads its code for the system prompt, and the Apply
     * buttons write code into it.
     */
    private EditorModel model;
    private final CCSEditorScreen screen;

    /**
     * Set by setBounds. While w is 0, contains rejects every point, so the panel takes no clicks
     * before it is first laid out.
     */
    private int x, y, w, h;

    /**
     * Choosing a provider tab resets modelName to that provider's defaultModel and empties apiKey.
     */
    private AIProvider provider = AIProvider.CLAUDE;
    private String modelName = AIProvider.CLAUDE.defaultModel;
    /**
     * Holds the API key, or the base URL when the provider is OLLAMA. It is kept only in this
     * field.
     */
    private String apiKey = "";
    /**
     * The draft message. msgInput reads and writes it through the lambdas in the constructor, and
     * send empties it.
     */
    private String inputBuffer = "";
    /**
     * Toggled by clicking the settings header row. It changes the settings height, which moves the
     * top of the message area.
     */
    private boolean settingsExpanded = true;

    private final SimpleTextInput modelInput;
    private final SimpleTextInput keyInput;
    private final SimpleTextInput msgInput;

    /**
     * Shared with the worker thread, so renderMessages iterates it while holding the list's own
     * lock.
     */
    private final List<AIMessage> history = new ArrayList<>();
    /**
     * Set by the worker on failure and cleared by send and by clear. When it is non-null, a 16 px
     * bar takes space above the input.
     */
    private String error = null;
    /**
     * Volatile because the UI thread sets it and the worker clears it. While it is true, send
     * returns early and a "thinking…" row is drawn.
     */
    private volatile boolean inflight = false;

    /**
     * Pixel offset into the message list. mouseScrolled keeps it at 0 or more.
     */
    private double scroll = 0;
    /**
     * Index of the first wrapped input line shown. It persists across frames, so the box scrolls
     * only when the caret leaves the visible lines.
     */
    private int inputScrollLine = 0;

    /**
     * start is the index in inputBuffer where a wrapped line begins, and text is its characters,
     * so a caret index can be mapped to a line and a column.
     */
    @Environment(EnvType.CLIENT)
    private record LineInfo(int start, String text) {}

    /**
     * mouseClicked repeats the layout arithmetic using these same values, so changing one changes
     * both drawing and hit-testing.
     */
    private final int rowH = 14;
    private final int inputH = 44;
    private final int labelGap = 10;

    /**
     * Cleared and refilled on every renderMessages call. Each entry carries the code block its
     * button would apply.
     */
    private final List<MsgRect> applyBtns = new ArrayList<>();
    @Environment(EnvType.CLIENT)
    private record MsgRect(int x, int y, int w, int h, String code) {}

    /**
     * The message input gets a third argument of true, unlike the two settings fields, and its
     * submit action is bound to send.
     */
    public AIPanel(CCSEditorScreen screen, EditorModel model, class_327 font) {
        this.screen = screen;
        this.model = model;
        this.font = font;
        this.modelInput = new SimpleTextInput(() -> modelName, s -> modelName = s);
        this.keyInput = new SimpleTextInput(() -> apiKey, s -> apiKey = s);
        this.msgInput = new SimpleTextInput(() -> inputBuffer, s -> inputBuffer = s, true);
        this.msgInput.onSubmit(this::send);
    }

    public void setModel(EditorModel m) { this.model = m; }
    public void setBounds(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }
    public boolean contains(int mx, int my) {
        return w > 0 && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * The message area gets whatever height is left. For example, with y=0, h=300 and collapsed
     * settings (14), messages span 32..256, or 32..240 while an error is shown.
     */
    public void render(class_332 gg, int mx, int my, float pt) {
        gg.method_25294(x, y, x + w, y + h, Theme.BG_PANEL);
        gg.method_51742(x, y, y + h, Theme.BORDER_DIM);

        // Header strip
        gg.method_25294(x, y, x + w, y + 18, Theme.BG_HEADER);
        gg.method_51433(font, "AI", x + 10, y + 5, Theme.GOLD, false);
        // The clear hit box is 32×10, starting 40 px from the right edge. mouseClicked tests the
        // same box.
        int clrX = x + w - 40;
        boolean clrHover = mx >= clrX && mx < clrX + 32 && my >= y + 4 && my < y + 14;
        gg.method_51433(font, "clear", clrX, y + 5,
                clrHover ? Theme.GOLD : Theme.TEXT_DIM, false);

        int contentTop = y + 18;
        int settingsH = renderSettings(gg, contentTop, mx, my);
        contentTop += settingsH;

        int errorBarH = error != null ? 16 : 0;
        int msgTop = contentTop;
        int msgBottom = y + h - inputH - errorBarH;
        renderMessages(gg, msgTop, msgBottom, mx, my);

        if (error != null) {
            gg.method_25294(x, msgBottom, x + w, msgBottom + errorBarH,
                    Theme.argb(80, 200, 50, 50));
            gg.method_51433(font,
                    Drawing.trim(font, error, w - 14),
                    x + 7, msgBottom + 4, Theme.ERROR_RED, false);
        }

        // Input frame — multi-line
        int inY = y + h - inputH;
        gg.method_25294(x, inY, x + w, y + h, Theme.BG_PANEL);
        gg.method_51738(x, x + w, inY, Theme.BORDER_DIM);

        int boxX      = x + 6;
        int boxY      = inY + 6;
        int boxW      = w - 32;
        int boxH      = inputH - 12;
        boolean inputFocused = FocusManager.isFocused(msgInput);

        gg.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, Theme.BG_INPUT);
        gg.method_73198(boxX, boxY, boxW, boxH,
                inputFocused ? Theme.GOLD : Theme.BORDER);

        // keyPressed computes the same width as w-32-8, so Up and Down move over exactly the lines
        // drawn here.
        int wrapW    = boxW - 8;
        int lineH    = 11;
        // With inputH 44, boxH is 32, so 32/11 gives 2 visible lines.
        int visLines = Math.max(1, boxH / lineH);
        List<LineInfo> msgLines = buildLines(inputBuffer, wrapW);
        if (msgLines.isEmpty()) msgLines = List.of(new LineInfo(0, ""));

        if (inputFocused) {
            int cl = findCaretLine(msgLines, msgInput.caret());
            inputScrollLine = Math.min(inputScrollLine, cl);
            inputScrollLine = Math.max(inputScrollLine, cl - visLines + 1);
            inputScrollLine = Math.max(0, Math.min(inputScrollLine, msgLines.size() - 1));
        }

        int ly = boxY + 4;
        for (int i = inputScrollLine; i < Math.min(inputScrollLine + visLines, msgLines.size()); i++) {
            gg.method_51433(font, msgLines.get(i).text, boxX + 4, ly, Theme.TEXT_PRIMARY, false);
            ly += lineH;
        }

        // Blinks the caret: visible during even 500 ms periods.
        if (inputFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cl = findCaretLine(msgLines, msgInput.caret());
            if (cl >= inputScrollLine && cl < inputScrollLine + visLines) {
                LineInfo seg = msgLines.get(cl);
                // Clamped because a caret sitting on the space dropped at a wrap point maps to the
                // end of the preceding line.
                int col = Math.min(msgInput.caret() - seg.start, seg.text.length());
                int cx  = boxX + 4 + font.method_1727(seg.text.substring(0, Math.max(0, col)));
                int cy  = boxY + 4 + (cl - inputScrollLine) * lineH;
                gg.method_25294(cx, cy - 1, cx + 1, cy + 9, Theme.GOLD);
            }
        }

        // Send button
        int sbX = x + w - 24;
        int sbY = inY + 6;
        int sbW = 20;
        int sbH = inputH - 12;
        boolean sbHover = mx >= sbX && mx < sbX + sbW && my >= sbY && my < sbY + sbH;
        // While a request is in flight, the button stays dim regardless of hover.
        Drawing.roundedFill(gg, sbX, sbY, sbW, sbH, 3,
                inflight ? Theme.GOLD_DIM : (sbHover ? Theme.GOLD : Theme.GOLD_DIM));
        gg.method_51433(font, "→", sbX + 7, sbY + (sbH - 8) / 2, Theme.BG_MAIN, false);
    }

    // ── Settings ──────────────────────────────────────────────────

    private int renderSettings(class_332 gg, int sY, int mx, int my) {
        // When collapsed, the block is a single row naming the provider's slug, and it returns
        // rowH as its height.
        if (!settingsExpanded) {
            gg.method_25294(x, sY, x + w, sY + rowH, Theme.BG_PANEL);
            gg.method_51433(font,
                    "▸ settings (" + provider.slug + ")",
                    x + 8, sY + 3, Theme.TEXT_DIM, false);
            return rowH;
        }

        gg.method_25294(x, sY, x + w, sY + rowH, Theme.BG_PANEL);
        gg.method_51433(font, "▾ settings", x + 8, sY + 3, Theme.TEXT_DIM, false);

        int ty = sY + rowH + 2;
        // Each tab gets a quarter of w-16 and is drawn 2 px narrower to leave a gap. mouseClicked
        // uses the same hit widths.
        int tabW = (w - 16) / 4;
        AIProvider[] providers = AIProvider.values();
        for (int i = 0; i < providers.length; i++) {
            int tx = x + 6 + i * tabW;
            boolean active = providers[i] == provider;
            boolean hover  = mx >= tx && mx < tx + tabW - 2 && my >= ty && my < ty + rowH;
            int bg = active ? Theme.GOLD : (hover ? Theme.BORDER : Theme.BG_INPUT);
            int fg = active ? Theme.BG_MAIN : Theme.TEXT_PRIMARY;
            gg.method_25294(tx, ty, tx + tabW - 2, ty + rowH, bg);
            int tw = font.method_1727(providers[i].slug);
            gg.method_51433(font, providers[i].slug,
                    tx + (tabW - tw) / 2 - 1, ty + 3, fg, false);
        }
        ty += rowH + 2;

        ty = drawLabeledField(gg, ty, "MODEL", modelName, modelInput);
        // For OLLAMA the field is labelled as a base URL and shown in plain text. Every other
        // provider shows one bullet per key character.
        String label = provider == AIProvider.OLLAMA ? "BASE URL" : "API KEY";
        boolean masked = provider != AIProvider.OLLAMA;
        ty = drawLabeledField(gg, ty, label,
                masked ? "•".repeat(apiKey.length()) : apiKey,
                keyInput);
        gg.method_51433(font, "session only, never stored",
                x + 6, ty, Theme.TEXT_FAINT, false);
        ty += rowH - 2;
        // Returns the height consumed, so render can place the messages below it.
        return ty - sY;
    }

    /**
     * Draws a label, then a labelGap gap, then a rowH-high field, and returns a y 4 px below the
     * field. mouseClicked's offsets assume this spacing.
     */
    private int drawLabeledField(class_332 gg, int ty, String label,
                                  String visible, SimpleTextInput input) {
        gg.method_51433(font, label, x + 6, ty, Theme.TEXT_DIM, false);
        ty += labelGap;
        boolean focused = FocusManager.isFocused(input);
        gg.method_25294(x + 6, ty, x + w - 6, ty + rowH, Theme.BG_INPUT);
        gg.method_73198(x + 6, ty, w - 12, rowH,
                focused ? Theme.GOLD : Theme.BORDER);

        int textX  = x + 9;
        int fieldW = w - 18;

        if (!focused) {
            gg.method_51433(font, Drawing.trim(font, visible, fieldW),
                    textX, ty + 3, Theme.TEXT_PRIMARY, false);
        } else {
            // Compute the viewport offset so the caret is always visible.
            // We scroll right-to-left: find the leftmost char whose remaining
            // text to the caret fits in the field.
            int caretIdx = Math.min(input.caret(), visible.length());
            int offset = 0;
            // Walks s forward and drops leading characters until the text from s to the caret fits
            // in fieldW-2. offset ends at the first s that fits, or 0 if everything already fits.
            for (int s = 0; s < caretIdx; s++) {
                if (font.method_1727(visible.substring(s, caretIdx)) <= fieldW - 2) break;
                offset = s + 1;
            }
            // Draw the visible slice from offset
            String sub = visible.substring(offset);
            // Clip to field width
            int end = sub.length();
            while (end > 0 && font.method_1727(sub.substring(0, end)) > fieldW) --end;
            gg.method_51433(font, sub.substring(0, end),
                    textX, ty + 3, Theme.TEXT_PRIMARY, false);

            // Caret: drawn at caretIdx relative to offset
            if ((System.currentTimeMillis() / 500) % 2 == 0) {
                // The caret x is the width of the text between offset and caretIdx, which matches
                // the slice drawn above.
                int caretX = textX + font.method_1727(visible.substring(offset, caretIdx));
                gg.method_25294(caretX, ty + 2, caretX + 1, ty + rowH - 2, Theme.GOLD);
            }
        }
        return ty + rowH + 4;
    }

    // ── Messages ──────────────────────────────────────────────────

    private void renderMessages(class_332 gg, int top, int bottom, int mx, int my) {
        // method_44379 and method_44380 bracket all message drawing. The finally block keeps them
        // paired even if drawing throws.
        gg.method_44379(x, top, x + w, bottom);
        try {
            applyBtns.clear();
            // Starts 6 px below the area's top, shifted up by the scroll offset.
            int cy = top + 6 - (int) scroll;
            // The worker adds its reply under the same lock.
            synchronized (history) {
                for (AIMessage m : history) {
                    cy = renderMessage(gg, m, cy);
                    cy += 10;
                }
            }
            if (inflight) {
                gg.method_25294(x + 6, cy, x + w - 10, cy + 14, Theme.BG_INPUT);
                gg.method_51433(font, "thinking…", x + 10, cy + 3, Theme.TEXT_DIM, false);
            }
            // A button scrolled out of the message area is hidden, so it takes no click.
            applyBtns.removeIf(r -> r.y() < top || r.y() + r.h() > bottom);
        } finally {
            gg.method_44380();
        }
    }

    private int renderMessage(class_332 gg, AIMessage m, int cy) {
        boolean isUser = m.role() == AIMessage.Role.USER;
        int bubbleBg = isUser ? Theme.withAlpha(Theme.GOLD, 0.18f) : Theme.BG_INPUT;
        int bubbleFg = Theme.TEXT_PRIMARY;
        int innerW = w - 20;
        int innerX = x + 10;

        String content = m.content();
        // Only the first fenced block is split out. Any later fences remain inside afterCode as
        // plain text.
        int codeStart = content.indexOf("```");
        int codeEnd   = codeStart >= 0 ? content.indexOf("```", codeStart + 3) : -1;

        String beforeCode = content;
        String code       = null;
        String afterCode  = "";
        // A fence that is never closed leaves the whole message as plain text.
        if (codeStart >= 0 && codeEnd > codeStart) {
            beforeCode = content.substring(0, codeStart);
            String inner = content.substring(codeStart + 3, codeEnd);
            int nl = inner.indexOf('\n');
            // Drops the first line after the opening fence. For example, "```css\na{}\n```" gives
            // inner "css\na{}\n" and code "a{}\n". Without a newline, the whole inner text is
            // kept.
            code = nl >= 0 ? inner.substring(nl + 1) : inner;
            afterCode = content.substring(codeEnd + 3);
        }

        cy = drawTextBlock(gg, beforeCode, innerX, cy, innerW, bubbleBg, bubbleFg);
        if (code != null) {
            cy = drawCodeBlock(gg, code, innerX, cy, innerW);
            cy = drawApplyButton(gg, code, innerX, cy, innerW);
        }
        // Blank trailing text draws nothing and adds no spacing.
        if (!afterCode.isBlank()) {
            cy += 4;
            cy = drawTextBlock(gg, afterCode, innerX, cy, innerW, bubbleBg, bubbleFg);
        }
        return cy;
    }

    private int drawTextBlock(class_332 gg, String text, int bx, int by, int bw,
                               int bg, int fg) {
        // Blank text draws no bubble and consumes no height.
        if (text == null || text.isBlank()) return by;
        List<String> lines = wrap(text.trim(), bw - 12);
        // Each line takes 12 px plus 8 px of padding, so 3 lines give a 44 px bubble.
        int h = lines.size() * 12 + 8;
        Drawing.roundedFill(gg, bx, by, bw, h, 3, bg);
        int ly = by + 4;
        for (String l : lines) {
            gg.method_51433(font, l, bx + 6, ly, fg, false);
            ly += 12;
        }
        return by + h;
    }

    private int drawCodeBlock(class_332 gg, String code, int bx, int by, int bw) {
        // The limit of -1 keeps trailing empty strings, so "a{}\n" becomes two lines, the second
        // blank.
        List<String> lines = List.of(code.split("\n", -1));
        int h = lines.size() * 12 + 8;
        gg.method_25294(bx, by + 4, bx + bw, by + 4 + h, Theme.BG_MAIN);
        gg.method_73198(bx, by + 4, bw, h, Theme.BORDER_DIM);
        int ly = by + 8;
        for (String l : lines) {
            gg.method_51433(font,
                    Drawing.trim(font, l, bw - 10),
                    bx + 6, ly, Theme.TOK_PLAIN, false);
            ly += 12;
        }
        // The frame starts 4 px below by, and the returned y is its bottom edge.
        return by + 4 + h;
    }

    /**
     * Right-aligns the button under the code block and records its rectangle for this frame,
     * together with the code it applies.
     */
    private int drawApplyButton(class_332 gg, String code, int bx, int by, int bw) {
        int btnW = 92, btnH = 14;
        int btnX = bx + bw - btnW;
        int btnY = by + 4;
        Drawing.roundedFill(gg, btnX, btnY, btnW, btnH, 3, Theme.GOLD);
        int tw = font.method_1727("Apply to editor");
        gg.method_51433(font, "Apply to editor",
                btnX + (btnW - tw) / 2, btnY + 3, Theme.BG_MAIN, false);
        applyBtns.add(new MsgRect(btnX, btnY, btnW, btnH, code));
        return btnY + btnH + 2;
    }

    /**
     * Works per newline-separated paragraph. An empty paragraph becomes an empty line, words join
     * greedily by measured width, and a word wider than maxW is cut by characters, with its
     * remainder starting the next line.
     */
    private List<String> wrap(String text, int maxW) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            if (para.isEmpty()) { out.add(""); continue; }
            // Greedy word-wrap
            String line = "";
            for (String word : para.split(" ")) {
                String tryLine = line.isEmpty() ? word : line + " " + word;
                if (font.method_1727(tryLine) <= maxW) {
                    line = tryLine;
                } else {
                    if (!line.isEmpty()) out.add(line);
                    // Word itself too wide — char-wrap it
                    if (font.method_1727(word) > maxW) {
                        String rem = word;
                        while (font.method_1727(rem) > maxW) {
                            int cut = rem.length();
                            while (cut > 0 && font.method_1727(rem.substring(0, cut)) > maxW) --cut;
                            out.add(rem.substring(0, cut));
                            rem = rem.substring(cut);
                        }
                        line = rem;
                    } else {
                        line = word;
                    }
                }
            }
            if (!line.isEmpty()) out.add(line);
        }
        return out;
    }

    private List<LineInfo> buildLines(String text, int maxW) {
        List<LineInfo> out = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i <= n) {
            int nl       = i < n ? text.indexOf('\n', i) : -1;
            int paraEnd  = nl < 0 ? n : nl;
            String para  = text.substring(i, paraEnd);
            if (para.isEmpty()) {
                out.add(new LineInfo(i, ""));
            } else {
                int pos = 0;
                while (pos < para.length()) {
                    int end       = pos;
                    int lastSpace = -1;
                    // Extends end while pos..end+1 still fits, remembering the last space inside
                    // the fitting range.
                    while (end < para.length() &&
                            font.method_1727(para.substring(pos, end + 1)) <= maxW) {
                        if (para.charAt(end) == ' ') lastSpace = end;
                        end++;
                    }
                    if (end == para.length()) { out.add(new LineInfo(i + pos, para.substring(pos))); break; }
                    // Prefers to break at that space, which is consumed by neither line. Otherwise
                    // it cuts at the width limit. If not even one character fits, it takes one
                    // character anyway so pos always advances.
                    if (lastSpace >= 0) {
                        out.add(new LineInfo(i + pos, para.substring(pos, lastSpace)));
                        pos = lastSpace + 1;
                    } else if (end > pos) {
                        out.add(new LineInfo(i + pos, para.substring(pos, end)));
                        pos = end;
                    } else {
                        out.add(new LineInfo(i + pos, para.substring(pos, pos + 1)));
                        pos++;
                    }
                }
            }
            if (nl < 0) break;
            i = nl + 1;
        }
        return out;
    }

    /**
     * Returns the last line whose start is at or below the caret. Starts ascend, so the loop stops
     * at the first larger one, and a caret of 0 gives 0.
     */
    private int findCaretLine(List<LineInfo> lines, int caret) {
        int best = 0;
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).start <= caret) best = i; else break;
        return best;
    }

    // ── Events ────────────────────────────────────────────────────

    public boolean keyPressed(class_11908 ev) {
        // Handles only Up and Down while the message input is focused. Every other case returns
        // false to the caller.
        if (!FocusManager.isFocused(msgInput)) return false;
        int key = ev.comp_4795();
        if (key != GLFW.GLFW_KEY_UP && key != GLFW.GLFW_KEY_DOWN) return false;
        int wrapW = w - 32 - 8;
        List<LineInfo> lines = buildLines(inputBuffer, wrapW);
        if (lines.isEmpty()) return true;
        int caret = msgInput.caret();
        int li    = findCaretLine(lines, caret);
        LineInfo cur = lines.get(li);
        // Keeps the column as a character count. For example, col 7 moving onto a line of length 4
        // lands at that line's start+4.
        int col   = Math.min(caret - cur.start, cur.text.length());
        int target = key == GLFW.GLFW_KEY_UP ? li - 1 : li + 1;
        if (target >= 0 && target < lines.size()) {
            LineInfo tgt = lines.get(target);
            msgInput.setCaret(tgt.start + Math.min(col, tgt.text.length()));
        }
        // Consumes the key even on the first or last line, where the caret stays put.
        return true;
    }

    /**
     * The hit tests run in a fixed order: clear, settings header, Apply buttons, provider tabs,
     * the two fields, the input box, then send. Any other click inside the panel clears focus and
     * still returns true.
     */
    public boolean mouseClicked(class_11909 ev) {
        int mx = (int) ev.comp_4798();
        int my = (int) ev.comp_4799();
        if (!contains(mx, my)) return false;

        int clrX = x + w - 40;
        if (mx >= clrX && mx < clrX + 32 && my >= y + 4 && my < y + 14) {
            history.clear(); error = null;
            FocusManager.clear(); return true;
        }

        int contentTop = y + 18;
        // The settings header is the first rowH below the 18 px header strip, in both the expanded
        // and collapsed states.
        if (my >= contentTop && my < contentTop + rowH) {
            settingsExpanded = !settingsExpanded;
            FocusManager.clear(); return true;
        }

        // These rectangles come from the last render, which already dropped buttons outside the
        // message area.
        for (MsgRect r : applyBtns) {
            if (mx >= r.x && mx < r.x + r.w && my >= r.y && my < r.y + r.h) {
                model.setCodeFromExternal(r.code);
                FocusManager.clear(); return true;
            }
        }

        if (settingsExpanded) {
            int ty   = contentTop + rowH + 2;
            int tabW = (w - 16) / 4;
            AIProvider[] providers = AIProvider.values();
            for (int i = 0; i < providers.length; i++) {
                int tx = x + 6 + i * tabW;
                if (mx >= tx && mx < tx + tabW - 2 && my >= ty && my < ty + rowH) {
                    provider = providers[i];
                    modelName = provider.defaultModel;
                    apiKey = ""; FocusManager.clear(); return true;
                }
            }
            // The model field sits at tab row + rowH + 2 + labelGap, and the key field rowH + 4 +
            // labelGap below it, mirroring drawLabeledField.
            ty += rowH + 2 + labelGap;
            if (mx >= x + 6 && mx < x + w - 6 && my >= ty && my < ty + rowH) {
                FocusManager.focus(modelInput); return true;
            }
            ty += rowH + 4 + labelGap;
            if (mx >= x + 6 && mx < x + w - 6 && my >= ty && my < ty + rowH) {
                FocusManager.focus(keyInput); return true;
            }
        }

        int inY  = y + h - inputH;
        int boxX = x + 6;
        int boxY = inY + 6;
        int boxW = w - 32;
        int boxH = inputH - 12;
        if (mx >= boxX && mx < boxX + boxW && my >= boxY && my < boxY + boxH) {
            FocusManager.focus(msgInput); return true;
        }

        int sbX = x + w - 24;
        int sbY = inY + 6;
        int sbW = 20;
        int sbH = inputH - 12;
        if (mx >= sbX && mx < sbX + sbW && my >= sbY && my < sbY + sbH) {
            send(); return true;
        }

        FocusManager.clear();
        return true;
    }

    public boolean mouseReleased(class_11909 ev) { return false; }
    public boolean mouseDragged(class_11909 ev, double dx, double dy) { return false; }
    public boolean mouseScrolled(double mx, double my, double dy) {
        // Each wheel unit moves the list 24 px, and positive dy scrolls toward the top, stopping
        // at 0.
        scroll = Math.max(0, scroll - dy * 24);
        return true;
    }

    // ── Send ──────────────────────────────────────────────────────

    private void send() {
        // Blocks a second request until the worker clears inflight. A blank draft is ignored and
        // the buffer is kept.
        if (inflight) return;
        String prompt = inputBuffer.trim();
        if (prompt.isEmpty()) return;
        error = null;
        history.add(new AIMessage(AIMessage.Role.USER, prompt));
        inputBuffer = "";
        inflight = true;

        // Copies the settings into locals, so the worker uses the values at send time even if the
        // user edits the fields afterwards.
        AIProvider p = provider;
        String m = modelName;
        String k = apiKey;
        String sys = SystemPromptBuilder.build(model.code());
        // Copied after the user message is added, so the request includes the new prompt. The
        // worker never touches the live list except to append.
        List<AIMessage> snapshot = new ArrayList<>(history);

        Thread t = new Thread(() -> {
            try {
                String reply = AIClient.send(p, m, k, sys, snapshot);
                // A null reply still becomes a visible assistant message.
                if (reply == null) reply = "(empty response)";
                synchronized (history) {
                    history.add(new AIMessage(AIMessage.Role.ASSISTANT, reply));
                }
            } catch (Exception ex) {
                // A failure shows in the error bar and is also appended to the conversation as an
                // assistant message.
                error = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                String errMsg = error;
                synchronized (history) {
                    history.add(new AIMessage(AIMessage.Role.ASSISTANT, errMsg));
                }
            } finally {
                // Clears inflight on both success and failure, which re-enables send.
                inflight = false;
            }
        }, "ccs-ai-request");
        // As a daemon, this thread does not keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
    }
}
