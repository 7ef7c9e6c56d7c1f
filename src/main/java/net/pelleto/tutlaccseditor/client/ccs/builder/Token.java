package net.pelleto.tutlaccseditor.client.ccs.builder;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Describes one segment of an action's signature / labels.
 *
 * <p>The {@link WhenBlock} token introduces a reveal-on-enum-value
 * dependency: its nested tokens only render when the named other field has
 * one of the listed values.
 */
@Environment(EnvType.CLIENT)
public sealed interface Token permits Token.Literal, Token.TextField,
        Token.QuotedField, Token.SelectField, Token.WhenBlock {

    /** Fixed text. */
    @Environment(EnvType.CLIENT)
    record Literal(String value) implements Token {}

    /**
     * Free-text input (word).
     *
     * @param optional if true, the field is allowed to be left empty — its
     *                 value is dropped from the generated text instead of
     *                 falling back to {@code defaultValue}.
     */
    @Environment(EnvType.CLIENT)
    record TextField(String key, String label, String defaultValue, boolean optional) implements Token {
        /**
         * Leaves optional false, so an empty value falls back to defaultValue in tokensToString
         * instead of being dropped.
         */
        public TextField(String key, String label, String defaultValue) {
            this(key, label, defaultValue, false);
        }
    }

    /** Quoted-string input. */
    @Environment(EnvType.CLIENT)
    record QuotedField(String key, String label, String defaultValue)  implements Token {}

    /**
     * Dropdown of fixed values. {@code clearOnChange} lists field keys that
     * should be reset to empty whenever this field's value changes.
     */
    @Environment(EnvType.CLIENT)
    record SelectField(String key, String label, List<String> options, String defaultValue, List<String> clearOnChange) implements Token {
        /**
         * No keys are cleared when this field changes.
         */
        public SelectField(String key, String label, List<String> options, String defaultValue) {
            this(key, label, options, defaultValue, List.of());
        }
    }

    /**
     * Conditional sub-token block. Renders its inner tokens only when the
     * referenced field's value is one of {@code values}.
     */
    @Environment(EnvType.CLIENT)
    record WhenBlock(String key, List<String> values, List<Token> tokens) implements Token {}

    /**
     * UI-only field (used by tokensToFields output). {@code kind} describes
     * which widget should render it; for SELECT, {@code options} carries the
     * fixed value list — empty for TEXT.
     */
    @Environment(EnvType.CLIENT)
    record UIField(String key, String label, String placeholder,
                   Kind kind, List<String> options, List<String> clearOnChange) {
        @Environment(EnvType.CLIENT)
        public enum Kind { TEXT, SELECT }
        /**
         * TEXT widgets always carry an empty options list.
         */
        public static UIField text(String key, String label, String placeholder) {
            return new UIField(key, label, placeholder, Kind.TEXT, List.of(), List.of());
        }
        public static UIField select(String key, String label, List<String> options) {
            // SELECT widgets get an empty placeholder; the options list is what they show.
            return select(key, label, options, List.of());
        }
        /** Picking another value empties the keys in clearOnChange. */
        public static UIField select(String key, String label, List<String> options, List<String> clearOnChange) {
            return new UIField(key, label, "", Kind.SELECT, options, clearOnChange);
        }
    }

    // ── Convenience constructors for readability ──────────────────────────
    static Literal lit(String value)                                            { return new Literal(value); }
    /**
     * Same as the four-argument form with optional set to false.
     */
    static TextField  text(String key, String label, String def)                { return new TextField(key, label, def); }
    static TextField  text(String key, String label, String def, boolean optional) { return new TextField(key, label, def, optional); }
    static QuotedField quoted(String key, String label, String def)             { return new QuotedField(key, label, def); }
    static SelectField sel(String key, String label, List<String> options, String def) {
        return new SelectField(key, label, options, def);
    }
    static SelectField sel(String key, String label, List<String> options, String def, List<String> clearOnChange) {
        return new SelectField(key, label, options, def, clearOnChange);
    }
    /**
     * List.of makes the inner token list unmodifiable and throws NullPointerException if any token
     * is null.
     */
    static WhenBlock when(String key, List<String> values, Token... toks) {
        return new WhenBlock(key, values, List.of(toks));
    }
}
