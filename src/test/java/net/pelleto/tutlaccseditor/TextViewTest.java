/*
 * Exercises the editor's text view by sending keys and clicks through the harness h, which each
 * test gets fresh from open, and checks the resulting script with code(). newTab gives most tests
 * an empty or given script in a new tab. The tests that skip it work on the script the editor
 * opens with. Keys are sent as GLFW codes, so a letter shortcut is its uppercase ASCII code with
 * CTRL, such as 90 for Ctrl+Z.
 */
package net.pelleto.tutlaccseditor;

import static net.pelleto.tutlaccseditor.EditorHarness.CTRL;
import static net.pelleto.tutlaccseditor.EditorHarness.MC;
import static net.pelleto.tutlaccseditor.EditorHarness.SHIFT;
import static net.pelleto.tutlaccseditor.EditorHarness.code;
import static net.pelleto.tutlaccseditor.EditorHarness.get;
import static net.pelleto.tutlaccseditor.EditorHarness.getInt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.pelleto.tutlaccseditor.client.ccs.Tokenizer;
import net.pelleto.tutlaccseditor.client.ui.Theme;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextViewTest {
    /**
     * These values are GLFW's key codes for the named keys.
     */
    static final int ENTER = 257, BACKSPACE = 259, DELETE = 261, TAB = 258, RIGHT = 262, LEFT = 263, DOWN = 264, HOME = 268;
    @TempDir Path dir;
    EditorHarness h;

    @BeforeEach
    void open() throws Exception { h = EditorHarness.open(dir); }

    /** A new tab holding the given code, as if opened from a file. */
    private void newTab(String text) {
        h.key(84, CTRL);
        EditorHarness.tab().model.setCodeFromExternal(text);
    }

    /** Clicks the text view at a line and column. */
    private void clickAt(int line, int col, int mods) {
        Object view = get(h.screen, "textView");
        // Splitting with -1 keeps empty trailing lines, and a line index past the end falls back
        // to the last line.
        String l = code().split("\n", -1)[Math.min(line, code().split("\n", -1).length - 1)];
        // The column becomes pixels through the font's width of the line's prefix; a column past
        // the line's end stops at its last character.
        int x = getInt(view, "x") + 36 + MC.font.method_1727(l.substring(0, Math.min(col, l.length())));
        h.click(x, getInt(view, "y") + 8 + line * 14 + 5, 0, mods);
    }

    @Test
    void typingIndentsAndPairs() {
        newTab("");
        h.type("on tick {");
        assertEquals("on tick {}", code());
        h.key(ENTER);
        // Enter inside the new pair indents the next line by two spaces and keeps the closing
        // brace after the caret.
        assertEquals("on tick {\n  }", code());
        h.type("([");
        assertEquals("on tick {\n  ([])}", code());
        h.key(BACKSPACE);
        h.key(BACKSPACE);
        // Each backspace between an empty pair removes both characters: the first deletes [ and ],
        // the second ( and ).
        assertEquals("on tick {\n  }", code());
        h.type("say \"hi");
        assertEquals("on tick {\n  say \"hi\"}", code());
    }

    @Test
    void undoRedoAndClipboard() {
        newTab("");
        h.type("ab");
        h.key(90, CTRL);
        // A single undo takes back only the last typed character, so "ab" becomes "a".
        assertEquals("a", code());
        h.key(89, CTRL);
        assertEquals("ab", code());
        h.key(65, CTRL);
        h.key(67, CTRL);
        assertEquals("ab", MC.field_1774.method_1460());
        // RIGHT drops the select-all selection and leaves the caret at the end, so the paste
        // appends rather than replacing.
        h.key(RIGHT);
        h.key(86, CTRL);
        assertEquals("abab", code());
    }

    @Test
    void autocompleteAcceptsWithTab() {
        newTab("");
        h.type("hol");
        h.key(DOWN);
        // DOWN moves to the next suggestion for "hol", and TAB inserts it in place of the typed
        // prefix.
        h.key(TAB);
        assertEquals("holding", code());
    }

    @Test
    void findNextAndReplaceAll() {
        String text = "say a\nsay a\nsay b";
        newTab(text);
        h.key(72, CTRL);
        h.type("say");
        clickAt(2, 5, 0);
        // 292 is GLFW's F3 key. It selects a match of "say", and the typed X then replaces only
        // that one occurrence.
        h.key(292);
        h.type("X");
        assertEquals("say a\nX a\nsay b", code());
        h.key(90, CTRL);
        // Two undos are needed to get back the text from before the replace-by-typing.
        h.key(90, CTRL);
        assertEquals(text, code());
        Object view = get(h.screen, "textView");
        Object rep = get(view, "fbReplaceField"), all = get(view, "fbRepAllBtn");
        h.click(getInt(rep, "x") + 3, getInt(rep, "y") + 3);
        h.type("do");
        h.click(getInt(all, "x") + 3, getInt(all, "y") + 3);
        assertEquals("do a\ndo a\ndo b", code());
        clickAt(0, 0, 0);
        // A replace-all is taken back by a single undo.
        h.key(90, CTRL);
        assertEquals(text, code());
    }

    @Test
    void tokenizerColoursEachKind() {
        String line = "send \"hi\" if holding :id 5 // note";
        // Seven pieces give seven colours, so the spaces between them produce no tokens of their
        // own.
        List<Integer> colours = Tokenizer.tokenize(line, null).stream().map(Tokenizer.Token::color).toList();
        assertEquals(List.of(Theme.TOK_COMMAND, Theme.TOK_STRING, Theme.TOK_KEYWORD, Theme.TOK_CONDITION,
                Theme.TOK_ID, Theme.TOK_NUMBER, Theme.TOK_COMMENT), colours);
    }

    @Test
    void caretFollowsTextChangedBySave() throws Exception {
        clickAt(9, 0, 0);
        // Ctrl+S asks for a name. Entering demo writes the script to
        // .clickcrystals/scripts/demo.ccs under the game directory set by the harness, and the
        // file must match the editor's text.
        h.key(83, CTRL);
        h.type("demo");
        h.key(ENTER);
        Path file = dir.resolve(".clickcrystals/scripts/demo.ccs");
        assertEquals(code(), Files.readString(file));
        h.type("x");
        // The saved text may differ from what was typed, and the caret must still sit before the
        // final brace, so the x lands there.
        assertTrue(code().endsWith("\n   }\nx}"), code());
        h.key(ENTER);
        h.key(LEFT);
        // Enter, Left and Delete add a line break and take it back, so the ending must read the
        // same as before.
        h.key(DELETE);
        assertTrue(code().endsWith("\n   }\nx}"), code());
    }

    @Test
    void quoteStepsOverTheClosingQuote() {
        newTab("");
        // Typing the closing quote steps over the one added automatically, so the string does not
        // end with two quotes.
        h.type("say \"hi\"!");
        assertEquals("say \"hi\"!", code());
    }

    @Test
    void shiftClickSelects() {
        newTab("abcdef");
        clickAt(0, 1, 0);
        clickAt(0, 4, SHIFT);
        h.type("X");
        // Clicking column 1 and then shift-clicking column 4 selects "bcd", which the typed X
        // replaces.
        assertEquals("aXef", code());
    }

    @Test
    void anchorOnTheCaretIsDroppedByTyping() {
        newTab("def module example");
        h.key(HOME);
        h.key(HOME, SHIFT);
        h.type("ab");
        // The selection anchor sits at the caret, so nothing is selected, and the typed text is
        // inserted at the line's start.
        assertEquals("abdef module example", code());
    }

    @Test
    void staleFindMatchIsNotDrawn() {
        h.key(70, CTRL);
        h.type("example");
        clickAt(0, 18, 0);
        // The caret starts at column 18, the end of "def module example". Five backspaces remove
        // "ample", so the match found for "example" now runs past the text.
        for (int i = 0; i < 5; i++) h.key(BACKSPACE);
        assertTrue(code().startsWith("def module ex\n"));
        // The test passes if drawing the now out-of-range match does not throw.
        h.render();
    }
}
