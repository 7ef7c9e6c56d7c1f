/*
 * Holds the editor's nodes and edges in plain lists and answers every lookup by a linear scan over
 * them. nextId and nextEdgeId draw from one counter, and clear resets it along with both lists.
 * removeNode also drops each edge that starts or ends at the removed node.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Mutable node/edge container. Produces an id for each new node/edge
 * via a simple shared counter.
 */
@Environment(EnvType.CLIENT)
public final class Graph {
	public final List<Node> nodes = new ArrayList<>();
	public final List<Edge> edges = new ArrayList<>();

	/**
	 * Shared by both id makers, so after nextId returns "n0", nextEdgeId returns "e1", not "e0".
	 */
	private int idCounter = 0;

	public String nextId() { return "n" + (idCounter++); }

	public String nextEdgeId() { return "e" + (idCounter++); }

	public Node nodeById(String id) {
		for (Node n : nodes) if (n.id.equals(id)) return n;
		return null;
	}

	/**
	 * Builds a fresh map on each call; if two nodes share an id, the later one in the list wins
	 * because put overwrites.
	 */
	public Map<String, Node> nodesById() {
		Map<String, Node> m = new HashMap<>();
		for (Node n : nodes) m.put(n.id, n);
		return m;
	}

	/**
	 * A null portId matches every port of the node; otherwise the port id must match exactly.
	 */
	public List<Edge> outgoing(String nodeId, String portId) {
		List<Edge> out = new ArrayList<>();
		for (Edge e : edges) {
			if (e.fromNode().equals(nodeId) && (portId == null || e.fromPort().equals(portId))) {
				out.add(e);
			}
		}
		return out;
	}

	public List<Edge> incoming(String nodeId, String portId) {
		List<Edge> in = new ArrayList<>();
		for (Edge e : edges) {
			if (e.toNode().equals(nodeId) && (portId == null || e.toPort().equals(portId))) {
				in.add(e);
			}
		}
		return in;
	}

	public void removeNode(String nodeId) {
		nodes.removeIf(n -> n.id.equals(nodeId));
		edges.removeIf(e -> e.fromNode().equals(nodeId) || e.toNode().equals(nodeId));
	}

	public void removeEdge(String edgeId) {
		edges.removeIf(e -> e.id().equals(edgeId));
	}

	public void clear() {
		nodes.clear();
		edges.clear();
		idCounter = 0;
	}
}
