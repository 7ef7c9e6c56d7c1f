/*
 * Immutable port description (id, label, type) used by node definitions; of is a shorthand
 * constructor.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record PortSpec(String id, String label, PortType type) {
    public static PortSpec of(String id, String label, PortType t) { return new PortSpec(id, label, t); }
}
