// Stand-in for the Bukkit API: a section of a configuration, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {

    /** Keys in file order; deep gives every path below, sections included. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    /** Null removes the path. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** Scalars of the list as strings; an empty list when the path holds no list. */
    List<String> getStringList(String path);

    boolean isString(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** A new empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);
}
