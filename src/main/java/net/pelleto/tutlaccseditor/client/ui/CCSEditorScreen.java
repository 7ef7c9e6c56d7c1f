/*
 * Hosts a script editor made of tabs, a file explorer, an error strip, an optional assistant side
 * panel, and either a text or a node view of the active script. The tab list, view mode and panel
 * toggles are static, so they outlive one screen instance and come back when the editor is
 * reopened. Each frame refreshes errors, recomputes the layout, draws every part, and records the
 * header button positions that the click handler later tests against. Mouse and key input goes
 * first to any open overlay, then to the header, panels and active view. Saving formats the code
 * before writing it to disk.
 */
package net.pelleto.tutlaccseditor.client.ui;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.pelleto.tutlaccseditor.client.ccs.CCSFormatter;
import net.pelleto.tutlaccseditor.client.ui.ai.AIPanel;
import net.pelleto.tutlaccseditor.client.ui.focus.FocusManager;
import net.pelleto.tutlaccseditor.client.ui.focus.InputRouter;
import net.pelleto.tutlaccseditor.client.ui.focus.SimpleTextInput;
import net.pelleto.tutlaccseditor.client.ui.node.NodeGraphView;
import net.pelleto.tutlaccseditor.client.ui.text.TextEditorView;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class CCSEditorScreen extends class_437 {

    /**
     * Selects which editor view is drawn and receives input. Layout also sizes the node view while
     * in TEXT mode.
     */
    @Environment(EnvType.CLIENT)
    public enum ViewMode {NODES, TEXT}


    /**
     * Open scripts shared by every screen instance. The constructor creates one blank tab only
     * when this is null or empty, so tabs persist when the editor is reopened.
     */
    private static List<ScriptTab> tabs;
    /**
     * Position in tabs of the shown tab. closeTab sets it to -1 for a moment so that switchTab
     * skips saving view state for a tab that was removed.
     */
    private static int activeTabIdx = 0;

    /**
     * Mode carried across instances. setMode writes both this and the instance field, so the next
     * screen opens in the same view.
     */
    private static ViewMode lastMode = ViewMode.TEXT;
    private static boolean aiOpen = false;
    private static boolean filesOpen = true; // Open by default
    /**
     * Cleared after the first build, so the onboarding overlay appears by itself only once while
     * the class is loaded. The help button can show it again.
     */
    private static boolean firstOpen = true;
    /**
     * Both counters are static, so they count screen constructions and popups shown across all
     * instances.
     */
    private static int sessionOpenCount = 0;
    private static int popupShownCount = 0;

    private ViewMode mode;


    private TextEditorView textView;
    private NodeGraphView nodeView;
    private AIPanel aiPanel;
    private OnboardingOverlay onboarding;


    private TabBar tabBar;
    private FileManagerPanel fileManager;
    private ErrorPanel errorPanel;


    /**
     * While saveAsOpen is true, the prompt takes every click, key and typed character.
     */
    private boolean saveAsOpen = false;
    private String saveAsText = "";
    private SimpleTextInput saveAsInput;


    private boolean showSupportPopup = false;

    /** Whether the last click went to the explorer; only then do its key shortcuts apply. */
    private boolean explorerClicked = false;


    /**
     * Left edges of the header buttons. renderHeader writes them each frame and the click handler
     * reads them, so they stay 0 until the header is first drawn.
     */
    private int hbNodesX, hbTextX, hbFilesX, hbAiX, hbRunX, hbHelpX;
    /**
     * Width of a normal pill, height shared by all header buttons, and the narrower width of the
     * run and help buttons.
     */
    private final int hbBtnW = 44, hbBtnH = 16, hbSmW = 22;

    private static final String URL_DONATE = "https://donate.example/project/";
    private static final String URL_DISCORD = "https://chat.example";

    public CCSEditorScreen() {
        super(class_2561.method_43470("CCS Editor"));
        // Only an absent or empty list is replaced, which keeps the tabs left by an earlier
        // screen.
        if (tabs == null || tabs.isEmpty()) {
            tabs = new ArrayList<>();
            tabs.add(new ScriptTab());
            activeTabIdx = 0;
        }
        mode = lastMode;

        // Support popup: every 5th open, at most twice per session
        sessionOpenCount++;
        // With the static counters, the popup shows on the 5th and 10th construction. On the 15th,
        // popupShownCount is already 2, so it stays hidden.
        if (sessionOpenCount % 5 == 0 && popupShownCount < 2) {
            showSupportPopup = true;
            popupShownCount++;
        }
    }

    @Override
    protected void method_25426() {
        // Focus held by widgets from an earlier build is dropped before new input widgets exist.
        FocusManager.clear();
        ScriptTab active = tabs.get(activeTabIdx);

        // All three views start on the active tab's model. switchTab later swaps the model in each
        // of them.
        textView = new TextEditorView(this, active.model, field_22793);
        nodeView = new NodeGraphView(this, active.model, field_22793);
        aiPanel = new AIPanel(this, active.model, field_22793);

        tabBar = new TabBar(field_22793)
                .onSelect(this::switchTab)
                .onClose(this::closeTab)
                .onNew(this::newTab);

        fileManager = new FileManagerPanel(field_22793)
                .onOpen(this::openFileInTab)
                .onRename(this::onFileRenamed)
                .onDelete(this::onFileDeleted);

        errorPanel = new ErrorPanel(field_22793)
                .onJumpToLine(this::jumpToLine);

        // The input reads and writes saveAsText through these lambdas. Submitting commits the name
        // and escaping closes the prompt.
        saveAsInput = new SimpleTextInput(() -> saveAsText, s -> saveAsText = s)
                .onSubmit(this::commitSaveAs).onEscape(this::closeSaveAs);

        if (firstOpen) {
            onboarding = new OnboardingOverlay(field_22793);
            firstOpen = false;
        }
        // Runs only after every panel exists, because it sets bounds on all of them.
        layout();

        // Restores the active tab's saved view state into the newly built views.
        textView.restoreViewState(active);
        nodeView.restoreNodeViewState(active);


        errorPanel.refresh(active.model.code());
    }

    private void layout() {
        // AI Panel takes 240px width when open
        int aiW = aiOpen ? Theme.AI_PANEL_W : 0;
        int mainW = field_22789 - aiW;

        // The tab bar sits directly under the header, and the content area starts under the tab
        // bar.
        int tabY = Theme.HEADER_H, contY = tabY + Theme.TAB_BAR_H;


        int errH = errorPanel != null && errorPanel.isExpanded()
                ? ErrorPanel.expandedHeight()
                : ErrorPanel.collapsedHeight();
        // Content height is whatever remains above the error strip. For example, a height of 300
        // with contY 40 and errH 20 leaves 240.
        int contH = field_22790 - contY - errH;

        // A width of 0 collapses the explorer, and the views then start at x = fmW = 0.
        int fmW = filesOpen ? Theme.FM_W : 0;

        tabBar.setBounds(0, tabY, mainW, Theme.TAB_BAR_H);
        fileManager.setBounds(0, contY, fmW, contH);
        if (errorPanel != null) {
            errorPanel.setBounds(0, field_22790 - errH, mainW, errH);
        }

        // In TEXT mode the node view is still given the content bounds with its palette visible,
        // next to the text view.
        if (mode == ViewMode.TEXT) {
            nodeView.setBounds(fmW, contY, mainW - fmW, contH);
            nodeView.setPaletteVisible(true);
            textView.setBounds(fmW, contY, mainW - fmW, contH);
        } else {
            // In node mode the palette is hidden while the explorer is open, and the node view
            // takes the full main width when the explorer is closed. The text view keeps its
            // earlier bounds.
            if (filesOpen) {
                nodeView.setBounds(fmW, contY, mainW - fmW, contH);
                nodeView.setPaletteVisible(false);
            } else {
                nodeView.setBounds(0, contY, mainW, contH);
                nodeView.setPaletteVisible(true);
            }
        }

        // AI panel is on the far right
        aiPanel.setBounds(field_22789 - aiW, contY, aiW, contH);
    }

    @Override
    public void method_25410(int w, int h) {
        // After the superclass handles the new size, all bounds are recomputed from the new width
        // and height.
        super.method_25410(w, h);
        layout();
    }

    @Override
    public void method_25432() {
        FocusManager.clear();
        super.method_25432();
    }

    public void setMode(ViewMode m) {
        mode = m;
        lastMode = m;
        // Focus is dropped because the focused widget may belong to the view that is no longer
        // active.
        FocusManager.clear();
        layout();
    }

    public ViewMode mode() {
        return mode;
    }

    public void toggleAi() {
        // Layout runs before focus is cleared, so the panels have their new bounds by the next
        // frame.
        aiOpen = !aiOpen;
        layout();
        FocusManager.clear();
    }

    public void toggleFiles() {
        filesOpen = !filesOpen;
        layout();
        FocusManager.clear();
    }

    public boolean isAiOpen() {
        return aiOpen;
    }

    public boolean isFilesOpen() {
        return filesOpen;
    }

    public void showOnboarding() {
        onboarding = new OnboardingOverlay(field_22793);
        FocusManager.clear();
    }

    public void dismissOnboarding() {
        onboarding = null;
    }

    public void jumpToLine(int line) {
        // Text mode is set first, which also re-lays out the views, so the jump happens in the
        // view that will be shown.
        setMode(ViewMode.TEXT);
        textView.jumpToLine(line);
    }

    private void newTab() {
        ScriptTab tab = new ScriptTab();
        // A new tab starts with empty code and no file, so its first save opens the save-as
        // prompt.
        tab.model.setCodeFromExternal("");
        tabs.add(tab);
        switchTab(tabs.size() - 1);
    }

    public void switchTab(int i) {
        if (i < 0 || i >= tabs.size()) return;
        // The outgoing tab's scroll and view state is saved only when the current index is valid.
        // closeTab passes through -1 to skip this.
        if (activeTabIdx >= 0 && activeTabIdx < tabs.size()) {
            textView.saveViewState(tabs.get(activeTabIdx));
            nodeView.saveNodeViewState(tabs.get(activeTabIdx));
        }
        activeTabIdx = i;
        ScriptTab tab = tabs.get(i);
        // Every view gets the new model before view state is restored, so the restored state
        // applies to the new tab.
        textView.setModel(tab.model);
        nodeView.setModel(tab.model);
        aiPanel.setModel(tab.model);
        textView.restoreViewState(tab);
        nodeView.restoreNodeViewState(tab);
        if (errorPanel != null) errorPanel.refresh(tab.model.code());
        FocusManager.clear();
    }

    private void closeTab(int i) {
        tabs.remove(i);
        // The list is never left empty: closing the last tab replaces it with a blank one.
        if (tabs.isEmpty()) {
            ScriptTab empty = new ScriptTab();
            empty.model.setCodeFromExternal("");
            tabs.add(empty);
        }
        // Keeps the same position where possible. For example, closing index 2 of three tabs
        // leaves two, and min(2, 1) selects index 1.
        int newActive = Math.max(0, Math.min(i, tabs.size() - 1));
        activeTabIdx = -1;
        switchTab(newActive);
    }

    private void openFileInTab(File f) {
        // An already open file is just selected. Files are compared with File.equals, so the same
        // path never gets a second tab.
        for (int i = 0; i < tabs.size(); i++) {
            if (f.equals(tabs.get(i).file)) {
                switchTab(i);
                return;
            }
        }
        ScriptTab tab = new ScriptTab();
        tab.file = f;
        try {
            tab.model.setCodeFromExternal(Files.readString(f.toPath()));
        } catch (Exception e) {
            // A tab bound to the file but empty would overwrite it on save, so none is opened.
            return;
        }
        // Cleared after loading, so a file that was just read starts as saved.
        tab.dirty = false;
        tabs.add(tab);
        switchTab(tabs.size() - 1);
    }

    private void onFileRenamed(File oldFile, File newFile) {
        // Only the file binding changes, so the contents and dirty flag of matching tabs are kept.
        for (ScriptTab t : tabs) {
            if (oldFile.equals(t.file)) t.file = newFile;
        }
    }

    private void onFileDeleted(File f) {
        // Goes backward because closeTab removes entries and shifts the later indices down.
        for (int i = tabs.size() - 1; i >= 0; i--) {
            if (f.equals(tabs.get(i).file)) closeTab(i);
        }
    }

    public void saveCurrentTab() {
        if (activeTabIdx < 0 || activeTabIdx >= tabs.size()) return;
        ScriptTab tab = tabs.get(activeTabIdx);
        // A tab with no file opens the prompt. The text is prefilled with the title unless the
        // title is "Untitled", and the caret goes to the end of the text.
        if (tab.file == null) {
            saveAsOpen = true;
            saveAsText = tab.title().equals("Untitled") ? "" : tab.title();
            FocusManager.focus(saveAsInput);
            saveAsInput.setCaret(saveAsText.length());
        } else {
            saveTabToFile(tab);
        }
    }

    /**
     * The code is formatted before writing, and the model is replaced only when formatting changed
     * something. A failure marks the tab unsaved and returns false.
     */
    private boolean saveTabToFile(ScriptTab tab) {
        try {
            String code = tab.model.code();
            String formatted = CCSFormatter.format(code);
            if (!formatted.equals(code)) {
                tab.model.setCodeFromExternal(formatted);
            }
            // Missing parent folders are created first, so the write can target a new directory.
            tab.file.getParentFile().mkdirs();
            Files.writeString(tab.file.toPath(), tab.model.code());
            tab.dirty = false;


            // Errors are refreshed with the code as written, which may be the reformatted text.
            if (errorPanel != null) errorPanel.refresh(tab.model.code());
            return true;
        } catch (Exception e) {
            tab.dirty = true;
            return false;
        }
    }

    private void commitSaveAs() {
        String name = saveAsText.trim();
        // An empty or blank name cancels the prompt instead of saving.
        if (name.isEmpty()) {
            closeSaveAs();
            return;
        }
        // Adds the extension when it is missing. For example, "foo" becomes "foo.ccs", while
        // "foo.ccs" stays as it is.
        if (!name.endsWith(".ccs")) name += ".ccs";
        // Save-as files always go to the .clickcrystals/scripts folder under the base directory
        // from field_1697.
        File dir = new File(class_310.method_1551().field_1697, ".clickcrystals/scripts");
        dir.mkdirs();
        ScriptTab tab = tabs.get(activeTabIdx);
        tab.file = new File(dir, name);
        // On a failed write the prompt stays open with the name, and the tab stays unsaved.
        if (saveTabToFile(tab)) closeSaveAs();
        else tab.file = null;
    }

    private void closeSaveAs() {
        saveAsOpen = false;
        FocusManager.clear();
    }

    private void runScript() {
        class_310 mc = class_310.method_1551();
        // Does nothing when method_1562 returns null. Otherwise the reload command string is
        // passed to it.
        if (mc.method_1562() != null)
            mc.method_1562().method_45729(",ccs reload-scripts");
    }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // Refresh errors on every render frame.
        if (errorPanel != null && activeTabIdx >= 0 && activeTabIdx < tabs.size()) {
            errorPanel.refresh(tabs.get(activeTabIdx).model.code());
        }
        // Layout runs every frame because the error strip's height changes when it expands or
        // collapses.
        layout();


        // Parts are drawn back to front: background, tabs, explorer, view, assistant panel and
        // error strip, then the header, and finally the modal overlays on top.
        gg.method_25294(0, 0, field_22789, field_22790, Theme.BG_MAIN);

        tabBar.render(gg, tabs, activeTabIdx, mouseX, mouseY);
        if (filesOpen) fileManager.render(gg, mouseX, mouseY);


        if (mode == ViewMode.NODES) {
            nodeView.render(gg, mouseX, mouseY, partialTick);
        } else {
            textView.render(gg, mouseX, mouseY, partialTick);
        }


        if (aiOpen) aiPanel.render(gg, mouseX, mouseY, partialTick);

        // Error panel is drawn over the editor views
        if (errorPanel != null) errorPanel.render(gg, mouseX, mouseY);

        renderHeader(gg, mouseX, mouseY);
        if (saveAsOpen) renderSaveAs(gg, mouseX, mouseY);
        if (showSupportPopup) renderSupportPopup(gg, mouseX, mouseY);
        if (onboarding != null) onboarding.render(gg, mouseX, mouseY, partialTick, field_22789, field_22790);
    }

    private void renderHeader(class_332 gg, int mx, int my) {
        int hh = Theme.HEADER_H;
        gg.method_25294(0, 0, field_22789, hh, Theme.BG_HEADER);
        gg.method_51738(0, field_22789, hh - 1, Theme.BG_HEADER_LINE);

        gg.method_51433(field_22793, "◈", 10, (hh - 8) / 2, Theme.GOLD, false);
        gg.method_51433(field_22793, "Nimbus's CCS EDITOR", 24, (hh - 8) / 2, Theme.TEXT_PRIMARY, false);


        // Centers three pills with 6px gaps. At width 400, totalBtnW is 3×44+12 = 144, so Nodes
        // starts at 128, Text at 178 and Files at 228.
        int totalBtnW = hbBtnW * 3 + 6 * 2; // Nodes, Text, Files (pills)
        hbNodesX = field_22789 / 2 - totalBtnW / 2;
        hbTextX = hbNodesX + hbBtnW + 6;
        hbFilesX = hbTextX + hbBtnW + 6;
        int y = (hh - hbBtnH) / 2;

        drawPill(gg, hbNodesX, y, hbBtnW, hbBtnH, "Nodes", mode == ViewMode.NODES, mx, my);
        drawPill(gg, hbTextX, y, hbBtnW, hbBtnH, "Text", mode == ViewMode.TEXT, mx, my);
        drawPill(gg, hbFilesX, y, hbBtnW, hbBtnH, "Files", filesOpen, mx, my);


        // The right side is laid out from the edge inward. At width 400, help sits at 368, run at
        // 340 and AI at 290.
        hbHelpX = field_22789 - 10 - hbSmW;
        hbRunX = hbHelpX - 6 - hbSmW;
        hbAiX = hbRunX - 6 - hbBtnW;

        drawPill(gg, hbAiX, y, hbBtnW, hbBtnH, "AI", aiOpen, mx, my);
        drawPill(gg, hbHelpX, y, hbSmW, hbBtnH, "?", onboarding != null, mx, my);

        // The run button is drawn separately because it uses green colors and has no active state.
        boolean runHov = in(mx, my, hbRunX, y, hbSmW, hbBtnH);
        int runBg = runHov ? Theme.RUN_GREEN_HOVER : Theme.RUN_GREEN;
        Drawing.roundedFill(gg, hbRunX, y, hbSmW, hbBtnH, 8, runBg);
        gg.method_51433(field_22793, "▶", hbRunX + (hbSmW - field_22793.method_1727("▶")) / 2, y + 4, Theme.TEXT_PRIMARY, false);
    }

    private void renderSaveAs(class_332 gg, int mx, int my) {
        // Box size and position must match the bounds test in the click handler, where a click
        // outside this box cancels the prompt.
        int ow = 220, oh = 54, ox = (field_22789 - ow) / 2, oy = (field_22790 - oh) / 2;
        gg.method_25294(0, 0, field_22789, field_22790, Theme.argb(140, 0, 0, 0));
        gg.method_25294(ox, oy, ox + ow, oy + oh, Theme.BG_PANEL);
        gg.method_73198(ox, oy, ow, oh, Theme.BORDER);
        gg.method_51433(field_22793, "Save as (.ccs)", ox + 8, oy + 8, Theme.TEXT_PRIMARY, false);
        int fx = ox + 6, fy = oy + 22, fw = ow - 12, fh = 14;
        gg.method_25294(fx, fy, fx + fw, fy + fh, Theme.BG_INPUT);
        gg.method_73198(fx, fy, fw, fh, Theme.GOLD);
        String v = saveAsText;
        gg.method_51433(field_22793, v, fx + 3, fy + 3, Theme.TEXT_PRIMARY, false);
        long now = System.currentTimeMillis();
        // The caret blinks, shown for 500 ms and hidden for the next 500 ms.
        if ((now / 500) % 2 == 0) {
            // The caret's x is the pixel width of the text before it. The caret index is clamped
            // to the text length so substring cannot go past the end.
            int cx = fx + 3 + field_22793.method_1727(v.substring(0, Math.min(saveAsInput.caret(), v.length())));
            gg.method_25294(cx, fy + 2, cx + 1, fy + fh - 2, Theme.GOLD);
        }
        gg.method_51433(field_22793, "Enter to save · Esc to cancel", ox + 8, oy + 41, Theme.TEXT_DIM, false);
    }

    private void renderSupportPopup(class_332 gg, int mx, int my) {
        int ow = 200, oh = 82;
        int ox = (field_22789 - ow) / 2, oy = (field_22790 - oh) / 2;
        gg.method_25294(0, 0, field_22789, field_22790, Theme.argb(120, 0, 0, 0));
        gg.method_25294(ox, oy, ox + ow, oy + oh, Theme.BG_PANEL);
        gg.method_73198(ox, oy, ow, oh, Theme.GOLD);

        gg.method_51433(field_22793, "♥ Support the Developer", ox + 6, oy + 7, Theme.GOLD, false);
        gg.method_51433(field_22793, "Thank you for using Nimbus's CCS", ox + 6, oy + 18, Theme.TEXT_SECONDARY, false);
        gg.method_51433(field_22793, "Editor! Consider supporting:", ox + 6, oy + 27, Theme.TEXT_SECONDARY, false);

        // The button and close geometry is repeated in the click handler and must stay the same.
        // At 400×300, the buttons sit at y 167 and x 116 and 204, and the close mark is at x 286.
        int bw = 80, bh = 14;
        int by = oy + oh - bh - 10;
        int discX = ox + ow / 2 - bw - 4;
        int donX = ox + ow / 2 + 4;

        boolean disch = in(mx, my, discX, by, bw, bh);
        boolean donh = in(mx, my, donX, by, bw, bh);

        Drawing.roundedFill(gg, discX, by, bw, bh, bh / 2, disch ? Theme.BORDER : Theme.BG_HEADER);
        Drawing.roundedFill(gg, donX, by, bw, bh, bh / 2, donh ? Theme.GOLD : Theme.BG_HEADER);

        gg.method_51433(field_22793, "Discord", discX + (bw - field_22793.method_1727("Discord")) / 2, by + 3, Theme.TEXT_PRIMARY, false);
        gg.method_51433(field_22793, "Donate", donX + (bw - field_22793.method_1727("Donate")) / 2, by + 3, donh ? Theme.BG_MAIN : Theme.TEXT_PRIMARY, false);

        int cx = ox + ow - 14;
        boolean closehov = in(mx, my, cx, oy + 4, 10, 10);
        gg.method_51433(field_22793, "×", cx, oy + 5, closehov ? Theme.TEXT_PRIMARY : Theme.TEXT_DIM, false);
    }

    private void drawPill(class_332 gg, int x, int y, int w, int h, String label, boolean active, int mx, int my) {
        boolean hover = in(mx, my, x, y, w, h);
        // An active pill is always gold, whatever the hover state. Only inactive pills show hover.
        int bg = active ? Theme.GOLD : (hover ? Theme.BORDER : Theme.BG_PANEL);
        int fg = active ? Theme.BG_MAIN : Theme.TEXT_PRIMARY;
        Drawing.roundedFill(gg, x, y, w, h, h / 2, bg);
        int tw = field_22793.method_1727(label);
        gg.method_51433(field_22793, label, x + (w - tw) / 2, y + (h - 8) / 2, fg, false);
    }

    @Override
    public boolean method_25402(class_11909 ev, boolean doubleClick) {
        int mx = (int) ev.comp_4798(), my = (int) ev.comp_4799();

        // The onboarding overlay takes every click. It closes only when its own handler returns
        // true.
        if (onboarding != null) {
            if (onboarding.mouseClicked(mx, my, field_22789, field_22790)) dismissOnboarding();
            return true;
        }
        // While the popup is up, every click is consumed. Clicks on the close mark or outside the
        // box hide it, and clicks inside the box that hit nothing do nothing.
        if (showSupportPopup) {
            int ow = 200, oh = 82;
            int ox = (field_22789 - ow) / 2, oy = (field_22790 - oh) / 2;
            int bw = 80, bh = 14, by = oy + oh - bh - 10;
            int discX = ox + ow / 2 - bw - 4, donX = ox + ow / 2 + 4;
            int cx = ox + ow - 14;

            if (in(mx, my, discX, by, bw, bh)) openUrl(URL_DISCORD);
            else if (in(mx, my, donX, by, bw, bh)) openUrl(URL_DONATE);
            else if (in(mx, my, cx, oy + 4, 10, 10)) showSupportPopup = false;
            else if (!in(mx, my, ox, oy, ow, oh)) showSupportPopup = false;
            return true;
        }
        // The prompt takes every click, and a click outside its box cancels it.
        if (saveAsOpen) {
            int ow = 220, oh = 54, ox = (field_22789 - ow) / 2, oy = (field_22790 - oh) / 2;
            if (!in(mx, my, ox, oy, ow, oh)) closeSaveAs();
            return true;
        }


        // Recorded before the header checks, so a click on a header button also ends explorer
        // keyboard focus.
        explorerClicked = filesOpen && fileManager.contains(mx, my);
        int y = (Theme.HEADER_H - hbBtnH) / 2;
        if (in(mx, my, hbNodesX, y, hbBtnW, hbBtnH)) {
            setMode(ViewMode.NODES);
            return true;
        }
        if (in(mx, my, hbTextX, y, hbBtnW, hbBtnH)) {
            setMode(ViewMode.TEXT);
            return true;
        }
        if (in(mx, my, hbFilesX, y, hbBtnW, hbBtnH)) {
            toggleFiles();
            return true;
        }
        if (in(mx, my, hbAiX, y, hbBtnW, hbBtnH)) {
            toggleAi();
            return true;
        }
        if (in(mx, my, hbRunX, y, hbSmW, hbBtnH)) {
            runScript();
            return true;
        }
        if (in(mx, my, hbHelpX, y, hbSmW, hbBtnH)) {
            showOnboarding();
            return true;
        }

        // When the error strip handles a click, its height may have changed, so layout runs right
        // away.
        if (errorPanel != null && errorPanel.contains(mx, my)) {
            if (errorPanel.mouseClicked(ev)) {
                layout();
                return true;
            }
        }


        // Checked in order, so the first component that claims the click wins. The active view
        // only gets clicks that no panel took.
        if (tabBar.mouseClicked(ev, tabs)) return true;
        if (filesOpen && fileManager.contains(mx, my)) {
            fileManager.mouseClicked(ev);
            return true;
        }
        if (aiOpen && aiPanel.contains(mx, my)) {
            if (aiPanel.mouseClicked(ev)) return true;
        }

        if (mode == ViewMode.NODES) {
            if (nodeView.mouseClicked(ev)) return true;
        } else {
            if (textView.mouseClicked(ev)) return true;
        }

        return super.method_25402(ev, doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 ev) {
        // Both the active view and an open assistant panel get the release, so a drag that started
        // in either one can end.
        if (mode == ViewMode.NODES) nodeView.mouseReleased(ev);
        else textView.mouseReleased(ev);
        if (aiOpen) aiPanel.mouseReleased(ev);
        return super.method_25406(ev);
    }

    @Override
    public boolean method_25403(class_11909 ev, double dx, double dy) {
        // The active view gets the drag first, and the assistant panel only when the view declines
        // it.
        if (mode == ViewMode.NODES) {
            if (nodeView.mouseDragged(ev, dx, dy)) return true;
        } else {
            if (textView.mouseDragged(ev, dx, dy)) return true;
        }
        if (aiOpen) {
            if (aiPanel.mouseDragged(ev, dx, dy)) return true;
        }
        return super.method_25403(ev, dx, dy);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // The tab bar is tried first without a bounds test, then the panels under the pointer, and
        // last the active view.
        if (tabBar.mouseScrolled(mx, my, dy)) return true;

        if (errorPanel != null && errorPanel.contains((int) mx, (int) my)) {
            if (errorPanel.mouseScrolled(mx, my, dy)) return true;
        }

        if (aiOpen && aiPanel.contains((int) mx, (int) my)) {
            if (aiPanel.mouseScrolled(mx, my, dy)) return true;
        }

        if (filesOpen && fileManager.contains((int) mx, (int) my)) {
            if (fileManager.mouseScrolled(mx, my, dy)) return true;
        }

        if (mode == ViewMode.NODES) {
            if (nodeView.mouseScrolled(mx, my, dx, dy)) return true;
        } else {
            if (textView.mouseScrolled(mx, my, dy)) return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public boolean method_25404(class_11908 ev) {
        // Only Escape closes onboarding. Every other key falls through to the editor while
        // the overlay is up.
        if (onboarding != null && ev.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            dismissOnboarding();
            return true;
        }
        // The support popup swallows every key and closes only on Escape.
        if (showSupportPopup) {
            if (ev.comp_4795() == GLFW.GLFW_KEY_ESCAPE) showSupportPopup = false;
            return true;
        }
        if (saveAsOpen) {
            InputRouter.handleKey(ev);
            return true;
        }


        // The control bit is tested in the modifier mask, so Ctrl combined with other modifiers
        // still matches.
        boolean ctrl = (ev.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0;
        // These shortcuts are checked before InputRouter, so they work even when a text input has
        // focus.
        if (ctrl && ev.comp_4795() == GLFW.GLFW_KEY_S) {
            saveCurrentTab();
            return true;
        }
        if (ctrl && ev.comp_4795() == GLFW.GLFW_KEY_W) {
            closeTab(activeTabIdx);
            return true;
        }
        if (ctrl && ev.comp_4795() == GLFW.GLFW_KEY_T) {
            newTab();
            return true;
        }

        // A focused input gets keys before any panel or view.
        if (InputRouter.handleKey(ev)) return true;


        if (aiOpen) {
            if (aiPanel.keyPressed(ev)) return true;
        }
        // The explorer gets keys only when the last click landed in it.
        if (filesOpen && explorerClicked) {
            if (fileManager.keyPressed(ev)) return true;
        }

        if (mode == ViewMode.TEXT) {
            if (textView.keyPressed(ev)) return true;
        } else {
            if (nodeView.keyPressed(ev)) return true;
        }

        return super.method_25404(ev);
    }

    @Override
    public boolean method_25400(class_11905 ev) {
        // Either overlay swallows typed characters. Only the save-as prompt passes them on,
        // through InputRouter to its focused input.
        if (saveAsOpen || showSupportPopup) {
            if (saveAsOpen) InputRouter.handleChar(ev);
            return true;
        }

        if (InputRouter.handleChar(ev)) return true;

        if (mode == ViewMode.TEXT) {
            if (textView.charTyped(ev)) return true;
        } else {
            if (nodeView.charTyped(ev)) return true;
        }
        return super.method_25400(ev);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Uses half-open bounds. With x 10 and w 5, mx values 10 through 14 are inside and 15 is not.
     */
    private boolean in(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void openUrl(String url) {
        // Any failure is ignored, including a malformed URI or a platform without desktop
        // browsing, so the click has no visible effect.
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ignored) {
        }
    }
}
