/*
 * Drives the editor screen through the static game instance MC and reads the screen's private
 * state by field name with get and getInt. Each openEditor call clears the current screen, presses
 * the open key and renders once, so the returned screen has drawn a frame before the test inspects
 * it. The checks depend on call order: the first opening must show the tour, openings two to four
 * must not show the support popup, the fifth must show it, and the sixth must not show it again.
 */
package net.pelleto.tutlaccseditor;

import static net.pelleto.tutlaccseditor.EditorHarness.MC;
import static net.pelleto.tutlaccseditor.EditorHarness.get;
import static net.pelleto.tutlaccseditor.EditorHarness.getInt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Counts editor openings from the start of the run, so it has a JVM of its own. */
class OnboardingTest {
    @TempDir Path dir;

    private static class_437 openEditor() {
        MC.method_1507(null);
        EditorHarness.pressOpenKey();
        render(MC.field_1755);
        return MC.field_1755;
    }

    private static void render(class_437 s) {
        // Image type 2 is BufferedImage.TYPE_INT_ARGB, sized to the harness GUI size so the screen
        // lays out as it would in the window.
        s.method_25394(new class_332(new java.awt.image.BufferedImage(MC.guiWidth, MC.guiHeight, 2)), 0, 0, 0f);
    }

    private static void click(class_437 s, int x, int y) {
        render(s);
        // Each click renders first, so positions read from fields such as btnNextX come from the
        // same layout that receives the click.
        s.method_25402(new class_11909(x, y, 0, 0), false);
    }

    @Test
    void onboardingThenSupportPopupOnTheFifthOpening() throws Exception {
        EditorHarness.start();
        MC.field_1697 = dir.toFile();
        class_437 s = openEditor();
        Object tour = get(s, "onboarding");
        assertNotNull(tour);
        // Seven Next clicks must end the tour, as the assertNull below checks; the +4 offsets put
        // the click inside each button rather than on its edge.
        for (int page = 0; page < 7; page++) click(s, getInt(tour, "btnNextX") + 4, getInt(tour, "btnNextY") + 4);
        assertNull(get(s, "onboarding"));
        click(s, getInt(s, "hbHelpX") + 4, 10);
        assertNotNull(get(s, "onboarding"));
        // 256 is GLFW's Escape key code: it closes only the reopened tour, and the editor stays as
        // the current screen.
        s.method_25404(new class_11908(256, 0));
        assertNull(get(s, "onboarding"));
        assertSame(s, MC.field_1755);

        for (int i = 2; i <= 4; i++) assertEquals(false, get(openEditor(), "showSupportPopup"));
        class_437 fifth = openEditor();
        assertEquals(true, get(fifth, "showSupportPopup"));
        fifth.method_25404(new class_11908(256, 0));
        assertEquals(false, get(fifth, "showSupportPopup"));
        assertSame(fifth, MC.field_1755);
        assertEquals(false, get(openEditor(), "showSupportPopup"));
    }
}
