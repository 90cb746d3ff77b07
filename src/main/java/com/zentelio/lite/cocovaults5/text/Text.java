package com.zentelio.lite.cocovaults5.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/** Colour tags and & codes, and the checks on names players choose. */
public final class Text {

    private static final Map<String, String> TAGS = Map.ofEntries(
            Map.entry("black", "0"), Map.entry("dark_blue", "1"), Map.entry("dark_green", "2"),
            Map.entry("dark_aqua", "3"), Map.entry("dark_red", "4"), Map.entry("dark_purple", "5"),
            Map.entry("gold", "6"), Map.entry("gray", "7"), Map.entry("dark_gray", "8"),
            Map.entry("blue", "9"), Map.entry("green", "a"), Map.entry("aqua", "b"),
            Map.entry("red", "c"), Map.entry("light_purple", "d"), Map.entry("yellow", "e"),
            Map.entry("white", "f"), Map.entry("obfuscated", "k"), Map.entry("bold", "l"),
            Map.entry("strikethrough", "m"), Map.entry("underlined", "n"), Map.entry("italic", "o"),
            Map.entry("reset", "r"));
    private static final Pattern FORMAT = Pattern.compile("<([a-z_]+)>|&([0-9a-fk-orA-FK-OR])");
    /** Control characters, line breaks and what opens placeholders (%..%, {..}). */
    private static final Pattern UNSAFE = Pattern.compile("[\\p{Cntrl}\\u2028\\u2029%{}]");

    private Text() {
    }

    /** Tags and & codes into § codes; unknown tags, such as {@code <vault>} in usages, stay. */
    public static String colorize(String text) {
        Matcher m = FORMAT.matcher(text);
        return m.replaceAll(match -> {
            String code = match.group(1) != null ? TAGS.get(match.group(1))
                    : match.group(2).toLowerCase(Locale.ROOT);
            return Matcher.quoteReplacement(code == null ? match.group() : "\u00a7" + code);
        });
    }

    /** The length a reader sees, without tags or codes. */
    public static int visibleLength(String text) {
        String plain = ChatColor.stripColor(colorize(text));
        return plain.codePointCount(0, plain.length());
    }

    /** A stored vault name made safe to show: colours stay, line breaks and placeholders go. */
    public static String safeName(String name) {
        return UNSAFE.matcher(name).replaceAll("");
    }
}
