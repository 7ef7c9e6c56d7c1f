// Stand-in for ClickCrystals' script command: a name and its aliases.
package io.github.itzispyder.clickcrystals.scripting;

public class ScriptCommand {
    private final String name;
    private final String[] aliases;

    public ScriptCommand(String name, String... aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() { return name; }

    public String[] getAliases() { return aliases; }
}
