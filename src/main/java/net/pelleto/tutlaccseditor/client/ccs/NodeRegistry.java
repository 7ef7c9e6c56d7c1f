/*
 * Builds a fixed catalogue of node definitions for the CCS editor once, at class load, and answers
 * lookups against it by command word or alias. The static block passes each definition to
 * register. register appends it to the ordered ALL list and indexes it in BY_COMMAND under its
 * command and each alias, so one def can be reached by several keys. Each def's builder carries
 * its ports, syntax tokens and optional callbacks. Those callbacks read a string map of field
 * values to produce a line of text, a label or a set of editor fields. Lookups read only these two
 * collections. A command with no entry gets a freshly built placeholder def, and registerExtra can
 * add defs after load.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import static net.pelleto.tutlaccseditor.client.ccs.builder.Token.lit;
import static net.pelleto.tutlaccseditor.client.ccs.builder.Token.quoted;
import static net.pelleto.tutlaccseditor.client.ccs.builder.Token.sel;
import static net.pelleto.tutlaccseditor.client.ccs.builder.Token.text;
import static net.pelleto.tutlaccseditor.client.ccs.builder.Token.when;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelleto.tutlaccseditor.client.ccs.Lists.ArgShape;
import net.pelleto.tutlaccseditor.client.ccs.Lists.Dim;
import net.pelleto.tutlaccseditor.client.ccs.Lists.EnumArg;
import net.pelleto.tutlaccseditor.client.ccs.Lists.IdArg;
import net.pelleto.tutlaccseditor.client.ccs.Lists.IdRange;
import net.pelleto.tutlaccseditor.client.ccs.Lists.InputArg;
import net.pelleto.tutlaccseditor.client.ccs.Lists.NArg;
import net.pelleto.tutlaccseditor.client.ccs.Lists.None;
import net.pelleto.tutlaccseditor.client.ccs.Lists.RangeArg;
import net.pelleto.tutlaccseditor.client.ccs.Lists.SlotId;
import net.pelleto.tutlaccseditor.client.ccs.Lists.XYZId;
import net.pelleto.tutlaccseditor.client.ccs.builder.Token.UIField;

/**
 * Maps every known CC command name and alias to its {@link NodeDef}.
 */
@Environment(EnvType.CLIENT)
public final class NodeRegistry {

    /**
     * Holds every registered def in registration order; all and byCategory walk it. Both
     * collections must stay declared above the static block. Static initializers run in source
     * order, so moving them below it would leave them null when register first runs.
     */
    private static final List<NodeDef> ALL = new ArrayList<>();
    /**
     * Keyed by command and by alias alike. HashMap.put replaces without warning, so a def
     * registered later under a key that is already present takes that key over. The earlier def
     * stays in ALL and keeps its palette entry.
     */
    private static final Map<String, NodeDef> BY_COMMAND = new HashMap<>();

    /** Commands that count as covered by the registry without having their own
     *  {@code BY_COMMAND} entry (see {@link #isCovered}). */
    private static final Set<String> COVERED_COMMANDS = Set.of(
        "def", "define", "desc", "description", "module", "config"
    );

