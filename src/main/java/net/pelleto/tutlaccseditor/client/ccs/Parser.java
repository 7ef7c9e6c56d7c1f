/*
 * Turns CCS source text into editor graph data in two passes. parseModules scans the text line by
 * line. It resolves each line's first word through resolveCommand, groups statements under module
 * headers and nests them by counting braces. parse then lays each module out in a Graph as a
 * def_module node, with one node per statement, edges from parent ports, and recursion into child
 * bodies. Placement uses fixed offsets: 560 between modules, 300 per nesting level and 130 per
 * statement row. Lines before the first module header are never kept.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Two-stage CCS parser:
 *   1) raw text  -> Parser.Module list (using brace matching)
 *   2) raw text  -> Graph (Parser.parse)
 */
@Environment(EnvType.CLIENT)
public final class Parser {

    private Parser() {}

    @Environment(EnvType.CLIENT)
    public static final class Statement {
        /**
         * Internal command id as returned by resolveCommand, not the raw first word of the line.
         */
        public final String command;
        /**
         * Everything after the first word, with braces already removed; for condition commands it
         * is split again while building the graph.
         */
        public final String args;
        /**
         * Statements nested inside this one's braces; they become nodes linked from this node's
         * first output port.
         */
        public final List<Statement> children = new ArrayList<>();
        public Statement(String command, String args) { this.command = command; this.args = args; }
    }

    @Environment(EnvType.CLIENT)
    public static final class Module {
        public String name = "";
        public String desc = "";
        /**
         * Default used only until parseModules assigns the author found in the text.
         */
        public String author = "@anonymous";
        public final List<Statement> statements = new ArrayList<>();
    }

    /**
     * Commands whose args extractCondition splits into node args and text for a separate condition
     * node.
     */
    private static final Set<String> CONDITION_COMMANDS = Set.of(
            "if", "if_not", "while", "while_not");

    // ---------- Command resolver ----------

    public static String resolveCommand(String first, String rest) {
        // Maps a first word plus the rest of the line to an internal id. __def_module always
        // starts a module in parseModules. __def_desc becomes an ordinary statement whenever its
        // line is not a top-level quoted desc.
        if ("on".equals(first)) return "on";
        if ("module".equals(first)) {
            String sub = firstWord(rest);
            return switch (sub) {
                case "enable"  -> "module_enable";
                case "disable" -> "module_disable";
                case "create"  -> "module_create";
                // Any other word after module is taken as a name, so module foo starts a module
                // named foo.
                default        -> "__def_module";
            };
        }
        if ("config".equals(first)) {
            String sub = firstWord(rest);
            // Other config sub-words fall through to the final switch and resolve to plain config.
            if ("save".equals(sub) || "load".equals(sub) || "reload".equals(sub)) return "config_" + sub;
        }
        if ("def".equals(first)) {
            String sub = firstWord(rest);
            if ("module".equals(sub)) return "__def_module";
            if ("desc".equals(sub))   return "__def_desc";
            if ("func".equals(sub))   return "def_func";
            // A bare def, or def with an unrecognised sub-word, is also treated as a module
            // header.
            return "__def_module";
        }
        return switch (first) {
            case "!if"    -> "if_not";
            case "!while" -> "while_not";
            case "func"   -> "function";
            case "desc"   -> "__def_desc";
            // Unmapped words pass through unchanged, so the node registry later sees the raw word.
            default       -> first;
        };
    }

    // ---------- Stage 1: text -> modules (brace-aware builder) ----------

