// Stand-in for the NBT-API library: the in-memory compound tag and its SNBT writing.
package com.zentelio.lite.cocovaults5.libs.nbtapi;

import com.zentelio.lite.cocovaults5.libs.nbtapi.iface.ReadWriteNBT;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Values are Byte, Short, Integer, Long, Float, Double, String, byte[], int[], long[],
 * List (of values) or Compound, one Java type per NBT tag type.
 */
final class Compound implements ReadWriteNBT {

    private static final Pattern BARE = Pattern.compile("[A-Za-z0-9._+-]+");

    /** Insertion order, so the SNBT comes out in the order the tags were set. */
    final Map<String, Object> tags = new LinkedHashMap<>();

    Object get(String key) {
        return tags.get(key);
    }

    void put(String key, Object value) {
        tags.put(key, value);
    }

    @Override
    public void setInteger(String key, Integer value) {
        tags.put(key, value);
    }

    @Override
    public Integer getInteger(String key) {
        return tags.get(key) instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public boolean hasTag(String key) {
        return tags.containsKey(key);
    }

    @Override
    public String getString(String key) {
        return tags.get(key) instanceof String s ? s : "";
    }

    @Override
    public void setString(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public Short getShort(String key) {
        return tags.get(key) instanceof Number n ? n.shortValue() : 0;
    }

    @Override
    public void setShort(String key, Short value) {
        tags.put(key, value);
    }

    @Override
    public Compound getOrCreateCompound(String key) {
        if (tags.get(key) instanceof Compound c) return c;
        // A tag of another type under that name is replaced, as a name holds one tag.
        Compound created = new Compound();
        tags.put(key, created);
        return created;
    }

    @Override
    public Compound getCompound(String key) {
        return tags.get(key) instanceof Compound c ? c : null;
    }

    @Override
    public void mergeCompound(ReadWriteNBT other) {
        for (Map.Entry<String, Object> e : ((Compound) other).tags.entrySet()) {
            if (e.getValue() instanceof Compound c && tags.get(e.getKey()) instanceof Compound own) {
                own.mergeCompound(c);
            } else {
                tags.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    @Override
    public Set<String> getKeys() {
        return tags.keySet();
    }

    /** Deep copy, so a merged compound shares nothing mutable with its source. */
    private static Object copy(Object value) {
        if (value instanceof Compound c) {
            Compound copy = new Compound();
            copy.mergeCompound(c);
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object element : list) copy.add(copy(element));
            return copy;
        }
        if (value instanceof byte[] a) return a.clone();
        if (value instanceof int[] a) return a.clone();
        if (value instanceof long[] a) return a.clone();
        return value;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out, this);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Compound c) {
            out.append('{');
            String sep = "";
            // Keys come out here in the order they were set; the game's own compound is
            // hash-based, so the library's SNBT can list the same keys in another order.
            for (Map.Entry<String, Object> e : c.tags.entrySet()) {
                out.append(sep);
                if (BARE.matcher(e.getKey()).matches()) out.append(e.getKey());
                else quote(out, e.getKey());
                out.append(':');
                write(out, e.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                write(out, list.get(i));
            }
            out.append(']');
        } else if (value instanceof byte[] a) {
            out.append("[B;");
            for (int i = 0; i < a.length; i++) out.append(i > 0 ? "," : "").append(a[i]).append('b');
            out.append(']');
        } else if (value instanceof int[] a) {
            out.append("[I;");
            for (int i = 0; i < a.length; i++) out.append(i > 0 ? "," : "").append(a[i]);
            out.append(']');
        } else if (value instanceof long[] a) {
            out.append("[L;");
            for (int i = 0; i < a.length; i++) out.append(i > 0 ? "," : "").append(a[i]).append('L');
            out.append(']');
        } else if (value instanceof String s) {
            quote(out, s);
        } else {
            // The suffix keeps the number's type through a parse; an int has none.
            out.append(value).append(value instanceof Byte ? "b" : value instanceof Short ? "s"
                    : value instanceof Long ? "L" : value instanceof Float ? "f" : value instanceof Double ? "d" : "");
        }
    }

    /**
     * Strings are always double-quoted here, with quotes escaped; the game quotes a string that
     * holds a double quote and no single quote with single quotes instead.
     */
    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') out.append('\\');
            out.append(c);
        }
        out.append('"');
    }
}
