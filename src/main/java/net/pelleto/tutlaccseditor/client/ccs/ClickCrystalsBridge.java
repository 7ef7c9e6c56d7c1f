/*
 * sync is the only entry point and is meant to run once per session. It first reads events, the
 * command map and the condition names. Only then does it replace the event and condition lists in
 * Lists, register stub nodes for uncovered commands and log the result. Because every read happens
 * before any change, a failed reflective read leaves Lists as it was.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import io.github.itzispyder.clickcrystals.scripting.ClickScript;
import io.github.itzispyder.clickcrystals.scripting.ScriptCommand;
import io.github.itzispyder.clickcrystals.scripting.components.Conditionals;
import io.github.itzispyder.clickcrystals.scripting.syntax.logic.OnEventCmd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelleto.tutlaccseditor.client.ccs.builder.Token;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inspects ClickCrystals' live scripting registry and synchronises the editor's
 * catalogue of events, commands and conditions with it. Events come from the
 * public {@link OnEventCmd.EventType} enum; commands and conditions are read
 * by reflection. Commands without a rich definition get a generic stub node.
 */
@Environment(EnvType.CLIENT)
public final class ClickCrystalsBridge {

    private static final Logger LOG = LoggerFactory.getLogger("CCSEditor/CCBridge");

    private ClickCrystalsBridge() {}

    /**
     * Any Throwable, including a missing or renamed reflected field, is caught and logged, so a
     * failure never reaches the client tick that calls this.
     */
    public static void sync() {
        try {
            List<String> events = readEvents();
            Map<String, ScriptCommand> cmdMap = readCommandRegistration();
            Set<String> conditions = readConditionsRegistry();

            // Events and conditions are replaced wholesale before commands are checked, so the
            // prompt and palette see the new lists even if command reconciliation throws later.
            Lists.replaceEvents(events);
            Lists.replaceConditions(conditions);

            reconcileCommands(cmdMap);
            warnMissingConditionShapes(conditions);

            // The command count is of distinct command objects, so a command whose name and
            // aliases map to one instance is counted once.
            LOG.info("Synced with ClickCrystals: {} events, {} commands, {} conditions",
                    events.size(),
                    distinctCommands(cmdMap).size(),
                    conditions.size());
        } catch (Throwable t) {
            LOG.error("Failed to sync registry with ClickCrystals", t);
        }
    }

    // -- lists -------------------------------------------------------------

