package net.pelleto.tutlaccseditor.client.ccs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A connection from an output port to an input port. */
@Environment(EnvType.CLIENT)
public record Edge(String id, String fromNode, String fromPort, String toNode, String toPort) {}
