package net.pelleto.tutlaccseditor.client.ccs.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Pure helpers for working with token specs.
 *
 * <ul>
 *   <li>{@link #tokensToString(List, Map)} generates the action's text from
 *       a token spec and its current field values, dropping empty optional
 *       args.
 *   <li>{@link #parseTokens(List, String)} is the inverse — it reads an
 *       arg string back into fields by walking the same token spec.
 *   <li>{@link #tokensToFields(List, Map)} walks the spec and collects
 *       {@link Token.UIField}s out of flexible tokens, expanding
 *       {@link Token.WhenBlock}s into their inner tokens when their
 *       activation field has a matching value.
 *   <li>{@link #tokensToHints(List)} returns a small list of human-readable
 *       segment names suitable for placeholders or tooltips.
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class TokenProcessor {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TokenProcessor() {}

    /**
     * Build the action's text from {@code data}.
     *
     * <ul>
     *   <li>{@link Token.Literal} appends its value verbatim.
     *   <li>{@link Token.TextField} appends its current value (defaulting to
     *       {@code defaultValue} when empty, or nothing when optional).
     *   <li>{@link Token.QuotedField} appends {@code "<value>"}.
     *   <li>{@link Token.SelectField} appends its current value (default if
     *       missing).
     *   <li>{@link Token.WhenBlock} expands its inner tokens only if the
     *       referenced field's value is in {@code values}; otherwise the
     *       inner tokens contribute nothing.
     * </ul>
     *
     * <p>An empty expansion of a WhenBlock is dropped.
     */
    public static String tokensToString(List<Token> tokens, Map<String, String> data) {
        List<String> parts = new ArrayList<>();
        for (Token tok : tokens) {
            switch (tok) {
                case Token.Literal l          -> parts.add(l.value());
                case Token.TextField t        -> {
                    String v = data.get(t.key());
                    // An empty string counts the same as a missing key. An optional field adds no
                    // segment at all, so String.join leaves no extra space.
                    if (v != null && !v.isEmpty())        parts.add(v);
                    else if (!t.optional())               parts.add(t.defaultValue());
                }
                case Token.QuotedField q      -> {
                    String v = data.get(q.key());
                    if (v == null || v.isEmpty()) v = q.defaultValue();
                    parts.add("\"" + v + "\"");
                }
                case Token.SelectField s      -> {
                    String v = data.get(s.key());
                    // The value is not checked against options, so any string in data is emitted
                    // as is.
                    if (v == null || v.isEmpty()) v = s.defaultValue();
                    parts.add(v);
                }
                case Token.WhenBlock w        -> {
                    String v = data.get(w.key());
                    // The check uses the raw value in data, not the default a select would print.
                    // A missing key hides the block even when the default is in values.
                    if (v != null && w.values().contains(v)) {
                        String sub = tokensToString(w.tokens(), data);
                        // Skipping an empty expansion keeps the join from producing two adjacent
                        // spaces.
                        if (!sub.isEmpty()) parts.add(sub);
                    }
                }
            }
        }
        // Example: [lit "set", optional text "a" with no value, quoted "n" default "x"] with empty
        // data gives: set "x"
        return String.join(" ", parts);
    }

    /** Walks a string and yields successive whitespace-separated segments while respecting quoted spans. */
    @Environment(EnvType.CLIENT)
    private static final class Cur {
        final String s;
        int i;
        /**
         * A null string is read as empty, so done() is true from the start.
         */
        Cur(String s) { this.s = s == null ? "" : s; }
        void skipWS() { while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) i++; }
        String readWord() {
            skipWS();
            if (i >= s.length()) return "";
            int start = i;
            while (i < s.length() && s.charAt(i) != ' ' && s.charAt(i) != '\t') i++;
            return s.substring(start, i);
        }
        String readQuoted() {
            skipWS();
            if (i >= s.length()) return "";
            // Unquoted input is still accepted and read as a single word.
            if (s.charAt(i) != '"') return readWord();
            i++;
            int start = i;
            while (i < s.length() && s.charAt(i) != '"') i++;
            String v = s.substring(start, i);
            // Steps past the closing quote if there is one. An unterminated quote takes the rest
            // of the string.
            if (i < s.length()) i++;
            return v;
        }
        boolean done() { return i >= s.length(); }
    }

    /**
     * Best-effort reverse of {@link #tokensToString}: read the arg string
     * back into a fields map.
     */
    public static Map<String, String> parseTokens(List<Token> tokens, String args) {
        Map<String, String> out = new HashMap<>();
        // Trimming means trailing blanks never count as another, empty segment.
        Cur c = new Cur(args == null ? "" : args.trim());
        process(tokens, c, out);
        return out;
    }

    private static void process(List<Token> tokens, Cur c, Map<String, String> out) {
        for (Token tok : tokens) {
            c.skipWS();
            switch (tok) {
                // Literals are matched by position only. The word is consumed without being
                // compared, so one extra or missing word shifts every later field.
                case Token.Literal ignored     -> { if (!c.done()) c.readWord(); }
                // Once input runs out, later fields are left absent from the map rather than set
                // to empty.
                case Token.TextField t         -> { if (!c.done()) out.put(t.key(), c.readWord()); }
                case Token.QuotedField q       -> { if (!c.done()) out.put(q.key(), c.readQuoted()); }
                case Token.SelectField s       -> { if (!c.done()) out.put(s.key(), c.readWord()); }
                case Token.WhenBlock w         -> {
                    // The block reads out, so its activation field must come earlier in the token
                    // list. Otherwise the lookup is null, the block is skipped, and its words go
                    // to the following tokens.
                    String v = out.get(w.key());
                    if (v != null && w.values().contains(v)) {
                        process(w.tokens(), c, out);
                    }
                }
            }
        }
    }

    /** Convert each flexible token into a {@link Token.UIField} of the matching widget kind. */
    public static List<Token.UIField> tokensToFields(List<Token> tokens, Map<String, String> data) {
        List<Token.UIField> out = new ArrayList<>();
        for (Token tok : tokens) {
            switch (tok) {
                case Token.Literal ignored      -> {}
                // The placeholder is the default, or the label when the default is empty.
                // defaultValue must be non-null.
                case Token.TextField t          -> out.add(Token.UIField.text(t.key(), t.label(),
                                                       t.defaultValue().isEmpty() ? t.label() : t.defaultValue()));
                case Token.QuotedField q        -> out.add(Token.UIField.text(q.key(), q.label(),
                                                       q.defaultValue().isEmpty() ? q.label() : q.defaultValue()));
                case Token.SelectField s        -> out.add(Token.UIField.select(s.key(), s.label(), s.options(), s.clearOnChange()));
                case Token.WhenBlock w          -> {
                    String v = data.get(w.key());
                    if (v != null && w.values().contains(v)) {
                        // Nested blocks are expanded recursively against the same data.
                        out.addAll(tokensToFields(w.tokens(), data));
                    }
                }
            }
        }
        return out;
    }

    /** Short placeholder-style names for each top-level input token (literals and when-blocks are skipped). */
    public static List<String> tokensToHints(List<Token> tokens) {
        List<String> out = new ArrayList<>();
        for (Token tok : tokens) {
            switch (tok) {
                case Token.TextField t    -> out.add(t.label());
                case Token.QuotedField q  -> out.add("\"" + q.label() + "\"");
                case Token.SelectField s  -> out.add(s.label());
                // WhenBlock contents are not descended into, so conditional fields never get
                // hints.
                default                   -> {}
            }
        }
        return out;
    }
}
