// Stand-in for ClickCrystals' script runner: its command registry, filled when the class loads.
// "swing" is a command the editor has no node for.
package io.github.itzispyder.clickcrystals.scripting;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClickScript {
    private static final Map<String, ScriptCommand> REGISTRATION = new LinkedHashMap<>();

    static {
        register(new ScriptCommand("on"));
        register(new ScriptCommand("if"));
        register(new ScriptCommand("!if"));
        register(new ScriptCommand("while"));
        register(new ScriptCommand("!while"));
        register(new ScriptCommand("loop", "repeat"));
        register(new ScriptCommand("loop_period", "repeat_period"));
        register(new ScriptCommand("execute"));
        register(new ScriptCommand("execute_random"));
        register(new ScriptCommand("execute_period"));
        register(new ScriptCommand("wait"));
        register(new ScriptCommand("wait_random"));
        register(new ScriptCommand("as"));
        register(new ScriptCommand("func"));
        register(new ScriptCommand("def", "define"));
        register(new ScriptCommand("desc", "description"));
        register(new ScriptCommand("send"));
        register(new ScriptCommand("say", "chat"));
        register(new ScriptCommand("print"));
        register(new ScriptCommand("throw", "error"));
        register(new ScriptCommand("notify"));
        register(new ScriptCommand("playsound"));
        register(new ScriptCommand("module"));
        register(new ScriptCommand("config"));
        register(new ScriptCommand("exit"));
        register(new ScriptCommand("disconnect"));
        register(new ScriptCommand("input"));
        register(new ScriptCommand("hold_input"));
        register(new ScriptCommand("toggle_input"));
        register(new ScriptCommand("switch"));
        register(new ScriptCommand("swap"));
        register(new ScriptCommand("drop"));
        register(new ScriptCommand("damage"));
        register(new ScriptCommand("interact"));
        register(new ScriptCommand("turn_to"));
        register(new ScriptCommand("snap_to"));
        register(new ScriptCommand("teleport"));
        register(new ScriptCommand("velocity"));
        register(new ScriptCommand("gui_drop"));
        register(new ScriptCommand("gui_switch"));
        register(new ScriptCommand("gui_swap"));
        register(new ScriptCommand("gui_quickmove"));
        register(new ScriptCommand("cancel_packet"));
        register(new ScriptCommand("uncancel_packet"));
        register(new ScriptCommand("swing"));
    }

    private static void register(ScriptCommand cmd) {
        REGISTRATION.put(cmd.getName(), cmd);
        for (String alias : cmd.getAliases()) REGISTRATION.put(alias, cmd);
    }
}