    static {
        // ─── Module ────────────────────────────────────────────────
        register(NodeDef.define("def_module", "Module")
            .description("Declares a custom CCS module")
            .category(Category.MODULE)
            .out(ev("events", "events"))
            .customText(d -> "def module " + d.getOrDefault("moduleName", "unnamed-module"))
            .customFields(d -> List.of(
                UIField.text("moduleName", "Module ID", "my-module"),
                UIField.text("moduleDesc", "Description", "Module description"),
                UIField.text("author", "Author", "@anonymous")
            ))
            .customLabel(d -> d.getOrDefault("moduleName", "Module"))
            .hints("module-id", "description")
            .palette()
            .build());

        // ─── Event ─────────────────────────────────────────────────
        register(NodeDef.define("on", "on event")
            .description("Register an event listener")
            .category(Category.EVENT)
            .in(ev("module", "module"))
            .out(bd("body", "body"))
            .cmd("on")
            .syntax(
                sel("selectedEvent", "Event", Lists.EVENTS, "tick", List.of("arg1")),
                when("selectedEvent", List.of("key_press", "key_release"), text("arg1", "Key", "e")),
                when("selectedEvent", List.of("mouse_click", "mouse_release"), text("arg1", "Button (0-2)", "0")),
                when("selectedEvent", List.of("pre_tick", "tick", "post_tick"), text("arg1", "Period (ticks)", "", true)),
                when("selectedEvent", List.of("chat_send", "chat_receive"), quoted("arg1", "Message regex", "")),
                when("selectedEvent", List.of("packet_send", "packet_receive"), text("arg1", "Packet name", "playerMove")),
                when("selectedEvent", List.of("sound_play"), text("arg1", "Sound ID", "#block.note_block.pling"))
            )
            .customLabel(d -> {
                // The fallback tick matches the default given to the select token above. Example:
                // selectedEvent key_press with arg1 e gives "on key_press e". With selectedEvent
                // absent and arg1 missing or empty, the label is just "on tick".
                String evt = d.getOrDefault("selectedEvent", "tick");
                String arg1 = d.get("arg1");
                return "on " + evt + (arg1 != null && !arg1.isEmpty() ? " " + arg1 : "");
            })
            .palette()
            .build());

        // ─── Condition ─────────────────────────────────────────────
        register(NodeDef.define("condition", "condition")
            .description("A condition node for if / while")
            .category(Category.CONDITION)
            .out(co("out", "out"))
            .customText(d -> {
                // Renders the condition name followed by each non-empty value of arg1 to arg4, in
                // that order, separated by single spaces. With selectedCondition absent and no
                // args, the text is just "playing".
                String cond = d.getOrDefault("selectedCondition", "playing");
                List<String> parts = new ArrayList<>();
                parts.add(cond);
                // include non-empty args
                for (String k : new String[]{"arg1", "arg2", "arg3", "arg4"}) {
                    // Missing and empty args are both skipped rather than kept as blanks, so
                    // positions collapse. For example, arg1 empty and arg2 ":stick" puts ":stick"
                    // directly after the condition name.
                    String v = d.get(k);
                    if (v != null && !v.isEmpty()) parts.add(v);
                }
                return String.join(" ", parts);
            })
            .customFields(d -> {
                // Rebuilds the editor fields from the current map on every call. The condition
                // select always comes first, then zero to four arg fields whose labels and
                // placeholders depend on the ArgShape that Lists.conditionShape returns for the
                // chosen condition. Changing selectedCondition therefore changes which arg widgets
                // appear. This callback does not remove values already stored under the arg keys.
                String cond = d.getOrDefault("selectedCondition", "playing");
                ArgShape shape = Lists.conditionShape(cond);
                List<UIField> fields = new ArrayList<>();
                fields.add(UIField.select("selectedCondition", "Condition", Lists.CONDITIONS));
                // There is no default branch, so this pattern switch compiles only because these
                // cases cover every ArgShape. Any new ArgShape subtype needs its own case here
                // before the code builds again.
                switch (shape) {
                    case IdArg s -> fields.add(UIField.text("arg1", s.label(), ":item_id or #partial"));
                    case RangeArg s -> fields.add(UIField.text("arg1", s.label(), ">=0.9"));
                    case NArg s -> fields.add(UIField.text("arg1", s.label(), "50"));
                    // This shape and SlotId are the two-field shapes, filling arg1 and arg2 with
                    // labels taken from the shape record.
                    case IdRange s -> {
                        fields.add(UIField.text("arg1", s.idLabel(), ":id or #partial"));
                        fields.add(UIField.text("arg2", s.rangeLabel(), ">=1.0"));
                    }
                    // This is the only shape that fills all four arg keys, which matches the four
                    // keys the custom text above reads.
                    case XYZId ignored -> {
                        fields.add(UIField.text("arg1", "X", "~ or ^1"));
                        fields.add(UIField.text("arg2", "Y", "~"));
                        fields.add(UIField.text("arg3", "Z", "~"));
                        fields.add(UIField.text("arg4", "Block/Entity ID", ":diamond_block"));
                    }
                    // Dim and InputArg use fixed option lists from Lists, while EnumArg carries
                    // its own label and options in the record.
                    case Dim ignored -> fields.add(UIField.select("arg1", "Dimension", Lists.DIMENSIONS));
                    case InputArg ignored -> fields.add(UIField.select("arg1", "Input", Lists.INPUT_OPTIONS));
                    case EnumArg e -> fields.add(UIField.select("arg1", e.label(), e.options()));
                    case SlotId s -> {
                        fields.add(UIField.text("arg1", s.slotLabel(), "0"));
                        fields.add(UIField.text("arg2", s.idLabel(), ":diamond_sword"));
                    }
                    // Adds no arg field, so the select is the only widget.
                    case None ignored -> { /* no extra widget */ }
                }
                return fields;
            })
            .customLabel(d -> d.getOrDefault("selectedCondition", "condition"))
            .palette()
            .build());

        // The if and while defs each take a FLOW input plus a CONDITION input. The CONDITION input
        // matches the CONDITION-typed output of the condition def above.
        register(NodeDef.define("if", "if")
            .description("Branch if condition is true")
            .category(Category.FLOW)
            .in(f("in"), co("condition", "condition"))
            .out(bd("then", "then"))
            .customText(d -> "if")
            .palette()
            .build());

        // The text is the fixed word "!if" and the same word is registered as an alias, so
        // get("!if") returns this def.
        register(NodeDef.define("if_not", "if_not")
            .description("Branch if condition is false")
            .category(Category.FLOW)
            .in(f("in"), co("condition", "condition"))
            .out(bd("then", "then"))
            .customText(d -> "!if")
            .aliases("!if")
            .palette()
            .build());

        // Unlike the if pair, the while pair has two outputs: a BODY port for the loop and a FLOW
        // exit port.
        register(NodeDef.define("while", "while")
            .description("Loop while condition is true")
            .category(Category.FLOW)
            .in(f("in"), co("condition", "condition"))
            .out(bd("loop", "loop"), f("exit", "exit"))
            .cmd("while")
            .syntax(text("arg1", "N delay (s)", "0.05"))
            .palette()
            .build());

        // The display name carries the shorthand in brackets, and "!while" is passed both to cmd
        // and as an alias.
        register(NodeDef.define("while_not", "while_not  (!while)")
            .description("Loop while condition is false")
            .category(Category.FLOW)
            .in(f("in"), co("condition", "condition"))
            .out(bd("loop", "loop"), f("exit", "exit"))
            .cmd("!while")
            .aliases("!while")
            .syntax(text("arg1", "N delay (s)", "0.05"))
            .palette()
            .build());

        // ─── Flow ──────────────────────────────────────────────────
        register(NodeDef.define("loop", "loop")
            .description("Repeat N times")
            .category(Category.FLOW)
            .in(f("in"))
            .out(bd("body"), f("done"))
            .cmd("loop")
            .aliases("repeat")
            .syntax(text("arg1", "n (count)", "n"))
            .palette()
            .build());

        // Like loop, this def uses the one-argument port helpers, so its ports are labelled body
        // and done, the same as their ids. The two syntax tokens are the count and then the period
        // in seconds.
        register(NodeDef.define("loop_period", "loop_period")
            .description("Repeat N times with delay")
            .category(Category.FLOW)
            .in(f("in"))
            .out(bd("body"), f("done"))
            .cmd("loop_period")
            .aliases("repeat_period")
            .syntax(text("arg1", "n (times)", "n"), text("arg2", "N (period s)", "1"))
            .palette()
            .build());

        // execute and execute_random have no cmd or syntax tokens; their text is a fixed word from
        // customText.
        register(NodeDef.define("execute", "execute")
            .description("Execute a script block")
            .category(Category.FLOW)
            .in(f("in"))
            .out(bd("out"))
            .customText(d -> "execute")
            .palette()
            .build());

        register(NodeDef.define("execute_random", "execute_random")
            .description("Execute one random line from block")
            .category(Category.FLOW)
            .in(f("in"))
            .out(bd("out"))
            .customText(d -> "execute_random")
            .palette()
            .build());

        // Same ports as execute, but the text comes from the cmd word plus one seconds argument.
        register(NodeDef.define("execute_period", "execute_period")
            .description("Execute block with delay per line")
            .category(Category.FLOW)
            .in(f("in"))
            .out(bd("out"))
            .cmd("execute_period")
            .syntax(text("arg1", "N (seconds)", "0.25"))
            .palette()
            .build());

        register(NodeDef.define("wait", "wait")
            .description("Wait N seconds")
            .category(Category.FLOW)
            .in(f("in"))
            .out(f("out"))
            .cmd("wait")
            .syntax(text("arg1", "N (seconds)", "0.05"))
            .palette()
            .build());

        // Two arguments, in the order minimum then maximum, defaulting to 0.05 and 0.15.
        register(NodeDef.define("wait_random", "wait_random")
            .description("Wait random duration")
            .category(Category.FLOW)
            .in(f("in"))
            .out(f("out"))
            .cmd("wait_random")
            .syntax(text("arg1", "N (min)", "0.05"), text("arg2", "N (max)", "0.15"))
            .palette()
            .build());

        register(NodeDef.define("as", "as")
            .description("Set reference entity")
            .category(Category.FLOW)
            .in(f("in"))
            .out(f("out"))
            .cmd("as")
            .syntax(text("arg1", "target", "target_entity"), text("arg2", "ID", "", true))
            .palette()
            .build());

        // The cmd word "func" is also given as an alias. Both keys point at this def, so the
        // repeat does not add a second def.
        register(NodeDef.define("function", "function")
            .description("Call a defined function")
            .category(Category.FLOW)
            .in(f("in"))
            .out(f("out"))
            .cmd("func")
            .aliases("func")
            .syntax(text("arg1", "function-name", "myFunc"))
            .palette()
            .build());

        // Has only a BODY output and no input. The lit token places the fixed word func after def,
        // so the line reads def func followed by the name. "def" is also listed in
        // COVERED_COMMANDS.
        register(NodeDef.define("def_func", "def func")
            .description("Define a reusable function")
            .category(Category.FLOW)
            .out(bd("body"))
            .cmd("def")
            .syntax(lit("func"), text("arg1", "function-name", "myFunc"))
            .palette()
            .build());

        // ─── Client / Chat ─────────────────────────────────────────
        register(NodeDef.define("send", "send")
            .description("Send message to client")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("send")
            .syntax(quoted("arg1", "message", "Hello World"))
            .palette()
            .build());

        // The alias "chat" makes get("chat") return this def.
        register(NodeDef.define("say", "say")
            .description("Say in server chat")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("say")
            .aliases("chat")
            .syntax(quoted("arg1", "message", "Hello World"))
            .palette()
            .build());

        register(NodeDef.define("print", "print")
            .description("Print to console")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("print")
            .syntax(quoted("arg1", "message", "Hello World"))
            .palette()
            .build());

        // The alias "error" makes get("error") return this def.
        register(NodeDef.define("throw", "throw")
            .description("Throw a script exception")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("throw")
            .aliases("error")
            .syntax(quoted("arg1", "message", "error"))
            .palette()
            .build());

        // Argument order is the duration in seconds first, then the quoted message.
        register(NodeDef.define("notify", "notify")
            .description("On-screen notification")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("notify")
            .syntax(text("arg1", "N (seconds)", "3"), quoted("arg2", "message", "notification"))
            .palette()
            .build());

        register(NodeDef.define("playsound", "playsound")
            .description("Play a sound")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("playsound")
            .syntax(text("arg1", "ID", "#block.note_block.pling"), text("arg2", "N (volume)", "1"), text("arg3", "N (pitch)", "1"))
            .palette()
            .build());

        // The three module defs, and the three config defs below, pass the same word to cmd and
        // differ only in their lit token. If that word becomes each def's command, BY_COMMAND
        // keeps only the last def of each group under it, while all of them stay in ALL and in the
        // palette. "module" and "config" also appear in COVERED_COMMANDS.
        register(NodeDef.define("module_enable", "module enable")
            .description("Enable a module")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("module")
            .syntax(lit("enable"), text("arg1", "module-id", "module-id"))
            .palette()
            .build());

        register(NodeDef.define("module_disable", "module disable")
            .description("Disable a module")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("module")
            .syntax(lit("disable"), text("arg1", "module-id", "module-id"))
            .palette()
            .build());

        register(NodeDef.define("module_create", "module create")
            .description("Create a module")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("module")
            .syntax(lit("create"), text("arg1", "module-id", "module-id"))
            .palette()
            .build());

        register(NodeDef.define("config_save", "config save")
            .description("Save config")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("config")
            .syntax(lit("save"))
            .palette()
            .build());

        register(NodeDef.define("config_load", "config load")
            .description("Load config")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("config")
            .syntax(lit("load"))
            .palette()
            .build());

        register(NodeDef.define("config_reload", "config reload")
            .description("Reload config")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("config")
            .syntax(lit("reload"))
            .palette()
            .build());

        register(NodeDef.define("exit", "exit")
            .description("Exit the JVM")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("exit")
            .syntax(text("arg1", "n (exit code)", "0"))
            .palette()
            .build());

        // The only def in this group with no syntax tokens, so its text is the bare cmd word.
        register(NodeDef.define("disconnect", "disconnect")
            .description("Disconnect from server")
            .category(Category.CLIENT)
            .in(f("in"))
            .cmd("disconnect")
            .palette()
            .build());

        // ─── Macro ─────────────────────────────────────────────────
        register(NodeDef.define("input", "input")
            .description("Simulate a player input")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("input")
            .syntax(text("arg1", "input_name", "attack"))
            .palette()
            .build());

        // The second argument takes either a duration in seconds or the word cancel, as its label
        // shows.
        register(NodeDef.define("hold_input", "hold_input")
            .description("Hold player input for N seconds")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("hold_input")
            .syntax(text("arg1", "input_name", "attack"), text("arg2", "N (s) | cancel", "1.0"))
            .palette()
            .build());

        register(NodeDef.define("toggle_input", "toggle_input")
            .description("Toggle player input")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("toggle_input")
            .syntax(text("arg1", "input_name", "attack"))
            .palette()
            .build());

        register(NodeDef.define("switch", "switch")
            .description("Hotkey to hotbar item")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("switch")
            .syntax(text("arg1", "ID | back", "#totem"))
            .palette()
            .build());

        // Like execute, this def uses a fixed customText instead of cmd and syntax.
        register(NodeDef.define("swap", "swap")
            .description("Swap main/offhand")
            .category(Category.MACRO)
            .in(f("in"))
            .customText(d -> "swap")
            .palette()
            .build());

        register(NodeDef.define("drop", "drop")
            .description("Drop from main hand")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("drop")
            .syntax(text("arg1", "N | all", "all"))
            .palette()
            .build());

        register(NodeDef.define("damage", "damage")
            .description("Send attack packet")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("damage")
            .syntax(text("arg1", "target_type", "nearest_entity"), text("arg2", "ID", ":player"))
            .palette()
            .build());

        register(NodeDef.define("interact", "interact")
            .description("Send interact packet")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("interact")
            .syntax(text("arg1", "target_type", "nearest_entity"), text("arg2", "ID", ":player"))
            .palette()
            .build());

        // turn_to and snap_to end their syntax with the fixed word then. Their output is a
        // CALLBACK port rather than a FLOW one.
        register(NodeDef.define("turn_to", "turn_to")
            .description("Slowly turn to target, then callback")
            .category(Category.MACRO)
            .in(f("in"))
            .out(cb("then", "then"))
            .cmd("turn_to")
            .syntax(text("arg1", "target_type", "nearest_entity"), text("arg2", "ID", ":player"), lit("then"))
            .palette()
            .build());

        register(NodeDef.define("snap_to", "snap_to")
            .description("Snap to target, then callback")
            .category(Category.MACRO)
            .in(f("in"))
            .out(cb("then", "then"))
            .cmd("snap_to")
            .syntax(text("arg1", "target_type", "nearest_entity"), text("arg2", "ID", ":player"), lit("then"))
            .palette()
            .build());

        // teleport and velocity each take three coordinate-style arguments, all defaulting to "~".
        register(NodeDef.define("teleport", "teleport")
            .description("Teleport packet")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("teleport")
            .syntax(text("arg1", "~N", "~"), text("arg2", "~N", "~"), text("arg3", "~N", "~"))
            .palette()
            .build());

        register(NodeDef.define("velocity", "velocity")
            .description("Velocity packet")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("velocity")
            .syntax(text("arg1", "~N", "~"), text("arg2", "~N", "~"), text("arg3", "~N", "~"))
            .palette()
            .build());

        register(NodeDef.define("gui_drop", "gui_drop")
            .description("Drop item in GUI")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("gui_drop")
            .syntax(text("arg1", "ID", ":item"), text("arg2", "N | all", "all"))
            .palette()
            .build());

        register(NodeDef.define("gui_switch", "gui_switch")
            .description("Hover item in GUI")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("gui_switch")
            .syntax(text("arg1", "ID", ":item"))
            .palette()
            .build());

        register(NodeDef.define("gui_swap", "gui_swap")
            .description("Swap item in GUI")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("gui_swap")
            .syntax(text("arg1", "ID", ":item"))
            .palette()
            .build());

        register(NodeDef.define("gui_quickmove", "gui_quickmove")
            .description("Quick-move item in GUI")
            .category(Category.MACRO)
            .in(f("in"))
            .cmd("gui_quickmove")
            .syntax(text("arg1", "ID", ":item"), text("arg2", "n (slot)", "", true))
            .palette()
            .build());

        // ─── Packet ────────────────────────────────────────────────
        register(NodeDef.define("cancel_packet", "cancel_packet")
            .description("Cancel next packet of type")
            .category(Category.PACKET)
            .in(f("in"))
            .cmd("cancel_packet")
            .syntax(text("arg1", "c2s | s2c", "c2s"), text("arg2", "packetName", "playerMove"))
            .palette()
            .build());

        // Mirrors cancel_packet with the same two arguments: direction, then packet name.
        register(NodeDef.define("uncancel_packet", "uncancel_packet")
            .description("Remove packet from cancel queue")
            .category(Category.PACKET)
            .in(f("in"))
            .cmd("uncancel_packet")
            .syntax(text("arg1", "c2s | s2c", "c2s"), text("arg2", "packetName", "playerMove"))
            .palette()
            .build());
    }

