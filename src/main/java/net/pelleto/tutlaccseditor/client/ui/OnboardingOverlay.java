/*
 * Draws a modal walkthrough of seven fixed pages over the editor and moves through them on clicks.
 * render reads the current page index, dims the screen, draws a centred 380×280 panel with
 * progress dots, text and an optional code or diagram block, and stores the footer button
 * rectangles in fields. mouseClicked hit-tests against those stored rectangles, so it matches only
 * what the most recent render drew. The page index stays between 0 and the last page because Next
 * stops at the final page and Back clamps at 0.
 */
package net.pelleto.tutlaccseditor.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.pelleto.tutlaccseditor.client.ccs.Tokenizer;

@Environment(EnvType.CLIENT)
public class OnboardingOverlay {

    private final class_327 font;
    /**
     * Index into STEPS of the page being shown; the walkthrough starts on the first page.
     */
    private int step = 0;

    /**
     * One page: a glyph, a title, body text broken on newline characters, and either
     * syntax-coloured code lines or plain diagram lines; render uses code when both are set and
     * draws no block when both are null.
     */
    @Environment(EnvType.CLIENT)
    private record Step(String icon, String title, String body,
                        String[] code, String[] diagram) {}

    /**
     * Fixed page order; the progress dots, the counter and the last-page checks in render and
     * mouseClicked all take their length from this array.
     */
    private static final Step[] STEPS = {
            new Step("◈", "Welcome to the CCS Editor",
                    "ClickCrystals Script lets you build powerful in-game\n"
                            + "modules without learning Java. Automate anything.",
                    new String[]{"// @yourname",
                            "def module my-module",
                            "def desc \"My first module\""}, null),

            new Step("⬡", "Node View",
                    "The right panel is a visual node graph. Each line of\n"
                            + "your script becomes a connected node. Drag nodes\n"
                            + "from the palette on the left, wire ports, and the\n"
                            + "code writes itself.", null, null),

            new Step("⟡", "Connecting Multiple Nodes",
                    "To chain multiple actions or conditions, connect them\n"
                            + "to the same parent node. Nodes run in order.", null,
                    new String[]{
                            "  [module]",
                            "      |",
                            "  [on right_click]",
                            "      |",
                            "  [if holding #sword]",
                            "      |---------------|",
                            "  [input attack]  [send Ha!]",
                    }),

            new Step("⟁", "Connect Correctly",
                    "Not all handles are compatible. Connections must\n"
                            + "follow CCS syntax — e.g. events connect into the\n"
                            + "module node. Incompatible connections are rejected.",
                    new String[]{"// OK: event -> module",
                            "on right_click { ... }",
                            "",
                            "// WRONG: command -> module directly"}, null),

            new Step("⬢", "Deleting Nodes",
                    "Click a node to select it, then press Delete. That's it.", null, null),

            new Step("⌥", "Text View",
                    "Switch to Text View for raw script editing with syntax\n"
                            + "highlighting. Both views stay in sync (WIP).",
                    new String[]{"on right_click if holding #sword {",
                            "  turn_to nearest_entity :player then {",
                            "    if attack_progress >=0.9 input attack",
                            "  }",
                            "}"}, null),

            new Step("⟡", "Generate Scripts with AI",
                    "Toggle AI to describe what you want and let the model\n"
                            + "generate a script. Supports Claude, OpenAI, Gemini,\n"
                            + "and Ollama — you supply the key. (WIP)",
                    new String[]{"// > Make me a script that exits on key E",
                            "> AI: Here's your script!",
                            "def module exit-on-e-key",
                            "def desc \"Exits on 'e' key press\"",
                            "",
                            "on key_press e { exit 0 }"}, null),
    };

    public OnboardingOverlay(class_327 font) { this.font = font; }

