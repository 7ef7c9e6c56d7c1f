package net.pelleto.tutlaccseditor.client.ccs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The kind of value a port carries. Used for compatibility checks.
 */
@Environment(EnvType.CLIENT)
public enum PortType {
    FLOW,
    EVENT,
    CONDITION,
    BODY,
    CALLBACK;

    /**
     * Symmetric but not transitive: BODY and CALLBACK each match FLOW but not each other. EVENT
     * and CONDITION match only themselves.
     */
    public boolean compatibleWith(PortType target) {
        if (this == target) return true;
        // Body and flow are interchangeable
        if (this == BODY && target == FLOW) return true;
        if (this == FLOW && target == BODY) return true;
        // Callback can connect as flow
        if (this == CALLBACK && target == FLOW) return true;
        if (this == FLOW && target == CALLBACK) return true;
        return false;
    }
}
