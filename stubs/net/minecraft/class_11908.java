// Stand-in for Minecraft's key event: GLFW key code and modifiers (1 Shift, 2 Ctrl).
package net.minecraft;

public record class_11908(int comp_4795, int comp_4797) {}