    public void render(class_332 gg, int mx, int my, float pt, int screenW, int screenH) {
        // Translucent black (alpha 200 of 255) over the whole screen, so the editor behind stays
        // faintly visible.
        gg.method_25294(0, 0, screenW, screenH, Theme.argb(200, 0, 0, 0));

        int w = 380, h = 280;
        // Centres the panel; on a 480-wide screen x is (480-380)/2 = 50.
        int x = (screenW - w) / 2, y = (screenH - h) / 2;

        Drawing.roundedFill(gg, x, y, w, h, 6, Theme.BG_PANEL);
        Drawing.roundedOutline(gg, x, y, w, h, 6, Theme.withAlpha(Theme.GOLD, 0.4f));

        Step s = STEPS[step];

        // Each dot is 6 wide on a 10 px pitch, so the row spans length*10-4: seven pages give 66,
        // the last dot ending at 6*10+6, and the row starts (380-66)/2 = 157 px into the panel.
        int dotY = y + 12, dotTotalW = STEPS.length * 10 - 4;
        int dotX = x + (w - dotTotalW) / 2;
        for (int i = 0; i < STEPS.length; i++) {
            int dx = dotX + i * 10;
            // The current page is full gold, visited pages are faded gold and pages ahead are
            // faint text colour.
            if (i == step) Drawing.roundedFill(gg, dx, dotY, 6, 4, 2, Theme.GOLD);
            else if (i < step) Drawing.roundedFill(gg, dx, dotY, 6, 4, 2, Theme.withAlpha(Theme.GOLD, 0.4f));
            else Drawing.roundedFill(gg, dx, dotY, 6, 4, 2, Theme.withAlpha(Theme.TEXT_PRIMARY, 0.15f));
        }

        String counter = (step+1) + " / " + STEPS.length;
        // Right-aligned 12 px inside the panel edge by subtracting the measured label width.
        gg.method_51433(font, counter, x + w - font.method_1727(counter) - 12, y + 10, Theme.TEXT_DIM, false);

        int contentY = y + 26;
        gg.method_51433(font, s.icon(), x+12, contentY, Theme.GOLD, false);
        gg.method_51433(font, s.title(), x+24, contentY, Theme.TEXT_PRIMARY, false);
        int bodyY = contentY + 16;
        // Each pre-broken body line takes 12 px, and bodyY ends below the last line, where the
        // block below starts.
        for (String line : s.body().split("\n")) {
            gg.method_51433(font, line, x+12, bodyY, Theme.TEXT_SECONDARY, false);
            bodyY += 12;
        }

        // The block fills the gap between body and footer: with two body lines bodyY ends at y+66,
        // so blockY is y+70 and blockH is 280-70-30 = 180, stopping 8 px above the footer at
        // y+258.
        int blockY = bodyY + 4, blockH = h - (blockY - y) - 30;
        if (blockH > 16 && (s.code() != null || s.diagram() != null)) {
            Drawing.roundedFill(gg, x+12, blockY, w-24, blockH, 3, Theme.BG_MAIN);
            Drawing.roundedOutline(gg, x+12, blockY, w-24, blockH, 3, Theme.BORDER_DIM);
            // Clips drawing to one pixel inside the outline so long code lines are cut at the
            // block edge; the matching call after the lines ends the clip.
            gg.method_44379(x+13, blockY+1, x+w-13, blockY+blockH-1);
            int lineY = blockY + 5;
            // Code wins over diagram when both exist; code lines step 12 px, while diagram lines
            // step 11 px and are drawn flat in the comment colour.
            if (s.code() != null) {
                for (String codeLine : s.code()) { renderCodeLine(gg, codeLine, x+16, lineY, w-32); lineY += 12; }
            } else {
                for (String diagLine : s.diagram()) { gg.method_51433(font, diagLine, x+16, lineY, Theme.TOK_COMMENT, false); lineY += 11; }
            }
            gg.method_44380();
        }

        int footerY = y + h - 22;
        // Skip is bare text; its clickable box is the label width plus 8 by 14 px, starting 4 px
        // left of and 3 px above the text.
        String skipLabel = "Skip"; btnSkipW = font.method_1727(skipLabel) + 8; btnSkipH = 14;
        btnSkipX = x + 12; btnSkipY = footerY;
        boolean skipHover = in(mx, my, btnSkipX, btnSkipY, btnSkipW, btnSkipH);
        gg.method_51433(font, skipLabel, btnSkipX+4, btnSkipY+3, skipHover ? Theme.TEXT_SECONDARY : Theme.TEXT_DIM, false);

        boolean isLast = step == STEPS.length - 1;
        String nextLabel = isLast ? "Start Editing" : "Next";
        // Next grows with its label plus 16 px padding and stays right-aligned; height 16 with
        // radius 8 gives fully rounded ends.
        btnNextW = font.method_1727(nextLabel) + 16;
        btnNextX = x + w - btnNextW - 12; btnNextY = footerY;
        boolean nextHover = in(mx, my, btnNextX, btnNextY, btnNextW, btnNextH);
        Drawing.roundedFill(gg, btnNextX, btnNextY, btnNextW, btnNextH, btnNextH/2,
                nextHover ? Theme.withAlpha(Theme.GOLD, 0.9f) : Theme.GOLD_DIM);
        gg.method_51433(font, nextLabel, btnNextX + (btnNextW - font.method_1727(nextLabel))/2, btnNextY+3, Theme.BG_MAIN, false);

        // Back appears only after the first page; hasBack is stored so mouseClicked ignores the
        // old Back rectangle on page one.
        hasBack = step > 0;
        if (hasBack) {
            // Back is a fixed 38 px wide and sits 46 px left of Next, leaving an 8 px gap.
            btnBackX = btnNextX - 46; btnBackY = footerY;
            boolean backHover = in(mx, my, btnBackX, btnBackY, 38, btnNextH);
            Drawing.roundedFill(gg, btnBackX, btnBackY, 38, btnNextH, btnNextH/2, backHover ? Theme.BORDER : Theme.BG_PANEL);
            Drawing.roundedOutline(gg, btnBackX, btnBackY, 38, btnNextH, btnNextH/2, Theme.BORDER_DIM);
            gg.method_51433(font, "Back", btnBackX + (38 - font.method_1727("Back"))/2, btnBackY+3, Theme.TEXT_SECONDARY, false);
        }
    }

