/*
 * Opens the editor screen inside a test JVM, feeds it renders, mouse, wheel, key and character
 * events, and reads or writes private fields by reflection. Tests use those fields to find hit
 * boxes and check state. start creates the mod once per JVM; open resets the screen's static
 * fields, clears any screen, presses the open key and keeps the screen that results. Each click
 * renders first, so coordinates read from fields match the layout being hit.
 */
package net.pelleto.tutlaccseditor;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import host.Launcher;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.pelleto.tutlaccseditor.client.ui.CCSEditorScreen;
import net.pelleto.tutlaccseditor.client.ui.ScriptTab;

/** Drives the editor the way the launcher does: entrypoints, ticks, J, renders and input events. */
public final class EditorHarness {
    public static final class_310 MC = class_310.method_1551();
    public static final int SHIFT = 1, CTRL = 2;
    /**
     * Guards start so the entrypoints are created once, even though every test opens the editor
     * again.
     */
    private static boolean started;

    public final CCSEditorScreen screen;
    /**
     * Passed to each render as the mouse position, so hover follows the last click or release.
     */
    private int mouseX, mouseY;

    private EditorHarness(CCSEditorScreen screen) { this.screen = screen; }

    /** Creates the mod's entrypoints once per JVM, as the launcher does. */
    public static void start() throws Exception {
        if (!started) { Launcher.startMod(); started = true; }
    }

    /** A press of J with no screen open, then one client tick. */
    public static void pressOpenKey() {
        KeyBindingHelper.pressKey(74);
        ClientTickEvents.tick(MC);
    }

    /** Opens a fresh editor (one default tab, Text mode, Files open) and closes its overlays. */
    public static EditorHarness open(Path gameDir) throws Exception {
        start();
        // The temp dir stored here is where FilesTest's scripts are written, and those are what
        // the explorer lists.
        MC.field_1697 = gameDir.toFile();
        set(CCSEditorScreen.class, "tabs", null);
        set(CCSEditorScreen.class, "lastMode", CCSEditorScreen.ViewMode.TEXT);
        set(CCSEditorScreen.class, "filesOpen", true);
        set(CCSEditorScreen.class, "aiOpen", false);
        // Clears any open screen first; otherwise the open key would keep an editor left over from
        // an earlier test, as HostTest shows a second press does.
        MC.method_1507(null);
        pressOpenKey();
        EditorHarness h = new EditorHarness((CCSEditorScreen) MC.field_1755);
        h.render();
        // Key 256 is sent only for each overlay that is present, onboarding first and then the
        // support popup.
        if (get(h.screen, "onboarding") != null) h.key(256);
        if ((boolean) get(h.screen, "showSupportPopup")) h.key(256);
        h.render();
        return h;
    }

    public BufferedImage render() {
        // Each call draws into a fresh image sized to MC.guiWidth by guiHeight; the tests here
        // read layout fields afterwards rather than pixels.
        BufferedImage img = new BufferedImage(MC.guiWidth, MC.guiHeight, BufferedImage.TYPE_INT_ARGB);
        screen.method_25394(new class_332(img), mouseX, mouseY, 0f);
        return img;
    }

    public boolean click(int x, int y) { return click(x, y, 0, 0); }

    /** Renders first, since the screen hit-tests against the last frame's layout. */
    public boolean click(int x, int y, int button, int mods) {
        mouseX = x; mouseY = y;
        render();
        return screen.method_25402(new class_11909(x, y, button, mods), false);
    }

    public void release(int x, int y) {
        mouseX = x; mouseY = y;
        screen.method_25406(new class_11909(x, y, 0, 0));
    }

    /**
     * Sends one click, one drag event carrying the total delta, and a release, with no moves in
     * between.
     */
    public void drag(int x1, int y1, int x2, int y2) {
        click(x1, y1);
        screen.method_25403(new class_11909(x2, y2, 0, 0), x2 - x1, y2 - y1);
        release(x2, y2);
    }

    public void scroll(int x, int y, double amount) { screen.method_25401(x, y, 0, amount); }

    public boolean key(int code) { return key(code, 0); }

    public boolean key(int code, int mods) { return screen.method_25404(new class_11908(code, mods)); }

    /**
     * Sends one character event per code point, so characters outside the basic plane arrive
     * whole.
     */
    public void type(String s) { s.codePoints().forEach(c -> screen.method_25400(new class_11905(c))); }

    @SuppressWarnings("unchecked")
    public static List<ScriptTab> tabs() { return (List<ScriptTab>) get(CCSEditorScreen.class, "tabs"); }

    public static ScriptTab tab() { return tabs().get((int) get(CCSEditorScreen.class, "activeTabIdx")); }

    public static String code() { return tab().model.code(); }

    /** Reads a private field (an instance's, or a class's static one) for checks and hit boxes. */
    public static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            // For a Class target the field is static, so null is passed as the receiver.
            return f.get(target instanceof Class<?> ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(Object target, String name) { return (int) get(target, name); }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class<?> ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // Walks from the class up through its superclasses, so fields declared on a parent are
        // found; the first match wins if a name repeats.
        for (Class<?> c = target instanceof Class<?> k ? k : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }
}
