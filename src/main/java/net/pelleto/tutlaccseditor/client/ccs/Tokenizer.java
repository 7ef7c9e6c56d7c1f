/*
 * Splits one line of CCS text into coloured ranges for the editor's syntax highlighting. tokenize
 * walks the line left to right, trying comment, string, brace, number, word and id rules in that
 * order, and emits a Token for each run it matches. Whitespace gets no token, so gaps between
 * tokens are whitespace. Word colours come from KEYWORDS, Lists.CONDITIONS_SET and NodeRegistry,
 * and nothing is kept between calls.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelleto.tutlaccseditor.client.ui.Theme;

/**
 * Lightweight CCS tokenizer for syntax highlighting. Operates line-by-line
 * and emits a list of (start, end, color) ranges that the editor splits
 * each line into. Stateless.
 */
@Environment(EnvType.CLIENT)
public final class Tokenizer {

    /**
     * Range from start inclusive to end exclusive within the line, plus a Theme colour constant.
     */
    @Environment(EnvType.CLIENT)
    public record Token(int start, int end, int color) {}

    private Tokenizer() {}

    /**
     * Words coloured as keywords; this check wins over the condition and command colours.
     */
    public static final Set<String> KEYWORDS = Set.of(
            "on", "if", "if_not", "!if", "while", "while_not", "!while",
            "def", "func", "loop", "wait", "execute", "as", "call"
    );

    public static boolean isKeyword(String w) { return KEYWORDS.contains(w); }

    public static List<Token> tokenize(String line, Theme themeRef) {
        List<Token> out = new ArrayList<>();
        if (line == null || line.isEmpty()) return out;

        int n = line.length();

        // Line comment — emit one comment token and stop
        int commentStart = line.indexOf("//");

        // commentStart holds the first // in the line, or -1; the string rule moves it past any //
        // inside a literal.
        int i = 0;
        while (i < n) {
            // Line comment start
            if (i == commentStart) {
                out.add(new Token(i, n, Theme.TOK_COMMENT));
                return out;
            }

            char c = line.charAt(i);

            // Whitespace
            if (Character.isWhitespace(c)) { i++; continue; }

            // String literal
            if (c == '"') {
                // Scans to the closing quote, skipping the character after each backslash so an
                // escaped quote does not close the string.
                int j = i + 1;
                while (j < n && line.charAt(j) != '"') {
                    if (line.charAt(j) == '\\' && j + 1 < n) j += 2;
                    else j++;
                }
                // An unterminated string runs to the end of the line; otherwise the end includes
                // the closing quote.
                int end = Math.min(n, j + 1);
                // A "//" inside the string starts no comment; the next one after it may.
                if (commentStart >= 0 && commentStart < end) commentStart = line.indexOf("//", end);
                out.add(new Token(i, end, Theme.TOK_STRING));
                i = end;
                continue;
            }

            // Brackets
            if (c == '{' || c == '}') {
                out.add(new Token(i, i + 1, Theme.TOK_BRACKET));
                i++;
                continue;
            }

            // Number (incl. operators starting with + - < > =)
            if (Character.isDigit(c) || ((c == '+' || c == '-' || c == '<' || c == '>' || c == '=') && i + 1 < n && (Character.isDigit(line.charAt(i + 1)) || isOpChar(line.charAt(i + 1))))) {
                // A number starts at a digit, or at one of + - < > = followed by a digit or
                // another of those, and then takes digits, dots and those characters. For example,
                // >=5 and 1.5 are each one token.
                int j = i + 1;
                while (j < n && (Character.isDigit(line.charAt(j)) || line.charAt(j) == '.' || isOpChar(line.charAt(j)))) j++;
                out.add(new Token(i, j, Theme.TOK_NUMBER));
                i = j;
                continue;
            }

            // Identifier or keyword
            if (isWordStart(c)) {
                // Word characters include - and !, so text like a-b or !while is a single word.
                int j = i + 1;
                while (j < n && isWordChar(line.charAt(j))) j++;
                String word = line.substring(i, j);
                int color;
                // Command colour applies only to the first word on the line, so a command name
                // used as an argument stays plain.
                boolean isFirst = isFirstWord(line, i);
                if (KEYWORDS.contains(word)) color = Theme.TOK_KEYWORD;
                else if (Lists.CONDITIONS_SET.contains(word)) color = Theme.TOK_CONDITION;
                else if (isFirst && NodeRegistry.isKnown(word)) color = Theme.TOK_COMMAND;
                else color = Theme.TOK_PLAIN;
                out.add(new Token(i, j, color));
                i = j;
                continue;
            }

            // :id / #id styling
            if (c == ':' || c == '#') {
                // : or # followed by word characters forms one id token; a lone : gives a
                // one-character token.
                int j = i + 1;
                while (j < n && isWordChar(line.charAt(j))) j++;
                out.add(new Token(i, j, Theme.TOK_ID));
                i = j;
                continue;
            }

            // Anything else — single char in bracket color
            out.add(new Token(i, i + 1, Theme.TOK_BRACKET));
            i++;
        }

        return out;
    }

    private static boolean isOpChar(char c) {
        return c == '+' || c == '-' || c == '<' || c == '>' || c == '=';
    }

    private static boolean isWordStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '!';
    }
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '!';
    }

    /**
     * True when only whitespace precedes start, meaning the word begins the line's content.
     */
    private static boolean isFirstWord(String line, int start) {
        for (int k = 0; k < start; k++) {
            if (!Character.isWhitespace(line.charAt(k))) return false;
        }
        return true;
    }
}
