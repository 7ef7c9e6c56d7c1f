package net.pelleto.tutlaccseditor.client.ccs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Generates CCS text code from a {@link Graph}.
 *
 * <p>Only nodes reachable through wired connections appear in the code.
 * Two shortcuts extend that idea:
 *
 * <ul>
 *   <li><b>Module assignment</b> — every {@code def_func} node becomes a
 *       member of the module node closest to it on the canvas,
 *       regardless of whether an explicit edge was drawn.</li>
 *   <li><b>Condition-node inlining</b> — if a condition node is wired to
 *       an {@code if} / {@code if_not} / {@code while} / {@code while_not}
 *       node's {@code condition} input, its text becomes the header
 *       arguments and the node itself is not emitted separately.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class Generator {
	private Generator() {}

	/**
	 * Only module nodes are roots. Events hang off a module's "events" port and functions are
	 * attached by proximity, so any node not reachable from a module is never emitted. Each module
	 * yields an author comment, a "def module" line, an optional desc line and a blank line, then
	 * each block followed by a blank line.
	 */
	public static String generate(Graph g) {
		Map<String, Node> nodeMap = g.nodesById();
		StringBuilder out = new StringBuilder();

		boolean first = true;
		List<Node> modules = new ArrayList<>();
		for (Node n : g.nodes) if ("def_module".equals(n.def.command)) modules.add(n);
		// Left-to-right ordering so the output follows the canvas layout.
		modules.sort(Comparator.comparingDouble(n -> n.x));

		Map<String, List<Node>> moduleFuncs = assignFuncsToModules(g, modules);
		// Block nodes being emitted; each emitNode removes its own id again before it returns.
		Set<String> path = new HashSet<>();

		for (Node mod : modules) {
			// Together with the blank line after each block, modules end up separated by two blank
			// lines.
			if (!first) out.append('\n');
			first = false;
			String author = mod.data.getOrDefault("author", "@anonymous");
			out.append("// ").append(author).append('\n');
			out.append("def module ").append(mod.data.getOrDefault("moduleName", "unnamed-module")).append('\n');

			String desc = mod.data.get("moduleDesc");
			// An empty description is omitted, the same as a missing one.
			if (desc != null && !desc.isEmpty()) {
				out.append("def desc \"").append(desc).append("\"\n");
			}
			out.append('\n');

			// Events wired to this module, in edge order.
			for (Node ev : childrenOf(mod.id, "events", g, nodeMap)) {
				List<String> lines = emitNode(ev, g, nodeMap, 0, path);
				for (String l : lines) out.append(l).append('\n');
				out.append('\n');
			}
			// Functions assigned to this module by canvas proximity.
			for (Node fn : moduleFuncs.getOrDefault(mod.id, List.of())) {
				List<String> lines = emitNode(fn, g, nodeMap, 0, path);
				for (String l : lines) out.append(l).append('\n');
				out.append('\n');
			}
		}
		return out.toString();
	}

	/**
	 * Place every {@code def_func} node into the module whose visual
	 * position is closest to it. The result maps module id → functions
	 * assigned, each list sorted top to bottom.
	 */
	private static Map<String, List<Node>> assignFuncsToModules(Graph g, List<Node> modules) {
		Map<String, List<Node>> out = new LinkedHashMap<>();
		for (Node m : modules) out.put(m.id, new ArrayList<>());
		// With no modules, every def_func node is dropped from the output.
		if (modules.isEmpty()) return out;

		for (Node n : g.nodes) {
			if (!"def_func".equals(n.def.command)) continue;
			Node closest = null;
			double bestDist = Double.MAX_VALUE;
			for (Node mod : modules) {
				double dx = n.x - mod.x, dy = n.y - mod.y;
				// Squared distance is enough because it is only compared. A function at (3,4) and
				// a module at (0,0) give 25. The strict < means a tie goes to the earlier module
				// in left-to-right order.
				double d = dx * dx + dy * dy;
				if (d < bestDist) { bestDist = d; closest = mod; }
			}
			out.get(closest.id).add(n);
		}
		for (List<Node> fns : out.values()) {
			// List.sort is stable, so functions with equal y keep their g.nodes order.
			fns.sort(Comparator.comparingDouble(n -> n.y));
		}
		return out;
	}

	/** Children = target nodes connected from a given source/port. */
	private static List<Node> childrenOf(String nodeId, String handle, Graph g, Map<String, Node> nodeMap) {
		List<Node> out = new ArrayList<>();
		for (Edge e : g.edges) {
			// Children come in g.edges order. Edges whose target id is not in the map are skipped.
			if (e.fromNode().equals(nodeId) && e.fromPort().equals(handle)) {
				Node n = nodeMap.get(e.toNode());
				if (n != null) out.add(n);
			}
		}
		return out;
	}

	/** First node connected to {@code nodeId.condition}, or null. */
	private static Node getConditionNode(String nodeId, Graph g, Map<String, Node> nodeMap) {
		for (Edge e : g.edges) {
			// Only the first edge into the "condition" port counts; any others are ignored.
			if (e.toNode().equals(nodeId) && "condition".equals(e.toPort())) {
				return nodeMap.get(e.fromNode());
			}
		}
		return null;
	}

	/** Whether a node's definition exposes a block-style output. */
	private static boolean hasBlockOutput(NodeDef def) {
		for (PortSpec p : def.outputs) {
			if (p.type() == PortType.BODY || p.type() == PortType.CALLBACK) return true;
		}
		return false;
	}

	/**
	 * Emit a node and its subtree. Inline rules apply: condition-node
	 * wires become header args; nested body/flow connections are walked
	 * to produce child lines. A wire back to a block in {@code path} is not followed again.
	 */
	private static List<String> emitNode(Node node, Graph g, Map<String, Node> nodeMap, int indent, Set<String> path) {
		NodeDef def = node.def;
		// Modules and condition nodes emit nothing here. Condition text only reaches the output by
		// being inlined into a header.
		if ("def_module".equals(def.command) || "condition".equals(def.command)) return List.of();

		List<String> lines = new ArrayList<>();
		String pad = "  ".repeat(indent);

		// If there's a condition node wired to this node, its text is
		// appended to the header. The condition node itself is never
		// emitted standalone.
		String condStr = "";
		Node condNode = getConditionNode(node.id, g, nodeMap);
		if (condNode != null) {
			// The text always comes from the registry's "condition" definition, whatever def the
			// wired node has.
			condStr = NodeRegistry.get("condition").toText(condNode.data);
		}

		String line = def.toText(node.data);
		boolean hasBlock = hasBlockOutput(def);

		// A node with no BODY or CALLBACK output yields exactly one line, and none of its outputs
		// are followed.
		if (!hasBlock) {
			lines.add(pad + line);
			return lines;
		}

		if (!path.add(node.id)) return lines;
		String header = line;
		switch (def.command) {
			case "if", "if_not", "while", "while_not" -> {
				// An empty condition leaves the header as is. Other block commands ignore a wired
				// condition.
				if (!condStr.isEmpty()) header = header + " " + condStr;
			}
			default -> {
				// block-style nodes that don't take conditions
			}
		}
		lines.add(pad + header + " {");

		// Body first.
		PortSpec bodyPort = null;
		// Only the first BODY or CALLBACK output is walked. hasBlockOutput ran the same scan, so
		// this is non-null here.
		for (PortSpec p : def.outputs) {
			if (p.type() == PortType.BODY || p.type() == PortType.CALLBACK) {
				bodyPort = p;
				break;
			}
		}
		if (bodyPort != null) {
			for (Node child : childrenOf(node.id, bodyPort.id(), g, nodeMap)) {
				// Each indent level is two spaces.
				lines.addAll(emitNode(child, g, nodeMap, indent + 1, path));
			}
		}
		lines.add(pad + "}");

		// Sequential flow chained after the block — printed at the same
		// indent level, not nested.
		PortSpec flowPort = null;
		for (PortSpec p : def.outputs) {
			if (p.type() == PortType.FLOW) { flowPort = p; break; }
		}
		if (flowPort != null) {
			for (Node child : childrenOf(node.id, flowPort.id(), g, nodeMap)) {
				// Flow children go after the closing brace at the same indent.
				lines.addAll(emitNode(child, g, nodeMap, indent, path));
			}
		}

		path.remove(node.id);
		return lines;
	}
}
