/*
 * Implements TextInput over external getter and setter callbacks, so the text lives wherever the
 * caller keeps it. This object holds only the caret, a select-all flag and optional Enter and
 * Escape callbacks. Select-all is one flag: while it is set, typing replaces the whole value and
 * Backspace or Delete empty it, and any caret move or setValue clears it. Other edits fall back to
 * TextInput's caret-based defaults, which call back into value, setValue and setCaret here.
 */
package net.pelleto.tutlaccseditor.client.ui.focus;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Backs a TextInput with arbitrary getter/setter callbacks.
 */
@Environment(EnvType.CLIENT)
public class SimpleTextInput implements TextInput {
    private final Supplier<String> getter;
    private final Consumer<String> setter;
    /**
     * The stored caret may exceed the text if the getter's source changes behind this object;
     * caret() clamps it on read.
     */
    private int    caret;
    private final boolean multiline;
    private Runnable onSubmit;
    private Runnable onEscapeHandler;
    private boolean  allSelected = false;

    public SimpleTextInput(Supplier<String> getter, Consumer<String> setter) {
        this(getter, setter, false);
    }

    public SimpleTextInput(Supplier<String> getter, Consumer<String> setter, boolean multiline) {
        this.getter    = getter;
        this.setter    = setter;
        this.multiline = multiline;
        // Starts with the caret at the end of the initial text; a null from the getter would throw
        // here.
        this.caret     = getter.get().length();
    }

    /** Called when the user presses Enter (single-line inputs only). */
    public SimpleTextInput onSubmit(Runnable r) { this.onSubmit = r; return this; }

    /** Called when the user presses Escape. Defaults to {@code FocusManager.clear()}. */
    public SimpleTextInput onEscape(Runnable r) { this.onEscapeHandler = r; return this; }

    public boolean isAllSelected() { return allSelected; }

    @Override public void onFocus() {
        allSelected = false;
        caret = value().length();
    }

    @Override public String value() { return getter.get(); }

    @Override public void setValue(String v) {
        setter.accept(v);
        // Only clamps the caret and does not move it, so the default onChar's following setCaret
        // call is what places it after inserted text.
        caret = Math.min(caret, v.length());
        allSelected = false;
    }

    @Override public int  caret()      { return Math.min(caret, value().length()); }
    @Override public void setCaret(int pos) {
        caret = Math.max(0, Math.min(pos, value().length()));
        allSelected = false;
    }
    @Override public void onSelectAll() {
        caret = value().length();
        allSelected = true;
    }

    @Override public void onChar(String s) {
        if (allSelected) {
            allSelected = false;
            // Writes through the raw setter instead of setValue, then puts the caret after the new
            // text; for example, typing "x" over a selected "hello" leaves "x" with the caret at
            // 1.
            setter.accept(s);
            caret = s.length();
            return;
        }
        TextInput.super.onChar(s);
    }

    @Override public void onBackspace() {
        if (allSelected) {
            allSelected = false;
            setter.accept("");
            caret = 0;
            return;
        }
        TextInput.super.onBackspace();
    }

    @Override public void onDelete() {
        if (allSelected) {
            allSelected = false;
            setter.accept("");
            caret = 0;
            return;
        }
        TextInput.super.onDelete();
    }

    @Override public void onLeft()      { allSelected = false; TextInput.super.onLeft(); }
    @Override public void onRight()     { allSelected = false; TextInput.super.onRight(); }
    @Override public void onHome()      { allSelected = false; TextInput.super.onHome(); }
    @Override public void onEnd()       { allSelected = false; TextInput.super.onEnd(); }
    @Override public void onWordLeft()  { allSelected = false; TextInput.super.onWordLeft(); }
    @Override public void onWordRight() { allSelected = false; TextInput.super.onWordRight(); }

    /**
     * Multiline inputs insert a newline through onChar, so Enter also replaces a select-all.
     * Single-line inputs run onSubmit, or drop focus when no onSubmit is set.
     */
    @Override public void onEnter() {
        if (multiline) {
            onChar("\n");
        } else if (onSubmit != null) {
            onSubmit.run();
        } else {
            FocusManager.clear();
        }
    }

    @Override public void onEscape() {
        if (onEscapeHandler != null) onEscapeHandler.run();
        else FocusManager.clear();
    }
}
