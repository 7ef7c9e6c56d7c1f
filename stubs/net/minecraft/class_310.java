// Stand-in for Minecraft's game client (MinecraftClient): the current screen, the game directory,
// the clipboard and the chat line sender. Only the members the mod calls.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** The current screen, or null when none is open. */
    public class_437 field_1755;
    /** The game directory, absolute as the game launcher passes it; scripts live in .clickcrystals/scripts. */
    public File field_1697 = new File(System.getProperty("host.gameDir", "run")).getAbsoluteFile();
    public final class_309 field_1774 = new class_309();
    public final class_327 font = new class_327();
    /** GUI size a new screen gets. */
    public int guiWidth = 640, guiHeight = 360;
    private final class_634 network = new class_634();

    public static class_310 method_1551() { return INSTANCE; }

    public class_634 method_1562() { return network; }

    /** Sets the screen: the old one is told it is removed, the new one is sized and initialised. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }

    /** Keyboard; its clipboard is a plain string. */
    public static class class_309 {
        private String clipboard = "";
        public String method_1460() { return clipboard; }
        public void method_1455(String s) { clipboard = s; }
    }

    /** Network handler: records and prints each chat line it is given. */
    public static class class_634 {
        public final List<String> sentChat = new ArrayList<>();
        public void method_45729(String message) {
            sentChat.add(message);
            System.out.println("[chat] " + message);
        }
    }
}
