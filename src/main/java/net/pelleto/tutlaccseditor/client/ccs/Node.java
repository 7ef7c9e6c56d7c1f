package net.pelleto.tutlaccseditor.client.ccs;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Single instance of a {@link NodeDef} placed on the canvas. */
@Environment(EnvType.CLIENT)
public final class Node {
	public final String id;
	public final NodeDef def;
	/**
	 * These are mutable canvas coordinates. Generator orders modules by x, orders functions by y,
	 * and uses both for proximity.
	 */
	public double x;
	public double y;
	/** Per-instance key-value data. */
	public final Map<String, String> data = new HashMap<>();

	public Node(String id, NodeDef def, double x, double y) {
		this.id = id;
		this.def = def;
		this.x = x;
		this.y = y;
	}

	public String displayName() {
		return def.displayLabel(data);
	}
}
