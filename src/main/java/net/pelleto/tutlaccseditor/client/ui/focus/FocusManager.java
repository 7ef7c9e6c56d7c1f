package net.pelleto.tutlaccseditor.client.ui.focus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Single source of truth for which TextInput currently owns keyboard focus.
 * Plug any TextInput implementation in, and the InputRouter dispatches keys to it.
 */
@Environment(EnvType.CLIENT)
public final class FocusManager {
    private static TextInput current = null;

    private FocusManager() {}

    public static void focus(TextInput input) {
        // Refocusing the current input does nothing, so onBlur and onFocus do not fire and its
        // caret is not reset.
        if (current == input) return;
        // The old input is blurred before the new one is stored. Passing null only blurs.
        if (current != null) current.onBlur();
        current = input;
        if (input != null) input.onFocus();
    }

    public static void clear() { focus(null); }

    public static TextInput current() { return current; }

    public static boolean isFocused(TextInput input) { return current == input; }

    public static boolean hasFocus() { return current != null; }
}
