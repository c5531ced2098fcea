// Stand-in for NeoForge's mod container: the mod's id, its configs and its extension points.
package net.neoforged.fml;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    /** The config lives at config/MODID-TYPE.toml, written with its defaults when missing. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        Path file = Paths.get("config", modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        // Loads at once here; NeoForge loads non-startup configs later.
        spec.load(file);
        System.out.println("Loaded " + type + " config " + file);
    }

    public <T> void registerExtensionPoint(Class<T> type, Supplier<T> extension) {
        extensionPoints.put(type, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> type) {
        return Optional.ofNullable(extensionPoints.get(type)).map(supplier -> type.cast(supplier.get()));
    }
}
