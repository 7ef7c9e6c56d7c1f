/*
 * Drives the node graph view. Script text is loaded into the active tab, the graph it becomes is
 * read from the model, and mouse actions on cards and ports are checked by the script text they
 * produce. A node's screen position is its graph coordinate plus panX or panY, times zoom, offset
 * by 140 or 48 px. Port points come from the view and field boxes from NodeCardRenderer. Setup
 * enlarges the window, toggles the Files panel off and switches to the Nodes view.
 */
package net.pelleto.tutlaccseditor;

import static net.pelleto.tutlaccseditor.EditorHarness.MC;
import static net.pelleto.tutlaccseditor.EditorHarness.code;
import static net.pelleto.tutlaccseditor.EditorHarness.get;
import static net.pelleto.tutlaccseditor.EditorHarness.getInt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.pelleto.tutlaccseditor.client.ccs.Generator;
import net.pelleto.tutlaccseditor.client.ccs.Graph;
import net.pelleto.tutlaccseditor.client.ccs.Lists;
import net.pelleto.tutlaccseditor.client.ccs.Node;
import net.pelleto.tutlaccseditor.client.ccs.Parser;
import net.pelleto.tutlaccseditor.client.ccs.PortSpec;
import net.pelleto.tutlaccseditor.client.ui.node.NodeCardRenderer;
import net.pelleto.tutlaccseditor.client.ui.node.NodeGraphView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodesTest {
    @TempDir Path dir;
    EditorHarness h;
    NodeGraphView view;

    /** A large window, Files closed (so the palette shows) and the Nodes view. */
    @BeforeEach
    void open() throws Exception {
        // Set before open so the first render lays out at this size; the harness does not reset
        // these later.
        MC.guiWidth = 1280;
        MC.guiHeight = 720;
        h = EditorHarness.open(dir);
        h.click(getInt(h.screen, "hbFilesX") + 5, 10);
        h.click(getInt(h.screen, "hbNodesX") + 5, 10);
        view = (NodeGraphView) get(h.screen, "nodeView");
    }

    private void load(String script) {
        // The graph is rebuilt from the new text, and the render lays out the cards before any hit
        // test.
        EditorHarness.tab().model.setCodeFromExternal(script);
        h.render();
    }

    private Graph graph() { return EditorHarness.tab().model.graph(); }

    private Node node(String command) {
        return graph().nodes.stream().filter(n -> n.def.command.equals(command)).findFirst().orElseThrow();
    }

    /**
     * A node at x 100 with panX 0 and zoom 1.1 is drawn at 140 + 100 × 1.1 = 250.
     */
    private int sx(Node n) { return (int) (140 + (n.x + (double) get(view, "panX")) * (double) get(view, "zoom")); }

    private int sy(Node n) { return (int) (48 + (n.y + (double) get(view, "panY")) * (double) get(view, "zoom")); }

    private int[] port(Node n, String id, boolean output) {
        // Looks the id up in outputs or inputs, depending on the flag; an unknown id fails the
        // test rather than returning a wrong point.
        for (PortSpec p : output ? n.def.outputs : n.def.inputs) if (p.id().equals(id)) return view.portPos(n, p, output);
        throw new AssertionError(id);
    }

    private void connect(int[] from, int[] to) {
        h.drag(from[0], from[1], to[0], to[1]);
    }

    /** Clicks field i of a node's card. */
    private void clickField(Node n, int i) {
        // 200 is passed as the card width; r holds the x, y, width and height of field i.
        int[] r = new NodeCardRenderer(MC.font).fieldRect(sx(n), sy(n), 200, i);
        h.click(r[0] + 4, r[1] + 4);
    }

    /** Opens the select field i of a node and picks an option from the list. */
    private void pick(Node n, int i, String option) {
        clickField(n, i);
        int[] r = new NodeCardRenderer(MC.font).fieldRect(sx(n), sy(n), 200, i);
        int listY = r[1] + r[3];
        int row;
        // The list shows ten options; the wheel scrolls it to the wanted one.
        while ((row = Lists.EVENTS.indexOf(option) - getInt(view, "dropdownScroll")) < 0 || row >= 10) {
            h.scroll(r[0] + 10, listY + 10, row < 0 ? 1 : -1);
        }
        // Rows are 12 px tall and start 2 px below the field; the extra 4 px lands inside the row.
        h.click(r[0] + 10, r[1] + r[3] + 2 + row * 12 + 4);
    }

    @Test
    void scriptGraphScriptKeepsStatements() {
        String script = """
                // @me
                def module a
                def desc "first"

                on tick {
                  if holding :sword {
                    loop 2 {
                      send "x"
                    }
                  }
                }

                def module b

                on left_click {
                  !while 0.5 health <=6 {
                    func heal
                  }
                }

                def func heal {
                  wait 1
                }

                """;
        // Parse then generate must give back the same non-blank, non-comment lines in order;
        // comments such as // @me are left out of the comparison.
        assertEquals(statements(script), statements(Generator.generate(Parser.parse(script))));
    }

    /** The script's statement lines, without comments, blank lines and repeated author lines. */
    private static java.util.List<String> statements(String script) {
        return script.lines().filter(l -> !l.isBlank() && !l.startsWith("//")).toList();
    }

    @Test
    void paletteSearchAndDrop() {
        h.click(20, 48 + 10);
        h.type("swap");
        int before = graph().nodes.size();
        // After the search, swap and gui_swap sit in rows 17 px apart from y 48 + 28 + 15. Each is
        // dropped on the canvas as a new node, appended in drop order.
        h.drag(40, 48 + 28 + 15 + 5, 700, 300);
        h.drag(40, 48 + 28 + 15 + 17 + 5, 700, 500);
        assertEquals(before + 2, graph().nodes.size());
        assertEquals("swap", graph().nodes.get(before).def.command);
        assertEquals("gui_swap", graph().nodes.get(before + 1).def.command);
    }

    @Test
    void connectingAddsTheCommandToTheBlock() {
        load("def module m\non tick {\n}\n");
        graph().nodes.add(new Node(graph().nextId(), net.pelleto.tutlaccseditor.client.ccs.NodeRegistry.get("say"), 600, 300));
        Node on = node("on"), say = node("say"), mod = node("def_module");
        int edges = graph().edges.size();
        // A wire from the module's events output to say's input adds no edge; only on's body
        // output takes it and puts say into the block.
        connect(port(mod, "events", true), port(say, "in", false));
        assertEquals(edges, graph().edges.size());
        connect(port(on, "body", true), port(say, "in", false));
        assertEquals(edges + 1, graph().edges.size());
        assertTrue(code().contains("on tick {\n  say \"Hello World\"\n}"), code());
    }

    @Test
    void deleteRemovesTheSelectedNode() {
        load("def module m\non tick {\n  send \"a\"\n  wait 1\n}\n");
        Node send = node("send");
        // Clicking 60 px into the card's top selects it. Key 261 then deletes the node and every
        // edge into it, and the block closes around wait.
        h.click(sx(send) + 60, sy(send) + 10);
        h.key(261);
        assertTrue(graph().nodes.stream().noneMatch(n -> n == send));
        assertTrue(graph().edges.stream().noneMatch(e -> e.toNode().equals(send.id)));
        assertTrue(code().contains("on tick {\n  wait 1\n}"), code());
    }

    @Test
    void editingFieldsChangesTheLine() {
        load("def module m\non tick {\n  send \"hi\"\n}\n");
        clickField(node("send"), 0);
        h.type("yo");
        assertTrue(code().contains("  send \"hiyo\"\n"), code());
        pick(node("on"), 0, "left_click");
        assertTrue(code().contains("on left_click {\n"), code());
    }

    @Test
    void moveZoomAndPan() {
        load("def module m\non tick {\n}\n");
        Node on = node("on");
        // One wheel step up over a node zooms in by 10%, from 1 to 1.1.
        h.scroll(sx(on) + 20, sy(on) + 20, 1);
        double zoom = (double) get(view, "zoom");
        assertEquals(1.1, zoom, 1e-9);
        double x0 = on.x, y0 = on.y;
        // A drag of 22 by 11 screen px moves the card 22/zoom by 11/zoom in graph units, about 20
        // by 10 at zoom 1.1.
        h.drag(sx(on) + 60, sy(on) + 10, sx(on) + 60 + 22, sy(on) + 10 + 11);
        assertEquals(x0 + 22 / zoom, on.x, 1.0);
        assertEquals(y0 + 11 / zoom, on.y, 1.0);
        int px = sx(on), py = sy(on);
        // Dragging empty canvas near the bottom right pans by the screen delta, so the card's
        // drawn spot moves by the same 30 and 20.
        h.drag(1200, 650, 1230, 670);
        assertEquals(px + 30, sx(on), 1.5);
        assertEquals(py + 20, sy(on), 1.5);
    }

    @Test
    void pickingAnEventEmptiesItsArgument() {
        // The key_press argument e is not carried over; mouse_click is written with 0.
        load("def module m\non key_press e {\n}\n");
        pick(node("on"), 0, "mouse_click");
        assertTrue(code().contains("on mouse_click 0 {\n"), code());
    }

    @Test
    void unknownCommandKeepsItsWords() {
        load("def module m\non tick {\n  foo a b\n}\n");
        Node on = node("on");
        // After the card is dragged, the text must still carry the unknown command with all its
        // words.
        h.drag(sx(on) + 60, sy(on) + 10, sx(on) + 90, sy(on) + 10);
        assertTrue(code().contains("  foo a b\n"), code());
    }

    @Test
    void wireBackToAnOuterBlockIsNotFollowed() {
        load("def module m\non tick {\n  loop 2 {\n    loop 3 {\n    }\n  }\n}\n");
        Node outer = graph().nodes.stream().filter(n -> "2".equals(n.data.get("arg1"))).findFirst().orElseThrow();
        Node inner = graph().nodes.stream().filter(n -> "3".equals(n.data.get("arg1"))).findFirst().orElseThrow();
        // Wiring the inner loop's done output back to the outer loop's input makes a cycle;
        // generation must not follow it, so the nesting stays as loaded.
        connect(port(inner, "done", true), port(outer, "in", false));
        assertTrue(code().contains("on tick {\n  loop 2 {\n    loop 3 {\n    }\n  }\n}"), code());
    }
}
