// Stand-in for Minecraft's Screen: size, font, init and the default input behaviour
// (Escape closes the screen, other input is not handled).
package net.minecraft;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789, field_22790;
    protected class_327 field_22793;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** Called by the client when the screen is set. */
    void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.font;
        field_22789 = width;
        field_22790 = height;
        method_25426();
    }

    protected void method_25426() {}

    /** Resize: sets the size, then runs init again. */
    public void method_25410(int width, int height) {
        field_22789 = width;
        field_22790 = height;
        method_25426();
    }

    public void method_25432() {}

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {}

    public boolean method_25402(class_11909 click, boolean doubleClick) { return false; }

    public boolean method_25406(class_11909 click) { return false; }

    public boolean method_25403(class_11909 click, double dx, double dy) { return false; }

    public boolean method_25401(double x, double y, double h, double v) { return false; }

    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == 256) {
            field_22787.method_1507(null);
            return true;
        }
        return false;
    }

    public boolean method_25400(class_11905 chr) { return false; }

    public boolean method_25421() { return true; }
}
