/*
 * Holds the mod's JourneyMap settings as public static option objects that other code reads
 * directly. initOnce creates every option under one category on its first call and ignores later
 * calls. Until then every option field is null, so readers call initOnce first, as the plugin's
 * registry and click handlers do. The two color getters turn the free-text hex options into packed
 * 0xRRGGBB ints. When the text is not exactly six hex digits, they fall back to the option's
 * default and then to 00FF00.
 */
package com.weldalin.jmvworldborder.journeymap;

import com.weldalin.jmvworldborder.network.Audience;

import java.util.Locale;
import java.util.regex.Pattern;

import journeymap.client.api.option.BooleanOption;
import journeymap.client.api.option.CustomTextOption;
import journeymap.client.api.option.EnumOption;
import journeymap.client.api.option.FloatOption;
import journeymap.client.api.option.IntegerOption;
import journeymap.client.api.option.OptionCategory;

/**
 * JourneyMap options (when installed).
 */
public final class JmvWbOptions {
    private JmvWbOptions() {}

    private static boolean initialized;
    /**
     * Accepts exactly six hex digits with an optional leading '#': "#00ff00" and "00FF00" match,
     * while "0F0" and "#1234567" do not.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("^#?[0-9a-fA-F]{6}$");

    /**
     * Every option below is registered under this single category, whose first argument equals the
     * plugin's mod id.
     */
    private static final OptionCategory CATEGORY = new OptionCategory(
            "jmvworldborder",
            "JMV World Border",
            "Worldborder overlays and shared waypoints."
    );

    // --- Overlays ---

    public static BooleanOption enabled;

    public static BooleanOption shadeOutsideCurrent;
    public static BooleanOption shadeOutsideFinal;

    public static FloatOption outsideOpacity;
    public static FloatOption finalOpacity;

    // --- Borders outlines ---

    public static BooleanOption currentBorderLineEnabled;
    public static FloatOption currentBorderLineOpacity;
    public static IntegerOption currentBorderLineWidth;

    public static BooleanOption finalBorderLineEnabled;
    public static FloatOption finalBorderLineOpacity;
    public static IntegerOption finalBorderLineWidth;

    // --- Click-to-place shared waypoint ---

    public static BooleanOption clickToPlaceEnabled;
    public static EnumOption<Audience> clickToPlaceAudience;
    public static CustomTextOption clickToPlaceColorHex;
    public static IntegerOption clickToPlaceTtlSeconds;
    public static IntegerOption clickToPlaceShiftTtlSeconds;
    public static IntegerOption clickToPlaceCtrlTtlSeconds;

    // --- Direction line ---

    public static BooleanOption directionLineEnabled;
    public static EnumOption<DirectionLineMode> directionLineMode;
    public static IntegerOption directionLineWidthBlocks;
    public static CustomTextOption directionLineColorHex;
    public static FloatOption directionLineOpacity;

