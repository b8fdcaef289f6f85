// Stand-in for the Fabric loader (not served by a registry here): a mod's main entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
