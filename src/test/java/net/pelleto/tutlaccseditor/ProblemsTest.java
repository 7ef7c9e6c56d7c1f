/*
 * Checks the script validator and formatter on their own, and checks the problems panel through a
 * harness opened in a temp folder. Validator.validate maps zero-based line indices to messages,
 * and the panel shows the same result for the current tab's code. Clicking an entry puts the
 * editor in text view with the caret on that problem's line.
 */
package net.pelleto.tutlaccseditor;

import static net.pelleto.tutlaccseditor.EditorHarness.code;
import static net.pelleto.tutlaccseditor.EditorHarness.get;
import static net.pelleto.tutlaccseditor.EditorHarness.getInt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import net.pelleto.tutlaccseditor.client.ccs.CCSFormatter;
import net.pelleto.tutlaccseditor.client.ccs.Validator;
import net.pelleto.tutlaccseditor.client.ui.CCSEditorScreen;
import net.pelleto.tutlaccseditor.client.ui.ErrorPanel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProblemsTest {
    @TempDir Path dir;

    @Test
    void problemsPanelListsAndJumps() throws Exception {
        EditorHarness h = EditorHarness.open(dir);
        h.click(getInt(h.screen, "hbNodesX") + 5, 10);
        EditorHarness.tab().model.setCodeFromExternal(
                "def module m\non no_event {\n  if no_cond {\n  }\n}\n}\non tick {\n");
        h.render();
        ErrorPanel panel = (ErrorPanel) get(h.screen, "errorPanel");
        assertEquals(Map.of(1, "unknown event: no_event", 2, "unknown condition: no_cond",
                5, "unmatched '}'", 6, "unclosed block(s): 1"), Validator.validate(code()));
        assertEquals(4, panel.errorCount());
        h.click(50, getInt(panel, "y") + 5);
        h.render();
        // This click must pick the entry for line index 5, the stray '}'. Typing then puts X at
        // that line's start, giving X} as checked below.
        h.click(50, getInt(panel, "y") + 18 + 2 + 2 * 13 + 5);
        assertEquals(CCSEditorScreen.ViewMode.TEXT, h.screen.mode());
        h.type("X");
        assertEquals("X}", code().split("\n")[5]);
    }

    @Test
    void formatterNestsAndSplits() {
        // Nesting adds three spaces per level. A ';' outside quotes splits a line in two, while
        // the '{' and ';' inside the string stay as they are.
        assertEquals("on tick {\n   if x {\n      say \"a; {b}\"\n      wait 1\n   }\n}",
                CCSFormatter.format("on tick {\nif x {\nsay \"a; {b}\"; wait 1\n}\n}"));
        // Whitespace-only input comes back unchanged, trailing newline included.
        assertEquals("  \n", CCSFormatter.format("  \n"));
        // Escaped quotes inside a string do not end it, so the line is left as it is.
        assertEquals("say \"a \\\"b\\\"\"", CCSFormatter.format("say \"a \\\"b\\\"\""));
    }

    @Test
    void editorsOwnModuleAndConfigLinesPass() {
        // Only index 4 is reported: the module and config lines pass as known commands, and foo
        // does not.
        assertEquals(Map.of(4, "unknown command: foo"), Validator.validate(
                "def module m\non tick {\n  module enable x\n  config save\n  foo\n}\n"));
    }
}
