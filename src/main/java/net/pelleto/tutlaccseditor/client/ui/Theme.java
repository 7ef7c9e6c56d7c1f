/*
 * Central colours and layout sizes for the editor UI, with each colour packed as a 32-bit ARGB
 * int. Also holds helpers that build such ints and map node categories and port types to colours.
 */
package net.pelleto.tutlaccseditor.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelleto.tutlaccseditor.client.ccs.Category;
import net.pelleto.tutlaccseditor.client.ccs.PortType;

/** ARGB palette + per-category / per-port colors. */
@Environment(EnvType.CLIENT)
public final class Theme {

    private Theme() {}

    /**
     * Masks each channel to 8 bits before shifting, so out-of-range inputs wrap instead of
     * bleeding into other channels; argb(200,0,0,0) is 0xC8000000.
     */
    public static int argb(int a, int r, int g, int b) {
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
    public static int rgb(int r, int g, int b) { return argb(0xFF, r, g, b); }
    /**
     * Replaces a colour's alpha with a 0–1 fraction, rounded and clamped to 0–255; withAlpha(GOLD,
     * 0.4f) keeps GOLD's RGB under alpha 102.
     */
    public static int withAlpha(int rgb, float a) {
        int alpha = Math.max(0, Math.min(0xFF, Math.round(a * 255)));
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }
    /**
     * Forces full opacity onto a 0xRRGGBB literal.
     */
    public static int hex(int rgb) { return 0xFF000000 | (rgb & 0x00FFFFFF); }

    // ── Surfaces ──
    public static final int BG_HEADER       = hex(0x0A0A14);
    public static final int BG_HEADER_LINE  = hex(0x1A1A2A);
    public static final int BG_MAIN         = hex(0x060610);
    public static final int BG_CANVAS       = hex(0x0A0A14);
    public static final int BG_PANEL        = hex(0x0D0D1A);
    public static final int BG_INPUT        = hex(0x0A0A14);
    public static final int BG_DOT          = hex(0x141424);

    public static final int BORDER          = hex(0x2A2A3A);
    public static final int BORDER_DIM      = hex(0x1F1F2F);

    // ── Brand gold ──
    public static final int GOLD            = hex(0xAC8929);
    public static final int GOLD_DIM        = hex(0x6B5418);

    // ── Text ──
    public static final int TEXT_PRIMARY    = hex(0xF0E6C8);
    public static final int TEXT_SECONDARY  = hex(0x9090B0);
    public static final int TEXT_DIM        = hex(0x555577);
    public static final int TEXT_FAINT      = hex(0x2A2A4A);

    // ── Status ──
    public static final int ERROR_RED       = hex(0xC04040);
    /**
     * Alpha 0x28 of 0xFF gives a faint translucent red.
     */
    public static final int ERROR_BG        = argb(0x28, 0xC8, 0x32, 0x32);
    public static final int SUCCESS_GREEN   = hex(0x4CAF7D);
    public static final int RUN_GREEN       = hex(0x3B8A4C);
    public static final int RUN_GREEN_HOVER = hex(0x4CAF5E);

    // ── Syntax tokens ──
    public static final int TOK_COMMENT     = hex(0x4A4A6A);
    public static final int TOK_STRING      = hex(0x6DB36D);
    public static final int TOK_NUMBER      = hex(0x5B8DD9);
    public static final int TOK_KEYWORD     = hex(0x9D6FD4);
    /**
     * Same value as GOLD.
     */
    public static final int TOK_COMMAND     = hex(0xAC8929);
    public static final int TOK_CONDITION   = hex(0x3BB8A0);
    public static final int TOK_ID          = hex(0xD4A45B);
    public static final int TOK_BRACKET     = hex(0x555577);
    /**
     * Same value as TEXT_SECONDARY.
     */
    public static final int TOK_PLAIN       = hex(0x9090B0);

    // ── Layout sizes ──
    public static final int HEADER_H        = 28;
    public static final int TAB_BAR_H       = 20;
    public static final int AI_PANEL_W      = 240;
    public static final int PALETTE_W       = 140;
    public static final int FM_W            = 150;
    public static final int LINE_GUTTER_W   = 32;

    // ── Category & port colors ──
    public static int categoryColor(Category c) {
        // Exhaustive switch expression with no default, so adding a Category constant stops this
        // compiling until a case is added. Several entries reuse other colours, e.g. MODULE equals
        // GOLD and EVENT equals TOK_NUMBER.
        return switch (c) {
            case MODULE    -> hex(0xAC8929);
            case EVENT     -> hex(0x5B8DD9);
            case FLOW      -> hex(0x9D6FD4);
            case CONDITION -> hex(0x3BB8A0);
            case CLIENT    -> hex(0x4CAF7D);
            case MACRO     -> hex(0xD45B5B);
            case PACKET    -> hex(0xD4A45B);
            case UNKNOWN   -> hex(0x555566);
        };
    }
    public static int portColor(PortType t) {
        // Exhaustive over PortType in the same way, so a new port type needs its own case here.
        return switch (t) {
            case FLOW      -> hex(0xAAAACC);
            case EVENT     -> hex(0x5B8DD9);
            case CONDITION -> hex(0x3BB8A0);
            case BODY      -> hex(0x9D6FD4);
            case CALLBACK  -> hex(0xD4A45B);
        };
    }
}
