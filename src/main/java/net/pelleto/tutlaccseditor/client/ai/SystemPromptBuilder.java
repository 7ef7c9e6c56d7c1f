/*
 * build is the only entry point. It walks NodeRegistry.all() for commands, Lists.CONDITIONS for
 * conditions and Lists.EVENTS for events, and turns each into one indented line through cmdSyntax
 * or condSyntax. It then places those lines between fixed text blocks, with the caller's script in
 * a code fence at the end. The lists are read again on every call, so the prompt follows whatever
 * ClickCrystalsBridge.sync last put into them, including auto-registered stub commands. The class
 * keeps no state.
 */
package net.pelleto.tutlaccseditor.client.ai;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelleto.tutlaccseditor.client.ccs.Lists;
import net.pelleto.tutlaccseditor.client.ccs.NodeDef;
import net.pelleto.tutlaccseditor.client.ccs.NodeRegistry;

/**
 * Composes the AI's system prompt from the currently registered commands,
 * events and conditions, followed by the current script.
 */
@Environment(EnvType.CLIENT)
public final class SystemPromptBuilder {

    private SystemPromptBuilder() {}

    public static String build(String currentScript) {
        StringBuilder commandLines = new StringBuilder();
        // Only definitions flagged inPalette are offered to the AI; others are dropped before the
        // name filter below.
        for (NodeDef d : NodeRegistry.all()) {
            if (!d.inPalette) continue;
            // The module header and nested conditions are not listed as commands.
            if (d.command.equals("def_module") || d.command.equals("condition")) continue;
            commandLines.append("  ").append(cmdSyntax(d)).append('\n');
        }

        StringBuilder conditionLines = new StringBuilder();
        // Every registered condition gets a line, including ones with no arg shape, which
        // condSyntax prints as the bare name.
        for (String cond : Lists.CONDITIONS) {
            conditionLines.append("  ").append(condSyntax(cond)).append('\n');
        }

        // A null script is treated as empty. endsNl decides whether a newline is needed before the
        // closing fence, so the fence always starts its own line: "abc" becomes "abc\n```", while
        // "abc\n" is used as is.
        String code = currentScript == null ? "" : currentScript;
        boolean endsNl = code.endsWith("\n");

        // Each text block has its incidental indentation stripped on its own, according to where
        // its closing delimiter sits. The events are joined with a newline plus two spaces, and
        // the leading "  " indents the first one, so every event sits on its own line indented
        // like the command and condition lines.
        return """
                You are a CCS (ClickCrystalsScript) coding assistant for the ClickCrystals Minecraft client mod.

                ============================
                STRICT RULE: You MUST ONLY use the exact commands, events, and conditions listed in this prompt. You MUST NOT invent, guess, or use anything not listed here. If the user asks for something that needs a command, event, or condition not in these lists, tell them it is not supported in CCS.
                ============================

                ## SCRIPT STRUCTURE

                Every script contains one or more modules. A module starts with a header, then event handlers inside { } blocks.

                // @author
                def module <module-id>
                def desc "<description>"

                on <event> {
                  <commands>
                }

                Rules:
                - Module IDs use lowercase letters and hyphens only, e.g. my-module
                - def desc is optional
                - Lines starting with // are comments and are ignored by the runtime
                - Blocks open with { and close with }
                - Indentation is optional but recommended for readability

                ## EVENTS

                These are the ONLY valid events. No other events exist:

                """ + "  " + String.join("\n  ", Lists.EVENTS) + """



                Special: on key_press and on key_release take one extra argument — the key character.
                  on key_press <key>      example: on key_press e
                  on key_release <key>    example: on key_release r
                All other events take no extra argument.

                ## COMMANDS

                These are the ONLY valid commands. No other commands exist.
                Text in < > is a placeholder — replace it with real values. Quoted args need double quotes in real code.

                """ + commandLines + """

                ID prefixes:
                  :item_id   exact match (e.g. :diamond_sword, :player, :stone)
                  #partial   partial name match (e.g. #sword matches any sword)

                Tilde prefix ~ means relative coordinate (e.g. ~5 means 5 above current Y).

                ## CONDITIONS

                These are the ONLY valid conditions. No other conditions exist.
                Use conditions after: if, !if, while, !while

                """ + conditionLines + """

                Range operators for conditions: >=  <=  >  <  =
                  Examples: health >=10   pos_y <=64   attack_progress >=0.9   entity_in_range :player >=5

                ## CONTROL FLOW

                Commands that take a block body use { } syntax:

                  if <condition> { ... }                        run body if condition is true
                  !if <condition> { ... }                       run body if condition is false
                  while <delay_s> <condition> { ... }           loop every delay_s seconds while condition is true
                  !while <delay_s> <condition> { ... }          loop every delay_s seconds while condition is false
                  loop <n> { ... }                              repeat n times immediately
                  loop_period <n> <period_s> { ... }            repeat n times with a delay between each
                  execute { ... }                               run the block
                  execute_random { ... }                        run one random line from the block
                  execute_period <N (seconds)> { ... }          run block with delay between each line
                  def func <function-name> { ... }              define a reusable function
                  turn_to <target_type> <ID> then { ... }       turn toward target, then run block
                  snap_to <target_type> <ID> then { ... }       snap toward target, then run block
                  on <event> { ... }                            event handler

                Call a defined function with: func <function-name>

                ## EXAMPLES

                Example 1 — greet on server join:
                // @player
                def module greet-on-join
                def desc "Sends a greeting when joining a server"

                on game_join {
                  wait 2
                  say "Hello everyone!"
                }

                Example 2 — swap totem when health is low:
                // @player
                def module auto-totem
                def desc "Swaps totem to offhand when health drops low"

                on tick {
                  if health <=6 {
                    switch :totem_of_undying
                    swap
                  }
                }

                Example 3 — switch to sword if not holding it:
                // @player
                def module sword-swap
                def desc "Switches to diamond sword on left click"

                on left_click {
                  !if holding :diamond_sword {
                    switch :diamond_sword
                  }
                }

                ## OUTPUT FORMAT

                When writing or modifying a script, output ONLY the complete CCS code inside a code block:
                ```
                <code here>
                ```

                Do not add explanation inside the code block. Explanation goes outside it.
                NEVER use a command, event, or condition not listed above.

                ## CURRENT SCRIPT

                ```
                """ + code + (endsNl ? "" : "\n") + """
                ```
                """;
    }

