// Stand-in for the Bukkit API: an object stream that writes item stacks with their meta.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** ItemStack and its meta are Serializable in the stand-in, so the plain JDK stream carries them. */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