    private static List<String> readEvents() {
        List<String> out = new ArrayList<>();
        // Locale.ROOT keeps lowercasing independent of the user's locale, so a constant named
        // LEFT_CLICK always becomes left_click.
        for (OnEventCmd.EventType ev : OnEventCmd.EventType.values()) {
            out.add(ev.name().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ScriptCommand> readCommandRegistration() throws Exception {
        // The field is private and static, so it is opened with setAccessible and read with a null
        // receiver. The map returned is the one the field holds, with no copy made here.
        Field f = ClickScript.class.getDeclaredField("REGISTRATION");
        f.setAccessible(true);
        return (Map<String, ScriptCommand>) f.get(null);
    }

    @SuppressWarnings("unchecked")
    private static Set<String> readConditionsRegistry() throws Exception {
        Field f = Conditionals.class.getDeclaredField("registry");
        f.setAccessible(true);
        Map<String, ?> map = (Map<String, ?>) f.get(null);
        // The keys are copied into a TreeSet, so the condition names come out sorted and stay
        // unchanged if the registry changes later.
        return new TreeSet<>(map.keySet());
    }

    private static Set<ScriptCommand> distinctCommands(Map<String, ScriptCommand> map) {
        // An identity-based set keeps one entry per command object no matter how many names point
        // to it, and ignores any equals override; null values are skipped.
        Set<ScriptCommand> out = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ScriptCommand sc : map.values()) if (sc != null) out.add(sc);
        return out;
    }

    // -- commands ----------------------------------------------------------

    private static void reconcileCommands(Map<String, ScriptCommand> ccCommands) {
        Set<String> stubbed = new TreeSet<>();
        for (ScriptCommand sc : distinctCommands(ccCommands)) {
            String primary = sc.getName();
            // Commands with a null or empty name, or a name beginning with two underscores, are
            // never stubbed.
            if (primary == null || primary.isEmpty() || primary.startsWith("__")) continue;
            if (!isAnyCovered(primary, sc.getAliases())) {
                stubbed.add(primary);
                // The stub has one flow input and one flow output and keeps the command's aliases,
                // so later alias lookups find it. Its syntax has three generic text slots, arg1 to
                // arg3, and its category comes from guessCategory.
                NodeRegistry.registerExtra(
                        NodeDef.define(primary, primary)
                                .description("ClickCrystals command (auto-detected)")
                                .category(guessCategory(primary))
                                .in(PortSpec.of("in", "in", PortType.FLOW))
                                .out(PortSpec.of("out", "out", PortType.FLOW))
                                .cmd(primary)
                                .aliases(sc.getAliases())
                                .syntax(
                                        Token.text("arg1", "arg1", "", true),
                                        Token.text("arg2", "arg2", "", true),
                                        Token.text("arg3", "arg3", "", true)
                                )
                                .palette()
                                .build());
            }
        }
        if (!stubbed.isEmpty()) {
            LOG.warn("Auto-registered {} CC commands missing rich definitions: {}",
                    stubbed.size(), stubbed);
        }
    }

    /**
     * A command is covered if its primary name or any alias is already known to NodeRegistry; a
     * null alias array and null entries are tolerated.
     */
    private static boolean isAnyCovered(String primary, String[] aliases) {
        if (NodeRegistry.isCovered(primary)) return true;
        if (aliases != null) for (String a : aliases) if (a != null && NodeRegistry.isCovered(a)) return true;
        return false;
    }

    // -- conditions --------------------------------------------------------

    private static void warnMissingConditionShapes(Set<String> ccConds) {
        List<String> missing = new ArrayList<>();
        for (String c : ccConds) {
            if (c != null && !c.isEmpty() && !Lists.CONDITION_ARG_SHAPES.containsKey(c)) {
                missing.add(c);
            }
        }
        if (!missing.isEmpty()) {
            LOG.warn("ClickCrystals has {} conditions missing arg-shape definitions (using generic fallback): {}",
                    missing.size(), missing);
        }
    }

    /** Cheap heuristic: a category for an auto-registered command from its name. */
    private static Category guessCategory(String cmd) {
        // Rules are tried in order and the first match wins, so "config_x_packet" is CLIENT rather
        // than PACKET.
        if (cmd.startsWith("module_") || cmd.startsWith("config_")) return Category.CLIENT;
        if (cmd.startsWith("gui_") || cmd.equals("input") || cmd.equals("hold_input")
                || cmd.equals("toggle_input") || cmd.equals("switch") || cmd.equals("swap")
                || cmd.equals("drop") || cmd.equals("turn_to") || cmd.equals("snap_to")
                || cmd.equals("teleport") || cmd.equals("velocity") || cmd.equals("damage")
                || cmd.equals("interact")) return Category.MACRO;
        // Any name ending in _packet that passed the earlier rules, such as "foo_packet", becomes
        // PACKET.
        if (cmd.endsWith("_packet")) return Category.PACKET;
        if (cmd.equals("if") || cmd.equals("if_not") || cmd.equals("while") || cmd.equals("while_not")
                || cmd.equals("loop") || cmd.equals("execute") || cmd.equals("wait")
                || cmd.equals("function") || cmd.equals("def") || cmd.equals("as")) return Category.FLOW;
        if (cmd.equals("send") || cmd.equals("say") || cmd.equals("print") || cmd.equals("throw")
                || cmd.equals("notify") || cmd.equals("playsound") || cmd.equals("exit")) return Category.CLIENT;
        // A name matching no rule is CLIENT.
        return Category.CLIENT;
    }
}