    public static void initOnce() {
        if (initialized) return;
        // The flag is set before any option is built, so a repeated call returns at once instead
        // of constructing a second set of option objects.
        initialized = true;

        enabled = new BooleanOption(CATEGORY, "enabled", "Enabled", true, true);

        shadeOutsideCurrent = new BooleanOption(CATEGORY, "shadeOutsideCurrent", "Shade outside current border", true);
        shadeOutsideFinal = new BooleanOption(CATEGORY, "shadeOutsideFinal", "Shade outside final border", true);

        // In each FloatOption here, the first number is the default (0.30 for the outside shade),
        // followed by the 0 to 1 bounds an opacity may take.
        outsideOpacity = new FloatOption(CATEGORY, "outsideOpacity", "Outside border opacity", 0.30f, 0f, 1f, 0.05f, 2);
        finalOpacity = new FloatOption(CATEGORY, "finalOpacity", "Final border opacity", 0.20f, 0f, 1f, 0.05f, 2);

        currentBorderLineEnabled = new BooleanOption(CATEGORY, "currentBorderLineEnabled", "Current border line", true);
        currentBorderLineOpacity = new FloatOption(CATEGORY, "currentBorderLineOpacity", "Current border line opacity", 0.45f, 0f, 1f, 0.05f, 2);
        currentBorderLineWidth = new IntegerOption(CATEGORY, "currentBorderLineWidth", "Current border line width", 2, 1, 10);

        finalBorderLineEnabled = new BooleanOption(CATEGORY, "finalBorderLineEnabled", "Final border line", true);
        finalBorderLineOpacity = new FloatOption(CATEGORY, "finalBorderLineOpacity", "Final border line opacity", 0.70f, 0f, 1f, 0.05f, 2);
        finalBorderLineWidth = new IntegerOption(CATEGORY, "finalBorderLineWidth", "Final border line width", 2, 1, 10);

        clickToPlaceEnabled = new BooleanOption(CATEGORY, "clickToPlaceEnabled", "Fullscreen click-to-place waypoint", true);
        clickToPlaceAudience = new EnumOption<>(CATEGORY, "clickToPlaceAudience", "Click-to-place audience", Audience.ALL);
        // The color is stored as free text, so any string can be saved. It is checked only when
        // getClickToPlaceColor reads it.
        clickToPlaceColorHex = new CustomTextOption(CATEGORY, "clickToPlaceColorHex", "Click-to-place color (#RRGGBB)", "#00FF00");
        // These three lifetimes are chosen by resolveTtlSeconds in the plugin: 120 seconds for a
        // plain click, 30 with Shift and 300 with Ctrl by default. Only the Ctrl option allows up
        // to 86400.
        clickToPlaceTtlSeconds = new IntegerOption(CATEGORY, "clickToPlaceTtlSeconds", "Click-to-place expires after (seconds)", 120, 0, 3600);
        clickToPlaceShiftTtlSeconds = new IntegerOption(CATEGORY, "clickToPlaceShiftTtlSeconds", "Shift + click expires after (seconds)", 30, 0, 3600);
        clickToPlaceCtrlTtlSeconds = new IntegerOption(CATEGORY, "clickToPlaceCtrlTtlSeconds", "Ctrl + click expires after (seconds)", 300, 0, 86400);

        directionLineEnabled = new BooleanOption(CATEGORY, "directionLineEnabled", "Direction line to final border", true);
        directionLineMode = new EnumOption<>(CATEGORY, "directionLineMode", "Direction line mode", DirectionLineMode.EDGE);
        directionLineWidthBlocks = new IntegerOption(CATEGORY, "directionLineWidthBlocks", "Direction line width (blocks)", 3, 1, 32);
        directionLineColorHex = new CustomTextOption(CATEGORY, "directionLineColorHex", "Direction line color (#RRGGBB)", "#00FF00");
        directionLineOpacity = new FloatOption(CATEGORY, "directionLineOpacity", "Direction line opacity", 0.85f, 0f, 1f, 0.05f, 2);
    }

    /**
     * The stored text is parsed on every call, so a changed color applies to the next placed
     * waypoint. The option field is dereferenced directly, so initOnce must have run first.
     */
    public static int getClickToPlaceColor() {
        return parseHexColor(clickToPlaceColorHex.get(), clickToPlaceColorHex.getDefaultValue());
    }

    public static int getDirectionLineColor() {
        return parseHexColor(directionLineColorHex.get(), directionLineColorHex.getDefaultValue());
    }

    /**
     * Tries the user text, then the option's default, then the literal 00FF00, taking the first
     * that normalizes to six hex digits. For "##00ff00", one '#' is stripped and the result
     * upper-cased to "#00FF00", which the pattern still accepts. The replace then drops that '#',
     * giving 65280. Six hex digits peak at 0xFFFFFF, so the int cast never wraps and the top byte
     * stays zero.
     */
    private static int parseHexColor(String raw, String fallback) {
        String candidate = normalizeHex(raw);
        if (candidate == null || !HEX_COLOR.matcher(candidate).matches()) {
            candidate = normalizeHex(fallback);
        }
        if (candidate == null || !HEX_COLOR.matcher(candidate).matches()) {
            candidate = "00FF00";
        }
        candidate = candidate.replace("#", "").trim();
        return (int) Long.parseLong(candidate, 16);
    }

    /**
     * Returns null for null or blank text so parseHexColor moves on to the next candidate.
     * Otherwise it trims, strips at most one leading '#' and upper-cases with Locale.ROOT, so the
     * result does not depend on the system language.
     */
    private static String normalizeHex(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        if (trimmed.startsWith("#")) trimmed = trimmed.substring(1);
        return trimmed.toUpperCase(Locale.ROOT);
    }
}
