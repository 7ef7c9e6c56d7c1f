/*
 * Turns key and character events into calls on the TextInput that FocusManager reports as focused,
 * and reports whether each event was used. handleKey first matches editing and navigation keys,
 * where Ctrl picks word-wise variants for Backspace, Left and Right. It then handles Ctrl+A,
 * Ctrl+C and Ctrl+V. handleChar forwards typed text through onChar, and both methods return false
 * when nothing has focus so the screen can process the event itself.
 */
package net.pelleto.tutlaccseditor.client.ui.focus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

/**
 * Routes raw key/char events to the TextInput that has focus.
 * If no input is focused, events fall through to the caller.
 */
@Environment(EnvType.CLIENT)
public final class InputRouter {
    private InputRouter() {}

    /** @return true if consumed; false to let the caller (the screen) handle it. */
    public static boolean handleKey(class_11908 ev) {
        TextInput in = FocusManager.current();
        if (in == null) return false;

        int key  = ev.comp_4795();
        // Ctrl is found by masking comp_4797 with GLFW_MOD_CONTROL, so it stays true when other
        // modifiers are held too.
        boolean ctrl = (ev.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0;

        // Keys in this switch are consumed whether or not Ctrl is held; only Backspace, Left and
        // Right change behaviour with it, so Ctrl+Delete still removes a single character.
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { in.onEnter();     return true; }
            case GLFW.GLFW_KEY_ESCAPE    -> { in.onEscape();    return true; }
            case GLFW.GLFW_KEY_TAB       -> { in.onTab();       return true; }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (ctrl) in.onDeleteWordLeft(); else in.onBackspace();
                return true;
            }
            case GLFW.GLFW_KEY_DELETE    -> { in.onDelete();    return true; }
            case GLFW.GLFW_KEY_LEFT      -> {
                if (ctrl) in.onWordLeft(); else in.onLeft();
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT     -> {
                if (ctrl) in.onWordRight(); else in.onRight();
                return true;
            }
            case GLFW.GLFW_KEY_HOME      -> { in.onHome();      return true; }
            case GLFW.GLFW_KEY_END       -> { in.onEnd();       return true; }
        }

        // Reached only for keys not matched above. Ctrl+V feeds the returned text through onChar,
        // so it inserts at the caret like typing; a null result is ignored, but the key is still
        // consumed.
        if (ctrl) {
            switch (key) {
                case GLFW.GLFW_KEY_A -> { in.onSelectAll(); return true; }
                case GLFW.GLFW_KEY_C -> {
                    class_310.method_1551().field_1774.method_1455(in.value());
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    String clip = class_310.method_1551().field_1774.method_1460();
                    if (clip != null) in.onChar(clip);
                    return true;
                }
                default -> {}
            }
        }
        return false;
    }

    /** @return true if consumed; false to let the caller (the screen) handle it. */
    public static boolean handleChar(class_11905 ev) {
        TextInput in = FocusManager.current();
        if (in == null) return false;
        String s = ev.method_74226();
        // An empty string goes back to the caller instead of being consumed as an insert that
        // changes nothing.
        if (s.isEmpty()) return false;
        in.onChar(s);
        return true;
    }
}
