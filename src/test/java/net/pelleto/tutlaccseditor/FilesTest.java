/*
 * Checks the editor's tabs, file explorer and saving against a temp game directory holding a
 * script, a folder with a script and a non-script text file. Explorer rows are found through the
 * explorer's entries list, using each row's ry from the last frame. Keys with CTRL drive new tab,
 * close tab and save. Results are read back from tabs, each tab's file and dirty flag, and the
 * files on disk.
 */
package net.pelleto.tutlaccseditor;

import static net.pelleto.tutlaccseditor.EditorHarness.CTRL;
import static net.pelleto.tutlaccseditor.EditorHarness.code;
import static net.pelleto.tutlaccseditor.EditorHarness.get;
import static net.pelleto.tutlaccseditor.EditorHarness.getInt;
import static net.pelleto.tutlaccseditor.EditorHarness.tab;
import static net.pelleto.tutlaccseditor.EditorHarness.tabs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.pelleto.tutlaccseditor.client.ccs.CCSFormatter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {
    @TempDir Path dir;
    Path scripts;
    EditorHarness h;

    @BeforeEach
    void open() throws Exception {
        // Created fresh per test under the @TempDir that EditorHarness.open sets as the game
        // directory.
        scripts = Files.createDirectories(dir.resolve(".clickcrystals/scripts"));
        Files.writeString(scripts.resolve("a.ccs"), "say hello");
        Files.createDirectories(scripts.resolve("pvp"));
        Files.writeString(scripts.resolve("pvp/b.ccs"), "");
        // notes.txt is not a .ccs script; the listing check below expects only pvp and a.ccs,
        // folder first.
        Files.writeString(scripts.resolve("notes.txt"), "");
        h = EditorHarness.open(dir);
    }

    private Object explorer() { return get(h.screen, "fileManager"); }

    /** Clicks the explorer row of a path, as drawn in the last frame. */
    private void clickRow(Path p, int button) {
        // Renders first so ry belongs to the frame the click will hit.
        h.render();
        for (Object e : (List<?>) get(explorer(), "entries")) {
            if (get(e, "path").equals(p.toFile().getAbsolutePath())) {
                h.click(40, getInt(e, "ry") + 5, button, 0);
                return;
            }
        }
        // Fails rather than clicking nothing when the path is not listed, such as a file inside a
        // folder not yet expanded.
        throw new AssertionError("no row for " + p);
    }

    private List<Object> listed() {
        h.render();
        return ((List<?>) get(explorer(), "entries")).stream().map(e -> get(e, "path")).toList();
    }

    @Test
    void tabsOpenSwitchAndClose() {
        // The first tab holds the default example script; 84 with CTRL adds an empty second tab
        // and makes it active.
        h.key(84, CTRL);
        assertEquals(2, tabs().size());
        assertEquals("", code());
        h.render();
        int[] tabX = (int[]) get(get(h.screen, "tabBar"), "tabXArr");
        // Clicks 10 px into the first tab's left edge, which switches back to the example.
        h.click(tabX[0] + 10, 38);
        assertTrue(code().startsWith("def module example"));
        // Closing the example leaves the empty tab, and a second close still leaves one empty tab.
        h.key(87, CTRL);
        assertEquals(1, tabs().size());
        assertEquals("", code());
        h.key(87, CTRL);
        assertEquals(1, tabs().size());
        assertEquals("", code());
    }

    @Test
    void explorerListsCreatesRenamesAndDeletes() throws Exception {
        String pvp = scripts.resolve("pvp").toFile().getAbsolutePath();
        assertEquals(List.of(pvp, scripts.resolve("a.ccs").toFile().getAbsolutePath()), listed());
        // Clicking the folder row expands it, which makes b.ccs appear in the list.
        clickRow(scripts.resolve("pvp"), 0);
        assertTrue(listed().contains(scripts.resolve("pvp/b.ccs").toFile().getAbsolutePath()));

        // The new-file button creates the file in the expanded pvp folder and opens it in a tab
        // titled by its path under scripts, without .ccs.
        h.click(getInt(explorer(), "hbFileX") + 2, getInt(explorer(), "hbBtnY") + 2);
        h.type("new1");
        h.key(257);
        Path created = scripts.resolve("pvp/new1.ccs");
        assertTrue(Files.exists(created));
        assertEquals("pvp/new1", tab().title());

        h.click(getInt(explorer(), "hbDirX") + 2, getInt(explorer(), "hbBtnY") + 2);
        h.type("dir");
        h.key(257);
        assertTrue(Files.isDirectory(scripts.resolve("pvp/dir")));

        // Key 291 on the selected row starts a rename. The typed x is appended to the old name,
        // and the open tab's title follows the new name.
        clickRow(created, 0);
        h.key(291);
        h.type("x");
        h.key(257);
        Path renamed = scripts.resolve("pvp/new1x.ccs");
        assertTrue(Files.exists(renamed) && !Files.exists(created));
        assertEquals("pvp/new1x", tab().title());

        clickRow(renamed, 0);
        int ry = getInt(((List<?>) get(explorer(), "entries")).stream()
                .filter(e -> get(e, "path").equals(renamed.toFile().getAbsolutePath())).findFirst().get(), "ry");
        // Clicks 12 px left of x 150 on the row, then a confirm point set from the explorer's
        // bounds: 28 px left of its centre and 18 px above its bottom (-4 - 46 + 46 - 12 - 5 + 3).
        h.click(150 - 12, ry + 5);
        int ex = getInt(explorer(), "x"), ey = getInt(explorer(), "y"), ew = getInt(explorer(), "w"), eh = getInt(explorer(), "h");
        h.click(ex + 4 + (ew - 8) / 2 - 28, ey + eh - 4 - 46 + 46 - 12 - 5 + 3);
        assertFalse(Files.exists(renamed));
        // Deleting the file also closes any tab that had it open.
        assertTrue(tabs().stream().noneMatch(t -> renamed.toFile().equals(t.file)));

        // Button 1 opens the context menu rather than the file.
        clickRow(scripts.resolve("a.ccs"), 1);
        assertTrue((boolean) get(explorer(), "ctxOpen"));
    }

    @Test
    void saveWritesFormattedCode() throws Exception {
        h.key(84, CTRL);
        h.type("on tick {say \"a; b\"; wait 1");
        String typed = code();
        h.key(83, CTRL);
        // A tab without a file opens Save as; the typed name gets .ccs and lands in scripts, and
        // the file holds the formatter's version of the text.
        assertTrue((boolean) get(h.screen, "saveAsOpen"));
        h.type("mine");
        h.key(257);
        Path file = scripts.resolve("mine.ccs");
        assertEquals(CCSFormatter.format(typed), Files.readString(file));
        assertFalse(tab().dirty);

        // Once the tab has a file, CTRL save writes straight to it with no dialog and clears
        // dirty.
        h.click(300, 60);
        h.type("x");
        assertTrue(tab().dirty);
        h.key(83, CTRL);
        assertEquals(code(), Files.readString(file));
        assertFalse(tab().dirty);

        h.key(84, CTRL);
        h.key(83, CTRL);
        // Confirming Save as with an empty name closes it, and the tab stays without a file.
        h.key(257);
        assertFalse((boolean) get(h.screen, "saveAsOpen"));
        assertNull(tab().file);
    }

    @Test
    void failedReadOrWriteLeavesNoFileBehindTheTab() throws Exception {
        Path latin = scripts.resolve("latin.ccs");
        // é is written as a single ISO-8859-1 byte. Opening the row twice must still leave only
        // the one tab.
        Files.write(latin, "say caf\u00e9".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        clickRow(latin, 0);
        clickRow(latin, 0);
        assertEquals(1, tabs().size());

        h.key(84, CTRL);
        h.type("say x");
        h.key(83, CTRL);
        // A 300-character name must leave Save as open, the tab without a file and the tab still
        // dirty.
        h.type("a".repeat(300));
        h.key(257);
        assertTrue((boolean) get(h.screen, "saveAsOpen"));
        assertNull(tab().file);
        assertTrue(tab().dirty);
    }

    @Test
    void deleteInTheTextDoesNotDeleteTheOpenFile() {
        clickRow(scripts.resolve("a.ccs"), 0);
        clickRow(scripts.resolve("a.ccs"), 0);
        assertEquals("say hello", code());
        // Puts the caret at the start of the text; key 261 then removes the s of say and must not
        // trigger the explorer's delete.
        h.click(150 + 36, 48 + 8 + 5);
        h.key(261);
        assertEquals("ay hello", code());
        assertNull(get(explorer(), "pendingDeletePath"));
        assertTrue(Files.exists(scripts.resolve("a.ccs")));
    }
}