    public static List<Module> parseModules(String code) {
        List<Module> modules = new ArrayList<>();

        String[] lines = code.split("\n", -1);

        // The first // comment holding an @word sets the author for every module in the text, not
        // only the one after it.
        String author = "@anonymous";
        for (String l : lines) {
            String t = l.trim();
            if (t.startsWith("//")) {
                Matcher m = Pattern.compile("//\\s*(@\\S+)").matcher(t);
                if (m.find()) { author = m.group(1); break; }
            }
        }

        Module current = null;
        Deque<List<Statement>> stack = new ArrayDeque<>();

        for (String raw : lines) {
            String line = raw.trim();
            // Whole-line comments are skipped, but text after // on a code line stays in the args.
            if (line.isEmpty() || line.startsWith("//")) continue;

            int openings = count(line, '{');
            int closings = count(line, '}');
            // Braces are counted and then removed, so the line's text and its nesting effect are
            // handled separately.
            String stripped = line.replace("{", "").replace("}", "").trim();

            if (stripped.isEmpty()) {
                // A brace-only line pops once per }, but the module's root list always stays, so
                // surplus closers are ignored.
                for (int i = 0; i < closings && stack.size() > 1; i++) stack.pop();
                continue;
            }

            String[] parts = stripped.split("\\s+", 2);
            String token = parts[0];
            String restStr = parts.length > 1 ? parts[1] : "";
            String cmd = resolveCommand(token, restStr);

            // ----- module def -----
            if ("__def_module".equals(cmd)) {
                // Handles both module foo and def module foo by stripping the module word that def
                // leaves at the front of rest.
                String modName = restStr.replaceFirst("^module\\s+", "").trim();
                // Closing the previous module here, and once more after the loop, adds every
                // module in source order.
                if (current != null) modules.add(current);
                current = new Module();
                current.name   = modName;
                current.author = author;
                // Any nesting left open by the previous module is discarded.
                stack.clear();
                stack.push(current.statements);
                continue;
            }

            // Statements before the first module header have no list to join and are dropped.
            if (current == null) continue;

            // ----- module desc -----
            if ("__def_desc".equals(cmd) && stack.size() <= 1) {
                // Only desc "text" or def desc "text" at top level sets the description; a
                // non-matching or nested line falls through as a __def_desc statement.
                Matcher m = Pattern.compile("^(?:def\\s+)?desc\\s+\"(.+)\"").matcher(stripped);
                if (m.find()) { current.desc = m.group(1); continue; }
            }

            // ----- regular statement -----
            Statement stmt = new Statement(cmd, restStr);
            stack.peek().add(stmt);

            // A net surplus of { pushes just one level: a line with two unbalanced { nests what
            // follows one level deep. A net surplus of } pops the difference after the statement
            // is added.
            if      (openings > closings) stack.push(stmt.children);
            else if (openings < closings) {
                for (int i = 0; i < closings - openings && stack.size() > 1; i++) stack.pop();
            }
        }

        if (current != null) modules.add(current);
        return modules;
    }

    // ---------- Stage 2: modules -> Graph ----------

    public static Graph parse(String code) {
        Graph g = new Graph();
        List<Module> mods = parseModules(code);
        // The module index drives horizontal placement, so modules sit in side-by-side columns.
        for (int mi = 0; mi < mods.size(); mi++) {
            buildModuleGraph(g, mods.get(mi), mi);
        }
        return g;
    }

    private static void buildModuleGraph(Graph g, Module mod, int idx) {
        // Header node at x = idx*560, y = 80; for example the third module (idx 2) sits at x 1120.
        Node modNode = new Node(g.nextId(), NodeRegistry.get("def_module"),
                idx * 560.0, 80.0);
        modNode.data.put("moduleName", mod.name);
        modNode.data.put("moduleDesc", mod.desc);
        modNode.data.put("author", mod.author);
        g.nodes.add(modNode);

        // Top-level statements start 300 to the right of the header (1420 for idx 2) and connect
        // to its events port.
        double baseX = idx * 560.0 + 300.0;
        statementsToGraph(g, mod.statements, baseX, 80.0, modNode.id, "events");
    }

