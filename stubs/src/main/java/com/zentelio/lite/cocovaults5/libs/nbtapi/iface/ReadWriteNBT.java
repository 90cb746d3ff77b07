// Stand-in for the NBT-API library (the build would bundle the real one): its compound interface.
package com.zentelio.lite.cocovaults5.libs.nbtapi.iface;

import java.util.Set;

/** A mutable NBT compound; toString() gives its SNBT. */
public interface ReadWriteNBT {

    void setInteger(String key, Integer value);

    /** 0 when absent. */
    Integer getInteger(String key);

    boolean hasTag(String key);

    /** "" when absent. */
    String getString(String key);

    void setString(String key, String value);

    /** 0 when absent. */
    Short getShort(String key);

    void setShort(String key, Short value);

    ReadWriteNBT getOrCreateCompound(String key);

    /** null when absent or not a compound. */
    ReadWriteNBT getCompound(String key);

    /** Copies every tag of {@code other} in, merging nested compounds. */
    void mergeCompound(ReadWriteNBT other);

    Set<String> getKeys();
}
