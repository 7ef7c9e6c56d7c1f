/*
 * Checks CCS text line by line without building a tree and returns messages keyed by zero-based
 * line index. Each line's first word is checked against Lists.EVENTS_SET, Lists.CONDITIONS_SET or
 * NodeRegistry, depending on the word. A stack of block commands, pushed on a trailing { and
 * popped on a line that is only }, tracks nesting. Blocks still open at the end are reported once.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Lightweight static validator. Flags unknown commands, events and
 * conditions as well as unbalanced blocks; returns a map of
 * line-index → error string.
 */
@Environment(EnvType.CLIENT)
public final class Validator {

    private Validator() {}

    public static Map<Integer, String> validate(String text) {
        Map<Integer, String> errors = new HashMap<>();
        // Null text yields an empty map rather than an error.
        if (text == null) return errors;

        String[] lines = text.split("\n", -1);
        Deque<String> blockStack = new ArrayDeque<>();

        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;

            // A lone closing brace closes the innermost block
            if (line.equals("}")) {
                // Only a line that is exactly } closes a block; a } that shares a line with other
                // text is not treated as a closer.
                if (blockStack.isEmpty()) {
                    errors.put(i, "unmatched '}'");
                } else {
                    blockStack.pop();
                }
                continue;
            }

            // Strip trailing opening brace for command detection
            boolean opensBlock = line.endsWith("{");
            // Only a { at the very end of the line opens a block; a { elsewhere stays in content.
            String content = opensBlock ? line.substring(0, line.length() - 1).trim() : line;

            // First token = command/keyword
            int sp = indexOfSpace(content);
            String cmd = sp < 0 ? content : content.substring(0, sp);
            String rest = sp < 0 ? "" : content.substring(sp + 1).trim();

            switch (cmd) {
                case "on" -> {
                    // break leaves the switch early, but the block push below still runs.
                    if (rest.isEmpty()) { errors.put(i, "on needs an event name"); break; }
                    String ev = firstWord(rest);
                    if (!Lists.EVENTS_SET.contains(ev)) errors.put(i, "unknown event: " + ev);
                }
                case "def" -> {
                    if (rest.isEmpty()) {
                        errors.put(i, "def needs an argument (module/desc/func)");
                    }
                }
                case "if", "while", "!if", "if_not", "!while", "while_not" -> {
                    if (rest.isEmpty()) { errors.put(i, "needs a condition"); break; }
                    // Only the word right after the keyword is checked: if 5 x passes because 5
                    // parses as a number.
                    String cond = firstWord(rest);
                    if (!isNumeric(cond) && !Lists.CONDITIONS_SET.contains(cond)) {
                        errors.put(i, "unknown condition: " + cond);
                    }
                }
                case "func", "loop", "wait", "execute", "as", "call" -> { /* known keywords, not checked */ }
                default -> {
                    // Every other first word must be covered by NodeRegistry.
                    if (!NodeRegistry.isCovered(cmd)) {
                        errors.put(i, "unknown command: " + cmd);
                    }
                }
            }

            // Pushed even when the line was flagged, so its closing } still balances.
            if (opensBlock) blockStack.push(cmd);
        }

        if (!blockStack.isEmpty()) {
            // Find the last non-empty line to attach the error to
            for (int i = lines.length - 1; i >= 0; i--) {
                if (!lines[i].trim().isEmpty()) {
                    errors.put(i, "unclosed block(s): " + blockStack.size());
                    break;
                }
            }
        }
        return errors;
    }

    private static boolean isNumeric(String s) {
        if (s.isEmpty()) return false;
        // Anything Double.parseDouble accepts counts as numeric, including forms such as 1e3.
        try { Double.parseDouble(s); return true; } catch (NumberFormatException e) { return false; }
    }

    private static int indexOfSpace(String s) {
        for (int i = 0; i < s.length(); i++) if (Character.isWhitespace(s.charAt(i))) return i;
        return -1;
    }

    private static String firstWord(String s) {
        int sp = indexOfSpace(s);
        return sp < 0 ? s : s.substring(0, sp);
    }
}
