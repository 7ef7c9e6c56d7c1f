package net.pelleto.tutlaccseditor.client.ui.focus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Contract every text-editable widget must implement.
 *
 * <p>The focus subsystem dispatches keyboard events to whichever
 * {@code TextInput} is currently focused.
 * Adding a new editable field = implementing this interface.</p>
 *
 * <p>All methods except {@link #value()} / {@link #setValue(String)} are {@code default},
 * so simple inputs only need to implement those two. Richer inputs can override the rest.</p>
 */
@Environment(EnvType.CLIENT)
public interface TextInput {
    // --- required -------------------------------------------------------------

    /** The current text content. Never null. */
    String value();

    /** Replace the entire content. May be filtered/transformed by the input. */
    void setValue(String v);

    // --- caret (default implements "caret always at end") ---------------------

    default int caret() { return value().length(); }
    /**
     * Moves are ignored by default, so with the default caret() every edit happens at the end.
     */
    default void setCaret(int pos) { /* default: ignored */ }

    // --- lifecycle hooks ------------------------------------------------------

    /** Called when this input gains focus (focus(input) was called). */
    default void onFocus() {}
    /** Called when this input loses focus (clear() / focus(other) was called). */
    default void onBlur()  {}

    // --- key events (override for rich inputs) --------------------------------

    /** Typed printable characters. Default implementation inserts at caret. */
    default void onChar(String s) {
        String v = value();
        // The caret is clamped in case it lies beyond the current text.
        int c = Math.min(caret(), v.length());
        // For example, inserting "b" into "ac" with caret 1 gives "abc" with caret 2.
        setValue(v.substring(0, c) + s + v.substring(c));
        setCaret(c + s.length());
    }

    default void onBackspace() {
        String v = value();
        int c = Math.min(caret(), v.length());
        // At the start of the text there is nothing to remove.
        if (c == 0) return;
        setValue(v.substring(0, c - 1) + v.substring(c));
        setCaret(c - 1);
    }

    default void onDelete() {
        String v = value();
        int c = Math.min(caret(), v.length());
        if (c >= v.length()) return;
        // Removes the character after the caret. The caret stays where it is.
        setValue(v.substring(0, c) + v.substring(c + 1));
    }

    default void onLeft()  { setCaret(Math.max(0, caret() - 1)); }
    default void onRight() { setCaret(Math.min(value().length(), caret() + 1)); }
    default void onHome()  { setCaret(0); }
    default void onEnd()   { setCaret(value().length()); }

    /** Ctrl+A. Default no-op; SimpleTextInput overrides if it tracks selection. */
    default void onSelectAll() { /* no-op */ }

    /** Ctrl+Left — jump to start of previous word. */
    default void onWordLeft() {
        // Skips non-word characters first, then the word. From the end of "foo  bar" the caret
        // lands at 5, the start of "bar". Word characters are letters, digits and underscore.
        String v = value();
        int c = Math.min(caret(), v.length());
        while (c > 0 && !isWordChar(v.charAt(c - 1))) c--;
        while (c > 0 && isWordChar(v.charAt(c - 1))) c--;
        setCaret(c);
    }

    /** Ctrl+Right — jump to end of next word. */
    default void onWordRight() {
        // This mirrors onWordLeft: from 0 in "  foo" the caret lands at 5.
        String v = value();
        int n = v.length();
        int c = Math.min(caret(), n);
        while (c < n && !isWordChar(v.charAt(c))) c++;
        while (c < n && isWordChar(v.charAt(c))) c++;
        setCaret(c);
    }

    /** Ctrl+Backspace — delete the word to the left of the caret. */
    default void onDeleteWordLeft() {
        int old = caret();
        onWordLeft();
        int now = caret();
        // If the caret did not move left, as at the very start, nothing is deleted.
        if (now >= old) return;
        String v = value();
        // onWordLeft has already left the caret at the cut point, so no setCaret is needed.
        setValue(v.substring(0, now) + v.substring(Math.min(old, v.length())));
    }

    /** Default: blur. Override for multi-line inputs to insert newline. */
    default void onEnter() { FocusManager.clear(); }
    /** Default: blur on Tab; input can override to do field navigation. */
    default void onTab()   { FocusManager.clear(); }
    /** Default: blur. Override if you want Esc to revert in-progress edits. */
    default void onEscape(){ FocusManager.clear(); }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
