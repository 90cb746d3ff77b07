// Stand-in for the NBT-API library: the SNBT parser.
package com.zentelio.lite.cocovaults5.libs.nbtapi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses SNBT text into a Compound; bad input throws IllegalArgumentException. */
final class Snbt {

    private static final Pattern INTEGER = Pattern.compile("([-+]?(?:0|[1-9][0-9]*))([bslBSL]?)");
    /**
     * Unlike the game's parser, a decimal with no suffix needs no dot here, so "1e5" becomes a
     * double and "012" the double 12.0; the game reads both as strings.
     */
    private static final Pattern DECIMAL =
            Pattern.compile("([-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:[eE][-+]?[0-9]+)?)([fdFD]?)");
    /** Deeper nesting would overflow the stack; no real item comes near it. */
    private static final int MAX_DEPTH = 512;

    private final String text;
    private int pos;

    private Snbt(String text) {
        this.text = text;
    }

    static Compound parse(String text) {
        Snbt parser = new Snbt(text);
        parser.skip();
        if (parser.peek() != '{') throw parser.error("expected '{'");
        Compound root = (Compound) parser.value(0);
        parser.skip();
        if (parser.pos < text.length()) throw parser.error("trailing data");
        return root;
    }

    private Object value(int depth) {
        if (depth > MAX_DEPTH) throw error("nested too deep");
        skip();
        char c = peek();
        if (c == '{') return compound(depth);
        if (c == '[') return list(depth);
        if (c == '"' || c == '\'') return quoted();
        return scalar(bare());
    }

    private Compound compound(int depth) {
        pos++;
        Compound compound = new Compound();
        skip();
        if (peek() == '}') {
            pos++;
            return compound;
        }
        while (true) {
            skip();
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : bare();
            expect(':');
            compound.put(key, value(depth + 1));
            if (next(',', '}') == '}') return compound;
        }
    }

    private Object list(int depth) {
        pos++;
        // [B;..], [I;..] and [L;..] are typed arrays; anything else is a list.
        char type = pos + 1 < text.length() && text.charAt(pos + 1) == ';' ? text.charAt(pos) : 0;
        if (type != 'B' && type != 'I' && type != 'L') type = 0;
        else pos += 2;
        List<Object> values = new ArrayList<>();
        skip();
        if (peek() == ']') {
            pos++;
        } else {
            // Elements of mixed types are kept; the game's parser rejects a list whose elements
            // differ in type.
            do values.add(value(depth + 1)); while (next(',', ']') == ',');
        }
        if (type == 0) return values;
        // Any number is narrowed into the array, so [B;300] gives the byte 44; the game's parser
        // accepts only elements of the array's own type, such as 1b in [B;...].
        for (Object v : values) if (!(v instanceof Number)) throw error("array holds a non-number " + v);
        int n = values.size();
        if (type == 'B') {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) a[i] = ((Number) values.get(i)).byteValue();
            return a;
        }
        if (type == 'I') return values.stream().mapToInt(v -> ((Number) v).intValue()).toArray();
        return values.stream().mapToLong(v -> ((Number) v).longValue()).toArray();
    }

    private String quoted() {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        for (char c; (c = peek()) != quote; pos++) {
            // A backslash keeps the character after it (a quote, a backslash) literal.
            if (c == '\\') {
                // Any escaped character is kept, where the game allows only an escaped backslash
                // or quote.
                pos++;
                c = peek();
            }
            out.append(c);
        }
        pos++;
        return out.toString();
    }

    private String bare() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (!(Character.isLetterOrDigit(c) && c < 128 || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        if (pos == start) throw error("expected a value");
        return text.substring(start, pos);
    }

    /** An unquoted word: a typed number, true/false as a byte, otherwise a string. */
    private static Object scalar(String word) {
        if (word.equals("true")) return (byte) 1;
        if (word.equals("false")) return (byte) 0;
        try {
            Matcher m = INTEGER.matcher(word);
            if (m.matches()) {
                String n = m.group(1);
                return switch (m.group(2).toLowerCase()) {
                    case "b" -> Byte.parseByte(n);
                    case "s" -> Short.parseShort(n);
                    case "l" -> Long.parseLong(n);
                    default -> Integer.parseInt(n);
                };
            }
            m = DECIMAL.matcher(word);
            if (m.matches()) {
                return m.group(2).equalsIgnoreCase("f") ? (Object) Float.parseFloat(m.group(1))
                        : (Object) Double.parseDouble(m.group(1));
            }
        } catch (NumberFormatException e) {
            // Out of range for its type: the game reads such a word as a string, and so do we.
        }
        return word;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        if (pos >= text.length()) throw error("unexpected end");
        return text.charAt(pos);
    }

    private void expect(char c) {
        skip();
        if (peek() != c) throw error("expected '" + c + "'");
        pos++;
    }

    /** Consumes the separator or the closing bracket that must come next, and returns it. */
    private char next(char separator, char close) {
        skip();
        char c = peek();
        if (c != separator && c != close) throw error("expected '" + separator + "' or '" + close + "'");
        pos++;
        return c;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at " + pos);
    }
}
