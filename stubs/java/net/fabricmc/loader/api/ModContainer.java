// Stand-in for Fabric Loader's loaded-mod handle, given to language adapters.
package net.fabricmc.loader.api;

public interface ModContainer {
}
