/*
 * Registers a key binding, default J, under the mod's own Controls category, and hooks the end of
 * every client tick. On the first tick the handler calls ClickCrystalsBridge.sync once, so the
 * editor's lists come from ClickCrystals before any editor screen is built. On that tick and every
 * later one it calls openEditor once for each time openEditorKey.method_1436 returns true.
 * openEditor is public and can be called from elsewhere; it returns early when the current screen
 * is already a CCSEditorScreen, so at most one editor is shown.
 */
package net.pelleto.tutlaccseditor.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.pelleto.tutlaccseditor.client.ccs.ClickCrystalsBridge;
import net.pelleto.tutlaccseditor.client.ui.CCSEditorScreen;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class PelletoCCSEditorClient implements ClientModInitializer {
    /**
     * Also the namespace of the keybind category identifier below; the key's translation key
     * repeats the same string as a literal, so a rename has to change both.
     */
    public static final String MOD_ID = "tutlaccseditor";

    /** Opens the editor. Re-bind in Controls. */
    public static class_304 openEditorKey;

    /** Owns the keybind section in the Controls menu. */
    private static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(
            class_2960.method_60655(MOD_ID, "keys"));

    @Override
    public void onInitializeClient() {
        // The result of registerKeyBinding is stored in the static field that the tick handler
        // polls, so this assignment must come before the handler can run.
        openEditorKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.tutlaccseditor.openEditor",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_J,
                CATEGORY));

        // A one-element array serves as a mutable flag because the lambda below can only capture
        // effectively final locals.
        final boolean[] registrySynced = { false };

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Sync with ClickCrystals once, on the first client tick.
            if (!registrySynced[0]) {
                ClickCrystalsBridge.sync();
                // Set even when sync failed, because sync catches every Throwable and only logs
                // it, so a failed sync is never retried in this session.
                registrySynced[0] = true;
            }

            // A loop rather than an if, so every pending true result is consumed in the same tick;
            // any call after the first returns early at the screen check.
            while (openEditorKey.method_1436()) {
                openEditor();
            }
        });
    }

    public static void openEditor() {
        class_310 mc = class_310.method_1551();
        // Without this check each press would replace the open editor with a fresh
        // CCSEditorScreen.
        if (mc.field_1755 instanceof CCSEditorScreen) return;
        mc.method_1507(new CCSEditorScreen());
    }
}