    /**
     * Only static members are used, so no instances are created.
     */
    private NodeRegistry() {}

    // ─── Helpers for port declarations (avoid PortSpec.of() noise) ───
    private static PortSpec f(String id)              { return PortSpec.of(id, id, PortType.FLOW); }
    /**
     * Each helper fixes one PortType. The one-argument forms of f and bd reuse the id as the
     * label, so f("in") is a FLOW port whose id and label are both "in".
     */
    private static PortSpec f(String id, String lbl)  { return PortSpec.of(id, lbl, PortType.FLOW); }
    private static PortSpec ev(String id, String lbl) { return PortSpec.of(id, lbl, PortType.EVENT); }
    private static PortSpec co(String id, String lbl) { return PortSpec.of(id, lbl, PortType.CONDITION); }
    private static PortSpec bd(String id)             { return PortSpec.of(id, id, PortType.BODY); }
    private static PortSpec bd(String id, String lbl) { return PortSpec.of(id, lbl, PortType.BODY); }
    private static PortSpec cb(String id, String lbl) { return PortSpec.of(id, lbl, PortType.CALLBACK); }

    /** Register an extra NodeDef at runtime. */
    public static synchronized void registerExtra(NodeDef def) {
        // This path is synchronized, so concurrent registerExtra calls do not interleave their
        // list and map updates.
        register(def);
    }

