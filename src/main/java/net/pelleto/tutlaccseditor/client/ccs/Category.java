/*
 * Groups editor nodes into kinds; pretty returns the capitalised display label used for each kind.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum Category {
    MODULE, EVENT, FLOW, CONDITION, CLIENT, MACRO, PACKET, UNKNOWN;

    public String pretty() {
        // The switch expression has no default, so a new constant does not compile until it gets a
        // label here.
        return switch (this) {
            case MODULE -> "Module";
            case EVENT -> "Event";
            case FLOW -> "Flow";
            case CONDITION -> "Condition";
            case CLIENT -> "Client";
            case MACRO -> "Macro";
            case PACKET -> "Packet";
            case UNKNOWN -> "Unknown";
        };
    }
}
