// Stand-in for the Bukkit API: the server's registries of keyed things.
package org.bukkit;

import java.util.List;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Sound> SOUNDS = () -> List.of(Sound.values()).iterator();
}