    /**
     * Walks statements and creates nodes. Returns the next free y position.
     */
    private static double statementsToGraph(Graph g, List<Statement> stmts,
                                            double baseX, double startY,
                                            String parentId, String parentHandle) {
        double y = startY;
        for (Statement stmt : stmts) {
            boolean isCond = CONDITION_COMMANDS.contains(stmt.command);
            String nodeArgs = stmt.args;
            String condStr  = "";

            if (isCond) {
                String[] split = extractCondition(stmt.command, stmt.args);
                nodeArgs = split[0];
                condStr  = split[1];
            }

            NodeDef def = NodeRegistry.getOrUnknown(stmt.command);
            Node node = new Node(g.nextId(), def, baseX, y);
            // def.fromArgs turns the remaining argument text into the node's data fields.
            node.data.putAll(def.fromArgs(nodeArgs));
            g.nodes.add(node);

            // A node whose def has no input ports is added without an edge from its parent.
            if (!def.inputs.isEmpty()) {
                String inPort = def.inputs.get(0).id();
                g.edges.add(new Edge(
                        g.nextEdgeId(), parentId, parentHandle, node.id, inPort));
            }

            // Attach a separate condition node if the args contained a real condition
            if (!condStr.isEmpty()) {
                // The condition node sits 250 left of and 60 above its owner and feeds the owner's
                // condition port.
                Node cond = new Node(g.nextId(), NodeRegistry.get("condition"),
                        baseX - 250, y - 60);
                cond.data.putAll(parseConditionData(condStr));
                g.nodes.add(cond);
                g.edges.add(new Edge(
                        g.nextEdgeId(), cond.id, "out", node.id, "condition"));
            }

            // Each statement takes one 130-unit row.
            y += 130;

            // Recurse into body children if any
            if (!stmt.children.isEmpty() && !def.outputs.isEmpty()) {
                // Children hang off the first output port, 300 further right, starting on the row
                // below the parent. The returned y puts the next sibling below the whole subtree:
                // a parent at 80 with one child puts the child at 210 and the next sibling at 340.
                // Children of a def with no outputs get no nodes.
                PortSpec out = def.outputs.get(0);
                y = statementsToGraph(g, stmt.children, baseX + 300, y,
                                      node.id, out.id());
            }
        }
        return y;
    }

    private static String[] extractCondition(String command, String args) {
        // Returns {node args, condition text}; for if and if_not all args form the condition.
        if ("if".equals(command) || "if_not".equals(command)) {
            // For if/if_not the whole argument string is the condition
            return new String[] { "", args.trim() };
        }
        // For while and while_not the first word stays as node args and the rest is the condition:
        // "3 a b" gives {"3", "a b"}, and a single word gives no condition.
        String t = args.trim();
        if (t.isEmpty()) return new String[] { "", "" };
        int sp = indexOfWS(t);
        if (sp < 0) return new String[] { t, "" };
        return new String[] { t.substring(0, sp), t.substring(sp + 1).trim() };
    }

    private static Map<String, String> parseConditionData(String condStr) {
        Map<String, String> out = new HashMap<>();
        // The first token is selectedCondition and the next three are arg1 to arg3; anything after
        // is rejoined into arg4. For example, "c a b d e f" gives arg3 "d" and arg4 "e f".
        String[] parts = condStr.trim().split("\\s+");
        // An empty string splits into one empty token, so this guard returns a map with no keys.
        if (parts.length == 0 || parts[0].isEmpty()) return out;
        out.put("selectedCondition", parts[0]);
        if (parts.length > 1) out.put("arg1", parts[1]);
        if (parts.length > 2) out.put("arg2", parts[2]);
        if (parts.length > 3) out.put("arg3", parts[3]);
        if (parts.length > 4) {
            StringBuilder rest = new StringBuilder();
            for (int i = 4; i < parts.length; i++) {
                if (rest.length() > 0) rest.append(' ');
                rest.append(parts[i]);
            }
            out.put("arg4", rest.toString());
        }
        return out;
    }

    private static String firstWord(String s) {
        // Null and blank input both give an empty word.
        if (s == null) return "";
        s = s.trim();
        int sp = indexOfWS(s);
        return sp < 0 ? s : s.substring(0, sp);
    }
    private static int indexOfWS(String s) {
        for (int i = 0; i < s.length(); i++) if (Character.isWhitespace(s.charAt(i))) return i;
        return -1;
    }
    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }
}
