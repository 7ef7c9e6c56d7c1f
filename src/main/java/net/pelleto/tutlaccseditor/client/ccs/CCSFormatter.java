/*
 * Rebuilds a CCS script's layout in two passes. parse walks the characters and builds a Token
 * tree. A newline or ';' outside a string starts a sibling token, '{' starts a child under the
 * current line, and '}' returns to the enclosing brace token. appendFormatted then prints each
 * token stripped, indented three spaces per nesting level, with "{" and "}" rebuilt around any
 * token that has children. Text inside double quotes, with backslash escapes, passes through
 * unchanged, and runs of spaces or tabs outside strings collapse to their first character.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Re-indents CCS scripts by splitting lines into nested blocks. */
@Environment(EnvType.CLIENT)
public final class CCSFormatter {

    private CCSFormatter() {}

    /**
     * One node of the parse tree. value is the raw text of a line or of the text after a brace,
     * children is its nested block, nestCount sets its indent depth, and parent is where the next
     * sibling line is attached.
     */
    @Environment(EnvType.CLIENT)
    private static final class Token {
        String value = null;
        final List<Token> children = new ArrayList<>();
        int nestCount = 0;
        Token parent = null;
    }

    /** Returns standardized, nested block representation. */
    public static String format(String script) {
        // Null yields an empty string and blank input is returned unchanged, so parse only ever
        // sees text with content.
        if (script == null || script.isBlank()) return script == null ? "" : script;

        Token root = parse(script);
        StringBuilder sb = new StringBuilder();
        
        for (Token child : root.children) {
            if (hasContent(child)) {
                appendFormatted(child, sb);
                sb.append("\n");
            }
        }

        // Removes the newline added after the last top-level token.
        String result = sb.toString().stripTrailing();
        
        // Fall back to the input if nothing was produced
        return result.isEmpty() ? script : result;
    }

    /**
     * Indents by three spaces per nestCount, so depth 2 gets six spaces. A token with children
     * prints as "value {", then each non-empty child, then "}" at the same indent as the value.
     */
    private static void appendFormatted(Token token, StringBuilder sb) {
        boolean isParent = !token.children.isEmpty();
        String indent = "   ".repeat(token.nestCount);

        sb.append(indent);
        
        if (token.value != null) {
            sb.append(token.value.strip());
            if (isParent) sb.append(" ");
        }

        if (isParent) {
            // Only add { if we have a name. Root blocks just print children.
            if (token.value != null) sb.append("{");
            sb.append("\n");
            
            for (Token child : token.children) {
                if (hasContent(child)) {
                    appendFormatted(child, sb);
                    sb.append("\n");
                }
            }
            
            // The closing brace lines up with the line that opened the block, not with the block's
            // contents.
            if (token.value != null) sb.append(indent).append("}");
        }
    }

    /**
     * Tokens created by a newline or by '{' that never received text have a null value, and are
     * skipped here so blank lines and empty brace tokens print nothing.
     */
    private static boolean hasContent(Token t) {
        return (t.value != null && !t.value.isBlank()) || !t.children.isEmpty();
    }

    /**
     * Example: "on tick {\n  say hi\n}". "on tick " becomes a root child. '{' adds an empty child
     * at depth 1 under it. The newline adds a sibling at depth 1 whose value becomes " say hi",
     * because the second space is dropped. '}' empties the brace stack and resets curr to root.
     * Formatting prints "on tick {", "   say hi" and "}".
     */
    private static Token parse(String input) {
        Token root = new Token();
        Token curr = null;
        boolean inString = false;
        boolean isEscaped = false;
        List<Token> nest = new ArrayList<>();

        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            // The previous raw character drives the whitespace collapse, so the first space after
            // a newline is still kept; strip() in appendFormatted removes it later.
            char prev = i > 0 ? input.charAt(i - 1) : '\0';

            // The character after a backslash inside a string is copied literally, so an escaped
            // quote does not end the string.
            if (inString && isEscaped) {
                curr = appendChar(root, curr, ch);
                isEscaped = false;
                continue;
            }

            switch (ch) {
                case '\t':
                case ' ':
                    if (inString) {
                        curr = appendChar(root, curr, ch);
                    } else if (prev != ' ' && prev != '\t') {
                        curr = appendChar(root, curr, ch);
                    }
                    break;
                case '\n':
                case ';':
                    if (inString) {
                        curr = appendChar(root, curr, ch);
                    } else {
                        Token sibling = new Token();
                        // A new line joins the parent of the current token, which keeps it at the
                        // same level as the line before it. After a top-level '}', curr is root,
                        // so the new line goes back under root with nestCount 0.
                        Token cParent = (curr == null || curr == root) ? null : curr.parent;
                        // If curr is null, we haven't hit any content yet, so nest is 0
                        sibling.nestCount = (curr == null) ? 0 : curr.nestCount;
                        sibling.parent = cParent;
                        
                        Token parentNode = (cParent != null) ? cParent : root;
                        parentNode.children.add(sibling);
                        curr = sibling;
                    }
                    break;
                case '"':
                    inString = !inString;
                    // Closing a string also clears any pending escape, so a backslash cannot carry
                    // over to text after the string.
                    if (!inString) isEscaped = false;
                    curr = appendChar(root, curr, ch); 
                    break;
                case '\\':
                    if (inString) isEscaped = true;
                    curr = appendChar(root, curr, ch);
                    break;
                case '{':
                    if (inString) {
                        curr = appendChar(root, curr, ch);
                    } else {
                        Token child = new Token();
                        // Depth is the number of open braces including this one: a brace opened
                        // inside one other block gets nestCount 2.
                        child.nestCount = nest.size() + 1;
                        // The brace token hangs under the line holding the block header, such as
                        // "on tick". That is why the header token has children and prints with "{"
                        // after it.
                        child.parent = curr; 

                        if (curr != null) curr.children.add(child);
                        else root.children.add(child);

                        nest.add(child);
                        curr = child;
                    }
                    break;
                case '}':
                    if (inString) {
                        curr = appendChar(root, curr, ch);
                    } else if (!nest.isEmpty()) {
                        nest.remove(nest.size() - 1);
                        // curr moves back to the enclosing brace token, whose parent then receives
                        // any lines that follow. With no enclosing brace it moves to root.
                        curr = nest.isEmpty() ? root : nest.get(nest.size() - 1);
                    } else {
                        // Unbalanced '}': At top-level (nest count is 0).
                        // Set curr to root so new text starts cleanly.
                        curr = root;
                    }
                    break;
                default:
                    curr = appendChar(root, curr, ch);
            }
        }
        return root;
    }

    /**
     * Text that arrives while there is no token yet, or while curr is root, opens a new top-level
     * token, so text after a top-level '}' never lands on root itself.
     */
    private static Token appendChar(Token root, Token curr, char ch) {
        if (curr == null || curr == root) {
            Token t = new Token();
            root.children.add(t);
            curr = t;
        }
        if (curr.value == null) curr.value = "";
        curr.value += ch;
        return curr;
    }
}
