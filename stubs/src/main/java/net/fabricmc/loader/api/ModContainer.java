// Stand-in for Fabric Loader's mod container, with its metadata and version; the real loader replaces it.
package net.fabricmc.loader.api;

public record ModContainer(ModMetadata getMetadata) {
    public record ModMetadata(String getId, Version getVersion) {
    }

    public record Version(String getFriendlyString) {
    }
}
