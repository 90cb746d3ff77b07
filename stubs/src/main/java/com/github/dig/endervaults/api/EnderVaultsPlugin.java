// Stand-in for the EnderVaults API: the type CocoVaults' EnderVaults importer looks for.
package com.github.dig.endervaults.api;

public interface EnderVaultsPlugin {
}
