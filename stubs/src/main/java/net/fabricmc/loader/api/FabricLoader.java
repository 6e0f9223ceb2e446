// Stand-in for Fabric Loader: it finds the fabric.mod.json of every jar in the mods folder and of every
// class path entry, lists those mods, creates their client entrypoints and calls onInitializeClient();
// the real loader replaces it.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<ModContainer> mods = new ArrayList<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Lists only the mods whose fabric.mod.json was found; Fabric Loader also lists built-in mods
     * such as minecraft, java and fabricloader.
     */
    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    public void load(Path modsFolder) throws IOException, ReflectiveOperationException {
        List<URL> jars = new ArrayList<>();
        if (Files.isDirectory(modsFolder)) {
            try (Stream<Path> files = Files.list(modsFolder)) {
                for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).toList()) {
                    jars.add(jar.toUri().toURL());
                }
            }
        }
        ClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), FabricLoader.class.getClassLoader());
        List<String> entrypoints = new ArrayList<>();
        for (URL modJson : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                mods.add(new ModContainer(new ModContainer.ModMetadata(json.get("id").getAsString(),
                        new ModContainer.Version(json.get("version").getAsString()))));
                // Only client entrypoints given as plain class names are run here; Fabric Loader
                // also runs main entrypoints first and accepts adapter objects.
                if (json.has("entrypoints") && json.getAsJsonObject("entrypoints").has("client")) {
                    for (JsonElement entrypoint : json.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                        entrypoints.add(entrypoint.getAsString());
                    }
                }
            }
        }
        for (String entrypoint : entrypoints) {
            ((ClientModInitializer) loader.loadClass(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
    }
}