    // ─── Public API ────────────────────────────────────────────────

    private static NodeDef register(NodeDef def) {
        // The def goes into ALL before its keys are indexed, and aliases are put after the
        // command. An alias equal to the def's own command is harmless, but an alias matching
        // another def's key takes that key over.
        ALL.add(def);
        BY_COMMAND.put(def.command, def);
        for (String alias : def.aliases) BY_COMMAND.put(alias, def);
        // Returned so callers can chain; the static block ignores the result.
        return def;
    }

    public static List<NodeDef> all() {
        // A read-only view, not a copy. Defs added later through registerExtra show up in it, and
        // callers cannot add or remove entries through it.
        return Collections.unmodifiableList(ALL);
    }

    public static NodeDef get(String command) {
        // Returns null for a word that is neither a command nor an alias; an alias returns the
        // same def as its command.
        return BY_COMMAND.get(command);
    }

    public static boolean isKnown(String command) {
        // True for aliases as well as commands, but false for words that appear only in
        // COVERED_COMMANDS.
        return BY_COMMAND.containsKey(command);
    }

    /**
     * Whether a CC command is "covered" by the registry — either it has a card
     * ({@link #isKnown}) or it is listed in {@link #COVERED_COMMANDS}. Unlike
     * {@link #isKnown}, a true return here does NOT guarantee a standalone
     * {@link #get} result.
     */
    public static boolean isCovered(String ccCommand) {
        // Example: "description" is not a command or alias of the defs registered here, so get
        // returns null for it, yet isCovered returns true through COVERED_COMMANDS.
        return isKnown(ccCommand) || COVERED_COMMANDS.contains(ccCommand);
    }

