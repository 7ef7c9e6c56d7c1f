/*
 * Checks how the mod hooks into the host: the open key, the first-tick sync of command lists, the
 * run button's chat command and the data generation entrypoint. The sync test must run before the
 * others, because the sync happens on the first client tick of the JVM run and these tests share
 * that JVM.
 */
package net.pelleto.tutlaccseditor;

import static net.pelleto.tutlaccseditor.EditorHarness.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import host.Launcher;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.pelleto.tutlaccseditor.client.ccs.Lists;
import net.pelleto.tutlaccseditor.client.ccs.NodeRegistry;
import net.pelleto.tutlaccseditor.client.ui.CCSEditorScreen;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostTest {
    @TempDir Path dir;

    @Test
    void jOpensTheEditorAndASecondPressKeepsIt() throws Exception {
        EditorHarness.start();
        // Clears any screen so the first press opens a new editor, which the second press must
        // leave in place.
        MC.method_1507(null);
        EditorHarness.pressOpenKey();
        CCSEditorScreen first = assertInstanceOf(CCSEditorScreen.class, MC.field_1755);
        EditorHarness.pressOpenKey();
        assertSame(first, MC.field_1755);
    }

    /** Runs first: the sync happens on the first client tick of the run. */
    @Test
    @Order(1)
    void firstTickSyncsWithClickCrystals() throws Exception {
        // Seeds a stale event so the check below proves the sync replaced the list rather than
        // adding to it.
        Lists.replaceEvents(List.of("stale"));
        assertTrue(NodeRegistry.get("swing") == null);
        EditorHarness.start();
        ClientTickEvents.tick(MC);
        assertTrue(Lists.EVENTS.contains("left_click") && Lists.EVENTS.contains("mouse_wheel_down"));
        assertTrue(!Lists.EVENTS.contains("stale"));
        assertTrue(Lists.CONDITIONS_SET.contains("in_water"));
        assertTrue(NodeRegistry.get("swing").inPalette);
    }

    @Test
    void runButtonSendsTheReloadCommand() throws Exception {
        EditorHarness h = EditorHarness.open(dir);
        // Cleared so that only the chat sent by this click is compared.
        MC.method_1562().sentChat.clear();
        int runX = getHeader(h, "hbRunX");
        h.click(runX + 5, 10);
        assertEquals(List.of(",ccs reload-scripts"), MC.method_1562().sentChat);
    }

    @Test
    void dataGenerationEntrypointCreatesItsPack() throws Exception {
        FabricDataGenerator gen = new FabricDataGenerator();
        List<Object> eps = Launcher.entrypoints("fabric-datagen");
        assertEquals(1, eps.size());
        ((DataGeneratorEntrypoint) eps.get(0)).onInitializeDataGenerator(gen);
        assertEquals(1, gen.packs.size());
    }

    /**
     * Renders so the header field holds this frame's layout before it is read.
     */
    private static int getHeader(EditorHarness h, String name) {
        h.render();
        return EditorHarness.getInt(h.screen, name);
    }
}
