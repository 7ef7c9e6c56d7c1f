/*
 * Holds the fixed names the editor offers for events, conditions, inputs, dimensions, game modes,
 * directions and block faces. It also maps each condition name to an ArgShape that tells the form
 * which argument fields to draw. EVENTS and CONDITIONS are mutable lists, each with a matching set
 * for membership checks, and the synchronized replace methods rewrite a list and its set together.
 * conditionShape reads CONDITION_ARG_SHAPES and falls back to one generic id field for a name that
 * has no entry.
 */
package net.pelleto.tutlaccseditor.client.ccs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Centralized reference data used by the UI: event list, condition
 * names / enums, and per-condition argument shapes (used to render
 * meaningful form fields on condition nodes).
 */
@Environment(EnvType.CLIENT)
public final class Lists {
	private Lists() {}

	// ── Event / condition / input option lists ────────────────────────────────

	public static final List<String> EVENTS = new ArrayList<>(List.of(
		"right_click", "left_click", "middle_click", "right_release", "left_release", "middle_release", "mouse_click", "mouse_release",
		"place_block", "break_block", "punch_block", "interact_block",
		"tick", "pre_tick", "post_tick",
		"item_use", "item_consume", "totem_pop",
		"module_enable", "module_disable",
		"move_pos", "move_look",
		"key_press", "key_release",
		"damage", "respawn", "death", "game_join", "game_leave",
		"chat_send", "chat_receive",
		"packet_send", "packet_receive",
		"sound_play",
		"mouse_wheel", "mouse_wheel_up", "mouse_wheel_down"
	));
	/**
	 * Wrapped in an ArrayList, unlike the List.of lists below, so replaceConditions can clear and
	 * refill it in place while the final field keeps pointing at the same list object.
	 */
	public static final List<String> CONDITIONS = new ArrayList<>(List.of(
		"true", "false", "holding", "off_holding", "inventory_has", "hotbar_has", "inventory_count", "hotbar_count", "equipment_has",
		"target_block", "target_entity", "target_fluid",
		"targeting_entity", "targeting_block", "targeting_fluid", "target_block_face", "input_active",
		"block_in_range", "entity_in_range", "block_in_fov", "entity_in_fov", "attack_progress",
		"health", "armor", "hunger", "hurt_time",
		"pos_x", "pos_y", "pos_z",
		"vel_x", "vel_y", "vel_z",
		"rot_x", "rot_y", "module_enabled", "module_disabled",
		"block", "entity", "dimension", "effect_duration", "effect_amplifier",
		"in_game", "playing", "in_singleplayer", "in_screen",
		"chance_of", "on_ground", "on_fire", "frozen", "blocking", "moving", "jumping",
		"dead", "alive", "falling", "colliding", "colliding_horizontally", "colliding_vertically",
		"cursor_item", "hovering_over", "reference_entity", "item_count", "item_durability", "item_cooldown", "gamemode",
		"ping", "fps", "line_of_sight", "flying", "sneaking", "sprinting", "swimming",
		"gliding", "invisible", "inventory_slot", "facing"
	));

	/** Runtime-mutable; updated together with the lists by the replace methods. */
	public static final Set<String> EVENTS_SET = new HashSet<>(EVENTS);
	/**
	 * Both sets are built from the starting lists when the class loads; after that they match the
	 * lists only because the replace methods update list and set in the same call.
	 */
	public static final Set<String> CONDITIONS_SET = new HashSet<>(CONDITIONS);

	/**
	 * Clears and refills in place rather than reassigning, so code holding a reference to EVENTS
	 * or EVENTS_SET sees the new contents. synchronized keeps two replacement calls from
	 * interleaving.
	 */
	public static synchronized void replaceEvents(Collection<String> events) {
		EVENTS.clear();
		EVENTS.addAll(events);
		EVENTS_SET.clear();
		EVENTS_SET.addAll(events);
	}

	/**
	 * Same in-place swap as replaceEvents. A duplicate in the input stays twice in the list but
	 * collapses to one entry in the set.
	 */
	public static synchronized void replaceConditions(Collection<String> conditions) {
		CONDITIONS.clear();
		CONDITIONS.addAll(conditions);
		CONDITIONS_SET.clear();
		CONDITIONS_SET.addAll(conditions);
	}

