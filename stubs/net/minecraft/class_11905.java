// Stand-in for Minecraft's typed-character event.
package net.minecraft;

public record class_11905(int codepoint) {
    public String method_74226() { return Character.toString(codepoint); }
}
