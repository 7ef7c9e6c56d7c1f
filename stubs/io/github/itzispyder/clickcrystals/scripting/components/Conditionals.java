// Stand-in for ClickCrystals' condition registry, keyed by condition name, filled when the class
// loads. "in_water" is a condition the editor has no argument shape for.
package io.github.itzispyder.clickcrystals.scripting.components;

import java.util.HashMap;
import java.util.Map;

public class Conditionals {
    private static final Map<String, Object> registry = new HashMap<>();

    static {
        for (String name : new String[] {
                "true", "false", "holding", "off_holding", "inventory_has", "hotbar_has",
                "inventory_count", "hotbar_count", "equipment_has", "target_block", "target_entity",
                "target_fluid", "targeting_entity", "targeting_block", "targeting_fluid",
                "target_block_face", "input_active", "block_in_range", "entity_in_range",
                "block_in_fov", "entity_in_fov", "attack_progress", "health", "armor", "hunger",
                "hurt_time", "pos_x", "pos_y", "pos_z", "vel_x", "vel_y", "vel_z", "rot_x", "rot_y",
                "module_enabled", "module_disabled", "block", "entity", "dimension",
                "effect_duration", "effect_amplifier", "in_game", "playing", "in_singleplayer",
                "in_screen", "chance_of", "on_ground", "on_fire", "frozen", "blocking", "moving",
                "jumping", "dead", "alive", "falling", "colliding", "colliding_horizontally",
                "colliding_vertically", "cursor_item", "hovering_over", "reference_entity",
                "item_count", "item_durability", "item_cooldown", "gamemode", "ping", "fps",
                "line_of_sight", "flying", "sneaking", "sprinting", "swimming", "gliding",
                "invisible", "inventory_slot", "facing", "in_water"}) {
            registry.put(name, new Object());
        }
    }
}
