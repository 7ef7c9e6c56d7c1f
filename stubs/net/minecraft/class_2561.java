// Stand-in for Minecraft's Text: a literal string.
package net.minecraft;

public record class_2561(String string) {
    public static class_2561 method_43470(String s) { return new class_2561(s); }
}
