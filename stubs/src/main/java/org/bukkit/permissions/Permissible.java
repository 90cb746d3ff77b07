// Stand-in for the Bukkit API: something that holds permissions and may be op.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {

    boolean isOp();

    /** An explicitly set node gives its value; any other node is granted to ops only. */
    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