    /**
     * Draws one line in token colours: text between tokens only advances the pen by its measured
     * width, and text after the last token is drawn in the plain colour. This assumes tokens come
     * in ascending, non-overlapping order; with tokens at 0-3 and 4-10, the character at 3 moves
     * the pen without being drawn.
     */
    private void renderCodeLine(class_332 gg, String line, int x, int y, int maxW) {
        var toks = Tokenizer.tokenize(line, null);
        int cx = x, lastEnd = 0;
        for (var t : toks) {
            if (t.start() > lastEnd) cx += font.method_1727(line.substring(lastEnd, t.start()));
            String chunk = line.substring(t.start(), t.end());
            gg.method_51433(font, chunk, cx, y, t.color(), false);
            cx += font.method_1727(chunk);
            lastEnd = t.end();
        }
        if (lastEnd < line.length()) gg.method_51433(font, line.substring(lastEnd), cx, y, Theme.TOK_PLAIN, false);
    }

    /**
     * Button rectangles written by render and read by mouseClicked; btnNextW starts at 70 and
     * btnNextH stays 16.
     */
    private int btnNextX, btnNextY, btnNextW = 70, btnNextH = 16;
    private int btnBackX, btnBackY;
    private int btnSkipX, btnSkipY, btnSkipW, btnSkipH;
    private boolean hasBack;

    /**
     * Tests Skip, then Next, then Back. Returns true only for Skip or for Next on the last page;
     * moving forward or back returns false.
     */
    public boolean mouseClicked(int mx, int my, int screenW, int screenH) {
        if (in(mx, my, btnSkipX, btnSkipY, btnSkipW, btnSkipH)) return true;
        if (in(mx, my, btnNextX, btnNextY, btnNextW, btnNextH)) {
            if (step == STEPS.length - 1) return true;
            step++;
            return false;
        }
        // step is already above 0 whenever hasBack is set, so the clamp keeps it at 0 or more.
        if (hasBack && in(mx, my, btnBackX, btnBackY, 38, btnNextH)) { step = Math.max(0, step-1); return false; }
        return false;
    }

    /**
     * Half-open test: the right and bottom edges fall outside, so a 38-wide button at x=100 covers
     * 100 to 137.
     */
    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x+w && my >= y && my < y+h;
    }
}
