/*
 * Implements TextInput for one data entry of one graph node. It looks the node up by id on every
 * access instead of holding it, so a removed node reads as an empty value and ignores writes. Each
 * write stores the text, removes data keys that the node's definition no longer lists as fields,
 * and calls notifyGraphChanged. The only state kept here is the caret.
 */
package net.pelleto.tutlaccseditor.client.ui.node;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelleto.tutlaccseditor.client.ccs.EditorModel;
import net.pelleto.tutlaccseditor.client.ccs.Node;
import net.pelleto.tutlaccseditor.client.ccs.builder.Token;
import net.pelleto.tutlaccseditor.client.ui.focus.TextInput;

/**
 * Edits a single data field of a node in the model's graph and notifies
 * the model after each change.
 */
@Environment(EnvType.CLIENT)
public final class NodeFieldInput implements TextInput {
    private final EditorModel model;
    private final String nodeId;
    private final String fieldKey;
    private int caret;

    public NodeFieldInput(EditorModel model, String nodeId, String fieldKey) {
        this.model = model;
        this.nodeId = nodeId;
        this.fieldKey = fieldKey;
        // The caret starts at the end of the current value, or at 0 when the node is missing.
        this.caret = value().length();
    }

    public boolean matches(String nodeId, String fieldKey) {
        return this.nodeId.equals(nodeId) && this.fieldKey.equals(fieldKey);
    }

    private Node node() {
        return model.graph().nodeById(nodeId);
    }

    @Override public String value() {
        Node n = node();
        if (n == null) return "";
        return n.data.getOrDefault(fieldKey, "");
    }

    @Override public void setValue(String v) {
        Node n = node();
        if (n == null) return;
        n.data.put(fieldKey, v);
        // Fields are recomputed from the updated data, because one value can change which fields
        // the definition returns. Keys outside that list are removed, except for the three
        // editor-level keys.
        List<Token.UIField> live = n.def.getFields(n.data);
        Set<String> liveKeys = new HashSet<>();
        for (Token.UIField f : live) liveKeys.add(f.key());
        // Drop data keys no longer shown by the node, but keep editor-level fields.
        n.data.keySet().removeIf(k -> !liveKeys.contains(k)
                && !k.equals("moduleName")
                && !k.equals("moduleDesc")
                && !k.equals("author"));
        model.notifyGraphChanged();
        // The caret is moved only when it now overshoots v; the default onChar sets it past
        // inserted text afterwards.
        if (caret > v.length()) caret = v.length();
    }

    @Override public int  caret()             { return Math.min(caret, value().length()); }
    @Override public void setCaret(int pos)   { caret = Math.max(0, Math.min(pos, value().length())); }
}
