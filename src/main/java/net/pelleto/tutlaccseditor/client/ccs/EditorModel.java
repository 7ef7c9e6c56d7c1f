package net.pelleto.tutlaccseditor.client.ccs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The single source of truth for the currently open script: its code and its
 * graph, kept in step. Listeners are told which side a change came from.
 */
@Environment(EnvType.CLIENT)
public final class EditorModel {

    @Environment(EnvType.CLIENT)
    public enum ChangeSource { TEXT, GRAPH, EXTERNAL }

    private String code = "";
    private Graph graph = new Graph();

    private final List<Consumer<ChangeSource>> listeners = new ArrayList<>();
    private static final String DEFAULT_SCRIPT = """
def module example
def desc "A small example script"
on left_click {
  if holding :diamond_sword {
    send "holding a diamond sword!"
  }
}
""";

    /**
     * Runs before any listener can be added, so no listener sees the default script load.
     */
    public EditorModel() {
        setCodeFromExternal(DEFAULT_SCRIPT);
    }

    public String code() { return code; }
    public Graph graph() { return graph; }

    public void addListener(Consumer<ChangeSource> l) { listeners.add(l); }

    public void setCodeFromText(String newCode) {
        // Identical text causes no reparse and no event. newCode must not be null.
        if (newCode.equals(code)) return;
        this.code = newCode;
        this.graph = Parser.parse(newCode);
        fire(ChangeSource.TEXT);
    }

    public void setCodeFromExternal(String newCode) {
        // Always reparses and fires, even when the code is unchanged.
        this.code = newCode;
        this.graph = Parser.parse(newCode);
        fire(ChangeSource.EXTERNAL);
    }

    /** Call after mutating {@link #graph()} directly to regenerate code. */
    public void notifyGraphChanged() {
        // The graph is authoritative here. Code is regenerated from it and not parsed back.
        this.code = Generator.generate(this.graph);
        fire(ChangeSource.GRAPH);
    }

    /**
     * Listeners run in registration order. Adding a listener from inside one throws
     * ConcurrentModificationException.
     */
    private void fire(ChangeSource src) {
        for (Consumer<ChangeSource> l : listeners) l.accept(src);
    }
}