    /**
     * Renders one command's syntax by filling the data map that NodeDef.toText reads:
     * selectedEvent is set to tick, and argN holds the Nth argument hint.
     */
    private static String cmdSyntax(NodeDef d) {
        Map<String, String> data = new HashMap<>();
        // Placeholder values used to render the command's syntax.
        data.put("selectedEvent", "tick");
        for (int i = 0; i < d.argHints.size(); i++) {
            String h = d.argHints.get(i);
            // Outer double quotes are removed from a hint, so "\"message\"" is stored as message.
            // A lone quote character is left as it is: it starts and ends with a quote, but its
            // length of 1 fails the check.
            if (h.startsWith("\"") && h.endsWith("\"") && h.length() >= 2) {
                h = h.substring(1, h.length() - 1);
            }
            // Keys are 1-based: argHints index 0 is stored as arg1 and index 2 as arg3.
            data.put("arg" + (i + 1), h);
        }
        return d.toText(data);
    }

    /**
     * Maps a condition's argument shape from Lists.CONDITION_ARG_SHAPES to a placeholder pattern
     * shown after its name.
     */
    private static String condSyntax(String cond) {
        Lists.ArgShape s = Lists.CONDITION_ARG_SHAPES.get(cond);
        // Conditions with no registered shape are shown with no arguments; ClickCrystalsBridge
        // logs a warning naming each of them.
        if (s == null) return cond;
        // The switch expression has no default, so it must cover every ArgShape subtype; a new
        // shape added in Lists needs a case here before it compiles.
        return switch (s) {
            case Lists.None n -> cond;
            case Lists.IdArg n -> cond + " <:exact_id or #partial>";
            case Lists.RangeArg n -> cond + " <>=N or <=N or >N or <N or =N>";
            case Lists.NArg n -> cond + " <N>";
            case Lists.IdRange n -> cond + " <:exact_id or #partial> <>=N or <=N ...>";
            case Lists.XYZId n -> cond + " <~x> <~y> <~z> <:id>";
            // With dimension options a and b, this prints "cond <a or b>"; EnumArg below builds
            // the same pattern from the options it carries.
            case Lists.Dim n -> cond + " <" + String.join(" or ", Lists.DIMENSIONS) + ">";
            case Lists.InputArg n -> cond + " <" + String.join(" or ", Lists.INPUT_OPTIONS) + ">";
            case Lists.EnumArg e -> cond + " <" + String.join(" or ", e.options()) + ">";
            case Lists.SlotId n -> cond + " <slot> <:exact_id or #partial>";
        };
    }
}