    /**
     * Resolve a possibly-aliased command to its canonical {@code NodeDef.command}.
     * Returns the command unchanged if the registry has no entry.
     */
    public static String resolveAlias(String command) {
        NodeDef d = BY_COMMAND.get(command);
        // Example: "repeat" is an alias of the loop def, so the result is that def's command
        // field. An unregistered word such as "foo" comes back as it was given, and a null
        // argument gives null, since HashMap accepts null for a lookup.
        return d == null ? command : d.command;
    }

    /**
     * Never returns null. It returns the registered def when the command or an alias is known, and
     * otherwise a placeholder in the UNKNOWN category that echoes the command and its arguments as
     * text.
     */
    public static NodeDef getOrUnknown(String command) {
        NodeDef d = BY_COMMAND.get(command);
        if (d != null) return d;
        // The fallback def is built fresh on each call and never registered. isKnown stays false
        // for the command, and two calls return distinct objects. It has a single FLOW input and
        // no outputs. Its syntax reads the first four words into arg1 to arg4.
        return NodeDef.define(command, command)
            .description("Unrecognized command")
            .category(Category.UNKNOWN)
            .in(PortSpec.of("in", "in", PortType.FLOW))
            .syntax(text("arg1", "arg1", "", true), text("arg2", "arg2", "", true),
                    text("arg3", "arg3", "", true), text("arg4", "arg4", "", true))
            .customText(data -> {
                // The captured command word comes first. Example: command "foo" with arg1 "a",
                // arg2 empty and arg3 "c" renders "foo a c". Empty args are dropped, so the
                // original word positions are not kept.
                StringBuilder b = new StringBuilder(command);
                for (String k : new String[]{"arg1", "arg2", "arg3", "arg4"}) {
                    String v = data.get(k);
                    if (v != null && !v.isEmpty()) b.append(' ').append(v);
                }
                return b.toString();
            })
            .build();
    }

    /**
     * Builds a new list on each call, holding the defs in cat that are palette entries, in
     * registration order. Placeholders from getOrUnknown never appear because they are not in ALL,
     * and a category with no palette defs yields an empty list.
     */
    public static List<NodeDef> byCategory(Category cat) {
        List<NodeDef> out = new ArrayList<>();
        for (NodeDef d : ALL) {
            if (d.category == cat && d.inPalette) out.add(d);
        }
        return out;
    }
}
