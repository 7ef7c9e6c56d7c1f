/*
 * Common-side Fabric entry point whose onInitialize does no work; all setup is client-only.
 */
package net.pelleto.tutlaccseditor;

import net.fabricmc.api.ModInitializer;

public class PelletoCCSEditor implements ModInitializer {

    @Override
    public void onInitialize() {
        // Everything happens in PelletoCCSEditorClient.
    }
}
