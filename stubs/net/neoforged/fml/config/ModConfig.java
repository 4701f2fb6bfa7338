// Stand-in for NeoForge 21.1 (FML): ModConfig, a registered config spec with its type and file.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final ModConfigSpec spec;
    private final String fileName;

    /**
     * Type and modId are dropped here; the real ModConfig keeps both.
     */
    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public ModConfigSpec getSpec() { return spec; }

    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    /** Host: read the file (writing it with defaults when absent) and bind the spec to it for save(). */
    public void load() {
        spec.load(getFullPath());
    }
}
