// Stand-in for Minecraft's KeyBinding: a key code and the presses not yet handled.
package net.minecraft;

public class class_304 {
    public final String name;
    public final int code;
    private int timesPressed;

    public class_304(String name, class_3675.class_307 type, int code, class_11900 category) {
        this.name = name;
        this.code = code;
    }

    /** The host counts a press of the bound key. */
    public void press() { timesPressed++; }

    /** True once per press not yet handled. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Key binding category. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }
}