	/**
	 * Built with List.of, so unlike EVENTS and CONDITIONS it cannot be changed at runtime.
	 */
	public static final List<String> INPUT_OPTIONS = List.of(
		"attack", "use", "forward", "backward", "strafe_left", "strafe_right",
		"jump", "sprint", "sneak", "lock_cursor", "unlock_cursor",
		"left", "right", "middle", "inventory"
	);

	public static final List<String> DIMENSIONS = List.of("overworld", "the_nether", "the_end");
	public static final List<String> GAMEMODES = List.of("creative", "survival", "adventure", "spectator");
	public static final List<String> DIRECTIONS = List.of("north", "south", "east", "west", "up", "down");
	/**
	 * The DIRECTIONS values with an extra leading "side" option; target_block_face uses this list
	 * as its choices.
	 */
	public static final List<String> BLOCK_FACES = List.of("side", "north", "south", "east", "west", "up", "down");

	// ── Condition argument shapes ─────────────────────────────────────────────

	/** Describes how to render the expression area for a condition. */
	@Environment(EnvType.CLIENT)
	public sealed interface ArgShape permits
		None, IdArg, IdRange, RangeArg, NArg, XYZId, Dim, InputArg, EnumArg, SlotId {}

	/**
	 * Shapes carry only the labels and option lists the form shows, and the condition name lives
	 * in the map key. None means the condition takes no argument.
	 */
	@Environment(EnvType.CLIENT)
	public record None() implements ArgShape {}
	@Environment(EnvType.CLIENT)
	public record IdArg(String label) implements ArgShape {}     // single id argument
	/**
	 * An id field followed by a range field; inventory_count, for example, shows "Item ID" and
	 * then "Count (+N)".
	 */
	@Environment(EnvType.CLIENT)
	public record IdRange(String idLabel, String rangeLabel) implements ArgShape {}
	@Environment(EnvType.CLIENT)
	public record RangeArg(String label) implements ArgShape {}   // supports +N prefix
	@Environment(EnvType.CLIENT)
	public record NArg(String label) implements ArgShape {}       // plain number
	/**
	 * Used by both block and entity. It carries no labels, so the fields it stands for are not
	 * described here.
	 */
	@Environment(EnvType.CLIENT)
	public record XYZId() implements ArgShape {}                  // entity / block
	/**
	 * Used only by dimension, and carries no data.
	 */
	@Environment(EnvType.CLIENT)
	public record Dim() implements ArgShape {}
	/**
	 * Used only by input_active, and carries no data.
	 */
	@Environment(EnvType.CLIENT)
	public record InputArg() implements ArgShape {}
	/**
	 * The options list is shared rather than copied per entry; facing uses DIRECTIONS and gamemode
	 * uses GAMEMODES.
	 */
	@Environment(EnvType.CLIENT)
	public record EnumArg(String label, List<String> options) implements ArgShape {}
	/**
	 * Used by inventory_slot: a slot field labelled "Slot (int)" followed by an item id field.
	 */
	@Environment(EnvType.CLIENT)
	public record SlotId(String slotLabel, String idLabel) implements ArgShape {}

	/**
	 * Each name in the starting CONDITIONS list has an entry here. Names added later through
	 * replaceConditions may not, and conditionShape covers them.
	 */
	public static final Map<String, ArgShape> CONDITION_ARG_SHAPES;

