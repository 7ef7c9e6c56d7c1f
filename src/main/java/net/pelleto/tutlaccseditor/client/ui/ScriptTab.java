/*
 * Holds one open script: its model, its backing file, an unsaved flag, and per-tab caret, scroll
 * and node-view pan and zoom. It also derives the label shown for the script.
 */
package net.pelleto.tutlaccseditor.client.ui;

import java.io.File;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.pelleto.tutlaccseditor.client.ccs.EditorModel;

@Environment(EnvType.CLIENT)
public class ScriptTab {
    public EditorModel model;
    public File        file;
    public boolean     dirty;
    public int         caretLine;
    public int         caretCol;
    public double      scrollX, scrollY;
    public double      nodePanX, nodePanY;
    public double      nodeZoom = 1.0;

    public ScriptTab() {
        model = new EditorModel();
        // Any model change not tagged EXTERNAL marks the tab unsaved.
        model.addListener(src -> { if (src != EditorModel.ChangeSource.EXTERNAL) dirty = true; });
    }

    public String title() {
        if (file == null) return "Untitled";
        // Shows the path under the scripts folder with '/' separators and without .ccs, e.g.
        // pvp/auto; if relativizing throws, it falls back to the bare file name.
        try {
            File root = new File(class_310.method_1551().field_1697, ".clickcrystals/scripts");
            String rel = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            if (rel.endsWith(".ccs")) rel = rel.substring(0, rel.length() - 4);
            return rel;
        } catch (Exception e) {
            String name = file.getName();
            return name.endsWith(".ccs") ? name.substring(0, name.length() - 4) : name;
        }
    }
}
