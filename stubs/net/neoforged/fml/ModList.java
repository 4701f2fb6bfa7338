// Stand-in for NeoForge 21.1 (FML): ModList, which mods are loaded (a set the host fills).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host: mark a mod as present (alvovik always; jei, journeymap, curios as set up). */
    public void setLoaded(String modId, boolean isLoaded) {
        if (isLoaded) loaded.add(modId);
        else loaded.remove(modId);
    }

    public Set<String> getLoaded() {
        return Set.copyOf(loaded);
    }
}