	static {
		// Filled in a LinkedHashMap, but Map.copyOf below does not keep insertion order, so the
		// final map iterates in an unspecified order.
		LinkedHashMap<String, ArgShape> m = new LinkedHashMap<>();
		m.put("holding", new IdArg("Item ID"));
		m.put("off_holding", new IdArg("Item ID"));
		m.put("inventory_has", new IdArg("Item ID"));
		m.put("hotbar_has", new IdArg("Item ID"));
		m.put("inventory_count", new IdRange("Item ID", "Count (+N)"));
		m.put("hotbar_count", new IdRange("Item ID", "Count (+N)"));
		m.put("equipment_has", new IdArg("Item ID"));
		m.put("inventory_slot", new SlotId("Slot (int)", "Item ID"));
		m.put("target_block", new IdArg("Block ID"));
		m.put("target_entity", new IdArg("Entity ID"));
		m.put("target_fluid", new IdArg("Fluid ID"));
		m.put("targeting_entity", new None());
		m.put("targeting_block", new None());
		m.put("targeting_fluid", new None());
		m.put("target_block_face", new EnumArg("Block face", BLOCK_FACES));
		m.put("line_of_sight", new None());
		m.put("input_active", new InputArg());
		m.put("block_in_range", new IdRange("Block ID", "Range"));
		m.put("entity_in_range", new IdRange("Entity ID", "Range"));
		m.put("block_in_fov", new IdRange("Block ID", "Range"));
		m.put("entity_in_fov", new IdRange("Entity ID", "Range"));
		m.put("attack_progress", new RangeArg("Progress (+N)"));
		m.put("health", new RangeArg("Health (+N)"));
		m.put("armor", new RangeArg("Armor (+N)"));
		m.put("hunger", new RangeArg("Hunger (+N)"));
		m.put("hurt_time", new RangeArg("Hurt time (+n)"));
		m.put("pos_x", new RangeArg("X (+N)"));
		m.put("pos_y", new RangeArg("Y (+N)"));
		m.put("pos_z", new RangeArg("Z (+N)"));
		m.put("vel_x", new RangeArg("X velocity (+N)"));
		m.put("vel_y", new RangeArg("Y velocity (+N)"));
		m.put("vel_z", new RangeArg("Z velocity (+N)"));
		m.put("rot_x", new RangeArg("X rotation (+N)"));
		m.put("rot_y", new RangeArg("Y rotation (+N)"));
		m.put("ping", new RangeArg("Ping (+N)"));
		m.put("fps", new RangeArg("FPS (+N)"));
		m.put("module_enabled", new IdArg("Module ID"));
		m.put("module_disabled", new IdArg("Module ID"));
		m.put("block", new XYZId());
		m.put("entity", new XYZId());
		m.put("dimension", new Dim());
		m.put("gamemode", new EnumArg("Game Mode", GAMEMODES));
		m.put("facing", new EnumArg("Direction", DIRECTIONS));
		m.put("effect_duration", new IdRange("Effect ID", "Duration (+N)"));
		m.put("effect_amplifier", new IdRange("Effect ID", "Amplifier (+N)"));
		m.put("in_game", new None());
		m.put("in_singleplayer", new None());
		m.put("in_screen", new None());
		m.put("playing", new None());
		m.put("true", new None());
		m.put("false", new None());
		m.put("chance_of", new NArg("Chance %"));
		m.put("on_ground", new None());
		m.put("on_fire", new None());
		m.put("frozen", new None());
		m.put("blocking", new None());
		m.put("moving", new None());
		m.put("jumping", new None());
		m.put("dead", new None());
		m.put("alive", new None());
		m.put("falling", new None());
		m.put("flying", new None());
		m.put("sneaking", new None());
		m.put("sprinting", new None());
		m.put("swimming", new None());
		m.put("gliding", new None());
		m.put("invisible", new None());
		m.put("colliding", new None());
		m.put("colliding_horizontally", new None());
		m.put("colliding_vertically", new None());
		m.put("cursor_item", new IdArg("Item ID"));
		m.put("hovering_over", new IdArg("Item ID"));
		m.put("reference_entity", new IdArg("Entity ID(s)"));
		m.put("item_count", new IdRange("Item ID", "Count (+N)"));
		m.put("item_durability", new IdRange("Item ID", "Durability (+N)"));
		m.put("item_cooldown", new IdRange("Item / mainhand / offhand", "Cooldown (+N)"));
		// Map.copyOf gives an unmodifiable map that rejects null keys and values, so any later put
		// throws UnsupportedOperationException.
		CONDITION_ARG_SHAPES = Map.copyOf(m);
	}

	/**
	 * An unknown name such as one added through replaceConditions gets a newly allocated IdArg
	 * with a single field labelled "Argument", instead of null.
	 */
	public static ArgShape conditionShape(String name) {
		ArgShape s = CONDITION_ARG_SHAPES.get(name);
		return s != null ? s : new IdArg("Argument");
	}
}
