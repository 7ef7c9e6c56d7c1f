/*
 * Describes one kind of node: its command word, labels, ports, palette flag, aliases and argument
 * syntax. Instances come from define(...) and the fluent Builder, and the constructor copies the
 * builder's fields, snapshotting its lists with List.copyOf. toText and getFields walk the syntax
 * tokens through TokenProcessor unless customText or customFields was supplied, and fromArgs
 * always parses by the tokens. displayLabel likewise prefers customLabel over the fixed label.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelleto.tutlaccseditor.client.ccs.builder.Token;
import net.pelleto.tutlaccseditor.client.ccs.builder.TokenProcessor;

/**
 * Data-driven node definition. Text generation, parsing and form fields
 * are derived from the {@link Builder#syntax(Token...)} tokens unless
 * custom functions are supplied.
 */
@Environment(EnvType.CLIENT)
public final class NodeDef {
	public final String command;
	public final String label;
	public final String description;
	public final Category category;
	public final List<String> argHints;
	public final List<PortSpec> inputs;
	public final List<PortSpec> outputs;
	public final boolean inPalette;
	public final List<String> aliases;

	/**
	 * The Builder constructor sets this to command; cmd(...) can override it, and toText writes it
	 * before the arguments.
	 */
	private final String cmdText;
	private final List<Token> syntax;
	private final Function<Map<String, String>, String> textFn;
	private final Function<Map<String, String>, List<Token.UIField>> fieldsFn;
	private final Function<Map<String, String>, String> labelFn;

	NodeDef(Builder b) {
		this.command = b.command;
		this.label = b.label;
		this.description = b.description;
		this.category = b.category;
		this.inputs = List.copyOf(b.inputs);
		this.outputs = List.copyOf(b.outputs);
		this.inPalette = b.inPalette;
		this.aliases = List.copyOf(b.aliases);

		this.cmdText = b.cmdText;
		this.syntax = List.copyOf(b.syntax);
		this.textFn = b.textFn;
		this.fieldsFn = b.fieldsFn;
		this.labelFn = b.labelFn;

		// Order of choice: explicit hints first; otherwise an empty list when customText is set;
		// otherwise hints derived from the syntax tokens.
		this.argHints = b.argHints != null ?
			List.copyOf(b.argHints) :
			(b.textFn != null ? List.of() : List.copyOf(TokenProcessor.tokensToHints(syntax)));
	}

	public String toText(Map<String, String> data) {
		if (textFn != null) return textFn.apply(data);
		String args = TokenProcessor.tokensToString(syntax, data);
		// Skipping empty args avoids a trailing space. With cmdText "wait", empty args give "wait"
		// and args "5" give "wait 5".
		return args.isEmpty() ? cmdText : cmdText + " " + args;
	}

	/** Parse args string back into a data map according to this node's syntax. */
	public Map<String, String> fromArgs(String args) {
		// Always parses by the syntax tokens, even when customText is set, so parsing a
		// custom-text node matches its text only if its tokens describe that text.
		return TokenProcessor.parseTokens(syntax, args);
	}

	/** Generate UI fields for editing this node's data. */
	public List<Token.UIField> getFields(Map<String, String> data) {
		if (fieldsFn != null) return fieldsFn.apply(data);
		return TokenProcessor.tokensToFields(syntax, data);
	}

	public String displayLabel(Map<String, String> data) {
		if (labelFn != null) return labelFn.apply(data);
		return label;
	}

	public static Builder define(String command, String label) {
		return new Builder(command, label);
	}

	@Environment(EnvType.CLIENT)
	public static final class Builder {
		String command;
		String label;
		String description = "";
		Category category = Category.UNKNOWN;
		final List<PortSpec> inputs = new ArrayList<>();
		final List<PortSpec> outputs = new ArrayList<>();
		boolean inPalette = false;
		final List<String> aliases = new ArrayList<>();

		String cmdText;
		final List<Token> syntax = new ArrayList<>();
		Function<Map<String, String>, String> textFn;
		Function<Map<String, String>, List<Token.UIField>> fieldsFn;
		Function<Map<String, String>, String> labelFn;
		List<String> argHints; // If null, generated from syntax (empty when custom text is set)

		Builder(String command, String label) {
			this.command = command;
			this.label = label;
			this.cmdText = command;
		}

		public Builder description(String d) { this.description = d; return this; }
		public Builder category(Category c) { this.category = c; return this; }
		/**
		 * Appends, so repeated calls add ports in call order; Generator takes the first BODY or
		 * CALLBACK output and the first FLOW output in this order.
		 */
		public Builder in(PortSpec... p) { Collections.addAll(this.inputs, p); return this; }
		public Builder out(PortSpec... p) { Collections.addAll(this.outputs, p); return this; }
		public Builder palette() { this.inPalette = true; return this; }
		public Builder aliases(String... a) { Collections.addAll(this.aliases, a); return this; }
		public Builder cmd(String cmd) { this.cmdText = cmd; return this; }
		public Builder syntax(Token... t) { Collections.addAll(this.syntax, t); return this; }

		/**
		 * Arrays.asList wraps the varargs array, and the NodeDef constructor snapshots it. Calling
		 * hints() with no arguments gives an empty, non-null list, which suppresses generated
		 * hints.
		 */
		public Builder hints(String... h) { this.argHints = Arrays.asList(h); return this; }

		/**
		 * When set, toText ignores both syntax and cmdText, and argHints defaults to empty unless
		 * hints(...) was called.
		 */
		public Builder customText(Function<Map<String, String>, String> fn) { this.textFn = fn; return this; }
		public Builder customFields(Function<Map<String, String>, List<Token.UIField>> fn) { this.fieldsFn = fn; return this; }
		public Builder customLabel(Function<Map<String, String>, String> fn) { this.labelFn = fn; return this; }

		/**
		 * Reads the builder's current state on each call, so the same builder can produce several
		 * definitions.
		 */
		public NodeDef build() {
			return new NodeDef(this);
		}
	}
}
