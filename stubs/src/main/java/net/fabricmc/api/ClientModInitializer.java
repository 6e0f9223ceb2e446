// Stand-in for Fabric Loader's client entrypoint type; the real loader replaces it.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
