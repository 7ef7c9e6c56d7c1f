// Stand-in for Minecraft's mouse click event: position, button (0 left, 1 right, 2 middle), modifiers.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int method_74245, int comp_4797) {}
