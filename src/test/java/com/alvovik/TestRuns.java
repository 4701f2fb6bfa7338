package com.alvovik;

import host.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;

/** What the driver tests share: a fresh run folder under target/, what players received, the held item. */
public final class TestRuns {

    private TestRuns() {
    }

    /** A new, empty run folder named after the test, below target/. */
    public static Path folder(String name) throws IOException {
        // createDirectories makes target/ when it is missing, and createTempDirectory adds a
        // random suffix after "name-", so repeated runs of one test never share a folder.
        return Files.createTempDirectory(Files.createDirectories(Path.of("target")), name + "-");
    }

    /** Whether any printed line holds the text. */
    public static boolean printed(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    /** Selects the hotbar slot holding the item with this id, if any. */
    public static void hold(Host host, String id) {
        var inv = host.player().getInventory();
        // Slots 0 to 8 are the hotbar. The loop does not stop at a match, so when several slots
        // hold the item, the last one stays selected.
        for (int i = 0; i < 9; i++) {
            if (BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()).toString().equals(id)) host.select(i);
        }
    }
}
